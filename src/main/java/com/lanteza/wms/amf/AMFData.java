package com.lanteza.wms.amf;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;

// An AMF value; the type codes are the AMF0 markers.
public abstract class AMFData
{
	/**
	 * The type codes equal the AMF0 markers, except 34. In AMF0 a byte array is written as AMF3
	 * after the switch marker.
	 */
	public static final int DATA_TYPE_NUMBER = 0;
	public static final int DATA_TYPE_BOOLEAN = 1;
	public static final int DATA_TYPE_STRING = 2;
	public static final int DATA_TYPE_OBJECT = 3;
	public static final int DATA_TYPE_MOVIECLIP = 4;
	public static final int DATA_TYPE_NULL = 5;
	public static final int DATA_TYPE_UNDEFINED = 6;
	public static final int DATA_TYPE_REFERENCE = 7;
	public static final int DATA_TYPE_MIXED_ARRAY = 8;
	public static final int DATA_TYPE_OBJECT_END = 9;
	public static final int DATA_TYPE_ARRAY = 10;
	public static final int DATA_TYPE_DATE = 11;
	public static final int DATA_TYPE_LONG_STRING = 12;
	public static final int DATA_TYPE_UNSUPPORTED = 13;
	public static final int DATA_TYPE_RECORDSET = 14;
	public static final int DATA_TYPE_XML = 15;
	public static final int DATA_TYPE_CUSTOM_CLASS = 16;
	public static final int DATA_TYPE_AMF3_SWITCH = 17;
	public static final int DATA_TYPE_BYTEARRAY = 34;

	public static final int OBJECTENCODING_AMF0 = 0;
	public static final int OBJECTENCODING_AMF3 = 3;

	// AMF3 markers
	public static final int AMF3_UNDEFINED = 0;
	public static final int AMF3_NULL = 1;
	public static final int AMF3_FALSE = 2;
	public static final int AMF3_TRUE = 3;
	public static final int AMF3_INTEGER = 4;
	public static final int AMF3_DOUBLE = 5;
	public static final int AMF3_STRING = 6;
	public static final int AMF3_XMLDOC = 7;
	public static final int AMF3_DATE = 8;
	public static final int AMF3_ARRAY = 9;
	public static final int AMF3_OBJECT = 10;
	public static final int AMF3_XML = 11;
	public static final int AMF3_BYTEARRAY = 12;

	protected int type = DATA_TYPE_UNDEFINED;

	public int getType()
	{
		return type;
	}

	public abstract Object getValue();

	public abstract void serialize(DataOutputStream stream, AMFDataContextSerialize amfContext);

	public abstract void deserialize(ByteBuffer bb, AMFDataContextDeserialize amfContext);

	public void deserialize(ByteBuffer bb)
	{
		deserialize(bb, createContextDeserialize());
	}

	public void serialize(DataOutputStream stream)
	{
		serialize(stream, createContextSerialize(0));
	}

	public void serialize(DataOutputStream stream, int objectEncoding)
	{
		serialize(stream, createContextSerialize(objectEncoding));
	}

	public byte[] serialize()
	{
		return serialize(createContextSerialize(0));
	}

	public byte[] serialize(int objectEncoding)
	{
		return serialize(createContextSerialize(objectEncoding));
	}

	public byte[] serialize(AMFDataContextSerialize amfContext)
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		serialize(dos, amfContext);
		return baos.toByteArray();
	}

	public static AMFDataContextDeserialize createContextDeserialize()
	{
		return new AMFDataContextDeserialize();
	}

	public static AMFDataContextSerialize createContextSerialize(int objectEncoding)
	{
		return new AMFDataContextSerialize(objectEncoding);
	}

	// a value that an AMF3 target encoding writes after the AMF0 "switch to AMF3" marker
	public static boolean triggerAMF3Switch(AMFData data)
	{
		// A null value never asks for a switch.
		if (data == null)
			return false;
		switch (data.getType())
		{
			case DATA_TYPE_OBJECT:
			case DATA_TYPE_MIXED_ARRAY:
			case DATA_TYPE_ARRAY:
			case DATA_TYPE_BYTEARRAY:
				return true;
		}
		return false;
	}

	// reads one value, marker first, in the context's current encoding
	public static AMFData deserializeInnerObject(ByteBuffer bb, AMFDataContextDeserialize amfContext)
	{
		// An empty buffer yields null, and AMFDataObj takes that as the end of its members.
		if (!bb.hasRemaining())
			return null;
		int marker = bb.get() & 0xff;
		if (amfContext.isAMF0())
		{
			switch (marker)
			{
				case DATA_TYPE_NUMBER:
				case DATA_TYPE_BOOLEAN:
				case DATA_TYPE_STRING:
				case DATA_TYPE_NULL:
				case DATA_TYPE_UNDEFINED:
				case DATA_TYPE_DATE:
				case DATA_TYPE_LONG_STRING:
				case DATA_TYPE_XML:
				case DATA_TYPE_UNSUPPORTED:
				{
					AMFDataItem item = new AMFDataItem();
					// The marker must be in type before deserialize, because the reader switches
					// on it.
					item.type = marker;
					item.deserialize(bb, amfContext);
					return item;
				}
				case DATA_TYPE_OBJECT:
					return new AMFDataObj(bb, amfContext);
				case DATA_TYPE_CUSTOM_CLASS:
				{
					// The class name has a 16-bit length prefix, and the members follow as for a
					// plain object.
					int len = BufferUtils.getUnsignedShort(bb);
					byte[] name = new byte[len];
					bb.get(name);
					AMFDataObj obj = new AMFDataObj();
					obj.setClassName(AMFDataItem.utf8(name, 0, len));
					obj.deserialize(bb, amfContext);
					return obj;
				}
				case DATA_TYPE_MIXED_ARRAY:
					return new AMFDataMixedArray(bb, amfContext);
				case DATA_TYPE_ARRAY:
					return new AMFDataArray(bb, amfContext);
				case DATA_TYPE_REFERENCE:
					// The index is into the same objects table the AMF3 references use. An index
					// past the end gives null.
					return amfContext.getObject(BufferUtils.getUnsignedShort(bb));
				case DATA_TYPE_AMF3_SWITCH:
				{
					// Only the next value is read as AMF3. After it the context goes back to AMF0
					// for the rest of the stream.
					amfContext.setObjectEncoding(3);
					AMFData data = deserializeInnerObject(bb, amfContext);
					amfContext.setObjectEncoding(0);
					return data;
				}
				default:
					// An unknown marker consumes nothing more and returns null, which ends an
					// enclosing object.
					WMSLoggerFactory.getLogger(AMFData.class).error("AMF0 marker not known: " + marker);
					return null;
			}
		}
		switch (marker)
		{
			case AMF3_UNDEFINED:
				return new AMFDataItem(DATA_TYPE_UNDEFINED, null);
			case AMF3_NULL:
				return new AMFDataItem(DATA_TYPE_NULL, null);
			case AMF3_FALSE:
				return new AMFDataItem(false);
			case AMF3_TRUE:
				return new AMFDataItem(true);
			case AMF3_INTEGER:
			{
				int v = AMF3Utils.deserializeInt(bb);
				// When bit 28 is set the U29 is negative, so the top three bits are filled. For
				// example, 0x1FFFFFFF becomes -1.
				if ((v & 0x10000000) != 0)
					v |= 0xE0000000;
				return new AMFDataItem(v);
			}
			case AMF3_DOUBLE:
				return new AMFDataItem(bb.getDouble());
			case AMF3_STRING:
				return new AMFDataItem(AMF3Utils.deserializeString(bb, amfContext));
			case AMF3_XMLDOC:
			case AMF3_XML:
			{
				int h = AMF3Utils.deserializeInt(bb);
				// A clear low bit means h >> 1 is an object reference. Otherwise h >> 1 is the
				// byte length.
				if ((h & 1) == 0)
					return amfContext.getObject(h >> 1);
				byte[] b = new byte[h >> 1];
				bb.get(b);
				AMFDataItem item = new AMFDataItem(DATA_TYPE_XML, AMFDataItem.utf8(b, 0, b.length));
				amfContext.addObject(item);
				return item;
			}
			case AMF3_DATE:
			{
				int h = AMF3Utils.deserializeInt(bb);
				if ((h & 1) == 0)
					return amfContext.getObject(h >> 1);
				// The inline date payload is a double of epoch milliseconds, with no time zone.
				AMFDataItem item = new AMFDataItem(new java.util.Date((long)bb.getDouble()));
				amfContext.addObject(item);
				return item;
			}
			case AMF3_BYTEARRAY:
			{
				int h = AMF3Utils.deserializeInt(bb);
				if ((h & 1) == 0)
					return amfContext.getObject(h >> 1);
				byte[] b = new byte[h >> 1];
				bb.get(b);
				AMFDataItem item = new AMFDataItem(b);
				amfContext.addObject(item);
				return item;
			}
			case AMF3_ARRAY:
			{
				int h = AMF3Utils.deserializeInt(bb);
				if ((h & 1) == 0)
					return amfContext.getObject(h >> 1);
				// The header is parked in the context so the constructor does not read a second
				// int.
				amfContext.setIntData(h);
				// no associative part: a dense array
				if (bb.hasRemaining() && bb.get(bb.position()) == 1)
					return new AMFDataArray(bb, amfContext);
				return new AMFDataMixedArray(bb, amfContext);
			}
			case AMF3_OBJECT:
			{
				int h = AMF3Utils.deserializeInt(bb);
				if ((h & 1) == 0)
					return amfContext.getObject(h >> 1);
				// The header is parked for AMFDataObj, which takes the trait bits from it.
				amfContext.setIntData(h);
				return new AMFDataObj(bb, amfContext);
			}
			default:
				WMSLoggerFactory.getLogger(AMFData.class).error("AMF3 marker not known: " + marker);
				return null;
		}
	}
}
