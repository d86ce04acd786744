package com.lanteza.wms.drm.cenc;

import com.lanteza.wms.httpstreamer.util.IEncryptionInfo;

/**
 * encryptData works on a slice of the array: len bytes starting at pos.
 */
public interface ICencEncryptor
{
	void init(IEncryptionInfo encInfo);
	byte[] startEncryption();
	byte[] encryptData(byte[] cipherBytes, int pos, int len);
	int getBlockSize();
}
