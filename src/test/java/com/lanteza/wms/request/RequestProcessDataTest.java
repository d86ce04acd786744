package com.lanteza.wms.request;

import static org.junit.Assert.assertEquals;

import com.lanteza.wms.client.Client;
import com.lanteza.wms.mediareader.Answering;
import com.lanteza.wms.protocol.wowz.WOWZSessionDropping;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;

import org.apache.mina.common.ByteBuffer;
import org.junit.Test;

public class RequestProcessDataTest
{
	@Test
	public void aWOWZMessageWhoseHeaderAsksToDropTheClientIsNotProcessed()
	{
		IVHost vhost = Answering.proxy(IVHost.class);
		Client client = new Client(vhost, 4);
		client.setProtocol(4);
		client.setWowzSession(new WOWZSessionDropping());
		int chunkSize = client.getReceiveChunkSize();
		RequestProcessData.processNextRequest(vhost, client, ByteBuffer.wrap(WOWZSessionDropping.CHUNK_SIZE_4096), 0, WOWZSessionDropping.CHUNK_SIZE_4096.length, new ArrayList());
		assertEquals(chunkSize, client.getReceiveChunkSize());
	}
}
