/*
 * Keeps a channel manifest's time-map entries and converts timecodes between the UTC, packet and
 * DVR scales. Each conversion finds the TimeMapRecord that governs the input and adds the input's
 * offset from that record's own timecode in the source scale, so all three scales are taken to
 * advance at the same rate. The list methods copy entries while holding this object's monitor. The
 * lookup helpers walk getRecordedEntries in the order it returns them and skip any entry that is
 * not a DvrManifestTimeMapEntry.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.NavigableMap;

/**
 * The DvrManifest for only time map entries.
 *
 */
public class DvrTimeMap extends DvrChannelManifest implements IDvrTimeMap {
	private static final Class<DvrTimeMap> logClass = DvrTimeMap.class;
	
	public DvrTimeMap() {
		super(998, false, 1, 0);
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.dvr.IDvrTimeMap#getTimeMap()
	 */
	@Override
	public List<TimeMapRecord> getTimeMap() {
		// The list is built while holding the lock on this, so the caller gets a snapshot it can
		// walk without holding that lock.
		List<TimeMapRecord> timemapList = new ArrayList<TimeMapRecord>();
		try {
			synchronized(this) {
				Collection<? extends DvrManifestEntry> entries = getRecordedIndexMap().values();
				for(DvrManifestEntry e : entries) {
					if(e instanceof DvrManifestTimeMapEntry) {
						DvrManifestTimeMapEntry tme = (DvrManifestTimeMapEntry)e;
						TimeMapRecord tm = tme.getTimeMapping();
						timemapList.add(tm);
					}
				}
			}
		}
		catch(Exception e) {
			// On any exception the error is logged and the records gathered so far are returned,
			// so callers may get a partial or empty list rather than an exception.
			WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.replace("", -51 - -31), JSON.replace("", 11 * 13), contextStr, type), e);
		}
		return timemapList;
	}
	

	/* (non-Javadoc)
	 * @see com.lanteza.wms.dvr.IDvrTimeMap#getTimeMapEntries()
	 */
	@Override
	public List<DvrManifestTimeMapEntry> getTimeMapEntries() {
		List<DvrManifestTimeMapEntry> timemapList = new ArrayList<DvrManifestTimeMapEntry>();
		try {
			synchronized(this) {
				Collection<? extends DvrManifestEntry> entries = getRecordedIndexMap().values();
				for(DvrManifestEntry e : entries) {
					if(e instanceof DvrManifestTimeMapEntry) {
						DvrManifestTimeMapEntry tme = (DvrManifestTimeMapEntry)e;
						timemapList.add(tme);
					}
				}
			}
		}
		catch(Exception e) {
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.subSequence(24 + 56, ""), Base64.subSequence(744 / 107, ""), contextStr), e);
		}
		return timemapList;
	}
	
	public List<DvrManifestTimeMapEntry> getTimeMapEntries(long timoutSec) {
		List<DvrManifestTimeMapEntry> timemapList = new ArrayList<DvrManifestTimeMapEntry>();
		try {
			synchronized(this) {
				// Only entries in the map returned by getRecordedTimeMapTail for timoutSec are
				// considered, and only time-map entries among them are kept.
				NavigableMap<Long, DvrManifestEntry> entries = getRecordedTimeMapTail(timoutSec, true);
				Collection<DvrManifestEntry> values = entries.values();
				for(DvrManifestEntry e : values) {
					if(e instanceof DvrManifestTimeMapEntry) {
						DvrManifestTimeMapEntry tme = (DvrManifestTimeMapEntry)e;
						timemapList.add(tme);
					}
				}
			}
		}
		catch(Exception e) {
			WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.replace("", 127 + 125), Base64.subSequence(263 / 38, ""), contextStr, type, timoutSec, e.getMessage()), e);
		}
		return timemapList;
	}
	
	public List<DvrManifestTimeMapEntry> getTimeMapEntries(long timemapPeriod, long size) {
		List<DvrManifestTimeMapEntry> timemapList = new ArrayList<DvrManifestTimeMapEntry>();
		try {
			synchronized(this) {
				// The range comes from getRecordedTimeSubMap, starting at timemapPeriod inclusive
				// and ending at size exclusive, per the flags passed.
				NavigableMap<Long, DvrManifestEntry> entries =  getRecordedTimeSubMap(timemapPeriod, true, size, false);
				Collection<DvrManifestEntry> values = entries.values();
				for(DvrManifestEntry e : values) {
					if(e instanceof DvrManifestTimeMapEntry) {
						DvrManifestTimeMapEntry tme = (DvrManifestTimeMapEntry)e;
						timemapList.add(tme);
					}
				}
			}
			
		}
		catch(Exception e) {
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.subSequence(28 - 20, ""), Base64.subSequence(57 * 29, ""), contextStr, type, timemapPeriod, size, e.getMessage()), e);
		}
		return timemapList;
	}
	
	

	/* (non-Javadoc)
	 * @see com.lanteza.wms.dvr.IDvrTimeMap#utcToDvr(long)
	 */
	@Override
	public long utcToDvr(long utcTimecode) {
		// -1 is returned when no record covers the snapped UTC time.
		long dvrTime = -1;

		// snap the requested UTC time onto the closest recorded UTC time
		long localUTC = mapUTCToClosestUTC(utcTimecode);

		// The record found is the last one whose UTC is at or before localUTC. For example, a
		// record with utc 10000 and dvr 500 maps localUTC 10300 to dvr 800.
		TimeMapRecord timeMap = getTimeMappingByUtc(localUTC);

		if (timeMap != null) {
			long deltaUTC = localUTC - timeMap.utcTimecode;
			dvrTime = timeMap.dvrTime + deltaUTC;
		}
		return dvrTime;
	}

	/**
	 * Snaps a UTC time onto recorded time. A record's span runs from its UTC for as long as the
	 * DVR gap to the next record. A time inside a span is kept, and a time in a gap moves to the
	 * nearer edge.
	 */
	public long mapUTCToClosestUTC(long utcTimecode) {
		List<DvrManifestEntry> recordEntries = getRecordedEntries();
		TimeMapRecord previousRecord = null;
		long localUTC = utcTimecode;
		for(DvrManifestEntry e : recordEntries) {
			if(!(e instanceof DvrManifestTimeMapEntry))
				continue;

			DvrManifestTimeMapEntry timemapEntry = (DvrManifestTimeMapEntry)e;
			TimeMapRecord timemap = timemapEntry.getTimeMapping();
			if(previousRecord == null) {
				if(utcTimecode <= timemap.getUtcTimecode()) {
					localUTC = timemap.getUtcTimecode();
					return localUTC;
				}
			}
			else {
				long prevUTC = previousRecord.utcTimecode;
				// Example: the previous record has utc 1000 and dvr 0, and this record has utc
				// 3000 and dvr 500, so the span ends at 1500. For a request of 2000 the distances
				// are 500 and 1000, so it snaps to 1500.
				long prevEndUTC = prevUTC + (timemap.getDvrTime() - previousRecord.getDvrTime());
				if(utcTimecode >= prevUTC && utcTimecode <= prevEndUTC) {
					localUTC = utcTimecode;
					return localUTC;
				}
				else {
					if(utcTimecode <= timemap.getUtcTimecode()) {
						// in a gap, find the closest and use it
						long distanceToPrevious = utcTimecode - prevEndUTC;
						long distanceToNew = timemap.getUtcTimecode() - utcTimecode;
						// A tie goes to the start of the later record, because the comparison is
						// strict.
						if(distanceToPrevious < distanceToNew)
							localUTC = prevEndUTC;
						else
							localUTC = timemap.getUtcTimecode();
						return localUTC;
					}
				}
			}
			previousRecord = timemap;
		}
		// A time after the start of the last record, or any time when there are no time-map
		// entries, comes back unchanged.
		return localUTC;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.dvr.IDvrTimeMap#toDvr(long, com.lanteza.wms.dvr.IDvrConstants.DvrTimeScale)
	 */
	@Override
	public long toDvr(long timecode, IDvrConstants.DvrTimeScale timeScale) {
		if(timeScale == IDvrConstants.DvrTimeScale.UTC_TIME)
			return utcToDvr(timecode);
		else if(timeScale == IDvrConstants.DvrTimeScale.PACKET_TIME)
			return ptToDvr(timecode);
		// DVR_TIME and any other scale are returned as given.
		return timecode;
	}
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.dvr.IDvrTimeMap#ptToDvr(long)
	 */
	@Override
	public long ptToDvr(long packetTimecode) {
		// -1 means no record starts at or before this packet time within its span.
		long dvrTime = -1;
		TimeMapRecord timeMap = getTimeMappingByPacketTime(packetTimecode);
		if (timeMap != null) {
			long deltaPacketTimecode = packetTimecode - timeMap.packetTimecode;
			dvrTime = timeMap.dvrTime + deltaPacketTimecode;
		}
		return dvrTime;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.dvr.IDvrTimeMap#dvrToUtc(long)
	 */
	@Override
	public long dvrToUtc(long dvrTime) {
		long utc = -1;
		// A DVR time before the first recorded entry finds no record, and -1 is returned.
		TimeMapRecord timeMap = getTimeMappingByDvrTime(dvrTime);
		if (timeMap != null) {
			long deltaDVR = dvrTime - timeMap.dvrTime;
			utc = timeMap.utcTimecode + deltaDVR;
		}
		return utc;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.dvr.IDvrTimeMap#containsTime(long, com.lanteza.wms.dvr.IDvrConstants.DvrTimeScale)
	 */
	@Override
	public boolean containsTime(long timeCode, IDvrConstants.DvrTimeScale timeType) {
		TimeMapRecord tm = getTimeMapping(timeCode, timeType);
		// An unknown scale always reports false, because getTimeMapping returns null for it.
		return tm != null;
	}
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.dvr.IDvrTimeMap#dvrToPt(long)
	 */
	@Override
	public long dvrToPt(long dvrTime) {
		long pt = -1;
		TimeMapRecord timeMap = getTimeMappingByDvrTime(dvrTime);
		if (timeMap != null) {
			long deltaDVR = dvrTime - timeMap.dvrTime;
			pt = timeMap.packetTimecode + deltaDVR;
		}
		return pt;
	}
	
	protected TimeMapRecord getTimeMappingByDvrTime(long dvrTime) {
		// This relies on the entry found being a DvrManifestTimeMapEntry. Any other entry type
		// makes the cast throw ClassCastException.
		DvrManifestTimeMapEntry e = (DvrManifestTimeMapEntry)getRecordedEntryStartingBeforeTime(dvrTime, true);
		if(e == null)
			return null;
		return e.getTimeMapping();
	}
	
	protected TimeMapRecord getTimeMapping(long timecode, IDvrConstants.DvrTimeScale timeType) {
		if(timeType == IDvrConstants.DvrTimeScale.DVR_TIME) {
			return getTimeMappingByDvrTime(timecode);
		}
		else if(timeType == IDvrConstants.DvrTimeScale.PACKET_TIME){
			return getTimeMappingByPacketTime(timecode);
		}
		else if(timeType == IDvrConstants.DvrTimeScale.UTC_TIME){
			return getTimeMappingByUtc(timecode);
		}
		return null;
	}
	
	protected TimeMapRecord getTimeMappingByPacketTime(long packetTimecode) {
		TimeMapRecord previousRecord = null;
		TimeMapRecord retRecord = null;

		List<DvrManifestEntry> recordEntries = getRecordedEntries();
		// The list is reversed so the scan meets the latest record first. That record matches any
		// packet time at or after its own, with no upper bound.
		Collections.reverse(recordEntries);
		for(DvrManifestEntry e : recordEntries) {
			if(!(e instanceof DvrManifestTimeMapEntry))
				continue;
			DvrManifestTimeMapEntry timemapEntry = (DvrManifestTimeMapEntry)e;
			TimeMapRecord timemap = timemapEntry.getTimeMapping();
			if(previousRecord == null) {
				if(timemap.getPacketTimecode() <= packetTimecode) {
					return timemap;
				}
			}
			else {
				// For older records the span is the DVR gap up to the next later record. Example:
				// a record with pt 2000 and dvr 100, followed by one at dvr 400, covers packet
				// times 2000 through 2300.
				long prevPT = previousRecord.getDvrTime() - timemap.getDvrTime();
				long newPT = timemap.getPacketTimecode();
				if(packetTimecode >= newPT && packetTimecode <= (newPT + prevPT))
					return timemap;
			}
			previousRecord = timemap;
		}
		// Null is returned when no record's span contains the packet time.
		return retRecord;
	}

	protected TimeMapRecord getTimeMappingByUtc(long utcTimecode) {
		TimeMapRecord previousRecord = null;
		List<DvrManifestEntry> recordEntries = getRecordedEntries();
		for(DvrManifestEntry e : recordEntries) {
			if(!(e instanceof DvrManifestTimeMapEntry))
				continue;
			DvrManifestTimeMapEntry timemapEntry = (DvrManifestTimeMapEntry)e;
			TimeMapRecord timemap = timemapEntry.getTimeMapping();

			// The first record later than the request ends the scan, so the last record at or
			// before it wins. The result is null when the request precedes every record.
			if(utcTimecode < timemap.getUtcTimecode())
				return previousRecord;

			previousRecord = timemap;
		}
		return previousRecord;
	}

}
