package com.lanteza.wms.httpstreamer.sanjosestreaming.util;

/**
 * Encryption details for a stream: the key as text and as raw bytes, plus the key URL. The raw key
 * is meant to be ENCKEYBYTELENGTH bytes.
 */
public class SanJoseEncInfo
{
	public static final int ENCKEYBITLENGTH = 128; // AES key size = 128 bits

	public static final int ENCKEYBYTELENGTH = ENCKEYBITLENGTH / 8; // 16 bytes

	private String encKey = null;
	private String encUrl = null;
	private byte[] encKeyBytes = null;
	private byte[] encRepeaterBytes = null;

	private boolean internal = false;

	public SanJoseEncInfo()
	{
	}

	/**
	 * encRepeaterBytes and internal keep their defaults, null and false.
	 */
	public SanJoseEncInfo(String encKey, byte[] encKeyBytes, String encUrl)
	{
		this.encKey = encKey;
		this.encUrl = encUrl;
		this.encKeyBytes = encKeyBytes;
	}

	public String getEncKey()
	{
		return encKey;
	}

	public void setEncKey(String encKey)
	{
		this.encKey = encKey;
	}

	public String getEncUrl()
	{
		return encUrl;
	}

	public void setEncUrl(String encUrl)
	{
		this.encUrl = encUrl;
	}

	public byte[] getEncKeyBytes()
	{
		return encKeyBytes;
	}

	public void setEncKeyBytes(byte[] encKeyBytes)
	{
		this.encKeyBytes = encKeyBytes;
	}

	public byte[] getEncRepeaterBytes()
	{
		return encRepeaterBytes;
	}

	public void setEncRepeaterBytes(byte[] encRepeaterBytes)
	{
		this.encRepeaterBytes = encRepeaterBytes;
	}

	public boolean isInternal()
	{
		return internal;
	}

	public void setInternal(boolean internal)
	{
		this.internal = internal;
	}
}
