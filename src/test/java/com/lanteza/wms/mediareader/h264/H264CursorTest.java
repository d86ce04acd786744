package com.lanteza.wms.mediareader.h264;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.mediareader.h264.atom.QTAtom;
import com.lanteza.wms.mediareader.h264.atom.QTAtommdia;
import com.lanteza.wms.mediareader.h264.atom.QTAtomminf;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.mediareader.h264.atom.QTFragmentTrakData;
import com.lanteza.wms.mediareader.h264.atom.QTMediaContainer;
import com.lanteza.wms.mediareader.h264.atom.QTMediaCursor;

import org.junit.Test;

public class H264CursorTest
{
	/**
	 * Builds a trak with mdia, minf and an empty stbl, sets the timescale, and registers the trak
	 * in moov under id.
	 */
	static QTAtomtrak track(QTAtommoov moov, int id, long timescale)
	{
		QTAtomtrak trak = new QTAtomtrak(new QTAtom("trak", 0, 0, 8));
		QTAtommdia mdia = new QTAtommdia("mdia", 0, 0, 8);
		QTAtomminf minf = new QTAtomminf("minf", 0, 0, 8);
		minf.setStblAtom(new QTAtomstbl("stbl", 0, 0, 8));
		mdia.setMinfAtom(minf);
		mdia.setTimescale(timescale);
		trak.setMdiaAtom(mdia);
		trak.setTrackId(id);
		moov.putTrack(id, trak);
		return trak;
	}

	/** Two fragments of a video track (90 kHz, 25 fps, a key frame every 3) and one audio fragment (1 kHz). */
	static QTMediaContainer container()
	{
		QTMediaContainer container = new QTMediaContainer("file", 0, 0, 0);
		QTAtommoov moov = new QTAtommoov("moov", 0, 0, 8);
		container.setMoovAtom(moov);
		track(moov, 1, 90000);
		track(moov, 2, 1000);
		container.setFragmented(true);

		QTFragmentTrakData video = container.getFragmentTrakData(1);
		long offset = 1000;
		for (int run = 0; run < 2; run++)
		{
			video.addChunkFileOffset(offset);
			for (int i = 0; i < 3; i++)
			{
				// 3600 ticks at 90 kHz are 40 ms, which is 25 fps.
				video.addTimeToSample(3600);
				video.addSampleSize(100 + i);
				// Non-key samples carry a composition offset of 3600 ticks, which is 40 ms.
				video.addCTTS(i == 0 ? 0 : 3600);
				if (i == 0)
					video.addSyncSample(video.getCurrentSample());
				video.incCurrentSample(1);
				// Sizes are 100, 101 and 102, so run 0 spans 1000 to 1303, and run 1 starts at
				// 1803 after the 500-byte gap.
				offset += 100 + i;
			}
			video.addChunk(3, 1);
			offset += 500; // audio between the video runs
		}
		QTFragmentTrakData audio = container.getFragmentTrakData(2);
		audio.addChunkFileOffset(5000);
		for (int i = 0; i < 4; i++)
		{
			// 60 ticks at 1 kHz are 60 ms, so audio samples fall at 0, 60, 120 and 180.
			audio.addTimeToSample(60);
			audio.addSampleSize(10);
			audio.addCTTS(0);
			audio.incCurrentSample(1);
		}
		audio.addChunk(4, 1);
		container.flush();
		return container;
	}

	@Test
	public void walksTheSamplesOfATrack()
	{
		QTMediaContainer container = container();
		QTMediaCursor video = new QTMediaCursor(container.getMoovAtom().getTrackById(1));
		assertEquals(6, video.getSampleCount());
		assertEquals(1000, video.getFileLoc());
		assertTrue(video.isKeyFrame());
		video.moveNextSample();
		assertEquals(1100, video.getFileLoc());
		assertEquals(101, video.getSize());
		assertEquals(40, video.getTimeMillis());
		assertEquals(40, video.getCTTSMillis());
		assertFalse(video.isKeyFrame());
		video.moveToSample(3);
		assertEquals(1000 + 303 + 500, video.getFileLoc());
		assertEquals(120, video.getTimeMillis());
		assertTrue(video.isKeyFrame());
		// 165 ms is 14850 ticks, which lies inside sample 4 (14400 to 18000).
		assertEquals(4, video.timecodeToSample(video.timeMillisToTimecode(165)));
		assertEquals(5 * 3600, video.sampleToTimecode(5));
		video.moveToSample(5);
		assertFalse(video.moveNextSample());
		assertTrue(video.isAtEnd());
	}

	@Test
	public void interleavesTracksByTimeAndFindsKeyFrames()
	{
		QTMediaContainer container = container();
		QTAtommoov moov = container.getMoovAtom();
		H264Cursor cursor = new H264Cursor(moov.getTrackById(1), moov.getTrackById(2), null);
		StringBuilder order = new StringBuilder();
		while (!cursor.isAtEnd())
		{
			// Type 9 is video and 8 is audio, as in FLV tags.
			order.append(cursor.getCurrentType() == 9 ? 'v' : 'a').append(cursor.getTimeMillis()).append(' ');
			cursor.moveNextSample();
		}
		// At equal times audio comes first, as at 0 and 120.
		assertEquals("a0 v0 v40 a60 v80 a120 v120 v160 a180 v200 ", order.toString());

		// Key samples are 0 and 3, and a negative start gives -1.
		assertEquals(3, cursor.videoFindKeySample(4, 1));
		assertEquals(3, cursor.videoFindKeySample(2, 2));
		assertEquals(0, cursor.videoFindKeySample(1, 3));
		assertEquals(-1, cursor.videoFindKeySample(-1, 1));

		cursor.setVideoSample(2);
		cursor.setAudioSample(1);
		// The current sample is audio at 60, earlier than video sample 2 at 80. Restoring the
		// position undoes the move made next.
		H264CursorPosition position = cursor.getCurrentPosition();
		cursor.moveNextSample();
		cursor.setCurrentPosition(position);
		assertEquals(8, cursor.getCurrentType());
		assertEquals(60, cursor.getTimeMillis());
		assertEquals(2, cursor.getVideoSample());
		cursor.setDataAtEnd();
		assertFalse(cursor.containsData());
	}
}
