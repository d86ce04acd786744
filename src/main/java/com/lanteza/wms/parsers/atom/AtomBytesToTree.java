/*
 * Parses a buffer of length-prefixed atoms. Each header is a 4-byte length, which counts the
 * 8-byte header, followed by a 4-byte id. Ids accepted by containsChildren are parsed recursively
 * as containers bounded by their own end, and any other atom gets a copy of its payload. The
 * offset field is a cursor shared across the recursion and is reset by both public entry points,
 * so one instance cannot run two parses at once.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;

public class AtomBytesToTree
{
	/**
	 * After a nested parse, the caller resets the cursor to the start of the next sibling.
	 */
	private int offset = 0;

	public IAtom bytesToAtoms(byte[] atomsBytes)
	{
		IAtom atoms = new EmptyAtomHolder();

		offset = 0;
        parseChildren(atoms, atomsBytes, atomsBytes.length);
		
		return atoms;
	}
	 
	private final void parseChildren(IAtom atoms, byte[] atomsBytes, int nTotalSize)
	{
		while (offset < nTotalSize)
		{
			int atomStart = offset;
			// Fewer than 8 bytes cannot hold a header, so the rest of this container is skipped.
			if (nTotalSize - offset < 8)
			{
				offset = nTotalSize;
				break;
			}
			int nAtomLen = BufferUtils.byteArrayToInt(atomsBytes, offset, 4);
			// A length below the header size, or one past the container end, stops this level. For
			// example, at offset 100 of 120, a length of 24 is rejected because only 20 bytes
			// remain.
			if (nAtomLen < 8 || nAtomLen > nTotalSize - offset)
			{
				offset = nTotalSize;
				break;
			}
			
			offset += 4;
			String atomId = BufferUtils.byteArrayToString(atomsBytes, offset, 4);
			offset += 4;

			// An atom whose header ends exactly at the container end is not created, so a
			// header-only atom in last place is dropped.
			if (offset >= nTotalSize)
				break;
			
			IAtom atom = new Atom(atomId);
			
			if (atoms != null)
				atoms.addAtom(atom);
			
			// Children lie between the end of the header and the end of this atom; for an atom of
			// length 40 at offset 0, that is bytes 8 to 39.
			if (containsChildren(atomId))
			{
				parseChildren(atom, atomsBytes, atomStart + nAtomLen);
			}
			else
			{
				// A leaf's payload is its length minus the header; a 20-byte atom at offset 50
				// gets 12 bytes copied from offset 58.
				int len = nAtomLen - 8;
				if (len > 0)
			    {
					byte[] atomData = new byte[len];
			    	System.arraycopy(atomsBytes, offset, atomData, 0, atomData.length);
			    	atom.setData(atomData);
			    }
			}
			
			// Moves to the next sibling by the declared length, however far child parsing got.
			offset = atomStart + nAtomLen;
		}
	}

	/**
	 * Only this fixed set of ids is parsed as containers; every other id is read as a leaf.
	 */
	public boolean containsChildren(String atomId)
	{
		if (JSON.replace("", 112 + 112).equals(atomId)) return true;
		if (Base64.subSequence(-48 - 58, "").equals(atomId)) return true;
		if (Base64.subSequence(619/171, "").equals(atomId)) return true;
		if (JSON.replace("", 305/62).equals(atomId)) return true;
		if (Base64.subSequence(27 * 25, "").equals(atomId)) return true;
		if (JSON.replace("", 38 - 10).equals(atomId)) return true;
		if (JSON.replace("", 421/68).equals(atomId)) return true;
		if (Base64.subSequence(23 * 9, "").equals(atomId)) return true;
		return false;
	}
	
	/**
	 * Parses the top-level atoms but returns only the last one built, or null when none was.
	 */
	public IAtom bytesToAtom(byte[] atomBytes)
	{
		offset = 0;
		return parseLastAtom(atomBytes, atomBytes.length);
	}

	/**
	 * Unlike parseChildren, a bad header stops parsing without moving the cursor to the end, and
	 * top-level atoms are not attached to any parent.
	 */
	private final IAtom parseLastAtom(byte[] atomsBytes, int nTotalSize)
	{
		IAtom atom=null;
		
		while(offset < nTotalSize)
		{
			int atomStart = offset;
			if (nTotalSize - offset < 8)
				break;
			int nAtomLen = BufferUtils.byteArrayToInt(atomsBytes, offset, 4);
			if (nAtomLen < 8 || nAtomLen > nTotalSize - offset)
				break;
			offset += 4;
			String	atomId = BufferUtils.byteArrayToString(atomsBytes, offset, 4);
			offset += 4;
			
			if (offset >= nTotalSize)
				break;
			
			atom = new Atom(atomId);

			if (containsChildren(atomId))
			{
				parseChildren(atom, atomsBytes, atomStart + nAtomLen);
			}
			else
			{
				int len = nAtomLen - 8;
				if (len > 0)
			    {
					byte[] atomData = new byte[len];
			    	System.arraycopy(atomsBytes, offset, atomData, 0, atomData.length);
			    	atom.setData(atomData);
			    }
			}
			
			offset = atomStart + nAtomLen;
		}
		return atom;
	}
	
}
