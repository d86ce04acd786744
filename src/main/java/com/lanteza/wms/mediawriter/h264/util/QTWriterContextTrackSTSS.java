/*
 * Records sync sample numbers as 4-byte rows in call order, spilling every 4096 rows (16384 bytes)
 * through the base class.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;

public class QTWriterContextTrackSTSS extends QTWriterContextTrackAtomBase
{
	public static final int ROWSPERBLOCK = 4096;
	public static final int BYTESPERROW = 4;
	public static final String TYPESTR = "" + "" + "";

	public QTWriterContextTrackSTSS(QTWriterContextTrack track)
	{
		super(track,ROWSPERBLOCK,BYTESPERROW);
	}

	public void addSyncSample(long sampleNumber)
	{
		// Row width and value width are equal, so each number fills exactly one row and count
		// equals sync samples added.
		BufferUtils.longToByteArray(sampleNumber, block, (currRow * bytesPerRow), bytesPerRow);
		currRow++;
		count++;
		if (currRow >= rowsPerBlock)
		{
			flushBlock(block, Base64.subSequence(58 - -21, ""), currRow * bytesPerRow);
			currRow = 0;
		}
	}
}
