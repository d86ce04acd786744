package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

public class LiveStreamPacketizerCupertinoUtils
{
	/** The codecs string (RFC 6381) of a video codec info, as HLS playlists name it. */
	public static String codecInfoVideoToCodecsStr(MediaCodecInfoVideo codecInfo, int version)
	{
		return codecInfo == null ? null : codecInfo.toCodecsStr();
	}

	/** The codecs string (RFC 6381) of an audio codec info, as HLS playlists name it. */
	public static String codecInfoAudioToCodecsStr(MediaCodecInfoAudio codecInfo, int version)
	{
		return codecInfo == null ? null : codecInfo.toCodecsStr();
	}

	/** The HLS encryption of a stream; none is configured here yet (the Cupertino packetizer's key files are read by its own part). */
	public static CupertinoEncInfo getEncInfo(IApplicationInstance appInstance, String streamName)
	{
		return null;
	}
}
