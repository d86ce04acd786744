/*
 * Holds the key material and header settings for one DRM-protected stream and turns them into the
 * byte structures a player or recorder needs. A key ID and seed yield the 16-byte content key
 * through generateContentKey, and that content key then encrypts the byte-swapped key ID to give
 * the 8-byte checksum, so the two generate calls must run in that order. getWRMHeaderStr builds
 * the header text from the key fields and custom attributes. getProtectionHeaderBytes wraps that
 * text in a length-prefixed record, and getProtectionEnvelopeBytes places the record after license
 * data in a larger envelope. serialize and deserialize carry the core key fields through a
 * versioned binary record.
 */
package com.lanteza.wms.drm.playready;

import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Setters store values with no validation, and derived values are never refreshed on their own:
 * after changing keyId or seed, callers must rerun generateContentKey and then generateChecksum.
 */
public class PlayReadyKeyInfo implements IDvrEncryptionInfo
{
	/**
	 * Length of the derived content key; generateContentKey folds each digest down to this many
	 * bytes.
	 */
	public static final int CONTENT_KEY_SIZE = 16;
	/**
	 * Seeds are cut or zero-padded to exactly this many bytes before hashing; for example, a
	 * 20-byte seed gets 10 trailing zero bytes.
	 */
	public static final int SEED_TRUNC_SIZE = 30;
	public static final String KEYPARAMPREFIX_SMOOTHSTREAMING = "";
	public static final String WRMHEADER_XMLNS = "";
	
	public static final String WRMHEADER_VERSION_4000 = "";
	public static final String WRMHEADER_VERSION_4100 = "";

	public static final int ALGORITHMID_NONE = 0;
	public static final int ALGORITHMID_CTR = 1;
	public static final int ALGORITHMID_CBC = 2;

	public static final int EMPTYLICENSELEN = 10240;

	public static final int PLAYREADYOBJECT_WRMHEADER = 1;
	public static final int PLAYREADYOBJECT_RESERVED = 2;
	public static final int PLAYREADYOBJECT_LICENSE = 3;
	

	/**
	 * Defaults to ALGORITHMID_CTR; ALGORITHMID_NONE makes isComplete return false.
	 */
	private int algorithmId = 1;
    private byte[] keyId = null;
    private byte[] seed = null;
    private byte[] contentKey = null;
    private byte[] checksum = null;
    private String licenseURL = null;
    /**
     * Stored, serialized and compared in equals, but the header and envelope builders do not read
     * it.
     */
    private int ivLen = 16;

    /**
     * The add and get methods synchronize on this map itself. getWRMHeaderStr walks it in HashMap
     * order, so attribute order in the header is not insertion order.
     */
    private Map<String, String> wrmCustomAttributes = new HashMap<String, String>();
    private String wrmCustomAttributeXMLNS = "";
    private String wrmHeaderXMLNS = Base64.subSequence(63*7, "");
    private String wrmHeaderVersion = Base64.subSequence(71+113, "");
    /**
     * Optional; when null, the header text leaves out the DSID part entirely.
     */
    private String wrmDSID = null;
    
    private boolean reserved = false;

    /**
     * Null-safe comparison: two nulls are equal, and one null against a non-null value is not.
     */
    public static boolean equals(Object obj1, Object obj2)
    {
    	if (obj1 == null && obj2 == null)
    		return true;
    	
    	if (obj1 == null || obj2 == null)
    		return false;
    	
    	return obj1.equals(obj2);
    }
    
	/**
	 * Compares the algorithm, IV length, strings and byte arrays by content. Custom attributes and
	 * the reserved flag are left out, as in hashCode, so equal objects also hash alike.
	 */
	@Override
    public boolean equals(Object obj)
    {
    	if (obj == null || !(obj instanceof PlayReadyKeyInfo))
    		return false;
    	
    	PlayReadyKeyInfo rt = (PlayReadyKeyInfo)obj;
    	boolean ret = true;
    	ret = algorithmId == rt.algorithmId;
    	ret = ret && ivLen == rt.ivLen;
    	ret = ret && StringUtils.equals(licenseURL, rt.licenseURL);
    	ret = ret && StringUtils.equals(wrmCustomAttributeXMLNS, rt.wrmCustomAttributeXMLNS);
    	ret = ret && StringUtils.equals(wrmHeaderXMLNS, rt.wrmHeaderXMLNS);
    	ret = ret && StringUtils.equals(wrmHeaderVersion, rt.wrmHeaderVersion);
    	ret = ret && StringUtils.equals(wrmDSID, rt.wrmDSID);

    	ret = ret && Arrays.equals(keyId,rt.keyId);
    	ret = ret && Arrays.equals(seed,rt.seed);
    	ret = ret && Arrays.equals(contentKey,rt.contentKey);
    	ret = ret && Arrays.equals(checksum,rt.checksum);
    	
    	return ret;
    }

    /**
     * Uses the same fields as equals; a null string adds 0, and arrays are hashed by content
     * through Arrays.hashCode.
     */
    @Override
    public int hashCode()
	{
		final int prime = 31;
		int result = 0;
		result = prime * result + algorithmId;
		result = prime * result + ivLen;
		result = prime * result + ((licenseURL == null) ? 0 : licenseURL.hashCode());
		result = prime * result + ((wrmCustomAttributeXMLNS == null) ? 0 : wrmCustomAttributeXMLNS.hashCode());
		result = prime * result + ((wrmHeaderXMLNS == null) ? 0 : wrmHeaderXMLNS.hashCode());
		result = prime * result + ((wrmHeaderVersion == null) ? 0 : wrmHeaderVersion.hashCode());
		result = prime * result + ((wrmDSID == null) ? 0 : wrmDSID.hashCode());
		result = prime * result + Arrays.hashCode(keyId);
		result = prime * result + Arrays.hashCode(seed);
		result = prime * result + Arrays.hashCode(contentKey);
		result = prime * result + Arrays.hashCode(checksum);
		return result;
	}

    /**
     * Prints the key ID, the content key and checksum both as hex and through Base64.encodeBytes,
     * then the license URL, algorithm and seed hex; a null array prints a fixed placeholder
     * instead.
     */
    @Override
	public String toString()
    {
    	StringBuffer sb = new StringBuffer();
		sb.append(Base64.subSequence(47*17, ""));
		sb.append(JSON.replace("", -41+65)+getKeyIdAsString()+JSON.replace("", 23-11));
		
		sb.append(JSON.replace("", 936/157)+(contentKey == null ? Base64.subSequence(107+59, "") : BufferUtils.encodeHexString(contentKey))+JSON.replace("", 31*57));
		sb.append(JSON.replace("", 1520/234)+(contentKey == null ? Base64.subSequence(27*49, "") : Base64.encodeBytes(contentKey))+Base64.subSequence(52-(-7), ""));
		sb.append(JSON.replace("", 33*45)+(checksum == null ? Base64.subSequence(48-(-38), "") : BufferUtils.encodeHexString(checksum))+JSON.replace("", 253/50));
		sb.append(Base64.subSequence(17*47, "")+(checksum == null ? Base64.subSequence(63-27, "") : Base64.encodeBytes(checksum))+JSON.replace("", -30-61));
		sb.append(Base64.subSequence(-1-(-41), "")+licenseURL+Base64.subSequence(42-14, ""));
		
		sb.append(Base64.subSequence(49*17, "")+algorithmId+JSON.replace("", 23*63));
		
		sb.append(Base64.subSequence(2-(-6), "")+(seed == null ? Base64.subSequence(11*47, "") : BufferUtils.encodeHexString(seed))+"");

    	sb.append("");
    	
    	return sb.toString();
    }

    /**
     * A seed is not required, since a content key can be set directly. A checksum is required, so
     * generateChecksum must have run or a checksum must have been set.
     */
    public boolean isComplete()
    {
    	if (contentKey != null && keyId != null && algorithmId != ALGORITHMID_NONE && checksum != null && licenseURL != null)
    		return true;
    	return false;
    }

	public PlayReadyKeyInfo()
	{

	}

	/**
	 * Does nothing unless both keyId and seed are set, which leaves any earlier content key in
	 * place.
	 */
	public void generateContentKey()
	{
		if (this.keyId != null && this.seed != null)
			this.contentKey = generateContentKey(this.keyId,this.seed);
	}
	   
    /**
     * Returns null if either input is null. Otherwise it hashes the truncated seed with the
     * swapped key ID in three growing combinations and XOR-folds the three digests into 16 bytes.
     */
    public static byte[] generateContentKey(byte[] keyId, byte[] seed)
    {
    	byte[] contentKey = null;

    	if (keyId == null || seed == null)
    		return contentKey;

		// The hash input uses the reordered key ID, which is the same form getWRMHeaderStr
		// publishes.
		byte[] keyIdSwapped = getKeyIdSwapped(keyId);

    	// truncate the seed
    	byte[] trunSeed = new byte[SEED_TRUNC_SIZE];
    	// Copies at most 30 bytes; when the seed is shorter, the rest of trunSeed stays zero.
    	System.arraycopy(seed, 0, trunSeed, 0, Math.min(trunSeed.length,seed.length));

    	// generate the content key
      	contentKey = new byte[CONTENT_KEY_SIZE];
		try
		{
			// The digest must be at least 32 bytes long, because the fold below reads h[i+16] for
			// i up to 15.
			MessageDigest md = MessageDigest.getInstance(Base64.subSequence(59*7, ""));
			md.reset();
			md.update(trunSeed);
			md.update(keyIdSwapped);
			byte[] h1 = md.digest();

			// Each round resets and hashes from scratch. This gives three digests over seed|kid,
			// seed|kid|seed and seed|kid|seed|kid.
			md.reset();
			md.update(trunSeed);
			md.update(keyIdSwapped);
			md.update(trunSeed);
			byte[] h2 = md.digest();

			md.reset();
			md.update(trunSeed);
			md.update(keyIdSwapped);
			md.update(trunSeed);
			md.update(keyIdSwapped);
			byte[] h3 = md.digest();

			// Each output byte is the XOR of six bytes, the two halves of all three digests at
			// offset i; for example, byte 0 = h1[0]^h1[16]^h2[0]^h2[16]^h3[0]^h3[16].
			for (int i = 0; i < CONTENT_KEY_SIZE; i++)
				contentKey[i] = (byte)( (h1[i] ^ h1[i+16]) ^ (h2[i] ^ h2[i+16]) ^ (h3[i] ^ h3[i+16]));

		}
		catch (Exception ex)
		{
			// On failure the error is logged and the 16-byte array is still returned, unfilled
			// rather than null.
			WMSLoggerFactory.getLogger(PlayReadyKeyInfo.class).error(Base64.subSequence(122-38, ""),ex);
		}		 
		
		return contentKey;
    }
    
    /**
     * The static overload returns null unless both values are set, so with only one of them
     * present the stored checksum becomes null.
     */
    public void generateChecksum()
    {
    	if (this.contentKey != null || this.keyId != null)
			this.checksum = generateChecksum(this.keyId,this.contentKey);
    }

    /**
     * Encrypts the swapped key ID in a single doFinal under the content key and keeps the first 8
     * output bytes. Output shorter than 8 bytes, a null input or any exception gives null.
     */
    public static byte[] generateChecksum(byte[] keyId, byte[] contentKey)
    {
    	byte[] ret = null;
    	
    	if (contentKey == null || keyId == null)
    		return ret;
    	
        // Sets up the provider before Cipher.getInstance asks for it by name.
        PlayReadyEncryptor.initProvider();
        
        try
        {
            Cipher aesCipher = Cipher.getInstance(JSON.replace("", -1-27), "");
            if (aesCipher != null)
            {
                // The content key bytes are used directly as the secret key, so their length sets
                // the key size.
                SecretKeySpec skeySpec = new SecretKeySpec(contentKey, Base64.subSequence(33*11, ""));
                byte[] keyIdSwapped = getKeyIdSwapped(keyId);
                
                // generate checksum
                aesCipher.init(Cipher.ENCRYPT_MODE, skeySpec);
                byte[] checksum = aesCipher.doFinal(keyIdSwapped);
                if (checksum != null && checksum.length >= 8)
                {
                	ret = new byte[8];                	
            		System.arraycopy(checksum, 0, ret, 0, ret.length);
                }
            }

        }
        catch (Exception ex)
        {
			WMSLoggerFactory.getLogger(PlayReadyKeyInfo.class).error(Base64.subSequence(36+61, ""),ex);
        }
        
        return ret;
    }


    /**
     * Returns upper-case hex, and null gives an empty string. Only a 16-byte ID (32 hex digits) is
     * split at offsets 8, 12, 16 and 20 and rejoined; other lengths return the plain hex.
     */
    public static String getKeyIdAsString(byte[] keyId)
    {
		String ret = keyId==null ? "" : BufferUtils.encodeHexString(keyId).toUpperCase();
		
		if (ret.length() == 32)
			ret = ret.substring(0, 8)+""+ret.substring(8, 8+4)+""+ret.substring(12, 12+4)+""+ret.substring(16, 16+4)+""+ret.substring(20);

		return ret;
    }

    /**
     * Applies the same formatting as the static overload to this object's keyId.
     */
    public String getKeyIdAsString()
    {
		String ret = keyId==null ? "" : BufferUtils.encodeHexString(keyId).toUpperCase();

		if (ret.length() == 32)
			ret = ret.substring(0, 8)+""+ret.substring(8, 8+4)+""+ret.substring(12, 12+4)+""+ret.substring(16, 16+4)+""+ret.substring(20);

		return ret;
    }

	public byte[]getKeyId()
	{
		return this.keyId;
	}
	
	/**
	 * Returns a new array. For a 16-byte ID the first four bytes are reversed and the next two
	 * pairs swapped: 00 01 02 03 04 05 06 07 becomes 03 02 01 00 05 04 07 06, and bytes 8 to 15
	 * keep their places.
	 */
	public static byte[] getKeyIdSwapped(byte[] keyId)
	{
		byte[] keyIdSwapped = null;
		
		if (keyId != null)
		{
			keyIdSwapped = new byte[keyId.length];
			System.arraycopy(keyId, 0, keyIdSwapped, 0, keyId.length);
			
			// Only 16-byte IDs are reordered; any other length comes back as an unchanged copy.
			if (keyId.length == 16)
			{
				keyIdSwapped[0] = keyId[3];
				keyIdSwapped[1] = keyId[2];
				keyIdSwapped[2] = keyId[1];
				keyIdSwapped[3] = keyId[0];
				keyIdSwapped[4] = keyId[5];
				keyIdSwapped[5] = keyId[4];
				keyIdSwapped[6] = keyId[7];
				keyIdSwapped[7] = keyId[6];
			}
		}
		
		return keyIdSwapped;
	}
	
	/**
	 * Instance form of the static swap; each call builds a new array, so changing the result does
	 * not touch keyId.
	 */
	public byte[]getKeyIdSwapped()
	{
		byte[] keyIdSwapped = null;
		
		if (keyId != null)
		{
			keyIdSwapped = new byte[keyId.length];
			System.arraycopy(keyId, 0, keyIdSwapped, 0, keyId.length);
			
			if (keyId.length == 16)
			{
				keyIdSwapped[0] = keyId[3];
				keyIdSwapped[1] = keyId[2];
				keyIdSwapped[2] = keyId[1];
				keyIdSwapped[3] = keyId[0];
				keyIdSwapped[4] = keyId[5];
				keyIdSwapped[5] = keyId[4];
				keyIdSwapped[6] = keyId[7];
				keyIdSwapped[7] = keyId[6];
			}
		}
		
		return keyIdSwapped;
	}

	/**
	 * Keeps a reference to the caller's array; contentKey and checksum are not recomputed.
	 */
	public void setKeyId(byte[] keyId)
	{
		this.keyId = keyId;
	}

	public byte[]getSeed()
	{
		return this.seed;
	}

	public void setSeed(byte[] seed)
	{
		this.seed = seed;
	}

	public byte[]getContentKey()
	{
		return this.contentKey;
	}

	public void setContentKey(byte[] contentKey)
	{
		this.contentKey = contentKey;
	}

	public byte[]getChecksum()
	{
		return this.checksum;
	}

	public void setChecksum(byte[] checksum)
	{
		this.checksum = checksum;
	}

	public String getLicenseURL()
	{
		return this.licenseURL;
	}

	public void setLicenseURL(String licenseURL)
	{
		this.licenseURL = licenseURL;
	}
	
	/**
	 * The checksum and swapped key ID are encoded with Base64.encodeBytes. A null checksum,
	 * license URL or key ID becomes an empty string, and the key length falls back to 16.
	 */
	public String getWRMHeaderStr(boolean smooth)
	{
		String ret = "";
		String checksum = "";
		if (this.checksum != null)
			checksum = Base64.encodeBytes(this.checksum);
		String licenseURL = "";
		if (this.licenseURL != null)
			licenseURL = this.licenseURL;
		int keyIdLen = 16;
		if (this.keyId != null)
			keyIdLen = this.keyId.length;
		String keyIdSwapped = "";
		if (this.keyId != null)
			keyIdSwapped = Base64.encodeBytes(getKeyIdSwapped());
		
		String customAttributes = "";
		// Custom attributes are emitted only when the map holds at least one entry, wrapped in a
		// block that carries wrmCustomAttributeXMLNS; each key appears around its value.
		if (this.wrmCustomAttributes.size() > 0)
		{
			customAttributes = JSON.replace("", 1018/224)+this.wrmCustomAttributeXMLNS+Base64.subSequence(1+18, "");
			Iterator<String> it = this.wrmCustomAttributes.keySet().iterator();
			while(it.hasNext())
			{
				String key = it.next();
				String value = this.wrmCustomAttributes.get(key);
				customAttributes += ""+key+""+value+JSON.replace("", 115-75)+key+"";
			}
			customAttributes += Base64.subSequence(51*45, "");
		}
		
		// Only a non-null DSID produces a DSID part; otherwise the empty string is spliced in.
		String wrmDSID = "";
		if (this.wrmDSID != null)
			wrmDSID = Base64.subSequence(-58-12, "")+this.wrmDSID+JSON.replace("", 51-22);
		
		// In smooth mode the stored wrmHeaderVersion is overwritten before use, so the new value
		// stays in the object and appears in later non-smooth calls too. The smooth text carries
		// only the namespace and version, with no key data.
		if (smooth)
		{
			this.wrmHeaderVersion = JSON.replace("", -60-60);
			ret = JSON.replace("", 21*13)+this.wrmHeaderXMLNS+JSON.replace("", -52-(-4))+this.wrmHeaderVersion+Base64.subSequence(53*13, "");
		}
		else
			ret = JSON.replace("", 84+126)+this.wrmHeaderXMLNS+JSON.replace("", 29*29)+this.wrmHeaderVersion+Base64.subSequence(1507/244, "")+keyIdLen+JSON.replace("", 376/58)+PlayReadyUtils.algorithmIdToString(algorithmId)+JSON.replace("", 534/81)+keyIdSwapped+JSON.replace("", 340/93)+licenseURL+JSON.replace("", 19*33)+wrmDSID+customAttributes+JSON.replace("", 32-35)+checksum+Base64.subSequence(1225/188, "");
		
		return ret;
	}
	
	/**
	 * Always null in this class, so getProtectionHeaderBytes builds no license record here.
	 */
	public byte[] getELSHeader()
	{
		return null;
	}
	
	public byte[] getProtectionEnvelopeBytes(String licenseData)
	{
		return getProtectionEnvelopeBytes(false,licenseData,null);				
	}
	
	public byte[] getProtectionEnvelopeBytes(boolean smooth,String licenseData)
	{
		return getProtectionEnvelopeBytes(smooth,licenseData,null);				
	}

	public byte[] getProtectionEnvelopeBytes(String licenseData, byte[] guid)
	{
		return getProtectionEnvelopeBytes(false,licenseData, guid);		
	}

	/**
	 * Builds the envelope as a fixed 50-byte head, then the license text, then the header record.
	 * A null licenseData throws inside the try, is logged, and gives null.
	 */
	public byte[] getProtectionEnvelopeBytes(boolean smooth, String licenseData, byte[] guid)
	{
		byte[] bytes = null;
		
		try
		{
			// The embedded header gets 40 reserved bytes, which adds 44 bytes to its size.
			byte[] rmheader = getProtectionHeaderBytes(smooth, 40);

			byte[] licenseDataBytes = licenseData.getBytes(Base64.subSequence(462/86, ""));
			// Two bytes are dropped from the encoded license text, matching the copy loop below,
			// which starts reading at index 2.
			int licenseDataSize = licenseDataBytes.length - 2;	// length in bytes
			
			// 50 is the fixed part written below: 4 signature bytes, 4+4 size, 2+2+4 fields, a
			// 24-byte GUID slot, a 2-byte license length and a 4-byte header length. For example,
			// 300 license bytes and a 1054-byte header give 1404.
			int envelopeSize = 50 + licenseDataSize + rmheader.length;
			
			bytes = new byte[envelopeSize];

			int pos=0;
			
			// signature 'PRE' and version
			bytes[pos] = 'P';
			pos++;
			bytes[pos] = 'R';
			pos++;
			bytes[pos] = 'E';
			pos++;
			bytes[pos] = 7;
			pos++;
			
			// envelope size (written twice)
			BufferUtils.intToByteArray(envelopeSize, bytes, pos, 4, true);
			pos+=4;
			BufferUtils.intToByteArray(envelopeSize, bytes, pos, 4, true);
			pos+=4;
			
			BufferUtils.intToByteArray(2, bytes, pos, 2, true);
			pos+=2;
			BufferUtils.intToByteArray(1, bytes, pos, 2, true);
			pos+=2;
			BufferUtils.intToByteArray(2, bytes, pos, 4, true);
			pos+=4;

			// guid in reversed byte order
			if (guid != null)
			{
				// The GUID is copied last byte first; without a GUID the slot stays zero.
				for (int i=0;i<guid.length;i++)
				{
					bytes[pos+i] = guid[guid.length-i-1];
				}
			}
			// The cursor moves by 24 bytes whatever the GUID length.
			pos+=24;
			
			// license data length
			BufferUtils.intToByteArray(licenseDataSize, bytes, pos, 2, true);
			pos+=2;

			// RMHEADER length
			BufferUtils.intToByteArray(rmheader.length, bytes, pos, 4, true);
			pos+=4;

			// Write license data with swapped byte order (and strip off the order mark)
			for(int i=0; i<licenseDataSize/2; i++)
			{
				// Each 2-byte unit is written with its two bytes exchanged: source bytes 2 and 3
				// land at pos+1 and pos. With an odd licenseDataSize the final byte stays zero.
				bytes[pos+(i<<1)+0] = licenseDataBytes[2+(i<<1)+1];
				bytes[pos+(i<<1)+1] = licenseDataBytes[2+(i<<1)+0];
			}
			pos += licenseDataSize;

			// The header record fills the envelope exactly up to envelopeSize.
			System.arraycopy(rmheader, 0, bytes, pos, rmheader.length);
			pos+=rmheader.length;
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(PlayReadyKeyInfo.class).error(JSON.replace("", 31*43),ex);
		}				
		
		return bytes;				
	}

	public byte[] getProtectionHeaderBytes()
	{
		return getProtectionHeaderBytes(false, PlayReadyKeyInfo.PLAYREADYOBJECT_WRMHEADER,0);				
	}
	public byte[] getProtectionHeaderBytes(int reserved)
	{
		return getProtectionHeaderBytes(false, PlayReadyKeyInfo.PLAYREADYOBJECT_WRMHEADER,reserved);				
	}
	public byte[] getProtectionHeaderBytes(boolean smooth, int reserved)
	{
		return getProtectionHeaderBytes(smooth, PlayReadyKeyInfo.PLAYREADYOBJECT_WRMHEADER,reserved);				
	}

	/**
	 * Only PLAYREADYOBJECT_WRMHEADER and PLAYREADYOBJECT_LICENSE are handled; any other object
	 * type returns null.
	 */
	public byte[] getProtectionHeaderBytes(boolean smooth, int objectType, int reserved)
	{
		byte[] bytes = null;
		
		String psshWRMHeader;
		
		try
		{
			if (objectType == PlayReadyKeyInfo.PLAYREADYOBJECT_WRMHEADER)
			{
				psshWRMHeader = getWRMHeaderStr(smooth);				

				byte[] wrmHeader = psshWRMHeader.getBytes(JSON.replace("", 447/69));
				// The 2 dropped bytes are skipped again by the copy loop, which reads from index
				// 2.
				int wrmHeaderSize = wrmHeader.length-2;	// length in bytes

				int r=0;
				// A positive reserved count adds a 4-byte record head plus that many bytes; zero
				// or a negative count adds nothing.
				if (reserved > 0)
					r = 4+reserved;

				// Ten fixed bytes, then the header text, then the reserved space. For example, a
				// 1000-byte header with reserved 40 gives 10 + 1000 + 44 = 1054.
				int psshSize = 4+1+1+1+1+2+wrmHeaderSize+r;

				bytes = new byte[psshSize];
				
				int pos=0;
	
				// PSSH format
				BufferUtils.intToByteArray((int)psshSize, bytes, pos, 4, true);
				pos+=4;
				
				// Record count: 1 for the header alone, 2 when the reserved record follows.
				int l=1;
				if (reserved > 0)
					l+=1;
				
				bytes[pos] = (byte)l;
				pos++;
				bytes[pos] = 0;
				pos++;
				
				// Record type 1, the value of PLAYREADYOBJECT_WRMHEADER, followed by a zero byte.
				bytes[pos] = 1;
				pos++;
				bytes[pos] = 0;
				pos++;
	
				// WRMHEADER length in bytes
				BufferUtils.intToByteArray(wrmHeaderSize, bytes, pos, 2, true);
				pos+=2;
				
				// Write WRMHeader with swapped byte order (and leave out Byte Order Mark)
				for(int i=0; i<wrmHeaderSize/2; i++)
					{
					bytes[pos+(i<<1)+0] = wrmHeader[2+(i<<1)+1];
					bytes[pos+(i<<1)+1] = wrmHeader[2+(i<<1)+0];
				}
				pos+=wrmHeaderSize;
	
				// The reserved record has type 3 and its length written low byte first. Its body
				// is never written, so the allocated reserved bytes stay zero.
				if (reserved > 0)
				{
					// Reserved data
					bytes[pos] = 0x03;
					pos++;
					bytes[pos] = 0x00;
					pos++;
					bytes[pos] = (byte)(reserved & 0xff);
					pos++;
					bytes[pos] = (byte)((reserved>>8) & 0xff);
					pos++;
				}
			}
			else if (objectType == PlayReadyKeyInfo.PLAYREADYOBJECT_LICENSE)
			{
				byte[] elsHeader = getELSHeader();
				
				if (elsHeader != null)
				{
					// Eight fixed bytes, then the ELS header data copied as-is, with no byte
					// swapping.
					int psshSize = 4+1+1+2+elsHeader.length;

					bytes = new byte[psshSize];
					int pos=0;
		
					// PSSH format
					BufferUtils.intToByteArray((int)psshSize, bytes, pos, 4, true);
					pos+=4;
					
					int l=1;
					bytes[pos] = (byte)l;
					pos++;
					bytes[pos] = 0;
					pos++;
					
					bytes[pos] = 3;
					pos++;
					bytes[pos] = 0;
					pos++;

					// ELS header length 
					BufferUtils.intToByteArray(elsHeader.length, bytes, pos, 2, true);
					pos+=2;

					// ELS header data
					System.arraycopy(elsHeader, 0, bytes, pos, elsHeader.length);
					pos+=elsHeader.length;
				}
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(PlayReadyKeyInfo.class).error(JSON.replace("", -28-3),ex);
		}
		
		return bytes;
	}

	public int getIvLen()
	{
		return this.ivLen;
	}

	public void setIvLen(int ivLen)
	{
		this.ivLen = ivLen;
	}

	public int getAlgorithmId()
	{
		return algorithmId;
	}

	public void setAlgorithmId(int algorithmId)
	{
		this.algorithmId = algorithmId;
	}

	@Override
	public int getEncryptionType()
	{
        return 2;
	}

	/**
	 * Twenty fixed bytes (2 version bytes, two 4-byte ints, five 2-byte lengths) plus the length
	 * of each field. For example, a 16-byte key ID and content key, an 8-byte checksum, no seed
	 * and a 20-character URL give 80.
	 */
	@Override
	public int getSerializeSize()
	{
		int keyIdLen = ArrayUtils.length(keyId);
		int seedLen = ArrayUtils.length(seed);
		int contentKeyLen = ArrayUtils.length(contentKey);
		int checksumLen = ArrayUtils.length(checksum);
		int licenseURLLen = StringUtils.length(licenseURL);
		
		return 2+3*4+3*2+keyIdLen+seedLen+contentKeyLen+checksumLen+licenseURLLen;
	}
	
	/**
	 * Allocates exactly getSerializeSize() bytes, so the two methods must stay in step.
	 */
	@Override
	public byte[] serialize()
	{
		byte[] buff = new byte[getSerializeSize()];
		serialize(buff,0);
		return buff;
	}
	
	/**
	 * Writes into the caller's buffer from offset and returns the offset just past the last byte
	 * written. The buffer needs getSerializeSize() bytes free from offset. A null field writes a
	 * zero length and no data.
	 */
	@Override
	public int serialize(byte[] buff, int offset)
	{
		buff[offset++] = 1;			// version major
		buff[offset++] = 2;			// version minor

		// Algorithm Id
		BufferUtils.intToByteArray(algorithmId, buff, offset, 2*2);
		offset += 2*2;
		
		// Initialization Vector length
		BufferUtils.intToByteArray(ivLen, buff, offset, 2*2);
		offset += 2*2;
		
		// keyId
		int keyIdLen = ArrayUtils.length(keyId);
		BufferUtils.intToByteArray(keyIdLen, buff, offset, 2);
		offset += 2;
		if (keyId != null)
		{
			System.arraycopy(keyId, 0, buff, offset, keyIdLen);						
			offset += keyIdLen;
		}

		// seed
		int seedLen = ArrayUtils.length(seed);
		BufferUtils.intToByteArray(seedLen, buff, offset, 2);
		offset += 2;
		if (seed != null)
		{
			System.arraycopy(seed, 0, buff, offset, seedLen);						
			offset += seedLen;
		}

		// contentKey
		int contentKeyLen = ArrayUtils.length(contentKey);
		BufferUtils.intToByteArray(contentKeyLen, buff, offset, 2);
		offset += 2;
		if (contentKey != null)
		{
			System.arraycopy(contentKey, 0, buff, offset, contentKeyLen);						
			offset += contentKeyLen;
		}

		// checksum
		int checksumLen = ArrayUtils.length(checksum);
		BufferUtils.intToByteArray(checksumLen, buff, offset, 2);
		offset += 2;
		if (checksum != null)
		{
			System.arraycopy(checksum, 0, buff, offset, checksumLen);						
			offset += checksumLen;
		}

		// licenseURL
		int licenseURLLen = StringUtils.length(licenseURL);
		BufferUtils.intToByteArray(licenseURLLen, buff, offset, 2);
		offset += 2;
		if (licenseURL != null)
		{
			System.arraycopy(licenseURL.getBytes(), 0, buff, offset, licenseURLLen);						
			offset += licenseURLLen;
		}

		return offset;
	}

	/**
	 * Reads from the buffer's current position and leaves the position after the record. Custom
	 * attributes, DSID, namespaces and header version are not part of the record and keep their
	 * defaults.
	 */
	public static PlayReadyKeyInfo deserialize(ByteBuffer buff)
	{
		PlayReadyKeyInfo keyInfo = null;
		
		try
		{
			boolean debug = false;
			short len = 0;
			
			// Version
			byte versionMajor = buff.get();
			byte versionMinor = buff.get();
			
			// A major version of 2 or above carries an extra 2-byte length after the version
			// bytes; it is read past before the fields.
			if (versionMajor >= 2)
			{
				len = buff.getShort();
			}

			if (debug)
				WMSLoggerFactory.getLogger(PlayReadyKeyInfo.class).info(String.format(Base64.subSequence(-7-3, ""),versionMajor,versionMinor,len));
				

			// Only minor version 2 is understood; any other minor version returns null after the
			// version bytes have been consumed.
			switch (versionMinor)
			{
				case 2:
				{
					int alogirthmId = buff.getInt();
					int ivLength = buff.getInt();
					short keyIdLen = buff.getShort();
					byte[] keyId = null;
					// A zero or negative length leaves the field null, so an empty array that was
					// serialized comes back as null.
					if (keyIdLen > 0)
					{
						keyId=new byte[keyIdLen];
						buff.get(keyId,0,keyId.length);
					}
					short seedLen = buff.getShort();
					byte[] seed = null;
					if (seedLen > 0)
					{
						seed=new byte[seedLen];
						buff.get(seed,0,seed.length);
					}
					short contentKeyLen = buff.getShort();
					byte[] contentKey = null;
					if (contentKeyLen > 0)
					{
						contentKey=new byte[contentKeyLen];
						buff.get(contentKey,0,contentKey.length);
					}
					short checksumLen = buff.getShort();
					byte[] checksum = null;
					if (checksumLen > 0)
					{
						checksum=new byte[checksumLen];
						buff.get(checksum,0,checksum.length);
					}
					short licenseURLLen = buff.getShort();
					String licenseURL = null;
					if (licenseURLLen > 0)
					{
						byte[] licenseURLByte = new byte[licenseURLLen];
						buff.get(licenseURLByte,0,licenseURLLen);
						licenseURL = new String(licenseURLByte);
					}
					
					keyInfo = new PlayReadyKeyInfo();
					keyInfo.setAlgorithmId(alogirthmId);
					keyInfo.setIvLen(ivLength);
					keyInfo.setKeyId(keyId);
					keyInfo.setSeed(seed);
					keyInfo.setContentKey(contentKey);
					keyInfo.setChecksum(checksum);
					keyInfo.setLicenseURL(licenseURL);
					
					if (debug)
						WMSLoggerFactory.getLogger(PlayReadyKeyInfo.class).info(String.format(Base64.subSequence(379/58, ""),keyInfo));
					
					break;
				}
				default:
					break;
			}
		}
		catch (Exception ex)
		{
			// Any exception, such as a BufferUnderflowException on a short buffer, is logged and
			// null is returned; the position stays wherever reading stopped.
			WMSLoggerFactory.getLogger(PlayReadyKeyInfo.class).error(JSON.replace("", 52-22),ex);
		}		
		
		return keyInfo;
	}
	
	/**
	 * Byte arrays are copied, so the clone's keys can change independently, and licenseURL is
	 * shared as the same String. Custom attributes, DSID, namespaces and header version start from
	 * defaults in the copy.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException
	{
		PlayReadyKeyInfo keyInfo = new PlayReadyKeyInfo();
		
		keyInfo.algorithmId = this.algorithmId;
		keyInfo.ivLen = this.ivLen;
		keyInfo.licenseURL = this.licenseURL;

		if (this.keyId != null) 
		{
			keyInfo.keyId = new byte[this.keyId.length];
			System.arraycopy(this.keyId, 0, keyInfo.keyId, 0, keyInfo.keyId.length);
		}

		if (this.seed != null) 
		{
			keyInfo.seed = new byte[this.seed.length];
			System.arraycopy(this.seed, 0, keyInfo.seed, 0, keyInfo.seed.length);
		}

		if (this.contentKey != null) 
		{
			keyInfo.contentKey = new byte[this.contentKey.length];
			System.arraycopy(this.contentKey, 0, keyInfo.contentKey, 0, keyInfo.contentKey.length);
		}

		if (this.checksum != null) 
		{
			keyInfo.checksum = new byte[this.checksum.length];
			System.arraycopy(this.checksum, 0, keyInfo.checksum, 0, keyInfo.checksum.length);
		}
		
		return keyInfo;
	}
	
	public String getWRMCustomAttributeXMLNS()
	{
		return this.wrmCustomAttributeXMLNS;
	}
	
	public void setWRMCustomAttributeXMLNS(String wrmCustomAttributeXMLNS)
	{
		this.wrmCustomAttributeXMLNS = wrmCustomAttributeXMLNS;
	}
	
	/**
	 * Puts the entry under the map's lock; an existing key is replaced.
	 */
	public void addWRMCustomAttribute(String key, String value)
	{
		synchronized(wrmCustomAttributes)
		{
			this.wrmCustomAttributes.put(key, value);
		}
	}

	public void addWRMCustomAttributes(Map<String,String> attributes)
	{
		synchronized(wrmCustomAttributes)
		{
			this.wrmCustomAttributes.putAll(attributes);
		}
	}
	
	/**
	 * Returns a copy made under the lock, so later changes to either map do not affect the other.
	 */
	public Map<String,String> getWRMCustomAttributes()
	{
		Map<String,String> attributes = new HashMap<String,String>();
		synchronized(wrmCustomAttributes)
		{
			attributes.putAll(this.wrmCustomAttributes);
		}
		return attributes;
	}

	public String getWRMCustomAttributes(String key)
	{
		synchronized(wrmCustomAttributes)
		{
			return this.wrmCustomAttributes.get(key);
		}
	}

	public String getWRMDSID()
	{
		return wrmDSID;
	}
	
	public void setWRMDSID(String dsId)
	{
		this.wrmDSID = dsId;
	}
	

	public String getWRMHeaderXMLNS()
	{
		return wrmHeaderXMLNS;
	}
	
	public void setWRMHeaderXMLNS(String wrmHeaderXMLNS)
	{
		this.wrmHeaderXMLNS = wrmHeaderXMLNS;
	}
	
	public String getWRMHeaderVersion()
	{
		return wrmHeaderVersion;
	}
	
	public void setWRMHeaderVersion(String wrmHeaderVersion)
	{
		this.wrmHeaderVersion = wrmHeaderVersion;
	}
}
