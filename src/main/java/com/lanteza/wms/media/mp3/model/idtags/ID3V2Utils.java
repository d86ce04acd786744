package com.lanteza.wms.media.mp3.model.idtags;

/**
 * ID3v2 sync safe integers: 7 bits per byte, the top bit always clear.
 */
public class ID3V2Utils
{
	/**
	 * Example: bytes 00 00 02 01 give (2 << 7) | 1 = 257. The top bit of each byte is ignored.
	 */
	public static int byteArrayToIntSafeSync(byte[] b, int offset, int len)
	{
		int value = 0;
		for (int i = 0; i < len; i++)
			value = (value << 7) | (b[offset + i] & 0x7f);
		return value;
	}

	/**
	 * Fills len bytes from the end. Bits above 7 * len are dropped, so four bytes hold up to
	 * 268435455.
	 */
	public static void intToByteArraySafeSync(int value, byte[] b, int offset, int len)
	{
		for (int i = len - 1; i >= 0; i--)
		{
			b[offset + i] = (byte)(value & 0x7f);
			value >>= 7;
		}
	}
}
