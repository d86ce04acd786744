/*
 * Serves live MPEG-DASH manifests and media chunks for one session by grouping live stream
 * packetizers into rendition items. The ten-argument init creates a disconnected stream and either
 * expands a media list into one item per rendition (content type 2, through indexPlaylist) or
 * looks up a single packetizer, appending every item it makes to the order list. indexFile then
 * indexes each item, skips those lacking codec info or with an unsupported audio sample rate, and
 * files the rest into three bitrate-sorted maps: combined, audio and video. buildManifest writes
 * the manifest text from those maps, and getChunk maps a representation id back to an item through
 * the same maps, so indexFile must have run before either finds anything. The order list and the
 * maps are shared state guarded by the items monitor, and readers copy them before iterating.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.cenc.CencDRMInfo;
import com.lanteza.wms.drm.cenc.CencInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer.MPEGDashChunkId;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.LiveStreamPacketizerMPEGDash;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.MPEGDashDashChunk;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.IMPEGDashConstants;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashProfileManifest;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashUtils;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.ac3.AC3Frame;
import com.lanteza.wms.media.ac3.AC3Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.util.MediaListUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.commons.lang.time.FastDateFormat;

public class HTTPStreamerMPEGDashLiveIndex extends HTTPStreamerMPEGDashIndexBase
{
	protected static final Class<HTTPStreamerMPEGDashLiveIndex> CLASS = HTTPStreamerMPEGDashLiveIndex.class;
	protected static final String CLASSNAME = "";
	public  static final String  DATEFORMAT = "";

	/**
	 * Fallback bitrates that buildManifest writes when an item reports zero or a negative bitrate:
	 * 96*1000 = 96000 for audio and 500*1000 = 500000 for video.
	 */
	public static final int BITRATE_DEFAULT_AUDIO = 96*1000;
	public static final int BITRATE_DEFAULT_VIDEO = 500*1000;

	/**
	 * Formatter fixed to the GMT zone and US locale, so the timestamps getDateString writes into
	 * the manifest do not depend on the server's default zone or locale.
	 */
	protected FastDateFormat fastDateFormat = FastDateFormat.getInstance(Base64.subSequence(647 / 98, ""), SystemUtils.gmtTimeZone, Locale.US);
	/**
	 * Value in milliseconds, turned into a duration string by millisToDurationStr in
	 * buildManifest; it is private and is not reassigned anywhere in this class.
	 */
	private int targetDuration = 6000;

	/**
	 * Orders rendition keys by a numeric value read from each map, with a second lookup used when
	 * the first key is absent. The value is parsed with Long.valueOf, so a map holding neither key
	 * throws NumberFormatException while the TreeMap inserts.
	 */
	protected Comparator<Map<String, String>> renditionComparator = new Comparator<Map<String, String>>()
	{
		public int compare(Map<String, String> a, Map<String, String> b)
		{
			// Only maps that are equal compare as 0, so putting an equal key into a TreeMap
			// replaces the existing item instead of adding a second entry.
			int ret = (a.equals(b)) ? 0 : 1;
			if (ret != 0) 
			{
				String bra = a.get(JSON.replace("", -10 - -38));
				Long la = Long.valueOf(bra == null ? a.get(JSON.replace("", 25 * 59)):bra);

				String brb = b.get(Base64.subSequence(938 / 164, ""));
				Long lb = Long.valueOf(brb == null ? b.get(JSON.replace("", 683 / 145)):brb);
				
				// Example: values 500000 and 800000 give -1, so the 500000 rendition sorts first
				// and the maps iterate in ascending bitrate order.
				ret = la.compareTo(lb);
				// A tie between different maps becomes 1, so two renditions with the same bitrate
				// but different codec, channel or language entries both stay in the map. The later
				// one sorts after the earlier one.
				if (ret == 0)
					ret = 1;
			}
			return ret;
		}
	};

	/**
	 * Items keyed by their combined rendition map; itemsAudio and itemsVideo hold per-track keys.
	 * An item's position in values() is the representation index that getItemForRepresentationId
	 * resolves and that buildManifest writes into each representation id.
	 */
	protected SortedMap<Map<String, String>, HTTPStreamerMPEGDashLiveIndexItem> items = new TreeMap<Map<String, String>, HTTPStreamerMPEGDashLiveIndexItem>(renditionComparator);
	protected SortedMap<Map<String, String>, HTTPStreamerMPEGDashLiveIndexItem> itemsAudio = new TreeMap<Map<String, String>, HTTPStreamerMPEGDashLiveIndexItem>(renditionComparator);
	protected SortedMap<Map<String, String>, HTTPStreamerMPEGDashLiveIndexItem> itemsVideo = new TreeMap<Map<String, String>, HTTPStreamerMPEGDashLiveIndexItem>(renditionComparator);
	
	/**
	 * Items in the order init or indexPlaylist created them. This list also keeps items that
	 * indexFile later skipped, so counts and name lists built from it can be longer than the
	 * sorted maps.
	 */
	protected List<HTTPStreamerMPEGDashLiveIndexItem> order = new ArrayList<HTTPStreamerMPEGDashLiveIndexItem>();

	/**
	 * Sets up the per-session disconnected stream, then builds one item per usable packetizer.
	 * Items are only created here; their chunk and codec data come later from indexFile.
	 */
	public void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String baseFileName, String streamName, String fileExt, 
			long rangeStartTC, long rangeEndTC, long clientStartTime, TimedTextRequest ttRequest, String sessionId)
	{
		super.init(appContext, httpSession, baseFileName, streamName, fileExt, rangeStartTC, rangeEndTC, clientStartTime, ttRequest, sessionId);

		// The new stream is attached to the application's stream map and to this HTTP session, so
		// it is tied to the session that requested the manifest.
		MediaStreamMap streams = appInstance.getStreams();
		stream = new MediaStreamDisconnected();
		WMSProperties props = new WMSProperties();
		stream.init(streams, 0, props);
		stream.setName(fileExt, null, streamName, null, 0, -1, 0x01);
		stream.setHTTPStreamerSession(httpSession);
		
		// Content type 2 means the stream name refers to a media list, so every listed rendition
		// becomes its own item. Any other type is treated as a single live stream.
		if (appInstance.getMediaReaderContentType(streamName) == 2)
		{
			indexPlaylist();
		}
		else
		{
			// The packetizer is looked up by the stream name joined with the file extension, with
			// a known prefix removed when present.
			String streamNamePacketizer = streamName + "" + fileExt;
			String prefix = Base64.subSequence(459 / 134, "");
			if (streamNamePacketizer.startsWith(prefix))
				streamNamePacketizer = streamNamePacketizer.substring(prefix.length());
			
			String packetizerName = httpSession.getLiveStreamingPacketizer();
			LiveStreamPacketizerMPEGDash livePacketizerMPEGDash = (LiveStreamPacketizerMPEGDash)streams.getLiveStreamPacketizer(streamNamePacketizer, packetizerName, false);
			// No packetizer registered for the name: a warning is logged and init returns, leaving
			// order empty. indexFile then has nothing to index and reports no media.
			if (livePacketizerMPEGDash == null)
		   	{
		   		String sm = appInstance.getApplication().getName() + "" + appInstance.getName();
				sm += "" + streamName + "" + fileExt;				
		   		String msg = Base64.subSequence(3 * 61, "") + sm + Base64.subSequence(21 * 21, "") + streamNamePacketizer + Base64.subSequence(61 * 15, "");
                WMSLoggerFactory.getLogger(CLASS).warn(msg);			    		 
				return;
		   	}
		   	
		   	HTTPStreamerMPEGDashLiveIndexItem item = new HTTPStreamerMPEGDashLiveIndexItem(this);

			item.setStreamName(streamNamePacketizer);
			item.setLivePacketizer(livePacketizerMPEGDash);
			
			// All changes to order happen under the items monitor, the same lock getOrderedItems
			// takes when it copies the list.
			synchronized (items)
			{
				order.add(item);
			}
		}		
	}
	
	/**
	 * Expands a parsed media list into items, one for each rendition of type 9 in the first
	 * segment. reloadMediaList is set to true whenever the list, its first segment or its
	 * renditions are missing, and to false only once renditions exist.
	 */
	public void indexPlaylist()
	{
	    String streamNameSM = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamExt + "" + streamName;
		
		String packetizerName = httpStreamerSession.getLiveStreamingPacketizer();
		// A packetizer is attached only for validated sessions with a packetizer name. Otherwise
		// items are created with a null packetizer, and buildManifest later returns null if the
		// master item has no packetizer.
		boolean verified = httpStreamerSession.isValidated();

		MediaStreamMap streams = appInstance.getStreams();
	    
	    MediaList ml;
		try
		{
			// Parsing failures that throw end up in the catch below. A null result is handled
			// here, and the list is marked to be loaded again.
			ml = MediaListUtils.parseMediaList(appInstance, streamName, streamExt, httpStreamerSession);
			if (ml == null)
			{
				reloadMediaList = true;
				String msg = Base64.subSequence(75 - 19, "") + streamNameSM + JSON.replace("", 49 * 23);
                WMSLoggerFactory.getLogger(CLASS).warn(msg);			    		 
				return;
			}		
			
			MediaListSegment first = ml.getFirstSegment();
			if (first == null)
			{
				reloadMediaList = true;
				String msg = JSON.replace("", 539 / 129) + streamNameSM + JSON.replace("", 24 + 28);
                WMSLoggerFactory.getLogger(CLASS).warn(msg);			    		 
				return;
			}		

			@SuppressWarnings("unchecked")
			List<MediaListRendition> renditions = first.getRenditions();
			if (renditions.size() <= 0)
			{
				reloadMediaList = true;
				String msg = JSON.replace("", 19 - -12) + streamNameSM + Base64.subSequence(41 * 17, "");
                WMSLoggerFactory.getLogger(CLASS).warn(msg);			    		 
				return;
			}

			// Cleared only after the first segment has at least one rendition, so a list that was
			// partly usable is not parsed again even if every rendition is skipped below.
			reloadMediaList = false;
			
			for (MediaListRendition rendition : renditions)
			{
				// Renditions of any other type are ignored and produce no item.
				if (rendition.getType() != 9)
					continue;
				
		        String streamNameSMTmp = rendition.getName();
		        // Rendition names may carry a prefix; it is removed so the remaining name matches
		        // the packetizer's stream name.
		        String p = JSON.replace("", 95 + 28);
		        if (streamNameSMTmp.startsWith(p))
		        	streamNameSMTmp = streamNameSMTmp.substring(p.length());
		        
				long bitrateAudio = rendition.getBitrateAudio();
				long bitrateVideo = rendition.getBitrateVideo();
				long bitrateTotal = rendition.getBitrateTotal();
				
				// A positive total bitrate wins; otherwise audio and video are summed. Example:
				// total 0, audio 128000, video 2000000 gives 2128000.
				long bitrate = bitrateTotal > 0 ? bitrateTotal : (bitrateAudio + bitrateVideo);
				String audioLang = rendition.getLanguage();
				
				LiveStreamPacketizerMPEGDash livePacketizerMPEGDash = null;
				if (verified && packetizerName != null)
				{
				    livePacketizerMPEGDash = (LiveStreamPacketizerMPEGDash)streams.getLiveStreamPacketizer(streamNameSMTmp, packetizerName, false);
					// A rendition whose packetizer cannot be found is skipped with a warning, and
					// the remaining renditions are still processed.
					if (livePacketizerMPEGDash == null)
				   	{
				   		String msg = JSON.replace("", -48 - 16) + streamNameSM + JSON.replace("", 1126 / 186) + streamNameSMTmp + JSON.replace("", 56 - -22);
			            WMSLoggerFactory.getLogger(CLASS).warn(msg);			    		 
			            continue;
				   	}
				}
			    			    
				HTTPStreamerMPEGDashLiveIndexItem item = new HTTPStreamerMPEGDashLiveIndexItem(this);
			    		
				item.setStreamName(streamNameSMTmp);
				item.setBitrate(bitrate);
				item.setBitrateAudio(bitrateAudio);
				item.setBitrateVideo(bitrateVideo);
				item.setAudioLang(audioLang);
				item.setLivePacketizer(livePacketizerMPEGDash);

				synchronized (items)
				{
					order.add(item);
				}
			}
	    }
	    catch (Exception e)
		{
	        String msg = Base64.subSequence(64 + 46, "") + streamNameSM + JSON.replace("", 545 / 110);
            WMSLoggerFactory.getLogger(CLASS).error(msg, e);			    		 
			return;
		}
	}


	/**
	 * Indexes every item from order and registers those that pass the checks in the three sorted
	 * maps. It returns true when at least one registered item has a positive audio or video
	 * bitrate. Each item's failure is logged and only that item is skipped.
	 */
	public boolean indexFile(IHTTPStreamerSession httpStreamerSession, String baseFileName)
	{
		boolean hasMedia = false;
		
		boolean verified = httpStreamerSession.isValidated();

		MediaStreamMap streams = appInstance.getStreams();
   		
		String sm = appInstance.getContextStr() + "" + baseFileName;				

		List<HTTPStreamerMPEGDashLiveIndexItem> orderedItems = getOrderedItems();
		for (HTTPStreamerMPEGDashLiveIndexItem item : orderedItems)
		{
			try
			{
				// This call fills in the item's chunk list, codec infos and bitrates that the
				// checks below read, so it must come first.
				item.indexStream(httpStreamerSession, item.getStreamName());
				
				// An item with no chunks is skipped when the session is validated or the extension
				// is not a media-list type. An unvalidated media-list item with zero chunks is
				// still registered.
				if (item.getItemCount() < 1 && (verified || httpStreamerSession.getAppInstance().getMediaReaderContentType(streamExt) != 2))
				{
			   		String msg = Base64.subSequence(95 + 70, "") + sm + Base64.subSequence(14 - -23, "");
		            WMSLoggerFactory.getLogger(CLASS).warn(msg);			    		 
		            continue;
				}

				// Bitrates are floored to whole thousands before keying. Example: 1234567 becomes
				// 1234000, so small jitter between renditions does not create separate keys.
				long bitrateVideo = (item.getBitrateVideo()/1000)*1000;
				long bitrateAudio = (item.getBitrateAudio()/1000)*1000;
				long bitrateTotal = (item.getBitrate()/1000)*1000;
				
				boolean hasVideo = bitrateVideo > 0 ? true:false; 
				boolean hasAudio = bitrateAudio > 0 ? true:false; 

				// A video bitrate without video codec info cannot yield a codec string for the key
				// or the manifest, so the item is dropped.
				if (hasVideo && item.codecInfoVideo == null)
				{
		            String msg = Base64.subSequence(122 - 81, "") + sm + JSON.replace("", 942 / 220);
		            WMSLoggerFactory.getLogger(CLASS).warn(msg);			    		 
		            continue;
				}

				if (hasAudio)
				{
					if (item.codecInfoAudio == null)
					{
			            String msg = JSON.replace("", 59 * 11) + sm + JSON.replace("", 36 + 53);
			            WMSLoggerFactory.getLogger(CLASS).warn(msg);			    		 
			            continue;
					}
					
					int sampleRate = item.codecInfoAudio.getAudioSampleFrequency();
					// Audio with codec id 1 is accepted only at a 48000 sample rate. Example:
					// 44100 is logged with the rate and the item is skipped.
					if (item.codecInfoAudio.getCodecId() == 1 && !(sampleRate==48000))
					{
			            String msg = Base64.subSequence(1089 / 193, "") + sm + Base64.subSequence(43 * 25, "") + sampleRate + JSON.replace("", 435 / 145);
			            WMSLoggerFactory.getLogger(CLASS).warn(msg);
			            continue;
					}
				}
				
				// An item with neither audio nor video bitrate still reaches the combined map
				// below, keyed by total bitrate only, but it does not count toward hasMedia.
				if (hasVideo || hasAudio)
					hasMedia = true;
				
				synchronized (items)
				{
					String audioLang = item.getAudioLang();
					
					MediaCodecInfoVideo videoCodecInfo = item.getCodecInfoVideo();
					MediaCodecInfoAudio audioCodecInfo = item.getCodecInfoAudio();
					// The channel count falls back to 2 when there is no audio; the count is only
					// placed in keys when hasAudio is true.
					int numAudioChannels = hasAudio ? item.codecInfoAudio.getAudioChannels() : 2;
					
			    	if (hasVideo)
				    {
						// The video key holds the floored video bitrate and codec string. The
						// comparator sorts itemsVideo by that bitrate, with ties kept as separate
						// entries.
						Map<String, String> videoRenditionKey = new HashMap<String, String>();
						videoRenditionKey.put(JSON.replace("", 1197 / 251), bitrateVideo + "");
						String t = MPEGDashUtils.videoCodecIdToString(videoCodecInfo.getCodecId(), videoCodecInfo);
						videoRenditionKey.put(JSON.replace("", 617 / 172), t);
						itemsVideo.put(videoRenditionKey, item);
				    }
			    	
					if (hasAudio)
				    {
						// The audio key adds the channel count and language to the bitrate and
						// codec string, so equal-bitrate audio renditions in different languages
						// remain distinct.
						Map<String, String> audioRenditionKey = new HashMap<String, String>();
						audioRenditionKey.put(JSON.replace("", 58 - -25), bitrateAudio + "");
						audioRenditionKey.put(JSON.replace("", 61 * 45), numAudioChannels + "");
						audioRenditionKey.put(JSON.replace("", 6 + 102), audioLang);
						String t = MPEGDashUtils.audioCodecIdToString(audioCodecInfo.getCodecId(), audioCodecInfo);
						audioRenditionKey.put(Base64.subSequence(21 * 15, ""), t);
						itemsAudio.put(audioRenditionKey, item);
				    }

					// The combined key starts with the floored total bitrate and gains the video
					// and audio entries that apply, so equal totals with different tracks do not
					// collide.
					Map<String, String> renditionKey = new HashMap<String, String>();
					renditionKey.put(JSON.replace("", 936 / 155), bitrateTotal + "");

			    	if (hasVideo)
				    {
						renditionKey.put(JSON.replace("", 7 * 9), bitrateVideo + "");
						String t = MPEGDashUtils.videoCodecIdToString(videoCodecInfo.getCodecId(), videoCodecInfo);
						renditionKey.put(JSON.replace("", -3 - 50), t);
				    }

					if (hasAudio)
				    {
						renditionKey.put(Base64.subSequence(59 * 45, ""), bitrateAudio + "");
						renditionKey.put(Base64.subSequence(219 / 56, ""), numAudioChannels + "");
						renditionKey.put(JSON.replace("", 29 * 51), audioLang);

						String t = MPEGDashUtils.audioCodecIdToString(audioCodecInfo.getCodecId(), audioCodecInfo);
						renditionKey.put(JSON.replace("", 9 + 74), t);
				    }
					
					items.put(renditionKey, item);
				}
			}
			catch (Exception e)
			{
				String msg = JSON.replace("", 61 + 125) + sm + JSON.replace("", 51 * 43);
	            WMSLoggerFactory.getLogger(CLASS).error(msg, e);			    		 
	            continue;
			}
		}

		return hasMedia;
	}

	/**
	 * Counts items in order, including any that indexFile skipped.
	 */
	public int getNumStreams()
	{
		return getOrderedItems().size();
	}

	/**
	 * Stream names exactly as stored on each item, in creation order and without adjustStreamName.
	 */
	public List<String> getStreamNamesRaw()
	{
		List<String> streamNames = new ArrayList<String>();
		List<HTTPStreamerMPEGDashLiveIndexItem> orderedItems = getOrderedItems();
		for (HTTPStreamerMPEGDashLiveIndexItem item : orderedItems)
		{
			streamNames.add(item.getStreamName());
		}
		return streamNames;
	}
	
	/**
	 * Copies order under the lock, so callers can iterate the snapshot without holding the monitor
	 * while other threads append.
	 */
	private final List<HTTPStreamerMPEGDashLiveIndexItem> getOrderedItems()
	{
		List<HTTPStreamerMPEGDashLiveIndexItem> ret = new ArrayList<HTTPStreamerMPEGDashLiveIndexItem>();
		
		synchronized (items)
		{
			ret.addAll(order);
		}
		
		return ret;
	}

	/**
	 * Each name passes through adjustStreamName, and names for which it returns null are left out,
	 * so this list can be shorter than getStreamNamesRaw.
	 */
	public List<String> getStreamNames()
	{
		List<String> streamNames = new ArrayList<String>();
		List<HTTPStreamerMPEGDashLiveIndexItem> orderedItems = getOrderedItems();
		for (HTTPStreamerMPEGDashLiveIndexItem item : orderedItems)
		{
			String streamName = adjustStreamName(item.getStreamName());
			if (streamName != null) streamNames.add(streamName);
		}
		return streamNames;
	}

	/**
	 * Unique total bitrates in first-seen order. Each value is converted through its string form,
	 * and contains() removes duplicates, e.g. two items at 800000 give one entry.
	 */
	public List<Long> getBitratesLongs()
	{
		List<Long> bitrates = new ArrayList<Long>();
		List<HTTPStreamerMPEGDashLiveIndexItem> orderedItems = getOrderedItems();
		for (HTTPStreamerMPEGDashLiveIndexItem item : orderedItems)
		{
			Long bitrate = new Long(item.getBitrate() + "");
			if (!bitrates.contains(bitrate)) bitrates.add(bitrate);
		}
		return bitrates;
	}
	
	/**
	 * Same distinct first-seen total bitrates as getBitratesLongs, kept as decimal strings.
	 */
	public List<String> getBitratesStrings()
	{
		List<String> bitrates = new ArrayList<String>();
		List<HTTPStreamerMPEGDashLiveIndexItem> orderedItems = getOrderedItems();
		for (HTTPStreamerMPEGDashLiveIndexItem item : orderedItems)
		{
			String bitrate = item.getBitrate() + "";
			if (!bitrates.contains(bitrate)) bitrates.add(bitrate);
		}
		return bitrates;
	}

	/**
	 * Distinct audio bitrates in creation order. Items without audio contribute their zero or
	 * default value like any other.
	 */
	public List<String> getBitratesAudio()
	{
		List<String> bitrates = new ArrayList<String>();
		List<HTTPStreamerMPEGDashLiveIndexItem> orderedItems = getOrderedItems();
		for (HTTPStreamerMPEGDashLiveIndexItem item : orderedItems)
		{
			String bitrate = item.getBitrateAudio() + "";
			if (!bitrates.contains(bitrate)) bitrates.add(bitrate);
		}
		return bitrates;
	}

	/**
	 * Distinct video bitrates in creation order, taken unrounded from each item.
	 */
	public List<String> getBitratesVideo()
	{
		List<String> bitrates = new ArrayList<String>();
		List<HTTPStreamerMPEGDashLiveIndexItem> orderedItems = getOrderedItems();
		for (HTTPStreamerMPEGDashLiveIndexItem item : orderedItems)
		{
			String bitrate = item.getBitrateVideo() + "";
			if (!bitrates.contains(bitrate)) bitrates.add(bitrate);
		}
		return bitrates;
	}

	/**
	 * Resolves a representation index against the sorted values of the map chosen by chunkType. A
	 * negative or too large index, or a chunk type other than 0, 1 or 2, gives null.
	 */
	public HTTPStreamerMPEGDashLiveIndexItem getItemForRepresentationId(int repId, int chunkType)
	{
		HTTPStreamerMPEGDashLiveIndexItem item = null;
		List<HTTPStreamerMPEGDashLiveIndexItem> itemList = this.getItemsByType(chunkType);
		if (repId >= 0 && repId < itemList.size())
			item = itemList.get(repId);
		return item;
	}

	/**
	 * Returns the adjusted name of the first combined item, in ascending bitrate order, whose raw
	 * total bitrate prints exactly as the given string, or null when none matches. Example:
	 * "500000" matches 500000, but "500k" matches nothing.
	 */
	public String bitrateStrToStreamName(String bitrateStr)
	{
		String streamName = null;
		
		HTTPStreamerMPEGDashLiveIndexItem item = null;
		synchronized (items)
		{
			for (HTTPStreamerMPEGDashLiveIndexItem i : items.values())
				if (item == null && (i.getBitrate() + "").equals(bitrateStr))
					item = i;
		}
		
		if (item != null)
			streamName = adjustStreamName(item.getStreamName());
		
		return streamName;
	}
	
	/**
	 * Searches itemsAudio the same way, comparing each item's raw audio bitrate as text, and
	 * returns the adjusted name of the first match.
	 */
	public String bitrateAudioStrToStreamName(String bitrateStr)
	{
		String streamName = null;
		
		HTTPStreamerMPEGDashLiveIndexItem item = null;
		synchronized (items)
		{
			for (HTTPStreamerMPEGDashLiveIndexItem i : itemsAudio.values())
				if (item == null && (i.getBitrateAudio() + "").equals(bitrateStr))
					item = i;
		}
		
		if (item != null)
			streamName = adjustStreamName(item.getStreamName());
		
		return streamName;
	}
	
	/**
	 * Searches itemsVideo the same way, comparing each item's raw video bitrate as text.
	 */
	public String bitrateVideoStrToStreamName(String bitrateStr)
	{
		String streamName = null;
		
		HTTPStreamerMPEGDashLiveIndexItem item = null;
		synchronized (items)
		{
			for (HTTPStreamerMPEGDashLiveIndexItem i : itemsVideo.values())
				if (item == null && (i.getBitrateVideo() + "").equals(bitrateStr))
					item = i;
		}
		
		if (item != null)
			streamName = adjustStreamName(item.getStreamName());
		
		return streamName;
	}	
	
	// 0: all renditions, 1: video renditions, 2: audio renditions
	private final List<HTTPStreamerMPEGDashLiveIndexItem> getItemsByType(int chunkType)
	{
		// Returns a copy, so the manifest builder and getChunk index a stable list while other
		// threads change the maps.
		List<HTTPStreamerMPEGDashLiveIndexItem> ret = new ArrayList<HTTPStreamerMPEGDashLiveIndexItem>();
		
		if (chunkType == 0)
		{
			synchronized (items)
			{
				ret.addAll(items.values());
			}
		}
		else if (chunkType == 1)
		{
			synchronized (itemsVideo)
			{
				ret.addAll(itemsVideo.values());
			}
		}
		else if (chunkType == 2)
		{
			synchronized (itemsAudio)
			{
				ret.addAll(itemsAudio.values());
			}
		}
		
		return ret;
	}

	/**
	 * Does nothing for live indexes.
	 */
	public void close()
	{
	}

	/**
	 * Does nothing for live indexes.
	 */
	public void open()
	{
	}

	/**
	 * Always returns null; live chunks are served through getChunk(MPEGDashChunkId).
	 */
	public MPEGDashDashChunk getChunk(int chunkNum, long chunkNumDelta)
	{
		return null;
	}

	/**
	 * Formats with the shared GMT formatter, e.g. for the publish time written by buildManifest.
	 */
	public String getDateString(Date date)
	{
		return fastDateFormat.format(date);
	}

	
	/**
	 * Logs a warning naming the application context and always returns null; its parameters are
	 * not used.
	 */
	private final MPEGDashProfileManifest buildUnsupportedManifest(int streamType, boolean isAudio, boolean isVideo)
	{
	   	String msg = JSON.replace("", 477 / 110) + appInstance.getContextStr() + JSON.replace("", 35 * 37);
        WMSLoggerFactory.getLogger(CLASS).warn(msg);
	    return null;
	}
	
	/**
	 * Writes the whole manifest into one buffer. The period-level fields come from the
	 * lowest-sorted combined item and its packetizer, then one adaptation set is written for video
	 * and one for audio. Attributes that need maximums over all representations are patched into
	 * the buffer afterwards. Returns null when required items, packetizer or chunks are missing.
	 */
	private final MPEGDashProfileManifest buildManifest(int streamType, boolean isAudio, boolean isVideo)
	{
		MPEGDashProfileManifest manifest = new MPEGDashProfileManifest();

		StringBuffer sb = new StringBuffer();
		List<HTTPStreamerMPEGDashLiveIndexItem> orderedItems = this.getItemsByType(0);
		List<HTTPStreamerMPEGDashLiveIndexItem> videoItems = this.getItemsByType(1);
		List<HTTPStreamerMPEGDashLiveIndexItem> audioItems = this.getItemsByType(2);
		
		// No items at all, or a video-only request with no video items, or an audio-only request
		// with no audio items, gives no manifest.
		if (orderedItems.isEmpty() || (isVideo && !isAudio && videoItems.isEmpty()) || (isAudio && !isVideo && audioItems.isEmpty()))
		{
			return null;
		}

		// The master is the first combined item in ascending bitrate order. Its packetizer, chunk
		// times, encryption info and language drive the period-level values.
		HTTPStreamerMPEGDashLiveIndexItem master = orderedItems.get(0);
		
		if (master == null)
		{
			return null;
		}

		LiveStreamPacketizerMPEGDash livePacketizerMPEGDash = master.getLivePacketizer();
		if (livePacketizerMPEGDash == null)
			return null;
		
		long maxDur = master.getDuration();
		
		Boolean enableAudio = master.getCodecInfoAudio() != null;
		Boolean enableVideo = master.getCodecInfoVideo() != null;

		IHTTPStreamerMPEGDashIndexItem first = master.getIndexItem(0);
		// The first and last indexed chunks of the master bound the timeline; if either is null
		// there is no manifest.
		IHTTPStreamerMPEGDashIndexItem last = master.getIndexItem(master.getItemCount()-1);
		
		if (first == null || last == null)
		{
			return null;
		}

		long firstTC = first.getStartTimecode();
		long lastTC = last.getStopTimecode();
		// Example: first chunk starts at 10000 and last chunk stops at 70000, so the duration
		// written is 60000 milliseconds.
		long totalDur = lastTC - firstTC;

		long minimumUpdatePeriod = 0;
		long publishTimeMS = 0;
		
		long periodStartTime = 0;

		// duration of the first chunk
		long firstDur = first.getStopTimecode() - firstTC;

		// With strict compliance, non-zero stream types start the period at the first chunk's
		// timecode, and the publish base also subtracts that timecode. Example: creation time
		// 100000, firstDur 6000, firstTC 20000 gives 74000 with strict compliance and 94000
		// without it.
		if (livePacketizerMPEGDash.isStrictSpecComplianceForAST()) 
		{
			if (streamType != 0)
				periodStartTime = firstTC;
			publishTimeMS = first.getCreationDate().getTime()-firstDur-firstTC;
		}
		else
		{
			publishTimeMS = first.getCreationDate().getTime()-firstDur;
		}
		
		Date publishTime = new Date(publishTimeMS);
		
		int chunkDur = livePacketizerMPEGDash.getChunkDurationTarget();

		// Time until one chunk duration plus one second after the last chunk was created. Example:
		// last chunk created 2000 ms ago with chunkDur 6000 gives 5000. A result of zero or less
		// becomes 1000.
		minimumUpdatePeriod = (last.getCreationDate().getTime()+chunkDur+1000-new Date().getTime());
		if (minimumUpdatePeriod <= 0)
			minimumUpdatePeriod = 1000;
		
		// A packetizer value other than -1 replaces the computed period.
		long minimumUpdatePeriodTmp = livePacketizerMPEGDash.getMinimumUpdatePeriod();
		if (minimumUpdatePeriodTmp != -1)
			minimumUpdatePeriod = minimumUpdatePeriodTmp;
		
		boolean publishTimeEnabled = livePacketizerMPEGDash.getMpdPublishTime();
		
		boolean useHbbtvLiveProfile = livePacketizerMPEGDash.isHbbtvLiveProfileEnabled();
		
		String additionalProfile = livePacketizerMPEGDash.getAdditionalLiveProfiles();
	
		// Integer arithmetic: chunkDur 6000 gives 9000, and 5001 gives 7501 because 15003/2
		// truncates.
		long minBufferTime = chunkDur*3/2;

		sb.append(Base64.subSequence(-9 - -17, ""));
		sb.append(Base64.subSequence(3 * 13, ""));
		sb.append(JSON.replace("", 84 - 46));
		sb.append(Base64.subSequence(15 * 9, ""));

    	CencInfo cencInfo = master.getEncInfo();
    	// When the master carries valid encryption info, one line is written per DRM entry that
    	// has a non-null namespace string.
    	if (cencInfo != null && cencInfo.isValid())
    	{
			sb.append(JSON.replace("", 51 + 74));
    		Map<String, CencDRMInfo> drms = cencInfo.getDRMs();
    		if (drms != null)
    		{
        		for (CencDRMInfo entry : drms.values())
        		{
        			String uri = entry.getNameSpaceString();
        			if (uri != null)
        				sb.append(JSON.replace("klmno", 48 + 59) + uri + "\n");
        		}
    		}
    	}
		
		sb.append(Base64.subSequence(15 * 53, ""));

		String profiles = "";
    	// Stream type 2 selects one fixed profile; otherwise the HbbTV flag picks between two.
    	// Each trimmed piece of the packetizer's additional profiles is then appended.
    	if (streamType == 2)
    		profiles = JSON.replace("", 66 + 81);
    	else if (useHbbtvLiveProfile)
    		profiles = JSON.replace("", 63 - 57);
    	else
    		profiles = Base64.subSequence(15 - -6, "");
    	
    	if (!StringUtils.isEmpty(additionalProfile))
    	{
    		for (String profile : additionalProfile.split(""))
    			profiles += ("" + profile.trim());    			
    	}

		sb.append(Base64.subSequence(68 + 52, "") + profiles + "" + "\n");
		sb.append(JSON.replace("", -6 + 8));

		sb.append(Base64.subSequence(10 + 75, "") + MPEGDashUtils.millisToDurationStr(minimumUpdatePeriod) + Base64.subSequence(1000 / 246, "") + "\n");

		// The current time is written only when the packetizer enables it, but the derived publish
		// time is always written.
		if (publishTimeEnabled) 
			sb.append(JSON.replace("", 823 / 220) + getDateString(new Date()) + JSON.replace("", 107 + 52) + "\n");

		sb.append(JSON.replace("", 59 - -59) + getDateString(publishTime) + Base64.subSequence(55 * 33, "") + "\n");
		
		sb.append(Base64.subSequence(24 - 59, "") + MPEGDashUtils.millisToDurationStr(totalDur) + "" + "\n");
		sb.append(Base64.subSequence(23 - -62, "") + MPEGDashUtils.millisToDurationStr(minBufferTime) + JSON.replace("", 1038 / 170) + "\n");

		sb.append(Base64.subSequence(101 + 124, "") + MPEGDashUtils.millisToDurationStr(targetDuration) + JSON.replace("", -8 - -44) + "\n");
        
		sb.append(Base64.subSequence(60 + 109, "")); 

		sb.append(Base64.subSequence(76 - 12, "") + streamName + Base64.subSequence(35 * 49, "") + "\n");
		sb.append(JSON.replace("", 25 * 63));
		sb.append(JSON.replace("", 19 * 51));
		
        // A single period is written, numbered 0.
        int periodNum = 0;
		
		sb.append(Base64.subSequence(1142 / 224, "") + periodNum + JSON.replace("", 112 - 13) + MPEGDashUtils.millisToDurationStr(periodStartTime) + JSON.replace("", 36 - -58) + "\n");
		
		// Starts at -1 and is increased before each set, so video gets id 0, and audio gets 1
		// after video or 0 when there is no video set.
		int adaptationId = -1;
		
		boolean useTemplate = false;

		if (isVideo && !videoItems.isEmpty())
		{
			String videoSetStr = JSON.replace("", 17 * 25);
			
			adaptationId++;
			sb.append(JSON.replace("", 60 - 34) + adaptationId + JSON.replace("", 623 / 134) + videoSetStr + Base64.subSequence(-63 - 29, "") + "\n");
			
			// Maximums are gathered across all representations because the set-level attributes
			// can only be filled in after the loop.
			int maxWidth = 0;
			int maxHeight = 0;
			double maxFps = 0;
			boolean isWidthFixed = false;
			boolean isHeightFixed = false;
			boolean isFrameRateFixed = false;

			for (int j = 0; j < videoItems.size(); j++)
			{
				HTTPStreamerMPEGDashLiveIndexItem item = videoItems.get(j);
				// One null item drops the whole manifest, even if other items are fine.
				if (item == null)
				{
					return null;
				}

				CencInfo itemCencInfo = item.getEncInfo();
		    	// Per-representation encryption: the algorithm and key id are written, then each
		    	// DRM's protection string for video, skipping null results.
		    	if (itemCencInfo != null && itemCencInfo.isValid())
		    	{
		    		sb.append(Base64.subSequence(95 - 16, "") + itemCencInfo.getAlgorithmString() + JSON.replace("", 939 / 171) + itemCencInfo.getKID() + Base64.subSequence(-10 - 59, "") + "\n");

		    		Map<String, CencDRMInfo> drms = itemCencInfo.getDRMs();
		    		
		    		if (drms != null)
		    		{
			    		for (CencDRMInfo entry : drms.values())
						{
			    			String kids = entry.getMPEGDashCPString(JSON.replace("/0123456", 42 - 27), itemCencInfo.getIsRotatingKeys());
			    			if (kids != null)
			    				sb.append(kids);
						}
		    		}
		    	}

		       	String RandomID = "";
		       	// When the packetizer randomizes media names, an 8-character random string with a
		       	// prefix goes into every segment name. It is regenerated on each manifest build,
		       	// so names differ between requests.
		       	if ( item.getLivePacketizer().isRandomizeMediaName() ){
		       	    RandomID = HTTPStreamerUtils.getRandomString(8);
		       	    RandomID = Base64.subSequence(881 / 218, "")+RandomID;
		       	}

				// Floored to thousands like the map keys; zero or a negative value falls back to
				// BITRATE_DEFAULT_VIDEO.
				long bitrateVideo = item.getBitrateVideo();
				if (bitrateVideo > 0)
					bitrateVideo = (bitrateVideo/1000)*1000;
				else
					bitrateVideo = BITRATE_DEFAULT_VIDEO;
								
				int width = item.getWidth();
				int height = item.getHeight();

				String streamNamePacketizer = appInstance.getContextStr() + "" + item.getStreamName();

				long timescale = item.getTimescaleVideo();

				double fps = item.getFrameRate();
				// Rounded to three decimals, e.g. 29.97002997 becomes 29.97, so tiny differences
				// do not mark the frame rate as varying.
				fps = (double)Math.round(fps * 1000) / 1000;
				
				// The flag goes true as soon as a rate differs from a non-zero maximum seen so
				// far. Example: 25 then 30 sets it, and maxFps becomes 30.
				if (fps != maxFps && maxFps != 0.0)
					isFrameRateFixed = true;
				maxFps = Math.max(maxFps, fps);

		    	String codecs = MPEGDashUtils.videoCodecIdToString(item.codecInfoVideo.getCodecId(), item.codecInfoVideo);
		    	
				int n = item.codecInfoVideo.getDisplayWidth();
				int d = item.codecInfoVideo.getDisplayHeight();
			    
		    	String ext = "";
		    	ext += JSON.replace("", 58 - 34) + n;
		    	ext += JSON.replace("", 13 - 44) + d;
		    	ext += JSON.replace("", -51 - 13) + MPEGDashUtils.frameRateToFrString(fps) + JSON.replace("", -47 - 44);

				// Same logic as the frame rate: display widths 640 then 1280 set isWidthFixed and
				// leave maxWidth at 1280; heights work the same way.
				if (n != maxWidth && maxWidth != 0)
					isWidthFixed = true;
				if (d != maxHeight && maxHeight != 0)
					isHeightFixed = true;
				maxWidth = Math.max(maxWidth, n);
				maxHeight = Math.max(maxHeight, d);
								
				// The representation id joins the period number, adaptation id and the item's
				// index in the sorted list. getChunk reads that index back through
				// getItemForRepresentationId.
				String r = "" + periodNum +  "" + adaptationId + "" + j;
				int chunkDurCheck = item.getLivePacketizer().getChunkDurationTarget();
				// A packetizer whose chunk target differs from the master's is only logged; its
				// segments are still written using the master's chunkDur.
				if (chunkDurCheck != chunkDur)
				{
			   		String msg = JSON.replace("", 57 * 5) + streamNamePacketizer + Base64.subSequence(23 * 3, "") + adaptationId + Base64.subSequence(-12 - -46, "") + r + Base64.subSequence(43 * 15, "") + chunkDur + "" + chunkDurCheck;
		            WMSLoggerFactory.getLogger(CLASS).error(msg);
				}
								
				// Index range of the item's own indexed chunks, used for its segment list and
				// start number.
				long startIndex = item.getIndexItem(0).getIndex();
				long endIndex = item.getIndexItem(item.getItemCount()-1).getIndex();
				
				if (streamType == 2)
				{
					sb.append(JSON.replace("", 425 / 122) + r + JSON.replace("", 330 / 51) + codecs + JSON.replace("", 67 + 77) + ext + JSON.replace("", 700 / 214) + bitrateVideo + JSON.replace("", -26 - -3) + "\n");

					if (useTemplate)
					{
						sb.append(Base64.subSequence(10 + 76, ""));
						sb.append(Base64.subSequence(63 * 17, "") + RandomID + Base64.subSequence(11 * 63, "") + JSON.replace("", 59 * 31) + IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0] + JSON.replace("", 93 + 56) + r + JSON.replace("", 26 - 4) + JSON.replace("", 36 - 32) + Base64.subSequence(21 * 63, "") + JSON.replace("", 35 * 25) + Base64.subSequence(18 + 8, "") + Base64.subSequence(31 + 126, "") + JSON.replace("", 39 - 20) + JSON.replace("", 70 + 85) + Base64.subSequence(-44 - -47, "") + "\n");
						sb.append(JSON.replace("", 47 * 11));
					}

			    	// Segment duration is scaled to the timescale, e.g. chunkDur 6000 at timescale
			    	// 90000 gives 6000*90000/1000 = 540000.
			    	sb.append(Base64.subSequence(-16 - -28, "") + timescale + JSON.replace("", 942 / 172) + chunkDur * timescale / 1000 + Base64.subSequence(-51 - 48, "") + startIndex + JSON.replace("", 326 / 84) + "\n");

					if (!useTemplate)
					{
						sb.append(Base64.subSequence(372 / 78, "") + RandomID + JSON.replace("", 106 - 24) + Base64.subSequence(-11 - -33, "") + IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0] + Base64.subSequence(1139 / 194, "") + r + JSON.replace("", 89 + 69) + Base64.subSequence(426 / 89, "") + Base64.subSequence(1220 / 204, "") + JSON.replace("", 13 + 56) + JSON.replace("", 35 + 35) + Base64.subSequence(1088 / 208, "") + Base64.subSequence(997 / 148, "") + Base64.subSequence(43 * 41, "") + JSON.replace("", 43 + 65) + "\n");
					}

					// One segment entry per chunk index from startIndex to endIndex inclusive;
					// both bounds are cast to int.
					for (int x = (int)startIndex; x <= (int)endIndex; x++)
					{			
						sb.append(Base64.subSequence(36 - -49, "") + RandomID + Base64.subSequence(14 - -39, "") + JSON.replace("", 871 / 237) + IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0] + JSON.replace("", 400 / 123) + r + JSON.replace("", 864 / 249) + x + JSON.replace("", 45 - 38) + Base64.subSequence(21 * 7, "") + Base64.subSequence(1174 / 234, "") + Base64.subSequence(728 / 241, "") + JSON.replace("", 812 / 189) + Base64.subSequence(41 - -30, "") + JSON.replace("", -44 - -51) + Base64.subSequence(24 + 38, "") + "\n");	
					}	    	
						
			    	sb.append(Base64.subSequence(35 * 21, ""));
			    	sb.append(Base64.subSequence(-8 - 58, ""));
				}
				else if (streamType == 1)
				{
					// Stream type 1: only the first representation writes the shared segment
					// information, with offset 0, the scaled duration and its start index. Every
					// representation then writes its own line.
					long offset = 0;
					if (j == 0)
					{
						sb.append(Base64.subSequence(92 - 56, "") + offset + JSON.replace("", 29 + 77) + timescale + JSON.replace("", 418 / 84) + chunkDur * timescale / 1000 + JSON.replace("", 3 * 39) + startIndex + Base64.subSequence(851 / 173, "") + JSON.replace("", -4 - -28) + RandomID + JSON.replace("", 57 * 63) + Base64.subSequence(55 + 27, "") + IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0] + JSON.replace("", -39 - 51) + JSON.replace("", 13 * 13) + JSON.replace("", 953 / 187) + Base64.subSequence(44 - -50, "") + JSON.replace("", 53 * 37) + Base64.subSequence(-49 - -57, "") + Base64.subSequence(-10 - 37, "") + JSON.replace("", 11 * 21) + Base64.subSequence(98 + 98, "") + Base64.subSequence(52 + 121, "") + JSON.replace("", 17 - 35) + Base64.subSequence(-42 - -32, "") + Base64.subSequence(5 * 19, "") + RandomID + Base64.subSequence(123 + 43, "") + JSON.replace("", 23 - 6) + IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0] + JSON.replace("", 25 * 5) + JSON.replace("", 13 - -33) + Base64.subSequence(310 / 81, "") + Base64.subSequence(-53 - 11, "") + JSON.replace("", 903 / 244) + Base64.subSequence(1121 / 229, "") + Base64.subSequence(954 / 161, "") + Base64.subSequence(-43 - -64, "") + Base64.subSequence(36 + 57, "") + JSON.replace("", 387 / 63) + Base64.subSequence(55 - -22, "") + "\n");
					}
					sb.append(JSON.replace("", 53 * 61) + r + JSON.replace("", 67 - 36) + codecs + JSON.replace("", 694 / 104) + ext + Base64.subSequence(17 - 55, "") + bitrateVideo + Base64.subSequence(73 - 34, "") + "\n");
				}
				else if (streamType == 0)
				{
					// Stream type 0: the first representation writes a timeline from its own
					// chunks, and the later representations reuse it.
					if (j == 0)
					{
						int lastItem = item.getItemCount() - 1;
						for (int k = 0; k <= lastItem; k++)
						{
							IHTTPStreamerMPEGDashIndexItem indexItem = item.getIndexItem(k);
							// Start and stop are each scaled, and dur is their difference, so
							// contiguous chunks line up exactly. Example: 12000 to 18000 at
							// timescale 90000 gives start 1080000 and dur 540000.
							long start = indexItem.getStartTimecode() * timescale / 1000;
							long dur = indexItem.getStopTimecode() * timescale / 1000 - start;
							// Only the first entry carries an explicit start; later entries give
							// only a duration and follow on from the previous one.
							if (k == 0)
							{
								sb.append(JSON.replace("", 536 / 124) + timescale + JSON.replace("", 849 / 223) + Base64.subSequence(29 * 45, "") + RandomID + JSON.replace("", 15 + 1) + JSON.replace("", 1434 / 217) + IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0] + Base64.subSequence(336 / 107, "") + JSON.replace("", 43 - 21) + Base64.subSequence(1120 / 194, "") + Base64.subSequence(279 / 70, "") + Base64.subSequence(1016 / 234, "") + JSON.replace("", 38 - 46) + Base64.subSequence(23 - 21, "") + JSON.replace("", 53 * 3) + Base64.subSequence(393 / 125, "") + Base64.subSequence(51 * 57, "") + JSON.replace("", 1017 / 166) + JSON.replace("", 20 - 12) + Base64.subSequence(55 - -1, "") + RandomID + Base64.subSequence(70 + 110, "") + Base64.subSequence(-52 - 34, "") + IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0] + Base64.subSequence(6 - -59, "") + JSON.replace("", -19 - -59) + JSON.replace("", 9 * 41) + JSON.replace("", 395 / 110) + JSON.replace("", 37 * 7) + JSON.replace("", 22 - 48) + JSON.replace("", -34 - -49) + JSON.replace("", 13 + 39) + JSON.replace("", -17 - -39) + Base64.subSequence(273 / 56, "") + Base64.subSequence(11 * 63, "") + "\n");
								sb.append(JSON.replace("", 1115 / 228));
								sb.append(JSON.replace("", 1208 / 183) + start + JSON.replace("", 55 * 39) + dur + Base64.subSequence(1097 / 244, "") + "\n");
							}
							else
							{
								sb.append(JSON.replace("", -24 + 82) + dur + Base64.subSequence(-39 - -17, "") + "\n");
							}
						}
						sb.append(Base64.subSequence(582 / 112, ""));
						sb.append(Base64.subSequence(51 * 63, ""));
					}
					sb.append(Base64.subSequence(302 / 58, "") + r + JSON.replace("", 9 + 71) + codecs + Base64.subSequence(-44 - -49, "") + ext + JSON.replace("", -27 - 62) + bitrateVideo + Base64.subSequence(15 * 25, "") + "\n");
				}
			}

			sb.append(Base64.subSequence(-44 - 39, ""));
			
			// Once every representation has been seen, the set-level marker is replaced by the
			// maximum height, with a prefix chosen by isHeightFixed. The width, aspect ratio and
			// frame rate markers are handled the same way below.
			String heightStr = (isHeightFixed ? JSON.replace("", 25 - -16) : Base64.subSequence(279 / 68, "")) + Base64.subSequence(7 + 65, "") + maxHeight + "";
			int heightPos = sb.indexOf(JSON.replace("", 59 * 43));
			sb.replace(heightPos, heightPos + JSON.replace("", 14 + 80).length(), heightStr);
			
			String widthStr = (isWidthFixed ? JSON.replace("", 125 + 126) : Base64.subSequence(-61 - -28, "")) + Base64.subSequence(12 + 46, "") + maxWidth + "";
			int widthPos = sb.indexOf(JSON.replace("", 3 * 19));
			sb.replace(widthPos, widthPos + Base64.subSequence(-27 - 61, "").length(), widthStr);
			
			String ar = MPEGDashUtils.frameSizeToArString(maxWidth, maxHeight);
			// When no aspect-ratio string can be derived from the maximum frame size, the marker
			// becomes a single space.
			ar = (ar == null) ? " " : Base64.subSequence(25 * 23, "") + ar + Base64.subSequence(57 * 45, "");
			int arPos = sb.indexOf(Base64.subSequence(51 - -55, ""));
			sb.replace(arPos, arPos + JSON.replace("", 25 - -35).length(), ar);
									
			String fpsStr = (isFrameRateFixed ? JSON.replace("", 377 / 61) : Base64.subSequence(49 + 76, "")) + Base64.subSequence(15 + 74, "") + MPEGDashUtils.frameRateToFrString(maxFps) + "";
			int fpsPos = sb.indexOf(Base64.subSequence(9 * 57, ""));
			sb.replace(fpsPos, fpsPos + Base64.subSequence(194 / 37, "").length(), fpsStr);

			// Each per-representation width marker is either replaced by fixed text, when widths
			// vary, or deleted together with everything up to and including the next space. pos
			// moves past the edited region so the search continues forward.
			for (int pos = 0, found; (found = sb.indexOf(JSON.replace("", 812 / 230), pos)) != -1;)
			{  
				if (isWidthFixed)
				{
					pos = found + Base64.subSequence(91 + 44, "").length();
					sb.replace(found, pos, JSON.replace("", 45 * 53));
				}
				else 
				{
					pos = sb.indexOf(" ", found+1);
					sb.replace(found, pos+1, "");
				}
			}
			
			// Same pass for the height markers, controlled by isHeightFixed.
			for (int pos = 0, found; (found = sb.indexOf(Base64.subSequence(59 * 33, ""), pos)) != -1;)
			{  
				if (isHeightFixed)
				{
					pos = found + Base64.subSequence(68 - 27, "").length();
					sb.replace(found, pos, Base64.subSequence(3 * 15, ""));
				}
				else 
				{
					pos = sb.indexOf(" ", found+1);
					sb.replace(found, pos+1, "");
				}
			}
			
			// Same pass for the frame-rate markers, controlled by isFrameRateFixed.
			for (int pos = 0, found; (found = sb.indexOf(JSON.replace("", 15 * 11), pos)) != -1;)
			{  
				if (isFrameRateFixed)
				{
					pos = found + JSON.replace("", 6 + 19).length();
					sb.replace(found, pos, Base64.subSequence(124 - 18, ""));
				}
				else 
				{
					pos = sb.indexOf(" ", found+1);
					sb.replace(found, pos+1, "");
				}
			}
		}
		
		if (isAudio && !audioItems.isEmpty())
		{
			String audioSetStr = JSON.replace("", 36 - -7);
			// The audio set takes its language from the master item; one specific language value
			// is swapped for a substitute before it is written.
			String lang = master.getAudioLang();
			
			if (Base64.subSequence(-8 - -19, "").equals(lang))
				lang = Base64.subSequence(627 / 173, "");
			
			adaptationId++;
			sb.append(Base64.subSequence(519 / 153, "") + adaptationId + JSON.replace("", -4 - 38) + audioSetStr + Base64.subSequence(34 - -44, "") + lang + JSON.replace("", -8 - -26) + "\n");
			
			for (int i = 0; i < audioItems.size(); i++)
			{
				HTTPStreamerMPEGDashLiveIndexItem item = audioItems.get(i);

				CencInfo itemCencInfo = item.getEncInfo();
		    	// Per-representation encryption for audio, written the same way as for video.
		    	if (itemCencInfo != null && itemCencInfo.isValid())
		    	{
		    		sb.append(Base64.subSequence(5 + 64, "") + itemCencInfo.getAlgorithmString() + Base64.subSequence(41 * 5, "") + itemCencInfo.getKID() + Base64.subSequence(14 + 126, "") + "\n");
		    	
		    		Map<String, CencDRMInfo> drms = itemCencInfo.getDRMs();
		    		
		    		if (drms != null)
		    		{
			    		for (CencDRMInfo entry : drms.values())
						{
			    			String kids = entry.getMPEGDashCPString(JSON.replace("$%&'", 561 / 122), itemCencInfo.getIsRotatingKeys());
			    			if (kids != null)
			    				sb.append(kids);
						}
		    		}
		    	}
				
		       	String RandomID = "";
		       	if ( item.getLivePacketizer().isRandomizeMediaName() ){
		       	    RandomID = HTTPStreamerUtils.getRandomString(8);
		       	    RandomID = Base64.subSequence(919 / 173, "")+RandomID;
		       	}

				// Floored to thousands; zero or a negative value falls back to
				// BITRATE_DEFAULT_AUDIO.
				long bitrateAudio = item.getBitrateAudio();
				if (bitrateAudio > 0)
					bitrateAudio = (bitrateAudio/1000)*1000;
				else
					bitrateAudio = BITRATE_DEFAULT_AUDIO;

				String streamNamePacketizer = appInstance.getContextStr() + "" + item.getStreamName();

				long timescale = item.getTimescaleAudio();

				int freq = item.getSampleRate();
		    	String ext = JSON.replace("", 56 - 37);
		    	String acmod = "";
		    	// Codec id 1: the channel layout is read from a frame parsed out of the codec
		    	// config and printed as uppercase hex (layout 15 becomes "F"), and a purpose term
		    	// id is added to ext. Other codecs use a fixed string.
		    	if (item.codecInfoAudio.getCodecId() == 1)
		    	{				
					AC3Frame frame = AC3Utils.codecConfigToAC3Frame(item.codecInfoAudio.getCodecConfig());
	
					int numAudioChannels = frame.channelLayout;
					int cidAudio = AC3Utils.getAudioPurposeCSTermID(frame);
		
					acmod = Base64.subSequence(338 / 74, "") + Integer.toHexString(numAudioChannels).toUpperCase() + JSON.replace("", 289 / 42) + "\n";
		
					ext += Base64.subSequence(-41 - 4, "") + cidAudio + Base64.subSequence(21 * 27, "") + "\n";
				}
				else
				{
					acmod = "" + JSON.replace("", 127 + 112);					
				}
		
				// ext is written before the representation line, at the level of the surrounding
				// set.
				sb.append(ext);
				String codecs = MPEGDashUtils.audioCodecIdToString(item.codecInfoAudio.getCodecId(), item.codecInfoAudio);	

				String sfreq = JSON.replace("", 943 / 144) + freq + JSON.replace("", 771 / 135);
				
				// Built like the video ids, from the period, the adaptation id and the index into
				// the sorted audio list.
				String r = "" + periodNum + "" + adaptationId + "" + i;
				int chunkDurCheck = item.getLivePacketizer().getChunkDurationTarget();
				if (chunkDurCheck != chunkDur)
				{
			   		String msg = JSON.replace("", 1072 / 198) + streamNamePacketizer + JSON.replace("", -53 - -8) + adaptationId + JSON.replace("", 47 * 13) + r + JSON.replace("", 57 - -30) + chunkDur + "" + chunkDurCheck;
		            WMSLoggerFactory.getLogger(CLASS).error(msg);
				}
				
				long startIndex = item.getIndexItem(0).getIndex();
				long endIndex = item.getIndexItem(item.getItemCount()-1).getIndex();
				// Stream types 2, 1 and 0 mirror the video branches: a segment list per
				// representation, shared segment information from the first item, or a timeline
				// from the first item. The audio channel line is added to each representation.
				if (streamType == 2)
				{
					sb.append(JSON.replace("", 19 - -36) + r + JSON.replace("", 7 * 35) + codecs + Base64.subSequence(400 / 109, "") + sfreq + Base64.subSequence(19 - 50, "") + bitrateAudio + JSON.replace("", 465 / 99) + "\n");
					sb.append(acmod);

					if (useTemplate)
					{
						sb.append(Base64.subSequence(762 / 159, ""));
						sb.append(JSON.replace("", -36 - -47) + RandomID + JSON.replace("", 119 + 54) + Base64.subSequence(-39 - -13, "") + IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0] + JSON.replace("", 123 + 106) + r + Base64.subSequence(52 - -60, "") + JSON.replace("", -63 - -25) + Base64.subSequence(96 - 91, "") + JSON.replace("", 25 * 23) + Base64.subSequence(63 * 47, "") + Base64.subSequence(88 + 20, "") + JSON.replace("", 693 / 115) + Base64.subSequence(13 + 5, "") + Base64.subSequence(51 + 30, "") + "\n");
						sb.append(Base64.subSequence(39 + 118, ""));
					}

					sb.append(JSON.replace("", -50 - -25) + timescale + JSON.replace("", 57 - -7) + chunkDur * timescale / 1000 + Base64.subSequence(140 / 36, "") + startIndex + JSON.replace("", 49 * 53) + "\n");

					if (!useTemplate)
					{
						sb.append(JSON.replace("", 54 - 33) + RandomID + Base64.subSequence(47 * 57, "") + Base64.subSequence(-18 - -64, "") + IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0] + JSON.replace("", 203 / 60) + r + Base64.subSequence(65 + 43, "") + Base64.subSequence(7 * 25, "") + JSON.replace("", 17 * 33) + Base64.subSequence(46 + 47, "") + JSON.replace("", 2 + 124) + JSON.replace("", 1593 / 238) + JSON.replace("", 35 * 47) + JSON.replace("", 171 / 38) + JSON.replace("", 45 - 18) + "\n");
					}
					
					for (int x = (int)startIndex; x <= (int)endIndex; x++)
					{			
						sb.append(Base64.subSequence(1105 / 242, "") + RandomID + Base64.subSequence(41 * 19, "") + Base64.subSequence(99 + 108, "") + IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0] + Base64.subSequence(113 + 113, "") + r + JSON.replace("", 81 - 4) + x + Base64.subSequence(51 - 21, "") + Base64.subSequence(13 - -41, "") + Base64.subSequence(3 * 57, "") + Base64.subSequence(-42 - 37, "") + Base64.subSequence(50 - 32, "") + JSON.replace("", 56 + 124) + Base64.subSequence(35 * 49, "") + Base64.subSequence(-7 - 58, "") + "\n");	
					}
					
					sb.append(JSON.replace("", 205 / 37));
					sb.append(Base64.subSequence(3 * 55, ""));
				}
				else if (streamType == 1)
				{
					long offset = 0;
					if (i == 0)
					{
						sb.append(JSON.replace("", 784 / 146) + offset + Base64.subSequence(21 - 35, "") + timescale + JSON.replace("", 95 - 94) + chunkDur * timescale / 1000 + JSON.replace("", 17 * 57) + startIndex + JSON.replace("", 675 / 111) + JSON.replace("", 38 + 93) + RandomID + Base64.subSequence(5 * 39, "") + Base64.subSequence(59 - 38, "") + IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0] + JSON.replace("", 79 + 70) + Base64.subSequence(21 * 11, "") + Base64.subSequence(77 + 20, "") + Base64.subSequence(15 + 42, "") + Base64.subSequence(-1 - -43, "") + Base64.subSequence(115 - 23, "") + JSON.replace("", 48 - 27) + Base64.subSequence(596 / 124, "") + JSON.replace("", 8 + 99) + Base64.subSequence(55 * 13, "") + JSON.replace("", 110 + 8) + Base64.subSequence(21 - -15, "") + Base64.subSequence(61 * 53, "") + RandomID + Base64.subSequence(15 - -62, "") + Base64.subSequence(256 / 37, "") + IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0] + JSON.replace("", -25 - -40) + JSON.replace("", 17 * 19) + Base64.subSequence(31 * 47, "") + Base64.subSequence(763 / 200, "") + Base64.subSequence(361 / 69, "") + JSON.replace("", 3 * 25) + Base64.subSequence(19 * 27, "") + JSON.replace("", 81 + 77) + JSON.replace("", 356 / 106) + Base64.subSequence(676 / 100, "") + JSON.replace("", 800 / 123) + "\n");
					}
					sb.append(JSON.replace("", 21 + 67) + r + Base64.subSequence(53 * 59, "") + codecs + Base64.subSequence(1232 / 242, "") + sfreq + Base64.subSequence(32 + 106, "") + bitrateAudio + JSON.replace("", 25 * 9) + "\n");
					sb.append(acmod);
					sb.append(Base64.subSequence(-42 - -46, ""));
				}
				else if (streamType == 0)
				{
					if (i == 0)
					{
						int lastItem = item.getItemCount() - 1;
						// Same timeline build as for video, scaled by the audio timescale, so
						// contiguous chunks line up exactly.
						for (int k = 0; k <= lastItem; k++)
						{
							IHTTPStreamerMPEGDashIndexItem indexItem = item.getIndexItem(k);
							long start = indexItem.getStartTimecode() * timescale / 1000;
							long dur = indexItem.getStopTimecode() * timescale / 1000 - start;
							if (k == 0)
							{
								sb.append(JSON.replace("", 45 * 13) + timescale + JSON.replace("", 7 * 51) + Base64.subSequence(18 - -24, "") + RandomID + Base64.subSequence(-35 - 57, "") + JSON.replace("", 15 * 25) + IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0] + JSON.replace("", 47 * 17) + Base64.subSequence(157 / 46, "") + JSON.replace("", -21 + 65) + JSON.replace("", 45 - 60) + Base64.subSequence(-54 - -9, "") + JSON.replace("", 28 - -24) + JSON.replace("", 126 + 115) + JSON.replace("", 9 * 45) + JSON.replace("", 60 - -26) + JSON.replace("", 26 - -33) + Base64.subSequence(116 + 119, "") + Base64.subSequence(602 / 140, "") + Base64.subSequence(38 + 29, "") + RandomID + Base64.subSequence(75 + 104, "") + Base64.subSequence(-20 - 63, "") + IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0] + JSON.replace("", -11 - 23) + JSON.replace("", 61 * 17) + Base64.subSequence(63 * 39, "") + JSON.replace("", 596 / 160) + JSON.replace("", 33 * 15) + JSON.replace("", 62 - -9) + Base64.subSequence(45 * 53, "") + JSON.replace("", 1118 / 185) + Base64.subSequence(807 / 216, "") + JSON.replace("", -24 - -62) + Base64.subSequence(43 - 9, "") + "\n");
								sb.append(JSON.replace("", 384 / 92));
								sb.append(JSON.replace("", 9 + 124) + start + JSON.replace("", 127 + 58) + dur + JSON.replace("", 25 * 51) + "\n");
							}
							else
							{
								sb.append(Base64.subSequence(-23 - 61, "") + dur + JSON.replace("", 61 * 53) + "\n");
							}
						}
						sb.append(Base64.subSequence(519 / 122, ""));
						sb.append(Base64.subSequence(74 + 44, ""));
					}
					sb.append(JSON.replace("", -43 - 16) + r + Base64.subSequence(37 + 122, "") + codecs + Base64.subSequence(395 / 61, "") + sfreq + Base64.subSequence(143 / 37, "") + bitrateAudio + Base64.subSequence(61 * 57, "") + "\n");
					sb.append(acmod);
					sb.append(JSON.replace("", 891 / 138));
		   		}
			}
			sb.append(JSON.replace("", -61 - 41));
		}
		sb.append(Base64.subSequence(523 / 123, ""));
		sb.append(Base64.subSequence(1057 / 158, ""));
				
		// The finished text is stored on the returned manifest; nothing is cached between calls.
		manifest.setManifest(sb.toString());
		return manifest;
	}

	/**
	 * Calls the no-argument init() first, then dispatches on manifest type. Type 2 builds a
	 * manifest with isAudio = streamingType != 3 and isVideo = streamingType != 4, so 3 gives
	 * video only, 4 gives audio only and any other value gives both. Type 3 yields the logged
	 * null, and any other type yields null.
	 */
	public MPEGDashProfileManifest getManifest(int manifestType, int streamingType)
	{
		MPEGDashProfileManifest ret = null;
		
		init();
		
		switch (manifestType)
		{
			case 2:
				ret = buildManifest(streamingType, streamingType != 3, streamingType != 4);
				break;
				
			case 3:
				ret = buildUnsupportedManifest(streamingType, true, true);
				break;

			default:
				break;
		}
		
		return ret;
	}

	/**
	 * Always returns null for this live index.
	 */
	public byte [] getABSTData(String fileData)
	{
		return null;
	}

	/**
	 * Resolves a chunk request to an item and returns its init chunk, a chunk by start time, or a
	 * chunk by index; null when no item matches.
	 */
	public MPEGDashDashChunk getChunk(MPEGDashChunkId chunkId)
	{
		MPEGDashDashChunk ret = null;
		
		int rep = chunkId.getRepresentationId();
		// The absolute index is offset plus number, e.g. offset 100 and number 5 request chunk
		// 105.
		long chunkIndex = chunkId.getChunkNumberOffset()+chunkId.getChunkNumber();

		int chunkType = chunkId.getChunkType();
		int chunkFormat = chunkId.getChunkFormat();
		boolean isInitChunk = chunkId.isInit();
		long time = chunkId.getStartTimecode();
		
		HTTPStreamerMPEGDashLiveIndexItem liveIndexItem = null;
		synchronized (items)
		{
			// With exactly one item in order, that item serves every request whatever the
			// representation id or chunk type. With more items, a non-negative id is looked up in
			// the sorted map for the chunk type.
			if (order.size() == 1)
			{
				liveIndexItem = order.get(0);
			}
			else if (rep >= 0 && order.size() > 1)
			{
				liveIndexItem = getItemForRepresentationId(rep, chunkType);
			}				
		}
		
		if (liveIndexItem != null)
		{
			if (chunkType == 2)
			{
				// An init request wins. Otherwise a start timecode of zero or more selects by
				// time, and a negative one selects by the computed index.
				if (isInitChunk)
					ret = liveIndexItem.getAudioInit(chunkFormat);
				else if (time >= 0)
					ret = liveIndexItem.getAudioChunkByTime(chunkFormat, time);
				else
					ret = liveIndexItem.getAudioChunk(chunkFormat, chunkIndex);
			}
			else if (chunkType == 1)
			{
				if (isInitChunk)
					ret = liveIndexItem.getVideoInit(chunkFormat);
				else if (time >= 0)
					ret = liveIndexItem.getVideoChunkByTime(chunkFormat, time);
				else
					ret = liveIndexItem.getVideoChunk(chunkFormat, chunkIndex);
			}
			else if (chunkType == 0)
			{
				if (isInitChunk)
					ret = liveIndexItem.getMediaInit(chunkFormat);
				else if (time >= 0)
					ret = liveIndexItem.getMediaChunkByTime(chunkFormat, time);
				else
					ret = liveIndexItem.getMediaChunk(chunkFormat, chunkIndex);
			}
		}
		
		return ret;
	}
}
