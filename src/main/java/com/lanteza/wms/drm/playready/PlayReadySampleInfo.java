package com.lanteza.wms.drm.playready;

/**
 * The PlayReady encryption of one sample of a protected track: IV and sub-samples.
 */
public class PlayReadySampleInfo
{
	private byte[] iv = null;
	/**
	 * Setters store the passed arrays themselves, and getters return them, so changes made by the
	 * caller show through.
	 */
	private PlayReadySubSampleInfo[] subSamples = null;

	public byte[] getIv()
	{
		return iv;
	}

	public void setIv(byte[] iv)
	{
		this.iv = iv;
	}

	public PlayReadySubSampleInfo[] getSubSamples()
	{
		return subSamples;
	}

	public void setSubSamples(PlayReadySubSampleInfo[] subSamples)
	{
		this.subSamples = subSamples;
	}
}
