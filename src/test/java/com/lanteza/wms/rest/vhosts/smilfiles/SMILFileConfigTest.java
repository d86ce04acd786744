package com.lanteza.wms.rest.vhosts.smilfiles;

import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class SMILFileConfigTest
{
	@Test
	public void declaredFieldsAreTheSMILFileFields() throws Exception
	{
		SMILFileConfig config = new SMILFileConfig("_defaultVHost_", "playlist");

		assertTrue(Arrays.asList(config.getDeclaredFields()).contains(SMILFileConfig.class.getDeclaredField("title")));
	}
}
