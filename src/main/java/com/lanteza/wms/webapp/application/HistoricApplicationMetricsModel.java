/*
 * Builds chart data for an application's history over the inherited period. loadData fetches
 * statistics for that period and passes them to processData. processData takes the four stat lists
 * (actual, average, min, max) and builds two categories: connections, with six protocol metrics,
 * and network, with bits in and bits out. Each metric holds four time series sized to those lists,
 * and populateValues fills them as [time, value] rows before running the inherited filterData. An
 * empty or failed fetch stores empty categories, so both keys are still present.
 */
package com.lanteza.wms.webapp.application;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.vhosts.applications.monitoring.HistoricApplicationStatistics;
import com.lanteza.wms.server.ManagerConfiguration;
import com.lanteza.wms.stats.entry.StatsEntryApplication;
import com.lanteza.wms.webapp.models.Category;
import com.lanteza.wms.webapp.models.HistoricalMetricsModelBase;
import com.lanteza.wms.webapp.models.Metric;
import com.lanteza.wms.webapp.models.TimeSeries;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("HistoricalApplicationMetricsModel")
public class HistoricApplicationMetricsModel extends HistoricalMetricsModelBase
{

	/**
	 * These two keys name the categories in both getData and getConfig.
	 */
	private static final String NETWORK_KEY = "network";
	private static final String CONNECTIONS_KEY = "connections";
	private static final String KEY_BITSOUT = "bitsout";
	private static final String KEY_BITSIN = "bitsin";
	private static final String KEY_SMOOTH = "smooth";
	private static final String KEY_RTP = "rtp";
	private static final String KEY_HDS = "hds";
	private static final String KEY_RTMP = "rtmp";
	private static final String KEY_DASH = "dash";
	private static final String KEY_HLS = "hls";
	@JsonProperty(value="vhost")
	@XStreamAlias("Vhost")
	private final String vhost;

	@JsonProperty(value="appName")
	@XStreamAlias("AppName")
	private final String appName;

	private static final Logger LOG = WMSLoggerFactory.getLogger(HistoricApplicationMetricsModel.class);

	public HistoricApplicationMetricsModel(String vhost, String appName)
	{
		this.vhost = vhost;
		this.appName = appName;
	}

	public String getVhost()
	{
		return vhost;
	}

	public String getAppName()
	{
		return appName;
	}

	public void loadData(WMSClientSecurity clientSecurity)
	{
		HistoricApplicationStatistics has = null;

		try
		{
			if(ManagerConfiguration.getBoolean("logStatsEnabled"))
				LOG.info(String.format("Retrieving application statistics for %s from %s to %s", clientSecurity, this.getPeriodStart(), this.getPeriodEnd()));

			has = HistoricApplicationStatistics.getObjectFromREST(vhost, appName, this.getPeriodStart(), this.getPeriodEnd(), getClientSecurity());

			// The fetch counts as empty when the entries map holds fewer keys than METRIC_FIELDS
			// has elements; this tests the number of map entries, not the number of samples.
			if(has == null
				|| has.getEntries() == null
				|| has.getEntries() == null
				|| has.getEntries().size() < METRIC_FIELDS.length)
			{
				if(ManagerConfiguration.getBoolean("logStatsEnabled"))
					LOG.info("Retrieved zero application statistics");
				this.getData().put(CONNECTIONS_KEY, new Category());
				this.getData().put(NETWORK_KEY, new Category());
				return;
			}

			if(ManagerConfiguration.getBoolean("logStatsEnabled"))
				LOG.info(String.format("Retrieved %d application statistics", has.getEntries().get("max").size()));
			this.processData(has);
		}
		catch(Exception e)
		{
			LOG.error("Error retrieving application statistics", e);
			this.getData().put(CONNECTIONS_KEY, new Category());
			this.getData().put(NETWORK_KEY, new Category());
		}
	}

	private void processData(HistoricApplicationStatistics has)
	{

		// Any of the four lists may be absent; its size is then 0, and its series is created empty
		// and never filled.
		List<StatsEntryApplication> cur = has.getEntries().get("actual");
		List<StatsEntryApplication> avg = has.getEntries().get("average");
		List<StatsEntryApplication> min = has.getEntries().get("min");
		List<StatsEntryApplication> max = has.getEntries().get("max");

		int minSize = min == null ? 0 : min.size();
		int maxSize = max == null ? 0 : max.size();
		int avgSize = avg == null ? 0 : avg.size();
		int curSize = cur == null ? 0 : cur.size();

		// Every metric gets its own four series from initialize, each sized to match its list, so
		// the row indexes in populateValues fit. For example, 60 max entries give a 60x2 max
		// series.
		final Metric hls = new Metric("HLS", new HashMap<String, TimeSeries>());
		initialize(hls.getMetrics(), minSize, maxSize, avgSize, curSize);

		final Metric dash = new Metric("DASH", new HashMap<String, TimeSeries>());
		initialize(dash.getMetrics(), minSize, maxSize, avgSize, curSize);

		final Metric rtmp = new Metric("RTMP", new HashMap<String, TimeSeries>());
		initialize(rtmp.getMetrics(), minSize, maxSize, avgSize, curSize);

		final Metric hds = new Metric("HDS", new HashMap<String, TimeSeries>());
		initialize(hds.getMetrics(), minSize, maxSize, avgSize, curSize);

		final Metric rtp = new Metric("RTSP/RTP", new HashMap<String, TimeSeries>());
		initialize(rtp.getMetrics(), minSize, maxSize, avgSize, curSize);

		final Metric smooth = new Metric("Smooth", new HashMap<String, TimeSeries>());
		initialize(smooth.getMetrics(), minSize, maxSize, avgSize, curSize);

		final Metric bytesin = new Metric("Bits In", new HashMap<String, TimeSeries>());
		initialize(bytesin.getMetrics(), minSize, maxSize, avgSize, curSize);

		final Metric bytesout = new Metric("Bits Out", new HashMap<String, TimeSeries>());
		initialize(bytesout.getMetrics(), minSize, maxSize, avgSize, curSize);

		// Each category is filled by an instance initializer of an anonymous subclass; the keys
		// here must match the ones populateValues reads.
		Category connections = new Category()
		{
			{
				put(KEY_HLS, hls);
				put(KEY_DASH, dash);
				put(KEY_RTMP, rtmp);
				put(KEY_HDS, hds);
				put(KEY_RTP, rtp);
				put(KEY_SMOOTH, smooth);
			}
		};

		Category network = new Category()
		{
			{
				put(KEY_BITSIN, bytesin);
				put(KEY_BITSOUT, bytesout);
			}
		};

		this.getData().put(CONNECTIONS_KEY, connections);
		this.getData().put(NETWORK_KEY, network);

		// Scale hints per category: counts for connections, bits for network.
		this.getConfig().put(CONNECTIONS_KEY, new HashMap<String, Object>()
		{
			{
				put("yaxis.scale", "count");
			}

		});

		this.getConfig().put(NETWORK_KEY, new HashMap<String, Object>()
		{
			{
				put("yaxis.scale", "bits");
			}

		});

		// Each non-empty list fills only its own series, so the order of these four calls does not
		// change the result.
		if(curSize > 0)
		{
			populateValues(connections, network, "actual", cur);
		}

		if(avgSize > 0)
		{
			populateValues(connections, network, "average", avg);
		}

		if(minSize > 0)
		{
			populateValues(connections, network, "min", min);
		}

		if(maxSize > 0)
		{
			populateValues(connections, network, "max", max);
		}
	}

	/**
	 * Relies on each field's series having exactly entries.size() rows, as initialize set them up;
	 * a longer list would run past the array.
	 */
	protected void populateValues(Category connections, Category network, String field, List<StatsEntryApplication> entries)
	{

		for(int index = 0; index < entries.size(); index++)
		{

			// Row index gets the timestamp in column 0 and the value in column 1. Bandwidth is
			// multiplied by 8 and then by 1000, so a bandwidth of 125 is stored as 1,000,000.
			StatsEntryApplication sea = entries.get(index);

			((TimeSeries) connections.get(KEY_HLS).getMetrics().get(field)).getSeries()[index][0] = sea.getDateTime();
			((TimeSeries) connections.get(KEY_HLS).getMetrics().get(field)).getSeries()[index][1] = sea.getCupertinoConnectionCount();

			((TimeSeries) connections.get(KEY_DASH).getMetrics().get(field)).getSeries()[index][0] = sea.getDateTime();
			((TimeSeries) connections.get(KEY_DASH).getMetrics().get(field)).getSeries()[index][1] = sea.getMPEGDashCConnectionCount();

			((TimeSeries) connections.get(KEY_RTMP).getMetrics().get(field)).getSeries()[index][0] = sea.getDateTime();
			((TimeSeries) connections.get(KEY_RTMP).getMetrics().get(field)).getSeries()[index][1] = sea.getRTMPConnectionCount();

			((TimeSeries) connections.get(KEY_HDS).getMetrics().get(field)).getSeries()[index][0] = sea.getDateTime();
			((TimeSeries) connections.get(KEY_HDS).getMetrics().get(field)).getSeries()[index][1] = sea.getSanJoseConnectionCount();

			((TimeSeries) connections.get(KEY_RTP).getMetrics().get(field)).getSeries()[index][0] = sea.getDateTime();
			((TimeSeries) connections.get(KEY_RTP).getMetrics().get(field)).getSeries()[index][1] = sea.getRTSPConnectionCount();

			((TimeSeries) connections.get(KEY_SMOOTH).getMetrics().get(field)).getSeries()[index][0] = sea.getDateTime();
			((TimeSeries) connections.get(KEY_SMOOTH).getMetrics().get(field)).getSeries()[index][1] = sea.getSmoothConnectionCount();

			((TimeSeries) network.get(KEY_BITSIN).getMetrics().get(field)).getSeries()[index][0] = sea.getDateTime();
			((TimeSeries) network.get(KEY_BITSIN).getMetrics().get(field)).getSeries()[index][1] = sea.getBandwidthIn() * 8L * 1000L;

			((TimeSeries) network.get(KEY_BITSOUT).getMetrics().get(field)).getSeries()[index][0] = sea.getDateTime();
			((TimeSeries) network.get(KEY_BITSOUT).getMetrics().get(field)).getSeries()[index][1] = sea.getBandwidthOut() * 8L * 1000L;

		}

		// filterData runs only after all rows for this field are written, with 0.5 for connection
		// counts and 1000.0 for the bit series.
		filterData(connections, field, KEY_HLS, 0.5);
		filterData(connections, field, KEY_DASH, 0.5);
		filterData(connections, field, KEY_RTMP, 0.5);
		filterData(connections, field, KEY_HDS, 0.5);
		filterData(connections, field, KEY_RTP, 0.5);
		filterData(connections, field, KEY_SMOOTH, 0.5);

		filterData(network, field, KEY_BITSIN, 1000.0);
		filterData(network, field, KEY_BITSOUT, 1000.0);

	}

	/**
	 * Creates four fresh series labelled series-min, series-max, series-average and series-actual,
	 * each with the given number of rows of two null cells. Their keys are the field names
	 * populateValues reads.
	 */
	private void initialize(Map<String, TimeSeries> series, int min, int max, int avg, int cur)
	{
		TimeSeries data = new TimeSeries();

		data.setLabel("series-min");
		data.setSeries(new Object[min][2]);
		series.put("min", data);

		data = new TimeSeries();
		data.setLabel("series-max");
		data.setSeries(new Object[max][2]);
		series.put("max", data);

		data = new TimeSeries();
		data.setLabel("series-average");
		data.setSeries(new Object[avg][2]);
		series.put("average", data);

		data = new TimeSeries();
		data.setLabel("series-actual");
		data.setSeries(new Object[cur][2]);
		series.put("actual", data);

	}
}
