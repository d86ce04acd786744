package com.lanteza.wms.parsers.atom;

/**
 * A box of the tree built by AtomBytesToTree.
 */
public class Atom extends AtomBase
{
	public Atom(String id)
	{
		super(id);
	}

	/**
	 * 8 header bytes (size and type) plus own data plus children; 20 data bytes and no children
	 * give 28.
	 */
	public int getAtomLength()
	{
		return 8 + getDataLen() + getChildrenAtomLength();
	}
}
