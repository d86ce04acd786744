package com.lanteza.wms.mediareader.h264.atom;

/**
 * The traf box.
 */
public class QTAtomtraf extends QTAtom
{
	/**
	 * Wraps an atom that has already been read as a traf.
	 */
	public QTAtomtraf(QTAtom atom)
	{
		super(atom);
	}
}
