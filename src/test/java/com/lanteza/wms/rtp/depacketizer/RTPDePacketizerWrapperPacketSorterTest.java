package com.lanteza.wms.rtp.depacketizer;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import com.lanteza.wms.rtp.model.RTPTrack;

public class RTPDePacketizerWrapperPacketSorterTest
{
	@Test
	public void aDuplicatePacketLeavesLaterPacketsTheirBufferTime() throws Exception
	{
		List<byte[]> handled = Collections.synchronizedList(new ArrayList<byte[]>());
		IRTPDePacketizer dePacketizer = (IRTPDePacketizer)Proxy.newProxyInstance(IRTPDePacketizer.class.getClassLoader(), new Class<?>[] { IRTPDePacketizer.class },
			(proxy, method, args) -> { if (method.getName().equals("handleRTPPacket")) handled.add((byte[])args[2]); return method.getReturnType() == boolean.class ? false : null; });
		RTPDePacketizerWrapperPacketSorter sorter = new RTPDePacketizerWrapperPacketSorter();
		sorter.setDePacketizer(dePacketizer);
		sorter.init(null, null);
		RTPTrack track = new RTPTrack("1");
		byte[] first = RTPDePacketizerH264ReceiveTest.rtp(1, 0, true, 0x41), second = RTPDePacketizerH264ReceiveTest.rtp(2, 3000, true, 0x41);

		sorter.handleRTPPacket(null, track, first, 0, first.length);
		sorter.handleRTPPacket(null, track, first.clone(), 0, first.length);
		for (int i = 0; i < 200 && handled.isEmpty(); i++)
			Thread.sleep(10);
		sorter.handleRTPPacket(null, track, second, 0, second.length);
		Thread.sleep(250);

		// the default buffer time is 500 ms: the second packet is still held
		assertEquals(1, handled.size());
		sorter.shutdown(track);
	}
}
