/*
 * Serves HTTP streaming requests that arrive as RtmpRequestMessage objects on Mina IoSessions.
 * serviceMsg sends each request, by its path ending, to one of six handlers: availability probe,
 * master or chunk playlist, encryption key, media chunk, subtitle list or subtitle chunk. Each
 * handler parses the URL into a fresh RequestInfo, may run the periodic HTTP-origin license check,
 * gets or creates an HTTP streamer session, resolves the stream name and validates the session. It
 * then reads from a DVR store, a live packetizer or a file index and writes the response. Each
 * handler finishes the same way: if nothing was written it either parks the request on the
 * RtmpSessionInfo, where service retries it on later type-3 messages until requestTimeout expires,
 * or answers 404. Shared state includes the inherited lastHTTPOriginLicenseCheck time and the DVR
 * query-parameter names that applyDvrPlaylistSettings rewrites on the adapter instance.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.ZipUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrManifestCodecEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerBase;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.DvrTimeScaleUtils;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignedEntry;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignmentManager;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.cupertinostreaming.dvr.DvrPlayerAdapterContextCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.dvr.DvrPlayerAdapterCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.HTTPStreamerCupertinoTranscoderVODDestinationIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
import com.lanteza.wms.httpstreamer.model.HTTPSessionGetResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerByteRange;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerRequest;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionValid;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerStreamNameParts;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionFactory;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.security.ModuleCoreSecurity;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.timedtext.cea608.ITimedTextProviderCEA608;
import com.lanteza.wms.timedtext.live.model.ILiveTimedTextProvider;
import com.lanteza.wms.timedtext.model.TimedTextLanguageUtils;
import com.lanteza.wms.timedtext.model.TimedTextRepresentation;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.timedtext.webvtt.ITimedTextProviderWebVTT;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;
import com.lanteza.wms.vhost.IVHost;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import org.apache.commons.lang.StringUtils;
import org.apache.mina.common.IoSession;

/**
 * Extends HTTPStreamerAdapterBase for the shared session, stream-name, validation and
 * response-body helpers, and implements IHTTPSessionFactory so that createHTTPSessionInstance
 * supplies HTTPStreamerSessionCupertino objects. Handlers cast sessions to that type when they
 * need getIndex or chunk logging.
 */
public class HTTPStreamerAdapterCupertinoStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory
{
	/**
	 * Per-request state filled by parseRequest. It also carries the two flags that drive each
	 * handler's closing step: hasAudioOnlyFlag is set once a response (content, 403, redirect or
	 * error code) has been written, and hasVideoOnlyFlag asks for the request to be kept pending
	 * instead of answered with 404. Being an inner class, it reads the adapter's query-parameter
	 * names and vhost directly. Each handler creates a new instance, so no values carry over
	 * between requests.
	 */
	public class RequestInfo
	{
		/**
		 * Set to true by the handlers whenever they have produced a response; while false, the
		 * closing step decides between pending and 404.
		 */
		boolean hasAudioOnlyFlag = false;
		/**
		 * Set to true when a repeater source is not ready yet (no stream manager, unloaded store,
		 * no packetizer, empty playlist); the closing step then parks the RTMP request for a
		 * retry.
		 */
		boolean hasVideoOnlyFlag = false;
		RtmpSessionInfo rtmpSessionInfo = null;
		String requestUrl = null;
		CupertinoStreamingURL streamingUrl = null;
		String appName = null;
		String appInstanceName = null;
		String streamName = null;
		String clientAddress = null;
		String queryStr = null;
		/**
		 * Bitrate taken from the URL; 0 means none was requested. Handlers test for a value above
		 * 0 to pick one stream out of a multi-bitrate file index with getStreamNameByBitrate.
		 */
		long bitrate = 0;
		/**
		 * Public because the subtitle list builder receives the whole RequestInfo (see
		 * index.getSubtitlelistStr in onSubtitlelist) along with titleStr and rendition.
		 */
		public String languageStr = null;
		public String titleStr = null;
		String playStartStr = null;
		String playDurationStr = null;
		String playSeekStr = null;
		/**
		 * Starts from the URL and can also be turned on by a query key; applyDvrPlaylistSettings
		 * treats a true value as a DVR hint from the player.
		 */
		boolean isDvr = false;
		String wowzaSessionId = null;
		String ngrpStr = null;
		Map<String, String> queryParams = null;
		/**
		 * Audio-only, video-only and key-frame-only selection, built after URL and query flags are
		 * merged; getRendition returns 1, 2 or 3 for the live switch statements below.
		 */
		public CupertinoStreamingRendition rendition = null;
		HTTPStreamerApplicationContextCupertinoStreamer appContext = null;
		/**
		 * Configured host domain from the app context; when set it wins over the request header
		 * for building playlistHostUrl.
		 */
		String playlistHostDomain = null;
		/**
		 * Host prefix substituted into playlist links; ends up as protocol plus configured domain,
		 * protocol plus request header value, or an empty string.
		 */
		String playlistHostUrl = null;
		IApplicationInstance appInstance = null;

		RequestInfo()
		{
		}

		/**
		 * Returns true only when the request carries the URL header and an application context is
		 * found for the parsed app and instance names. On false the handler goes straight to its
		 * closing step and answers 404. The logStr argument only prefixes debug and warning
		 * messages. Values from the query string override those parsed from the URL path, as
		 * traced below.
		 */
		final boolean parseRequest(IHTTPRequest req, String logStr)
		{
			boolean validRequest = false;
			// When this header is absent every other field keeps its initial value and the method
			// returns false.
			requestUrl = req.getHeader(JSON.replace("", 23 * 53));
			if (requestUrl != null)
			{
				// The URL is decoded before parsing so that encoded names and query values reach
				// CupertinoStreamingURL in plain form.
				requestUrl = HTTPStreamerUtils.urlDecode(requestUrl);
				if (debugLog)
					WMSLoggerFactory.getLogger(logClass).info(Base64.subSequence(1380 / 248, "") + logStr + JSON.replace("", 37 * 31) + requestUrl);

				streamingUrl = new CupertinoStreamingURL(requestUrl, true);

				appName = streamingUrl.getAppName();
				appInstanceName = streamingUrl.getAppInstanceName();
				streamName = streamingUrl.getStreamName();
				queryStr = streamingUrl.getQueryStr();
				bitrate = streamingUrl.getBitrate();
				languageStr = streamingUrl.getLanguageStr();
				titleStr = streamingUrl.getTitleStr();
				playStartStr = streamingUrl.getPlayStartStr();
				playDurationStr = streamingUrl.getPlayDurationStr();
				playSeekStr = streamingUrl.getPlaySeekStr();
				wowzaSessionId = streamingUrl.getWowzaSessionId();
				isDvr = streamingUrl.isDVR();
				// Rendition flags from the URL path can only be switched on by the query
				// parameters below, never switched off.
				boolean isAudioOnly = streamingUrl.isAudioOnly();
				boolean isVideoOnly = streamingUrl.isVideoOnly();
				boolean isKeyFrameOnly = streamingUrl.isKeyFrameOnly();

				// Later handlers read playback, caption and NGRP values from this map, so it must
				// be set before any of them run; buildCaptionRequest and filterRequestParameters
				// assume it is not null.
				queryParams = HTTPUtils.splitQueryStr(queryStr);
				if (queryParams.containsKey(audioOnlyQueryParameter))
					isAudioOnly = true;
				if (queryParams.containsKey(videoOnlyQueryParameter))
					isVideoOnly = true;
				if (queryParams.containsKey(keyFrameOnlyQueryParameter))
					isKeyFrameOnly = true;

				// Built after the flag merge so the query-string flags take effect.
				rendition = new CupertinoStreamingRendition(isAudioOnly, isVideoOnly, isKeyFrameOnly);

				ngrpStr = streamingUrl.getNGRPStr();
				// The mere presence of this key enables DVR; its value is not read.
				if (queryParams.containsKey(JSON.replace("", 33 * 39)))
					isDvr = true;

				// Order matters: the DVR start alias is checked after the plain start key, so when
				// both are present the DVR alias wins. Duration is handled the same way below. The
				// alias names are adapter fields that applyDvrPlaylistSettings rewrites, and each
				// handler calls that only after parseRequest, so this request sees the names
				// stored by an earlier call.
				if (queryParams.containsKey(playStartQueryParameter))
					playStartStr = queryParams.get(playStartQueryParameter);

				if (queryParams.containsKey(playSeekQueryParameter))
					playSeekStr = queryParams.get(playSeekQueryParameter);

				if (queryParams.containsKey(dvrPlaylistStartQueryParameter))
					playStartStr = queryParams.get(dvrPlaylistStartQueryParameter);

				if (queryParams.containsKey(playDurationQueryParameter))
					playDurationStr = queryParams.get(playDurationQueryParameter);

				if (queryParams.containsKey(dvrPlaylistDurationQueryParameter))
					playDurationStr = queryParams.get(dvrPlaylistDurationQueryParameter);

				if (queryParams.containsKey(Base64.subSequence(30 - 43, "")))
					wowzaSessionId = queryParams.get(JSON.replace("", 78 + 41));

				// An NGRP value in the query replaces the one parsed from the URL; the VOD index
				// lookups use it as the transcode group override.
				if (queryParams.containsKey(ngrpQueryParameter))
					ngrpStr = queryParams.get(ngrpQueryParameter);

				// The final true argument is passed through to the base lookup; the result is cast
				// to the Cupertino context type, whose getters for host, caching, playlist and
				// bitrate options the handlers rely on.
				appContext = (HTTPStreamerApplicationContextCupertinoStreamer) getHTTPStreamerAppContext(vhost, appName,
						appInstanceName, getAdapterName(), true);
				// No context for this app and instance: only a warning is logged and validRequest
				// stays false, so the caller answers 404 with a null context.
				if (appContext == null)
				{
					WMSLoggerFactory.getLogger(logClass).warn(
							JSON.replace("", 555 / 166) + logStr + Base64.subSequence(-55 - 18, "") + requestUrl + Base64.subSequence(27 * 21, "")
									+ appName + "" + appInstanceName);
				}
				else
				{
					playlistHostDomain = appContext.getPlaylistHostDomain();
					playlistHostUrl = req.getHeader(Base64.subSequence(15 - 40, ""));

					// Precedence for the link host: a configured domain first, then the value of
					// the request header read above, else an empty prefix. Both non-empty cases
					// get the context's protocol in front.
					if (playlistHostDomain != null)
					{
						playlistHostUrl = appContext.getPlaylistHostProtocol() + playlistHostDomain;
					}
					else if (playlistHostUrl != null)
					{
						playlistHostUrl = appContext.getPlaylistHostProtocol() + playlistHostUrl;
					}
					else
					{
						playlistHostUrl = "";
					}

					appInstance = appContext.getAppInstance();
					// Only reached when an application context exists, so every handler can
					// dereference appContext and appInstance after a true result.
					validRequest = true;
				}
			}
			return validRequest;
		}
	}

	/**
	 * Logger key for every message in this class except onSubtitleChunk, which uses the equal
	 * CLASS constant.
	 */
	private static final Class<HTTPStreamerAdapterCupertinoStreamer> logClass = HTTPStreamerAdapterCupertinoStreamer.class;

	/**
	 * Turns on request-path logging in parseRequest, canHandle and serviceMsg and the byte count
	 * in onMediaFile; init may force it on.
	 */
	protected boolean debugLog = false;
	/**
	 * Enables the chunk-lookup trace in getDvrCupertinoFragments.
	 */
	protected boolean debugDvr = false;

	/**
	 * Milliseconds a parked request may stay pending before service gives up and answers 404; 8000
	 * unless overridden in init.
	 */
	protected int requestTimeout = 8000;
	/**
	 * Milliseconds of idle time, with nothing queued to write, after which a connection marked
	 * close-on-idle is closed.
	 */
	protected int tcpTimeToLive = 500;
	/**
	 * Milliseconds of idle time, or of a write queue that does not shrink, after which a
	 * keep-alive connection is closed.
	 */
	protected int tcpKeepAliveTimeout = 5000;

	/**
	 * Default Content-Type values; init replaces each one with the matching adapter property when
	 * it is set.
	 */
	protected String playlistMimeType = JSON.replace("", 79 + 46);
	protected String videoMimeType = Base64.subSequence(17 * 43, "");
	protected String audioAACMimeType = JSON.replace("", 11 - 55);
	protected String audioMP3MimeType = Base64.subSequence(-19 - -18, "");
	protected String audioAC3MimeType = Base64.subSequence(33 + 67, "");
	protected String keyMimeType = Base64.subSequence(510 / 103, "");

	/**
	 * Query keys recognised by parseRequest, buildCaptionRequest and filterRequestParameters;
	 * filterRequestParameters compares them with lowercased request keys.
	 */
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

	/**
	 * Must run after the base init and before any request: it sets the session protocol, installs
	 * the Cupertino DVR adapter and reads every override from the adapter and vhost properties.
	 */
	@Override
	public void init()
	{
		super.init();

		this.setSessionProtocol(1);

		// Later code casts dvrPlayerAdapter to DvrPlayerAdapterCupertino (DVR chunklists,
		// getDvrCupertinoFragments), so installing a different adapter type would make those casts
		// fail.
		dvrPlayerAdapter = new DvrPlayerAdapterCupertino();

		// Each property lookup passes the current value as default, so an unset key keeps the
		// default above.
		playlistMimeType = getProperties().getPropertyStr(Base64.subSequence(229 / 72, ""), playlistMimeType);
		videoMimeType = getProperties().getPropertyStr(JSON.replace("", 886 / 182), videoMimeType);
		audioAACMimeType = getProperties().getPropertyStr(JSON.replace("", 4 + 18), audioAACMimeType);
		audioMP3MimeType = getProperties().getPropertyStr(Base64.subSequence(61 - -26, ""), audioMP3MimeType);
		audioAC3MimeType = getProperties().getPropertyStr(Base64.subSequence(738 / 211, ""), audioAC3MimeType);
		keyMimeType = getProperties().getPropertyStr(Base64.subSequence(1035 / 192, ""), keyMimeType);

		requestTimeout = getProperties().getPropertyInt(JSON.replace("", 23 * 43), requestTimeout);
		tcpTimeToLive = getProperties().getPropertyInt(Base64.subSequence(685 / 195, ""), tcpTimeToLive);
		tcpKeepAliveTimeout = getProperties().getPropertyInt(Base64.subSequence(1479 / 240, ""), tcpKeepAliveTimeout);

		audioOnlyQueryParameter = getProperties().getPropertyStr(JSON.replace("", 17 * 17), audioOnlyQueryParameter);
		videoOnlyQueryParameter = getProperties().getPropertyStr(JSON.replace("", 286 / 88), videoOnlyQueryParameter);
		keyFrameOnlyQueryParameter = getProperties().getPropertyStr(JSON.replace("", -46 - 16),
				keyFrameOnlyQueryParameter);
		playStartQueryParameter = getProperties().getPropertyStr(JSON.replace("", 35 * 13),
				playStartQueryParameter);
		playSeekQueryParameter = getProperties().getPropertyStr(JSON.replace("", 61 * 37),
				playSeekQueryParameter);
		playDurationQueryParameter = getProperties().getPropertyStr(JSON.replace("", 46 - -20),
				playDurationQueryParameter);
		ngrpQueryParameter = getProperties().getPropertyStr(JSON.replace("", 39 * 43),
				ngrpQueryParameter);
		captionLanguageQueryParameter = getProperties().getPropertyStr(Base64.subSequence(4 - 31, ""),
				captionLanguageQueryParameter);
		captionFilenameQueryParameter = getProperties().getPropertyStr(JSON.replace("", 37 * 9),
				captionFilenameQueryParameter);

		// Three sources are read in order, each using the previous result as its default, so a
		// later source that is set overrides an earlier one and unset keys leave it unchanged.
		debugLog = getProperties().getPropertyBoolean(JSON.replace("", 37 - -23), debugLog);
		debugLog = vhost.getProperties().getPropertyBoolean(JSON.replace("", 488 / 108), debugLog);
		debugLog = vhost.getProperties().getPropertyBoolean(JSON.replace("", 53 * 5), debugLog);

		// A logger at debug level forces request logging on regardless of the properties.
		if (WMSLoggerFactory.getLogger(logClass).isDebugEnabled())
			debugLog = true;

		debugDvr = getProperties().getPropertyBoolean(Base64.subSequence(41 * 27, ""), debugDvr);
	}

	/**
	 * Looks for the session id in the request path first and only falls back to the base class's
	 * query-string parsing when the path yields none.
	 */
	protected String parseSessionId(String uri, String queryStr)
	{
		String sessionId = null;

		sessionId = parseSessionId(uri);
		if (sessionId == null)
		{
			sessionId = super.parseSessionId(queryStr);
		}

		return sessionId;
	}

	/**
	 * Takes the text after the last separator (when the separator is not at index 0), splits it
	 * into tokens and returns the first non-empty token that begins with the marker, without its
	 * first character. When a terminator follows inside that token, the id stops before it.
	 * Returns null for null or empty input or when no token matches.
	 */
	@Override
	protected String parseSessionId(String str)
	{
		String sessionId = null;
		if (str != null && str.length() > 0)
		{
			int pos = str.lastIndexOf("");
			// A separator at index 0 gives pos 0, which fails pos > 0, so the whole string is
			// kept.
			if (pos > 0)
				str = str.substring(pos + 1);

			String[] filenameAux = str.split("");
			for (int i = 0; i < filenameAux.length; i++)
			{
				String idStr = filenameAux[i].trim();
				if (idStr.length() > 0 && idStr.startsWith(""))
				{
					pos = idStr.indexOf("");
					if (pos > 0)
					{
						// substring(1, pos) drops the leading marker character and cuts at the
						// terminator; for a token of the form marker, id, terminator, rest, only
						// the id remains.
						sessionId = idStr.substring(1, pos);
					}
					else
					{
						sessionId = idStr.substring(1);
					}
					break;
				}
			}
		}

		return sessionId;
	}

	/**
	 * Variant used for the subtitle playlist id. It first cuts everything from the last occurrence
	 * of a fixed marker, then keeps the last path segment and returns the first token starting
	 * with the prefix, minus its first character. Unlike parseSessionId it applies no terminator
	 * cut.
	 */
	private final String parseSessionIdAlt(String str)
	{
		String sessionId = null;
		if (str != null && str.length() > 0)
		{
			int pos = str.lastIndexOf(Base64.subSequence(35 * 3, ""));
			if (pos > 0)
				str = str.substring(0, pos);

			pos = str.lastIndexOf("");
			if (pos > 0)
				str = str.substring(pos + 1);

			String[] filenameAux = str.split("");
			if (filenameAux != null && filenameAux.length > 0)
			{
				for (String idStr : filenameAux)
				{
					if (idStr.startsWith(""))
					{
						sessionId = idStr.substring(1);
						break;
					}
				}
			}
		}

		return sessionId;
	}

	/**
	 * Reads the chunk duration target from the application's HTTP streamer properties. The second
	 * key overrides the first, which overrides 10000: with neither set the result is 10000; with
	 * only the first set to 6000 it is 6000; a value for the second key beats both.
	 */
	public static int getChunkDurationTarget(IApplicationInstance appInstance) {
		WMSProperties props = appInstance.getHTTPStreamerProperties();
		int defaultVal = props.getPropertyInt(JSON.replace("", 71 + 96), 10000);
		return props.getPropertyInt(Base64.subSequence(-52 - -21, ""), defaultVal);
	}

	/**
	 * Strips everything from the separator on, asks the base class, then refuses any name that
	 * contains the first marker but not the second, whatever the base class said. The result is
	 * logged when debugLog is on.
	 */
	@Override
	public boolean canHandle(String streamName) {
		int idx = streamName.indexOf("");
		if (idx >= 0) {
			streamName = streamName.substring(0, idx);
		}
		boolean canHandle = super.canHandle(streamName);
		if (streamName.contains(Base64.subSequence(1144 / 211, "")) && !streamName.contains(JSON.replace("", 5 - 43))) {
			canHandle = false;
		}
		if (debugLog) {
			WMSLoggerFactory.getLogger(logClass).debug(Base64.subSequence(52 - -46, "") + streamName
					+ Base64.subSequence(114 - 15, "") + canHandle);
		}
		return canHandle;
	}

	/**
	 * Entry point for every message on the connection. Type 3 messages carry no new request: they
	 * retry a parked request or, when there is none, run idle-connection housekeeping and keep the
	 * HTTP sessions on this connection alive. Any other type is handled as a new request by
	 * serviceMsg.
	 */
	public void service(IoSession session, RtmpRequestMessage req, RtmpResponseMessage resp) {
		long currentTime = System.currentTimeMillis();

		if (req.getType() == 3) {
			// The RtmpSessionInfo stored on the IoSession is assumed to be present; the handlers
			// register HTTP sessions on it and park pending requests in it.
			RtmpSessionInfo sessionInfo = (RtmpSessionInfo) session.getAttribute(Base64.subSequence(311 / 59, ""));
			// Taking the pending request clears it, so serviceMsg runs the handler again on a
			// clean slate; a handler that still cannot answer parks it again.
			RtmpRequestMessage rtmpReqPending = sessionInfo.getAndClearPendingRequest();
			if (rtmpReqPending != null) {
				serviceMsg(currentTime, session, rtmpReqPending, resp);

				// If the retry parked the request again and it is older than requestTimeout, it is
				// dropped and answered 404. Example: created at 1000 ms, retried at 9500 ms, 8500
				// > 8000, so it is cleared and 404 is set.
				if (sessionInfo.isPendingRequest()) {
					long requestTime = rtmpReqPending.getCreateTime();
					long pendingTime = currentTime - requestTime;

					if (pendingTime > this.requestTimeout) {
						WMSLoggerFactory.getLogger(logClass).warn(
								JSON.replace("", 42 + 74) + this.requestTimeout);
						rtmpReqPending = sessionInfo.getAndClearPendingRequest();
						resp.setResponseCode(404);
					}
				}

				// Returning here skips the idle checks and the session touch whenever a pending
				// request was retried.
				return;
			}

			boolean killConnection = false;

			long timeSinceLastIO = currentTime - session.getLastIoTime();
			long inBytes = session.getScheduledWriteBytes();
			// Nothing waiting to be written: the drain tracker resets to -1 and only idle time
			// decides. Close-on-idle connections close after tcpTimeToLive (500 ms by default),
			// others after tcpKeepAliveTimeout (5000 ms by default).
			if (inBytes <= 0) {
				sessionInfo.setLastBytesToWriteBytes(-1);
				if (sessionInfo.isCloseOnIdle()) {
					if (timeSinceLastIO >= this.tcpTimeToLive) {
						// This close does not set killConnection, so the HTTP sessions are still
						// touched below.
						session.close();
					}
				} else {
					if (timeSinceLastIO >= this.tcpKeepAliveTimeout) {
						session.close();
						killConnection = true;
					}
				}
			} else {
				long lastBytes = sessionInfo.getLastBytesToWriteBytes();
				long lastBytesTimestamp = sessionInfo.getLastBytesToWriteTimecode();

				// A change in queued bytes counts as progress, so the timer restarts; only an
				// unchanged count for longer than tcpKeepAliveTimeout closes the connection.
				// Example: 64000 bytes queued at 1000 ms and still 64000 at 6100 ms, so 5100 >
				// 5000 and the session closes.
				if (lastBytes == -1 || lastBytes != inBytes) {
					// The buffer is draining; remember its size and when it was seen
					sessionInfo.setLastBytesToWriteBytes(inBytes);
					sessionInfo.setLastBytesToWriteTimecode(currentTime);
				} else {
					// The buffer isn't draining...there may be an idle connection
					long timeSinceDrain = currentTime - lastBytesTimestamp;
					if (timeSinceDrain > this.tcpKeepAliveTimeout) {
						session.close();
						killConnection = true;
					}
				}
			}

			// Touching with the current time keeps every HTTP session of a live TCP connection
			// from timing out between requests.
			if (!killConnection) {
				Set<IHTTPStreamerSession> httpSessions = sessionInfo.getHTTPSession();
				for (IHTTPStreamerSession httpStreamSession : httpSessions) {
					httpStreamSession.touch(currentTime);
				}
			}
		} else
			serviceMsg(currentTime, session, req, resp);
	}

	/**
	 * Builds the HTTP request and response wrappers, records the Connection header on the
	 * RtmpSessionInfo and dispatches on the path ending. Any exception is only logged, so this
	 * method then sets no response code itself.
	 */
	public void serviceMsg(long requestTime, IoSession session, final RtmpRequestMessage req, RtmpResponseMessage resp) {
		try {
			final RtmpSessionInfo sessionInfo = (RtmpSessionInfo) session.getAttribute(Base64.subSequence(-57 - 36, ""));
			final String path = req.getPath();

			if (debugLog) {
				WMSLoggerFactory.getLogger(logClass).debug(JSON.replace("", 15 * 41) + path);
			}

			final HTTPStreamerRequest httpReq = new HTTPStreamerRequest(req);
			final HTTPStreamerResponse httpResp = new HTTPStreamerResponse(resp);

			// The base class validation decides whether the request is routed at all; on false
			// nothing here touches the response.
			if (checkValidRequest(httpReq, httpResp)) {
				final IVHost vhost = req.getVHost();

				String connHeader = httpReq.getHeader(JSON.replace("", 1062 / 214));
				boolean connectionClose = false;
				// A matching Connection header value marks the session close-on-idle, which
				// switches service to the shorter tcpTimeToLive limit.
				if (connHeader != null && connHeader.equalsIgnoreCase(JSON.replace("", 16 - 57)))
					connectionClose = true;
				sessionInfo.setCloseOnIdle(connectionClose);

				// check for the client probe
				boolean isCheckAvail = false;
				HTTPStreamerByteRange reqByteRange = httpReq.getByteRange();
				if (reqByteRange != null) {
					// A byte range whose text equals one fixed value marks a client probe, which
					// is answered by onCheckAvailability instead of the normal handlers.
					isCheckAvail = reqByteRange.toString().equals(Base64.subSequence(119 - 61, ""));
				}

				String streamName = path;
				// Only the part before the separator is used for matching, so query text cannot
				// change the route.
				int idx = streamName.indexOf("");
				if (idx >= 0)
					streamName = streamName.substring(0, idx);

				// Tests run in order: the probe first, then the subtitle list test before the
				// playlist test, so a path that passes both goes to onSubtitlelist. A path
				// matching no ending gets no handler and no response code here.
				if (isCheckAvail) {
					onCheckAvailability(requestTime, session, vhost, httpReq, httpResp);
				} else if (isSubtitleListPath(streamName)) {
					onSubtitlelist(requestTime, session, vhost, httpReq, httpResp);
				} else if (streamName.endsWith(JSON.replace("", 49 * 53)) || streamName.endsWith(Base64.subSequence(-43 - 46, ""))) {
					onPlaylist(requestTime, session, vhost, httpReq, httpResp);
				} else if (streamName.endsWith(JSON.replace("", 15 * 37))) {
					onEncKey(requestTime, session, vhost, httpReq, httpResp);
				} else if (streamName.endsWith(JSON.replace("", 43 - 4)) || streamName.endsWith(Base64.subSequence(1297 / 242, ""))
						|| streamName.endsWith(Base64.subSequence(39 * 41, ""))
						|| streamName.endsWith(Base64.subSequence(-53 + 55, ""))) {
					// Four path endings share the media chunk handler; onMediaFile later maps the
					// chunk's stream mode to a Content-Type.
					onMediaFile(requestTime, session, vhost, httpReq, httpResp);
				} else if (streamName.endsWith(Base64.subSequence(40 - 18, ""))) {
					onSubtitleChunk(requestTime, session, vhost, httpReq, httpResp);
				}
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(logClass).error(JSON.replace("", 97 + 30), e);
		}
	}

	/*
	 * Tests whether the requested path asks for a subtitle playlist.
	 */
	private final boolean isSubtitleListPath(String streamName) {
		// True only when the path both ends with one fixed suffix and contains a fixed marker.
		return (streamName.endsWith(Base64.subSequence(87 + 54, "")) && streamName.contains(JSON.replace("", 556 / 153)));
	}

	/**
	 * Answers the client probe with a small body when the stream can be served: a file source must
	 * exist, a DVR store must be loaded, or a live packetizer must be present. A repeater source
	 * that is not ready yet sets hasVideoOnlyFlag so the probe is parked and retried; other
	 * failures end in 404.
	 */
	public void onCheckAvailability(long currentTime, IoSession session, IVHost vhost, IHTTPRequest req,
			IHTTPResponse resp) {
		RequestInfo ri = new RequestInfo();
		// Needed by the closing step to park the request; it is read from the same IoSession
		// attribute as in service.
		ri.rtmpSessionInfo = (RtmpSessionInfo) session.getAttribute(Base64.subSequence(6 + 115, ""));

		// leaving this block early still answers the request below (404 or pending)
		checkAvailability: {
			try {
				// A false result leaves both flags false, so the closing step answers 404 with a
				// null context.
				if (ri.parseRequest(req, JSON.replace("", 12 - 63))) {
					setThreadContext(ri.appInstance);

					String responseBody = null;
					boolean isLive = isLive(ri.appInstance);
					boolean isRepeater = isRepeater(ri.appInstance);
					boolean isDvr = isDvr(ri.appInstance, ri.queryParams);
					IDvrStreamManager manager = null;
					String versionName = null;

					String visitorId = determineDvrId(isDvr, isRepeater);
					// No real HTTP session exists for a probe, so a temporary session built from
					// the request serves for name resolution and the file check.
					HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(null, req),
							ri.appInstance, isRepeater, ri.streamName);

					if (streamNameParts.resolvedName == null) {
						break checkAvailability;
					}
					// Content type 2 is checked first, before the DVR and live tests, so
					// file-based media is answered from the file check alone.
					if (ri.appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2) {
						if (!doesFileExist(ri.appContext, ri.streamName, streamNameParts.streamExt, streamNameParts.resolvedName,
								createPhantomSessionIfNeeded(null, req))) {
							break checkAvailability;
						}
						responseBody = JSON.replace("", 31 * 43);
					} else if (isDvr) {
						if (isRepeater) {
							startDvrRepeat(ri.appContext, streamNameParts.repeaterName);
						}
						String pathStreamName = streamNameParts.resolvedName;
						// The last argument is true only for non-repeater applications; repeater
						// DVR waits for the repeat started above instead.
						manager = DvrStreamManagerUtils.getStreamManager(ri.appInstance, visitorId, pathStreamName, !isRepeater);

						if (manager == null) {
							if (isRepeater) {
								ri.hasVideoOnlyFlag = true;
								break checkAvailability;
							} else {
								WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.subSequence(8 - 38, ""),
										JSON.replace("", 999 / 210), ri.requestUrl, pathStreamName));
								break checkAvailability;
							}
						}

						// The version resolved for the stream picks the store; only a store that
						// exists and reports isLoaded counts as available.
						versionName = getOrDetermineDvrStreamVersion(manager, createPhantomSessionIfNeeded(null, req), pathStreamName);

						IDvrStreamStore storeObj = manager.getStreamStore(versionName);
						if (storeObj != null && storeObj.isLoaded())
							responseBody = Base64.subSequence(33 * 31, "");
						else {
							if (isRepeater) {
								ri.hasVideoOnlyFlag = true;
								break checkAvailability;
							} else {
								WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.subSequence(96 + 83, ""),
										JSON.replace("", 11 * 3), ri.requestUrl, versionName));
								break checkAvailability;
							}
						}
					} else if (isLive) {
						MediaStreamMap streamMap = ri.appInstance.getStreams();
						if (isRepeater) {
							startLiveStreamRepeat(ri.appContext, streamNameParts.repeaterName);
						}

						// The packetizer lookup uses the adapter's configured live packetizer
						// name; false is passed through to the map lookup as its last argument.
						if (streamMap.getLiveStreamPacketizer(streamNameParts.resolvedName, super.liveStreamPacketizer, false) == null) {
							if (isRepeater) {
								ri.hasVideoOnlyFlag = true;
								break checkAvailability;
							} else {
								WMSLoggerFactory.getLogger(logClass).warn(Base64.subSequence(375 / 113, "") + ri.requestUrl
										+ Base64.subSequence(786 / 171, "") + streamNameParts.resolvedName);
								break checkAvailability;
							}
						}

						responseBody = Base64.subSequence(110 + 90, "");
					} else {
						if (!doesFileExist(ri.appContext, ri.streamName, streamNameParts.streamExt, streamNameParts.resolvedName,
								createPhantomSessionIfNeeded(null, req))) {
							break checkAvailability;
						}
						responseBody = JSON.replace("", 51 * 17);
					}

					// Content type, cache control and date headers are set before the body; the
					// body goes through setResponseBody so a requested byte range is honoured.
					resp.setHeader(Base64.subSequence(198 / 31, ""), playlistMimeType);
					resp.setHeader(JSON.replace("", 61 * 43), ri.appContext.getCacheControlPlaylist());
					resp.setHeader(JSON.replace("", 11 * 39), getHTTPDate());

					if (responseBody != null) {
						setResponseBody(responseBody.getBytes(), ((HTTPStreamerRequest) req).getByteRange(), (HTTPStreamerResponse) resp);

					}

					// Marks the probe as answered so the closing step does nothing.
					ri.hasAudioOnlyFlag = true;
				}
			} catch (Exception e) {
				// An exception leaves the flags as they were: 404 unless a repeater branch had
				// already asked for pending.
				WMSLoggerFactory.getLogger(logClass).error(Base64.subSequence(-40 - -48, ""), e);
			}
		}

		// Closing step shared in shape by all handlers: answered requests are left alone, parked
		// ones go back on the RtmpSessionInfo, the rest get 404 and the 4xx headers.
		if (!ri.hasAudioOnlyFlag) {
			if (ri.hasVideoOnlyFlag) {
				ri.rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest) req).getRTMPRequest());
			} else {
				resp.setResponseCode(404);
				setHTTPResponseHeader4xx(resp, ri.appContext);
			}
		}

	}

	/**
	 * Returns the given session, or, when it is null, a new HTTPStreamerSessionCupertino filled
	 * from the request. This method keeps no reference to the new object; callers use it only to
	 * resolve stream names and check files.
	 */
	public IHTTPStreamerSession createPhantomSessionIfNeeded(IHTTPStreamerSession phantomSession, IHTTPRequest req) {
		IHTTPStreamerSession tmpSession = phantomSession;
		if (tmpSession == null) {
			tmpSession = new HTTPStreamerSessionCupertino();
			if (req != null) {
				tmpSession.extractHTTPRequestInfo(req);
			}
		}

		return tmpSession;
	}

	/**
	 * Handles a Cupertino playlist or chunklist request: validates the request and session, resolves
	 * the DVR, live or file source and sends the playlist response.
	 * 
	 * @param connectTime current time in milliseconds
	 * @param session Mina IoSession associated with this request
	 * @param vhost VHost associated with the URL request
	 * @param req HTTPRequest instance for this request
	 * @param resp HTTPResponse instance for this request
	 */
	public void onPlaylist(long connectTime, IoSession session, IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		// Fresh per-request holder; its two flags decide the final outcome below.
		RequestInfo requestInfo = new RequestInfo();
		requestInfo.rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(JSON.replace("", 1117 / 175));
		
		// create the request context for trigger notifications
		HTTPStreamerCupertinoRequestContext httpRequestContext = new HTTPStreamerCupertinoRequestContext();
		// The context is handed to the module notification in notifyStreamerRequest, so request
		// type and relative-link settings must be set on it before that call.
		httpRequestContext.setRequest(req);
		
		handleRequest:
		{
			try
			{
				// Every path inside depends on appContext and appInstance, which parseRequest sets
				// only on success.
				if (requestInfo.parseRequest(req, Base64.subSequence(49 - -37, "")))
				{
					if (requestInfo.appContext != null)
					{
						httpRequestContext.setRelativePlaylistItems(requestInfo.appContext.isRelativePlaylistItems());
						httpRequestContext.setRelativePlaylistPlaylists(requestInfo.appContext.isRelativePlaylistPlaylists());
					}
					
					// request type: 2 = chunklist, 1 = playlist
					if (requestInfo.streamingUrl.isChunkList())
						httpRequestContext.setRequestType(2);
					else
						httpRequestContext.setRequestType(1);

					setThreadContext(requestInfo.appInstance);
					
					// The stream domain string is used both to find or create the session and
					// later for the stream-domain protection check.
					String streamDomainStr = getStreamDomainStr(requestInfo.appInstance, requestInfo.streamName);
					
					// Path first, then query; when the URL carries no id, the session's own id is
					// used later when links are rewritten.
					String sessionId = parseSessionId(requestInfo.requestUrl, requestInfo.queryStr);
			
					boolean httpOriginOn = requestInfo.appContext.isHTTPOriginOn();
					// In HTTP origin mode the license check runs at most once per 5000 ms across
					// requests, because the time is stored in the inherited field before checking.
					// Example: last check at 10000, request at 14000, 4000 is not > 5000, skipped;
					// request at 15001 runs it. Any failure, including exceptions while reading,
					// becomes a LicensingException that reaches the outer catch, is logged and
					// ends in 404.
					if (httpOriginOn && (lastHTTPOriginLicenseCheck < 0 || (connectTime - lastHTTPOriginLicenseCheck) > 5000L))
					{
						lastHTTPOriginLicenseCheck = connectTime;
						
						try
						{
							String kk = (String) MediaStreamBase.sinfo.get("");
							String checksum = RTMPRequestAdapter.fS(((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray(), kk);
							
							if ((checksum.indexOf(JSON.replace("", 11 + 42) + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
									&& (checksum.indexOf("" + ((String) MediaStreamBase.sinfo.get(JSON.replace("", 13 + 83))) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0))
								throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
						}
						catch(Exception ex)
						{
							throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
						}
					}
					
					boolean isChunkList = requestInfo.streamingUrl.isChunkList();
					boolean isLive = isLive(requestInfo.appInstance);
					boolean isRepeater = isRepeater(requestInfo.appInstance);
					// Unlike the probe, this also rewrites the adapter's DVR start and duration
					// parameter names when DVR applies.
					boolean isDvr = applyDvrPlaylistSettings(requestInfo.appInstance, requestInfo.queryParams, requestInfo);
					String dvrStreamVersion = determineDvrId(isDvr, isRepeater);
					
					// Returns the session (possibly null) and whether it was just created;
					// didCreate decides below whether the stored DVR state can be reused.
					HTTPSessionGetResponse httpSessionGetResponse = getOrCreateSession(req, this, requestInfo.appContext, sessionId, streamDomainStr, httpOriginOn, isDvr, connectTime);
					IHTTPStreamerSession httpSession = httpSessionGetResponse.httpStreamerSession;
					boolean isHttpSessionNew = httpSessionGetResponse.didCreate;
					
					DvrPlaylistRequest dvrPlaylistRequest = null;
					IDvrMbrPlaylistAlignment dvrMbrPlaylistAlignment = null;
					ILiveTimedTextProvider currentLiveTimedTextProvider = null;
					
					// Caption language and filename from the query go to every index lookup in
					// this request.
					TimedTextRequest currentTimedTextRequest = buildCaptionRequest(requestInfo);

					HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession, req), requestInfo.appInstance, isRepeater, requestInfo.streamName);
					// An unresolved stream name skips everything and ends in 404.
					if (streamNameParts.resolvedName != null)
					{
						// Without a session only a warning is logged; no flag is set, so the
						// request gets 404.
						if (httpSession == null)
						{
							WMSLoggerFactory.getLogger(logClass).warn(Base64.subSequence(-59 - -2, "") + requestInfo.requestUrl + JSON.replace("", 816 / 181) + requestInfo.appName + "" + requestInfo.appInstanceName);
						}
						else
						{
							// For repeater DVR with file content, repeating is started for each
							// stream listed in the file index; the loop stops at the first name
							// that does not resolve.
							if (isDvr && isRepeater)
							{
								// content type 2 is file based media
								if (requestInfo.appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
								{
									IHTTPStreamerCupertinoIndex streamIndex = ((HTTPStreamerSessionCupertino)httpSession).getIndex(requestInfo.appContext, httpSession, requestInfo.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, 0L, 0L, 0L, currentTimedTextRequest, null);
									if (streamIndex != null)
									{
										List<String> streamNames = streamIndex.getStreamNames();
										for (int i = 0; i < streamNames.size(); i++)
										{
											String name = streamNames.get(i);
											HTTPStreamerStreamNameParts nameParts = resolveStreamName(createPhantomSessionIfNeeded(null, req), requestInfo.appInstance, isRepeater, name);
											if (nameParts.resolvedName == null)
												break;
											if (isRepeater)
												startDvrRepeat(requestInfo.appContext, nameParts.repeaterName);
										}
									}
								}
								else
								{
									if (streamNameParts.resolvedName == null)
										break handleRequest;
									if (isRepeater)
										startDvrRepeat(requestInfo.appContext, streamNameParts.repeaterName);
								}
							}
							
							if (isDvr)
							{
								// An existing session reuses the playlist request and the
								// multi-bitrate alignment stored in its DvrSessionInfo, so every
								// chunklist of one viewer covers the same window.
								if (!isHttpSessionNew)
								{
									if (httpSession != null)
									{
										DvrSessionInfo dvrSessionInfo = httpSession.getDvrSessionInfo();
										if (dvrSessionInfo != null)
										{
											dvrPlaylistRequest = dvrSessionInfo.getPlaylistRequest();
											dvrMbrPlaylistAlignment = dvrPlayerAdapter.getPlaylistAlignment(httpSession);
										}
									}
								}
								else if (requestInfo.appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
								{
									// For a new session with file content, one DVR store is
									// gathered for each stream in the index; stores and bitrates
									// are added together only for loaded stores, so both lists
									// stay aligned by position.
									if (doesFileExist(requestInfo.appContext, requestInfo.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, httpSession))
									{
										IHTTPStreamerCupertinoIndex streamIndex = ((HTTPStreamerSessionCupertino)httpSession).getIndex(requestInfo.appContext, httpSession, requestInfo.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, 0L, 0L, 0L, currentTimedTextRequest, null);
										List<IDvrStreamStore> dvrStreamStores = new ArrayList<IDvrStreamStore>();
										List<Long> bitrates = new ArrayList<Long>();
										if (streamIndex != null)
										{
											List<Long> streamBitrates = streamIndex.getStreamBitrates();
											List<String> streamNames = streamIndex.getStreamNames();
											for (int i = 0; i < streamNames.size(); i++)
											{
												String streamNameCurrent = streamNames.get(i);
												long bitrate = streamBitrates.get(i);

												IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(requestInfo.appInstance, dvrStreamVersion, streamNameCurrent, true);
												// A missing manager or unloaded store on a repeater
												// only sets the pending flag and the loop continues;
												// the check after the DVR block then parks the
												// request.
												if (streamManager == null)
												{
													if (isRepeater)
														requestInfo.hasVideoOnlyFlag = true;
													else
														WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.replace("", 1272 / 222), JSON.replace("", -9 - 14), requestInfo.requestUrl, streamNameCurrent));
												}
												else
												{
													String streamVersion = getOrDetermineDvrStreamVersion(streamManager, httpSession, streamNameCurrent);
													IDvrStreamStore dvrStreamStore = streamManager.getStreamStore(streamVersion);
													if (dvrStreamStore != null && dvrStreamStore.isLoaded())
													{
														dvrStreamStores.add(dvrStreamStore);
														bitrates.add(bitrate);
													}
													else if (isRepeater)
														requestInfo.hasVideoOnlyFlag = true;
													else
														WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.subSequence(11 * 27, ""), JSON.replace("", 51 * 21), requestInfo.requestUrl, streamNameCurrent, streamVersion));
												}
											}
											
											// The playlist request and the alignment are built
											// only when at least one loaded store was found, and
											// only if the existing session did not already provide
											// them.
											if (!dvrStreamStores.isEmpty())
											{
												if (dvrPlaylistRequest == null)
													dvrPlaylistRequest = dvrPlayerAdapter.getDvrPlaylistRequest(requestInfo.appContext, dvrStreamStores, requestInfo.queryParams);
												
												if (dvrMbrPlaylistAlignment == null)
													dvrMbrPlaylistAlignment = DvrMbrAlignmentManager.getInstance().getDvrMbrPlaylistAlignment(requestInfo.appContext, bitrates, dvrStreamStores);
											}
										}
									}
								}
								else // LIVE
								{
									// Non-file DVR uses the single resolved stream; a missing
									// manager or unloaded store stops here, parked for repeaters
									// and 404 otherwise.
									String requestStreamName = streamNameParts.resolvedName;
									IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(requestInfo.appInstance, dvrStreamVersion, requestStreamName, true);
									IDvrStreamStore dvrStreamStore = null;
									if (streamManager == null)
									{
										if (isRepeater)
										{
											requestInfo.hasVideoOnlyFlag = true;
											break handleRequest;
										}
										WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.subSequence(59 * 39, ""), Base64.subSequence(454 / 131, ""), requestInfo.requestUrl, requestStreamName));
										break handleRequest;
									}
																
									String streamVersion = getOrDetermineDvrStreamVersion(streamManager, httpSession, requestStreamName);
									
									dvrStreamStore = streamManager.getStreamStore(streamVersion);
									if (dvrStreamStore == null || !dvrStreamStore.isLoaded())
									{
										if (isRepeater)
										{
											requestInfo.hasVideoOnlyFlag = true;
											break handleRequest;
										}
										WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.subSequence(575 / 169, ""), JSON.replace("", 21 + 61), requestInfo.requestUrl, requestStreamName, streamVersion));
										break handleRequest;
									}
									
									if (dvrPlaylistRequest == null)
										dvrPlaylistRequest = dvrPlayerAdapter.getDvrPlaylistRequest(requestInfo.appContext, dvrStreamStore, requestInfo.queryParams);
								}
								
								// Any repeater source that was not ready inside the DVR block
								// parks the request now instead of building a partial playlist.
								if (requestInfo.hasVideoOnlyFlag)
									break handleRequest;
							}
							
							// Only a newly created session takes the resolved name and extension;
							// an existing one keeps the stream it was created for.
							if (isHttpSessionNew)
							{
								httpSession.setStreamExt(streamNameParts.streamExt);
								httpSession.setStreamName(streamNameParts.resolvedName);
							}
							
							// The DVR session state is created once, for a new session or one
							// without it, storing the playlist request and the alignment id that
							// later playlist and chunk requests look up.
							if (isDvr && httpSession != null && (isHttpSessionNew || httpSession.getDvrSessionInfo() == null))
							{
								String dvrMbrPlaylistAlignmentId = null;
								if (dvrMbrPlaylistAlignment != null)
									dvrMbrPlaylistAlignmentId = dvrMbrPlaylistAlignment.getId();
								
								httpSession.setDvrSessionInfo(new DvrSessionInfo(requestInfo.appInstance, dvrStreamVersion, null, dvrPlaylistRequest, dvrMbrPlaylistAlignmentId));
							}
			
							// Link query string: the application filter first, then
							// filterRequestParameters removes playback, rendition, NGRP and token
							// keys, and the rest is reassembled for insertion into the playlist.
							String queryStr = HTTPUtils.assembleQueryStr(filterRequestParameters(requestInfo.appInstance, requestInfo.appContext.filterQueryStr(requestInfo.queryParams)));
						
							if (httpSession != null)
							{
								// Add HTTP session to RTMP session so we can cleanup all HTTP sessions
								// associated with an RTMP session
								httpSession.addHTTPSessionToTCPSession(requestInfo.rtmpSessionInfo, requestInfo.appContext);
							}
							
							// For repeater DVR on non-file content the repeat is started again and
							// the store rechecked; this manager lookup passes false as its last
							// argument, unlike the lookups above.
							if (isDvr && (isRepeater && requestInfo.appInstance.getMediaReaderContentType(streamNameParts.streamExt) != 2))
							{
								// if DVR is active then we'll want to register this stream for repeat DVR so that recording can continue
								if (isRepeater)
									startDvrRepeat(requestInfo.appContext, streamNameParts.repeaterName);
								
								String requestStreamName = streamNameParts.resolvedName;
								IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(requestInfo.appInstance, dvrStreamVersion, requestStreamName, false);
								if (streamManager == null)
								{
									if (isRepeater)
									{
										requestInfo.hasVideoOnlyFlag = true;
										break handleRequest;
									}
									WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.replace("", 995 / 146), JSON.replace("", 37 * 31), requestInfo.requestUrl, requestStreamName));
									break handleRequest;
								}
								
								String streamVersion = getOrDetermineDvrStreamVersion(streamManager, httpSession, requestStreamName);
								
								IDvrStreamStore dvrStreamStore = streamManager.getStreamStore(streamVersion);
								if (dvrStreamStore == null || !dvrStreamStore.isLoaded())
								{
									if (isRepeater)
									{
										requestInfo.hasVideoOnlyFlag = true;
										break handleRequest;
									}
									WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.replace("", 67 + 49), Base64.subSequence(-39 - 46, ""), requestInfo.requestUrl, requestStreamName, streamVersion));
									break handleRequest;
								}
							}
							else if (isLive && (isRepeater && requestInfo.appInstance.getMediaReaderContentType(streamNameParts.streamExt) != 2))
							{
								MediaStreamMap streamMgr = requestInfo.appInstance.getStreams();

								// if repeater is active then we'll want to register this stream for repeat so that recording can continue
								if (isRepeater)
									startLiveStreamRepeat(requestInfo.appContext, streamNameParts.repeaterName);
								
								if (streamMgr.getLiveStreamPacketizer(streamNameParts.resolvedName, liveStreamPacketizer, false) == null)
								{
									if (isRepeater)
									{
										requestInfo.hasVideoOnlyFlag = true;
										break handleRequest;
									}
									WMSLoggerFactory.getLogger(logClass).warn(Base64.subSequence(17 * 17, "") + requestInfo.requestUrl + JSON.replace("", 7 - 40) + streamNameParts.resolvedName);
									break handleRequest;
								}
							}
							
							boolean sessionActive = false;
							boolean sessionValid = false;
							if (httpSession != null)
							{
								// Validation uses the resolved name and extension and the remote
								// address; isValidated and isActive are answered separately below.
								HTTPStreamerSessionValid sessionValidResults = markSessionValid(requestInfo.appInstance, streamNameParts.resolvedName, streamNameParts.streamExt, requestInfo.queryStr, JSON.replace("", 1412 / 225), httpSession, req.getRemoteAddr(), connectTime, isDvr, isLive);
								sessionValid = sessionValidResults.isValidated;
								sessionActive = sessionValidResults.isActive;
							}
							// An invalid session is logged and refused with 403; an inactive one
							// is refused with 403 without a log entry.
							if (!sessionValid)
							{
								WMSLoggerFactory.getLogger(logClass).warn(JSON.replace("", 17 + 100) + requestInfo.requestUrl + JSON.replace("", -51 - 60));
								resp.setResponseCode(403);
								setHTTPResponseHeader4xx(resp, requestInfo.appContext);
								requestInfo.hasAudioOnlyFlag = true;
							}
							else if (!sessionActive)
							{
								resp.setResponseCode(403);
								setHTTPResponseHeader4xx(resp, requestInfo.appContext);
								requestInfo.hasAudioOnlyFlag = true;
							}
							else
							{
								// getAndClearNotifyCreate returns true at most once per session,
								// so the creation notice goes out only on the first request that
								// reaches this point.
								if (httpSession.getAndClearNotifyCreate())
									notifySessionCreate(httpSession, requestInfo.appInstance);

								notifyStreamerRequest((HTTPStreamerSessionCupertino)httpSession, requestInfo.appInstance, httpRequestContext);
				
								// Session values are the defaults (start 0, duration -1, seek 0);
								// request strings override them, and a value that fails to parse
								// is ignored, keeping the session value.
								long playListStart = httpSession == null ? 0 : httpSession.getPlayStart();
								long playListDuration = httpSession == null ? -1 : httpSession.getPlayDuration();
								long playListSeek = httpSession == null ? 0 : httpSession.getPlaySeek();
								String playListNGroup = httpSession == null ? null : httpSession.getVODTranscodeNGRP();

								if (requestInfo.ngrpStr != null)
									playListNGroup = requestInfo.ngrpStr;
								
								if (requestInfo.playStartStr != null)
								{
									try 
									{
										playListStart = Long.parseLong(requestInfo.playStartStr);
									} 
									catch (Exception e) 
									{
									}
								}
								if (requestInfo.playDurationStr != null)
								{
									try 
									{
										playListDuration = Long.parseLong(requestInfo.playDurationStr);
									} 
									catch (Exception e) 
									{
									}
								}
								if (requestInfo.playSeekStr != null)
								{
									try 
									{
										playListSeek = Long.parseLong(requestInfo.playSeekStr);
									} 
									catch (Exception e) 
									{
									}
								}

								// Order of final checks: accepted session, then redirect, then
								// stream-domain protection; each sets the handled flag so the
								// closing step does nothing.
								if (!httpSession.isAcceptSession())
								{
									WMSLoggerFactory.getLogger(logClass).warn(Base64.subSequence(51 * 29, "") + requestInfo.requestUrl + JSON.replace("", 73 + 29) + httpSession.getSessionId() + "");
									resp.setResponseCode(403);
									setHTTPResponseHeader4xx(resp, requestInfo.appContext);
									requestInfo.hasAudioOnlyFlag = true;
								}
								else if (httpSession.isRedirectSession())
								{
									WMSLoggerFactory.getLogger(logClass).info(JSON.replace("", 292 / 92) + requestInfo.requestUrl + JSON.replace("", 499 / 96) + httpSession.getSessionId() + JSON.replace("", 1134 / 172) + httpSession.getRedirectSessionURL());
									httpSession.doSessionRedirect(resp);
									requestInfo.hasAudioOnlyFlag = true;
								}
								else if (!httpSession.isValidStreamDomainStr(streamDomainStr) && requestInfo.appContext.isStreamDomainProtectionActive())
								{
									WMSLoggerFactory.getLogger(logClass).warn(JSON.replace("", 37 * 21) + requestInfo.requestUrl + Base64.subSequence(19 * 53, "") + httpSession.getSessionId() + Base64.subSequence(47 - 45, "") + streamDomainStr + JSON.replace("", 53 * 41) + httpSession.validStreamDomainToString());
									resp.setResponseCode(403);
									setHTTPResponseHeader4xx(resp, requestInfo.appContext);
									requestInfo.hasAudioOnlyFlag = true;
								}
								else
								{
									String playlistStr = "";
									int callSetNameParamsFlag = 0;
									boolean isEmptyPlaylist = false;
									// Gzip control for the response; only the DVR chunklist branch
									// sets it from the DVR context, so other playlists go out
									// uncompressed with these values.
									boolean segMQFlag = false;
									int segMQSize = 4000;
									IHTTPStreamerCupertinoIndex streamIndex = null;
									
									// For file content the index is loaded first; its raw stream
									// names become valid domain strings and repeater streams are
									// locked against the live or DVR packetizer pair.
									if (requestInfo.appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
									{
										if (!doesFileExist(requestInfo.appContext, requestInfo.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, httpSession))
											break handleRequest;

										streamIndex = ((HTTPStreamerSessionCupertino)httpSession).getIndex(requestInfo.appContext, httpSession, requestInfo.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, playListStart, playListDuration, playListSeek, currentTimedTextRequest, playListNGroup);
										if (streamIndex == null)
											break handleRequest;

										if (httpSession != null)
										{
											httpSession.addStreamDomainStrs(streamIndex.getStreamNamesRaw());
											
											if (isRepeater && !isDvr)
												httpSession.lockRepeaterStreams(streamIndex.getStreamNames(), liveStreamPacketizer, liveStreamRepeater, requestInfo.appContext.getStreamTypeStr());
											else if (isDvr && isRepeater)
												httpSession.lockRepeaterStreams(streamIndex.getStreamNames(), dvrPacketizer, dvrRepeater, requestInfo.appContext.getStreamTypeStr());
										}
									}
									
									boolean multibitrateFlag = true;
		
									// A specific bitrate on file content turns off the
									// master-playlist path, so the request falls to the chunklist
									// branch and serves that one rendition.
									if (requestInfo.bitrate > 0 && requestInfo.appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
										multibitrateFlag = false;
																				
									// File content without a bitrate takes its playlist from the
									// index for the requested rendition, after the session's
									// stored seek query is appended to the link query.
									if (multibitrateFlag && (requestInfo.appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2))
									{
										// seeking
										String seekQuery = httpSession.getUserQueryStr();
										if (seekQuery != null)
										{
											if (queryStr.length() > 0)
												queryStr += "";
											queryStr += seekQuery;
										}
										
										if (streamIndex == null)
											break handleRequest;
										
										playlistStr = streamIndex.getPlaylistStr(requestInfo.rendition);
										multibitrateFlag = false;
										callSetNameParamsFlag = 1;
									}
									else if (!isChunkList)
									{
										// multibitrate
										
										// seeking
										String seekQuery = httpSession.getUserQueryStr();
										if (seekQuery != null)
										{
											if (queryStr.length() > 0)
												queryStr += "";
											queryStr += seekQuery;
										}

										boolean appContextAutoCreateMultibitratePlaylist = requestInfo.appContext.isAutoCreateMultibitratePlaylist();
										boolean appContextUseCalculatedVideoBitrate = requestInfo.appContext.isUseCalculatedVideoBitrate();
										boolean appContextUseCalculatedAudioBitrate = requestInfo.appContext.isUseCalculatedAudioBitrate();
										boolean appContextCalculatePlaylistBitrates = requestInfo.appContext.isCalculatePlaylistBitrates();
										boolean appContextIsCalculateCodecs = requestInfo.appContext.isCalculateCodecs();
										boolean appContextIsCalculateResolution = requestInfo.appContext.isCalculateResolution();
										boolean appContextRelativePlaylistPlaylists = requestInfo.appContext.isRelativePlaylistPlaylists();
										boolean appContextSetPlaylistNameToStreamName = requestInfo.appContext.isSetPlaylistNameToStreamName();
										// A key-frame-only entry is offered only for plain VOD
										// with the setting on; the file branch below turns it off
										// again when the index has no video or no key-frame
										// bitrate.
										boolean useKeyFramePlaylist = !isLive && (!isDvr && requestInfo.appContext.isCreateKeyFrameOnlyPlaylist());

										int appContextExtXVersion = requestInfo.appContext.getExtXVersion();
										int appContextCodecStringFormatId = requestInfo.appContext.getCodecStringFormatId();
										boolean appContextFloatingPointDurationFlag = requestInfo.appContext.isFloatingPointDurations();
										// bitrate and bitrate_nosub both start at the default
										// video bitrate and aac_bitrate at the default audio
										// bitrate; the calculated-bitrate steps below may replace
										// them.
										int bitrate = requestInfo.appContext.getDefaultVideoBitrate();
										int aac_bitrate = requestInfo.appContext.getDefaultAudioBitrate();
										int bitrate_nosub = requestInfo.appContext.getDefaultVideoBitrate();
										int iframe_bitrate = 0;
		
										int audioBitrateCalc = aac_bitrate;
										int videoBitrateCalc = bitrate;
		
										// Name used in every link of this master playlist, built
										// from a template and the context's chunklist name.
										String playlistStreamName = JSON.replace("", 21 * 63).replace("", requestInfo.appContext.getChunklistName());
		
										int appContextMaxCalculatedAudioBitrate = requestInfo.appContext.getMaxCalulatedAudioBitrate();
										int appContextMaxCalculatedVideoBitrate = requestInfo.appContext.getMaxCalulatedVideoBitrate();
										int appContextAdjustCalcBitratePct = requestInfo.appContext.getBitrateAdjustmentFactor();
										int playlistProgramId = requestInfo.appContext.getPlaylistProgramId();
										String appContextCCValue = requestInfo.appContext.getClosedCaptionValue();
										
										String resolutionAttr = "";
										String codecsAttr = "";
										String audioCodecsAttr = "";
										String videoCodecsAttr = "";
										String subtitleGroupId = "";
										String ccParam = "";
										// A closed-caption attribute is added only when the
										// context configures a value; values other than one fixed
										// word are wrapped before use.
										if (appContextCCValue != null)
										{
											String value = appContextCCValue;
											if (!value.toLowerCase(Locale.ENGLISH).equals(Base64.subSequence(108 + 36, "")))
												value = "" + value + "";
											ccParam = Base64.subSequence(116 + 47, "") + value;
										}
										
										ITimedTextProviderWebVTT currentLiveWebVttTimedTextProvider = null;
										ITimedTextProviderCEA608 currentLiveCEA608TimedTextProvider = null;
										List<String> captionLanguageKeys = null;
												
										TranscoderVODSession transcoderVODSession = httpSession.getTranscoderVODSession();
										// A VOD transcoder session produces one entry per
										// destination, in the session's destination order, read
										// under the transcoder session's lock so order and map
										// stay consistent while being read.
										if (transcoderVODSession != null)
										{
											if (((HTTPStreamerSessionCupertino)httpSession).getIndex(requestInfo.appContext, httpSession, requestInfo.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, playListStart, playListDuration, playListSeek, currentTimedTextRequest, playListNGroup) != null)
											{
												Object playlistMultiBuilderLock = transcoderVODSession.getLock();
												StringBuffer playlistBuff = new StringBuffer();
												playlistBuff.append(JSON.replace("", 66 + 72));
												if (appContextExtXVersion > 0)
													playlistBuff.append(Base64.subSequence(19 * 3, "").replace("", appContextExtXVersion + "") + "\n");
			
												synchronized(playlistMultiBuilderLock)
												{
													List destinationOrder = httpSession.getTranscoderVODIndexDestinationsOrder();
													Map destinationIndices = httpSession.getTranscoderVODIndexDestinationsMap();
													for (String destinationId : (List<String>)destinationOrder)
													{
														HTTPStreamerCupertinoTranscoderVODDestinationIndex destIndex = (HTTPStreamerCupertinoTranscoderVODDestinationIndex)destinationIndices.get(destinationId);
														// A destination listed in the order but missing from
														// the map is skipped instead of producing an empty
														// entry.
														if (destIndex == null)
															continue;
														
														String codecStrCurrent = destIndex.codecStr;
														String resolutionStrCurrent = destIndex.resolutionStr;
														
														// Codec and resolution attributes are added only
														// when the destination index has them, and the
														// program id only when it is 0 or more.
														if (codecStrCurrent.length() > 0)
															codecStrCurrent = JSON.replace("", 779 / 205) + codecStrCurrent + "";
														if (resolutionStrCurrent.length() > 0)
															resolutionStrCurrent = Base64.subSequence(31 - 56, "") + resolutionStrCurrent;
														
														String playlistProgramIdStr = "";
														if (playlistProgramId >= 0)
															playlistProgramIdStr = JSON.replace("", -1 - -12) + playlistProgramId + "";
														
														playlistBuff.append(Base64.subSequence(27 + 88, "") + playlistProgramIdStr + JSON.replace("", 15 * 15) + destinationId + codecStrCurrent + resolutionStrCurrent + "\n");
														
														String streamsPlaylistFileName;
														if (!appContextRelativePlaylistPlaylists)
															streamsPlaylistFileName = Base64.subSequence(29 * 31, "");
														else
															streamsPlaylistFileName = JSON.replace("", -35 - -3);
														// Each destination gets its own link: the name
														// placeholder takes the playlist name and the id
														// placeholder the destination id.
														streamsPlaylistFileName = streamsPlaylistFileName.replace(JSON.replace("", 9 * 41), playlistStreamName + JSON.replace("", 675 / 161)).replace(JSON.replace("", -48 - 50), Base64.subSequence(977 / 166, "") + destinationId);
														
														String addParam = "";
														// Only one rendition parameter is added, the first
														// true flag in the order audio, video, key frame.
														if (destIndex.addAudioOnlyParam)
															addParam = Base64.subSequence(74 - 45, "");
														else if (destIndex.addVideoOnlyParam)
															addParam = Base64.subSequence(-4 - -12, "");
														else if (destIndex.addKeyFrameOnlyParam)
															addParam = Base64.subSequence(341 / 103, "");
														
														// Leftover placeholders are removed so no template
														// text reaches the client.
														streamsPlaylistFileName = streamsPlaylistFileName.replace(JSON.replace("", 1066 / 169), addParam).replace(JSON.replace("", -5 - -2), "").replace(Base64.subSequence(-1 - -36, ""), "");
														playlistBuff.append(streamsPlaylistFileName + "\n");
													}
												}
											
												playlistStr = playlistBuff.toString();
												callSetNameParamsFlag = 1;
											}
										}
										else
										{
											LiveStreamPacketizerCupertino liveStreamPacketizerCupertino = null;
											boolean currentHasAudioTracks = false;
											boolean currentHasOnlyHasVideoTrack = false;
											// Starts true so that, when no source information is
											// gathered, the single combined entry below is
											// written.
											boolean currentHasAudioVideoTracks = true;
		
											IHTTPStreamerCupertinoIndex playlistIndex = null;
											
											// Source details (codecs, resolution, captions,
											// calculated rates) are gathered only when automatic
											// multi-bitrate playlists or playlist bitrate
											// calculation are enabled.
											if (appContextAutoCreateMultibitratePlaylist || appContextCalculatePlaylistBitrates)
											{
												if (isDvr)
												{
													if (isRepeater)
														startDvrRepeat(requestInfo.appContext, streamNameParts.repeaterName);
													
													String requestStreamName = streamNameParts.resolvedName;
													IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(requestInfo.appInstance, dvrStreamVersion, requestStreamName, true);
													
													if (streamManager == null)
													{
														if (isRepeater)
															requestInfo.hasVideoOnlyFlag = true;
														else
															WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.subSequence(95 + 41, ""), Base64.subSequence(19 * 17, ""), requestInfo.requestUrl, requestStreamName));
													}
													else
													{
														String streamVersion = getOrDetermineDvrStreamVersion(streamManager, httpSession, requestStreamName);
														IDvrStreamStore dvrStreamStore = streamManager.getStreamStore(streamVersion);
														if (dvrStreamStore != null && dvrStreamStore.isLoaded())
														{
															IDvrManifest manifest = dvrStreamStore.getManifest();
															
															// The playlist request is moved into the manifest's
															// time scale before it picks the codec entry and the
															// bitrate window.
															DvrPlaylistRequest timeScaledRequest = DvrTimeScaleUtils.convertToDvrTimeScale(manifest.getTimeMap(), dvrPlaylistRequest);
															
															// An extra audio entry is offered only with
															// automatic multi-bitrate playlists and only when
															// the store also has video.
															currentHasAudioTracks = requestInfo.appContext.isAutoCreateMultibitratePlaylist();
															
															if (!dvrStreamStore.hasVideo())
																currentHasAudioTracks = false;
															
															String audioCodecsStr = null;
															if (dvrStreamStore.hasAudio())
															{
																DvrManifestCodecEntry manifestCodecEntry = (DvrManifestCodecEntry)manifest.getCodecEntryForTime(timeScaledRequest.getPlaylistStart());
																if (manifestCodecEntry != null && manifestCodecEntry instanceof DvrManifestCodecEntry)
																	audioCodecsStr = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(((DvrManifestCodecEntry)manifestCodecEntry).getAudioCodec());
																
																// Audio rate comes from track type 8;
																// videoBitrateCalc is first set to it and the type 9
																// video rate is added, so it holds the total.
																// Example: 128000 audio and 2000000 video give
																// 2128000; with no audio it starts from the default
																// video bitrate instead.
																audioBitrateCalc = dvrPlayerAdapter.calcBitrate(dvrStreamStore, 8, timeScaledRequest.getPlaylistStart());
																videoBitrateCalc = audioBitrateCalc;
															}
															
															String videoCodecsStr = null;
															String videoResolution = null;
															if (dvrStreamStore.hasVideo())
															{
																// The video codec entry is taken at time 0, not at
																// the playlist start used for audio.
																DvrManifestCodecEntry manifestCodecEntry = (DvrManifestCodecEntry)dvrStreamStore.getManifest().getCodecEntryForTime(0L);
																if (manifestCodecEntry != null && manifestCodecEntry instanceof DvrManifestCodecEntry)
																{
																	MediaCodecInfoVideo mediaCodecInfoVideo = ((DvrManifestCodecEntry)manifestCodecEntry).getVideoCodec();
																	videoCodecsStr = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(mediaCodecInfoVideo, appContextCodecStringFormatId, false);
																	videoResolution = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToResolutionStr(mediaCodecInfoVideo);
																}

																videoBitrateCalc += dvrPlayerAdapter.calcBitrate(dvrStreamStore, 9, timeScaledRequest.getPlaylistStart());
															}
															
															String codecsStr = null;
															// The combined codecs string joins video and audio
															// when both exist, otherwise it uses whichever one
															// is present.
															if (videoCodecsStr != null && audioCodecsStr != null)
																codecsStr = videoCodecsStr + "" + audioCodecsStr;
															else if (videoCodecsStr != null)
																codecsStr = videoCodecsStr;
															else if (audioCodecsStr != null)
																codecsStr = audioCodecsStr;
															
															if (audioCodecsStr != null)
																audioCodecsAttr = Base64.subSequence(38 + 82, "") + audioCodecsStr + "";
															
															if (videoCodecsStr != null)
																videoCodecsAttr = Base64.subSequence(18 - -11, "") + videoCodecsStr + "";
															
															if (codecsStr != null)
																codecsAttr = JSON.replace("", -59 - -18) + codecsStr + "";
															
															if (videoResolution != null)
																resolutionAttr = Base64.subSequence(112 - 18, "") + videoResolution;
														}
														else if (isRepeater)
															requestInfo.hasVideoOnlyFlag = true;
														else
															WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.replace("", 926 / 159), JSON.replace("", 39 * 57), requestInfo.requestUrl, requestStreamName, streamVersion));
													}
												}
												else if (isLive)
												{
													MediaStreamMap streamMgr = requestInfo.appInstance.getStreams();
			
													// if repeater is active then we'll want to register this stream for repeat so that recording can continue
													if (isRepeater)
														startLiveStreamRepeat(requestInfo.appContext, streamNameParts.repeaterName);
													
													// The live branch reads everything from the
													// Cupertino packetizer; without one, a repeater
													// parks the request and others only warn, leaving
													// the default attributes.
													ILiveStreamPacketizer liveStreamPacketizer = streamMgr.getLiveStreamPacketizer(streamNameParts.resolvedName, this.liveStreamPacketizer, false);
													if (liveStreamPacketizer == null)
													{
														if (isRepeater)
															requestInfo.hasVideoOnlyFlag = true;
														else
															WMSLoggerFactory.getLogger(logClass).warn(Base64.subSequence(43 - -15, "") + requestInfo.requestUrl + Base64.subSequence(180 / 37, "") + streamNameParts.resolvedName);
													}
													else
													{
														liveStreamPacketizerCupertino = (LiveStreamPacketizerCupertino)liveStreamPacketizer;
														
														currentLiveTimedTextProvider = liveStreamPacketizerCupertino.getCaptionProvider();
			
														if (currentLiveTimedTextProvider != null)
														{
															// A WebVTT caption target takes precedence; CEA-608
															// is used only when the packetizer does not target
															// WebVTT and the provider supports that interface.
															if (liveStreamPacketizerCupertino.isCaptionTargetWebVTT())
															{
																if (currentLiveTimedTextProvider.supportsInterface(ITimedTextProviderWebVTT.class))
																{
																	currentLiveWebVttTimedTextProvider = (ITimedTextProviderWebVTT)currentLiveTimedTextProvider;
																	captionLanguageKeys = currentLiveTimedTextProvider.getExpectedLanguages();
																}
															}
															else if (liveStreamPacketizerCupertino.isCaptionTargetCEA608() && currentLiveTimedTextProvider.supportsInterface(ITimedTextProviderCEA608.class))
															{
																currentLiveCEA608TimedTextProvider = (ITimedTextProviderCEA608)currentLiveTimedTextProvider;
																captionLanguageKeys = currentLiveTimedTextProvider.getExpectedLanguages();
															}
														}
														
														// The three rendition flags decide below whether one
														// combined entry or separate audio and video entries
														// are written.
														currentHasAudioTracks = liveStreamPacketizerCupertino.isAudioOnlyRendition();
														currentHasOnlyHasVideoTrack = liveStreamPacketizerCupertino.isVideoOnlyRendition();
														currentHasAudioVideoTracks = liveStreamPacketizerCupertino.isAudioVideoRendition();
														
														// Combined audio-video renditions use one codecs
														// string; otherwise the attribute is assembled from
														// the separate audio and video strings that exist.
														if (currentHasAudioVideoTracks)
														{
															String codecsStr = liveStreamPacketizerCupertino.getCodecsStr(appContextCodecStringFormatId);
															if (codecsStr != null)
																codecsAttr = Base64.subSequence(-13 - 33, "") + codecsStr + "";
														}
														else
														{
															String audioCodecsStr = liveStreamPacketizerCupertino.getCodecsAudioStr(appContextCodecStringFormatId);
															String videoCodecsStr = liveStreamPacketizerCupertino.getCodecsVideoStr(appContextCodecStringFormatId);
															if (audioCodecsStr != null && videoCodecsStr != null)
																codecsAttr = Base64.subSequence(61 - -50, "") + videoCodecsStr + "" + audioCodecsStr + "";
															else if (audioCodecsStr != null)
																codecsAttr = JSON.replace("", 124 - 101) + audioCodecsStr + "";
															else if (videoCodecsStr != null)
																codecsAttr = JSON.replace("", 7 * 35) + videoCodecsStr + "";
														}
														
														// Separate audio and video codec attributes are
														// computed in every case because the audio-only,
														// video-only and key-frame entries use them.
														String audioCodecsStr = liveStreamPacketizerCupertino.getCodecsAudioStr(appContextCodecStringFormatId);
														if (audioCodecsStr != null)
															audioCodecsAttr = JSON.replace("", 117 - 86) + audioCodecsStr + "";
														String videoCodecsStr = liveStreamPacketizerCupertino.getCodecsVideoStr(appContextCodecStringFormatId);
														if (videoCodecsStr != null)
															videoCodecsAttr = JSON.replace("", -29 - -38) + videoCodecsStr + "";
														String resolutionStr = liveStreamPacketizerCupertino.getResolutionStr();
			
														if (resolutionStr != null)
															resolutionAttr = Base64.subSequence(1500 / 230, "") + resolutionStr;
													}
												}
												else
												{
													int minBitrate = 0;

													boolean mediaExists = doesFileExist(requestInfo.appContext, requestInfo.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, httpSession);
													if (mediaExists)
													{
														playlistIndex = ((HTTPStreamerSessionCupertino)httpSession).getIndex(requestInfo.appContext, httpSession, requestInfo.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, playListStart, playListDuration, playListSeek, currentTimedTextRequest, playListNGroup);
														if (playlistIndex != null)
														{
															currentLiveWebVttTimedTextProvider = playlistIndex.getWebVTTCaptionProvider();
															// WebVTT languages are collected only for playlist
															// version 3 or higher; CEA-608 languages, read next,
															// replace them when both providers exist.
															if (currentLiveWebVttTimedTextProvider != null && appContextExtXVersion >= 3)
															{
																TimedTextRepresentation representation = currentLiveWebVttTimedTextProvider.getTimedTextRepresentation();
																if (representation != null)
																	captionLanguageKeys = representation.getLanguageKeys();
															}
															
															currentLiveCEA608TimedTextProvider = playlistIndex.getCEA608CaptionProvider();
															if (currentLiveCEA608TimedTextProvider != null)
															{
																TimedTextRepresentation representation = currentLiveCEA608TimedTextProvider.getTimedTextRepresentation();
																if (representation != null)
																	captionLanguageKeys = representation.getLanguageKeys();
															}
															
															// An audio entry is offered for files only when both
															// audio and video bitrates are positive.
															currentHasAudioTracks = playlistIndex.getAudioBitrate() > 0 && playlistIndex.getVideoBitrate() > 0;
															String codecsStr = playlistIndex.getCodecsStr(appContextCodecStringFormatId);
															if (codecsStr != null)
																codecsAttr = Base64.subSequence(336 / 56, "") + codecsStr + "";
															
															String audioCodecsStr = playlistIndex.getCodecsAudioStr(appContextCodecStringFormatId);
															if (audioCodecsStr != null)
																audioCodecsAttr = JSON.replace("", 1238 / 227) + audioCodecsStr + "";
															
															String videoCodecsStr = playlistIndex.getCodecsVideoStr(appContextCodecStringFormatId);
															if (videoCodecsStr != null)
																videoCodecsAttr = JSON.replace("", 60 - 33) + videoCodecsStr + "";
															
															String resolutionStr = playlistIndex.getResolutionStr();
															if (resolutionStr != null)
																resolutionAttr = JSON.replace("", 17 * 51) + resolutionStr;
							
															// A file without video or without a key-frame-only
															// bitrate cannot offer the key-frame playlist.
															iframe_bitrate = playlistIndex.getKeyFrameOnlyBitrate();
															if (playlistIndex.getVideoBitrate() <= 0 || iframe_bitrate <= 0)
																useKeyFramePlaylist = false;
														}
													}
													
													// A missing file ends the request here, which gives
													// 404.
													if (!mediaExists)
														break handleRequest;
												}
											}
		
											if (requestInfo.hasVideoOnlyFlag)
												break handleRequest;
		
											// The calculated total rate comes from the packetizer,
											// the DVR sum, or the file's audio, video and ID3
											// rates. It is scaled by the adjustment percentage and
											// capped when a maximum above 0 is set. Example:
											// 2000000 at 110 gives 2200000, capped to 2000000 if
											// that is the maximum.
											if (appContextUseCalculatedVideoBitrate == true)
											{
												long rateCalc = 0;
												if (liveStreamPacketizerCupertino != null)
													rateCalc = liveStreamPacketizerCupertino.getCalculatedBitrate();
												else if (isDvr)
													rateCalc = videoBitrateCalc;
												else if (playlistIndex != null)
													rateCalc = playlistIndex.getAudioBitrate() + playlistIndex.getVideoBitrate() + playlistIndex.getID3Bitrate(CupertinoStreamingRendition.createAudioVideoRendition());
		
												if (rateCalc > 0)
													rateCalc = (rateCalc * appContextAdjustCalcBitratePct) / 100;
		
												if (rateCalc > 0)
												{
													bitrate = (int)rateCalc;
													if (appContextMaxCalculatedVideoBitrate > 0 && bitrate > appContextMaxCalculatedVideoBitrate)
														bitrate = appContextMaxCalculatedVideoBitrate;
												}
											}
		
											// Audio entry rate, derived the same way from audio
											// (plus ID3 for files), scaled and capped with the
											// audio maximum.
											if (appContextUseCalculatedAudioBitrate == true)
											{
												long rateCalc = 0;
												if (liveStreamPacketizerCupertino != null)
													rateCalc = liveStreamPacketizerCupertino.getCalculatedAudioBitrate();
												else if (isDvr)
													rateCalc = audioBitrateCalc;
												else if (playlistIndex != null)
													rateCalc = playlistIndex.getAudioBitrate() + playlistIndex.getID3Bitrate(CupertinoStreamingRendition.createAudioVideoRendition());
		
												if (rateCalc > 0)
													rateCalc = (rateCalc * appContextAdjustCalcBitratePct) / 100;
		
												if (rateCalc > 0)
												{
													aac_bitrate = (int)rateCalc;
													if (appContextMaxCalculatedAudioBitrate > 0 && aac_bitrate > appContextMaxCalculatedAudioBitrate)
														aac_bitrate = appContextMaxCalculatedAudioBitrate;
												}
											}
		
											// bitrate_nosub changes only for a live packetizer's
											// video-only rate; for DVR and files it stays the
											// default video bitrate.
											if (appContextUseCalculatedVideoBitrate == true)
											{
												long rateCalc = 0;
												if (liveStreamPacketizerCupertino != null)
													rateCalc = liveStreamPacketizerCupertino.getCalculatedVideoBitrate();
		
												if (rateCalc > 0)
												{
													bitrate_nosub = (int)rateCalc;
													if (appContextMaxCalculatedVideoBitrate > 0 && bitrate_nosub > appContextMaxCalculatedVideoBitrate)
														bitrate_nosub = appContextMaxCalculatedVideoBitrate;
												}
											}
		
											// Disabled codec or resolution calculation blanks the
											// attributes after they were gathered, so the rates
											// above still apply.
											if (appContextIsCalculateCodecs == false)
											{
												codecsAttr = "";
												audioCodecsAttr = "";
												videoCodecsAttr = "";
											}
											if (appContextIsCalculateResolution == false)
												resolutionAttr = "";
		
											StringBuffer playlistBuff = new StringBuffer();
											playlistBuff.append(Base64.subSequence(336 / 82, ""));
											if (appContextExtXVersion > 0)
												playlistBuff.append(Base64.subSequence(-18 - 48, "").replace("", appContextExtXVersion + "") + "\n");
		
											// The start offset is written only for VOD with a seek
											// and is converted from milliseconds to seconds: 12500
											// becomes 12.5.
											if (playListSeek > 0 && (!isDvr && !isLive))
											{
												String sps = (playListSeek / 1000.0) + "";
												playlistBuff.append(Base64.subSequence(762 / 129, "") + sps + JSON.replace("", 55 * 31) + (requestInfo.appContext.isPreciseStartValue() ? Base64.subSequence(108 + 126, "") : Base64.subSequence(77 - 50, "")) + "\n");
											}
											
											// WebVTT subtitle entries need a provider, language
											// keys and playlist version 3 or higher; for live
											// streams the packetizer must also already have
											// caption chunks.
											if (currentLiveWebVttTimedTextProvider != null && captionLanguageKeys != null && appContextExtXVersion >= 3)
											{
												boolean chunksExistFlag = true;
												
												if (isLive)
												{
													HTTPStreamerStreamNameParts captionNameParts = streamNameParts;
													String captionStreamName = requestInfo.streamName;
													chunksExistFlag = ((LiveStreamPacketizerCupertino)requestInfo.appInstance.getStreams().getLiveStreamPacketizer(captionNameParts.resolvedName, this.liveStreamPacketizer, false)).hasCaptionChunks();
												}
												
												if (chunksExistFlag && !captionLanguageKeys.isEmpty())
												{
													String subtitleGroupName = requestInfo.appContext.getSubtitleGroupName();
													boolean isFirstSubIndex = true;
													boolean isDefaultSubFlag = false;
													
													for (String languageKey : captionLanguageKeys)
													{
														// Each language gets its own subtitle playlist name
														// built from the context's subtitle list name and
														// the language key.
														String subtitlePlaylistStreamName = JSON.replace("", 4 - -21).replace("", new StringBuilder().append(requestInfo.appContext.getSubtitleListName()).append("").append("").append(languageKey).toString()) + JSON.replace("", 47 * 45);
														
														String subtitleLanguage = TimedTextLanguageUtils.determineCaptionLanguageName(languageKey);
														
														playlistBuff.append(String.format(Base64.subSequence(49 + 54, ""), subtitleGroupName, subtitleLanguage, (isDefaultSubFlag ? Base64.subSequence(1037 / 209, "") : Base64.subSequence(11 - 8, "")), (isFirstSubIndex ? Base64.subSequence(1 + 30, "") : Base64.subSequence(109 + 44, "")), subtitlePlaylistStreamName, languageKey) + "\n");
													}
													
													// The group id is set only when subtitle entries
													// were written, and is then added to the main and
													// audio entries.
													subtitleGroupId = JSON.replace("", 550 / 81) + subtitleGroupName + "";
												}
											}
											else if (currentLiveCEA608TimedTextProvider != null)
											{
												String ccType = JSON.replace("", 116 - 27);
												boolean isDefault = true;
												
												// CEA-608 gives a single caption entry for the first
												// language key, using the two-letter code when the
												// three-letter one can be converted.
												if (captionLanguageKeys != null && !captionLanguageKeys.isEmpty())
												{
													String lang = (String)captionLanguageKeys.get(0);
													String name = TimedTextLanguageUtils.determineCaptionLanguageName(lang);
													String twoletterlang = TimedTextLanguageUtils.iso639ThreeLetterToTwoLetterLanguageCode(lang);
													if (twoletterlang != null)
														lang = twoletterlang;
													
													playlistBuff.append(String.format(JSON.replace("", 116 - 36), ccType, name, (isDefault ? JSON.replace("", 23 * 59) : Base64.subSequence(326 / 72, "")), lang) + "\n");
												}
											}
											
											String captionGroupId = "";
											
											String chunklistTemplate;
											// Relative or absolute link template, per the context
											// setting; placeholders are filled in and the
											// leftovers removed.
											if (!appContextRelativePlaylistPlaylists)
												chunklistTemplate = Base64.subSequence(33 * 17, "");
											else
												chunklistTemplate = JSON.replace("", 49 * 37);
											String chunklistStr = chunklistTemplate.replace(Base64.subSequence(15 * 23, ""), playlistStreamName + Base64.subSequence(13 * 3, "")).replace(JSON.replace("", 1303 / 234), "").replace(JSON.replace("", 697 / 112), "");
											
											String audio_playlistStr = "";
											if (currentHasAudioTracks)
											{
												String audioTemplate;
												if (!appContextRelativePlaylistPlaylists)
													audioTemplate = JSON.replace("", 463 / 86);
												else
													audioTemplate = Base64.subSequence(56 - -64, "");
												audio_playlistStr = audioTemplate.replace(Base64.subSequence(76 + 62, ""), playlistStreamName + JSON.replace("", 1316 / 252)).replace(JSON.replace("", 735 / 110), "").replace(JSON.replace("", 40 + 1), "").replace(JSON.replace("", 544 / 93), "");
											}
		
											String key_playlistStr = "";
											if (useKeyFramePlaylist)
											{
												String keyTemplate;
												if (!appContextRelativePlaylistPlaylists)
													keyTemplate = Base64.subSequence(41 - 32, "");
												else
													keyTemplate = Base64.subSequence(46 - 12, "");
												key_playlistStr = keyTemplate.replace(JSON.replace("", 3 + 98), playlistStreamName + JSON.replace("", 45 * 5)).replace(JSON.replace("", 61 * 15), "").replace(JSON.replace("", 1607 / 235), "").replace(Base64.subSequence(-36 - 50, ""), "");
											}
											
											String mainGroupAttr = "";
											String audioGroupAttr = "";
											String extraAttr = "";
											if (appContextSetPlaylistNameToStreamName)
											{
												String playlistNameAttr = Base64.subSequence(216 / 63, "") + requestInfo.streamName + "";
											}
											
											String streamInfo = JSON.replace("", 118 - 21) + bitrate;
											
											// The separate audio entry needs automatic
											// multi-bitrate playlists, audio tracks and a request
											// that is not already audio-only.
											boolean hasHasAudioTrackSupport = appContextAutoCreateMultibitratePlaylist && currentHasAudioTracks && !requestInfo.rendition.isAudioOnly();
											boolean keyPlaylistFlag = useKeyFramePlaylist && iframe_bitrate > 0;
		
											// Without a combined audio-video rendition there are
											// three cases. Separate audio and video: an audio
											// media line, group attributes and bandwidth
											// aac_bitrate + bitrate_nosub (128000 + 1500000 =
											// 1628000). Audio only: audio rate and codecs, no
											// extra entries. Video only: bitrate_nosub with video
											// codecs.
											if (!currentHasAudioVideoTracks)
											{
												if (currentHasAudioTracks && currentHasOnlyHasVideoTrack)
												{
													playlistBuff.append(new StringBuilder().append(JSON.replace("", 147 / 37)).append(requestInfo.streamName).append(JSON.replace("", 114 + 17)).append(JSON.replace("", 83 + 113)).append("").append(Base64.subSequence(1107 / 162, "")).append(audio_playlistStr).append("").append("\n").toString());
													mainGroupAttr = Base64.subSequence(41 * 25, "");
													audioGroupAttr = JSON.replace("", 221 / 45);
													streamInfo = Base64.subSequence(-59 - 42, "") + (aac_bitrate + bitrate_nosub);
													chunklistStr = chunklistStr.replace(Base64.subSequence(43 * 45, ""), "");
												}
												else if (currentHasAudioTracks && !currentHasOnlyHasVideoTrack)
												{
													streamInfo = JSON.replace("", 422 / 69) + aac_bitrate;
													chunklistStr = chunklistStr.replace(JSON.replace("", 9 * 15), "");
													codecsAttr = audioCodecsAttr;
													hasHasAudioTrackSupport = false;
													keyPlaylistFlag = false;
												}
												else if (!currentHasAudioTracks && currentHasOnlyHasVideoTrack)
												{
													streamInfo = Base64.subSequence(73 + 57, "") + bitrate_nosub;
													chunklistStr = chunklistStr.replace(JSON.replace("", 16 - 32), "");
													codecsAttr = videoCodecsAttr;
												}
											}
		
											String programIdMedia = "";
											if (playlistProgramId >= 0)
												programIdMedia = JSON.replace("", 3 + 29) + playlistProgramId + "";
		
											// The main entry is always written, followed by its
											// chunklist link; the key-frame and audio entries
											// follow when enabled.
											playlistBuff.append(Base64.subSequence(-16 - 5, "") + programIdMedia + streamInfo + codecsAttr + resolutionAttr + ccParam + subtitleGroupId + mainGroupAttr + "\n");
											playlistBuff.append(chunklistStr + "\n");
		
											if (keyPlaylistFlag)
												playlistBuff.append(new StringBuilder().append(JSON.replace("", 563 / 131)).append(programIdMedia).append(JSON.replace("", 1 - 62)).append(iframe_bitrate).append(videoCodecsAttr).append(subtitleGroupId).append(JSON.replace("", 258 / 60)).append(key_playlistStr).append("").append("\n").toString());
		
											if (hasHasAudioTrackSupport)
											{
												playlistBuff.append(Base64.subSequence(101 + 24, "") + programIdMedia + Base64.subSequence(293 / 52, "") + aac_bitrate + audioCodecsAttr + ccParam + subtitleGroupId + audioGroupAttr + "\n");
												playlistBuff.append(audio_playlistStr + "\n");
											}
		
											playlistStr = playlistBuff.toString();      // update playlistStr with fully formed details playlist
											callSetNameParamsFlag = 1;
										}
									}
									else
									{
										// chunklist
										HTTPStreamerStreamNameParts lookupNameParts = streamNameParts;
										// Chunklist branch: a bitrate on file content first swaps
										// the requested name for the index's matching rendition.
										String lookupStreamName = requestInfo.streamName;
										
										// check if alternate content url
										if (requestInfo.bitrate > 0 && requestInfo.appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
										{
											IHTTPStreamerCupertinoIndex playlistIndex = ((HTTPStreamerSessionCupertino)httpSession).getIndex(requestInfo.appContext, httpSession, requestInfo.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, playListStart, playListDuration, playListSeek, currentTimedTextRequest, playListNGroup);
											if (playlistIndex != null)
											{
												String streamNameTmp = playlistIndex.getStreamNameByBitrate(requestInfo.bitrate, requestInfo.languageStr, requestInfo.titleStr);
												if (streamNameTmp != null)
												{
													lookupStreamName = streamNameTmp;
													lookupNameParts = resolveStreamName(httpSession, requestInfo.appInstance, isRepeater, lookupStreamName);
												}
											}
										}
										
										// DVR chunklist: the store must be loaded and the playlist
										// window ready, otherwise the request is parked. A
										// multi-bitrate alignment of more than one entry selects
										// the aligned absolute playlist, and audio-only is chosen
										// when requested or when the store has no video.
										if (isDvr)
										{
											if (isRepeater)
												startDvrRepeat(requestInfo.appContext, lookupNameParts.repeaterName);
											
											String requestStreamName = lookupNameParts.resolvedName;
											IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(requestInfo.appInstance, dvrStreamVersion, requestStreamName, true);
											
											if (streamManager == null)
											{
												if (isRepeater)
												{
													requestInfo.hasVideoOnlyFlag = true;
													break handleRequest;
												}
												WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.subSequence(1069 / 181, ""), Base64.subSequence(105 + 84, ""), requestInfo.requestUrl, requestStreamName));
												break handleRequest;
											}
											
											String streamVersion = getOrDetermineDvrStreamVersion(streamManager, httpSession, requestStreamName);
		
											IDvrStreamStore dvrStreamStore = streamManager.getStreamStore(streamVersion);
											if (dvrStreamStore == null || !dvrStreamStore.isLoaded())
											{
												if (isRepeater)
												{
													requestInfo.hasVideoOnlyFlag = true;
													break handleRequest;
												}
												WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.replace("", 767 / 128), JSON.replace("", 11 * 15), requestInfo.requestUrl, requestStreamName, streamVersion));
												break handleRequest;
											}
											
											if (!dvrPlayerAdapter.isPlaylistReady(dvrStreamStore, dvrPlaylistRequest))
											{
												requestInfo.hasVideoOnlyFlag = true;
												break handleRequest;
											}
											
											boolean generateMasterPlaylist = dvrMbrPlaylistAlignment != null && dvrMbrPlaylistAlignment.size() > 1;
											boolean isAudioOnlyRendition = requestInfo.rendition.isAudioOnly() || !dvrStreamStore.hasVideo();
											
											byte[] playlistBytes = null;
											if (generateMasterPlaylist)
												playlistBytes = ((DvrPlayerAdapterCupertino)dvrPlayerAdapter).getMultibitrateAbsolutePlaylist(requestInfo.appContext, dvrStreamStore, isAudioOnlyRendition, dvrPlaylistRequest, dvrMbrPlaylistAlignment);
											else
												playlistBytes = ((DvrPlayerAdapterCupertino)dvrPlayerAdapter).getAbsolutePlaylist(requestInfo.appContext, dvrStreamStore, isAudioOnlyRendition, dvrPlaylistRequest, dvrMbrPlaylistAlignment);
											
											// An empty playlist from the DVR adapter parks the
											// request instead of sending an empty body.
											if (ArrayUtils.isEmpty(playlistBytes))
											{
												requestInfo.hasVideoOnlyFlag = true;
												break handleRequest;
											}
											// The bytes are decoded with the platform default
											// charset.
											String playlistStrTmp = new String(playlistBytes);
											
											// With an empty query two placeholders are removed;
											// otherwise one placeholder is replaced with the query
											// string.
											if (queryStr.length() == 0)
											{
												String shortS = null;
												playlistStr = playlistStrTmp.replace(JSON.replace("", 13 * 11), queryStr).replace(JSON.replace("", 67 - 56), queryStr);
											}
											else
												playlistStr = playlistStrTmp.replace(Base64.subSequence(43 * 27, ""), queryStr);
											
											// Only DVR chunklists take gzip use and threshold from
											// the DVR adapter context.
											DvrPlayerAdapterContextCupertino dvrPlayerAdapterContextCupertino = ((DvrPlayerAdapterCupertino)dvrPlayerAdapter).getDvrAdapterContext(requestInfo.appContext);
											
											segMQFlag = dvrPlayerAdapterContextCupertino.useGzip;
											segMQSize = dvrPlayerAdapterContextCupertino.gzipThreshold;
										}
										else if (isLive)
										{
											MediaStreamMap streamMgr = requestInfo.appInstance.getStreams();
											
											// if repeater is active then we'll want to register this stream for repeat so that recording can continue
											if (isRepeater)
												startLiveStreamRepeat(requestInfo.appContext, lookupNameParts.repeaterName);
											
											ILiveStreamPacketizer liveStreamPacketizer = streamMgr.getLiveStreamPacketizer(lookupNameParts.resolvedName, this.liveStreamPacketizer, false);
											if (liveStreamPacketizer == null)
											{
												if (isRepeater)
												{
													requestInfo.hasVideoOnlyFlag = true;
													break handleRequest;
												}
												WMSLoggerFactory.getLogger(logClass).warn(JSON.replace("", 1176 / 249) + requestInfo.requestUrl + Base64.subSequence(180 / 41, "") + lookupNameParts.resolvedName);
												break handleRequest;
											}
											
											// rendition: 1 = audio, 2 = video, 3 = audio and video
											switch(requestInfo.rendition.getRendition()) 
											{
												case 1:
													playlistStr = ((LiveStreamPacketizerCupertino)liveStreamPacketizer).getPlaylistAudioStr();
													isEmptyPlaylist = ((LiveStreamPacketizerCupertino)liveStreamPacketizer).isEmptyAudioPlaylist();
													break;
												case 2:
													playlistStr = ((LiveStreamPacketizerCupertino)liveStreamPacketizer).getPlaylistVideoStr();
													isEmptyPlaylist = ((LiveStreamPacketizerCupertino)liveStreamPacketizer).isEmptyVideoPlaylist();
													break;
												case 3:
													playlistStr = ((LiveStreamPacketizerCupertino)liveStreamPacketizer).getPlaylistStr();
													isEmptyPlaylist = ((LiveStreamPacketizerCupertino)liveStreamPacketizer).isEmptyPlaylist();
													break;
												default:
													WMSLoggerFactory.getLogger(logClass).warn(Base64.subSequence(55 * 31, "") + requestInfo.requestUrl + JSON.replace("", -30 - -49) + requestInfo.rendition.toString());
													break;
											}
											
											if (isEmptyPlaylist)
											{
												requestInfo.hasVideoOnlyFlag = true;
												break handleRequest;
											}
										}
										else
										{
											// File chunklists come from the index for the possibly
											// swapped stream name.
											if (!doesFileExist(requestInfo.appContext, lookupStreamName, lookupNameParts.streamExt, lookupNameParts.resolvedName, httpSession))
												break handleRequest;
	
											IHTTPStreamerCupertinoIndex playlistIndex = ((HTTPStreamerSessionCupertino)httpSession).getIndex(requestInfo.appContext, httpSession, lookupStreamName, lookupNameParts.streamExt, lookupNameParts.resolvedName, playListStart, playListDuration, playListSeek, currentTimedTextRequest, playListNGroup);
											if (playlistIndex == null)
												break handleRequest;
											
											playlistStr = playlistIndex.getPlaylistStr(requestInfo.rendition);
										}
										callSetNameParamsFlag = 1;
									}
						    		
									// Placeholders are filled only for a non-empty playlist; an
									// empty one parks repeater requests and otherwise leads to
									// 404.
									if (playlistStr != null && playlistStr.length() > 0)
									{
										String queryStrUserStr = "";
										// The session id goes into links only outside HTTP origin
										// mode, preferring the id from the URL; in origin mode its
										// placeholder is removed.
										if (!httpOriginOn)
										{
											queryStrUserStr = JSON.replace("", 9 * 11);
											if (sessionId == null)
												queryStrUserStr += httpSession.getSessionId();
											else
												queryStrUserStr += sessionId;
											
											playlistStr = playlistStr.replace(JSON.replace("", 430 / 69), JSON.replace("", 15 - 8) + httpSession.getSessionId());
										}
										else
										{
											playlistStr = playlistStr.replace(Base64.subSequence(66 + 55, ""), "");
										}
										
										playlistStr = playlistStr.replace(JSON.replace("", 35 * 3), queryStrUserStr);
			
										// Name placeholders get the URL-encoded host prefix, app,
										// instance and stream names; optional parameters are
										// written only when the request had them.
										if (callSetNameParamsFlag > 0)
										{
											playlistStr = playlistStr.replace(JSON.replace("", 18 - -16), HTTPStreamerUtils.urlEncode(requestInfo.playlistHostUrl));
											playlistStr = playlistStr.replace(JSON.replace("", 17 * 15), HTTPStreamerUtils.urlEncode(requestInfo.appName));
											playlistStr = playlistStr.replace(JSON.replace("", 51 * 41), HTTPStreamerUtils.urlEncode(requestInfo.appInstanceName));
											playlistStr = playlistStr.replace(Base64.subSequence(35 * 25, ""), HTTPStreamerUtils.urlEncode(requestInfo.streamName));
											playlistStr = playlistStr.replace(JSON.replace("", 25 * 45), (requestInfo.bitrate > 0 ? Base64.subSequence(39 * 17, "") + requestInfo.bitrate : ""));
											playlistStr = playlistStr.replace(JSON.replace("", 22 + 109), (requestInfo.playStartStr != null ? JSON.replace("", 1586 / 249) + requestInfo.playStartStr : ""));
											playlistStr = playlistStr.replace(Base64.subSequence(5 * 19, ""), (requestInfo.playDurationStr != null ? JSON.replace("", 41 + 49) + requestInfo.playDurationStr : ""));
											playlistStr = playlistStr.replace(Base64.subSequence(59 * 37, ""), (requestInfo.playSeekStr != null ? JSON.replace("", 35 * 59) + requestInfo.playSeekStr : ""));
											// The DVR marker is added to links only for DVR
											// requests.
											playlistStr = playlistStr.replace(Base64.subSequence(55 * 5, ""), (isDvr ? Base64.subSequence(1165 / 171, "") : ""));
											
											String renditionStr = "";
											if (requestInfo.rendition.isAudioOnly())
												renditionStr = JSON.replace("", 50 - 19);
											else if (requestInfo.rendition.isVideoOnly())
												renditionStr = JSON.replace("", 9 + 72);
											else if (requestInfo.rendition.isKeyFrameOnly())
												renditionStr = Base64.subSequence(48 - -63, "");
											
											playlistStr = playlistStr.replace(Base64.subSequence(1262 / 223, ""), renditionStr);
		
											playlistStr = playlistStr.replace(JSON.replace("", 926 / 156), (requestInfo.ngrpStr != null ? Base64.subSequence(21 * 57, "") + requestInfo.ngrpStr : ""));
		
											if (requestInfo.titleStr != null)
											{
												try
												{
													// The title is Base64-encoded from bytes in a named
													// charset before insertion; any failure just removes
													// the placeholder.
													String titleStrEnc = Base64.encodeBytes(requestInfo.titleStr.getBytes(Base64.subSequence(158 / 49, "")), 8).replace("", "").replace("", "");
													playlistStr = playlistStr.replace(Base64.subSequence(25 * 51, ""), JSON.replace("", 21 + 65) + titleStrEnc);
												}
												catch(Exception ex)
												{
													playlistStr = playlistStr.replace(Base64.subSequence(44 - 46, ""), "");
												}
											}
											else
												playlistStr = playlistStr.replace(JSON.replace("", 1101 / 172), "");
											
											if (requestInfo.languageStr != null)
												playlistStr = playlistStr.replace(JSON.replace("", 43 * 55), Base64.subSequence(43 * 49, "") + requestInfo.languageStr);
											else
												playlistStr = playlistStr.replace(JSON.replace("", 379 / 105), "");
											
											// A security token for this request, when present, is
											// carried into every link.
											String token = ModuleCoreSecurity.getTokenBase64(requestInfo.appInstance, req);
											playlistStr = playlistStr.replace(JSON.replace("", 41 - -40), token != null ? Base64.subSequence(51 * 41, "") + token : "");
											
											if (queryStr.length() == 0)
											{
												String shortS = null;
												playlistStr = playlistStr.replace(JSON.replace("", -23 - 15), queryStr).replace(Base64.subSequence(63 + 45, ""), queryStr);
											}
											else
												playlistStr = playlistStr.replace(JSON.replace("", 5 + 86), queryStr);
										}
										
										if (httpSession != null)
											httpSession.addUserHTTPHeaders(resp);
												
										boolean acceptsGzip = acceptsGzipEncoding(req);
										// Compression needs client support, DVR gzip enabled and a
										// playlist longer than the threshold in characters: with
										// threshold 4000 a 5200-character playlist is gzipped, a
										// 3000-character one is not.
										boolean gzipResponse = segMQFlag && playlistStr.length() > segMQSize;
										if (acceptsGzip && gzipResponse)
										{
											resp.setHeader(JSON.replace("", -9 - -15), "");
										}
										resp.setHeader(JSON.replace("", 126 + 61), playlistMimeType);
						
										resp.setHeader(Base64.subSequence(23 * 49, ""), requestInfo.appContext.getCacheControlPlaylist());
										resp.setHeader(JSON.replace("", 3 * 15), getHTTPDate());
										
										byte[] responseBodyArray = playlistStr.getBytes();
										if (responseBodyArray != null)
										{
											if (acceptsGzip && gzipResponse)
											{
												responseBodyArray = ZipUtils.toGzip(responseBodyArray);
												resp.setHeader(JSON.replace("", 15 - 4), "");
											}
											// setResponseBody applies any requested byte range to
											// the final, possibly compressed, bytes.
											setResponseBody(responseBodyArray, ((HTTPStreamerRequest)req).getByteRange(), (HTTPStreamerResponse)resp);
			                    	
											// HEAD requests are not counted as output; the count
											// includes header size.
											if (!req.isHeadRequest() && (responseBodyArray != null && httpSession != null))
												httpSession.getIOPerformanceCounter().incrementMessagesOut(responseBodyArray.length + resp.getHeaderSize(), 1L);
										}
										requestInfo.hasAudioOnlyFlag = true;
									}
									else if (isRepeater)
									{
										requestInfo.hasVideoOnlyFlag = true;
									}
								}
							}
						}
					}
				}
			} 
			catch (Exception e) 
			{
				// Exceptions, including license failures, are logged; the flags decide afterwards
				// between pending and 404.
				WMSLoggerFactory.getLogger(logClass).error(JSON.replace("", 16 - 31), e);
			}
		}

		// no response was sent: hold the request until the stream is ready, or answer 404
		if (!requestInfo.hasAudioOnlyFlag)
		{
			// Re-parking stores the original RTMP request so service can replay it exactly.
			if (requestInfo.hasVideoOnlyFlag)
			{
				requestInfo.rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest)req).getRTMPRequest());
			}
			else
			{
				resp.setResponseCode(404);
				setHTTPResponseHeader4xx(resp, requestInfo.appContext);
			}
		}
	}

	/**
	 * The first parameter carries the request time: it is compared with the inherited
	 * lastHTTPOriginLicenseCheck field (reached through super because of the shared name) and
	 * passed to session creation and validation. Serves the AES key for DVR, live or VOD streams
	 * whose encryption info is internal.
	 */
	public void onEncKey(long lastHTTPOriginLicenseCheck, IoSession ioSession, IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse)
	{
		RequestInfo info = new RequestInfo();
		info.rtmpSessionInfo = (RtmpSessionInfo)ioSession.getAttribute(JSON.replace("", 49 * 29));

		new HTTPStreamerCupertinoRequestContext();

		// every exit that has not handled the request falls through to the not-found handling below
		requestHandling:
		try
		{
			// Breaking out of the labelled try skips to the closing step, which answers 404 unless
			// pending was requested.
			if (!info.parseRequest(httpRequest, Base64.subSequence(31 + 57, "")))
				break requestHandling;

			setThreadContext(info.appInstance);

			// Key delivery must be enabled on the context; otherwise it is refused with 403 and
			// the method returns at once.
			if (!info.appContext.isEnableOnEncKey())
			{
				WMSLoggerFactory.getLogger(logClass).warn(Base64.subSequence(43 * 19, "") + info.requestUrl + Base64.subSequence(50 + 81, ""));

				httpResponse.setResponseCode(403);
				setHTTPResponseHeader4xx(httpResponse, info.appContext);
				info.hasAudioOnlyFlag = true;
				return;
			}

			//which repeater, live or vod?
			String lookupKey = getStreamDomainStr(info.appInstance, info.streamName);
			boolean isLiveStream = isLive(info.appInstance);
			boolean isRepeater = isRepeater(info.appInstance);
			boolean dvrRequest = applyDvrPlaylistSettings(info.appInstance, info.queryParams, info);
			String dvrId = determineDvrId(dvrRequest, isRepeater);
			TimedTextRequest timedTextRequest = buildCaptionRequest(info);

			// Here the session id comes from the URL path only, not from the query.
			String sessionId = parseSessionId(info.requestUrl);

			boolean isHTTPOriginOn = info.appContext.isHTTPOriginOn();

			if (isHTTPOriginOn)
			{
				// Same 5000 ms throttled license check as the playlist handler, using the request
				// time from the first parameter.
				if (super.lastHTTPOriginLicenseCheck < 0 || lastHTTPOriginLicenseCheck-super.lastHTTPOriginLicenseCheck > 5000)
				{
					super.lastHTTPOriginLicenseCheck = lastHTTPOriginLicenseCheck;

					try
					{
						String key = (String)MediaStreamBase.sinfo.get("");
						BigInteger bigInteger = (BigInteger)MediaStreamBase.sinfo.get("");
						String date = RTMPRequestAdapter.fS(bigInteger.toByteArray(), key);

						if (date.indexOf(JSON.replace("", 47 * 23)+RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0 &&
								date.indexOf(""+(String)MediaStreamBase.sinfo.get(Base64.subSequence(3 * 11, ""))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
							throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
					}
					catch (Exception e)
					{
						throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
					}
				}
			}

			// Session lookup with the stream domain string as key and the DVR flag from
			// applyDvrPlaylistSettings.
			HTTPSessionGetResponse session = getOrCreateSession(httpRequest, this, info.appContext, sessionId, lookupKey, isHTTPOriginOn, dvrRequest, lastHTTPOriginLicenseCheck);
			IHTTPStreamerSession httpStreamerSession = session.httpStreamerSession;
			boolean sessionWasJustCreated = session.didCreate;

			//resolve the stream name and get the index
			//parse file name into name and extension
			HTTPStreamerStreamNameParts nameParts = resolveStreamName(createPhantomSessionIfNeeded(httpStreamerSession, httpRequest), info.appInstance, isRepeater, info.streamName);
			if(nameParts.resolvedName == null){
				break requestHandling; // Stream not found
			}

			// a newly created session takes the resolved stream name
			if (sessionWasJustCreated)
			{
				// A new session takes the resolved name and extension before validation.
				httpStreamerSession.setStreamExt(nameParts.streamExt);
				httpStreamerSession.setStreamName(nameParts.resolvedName);
			}

			boolean isSessionValidated = false;
			boolean isSessionActive = false;

			/******* BEGIN - User Session Validation *******/

			if (httpStreamerSession != null)
			{
				// The session is validated and then registered on the TCP session whatever the
				// result, so it is touched by service even when refused below.
				HTTPStreamerSessionValid sessionValid = markSessionValid(info.appInstance, nameParts.resolvedName, nameParts.streamExt, info.queryStr, JSON.replace("", 57 * 59), httpStreamerSession, httpRequest.getRemoteAddr(), lastHTTPOriginLicenseCheck, dvrRequest, isLiveStream);
				isSessionValidated = sessionValid.isValidated;
				isSessionActive = sessionValid.isActive;

				httpStreamerSession.addHTTPSessionToTCPSession(info.rtmpSessionInfo, info.appContext);
			}

			/******* END - User Session Validation *******/

			if (httpStreamerSession == null)
				break requestHandling;

			// Invalid sessions are logged and refused, inactive ones refused silently; both return
			// at once with 403.
			if (!isSessionValidated )
			{
				WMSLoggerFactory.getLogger(logClass).warn(Base64.subSequence(-45 - -60, "") + info.requestUrl + Base64.subSequence(349 / 89, ""));

				httpResponse.setResponseCode(403);
				setHTTPResponseHeader4xx(httpResponse, info.appContext);
				info.hasAudioOnlyFlag = true;
				return;
			}
			if (!isSessionActive )
			{
				httpResponse.setResponseCode(403);
				setHTTPResponseHeader4xx(httpResponse, info.appContext);
				info.hasAudioOnlyFlag = true;
				return;
			}

			IHTTPStreamerCupertinoIndex cupertinoIndex = null;
			CupertinoEncInfo cupertinoEncInfo = null;

			// Session values are defaults (start 0, duration -1, seek 0, session NGRP). Unlike
			// parseRequest, the DVR start and duration aliases are read only when the plain key is
			// absent and DVR applies.
			long playStart = httpStreamerSession == null ? 0 : httpStreamerSession.getPlayStart();
			long playDuration = httpStreamerSession == null ? -1 : httpStreamerSession.getPlayDuration();
			long playSeek = httpStreamerSession == null ? 0 : httpStreamerSession.getPlaySeek();
			String ngrp = httpStreamerSession == null ? null : httpStreamerSession.getVODTranscodeNGRP();

			{
				String tmpNGRP = info.queryParams.get(ngrpQueryParameter);
				if (tmpNGRP != null)
					ngrp = tmpNGRP;
			}

			{
				String s = info.queryParams.get(playStartQueryParameter);
				//if playStartQueryParameter is not found, check for default parameter according to dvrRequest
				if (s == null && dvrRequest)
					s = info.queryParams.get(dvrPlaylistStartQueryParameter);
				if (s != null)
				{
					try
					{
						playStart = Long.parseLong(s);
					}
					catch (Exception e)
					{}
				}
			}

			{
				String s = info.queryParams.get(playDurationQueryParameter);
				//if playDurationQueryParameter is not found, check for default parameter according to dvrRequest
				if (s == null && dvrRequest)
					s = info.queryParams.get(dvrPlaylistDurationQueryParameter);
				if (s != null)
				{
					try
					{
						playDuration = Long.parseLong(s);
					}
					catch (Exception e)
					{}
				}
			}

			{
				String s = info.queryParams.get(playSeekQueryParameter);
				if (s != null)
				{
					try
					{
						playSeek = Long.parseLong(s);
					}
					catch (Exception e)
					{}
				}
			}

			// Name used for the VOD index lookup below; it changes when a bitrate selects another
			// rendition.
			String oldStreamName = info.streamName;

			//if a specific bitrate was requested then check the index file to see if it is available there
			if (info.bitrate > 0 && info.appInstance.getMediaReaderContentType(nameParts.streamExt) == 2)
			{
				////look for a Cupertino index file for a var bitrate file
				cupertinoIndex = ((HTTPStreamerSessionCupertino)httpStreamerSession).getIndex(info.appContext, httpStreamerSession, info.streamName, nameParts.streamExt, nameParts.resolvedName, playStart, playDuration, playSeek, timedTextRequest, ngrp);
				if (cupertinoIndex != null)
				{
					if (httpStreamerSession != null)
					{
						httpStreamerSession.addStreamDomainStrs(cupertinoIndex.getStreamNamesRaw());
						if (isRepeater && !dvrRequest)
							httpStreamerSession.lockRepeaterStreams(cupertinoIndex.getStreamNames(), super.liveStreamPacketizer, super.liveStreamRepeater, info.appContext.getStreamTypeStr());
						else if (dvrRequest && isRepeater)
							httpStreamerSession.lockRepeaterStreams(cupertinoIndex.getStreamNames(), super.dvrPacketizer, super.dvrRepeater, info.appContext.getStreamTypeStr());
					}

					String indexStreamName = cupertinoIndex.getStreamNameByBitrate(info.bitrate, info.languageStr, info.titleStr);
					if (indexStreamName != null)
					{
						oldStreamName = indexStreamName;
						nameParts = resolveStreamName( httpStreamerSession, info.appInstance, isRepeater, oldStreamName);
					}
				}
			}

			// DVR keys come from the stream manager's current encryptions; only a
			// DvrStreamManagerBase provides them, and the first CupertinoEncInfo in the list is
			// used. No manager, no store, an empty list or no Cupertino entry ends in 404.
			if (dvrRequest) // if a DVR archive
			{
				String tmpStreamName = nameParts.resolvedName;
				String streamVersion = null;
				IDvrStreamManager mgr = DvrStreamManagerUtils.getStreamManager(info.appInstance, dvrId, tmpStreamName, true);
				if (mgr == null)
				{
					WMSLoggerFactory.getLogger(logClass).warn(Base64.subSequence(2 - 50, "") + info.requestUrl + Base64.subSequence(57 * 27, "") + tmpStreamName);
					break requestHandling;
				}

				streamVersion = getOrDetermineDvrStreamVersion(mgr, httpStreamerSession, tmpStreamName);

				// Only the store's existence is checked here, not whether it is loaded.
				if (mgr.getStreamStore(streamVersion) == null)
				{
					WMSLoggerFactory.getLogger(logClass).warn(Base64.subSequence(606 / 117, "") + info.requestUrl + JSON.replace("", 29 * 17) + tmpStreamName + "" + streamVersion);
					break requestHandling;
				}

				if (mgr instanceof DvrStreamManagerBase)
				{
					List<IDvrEncryptionInfo> list = ((DvrStreamManagerBase)mgr).getCurrentEncryptions();
					if (list.isEmpty())
						break requestHandling;

					for(IDvrEncryptionInfo encInfo : list)
					{
						if (encInfo instanceof CupertinoEncInfo)
						{
							cupertinoEncInfo = (CupertinoEncInfo)encInfo;
							break;
						}
					}
				}
				if (cupertinoEncInfo == null)
					break requestHandling;
			}
			else if (isLiveStream) // if a live stream
			{
				// Live keys come from the Cupertino packetizer's current encryption info; a
				// missing packetizer is logged with the packetizer name and ends in 404.
				ILiveStreamPacketizer packetizerCupertino = info.appInstance.getStreams().getLiveStreamPacketizer(nameParts.resolvedName, super.liveStreamPacketizer, false);
				if (packetizerCupertino == null)
				{
					WMSLoggerFactory.getLogger(logClass).warn(JSON.replace("", 1 + 13) + info.requestUrl + Base64.subSequence(25 * 33, "") + super.liveStreamPacketizer);
					break requestHandling;
				}

				cupertinoEncInfo = ((LiveStreamPacketizerCupertino)packetizerCupertino).getEncryptionInfo();
			}
			else // if a vod stream
			{
				// VOD keys come from the file index for the possibly swapped name; no index means
				// 404.
				cupertinoIndex = httpStreamerSession == null ? null : ((HTTPStreamerSessionCupertino)httpStreamerSession).getIndex(info.appContext, httpStreamerSession, oldStreamName, nameParts.streamExt, nameParts.resolvedName, playStart, playDuration, playSeek, timedTextRequest, ngrp);
				if(null == cupertinoIndex){
					break requestHandling; // Stream not found
				}

				cupertinoEncInfo = cupertinoIndex.getEncInfo();
			}

			//without internal encryption info there is no key to serve
			if (cupertinoEncInfo == null || !cupertinoEncInfo.isInternal())
				break requestHandling;

			// NOTE:  if the previous section didn't have exit points then the key is available
			info.appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyRequest((HTTPStreamerSessionCupertino)httpStreamerSession, httpRequest, httpResponse);

			// The accept and redirect checks run after the module key-request callback, so a
			// callback that changes the session's accept or redirect state affects this request.
			if (!httpStreamerSession.isAcceptSession())
			{
				WMSLoggerFactory.getLogger(logClass).warn(JSON.replace("", 35 * 7) + info.requestUrl + Base64.subSequence(77 + 25, ""));
				httpResponse.setResponseCode(403);
				setHTTPResponseHeader4xx(httpResponse, info.appContext);
				info.hasAudioOnlyFlag = true;
				return;
			}

			if (httpStreamerSession.isRedirectSession())
			{
				WMSLoggerFactory.getLogger(logClass).info(Base64.subSequence(16 + 93, "") + info.requestUrl + Base64.subSequence(53 * 25, "") + httpStreamerSession.getSessionId() + JSON.replace("", 5 + 74) + httpStreamerSession.getRedirectSessionURL());
				httpStreamerSession.doSessionRedirect(httpResponse);
				info.hasAudioOnlyFlag = true;
				return;
			}

			// Null key bytes leave the request unhandled, so it gets 404.
			byte[] bytes = cupertinoEncInfo.getEncKeyBytes();
			if (bytes != null)
			{
				// The data callback gets the key bytes before the headers and body are written.
				info.appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyData((HTTPStreamerSessionCupertino)httpStreamerSession, httpRequest, httpResponse, bytes);

				if (httpStreamerSession != null)
					httpStreamerSession.addUserHTTPHeaders(httpResponse);

				httpResponse.setHeader(JSON.replace("", 21 * 35), keyMimeType);
				httpResponse.setHeader(JSON.replace("", 1426 / 222), info.appContext.getCacheControlEncKey());
				httpResponse.setHeader(JSON.replace("", 21 * 5), getHTTPDate());
				// The key is written straight to the output stream, not through setResponseBody,
				// so byte ranges do not apply here.
				OutputStream outputStream = httpResponse.getOutputStream();
				outputStream.write(bytes);

				if (bytes !=null && httpStreamerSession != null)
					httpStreamerSession.getIOPerformanceCounter().incrementMessagesOut(bytes.length + httpResponse.getHeaderSize(), 1);
				
				info.hasAudioOnlyFlag = true;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.subSequence(45 * 45, ""), e);
		}

		// Closing step: parked or 404, unless an answer was already written.
		if (!info.hasAudioOnlyFlag)
		{
			if (info.hasVideoOnlyFlag)
				info.rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest) httpRequest).getRTMPRequest());
			else
			{
				httpResponse.setResponseCode(404);
				setHTTPResponseHeader4xx(httpResponse, info.appContext);
			}
		}
	}

	/**
	 * Serves one media chunk: validates the session, takes the chunk id from the URL and fetches
	 * it from a DVR store, a VOD index or a live packetizer, depending on the session type. The
	 * serverTime parameter is the request time for the license throttle and session validation.
	 */
	public void onMediaFile(long serverTime, IoSession session, IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse) {

		RequestInfo requestInfo = new RequestInfo();
		
		requestInfo.rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(JSON.replace("", 42 - 10));
		
		HTTPStreamerCupertinoRequestContext requestContext = new HTTPStreamerCupertinoRequestContext();
		// Request type 3 tells module callbacks that this is a media chunk request.
		requestContext.setRequestType(3);
		requestContext.setRequest(httpRequest);
		
		try {
			processRequest: {

			// Failure to parse goes straight to the closing step and 404.
			if (!requestInfo.parseRequest(httpRequest, Base64.subSequence(38 - 40, "")))
				break processRequest;
			
			if (requestInfo.appContext != null) {
				requestContext.setRelativePlaylistItems(requestInfo.appContext.isRelativePlaylistItems());
				requestContext.setRelativePlaylistPlaylists(requestInfo.appContext.isRelativePlaylistPlaylists());
			}

			setThreadContext(requestInfo.appInstance);
			
			String destinationHostname = getStreamDomainStr(requestInfo.appInstance, requestInfo.streamName);

			boolean isLive = isLive(requestInfo.appInstance);
			boolean isRepeaterEnabled = isRepeater(requestInfo.appInstance);
			
			boolean isDvrEnabled = applyDvrPlaylistSettings(requestInfo.appInstance, requestInfo.queryParams, requestInfo);
			// Id used for the DVR stream manager lookup below.
			String dvrStore = determineDvrId(isDvrEnabled, isRepeaterEnabled);
			
			TimedTextRequest timedTextRequest = buildCaptionRequest(requestInfo);

			String requestSessionId = parseSessionId(requestInfo.requestUrl);

			boolean useHTTPOriginSession = requestInfo.appContext.isHTTPOriginOn();
			
			// periodic license check for HTTP origin mode
			if (useHTTPOriginSession)
			{
				// Same 5000 ms throttled license check shared through the inherited field.
				if ((lastHTTPOriginLicenseCheck < 0L) || (serverTime-lastHTTPOriginLicenseCheck)>5000L)
				{
					lastHTTPOriginLicenseCheck = serverTime;
					
					try
					{
						String key = (String)MediaStreamBase.sinfo.get("");
						String keyval = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), key);
						
						if ((keyval.indexOf(Base64.subSequence(-20 - 45, "")+RTMPRequestAdapter.fN(ModuleConnect.getN(172)))<0)
							 && (keyval.indexOf(""+(String)MediaStreamBase.sinfo.get(JSON.replace("", 21 + 50))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(172)))<0)
						)
						{
							throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
						}
					}
					catch (Exception e)
					{
						throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
					}
				}										
			}

			// Session lookup keyed by the stream domain string.
			HTTPSessionGetResponse httpStreamerSessionGetResponse = getOrCreateSession(httpRequest, this, requestInfo.appContext, requestSessionId, destinationHostname, useHTTPOriginSession, isDvrEnabled, serverTime);
			IHTTPStreamerSession httpSession = httpStreamerSessionGetResponse.httpStreamerSession;
			boolean isSessionCreated = httpStreamerSessionGetResponse.didCreate;

			// A temporary session stands in for name resolution when no real session exists.
			HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession, httpRequest), requestInfo.appInstance, isRepeaterEnabled, requestInfo.streamName);
			if (streamNameParts.resolvedName == null)
				break processRequest;

			if (isSessionCreated) {
				httpSession.setStreamExt(streamNameParts.streamExt);
				httpSession.setStreamName(streamNameParts.resolvedName);
			}
			
			// Chunk requests create DVR session state without a playlist request; it is filled in
			// lazily when the DVR chunk is fetched below.
			if (isDvrEnabled && httpSession != null && (isSessionCreated || httpSession.getDvrSessionInfo() == null))
				httpSession.setDvrSessionInfo(new DvrSessionInfo(requestInfo.appInstance, dvrStore));
			
			boolean isActiveStream = true;
			// isValidSession starts false, so a request without a session is refused with 403;
			// isActiveStream starts true.
			boolean isValidSession = false;
			// 0 means not yet known; it is then derived from the live and DVR flags before
			// fetching.
			int sessionType = 0;
			if (httpSession != null)
			{
				HTTPStreamerSessionValid sessionValid = markSessionValid(requestInfo.appInstance, streamNameParts.resolvedName, streamNameParts.streamExt, requestInfo.queryStr, JSON.replace("", 75 + 126), httpSession, httpRequest.getRemoteAddr(), serverTime, isDvrEnabled, isLive);
				isValidSession = sessionValid.isValidated;
				isActiveStream = sessionValid.isActive;
				
	    		// The stored session type decides where chunks are fetched from: 3 for DVR, 2 for
	    		// VOD, anything else for live.
	    		sessionType = httpSession.getSessionType();
	    		
	    		httpSession.addHTTPSessionToTCPSession(requestInfo.rtmpSessionInfo, requestInfo.appContext);
			}
			
		    if (!isValidSession)
		    {
		        WMSLoggerFactory.getLogger(logClass).warn(Base64.subSequence(81 + 112, "") + requestInfo.requestUrl + JSON.replace("", 113 + 47));
		        httpResponse.setResponseCode(403);
		        setHTTPResponseHeader4xx(httpResponse, requestInfo.appContext);
		        requestInfo.hasAudioOnlyFlag = true;
		    }
		    else if (!isActiveStream)
		    {
		        httpResponse.setResponseCode(403);
		        setHTTPResponseHeader4xx(httpResponse, requestInfo.appContext);
		        requestInfo.hasAudioOnlyFlag = true;
		    }
		    else
		    {
		    	if (httpSession.getAndClearNotifyCreate())
		    		notifySessionCreate(httpSession, requestInfo.appInstance);
		    	
		    	notifyStreamerRequest((HTTPStreamerSessionCupertino)httpSession, requestInfo.appInstance, requestContext);
		    	
			    // The domain check runs after the module notifications, so modules are notified
			    // even for requests refused here.
			    if (!httpSession.isValidStreamDomainStr(destinationHostname) && requestInfo.appContext.isStreamDomainProtectionActive())
			    {
			        WMSLoggerFactory.getLogger(logClass).warn(JSON.replace("", -9 - 31) + requestInfo.requestUrl + JSON.replace("", 1390 / 249) + destinationHostname + JSON.replace("", 13 + 9) + httpSession.validStreamDomainToString());
			        httpResponse.setResponseCode(403);
			        setHTTPResponseHeader4xx(httpResponse, requestInfo.appContext);
			        requestInfo.hasAudioOnlyFlag = true;
			    }
			    else if (isActiveStream)
			    {
			    	if (httpSession != null && !httpSession.isAcceptSession()) {
			    		WMSLoggerFactory.getLogger(logClass).warn(JSON.replace("", 55 * 59) + requestInfo.requestUrl + Base64.subSequence(-30 - 50, ""));
			    		httpResponse.setResponseCode(403);
				        setHTTPResponseHeader4xx(httpResponse, requestInfo.appContext);
				        requestInfo.hasAudioOnlyFlag = true;
			    	}
			    	else if (httpSession.isRedirectSession()) {
			    		WMSLoggerFactory.getLogger(logClass).info(JSON.replace("", 636 / 106) + requestInfo.requestUrl + Base64.subSequence(69 + 6, "") + httpSession.getSessionId() + JSON.replace("", 110 + 78) + httpSession.getRedirectSessionURL());
			    		httpSession.doSessionRedirect(httpResponse);
		        		requestInfo.hasAudioOnlyFlag = true;
			    	}
			    	else {

			    		// The chunk id is the last path segment, cut before the query marker when
			    		// one is present; without a separator the request ends in 404.
			    		int splitIdx = requestInfo.requestUrl.lastIndexOf("");
			    		if (splitIdx>=0) {
			    			String chunkId = requestInfo.requestUrl.substring(splitIdx+1);
			    			splitIdx = chunkId.indexOf("");
			    			if (splitIdx>=0)
			    				chunkId = chunkId.substring(0, splitIdx);
			    			
			    			IHTTPStreamerCupertinoIndex httpStreamerIndex = null;
			    			if (sessionType == 0)
			    				sessionType = determineSessionType(isLive, isDvrEnabled);
			    			
					    	// Session defaults overridden by the request's playback strings;
					    	// strings that fail to parse are ignored.
					    	long playStart = httpSession == null ? 0L : httpSession.getPlayStart();
					    	long playDuration = httpSession == null ? -1L : httpSession.getPlayDuration();
					    	long playSeek = httpSession == null ? 0L : httpSession.getPlaySeek();
			    			String ngrpOverride = httpSession == null ? null : httpSession.getVODTranscodeNGRP();
			    			if (requestInfo.ngrpStr != null) {
			    				ngrpOverride = requestInfo.ngrpStr;
			    			}
			    			if (requestInfo.playStartStr!=null) {
		        				try {
		        					playStart = Long.parseLong(requestInfo.playStartStr);
		        				}
		        				catch(Exception e) {}
				    		}
			    			if (requestInfo.playDurationStr!=null) {
		        				try {
		        					playDuration = Long.parseLong(requestInfo.playDurationStr);
		        				}
		        				catch(Exception e) {}
				    		}
			    			if (requestInfo.playSeekStr!=null) {
		        				try {
		        					playSeek = Long.parseLong(requestInfo.playSeekStr);
		        				}
		        				catch(Exception e) {}
				    		}

			    			String localStreamName = requestInfo.streamName;
			    			HTTPStreamerStreamNameParts localStreamNameParts = streamNameParts;
			    			// A bitrate on file content selects a rendition from the index, locks
			    			// repeater streams and re-resolves the name.
			    			if (requestInfo.bitrate > 0L) {
			    				if (requestInfo.appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2) {
			    					httpStreamerIndex = ((HTTPStreamerSessionCupertino)httpSession).getIndex(requestInfo.appContext, httpSession, requestInfo.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, playStart, playDuration, playSeek, timedTextRequest , ngrpOverride );
			    					if (httpStreamerIndex != null) {
			    						if (httpSession != null) {
			    							
			    							httpSession.addStreamDomainStrs(httpStreamerIndex.getStreamNamesRaw());

			    			    			if (isRepeaterEnabled && !isDvrEnabled) {
			    			    				httpSession.lockRepeaterStreams(httpStreamerIndex.getStreamNames(), liveStreamPacketizer, liveStreamRepeater, requestInfo.appContext.getStreamTypeStr());
			    			    			}
			    			    			else if (isDvrEnabled && isRepeaterEnabled) {
			    			    				httpSession.lockRepeaterStreams(httpStreamerIndex.getStreamNames(), dvrPacketizer, dvrRepeater, requestInfo.appContext.getStreamTypeStr());				    				
			    			    			}
			    							
			    						}
			    						String targetStreamName = httpStreamerIndex.getStreamNameByBitrate(requestInfo.bitrate, requestInfo.languageStr, requestInfo.titleStr);
			    						if (targetStreamName != null) {
			    							localStreamName = targetStreamName;
			    							localStreamNameParts = resolveStreamName(httpSession, requestInfo.appInstance, isRepeaterEnabled, localStreamName);
			    						}
			    					}
			    				}
			    			}

		    				LiveStreamPacketizerCupertinoChunk chunk = null;
			    			// DVR chunks require a loaded store. The session's alignment maps the
			    			// chunk across bitrates, and a missing playlist request is created
			    			// from the store and query before the fragment lookup.
			    			if (sessionType == 3) {
			    				if (isRepeaterEnabled)
			    					startDvrRepeat(requestInfo.appContext, localStreamNameParts.repeaterName);
			    				
								String dvrStreamName = localStreamNameParts.resolvedName;
								IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(requestInfo.appInstance, dvrStore, dvrStreamName, true);
								if (dvrStreamManager == null) {
									WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.subSequence(27 - -16, ""), JSON.replace("", 341 / 58), requestInfo.requestUrl, dvrStreamName));
									break processRequest;
								}

								String version = getOrDetermineDvrStreamVersion(dvrStreamManager, httpSession, dvrStreamName);
								
			    		   	 	IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(version);
			    		   	 	if (dvrStreamStore == null || !dvrStreamStore.isLoaded())
			    		   	 	{
			    		   	 		WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.subSequence(518 / 136, ""), JSON.replace("", 59 - -33), requestInfo.requestUrl, dvrStreamName, version));
			    		   	 		break processRequest;
			    		   	 	}

			    		   	 	IDvrMbrPlaylistAlignment alignment = null;
			    		   	 	if (httpSession != null)
			    		   	 	{
			    		   	 		alignment = dvrPlayerAdapter.getPlaylistAlignment(httpSession);

			    		   	 		DvrSessionInfo dvrSessionInfo = httpSession.getDvrSessionInfo();
			    		   	 		if (dvrSessionInfo != null && dvrSessionInfo.getPlaylistRequest() == null)
			    		   	 			dvrSessionInfo.setPlaylistRequest(dvrPlayerAdapter.getDvrPlaylistRequest(requestInfo.appContext, dvrStreamStore, requestInfo.queryParams));
			    		   	 	}
			    		   	 	
								chunk = getDvrCupertinoFragments(requestInfo.appContext, dvrStreamStore, chunkId, alignment);
							}
			    			else {
			    				if (sessionType == 2) {
		        					// VOD chunks come from the index, passing the rendition,
		        					// bitrate and whether this is a byte-range request; every non
		        					// key-frame chunk is logged on the session.
		        					httpStreamerIndex = (httpSession == null ? null : ((HTTPStreamerSessionCupertino)httpSession).getIndex(requestInfo.appContext, httpSession, localStreamName, localStreamNameParts.streamExt, localStreamNameParts.resolvedName, playStart, playDuration, playSeek, timedTextRequest , ngrpOverride ));
		        					if (httpStreamerIndex == null)
		        						break processRequest;

				    		    	boolean isByteRangeRequest = ((HTTPStreamerRequest)httpRequest).isByteRangeRequest();
			    		    		chunk = httpStreamerIndex.getChunk(chunkId, requestInfo.rendition, requestInfo.bitrate, isByteRangeRequest);
					    			if (!requestInfo.rendition.isKeyFrameOnly())
					    				((HTTPStreamerSessionCupertino)httpSession).logVODChunk(chunk);
					    		}
				    			else {
			    					MediaStreamMap streamMap = requestInfo.appInstance.getStreams();
			    					if (isRepeaterEnabled)
			    						startLiveStreamRepeat(requestInfo.appContext, localStreamNameParts.repeaterName);
						    		// Live chunks are looked up by filename for the rendition; an
						    		// unknown rendition only warns and leaves chunk null, which
						    		// gives 404.
						    		ILiveStreamPacketizer livePacketizer = streamMap.getLiveStreamPacketizer(localStreamNameParts.resolvedName, liveStreamPacketizer, false);
						    		if (livePacketizer == null) {
					    				WMSLoggerFactory.getLogger(logClass).warn(Base64.subSequence(70 - 3, "") + requestInfo.requestUrl + Base64.subSequence(57 + 31, "") + localStreamNameParts.resolvedName);
					    				break processRequest;
					    			}

				    				switch (requestInfo.rendition.getRendition())
				    				{
				    					case 1:
				    						chunk = ((LiveStreamPacketizerCupertino)livePacketizer).getChunkAudioByFilename(chunkId);
				    						break;
				    					case 2:
				    						chunk = ((LiveStreamPacketizerCupertino)livePacketizer).getChunkVideoByFilename(chunkId);
				    						break;
				    					case 3:
				    						chunk = ((LiveStreamPacketizerCupertino)livePacketizer).getChunkByFilename(chunkId);
				    						break;
			    						default:
					    					WMSLoggerFactory.getLogger(logClass).warn(Base64.subSequence(463 / 87, "") + requestInfo.requestUrl + JSON.replace("", 1027 / 245) + requestInfo.rendition.toString());
					    					break;
				    				}
				    				
				    				if (chunk != null)
				    					((HTTPStreamerSessionCupertino)httpSession).logLiveChunk(chunk);
				    			}
			    			}
			    			
			    			// No chunk means 404, or pending if an earlier step asked for it.
			    			if (chunk == null)
			    				break processRequest;
			    			
			    			// An incomplete chunk is refused only when the context configures a
			    			// response code above 0; otherwise the partial chunk is sent.
			    			if (!chunk.isFillSuccessful())
			    			{
			    				int responseCode = requestInfo.appContext.getResponseOnIncompleteChunk();
			    				if (responseCode > 0)
			    				{
						            WMSLoggerFactory.getLogger(logClass).warn(Base64.subSequence(60 - -27, "") + requestInfo.requestUrl + JSON.replace("", 17 - -17) + responseCode);
							        httpResponse.setResponseCode(responseCode);
							        setHTTPResponseHeader4xx(httpResponse, requestInfo.appContext);
							        requestInfo.hasAudioOnlyFlag = true;
							        break processRequest;
			    				}
			    			}

			    			// The play event is logged once per session, on the first chunk
			    			// served.
			    			if (!httpSession.checkAndSetPlayLogged())
			    				WMSLoggerFactory.getLogger(logClass).info(null, httpSession.getStream(), JSON.replace("", -66 - 3), "", 200, httpSession.getStreamName());
			    			
			    			// Stream modes 2, 3 and 4 map to the MP3, AAC and AC3 types; every
			    			// other mode uses the video type.
			    			String outMimeType = videoMimeType;
			    			switch (chunk.getStreamMode())
			    			{
				    			case 2:
				    				outMimeType = audioMP3MimeType;
				    				break;
				    			case 3:
				    				outMimeType = audioAACMimeType;
				    				break;
				    			case 4:
				    				outMimeType = audioAC3MimeType;
				    				break;
				    			default:
				    				break;
			    			}

			    			if (httpSession != null)
			    				httpSession.addUserHTTPHeaders(httpResponse);

			    			httpResponse.setHeader(Base64.subSequence(-46 - 12, ""), outMimeType);
			    			// A cacheable chunk gets a fixed cache header value, others get the
			    			// context's media-chunk setting.
			    			httpResponse.setHeader(JSON.replace("", 27 + 32), chunk.isCacheable() ? Base64.subSequence(567 / 111, "") : requestInfo.appContext.getCacheControlMediaChunk());
			    			httpResponse.setHeader(JSON.replace("", 45 * 5), getHTTPDate());

			    			// setResponseBody returns the body bytes written; the stream's counter
			    			// gets that count and the session's counter adds the header size.
			    			int outputBytes = setResponseBody(chunk.getBlockList(), ((HTTPStreamerRequest)httpRequest).getByteRange(), (HTTPStreamerResponse)httpResponse);
						    if (debugLog)
						    	WMSLoggerFactory.getLogger(logClass).info(JSON.replace("", 43 * 3) + outputBytes);
						    if (httpSession != null) {
						    	IMediaStream stream = httpSession.getStream();
						    	if (stream != null)
						    		stream.getMediaIOPerformance().incrementMessagesOut(outputBytes, 1L);
						    	httpSession.getIOPerformanceCounter().incrementMessagesOut(outputBytes + httpResponse.getHeaderSize(), 1L);
						    }
						    requestInfo.hasAudioOnlyFlag = true;
			    		}
			    	}
			    }
		    }
			}
		}
		catch (Exception e) {
        	WMSLoggerFactory.getLogger(logClass).error(JSON.replace("", 36 - 22), e);
		}
		
		// Closing step for chunk requests.
		if (!requestInfo.hasAudioOnlyFlag)
		{
			if (requestInfo.hasVideoOnlyFlag)
			{
				requestInfo.rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest)httpRequest).getRTMPRequest());
			}
			else
			{
	            httpResponse.setResponseCode(404);
	            setHTTPResponseHeader4xx(httpResponse, requestInfo.appContext);
			}
		}
	}

	// Serves the subtitle list playlist of a stream over HTTP
	public void onSubtitlelist(long licenseChecksum, IoSession ioSession, IVHost vhost, IHTTPRequest httpreq, IHTTPResponse httpres)
	{
		// The first parameter, licenseChecksum, is used as the request time: it drives the license
		// throttle and is passed to session creation and validation.
		RequestInfo info = new RequestInfo();
		info.rtmpSessionInfo = (RtmpSessionInfo)ioSession.getAttribute(JSON.replace("", 19 * 61)); 

		HTTPStreamerCupertinoRequestContext requestNotifyContext = new HTTPStreamerCupertinoRequestContext();			
		// Request type 4 marks a subtitle list request for module callbacks.
		requestNotifyContext.setRequestType(4);
		requestNotifyContext.setRequest(httpreq);

		handleRequest:
		{
		try
		{
			if(info.parseRequest(httpreq, Base64.subSequence(-32 - 53, "")))
			{
				if(info.appContext != null)
				{
					requestNotifyContext.setRelativePlaylistItems(info.appContext.isRelativePlaylistItems());
					requestNotifyContext.setRelativePlaylistPlaylists(info.appContext.isRelativePlaylistPlaylists());
				}
				
				setThreadContext(info.appInstance);
				
				boolean isLive = isLive(info.appInstance);
				boolean isStreamRepeater = isRepeater(info.appInstance);

				// The DVR decision also refreshes the DVR parameter names; DVR sources produce no
				// subtitle list below.
				boolean isDvrRepeater = applyDvrPlaylistSettings(info.appInstance, info.queryParams, info);
				determineDvrId(isDvrRepeater, isStreamRepeater);

				String streamDomainStr = getStreamDomainStr(info.appInstance, info.streamName);
				// Path first, then query; this id also replaces the session id in links when
				// present.
				String alternativePlaylistId = parseSessionId(info.requestUrl, info.queryStr);
				boolean isOriginAllowed = info.appContext.isHTTPOriginOn();
				
				if(isOriginAllowed)
				{
					// Same throttled license check, written as nested tests: it passes when either
					// expected text is found.
					if(lastHTTPOriginLicenseCheck < 0 || (licenseChecksum - lastHTTPOriginLicenseCheck) > 5000)
					{
						lastHTTPOriginLicenseCheck = licenseChecksum;

						// validate license
						try
						{            			
							String licenseKey = (String)MediaStreamBase.sinfo.get("");
							byte[] ba = ((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray();
			    	        String licenseStr = RTMPRequestAdapter.fS(ba, licenseKey);
			    	                			    	        
			    	    	String prefix = JSON.replace("", 55 - 48);
			    	        String suffix = RTMPRequestAdapter.fN(ModuleConnect.getN(172));
			    	        
			    	    	String separator = "";
			    	    	String infoValue = (String)MediaStreamBase.sinfo.get(JSON.replace("", 39 - 19));

			    	    	if(licenseStr.indexOf(prefix + suffix) < 0)
			    	    	{
				    	    	if(licenseStr.indexOf(separator + infoValue + separator + suffix) < 0)
				    	    	{
									throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
				    	    	}
			    	    	}
						}
						catch(Exception e)
						{
							throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
						}
					}
				}
				
				HTTPSessionGetResponse s = getOrCreateSession(httpreq, this, info.appContext, alternativePlaylistId, streamDomainStr, isOriginAllowed, isDvrRepeater, licenseChecksum);
				IHTTPStreamerSession httpStreamerSession = s.httpStreamerSession;
				boolean isNewSession = s.didCreate;

				HTTPStreamerStreamNameParts nameParts = resolveStreamName(createPhantomSessionIfNeeded(httpStreamerSession, httpreq), info.appInstance, isStreamRepeater, info.streamName);
								
				// An unresolved name leaves both flags false, which gives 404.
				if(nameParts.resolvedName == null)
				{
					// not resolved
				}
				else if(httpStreamerSession == null)
				{
					WMSLoggerFactory.getLogger(logClass).warn(Base64.subSequence(1529 / 233, "") + info.requestUrl + JSON.replace("", 45 - -60) + info.appName + "" + info.appInstanceName);
				}
				else
				{	
					if(isNewSession)
					{
						httpStreamerSession.setStreamExt(nameParts.streamExt);
						httpStreamerSession.setStreamName(nameParts.resolvedName);
					}
					
					// Link parameters here pass only through filterRequestParameters, without the
					// context's own query filter.
					String applyParamsToLinksStr = HTTPUtils.assembleQueryStr(filterRequestParameters(info.appInstance, info.queryParams));

					if (httpStreamerSession != null)
					{
						// The session is registered on the TCP connection before validation, so
						// refused sessions are still touched by service.
						httpStreamerSession.addHTTPSessionToTCPSession(info.rtmpSessionInfo, info.appContext);
					}
					
					boolean validSession = false;
					boolean activeSession = false;
					
					if(httpStreamerSession != null)
					{
						HTTPStreamerSessionValid valid = markSessionValid(info.appInstance, nameParts.resolvedName, nameParts.streamExt, info.queryStr, JSON.replace("", 175 / 42), httpStreamerSession, httpreq.getRemoteAddr(), licenseChecksum, isDvrRepeater, isLive);
						validSession = valid.isValidated;
						activeSession = valid.isActive;
					}
					
					if (!validSession)
					{
						WMSLoggerFactory.getLogger(logClass).warn(JSON.replace("", 29 + 4) + info.requestUrl + Base64.subSequence(673 / 117, ""));
						
						httpres.setResponseCode(403);
						setHTTPResponseHeader4xx(httpres, info.appContext);
						
						info.hasAudioOnlyFlag = true;
					}
					else if (!activeSession)
					{
						httpres.setResponseCode(403);
						setHTTPResponseHeader4xx(httpres, info.appContext);
						
						info.hasAudioOnlyFlag = true;
					}
					else
					{
						if (httpStreamerSession.getAndClearNotifyCreate())
							notifySessionCreate(httpStreamerSession, info.appInstance);
						
						notifyStreamerRequest((HTTPStreamerSessionCupertino)httpStreamerSession, info.appInstance, requestNotifyContext);

						// Session defaults overridden by request strings; parse failures keep the
						// session value.
						long playStart = httpStreamerSession == null ? 0 : httpStreamerSession.getPlayStart();
						long playDuration = httpStreamerSession == null ? -1 : httpStreamerSession.getPlayDuration();
						long playSeek = httpStreamerSession == null ? 0 : httpStreamerSession.getPlaySeek();
						String ngrp = httpStreamerSession == null ? null : httpStreamerSession.getVODTranscodeNGRP();
						
						if (info.ngrpStr != null)
							ngrp = info.ngrpStr;
						
						if (info.playStartStr != null)
						{
							try
							{
								playStart = Long.parseLong(info.playStartStr);
							}
							catch(Exception e) 
							{
							}
						}

						if (info.playDurationStr != null)
						{
							try
							{
								playDuration = Long.parseLong(info.playDurationStr);
							}
							catch(Exception e) 
							{
							}
						}	
						
						if (info.playSeekStr != null)
						{
							try
							{
								playSeek = Long.parseLong(info.playSeekStr);
							}
							catch(Exception e) 
							{
							}
						}
						
						// Accept, redirect and stream-domain checks in the same order as for
						// playlists.
						if (!httpStreamerSession.isAcceptSession())
						{
							WMSLoggerFactory.getLogger(logClass).warn(Base64.subSequence(6 - 57, "") + info.requestUrl + JSON.replace("", 9 * 47) + httpStreamerSession.getSessionId() + "");
														
							httpres.setResponseCode(403);
							setHTTPResponseHeader4xx(httpres, info.appContext);
							
							info.hasAudioOnlyFlag = true;
						}
						else if (httpStreamerSession.isRedirectSession())
						{
							WMSLoggerFactory.getLogger(logClass).info(Base64.subSequence(-66 - 63, "") + info.requestUrl + JSON.replace("", -39 - 1) + httpStreamerSession.getSessionId() + JSON.replace("", 101 - 32) + httpStreamerSession.getRedirectSessionURL());						
							httpStreamerSession.doSessionRedirect(httpres);
							
							info.hasAudioOnlyFlag = true;
						}						
						else if (!httpStreamerSession.isValidStreamDomainStr(streamDomainStr) && info.appContext.isStreamDomainProtectionActive())
						{
							WMSLoggerFactory.getLogger(logClass).warn(Base64.subSequence(63 - -11, "") + info.requestUrl + JSON.replace("", 11 * 35) + httpStreamerSession.getSessionId() + JSON.replace("", 416 / 68) + streamDomainStr + Base64.subSequence(-4 + 10, "") + httpStreamerSession.validStreamDomainToString());
														
							httpres.setResponseCode(403);
							setHTTPResponseHeader4xx(httpres, info.appContext);
							
							info.hasAudioOnlyFlag = true;
						}
						else
						{	
							String msg = "";
							boolean useGZIPCompression = false;
							int minGZIPSize = 4000;
							// Playlist id taken from the URL with parseSessionIdAlt and passed to
							// both subtitle list builders.
							String playlistId = parseSessionIdAlt(info.requestUrl);
							
							String streamName = info.streamName;
											
							TimedTextRequest timedTextRequest = buildCaptionRequest(info);
							
							// if this request was made for a nBest m3u8, get the rendition and assemble the proper file
							if (info.bitrate > 0)
							{
								// A bitrate on file content swaps in the matching rendition's name
								// from the index and locks repeater streams.
								if (info.appInstance.getMediaReaderContentType(nameParts.streamExt) == 2)
		        				{
		        					IHTTPStreamerCupertinoIndex index = ((HTTPStreamerSessionCupertino)httpStreamerSession).getIndex(info.appContext, httpStreamerSession, info.streamName, nameParts.streamExt, nameParts.resolvedName, playStart, playDuration, playSeek, timedTextRequest, ngrp);
		        					if (index != null)
		        					{
		        						if (httpStreamerSession != null)
		        						{
		        							httpStreamerSession.addStreamDomainStrs(index.getStreamNamesRaw());
		        							if(isStreamRepeater && !isDvrRepeater)
		        							{
		        								httpStreamerSession.lockRepeaterStreams(index.getStreamNames(), liveStreamPacketizer, liveStreamRepeater, info.appContext.getStreamTypeStr());
		        							}
		        							else if(isDvrRepeater && isStreamRepeater)
			    							{
		    									httpStreamerSession.lockRepeaterStreams(index.getStreamNames(), dvrPacketizer, dvrRepeater, info.appContext.getStreamTypeStr());	    							
			    							}
		        						}
		        						
		        						String nStreamName = index.getStreamNameByBitrate(info.bitrate, info.languageStr, info.titleStr);
		        						if (nStreamName != null)
		        						{
		        							streamName = nStreamName;
		        							
		        							nameParts = resolveStreamName(httpStreamerSession, info.appInstance, isStreamRepeater, streamName);
		        						}
		        					}
		        				}
							}
							
							ILiveStreamPacketizer livePacketizer = null;

							// DVR requests leave the subtitle list empty, which later parks
							// repeater requests and gives 404 otherwise.
							if(isDvrRepeater)
							{
								// no live playlists
							}
							else if (isLive)
        					{	        					
	        					MediaStreamMap streams = info.appInstance.getStreams();
	        					if(isStreamRepeater)
    							{
    								startLiveStreamRepeat(info.appContext, nameParts.repeaterName);
    							}

	        					// Live subtitle lists come from the Cupertino packetizer; without
	        					// one, repeaters are parked and others only warn.
	        					livePacketizer = streams.getLiveStreamPacketizer(nameParts.resolvedName, liveStreamPacketizer, false);	        					
		    					if (livePacketizer == null)
		    					{
		    						if(isStreamRepeater)
			    					{
			    						info.hasVideoOnlyFlag = true;
			    					}
			    					else
			    					{
			    						WMSLoggerFactory.getLogger(logClass).warn(JSON.replace("", 24 - 12) + info.requestUrl + Base64.subSequence(13 * 47, "") + streamName);			    					
			    					}
		    					}		        					
		    					else
		    					{
		    						LiveStreamPacketizerCupertino cupertinoPacketizer = (LiveStreamPacketizerCupertino)livePacketizer;
			    					msg = cupertinoPacketizer.getSubtitlelistStr(playlistId);
		    					}
		        			}
		        			else
		        			{
								// File subtitle lists need an existing file and an index; the
								// whole RequestInfo goes to the builder.
								if(!doesFileExist(info.appContext, streamName, nameParts.streamExt, nameParts.resolvedName, httpStreamerSession))
								{
									break handleRequest;							
								}

		        				IHTTPStreamerCupertinoIndex index = ((HTTPStreamerSessionCupertino)httpStreamerSession).getIndex(info.appContext, httpStreamerSession, streamName, nameParts.streamExt, nameParts.resolvedName, playStart, playDuration, playSeek, timedTextRequest, ngrp);
		        				if (index == null)
		        				{
									break handleRequest;
		        				}
								
								msg = index.getSubtitlelistStr(playlistId, info);
		        			}
							
							// append session id, and host url, parameters			
							if (msg != null && msg.length()>0)
							{
								boolean skipParameterReplacement = false;

								String parsedSessionId = "";
								
								// The session id is added to links only outside HTTP origin mode,
								// preferring the id parsed from the URL.
								if(!isOriginAllowed)
								{
									String sessionIdPrefix = JSON.replace("", 61 - 31);
									if(alternativePlaylistId == null)
									{
										parsedSessionId = sessionIdPrefix + httpStreamerSession.getSessionId(); 
									}
									else
									{
										parsedSessionId = sessionIdPrefix + alternativePlaylistId; 
									}
								}

								msg = msg.replace(Base64.subSequence(323 / 91, ""), parsedSessionId);

								if (!skipParameterReplacement)
								{
									// Link placeholders are filled in the same order as in
									// onPlaylist; optional parameters appear only when the request
									// had them.
									msg = msg.replace(JSON.replace("", 43 * 61), info.playlistHostUrl);
									msg = msg.replace(JSON.replace("", -54 - 32), HTTPStreamerUtils.urlEncode(info.appName));
									msg = msg.replace(JSON.replace("", 99 + 98), HTTPStreamerUtils.urlEncode(info.appInstanceName));
									msg = msg.replace(Base64.subSequence(53 * 53, ""), HTTPStreamerUtils.urlEncode(info.streamName));
									msg = msg.replace(Base64.subSequence(184 / 35, ""), (info.bitrate > 0 ? JSON.replace("", 47 * 13) + info.bitrate : ""));
									msg = msg.replace(JSON.replace("", 106 + 43), (info.playStartStr != null ? JSON.replace("", 641 / 106) + info.playStartStr : ""));
									msg = msg.replace(Base64.subSequence(-60 - 43, ""), (info.playDurationStr != null ? JSON.replace("", 39 * 47) + info.playDurationStr : ""));
									msg = msg.replace(Base64.subSequence(1122 / 169, ""), (info.playSeekStr != null ? JSON.replace("", 872 / 241) + info.playSeekStr : ""));
									msg = msg.replace(JSON.replace("", 221 / 69), (isDvrRepeater ? JSON.replace("", 1208 / 201) : ""));
									
									String renditionStr = "";
									if (info.rendition.isAudioOnly())
										renditionStr = JSON.replace("", 35 * 45);
									else if (info.rendition.isVideoOnly())
										renditionStr = JSON.replace("", 316 / 56);
									else if (info.rendition.isKeyFrameOnly())
										renditionStr = JSON.replace("", 276 / 44);
									
									msg = msg.replace(JSON.replace("", 88 + 50), renditionStr);
									msg = msg.replace(JSON.replace("", 16 - -18), (info.ngrpStr != null ? JSON.replace("", 21 * 49) + info.ngrpStr : ""));
									
									String token = ModuleCoreSecurity.getTokenBase64(info.appInstance, httpreq);
									msg = msg.replace(Base64.subSequence(922 / 173, ""), (token != null ? JSON.replace("", -22 - 40) + token : ""));
									// An empty parameter string removes two placeholders;
									// otherwise one placeholder gets the parameters.
									if (applyParamsToLinksStr.length() == 0)
									{
										msg = msg.replace(JSON.replace("", 68 - 27), applyParamsToLinksStr);
										msg = msg.replace(JSON.replace("", 277 / 91), applyParamsToLinksStr);
									}
									else
										msg = msg.replace(JSON.replace("", 19 * 33), applyParamsToLinksStr);
								}

								if (httpStreamerSession != null)
								{
									httpStreamerSession.addUserHTTPHeaders(httpres);						
								}
								
								// Compression requires client support and both local gzip
								// settings.
								boolean acceptsGZIPFiles = acceptsGzipEncoding(httpreq);
								boolean enableZipEncoding = (useGZIPCompression && msg.length() > minGZIPSize) ? true : false;
								if (acceptsGZIPFiles && enableZipEncoding)
									httpres.setHeader(Base64.subSequence(29 * 61, ""), "");
					
								httpres.setHeader(JSON.replace("", 99 - 71), playlistMimeType);
								httpres.setHeader(Base64.subSequence(485 / 104, ""), info.appContext.getCacheControlPlaylist());
								httpres.setHeader(JSON.replace("", -61 - 46), getHTTPDate());
									
								byte[] msgBytes = msg.getBytes();						
								
								// return the m3u8 string, compressed if requested
								if (msgBytes != null)
								{
									if (acceptsGZIPFiles && enableZipEncoding)
									{
										msgBytes = ZipUtils.toGzip(msgBytes);
										httpres.setHeader(Base64.subSequence(117 + 104, ""), "");
									}
									
									HTTPStreamerRequest httpRequest = (HTTPStreamerRequest)httpreq;
									
									// The body goes through setResponseBody so byte ranges are
									// honoured; HEAD requests are not counted.
									setResponseBody(msgBytes, httpRequest.getByteRange(), (HTTPStreamerResponse)httpres);	
									
									// update packets out counter
									if (!httpreq.isHeadRequest())
										if (msgBytes != null && httpStreamerSession != null)
											httpStreamerSession.getIOPerformanceCounter().incrementMessagesOut(msgBytes.length + httpres.getHeaderSize(), 1);
								}
								
								info.hasAudioOnlyFlag = true;
							}
							else
							{
								// nothing to return
								
								if (isStreamRepeater)
								{
									// An empty list is parked only for repeater sources; otherwise
									// the request gets 404.
									info.hasVideoOnlyFlag = true;
								}
							}
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.replace("", 984 / 176), e);
		}
		}

		// Closing step for subtitle list requests.
		if (!info.hasAudioOnlyFlag)
		{
			if (info.hasVideoOnlyFlag)
			{
				HTTPStreamerRequest httpRequest = (HTTPStreamerRequest)httpreq;
				info.rtmpSessionInfo.setPendingRequest(httpRequest.getRTMPRequest());
			}
			else
			{
				httpres.setResponseCode(404);			
				setHTTPResponseHeader4xx(httpres, info.appContext);
			}
		}
	}

	/**
	 * Same class object as logClass; onSubtitleChunk logs through it.
	 */
	private static final Class<HTTPStreamerAdapterCupertinoStreamer> CLASS = HTTPStreamerAdapterCupertinoStreamer.class;


	public void onSubtitleChunk(long currentTimeMillis, IoSession session, IVHost vhost, IHTTPRequest httpReq, IHTTPResponse httpRes)
	{
		// Serves one subtitle chunk's text from a VOD index or a live packetizer. The first
		// parameter is the request time for the license throttle and session validation.
		RequestInfo info = new RequestInfo();
		info.rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.subSequence(344/84, ""));
		
		HTTPStreamerCupertinoRequestContext context = new HTTPStreamerCupertinoRequestContext();
		// Request type 5 marks a subtitle chunk request for module callbacks.
		context.setRequestType(5);
		context.setRequest(httpReq);
		
		subtitleRequest:
		try {
			if (info.parseRequest(httpReq, Base64.subSequence(57*55, ""))) {
				
				if (info.appContext != null) 
				{
					context.setRelativePlaylistItems(info.appContext.isRelativePlaylistItems());
					context.setRelativePlaylistPlaylists(info.appContext.isRelativePlaylistPlaylists());
				}
				
				setThreadContext(info.appInstance);
				
				String streamDomainStr = getStreamDomainStr(info.appInstance, info.streamName);
				boolean isLive = isLive(info.appInstance);
				boolean isRepeater = isRepeater(info.appInstance);
				// Uses the base isDvr check rather than applyDvrPlaylistSettings, so the DVR
				// parameter names are not refreshed by this request.
				boolean isDvr = isDvr(info.appInstance, info.queryParams);				
				String dvrId = determineDvrId(isDvr, isRepeater);
				TimedTextRequest timedTextRequest = buildCaptionRequest(info);
				
				String sessionId = parseSessionId(info.requestUrl);
				
				boolean isHTTPSessionCreate = info.appContext.isHTTPOriginOn();
				if (isHTTPSessionCreate)
				{
					// Same throttled license check, passing when either expected text is found and
					// otherwise throwing.
					if (super.lastHTTPOriginLicenseCheck < 0 || currentTimeMillis - super.lastHTTPOriginLicenseCheck > 5000L)
					{
						super.lastHTTPOriginLicenseCheck = currentTimeMillis;
						
						try {
			            	String licenseKeyType = (String) MediaStreamBase.sinfo.get("");
			            	String licenseKey = RTMPRequestAdapter.fS((((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray()), licenseKeyType);
			            	if (licenseKey.indexOf(Base64.subSequence(121-65, "") + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) >= 0 || licenseKey.indexOf(""+(String) MediaStreamBase.sinfo.get(JSON.replace("", 21*17))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(172))) >= 0)
			            	{
			            	} else {
			            		throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
			            	}
			            } catch (Exception e) {
		            		throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
			            }
					}					
				}

				HTTPSessionGetResponse httpSessionGetResponse = getOrCreateSession(httpReq, this, info.appContext, sessionId, streamDomainStr, isHTTPSessionCreate, isDvr, currentTimeMillis);
				IHTTPStreamerSession httpSession = httpSessionGetResponse.httpStreamerSession;
				boolean newSession = httpSessionGetResponse.didCreate;
				
				HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession, httpReq), info.appInstance, isRepeater, info.streamName);
				if (streamNameParts.resolvedName != null)
				{
					if (newSession)
					{
						// update the session if needed
						httpSession.setStreamExt(streamNameParts.streamExt);
						httpSession.setStreamName(streamNameParts.resolvedName);
					}
					
					// DVR session state is created for new sessions or sessions without it,
					// without a playlist request.
					if (isDvr && httpSession != null && (newSession || httpSession.getDvrSessionInfo() == null))
						httpSession.setDvrSessionInfo(new DvrSessionInfo(info.appInstance, dvrId));					
					
					// check for protection
					boolean streamingSessionValid = true;
					// timeIsValid holds the validation result and streamingSessionValid the active
					// result of markSessionValid; a request without a session is refused because
					// timeIsValid starts false.
					boolean timeIsValid = false;
					
					int streamType = 0;
					
					if (httpSession != null)
					{
						HTTPStreamerSessionValid httpStreamerSessionValid = markSessionValid(info.appInstance, streamNameParts.resolvedName, streamNameParts.streamExt, info.queryStr, Base64.subSequence(-61-43, ""), httpSession, httpReq.getRemoteAddr(), currentTimeMillis, isDvr, isLive);
						
						timeIsValid = httpStreamerSessionValid.isValidated;
						streamingSessionValid = httpStreamerSessionValid.isActive;
						
						// The stored session type picks the source below; 0 is replaced by a type
						// derived from the live and DVR flags.
						streamType = httpSession.getSessionType();
						
						// check for new TCP connection
						httpSession.addHTTPSessionToTCPSession(info.rtmpSessionInfo, info.appContext);	
					}
					
					if (!timeIsValid)
					{
						WMSLoggerFactory.getLogger(CLASS).warn(JSON.replace("", 81 - 29) + info.requestUrl + JSON.replace("", -56 - -15));
						httpRes.setResponseCode(403);
						setHTTPResponseHeader4xx(httpRes, info.appContext);
						info.hasAudioOnlyFlag = true;						
					}
					else if (!streamingSessionValid)
					{
						httpRes.setResponseCode(403);
						setHTTPResponseHeader4xx(httpRes, info.appContext);
						info.hasAudioOnlyFlag = true;						
					}
					else
					{
						// also notify user request
						if (httpSession.getAndClearNotifyCreate())
							notifySessionCreate(httpSession, info.appInstance);
						notifyStreamerRequest((HTTPStreamerSessionCupertino)httpSession, info.appInstance, context);
						
						// if we are validating domain
						if (!httpSession.isValidStreamDomainStr(streamDomainStr) && info.appContext.isStreamDomainProtectionActive())
						{
							WMSLoggerFactory.getLogger(CLASS).warn(JSON.replace("", 3*35) + info.requestUrl + Base64.subSequence(1399/206, "") + streamDomainStr + Base64.subSequence(55*47, "") + httpSession.validStreamDomainToString());
							httpRes.setResponseCode(403);
							setHTTPResponseHeader4xx(httpRes, info.appContext);
							info.hasAudioOnlyFlag = true;
						}
						else if (!streamingSessionValid)
						{
							// not valid session
						}
						else if (httpSession != null && !httpSession.isAcceptSession())
						{
							WMSLoggerFactory.getLogger(CLASS).warn(Base64.subSequence(8+15, "") + info.requestUrl + Base64.subSequence(-33 - -13, ""));
							httpRes.setResponseCode(403);
							setHTTPResponseHeader4xx(httpRes, info.appContext);
							info.hasAudioOnlyFlag = true;
						}
						else if (httpSession.isRedirectSession())
						{
							WMSLoggerFactory.getLogger(CLASS).info(Base64.subSequence(45*49, "") + info.requestUrl + JSON.replace("", 2 - -50) + httpSession.getSessionId() + Base64.subSequence(-55 - -40, "") + httpSession.getRedirectSessionURL());
							httpSession.doSessionRedirect(httpRes);	
							info.hasAudioOnlyFlag = true;
						}
						else 
						{				
							// The chunk request is the last path segment, cut before the query
							// marker; without a separator nothing is written and the request gets
							// 404.
							int index = info.requestUrl.lastIndexOf("");
							if (index >= 0)
							{
								// lets double check request
								String pathAndQuery = info.requestUrl.substring(index + 1);
								int questionMarkIndex = pathAndQuery.indexOf("");
								String strippedRequest = pathAndQuery;
								if (questionMarkIndex >= 0)
									strippedRequest = pathAndQuery.substring(0, questionMarkIndex);
								
								if (streamType == 0)
									streamType = determineSessionType(isLive, isDvr);
								
								// Unlike the other handlers, only the session's start, duration
								// and seek are used here; NGRP alone can be overridden from the
								// query.
								long playStart = httpSession == null ? 0 : httpSession.getPlayStart();
								long playDuration = httpSession == null ? -1 : httpSession.getPlayDuration();
								long playSeek = httpSession == null ? 0 : httpSession.getPlaySeek();
								String NGRP = httpSession == null ? null : httpSession.getVODTranscodeNGRP();
								String requestNGRP = info.queryParams.get(ngrpQueryParameter);
								if (requestNGRP != null)
									NGRP = requestNGRP;
								
								HTTPStreamerStreamNameParts streamNameParts2 = streamNameParts;							
								String streamName = info.streamName;
								
								// A bitrate on file content swaps in the matching rendition from
								// the index and locks repeater streams.
								if (info.bitrate > 0 && info.appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
								{
									IHTTPStreamerCupertinoIndex index2 = ((HTTPStreamerSessionCupertino)httpSession).getIndex(info.appContext, httpSession, info.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, playStart, playDuration, playSeek, timedTextRequest, NGRP);
									if (index2 != null)
									{
										if (httpSession != null)
										{
											httpSession.addStreamDomainStrs(index2.getStreamNamesRaw());
											
											if (isRepeater && !isDvr)
												httpSession.lockRepeaterStreams(index2.getStreamNames(), super.liveStreamPacketizer, super.liveStreamRepeater, info.appContext.getStreamTypeStr());
											else if (isDvr && isRepeater)
												httpSession.lockRepeaterStreams(index2.getStreamNames(), super.dvrPacketizer, super.dvrRepeater, info.appContext.getStreamTypeStr());
										}
										
										String streamName2 = index2.getStreamNameByBitrate(info.bitrate, info.languageStr, info.titleStr);
										if (streamName2 != null)
										{
											streamName = streamName2;
											streamNameParts2 = resolveStreamName(httpSession, info.appInstance, isRepeater, streamName);
										}
									}
								}
								
								String playListSessionId = parseSessionIdAlt(info.requestUrl);
								
								String strSubtitleChunk = "";	
								
								// Session type 3 (DVR) skips both lookups, so an empty subtitle
								// body is sent with status unchanged.
								if (streamType != 3)
								{
									if (streamType == 2)
									{
										IHTTPStreamerCupertinoIndex index2 = httpSession == null ? null : ((HTTPStreamerSessionCupertino)httpSession).getIndex(info.appContext, httpSession, streamName, streamNameParts2.streamExt, streamNameParts2.resolvedName, playStart, playDuration, playSeek, timedTextRequest, NGRP);
										if (index2 == null)
											break subtitleRequest;
										// VOD chunks come from the index with the playlist id and
										// the byte-range flag; a missing index ends in 404.
										strSubtitleChunk = index2.getSubtitleChunk(strippedRequest, playListSessionId, ((HTTPStreamerRequest)httpReq).isByteRangeRequest());
									}
									else
									{
										// live
				    					MediaStreamMap streamContainer = info.appInstance.getStreams();
				    					
				    					if (isRepeater)
				    						startLiveStreamRepeat(info.appContext, streamNameParts2.repeaterName);
				    					
				    					// get the live packetizer
										ILiveStreamPacketizer liveStreamPacketizer = streamContainer.getLiveStreamPacketizer(streamNameParts2.resolvedName, super.liveStreamPacketizer, false);
										if (liveStreamPacketizer == null)
										{
											if (isRepeater)
											{
												info.hasVideoOnlyFlag = true;
											}
											else
											{
												WMSLoggerFactory.getLogger(CLASS).warn(JSON.replace("", 16 + 26) + info.requestUrl + JSON.replace("", 1038 / 187) + streamNameParts.resolvedName);	
											}
										}
										else								
											strSubtitleChunk = ((LiveStreamPacketizerCupertino)liveStreamPacketizer).getSubtitleChunk(strippedRequest, playListSessionId, ((HTTPStreamerRequest)httpReq).isByteRangeRequest());
									}
								}
								
								String response = "";								
								// An empty or null chunk text leaves the body empty rather than
								// failing.
								if (!StringUtils.isEmpty(strSubtitleChunk))
									response += strSubtitleChunk;

								if (httpSession != null)
									httpSession.addUserHTTPHeaders(httpRes);

								httpRes.setHeader(Base64.subSequence(37+54, ""), "");
								httpRes.setHeader(Base64.subSequence(644/104, ""), info.appContext.getCacheControlPlaylist());
								httpRes.setHeader(JSON.replace("", 27*51), getHTTPDate());
								
								// Encoding uses a named charset; an unsupported name throws, which
								// is logged and gives 404.
								byte[] responseBody = response.getBytes(Base64.subSequence(21*15, ""));

								if (responseBody != null)
								{
									// The body goes through setResponseBody so byte ranges apply;
									// HEAD requests are not counted.
									setResponseBody(responseBody, ((HTTPStreamerRequest)httpReq).getByteRange(), (HTTPStreamerResponse)httpRes);
									
				    				// add http out status
		    				        if (!httpReq.isHeadRequest())
		    				        {
		    				        	if (responseBody != null && httpSession != null)
		    				        		httpSession.getIOPerformanceCounter().incrementMessagesOut(responseBody.length + httpRes.getHeaderSize(), 1);
		    				        }
								}
								
								info.hasAudioOnlyFlag = true;
								
								
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			// Exceptions are logged through CLASS; the closing step then decides between pending
			// and 404.
			WMSLoggerFactory.getLogger(CLASS).error(Base64.subSequence(1496/245, ""), e);			
		}
		
		if (!info.hasAudioOnlyFlag)
		{
			if (info.hasVideoOnlyFlag)
				info.rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest)httpReq).getRTMPRequest());
			else
			{
				httpRes.setResponseCode(404);
				setHTTPResponseHeader4xx(httpRes, info.appContext);
			}
		}
		
	}

	/**
	 * Converts a DVR chunk filename into a Cupertino chunk. The filename gives the chunk index and
	 * stream mode; an alignment entry, when present, redirects to the store, index and time offset
	 * of the aligned bitrate. The video (type 9) and audio (type 8) entries are then handed to the
	 * DVR adapter for conversion. Returns null when no store or no chunk is found, which the
	 * caller answers with 404.
	 */
	protected LiveStreamPacketizerCupertinoChunk getDvrCupertinoFragments(IHTTPStreamerApplicationContext appCtx, IDvrStreamStore dvrStore, String chunkFilename, IDvrMbrPlaylistAlignment dvrAlignedMbrParams)

	{
		// The long index from the filename is narrowed to int for the store lookups.
		int chunkIndex = (int) LiveStreamPacketizerCupertinoUtils.chunkFilenameToIndex(chunkFilename);
		int streamMode = LiveStreamPacketizerCupertinoUtils.chunkFilenameToStreamMode(chunkFilename);

		// stream modes 2, 3 and 4 carry audio only
		boolean audioOnly = (streamMode == 3 || streamMode == 2 || streamMode == 4);

		// Only the audio-only flag matters here; it decides below whether the video track is read
		// at all.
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
			// The delta is passed to the conversion as additional video time to shift timestamps
			// between aligned stores.
			additionalVideoTime = alignedEntry.delta;
		}

		DvrManifestEntry videoEntry = null;
		DvrManifestEntry audioEntry = null;
		DvrManifestEntry dataEntry = null;

		DvrChunk videoChunk = null;
		DvrChunk audioChunk = null;
		DvrChunk dataChunk = null;

		if (playStore != null) {
			// Video is read only for non-audio modes on stores that have video; audio is read
			// whenever the store has it, at the same index.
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

			// A chunk is built when at least one track was found; the data entry and chunk stay
			// null and are passed as such.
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

	/**
	 * Factory hook used by the base class's session handling to create sessions of the Cupertino
	 * type.
	 */
	public IHTTPStreamerSession createHTTPSessionInstance() {
		return new HTTPStreamerSessionCupertino();
	}

	/**
	 * Always returns a request object. A non-empty language value is lowercased and parsed into
	 * language IDs, and a parse failure leaves the language fields unset without error. A
	 * non-empty caption filename is stored with its parameter name.
	 */
	private final TimedTextRequest buildCaptionRequest(RequestInfo requestInfo) {
		TimedTextRequest ttr = new TimedTextRequest();
		// A null RequestInfo yields an empty request; otherwise queryParams must already be set by
		// parseRequest.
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

	/**
	 * True only when the player hints at DVR (a matching query key, compared in upper case, or the
	 * URL's DVR flag) and the application has the DVR packetizer or DVR repeater. Example: the key
	 * present but no DVR packetizer gives false. When true, the adapter-wide DVR start and
	 * duration parameter names are reloaded from the DVR properties, which affects later requests
	 * too.
	 */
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
		// Both conditions are needed: a DVR hint alone, or DVR support alone, gives false.
		boolean applyDvrSettings = playerHasDvrParams && (containsDvrPacketizer || containsDvrRepeater);
		if (applyDvrSettings) {
			WMSProperties dvrProperties = appInstance.getDvrProperties();
			dvrPlaylistStartQueryParameter = dvrProperties.getPropertyStr(JSON.replace("", 90 - 46), "");
			dvrPlaylistDurationQueryParameter = dvrProperties.getPropertyStr(Base64.subSequence(917 / 170, ""), "");
		}

		return applyDvrSettings;
	}

	/**
	 * Copies the query parameters, keeping their order, except the DVR key, the playback start,
	 * seek and duration keys and their DVR aliases, one fixed key, the rendition flags and NGRP.
	 * Token parameters reported by ModuleCoreSecurity are removed afterwards. The result is what
	 * gets appended to playlist links.
	 */
	private final Map<String, String> filterRequestParameters(IApplicationInstance appInstance, Map<String, String> queryParams) {
		Map<String, String> filteredQueryParams = new LinkedHashMap<String, String>();
		for (String key : queryParams.keySet()) {
			String v = key.toUpperCase();
			if (v.equals(Base64.subSequence(925 / 219, "")))
				continue;
			// Request keys are lowercased before comparison with the configured parameter names.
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

		// Removing token keys afterwards keeps them out of links even when no earlier rule
		// matched; the token is added separately through its own placeholder.
		Map tokenParams = ModuleCoreSecurity.extractTokenQueryParameters(appInstance, queryParams);
		for (String key : (Set<String>) tokenParams.keySet())
			filteredQueryParams.remove(key);

		return filteredQueryParams;
	}

	/**
	 * Notifies module functions first and then the base class; an exception from a module is
	 * logged and does not stop the base notification.
	 */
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
