package com.lanteza.wms.httpstreamer.util;

import com.lanteza.wms.application.IApplicationInstance;
import java.util.List;
import java.util.Map;

public interface IEncryptionInfo
{
	void setEncKeyBytes(byte keyBytes[]);
	void setEncKeyBytesList(List<byte[]> keyBytesList);
	void setKeyRotationType(int keyRotationType);
	int getKeyRotationType();
	boolean getIsRotatingKeys();
	void updateKey(long chunkNum, int chunksPerFragment);
	void setKeyRotationInterval(int keyRotationInterval);
	byte[] getEncKeyBytes();
	List<byte[]> getEncKeyBytesList();
	String getEncKeyString();
	void setIVBytes(byte keyBytes[]);
	byte[] getEncIVBytes();
	void setKID(String keyString);
	void setKIDsList(List<String> keyStrings);
	String getKID();
	byte[] getKIDBytes();
	byte[] getKIDBytesSwapped();
	List<String> getKIDsList();
	List<byte[]> getKIDsBytesList();
	List<byte[]> getKIDsBytesListSwapped();
	int getAlgorithm();
	String getAlgorithmString();
	void setAlgorithm(int algoId);
	boolean isValid();
	String getNameSpaceString();
	String getCencMp4ProtSchemeString();
	String getCencMpegTsProtSchemeString();
	void addDRM(String keySystemUUID, CencDRMInfo drmInfo);
	Map<String, CencDRMInfo> getDRMs();
	byte[] getEncRepeaterBytes();
	void setEncRepeaterBytes(byte[] encRepeaterBytes);
	void setAppInstance(IApplicationInstance appInstance);
	int getSerializeSize();
	byte[] serialize();
	int serialize(byte[] rBuf, int offset);
	String toString();
}
