package com.lanteza.wms.mediareader.h264.atom;

import java.io.ByteArrayOutputStream;

/**
 * The samples of one track gathered from all movie fragments, kept as sample table rows
 * (stts, stsz, stsc, co64, ctts, stss) until the container hands them to the track.
 */
public class QTFragmentTrakData
{
	private int trakId = 0;
	private long currentSample = 0;
	private ByteArrayOutputStream stts = new ByteArrayOutputStream();
	private ByteArrayOutputStream stsz = new ByteArrayOutputStream();
	private ByteArrayOutputStream stsc = new ByteArrayOutputStream();
	private ByteArrayOutputStream stco = new ByteArrayOutputStream();
	private ByteArrayOutputStream ctts = new ByteArrayOutputStream();
	private ByteArrayOutputStream stss = new ByteArrayOutputStream();
	/**
	 * -1 with a run of 0 means no sample has been added yet. Rows are only written while a run is
	 * open.
	 */
	private long lastDuration = -1;
	private long durationRun = 0;
	private long lastCtts = 0;
	private long cttsRun = 0;
	private boolean hasCtts = false;
	private long chunkCount = 0;

	public QTFragmentTrakData(int trakId)
	{
		this.trakId = trakId;
	}

	public int getTrakId()
	{
		return trakId;
	}

	public long getCurrentSample()
	{
		return currentSample;
	}

	public void incCurrentSample(int count)
	{
		currentSample += count;
	}

	/**
	 * Equal consecutive durations collapse into one (count, delta) row. E.g. 3000, 3000, 1500
	 * writes (2, 3000) on the third call and leaves (1, 1500) open.
	 */
	public void addTimeToSample(int duration)
	{
		if (durationRun > 0 && duration != lastDuration)
		{
			write(stts, durationRun, 4);
			write(stts, lastDuration, 4);
			durationRun = 0;
		}
		lastDuration = duration;
		durationRun++;
	}

	public void addSampleSize(int size)
	{
		write(stsz, size, 4);
	}

	/**
	 * Run-length coded like stts. The table is reported only if some offset was non-zero.
	 */
	public void addCTTS(int offset)
	{
		if (offset != 0)
			hasCtts = true;
		if (cttsRun > 0 && offset != lastCtts)
		{
			write(ctts, cttsRun, 4);
			write(ctts, lastCtts, 4);
			cttsRun = 0;
		}
		lastCtts = offset;
		cttsRun++;
	}

	/** A sync sample by 0 based sample number. */
	public void addSyncSample(long sample)
	{
		// Stored 1 based, as stss numbers its samples.
		write(stss, sample + 1, 4);
	}

	public void addChunk(int samples, int sampleDescriptionIndex)
	{
		// Each call is a new chunk, numbered from 1, with one stsc row per chunk.
		chunkCount++;
		write(stsc, chunkCount, 4);
		write(stsc, samples, 4);
		write(stsc, sampleDescriptionIndex <= 0 ? 1 : sampleDescriptionIndex, 4);
	}

	public void addChunkFileOffset(long offset)
	{
		// Offsets are always 8 bytes wide, in co64 layout.
		write(stco, offset, 8);
	}

	public byte[] getTimeToSample()
	{
		// The open run is appended to a copy, so more samples can still be added and the table
		// read again.
		ByteArrayOutputStream out = copy(stts);
		if (durationRun > 0)
		{
			write(out, durationRun, 4);
			write(out, lastDuration, 4);
		}
		return out.toByteArray();
	}

	public byte[] getSampleSizes()
	{
		return stsz.toByteArray();
	}

	public byte[] getSampleToChunk()
	{
		return stsc.toByteArray();
	}

	public byte[] getChunkOffsets()
	{
		return stco.toByteArray();
	}

	/** Composition offsets, null when all are zero. */
	public byte[] getCtts()
	{
		if (!hasCtts)
			return null;
		ByteArrayOutputStream out = copy(ctts);
		if (cttsRun > 0)
		{
			write(out, cttsRun, 4);
			write(out, lastCtts, 4);
		}
		return out.toByteArray();
	}

	/** Sync samples, null when the track marked none (all are sync samples then). */
	public byte[] getSyncSamples()
	{
		return stss.size() == 0 ? null : stss.toByteArray();
	}

	private static ByteArrayOutputStream copy(ByteArrayOutputStream in)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream(in.size() + 8);
		out.write(in.toByteArray(), 0, in.size());
		return out;
	}

	private static void write(ByteArrayOutputStream out, long value, int len)
	{
		// Big-endian, keeping only the low len bytes; e.g. 258 with len 4 gives 00 00 01 02.
		for (int i = len - 1; i >= 0; i--)
			out.write((int)(value >> (8 * i)));
	}
}
