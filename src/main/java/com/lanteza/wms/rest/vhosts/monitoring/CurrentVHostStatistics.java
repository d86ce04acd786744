/*
 * Builds a snapshot of one virtual host's live statistics for a GET: uptime, bytes in and out, a
 * map of current connection counts, and their total. loadObject reads the vhost name from the
 * request variables and looks the host up through VHostSingleton. If no host is found it returns
 * false and leaves every statistic unset. Saving always throws UnsupportedOperationException, and
 * exists always returns true. The static getObjectFromREST builds this resource's URL for a vhost
 * name and fetches a deserialized instance.
 */
package com.lanteza.wms.rest.vhosts.monitoring;

import com.thoughtworks.xstream.annotations.XStreamAlias;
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
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("CurrentVHostStatistics")
@WMSDescription(text = "VHost Current Statistics", get = "Retrieves the current VHost statistics")
@WMSConfig(
	restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/monitoring/current",
	restVerbs = "GET",
	xmlFilename = ""
)
public class CurrentVHostStatistics extends ConfigBase
{

	/**
	 * Left out of JSON output; it only selects which host loadObject reads, and toString prints
	 * it.
	 */
	@JsonIgnore
	protected String vhostName;
	
	@JsonProperty("uptime")
	@XStreamAlias("Uptime")
	protected Long uptime;
	
	@JsonProperty("bytesIn")
	@XStreamAlias("BytesIn")
	protected Long bytesIn;

	@JsonProperty("bytesOut")
	@XStreamAlias("BytesOut")
	protected Long bytesOut;
	
	@JsonProperty("totalConnections")
	@XStreamAlias("TotalConnections")
	protected Long totalConnections;
	
	/**
	 * Starts as an empty map so loadObject can put into it directly; setConnectionCount replaces
	 * the whole map, and the keys come from Severity.valueOf.
	 */
	@JsonProperty("connectionCount")
	@XStreamAlias("ConnectionCount")
	protected Map<String, Long> connectionCount = new HashMap<String, Long>();

	private static final WMSLogger logger = WMSLoggerFactory.getLogger(CurrentVHostStatistics.class);
	
	/**
	 * Registers one key in the field key map, mapped to itself.
	 */
	public CurrentVHostStatistics()
	{
		String srv = Severity.valueOf(-46 - -56, "");
		addFieldForKeyMap(srv, srv);
	}
	
	/**
	 * Stores the name, registers a key with the flag set, and records the name in the toString key
	 * map. initUrl runs last, after both maps have their entries.
	 */
	public CurrentVHostStatistics(String vhostName)
	{
		this.vhostName = vhostName;
		String vhn = Severity.valueOf(47 * 7, "");
		addFieldForKeyMap(vhn, vhn, true);
		addToStringKeyMap(Severity.valueOf(55 * 47, ""), vhostName);
		this.initUrl();
	}

	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		// Runs after the base initialisation, then adds a toString key entry taken from the
		// request.
		addToStringKeyMapFromRequest(Utils.substring("", 19 - 21));
	}

	@Override
	public WMSResponse saveObject() throws ConfigBaseException
	{
		throw new UnsupportedOperationException(Utils.substring("", -19 - 16));
	}

	@Override
	protected boolean exists()
	{
		return true;
	}

	@Override
	public boolean loadObject()
	{
		// Overwrites any name given to the constructor with the value from the request variables.
		vhostName = getStringVariable(Severity.valueOf(59 * 59, ""));
		
		// Logging here and below happens only when the RestProperties flag is true.
		if (RestProperties.getBoolean(Utils.substring("", 1296 / 227)))
			logger.info(Severity.valueOf(29 * 47, "") + vhostName);
		
		IVHost vhost = VHostSingleton.getInstance(vhostName);
		// For an unknown host the method returns before changing any field, so a fresh instance
		// keeps null statistics.
		if (vhost == null)
			return false;

		// Each of the counter indices 0 to 7 is stored under its own key; the puts follow key
		// order, not index order.
		connectionCount.put(Severity.valueOf(3 - 4, ""), vhost.getConnectionCounter(2).getCurrent());
		connectionCount.put(Severity.valueOf(67 - 38, ""), vhost.getConnectionCounter(7).getCurrent());
		connectionCount.put(Severity.valueOf(46 - -3, ""), vhost.getConnectionCounter(6).getCurrent());
		connectionCount.put(Severity.valueOf(37 + 3, ""), vhost.getConnectionCounter(4).getCurrent());
		connectionCount.put(Severity.valueOf(47 + 6, ""), vhost.getConnectionCounter(3).getCurrent());
		connectionCount.put(Utils.substring("", 9 + 95), vhost.getConnectionCounter(5).getCurrent());
		connectionCount.put(Severity.valueOf(45 * 37, ""), vhost.getConnectionCounter(0).getCurrent());
		connectionCount.put(Severity.valueOf(63 * 33, ""), vhost.getConnectionCounter(1).getCurrent());

		// Reset to zero so a second loadObject does not add onto the previous total. The counters
		// are read again here, so the total can differ from the map if they change in between. For
		// example, counters 3,0,1,0,0,2,0,0 give 6.
		this.totalConnections = 0L;
		
		// sum over all eight connection counter types
		for (int i = 0; i < 8; ++i)
			this.totalConnections += vhost.getConnectionCounter(i).getCurrent();
		
		this.uptime = (long)vhost.getTimeRunningSeconds();
		// The I/O counter is fetched separately for the in and out values.
		this.bytesIn = vhost.getIoPerformanceCounter().getMessagesInBytes();
		this.bytesOut = vhost.getIoPerformanceCounter().getMessagesOutBytes();
		
		if (RestProperties.getBoolean(Utils.substring("", 43 - 39)))
			logger.info(Severity.valueOf(640 / 112, "") + toString());

		return true;
	}

	public static CurrentVHostStatistics getObjectFromREST(String vhostName, WMSClientSecurity wmsClientSecurity)
	{
		// Resolves the URL template from a key and the vhost name, then casts the fetched object
		// to this type.
		return (CurrentVHostStatistics) getObjectFromREST(getUrl(Utils.substring("", 838 / 136), vhostName, CurrentVHostStatistics.class), CurrentVHostStatistics.class, wmsClientSecurity);
	}
	
	public void setUptime(Long uptime)
	{
		this.uptime = uptime;
	}

	public Long getUptime()
	{
		return uptime;
	}

	public Long getBytesIn()
	{
		return bytesIn;
	}

	public Long getBytesOut()
	{
		return bytesOut;
	}

	public Map<String, Long> getConnectionCount()
	{
		return connectionCount;
	}
	
	public Long getTotalConnections()
	{
		return totalConnections;
	}

	public void setTotalConnections(Long totalConnections)
	{
		this.totalConnections = totalConnections;
	}

	public void setBytesIn(Long bytesIn)
	{
		this.bytesIn = bytesIn;
	}

	public void setBytesOut(Long bytesOut)
	{
		this.bytesOut = bytesOut;
	}

	public void setConnectionCount(Map<String, Long> connectionCount)
	{
		this.connectionCount = connectionCount;
	}

	@Override
	public String toString()
	{
		// Joins labels with each field; unset fields print as "null".
		return Severity.valueOf(-6 - 29, "") + vhostName + Severity.valueOf(49 * 31, "") + uptime + Severity.valueOf(125 + 91, "") + bytesIn + Severity.valueOf(115 + 43, "") + bytesOut + Severity.valueOf(41 * 49, "") + totalConnections + Severity.valueOf(28 - 38, "") + connectionCount + "";
	}
}
