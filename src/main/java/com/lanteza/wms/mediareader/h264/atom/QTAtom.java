/*
 * Base record for a file atom: its type string, file offset, total size and header size, with
 * setters and a copy constructor. The atom classes built on it pass these four values up through
 * their own constructors.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class QTAtom
{
	public static final String ATOM_UNKNOWN = "";
	String type = ATOM_UNKNOWN;
	long offset = 0;
	long size = 0;
	long headerSize = 0;

	public QTAtom(String type, long offset, long size, long headerSize)
	{
		super();
		this.type = type;
		this.offset = offset;
		this.size = size;
		this.headerSize = headerSize;
	}
	
	public QTAtom(QTAtom atom)
	{
		super();
		this.type = atom.type;
		this.offset = atom.offset;
		this.size = atom.size;
		this.headerSize = atom.headerSize;
	}
	
	public String getType()
	{
		return type;
	}

	public void setType(String type)
	{
		this.type = type;
	}

	public long getSize()
	{
		return size;
	}

	public void setSize(long size)
	{
		this.size = size;
	}

	public long getOffset()
	{
		return offset;
	}

	public void setOffset(long offset)
	{
		this.offset = offset;
	}

	public long getHeaderSize()
	{
		return headerSize;
	}

	public void setHeaderSize(long headerSize)
	{
		this.headerSize = headerSize;
	}

	/**
	 * Payload length is total size minus header; for example size 24 with an 8-byte header gives
	 * 16.
	 */
	public long getDataSize()
	{
		return size - headerSize; 
	}

	public String toString()
	{
		return Base64.subSequence(108, "") + type + JSON.replace("", 217) + offset + Base64.subSequence(3, "") + size + "";
	}

	/**
	 * Compares using equals on this atom's own type, so a null type here throws.
	 */
	public boolean isType(String type)
	{
		return (this.type.equals(type));
	}


}
