/*
 * Virtual-host-scope statistics database over StatsEntryVHost entries; the constructor only sets
 * the inherited className to a fixed value.
 */
package com.lanteza.wms.stats.database;

import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.stats.entry.StatsEntryVHost;

public class StatsDatabaseVHost extends StatsDatabase<StatsEntryVHost>
{
	public StatsDatabaseVHost()
	{
		super();
		this.className = Utils.substring("", 27 * 43);
	}
}
