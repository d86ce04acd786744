package com.lanteza.wms.stats.entry;

import org.codehaus.jackson.annotate.JsonProperty;
import org.joda.time.DateTime;

public class StatsEntry
{
	/**
	 * The entry time plus its int field values. With no data the field count is 0.
	 */
	protected DateTime dateTime = null;
	protected int[] data = null;

	public StatsEntry()
	{
	}

	public StatsEntry(DateTime dateTime)
	{
		this.dateTime = dateTime;
	}

	@JsonProperty
	public DateTime getDateTime()
	{
		return dateTime;
	}

	public void setDateTime(DateTime dateTime)
	{
		this.dateTime = dateTime;
	}

	public int[] getFieldData()
	{
		return data;
	}

	public int getFieldCount()
	{
		return data == null ? 0 : data.length;
	}

	/**
	 * Keeps the array passed in, not a copy, so later changes to it show here.
	 */
	public void setFieldData(int[] data)
	{
		this.data = data;
	}
}
