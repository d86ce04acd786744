package com.lanteza.wms.mediareader.h264;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class H264ReadAheadRequestTest
{
	@Test(timeout = 10000)
	public void runWithoutPacketsCompletes()
	{
		H264ReadAheadRequest request = new H264ReadAheadRequest();
		request.run();
		request.waitForComplete();
		assertEquals(0, request.getBuffer().length);
	}
}
