package com.lanteza.wms.netconnection;

import static org.junit.Assert.assertEquals;

import com.lanteza.wms.protocol.wowz.WOWZSessionDropping;

import java.util.ArrayList;

import org.apache.mina.common.ByteBuffer;
import org.junit.Test;

public class NetConnectionProcessDataTest
{
	@Test
	public void aMessageWhoseHeaderAsksToDropTheConnectionIsNotProcessed()
	{
		NetConnection nc = new NetConnection(null, 3);
		int chunkSize = nc.getReceiveChunkSize();
		nc.setProtocol(4);
		nc.setWowzSession(new WOWZSessionDropping());
		byte[] message = WOWZSessionDropping.CHUNK_SIZE_4096;
		NetConnectionProcessData.processNextRequest(nc, ByteBuffer.wrap(message), 0, message.length, new ArrayList());
		assertEquals(chunkSize, nc.getReceiveChunkSize());
	}
}
