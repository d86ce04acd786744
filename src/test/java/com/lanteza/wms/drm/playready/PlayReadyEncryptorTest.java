package com.lanteza.wms.drm.playready;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;

import java.lang.reflect.Field;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

/**
 * init names the key algorithm and the cipher with hidden strings (the key spec throws on the empty name), so the
 * tests give the encryptor the AES key and the AES/CBC cipher init would have made for algorithm 2 (CBC).
 */
public class PlayReadyEncryptorTest
{
	private static PlayReadyEncryptor cbcEncryptor(SecretKeySpec key) throws Exception
	{
		PlayReadyEncryptor encryptor = new PlayReadyEncryptor();
		encryptor.setAlgorithmId(PlayReadyKeyInfo.ALGORITHMID_CBC);
		set(encryptor, "cipherKey", key);
		set(encryptor, "cipher", Cipher.getInstance("AES/CBC/NoPadding"));
		return encryptor;
	}

	private static void set(PlayReadyEncryptor encryptor, String name, Object value) throws Exception
	{
		Field field = PlayReadyEncryptor.class.getDeclaredField(name);
		field.setAccessible(true);
		field.set(encryptor, value);
	}

	@Test
	public void cbcSampleDecryptsWithTheIvGivenToStartDecrypt() throws Exception
	{
		SecretKeySpec key = new SecretKeySpec(new byte[] { 9, 8, 7, 6, 5, 4, 3, 2, 1, 0, 1, 2, 3, 4, 5, 6 }, "AES");
		byte[] iv = new byte[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16 };
		byte[] sample = new byte[40];
		for (int i = 0; i < sample.length; i++)
			sample[i] = (byte)(i * 17);

		PlayReadyEncryptor encryptor = cbcEncryptor(key);
		encryptor.startEncrypt(iv);
		byte[] buf = encryptor.encryptChunk(sample, 0, sample.length);
		assertFalse(Arrays.equals(sample, buf));

		PlayReadyEncryptor decryptor = cbcEncryptor(key);
		decryptor.startDecrypt(iv);
		decryptor.decryptChunk(buf, 0, buf.length);
		assertArrayEquals(sample, buf);
	}
}
