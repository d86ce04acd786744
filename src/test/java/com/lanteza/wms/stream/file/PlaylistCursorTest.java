package com.lanteza.wms.stream.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.stream.FastPlaySettings;

import org.junit.Test;

public class PlaylistCursorTest
{
	@Test
	public void videoFilterLetsThroughTheFrameTypesOfItsBits()
	{
		PlaylistWriteControl control = new PlaylistWriteControl();
		// FLV video first byte: high nibble is the frame type (1 key, 2 inter, 3 disposable), low
		// nibble codec 7.
		int key = 0x17, inter = 0x27, disposable = 0x37;

		control.setVideoFilter(PlaylistWriteControl.VIDEOFILTER_ALL);
		assertTrue(control.testVideoFrame(key) && control.testVideoFrame(inter) && control.testVideoFrame(disposable));

		control.setVideoFilter(PlaylistWriteControl.VIDEOFILTER_KEYANDPFRAMES);
		assertTrue(control.testVideoFrame(key) && control.testVideoFrame(inter));
		// KEYANDPFRAMES drops only disposable inter frames.
		assertFalse(control.testVideoFrame(disposable));

		control.setVideoFilter(PlaylistWriteControl.VIDEOFILTER_KEYFRAMES);
		assertTrue(control.testVideoFrame(key));
		assertFalse(control.testVideoFrame(inter));
	}

	@Test
	public void interruptBreaksOnlyTheReaderPassInProgress()
	{
		PlaylistCursor cursor = new PlaylistCursor();
		cursor.setInterruptPlay();
		// With no reader pass in progress the interrupt sets no break.
		assertFalse(cursor.isBreakLoop());

		cursor.enterReader();
		cursor.setInterruptPlay();
		assertTrue(cursor.isBreakLoop());
		cursor.leaveReader();
		// Leaving the reader clears the break, so the next pass runs.
		assertFalse(cursor.isBreakLoop());
	}

	@Test
	public void codecConfigIsResentOnlyWhenItChanges()
	{
		PlaylistCursor cursor = new PlaylistCursor();
		// With nothing stored, false means send; an equal array by content returns true, a
		// different one false.
		assertFalse(cursor.compareAndSetVideoCodecConfig(new byte[] {1, 2, 3}));
		assertTrue(cursor.compareAndSetVideoCodecConfig(new byte[] {1, 2, 3}));
		assertFalse(cursor.compareAndSetVideoCodecConfig(new byte[] {1, 2, 4}));
		cursor.reset();
		// reset forgets the stored config, so the same array counts as new.
		assertFalse(cursor.compareAndSetVideoCodecConfig(new byte[] {1, 2, 4}));
	}

	@Test
	public void fastPlayScalesTimecodesFromItsStart()
	{
		PlaylistCursor cursor = new PlaylistCursor();
		// Without fast play timecodes pass through unchanged.
		assertEquals(5000, cursor.calcTCAdj(5000));

		FastPlaySettings forward = new FastPlaySettings(4.0, FastPlaySettings.DIRECTION_FORWARD);
		forward.setStartTC(1000);
		cursor.setFastPlaySettings(forward);
		// Forward 4x from 1000: 1000 + (5000 - 1000) / 4 = 2000.
		assertEquals(2000, cursor.calcTCAdj(5000));

		FastPlaySettings backward = new FastPlaySettings(2.0, FastPlaySettings.DIRECTION_BACKWARD);
		backward.setStartTC(10000);
		cursor.setFastPlaySettings(backward);
		// Backward 2x from 10000: 10000 + (10000 - 6000) / 2 = 12000.
		assertEquals(12000, cursor.calcTCAdj(6000));
	}
}
