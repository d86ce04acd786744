/*
 * Codec data record that adds a single integer field, avcProfileCompat, with its getter and
 * setter, to QTCodecDataBase.
 */
package com.lanteza.wms.mediareader.h264.atom;

public class AVCCData extends QTCodecDataBase
{
	private int avcProfileCompat = 0;

	public int getAvcProfileCompat() 
	{
		return avcProfileCompat;
	}

	public void setAvcProfileCompat(int avcProfileCompat) 
	{
		this.avcProfileCompat = avcProfileCompat;
	}
	
}
