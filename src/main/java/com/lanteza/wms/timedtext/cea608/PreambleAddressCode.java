package com.lanteza.wms.timedtext.cea608;

/**
 * A CEA-608 preamble address code: the row (1-15), indent column, color, underline and italics
 * a caption row starts with.
 */
public class PreambleAddressCode
{
	// first byte & 0x07 and second byte & 0x20 -> row
	private static final int[][] ROWS = {{11, -1}, {1, 2}, {3, 4}, {12, 13}, {14, 15}, {5, 6}, {7, 8}, {9, 10}};

	public short channel = 0;
	public int row = 0;
	public int column = 0;
	public short color = 0;
	public boolean underline = false;
	public boolean italics = false;

	/** The PAC of the command, null if the command is not one. */
	public static PreambleAddressCode getPreambleAddressCode(CEA608Command command)
	{
		int b1 = command.getHighByteNoParity() & 0x7f;
		int b2 = command.getLowByteNoParity() & 0x7f;
		// A PAC needs a first byte of 0x10-0x1f and a second byte of 0x40 or more; anything else
		// returns null.
		if (b1 < 0x10 || b1 > 0x1f || b2 < 0x40)
			return null;
		// First byte 0x10 (or 0x18) with bit 0x20 set in the second byte has no row, so that code
		// is rejected.
		int row = ROWS[b1 & 0x07][(b2 & 0x20) != 0 ? 1 : 0];
		if (row < 0)
			return null;
		PreambleAddressCode pac = new PreambleAddressCode();
		pac.channel = (short)((b1 & 0x08) >> 3);
		pac.row = row;
		pac.underline = (b2 & 0x01) != 0;
		int attr = (b2 >> 1) & 0x07;
		// With bit 0x10 set, the attribute is an indent, so attribute 3 gives column 12. Otherwise
		// attribute 7 means italics and 0-6 is a color.
		if ((b2 & 0x10) != 0)
			pac.column = attr * 4;
		else if (attr == 7)
			pac.italics = true;
		else
			pac.color = (short)attr;
		return pac;
	}
}
