package com.lanteza.wms.mediawriter.webm.util;

import com.lanteza.wms.mediawriter.webm.WebMWriterGroupItem;
import com.lanteza.wms.mediawriter.webm.WebMWriterOutputStream;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

/**
 * EBML (WebM/Matroska) element writer: element ids (with their length marker bits), sizes as
 * variable length integers, and unsigned, float, string, binary and master elements.
 */
public class WebMWriterUtils
{
	private static final SecureRandom random = new SecureRandom();

	/**
	 * Writes the id big-endian in the fewest bytes, at most 4. The id already carries its EBML
	 * length marker bits, so nothing is added; 0x4286 goes out as two bytes.
	 */
	public static void writeId(WebMWriterOutputStream out, long id)
	{
		int len = 1;
		// Bits above the fourth byte are never written.
		while (len < 4 && (id >>> (8 * len)) != 0)
			len++;
		for (int i = len - 1; i >= 0; i--)
			out.write((int)(id >>> (8 * i)));
	}

	/** A size in 8 bytes (0x01 marker): what master elements use so their size can be set later. */
	public static void writeSize8(WebMWriterOutputStream out, long size)
	{
		// The 0x01 marker plus 7 value bytes always makes 8 bytes, so the size can be patched in
		// place without moving the data after it.
		out.write(0x01);
		for (int i = 6; i >= 0; i--)
			out.write((int)(size >>> (8 * i)));
	}

	/** A size in the fewest bytes. */
	public static void writeSize(WebMWriterOutputStream out, long size)
	{
		int len = 1;
		// Each byte holds 7 value bits, and an all-ones value is reserved, hence >=. For example,
		// 126 becomes 0xFE but 127 becomes 0x40 0x7F.
		while (len < 8 && size >= (1L << (7 * len)) - 1)
			len++;
		long value = size | (1L << (7 * len));
		for (int i = len - 1; i >= 0; i--)
			out.write((int)(value >>> (8 * i)));
	}

	public static WebMWriterGroupItem pushGroupStart(WebMWriterOutputStream out, long id)
	{
		writeId(out, id);
		// The size is written as a fixed 8-byte placeholder, and popGroupStart overwrites it at
		// this position.
		int sizePosition = out.getPosition();
		writeSize8(out, 0);
		return new WebMWriterGroupItem(id, sizePosition, out.getPosition());
	}

	public static void popGroupStart(WebMWriterOutputStream out, WebMWriterGroupItem group)
	{
		int end = out.getPosition();
		// The output must allow seeking back. Groups must be popped innermost first, after all
		// their children are written.
		out.setPosition(group.sizePosition);
		writeSize8(out, end - group.dataPosition);
		out.setPosition(end);
	}

	/** A master element of a given size (0x00ffffffffffffff: unknown, for a live segment). */
	public static void writeGroupStart(WebMWriterOutputStream out, long id, long size)
	{
		writeId(out, id);
		writeSize8(out, size);
	}

	public static void writeUnsignedLong(WebMWriterOutputStream out, long id, long value)
	{
		// Uses the fewest bytes, and 0 still takes one byte; 300 becomes 0x01 0x2C with size 2.
		int len = 1;
		while (len < 8 && (value >>> (8 * len)) != 0)
			len++;
		writeId(out, id);
		writeSize(out, len);
		for (int i = len - 1; i >= 0; i--)
			out.write((int)(value >>> (8 * i)));
	}

	public static void writeUnsignedInt(WebMWriterOutputStream out, long id, int value)
	{
		// The mask keeps negative ints unsigned, so -1 is written as 0xffffffff in 4 bytes.
		writeUnsignedLong(out, id, value & 0xffffffffL);
	}

	public static void writeDouble(WebMWriterOutputStream out, long id, double value)
	{
		long bits = Double.doubleToLongBits(value);
		writeId(out, id);
		writeSize(out, 8);
		for (int i = 7; i >= 0; i--)
			out.write((int)(bits >>> (8 * i)));
	}

	public static void writeString(WebMWriterOutputStream out, long id, String value)
	{
		// Written as UTF-8 bytes with no terminator.
		writeBytes(out, id, value.getBytes(StandardCharsets.UTF_8));
	}

	public static void writeBytes(WebMWriterOutputStream out, long id, byte[] value)
	{
		writeId(out, id);
		writeSize(out, value.length);
		out.write(value, 0, value.length);
	}

	/** 8 random bytes (track UID). */
	public static byte[] generateUUID()
	{
		return generateUUID(8);
	}

	public static byte[] generateUUID(int len)
	{
		byte[] uuid = new byte[len];
		random.nextBytes(uuid);
		// Fixing only the first byte is enough to make the whole value non-zero; a length of 0
		// returns an empty array.
		if (len > 0 && uuid[0] == 0)
			uuid[0] = 1; // an id is never 0
		return uuid;
	}
}
