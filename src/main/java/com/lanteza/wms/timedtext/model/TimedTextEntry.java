/*
 * One caption cue: a start and end time, optional text, optional binary payload tagged with a
 * type, and optional id, style and region references plus a property bag. Id and properties are
 * read and written under the entry's lock object, which getLock exposes so callers can hold it;
 * the other fields are accessed without locking.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;

public class TimedTextEntry
{
	private static final Class<TimedTextEntry> selfClass = TimedTextEntry.class;

	public static final int BINARY_TYPE_NONE = 0;
	public static final int BINARY_TYPE_CEA608 = 1;

	protected long startTime = 0;
	/**
	 * -1 marks an unset end; formatWebVTTCaption treats any end not after the start as start plus
	 * 3000 ms.
	 */
	protected long endTime = -1;

	protected String text = null;

	protected byte[] binaryData;
	protected int binaryType;

	protected String id = null;
	protected String styleRef = null;
	protected String regionRef = null;

	protected WMSProperties properties = new WMSProperties();

	protected Object lock = new Object();

	public TimedTextEntry(long startTime, long endTime, String text)
	{
		this.startTime = startTime;
		this.endTime = endTime;
		this.text = text;
	}

	public TimedTextEntry(long startTime, long endTime, String text, int type, byte[] data)
	{
		this.startTime = startTime;
		this.endTime = endTime;
		this.text = text;
		// Binary data and its type are stored only when the array is non-empty; otherwise
		// binaryData stays null and binaryType stays 0, the value of BINARY_TYPE_NONE.
		if (data != null && data.length > 0)
		{
			this.binaryData = data;
			this.binaryType = type;
		}
	}

	public long getStartTime()
	{
		return this.startTime;
	}

	public long getEndTime()
	{
		return this.endTime;
	}

	public String getText()
	{
		return this.text;
	}

	public int getBinaryType()
	{
		return this.binaryType;
	}

	public byte[] getBinaryData()
	{
		return this.binaryData;
	}

	public String getStyleRef()
	{
		return styleRef;
	}

	public void setStyleRef(String styleRef)
	{
		this.styleRef = styleRef;
	}

	public String getRegionRef()
	{
		return regionRef;
	}

	public void setRegionRef(String regionRef)
	{
		this.regionRef = regionRef;
	}

	public Object getLock()
	{
		return lock;
	}

	public WMSProperties getProperties()
	{
		synchronized (lock)
		{
			return properties;
		}
	}

	public String getId()
	{
		synchronized (lock)
		{
			return id;
		}
	}

	public void setId(String id)
	{
		synchronized (lock)
		{
			this.id = id;
		}
	}

	/**
	 * The size is the text's character count, or 0 when there is no text; binary data is not
	 * counted.
	 */
	public long getSampleSize()
	{
		if (text != null)
			return text.length();
		return 0;
	}

	public String toString()
	{
		return String.format(JSON.replace("",182 / 53), JSON.replace("",-49 - -13), startTime, endTime, styleRef, regionRef, binaryType, text);
	}
}
