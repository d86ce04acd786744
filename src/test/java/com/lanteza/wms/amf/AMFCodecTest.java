package com.lanteza.wms.amf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanteza.util.BufferUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.Date;

import org.junit.Test;

// Waits here until the AMF classes compile (they use the logger, which compiles only with the server core).
public class AMFCodecTest
{
	@Test
	public void writesAndReadsAnAMF0ConnectCommand()
	{
		AMFDataList l = new AMFDataList();
		l.add("connect");
		l.add(1.0);
		AMFDataObj o = new AMFDataObj();
		o.put("app", "live");
		o.put("objectEncoding", 3.0);
		o.put("fpad", false);
		l.add(o);
		byte[] b = l.serialize();
		// The prefix is the string marker 02 with length 0007 and "connect", the number marker 00
		// with 3ff0000000000000 (1.0), then object marker 03 and key "app" with a string value
		// marker.
		assertTrue(BufferUtils.encodeHexString(b).startsWith("020007636f6e6e656374003ff000000000000003000361707002"));
		// An empty key (0000) followed by 09 closes the object.
		assertTrue(BufferUtils.encodeHexString(b).endsWith("000009"));

		AMFDataList r = new AMFDataList(b);
		assertEquals("connect", r.getString(0));
		assertEquals(1.0, r.getDouble(1), 0);
		assertEquals("live", r.getObject(2).getString("app"));
		// objectEncoding was written as the double 3.0 and reads back through getInt.
		assertEquals(3, r.getObject(2).getInt("objectEncoding"));
	}

	@Test
	public void switchesToAMF3ForComplexValuesAndKeepsReferences()
	{
		AMFDataObj o = new AMFDataObj();
		o.put("k", "v");
		o.put("n", 300);
		// 1e20 lies outside any int range, so it must come back as a double.
		o.put("big", 1e20);
		o.put("neg", -5);
		o.put("k2", "v"); // the second "v" is a string reference
		AMFDataArray a = new AMFDataArray();
		a.add("a");
		a.add(2);
		AMFDataList l = new AMFDataList();
		l.add(o);
		l.add(a);
		l.add(new Date(1234567890000L));
		byte[] b = l.serialize(3);
		// Version 3 output starts with AMF0's switch-to-AMF3 marker 0x11.
		assertEquals(0x11, b[0]);

		AMFDataList r = new AMFDataList(b);
		AMFDataObj o2 = (AMFDataObj)r.get(0);
		assertEquals("v", o2.getString("k2"));
		assertEquals(300, o2.getInt("n"));
		assertEquals(1e20, o2.getDouble("big"), 0);
		assertEquals(-5, o2.getInt("neg"));
		assertEquals(2, ((AMFDataArray)r.get(1)).getInt(1));
		assertEquals(1234567890000L, r.getDate(2).getTime());
	}

	@Test
	public void readsTheAMF0MembersAfterAByteArrayWrittenInAMF3()
	{
		AMFDataObj o = new AMFDataObj();
		o.put("b", new AMFDataItem(new byte[] {1, 2})); // written after the AMF0 switch-to-AMF3 marker
		o.put("n", 5);
		AMFDataList l = new AMFDataList();
		l.add(o);
		// After the AMF3 byte array the reader must return to AMF0, or the next member "n" is
		// misread.
		assertEquals(5, new AMFDataList(l.serialize()).getObject(0).getInt("n"));
	}

	@Test
	public void encodesAMF3IntegersInOneToFourBytes()
	{
		// AMF3 integers carry 7 value bits in each of the first three bytes and 8 in the fourth.
		// The sizes change at 127/128, 16383/16384 and 2097151/2097152, and 0x0FFFFFFF is the
		// largest 29-bit value.
		int[] values = {0, 127, 128, 16383, 16384, 2097151, 2097152, 0x0FFFFFFF};
		int[] sizes = {1, 1, 2, 2, 3, 3, 4, 4};
		for (int i = 0; i < values.length; i++)
		{
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			AMF3Utils.serializeInt(new DataOutputStream(bo), values[i]);
			assertEquals(sizes[i], bo.size());
			assertEquals(values[i], AMF3Utils.deserializeInt(ByteBuffer.wrap(bo.toByteArray())));
		}
	}
}
