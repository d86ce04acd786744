/*
 * Holds the common-encryption settings for a stream: algorithm, IV, the current KID and key (or
 * lists of them for rotation), optional repeater bytes, and per-key-system DRM info objects.
 * loadFromKeyFile reads a properties file from the application's key directory and feeds the
 * values through the setters. It then lets CencDRMInfoPlayready and CencDRMInfoVCAS add their
 * parameters, and isValid decides whether the result is usable. While streaming, updateKey picks
 * the KID and key for a chunk and pushes each change into every DRM info. serialize writes a
 * versioned binary layout, sized in advance by getSerializeSize, and deserialize reads it back and
 * rebuilds the DRM infos from their type tag.
 */
package com.lanteza.wms.drm.cenc;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.httpstreamer.util.IEncryptionInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CencInfo implements IEncryptionInfo
{
	public static final int ALGORITHMID_NONE = 0;
	public static final int ALGORITHMID_CTR = 1;
	public static final int ALGORITHMID_CBC = 2;

	/**
	 * One key is 128 bits, which is 16 bytes; swapKeyBytes also uses this length to recognise a
	 * GUID-sized KID.
	 */
	public static final int ENCKEYBITLENGTH = 128;
	public static final int ENCKEYBYTELENGTH = 16;

	public static final String HASH_ALGO = "";
	public static final String ENCRYPT_ALGO = "";
	
	private int algorithm = ALGORITHMID_NONE;
	private String algorithmString = "";
	
	private byte encIVBytes[] = null;
	private byte encRepeaterBytes[] = null;

	private String encKeyString = null;
	private byte[] encKeyBytes = null;
	private String kid = null;
	/**
	 * Keyed by whatever string addDRM receives. isValid, updateKey and the serialized form all
	 * iterate over these entries.
	 */
	private Map<String, CencDRMInfo> drmInfos = new HashMap<String, CencDRMInfo>();
	
	public static final int KEY_ROTATION_TYPE_NONE = 0;
	public static final int KEY_ROTATION_TYPE_INTERNAL_STATIC = 1;	
	public static final int KEY_ROTATION_TYPE_INTERNAL_RANDOM = 2;
	public static final int KEY_ROTATION_TYPE_EXTERNAL = 3;
	
	private int keyRotationType = KEY_ROTATION_TYPE_NONE;
	private List<String> encKeyStrings = null;
	private List<byte[]> encKeyBytesList = null;
	private List<String> kidsList = null;
	/**
	 * -1 means no key from a list has been selected yet; the static-list branch of updateKey does
	 * nothing until setKIDsList sets this to 0.
	 */
	private int currentKeyIndex = -1;
	/**
	 * -1 disables updateKey entirely; a positive value is the number of chunks one key is used
	 * for.
	 */
	private int keyRotationInterval = -1;
	
	private boolean enabled = false;
	
	/**
	 * One generated KID (as a hex string, since it is later passed to hexToBytes) and its key, as
	 * cached by updateKey for random rotation.
	 */
	private class KeyPair
	{
		public String keyString = null;
		public byte[] keyBytes = null;
	}

	/**
	 * Maps a rotation key index to its generated pair, so a chunk index that is revisited gets the
	 * same KID and key again.
	 */
	private Map<Integer, KeyPair> keyPairs = new HashMap<Integer, KeyPair>();
	
	public CencInfo()
	{
	}
	
	public void setEncKeyBytes(byte keyBytes[])
	{
		if (keyBytes == null)
			return;

		if (kidsList != null && kid == null)
		{
			// Warns when a KID list is present but no single KID is set, i.e. a single key is
			// being set on a list-style configuration.
			WMSLoggerFactory.getLogger(CencInfo.class).warn(Base64.subSequence(-43 - -46, ""));
		}

		// Arrays.equals compares contents, so setting an identical key again leaves the cached
		// Base64 string untouched. A null current key simply counts as different.
		if (!Arrays.equals(keyBytes, encKeyBytes))
		{
			encKeyBytes = keyBytes;
			encKeyString = Base64.encodeBytes(keyBytes);
		}
	}

	public void setEncKeyBytesList(List<byte[]> keyBytesList)
	{
		if (keyBytesList == null)
			return;
		
		if (kidsList == null && kid != null)
		{
			// Warns when a single KID was set but no KID list, the reverse of the mismatch checked
			// in setEncKeyBytes.
			WMSLoggerFactory.getLogger(CencInfo.class).warn(Base64.subSequence(41 * 63, ""));
		}

		// byte[] elements compare by identity under List.equals, so a new list holding equal keys
		// still counts as a change and is re-encoded.
		if (!keyBytesList.equals(encKeyBytesList))
		{
			this.encKeyBytesList = keyBytesList;
			// The list must hold at least one key. Its first entry becomes the current key so a
			// freshly loaded list behaves like a single key until updateKey moves on.
			encKeyBytes = keyBytesList.get(0);
			encKeyStrings = new ArrayList<String>();
			for(byte[] bytes : keyBytesList)
			{
				encKeyStrings.add(Base64.encodeBytes(bytes));
			}
			encKeyString = encKeyStrings.get(0);
		}
	}

	/**
	 * Let CencInfo know if Wowza Streaming Engine is internally handling key rotation or if external entity
	 * @param keyRotationType Controls the behavior. Values are :
	 * CencInfo.KEY_ROTATION_TYPE_NONE - no key rotation
	 * CencInfo.KEY_ROTATION_TYPE_INTERNAL_STATIC - Wowza Streaming Engine rotates the keys with predefined kids and encryption keys
	 * CencInfo.KEY_ROTATION_TYPE_INTERNAL_RANDOM - Wowza Streaming Engine rotates the keys with randomly generated kids and encryption keys
	 * CencInfo.KEY_ROTATION_TYPE_EXTERNAL - Wowza Streaming Engine expects an external entity to handle the key rotation
	 */
	public void setKeyRotationType(int keyRotationType)
	{
		this.keyRotationType = keyRotationType;
	}
	
	public int getKeyRotationType()
	{
		return keyRotationType;
	}
	
	public boolean getIsRotatingKeys()
	{
		return keyRotationType != KEY_ROTATION_TYPE_NONE;
	}
	
	/**
	 * chunkNum is 1-based, hence the minus one below. With keyRotationInterval 10 and
	 * chunksPerFragment 2, each key covers 5 chunks: chunks 1-5 use index 0 and 6-10 use index 1.
	 */
	public void updateKey(long chunkNum, int chunksPerFragment)
	{
		if(keyRotationInterval != -1)
		{
			if(keyRotationType == KEY_ROTATION_TYPE_INTERNAL_RANDOM)
			{
				// The divisor is clamped to at least 1, so an interval smaller than
				// chunksPerFragment rotates on every chunk instead of dividing by zero. Random
				// indexes grow without bound rather than wrapping.
				int keyIndex = ((int)chunkNum - 1) / Math.max(1, keyRotationInterval / chunksPerFragment);
				boolean chunkUpdated = keyIndex != currentKeyIndex;
				
				KeyPair keyPair = keyPairs.get(keyIndex);
				
				if(keyPair == null)
				{
					keyPair = new KeyPair();
					// The first DRM info that returns a non-null random KID also derives the key
					// from it; the remaining infos are not asked.
					for(CencDRMInfo drmInfo : drmInfos.values())
					{
						keyPair.keyString = drmInfo.generateRandomKID();
						if(keyPair.keyString != null)
						{
							keyPair.keyBytes = drmInfo.generateKey(hexToBytes(keyPair.keyString));
							break;
						}
					}
					
					keyPairs.put(keyIndex, keyPair);
				}
				
				// DRM infos are only told about a new pair when the index actually changed, so
				// repeated calls for chunks in the same window do no work.
				if(chunkUpdated && keyPair != null)
				{
					encKeyBytes = keyPair.keyBytes;
					encKeyString = Base64.encodeBytes(keyPair.keyBytes);
					kid = keyPair.keyString;
					for(CencDRMInfo drmInfo : drmInfos.values())
					{
						drmInfo.updateKeyInfo(hexToBytes(keyPair.keyString), keyPair.keyBytes);
					}
				}
				
				currentKeyIndex = keyIndex;
			}
			else if (currentKeyIndex != -1)
			{
				if (encKeyBytesList != null && encKeyStrings != null && kidsList != null)
				{
					// Static lists wrap around. For example, with 3 keys and an interval of 5
					// chunks, chunk 16 gives (15 / 5) % 3 = 0, the first key again.
					int interval = Math.max(1, keyRotationInterval / chunksPerFragment);
					int numberOfKeys = encKeyBytesList.size();				
					int keyIndex = 0;
					// A zero or negative interval keeps index 0, so the first key in the list
					// stays in use.
					if (keyRotationInterval > 0)
						keyIndex = ((int)chunkNum - 1) / interval % numberOfKeys;
					
					if(keyIndex != currentKeyIndex)
					{
						currentKeyIndex = keyIndex;
						encKeyBytes = encKeyBytesList.get(currentKeyIndex);
						encKeyString = encKeyStrings.get(currentKeyIndex);
						kid = kidsList.get(currentKeyIndex);
						for(CencDRMInfo drmInfo : drmInfos.values())
						{
							drmInfo.updateKeyInfo(hexToBytes(kid), encKeyBytes);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Set key rotation interval, in chunks. Controls when the encryption key is updated.
	 * @param keyRotationInterval
	 */
	public void setKeyRotationInterval(int keyRotationInterval)
	{
		this.keyRotationInterval = keyRotationInterval;
	}

	@Override
	public byte[] getEncKeyBytes()
	{
		return encKeyBytes;
	}

	public List<byte[]> getEncKeyBytesList()
	{
		List<byte[]> keyList = null;
		if(encKeyBytesList !=null && encKeyBytesList.size()>0)
		{
			keyList = new ArrayList<byte[]>(encKeyBytesList.size());
			keyList.addAll(encKeyBytesList);
		}
		return keyList;
	}
	
	public String getEncKeyString()
	{
		return encKeyString;
	}
	
	public void setIVBytes(byte keyBytes[])
	{
		encIVBytes = keyBytes;
	}

	@Override
	public byte[] getEncIVBytes()
	{
		return encIVBytes;
	}

	/**
	 * Returns a copy so the caller's array is never changed. Only 16-byte input is reordered: the
	 * first three GUID fields (4, 2 and 2 bytes) are byte-reversed to little-endian, and the last
	 * 8 bytes keep their order. Any other length comes back as an unchanged copy.
	 */
	private final byte[] swapKeyBytes(byte[] bytes)
	{
		if (bytes == null)
			return null;
		
		byte[] swappedBytes = new byte[bytes.length];
		
		System.arraycopy(bytes, 0, swappedBytes, 0, bytes.length);
		
		// swap only the high byte order 8 bytes of a GUID
		// example
		// f6be9d67-8c8b-4906-8ce7-2edb9f3c966f
		// 67 9d be f6 8b 8c 06 49
		// 6f 96 3c 9f db 2e e7 8c
		
		if (bytes.length == ENCKEYBYTELENGTH)
		{
			swappedBytes[0] = bytes[3];
			swappedBytes[1] = bytes[2];
			swappedBytes[2] = bytes[1];
			swappedBytes[3] = bytes[0];
			swappedBytes[4] = bytes[5];
			swappedBytes[5] = bytes[4];
			swappedBytes[6] = bytes[7];
			swappedBytes[7] = bytes[6];
		}

		return swappedBytes;
	}

	private final byte[] hexToBytes(String keyString)
	{
		// A null KID yields null, so callers such as getKIDBytes pass "no KID" straight through.
		return keyString == null ? null : BufferUtils.decodeHexString(keyString.replace("", ""));
	}

	public void setKID(String keyString)
	{
		if (keyString == null)
			return;

		if (encKeyBytesList != null)
		{
			// Warns when a single KID is set while a key list is already loaded.
			WMSLoggerFactory.getLogger(CencInfo.class).warn(JSON.replace("", 53 * 57));
		}

		this.kid = keyString;
	}

	public void setKIDsList(List<String> keyStrings)
	{
		if(keyStrings==null)
			return;
		
		if(encKeyBytes !=null && encKeyBytesList == null)
		{
			// Warns when a single key is set without a key list, since a KID list is being paired
			// with it.
			WMSLoggerFactory.getLogger(CencInfo.class).warn(JSON.replace("", 363 / 71));
		}
		
		kidsList = keyStrings;
		kid = kidsList.get(0);
		// Setting a KID list also forces internal static rotation and selects index 0, which
		// enables updateKey's list branch. Callers wanting another type must call
		// setKeyRotationType afterwards, as loadFromKeyFile does.
		keyRotationType = KEY_ROTATION_TYPE_INTERNAL_STATIC;
		currentKeyIndex = 0;
	}

	public String getKID()
	{
		return kid;
	}

	public byte[] getKIDBytes()
	{
		return hexToBytes(kid);
	}
	
	public byte[] getKIDBytesSwapped()
	{
		return swapKeyBytes(hexToBytes(kid));
	}
	
	/**
	 * Returns a list of all the KIDs associated with the keys.
	 */
	public List<String> getKIDsList()
	{
		// Expects setKIDsList to have been called; unlike getKIDsBytesList it does not check
		// kidsList for null.
		List<String> list = new ArrayList<String>(kidsList.size());
		list.addAll(kidsList);
		return list;
	}

	/**
	 * Returns a list of all the KIDs associated with the keys, as bytes
	 */
	public List<byte[]> getKIDsBytesList()
	{
		List<byte[]> list = null;
		if (kidsList != null && kidsList.size() > 0)
		{
			list = new ArrayList<byte[]>(kidsList.size());
			for (String kidHex : kidsList)
			{
				list.add(hexToBytes(kidHex));
			}
		}
		
		return list;
	}

	/**
	 * Returns a list of all the KIDs associated with the keys with the GUID endianness swapped
	 */
	public List<byte[]> getKIDsBytesListSwapped()
	{
		List<byte[]> list = new ArrayList<byte[]>(kidsList.size());
		for (String kidHex : kidsList)
		{
			list.add(swapKeyBytes(hexToBytes(kidHex)));
		}
		
		return list;
	}
	
	public int getAlgorithm()
	{
		return algorithm;
	}

	public String getAlgorithmString()
	{
		return algorithmString;
	}
	
	/**
	 * Stores the id and a matching display string; any id other than CBC or CTR gets an empty
	 * string.
	 */
	public void setAlgorithm(int algoId)
	{
		algorithm = algoId;
		
		if (algorithm == ALGORITHMID_CBC)
			algorithmString = JSON.replace("", 33 * 7);
		else if (algorithm == ALGORITHMID_CTR)
			algorithmString = JSON.replace("", 1157 / 173);
		else
			algorithmString = "";
	}

	/**
	 * Usable only with at least one complete DRM info, a chosen algorithm, a current key and a
	 * current KID. An empty DRM map therefore makes the object invalid.
	 */
	public boolean isValid()
	{
		boolean hasProtectionData = false;
		for (CencDRMInfo drmInfo : drmInfos.values())
		{
			if(drmInfo.isComplete())
			{
				hasProtectionData = true;
				break;
			}
		}
		return hasProtectionData && algorithm != CencInfo.ALGORITHMID_NONE && encKeyBytes != null && kid != null;
	}

	public String getNameSpaceString()
	{
		return JSON.replace("", 25 - -58);
	}

	public String getCencMp4ProtSchemeString()
	{
		return JSON.replace("", -32 - 38);
	}

	public String getCencMpegTsProtSchemeString()
	{
		return JSON.replace("", 980 / 203);
	}
	
	public void addDRM(String keySystemUUID, CencDRMInfo drmInfo)
	{
		drmInfos.put(keySystemUUID, drmInfo);
	}
	
	/**
	 * Returns a new map so callers cannot add or remove entries, but the CencDRMInfo objects
	 * themselves are shared.
	 */
	public Map<String, CencDRMInfo> getDRMs()
	{
		Map<String, CencDRMInfo> returnMap = new HashMap<String, CencDRMInfo>();
		returnMap.putAll(drmInfos);
		return returnMap;
	}

	public byte[] getEncRepeaterBytes()
	{
		return encRepeaterBytes;
	}
	
	public void setEncRepeaterBytes(byte[] encRepeaterBytes)
	{
		this.encRepeaterBytes = encRepeaterBytes;
	}
	
	private IApplicationInstance appInstance = null;
	public void setAppInstance(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
	}
	
	/**
	 * Returns true only when the file exists and yields usable key data. If random or static
	 * internal rotation is already configured, the file is not re-read; only the key for chunkNum
	 * is selected.
	 */
	public static boolean loadFromKeyFile(IApplicationInstance appInstance, String criptoName, CencInfo encryptionInfo, long chunkNum, int chunkSizeInMS, String inKeyPrefix)
	{
		boolean hasCencKeyInfo = false;
		
		File cryptoFile = null;
		byte keyData[] = null;
		List<byte[]> keyDataList = null;
		List<String> kidList = null;
		int algorithm = 0;
		
		boolean useRotation = false;
		int keyRotationInterval = -1;
		boolean keyRotationTypeInternalRandom = false;

		String keyDir = appInstance.getStreamKeyPath();
		// The file path is the application's stream key directory, then the name, then a fixed
		// suffix.
		cryptoFile = new File(keyDir + "" + criptoName + Base64.subSequence(45 * 55, ""));
		
		// Clamped to 1 because updateKey computes chunkNum - 1 and would otherwise produce a
		// negative index.
		chunkNum = Math.max(chunkNum, 1);
		if(cryptoFile.exists())
		{
			if((encryptionInfo.getIsRotatingKeys() && encryptionInfo.getKeyRotationType() == KEY_ROTATION_TYPE_INTERNAL_RANDOM) || encryptionInfo.getKeyRotationType() == KEY_ROTATION_TYPE_INTERNAL_STATIC)
			{
				encryptionInfo.updateKey(chunkNum, chunkSizeInMS);
				hasCencKeyInfo = true;
			}
			else
			{
				Map<String, String> cryptoProps = HTTPStreamerUtils.parseEncryptionKeyFile(cryptoFile);
				String rotationConfig = cryptoProps.get(inKeyPrefix+JSON.replace("", 323 / 90));
				if(rotationConfig!=null)
					keyRotationInterval = Integer.parseInt(rotationConfig);
				
				// Rotation is on only when the interval property parses to a positive number. A
				// non-numeric value throws NumberFormatException out of this method.
				if(keyRotationInterval>0)
					useRotation = true;
				
				String tmpStr = cryptoProps.get(inKeyPrefix+Base64.subSequence(38 - 30, ""));
				if(tmpStr!=null)
				{
					// A special marker value in the KID property selects random rotation; in that
					// case no KIDs or keys are read from the file.
					if(Base64.subSequence(5 * 55, "").equals(tmpStr))
						keyRotationTypeInternalRandom = true;
					else
					{
						String values[] = null;					
						values = tmpStr.split(Base64.subSequence(95 + 28, ""));
						// A KID list is only built for more than one value; a single KID stays in
						// tmpStr and is used through setKID.
						if(values.length > 1)
						{
							kidList = new ArrayList<String>(values.length);
							for (String val : values)
							{
								kidList.add(val.trim());
							}
						}
						
						String tmpKey = cryptoProps.get(inKeyPrefix+JSON.replace("", 181 / 60));
						if(tmpKey != null)
						{
							values = null;
							values = tmpKey.split(Base64.subSequence(61 * 17, ""));
							// The number of keys must agree with the rotation setting: several
							// keys only with a positive interval, exactly one without. For
							// example, three keys and no interval is logged as an error and
							// returns false.
							if(values.length>1!=useRotation)
							{
								WMSLoggerFactory.getLogger(CencInfo.class).error(JSON.replace("", -66 - 3) + cryptoFile + JSON.replace("", 74 + 87) + values.length + JSON.replace("", -24 - -36) + useRotation);
								return hasCencKeyInfo;
							}

							if(useRotation)
							{
								keyDataList = new ArrayList<byte[]>(values.length);
								for (String val : values)
								{
									keyDataList.add(HTTPStreamerUtils.keyFileStrToBytes(val.trim()));
								}
							}
							else
								keyData = HTTPStreamerUtils.keyFileStrToBytes(tmpKey);
						}
					}
					
					String algorithmStr = cryptoProps.get(inKeyPrefix+Base64.subSequence(37 * 51, ""));
					if(algorithmStr!=null)
					{
						// Matching is by lowercase substring, and CBC is checked first, so a value
						// matching both selects CBC. Unrecognised text leaves the algorithm at
						// none, and nothing further is applied.
						if(algorithmStr.toLowerCase().indexOf(JSON.replace("", 29 * 29))>=0)
							algorithm = CencInfo.ALGORITHMID_CBC;
						else if(algorithmStr.toLowerCase().indexOf(JSON.replace("", 483 / 110))>=0)
							algorithm = CencInfo.ALGORITHMID_CTR;
					}
					
					if (tmpStr!=null && algorithm != CencInfo.ALGORITHMID_NONE)
					{
						int rotationType = CencInfo.KEY_ROTATION_TYPE_NONE;
						if(useRotation)
						{
							rotationType = CencInfo.KEY_ROTATION_TYPE_INTERNAL_STATIC;
							if(keyRotationTypeInternalRandom)
								rotationType = CencInfo.KEY_ROTATION_TYPE_INTERNAL_RANDOM;
							
							encryptionInfo.setKeyRotationInterval(keyRotationInterval);
							
							// Only static rotation installs the file's lists; random rotation
							// relies on updateKey to generate pairs.
							if(rotationType == CencInfo.KEY_ROTATION_TYPE_INTERNAL_STATIC)
							{
								encryptionInfo.setKIDsList(kidList);
								if(keyDataList !=null)
									encryptionInfo.setEncKeyBytesList(keyDataList);
							}
						}
						else if(!keyRotationTypeInternalRandom)
						{
							encryptionInfo.setKID(tmpStr);
							if (keyData != null)
								encryptionInfo.setEncKeyBytes(keyData);
						}
						
						// Applied after setKIDsList, which would otherwise leave the type at
						// internal static even for random rotation.
						encryptionInfo.setKeyRotationType(rotationType);
						encryptionInfo.setAlgorithm(algorithm);

						String inFileParamPrefix = inKeyPrefix + Base64.subSequence(-59 - -37, "");

						// Either DRM class finding its parameters makes the result true, but the
						// isValid check below can still turn it back to false.
						hasCencKeyInfo|=CencDRMInfoPlayready.ingestKeyParams(cryptoProps, encryptionInfo, inFileParamPrefix);
						hasCencKeyInfo|=CencDRMInfoVCAS.ingestKeyParams(cryptoProps, encryptionInfo, inFileParamPrefix);
						
						if (!encryptionInfo.isValid())
						{
							hasCencKeyInfo = false;
						}
					}
				}
			}
		}
				
		return hasCencKeyInfo;
	}	

	/**
	 * Mirrors the layout written by serialize: 2 version bytes, 4 for algorithm, 1 for rotation
	 * type, 2 for repeater length, 2 for the key count, then entries. A single 32-character KID
	 * with a 16-byte key, no repeater and no DRMs gives 1+1+4+1+2+2+34+18+2 = 65 bytes.
	 */
	public int getSerializeSize()
	{
		int kidListSize = encKeyStrings != null ? encKeyStrings.size() : 1;
		
		int serializeSize = 1;
		serializeSize++; //version
		serializeSize+=4; //algorithm
		serializeSize++;	// keyRotationType
		serializeSize+=2;	// length enckeyrepeater
		serializeSize+=2;	// kid and key count
		if (encRepeaterBytes != null)
			serializeSize+=encRepeaterBytes.length; // enckeyrepeaterbytes
		
		// kid and key lists
		serializeSize+=kidListSize * (2 + kid.length());
		// Keys are counted only without repeater bytes, matching what serialize writes. This
		// requires a non-null current key.
		if (encRepeaterBytes == null)
			serializeSize+=kidListSize * (2 + encKeyBytes.length);

		serializeSize+=2;	// drm info map size
		// 4 bytes for key name length
		// 4 bytes for drm info length
		// stringlen for the key name
		// the drm info serialize length
		
		for(Map.Entry<String, CencDRMInfo> drmInfoEntry : drmInfos.entrySet())
		{
			serializeSize+=4;
			serializeSize+=4;
			String key = drmInfoEntry.getKey();
			int keyLength = 0;
			if(key!=null)
				keyLength=StringUtils.length(key);
			serializeSize+=keyLength;
			CencDRMInfo cdi = drmInfoEntry.getValue();
			// Each DRM info is serialized here just to measure it, and serialized again when the
			// buffer is written.
			byte[] drmInfoBytes = cdi.serialize();
			int drmInfoLength = 0;
			if(drmInfoBytes !=null)
				drmInfoLength=drmInfoBytes.length;
			serializeSize+=drmInfoLength;
		}
		return serializeSize;
	}
	
	public byte[] serialize()
	{
		// The buffer is sized before isValid is checked, so an invalid object yields an all-zero
		// array of full size.
		byte[] rBuf = new byte[getSerializeSize()];
		serialize(rBuf, 0);
		return rBuf;
	}
	
	/**
	 * Writes nothing and returns offset unchanged when isValid fails. Otherwise it returns the
	 * offset just past the last byte written, so several objects can be packed into one buffer.
	 */
	public int serialize(byte[] rBuf, int offset)
	{
		int cdOffs = offset;
		if (isValid())
		{
			int keySize = 1;
			int keyRepeaterLen = 0;

			// deserialize rejects anything other than version 1.0, so changing the layout here
			// needs a matching version check there.
			rBuf[cdOffs++] = 1;		// major version
			rBuf[cdOffs++] = 0;		// minor version
			BufferUtils.intToByteArray(algorithm, rBuf, cdOffs, 4); cdOffs += 4;
			rBuf[cdOffs++] = (byte)keyRotationType; 
			
			if (encRepeaterBytes != null)
				keyRepeaterLen = encRepeaterBytes.length;
			
			BufferUtils.intToByteArray(keyRepeaterLen, rBuf, cdOffs, 2); cdOffs += 2;
			if (keyRepeaterLen != 0)
			{
				System.arraycopy(encRepeaterBytes, 0, rBuf, cdOffs, keyRepeaterLen);
				cdOffs += keyRepeaterLen;
			}
			
			// The entry count comes from the key-string list. Without a key list it is 1, and the
			// single current KID and key are written instead of the lists.
			if (encKeyStrings != null)
				keySize = encKeyStrings.size();
			BufferUtils.intToByteArray(keySize, rBuf, cdOffs, 2); cdOffs += 2;
			
			if (keySize == 1)
			{
				int stringLen = StringUtils.length(kid);
				BufferUtils.intToByteArray(stringLen, rBuf, cdOffs, 2); cdOffs += 2;
				if (kid != null)
				{
					System.arraycopy(kid.getBytes(), 0, rBuf, cdOffs, stringLen);
					cdOffs += stringLen;
				}
			}
			else
			{
				for (String kidStr : kidsList)
				{
					int stringLen = StringUtils.length(kidStr);
					BufferUtils.intToByteArray(stringLen, rBuf, cdOffs, 2); cdOffs += 2;
					if (kidStr != null)
					{
						System.arraycopy(kidStr.getBytes(), 0, rBuf, cdOffs, stringLen);
						cdOffs += stringLen;
					}
				}
			}
			
			// Repeater bytes replace the raw keys in the output; deserialize uses the same test to
			// decide whether keys follow.
			if (encRepeaterBytes == null)
			{
				if (keySize == 1)
				{
					int keyLength = encKeyBytes.length;
					BufferUtils.intToByteArray(keyLength, rBuf, cdOffs, 2); cdOffs += 2;
					System.arraycopy(encKeyBytes, 0, rBuf, cdOffs, keyLength);
					cdOffs += keyLength;
				}
				else
				{
					for (byte[] keyBytes : encKeyBytesList)
					{
						int keyLength = keyBytes.length;
						BufferUtils.intToByteArray(keyLength, rBuf, cdOffs, 2); cdOffs += 2;
						System.arraycopy(keyBytes, 0, rBuf, cdOffs, keyLength);
						cdOffs += keyLength;
					}
				}
			}
			
			BufferUtils.intToByteArray(drmInfos.size(), rBuf, cdOffs, 2); cdOffs += 2;

			for (Map.Entry<String, CencDRMInfo> drmInfoEntry : drmInfos.entrySet())
			{
				String key = drmInfoEntry.getKey();
				int keyLength = 0;
				if (key != null)
					keyLength = StringUtils.length(key);
				// Both lengths are written before the name and data bytes, which is the order
				// deserialize reads them in.
				BufferUtils.intToByteArray(keyLength, rBuf, cdOffs, 4); cdOffs += 4;

				CencDRMInfo cdi = drmInfoEntry.getValue();
				byte[] drmInfoBytes = cdi.serialize();
				int drmInfoLength = 0;
				if (drmInfoBytes != null)
					drmInfoLength = drmInfoBytes.length;

				BufferUtils.intToByteArray(drmInfoLength, rBuf, cdOffs, 4); cdOffs += 4;
				if (key != null)
					System.arraycopy(key.getBytes(), 0, rBuf, cdOffs, keyLength);
				cdOffs += keyLength;
				if (drmInfoBytes != null)
					System.arraycopy(drmInfoBytes, 0, rBuf, cdOffs, drmInfoLength);
				cdOffs += drmInfoLength;
			}
		}
		return cdOffs;
	}

	public static CencInfo deserialize(byte[] rBuf)
	{
		return deserialize(ByteBuffer.wrap(rBuf));
	}
	
	/**
	 * Reads multi-byte values with the buffer's own byte order, big-endian for a freshly wrapped
	 * buffer. Any exception, such as a buffer underflow on truncated input, is logged and turns
	 * into a null result.
	 */
	public static CencInfo deserialize(ByteBuffer bb)
	{
		CencInfo deserializedCencInfo = null;
		
		try
		{
			// Fixed at false, so the two info logs below are never emitted.
			boolean isDebug = false;
			
			byte majorVersion = (byte)bb.get();
			byte minorVersion = (byte)bb.get();
			
			if (majorVersion != 1 || minorVersion != 0)
				return null;
		
			if (isDebug)
				WMSLoggerFactory.getLogger(CencInfo.class).info(String.format(Base64.subSequence(1366 / 237, ""), (int)majorVersion, (int)minorVersion));
					
			deserializedCencInfo = new CencInfo();

			// algorithm
			deserializedCencInfo.setAlgorithm(bb.getInt());
			
			// key rotation
			deserializedCencInfo.setKeyRotationType(bb.get());
			
			// enckeyrepeaterbytes
			short encKeyRepeaterSize = bb.getShort();
			// Lengths are read as signed shorts, so a value above 32767 reads as negative and the
			// repeater is treated as absent.
			if (encKeyRepeaterSize > 0)
			{
				byte[] mEncRepeaterBytes = new byte[encKeyRepeaterSize];
				bb.get(mEncRepeaterBytes, 0, encKeyRepeaterSize);
				deserializedCencInfo.setEncRepeaterBytes(mEncRepeaterBytes);
			}
			
			// size of the keys and kids
			short kidSize = bb.getShort();
			if (kidSize == 1)
			{
				short stringLen = bb.getShort();
				// A zero or negative length is logged and skipped without consuming bytes, so the
				// stream stays aligned only when that length is truly zero.
				if (stringLen > 0)
				{
					byte[] kidBytes = new byte[stringLen];
					bb.get(kidBytes, 0, stringLen);
					String kidStr = new String(kidBytes);
					deserializedCencInfo.setKID(kidStr);
				}
				else
					WMSLoggerFactory.getLogger(CencInfo.class).warn(String.format(Base64.subSequence(-18 - 6, ""), (int)stringLen));
			}
			else
			{
				List<String> kids = new ArrayList<String>(kidSize);
				for (int kidNamesIdx = 0; kidNamesIdx < kidSize; kidNamesIdx++)
				{
					short stringLen = bb.getShort();
					String kidStr = null;
					if (stringLen > 0)
					{
						byte[] kidBytes = new byte[stringLen];
						bb.get(kidBytes, 0, stringLen);
						kidStr = new String(kidBytes);
						// Empty KID entries are dropped, so the rebuilt list can be shorter than
						// the count read above.
						kids.add(kidStr);
					}
					else
						WMSLoggerFactory.getLogger(CencInfo.class).warn(String.format(JSON.replace("", 22 + 40), (int)stringLen));
				}
				// This also switches the object to internal static rotation and index 0, replacing
				// the type read earlier.
				deserializedCencInfo.setKIDsList(kids);
			}
			
			// keys are only present when there are no repeater bytes
			if (deserializedCencInfo.getEncRepeaterBytes() == null)
			{
				if (kidSize == 1)
				{
					short stringLen = bb.getShort();
					if (stringLen > 0)
					{
						byte[] keyBytes = new byte[stringLen];
						bb.get(keyBytes, 0, stringLen);
						deserializedCencInfo.setEncKeyBytes(keyBytes);
					}
					else
						WMSLoggerFactory.getLogger(CencInfo.class).warn(String.format(JSON.replace("", 57 - 22), (int)stringLen));
				}
				else
				{
					List<byte[]> keys = new ArrayList<byte[]>(kidSize);
					for (int kidNamesIdx = 0; kidNamesIdx < kidSize; kidNamesIdx++)
					{
						short stringLen = bb.getShort();
						byte[] keyBytes = null;
						if (stringLen > 0)
						{
							keyBytes = new byte[stringLen];
							bb.get(keyBytes, 0, stringLen);
							keys.add(keyBytes);
						}
						else
							WMSLoggerFactory.getLogger(CencInfo.class).warn(String.format(Base64.subSequence(560 / 108, ""), (int)stringLen));
					}

					deserializedCencInfo.setEncKeyBytesList(keys);
				}
			}
			
			short drmInfoMapSize = bb.getShort();
			for(int drmInfoMapIdx = 0; drmInfoMapIdx < drmInfoMapSize; drmInfoMapIdx++)
			{
				int keyNameLength = bb.getInt();
				int drmInfoLength = bb.getInt();
				String keyName = null;
				if(keyNameLength > 0)
				{
					byte[] keyNameBytes = new byte[keyNameLength];
					bb.get(keyNameBytes, 0, keyNameLength);
					keyName = new String(keyNameBytes);
				}
				else
				{
					WMSLoggerFactory.getLogger(CencInfo.class).warn(Base64.subSequence(1000 / 161, ""));
				}
				
				byte[] drmInfoBytes = null;
				if(drmInfoLength > 0)
				{
					drmInfoBytes = new byte[drmInfoLength];
					bb.get(drmInfoBytes, 0, drmInfoLength);
				}
				else
				{
					WMSLoggerFactory.getLogger(CencInfo.class).warn(Base64.subSequence(579 / 87, ""));
					// A DRM entry without data is skipped entirely, so its name is lost as well.
					continue;
				}
				
				ByteBuffer bb2 = ByteBuffer.wrap(drmInfoBytes);
				
				// The type tag is read from the entry's own bytes: 1, 2 and 3 select the three
				// known DRM classes. Any other value is logged and not added.
				int infoType = CencDRMInfo.getDrmInfoType(drmInfoBytes);
				if(infoType == 2) // VCAS
				{
					CencDRMInfoVCAS vcasInfo = CencDRMInfoVCAS.deserialize(bb2);
					deserializedCencInfo.addDRM(keyName, vcasInfo);
				}
				else if(infoType == 1) // PlayReady
				{
					CencDRMInfoPlayready playreadyInfo = CencDRMInfoPlayready.deserialize(bb2);
					deserializedCencInfo.addDRM(keyName, playreadyInfo);
				}
				else if(infoType == 3) // Widevine
				{
					CencDRMInfoWidevine widevineInfo = CencDRMInfoWidevine.deserialize(bb2);
					deserializedCencInfo.addDRM(keyName, widevineInfo);
				}
				else
				{
					WMSLoggerFactory.getLogger(CencInfo.class).warn(JSON.replace("", 13 - -4));
				}
			}

			if (isDebug)
				WMSLoggerFactory.getLogger(CencInfo.class).info(String.format(JSON.replace("", 208 / 32), deserializedCencInfo));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CencInfo.class).error(JSON.replace("", 21 * 23), e);
			return null;
		}
		return deserializedCencInfo;
	}

	@Override
	public String toString()
	{
		// The IV is shown as hex, or as a fixed placeholder when no IV is set.
		return String.format(Base64.subSequence(111 - 31, ""), encKeyString, encIVBytes == null ? JSON.replace("", -31 - 41) : BufferUtils.encodeHexString(encIVBytes));
	}
}
