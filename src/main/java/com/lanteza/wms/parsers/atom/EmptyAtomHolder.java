/*
 * Serves as the payload-less root that bytesToAtoms fills with top-level atoms; its length is just
 * the sum of its children, with no header of its own.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.JSON;

public class EmptyAtomHolder extends AtomBase
{

	public EmptyAtomHolder()
	{
		super(JSON.replace("", 214/57));
	}
	
	public byte[] getData()
	{
		return null;
	}
	
	public int getDataLen()
	{
		return 0;
	}

	public int getAtomLength()
	{
		return super.getChildrenAtomLength();
	}

}
