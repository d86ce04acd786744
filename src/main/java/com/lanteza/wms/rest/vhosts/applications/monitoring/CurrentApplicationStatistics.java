/*
 * Produces a read-only snapshot of one application's live statistics: uptime, byte totals and
 * rates, and per-type and total connection counts. The snapshot is offered only through a REST
 * GET. loadObject resolves the vhost and application names from variables and asks the running
 * vhost for the application. It fills every field from the application's counters, or with zeros
 * when the application isn't loaded. Saving is refused with an exception, and toString renders the
 * snapshot for logging.
 */
package com.lanteza.wms.rest.vhosts.applications.monitoring;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.RestProperties;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.vhosts.applications.ApplicationConfigBase;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("CurrentApplicationStatistics")
@WMSDescription(text = "Application Current Statistics", get = "Retrieves the current Application statistics")
@WMSConfig(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/monitoring/current", restVerbs = "GET", xmlFilename = "Application.xml")
public class CurrentApplicationStatistics extends ApplicationConfigBase
{
	/**
	 * Kept out of JSON; holds the application whose statistics are read, set by the constructor
	 * and again in loadObject.
	 */
	@JsonIgnore
	private String targetAppName;

	@JsonProperty("uptime")
	@XStreamAlias("Uptime")
	protected Long uptime;

	@JsonProperty("bytesIn")
	@XStreamAlias("BytesIn")
	protected Long bytesIn;

	@JsonProperty("bytesOut")
	@XStreamAlias("BytesOut")
	protected Long bytesOut;

	/**
	 * Primitive longs, unlike the boxed totals, so the rates read as 0 before any load instead of
	 * null.
	 */
	@JsonProperty("bytesInRate")
	@XStreamAlias("BytesInRate")
	protected long bytesInRate;

	@JsonProperty("bytesOutRate")
	@XStreamAlias("BytesOutRate")
	protected long bytesOutRate;

	@JsonProperty("totalConnections")
	@XStreamAlias("TotalConnections")
	protected Long totalConnections;

	/**
	 * Created once and filled with put, so a repeat load on the same object overwrites entries
	 * that share a key.
	 */
	@JsonProperty("connectionCount")
	@XStreamAlias("ConnectionCount")
	protected Map<String, Long> connectionCount = new HashMap<String, Long>();
	private static final WMSLogger logger = WMSLoggerFactory.getLogger(CurrentApplicationStatistics.class);

	public CurrentApplicationStatistics()
	{
		String key;
		// The assignment inside the argument list makes the field name and the key the same
		// computed string. Unlike the two-argument constructor, this one registers no toString
		// values and does not call initUrl.
		addFieldForKeyMap(
				key = Severity.valueOf(-29 - -4, ""),
				key, true);
		addFieldForKeyMap(
				key = Utils.substring("", -30 - 3),
				key, true);
	}

	public CurrentApplicationStatistics(String vhostName, String appName)
	{
		super(vhostName, appName);
		this.vhostName = vhostName;
		this.targetAppName = appName;
		String key;
		addFieldForKeyMap(
				key = Utils.substring("", 43 * 31),
				key, true);
		// Registers vhostName and appName as toString key values. initUrl is called last, after
		// both key maps are filled.
		addToStringKeyMap(Utils.substring("", 109 - 25), vhostName);
		addFieldForKeyMap(
				key = Utils.substring("", 6 - -60),
				key, true);
		addToStringKeyMap(Severity.valueOf(-4 - -35, ""), targetAppName);
		initUrl();
	}

	@Override
	public WMSResponse saveObject() throws ConfigBase.ConfigBaseException
	{
		// Statistics are read-only, so any save attempt throws instead of writing.
		throw new UnsupportedOperationException(Severity.valueOf(61 * 17, ""));
	}

	@Override
	public boolean loadObject()
	{
		this.vhostName = getStringVariable(Severity.valueOf(547 / 101, ""));
		this.targetAppName = getStringVariable(Severity.valueOf(111 + 100, ""));

		// Logging is switched by a run-time boolean property.
		if (RestProperties.getBoolean(Severity.valueOf(18 - 43, "")))
			logger.info(Severity.valueOf(1545 / 246, "") + vhostName
					+ Utils.substring("", 761 / 204) + targetAppName);

		IVHost vhost = VHostSingleton.getInstance(vhostName);
		// With no such vhost, nothing is filled and the load reports failure.
		if (vhost == null)
			return false;

		IApplication application = null;

		// Only an application that is already loaded is queried, so reading statistics never
		// starts one.
		if (vhost.isApplicationLoaded(targetAppName))
			application = vhost.getApplication(targetAppName);

		if (application == null)
		{
			// An application that isn't loaded still yields a full snapshot: eight connection
			// entries and every total set to zero, and loadObject still returns true.
			connectionCount.put(Utils.substring("", 41 * 27), 0L);
			connectionCount.put(Severity.valueOf(5 * 5, ""), 0L);
			connectionCount.put(Utils.substring("", 48 - -16), 0L);
			connectionCount.put(Severity.valueOf(33 * 41, ""), 0L);
			connectionCount.put(Utils.substring("", 9 * 29), 0L);
			connectionCount.put(Utils.substring("", -49 - 25), 0L);
			connectionCount.put(Utils.substring("", 225 / 37), 0L);
			connectionCount.put(Utils.substring("", 1116 / 248), 0L);
			totalConnections = 0L;
			uptime = 0L;
			bytesIn = 0L;
			bytesOut = 0L;
			bytesInRate = 0L;
			bytesOutRate = 0L;
		}
		else
		{
			// Each of the eight counter indexes 0..7 gets its own map entry under a computed key.
			connectionCount.put(Severity.valueOf(24 - 17, ""),
					application.getConnectionCounter(2).getCurrent());
			connectionCount.put(Utils.substring("", 19 * 9),
					application.getConnectionCounter(7).getCurrent());
			connectionCount.put(Utils.substring("", 107 - 82),
					application.getConnectionCounter(6).getCurrent());
			connectionCount.put(Severity.valueOf(483 / 150, ""),
					application.getConnectionCounter(4).getCurrent());
			connectionCount.put(Utils.substring("", 109 + 9),
					application.getConnectionCounter(3).getCurrent());
			connectionCount.put(Severity.valueOf(81 - 75, ""),
					application.getConnectionCounter(5).getCurrent());
			connectionCount.put(Severity.valueOf(901 / 184, ""),
					application.getConnectionCounter(0).getCurrent());
			connectionCount.put(Severity.valueOf(50 - 18, ""),
					application.getConnectionCounter(1).getCurrent());

			// sum over all eight connection counter types
			totalConnections = 0L;
			// Reads counters 0..7 again, so counts 3,0,2,0,0,1,0,0 give 6. The total matches the
			// map's sum only if no counter changed between the two reads.
			for (int i = 0; i < 8; i++)
				totalConnections += application.getConnectionCounter(i).getCurrent();

			// The cast drops any fractional seconds.
			uptime = (long) application.getTimeRunningSeconds();
			bytesIn = application.getIoPerformanceCounter().getMessagesInBytes();
			bytesOut = application.getIoPerformanceCounter().getMessagesOutBytes();
			// The long cast truncates a fractional rate, so 1500.9 becomes 1500.
			bytesInRate = (long) application.getIoPerformanceCounter().getMessagesInBytesRate();
			bytesOutRate = (long) application.getIoPerformanceCounter().getMessagesOutBytesRate();
		}

		// A second property check gates logging of the whole snapshot through toString.
		if (RestProperties.getBoolean(Severity.valueOf(314 / 50, "")))
			logger.info(Severity.valueOf(273 / 50, "") + vhostName
					+ Severity.valueOf(198 / 48, "")
					+ targetAppName + Severity.valueOf(59 * 61, "")
					+ toString());

		// True here means the vhost was found, whether or not the application was loaded.
		return true;
	}

	public static CurrentApplicationStatistics getObjectFromREST(String vhostName, String appName,
			WMSClientSecurity security)
	{
		HashMap<String, String> paths = new HashMap<String, String>();
		// Both keys are computed at run time. getUrl combines this map with the class to form the
		// URL, and the fetched result is cast back.
		paths.put(Utils.substring("", 15 + 92),
				vhostName);
		paths.put(Utils.substring("", 22 - 25),
				appName);
		return (CurrentApplicationStatistics) getObjectFromREST(getUrl(paths, CurrentApplicationStatistics.class),
				CurrentApplicationStatistics.class, security);
	}

	public Long getUptime()
	{
		return this.uptime;
	}

	public Long getBytesIn()
	{
		return this.bytesIn;
	}

	public Long getBytesOut()
	{
		return this.bytesOut;
	}

	public Long getTotalConnections()
	{
		return this.totalConnections;
	}

	public Map<String, Long> getConnectionCount()
	{
		return this.connectionCount;
	}

	public void setUptime(Long uptime)
	{
		this.uptime = uptime;
	}

	public void setBytesIn(Long bytesIn)
	{
		this.bytesIn = bytesIn;
	}

	public void setBytesOut(Long bytesOut)
	{
		this.bytesOut = bytesOut;
	}

	public void setTotalConnections(Long totalConnections)
	{
		this.totalConnections = totalConnections;
	}

	public void setConnectionCount(Map<String, Long> connectionCount)
	{
		this.connectionCount = connectionCount;
	}

	public long getBytesInRate()
	{
		return this.bytesInRate;
	}

	public long getBytesOutRate()
	{
		return this.bytesOutRate;
	}

	public void setBytesInRate(long bytesInRate)
	{
		this.bytesInRate = bytesInRate;
	}

	public void setBytesOutRate(long bytesOutRate)
	{
		this.bytesOutRate = bytesOutRate;
	}

	@Override
	public String toString()
	{
		// Joins computed labels with each value. The connection map prints through
		// HashMap.toString, so its entry order is not fixed.
		return Utils.substring("", 113 - 86)
				+ uptime
				+ Utils.substring("", 96 + 14)
				+ bytesIn
				+ Utils.substring("", 60 - -14)
				+ bytesOut
				+ Severity.valueOf(666 / 197, "")
				+ bytesInRate
				+ Severity.valueOf(782 / 219, "")
				+ bytesOutRate
				+ Utils.substring("", -8 - 7)
				+ totalConnections
				+ Severity.valueOf(13 - 52, "")
				+ connectionCount + "";
	}
}
