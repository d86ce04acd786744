package com.lanteza.wms.mediacaster.shoutcast;

import java.util.Map;

/**
 * Told about the headers, in-band metadata and audio format of a ShoutCast/ICY stream.
 */
public interface IShoutCastMetaDataNotify
{
	public void onHeaderData(ShoutCastReceiver receiver, Map<String, String> headerData);
	public void onMetaData(ShoutCastReceiver receiver, Map<String, String> metaData);
	public void onMP3EncodeInfo(ShoutCastReceiver receiver, int frequency, int channels, int samplesPerFrame);
	public void onAACEncodeInfo(ShoutCastReceiver receiver, int frequency, int channels, int samplesPerFrame);
}
