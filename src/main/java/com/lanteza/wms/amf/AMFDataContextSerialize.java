package com.lanteza.wms.amf;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

// Writing state: target and current object encoding and the AMF3 reference tables.
public class AMFDataContextSerialize
{
	/**
	 * isAMF0 reads objectEncoding, which the constructors leave at 0. targetEncoding is only
	 * stored and returned.
	 */
	private int targetEncoding = 0;
	private int objectEncoding = 0;
	private Map<String, Integer> strings = new HashMap<String, Integer>();
	/**
	 * The map is keyed by identity, so equal but distinct objects are each written in full.
	 */
	private Map<AMFData, Integer> objects = new IdentityHashMap<AMFData, Integer>();

	public AMFDataContextSerialize()
	{
	}

	public AMFDataContextSerialize(int targetEncoding)
	{
		this.targetEncoding = targetEncoding;
	}

	public boolean isAMF0()
	{
		return objectEncoding == 0;
	}

	public int getObjectEncoding()
	{
		return objectEncoding;
	}

	public void setObjectEncoding(int objectEncoding)
	{
		this.objectEncoding = objectEncoding;
	}

	public int getTargetEncoding()
	{
		return targetEncoding;
	}

	public void setTargetEncoding(int targetEncoding)
	{
		this.targetEncoding = targetEncoding;
	}

	// the AMF3 reference index of an object written before, else -1 (and the object is added)
	public int getObjectReference(AMFData obj)
	{
		Integer ref = objects.get(obj);
		if (ref != null)
			return ref.intValue();
		// The index is assigned before the content is written, matching the reader, which adds
		// objects before reading them.
		objects.put(obj, objects.size());
		return -1;
	}

	// an AMF3 string (UTF-8-vr): by reference when written before
	public void writeString(DataOutputStream stream, String str) throws IOException
	{
		// The empty string is never put in the table, so it takes no index.
		if (str.length() == 0)
		{
			AMF3Utils.serializeZeroLengthString(stream);
			return;
		}
		// The map is keyed by content, so any equal string goes out as a reference.
		Integer ref = strings.get(str);
		if (ref != null)
		{
			AMF3Utils.serializeInt(stream, ref.intValue() << 1);
			return;
		}
		strings.put(str, strings.size());
		byte[] b = str.getBytes("UTF-8");
		// The length is in UTF-8 bytes, not chars. For example, "é" is 2 bytes, which gives header
		// 5.
		AMF3Utils.serializeInt(stream, (b.length << 1) | 1);
		stream.write(b);
	}
}
