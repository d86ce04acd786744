package com.lanteza.wms.dvr;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.lanteza.wms.httpstreamer.cupertinostreaming.dvr.DvrPlayerAdapterCupertino;

public class DvrWindowPurgeTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void chunksOlderThanTheDvrWindowLeaveTheManifest()
	{
		// five chunks of 2 s (dvr 0-10000) with a 4 s window: the last chunk starts at 8000, so the window starts at
		// 4000, and only the chunk that ends before it (0-2000) goes; 2000-4000 touches the window and stays
		IDvrStreamStore store = DvrLiveRecordTest.record(folder.getRoot().getPath(), 5, 4).getRecordingStreamStore();
		List<DvrManifestEntry> video = store.getManifest().getRecordedEntries(9);
		assertEquals(4, video.size());
		assertEquals(2000, video.get(0).getStartTimecode());
		assertEquals(4, store.getManifest().getRecordedEntries(8).size());
		assertEquals(4000, store.getPurgeController().getLastPurgeTime());
	}

	@Test
	public void aPlaylistStartBeforeTheDvrWindowMovesUpToTheWindow()
	{
		// the store's dvr time is at 8000 ms with a 4 s window: a start at 0 is clamped to the window start 4000
		IDvrStreamStore store = DvrLiveRecordTest.record(folder.getRoot().getPath(), 5, 4).getRecordingStreamStore();
		assertEquals(4000, new DvrPlayerAdapterCupertino().determineDvrStartTime(0, store));
	}
}
