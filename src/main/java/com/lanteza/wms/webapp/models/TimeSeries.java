package com.lanteza.wms.webapp.models;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * A labelled series of [time, value] rows.
 */
public class TimeSeries
{
	@JsonProperty("label")
	private String label;

	@JsonProperty("data")
	private Object[][] series = new Object[0][2];

	public String getLabel()
	{
		return label;
	}

	public void setLabel(String label)
	{
		this.label = label;
	}

	public Object[][] getSeries()
	{
		return series;
	}

	public void setSeries(Object[][] series)
	{
		this.series = series;
	}
}
