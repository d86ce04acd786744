package com.lanteza.wms.rtp.depacketizer;

/**
 * One STUN attribute (RFC 5389 section 15): type (2), length (2), value padded to 4 bytes.
 */
public class STUNMessageAttribute
{
	protected int type = 0;
	protected byte[] data = null;

	public STUNMessageAttribute(int type)
	{
		this(type, null);
	}

	public STUNMessageAttribute(int type, byte[] data)
	{
		this.type = type;
		this.data = data == null ? new byte[0] : data;
	}

	public int getType()
	{
		return type;
	}

	public byte[] getData()
	{
		return data;
	}

	/**
	 * Includes the 4-byte header and the value padded to 4 bytes, so 5 data bytes give 4+8 = 12.
	 */
	public int getLength()
	{
		return 4 + ((data.length + 3) & ~3);
	}

	/**
	 * The length field holds the unpadded length and the padding is zeroed. Returns the next
	 * offset and needs getLength() bytes from offset.
	 */
	public int serialize(byte[] buff, int offset)
	{
		buff[offset] = (byte)((type >> 8) & 0xff);
		buff[offset + 1] = (byte)(type & 0xff);
		buff[offset + 2] = (byte)((data.length >> 8) & 0xff);
		buff[offset + 3] = (byte)(data.length & 0xff);
		System.arraycopy(data, 0, buff, offset + 4, data.length);
		for (int i = data.length; i < ((data.length + 3) & ~3); i++)
			buff[offset + 4 + i] = 0;
		return offset + getLength();
	}
}
