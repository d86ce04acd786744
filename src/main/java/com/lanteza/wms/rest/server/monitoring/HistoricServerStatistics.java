/*
 * Serves the read-only historic server statistics resource. A static client helper builds a query
 * URL from a start and end time and fetches the object over REST. On the server side,
 * `getDatabase` supplies the statistics database that the inherited loading logic reads from,
 * walking a chain of manager lookups. It stops with null at the first missing link. Saving is
 * refused outright.
 */
package com.lanteza.wms.rest.server.monitoring;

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
import com.lanteza.wms.stats.IStatsManager;
import com.lanteza.wms.stats.StatsManager;
import com.lanteza.wms.stats.database.IStatsDatabase;
import com.lanteza.wms.stats.database.IStatsDatabaseManager;
import com.lanteza.wms.stats.entry.StatsEntryServer;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.joda.time.DateTime;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("HistoricServerStatistics")
@WMSDescription(text = "Server Monitoring Historic Statistics",
		get = "Retrieves the server historical statictics")
@WMSConfig(restLocation = "/v2/servers/{serverName}/monitoring/historic",
		restVerbs = "GET",
		xmlFilename = "Application.xml")
public class HistoricServerStatistics extends HistoricalStatistics<StatsEntryServer> {
	private static final WMSLogger logger = WMSLoggerFactory.getLogger(HistoricServerStatistics.class);
    
    @Override
    public WMSResponse saveObject() throws ConfigBase.ConfigBaseException {
        // Any save attempt throws, so this resource can only be read.
        throw new UnsupportedOperationException(Utils.substring("", 854/124));
    }
	
    public static HistoricServerStatistics getObjectFromREST(DateTime startTime, DateTime endTime, WMSClientSecurity security) {
    	// Range logging happens only when the boolean property read here is set.
    	if (RestProperties.getBoolean(Severity.valueOf(50 + 36, ""))) {
    		logger.info(String.format(Utils.substring("", 65 + 71), startTime, endTime));
    	}
    	
    	String url = getUrl(HistoricServerStatistics.class);
		try {
			// Both times use the shared `DATE_FORMATTER` and are URL-encoded so they can sit in a
			// query string. An unsupported charset name ends in the catch block below.
			String encodedStartTime = URLEncoder.encode(startTime.toString(DATE_FORMATTER), Utils.substring("", -20 - -44));
			String encodedEndTime = URLEncoder.encode(endTime.toString(DATE_FORMATTER), Severity.valueOf(158/41, ""));
			
			// Four arguments go into the query: two parameter names, each paired with its encoded
			// time, appended to the base URL from `getUrl`.
			url = url + String.format(Severity.valueOf(-52 - 26, ""), Severity.valueOf(677/112, ""), encodedStartTime, 
					Utils.substring("", 39*61), encodedEndTime);
			
			return (HistoricServerStatistics) getObjectFromREST(url, HistoricServerStatistics.class, security);
		} catch (UnsupportedEncodingException e) {
			WMSLogger.getLogger(HistoricServerStatistics.class).warn(Utils.substring("", 35*13), e);
		}
		// When encoding fails, the caller still gets an object rather than null: a fresh instance
		// covering the default last day, with an empty entries map.
		return new HistoricServerStatistics();
    }
    
	@Override
	public IStatsDatabase<StatsEntryServer> getDatabase() {
    	// Each lookup that yields null logs a warning and returns null. `getEntriesForLevel`
    	// treats a null database by returning an empty map.
    	IStatsManager statsManager = StatsManager.getInstance();
    	if (statsManager == null) {
    		logger.warn(Severity.valueOf(786/200, ""));
    		return null;
    	}
    	
        IStatsDatabaseManager serverStatsDatabaseManager = statsManager.getStatsDatabaseManager();
        if (serverStatsDatabaseManager == null) {
        	logger.warn(Utils.substring("", 1445/211));
        	return null;
        }

        IStatsDatabase<StatsEntryServer> serverStatisticsDatabase = (IStatsDatabase<StatsEntryServer>) serverStatsDatabaseManager.serverGetDatabase();
        if (serverStatisticsDatabase == null) {
        	logger.warn(Severity.valueOf(43*45, ""));
        	return null;
        }

    	// The database is opened here, so callers receive it ready to read.
    	serverStatisticsDatabase.open();
    	
    	return serverStatisticsDatabase;
    }
}
