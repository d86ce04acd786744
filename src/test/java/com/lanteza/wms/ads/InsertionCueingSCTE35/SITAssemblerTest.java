package com.lanteza.wms.ads.InsertionCueingSCTE35;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import com.lanteza.wms.transport.mpeg2.IMPEG2StreamListener;
import com.lanteza.wms.transport.mpeg2.MPEG2MPTS;

public class SITAssemblerTest
{
	static final int SCTE_PID = 0x1F0;

	/** A transport packet of the SCTE-35 PID: an adaptation field stuffs what the payload leaves free. */
	static byte[] tsPacket(int continuity, boolean unitStart, byte[] payload, int offset, int length)
	{
		byte[] packet = new byte[188];
		Arrays.fill(packet, (byte)0xff);
		packet[0] = 0x47;
		// 0x40 is the payload unit start bit; the low bits hold the top of the 13-bit PID.
		packet[1] = (byte)((unitStart ? 0x40 : 0) | (SCTE_PID >> 8));
		packet[2] = (byte)SCTE_PID;
		// 0x30 marks both an adaptation field and a payload; the continuity counter takes the low
		// 4 bits.
		packet[3] = (byte)(0x30 | continuity);
		// 183 is what follows the 4-byte header and the length byte itself, so the payload fills
		// the last length bytes; length must not exceed 183.
		packet[4] = (byte)(183 - length);
		packet[5] = 0;
		System.arraycopy(payload, offset, packet, 188 - length, length);
		return packet;
	}

	@Test
	public void sectionSpreadOverTransportPacketsIsAssembledAndParsed() throws Exception
	{
		final List<SpliceInformationTable> tables = new ArrayList<SpliceInformationTable>();
		IMPEG2StreamListener listener = (IMPEG2StreamListener)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { IMPEG2StreamListener.class }, new InvocationHandler()
		{
			@Override
			public Object invoke(Object proxy, Method method, Object[] args)
			{
				if (method.getName().equals("sitAvailable"))
					tables.add((SpliceInformationTable)args[0]);
				// A proxy must not return null for a primitive boolean, so those methods answer
				// false.
				return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
			}
		});

		// a cancelled splice insert (event 42), its section split over two packets after the pointer field
		byte[] section = SpliceInformationTableTest.section(SpliceCommand.SPLICE_COMMAND_INSERT, new byte[] { 0, 0, 0, 0x2a, (byte)0xff }, 0);
		// The leading zero byte is the pointer field: the section starts right after it in the
		// first packet.
		byte[] payload = new byte[1 + section.length];
		System.arraycopy(section, 0, payload, 1, section.length);
		ByteArrayOutputStream ts = new ByteArrayOutputStream();
		// The first packet carries the pointer field and the first 9 section bytes; the second
		// carries the rest with the next continuity counter.
		ts.write(tsPacket(0, true, payload, 0, 10));
		ts.write(tsPacket(1, false, payload, 10, payload.length - 10));

		MPEG2MPTS transportStream = new MPEG2MPTS();
		transportStream.listen(listener);
		transportStream.startStreamSCTE(SCTE_PID);
		byte[] data = ts.toByteArray();
		transportStream.processNewBuffer(data, 0, data.length);

		assertEquals(1, tables.size());
		SpliceEvent event = ((SpliceInsertCommand)tables.get(0).command).event;
		assertEquals(42, event.spliceEventId);
		assertEquals(true, event.spliceEventCancelIndicator);

		transportStream.stopStreamSCTE(SCTE_PID);
		// The same bytes fed again after the PID is stopped must yield no table.
		transportStream.processNewBuffer(data, 0, data.length);
		assertEquals("stopped: no more tables", 1, tables.size());
	}
}
