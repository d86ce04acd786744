package com.lanteza.wms.parsers.atom;

import java.util.List;

/**
 * One MP4 box of a parsed box tree: its four character id, its payload (leaf boxes) and its
 * children (container boxes).
 */
public interface IAtom
{
	public String getId();
	public byte[] getData();
	public int getDataLen();
	public void setData(byte[] data);
	/** The whole box size: 8 byte header, payload and children. */
	public int getAtomLength();
	/**
	 * The children's share of getAtomLength, without this box's 8 byte header and payload.
	 */
	public int getChildrenAtomLength();
	public List<IAtom> getAtoms();
	public void addAtom(IAtom atom);
	public IAtom getAtom(String atomid);
	/** The first child with this id whose payload starts with these bytes (a uuid box's GUID). */
	public IAtom getAtom(String atomid, byte[] data);
	public void removeAtom(String atomid);
	public void removeAtom(String atomid, byte[] data);
}
