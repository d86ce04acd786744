package com.lanteza.wms.httpstreamer.cupertinostreaming.dvr;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoPacketHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoTSHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncryptorAES128;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.ICupertinoEncryptor;
import com.lanteza.wms.httpstreamer.util.IEncryptionInfoPlayReady;

public class DvrCupertinoTSPacketizerTest
{
	@Test
	public void anAES128ChunkWhoseBlocksFailToEncryptKeepsNoClearBlock()
	{
		// the encryptor's cipher name is a hidden string: it finds no cipher and encrypts nothing
		CupertinoEncryptorAES128 encryptor = new CupertinoEncryptorAES128();
		encryptor.init(new CupertinoEncInfo("key", new byte[16], "url"), 0);
		DvrCupertinoTSPacketizer packetizer = new DvrCupertinoTSPacketizer();
		packetizer.setEncryptor(encryptor);
		LiveStreamPacketizerCupertinoChunk chunk = new LiveStreamPacketizerCupertinoChunk(0);
		packetizer.init(chunk, null, 1, 7, null, 10, null, 0);

		byte[] ts = new byte[188];
		ts[0] = 0x47;
		try
		{
			packetizer.queueHolder(new CupertinoTSHolder(9, 7, ts, 0, ts.length, 0, 0), false);
			packetizer.queueHolder(null, true);
		}
		catch (IllegalStateException e)
		{
			// the adapter answers a chunk that fails here with no chunk
		}
		assertEquals(0, chunk.getBlockCount());
	}

	@Test
	public void aVideoPacketThatGivesNoTSBytesMidChunkDoesNotEndTheEncryptedChunk()
	{
		// a chunk encryptor that hands each block back as it is and notes whether it was told the block is the last
		final List<Boolean> lastFlags = new ArrayList<Boolean>();
		ICupertinoEncryptor encryptor = new ICupertinoEncryptor()
		{
			public boolean isChunkEncryptor() { return true; }
			public boolean isSampleEncryptor() { return false; }
			public void init(IEncryptionInfoPlayReady encInfo, long position) { }
			public void close() { }
			public byte[] encryptVideoNALUnit(byte[] data, int offset, int length) { return null; }
			public byte[] encryptAudioFrame(int type, byte[] data, int offset, int length, int headerlen) { return null; }
			public byte[] encryptChunk(byte[] bytes, int offset, int length, boolean lastChunk)
			{
				lastFlags.add(lastChunk);
				return Arrays.copyOfRange(bytes, offset, offset + length);
			}
		};
		DvrCupertinoTSPacketizer packetizer = new DvrCupertinoTSPacketizer();
		packetizer.setEncryptor(encryptor);
		LiveStreamPacketizerCupertinoChunk chunk = new LiveStreamPacketizerCupertinoChunk(0);
		packetizer.init(chunk, null, 1, 7, null, 10, null, 0);

		// a video packet too short to hold a frame gives no TS bytes
		packetizer.addToChunk(new CupertinoPacketHolder(new AMFPacket(9, 1, 3), 9, 7, false, 0, 0), 1);
		byte[] ts = new byte[188];
		ts[0] = 0x47;
		packetizer.queueHolder(new CupertinoTSHolder(9, 7, ts, 0, ts.length, 40, 3600), false);
		packetizer.queueHolder(null, true);

		// only the chunk's final block ends the encryption
		assertEquals(Arrays.asList(false, true), lastFlags);
		assertEquals(2, chunk.getBlockCount());
	}
}
