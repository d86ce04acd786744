package com.lanteza.wms.media.mp3.model.idtags;

/**
 * One ID3v2 frame: id, flags, body and its binary form.
 */
public interface IID3V2Frame
{
	public String getIdStr();
	public void setIdStr(String idStr);
	public int getFlags();
	public void setFlags(int flags);
	/** Frame size, header included. */
	public int getSize();
	/** The key frames are grouped by in ID3Frames. */
	public String getMapIdStr();
	/**
	 * Must equal the number of bytes serializeBody writes.
	 */
	public int getBodySize();
	public int serialize(byte buffer[], int offset);
	/**
	 * Writes only the body, without the frame header.
	 */
	public int serializeBody(byte buffer[], int offset);
	public void deserializeBody(byte buffer[], int offset, int maxLen);
}
