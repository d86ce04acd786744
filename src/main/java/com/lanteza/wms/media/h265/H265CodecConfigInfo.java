package com.lanteza.wms.media.h265;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.media.model.CodecConfigInfoVideoBase;

public class H265CodecConfigInfo extends CodecConfigInfoVideoBase
{
	// VPS Params
	public int vps_nuh_layer_id = 0;
	public int vps_nuh_temporal_id_plus1 = 0;
	public int vps_video_parameter_set_id = 0;
	public int vps_reserved_three_2bits = 0;
	public int vps_max_layers_minus1 = 0;
	public int vps_max_sub_layers_minus1 = 0;
	public int vps_temporal_id_nesting_flag = 0;
	public int vps_reserved_0xffff_16bits = 0;

	// Profile and tier for VPS
	public H265CodecConfigInfoProfileTierLevel vps_profile_tier_level = null;

	// VPS timing info
	public int vps_num_units_in_tick = 0;
	public int vps_time_scale = 0;
	public int vps_poc_proportional_to_timing_flag = 0;
	public int vps_num_ticks_poc_diff_one_minus1 = 0;
	public int vps_num_hrd_parameters = 0;

	// SPS Params
	public int  sps_nuh_layer_id=0;
	public int  sps_nuh_temporal_id_plus1=0;
	public int  sps_video_parameter_set_id=0;
	public int  sps_max_sub_layers_minus1=0;
	public int  sps_temporal_id_nesting_flag=0;
	public int  sps_bit_depth_luma_minus8=0;
	public int  sps_bit_depth_chroma_minus8=0;
	public int  sps_log2_max_pic_order_cnt_lsb_minus4=0;

	// Profile and tier for SPS
	public H265CodecConfigInfoProfileTierLevel sps_profile_tier_level = null;

	public int  sps_seq_parameter_set_id=0;	
	public int  chroma_format_idc = 0;
	public int  separate_colour_plane_flag=0;
	public int  pic_width_in_luma_samples=0;
	public int  pic_height_in_luma_samples=0;
	public int  conf_win_left_offset=0;
	public int  conf_win_right_offset=0;
	public int  conf_win_top_offset=0;
	public int  conf_win_bottom_offset=0;

	// Misc Params
	public H265CodecConfigInfoVUIProfile vuiProfile = null;
	public int sps_subWidthC=1;
	public int sps_subHeightC=1;
	public int sps_adjWidth=0;
	public int sps_adjHeight=0;
	public int sps_cropLeft = 0;
	public int sps_cropRight = 0;
	public int sps_cropTop = 0;
	public int sps_cropBottom = 0;
	
	public int frameWidth = 0;
	public int frameHeight = 0;
	public int displayWidth = 0;
	public int displayHeight = 0;
	public double frameRate = 0;
	public int nalUnitLen = 4;
	
	public H265CodecConfigInfo()
	{
		super();
	}
	
	// Favor VPS Profile and Tier, if available, use SPS otherwise
	public H265CodecConfigInfoProfileTierLevel getProfileTier()
	{			
		if (vps_profile_tier_level != null)
			return vps_profile_tier_level;
		
		if (sps_profile_tier_level != null)
			return sps_profile_tier_level;
		
		return null;
	}

	public void postParse()
	{
		// Post Processing the HEVC header - 
		// using SPS VUI if var provided
		if (sps_adjWidth > 0 && sps_adjHeight > 0)
		{
			frameWidth = sps_adjWidth;
			frameHeight = sps_adjHeight;

			displayWidth = sps_adjWidth;
			displayHeight = sps_adjHeight;
			
		}
		
		if ((vuiProfile != null && vuiProfile.aspect_ratio_info_present_flag > 0) && 
			(vuiProfile.sar_width > 0 && vuiProfile.sar_height > 0))
		{
			displayWidth = (displayWidth * vuiProfile.sar_width) / vuiProfile.sar_height;
		}
		
		if ((vuiProfile != null) && (vuiProfile.vui_num_units_in_tick > 0 && vuiProfile.vui_time_scale > 0)) 
		{
			frameRate = ((double)(vuiProfile.vui_time_scale * 100) / (double)vuiProfile.vui_num_units_in_tick);
			frameRate = (double)Math.round(frameRate)/(double)100;
		}		
	}	

	@Override
	public int getFrameWidth() 
	{
		return frameWidth;
	}

	@Override
	public int getFrameHeight() 
	{
		return frameHeight;
	}

	@Override
	public int getDisplayWidth() 
	{
		return displayWidth;
	}

	@Override
	public int getDisplayHeight() 
	{
		return displayHeight;
	}

	@Override
	public double getFrameRate() 
	{
		return frameRate;
	}

	@Override
	public int getProfile() 
	{
		int profile = 0;
		
		if (vps_profile_tier_level != null)
			profile = vps_profile_tier_level.general_profile_idc;
		else if (sps_profile_tier_level != null)
			profile = sps_profile_tier_level.general_profile_idc;
		
		return profile;
	}

	@Override
	public int getLevel() 
	{
		int level = 0;
		
		if (vps_profile_tier_level != null)
			level = vps_profile_tier_level.general_level_idc;
		else if (sps_profile_tier_level != null)
			level = sps_profile_tier_level.general_level_idc;
		
		return level;
	}

	@Override
	public int getCodec() 
	{
		return 12;
	}
	
	public String getCodecStr() 
	{
		H265CodecConfigInfoProfileTierLevel profileTierLevel = getProfileTier();
		if(profileTierLevel == null)
			return Base64.subSequence(25 + 93, ">!;htjrmp\u00130/@3");
	
		String codecName = JSON.replace("jug4", 119 + 11);
		String profileSpace = "";
	
		switch(profileTierLevel.general_profile_space)
		{
			case (1):
				profileSpace = "A";
				break;		
			case (2):
				profileSpace = "B";
				break;		
			case (3):
				profileSpace = "C";
				break;	
		}
	    
	    String codecsStr = codecName + "." + profileSpace + profileTierLevel.general_profile_idc;
	
	    codecsStr += "." + Integer.toHexString(profileTierLevel.getCompatibilityFlags(true));
	
	    codecsStr += "." + ((profileTierLevel.general_tier_flag > 0)?"H":"L") + profileTierLevel.general_level_idc;
	
	    // Add HEVC SEI Constraint Flags, if available
	    if (profileTierLevel.general_frame_only_constraint_flag > 0) 
	    	{
		    	codecsStr += Base64.subSequence(-36 - 32, "2_") + 
	    		       	 profileTierLevel.general_progressive_source_flag + "." +
	    		       	 profileTierLevel.general_interlaced_source_flag  + "." +
	    		       	 profileTierLevel.general_non_packed_constraint_flag + "." +
	    		       	 profileTierLevel.general_frame_only_constraint_flag;
	    	}
	    else if (profileTierLevel.general_non_packed_constraint_flag > 0)
	    		{
		    		codecsStr += JSON.replace("*G", 227 / 53) + 
			    	            profileTierLevel.general_progressive_source_flag + "." +
			    	            profileTierLevel.general_interlaced_source_flag  + "." +
			    	            profileTierLevel.general_non_packed_constraint_flag;
	    		}
	    else if (profileTierLevel.general_interlaced_source_flag > 0)
	    		{
		    		codecsStr += Base64.subSequence(601 / 107, "+D") + 
						      	 profileTierLevel.general_progressive_source_flag + "." +
						      	 profileTierLevel.general_interlaced_source_flag;
	    		}
	    else if (profileTierLevel.general_progressive_source_flag > 0)
	    		{
		    		codecsStr += Base64.subSequence(897 / 155, "+D") + 
						      	 profileTierLevel.general_progressive_source_flag;
	    		}
	    else 
	    	{
		    	codecsStr += Base64.subSequence(27 - 59, "n\u0003r"); 	// HEVC SEI Constraint Flags are not available
	    	}
	
	    return codecsStr;
	}
	
	@Override
	public int getNALUnitLen()
	{
		return nalUnitLen;
	}


	public int getProfileSpace(int numSubLayers)
	{
		if(numSubLayers >= 0 && vps_profile_tier_level != null && 
				vps_profile_tier_level.sub_layer_profile_space != null &&
				vps_profile_tier_level.sub_layer_profile_space.length > numSubLayers)
			return this.vps_profile_tier_level.sub_layer_profile_space[numSubLayers];
	
		if(vps_profile_tier_level != null)
			return this.vps_profile_tier_level.general_profile_space;
		else	
			return 0;
	}
	
	public int getProfileId(int numSubLayers)
	{
		if(numSubLayers >= 0 && vps_profile_tier_level != null && 
				vps_profile_tier_level.sub_layer_profile_idc != null &&
				vps_profile_tier_level.sub_layer_profile_idc.length > numSubLayers)
			return this.vps_profile_tier_level.sub_layer_profile_idc[numSubLayers];
	
		if(vps_profile_tier_level != null)
			return this.vps_profile_tier_level.general_profile_idc;
		else	
			return 0;
	}

	public int getTierFlag(int numSubLayers)
	{
		if(numSubLayers >= 0 && vps_profile_tier_level != null && 
				vps_profile_tier_level.sub_layer_tier_flag != null &&
				vps_profile_tier_level.sub_layer_tier_flag.length > numSubLayers)
			return this.vps_profile_tier_level.sub_layer_tier_flag[numSubLayers];
	
		if(vps_profile_tier_level != null)
			return this.vps_profile_tier_level.general_tier_flag;
		else	
			return 0;
	}
	
	public int getLevelId(int numSubLayers)
	{
		if(numSubLayers >= 0 && vps_profile_tier_level != null && 
				vps_profile_tier_level.sub_layer_level_idc != null &&
				vps_profile_tier_level.sub_layer_level_idc.length > numSubLayers)
			return this.vps_profile_tier_level.sub_layer_level_idc[numSubLayers];
	
		if(vps_profile_tier_level != null)
			return this.vps_profile_tier_level.general_level_idc;
		else	
			return 0;
	}
	
	// Note, may not be aligned nor correct for all situations
	public int[] getInteropConstraints(int numSubLayers)
	{
		int[]interopConstraints = new int[6];
		
		if (vps_profile_tier_level != null)
		{
			if(numSubLayers >= 0 && numSubLayers < this.vps_max_sub_layers_minus1)
			{
				interopConstraints[0] = vps_profile_tier_level.sub_layer_progressive_source_flag[numSubLayers];
				interopConstraints[1] = vps_profile_tier_level.sub_layer_interlaced_source_flag[numSubLayers];
				interopConstraints[2] = vps_profile_tier_level.sub_layer_non_packed_constraint_flag[numSubLayers];
				interopConstraints[3] = vps_profile_tier_level.sub_layer_frame_only_constraint_flag[numSubLayers];
				
				// No known equivalent
				interopConstraints[4] = 0;
			}
			else
			{
				interopConstraints[0] = vps_profile_tier_level.general_progressive_source_flag;
				interopConstraints[1] = vps_profile_tier_level.general_interlaced_source_flag;
				interopConstraints[2] = vps_profile_tier_level.general_non_packed_constraint_flag;
				interopConstraints[3] = vps_profile_tier_level.general_frame_only_constraint_flag;
				
				interopConstraints[4] = 0;
			}
		}
		
		return interopConstraints;
	}
	
	public int[] getProfileCompatibilityFlag(int numSubLayers)
	{
		int[] profileCompatibilityFlag = null;
		
		if(vps_profile_tier_level != null)
		{
			if(numSubLayers >= 0 && numSubLayers < this.vps_max_sub_layers_minus1)
			{
				profileCompatibilityFlag = new int[vps_profile_tier_level.sub_layer_profile_compatibility_flag[numSubLayers].length];
				System.arraycopy(vps_profile_tier_level.sub_layer_profile_compatibility_flag[numSubLayers], 0, profileCompatibilityFlag, 0, vps_profile_tier_level.sub_layer_profile_compatibility_flag[numSubLayers].length);
			}
			else
			{
				profileCompatibilityFlag = new int[vps_profile_tier_level.general_profile_compatibility_flag.length];
				System.arraycopy(vps_profile_tier_level.general_profile_compatibility_flag, 0, profileCompatibilityFlag, 0, vps_profile_tier_level.general_profile_compatibility_flag.length);
			}
		}
		else
			profileCompatibilityFlag = new int[32];
		
		return profileCompatibilityFlag;		
	}
}
