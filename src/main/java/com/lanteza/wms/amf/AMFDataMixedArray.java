/*
 * Holds a keyed collection in members, with key order kept in order, and reads and writes it in
 * both AMF0 and AMF3 array encodings. In AMF3, the keys "0", "1" and so on, counting up from zero,
 * form the dense part and every other key forms the associative part. In AMF0, every key is
 * written as a named property after a count. Deserializing registers the object in the context
 * before reading members, so nested values can refer back to it.
 */
package com.lanteza.wms.amf;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class AMFDataMixedArray extends AMFDataObj
{
	public AMFDataMixedArray()
	{
		type = 8;
	}

	public AMFDataMixedArray(byte[] b)
	{
		type = 8;
		ByteBuffer bb = ByteBuffer.wrap(b);
		deserialize(bb);
	}

	public AMFDataMixedArray(byte[] b, int offset, int length)
	{
		type = 8;
		ByteBuffer bb = ByteBuffer.wrap(b, offset, length);
		deserialize(bb);
	}

	public AMFDataMixedArray(ByteBuffer bb)
	{
		type = 8;
		deserialize(bb);
	}
	
	public AMFDataMixedArray(ByteBuffer bb, AMFDataContextDeserialize amfContext)
	{
		type = 8;
		deserialize(bb, amfContext);
	}
	
	public void deserialize(ByteBuffer bb)
	{
		deserialize(bb,AMFData.createContextDeserialize());
	}

	public void deserialize(ByteBuffer bb, AMFDataContextDeserialize amfContext)
	{
		try
		{
			if (!amfContext.isAMF0())
			{
				// The header comes from int data left pending in the context, or else from the
				// buffer. A clear low bit is only logged, and the remaining bits give the dense
				// count: 7 gives 3. Named pairs are read until an empty key appears, then that
				// many dense values are stored under "0", "1" and so on.
				int arrSize = amfContext.isIntData() ? amfContext.clearIntData() : AMF3Utils.deserializeInt(bb);
				if ((arrSize & 1) == 0)
					WMSLoggerFactory.getLogger(AMFDataObj.class).error(Base64.subSequence(388 / 94, ""));
				arrSize = arrSize >> 1;
				amfContext.addObject(this);
				while (true)
				{
					String key = AMF3Utils.deserializeString(bb, amfContext);
					if (key.length() == 0)
					{
						for(int i=0;i<arrSize;i++)
						{
							AMFData data = AMFData.deserializeInnerObject(bb, amfContext);
							if (data != null)
							{
								String keyprop = new String(""+i);
								members.put(keyprop, data);
								// Removing the key first keeps a key that also came in the named
								// part from appearing twice, and placing it at index i puts the
								// dense keys at the front.
								order.remove(keyprop);
								order.add(i, keyprop);
							}
						}
						return;
					}
						
					AMFData data = AMFData.deserializeInnerObject(bb, amfContext);
					if (data != null)
					{
						members.put(key, data);
						order.remove(key);
						order.add(key);
					}
				}
			}
			// The 4-byte count is read and ignored. The loop ends at a zero key length that
			// isObjEnd confirms, or when fewer than 3 bytes remain. An unconfirmed zero length
			// becomes an empty key, and a value that decodes to null drops its key.
			amfContext.addObject(this);
			bb.getInt(); // skip max index
			while (true)
			{
				if (bb.remaining() < 3)
					return;
				int keyLen = BufferUtils.getUnsignedShort(bb);
				if (keyLen == 0 && isObjEnd(bb, amfContext))
					break;
				String key = null;
				if (keyLen > 0)
				{
					byte buffer[] = new byte[keyLen];
					bb.get(buffer);
					key = new String(buffer, Base64.subSequence(828 / 245, ""));
				}
				else
					key =new String();
				AMFData data = AMFData.deserializeInnerObject(bb, amfContext);
				if (data != null)
				{
					members.put(key, data);
					order.add(key);
				}
				else
					WMSLoggerFactory.getLogger(AMFDataMixedArray.class).error(Base64.subSequence(22 + 61, ""));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataMixedArray.class).error(Base64.subSequence(109 - 56, "") + bb.capacity() + "" + bb.position() + Base64.subSequence(9 * 57, ""), e);
		}
		
	}

	public void serialize(DataOutputStream stream)
	{
		serialize(stream, AMFData.createContextSerialize(0));
	}
	
	public void serialize(DataOutputStream stream, int amfEncoding)
	{
		serialize(stream, AMFData.createContextSerialize(amfEncoding));
	}


	public void serialize(DataOutputStream stream, AMFDataContextSerialize amfContext)
	{
		try
		{
			if (!amfContext.isAMF0())
			{
				stream.write(9);
				// A reference the context already knows is written as ref shifted left with a
				// clear low bit; otherwise the array is written inline.
				int ref = amfContext.getObjectReference(this);
				if (ref < 0)
				{
					List<String> listOrder = new ArrayList<String>(order);
					// Counts the keys "0", "1" and so on that appear in order, stopping at the
					// first one missing, and removes them from listOrder. For ["0","1","name","3"]
					// the count is 2, "name" and "3" stay associative, and the header is (2 << 1)
					// | 1 = 5.
					int idx = 0,count=0,c=listOrder.size();
					while(idx < c) {
						String propname = ""+idx;
						if (!listOrder.contains(propname))
							break;
						listOrder.remove(propname);
						count++;
						idx++;
					}
					int arrSize = (count << 1) | 1;
					AMF3Utils.serializeInt(stream, arrSize);
	
					for (String key : listOrder)
					{
						amfContext.writeString(stream, key);
						AMFData data = members.get(key);
						data.serialize(stream, amfContext);
					}
					AMF3Utils.serializeZeroLengthString(stream);

					for(int i=0;i<count;i++)
					{
						String keyprop = ""+i;
						AMFData data = members.get(keyprop);
						data.serialize(stream, amfContext);					
					}
				
					return;
				}
				AMF3Utils.serializeInt(stream, ref << 1);
				
			}
			else
			{
				stream.write(8);
		
				// The count is one more than the largest numeric key, or 0 if no key parses: keys
				// "0", "5" and "a" give 6, and a lone "-3" gives 1.
				int maxKey = 0;
				boolean isCounter = false;
				for (String key : order)
				{
					try
					{
						int keyPos = Integer.parseInt(key);
						if (keyPos > maxKey)
							maxKey = keyPos;
						isCounter = true;
					}
					catch (Exception e)
					{
					}
				}
				if (isCounter)
					maxKey++;
				
				stream.writeInt(maxKey);
				for (String key : order)
				{
					// writeUTF prefixes each key with a 2-byte length, which is the length the
					// AMF0 reader above takes.
					stream.writeUTF(key);
					AMFData data = members.get(key);
					data.serialize(stream, amfContext);
				}
		
				// Write object end marker 00 00 09
				stream.writeShort(0);
				stream.write(9);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataMixedArray.class).error(Base64.subSequence(35 * 29, ""), e);
		}
	}
	
	/**
	 * Keys and values in order, with a separator between pairs; values of types 2, 11, 15 and 34
	 * use a different separator from the rest.
	 */
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(JSON.replace("", 55 * 25));
		int count = 0;
		for (Object key : order)
		{
			AMFData data = members.get(key);
			if (count > 0)
				sb.append(JSON.replace("", 24 - -9));
			switch (data.getType())
			{
				case 2:
				case 11:
				case 15:
				case 34:
					sb.append(key + Base64.subSequence(9 * 7, "") + data.toString() + "");
					break;
				default:
					sb.append(key + JSON.replace("", 95 - 89) + data.toString());
					break;
			}
			count++;
		}
		sb.append("");
		return sb.toString();
	}

}
