package com.lanteza.wms.amf;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// An AMF object: named members in the order they were put.
public class AMFDataObj extends AMFData implements IAMFDataObj
{
	/**
	 * members holds the values and order holds the keys in first-put order. Every change must
	 * update both.
	 */
	protected Map<String, AMFData> members = new HashMap<String, AMFData>();
	protected List<String> order = new ArrayList<String>();
	protected String className = null;

	public AMFDataObj()
	{
		type = DATA_TYPE_OBJECT;
	}

	public AMFDataObj(byte[] b)
	{
		type = DATA_TYPE_OBJECT;
		deserialize(ByteBuffer.wrap(b));
	}

	public AMFDataObj(byte[] b, int offset, int length)
	{
		type = DATA_TYPE_OBJECT;
		deserialize(ByteBuffer.wrap(b, offset, length));
	}

	public AMFDataObj(ByteBuffer bb)
	{
		type = DATA_TYPE_OBJECT;
		deserialize(bb);
	}

	public AMFDataObj(ByteBuffer bb, AMFDataContextDeserialize amfContext)
	{
		type = DATA_TYPE_OBJECT;
		deserialize(bb, amfContext);
	}

	public String getClassName()
	{
		return className;
	}

	public void setClassName(String className)
	{
		this.className = className;
	}

	public Object getValue()
	{
		return members;
	}

	public int size()
	{
		return order.size();
	}

	public List<String> getKeys()
	{
		// This is a copy, so changing it does not reorder the object.
		return new ArrayList<String>(order);
	}

	public String getKey(int index)
	{
		return index < order.size() ? order.get(index) : null;
	}

	public boolean containsKey(String key)
	{
		return members.containsKey(key);
	}

	public AMFData get(String key)
	{
		return members.get(key);
	}

	public AMFData get(int index)
	{
		String key = getKey(index);
		return key == null ? null : members.get(key);
	}

	public void put(String key, AMFData value)
	{
		// Putting a key again keeps its first position. A null value is stored as a null item, so
		// serialize never meets null.
		if (!members.containsKey(key))
			order.add(key);
		members.put(key, value == null ? new AMFDataItem() : value);
	}

	public void put(String key, String value) { put(key, new AMFDataItem(value)); }
	public void put(String key, double value) { put(key, new AMFDataItem(value)); }
	public void put(String key, int value) { put(key, new AMFDataItem(value)); }
	public void put(String key, long value) { put(key, new AMFDataItem(value)); }
	public void put(String key, boolean value) { put(key, new AMFDataItem(value)); }
	public void put(String key, Date value) { put(key, new AMFDataItem(value)); }

	public AMFData remove(String key)
	{
		order.remove(key);
		return members.remove(key);
	}

	public void clear()
	{
		order.clear();
		members.clear();
	}

	public int getType(String key)
	{
		AMFData d = members.get(key);
		return d == null ? -1 : d.getType();
	}

	private AMFDataItem item(String key)
	{
		AMFData d = members.get(key);
		return d instanceof AMFDataItem ? (AMFDataItem)d : null;
	}

	public String getString(String key)
	{
		AMFData d = members.get(key);
		if (d == null)
			return null;
		// Null and undefined give null rather than the text "null".
		if (d instanceof AMFDataItem && ((AMFDataItem)d).isNull())
			return null;
		return d.toString();
	}

	public int getInt(String key) { AMFDataItem i = item(key); return i == null ? 0 : i.intValue(); }
	public long getLong(String key) { AMFDataItem i = item(key); return i == null ? 0 : i.longValue(); }
	public double getDouble(String key) { AMFDataItem i = item(key); return i == null ? 0 : i.doubleValue(); }
	public float getFloat(String key) { AMFDataItem i = item(key); return i == null ? 0 : i.floatValue(); }
	public short getShort(String key) { AMFDataItem i = item(key); return i == null ? 0 : i.shortValue(); }
	public byte getByte(String key) { AMFDataItem i = item(key); return i == null ? 0 : i.byteValue(); }
	public boolean getBoolean(String key) { AMFDataItem i = item(key); return i == null ? false : i.booleanValue(); }
	public Date getDate(String key) { AMFDataItem i = item(key); return i == null ? null : i.dateValue(); }

	public AMFDataObj getObject(String key)
	{
		AMFData d = members.get(key);
		return d instanceof AMFDataObj ? (AMFDataObj)d : null;
	}

	public AMFDataArray getArray(String key)
	{
		AMFData d = members.get(key);
		return d instanceof AMFDataArray ? (AMFDataArray)d : null;
	}

	public AMFDataMixedArray getMixedArray(String key)
	{
		AMFData d = members.get(key);
		return d instanceof AMFDataMixedArray ? (AMFDataMixedArray)d : null;
	}

	// after a zero key length in AMF0: the object end marker 9 ends the object
	protected boolean isObjEnd(ByteBuffer bb, AMFDataContextDeserialize amfContext)
	{
		if (bb.hasRemaining() && bb.get(bb.position()) == DATA_TYPE_OBJECT_END)
		{
			bb.get();
			return true;
		}
		return false;
	}

	public void deserialize(ByteBuffer bb)
	{
		deserialize(bb, createContextDeserialize());
	}

	public void deserialize(ByteBuffer bb, AMFDataContextDeserialize amfContext)
	{
		try
		{
			if (!amfContext.isAMF0())
			{
				deserializeAMF3(bb, amfContext);
				return;
			}
			// The object is registered before its members, so a reference to it from inside them
			// resolves.
			amfContext.addObject(this);
			// Fewer than 3 bytes cannot hold a key length and a marker.
			while (bb.remaining() >= 3)
			{
				int keyLen = BufferUtils.getUnsignedShort(bb);
				// A zero-length key with no 9 after it is read as an empty key name.
				if (keyLen == 0 && isObjEnd(bb, amfContext))
					break;
				byte[] kb = new byte[keyLen];
				bb.get(kb);
				String key = new String(kb, StandardCharsets.UTF_8);
				AMFData data = AMFData.deserializeInnerObject(bb, amfContext);
				// An unreadable value stops the object and keeps the members read so far.
				if (data == null)
					break;
				put(key, data);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataObj.class).error("AMFDataObj.deserialize", e);
		}
	}

	private void deserializeAMF3(ByteBuffer bb, AMFDataContextDeserialize amfContext)
	{
		int h = amfContext.isIntData() ? amfContext.clearIntData() : AMF3Utils.deserializeInt(bb);
		// The object is registered before its traits and members, matching the writer's index
		// order.
		amfContext.addObject(this);
		AMFDataObjTraits traits;
		// When bit 1 is clear, the traits are a reference at h >> 2. An unknown index leaves the
		// object empty.
		if ((h & 2) == 0)
			traits = amfContext.getTraits(h >> 2);
		else
		{
			traits = new AMFDataObjTraits();
			traits.dynamic = (h & 8) != 0;
			// The sealed count starts at bit 4. For example, header 0x23 means inline traits, not
			// dynamic, with 2 sealed names.
			int sealed = h >> 4;
			traits.className = AMF3Utils.deserializeString(bb, amfContext);
			for (int i = 0; i < sealed; i++)
				traits.members.add(AMF3Utils.deserializeString(bb, amfContext));
			amfContext.addTraits(traits);
		}
		if (traits == null)
			return;
		if (traits.className != null && traits.className.length() > 0)
			className = traits.className;
		// Sealed values come first, in trait order. Dynamic pairs follow, up to an empty key.
		for (String key : traits.members)
			put(key, AMFData.deserializeInnerObject(bb, amfContext));
		if (traits.dynamic)
		{
			while (true)
			{
				String key = AMF3Utils.deserializeString(bb, amfContext);
				if (key == null || key.length() == 0)
					break;
				put(key, AMFData.deserializeInnerObject(bb, amfContext));
			}
		}
	}

	public void serialize(DataOutputStream stream, AMFDataContextSerialize amfContext)
	{
		try
		{
			if (!amfContext.isAMF0())
			{
				stream.write(AMF3_OBJECT);
				int ref = amfContext.getObjectReference(this);
				if (ref >= 0)
				{
					AMF3Utils.serializeInt(stream, ref << 1);
					return;
				}
				// inline traits, dynamic, no sealed members
				AMF3Utils.serializeInt(stream, 0x0B);
				// An empty name is still written, and the reader keeps no class name for it.
				amfContext.writeString(stream, className == null ? "" : className);
				for (String key : order)
				{
					amfContext.writeString(stream, key);
					members.get(key).serialize(stream, amfContext);
				}
				AMF3Utils.serializeZeroLengthString(stream);
				return;
			}
			if (className != null && className.length() > 0)
			{
				stream.write(DATA_TYPE_CUSTOM_CLASS);
				// writeUTF gives the 16-bit length prefix the reader takes for class names and
				// keys.
				stream.writeUTF(className);
			}
			else
				stream.write(DATA_TYPE_OBJECT);
			for (String key : order)
			{
				stream.writeUTF(key);
				members.get(key).serialize(stream, amfContext);
			}
			// The empty key followed by marker 9 is the pair isObjEnd looks for.
			stream.writeShort(0);
			stream.write(DATA_TYPE_OBJECT_END);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataObj.class).error("AMFDataObj.serialize", e);
		}
	}

	public String toString()
	{
		StringBuilder sb = new StringBuilder("{Obj[]: ");
		int count = 0;
		for (String key : order)
		{
			if (count++ > 0)
				sb.append(", ");
			AMFData d = members.get(key);
			// Only string members are quoted.
			if (d != null && d.getType() == DATA_TYPE_STRING)
				sb.append(key).append(": \"").append(d).append("\"");
			else
				sb.append(key).append(": ").append(d);
		}
		sb.append("}");
		return sb.toString();
	}
}
