/*
 * Builds playlist text from recorded DVR manifest entries and converts recorded audio and video
 * DVR chunks into packetized Cupertino chunks. On the playlist path, the two request-taking
 * methods convert the request to the DVR time scale and fetch entries. The entry-list
 * getAbsolutePlaylist then shifts the entries, writes the header lines and asks
 * buildPlaylistSegments for one duration line and one reference line per entry, adding key lines
 * from buildKeyTag. On the chunk path, convertDvrChunks parses the chunks into AMF packets, sorts
 * them, wraps each with packetToHolder and feeds them to a DvrCupertinoTSPacketizer, with an
 * optional encryptor. The instance lock and the static error counter are the only state kept
 * between calls.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrBaseEncryptionInfoDelegate;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkToAMFPacketParser;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestCodecEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrPlayerAdapterBase;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamStoreBase;
import com.lanteza.wms.dvr.DvrTimeScaleUtils;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrMbrShiftedEntry;
import com.lanteza.wms.dvr.mbr.DvrPlaylistAlignmentEntry;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoPacketHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncryptorFactory;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.ICupertinoEncryptor;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.parsers.atom.UUIDDvrHeaderData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class DvrPlayerAdapterCupertino extends DvrPlayerAdapterBase {
	private static final Class<DvrPlayerAdapterCupertino> CLASS = DvrPlayerAdapterCupertino.class;
	/**
	 * First argument of every log message format string in this class.
	 */
	private static final Object CLASS_NAME = JSON.replace("", 32 - 23);
	/**
	 * Per-instance lock; creating and initializing a chunk encryptor happens under it, so
	 * concurrent convertDvrChunks calls on one adapter do that step one at a time.
	 */
	private Object encryptorLock = new Object();
	/**
	 * Static, so shared by every adapter instance: once eight encryptor failures have been logged,
	 * later failures are no longer logged, although the chunk still fails.
	 */
	private static int encryptorErrorCount = 0;

	public DvrPlayerAdapterCupertino() {
	}

	/**
	 * Reads the debug flag from the application and DVR properties.
	 */
	@Override
	protected boolean isDebug(IHTTPStreamerApplicationContext appContext) {
		// Starts from the base class value, and each lookup passes the current value as its
		// default, so a property only overrides when it is present. The DVR properties of the
		// application instance are read last and win over the application properties.
		boolean debug  = super.isDebug(appContext);
		if(appContext != null) {
			WMSProperties props = appContext.getProperties();
			debug = props.getPropertyBoolean(Base64.subSequence(11 - 36, ""), debug);
			if(appContext.getAppInstance() != null) {
				debug = appContext.getAppInstance().getDvrProperties().getPropertyBoolean(Base64.subSequence(20 - -37, ""), debug);
			}
		}
		return debug;
	}
	
	/**
	 * Returns the DVR playlist for the given request.
	 */
	@Override
	public byte[] getAbsolutePlaylist(IHTTPStreamerApplicationContext appContext, IDvrStreamStore store, boolean isMultiBitrate, DvrPlaylistRequest playlistRequest, IDvrMbrPlaylistAlignment playlistAlignment) {
		byte[] playlist = null;
		// A null store is logged and null returned; callers get null both for "nothing to play"
		// and for errors.
		if (store == null) {
			WMSLogger logger = WMSLoggerFactory.getLogger(CLASS);
			logger.warn(String.format(JSON.replace("", 5 * 23), CLASS_NAME, store));
			return playlist;
		}
		
		if (isDebug(appContext)) {
			WMSLogger logger = WMSLoggerFactory.getLogger(CLASS);
			logger.info(String.format(JSON.replace("", 19 * 15), CLASS_NAME, store.getContextStr(), playlistRequest));
		}
		// A null request is checked only after the debug log, which prints it as null.
		if (playlistRequest == null)
			return playlist;

		// Only the entry lookup uses the DVR time-scale copy; the original request is handed to
		// the entry-list overload, which shifts entries against it.
		DvrPlaylistRequest dvrTimeScaleRequest = DvrTimeScaleUtils.convertToDvrTimeScale(store.getManifest().getTimeMap(), playlistRequest);

		try {
			// The third argument is true here and false in getMultibitrateAbsolutePlaylist.
			List<DvrManifestEntry> entries = getEntries(store, dvrTimeScaleRequest, true);
			if (entries == null || entries.isEmpty())
				return playlist;
			
			playlist = getAbsolutePlaylist(appContext, store, isMultiBitrate, entries, playlistRequest, playlistAlignment);
		}
		catch (Exception e) {
			WMSLogger logger = WMSLoggerFactory.getLogger(CLASS);
			logger.error(String.format(JSON.replace("", 51 * 13), CLASS_NAME, store.getContextStr()), e);
			playlist = null;
		}
		return playlist;
	}

	/**
	 * Same flow as the request-taking getAbsolutePlaylist, except that the entry lookup depends on
	 * isMultiBitrate and there is no early return for a null request before the time-scale
	 * conversion.
	 */
	@Override
	public byte[] getMultibitrateAbsolutePlaylist(IHTTPStreamerApplicationContext appContext, IDvrStreamStore store, boolean isMultiBitrate, DvrPlaylistRequest playlistRequest, IDvrMbrPlaylistAlignment playlistAlignment) {
	
		byte[] playlist = null;
		
		if(store == null)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(CLASS);
			logger.warn(String.format(JSON.replace("", 13 * 49), CLASS_NAME, store));
			return playlist;
		}

		if(isDebug(appContext)) {
			WMSLogger logger = WMSLoggerFactory.getLogger(CLASS);
			logger.info(String.format(Base64.subSequence(-11 - 46, ""),CLASS_NAME,store.getContextStr(),playlistRequest));
		}
		
		DvrPlaylistRequest dvrTimeScaleRequest = DvrTimeScaleUtils.convertToDvrTimeScale(store.getManifest().getTimeMap(), playlistRequest);

		try
		{
			if(!isMultiBitrate)
			{
				List<DvrManifestEntry> entries = getEntries(store, dvrTimeScaleRequest, false);
				if (entries == null || entries.isEmpty())
					return playlist;
				playlist = getAbsolutePlaylist(appContext, store, isMultiBitrate, entries, playlistRequest, playlistAlignment);
			}
			else
			{
				// The multibitrate branch uses the getEntries overload that takes an extra leading
				// int (8); both branches then build the playlist the same way.
				List<DvrManifestEntry> entries = getEntries(8, store, dvrTimeScaleRequest, false);
				if (entries == null || entries.isEmpty())
					return playlist;
				playlist = getAbsolutePlaylist(appContext, store, isMultiBitrate, entries, playlistRequest, playlistAlignment);
			}
		}
		catch (Exception e) {
			WMSLogger logger = WMSLoggerFactory.getLogger(CLASS);
			logger.error(String.format(Base64.subSequence(8 + 17, ""), CLASS_NAME, store.getContextStr()), e);
			playlist = null;
		}
		return playlist;

	}

	@Override
	public byte[] getAbsolutePlaylist(IHTTPStreamerApplicationContext appContext, IDvrStreamStore store, boolean isMultiBitrate, List<DvrManifestEntry> entries, DvrPlaylistRequest playlistRequest, IDvrMbrPlaylistAlignment playlistAlignment)
	{
		byte[] playlist = null;
		try
		{
			// An empty or null entry list is logged as a warning and yields null.
			if (entries == null || entries.isEmpty()) {
				WMSLogger logger = WMSLoggerFactory.getLogger(CLASS);
				logger.warn(String.format(JSON.replace("", 439 / 73), CLASS_NAME));
				return playlist;
			}
			if (playlistRequest == null)
				return playlist;

			DvrPlaylistAlignmentEntry playlistAlignmentEntry = null;
			
			// A live playlist needs both a live request and a live store; with a null store only
			// the request decides.
			boolean slsRequest = playlistRequest.isLiveRequest();
			if (store != null) {
				slsRequest = slsRequest && store.isLive();
				if (playlistAlignment != null)
					playlistAlignmentEntry = playlistAlignment.get(store.getStreamName());
			}

			DvrPlayerAdapterContextCupertino adapterContext = getDvrAdapterContext(appContext);

			// Adapter-context flags override the computed value, and forceLivePlaylist is checked
			// first, so it wins if both flags are set.
			if (adapterContext.forceLivePlaylist)
				slsRequest = true;
			else if (adapterContext.forceNonLivePlaylist)
				slsRequest = false;

			// Shifting applies the multibitrate alignment; the shifted entries, not the raw ones,
			// supply the start, stop and index used for every line below.
			List<DvrMbrShiftedEntry> shiftedEntries = dvrEntriesToShiftedEntries(appContext, store, entries, playlistRequest, playlistAlignment);

			if (!CollectionUtils.isEmpty(shiftedEntries))
			{
				int index = 0;
				DvrMbrShiftedEntry firstEntry = shiftedEntries.get(0);
				if (firstEntry != null)
					index = (int) firstEntry.index;

				// compute the target duration here
				int targetDuration = computeTargetDuration(shiftedEntries);

				// The application context is cast to the Cupertino streamer context; any other
				// context type throws, which the catch below turns into a null playlist.
				int extXVersion = ((HTTPStreamerApplicationContextCupertinoStreamer) appContext).getExtXVersion();
				boolean allStreamsTSPackets = ((HTTPStreamerApplicationContextCupertinoStreamer) appContext).isPacketizeAllStreamsAsTS();
				String playlistType = ((HTTPStreamerApplicationContextCupertinoStreamer) appContext).getDVRPlaylistType();

				StringBuffer playlistData = new StringBuffer();
				playlistData.append(Base64.subSequence(3 * 39, ""));

				if (extXVersion > 0)
					playlistData.append(JSON.replace("", 653 / 128).replace("", extXVersion + "") + "\n");

				// One of two values follows a common prefix depending on
				// adapterContext.allowCaching.
				playlistData.append(Base64.subSequence(8 - 46, "") + (adapterContext.allowCaching ? Base64.subSequence(875 / 127, "") : Base64.subSequence(40 + 98, "")) + "\n");

				if (playlistType != null)
					playlistData.append(JSON.replace("", 43 * 59) + playlistType + "\n");

				playlistData.append(JSON.replace("", -47 - -51) + targetDuration + "\n");
				playlistData.append(JSON.replace("", 59 * 59) + index + "\n");

				if (adapterContext.putEndTagBeforeChunks && !slsRequest)
					playlistData.append(JSON.replace("", -50 - -1));

				String defaultMediaType = Base64.subSequence(73 + 14, "");
				// The media-type token in segment names is taken from the codec entry at the
				// playlist start only for multibitrate playlists that are not packetized all as
				// TS.
				if (isMultiBitrate && !allStreamsTSPackets)
				{
					String mbrMediaType = JSON.replace("", 9 * 31);

					if (store != null)
					{
						IDvrManifest manifest = store.getManifest();
						if (manifest != null)
						{
							DvrManifestCodecEntry manifestCodecEntry = manifest.getCodecEntryForTime(playlistRequest.getPlaylistStart());
							if (manifestCodecEntry != null && manifestCodecEntry instanceof DvrManifestCodecEntry)
							{
								DvrManifestCodecEntry dvrManifestCodecEntry = (DvrManifestCodecEntry) manifestCodecEntry;
								int audioCodecId = dvrManifestCodecEntry.getAudioCodec().getCodecId();
								// Audio codec id 2 is the id convertDvrChunks treats as MP3; it
								// selects a different media-type token.
								if (audioCodecId == 2)
									mbrMediaType = Base64.subSequence(15 * 63, "");
							}
						}
					}
					playlistData.append(buildPlaylistSegments(mbrMediaType, appContext, store, shiftedEntries, playlistAlignmentEntry));
				}
				else
				{
					playlistData.append(buildPlaylistSegments(defaultMediaType, appContext, store, shiftedEntries, playlistAlignmentEntry));
				}
				if (!adapterContext.putEndTagBeforeChunks && !slsRequest)
					playlistData.append(Base64.subSequence(3 - -58, ""));

				if (isDebug(appContext)) {
					WMSLogger logger = WMSLoggerFactory.getLogger(CLASS);
					logger.info(String.format(Base64.subSequence(16 + 3, ""), CLASS_NAME, (store == null ? Base64.subSequence(7 * 49, "") : store.getContextStr()), playlistData.toString()));
				}
				// getBytes() uses the platform default charset.
				playlist = playlistData.toString().getBytes();
			}else if (isMbrDebugOnEmptyShiftedEntries(appContext))
				logDetailsWhenShiftingFails(store, entries, playlistRequest, playlistAlignment);
		}
		catch (Exception e) {
			WMSLogger logger = WMSLoggerFactory.getLogger(CLASS);
			logger.error(String.format(JSON.replace("", -8 - -26), CLASS_NAME, (store == null ? JSON.replace("", 759 / 229) : store.getContextStr())), e);
			playlist = null;
		}
		return playlist;
	}

	//compute the target duration based on the shiftedEntries
	private final int computeTargetDuration(List<DvrMbrShiftedEntry> shiftedEntries)
	{
		// With no entries the target duration falls back to 2.
		if (shiftedEntries == null || shiftedEntries.isEmpty())
			return 2;

		long maxDuration = 0;
		for (DvrMbrShiftedEntry dvrdMbr : shiftedEntries)
		{
			long duration = dvrdMbr.stop - dvrdMbr.start;
			if (duration > maxDuration)
				maxDuration = duration;
		}
		// Durations are in milliseconds, and adding 0.5 before Math.round rounds up. For example,
		// a longest entry of 5400 ms gives 5.4 + 0.5 = 5.9, which becomes 6. Exact seconds also go
		// up by one: 6000 ms gives 6.5, which becomes 7.
		int targetDuration = (int) Math.round(((double) maxDuration) / 1000 + 0.5);
		return targetDuration;
	}

	private final String buildPlaylistSegments(String mediaType, IHTTPStreamerApplicationContext httpStreamer, IDvrStreamStore store, List<DvrMbrShiftedEntry> shiftedEntries, DvrPlaylistAlignmentEntry alignmentEntry)
	{
		StringBuffer playlistData = new StringBuffer();
		if (shiftedEntries == null)
			return "";

		String lastEncInfo = "";

		// Both formatting options default to true when no streamer context is given.
		boolean printFloatingPointDurations = true;
		if (httpStreamer != null)
			printFloatingPointDurations = ((HTTPStreamerApplicationContextCupertinoStreamer) httpStreamer).isFloatingPointDurations();
		boolean relativeRefs = true;
		if (httpStreamer != null)
			relativeRefs = ((HTTPStreamerApplicationContextCupertinoStreamer) httpStreamer).isRelativePlaylistItems();

		int shiftedEntriesSize = shiftedEntries.size();

		String defMediaName = resolveMediaName(store);

		int offsetIndex = 0;

		DvrBaseEncryptionInfoDelegate encInfoDelegate = getChunkEncryptionDelegate(store);

		long baseTime = shiftedEntries.get(offsetIndex).start;

		List<DvrManifestEntry> gapEntries = null;

		try
		{
			// Gap entries come from manifest channel 999 starting at 0; any failure, including a
			// null store or manifest, leaves an empty list so no gap markers are written.
			gapEntries = store.getManifest().getManifestChannel(999).getRecordedEntries((int) offsetIndex);
		}
		catch (Exception e)
		{
			gapEntries = new ArrayList<DvrManifestEntry>();
		}

		// The first gap entry is dropped, so only later gaps can mark a segment.
		if (!gapEntries.isEmpty())
			gapEntries.remove(0);

		if (shiftedEntriesSize > 0)
		{
			int MIN_SEEK_TIME = 250; // an entry starting within 250 milliseconds of the next gap entry is marked

			for (int i = offsetIndex; i < shiftedEntriesSize; i++)
			{
				DvrMbrShiftedEntry shiftedEntry = shiftedEntries.get(i);
				if (shiftedEntry == null || shiftedEntry.entry == null)
					continue;

				DvrManifestEntry entry = shiftedEntry.entry;
				long duration = shiftedEntry.stop - shiftedEntry.start;
				boolean atGap = false;

				// Only the head of the gap list is compared, so gaps must be in the same time
				// order as the entries. A matched gap is consumed, so it marks at most one
				// segment. For example, an entry starting at 60100 and a gap at 60000 differ by
				// 100, which is under 250, so the marker line is written and the gap removed.
				if (!gapEntries.isEmpty())
				{
					long nextGapEntryTimecode = gapEntries.get(0).getStartTimecode();
					// The entry's own recorded start timecode is compared, not the shifted start.
					if (Math.abs(shiftedEntry.entry.getStartTimecode() - nextGapEntryTimecode) < MIN_SEEK_TIME)
					{
						atGap = true;
						gapEntries.remove(0);
					}
				}
				if (atGap)
					playlistData.append(JSON.replace("", 40 - 19));

				CupertinoEncInfo encInfo = null;
				long entryIndex = entry.getIndex();
				// Encryption info is requested only for chunk entries, with the entry index cast
				// to int; a non-Cupertino result is logged and ignored.
				if (encInfoDelegate != null && entry instanceof DvrManifestChunkEntry)
				{
					IDvrEncryptionInfo encInfoTmp = encInfoDelegate.getEncryptionInfo(1, (int) entryIndex, entry, httpStreamer, store);
					if (encInfoTmp != null)
					{
						if (encInfoTmp instanceof CupertinoEncInfo)
							encInfo = (CupertinoEncInfo) encInfoTmp;
						else
						{
							WMSLogger logger = WMSLoggerFactory.getLogger(CLASS);
							logger.warn(String.format(JSON.replace("", 1139 / 205), CLASS_NAME, encInfoTmp));
						}
					}
				}

				if (encInfo != null && encInfo.isValid())
				{
					String encInfoStr = buildKeyTag(encInfo);
					// A key line is written only when it differs from the last one written, so a
					// run of segments sharing the same key gets a single line before its first
					// segment.
					if (encInfoStr != null && !encInfoStr.equals(lastEncInfo))
					{
						playlistData.append(encInfoStr);
						lastEncInfo = encInfoStr;
					}
				}

				String durationStr = "";
				// With floating-point durations, 2500 ms prints as "2.5"; otherwise the conversion
				// is left to LiveStreamPacketizerCupertinoUtils.millisToSecondsDuration.
				if (printFloatingPointDurations)
					durationStr = ((double) duration) / 1000 + "";
				else
					durationStr = LiveStreamPacketizerCupertinoUtils.millisToSecondsDuration(duration) + "";

				playlistData.append(JSON.replace("", 45 * 33) + durationStr + "" + "\n");

				// Fills a file-name template with the store's media name, the shifted entry index
				// and the media-type token, then places it into the relative or absolute reference
				// template.
				String strDefMediaFileName = Base64.subSequence(47 * 31, "").replace("", defMediaName).replace(Base64.subSequence(-58 - 29, ""), "" + shiftedEntry.index).replace(Base64.subSequence(5 * 63, ""), mediaType);
				String playlistPathRef = relativeRefs ? Base64.subSequence(13 * 17, "") : JSON.replace("", 334 / 98);

				playlistPathRef = playlistPathRef.replace(Base64.subSequence(432 / 97, ""), strDefMediaFileName);

				playlistData.append(playlistPathRef);
				playlistData.append("\n");
			}
		}
		return playlistData.toString();
	}

	/**
	 * Builds the playlist key lines for the given encryption info.
	 */
	private final String buildKeyTag(CupertinoEncInfo encInfo)
	{
		int encType = encInfo.getEncMethod();
		String info = null;

		// Returns null for methods not reported in the playlist; the caller then writes no key
		// line.
		if (!CupertinoEncInfo.isMethodReportedInPlaylist(encType))
			return info;

		if (CupertinoEncInfo.isMethodReportedWithKeyHeader(encType))
		{
			String url = encInfo.getEncUrl();
			// The key-header form needs a URL; without one nothing is written for it.
			if (url == null)
				return info;

			String encIVStr = "";
			byte[] encIVBytes = encInfo.getEncIVBytes();
			// The IV is appended as hex, followed by key format and key format version when each
			// is present.
			if (encIVBytes != null)
				encIVStr += Base64.subSequence(1100 / 197, "") + BufferUtils.encodeHexString(encIVBytes);

			if (encInfo.getEncKeyFormat() != null)
				encIVStr += JSON.replace("", -24 - -10) + encInfo.getEncKeyFormat() + "";

			if (encInfo.getEncKeyFormatVersion() != null)
				encIVStr += JSON.replace("", 49 + 18) + encInfo.getEncKeyFormatVersion() + "";

			info = Base64.subSequence(770 / 200, "").replace("", CupertinoEncInfo.encMethodToString(encInfo.getEncMethod())) + encIVStr + "\n";

			String urlSuffix = "";
			if (url.indexOf("") >= 0)
				urlSuffix = "";

			info = info.replace(JSON.replace("", 536 / 168), url + urlSuffix + JSON.replace("", -31 - -29) + "" + Base64.subSequence(11 - -24, ""));
		}
		// When a method is reported with both header kinds, the PlayReady result replaces the
		// key-header result built above instead of being added to it.
		if (CupertinoEncInfo.isMethodReportedWithPlayReadyHeader(encType))
		{
			String playreadyHeader = encInfo.getEncPlayReadyHeader();
			if (playreadyHeader != null)
			{
				String encIVStr = "";
				byte[] encIVBytes = encInfo.getEncIVBytes();
				if (encIVBytes != null)
					encIVStr += JSON.replace("", 35 * 17) + BufferUtils.encodeHexString(encIVBytes) + "\n";

				// The PlayReady text is the optional hex IV line followed by the header line.
				info = encIVStr + Base64.subSequence(105 - 87, "").replace("", playreadyHeader) + "\n";

			}
		}
		return info;
	}

	private final String resolveMediaName(IDvrStreamStore ringBufferStore)
	{
		// Without a store a fixed default name is used; with one, the store must be a
		// DvrStreamStoreBase or the cast throws.
		String defMediaName = JSON.replace("", 47 - -39);
		if (ringBufferStore != null)
			defMediaName = ((DvrStreamStoreBase)ringBufferStore).getCupertinoMediaName();
		return defMediaName;
	}

	private final int resolveVideoPid(IDvrStreamStore ringBufferStore)
	{
		// The PID resolvers fall back to 256, 257 and 258 for video, audio and data when there is
		// no store.
		int videoPID = 256;
		if (ringBufferStore != null)
			videoPID = ((DvrStreamStoreBase)ringBufferStore).getVideoPID();
		return videoPID;
	}

	private final int resolveAudioPid(IDvrStreamStore ringBufferStore)
	{
		int audioPID = 257;
		if (ringBufferStore != null)
			audioPID = ((DvrStreamStoreBase)ringBufferStore).getAudioPID();
		return audioPID;
	}

	private final int resolveDataPid(IDvrStreamStore ringBufferStore)
	{
		int dataPID = 258;
		if (ringBufferStore != null)
			dataPID = ((DvrStreamStoreBase)ringBufferStore).getDataPID();
		return dataPID;
	}

	/**
	 * Converts the DVR video and audio chunks into a single cupertino chunk.
	 */
	@Override
	public Object convertDvrChunks(IHTTPStreamerApplicationContext appContext, IDvrStreamStore store, int mediaType, DvrManifestEntry videoManifestEntry, DvrChunk videoChunk, DvrManifestEntry audioManifestEntry, DvrChunk audioChunk, DvrManifestEntry dataManifestEntry, DvrChunk dataChunk, long absPlaylistTimecode)
	{

		try
		{

			// A null store or a call with neither a complete video pair nor a complete audio pair
			// (entry plus chunk) yields null.
			if (store == null)
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(CLASS);
				logger.warn(String.format(JSON.replace("", 19 * 29), CLASS_NAME));
				return null;
			}

			boolean debug = isDebug(appContext);
			if (debug)
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(CLASS);
				logger.info(String.format(Base64.subSequence(55 * 59, ""), CLASS_NAME, store.getContextStr(), mediaType, videoManifestEntry, audioManifestEntry, absPlaylistTimecode));
			}

			boolean hasVideo = (videoManifestEntry != null && videoChunk != null);
			boolean hasAudio = (audioManifestEntry != null && audioChunk != null);

			if (!hasVideo && !hasAudio)
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(CLASS);
				logger.warn(String.format(Base64.subSequence(110 + 16, ""), CLASS_NAME, store.getContextStr(), audioManifestEntry, videoManifestEntry));
				return null;
			}

			DvrPlayerAdapterContextCupertino adapterContext = getDvrAdapterContext(appContext);

			WMSProperties streamStoreProperties = store.getProperties();
			// Number of audio frames grouped into one holder before it is handed to the
			// packetizer, default 3.
			int cupertinoBufferLen = streamStoreProperties.getPropertyInt(Base64.subSequence(-34 - 51, ""), 3);

			long fromTimecode = 0;
			long toTimecode = 0;

			int chunkIndex = 0;

			// The time range and chunk index come from the video entry when video is present,
			// otherwise from the audio entry.
			if (hasVideo)
			{
				if (videoManifestEntry != null)
				{
					fromTimecode = videoManifestEntry.getStartTimecode();
					toTimecode = videoManifestEntry.getStopTimecode();
					chunkIndex = videoManifestEntry.getIndex();
				}
			}
			else
			{
				if (audioManifestEntry != null)
				{
					fromTimecode = audioManifestEntry.getStartTimecode();
					toTimecode = audioManifestEntry.getStopTimecode();
					chunkIndex = audioManifestEntry.getIndex();
				}
			}

			// Entry times are relative, so the playlist's absolute timecode is added; the packet
			// parsing below gets the same offset.
			fromTimecode += absPlaylistTimecode;
			toTimecode += absPlaylistTimecode;
			
			MediaCodecInfoAudio audioInfo = null;
			MediaCodecInfoVideo videoInfo = null;
			int audioCodecId = -1;
			int videoCodecId = -1;
			int audioSamplesPerFrame = -1;
			int audioSampleFrequency = -1;
			if (hasAudio)
			{
				// Codec ids default to 10 for audio and 7 for video when the chunk carries no
				// media info; the audio rate and frame size stay -1 and may be filled in from the
				// first audio packet later.
				audioCodecId = 10;
				
				audioInfo = audioChunk.getMediaInfoAudio();
				if(audioInfo != null) {
					audioCodecId = audioInfo.getCodecId();
					audioSampleFrequency = audioInfo.getAudioSampleFrequency();
					audioSamplesPerFrame = audioInfo.getAudioSamplesPerFrame();
				}
			}
			if (hasVideo)
			{
				videoCodecId = 7;
				videoInfo = videoChunk.getMediaInfoVideo();
				if (videoInfo != null)
					videoCodecId = videoInfo.getCodecId();
			}

			long fromTimecode90 = fromTimecode * 90;

			DvrCupertinoTSPacketizer packetizer = new DvrCupertinoTSPacketizer();
			packetizer.setVideoPID(resolveVideoPid(store));
			packetizer.setAudioPID(resolveAudioPid(store));
			packetizer.setDataPID(resolveDataPid(store));
						
			packetizer.setCupertinoAlwaysSendZeroPacketLen(appContext.getAppInstance().getLiveStreamPacketizerProperties().getPropertyBoolean(Base64.subSequence(47 * 61, ""), packetizer.getCupertinoAlwaysSendZeroPacketLen()));

			// set encryption
			CupertinoEncInfo encInfo = null;
			DvrBaseEncryptionInfoDelegate encInfoDelegate = getChunkEncryptionDelegate(store);

			if (encInfoDelegate != null)
			{
				IDvrEncryptionInfo encInfoTmp = null;
				if (hasVideo && videoManifestEntry instanceof DvrManifestChunkEntry)
					encInfoTmp = encInfoDelegate.getEncryptionInfo(1, chunkIndex, videoManifestEntry, appContext, store);
				else if(hasAudio && audioManifestEntry instanceof DvrManifestChunkEntry)
					encInfoTmp = encInfoDelegate.getEncryptionInfo(1, chunkIndex, audioManifestEntry, appContext, store);
				
				if(encInfoTmp != null && !(encInfoTmp instanceof CupertinoEncInfo)) {
					WMSLogger logger = WMSLoggerFactory.getLogger(CLASS);
					logger.warn(String.format(Base64.subSequence(25 * 63, ""),CLASS_NAME,encInfoTmp));
					encInfoTmp = null;
				}
				
				if(encInfoTmp != null && encInfoTmp instanceof CupertinoEncInfo) {
					encInfo = (CupertinoEncInfo) encInfoTmp;
					if (encInfo.isValid())
					{
						// Encryptor creation and init run under the instance lock with the chunk
						// index.
						synchronized (encryptorLock)
						{
							encInfo.setEncMethodIfNotSet();
							try
							{
								ICupertinoEncryptor tsEncryptor = CupertinoEncryptorFactory.createEncryptor(encInfo);
								tsEncryptor.init(encInfo, chunkIndex);
								packetizer.setEncryptor(tsEncryptor);
							}
							catch (Exception e)
							{
								// Any failure aborts the whole chunk with null instead of
								// producing an unencrypted one.
								if (encryptorErrorCount < 8)
								{
									WMSLogger logger = WMSLoggerFactory.getLogger(CLASS);
									logger.error(String.format(JSON.replace("", 29 * 35), CLASS_NAME, store.getContextStr(), chunkIndex, encInfo, e.getMessage(), videoManifestEntry, audioManifestEntry), e);
									encryptorErrorCount++;
								}
								return null;
							}
						}
					}
					else
						encInfo = null;
				}
			}

			// init the DVR chunk
			LiveStreamPacketizerCupertinoChunk dvrChunk = new LiveStreamPacketizerCupertinoChunk(chunkIndex);
			dvrChunk.setStartTimecode(fromTimecode);
			dvrChunk.setCacheable(false);
			dvrChunk.setStreamMode(mediaType);
			dvrChunk.setDuration(toTimecode - fromTimecode);

			if (encInfo != null)
			{
				dvrChunk.setEncUrl(encInfo.getEncUrl());
				dvrChunk.setEncRepeaterBytes(encInfo.getEncRepeaterBytes());
				dvrChunk.setEncMethod(encInfo.getEncMethod());
				dvrChunk.setEncIVBytes(encInfo.getEncIVBytes());
				dvrChunk.setEncKeyFormat(encInfo.getEncKeyFormat());
				dvrChunk.setEncKeyFormatVersion(encInfo.getEncKeyFormatVersion());
				dvrChunk.setEncPlayReadyHeader(encInfo.getEncPlayReadyHeader());
			}
			
			if(hasAudio)
				dvrChunk.setCodecInfoAudio(audioInfo);
			
			if(hasVideo)
				dvrChunk.setCodecInfoVideo(videoInfo);
			
			// The chunk fields, including encryption and codec info, are set before the packetizer
			// is initialized with the chunk.
			packetizer.init(dvrChunk, adapterContext, mediaType, videoCodecId, videoInfo, audioCodecId, audioInfo, fromTimecode);

			// extract video packets
			DvrChunkToAMFPacketParser avAMFPacketParser = new DvrChunkToAMFPacketParser();

			List<AMFPacket> videoAMFPackets = null;
			if (hasVideo)
				videoAMFPackets = DvrChunkToAMFPacketParser.createAMFPacketsFromAVChunk(videoChunk, absPlaylistTimecode);

			// extract audio packets
			long avSyncDelta = 0;
			List<AMFPacket> audioAMFPackets = null;

			if (hasAudio)
			{
				audioAMFPackets = DvrChunkToAMFPacketParser.createAMFPacketsFromAVChunk(audioChunk, absPlaylistTimecode);
				UUIDDvrHeaderData headerData = avAMFPacketParser.extractHeaderInfo(audioChunk);
				if (headerData != null)
				{
					// Difference between the header's 90 kHz start and its millisecond start
					// scaled to 90 kHz. For example, packetStart 1000 and packetStart90 90045 give
					// 45. Anything beyond 180 (2 ms) is discarded as 0.
					avSyncDelta = headerData.packetStart90 - (headerData.packetStart * 90);
					if (Math.abs(avSyncDelta) > 180)
						avSyncDelta = 0;
				}
			}

			if (hasAudio && audioAMFPackets != null)
			{
				// Missing sample rate or frame size is derived from the first audio packet through
				// extractAudioInfoFromPacket, which handles codec ids 10 and 2 only.
				if(audioSampleFrequency == -1 || audioSamplesPerFrame == -1) {
					MediaCodecInfoAudio audioInfoTmp = extractAudioInfoFromPacket(audioCodecId, audioAMFPackets.get(0));
					if(audioInfoTmp != null) {
						audioSampleFrequency = audioInfoTmp.getAudioSampleFrequency();
						audioSamplesPerFrame = audioInfoTmp.getAudioSamplesPerFrame();
					}
				}
			}

			List<AMFPacket> sortedPackets = new ArrayList<AMFPacket>();

			// for MP3 audio the first packet is dropped
			if (audioAMFPackets != null && !audioAMFPackets.isEmpty())
			{
				// For codec id 2 the first audio packet is removed before merging, so it never
				// reaches the packetizer.
				if (audioCodecId == 2)
				{
					AMFPacket audioConfigPacket = audioAMFPackets.remove(0);
				}
				sortedPackets.addAll(audioAMFPackets);
			}
			if (videoAMFPackets != null && !videoAMFPackets.isEmpty())
				sortedPackets.addAll(videoAMFPackets);
			// Audio and video packets are merged into one list and ordered with
			// PacketTimeComparator before packetizing.
			Collections.sort(sortedPackets, new PacketTimeComparator());

			CupertinoPacketHolder audioHolder = null;
			
			int audioCount = 0;
			int holderSampleRate = -1;
			long holderSampleCount = 0;

			for (AMFPacket packet : sortedPackets)
			{
				int packetType = packet.getType();

				CupertinoPacketHolder holder = packetToHolder(packet);
				// The packet's absolute timecode is set to the holder's timecode, which
				// packetToHolder read from the same packet.
				packet.setAbsTimecode(holder.getTimecode());

				// Audio is packetized only when both sample rate and frame size are known;
				// otherwise audio packets match neither branch and are not added.
				if (packetType == 8 && audioSampleFrequency > 0 && audioSamplesPerFrame > 0)
				{
					long absPacketTS = holder.getTimecode();
					long tsTimecode90 = absPacketTS * 90 + avSyncDelta;

					// For codec ids 2 and 10 the 90 kHz timestamp is rebuilt from a running sample
					// count while it stays within 1 ms of the packet time. For example, at 44100
					// Hz and 1024 samples per frame, starting at count 0, a packet at 23 ms gives
					// count 1024, which predicts 23 ms, so the timestamp becomes
					// round(1024*90000/44100) = 2090 instead of 2070. A larger drift resets the
					// count from the packet time.
					if (audioCodecId == 2 || audioCodecId == 10)
					{
						if (holderSampleRate != -1 && holderSampleRate == audioSampleFrequency)
						{
							holderSampleCount += audioSamplesPerFrame;
							int testDelta = (int) Math.abs(Math.round(holderSampleCount * 1000.0 / holderSampleRate) - absPacketTS);
							if (testDelta <= 1)
							{
								tsTimecode90 = Math.round((double) (holderSampleCount * 90000L) / holderSampleRate);
							}
							else
							{
								holderSampleCount = Math.round((absPacketTS * 90 + avSyncDelta) * holderSampleRate / 90000.0);
								tsTimecode90 = absPacketTS * 90 + avSyncDelta;
							}
						}
						else
						{
							// The first audio packet, or a rate change, starts the count from the
							// packet time and keeps the plain 90 kHz timestamp.
							holderSampleRate = audioSampleFrequency;
							holderSampleCount = Math.round((absPacketTS * 90 + avSyncDelta) * holderSampleRate / 90000.0);
						}
					}

					holder.setTimecode90(tsTimecode90);

					// A new group takes its timecodes from its first frame; once it holds
					// cupertinoBufferLen frames it is sent and a new group starts.
					if (audioHolder == null)
					{
						audioHolder = new CupertinoPacketHolder();
						audioHolder.setType(8);
						audioHolder.setCodecInfo(audioInfo);
						audioHolder.setTimecode(absPacketTS);
						audioHolder.setTimecode90(tsTimecode90);
					}
					audioHolder.addHolder(holder);

					if (audioHolder.getHolders().size() == cupertinoBufferLen)
					{
						packetizer.addToChunk(audioHolder, mediaType);
						audioCount++;
						audioHolder = null;
					}
				}
				else if (packetType == 9)
				{
					holder.setCodecInfo(videoInfo);
					packetizer.addToChunk(holder, mediaType);
				}
			}
			// A final partial group is flushed, so audioCount counts groups, not frames.
			if (audioHolder != null)
			{
				packetizer.addToChunk(audioHolder, mediaType);
				audioCount++;
			}

			dvrChunk.setAudioCount(audioCount);
			// Made once, after the last addToChunk, with a null holder and true.
			packetizer.queueHolder(null, true);

			if (debug)
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(CLASS);
				logger.info(String.format(Base64.subSequence(47 * 49, ""),CLASS_NAME, store == null ? Base64.subSequence(100 + 17, "") : store.getContextStr(), dvrChunk.getAudioCount(), dvrChunk.getVideoCount(),dvrChunk.getBlockCount(),dvrChunk.getDataSize()));
			}

			return dvrChunk;

		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(CLASS);
			logger.error(String.format(Base64.subSequence(31 - 27, ""), CLASS_NAME, store == null ? Base64.subSequence(572 / 153, "") : store.getContextStr()), e);
		}
		return null;
	}

	public static MediaCodecInfoAudio extractAudioInfoFromPacket(int audioCodecId, AMFPacket audioConfigPacket){
		
		MediaCodecInfoAudio audioInfo = null;
		// For codec id 10 the config starts after a two-byte prefix; it is decoded only when the
		// packet has at least 4 bytes, and the remaining bytes become the stored codec config.
		if (audioCodecId == 10)
		{
			AACFrame aacConfig = null;
			if (audioConfigPacket.getSize() >= 4)
				aacConfig = AACUtils.decodeAACCodecConfig(audioConfigPacket.getData(), 2);
				
			if(aacConfig != null)
			{
				byte[] dsi = new byte[audioConfigPacket.getSize() - 2];
				System.arraycopy(audioConfigPacket.getData(), 2, dsi, 0, dsi.length);
	
				audioInfo = new MediaCodecInfoAudio();
				audioInfo.setCodecId(10);
				audioInfo.setAudioObjectType(aacConfig.getProfileObjectType());
				audioInfo.setAudioSamplesPerFrame(aacConfig.getSampleCount());
				audioInfo.setAudioChannels(aacConfig.getChannels());
				audioInfo.setAudioSampleFrequency(aacConfig.getSampleRate());
				audioInfo.setCodecConfig(dsi);
			}
		}
		else if (audioCodecId == 2) {
			
			// For codec id 2 the four header bytes after the first byte are synced and decoded;
			// mode 3 gives one channel and every other mode two. Any other codec id, a too-short
			// packet or a failed sync returns null.
			if (audioConfigPacket.getSize() >= 5)
			{
				byte[] audioHeader = new byte[4];
				MP3HeaderData mp3HeaderData = new MP3HeaderData();
				System.arraycopy(audioConfigPacket.getData(), 1, audioHeader, 0, 4);
				int mp3dec = MP3BufferedDecoder.syncHeader((byte) 0, audioHeader, mp3HeaderData);
				if (mp3dec != 0)
				{
					MP3BufferedDecoder.decodeHeader(mp3dec, 0, mp3HeaderData);
					int channels = 2;
					switch (mp3HeaderData.h_mode)
					{
						case 0: //Channels.STEREO
							channels = 2;
							break;
						case 1: //Channels.JOINT_STEREO
							channels = 2;
							break;
						case 2: //Channels.DUAL_CHANNEL
							channels = 2;
							break;
						case 3: //Channels.SINGLE_CHANNEL
							channels = 1;
							break;
					}
					
					audioInfo = new MediaCodecInfoAudio();
					audioInfo.setCodecId(2);
					audioInfo.setAudioObjectType(MP3Utils.layerToObjectType(mp3HeaderData.h_layer));
					audioInfo.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(mp3HeaderData));
					audioInfo.setAudioChannels(channels);
					audioInfo.setAudioSampleFrequency(MP3BufferedDecoder.frequency(mp3HeaderData));
					
				}
			}
		}
		return audioInfo;
	}

	/**
	 * Wraps an AMF packet in a CupertinoPacketHolder.
	 */
	public CupertinoPacketHolder packetToHolder(AMFPacket amfPacket)
	{
		// The 90 kHz timecode is the millisecond timecode times 90; only video holders get the
		// key-frame flag, and the codec stays 0 for types other than 8 and 9.
		long timecode = amfPacket.getAbsTimecode();
		boolean codecConfig = FLVUtils.isAudioCodecConfig(amfPacket) || FLVUtils.isVideoCodecConfig(amfPacket);
		int codec = 0;
		int amfType = amfPacket.getType();
		
		if (amfType == 8)
			codec = FLVUtils.getAudioCodec(amfPacket);
		else if (amfType == 9)
			codec = FLVUtils.getVideoCodec(amfPacket);
		
		CupertinoPacketHolder holder = new CupertinoPacketHolder(amfPacket,amfType,codec,codecConfig,timecode,timecode * 90);
		
		if (amfType == 9)
			holder.setKey(FLVUtils.isVideoKeyFrame(amfPacket));
		
		return holder;

	}
	
	/**
	 * Creates DvrPlayerAdapterContextCupertino from properties.
	 */	 
	public DvrPlayerAdapterContextCupertino getDvrAdapterContext(IHTTPStreamerApplicationContext httpStreamer)
	{
		// A new context is built from the DVR properties on every call, so a playlist build and
		// each chunk conversion each read the properties again.
		WMSProperties props = getDvrProperties(httpStreamer);		
		DvrPlayerAdapterContextCupertino adapterContext = new DvrPlayerAdapterContextCupertino(props,httpStreamer);

		return adapterContext;		
	}

}
