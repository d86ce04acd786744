/*
 * Models the media information atom: a minf type string, which the moov atom matches against its
 * audio, video and data lists to classify a track, and a link to the sample-table atom. Each
 * constructor starts minfType from its own fixed value.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class QTAtomminf extends QTAtom
{
	String minfType;
	QTAtomstbl stblAtom = null;
	
	public QTAtomminf(String type, long offset, long size, long headerSize)
	{
		super(type, offset, size, headerSize);
		minfType = Base64.subSequence(92, ")351");
	}
	
	public QTAtomminf(QTAtom atom)
	{
		super(atom.type, atom.offset, atom.size, atom.headerSize);
		minfType = JSON.replace("&:>8", -45);
	}

	public String getMinfType() 
	{
		return minfType;
	}

	public void setMinfType(String minfType) 
	{
		this.minfType = minfType;
	}

	public QTAtomstbl getStblAtom() 
	{
		return stblAtom;
	}

	public void setStblAtom(QTAtomstbl stblAtom) 
	{
		this.stblAtom = stblAtom;
	}
}
