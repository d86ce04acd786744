package com.lanteza.wms.amf;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Date;

// A simple AMF value: number, boolean, string, date, XML, byte array, null or undefined.
public class AMFDataItem extends AMFData
{
	private Object value = null;

	public AMFDataItem()
	{
		type = DATA_TYPE_NULL;
	}

	/**
	 * Type and value are stored as given, with no check that they agree.
	 */
	AMFDataItem(int type, Object value)
	{
		this.type = type;
		this.value = value;
	}

	public AMFDataItem(String value)
	{
		if (value == null)
			type = DATA_TYPE_NULL;
		else
		{
			type = DATA_TYPE_STRING;
			this.value = value;
		}
	}

	public AMFDataItem(double value)
	{
		type = DATA_TYPE_NUMBER;
		this.value = Double.valueOf(value);
	}

	/**
	 * Ints and longs are kept as doubles, so a long beyond 2^53 loses precision.
	 */
	public AMFDataItem(int value)
	{
		this((double)value);
	}

	public AMFDataItem(long value)
	{
		this((double)value);
	}

	public AMFDataItem(boolean value)
	{
		type = DATA_TYPE_BOOLEAN;
		this.value = Boolean.valueOf(value);
	}

	public AMFDataItem(Date value)
	{
		if (value == null)
			type = DATA_TYPE_NULL;
		else
		{
			type = DATA_TYPE_DATE;
			this.value = value;
		}
	}

	public AMFDataItem(byte[] value)
	{
		if (value == null)
			type = DATA_TYPE_NULL;
		else
		{
			type = DATA_TYPE_BYTEARRAY;
			this.value = value;
		}
	}

	public AMFDataItem(ByteBuffer bb)
	{
		// The first byte is the marker. A fresh context is used, so AMF0 references cannot
		// resolve.
		type = bb.get() & 0xff;
		deserialize(bb, createContextDeserialize());
	}

	static String utf8(byte[] b, int off, int len)
	{
		return new String(b, off, len, StandardCharsets.UTF_8);
	}

	public Object getValue()
	{
		return value;
	}

	public void setValue(Object value)
	{
		this.value = value;
	}

	public boolean isNull()
	{
		return type == DATA_TYPE_NULL || type == DATA_TYPE_UNDEFINED;
	}

	/**
	 * Numbers pass through, booleans become 1 or 0, dates become epoch milliseconds and strings
	 * are parsed after trim. Anything else, or an unparsable string, gives 0.
	 */
	private double number()
	{
		if (value instanceof Number)
			return ((Number)value).doubleValue();
		if (value instanceof Boolean)
			return ((Boolean)value).booleanValue() ? 1 : 0;
		if (value instanceof Date)
			return ((Date)value).getTime();
		if (value instanceof String)
		{
			try
			{
				return Double.parseDouble(((String)value).trim());
			}
			catch (NumberFormatException e)
			{
				return 0;
			}
		}
		return 0;
	}

	public double doubleValue() { return number(); }
	public float floatValue() { return (float)number(); }
	/**
	 * The cast goes through long so large values wrap instead of clamping. For example,
	 * 4294967297.0 gives 1.
	 */
	public int intValue() { return (int)(long)number(); }
	public long longValue() { return (long)number(); }
	public short shortValue() { return (short)(long)number(); }
	public byte byteValue() { return (byte)(long)number(); }

	public boolean booleanValue()
	{
		if (value instanceof Boolean)
			return ((Boolean)value).booleanValue();
		if (value instanceof Number)
			return ((Number)value).doubleValue() != 0;
		if (value instanceof String)
			return Boolean.parseBoolean(((String)value).trim());
		return false;
	}

	public Date dateValue()
	{
		return value instanceof Date ? (Date)value : null;
	}

	// reads the value after its marker (type holds the marker)
	public void deserialize(ByteBuffer bb, AMFDataContextDeserialize amfContext)
	{
		switch (type)
		{
			case DATA_TYPE_NUMBER:
				value = Double.valueOf(bb.getDouble());
				break;
			case DATA_TYPE_BOOLEAN:
				// Any non-zero byte reads as true.
				value = Boolean.valueOf(bb.get() != 0);
				break;
			case DATA_TYPE_STRING:
			{
				int len = BufferUtils.getUnsignedShort(bb);
				value = readUTF(bb, len);
				break;
			}
			case DATA_TYPE_LONG_STRING:
			case DATA_TYPE_XML:
			{
				int len = bb.getInt();
				// A negative length, or one beyond the buffer, throws before the array is
				// allocated.
				if (len < 0 || len > bb.remaining())
					throw new BufferUnderflowException();
				value = readUTF(bb, len);
				// A long string is kept as a plain string, so on writing the marker is picked by
				// length.
				if (type == DATA_TYPE_LONG_STRING)
					type = DATA_TYPE_STRING;
				break;
			}
			case DATA_TYPE_DATE:
				value = new Date((long)bb.getDouble());
				bb.getShort(); // time zone, not used
				break;
			case DATA_TYPE_UNSUPPORTED:
				// Unsupported is read back as undefined and has no payload.
				type = DATA_TYPE_UNDEFINED;
				break;
			default:
				break;
		}
	}

	private static String readUTF(ByteBuffer bb, int len)
	{
		byte[] b = new byte[len];
		bb.get(b);
		return utf8(b, 0, len);
	}

	public void serialize(DataOutputStream stream, AMFDataContextSerialize amfContext)
	{
		try
		{
			if (amfContext.isAMF0())
				serializeAMF0(stream);
			else
				serializeAMF3(stream, amfContext);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataItem.class).error("AMFDataItem.serialize", e);
		}
	}

	private void serializeAMF0(DataOutputStream stream) throws Exception
	{
		switch (type)
		{
			case DATA_TYPE_NUMBER:
				stream.write(DATA_TYPE_NUMBER);
				stream.writeDouble(number());
				break;
			case DATA_TYPE_BOOLEAN:
				stream.write(DATA_TYPE_BOOLEAN);
				stream.write(booleanValue() ? 1 : 0);
				break;
			case DATA_TYPE_STRING:
			{
				byte[] b = ((String)value).getBytes(StandardCharsets.UTF_8);
				// A UTF-8 form over 65535 bytes needs the long-string marker with its 32-bit
				// length.
				if (b.length > 0xffff)
				{
					stream.write(DATA_TYPE_LONG_STRING);
					stream.writeInt(b.length);
				}
				else
				{
					stream.write(DATA_TYPE_STRING);
					stream.writeShort(b.length);
				}
				stream.write(b);
				break;
			}
			case DATA_TYPE_XML:
			{
				byte[] b = ((String)value).getBytes(StandardCharsets.UTF_8);
				stream.write(DATA_TYPE_XML);
				stream.writeInt(b.length);
				stream.write(b);
				break;
			}
			case DATA_TYPE_DATE:
				stream.write(DATA_TYPE_DATE);
				stream.writeDouble(((Date)value).getTime());
				stream.writeShort(0);
				break;
			case DATA_TYPE_BYTEARRAY:
			{
				// AMF0 has no byte array: switch to AMF3 for it
				stream.write(DATA_TYPE_AMF3_SWITCH);
				// A fresh context gives this value no index in the caller's reference tables.
				serializeAMF3(stream, createContextSerialize(3));
				break;
			}
			case DATA_TYPE_UNDEFINED:
				stream.write(DATA_TYPE_UNDEFINED);
				break;
			default:
				// Null and any type not listed above are written as null.
				stream.write(DATA_TYPE_NULL);
				break;
		}
	}

	private void serializeAMF3(DataOutputStream stream, AMFDataContextSerialize amfContext) throws Exception
	{
		switch (type)
		{
			case DATA_TYPE_NUMBER:
			{
				double d = number();
				// The integer marker is used only for whole values from -2^28 to 2^28-1. -0.0
				// stays a double so its sign survives.
				if (d == Math.rint(d) && d >= -0x10000000 && d <= 0x0FFFFFFF && !(d == 0 && 1 / d < 0))
				{
					stream.write(AMF3_INTEGER);
					AMF3Utils.serializeInt(stream, (int)d);
				}
				else
				{
					stream.write(AMF3_DOUBLE);
					stream.writeDouble(d);
				}
				break;
			}
			case DATA_TYPE_BOOLEAN:
				stream.write(booleanValue() ? AMF3_TRUE : AMF3_FALSE);
				break;
			case DATA_TYPE_STRING:
				stream.write(AMF3_STRING);
				amfContext.writeString(stream, (String)value);
				break;
			case DATA_TYPE_XML:
			{
				stream.write(AMF3_XMLDOC);
				byte[] b = ((String)value).getBytes(StandardCharsets.UTF_8);
				AMF3Utils.serializeInt(stream, (b.length << 1) | 1);
				stream.write(b);
				break;
			}
			case DATA_TYPE_DATE:
				stream.write(AMF3_DATE);
				// A header of 1 means inline. Dates are never written by reference.
				AMF3Utils.serializeInt(stream, 1);
				stream.writeDouble(((Date)value).getTime());
				break;
			case DATA_TYPE_BYTEARRAY:
			{
				byte[] b = (byte[])value;
				stream.write(AMF3_BYTEARRAY);
				AMF3Utils.serializeInt(stream, (b.length << 1) | 1);
				stream.write(b);
				break;
			}
			case DATA_TYPE_UNDEFINED:
				stream.write(AMF3_UNDEFINED);
				break;
			default:
				stream.write(AMF3_NULL);
				break;
		}
	}

	public String toString()
	{
		switch (type)
		{
			case DATA_TYPE_NUMBER:
			{
				double d = number();
				// Whole numbers under 1e15 print with no decimal point, so 3.0 prints as "3".
				if (d == Math.rint(d) && Math.abs(d) < 1e15)
					return Long.toString((long)d);
				return Double.toString(d);
			}
			case DATA_TYPE_NULL:
				return "null";
			case DATA_TYPE_UNDEFINED:
				return "undefined";
			case DATA_TYPE_BYTEARRAY:
				return BufferUtils.encodeHexString((byte[])value);
			default:
				return String.valueOf(value);
		}
	}
}
