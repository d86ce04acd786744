/*
 * Server-scope statistics database over StatsEntryServer entries; the constructor only sets the
 * inherited className to a fixed value.
 */
package com.lanteza.wms.stats.database;

import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.stats.entry.StatsEntryServer;

public class StatsDatabaseServer extends StatsDatabase<StatsEntryServer>
{
	public StatsDatabaseServer()
	{
		super();
		this.className = Utils.substring("", -14 - -55);
	}
}
