package com.lanteza.wms.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WMSPropertiesTest
{
	@Test
	public void cloneCopiesAKeyStoredWithANullValue()
	{
		WMSProperties from = new WMSProperties();
		from.setProperty("empty", null);
		from.setProperty("name", "value");
		WMSProperties to = new WMSProperties();
		WMSProperties.cloneProperties(from, to);
		assertTrue(to.containsKey("empty"));
		assertEquals("value", to.getPropertyStr("name"));
	}
}
