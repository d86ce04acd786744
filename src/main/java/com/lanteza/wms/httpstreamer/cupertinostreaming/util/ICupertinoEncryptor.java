package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import com.lanteza.wms.httpstreamer.util.IEncryptionInfoPlayReady;

public interface ICupertinoEncryptor
{
	boolean isChunkEncryptor();
	boolean isSampleEncryptor();
	void init(IEncryptionInfoPlayReady encInfo, long position);
	void close();
	byte[] encryptVideoNALUnit(byte[] bytes, int trackId, int position);
	byte[] encryptAudioFrame(int pid, byte[] bytes, int position, int flags, int length);
	byte[] encryptChunk(byte[] bytes, int offset, int length, boolean lastChunk);
}
