package com.lanteza.wms.media.h265;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class H265CodecConfigInfoTest
{
	@Test
	public void frameRateIsTimeScaleOverUnitsInTick()
	{
		H265CodecConfigInfo info = new H265CodecConfigInfo();
		info.vuiProfile = new H265CodecConfigInfoVUIProfile();
		info.vuiProfile.vui_num_units_in_tick = 1001;
		info.vuiProfile.vui_time_scale = 30000;
		// postParse derives the frame rate from the VUI timing: 30000 / 1001 = 29.97.
		info.postParse();
		assertEquals(29.97, info.getFrameRate(), 0.001);
	}
}
