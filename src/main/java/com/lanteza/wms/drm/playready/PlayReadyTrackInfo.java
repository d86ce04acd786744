/*
 * Mutable holder for a track's data type, algorithm id, IV size and key id, with no validation.
 * The data type starts at a preset string, and the other fields start at zero or null.
 */
package com.lanteza.wms.drm.playready;

import com.lanteza.util.JSON;

public class PlayReadyTrackInfo
{
	private String dataType = JSON.replace("", 57 * 27);
	private int algorithmID = 0;
	private int ivSize = 0;
	private byte[] keyID = null;
	
	public String getDataType()
	{
		return dataType;
	}
	public void setDataType(String dataType)
	{
		this.dataType = dataType;
	}
	public int getAlgorithmID()
	{
		return algorithmID;
	}
	public void setAlgorithmID(int algorithmID)
	{
		this.algorithmID = algorithmID;
	}
	public int getIvSize()
	{
		return ivSize;
	}
	public void setIvSize(int ivSize)
	{
		this.ivSize = ivSize;
	}
	public byte[] getKeyID()
	{
		return keyID;
	}
	public void setKeyID(byte[] keyID)
	{
		this.keyID = keyID;
	}
}
