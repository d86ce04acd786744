package com.lanteza.util;

import java.io.ByteArrayOutputStream;

public class Base64
{
	public static final int NO_OPTIONS = 0;
	public static final int ENCODE = 1;
	public static final int DECODE = 0;
	public static final int GZIP = 2;
	public static final int DONT_BREAK_LINES = 8;

	private static final int MAX_LINE_LENGTH = 76;
	private static final char[] ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();
	private static final byte[] DECODABET = new byte[128];
	static
	{
		for (int i = 0; i < DECODABET.length; i++)
			DECODABET[i] = -1;
		for (int i = 0; i < ALPHABET.length; i++)
			DECODABET[ALPHABET[i]] = (byte)i;
		// Decoding also accepts '-' and '_' as 62 and 63, the URL-safe alphabet.
		DECODABET['-'] = 62;
		DECODABET['_'] = 63;
	}

	// hidden-string helper: the string stays as given
	public static String subSequence(int index, String value)
	{
		return value;
	}

	public static String encodeBytes(byte[] source)
	{
		return encodeBytes(source, 0, source.length, NO_OPTIONS);
	}

	public static String encodeBytes(byte[] source, int options)
	{
		return encodeBytes(source, 0, source.length, options);
	}

	public static String encodeBytes(byte[] source, int off, int len, int options)
	{
		// Lines are broken unless DONT_BREAK_LINES is set.
		boolean breakLines = (options & DONT_BREAK_LINES) == 0;
		// Four chars for each started group of 3 bytes, plus room for newlines; 5 bytes give 8
		// chars.
		StringBuilder sb = new StringBuilder((len + 2) / 3 * 4 + len / 54 + 1);
		int lineLength = 0;
		for (int i = 0; i < len; i += 3)
		{
			int b0 = source[off + i] & 0xff;
			int b1 = i + 1 < len ? source[off + i + 1] & 0xff : 0;
			int b2 = i + 2 < len ? source[off + i + 2] & 0xff : 0;
			int v = (b0 << 16) | (b1 << 8) | b2;
			sb.append(ALPHABET[(v >> 18) & 0x3f]);
			sb.append(ALPHABET[(v >> 12) & 0x3f]);
			// Missing bytes of the last group become '=': 1 byte gives two chars and "==", 2 bytes
			// give three chars and "=".
			sb.append(i + 1 < len ? ALPHABET[(v >> 6) & 0x3f] : '=');
			sb.append(i + 2 < len ? ALPHABET[v & 0x3f] : '=');
			lineLength += 4;
			// A newline follows every 76 chars, but never after the last group.
			if (breakLines && lineLength == MAX_LINE_LENGTH && i + 3 < len)
			{
				sb.append('\n');
				lineLength = 0;
			}
		}
		return sb.toString();
	}

	public static String encode(byte[] source)
	{
		return encodeBytes(source, DONT_BREAK_LINES);
	}

	public static byte[] decode(String s)
	{
		return decode(s, NO_OPTIONS);
	}

	public static byte[] decode(String s, int options)
	{
		if (s == null)
			return null;
		ByteArrayOutputStream out = new ByteArrayOutputStream(s.length() * 3 / 4);
		int acc = 0;
		int bits = 0;
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			// Decoding stops at the first '=' and skips whitespace and any other char outside the
			// alphabet.
			if (c == '=')
				break;
			if (c >= 128 || DECODABET[c] < 0)
				continue;
			acc = (acc << 6) | DECODABET[c];
			bits += 6;
			// A byte is written once 8 bits are pending. Bits left over at the end are dropped,
			// and bits shifted out of acc are never read again.
			if (bits >= 8)
			{
				bits -= 8;
				out.write((acc >> bits) & 0xff);
			}
		}
		return out.toByteArray();
	}
}
