package com.lanteza.wms.media.model;

/**
 * Type, codec id and codec config of a stream's audio or video, with a binary form.
 */
public interface IMediaCodecInfo
{
	public void setType(int type);
	public int getType();
	public boolean isAudio();
	public boolean isVideo();
	public int getCodecId();
	public void setCodecId(int codecId);
	/**
	 * For video, these bytes together with getCodecId are the two inputs
	 * CodecConfigInfoUtils.parseCodecConfigInfoVideo takes.
	 */
	public byte[] getCodecConfig();
	public void setCodecConfig(byte[] codecConfig);
	public int getSerializeSize();
	public int serialize(byte[] b, int p);
	public int deserialize(byte[] b, int p, int length);
	public String toCodecsStr();
}
