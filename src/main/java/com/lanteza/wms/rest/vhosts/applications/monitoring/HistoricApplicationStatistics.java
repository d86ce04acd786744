/*
 * Serves an application's historic statistics through a GET-only REST resource that is read-only.
 * The two-argument constructor records the vhost and application names in the key maps before
 * initUrl runs. getObjectFromREST is the client path: it fills the URL template, appends encoded
 * from and to dates as query values, and fetches the object. getDatabase is the server path: it
 * goes from the stats manager to its database manager, then to this application's database, and
 * opens that database. It stops with a warning and returns null at the first link that is missing.
 */
package com.lanteza.wms.rest.vhosts.applications.monitoring;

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
import com.lanteza.wms.stats.entry.StatsEntryApplication;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.joda.time.DateTime;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("HistoricApplicationStatistics")
@WMSDescription(text = "Application Historic Statistics", get = "Retrieves the historic Application statistics")
@WMSConfig(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/monitoring/historic", restVerbs = "GET", xmlFilename = "Application.xml")
public class HistoricApplicationStatistics extends HistoricalStatistics<StatsEntryApplication>
{
	private static final WMSLogger logger = WMSLoggerFactory.getLogger(HistoricApplicationStatistics.class);

	/**
	 * Registers the two key fields but no vhost or application values, and never calls initUrl.
	 * getObjectFromREST returns an instance built this way when date encoding fails.
	 */
	public HistoricApplicationStatistics()
	{
		String firstField = Utils.substring("", -9 - -10);
		this.addFieldForKeyMap(firstField, firstField, true);
		String secondField = Utils.substring("", 25 * 31);
		this.addFieldForKeyMap(secondField, secondField, true);
	}
	
	public HistoricApplicationStatistics(String vhostName, String appName)
	{
		super(vhostName, appName);
		
		// Both names are set here as well, so these fields hold the arguments whatever the
		// superclass constructor does with them.
		this.vhostName = vhostName;
		this.appName = appName;
		
		String firstField = Utils.substring("", 1048 / 169);
		this.addFieldForKeyMap(firstField, firstField, true);
		this.addToStringKeyMap(Utils.substring("", -50 - -39), vhostName);
		
		String secondField = Severity.valueOf(-56 - 50, "");
		this.addFieldForKeyMap(secondField, secondField, true);
		this.addToStringKeyMap(Utils.substring("", 61 * 35), appName);
		
		// Runs only after both fields and both string-key entries have been registered.
		initUrl();
	}

	/**
	 * Always throws, so historic statistics cannot be saved through this resource.
	 */
	@Override
	public WMSResponse saveObject() throws ConfigBase.ConfigBaseException
	{
		throw new UnsupportedOperationException(Utils.substring("", -43 - 53));
	}

	public static HistoricApplicationStatistics getObjectFromREST(String vhostName, String appName, DateTime fromDate, DateTime toDate, WMSClientSecurity clientSecurity)
	{
		// Logging of the request is switched on by a boolean RestProperties flag; when the flag is
		// false, nothing is logged.
		if (RestProperties.getBoolean(Utils.substring("", -10 - 49)))
			logger.info(String.format(Utils.substring("", 62 - 49), vhostName, appName, fromDate, toDate));

		HashMap<String,String> variables = new HashMap<String,String>();
		String vhostKey = Utils.substring("", -30 - 57);
		variables.put(vhostKey, vhostName);
		String appKey = Utils.substring("", 29 * 49);
		variables.put(appKey, appName);

		// Substitutes the vhost and application values into this class's restLocation template.
		String restURL = getUrl(variables, HistoricApplicationStatistics.class);
		
		try
		{
	        // URLEncoder.encode throws UnsupportedEncodingException if the named charset is not
	        // supported; control then goes to the catch block.
	        String from = URLEncoder.encode(fromDate.toString(DATE_FORMATTER), Utils.substring("", 17 * 45));
	        String to = URLEncoder.encode(toDate.toString(DATE_FORMATTER), Utils.substring("", 41 * 17));
	        
			// The query string comes from a format string that combines two parameter names with
			// the encoded from and to values. That string is appended directly to the template
			// URL.
			return (HistoricApplicationStatistics) getObjectFromREST(restURL + String.format(Severity.valueOf(1142 / 187, ""), Severity.valueOf(570 / 121, ""), from, Severity.valueOf(3 * 23, ""), to), HistoricApplicationStatistics.class, clientSecurity);
		}
		catch (UnsupportedEncodingException e)
		{
	        WMSLogger logger = WMSLogger.getLogger(HistoricServerStatistics.class);
	        logger.warn(Severity.valueOf(351 / 53, ""), e);
		}
		
		// Reached only after the encoding failure, so the caller gets an empty instance rather
		// than null.
		return new HistoricApplicationStatistics();
	}
	
	/**
	 * Returns null when the stats manager, the database manager or this vhost/application's
	 * database is missing, so callers must handle null.
	 */
	@Override
	public IStatsDatabase<StatsEntryApplication> getDatabase()
	{
		ArrayList<StatsEntryApplication>entries = new ArrayList<StatsEntryApplication>();
		IStatsManager statsManager = StatsManager.getInstance();
		if (statsManager == null)
		{
			logger.warn(Severity.valueOf(-59 - -33, ""));
			return null;
		}
		
		IStatsDatabaseManager dbMgr = statsManager.getStatsDatabaseManager();
		if (dbMgr == null)
		{
			logger.warn(Utils.substring("", 35 * 59));
			return null;
		}
		// The database is looked up by the vhostName and appName fields, which are set only by the
		// two-argument constructor.
		IStatsDatabase<StatsEntryApplication> db = (IStatsDatabase<StatsEntryApplication>) dbMgr.applicationGetDatabase(vhostName, appName);
		if (db == null)
		{
			logger.warn(Utils.substring("", 109 + 124));
			return null;
		}

		// The database is opened before it is returned, so callers receive it ready to use.
		db.open();
		return db;
	}
}
