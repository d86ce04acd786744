package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class SmoothStreamingLivePlaylistTest
{
	private static SmoothStreamingLivePlaylistEntry entry(String bitrate, String streamName)
	{
		SmoothStreamingLivePlaylistEntry entry = new SmoothStreamingLivePlaylistEntry();
		entry.setBitrate(bitrate);
		entry.setStreamName(streamName);
		return entry;
	}

	@Test
	public void remapKeepsOrderAndIndexes()
	{
		SmoothStreamingLivePlaylist playlist = new SmoothStreamingLivePlaylist();
		SmoothStreamingLivePlaylistEntry high = entry("800000", "high");
		SmoothStreamingLivePlaylistEntry low = entry("300000", "low");
		playlist.put("800000", high);
		playlist.put("300000", low);
		// The audio stream name is keyed by stream, so a bitrate remap leaves it alone.
		playlist.setAudioStreamName("high");

		Map<String, String> remap = new HashMap<String, String>();
		remap.put("300000", "350000");
		// A remapped bitrate takes the old key's place in the order; unmapped keys stay as they
		// are.
		playlist.remapBitrates(remap);

		assertEquals(Arrays.asList("800000", "350000"), playlist.getBitrates());
		assertSame(low, playlist.get("350000"));
		assertNull(playlist.get("300000"));
		assertEquals("350000", low.getBitrate());
		assertSame(high, playlist.get(0));
		// The index keeps its position, not a renumbering.
		assertEquals(1, low.getIndex());
		assertEquals(Arrays.asList("high", "low"), playlist.getStreamNames());
	}
}
