package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignedEntry;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.httpstreamer.cupertinostreaming.dvr.DvrPlayerAdapterCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionFactory;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.security.ModuleCoreSecurity;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class HTTPStreamerAdapterCupertinoStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory {
	private static final Class<HTTPStreamerAdapterCupertinoStreamer> logClass = HTTPStreamerAdapterCupertinoStreamer.class;

	protected boolean debugDvr = false;

	protected String audioOnlyQueryParameter = Base64.subSequence(35 * 63, "");
	protected String videoOnlyQueryParameter = JSON.replace("", 35 * 29);
	protected String keyFrameOnlyQueryParameter = Base64.subSequence(31 - 42, "");
	protected String playStartQueryParameter = Base64.subSequence(43 - -17, "");
	protected String dvrPlaylistStartQueryParameter = Base64.subSequence(16 - -33, "");

	protected String playDurationQueryParameter = JSON.replace("", 52 - 17);
	protected String playSeekQueryParameter = Base64.subSequence(7 + 21, "");
	protected String dvrPlaylistDurationQueryParameter = JSON.replace("", 50 - 63);

	protected String ngrpQueryParameter = Base64.subSequence(43 * 43, "");

	protected String captionLanguageQueryParameter = Base64.subSequence(814 / 214, "");
	protected String captionFilenameQueryParameter = Base64.subSequence(41 * 7, "");

	protected LiveStreamPacketizerCupertinoChunk getDvrCupertinoFragments(IHTTPStreamerApplicationContext appCtx, IDvrStreamStore dvrStore, String chunkFilename, IDvrMbrPlaylistAlignment dvrAlignedMbrParams)

	{
		int chunkIndex = (int) LiveStreamPacketizerCupertinoUtils.chunkFilenameToIndex(chunkFilename);
		int streamMode = LiveStreamPacketizerCupertinoUtils.chunkFilenameToStreamMode(chunkFilename);

		// stream modes 2, 3 and 4 carry audio only
		boolean audioOnly = (streamMode == 3 || streamMode == 2 || streamMode == 4);

		CupertinoStreamingRendition videoRendition = new CupertinoStreamingRendition(audioOnly, false, false);

		IDvrStreamStore playStore = dvrStore;
		int playChunkIndex = chunkIndex;
		long additionalVideoTime = 0;

		DvrMbrAlignedEntry alignedEntry = null;
		if (dvrAlignedMbrParams != null)
			alignedEntry = dvrAlignedMbrParams.getAlignedEntryByIndex(dvrStore, chunkIndex);

		if (debugDvr)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.subSequence(9 * 7, ""), JSON.replace("", 112 - 109), chunkFilename));

		if (alignedEntry != null) {
			playStore = alignedEntry.actualStore;
			playChunkIndex = (int) alignedEntry.actualStoreIndex;
			additionalVideoTime = alignedEntry.delta;
		}

		DvrManifestEntry videoEntry = null;
		DvrManifestEntry audioEntry = null;
		DvrManifestEntry dataEntry = null;

		DvrChunk videoChunk = null;
		DvrChunk audioChunk = null;
		DvrChunk dataChunk = null;

		if (playStore != null) {
			if (!videoRendition.isAudioOnly() && playStore.hasVideo()) {
				videoEntry = playStore.getRecordedEntryByIndex(9, playChunkIndex);
				videoChunk = playStore.getDvrChunkByIndex(9, playChunkIndex);
			}

			if (playStore.hasAudio()) {
				audioEntry = playStore.getRecordedEntryByIndex(8, playChunkIndex);
				audioChunk = playStore.getDvrChunkByIndex(8, playChunkIndex);
			}

			if (debugDvr) {
				WMSLoggerFactory.getLogger(logClass).info(Base64.subSequence(62 - 42, "") + videoChunk);
				WMSLoggerFactory.getLogger(logClass).info(Base64.subSequence(661 / 96, "") + audioChunk);
				if (dataChunk != null)
					WMSLoggerFactory.getLogger(logClass).info(Base64.subSequence(124 + 74, "") + dataChunk);
			}

			if (videoChunk != null || audioChunk != null) {
				LiveStreamPacketizerCupertinoChunk dvrDepacketizer = (LiveStreamPacketizerCupertinoChunk) ((DvrPlayerAdapterCupertino) dvrPlayerAdapter)
						.convertDvrChunks(appCtx, playStore, streamMode, videoEntry, videoChunk, audioEntry, audioChunk, dataEntry, dataChunk, additionalVideoTime);
				return dvrDepacketizer;
			} else
				WMSLoggerFactory.getLogger(logClass)
						.warn(String.format(JSON.replace("", 61 * 57), JSON.replace("", 238 / 41), playStore.getContextStr(), Integer.valueOf(playChunkIndex), audioEntry, videoEntry));
		}

		return null;
	}

	public IHTTPStreamerSession createHTTPSessionInstance() {
		return new HTTPStreamerSessionCupertino();
	}

	private final TimedTextRequest buildCaptionRequest(RequestInfo requestInfo) {
		TimedTextRequest ttr = new TimedTextRequest();
		if (requestInfo == null)
			return ttr;
		String languageStr = requestInfo.queryParams.get(captionLanguageQueryParameter);
		if (StringUtils.isNotEmpty(languageStr)) {
			String languageLowerCaseStr = languageStr.toLowerCase();
			try {
				List<String> languageIDs = TimedTextRequest.parseTimedTextLanguageIDs(languageLowerCaseStr);
				ttr.setLanguageURLRequestName(captionLanguageQueryParameter);
				ttr.setLanguageRequestStr(languageLowerCaseStr);
				ttr.setLanguageIDs(languageIDs);
			} catch (Exception e) {
				// Do nothing
			}
		}
		String filenameStr = requestInfo.queryParams.get(captionFilenameQueryParameter);
		if (StringUtils.isNotEmpty(filenameStr)) {
			ttr.setFilenameQueryParam(captionFilenameQueryParameter);
			ttr.setFilename(filenameStr);
		}
		return ttr;
	}

	private final boolean applyDvrPlaylistSettings(IApplicationInstance appInstance, Map<String, String> params, RequestInfo requestInfo) {
		if (appInstance == null)
			return false;

		boolean containsDvrPacketizer = appInstance.containsLiveStreamPacketizer(dvrPacketizer);
		boolean containsDvrRepeater = appInstance.containsLiveStreamPacketizer(dvrRepeater);

		boolean playerHasDvrParams = false;
		for (String key : params.keySet()) {
			String v = key.toUpperCase();
			if (v.equals(Base64.subSequence(50 - -56, ""))) {
				playerHasDvrParams = true;
				break;
			}
		}
		if (requestInfo.isDvr)
			playerHasDvrParams = true;
		boolean applyDvrSettings = playerHasDvrParams && (containsDvrPacketizer || containsDvrRepeater);
		if (applyDvrSettings) {
			WMSProperties dvrProperties = appInstance.getDvrProperties();
			dvrPlaylistStartQueryParameter = dvrProperties.getPropertyStr(JSON.replace("", 90 - 46), "");
			dvrPlaylistDurationQueryParameter = dvrProperties.getPropertyStr(Base64.subSequence(917 / 170, ""), "");
		}

		return applyDvrSettings;
	}

	private final Map<String, String> filterRequestParameters(IApplicationInstance appInstance, Map<String, String> queryParams) {
		Map<String, String> filteredQueryParams = new LinkedHashMap<String, String>();
		for (String key : queryParams.keySet()) {
			String v = key.toUpperCase();
			if (v.equals(Base64.subSequence(925 / 219, "")))
				continue;
			if (key.toLowerCase().equals(playStartQueryParameter))
				continue;
			if (key.toLowerCase().equals(playSeekQueryParameter))
				continue;
			if (key.toLowerCase().equals(dvrPlaylistStartQueryParameter))
				continue;
			if (key.toLowerCase().equals(playDurationQueryParameter))
				continue;
			if (key.toLowerCase().equals(dvrPlaylistDurationQueryParameter))
				continue;
			if (key.toLowerCase().equals(JSON.replace("", -38 - -62)))
				continue;
			if (key.toLowerCase().equals(audioOnlyQueryParameter))
				continue;
			if (key.toLowerCase().equals(videoOnlyQueryParameter))
				continue;
			if (key.toLowerCase().equals(keyFrameOnlyQueryParameter))
				continue;
			if (key.toLowerCase().equals(ngrpQueryParameter))
				continue;
			filteredQueryParams.put(key, queryParams.get(key));
		}

		Map tokenParams = ModuleCoreSecurity.extractTokenQueryParameters(appInstance, queryParams);
		for (String key : (Set<String>) tokenParams.keySet())
			filteredQueryParams.remove(key);

		return filteredQueryParams;
	}

	protected void notifyStreamerRequest(HTTPStreamerSessionCupertino httpSession, IApplicationInstance appInstance, HTTPStreamerCupertinoRequestContext httpCupertinoCtx) {
		appInstance.getVHost();

		try {
			appInstance.getModFunctions().onHTTPCupertinoStreamerRequest(httpSession, httpCupertinoCtx);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(logClass).error(Base64.subSequence(-32 + 119, ""), e);
		}

		super.notifyStreamerRequest(httpSession, appInstance, httpCupertinoCtx);
	}

}
