package com.lanteza.wms.ads.InsertionCueingSCTE35;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;

import org.junit.Test;

public class SpliceCommandTest
{
	@Test
	public void spliceInsertOutOfNetworkWithTimeAndDuration()
	{
		byte[] insert = {
			0x00, 0x00, 0x00, 0x2a, // splice_event_id 42
			0x7f, // not cancelled
			(byte)0xef, // out of network, program splice, duration, not immediate
			(byte)0xfe, 0x00, 0x0d, (byte)0xbb, (byte)0xa0, // pts 900000
			(byte)0xff, 0x00, 0x29, 0x32, (byte)0xe0, // auto return, 33 bit duration 0x1002932e0
			0x00, 0x07, // unique program id
			0x01, 0x02}; // avail 1 of 2
		ByteBuffer bb = ByteBuffer.wrap(insert);
		SpliceInsertCommand command = new SpliceInsertCommand(bb);
		assertEquals(SpliceCommand.SPLICE_COMMAND_INSERT, command.type);
		SpliceEvent event = command.event;
		assertEquals(42, event.spliceEventId);
		assertTrue(event.outOfNetworkIndicator);
		assertTrue(event.spliceTime.timeSpecified);
		assertEquals(900000, event.spliceTime.ptsTime);
		assertTrue(event.autoReturn);
		assertEquals(0x1002932e0L, event.breakDuration);
		assertEquals(7, event.uniqueProgramId);
		assertEquals(1, event.availNum);
		assertEquals(2, event.availsExpected);
		// All 20 bytes are consumed and nothing is left after avails_expected.
		assertFalse(bb.hasRemaining());
	}

	@Test
	public void cancelledAndImmediateEventsCarryNoTime()
	{
		// With the cancel bit set, only the event id and the flag byte are read, and no time
		// follows.
		SpliceEvent cancelled = new SpliceInsertCommand(ByteBuffer.wrap(new byte[] {0x00, 0x00, 0x00, 0x05, (byte)0xff})).event;
		assertTrue(cancelled.spliceEventCancelIndicator);
		assertNull(cancelled.spliceTime);

		// 0xdf sets splice immediate with no duration, so no time is read; unique program id 1 and
		// two zero avail bytes follow.
		SpliceEvent immediate = new SpliceInsertCommand(ByteBuffer.wrap(new byte[] {0x00, 0x00, 0x00, 0x06, 0x7f, (byte)0xdf, 0x00, 0x01, 0x00, 0x00})).event;
		assertTrue(immediate.spliceImmediateFlag);
		assertNull(immediate.spliceTime);
		assertEquals(SpliceEvent.INVALID, immediate.breakDuration);

		// A top bit of 0 in 0x7f means no time was given.
		assertFalse(new SpliceTimeSignalCommand(ByteBuffer.wrap(new byte[] {0x7f})).time.timeSpecified);
	}

	@Test
	public void scheduledEventsUseUTCTimesPerComponent()
	{
		byte[] schedule = {
			0x01, // splice count
			0x00, 0x00, 0x00, 0x09, 0x7f,
			(byte)0x9f, // out of network, component splice, no duration
			0x02, // components
			0x10, 0x5f, 0x00, 0x00, 0x01,
			0x11, 0x5f, 0x00, 0x00, 0x02,
			0x00, 0x03, 0x00, 0x00};
		SpliceScheduleCommand command = new SpliceScheduleCommand(ByteBuffer.wrap(schedule));
		assertEquals(1, command.spliceEvents.size());
		SpliceEvent event = command.spliceEvents.get(0);
		assertFalse(event.programSpliceFlag);
		assertFalse(event.spliceImmediateFlag);
		assertEquals(2, event.componentTags.size());
		assertEquals(0x11, event.componentTags.get(1).intValue());
		// The second component's bytes 5f 00 00 02 read as 0x5f000002.
		assertEquals(0x5f000002L, event.componentUtcSpliceTimes.get(1).longValue());
		assertEquals(3, event.uniqueProgramId);
	}
}
