package com.lanteza.wms.rest.vhosts.applications.instances.incomingstreams;

import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** A stream action that fails (here the server side throws) answers with success false. */
public class IncomingStreamConfigTest
{
	@Test
	public void resetStreamThatFailsIsNotReportedAsSuccess()
	{
		assertFalse(new IncomingStreamConfig("vh", "app", "inst", "stream").resetStreamAction("resetStream").isSuccess());
	}

	@Test
	public void disconnectStreamThatFailsIsNotReportedAsSuccess()
	{
		assertFalse(new IncomingStreamConfig("vh", "app", "inst", "stream").disconnectStreamAction("disconnectStream").isSuccess());
	}
}
