package com.lanteza.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class PacketFragmentListReaderTest
{
	@Test
	public void readsAcrossFragmentsUpToItsLengthAndTrimsTheFront()
	{
		List<IPacketFragment> list = new ArrayList<IPacketFragment>();
		list.add(new PacketFragment(new byte[] {9, 1, 2, 3}, 1, 3));
		list.add(new PacketFragment(new byte[] {4, 5}));
		list.add(new PacketFragment(new byte[] {6, 7, 8}));

		// A length of 7 of the 8 bytes in the list: after 4 are read and 1 is skipped, only 6 and
		// 7 are left.
		PacketFragmentListReader r = new PacketFragmentListReader(list, 7);
		byte[] out = new byte[4];
		assertEquals(4, r.get(out, 0, 4));
		assertArrayEquals(new byte[] {1, 2, 3, 4}, out);
		assertEquals(1, r.skip(1));
		assertEquals(2, r.get(out, 0, 4));
		assertEquals(6, out[0]);
		assertEquals(7, out[1]);
		assertEquals(0, r.remaining());

		// Trimming 4 bytes drops the whole first fragment and one byte of the second, so 5 comes
		// first.
		PacketFragmentListReader.trim(list, 4);
		assertEquals(2, list.size());
		assertEquals(5, list.get(0).getBuffer()[list.get(0).getOffset()]);
	}
}
