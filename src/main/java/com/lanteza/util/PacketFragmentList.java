package com.lanteza.util;

import java.util.ArrayList;
import java.util.List;

public class PacketFragmentList
{
	private List<IPacketFragment> fragments = new ArrayList<IPacketFragment>();
	/**
	 * Sum of the fragments' lengths at the time they were added. It is not recomputed.
	 */
	private int size = 0;

	public void addPacketFragment(PacketFragment fragment)
	{
		fragments.add(fragment);
		size += fragment.getLen();
	}

	// the fragments as a list of the element type the caller wants
	@SuppressWarnings("unchecked")
	public <T extends IPacketFragment> List<T> getFragments()
	{
		// Unchecked cast of the same backing list, so callers must read elements only as their
		// real type.
		return (List<T>)fragments;
	}

	/**
	 * The live list: adding through it leaves size unchanged.
	 */
	public List<IPacketFragment> getFragmentsInternal()
	{
		return fragments;
	}

	public void addPacketFragments(List<? extends IPacketFragment> list)
	{
		if (list == null)
			return;
		for (IPacketFragment f : list)
		{
			fragments.add(f);
			size += f.getLen();
		}
	}

	public void addPacketFragments(PacketFragmentList list)
	{
		if (list != null)
			addPacketFragments(list.fragments);
	}

	public int size()
	{
		return size;
	}

	public void clear()
	{
		fragments.clear();
		size = 0;
	}

	// without copy a single fragment that fills its buffer is handed back as it is
	public byte[] toByteArray(boolean copy)
	{
		if (!copy && fragments.size() == 1)
		{
			IPacketFragment f = fragments.get(0);
			if (f.getOffset() == 0 && f.getLen() == f.getBuffer().length)
				return f.getBuffer();
		}
		return toByteArray();
	}

	public byte[] toByteArray()
	{
		// Sized by size, so every fragment's len must still match what was added.
		byte[] ret = new byte[size];
		int pos = 0;
		for (IPacketFragment f : fragments)
		{
			System.arraycopy(f.getBuffer(), f.getOffset(), ret, pos, f.getLen());
			pos += f.getLen();
		}
		return ret;
	}
}
