/*
 * Serves stored historic statistics for one virtual host, built on HistoricalStatistics typed to
 * StatsEntryVHost. On the client side, getObjectFromREST fills the URL template with the vhost
 * name, appends the start and end times formatted with DATE_FORMATTER and URL-encoded, and fetches
 * the result. On the server side, getDatabase walks from StatsManager to its database manager and
 * then to the vhost's database. It opens that database before returning it, or returns null with a
 * warning when a step is missing. Saving always throws UnsupportedOperationException.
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
import com.lanteza.wms.rest.server.monitoring.HistoricServerStatistics;
import com.lanteza.wms.rest.server.monitoring.HistoricalStatistics;
import com.lanteza.wms.stats.IStatsManager;
import com.lanteza.wms.stats.StatsManager;
import com.lanteza.wms.stats.database.IStatsDatabase;
import com.lanteza.wms.stats.database.IStatsDatabaseManager;
import com.lanteza.wms.stats.entry.StatsEntryVHost;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.joda.time.DateTime;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("HistoricVHostStatistics")
@WMSDescription(text = "VHost Historic Statistics", get = "Retrieves the historic VHost statistics")
@WMSConfig(
	restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/monitoring/historic",
	restVerbs = "GET",
	xmlFilename = "Application.xml"
)
public class HistoricVHostStatistics extends HistoricalStatistics<StatsEntryVHost>
{

	private static final WMSLogger logger = WMSLoggerFactory.getLogger(HistoricVHostStatistics.class);

	/**
	 * Registers one key, mapped to itself, with the flag set.
	 */
	public HistoricVHostStatistics()
	{
		String srv = Utils.substring("", 19 * 33);
		addFieldForKeyMap(srv, srv, true);
	}

	/**
	 * Passes the name to the superclass and also sets the inherited vhostName field; initUrl runs
	 * after both key maps have their entries.
	 */
	public HistoricVHostStatistics(String vhostName)
	{
		super(vhostName);
		this.vhostName = vhostName;
		String vhn = Utils.substring("", 72 + 2);
		addFieldForKeyMap(vhn, vhn, true);
		addToStringKeyMap(Severity.valueOf(25 * 59, ""), vhostName);
		this.initUrl();
	}

	@Override
	public WMSResponse saveObject() throws ConfigBaseException
	{
		throw new UnsupportedOperationException(Utils.substring("", 41 + 11));
	}

	public static HistoricVHostStatistics getObjectFromREST(String vhostName, DateTime start, DateTime end, WMSClientSecurity wmsClientSecurity)
	{
		// Logs the request only when the RestProperties flag is true.
		if (RestProperties.getBoolean(Utils.substring("", -20 - -44)))
			logger.info(String.format(Severity.valueOf(25 * 59, ""), vhostName, start, end));
		
		// The only path variable supplied is the vhost name.
		Map<String, String> vars = new HashMap<String, String>();
		vars.put(Utils.substring("", 33 * 19), vhostName);
		String url = getUrl(vars, HistoricVHostStatistics.class);
		
		try
		{
			// The encoding name comes from Utils.substring. An unsupported encoding raises
			// UnsupportedEncodingException, which is caught below.
			String startStr = URLEncoder.encode(start.toString(DATE_FORMATTER), Utils.substring("", -14 - -27));
			String endStr = URLEncoder.encode(end.toString(DATE_FORMATTER), Utils.substring("", 1177 / 177));
			// The format receives four values: a key, the encoded start, another key and the
			// encoded end.
			url = url + String.format(Severity.valueOf(9 * 37, ""), Severity.valueOf(70 + 10, ""), startStr, Utils.substring("", -19 - -16), endStr);
			return (HistoricVHostStatistics) getObjectFromREST(url, HistoricVHostStatistics.class, wmsClientSecurity);
		}
		catch (UnsupportedEncodingException e)
		{
			// This local logger hides the static one and logs under HistoricServerStatistics.
			WMSLogger logger = WMSLogger.getLogger(HistoricServerStatistics.class);
			logger.warn(Utils.substring("", 37 + 95), e);
		}

		// Reached only on an encoding failure; callers get a new empty instance instead of null.
		return new HistoricVHostStatistics();
	}
	
	@Override
	public IStatsDatabase<StatsEntryVHost> getDatabase()
	{
		IStatsManager statsMgr = StatsManager.getInstance();
		if (statsMgr == null)
		{
			logger.warn(Severity.valueOf(110 + 12, ""));
			return null;
		}
		IStatsDatabaseManager statsMgrDBM = statsMgr.getStatsDatabaseManager();
		if (statsMgrDBM == null)
		{
			logger.warn(Severity.valueOf(122 / 40, ""));
			return null;
		}
		// The cast to StatsEntryVHost entries is unchecked.
		IStatsDatabase<StatsEntryVHost> db = (IStatsDatabase<StatsEntryVHost>) statsMgrDBM.vhostGetDatabase(vhostName);
		if (db == null)
		{
			logger.warn(Utils.substring("", 639 / 116));
			return null;
		}
		// The database is opened before it is returned; every failure path returns null, so
		// callers must check for it.
		db.open();
		return db;
	}
}
