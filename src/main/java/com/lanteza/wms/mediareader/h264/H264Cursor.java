package com.lanteza.wms.mediareader.h264;

import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.mediareader.h264.atom.QTMediaCursor;

/**
 * Walks the video, audio and data tracks of an MP4/MOV file together. The current sample is
 * the earliest of the three tracks' current samples: by decode time, or with cursor type 1 by
 * file offset (reads the file in order). Types: 8 audio, 9 video, 18 data.
 */
public class H264Cursor
{
	/**
	 * Type 1 orders the tracks by sample file offset. Type 2, the default, orders them by decode
	 * time in milliseconds.
	 */
	public static final int CURSORTYPE_FILEORDER = 1;
	public static final int CURSORTYPE_TIMEORDER = 2;

	public QTAtomtrak videoTrackAtom = null;
	public QTAtomtrak audioTrackAtom = null;
	public QTAtomtrak dataTrackAtom = null;
	public QTMediaCursor vCursor = null;
	public QTMediaCursor aCursor = null;
	public QTMediaCursor dCursor = null;

	protected int cursorType = CURSORTYPE_TIMEORDER;
	protected boolean videoAtEnd = false;
	protected boolean audioAtEnd = false;
	protected boolean dataAtEnd = false;
	/**
	 * This is -1 when no track has a sample left, and also after close. Otherwise it is 8, 9 or
	 * 18.
	 */
	protected int currentType = -1;

	public H264Cursor(QTAtomtrak videoTrack, QTAtomtrak audioTrack, QTAtomtrak dataTrack)
	{
		this(videoTrack, audioTrack, dataTrack, CURSORTYPE_TIMEORDER);
	}

	public H264Cursor(QTAtomtrak videoTrack, QTAtomtrak audioTrack, QTAtomtrak dataTrack, int cursorType)
	{
		this.cursorType = cursorType;
		this.videoTrackAtom = videoTrack;
		this.audioTrackAtom = audioTrack;
		this.dataTrackAtom = dataTrack;
		if (videoTrack != null)
			vCursor = new QTMediaCursor(videoTrack);
		if (audioTrack != null)
			aCursor = new QTMediaCursor(audioTrack);
		if (dataTrack != null)
			dCursor = new QTMediaCursor(dataTrack);
		// A track must be picked now so that the getters are valid before the first move.
		pickCurrent();
	}

	/**
	 * A track counts as ended when it has no cursor, when its flag switched it off, or when its
	 * cursor has passed its last sample.
	 */
	private static boolean atEnd(QTMediaCursor c, boolean flag)
	{
		return c == null || flag || c.isAtEnd();
	}

	protected boolean isVideoAtEnd()
	{
		return atEnd(vCursor, videoAtEnd);
	}

	protected boolean isAudioAtEnd()
	{
		return atEnd(aCursor, audioAtEnd);
	}

	public boolean isAtDataEnd()
	{
		return atEnd(dCursor, dataAtEnd);
	}

	/** Chooses the track whose current sample comes next. */
	protected void pickCurrent()
	{
		// Tracks are tried in the order data, audio, video, and a later track wins only with a
		// strictly smaller key. On a tie the earlier one keeps it: with all three keys at 1000 the
		// data track (18) is current.
		currentType = -1;
		long best = Long.MAX_VALUE;
		if (!isAtDataEnd())
		{
			best = orderKey(dCursor, 18);
			currentType = 18;
		}
		if (!isAudioAtEnd())
		{
			long key = orderKey(aCursor, 8);
			if (currentType < 0 || key < best)
			{
				best = key;
				currentType = 8;
			}
		}
		if (!isVideoAtEnd())
		{
			long key = orderKey(vCursor, 9);
			// The video track is checked last, so best needs no update here.
			if (currentType < 0 || key < best)
				currentType = 9;
		}
	}

	protected long orderKey(QTMediaCursor c, int type)
	{
		// File order gives one forward pass through the file; time order interleaves by decode
		// time.
		if (cursorType == CURSORTYPE_FILEORDER)
			return c.getFileLoc();
		return c.getTimeMillis();
	}

	protected QTMediaCursor current()
	{
		switch (currentType)
		{
			case 8: return aCursor;
			case 9: return vCursor;
			case 18: return dCursor;
		}
		return null;
	}

	/**
	 * True when no track was live at the last pick, and after close.
	 */
	public boolean isAtEnd()
	{
		return currentType < 0;
	}

	public int getCurrentType()
	{
		return currentType;
	}

	/**
	 * When at end this returns -1, and the other getters return 0 or false.
	 */
	public long getSample()
	{
		QTMediaCursor c = current();
		return c == null ? -1 : c.getCurrentSample();
	}

	public long getTimeMillis()
	{
		QTMediaCursor c = current();
		return c == null ? 0 : c.getTimeMillis();
	}

	public int getCTTSMillis()
	{
		QTMediaCursor c = current();
		return c == null ? 0 : c.getCTTSMillis();
	}

	public long getFileLoc()
	{
		QTMediaCursor c = current();
		return c == null ? 0 : c.getFileLoc();
	}

	public long getSize()
	{
		QTMediaCursor c = current();
		return c == null ? 0 : c.getSize();
	}

	public long getSampleDesc()
	{
		QTMediaCursor c = current();
		return c == null ? 0 : c.getSampleDesc();
	}

	public boolean isKeyFrame()
	{
		QTMediaCursor c = current();
		return c != null && c.isKeyFrame();
	}

	public void moveNextSample()
	{
		// Only the current track advances. The pick is redone because another track may now come
		// first.
		QTMediaCursor c = current();
		if (c != null)
			c.moveNextSample();
		pickCurrent();
	}

	/** Steps the current track back one sample (reverse play). */
	public void movePrevSample()
	{
		// Only the current track steps back; the tracks are then picked again.
		QTMediaCursor c = current();
		if (c != null)
			c.movePrevSample();
		pickCurrent();
	}

	public boolean containsVideo()
	{
		return vCursor != null && vCursor.getSampleCount() > 0;
	}

	public boolean containsAudio()
	{
		return aCursor != null && aCursor.getSampleCount() > 0;
	}

	public boolean containsData()
	{
		return dCursor != null && dCursor.getSampleCount() > 0;
	}

	public int getVideoKeyFrameCount()
	{
		return vCursor == null ? 0 : vCursor.getSyncSampleCount();
	}

	public long getVideoKeyFrameSample(int index)
	{
		return vCursor == null ? -1 : vCursor.getSyncSample(index);
	}

	public long getVideoSampleCount()
	{
		return vCursor == null ? 0 : vCursor.getSampleCount();
	}

	public long getAudioSampleCount()
	{
		return aCursor == null ? 0 : aCursor.getSampleCount();
	}

	public long getDataSampleCount()
	{
		return dCursor == null ? 0 : dCursor.getSampleCount();
	}

	public long getVideoSample()
	{
		return vCursor == null ? -1 : vCursor.getCurrentSample();
	}

	public long getAudioSample()
	{
		return aCursor == null ? -1 : aCursor.getCurrentSample();
	}

	public long getDataSample()
	{
		return dCursor == null ? -1 : dCursor.getCurrentSample();
	}

	public void setVideoSample(long sample)
	{
		if (vCursor != null)
			vCursor.moveToSample(sample);
		// Moving a track clears its switched-off flag so it takes part in picking again.
		videoAtEnd = false;
		pickCurrent();
	}

	public void setAudioSample(long sample)
	{
		if (aCursor != null)
			aCursor.moveToSample(sample);
		audioAtEnd = false;
		pickCurrent();
	}

	public void setDataSample(long sample)
	{
		if (dCursor != null)
			dCursor.moveToSample(sample);
		dataAtEnd = false;
		pickCurrent();
	}

	/**
	 * This switches the data track off without moving its cursor; setDataSample or resetDataAtEnd
	 * switch it back on.
	 */
	public void setDataAtEnd()
	{
		dataAtEnd = true;
		pickCurrent();
	}

	public void resetVideoAtEnd()
	{
		videoAtEnd = false;
		pickCurrent();
	}

	public void resetAudioAtEnd()
	{
		audioAtEnd = false;
		pickCurrent();
	}

	public void resetDataAtEnd()
	{
		dataAtEnd = false;
		pickCurrent();
	}

	public boolean getVideoSampleValid(long sample)
	{
		// A sample is valid only in the range 0 to count-1, and never when the track is absent.
		return vCursor != null && sample >= 0 && sample < vCursor.getSampleCount();
	}

	public boolean getAudioSampleValid(long sample)
	{
		return aCursor != null && sample >= 0 && sample < aCursor.getSampleCount();
	}

	public boolean getDataSampleValid(long sample)
	{
		return dCursor != null && sample >= 0 && sample < dCursor.getSampleCount();
	}

	public long videoTimecodeToSample(long timecode)
	{
		return vCursor == null ? -1 : vCursor.timecodeToSample(timecode);
	}

	public long audioTimecodeToSample(long timecode)
	{
		return aCursor == null ? -1 : aCursor.timecodeToSample(timecode);
	}

	public long dataTimecodeToSample(long timecode)
	{
		return dCursor == null ? -1 : dCursor.timecodeToSample(timecode);
	}

	public long videoSampleToTimecode(long sample)
	{
		return vCursor == null ? 0 : vCursor.sampleToTimecode(sample);
	}

	public long audioSampleToTimecode(long sample)
	{
		return aCursor == null ? 0 : aCursor.sampleToTimecode(sample);
	}

	public long dataSampleToTimecode(long sample)
	{
		return dCursor == null ? 0 : dCursor.sampleToTimecode(sample);
	}

	public long videoTimeMillisToTimecode(long millis)
	{
		// With no track, the millisecond value passes through unchanged, as do the other time
		// conversions.
		return vCursor == null ? millis : vCursor.timeMillisToTimecode(millis);
	}

	public long audioTimeMillisToTimecode(long millis)
	{
		return aCursor == null ? millis : aCursor.timeMillisToTimecode(millis);
	}

	public long dataTimeMillisToTimecode(long millis)
	{
		return dCursor == null ? millis : dCursor.timeMillisToTimecode(millis);
	}

	public long videoTimecodeToTimeMillis(long timecode)
	{
		return vCursor == null ? timecode : vCursor.timecodeToTimeMillis(timecode);
	}

	public long audioTimecodeToTimeMillis(long timecode)
	{
		return aCursor == null ? timecode : aCursor.timecodeToTimeMillis(timecode);
	}

	public long dataTimecodeToTimeMillis(long timecode)
	{
		return dCursor == null ? timecode : dCursor.timecodeToTimeMillis(timecode);
	}

	/**
	 * A sync sample near the given one: 1 the one at or before it, 2 the one at or after it,
	 * 3 the nearer of the two. -1 if there is none.
	 */
	public long videoFindKeySample(long sample, int seekType)
	{
		if (vCursor == null || sample < 0)
			return -1;
		// The backward scan starts at the last sample when the sample is past the end. With 100
		// samples and sample 250 it starts at 99.
		long count = vCursor.getSampleCount();
		long before = -1;
		for (long s = Math.min(sample, count - 1); s >= 0; s--)
		{
			if (vCursor.isSyncSample(s))
			{
				before = s;
				break;
			}
		}
		// Type 1 returns without scanning forward.
		if (seekType == 1)
			return before;
		long after = -1;
		// When the sample is past the end, this loop does not run and after stays -1.
		for (long s = sample; s < count; s++)
		{
			if (vCursor.isSyncSample(s))
			{
				after = s;
				break;
			}
		}
		// Type 2 falls back to the earlier sync sample when none follows. Any type other than 1 or
		// 2 takes the nearer one.
		if (seekType == 2)
			return after >= 0 ? after : before;
		if (before < 0)
			return after;
		if (after < 0)
			return before;
		// A tie goes to the earlier sample. With sample 10, before 8 and after 12, the result is
		// 8.
		return (sample - before <= after - sample) ? before : after;
	}

	public long videoGetTotalTrackSize()
	{
		return vCursor == null ? 0 : vCursor.getTotalSize();
	}

	public long audioGetTotalTrackSize()
	{
		return aCursor == null ? 0 : aCursor.getTotalSize();
	}

	public H264CursorPosition getCurrentPosition()
	{
		// The argument order is audio, video, data. A missing track is saved as sample -1.
		return new H264CursorPosition(getAudioSample(), getVideoSample(), getDataSample(), audioAtEnd, videoAtEnd, dataAtEnd);
	}

	public void setCurrentPosition(H264CursorPosition position)
	{
		if (position == null)
			return;
		if (aCursor != null)
			aCursor.moveToSample(position.getAudioSample());
		if (vCursor != null)
			vCursor.moveToSample(position.getVideoSample());
		if (dCursor != null)
			dCursor.moveToSample(position.getDataSample());
		// The flags are restored after the cursors move, so a track saved as switched off stays
		// off.
		audioAtEnd = position.isAudioAtEnd();
		videoAtEnd = position.isVideoAtEnd();
		dataAtEnd = position.isDataAtEnd();
		pickCurrent();
	}

	public void close()
	{
		// The track atoms are kept, but every getter now returns its no-track default.
		vCursor = null;
		aCursor = null;
		dCursor = null;
		currentType = -1;
	}
}
