package com.lanteza.wms.mediacaster.shoutcast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.lanteza.wms.media.aac.AACFrame;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class ShoutCastDecoderTest
{
	/**
	 * Collects what the decoder hands out. aacOffsets holds each ADTS frame's size, not an offset.
	 */
	static class Receiver implements IShoutCastFrameReceiver, IShoutCastMetaDataListener
	{
		Map<String, String> headers = null;
		List<Map<String, String>> metaData = new ArrayList<Map<String, String>>();
		List<byte[]> mp3Frames = new ArrayList<byte[]>();
		List<String> mp3Formats = new ArrayList<String>();
		List<Long> aacOffsets = new ArrayList<Long>();
		int aacConfigs = 0;
		int trims = 0;

		public String getCharacterEncoding() { return "UTF-8"; }
		public void onHeaderData(Map<String, String> headerData) { headers = headerData; }
		public void onMetaData(Map<String, String> data) { metaData.add(data); }
		public void onCodecConfigAAC(AACFrame frame, byte[] data, long timecode) { aacConfigs++; }
		public void onFrameAAC(AACFrame frame, byte[] data, long offset)
		{
			// Every AAC frame handed out starts at its 0xff sync byte inside data.
			assertEquals(0xff, data[(int)offset] & 0xff);
			aacOffsets.add(Long.valueOf(frame.getSize()));
		}
		public void onFrameMP3(int frequency, int samplesPerFrame, int channels, byte[] data, byte[] httpHeader, byte[] httpTrailer)
		{
			mp3Frames.add(data);
			mp3Formats.add(frequency + "/" + samplesPerFrame + "/" + channels + "/" + (httpHeader[0] & 0xff) + "/" + httpTrailer.length);
		}
		public void onTrim() { trims++; }
	}

	/** MPEG-1 layer III, 128 kbps, 44.1 kHz, joint stereo, no padding: 417 bytes. */
	private static byte[] mp3Frame(int fill)
	{
		// 144 × 128000 / 44100 = 417.96, truncated to 417 because the padding bit is clear.
		byte[] frame = new byte[417];
		frame[0] = (byte)0xff;
		frame[1] = (byte)0xfb;
		frame[2] = (byte)0x90;
		frame[3] = (byte)0x40;
		// A different fill per frame lets the test match each delivered frame with the one
		// written.
		for (int i = 4; i < frame.length; i++)
			frame[i] = (byte)fill;
		return frame;
	}

	/** ADTS frame of AAC LC, 44.1 kHz (index 4), stereo. */
	private static byte[] adtsFrame(int size)
	{
		byte[] frame = new byte[size];
		frame[0] = (byte)0xff;
		frame[1] = (byte)0xf1;
		// Per the doc above: profile field 1 (LC) in the top bits, and sampling index 4 in bits 2
		// to 5.
		frame[2] = (byte)((1 << 6) | (4 << 2));
		// The 13-bit frame length is split: the top 2 bits go here, 8 bits go in byte 4, and the
		// low 3 bits go at the top of byte 5. For example, 100 gives 0, 12 and 4.
		frame[3] = (byte)((2 << 6) | (size >> 11));
		frame[4] = (byte)((size >> 3) & 0xff);
		frame[5] = (byte)(((size & 7) << 5) | 0x1f);
		frame[6] = (byte)0xfc;
		return frame;
	}

	/** Body with a metadata block after every metaInt audio bytes. */
	private static byte[] interleave(byte[] audio, int metaInt, String title) throws Exception
	{
		byte[] text = ("StreamTitle='" + title + "';").getBytes("UTF-8");
		// Metadata length counts 16-byte blocks, zero-padded. "StreamTitle='Artist - Song';" is 28
		// bytes, so it takes 2 blocks, 32 bytes.
		int blocks = (text.length + 15) / 16;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int pos = 0; pos < audio.length; pos += metaInt)
		{
			int n = Math.min(metaInt, audio.length - pos);
			out.write(audio, pos, n);
			// Only a full run of metaInt bytes is followed by a metadata block. A shorter last run
			// gets none.
			if (n == metaInt)
			{
				out.write(blocks);
				byte[] meta = new byte[blocks * 16];
				System.arraycopy(text, 0, meta, 0, text.length);
				out.write(meta);
			}
		}
		return out.toByteArray();
	}

	private static void feed(ShoutCastDecoder decoder, byte[] data, int step)
	{
		// Feeding in fixed steps cuts headers, frames and metadata blocks at arbitrary points.
		for (int pos = 0; pos < data.length; pos += step)
			decoder.addData(data, pos, Math.min(step, data.length - pos));
	}

	@Test
	public void mp3StreamWithInBandMetadataFedInSmallPieces() throws Exception
	{
		ByteArrayOutputStream audio = new ByteArrayOutputStream();
		audio.write(new byte[] {0x12, 0x34, (byte)0xff, 0x00});	// junk before the first frame
		for (int i = 0; i < 6; i++)
			audio.write(mp3Frame(i + 1));
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		stream.write("ICY 200 OK\r\nicy-name:Test Radio\r\nContent-Type: audio/mpeg\r\nicy-metaint:1000\r\n\r\n".getBytes("ISO-8859-1"));
		// There are 4 + 6 × 417 = 2506 audio bytes, in runs of 1000, 1000 and 506, so two metadata
		// blocks are written.
		stream.write(interleave(audio.toByteArray(), 1000, "Artist - Song"));

		Receiver receiver = new Receiver();
		ShoutCastDecoder decoder = new ShoutCastDecoder(receiver, receiver);
		feed(decoder, stream.toByteArray(), 37);

		assertEquals("1000", receiver.headers.get("icy-metaint"));
		assertEquals("Test Radio", receiver.headers.get("icy-name"));
		assertEquals(2, receiver.metaData.size());
		assertEquals("Artist - Song", receiver.metaData.get(1).get("StreamTitle"));
		assertEquals(6, receiver.mp3Frames.size());
		for (int i = 0; i < 6; i++)
		{
			assertArrayEquals(mp3Frame(i + 1), receiver.mp3Frames.get(i));
			// 44.1 kHz, 1152 samples, stereo, FLV tag byte 0x2f (MP3, 44 kHz, 16 bit, stereo), no trailer
			assertEquals("44100/1152/2/47/0", receiver.mp3Formats.get(i));
		}
	}

	@Test
	public void aacStreamSendsItsConfigOnceAndEveryAdtsFrame() throws Exception
	{
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		stream.write("HTTP/1.0 200 OK\r\nContent-Type: audio/aacp\r\n\r\n".getBytes("ISO-8859-1"));
		stream.write(adtsFrame(100));
		stream.write(adtsFrame(120));
		stream.write(adtsFrame(90));
		stream.write(adtsFrame(60), 0, 30);	// incomplete last frame waits for more data

		Receiver receiver = new Receiver();
		ShoutCastDecoder decoder = new ShoutCastDecoder(receiver, receiver);
		feed(decoder, stream.toByteArray(), 64);

		// The codec config goes out once although three frames arrive. The 30-byte partial frame
		// is never handed out.
		assertEquals(1, receiver.aacConfigs);
		assertEquals("[100, 120, 90]", receiver.aacOffsets.toString());
		assertEquals(0, receiver.mp3Frames.size());
	}
}
