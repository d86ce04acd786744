package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.amf.AMFPacket;

/**
 * A source packet queued for a decoder, with the time it was queued.
 */
public class TranscoderAMFPacketHolder
{
	public AMFPacket packet = null;
	/**
	 * Wall-clock time in milliseconds, taken when the holder is created.
	 */
	public long systime = System.currentTimeMillis();
	public boolean isDoubleRateGetFrame = false;

	public TranscoderAMFPacketHolder(AMFPacket packet)
	{
		this.packet = packet;
	}
}
