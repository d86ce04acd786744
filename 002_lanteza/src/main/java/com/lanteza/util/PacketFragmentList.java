package com.lanteza.util;

import java.util.ArrayList;
import java.util.List;

public class PacketFragmentList
{
	private List<PacketFragment> fragments = new ArrayList<PacketFragment>();
	private int size = 0;

	public void addPacketFragment(PacketFragment fragment)
	{
		fragments.add(fragment);
		size += fragment.getLen();
	}

	public List<PacketFragment> getFragments()
	{
		return fragments;
	}

	public List<PacketFragment> getFragmentsInternal()
	{
		return fragments;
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

	public byte[] toByteArray()
	{
		byte[] ret = new byte[size];
		int pos = 0;
		for (PacketFragment f : fragments)
		{
			System.arraycopy(f.getBuffer(), f.getOffset(), ret, pos, f.getLen());
			pos += f.getLen();
		}
		return ret;
	}
}
