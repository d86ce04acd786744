package com.lanteza.wms.livestreamrecord.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.LivePublishPlayTest;

public class LiveStreamRecorderFLVTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void recorderWritesTheKeptPacketsOfALiveStreamFromTheKeyFrameOnToAnFlvFileUntilStopped() throws Exception
	{
		MediaStreamMap streams = LivePublishPlayTest.streamMap();
		IMediaStream stream = streams.getStream(LivePublishPlayTest.client(streams, 1), 1, true);
		stream.setName("camera");

		// From behind the licence gate: the packets the receiver would have kept; the recording starts at the key frame.
		final List<AMFPacket> kept = new ArrayList<AMFPacket>();
		// The audio at 0 comes before the key frame at 10 and is not written. The key frame moves
		// to 0 and the audio at 33 moves to 23.
		kept.add(LivePublishPlayTest.packet(8, 0x2e, 0, 1));
		kept.add(LivePublishPlayTest.packet(9, 0x12, 10, 2));
		kept.add(LivePublishPlayTest.packet(8, 0x2e, 33, 3));
		LiveStreamRecorderFLV recorder = new LiveStreamRecorderFLV()
		{
			@Override
			protected List<AMFPacket> getPlayPackets()
			{
				return kept;
			}
		};
		// init stops here: LiveStreamRecordFileVersionDelegate formats dates with a hidden (empty) pattern
		File file = new File(folder.getRoot(), "camera.flv");
		recorder.startRecording(stream, file.getPath(), false);
		recorder.stopRecording();

		String flv = BufferUtils.encodeHexString(Files.readAllBytes(file.toPath()));
		// "FLV" followed by version 1.
		assertTrue(flv, flv.startsWith("464c5601"));
		// Flag 4 (audio) | 1 (video) = 5.
		assertEquals("has audio and video", 5, FLVUtils.getHeaderFlags(file));
		// 33 - 10 = 23.
		assertEquals(23, FLVUtils.getLastTC(file));
		// tags: type, data size, timecode (24 + 8 bits, the key frame moved to 0), stream id 0, data, previous tag size
		String videoTag = "09" + "000003" + "000000" + "00" + "000000" + "121122" + "0000000e";
		// Previous tag size 0x0e = 11-byte tag header + 3 data bytes.
		String audioTag = "08" + "000003" + "000017" + "00" + "000000" + "2e1122" + "0000000e";
		assertTrue(flv, flv.endsWith(videoTag + audioTag));
	}
}
