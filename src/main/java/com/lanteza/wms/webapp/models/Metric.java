package com.lanteza.wms.webapp.models;

import java.util.Map;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * One measured quantity of a chart: its name and its series by kind (min, max, average, actual).
 */
public class Metric
{
	@JsonProperty("name")
	private String name;

	@JsonProperty("metrics")
	private Map<String, TimeSeries> metrics;

	/**
	 * The map is stored, not copied, so changes through getMetrics reach every holder of that map.
	 */
	public Metric(String name, Map<String, TimeSeries> metrics)
	{
		this.name = name;
		this.metrics = metrics;
	}

	public String getName()
	{
		return name;
	}

	public Map<String, TimeSeries> getMetrics()
	{
		return metrics;
	}
}
