package com.lanteza.wms.httpstreamer.util;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;

public interface IEncryptionInfoPlayReady extends IEncryptionInfo
{
	WMSProperties getProperties();
	/**
	 * Redeclared from Object; implementations must keep equals and hashCode consistent so equal
	 * infos hash alike.
	 */
	boolean equals(Object obj);
	int hashCode();
	/**
	 * Declared to return CupertinoEncInfo, so every implementation's copy must be a
	 * CupertinoEncInfo.
	 */
	CupertinoEncInfo clone();
	boolean isValid();
	void setEncMethodIfNotSet();
	String getEncKey();
	void setEncKey(String encKey);
	String getEncUrl();
	void setEncUrl(String encUrl);
	byte[] getEncKeyBytes();
	void setEncKeyBytes(byte[] encKeyBytes);
	byte[] getEncRepeaterBytes();
	void setEncRepeaterBytes(byte[] encRepeaterBytes);
	boolean isInternal();
	void setInternal(boolean internal);
	int getEncMethod();
	void setEncMethod(int encMethod);
	String getEncKeyFormat();
	void setEncKeyFormat(String encKeyFormat);
	String getEncKeyFormatVersion();
	void setEncKeyFormatVersion(String encKeyVersion);
	byte[] getEncIVBytes();
	void setEncIVBytes(byte[] encIVBytes);
	PlayReadyKeyInfo getPlayReadyKeyInfo();
	void setPlayReadyKeyInfo(PlayReadyKeyInfo playReadyKeyInfo);
	int getEncryptionType();
	int getSerializeSize();
	byte[] serialize();
	int serialize(byte[] out, int off);
	boolean isEncIVRandom();
	void setEncIVRandom(boolean encIVRandom);
	String getEncPlayReadyHeader();
	String toString();
}
