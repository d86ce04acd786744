package com.lanteza.wms.mediareader.webm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.lanteza.wms.mediareader.webm.util.WebMRandomAccessReaderBuffer;
import com.lanteza.wms.mediawriter.webm.WebMWriterGroupItem;
import com.lanteza.wms.mediawriter.webm.WebMWriterOutputStream;
import com.lanteza.wms.mediawriter.webm.util.WebMWriterUtils;

import org.junit.Test;

public class WebMReaderParserTest
{
	static class Seen extends WebMReaderParserNotifyBase
	{
		/**
		 * Only the track callbacks are overridden; all other notifications keep the base class
		 * behaviour.
		 */
		long trackNumber, defaultDuration, pixelWidth, pixelHeight, channels;
		String codecID;
		byte[] codecPrivate;
		double frameRate, samplingFrequency;
		/**
		 * Stays false unless onTrackAudio is called, which the video test relies on.
		 */
		boolean audio;

		public void onTrack(long trackNumber, long trackUID, byte[] bytes, long defaultDuration, String codecID, String codecName, byte[] codecPrivate)
		{
			this.trackNumber = trackNumber;
			this.defaultDuration = defaultDuration;
			this.codecID = codecID;
			this.codecPrivate = codecPrivate;
		}

		public void onTrackVideo(long trackNumber, long trackUID, long pixelWidth, long pixelHeight, long[] aspectRatio, double frameRate, boolean interlaced)
		{
			this.pixelWidth = pixelWidth;
			this.pixelHeight = pixelHeight;
			this.frameRate = frameRate;
		}

		public void onTrackAudio(double samplingFrequency, double outputSamplingFrequency, long channels, long bitDepth)
		{
			this.audio = true;
			this.samplingFrequency = samplingFrequency;
			this.channels = channels;
		}
	}

	static Seen parse(byte[] bytes, int offset)
	{
		Seen seen = new Seen();
		WebMReaderContext ctx = new WebMReaderContext();
		ctx.setParserListener(seen);
		// The buffer starts at offset, and the parser is given everything after it as the size.
		WebMReaderParser.parseTracks(new WebMRandomAccessReaderBuffer(bytes, offset, bytes.length), ctx, bytes.length - offset);
		return seen;
	}

	@Test
	public void trackEntryWrittenIsReadBack()
	{
		// Capacity 16 is smaller than what is written, so the buffer has to grow as the test
		// writes.
		WebMWriterOutputStream out = new WebMWriterOutputStream(16);
		out.setPosition(5); // a header the caller fills in later
		WebMWriterGroupItem tracks = WebMWriterUtils.pushGroupStart(out, 374648427L);
		WebMWriterGroupItem entry = WebMWriterUtils.pushGroupStart(out, 174L);
		WebMWriterUtils.writeUnsignedInt(out, 215L, 2);
		WebMWriterUtils.writeBytes(out, 29637L, WebMWriterUtils.generateUUID());
		// 40,000,000 ns is 40 ms, one frame at the 25.0 frame rate written below.
		WebMWriterUtils.writeUnsignedLong(out, 2352003L, 40000000L);
		WebMWriterGroupItem video = WebMWriterUtils.pushGroupStart(out, 224L);
		WebMWriterUtils.writeUnsignedInt(out, 176L, 1280);
		WebMWriterUtils.writeUnsignedInt(out, 186L, 720);
		WebMWriterUtils.writeDouble(out, 2327523L, 25.0);
		// Each pop closes the most recent push, so groups are popped innermost first.
		WebMWriterUtils.popGroupStart(out, video);
		WebMWriterUtils.writeString(out, 134L, "V_VP8");
		WebMWriterUtils.writeBytes(out, 25506L, new byte[] {1, 2, 3});
		WebMWriterUtils.popGroupStart(out, entry);
		WebMWriterUtils.popGroupStart(out, tracks);
		byte[] bytes = out.getBuffer(true);
		assertEquals(out.size(), bytes.length);
		assertEquals(0x16, bytes[5]); // Tracks id, 4 bytes
		assertEquals(0x01, bytes[9]); // 8 byte size

		Seen seen = parse(bytes, 5);
		assertEquals(2, seen.trackNumber);
		assertEquals(40000000L, seen.defaultDuration);
		assertEquals("V_VP8", seen.codecID);
		assertArrayEquals(new byte[] {1, 2, 3}, seen.codecPrivate);
		assertEquals(1280, seen.pixelWidth);
		assertEquals(720, seen.pixelHeight);
		assertEquals(25.0, seen.frameRate, 0);
		assertFalse(seen.audio);
	}

	@Test
	public void shortSizesAndFloatsOfAnAudioTrack()
	{
		// TrackEntry with 1 byte sizes: TrackNumber 1, Audio { SamplingFrequency float 48000, Channels 2 }
		byte[] bytes = {(byte)0xae, (byte)0x8e, (byte)0xd7, (byte)0x81, 0x01,
			(byte)0xe1, (byte)0x89, (byte)0xb5, (byte)0x84, 0x47, 0x3b, (byte)0x80, 0x00, (byte)0x9f, (byte)0x81, 0x02};
		// Read from offset 0 with the whole array as the size. The bytes hold no CodecID and no
		// video group, so only the track number and the audio fields are checked.
		Seen seen = parse(bytes, 0);
		assertEquals(1, seen.trackNumber);
		assertEquals(48000.0, seen.samplingFrequency, 0);
		assertEquals(2, seen.channels);
	}
}
