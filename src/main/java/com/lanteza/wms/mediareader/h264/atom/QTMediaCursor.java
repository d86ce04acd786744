package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.util.IFastIntBuffer;
import com.lanteza.util.IFastLongBuffer;

/**
 * Walks the samples of one track through its sample tables (stts, stsc, stco/co64, stsz,
 * ctts, stss): for the current sample its file offset, size, decode time, composition offset,
 * sample description and whether it is a sync sample.
 */
public class QTMediaCursor
{
	private QTAtomtrak track = null;
	private QTAtomstbl stbl = null;
	/**
	 * 1000 is used when mdia has no positive timescale, which also keeps the millisecond
	 * conversions from dividing by zero.
	 */
	private long timescale = 1000;
	private long sampleCount = 0;

	private long sample = 0;        // current sample, 0 based
	private long timecode = 0;      // decode time of the current sample
	private int sttsIndex = 0;
	private long sttsLeft = 0;
	private int stscIndex = 0;
	private long chunk = 0;         // current chunk, 0 based
	private long sampleInChunk = 0;
	private long fileLoc = 0;
	private int cttsIndex = 0;
	private long cttsLeft = 0;

	public QTMediaCursor(QTAtomtrak track)
	{
		this.track = track;
		if (track != null && track.getMdiaAtom() != null && track.getMdiaAtom().getMinfAtom() != null)
		{
			this.stbl = track.getMdiaAtom().getMinfAtom().getStblAtom();
			if (track.getMdiaAtom().getTimescale() > 0)
				this.timescale = track.getMdiaAtom().getTimescale();
		}
		if (stbl != null)
		{
			// The sample count comes from the stsz entries, else the stored count, else the sum of
			// the stts counts.
			if (stbl.getSampleSizes() != null)
				sampleCount = stbl.getSampleSizes().length();
			else if (stbl.getSampleCount() > 0)
				sampleCount = stbl.getSampleCount();
			else if (stbl.getTimeToSample() != null)
			{
				IFastIntBuffer stts = stbl.getTimeToSample();
				for (int i = 0; i < stts.length(); i++)
					sampleCount += stts.get(i, 0) & 0xffffffffL;
			}
		}
		moveToSample(0);
	}

	public QTAtomtrak getTrack()
	{
		return track;
	}

	public long getTimescale()
	{
		return timescale;
	}

	public long getSampleCount()
	{
		return sampleCount;
	}

	public long getCurrentSample()
	{
		return sample;
	}

	public boolean isAtEnd()
	{
		return sample >= sampleCount;
	}

	public long getFileLoc()
	{
		return fileLoc;
	}

	public long getSize()
	{
		return sampleSize(sample);
	}

	private long sampleSize(long s)
	{
		if (stbl == null || s < 0 || s >= sampleCount)
			return 0;
		if (stbl.getSampleSizes() == null)
			return stbl.getSampleSize();
		return stbl.getSampleSizes().get((int)s) & 0xffffffffL;
	}

	/** Decode time of the current sample in the track timescale. */
	public long getTimecode()
	{
		return timecode;
	}

	public long getTimeMillis()
	{
		return timecodeToTimeMillis(timecode);
	}

	public long timecodeToTimeMillis(long tc)
	{
		// Truncates; e.g. tc 45045 at timescale 90000 gives 500 ms.
		return (tc * 1000) / timescale;
	}

	public long timeMillisToTimecode(long millis)
	{
		return (millis * timescale) / 1000;
	}

	/** Composition offset of the current sample in the track timescale. */
	public long getCTTS()
	{
		IFastIntBuffer ctts = stbl == null ? null : stbl.getCttsValues();
		if (ctts == null || cttsIndex >= ctts.length())
			return 0;
		// Column 1 is read signed, so negative composition offsets pass through.
		return ctts.get(cttsIndex, 1);
	}

	public int getCTTSMillis()
	{
		return (int)((getCTTS() * 1000) / timescale);
	}

	/** The sample description index (1 based) of the current sample's chunk. */
	public long getSampleDesc()
	{
		IFastIntBuffer stsc = stbl == null ? null : stbl.getSampleToChunk();
		if (stsc == null || stscIndex >= stsc.length())
			return 1;
		return stsc.get(stscIndex, 2);
	}

	public boolean isKeyFrame()
	{
		return isSyncSample(sample);
	}

	/**
	 * The number of key frames: the sync sample table's entries, or every sample when the track has none.
	 */
	public int getSyncSampleCount()
	{
		IFastLongBuffer stss = stbl == null ? null : stbl.getSyncSamples();
		return stss == null ? (int)sampleCount : stss.length();
	}

	/**
	 * The 0 based sample number of the index-th key frame.
	 */
	public long getSyncSample(int index)
	{
		IFastLongBuffer stss = stbl == null ? null : stbl.getSyncSamples();
		// stss is 1 based. Without it every sample is a key frame, so the index is the sample.
		return stss == null ? index : stss.get(index) - 1;
	}

	public boolean isSyncSample(long s)
	{
		IFastLongBuffer stss = stbl == null ? null : stbl.getSyncSamples();
		if (stss == null)
			return true;
		// The binary search needs stss sorted in ascending order.
		return stss.binarySearch(s + 1) >= 0;
	}

	public boolean moveNextSample()
	{
		if (isAtEnd())
			return false;
		// The size is taken before stepping, because within a chunk the next sample starts right
		// after this one.
		long size = getSize();
		sample++;
		// Stepping past the last sample leaves sample == sampleCount and the other state
		// unchanged.
		if (isAtEnd())
			return false;
		advanceTime();
		advanceCtts();
		sampleInChunk++;
		if (sampleInChunk >= samplesPerChunk(stscIndex))
		{
			chunk++;
			sampleInChunk = 0;
			IFastIntBuffer stsc = stbl.getSampleToChunk();
			// stsc column 0 is a 1 based first chunk while chunk is 0 based. E.g. rows (1, 10),
			// (5, 4): chunks 0 to 3 hold 10 samples each, and chunk 4 onward holds 4.
			if (stsc != null && stscIndex + 1 < stsc.length() && chunk + 1 >= stsc.get(stscIndex + 1, 0))
				stscIndex++;
			fileLoc = chunkOffset(chunk);
		}
		else
			fileLoc += size;
		return true;
	}

	public boolean movePrevSample()
	{
		if (sample <= 0)
			return false;
		return moveToSample(sample - 1);
	}

	/** Positions the cursor on a sample (0 based); false if there is no such sample. */
	public boolean moveToSample(long target)
	{
		// Resets everything and walks forward, so the cost is linear in target; movePrevSample
		// rewalks from the start.
		sample = 0;
		timecode = 0;
		sttsIndex = 0;
		sttsLeft = sttsCount(0);
		stscIndex = 0;
		chunk = 0;
		sampleInChunk = 0;
		cttsIndex = 0;
		cttsLeft = cttsCount(0);
		fileLoc = chunkOffset(0);
		if (stbl == null || target < 0 || target >= sampleCount)
		{
			// A target past the end leaves the cursor at the end.
			if (target >= sampleCount)
				sample = sampleCount;
			return false;
		}
		// walks forward from the first sample
		while (sample < target)
			moveNextSample();
		return true;
	}

	private void advanceTime()
	{
		IFastIntBuffer stts = stbl.getTimeToSample();
		if (stts == null)
			return;
		if (sttsIndex < stts.length())
			timecode += stts.get(sttsIndex, 1) & 0xffffffffL;
		// The while loop skips rows whose count is 0.
		sttsLeft--;
		while (sttsLeft <= 0 && sttsIndex + 1 < stts.length())
		{
			sttsIndex++;
			sttsLeft = sttsCount(sttsIndex);
		}
	}

	private void advanceCtts()
	{
		IFastIntBuffer ctts = stbl.getCttsValues();
		if (ctts == null)
			return;
		cttsLeft--;
		while (cttsLeft <= 0 && cttsIndex + 1 < ctts.length())
		{
			cttsIndex++;
			cttsLeft = cttsCount(cttsIndex);
		}
	}

	private long sttsCount(int index)
	{
		IFastIntBuffer stts = stbl == null ? null : stbl.getTimeToSample();
		if (stts == null || index >= stts.length())
			return Long.MAX_VALUE;
		return stts.get(index, 0) & 0xffffffffL;
	}

	private long cttsCount(int index)
	{
		IFastIntBuffer ctts = stbl == null ? null : stbl.getCttsValues();
		if (ctts == null || index >= ctts.length())
			return Long.MAX_VALUE;
		return ctts.get(index, 0) & 0xffffffffL;
	}

	private long samplesPerChunk(int index)
	{
		IFastIntBuffer stsc = stbl == null ? null : stbl.getSampleToChunk();
		if (stsc == null || index >= stsc.length())
			return Long.MAX_VALUE;
		return stsc.get(index, 1) & 0xffffffffL;
	}

	private long chunkOffset(long c)
	{
		IFastLongBuffer stco = stbl == null ? null : stbl.getChunkOffsets();
		// A missing chunk offset gives 0.
		if (stco == null || c >= stco.length())
			return 0;
		return stco.get((int)c);
	}

	/** The sample (0 based) playing at the timecode: the last one starting at or before it. */
	public long timecodeToSample(long tc)
	{
		IFastIntBuffer stts = stbl == null ? null : stbl.getTimeToSample();
		// Without stts: 0 if there are any samples, else -1.
		if (stts == null)
			return sampleCount > 0 ? 0 : -1;
		long s = 0;
		long t = 0;
		for (int i = 0; i < stts.length(); i++)
		{
			long count = stts.get(i, 0) & 0xffffffffL;
			long delta = stts.get(i, 1) & 0xffffffffL;
			// Rows with delta 0 are skipped. E.g. one row (10, 3000): tc 7500 gives sample 2.
			if (delta > 0 && t + count * delta > tc)
				return Math.min(s + (tc - t) / delta, sampleCount - 1);
			s += count;
			t += count * delta;
		}
		// A tc past the end of the table maps to the last sample.
		return sampleCount - 1;
	}

	/** Decode time of a sample (0 based). */
	public long sampleToTimecode(long target)
	{
		IFastIntBuffer stts = stbl == null ? null : stbl.getTimeToSample();
		if (stts == null)
			return 0;
		long s = 0;
		long t = 0;
		for (int i = 0; i < stts.length(); i++)
		{
			long count = stts.get(i, 0) & 0xffffffffL;
			long delta = stts.get(i, 1) & 0xffffffffL;
			if (target < s + count)
				return t + (target - s) * delta;
			s += count;
			t += count * delta;
		}
		// A target past the table gives the total duration.
		return t;
	}

	/** Bytes of all samples. */
	public long getTotalSize()
	{
		if (stbl == null)
			return 0;
		// With a fixed sample size, the total is that size times the count.
		if (stbl.getSampleSizes() == null)
			return stbl.getSampleSize() * sampleCount;
		return stbl.getSampleSizes().getIntSum();
	}
}
