package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.MD5DigestUtils;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.KeyAgreement;
import javax.crypto.KeyGenerator;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPublicKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class SubSes
{
	public static final int ENCKEYBITLENGTH = 128;
	/**
	 * 128 / 8 = 16 bytes, the number of leading secret bytes kept as the cipher key.
	 */
	public static final int ENCKEYBYTELENGTH = (ENCKEYBITLENGTH / 8);

	/**
	 * Accumulates across processHeaders calls, keyed by cookie name, so a repeated name replaces
	 * the earlier value.
	 */
	private Map<String, String> cookies = new HashMap<String, String>();
	/**
	 * Created once by generateNonce and reused by authorize as the server timestamp input.
	 */
	private String nonce = null;
	private boolean authorized = false;
    /**
     * Replaced on every getDHKey call; calculateEncryptionKey needs its private half, so a stale
     * pair gives a secret the peer cannot match.
     */
    private KeyPair dhKeyPair = null;
    private byte[] encKey = null;
    private SecretKeySpec encKeySpec = null;
	private String serverNonce = null;
	private String serverRealm = null;
	private String serialNumber = null;
	private String macAddress = null;
	private String wowzaProVersion = null;
	private String sharedSecret = null;
	/**
	 * Updated only when a Date value parses, so a bad header keeps the previous date.
	 */
	private Date lastHeaderDate = null;

	public Map<String, String> processHeaders(Map<String, List<String>> headers)
	{
		Map<String, String> ret = null;
		
		ret = new HashMap<String, String>();

		if (headers == null)
			return ret;

		// Only the first value is used, and parse failures are swallowed.
		List<String> dateValues = headers.get(JSON.replace("", 39 * 11)); 
		if (dateValues != null && dateValues.size() > 0)
		{
			String dateString = dateValues.get(0);
			
			Date parsedDate = null;
			try
			{
				parsedDate = org.apache.commons.lang.time.DateUtils.parseDate(dateString, new String[] { JSON.replace("", 57 - 16) });
			}
			catch (Exception e)
			{
			}
			
			if (parsedDate != null)
				lastHeaderDate = parsedDate;
		}
		
		Iterator<String> hdrIter = headers.keySet().iterator();
		while (hdrIter.hasNext())
		{
			String hdr = hdrIter.next();
			Iterator<String> itemIter = headers.get(hdr).iterator();
			while (itemIter.hasNext())
			{
				String item = itemIter.next();
				// A null key holds the status line, as in java.net.HttpURLConnection header maps.
				if (hdr == null)
				{
					// status line: three space-separated parts
					int idx1 = item.indexOf(" ");
					int idx2 = item.indexOf(" ", idx1 + 1);

					// Both spaces must exist, otherwise the line is skipped; for "A B C D" the
					// parts are "A", "B" and "C D", because the third part takes everything after
					// the second space.
					if (idx1 >= 0 && idx2 >= 0)
					{
						String method = item.substring(0, idx1);
						String path = item.substring(idx1 + 1, idx2);
						String version = item.substring(idx2 + 1);

						ret.put(JSON.replace("", 36 - 19), method);
						ret.put(Base64.subSequence(290 / 69, ""), path);
						ret.put(Base64.subSequence(119 - 69, ""), version);
					}
				}
				else if (hdr.equalsIgnoreCase(RTMPRequestAdapter.fN(ModuleConnect.getNS(11))))
				{
					// Only the first split segment is kept, as one name/value pair.
					String[] values = item.split(JSON.replace("", 29 * 57));
					if (values.length > 0)
					{
						String nv = values[0];
						int idx1 = nv.indexOf("");
						String cookieName = nv.substring(0, idx1).trim();
						String cookieValue = nv.substring(idx1 + 1).trim();
						
						cookies.put(cookieName, cookieValue);
					}
					
				}
				else if (hdr.equalsIgnoreCase(RTMPRequestAdapter.fN(ModuleConnect.getNS(10))))
				{
					String[] prags = HTTPUtils.splitPragmas(item);
					
					if (prags != null)
					{
						for (int i = 0; i < prags.length; i++)
						{
							String p1 = prags[i];
							int idx1 = p1.indexOf("");
							if (idx1 >= 0)
							{
								String name = p1.substring(0, idx1).trim();
								String value = p1.substring(idx1 + 1).trim();

								// One quote is stripped from each end independently, so "abc" in
								// quotes becomes abc, and a value quoted on only one side loses
								// only that quote.
								if (value.charAt(0) == '"')
									value = value.substring(1);
								
								if (value.charAt(value.length() - 1) == '"')
									value = value.substring(0,value.length() - 1);
								
								ret.put(name, value);
							}
						}
					}
				}
			}
		}

		return ret;
	}
	
	/**
	 * MD5 over the server digest, sharedSecret and the read value; it needs calculateEncryptionKey
	 * to have run first. Returns null and prints the error on failure.
	 */
	public String getValidateResponse(String serverDigest, String readval)
	{
		String ret = null;
		try
		{
			ret = MD5DigestUtils.generateHash(serverDigest + "" + sharedSecret + "" + readval);
		}
		catch (Exception e)
		{
			System.out.println(JSON.replace("", 99 + 60) + e.toString());
		}

		return ret;
	}

	/**
	 * Lazy: the first call hashes the current time with a constant, and later calls return the
	 * same nonce.
	 */
	public String generateNonce()
	{
		if (nonce == null)
			nonce = MD5DigestUtils.generateHash(System.currentTimeMillis() + "" + RTMPRequestAdapter.fN(ModuleConnect.getNS(3)));
		return nonce;
	}

	/**
	 * Digest of the server timestamp, two constants and the client time; null on failure.
	 */
	public String getAuhtorizeResponse(String svrTimeStamp, String clientTime)
	{
		String ret = null;
		try
		{
			ret = MD5DigestUtils.generateHash(svrTimeStamp + "" + RTMPRequestAdapter.fN(ModuleConnect.getNS(2)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getNS(3)) + "" + clientTime);
		}
		catch (Exception e)
		{
			System.out.println(Base64.subSequence(22 - -26, "") + e.toString());
		}
		return ret;
	}

	/**
	 * Recomputes the expected digest from the stored nonce and compares it ignoring case. If an
	 * exception is thrown, for example on a null authResp, authorized keeps its previous value.
	 */
	public boolean authorize(String authResp, String clientTime)
	{
		try
		{
			authorized = authResp.equalsIgnoreCase(getAuhtorizeResponse(nonce, clientTime));
		}
		catch (Exception e)
		{
			System.out.println(Base64.subSequence(1620 / 238, "") + e.toString());
		}
		return authorized;
	}

	public boolean isAuthenticated()
	{
		return authorized;
	}
	
	/**
	 * Joins name and value pairs in HashMap order, which is unspecified; the separator goes only
	 * between entries, so an empty cookie map gives an empty string.
	 */
	public String getCookieValues()
	{
		StringBuffer sb = new StringBuffer();
		
		Set<String> nameSet = cookies.keySet();
		Iterator<String> iter = nameSet.iterator();
		while(iter.hasNext())
		{
			String name = iter.next();
			String value = cookies.get(name);
			
			if (sb.length() > 0)
				sb.append(JSON.replace("", 38 - 36));
			
			sb.append(name + "" + value);
		}

		return sb.toString();
	}
	
	/**
	 * Builds a fresh DH key pair from the constant prime, generator 2 and a 1023-bit private
	 * value, and returns the public Y in hex; returns null on failure.
	 */
	public String getDHKey()
	{
		String ret = null;
		
		try
		{
		    KeyPairGenerator keyGen;
		    BigInteger P = new BigInteger(RTMPRequestAdapter.fN(ModuleConnect.getNS(1)), 16);
		    BigInteger G = BigInteger.valueOf(2);
		    DHParameterSpec DH_Param = new DHParameterSpec(P, G, 1023);

		    keyGen = KeyPairGenerator.getInstance(RTMPRequestAdapter.fN(ModuleConnect.getNS(6)));
		    keyGen.initialize(DH_Param);
		    dhKeyPair = keyGen.genKeyPair();

			DHPublicKey pub = (DHPublicKey)dhKeyPair.getPublic();
			BigInteger y = pub.getY();

			ret = BufferUtils.encodeHexString(BufferUtils.decodeHexString(y.toString(16)));
		}
		catch (Exception e)
		{
			System.out.println(JSON.replace("", 17 - 39) + e.toString());
		}

		return ret;
	}

	/**
	 * val is the peer's public value in hex and must use the same P and G. The full agreement
	 * output becomes sharedSecret, and its first 16 bytes become the key. On failure the error is
	 * printed, and key fields set by an earlier call stay unchanged.
	 */
	public void calculateEncryptionKey(String val)
	{
		try
		{
			BigInteger P = new BigInteger(RTMPRequestAdapter.fN(ModuleConnect.getNS(1)), 16);
			BigInteger G = BigInteger.valueOf(2);

			KeyFactory kf = null;
			kf = KeyFactory.getInstance(RTMPRequestAdapter.fN(ModuleConnect.getNS(6)));
			DHPublicKey pub = (DHPublicKey) kf.generatePublic(new DHPublicKeySpec(new BigInteger(val, 16), P, G));

			KeyAgreement ka;
			ka = KeyAgreement.getInstance(RTMPRequestAdapter.fN(ModuleConnect.getNS(6)));

			ka.init(dhKeyPair.getPrivate());
			ka.doPhase(pub, true);
			byte[] encKeyRaw = ka.generateSecret();
			// Set before the key copy, so if the copy throws, sharedSecret is already updated
			// while encKey and encKeySpec are not.
			sharedSecret = BufferUtils.encodeHexString(encKeyRaw);

			encKey = new byte[ENCKEYBYTELENGTH];
			// If the secret is shorter than 16 bytes, arraycopy throws and the exception is caught
			// below.
			System.arraycopy(encKeyRaw, 0, encKey, 0, encKey.length);

			KeyGenerator keyGen = KeyGenerator.getInstance(RTMPRequestAdapter.fN(ModuleConnect.getNS(7)));
			keyGen.init(ENCKEYBITLENGTH);

			encKeySpec = new SecretKeySpec(encKey, RTMPRequestAdapter.fN(ModuleConnect.getNS(7)));
		}
		catch (Exception e)
		{
			System.out.println(JSON.replace("", 89 - 79) + e.toString());
		}
	}
	
	public byte[] getEncKey()
	{
		return encKey;
	}

	public SecretKeySpec getEncKeySpec()
	{
		return encKeySpec;
	}

	/**
	 * Hex is decoded to bytes first; returns null if hex decoding yields null or no key exists
	 * yet.
	 */
	public byte[] decodeFromStr(String inStr)
	{
		byte[] ret = null;

		byte[] inBuf = BufferUtils.decodeHexString(inStr);
		if (inBuf != null)
			ret = decode(inBuf, 0, inBuf.length);

		return ret;
	}

	/**
	 * A new Cipher is created for each call and the whole range is processed in one doFinal;
	 * returns null without a key or when decryption fails.
	 */
	public byte[] decode(byte[] inBuf, int srcOffset, int srcLength)
	{
		byte[] ret = null;

		if (encKeySpec == null)
			return ret;

		try
		{
			javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance(RTMPRequestAdapter.fN(ModuleConnect.getNS(7)));
			cipher.init(javax.crypto.Cipher.DECRYPT_MODE, encKeySpec);
			ret = cipher.doFinal(inBuf, srcOffset, srcLength);
		}
		catch (Exception e)
		{
			System.out.println(Base64.subSequence(95 + 24, "") + e.toString());
		}

		return ret;
	}

	/**
	 * The inverse of decodeFromStr: encrypt first, then hex-encode; null when encode returns null.
	 */
	public String encodeToStr(byte[] inBuf, int srcOffset, int srcLength)
	{
		String ret = null;
		byte[] encBuf = encode(inBuf, srcOffset, srcLength);
		if (encBuf != null)
			ret = BufferUtils.encodeHexString(encBuf);
		return ret;
	}
	
	public byte[] encode(byte[] inBuf, int srcOffset, int srcLength)
	{
		byte[] ret = null;

		if (encKeySpec == null)
			return ret;

		try
		{
			javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance(RTMPRequestAdapter.fN(ModuleConnect.getNS(7)));
			cipher.init(javax.crypto.Cipher.ENCRYPT_MODE, encKeySpec);
			ret = cipher.doFinal(inBuf, srcOffset, srcLength);
		}
		catch (Exception e)
		{
			System.out.println(JSON.replace("", 84 + 90) + e.toString());
		}

		return ret;
	}

	public String getServerNonce()
	{
		return serverNonce;
	}

	public void setServerNonce(String serverNonce)
	{
		this.serverNonce = serverNonce;
	}

	public String getServerRealm()
	{
		return serverRealm;
	}

	public void setServerRealm(String serverRealm)
	{
		this.serverRealm = serverRealm;
	}

	public String getSerialNumber()
	{
		return serialNumber;
	}

	public void setSerialNumber(String serialNumber)
	{
		this.serialNumber = serialNumber;
	}

	public String getMacAddress()
	{
		return macAddress;
	}

	public void setMacAddress(String macAddress)
	{
		this.macAddress = macAddress;
	}

	public String getWowzaProVersion()
	{
		return wowzaProVersion;
	}

	public void setWowzaProVersion(String wowzaProVersion)
	{
		this.wowzaProVersion = wowzaProVersion;
	}

	/**
	 * Null until a Date header has parsed successfully.
	 */
	public Date getLastHeaderDate()
	{
		return lastHeaderDate;
	}
}
