package com.lanteza.wms.mediareader.h264.atom;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A movie fragment (moof box): where it starts and its tracks' fragment headers.
 */
public class QTAtommoof extends QTAtom
{
	private long moofFileOffset = 0;
	/**
	 * The map keeps tracks in the order they were first asked for, and setMdatFileOffset visits
	 * them in that order.
	 */
	private Map<Integer, QTFragmentMfhdData> fragmentTrakData = new LinkedHashMap<Integer, QTFragmentMfhdData>();

	public QTAtommoof(QTAtom atom)
	{
		super(atom);
	}

	public long getMoofFileOffset()
	{
		return moofFileOffset;
	}

	public void setMoofFileOffset(long moofFileOffset)
	{
		this.moofFileOffset = moofFileOffset;
	}

	/**
	 * An entry is created on first request, so this never returns null.
	 */
	public QTFragmentMfhdData getFragmentTrakData(int trakId)
	{
		QTFragmentMfhdData data = fragmentTrakData.get(Integer.valueOf(trakId));
		if (data == null)
		{
			data = new QTFragmentMfhdData(trakId);
			fragmentTrakData.put(Integer.valueOf(trakId), data);
		}
		return data;
	}

	/** Runs that gave no data offset start at the mdat's data. */
	public void setMdatFileOffset(long mdatFileOffset, QTMediaContainer container)
	{
		for (QTFragmentMfhdData data : fragmentTrakData.values())
		{
			// Each pending track gets the offset once. The flag is cleared so that a second call
			// does not add it again.
			if (data.doFileoffset)
			{
				container.getFragmentTrakData(data.trakId).addChunkFileOffset(mdatFileOffset);
				data.doFileoffset = false;
			}
		}
	}
}
