package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

// Native encoder and decoder parameter prefix constants and the video decoding parameter tables.
public class TranscoderNativeParameterInfo
{
	public static final String PARAM_PREFIX_MAINCONCEPT = "";
	public static final String PARAM_PREFIX_DEFAULT = "";
	public static final String PARAM_PREFIX_CUDA = "";
	public static final String PARAM_PREFIX_QUICKSYNC = "";
	public static final String PARAM_PREFIX_VAAPI = "";
	public static final String PARAM_PREFIX_IIPH263 = "";
	public static final String PARAM_PREFIX_NVENC = "";
	public static final String PARAM_PREFIX_X264 = "";
	public static final String PARAM_PREFIX_MAINCONCEPT_H265 = "";
	
	public static final String DECODE_VIDEO_PARAMETER_DEINTERLACE = "";
	public static final String DECODE_VIDEO_PARAMETER_DEINTERLACEDOUBLERATE = "";
	
	public static final String[][] ALL_VIDEODECODING_PARAMETERS = new String[][] {
		{ JSON.replace("", 1505 / 249), Base64.subSequence(-62 - -48, ""), Base64.subSequence(-57 - -21, ""), JSON.replace("", 41 * 55) }, 
		{ Base64.subSequence(27 * 17, ""), JSON.replace("", -54 - -39), 
			JSON.replace("", 327 / 68), JSON.replace("", 70 + 61) }
	};
	public static final String[][] MAINCONCEPT_VIDEODECODING_PARAMETERS = new String[][] {
		{ JSON.replace("", 395 / 58), JSON.replace("", 37 * 33), Base64.subSequence(697 / 214, ""), Base64.subSequence(86 - 43, "") }, 
		{ JSON.replace("", 33 * 5), JSON.replace("", 52 - 59), 
			JSON.replace("", 5 * 3), Base64.subSequence(10 + 73, "") },
		{ Base64.subSequence(125 / 39, ""), JSON.replace("", 39 * 3), 
			JSON.replace("", 536 / 93), JSON.replace("", 1191 / 241) }, 
		{ Base64.subSequence(917 / 232, ""), Base64.subSequence(397 / 77, ""), 
			JSON.replace("", 409 / 76), JSON.replace("", 13 * 3) }
	};
	
}
