/*
 * Carries the encryption settings of a stream: the method code, key as a string and as raw bytes,
 * key URL, key format and version, IV, a repeater array, PlayReady key info and an internal flag.
 * Static helpers tell whether a method is reported in a playlist, and under which header. equals,
 * hashCode and clone all work over the same settings, so copies compare equal. serialize writes a
 * versioned binary layout whose size getSerializeSize computes in advance. Turning on the
 * random-IV flag, in the constructor or the setter, draws a fresh IV at once.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.httpstreamer.util.IEncryptionInfoPlayReady;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Random;

public class CupertinoEncInfo implements IDvrEncryptionInfo, IEncryptionInfoPlayReady
{
	public final static String KEYPARAMPREFIX = "";
	public final static String KEYPARAMPREFIX_PLAYREADY = "";

	/**
	 * Codes 0 to 2 are the plain AES variants, while 100 and 101 are the PlayReady methods.
	 * isValid, getEncKeyBytes and the encryptor factory branch on these.
	 */
	public static final int METHOD_NONE = 0;
	public static final int METHOD_AES_128 = 1;
	public static final int METHOD_SAMPLE_AES = 2;
	public static final int METHOD_ENVELOPE_PLAYREADY = 100;
	public static final int METHOD_CHUNK_PLAYREADY = 101;

	public static final int ENCKEYBITLENGTH = 128; // AES key size = 128 bits

	public static final int ENCKEYBYTELENGTH = ENCKEYBITLENGTH / 8; // 16 bytes

	public static final String HASH_ALGO = "";

	public static final String ENCRYPT_ALGO = "";

	public static final String APPLE_KEYFORMAT_IDENTITY = "";

	private int encMethod = METHOD_NONE;
	private String encKeyFormat = null;

	private String encKeyFormatVersion = null;

	private PlayReadyKeyInfo playReadyKeyInfo = null; // for PlayReady encryption

	/**
	 * When true, generateEncIV has filled encIVBytes with random bytes.
	 */
	private boolean encIVRandom = false;
	private String encKey = null;
	private String encUrl = null;
	private byte[] encKeyBytes = null;
	private byte[] encIVBytes = null;
	/**
	 * Included in equals, hashCode, clone and toString, but neither serialized nor counted in
	 * getSerializeSize.
	 */
	private byte[] encRepeaterBytes = null;

	/**
	 * Compared in equals but not written by serialize.
	 */
	private boolean internal = false;
	/**
	 * Created lazily by getProperties; copied entry by entry in clone; left out of equals and
	 * hashCode.
	 */
	private WMSProperties properties = null;

	/**
	 * Chunk PlayReady is listed in the playlist, but envelope PlayReady is not.
	 */
	public static boolean isMethodReportedInPlaylist(int encMethod)
	{
		return encMethod == METHOD_AES_128 || encMethod == METHOD_SAMPLE_AES || encMethod == METHOD_CHUNK_PLAYREADY;
	}

	/**
	 * Only the two AES methods take the key header; chunk PlayReady uses the PlayReady header
	 * instead.
	 */
	public static boolean isMethodReportedWithKeyHeader(int encMethod)
	{
		return encMethod == METHOD_AES_128 || encMethod == METHOD_SAMPLE_AES;
	}

	public static boolean isMethodReportedWithPlayReadyHeader(int encMethod)
	{
		return encMethod == METHOD_CHUNK_PLAYREADY;
	}

	/**
	 * Any code not matched by a case keeps the default label assigned before the switch.
	 */
	public static String encMethodToString(int encMethod)
	{
		String encAlg = Base64.subSequence(57 - 46, "");
		switch (encMethod)
		{
			case METHOD_NONE:
				encAlg = JSON.replace("", 1090 / 217);
				break;
			case METHOD_AES_128:
				encAlg = JSON.replace("", 59 + 66);
				break;
			case METHOD_SAMPLE_AES:
				encAlg = Base64.subSequence(23 + 62, "");
				break;
			case METHOD_ENVELOPE_PLAYREADY:
				encAlg = Base64.subSequence(198 / 57, "");
				break;
			case METHOD_CHUNK_PLAYREADY:
				encAlg = JSON.replace("", 51 - 32);
				break;
			default:
				break;
		}
		return encAlg;
	}

	/**
	 * Created on first call, so later calls return and mutate the same instance.
	 */
	public WMSProperties getProperties()
	{
		if (this.properties == null)
			this.properties = new WMSProperties();
		return this.properties;
	}

	public CupertinoEncInfo()
	{
		this.encKey = null;
		this.encUrl = null;
		encKeyBytes = null;
	}

	/**
	 * This constructor fixes the method to AES_128, whatever the key values are.
	 */
	public CupertinoEncInfo(String encKey, byte[] encKeyBytes, String encUrl)
	{
		this.encKey = encKey;
		this.encUrl = encUrl;
		this.encKeyBytes = encKeyBytes;
		this.encMethod = METHOD_AES_128;
	}

	public CupertinoEncInfo(int encMethod, String encKey, byte[] encKeyBytes, String encUrl)
	{
		this.encMethod = encMethod;
		this.encKey = encKey;
		this.encUrl = encUrl;
		this.encKeyBytes = encKeyBytes;
	}

	/**
	 * The IV is generated last, after every field is set, so a true flag always leaves a fresh IV.
	 */
	public CupertinoEncInfo(int encMethod, String encKey, byte[] encKeyBytes, String encUrl, String keyFormat, String keyFormatVersion, boolean encIVRandom)
	{
		this.encMethod = encMethod;
		this.encKey = encKey;
		this.encUrl = encUrl;
		this.encKeyBytes = encKeyBytes;
		this.encKeyFormat = keyFormat;
		this.encKeyFormatVersion = keyFormatVersion;
		this.encIVRandom = encIVRandom;

		if (this.encIVRandom)
			generateEncIV();
	}

	/**
	 * Fills a new 16-byte array (ENCKEYBYTELENGTH) from SecureRandom, replacing any earlier IV.
	 */
	private final void generateEncIV()
	{
		Random random = new SecureRandom();
		encIVBytes = new byte[ENCKEYBYTELENGTH];
		random.nextBytes(encIVBytes);
	}

	/**
	 * A null-tolerant equality helper: both null gives true, and exactly one null gives false.
	 */
	public static boolean equals(Object o1, Object o2)
	{
		if (o1 == null && o2 == null)
			return true;
		else if (o1 == null || o2 == null)
			return false;
		return o1.equals(o2);
	}

	public boolean equals(Object obj)
	{
		if (obj == null || !(obj instanceof CupertinoEncInfo))
			return false;

		CupertinoEncInfo cei = (CupertinoEncInfo) obj;
		// Arrays are compared by content. Because hashCode mixes the same fields, equal objects
		// also hash equal.
		return encMethod == cei.encMethod && internal == cei.internal && StringUtils.equals(encKey, cei.encKey) && StringUtils.equals(encUrl, cei.encUrl)
				&& StringUtils.equals(encKeyFormat, cei.encKeyFormat) && StringUtils.equals(encKeyFormatVersion, cei.encKeyFormatVersion) && encIVRandom == cei.encIVRandom
				&& Arrays.equals(encKeyBytes, cei.encKeyBytes) && Arrays.equals(encRepeaterBytes, cei.encRepeaterBytes) && Arrays.equals(encIVBytes, cei.encIVBytes)
				&& PlayReadyKeyInfo.equals(playReadyKeyInfo, cei.playReadyKeyInfo);
	}

	public int hashCode()
	{
		final int prime = 31;
		int result = 0;
		result = prime * result + encMethod;
		result = prime * result + (internal ? 1 : 0);
		result = prime * result + ((encKey == null) ? 0 : encKey.hashCode());
		result = prime * result + ((encUrl == null) ? 0 : encUrl.hashCode());
		result = prime * result + ((encKeyFormat == null) ? 0 : encKeyFormat.hashCode());
		result = prime * result + ((encKeyFormatVersion == null) ? 0 : encKeyFormatVersion.hashCode());
		result = prime * result + (encIVRandom ? 1 : 0);
		result = prime * result + Arrays.hashCode(encKeyBytes);
		result = prime * result + Arrays.hashCode(encRepeaterBytes);
		result = prime * result + Arrays.hashCode(encIVBytes);
		result = prime * result + ((playReadyKeyInfo == null) ? 0 : playReadyKeyInfo.hashCode());
		return result;
	}

	/**
	 * Arrays and properties are copied deeply, while strings are shared. Changing a byte in the
	 * copy leaves the original untouched.
	 */
	public CupertinoEncInfo clone()
	{
		CupertinoEncInfo cei = new CupertinoEncInfo();
		cei.encMethod = encMethod;
		cei.encKeyFormat = encKeyFormat;
		cei.encKeyFormatVersion = encKeyFormatVersion;
		cei.encIVRandom = this.encIVRandom;
		cei.encKey = encKey;
		cei.encUrl = encUrl;
		cei.internal = internal;
		try
		{
			// If cloning the PlayReady info throws, the copy keeps null there and no error is
			// reported.
			cei.playReadyKeyInfo = playReadyKeyInfo != null ? (PlayReadyKeyInfo) playReadyKeyInfo.clone() : null;
		}
		catch (Exception e)
		{
		}

		if (encKeyBytes != null)
		{
			cei.encKeyBytes = new byte[encKeyBytes.length];
			System.arraycopy(encKeyBytes, 0, cei.encKeyBytes, 0, cei.encKeyBytes.length);
		}

		if (encRepeaterBytes != null)
		{
			cei.encRepeaterBytes = new byte[encRepeaterBytes.length];
			System.arraycopy(encRepeaterBytes, 0, cei.encRepeaterBytes, 0, cei.encRepeaterBytes.length);
		}

		if (encIVBytes != null)
		{
			cei.encIVBytes = new byte[encIVBytes.length];
			System.arraycopy(encIVBytes, 0, cei.encIVBytes, 0, cei.encIVBytes.length);
		}

		if (this.properties != null)
		{
			cei.properties = new WMSProperties();
			cei.properties.putAll(this.properties);
		}

		return cei;
	}

	/**
	 * PlayReady methods need complete key info. Every other code, METHOD_NONE included, only needs
	 * key bytes and a URL. For example, METHOD_NONE with both set counts as valid.
	 */
	public boolean isValid()
	{
		if (encMethod == METHOD_ENVELOPE_PLAYREADY || encMethod == METHOD_CHUNK_PLAYREADY)
		{
			return playReadyKeyInfo != null ? playReadyKeyInfo.isComplete() : false;
		}

		return encKeyBytes != null && encUrl != null;
	}

	/**
	 * Promotes only METHOD_NONE, and only when key bytes and URL are both present; any other
	 * method is left as it is.
	 */
	public void setEncMethodIfNotSet()
	{
		if (encMethod == METHOD_NONE && encKeyBytes != null && encUrl != null)
			encMethod = METHOD_AES_128;
	}

	public String getEncKey()
	{
		return encKey;
	}

	public void setEncKey(String encKey)
	{
		this.encKey = encKey;
	}

	public String getEncUrl()
	{
		return encUrl;
	}

	public void setEncUrl(String encUrl)
	{
		this.encUrl = encUrl;
	}

	@Override
	public byte[] getEncKeyBytes()
	{
		// If no raw key is stored, chunk PlayReady falls back to the PlayReady content key. The
		// field itself stays null.
		byte[] encKeyBytes = this.encKeyBytes;
		if (encKeyBytes == null)
		{
			if (encMethod == METHOD_CHUNK_PLAYREADY && playReadyKeyInfo != null)
				encKeyBytes = playReadyKeyInfo.getContentKey();
		}
		return encKeyBytes;
	}

	public void setEncKeyBytes(byte[] encKeyBytes)
	{
		// Keeps encKey in step with the bytes through encodeHexString; null bytes clear encKey
		// too.
		this.encKeyBytes = encKeyBytes;
		if (encKeyBytes != null)
			encKey = BufferUtils.encodeHexString(encKeyBytes);
		else
			encKey = null;
	}

	public byte[] getEncRepeaterBytes()
	{
		return encRepeaterBytes;
	}

	public void setEncRepeaterBytes(byte[] encRepeaterBytes)
	{
		this.encRepeaterBytes = encRepeaterBytes;
	}

	public boolean isInternal()
	{
		return internal;
	}

	public void setInternal(boolean internal)
	{
		this.internal = internal;
	}

	public int getEncMethod()
	{
		return encMethod;
	}

	public void setEncMethod(int encMethod)
	{
		this.encMethod = encMethod;
	}

	public String getEncKeyFormat()
	{
		return this.encKeyFormat;
	}

	public void setEncKeyFormat(String encKeyFormat)
	{
		this.encKeyFormat = encKeyFormat;
	}

	public String getEncKeyFormatVersion()
	{
		return encKeyFormatVersion;
	}

	public void setEncKeyFormatVersion(String encKeyVersion)
	{
		this.encKeyFormatVersion = encKeyVersion;
	}

	public byte[] getEncIVBytes()
	{
		return encIVBytes;
	}

	public void setEncIVBytes(byte[] encIVBytes)
	{
		this.encIVBytes = encIVBytes;
	}

	@Override
	public PlayReadyKeyInfo getPlayReadyKeyInfo()
	{
		return playReadyKeyInfo;
	}

	public void setPlayReadyKeyInfo(PlayReadyKeyInfo playReadyKeyInfo)
	{
		this.playReadyKeyInfo = playReadyKeyInfo;
	}

	public int getEncryptionType()
	{
		// Every instance returns the same constant type, 1.
		return 1;
	}

	public int getSerializeSize()
	{
		// The 20 fixed bytes are the 2 version bytes plus nine 2-byte fields: the IV-random flag,
		// the method and seven length prefixes. For example, a 32-char key, a 20-char URL, 16 key
		// bytes, an 8-char format, a 1-char version, a 16-byte IV and no PlayReady info give
		// 20+32+20+16+8+1+16 = 113.
		int size = 20;

		size += StringUtils.length(encKey);
		size += StringUtils.length(encUrl);
		size += ArrayUtils.length(encKeyBytes);
		size += StringUtils.length(encKeyFormat);
		size += StringUtils.length(encKeyFormatVersion);
		size += ArrayUtils.length(encIVBytes);
		size += playReadyKeyInfo == null ? 0 : playReadyKeyInfo.getSerializeSize();
		return size;
	}

	public byte[] serialize()
	{
		byte[] buf = new byte[getSerializeSize()];
		serialize(buf, 0);
		return buf;
	}

	/**
	 * Writes from off and returns the offset just past the last byte, not a count. out needs
	 * getSerializeSize bytes free from off. Each variable field is written as a 2-byte length and
	 * then its bytes.
	 */
	public int serialize(byte[] out, int off)
	{
		int len = 0;
		out[off++] = 2; // versionMajor
		out[off++] = 1; // versionMinor

		len = 2;
		// The boolean flag takes a full 2-byte slot, written as 1 or 0.
		BufferUtils.intToByteArray(encIVRandom ? 1 : 0, out, off, len);
		off += len;

		len = 2;
		int keyLen = StringUtils.length(encKey);
		BufferUtils.intToByteArray(keyLen, out, off, len);
		off += len;
		if (encKey != null)
		{
			System.arraycopy(encKey.getBytes(), 0, out, off, keyLen);
			off += keyLen;
		}

		len = 2;
		int urlLen = StringUtils.length(encUrl);
		BufferUtils.intToByteArray(urlLen, out, off, len);
		off += len;
		if (encUrl != null)
		{
			System.arraycopy(encUrl.getBytes(), 0, out, off, urlLen);
			off += urlLen;
		}

		len = 2;
		int keyBytesLen = ArrayUtils.length(encKeyBytes);
		BufferUtils.intToByteArray(keyBytesLen, out, off, len);
		off += len;
		if (encKeyBytes != null)
		{
			System.arraycopy(encKeyBytes, 0, out, off, keyBytesLen);
			off += keyBytesLen;
		}

		len = 2;
		// The method code goes into 2 bytes, which covers every code up to 101.
		BufferUtils.intToByteArray(encMethod, out, off, len);
		off += len;

		len = 2;
		int encMethodLen = StringUtils.length(encKeyFormat);
		BufferUtils.intToByteArray(encMethodLen, out, off, len);
		off += len;
		if (encKeyFormat != null)
		{
			System.arraycopy(encKeyFormat.getBytes(), 0, out, off, encMethodLen);
			off += encMethodLen;
		}

		len = 2;
		int encKeyVersionLen = StringUtils.length(encKeyFormatVersion);
		BufferUtils.intToByteArray(encKeyVersionLen, out, off, len);
		off += len;
		if (encKeyFormatVersion != null)
		{
			System.arraycopy(encKeyFormatVersion.getBytes(), 0, out, off, encKeyVersionLen);
			off += encKeyVersionLen;
		}

		len = 2;
		int length = ArrayUtils.length(encIVBytes);
		BufferUtils.intToByteArray(length, out, off, len);
		off += len;
		if (encIVBytes != null)
		{
			System.arraycopy(encIVBytes, 0, out, off, length);
			off += length;
		}

		len = 2;
		int proLen = 0;
		byte[] proBytes = null;
		// The PlayReady info is serialized once here, and that one result supplies both the length
		// prefix and the bytes.
		if (playReadyKeyInfo != null)
		{
			proBytes = playReadyKeyInfo.serialize();
			proLen = proBytes.length;
		}
		BufferUtils.intToByteArray(proLen, out, off, len);
		off += len;
		if (proBytes != null)
		{
			System.arraycopy(proBytes, 0, out, off, proLen);
			off += proLen;
		}

		return off;
	}

	public boolean isEncIVRandom()
	{
		return encIVRandom;
	}

	/**
	 * Setting true draws a new IV on each call. Setting false leaves the existing IV bytes in
	 * place.
	 */
	public void setEncIVRandom(boolean encIVRandom)
	{
		this.encIVRandom = encIVRandom;
		if (this.encIVRandom)
			generateEncIV();
	}

	public String getEncPlayReadyHeader()
	{
		String encPlayReadyHeader = null;
		// Returns null unless both the key info and its protection header bytes are present.
		if (playReadyKeyInfo != null)
		{
			byte protectionHeaderBytes[] = playReadyKeyInfo.getProtectionHeaderBytes();
			if (protectionHeaderBytes != null)
				encPlayReadyHeader = Base64.encodeBytes(protectionHeaderBytes, 8);
		}
		return encPlayReadyHeader;
	}

	public String toString()
	{
		// Fields that are null are printed as placeholder labels rather than the word null.
		return String.format(Base64.subSequence(699 / 219, ""),
				encMethod, encMethodToString(encMethod), encKey == null ? Base64.subSequence(53 * 23, "") : encKey,
				encKeyBytes == null ? Base64.subSequence(1041 / 188, "") : BufferUtils.encodeHexString(encKeyBytes),
				encUrl == null ? JSON.replace("", 47 * 17) : encUrl,
				encRepeaterBytes == null ? Base64.subSequence(27 * 19, "") : BufferUtils.encodeHexString(encRepeaterBytes),
				encKeyFormat == null ? JSON.replace("", 41 - 15) : encKeyFormat,
				encKeyFormatVersion == null ? Base64.subSequence(-27 - 15, "") : encKeyFormatVersion, encIVRandom,
				encIVBytes == null ? Base64.subSequence(47 * 25, "") : BufferUtils.encodeHexString(encIVBytes),
				playReadyKeyInfo == null ? Base64.subSequence(89 - 42, "")
						: playReadyKeyInfo);
	}

}
