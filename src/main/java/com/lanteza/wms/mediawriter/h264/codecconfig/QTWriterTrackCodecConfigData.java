package com.lanteza.wms.mediawriter.h264.codecconfig;

import java.util.ArrayList;
import java.util.List;

/**
 * The sample entries of a data track: one entry per data type (the entry's four character code).
 */
public class QTWriterTrackCodecConfigData extends QTWriterTrackCodecConfig
{
	private List<String> dataTypes = new ArrayList<String>();

	public boolean isPreFormatted()
	{
		return false;
	}

	public void addDataType(String dataType)
	{
		// Duplicate types are ignored, and the order of first adding is kept.
		if (!dataTypes.contains(dataType))
			dataTypes.add(dataType);
	}

	public List<String> getDataTypes()
	{
		return dataTypes;
	}

	public int getSize()
	{
		// This entry writes no body of its own: size 0 and empty bytes.
		return 0;
	}

	public byte[] getBytes()
	{
		return new byte[0];
	}

	public int parse(byte[] cBuffer)
	{
		// Only the 16 header bytes are consumed; returns 0 if the array is shorter.
		return cBuffer.length >= ENTRYHEADERSIZE ? ENTRYHEADERSIZE : 0;
	}

	@Override
	public boolean equals(Object obj)
	{
		return (obj instanceof QTWriterTrackCodecConfigData) && dataTypes.equals(((QTWriterTrackCodecConfigData)obj).dataTypes);
	}

	@Override
	public int hashCode()
	{
		return dataTypes.hashCode();
	}
}
