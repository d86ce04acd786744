package com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.drm.cenc.CencInfo;
import com.lanteza.wms.httpstreamer.model.LivePacketizerFeed;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer.HTTPStreamerApplicationContextMPEGDashStreamer;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;

/**
 * DASH live: the packetizer's writer starts a chunk every target duration and takes the packets into it; what it
 * hands on is read from its repeater items. Making the m4s segment stops at the MP4 fragment writer, whose atom names
 * are hidden (copying four name bytes out of an empty string throws), so no chunk is stored and none is checked here.
 */
public class LiveStreamPacketizerMPEGDashTest
{
	@Test
	public void aacPacketsAreCutIntoChunksOfTheTargetDuration() throws Exception
	{
		LiveStreamPacketizerMPEGDash packetizer = new LiveStreamPacketizerMPEGDash();
		IApplicationInstance appInstance = LivePacketizerFeed.appInstance(new HTTPStreamerApplicationContextMPEGDashStreamer());
		packetizer.init("myStream", "mpegdashstreamingpacketizer", appInstance, new LiveStreamPacketizerItem("mpegdashstreamingpacketizer", LiveStreamPacketizerMPEGDash.class.getName()));
		IMediaStream stream = LivePacketizerFeed.aacStream(appInstance);
		packetizer.internalStartStream(stream);
		packetizer.internalHandlePacket(stream, LivePacketizerFeed.aacPacket(0, true));
		for (long timecode = 0; timecode < 35000; timecode += 23)
			packetizer.internalHandlePacket(stream, LivePacketizerFeed.aacPacket(timecode, false));
		// the writer sorts packets for 600 ms of wall clock time before it hands them on
		Thread.sleep(700);
		packetizer.internalHandlePacket(stream, LivePacketizerFeed.aacPacket(35000, false));

		List<MPEGDashRepeaterHolder> items = new ArrayList<MPEGDashRepeaterHolder>();
		packetizer.getRepeaterItemsMPEGDash(items, -1);
		List<Long> chunkStarts = new ArrayList<Long>();
		int audioPackets = 0;
		for (MPEGDashRepeaterHolder item : items)
		{
			if (item.getRepeaterType() == MPEGDashRepeaterHolder.REPEATER_START)
			{
				assertEquals(10, item.getAudioCodec());
				chunkStarts.add(item.getTimecode());
			}
			else if (item.getRepeaterType() == MPEGDashRepeaterHolder.REPEATER_TS && item.getHolder().getType() == 8)
				audioPackets++;
		}
		assertEquals("three whole chunks and the open one", 4, chunkStarts.size());
		assertEquals(0L, (long)chunkStarts.get(0));
		for (int i = 1; i < chunkStarts.size(); i++)
		{
			long duration = chunkStarts.get(i) - chunkStarts.get(i - 1);
			assertTrue("chunk " + i + " lasted " + duration, duration >= 10000 && duration < 10100);
		}
		assertTrue(audioPackets > 30000 / 23);
	}

	// a chunk's encryption info with a key but no DRM system is not valid: the packetizer answers no encryption info
	@Test
	public void encryptionInfoWithoutADrmIsNotHandedOut() throws Exception
	{
		LiveStreamPacketizerMPEGDash packetizer = new LiveStreamPacketizerMPEGDash();
		IApplicationInstance appInstance = LivePacketizerFeed.appInstance(new HTTPStreamerApplicationContextMPEGDashStreamer());
		packetizer.init("myStream", "mpegdashstreamingpacketizer", appInstance, new LiveStreamPacketizerItem("mpegdashstreamingpacketizer", LiveStreamPacketizerMPEGDash.class.getName()));
		CencInfo info = new CencInfo();
		info.setAlgorithm(CencInfo.ALGORITHMID_CTR);
		info.setKID("0102030405060708090a0b0c0d0e0f10");
		info.setEncKeyBytes(new byte[16]);

		packetizer.startChunk(0, -1, 10, 0, null, info);
		assertNull(packetizer.getEncInfo());
	}
}
