package com.lanteza.wms.mediareader.h264.atom;

/**
 * The mfhd box.
 */
public class QTAtommfhd extends QTAtom
{
	/**
	 * This wraps an atom that has already been read; it adds no fields.
	 */
	public QTAtommfhd(QTAtom atom)
	{
		super(atom);
	}
}
