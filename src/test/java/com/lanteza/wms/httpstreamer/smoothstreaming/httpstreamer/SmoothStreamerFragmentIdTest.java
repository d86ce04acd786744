package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SmoothStreamerFragmentIdTest
{
	@Test
	public void parsesVideoAudioAndInfoFragmentRequests()
	{
		SmoothStreamerFragmentId video = SmoothStreamerFragmentId.parseURL("/vod/_definst_/sample.mp4/QualityLevels(350000)/Fragments(video=20000000)?x=1");
		assertEquals(9, video.getFragmentType());
		assertEquals(350000, video.getBitrate());
		assertEquals(20000000L, video.getStartTimecode());
		assertFalse(video.isInfo());

		SmoothStreamerFragmentId audio = SmoothStreamerFragmentId.parseURL("/vod/sample.mp4/QualityLevels(64000,CustomAttr)/Fragments(audio=0)");
		assertEquals(8, audio.getFragmentType());
		assertEquals(64000, audio.getBitrate());

		SmoothStreamerFragmentId info = SmoothStreamerFragmentId.parseURL("/live/myStream/QualityLevels(1000)/FragmentInfo(textstream=10)");
		assertEquals(18, info.getFragmentType());
		assertTrue(info.isInfo());
	}

	@Test
	public void rejectsManifestAndMalformedRequests()
	{
		assertNull(SmoothStreamerFragmentId.parseURL("/vod/sample.mp4/Manifest"));
		assertNull(SmoothStreamerFragmentId.parseURL("/vod/sample.mp4/QualityLevels(abc)/Fragments(video=0)"));
		assertNull(SmoothStreamerFragmentId.parseURL("/vod/sample.mp4/QualityLevels(1000)/Fragments(video)"));
		assertNull(SmoothStreamerFragmentId.parseURL("/vod/sample.mp4/QualityLevels(1000)/Fragments(video=x1)"));
	}
}
