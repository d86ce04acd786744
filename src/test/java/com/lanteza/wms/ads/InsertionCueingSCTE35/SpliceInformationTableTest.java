package com.lanteza.wms.ads.InsertionCueingSCTE35;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.media.ts.TransportStreamUtils;
import com.lanteza.wms.transport.mpeg2.MPEG2Section;

import org.junit.Test;

public class SpliceInformationTableTest
{
	/** A splice_info_section (table 0xFC) around the command, no descriptors, with its CRC. */
	static byte[] section(int commandType, byte[] command, long ptsAdjustment)
	{
		// section_length counts every byte after the length field: 11 header bytes (protocol
		// version through splice_command_type), the command, the 2-byte descriptor loop length and
		// the 4-byte CRC. The array adds the table id and the two length bytes.
		int sectionLength = 11 + command.length + 2 + 4;
		byte[] b = new byte[3 + sectionLength];
		int p = 0;
		b[p++] = (byte)0xfc;
		// The 12-bit length's top four bits share this byte with the fixed 0x30 bits, so
		// sectionLength must stay below 4096.
		b[p++] = (byte)(0x30 | (sectionLength >> 8));
		b[p++] = (byte)sectionLength;
		b[p++] = 0; // protocol version
		// The encrypted flag and algorithm bits stay zero, so the parser must report an
		// unencrypted packet. Only bit 32 of the 33-bit adjustment goes here.
		b[p++] = (byte)((ptsAdjustment >> 32) & 0x01);
		b[p++] = (byte)(ptsAdjustment >> 24);
		b[p++] = (byte)(ptsAdjustment >> 16);
		b[p++] = (byte)(ptsAdjustment >> 8);
		b[p++] = (byte)ptsAdjustment;
		b[p++] = (byte)0xff; // cw index
		b[p++] = (byte)0xff; // tier
		// The 12-bit tier takes 0xff plus this byte's top nibble; command_length's 12 bits follow
		// in the low nibble and the next byte.
		b[p++] = (byte)(0xf0 | (command.length >> 8));
		b[p++] = (byte)command.length;
		b[p++] = (byte)commandType;
		System.arraycopy(command, 0, b, p, command.length);
		p += command.length;
		b[p++] = 0; // descriptor loop length
		b[p++] = 0;
		// The CRC covers everything from the table id through the descriptor loop length and is
		// appended big-endian.
		int crc = TransportStreamUtils.crc32(b, 0, p);
		b[p++] = (byte)(crc >> 24);
		b[p++] = (byte)(crc >> 16);
		b[p++] = (byte)(crc >> 8);
		b[p++] = (byte)crc;
		return b;
	}

	/**
	 * Write may take fewer bytes than it is offered, so the section is fed the untaken remainder
	 * until all bytes are in.
	 */
	static SpliceInformationTable parse(byte[] bytes) throws Exception
	{
		MPEG2Section section = new MPEG2Section();
		int written = 0;
		while (written < bytes.length)
		{
			byte[] rest = new byte[bytes.length - written];
			System.arraycopy(bytes, written, rest, 0, rest.length);
			written += section.write(rest);
		}
		return new SpliceInformationTable(section);
	}

	@Test
	public void spliceInsertOutOfNetworkWithTimeAndDuration() throws Exception
	{
		// 0xef is 1110 1111: out of network, program splice and duration set, immediate clear.
		// Each 0xfe sets its flag bit with bit 32 clear: 0x0dbba0 = 900000 and 0x2932e0 = 2700000.
		byte[] insert = {
			0x00, 0x00, 0x00, 0x2a, // splice_event_id 42
			0x7f, // not cancelled
			(byte)0xef, // out of network, program splice, duration, not immediate
			(byte)0xfe, 0x00, 0x0d, (byte)0xbb, (byte)0xa0, // pts 900000
			(byte)0xfe, 0x00, 0x29, 0x32, (byte)0xe0, // auto return, 2700000
			0x00, 0x07, // unique program id
			0x01, 0x02}; // avail 1 of 2
		// An adjustment of 0x1_0000_0005 sets bit 32, so the full 33-bit value must survive the
		// parse.
		SpliceInformationTable sit = parse(section(SpliceCommand.SPLICE_COMMAND_INSERT, insert, 0x1_0000_0005L));

		assertEquals(0x1_0000_0005L, sit.ptsAdjustment);
		assertFalse(sit.encryptedPacket);
		assertTrue(sit.command instanceof SpliceInsertCommand);
		SpliceEvent event = ((SpliceInsertCommand)sit.command).event;
		assertEquals(42, event.spliceEventId);
		assertTrue(event.outOfNetworkIndicator);
		assertTrue(event.spliceTime.timeSpecified);
		assertEquals(900000, event.spliceTime.ptsTime);
		assertTrue(event.autoReturn);
		assertEquals(2700000, event.breakDuration);
		assertEquals(7, event.uniqueProgramId);
		assertEquals(1, event.availNum);
		assertEquals(2, event.availsExpected);
		assertTrue(sit.spliceDescriptors.isEmpty());
	}

	@Test
	public void cancelledEventAndTimeSignalCarryNoTimes() throws Exception
	{
		// 0xff sets the cancel indicator, so no flags, time or avail fields follow the event id.
		byte[] cancel = {0x00, 0x00, 0x00, 0x05, (byte)0xff};
		SpliceEvent event = ((SpliceInsertCommand)parse(section(SpliceCommand.SPLICE_COMMAND_INSERT, cancel, 0)).command).event;
		assertTrue(event.spliceEventCancelIndicator);
		assertNull(event.spliceTime);

		// 0xdf is 1101 1111: duration clear, immediate set. Neither a splice time nor a break
		// duration is present, only program id 1 and avails 0 of 0.
		byte[] immediate = {0x00, 0x00, 0x00, 0x06, 0x7f, (byte)0xdf, 0x00, 0x01, 0x00, 0x00};
		event = ((SpliceInsertCommand)parse(section(SpliceCommand.SPLICE_COMMAND_INSERT, immediate, 0)).command).event;
		assertTrue(event.spliceImmediateFlag);
		assertNull(event.spliceTime);
		assertEquals(SpliceEvent.INVALID, event.breakDuration);

		// 0x7f has time_specified clear, so the splice time is this one byte.
		byte[] timeSignal = {0x7f};
		SpliceTimeSignalCommand signal = (SpliceTimeSignalCommand)parse(section(SpliceCommand.SPLICE_COMMAND_TIME_SIGNAL, timeSignal, 0)).command;
		assertFalse(signal.time.timeSpecified);
	}
}
