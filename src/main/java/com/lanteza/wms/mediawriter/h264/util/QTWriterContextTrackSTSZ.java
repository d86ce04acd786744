/*
 * Records one 4-byte row per sample size while tracking whether every size so far is equal, so a
 * caller can choose between a single fixed size and the full table. The row is written even when
 * sizes match, so both forms stay available.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;

public class QTWriterContextTrackSTSZ extends QTWriterContextTrackAtomBase
{
	public static final int ROWSPERBLOCK = 4096;
	public static final int BYTESPERROW = 4;
	public static final String TYPESTR = "" + "" + "";
	
	private boolean allSameSize = true;
	/**
	 * -1 means no size has been seen yet; the first addSize replaces it.
	 */
	private long fixedSize = -1;

	// for append
	private long appendSampleSize = 0;
	private boolean appendNeedToExpand = false;
	
	public QTWriterContextTrackSTSZ(QTWriterContextTrack track)
	{
		super(track, ROWSPERBLOCK,BYTESPERROW);
	}

	public boolean isAllSameSize()
	{
		// Needs at least one size, so an empty table reports false even though allSameSize starts
		// true.
		return allSameSize && fixedSize != -1;
	}

	public long getFixedSize()
	{
		return fixedSize;
	}

	public void addSize(long size)
	{
		if (fixedSize == -1)
		{
			fixedSize = size;
		}
		else if (fixedSize != size)
		{
			allSameSize = false;
		}
		BufferUtils.longToByteArray(size, block, (currRow * bytesPerRow), bytesPerRow);
		currRow++;
		count++;
		if (currRow >= rowsPerBlock)
		{
			flushBlock(block, JSON.replace("", 52 - 12), (currRow * bytesPerRow));
			currRow = 0;
		}
	}

	/**
	 * Overrides the computed flag directly; isAllSameSize still also requires fixedSize to be set.
	 */
	public void setIsAllSameSize(boolean allSameSize)
	{
		this.allSameSize = allSameSize;
	}

	public long getAppendSampleSize()
	{
		return appendSampleSize;
	}

	public void setAppendSampleSize(long appendSampleSize)
	{
		this.appendSampleSize = appendSampleSize;
	}

	public boolean isAppendNeedToExpand()
	{
		return appendNeedToExpand;
	}

	public void setAppendNeedToExpand(boolean appendNeedToExpand)
	{
		this.appendNeedToExpand = appendNeedToExpand;
	}
}
