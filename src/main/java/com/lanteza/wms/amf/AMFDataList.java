/*
 * Holds an ordered run of AMF values that is read from and written to a bare sequence of encoded
 * values, with no count or end marker. Constructors that take bytes or a buffer fill the list by
 * decoding values until the buffer is empty. Typed add, set and get overloads wrap primitives in
 * AMFDataItem or unwrap them from it. Serialization walks the items in order and shares one
 * context. That context's object encoding is raised for one item when the item calls for it, then
 * reset to 0.
 */
package com.lanteza.wms.amf;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AMFDataList extends AMFData
{
	/**
	 * Backing store for every element; getValue hands out this same list, so changes made through
	 * it show up here.
	 */
	private List<AMFData> items = new ArrayList<AMFData>();
	
	public AMFDataList()
	{
		type = 10;
	}

	public AMFDataList(byte[] b)
	{
		type = 10;
		ByteBuffer bb = ByteBuffer.wrap(b);
		deserialize(bb);
	}

	public AMFDataList(byte[] b, int offset, int length)
	{
		type = 10;
		ByteBuffer bb = ByteBuffer.wrap(b, offset, length);
		deserialize(bb);
	}

	public AMFDataList(ByteBuffer bb)
	{
		type = 10;
		deserialize(bb);
	}

	public AMFDataList(ByteBuffer bb, AMFDataContextDeserialize amfContext)
	{
		type = 10;
		deserialize(bb, amfContext);
	}
	
	/**
	 * An index at or past the size gives null instead of an exception; only that upper bound is
	 * checked before List.remove.
	 */
	public AMFData remove(int index)
	{
		if (index < items.size())
			return items.remove(index);
		return null;
	}

	public int size()
	{
		return items.size();
	}

	public void add(AMFData value)
	{
		items.add(value);
	}

	public void add(String value)
	{
		items.add(new AMFDataItem(value));
	}

	public void add(double value)
	{
		items.add(new AMFDataItem(value));
	}
	
	public void add(int value)
	{
		items.add(new AMFDataItem(value));
	}
	
	public void add(long value)
	{
		items.add(new AMFDataItem(value));
	}
	
	public void add(Date date)
	{
		items.add(new AMFDataItem(date));
	}

	public void add(boolean value)
	{
		items.add(new AMFDataItem(value));
	}
	
	public void add(int index, AMFData value)
	{
		items.add(index, value);
	}

	public void add(int index, String value)
	{
		items.add(index, new AMFDataItem(value));
	}

	public void add(int index, double value)
	{
		items.add(index, new AMFDataItem(value));
	}

	public void add(int index, int value)
	{
		items.add(index, new AMFDataItem(value));
	}

	public void add(int index, long value)
	{
		items.add(index, new AMFDataItem(value));
	}

	public void add(int index, Date date)
	{
		items.add(index, new AMFDataItem(date));
	}

	public void add(int index, boolean value)
	{
		items.add(index, new AMFDataItem(value));
	}
	
	public void set(int index, AMFData value)
	{
		items.set(index, value);
	}

	public void set(int index, String value)
	{
		items.set(index, new AMFDataItem(value));
	}

	public void set(int index, double value)
	{
		items.set(index, new AMFDataItem(value));
	}
	
	public void set(int index, int value)
	{
		items.set(index, new AMFDataItem(value));
	}
	
	public void set(int index, long value)
	{
		items.set(index, new AMFDataItem(value));
	}
	
	public void set(int index, Date date)
	{
		items.set(index, new AMFDataItem(date));
	}

	public void set(int index, boolean value)
	{
		items.set(index, new AMFDataItem(value));
	}
	
	/**
	 * Returns -1 for an index past the end and for a null element, without logging. It also
	 * returns -1 when the lookup throws, for example on a negative index, and logs the exception
	 * in that case.
	 */
	public int getType(int index)
	{
		try
		{
			if (index >= items.size())
				return -1;
			AMFData item = items.get(index);
			if (item == null)
				return -1;
			return item.getType();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataList.class).error(JSON.replace("", 1607 / 236), e);
		}
		return -1;
	}
	
	/**
	 * An index past the end gives null quietly, while an exception from the list, such as one for
	 * a negative index, is logged and also gives null.
	 */
	public AMFData get(int index)
	{
		try
		{
			if (index >= items.size())
				return null;
			return items.get(index);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataList.class).error(JSON.replace("", 100 - 9), e);
		}
		return null;
	}

	/**
	 * Each typed getter below casts the element to AMFDataItem, so it expects a scalar at that
	 * slot; a missing element gives null, 0 or false instead.
	 */
	public String getString(int key)
	{
		AMFDataItem item = (AMFDataItem)get(key);
		if (item != null)
			return item.toString();
		return null;
	}

	public int getInt(int key)
	{
		AMFDataItem item = (AMFDataItem)get(key);
		if (item != null)
			return item.intValue();
		return 0;
	}

	public long getLong(int key)
	{
		AMFDataItem item = (AMFDataItem)get(key);
		if (item != null)
			return item.longValue();
		return 0;
	}

	public double getDouble(int key)
	{
		AMFDataItem item = (AMFDataItem)get(key);
		if (item != null)
			return item.doubleValue();
		return 0;
	}

	public float getFloat(int key)
	{
		AMFDataItem item = (AMFDataItem)get(key);
		if (item != null)
			return item.floatValue();
		return 0;
	}

	public short getShort(int key)
	{
		AMFDataItem item = (AMFDataItem)get(key);
		if (item != null)
			return item.shortValue();
		return 0;
	}

	public byte getByte(int key)
	{
		AMFDataItem item = (AMFDataItem)get(key);
		if (item != null)
			return item.byteValue();
		return 0;
	}

	public boolean getBoolean(int key)
	{
		AMFDataItem item = (AMFDataItem)get(key);
		if (item != null)
			return item.booleanValue();
		return false;
	}

	/**
	 * Only an element whose type is 11 is cast to Date; any other scalar gives null rather than
	 * being converted.
	 */
	public Date getDate(int key)
	{
		AMFDataItem item = (AMFDataItem)get(key);
		if (item != null)
		{
			if (item.getType() == 11)
				return (Date)item.getValue();
		}
		return null;
	}

	public AMFDataObj getObject(int key)
	{
		return (AMFDataObj)get(key);
	}

	public void deserialize(ByteBuffer bb)
	{
		deserialize(bb,AMFData.createContextDeserialize());
	}

	/**
	 * Decodes values one after another until the buffer has no bytes left, so everything remaining
	 * must be list elements. A null result is logged and skipped. Resetting the object encoding to
	 * 0 after each value keeps an encoding switch read inside one value from carrying into the
	 * next. An exception stops decoding but keeps the items already added, and is logged with the
	 * buffer position and limit, plus a dump of the backing array at debug level.
	 */
	public void deserialize(ByteBuffer bb, AMFDataContextDeserialize amfContext)
	{	
		try
		{
			while (bb.hasRemaining())
			{
				AMFData data = AMFData.deserializeInnerObject(bb, amfContext);			
				if (data != null)
					items.add(data);
				else
					WMSLoggerFactory.getLogger(AMFDataList.class).error(JSON.replace("", 69 + 119));
				amfContext.setObjectEncoding(0);
			}		
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataItem.class).error(Base64.subSequence(544 / 103, "") + bb.position() + "" + bb.limit() + JSON.replace("", 806 / 224), e);
			if (WMSLoggerFactory.getLogger(AMFDataItem.class).isDebugEnabled())
				WMSLoggerFactory.getLogger(AMFDataItem.class).error(JSON.replace("", 22 - 46) + DebugUtils.formatBytes(bb.array()) + Base64.subSequence(115 + 50, ""));
		}
	}

	public void serialize(DataOutputStream stream)
	{
		serialize(stream, AMFData.createContextSerialize(0), null);
	}
	
	public void serialize(DataOutputStream stream, int amfEncoding)
	{
		serialize(stream, AMFData.createContextSerialize(amfEncoding), null);
	}
	
	public void serialize(DataOutputStream stream, AMFDataContextSerialize amfContext)
	{
		serialize(stream, amfContext, null);
	}
	
	/**
	 * Writes the optional pre bytes, then each item in order. When the context is below the target
	 * encoding and triggerAMF3Switch accepts the item, byte 17 is written and the context is
	 * raised to the target for that item only. The reset to 0 afterwards makes every following
	 * item decide again. Exceptions are logged and not rethrown, so output can stop partway.
	 */
	public void serialize(DataOutputStream stream, AMFDataContextSerialize amfContext, byte[] pre)
	{
		try
		{
			if (pre != null)
				stream.write(pre);
			int amf3prefered = amfContext.getTargetEncoding();
			for (AMFData amfData : items)
			{
				if (amfContext.getObjectEncoding() < amf3prefered && triggerAMF3Switch(amfData)) {
					stream.write(17);
					amfContext.setObjectEncoding(amf3prefered);
				}
				amfData.serialize(stream, amfContext);
				amfContext.setObjectEncoding(0);
			}
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataList.class).error(Base64.subSequence(583 / 124, ""), e);
		}
	}

	public byte[] serialize()
	{
		return serialize(AMFData.createContextSerialize(0));
	}

	public byte[] serialize(int objectEncoding)
	{
		return serialize(AMFData.createContextSerialize(objectEncoding));
	}
	
	public byte[] serialize(AMFDataContextSerialize amfContext)
	{
		return serialize(amfContext, null);
	}
	
	/**
	 * Serializes into memory; because the stream method swallows exceptions, the returned array
	 * holds whatever was written before any failure.
	 */
	public byte[] serialize(AMFDataContextSerialize amfContext, byte[] pre)
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		serialize(dos, amfContext, pre);
		return baos.toByteArray();
	}

	public Object getValue()
	{
		return items;
	}

	/**
	 * One line per item: its index, a separator and its text, where items of type 3 get a
	 * different separator from the rest.
	 */
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(Base64.subSequence(41 * 59, ""));
		int count = 0;
		for (AMFData amfData : items)
		{
			if (amfData.getType() == 3)
				sb.append(""+count+Base64.subSequence(677 / 103, "")+amfData.toString() + "\n");
			else
				sb.append(""+count+JSON.replace("", 19 * 15)+amfData.toString() + "\n");
			count++;
		}
		return sb.toString();
	}

}
