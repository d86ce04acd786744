package com.lanteza.wms.mediawriter.h264.util;

import static org.junit.Assert.assertEquals;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterCodecConfigAAC;

import java.io.File;
import java.io.RandomAccessFile;

import org.junit.Test;

public class QTWriterContextTrackTest
{
	/**
	 * Sizes 10 to 49 keep each sample distinct, and the first byte of each sample holds its index
	 * so a chunk offset can be checked against the file.
	 */
	@Test
	public void samplesGoToChunksAndSampleTables() throws Exception
	{
		File file = File.createTempFile("qtwriter", ".mp4");
		file.deleteOnExit();
		try (RandomAccessFile out = new RandomAccessFile(file, "rw"))
		{
			QTWriterContext ctx = new QTWriterContext();
			QTWriterContextTrack video = ctx.getVideoTrack();
			assertEquals(video, ctx.getVideoTrack());
			video.setTimescale(90000);
			for (int i = 0; i < 40; i++)
			{
				byte[] sample = new byte[10 + i];
				sample[0] = (byte)i;
				// A keyframe every 10th sample gives 4 sync samples. At timescale 90000, 40 ms is
				// 3600 ticks. The composition offsets alternate between 0 and 3600.
				video.addPacket(out, sample, 0, sample.length, i % 10 == 0, video.millisToTimecode(i * 40L), i % 2 == 0 ? 0 : 3600);
			}
			ctx.flush(out);

			// Only sample data reaches the file: sizes 10..49 sum to 40*10 + 39*40/2 = 400 + 780 =
			// 1180 bytes.
			assertEquals(40 * 10 + 39 * 40 / 2, out.length());
			assertEquals(40, video.getSTSZ().getItemCount());
			assertEquals(4, video.getSTSS().getItemCount());
			assertEquals(2, video.getSTCO().getItemCount()); // 32 samples, then 8
			assertEquals(2, video.getSTSC().getItemCount());
			assertEquals(1, video.getSTTS().getItemCount()); // all 3600
			assertEquals(40, video.getCTTS().getItemCount()); // offsets alternate
			assertEquals(40 * 3600, video.getDuration());
			// The context duration is in milliseconds: 40 samples of 40 ms.
			assertEquals(40 * 40, ctx.getDuration());

			byte[] stsc = video.getSTSC().getBlock(0);
			// STSC entries are 12 bytes each: first chunk, samples per chunk, then the description
			// index. The second entry starts at byte 12.
			assertEquals(1, BufferUtils.byteArrayToInt(stsc, 0, 4));
			assertEquals(32, BufferUtils.byteArrayToInt(stsc, 4, 4));
			assertEquals(2, BufferUtils.byteArrayToInt(stsc, 12, 4));
			assertEquals(8, BufferUtils.byteArrayToInt(stsc, 16, 4));
			byte[] stss = video.getSTSS().getBlock(0);
			// Sync sample numbers are 1-based, so sample index 10 is number 11.
			assertEquals(11, BufferUtils.byteArrayToInt(stss, 4, 4));

			// the second chunk starts right after the first 32 samples
			byte[] stco = video.getSTCO().getBlock(0);
			// Chunk offsets are 8 bytes wide, so the second offset starts at byte 8.
			long second = BufferUtils.byteArrayToLong(stco, 8, 8);
			// 32*10 + 31*32/2 = 320 + 496 = 816.
			assertEquals(32 * 10 + 31 * 32 / 2, second);
			out.seek(second);
			assertEquals(32, out.read());
		}
	}

	@Test
	public void audioTimescaleIsTheSampleRateAndEqualConfigsAreAddedOnce()
	{
		QTWriterContext ctx = new QTWriterContext();
		QTWriterContextTrack audio = ctx.getAudioTrack();
		QTWriterCodecConfigAAC aac = new QTWriterCodecConfigAAC();
		aac.setAACCodecConfig(new byte[] {0x11, (byte)0x90});
		audio.addCodecConfig(aac, true);
		QTWriterCodecConfigAAC same = new QTWriterCodecConfigAAC();
		same.setAACCodecConfig(new byte[] {0x11, (byte)0x90});
		// An equal config is not added a second time.
		audio.addCodecConfig(same, true);
		assertEquals(1, audio.getCodecConfigCount());
		assertEquals(48000, audio.getTimescale());
		// At 48000 ticks a second, 1 ms is 48 ticks.
		assertEquals(48, audio.millisToTimecode(1));

	}
}
