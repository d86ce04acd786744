package com.lanteza.wms.mediareader.h264;

import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;

/**
 * Turns a data track sample (text or AMF) into the AMF data message sent to players.
 */
public interface IQTDataDataToAMF
{
	/**
	 * The sample's bytes are buffer[offset] up to, but not including, buffer[offset + size].
	 */
	public byte[] dataDataToAMF(long sample, QTAtomtrak track, byte[] buffer, int offset, int size);
}
