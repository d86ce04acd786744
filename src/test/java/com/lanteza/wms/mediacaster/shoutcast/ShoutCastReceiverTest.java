package com.lanteza.wms.mediacaster.shoutcast;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.mina.common.ByteBuffer;
import org.junit.Test;

import com.lanteza.wms.stream.MediaStream;

public class ShoutCastReceiverTest
{
	/** The live stream the caster publishes into, noting each audio packet as timecode/size/first byte/data length. */
	static class PublishedStream extends MediaStream
	{
		List<String> audio = new ArrayList<String>();
		int received = 0;

		public void startAudioPacket()
		{
			received = 0;
		}

		public void addAudioData(byte[] data, int offset, int size)
		{
			// Only the first non-empty piece of each packet is noted, with the timecode and size
			// the stream holds at that point.
			if (received == 0 && size > 0)
				audio.add(audioTC + "/" + audioSize + "/" + Integer.toHexString(data[offset] & 0xff));
			received += size;
		}
	}

	/** MPEG-1 layer III, 128 kbps, 44.1 kHz, stereo, no padding: 417 bytes of 1152 samples. */
	private static byte[] mp3Frame()
	{
		byte[] frame = new byte[417];
		frame[0] = (byte)0xff;
		frame[1] = (byte)0xfb;
		frame[2] = (byte)0x90;
		frame[3] = (byte)0x40;
		return frame;
	}

	@Test
	public void icyAnswerBecomesAudioPacketsTimedBySampleCount() throws Exception
	{
		ByteArrayOutputStream answer = new ByteArrayOutputStream();
		answer.write("ICY 200 OK\r\nicy-name:Test Radio\r\nContent-Type: audio/mpeg\r\n\r\n".getBytes("ISO-8859-1"));
		for (int i = 0; i < 4; i++)
			answer.write(mp3Frame());
		byte[] bytes = answer.toByteArray();

		// The request line and headers ShoutCastSessionHandler writes are hidden strings and resolveSourceUrl takes
		// every source for JSON: the pull starts here, with the source's answer as the session hands it on.
		// (setStream would tell the application instance's caster listeners; the stream is set as init leaves it.)
		final PublishedStream published = new PublishedStream();
		ShoutCastReceiver receiver = new ShoutCastReceiver()
		{
			{
				// Set in an instance initializer so the receiver publishes into the recording
				// stream.
				this.stream = published;
			}
		};
		// The ICY header is 61 bytes, so the first 300 bytes end inside the first 417-byte frame.
		// The receiver has to join a frame across two calls.
		receiver.onData(ByteBuffer.wrap(Arrays.copyOfRange(bytes, 0, 300)));
		receiver.onData(ByteBuffer.wrap(Arrays.copyOfRange(bytes, 300, bytes.length)));

		List<String> expected = new ArrayList<String>();
		// 1152 samples at 44.1 kHz are 26.12 ms; each packet is the FLV audio byte 2f (MP3 44 kHz 16 bit stereo) and the frame
		for (long timecode : new long[] { 0, 26, 52, 78 })
			expected.add(timecode + "/418/2f");
		assertEquals(expected, published.audio);
	}
}
