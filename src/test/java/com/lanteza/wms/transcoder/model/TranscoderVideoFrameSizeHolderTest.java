package com.lanteza.wms.transcoder.model;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TranscoderVideoFrameSizeHolderTest
{
	private static int[] actual(int width, int height, int fitMode, int round, long srcWidth, long srcHeight)
	{
		TranscoderVideoFrameSizeHolder holder = new TranscoderVideoFrameSizeHolder(new TranscoderVideoFrameSize(width, height, fitMode, null, null, 0, 0, round));
		holder.calculateActualSize(srcWidth, srcHeight);
		return new int[] { holder.getActualWidth(), holder.getActualHeight() };
	}

	private static void assertSize(int w, int h, int[] actual)
	{
		assertEquals("width", w, actual[0]);
		assertEquals("height", h, actual[1]);
	}

	@Test
	public void fitModesWorkOutTheOutputSizeFromTheSource()
	{
		assertSize(1280, 720, actual(640, 360, TranscoderStream.FRAMESIZE_FITMODE_MATCHSOURCE, 1, 1280, 720));
		// fit width keeps the width and scales the height by the source's aspect: 640 * 480 / 1280
		assertSize(640, 240, actual(640, 360, TranscoderStream.FRAMESIZE_FITMODE_FITWIDTH, 1, 1280, 480));
		// fit height keeps the height and scales the width: 1920 * 360 / 1080
		assertSize(640, 360, actual(999, 360, TranscoderStream.FRAMESIZE_FITMODE_FITHEIGHT, 1, 1920, 1080));
		assertSize(320, 400, actual(320, 400, TranscoderStream.FRAMESIZE_FITMODE_STRETCH, 1, 1920, 1080));
	}

	@Test
	public void sizeIsRoundedDownToTheMultiple()
	{
		// fit width: 426 * 1080 / 1920 = 239.6 -> 239, then down to a multiple of 16
		assertSize(416, 224, actual(426, 0, TranscoderStream.FRAMESIZE_FITMODE_FITWIDTH, 16, 1920, 1080));
		assertSize(718, 478, actual(0, 0, TranscoderStream.FRAMESIZE_FITMODE_MATCHSOURCE, 2, 719, 479));
	}

	@Test
	public void zeroSourceSizeKeepsTheConfiguredSize()
	{
		assertSize(640, 360, actual(640, 360, TranscoderStream.FRAMESIZE_FITMODE_FITWIDTH, 1, 0, 0));
		assertSize(640, 360, actual(640, 360, TranscoderStream.FRAMESIZE_FITMODE_FITHEIGHT, 1, 0, 0));
	}
}
