package com.lanteza.wms.mediareader.h264;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import com.lanteza.io.IOScheduler;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.mediareader.Answering;
import com.lanteza.wms.mediareader.BytesReader;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.stream.FastPlaySettings;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.MediaReaderList;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;
import com.lanteza.wms.vhost.IVHost;

public class MediaReaderH264Test
{
	@Test
	public void factoryReaderPlaysTheSamplesOfTheParsedTracksInTimeOrder()
	{
		IOScheduler scheduler = new IOScheduler();
		scheduler.init(1);
		// Only the named getters answer; every other method gives false, 0 or null.
		IApplicationInstance appInstance = Answering.proxy(IApplicationInstance.class, "getMediaReaderProperties", new WMSProperties(),
			"getTimedTextProperties", new WMSProperties(), "getProperties", new WMSProperties(), "getDvrProperties", new WMSProperties(),
			"getVHost", Answering.proxy(IVHost.class, "getIOScheduler", scheduler));
		IMediaStream stream = Answering.proxy(IMediaStream.class, "isReceiveAudio", true, "isReceiveVideo", true,
			"getStreams", new MediaStreamMap(appInstance));
		MediaReaderList readers = new MediaReaderList();
		MediaReaderItem item = new MediaReaderItem("mp4", MediaReaderH264.class.getName());
		item.setFileExtension("mp4");
		readers.getMediaReaderDefs().put("mp4", item);
		IMediaReader created = MediaReaderFactory.getInstance(appInstance, readers, "mp4");
		assertTrue(created instanceof MediaReaderH264);
		MediaReaderH264 reader = (MediaReaderH264)created;
		reader.init(appInstance, stream, "mp4", "content", "sample");

		// The file readers' class name is a hidden string (init leaves them null) and the parser compares atom types with
		// hidden names (no moov is found, nor are tracks told apart by their hidden handler types): the reader gets the
		// file, the container the parser would have built and the cursors over its video and audio tracks.
		byte[] file = new byte[6000];
		// Each 100-byte block holds its own value (i / 100), so a packet's bytes show which file
		// offset they came from: file[1100] is 11.
		for (int i = 0; i < file.length; i++)
			file[i] = (byte)(i / 100);
		reader.videoFileStream = new BytesReader(file);
		reader.container = H264CursorTest.container();
		QTAtommoov moov = reader.container.getMoovAtom();
		reader.cursor = new H264Cursor(moov.getTrackById(1), moov.getTrackById(2), null);
		reader.cursorReadAhead = new H264Cursor(moov.getTrackById(1), moov.getTrackById(2), null);
		// 130 ms falls after the key frame at sample 3 (120 ms), so the seek goes back to it.
		// Audio sample 2 is also at 120.
		PlaylistSeekResult seek = reader.seek(130, 1);
		assertEquals("back to the key frame", 120, seek.getResultVideoTimecode());
		reader.setStreamPosition(seek.getVideoStreamPos());
		assertEquals(3, reader.cursor.getVideoSample());
		assertEquals(2, reader.cursor.getAudioSample());
		// Back to the start, so the packets written below begin at 0.
		reader.rewind();

		List<AMFPacket> packets = new ArrayList<AMFPacket>();
		PlaylistReaderWriteResults results = new PlaylistReaderWriteResults();
		PlaylistCursor cursor = new PlaylistCursor();
		// One call may add several packets, so the loop runs until the reader reports the end.
		while (!results.isHitEnd())
			reader.writePackets(packets, cursor, new PlaylistWriteControl(), results, new long[8], new FastPlaySettings());

		StringBuilder order = new StringBuilder();
		for (AMFPacket packet : packets)
			order.append(packet.getType() == 9 ? 'v' : 'a').append(packet.getAbsTimecode()).append(' ');
		assertEquals("a0 v0 v40 a60 v80 a120 v120 v160 a180 v200 ", order.toString());
		AMFPacket secondVideo = packets.get(2);
		// 5 bytes of FLV video header come before the 101-byte second sample, whose first byte is
		// file[1100].
		assertEquals(5 + 101, secondVideo.getSize());
		assertEquals(file[1100], secondVideo.getData()[5]);
		assertFalse("not a key frame", (secondVideo.getData()[0] & 0xF0) == 0x10);
		// Frame type 1 in the high nibble marks the key frame at 0.
		assertEquals(0x10, packets.get(1).getData()[0] & 0xF0);
		scheduler.terminate();
	}
}
