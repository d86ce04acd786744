package com.lanteza.wms.httpstreamer.util;


public interface IEncryptionInfo
{
	byte[] getEncKeyBytes();
	byte[] getEncIVBytes();
	boolean isValid();
	byte[] getEncRepeaterBytes();
	void setEncRepeaterBytes(byte[] encRepeaterBytes);
	int getSerializeSize();
	byte[] serialize();
	/**
	 * Writes into rBuf starting at offset; getSerializeSize gives the room needed.
	 */
	int serialize(byte[] rBuf, int offset);
	String toString();
}
