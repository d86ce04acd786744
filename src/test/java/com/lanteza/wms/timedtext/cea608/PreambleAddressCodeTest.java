package com.lanteza.wms.timedtext.cea608;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PreambleAddressCodeTest
{
	@Test
	public void preambleAddressCodesGiveRowColumnAndStyle()
	{
		PreambleAddressCode pac = PreambleAddressCode.getPreambleAddressCode(new CEA608Command((short)0, (short)0x1460));
		// 0x1460 is the row 15 address at column 0 on channel 1.
		assertEquals(15, pac.row);
		assertEquals(0, pac.column);
		assertEquals(0, pac.channel);

		pac = PreambleAddressCode.getPreambleAddressCode(new CEA608Command((short)0, (short)0x1c5b)); // channel 2, row 14, indent 20, underline
		assertEquals(1, pac.channel);
		assertEquals(14, pac.row);
		// The indent code sets column 20, not the text start.
		assertEquals(20, pac.column);
		assertTrue(pac.underline);

		pac = PreambleAddressCode.getPreambleAddressCode(new CEA608Command((short)0, (short)0x114e)); // row 1 white italics
		assertEquals(1, pac.row);
		assertTrue(pac.italics);

		assertNull(PreambleAddressCode.getPreambleAddressCode(new CEA608Command((short)0, (short)0x1060))); // no second row 11
		assertNull(PreambleAddressCode.getPreambleAddressCode(new CEA608Command((short)0, (short)0x4869))); // text
	}

	@Test
	public void textIsEncodedWithTheBasicAndExtendedSetsAndParity()
	{
		CEACaptionConversionContext context = new CEACaptionConversionContext();
		context.getCharacterMapping().put('\u20ac', new CEAUTF8CharacterMapping('\u20ac', 'E'));
		assertEquals(1, ClosedCaptionCEA608Utils.charUTF8ToCAE608(context, "a", 0, "UTF-8", 0).length);
		// n with tilde has its own code in the basic set, 0x7e.
		assertEquals(0x7e, ClosedCaptionCEA608Utils.charUTF8ToCAE608(context, "\u00f1", 0, "UTF-8", 0)[0]);
		byte[] ext = ClosedCaptionCEA608Utils.charUTF8ToCAE608(context, "\u00c4", 0, "UTF-8", 1);
		// Channel 2 adds 0x08 to the first byte: 0x13 becomes 0x1b.
		assertEquals(0x1b, ext[0]); // 0x13 on channel 2
		assertEquals('\u00c4', (char)ClosedCaptionCEA608Utils.cea608ExtendedCharacterToUTF8((short)0x1330));
		// The context mapping substitutes E for the euro sign.
		assertEquals('E', ClosedCaptionCEA608Utils.charUTF8ToCAE608(context, "\u20ac", 0, "UTF-8", 0)[0]);
		// Odd parity: 0x00 has no one bits, so the top bit is set.
		assertEquals((byte)0x80, ClosedCaptionCEA608Utils.calcParity((byte)0x00));
		// 0x94 and 0x20 each have an odd count of one bits; 0x14 has two, so 0x1420 fails.
		assertTrue(ClosedCaptionCEA608Utils.checkParity((short)0x9420));
		assertFalse(ClosedCaptionCEA608Utils.checkParity((short)0x1420));
	}
}
