package com.lanteza.wms.dvr;

import java.util.List;

public interface IDvrTimeMap extends IDvrChannelManifest
{
	List<TimeMapRecord> getTimeMap();
	List<DvrManifestTimeMapEntry> getTimeMapEntries();
	List<DvrManifestTimeMapEntry> getTimeMapEntries(long timoutSec);
	List<DvrManifestTimeMapEntry> getTimeMapEntries(long timemapPeriod, long size);
	long utcToDvr(long utcTimecode);
	long mapUTCToClosestUTC(long utcTimecode);
	/**
	 * DvrTimeScaleUtils calls this only with positive times, and never for DVR_TIME.
	 */
	long toDvr(long timecode, IDvrConstants.DvrTimeScale timeScale);
	long ptToDvr(long packetTimecode);
	long dvrToUtc(long dvrTime);
	boolean containsTime(long timeCode, IDvrConstants.DvrTimeScale timeType);
	long dvrToPt(long dvrTime);
}
