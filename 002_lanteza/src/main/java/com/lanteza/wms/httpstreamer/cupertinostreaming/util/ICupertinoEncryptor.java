package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import com.lanteza.wms.httpstreamer.util.IEncryptionInfoPlayReady;

public interface ICupertinoEncryptor
{
	void init(IEncryptionInfoPlayReady encInfo, long position);
}
