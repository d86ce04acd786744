package com.lanteza.util;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

// Big-endian (network order) packing of integers into byte arrays unless isLittleEndian is set.
public class BufferUtils
{
	public static final char[] alphas = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789".toCharArray();
	private static final char[] HEX = "0123456789abcdef".toCharArray();

	public static int byteArrayToInt(byte[] b)
	{
		// Reads all of b; with more than 4 bytes, only the last 4 survive the int cast.
		return byteArrayToInt(b, 0, b.length, false);
	}

	public static int byteArrayToInt(byte[] b, int offset)
	{
		return byteArrayToInt(b, offset, 4, false);
	}

	public static int byteArrayToInt(byte[] b, int offset, int len)
	{
		return byteArrayToInt(b, offset, len, false);
	}

	public static int byteArrayToInt(byte[] b, int offset, int len, boolean isLittleEndian)
	{
		// len can be up to 8; the int result keeps the low 32 bits.
		return (int)byteArrayToLong(b, offset, len, isLittleEndian);
	}

	public static short byteArrayToShort(byte[] b, int offset)
	{
		// The unsigned value is cast to short, so bytes FF FF give -1.
		return (short)byteArrayToLong(b, offset, 2, false);
	}

	public static short byteArrayToShort(byte[] b, int offset, int len)
	{
		return (short)byteArrayToLong(b, offset, len, false);
	}

	public static long byteArrayToLong(byte[] b)
	{
		return byteArrayToLong(b, 0, b.length, false);
	}

	public static long byteArrayToLong(byte[] b, int offset, int len)
	{
		return byteArrayToLong(b, offset, len, false);
	}

	/**
	 * Bytes 01 02 give 0x0102 big-endian and 0x0201 little-endian. Bytes are read unsigned, and
	 * with more than 8 the first ones are shifted out.
	 */
	public static long byteArrayToLong(byte[] b, int offset, int len, boolean isLittleEndian)
	{
		long value = 0;
		if (isLittleEndian)
		{
			for (int i = len - 1; i >= 0; i--)
				value = (value << 8) | (b[offset + i] & 0xff);
		}
		else
		{
			for (int i = 0; i < len; i++)
				value = (value << 8) | (b[offset + i] & 0xff);
		}
		return value;
	}

	public static byte[] intToByteArray(int value)
	{
		return intToByteArray(value, 4);
	}

	public static byte[] intToByteArray(int value, int len)
	{
		byte[] b = new byte[len];
		// Masked to unsigned so that len above 4 pads with zero bytes, not sign bytes: -1 with len
		// 8 gives 00 00 00 00 FF FF FF FF.
		longToByteArray(value & 0xffffffffL, b, 0, len, false);
		return b;
	}

	public static void intToByteArray(int value, byte[] b, int offset, int len)
	{
		longToByteArray(value & 0xffffffffL, b, offset, len, false);
	}

	public static void intToByteArray(int value, byte[] b, int offset, int len, boolean isLittleEndian)
	{
		longToByteArray(value & 0xffffffffL, b, offset, len, isLittleEndian);
	}

	public static byte[] longToByteArray(long value)
	{
		return longToByteArray(value, 8);
	}

	public static byte[] longToByteArray(long value, int len)
	{
		byte[] b = new byte[len];
		longToByteArray(value, b, 0, len, false);
		return b;
	}

	public static void longToByteArray(long value, byte[] b, int offset, int len)
	{
		longToByteArray(value, b, offset, len, false);
	}

	public static void longToByteArray(long value, byte[] b, int offset, int len, boolean isLittleEndian)
	{
		for (int i = 0; i < len; i++)
		{
			// Byte i holds bits 8i to 8i + 7, and a len shorter than the value drops the high
			// bytes. 0x0102 with len 2 big-endian gives 01 02.
			byte v = (byte)((value >> (8 * i)) & 0xff);
			if (isLittleEndian)
				b[offset + i] = v;
			else
				b[offset + len - 1 - i] = v;
		}
	}

	public static String byteArrayToString(byte[] b)
	{
		return byteArrayToString(b, 0, b.length);
	}

	public static String byteArrayToString(byte[] b, int offset, int len)
	{
		// ISO-8859-1 maps each byte to one char from 0 to 255.
		return byteArrayToString(b, offset, len, "ISO-8859-1");
	}

	public static String byteArrayToString(byte[] b, int offset, int len, String charset)
	{
		try
		{
			return new String(b, offset, len, charset);
		}
		catch (UnsupportedEncodingException e)
		{
			// An unknown charset name falls back to the platform default.
			return new String(b, offset, len);
		}
	}

	public static String encodeHexString(byte[] b)
	{
		return encodeHexString(b, 0, b.length);
	}

	public static String encodeHexString(byte[] b, int offset, int len)
	{
		// Two lower-case hex chars per byte.
		char[] out = new char[len * 2];
		for (int i = 0; i < len; i++)
		{
			int v = b[offset + i] & 0xff;
			out[i * 2] = HEX[v >> 4];
			out[i * 2 + 1] = HEX[v & 0x0f];
		}
		return new String(out);
	}

	public static byte[] decodeHexString(String s)
	{
		// A trailing odd char is ignored; a non-hex pair throws NumberFormatException.
		int len = s.length() / 2;
		byte[] b = new byte[len];
		for (int i = 0; i < len; i++)
			b[i] = (byte)Integer.parseInt(s.substring(i * 2, i * 2 + 2), 16);
		return b;
	}

	public static int getUnsignedShort(ByteBuffer bb)
	{
		// Masked to 0..65535. getShort follows the buffer's byte order and advances its position.
		return bb.getShort() & 0xffff;
	}

	public static int getUnsignedByte(ByteBuffer bb)
	{
		return bb.get() & 0xff;
	}

	public static boolean startsWith(byte[] b, byte[] prefix)
	{
		// null or a too-short b gives false; an empty prefix matches any non-null b.
		if (b == null || prefix == null || b.length < prefix.length)
			return false;
		for (int i = 0; i < prefix.length; i++)
			if (b[i] != prefix[i])
				return false;
		return true;
	}
}
