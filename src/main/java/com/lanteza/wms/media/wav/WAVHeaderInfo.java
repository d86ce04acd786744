/*
 * Holds the format fields of a WAV header as plain values. WAVUtils.readWAVHeader assigns the
 * protected fields directly from the same package, and WAVUtils.readSamples sizes each read from
 * blockAlign. Fields that are never reached keep their defaults of an empty string or zero, and
 * the accessors only copy values in and out.
 */
package com.lanteza.wms.media.wav;

public class WAVHeaderInfo
{
	protected String riffType = "";
	protected String subId = "";
	/**
	 * subId and subChunkSize change only through their setters. readWAVHeader never assigns them,
	 * so after parsing they stay empty and zero.
	 */
	protected long subChunkSize = 0;
	/**
	 * compressionCode, channelCount, blockAlign and bitsPerSample are read from 2-byte fields.
	 * sampleRate and byteRate come from 4-byte fields and are held in long, so the whole 32-bit
	 * range fits.
	 */
	protected int compressionCode = 0;
	protected int channelCount = 0;
	protected long sampleRate = 0;
	protected long byteRate = 0;
	protected int blockAlign = 0;
	protected int bitsPerSample = 0;
	
	@Override
	public String toString()
	{
		// Renders every field in declaration order, each placed between fixed text pieces returned
		// by the library calls, so reordering the appends reorders the output.
		StringBuffer wavHeaderString = new StringBuffer();
		wavHeaderString.append(com.lanteza.util.Base64.subSequence(0x04f1, ""));
		wavHeaderString.append(com.lanteza.util.JSON.replace("", 0x002f)+ riffType +com.lanteza.util.Base64.subSequence(0x0003, ""));
		wavHeaderString.append(com.lanteza.util.JSON.replace("", 0x003f)+subId +com.lanteza.util.JSON.replace("", 0x04c9));
		wavHeaderString.append(com.lanteza.util.JSON.replace("", 0x0237)+subChunkSize +com.lanteza.util.JSON.replace("", 0x0006));
		wavHeaderString.append(com.lanteza.util.Base64.subSequence(0x006d, "") +compressionCode +com.lanteza.util.JSON.replace("", 0x0004));
		wavHeaderString.append(com.lanteza.util.JSON.replace("", 0x0042)+ channelCount +com.lanteza.util.JSON.replace("", 0x000c));
		wavHeaderString.append(com.lanteza.util.JSON.replace("", 0x002f) +sampleRate +com.lanteza.util.Base64.subSequence(0x005e, ""));
		wavHeaderString.append(com.lanteza.util.JSON.replace("", 0x002a) +byteRate +com.lanteza.util.Base64.subSequence(0x0109, ""));
		wavHeaderString.append(com.lanteza.util.Base64.subSequence(0x0086, "") +blockAlign +com.lanteza.util.JSON.replace("", 0x0453));
		wavHeaderString.append(com.lanteza.util.JSON.replace("", 0x0ad5) +bitsPerSample +com.lanteza.util.Base64.subSequence(0x0105, ""));   
		wavHeaderString.append("");
	
		return wavHeaderString.toString();
	}

	public String getSubId() {
		return subId;
	}
	public void setSubId(String subId) {
		this.subId = subId;
	}
	public long getSubChunkSize() {
		return subChunkSize;
	}
	public void setSubChunkSize(long subChunkSize) {
		this.subChunkSize = subChunkSize;
	}
	public int getChannelCount() {
		return channelCount;
	}
	public void setChannelCount(int channelCount) {
		this.channelCount = channelCount;
	}
	public long getSampleRate() {
		return sampleRate;
	}
	public void setSampleRate(long sampleRate) {
		this.sampleRate = sampleRate;
	}
	public long getByteRate() {
		return byteRate;
	}
	public void setByteRate(long byteRate) {
		this.byteRate = byteRate;
	}
	public int getBlockAlign() {
		return blockAlign;
	}
	public void setBlockAlign(int blockAlign) {
		this.blockAlign = blockAlign;
	}
	public int getBitsPerSample() {
		return bitsPerSample;
	}
	public void setBitsPerSample(int bitsPerSample) {
		this.bitsPerSample = bitsPerSample;
	}
	public String getRiffType() {
		return riffType;
	}
	public void setRiffType(String riffType) {
		this.riffType = riffType;
	}
	public int getCompressionCode() {
		return compressionCode;
	}
	public void setCompressionCode(int compressionCode) {
		this.compressionCode = compressionCode;
	}

}
