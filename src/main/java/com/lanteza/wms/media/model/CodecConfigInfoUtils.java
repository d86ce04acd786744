package com.lanteza.wms.media.model;

import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.h265.H265Utils;
import com.lanteza.wms.media.mpeg2.MPEG2Utils;
import com.lanteza.wms.media.mpeg4.MPEG4Utils;

/**
 * Parses a video codec config by FLV video codec id.
 */
public class CodecConfigInfoUtils
{
	public static ICodecConfigInfoVideo parseCodecConfigInfoVideo(int codecId, byte[] codecConfig)
	{
		// A null config gives null before the codec id is looked at.
		if (codecConfig == null)
			return null;
		switch (codecId)
		{
			case 7: // H.264
				return H264Utils.decodeAVCC(codecConfig);
			// 12 is also the value H265CodecConfigInfo.getCodec returns.
			case 12: // H.265
				return H265Utils.decodeHVCC(codecConfig);
			case 11: // MPEG-2
				return MPEG2Utils.decodeConfigBytes(codecConfig, 0, codecConfig.length);
			case 10: // MPEG-4 part 2
				return MPEG4Utils.decodeConfigBytes(codecConfig, 0, codecConfig.length);
		}
		// Any other codec id also gives null, so callers must handle null either way.
		return null;
	}
}
