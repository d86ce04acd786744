/*
 * Holds one sample entry of a run, made of a duration, size, flags and ctts value, which toString
 * prints in that order.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.JSON;

public class TrunDataRecord
{
	public int duration = 0;
	public int size = 0;
	public int sampleFlags = 0;
	public int ctts = 0;
	
	public TrunDataRecord(int duration, int size, int sampleFlags, int ctts)
	{
		this.duration = duration;
		this.size = size;
		this.sampleFlags = sampleFlags;
		this.ctts = ctts;
	}

	public String toString()
	{
		return String.format(JSON.replace("", 59 * 23), duration, size, sampleFlags, ctts);
	}
}
