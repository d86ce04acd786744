package com.lanteza.wms.mediareader.h264.hint;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class QTHintEntriesTest
{
	@Test
	public void entryCountIsReadAtTheGivenOffset()
	{
		// 3 bytes of something else, then a hint sample: 1 entry, reserved, one packet with no data entries
		byte[] data = {9, 9, 9, 0, 1, 0, 0, 0, 0, 0, 100, 0, 96, 0, 42, 0, 0, 0, 0};
		QTHintEntries entries = new QTHintEntries();
		entries.parseEntry(data, 3, data.length - 3);

		assertEquals(1, entries.entryCount);
		assertEquals(100, entries.hintEntries[0].relativeTransmissionTime);
		assertEquals(42, entries.hintEntries[0].seqNum);
	}
}
