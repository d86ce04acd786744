package com.lanteza.wms.drm.playready;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanteza.util.PacketFragment;

import org.junit.Test;

public class PlayReadySampleDataTest
{
	@Test
	public void flushPacksIvAndSubSampleSizesPerSample()
	{
		PlayReadySampleData data = new PlayReadySampleData();

		PlayReadyEncryptionResult video = new PlayReadyEncryptionResult();
		video.setIv(new byte[]{1, 2, 3, 4, 5, 6, 7, 8});
		// A segment is written as a 16-bit clear count and a 32-bit encrypted count, big-endian: 5
		// gives 0 5, and 300 = 0x012c gives 0 0 1 44.
		video.addSegment(5, 300);
		data.add(video);

		PlayReadyEncryptionResult audio = new PlayReadyEncryptionResult();
		audio.setIv(new byte[]{9, 9, 9, 9, 9, 9, 9, 9});
		// This sample has no segments but still gets its IV and a zero count, at bytes 24 and 25.
		data.add(audio);

		data.flush();

		// One sample with segments is enough to mark the whole set as sub-sampled.
		assertTrue(data.isSubSamples());
		assertEquals(2, data.getCount());
		// per sample: 8 byte IV + 2 byte count, then 6 bytes for each sub-sample
		assertEquals(8 + 2 + 6 + 8 + 2, data.getSize());
		PacketFragment fragment = data.getFragments().get(0);
		byte[] bytes = java.util.Arrays.copyOfRange(fragment.getBuffer(), fragment.getOffset(), fragment.getOffset() + fragment.getLen());
		assertArrayEquals(new byte[]{1, 2, 3, 4, 5, 6, 7, 8, 0, 1, 0, 5, 0, 0, 1, 44}, java.util.Arrays.copyOfRange(bytes, 0, 16));
		assertArrayEquals(new byte[]{0, 0}, java.util.Arrays.copyOfRange(bytes, 24, 26));
	}
}
