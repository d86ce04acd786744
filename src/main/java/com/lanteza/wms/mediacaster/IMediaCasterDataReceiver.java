package com.lanteza.wms.mediacaster;

import org.apache.mina.common.ByteBuffer;

/**
 * Takes the raw bytes a media caster's socket session receives.
 */
public interface IMediaCasterDataReceiver
{
	public void onData(ByteBuffer data);
}
