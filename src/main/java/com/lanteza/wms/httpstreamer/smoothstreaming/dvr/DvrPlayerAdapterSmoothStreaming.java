/*
 * Turns DVR stream stores into Smooth Streaming manifests and media fragments. getAbsolutePlaylist
 * writes a single-bitrate manifest from one store. getMultibitratePlaylist resolves one store per
 * bitrate of a live playlist, then writes one audio stream index, one shared video header with a
 * quality level per bitrate, and one chunk timeline. The two fragment methods fetch a stored
 * chunk, by aligned playlist index or by timecode, optionally PlayReady-encrypt its raw packets,
 * then rewrite its atom tree before returning the bytes. DVR times are in milliseconds and are
 * multiplied by 10000 to reach the 100ns manifest and fragment scale.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyEncryptionResult;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadySampleData;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.dvr.DvrBaseEncryptionInfoDelegate;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkCreator;
import com.lanteza.wms.dvr.DvrChunkToAMFPacketParser;
import com.lanteza.wms.dvr.DvrEncryptionInfoHolder;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestCodecEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrPlayerAdapterBase;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.DvrStreamStoreBase;
import com.lanteza.wms.dvr.DvrTimeScaleUtils;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignedEntry;
import com.lanteza.wms.dvr.mbr.DvrMbrShiftedEntry;
import com.lanteza.wms.dvr.mbr.DvrPlaylistAlignmentEntry;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylist;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylistEntry;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriter;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia;
import com.lanteza.wms.parsers.atom.AtomBytesToTree;
import com.lanteza.wms.parsers.atom.AtomTreeToBytes;
import com.lanteza.wms.parsers.atom.IAtom;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Entry selection, shifting, duration, bitrate and chunk-header helpers (getEntries,
 * dvrEntriesToShiftedEntries, calculateDuration, calcBitrate, getChunkHeader,
 * determineStreamVersion) are not defined here and come from DvrPlayerAdapterBase. This class only
 * formats their results and edits chunk atoms.
 */
@SuppressWarnings({ "unused" })
public class DvrPlayerAdapterSmoothStreaming extends DvrPlayerAdapterBase
{
	private final static Class<DvrPlayerAdapterSmoothStreaming> logClass = DvrPlayerAdapterSmoothStreaming.class;
	// Passed as the first format argument of every log message in this class, so each line carries
	// the same prefix.
	private final static Object logPrefix = Base64.subSequence(156, "");
	
	// Passed as the last argument to PlayReadyUtils.encryptVideo for every video packet. Audio
	// encryption does not receive it. It is protected so a subclass can change it.
	protected int dvrSmoothPlayReadyH264ClearSize = 5;

	// Search tolerance given to getDvrChunkNearTime in the by-time fragment lookup. It is in the
	// same units as the requested timecode.
	private long chunkSearchTolerance = 50;
	
	// Both fragment methods synchronize on this object around encryptor setup and packet
	// encryption. Each encrypted request assigns a new object to this field before locking on it.
	private Object encryptionLock = new Object();
	// Static, so every adapter instance shares it. Each encryption failure path logs only while it
	// is below 8, which caps encryption error logging at eight entries for the life of the class.
	// Nothing in this class resets it.
	private static int encryptionErrorCount = 0;
	
	@Override
	protected boolean isDebug(IHTTPStreamerApplicationContext ctx)
	{
		// The base setting is overridden first by the streamer context properties and then by the
		// application instance's DVR properties. When both define the flag, the DVR property wins.
		// Each lookup uses the current value as its default, so a missing key keeps the earlier
		// result.
		boolean debug=super.isDebug(ctx);
		if (ctx != null)
		{
			debug = ctx.getProperties().getPropertyBoolean(JSON.replace("", 47), debug);
			if (ctx.getAppInstance() != null)
				debug = ctx.getAppInstance().getDvrProperties().getPropertyBoolean(Base64.subSequence(21, ""), debug);
		}
		return debug;
	}
	
	// get an absolute playlist where all chunks are available from the start of the storage window to the end
	@SuppressWarnings("unchecked")
	public byte[] getAbsolutePlaylist(IHTTPStreamerApplicationContext ctx, IDvrStreamStore store,  DvrPlaylistRequest request)
	{
		// A null store returns null before anything is logged or built.
		if(store == null)
			return null;
		
		boolean debug = isDebug(ctx);
		
		if (debug)
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.replace("", 765), logPrefix, request, store.getContextStr()));
		
		DvrPlayerAdapterContextSmooth dvrCtx = getSmoothContext(ctx);
				
		try
		{
			// With a null request, the manifest starts at time 0 and is treated as live. A request
			// whose conversion to the DVR time scale fails still keeps start 0, but it uses its
			// own live flag.
			long playlistStart = 0;
			boolean isLiveRequest = true;
			if (request != null)
			{
				// convert the playlist request to the dvr timebase so we know what it is reference to in the dvr manifest
				DvrPlaylistRequest dvrRequest = DvrTimeScaleUtils.convertToDvrTimeScale(store, request);
				if (dvrRequest != null)
					playlistStart = dvrRequest.getPlaylistStart();
				isLiveRequest = request.isLiveRequest();
			}
			
			
			// The live header layout is used only when the request and the store are both live. If
			// either one is not live, the duration layout is used instead.
			boolean isLiveEvent = isLiveRequest && store.isLive();
			
			
			// Written into the live header as minChunks-1. For example, a manager minimum of 3
			// writes 2.
			int minChunks = store.getDvrManager().getMinimumAvailableChunks();
			
			// The manifest text is collected here and returned as bytes. getBytes() without a
			// charset uses the platform default encoding.
			StringBuffer sb = new StringBuffer();
			sb.append(JSON.replace("", -33)+"\n");
			
			// The manifest needs a video track. An audio-only store is logged and yields null.
			if (!store.hasVideo())
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.subSequence(15, ""), logPrefix, store));
				return null;
			}
	
			// get a list of entries overlapping the start and end time for video track (9)
			List<DvrManifestEntry> entries = getEntries(9,store,request,true);
					
			if (entries == null || entries.isEmpty())
				return null;
			
			DvrManifestCodecEntry codecEntry = null;
			// The codec entry in effect at the playlist start supplies dimensions and codec config
			// for both tracks. If the manifest returns some other entry type, codecEntry stays
			// null.
			DvrManifestEntry codecBaseEntry = store.getManifest().getCodecEntryForTime(playlistStart);
			if (codecBaseEntry != null && codecBaseEntry instanceof DvrManifestCodecEntry)
				codecEntry = (DvrManifestCodecEntry)codecBaseEntry;

			// No MBR alignment is passed, so the entries are shifted against this single store
			// only.
			List<DvrMbrShiftedEntry> shiftedEntries = dvrEntriesToShiftedEntries(ctx, store, entries, request, null);
			
			if(CollectionUtils.isEmpty(shiftedEntries)) 
			{
				// debugging only - logs details about current state of video chunks that could not be aligned
				if (isMbrDebugOnEmptyShiftedEntries(ctx))
					logDetailsWhenShiftingFails(store, entries, request, null);
				return null;
			}
	
			// The duration comes from the shifted video entries in milliseconds. It is scaled and
			// written only by the non-live branch.
			long duration = calculateDuration(shiftedEntries);
			
			
			// Converts the storage window from seconds to milliseconds, giving 0 when no positive
			// window is configured.
			long effectiveStorageWindowTime = determineDvrWindowDuration(store.getDvrStorageWindowSeconds());
			
			
			
			// For example, 60000 ms times 10000 gives 600,000,000 units of 100ns, which is 60
			// seconds at the 10,000,000 timescale written into the header.
			long smoothDuration = duration*10000; // make the duration in 100ns time scale used by smooth
			long smoothEffectiveWindowSize = effectiveStorageWindowTime*10000; // make the duration in 100ns time scale used by smooth
			long smoothTimeScale = 10000000;
			
			// A live header carries the option C/D strings and a DVR window. A non-live header
			// carries the option E/F strings and a total duration. Both share maxChunks, chunkStep
			// and the timescale from the context.
			if(isLiveEvent)
			{
				String dvrOptC = "";
	            if(dvrCtx.enableOptionC)
	            	dvrOptC = JSON.replace("", 1595);
	            else
	            	dvrOptC = JSON.replace("", 6);
	            
	            String dvrOptD = "";
	            if(dvrCtx.enableOptionD)
	            	dvrOptD = JSON.replace("", 6);
	            else
	            	dvrOptD = Base64.subSequence(2695, "");
	            
	            String timeScaleStr = String.format(JSON.replace("", -15), dvrCtx.maxChunks, dvrCtx.chunkStep, smoothTimeScale, dvrOptC, dvrOptD);

	            sb.append(timeScaleStr);
            
	            // For example, minChunks 3 and a 30 s window write 2 and 300,000,000.
	            String dvrWindowStr= String.format(Base64.subSequence(53, ""), minChunks-1, smoothEffectiveWindowSize); 
            	sb.append(dvrWindowStr);
				
			} else
			{
				String dvrOptE= "";
				if(dvrCtx.enableOptionE)
					dvrOptE = Base64.subSequence(25, "");
				else dvrOptE = Base64.subSequence(459, "");
	
				String dvrOptF="";
				if(dvrCtx.enableOptionF)
					dvrOptF = JSON.replace("", 161);
				else
					dvrOptF = JSON.replace("", 3);
						
				String timeScaleStr = String.format(Base64.subSequence(-54, ""), dvrCtx.maxChunks, dvrCtx.chunkStep, smoothTimeScale, dvrOptE, dvrOptF);
				sb.append(timeScaleStr);
				
				// the duration is only written when option G is enabled
				if(!dvrCtx.enableOptionG)
					smoothDuration = 0;
				
				String durationStr = String.format(Base64.subSequence(45, ""), smoothDuration);
				sb.append(durationStr);
			}
			
			sb.append("\n");

			// build video track
			int videoBitrate = calcBitrate(entries); 
			if (videoBitrate <= 0)
				videoBitrate = 400000;
			// Video is written before audio in this manifest. getMultibitratePlaylist writes audio
			// first.
			String videoTrackIndex = buildVideoStreamIndex(store,dvrCtx, shiftedEntries, codecEntry, videoBitrate, null);
			sb.append(videoTrackIndex);
	
			// build audio track
			if (store.hasAudio())
			{
				int audioBitrate;
				// get a list of entries overlapping the start and end time for audio track (8)
				entries = getEntries(8,store,request, true);
				
				// convert to shifted list
				shiftedEntries = dvrEntriesToShiftedEntries(ctx, store, entries, request, null);
		
				
				audioBitrate = calcBitrate(entries);
				if (audioBitrate <= 0)
					audioBitrate = 12500;
				
				// build audio index
				String audioTrackIndex = buildAudioStreamIndex(store,dvrCtx, shiftedEntries, codecEntry, audioBitrate, null);
				sb.append(audioTrackIndex);
			}
			
			// protection header goes last
			String protectionHeader = buildProtectionHeader(ctx, store, shiftedEntries);
			if(!StringUtils.isEmpty(protectionHeader))
				sb.append(protectionHeader);
	
			// Closing text is appended after the protection header, so the header sits just inside
			// the manifest's outer element.
			sb.append(Base64.subSequence(1419, ""));
			
			if (debug)
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.subSequence(413, ""), logPrefix, store.getContextStr(), sb.toString()));
	
			return sb.toString().getBytes();
		} catch (Exception e)
		{
			// Any exception while building is logged with the store context, and the caller gets
			// null rather than a partial manifest.
			WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.replace("", 101), logPrefix,store.getContextStr()), e);			
			return null;
		}
	} 
	
	// Returns an empty string in every case that does not produce a header: no delegate, no
	// entries, no encryption info, a key that is not PlayReady, or a failure while fetching or
	// encoding the header. The key is looked up for the first entry's manifest index, cast to int.
	// Because all appends follow the fetch and the encoding, an exception leaves the builder
	// empty. entries must be non-null.
	private final String buildProtectionHeader(IHTTPStreamerApplicationContext ctx, IDvrStreamStore store, List<DvrMbrShiftedEntry> entries)
	{
		StringBuffer sb = new StringBuffer();
		DvrBaseEncryptionInfoDelegate encryptionDelegate = getChunkEncryptionDelegate(store);
		if(encryptionDelegate != null && !entries.isEmpty())
		{
			// get encryption information
			DvrManifestEntry entry = entries.get(0).entry;
			long index = entry.getIndex();
			IDvrEncryptionInfo encryptionInfo = encryptionDelegate.getEncryptionInfo(2, (int)index, entry, ctx, store);
			if (encryptionInfo != null)
			{
				if (encryptionInfo instanceof PlayReadyKeyInfo)
				{
					PlayReadyKeyInfo prInfo = (PlayReadyKeyInfo)encryptionInfo;
					
					String b64CustomData="";
					try
					{
						// get the protection header
						byte[] customData = prInfo.getProtectionHeaderBytes(10240);
						
						if (customData != null)
							b64CustomData =  Base64.encodeBytes(customData, 8);
						
						sb.append(JSON.replace("", 140));
						sb.append(Base64.subSequence(2, "")+b64CustomData+Base64.subSequence(176, "")+"\n");
						sb.append(Base64.subSequence(-9, ""));
					}catch(Exception e)
					{
						// Logging is limited by the shared static counter, so after eight failures
						// header errors are silent. The method still returns an empty string.
						if (encryptionErrorCount < 8)
						{
							WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.subSequence(-37, ""), logPrefix, store.getContextStr(), index,encryptionInfo,e.getMessage(),entry),e);
							encryptionErrorCount++;
						}
					}
				}
				else		
				{
					// this streaming template only supports PlayReady keys
					WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.replace("", 5), logPrefix,encryptionInfo));
					encryptionInfo = null;
				}
			}
		}
		
		return sb.toString();
	}
	
	
	// Converts seconds to milliseconds. For example, 7200 gives 7,200,000, and zero or a negative
	// value gives 0, which the callers then write as a zero window.
	protected long determineDvrWindowDuration(int dvrDuration)
	{
		long effectiveStorageWindowTime = 0;
		if(dvrDuration> 0)
			effectiveStorageWindowTime = dvrDuration * 1000;
		return effectiveStorageWindowTime;
	}

	
	// Used to create a multi-bitrate manifest from the DVR store entries.
	public String getMultibitratePlaylist(IHTTPStreamerApplicationContext ctx, Map<String, String> parameters, IApplicationInstance appInstance, DvrSessionInfo dvrSessionInfo,
			String version, boolean isDelta,SmoothStreamingLivePlaylist playlist, DvrPlaylistRequest request, IDvrMbrPlaylistAlignment playlistAlignment)
	{
		try
		{
			// Holds only the manifest header. Audio and video are built into separate buffers
			// first, because the duration and window written in the header are only known after
			// the first video bitrate has been processed.
			StringBuffer sb = new StringBuffer();
			boolean isDebug = isDebug(ctx);

			if(isDebug)
				WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.replace("", 9), logPrefix, request, appInstance.getName(), dvrSessionInfo, version));

			String dvrManagerId = dvrSessionInfo.getDvrManagerId();
			
			// -1 means not yet known. It is filled from the first store that gets used, either the
			// audio store or the first video store with a manifest. If no store is found, the live
			// header writes -2.
			int minChunks = -1;
			
			DvrPlayerAdapterContextSmooth dvrCtx = getSmoothContext(ctx);
			
			// get any video track for the dvr information
			String videoStreamName = null;
			// Also the last fallback for the audio bitrate below.
			int defaultVideoBitrate = 12500;
			// The loop prefers the video entry whose stream name equals the playlist's audio
			// stream name. Otherwise it falls back to the first entry with a stream name. For
			// example, with bitrates "800000" and "400000", where only the second shares the audio
			// stream name, videoStreamName is the second, while defaultVideoBitrate stays 800000
			// from the first named entry.
			String mainStreamName = playlist.getAudioStreamName();
			String defaultVideoStreamName = null;
			
			for(String k : playlist.getBitrates())
			{
				// Bitrate keys must be numeric strings. A NumberFormatException reaches the outer
				// catch, and the method returns an empty manifest.
				int queryBitrate = Integer.parseInt(k);
				SmoothStreamingLivePlaylistEntry entry = playlist.get(k);
				
				String streamName = entry.getStreamName();
				if (streamName == null)
					continue;
	
				if (defaultVideoStreamName == null)
				{
					defaultVideoStreamName = streamName;
					defaultVideoBitrate = queryBitrate;
				}
				
				if(streamName.equals(mainStreamName))
				{
					videoStreamName = streamName;
				}
			}
			
			// check to see if we fell back to the first video bitrate
			if (videoStreamName == null)
			{
				videoStreamName = defaultVideoStreamName;
			}
			
			IDvrStreamStore mainStore = null;
			
			// The store found for the chosen stream becomes the main store, which supplies the
			// audio track. When the lookup fails, the loop below may pick a different store.
			IDvrStreamManager dvrManager =  DvrStreamManagerUtils.getStreamManager(appInstance, dvrManagerId,videoStreamName, true);
			if (dvrManager == null)
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.subSequence(92, ""), logPrefix, appInstance == null ? "" : appInstance.getContextStr(), videoStreamName));
			else
			{
				String storeVersion = determineStreamVersion(dvrManager, videoStreamName);
				mainStore = dvrManager.getStreamStore(storeVersion);
	
				if (mainStore == null)
					WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.subSequence(91, ""), logPrefix, appInstance == null ? "" : appInstance.getContextStr(), videoStreamName, storeVersion));
			}
			
			// find the first available store to determine live/vod status and short/aligned timescale
			Map<String,IDvrStreamStore> storeMap = new HashMap<String,IDvrStreamStore>();
			List<String> bitrates = playlist.getBitrates();
			
			// Starts true and is cleared by any store that is not live. A single non-live bitrate
			// therefore switches the whole manifest to the duration layout.
			boolean isManifestLive = true;
			// check to see if all underlying DVR stores are set to live
			for(String k : bitrates)
			{
				SmoothStreamingLivePlaylistEntry entry = playlist.get(k);
				
				IDvrStreamStore entryStore = null;
				String streamName = entry.getStreamName();
				
				IDvrStreamManager entryManager =  DvrStreamManagerUtils.getStreamManager(appInstance,dvrManagerId,streamName, true);
				if (entryManager == null)
				{
					WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.replace("", 4), logPrefix, appInstance == null ? "" : appInstance.getContextStr(), streamName));
					continue;
				}
				String storeVersion = determineStreamVersion(entryManager, streamName);
				entryStore = entryManager.getStreamStore(storeVersion);
				if (entryStore == null)
				{
					WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.subSequence(104, ""), logPrefix, appInstance == null ? "" : appInstance.getContextStr(), streamName, storeVersion));
					continue;
				}
				
				storeMap.put(k, entryStore);
				if (!entryStore.isLive())
					isManifestLive = false;
				
				// Used only when the stream-name lookup above found no store. The first store in
				// bitrate order that has audio is taken.
				if (mainStore == null && entryStore.hasAudio())
					mainStore = entryStore;
			}		
			// check if the available and request timestamps are from a live stream
			if (request != null)
				isManifestLive = isManifestLive && request.isLiveRequest();
						
			long videoTimeScale = 10000000;
			long effectiveStorageWindowTime = 0;
			long smoothDuration = 0;
			
			String audioStreamBuffer = "";
			
			// Without a main store that has audio, audioStreamBuffer stays empty and the manifest
			// contains only video.
			if (mainStore != null && mainStore.hasAudio())
			{
				IDvrManifest mbrManifest = mainStore.getManifest();
				// convert the playlist request to the storage timebase so we know what it is reference to in the dvr manifest
				DvrPlaylistRequest dvrRequest = DvrTimeScaleUtils.convertToDvrTimeScale(mbrManifest.getTimeMap(), request);
				
				DvrManifestCodecEntry codecEntry = null;
				DvrManifestEntry codecBaseEntry = mbrManifest.getCodecEntryForTime(dvrRequest.getPlaylistStart());
				if (codecBaseEntry != null && codecBaseEntry instanceof DvrManifestCodecEntry)
					codecEntry = (DvrManifestCodecEntry)codecBaseEntry;
	
				
				
				// get the min chunks from the dvr manager
				if (minChunks == -1)
					minChunks = mainStore.getDvrManager().getMinimumAvailableChunks();
	
				// getEntries receives the request converted to this manifest's time scale. The
				// shifting call below receives the original request and the full alignment.
				List<DvrManifestEntry> audioEntries = getEntries(8,mainStore,dvrRequest, false);
	
				if (audioEntries == null || audioEntries.isEmpty())
				{
					WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.subSequence(-13, ""), logPrefix, mainStore.getContextStr()));
				}
				else
				{
					// Priority for a full manifest: the playlist entry's audio bitrate if
					// positive, then the playlist's audio bitrate string, then
					// defaultVideoBitrate. A delta request replaces this with calcBitrate over the
					// audio entries, falling back to defaultVideoBitrate. For example, a non-delta
					// request with entry bitrate 0 and audio bitrate "64000" uses 64000.
					int audioBitrate = defaultVideoBitrate;
					
					if (!isDelta)
					{
	                	// use the audio bitrate from the live playlist if it is available
	                	if (playlist.getEntryBitrateAudio() > 0)
	                	{
	                		audioBitrate = playlist.getEntryBitrateAudio();
	                	}
	                	else if (playlist.getAudioBitrate() != null)
	                	{
	                		audioBitrate = Integer.parseInt(playlist.getAudioBitrate());
	                	}
					}
					
					DvrPlaylistAlignmentEntry dvrAlignment = null;
					if (playlistAlignment != null)
						dvrAlignment = playlistAlignment.get(mainStore.getStreamName());
					
					List<DvrMbrShiftedEntry> shiftedEntries = dvrEntriesToShiftedEntries(ctx, mainStore, audioEntries, request, playlistAlignment);
					if(CollectionUtils.isEmpty(shiftedEntries) && isMbrDebugOnEmptyShiftedEntries(ctx))
						logDetailsWhenShiftingFails(mainStore, audioEntries, request, playlistAlignment);
						
					// if client requested dynamic bitrate then calculate it
					if (isDelta)
					{
						audioBitrate = calcBitrate(audioEntries);
						if (audioBitrate <= 0)
							audioBitrate = defaultVideoBitrate;
					}
					
					audioStreamBuffer = buildAudioStreamIndex(mainStore,dvrCtx, shiftedEntries, codecEntry, audioBitrate, dvrAlignment);		
				}
			}
			
			// build dvr supported video blocks
			String protectionHeader = "";
			StringBuffer videoStreamBuffer = new StringBuffer();
			String qualityLevelBuffer= "";
			boolean videoHeaderWritten = false;
			// Set once, from the first bitrate whose entries shift to a non-empty list, and stored
			// in the session info. Later bitrates do not change it.
			long firstChunkIndex = -1;
			int qualityLevelIndex = 0;
			// The first bitrate with entries writes the shared video header and the protection
			// header, and fixes the duration, window and chunk timeline for all bitrates. Every
			// bitrate with entries adds one quality level. Bitrates with no entries add nothing
			// and do not advance qualityLevelIndex, so the written indexes stay contiguous from 0.
			for(String k : bitrates)
			{
				int queryBitrate = Integer.parseInt(k);
				IDvrStreamStore store = storeMap.get(k);
				
				if (store == null)
				{
					WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.replace("", 57), logPrefix, appInstance == null ? "" : appInstance.getContextStr(), k));
					continue;
				}
				
				// get the min chunks from the dvr manager if needed
				if (minChunks == -1)
					minChunks = store.getDvrManager().getMinimumAvailableChunks();
				
				IDvrManifest mbrManifest = store.getManifest();
				
				// convert the playlist request to the storage timebase so we know what it is reference to in the dvr manifest
				DvrPlaylistRequest dvrRequest = DvrTimeScaleUtils.convertToDvrTimeScale(mbrManifest.getTimeMap(), request);
								
				// get a list of entries overlapping the start and end time for video track
				List<DvrManifestEntry> entries = getEntries(9,store,dvrRequest, false);
				
				DvrManifestCodecEntry codecEntry = null;
				DvrManifestEntry codecBaseEntry = mbrManifest.getCodecEntryForTime(dvrRequest.getPlaylistStart());
				if (codecBaseEntry != null && codecBaseEntry instanceof DvrManifestCodecEntry)
					codecEntry = (DvrManifestCodecEntry)codecBaseEntry;
				
				if (entries.size() > 0)
				{
					if (playlistAlignment != null)
						playlistAlignment.get(store.getStreamName());
					List<DvrMbrShiftedEntry> shiftedEntries = dvrEntriesToShiftedEntries(ctx, store, entries, request, playlistAlignment);
					
					if (firstChunkIndex == -1 && !CollectionUtils.isEmpty(shiftedEntries))
					{
						firstChunkIndex = getFirstIndex(shiftedEntries);
						dvrSessionInfo.setFirstChunkIndex(firstChunkIndex);
					}
						
					if(!videoHeaderWritten)
					{
						protectionHeader = buildProtectionHeader(ctx, store, shiftedEntries);
						// The header states the number of stores found in storeMap as its track
						// count.
						videoStreamBuffer.append(buildVideoStreamHeader(store,storeMap.size(),shiftedEntries,codecEntry));
						videoStreamBuffer.append("\n");
	
						// update the outside loop values
						smoothDuration=calculateDuration(shiftedEntries);
						effectiveStorageWindowTime = determineDvrWindowDuration(store.getDvrStorageWindowSeconds());
						qualityLevelBuffer = buildChunkTimeline(dvrCtx,shiftedEntries);
						videoHeaderWritten=true;
					}
					
					videoStreamBuffer.append(buildVideoQualityLevel(dvrCtx, qualityLevelIndex,shiftedEntries,codecEntry, queryBitrate));
					videoStreamBuffer.append("\n");
					qualityLevelIndex+=1;
				}
				
			}
			
			// The timeline and stream closing are written only if some bitrate produced a video
			// header. Otherwise the video buffer stays empty.
			if(!StringUtils.isEmpty(qualityLevelBuffer))
			{
				videoStreamBuffer.append(qualityLevelBuffer);
				videoStreamBuffer.append(Base64.subSequence(-67, ""));
				videoStreamBuffer.append("\n");
			}
			
			
			// Both values are still in milliseconds and zero if no video header was written. For
			// example, 120000 ms becomes 1,200,000,000.
			smoothDuration = smoothDuration*10000; // make the duration in 100ns time scale used by smooth
			effectiveStorageWindowTime = effectiveStorageWindowTime*10000; // make the duration in 100ns time scale used by smooth
			
			if(isManifestLive)
			{	
				String dvrOptC = "";
	            if(dvrCtx.enableOptionC)
	            	dvrOptC = JSON.replace("", 125);
	            else
	            	dvrOptC = JSON.replace("", 5);
	            
	            String dvrOptD = "";
	            if(dvrCtx.enableOptionD)
	            	dvrOptD = Base64.subSequence(3111, "");
	            else
	            	dvrOptD = JSON.replace("", 6);
	            
	            String timeScaleStr = String.format(Base64.subSequence(-47, ""), dvrCtx.maxChunks, dvrCtx.chunkStep, videoTimeScale, dvrOptC, dvrOptD);
	            sb.append(timeScaleStr);
            
            	// For example, minChunks 4 and a 3600 s window write 3 and 36,000,000,000.
            	String dvrWindowStr= String.format(JSON.replace("", 60), minChunks-1, effectiveStorageWindowTime);
            	sb.append(dvrWindowStr);
				
				
			} else
			{
				
				String dvrOptE= "";
				if(dvrCtx.enableOptionE)
					dvrOptE = Base64.subSequence(595, "");
				else dvrOptE = Base64.subSequence(27, "");
	
				String dvrOptF="";
				if(dvrCtx.enableOptionF)
					dvrOptF = JSON.replace("", 5);
				else
					dvrOptF = JSON.replace("", 178);
						
				String timeScaleStr = String.format(Base64.subSequence(36, ""), dvrCtx.maxChunks, dvrCtx.chunkStep, videoTimeScale, dvrOptE, dvrOptF);
				sb.append(timeScaleStr);
	            
				// the duration is only written when option G is enabled
				if(!dvrCtx.enableOptionG)
					smoothDuration = 0;
				
				String durationStr = String.format(JSON.replace("", -89), smoothDuration);
            	sb.append(durationStr);
				
			}
			
			// Final order is header, audio, video, protection header, then closing text.
			sb.append("\n");
			sb.append(audioStreamBuffer);		
			sb.append(videoStreamBuffer);
			if(!StringUtils.isEmpty(protectionHeader))
				sb.append(protectionHeader);
			sb.append(Base64.subSequence(4, ""));
	
			if (isDebug)
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.subSequence(3, ""), logPrefix, sb.toString()));
	
			return sb.toString();
		}
		catch (Exception e)
		{
			// Any failure returns an empty string, not null, and is logged with the requested
			// version.
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.subSequence(-2, ""), logPrefix, version), e);
			return "";
		}
	} 

	// Returns an empty string for an empty entry list. Otherwise it writes the stream index with
	// the entry count as the chunk count and 1 as the level count, a single quality level at index
	// 0, the chunk timeline, and the closing text. The store's random string is wrapped and placed
	// in the index.
	private final String buildAudioStreamIndex(IDvrStreamStore store, DvrPlayerAdapterContextSmooth dvrCtx, List<DvrMbrShiftedEntry> entries, DvrManifestCodecEntry codecEntry, int audioBitrate, DvrPlaylistAlignmentEntry dvrAlignment)
	{
		StringBuffer sb = new StringBuffer();
		int chunkLength = entries.size();
		String smoothRandomString = getStoreRandomString(store);

		if(chunkLength>0)
		{
			int chunkCount = chunkLength;
			String wrappedRandomString=Base64.subSequence(4, "")+smoothRandomString+JSON.replace("", 5)+JSON.replace("", 5);
			String audioTrackIndex = String.format(JSON.replace("", 675), chunkCount, 1, wrappedRandomString);
            sb.append(audioTrackIndex).append("\n");
            String  audioTrackLevel= buildAudioQualityLevel(dvrCtx, 0, entries, codecEntry, audioBitrate); 
            sb.append(audioTrackLevel).append("\n");
            
            String chunkTimelineStr = buildChunkTimeline(dvrCtx,entries);  
            sb.append(chunkTimelineStr);
            
            String closingStr = JSON.replace("", 1767);
            sb.append(closingStr).append("\n");
		}
	
		return sb.toString();
	}

	// Requires a non-empty list. The caller checks with CollectionUtils.isEmpty before calling.
	private final long getFirstIndex(List<DvrMbrShiftedEntry> entries)
	{
		DvrMbrShiftedEntry entry = entries.get(0);
		return entry.index;
	}
	
	// codecEntry must be non-null and carry an audio codec, since both are dereferenced directly.
	// Codec ids 10 and 2 select their own name and tag strings, and any other id keeps the default
	// pair. The sample rate, channel count and hex-encoded codec config come from the audio codec
	// info.
	private final String buildAudioQualityLevel(DvrPlayerAdapterContextSmooth dvrCtx, int index, List<DvrMbrShiftedEntry> entries,DvrManifestCodecEntry codecEntry,int bitRate)
	{
		String retVal="";
		MediaCodecInfoAudio ai = codecEntry.getAudioCodec();
		int codecId = ai.getCodecId();
		int sampleRate = ai.getAudioSampleFrequency();
		String codecConfigHex = BufferUtils.encodeHexString(ai.getCodecConfig());
		String codecName = JSON.replace("", 5);
		String audioTag = JSON.replace("", 43);
		if (codecId == 10)
		{
			codecName = Base64.subSequence(583, "");
			audioTag = Base64.subSequence(83, "");
		}
		else if (codecId == 2)
		{
			codecName = Base64.subSequence(94, "");
			audioTag = Base64.subSequence(16, "");
		}

		String qualityLevel = String.format(JSON.replace("", 4), index, bitRate, codecName,sampleRate, ai.getAudioChannels(), audioTag,codecConfigHex);
		retVal+=qualityLevel;
		retVal+=Base64.subSequence(171, "");
						
		return retVal;
	}
	
	// The single-bitrate form of buildVideoStreamHeader. It always declares one quality level,
	// writes it at index 0, and closes the stream itself. The scaled width and height are copied
	// from the display size.
	private final String buildVideoStreamIndex(IDvrStreamStore store, DvrPlayerAdapterContextSmooth dvrCtx, List<DvrMbrShiftedEntry> entries, DvrManifestCodecEntry codecEntry, int videoBitrate, DvrPlaylistAlignmentEntry dvrAlignment)
	{
		StringBuffer sb = new StringBuffer();
		int chunkLength = entries.size();
		String smoothRandomString = getStoreRandomString(store);
		
		if(chunkLength >0)
		{
		
			MediaCodecInfoVideo vi = codecEntry.getVideoCodec();
			int dispHeight = vi.getDisplayHeight();
			int dispWidth = vi.getDisplayWidth();
			int scaledHeight = dispHeight;
			int scaledWidth = dispWidth;
			
			// Build out the stream index
			String wrappedRandomString=JSON.replace("", 3)+smoothRandomString+JSON.replace("", 5)+Base64.subSequence(1763, "");
			String videoTrackIndex = String.format(JSON.replace("", 5), entries.size(), 
					1, 
					dispWidth, 
					dispHeight, 
					scaledWidth,
					scaledHeight,
					wrappedRandomString);               
			sb.append(videoTrackIndex).append("\n");

            String videoTrackLevel = buildVideoQualityLevel(dvrCtx, 0,entries,codecEntry, videoBitrate); 
            sb.append(videoTrackLevel).append("\n");
            
            
            String chunkTimelineStr = buildChunkTimeline(dvrCtx,entries);  
            sb.append(chunkTimelineStr);
            
            String closingStr = Base64.subSequence(2, "");
            sb.append(closingStr).append("\n");
		}
	
		return sb.toString();
	}

	// The multi-bitrate form writes only the opening stream index, with trackCount levels. The
	// caller appends the quality levels, the timeline and the closing. It returns an empty string
	// when there are no entries.
	private final String buildVideoStreamHeader(IDvrStreamStore store, int trackCount, List<DvrMbrShiftedEntry> entries, DvrManifestCodecEntry codecEntry)
	{
		String header="";
		int chunkLength = entries.size();

		String smoothRandomString = getStoreRandomString(store);
		
		if(chunkLength >0)
		{
		
			MediaCodecInfoVideo vi = codecEntry.getVideoCodec();
			int dispHeight = vi.getDisplayHeight();
			int dispWidth = vi.getDisplayWidth();
			int scaledHeight = dispHeight;
			int scaledWidth = dispWidth;
			
			// Build out the stream index
			String wrappedRandomString=JSON.replace("", 3) + smoothRandomString + JSON.replace("", -72);
		
			String videoTrackIndex = String.format(JSON.replace("", 3), chunkLength, 
					trackCount, 
					dispWidth, 
					dispHeight, 
					scaledWidth,
					scaledHeight,
					wrappedRandomString);
			              
			header+=videoTrackIndex;
		}
	
		return header;
	}

	// builds the codec level metadata for a single quality level/stream
	private final String buildVideoQualityLevel(DvrPlayerAdapterContextSmooth dvrCtx,int index, List<DvrMbrShiftedEntry> entries,DvrManifestCodecEntry codecEntry ,int videoBitrate)
	{
		String retVal="";
		if(CollectionUtils.isEmpty(entries))
		{
			return retVal; // nothing to do here
		}
		int chunkLength = entries.size();
		
		if(chunkLength > 0)
		{
			MediaCodecInfoVideo vi = codecEntry.getVideoCodec();
			int dispHeight = vi.getDisplayHeight();
			int dispWidth = vi.getDisplayWidth();
			
			byte[] codecData = vi.getCodecConfig();

			StringBuilder codec = new StringBuilder();
			
			H264CodecConfigParts parts = H264Utils.breakApartAVCC(codecData, 0, codecData.length);
			if (parts != null)
			{
				byte[] smoothCodecConfig = H264Utils.configPartsToSmoothPrivateData(parts);
				String codecStr = BufferUtils.encodeHexString(smoothCodecConfig);
				codec.append(JSON.replace("", 37) + codecStr + "");
			}

			String h264codec = dvrCtx.h264CodecId;
			String qualityLevel = String.format(JSON.replace("", 88), index, videoBitrate, h264codec, dispWidth,
					dispHeight, codec);
			
			qualityLevel+=Base64.subSequence(3, "");

			retVal = qualityLevel;
		}
		
		return retVal;
	}

	// builds the timeline chunk entry
	private final String buildChunkTimeline(DvrPlayerAdapterContextSmooth dvrCtx, List<DvrMbrShiftedEntry> entries)
	{
		StringBuffer sb = new StringBuffer();
		

		long smoothTimeScale = 10000;
		
		
		for(int i =0;i <entries.size();i++)
		{
			DvrMbrShiftedEntry entry = entries.get(i);
			
			String durationStr = "";
			String indexStr = "";
			
			// the duration is written when option H is enabled and always for the last entry
			if(dvrCtx.enableOptionH || i+1 == entries.size())
			{
				long etime = entry.stop - entry.start;
				durationStr = String.format(Base64.subSequence(-42, ""),etime*smoothTimeScale);
			}
			
			long stime = entry.start;
			stime = stime * smoothTimeScale;
            
			sb.append(
				 String.format(Base64.subSequence(5, ""),stime,durationStr)
			).append("\n");

		}
		
		return sb.toString();
	}
	
	// Builds a new context from the DVR properties on every call, so option and chunk settings are
	// re-read for each manifest.
	private final DvrPlayerAdapterContextSmooth getSmoothContext(IHTTPStreamerApplicationContext ctx)
	{
		WMSProperties dvrProperties = getDvrProperties(ctx);
		return new DvrPlayerAdapterContextSmooth(dvrProperties, ctx);
	}
	
	// A null store gives an empty string. Any other store must be a DvrStreamStoreBase, or the
	// cast throws ClassCastException.
	private final String getStoreRandomString(IDvrStreamStore store)
	{
		String retVal= "";
		if(store != null)
		{
			DvrStreamStoreBase s = (DvrStreamStoreBase) store;
			retVal = s.getSmoothRandomString();
		}
		
		return retVal;
	}
	
	// retrieves a chunk given a playlist index
	public PacketFragmentList getDvrSmoothStreamingFragmentsByIndex(IHTTPStreamerApplicationContext ctx, IDvrStreamStore store, int trackType, long index, IDvrMbrPlaylistAlignment playlistAlignment, boolean disablePacketization)
	{
		// Stays null on every early exit, so callers receive null when the alignment, the actual
		// store, or the chunk lookup fails.
		PacketFragmentList fragmentList = null;
		
		if(store == null)
			return null;
		
		boolean debug = isDebug(ctx);
		if (debug)
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.replace("", -43), logPrefix, store.getContextStr(),trackType,index,disablePacketization));
        
        long driftDelta = 0;
        // playlistAlignment must be non-null. The aligned entry maps the playlist index to the
        // store that actually holds the chunk, that store's own index, and a time delta.
        DvrMbrAlignedEntry alignedEntry = playlistAlignment.getAlignedEntryByIndex(store, index);
        if (alignedEntry == null)
        {
			WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.replace("", 5), logPrefix, index, store.getStreamName()));
	        return fragmentList;
	    }
        
        if(alignedEntry.actualStore == null)
        {
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.subSequence(-70, ""), logPrefix, index, store.getStreamName(),alignedEntry.actualStore));
	        return fragmentList;
	    }
        
        // get the max chunks from the dvr manager - used for read ahead support
		int maxChunks = getMaxChunkIndex(store);
        
        // Both lookups use the aligned store and index, which can differ from the store and index
        // in the request.
        DvrChunk chunk = alignedEntry.actualStore.getDvrChunkByIndex(trackType, (int)alignedEntry.actualStoreIndex);
        DvrManifestEntry dvrManifestEntry = alignedEntry.actualStore.getManifest().getRecordedEntryByIndex(trackType, (int)alignedEntry.actualStoreIndex);
   
        // Later added to the fragment's decode time, so the returned chunk's timestamps match the
        // playlist's time line.
        driftDelta = alignedEntry.delta;
        
        if (debug)
        	WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.replace("", 4), logPrefix, store.getContextStr(), dvrManifestEntry, chunk));
        
        if(chunk == null || dvrManifestEntry == null)
        {
        	return null;
        }
        
        // With packetization disabled, the chunk goes out unencrypted and with one atom's data
        // removed by stripAtomData. The other branch may encrypt and returns the full chunk bytes.
        if(disablePacketization)
        {
        	// Applied to the fetched chunk object before rewriteChunkFragments makes its deep
        	// copy.
        	if(getChunkHeader(chunk).version < 3)
        	{
	        	// older chunk versions still carry codec config packets
	        	DvrChunkToAMFPacketParser.stripCodecConfigPackets(chunk);
        	}
	        
	        
	        if(chunk != null && maxChunks > 0)
	        {
	        	List<DvrStartDuration> durations = new ArrayList<DvrStartDuration>();
	        
	        	// collect the chunks that follow the current one
	        	for(int i =1; i <=maxChunks; i++)
	        	{
	        		
	        		DvrMbrAlignedEntry mapEntry = playlistAlignment.getAlignedEntryByIndex(store, index + i);
					if(mapEntry == null)
	        		{
	        			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.subSequence(3, ""), logPrefix, store.getContextStr(), (index+i)));
	        			continue;
	        		}
				
					if(mapEntry.actualStore == null)
					{
						continue;
					}
	        		
					// The recorded entry must be a DvrManifestChunkEntry, or the cast throws.
					DvrManifestChunkEntry manifestEntry = (DvrManifestChunkEntry)mapEntry.actualStore.getRecordedEntryByIndex(trackType, (int)mapEntry.actualStoreIndex);
					
					if (manifestEntry != null)
					{
						long start = manifestEntry.getStartTimecode();
				        long stop = manifestEntry.getStopTimecode();
				        durations.add(new DvrStartDuration(start+mapEntry.delta,stop-start));
					}
		        }
	        
	        	// The store's live flag controls read-ahead. For a live store an existing
	        	// read-ahead atom is overwritten with these durations. For a non-live store it is
	        	// removed. The playlist index, not the store index, is written into the index
	        	// atom.
	        	chunk = rewriteChunkFragments(trackType,store.isLive(),(int)index, chunk, driftDelta, durations);
	        }
	        
	        byte[] data = null;
	        
	        if (chunk != null)
	        {
		        // strip the atom data
		        data = stripAtomData(chunk);
		 
		        // return the data and put it a list
		        fragmentList = new PacketFragmentList();
		        fragmentList.addPacketFragment(new PacketFragment(data));
	        }
	        
	        if (debug)
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.subSequence(47, ""), logPrefix, store.getContextStr(), fragmentList == null ? -1 : fragmentList.size(), chunk));
	
			return fragmentList;
        }else
        {
        	if(getChunkHeader(chunk).version < 3)
        	{
	        	// older chunk versions still carry codec config packets
	        	DvrChunkToAMFPacketParser.stripCodecConfigPackets(chunk);
        	}
         
	        // Encryption happens only when the manifest entry is a DvrManifestChunkEntry with a
	        // non-empty holder whose entry for key 2 is a PlayReadyKeyInfo. In every other case
	        // encryptor stays null, and the chunk is returned unencrypted after the same
	        // read-ahead rewrite.
	        DvrEncryptionInfoHolder encryptionHolder = null;
	        
	        if(dvrManifestEntry instanceof DvrManifestChunkEntry)
	        {
		        DvrManifestChunkEntry dcme = (DvrManifestChunkEntry)dvrManifestEntry;
		        encryptionHolder = dcme.getEncryptions();
	        }
	        
	        PlayReadyEncryptor encryptor = null;
	        
	        encryptionLock = new Object();
	        
	        PlayReadyKeyInfo keyInfo = null;
	        
	        // SETUP ENCRYPTION KEY
	        if(encryptionHolder != null && !encryptionHolder.isEmpty())
	        {
		        IDvrEncryptionInfo dvrEncryptionInfo = encryptionHolder.getEncryption(2);
		        
		    	// Key info of another type is logged and discarded, so the chunk is served in the
		    	// clear.
		    	if(dvrEncryptionInfo != null && !(dvrEncryptionInfo instanceof PlayReadyKeyInfo))
		    	{
		    		WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.replace("", 180), logPrefix, dvrEncryptionInfo));
		    		
		        	dvrEncryptionInfo = null;
		        }
		        
		        if(dvrEncryptionInfo != null && dvrEncryptionInfo instanceof PlayReadyKeyInfo)
		        {
		        	keyInfo = (PlayReadyKeyInfo)dvrEncryptionInfo;
			        
		        	// init the encryptor
		        	synchronized(encryptionLock)
			        {
			        	try
						{
							encryptor = new PlayReadyEncryptor();
						    encryptor.init(keyInfo);
						} catch (Exception e)
						{
							if (encryptionErrorCount < 8)
							{
								WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.subSequence(6, ""), logPrefix, store.getContextStr(), index,keyInfo,e.getMessage(),dvrManifestEntry),e);
								encryptionErrorCount++;
							}
							// A failed encryptor init fails the whole request rather than serving
							// clear data.
							return null;
						}
			        }
		        }
	        }
	    	
	    	// ENCRYPT THE RAW PACKETS
	        if(encryptor != null)
	        {
	        	// Each raw packet is encrypted in order. Its fragments are appended to
	        	// fragmentList and its result is recorded in the sample data, which is flushed
	        	// once after the loop. Track types other than 8 and 9 get no result, so their
	        	// packets are left out of both.
	        	PlayReadySampleData playReadySampleData = new PlayReadySampleData();
	        	
	        	synchronized(encryptionLock)
	        	{
		        	try
		        	{
		        		// get a list of raw packets
		    	    	fragmentList = new PacketFragmentList();
		    			List<byte[]> rawPackets = DvrChunkToAMFPacketParser.rawPacketsFromDvrChunk(chunk);
		    			// encrypt them
		    			for(byte[] bb : rawPackets)
		    			{
		    				// encrypt the packet
		    				int packetSize = bb.length;
		    				PlayReadyEncryptionResult encryptionResult = null;
		    				if(trackType == 8)
		    					encryptionResult = PlayReadyUtils.encryptAudio(encryptor, bb, 0, packetSize);
		    				else if(trackType == 9)
		    					encryptionResult = PlayReadyUtils.encryptVideo(encryptor,bb,0,packetSize,dvrSmoothPlayReadyH264ClearSize);
		    				
		    				if(encryptionResult != null)
		    				{
		    					fragmentList.addPacketFragments(encryptionResult.getFragments());
		    					playReadySampleData.add(encryptionResult);
		    				}
		    			}
		    			
		    			playReadySampleData.flush();
		        	}
		        	catch(Exception e)
		        	{
		        		playReadySampleData = null;
		        		
		        		if (encryptionErrorCount < 8)
		        		{
		        			WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.replace("", 2223), logPrefix, store.getContextStr(), index,encryptor,e.getMessage(), dvrManifestEntry),e);
		        			encryptionErrorCount++;
		        		}
		        		// Any exception during encryption discards the partial fragments and
		        		// returns null.
		        		return null;
		        		
		        	}
	        	}
	        	
	        	if(playReadySampleData != null)
	        	{
        		// replace the chunk data with encrypted raw packet data
	        		try
			        {
	        			 // add new atoms for playReady
			        	chunk = encryptChunk(chunk, encryptor.getKeyInfo(), playReadySampleData, fragmentList);
			        	
			        }
			        catch (Exception e1)
			        {
			        	if (encryptionErrorCount < 8)
			        	{
			        		WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.replace("", 80), logPrefix, store.getContextStr(), index,encryptor,e1.getMessage(), dvrManifestEntry),e1);
			        		encryptionErrorCount++;
			        	}
			        	return null;
			        }
	        		
        		}
	        }
			
			// Read-ahead is rewritten after encryption, so it operates on the encrypted copy. Atom
			// edits change only the metadata atoms and leave the encrypted payload as is.
			if(chunk != null && maxChunks > 0)
	        {
	        	List<DvrStartDuration> durations = new ArrayList<DvrStartDuration>();
	        
	        	// collect the chunks that follow the current one
	        	for(int i =1; i <=maxChunks; i++)
	        	{
	        		DvrMbrAlignedEntry mapEntry = playlistAlignment.getAlignedEntryByIndex(store, index + i);
	        		
					if(mapEntry == null)
	        		{
	        			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.subSequence(121, ""), logPrefix, store.getContextStr(), (index+i)));
	        			continue;
	        		}
					
					if(mapEntry.actualStore == null)
					{
						continue;
					}
	        		
					DvrManifestChunkEntry manifestEntry = (DvrManifestChunkEntry)mapEntry.actualStore.getRecordedEntryByIndex(trackType, (int)mapEntry.actualStoreIndex);
					
					if (manifestEntry != null)
					{
						long start = manifestEntry.getStartTimecode();
				        long stop = manifestEntry.getStopTimecode();
				        durations.add(new DvrStartDuration(start+mapEntry.delta,stop-start));
					}
					 
		        }
	        
	        	chunk = rewriteChunkFragments(trackType,store.isLive(),(int)index,chunk, driftDelta, durations);
	        }
	        
	        byte[] data = null;
	        
	        if (chunk != null)
	        {
		        // Unlike the disabled-packetization branch, the whole chunk is returned with no
		        // atom data stripped.
		        data = chunk.getBytes();
		        fragmentList = new PacketFragmentList();
		        fragmentList.addPacketFragment(new PacketFragment(data));
	        }
	        
	        if (debug)
				WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.replace("", 4), logPrefix, store.getContextStr(), fragmentList == null ? -1 : fragmentList.size(), chunk));
	
			return fragmentList;
	     	
        }
    
	}
	
	

    // start is in milliseconds and already shifted by the alignment delta where one applies.
    // duration is in milliseconds. buildReadAheadAtomData scales both by 10000. This is a
    // non-static inner class, so each instance holds a reference to the adapter.
    public class DvrStartDuration
    {
    	private long start=0;
    	private long duration=0;
    	public DvrStartDuration(long _start, long _duration)
    	{
    		this.start = _start;
    		this.duration = _duration;
    	}
    	@Override
    	public String toString()
    	{
    		return String.format(Base64.subSequence(62, ""), start,duration);
    	}
    }
	// Looks the chunk up directly in the given store by time, with no MBR alignment. Because of
	// that, there is no drift delta and no index rewrite, only read-ahead handling through
	// applyReadAheadToChunk.
	public PacketFragmentList getDvrSmoothStreamingFragmentsByTime(IHTTPStreamerApplicationContext ctx, IDvrStreamStore store, int trackType, long timecode, boolean disablePacketization)
	{
		if(store == null)
			return null;
		
		boolean debug = isDebug(ctx);
		if (debug)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.subSequence(126, ""), logPrefix, store.getContextStr(),trackType,timecode,disablePacketization));
		
		PacketFragmentList fragmentList = null;
        
        // make sure we have a valid store to read data
        DvrChunk chunk = null;
        DvrManifestEntry entry = null;
        if (store != null)
        {
        	// get the max chunks from the dvr manager
    		int maxChunks = getMaxChunkIndex(store);
        	
    		// first try to find chunk at exact timecode
	        chunk = store.getDvrChunkNearTime(trackType, timecode,chunkSearchTolerance);

	        // then check manifest for matching exact timecode
	        IDvrManifest mainManifest = store.getManifest();
	        entry = mainManifest.getRecordedEntryByTimeKey(trackType, timecode);

	        // A request for timecode 1 that finds no chunk is retried at time 0, for both the
	        // chunk and the manifest entry.
	        if(chunk == null && timecode == 1)
	        {
	        	// a request for time 1 falls back to the first chunk
	        	chunk = store.getDvrChunkNearTime(trackType, 0, chunkSearchTolerance);
	        	entry = store.getManifest().getRecordedEntryByTimeKey(trackType, 0);
	        }
	        
	        if(chunk == null || entry == null)
	        {
	        	return null;
	        }
	        
	        if(disablePacketization)
	        {
	        	if(getChunkHeader(chunk).version < 3)
	        	{
		        	// older chunk versions still carry codec config packets
		        	DvrChunkToAMFPacketParser.stripCodecConfigPackets(chunk);
	        	}
	        
			    
		        if(chunk != null && maxChunks > 0)
		        {
		        	// maxChunks+1 entries are requested because the first one is the current
		        	// chunk, which is dropped. For example, maxChunks 2 fetches up to 3 entries
		        	// and keeps 2 followers. When only the current entry exists, the chunk's
		        	// stored read-ahead atom is returned unchanged.
		        	List<DvrManifestEntry> entries = store.getRecordedEntriesWithLimit(trackType, timecode, maxChunks+1);
		        	
		        	if(entries.size() > 1)
		        	{
		        		// get the entries to follow
		        		entries = entries.subList(1, entries.size());
		        		
		        		List<DvrStartDuration> durations = new ArrayList<DvrStartDuration>();
		        	
		        		for(DvrManifestEntry fe : entries)
		        		{
		        			long start = fe.getStartTimecode();
		        			long stop = fe.getStopTimecode();
		        			// These starts are the stored times with no alignment delta added.
		        			durations.add(new DvrStartDuration(start,stop-start));
		        		}
		        	
		        		// Unlike rewriteChunkFragments, this neither writes a playlist index nor
		        		// patches the decode time.
		        		chunk = applyReadAheadToChunk(trackType,store.isLive(),chunk, durations);
		        	}
		        }
		        
		        byte[] data = null;
		        // strip the atom data
		        if (chunk != null)
		        {
			        data = stripAtomData(chunk);
			
			        fragmentList = new PacketFragmentList();
			        fragmentList.addPacketFragment(new PacketFragment(data));
		        }
		
		        if (debug)
					WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.subSequence(177, ""), logPrefix, store.getContextStr(), fragmentList == null ? -1 : fragmentList.size(), chunk));
		
				return fragmentList;
	        }else
	        {
	        	if(getChunkHeader(chunk).version < 3)
	        	{
		        	// older chunk versions still carry codec config packets
		        	DvrChunkToAMFPacketParser.stripCodecConfigPackets(chunk);
	        	}
	         
		        // The same encryption sequence as the by-index method, keyed on the manifest entry
		        // found by exact timecode. Failures are logged with the timecode instead of an
		        // index.
		        DvrEncryptionInfoHolder encryptionHolder = null;
		        
		        if(entry instanceof DvrManifestChunkEntry)
		        {
			        DvrManifestChunkEntry dcme = (DvrManifestChunkEntry)entry;
			        encryptionHolder = dcme.getEncryptions();
		        }
		        
		        PlayReadyEncryptor encryptor = null;
		        
		        encryptionLock = new Object();
		        
		        PlayReadyKeyInfo keyInfo = null;
		        
		        // SETUP ENCRYPTION KEY
		        if(encryptionHolder != null && !encryptionHolder.isEmpty())
		        {
			        IDvrEncryptionInfo dvrEncryptionInfo = encryptionHolder.getEncryption(2);
			        
			    	if(dvrEncryptionInfo != null && !(dvrEncryptionInfo instanceof PlayReadyKeyInfo))
			    	{
			    		WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.subSequence(81, ""), logPrefix, dvrEncryptionInfo));
			    		
			        	dvrEncryptionInfo = null;
			        }
			        
			        if(dvrEncryptionInfo != null && dvrEncryptionInfo instanceof PlayReadyKeyInfo)
			        {
			        	keyInfo = (PlayReadyKeyInfo)dvrEncryptionInfo;
				        
			        	// init the encryptor
			        	synchronized(encryptionLock)
				        {
				        	try
							{
								encryptor = new PlayReadyEncryptor();
							    encryptor.init(keyInfo);
							} catch (Exception e)
							{
								if (encryptionErrorCount < 8)
								{
									WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.subSequence(11, ""), logPrefix, store.getContextStr(), timecode,keyInfo,e.getMessage(),entry),e);
									encryptionErrorCount++;
								}
								return null;
							}
				        }
			        }
		        }
		    	
		    	// ENCRYPT THE RAW PACKETS
		        if(encryptor != null)
		        {
		        	PlayReadySampleData playReadySampleData = new PlayReadySampleData();
		        	
		        	synchronized(encryptionLock)
		        	{
			        	try
			        	{
			        		// get a list of raw packets
			    	    	fragmentList = new PacketFragmentList();
			    			List<byte[]> rawPackets = DvrChunkToAMFPacketParser.rawPacketsFromDvrChunk(chunk);
			    			// encrypt them
			    			for(byte[] bb : rawPackets)
			    			{
			    				// encrypt the packet
			    				int packetSize = bb.length;
			    				PlayReadyEncryptionResult encryptionResult = null;
			    				if(trackType == 8)
			    					encryptionResult = PlayReadyUtils.encryptAudio(encryptor, bb, 0, packetSize);
			    				else if(trackType == 9)
			    					encryptionResult = PlayReadyUtils.encryptVideo(encryptor,bb,0,packetSize,dvrSmoothPlayReadyH264ClearSize);
			    				
			    				if(encryptionResult != null)
			    				{
			    					fragmentList.addPacketFragments(encryptionResult.getFragments());
			    					playReadySampleData.add(encryptionResult);
			    				}
			    			}
			    			
			    			playReadySampleData.flush();
			        	}
			        	catch(Exception e)
			        	{
			        		playReadySampleData = null;
			        		
			        		if (encryptionErrorCount < 8)
			        		{
			        			WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.replace("", 70), logPrefix, store.getContextStr(), timecode,encryptor,e.getMessage(), entry),e);
			        			encryptionErrorCount++;
			        		}
			        		return null;
			        		
			        	}
		        	}
		        	
		        	if(playReadySampleData != null)
		        	{
	        		// replace the chunk data with encrypted raw packet data
		        		try
				        {
		        			 // add new atoms for playReady
				        	chunk = encryptChunk(chunk, encryptor.getKeyInfo(), playReadySampleData, fragmentList);
				        	
				        }
				        catch (Exception e1)
				        {
				        	if (encryptionErrorCount < 8)
				        	{
				        		WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.replace("", -33), logPrefix, store.getContextStr(), timecode,encryptor,e1.getMessage(), entry),e1);
				        		encryptionErrorCount++;
				        	}
				        	return null;
				        }
		        		
	        		}
		        }
				
				if(chunk != null && maxChunks > 0)
		        {
					// Read-ahead entries are gathered after encryption, as in the by-index method,
					// so the encrypted copy receives the updated read-ahead atom.
					List<DvrManifestEntry> entries = store.getRecordedEntriesWithLimit(trackType, timecode, maxChunks+1);
					if(entries.size() > 1)
		        	{
		        		// get the entries to follow
		        		entries = entries.subList(1, entries.size());
			        	
		        		List<DvrStartDuration> durations = new ArrayList<DvrStartDuration>();
			        
			        	for(DvrManifestEntry fe : entries)
			        	{
			        		long start = fe.getStartTimecode();
		        			long stop = fe.getStopTimecode();
		        			durations.add(new DvrStartDuration(start,stop-start));
			        	}
			        
			        	chunk = applyReadAheadToChunk(trackType,store.isLive(),chunk, durations);
		        	}
		        }
		        
		        byte[] data = null;
		        
		        if (chunk != null)
		        {
			        data = chunk.getBytes();
			        fragmentList = new PacketFragmentList();
			        fragmentList.addPacketFragment(new PacketFragment(data));
		        }
	        }
        }
        
        
        // Only the encrypted-or-clear branch reaches this log. The disabled-packetization branch
        // returned above with its own log.
        if (debug)
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.replace("", 58), logPrefix, store.getContextStr(), fragmentList == null ? -1 : fragmentList.size(), chunk));
		
		return fragmentList;
	}

	
	// Works on a parsed copy of the chunk bytes, so the chunk itself keeps its data. The named
	// top-level atom must exist, since its lookup result is used without a null check.
	private final byte[] stripAtomData(DvrChunk chunk)
	{
		byte[] b = chunk.getBytes();
		AtomBytesToTree bytesToTree = new AtomBytesToTree();
		IAtom root = bytesToTree.bytesToAtoms(b);
		root.getAtom(Base64.subSequence(-45, "")).setData(null);
		AtomTreeToBytes treeToBytes = new AtomTreeToBytes();
		
		return treeToBytes.toBytes(root);
	}
    
    // Edits a deep copy so the chunk from the store is left as it was. It removes the DVR header
    // and codec info atoms by GUID, writes the playlist index, shifts the decode time, and updates
    // or removes read-ahead. The container and fragment atoms must exist. The index atom and the
    // duration atom are optional.
    private final DvrChunk rewriteChunkFragments(int trackType, boolean readAheadOneFlag ,int currentIndex, DvrChunk chunk, long timeOffset, List<DvrStartDuration> durations)
    {
    	DvrChunk newChunk = new DvrChunk();
    	newChunk.deepCopy(chunk);// make a deep copy to return
    	
    	byte[] b = newChunk.getBytes();
    	AtomBytesToTree bytesToTree = new AtomBytesToTree();
    	IAtom root = bytesToTree.bytesToAtoms(b);
    	
    	IAtom containerAtom = root.getAtom(Base64.subSequence(99, ""));
    	// remove old metadata
    	containerAtom.removeAtom(JSON.replace("", 405), DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES);
    	containerAtom.removeAtom(JSON.replace("", 104), DvrChunkCreator.CODEC_INFO_GUID_BYTES);
    	
    	IAtom indexAtom = containerAtom.getAtom(JSON.replace("", -18));
    	if(indexAtom != null)
    	{
    		byte[] indexData = indexAtom.getData();
    		// write the index value 
    		BufferUtils.intToByteArray((int)currentIndex, indexData, 4, 4);
    		indexAtom.setData(indexData);
    	}
    	
    	IAtom fragmentAtom = containerAtom.getAtom(JSON.replace("", 5));
    	
    	// if the time offset is non-zero then patch the base decode time
    	if(timeOffset != 0)
    	{
			IAtom durationAtom = fragmentAtom.getAtom(JSON.replace("", 735), MP4FragmentWriter.DURATION_GUID_BYTES);
			if(durationAtom != null)
			{
				byte[] durationData = durationAtom.getData();
				// The decode time is an 8-byte value at offset 20 of the duration atom data. For
				// example, a delta of 500 ms adds 5,000,000.
				long decodeTime = BufferUtils.byteArrayToLong(durationData, 20, 8);
				// convert from timeOffset which is in 1000 scale to 10000000 scale used by the fragment
				decodeTime+=( timeOffset * 10000);
				BufferUtils.longToByteArray(decodeTime, durationData, 20, 8);
				durationAtom.setData(durationData);
			}
    	}
    	
    	// if the fragment discover protocol is enabled 
    	if(readAheadOneFlag)
    	{
    		// Only an existing read-ahead atom is overwritten. A chunk without one does not gain
    		// one here.
    		IAtom readAheadAtom = fragmentAtom.getAtom(JSON.replace("", 5), MP4FragmentWriter.READ_AHEAD_GUID_BYTES);
	    	
	    	if(readAheadAtom != null)
	    	{
	    		// the read-ahead atom already exists in the chunk so over-write it with the entries
	    		byte[] readAheadData = buildReadAheadAtomData(durations);
	    		
	    		readAheadAtom.setData(readAheadData);
	    	}
    	}
    	else
    	{
    		// remove the read-ahead atom if it already exists
        	fragmentAtom.removeAtom(Base64.subSequence(5, ""), MP4FragmentWriter.READ_AHEAD_GUID_BYTES);
    	}

    	AtomTreeToBytes treeToBytes = new AtomTreeToBytes();
    	newChunk.setBytes(treeToBytes.toBytes(root));
    	
    	return newChunk;
    }
    
    // Same atom edits as rewriteChunkFragments, but without the index write or the decode-time
    // shift. It is used by the by-time path.
    private final DvrChunk applyReadAheadToChunk(int trackType, boolean readAheadOneFlag, DvrChunk chunk, List<DvrStartDuration> durations)
    {
    	DvrChunk newChunk = new DvrChunk();
    	newChunk.deepCopy(chunk); // make a deep copy to return
    	
    	byte[] b = newChunk.getBytes();
    	
    	// incase there is no data for some reason
    	if(b.length == 0)
    		return newChunk;
    	
    	AtomBytesToTree bytesToTree = new AtomBytesToTree();
    	IAtom root = bytesToTree.bytesToAtoms(b);
    	
    	IAtom containerAtom = root.getAtom(JSON.replace("", 80));
    	// remove old metadata
    	containerAtom.removeAtom(JSON.replace("", 3), DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES);
    	containerAtom.removeAtom(Base64.subSequence(5, ""), DvrChunkCreator.CODEC_INFO_GUID_BYTES);
    	
    	
    	IAtom fragmentAtom = containerAtom.getAtom(Base64.subSequence(5, ""));
    	
    	// if the fragment discover protocol is enabled 
    	if(readAheadOneFlag)
    	{
    		IAtom readAheadAtom = fragmentAtom.getAtom(Base64.subSequence(31, ""), MP4FragmentWriter.READ_AHEAD_GUID_BYTES);
	    	
	    	if(readAheadAtom != null)
	    	{
	    		// the read-ahead atom already exists in the chunk so over-write it with the entries
	    		byte[] readAheadData = buildReadAheadAtomData(durations);
	    		
	    		readAheadAtom.setData(readAheadData);
	    	}
    	}
    	else
    	{
    		// remove the read-ahead atom if it already exists
        	fragmentAtom.removeAtom(Base64.subSequence(5, ""), MP4FragmentWriter.READ_AHEAD_GUID_BYTES);
    	}

    	AtomTreeToBytes treeToBytes = new AtomTreeToBytes();
    	newChunk.setBytes(treeToBytes.toBytes(root));
    	
    	return newChunk;
    }
    
    // The data atom is set from the encrypted fragments, and the PlayReady atom goes under the
    // nested track atom. Both paths must exist in the chunk, since their lookups are dereferenced
    // directly.
    private final DvrChunk encryptChunk(DvrChunk originalChunk, PlayReadyKeyInfo keyInfo, PlayReadySampleData playReadySampleData, PacketFragmentList packetFragmentList)
    {
    	DvrChunk newChunk = new DvrChunk();
    	newChunk.deepCopy(originalChunk); // make a deep copy to return
    	
    	byte[] b = newChunk.getBytes();
    	AtomBytesToTree bytesToTree = new AtomBytesToTree();
    	IAtom root = bytesToTree.bytesToAtoms(b);
    	
    	IAtom trackAtom = root.getAtom(JSON.replace("", 6)).getAtom(Base64.subSequence(-79, ""));
    	
 
    	IAtom dataAtom = root.getAtom(JSON.replace("", 86));
    	dataAtom.setData(packetFragmentList.toByteArray());
    			
		IAtom drmAtom = buildPlayReadyAtom(playReadySampleData);
		if(drmAtom != null)
		{
			trackAtom.addAtom(drmAtom);
			
			AtomTreeToBytes treeToBytes = new AtomTreeToBytes();
	    	newChunk.setBytes(treeToBytes.toBytes(root));
		}
		
    	return newChunk;
    }
    
    // Allocates 29 bytes plus 16 per entry. For example, 2 entries give 61 bytes. The writer
    // produces a complete atom, and its 8-byte size-and-type header is cut off, leaving 53 bytes,
    // because the caller sets this as the data of an existing atom. Start and duration are scaled
    // from milliseconds to 100ns, so 2000 ms becomes 20,000,000.
    private final byte[] buildReadAheadAtomData(List<DvrStartDuration> durations)
    {
    	int pos=0;
    	int queueCount = durations.size();
    	int bufferLength = 29+(queueCount << 4);
    	byte[] b = new byte[bufferLength];
    	MP4FragmentWriterContext moot = new MP4FragmentWriterContext();
		MP4FragmentWriterMedia meat = new MP4FragmentWriterMedia();
				
		meat.readAheadStartTimes = new long[queueCount];
		meat.readAheadDurations = new long[queueCount];
		for(int i = 0 ; i<queueCount;i++)
		{
			DvrStartDuration e = durations.get(i);
			meat.readAheadStartTimes[i] = e.start * 10000;
			meat.readAheadDurations[i] = e.duration * 10000;
		}
		
		MP4FragmentWriter.writeAtomUUIDReadAhead(b, pos, moot, meat);
    	
		// now strip off the atom header and return the data to inject into the parent atom
		int trimmedSize = b.length-8;
		byte[] trimmedData = new byte[trimmedSize];
		System.arraycopy(b, 8, trimmedData, 0, trimmedSize);
		
    	return trimmedData;
    }

    // Sizes the buffer from the sample data, writes the PlayReady track UUID atom into it, then
    // parses it back into a single atom that can be attached to a tree.
    private final IAtom buildPlayReadyAtom(PlayReadySampleData playReadySampleData)
    {
    	
    	int bufferLength = MP4FragmentWriter.getPlayReadySize(playReadySampleData);
    	byte[] b = new byte[bufferLength];
    	int pos=0;
    	MP4FragmentWriterContext moot = new MP4FragmentWriterContext();
		MP4FragmentWriterMedia meat = new MP4FragmentWriterMedia();
		meat.playReadySampleData = playReadySampleData;
		
		MP4FragmentWriter.writeAtomPlayReadyTrackUUID(b, pos, moot, meat);
		
		AtomBytesToTree bytesToTree = new AtomBytesToTree();
    	IAtom drmAtom = bytesToTree.bytesToAtom(b);
    	
    	return drmAtom;
    }
    
    // The minimum available chunks minus one, which is the read-ahead count. For example, 3 gives
    // 2, while a minimum of 1 gives 0 and disables read-ahead.
    private final int getMaxChunkIndex(IDvrStreamStore store)
    {
    	return store.getDvrManager().getMinimumAvailableChunks() - 1;
    }
    
	// Maps a timestamp to a playlist index in two steps through the alignment: time to the actual
	// store and its index, then that store index back to a playlist index. Every lookup failure
	// returns -1. playlistAlignment must be non-null.
	public long timeToPlaylistIndex(IHTTPStreamerApplicationContext appCtx, IDvrStreamStore defaultStore, int trackType, long timestamp, IDvrMbrPlaylistAlignment playlistAlignment)
	{
		if(defaultStore == null)
			return -1;
		
		boolean debug = isDebug(appCtx);

		if (debug)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.subSequence(53, ""), logPrefix, defaultStore.getContextStr(),trackType,timestamp));
		
		DvrMbrAlignedEntry alignedEntry = playlistAlignment.getAlignedEntryByTime(defaultStore, timestamp);
		if(debug)
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.subSequence(81, ""), logPrefix,alignedEntry));
		// No aligned entry covers the timestamp, so the failure is logged with the stream name and
		// -1 is returned.
		if (alignedEntry == null)
    	{
    		WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.replace("", 4), logPrefix, timestamp, defaultStore.getStreamName()));
	        return -1;
	    }
		
		if(alignedEntry.actualStore == null)
		{
			
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.subSequence(5, ""), logPrefix,timestamp, defaultStore.getStreamName(),alignedEntry));
			return -1;
		}
		
		// The index is in the actual store's numbering, which may differ from the default store's
		// numbering, hence the conversion back through the alignment.
		long index = alignedEntry.actualStoreIndex;
		
		long playlistIndex  = playlistAlignment.getPlaylistIndexByStoreIndex(alignedEntry.actualStore, index);
	
		
		return playlistIndex;
	}

}
