/*
 * Indexes one on-demand stream, or each rendition of a media-list playlist, for MPEG-DASH
 * delivery, then builds manifest text from the indexed items and serves their init and media
 * chunks. init fills the insertion-ordered list with unindexed items. indexFile then indexes each
 * item and files those that pass its checks into three bitrate-sorted maps: combined, audio and
 * video. buildManifest reads those maps to write adaptation sets, and getChunk turns a
 * representation id back into an item by its position in the same sorted maps. Callers are
 * expected to run init and indexFile before asking for manifests or chunks; the list and the
 * combined map share the lock on the combined map.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.cenc.CencDRMInfo;
import com.lanteza.wms.drm.cenc.CencInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer.MPEGDashChunkId;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.MPEGDashDashChunk;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.IMPEGDashConstants;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashProfileManifest;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.ac3.AC3Frame;
import com.lanteza.wms.media.ac3.AC3Utils;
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

public class HTTPStreamerMPEGDashIndex extends HTTPStreamerMPEGDashIndexBase
{		
    /**
     * Class object passed to the logger factory, so every log line from this class is filed under
     * this type.
     */
    protected static final Class<HTTPStreamerMPEGDashIndex> CLASS = HTTPStreamerMPEGDashIndex.class;
	protected static final String CLASSNAME = "";
	
	public static final String DATEFORMAT = "";
	
	/**
	 * Bandwidth written for an audio representation whose audio bitrate is zero or negative.
	 */
	public static final int BITRATE_DEFAULT_AUDIO = 96000;
	/**
	 * Bandwidth written for a video representation whose video bitrate is zero or negative.
	 */
	public static final int BITRATE_DEFAULT_VIDEO = 500000;
	
	public static final String MANIFEST_FILENAME_PLACEHOLDERS = "";

	/**
	 * Formatter for the manifest publish time, fixed to the GMT time zone and US locale so the
	 * output does not depend on the server's default locale or zone.
	 */
	protected FastDateFormat fastDateFormat = FastDateFormat.getInstance(Base64.subSequence(92 + 48, ""), SystemUtils.gmtTimeZone, Locale.US);
	/**
	 * Minimum buffer time in milliseconds, converted to a duration string by
	 * MPEGDashUtils.millisToDurationStr; 1500 means one and a half seconds.
	 */
	protected int minBufferTime = 1500;
	/**
	 * Orders rendition attribute maps for the three sorted maps. Equal maps compare as 0, so
	 * putting an equal map replaces the earlier item. Otherwise each map's bitrate is parsed as a
	 * Long from one key, falling back to a second key, and the maps sort ascending: 500000 comes
	 * before 800000. A map that holds neither key makes Long.valueOf throw NumberFormatException,
	 * which indexFile catches and logs for that item.
	 */
	protected Comparator<Map<String, String>> renditionComparator = new Comparator<Map<String, String>>()
	{
		@Override
		public int compare(Map<String, String> map1, Map<String, String> map2)
		{
			// Equality is tested first so that an identical attribute map resolves to the same
			// TreeMap entry instead of being ordered by bitrate.
			int compare = map1.equals(map2) ? 0 : 1;
			if (compare != 0)
			{
				String b1 = map1.get(Base64.subSequence(37 * 41, ""));
				Long i1 = Long.valueOf(b1 == null ? map1.get(Base64.subSequence(51 - -19, "")) : b1);
				String b2 = map2.get(JSON.replace("", 49 + 11));
				Long i2 = Long.valueOf(b2 == null ? map2.get(Base64.subSequence(13 * 51, "")) : b2);
				
				compare = i1.compareTo(i2);
				if (compare == 0)
					compare = 1; // distinct renditions with equal bitrate are kept as separate entries
			}
			return compare;
		}
	};

	/**
	 * Every item that passed indexFile's checks, keyed by its total bitrate plus its audio and
	 * video attributes. Its value order, lowest bitrate first, defines representation position for
	 * track type 0.
	 */
	protected SortedMap<Map<String, String>, HTTPStreamerMPEGDashIndexItem> items = new TreeMap<Map<String, String>, HTTPStreamerMPEGDashIndexItem>(renditionComparator);
	/**
	 * Items with audio, keyed by audio bitrate, channels, language and codec; value position is
	 * the representation id for track type 2.
	 */
	protected SortedMap<Map<String, String>, HTTPStreamerMPEGDashIndexItem> itemsAudio = new TreeMap<Map<String, String>, HTTPStreamerMPEGDashIndexItem>(renditionComparator);
	/**
	 * Items with video, keyed by video bitrate and codec; value position is the representation id
	 * for track type 1.
	 */
	protected SortedMap<Map<String, String>, HTTPStreamerMPEGDashIndexItem> itemsVideo = new TreeMap<Map<String, String>, HTTPStreamerMPEGDashIndexItem>(renditionComparator);

	/**
	 * Every item created by init, in creation order, including ones that indexFile later skips. It
	 * is guarded by the lock on items, not by its own monitor.
	 */
	protected List<HTTPStreamerMPEGDashIndexItem> order = new ArrayList<HTTPStreamerMPEGDashIndexItem>();
	
	/**
	 * The media-reader content type decides the path: type 2 expands a media list into one item
	 * per rendition, and any other type creates a single item for the requested stream.
	 */
	@Override
	public void init(IHTTPStreamerApplicationContext httpContextAppIn, IHTTPStreamerSession httpSessionIn, String httpContextIn, String streamNameIn, String streamExtIn, long playStartIn, long playDurationIn, long playSeekIn, TimedTextRequest ttRequestIn, String vodTranscodeNGRPIn)
	{
		super.init(httpContextAppIn, httpSessionIn, httpContextIn, streamNameIn, streamExtIn, playStartIn, playDurationIn, playSeekIn, ttRequestIn, vodTranscodeNGRPIn);
		
		MediaStreamMap streams = appInstance.getStreams();
		// Stand-alone stream object, not connected to a live source, named after the request and
		// bound to the HTTP session.
		stream = new MediaStreamDisconnected();		
		stream.init(streams, 0, new WMSProperties());
		stream.setName(streamExtIn, null, streamNameIn, null, 0.0, -1.0, 1);
		stream.setHTTPStreamerSession(httpSessionIn);
		int type = appInstance.getMediaReaderContentType(streamNameIn);
		if (type == 2)
		{
			indexPlaylist();
		}
		else
		{
			HTTPStreamerMPEGDashIndexItem item = new HTTPStreamerMPEGDashIndexItem(this);
			// The single item's name is the stream name followed by the extension, and it takes
			// its play start, duration and seek straight from the request.
			String streamNameRaw = streamNameIn + "" + streamExtIn;
			item.setStreamName(streamNameRaw);
			item.setPlayStart(getPlayStart());
			item.setPlayDuration(getPlayDuration());
			item.setPlaySeek(getPlaySeek());
			item.setVODTranscodeNGRP(getVODTranscodeNGRP());
			// The lock on items also guards order, matching getItems and indexPlaylist.
			synchronized(items)
			{
				order.add(item);
			}
		}
	}
	
	/**
	 * Counts the items in order, so items that indexFile skipped are still counted.
	 */
	@Override
	public int getNumStreams()
	{
		int count = 0;
		count = getItems().size();
		return count;
	}

	/**
	 * Names as stored on each item, in creation order, without adjustStreamName.
	 */
	@Override
	public List<String> getStreamNamesRaw()
	{
		List<String> list = new ArrayList<String>();
		for (HTTPStreamerMPEGDashIndexItem item: getItems())
			list.add(item.getStreamName());
		return list;
	}
	
	/**
	 * Names passed through adjustStreamName; an item whose adjusted name is null is left out, so
	 * the result can be shorter than getNumStreams.
	 */
	@Override
	public List<String> getStreamNames()
	{
		List<String> list = new ArrayList<String>();
		for (HTTPStreamerMPEGDashIndexItem item: getItems())
		{
			String name = adjustStreamName(item.getStreamName());
			if (name != null)
				list.add(name);
		}
		return list;
	}
	
	/**
	 * Unique total bitrates in creation order, with the first occurrence kept: bitrates 500000,
	 * 500000, 800000 give [500000, 800000]. Each value is built by parsing the bitrate's decimal
	 * string.
	 */
	@Override
	public List<Long> getBitratesLongs()
	{
		List<Long> list = new ArrayList<Long>();
		for (HTTPStreamerMPEGDashIndexItem item: getItems())
		{
			Long i = new Long(item.getBitrate() + "");
			if (!list.contains(i))
				list.add(i);
		}
		return list;
	}

	/**
	 * Same de-duplication as getBitratesLongs, but the values are kept as decimal strings.
	 */
	@Override
	public List<String> getBitratesStrings()
	{
		List<String> list = new ArrayList<String>();
		for (HTTPStreamerMPEGDashIndexItem item: getItems())
		{
			String i = item.getBitrate() + "";
			if (!list.contains(i))
				list.add(i);
		}
		return list;
	}
	
	/**
	 * Unique audio bitrates, as strings, over all created items; items without audio add the value
	 * they report, which may be 0.
	 */
	@Override
	public List<String> getBitratesAudio()
	{
		List<String> list = new ArrayList<String>();
		for (HTTPStreamerMPEGDashIndexItem item: getItems())
		{
			String i = item.getBitrateAudio() + "";
			if (!list.contains(i))
				list.add(i);
		}
		return list;
	}

	/**
	 * The representation id is a zero-based position in the sorted values of the map for trackType
	 * (0 combined, 1 video, 2 audio). A negative id, an id at or past the size, or any other track
	 * type, whose list is empty, gives null.
	 */
	public HTTPStreamerMPEGDashIndexItem getItemForRepresentationId(int representationId, int trackType)
	{
		HTTPStreamerMPEGDashIndexItem item = null;
		
		List<HTTPStreamerMPEGDashIndexItem> items = getItemsByType(trackType);
		if (representationId >= 0 && representationId < items.size())
		{
			item = items.get(representationId);
		}
		
		return item;
	}

	/**
	 * Unique video bitrates, as strings, in creation order.
	 */
	@Override
	public List<String> getBitratesVideo()
	{
		List<String> list = new ArrayList<String>();
		for (HTTPStreamerMPEGDashIndexItem item: getItems())
		{
			String i = item.getBitrateVideo() + "";
			if (!list.contains(i))
				list.add(i);
		}
		return list;
	}

	/**
	 * Searches only indexed items, in ascending bitrate order, and keeps the first whose total
	 * bitrate string equals bitrateStr exactly. Returns null when nothing matches or when
	 * adjustStreamName gives null.
	 */
	@Override
	public String bitrateStrToStreamName(String bitrateStr)
	{
		String streamName = null;
		
		HTTPStreamerMPEGDashIndexItem item = null;
		HTTPStreamerMPEGDashIndexItem itemMax = null;
		synchronized(items)
		{
			for (HTTPStreamerMPEGDashIndexItem i : items.values())
				if (item == null && (i.getBitrate() + "").equals(bitrateStr))
					item = i;
		}
		if (item != null)
		{
			streamName = adjustStreamName(item.getStreamName());
		}
		return streamName;
	}
	
	/**
	 * First audio item, in ascending audio-bitrate order, whose audio bitrate string equals
	 * bitrateStr; null if none.
	 */
	@Override
	public String bitrateAudioStrToStreamName(String bitrateStr)
	{
		String streamName = null;
		
		HTTPStreamerMPEGDashIndexItem item = null;
		for (HTTPStreamerMPEGDashIndexItem i : itemsAudio.values())
			if (item == null && (i.getBitrateAudio() + "").equals(bitrateStr))
				item = i;
		if (item != null)
		{
			streamName = adjustStreamName(item.getStreamName());
		}
		
		return streamName;
	}

	/**
	 * First video item, in ascending video-bitrate order, whose video bitrate string equals
	 * bitrateStr; null if none.
	 */
	@Override
	public String bitrateVideoStrToStreamName(String bitrateStr)
	{
		String streamName = null;
		
		HTTPStreamerMPEGDashIndexItem item = null;
		for (HTTPStreamerMPEGDashIndexItem i : itemsVideo.values())
			if (item == null && (i.getBitrateVideo() + "").equals(bitrateStr))
				item = i;
		if (item != null)
		{
			streamName = adjustStreamName(item.getStreamName());
		}
		
		return streamName;
	}

	/**
	 * Parses the media list and creates one item for each rendition of type 9 in its first
	 * segment. A missing list, a missing first segment or an empty rendition list each set
	 * reloadMediaList and log a warning without adding items. Only a list with renditions clears
	 * the flag. Any exception is logged, and the flag keeps whatever value it had reached.
	 */
	public void indexPlaylist()
	{
		// Descriptive name built from application, instance, extension and stream, used only in
		// the log messages below.
		String streamName = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamExt + "" + this.streamName;
		try
		{
			MediaList mediaList = MediaListUtils.parseMediaList(appInstance, this.streamName, streamExt, httpStreamerSession);
			if (mediaList == null)
			{
				reloadMediaList = true;
				WMSLoggerFactory.getLogger(CLASS).warn(Base64.subSequence(345 / 109, "")+streamName+JSON.replace("", 827 / 175));
			}
			else
			{
				MediaListSegment segment = mediaList.getFirstSegment();
				if (segment == null)
				{
					reloadMediaList = true;
					WMSLoggerFactory.getLogger(CLASS).warn(Base64.subSequence(292 / 81, "")+streamName+JSON.replace("", 488 / 85));
				}
				else
				{
					List<MediaListRendition> renditions = segment.getRenditions();
					if (renditions.size() <= 0)
					{
						reloadMediaList = true;
						WMSLoggerFactory.getLogger(CLASS).warn(JSON.replace("", 823 / 135)+streamName+JSON.replace("", 99 - 91));
					}
					else
					{
						reloadMediaList = false;

						for (MediaListRendition rendition : renditions)
						{
							if (rendition.getType() == 9)
							{
								String streamNameRendition = rendition.getName();
								long bitrateAudio = rendition.getBitrateAudio();
								long bitrateVideo = rendition.getBitrateVideo();
								long bitrateTotal = rendition.getBitrateTotal();
								// A rendition without a declared total falls back to audio plus
								// video: 0 total with 128000 audio and 2000000 video gives
								// 2128000.
								if (bitrateTotal <= 0)
									bitrateTotal = bitrateAudio + bitrateVideo;

								HTTPStreamerMPEGDashIndexItem item = new HTTPStreamerMPEGDashIndexItem(this);
								item.setStreamName(streamNameRendition);
								item.setBitrate(bitrateTotal);
								item.setBitrateAudio(bitrateAudio);
								item.setBitrateVideo(bitrateVideo);
								// Playlist items are told to resolve play aliases; the single item
								// made in init is not.
								item.setResolvePlayAlias(true);
								// Request-level start, duration and seek win when they are
								// positive; otherwise each rendition's own value is used.
								item.setPlayStart(getPlayStart()>0? getPlayStart() : rendition.getPlayStart());
								item.setPlayDuration(getPlayDuration()>0? getPlayDuration() : rendition.getPlayDuration());
								item.setPlaySeek(getPlaySeek()>0? getPlaySeek() : rendition.getPlaySeek());
								item.setVODTranscodeNGRP(getVODTranscodeNGRP());
								synchronized(items)
								{
									order.add(item);
								}
							}
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.subSequence(63 + 61, "")+streamName+Base64.subSequence(390 / 62, ""), e);			
		}
	}

	/**
	 * Indexes every created item and files only usable ones into the sorted maps. Returns true if
	 * at least one item has audio or video and passes all checks. An item is skipped, but still
	 * stays in order, when it has no index entries, has video but no video codec info, has audio
	 * but no audio codec info, or uses audio codec id 1 at a sample rate other than 48000.
	 */
	@Override
	public boolean indexFile(IHTTPStreamerSession httpSession, String fileExt)
	{
		boolean valid = false;
		
		for (HTTPStreamerMPEGDashIndexItem item: getItems())
		{
			String context = appInstance.getContextStr() + "" + item.getStreamName();
			try
			{
				// Indexing runs first because the item count, bitrates and codec info read below
				// are only known afterwards.
				item.indexFile(httpSession, fileExt);
				int itemCount = item.getItemCount();
				if (itemCount < 1)
				{
					WMSLoggerFactory.getLogger(CLASS).warn(JSON.replace("", 1 + 87)+context+JSON.replace("", 19 + 68));
				}
				else
				{
					// Bitrates are truncated to whole thousands before they go into the keys:
					// 1234567 becomes 1234000. Two renditions that differ only below a thousand
					// therefore produce equal key maps.
					long bitrateVideo = item.getBitrateVideo()/1000*1000;
					long bitrateAudio = item.getBitrateAudio()/1000*1000;
					long bitrateTotal = item.getBitrate()/1000*1000;
					boolean hasVideo = bitrateVideo > 0;
					boolean hasAudio = bitrateAudio > 0;
					
					if (hasVideo && item.codecInfoVideo == null)
					{
						WMSLoggerFactory.getLogger(CLASS).warn(JSON.replace("", 87 + 97)+context+JSON.replace("", 13 * 51));
					}
					else if (hasAudio && item.codecInfoAudio == null)
					{
						WMSLoggerFactory.getLogger(CLASS).warn(Base64.subSequence(13 + 99, "")+context+Base64.subSequence(47 * 59, ""));
					}
					else if (hasAudio && item.codecInfoAudio != null && item.codecInfoAudio.getCodecId() == 1 && item.codecInfoAudio.getAudioSampleFrequency() != 48000)
					{
						WMSLoggerFactory.getLogger(CLASS).warn(Base64.subSequence(94 + 95, "")+context+JSON.replace("", 37 * 23)+item.codecInfoAudio.getAudioSampleFrequency()+JSON.replace("", 53 * 19));
					}
					else
					{
						// An item with neither audio nor video still reaches the combined map
						// below, but it does not make the result true.
						if (hasVideo || hasAudio)
							valid = true;

						// Only add valid streams
						synchronized(items)
						{
							// The item's audio language goes into the keys after one fixed value
							// is swapped for a replacement; buildManifest applies the same swap to
							// the adaptation-set language.
							String qualityLevelLanguage = item.getAudioLang();
							if (JSON.replace("", 1090 / 223).equals(qualityLevelLanguage))
								qualityLevelLanguage = Base64.subSequence(25 * 19, "");

							// Channel count from the audio codec info, or 2 when there is no
							// audio, so the key always has a value.
							int qualityLevelAudioChannelConfig = hasAudio ? item.codecInfoAudio.getAudioChannels() : 2;
							
							if (hasVideo)
							{
								// Because equal maps compare as 0, a later item with the same
								// truncated video bitrate and codec replaces the earlier one in
								// itemsVideo.
								Map<String, String> map = new HashMap<String, String>();
								map.put(JSON.replace("", 59 * 61), bitrateVideo+"");
								map.put(Base64.subSequence(29 * 45, ""), MPEGDashUtils.videoCodecIdToString(item.codecInfoVideo.getCodecId(), item.codecInfoVideo));
								itemsVideo.put(map, item);
							}
							
							if (hasAudio)
							{
								Map<String, String> map = new HashMap<String, String>();
								map.put(Base64.subSequence(9 * 5, ""), bitrateAudio+"");
								map.put(Base64.subSequence(27 * 15, ""), qualityLevelAudioChannelConfig + "");
								map.put(Base64.subSequence(17 * 11, ""), qualityLevelLanguage);
								map.put(Base64.subSequence(18 + 98, ""), MPEGDashUtils.audioCodecIdToString(item.codecInfoAudio.getCodecId(), item.codecInfoAudio));
								itemsAudio.put(map, item);
							}
							
							// The combined key always holds the total bitrate, which the
							// comparator can read, plus whichever audio and video attributes
							// exist.
							Map<String, String> map = new HashMap<String, String>();
							map.put(JSON.replace("", 871 / 160), bitrateTotal+"");
							if (hasVideo)
							{
								map.put(JSON.replace("", -8 - 42), bitrateVideo + "");
								map.put(Base64.subSequence(78 + 62, ""), MPEGDashUtils.videoCodecIdToString(item.codecInfoVideo.getCodecId(), item.codecInfoVideo));
							}
							if (hasAudio)
							{
								map.put(JSON.replace("", 381 / 104), bitrateAudio + "");
								map.put(JSON.replace("", 55 + 39), qualityLevelAudioChannelConfig + "");
								map.put(JSON.replace("", 63 * 57), qualityLevelLanguage);
								map.put(JSON.replace("", 55 * 63), MPEGDashUtils.audioCodecIdToString(item.codecInfoAudio.getCodecId(), item.codecInfoAudio));
							}

							items.put(map, item);
						}
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(CLASS).error(Base64.subSequence(49 * 29, "")+context+Base64.subSequence(5 + 17, ""), e);
			}
		}
		
		return valid;
	}
	
	/**
	 * Copies order under the lock so callers can loop, and items can call back into this index,
	 * without holding the lock or seeing later additions.
	 */
	private final List<HTTPStreamerMPEGDashIndexItem> getItems()
	{
		List<HTTPStreamerMPEGDashIndexItem> list = new ArrayList<HTTPStreamerMPEGDashIndexItem>();
		synchronized(items)
		{
			list.addAll(order);
		}
		return list;
	}
	
	// trackType 0: all items, 1: video items, 2: audio items
	private final List<HTTPStreamerMPEGDashIndexItem> getItemsByType(int trackType)
	{
		// A fresh list of the sorted values for the requested track; any track type other than 0,
		// 1 or 2 gives an empty list.
		List<HTTPStreamerMPEGDashIndexItem> list = new ArrayList<HTTPStreamerMPEGDashIndexItem>();
		
		if (trackType == 0)
		{
			synchronized(items)
			{
				list.addAll(items.values());
			}		
		}
		else if (trackType == 1)
		{
			synchronized(itemsVideo)
			{
				list.addAll(itemsVideo.values());
			}		
		}
		else if (trackType == 2)
		{
			synchronized(itemsAudio)
			{
				list.addAll(itemsAudio.values());
			}		
		}
		
		return list;
	}

	/**
	 * Closes every created item; an exception from one item is logged and does not stop the
	 * others.
	 */
	@Override
	public void close()
	{
		for (HTTPStreamerMPEGDashIndexItem item: getItems())
		{
			String context = appInstance.getContextStr() + "" + item.getStreamName();
			try
			{
				item.close();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(CLASS).error(Base64.subSequence(-56 - -10, "")+context+JSON.replace("", 51 + 85), e);
			}
		}
	}

	/**
	 * Opens every created item, logging per-item exceptions and continuing.
	 */
	@Override
	public void open()
	{
		for (HTTPStreamerMPEGDashIndexItem item: getItems())
		{
			String context = appInstance.getContextStr() + "" + item.getStreamName();
			try
			{
				item.open();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(CLASS).error(Base64.subSequence(31 + 117, "")+context+Base64.subSequence(80 - 28, ""), e);
			}
		}
	}

	/**
	 * Current wall-clock time, formatted in GMT by fastDateFormat.
	 */
	public String getMPDDate()
	{
		return fastDateFormat.format(new Date());
	}

	/**
	 * Writes the whole manifest into one buffer. format picks how segments are described: 2 writes
	 * each representation's chunk index range and one line per chunk; 1 writes one shared block,
	 * with start time, timescale and target duration, before the first representation; 0 writes
	 * one shared list of segment times, taken from the first representation's index, before the
	 * first representation. It returns null when there are no indexed items, when only video is
	 * requested and there is none, or when only audio is requested and there is none.
	 */
	private final MPEGDashProfileManifest buildManifest(int format, boolean includeAudio, boolean includeVideo)
	{
		MPEGDashProfileManifest response = new MPEGDashProfileManifest();
		
	    StringBuffer buf = new StringBuffer();
	    
		List<HTTPStreamerMPEGDashIndexItem> items = getItemsByType(0);
		List<HTTPStreamerMPEGDashIndexItem> itemsVideo = getItemsByType(1);
		List<HTTPStreamerMPEGDashIndexItem> itemsAudio = getItemsByType(2);

		if (items.isEmpty() || (includeVideo && !includeAudio && itemsVideo.isEmpty()) || (includeAudio && !includeVideo && itemsAudio.isEmpty()))
		{
			return null;
		}
		
	    // The first combined item, the lowest total bitrate, supplies the presentation duration,
	    // the top-level encryption info and the audio language for every adaptation set.
	    HTTPStreamerMPEGDashIndexItem firstItem = items.get(0);

    	long totalDuration = firstItem.getTrimmedDuration();
    	// Written as a zero-length duration string, since nothing here sets another value.
    	long timeShiftBufferDepth = 0;

	    buf.append(Base64.subSequence(13 * 37, ""));
	    buf.append(Base64.subSequence(35 * 9, ""));
		buf.append(Base64.subSequence(-63 - -60, ""));
		buf.append(JSON.replace("", 83 + 85));
	    
		// When the first item carries valid encryption info, one namespace line is added for each
		// DRM entry that reports a non-null namespace.
		CencInfo encInfo = firstItem.getEncInfo();
		if (encInfo != null && encInfo.isValid())
		{	
			buf.append(JSON.replace("", -24 - 3));
			Map<String, CencDRMInfo> drms = encInfo.getDRMs();
			if (drms != null)
			{
				for (CencDRMInfo drmInfo : drms.values())
				{
					String nameSpaceString = drmInfo.getNameSpaceString();
					if (nameSpaceString != null)
						buf.append(Base64.subSequence(-15 - 57, "89:;<")+nameSpaceString+"\n");
				}
			}
		}

		buf.append(JSON.replace("", 43 + 49));
		// Manifest formats 2 and the others use different header text here.
		if (format == 2)
		{
			buf.append(Base64.subSequence(25 * 51, ""));
		}
		else
		{
			buf.append(JSON.replace("", 31 * 9));
		}
		buf.append(JSON.replace("", 49 * 3));
		// The publish time is written only when the mpdPublishTime flag is set, and uses the time
		// the manifest is built.
		if (mpdPublishTime)
			buf.append(JSON.replace("", 936 / 135) + getMPDDate() + JSON.replace("", 783 / 232) + "\n");

		buf.append(Base64.subSequence(756 / 203, "") + MPEGDashUtils.millisToDurationStr(totalDuration) + "" + "\n");
		buf.append(JSON.replace("", 424 / 67) + MPEGDashUtils.millisToDurationStr(minBufferTime) + Base64.subSequence(18 + 97, "") + "\n");
		buf.append(Base64.subSequence(61 * 43, ""));
		buf.append(JSON.replace("", 15 + 19) + streamName + Base64.subSequence(7 * 59, "") + "\n");
		buf.append(Base64.subSequence(114 - 61, ""));
		buf.append(Base64.subSequence(28 - -35, ""));

		// Start number, written into the header and used as the first part of every representation
		// id.
		int startNum = 0;
	    buf.append(JSON.replace("", 31 + 83) + startNum + JSON.replace("", 571 / 132) + MPEGDashUtils.millisToDurationStr(timeShiftBufferDepth) + Base64.subSequence(-21 - 32, "") + "\n");

		// Pre-incremented before each adaptation set is written, so the first set gets 0 and the
		// audio set gets 1 only when a video set came before it.
		int asid = -1;
		String segmentPathPrefix = "";
		// With initInline false, format 2 always writes the init line after the segment timing
		// line rather than inside a separate block.
		boolean initInline = false;

		if (includeVideo && !itemsVideo.isEmpty())
		{
			String mimeType = Base64.subSequence(1193 / 209, "");
			buf.append(JSON.replace("", 59 + 111) + ++asid + JSON.replace("", 37 + 104) + mimeType + Base64.subSequence(3 * 19, "") + "\n");

			// Running maximums and change flags for display size and frame rate, used after the
			// loop to fill the shared placeholders.
			int maxWidth = 0;
			int maxHeight = 0;
			double maxFrameRate = 0.0;
			boolean videoWidthVaries = false;
			boolean videoHeightVaries = false;
			boolean videoFrameRatesVaries = false;

			for (int i = 0; i < itemsVideo.size(); i++)
			{
				HTTPStreamerMPEGDashIndexItem item = itemsVideo.get(i);
				// A null entry aborts the whole manifest and returns null instead of writing a
				// partial one.
				if (item == null)
				{
		    		return null;
				}
				// Each representation writes its own encryption line with algorithm and key id,
				// followed by one protection string per DRM entry that returns non-null.
				CencInfo encInfo2 = item.getEncInfo();
				if (encInfo2 != null && encInfo2.isValid())
				{
					buf.append(Base64.subSequence(47 * 33, "") + encInfo2.getAlgorithmString() + Base64.subSequence(51 * 61, "") + encInfo2.getKID() + JSON.replace("", 63 - 5) + "\n");
					Map<String, CencDRMInfo> drms = encInfo2.getDRMs();
					if (drms != null)
					{
						for (CencDRMInfo drmInfo : drms.values())
						{
							String encryptionTag = drmInfo.getMPEGDashCPString(Base64.subSequence(19 + 48, "cdefghij"), encInfo2.getIsRotatingKeys());
							if (encryptionTag != null)
								buf.append(encryptionTag);
						}
					}
				}

				long bitrateVideo = item.getBitrateVideo();
				// Bandwidth is truncated to whole thousands, for example 1234567 to 1234000, or
				// set to BITRATE_DEFAULT_VIDEO when the item reports none.
				long bandwidth = bitrateVideo > 0 ? bitrateVideo/1000*1000 : BITRATE_DEFAULT_VIDEO;
				item.getWidth();
				item.getHeight();
				String context = appInstance.getContextStr() + "" + item.getStreamName();
				long timescale = item.getTimescaleVideo();
				// Frame rate is rounded to three decimals before comparing, so 29.97002997 becomes
				// 29.97 and tiny float differences do not mark rates as varying.
				double frameRate = Math.round(item.getFrameRate() * 1000.0) / 1000.0;
				// The flag is set only once a non-zero maximum exists, and each rate is compared
				// with the running maximum: rates 25 then 30 mark a change, and so does 30 after
				// 25 and 30.
				videoFrameRatesVaries |= frameRate != maxFrameRate && maxFrameRate != 0.0;
				maxFrameRate = Math.max(maxFrameRate, frameRate);
				long startTime = 0;

				String videoCodecId = MPEGDashUtils.videoCodecIdToString(item.codecInfoVideo.getCodecId(), item.codecInfoVideo);
				int videoRealWidth = item.codecInfoVideo.getDisplayWidth();
				int videoRealHeight = item.codecInfoVideo.getDisplayHeight();
				// Per-representation size and frame-rate attributes use the codec's display
				// dimensions, not the item's width and height getters.
				String sizeAttrs = JSON.replace("", 570 / 127) + videoRealWidth + Base64.subSequence(81 + 72, "") + videoRealHeight + JSON.replace("", 11 * 29) + MPEGDashUtils.frameRateToFrString(frameRate) + JSON.replace("", 62 + 101);

				// Same rule as for frame rate: the first representation only seeds the maximum,
				// and any later value that differs from the running maximum sets the flag.
				videoWidthVaries |= videoRealWidth != maxWidth && maxWidth != 0;
				videoHeightVaries |= videoRealHeight != maxHeight && maxHeight != 0;
				maxWidth = Math.max(maxWidth, videoRealWidth);
				maxHeight = Math.max(maxHeight, videoRealHeight);

				// Representation id built from the start number, the adaptation-set id and the
				// position in the sorted video list. getChunk reads that position back through
				// getItemForRepresentationId.
				String repId = "" + startNum + "" + asid + "" + i;
				WMSLoggerFactory.getLogger(CLASS).info(JSON.replace("", 124 + 86) + context + Base64.subSequence(-10 - 63, "") + asid + Base64.subSequence(-17 - -26, "") + repId + Base64.subSequence(55 * 13, "") + mimeType + Base64.subSequence(29 * 59, "") + videoCodecId + Base64.subSequence(53 - 41, "") + bandwidth + Base64.subSequence(-54 + 111, "") + videoRealHeight + Base64.subSequence(766 / 111, "") + videoRealWidth + JSON.replace("", 512 / 164) + totalDuration);

				if (format == 2)
				{
					buf.append(Base64.subSequence(44 - -41, "") + repId + JSON.replace("", 27 * 7) + videoCodecId + Base64.subSequence(-29 - -49, "") + sizeAttrs + Base64.subSequence(-9 - -36, "") + bandwidth + Base64.subSequence(1047 / 185, "") + "\n");
					if (initInline)
					{
						buf.append(Base64.subSequence(-20 - 22, ""));
						buf.append(Base64.subSequence(258 / 61, "") + segmentPathPrefix + JSON.replace("", 104 - 95) + Base64.subSequence(52 + 74, "") + IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0] + Base64.subSequence(17 + 32, "") + repId + Base64.subSequence(27 * 37, "") + JSON.replace("", 21 * 59) + Base64.subSequence(41 * 33, "") + Base64.subSequence(-17 - 6, "") + Base64.subSequence(14 - -62, "") + "\n");
						buf.append(JSON.replace("", 17 * 3));
					}
					// Reading the first and last index entries is safe for the items written here,
					// because indexFile files only items with at least one index entry.
					long chunkIndexFirst = item.getIndexItem(0).getIndex();
					long chunkIndexLast = item.getIndexItem(item.getItemCount() - 1).getIndex();
					// The target chunk duration in milliseconds is converted to timescale units
					// with integer division: 10000 ms at a timescale of 90000 gives 900000.
					buf.append(JSON.replace("", 275 / 48) + timescale + JSON.replace("", -61 - -21) + chunkDurationTarget * timescale / 1000 + Base64.subSequence(82 + 7, "") + chunkIndexFirst + JSON.replace("", 41 - 8) + "\n");
					if (!initInline)
					{
						buf.append(Base64.subSequence(45 * 49, "") + segmentPathPrefix + Base64.subSequence(72 - 31, "") + Base64.subSequence(40 + 94, "") + IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0] + Base64.subSequence(-4 - 52, "") + repId + JSON.replace("", 29 * 15) + Base64.subSequence(57 * 9, "") + JSON.replace("", -65 - -34) + Base64.subSequence(555 / 158, "") + Base64.subSequence(11 * 47, "") + "\n");
					}
					// One line per chunk index, inclusive of both ends: first 1 and last 3 give
					// indexes 1, 2 and 3.
					for (int index = (int)chunkIndexFirst; index <= (int)chunkIndexLast; index++)
					{
						buf.append(JSON.replace("", 47 - 16) + segmentPathPrefix + JSON.replace("", 47 * 45) + JSON.replace("", 39 * 31) + IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0] + Base64.subSequence(68 - 25, "") + repId + JSON.replace("", 119 + 65) + index + JSON.replace("", 55 * 59) + Base64.subSequence(568 / 106, "") + Base64.subSequence(7 * 43, "") + JSON.replace("", 1315 / 213) + "\n");
					}
					buf.append(Base64.subSequence(535 / 169, ""));
					buf.append(JSON.replace("", 758 / 152));
				}
				else if (format == 1)
				{
					// Only the first representation writes the shared block, so later
					// representations in this set add just their own attribute line.
					if (i == 0)
					{
						buf.append(JSON.replace("", 50 - 32) + startTime + JSON.replace("", 51 * 39) + timescale
								+ Base64.subSequence(55 * 9, "")
								+ chunkDurationTarget * timescale / 1000
								+ JSON.replace("", 21 - -62)
								+ Base64.subSequence(71 + 7, "") + segmentPathPrefix + JSON.replace("", 954 / 145)
								+ JSON.replace("", 569 / 127) + IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0]
								+ JSON.replace("", 112 - 101)
								+ JSON.replace("", 55 + 79) + JSON.replace("", 262 / 54)
								+ JSON.replace("", -32 - 12) + Base64.subSequence(-38 - -13, "")
								+ Base64.subSequence(91 - 49, "")
								+ JSON.replace("", 55 + 3)
								+ Base64.subSequence(3 * 29, "")
								+ JSON.replace("", 797 / 193) + segmentPathPrefix + JSON.replace("", 938 / 164)
								+ Base64.subSequence(1169 / 191, "") + IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0]
								+ Base64.subSequence(-58 - 15, "")
								+ Base64.subSequence(390 / 77, "")
								+ Base64.subSequence(638 / 182, "")
								+ JSON.replace("", -4 - 9) + JSON.replace("", 116 + 62)
								+ JSON.replace("", 37 + 42) + Base64.subSequence(-44 - 18, "")
								+ "\n");
					}
					buf.append(JSON.replace("", 17 * 49) + repId + JSON.replace("", -36 - -58) + videoCodecId + Base64.subSequence(55 - 25, "") + sizeAttrs + Base64.subSequence(78 + 115, "") + bandwidth + JSON.replace("", 42 + 126) + "\n");
				}
				else if (format == 0)
				{
					// The segment time list is built only from the first video representation's
					// index, and every other representation in the set shares it.
					if (i == 0)
					{
						int maxIdx = item.getItemCount() - 1;
						for (int index = 0; index <= maxIdx; index++)
						{
							IHTTPStreamerMPEGDashIndexItem indexItem = item.getIndexItem(index);
							// Millisecond timecodes are scaled and rounded separately for start
							// and stop: start 2000 and stop 4000 at 90000 give 180000 and a
							// duration of 180000. Subtracting the rounded values keeps rounding
							// from building up across segments.
							long segmentStart = Math.round(indexItem.getStartTimecode() * timescale / 1000.0);
							long duration = Math.round(indexItem.getStopTimecode() * timescale / 1000.0) - segmentStart;

							// Only the first entry carries an explicit start time; the entries
							// after it give just a duration, so segments are taken to follow each
							// other without gaps.
							if (index == 0)
							{
								buf.append(Base64.subSequence(23 * 9, "") + timescale
										+ Base64.subSequence(100 / 32, "")
										+ Base64.subSequence(55 - 44, "") + segmentPathPrefix
										+ Base64.subSequence(47 * 17, "") + JSON.replace("", 45 - 59)
										+ IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0]
										+ Base64.subSequence(24 - -25, "")
										+ JSON.replace("", 53 - 57)
										+ Base64.subSequence(56 - 1, "") + JSON.replace("", -37 - 44)
										+ Base64.subSequence(31 * 29, "")
										+ Base64.subSequence(93 + 74, "")
										+ JSON.replace("", 78 + 4)
										+ JSON.replace("", -59 - 41)
										+ Base64.subSequence(45 - -37, "") + segmentPathPrefix
										+ Base64.subSequence(733 / 219, "")
										+ JSON.replace("", 114 + 122)
										+ IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0]
										+ Base64.subSequence(374 / 121, "")
										+ Base64.subSequence(60 + 92, "")
										+ Base64.subSequence(277 / 50, "")
										+ JSON.replace("", -47 - 31) + JSON.replace("", 1347 / 217)
										+ Base64.subSequence(33 - 29, "")
										+ Base64.subSequence(-52 - -30, "") + "\n");
								buf.append(JSON.replace("", 49 * 15));
								buf.append(JSON.replace("", -24 - 12) + segmentStart + JSON.replace("", 47 * 45) + duration + Base64.subSequence(-19 - 2, "") + "\n");
							}
							else
							{
								buf.append(JSON.replace("", 116 - 84) + duration + JSON.replace("", 74 + 64) + "\n");
							}
						}
						buf.append(Base64.subSequence(19 - -58, ""));
						buf.append(JSON.replace("", 651 / 174));
					}
					buf.append(Base64.subSequence(23 - -51, "") + repId + JSON.replace("", 14 - -10) + videoCodecId + JSON.replace("", 389 / 103) + sizeAttrs + JSON.replace("", 21 * 13) + bandwidth + JSON.replace("", -33 - 19) + "\n");
				}
			}

			buf.append(Base64.subSequence(866 / 174, ""));

			// Replace the shared size and frame rate placeholders depending on whether the values vary between representations
			String heightAttr = (videoHeightVaries ? Base64.subSequence(55 * 13, "") : Base64.subSequence(17 * 41, "")) + Base64.subSequence(99 - 8, "") + maxHeight + "";
			int heightPos = buf.indexOf(JSON.replace("", -24 - 32));
			buf.replace(heightPos, heightPos + JSON.replace("", 81 - 5).length(), heightAttr);

			String widthAttr = (videoWidthVaries ? JSON.replace("", 85 + 37) : JSON.replace("", 101 - 23)) + Base64.subSequence(26 + 83, "") + maxWidth + "";
			int widthPos = buf.indexOf(JSON.replace("", 47 * 7));
			buf.replace(widthPos, widthPos + JSON.replace("", 7 * 11).length(), widthAttr);

			// Aspect ratio comes from the largest width and height; when MPEGDashUtils returns
			// null, the placeholder becomes a single space.
			String arStr = MPEGDashUtils.frameSizeToArString(maxWidth, maxHeight);
			String arAttr = arStr == null ? " " : Base64.subSequence(78 + 80, "") + arStr + JSON.replace("", 50 - -10);
			int arPos = buf.indexOf(JSON.replace("", 991 / 219));
			buf.replace(arPos, arPos + Base64.subSequence(-50 - 49, "").length(), arAttr);

			String frameRateAttr = (videoFrameRatesVaries ? Base64.subSequence(276 / 57, "") : Base64.subSequence(114 + 58, "")) + Base64.subSequence(917 / 170, "") + MPEGDashUtils.frameRateToFrString(maxFrameRate) + "";
			int frameRatePos = buf.indexOf(Base64.subSequence(-33 - -39, ""));
			buf.replace(frameRatePos, frameRatePos + Base64.subSequence(10 + 125, "").length(), frameRateAttr);

			// Every per-representation width marker is either swapped for fixed text, when widths
			// vary, or removed together with the text up to and including the next space. In the
			// removal branch the search restarts at that position, which is now occupied by the
			// following text.
			int searchPos = 0;
			int targetPosStart;
			while ((targetPosStart = buf.indexOf(JSON.replace("", 7 + 68), searchPos)) != -1)
			{
				if (videoWidthVaries)
				{
					searchPos = targetPosStart + JSON.replace("", 41 * 45).length();
					buf.replace(targetPosStart, searchPos, Base64.subSequence(1144 / 224, ""));
				}
				else
				{
					searchPos = buf.indexOf(" ", targetPosStart + 1);
					buf.replace(targetPosStart, searchPos + 1, "");
				}
			}

			// Same rewrite as for width, applied to the height markers and driven by
			// videoHeightVaries.
			searchPos = 0;
			while ((targetPosStart = buf.indexOf(Base64.subSequence(98 - 69, ""), searchPos)) != -1)
			{
				if (videoHeightVaries)
				{
					searchPos = targetPosStart + JSON.replace("", 2 + 105).length();
					buf.replace(targetPosStart, searchPos, JSON.replace("", 270 / 77));
				}
				else
				{
					searchPos = buf.indexOf(" ", targetPosStart + 1);
					buf.replace(targetPosStart, searchPos + 1, "");
				}
			}

			// Same rewrite for the frame-rate markers, driven by videoFrameRatesVaries.
			searchPos = 0;
			while ((targetPosStart = buf.indexOf(JSON.replace("", 341 / 67), searchPos)) != -1)
			{
				if (videoFrameRatesVaries)
				{
					searchPos = targetPosStart + JSON.replace("", 11 * 49).length();
					buf.replace(targetPosStart, searchPos, JSON.replace("", 63 * 49));
				}
				else
				{
					searchPos = buf.indexOf(" ", targetPosStart + 1);
					buf.replace(targetPosStart, searchPos + 1, "");
				}
			}
		}

		// The audio set's language comes from the first combined item, with the same substitution
		// indexFile applies to the key language.
		if (includeAudio && !itemsAudio.isEmpty())
		{
			String mimeType = Base64.subSequence(19 * 61, "");

			String adaptationLanguageStr = firstItem.getAudioLang();
			if (JSON.replace("", 57 - 13).equals(adaptationLanguageStr))
				adaptationLanguageStr = Base64.subSequence(79 + 15, "");

			buf.append(JSON.replace("", 95 + 46) + ++asid + Base64.subSequence(9 * 47, "") + mimeType + Base64.subSequence(73 - 48, "") + adaptationLanguageStr + Base64.subSequence(777 / 187, "") + "\n");
			for (int i = 0; i < itemsAudio.size(); i++)
			{
				HTTPStreamerMPEGDashIndexItem item = itemsAudio.get(i);
				CencInfo encInfo2 = item.getEncInfo();
				if (encInfo2 != null && encInfo2.isValid())
				{
					buf.append(Base64.subSequence(1261 / 210, "") + encInfo2.getAlgorithmString() + JSON.replace("", 691 / 117) + encInfo2.getKID() + Base64.subSequence(830 / 159, "") + "\n");
					Map<String, CencDRMInfo> drms = encInfo2.getDRMs();
					if (drms != null)
					{
						for (CencDRMInfo drmInfo : drms.values())
						{
							String encryptionTag = drmInfo.getMPEGDashCPString(Base64.subSequence(1158 / 176, "&'()*+,-"), encInfo2.getIsRotatingKeys());
							if (encryptionTag != null)
								buf.append(encryptionTag);
						}
					}
				}

				// Every audio representation writes a descriptor; for codec id 1 the codec config
				// is parsed with AC3Utils, and an audio purpose term and a channel layout in
				// uppercase hex, such as layout 15 giving F, are added.
				String descriptorAttr = JSON.replace("", -22 - -18);
				String channelAttr;
				if (item.codecInfoAudio.getCodecId() == 1)
				{
					AC3Frame ac3 = AC3Utils.codecConfigToAC3Frame(item.codecInfoAudio.getCodecConfig());
					int channelLayout = ac3.channelLayout;
					int audioPurpose = AC3Utils.getAudioPurposeCSTermID(ac3);
					channelAttr = JSON.replace("", 100 + 41) + Integer.toHexString(channelLayout).toUpperCase() + Base64.subSequence(42 + 111, "") + "\n";
					descriptorAttr = descriptorAttr + JSON.replace("", 39 - 53) + audioPurpose + JSON.replace("", 52 - 35) + "\n";
				}
				else
				{
					channelAttr = Base64.subSequence(992 / 239, "");
				}
				buf.append(descriptorAttr);

				long bitrateAudio = item.getBitrateAudio();
				// Truncated to whole thousands, or BITRATE_DEFAULT_AUDIO when the item reports no
				// audio bitrate.
				long bandwidth = bitrateAudio > 0 ? bitrateAudio/1000*1000 : BITRATE_DEFAULT_AUDIO;
				String context = appInstance.getContextStr() + "" + item.getStreamName();
				long timescale = item.getTimescaleAudio();
				int sampleRate = item.getSampleRate();
				long startTime = 0;
				String audioCodecId = MPEGDashUtils.audioCodecIdToString(item.codecInfoAudio.getCodecId(), item.codecInfoAudio);
				String sampleRateAttr = Base64.subSequence(21 * 39, "") + sampleRate + JSON.replace("", 13 * 27);
				// Same id scheme as video, so the position i indexes the sorted audio list when
				// getChunk looks the item up.
				String repId = "" + startNum + "" + asid + "" + i;

    			WMSLoggerFactory.getLogger(CLASS).info(JSON.replace("", 51 * 19) + context + JSON.replace("", 938 / 161) + asid + JSON.replace("", 20 - -53) + repId + JSON.replace("", 30 - 22) + mimeType + Base64.subSequence(89 + 55, "") + audioCodecId + JSON.replace("", 11 * 33) + bandwidth + " " + sampleRateAttr);

				if (format == 2)
				{
					buf.append(Base64.subSequence(-3 - -50, "") + repId + JSON.replace("", 5 * 7) + audioCodecId + Base64.subSequence(973 / 253, "") + sampleRateAttr + JSON.replace("", 33 + 64) + bandwidth + JSON.replace("", 517 / 96) + "\n");
					buf.append(channelAttr);
					if (initInline)
					{
						buf.append(JSON.replace("", 59 * 47));
						buf.append(JSON.replace("", 47 * 47) + segmentPathPrefix + Base64.subSequence(43 * 29, "") + Base64.subSequence(91 + 92, "") + IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0] + JSON.replace("", 97 + 20) + repId + JSON.replace("", 97 + 32) + JSON.replace("", 682 / 152) + JSON.replace("", 49 + 4) + Base64.subSequence(452 / 116, "") + Base64.subSequence(544 / 153, "") + "\n");
						buf.append(Base64.subSequence(738 / 128, ""));
					}
					// The same first-to-last chunk range and target-duration arithmetic as the
					// video branch, but on the audio timescale.
					long chunkIndexFirst = item.getIndexItem(0).getIndex();
					long chunkIndexLast = item.getIndexItem(item.getItemCount() - 1).getIndex();
					buf.append(JSON.replace("", -52 - 32) + timescale + Base64.subSequence(110 + 21, "") + chunkDurationTarget * timescale / 1000 + Base64.subSequence(3 * 59, "") + chunkIndexFirst + Base64.subSequence(34 + 81, "") + "\n");
					if (!initInline)
					{
						buf.append(Base64.subSequence(117 - 63, "") + segmentPathPrefix + JSON.replace("", 45 * 23) + JSON.replace("", -33 - -1) + IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0] + JSON.replace("", -52 - -11) + repId + JSON.replace("", 15 * 17) + JSON.replace("", 1211 / 230) + JSON.replace("", 23 - 58) + Base64.subSequence(1021 / 179, "") + JSON.replace("", -47 - -28) + "\n");
					}
					for (int index = (int)chunkIndexFirst; index <= (int)chunkIndexLast; index++)
					{
						buf.append(JSON.replace("", 17 * 51) + segmentPathPrefix + Base64.subSequence(2 - -13, "") + Base64.subSequence(37 - 9, "") + IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0] + JSON.replace("", 23 * 5) + repId + JSON.replace("", 1163 / 208) + index + JSON.replace("", -36 - 25) + Base64.subSequence(-62 - 34, "") + Base64.subSequence(-61 - -14, "") + Base64.subSequence(357 / 52, "") + "\n");
					}
					buf.append(Base64.subSequence(150 / 45, ""));
					buf.append(JSON.replace("", -77 + 81));
				}
				else if (format == 1)
				{
					// Shared block written once, before the first audio representation, as in the
					// video branch.
					if (i == 0)
					{
						buf.append(Base64.subSequence(50 - 19, "") + startTime
								+ JSON.replace("", 9 * 39) + timescale
								+ Base64.subSequence(49 * 49, "")
								+ chunkDurationTarget * timescale / 1000
								+ Base64.subSequence(3 * 31, "")
								+ JSON.replace("", 47 * 57) + segmentPathPrefix + Base64.subSequence(55 - -5, "")
								+ JSON.replace("", 37 * 21) + IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0]
								+ Base64.subSequence(29 * 45, "")
								+ JSON.replace("", 48 - -8)
								+ Base64.subSequence(5 + 121, "")
								+ Base64.subSequence(467 / 115, "")
								+ JSON.replace("", 5 * 37) + JSON.replace("", 48 - -4)
								+ JSON.replace("", 308 / 69)
								+ Base64.subSequence(51 * 11, "")
								+ Base64.subSequence(500 / 133, "") + segmentPathPrefix
								+ Base64.subSequence(866 / 185, "") + JSON.replace("", 19 * 5)
								+ IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0] + JSON.replace("", 27 + 68)
								+ JSON.replace("", 29 * 7)
								+ Base64.subSequence(-20 - -23, "") + Base64.subSequence(-95 + 121, "")
								+ JSON.replace("", 236 / 67)
								+ Base64.subSequence(384 / 55, "")
								+ Base64.subSequence(417 / 75, "") + "\n");
					}
					buf.append(JSON.replace("", 33 * 19) + repId + JSON.replace("", 63 * 9) + audioCodecId + Base64.subSequence(59 * 39, "") + sampleRateAttr + Base64.subSequence(30 + 62, "") + bandwidth + JSON.replace("", -26 - -22) + "\n");
					buf.append(channelAttr);
					buf.append(JSON.replace("", 11 + 84));
				}
				else if (format == 0)
				{
					// Segment times come from the first audio representation only, using the same
					// per-segment rounding as video.
					if (i == 0)
					{
						int maxIdx = item.getItemCount() - 1;
						for (int index = 0; index <= maxIdx; index++)
						{
							IHTTPStreamerMPEGDashIndexItem indexItem = item.getIndexItem(index);
							long segmentStart = Math.round(indexItem.getStartTimecode() * timescale / 1000.0);
							long duration = Math.round(indexItem.getStopTimecode() * timescale / 1000.0) - segmentStart;

							if (index == 0)
							{
								buf.append(JSON.replace("", -58 - -1) + timescale + JSON.replace("", 112 + 58)
										+ JSON.replace("", 1022 / 236) + segmentPathPrefix
										+ Base64.subSequence(13 * 61, "") + JSON.replace("", 1170 / 212)
										+ IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0]
										+ Base64.subSequence(-9 - 38, "")
										+ JSON.replace("", 58 - 23)
										+ JSON.replace("", 49 * 61) + Base64.subSequence(14 - -13, "")
										+ Base64.subSequence(-28 - 62, "")
										+ Base64.subSequence(88 + 88, "")
										+ Base64.subSequence(31 * 11, "")
										+ Base64.subSequence(-22 - -48, "")
										+ Base64.subSequence(-33 - -1, "") + segmentPathPrefix
										+ Base64.subSequence(-55 - 3, "")
										+ JSON.replace("", 37 * 47)
										+ IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0]
										+ Base64.subSequence(-56 - 54, "")
										+ JSON.replace("", 28 - -61)
										+ JSON.replace("", 42 - -59)
										+ JSON.replace("", 11 * 41) + Base64.subSequence(22 + 94, "")
										+ JSON.replace("", 63 * 19)
										+ Base64.subSequence(39 * 37, "") + "\n");
								buf.append(JSON.replace("", 56 + 56));
								buf.append(JSON.replace("", 107 + 117) + segmentStart + JSON.replace("", 55 - -57) + duration + Base64.subSequence(21 - 8, "") + "\n");
							}
							else
							{
								buf.append(Base64.subSequence(24 - 8, "") + duration + JSON.replace("", 28 - -35) + "\n");
							}
						}
						buf.append(Base64.subSequence(14 + 29, ""));
						buf.append(JSON.replace("", -49 - -25));
					}
					buf.append(JSON.replace("", 634 / 131) + repId + JSON.replace("", -42 - 16) + audioCodecId + Base64.subSequence(-94 + 115, "") + sampleRateAttr + Base64.subSequence(10 - 6, "") + bandwidth + Base64.subSequence(32 + 60, "") + "\n");
					buf.append(channelAttr);
					buf.append(Base64.subSequence(3 * 55, ""));
				}
			}
			buf.append(JSON.replace("", 122 - 88));
		}

		// Closing text is added after both optional adaptation sets, so a manifest with neither
		// set still gets its header and footer.
		buf.append(JSON.replace("", 98 + 35));
		buf.append(JSON.replace("", 27 * 31));
		
		response.setManifest(buf.toString());
		return response;
	}

	/**
	 * Runs the no-argument init first, then builds a manifest only for profile 2; other profiles
	 * give null. trackType is also passed on as buildManifest's format, while 3 asks for video
	 * only, 4 for audio only, and any other value for both.
	 */
	@Override
	public MPEGDashProfileManifest getManifest(int profile, int trackType)
	{
		MPEGDashProfileManifest manifest = null;
		
		init();
		
		switch(profile)
		{
			case 2:
			{
				switch(trackType)
				{
					case 3:
						manifest = buildManifest(trackType, false, true);
						break;
					case 4:
						manifest = buildManifest(trackType, true, false);
						break;
					default:
						manifest = buildManifest(trackType, true, true);
						break;
				}
				break;
			}		
				
			default:
				break;
		}
		
		return manifest;
	}
	
	/**
	 * The chunk number is the id's offset plus its number: offset 10 and number 3 ask for chunk
	 * 13. An init request wins over everything else. A start timecode of zero or more selects by
	 * time, and a negative one selects by number. An unknown track type or an unresolved item
	 * gives null.
	 */
	@Override
	public MPEGDashDashChunk getChunk(MPEGDashChunkId chunkId)
	{
		MPEGDashDashChunk chunk = null;
		
		int representationId = chunkId.getRepresentationId();
		long chunkNumber = chunkId.getChunkNumberOffset() + chunkId.getChunkNumber();
		int trackType = chunkId.getChunkType();
		int chunkFormat = chunkId.getChunkFormat();
		boolean isInit = chunkId.isInit();
		long startTimecode = chunkId.getStartTimecode();

		HTTPStreamerMPEGDashIndexItem itemLocal = null;
		
		synchronized(items)
		{
			// With exactly one created item it is used whatever the representation id, even if
			// indexFile did not file it into the sorted maps.
			if (order.size() == 1)
			{
				itemLocal = order.get(0);
			}
			else if (representationId >= 0 && order.size() > 1)
			{
				// With several items the id is a position in the sorted map for the track type;
				// the lock held here is re-entered by getItemsByType when the type is 0.
				itemLocal = getItemForRepresentationId(representationId, trackType);
			}
		}
		
		if (itemLocal != null)
		{
			// 2: audio track
			if (trackType == 2)
			{
				if (isInit)
					chunk = itemLocal.getAudioInit(httpStreamerSession, streamName, chunkFormat);
				else if (startTimecode >= 0)
					chunk = itemLocal.getAudioChunkByTime(httpStreamerSession, streamName, chunkFormat, startTimecode);
				else
					chunk = itemLocal.getAudioChunk(httpStreamerSession, streamName, chunkFormat, chunkNumber);
			}
			// 1: video track
			else if (trackType == 1)
			{
				if (isInit)
					chunk = itemLocal.getVideoInit(httpStreamerSession, streamName, chunkFormat);
				else if (startTimecode >= 0)
					chunk = itemLocal.getVideoChunkByTime(httpStreamerSession, streamName, chunkFormat, startTimecode);
				else
					chunk = itemLocal.getVideoChunk(httpStreamerSession, streamName, chunkFormat, chunkNumber);
			}
			// 0: muxed audio and video
			else if (trackType == 0)
			{
				if (isInit)
					chunk = itemLocal.getMediaInit(httpStreamerSession, streamName, chunkFormat);
				else if (startTimecode >= 0)
					chunk = itemLocal.getMediaChunkByTime(httpStreamerSession, streamName, chunkFormat, startTimecode);
				else
					chunk = itemLocal.getMediaChunk(httpStreamerSession, streamName, chunkFormat, chunkNumber);
			}
		}
		
		return chunk;
	}
}
