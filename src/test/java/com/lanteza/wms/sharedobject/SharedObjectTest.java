package com.lanteza.wms.sharedobject;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class SharedObjectTest
{
	@Test
	public void slotsAreSetAndDeletedWithTheObjectVersionAndTheirListenersTold()
	{
		SharedObject so = new SharedObject("chat");
		final List<String> events = new ArrayList<String>();
		so.addSlotListener(new ISharedObjectSlotNotify()
		{
			public void onSlotSetValue(ISharedObject sharedObject, ISharedObjectSlot slot)
			{
				events.add("set " + slot.getName() + " " + slot.getSoVersion());
			}

			public void onSlotDelete(ISharedObject sharedObject, ISharedObjectSlot slot)
			{
				events.add("delete " + slot.getName() + " " + slot.getSoVersion());
			}
		});

		int version = so.getVersion();
		so.setProperty("topic", "hello");
		so.setProperty("count", 3);
		assertEquals("hello", so.getProperty("topic").getValue());
		assertTrue(so.containsSlot("count"));
		assertEquals(version + 2, so.getVersion());

		so.deleteSlot("topic");
		assertFalse(so.containsSlot("topic"));
		assertEquals(version + 3, so.getVersion());
		assertNull(so.getProperty("missing"));

		assertEquals(3, events.size());
		assertEquals("set topic " + (version + 1), events.get(0));
		assertEquals("delete topic " + (version + 3), events.get(2));
	}
}
