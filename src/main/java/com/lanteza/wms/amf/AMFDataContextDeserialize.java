package com.lanteza.wms.amf;

import java.util.ArrayList;
import java.util.List;

// Reading state: the current object encoding (0 = AMF0, 3 = AMF3) and the AMF3 reference tables.
public class AMFDataContextDeserialize
{
	/**
	 * The encoding is 0 for AMF0 and 3 for AMF3. AMFData sets it to 3 for just one value after the
	 * switch marker.
	 */
	private int objectEncoding = 0;
	private boolean intDataSet = false;
	/**
	 * This holds the header passed from the marker reader to the array or object reader, and it is
	 * read once.
	 */
	private int intData = 0;
	/**
	 * Objects are listed in the order their reading begins. Both AMF0 and AMF3 references index
	 * this list.
	 */
	private List<AMFData> objects = new ArrayList<AMFData>();
	private List<String> strings = new ArrayList<String>();
	private List<AMFDataObjTraits> traits = new ArrayList<AMFDataObjTraits>();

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

	// the AMF3 header int already read by AMFData.deserializeInnerObject
	public boolean isIntData()
	{
		return intDataSet;
	}

	public void setIntData(int intData)
	{
		this.intData = intData;
		this.intDataSet = true;
	}

	public int clearIntData()
	{
		intDataSet = false;
		return intData;
	}

	public void addObject(AMFData obj)
	{
		objects.add(obj);
	}

	public AMFData getObject(int index)
	{
		// An index past the end gives null, but a negative index throws.
		return index < objects.size() ? objects.get(index) : null;
	}

	public void addString(String str)
	{
		strings.add(str);
	}

	public String getString(int index)
	{
		return index < strings.size() ? strings.get(index) : null;
	}

	public void addTraits(AMFDataObjTraits t)
	{
		traits.add(t);
	}

	public AMFDataObjTraits getTraits(int index)
	{
		return index < traits.size() ? traits.get(index) : null;
	}
}
