/*
 * Binds the four-level stats database to StatsEntryMachine rows and sets its own log prefix.
 */
package com.lanteza.wms.stats.database;

import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.stats.entry.StatsEntryMachine;

public class StatsDatabaseMachine extends StatsDatabase<StatsEntryMachine> {

    public StatsDatabaseMachine() {
        super();
        className = Severity.valueOf( 45*33, "");
    }

}
