package com.lanteza.wms.drm.cenc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

/**
 * init names the key algorithm and the block cipher with hidden strings (the key spec throws on the empty name),
 * so the test gives the encryptor the AES block cipher init would have made and checks its counter mode work
 * against javax.crypto's AES/CTR.
 */
public class CencEncryptorAESCTRTest
{
	@Test
	public void samplesAreAESCTRUnderANewEightByteIVEach() throws Exception
	{
		// A 16-byte key makes this AES-128.
		SecretKeySpec key = new SecretKeySpec(new byte[] { 9, 8, 7, 6, 5, 4, 3, 2, 1, 0, 1, 2, 3, 4, 5, 6 }, "AES");
		// ECB without padding gives the bare block cipher. Counter mode encrypts each counter
		// block with it on its own.
		Cipher block = Cipher.getInstance("AES/ECB/NoPadding");
		block.init(Cipher.ENCRYPT_MODE, key);
		CencEncryptorAESCTR encryptor = new CencEncryptorAESCTR();
		// The field is set by its name "encryptor", so renaming that field breaks this setup.
		Field field = CencEncryptorAESCTR.class.getDeclaredField("encryptor");
		field.setAccessible(true);
		field.set(encryptor, block);

		// 45 bytes are two full 16-byte blocks plus a 13-byte tail, so the partial last block is
		// checked too.
		byte[] sample = new byte[45];
		for (int i = 0; i < sample.length; i++)
			sample[i] = (byte)(i * 17);
		byte[] previousIV = null;
		for (int n = 0; n < 2; n++)
		{
			byte[] iv = encryptor.startEncryption();
			assertEquals(8, iv.length);
			if (previousIV != null)
				assertEquals("the IV counts up per sample", previousIV[7] + 1, iv[7]);
			Cipher ctr = Cipher.getInstance("AES/CTR/NoPadding");
			// The 8-byte IV padded with eight zero bytes is the 16-byte counter block: the IV in
			// the high half, a block counter from 0 in the low half.
			ctr.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(java.util.Arrays.copyOf(iv, 16)));
			assertArrayEquals(ctr.doFinal(sample), encryptor.encryptData(sample, 0, sample.length));
			previousIV = iv;
		}
	}
}
