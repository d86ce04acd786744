package com.lanteza.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.Test;

public class JSONTest
{
	@Test
	public void readsAnObjectWithNestedValues()
	{
		JSON json = new JSON("{ \"uri\": \"rtmp://127.0.0.1/live\", \"timeout\": \"1200\", \"debug\": true, \"n\": -2.5e1, \"list\": [1, {\"a\": null}], \"esc\": \"a\\\"b\\u0041\" }");
		assertEquals("rtmp://127.0.0.1/live", json.getString("uri"));
		// A number given as a string is still read by getInt: "1200" gives 1200.
		assertEquals(1200, json.getInt("timeout"));
		assertTrue(json.getBoolean("debug"));
		assertEquals(-25.0, ((Number)json.get("n")).doubleValue(), 0);
		assertTrue(((Map)((List)json.get("list")).get(1)).containsKey("a"));
		assertEquals("a\"bA", json.getString("esc"));
	}

	@Test(expected = IllegalArgumentException.class)
	public void refusesTextThatIsNoObject()
	{
		// Only an object is accepted at the top level; an array throws.
		new JSON("[1, 2]");
	}
}
