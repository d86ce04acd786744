/*
 * Builds a per-stream index of audio and video entries and turns it into playlist text and
 * fragment lookups for on-demand playback. init reads version and encryption settings and may
 * create PlayReady encryptors. Entries are added through addVideoEntry and addAudioEntry, and
 * indexFile then opens them and rekeys the maps by bitrate. getPlaylistStr writes the playlist
 * from the primary entries, their fragment timecodes and either the transcoder's destination list
 * or the local video entries. getFragment serves one track's fragment under fragLock, so both it
 * and the playlist depend on the maps, videoOrder and primary keys that indexFile replaces.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.MD5DigestUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadyMediaInfo;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerApplicationContextSmoothStreamer;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoAudio;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoVideo;
import com.lanteza.wms.httpstreamer.smoothstreaming.util.LiveStreamPacketizerSmoothStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;

public abstract class HTTPStreamerSmoothStreamerIndexBase implements IHTTPStreamerSmoothStreamerIndex
{
	/**
	 * When true, init derives no fixed IV, so encryptionIVBytes stays null and
	 * setPlayReadyKeyInfoIV does nothing.
	 */
	public static final boolean DEFAULT_ENCRYPTIONRANDOMIV 															= true;
	
	public static final String SINGLEBITRATE 								= "";
	public static final String AUDIOBITRATE 									= "";
	public static final String VIDEOBITRATE 									= "";

	protected String titleStr																						= new String("");

	protected IHTTPStreamerApplicationContext appContext 													= null;
	protected IApplicationInstance appInstance 																		= null;
	protected String streamExt 																									= null;
	protected String streamName 																								= null;
	protected IMediaStream stream 																								= null;
	/**
	 * Keys start as whatever the caller passed to addVideoEntry and addAudioEntry. After indexFile
	 * they are bitrate strings, and getFragment looks tracks up by those strings.
	 */
	protected Map<String, HTTPStreamerSmoothStreamerIndexEntry> videoEntries 				= new HashMap<String, HTTPStreamerSmoothStreamerIndexEntry>();	// mulitple video tracks
	protected Map<String, HTTPStreamerSmoothStreamerIndexEntry> audioEntries 				= new HashMap<String, HTTPStreamerSmoothStreamerIndexEntry>();	// mulitple audio tracks
	
	/**
	 * HashMap keeps no order, so this list records the order in which video keys were added.
	 * indexFile picks primaryVideo from it and the playlist writes local tracks in this order.
	 */
	protected List<String> videoOrder 																									= new ArrayList<String>();
	/**
	 * Holds the first key added, or the first valid key after indexFile. getPlaylistStr reads the
	 * header and fragment timecodes from this entry.
	 */
	protected String primaryVideo 																											= null;
	protected String primaryAudio 																											= null;
	protected String contextStr 																												= new String("");
	/**
	 * Defaults to 2.1 and can be overridden in init. A major version of 2 or more selects the
	 * longer playlist layout with stream index and dimension attributes.
	 */
	protected int smoothStreamingMediaMajorVersion 																			= 2;
	protected int smoothStreamingMediaMinorVersion 																			= 1;
	protected IHTTPStreamerSession httpStreamerSession 																	= null;
	protected PlayReadyKeyInfo playReadyKeyInfo 																				= null;
	protected PlayReadyEncryptor playReadyEncryptorAudio 																= null;
	protected PlayReadyEncryptor playReadyEncryptorVideo 																= null;
	protected long playStart 																														= 0;
	/**
	 * Stored from init only; getPlaylistStr takes start, duration and seek from each entry's own
	 * getters instead.
	 */
	protected long playDuration 																												= -1;
	protected long playSeek 																														= 0;
	protected String vodTranscodeNGRP 																									= null;	

	/**
	 * Stays -1 until setIndexVideoStartTimecode is called; nothing in this class reads it.
	 */
	protected long indexVideoStartTimecode																							= -1;
	
	/**
	 * Serialises getFragment calls, so one request's IV reset and its fragment read are not
	 * interleaved with another's.
	 */
	protected Object fragLock 																													= new Object();
	protected boolean reloadMediaList 																									= false;
	
	protected boolean encryptionRandomIV 																								= DEFAULT_ENCRYPTIONRANDOMIV;
	protected String encryptionIVHashSecret 																						= JSON.replace("", 5 * 23);
	/**
	 * Stays null unless encryptionRandomIV is false, in which case init fills it with an 8-byte
	 * value derived from the stream.
	 */
	protected byte[] encryptionIVBytes 																									= null;

	@Override
	public List<String> getStreamNames()
	{
		// Always a one-element list; it holds null if init has not run yet.
		List<String> nameList = new ArrayList<String>();
		nameList.add(streamName);
		return nameList;
	}

	@Override
	public void init(IHTTPStreamerSession httpStreamerSession, IHTTPStreamerApplicationContext appContext, String streamExt, String streamName, long playStart, long playDuration, long playSeek, String vodTranscodeNGRP)
	{
		this.appContext = appContext;
		// Every later property read and the PlayReady lookup go through this app instance, so
		// appContext must already carry one.
		appInstance = appContext.getAppInstance();
		this.streamExt = streamExt;
		this.streamName = streamName;
		this.httpStreamerSession = httpStreamerSession;
		this.playStart = playStart;
		this.playDuration = playDuration;
		this.playSeek = playSeek;
		this.vodTranscodeNGRP = vodTranscodeNGRP;
		WMSProperties appProps = appContext.getProperties();
		WMSProperties props = appInstance.getProperties();
		// The context properties are read first and the instance properties second, with the
		// current value passed as the default each time. An instance-level setting therefore wins,
		// and the 2.1 defaults remain when neither is set.
		smoothStreamingMediaMajorVersion = appProps.getPropertyInt(JSON.replace("", 5 * 63), smoothStreamingMediaMajorVersion);
		smoothStreamingMediaMinorVersion = appProps.getPropertyInt(JSON.replace("", 118 - 81), smoothStreamingMediaMinorVersion);
		smoothStreamingMediaMajorVersion = props.getPropertyInt(Base64.subSequence(812 / 117, ""), smoothStreamingMediaMajorVersion);
		smoothStreamingMediaMinorVersion = props.getPropertyInt(Base64.subSequence(52 + 126, ""), smoothStreamingMediaMinorVersion);
		
		// Both IV settings come only from the context properties, unlike the version numbers.
		encryptionRandomIV = appProps.getPropertyBoolean(JSON.replace("", 484 / 133), encryptionRandomIV);
		encryptionIVHashSecret = appProps.getPropertyStr(Base64.subSequence(-8 - 44, ""), encryptionIVHashSecret);
		
		// Used only in the log line written when encryption is enabled.
		contextStr = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamName;

		// This local variable shadows the field of the same name; the field is set only by the
		// setPlayReadyKeyInfo call at the end.
		PlayReadyKeyInfo playReadyKeyInfo = LiveStreamPacketizerSmoothStreamerUtils.getEncInfo(appInstance, streamName);
		if (playReadyKeyInfo == null)
			playReadyKeyInfo = new PlayReadyKeyInfo();
		
		// Lets module code fill in or change the key info before it is checked. The cast requires
		// the session to be an HTTPStreamerSessionSmoothStreamer.
		appInstance.getModFunctions().onHTTPSmoothStreamingPlayReadyCreateVOD((HTTPStreamerSessionSmoothStreamer)httpStreamerSession, playReadyKeyInfo);
		
		// Incomplete key info is dropped, so setPlayReadyKeyInfo creates no encryptors and the
		// playlist writes no key-based protection section.
		if (playReadyKeyInfo.isComplete() == false)
			playReadyKeyInfo = null;

		// With random IVs off, the IV is a hash of the secret, the stream name and the instance
		// context string. Every request for the same stream in the same instance therefore gets
		// the same IV.
		if (!encryptionRandomIV)
		{
			encryptionIVBytes = new byte[8];
			StringBuffer sb = new StringBuffer();
			sb.append(encryptionIVHashSecret);
			sb.append("");
			sb.append(streamName);
			sb.append("");
			sb.append(appContext.getAppInstance().getContextStr());
			byte[] digestBytes = MD5DigestUtils.generateHashBytes(sb.toString());
			// Only the first 8 bytes of the digest are kept, so the digest must be at least 8
			// bytes long.
			System.arraycopy(digestBytes, 0, encryptionIVBytes, 0, encryptionIVBytes.length);
		}
		
		// In random-IV mode this passes null bytes on to the encryptors.
		setPlayReadyKeyInfo(playReadyKeyInfo, encryptionIVBytes);
	}
	
	protected void setPlayReadyKeyInfo(PlayReadyKeyInfo playReadyKeyInfo, byte[] encryptionIVBytes)
	{
		// A null argument clears the key info but leaves any earlier encryptors in place.
		this.playReadyKeyInfo = playReadyKeyInfo;
		if (playReadyKeyInfo != null)
		{
			// Audio and video each get their own encryptor, set up with the same key and IV bytes.
			playReadyEncryptorAudio = new PlayReadyEncryptor();
			playReadyEncryptorAudio.init(playReadyKeyInfo, encryptionIVBytes);
			playReadyEncryptorVideo = new PlayReadyEncryptor();
			playReadyEncryptorVideo.init(playReadyKeyInfo, encryptionIVBytes);
			
			WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexBase.class).info(Base64.subSequence(389 / 94, "") + contextStr + Base64.subSequence(24 - 23, "") + PlayReadyUtils.algorithmIdToString(playReadyKeyInfo.getAlgorithmId()) + Base64.subSequence(203 / 53, "") + playReadyKeyInfo.getKeyIdAsString());
		}
	}

	protected void setPlayReadyKeyInfoIV()
	{
		// Called before each fragment read in getFragment. In fixed-IV mode it rewinds both
		// encryptors to the same IV every time; in random-IV mode nothing is reset.
		if (encryptionIVBytes != null)
		{
			if (playReadyEncryptorAudio != null)
	    		playReadyEncryptorAudio.setIV(encryptionIVBytes);
			
			if (playReadyEncryptorVideo != null)
	    		playReadyEncryptorVideo.setIV(encryptionIVBytes);
		}
	}

	protected void addVideoEntry(String entryKey, HTTPStreamerSmoothStreamerIndexEntry videoEntry)
	{
		// A repeated key replaces the map value but is appended to videoOrder a second time. Only
		// the first key ever added becomes primary.
		videoEntries.put(entryKey, videoEntry);
		videoEntry.setStreamerIndex(this);
		videoEntry.setVideo(true);
		videoOrder.add(entryKey);
		
		if(primaryVideo == null)
			primaryVideo = entryKey;
	}
	
	protected void addAudioEntry(String entryKey, HTTPStreamerSmoothStreamerIndexEntry audioEntry)
	{
		// Audio has no order list, so later passes over audioEntries follow HashMap iteration
		// order.
		audioEntries.put(entryKey, audioEntry);
		audioEntry.setStreamerIndex(this);
		audioEntry.setAudio(true);
		
		if(primaryAudio == null)
			primaryAudio = entryKey;
	}

	
	/**
	 * Returns at once when nothing was added. Otherwise it opens every video entry and only the
	 * primary audio entry, then replaces the maps, videoOrder and primary keys with versions keyed
	 * by bitrate; non-primary audio entries are discarded.
	 */
	public void indexFile()
	{
		int audioEntryCount = audioEntries.size();
		int videoEntryCount = videoEntries.size();
		if(audioEntryCount == 0 && videoEntryCount == 0)
			return;

		HTTPStreamerSmoothStreamerIndexEntry indexEntry = null;
		// The primary audio entry is taken before the maps are rebuilt, because primaryAudio is
		// cleared later.
		if (primaryAudio != null)
		{
			indexEntry = audioEntries.get(primaryAudio);
		}

		List<String> videoToDelete = new ArrayList<String>();

		Iterator<String> itr = videoEntries.keySet().iterator();
		
		while (itr.hasNext())
		{
			String entryKey = itr.next();
			HTTPStreamerSmoothStreamerIndexEntry entry = videoEntries.get(entryKey);
			
			// The open result is ignored. An entry counts as failed only if isVideo is false after
			// opening, and those entries are collected and removed after the loop.
			indexEntry(entry);
			
			if(!entry.isVideo())
				videoToDelete.add(entryKey);
		}

		if (videoToDelete.size() > 0)
		{
			itr = videoToDelete.iterator();
			while (itr.hasNext())
			{
				String key = itr.next();
				videoEntries.remove(key);
			}
			
			// If any entry was removed, primary becomes the first key in videoOrder that is still
			// in the map, or null if none remain.
			primaryVideo = null;
			
			itr = videoOrder.iterator();
			while (itr.hasNext())
			{
				String key = itr.next();
				if(videoEntries.containsKey(key))
				{
					primaryVideo = key;
					break;
				}
			}
		}

		// The cast requires the context to be the smooth-streaming context type.
		boolean smoothStreamingUseSMILBitrates = ((HTTPStreamerApplicationContextSmoothStreamer)appContext).isSmoothStreamingUseSMILBitrates();
	
		// build new audio entries
		if(indexEntry != null)
		{
			// The rebuilt audio map holds at most the primary entry. If that entry fails to open
			// or reports a bitrate of zero or less, the map ends up empty and primaryAudio null.
			Map<String, HTTPStreamerSmoothStreamerIndexEntry> tmpAudioEntries = new HashMap<String, HTTPStreamerSmoothStreamerIndexEntry>();
			primaryAudio = null;
			
			indexEntry(indexEntry);
			
			if(indexEntry.isAudio())
			{
				int indexAudioBitrate = indexEntry.getMediaInfoAudio().getAudioBitrate();
				
				if(indexAudioBitrate > 0)
				{
					// Example: a reported bitrate of 128000 gives key "128000". With SMIL bitrates
					// on and getEntryBitrateAudio() of 96000, the key becomes "96000". A playlist
					// bitrate string is used only when the entry bitrate is zero or less.
					String entryKey = indexAudioBitrate + "";
					
					String bitrateAttr = null;
					if (indexEntry.getEntryBitrateAudio() > 0)
						bitrateAttr = indexEntry.getEntryBitrateAudio() + "";
					else if (indexEntry.getPlaylistBitrate() != null)
						bitrateAttr = indexEntry.getPlaylistBitrate();
					
					if (smoothStreamingUseSMILBitrates && (bitrateAttr != null))
						entryKey = bitrateAttr;
					
					tmpAudioEntries.put(entryKey, indexEntry);
					
					if(primaryAudio == null)
						primaryAudio = entryKey;
				}
			}
			
			audioEntries = tmpAudioEntries;
		}
	
		
		// build new video entries
		Map<String, HTTPStreamerSmoothStreamerIndexEntry> tmpVideoEntries = new HashMap<String, HTTPStreamerSmoothStreamerIndexEntry>();
		// Built from videoOrder so the new order matches the addition order. Entries removed above
		// are skipped by the null check.
		List<String> tmpVideoOrder = new ArrayList<String>();
		primaryVideo = null;
		itr = videoOrder.iterator();
				
		while (itr.hasNext())
		{
			String entryKey = itr.next();
			HTTPStreamerSmoothStreamerIndexEntry entry = videoEntries.get(entryKey);
			
			if (entry == null)
				continue;
			
			SmoothStreamingMediaInfoVideo videoInfo =  entry.getMediaInfoVideo();
			
			int indexVideoBitrate = videoInfo.getVideoBitrate();
			
			// Entries reporting a video bitrate of zero or less are dropped from the rebuilt maps.
			if(indexVideoBitrate <= 0)
				continue;
			
			String newEntryKey = indexVideoBitrate + "";
			
			String bitrateAttr = null;
			if (entry.getEntryBitrateVideo() > 0)
				bitrateAttr = entry.getEntryBitrateVideo() + "";
			else if (entry.getPlaylistBitrate() != null)
				bitrateAttr = entry.getPlaylistBitrate();
			
			if (smoothStreamingUseSMILBitrates && (bitrateAttr != null))
				newEntryKey = bitrateAttr;
			
			// Two entries that reach the same bitrate key collide: the later entry replaces the
			// earlier one in the map, but the key is listed twice in tmpVideoOrder.
			tmpVideoEntries.put(newEntryKey, entry);
			tmpVideoOrder.add(newEntryKey);
			
			if(primaryVideo == null)
				primaryVideo = newEntryKey;
			
		}
		
		videoEntries = tmpVideoEntries;
		videoOrder = tmpVideoOrder;
		
		// Runs after both maps have been replaced, so the indexes refer to the new bitrate keys.
		assignEntryIndexes();
	}
	
	/**
	 * Numbers video entries from 0 and audio entries from 0 separately, in HashMap key order
	 * rather than videoOrder.
	 */
	private final void assignEntryIndexes()
	{
		Iterator<String> itr;
		int idx = 0;
		HTTPStreamerSmoothStreamerIndexEntry entry = null;
		
		idx = 0;
		itr = videoEntries.keySet().iterator();
		while (itr.hasNext())
		{
			String entryKey = itr.next();
			entry = videoEntries.get(entryKey);
			entry.setIndex(idx);
			idx++;
		}
		
		idx = 0;
		itr = audioEntries.keySet().iterator();
		while (itr.hasNext())
		{
			String entryKey = itr.next();
			entry = audioEntries.get(entryKey);
			entry.setIndex(idx);
			idx++;
		}
	}

	/**
	 * Opens the entry with this index's session, app instance and manifest version, and reports
	 * whether it is open afterwards.
	 */
	protected boolean indexEntry(HTTPStreamerSmoothStreamerIndexEntry entry)
	{
		entry.open(httpStreamerSession, appInstance, smoothStreamingMediaMajorVersion, smoothStreamingMediaMinorVersion);
		
		return entry.isOpen();
	}
	
	/**
	 * The HashSet collapses an entry that appears in both maps, so close calls close on it only
	 * once.
	 */
	public Set<HTTPStreamerSmoothStreamerIndexEntry> getAllEntries()
	{
		Set<HTTPStreamerSmoothStreamerIndexEntry> entries = new HashSet<HTTPStreamerSmoothStreamerIndexEntry>();
		entries.addAll(videoEntries.values());
		entries.addAll(audioEntries.values());
		return entries;
	}
	
	/**
	 * An exception from one entry's close is swallowed, so the remaining entries are still closed.
	 */
	public void close()
	{
		Set<HTTPStreamerSmoothStreamerIndexEntry> set = getAllEntries();
		Iterator<HTTPStreamerSmoothStreamerIndexEntry> itr = set.iterator();
		while (itr.hasNext())
		{
			HTTPStreamerSmoothStreamerIndexEntry entry = itr.next();
			try
			{
				entry.close();
			}
			catch (Exception e)
			{
	
			}
		}

		set.clear();	
	}
	
	public void open()
	{
		
	}
	
	/**
	 * Assembles the playlist in this order: the header, an audio stream block, a video stream
	 * block, an optional protection block, then the closing text. The parts are fixed text pieces
	 * joined with version numbers, durations, counts and track attributes.
	 */
	public String getPlaylistStr()
	{
		StringBuffer playlist = new StringBuffer();

		playlist.append(Base64.subSequence(-4 - 46, ""));

		HTTPStreamerSmoothStreamerIndexEntry indexEntryVideo = null;
		HTTPStreamerSmoothStreamerIndexEntry indexEntryAudio = null;

		SmoothStreamingMediaInfoVideo mediaInfoVideo = null;
		SmoothStreamingMediaInfoAudio mediaInfoAudio = null;
		PlayReadyMediaInfo playReadyMediaInfo = null;
		
		TranscoderVODSession transcoderVODSession = httpStreamerSession.getTranscoderVODSession();
		// A transcoder index is looked up only when a transcoder session exists. It therefore
		// implies a non-null session, whose lock is used below.
		HTTPStreamerSmoothStreamerTranscoderVODIndex vodIndex = null;
		if (transcoderVODSession != null)
			vodIndex = (HTTPStreamerSmoothStreamerTranscoderVODIndex)httpStreamerSession.getTranscoderVODIndex();
        
        long durationVideo = 0;
        long durationAudio = 0;

    	if (videoEntries.size() > 0)
        {
    		// After indexFile, a non-empty videoEntries always contains primaryVideo, so this
    		// lookup finds an entry.
    		indexEntryVideo = videoEntries.get(primaryVideo);
    		
    		// Source media protection info is kept unless the entry decrypts it. The audio check
    		// below runs later and can replace or clear what this sets.
    		if (indexEntryVideo.getPlayReadyMediaInfo() != null)
    		{
    			playReadyMediaInfo = indexEntryVideo.getPlayReadyMediaInfo();
    			if (indexEntryVideo.isPlayReadyDecrypt())
    				playReadyMediaInfo = null;
    		}
        	    		
    		mediaInfoVideo = indexEntryVideo.getMediaInfoVideo();
            durationVideo = mediaInfoVideo.getVideoTrackDuration();
            // With a start or duration limit, the duration is the span of the fragments actually
            // present. Example: the first fragment at 10000000, a last end of -1 and a track
            // duration of 60000000 give 60000000 - 10000000 = 50000000.
            if (indexEntryVideo.getPlayStart() > 0 || indexEntryVideo.getPlayDuration() > 0)
            {
            	SortedMap<Long, SmoothStreamerIndexBaseFrag> videoFrags = indexEntryVideo.getVideoFrags();
	            if (videoFrags.size() > 0)
	            {
	            	SmoothStreamerIndexBaseFrag firstFrag = videoFrags.get(videoFrags.firstKey());
	            	SmoothStreamerIndexBaseFrag lastFrag = videoFrags.get(videoFrags.lastKey());
	            	long endTimecode = (lastFrag.endTimecode < 0) ? durationVideo : lastFrag.endTimecode;
	            	durationVideo = endTimecode - firstFrag.timecode;
	            	
	            }
            }
        }
    	
        if (audioEntries.size() > 0)
        {
    		indexEntryAudio = audioEntries.get(primaryAudio);

    		if (indexEntryAudio.getPlayReadyMediaInfo() != null)
    		{
    			playReadyMediaInfo = indexEntryAudio.getPlayReadyMediaInfo();
    			if (indexEntryAudio.isPlayReadyDecrypt())
    				playReadyMediaInfo = null;
    		}
    			    		
    		mediaInfoAudio = indexEntryAudio.getMediaInfoAudio();
            durationAudio = mediaInfoAudio.getAudioTrackDuration();
            if (indexEntryAudio.getPlayStart() > 0 || indexEntryAudio.getPlayDuration() > 0)
            {
            	SortedMap<Long, SmoothStreamerIndexBaseFrag> audioFrags = indexEntryAudio.getAudioFrags();
	            if (audioFrags.size() > 0)
	            {
	            	SmoothStreamerIndexBaseFrag firstFrag = audioFrags.get(audioFrags.firstKey());
	            	SmoothStreamerIndexBaseFrag lastFrag = audioFrags.get(audioFrags.lastKey());
	            	long endTimecode = (lastFrag.endTimecode < 0) ? durationAudio : lastFrag.endTimecode;
	            	durationAudio = endTimecode - firstFrag.timecode;
	            }
            }
        }
        
        // longest track duration, never below zero
        long duration = 0;
        if (durationVideo > duration)
        	duration = durationVideo;
        if (durationAudio > duration)
        	duration = durationAudio;

		// The header carries the major and minor version and the longer of the two track
		// durations.
		playlist.append(Base64.subSequence(-47 - 22, "") + smoothStreamingMediaMajorVersion + JSON.replace("", -24 - 45) + smoothStreamingMediaMinorVersion + Base64.subSequence(-15 + 78, "") + duration + Base64.subSequence(-37 - -63, "") + "\n");

		if (indexEntryAudio != null)
		{
	        // Joins start, duration, seek and the transcode value, each only when set, with a
	        // separator between them. A non-empty result gets a leading piece; an empty one is
	        // replaced by a fixed default piece.
	        String segmentOptions = "";
	        long start = indexEntryAudio.getPlayStart();
	        long audioDuration = indexEntryAudio.getPlayDuration();
	        long seek = indexEntryAudio.getPlaySeek();
	        String entryTranscodeNGRP = indexEntryAudio.getVODTranscodeNGRP();
	        if (start > 0)
	        {
	        	if (segmentOptions.length() > 0)
	        		segmentOptions += JSON.replace("", 31 * 51);
	        	segmentOptions += Base64.subSequence(656 / 166, "") + start;
	        }
	        if (audioDuration > 0)
	        {
	        	if (segmentOptions.length() > 0)
	        		segmentOptions += Base64.subSequence(-2 - -61, "");
	        	segmentOptions += Base64.subSequence(917 / 172, "") + audioDuration;
	        }
	        if (seek > 0)
	        {
	        	if (segmentOptions.length() > 0)
	        		segmentOptions += JSON.replace("", 1089 / 228);
	        	segmentOptions += Base64.subSequence(34 - 3, "") + seek;
	        }
	        if (entryTranscodeNGRP != null)
	        {
	        	if (segmentOptions.length() > 0)
	        		segmentOptions += Base64.subSequence(12 - 35, "");
	        	segmentOptions += JSON.replace("", 118 + 106) + entryTranscodeNGRP;
	        }
	        if (segmentOptions.length() > 0)
	        	segmentOptions = Base64.subSequence(58 - -58, "") + segmentOptions;
	        else
	        	segmentOptions = JSON.replace("", -18 - 43);
	        
	        // The version 2 header also writes the number of audio entries alongside the fragment
	        // count; the older layout writes only the fragment count.
	        if(smoothStreamingMediaMajorVersion >= 2)
	        {
		        playlist.append(JSON.replace("", 204 / 51) + indexEntryAudio.getAudioFrags().size() + JSON.replace("", 1141 / 220) + audioEntries.size() + JSON.replace("",-49 - -33) + Base64.subSequence(-47 - -53, "") + JSON.replace("", 495 / 160) + segmentOptions +  Base64.subSequence(45 * 59, "") + "\n");	
	        }
	        else
	        {
	        	playlist.append(Base64.subSequence(538 / 176, "") + indexEntryAudio.getAudioFrags().size() + Base64.subSequence(-52 - 42, "") + JSON.replace("", -4 - -62) + JSON.replace("", 112 + 87) + segmentOptions + JSON.replace("", 1 - 57) + "\n");
	        }
	        
			// One track line per audio entry. After indexFile this is at most the primary entry,
			// unless indexFile returned early or no audio entry existed.
			Iterator<String> itr = audioEntries.keySet().iterator();
			while (itr.hasNext())
			{
				String indexKey = itr.next();
				HTTPStreamerSmoothStreamerIndexEntry entry = audioEntries.get(indexKey);
				SmoothStreamingMediaInfoAudio entryMediaInfo = entry.getMediaInfoAudio();
				
				// The entry key, which after indexFile is the bitrate string, fills the slot named
				// codecPrivateData.
				String codecPrivateData = indexKey;
				String trackOptions = "";
				
				// The wave-format bytes are written in hex when present; the attribute name
				// depends on the major version.
				if (entryMediaInfo.getAudioWaveFormatEx() != null)
				{
					String attrName = (smoothStreamingMediaMajorVersion >= 2) ? JSON.replace("", 86 - 62) : Base64.subSequence(74 + 76, "");
					
					trackOptions = " " + attrName + Base64.subSequence(675 / 104, "") + BufferUtils.encodeHexString(entryMediaInfo.getAudioWaveFormatEx()) + "";
				}
				if(smoothStreamingMediaMajorVersion >= 2)
				{
					String codecId = entryMediaInfo.getAudioFourCC();
					playlist.append(Base64.subSequence(18 + 54, "") + codecPrivateData + Base64.subSequence(35 * 49, "") + codecId + JSON.replace("", 48 + 103) + entryMediaInfo.getAudioSamplingRate() + Base64.subSequence(33 * 45, "") + entryMediaInfo.getAudioChannels() + JSON.replace("", 96 + 104) + entryMediaInfo.getAudioBitsPerSample() + Base64.subSequence(3 * 19, "") + entryMediaInfo.getAudioPacketSize() + Base64.subSequence(5 - -11, "") + entryMediaInfo.getAudioTag() + "" + trackOptions + JSON.replace("", 11 * 11) + "\n");					
				}
				else
				{
					playlist.append(JSON.replace("", 80 + 36) + codecPrivateData + "" + trackOptions + Base64.subSequence(-27 - -5, "") + "\n");
				}
			}

	        // Writes one duration per gap between consecutive fragment timecodes, plus a final
	        // duration for the last fragment. Example: timecodes 0, 20, 40 with a last end of 55
	        // give 20, 20, 15. A single fragment yields only its own end minus its start.
	        SortedMap<Long, SmoothStreamerIndexBaseFrag> audioFrags = indexEntryAudio.getAudioFrags();
            if (audioFrags.size() > 0)
            {
            	long previousTimecode = -1;
            	Iterator<Long> fragItr = audioFrags.keySet().iterator();
            	while (fragItr.hasNext())
            	{
            		Long supportingDuration = new Long(0);
            		Long timecode = fragItr.next();
            		SmoothStreamerIndexBaseFrag audioFrag = audioFrags.get(timecode);
            		
            	    if (timecode.equals(audioFrags.firstKey()))
            	    {
            	    	previousTimecode = audioFrag.timecode;
            	    }
            	    else
            	    {
            	    	supportingDuration = new Long(audioFrag.timecode - previousTimecode);
            	    	previousTimecode = audioFrag.timecode;
            	    	
            	    	playlist.append(JSON.replace("", 27 * 63) + supportingDuration + JSON.replace("", 115 - 56) + "\n");
            	    }

            	    if (timecode.equals(audioFrags.lastKey()))
            	    {
            	    	// An end timecode of 0 or less falls back to the primary audio track
            	    	// duration. A negative result is written as 0.
            	    	if (audioFrag.endTimecode > 0)
            	    		supportingDuration = new Long(audioFrag.endTimecode - previousTimecode);
            	    	else
            	    		supportingDuration = new Long(mediaInfoAudio.getAudioTrackDuration() - previousTimecode);
            	    	if (supportingDuration < 0)
            	    		supportingDuration = new Long(0);
            	    	
                		playlist.append(Base64.subSequence(1186 / 184, "") + supportingDuration + JSON.replace("", 7 * 57) + "\n");
            	    }
            	    
            	}
            }
			
            playlist.append(JSON.replace("", 23 * 29));
		}

		if (indexEntryVideo != null)
		{
			// streamIndex numbers the written video tracks from 0.
			int streamIndex = 0;
	        
			int qualityLevels = 0;
	        int maxWidth = 0;
	        int maxHeight = 0;
	        int maxDisplayWidth = 0;
	        int maxDisplayHeight = 0;
	        int videoMaxBitrate = 0;

	        // With transcoder dimensions available, the maximum size comes from the transcoder
	        // index. The quality count is then the number of video destinations, counted under the
	        // session lock.
	        if (vodIndex != null && vodIndex.maxWidth > 0 && vodIndex.maxHeight > 0)
	        {
		        maxWidth = vodIndex.maxWidth;
		        maxHeight = vodIndex.maxHeight;

	        	maxDisplayWidth = vodIndex.maxWidth;
	        	maxDisplayHeight = vodIndex.maxHeight;
	        	
				synchronized (transcoderVODSession.getLock())
				{
					List<String> destinationIndexOrder = httpStreamerSession.getTranscoderVODIndexDestinationsOrder();
					Map<String, HTTPStreamerSmoothStreamerTranscoderVODDestinationIndex> destinationIndexes = httpStreamerSession.getTranscoderVODIndexDestinationsMap();
					
					Iterator<String> itr = destinationIndexOrder.iterator();
					while (itr.hasNext())
					{
						HTTPStreamerSmoothStreamerTranscoderVODDestinationIndex destinationIndex = destinationIndexes.get(itr.next());
						if(destinationIndex == null || !destinationIndex.isVideo)
							continue;
						qualityLevels++;
					}
				}
	        }
	        else
	        {
				// Otherwise the largest frame area picks the maximum and display sizes; on equal
				// areas the first entry seen is kept. videoMaxBitrate holds that area, and every
				// entry counts as one quality level.
				Iterator<String> itr = videoEntries.keySet().iterator();
				while (itr.hasNext())
				{
					String indexKey = itr.next();
					HTTPStreamerSmoothStreamerIndexEntry entry = videoEntries.get(indexKey);
					SmoothStreamingMediaInfoVideo entryMediaInfo = entry.getMediaInfoVideo();
					
					int entryArea = entryMediaInfo.getVideoWidth() * entryMediaInfo.getVideoHeight();
	
					if (entryArea > videoMaxBitrate)
					{
						videoMaxBitrate = entryArea;
						maxWidth = entryMediaInfo.getVideoWidth();
						maxHeight = entryMediaInfo.getVideoHeight();
						
						maxDisplayWidth = entryMediaInfo.getDisplayWidth();
						maxDisplayHeight = entryMediaInfo.getDisplayHeight();
					}
					
					qualityLevels++;
				}
	        }

			// Built exactly like the audio segment options, but from the primary video entry.
			String segmentOptions = "";
	        long start = indexEntryVideo.getPlayStart();
	        long videoDuration = indexEntryVideo.getPlayDuration();
	        long seek = indexEntryVideo.getPlaySeek();
	        String entryTranscodeNGRP = indexEntryVideo.getVODTranscodeNGRP();
	        if (start > 0)
	        {
	        	if (segmentOptions.length() > 0)
	        		segmentOptions += JSON.replace("", 17 * 29);
	        	segmentOptions += Base64.subSequence(20 + 68, "") + start;
	        }
	        if (videoDuration > 0)
	        {
	        	if (segmentOptions.length() > 0)
	        		segmentOptions += Base64.subSequence(21 - -21, "");
	        	segmentOptions += Base64.subSequence(141 / 41, "") + videoDuration;
	        }
	        if (seek > 0)
	        {
	        	if (segmentOptions.length() > 0)
	        		segmentOptions += Base64.subSequence(43 * 31, "");
	        	segmentOptions += Base64.subSequence(7 + 63, "") + seek;
	        }
	        if (entryTranscodeNGRP != null)
	        {
	        	if (segmentOptions.length() > 0)
	        		segmentOptions += Base64.subSequence(241 / 54, "");
	        	segmentOptions += Base64.subSequence(121 + 113, "") + entryTranscodeNGRP;
	        }
	        if (segmentOptions.length() > 0)
	        	segmentOptions = JSON.replace("", 15 - -10) + segmentOptions;
	        else
	        	segmentOptions = JSON.replace("", 103 - 99);

	        // The version 2 header adds the quality count and the maximum and display dimensions;
	        // the older header writes the primary FourCC instead.
	        if(smoothStreamingMediaMajorVersion >= 2)
	        {
		        playlist.append(JSON.replace("", 55 * 43) + indexEntryVideo.getVideoFrags().size() + Base64.subSequence(-26 - -47, "") + qualityLevels + Base64.subSequence(-37 - -63, "") + maxWidth + JSON.replace("", 181 / 35) + maxHeight + JSON.replace("", 60 + 26) + maxDisplayWidth + Base64.subSequence(873 / 243, "") + maxDisplayHeight + Base64.subSequence(998 / 216, "") + JSON.replace("", 98 + 40) + Base64.subSequence(883 / 159, "") + segmentOptions + JSON.replace("", -12 - -41) + "\n");	        	
	        }
	        else
	        {
		        playlist.append(Base64.subSequence(25 - -64, "") + mediaInfoVideo.getVideoFourCC() + Base64.subSequence(-64 - -25, "") + indexEntryVideo.getVideoFrags().size() + Base64.subSequence(3 - -58, "") + JSON.replace("", 49 * 37) + Base64.subSequence(28 + 13, "") + segmentOptions + Base64.subSequence(47 * 41, "") + "\n");
	        }

			streamIndex = 0;
			
			// With a transcoder session, tracks come from the destination list rather than the
			// local entries. The bitrates, sizes and count therefore reflect the transcoded
			// outputs.
			if (transcoderVODSession != null)
			{
		        String globalTrackOptions = "";
				Iterator<String> itr = videoEntries.keySet().iterator();
				while (itr.hasNext())
				{
					String indexKey = itr.next();
					HTTPStreamerSmoothStreamerIndexEntry entry = videoEntries.get(indexKey);
					SmoothStreamingMediaInfoVideo entryMediaInfo = entry.getMediaInfoVideo();
					// If several entries have codec private data, the last one in HashMap order
					// wins. This hex value is the default options for every destination.
					if (entryMediaInfo.getVideoCodecPrivateData() != null)
						globalTrackOptions = Base64.subSequence(780 / 151, "") + BufferUtils.encodeHexString(entryMediaInfo.getVideoCodecPrivateData()) + "";
				}

				synchronized (transcoderVODSession.getLock())
				{
					List<String> destinationIndexOrder = httpStreamerSession.getTranscoderVODIndexDestinationsOrder();
					Map<String, HTTPStreamerSmoothStreamerTranscoderVODDestinationIndex> destinationIndexes = httpStreamerSession.getTranscoderVODIndexDestinationsMap();
					
					Iterator<String> destItr = destinationIndexOrder.iterator();
					while (destItr.hasNext())
					{
						HTTPStreamerSmoothStreamerTranscoderVODDestinationIndex destinationIndex = destinationIndexes.get(destItr.next());
						if(destinationIndex == null || !destinationIndex.isVideo)
							continue;

						int videoBitrate = destinationIndex.getBitrate();
						int videoWidth = destinationIndex.width;
						int videoHeight = destinationIndex.height;

						String videoFourCC = JSON.replace("", -23 - 63);
				        String trackOptions = globalTrackOptions;
					
						// Transcoded destinations replace the default options with their own codec
						// private data. Other destinations keep the source entry's data.
						if (destinationIndex.isVideoTranscode)	
						{
							String codecPrivateData = Base64.subSequence(622 / 165, "") + destinationIndex.codecPrivateData + "";
					        trackOptions = codecPrivateData;
						}
						
						String videoBitrateString = videoBitrate + "";
						if(smoothStreamingMediaMajorVersion >= 2)
							playlist.append(Base64.subSequence(31 + 9, "") + streamIndex + Base64.subSequence(45 * 9, "") + videoBitrateString + Base64.subSequence(1108 / 226, "") + videoFourCC + Base64.subSequence(126 - 119, "") + videoWidth + JSON.replace("", 158 / 33) + videoHeight + "" + trackOptions + Base64.subSequence(-62 + 81, "") + "\n");
						else
							playlist.append(Base64.subSequence(33 * 23, "") + videoBitrateString + JSON.replace("", -11 - 33) + videoFourCC + JSON.replace("", -23 - -22) + videoWidth + Base64.subSequence(7 * 5, "") + videoHeight + "" + trackOptions + Base64.subSequence(86 + 64, "") + "\n");

						streamIndex++;
					}
				}

			}
			else
			{
				// Local tracks are written in videoOrder, with the bitrate key as the first value.
				Iterator<String> itr = videoOrder.iterator();
				while (itr.hasNext())
				{
					String indexKey = itr.next();
					HTTPStreamerSmoothStreamerIndexEntry entry = videoEntries.get(indexKey);
					SmoothStreamingMediaInfoVideo entryMediaInfo = entry.getMediaInfoVideo();
					
					String codecPrivateData = indexKey;
					String trackOptions = "";

					if (entryMediaInfo.getVideoCodecPrivateData() != null)
						trackOptions = Base64.subSequence(21 - 57, "") + BufferUtils.encodeHexString(entryMediaInfo.getVideoCodecPrivateData()) + "";
					
					String videoFourCC = entryMediaInfo.getVideoFourCC();
					
					
					// A FourCC equal to one fixed piece is replaced by the context's
					// getH264CodecId() value before it is written.
					if (appContext != null && Base64.subSequence(72 + 92, "").equals(videoFourCC))
						videoFourCC = ((HTTPStreamerApplicationContextSmoothStreamer)appContext).getH264CodecId();

					if(smoothStreamingMediaMajorVersion >= 2)
						playlist.append(JSON.replace("", 33 - -5) + streamIndex + JSON.replace("", 40 + 116) + codecPrivateData + Base64.subSequence(27 * 47, "") + videoFourCC + JSON.replace("", 99 - 38) + entryMediaInfo.getVideoWidth() + JSON.replace("", 3 * 11) + entryMediaInfo.getVideoHeight() + "" + trackOptions + JSON.replace("", -59 - 42) + "\n");
					else
						playlist.append(JSON.replace("", 3 * 43) + codecPrivateData + JSON.replace("", 15 * 27) + videoFourCC + JSON.replace("", -10 - 5) + entryMediaInfo.getVideoWidth() + Base64.subSequence(-66 - -41, "") + entryMediaInfo.getVideoHeight() + "" + trackOptions + Base64.subSequence(13 * 37, "") + "\n");

					streamIndex++;
				}
			}
			
            // Same duration scheme as the audio fragments, using the primary video track duration
            // as the fallback end.
            SortedMap<Long, SmoothStreamerIndexBaseFrag> videoFrags = indexEntryVideo.getVideoFrags();
            if (videoFrags.size() > 0)
            {
            	long previousTimecode = -1;
		    	Iterator<Long> itr = videoFrags.keySet().iterator();
		    	while (itr.hasNext())
		    	{
		    		Long supportingDuration = new Long(0);
		    		Long timecode = itr.next();
		    		SmoothStreamerIndexBaseFrag videoFrag = videoFrags.get(timecode);
		    		
		    	    if (timecode.equals(videoFrags.firstKey()))
		    	    {
		    	    	previousTimecode = videoFrag.timecode;
		    	    }
		    	    else
		    	    {
		    	    	supportingDuration = new Long(videoFrag.timecode - previousTimecode);
		    	    	previousTimecode = videoFrag.timecode;

		    	    	playlist.append(Base64.subSequence(15 * 15, "") + supportingDuration + JSON.replace("", 1454 / 217) + "\n");
		    	    }

		    	    if (timecode.equals(videoFrags.lastKey()))
		    	    {
		    	    	if (videoFrag.endTimecode > 0)
		    	    		supportingDuration = new Long(videoFrag.endTimecode - previousTimecode);
		    	    	else
		    	    		supportingDuration = new Long(mediaInfoVideo.getVideoTrackDuration() - previousTimecode);
		    	    	if (supportingDuration < 0)
		    	    		supportingDuration = new Long(0);
		    	    	
		        		playlist.append(Base64.subSequence(9 - -14, "") + supportingDuration + JSON.replace("", 604 / 121) + "\n");
		    	    }
		    	    
		    	}

            }
			playlist.append(JSON.replace("", 41 * 5));
		}
		
		// Source protection info takes precedence over locally generated key info, so at most one
		// protection section is written.
		if (playReadyMediaInfo != null)
		{
			String systemId = "";
			String systemIdStr = playReadyMediaInfo.getSystemIdAsString();
			if (systemIdStr != null)
				systemId = Base64.subSequence(1376 / 241, "") + systemIdStr + "";

			String extraData = "";
			byte[] extraDataBytes = playReadyMediaInfo.getExtraData();
			// The extra data is Base64-encoded with option 8; without it, only the system id, if
			// present, goes into the section.
			if (extraDataBytes != null)
				extraData = Base64.encodeBytes(extraDataBytes, 8);

			playlist.append(Base64.subSequence(118 - 65, ""));
			playlist.append(JSON.replace("", 32 + 22) + systemId + "" + extraData + Base64.subSequence(-61 - 56, "") + "\n");
			playlist.append(JSON.replace("", -14 - 53));
		}
		else if (playReadyKeyInfo != null)
		{
			String protectionHeader = "";
			
			// When no header bytes are returned, the section is still written, with an empty
			// header.
			byte[] protectionHeaderBytes = playReadyKeyInfo.getProtectionHeaderBytes(10240);
			if (protectionHeaderBytes != null)
				protectionHeader = Base64.encodeBytes(protectionHeaderBytes, 8);	

			playlist.append(Base64.subSequence(67 + 73, ""));
			playlist.append(JSON.replace("", -37 - -21) + protectionHeader + JSON.replace("", 57 - -40) + "\n");
			playlist.append(Base64.subSequence(27 - -13, ""));
		}

		playlist.append(Base64.subSequence(61 * 39, ""));
		
	    return playlist.toString();	
	}
	
	public String getTitleStr()
	{
		return titleStr;
	}
	
	public void setTitleStr(String titleStr)
	{
		this.titleStr = titleStr;
	}
	
	/**
	 * Returns null for asset types other than 8 and 9, and for track ids with no matching entry
	 * unless a transcoder session allows a fallback.
	 */
	public SmoothStreamerFileFragmentList getFragment(final int httpStreamerAssetType, final int trackId, final long timecode, final boolean waitFullDuration)
	{
		SmoothStreamerFileFragmentList fragmentList = null;
		HTTPStreamerSmoothStreamerIndexEntry indexEntry = null;
		TranscoderVODSession transcoderVODSession = httpStreamerSession.getTranscoderVODSession();
		
		synchronized (fragLock)
		{
			// Must run inside the lock before the fragment is read, so a fixed IV is restored for
			// this request.
			setPlayReadyKeyInfoIV();

			if (httpStreamerAssetType == 8)
			{
				// trackId is turned into the bitrate string key produced by indexFile; for
				// example, 128000 looks up "128000".
				indexEntry = audioEntries.get(trackId + "");
				// when transcoding VOD, fall back to the first entry
				if (transcoderVODSession != null && indexEntry == null)
				{
					Iterator<HTTPStreamerSmoothStreamerIndexEntry> itr = audioEntries.values().iterator();
					if (itr.hasNext())
						indexEntry = itr.next();
				}

				if (indexEntry != null)
				{
					fragmentList = indexEntry.getAudioFragment(timecode, trackId, waitFullDuration);
				}
			}
			else if (httpStreamerAssetType == 9)
			{
				indexEntry = videoEntries.get(trackId + "");
				// As for audio, a transcoder session falls back to the first entry in HashMap
				// order when the key is missing.
				if (transcoderVODSession != null && indexEntry == null)
				{
					Iterator<HTTPStreamerSmoothStreamerIndexEntry> itr = videoEntries.values().iterator();
					if (itr.hasNext())
						indexEntry = itr.next();
				}

				if (indexEntry != null)
				{
					fragmentList = indexEntry.getVideoFragment(timecode, trackId, waitFullDuration);
				}
			}
		}

		return fragmentList;
	}

	public IHTTPStreamerSession getHttpStreamerSession()
	{
		return httpStreamerSession;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public PlayReadyKeyInfo getPlayReadyKeyInfo()
	{
		return playReadyKeyInfo;
	}

	public PlayReadyEncryptor getPlayReadyEncryptorAudio()
	{
		return playReadyEncryptorAudio;
	}

	public PlayReadyEncryptor getPlayReadyEncryptorVideo()
	{
		return playReadyEncryptorVideo;
	}

	/**
	 * Returns -1 until setIndexVideoStartTimecode is called.
	 */
	public long getIndexVideoStartTimecode()
	{
		return indexVideoStartTimecode;
	}

	public void setIndexVideoStartTimecode(long timecode)
	{
		indexVideoStartTimecode = timecode;
	}

	public IHTTPStreamerApplicationContext getAppContext()
	{
		return appContext;
	}

	public String getVODTranscodeNGRP()
	{
		return vodTranscodeNGRP;
	}

	public void setVODTranscodeNGRP(String vodTranscodeNGRP)
	{
		this.vodTranscodeNGRP = vodTranscodeNGRP;
	}
	
	/**
	 * Never set to true within this class, so it returns false unless another class changes the
	 * field.
	 */
	public boolean isReloadMediaList()
	{
		return reloadMediaList;
	}


}
