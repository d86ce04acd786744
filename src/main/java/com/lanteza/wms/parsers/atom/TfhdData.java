/*
 * Carries the fields of a track fragment header, where -1 marks an optional field that was not
 * present.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class TfhdData
{
	public int version = -1;
	public int flags = 0;
	public int trackId = -1;
	
	/**
	 * These optional fields use -1 for absent, and toString leaves such fields out.
	 */
	long baseDataOffset = -1;
	int sampleDescriptionIndex = -1;
	int defaultSampleDuration = -1;
	int defaultSampleSize = -1;
	int defaultSampleFlags = -1;

	public TfhdData(int version, int flags, int trackId, long baseDataOffset, int sampleDescriptionIndex, int defaultSampleDuration, int defaultSampleSize, int defaultSampleFlags)
	{	
		this.version = version;
		this.flags = flags;
		this.trackId = trackId;
		this.baseDataOffset = baseDataOffset;
		this.sampleDescriptionIndex = sampleDescriptionIndex;
		this.defaultSampleDuration = defaultSampleDuration;
		this.defaultSampleSize = defaultSampleSize;
		this.defaultSampleFlags = defaultSampleFlags;	
	}
	
	public String toString()
	{
		// Each optional field adds a label, its value and a trailing space only when it is not -1;
		// for example, a baseDataOffset of 4096 adds its label and "4096 ". Version, flags and
		// track id are always printed.
		return String.format(Base64.subSequence(21 - 5, ""), version, flags, trackId,
				(baseDataOffset == -1) ? "" : JSON.replace("", 108 + 74)+baseDataOffset+" ",
				(sampleDescriptionIndex == -1) ? "" : JSON.replace("", 12-47)+sampleDescriptionIndex+" ",
				(defaultSampleDuration == -1) ? "" : Base64.subSequence(46-42, "")+defaultSampleDuration+" ",
				(defaultSampleSize == -1) ? "" : Base64.subSequence(484/158, "")+defaultSampleSize+" ",
				(defaultSampleFlags == -1) ? "" : String.format(Base64.subSequence(18 - -20, ""), defaultSampleFlags)
				);
	}
}
