package com.lanteza.wms.amf;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

// An AMF strict (dense) array.
public class AMFDataArray extends AMFData
{
	/**
	 * Entries can be null when a value could not be read. serialize writes each of them as a null
	 * item.
	 */
	private List<AMFData> items = new ArrayList<AMFData>();

	public AMFDataArray()
	{
		type = DATA_TYPE_ARRAY;
	}

	public AMFDataArray(byte[] b)
	{
		type = DATA_TYPE_ARRAY;
		deserialize(ByteBuffer.wrap(b));
	}

	public AMFDataArray(ByteBuffer bb)
	{
		type = DATA_TYPE_ARRAY;
		deserialize(bb);
	}

	public AMFDataArray(ByteBuffer bb, AMFDataContextDeserialize amfContext)
	{
		type = DATA_TYPE_ARRAY;
		deserialize(bb, amfContext);
	}

	public Object getValue()
	{
		return items;
	}

	public int size()
	{
		return items.size();
	}

	public AMFData get(int index)
	{
		// An index past the end gives null, but a negative index throws.
		return index < items.size() ? items.get(index) : null;
	}

	public AMFData remove(int index)
	{
		return index < items.size() ? items.remove(index) : null;
	}

	public void add(AMFData value) { items.add(value); }
	public void add(int index, AMFData value) { items.add(index, value); }
	public void add(String value) { items.add(new AMFDataItem(value)); }
	public void add(double value) { items.add(new AMFDataItem(value)); }
	public void add(int value) { items.add(new AMFDataItem(value)); }
	public void add(long value) { items.add(new AMFDataItem(value)); }
	public void add(boolean value) { items.add(new AMFDataItem(value)); }
	public void add(Date value) { items.add(new AMFDataItem(value)); }
	public void set(int index, AMFData value) { items.set(index, value); }

	public void clear()
	{
		items.clear();
	}

	public String getString(int index)
	{
		AMFData d = get(index);
		return d == null ? null : d.toString();
	}

	public int getInt(int index)
	{
		AMFData d = get(index);
		// Entries that are not simple items read as 0.
		return d instanceof AMFDataItem ? ((AMFDataItem)d).intValue() : 0;
	}

	public AMFDataObj getObject(int index)
	{
		AMFData d = get(index);
		return d instanceof AMFDataObj ? (AMFDataObj)d : null;
	}

	public void deserialize(ByteBuffer bb)
	{
		deserialize(bb, createContextDeserialize());
	}

	public void deserialize(ByteBuffer bb, AMFDataContextDeserialize amfContext)
	{
		try
		{
			if (amfContext.isAMF0())
			{
				// The array is registered before its elements, so a reference to it from inside
				// them resolves.
				amfContext.addObject(this);
				int count = bb.getInt();
				// The count comes from the stream, and the loop also stops when the buffer runs
				// out.
				for (int i = 0; i < count && bb.hasRemaining(); i++)
					items.add(AMFData.deserializeInnerObject(bb, amfContext));
				return;
			}
			// clearIntData drops the flag, so a nested array reads its own header.
			int h = amfContext.isIntData() ? amfContext.clearIntData() : AMF3Utils.deserializeInt(bb);
			amfContext.addObject(this);
			// associative part (none expected): skip key/value pairs
			while (true)
			{
				// An empty or unresolved key ends the pairs. Their values are read only to skip
				// them.
				String key = AMF3Utils.deserializeString(bb, amfContext);
				if (key == null || key.length() == 0)
					break;
				AMFData.deserializeInnerObject(bb, amfContext);
			}
			// The dense count sits above the inline bit. For example, header 7 means 3 items.
			int count = h >> 1;
			for (int i = 0; i < count; i++)
				items.add(AMFData.deserializeInnerObject(bb, amfContext));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataArray.class).error("AMFDataArray.deserialize", e);
		}
	}

	public void serialize(DataOutputStream stream, AMFDataContextSerialize amfContext)
	{
		try
		{
			if (amfContext.isAMF0())
			{
				stream.write(DATA_TYPE_ARRAY);
				stream.writeInt(items.size());
				for (AMFData d : items)
					(d == null ? new AMFDataItem() : d).serialize(stream, amfContext);
				return;
			}
			stream.write(AMF3_ARRAY);
			// The first write registers this instance. Later writes of the same instance send only
			// its index.
			int ref = amfContext.getObjectReference(this);
			if (ref >= 0)
			{
				AMF3Utils.serializeInt(stream, ref << 1);
				return;
			}
			// The inline flag sits in bit 0. The empty string after it closes an associative part
			// that is always empty.
			AMF3Utils.serializeInt(stream, (items.size() << 1) | 1);
			AMF3Utils.serializeZeroLengthString(stream);
			for (AMFData d : items)
				(d == null ? new AMFDataItem() : d).serialize(stream, amfContext);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataArray.class).error("AMFDataArray.serialize", e);
		}
	}

	public String toString()
	{
		StringBuilder sb = new StringBuilder("{Array[]: ");
		for (int i = 0; i < items.size(); i++)
		{
			if (i > 0)
				sb.append(", ");
			sb.append(items.get(i));
		}
		sb.append("}");
		return sb.toString();
	}
}
