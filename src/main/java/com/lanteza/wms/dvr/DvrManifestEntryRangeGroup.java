/*
 * Keeps a list of index ranges, each tied to a media type, and answers whether an index of a given
 * type falls inside any of them. serialize and deserialize convert the list to and from bytes: a
 * version byte, a range count, then each range's own serialized bytes prefixed by their length.
 * Methods that touch the list lock on the instance, but the ranges field is public and can also be
 * changed directly.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class DvrManifestEntryRangeGroup
{
	private static final Class<DvrManifestEntryRangeGroup> logClass = DvrManifestEntryRangeGroup.class;
	public List<DvrManifestEntryRange> ranges = new ArrayList<DvrManifestEntryRange>();

	public synchronized void addRange(DvrManifestEntryRange range)
	{
		ranges.add(range);
	}

	/**
	 * Returns true at the first range whose type equals mediaType and whose own check accepts
	 * index, so overlapping ranges are fine; an empty list gives false.
	 */
	public synchronized boolean isInRange(int mediaType, int index)
	{
		for (DvrManifestEntryRange range : ranges)
		{
			if (range.getType() == mediaType && range.isInRange(index))
				return true;
		}
		return false;
	}

	/**
	 * A group with no ranges, or one where every range reports empty, counts as empty.
	 */
	public synchronized boolean isEmpty()
	{
		if (ranges.isEmpty())
			return true;

		for (DvrManifestEntryRange range : ranges)
		{
			if (!range.isEmpty())
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * Writes version 1, the count, then a length and bytes per range. An exception is only logged,
	 * so the caller gets whatever bytes were written before it.
	 */
	private final synchronized void writeRanges(DataOutputStream dos)
	{
		try
		{
			dos.writeByte(1);
			dos.writeInt(ranges.size());
			for (DvrManifestEntryRange range : ranges)
			{
				byte[] bytes = range.serialize();
				dos.writeInt(bytes.length);
				dos.write(bytes);
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.subSequence(580 / 176, ""), ex);
		}
	}

	public byte[] serialize()
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		writeRanges(dos);
		return baos.toByteArray();
	}

	public void deserialize(byte[] data)
	{
		ByteBuffer bb = ByteBuffer.wrap(data);
		readRanges(bb);
	}

	/**
	 * Appends to the current list without clearing it, so deserializing twice into one group
	 * duplicates ranges. The version byte is read but not checked. A length of zero or less adds
	 * no entry and reads no bytes. A buffer that is too short throws BufferUnderflowException,
	 * which is logged, and ranges read before it stay in the list.
	 */
	private final synchronized void readRanges(ByteBuffer bb)
	{
		try
		{
			bb.get(); // version
			int nr = bb.getInt();
			if (nr > 0)
			{
				int len;
				for (int i = 0; i < nr; i++)
				{
					len = bb.getInt();
					if (len > 0)
					{
						byte[] data = new byte[len];
						bb.get(data, 0, len);
						DvrManifestEntryRange entry = new DvrManifestEntryRange();
						entry.deserialize(data);
						ranges.add(entry);
					}
				}
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.subSequence(42, "") + bb.capacity() + "" + bb.position() + JSON.replace("", 1), ex);
		}
	}

	/**
	 * Formats each range's type, start index and end index, then wraps the joined text in an outer
	 * format.
	 */
	public String toString()
	{
		String srep = "";
		for (DvrManifestEntryRange range : ranges)
			srep += String.format(JSON.replace("", 3), range.getType(), range.getStartIndex(), range.getEndIndex());
		srep += "";
		return String.format(JSON.replace("", 5), srep);
	}

}
