package com.lanteza.wms.mediareader.h264.atom;

/**
 * The edts box.
 */
public class QTAtomedts extends QTAtom
{
	/**
	 * This wraps an atom that has already been read; it adds no fields.
	 */
	public QTAtomedts(QTAtom atom)
	{
		super(atom);
	}
}
