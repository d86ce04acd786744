package com.lanteza.wms.httpstreamer.cupertinostreaming.dvr;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoTSHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncryptorAES128;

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
}
