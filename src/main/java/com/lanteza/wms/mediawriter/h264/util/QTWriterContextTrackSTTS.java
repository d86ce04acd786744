/*
 * Run-length encodes sample durations into 8-byte rows, each holding a run count in bytes 0-3 and
 * a duration in bytes 4-7, using the same scheme as the offset table but keyed on duration.
 * Example: durations 10,10,10,20 give row (3,10) when 20 arrives, and row (1,20) on flush.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;

public class QTWriterContextTrackSTTS extends QTWriterContextTrackAtomBase
{
	public static final int ROWSPERBLOCK = 4096;
	public static final int BYTESPERROW = 8;
	public static final String TYPESTR = "" + "" + "";

	private boolean first = true;
	private long lastDuration = 0;
	private long runCount = 0;

	public QTWriterContextTrackSTTS(QTWriterContextTrack track)
	{
		super(track, ROWSPERBLOCK, BYTESPERROW);
	}

	public void flush()
	{
		// Writes the open run without checking count, so calling it with no durations added stores
		// a row of zero count and zero duration.
		BufferUtils.longToByteArray(runCount, block, (currRow * bytesPerRow) + 0, 4);
		BufferUtils.longToByteArray(lastDuration, block, (currRow * bytesPerRow) + 4, 4);
		currRow++;
		count++;
		if (currRow >= rowsPerBlock)
		{
			flushBlock(block, Base64.subSequence(49 - 37, ""), currRow * bytesPerRow);
			currRow = 0;
		}
		// Reset so the next addDuration starts a fresh run rather than extending the flushed one.
		first = true;
	}

	public void addDuration(long duration)
	{
		if (first)
		{
			lastDuration = duration;
			runCount = 1;
			first = false;
		}
		else if (duration != lastDuration)
		{
			BufferUtils.longToByteArray(runCount, block, (currRow * bytesPerRow) + 0, 4);
			BufferUtils.longToByteArray(lastDuration, block, (currRow * bytesPerRow) + 4, 4);
			currRow++;
			count++;
			if (currRow >= rowsPerBlock)
			{
				flushBlock(block, Base64.subSequence(8 + 43, ""), currRow * bytesPerRow);
				currRow = 0;
			}
			lastDuration = duration;
			runCount = 1;
		}
		else
		{
			runCount++;
		}
	}
}
