package com.lanteza.wms.mediareader.h264.atom;

/**
 * A font table entry of a 3GPP timed text sample description.
 */
public class QTTX3GFont
{
	public int fontId = 0;
	/**
	 * Stays null unless a font table entry sets it from its length-prefixed name.
	 */
	public String fontName = null;
}
