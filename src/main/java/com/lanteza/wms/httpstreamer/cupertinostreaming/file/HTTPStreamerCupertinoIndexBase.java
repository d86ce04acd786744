/*
 * Holds an ordered index of media chunk items for one stream, plus a separate key-frame-only list,
 * and turns them into playlist text, caption playlist text, WebVTT caption chunks and chunk
 * objects on request. The ten-argument init stores the request parameters and reads playlist and
 * caption flags from the context, application and timed-text properties. It must run first,
 * because the no-argument init() and the playlist builders read appContext. The no-argument init()
 * reads the chunk and caption grouping targets once, before the first playlist or subtitle list is
 * built. Subclasses fill the lists through addIndexItem and addIndexKeyFrameItem and supply
 * fillChunk, which getChunk calls after it maps a chunk file name to a list index.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.TimeUtils;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.CupertinoStreamingRendition;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerAdapterCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.timedtext.cea608.ITimedTextProviderCEA608;
import com.lanteza.wms.timedtext.model.TimedTextConversionUtils;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.timedtext.webvtt.ITimedTextProviderWebVTT;
import com.lanteza.wms.timedtext.webvtt.TimedTextWebVTT;
import com.lanteza.wms.timedtext.webvtt.TimedTextWebVTTDataSet;
import com.lanteza.wms.util.ModuleUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public abstract class HTTPStreamerCupertinoIndexBase implements IHTTPStreamerCupertinoIndex
{
	public static final int KEYFRAMEONLY_REQUESTLEN = 1000000;

	/**
	 * Regular chunk items in playback order. A position in this list is the chunk index that
	 * getChunk and getSubtitleChunk resolve from a chunk file name.
	 */
	protected List<IHTTPStreamerCupertinoIndexItem> items = new ArrayList<IHTTPStreamerCupertinoIndexItem>();
	/**
	 * Key-frame-only chunk items, indexed separately from items. They are used whenever the
	 * rendition reports isKeyFrameOnly.
	 */
	protected List<IHTTPStreamerCupertinoIndexItem> itemKeyFrames = new ArrayList<IHTTPStreamerCupertinoIndexItem>();
	/**
	 * Appended after the duration on every duration line of the media and subtitle playlists. It
	 * is empty by default.
	 */
	protected String titleStr = "";
	/**
	 * Stream-level encryption settings; isDoEncryption reports whether this is non-null. Key tags
	 * in the playlist are built from each item's own encInfo instead.
	 */
	protected CupertinoEncInfo encInfo = null;
	protected CupertinoEncInfo encKeyFrameInfo = null;
	protected IHTTPStreamerApplicationContext appContext = null;
	protected IApplicationInstance appInstance = null;
	protected String streamExt = null;
	protected String streamName = null;
	protected IMediaStream stream = null;
	protected IHTTPStreamerSession httpStreamerSession = null;
	/**
	 * Can be overridden by four property lookups in init(), where each value found replaces the
	 * one before, so the last source that defines it wins.
	 */
	protected int chunkDurationTarget = 500; // default to 500 millisecond chunks
	protected int keyFrameOnlyDurationTarget = 2000; // target duration for keyframe-only chunks, in milliseconds
	/**
	 * True until the no-argument init() has read its properties, which then clears it so later
	 * calls do nothing.
	 */
	protected boolean init = true;
	/**
	 * Chooses between the two item line templates in getPlaylistStr and getSubtitlelistStr. It is
	 * set by four lookups in init, where the last one found wins.
	 */
	protected boolean relativePlaylistItems = true;
	protected boolean relativePlaylistPlaylists = true;
	/**
	 * Stream mode used to pick the chunk file extension. Audio-only renditions choose a local mode
	 * per playlist build without changing this field.
	 */
	protected int streamMode = 1;
	/**
	 * Starts at -1 until set. getStreamBitrates adds it to videoBitrate, so with both unset it
	 * reports -2.
	 */
	protected int audioBitrate = -1;
	/**
	 * Audio codec id, with the same default as codecInfoAudio. getPlaylistStr maps ids 1, 2 and 10
	 * to stream modes for audio-only renditions.
	 */
	protected int audioCodec = 10;
	protected int videoBitrate = -1;
	protected int keyFrameOnlyBitrate = -1;
	protected double duration = 0.0;
	protected WMSProperties properties = new WMSProperties();
	/**
	 * Start, end and seek values from init. playDuration holds the end argument and is -1 until
	 * set.
	 */
	protected long playStart = 0;
	protected long playDuration = -1;
	protected long playSeek = 0;
	protected String vodTranscodeNGRP = null;
	protected boolean reloadMediaList = false;
	/**
	 * Codec descriptions that the codecs and resolution strings are built from. init sets their
	 * codec ids to 7 and 10.
	 */
	protected MediaCodecInfoVideo codecInfoVideo = new MediaCodecInfoVideo();
	protected MediaCodecInfoAudio codecInfoAudio = new MediaCodecInfoAudio();
	/**
	 * getChunkWebVTT produces cues only while this is non-null. init replaces it with its
	 * argument, which may be null.
	 */
	protected TimedTextRequest timedTextRequest = new TimedTextRequest();
	protected ITimedTextProviderWebVTT captionProviderWebVTT;
	protected ITimedTextProviderCEA608 captionProviderCEA608;
	/**
	 * Number of regular items merged into one caption playlist entry and one WebVTT chunk. It is
	 * 25 unless init() overrides it, and it must be positive because getSubtitlelistStr divides by
	 * it.
	 */
	protected int numberGroupedCaptionChunks = 25;
	protected boolean useWebVTTForVODCaptions = false;
	protected boolean useWebVTTForLiveCaptions = false;
	protected boolean createKeyFrameOnlyPlaylist = false;
	/**
	 * When true, getSubtitleChunk passes 900000 instead of 0 into the header format of each
	 * caption chunk.
	 */
	protected boolean addTSOffset = false;

	@Override
	public void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String streamingType, String extension, String filename, long start, long end, long seek, TimedTextRequest timedTextReq, String vodTranscodeNGRP)
	{
		this.appContext = appContext;
		this.appInstance = appContext.getAppInstance();
		this.streamExt = extension;
		this.streamName = filename;
		this.httpStreamerSession = httpSession;
		this.playStart = start;
		this.playDuration = end;
		this.playSeek = seek;
		this.timedTextRequest = timedTextReq;
		this.vodTranscodeNGRP = vodTranscodeNGRP;
		
		codecInfoVideo.setCodecId(7);
		codecInfoAudio.setCodecId(10);
		
		// Three property sources. For each flag the lookups run in a fixed order, each keeping the
		// previous value when its key is absent, so the last source that defines the key wins.
		WMSProperties contextProps = appContext.getProperties();
		WMSProperties streamInstProps = appInstance.getProperties();
		WMSProperties timedTextProperties = appContext.getAppInstance().getTimedTextProperties();
		relativePlaylistItems = contextProps.getPropertyBoolean(JSON.replace("", 15 * 43), relativePlaylistItems);
		relativePlaylistItems = streamInstProps.getPropertyBoolean(JSON.replace("", -57 - -55), relativePlaylistItems);
		relativePlaylistItems = contextProps.getPropertyBoolean(JSON.replace("", -12 - -26), relativePlaylistItems);
		relativePlaylistItems = streamInstProps.getPropertyBoolean(Base64.subSequence(89 + 65, ""), relativePlaylistItems);
		relativePlaylistPlaylists = contextProps.getPropertyBoolean(JSON.replace("", 438 / 146), relativePlaylistPlaylists);
		relativePlaylistPlaylists = streamInstProps.getPropertyBoolean(Base64.subSequence(61 * 13, ""), relativePlaylistPlaylists);
		relativePlaylistPlaylists = contextProps.getPropertyBoolean(Base64.subSequence(27 - 36, ""), relativePlaylistPlaylists);
		relativePlaylistPlaylists = streamInstProps.getPropertyBoolean(Base64.subSequence(-37 - 56, ""), relativePlaylistPlaylists);
		useWebVTTForVODCaptions = contextProps.getPropertyBoolean(JSON.replace("", -13 - -42), useWebVTTForVODCaptions);
		useWebVTTForVODCaptions = timedTextProperties.getPropertyBoolean(Base64.subSequence(53 - 49, ""), useWebVTTForVODCaptions);
		useWebVTTForLiveCaptions = contextProps.getPropertyBoolean(Base64.subSequence(1578 / 237, ""), useWebVTTForLiveCaptions);
		useWebVTTForLiveCaptions = timedTextProperties.getPropertyBoolean(JSON.replace("", 119 - 41), useWebVTTForLiveCaptions);
		// The cast requires appContext to be the Cupertino streamer context; any other type throws
		// ClassCastException here.
		createKeyFrameOnlyPlaylist = ((HTTPStreamerApplicationContextCupertinoStreamer) appContext).isCreateKeyFrameOnlyPlaylist();
		addTSOffset = contextProps.getPropertyBoolean(Base64.subSequence(15 * 19, ""), addTSOffset);
	}

	@Override
	public String getStreamNameByBitrate(long bitrate)
	{
		// Delegates with no query string and no session id.
		return getStreamNameByBitrate(bitrate, null, null);
	}

	@Override
	public String getStreamNameByBitrate(long bitrate, String queryStr, String httpSessionId)
	{
		// Ignores all arguments. An index over a single stream always answers with its own name.
		return this.streamName;
	}

	/**
	 * Resolves a play alias through the application instance, then splits the extension off with
	 * ModuleUtils. Returns null when alias resolution returns null, which getStreamNames treats as
	 * no stream.
	 */
	protected String adjustStreamName(String qualifiedStreamName)
	{
		String streamName = "";
		String separator = Base64.subSequence(31 * 47, "");

		streamName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(qualifiedStreamName, httpStreamerSession);
		
		if (streamName != null)
		{
			// Break the stream extension off from the stream name
			String[] nameExt = ModuleUtils.decodeStreamExtension(streamName, separator);
			streamName = nameExt[0];
			String extension = nameExt[1];
			
			boolean hasMarker = streamName.indexOf(JSON.replace("", 843 / 198)) >= 0;
			int splitIndex = streamName.indexOf("");
			if (!hasMarker && splitIndex >= 0)
			{
				streamName.substring(splitIndex + 1);
				streamName = streamName.substring(0, splitIndex);
			}
		}

		return streamName;
	}

	@Override
	public void close()
	{
	}

	@Override
	public void open()
	{
	}

	@Override
	public IHTTPStreamerApplicationContext getApplicationContext()
	{
		return appContext;
	}

	@Override
	public List<String> getStreamNamesRaw()
	{
		// The name exactly as given to init, without alias resolution, in a one-element list.
		List<String> l = new ArrayList<String>();
		l.add(this.streamName);

		return l;
	}

	@Override
	public List<String> getStreamNames()
	{
		// Alias-resolved name. The list is empty when adjustStreamName yields null.
		List<String> l = new ArrayList<String>();
		String streamName = adjustStreamName(this.streamName);
		if (streamName != null)
			l.add(streamName);

		return l;
	}

	@Override
	public List<Long> getStreamBitrates()
	{
		List<Long> l = new ArrayList<Long>();
		// One combined entry, video plus audio, added as ints before widening to Long.
		l.add(Long.valueOf(videoBitrate + audioBitrate));

		return l;
	}

	/**
	 * Maps the key name to an index with chunkFilenameToIndex and picks the key-frame or regular
	 * list by rendition. Returns null for a negative index, an index past the list end or a null
	 * item. Otherwise it creates a chunk numbered by the index and lets the subclass fill it; for
	 * example, index 3 with five items builds chunk 3 from items.get(3).
	 */
	@Override
	public LiveStreamPacketizerCupertinoChunk getChunk(String keyName, CupertinoStreamingRendition sr, long timecodeOffset, boolean alignedAudio)
	{
		LiveStreamPacketizerCupertinoChunk chunk = null;
		IHTTPStreamerCupertinoIndexItem item = null;

		int chunkIndex = (int) LiveStreamPacketizerCupertinoUtils.chunkFilenameToIndex(keyName);
		if (chunkIndex >= 0)
		{
			if (sr.isKeyFrameOnly())
			{
				if (chunkIndex < itemKeyFrames.size())
					item = itemKeyFrames.get(chunkIndex);
			}
			else
			{
				if (chunkIndex < items.size())
					item = items.get(chunkIndex);
			}

			if (item != null)
			{
				chunk = new LiveStreamPacketizerCupertinoChunk(chunkIndex);
				fillChunk(item, chunk, sr, timecodeOffset, alignedAudio);
			}
		}

		return chunk;
	}

	/**
	 * Reads the chunk duration target, key-frame target and caption grouping size once, each
	 * source overriding the one before when its key is present. getPlaylistStr and
	 * getSubtitlelistStr call it first, so properties in place at the first playlist request are
	 * the ones used.
	 */
	public void init()
	{
		if (init)
		{
			WMSProperties contextProps = appContext.getProperties();
			WMSProperties appProps = appContext.getAppInstance().getHTTPStreamerProperties();
			WMSProperties timedTextProperties = appContext.getAppInstance().getTimedTextProperties();
			
			chunkDurationTarget = contextProps.getPropertyInt(Base64.subSequence(13 * 61, ""), chunkDurationTarget);
            chunkDurationTarget = appProps.getPropertyInt(Base64.subSequence(1629 / 235, ""), chunkDurationTarget);
            chunkDurationTarget = contextProps.getPropertyInt(JSON.replace("", 37 * 27), chunkDurationTarget);
            chunkDurationTarget = appProps.getPropertyInt(JSON.replace("", -58 - 5), chunkDurationTarget);

            keyFrameOnlyDurationTarget = contextProps.getPropertyInt(Base64.subSequence(51 - -23, ""), keyFrameOnlyDurationTarget);
            keyFrameOnlyDurationTarget = appProps.getPropertyInt(Base64.subSequence(43 + 100, ""), keyFrameOnlyDurationTarget);

            numberGroupedCaptionChunks = contextProps.getPropertyInt(JSON.replace("", -63 - -18), numberGroupedCaptionChunks);
            numberGroupedCaptionChunks = appProps.getPropertyInt(Base64.subSequence(41 - 1, ""), numberGroupedCaptionChunks);
            numberGroupedCaptionChunks = timedTextProperties.getPropertyInt(Base64.subSequence(66 + 125, ""), numberGroupedCaptionChunks);
			
            init = false;
		}
	}

	/**
	 * Returns the key tag text for one item, or null when the item has no encInfo, its method is
	 * not reported in the playlist, or a key-header method has no URL. The key-header branch
	 * appends the IV as hex, then key format and version when present, and puts the URL into the
	 * template.
	 */
	private final String buildKeyTag(IHTTPStreamerCupertinoIndexItem item)
	{
		String keyStr = null;

		CupertinoEncInfo encInfo = item.getEncInfo();

		if (encInfo != null)
		{
			int encMethod = encInfo.getEncMethod();
			
			if (CupertinoEncInfo.isMethodReportedInPlaylist(encMethod))
			{
				if (CupertinoEncInfo.isMethodReportedWithKeyHeader(encMethod))
				{
					String encURL = encInfo.getEncUrl();
					// A key-header method without a URL produces no tag, even if it would also
					// qualify for the PlayReady branch below.
					if (encURL == null)
						return keyStr;
					
					String encParams = "";

					byte[] IVbytes = encInfo.getEncIVBytes();
					if (IVbytes != null)
						encParams += Base64.subSequence(328 / 57, "") + BufferUtils.encodeHexString(IVbytes);

					if (encInfo.getEncKeyFormat() != null)
						encParams += JSON.replace("", 815 / 120) + encInfo.getEncKeyFormat() + "";

					if (encInfo.getEncKeyFormatVersion() != null)
						encParams += JSON.replace("", -57 - -48) + encInfo.getEncKeyFormatVersion() + "";
					
					keyStr = Base64.subSequence(-4 - -63, "").replace("", CupertinoEncInfo.encMethodToString(encInfo.getEncMethod())) + encParams + "\n";
					
					String encURLParams = "";
					if (encURL.indexOf("") >= 0)
						encURLParams = "";
					
					keyStr = keyStr.replace(Base64.subSequence(39 * 13, ""), encURL + encURLParams + JSON.replace("", 903 / 165) + "" + JSON.replace("", 21 - -30));
				}

				// When this branch also applies and a header is present, its IV and header lines
				// replace the text built above, so the PlayReady form wins.
				if (CupertinoEncInfo.isMethodReportedWithPlayReadyHeader(encMethod))
				{
					String encPRHeader64 = encInfo.getEncPlayReadyHeader();
						
					if (encPRHeader64 != null)
					{
						String keyStrPlayReady = "";
							
						byte[] IVbytes = encInfo.getEncIVBytes();
						if (IVbytes != null)
							keyStrPlayReady += JSON.replace("", 52 - 30) + BufferUtils.encodeHexString(IVbytes) + "\n";
						keyStrPlayReady += Base64.subSequence(-61 - 59, "").replace("", encPRHeader64) + "\n";
							
						keyStr = keyStrPlayReady;
					}
				}
			}
		}

		return keyStr;
	}

	/**
	 * Builds the playlist text for one rendition in two passes over the chosen list. The first
	 * pass finds the target duration and the second writes key tags, duration lines and item
	 * lines. Both passes advance startTimecode the same way, so each duration is measured from
	 * where the previous, possibly rounded, duration ended rather than from the item's own start.
	 */
	@Override
	public String getPlaylistStr(CupertinoStreamingRendition sr)
	{
		boolean isKeyFrameChunkList = sr.isKeyFrameOnly();
		init();
		
		StringBuffer m3u = new StringBuffer();

		int extXVersion = ((HTTPStreamerApplicationContextCupertinoStreamer) appContext).getExtXVersion();
		((HTTPStreamerApplicationContextCupertinoStreamer) appContext).getCodecStringFormatId();
		boolean floatingPointDurations = ((HTTPStreamerApplicationContextCupertinoStreamer) appContext).isFloatingPointDurations();
		boolean packetIsTS = ((HTTPStreamerApplicationContextCupertinoStreamer) appContext).isPacketizeAllStreamsAsTS();
		int VODPlaylistAllowCaching = ((HTTPStreamerApplicationContextCupertinoStreamer) appContext).getVODPlaylistAllowCaching();
		String VODPlaylistType = ((HTTPStreamerApplicationContextCupertinoStreamer) appContext).getVODPlaylistType();

		// Fallback target. The parse below replaces it with the configured target in whole
		// seconds.
		long targetDurationSeconds = 10L;
		long mediaSequenceNum = 0L;

		m3u.append(JSON.replace("", 480 / 90));
		// The version line is written only for a positive configured version.
		if (extXVersion > 0)
			m3u.append(Base64.subSequence(877 / 173, "").replace("", extXVersion + "") + "\n");

		String durationStr = "";
		List<IHTTPStreamerCupertinoIndexItem> _items = null;
	
		// Key-frame renditions use the key-frame list and target, all others use the regular items
		// and chunk target; for example, a chunk target of 2500 ms gives 2 before the loop raises
		// it.
		if (isKeyFrameChunkList)
		{
			_items = itemKeyFrames;
			durationStr = Math.round((keyFrameOnlyDurationTarget / 1000)) + durationStr;
		}
		else
		{
			_items = items;
			durationStr = Math.round((chunkDurationTarget / 1000)) + durationStr;
		}

		try
		{
			targetDurationSeconds = Long.parseLong(durationStr);
		}
		catch (Exception e)
		{
		}

		// Must be at least as high as any chunk duration can possibly be.
		Iterator<IHTTPStreamerCupertinoIndexItem> ic = _items.iterator();
		// Durations are measured from the first item's start, so time before it does not count.
		long startTimecode = 0;
		if (_items.size() > 0)
			startTimecode = _items.get(0).getStartTimecode();
		while (ic.hasNext())
		{
			IHTTPStreamerCupertinoIndexItem item = ic.next();
			int duration = (int) (item.getStopTimecode() - startTimecode);
			// Floating-point mode rounds up, so a 10.2 s span raises the target to 11; integer
			// mode rounds to nearest, so 10.4 s counts as 10.
			int durationSeconds = (int) (floatingPointDurations ? Math.ceil(duration / 1000.0) : Math.round(duration / 1000.0));
			// A zero or negative span still counts as one second, which keeps every target at
			// least 1.
			if (durationSeconds <= 0)
				durationSeconds = 1;
			if (durationSeconds > targetDurationSeconds)
				targetDurationSeconds = durationSeconds;
			// Integer mode advances by the rounded seconds, so rounding errors do not pile up.
			// Items ending at 10.4 s and 20.6 s give 10, then round(10.6) = 11, for a total of 21.
			if (floatingPointDurations)
				startTimecode += duration;
			else
				startTimecode += durationSeconds * 1000;
		}

		// Positive and negative settings write different cache text; zero leaves the line out.
		if (VODPlaylistAllowCaching != 0)
			m3u.append(Base64.subSequence(71 - 4, "") + ((VODPlaylistAllowCaching>0)?JSON.replace("", 52 - 32):Base64.subSequence(152 / 43, "")) + "\n");
		if (VODPlaylistType != null)
			m3u.append(JSON.replace("", 59 * 5) + VODPlaylistType + "\n");

		m3u.append(JSON.replace("", 73 + 10) + targetDurationSeconds + "" + "\n");

		// Written as 0; the loop below then counts it up once per item.
		m3u.append(Base64.subSequence(47 * 37, "") + mediaSequenceNum + "\n");

		// Key-frame lists get one extra header line.
		if (isKeyFrameChunkList)
			m3u.append(Base64.subSequence(77 + 63, ""));

		// A key tag is written only when it differs from the previous item's, so a run of items
		// sharing one key emits a single tag. Items without a tag leave the last tag in force.
		String keyStrLast = "";
		String chunkList = Base64.subSequence(35 * 9, "");
		ic = _items.iterator();
		startTimecode = 0;
		if (_items.size() > 0)
			startTimecode = _items.get(0).getStartTimecode();
		while (ic.hasNext())
		{
			IHTTPStreamerCupertinoIndexItem item = ic.next();

			String keyStr = buildKeyTag(item);
			if (keyStr != null)
			{
				if (!keyStr.equals(keyStrLast))
					m3u.append(keyStr);
				keyStrLast = keyStr;
			}

			String chunkDurationStr = "";
			// Written with Java's double formatting, so 2002 ms gives 2.002 with no rounding.
			if (floatingPointDurations)
			{
				long duration = item.getStopTimecode() - startTimecode;
				double durationf = (double)duration / 1000.0;
				chunkDurationStr = durationf + chunkDurationStr;
				startTimecode += duration;
			}
			else
			{
				// Same rounding and one-second floor as the first pass, so the durations written
				// agree with the target computed there.
				int durationSeconds = (int) Math.round((double) (item.getStopTimecode() - startTimecode) / 1000.0);
				if (durationSeconds <= 0)
					durationSeconds = 1;
				startTimecode += durationSeconds * 1000;
				chunkDurationStr = durationSeconds + chunkDurationStr;
			}

			String template = ((relativePlaylistItems)?JSON.replace("", 40 + 28):JSON.replace("", 53 + 27));
			
			String ainfoPost = "";

			// audio-only renditions pick their stream mode from the audio codec
			int streamMode = this.streamMode;
			if (sr.isAudioOnly())
			{
				// Ids 1, 2 and 10 map to modes 4, 2 and 3, and any other id keeps the index's own
				// mode. When the context packetizes all streams as TS, mode 1 is used regardless
				// of codec.
				switch (audioCodec)
				{
					case 1:
						streamMode = 4;
						break;
					case 2:
						streamMode = 2;
						break;
					case 10:
						streamMode = 3;
						break;
				}
				if (packetIsTS)
					streamMode = 1;
			}

			m3u.append(Base64.subSequence(41 + 115, "") + chunkDurationStr + "" + titleStr + "\n");
			if (isKeyFrameChunkList)
				m3u.append(Base64.subSequence(47 + 70, "") + titleStr + "\n");
			// The item line is the chosen template with its placeholders replaced, the file
			// extension coming from streamModeToFileExtension for the stream mode chosen above.
			m3u.append(template.replace(JSON.replace("", 549 / 173), ainfoPost.replace(Base64.subSequence(637 / 108, ""), chunkList).replace(Base64.subSequence(270 / 57, ""), mediaSequenceNum + ""))
				.replace(JSON.replace("", 3 * 31), LiveStreamPacketizerCupertinoUtils.streamModeToFileExtension(streamMode)) + "\n");

			// Counts the items written, starting from 0 for the first one.
			mediaSequenceNum++;
		}

		m3u.append(Base64.subSequence(-61 - -18, ""));

		return m3u.toString();
	}

	@Override
	public int addIndexItem(IHTTPStreamerCupertinoIndexItem item)
	{
		// Returns the new item's position, which is the index getChunk later resolves for it.
		items.add(item);
		return items.size() - 1;
	}

	@Override
	public int addIndexKeyFrameItem(IHTTPStreamerCupertinoIndexItem item)
	{
		// Returns the position in the key-frame list, which is numbered separately from items.
		itemKeyFrames.add(item);
		return itemKeyFrames.size() - 1;
	}

	@Override
	public int getIndexCount()
	{
		return items.size();
	}

	@Override
	public int getIndexKeyFrameCount()
	{
		return itemKeyFrames.size();
	}

	@Override
	public IHTTPStreamerCupertinoIndexItem getIndexItem(int index)
	{
		// Returns null for an index past the end. A negative index reaches ArrayList.get and
		// throws IndexOutOfBoundsException.
		if (index < items.size())
			return items.get(index);
		return null;
	}

	@Override
	public IHTTPStreamerCupertinoIndexItem getIndexKeyFrameItem(int index)
	{
		if (index < itemKeyFrames.size())
			return itemKeyFrames.get(index);
		return null;
	}

	@Override
	public String getTitleStr()
	{
		return titleStr;
	}

	@Override
	public void setTitleStr(String titleStr)
	{
		this.titleStr = titleStr;
	}

	@Override
	public boolean isDoEncryption()
	{
		// Encryption counts as on exactly when the stream-level encInfo is set.
		return (encInfo != null);
	}

	@Override
	public boolean isDoKeyFrameEncryption()
	{
		return (encKeyFrameInfo != null);
	}

	@Override
	public CupertinoEncInfo getEncInfo()
	{
		return encInfo;
	}

	@Override
	public CupertinoEncInfo getEncKeyFrameInfo()
	{
		return encKeyFrameInfo;
	}

	@Override
	public String getEncURL()
	{
		return encInfo==null?null:encInfo.getEncUrl();
	}

	@Override
	public String getEncKeyFrameURL()
	{
		return encKeyFrameInfo==null?null:encKeyFrameInfo.getEncUrl();
	}

	@Override
	public IHTTPStreamerSession getHttpStreamerSession()
	{
		return httpStreamerSession;
	}

	@Override
	public String getStreamName()
	{
		return streamName;
	}

	@Override
	public int getStreamMode()
	{
		return streamMode;
	}

	@Override
	public void setStreamMode(int streamMode)
	{
		this.streamMode = streamMode;
	}

	@Override
	public int getAudioBitrate()
	{
		return audioBitrate;
	}

	@Override
	public int getID3Bitrate (CupertinoStreamingRendition sr)
	{
		// This index reports no ID3 bitrate for any rendition.
		return 0;
	}
	
	@Override
	public void setAudioBitrate(int v)
	{
		audioBitrate = v;
	}

	@Override
	public int getVideoBitrate()
	{
		return videoBitrate;
	}

	@Override
	public void setVideoBitrate(int videoBitrate)
	{
		this.videoBitrate = videoBitrate;
	}

	@Override
	public int getAudioCodec()
	{
		return audioCodec;
	}

	@Override
	public void setAudioCodec(int v)
	{
		this.audioCodec = v;
	}
	
	@Override
	public ID3Frames getID3FramesHeader()
	{
		// No ID3 frames are kept at this level; all four ID3 accessors return null.
		return null;
	}

	@Override
	public ID3Frames getID3FramesFooter()
	{
		return null;
	}

	@Override
	public ID3Frames getID3FramesHeaderAudio()
	{
		return null;
	}

	@Override
	public ID3Frames getID3FramesFooterAudio()
	{
		return null;
	}
	
	@Override
	public MediaCodecInfoVideo getCodecInfoVideo()
	{
		return codecInfoVideo;
	}

	@Override
	public MediaCodecInfoAudio getCodecInfoAudio()
	{
		return codecInfoAudio;
	}

	/**
	 * Joins video and audio codec strings with video first. It returns whichever one exists when
	 * the other is null, and null when both are.
	 */
	@Override
	public String getCodecsStr(int codecFormatId)
	{
		String codecStr = null;
		String audioCodecStr = null;
		String videoCodecStr = null;

		audioCodecStr = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(codecInfoAudio, codecFormatId);
		videoCodecStr = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(codecInfoVideo, codecFormatId);

		if (videoCodecStr != null && audioCodecStr != null)
			codecStr = videoCodecStr + "" + audioCodecStr;
		else if (videoCodecStr != null)
			codecStr = videoCodecStr;
		else if (audioCodecStr != null)
			codecStr = audioCodecStr;

		return codecStr;
	}

	@Override
	public String getCodecsAudioStr(int codecFormatId)
	{
		return LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(codecInfoAudio, codecFormatId);
	}

	@Override
	public String getCodecsVideoStr(int codecFormatId)
	{
		return LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(codecInfoVideo, codecFormatId);
	}

	@Override
	public String getResolutionStr()
	{
		return formatResolution(codecInfoVideo);
	}

	/**
	 * Returns null unless both display dimensions are positive; otherwise the text is built from
	 * width and then height.
	 */
	private final String formatResolution(MediaCodecInfoVideo videoCodecInfo)
	{
		String resolutionStr = null;
		if (videoCodecInfo != null)
		{
			int width = videoCodecInfo.getDisplayWidth();
			int height = videoCodecInfo.getDisplayHeight();
			if (width > 0 && height > 0)
			{
				resolutionStr = width + "" + height;
			}
		}
		return resolutionStr;
	}

	@Override
	public double getDuration()
	{
		return duration;
	}

	@Override
	public void setDuration(double v)
	{
		duration = v;
	}

	@Override
	public WMSProperties getProperties()
	{
		return properties;
	}

	@Override
	public long getPlayStart()
	{
		return playStart;
	}

	@Override
	public void setPlayStart(long v)
	{
		playStart = v;
	}

	@Override
	public long getPlayDuration()
	{
		return playDuration;
	}

	@Override
	public void setPlayDuration(long v)
	{
		playDuration = v;
	}

	@Override
	public TimedTextRequest getCaptionRequest()
	{
		return this.timedTextRequest;
	}

	@Override
	public void setCaptionRequest(TimedTextRequest captionRequest)
	{
		this.timedTextRequest = captionRequest;
	}

	@Override
	public void setWebVTTCaptionProvider(ITimedTextProviderWebVTT captionProvider)
	{
		this.captionProviderWebVTT = captionProvider;
	}

	@Override
	public ITimedTextProviderWebVTT getWebVTTCaptionProvider()
	{
		return this.captionProviderWebVTT;
	}

	@Override
	public void setCEA608CaptionProvider(ITimedTextProviderCEA608 captionProvider)
	{
		this.captionProviderCEA608 = captionProvider;
	}

	@Override
	public ITimedTextProviderCEA608 getCEA608CaptionProvider()
	{
		return this.captionProviderCEA608;
	}

	@Override
	public String getVODTranscodeNGRP()
	{
		return this.vodTranscodeNGRP;
	}

	@Override
	public void setVODTranscodeNGRP(String vodTranscodeNGRP)
	{
		this.vodTranscodeNGRP = vodTranscodeNGRP;
	}

	/**
	 * Builds the caption playlist. Regular items are taken in groups of
	 * numberGroupedCaptionChunks, and each group gives one entry whose duration runs to the stop
	 * timecode of its last item; for example, 60 items in groups of 25 give (60+24)/25 = 3 entries
	 * covering items 0–24, 25–49 and 50–59. The header is assembled after the loop because the
	 * target duration is known only once every group has been measured.
	 */
	@Override
	public String getSubtitlelistStr(String ainfo, HTTPStreamerAdapterCupertinoStreamer.RequestInfo request)
	{
		init();

		String durationStr = "";
		String subChunkList = "";
		
		// The starting target is the group length in whole seconds: 25 items of 500 ms give 12500
		// / 1000 = 12.
		durationStr = Math.round(((numberGroupedCaptionChunks * this.chunkDurationTarget) / 1000)) + durationStr;
		int extXVersion = ((HTTPStreamerApplicationContextCupertinoStreamer) appContext).getExtXVersion();
		boolean floatingPointDurations = ((HTTPStreamerApplicationContextCupertinoStreamer) appContext).isFloatingPointDurations();

		long targetDurationSeconds = 250L;
		try
		{
			targetDurationSeconds = Long.parseLong(durationStr);
		} catch (Exception e)
		{
		}

		// Entry names start with the context's subtitle chunk list name and end with ainfo.
		subChunkList = ((HTTPStreamerApplicationContextCupertinoStreamer) appContext).getSubtitleChunkListName();
		subChunkList += "";
		subChunkList += "";
		subChunkList += ainfo;

		long startTimecode = 0L;
		long mediaSequenceNum = 0L;
		int durationSeconds = 0;

		boolean isKeyFrameChunkList = request.rendition.isKeyFrameOnly();

		long captionEntries = 0;
		int chunkListEntries = 0;

		if (isKeyFrameChunkList)
			chunkListEntries = itemKeyFrames.size();
		else
			chunkListEntries = items.size();

		int currentChunkLoc = 0;
		StringBuffer extInfStr = new StringBuffer();

		// An empty list logs a warning and yields a playlist with a header but no entries.
		if (chunkListEntries <= 0)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexBase.class).warn(JSON.replace("", 21 - -33) + streamName + JSON.replace("", 51 * 15));
		}
		else
		{
			IHTTPStreamerCupertinoIndexItem item = items.get(0);
			startTimecode = item.getStartTimecode();
			// Ceiling division, so a final partial group still gets an entry.
			captionEntries = (chunkListEntries + (this.numberGroupedCaptionChunks-1)) / this.numberGroupedCaptionChunks;
		}

		while (captionEntries > 0)
		{
			--captionEntries;
			// Index of the group's last item, clamped to the final item so a short last group
			// stays in range.
			int stopTimecodeChunkEntry = Math.min(chunkListEntries - 1, currentChunkLoc + this.numberGroupedCaptionChunks - 1);
			IHTTPStreamerCupertinoIndexItem timedTextItem = items.get(stopTimecodeChunkEntry);

			durationSeconds = (int) Math.round((double) (timedTextItem.getStopTimecode() - startTimecode) / 1000.0);
			// The target grows to the longest group duration, rounded to the nearest second.
			targetDurationSeconds = Math.max(targetDurationSeconds, durationSeconds);

			String durStr = "";
			if (floatingPointDurations)
			{
				long duration = (timedTextItem.getStopTimecode() - startTimecode);
				double durationf = ((double)duration) / 1000.0;
				durStr = durationf + durStr;
				startTimecode += duration;
			}
			else
			{
				if (durationSeconds <= 0)
					durationSeconds = 1;

				startTimecode += durationSeconds * 1000;
				durStr = durationSeconds + durStr;
			}

			String ainfoPost = "";

			String template = ((relativePlaylistItems)?JSON.replace("", 19 * 13):JSON.replace("", 51 * 59));
			String languageStr = "";
			// Language and title attributes are added only when the request supplies them.
			if (request.languageStr != null)
				languageStr = JSON.replace("", 179 / 50) + request.languageStr;

			String titleTag = "";
			if (request.titleStr != null)
			{
				// If getting the bytes or encoding them throws, the title attribute is left out.
				try
				{
					byte titleBytes[] = request.titleStr.getBytes(JSON.replace("", 17 * 11));
					String encodedTitle = Base64.encodeBytes(titleBytes, 8).replace("","").replace("","");
					titleTag = JSON.replace("", 242 / 61) + encodedTitle;
				}
				catch (Exception e)
				{
					titleTag = "";
				}
			}

			extInfStr.append(JSON.replace("", 741 / 136) + durStr + "" + titleStr + "\n");
			extInfStr.append(template.replace(Base64.subSequence(-46 - -37, ""), ainfoPost.replace(Base64.subSequence(54 - -56, ""), subChunkList).replace(Base64.subSequence(88 + 19, ""), currentChunkLoc + ""))
					.replace(JSON.replace("", 49 * 59), "").replace(Base64.subSequence(-53 - -47, ""), languageStr).replace(Base64.subSequence(-23 - 44, ""), titleTag) + "\n");

			// The next group starts right after this one. The clamp only matters after the final
			// group, when captionEntries has already reached zero and the loop ends.
			currentChunkLoc = Math.min(chunkListEntries - 1, currentChunkLoc + this.numberGroupedCaptionChunks);
		}

		String subList = "";
		subList += Base64.subSequence(36 - 20, "");

		if (extXVersion > 0)
			subList += Base64.subSequence(27 - 56, "").replace("", extXVersion + "") + "\n";

		subList += Base64.subSequence(3 * 13, "") + targetDurationSeconds + "" + "\n";
		subList += JSON.replace("", 899 / 246);

		subList += extInfStr;

		subList += JSON.replace("", 125 + 66);

		return subList;
	}

	/**
	 * Treats the index from the key name as the first item of a caption group and returns empty
	 * text when that index is negative or past the end. The group runs numberGroupedCaptionChunks
	 * items on, clamped to the last item; start 50 with 60 items and groups of 25 spans items
	 * 50–59. The result is one formatted header line followed by the cues from getChunkWebVTT.
	 */
	@Override
	public String getSubtitleChunk(String keyName, String captionName, boolean isObservedStream)
	{
		String captionChunk = "";

		int chunkIndex = (int) LiveStreamPacketizerCupertinoUtils.chunkFilenameToIndex(keyName);
		if (chunkIndex < 0)
			return captionChunk;

		int startChunkIndex = chunkIndex;
		int stopChunkIndex = Math.min(startChunkIndex + this.numberGroupedCaptionChunks - 1, items.size() - 1);
		IHTTPStreamerCupertinoIndexItem beginTimedStamp = chunkIndex < items.size() ? items.get(chunkIndex) : null;
		if (beginTimedStamp == null)
			return captionChunk;

		IHTTPStreamerCupertinoIndexItem timedTextItem = stopChunkIndex < items.size() ? items.get(stopChunkIndex) : null;
		if (timedTextItem == null)
			return captionChunk;

		String timedTextWebVTTStr = JSON.replace("", 343 / 78);
		// The header format receives 900000 when addTSOffset is set, else 0.
		captionChunk = String.format(timedTextWebVTTStr, Long.valueOf(addTSOffset ? 900000L : 0L)) + "\n";
		captionChunk += getChunkWebVTT(captionName, beginTimedStamp, timedTextItem);

		return captionChunk;
	}

	/**
	 * Asks the WebVTT provider for cues between the first item's start and the last item's stop
	 * timecode, then concatenates each formatted cue in the map's iteration order. Cues that
	 * format to null are skipped. The result is empty when there is no provider, no caption
	 * request or no cue.
	 */
	private String getChunkWebVTT(String captionName, IHTTPStreamerCupertinoIndexItem chunkStart, IHTTPStreamerCupertinoIndexItem chunkEnd)
	{
		String captionChunkStr = "";

		ITimedTextProviderWebVTT captionProviderWebVTT = this.getWebVTTCaptionProvider();
		if (captionProviderWebVTT != null)
		{
			if (this.timedTextRequest != null)
			{
				TimedTextWebVTTDataSet dataSet = captionProviderWebVTT.getTimedTextWebVTT(captionName, chunkStart.getStartTimecode(), chunkEnd.getStopTimecode());
				if (dataSet != null && !dataSet.isEmpty())
				{
					// The map values are cast unchecked; a value of another type would throw
					// ClassCastException when read in the loop.
					Iterator<TimedTextWebVTT> iter = ((Collection<TimedTextWebVTT>) (Collection) dataSet.getTimedTextMap().values()).iterator();
					while (iter.hasNext())
					{
						TimedTextWebVTT timedText = iter.next();
						String onePageOfCaptionText = TimedTextConversionUtils.formatWebVTTCaption(timedText);
						if (onePageOfCaptionText == null)
							continue;

						captionChunkStr += onePageOfCaptionText;
					}
				}
			}
		}
		return captionChunkStr;
	}

	public String formatCaptionTime(long timeMilliSec)
	{
		// Caption times are given in milliseconds and formatted by TimeUtils.
		return TimeUtils.formatMilliseconds(timeMilliSec);
	}

	@Override
	public boolean isReloadMediaList()
	{
		return this.reloadMediaList;
	}

	@Override
	public boolean isUseWebVTTForVODCaptions()
	{
		return this.useWebVTTForVODCaptions;
	}

	@Override
	public void setUseWebVTTForVODCaptions(boolean useWebVTTForVODCaptions)
	{
		this.useWebVTTForVODCaptions = useWebVTTForVODCaptions;
	}

	public boolean isUseWebVTTForLiveCaptions()
	{
		return useWebVTTForLiveCaptions;
	}

	public void setUseWebVTTForLiveCaptions(boolean	useWebVTTForLiveCaptions)
	{
		this.useWebVTTForLiveCaptions = useWebVTTForLiveCaptions;
	}


	@Override
	public boolean isCreateKeyFrameOnlyPlaylist()
	{
		// Taken from the Cupertino context during init, not from the index properties.
		return createKeyFrameOnlyPlaylist;
	}

	@Override
	public int getKeyFrameOnlyBitrate()
	{
		return keyFrameOnlyBitrate;
	}

	@Override
	public void setKeyFrameOnlyBitrate(int bitrate)
	{
		this.keyFrameOnlyBitrate = bitrate;
	}
	
	@Override
	public long getPlaySeek()
	{
		return playSeek;
	}

	@Override
	public void setPlaySeek(long v)
	{
		playSeek = v;
	}

	/**
	 * Subclasses copy the item's media into the chunk for the given rendition. getChunk calls this
	 * only with a non-null item and a newly created chunk carrying the item's index.
	 */
	@Override
	abstract public void fillChunk(IHTTPStreamerCupertinoIndexItem item, LiveStreamPacketizerCupertinoChunk chunk, CupertinoStreamingRendition sr, long timecodeOffset, boolean alignedAudio);
}
