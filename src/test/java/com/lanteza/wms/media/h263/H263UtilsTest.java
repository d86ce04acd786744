package com.lanteza.wms.media.h263;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class H263UtilsTest
{
	@Test
	public void standardSourceFormatGivesSizeTypeAndQuantizer()
	{
		// picture header after the two zero bytes of the start code: QCIF, intra, quantizer 10
		byte[] header = { (byte)0x80, (byte)0x16, (byte)0x08, (byte)0x0a, (byte)0x00 };
		H263Frame frame = H263Utils.decodeH263Header(header, 0, header.length);
		assertEquals(176, frame.width);
		assertEquals(144, frame.height);
		assertEquals(1, frame.frameType);
		assertEquals(10, frame.qscale);
	}

	@Test
	public void customFormatGivesPixelAspectAndQuantizer()
	{
		// extended type, custom 352x288 with pixel aspect code 2 (12:11), inter, quantizer 8
		byte[] header = { (byte)0x80, (byte)0x16, (byte)0x1c, (byte)0xe0, (byte)0x01, (byte)0x04, (byte)0x11, (byte)0x15, (byte)0xe4, (byte)0x84, (byte)0x00 };
		H263Frame frame = H263Utils.decodeH263Header(header, 0, header.length);
		assertEquals(352, frame.width);
		assertEquals(288, frame.height);
		assertEquals(2, frame.frameType);
		assertEquals(12, frame.aspect_ratio_num);
		assertEquals(11, frame.aspect_ratio_den);
		assertEquals(8, frame.qscale);
	}
}
