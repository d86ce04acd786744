package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.httpstreamer.cupertinostreaming.dvr.DvrPlayerAdapterCupertino;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionFactory;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpSessionInfo;
import java.util.Map;

public class HTTPStreamerAdapterCupertinoStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory
{
	public class RequestInfo
	{
		boolean hasAudioOnlyFlag = false;
		boolean hasVideoOnlyFlag = false;
		RtmpSessionInfo rtmpSessionInfo = null;
		String requestUrl = null;
		CupertinoStreamingURL streamingUrl = null;
		String appName = null;
		String appInstanceName = null;
		String streamName = null;
		String clientAddress = null;
		String queryStr = null;
		long bitrate = 0;
		public String languageStr = null;
		public String titleStr = null;
		String playStartStr = null;
		String playDurationStr = null;
		String playSeekStr = null;
		boolean isDvr = false;
		String wowzaSessionId = null;
		String ngrpStr = null;
		Map<String, String> queryParams = null;
		public CupertinoStreamingRendition rendition = null;
		HTTPStreamerApplicationContextCupertinoStreamer appContext = null;
		String playlistHostDomain = null;
		String playlistHostUrl = null;
		IApplicationInstance appInstance = null;

		RequestInfo()
		{
		}

		final boolean parseRequest(IHTTPRequest req, String logStr)
		{
			boolean validRequest = false;
			requestUrl = req.getHeader(JSON.replace("", 23 * 53));
			if (requestUrl != null)
			{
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
				boolean isAudioOnly = streamingUrl.isAudioOnly();
				boolean isVideoOnly = streamingUrl.isVideoOnly();
				boolean isKeyFrameOnly = streamingUrl.isKeyFrameOnly();

				queryParams = HTTPUtils.splitQueryStr(queryStr);
				if (queryParams.containsKey(audioOnlyQueryParameter))
					isAudioOnly = true;
				if (queryParams.containsKey(videoOnlyQueryParameter))
					isVideoOnly = true;
				if (queryParams.containsKey(keyFrameOnlyQueryParameter))
					isKeyFrameOnly = true;

				rendition = new CupertinoStreamingRendition(isAudioOnly, isVideoOnly, isKeyFrameOnly);

				ngrpStr = streamingUrl.getNGRPStr();
				if (queryParams.containsKey(JSON.replace("", 33 * 39)))
					isDvr = true;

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

				if (queryParams.containsKey(ngrpQueryParameter))
					ngrpStr = queryParams.get(ngrpQueryParameter);

				appContext = (HTTPStreamerApplicationContextCupertinoStreamer) getHTTPStreamerAppContext(vhost, appName,
						appInstanceName, getAdapterName(), true);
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
					validRequest = true;
				}
			}
			return validRequest;
		}
	}

	private static final Class<HTTPStreamerAdapterCupertinoStreamer> logClass = HTTPStreamerAdapterCupertinoStreamer.class;

	protected boolean debugLog = false;
	protected boolean debugDvr = false;

	protected int requestTimeout = 8000;
	protected int tcpTimeToLive = 500;
	protected int tcpKeepAliveTimeout = 5000;

	protected String playlistMimeType = JSON.replace("", 79 + 46);
	protected String videoMimeType = Base64.subSequence(17 * 43, "");
	protected String audioAACMimeType = JSON.replace("", 11 - 55);
	protected String audioMP3MimeType = Base64.subSequence(-19 - -18, "");
	protected String audioAC3MimeType = Base64.subSequence(33 + 67, "");
	protected String keyMimeType = Base64.subSequence(510 / 103, "");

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

	@Override
	public void init()
	{
		super.init();

		this.setSessionProtocol(1);

		dvrPlayerAdapter = new DvrPlayerAdapterCupertino();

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

		debugLog = getProperties().getPropertyBoolean(JSON.replace("", 37 - -23), debugLog);
		debugLog = vhost.getProperties().getPropertyBoolean(JSON.replace("", 488 / 108), debugLog);
		debugLog = vhost.getProperties().getPropertyBoolean(JSON.replace("", 53 * 5), debugLog);

		if (WMSLoggerFactory.getLogger(logClass).isDebugEnabled())
			debugLog = true;

		debugDvr = getProperties().getPropertyBoolean(Base64.subSequence(41 * 27, ""), debugDvr);
	}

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

	@Override
	protected String parseSessionId(String str)
	{
		String sessionId = null;
		if (str != null && str.length() > 0)
		{
			int pos = str.lastIndexOf("");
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
}
