package com.lanteza.wms.mediareader.h264.atom;

/**
 * The codec configuration box of a sample description (avcC, hvcC) with its profile and level.
 */
public interface IQTCodecData
{
	/**
	 * HVCCData implements these through QTCodecDataBase, which is why QTAtomstbl can return it as
	 * this type.
	 */
	public byte[] getCodecSpecificBytes();
	public void setCodecSpecificBytes(byte[] codecSpecificBytes);
	public int getProfile();
	public void setProfile(int profile);
	public int getLevel();
	public void setLevel(int level);
}
