package com.lanteza.wms.amf;

import java.util.List;

/**
 * keyed access to the values of an AMF object, with put overloads for plain Java values
 */
public interface IAMFDataObj
{
	public AMFData get(String key);

	public void put(String key, AMFData value);

	public void put(String key, String value);

	public void put(String key, double value);

	public void put(String key, int value);

	public void put(String key, long value);

	public void put(String key, boolean value);

	public void put(String key, java.util.Date value);

	public AMFData remove(String key);

	public boolean containsKey(String key);

	public List<String> getKeys();

	public int size();
}
