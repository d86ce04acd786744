package com.lanteza.wms.amf;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

// AMF3 variable length integers (U29) and strings.
public class AMF3Utils
{
	/**
	 * Up to three bytes give 7 bits each while their high bit is set, and a fourth byte gives 8
	 * more, for 29 bits in all. For example, 0x81 0x00 reads as 128.
	 */
	public static int deserializeInt(ByteBuffer bb)
	{
		int value = 0;
		for (int i = 0; i < 3; i++)
		{
			int b = bb.get() & 0xff;
			value = (value << 7) | (b & 0x7f);
			if ((b & 0x80) == 0)
				return value;
		}
		return (value << 8) | (bb.get() & 0xff);
	}

	public static void serializeInt(DataOutputStream stream, int value)
	{
		try
		{
			// Only 29 bits fit. A negative int keeps its low 29 bits, and the reader sign-extends
			// from bit 28.
			value &= 0x1FFFFFFF;
			if (value < 0x80)
				stream.write(value);
			else if (value < 0x4000)
			{
				stream.write(((value >> 7) & 0x7f) | 0x80);
				stream.write(value & 0x7f);
			}
			else if (value < 0x200000)
			{
				stream.write(((value >> 14) & 0x7f) | 0x80);
				stream.write(((value >> 7) & 0x7f) | 0x80);
				stream.write(value & 0x7f);
			}
			else
			{
				// The four-byte form spends all 8 bits of the last byte, so the first three bytes
				// carry the value shifted by 22, 15 and 8.
				stream.write(((value >> 22) & 0x7f) | 0x80);
				stream.write(((value >> 15) & 0x7f) | 0x80);
				stream.write(((value >> 8) & 0x7f) | 0x80);
				stream.write(value & 0xff);
			}
		}
		catch (IOException e)
		{
			throw new RuntimeException(e);
		}
	}

	public static void serializeZeroLengthString(DataOutputStream stream)
	{
		serializeInt(stream, 1);
	}

	public static String deserializeString(ByteBuffer bb, AMFDataContextDeserialize amfContext)
	{
		// An even header is an index into the string table. Empty strings are never added there,
		// by the reader or by the writer, so both tables keep the same indexes.
		int h = deserializeInt(bb);
		if ((h & 1) == 0)
			return amfContext.getString(h >> 1);
		int len = h >> 1;
		if (len == 0)
			return "";
		byte[] b = new byte[len];
		bb.get(b);
		String s = AMFDataItem.utf8(b, 0, len);
		amfContext.addString(s);
		return s;
	}
}
