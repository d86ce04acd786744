package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h265.H265CodecConfigParts;
import com.lanteza.wms.media.model.ICodecConfigInfoVideo;

/**
 * What the transport stream writer keeps between video frames: the current codec configuration (to insert
 * parameter sets before key frames), the baseline-profile override and the encryptor.
 */
public class CupertinoTransportStreamVideoFrameContext
{
	/**
	 * All fields start null or false, so a new context has no codec configuration and no
	 * encryptor.
	 */
	public H264CodecConfigParts h264CodecConfigPart = null;
	public H265CodecConfigParts h265CodecConfigPart = null;
	public ICodecConfigInfoVideo h26xCodecConfigInfo = null;
	public boolean forceH264BaselineProfile = false;
	public ICupertinoEncryptor encryptor = null;
}
