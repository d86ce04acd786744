package com.lanteza.wms.mediacaster.wowza;

import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class LiveMediaStreamReceiverTest
{
	@Test
	public void aReconnectorThatFailsLetsTheNextReconnectStart()
	{
		LiveMediaStreamReceiver receiver = new LiveMediaStreamReceiver();
		receiver.isReconnectorRunning = true; // set by startReconnector before the job goes to the pool
		// no application instance to open a connection for: the job fails during its connection setup
		receiver.new Reconnector(receiver).run();
		assertFalse(receiver.isReconnectorRunning());
	}
}
