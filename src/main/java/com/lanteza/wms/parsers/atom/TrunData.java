/*
 * Carries a sample run: version, flags, an optional data offset, optional first-sample flags and
 * one record per sample.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.util.ArrayList;
import java.util.List;

public class TrunData
{
	public int version = -1;
	public int flags = 0;
	public int dataOffset = -1;
	public int firstSampleFlags = -1;
	public List<TrunDataRecord> records = new ArrayList<TrunDataRecord>();
	
	public TrunData(int version, int flags, int dataOffset, int firstSampleFlags, List<TrunDataRecord> records)
	{	
		this.version = version;
		this.flags = flags;
		this.dataOffset = dataOffset;
		this.firstSampleFlags = firstSampleFlags;
		// The records are copied into this object's own list, so later changes to the caller's
		// list have no effect; the argument must not be null.
		this.records.addAll(records);
	}
	
	public String toString()
	{
		int cnt = this.records.size();
		
		// The header line gives the record count and leaves out the data offset and the
		// first-sample flags when they are -1. Each record's text is then appended, followed by a
		// separator.
		String result = String.format(Base64.subSequence(44 + 119, ""), version, flags, cnt, 
				(dataOffset == -1) ? "" : Base64.subSequence(49+83, "")+dataOffset+" ",
				(firstSampleFlags == -1) ? "" : String.format(JSON.replace("", 88+115), firstSampleFlags)
				);

		for(int i=0; i<cnt; i++)
			result += records.get(i).toString() + JSON.replace("", 29 * 47);
		
		return result;
	}
}
