package com.lanteza.wms.dvr.mbr;

import java.util.Collection;
import java.util.List;

import com.lanteza.wms.dvr.DvrTimeMap;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.TimeMapRecord;

/** Helpers of the multi-bitrate alignment. */
public class DvrMbrUtils
{
	/**
	 * The time line the bitrates of a stream are aligned on: packet time when all of them share the same
	 * packet time resets (their time maps hold the same packet timecodes), else utc time.
	 */
	public static IDvrConstants.DvrTimeScale chooseAlignmentTimeScale(Collection<IDvrStreamStore> stores)
	{
		// The first store with a time map is the reference, and stores without a manifest or time
		// map are skipped. With fewer than two time maps the answer is packet time. Only packet
		// timecodes are compared, index by index: [0, 50000] and [0, 50000] give packet time, and
		// [0] and [0, 30000] give utc time.
		List<TimeMapRecord> reference = null;
		if (stores != null)
		{
			for (IDvrStreamStore store : stores)
			{
				IDvrManifest manifest = store == null ? null : store.getManifest();
				DvrTimeMap timeMap = manifest == null ? null : manifest.getTimeMap();
				if (timeMap == null)
					continue;
				List<TimeMapRecord> records = timeMap.getTimeMap();
				if (reference == null)
				{
					reference = records;
					continue;
				}
				if (records.size() != reference.size())
					return IDvrConstants.DvrTimeScale.UTC_TIME;
				for (int i = 0; i < records.size(); i++)
				{
					if (records.get(i).packetTimecode != reference.get(i).packetTimecode)
						return IDvrConstants.DvrTimeScale.UTC_TIME;
				}
			}
		}
		return IDvrConstants.DvrTimeScale.PACKET_TIME;
	}
}
