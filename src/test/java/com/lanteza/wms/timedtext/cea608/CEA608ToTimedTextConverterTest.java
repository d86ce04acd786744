package com.lanteza.wms.timedtext.cea608;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.timedtext.model.TimedTextEntry;

import java.util.ArrayList;

import org.junit.Test;

public class CEA608ToTimedTextConverterTest
{
	/** Field 1 byte pairs with odd parity added. */
	static TimedTextCEA608 cc(long time, int... pairs)
	{
		CEA608Command[] commands = new CEA608Command[pairs.length];
		for (int i = 0; i < pairs.length; i++)
		{
			// & 0xff stops sign extension when the parity byte has its top bit set.
			int hi = ClosedCaptionCEA608Utils.calcParity((byte)(pairs[i] >> 8)) & 0xff;
			int lo = ClosedCaptionCEA608Utils.calcParity((byte)pairs[i]) & 0xff;
			// Field 0; the test later moves commands to field 1.
			commands[i] = new CEA608Command((short)0, (short)((hi << 8) | lo));
		}
		// Start and end times are both the given time.
		return new TimedTextCEA608(time, time, commands);
	}

	@Test
	public void popOnCaptionStartsAtEndOfCaption()
	{
		CEA608ToTimedTextConverter converter = new CEA608ToTimedTextConverter();

		// load "Hi" and n with tilde at row 15 into the hidden memory, then show it
		converter.processNext(cc(1000, ClosedCaptionCEA608Utils.CONTROLCODES_RCL[0],
			ClosedCaptionCEA608Utils.COL0_HIBYTE[0][14] | ClosedCaptionCEA608Utils.COL0_LOWBYTE[0][14],
			0x4869, 0x7e80, ClosedCaptionCEA608Utils.CONTROLCODES_EOC[0]));
		ArrayList<TimedTextEntry> shown = converter.getPendingCaptions();
		assertEquals(1, shown.size());
		assertEquals(1000, shown.get(0).getStartTime());
		// 0x7e is n with tilde in the basic set; the 0x80 after it is 0x00 with parity, padding.
		assertEquals("Hi\u00f1", shown.get(0).getText().trim());

		// the next end of caption swaps in the empty memory: the caption is replaced
		converter.processNext(cc(3000, ClosedCaptionCEA608Utils.CONTROLCODES_RCL[0], ClosedCaptionCEA608Utils.CONTROLCODES_EOC[0]));
		shown = converter.getPendingCaptions();
		assertEquals(1, shown.size());
		assertEquals(3000, shown.get(0).getStartTime());
		// trim, as the empty caption may still hold padding.
		assertEquals("", shown.get(0).getText().trim());

		// a second field's commands are not read by a converter with only field 1 on
		converter.setFieldEnabled((short)1, false);
		TimedTextCEA608 field2 = cc(4000, ClosedCaptionCEA608Utils.CONTROLCODES_RCL[0], 0x4869, ClosedCaptionCEA608Utils.CONTROLCODES_EOC[0]);
		for (CEA608Command command : field2.ccCommands)
			command.field = 1;
		converter.processNext(field2);
		// Commands of the disabled field leave no pending caption.
		assertTrue(converter.getPendingCaptions().isEmpty());
	}
}
