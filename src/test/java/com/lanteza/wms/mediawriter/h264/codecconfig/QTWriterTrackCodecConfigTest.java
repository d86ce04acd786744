package com.lanteza.wms.mediawriter.h264.codecconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class QTWriterTrackCodecConfigTest
{
	/** A sample entry as the writer lays it out: size, type, 6 reserved bytes, data reference index, body. */
	static byte[] entry(String type, byte[] body)
	{
		// ENTRYHEADERSIZE covers size, type, the 6 reserved bytes and the data reference index, so
		// the body starts right after it.
		byte[] entry = new byte[QTWriterTrackCodecConfig.ENTRYHEADERSIZE + body.length];
		// Only the low byte of the size is written, so an entry built here must stay under 256
		// bytes. The 86-byte video entry fits.
		entry[3] = (byte)entry.length;
		System.arraycopy(type.getBytes(), 0, entry, 4, 4);
		// Data reference index 1 goes in the last header byte.
		entry[15] = 1;
		System.arraycopy(body, 0, entry, QTWriterTrackCodecConfig.ENTRYHEADERSIZE, body.length);
		return entry;
	}

	@Test
	public void audioAndVideoEntriesReadBackWhatWasWritten()
	{
		QTWriterTrackCodecConfigAudio audio = new QTWriterTrackCodecConfigAudio();
		audio.setAudioChannelCount(1);
		audio.setAudioSampleRate(22050);
		QTWriterTrackCodecConfigAudio audioRead = new QTWriterTrackCodecConfigAudio();
		// parse returns the whole entry length it read, header included, and 0 when it reads
		// nothing.
		assertEquals(36, audioRead.parse(entry("mp4a", audio.getBytes())));
		assertEquals(1, audioRead.getAudioChannelCount());
		assertEquals(22050, audioRead.getAudioSampleRate());
		assertEquals(audio, audioRead);

		QTWriterTrackCodecConfigVideo video = new QTWriterTrackCodecConfigVideo();
		video.setVideoWidth(1920);
		video.setVideoHeight(1080);
		QTWriterTrackCodecConfigVideo videoRead = new QTWriterTrackCodecConfigVideo();
		assertEquals(86, videoRead.parse(entry("avc1", video.getBytes())));
		assertEquals(1920, videoRead.getVideoWidth());
		assertEquals(1080, videoRead.getVideoHeight());

		// an entry too short for its body is not read
		assertEquals(0, new QTWriterTrackCodecConfigVideo().parse(entry("avc1", new byte[10])));
		video.setVideoHeight(720);
		assertNotEquals(video, videoRead);
	}
}
