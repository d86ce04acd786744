package com.lanteza.wms.media.h265;

/**
 * H.265 profile_tier_level(): general and per sub-layer profile, tier, level and constraint flags.
 */
public class H265CodecConfigInfoProfileTierLevel
{
	public int general_profile_space = 0;
	public int general_tier_flag = 0;
	public int general_profile_idc = 0;
	/**
	 * Holds one entry per profile index, 32 in all. getCompatibilityFlags reads all 32, so a
	 * shorter array would throw.
	 */
	public int[] general_profile_compatibility_flag = new int[32];
	public int general_progressive_source_flag = 0;
	public int general_interlaced_source_flag = 0;
	public int general_non_packed_constraint_flag = 0;
	public int general_frame_only_constraint_flag = 0;
	public long general_reserved_zero_44bits = 0;
	public int general_level_idc = 0;

	/**
	 * The sub-layer arrays stay null until filled. H265CodecConfigInfo checks for null and array
	 * length before using most of them.
	 */
	public int[] sub_layer_profile_present_flag = null;
	public int[] sub_layer_level_present_flag = null;
	public int[] reserved_zero_2bits = null;
	public int[] sub_layer_profile_space = null;
	public int[] sub_layer_tier_flag = null;
	public int[] sub_layer_profile_idc = null;
	public int[][] sub_layer_profile_compatibility_flag = null;
	public int[] sub_layer_progressive_source_flag = null;
	public int[] sub_layer_interlaced_source_flag = null;
	public int[] sub_layer_non_packed_constraint_flag = null;
	public int[] sub_layer_frame_only_constraint_flag = null;
	public long[] sub_layer_reserved_zero_44bits = null;
	public int[] sub_layer_level_idc = null;

	/** The 32 general profile compatibility flags, flag 0 in the top bit (as in hvcC). */
	public int getCompatibilityFlags()
	{
		return getCompatibilityFlags(false);
	}

	/** The flags packed with flag 0 in the top bit, or with reversed set in the lowest bit (codecs string order). */
	public int getCompatibilityFlags(boolean reversed)
	{
		int flags = 0;
		// Example: flags 1 and 2 set give 0x60000000 in the default order and 0x6 when reversed.
		// Flag 0 in the default order sets the sign bit.
		for (int j = 0; j < 32; j++)
		{
			if (general_profile_compatibility_flag[j] != 0)
				flags |= reversed ? (1 << j) : (1 << (31 - j));
		}
		return flags;
	}
}
