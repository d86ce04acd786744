/*
 * Rebuilds encryption info objects from bytes. The layout is a version byte, an encryption type
 * byte, a 2-byte flags field from version 2 on, and then type-specific fields, most of them
 * prefixed by a 2-byte length. Type 1 yields a CupertinoEncInfo; from version 2 on it may carry a
 * nested serialized record, which is deserialized recursively and kept only if it is a
 * PlayReadyKeyInfo. Type 2 yields a PlayReadyKeyInfo. Unknown types and any exception during
 * reading give null.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.nio.ByteBuffer;

public class DvrEncryptionInfoFactory
{
	private static final Class<DvrEncryptionInfoFactory> loggerClass = DvrEncryptionInfoFactory.class;
	
	public static IDvrEncryptionInfo deserialize(byte[] encryptedBytes)
	{
		// Wrapping the array reads it from position 0.
		return DvrEncryptionInfoFactory.deserialize(ByteBuffer.wrap(encryptedBytes));
	}
	
	public static IDvrEncryptionInfo deserialize(ByteBuffer buffer)
	{
		try
		{
			// version and encType are read as signed bytes.
			int version = buffer.get();
			int encType = buffer.get();
	
			int flags = 0;
			if (version >= 2)
				flags = buffer.getShort();
			
			switch (encType)
			{
				case 1:
				{
					String url = null;
					String keyName = null;
					byte[] key = null;
					// Each variable field is a 2-byte signed length followed by that many bytes; a
					// length of zero or less leaves the field null. Strings are decoded with the
					// platform default charset.
					short len = buffer.getShort();
					if (len > 0)
					{
						byte[] tmp = new byte[len];
						buffer.get(tmp, 0, len);
						keyName = new String(tmp);
					}

					len = buffer.getShort();
					if (len > 0)
					{
						byte[] tmp = new byte[len];
						buffer.get(tmp, 0, len);
						url = new String(tmp);
					}

					len = buffer.getShort();
					if (len > 0)
					{
						key = new byte[len];
						buffer.get(key, 0, len);
					}
					
					// Version 1 records end after the key, so none of the later fields are read.
					if (version < 2)
					{
						CupertinoEncInfo cupEncInfo = new CupertinoEncInfo(keyName, key, url);
						return cupEncInfo;
					}
					else
					{
						// Bit 0 of flags sets derivedKey.
						boolean derivedKey = (flags&1) == 1;
						
						short seqID = buffer.getShort();

						String subtitleLang = null;
						String subtitleDesc = null;
						
						len = buffer.getShort();
						if (len > 0)
						{
							byte[] tmp = new byte[len];
							buffer.get(tmp, 0, len);
							subtitleLang = new String(tmp);
						}

						len = buffer.getShort();
						if (len > 0)
						{
							byte[] tmp = new byte[len];
							buffer.get(tmp, 0, len);
							subtitleDesc = new String(tmp);
						}
						
						byte[] ivBytes = null;
						len = buffer.getShort();
						if (len > 0)
						{
							ivBytes = new byte[len];
							buffer.get(ivBytes, 0, len);
						}

						PlayReadyKeyInfo playReadyKeyInfo = null;
						len = buffer.getShort();
						if (len > 0)
						{
							byte[] keyInfo = new byte[len];
							buffer.get(keyInfo, 0, len);
							// The nested record is parsed from its own array, so the outer
							// buffer's position is unaffected; a nested result that is not a
							// PlayReadyKeyInfo is dropped.
							IDvrEncryptionInfo dvrEncryptionInfo = deserialize(keyInfo);
							if (dvrEncryptionInfo!=null && dvrEncryptionInfo instanceof PlayReadyKeyInfo)
								playReadyKeyInfo = (PlayReadyKeyInfo)dvrEncryptionInfo;
						}
						
						CupertinoEncInfo cupEncInfo = new CupertinoEncInfo(seqID, keyName, key, url, subtitleLang, subtitleDesc, derivedKey);
						if (playReadyKeyInfo!=null)
							cupEncInfo.setPlayReadyKeyInfo(playReadyKeyInfo);
						if (ivBytes!=null)
							cupEncInfo.setEncIVBytes(ivBytes);
						
						return cupEncInfo;
					}
				}
				case 2:
				{
					// Type 2 begins with two 4-byte ints before its length-prefixed fields.
					int algorithmID = buffer.getInt();
					int ivLen = buffer.getInt();
					byte[] keyID = null;
					int len = buffer.getShort();
					if (len > 0)
					{
						keyID = new byte[len];
						buffer.get(keyID, 0, len);
					}
					
					byte[] digest = null;
					len = buffer.getShort();
					if (len > 0)
					{
						digest = new byte[len];
						buffer.get(digest, 0, len);
					}

					byte[] key = null;
					len = buffer.getShort();
					if (len > 0)
					{
						key = new byte[len];
						buffer.get(key, 0, len);
					}

					byte[] checksum = null;
					len = buffer.getShort();
					if (len > 0)
					{
						checksum = new byte[len];
						buffer.get(checksum, 0, len);
					}

					String licenseKeyURL = null;
					len = buffer.getShort();
					if (len > 0)
					{
						byte[] tmp = new byte[len];
						buffer.get(tmp, 0, len);
						licenseKeyURL = new String(tmp);
					}
					
					PlayReadyKeyInfo info = new PlayReadyKeyInfo();
					info.setAlgorithmId(algorithmID);
					info.setIvLen(ivLen);
					info.setKeyId(keyID);
					info.setSeed(digest);
					info.setContentKey(key);
					info.setChecksum(checksum);
					info.setLicenseURL(licenseKeyURL);
					return info;
				
				}
			}
		}
		catch (Exception e)
		{
			// Truncated input surfaces here as a BufferUnderflowException from the buffer reads
			// and is logged rather than thrown.
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.subSequence(20+71, ""), e);
		}
		// Reached for any encType other than 1 or 2, and after a logged exception.
		return null;
	}
}
