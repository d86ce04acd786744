package com.lanteza.util;

import java.util.List;

// Reads bytes in sequence across a list of packet fragments, up to a length.
public class PacketFragmentListReader
{
	private List<IPacketFragment> fragments;
	private int index = 0;
	private int fragPos = 0;
	private int remaining = 0;
	private int count = 0;

	/**
	 * len caps the bytes to read and is not checked against the fragments' total.
	 */
	public PacketFragmentListReader(List<IPacketFragment> fragments, int len)
	{
		this.fragments = fragments;
		this.remaining = len;
	}

	public int remaining()
	{
		return remaining;
	}

	public int count()
	{
		return count;
	}

	/**
	 * Steps past used-up and zero-length fragments. index ends at fragments.size() when all are
	 * read.
	 */
	private void advance()
	{
		while (index < fragments.size() && fragPos >= fragments.get(index).getLen())
		{
			index++;
			fragPos = 0;
		}
	}

	/**
	 * One byte as 0 to 255. remaining is not checked, and reading past the last fragment throws
	 * IndexOutOfBoundsException.
	 */
	public int get()
	{
		advance();
		IPacketFragment f = fragments.get(index);
		int v = f.getBuffer()[f.getOffset() + fragPos] & 0xff;
		fragPos++;
		remaining--;
		count++;
		return v;
	}

	public int get(byte[] buf)
	{
		return get(buf, 0, buf.length);
	}

	public int get(byte[] buf, int offset, int len)
	{
		// At most len and at most remaining bytes. Returns fewer when the fragments end first.
		int want = Math.min(len, remaining);
		int done = 0;
		while (done < want)
		{
			advance();
			if (index >= fragments.size())
				break;
			IPacketFragment f = fragments.get(index);
			int n = Math.min(want - done, f.getLen() - fragPos);
			System.arraycopy(f.getBuffer(), f.getOffset() + fragPos, buf, offset + done, n);
			fragPos += n;
			done += n;
		}
		remaining -= done;
		count += done;
		return done;
	}

	public int skip(int len)
	{
		// Same limits as get(), but without copying.
		int want = Math.min(len, remaining);
		int done = 0;
		while (done < want)
		{
			advance();
			if (index >= fragments.size())
				break;
			int n = Math.min(want - done, fragments.get(index).getLen() - fragPos);
			fragPos += n;
			done += n;
		}
		remaining -= done;
		count += done;
		return done;
	}

	// drops the first len bytes of the fragment list
	public static void trim(List<IPacketFragment> fragments, int len)
	{
		while (len > 0 && !fragments.isEmpty())
		{
			IPacketFragment f = fragments.get(0);
			if (f.getLen() <= len)
			{
				len -= f.getLen();
				fragments.remove(0);
			}
			else
			{
				// The first fragment is changed in place: a fragment of len 10 trimmed by 4 gets
				// offset + 4 and len 6.
				f.setOffset(f.getOffset() + len);
				f.setLen(f.getLen() - len);
				len = 0;
			}
		}
	}
}
