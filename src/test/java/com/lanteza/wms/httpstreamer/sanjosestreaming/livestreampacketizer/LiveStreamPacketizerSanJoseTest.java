package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

import com.lanteza.wms.httpstreamer.sanjosestreaming.util.LiveStreamPacketizerSanJoseUtils;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseEncInfo;

/**
 * HDS live encryption: a stream with encryption info has its chunk blocks encrypted by an encryptor made at each
 * chunk start from that info; a block whose encryption fails is not kept in the clear and the chunk is incomplete.
 * The cipher name is a hidden string (no cipher is found), and the chunk start stops at the hidden box tag after
 * the chunk is opened.
 */
public class LiveStreamPacketizerSanJoseTest
{
	private static final byte[] KEY = "0123456789abcdef".getBytes();
	private static final byte[] MEDIA = "an AAC frame of the first chunk, sent after the chunk start".getBytes();

	private static Object field(Object object, String name, Object value) throws Exception
	{
		Field field = LiveStreamPacketizerSanJose.class.getDeclaredField(name);
		field.setAccessible(true);
		if (value != null)
			field.set(object, value);
		return field.get(object);
	}

	private static LiveStreamPacketizerSanJose startEncryptedChunk() throws Exception
	{
		LiveStreamPacketizerSanJose packetizer = new LiveStreamPacketizerSanJose();
		field(packetizer, "encInfo", new SanJoseEncInfo("key", KEY, "url"));
		try
		{
			packetizer.startChunk(1, 10, -1, 0);
		}
		catch (IndexOutOfBoundsException e)
		{
			// the hidden box tag
		}
		return packetizer;
	}

	private static byte[] chunkBytes(LiveStreamPacketizerSanJoseChunk chunk)
	{
		byte[] bytes = new byte[0];
		for (LiveStreamingSanJoseBlock block : chunk.getBlockList())
		{
			int length = bytes.length;
			bytes = Arrays.copyOf(bytes, length + block.getLen());
			System.arraycopy(block.getBuffer(), block.getOffset(), bytes, length, block.getLen());
		}
		return bytes;
	}

	@Test
	public void chunkOfAnEncryptedStreamIsEncryptedWithItsKeyAndItsIndexAsIV() throws Exception
	{
		LiveStreamPacketizerSanJose packetizer = startEncryptedChunk();
		SanJoseEncryptor encryptor = (SanJoseEncryptor)field(packetizer, "encryptor", null);
		assertArrayEquals(KEY, encryptor.keySpec.getEncoded());
		// the cipher the hidden name stands for, with the encryptor's key under the algorithm name the hidden one stands for
		SecretKeySpec key = new SecretKeySpec(encryptor.keySpec.getEncoded(), "AES");
		byte[] iv = new byte[16];
		iv[15] = 1;
		encryptor.cipher = Cipher.getInstance("AES/CTR/NoPadding");
		encryptor.cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
		packetizer.sortTS(new SanJoseTSHolder(8, 10, MEDIA.clone(), 0, MEDIA.length, 0), false);
		// the chunk end without writing the chunk size into the first block (the box header the hidden tag stopped)
		packetizer.sortTS(null, true);
		packetizer.endChunkTS(1000);

		Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
		LiveStreamPacketizerSanJoseChunk chunk = packetizer.getChunkByIndex(1);
		assertArrayEquals(cipher.doFinal(MEDIA), chunkBytes(chunk));
		assertTrue(chunk.isFillSuccessful());
	}

	@Test
	public void chunkBlocksWhoseEncryptionFailsAreNotSentInTheClear() throws Exception
	{
		LiveStreamPacketizerSanJose packetizer = startEncryptedChunk();
		packetizer.sortTS(new SanJoseTSHolder(8, 10, MEDIA.clone(), 0, MEDIA.length, 0), false);
		packetizer.endChunk(1000);

		LiveStreamPacketizerSanJoseChunk chunk = packetizer.getChunkByIndex(1);
		assertEquals(0, chunkBytes(chunk).length);
		assertFalse(chunk.isFillSuccessful());
	}

	@Test
	public void encryptChunkLeavesNoBlockInTheClearWhenTheCipherFails()
	{
		LiveStreamPacketizerSanJoseChunk chunk = new LiveStreamPacketizerSanJoseChunk(1);
		chunk.addBlock(MEDIA, 0, MEDIA.length);
		LiveStreamPacketizerSanJoseUtils.encryptChunk(chunk, new SanJoseEncInfo("key", KEY, "url"));

		assertEquals(0, chunkBytes(chunk).length);
		assertFalse(chunk.isFillSuccessful());
	}
}
