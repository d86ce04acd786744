package com.lanteza.wms.mediawriter.h264.codecconfig;

import java.util.Arrays;

/**
 * A sample description (stsd entry) of a track being written. This base form holds an entry
 * read back from a file as it is (pre-formatted: written out unchanged); the subclasses hold
 * the fields of the entry body after its data reference index.
 */
public class QTWriterTrackCodecConfig
{
	/** Bytes of the entry header and reserved bytes/data reference index before the body. */
	public static final int ENTRYHEADERSIZE = 16;

	protected byte[] bytes = null;

	public boolean isPreFormatted()
	{
		// Pre-formatted means the held bytes are written out unchanged.
		return true;
	}

	public byte[] getBytes()
	{
		return bytes;
	}

	public void setBytes(byte[] bytes)
	{
		this.bytes = bytes;
	}

	/** Size of the entry body getBytes() writes. */
	public int getSize()
	{
		return bytes == null ? 0 : bytes.length;
	}

	/** Reads a whole sample entry (size, type, body); returns the offset after the part read, 0 if it does not fit. */
	public int parse(byte[] cBuffer)
	{
		// Keeps the given array itself and takes all of it.
		bytes = cBuffer;
		return cBuffer.length;
	}

	@Override
	public boolean equals(Object obj)
	{
		// Classes must match exactly, so a subclass never equals a base config with equal bytes.
		if (obj == null || obj.getClass() != getClass())
			return false;
		return Arrays.equals(getBytes(), ((QTWriterTrackCodecConfig)obj).getBytes());
	}

	@Override
	public int hashCode()
	{
		return Arrays.hashCode(getBytes());
	}
}
