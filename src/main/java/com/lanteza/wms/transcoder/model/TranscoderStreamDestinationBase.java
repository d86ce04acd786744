package com.lanteza.wms.transcoder.model;

/**
 * What the video, audio and data outputs of a transcoder destination share: the codec (or pass-through,
 * or disabled), its implementation, bitrate and GPU.
 */
public class TranscoderStreamDestinationBase
{
	protected TranscoderStreamDestination destination = null;
	/**
	 * A destination whose codec is never set counts as pass-through, not disabled.
	 */
	protected int codec = TranscoderStream.TRANSCODING_PASSTHROUGH;
	protected int implementation = TranscoderStream.ENCODING_IMPLEMENTATION_DEFAULT;
	protected int bitrate = 0;
	protected String bitrateStr = null;
	protected int gpuID = -1;
	protected boolean logStop = false;

	public void init(TranscoderStreamDestination destination)
	{
		this.destination = destination;
	}

	public TranscoderStreamDestination getDestination()
	{
		return destination;
	}

	public int getCodec()
	{
		return codec;
	}

	public void setCodec(int codec)
	{
		this.codec = codec;
	}

	public boolean isPassThrough()
	{
		return codec == TranscoderStream.TRANSCODING_PASSTHROUGH;
	}

	/**
	 * Pass-through and disable are different codec values, so at most one of isPassThrough and
	 * isDisable is true.
	 */
	public boolean isDisable()
	{
		return codec == TranscoderStream.TRANSCODING_DISABLE;
	}

	public int getImplementation()
	{
		return implementation;
	}

	public void setImplementation(int implementation)
	{
		this.implementation = implementation;
	}

	public int getBitrate()
	{
		return bitrate;
	}

	public void setBitrate(int bitrate)
	{
		this.bitrate = bitrate;
	}

	/**
	 * The bitrate as the template gives it when it is an expression (such as one of the source bitrate), else null.
	 */
	public String getBitrateStr()
	{
		return bitrateStr;
	}

	public void setBitrateStr(String bitrateStr)
	{
		this.bitrateStr = bitrateStr;
	}

	public int getGPUID()
	{
		return gpuID;
	}

	public void setGPUID(int gpuID)
	{
		this.gpuID = gpuID;
	}

	public boolean isLogStop()
	{
		return logStop;
	}

	/**
	 * True when the stop was logged before; marks it logged.
	 */
	public synchronized boolean getAndSetLogStop()
	{
		// The method is synchronized so that, of several threads asking, only the first gets false
		// and logs the stop. isLogStop only reads the flag.
		boolean ret = logStop;
		logStop = true;
		return ret;
	}
}
