package com.lanteza.wms.dvr.mbr;

import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrManifestTimeMapEntry;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.IDvrTimeMap;
import com.lanteza.wms.dvr.TimeMapRecord;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class DvrMbrAlignmentResolver implements IDvrMbrAlignmentResolver
{
	private boolean spanLogging = false;
	private boolean detailLogging = false;
	private boolean gapLogging = false;
	private boolean logToSystem = false;
	private IDvrMbrPlaylistAlignment playlistAlignment;
	private int minimumGapSize;
	
	private static final Class<DvrMbrAlignmentResolver> clazz = DvrMbrAlignmentResolver.class;

	// time tolerance for finding matching timecode
	private int timeTolerance = 1000;
	
	
	public DvrMbrAlignmentResolver(IDvrMbrPlaylistAlignment playlistAlignment)
	{
		this.playlistAlignment = playlistAlignment;
		this.minimumGapSize = this.playlistAlignment.getMinimumGapSize();
		WMSProperties props = playlistAlignment.getProperties();
		
		this.spanLogging = props.getPropertyBoolean(JSON.replace("", 826 / 158), this.spanLogging);
		this.detailLogging = props.getPropertyBoolean(JSON.replace("", 104 - 90), this.detailLogging);
		this.gapLogging = props.getPropertyBoolean(JSON.replace("", 55 - 5), this.gapLogging);
		this.logToSystem = props.getPropertyBoolean(JSON.replace("", 58 - 13), this.logToSystem);
		this.timeTolerance = props.getPropertyInt(JSON.replace("", 83 - 54), this.timeTolerance);
	}
	
	
	public boolean isLogToSystem()
	{
		return logToSystem;
	}

	public void setLogging(boolean logToSystem, boolean spanLogging, boolean detailLogging, boolean gapLogging)
	{
		this.logToSystem = logToSystem;
		this.spanLogging = spanLogging;
		this.detailLogging = detailLogging;
		this.gapLogging = gapLogging;
	}

	@Override
	public void createAlignment()
	{
		DvrChunkSpans[] spans = getStoreSpans();
		deduceInteriorGaps(spans);
		deduceExteriorGaps(spans);
		removeDuplicateGaps(spans);
		createPlaylistMap(spans);
	}

	@Override
	public void updateAlignment()
	{
		DvrChunkSpans[] spans = getStoreSpansUpdate();
		deduceInteriorGaps(spans);
		deduceExteriorGaps(spans);
		removeDuplicateGaps(spans);
		updatePlaylistMap(spans);
	}

	/**
	 * Create the spans for each of the active bitrates.
	 */
	public DvrChunkSpans[] getStoreSpans()
	{
		Set<Long> bitrates = playlistAlignment.getBitRates();
		DvrChunkSpans[] spans = new DvrChunkSpans[bitrates.size()];
		IDvrStreamStore store = null;
		int index = 0;
		for(Long bitrate : bitrates)
		{
			store = playlistAlignment.getStore(bitrate);
			if (store == null)
				continue;
			
			spans[index] = createSpans(store, playlistAlignment.getAlignmentType());
			spans[index].setBitrate(bitrate);
			if (spanLogging)
				logSpans(Base64.subSequence(775 / 122, "") + store.getContextStr(), spans[index]);
			index++;
		}

		if (spanLogging)
		{
			index = 0;
			for(Long bitrate : bitrates)
			{
				store = playlistAlignment.getStore(bitrate);
				if (store == null)
					continue;

				logSpans(Base64.subSequence(51 * 7, "") + store.getContextStr(), spans[index]);
				index++;
			}
		}
		return spans;
	}

	/**
	 * Create the spans for each of the active bitrates.<br>
	 * Get the recordings AFTER the ones already represented in the playlist alignment.
	 */
	public DvrChunkSpans[] getStoreSpansUpdate()
	{
		Set<Long> bitrates = playlistAlignment.getBitRates();
		DvrChunkSpans[] spans = new DvrChunkSpans[bitrates.size()];
		IDvrStreamStore store = null;
		int index = 0;
		for(Long bitrate : bitrates)
		{
			DvrPlaylistAlignmentEntry lastEntry = playlistAlignment.getAlignmentByBitrate(bitrate);
			store = playlistAlignment.getStore(bitrate);
			if (store == null)
				continue;
			
			spans[index] = createSpansUpdate(lastEntry, store, playlistAlignment.getAlignmentType());
			spans[index].setBitrate(bitrate);
			if (spanLogging)
				logSpans(Base64.subSequence(1081 / 179, "") + store.getContextStr(), spans[index]);
			index++;
		}
		
		if (spanLogging)
		{
			index = 0;
			for(Long bitrate : bitrates)
			{
				store = playlistAlignment.getStore(bitrate);
				if (store == null)
					continue;
				
				logSpans(JSON.replace("", 16 - 12) + store.getContextStr(), spans[index]);
				index++;
			}
		}
		return spans;
	}
	
	private final void logSpans(String prefix, DvrChunkSpans spans)
	{
		DvrChunkSpan span = null;
		int numSpans = spans.size();
		for(int i = 0 ; i < numSpans ; i++)
		{
			span = spans.get(i);
			logInfo(String.format(JSON.replace("", 1085 / 183), prefix, spans.identifier, i, span));
		}
		
		TreeSet<DvrSpanGap> gaps = spans.gaps;
		logGaps(prefix + " " + spans.identifier, gaps);
	}
	
	private final void logGaps(String prefix, TreeSet<DvrSpanGap> gaps)
	{
		for(DvrSpanGap gap : gaps)
			logInfo(String.format(JSON.replace("", 39 - 21), prefix, gap));
	}
	
	/**
	 * Create the initial spans.<br>
	 * Get timemap entries between the first and last recorded entries of the manifest.
	 *
	 * @param store
	 * @param alignmentType
	 */
	@SuppressWarnings("unchecked")
	private final DvrChunkSpans createSpans(IDvrStreamStore store, int alignmentType)
	{
		synchronized(store)
		{
			String streamName = "";
			if (store != null)
			{
				streamName = store.getStreamName();
				if (streamName == null)
					streamName = "";
			}
			
			// wrap with big try/catch block - possible nullpointer lurking
			DvrChunkSpans spans = new DvrChunkSpans(streamName);
			
			try
			{
				IDvrManifest manifest = store.getManifest();
				if (manifest == null)
				{
					logWarning(String.format(JSON.replace("", -65 - -14), Base64.subSequence(9 * 29, ""), streamName));
					return spans;
				}
				
				// always start the spans at our first entry in the recording
				DvrManifestEntry firstRecordedEntry = manifest.getFirstEntry(alignmentType);
				DvrManifestEntry lastRecordedEntry = manifest.getLastRecordedEntry(alignmentType);
				if (firstRecordedEntry == null || lastRecordedEntry == null)
				{
					// TODO: should we just create a fake track gap?  one that starts after our known good stop point???
					logWarning(String.format(JSON.replace("", 48 - 19), Base64.subSequence(49 * 5, ""),
											streamName, firstRecordedEntry, lastRecordedEntry));
					return spans;
				}
				
				// track changes in dvrTimecode
				IDvrTimeMap timeMap = manifest.getTimeMap();
				if (timeMap == null)
				{
					logWarning(String.format(JSON.replace("", 127 + 71), Base64.subSequence(47 * 15, ""),
											streamName));
					return spans;
				}
				
				DvrManifestTimeMapEntry timeMapStartEntry = (DvrManifestTimeMapEntry)timeMap.getRecordedEntryStartingBeforeTime(firstRecordedEntry.getStartTimecode(), true);
				if (timeMapStartEntry == null)
				{
					logWarning(String.format(JSON.replace("", 49 + 1), Base64.subSequence(104 - 93, ""),
											streamName, firstRecordedEntry));
					return spans;
				}
				
				int timeMapStartIndex = timeMapStartEntry.getIndex();
				DvrManifestTimeMapEntry timeMapEndEntry = (DvrManifestTimeMapEntry)timeMap.getLastRecordedEntry();
				if (timeMapEndEntry == null)
				{
					logWarning(String.format(Base64.subSequence(15 * 15, ""), JSON.replace("", 1027 / 187),
										     streamName));
					return spans;
				}
				
				List timemapEntries = timeMap.getRecordedEntriesInRange(timeMapStartIndex, timeMapEndEntry.getIndex());
				if (timemapEntries == null)
				{
					logWarning(String.format(Base64.subSequence(570 / 112, ""), Base64.subSequence(104 - 86, ""),
											streamName, timeMapStartIndex, timeMapEndEntry.getIndex()));
					return spans;
				}
				
				int timemapCount = timemapEntries.size();
				long[] durations = new long[timemapCount];	// duration of the span
				long[] positions = new long[timemapCount+1];// manifest index of each span's starting point

				long thisSpanStartDVRTC = firstRecordedEntry.getStartTimecode();
				long nextSpanStartDVRTC = 0L;
				DvrManifestTimeMapEntry timeMapEntry = null;
				positions[0] = firstRecordedEntry.getIndex();
				for(int i = 1 ; i < timemapCount ; i++)
				{
					// use the start of the timemap entry as the beginning of the span
					timeMapEntry = (DvrManifestTimeMapEntry)timemapEntries.get(i);
					nextSpanStartDVRTC = timeMapEntry.getTimeMapping().dvrTime;
					positions[i] = timeMapEntry.getChunkIndex();
					durations[i-1] = nextSpanStartDVRTC - thisSpanStartDVRTC;
					thisSpanStartDVRTC = nextSpanStartDVRTC;
				}
				
				// the last span runs up to the end of the last recorded entry
				durations[timemapCount-1] = lastRecordedEntry.getStopTimecode() - thisSpanStartDVRTC;
				positions[timemapCount] = lastRecordedEntry.getIndex() + 1; // add one for the length of the file (end position)
				
				DvrChunkSpan span = null;
				for(int i = 0 ; i < timemapCount ; i++)
				{
					timeMapEntry = (DvrManifestTimeMapEntry)timemapEntries.get(i);
					span = DvrChunkSpan.create(timeMapEntry.getTimeMapping());
					span.duration = durations[i];
					span.startIndex = positions[i];
					span.endIndex = positions[i+1];
					span.endIndex--;
					
					if (i == 0)
					{
						span.dvrTime = Math.max(span.dvrTime, firstRecordedEntry.getStartTimecode());
						span.utcTimecode = Math.max(span.utcTimecode, firstRecordedEntry.getUtcStartTime());
						span.packetTimecode = Math.max(span.packetTimecode, firstRecordedEntry.getPacketStartTime());
					}
					
					spans.addSpan(span);
				}
				return spans;
			}
			catch(Exception ex)
			{
				logWarning(String.format(JSON.replace("", 37 * 45), Base64.subSequence(57 * 17, ""), streamName, ex.getMessage()));
			}
			return spans;
		}
	}

	/**
	 * Create subsequent spans.<br>
	 * Just like createSpans but starts after the last store entry already in the playlist alignment.
	 *
	 * @param lastEntry
	 * @param store
	 * @param alignmentType
	 */
	private final DvrChunkSpans createSpansUpdate(DvrPlaylistAlignmentEntry lastEntry, IDvrStreamStore store, int alignmentType)
	{
		synchronized(store)
		{
			DvrChunkSpans spans = new DvrChunkSpans(store.getStreamName());
			IDvrManifest manifest = store.getManifest();

			// start the spans after our last entry in the playlist
			DvrManifestEntry firstRecordedEntry = manifest.getRecordedEntryByIndex(alignmentType, lastEntry.getLastAlignmentStoreIndex() + 1);

			if (spanLogging)
				logWarning(String.format(Base64.subSequence(51 * 7, ""),
										 store.getContextStr(), lastEntry.getBitRate(), lastEntry.getLastAlignmentStoreIndex(),
										 lastEntry.getLastPlaylistIndex(), firstRecordedEntry));

			if (firstRecordedEntry == null)
			{
				firstRecordedEntry = manifest.getFirstEntry(alignmentType);
				if (spanLogging)
					logWarning(String.format(Base64.subSequence(1530 / 219, ""), store.getContextStr(),
											lastEntry.getBitRate(), firstRecordedEntry));
				if (firstRecordedEntry != null && firstRecordedEntry.getIndex() <= lastEntry.getLastAlignmentStoreIndex())
					firstRecordedEntry = null;
			}

			DvrManifestEntry lastRecordedEntry = manifest.getLastRecordedEntry(alignmentType);
			if (firstRecordedEntry == null || lastRecordedEntry == null)
			{
				if (spanLogging)
					logWarning(String.format(Base64.subSequence(-27 - 20, ""),
											 store.getContextStr(), firstRecordedEntry, lastRecordedEntry));
				// TODO: should we just create a fake track gap?
				return spans;
			}

			// track changes in dvrTimecode
			IDvrTimeMap timeMap = manifest.getTimeMap();

			DvrManifestTimeMapEntry timeMapStartEntry = (DvrManifestTimeMapEntry)timeMap.getRecordedEntryStartingBeforeTime(firstRecordedEntry.getStartTimecode(), true);
			int timeMapStartIndex = timeMapStartEntry.getIndex();
			DvrManifestTimeMapEntry timeMapEndEntry = (DvrManifestTimeMapEntry)timeMap.getLastRecordedEntry();
			List timemapEntries = timeMap.getRecordedEntriesInRange(timeMapStartIndex, timeMapEndEntry.getIndex());

			int timemapCount = timemapEntries.size();
			long[] durations = new long[timemapCount];	// duration of the span
			long[] positions = new long[timemapCount+1];// manifest index of each span's starting point

			long thisSpanStartDVRTC = firstRecordedEntry.getStartTimecode();
			long nextSpanStartDVRTC = 0L;
			DvrManifestTimeMapEntry timeMapEntry = null;
			positions[0] = firstRecordedEntry.getIndex();
			for(int i = 1 ; i < timemapCount ; i++)
			{
				// use the start of the timemap entry as the beginning of the span
				timeMapEntry = (DvrManifestTimeMapEntry)timemapEntries.get(i);
				nextSpanStartDVRTC = timeMapEntry.getTimeMapping().dvrTime;
				positions[i] = timeMapEntry.getChunkIndex();
				durations[i-1] = nextSpanStartDVRTC - thisSpanStartDVRTC;
				thisSpanStartDVRTC = nextSpanStartDVRTC;
			}

			// the last span runs up to the end of the last recorded entry
			durations[timemapCount-1] = lastRecordedEntry.getStopTimecode() - thisSpanStartDVRTC;
			positions[timemapCount] = lastRecordedEntry.getIndex() + 1; // add one for the length of the file (end position)

			DvrChunkSpan span = null;
			for(int i = 0 ; i < timemapCount ; i++)
			{
				timeMapEntry = (DvrManifestTimeMapEntry)timemapEntries.get(i);
				span = DvrChunkSpan.create(timeMapEntry.getTimeMapping());
				span.duration = durations[i];
				span.startIndex = positions[i];
				span.endIndex = positions[i+1];
				span.endIndex--;

				if (i == 0)
				{
					span.dvrTime = Math.max(span.dvrTime, firstRecordedEntry.getStartTimecode());
					span.utcTimecode = Math.max(span.utcTimecode, firstRecordedEntry.getUtcStartTime());
					span.packetTimecode = Math.max(span.packetTimecode, firstRecordedEntry.getPacketStartTime());
				}

				spans.addSpan(span);
			}
			return spans;
		}
	}

	/**
	 * Find an entry of another bitrate that covers the given time.<br>
	 * Lower bitrates are tried first (highest of them first), then higher bitrates.<br>
	 * An entry within the time tolerance is returned at once, otherwise the closest one found.
	 */
	final DvrMbrAlternateEntry findAlternateChunk(IDvrStreamStore store, int alignmentType, long time, IDvrConstants.DvrTimeScale timeScale, Long bitrate)
	{
		DvrMbrAlternateEntry bestEntry = null;
		long bestDiff = Long.MAX_VALUE;
		if (detailLogging)
			logInfo(Base64.subSequence(35 * 23, "") + time
					+ JSON.replace("", 35 + 94) + timeScale + Base64.subSequence(53 - -14, "") + bitrate);

		// the alternate must carry the same kinds of tracks as the store
		boolean needsAudio = store.hasAudio();
		boolean needsVideo = store.hasVideo();

		Set<Long> lowerBitrates = playlistAlignment.getLowerBitRates(bitrate);
		if (!CollectionUtils.isEmpty(lowerBitrates))
		{
			String direction = JSON.replace("", 25 * 7);
			Long[] candidates = lowerBitrates.toArray(new Long[0]);
			for(int i = candidates.length - 1 ; i >= 0 ; i--)
			{
				IDvrStreamStore altStore = playlistAlignment.getStore(candidates[i]);
				if ((!needsAudio || altStore.hasAudio()) && (!needsVideo || altStore.hasVideo()))
				{
					DvrManifestEntry altEntry = findEntryAtTime(alignmentType, time, timeScale, altStore);
					if (altEntry != null)
					{
						DvrMbrAlternateEntry alternate = new DvrMbrAlternateEntry(altEntry, altStore);
						long diff;
						if (timeScale == IDvrConstants.DvrTimeScale.PACKET_TIME)
							diff = Math.abs(altEntry.getPacketStartTime() - time);
						else if (timeScale == IDvrConstants.DvrTimeScale.UTC_TIME)
							diff = Math.abs(altEntry.getUtcStartTime() - time);
						else
							diff = Math.abs(altEntry.getStartTimecode() - time);

						if (diff < timeTolerance)
						{
							if (detailLogging)
								logInfo(String.format(Base64.subSequence(72 - 48, ""),
										Base64.subSequence(41 * 39, ""), direction, bitrate,
										altStore.getStreamName(), altEntry));
							return alternate;
						}
						if (diff < bestDiff)
						{
							if (detailLogging)
								logInfo(String.format(Base64.subSequence(-55 - 29, ""),
										Base64.subSequence(47 * 47, ""), direction, bitrate,
										diff, altStore.getStreamName(), altEntry));
							bestEntry = alternate;
							bestDiff = diff;
						}
					}
				}
			}
		}

		Set<Long> higherBitrates = playlistAlignment.getHigherBitRates(bitrate);
		if (!CollectionUtils.isEmpty(higherBitrates))
		{
			String direction = Base64.subSequence(1323 / 242, "");
			for(Long candidate : higherBitrates)
			{
				IDvrStreamStore altStore = playlistAlignment.getStore(candidate);
				if (needsAudio && !altStore.hasAudio() || needsVideo && !altStore.hasVideo())
					continue;

				DvrManifestEntry altEntry = findEntryAtTime(alignmentType, time, timeScale, altStore);
				if (altEntry != null)
				{
					DvrMbrAlternateEntry alternate = new DvrMbrAlternateEntry(altEntry, altStore);
					long diff;
					if (timeScale == IDvrConstants.DvrTimeScale.PACKET_TIME)
						diff = Math.abs(altEntry.getPacketStartTime() - time);
					else if (timeScale == IDvrConstants.DvrTimeScale.UTC_TIME)
						diff = Math.abs(altEntry.getUtcStartTime() - time);
					else
						diff = Math.abs(altEntry.getStartTimecode() - time);

					if (diff < timeTolerance)
					{
						if (detailLogging)
							logInfo(String.format(Base64.subSequence(916 / 192, ""),
									JSON.replace("", 1305 / 194), direction, bitrate, altStore.getStreamName(),
									altEntry));
						return alternate;
					}
					if (diff < bestDiff)
					{
						if (detailLogging)
							logInfo(String.format(Base64.subSequence(51 * 29, ""),
									Base64.subSequence(27 * 53, ""), direction, bitrate,
									diff, altStore.getStreamName(), altEntry));
						bestEntry = alternate;
						bestDiff = diff;
					}
				}
			}
		}

		if (detailLogging && bestEntry == null)
			WMSLoggerFactory.getLogger(clazz)
					.warn(String.format(Base64.subSequence(11 * 59, ""),
					Base64.subSequence(2 - 53, "")));
		return bestEntry;
	}

	/**
	 * Get the recorded entry of the store that starts closest to the given time, if within the time tolerance.
	 */
	private final DvrManifestEntry findEntryAtTime(int alignmentType, long time, IDvrConstants.DvrTimeScale timeScale, IDvrStreamStore store)
	{
		IDvrManifest manifest = store.getManifest();
		IDvrTimeMap timeMap = manifest.getTimeMap();
		if (!timeMap.containsTime(time, timeScale))
			return null;

		long dvrTime = timeMap.toDvr(time, timeScale);
		long closestStartTime = manifest.getClosestStartTime(alignmentType, dvrTime);
		if (Math.abs(closestStartTime - dvrTime) > timeTolerance)
			return null;

		return manifest.getRecordedEntryByTimeKey(alignmentType, closestStartTime);
	}

	/**
	 * Scan for gaps between adjacent spans in a set of stores.<br>
	 * This is used BOTH while building the playlist map AND when we want to scan for updates.
	 */
	protected void deduceInteriorGaps(DvrChunkSpans[] storeRecordings)
	{
		IDvrConstants.DvrTimeScale timeScale = playlistAlignment.getTimeScale();
		int missingTimecodeIndicator = playlistAlignment.getMinimumGapSize();
		
		DvrChunkSpans recording = null;
		DvrChunkSpan currentSpan = null;
		
		long nextTimecode = 0L;
		long previousTimecode = 0L;
		long previousDuration = 0L;
		long currentTimecode = 0L;

		int storeCount = storeRecordings.length;
		for(int i = 0 ; i < storeCount ; i++ )
		{
			recording = storeRecordings[i];
			if (recording == null)
				continue;
			
			int count = recording.size();
			if (count == 0)
				continue;

			currentSpan = recording.get(0);

			long currentUTCTimecode = 0L;
			long previousUTCTimecode = 0L;

			previousTimecode = currentSpan.packetTimecode;
			previousUTCTimecode = currentSpan.utcTimecode;
			previousDuration = currentSpan.duration;
			
			for(int j = 1 ; j < count ; j++)
			{
				// process each span and note the transition to the next span
				// first span always initializes, so start at 1
				currentSpan = storeRecordings[i].get(j);
				if (detailLogging)
					logInfo(String.format(Base64.subSequence(6 + 85, ""), JSON.replace("", 117 + 77),
									     i, j, currentSpan, timeScale));
				if (currentSpan == null)
					continue;
				
				currentTimecode = currentSpan.packetTimecode;
				currentUTCTimecode = currentSpan.utcTimecode;

				if (timeScale == IDvrConstants.DvrTimeScale.PACKET_TIME)
				{
					nextTimecode = previousTimecode + previousDuration;
					long diff = Math.abs(nextTimecode-currentTimecode);
					if (diff > missingTimecodeIndicator)
					{
						// NOTE:  in packet timecode mode we only use the end of the previous span and the beginning of the next span as gap start & end points
						if (currentTimecode > nextTimecode)
						{
							DvrSpanGap gap = new DvrSpanGap(timeScale, nextTimecode, currentTimecode);
							recording.addGap(gap);
							
							if (detailLogging)
								logInfo(String.format(Base64.subSequence(109 + 50, ""), JSON.replace("", 287 / 79), gap));
						}
						else
						{
							if (detailLogging)
								logInfo(String.format(JSON.replace("", 101 - 75), Base64.subSequence(-63 - 33, ""),
													 nextTimecode, currentTimecode));
						}
					}
				}
				else
				{
					// every other time scale compares utc timecodes
					nextTimecode = previousUTCTimecode + previousDuration;

					long diff = Math.abs(nextTimecode - currentUTCTimecode);
					if (diff > missingTimecodeIndicator)
					{
						if (currentUTCTimecode > nextTimecode)
						{
							DvrSpanGap gap = new DvrSpanGap(timeScale, nextTimecode, currentUTCTimecode);
							recording.addGap(gap);

							if (detailLogging)
								logInfo(String.format(Base64.subSequence(35 * 49, ""), JSON.replace("", 27 - -55), gap));
						}
						else
						{
							if (detailLogging)
								logInfo(String.format(JSON.replace("", 800 / 169), Base64.subSequence(122 - 25, ""),
													  nextTimecode, currentUTCTimecode));
						}
					}
				}

				previousTimecode = currentTimecode;
				previousUTCTimecode = currentUTCTimecode;
				previousDuration = currentSpan.duration;
			}
		}
	}

	/**
	 * Identify the leading and trailing edges of the spans for each stream.<br>
	 * This is used BOTH while scanning for initial gaps and when scanning for NEW gaps during updates.<br>
	 * Connect the points using gap regions.
	 */
	protected void deduceExteriorGaps(DvrChunkSpans[] storeRecordings)
	{
		boolean hasData = false;
		long leadingEdge = -1L;
		long trailingEdge = -1L;
		
		IDvrConstants.DvrTimeScale timeScale = playlistAlignment.getTimeScale();
		int missingTimecodeIndicator = playlistAlignment.getMinimumGapSize();

		// find the global exterior markers first
		for(DvrChunkSpans spans : storeRecordings)
		{
			long end = 0L;
			if (spans == null)
				continue;
			
			int count = spans.size();
			if (count == 0)
			{
				// there have been no updates to this stream
				// but there may have been updates to some of the others
				// so we need to find a proper trailing edge
				long bitrate = spans.getBitrate();
				DvrPlaylistAlignmentEntry active = playlistAlignment.getAlignmentByBitrate(bitrate);
				if (active != null)
				{
					DvrChunkSpan lastActiveSpan = active.getLastSpan();
					if (lastActiveSpan != null)
					{
						// the end point is the last point that was included in an alignment
						long duration = lastActiveSpan.duration;
						if (timeScale == IDvrConstants.DvrTimeScale.PACKET_TIME)
							end = lastActiveSpan.getPacketTimecode() + duration;
						else if (timeScale == IDvrConstants.DvrTimeScale.UTC_TIME)
							end = lastActiveSpan.getUtcTimecode() + duration;
						else
							end = lastActiveSpan.getDvrTime() + duration;
						
						if (trailingEdge == -1L)
							trailingEdge = end;
						else
							trailingEdge = Math.max(trailingEdge, end);
					}
				}
				continue;
			}
			
			hasData = true;

			TimeMapRecord firstSpan = spans.getFirstSpan();
			DvrChunkSpan  lastSpan  = spans.getLastSpan();
			
			long begin = 0L;
			if (timeScale == IDvrConstants.DvrTimeScale.PACKET_TIME)
			{
				begin = firstSpan.packetTimecode;
				end   = lastSpan.packetTimecode + lastSpan.duration;
			}
			else if (timeScale == IDvrConstants.DvrTimeScale.UTC_TIME)
			{
				begin = firstSpan.utcTimecode;
				end   = lastSpan.utcTimecode + lastSpan.duration;
			}
			else
			{
				begin = firstSpan.dvrTime;
				end   = lastSpan.dvrTime + lastSpan.duration;
			}
			
			if (leadingEdge == -1L)
				leadingEdge = begin;
			else
				leadingEdge = Math.min(leadingEdge, begin);
			
			if (trailingEdge == -1L)
				trailingEdge = end;
			else
				trailingEdge = Math.max(trailingEdge, end);
		}

		if (!hasData)
			return;

		// walk through each stream and connect the ends
		for(DvrChunkSpans spans : storeRecordings)
		{
			int count = 0;
			if (spans == null)
				continue;
			
			long begin = -1L;
			long bitrate = spans.getBitrate();
			DvrPlaylistAlignmentEntry active = playlistAlignment.getAlignmentByBitrate(bitrate);
			if (active != null)
			{
				DvrChunkSpan lastActiveSpan = active.getLastSpan();
				if (lastActiveSpan != null)
				{
					// the begin point is the last point that was included in an alignment
					long duration = lastActiveSpan.duration;
					if (timeScale == IDvrConstants.DvrTimeScale.PACKET_TIME)
						begin = Math.max(lastActiveSpan.getPacketTimecode() + duration, begin);
					else if (timeScale == IDvrConstants.DvrTimeScale.UTC_TIME)
						begin = Math.max(lastActiveSpan.getUtcTimecode() + duration, begin);
					else
						begin = Math.max(lastActiveSpan.getDvrTime() + duration, begin);
				}
			}
			
			if (begin == -1L)
				begin = leadingEdge;
			
			// if the stream is totally empty then plug the begin point and trailing edge into it directly
			// and skip the scenario where there are other spans that need to be connected
			count = spans.size();
			if (count == 0)
			{
				if (Math.abs(begin - trailingEdge) > missingTimecodeIndicator)
				{
					DvrSpanGap gap = new DvrSpanGap(timeScale, begin, trailingEdge);
					spans.addGap(gap);
				}
				continue;
			}

			TimeMapRecord span = null;
			long lastTimeStamp = 0L;
			long utcLastTimeStamp = 0L;
			
			DvrSpanGap gap = null;
			span = spans.get(0); 
			lastTimeStamp = span.packetTimecode;
			utcLastTimeStamp = span.utcTimecode;

			if (timeScale == IDvrConstants.DvrTimeScale.PACKET_TIME)
			{
				// scenario #1a
				if (Math.abs(begin - lastTimeStamp) > missingTimecodeIndicator)
				{
					gap = new DvrSpanGap(timeScale, begin, lastTimeStamp);
					spans.addGap(gap);
				}
			}
			else
			{
				// scenario #1a
				if (Math.abs(begin - utcLastTimeStamp) > missingTimecodeIndicator)
				{
					gap = new DvrSpanGap(timeScale, begin, utcLastTimeStamp);
					spans.addGap(gap);
				}
			}

			DvrChunkSpan lastSpan = spans.getLastSpan();
			if (timeScale == IDvrConstants.DvrTimeScale.PACKET_TIME)
			{
				// scenario #1b
				long lastAvailablePacketTC = lastSpan.packetTimecode + lastSpan.duration;
				if (Math.abs(lastAvailablePacketTC-trailingEdge) > missingTimecodeIndicator)
				{
					gap = new DvrSpanGap(timeScale, lastAvailablePacketTC, trailingEdge);
					spans.addGap(gap);
				}
			}
			else
			{
				// scenario #1b
				long lastAvailableUnifiedTC = lastSpan.utcTimecode + lastSpan.duration;
				if (Math.abs(lastAvailableUnifiedTC-trailingEdge) > missingTimecodeIndicator)
				{
					gap = new DvrSpanGap(timeScale, lastAvailableUnifiedTC, trailingEdge);
					spans.addGap(gap);
				}
			}
		}
	}

	/**
	 * Remove the gap regions that no other bitrate can fill.<br>
	 * Each stream keeps only the parts of its gaps that are covered by a different bitrate.
	 *
	 * @param storeSpans
	 */
	public void removeDuplicateGaps(DvrChunkSpans[] storeSpans)
	{
		if (storeSpans == null || storeSpans.length == 0)
			return;
		
		DvrChunkSpans spans = null;
		if (detailLogging)
		{
			String logPrefix = String.format(JSON.replace("", -43 - -35), JSON.replace("", 896 / 224));
			DvrChunkSpans[] _spans = storeSpans;
			for(DvrChunkSpans _span : _spans )
				if (_span != null)
					this.logSpans(logPrefix, _span);
		}
		TreeSet<DvrSpanGap> gaps = new TreeSet<DvrSpanGap>();
		if (storeSpans.length == 1)
		{
			// with only one stream no gap can be filled by another bitrate
			spans = storeSpans[0];
			if (spans != null)
				spans.getGaps().clear();
		}
		else
		{
			// get the intersection of all gaps in all streams
			// TODO: only use recordings that have actual video tracks?
			gaps = storeSpans[0].getGaps();
			TreeSet<DvrSpanGap> allOverlappingGaps = null;
			for(int i = 1 ; i < storeSpans.length ; i++)
			{
				if (storeSpans[i] == null)
					continue;
				allOverlappingGaps = new TreeSet<DvrSpanGap>();
				allOverlappingGaps.addAll(gaps);
				gaps = intersectGapSets(allOverlappingGaps, storeSpans[i].getGaps());
			}

			if (spanLogging)
				logGaps(JSON.replace("", 98 + 12), gaps);
			
			List<DvrSpanGap> modifiedGaps = null;
			for(DvrSpanGap gap : gaps)
			{
				for(int i = 0 ; i < storeSpans.length ; i++)
				{
					spans = storeSpans[i];
					if (spans == null)
						continue;
					if (detailLogging)
						logInfo(String.format(Base64.subSequence(448 / 102, ""), spans.identifier));
					
					TreeSet<DvrSpanGap> gapListLocal = spans.getGaps();
					TreeSet<DvrSpanGap> gapListLocal2 = new TreeSet<DvrSpanGap>();
					gapListLocal2.addAll(gapListLocal);
					for(DvrSpanGap sub : gapListLocal2)
					{
						if (detailLogging)
							logInfo(String.format(Base64.subSequence(40 - 45, ""), gap, sub));
						if (overlaps(gap, sub))
						{
							if (detailLogging)
								logInfo(String.format(JSON.replace("", 49 * 13), JSON.replace("", 1349 / 251)));

							gapListLocal.remove(sub);
							modifiedGaps = subtractGap(sub, gap);
							if (!CollectionUtils.isEmpty(modifiedGaps))
							{
								if (detailLogging)
									logInfo(String.format(Base64.subSequence(12 - 24, ""), modifiedGaps));
								gapListLocal.addAll(modifiedGaps);
							}
						}
						else
						{
							if (detailLogging)
								logInfo(String.format(JSON.replace("", 1104 / 166), Base64.subSequence(851 / 231, "")));
						}
					}
				}
			}
		}
		if (spanLogging)
		{
			String logPrefix = String.format(JSON.replace("", 61 * 35), Base64.subSequence(45 + 119, ""));
			DvrChunkSpans[] _spans = storeSpans;
			for(DvrChunkSpans _span : _spans )
				if (_span != null)
					this.logSpans(logPrefix, _span);
		}
	}

	private final TreeSet<DvrSpanGap> intersectGapSets(TreeSet<DvrSpanGap> compSet, TreeSet<DvrSpanGap> origSet)
	{
		TreeSet<DvrSpanGap> intersections = new TreeSet<DvrSpanGap>();
		DvrSpanGap intersection = null;

		List<DvrSpanGap> overlapList = null;

		for(DvrSpanGap comp : compSet)
		{
			// find overlapping source gaps
			overlapList = findOverlappingGaps(comp, origSet);
			
			// for each overlap
			for(DvrSpanGap orig : overlapList)
			{
				intersection = intersectGaps(orig, comp);
				if (intersection != null)
					intersections.add(intersection);
			}
		}

		if (detailLogging)
		{
			logInfo(String.format(JSON.replace("", 3 * 49), compSet));
			logInfo(String.format(Base64.subSequence(18 + 49, ""), origSet));
			logInfo(String.format(Base64.subSequence(1 - 48, ""), intersections));
		}
		
		return intersections;
	}

	private final DvrSpanGap intersectGaps(DvrSpanGap gap1, DvrSpanGap gap2)
	{
		if (gapLogging)
			logInfo(String.format(JSON.replace("", 47 * 41), gap1, gap2));

		DvrSpanGap intersection = null;
		if (gap1 == null || gap2 == null)
			return null;
		
		if (!overlaps(gap1, gap2))
		{
			intersection = null;
		}
		else
		{
			long begin = Math.max(gap1.startTime, gap2.startTime);
			long end = Math.min(gap1.endTime, gap2.endTime);
			intersection = new DvrSpanGap(gap1.timeScale, begin, end);
		}
		
		if (gapLogging)
			logInfo(String.format(JSON.replace("", 53 * 47), gap1, gap2, intersection));
		
		return intersection;
	}

	private final List<DvrSpanGap> subtractGap(DvrSpanGap gap1, DvrSpanGap gap2)
	{
		if (detailLogging)
			logInfo(String.format(JSON.replace("", 24 - 49), gap1, gap2));
	
		List<DvrSpanGap> returnValues = new ArrayList<DvrSpanGap>();
		if (gap2 == null)
			return returnValues;
		
		if (!overlaps(gap1, gap2))
		{
			if (detailLogging)
				logInfo(String.format(JSON.replace("", 59 * 27), gap1));
			returnValues.add(gap1);
		}
		else
		{
			// are they the exact same point (all values equal)?
			if (gap2.startTime == gap1.startTime && gap2.endTime == gap1.endTime)
			{
				if (detailLogging)
					logInfo(String.format(Base64.subSequence(17 * 9, ""), Base64.subSequence(51 + 7, "")));
			}
			else if (gap2.startTime <= gap1.startTime && gap2.endTime >= gap1.startTime)
			{
				// supplied gap 2 overlaps gap 1 from the left
				DvrSpanGap sub = new DvrSpanGap(gap1.timeScale, gap2.endTime, gap1.endTime);
				if (detailLogging)
					logInfo(String.format(JSON.replace("", -38 - 10), sub));
				if (isGapLongEnough(gap1.timeScale, sub))
					returnValues.add(sub);
				else
				{
					// too short for the gap constraint
					if (detailLogging)
						logInfo(String.format(JSON.replace("", -60 - 42), sub));
				}
			}
			else if (gap2.startTime <= gap1.endTime && gap2.endTime >= gap1.endTime)
			{
				// supplied gap 2 overlaps gap 1 from the right
				DvrSpanGap sub = new DvrSpanGap(gap1.timeScale, gap1.startTime, gap2.startTime);
				if (detailLogging)
					logInfo(String.format(Base64.subSequence(373 / 62, ""), sub));
				if (isGapLongEnough(gap1.timeScale, sub))
					returnValues.add(sub);
				else
				{
					// too short for the gap constraint
					if (detailLogging)
						logInfo(String.format(JSON.replace("", -36 - -40), sub));
				}
			}
			else if (gap2.startTime <= gap1.startTime && gap2.endTime >= gap1.endTime)
			{
				// throw it out. the gap is totally overlapped
				// TODO: is this valid?  what if the time deduction is different between the two streams
				if (detailLogging)
					logInfo(String.format(Base64.subSequence(441 / 76, ""), Base64.subSequence(24 - 26, "")));
			}
			else if (gap2.startTime >= gap1.startTime && gap2.endTime <= gap1.endTime)
			{
				// supplied gap 2 exists inside gap 1 and should split gap 1
				DvrSpanGap sub1 = new DvrSpanGap(gap1.timeScale, gap1.startTime, gap2.startTime);
				DvrSpanGap sub2 = new DvrSpanGap(gap1.timeScale, gap2.endTime, gap1.endTime);
				if (detailLogging)
					logInfo(String.format(Base64.subSequence(35 * 9, ""), sub1, sub2));
				if (isGapLongEnough(gap1.timeScale, sub1))
					returnValues.add(sub1);
				else
				{
					// too short for the gap constraint
					if (detailLogging)
						logInfo(String.format(JSON.replace("", 1201 / 209), sub1));
				}
				if (isGapLongEnough(gap1.timeScale, sub2))
					returnValues.add(sub2);
				else
				{
					// too short for the gap constraint
					if (detailLogging)
						logInfo(String.format(JSON.replace("", 55 * 23), sub2));
				}
			}
		}
		return returnValues;
	}
	
	private final boolean isGapLongEnough(IDvrConstants.DvrTimeScale timeScale, DvrSpanGap gap)
	{
		if (timeScale == IDvrConstants.DvrTimeScale.PACKET_TIME)
		{
			if ((gap.endTime - gap.startTime) > minimumGapSize)
				return true;
		}
		else if (timeScale == IDvrConstants.DvrTimeScale.UTC_TIME)
		{
			if ((gap.endTime - gap.startTime) > minimumGapSize)
				return true;
		}
		return false;
	}
	
	private final ArrayList<DvrSpanGap> findOverlappingGaps(DvrSpanGap subject, TreeSet<DvrSpanGap> gaps)
	{
		ArrayList<DvrSpanGap> overlaps = new ArrayList<DvrSpanGap>();
		for(DvrSpanGap gap : gaps)
		{
			if (overlaps(subject, gap))
				overlaps.add(gap);
		}
		if (gapLogging)
			logInfo(String.format(Base64.subSequence(61 * 39, ""), subject, gaps, overlaps));
		return overlaps;
	}

	private final boolean overlaps(DvrSpanGap gap1, DvrSpanGap gap2)
	{
		boolean overlaps = true;
		if (gap1.endTime <= gap2.startTime)
			overlaps = false;
		else if (gap2.endTime <= gap1.startTime)
			overlaps = false;
		
		if (gapLogging)
			logInfo(String.format(Base64.subSequence(101 + 84, ""), gap1, (overlaps?Base64.subSequence(32 + 114, ""):Base64.subSequence(21 - 49, "")), gap2));
		return overlaps;
	}

	/**
	 * Walk along the total recording and use the best entry at a given time to fill the playlist map up to the terminal point.
	 *
	 * @param storeSpans
	 */
	public void createPlaylistMap(DvrChunkSpans[] storeSpans)
	{
		String logString = Base64.subSequence(879 / 238, "") + playlistAlignment.getDebugId() + "";

		Set<Long> bitrates = playlistAlignment.getBitRates();
		if (ArrayUtils.isEmpty(storeSpans) || CollectionUtils.isEmpty(bitrates))
			return;
		
		DvrChunkSpan segment = null;
		boolean trackGapThisEntry = false;
		IDvrConstants.DvrTimeScale timeScale = playlistAlignment.getTimeScale();
		int missingTimecodeIndicator = playlistAlignment.getMinimumGapSize();
		int alignmentType = playlistAlignment.getAlignmentType();

		if (spanLogging)
			logInfo(String.format(JSON.replace("", 32 - -40), logString, timeScale, alignmentType));

		// first find the earliest time in the recording
		int streamIndex = -1;
		long earliestTime = Long.MAX_VALUE;
		for(Long bitrate : bitrates)
		{
			IDvrStreamStore store = playlistAlignment.getStore(bitrate);
			if (store == null)
				continue;
			++streamIndex;
			store.getManifest();
			DvrChunkSpans spans = storeSpans[streamIndex];
			if (spanLogging)
				logInfo(String.format(Base64.subSequence(3 + 113, ""), logString, bitrate, store.getStreamName()));
			
			// get the first recording by bitrate and find the earliest time
			Collection segments = spans.getSpansAndGaps(timeScale);
			if (segments.isEmpty())
				continue;
			
			Object span = segments.iterator().next();
			if (span instanceof DvrChunkSpan)
				earliestTime = Math.min(((DvrChunkSpan)span).dvrTime, earliestTime);
		}
		
		// fall back to zero when no stream starts with a span
		if (earliestTime == Long.MAX_VALUE)
			earliestTime = 0L;

		long nextPlaylistDvrTime = 0L;
		long nextPlaylistIndex = 0;
		
		streamIndex = -1;
		for(Long bitrate : bitrates)
		{
			IDvrStreamStore store = playlistAlignment.getStore(bitrate);
			if (store == null)
				continue;
			++streamIndex;
			nextPlaylistDvrTime = earliestTime;
			
			IDvrManifest manifest = store.getManifest();
			DvrChunkSpans spans = storeSpans[streamIndex];
			if (spanLogging)
				logInfo(String.format(Base64.subSequence(351 / 55, ""), logString, bitrate, store.getStreamName()));
			DvrPlaylistAlignmentEntry alignment = new DvrPlaylistAlignmentEntry(playlistAlignment, store, bitrate);
			nextPlaylistIndex = 0;
			
			// ALL of the gaps need to be aligned between all streams
			Collection spanList = spans.getSpansAndGaps(timeScale);
			DvrChunkSpan lastSpan = null;
			for(Object chunkOrGap : spanList)
			{
				if (spanLogging)
					logInfo(String.format(Base64.subSequence(728 / 205, ""), logString, nextPlaylistIndex, nextPlaylistDvrTime));
				trackGapThisEntry = false;
				
				if (chunkOrGap instanceof DvrChunkSpan)
				{
					segment = (DvrChunkSpan)chunkOrGap;
					lastSpan = segment;	// keep track of the last segment added
					
					if (spanLogging)
						logInfo(String.format(JSON.replace("", 23 * 57), logString, segment));
					
					// chunk is a listing of first and end index that is a "good" run
					// duration is the length of time that the runs represent
					DvrManifestEntry firstEntry = manifest.getRecordedEntryByIndex(alignmentType, (int)segment.startIndex);
					if (firstEntry == null)
					{
						// the entry is missing in the manifest
						logInfo(String.format(JSON.replace("", 107 - 41), logString, segment));
						continue;
					}
					
					long manifestOffset = nextPlaylistDvrTime - firstEntry.getStartTimecode();
					if (spanLogging)
						logInfo(String.format(JSON.replace("", 59 * 5), logString, nextPlaylistDvrTime, firstEntry, nextPlaylistIndex, segment.startIndex, segment.endIndex, manifestOffset));
					alignment.addSpan(nextPlaylistIndex, segment.startIndex, nextPlaylistDvrTime, manifestOffset);

					// move the next entry forward
					nextPlaylistDvrTime = nextPlaylistDvrTime + segment.duration;
					nextPlaylistIndex = nextPlaylistIndex + ((segment.endIndex + 1) - segment.startIndex);
				}
				else if (chunkOrGap instanceof DvrSpanGap)
				{
					DvrSpanGap gap = (DvrSpanGap)chunkOrGap;
					if (spanLogging)
						logInfo(String.format(JSON.replace("", 9 * 37), logString, gap));
					
					// fill the gap with chunks from other bitrates
					long gapTimePosition = gap.startTime;
					
					DvrMbrAlternateEntry alternateChunk = null;
					DvrManifestEntry chunk;
					do
					{
						if ((gapTimePosition + this.minimumGapSize) > gap.endTime)
						{
							if (spanLogging)
								logInfo(String.format(JSON.replace("", 108 / 31), logString, gapTimePosition, gap.endTime));
							break;
						}
						
						alternateChunk = findAlternateChunk(store, alignmentType, gapTimePosition, gap.timeScale, bitrate);
						if (spanLogging)
							logInfo(String.format(JSON.replace("", 17 + 26), logString, gapTimePosition, alternateChunk));
						
						if (alternateChunk == null || (alternateChunk.entry == null || alternateChunk.store == null))
						{
							// no alternate available, leave the rest of the gap
							break;
						}
			
						chunk = alternateChunk.entry;
						long manifestOffset = nextPlaylistDvrTime - chunk.getStartTimecode();
						// the negated chunk index marks an entry taken from another bitrate
						if (spanLogging)
							logInfo(String.format(Base64.subSequence(31 - 29, ""), logString, nextPlaylistDvrTime, nextPlaylistIndex, -chunk.getIndex(), manifestOffset));
						alignment.addGaps(nextPlaylistIndex, alternateChunk, -chunk.getIndex(), nextPlaylistDvrTime, manifestOffset);
						gapTimePosition = gapTimePosition + chunk.getDuration();
						nextPlaylistDvrTime = nextPlaylistDvrTime + chunk.getDuration();
						nextPlaylistIndex += 1;
	
						trackGapThisEntry = true;
	
						// don't stuff the gap if there is not at least a minimum gap remaining
						// only add another chunk if at least a third of it falls inside the gap
					}
					while((gapTimePosition + missingTimecodeIndicator) <= gap.endTime &&
							(gapTimePosition + (chunk.getDuration()/3)) <= gap.endTime);			
				}
			}
	
			if (spanLogging)
				logInfo(String.format(JSON.replace("", 10 - -64), logString, alignment));
	
			alignment.markLastAlignment(nextPlaylistIndex, nextPlaylistDvrTime, lastSpan, trackGapThisEntry);
			playlistAlignment.add(alignment);
		}
	}

	/**
	 * Walk along the total recording and use the best entry at a given time to update the playlist map to the terminal point.
	 *
	 * @param storeSpans
	 */
	public void updatePlaylistMap(DvrChunkSpans[] storeSpans)
	{
		String logString = JSON.replace("", -19 + 117) + playlistAlignment.getDebugId() + "";
		
		Set<Long> bitrates = playlistAlignment.getBitRates();
		if (ArrayUtils.isEmpty(storeSpans) || CollectionUtils.isEmpty(bitrates))
			return;
		
		IDvrConstants.DvrTimeScale timeScale = playlistAlignment.getTimeScale();
		int missingTimecodeIndicator = playlistAlignment.getMinimumGapSize();
		int alignmentType = playlistAlignment.getAlignmentType();

		if (spanLogging)
			logInfo(String.format(Base64.subSequence(47 * 23, ""), logString, timeScale, alignmentType));

		long nextPlaylistDvrTime = 0L;
		long nextPlaylistIndex = 0;
		
		int streamIndex = -1;
		for(Long bitrate : bitrates)
		{
			IDvrStreamStore store = playlistAlignment.getStore(bitrate);
			if (store == null)
				continue;
			++streamIndex;
			IDvrManifest manifest = store.getManifest();
			DvrChunkSpans spans = storeSpans[streamIndex];
			if (spanLogging)
				logInfo(String.format(Base64.subSequence(75 + 19, ""), logString, bitrate, store.getStreamName()));
			
			DvrPlaylistAlignmentEntry alignment = playlistAlignment.getAlignmentByBitrate(bitrate);

			// ALL of the gaps need to be aligned between all streams
			Collection spanList = spans.getSpansAndGaps(timeScale);
			if (spanList.isEmpty())
			{
				if (spanLogging)
					logInfo(String.format(Base64.subSequence(61 * 25, ""), logString, alignment));
				continue;
			}
			
			// drop the trailing gap entries before an update
			alignment.removeAlternatesOnEnd();
			
			// set the new starting points to begin appending to the list
			nextPlaylistIndex = alignment.getNextPlaylistIndex();
			nextPlaylistDvrTime = alignment.getNextPlaylistDvrTime();
			
			DvrChunkSpan lastSpan = null;
			DvrChunkSpan segment = null;
			boolean trackGapThisEntry = false;
			for(Object chunkOrGap : spanList)
			{
				if (spanLogging)
					logInfo(String.format(JSON.replace("", 17 + 21), logString, nextPlaylistIndex, nextPlaylistDvrTime));
				trackGapThisEntry = false;
				
				if (chunkOrGap instanceof DvrChunkSpan)
				{
					segment = (DvrChunkSpan)chunkOrGap;
					lastSpan = segment;	// keep track of the last segment added
					
					if (spanLogging)
						logInfo(String.format(JSON.replace("", 123 - 37), logString, segment));
					
					// chunk is a listing of first and end index that is a "good" run
					// duration is the length of time that the runs represent
					DvrManifestEntry firstEntry = manifest.getRecordedEntryByIndex(alignmentType, (int)segment.startIndex);
					if (firstEntry == null)
					{
						// the entry is missing in the manifest
						logInfo(String.format(Base64.subSequence(14 + 123, ""), logString, segment));
						continue;
					}

					long manifestOffset = nextPlaylistDvrTime - firstEntry.getStartTimecode();
					if (spanLogging)
						logInfo(String.format(JSON.replace("", -37 + 65), logString, nextPlaylistDvrTime, firstEntry, nextPlaylistIndex, segment.startIndex, segment.endIndex, manifestOffset));
					alignment.addSpan(nextPlaylistIndex, segment.startIndex, nextPlaylistDvrTime, manifestOffset);

					// move the next entry forward
					nextPlaylistDvrTime = nextPlaylistDvrTime + segment.duration;
					nextPlaylistIndex = nextPlaylistIndex + ((segment.endIndex + 1) - segment.startIndex);
				}
				else if (chunkOrGap instanceof DvrSpanGap)
				{
					DvrSpanGap gap = (DvrSpanGap)chunkOrGap;
					if (spanLogging)
						logInfo(String.format(Base64.subSequence(886 / 181, ""), logString, gap));

					// fill the gap with chunks from other bitrates
					long gapTimePosition = gap.startTime;

					DvrMbrAlternateEntry alternateChunk = null;
					DvrManifestEntry chunk;
					do
					{
						if ((gapTimePosition + this.minimumGapSize) > gap.endTime)
						{
							if (spanLogging)
								logInfo(String.format(Base64.subSequence(71 + 1, ""), logString, gapTimePosition, gap.endTime));
							break;
						}

						alternateChunk = findAlternateChunk(store, alignmentType, gapTimePosition, gap.timeScale, bitrate);
						if (spanLogging)
							logInfo(String.format(Base64.subSequence(7 + 62, ""), logString, gapTimePosition, alternateChunk));

						if (alternateChunk == null || (alternateChunk.entry == null || alternateChunk.store == null))
						{
							// no alternate available, leave the rest of the gap
							break;
						}

						chunk = alternateChunk.entry;
						long manifestOffset = nextPlaylistDvrTime - chunk.getStartTimecode();
						// the negated chunk index marks an entry taken from another bitrate
						if (spanLogging)
							logInfo(String.format(JSON.replace("", 93 + 50), logString, nextPlaylistDvrTime, nextPlaylistIndex, -chunk.getIndex(), manifestOffset));
						alignment.addGaps(nextPlaylistIndex, alternateChunk, -chunk.getIndex(), nextPlaylistDvrTime, manifestOffset);
						gapTimePosition = gapTimePosition + chunk.getDuration();
						nextPlaylistDvrTime = nextPlaylistDvrTime + chunk.getDuration();
						nextPlaylistIndex += 1;

						trackGapThisEntry = true;
						
						// don't stuff the gap if there is not at least a minimum gap remaining
						// only add another chunk if at least a third of it falls inside the gap
					}
					while((gapTimePosition + missingTimecodeIndicator) <= gap.endTime &&
							(gapTimePosition + (chunk.getDuration()/3)) <= gap.endTime);			
				}
			}
	
			if (spanLogging)
				logInfo(String.format(JSON.replace("", 51 - -11), logString, alignment));
	
			alignment.markLastAlignment(nextPlaylistIndex, nextPlaylistDvrTime, lastSpan, trackGapThisEntry);
			playlistAlignment.add(alignment);
		}
	}

	private final void logInfo(String logString)
	{
		if (logToSystem)
			System.out.println(logString);
		else
			WMSLoggerFactory.getLogger(clazz).info(logString);
	}
	
	private final void logWarning(String logString)
	{
		if (logToSystem)
			System.out.println(logString);
		else
			WMSLoggerFactory.getLogger(clazz).warn(logString);
	}
}
