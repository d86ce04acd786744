package com.lanteza.wms.timedtext.cea608;

/**
 * CEA-608 control codes (channel 1 and 2), preamble address codes, odd parity and the basic,
 * special and extended character sets.
 */
public class ClosedCaptionCEA608Utils
{
	/** ITU-T T.35 header of an ATSC A/53 caption SEI: country, provider, user identifier. */
	public static final byte[] SEI_STARTCODE = {(byte)0xb5, 0x00, 0x31, 0x47, 0x41, 0x39, 0x34};

	/**
	 * Index 0 holds the channel 1 code and index 1 the channel 2 code. The channel 2 first byte is
	 * the channel 1 byte with 0x08 set, for example 0x14 becomes 0x1c.
	 */
	public static final short[] CONTROLCODES_RCL = {0x1420, 0x1c20};
	public static final short[] CONTROLCODES_EDM = {0x142c, 0x1c2c};
	public static final short[] CONTROLCODES_ENM = {0x142e, 0x1c2e};
	public static final short[] CONTROLCODES_EOC = {0x142f, 0x1c2f};

	public static final short[] CONTROLCODES_BWO = {0x1020, 0x1820};
	public static final short[] CONTROLCODES_BWS = {0x1021, 0x1821};
	public static final short[] CONTROLCODES_BGO = {0x1022, 0x1822};
	public static final short[] CONTROLCODES_BGS = {0x1023, 0x1823};
	public static final short[] CONTROLCODES_BBO = {0x1024, 0x1824};
	public static final short[] CONTROLCODES_BBS = {0x1025, 0x1825};
	public static final short[] CONTROLCODES_BCO = {0x1026, 0x1826};
	public static final short[] CONTROLCODES_BCS = {0x1027, 0x1827};
	public static final short[] CONTROLCODES_BRO = {0x1028, 0x1828};
	public static final short[] CONTROLCODES_BRS = {0x1029, 0x1829};
	public static final short[] CONTROLCODES_BYO = {0x102a, 0x182a};
	public static final short[] CONTROLCODES_BYS = {0x102b, 0x182b};
	public static final short[] CONTROLCODES_BMO = {0x102c, 0x182c};
	public static final short[] CONTROLCODES_BMS = {0x102d, 0x182d};
	public static final short[] CONTROLCODES_BAO = {0x102e, 0x182e};
	public static final short[] CONTROLCODES_BAS = {0x102f, 0x182f};
	public static final short[] CONTROLCODES_BT = {0x172d, 0x1f2d};
	public static final short[] CONTROLCODES_FA = {0x172e, 0x1f2e};
	public static final short[] CONTROLCODES_FAU = {0x172f, 0x1f2f};

	/**
	 * Indexed by row 1-15 as 0-14. Rows share a first byte in pairs and are told apart by a second
	 * byte of 0x40 or 0x60. Row 11 (index 10) alone uses 0x10.
	 */
	private static final int[] PAC_ROW_HIBYTE = {0x11, 0x11, 0x12, 0x12, 0x15, 0x15, 0x16, 0x16, 0x17, 0x17, 0x10, 0x13, 0x13, 0x14, 0x14};
	private static final int[] PAC_ROW_LOWBYTE = {0x40, 0x60, 0x40, 0x60, 0x40, 0x60, 0x40, 0x60, 0x40, 0x60, 0x40, 0x40, 0x60, 0x40, 0x60};

	/** [channel][row 1-15 as 0-14]: first byte of the column 0 preamble address code, shifted to the high byte. */
	public static final short[][] COL0_HIBYTE = new short[2][15];
	/** [color 0-7][row 1-15 as 0-14]: second byte of the column 0 preamble address code. */
	public static final short[][] COL0_LOWBYTE = new short[8][15];

	static
	{
		for (int row = 0; row < 15; row++)
		{
			COL0_HIBYTE[0][row] = (short)(PAC_ROW_HIBYTE[row] << 8);
			// Channel 2 sets bit 0x08 of the first byte. For row 1, 0x11 becomes 0x19, which is
			// stored as 0x1900.
			COL0_HIBYTE[1][row] = (short)((PAC_ROW_HIBYTE[row] | 0x08) << 8);
			for (int color = 0; color < 8; color++)
				COL0_LOWBYTE[color][row] = (short)(PAC_ROW_LOWBYTE[row] | (color << 1));
		}
	}

	// 0x2a, 0x5c, 0x5e, 0x5f, 0x60, 0x7b-0x7f differ from ASCII
	private static final char[] BASIC_SPECIAL = {'\u00e1', '\u00e9', '\u00ed', '\u00f3', '\u00fa', '\u00e7', '\u00f7', '\u00d1', '\u00f1', '\u2588'};
	private static final int[] BASIC_SPECIAL_CODES = {0x2a, 0x5c, 0x5e, 0x5f, 0x60, 0x7b, 0x7c, 0x7d, 0x7e, 0x7f};

	// second byte 0x30-0x3f after 0x11
	private static final String SPECIAL = "\u00ae\u00b0\u00bd\u00bf\u2122\u00a2\u00a3\u266a\u00e0\u00a0\u00e8\u00e2\u00ea\u00ee\u00f4\u00fb";
	// second byte 0x20-0x3f after 0x12
	private static final String EXTENDED_12 = "\u00c1\u00c9\u00d3\u00da\u00dc\u00fc\u2018\u00a1*'\u2014\u00a9\u2120\u2022\u201c\u201d\u00c0\u00c2\u00c7\u00c8\u00ca\u00cb\u00eb\u00ce\u00cf\u00ef\u00d4\u00d9\u00f9\u00db\u00ab\u00bb";
	// second byte 0x20-0x3f after 0x13
	private static final String EXTENDED_13 = "\u00c3\u00e3\u00cd\u00cc\u00ec\u00d2\u00f2\u00d5\u00f5{}\\^_|~\u00c4\u00e4\u00d6\u00f6\u00df\u00a5\u00a4\u00a6\u00c5\u00e5\u00d8\u00f8\u250c\u2510\u2514\u2518";

	/** The byte with its top bit set so it has odd parity. */
	public static byte calcParity(byte b)
	{
		int v = b & 0x7f;
		// Bit 7 is set only when the low seven bits hold an even number of ones. 0x41 has two ones
		// and becomes 0xC1; 0x43 has three and stays 0x43.
		return (byte)((Integer.bitCount(v) % 2 == 0) ? (v | 0x80) : v);
	}

	/** Whether both bytes of the command have odd parity. */
	public static boolean checkParity(short command)
	{
		return Integer.bitCount((command >> 8) & 0xff) % 2 == 1 && Integer.bitCount(command & 0xff) % 2 == 1;
	}

	/** A basic character set byte (no parity) as a character. */
	public static Character cea608CharToCharUTF8(short b)
	{
		// The parity bit is dropped before the lookup. Codes not in BASIC_SPECIAL_CODES map to the
		// same ASCII value.
		int c = b & 0x7f;
		for (int i = 0; i < BASIC_SPECIAL_CODES.length; i++)
			if (BASIC_SPECIAL_CODES[i] == c)
				return Character.valueOf(BASIC_SPECIAL[i]);
		return Character.valueOf((char)c);
	}

	/** A special (0x11 0x30-0x3f) or extended (0x12/0x13 0x20-0x3f) character command as a character; null if it is not one. */
	public static Character cea608ExtendedCharacterToUTF8(short command)
	{
		// Masking with 0x77 also clears bit 3, the channel bit, so a channel 2 first byte such as
		// 0x19 is read as 0x11.
		int b1 = (command >> 8) & 0x77; // parity and channel bits off
		int b2 = command & 0x7f;
		if (b1 == 0x11 && b2 >= 0x30 && b2 <= 0x3f)
			return Character.valueOf(SPECIAL.charAt(b2 - 0x30));
		if (b1 == 0x12 && b2 >= 0x20 && b2 <= 0x3f)
			return Character.valueOf(EXTENDED_12.charAt(b2 - 0x20));
		if (b1 == 0x13 && b2 >= 0x20 && b2 <= 0x3f)
			return Character.valueOf(EXTENDED_13.charAt(b2 - 0x20));
		return null;
	}

	/**
	 * The CEA-608 bytes of the character at start in the line (after the context's character
	 * replacements): one byte for the basic set, two for the special and extended sets.
	 */
	public static byte[] charUTF8ToCAE608(CEACaptionConversionContext context, String line, int start, String characterSet, int channel)
	{
		char c = line.charAt(start);
		if (context != null)
		{
			CEAUTF8CharacterMapping mapping = context.getCharacterMapping().get(Character.valueOf(c));
			if (mapping != null && mapping.getReplacement() != null)
				c = mapping.getReplacement().charValue();
		}
		for (int i = 0; i < BASIC_SPECIAL.length; i++)
			if (BASIC_SPECIAL[i] == c)
				return new byte[] {(byte)BASIC_SPECIAL_CODES[i]};
		// The ASCII codes that BASIC_SPECIAL takes over are excluded here. Those characters fall
		// through to the two-byte sets; for example, '*' is found in EXTENDED_12 as 0x12 0x28.
		if (c >= 0x20 && c < 0x7b && c != 0x2a && c != 0x5c && c != 0x5e && c != 0x5f && c != 0x60)
			return new byte[] {(byte)c};
		// Only the low bit of channel counts. Even channels use the channel 1 first byte, and odd
		// channels add 0x08.
		int chan = (channel & 1) << 3;
		int idx = SPECIAL.indexOf(c);
		if (idx >= 0)
			return new byte[] {(byte)(0x11 | chan), (byte)(0x30 + idx)};
		idx = EXTENDED_12.indexOf(c);
		if (idx >= 0)
			return new byte[] {(byte)(0x12 | chan), (byte)(0x20 + idx)};
		idx = EXTENDED_13.indexOf(c);
		if (idx >= 0)
			return new byte[] {(byte)(0x13 | chan), (byte)(0x20 + idx)};
		// A character that no set holds, after any replacement, is sent as a space.
		return new byte[] {(byte)' '};
	}
}
