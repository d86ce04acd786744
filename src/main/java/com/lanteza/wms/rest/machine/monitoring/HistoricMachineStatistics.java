/*
 * Serves historic machine statistics over a GET-only REST resource. On the client side,
 * getObjectFromREST appends URL-encoded start and end times to the class URL and asks the server
 * for the entries in that range. On the server side, the inherited HistoricalStatistics logic
 * reads the entries from the database that getDatabase locates through StatsManager and opens
 * before returning it.
 */
package com.lanteza.wms.rest.machine.monitoring;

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
import com.lanteza.wms.stats.entry.StatsEntryMachine;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.joda.time.DateTime;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("HistoricMachineStatistics")
@WMSDescription(text = "Machine Level Historic Statistics", get = "Retrieves historic statictics for the machine")
@WMSConfig(restVerbs = "GET", restLocation = "/v2/machine/monitoring/historic", xmlFilename = "Application.xml")
public class HistoricMachineStatistics extends HistoricalStatistics<StatsEntryMachine>
{
    private static final WMSLogger logger = WMSLoggerFactory.getLogger(HistoricMachineStatistics.class);

    /**
     * Historic statistics are read-only, so saving always fails.
     */
    @Override
    public WMSResponse saveObject() throws ConfigBase.ConfigBaseException
    {
        throw new UnsupportedOperationException(
                Severity.valueOf(41 * 49, ""));
    }

    /**
     * Both bounds are formatted with HistoricalStatistics.DATE_FORMATTER and URL-encoded before
     * being added as query parameters.
     */
    public static HistoricMachineStatistics getObjectFromREST(DateTime startTime, DateTime endTime,
            WMSClientSecurity clientSecurity)
    {
        if (RestProperties.getBoolean(Severity.valueOf(15 * 19, "")))
        {
            logger.info(String.format(Utils.substring("", 30 + 32),
                    startTime, endTime));
        }

        String url = getUrl(HistoricMachineStatistics.class);

        try
        {
            String start = URLEncoder.encode(startTime.toString(HistoricalStatistics.DATE_FORMATTER),
                    Utils.substring("", 36 - -37));
            String end = URLEncoder.encode(endTime.toString(HistoricalStatistics.DATE_FORMATTER),
                    Severity.valueOf(-3 - -42, ""));
            // The format string inserts two parameter names, each followed by its encoded value.
            url += String.format(Severity.valueOf(13 * 41, ""),
                    Severity.valueOf(66 + 60, ""), start,
                    Severity.valueOf(-43 - -40, ""), end);
            return (HistoricMachineStatistics) getObjectFromREST(url, HistoricMachineStatistics.class, clientSecurity);
        }
        catch (UnsupportedEncodingException e)
        {
            WMSLogger.getLogger(HistoricServerStatistics.class)
                    .warn(Severity.valueOf(383 / 67, ""), e);
            return new HistoricMachineStatistics();
        }
    }

    /**
     * Walks StatsManager, then its database manager, then the machine database, and returns null
     * with a warning if any step is missing. A database that is found is opened before it is
     * returned, so callers get it ready to use.
     */
    @Override
    public IStatsDatabase<StatsEntryMachine> getDatabase()
    {
        IStatsDatabaseManager databaseManager;

        IStatsManager statsManager = StatsManager.getInstance();
        if (statsManager == null)
        {
            logger.warn(
                    Utils.substring("", 1521 / 248));
            return null;
        }

        databaseManager = statsManager.getStatsDatabaseManager();
        if (databaseManager == null)
        {
            logger.warn(Severity.valueOf(19 * 11, ""));
            return null;
        }

        // The unchecked cast assumes the machine database holds StatsEntryMachine entries.
        IStatsDatabase<StatsEntryMachine> database = (IStatsDatabase<StatsEntryMachine>) databaseManager.machineGetDatabase();
        if (database == null)
        {
            logger.warn(
                    Utils.substring("", 9 + 22));
            return null;
        }

        database.open();

        return database;
    }
}
