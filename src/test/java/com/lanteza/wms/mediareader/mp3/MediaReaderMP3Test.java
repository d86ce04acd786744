package com.lanteza.wms.mediareader.mp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import com.lanteza.io.IOScheduler;
import com.lanteza.io.ScheduledRandomAccessReaderWrapper;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.mediareader.Answering;
import com.lanteza.wms.mediareader.BytesReader;
import com.lanteza.wms.stream.FastPlaySettings;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.MediaReaderList;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;
import com.lanteza.wms.vhost.IVHost;

public class MediaReaderMP3Test
{
	/** Ten MPEG-1 layer III frames, 128 kbps, 44.1 kHz, mono: 417 bytes each, the fifth byte the frame's number. */
	private static byte[] mp3File()
	{
		// 417 is 144 × 128000 / 44100 truncated, with no padding. Ten frames make the 4170 bytes
		// of getLength.
		byte[] file = new byte[10 * 417];
		for (int i = 0; i < 10; i++)
		{
			file[i * 417] = (byte)0xFF;
			file[i * 417 + 1] = (byte)0xFB;
			file[i * 417 + 2] = (byte)0x90;
			file[i * 417 + 3] = (byte)0xC0;
			file[i * 417 + 4] = (byte)i;
		}
		return file;
	}

	@Test
	public void factoryReaderGivesDurationMetadataAndOnePacketPerFrame() throws Exception
	{
		IOScheduler scheduler = new IOScheduler();
		scheduler.init(1);
		IVHost vhost = Answering.proxy(IVHost.class, "getIOScheduler", scheduler);
		IApplicationInstance appInstance = Answering.proxy(IApplicationInstance.class, "getMediaReaderProperties", new WMSProperties(),
			"getDvrProperties", new WMSProperties(), "getVHost", vhost);
		IMediaStream stream = Answering.proxy(IMediaStream.class, "getStreams", new MediaStreamMap(appInstance));

		MediaReaderList readers = new MediaReaderList();
		MediaReaderItem item = new MediaReaderItem("mp3", MediaReaderMP3.class.getName());
		item.setFileExtension("mp3");
		readers.getMediaReaderDefs().put("mp3", item);
		// Asked with "MP3" while the definition is keyed "mp3"; the test expects the factory to
		// find it anyway.
		IMediaReader created = MediaReaderFactory.getInstance(appInstance, readers, "MP3");
		assertTrue(created instanceof MediaReaderMP3);
		MediaReaderMP3 reader = (MediaReaderMP3)created;

		// init stops at the random access reader's class name (a hidden string, and the file reader opens files with a
		// hidden mode): the reader gets the file in memory behind the read-ahead wrapper init would have made
		BytesReader fileStream = new BytesReader(mp3File());
		reader.appInstance = appInstance;
		reader.stream = stream;
		reader.fileStream = fileStream;
		// Uses the reader's own read-ahead size and trigger, as init would.
		reader.fileReader = new ScheduledRandomAccessReaderWrapper(stream, fileStream, reader.readAheadSize, reader.readAheadTrigger);
		reader.open("tone.mp3", null);

		assertEquals(4170, reader.getLength());
		// 10 × 1152 samples at 44.1 kHz are 261.22 ms, rounded to 261.
		assertEquals(Math.round(1000.0 * 1152 * 10 / 44100), reader.getDuration());
		assertEquals(1, reader.getMetadata().size());

		List<AMFPacket> packets = new ArrayList<AMFPacket>();
		PlaylistCursor cursor = new PlaylistCursor();
		PlaylistReaderWriteResults results = new PlaylistReaderWriteResults();
		long[] counters = new long[2];
		while (!results.isHitEnd())
			reader.writePackets(packets, cursor, new PlaylistWriteControl(), results, counters, new FastPlaySettings());
		assertEquals(10, packets.size());
		AMFPacket third = packets.get(2);
		assertEquals(8, third.getType());
		// One FLV audio byte comes before the 417-byte frame, so data[5] is the frame's fifth
		// byte, its number.
		assertEquals(1 + 417, third.getSize());
		// Masking with 0xFE ignores the lowest bit, the channel bit. 0x2E is MP3, 44 kHz, 16 bit.
		assertEquals(0x2E, third.getData()[0] & 0xFE);
		assertEquals(2, third.getData()[1 + 4]);
		// Two frames come before it: 52.24 ms, so 52 within 1.
		assertEquals(Math.round(1000.0 * 1152 * 2 / 44100), third.getAbsTimecode(), 1);
		reader.close();
		scheduler.terminate();
	}
}
