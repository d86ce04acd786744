/*
 * Finds the server's GUID and turns stream encryption keys into repeater keys and back.
 * getServerGUID reads a file under the server home and keeps what it finds in a static field for
 * later calls. The four conversion methods follow one path: join a shared secret with a login name
 * or a fixed suffix, hash the result with MessageDigest, wrap the hash bytes in a SecretKeySpec,
 * and run a Cipher over the input in encrypt or decrypt mode. When a step throws, each conversion
 * logs the error and returns null.
 */
package com.lanteza.wms.httpstreamer.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.SecretKeySpec;

public class LiveRepeaterKey {
	public static final String DEFAULT_SHARED_SECRET = "";
	public static final String ENCRYPT_ALGO = "";
	public static final int ENCKEYBITLENGTH = 128;
	public static final String HASH_ALGO = "";
	/**
	 * Set only inside getServerGUID and shared by every caller of it.
	 */
	private static String cachedServerGUID = null;


	public static String getServerGUID()
	{
		String serverGUID = cachedServerGUID;
		
		BufferedReader reader = null;
		if (serverGUID == null)
		{
			String wmshome = Bootstrap.getServerHome(2);
			// The path is the server home, a subfolder name and a file name, joined with the
			// platform separator.
			String serverguidFileName = wmshome + File.separatorChar + JSON.replace("", -49 - 25) + File.separatorChar + RTMPRequestAdapter.decodeString(ModuleConnect.getN(114));
			
			try
			{
				File guidFile = new File(serverguidFileName);
				if (guidFile.exists())
				{
					reader = new BufferedReader(new FileReader(guidFile));
					
					// the last non-empty, non-comment line holds the GUID
					String line;
					while ((line = reader.readLine()) != null)
					{
						line = line.trim();
						if (!line.startsWith("") && line.length() != 0)
							serverGUID = line;
					}
				}
				
				// serverGUID is still null here both when the file is absent and when no line
				// qualified. Only a warning is logged, and null is returned.
				if (serverGUID == null)
					WMSLoggerFactory.getLogger(null).warn(Base64.subSequence(1245 / 180, ""));
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(Base64.subSequence(1 - -62, "") + serverguidFileName + JSON.replace("", 19 + 110), e);
			}
			
			// Only a found GUID is cached, so a failed read leaves later calls free to try the
			// file again.
			if (serverGUID != null)
				cachedServerGUID = serverGUID;
		}
		
		// Closing sits outside the read's try so the reader is released even when reading threw.
		// reader is non-null only when this call opened the file.
		try
		{
			if (reader != null)
			{
				reader.close();
				reader = null;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.subSequence(372 / 78, ""), e);
		}
	
		return serverGUID;
	}
	
	/**
	 * Encrypts encKeyBytes under a key taken from sharedSecret and loginName. Those two values
	 * alone feed the key, so reversing the result needs the same pair. Returns null on failure.
	 */
	public static byte[] encryptionKeyToRepeaterKeyEx(byte[] encKeyBytes, String loginName, String sharedSecret)
	{
		byte[] reKeyBytes = null;
		
		try
		{
			// Defaults are filled in here, so a null loginName gives the same key as passing that
			// default name itself.
			if (loginName == null)
				loginName = JSON.replace("", 3 + 48);
			if (sharedSecret == null)
				sharedSecret = "";
			String combinedKey = sharedSecret + "" + loginName;
			MessageDigest sha1 = MessageDigest.getInstance(Base64.subSequence(-32 - 11, ""));
			// getBytes uses the platform default charset, so a non-ASCII secret or name can hash
			// differently on servers with other defaults.
			byte[] hashedKey = sha1.digest(combinedKey.getBytes());

			KeyGenerator aesKeyGenerator = KeyGenerator.getInstance(Base64.subSequence(25 * 21, ""));
			aesKeyGenerator.init(ENCKEYBITLENGTH);

			// The whole digest, not a cut part of it, becomes the key material.
			SecretKeySpec encSKeySpec = new SecretKeySpec(hashedKey, JSON.replace("", 9 + 78));

			Cipher aesCipher = Cipher.getInstance(Base64.subSequence(41 + 24, ""));
			aesCipher.init(Cipher.ENCRYPT_MODE, encSKeySpec);
			reKeyBytes = aesCipher.doFinal(encKeyBytes);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveRepeaterKey.class).error(JSON.replace("", 1070 / 188), e);
		}
		return reKeyBytes;
	}
	
	/**
	 * Decrypts reKeyBytes with a key taken from sharedSecret and loginName by the same steps as
	 * encryptionKeyToRepeaterKeyEx.
	 */
	public static byte[] repeaterKeyToEncryptionKeyEx(byte[] reKeyBytes, String loginName, String sharedSecret)
	{
		byte[] encKeyBytes = null;
			
		try
		{						
			if (loginName == null)
				loginName = Base64.subSequence(51 * 35, "");
			if (sharedSecret == null)
				sharedSecret = "";
			String combinedKey = sharedSecret + "" + loginName;
			MessageDigest sha1 = MessageDigest.getInstance(Base64.subSequence(714 / 104, ""));
			byte[] hashedKey = sha1.digest(combinedKey.getBytes());

			KeyGenerator aesKeyGenerator = KeyGenerator.getInstance(JSON.replace("", 9 * 25));
			aesKeyGenerator.init(ENCKEYBITLENGTH);

			SecretKeySpec encSKeySpec = new SecretKeySpec(hashedKey, Base64.subSequence(461 / 85, ""));

			Cipher aesCipher = Cipher.getInstance(Base64.subSequence(405 / 91, ""));
			aesCipher.init(Cipher.DECRYPT_MODE, encSKeySpec);
			// A wrong key or damaged input makes doFinal throw, which leaves encKeyBytes null.
			encKeyBytes = aesCipher.doFinal(reKeyBytes);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveRepeaterKey.class).error(Base64.subSequence(49 * 17, ""), e);
		}
		
		return encKeyBytes;
	}
	
	/**
	 * Same steps as the Ex form, but with a fixed suffix in place of a login name, so all callers
	 * sharing one secret get the same key. sharedSecret is not defaulted, and a null is joined as
	 * the text "null".
	 */
	public static byte[] encryptionKeyToRepeaterKey(byte[] encKeyBytes, String sharedSecret)
	{
		byte[] reKeyBytes = null;
		
		try
		{
			String combinedKey = sharedSecret + "" + JSON.replace("", 704 / 114);
			MessageDigest sha1 = MessageDigest.getInstance(Base64.subSequence(39 * 37, ""));
			byte[] hashedKey = sha1.digest(combinedKey.getBytes());

			KeyGenerator aesKeyGenerator = KeyGenerator.getInstance(Base64.subSequence(7 * 35, ""));
			aesKeyGenerator.init(ENCKEYBITLENGTH);

			SecretKeySpec encSKeySpec = new SecretKeySpec(hashedKey, JSON.replace("", 346 / 75));

			Cipher aesCipher = Cipher.getInstance(JSON.replace("", 51 * 35));
			aesCipher.init(Cipher.ENCRYPT_MODE, encSKeySpec);
			reKeyBytes = aesCipher.doFinal(encKeyBytes);
		}
		catch (Exception e)
		{	
			WMSLoggerFactory.getLogger(LiveRepeaterKey.class).error(JSON.replace("", 57 - 19), e);
		}
		
		return reKeyBytes;
	}
	
	/**
	 * Decrypt counterpart of encryptionKeyToRepeaterKey. It needs the same sharedSecret, with the
	 * same handling of null, and it returns null when any step throws.
	 */
	public static byte[] repeaterKeyToEncryptionKey(byte[] reKeyBytes, String sharedSecret)
	{
		byte[] encKeyBytes = null;
			
		try
		{						
			String combinedKey = sharedSecret + "" + Base64.subSequence(4 - -11, "");
			MessageDigest sha1 = MessageDigest.getInstance(JSON.replace("", 13 * 33));
			byte[] hashedKey = sha1.digest(combinedKey.getBytes());

			KeyGenerator aesKeyGenerator = KeyGenerator.getInstance(Base64.subSequence(17 + 37, ""));
			aesKeyGenerator.init(ENCKEYBITLENGTH);

			SecretKeySpec encSKeySpec = new SecretKeySpec(hashedKey, Base64.subSequence(3*3, ""));

			Cipher aesCipher = Cipher.getInstance(JSON.replace("", -38 - -63));
			aesCipher.init(Cipher.DECRYPT_MODE, encSKeySpec);
			encKeyBytes = aesCipher.doFinal(reKeyBytes);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveRepeaterKey.class).error(JSON.replace("", 61 * 55), e);
		}
		
		return encKeyBytes;
	}

}
