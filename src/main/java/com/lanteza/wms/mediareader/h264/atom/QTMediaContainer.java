package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.util.FastIntDirect;
import com.lanteza.util.FastLongDirect;
import com.lanteza.util.IFastIntBuffer;
import com.lanteza.util.IFastLongBuffer;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A parsed MP4/MOV file: its moov and, for a fragmented file, the samples of all fragments,
 * which flush() turns into each track's sample tables.
 */
public class QTMediaContainer extends QTAtom
{
	private QTAtommoov moovAtom = null;
	private boolean fragmented = false;
	/**
	 * Keyed by track id; flush visits tracks in the order their first fragment appeared.
	 */
	private Map<Integer, QTFragmentTrakData> fragmentTrakData = new LinkedHashMap<Integer, QTFragmentTrakData>();

	public QTMediaContainer(String type, long offset, long size, long headerSize)
	{
		super(type, offset, size, headerSize);
	}

	public QTAtommoov getMoovAtom()
	{
		return moovAtom;
	}

	public void setMoovAtom(QTAtommoov moovAtom)
	{
		this.moovAtom = moovAtom;
	}

	public boolean isFragmented()
	{
		return fragmented;
	}

	public void setFragmented(boolean fragmented)
	{
		this.fragmented = fragmented;
	}

	/**
	 * Creates the entry on first use, so this never returns null.
	 */
	public QTFragmentTrakData getFragmentTrakData(int trakId)
	{
		QTFragmentTrakData data = fragmentTrakData.get(Integer.valueOf(trakId));
		if (data == null)
		{
			data = new QTFragmentTrakData(trakId);
			fragmentTrakData.put(Integer.valueOf(trakId), data);
		}
		return data;
	}

	/** Hands the fragments' samples to the tracks as their sample tables. */
	public void flush()
	{
		// Only fragmented files with a moov have anything to hand over.
		if (!fragmented || moovAtom == null)
			return;
		for (QTFragmentTrakData data : fragmentTrakData.values())
		{
			QTAtomtrak trak = moovAtom.getTrackById(data.getTrakId());
			// Tracks that are not in moov or have no stbl are skipped, and their data is left as
			// it is.
			if (trak == null || trak.getMdiaAtom() == null || trak.getMdiaAtom().getMinfAtom() == null)
				continue;
			QTAtomstbl stbl = trak.getMdiaAtom().getMinfAtom().getStblAtom();
			// A track with no fragment samples keeps its moov sample tables.
			if (stbl == null || data.getCurrentSample() <= 0)
				continue;
			// Entry sizes match the byte layout: stts rows 8 (count, delta), stsz 4, stsc 12
			// (first chunk, samples, description), co64 8, ctts 8, stss 4.
			stbl.setTimeToSample(intTable(data.getTimeToSample(), 8, 4));
			stbl.setSampleSizes(intTable(data.getSampleSizes(), 4, 4));
			stbl.setSampleCount((int)data.getCurrentSample());
			stbl.setSampleToChunk(intTable(data.getSampleToChunk(), 12, 4));
			stbl.setChunkOffsets(longTable(data.getChunkOffsets(), 8));
			byte[] ctts = data.getCtts();
			// Without ctts or stss data the track keeps any tables it already had.
			if (ctts != null)
				stbl.setCttsValues(intTable(ctts, 8, 4));
			byte[] stss = data.getSyncSamples();
			if (stss != null)
				stbl.setSyncSamples(longTable(stss, 4));
		}
	}

	private static IFastIntBuffer intTable(byte[] data, int entrySize, int dataSize)
	{
		IFastIntBuffer table = new FastIntDirect();
		table.setEntrySize(entrySize);
		table.setDataSize(dataSize);
		table.setData(data);
		return table;
	}

	private static IFastLongBuffer longTable(byte[] data, int entrySize)
	{
		IFastLongBuffer table = new FastLongDirect();
		table.setEntrySize(entrySize);
		// One value per entry, so the data size equals the entry size.
		table.setDataSize(entrySize);
		table.setData(data);
		return table;
	}
}
