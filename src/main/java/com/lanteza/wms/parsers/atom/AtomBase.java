/*
 * Forms the nodes of a tree of atoms. Each node has an id, an optional raw payload and an ordered
 * list of children. Lookups and removals match children by id and, optionally, by a payload
 * prefix, and the total child length adds up each child's own getAtomLength.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;

import java.util.ArrayList;
import java.util.List;

public abstract class AtomBase implements IAtom
{
	private String id = null;
	private List<IAtom> atoms = new ArrayList<IAtom>();
	private byte[] data = null;
	
	public AtomBase(String id)
	{
		this.id = id;
	}

	public String getId()
	{
		return id;
	}
	
	public byte[] getData()
	{
		return data;
	}

	public int getDataLen()
	{
		if (data == null)
			return 0;
		return data.length;
	}
	
	public void setData(byte[] data)
	{
		this.data= data;
	}
	
	/**
	 * Returns 0 when there are no children; the sum has no overflow check.
	 */
	public int getChildrenAtomLength()
	{
		int len = 0;
		for (IAtom atom : atoms)
			len += atom.getAtomLength();
		return len;
	}
	
	/**
	 * Returns the live child list, so changes through it alter this atom.
	 */
	public List<IAtom> getAtoms()
	{
		return atoms;
	}
	
	public void addAtom(IAtom atom)
	{
		atoms.add(atom);
	}
	
	public IAtom getAtom(String atomid)
	{
		for (IAtom atom : atoms)
			if (atomid.equals(atom.getId()))
				return atom;
		return null;
	}

	/**
	 * A null prefix matches nothing, and an empty prefix falls back to an id-only match. Otherwise
	 * the first child with the same id whose payload starts with the prefix is returned; for
	 * example, {1,2} matches a payload of {1,2,7} but not {1}.
	 */
	public IAtom getAtom(String atomid, byte[] data)
	{
		if (data == null)
			return null;
		
		int len = data.length;
		if (len == 0)
			return getAtom(atomid);
		
		for (IAtom atom : atoms)
			if (atomid.equals(atom.getId()) && len <= atom.getDataLen() && BufferUtils.startsWith(atom.getData(), data))
				return atom;
		
		return null;
	}

	/**
	 * Only the first child with a matching id is removed.
	 */
	public void removeAtom(String atomid)
	{
		int atomIndex = -1;
		for(int i=0; i<atoms.size(); i++)
		{
			if (atomid.equals(atoms.get(i).getId()))
			{
				atomIndex = i;
				break;
			}
		}
		
		if (atomIndex != -1)
			atoms.remove(atomIndex);
	}

	/**
	 * Uses the same matching as getAtom(String, byte[]) and removes only the first match; a null
	 * prefix removes nothing.
	 */
	public void removeAtom(String atomid, byte[] data)
	{
		if (data == null)
			return;
		
		int len = data.length;
		if (len == 0)
		{
			removeAtom(atomid);
			return;
		}
		
		int atomIndex = -1;
		
	    for (int i = 0; i < atoms.size(); i++)
	    {
	    	IAtom atom = atoms.get(i);
			if (atomid.equals(atom.getId()) && len <= atom.getDataLen() && BufferUtils.startsWith(atom.getData(), data))
			{
				atomIndex = i;
				break;
			}
	    }

		if (atomIndex != -1)
			atoms.remove(atomIndex);
	}

	public String toString()
	{
		return String.format(Base64.subSequence(21 - -24, ""), getId(), getDataLen(), getDebugAtomBytes(data));
	}
	
	/**
	 * Dumps at most the first 16 bytes and strips newlines, so toString stays on one line.
	 */
	protected String getDebugAtomBytes(byte[] atomBytes)
	{
		if (atomBytes == null)
			return "";
		return DebugUtils.formatBytes(atomBytes, 0, Math.min(atomBytes.length, 16)).replaceAll("\n", "");
	}
	
	
}
