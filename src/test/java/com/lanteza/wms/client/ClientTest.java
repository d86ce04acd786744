package com.lanteza.wms.client;

import com.lanteza.wms.mediareader.Answering;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.vhost.IVHost;

import org.junit.Test;

public class ClientTest
{
	@Test
	public void streamStartingToPublishWaitsForThePassOverThePublishStreams() throws Exception
	{
		final Client client = new Client(Answering.proxy(IVHost.class), 1);
		final Thread publisher = new Thread()
		{
			public void run()
			{
				client.addPublishStreams(new MediaStream());
			}
		};
		client.addPublishStreams(new MediaStream()
		{
			public void processSendDirectMessages()
			{
				// another stream starts to publish while this client's pass is on its publish streams
				publisher.start();
				try
				{
					publisher.join(300);
				}
				catch (InterruptedException e)
				{
				}
			}
		});
		client.getStreamSendDirectMessages();
		publisher.join();
	}
}
