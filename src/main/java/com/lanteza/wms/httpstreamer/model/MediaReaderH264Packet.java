package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.amf.AMFPacket;

/**
 * One packet read from an MP4 file for an HTTP chunk: the FLV-style packet, its time in 90 kHz units,
 * the sample it came from, its composition offset and whether it is a key frame.
 */
public class MediaReaderH264Packet
{
	private AMFPacket packet = null;
	/**
	 * Millisecond time times 90.
	 */
	private long timecodeAlt = 0;
	/**
	 * -1 for config packets built by the reader rather than read from a sample.
	 */
	private long sample = -1;
	/**
	 * Composition offset in milliseconds; 0 for everything but video.
	 */
	private int ctts = 0;
	private boolean keyFrame = false;

	public MediaReaderH264Packet(AMFPacket packet, long timecodeAlt, long sample, int ctts, boolean keyFrame)
	{
		this.packet = packet;
		this.timecodeAlt = timecodeAlt;
		this.sample = sample;
		this.ctts = ctts;
		this.keyFrame = keyFrame;
	}

	public AMFPacket getPacket()
	{
		return packet;
	}

	public int getPacketType()
	{
		// 0 when there is no packet.
		return packet == null ? 0 : packet.getType();
	}

	public long getTimecodeAlt()
	{
		return timecodeAlt;
	}

	public long getSample()
	{
		return sample;
	}

	public int getCTTS()
	{
		return ctts;
	}

	public boolean isKeyFrame()
	{
		return keyFrame;
	}
}
