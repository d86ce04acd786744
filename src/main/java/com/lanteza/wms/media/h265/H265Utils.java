/*
 * Parses and builds HEVC codec configuration data. decodeHVCC walks a configuration record made of
 * a 22-byte header followed by arrays of length-prefixed NAL units. It unescapes each VPS and SPS
 * and passes them to decodeVPS and decodeSPS, which fill one shared H265CodecConfigInfo and both
 * call decodeProfileTierLevel. codecConfigInfoToHVCC works the other way: it decodes the VPS and
 * SPS to get profile, chroma and bit-depth values, then writes a header plus the raw parameter
 * sets. breakApartHVCC copies parameter sets out without decoding them. The frame helpers walk
 * length-prefixed NAL streams to classify a frame, collect parameter sets or SEI units, or log
 * each unit.
 */
package com.lanteza.wms.media.h265;

import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.rtp.depacketizer.RTPPacketCodecConfigInfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Holds only static members and no instance state, so every method can be called from any thread
 * that owns its own buffers and result objects.
 */
public class H265Utils
{
	/**
	 * Passed to the logger factory by the error paths of the decode and split methods.
	 */
	public static final Class<H265Utils> CLASS = H265Utils.class;
	public static final String CLASSNAME = "";

	/**
	 * When aspect_ratio_idc has this value, decodeSPS reads the sample aspect ratio as two
	 * explicit 16-bit fields instead of looking it up in a table.
	 */
	public static final int EXTENDED_SAR = 255;
	/**
	 * Size in bytes of the big length prefix in front of each NAL unit, used by the overloads that
	 * take no nalUnitLen; codecConfigInfoToHVCC also writes a matching lengthSizeMinusOne of 3.
	 */
	public static final int DEFAULT_NALUNITSIZE_LENGTH = 4;
	/**
	 * Fixed part of the configuration record; the byte at index 21 holds the length size in its
	 * low two bits and the byte at index 22 holds the array count.
	 */
	public static final int HVCC_HEADER_SIZE = 22;

	public static final String CODEC_ID_STR = "";
	public static final String CODEC_ID_STR_ALT = "";
	public static final String CODEC_DATA_ID_STR = "";

	/**
	 * Values of the 6-bit type field that the frame helpers get as (firstHeaderByte >> 1) & 0x3f,
	 * for example 0x26 >> 1 = 19.
	 */
	public static final int NAL_TYPE_SLICE_ORD_0 = 0;
	public static final int NAL_TYPE_SLICE_ORD_1 = 1;
	public static final int NAL_TYPE_SLICE_TSA_2 = 2;
	public static final int NAL_TYPE_SLICE_TSA_3 = 3;
	public static final int NAL_TYPE_SLICE_STSA_4 = 4;
	public static final int NAL_TYPE_SLICE_STSA_5 = 5;
	public static final int NAL_TYPE_SLICE_RADL_6 = 6;
	public static final int NAL_TYPE_SLICE_RADL_7 = 7;
	public static final int NAL_TYPE_SLICE_RASL_8 = 8;
	public static final int NAL_TYPE_SLICE_RASL_9 = 9;
	public static final int NAL_TYPE_SLICE_BLA_16 = 16;
	public static final int NAL_TYPE_SLICE_BLA_17 = 17;
	public static final int NAL_TYPE_SLICE_BLA_18 = 18;
	public static final int NAL_TYPE_SLICE_IDR_19 = 19;
	public static final int NAL_TYPE_SLICE_IDR_20 = 20;
	public static final int NAL_TYPE_SLICE_CRA = 21;
	/**
	 * Types 32, 33 and 34 are the parameter sets that decodeHVCC, breakApartHVCC and
	 * extractCodecConfigFromFrame select on.
	 */
	public static final int NAL_TYPE_SLICE_VPS = 32;
	public static final int NAL_TYPE_SLICE_SPS = 33;
	public static final int NAL_TYPE_SLICE_PPS = 34;
	public static final int NAL_TYPE_SLICE_AUD = 35;
	public static final int NAL_TYPE_SLICE_EOS = 36;
	public static final int NAL_TYPE_SLICE_EOB = 37;
	public static final int NAL_TYPE_SLICE_FILLER = 38;
	public static final int NAL_TYPE_SLICE_SEI_PREFIX = 39;
	public static final int NAL_TYPE_SLICE_SEI_SUFFIX = 40;

	/**
	 * Reads profile_tier_level fields in bitstream order from the current reader position. The
	 * general part always takes 2+1+5+32+4+44+8 = 96 bits. Sub-layer data follows only when
	 * MaxNumSubLayersMinus1 is above 0. With 0, exactly 96 bits are consumed and every sub-layer
	 * array stays null. The reader is left just past the structure, so the caller can continue
	 * with the next field.
	 */
	public static H265CodecConfigInfoProfileTierLevel decodeProfileTierLevel(H265CodecConfigInfo codecConfigInfo, BitReader br, int MaxNumSubLayersMinus1)
	{
		H265CodecConfigInfoProfileTierLevel profileTierLevel = new H265CodecConfigInfoProfileTierLevel();

		profileTierLevel.general_profile_space = br.getInt(2);
		profileTierLevel.general_tier_flag = br.getInt(1);
		profileTierLevel.general_profile_idc = br.getInt(5);

		// Each of the 32 compatibility bits is stored as a separate 0 or 1 int, in stream order.
		for (int j = 0; j < 32; j++)
			profileTierLevel.general_profile_compatibility_flag[j] = br.getInt(1);

		profileTierLevel.general_progressive_source_flag = br.getInt(1);
		profileTierLevel.general_interlaced_source_flag = br.getInt(1);
		profileTierLevel.general_non_packed_constraint_flag = br.getInt(1);
		profileTierLevel.general_frame_only_constraint_flag = br.getInt(1);
		profileTierLevel.general_reserved_zero_44bits = br.getLong(44);
		profileTierLevel.general_level_idc = br.getInt(8);

		if (MaxNumSubLayersMinus1 > 0)
		{
			profileTierLevel.sub_layer_profile_present_flag = new int[MaxNumSubLayersMinus1];
			profileTierLevel.sub_layer_level_present_flag = new int[MaxNumSubLayersMinus1];

			for (int j = 0; j < MaxNumSubLayersMinus1; j++)
			{
				profileTierLevel.sub_layer_profile_present_flag[j] = br.getInt(1);
				profileTierLevel.sub_layer_level_present_flag[j] = br.getInt(1);
			}
		}

		// The 2-bit filler fields pad the flag pairs up to eight entries. With
		// MaxNumSubLayersMinus1 = 2, indexes 2..7 are read (12 bits), and indexes 0 and 1 of the
		// 8-entry array stay 0.
		if (MaxNumSubLayersMinus1 > 0)
		{
			profileTierLevel.reserved_zero_2bits = new int[8];
			for (int j = MaxNumSubLayersMinus1; j < 8; j++)
				profileTierLevel.reserved_zero_2bits[j] = br.getInt(2);
		}

		if (MaxNumSubLayersMinus1 > 0)
		{
			profileTierLevel.sub_layer_profile_space = new int[MaxNumSubLayersMinus1];
			profileTierLevel.sub_layer_tier_flag = new int[MaxNumSubLayersMinus1];
			profileTierLevel.sub_layer_profile_idc = new int[MaxNumSubLayersMinus1];
			profileTierLevel.sub_layer_profile_compatibility_flag = new int[MaxNumSubLayersMinus1][];
			profileTierLevel.sub_layer_progressive_source_flag = new int[MaxNumSubLayersMinus1];
			profileTierLevel.sub_layer_interlaced_source_flag = new int[MaxNumSubLayersMinus1];
			profileTierLevel.sub_layer_non_packed_constraint_flag = new int[MaxNumSubLayersMinus1];
			profileTierLevel.sub_layer_frame_only_constraint_flag = new int[MaxNumSubLayersMinus1];
			profileTierLevel.sub_layer_reserved_zero_44bits = new long[MaxNumSubLayersMinus1];
			profileTierLevel.sub_layer_level_idc = new int[MaxNumSubLayersMinus1];

			// For each sub-layer, the profile block is read only when its profile flag is set, and
			// the level byte only when its level flag is set. Skipping either keeps later reads
			// aligned, because the stream omits those bits too.
			for (int j = 0; j < MaxNumSubLayersMinus1; j++)
			{
				if (profileTierLevel.sub_layer_profile_present_flag[j] > 0)
				{
					profileTierLevel.sub_layer_profile_space[j] = br.getInt(2);
					profileTierLevel.sub_layer_tier_flag[j] = br.getInt(1);
					profileTierLevel.sub_layer_profile_idc[j] = br.getInt(5);
					// The inner 32-entry array is allocated only for sub-layers that carry a
					// profile block; for the others, the slot stays null.
					profileTierLevel.sub_layer_profile_compatibility_flag[j] = new int[32];
					for (int k = 0; k < 32; k++)
						profileTierLevel.sub_layer_profile_compatibility_flag[j][k] = br.getInt(1);

					profileTierLevel.sub_layer_progressive_source_flag[j] = br.getInt(1);
					profileTierLevel.sub_layer_interlaced_source_flag[j] = br.getInt(1);
					profileTierLevel.sub_layer_non_packed_constraint_flag[j] = br.getInt(1);
					profileTierLevel.sub_layer_frame_only_constraint_flag[j] = br.getInt(1);
					profileTierLevel.sub_layer_reserved_zero_44bits[j] = br.getLong(44);
				}
				if (profileTierLevel.sub_layer_level_present_flag[j] > 0)
					profileTierLevel.sub_layer_level_idc[j] = br.getInt(8);
			}
		}

		return profileTierLevel;
	}

	// THIS IS ONLY PARTIALLY IMPLEMENTED
	// NEED TO COMPLETE TO BE FULLY COMPLIANT ON ALL HEVC STREAMS
	public static void decodeSPS(H265CodecConfigInfo codecConfigInfo, BitReader br)
	{
		// Decodes an unescaped SPS, starting at its 2-byte NAL header, into the sps_* fields, the
		// chroma and crop fields and, when present, vuiProfile. Every field must be read in exact
		// order, even values that are thrown away, because each read advances the bit position
		// used by the next one. Any exception stops decoding partway, and the fields set before it
		// remain in codecConfigInfo.
		try
		{
			br.skip(); // SKIP FORBIDDEN BIT

			// The NAL header (6-bit type, 6-bit layer id, 3-bit temporal id) is consumed so the
			// reader reaches the SPS payload; the type itself is not checked.
			int nal_unit_type = br.getInt(6);
			codecConfigInfo.sps_nuh_layer_id = br.getInt(6);
			codecConfigInfo.sps_nuh_temporal_id_plus1 = br.getInt(3);
			codecConfigInfo.sps_video_parameter_set_id = br.getInt(4);
			codecConfigInfo.sps_max_sub_layers_minus1 = br.getInt(3);
			codecConfigInfo.sps_temporal_id_nesting_flag = br.getInt(1);
			// Must run after sps_max_sub_layers_minus1 is read, because that count decides how
			// many sub-layer bits the structure contains.
			codecConfigInfo.sps_profile_tier_level = H265Utils.decodeProfileTierLevel(codecConfigInfo, br, codecConfigInfo.sps_max_sub_layers_minus1);
			codecConfigInfo.sps_seq_parameter_set_id = br.readExpGolomb();
			codecConfigInfo.chroma_format_idc = br.readExpGolomb();
			// The colour-plane flag is present in the stream only for chroma_format_idc 3, so
			// reading it in any other case would shift every later field.
			if (codecConfigInfo.chroma_format_idc == 3)
				codecConfigInfo.separate_colour_plane_flag = br.getInt(1);

			// Sets the horizontal and vertical chroma subsampling factors used to turn
			// conformance-window offsets into luma samples. For an idc outside 0..3, neither
			// factor is written and the values already in codecConfigInfo are used.
			switch (codecConfigInfo.chroma_format_idc)
			{
				case 0:
					codecConfigInfo.sps_subWidthC = 1;
					codecConfigInfo.sps_subHeightC = 1;
					break;
				case 1:
					codecConfigInfo.sps_subWidthC = 2;
					codecConfigInfo.sps_subHeightC = 2;
					break;
				case 2:
					codecConfigInfo.sps_subWidthC = 2;
					codecConfigInfo.sps_subHeightC = 1;
					break;
				case 3:
					codecConfigInfo.sps_subWidthC = 1;
					codecConfigInfo.sps_subHeightC = 1;
					break;
			}

			codecConfigInfo.pic_width_in_luma_samples = br.readExpGolomb();
			codecConfigInfo.pic_height_in_luma_samples = br.readExpGolomb();
			int conformance_window_flag = br.getInt(1);
			// When the flag is 0, the four offsets keep whatever values codecConfigInfo already
			// held.
			if (conformance_window_flag > 0)
			{
				codecConfigInfo.conf_win_left_offset = br.readExpGolomb();
				codecConfigInfo.conf_win_right_offset = br.readExpGolomb();
				codecConfigInfo.conf_win_top_offset = br.readExpGolomb();
				codecConfigInfo.conf_win_bottom_offset = br.readExpGolomb();
			}

			// Example: 1920x1088 with chroma_format_idc 1 and conf_win_bottom_offset 4 gives
			// cropBottom 4*2 = 8, so sps_adjHeight = 1088 - 8 = 1080 and sps_adjWidth stays 1920.
			codecConfigInfo.sps_cropLeft = codecConfigInfo.conf_win_left_offset * codecConfigInfo.sps_subWidthC;
			codecConfigInfo.sps_cropRight = codecConfigInfo.conf_win_right_offset * codecConfigInfo.sps_subWidthC;
			codecConfigInfo.sps_cropTop = codecConfigInfo.conf_win_top_offset * codecConfigInfo.sps_subHeightC;
			codecConfigInfo.sps_cropBottom = codecConfigInfo.conf_win_bottom_offset * codecConfigInfo.sps_subHeightC;
			codecConfigInfo.sps_adjWidth = codecConfigInfo.pic_width_in_luma_samples - (codecConfigInfo.sps_cropLeft + codecConfigInfo.sps_cropRight);
			codecConfigInfo.sps_adjHeight = codecConfigInfo.pic_height_in_luma_samples - (codecConfigInfo.sps_cropTop + codecConfigInfo.sps_cropBottom);

			codecConfigInfo.sps_bit_depth_luma_minus8 = br.readExpGolomb();
			codecConfigInfo.sps_bit_depth_chroma_minus8 = br.readExpGolomb();
			codecConfigInfo.sps_log2_max_pic_order_cnt_lsb_minus4 = br.readExpGolomb();

			// When the flag is 0, only the highest sub-layer's triple is present. For example,
			// with sps_max_sub_layers_minus1 = 2 the loop runs once (i = 2) instead of three
			// times. The values are read only to advance the reader.
			int sps_sub_layer_ordering_info_present_flag = br.getInt(1);
			int start = (sps_sub_layer_ordering_info_present_flag > 0) ? 0 : codecConfigInfo.sps_max_sub_layers_minus1;
			for (int i = start; i <= codecConfigInfo.sps_max_sub_layers_minus1; i++)
			{
				int sps_max_dec_pic_buffering_minus1 = br.readExpGolomb();
				int sps_max_num_reorder_pics = br.readExpGolomb();
				int sps_max_latency_increase_plus1 = br.readExpGolomb();
			}

			// These block-size and transform-depth values are read only to move past them;
			// removing any read would misplace the scaling, PCM, reference-set and VUI fields that
			// follow.
			int log2_min_luma_coding_block_size_minus3 = br.readExpGolomb();
			int log2_diff_max_min_luma_coding_block_size = br.readExpGolomb();
			int log2_min_transform_block_size_minus2 = br.readExpGolomb();
			int log2_diff_max_min_transform_block_size = br.readExpGolomb();
			int max_transform_hierarchy_depth_inter = br.readExpGolomb();
			int max_transform_hierarchy_depth_intra = br.readExpGolomb();

			int scaling_list_enabled_flag = br.getInt(1);
			if (scaling_list_enabled_flag > 0)
			{
				int sps_scaling_list_data_present_flag = br.getInt(1);
				if (sps_scaling_list_data_present_flag > 0)
				{
					// Walks the scaling-list syntax without keeping values. matrixId steps by 3 at
					// sizeId 3, so 6+6+6+2 = 20 lists are read. coefNum is min(64, 1 << (4 +
					// 2*sizeId)): 16 for sizeId 0 and 64 for the rest. The signed DC value is
					// present only for sizeId 2 and 3.
					for (int sizeId = 0; sizeId < 4; sizeId++)
					{
						for (int matrixId = 0; matrixId < 6; matrixId += (sizeId == 3) ? 3 : 1)
						{
							int scaling_list_pred_mode_flag = br.getInt(1);
							if (scaling_list_pred_mode_flag == 0)
							{
								int scaling_list_pred_matrix_id_delta = br.readExpGolomb();
							}
							else
							{
								int nextCoef = 8;
								int coefNum = Math.min(64, (1 << (4 + (sizeId << 1))));
								if (sizeId > 1)
								{
									int scaling_list_dc_coef = br.readExpGolombSigned();
								}
								for (int i = 0; i < coefNum; i++)
								{
									int scaling_list_delta_coef = br.readExpGolombSigned();
								}
							}
						}
					}
				}
			}

			int amp_enabled_flag = br.getInt(1);
			int sample_adaptive_offset_enabled_flag = br.getInt(1);

			int pcm_enabled_flag = br.getInt(1);
			// The PCM bit depths are fixed 4-bit fields and the block sizes are Exp-Golomb codes;
			// all are read only to skip them.
			if (pcm_enabled_flag > 0)
			{
				int pcm_sample_bit_depth_luma_minus1 = br.getInt(4);
				int pcm_sample_bit_depth_chroma_minus1 = br.getInt(4);
				int log2_min_pcm_luma_coding_block_size_minus3 = br.readExpGolomb();
				int log2_diff_max_min_pcm_luma_coding_block_size = br.readExpGolomb();
				int pcm_loop_filter_disabled_flag = br.getInt(1);
			}

			// checkRange limits the set count to 0..64. An out-of-range value throws, the outer
			// catch logs it, and decoding stops before the VUI block.
			int num_short_term_ref_pic_sets = checkRange(br.readExpGolomb(), 64);
			if (num_short_term_ref_pic_sets > 0)
			{
				// numDeltaPocs keeps the delta count of each explicitly coded set, so that a later
				// predicted set knows how many flag groups to read from the set it refers to.
				int[] numDeltaPocs = new int[num_short_term_ref_pic_sets];
				for (int stRpsIdx = 0; stRpsIdx < num_short_term_ref_pic_sets; stRpsIdx++)
				{
					// Set 0 never reads the prediction flag, so it is always coded explicitly.
					int inter_ref_pic_set_prediction_flag = 0;
					if (stRpsIdx > 0)
						inter_ref_pic_set_prediction_flag = br.getInt(1);
					if (inter_ref_pic_set_prediction_flag > 0)
					{
						int delta_idx_minus1 = 0;
						if (stRpsIdx == num_short_term_ref_pic_sets)
							delta_idx_minus1 = br.readExpGolomb();
						int delta_rps_sign = br.getInt(1);
						int abs_delta_rps_minus1 = br.readExpGolomb();
						// With delta_idx_minus1 left at 0, the reference is the previous set. For
						// example, stRpsIdx 3 refers to set 2.
						int refRpsIdx = stRpsIdx - (delta_idx_minus1 + 1);

						// Reads numDeltaPocs[refRpsIdx] + 1 groups. Each group is one bit, plus a
						// second bit only when the first is 0.
						for (int j = 0; j <= numDeltaPocs[refRpsIdx]; j++)
						{
							int used_by_currPic_coming_flag = br.getInt(1);
							if (used_by_currPic_coming_flag == 0)
							{
								int used_by_currPic_flag = br.getInt(1);
							}
						}
					}
					else
					{
						// Each direction is limited to 16 pictures, and the sum is stored for
						// later predicted sets. For every picture, a delta code and a one-bit flag
						// are skipped.
						int num_negative_pics = checkRange(br.readExpGolomb(), 16);
						int num_positive_pics = checkRange(br.readExpGolomb(), 16);
						numDeltaPocs[stRpsIdx] = num_negative_pics + num_positive_pics;
						for (int i = 0; i < num_negative_pics; i++)
						{
							int delta_poc_s0_minus1 = br.readExpGolomb();
							int used_by_currPic_s0_flag = br.getInt(1);
						}
						for (int i = 0; i < num_positive_pics; i++)
						{
							int delta_poc_s1_minus1 = br.readExpGolomb();
							int used_by_currPic_s1_flag = br.getInt(1);
						}
					}
				}
			}

			int long_term_ref_pics_present_flag = br.getInt(1);
			if (long_term_ref_pics_present_flag > 0)
			{
				// The long-term count is limited to 0..32. Each entry is skipped as one Exp-Golomb
				// value and one flag bit.
				int num_long_term_ref_pics_sps = checkRange(br.readExpGolomb(), 32);
				for (int i = 0; i < num_long_term_ref_pics_sps; i++)
				{
					int lt_ref_pic_poc_lsb_sps = br.readExpGolomb();
					int used_by_curr_pic_lt_sps_flag = br.getInt(1);
				}
			}

			int sps_temporal_mvp_enabled_flag = br.getInt(1);
			int strong_intra_smoothing_enabled_flag = br.getInt(1);

			int vui_prameters_present_flag = br.getInt(1);
			// vuiProfile is replaced with a new object only when VUI data is present; otherwise
			// any existing vuiProfile is left as it was.
			if (vui_prameters_present_flag > 0)
			{
				codecConfigInfo.vuiProfile = new H265CodecConfigInfoVUIProfile();

				codecConfigInfo.vuiProfile.aspect_ratio_info_present_flag = br.getInt(1);
				if (codecConfigInfo.vuiProfile.aspect_ratio_info_present_flag > 0)
				{
					codecConfigInfo.vuiProfile.aspect_ratio_idc = br.getInt(8);
					// An idc other than EXTENDED_SAR indexes H264Utils.pixel_aspect for the width
					// and height; an exception from that lookup is caught by the outer handler.
					if (codecConfigInfo.vuiProfile.aspect_ratio_idc == EXTENDED_SAR)
					{
						codecConfigInfo.vuiProfile.sar_width = br.getInt(16);
						codecConfigInfo.vuiProfile.sar_height = br.getInt(16);
					}
					else
					{
						codecConfigInfo.vuiProfile.sar_width = H264Utils.pixel_aspect[codecConfigInfo.vuiProfile.aspect_ratio_idc][0];
						codecConfigInfo.vuiProfile.sar_height = H264Utils.pixel_aspect[codecConfigInfo.vuiProfile.aspect_ratio_idc][1];
					}
				}

				codecConfigInfo.vuiProfile.aspect_ratio_info_present_flag = br.getInt(1);
				if (codecConfigInfo.vuiProfile.aspect_ratio_info_present_flag > 0)
					codecConfigInfo.vuiProfile.overscan_appropriate_flag = br.getInt(1);

				codecConfigInfo.vuiProfile.video_signal_type_present_flag = br.getInt(1);
				if (codecConfigInfo.vuiProfile.video_signal_type_present_flag > 0)
				{
					codecConfigInfo.vuiProfile.video_format = br.getInt(3);
					codecConfigInfo.vuiProfile.video_full_range_flag = br.getInt(1);
					codecConfigInfo.vuiProfile.colour_description_present_flag = br.getInt(1);
					// The three colour fields are present only when the colour-description flag is
					// set inside the video-signal block.
					if (codecConfigInfo.vuiProfile.colour_description_present_flag > 0)
					{
						codecConfigInfo.vuiProfile.colour_primaries = br.getInt(8);
						codecConfigInfo.vuiProfile.transfer_characteristics = br.getInt(8);
						codecConfigInfo.vuiProfile.matrix_coeffs = br.getInt(8);
					}
				}

				codecConfigInfo.vuiProfile.chroma_loc_info_present_flag = br.getInt(1);
				if (codecConfigInfo.vuiProfile.chroma_loc_info_present_flag > 0)
				{
					codecConfigInfo.vuiProfile.chroma_sample_loc_type_top_field = br.readExpGolomb();
					codecConfigInfo.vuiProfile.chroma_sample_loc_type_bottom_field = br.readExpGolomb();
				}

				codecConfigInfo.vuiProfile.neutral_chroma_indication_flag = br.getInt(1);
				codecConfigInfo.vuiProfile.field_seq_flag = br.getInt(1);
				codecConfigInfo.vuiProfile.frame_field_info_present_flag = br.getInt(1);

				// The display-window offsets are only stored; they are not applied to sps_adjWidth
				// or sps_adjHeight.
				codecConfigInfo.vuiProfile.default_display_window_flag = br.getInt(1);
				if (codecConfigInfo.vuiProfile.default_display_window_flag > 0)
				{
					codecConfigInfo.vuiProfile.def_disp_win_left_offset = br.readExpGolomb();
					codecConfigInfo.vuiProfile.def_disp_win_right_offset = br.readExpGolomb();
					codecConfigInfo.vuiProfile.def_disp_win_top_offset = br.readExpGolomb();
					codecConfigInfo.vuiProfile.def_disp_win_bottom_offset = br.readExpGolomb();
				}

				codecConfigInfo.vuiProfile.vui_timing_info_present_flag = br.getInt(1);
				// Decoding ends after the timing fields, so any later VUI syntax is never read.
				if (codecConfigInfo.vuiProfile.vui_timing_info_present_flag > 0)
				{
					codecConfigInfo.vuiProfile.vui_num_units_in_tick = br.getInt(32);
					codecConfigInfo.vuiProfile.vui_time_scale = br.getInt(32);
					codecConfigInfo.vuiProfile.vui_poc_proportional_to_timing_flag = br.getInt(1);
				}
			}
		}
		catch (Exception e)
		{
			// Logs the failure, for example a checkRange rejection or a read past the end of the
			// unit; the caller gets no exception.
			WMSLoggerFactory.getLogger(CLASS).error(JSON.replace("", 15 + 125), e);
		}
	}

	// THIS IS ONLY PARTIALLY IMPLEMENTED
	// NEED TO COMPLETE TO BE FULLY COMPLIANT ON ALL HEVC STREAMS
	public static void decodeVPS(H265CodecConfigInfo codecConfigInfo, BitReader br)
	{
		// Decodes an unescaped VPS, starting at its NAL header, into the vps_* fields of the same
		// H265CodecConfigInfo that decodeSPS fills, so both can run on one object in either order.
		// Only the header, profile-tier-level and timing values are kept; everything in between is
		// read just to keep the bit position right.
		try
		{
			br.skip(); // SKIP FORBIDDEN BIT

			// Consumes the 16-bit NAL header without checking the type.
			int nal_unit_type = br.getInt(6);
			codecConfigInfo.vps_nuh_layer_id = br.getInt(6);
			codecConfigInfo.vps_nuh_temporal_id_plus1 = br.getInt(3);
			codecConfigInfo.vps_video_parameter_set_id = br.getInt(4);
			codecConfigInfo.vps_reserved_three_2bits = br.getInt(2);
			codecConfigInfo.vps_max_layers_minus1 = br.getInt(6);
			codecConfigInfo.vps_max_sub_layers_minus1 = br.getInt(3);
			codecConfigInfo.vps_temporal_id_nesting_flag = br.getInt(1);
			codecConfigInfo.vps_reserved_0xffff_16bits = br.getInt(16);
			// Uses vps_max_sub_layers_minus1, read just above, to size the sub-layer part.
			codecConfigInfo.vps_profile_tier_level = H265Utils.decodeProfileTierLevel(codecConfigInfo, br, codecConfigInfo.vps_max_sub_layers_minus1);

			// Same rule as in decodeSPS: when the flag is clear, only the last sub-layer's three
			// values are present.
			int sps_sub_layer_ordering_info_present_flag = br.getInt(1);
			int start = (sps_sub_layer_ordering_info_present_flag > 0) ? 0 : codecConfigInfo.vps_max_sub_layers_minus1;
			for (int i = start; i <= codecConfigInfo.vps_max_sub_layers_minus1; i++)
			{
				int vps_max_dec_pic_buffering_minus1 = br.readExpGolomb();
				int vps_max_num_reorder_pics = br.readExpGolomb();
				int vps_max_latency_increase_plus1 = br.readExpGolomb();
			}

			int vps_max_layer_id = br.getInt(6);
			// For each layer set from 1 to vps_num_layer_sets_minus1 (limited to 1023), reads
			// vps_max_layer_id + 1 one-bit flags. For example, max layer id 0 and a value of 2
			// skips 2 bits.
			int vps_num_layer_sets_minus1 = checkRange(br.readExpGolomb(), 1023);
			for (int i = 1; i <= vps_num_layer_sets_minus1; i++)
			{
				for (int j = 0; j <= vps_max_layer_id; j++)
				{
					int layer_id_included_flag = br.getInt(1);
				}
			}
			int vps_timing_info_present_flag = br.getInt(1);
			if (vps_timing_info_present_flag > 0)
			{
				codecConfigInfo.vps_num_units_in_tick = br.getInt(32);
				codecConfigInfo.vps_time_scale = br.getInt(32);
				codecConfigInfo.vps_poc_proportional_to_timing_flag = br.getInt(1);
				// The tick-difference code is present only when the POC-proportional flag is set.
				if (codecConfigInfo.vps_poc_proportional_to_timing_flag > 0)
					codecConfigInfo.vps_num_ticks_poc_diff_one_minus1 = br.readExpGolomb();
			}
		}
		catch (Exception e)
		{
			// Exceptions are logged and swallowed; fields set before the failure remain.
			WMSLoggerFactory.getLogger(CLASS).error(JSON.replace("", 115 + 104), e);
		}
	}

	/**
	 * Returns value unchanged when it is in 0..maxValue inclusive; otherwise it throws
	 * IllegalArgumentException. Callers depend on their own catch blocks to end parsing.
	 */
	private static int checkRange(int value, int maxValue)
	{
		if (value < 0 || value > maxValue)
			throw new IllegalArgumentException("value out of range: " + value);
		return value;
	}

	/**
	 * Decodes the whole array as one record.
	 */
	public static H265CodecConfigInfo decodeHVCC(byte[] codecData)
	{
		return decodeHVCC(codecData, 0, codecData.length);
	}

	/**
	 * Decodes from offset to the end of the array.
	 */
	public static H265CodecConfigInfo decodeHVCC(byte[] codecData, int offset)
	{
		return decodeHVCC(codecData, offset, codecData.length - offset);
	}

	/**
	 * Walks the record at codecData[offset..offset+length) and decodes every VPS and SPS it finds.
	 * rp is relative to offset, and every bounds check compares it with length, not with the array
	 * size. A record too short to hold the array count still yields a new info object after
	 * postParse.
	 */
	public static H265CodecConfigInfo decodeHVCC(byte[] codecData, int offset, int length)
	{
		int rp = HVCC_HEADER_SIZE;
		H265CodecConfigInfo codecConfigInfo = new H265CodecConfigInfo();

		try
		{
			if (rp + 1 < length)
			{
				// The byte just before the array count holds the length size minus one in its low
				// two bits. For example, 0x0F gives 3 + 1 = 4-byte prefixes for later frame
				// parsing.
				codecConfigInfo.nalUnitLen = (codecData[offset + (rp - 1)] & 3) + 1;

				// The count is read as a signed byte, so a value of 0x80 or more is negative and
				// no arrays are read.
				int numSlices = codecData[offset + rp];
				rp++;

				for (int i = 0; i < numSlices; i++)
				{
					// Each array starts with a type byte and a 2-byte unit count. If fewer than
					// four bytes remain, this array is skipped without advancing.
					if (rp + 3 < length)
					{
						int nal_unit_type = codecData[offset + rp];
						rp++;
						int count = BufferUtils.byteArrayToInt(codecData, offset + rp, 2);
						rp += 2;

						for (int j = 0; j < count; j++)
						{
							if (rp + 2 < length)
							{
								int PPSOrSPSLength = BufferUtils.byteArrayToInt(codecData, offset + rp, 2);
								rp += 2;
								// A unit whose stated length runs past the record ends this
								// array's unit loop; the outer loop then continues reading from
								// the current position.
								if (rp + PPSOrSPSLength <= length)
								{
									// Masking with 63 drops the two top bits of the array byte, so
									// only the 6-bit NAL type is compared.
									int type = nal_unit_type & 63;
									switch (type)
									{
										case 32:
										{
											// Parameter sets are stored escaped, so nalUnescape
											// removes emulation-prevention bytes before bit-level
											// decoding. Without this, fields after any 00 00 03
											// sequence would be misread.
											byte[] decodedNalUnit = H264Utils.nalUnescape(codecData, offset + rp, PPSOrSPSLength);
											BitReader br = new BitReader(decodedNalUnit, 0, decodedNalUnit.length);
											H265Utils.decodeVPS(codecConfigInfo, br);
											break;
										}
										case 33:
										{
											byte[] decodedNalUnit = H264Utils.nalUnescape(codecData, offset + rp, PPSOrSPSLength);
											BitReader br = new BitReader(decodedNalUnit, 0, decodedNalUnit.length);
											H265Utils.decodeSPS(codecConfigInfo, br);
											break;
										}
										// PPS and other types are not decoded, but the position
										// still moves past them below.
										default:
											break;
									}
								}
								else
									break;

								// Advances past the payload for every type, decoded or not.
								rp += PPSOrSPSLength;
							}
						}
					}
				}
			}
			// Runs only when the walk finished without an exception, after all VPS and SPS data
			// has been stored.
			codecConfigInfo.postParse();
		}
		catch (Exception e)
		{
			// On failure the partly filled info is still returned, without postParse having run.
			WMSLoggerFactory.getLogger(CLASS).error(Base64.subSequence(63 * 47, ""), e);
		}

		return codecConfigInfo;
	}

	/**
	 * Splits the record into raw VPS, SPS and PPS byte arrays and does no bit decoding. Unlike
	 * decodeHVCC, the outer while loop keeps reading a new array-count byte after each group of
	 * arrays until fewer than two bytes remain past rp. Each pass consumes at least that count
	 * byte, so the loop always advances.
	 */
	public static H265CodecConfigParts breakApartHVCC(byte[] data, int offset, int length)
	{
		int rp = HVCC_HEADER_SIZE;
		H265CodecConfigParts parts = new H265CodecConfigParts();

		try
		{
			int vps_count = 0;
			int sps_count = 0;
			int pps_count = 0;
			while (rp + 1 < length)
			{
				int numSlices = data[offset + rp];
				rp++;

				for (int i = 0; i < numSlices; i++)
				{
					if (rp + 3 < length)
					{
						int nal_unit_type = data[offset + rp];
						rp++;
						int count = BufferUtils.byteArrayToInt(data, offset + rp, 2);
						rp += 2;

						for (int j = 0; j < count; j++)
						{
							if (rp + 2 < length)
							{
								int PPSOrSPSLength = BufferUtils.byteArrayToInt(data, offset + rp, 2);
								rp += 2;
								// Units are copied as stored, with emulation-prevention bytes
								// kept, and added to parts in the order they appear.
								if (rp + PPSOrSPSLength <= length)
								{
									int type = nal_unit_type & 63;
									switch (type)
									{
										case 32:
											vps_count++;
											byte[] decodedVPSNalUnit = new byte[PPSOrSPSLength];
											System.arraycopy(data, offset + rp, decodedVPSNalUnit, 0, decodedVPSNalUnit.length);
											parts.addVPS(decodedVPSNalUnit);
											break;
										case 33:
											sps_count++;
											byte[] decodedNalUnit = new byte[PPSOrSPSLength];
											System.arraycopy(data, offset + rp, decodedNalUnit, 0, decodedNalUnit.length);
											parts.addSPS(decodedNalUnit);
											break;
										case 34:
											pps_count++;
											byte[] decodedPPSNalUnit = new byte[PPSOrSPSLength];
											System.arraycopy(data, offset + rp, decodedPPSNalUnit, 0, decodedPPSNalUnit.length);
											parts.addPPS(decodedPPSNalUnit);
											break;
										default:
											break;
									}
								}
								else
									break;

								rp += PPSOrSPSLength;
							}
						}

					}
				}
			}
		}
		catch (Exception e)
		{
			// Parts collected before an exception remain in the returned object.
			WMSLoggerFactory.getLogger(CLASS).error(Base64.subSequence(63 * 21, ""), e);
		}

		return parts;
	}

	/**
	 * Builds a configuration record from separately received parameter sets. It returns null when
	 * vps or sps is missing or when no profile-tier-level could be decoded. Sizes are computed
	 * first, then bytes are written in the same order, so the size sums and the write steps must
	 * change together.
	 */
	public static final byte[] codecConfigInfoToHVCC(RTPPacketCodecConfigInfo codecConfigInfo)
	{
		if (codecConfigInfo.vps == null || codecConfigInfo.sps == null)
			return null;

		// Scratch object filled only to obtain profile, chroma, bit-depth and nesting values for
		// the header; it is not returned.
		H265CodecConfigInfo configInfo = new H265CodecConfigInfo();

		// Counts every parameter set written and is stored, truncated to 8 bits, in the byte after
		// the header.
		int chunkCountTotal = 0;

		int vpsSize = 0;
		if (codecConfigInfo.vps != null)
		{
			// 5 bytes of framing: one type byte, a 2-byte unit count and a 2-byte length.
			vpsSize = 5 + codecConfigInfo.vps.length;
			chunkCountTotal++;

			byte[] decodedNalUnit = H264Utils.nalUnescape(codecConfigInfo.vps, 0, codecConfigInfo.vps.length);
			BitReader br = new BitReader(decodedNalUnit, 0, decodedNalUnit.length);
			H265Utils.decodeVPS(configInfo, br);
		}

		int spsSize = 0;
		if (codecConfigInfo.psps != null)
		{
			// One array shares 3 bytes of type and count, and each SPS adds its 2-byte length. For
			// example, SPS units of 30 and 32 bytes give 3 + 32 + 34 = 69.
			spsSize = 3;
			Iterator<byte[]> spsList = codecConfigInfo.psps.iterator();
			while (spsList.hasNext())
			{
				byte[] s = spsList.next();
				spsSize += 2 + s.length;
				chunkCountTotal++;
			}
		}
		else if (codecConfigInfo.sps != null)
		{
			spsSize = 5 + codecConfigInfo.sps.length;
			chunkCountTotal++;
		}
		// sps is also the first of psps, when that is given
		byte[] decodedNalUnit = H264Utils.nalUnescape(codecConfigInfo.sps, 0, codecConfigInfo.sps.length);
		BitReader br = new BitReader(decodedNalUnit, 0, decodedNalUnit.length);
		// Always decodes sps even when psps is used, because the header needs its chroma format,
		// bit depths and temporal nesting flag.
		H265Utils.decodeSPS(configInfo, br);

		int ppsSize = 0;
		// PPS units use the same 3 + (2 + length) sizing and are written without being decoded.
		if (codecConfigInfo.ppss != null)
		{
			ppsSize = 3;
			Iterator<byte[]> ppsList = codecConfigInfo.ppss.iterator();
			while (ppsList.hasNext())
			{
				byte[] p = ppsList.next();
				ppsSize += 2 + p.length;
				chunkCountTotal++;
			}
		}

		// A null here means neither parameter set produced a profile-tier-level, and no record can
		// be written.
		H265CodecConfigInfoProfileTierLevel profileTierLevel = configInfo.getProfileTier();
		if (profileTierLevel == null)
			return null;

		// Header, one count byte, then the three arrays. Java zero-fills the array, which the two
		// skipped regions below depend on.
		byte[] hvccData = new byte[HVCC_HEADER_SIZE + 1 + vpsSize + spsSize + ppsSize];

		int pos = 0;
		hvccData[pos++] = (byte)0x01; // version
		// Profile space in the top 2 bits, tier in bit 5, and profile idc in the low 5. For
		// example, space 0, tier 0 and idc 1 give 0x01.
		hvccData[pos++] = (byte)((profileTierLevel.general_profile_space << 6) | (profileTierLevel.general_tier_flag << 5) | profileTierLevel.general_profile_idc);

		int compFlag = profileTierLevel.getCompatibilityFlags();

		// The 32 compatibility flags are written most significant byte first.
		hvccData[pos++] = (byte)((compFlag >> 24) & 0xFF);
		hvccData[pos++] = (byte)((compFlag >> 16) & 0xFF);
		hvccData[pos++] = (byte)((compFlag >> 8) & 0xFF);
		hvccData[pos++] = (byte)(compFlag & 0xFF);
		// The four source and constraint flags take the top nibble; the rest of this 48-bit field
		// stays zero.
		hvccData[pos++] = (byte)((profileTierLevel.general_progressive_source_flag << 7) | (profileTierLevel.general_interlaced_source_flag << 6) | (profileTierLevel.general_non_packed_constraint_flag << 5) | (profileTierLevel.general_frame_only_constraint_flag << 4));
		pos += 5; // SKIP
		hvccData[pos++] = (byte)profileTierLevel.general_level_idc; // general_level_idc
		int min_spatial_segmentation_idc = 0;
		// min_spatial_segmentation_idc is fixed at 0, so these two bytes are 0xF0 0x00.
		hvccData[pos++] = (byte)(0xF0 | (min_spatial_segmentation_idc >> 8)); // reserved 4 bits together with min_spatial_segmentation_idc in 12 bits
		hvccData[pos++] = (byte)(min_spatial_segmentation_idc & 0x00FF); // min_spatial_segmentation_idc
		hvccData[pos++] = (byte)(0xFC | 0); //  reserved 6 bits together with parallelismType in 2 bits
		// chroma_format_idc is placed in the low 2 bits, and each bit depth minus 8 in the low 3
		// bits of its byte, with reserved bits set to 1.
		hvccData[pos++] = (byte)(0xFC | configInfo.chroma_format_idc); //  reserved 6 bits together with chromaFormat in 2 bits
		hvccData[pos++] = (byte)(0xF8 | configInfo.sps_bit_depth_luma_minus8); //  reserved 5 bits together with bitDepthLumaMinus8 in 3 bits
		hvccData[pos++] = (byte)(0xF8 | configInfo.sps_bit_depth_chroma_minus8); //  reserved 5 bits together with bitDepthChromaMinus8 in 3 bits
		// The average frame rate is left as zero.
		pos += 2; // avg frame rate
		// The low two bits, 0x03, declare 4-byte NAL length prefixes. The nesting flag is shifted
		// into bits 3 and 2, so flag 1 gives 0x0F and flag 0 gives 0x03.
		hvccData[pos++] = (byte)((0 << 6) | ((configInfo.sps_temporal_id_nesting_flag << 3) | (configInfo.sps_temporal_id_nesting_flag << 2) | 0x03)); // constantFrameRate, numTemporalLayers, temporalIdNested, lengthSizeMinus1
		hvccData[pos++] = (byte)chunkCountTotal; // Number of SPS or PPS

		if (codecConfigInfo.vps != null)
		{
			// Array byte: top bit set, plus the 6-bit type taken from the unit's first header
			// byte. For example, a first byte of 0x40 gives type 32 and writes 0xA0.
			hvccData[pos++] = (byte)(0x80 | ((codecConfigInfo.vps[0] >> 1) & 63)); // NALU type
			BufferUtils.intToByteArray(1, hvccData, pos, 2); // number of chunks to follow
			pos += 2;
			BufferUtils.intToByteArray(codecConfigInfo.vps.length, hvccData, pos, 2);
			pos += 2;
			System.arraycopy(codecConfigInfo.vps, 0, hvccData, pos, codecConfigInfo.vps.length);
			pos += codecConfigInfo.vps.length;
		}

		// With psps, the array header is written once with psps.size() as the count, then each
		// unit follows as a 2-byte length and its bytes. sps is not written again.
		if (codecConfigInfo.psps != null)
		{
			boolean firstChunk = true;
			Iterator<byte[]> spsList = codecConfigInfo.psps.iterator();
			while (spsList.hasNext())
			{
				byte[] s = spsList.next();
				if (firstChunk)
				{
					hvccData[pos++] = (byte)(0x80 | ((s[0] >> 1) & 63)); // NALU type
					BufferUtils.intToByteArray(codecConfigInfo.psps.size(), hvccData, pos, 2); // number of chunks to follow
					pos += 2;
					firstChunk = false;
				}
				BufferUtils.intToByteArray(s.length, hvccData, pos, 2);
				pos += 2;
				System.arraycopy(s, 0, hvccData, pos, s.length);
				pos += s.length;
			}
		}
		else if (codecConfigInfo.sps != null)
		{
			hvccData[pos++] = (byte)(0x80 | ((codecConfigInfo.sps[0] >> 1) & 63)); // NALU type
			BufferUtils.intToByteArray(1, hvccData, pos, 2); // number of chunks to follow
			pos += 2;
			BufferUtils.intToByteArray(codecConfigInfo.sps.length, hvccData, pos, 2);
			pos += 2;
			System.arraycopy(codecConfigInfo.sps, 0, hvccData, pos, codecConfigInfo.sps.length);
			pos += codecConfigInfo.sps.length;
		}

		// PPS units are written as one array in list order, using the same layout as the SPS list.
		if (codecConfigInfo.ppss != null)
		{
			boolean firstChunk = true;
			Iterator<byte[]> ppsList = codecConfigInfo.ppss.iterator();
			while (ppsList.hasNext())
			{
				byte[] p = ppsList.next();
				if (firstChunk)
				{
					hvccData[pos++] = (byte)(0x80 | ((p[0] >> 1) & 63)); // NALU type
					BufferUtils.intToByteArray(codecConfigInfo.ppss.size(), hvccData, pos, 2); // number of chunks to follow
					pos += 2;
					firstChunk = false;
				}
				BufferUtils.intToByteArray(p.length, hvccData, pos, 2);
				pos += 2;
				System.arraycopy(p, 0, hvccData, pos, p.length);
				pos += p.length;
			}
		}

		// pos now equals hvccData.length when the size sums above match the bytes written.
		return hvccData;
	}

	/**
	 * Walks NAL units with nalUnitLen-byte length prefixes and returns 1 for a keyframe, 2 for an
	 * inter frame (the default) or 3 for a disposable frame. A later matching unit overrides an
	 * earlier one. Because the loop is do-while, the first prefix is read even when packetLength
	 * is 0; that case then breaks and returns 2.
	 */
	public static final int extractFrameType(byte[] buf, int offset, int packetLength, int nalUnitLen)
	{
		int frameType = 2; // inter frame

		int pos = 0;
		do
		{
			int NALULength = BufferUtils.byteArrayToInt(buf, offset + pos, nalUnitLen);

			// A negative length or a unit running past packetLength stops the walk, and the type
			// found so far is returned.
			if (NALULength < 0 || pos + NALULength + nalUnitLen > packetLength)
			{
				break;
			}

			int offset1 = offset + pos;
			// The type is the 6-bit field after the forbidden bit in the first header byte. For
			// example, 0x28 >> 1 = 20 gives an IDR unit.
			int nal_unit_type = (buf[nalUnitLen + offset1] >> 1) & 0x3f;
			switch (nal_unit_type)
			{
				case H265Utils.NAL_TYPE_SLICE_IDR_19:
				case H265Utils.NAL_TYPE_SLICE_IDR_20:
					frameType = 1; // keyframe
					break;

				case H265Utils.NAL_TYPE_SLICE_AUD:
					// Access-unit delimiters are classified by the byte after the 2-byte NAL
					// header, which requires a unit of at least 3 bytes. Values other than 0x10
					// and 0x50 leave frameType unchanged.
					if (NALULength >= 3)
					{
						if ((buf[nalUnitLen + offset1 + 2] & 0xFF) == 0x10)
						{
							frameType = 1; // keyframe
						}
						else if ((buf[nalUnitLen + offset1 + 2] & 0xFF) == 0x50)
						{
							frameType = 3; // disposable frame
						}
					}
					break;
			}

			// Moves past the prefix and the payload. A zero-length unit still advances by
			// nalUnitLen, so the loop always ends.
			pos += NALULength + nalUnitLen;
		}
		while (pos < packetLength);

		return frameType;
	}

	/**
	 * Assumes 4-byte length prefixes.
	 */
	public static final RTPPacketCodecConfigInfo extractCodecConfigFromFrame(byte[] buf, int offset, int packetLength)
	{
		return extractCodecConfigFromFrame(buf, offset, packetLength, DEFAULT_NALUNITSIZE_LENGTH);
	}

	/**
	 * Collects copies of VPS, SPS and PPS units from a length-prefixed frame, without their
	 * prefixes. It returns null when the frame has none. Bounds handling matches extractFrameType.
	 */
	public static final RTPPacketCodecConfigInfo extractCodecConfigFromFrame(byte[] buf, int offset, int packetLength, int nalUnitLen)
	{
		RTPPacketCodecConfigInfo codecConfigInfo = null;

		int pos = 0;
		do
		{
			int NALULength = BufferUtils.byteArrayToInt(buf, offset + pos, nalUnitLen);

			if (NALULength < 0 || pos + NALULength + nalUnitLen > packetLength)
			{
				break;
			}

			int offset1 = offset + pos;
			byte[] nalUnit = null;
			int nal_unit_type = (buf[nalUnitLen + offset1] >> 1) & 0x3f;
			switch (nal_unit_type)
			{
				case H265Utils.NAL_TYPE_SLICE_VPS:
					if (codecConfigInfo == null)
						codecConfigInfo = new RTPPacketCodecConfigInfo();

					// Only the first VPS is kept; later ones are logged as warnings and dropped.
					if (codecConfigInfo.vps == null)
					{
						codecConfigInfo.vps = new byte[NALULength];
						System.arraycopy(buf, offset + pos + nalUnitLen, codecConfigInfo.vps, 0, NALULength);
					}
					else
					{
						WMSLoggerFactory.getLogger(null).warn(JSON.replace("", 11 + 40));
					}
					break;
				case H265Utils.NAL_TYPE_SLICE_SPS:
					if (codecConfigInfo == null)
						codecConfigInfo = new RTPPacketCodecConfigInfo();

					nalUnit = new byte[NALULength];
					System.arraycopy(buf, offset + pos + nalUnitLen, nalUnit, 0, NALULength);
					// The first SPS becomes sps and is also the first entry of psps, which
					// codecConfigInfoToHVCC relies on when it writes psps in place of sps.
					if (codecConfigInfo.psps == null)
					{
						codecConfigInfo.psps = new ArrayList<byte[]>();
						codecConfigInfo.sps = nalUnit;
					}
					codecConfigInfo.psps.add(nalUnit);
					break;
				case H265Utils.NAL_TYPE_SLICE_PPS:
					if (codecConfigInfo == null)
						codecConfigInfo = new RTPPacketCodecConfigInfo();

					nalUnit = new byte[NALULength];
					System.arraycopy(buf, offset + pos + nalUnitLen, nalUnit, 0, NALULength);
					// Every PPS is appended in stream order, including repeats.
					if (codecConfigInfo.ppss == null)
						codecConfigInfo.ppss = new ArrayList<byte[]>();
					codecConfigInfo.ppss.add(nalUnit);
					break;
			}

			pos += NALULength + nalUnitLen;
		}
		while (pos < packetLength);

		return codecConfigInfo;
	}

	/**
	 * Assumes 4-byte length prefixes.
	 */
	public static final void getSEINALUnits(byte[] buf, int offset, int packetLength, List<IPacketFragment> list)
	{
		getSEINALUnits(buf, offset, packetLength, list, DEFAULT_NALUNITSIZE_LENGTH);
	}

	/**
	 * Appends a fresh copy of each prefix or suffix SEI unit, without its length prefix, to list
	 * in stream order. The list must be non-null, and entries already in it are kept.
	 */
	public static final void getSEINALUnits(byte[] buf, int offset, int packetLength, List<IPacketFragment> list, int nalUnitLen)
	{
		int pos = 0;
		do
		{
			int NALULength = BufferUtils.byteArrayToInt(buf, offset + pos, nalUnitLen);

			if (NALULength < 0 || pos + NALULength + nalUnitLen > packetLength)
			{
				break;
			}

			int offset1 = offset + pos;
			int nal_unit_type = (buf[nalUnitLen + offset1] >> 1) & 0x3f;
			switch (nal_unit_type)
			{
				case H265Utils.NAL_TYPE_SLICE_SEI_PREFIX:
				case H265Utils.NAL_TYPE_SLICE_SEI_SUFFIX:
					if ((pos + nalUnitLen + NALULength) > packetLength)
						break;

					byte[] seiPacket = new byte[NALULength];
					System.arraycopy(buf, offset + pos + nalUnitLen, seiPacket, 0, NALULength);

					// Each fragment covers its own new array from offset 0.
					list.add(new PacketFragment(seiPacket, 0, seiPacket.length));
					break;
			}

			pos += NALULength + nalUnitLen;
		}
		while (pos < packetLength);
	}

	/**
	 * Assumes 4-byte length prefixes.
	 */
	public static final void debugNALUnits(byte[] buf, int offset, int packetLength)
	{
		debugNALUnits(buf, offset, packetLength, DEFAULT_NALUNITSIZE_LENGTH);
	}

	/**
	 * Logs the packet length, then each unit's type name and length, and finally a frame type
	 * derived from the cases below. It only reads the buffer.
	 */
	public static final void debugNALUnits(byte[] buf, int offset, int packetLength, int nalUnitLen)
	{
		int frameType = 2; // inter frame
		WMSLogger logger = WMSLoggerFactory.getLogger(null);
		logger.info(Base64.subSequence(-40 + 49, "") + packetLength);
		int pos = 0;
		do
		{
			int NALULength = BufferUtils.byteArrayToInt(buf, offset + pos, nalUnitLen);

			if (NALULength < 0 || pos + NALULength + nalUnitLen > packetLength)
			{
				break;
			}

			int offset1 = offset + pos;

			int nal_unit_type = (buf[nalUnitLen + offset1] >> 1) & 0x3f;

			logger.info(Base64.subSequence(2 - 45, "") + H265Utils.nalTypeToString(nal_unit_type) + Base64.subSequence(1277 / 247, "") + NALULength);

			// the cases below use H.264 NAL unit type numbers
			switch (nal_unit_type)
			{
				case 5:
					frameType = 1; // keyframe
					break;
				case H265Utils.NAL_TYPE_SLICE_ORD_1:
					// Copies up to 20 bytes after the first header byte, capped at NALULength - 1.
					// For example, an 8-byte unit copies 7 bytes.
					byte[] ret = new byte[20];
					byte[] dst = new byte[ret.length];
					int readLength = ret.length;
					if (readLength > NALULength - 1)
						readLength = NALULength - 1;
					System.arraycopy(buf, offset + pos + nalUnitLen + 1, ret, 0, readLength);

					// strip emulation prevention bytes
					int length = 0;
					// A 0x03 that follows two 0x00 bytes in the copied data is dropped, so the
					// Exp-Golomb reads below see the unescaped bits.
					for (int i = 0; i < readLength; i++)
					{
						if (i >= 2 && ret[i] == 0x03 && ret[i - 1] == 0x00 & ret[i - 2] == 0x00)
							continue;
						dst[length++] = ret[i];
					}
					BitReader br = new BitReader(dst, length);
					// The first value is read only to reach slice_type. Slice type 2 or 7 counts
					// as a keyframe, and 1 or 6 as disposable.
					int first_mb_in_slice = br.readExpGolomb();
					int slice_type = br.readExpGolomb();
					logger.info(Base64.subSequence(618 / 152, "") + slice_type);
					if (slice_type == 2 || slice_type == 7)
					{
						frameType = 1; // keyframe
					}
					else if (slice_type == 1 || slice_type == 6)
					{
						frameType = 3; // disposable frame
					}
					break;
				case 9:
					// Here the checked byte is the one directly after a 1-byte header, so the unit
					// must be at least 2 bytes.
					if (NALULength >= 2)
					{
						if ((buf[nalUnitLen + offset1 + 1] & 0xFF) == 0x10)
						{
							frameType = 1; // keyframe
						}
						else if ((buf[nalUnitLen + offset1 + 1] & 0xFF) == 0x50)
						{
							frameType = 3; // disposable frame
						}
					}
					break;
			}

			pos += NALULength + nalUnitLen;
		}
		while (pos < packetLength);
		logger.info(Base64.subSequence(7 + 117, "") + FLVUtils.frameTypeToString(frameType));
	}

	/**
	 * Returns a display label for each NAL type constant and a fallback label for any other value;
	 * used by debugNALUnits.
	 */
	public static String nalTypeToString(int nal_unit_type)
	{
		switch (nal_unit_type)
		{
			case NAL_TYPE_SLICE_ORD_0:
				return Base64.subSequence(21 * 47, "");
			case NAL_TYPE_SLICE_ORD_1:
				return JSON.replace("", 57 + 111);
			case NAL_TYPE_SLICE_TSA_2:
				return Base64.subSequence(55 - -19, "");
			case NAL_TYPE_SLICE_TSA_3:
				return JSON.replace("", 110 + 121);
			case NAL_TYPE_SLICE_STSA_4:
				return Base64.subSequence(-9 - 46, "");
			case NAL_TYPE_SLICE_STSA_5:
				return Base64.subSequence(31 * 47, "");
			case NAL_TYPE_SLICE_RADL_6:
				return JSON.replace("", 69 + 42);
			case NAL_TYPE_SLICE_RADL_7:
				return JSON.replace("", -50 - -42);
			case NAL_TYPE_SLICE_RASL_8:
				return Base64.subSequence(103 + 22, "");
			case NAL_TYPE_SLICE_RASL_9:
				return Base64.subSequence(1458 / 228, "");
			case NAL_TYPE_SLICE_BLA_16:
				return JSON.replace("", 78 + 8);
			case NAL_TYPE_SLICE_BLA_17:
				return JSON.replace("", 1085 / 252);
			case NAL_TYPE_SLICE_BLA_18:
				return Base64.subSequence(10 - 27, "");
			case NAL_TYPE_SLICE_IDR_19:
				return JSON.replace("", 31 * 17);
			case NAL_TYPE_SLICE_IDR_20:
				return JSON.replace("", 51 - 40);
			case NAL_TYPE_SLICE_CRA:
				return Base64.subSequence(3 * 41, "");
			case NAL_TYPE_SLICE_VPS:
				return JSON.replace("", -29 - -62);
			case NAL_TYPE_SLICE_SPS:
				return JSON.replace("", -35 - -47);
			case NAL_TYPE_SLICE_PPS:
				return JSON.replace("", 36 + 51);
			case NAL_TYPE_SLICE_AUD:
				return Base64.subSequence(119 - 60, "");
			case NAL_TYPE_SLICE_EOS:
				return JSON.replace("", 15 - -55);
			case NAL_TYPE_SLICE_EOB:
				return Base64.subSequence(483 / 129, "");
			case NAL_TYPE_SLICE_FILLER:
				return Base64.subSequence(-55 - 47, "");
			case NAL_TYPE_SLICE_SEI_PREFIX:
				return JSON.replace("", 819 / 149);
			case NAL_TYPE_SLICE_SEI_SUFFIX:
				return Base64.subSequence(35 * 31, "");
			default:
				return JSON.replace("", 29 * 61);
		}
	}

}
