package com.lanteza.wms.httpstreamer.dvrrepeater;

/** A repeater item as sent from a dvr origin to an edge: a header block and an optional data block, with the item's timecode and packet type. */
public class DvrRepeaterHolderSerialized
{
	/**
	 * Payload of the header block. It is null when the item has not been filled in.
	 */
	public byte[] header = null;
	public int hoffset = 0;
	public int hlen = 0;
	/**
	 * Payload of the optional data block. It stays null when the item carries only a header.
	 */
	public byte[] data = null;
	public int doffset = 0;
	public int dlen = 0;
	public long timecode = 0;
	public int type = 0;

	public byte[] getHeader()
	{
		return header;
	}

	public int getHoffset()
	{
		return hoffset;
	}

	public int getHlen()
	{
		return hlen;
	}

	public byte[] getData()
	{
		return data;
	}

	public int getDoffset()
	{
		return doffset;
	}

	public int getDlen()
	{
		return dlen;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public int getType()
	{
		return type;
	}
}
