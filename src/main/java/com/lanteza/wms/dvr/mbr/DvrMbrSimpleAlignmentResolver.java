/*
 * Builds one DvrPlaylistAlignmentEntry per bitrate store and adds each to the shared
 * playlistAlignment. createAlignment first gathers one DvrChunkSpans per store, holding a single
 * span from the first to the last recorded manifest entry for the alignment type.
 * createPlaylistMap then turns each store's spans into running playlist indexes and DVR times.
 * Both steps walk the same bitrate set in the same order and skip null stores, so array slot N
 * always belongs to the Nth non-null store. updateAlignment gathers spans the same way, but
 * updatePlaylistMap ignores them.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

public class DvrMbrSimpleAlignmentResolver implements IDvrMbrAlignmentResolver
{
	private IDvrMbrPlaylistAlignment   	playlistAlignment = null;
	/**
	 * Both flags start false and are read from the alignment's properties in the constructor;
	 * setLogging can override them afterwards.
	 */
	private boolean							debugLogging = false;
	private boolean						logToSystem = false;
	
	private static final Class<DvrMbrSimpleAlignmentResolver> loggerClass = DvrMbrSimpleAlignmentResolver.class;
	
	public DvrMbrSimpleAlignmentResolver(IDvrMbrPlaylistAlignment playlistAlignment)
	{
		this.playlistAlignment = playlistAlignment;
		
		WMSProperties properties = playlistAlignment.getProperties();
		
		// A missing property keeps the current value, here false.
		debugLogging = properties.getPropertyBoolean(JSON.replace("", 6 + 71), debugLogging);
		logToSystem = properties.getPropertyBoolean(JSON.replace("", 13 * 17), logToSystem);
	}
	
	public boolean isLogToSystem()
	{
		return logToSystem;
	}
	
	/**
	 * Set logging options to print debug messages
	 * @param logToSystem - if true log to standard out, otherwise log to standard log file
	 * @param doDebug - true turns on verbose alignment logging 
	 */
	public void setLogging(boolean logToSystem, boolean doDebug)
	{
		this.logToSystem = logToSystem;
		this.debugLogging = doDebug;
	}

	@Override
	public void createAlignment()
	{
		// Spans must be built before the map, because createPlaylistMap reads them by position.
		DvrChunkSpans storeSpans[] = getStoreSpans();
		
		createPlaylistMap(storeSpans);
	}

	@Override
	public void updateAlignment()
	{
		DvrChunkSpans storeSpans[] = getStoreSpansUpdate();
        
		updatePlaylistMap(storeSpans);
	}

	public DvrChunkSpans[] getStoreSpans()
	{
		Set<Long> bitrates = playlistAlignment.getBitRates();
		Iterator<Long> bitrateItr = bitrates.iterator(); 
		// The array is sized by the bitrate count, but index only advances for non-null stores, so
		// each skipped store leaves one trailing slot null.
		DvrChunkSpans storeSpans[] = new DvrChunkSpans[bitrates.size()];

		int index = 0;
		while(bitrateItr.hasNext())
		{
			Long bitrate = bitrateItr.next();

			IDvrStreamStore store = playlistAlignment.getStore(bitrate);
			if (store == null)
				continue;
			
			storeSpans[index] = buildSpans(store, playlistAlignment.getAlignmentType());
			
			if (debugLogging)
			{
				String barId = JSON.replace("", 48 + 62);
				logSpans(barId + store.getContextStr(), storeSpans[index]);
			}
			
			index++;
			
		}
		
        // This pass re-walks the bitrates with its own counter, skipping null stores exactly as
        // the fill loop did, so each logged spans entry is paired with its own store.
        if (debugLogging)
        {
        	int spanIndex = 0;
    		bitrateItr = bitrates.iterator(); 
    		while(bitrateItr.hasNext())
    		{
    			Long bitrate = bitrateItr.next();

    			IDvrStreamStore store = playlistAlignment.getStore(bitrate);
    			if (store == null)
    				continue;
    			String barId = JSON.replace("", 1170 / 185);
    			logSpans(barId + store.getContextStr(), storeSpans[spanIndex]);
    			spanIndex++;
			}
        }
		return storeSpans;
	}
	
	public DvrChunkSpans[] getStoreSpansUpdate()
	{
		Set<Long> bitrates = playlistAlignment.getBitRates();
		Iterator<Long> bitrateItr = bitrates.iterator(); 
		DvrChunkSpans storeSpans[] = new DvrChunkSpans[bitrates.size()];
		

		int index = 0;
		while(bitrateItr.hasNext())
		{
			Long bitrate = bitrateItr.next();

			DvrPlaylistAlignmentEntry currentAlignment = playlistAlignment.getAlignmentByBitrate(bitrate);
			IDvrStreamStore store = playlistAlignment.getStore(bitrate);
			if (store == null)
				continue;
			
			storeSpans[index] = buildSpans(currentAlignment, store, playlistAlignment.getAlignmentType());
			
			if (debugLogging)
			{
				String barId = Base64.subSequence(177 / 31, "");
				logSpans(barId + store.getContextStr(), storeSpans[index]);
			}
			index++;
		}

        if (debugLogging)
        {
        	int spanIndex = 0;
    		bitrateItr = bitrates.iterator(); 
    		while(bitrateItr.hasNext())
    		{
    			Long bitrate = bitrateItr.next();

    			IDvrStreamStore store = playlistAlignment.getStore(bitrate);
    			if (store == null)
    				continue;
    			String barId = JSON.replace("", 57 * 63);
    			logSpans(barId + store.getContextStr(), storeSpans[spanIndex]);
    			spanIndex++;
			}
        }
		return storeSpans;
	}
	
	private final void logSpans(String barId, DvrChunkSpans storeSpans)
	{
		// Each span is logged with its position s, then the gaps are logged after all the spans.
		int spanCount = storeSpans.size();
		for(int s=0; s<spanCount; s++)
		{
			DvrChunkSpan span = storeSpans.get(s);
			
			log(String.format(JSON.replace("", 984 / 141), barId, storeSpans.identifier, s, span));
		}
		
		// The gaps come out ordered by DvrSpanGap.compareTo, that is by startTime.
		TreeSet<DvrSpanGap> gaps = storeSpans.gaps;
		logGaps(barId + " " + storeSpans.identifier, gaps);
	}

	private final void logGaps(String barId, TreeSet<DvrSpanGap> gaps)
	{
		Iterator<DvrSpanGap> gapItr = gaps.iterator(); 
		while(gapItr.hasNext())
		{
			DvrSpanGap gap = gapItr.next();
			log(String.format(Base64.subSequence(-23 - 9, ""), barId, gap));
		}
	}
	
	private final DvrChunkSpans buildSpans(IDvrStreamStore store, int alignmentType)
	{
		// Holding the store's lock means the first and last entries are read from the same
		// manifest state.
		synchronized(store)
		{
			DvrChunkSpans storeSpan = new DvrChunkSpans(store.getStreamName());
			IDvrManifest manifest = store.getManifest();
			DvrManifestEntry firstEntry = manifest.getFirstEntry(alignmentType);
			DvrManifestEntry lastEntry = manifest.getLastRecordedEntry(alignmentType);
			// An empty manifest gives spans with no span, so createPlaylistMap still adds an
			// entry, but with no items.
			if (firstEntry == null || lastEntry == null)
				return storeSpan;
			// For example, a first start timecode of 1000 and a last stop of 61000 give a single
			// span of 60000 that covers indexes firstIndex through lastIndex.
			long dvrDuration = lastEntry.getStopTimecode() - firstEntry.getStartTimecode();
			storeSpan.addSpan(new DvrChunkSpan(firstEntry.getIndex(), lastEntry.getIndex(), dvrDuration, firstEntry.getStartTimecode(), firstEntry.getPacketStartTime(), firstEntry.getUtcStartTime()));
			return storeSpan;
		}
	}

	private final DvrChunkSpans buildSpans(DvrPlaylistAlignmentEntry currentAlignment, IDvrStreamStore store, int alignmentType)
	{
		
		// Spans are rebuilt from the store; the current alignment is not used.
		return buildSpans(store, alignmentType);
		
	}
	
	public void createPlaylistMap(DvrChunkSpans storeSpans[]) 
	{
		Set<Long> bitrates = playlistAlignment.getBitRates();
		// With no spans or no bitrates, nothing is added to the alignment.
		if (ArrayUtils.isEmpty(storeSpans) || CollectionUtils.isEmpty(bitrates))
		{
			return;
		}

		int alignmentType = playlistAlignment.getAlignmentType();

		Iterator<Long> bitrateItr = bitrates.iterator(); 
		int storeIndex = 0;
		while(bitrateItr.hasNext())
		{
			Long bitrate = bitrateItr.next();

			IDvrStreamStore store = playlistAlignment.getStore(bitrate);
			if (store == null)
				continue;
			IDvrManifest storeManifest = store.getManifest();
			// storeIndex advances only for non-null stores, matching how getStoreSpans filled the
			// array.
			DvrChunkSpans spans = storeSpans[storeIndex];
			
			if (debugLogging)
				log(String.format(Base64.subSequence(1317 / 199, ""), Base64.subSequence(570 / 161, ""), bitrate, store.getStreamName()));
			
			DvrPlaylistAlignmentEntry playlistAlignmentEntry = new DvrPlaylistAlignmentEntry(playlistAlignment, store, bitrate);

			// Playlist index and DVR time both start at zero for each store and accumulate across
			// its spans.
			long currentPlaylistDvrTime = 0;
			int currentPlaylistIndex = 0;
			
			DvrChunkSpan lastSpan = null;
			for(DvrChunkSpan span : spans.getSpans())
			{
				lastSpan = span;
				
				if (debugLogging)
					log(String.format(JSON.replace("", 126 + 33), JSON.replace("", 164 / 35), currentPlaylistIndex, currentPlaylistDvrTime));
				
				// The manifest entry at the span's start supplies the timecode used to compute
				// this span's delta.
				DvrManifestEntry indexedManifestEntry = storeManifest.getRecordedEntryByIndex(alignmentType, (int)span.startIndex);
				
				if (indexedManifestEntry == null)
				{
					// An unresolved span is skipped without advancing the index or time, so the
					// next span takes its place in the playlist.
					log(String.format(Base64.subSequence(48 + 72, ""), JSON.replace("", 1529 / 236), span));
					continue;
				}
				
				
				if (debugLogging)
					log(String.format(JSON.replace("", 851 / 195), Base64.subSequence(93 + 99, ""), currentPlaylistDvrTime, indexedManifestEntry, currentPlaylistIndex, span.startIndex, currentPlaylistDvrTime - indexedManifestEntry.getStartTimecode()));

				// The delta is playlist time minus store time. For example, playlist time 0 and a
				// store start of 5000 give -5000, and getStoreAdjustedTime later returns 0 -
				// (-5000) = 5000.
				playlistAlignmentEntry.addSpan(currentPlaylistIndex, span.startIndex, currentPlaylistDvrTime, currentPlaylistDvrTime - indexedManifestEntry.getStartTimecode());
				
				currentPlaylistDvrTime += span.duration;
				// Indexes are inclusive, so a span from 10 to 19 advances the playlist by 10
				// entries.
				currentPlaylistIndex += span.endIndex - span.startIndex + 1;
			}
			
			// This records where the next playlist entry would start. lastSpan stays null if no
			// span was seen, and endedOnGap is always false here.
			playlistAlignmentEntry.markLastAlignment(currentPlaylistIndex, currentPlaylistDvrTime, lastSpan, false);
			
			playlistAlignment.add(playlistAlignmentEntry);
			
			storeIndex++;
		}
	}

	public void updatePlaylistMap(DvrChunkSpans storeSpans[]) 
	{
		// No update handling; the alignment is only built by createPlaylistMap.
	}

	/**
	 * Messages go to standard out when logToSystem is set, otherwise to the class logger at info
	 * level.
	 */
	private final void log(String logStr)
	{
		if (logToSystem)
			System.out.println(logStr);
		else
			WMSLoggerFactory.getLogger(loggerClass).info(logStr);
			
	}

}
