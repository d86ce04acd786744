package com.lanteza.wms.rest.vhosts.applications;

import static org.junit.Assert.assertFalse;

import org.junit.Test;

import com.lanteza.wms.rest.ShortObject;

public class AppShortObjectTest
{
	@Test
	public void unequalToNullAndToAPlainShortObject()
	{
		AppShortObject app = new AppShortObject();
		app.setId("live");
		assertFalse(app.equals(null));
		assertFalse(app.equals(new ShortObject("live", null)));
	}
}
