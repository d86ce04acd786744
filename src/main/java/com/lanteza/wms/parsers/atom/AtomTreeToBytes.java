package com.lanteza.wms.parsers.atom;

import com.lanteza.util.BufferUtils;

import java.nio.charset.StandardCharsets;

/**
 * Writes a box tree back to bytes (the reverse of AtomBytesToTree): each box as size, id,
 * payload and children; the root holder as its children only.
 */
public class AtomTreeToBytes
{
	/**
	 * Sized from getAtomLength and cut down to the bytes written. The root holder has no header of
	 * its own, so only its children are written.
	 */
	public byte[] toBytes(IAtom atom)
	{
		byte[] out = new byte[atom.getAtomLength()];
		int off = (atom instanceof EmptyAtomHolder) ? writeChildren(atom, out, 0) : writeAtom(atom, out, 0);
		if (off == out.length)
			return out;
		byte[] ret = new byte[off];
		System.arraycopy(out, 0, ret, 0, off);
		return ret;
	}

	private int writeAtom(IAtom atom, byte[] out, int off)
	{
		int start = off;
		// The 8 byte header is reserved first, because the size is only known once the payload and
		// children are written.
		off += 8;
		byte[] data = atom.getData();
		if (data != null)
		{
			System.arraycopy(data, 0, out, off, data.length);
			off += data.length;
		}
		off = writeChildren(atom, out, off);
		// The size covers header, payload and children. For a 12 byte payload and one 16 byte
		// child it is 8 + 12 + 16 = 36.
		BufferUtils.intToByteArray(off - start, out, start, 4);
		byte[] id = atom.getId().getBytes(StandardCharsets.ISO_8859_1);
		// Ids longer than four bytes are cut to four. A shorter id leaves the remaining id bytes
		// as zero from the new array.
		System.arraycopy(id, 0, out, start + 4, Math.min(id.length, 4));
		return off;
	}

	private int writeChildren(IAtom atom, byte[] out, int off)
	{
		for (IAtom child : atom.getAtoms())
			off = writeAtom(child, out, off);
		return off;
	}
}
