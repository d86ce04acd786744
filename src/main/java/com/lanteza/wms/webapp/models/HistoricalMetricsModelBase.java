package com.lanteza.wms.webapp.models;

import com.lanteza.wms.webapp.ModelBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonProperty;
import org.joda.time.DateTime;

/**
 * Base of the historic statistics models: the period asked for (the last hour unless set), the
 * charts (data) and their display settings (config), as the statistics pages read them as JSON.
 */
public class HistoricalMetricsModelBase extends ModelBase
{
	/** The kinds of series each metric has. */
	protected static final String[] METRIC_FIELDS = { "min", "max", "average", "actual" };

	/**
	 * Both defaults are taken when the model is built, so the default period is the hour before
	 * construction.
	 */
	private DateTime periodStart = new DateTime().minusHours(1);
	private DateTime periodEnd = new DateTime();

	@JsonProperty("data")
	private Map<String, Category> data = new HashMap<String, Category>();

	@JsonProperty("config")
	private Map<String, Map<String, Object>> config = new HashMap<String, Map<String, Object>>();

	public DateTime getPeriodStart()
	{
		return periodStart;
	}

	public void setPeriodStart(DateTime periodStart)
	{
		this.periodStart = periodStart;
	}

	public DateTime getPeriodEnd()
	{
		return periodEnd;
	}

	public void setPeriodEnd(DateTime periodEnd)
	{
		this.periodEnd = periodEnd;
	}

	public Map<String, Category> getData()
	{
		return data;
	}

	public Map<String, Map<String, Object>> getConfig()
	{
		return config;
	}

	/**
	 * Drops from series "field" of metric "key" the rows inside flat runs: a row stays when it is
	 * the first or last, or its value differs by at least threshold from the row before or after.
	 */
	protected void filterData(Category category, String field, String key, double threshold)
	{
		Metric metric = category.get(key);
		if (metric == null || metric.getMetrics().get(field) == null)
			return;
		TimeSeries series = metric.getMetrics().get(field);
		Object[][] rows = series.getSeries();
		List<Object[]> kept = new ArrayList<Object[]>();
		for (int i = 0; i < rows.length; i++)
		{
			// Checking i == 0 and the last index first keeps rows[i - 1] and rows[i + 1] in range.
			// For example, with threshold 1, values 5, 5, 5, 7 keep rows 0, 2 and 3 and drop row
			// 1. A threshold of 0 keeps every row.
			if (i == 0 || i == rows.length - 1 || Math.abs(value(rows[i]) - value(rows[i - 1])) >= threshold || Math.abs(value(rows[i + 1]) - value(rows[i])) >= threshold)
				kept.add(rows[i]);
		}
		// A new array replaces the series; the old rows array itself is not changed.
		series.setSeries(kept.toArray(new Object[kept.size()][]));
	}

	private static double value(Object[] row)
	{
		// Rows need at least two entries; a null or non-numeric value counts as 0.
		return row[1] instanceof Number ? ((Number)row[1]).doubleValue() : 0;
	}
}
