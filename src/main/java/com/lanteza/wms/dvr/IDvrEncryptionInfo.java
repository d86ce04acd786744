package com.lanteza.wms.dvr;

/** Encryption information stored with dvr chunks (HLS keys, PlayReady key info): a type and its bytes. */
public interface IDvrEncryptionInfo
{
	public int getEncryptionType();
	/**
	 * This is the number of bytes serialize writes, and so the room serialize(buff, offset) needs.
	 */
	public int getSerializeSize();
	public byte[] serialize();
	public int serialize(byte[] buff, int offset);
}
