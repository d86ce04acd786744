package com.lanteza.wms.httpstreamer.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoPacketHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoPacketizerLive;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncryptorAES128;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncryptorSampleAES;
import com.lanteza.wms.media.h264.H264Utils;

/**
 * The HLS encryptors name their key algorithm and cipher with hidden strings (init(encInfo, position) throws on the
 * empty key algorithm, the base init finds no cipher), so the tests hand the base init its key and the cipher the
 * names stand for, and check the encryptors' own work (IV, chunk joining, the SAMPLE-AES pattern) against javax.crypto.
 */
public class HLSEncryptorsTest
{
	private static final SecretKeySpec KEY = new SecretKeySpec(bytes(16, 3), "AES");

	private static byte[] bytes(int length, int step)
	{
		byte[] data = new byte[length];
		for (int i = 0; i < length; i++)
			data[i] = (byte)(1 + (i * step) % 250);
		return data;
	}

	private static byte[] cbc(String padding, IvParameterSpec iv, byte[] data) throws Exception
	{
		Cipher cipher = Cipher.getInstance("AES/CBC/" + padding);
		cipher.init(Cipher.ENCRYPT_MODE, KEY, iv);
		return cipher.doFinal(data);
	}

	private static void giveCipher(EncryptorAES128 encryptor, String padding) throws Exception
	{
		assertNull("the hidden cipher name finds no cipher", encryptor.cipher);
		encryptor.cipher = Cipher.getInstance("AES/CBC/" + padding);
		encryptor.cipher.init(Cipher.ENCRYPT_MODE, encryptor.key, encryptor.paramSpec);
	}

	@Test
	public void aes128ChunkUsesTheSequenceNumberAsIVAndJoinsItsPieces() throws Exception
	{
		CupertinoEncryptorAES128 encryptor = new CupertinoEncryptorAES128();
		encryptor.init(new CupertinoEncInfo("key", KEY.getEncoded(), "url"), 7, KEY);
		byte[] iv = new byte[16];
		iv[15] = 7;
		assertArrayEquals(iv, encryptor.paramSpec.getIV());
		giveCipher(encryptor, "PKCS5Padding");

		byte[] chunk = bytes(100, 5);
		byte[] first = encryptor.encryptChunk(chunk, 0, 40, false);
		byte[] last = encryptor.encryptChunk(chunk, 40, 60, true);
		byte[] joined = Arrays.copyOf(first, first.length + last.length);
		System.arraycopy(last, 0, joined, first.length, last.length);
		assertArrayEquals(cbc("PKCS5Padding", new IvParameterSpec(iv), chunk), joined);
	}

	@Test
	public void sampleAESEncryptsEveryTenthVideoBlockAfterTheHeaderAndAllWholeAudioBlocks() throws Exception
	{
		CupertinoEncInfo encInfo = new CupertinoEncInfo("key", KEY.getEncoded(), "url");
		encInfo.setEncIVBytes(bytes(16, 11));
		CupertinoEncryptorSampleAES encryptor = new CupertinoEncryptorSampleAES();
		encryptor.init(encInfo, 0, KEY);
		giveCipher(encryptor, "NoPadding");
		IvParameterSpec iv = new IvParameterSpec(encInfo.getEncIVBytes());

		// 32 clear bytes, then 12 whole blocks and 5 bytes: blocks 0 and 10 are encrypted, chained
		byte[] nal = bytes(32 + 12 * 16 + 5, 7);
		byte[] blocks = new byte[32];
		System.arraycopy(nal, 32, blocks, 0, 16);
		System.arraycopy(nal, 192, blocks, 16, 16);
		byte[] encrypted = cbc("NoPadding", iv, blocks);
		byte[] expected = nal.clone();
		System.arraycopy(encrypted, 0, expected, 32, 16);
		System.arraycopy(encrypted, 16, expected, 192, 16);
		if (H264Utils.needsNALEscape(expected, 0, expected.length))
			expected = H264Utils.nalEscape(expected, 0, expected.length);
		assertArrayEquals(expected, encryptor.encryptVideoNALUnit(nal, 0, nal.length));
		assertNull("too short a unit stays clear", encryptor.encryptVideoNALUnit(nal, 0, 48));

		// AAC frame after a 7-byte ADTS header: 16 more clear bytes, then whole blocks, the rest clear
		byte[] frame = bytes(60, 13);
		expected = frame.clone();
		System.arraycopy(cbc("NoPadding", iv, Arrays.copyOfRange(frame, 16, 48)), 0, expected, 16, 32);
		assertArrayEquals(expected, encryptor.encryptAudioFrame(10, frame, 0, frame.length, 7));
	}

	private static CupertinoPacketHolder holder(byte[] data)
	{
		AMFPacket packet = new AMFPacket(data[0] == 0x17 ? 9 : 8, 0, data.length);
		packet.addData(data, 0, data.length);
		return new CupertinoPacketHolder(packet, 0);
	}

	@Test
	public void sampleAESFramesWhoseCipherFailsAreNotPacketizedInTheClear() throws Exception
	{
		CupertinoEncryptorSampleAES encryptor = new CupertinoEncryptorSampleAES();
		encryptor.init(new CupertinoEncInfo("key", KEY.getEncoded(), "url"), 0, KEY);
		assertNull("the hidden cipher name finds no cipher", encryptor.cipher);
		CupertinoPacketizerLive packetizer = new CupertinoPacketizerLive();
		packetizer.setEncryptor(encryptor);

		// H.264 NAL unit frame: key frame tag, 4-byte length, an IDR slice of 100 bytes
		byte[] video = bytes(5 + 4 + 100, 7);
		System.arraycopy(new byte[] { 0x17, 1, 0, 0, 0, 0, 0, 0, 100, 0x65 }, 0, video, 0, 10);
		assertNull(packetizer.videoPacketToTS(holder(video)));

		byte[] aacFrame = bytes(2 + 100, 5);
		aacFrame[0] = (byte)0xaf;
		aacFrame[1] = 1;
		assertNull(packetizer.audioPacketsToTS(List.of(holder(new byte[] { (byte)0xaf, 0, 0x12, 0x10 }), holder(aacFrame))));

		byte[] ac3Frame = bytes(1 + 100, 3);
		ac3Frame[0] = 0x1f;
		assertNull(packetizer.audioPacketsToTS(List.of(holder(ac3Frame))));
	}

	@Test
	public void encInfoCloneIsEqualAndHashesAlike()
	{
		CupertinoEncInfo encInfo = new CupertinoEncInfo("key", KEY.getEncoded(), "url");
		encInfo.setEncRepeaterBytes(bytes(16, 5));
		encInfo.setEncIVBytes(bytes(16, 11));
		CupertinoEncInfo clone = encInfo.clone();

		assertEquals(encInfo, clone);
		assertEquals(encInfo.hashCode(), clone.hashCode());
		Set<CupertinoEncInfo> seen = new HashSet<CupertinoEncInfo>();
		seen.add(encInfo);
		assertTrue(seen.contains(clone));
	}
}
