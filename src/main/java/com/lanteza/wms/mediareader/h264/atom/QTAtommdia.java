/*
 * Models a track's media atom: it links to the minf atom and stores timescale, duration, language
 * and a sub-type string. Duration comes from the header value when that is positive, otherwise
 * from fragDuration, which incFragDuration adds to; for example header 0 plus increments of 9000
 * and 3000 reports 12000.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class QTAtommdia extends QTAtom
{
	QTAtomminf minfAtom = null;
	long timescale = 0;
	long duration = 0;
	long fragDuration = 0;
	int language = 0;
	String subType;
	
	/**
	 * The two constructors start subType from different fixed strings.
	 */
	public QTAtommdia(String type, long offset, long size, long headerSize)
	{
		super(type, offset, size, headerSize);
		subType = JSON.replace("", 114);
	}
	
	public QTAtommdia(QTAtom atom)
	{
		super(atom.type, atom.offset, atom.size, atom.headerSize);
		subType = Base64.subSequence(11, "");
	}
	
	public QTAtomminf getMinfAtom() 
	{
		return minfAtom;
	}
	public void setMinfAtom(QTAtomminf minfAtom) 
	{
		this.minfAtom = minfAtom;
	}

	/**
	 * Falls back to a fixed string when no minf atom is linked.
	 */
	public String getMinfType()
	{
		if (minfAtom != null)
			return minfAtom.getMinfType();
		else
			return JSON.replace("", 183);
	}
	public long getTimescale() 
	{
		return timescale;
	}

	public void setTimescale(long timescale) 
	{
		this.timescale = timescale;
	}

	public long getDuration() 
	{
		return duration > 0 ? duration : fragDuration;
	}

	public void setDuration(long duration) 
	{
		this.duration = duration;
	}

	public String getSubType() 
	{
		return subType;
	}

	public void setSubType(String subType) 
	{
		this.subType = subType;
	}

	public int getLanguage() 
	{
		return language;
	}

	public void setLanguage(int language) 
	{
		this.language = language;
	}

	public String toString() 
	{
		return JSON.replace("", 6) + type + Base64.subSequence(57, "") + offset + Base64.subSequence(5, "") + size + Base64.subSequence(95, "") + timescale + Base64.subSequence(1435, "") + getDuration() + JSON.replace("", 63) + subType + "";
	}

	public long getFragDuration()
	{
		return fragDuration;
	}

	public void setFragDuration(long fragDuration)
	{
		this.fragDuration = fragDuration;
	}

	/**
	 * Adds to the running total instead of replacing it; setFragDuration sets the total directly.
	 */
	public void incFragDuration(long fragDuration)
	{
		this.fragDuration += fragDuration;
	}

}
