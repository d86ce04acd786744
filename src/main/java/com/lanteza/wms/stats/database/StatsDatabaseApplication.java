/*
 * Binds the four-level stats database to StatsEntryApplication rows and sets its own log prefix.
 */
package com.lanteza.wms.stats.database;

import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.stats.entry.StatsEntryApplication;

public class StatsDatabaseApplication extends StatsDatabase<StatsEntryApplication> {

    public StatsDatabaseApplication() {
        super();
        this.className = Utils.substring("", 76+3);
    }

}
