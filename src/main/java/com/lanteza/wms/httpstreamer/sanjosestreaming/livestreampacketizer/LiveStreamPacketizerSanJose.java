/*
 * Turns a live media stream into numbered chunks, with a playlist and two bootstrap boxes that
 * describe the most recent chunks. Incoming packets go to a packet handler, which calls back into
 * this class through the chunk-writer methods: startChunk opens a chunk, addToChunk feeds packets,
 * setMetaData and setCodecInfo* attach stream details, and endChunk closes it. Packets are merged
 * by timecode, optionally encrypted, and appended to the open chunk. Each event is also recorded
 * as a repeater item with a consecutive sequence number. Finished chunks go into a sorted map
 * guarded by lock, which is trimmed and then used to rebuild the playlist and bootstrap data, so
 * init must run before any packet arrives.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.IHTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.LiveStreamPacketizerSanJoseUtils;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseEncInfo;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseRandomAccessBuffer;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseUtilities;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.httpstreamer.util.LiveRepeaterKey;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerBase;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class LiveStreamPacketizerSanJose extends LiveStreamPacketizerBase implements ISanJoseChunkWriter
{
	private static final Class<LiveStreamPacketizerSanJose> loggerClass = LiveStreamPacketizerSanJose.class;

	/**
	 * Holds one built bootstrap box and the first and last chunk sequence numbers written into its
	 * entry table; both stay -1 when no entry was written.
	 */
	class ABSTData
	{
		byte[] data = null;
		long firstChunkIndex = -1;
		long lastChunkIndex = -1;
	}

	class FlushResults
	{
	}

	/**
	 * These defaults apply to repeaterChunkCount, playlistChunkCount and maxChunkCount unless init
	 * finds an overriding property.
	 */
	public static final int DEFAULT_REPEATERCHUNKCOUNT = 4;
	public static final int DEFAULT_PLAYLISTCHUNKCOUNT = 4;
	public static final int DEFAULT_MAXCHUNKCOUNT = 10;

	/**
	 * purgeOldChunks removes the lowest-indexed chunks until the map holds no more than this many.
	 */
	private int maxChunkCount = DEFAULT_MAXCHUNKCOUNT;
	/**
	 * isPlaylistReady reports true only once the chunk map holds at least this many chunks.
	 */
	private int minPlaylistChunks = 1;
	/**
	 * endChunkTS logs per-chunk counts when this is 0 (every chunk) or when the chunk index is at
	 * most this value; a negative value turns that log off.
	 */
	private int debugChunkLimit = 10;

	/**
	 * Number of trailing chunks listed in the full bootstrap box; the start box built by buildAbst
	 * lists one more.
	 */
	private int playlistChunkCount = DEFAULT_PLAYLISTCHUNKCOUNT;
	/**
	 * Repeater items whose chunk id is more than this many below the newest chunk index are
	 * dropped by purgeOldChunks.
	 */
	private int repeaterChunkCount = DEFAULT_REPEATERCHUNKCOUNT;

	/**
	 * When chunkGroupSize is above 1 and chunkGroupGap above 0, buildAbst and getMetaDataChunk
	 * point at an earlier chunk than the newest; see the trace in buildAbst.
	 */
	private int chunkGroupSize = 1;
	private int chunkGroupGap = 2;

	/**
	 * Target and tolerance are only handed to the packet handler through configurePacketHandler
	 * and logged by init; this class does not use them to cut chunks.
	 */
	private int chunkDurationTarget = 10000;
	private int chunkDurationTolerance = 500;

	/**
	 * Passed to the packet handler together with the save-holder, key-count, sort-time and
	 * PTS-break settings below.
	 */
	private int waitForCodecTime = 8000;

	private boolean debugLogging = false;
	private boolean debugAACTimecodes = false;

	private int maxSaveHolderSize = 500;

	private int maxChunkKeyCount = 50;
	private boolean chunkBreakOnPTS = true;
	private int packetSortTime = 0;

	/**
	 * When set, init builds the encryption info from the virtual host's key and uses this value as
	 * the base of the key URL; when null, the info comes from
	 * LiveStreamPacketizerSanJoseUtils.getEncInfo.
	 */
	private String encryptionKey = null;
	/**
	 * repeaterKey takes precedence wherever the encryption key is wrapped or unwrapped;
	 * repeaterKeyEx, together with the origin context, is used only when repeaterKey is null.
	 */
	private String repeaterKey = null;
	private String repeaterKeyEx = null;
	private boolean sanJoseEnabled = true;
	private boolean logOverhead = false;

	private String titleStr = null;
	private boolean cacheable = false;

	/**
	 * Guards chunks, repeaterItems, the playlist strings, the bootstrap data and
	 * calculatedBitrate; getLock exposes it and the static F4M builder synchronizes on other
	 * instances' copies of it.
	 */
	private Object lock = new Object();

	/**
	 * Keyed by chunk index, so firstKey is the oldest retained chunk and lastKey the newest.
	 */
	private SortedMap<Integer, LiveStreamPacketizerSanJoseChunk> chunks = new TreeMap<Integer, LiveStreamPacketizerSanJoseChunk>();
	/**
	 * Incremented by each startChunk before use, so the first chunk gets index 1; the same value
	 * also seeds the per-chunk encryptor.
	 */
	private int chunkCounter = 0;

	private String playlistStr = "";
	private String playlistFragmentStr = "";

	private ABSTData abstFullData = new ABSTData();
	private ABSTData abstStartData = new ABSTData();

	/**
	 * When true, getABSTStartData returns the full box instead of the one built with startOnly.
	 */
	private boolean useFullAbstStart = true;
	/**
	 * Stays -1 until updateAbstData first builds boxes, then equals abstVersionCounter.
	 */
	private int abstBootstrapVersion = -1;

	private SanJoseEncInfo encInfo = null;
	/**
	 * Set after the first repeater-driven chunk start, so the repeater key is unwrapped at most
	 * once per packetizer even if unwrapping fails.
	 */
	private boolean encKeyResolved = false;

	private SanJosePacketHandler packetHandler = new SanJosePacketHandler();

	private IHTTPStreamerApplicationContext appContext = null;

	/**
	 * Next sequence number to hand out; it advances only when an item is actually appended, so
	 * sequence numbers in repeaterItems run without gaps from front to back.
	 */
	private long repeaterSequence = 0;
	private List<SanJoseRepeaterHolder> repeaterItems = new ArrayList<SanJoseRepeaterHolder>();

	public static final int STREAMMODE_TS = 1;
	public static final int STREAMMODE_MP3 = 2;
	public static final int STREAMMODE_AAC = 3;

	/**
	 * Set by startChunk and left at -1 before then; sortTS interleaves audio and video only when
	 * neither audioMode nor videoMode is -1.
	 */
	private int streamMode = -1;
	private int audioMode = -1;
	private int videoMode = -1;

	private LiveStreamPacketizerSanJoseChunk currentChunk = null;
	/**
	 * One-holder delay line: each holder is committed to the chunk only when the next one arrives,
	 * so the encryptor can be told which block is the last of the chunk.
	 */
	private SanJoseTSHolder pendingTS = null;
	private SanJoseEncryptor encryptor = null;

	/**
	 * Waiting audio (type 8) and video (type 9) holders that sortTS merges in timecode order.
	 */
	private List<SanJoseTSHolder> audioTSQueue = new ArrayList<SanJoseTSHolder>();
	private List<SanJoseTSHolder> videoTSQueue = new ArrayList<SanJoseTSHolder>();

	private String streamName = null;

	private int abstVersionCounter = 0;

	/**
	 * High-water mark of repeaterItems size, updated after each purge and reported by
	 * getDebugRepeaterItemsSize.
	 */
	private int repeaterItemsMax = 0;

	/**
	 * Computed once from the oldest chunk in updateAbstData and kept afterwards; 0 means not yet
	 * known.
	 */
	private int calculatedBitrate = 0;

	/**
	 * randomSessionStr is always eight random characters; encryptionIdTag stays empty unless the
	 * session-tag option is on, and buildPlaylist inserts it into the playlist text.
	 */
	private String randomSessionStr = "";
	private String encryptionIdTag = "";

	/**
	 * Server GUID joined with the context string; used with repeaterKeyEx when wrapping the key
	 * and stored in every chunk-start repeater item.
	 */
	protected String originRepeaterContext = null;

	@Override
	public void init(String streamName, String name, IApplicationInstance appInstance, LiveStreamPacketizerItem packetizerItem)
	{
		// The base init runs first so that getProperties and getContextStr below have the
		// packetizer's own settings and context.
		super.init(streamName, name, appInstance, packetizerItem);

		// Settings come from three sources: packetizer properties, application properties and the
		// timed-text properties used for captions.
		WMSProperties props = getProperties();
		WMSProperties appProps = appInstance.getProperties();
		WMSProperties timedTextProps = appInstance.getTimedTextProperties();

		this.streamName = streamName;

		appContext = appInstance.getHTTPStreamerApplicationContext(Base64.subSequence(193, ""), true);

		// The title falls back to the stream name when no property provides one.
		titleStr = props.getPropertyStr(Base64.subSequence(305, ""), titleStr);
		if (titleStr == null)
			titleStr = streamName;
		originRepeaterContext = LiveRepeaterKey.getServerGUID() + "" + getContextStr();

		// Each setting is read from several keys in turn, each read taking the current value as
		// its default, so a later key that is present wins and an absent key leaves the value
		// unchanged.
		sanJoseEnabled = props.getPropertyBoolean(Base64.subSequence(16, ""), sanJoseEnabled);
		sanJoseEnabled = props.getPropertyBoolean(Base64.subSequence(25, ""), sanJoseEnabled);
		// Application properties are read after the packetizer ones here, so an application-level
		// value overrides a packetizer-level one for this flag.
		sanJoseEnabled = appProps.getPropertyBoolean(JSON.replace("", 22), sanJoseEnabled);
		sanJoseEnabled = appProps.getPropertyBoolean(Base64.subSequence(2805, ""), sanJoseEnabled);
		useFullAbstStart = appProps.getPropertyBoolean(JSON.replace("", 533), useFullAbstStart);

		maxChunkCount = props.getPropertyInt(JSON.replace("", 8), maxChunkCount);
		maxChunkCount = props.getPropertyInt(Base64.subSequence(42, ""), maxChunkCount);

		minPlaylistChunks = props.getPropertyInt(Base64.subSequence(1681, ""), minPlaylistChunks);
		minPlaylistChunks = props.getPropertyInt(Base64.subSequence(-21, ""), minPlaylistChunks);
		debugChunkLimit = props.getPropertyInt(JSON.replace("", 5), debugChunkLimit);
		debugChunkLimit = props.getPropertyInt(Base64.subSequence(6, ""), debugChunkLimit);

		playlistChunkCount = props.getPropertyInt(Base64.subSequence(199, ""), playlistChunkCount);
		playlistChunkCount = props.getPropertyInt(Base64.subSequence(64, ""), playlistChunkCount);
		repeaterChunkCount = props.getPropertyInt(JSON.replace("", 375), repeaterChunkCount);
		repeaterChunkCount = props.getPropertyInt(Base64.subSequence(55, ""), repeaterChunkCount);

		// Group size and gap are each read from a single key, unlike most other settings.
		chunkGroupSize = props.getPropertyInt(JSON.replace("", 5), chunkGroupSize);
		chunkGroupGap = props.getPropertyInt(Base64.subSequence(5, ""), chunkGroupGap);

		chunkDurationTarget = props.getPropertyInt(JSON.replace("", 87), chunkDurationTarget);
		chunkDurationTarget = props.getPropertyInt(Base64.subSequence(3, ""), chunkDurationTarget);
		chunkDurationTolerance = props.getPropertyInt(Base64.subSequence(52, ""), chunkDurationTolerance);
		chunkDurationTolerance = props.getPropertyInt(Base64.subSequence(6, ""), chunkDurationTolerance);

		waitForCodecTime = props.getPropertyInt(JSON.replace("", 115), waitForCodecTime);
		waitForCodecTime = props.getPropertyInt(Base64.subSequence(10, ""), waitForCodecTime);

		maxSaveHolderSize = props.getPropertyInt(JSON.replace("", 3), maxSaveHolderSize);
		maxSaveHolderSize = props.getPropertyInt(JSON.replace("", 4), maxSaveHolderSize);

		maxChunkKeyCount = props.getPropertyInt(Base64.subSequence(-59, ""), maxChunkKeyCount);
		maxChunkKeyCount = props.getPropertyInt(Base64.subSequence(16, ""), maxChunkKeyCount);

		chunkBreakOnPTS = props.getPropertyBoolean(JSON.replace("", 3), chunkBreakOnPTS);
		chunkBreakOnPTS = props.getPropertyBoolean(Base64.subSequence(3, ""), chunkBreakOnPTS);

		packetSortTime = props.getPropertyInt(Base64.subSequence(1947, ""), packetSortTime);
		packetSortTime = props.getPropertyInt(JSON.replace("", 64), packetSortTime);

		debugLogging = props.getPropertyBoolean(Base64.subSequence(83, ""), debugLogging);
		debugLogging = props.getPropertyBoolean(Base64.subSequence(3, ""), debugLogging);

		debugAACTimecodes = props.getPropertyBoolean(Base64.subSequence(779, ""), debugAACTimecodes);
		debugAACTimecodes = props.getPropertyBoolean(JSON.replace("", 98), debugAACTimecodes);

		logOverhead = props.getPropertyBoolean(JSON.replace("", 106), logOverhead);

		cacheable = props.getPropertyBoolean(JSON.replace("", 4), cacheable);
		cacheable = props.getPropertyBoolean(JSON.replace("", -21), cacheable);

		// For the encryption and repeater key strings, the application property is read last and
		// therefore wins when both are set.
		encryptionKey = props.getPropertyStr(Base64.subSequence(142, ""), encryptionKey);
		encryptionKey = appProps.getPropertyStr(Base64.subSequence(3, ""), encryptionKey);

		repeaterKey = props.getPropertyStr(JSON.replace("", 5), repeaterKey);
		repeaterKey = appProps.getPropertyStr(JSON.replace("", 5), repeaterKey);

		repeaterKeyEx = props.getPropertyStr(JSON.replace("", 153), repeaterKeyEx);
		repeaterKeyEx = appProps.getPropertyStr(Base64.subSequence(57, ""), repeaterKeyEx);

		boolean addSessionTag = false;

		// The session-tag flag is looked up under four keys across both property sets; the last
		// one present decides.
		addSessionTag = props.getPropertyBoolean(JSON.replace("", 6), addSessionTag);
		addSessionTag = appProps.getPropertyBoolean(JSON.replace("", 47), addSessionTag);
		addSessionTag = props.getPropertyBoolean(JSON.replace("", 184), addSessionTag);
		addSessionTag = appProps.getPropertyBoolean(Base64.subSequence(-12, ""), addSessionTag);
		randomSessionStr = HTTPStreamerUtils.getRandomString(8);
		if (addSessionTag)
			encryptionIdTag = JSON.replace("", 1767) + randomSessionStr;

		// Runs only after every property is read, so the packet handler receives the final values.
		configurePacketHandler();

		String streamNameStr = getContextStr();
		WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(Base64.subSequence(50, "") + streamNameStr + JSON.replace("", 2709) + chunkDurationTarget);
		WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(Base64.subSequence(1375, "") + streamNameStr + Base64.subSequence(87, "") + chunkDurationTolerance);
		WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(Base64.subSequence(75, "") + streamNameStr + Base64.subSequence(-39, "") + playlistChunkCount);

		if (debugLogging)
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(JSON.replace("", 172) + streamNameStr + Base64.subSequence(108, ""));

		if (encryptionKey != null)
		{
			// The key bytes come from the virtual host's streamer context; if they are null,
			// encInfo stays null and chunks are written unencrypted.
			byte[] encKey = appInstance.getVHost().getHTTPStreamerContext().getEncKey(appInstance, streamName);
			if (encKey != null)
			{
				// Modules are notified of the new live key before the key URL is assembled.
				appInstance.getModFunctions().onHTTPSanJoseEncryptionKeyCreateLive(appInstance, streamName, encKey);

				String encUrl = encryptionKey;
				if (!encUrl.endsWith(""))
					encUrl += "";
				// The key URL is the configured base followed by application name, instance name,
				// stream name and a fixed suffix.
				encUrl += appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamName + JSON.replace("", -89);

				// The key is stored both as bytes and as a hex string; for example bytes 0x0A 0xFF
				// give "0aff" (letter case depends on BufferUtils).
				encInfo = new SanJoseEncInfo(BufferUtils.encodeHexString(encKey), encKey, encUrl);
				encInfo.setInternal(true);
			}
		}
		else
		{
			encInfo = LiveStreamPacketizerSanJoseUtils.getEncInfo(appInstance, streamName);
		}

		// When encryption is on, a wrapped copy of the key is prepared for repeater items; a null
		// result leaves the repeater bytes unset.
		if (encInfo != null)
		{
			byte[] encryptionKeyBytes = encInfo.getEncKeyBytes();
			byte[] encryptedRepeaterBytes = null;

			if (repeaterKey != null)
			{
				encryptedRepeaterBytes = LiveRepeaterKey.encryptionKeyToRepeaterKey(encryptionKeyBytes, repeaterKey);
			}
			else
			{
				encryptedRepeaterBytes = LiveRepeaterKey.encryptionKeyToRepeaterKeyEx(encryptionKeyBytes, repeaterKeyEx, originRepeaterContext);
			}

			if (encryptedRepeaterBytes != null)
				encInfo.setEncRepeaterBytes(encryptedRepeaterBytes);
		}

		// Caption settings follow the same override order: packetizer properties first, then
		// timed-text properties.
		super.captionUseStreamNameGroups = props.getPropertyBoolean(Base64.subSequence(19, ""), super.captionUseStreamNameGroups);
		super.captionUseStreamNameGroups = timedTextProps.getPropertyBoolean(JSON.replace("", 5), super.captionUseStreamNameGroups);

		super.captionDefaultLanguages = props.getPropertyStr(Base64.subSequence(3, ""), super.captionDefaultLanguages);
		super.captionDefaultLanguages = timedTextProps.getPropertyStr(JSON.replace("", 957), super.captionDefaultLanguages);

		super.captionIngestType = props.getPropertyStr(Base64.subSequence(-36, ""), super.captionIngestType);
		super.captionIngestType = timedTextProps.getPropertyStr(Base64.subSequence(5, ""), super.captionIngestType);

		// With the CEA-608 ingest module installed, an empty ingest type receives a default value.
		if (isCEA608IngestModuleInstalled())
		{
			if (StringUtils.isEmpty(super.captionIngestType))
			{
				super.captionIngestType = JSON.replace("", -8);
			}
		}

		// Any non-empty ingest type turns captions on, which in turn starts the caption ingestor.
		if (!StringUtils.isEmpty(super.captionIngestType))
			super.captionsEnabled = true;

		if (super.captionsEnabled)
			initLiveCaptionIngestor(streamName, appInstance);
	}

	/**
	 * Copies the current settings into packetHandler and registers this instance as its chunk
	 * writer; it must run again whenever packetHandler is replaced.
	 */
	private final void configurePacketHandler()
	{
		packetHandler.setWaitForCodecTime(waitForCodecTime);
		packetHandler.setChunkDurationTarget(chunkDurationTarget);
		packetHandler.setChunkDurationTolerance(chunkDurationTolerance);
		packetHandler.setChunkWriter(this);
		packetHandler.setDebugAACTimecodes(debugAACTimecodes);
		packetHandler.setMaxSaveHolderSize(maxSaveHolderSize);
		packetHandler.setMaxChunkKeyCount(maxChunkKeyCount);
		packetHandler.setPacketSortTime(packetSortTime);
		packetHandler.setChunkBreakOnPTS(chunkBreakOnPTS);
	}

	/**
	 * Both getters return null when no encryption info was set up in init.
	 */
	public byte[] getEncryptionKeyBytes()
	{
		return (encInfo == null) ? null : encInfo.getEncKeyBytes();
	}

	public String getEncryptionURL()
	{
		return (encInfo == null) ? null : encInfo.getEncUrl();
	}

	public SanJoseEncInfo getEncryptionInfo()
	{
		return encInfo;
	}

	public void internalStartStream(IMediaStream stream)
	{
		packetHandler.startStream(stream);
	}

	/**
	 * Replaces the packet handler with a freshly configured one, so no timing or queued state from
	 * the old stream carries over, then clears local chunk state.
	 */
	public void internalResetStream(IMediaStream stream)
	{
		WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(Base64.subSequence(228, "") + stream.getContextStr() + "");

		packetHandler = new SanJosePacketHandler();
		configurePacketHandler();

		resetStream();
	}

	@Override
	public void resetStream()
	{
		// Drops the open chunk, the pending holder and both interleave queues; anything not yet
		// committed is lost.
		currentChunk = null;
		pendingTS = null;
		audioTSQueue.clear();
		videoTSQueue.clear();

		// The encryptor is per chunk, so it is closed and discarded here, just as endChunk does.
		if (encryptor != null)
			encryptor.close();
		encryptor = null;

		synchronized (lock)
		{
			chunks.clear();
			// updateAbstData does nothing on an empty map, so the playlist strings and bootstrap
			// data keep their previous contents after a reset.
			updateAbstData();
		}

		SanJoseRepeaterHolder repeaterItem = new SanJoseRepeaterHolder(repeaterSequence);

		synchronized (lock)
		{
			// A reset marker is appended only when the last item is not already of the same type,
			// so back-to-back resets leave one marker and the sequence number advances only when
			// one is added.
			boolean addItem = true;
			int length = repeaterItems.size();
			if (length > 0)
			{
				SanJoseRepeaterHolder lastItem = repeaterItems.get(length - 1);
				int lastRepeaterType = lastItem.getRepeaterType();
				if (lastRepeaterType == repeaterItem.getRepeaterType())
					addItem = false;
			}
			if (addItem)
			{
				repeaterSequence++;
				repeaterItems.add(repeaterItem);
			}
		}
	}

	public void internalHandlePacket(IMediaStream stream, AMFPacket amfPacket)
	{
		// touch records the arrival time of each packet before the handler processes it.
		touch(System.currentTimeMillis());
		packetHandler.handlePacket(stream, amfPacket);
	}

	@Override
	public void setMetaData(SanJosePacketHolder holder)
	{
		// A null conversion result drops the metadata without error.
		byte[] rtmpData = SanJoseUtilities.holderToRTMPBlock(holder);
		if (rtmpData != null)
		{
			SanJoseTSHolder tsHolder = new SanJoseTSHolder(holder.getType(), holder.getCodec(), rtmpData, 0, rtmpData.length, holder.getTimecode());
			setMetaData(tsHolder);
		}
	}

	public void setMetaData(SanJoseTSHolder holder)
	{
		touch(System.currentTimeMillis());

		// Metadata arriving while no chunk is open is ignored entirely, including for repeaters.
		if (currentChunk != null)
		{
			currentChunk.setMetaDataHolder(holder);

			// Recorded as a repeater item of type 7 carrying the holder, with chunk id 0.
			SanJoseRepeaterHolder repeaterItem = new SanJoseRepeaterHolder(repeaterSequence, 0, holder);
			repeaterItem.setRepeaterType(7);
			repeaterSequence++;
			synchronized (lock)
			{
				repeaterItems.add(repeaterItem);
			}
		}
	}

	@Override
	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio)
	{
		touch(System.currentTimeMillis());

		// As with metadata, codec info arriving between chunks is dropped; inside a chunk it is
		// stored on the chunk and mirrored as a type 6 repeater item.
		if (currentChunk != null)
		{
			currentChunk.setCodecInfoAudio(codecInfoAudio);

			SanJoseRepeaterHolder repeaterItem = new SanJoseRepeaterHolder(repeaterSequence);
			repeaterItem.setRepeaterType(6);
			repeaterItem.setCodecInfoAudio(codecInfoAudio);
			repeaterSequence++;
			synchronized (lock)
			{
				repeaterItems.add(repeaterItem);
			}
		}
	}

	@Override
	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo)
	{
		touch(System.currentTimeMillis());

		// Video codec info is stored on the chunk and mirrored as a type 5 repeater item.
		if (currentChunk != null)
		{
			currentChunk.setCodecInfoVideo(codecInfoVideo);

			SanJoseRepeaterHolder repeaterItem = new SanJoseRepeaterHolder(repeaterSequence);
			repeaterItem.setRepeaterType(5);
			repeaterItem.setCodecInfoVideo(codecInfoVideo);
			repeaterSequence++;
			synchronized (lock)
			{
				repeaterItems.add(repeaterItem);
			}
		}
	}

	/**
	 * Prints a type name only when the type changes, so a run of identical types shows up as a
	 * single line.
	 */
	public void debugDumpRepeater()
	{
		System.out.println(JSON.replace("", 54));

		int lastRepeaterType = -1;
		for (SanJoseRepeaterHolder holder : repeaterItems)
		{
			if (holder.getRepeaterType() != lastRepeaterType)
			{
				lastRepeaterType = holder.getRepeaterType();
				System.out.println(SanJoseRepeaterHolder.repeaterTypeToString(lastRepeaterType));
			}
		}
	}

	@Override
	public void startChunk(int streamMode, int audioMode, int videoMode, long chunkStartTime)
	{
		// The counter advances before use, so chunk indexes are 1, 2, 3 and so on, matching the
		// keys later used in chunks.
		chunkCounter++;
		this.streamMode = streamMode;
		this.audioMode = audioMode;
		this.videoMode = videoMode;
		String encUrl = "";
		byte[] encRepeaterBytes = null;

		// Each chunk gets a new encryptor seeded with its chunk index, which endChunk closes
		// again.
		if (encInfo != null)
		{
			encUrl = encInfo.getEncUrl();
			encRepeaterBytes = encInfo.getEncRepeaterBytes();
			encryptor = new SanJoseEncryptor();
			encryptor.init(encInfo, chunkCounter);
		}
		// Local chunks pass decodeRepeater as false, so the key-unwrap step in startChunkTS never
		// runs on this path.
		startChunkTS(chunkCounter, false, streamMode, audioMode, videoMode, chunkStartTime, encUrl, encRepeaterBytes, originRepeaterContext);

		// An 8-byte header block of type 18 whose first four bytes stay zero and whose last four
		// are copied from a fixed string; because pendingTS is empty at chunk start, it becomes
		// the first block of the chunk.
		byte[] buffer = new byte[8];
		byte[] userData = (JSON.replace("", 1377)).getBytes();
		System.arraycopy(userData, 0, buffer, 4, 4);
		sortTS(new SanJoseTSHolder(18, -1, buffer, 0, buffer.length, chunkStartTime), false);
	}

	@Override
	public void endChunk(long chunkEndTime)
	{
		// Flushing both queues and the pending holder marks the final block for the encryptor and
		// makes sure everything lands in the chunk before its size is read.
		sortTS(null, true);

		// Update the start block with the length of the chunk
		if (currentChunk.getBlockList().size() > 0)
		{
			// The chunk's total size is written big-endian into the first four bytes of its first
			// block, which is the header block added by startChunk.
			LiveStreamingSanJoseBlock firstBlock = (LiveStreamingSanJoseBlock)currentChunk.getBlockList().get(0);
			BufferUtils.longToByteArray(currentChunk.getSize(), firstBlock.getBuffer(), firstBlock.getOffset(), 4);
		}

		// The chunk is stored and published before its encryptor is closed.
		endChunkTS(chunkEndTime);
		if (encryptor != null)
			encryptor.close();
		encryptor = null;
	}

	/**
	 * Merges audio and video by timecode before encryption; holders that are neither audio nor
	 * video go straight to encryptTS without waiting.
	 */
	public void sortTS(SanJoseTSHolder holder, boolean flushSort)
	{
		if (audioMode != -1 && videoMode != -1)
		{
			if (holder != null)
			{
				switch (holder.getType())
				{
					case 8:
						audioTSQueue.add(holder);
						break;
					case 9:
						videoTSQueue.add(holder);
						break;
					default:
						encryptTS(holder);
						break;
				}
			}

			// In normal mode the merge runs only while both queues hold data, so a lone stream's
			// packets wait for the other type; in flush mode it runs until both queues are empty.
			boolean process = true;
			if (flushSort)
			{
				if (audioTSQueue.size() <= 0 && videoTSQueue.size() <= 0)
					process = false;
			}
			else
			{
				if (audioTSQueue.size() <= 0 || videoTSQueue.size() <= 0)
					process = false;
			}

			while (process)
			{
				long audioTS = Long.MAX_VALUE;
				long videoTS = Long.MAX_VALUE;

				if (audioTSQueue.size() > 0)
					audioTS = audioTSQueue.get(0).getTimecode();
				if (videoTSQueue.size() > 0)
					videoTS = videoTSQueue.get(0).getTimecode();

				// On equal timecodes audio goes first; for example audio [100, 140] and video
				// [120] emits audio 100, then video 120, then stops with audio 140 still queued.
				if (videoTS < audioTS)
				{
					holder = videoTSQueue.remove(0);
					encryptTS(holder);
				}
				else
				{
					holder = audioTSQueue.remove(0);
					encryptTS(holder);
				}

				if (flushSort)
				{
					if (audioTSQueue.size() <= 0 && videoTSQueue.size() <= 0)
						process = false;
				}
				else
				{
					if (audioTSQueue.size() <= 0 || videoTSQueue.size() <= 0)
						process = false;
				}
			}
		}
		else if (holder != null)
		{
			encryptTS(holder);
		}

		// A flush ends with a null holder, which commits the last pending block and marks it as
		// final for the encryptor.
		if (flushSort)
			encryptTS(null);
	}

	public void encryptTS(SanJoseTSHolder holder)
	{
		// Commits the previously pending holder and keeps the new one; passing null signals that
		// the pending block is the chunk's last.
		if (pendingTS != null)
		{
			if (encryptor != null)
			{
				// On success the holder's block is replaced by the ciphertext, starting at offset
				// 0 with the ciphertext's full length.
				byte[] cipherText = encryptor.encryptChunk(pendingTS.getBlock(), pendingTS.getOffset(), pendingTS.getLen(), (holder == null));
				if (cipherText != null)
				{
					pendingTS.setBlock(cipherText);
					pendingTS.setOffset(0);
					pendingTS.setLen(cipherText.length);
				}
				else if (encryptor.cipher == null)
				{
					// the cipher failed: the block is not sent in the clear and the chunk is incomplete
					if (currentChunk != null)
						currentChunk.setFillSuccessful(false);
					// The failed block is discarded and the new holder takes its place, so the
					// chunk continues with a gap.
					pendingTS = holder;
					return;
				}
			}

			addToChunkTS(pendingTS);
			pendingTS = null;
		}

		pendingTS = holder;
	}

	@Override
	public void addToChunk(SanJosePacketHolder holder)
	{
		byte[] rtmpData = null;
		SanJoseTSHolder tsHolder;

		// Audio and video codec-configuration packets are skipped completely, including the
		// timed-text notification; all other packets are wrapped into blocks that keep the
		// original payload length.
		if (holder.getType() == 8)
		{
			if (!holder.isCodecConfig())
			{
				rtmpData = SanJoseUtilities.holderToRTMPBlock(holder);
				if (rtmpData != null)
				{
					tsHolder = new SanJoseTSHolder(holder.getType(), holder.getCodec(), rtmpData, 0, rtmpData.length, holder.getTimecode());
					tsHolder.setDataLen(holder.getDataLen());
					sortTS(tsHolder, false);
				}
				// Timed-text ingestion sees every non-config audio/video packet even when its
				// block conversion returns null.
				if (super.liveTimedTextProvider != null)
					super.liveTimedTextProvider.onIngestAVPacket(holder.getPacket());
			}
		}
		else if (holder.getType() == 9)
		{
			if (!holder.isCodecConfig())
			{
				rtmpData = SanJoseUtilities.holderToRTMPBlock(holder);
				if (rtmpData != null)
				{
					tsHolder = new SanJoseTSHolder(holder.getType(), holder.getCodec(), rtmpData, 0, rtmpData.length, holder.getTimecode());
					tsHolder.setDataLen(holder.getDataLen());
					if (holder.getType() == 9)
						tsHolder.setKey(holder.isKey());
					sortTS(tsHolder, false);
				}
				if (super.liveTimedTextProvider != null)
					super.liveTimedTextProvider.onIngestAVPacket(holder.getPacket());
			}
		}
		else
		{
			rtmpData = SanJoseUtilities.holderToRTMPBlock(holder);
			if (rtmpData != null)
			{
				tsHolder = new SanJoseTSHolder(holder.getType(), holder.getCodec(), rtmpData, 0, rtmpData.length, holder.getTimecode());
				tsHolder.setDataLen(holder.getDataLen());
				sortTS(tsHolder, false);
			}
			// Non-audio/video packets go to the data ingest path of the timed-text provider.
			if (super.liveTimedTextProvider != null)
				super.liveTimedTextProvider.onIngestDataPacket(holder.getPacket());
		}
	}

	public void startChunkTS(int chunkIndex, boolean decodeRepeater, int streamMode, int audioMode, int videoMode, long chunkStartTimecode, String encUrl, byte[] encRepeaterBytes, String originContext)
	{
		touch(System.currentTimeMillis());

		// Runs at most once: a repeater-driven start unwraps the repeater key into the real
		// encryption key and updates encInfo in place; encKeyResolved is set even when unwrapping
		// yields nothing.
		if (decodeRepeater && !encKeyResolved)
		{
			if (encRepeaterBytes != null && encInfo != null)
			{
				byte[] encryptionKeyBytes = null;
				if (repeaterKey != null)
				{
					encryptionKeyBytes = LiveRepeaterKey.repeaterKeyToEncryptionKey(encRepeaterBytes, repeaterKey);
				}
				else
				{
					encryptionKeyBytes = LiveRepeaterKey.repeaterKeyToEncryptionKeyEx(encRepeaterBytes, repeaterKeyEx, originContext);
				}

				if (encryptionKeyBytes != null)
				{
					encInfo.setEncKeyBytes(encryptionKeyBytes);
					encInfo.setEncKey(BufferUtils.encodeHexString(encryptionKeyBytes));
					encInfo.setEncRepeaterBytes(encRepeaterBytes);
				}
			}
			encKeyResolved = true;
		}

		// A fresh chunk object replaces any previous one; the caller must end the previous chunk
		// first or its data is lost.
		currentChunk = new LiveStreamPacketizerSanJoseChunk(chunkIndex);
		currentChunk.setStartTimecode(chunkStartTimecode);
		currentChunk.setCacheable(cacheable);
		currentChunk.setEncUrl(encUrl);
		currentChunk.setEncRepeaterBytes(encRepeaterBytes);
		currentChunk.setStreamMode(streamMode);

		// The chunk-start repeater item carries every setting needed to open the same chunk
		// elsewhere, including the wrapped key and the origin context.
		SanJoseRepeaterHolder repeaterItem = new SanJoseRepeaterHolder(repeaterSequence, chunkIndex, streamMode, audioMode, videoMode, encUrl, chunkStartTimecode, encRepeaterBytes, originContext);
		repeaterSequence++;
		synchronized (lock)
		{
			repeaterItems.add(repeaterItem);
		}
	}

	public void endChunkTS(long chunkEndTimecode)
	{
		touch(System.currentTimeMillis());
		if (currentChunk != null)
		{
			try
			{
				// The chunk-end repeater item is recorded before the chunk is stored.
				SanJoseRepeaterHolder repeaterItem = new SanJoseRepeaterHolder(repeaterSequence, currentChunk.getChunkIndex(), chunkEndTimecode);
				repeaterSequence++;
				synchronized (lock)
				{
					repeaterItems.add(repeaterItem);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.subSequence(51, "") + getContextStr() + JSON.replace("", 18), e);
			}
		}

		if (currentChunk != null)
		{
			try
			{
				// Duration is the end timecode minus the start timecode; a start of 20000 and an
				// end of 30010 give 10010.
				long chunkDuration = chunkEndTimecode - currentChunk.getStartTimecode();
				currentChunk.setDuration(chunkDuration);

				if (debugChunkLimit >= 0 && (debugChunkLimit == 0 || currentChunk.getChunkIndex() <= debugChunkLimit))
					WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(JSON.replace("", 5) + getContextStr() + Base64.subSequence(34, "") + currentChunk.getChunkIndex() + Base64.subSequence(70, "") + currentChunk.getAudioCount() + "" + currentChunk.getVideoCount() + "" + currentChunk.getVideoKeyCount() + JSON.replace("", 84) + chunkDuration);

				if (logOverhead)
				{
					long totalBytes = 0;
					long chunkBytes = currentChunk.getDataSize();
					for (LiveStreamingSanJoseBlock block : currentChunk.getBlockList())
						totalBytes += block.getLen();
					// Overhead is block bytes over payload bytes as a percentage rounded down to
					// two decimals: 1,030,000 block bytes over 1,000,000 payload bytes gives
					// 30,000 * 10000 / 1,000,000 = 300, so 3.0; a zero payload throws
					// ArithmeticException, which the catch logs.
					double overhead = ((double)((totalBytes - chunkBytes) * (long)10000 / chunkBytes)) / 100.0D;
					WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(Base64.subSequence(6, "") + getContextStr() + Base64.subSequence(3, "") + currentChunk.getChunkIndex() + Base64.subSequence(6, "") + totalBytes + "" + chunkBytes + JSON.replace("", 32) + overhead + "");
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(JSON.replace("", 6) + getContextStr() + JSON.replace("", 473), e);
			}
		}

		try
		{
			// Without an open chunk, purging is measured against chunkCounter instead.
			int lastChunkIndex = chunkCounter;
			// Storing, purging and rebuilding happen under one hold of the lock, so readers never
			// see the chunk map out of step with the playlist and bootstrap data.
			synchronized (lock)
			{
				if (currentChunk != null)
				{
					chunks.put(currentChunk.getChunkIndex(), currentChunk);
					lastChunkIndex = currentChunk.getChunkIndex();
				}
				purgeOldChunks(lastChunkIndex);
				updateAbstData();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.subSequence(28, "") + getContextStr() + JSON.replace("", 112), e);
		}

		// With currentChunk null, later addToChunkTS calls are ignored until the next chunk
		// starts.
		currentChunk = null;

	}

	public void addToChunkTS(SanJoseTSHolder holder)
	{
		touch(System.currentTimeMillis());
		if (currentChunk != null && holder != null)
		{
			try
			{
				// Every committed block is also recorded as a repeater item tied to the open
				// chunk.
				SanJoseRepeaterHolder repeaterItem = new SanJoseRepeaterHolder(repeaterSequence, currentChunk.getChunkIndex(), holder);
				repeaterSequence++;
				synchronized (lock)
				{
					repeaterItems.add(repeaterItem);
				}

				byte[] buffer = holder.getBlock();
				switch (holder.getType())
				{
					case 8:
						currentChunk.incAudioCount();
						break;
					case 9:
						currentChunk.incVideoCount();
						if (holder.isKey())
							currentChunk.incVideoKeyCount();
						break;
				}
				// The chunk keeps the full block bytes but adds only the holder's payload length
				// to its data size, which is why the two totals differ in the overhead log.
				currentChunk.addBlock(buffer, holder.getOffset(), holder.getLen());
				currentChunk.incDataSize(holder.getDataLen());
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(Base64.subSequence(-11, "") + getContextStr() + Base64.subSequence(287, ""), e);
			}
		}
		return;
	}

	public long getRepeaterLastSeqence()
	{
		// Returns -1 while no repeater items exist.
		long lastSeq = -1;
		synchronized (lock)
		{
			int length = repeaterItems.size();
			if (length > 0)
			{
				SanJoseRepeaterHolder lastItem = repeaterItems.get(length - 1);
				lastSeq = lastItem.getSequence();
			}
		}
		return lastSeq;
	}

	/**
	 * Appends to the caller's list without clearing it; a negative sequence copies every item.
	 */
	public void getRepeaterItemsSanJose(List<SanJoseRepeaterHolder> repeaterItemList, long repeaterSeq)
	{
		synchronized (lock)
		{
			if (repeaterSeq < 0)
			{
				repeaterItemList.addAll(repeaterItems);
			}
			else
			{
				int length = repeaterItems.size();
				if (length > 0)
				{
					SanJoseRepeaterHolder firstItem = repeaterItems.get(0);
					// Finds the position by offset, which works because sequence numbers run
					// without gaps: with the first item at 40, a request for 43 starts at position
					// 3; a sequence already purged gives a negative offset and nothing is added.
					int index = (int)(repeaterSeq - firstItem.getSequence());
					if (index >= 0)
					{
						for (int i = index; i < length; i++)
						{
							SanJoseRepeaterHolder nextItem = repeaterItems.get(i);
							repeaterItemList.add(nextItem);
						}
					}
				}
			}
		}
	}

	/**
	 * Must be called with the lock held; it trims chunks, repeater items and captions together.
	 */
	private final void purgeOldChunks(int lastChunkIndex)
	{
		// Purge old chunks
		long lastTimecode = -1;
		// The latest start timecode among the removed chunks becomes the caption purge point.
		while (chunks.size() > maxChunkCount)
		{
			LiveStreamPacketizerSanJoseChunk firstChunk = chunks.remove(chunks.firstKey());
			if (firstChunk != null)
			{
				lastTimecode = Math.max(lastTimecode, firstChunk.getStartTimecode());
			}
		}

		// Purge old repeater items
		int length = repeaterItems.size();
		// Items are removed from the front while their chunk id is below lastChunkIndex minus
		// repeaterChunkCount; with 20 and 4, items of chunks below 16 go, and removal stops at the
		// first item that stays.
		while (length > 0)
		{
			if (repeaterItems.get(0).getChunkId() < lastChunkIndex - repeaterChunkCount)
			{
				repeaterItems.remove(0);
				length--;
			}
			else
				break;
		}

		// Purge old captions
		if (super.liveTimedTextProvider != null && lastTimecode >= 0)
		{
			// Captions are purged only when at least one chunk was removed in this call.
			super.liveTimedTextProvider.purgeCaptions(lastTimecode);
		}

		if (repeaterItems.size() > repeaterItemsMax)
			repeaterItemsMax = repeaterItems.size();
		return;
	}

	public LiveStreamPacketizerSanJoseChunk getChunkByFilename(String chunkName)
	{
		LiveStreamPacketizerSanJoseChunk chunk = null;
		try
		{
			// A negative index from the name parser means no lookup; parse errors are logged and
			// null is returned.
			int chunkIndex = LiveStreamPacketizerSanJoseUtils.chunkFilenameToIndex(chunkName);
			if (chunkIndex >= 0)
			{
				synchronized (lock)
				{
					chunk = chunks.get(new Integer(chunkIndex));
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(JSON.replace("", -68), e);
		}
		return chunk;
	}

	/**
	 * Returns the oldest and newest chunk index; on an empty map firstKey throws, the error is
	 * logged and {0, 0} is returned.
	 */
	public long[] getChunkRange()
	{
		long[] chunkNums = new long[2];
		try
		{
			synchronized (lock)
			{
				chunkNums[0] = chunks.firstKey().longValue();
				chunkNums[1] = chunks.lastKey().longValue();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(JSON.replace("", 387), e);
		}
		return chunkNums;
	}

	public LiveStreamPacketizerSanJoseChunk getChunkByIndex(long dataId)
	{
		LiveStreamPacketizerSanJoseChunk chunk = null;
		try
		{
			if (dataId >= 0)
			{
				synchronized (lock)
				{
					// The long index is narrowed to int to match the map's keys.
					chunk = chunks.get(new Integer((int)dataId));
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(JSON.replace("", 137), e);
		}
		return chunk;
	}

	public boolean isPlaylistReady()
	{
		synchronized (lock)
		{
			return chunks.size() >= minPlaylistChunks;
		}
	}

	public String getPlaylistStr()
	{
		synchronized (lock)
		{
			return playlistStr;
		}
	}

	public String getPlaylistFragmentStr()
	{
		synchronized (lock)
		{
			return playlistFragmentStr;
		}
	}

	public byte[] getABSTFullData()
	{
		synchronized (lock)
		{
			// Returns the stored array itself, under the lock so the reference is consistent with
			// the latest rebuild.
			return abstFullData.data;
		}
	}

	public byte[] getABSTStartData()
	{
		synchronized (lock)
		{
			return useFullAbstStart ? abstFullData.data : abstStartData.data;
		}
	}

	public int getABSTBoostrapVersion()
	{
		synchronized (lock)
		{
			return abstBootstrapVersion;
		}
	}

	/**
	 * Lets callers synchronize with this packetizer when reading several values that must belong
	 * to the same rebuild.
	 */
	public Object getLock()
	{
		return lock;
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
	 * Both callers hold the lock; on an empty map nothing is rebuilt and the previous playlist and
	 * boxes remain.
	 */
	private final void updateAbstData()
	{
		try
		{
			if (chunks.size() > 0)
			{
				if (calculatedBitrate <= 0)
				{
					// Calculate bitrate
					LiveStreamPacketizerSanJoseChunk firstChunk = chunks.get(chunks.firstKey());
					// Bitrate is bytes times 8 times 1000 over duration: 1,250,000 bytes over
					// 10,000 gives 1,000,000; a chunk with zero size or duration leaves it at 0
					// for the next rebuild to try.
					long dataSize = firstChunk.getDataSize();
					long duration = firstChunk.getDuration();
					if (dataSize > 0 && duration > 0)
						calculatedBitrate = (int)(dataSize * 8 * 1000 / duration);
				}

				buildPlaylist();
				// Both boxes are built with the same new version number, so start and full data
				// always match each other.
				abstVersionCounter++;
				abstBootstrapVersion = abstVersionCounter;
				abstFullData = buildAbst(true, abstVersionCounter);
				abstStartData = buildAbst(false, abstVersionCounter);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.subSequence(513, ""), e);
		}
	}

	public static String xmlCleanStr(String inputStr)
	{
		return inputStr;
	}

	/**
	 * Builds one combined playlist from several packetizers; any exception is logged and whatever
	 * text had been appended so far is returned.
	 */
	public static String getMultibitratePlaylistF4M(String titleStr, IHTTPStreamerSanJoseIndex chunkIndex, List<String> streamNames, Map<String, LiveStreamPacketizerSanJose> sjPacketizers)
	{
		StringBuffer playlistF4MBuf = null;

		playlistF4MBuf = new StringBuffer();

		try
		{

			// Try to determine the stream size
			int width = 0;
			int height = 0;

			List<Long> bitrates = chunkIndex.getBitrates();

			// Picks the widest video among each packetizer's newest chunk and takes that stream's
			// height with it; a packetizer with an empty chunk map makes lastKey throw, which ends
			// the whole build.
			for (String streamName : sjPacketizers.keySet())
			{
				LiveStreamPacketizerSanJose sjPacketizer = sjPacketizers.get(streamName);

				MediaCodecInfoVideo codecInfoVideo = null;
				LiveStreamPacketizerSanJoseChunk chunk = null;
				synchronized (sjPacketizer.lock)
				{
					chunk = sjPacketizer.chunks.get(sjPacketizer.chunks.lastKey());
					if (chunk == null)
						continue;
					codecInfoVideo = chunk.getCodecInfoVideo();
					if (codecInfoVideo == null)
						continue;
				}

				int tempWidth = 0, tempHeight = 0;

				tempWidth = codecInfoVideo.getDisplayWidth();
				tempHeight = codecInfoVideo.getDisplayHeight();

				if (tempWidth > width)
				{
					width = tempWidth;
					height = tempHeight;
				}
			}

			playlistF4MBuf.append(Base64.subSequence(297, ""));
			playlistF4MBuf.append(JSON.replace("", 53));
			if (titleStr != null)
				playlistF4MBuf.append(Base64.subSequence(3, "") + xmlCleanStr(titleStr) + JSON.replace("", 4) + "\n");

			if (width > 0 && height > 0)
			{
				playlistF4MBuf.append(JSON.replace("", -65) + width + JSON.replace("", 3) + "\n");
				playlistF4MBuf.append(JSON.replace("", 4) + height + Base64.subSequence(1537, "") + "\n");
			}

			playlistF4MBuf.append(Base64.subSequence(-71, ""));
			playlistF4MBuf.append(JSON.replace("", 1365));
			playlistF4MBuf.append(Base64.subSequence(34, ""));

			int streamNumber = 0;
			for (String streamName : streamNames)
			{
				LiveStreamPacketizerSanJose sjPacketizer = sjPacketizers.get(streamName);

				// Bitrates are matched to streamNames by position, so both lists must be in the
				// same order.
				long bitrate = (Long)bitrates.get(streamNumber++);

				// The kilobit value uses integer division by 1024 with a floor of 1; 800,000 gives
				// 781 and anything below 1024 gives 1.
				long bitrateKB = bitrate / 1024;
				if (bitrateKB <= 0)
					bitrateKB = 1;

				// Each stream's fragment has fixed markers replaced with its bitrate before being
				// appended.
				String playlistFragment = sjPacketizer.getPlaylistFragmentStr();
				playlistFragment = playlistFragment.replace(Base64.subSequence(109, ""), bitrate + "");
				playlistFragment = playlistFragment.replace(JSON.replace("", 5), bitrateKB + "");
				playlistFragment = playlistFragment.replace(Base64.subSequence(70, ""), bitrate + "");

				playlistF4MBuf.append(playlistFragment);
			}

			playlistF4MBuf.append(Base64.subSequence(-60, ""));

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.subSequence(729, ""), e);
		}

		return playlistF4MBuf.toString();
	}

	/**
	 * Rebuilds the single-stream playlist and the fragment used by getMultibitratePlaylistF4M; the
	 * results are published even when an exception cut the build short.
	 */
	private final void buildPlaylist()
	{
		StringBuffer playlist = new StringBuffer();
		StringBuffer playlistFragment = new StringBuffer();

		try
		{

			// Try to determine the stream size
			int width = 0;
			int height = 0;

			byte[] metaDataBytes = null;
			int metaDataOffset = 0;
			int metaDataLen = 0;
			// Takes the metadata from the same chunk the bootstrap treats as current.
			SanJoseTSHolder metaDataHolder = getMetaDataChunk();
			if (metaDataHolder != null)
			{
				metaDataBytes = metaDataHolder.getBlock();
				// Drops the first 11 bytes and the trailing 4 of the block, keeping only the
				// metadata payload.
				metaDataOffset = metaDataHolder.getOffset() + 11;
				metaDataLen = metaDataHolder.getLen() - 15;
				int skipCount = 0;
				if (metaDataBytes[metaDataOffset + skipCount] == 0)
					skipCount++;
			}

			LiveStreamPacketizerSanJoseChunk chunk = null;
			// Width and height come from the newest chunk's video codec info and stay 0 without
			// video.
			chunk = chunks.get(chunks.lastKey());
			MediaCodecInfoVideo codecInfoVideo = null;
			if (chunk != null)
			{
				codecInfoVideo = chunk.getCodecInfoVideo();
				if (codecInfoVideo != null)
				{
					width = codecInfoVideo.getDisplayWidth();
					height = codecInfoVideo.getDisplayHeight();
				}
			}

			String metaDataStr = null;
			if (metaDataBytes != null)
				metaDataStr = Base64.encodeBytes(metaDataBytes, metaDataOffset, metaDataLen, 8);

			String commonStr = JSON.replace("", -1);

			playlist.append(Base64.subSequence(3, ""));
			playlist.append(JSON.replace("", 17));
			if (streamName != null)
				playlist.append(Base64.subSequence(5, "") + xmlCleanStr(streamName) + Base64.subSequence(3, "") + "\n");

			if (width > 0 && height > 0)
			{
				playlist.append(JSON.replace("", 68) + width + JSON.replace("", 6) + "\n");
				playlist.append(JSON.replace("", 40) + height + Base64.subSequence(165, "") + "\n");
			}

			playlist.append(JSON.replace("", -15));
			playlist.append(Base64.subSequence(4, ""));
			playlist.append(Base64.subSequence(105, ""));

			// Fall back to a fixed bitrate until one has been calculated
			int playlistBitrate = 125000;
			// The bitrate printed in the playlist falls back to 125000 until calculatedBitrate is
			// known, while the bandwidth field is left out entirely until then.
			if (calculatedBitrate > 0)
				playlistBitrate = calculatedBitrate;

			String bandwidthOnPlaylist = "";
			String resolutionOnPlaylist = "";

			if (width > 0 && height > 0)
				resolutionOnPlaylist = JSON.replace("", -62) + width + Base64.subSequence(93, "") + height + JSON.replace("", 2);

			if (calculatedBitrate > 0)
				bandwidthOnPlaylist = Base64.subSequence(3, "") + calculatedBitrate / 1024 + Base64.subSequence(31, "");

			playlist.append(JSON.replace("", 3717) + resolutionOnPlaylist + bandwidthOnPlaylist + JSON.replace("", 483) + Base64.subSequence(1113, "").replace("", encryptionIdTag).replace(Base64.subSequence(5, ""), playlistBitrate + "") + Base64.subSequence(1911, "") + "\n");

			if (metaDataStr != null)
			{
				playlist.append(Base64.subSequence(589, "") + metaDataStr + Base64.subSequence(-17, "") + "\n");
			}

			playlist.append(Base64.subSequence(41, ""));
			playlist.append(Base64.subSequence(285, "") + commonStr + Base64.subSequence(1035, "") + JSON.replace("", 19).replace("", playlistBitrate + "") + JSON.replace("", 47) + "\n");

			playlist.append(Base64.subSequence(551, ""));

			playlistFragment.append(JSON.replace("", 119) + commonStr + JSON.replace("", 1403) + Base64.subSequence(36, "").replace("", "") + Base64.subSequence(-49, "") + "\n");

			// The fragment carries the session tag in the same way as the full playlist.
			String idTagStr = JSON.replace("", -27).replace("", encryptionIdTag);
			playlistFragment.append(JSON.replace("", 123) + resolutionOnPlaylist + JSON.replace("", 1) + JSON.replace("", 11) + JSON.replace("", 110) + idTagStr.replace(Base64.subSequence(1221, ""), Base64.subSequence(1221, "")) + JSON.replace("", 6) + "\n");

			if (metaDataStr != null)
			{
				playlistFragment.append(JSON.replace("", 273) + metaDataStr + JSON.replace("", 1645) + "\n");
			}

			playlistFragment.append(Base64.subSequence(57, ""));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(JSON.replace("", 81), e);
		}

		synchronized (lock)
		{
			playlistStr = playlist.toString();
			playlistFragmentStr = playlistFragment.toString();
		}
	}

	/**
	 * Builds the bootstrap box in one pass: the byte size is added up first from the same fields
	 * written below, so a layout change must update both parts; any exception is logged and a
	 * partly written buffer is still returned.
	 */
	private final ABSTData buildAbst(boolean startOnly, int abstVersion)
	{
		ABSTData abstData = null;
		SanJoseRandomAccessBuffer fileBuffer = null;
		int atomSize = 0;
		long firstSequence = -1;
		long lastSequence = -1;
		try
		{
			int chunkCount = chunks.size();
			if (chunkCount > 0)
			{
				int movieNum = 1;

				String updStr = titleStr;
				String abstLabelStr = Base64.subSequence(245, "");
				String ccUrl = "";
				String movieIdStr = "";
				String bootstrapUrl = "";

				int firstChunkIndex = 0;
				// The entry table covers the last playlistChunkCount chunks, or one more for
				// startOnly; with 10 chunks and a count of 4, that is 4 entries from position 6,
				// or 5 from position 5, and with 3 chunks it is all 3.
				if (startOnly)
					firstChunkIndex = chunkCount - (playlistChunkCount + 1);
				else
					firstChunkIndex = chunkCount - playlistChunkCount;
				if (firstChunkIndex < 0)
					firstChunkIndex = 0;

				LiveStreamPacketizerSanJoseChunk firstChunk = chunks.get(chunks.firstKey());

				// Despite its name, this value is the number of entries written, chunkCount minus
				// the first position.
				int lastChunkIndex = chunkCount - firstChunkIndex;
				int firstChunkId = firstChunk.getChunkIndex();

				// Calculate the size of the boxes
				atomSize += 8; // box header
				// Each entry in the size sum matches one write below, as labelled.
				atomSize += 4; // version and flags
				atomSize += 4; // bootstrap version
				atomSize += 1; // bootstrap flags
				atomSize += 4; // timescale
				atomSize += 8; // currentMediaTime
				atomSize += 8; // smpteTimeCodeOffset

				atomSize += SanJoseUtilities.getABSTStringLength(updStr);
				atomSize += 1;
				atomSize += 1;
				atomSize += 1;

				atomSize += SanJoseUtilities.getABSTStringLength(abstLabelStr) + SanJoseUtilities.getABSTStringLength(ccUrl) + SanJoseUtilities.getABSTStringLength("");

				atomSize += 1; // first inner box count
				atomSize += 8; // box header
				atomSize += 4; // version and flags
				atomSize += 1; // entry string count

				atomSize += SanJoseUtilities.getABSTStringLength(movieIdStr);
				atomSize += 4; // entry count
				// Eight bytes per movie entry: a 4-byte index and a 4-byte value.
				atomSize += (movieNum << 3); // entries
				atomSize += 1; // second inner box count
				atomSize += 8; // box header
				atomSize += 4; // version and flags
				atomSize += 4; // timescale
				atomSize += 1; // entry string count

				atomSize += SanJoseUtilities.getABSTStringLength(bootstrapUrl);
				atomSize += 4; // entry count

				// Sixteen bytes per chunk entry: 4 for the sequence number, 8 for the start time
				// and 4 for the duration.
				atomSize += (lastChunkIndex << 4); // one entry per chunk

				// Build file
				fileBuffer = new SanJoseRandomAccessBuffer(atomSize);
				byte[] intBytes = new byte[4];
				byte[] longBytes = new byte[8];

				// Space for the outer box size is reserved here and filled in by writeAtomSize
				// once the contents are written.
				long fullAtomSizePos = fileBuffer.getFilePointer();
				fileBuffer.write(intBytes);
				fileBuffer.write((JSON.replace("", 6)).getBytes());

				BufferUtils.longToByteArray(0x01, intBytes, 0, 1);
				fileBuffer.write(intBytes, 0, 1);
				BufferUtils.longToByteArray(0x00, intBytes, 0, 3);
				fileBuffer.write(intBytes, 0, 3);
				BufferUtils.intToByteArray(abstVersion, intBytes, 0, 4);
				fileBuffer.write(intBytes); // BootstrapVersion

				int profile = 0;
				boolean live = true;
				boolean update = true;

				// With profile 0, live and update set, the flags byte is 0x20 + 0x01 = 0x21.
				BufferUtils.intToByteArray((profile << 6) + (live ? 0x20 : 0x00) + (update ? 0x01 : 0x00), intBytes, 0, 1); // Bootstrap
				// flags
				fileBuffer.write(intBytes, 0, 1);

				BufferUtils.longToByteArray(1000, longBytes, 0, 4); // timeScale
				fileBuffer.write(longBytes, 0, 4);

				// The 5000 default survives only if the chunk lookup below finds nothing.
				long currentMediaTime = 5000;

				LiveStreamPacketizerSanJoseChunk lastChunk = chunks.get(chunks.lastKey());
				if (chunkGroupSize > 1 && chunkGroupGap > 0)
				{
					LiveStreamPacketizerSanJoseChunk firstChunkTemp = chunks.get(chunks.firstKey());
					LiveStreamPacketizerSanJoseChunk lastChunkTemp = lastChunk;
					int firstIndex = firstChunkTemp.getChunkIndex();
					int lastIndex = lastChunkTemp.getChunkIndex();

					// Grouping trace: oldest 1, newest 10, gap 2, size 3 gives 9 > 3, a group of
					// 10 - 1 - 2 = 7 capped at 3, so chunk 10 - 2 = 8 supplies the media time;
					// with newest 4 the test 3 > 3 fails and chunk 4 is used.
					if ((lastIndex - firstIndex) > (chunkGroupGap + 1))
					{
						int groupSize = (lastIndex - firstIndex) - chunkGroupGap;
						if (groupSize > chunkGroupSize)
							groupSize = chunkGroupSize;
						lastChunkTemp = chunks.get(new Integer((lastIndex - (groupSize - 1))));
					}
					lastChunk = lastChunkTemp;
				}
				if (lastChunk != null)
					currentMediaTime = lastChunk.getStartTimecode();

				BufferUtils.longToByteArray(currentMediaTime, longBytes, 0, 8);
				fileBuffer.write(longBytes, 0, 8);

				BufferUtils.longToByteArray(0, longBytes, 0, 8); // smpteTimeCodeOffset
				fileBuffer.write(longBytes, 0, 8);

				fileBuffer.write(updStr.getBytes());
				fileBuffer.write(0x00);

				fileBuffer.write(0x01);
				fileBuffer.write(0x00);
				fileBuffer.write(0x01);

				fileBuffer.write(abstLabelStr.getBytes());
				fileBuffer.write(0x00);

				fileBuffer.write(ccUrl.getBytes());
				fileBuffer.write(0x00);

				fileBuffer.write("".getBytes());
				fileBuffer.write(0x00);

				fileBuffer.write(0x01);

				long firstInnerBoxPos = fileBuffer.getFilePointer();
				fileBuffer.write(intBytes);
				fileBuffer.write((JSON.replace("", 4)).getBytes());

				BufferUtils.longToByteArray(0x01, intBytes, 0, 1);
				fileBuffer.write(intBytes, 0, 1);
				BufferUtils.longToByteArray(update ? 0x01 : 0x00, intBytes, 0, 3);
				fileBuffer.write(intBytes, 0, 3);

				fileBuffer.write(1);
				fileBuffer.write(movieIdStr.getBytes());
				fileBuffer.write(0x00);

				BufferUtils.longToByteArray(movieNum, intBytes, 0, 4);
				fileBuffer.write(intBytes);

				int movieIndex = 1;
				for (int i = 0; i < movieNum; i++)
				{
					BufferUtils.longToByteArray(movieIndex, intBytes, 0, 4);
					fileBuffer.write(intBytes);
					// The second field of each movie entry is written as -1 in four bytes, giving
					// 0xFFFFFFFF.
					BufferUtils.longToByteArray(-1, intBytes, 0, 4);
					fileBuffer.write(intBytes);
					movieIndex++;
				}

				// Inner box sizes are patched before the outer one, each from its recorded start
				// position.
				fileBuffer.writeAtomSize(firstInnerBoxPos);

				fileBuffer.write(1);
				long secondInnerBoxPos = fileBuffer.getFilePointer();
				fileBuffer.write(intBytes);
				fileBuffer.write((JSON.replace("", 171)).getBytes());

				BufferUtils.longToByteArray(0x01, intBytes, 0, 1);
				fileBuffer.write(intBytes, 0, 1);
				BufferUtils.longToByteArray(update ? 0x01 : 0x00, intBytes, 0, 3);
				fileBuffer.write(intBytes, 0, 3);

				BufferUtils.longToByteArray(1000, intBytes, 0, 4); // timescale
				fileBuffer.write(intBytes);

				fileBuffer.write(1);
				fileBuffer.write(bootstrapUrl.getBytes());
				fileBuffer.write(0x00);

				BufferUtils.longToByteArray(lastChunkIndex, intBytes, 0, 4);
				fileBuffer.write(intBytes);

				for (int i = firstChunkIndex; i < chunkCount; i++)
				{
					// Sequence numbers assume the map's keys run without gaps from the oldest
					// chunk: position i maps to key firstChunkId + i.
					int mhasedSequenceNumber = firstChunkId + i;
					if (firstSequence < 0)
						firstSequence = mhasedSequenceNumber;
					lastSequence = mhasedSequenceNumber;
					LiveStreamPacketizerSanJoseChunk chunk = chunks.get(new Integer(firstChunkId + i));
					long chunkDurationMS = chunk.getDuration();
					long startTimeMS = chunk.getStartTimecode();
					BufferUtils.longToByteArray(mhasedSequenceNumber, intBytes, 0, 4); // timecodeSequenceIndex
					fileBuffer.write(intBytes);
					// Each entry holds the chunk's start timecode and duration, both in the
					// 1000-per-second timescale declared above.
					BufferUtils.longToByteArray(startTimeMS, longBytes, 0, 8); // timecodeStart
					fileBuffer.write(longBytes);
					// Chunk duration
					BufferUtils.longToByteArray(chunkDurationMS, intBytes, 0, 4);
					fileBuffer.write(intBytes); // timecodeDuration
				}

				fileBuffer.writeAtomSize(secondInnerBoxPos);
				fileBuffer.writeAtomSize(fullAtomSizePos);

				fileBuffer.close();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(JSON.replace("", 1121), e);
		}
		// The returned data records the first and last sequence numbers written; when the map is
		// empty no buffer exists and null is returned.
		if (fileBuffer != null)
		{
			abstData = new ABSTData();
			abstData.data = fileBuffer.toArray();
			abstData.firstChunkIndex = firstSequence;
			abstData.lastChunkIndex = lastSequence;
		}
		return abstData;
	}

	/**
	 * Uses the same group selection as buildAbst, so the metadata comes from the chunk the
	 * bootstrap reports as current; the lock is re-entrant, so calling this from updateAbstData is
	 * fine.
	 */
	public SanJoseTSHolder getMetaDataChunk()
	{
		SanJoseTSHolder metaDataHolder = null;
		synchronized (lock)
		{
			if (chunks.size() > 0)
			{
				LiveStreamPacketizerSanJoseChunk chunk = chunks.get(chunks.lastKey());

				if (chunkGroupSize > 1 && chunkGroupGap > 0)
				{
					LiveStreamPacketizerSanJoseChunk firstChunk = chunks.get(chunks.firstKey());
					LiveStreamPacketizerSanJoseChunk lastChunk = chunk;
					int firstIndex = firstChunk.getChunkIndex();
					int lastIndex = lastChunk.getChunkIndex();
					if ((lastIndex - firstIndex) > (chunkGroupGap + 1))
					{
						int groupSize = (lastIndex - firstIndex) - chunkGroupGap;
						if (groupSize > chunkGroupSize)
							groupSize = chunkGroupSize;
						chunk = chunks.get(new Integer((lastIndex - (groupSize - 1))));
					}
				}
				if (chunk != null)
				{
					SanJoseTSHolder holder = chunk.getMetaDataHolder();
					if (holder != null)
						metaDataHolder = holder;
				}
			}
		}
		return metaDataHolder;
	}

	/**
	 * Reads the video profile from the oldest retained chunk and returns 0 when there is no chunk
	 * or no video.
	 */
	public int getProfileIDC()
	{
		int profileIDC = 0;
		synchronized (lock)
		{
			if (chunks.size() > 0)
			{
				LiveStreamPacketizerSanJoseChunk chunk = chunks.get(chunks.firstKey());
				if (chunk != null)
				{
					MediaCodecInfoVideo codecInfoVideo = chunk.getCodecInfoVideo();
					if (codecInfoVideo != null)
						profileIDC = codecInfoVideo.getVideoProfile();
				}
			}
		}
		return profileIDC;
	}

	public int getDebugRepeaterItemsSize()
	{
		return repeaterItemsMax;
	}

	/**
	 * Both chunk-id getters return -1 while the chunk map is empty.
	 */
	public int getFirstChunkId()
	{
		int chunkId = -1;
		synchronized (lock)
		{
			if (!chunks.isEmpty())
				chunkId = chunks.firstKey().intValue();
		}
		return chunkId;
	}

	public int getLastChunkId()
	{
		int chunkId = -1;
		synchronized (lock)
		{
			if (!chunks.isEmpty())
				chunkId = chunks.lastKey().intValue();
		}
		return chunkId;
	}

	public int getChunkCount()
	{
		int chunkCount = 0;
		synchronized (lock)
		{
			chunkCount = chunks.size();
		}
		return chunkCount;
	}

	public int getCalculatedBitrate()
	{
		synchronized (lock)
		{
			return calculatedBitrate;
		}
	}

	public int getChunkDurationTarget()
	{
		return chunkDurationTarget;
	}

	public int getPlaylistChunkCount()
	{
		return playlistChunkCount;
	}

	public String getRandomSessionStr()
	{
		return randomSessionStr;
	}

}
