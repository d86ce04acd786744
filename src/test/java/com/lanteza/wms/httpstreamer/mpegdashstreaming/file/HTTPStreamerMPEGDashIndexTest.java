package com.lanteza.wms.httpstreamer.mpegdashstreaming.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.HashMap;

import org.junit.Test;

/**
 * DASH indexes: the items maps are keyed by rendition maps, and the bitrate strings the index hands out
 * (getBitratesStrings/Audio/Video) are looked up by the items' bitrates. adjustStreamName resolves the play alias on
 * the concrete application instance, so the indexes here answer the name as indexed. One rendition per map: the
 * comparator's bitrate key names are hidden, so two renditions cannot be sorted here.
 */
public class HTTPStreamerMPEGDashIndexTest
{
	@Test
	public void vodBitrateStringsResolveToTheIndexedStreamName()
	{
		HTTPStreamerMPEGDashIndex index = new VODIndex();
		HTTPStreamerMPEGDashIndexItem item = new HTTPStreamerMPEGDashIndexItem(index);
		item.setStreamName("sample_800.mp4");
		item.setBitrate(896000);
		item.setBitrateVideo(800000);
		item.setBitrateAudio(96000);
		index.items.put(new HashMap<String, String>(), item);
		index.itemsVideo.put(new HashMap<String, String>(), item);
		index.itemsAudio.put(new HashMap<String, String>(), item);

		assertEquals("sample_800.mp4", index.bitrateStrToStreamName("896000"));
		assertEquals("sample_800.mp4", index.bitrateVideoStrToStreamName("800000"));
		assertEquals("sample_800.mp4", index.bitrateAudioStrToStreamName("96000"));
		assertNull(index.bitrateStrToStreamName("500000"));
	}

	// an audio only live rendition: found by its total and audio bitrates, not among the video renditions
	@Test
	public void liveAudioOnlyBitrateStringsResolveToTheIndexedStreamName()
	{
		HTTPStreamerMPEGDashLiveIndex liveIndex = new LiveIndex();
		HTTPStreamerMPEGDashLiveIndexItem audioItem = new HTTPStreamerMPEGDashLiveIndexItem(liveIndex);
		audioItem.setBitrateAudio(128000);
		audioItem.setBitrate(128000);
		audioItem.setStreamName("myStream_audio");
		liveIndex.itemsAudio.put(new HashMap<String, String>(), audioItem);
		liveIndex.items.put(new HashMap<String, String>(), audioItem);

		assertEquals("myStream_audio", liveIndex.bitrateAudioStrToStreamName("128000"));
		assertEquals("myStream_audio", liveIndex.bitrateStrToStreamName("128000"));
		assertNull(liveIndex.bitrateVideoStrToStreamName("128000"));
	}

	static class VODIndex extends HTTPStreamerMPEGDashIndex
	{
		@Override
		protected String adjustStreamName(String streamName) { return streamName; }
	}

	static class LiveIndex extends HTTPStreamerMPEGDashLiveIndex
	{
		@Override
		protected String adjustStreamName(String streamName) { return streamName; }
	}
}
