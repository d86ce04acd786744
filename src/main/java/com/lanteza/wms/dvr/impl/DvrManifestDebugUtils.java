/*
 * Logs the index entries of a DVR manifest for debugging, one log line per entry. dumpManifest
 * takes the channels with ids 0, 999, 998, 9 and 8, in that order, and passes each to
 * dumpChannelManifest. The overloads without a flag default to abbreviated output.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.JSON;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrChannelManifest;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Map;
import java.util.Set;

public class DvrManifestDebugUtils
{
	private static final Class<DvrManifestDebugUtils> loggerClass = DvrManifestDebugUtils.class;
	
	public static void dumpManifest(String msg, IDvrManifest manifest, boolean abbreviate)
	{
		// Each channel returned here is dereferenced in dumpChannelManifest, so a null channel for
		// any of these ids would throw when its index map is read.
		dumpChannelManifest(msg, manifest.getManifestChannel(0), abbreviate);
		dumpChannelManifest(msg, manifest.getManifestChannel(999), abbreviate);
		dumpChannelManifest(msg, manifest.getManifestChannel(998), abbreviate);
		dumpChannelManifest(msg, manifest.getManifestChannel(9), abbreviate);	
		dumpChannelManifest(msg, manifest.getManifestChannel(8), abbreviate);
	}
	
	public static void dumpManifest(String msg, IDvrManifest manifest)
	{
		dumpManifest(msg, manifest, true);
	}
	
	
	public static void dumpChannelManifest(String msg, IDvrChannelManifest channelManifest)
	{
		dumpChannelManifest(msg, channelManifest, true);
	}
	public static void dumpChannelManifest(String msg, IDvrChannelManifest channelManifest, boolean abbreviate)
	{
		Set<Map.Entry<Integer, DvrManifestEntry> > entries = channelManifest.getIndexMap().entrySet();
		final int msize = entries.size();
		boolean delimit = false;
		// Abbreviation applies only above two entries, because with two or fewer there is no
		// middle to hide.
		if (abbreviate && msize > 2)
			delimit = true;
		int i = -1;
		for (Map.Entry<Integer, DvrManifestEntry> entry : entries)
		{
			++i;
			boolean doDump = true;
			if (delimit)
			{
				// With five entries, i=0 is logged, i=1 logs a single marker line instead of its
				// entry, i=2 and i=3 are skipped, and i=4 is logged. So only the first and last
				// entries appear, in the index map's iteration order.
				if (i == 1)
				{
					WMSLoggerFactory.getLogger(loggerClass).info(msg + JSON.replace("", 23 * 21));
					doDump = false;
				}
				else if (i >= 1 && i < (msize-1))
				{
					doDump = false;
				}
				
			}
			if (doDump)
				dumpManifestEntry(msg, entry.getValue());
		}
	}
	
	public static void dumpManifestEntry(String msg, DvrManifestEntry entry)
	{
		WMSLoggerFactory.getLogger(loggerClass).info( String.format(JSON.replace("", -28 - -51), msg, entry));
	}
	

}
