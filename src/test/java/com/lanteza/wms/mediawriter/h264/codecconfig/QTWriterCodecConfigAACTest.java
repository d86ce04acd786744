package com.lanteza.wms.mediawriter.h264.codecconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class QTWriterCodecConfigAACTest
{
	@Test
	public void configsWithoutDecodedConfigCompareWithoutFailing()
	{
		QTWriterCodecConfigAAC withConfig = new QTWriterCodecConfigAAC();
		withConfig.setAACCodecConfig(new byte[]{0x12, 0x10}); // AAC LC, 44.1 kHz, stereo
		QTWriterCodecConfigAAC undecodable = new QTWriterCodecConfigAAC();
		undecodable.setAACCodecConfig(new byte[]{0x12});

		assertEquals(new QTWriterCodecConfigAAC(), new QTWriterCodecConfigAAC());
		assertNotEquals(undecodable, withConfig);
		assertNotEquals(withConfig, undecodable);
	}
}
