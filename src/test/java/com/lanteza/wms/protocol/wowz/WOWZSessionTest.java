package com.lanteza.wms.protocol.wowz;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.junit.Test;

// The server-to-server link: RTMP messages wrapped by the sending side (as the live and file players call wrapWrite),
// read by the peer as RequestProcessData reads a WOWZ connection (header, then a protocol or a data message).
public class WOWZSessionTest
{
	@Test
	public void wrappedMessagesReachThePeerWithTheSendersIntervalsAndCounts() throws Exception
	{
		byte[] control = new byte[6];
		// A 6-byte body of type 4 on chunk stream 2.
		control[1] = 31;
		// 70000 bytes is more than 16 bits can count, so the size must travel wider than two
		// bytes.
		byte[] data = new byte[70000];
		// The fixed seed gives the same data on every run.
		new Random(3).nextBytes(data);
		ByteArrayOutputStream rtmp = new ByteArrayOutputStream();
		rtmp.write(message(2, 4, 0, control));
		rtmp.write(message(5, 18, 0x123456, data));

		WOWZSession sender = new WOWZSession(1, 0);
		// Different values on each side show which interval reached the peer as which.
		sender.sendMsgInterval = 1;
		sender.recvMsgInterval = 9;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// wrapWrite returns every byte it wrote, protocol messages included.
		int written = sender.wrapWrite(out, rtmp.toByteArray(), 0, rtmp.size());
		assertEquals(out.size(), written);

		WOWZSession receiver = new WOWZSession(1, 0);
		byte[] b = out.toByteArray();
		List<WOWZHeader> headers = new ArrayList<WOWZHeader>();
		List<byte[]> bodies = new ArrayList<byte[]>();
		int pos = 0;
		while (pos < b.length)
		{
			WOWZHeader h = receiver.parseHeader(b, pos, b.length - pos);
			// The header size depends on its flags, so the position moves past the header before
			// the body is read.
			pos += receiver.getHeaderSize(h.flags);
			// Protocol messages carry the sender's settings and counts and are not collected as
			// data.
			if (h.isProtocol)
				receiver.handleProtocolMessage(h, b, pos, h.size);
			else
			{
				receiver.handleMessage(h, b, pos, h.size);
				headers.add(h);
				bodies.add(Arrays.copyOfRange(b, pos, pos + h.size));
			}
			pos += h.size;
		}
		assertEquals(b.length, pos);
		assertEquals(1, receiver.otherSideSendMsgInterval);
		assertEquals(9, receiver.otherSideRecvMsgInterval);
		assertEquals(2, headers.size());
		assertEquals(4, headers.get(0).type);
		assertEquals(2, headers.get(0).cid);
		assertArrayEquals(control, bodies.get(0));
		WOWZHeader h = headers.get(1);
		assertEquals(18, h.type);
		assertEquals(5, h.cid);
		assertTrue(h.isTimecodeAbs);
		assertEquals(0x123456, h.timecode);
		// The 70000-byte message comes out as one body, not in RTMP chunks.
		assertEquals(data.length, h.size);
		assertArrayEquals(data, bodies.get(1));
		assertEquals(2, receiver.recvTotalCount);
		// the info message after the second message tells the peer what was sent
		assertEquals(2, receiver.sendLastProtocolCount);
		assertEquals(control.length + data.length, receiver.sendLastProtocolBytes);
	}

	// one RTMP message with a full (type 0) header on chunk stream cid, message stream 0
	private static byte[] message(int cid, int type, int timecode, byte[] body)
	{
		// The 12-byte header is a one-byte basic header (format 0, so cid must be below 64), a
		// 3-byte timecode, a 3-byte length, the type, and a 4-byte message stream id left at 0.
		// The body follows unchunked.
		byte[] m = new byte[12 + body.length];
		m[0] = (byte)cid;
		m[1] = (byte)(timecode >> 16);
		m[2] = (byte)(timecode >> 8);
		m[3] = (byte)timecode;
		m[4] = (byte)(body.length >> 16);
		m[5] = (byte)(body.length >> 8);
		m[6] = (byte)body.length;
		m[7] = (byte)type;
		System.arraycopy(body, 0, m, 12, body.length);
		return m;
	}
}
