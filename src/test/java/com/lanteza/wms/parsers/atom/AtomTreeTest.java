package com.lanteza.wms.parsers.atom;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

import org.junit.Test;

public class AtomTreeTest
{
	static byte[] box(String type, byte[] payload)
	{
		ByteBuffer b = ByteBuffer.allocate(8 + payload.length);
		// The box size counts its own 8-byte header.
		b.putInt(8 + payload.length);
		b.put(type.getBytes());
		b.put(payload);
		return b.array();
	}

	static byte[] concat(byte[]... parts)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] p : parts)
			out.write(p, 0, p.length);
		return out.toByteArray();
	}

	@Test
	public void bytesToTreeAndBackGivesTheSameBytes()
	{
		// The mfhd payload is 4 bytes of version and flags, then sequence number 9.
		byte[] mfhd = box("mfhd", new byte[] {0, 0, 0, 0, 0, 0, 0, 9});
		// A 3-byte payload checks that data of odd length comes back unchanged.
		byte[] free = box("free", new byte[3]);
		byte[] file = concat(mfhd, free);

		IAtom root = new AtomBytesToTree().bytesToAtoms(file);
		assertEquals(2, root.getAtoms().size());
		assertEquals(9, AtomDetailParser.parseMfhdAtom(root.getAtom("mfhd")).sequence);
		// The tree writes back exactly the bytes it was read from.
		assertArrayEquals(file, new AtomTreeToBytes().toBytes(root));

		root.getAtom("free").setData(new byte[] {1, 2, 3, 4, 5});
		root.removeAtom("mfhd");
		assertNull(root.getAtom("mfhd"));
		// The size follows the new data: 8 + 5 = 13.
		assertArrayEquals(box("free", new byte[] {1, 2, 3, 4, 5}), new AtomTreeToBytes().toBytes(root));
	}

	@Test
	public void trunFieldsFollowItsFlags()
	{
		ByteBuffer b = ByteBuffer.allocate(40);
		// 0x001 + 0x004 + 0x100 + 0x200 + 0x800 = 0xb05.
		b.putInt(0x00000b05); // version 0, flags: data offset, first sample flags, duration, size, cts (no per-sample flags)
		b.putInt(2); // samples
		b.putInt(120); // data offset
		b.putInt(0x02000000); // first sample flags
		// Each sample record holds duration, size and composition offset, in the order of the
		// flags.
		b.putInt(3000).putInt(500).putInt(1000);
		b.putInt(3003).putInt(200).putInt(0);
		Atom trun = new Atom("trun");
		trun.setData(java.util.Arrays.copyOf(b.array(), b.position()));

		TrunData data = AtomDetailParser.parseTrunAtom(trun);
		assertEquals(120, data.dataOffset);
		assertEquals(0x02000000, data.firstSampleFlags);
		assertEquals(2, data.records.size());
		assertEquals(3003, data.records.get(1).duration);
		assertEquals(200, data.records.get(1).size);
		assertEquals(1000, data.records.get(0).ctts);
		// Per-sample flags read as 0 when their flag is not set.
		assertEquals(0, data.records.get(0).sampleFlags);
	}

	@Test
	public void tfhdOnlyReadsTheFieldsItsFlagsSet()
	{
		ByteBuffer b = ByteBuffer.allocate(20);
		// 0x08 default duration + 0x10 default size = 0x18.
		b.putInt(0x00000018); // default duration and size
		b.putInt(3); // track id
		b.putInt(1024).putInt(77);
		Atom tfhd = new Atom("tfhd");
		// copyOf trims the data to the 16 bytes written, so the parser sees no trailing zeros.
		tfhd.setData(java.util.Arrays.copyOf(b.array(), b.position()));

		TfhdData data = AtomDetailParser.parseTfhdAtom(tfhd);
		assertEquals(3, data.trackId);
		// Fields whose flags are not set read as -1.
		assertEquals(-1, data.baseDataOffset);
		assertEquals(1024, data.defaultSampleDuration);
		assertEquals(77, data.defaultSampleSize);
		assertEquals(-1, data.defaultSampleFlags);
	}
}
