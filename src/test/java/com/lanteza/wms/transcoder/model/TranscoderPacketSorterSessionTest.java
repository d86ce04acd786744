package com.lanteza.wms.transcoder.model;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;

public class TranscoderPacketSorterSessionTest
{
	private final List<String> sent = new ArrayList<String>();

	private TranscoderPacketSorterHolder packet(final String label, int type, long timecode)
	{
		return new TranscoderPacketSorterHolder(new ITranscoderWorkerSorterSender()
		{
			@Override
			public void addSorterPacket(TranscoderPacketSorterHolder packetHolder)
			{
				sent.add(label + packetHolder.packetTimecode);
			}
		}, type, timecode);
	}

	// A transcoder session's constructor starts its native side; the sorter only asks it for its (here none) sort adders.
	private static TranscoderSession sessionWithoutNative() throws Exception
	{
		Field unsafeField = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
		unsafeField.setAccessible(true);
		Object unsafe = unsafeField.get(null);
		TranscoderSession session = (TranscoderSession)unsafe.getClass().getMethod("allocateInstance", Class.class).invoke(unsafe, TranscoderSession.class);
		Field sortAdders = TranscoderSession.class.getDeclaredField("sortAdderWorkers");
		sortAdders.setAccessible(true);
		sortAdders.set(session, new HashMap<String, TranscoderWorkerSortAdder>());
		return session;
	}

	@Test
	public void flushSendsAudioVideoAndDataInTimecodeOrder() throws Exception
	{
		TranscoderPacketSorterSession sorter = new TranscoderPacketSorterSession(sessionWithoutNative());
		sorter.addVideoPacket("s", packet("v", 9, 0));
		sorter.addVideoPacket("s", packet("v", 9, 66));
		sorter.addVideoPacket("s", packet("v", 9, 133));
		sorter.addAudioPacket("s", packet("a", 8, 23));
		sorter.addAudioPacket("s", packet("a", 8, 46));
		sorter.addAudioPacket("s", packet("a", 8, 69));
		sorter.addAudioPacket("s", packet("a", 8, 92));
		sorter.addDataPacket("s", packet("d", 18, 50));
		sorter.addAudioPacket("t", packet("a", 8, 40));

		sorter.flush();

		assertEquals("[v0, a23, a40, a46, d50, v66, a69, a92, v133]", sent.toString());
		sent.clear();
		sorter.flush();
		assertEquals("each packet goes once", 0, sent.size());
	}

	@Test
	public void packetSubmittedJustNowWaitsForTheBuffer() throws Exception
	{
		TranscoderPacketSorterSession sorter = new TranscoderPacketSorterSession(sessionWithoutNative());
		sorter.addVideoSubmitTimecode(1000);
		sorter.addVideoPacket("s", packet("v", 9, 1000));

		sorter.flush();
		assertEquals("held for bufferSize ms after its submit time", 0, sent.size());

		sorter.setBufferSize(0);
		Thread.sleep(5);
		sorter.flush();
		assertEquals("[v1000]", sent.toString());
	}
}
