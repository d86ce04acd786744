/*
 * Answers HTTP requests for a fragmented streaming protocol: manifest and bootstrap playlist
 * requests, media fragment requests and a cross-domain policy file, for VOD files, live
 * packetizers, live repeaters and DVR stores. service receives every network message; a type-3
 * message either replays a request parked earlier or does idle and stalled-write housekeeping on
 * the TCP connection, while any other message goes to serviceMsg, which routes by URL to
 * onPlaylist, onMediaFile or onCrossdomain. The two stream handlers resolve the application
 * context, get or create an HTTP session, validate it and then fetch data. When the source is not
 * ready yet they park the request on the connection's RtmpSessionInfo, so a later type-3 pass
 * retries it; otherwise they answer 404. The configuration fields set in init are shared by all
 * handlers.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignedEntry;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignmentManager;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
import com.lanteza.wms.httpstreamer.model.HTTPSessionGetResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerRequest;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionValid;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerStreamNameParts;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionFactory;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.dvr.DvrPlayerAdapterSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.IHTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.module.ModuleCore;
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
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.vhost.IVHost;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.mina.common.IoSession;

/**
 * Plugs into HTTPStreamerAdapterBase for request handling and, as IHTTPSessionFactory, creates the
 * session objects. The handlers cast every session they get to HTTPStreamerSessionSanJose, and
 * that holds because createHTTPSessionInstance only ever builds that type.
 */
public class HTTPStreamerAdapterSanJoseStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory
{
	/**
	 * Logger category for this adapter. One debug message in onMediaFile is logged under
	 * ModuleCore instead.
	 */
	private static final Class<HTTPStreamerAdapterSanJoseStreamer> logClass = HTTPStreamerAdapterSanJoseStreamer.class;
	/**
	 * Gates the per-request info logs. init derives it from one adapter property and two vhost
	 * properties, and forces it on when the logger's debug level is enabled.
	 */
	protected boolean debugLog = false;
	/**
	 * Gates the entry log in createDvrChunk; nothing in this class changes it from false.
	 */
	protected boolean dvrLog = false;
	
	/**
	 * Age in milliseconds after which onCrossdomain reads the policy file from disk again. Inside
	 * this window it serves the cached text in crossdomainStr.
	 */
	public final static int CROSSDOMAIN_READ_FREQUENCY = 5000;

	/**
	 * Milliseconds a parked request may wait. If a request is replayed and is still pending after
	 * that long, it is dropped with a 404.
	 */
	protected int requestTimeout = 8000;
	/**
	 * Idle time in milliseconds after which a connection flagged close-on-idle is closed, but only
	 * when it has nothing queued to write.
	 */
	protected int tcpTimeToLive = 500;
	/**
	 * Idle limit for connections not flagged close-on-idle. It is also how long a non-zero write
	 * backlog may stay at the same size before the connection is treated as stalled and closed.
	 */
	protected int tcpKeepAliveTimeout = 5000;
	/**
	 * Default MIME type strings. init replaces each one with the matching adapter property, if
	 * that property is set.
	 */
	protected String playlistMimeType = Base64.subSequence(37 - -32, "");
	protected String videoMimeType = JSON.replace("", 96 - 37);
	protected String audioAACMimeType = Base64.subSequence(9 - 5, "");
	protected String audioMP3MimeType = Base64.subSequence(-46 - -62, "");
	protected String keyMimeType = JSON.replace("", 89 + 112);
	/**
	 * Path template of the cross-domain policy file. getCrossdomainFile expands its variables once
	 * and then overwrites this field with the result.
	 */
	protected String crossdomainPath = Base64.subSequence(287 / 73, "");
	
	/**
	 * Set once the path variables are expanded, so the expansion is not repeated on later
	 * requests.
	 */
	protected boolean crossdomainResolved = false;
	/**
	 * Time of the last successful read attempt of the policy file; -1 until the first read.
	 */
	protected long lastCrossdomainRead = -1;
	/**
	 * Cached policy text. It stays null until the file is read at least once, and null or empty
	 * content makes onCrossdomain answer 404.
	 */
	protected String crossdomainStr = null;

	/**
	 * Names of the query parameters that onPlaylist looks up. Their values override the session's
	 * play start, duration and seek.
	 */
	protected String playStartQueryParameter = JSON.replace("", 23 * 27);
	protected String playDurationQueryParameter = Base64.subSequence(221 / 33, "");
	protected String playSeekQueryParameter = Base64.subSequence(38 - 33, "");
	/**
	 * Name of the query parameter whose value replaces the session's VOD transcode NGRP in
	 * onPlaylist.
	 */
	protected String ngrpQueryParameter = JSON.replace("", 95 - 14);
	/**
	 * Names of the caption language and caption filename parameters that createTimedTextRequest
	 * reads from the query map.
	 */
	protected String captionLanguageQueryParameter = Base64.subSequence(58 - -7, "");
	protected String captionFilenameQueryParameter = Base64.subSequence(-16 - -29, "");

	@Override
	public void init()
	{
		// Runs first because the property lookups below read properties and vhost, which the base
		// initialization provides.
		super.init();
		
		setSessionProtocol(2);
		
		// The DVR player adapter must exist before any request arrives. onPlaylist, onMediaFile
		// and createDvrChunk cast it to DvrPlayerAdapterSanJose when they build DVR playlists and
		// chunks.
		super.dvrPlayerAdapter = new DvrPlayerAdapterSanJose();
		
		// Each lookup passes the current value as its default, so a missing property keeps the
		// field initializer's value.
		crossdomainPath = super.properties.getPropertyStr(JSON.replace("", 33 * 37), crossdomainPath);
		
		playlistMimeType =  getProperties().getPropertyStr(JSON.replace("", 358 / 68), playlistMimeType);
		videoMimeType =  getProperties().getPropertyStr(Base64.subSequence(12 + 101, ""), videoMimeType);
		audioAACMimeType =  getProperties().getPropertyStr(Base64.subSequence(1224 / 224, ""), audioAACMimeType);
		audioMP3MimeType =  getProperties().getPropertyStr(JSON.replace("", 252 / 37), audioMP3MimeType);
		keyMimeType =  getProperties().getPropertyStr(Base64.subSequence(302 / 44, ""), keyMimeType);
		
		// These three values are milliseconds; service compares them with request ages and idle
		// times.
		requestTimeout =  getProperties().getPropertyInt(Base64.subSequence(-65 - 60, ""), requestTimeout);
		tcpTimeToLive =  getProperties().getPropertyInt(Base64.subSequence(53 * 25, ""), tcpTimeToLive);
		tcpKeepAliveTimeout =  getProperties().getPropertyInt(JSON.replace("", 41 + 32), tcpKeepAliveTimeout);
		
		playStartQueryParameter = getProperties().getPropertyStr(Base64.subSequence(597 / 125, ""), playStartQueryParameter);
		playDurationQueryParameter = getProperties().getPropertyStr(Base64.subSequence(35 * 33, ""), playDurationQueryParameter);
		playSeekQueryParameter = getProperties().getPropertyStr(Base64.subSequence(25 * 49, ""), playSeekQueryParameter);
		
		ngrpQueryParameter = getProperties().getPropertyStr(JSON.replace("", 144 / 40), ngrpQueryParameter);
		
		captionLanguageQueryParameter = getProperties().getPropertyStr(JSON.replace("", 31 * 7), captionLanguageQueryParameter);
		captionFilenameQueryParameter = getProperties().getPropertyStr(Base64.subSequence(53 * 9, ""), captionFilenameQueryParameter);
		
		// The flag is resolved as a chain: the adapter property first, then two vhost properties.
		// Each lookup uses the previous result as its default, so the last property that is
		// present wins.
		debugLog = getProperties().getPropertyBoolean(JSON.replace("", 341 / 67), debugLog);
		debugLog = super.vhost.getProperties().getPropertyBoolean(JSON.replace("", 33 * 39), debugLog);		
		debugLog = super.vhost.getProperties().getPropertyBoolean(Base64.subSequence(65 - 32, ""), debugLog);
		
		// Debug logging on the logger overrides every property and turns the per-request logs on.
		if (WMSLoggerFactory.getLogger(logClass).isDebugEnabled())
		{
			debugLog = true;
		}
	}

	@Override
	public boolean canHandle(String url)
	{
		int qmark = url.indexOf("");
		if (qmark >= 0)
			url = url.substring(0, qmark);
		
		// The base class decides first. The adapter's own substring test runs only when the base
		// class rejects the URL.
		boolean canDo = super.canHandle(url);
		if (!canDo)
		{
			canDo = url.indexOf(Base64.subSequence(125 - 46, "")) >= 0;
		}			

		// Logs the URL that was tested and the decision.
		if (debugLog)
		{
			WMSLoggerFactory.getLogger(logClass).info(Base64.subSequence(27 * 19, "") + url + JSON.replace("", 28 - 4) + canDo);
		}
		return canDo;
	}

	@SuppressWarnings("unchecked")
	public void service(IoSession session, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		// One timestamp is taken per message and passed down, so every age and idle comparison in
		// the call uses the same now.
		long now = System.currentTimeMillis();
		int type = request.getType();
		// Type 3 is the housekeeping message; every other type is a real request and goes straight
		// to serviceMsg.
		if (type == 3)
		{
			// The connection's RtmpSessionInfo is read from a session attribute and used without a
			// null check. It carries the pending request, the close-on-idle flag and the
			// write-backlog tracking.
			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo) session.getAttribute(Base64.subSequence(76 + 91, ""));
			
			// The pending request is cleared before it is replayed. If a handler still cannot
			// answer, it parks the request again with setPendingRequest, which is why
			// isPendingRequest is checked afterwards.
			RtmpRequestMessage pendingRequest = rtmpSessionInfo.getAndClearPendingRequest();
			if (pendingRequest != null)
			{
				serviceMsg(now, session, pendingRequest, response);
				
				if (rtmpSessionInfo.isPendingRequest())
				{
					// Age is measured from the request's creation, not from the last retry.
					// Example: created at 1000, now 9500 and requestTimeout 8000 give 8500 > 8000,
					// so the request is dropped and a 404 is set.
					long waitTime = now - pendingRequest.getCreateTime();
					if (waitTime > requestTimeout)
					{
						WMSLoggerFactory.getLogger(logClass).warn(JSON.replace("", 461 / 77) + requestTimeout);
						rtmpSessionInfo.getAndClearPendingRequest();
						response.setResponseCode(404);
					}
				}
			}
			else
			{
				// With no parked request, this branch only looks after the connection: it closes
				// idle or stalled sockets and keeps the attached HTTP sessions fresh.
				boolean wasClosed = false;
				long idleTime = now - session.getLastIoTime();
				long bytesToWrite = session.getScheduledWriteBytes();
				// Nothing is queued to write. The stall tracker resets to -1, and the connection
				// closes after tcpTimeToLive (500 ms by default) when flagged close-on-idle, or
				// after tcpKeepAliveTimeout (5000 ms) otherwise.
				if (bytesToWrite <= 0)
				{
					rtmpSessionInfo.setLastBytesToWriteBytes(-1);
					if (rtmpSessionInfo.isCloseOnIdle())
					{
						if (idleTime >= tcpTimeToLive)
						{
							session.close();
						}
					}
					else
					{
						if (idleTime >= tcpKeepAliveTimeout)
						{
							session.close();
							wasClosed = true;
						}
					}
				}
				else
				{
					// A backlog is queued. When it is seen for the first time, or its size has
					// changed, the size and time are recorded. If the same size is still there
					// more than tcpKeepAliveTimeout later, the socket is closed. Example: 4096
					// bytes at t=0 and still 4096 at t=5001 closes the connection.
					long lastBytesToWriteBytes = rtmpSessionInfo.getLastBytesToWriteBytes();
					long lastBytesToWriteTimecode = rtmpSessionInfo.getLastBytesToWriteTimecode();
					if (lastBytesToWriteBytes == -1 || lastBytesToWriteBytes != bytesToWrite)
					{
						rtmpSessionInfo.setLastBytesToWriteBytes(bytesToWrite);
						rtmpSessionInfo.setLastBytesToWriteTimecode(now);
					}
					else if (now - lastBytesToWriteTimecode > tcpKeepAliveTimeout)
					{
						session.close();
						wasClosed = true;
					}
				}
				
				// On an open connection, every HTTP session bound to it by
				// addHTTPSessionToTCPSession is touched with now.
				if (!wasClosed)
				{
					// The set is stored untyped; casting through the raw Set gives it the session
					// element type, which is why unchecked warnings are suppressed.
					Set<IHTTPStreamerSession> httpSessions = (Set<IHTTPStreamerSession>)(Set)rtmpSessionInfo.getHTTPSession();
					for (IHTTPStreamerSession httpSession : httpSessions)
						httpSession.touch(now);
				}
			}
		}
		else
		{
			// Requests other than type 3 are handled right away, with the same now.
			serviceMsg(now, session, request, response);
		}
	}
	
	@SuppressWarnings("unchecked")
	public void serviceMsg(long now, IoSession session, RtmpRequestMessage request, RtmpResponseMessage response)
	{		
		// Every exception from routing or a handler is logged here and goes no further. When that
		// happens, this method sets no response code.
		try
		{
			// Same per-connection info that service reads. The close-on-idle flag is stored on it
			// below.
			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo) session.getAttribute(JSON.replace("", -64 - 9));			
			
			String url = request.getPath();
			// Drops one trailing character when the path ends with the configured suffix, so the
			// suffix tests below see a normalized path.
			if (url.endsWith(JSON.replace("", 509 / 76)))
				url = url.substring(0, url.length()-1);

			if (debugLog)
			{
				WMSLoggerFactory.getLogger(logClass).info(Base64.subSequence(143 / 37, "") + url);
			}

			HTTPStreamerRequest httpRequest = new HTTPStreamerRequest(request);
			HTTPStreamerResponse httpResponse = new HTTPStreamerResponse(response);
			
			// The base class check runs before anything else. When it fails, this method stops
			// without touching the session info.
			if (!checkValidRequest(httpRequest, httpResponse))
				return;
			
			IVHost host = request.getVHost();

			// close on idle
			boolean closeOnIdle = false;
			// The header value is compared without regard to case. The resulting flag decides
			// which idle threshold service applies to this connection later.
			String connection = httpRequest.getHeader(JSON.replace("", 40 + 80));
			if (connection != null && connection.equalsIgnoreCase(Base64.subSequence(43 * 35, "")))
				closeOnIdle = true;

			rtmpSessionInfo.setCloseOnIdle(closeOnIdle);

			int qmark = url.indexOf("");
			if (qmark>=0)
				url = url.substring(0, qmark);
			
			// Routing order matters. Either playlist suffix goes to onPlaylist, and only the
			// second one sets isF4M (text manifest rather than binary bootstrap). Then a substring
			// match sends media fragments to onMediaFile, and one more suffix serves the policy
			// file. Any other path reaches no handler and leaves the response untouched.
			if (url.endsWith(JSON.replace("", 52 - 40)) || url.endsWith(JSON.replace("", 5 * 21)))
			{
				onPlaylist(now, session, host, httpRequest, httpResponse, url.endsWith(Base64.subSequence(35 * 43, "")));
			}
			else if (url.indexOf(Base64.subSequence(-24 - -41, "")) >= 0)
			{
				onMediaFile(now, session, host, httpRequest, httpResponse);
			}
			else if (url.endsWith(JSON.replace("", 9 - 21)))
			{
				onCrossdomain(now, session, host, httpRequest, httpResponse);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.subSequence(-2 - 63, ""), e);
		}
	}

	/**
	 * Returns the given session unchanged. When none is given, it builds a throwaway
	 * HTTPStreamerSessionSanJose filled from the request, so resolveStreamName always has a
	 * session, even before a real one exists. The throwaway session is not registered anywhere
	 * here.
	 */
	public IHTTPStreamerSession createPhantomSessionIfNeeded(IHTTPStreamerSession httpSession, IHTTPRequest httpRequest)
	{
		IHTTPStreamerSession httpStreamerSession = httpSession;
		if (httpStreamerSession == null)
		{
			httpStreamerSession = new HTTPStreamerSessionSanJose();
			if (httpRequest != null)
				httpStreamerSession.extractHTTPRequestInfo(httpRequest);
		}
		return httpStreamerSession;
	}	
	
	public File getCrossdomainFile()
	{
		// Expands two variables in the path, filled from the vhost's name and home path, the first
		// time a vhost is available. If vhost is null, the raw template is used and expansion is
		// tried again on the next call.
		if (!crossdomainResolved && super.vhost != null)
		{
			Map<String, String> variableMap = new HashMap<String, String>();
			variableMap.put(Base64.subSequence(19 + 23, ""), super.vhost.getName());
			variableMap.put(Base64.subSequence(71 - 20, ""), super.vhost.getHomePath());
			crossdomainPath = SystemUtils.expandEnvironmentVariables(crossdomainPath, variableMap);
			crossdomainResolved = true;
		}
		
		File file = new File(crossdomainPath);
		return file;
	}
	
	public void onCrossdomain(long now, IoSession ioSession, IVHost host, IHTTPRequest request, IHTTPResponse response)
	{
		try
		{
			// Reads again when nothing is cached or the cache is older than
			// CROSSDOMAIN_READ_FREQUENCY. Example: a read at 10000 serves the cache up to 15000,
			// and a request at 15001 reads the file again.
			if (crossdomainStr == null || (now-lastCrossdomainRead) > CROSSDOMAIN_READ_FREQUENCY)
			{
				File crossdomainFile = getCrossdomainFile();
				// A missing file leaves both the cache and lastCrossdomainRead unchanged, so the
				// file is checked again on every request until it appears.
				if (crossdomainFile.exists())
				{
					BufferedReader br = null;
					try
					{
						StringBuffer sb = new StringBuffer();
						br = new BufferedReader(new FileReader(crossdomainFile));
	
						String s = null;
						// readLine strips line endings, so each line is re-terminated with a
						// newline. CRLF files therefore come out with LF endings, and a last line
						// without a newline gains one.
						while ((s = br.readLine()) != null)
							sb.append(s + "\n");
						s = sb.toString();
	
						// The cache is replaced only after the whole file has been read. A read
						// error is swallowed, keeps the previous text and still updates
						// lastCrossdomainRead below.
						crossdomainStr = s;
					}
					catch (Exception e)
					{
					}
					finally
					{
						if (br != null)
							try
							{
								br.close();
							}
							catch (Exception e)
							{
							}
					}
					
					lastCrossdomainRead = now;
				}
			}

			// A file never loaded, or one that read as empty, is answered with 404.
			boolean found = true;
			if (crossdomainStr == null)
				found = false;
			else if (crossdomainStr.length() == 0)
				found = false;

			try
			{
				if (found)
				{
					// Sets three response headers before the body is written.
					response.setHeader(Base64.subSequence(11 + 42, ""), "");
					response.setHeader(JSON.replace("", 27 * 27), "");
					response.setHeader(Base64.subSequence(58 + 112, ""), "");

					// The body goes through setResponseBody with the request's byte range, so
					// range requests get a slice of the policy text. getBytes uses the platform
					// default charset.
					setResponseBody(crossdomainStr.getBytes(), ((HTTPStreamerRequest)request).getByteRange(), (HTTPStreamerResponse)response);				
				}
				else
					response.setResponseCode(404);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(JSON.replace("", 5 - -38), e);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.replace("", 50 - 18), e);
		}
	}

	@SuppressWarnings("unchecked")
	public void onPlaylist(long now, IoSession ioSession, IVHost vhost, IHTTPRequest request, IHTTPResponse response, boolean isF4M)
	{
		// Final dispatch at the end of the method: sentResponse means a response was written, and
		// pendingResponse parks the request for a retry. Any break out of handleRequest with
		// neither flag set ends in a 404.
		boolean sentResponse = false;
		boolean pendingResponse = false;
		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo) ioSession.getAttribute(JSON.replace("", 27 * 35));
		
		String fragId = null;
		
		// Collects the DVR stream versions chosen while the stores are checked. The map is later
		// stored in the new DvrSessionInfo, so the session keeps the same versions.
		HashMap<String, String> dvrVersionedStreamNames = new HashMap<String, String>();
		DvrPlaylistRequest dvrPlaylistRequest = null;
		IDvrMbrPlaylistAlignment dvrPlaylistAlignment = null;
		
		String desc = "";
		IHTTPStreamerApplicationContext appContext = null;
		
		HTTPStreamerSanJoseRequestContext httpStreamerRequestContext = new HTTPStreamerSanJoseRequestContext();
		// The request starts as type 10; bootstrap requests switch it to 11 below, the same code
		// onMediaFile uses. Modules see this code through notifyStreamerRequest.
		httpStreamerRequestContext.setRequestType(10);
		httpStreamerRequestContext.setRequest(request);		
		
		// Every "break handleRequest" jumps past all processing straight to the final dispatch,
		// which then chooses between parking the request and sending a 404.
		handleRequest:
		{
		try
		{
			// The original URL comes from a request header. If the header is absent, nothing is
			// processed and the request ends with a 404.
			String origUrl = request.getHeader(Base64.subSequence(41 * 61, ""));
			if (origUrl != null)
			{
				origUrl = HTTPStreamerUtils.urlDecode(origUrl);
				if (origUrl.endsWith(JSON.replace("", 18 - -48)))
					origUrl = origUrl.substring(0, origUrl.length()-1);

				// Mode 1 parses the URL as a playlist request; onMediaFile uses mode 2 for
				// fragments.
				SanJoseStreamingURL streamingURL = new SanJoseStreamingURL(origUrl, 1);
				String appName = streamingURL.getAppName();
				String appInstanceName =  streamingURL.getAppInstanceName();
				String streamName =  streamingURL.getStreamName();
						
				request.getHeader(Base64.subSequence(927 / 215, ""));
				
				String origQueryStr = streamingURL.getQueryStr();
				// The unfiltered query parameters. They decide DVR mode and timed text, and they
				// supply the play and ngrp overrides.
				Map<String, String> origQueryMap =  HTTPUtils.splitQueryStr(origQueryStr);
				
				// stream whose first ABST request is tracked
				String mediaStreamName = null;
				
				// Context string used only in the error log of the outer catch.
				desc = "" + origUrl + JSON.replace("", -12 - 63) + appName + "" + appInstanceName;

				// A null context means the application cannot be resolved; the request is logged
				// and answered with 404.
				appContext = getHTTPStreamerAppContext(vhost, appName, appInstanceName, getAdapterName(), true);
				
				if (appContext == null)
				{
					WMSLoggerFactory.getLogger(logClass).warn(Base64.subSequence(-25 - 48, "") + desc + JSON.replace("", 51 * 11) + appName + "" + appInstanceName);
				}
				else
				{
					IApplicationInstance appInstance = appContext.getAppInstance();
					
					// Binds the application instance to the current thread before the rest of the
					// handling uses it.
					setThreadContext(appInstance);

					// The query string that is put into the playlist placeholders, built from the
					// parameters the application context lets through. The user query is appended
					// later.
					String queryStr =  HTTPUtils.assembleQueryStr(appContext.filterQueryStr(origQueryMap));

					String streamDomainStr = getStreamDomainStr(appInstance, streamName);

					String bitrateStr = null;

					vhost.getHTTPStreamerContext();

					boolean isLive = isLive(appInstance);
					boolean isRepeater = isRepeater(appInstance);
					// DVR mode is decided from the query parameters here, while onMediaFile
					// decides it from the URL path.
					boolean isDvr = isDvr(appInstance, origQueryMap);
					String dvrId = determineDvrId(isDvr, isRepeater);
					
					TimedTextRequest timedTextRequest = createTimedTextRequest(appInstance, origQueryMap);

					// Bootstrap requests carry a fragment identifier. Its session id picks the
					// existing HTTP session, and a positive bitrate becomes bitrateStr, which
					// selects one variant of a multi-bitrate index.
					if (!isF4M)
					{
						httpStreamerRequestContext.setRequestType(11);
						SanJoseFragmentId fragmentId = SanJoseFragmentId.parseURL(origUrl, false);
						if (fragmentId != null)
						{
							fragId = fragmentId.getSessionId();
							if (fragmentId.getBitrate() > 0)
								bitrateStr = fragmentId.getBitrate()+"";
						}
					}
					
					boolean isHTTPOriginOn = appContext.isHTTPOriginOn();
					// Runs only when HTTP origin mode is on, and at most once per 5000 ms, using
					// the timestamp in the base class. Any failure, including an exception inside
					// the check, is turned into a LicensingException. The outer catch logs it and
					// the request ends with 404.
					if (isHTTPOriginOn && (super.lastHTTPOriginLicenseCheck < 0 || (now - super.lastHTTPOriginLicenseCheck) > 5000))
					{
						super.lastHTTPOriginLicenseCheck = now;
						try
						{
							String sinfoN = (String) MediaStreamBase.sinfo.get("");
							
							String fN = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), sinfoN);
							if (fN.indexOf(Base64.subSequence(34 + 124, "")+ RTMPRequestAdapter.fN(ModuleConnect.getN(172)))<0 &&
								fN.indexOf(""+(String) MediaStreamBase.sinfo.get(Base64.subSequence(619 / 102, ""))+""+ RTMPRequestAdapter.fN(ModuleConnect.getN(172)))<0)
								throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
						}
						catch (Exception e)
						{
							throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
						}					
					}
						
					// The result holds the session, which may be null, and whether this call
					// created it. Whether a session is new decides if stored DVR versions and
					// playlist requests are reused.
					HTTPSessionGetResponse getSession = getOrCreateSession(request, this, appContext, fragId, streamDomainStr, isHTTPOriginOn, isDvr, now);
					IHTTPStreamerSession httpStreamerSession =	getSession.httpStreamerSession;
					boolean newSession =	getSession.didCreate;
					
					IHTTPStreamerSanJoseIndex liveIndex = null;
					// First phase: check that the source can serve a playlist at all, before a
					// session is bound or validated. Sources that are not ready mark the request
					// pending so it is retried.
					if (isDvr)
					{
						// A throwaway session is used for name resolution in this phase, so the
						// real session is not changed before validation.
						HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(null, request), appInstance, isRepeater, streamName);
						if (streamNameParts == null || streamNameParts.resolvedName == null)					
							break handleRequest;
							
						int liveStreamContentType = appInstance.getMediaReaderContentType(streamNameParts.streamExt);

						// Content type 2 names an index listing several stream names. Each of them
						// must have a loaded DVR store before any playlist is built.
						if (liveStreamContentType == 2)
						{
							if (doesFileExist(appContext, streamName, streamNameParts.streamExt, streamNameParts.resolvedName, createPhantomSessionIfNeeded(null, request)))
							{
								if (httpStreamerSession != null)
									liveIndex = ((HTTPStreamerSessionSanJose)httpStreamerSession).getIndexLive(appContext, httpStreamerSession, streamName, streamNameParts.streamExt, streamNameParts.resolvedName);
								else
									liveIndex = HTTPStreamerSessionSanJose.createIndexLive(appContext, null, streamName, streamNameParts.streamExt, streamNameParts.resolvedName);							
							}
							else
								break handleRequest;
																		
							// An index without bitrates or stream names cannot describe any
							// variant, so the request ends with 404.
							if (liveIndex == null || liveIndex.getBitrates().isEmpty())
								break handleRequest;
							
							List<String> srcStreamNames = liveIndex.getStreamNames();
							if (srcStreamNames == null || srcStreamNames.isEmpty())
								break handleRequest;

							List<IDvrStreamStore> dvrStores = new ArrayList<IDvrStreamStore>();
							// The loop goes on after a failure so that every variant gets its
							// repeat started and checked. Any variant without a stream manager or
							// without a loaded store marks the whole request pending.
							for(String variantStreamName : srcStreamNames)
							{
								if (isRepeater)
									startDvrRepeat(appContext, MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, variantStreamName));
								
								// Passing true here allows the stream manager to be created. The
								// build phase looks managers up with false.
								IDvrStreamManager streamMgr = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, variantStreamName, true);
								if (streamMgr == null)
								{
									pendingResponse = true;
									continue;
								}
								
								String dvrStreamName = null;
								// For an existing session, the version recorded earlier and its
								// playlist request are reused, so the session keeps reading the
								// same DVR recording.
								if (!newSession)
								{
									DvrSessionInfo dvrInfo = null;
									if (httpStreamerSession != null)
										dvrInfo = httpStreamerSession.getDvrSessionInfo();
									
									if (dvrInfo != null)
									{
										dvrStreamName = dvrInfo.getStreamVersionName(variantStreamName, false);
										
										dvrPlaylistRequest = dvrInfo.getPlaylistRequest();
									}
										
								}
								
								if (dvrStreamName == null)										
								{
									dvrStreamName = determineDvrStreamVersion(dvrVersionedStreamNames, streamMgr, variantStreamName);
								}
								
								IDvrStreamStore dvrStore = streamMgr.getStreamStore(dvrStreamName);
								if (dvrStore == null || !dvrStore.isLoaded())
								{
									pendingResponse = true;
									continue;
								}								
								
								dvrStores.add(dvrStore);
							}
							
							if (pendingResponse)
								break handleRequest;
							
							// A playlist request stored on the session wins; otherwise one is
							// built from the stores and the query. If none can be built, the
							// request is parked.
							if (dvrPlaylistRequest == null)
								dvrPlaylistRequest = super.dvrPlayerAdapter.getDvrPlaylistRequest(appContext, dvrStores, origQueryMap);
							
							if (dvrPlaylistRequest == null)
							{
								pendingResponse = true;
								break handleRequest;
							}
							
							// The alignment is built from the index bitrates and all variant
							// stores. Its id is saved in the session's DvrSessionInfo further
							// down.
							if (dvrPlaylistAlignment == null)
							{
								DvrMbrAlignmentManager alignmentMgr = DvrMbrAlignmentManager.getInstance();
								dvrPlaylistAlignment = alignmentMgr.getDvrMbrPlaylistAlignment(appContext, liveIndex.getBitrates(), dvrStores);
							}
							
							if (!super.dvrPlayerAdapter.isPlaylistReady(dvrStores, dvrPlaylistRequest))
							{
								pendingResponse = true;
								break handleRequest;
							}
							
						}
						else
						{
							// Single-stream DVR. A missing manager or store is retried only for
							// repeaters, whose source may still be connecting; for other sources
							// it gives a 404.
							if (isRepeater)
								startDvrRepeat(appContext, streamNameParts.repeaterName);
							
							String resolvedStreamName = streamNameParts.resolvedName;

							IDvrStreamManager streamMgr = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, resolvedStreamName, true);
							if (streamMgr == null)
							{
								if (isRepeater)
								{
									pendingResponse = true;
								}
								break handleRequest;
							}
							
							String dvrStreamName = null;
							if (!newSession)
							{
								DvrSessionInfo dvrInfo = httpStreamerSession.getDvrSessionInfo();
								if (dvrInfo != null)
								{
									dvrStreamName = dvrInfo.getStreamVersionName(resolvedStreamName, false);
									
									dvrPlaylistRequest = dvrInfo.getPlaylistRequest();
								}
									
							}
							
							if (dvrStreamName == null)										
							{
								dvrStreamName = determineDvrStreamVersion(dvrVersionedStreamNames, streamMgr, resolvedStreamName);
							}
	        	    		
							IDvrStreamStore dvrStore = streamMgr.getStreamStore(dvrStreamName);
							
							if (dvrStore == null || !dvrStore.isLoaded())
							{
								if (isRepeater)
								{
									pendingResponse = true;
								}
								break handleRequest;
							}
							
							if (dvrPlaylistRequest == null)
								dvrPlaylistRequest = super.dvrPlayerAdapter.getDvrPlaylistRequest(appContext, dvrStore, origQueryMap);

							if (!super.dvrPlayerAdapter.isPlaylistReady(dvrStore, dvrPlaylistRequest))
							{
								pendingResponse = true;
								break handleRequest;
							}

						}						
						
					}
					else if (isRepeater && isLive)
					{
						// HTTPStreamer as repeater edge
						MediaStreamMap mediaStreams = appInstance.getStreams();

						HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(null, request), appInstance, isRepeater, streamName);

						if (streamNameParts.resolvedName == null)
							break handleRequest;

						int liveStreamContentType = appInstance.getMediaReaderContentType(streamNameParts.streamExt);
	        	    	
						if (liveStreamContentType == 2)
	        	    	{
							if (httpStreamerSession != null)
								liveIndex = ((HTTPStreamerSessionSanJose)httpStreamerSession).getIndexLive(appContext, httpStreamerSession, streamName, streamNameParts.streamExt, streamNameParts.resolvedName);
							else
								liveIndex = HTTPStreamerSessionSanJose.createIndexLive(appContext, null, streamName, streamNameParts.streamExt, streamNameParts.resolvedName);
							
							if (liveIndex == null)
								break handleRequest;
																
							List<String> srcStreamNames = liveIndex.getStreamNames();
							// As in the DVR loop, every variant is started and checked, and any
							// that is missing or not ready marks the request pending.
							for(String variantStreamName : srcStreamNames)
							{
								if (isRepeater)
									startLiveStreamRepeat(appContext, MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, variantStreamName));
								
		        	    		ILiveStreamPacketizer liveStreamPacketizer = mediaStreams.getLiveStreamPacketizer(variantStreamName, super.liveStreamPacketizer, false);
	        	    			if (liveStreamPacketizer == null)
	        	    			{
									pendingResponse = true;
									continue;
	        	    			}
	        	    			
	        	    			LiveStreamPacketizerSanJose liveStreamPacketizerSanJose = 	(LiveStreamPacketizerSanJose)liveStreamPacketizer;

	        	    			if (!liveStreamPacketizerSanJose.isPlaylistReady())
	        	    			{
	        	    				pendingResponse = true;
									continue;
	        	    			}
							}
							
							if (pendingResponse)
								break handleRequest;
	        	    	}
	        	    	else
	        			{
							if (isRepeater)
								startLiveStreamRepeat(appContext, streamNameParts.repeaterName);
	        	    		
	        	    		ILiveStreamPacketizer liveStreamPacketizer = mediaStreams.getLiveStreamPacketizer(streamNameParts.resolvedName, super.liveStreamPacketizer, false);
	        	    		if (liveStreamPacketizer == null)
	        	    		{
	        	    			pendingResponse = true;
	        	    			break handleRequest;
	        	    		}
	        	    		
	        	    		LiveStreamPacketizerSanJose liveStreamPacketizerSanJose = 	(LiveStreamPacketizerSanJose)liveStreamPacketizer;

	        	    		if (!liveStreamPacketizerSanJose.isPlaylistReady())
							{
								pendingResponse = true;
								break handleRequest;
							}
	        	    		
	        			}
						
					}
					else if (isLive)
					{
						// HTTPStreamer
						MediaStreamMap mediaStreams = appInstance.getStreams();

						HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(null, request), appInstance, isRepeater, streamName);

						if (streamNameParts.resolvedName == null)
							break handleRequest;

						int liveStreamContentType = appInstance.getMediaReaderContentType(streamNameParts.streamExt);
	        	    	
						// For a non-index stream the packetizer must exist and be ready now.
						// Index-based live streams are checked in the build phase.
						if (liveStreamContentType != 2)
	        			{
	        	    		mediaStreamName = streamNameParts.resolvedName;
	        	    		
	        	    		ILiveStreamPacketizer liveStreamPacketizer = mediaStreams.getLiveStreamPacketizer(streamNameParts.resolvedName, super.liveStreamPacketizer, false);
	        	    		if (liveStreamPacketizer == null)
	        	    		{
	        	    			if (isRepeater)
	        	    			{
	        	    				pendingResponse = true;
	        	    			}
	        	    			break handleRequest;
	        	    		}
	        	    		
	        	    		LiveStreamPacketizerSanJose liveStreamPacketizerSanJose = 	(LiveStreamPacketizerSanJose)liveStreamPacketizer;

	        	    		if (!liveStreamPacketizerSanJose.isPlaylistReady())
							{
								pendingResponse = true;
								break handleRequest;
							}
	        	    		
	        			}
						
					}
					
					// Second phase: the name is resolved again, this time with the real session
					// when one exists. A null resolved name skips straight to the 404.
					HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpStreamerSession, request), appInstance, isRepeater, streamName);
					if (streamNameParts.resolvedName != null)
					{
						// Without a real session nothing can be validated or bound, so the request
						// is logged and answered with 404.
						if (httpStreamerSession == null)
						{
							WMSLoggerFactory.getLogger(logClass).warn(JSON.replace("", 35 * 33) + origUrl + JSON.replace("", 82 + 45) + appName + "" + appInstanceName);
							break handleRequest;
						}
						
						// Only a new session records the resolved name and extension; existing
						// sessions keep their values.
						if (newSession)
						{
							httpStreamerSession.setStreamExt(streamNameParts.streamExt);
							httpStreamerSession.setStreamName(streamNameParts.resolvedName);
						}
							
						// DVR info is attached when the session is new or has none yet. It carries
						// the versions chosen in phase one, the playlist request and the alignment
						// id, so fragment requests later reuse them.
						if (isDvr && httpStreamerSession != null && (newSession || httpStreamerSession.getDvrSessionInfo() == null))
						{
							String alignmentId = null;
							if (dvrPlaylistAlignment != null)
							{
								alignmentId = dvrPlaylistAlignment.getId();
							}
							
							httpStreamerSession.setDvrSessionInfo(new DvrSessionInfo(appInstance, dvrId, dvrVersionedStreamNames, dvrPlaylistRequest, alignmentId));
						}
						
						// The session id is added to the query map after queryStr was assembled,
						// so it does not appear in queryStr.
						origQueryMap.put(JSON.replace("", 635 / 140), httpStreamerSession.getSessionId());
						
		    			if (httpStreamerSession != null)
		    				httpStreamerSession.addHTTPSessionToTCPSession(rtmpSessionInfo, appContext);
		    	
						boolean isValid = false;
						boolean validated = false;
						if (httpStreamerSession != null)
						{
							// Two outcomes: not validated is logged and answered with 403;
							// validated but inactive is answered with 403 without a log.
							HTTPStreamerSessionValid valid = markSessionValid(appInstance, streamNameParts.resolvedName, streamNameParts.streamExt, origQueryStr, JSON.replace("", 9 * 45), httpStreamerSession, request.getRemoteAddr(), now, isDvr, isLive);
							validated = valid.isValidated;
							isValid = valid.isActive;
						}
						
						if (!validated)
						{
							WMSLoggerFactory.getLogger(logClass).warn(JSON.replace("", 49 * 43));
							response.setResponseCode(403);
							setHTTPResponseHeader4xx(response, appContext);
							sentResponse = true;
						}
						else if (!isValid)
						{
							response.setResponseCode(403);
							setHTTPResponseHeader4xx(response, appContext);
							sentResponse = true;
						}
						else
						{
							// The create notification fires once per session, because the flag is
							// cleared when it is read.
							if (httpStreamerSession.getAndClearNotifyCreate())
								notifySessionCreate(httpStreamerSession, appInstance);
							
							// Modules are notified before the accept, redirect and domain checks
							// are read, so any change a module makes during the notification takes
							// effect on this request.
							notifyStreamerRequest((HTTPStreamerSessionSanJose)httpStreamerSession, appInstance, httpStreamerRequestContext);

							if (!httpStreamerSession.isAcceptSession())
							{
								response.setResponseCode(403);
								setHTTPResponseHeader4xx(response, appContext);
								sentResponse = true;
							}
							else if (httpStreamerSession.isRedirectSession())
							{
								WMSLoggerFactory.getLogger(logClass).info(JSON.replace("", 55 * 29) + origUrl + Base64.subSequence(31 * 53, "") + httpStreamerSession.getSessionId()+ JSON.replace("", 23 - 36) +httpStreamerSession.getRedirectSessionURL());
								httpStreamerSession.doSessionRedirect(response);
								sentResponse = true;
							}
							else if (!httpStreamerSession.isValidStreamDomainStr(streamDomainStr) && appContext.isStreamDomainProtectionActive())
							{
								response.setResponseCode(403);
								setHTTPResponseHeader4xx(response, appContext);
								sentResponse = true;
							}
							else
							{
								// Query text stored on the session by the user is appended to the
								// playlist query string.
								String queryAppend = httpStreamerSession.getUserQueryStr();
								if (queryAppend != null)
								{
									if (queryStr.length() > 0)
										queryStr += "";
									
									queryStr += queryAppend;
								}

								// The defaults 0, -1 and -1 apply only without a session; with a
								// session, its stored values are the starting point.
								long playStart = httpStreamerSession == null ? 0L : httpStreamerSession.getPlayStart();
								long playDuration = httpStreamerSession == null ? -1L : httpStreamerSession.getPlayDuration();
								long playSeek = httpStreamerSession == null ? -1L : httpStreamerSession.getPlaySeek();
								String ngrp = httpStreamerSession == null ? null : httpStreamerSession.getVODTranscodeNGRP();

								// A query parameter overrides the session value. A value that does
								// not parse as a long is ignored and the earlier value stays; for
								// example, a start value of abc keeps the session's playStart.
								String ngrpParam = origQueryMap.get(ngrpQueryParameter);
								if (ngrpParam != null)
									ngrp = ngrpParam;

								String playStartParam = origQueryMap.get(playStartQueryParameter);
								if (playStartParam != null)
								{
									try
									{
										playStart = Long.parseLong(playStartParam);
									}
									catch (Exception e)
									{
									}
								}

								String playDurationParam = origQueryMap.get(playDurationQueryParameter);
								if (playDurationParam != null)
								{
									try
									{
										playDuration = Long.parseLong(playDurationParam);
									}
									catch (Exception e)
									{
									}
								}

								String playSeekParam = origQueryMap.get(playSeekQueryParameter);
								if (playSeekParam != null)
								{
									try
									{
										playSeek = Long.parseLong(playSeekParam);
									}
									catch (Exception e)
									{
									}
								}

								String playlistData = null;
								byte[] playlistDataBin = null;
								// -1 and null mean the bootstrap-version and chunk-range headers
								// are left out. They are filled only when fragment request error
								// debugging is enabled.
								int abstVersion = -1;
								long[] ucandInfo = null;
			    	    	
								// Build phase: DVR playlists are produced from the stores checked
								// in phase one, with the versions looked up again from the
								// session.
								if (isDvr)
								{
									int liveStreamContentType = appInstance.getMediaReaderContentType(streamNameParts.streamExt);
									
									if (liveStreamContentType == 2)
			        	    		{
			        	    			// The index file must still exist on disk; otherwise the
			        	    			// request ends with 404.
			        	    			if (!doesFileExist(appContext, streamName, streamNameParts.streamExt, streamNameParts.resolvedName, httpStreamerSession))
										{
			        	    				break handleRequest;
			        	    			}
									
										if (httpStreamerSession != null)
										{
											liveIndex = ((HTTPStreamerSessionSanJose)httpStreamerSession).getIndexLive(appContext, httpStreamerSession, streamName, streamNameParts.streamExt, streamNameParts.resolvedName);
											if (liveIndex == null)
												break handleRequest;
										
											List<String> srcStreamNames = liveIndex.getStreamNames();
											// Every variant name becomes an allowed stream domain
											// for the session. Repeater streams are locked through
											// the DVR packetizer and repeater.
											httpStreamerSession.addStreamDomainStrs(srcStreamNames);
										
											if (isRepeater)
												httpStreamerSession.lockRepeaterStreams(srcStreamNames, super.dvrPacketizer, super.dvrRepeater, appContext.getStreamTypeStr());
										}
										
										// Multi-bitrate manifest. Every variant needs a manager
										// and a loaded store. For repeaters a missing one parks
										// the request; for other sources it is logged and gives a
										// 404.
										if (isF4M)
										{	
	    				    				DvrSessionInfo dvrSessionInfo = httpStreamerSession.getDvrSessionInfo();
											if (dvrSessionInfo != null)
											{
												dvrPlaylistRequest = dvrSessionInfo.getPlaylistRequest();
											}
		        	    		
											boolean isReady = true;
											
				    		   		    	List<IDvrStreamStore> dvrStores = new ArrayList<IDvrStreamStore>();
											
											List<String> srcStreamNames = liveIndex.getStreamNames();
											for(String variantStreamName : srcStreamNames)
				        	    			{
												String	dvrStreamName = null;
												// Passing false means the manager is only looked up
												// here, not created; phase one already created it.
												IDvrStreamManager streamMgr = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, variantStreamName, false);
												if (streamMgr == null)
												{
													isReady = false;
													if (isRepeater)
													{
														pendingResponse = true;
														continue;
													}
													WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.subSequence(29 * 61, ""), JSON.replace("", 6 + 75), origUrl, variantStreamName));
													continue;
					    				    	}
												
												// Reuses the version stored on the session for this
												// variant, so the manifest matches the recording
												// chosen when the session started.
												dvrStreamName = getOrDetermineDvrStreamVersion(streamMgr, httpStreamerSession, variantStreamName);
												
												IDvrStreamStore dvrStore = streamMgr.getStreamStore(dvrStreamName);
												if (dvrStore == null || !dvrStore.isLoaded())
												{
													isReady = false;
													if (isRepeater)
													{
														pendingResponse = true;
														continue;
													}
													WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.replace("", 9 * 59), JSON.replace("", 39 * 35), origUrl, variantStreamName, dvrStreamName));
													continue;
				    		   		    	}
				    		   		    	
				    		   		    	dvrStores.add(dvrStore);
				    					}

				    					if (!isReady)
										{
											break handleRequest;
										}
				    					
				    					if (dvrPlaylistRequest == null)
											dvrPlaylistRequest = super.dvrPlayerAdapter.getDvrPlaylistRequest(appContext, dvrStores, origQueryMap);
				    					
				    					// Stores that are present but whose playlist is not ready
				    					// yet park the request, even for non-repeaters.
				    					if (!super.dvrPlayerAdapter.isPlaylistReady(dvrStores, dvrPlaylistRequest))
										{
											isReady = false;
											pendingResponse = true;
										}										
				    					
				    					if (!isReady)
										{
				    						break handleRequest;
										}
				    					
										// The manifest covers all variants, uses the alignment
										// from phase one and is built from the session's DVR info.
										playlistData = ((DvrPlayerAdapterSanJose)super.dvrPlayerAdapter).getMultibitratePlaylistF4M(appContext, origUrl, appInstance, dvrSessionInfo, streamNameParts.resolvedName, liveIndex, dvrPlaylistRequest, dvrPlaylistAlignment);
										
										if (playlistData == null)
											break handleRequest;
									}
									else
									{
										// A bootstrap covers one variant, chosen by mapping
										// bitrateStr to a stream name. When no name matches, no
										// data is produced, which ends in a 404, or in parking for
										// repeaters.
										String realStreamName = liveIndex.bitrateStrToStreamName(bitrateStr);
										if (realStreamName != null)
										{
											String dvrStreamName = null;
											IDvrStreamManager streamMgr = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, realStreamName, false);
											if (streamMgr == null)
											{
												if (isRepeater)
												{
													pendingResponse = true;
													break handleRequest;
												}
												WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.subSequence(95 - 80, ""), Base64.subSequence(9 * 61, "") , origUrl, realStreamName));
												break handleRequest;
				    		   		    	}
						
											dvrStreamName = getOrDetermineDvrStreamVersion(streamMgr, httpStreamerSession, realStreamName);
											IDvrStreamStore dvrStore = streamMgr.getStreamStore(dvrStreamName);
											if (dvrStore == null || !dvrStore.isLoaded())
											{
												if (isRepeater)
												{
													pendingResponse = true;
													break handleRequest;
												}
												WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.subSequence(685 / 217, ""), Base64.subSequence(710 / 209, "") , origUrl, realStreamName, dvrStreamName));
	
												break handleRequest;
				    		   		    	}
	        	    						
	        	    		    			playlistDataBin = ((DvrPlayerAdapterSanJose)super.dvrPlayerAdapter).getMultiBitratePlaylistAbst(appContext, dvrStore, dvrPlaylistRequest, dvrPlaylistAlignment);
										}
									}

			        	    	}
			        	    	else
			        			{
			        	    		// Single-stream DVR: the same checks as phase one, then a text
			        	    		// manifest or a binary bootstrap from the single store.
			        	    		String resolvedStreamName = streamNameParts.resolvedName;

			        	    		String dvrStreamName = null;
			        	    		IDvrStreamManager streamMgr = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, resolvedStreamName, false);
									if (streamMgr == null)
									{
										if (isRepeater)
										{
											pendingResponse = true;
											break handleRequest;
		        	    		    	}
										WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.replace("", 898 / 161), Base64.subSequence(-60 - 60, ""), origUrl, resolvedStreamName));
										break handleRequest;
			        	    		}
        	    			
									dvrStreamName = getOrDetermineDvrStreamVersion(streamMgr, httpStreamerSession, resolvedStreamName);

        	    					IDvrStreamStore dvrStore = streamMgr.getStreamStore(dvrStreamName);
									if (dvrStore == null || !dvrStore.isLoaded())
									{
										if (isRepeater)
										{
											pendingResponse = true;
											break handleRequest;
		        	    		    	}
										WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.replace("", 49 - 55), JSON.replace("", -34 - -54) , origUrl, resolvedStreamName, dvrStreamName));
										
										break handleRequest;
			        	    		}
        	    		
									if (dvrPlaylistRequest == null)
										dvrPlaylistRequest = super.dvrPlayerAdapter.getDvrPlaylistRequest(appContext, dvrStore, origQueryMap);
									
									if (!super.dvrPlayerAdapter.isPlaylistReady(dvrStore, dvrPlaylistRequest))
									{
										pendingResponse = true;
										break handleRequest;
									}
									
			        	    		if (isF4M)
			        	    		{
			        	    			playlistData = ((DvrPlayerAdapterSanJose)super.dvrPlayerAdapter).getPlaylistF4M(appContext, dvrStore, dvrPlaylistRequest);
										if (playlistData == null)
											break handleRequest;
			        	    		}
			        	    		else
			        	    		{
				        	    		playlistDataBin = ((DvrPlayerAdapterSanJose)super.dvrPlayerAdapter).getPlaylistAbst(appContext, dvrStore, dvrPlaylistRequest);
	        	    					if (playlistDataBin == null)
											break handleRequest;
			        	    		}
			        			}										
								}
								else if (isLive)
								{
									MediaStreamMap mediaStreams = appInstance.getStreams();
									// Index-based live: the index's variant names are registered
									// as allowed stream domains, and for repeaters they are
									// locked, before any data is built.
									if (appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
									{
										// variant live streaming based on mediaset file
										IHTTPStreamerSanJoseIndex variantIndex = ((HTTPStreamerSessionSanJose)httpStreamerSession).getIndexLive(appContext, httpStreamerSession, streamName, streamNameParts.streamExt, streamNameParts.resolvedName);
										if (variantIndex == null)
											break handleRequest;

										if (httpStreamerSession != null)
										{
											List<String> srcStreamNames = variantIndex.getStreamNames();
											httpStreamerSession.addStreamDomainStrs(srcStreamNames);

											if (isRepeater)
												httpStreamerSession.lockRepeaterStreams(srcStreamNames, super.liveStreamPacketizer, super.liveStreamRepeater, appContext.getStreamTypeStr());
										}

										if (isF4M)
										{
											// Multi-bitrate live manifest. Every variant
											// packetizer must exist and have a playlist ready; one
											// missing or unready packetizer blocks the whole
											// manifest.
											Map<String, LiveStreamPacketizerSanJose> packetizers = new HashMap<String, LiveStreamPacketizerSanJose>();
											List<String> readyStreamNames = new ArrayList<String>();
											boolean isReady = true;

											List<String> srcStreamNames = variantIndex.getStreamNames();
											for(String variantStreamName : srcStreamNames)
											{
												ILiveStreamPacketizer liveStreamPacketizer = mediaStreams.getLiveStreamPacketizer(variantStreamName, super.liveStreamPacketizer, false);
												if (liveStreamPacketizer == null)
												{
													isReady = false;
													if (isRepeater)
													{
														pendingResponse = true;
														continue;
													}
													WMSLoggerFactory.getLogger(logClass).warn(Base64.subSequence(53 * 47, "") + origUrl + JSON.replace("", 61 - -37) + streamNameParts.resolvedName);
													continue;
												}

												LiveStreamPacketizerSanJose liveStreamPacketizerSanJose = (LiveStreamPacketizerSanJose)liveStreamPacketizer;
												if (!liveStreamPacketizerSanJose.isPlaylistReady())
												{
													isReady = false;
													pendingResponse = true;
													continue;
												}

												packetizers.put(variantStreamName, liveStreamPacketizerSanJose);
												readyStreamNames.add(variantStreamName);
											}

											if (!isReady)
												break handleRequest;

											playlistData = LiveStreamPacketizerSanJose.getMultibitratePlaylistF4M(streamNameParts.resolvedName, variantIndex, readyStreamNames, packetizers);
										}
										else
										{
											// One variant's bootstrap. The session's first request
											// for a stream gets the start data and later requests
											// get the full data. The debug range and version are
											// read under the same packetizer lock, so they match
											// the data that is returned.
											String realStreamName = variantIndex.bitrateStrToStreamName(bitrateStr);
											if (realStreamName != null)
											{
												mediaStreamName = realStreamName;
												ILiveStreamPacketizer liveStreamPacketizer = mediaStreams.getLiveStreamPacketizer(realStreamName, super.liveStreamPacketizer, false);
												if (liveStreamPacketizer == null)
												{
													if (isRepeater)
													{
														pendingResponse = true;
														break handleRequest;
													}
													WMSLoggerFactory.getLogger(logClass).warn(Base64.subSequence(841 / 166, "") + origUrl + Base64.subSequence(74 + 13, "") + streamNameParts.resolvedName);
													break handleRequest;
												}

												LiveStreamPacketizerSanJose liveStreamPacketizerSanJose = (LiveStreamPacketizerSanJose)liveStreamPacketizer;
												Object lock = liveStreamPacketizerSanJose.getLock();
												boolean firstABSTRequest = ((HTTPStreamerSessionSanJose)httpStreamerSession).isFirstABSTRequest(mediaStreamName);
												synchronized(lock)
												{
													playlistDataBin = firstABSTRequest ? liveStreamPacketizerSanJose.getABSTStartData() : liveStreamPacketizerSanJose.getABSTFullData();
													if (((HTTPStreamerApplicationContextSanJoseStreamer)appContext).isSanjoseDebugFragmentRequestErrors())
													{
														ucandInfo = liveStreamPacketizerSanJose.getChunkRange();
														abstVersion = liveStreamPacketizerSanJose.getABSTBoostrapVersion();
													}
												}
											}
										}
									}
									else
									{
										// Single live stream: the packetizer's text playlist, or
										// its bootstrap data chosen by the same first-request
										// rule.
										mediaStreamName = streamNameParts.resolvedName;
										ILiveStreamPacketizer liveStreamPacketizer = mediaStreams.getLiveStreamPacketizer(streamNameParts.resolvedName, super.liveStreamPacketizer, false);
										if (liveStreamPacketizer == null)
										{
											if (isRepeater)
											{
												pendingResponse = true;
												break handleRequest;
											}
											WMSLoggerFactory.getLogger(logClass).warn(JSON.replace("", 36 - 21) + origUrl + Base64.subSequence(194 / 38, "") + streamNameParts.resolvedName);
											break handleRequest;
										}

										LiveStreamPacketizerSanJose liveStreamPacketizerSanJose = (LiveStreamPacketizerSanJose)liveStreamPacketizer;
										if (!liveStreamPacketizerSanJose.isPlaylistReady())
										{
											pendingResponse = true;
											break handleRequest;
										}

										if (isF4M)
										{
											playlistData = liveStreamPacketizerSanJose.getPlaylistStr();
										}
										else
										{
											Object lock = liveStreamPacketizerSanJose.getLock();
											boolean firstABSTRequest = ((HTTPStreamerSessionSanJose)httpStreamerSession).isFirstABSTRequest(mediaStreamName);
											synchronized(lock)
											{
												playlistDataBin = firstABSTRequest ? liveStreamPacketizerSanJose.getABSTStartData() : liveStreamPacketizerSanJose.getABSTFullData();
												if (((HTTPStreamerApplicationContextSanJoseStreamer)appContext).isSanjoseDebugFragmentRequestErrors())
												{
													ucandInfo = liveStreamPacketizerSanJose.getChunkRange();
													abstVersion = liveStreamPacketizerSanJose.getABSTBoostrapVersion();
												}
											}
										}
									}
								}
								else
								{
									// VOD: the index is built for the play window, captions and
									// NGRP chosen above. It gives a text playlist, or a bootstrap
									// for the requested bitrate.
									if (!doesFileExist(appContext, streamName, streamNameParts.streamExt, streamNameParts.resolvedName, httpStreamerSession))
										break handleRequest;

									IHTTPStreamerSanJoseIndex vodIndex = ((HTTPStreamerSessionSanJose)httpStreamerSession).getIndex(appContext, httpStreamerSession, streamName, streamNameParts.streamExt, streamNameParts.resolvedName, playStart, playDuration, playSeek, timedTextRequest, ngrp);
									if (vodIndex == null)
										break handleRequest;

									if (isF4M)
										playlistData = vodIndex.getPlaylistStr();
									else
										playlistDataBin = vodIndex.getABSTData(bitrateStr);
								}

								// fill in the query string, session id and token placeholders of the playlist
								if (playlistData != null)
								{
									// The query string is escaped before it goes into the text
									// placeholder. When the query is empty, the replacement is
									// empty too.
									String escapedQueryStr = queryStr.replace("", Base64.subSequence(5 - 19, ""));
									String withQuery = playlistData.replace(Base64.subSequence(63 * 25, ""), escapedQueryStr.length() > 0 ? "" + escapedQueryStr : "");
									String withEncodedQuery;
									if (queryStr.length() > 0)
									{
										// The query's bytes in the named charset are
										// Base64-encoded with option 8, and a separate placeholder
										// is filled with a prefix plus the encoded text. When
										// there is no query, that placeholder is simply removed.
										String encodedQueryStr = Base64.encodeBytes(queryStr.getBytes(JSON.replace("", 41 * 13)), 8).replace("", "").replace("", "");
										withEncodedQuery = withQuery.replace(JSON.replace("", 80 + 115), JSON.replace("", 34 - 11) + encodedQueryStr);
									}
									else
									{
										withEncodedQuery = withQuery.replace(Base64.subSequence(105 - 14, ""), "");
									}

									String withSessionId;
									// In HTTP origin mode the session-id placeholder gets a fixed
									// replacement instead of the session's own id.
									if (isHTTPOriginOn)
										withSessionId = withEncodedQuery.replace(Base64.subSequence(466 / 102, ""), "");
									else
										withSessionId = withEncodedQuery.replace(Base64.subSequence(90 + 98, ""), httpStreamerSession.getSessionId());

									// The security token is inserted only when getTokenBase64
									// returns one; otherwise the placeholder is replaced without
									// it.
									String tokenBase64 = ModuleCoreSecurity.getTokenBase64(appInstance, request);
									playlistData = withSessionId.replace(Base64.subSequence(922 / 201, ""), tokenBase64 != null ? JSON.replace("", -8 - 19) + tokenBase64 : "");
								}

								// A text playlist is converted to bytes here, so a single path
								// below writes either kind. The content type depends on whether
								// the data started as text.
								String contentType;
								if (playlistData != null)
								{
									playlistDataBin = playlistData.getBytes();
									contentType = JSON.replace("", 88 + 125);
								}
								else
									contentType = Base64.subSequence(53 * 41, "");

								// No data: repeaters park the request for a retry, and everything
								// else falls through to the 404.
								if (playlistDataBin == null)
								{
									if (isRepeater)
									{
										pendingResponse = true;
									}
								}				        	    
								else
								{
									// Headers set by the user on the session come first, then
									// content type, the application's playlist cache control and
									// the date.
									if (httpStreamerSession != null)
										httpStreamerSession.addUserHTTPHeaders(response);
									
									response.setHeader(Base64.subSequence(53 * 29, ""), contentType);
									response.setHeader(JSON.replace("", 107 + 76), ((HTTPStreamerApplicationContextSanJoseStreamer)appContext).getCacheControlPlaylist());
									response.setHeader(Base64.subSequence(13 - 39, ""), getHTTPDate());
									
									// Debug headers are set only when the debug snapshot above
									// filled them.
									if (abstVersion >= 0)
										response.setHeader(JSON.replace("", 59 * 9), abstVersion+"");

									if (ucandInfo != null)
										response.setHeader(JSON.replace("", 274 / 75), ucandInfo[0] + "" + ucandInfo[1]);

									// Writes the body, honouring any byte range requested.
									setResponseBody(playlistDataBin, ((HTTPStreamerRequest)request).getByteRange(), (HTTPStreamerResponse)response);				
									sentResponse = true;

									// After a bootstrap is sent, the stream is recorded, so the
									// session's next bootstrap request gets the full data instead
									// of the start data.
									if (!isF4M && mediaStreamName != null)
									{
										((HTTPStreamerSessionSanJose)httpStreamerSession).addFirstABSTRequest(mediaStreamName);
									}

									// Counts the body bytes plus the header size as one outgoing
									// message for the session.
									if (playlistDataBin != null && httpStreamerSession != null)
										httpStreamerSession.getIOPerformanceCounter().incrementMessagesOut(playlistDataBin.length+response.getHeaderSize(), 1);
								}

							}
						}
					}						
				}
			}
		}
		catch (Exception e)
		{
			// The context string desc shows which URL and application failed. After this, the
			// request falls to the final dispatch.
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.subSequence(27 * 45, ""), Base64.subSequence(348 / 98, ""), desc), e);
		}
		}
			
		// Final dispatch. A pending request is parked on the connection, and the next type-3
		// service call replays it. Otherwise the answer is 404 with 4xx headers, even when
		// appContext is still null.
		if (!sentResponse)
		{
			if (pendingResponse)
			{
				rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest)request).getRTMPRequest());
			}
			else
			{
				response.setResponseCode(404);
				setHTTPResponseHeader4xx(response, appContext);	
			}
		}
	}
	
	@SuppressWarnings("unchecked")
	public void onMediaFile(long now, IoSession ioSession, IVHost vhost, IHTTPRequest request, IHTTPResponse response)
	{
		boolean sentResponse = false;
		boolean pendingResponse = false;
		
		IDvrMbrPlaylistAlignment dvrPlaylistAlignment = null;
		
		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo) ioSession.getAttribute(Base64.subSequence(41 + 100, ""));
		
		HashMap<String, String> dvrVersionedStreamNames = new HashMap<String, String>();
		
		// Stays empty when the fragment carries no positive bitrate; onPlaylist starts the same
		// variable at null.
		String bitrateStr = "";
		IHTTPStreamerApplicationContext appContext = null;
		
		HTTPStreamerSanJoseRequestContext httpStreamerRequestContext = new HTTPStreamerSanJoseRequestContext();
		// Fragment requests report type 11 to modules, the same code as bootstrap requests.
		httpStreamerRequestContext.setRequestType(11);
		httpStreamerRequestContext.setRequest(request);
		
		handleRequest:
		{
		try
		{
			String url = request.getHeader(Base64.subSequence(121 - 87, ""));
			if (url != null)
			{
				url = HTTPStreamerUtils.urlDecode(url);
				if (debugLog)
				{
					WMSLoggerFactory.getLogger(logClass).info(Base64.subSequence(22 + 48, "") + url);
				}			
				
				// Mode 2 parses the URL as a fragment request rather than a playlist.
				SanJoseStreamingURL streamingURL = new SanJoseStreamingURL(url, 2);
				String appName = streamingURL.getAppName();
				String appInstanceName =  streamingURL.getAppInstanceName();
				String streamName =  streamingURL.getStreamName();				
				
				String requestQueryStr = streamingURL.getQueryStr();
				Map<String, String> origQueryMap =  HTTPUtils.splitQueryStr(requestQueryStr);
				
				appContext = getHTTPStreamerAppContext(vhost, appName, appInstanceName, getAdapterName(), true);
				if (appContext == null)
				{
					WMSLoggerFactory.getLogger(logClass).warn(JSON.replace("", 354 / 105) + url + Base64.subSequence(-23 - -11, "") + appName + "" + appInstanceName);
				}
				else
				{
					IApplicationInstance appInstance = appContext.getAppInstance();
					
					setThreadContext(appInstance);

					String streamDomainStr = getStreamDomainStr(appInstance, streamName);
					
					boolean isLive = isLive(appInstance);
					boolean isRepeater = isRepeater(appInstance);
					// DVR mode is taken from the URL path, unlike onPlaylist, which takes it from
					// the query.
					boolean isDvr = isDvrPath(url);
					String dvrId = determineDvrId(isDvr, isRepeater);
					
					TimedTextRequest timedTextRequest = createTimedTextRequest(appInstance, origQueryMap);

					// Parsed in fragment mode, it gives the session id, bitrate, fragment number,
					// play window and an extra query part.
					SanJoseFragmentId streamingFragmentId = SanJoseFragmentId.parseURL(url, true);
					
					String fragId = streamingFragmentId.getSessionId();
					if (streamingFragmentId.getBitrate() > 0)
						bitrateStr = streamingFragmentId.getBitrate() + "";
					
					// The fragment's own query part is appended to the request query, so session
					// validation sees both.
					String streamingFragmentIdQuery = streamingFragmentId.getQueryStr();
					if (streamingFragmentIdQuery.length() > 0)
					{
						if (requestQueryStr.length() > 0)
							requestQueryStr += "";
						
						requestQueryStr += streamingFragmentIdQuery;
					}
					
					boolean isHTTPOriginOn = appContext.isHTTPOriginOn();
					if (isHTTPOriginOn && (super.lastHTTPOriginLicenseCheck<0 || (now - super.lastHTTPOriginLicenseCheck) > 5000))
					{
						super.lastHTTPOriginLicenseCheck = now;
						try
						{
							String sinfoN = (String) MediaStreamBase.sinfo.get("");
							
							String fN = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), sinfoN);
							if (fN.indexOf(Base64.subSequence(500 / 141, "")+ RTMPRequestAdapter.fN(ModuleConnect.getN(172)))<0 &&
								fN.indexOf(""+(String) MediaStreamBase.sinfo.get(JSON.replace("", 56 - 54))+""+ RTMPRequestAdapter.fN(ModuleConnect.getN(172)))<0)
								throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
						}
						catch (Exception e)
						{
							throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
						}					
					}
						
					// Same session lookup as for playlists, keyed by the fragment's session id.
					HTTPSessionGetResponse getSession = getOrCreateSession(request, this, appContext, fragId, streamDomainStr, isHTTPOriginOn, isDvr, now);
					IHTTPStreamerSession httpStreamerSession =	getSession.httpStreamerSession;
					boolean newSession =	getSession.didCreate;

					// Uses the real session when there is one, otherwise a throwaway one, to
					// resolve the stream name.
					HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpStreamerSession, request), appInstance, isRepeater, streamName);
					if (streamNameParts.resolvedName != null)
					{
						if (newSession)
						{
							httpStreamerSession.setStreamExt(streamNameParts.streamExt);
							httpStreamerSession.setStreamName(streamNameParts.resolvedName);
						}

						// A fresh DvrSessionInfo holds only the application and DVR id. Version
						// mappings and the alignment id are added lazily below as fragments are
						// requested.
						if (isDvr && httpStreamerSession != null && (newSession || httpStreamerSession.getDvrSessionInfo() == null))
						{
							httpStreamerSession.setDvrSessionInfo(new DvrSessionInfo(appInstance, dvrId));
						}
		    			
						boolean isValid = false;
						boolean validated = false;
						int sessionType = 0;
						if (httpStreamerSession != null)
						{
							HTTPStreamerSessionValid valid = markSessionValid(appInstance, streamNameParts.resolvedName, streamNameParts.streamExt, requestQueryStr, Base64.subSequence(656 / 174, ""), httpStreamerSession, request.getRemoteAddr(), now, isDvr, isLive);
							validated = valid.isValidated;
							isValid = valid.isActive;
							// The session's stored type is read here. 0 means not yet known and is
							// replaced by determineSessionType(isLive, isDvr) further down.
							sessionType = httpStreamerSession.getSessionType();
			    		
							httpStreamerSession.addHTTPSessionToTCPSession(rtmpSessionInfo, appContext);
						}
						
						if (!validated)
						{
							WMSLoggerFactory.getLogger(logClass).warn(JSON.replace("", 80 + 124));
							response.setResponseCode(403);
							setHTTPResponseHeader4xx(response, appContext);
							sentResponse = true;
						}
						else if (!isValid)
						{
							response.setResponseCode(403);
							setHTTPResponseHeader4xx(response, appContext);
							sentResponse = true;
						}
						else
						{
							if (httpStreamerSession.getAndClearNotifyCreate())
								notifySessionCreate(httpStreamerSession, appInstance);
							
							notifyStreamerRequest((HTTPStreamerSessionSanJose)httpStreamerSession, appInstance, httpStreamerRequestContext);
							
							// Unlike onPlaylist, the domain check runs before the accept and
							// redirect checks.
							if (!httpStreamerSession.isValidStreamDomainStr(streamDomainStr) && appContext.isStreamDomainProtectionActive())
							{
								response.setResponseCode(403);
								setHTTPResponseHeader4xx(response, appContext);
								sentResponse = true;
							}
							else if (isValid)
							{
								if (httpStreamerSession != null && !httpStreamerSession.isAcceptSession())
								{
									response.setResponseCode(403);
									setHTTPResponseHeader4xx(response, appContext);
									sentResponse = true;
								}
								else if (httpStreamerSession.isRedirectSession())
								{
									WMSLoggerFactory.getLogger(logClass).info(Base64.subSequence(75 - 33, "") + url + JSON.replace("", 31 + 64) + httpStreamerSession.getSessionId() + Base64.subSequence(3 + 87, "") + httpStreamerSession.getRedirectSessionURL());
									httpStreamerSession.doSessionRedirect(response);
									sentResponse = true;
								}
								else
								{					
									// The play window and NGRP come from the fragment URL, not
									// from the session.
									long playStart = streamingFragmentId.getPlayStart();
									long playDuration = streamingFragmentId.getPlayDuration();
									long playSeek = streamingFragmentId.getPlaySeek();
									String ngrp = streamingFragmentId.getVODTranscodeNGRP();
									
									int qLast = url.lastIndexOf("");
									if (qLast >= 0)
									{
										String fragmentPart = url.substring(qLast + 1);
										int fragmentQmark = fragmentPart.indexOf("");
										if (fragmentQmark >= 0)
											fragmentPart.substring(0, fragmentQmark);

										// Type 3 takes the DVR branch, type 2 the index branch and
										// any other value the live packetizer branch.
										if (sessionType == 0)
											sessionType = determineSessionType(isLive, isDvr);

										LiveStreamPacketizerSanJoseChunk liveStreamChunk = null;
										long[] ucandInfo = null;

										if (sessionType == 3)
										{
											DvrSessionInfo dvrInfo = null;
											if (httpStreamerSession != null)
												dvrInfo = httpStreamerSession.getDvrSessionInfo();
				    						
				    						String realStreamName = null;
				    						if (appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
				    						{
												// variant live streaming based on mediaset file
												IHTTPStreamerSanJoseIndex liveIndex = ((HTTPStreamerSessionSanJose)httpStreamerSession).getIndexLive(appContext, httpStreamerSession, streamName, streamNameParts.streamExt, streamNameParts.resolvedName);
												if (liveIndex == null)
													break handleRequest;
												
												// The alignment id stored on the session is reused.
												// If none is stored, it is derived from the variant
												// stores; if no alignment exists under that id, one
												// is created and its id saved, so later fragments of
												// the session share it.
												if (dvrInfo != null)
												{
													String alignmentId = dvrInfo.getPlaylistAlignmentId();
													DvrMbrAlignmentManager alignmentMgr = DvrMbrAlignmentManager.getInstance();
													if (alignmentMgr != null)
													{
														if (alignmentId == null)
														{
															// use the ID value 
															alignmentId = alignmentMgr.determineId(getDvrStores(appInstance, dvrId, httpStreamerSession, liveIndex.getStreamNames()));
															dvrInfo.setPlaylistAlignmentId(alignmentId);
														}
														
														dvrPlaylistAlignment = alignmentMgr.getDvrMbrPlaylistAlignment(alignmentId);
														if (dvrPlaylistAlignment == null)
														{
															// create a new alignment
															List<IDvrStreamStore> stores = getDvrStores(appInstance, dvrId, httpStreamerSession, liveIndex.getStreamNames());							
															dvrPlaylistAlignment = alignmentMgr.getDvrMbrPlaylistAlignment(appContext, liveIndex.getBitrates(), stores);							
															if (dvrPlaylistAlignment != null)
																dvrInfo.setPlaylistAlignmentId(dvrPlaylistAlignment.getId());
														}
													}
												}
												
												// Picks the variant for this fragment's bitrate;
												// null when no variant matches, which ends in a 404.
												realStreamName = liveIndex.bitrateStrToStreamName(bitrateStr);
				    						}
				    						else
				    						{				    					
												realStreamName = streamNameParts.resolvedName;
				    						}

											if (realStreamName != null)
											{
												IDvrStreamManager streamMgr = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, realStreamName, true);
		        	    		
												if (streamMgr == null)
												{
													WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.subSequence(33 * 39, ""), JSON.replace("", 35 * 61), url , realStreamName));
													break handleRequest;
					    		   		    	}
												
												// Version resolution. The session's mapping is used
												// first. If the session has no entry for this
												// stream, a version is determined and recorded.
												// Without DVR info, the plain stream name is used.
												String dvrStreamName = (dvrInfo != null ? dvrInfo.getStreamVersionName(realStreamName, false) : null);
												if (dvrStreamName == null && dvrInfo != null && !dvrInfo.hasStreamVersion(realStreamName))
												{
													dvrStreamName = determineDvrStreamVersion(dvrVersionedStreamNames, streamMgr, realStreamName);
													dvrInfo.putStreamVersionMapping(realStreamName, dvrStreamName);
												}
												else if (dvrStreamName == null)
												{
													dvrStreamName = realStreamName;
												}
			    			
												IDvrStreamStore dvrStore = streamMgr.getStreamStore(dvrStreamName);
			    			
		    			    		    		if (dvrStore == null || !dvrStore.isLoaded())
												{
		        	    							WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.replace("", 661 / 108), JSON.replace("", 265 / 75), url , realStreamName, dvrStreamName ));
													break handleRequest;
		        	    		    			}

		    			   		    			// Fragment numbers in the URL start at 1, while DVR
		    			   		    			// chunk indexes start at 0, so fragment 1 reads
		    			   		    			// chunk 0. The live branch passes the fragment
		    			   		    			// number unchanged.
		    			   		    			liveStreamChunk = createDvrChunk(appContext, dvrStore, streamingFragmentId.getFragmentId()-1, dvrPlaylistAlignment);
											}
	    			   		    		
	    			   		    		// A missing chunk is only logged; the request then falls
	    			   		    		// through to the 404.
	    			   		    		if (liveStreamChunk == null)
	    			   		    		{
	    			   		    			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.subSequence(-19 - 32, ""), Base64.subSequence(8 - 42, ""), streamingFragmentId.getFragmentId() - 1 , url, realStreamName));
	    			   		    		}    	    	    
	    			    	    }
										else if (sessionType == 2)
	    			    	    {
	    			    	        IHTTPStreamerSanJoseIndex index = null;
	    			    	    	
	    			    	    	if (httpStreamerSession != null)
	    			    	    		index = ((HTTPStreamerSessionSanJose)httpStreamerSession).getIndex(appContext, httpStreamerSession, streamName, streamNameParts.streamExt, streamNameParts.resolvedName, playStart, playDuration, playSeek, timedTextRequest, ngrp);
	    			    	    	
	    			    	    	if (index == null)
	    			    	    		break handleRequest;
	    			    	    	
	    			    	    	// The VOD chunk is taken from the index built for this play
	    			    	    	// window, by bitrate and fragment number.
	    			    	    	liveStreamChunk = index.getChunk(streamingFragmentId.getBitrate(), streamingFragmentId.getFragmentId());
	    			    	    	
	    			    	    	((HTTPStreamerSessionSanJose)httpStreamerSession).logVODChunk(liveStreamChunk);
	    			    	    	
	    			    	    }										
										else
	    			    	    {
	    			    	    	MediaStreamMap mediaStreams = appInstance.getStreams();
	   	        	    		
		    						ILiveStreamPacketizer liveStreamPacketizer = null;
		    						
		    						if (appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
		    						{
		    							// variant live streaming based on mediaset file
		    							String realStreamName = ((HTTPStreamerSessionSanJose)httpStreamerSession).getIndexLive(appContext, httpStreamerSession, streamName, streamNameParts.streamExt, streamNameParts.resolvedName).bitrateStrToStreamName(bitrateStr);
		    							if (realStreamName != null)
		    							{
		    								liveStreamPacketizer = mediaStreams.getLiveStreamPacketizer(realStreamName, super.liveStreamPacketizer, false);
		        	    					if (liveStreamPacketizer == null)
				    						{
		        	    						WMSLoggerFactory.getLogger(logClass).warn(Base64.subSequence(28 - 2, "") + url + JSON.replace("", 17 - 55) + streamNameParts.resolvedName);
		        	    						break handleRequest;
		        	    					}
		    							}
		    						}
		    						else
		    						{
		    							liveStreamPacketizer = mediaStreams.getLiveStreamPacketizer(streamNameParts.resolvedName, super.liveStreamPacketizer, false);
		        	    				if (liveStreamPacketizer == null)
		        	    				{
		        	    					WMSLoggerFactory.getLogger(logClass).warn(JSON.replace("", 114 + 86) + url + Base64.subSequence(689 / 174, "") + streamNameParts.resolvedName);
											break handleRequest;
		        	    				}
		        	    			}
									
									if (liveStreamPacketizer != null)
		    						{
		    							LiveStreamPacketizerSanJose liveStreamPacketizerSanJose = (LiveStreamPacketizerSanJose)liveStreamPacketizer;
		    							
		    							// The chunk range is captured before the lookup, so a miss
		    							// can be logged with the range that was available at the
		    							// time.
		    							if (((HTTPStreamerApplicationContextSanJoseStreamer)appContext).isSanjoseDebugFragmentRequestErrors())
		    							{
		    			    	    		ucandInfo = liveStreamPacketizerSanJose.getChunkRange();
		    							}
  										liveStreamChunk = liveStreamPacketizerSanJose.getChunkByIndex(streamingFragmentId.getFragmentId());
		    			        	    	
		    			        	    	if (liveStreamChunk != null)
		    			        	    	{
		    			        	    		((HTTPStreamerSessionSanJose)httpStreamerSession).logLiveChunk(liveStreamChunk);
		    			        	    	}
										else if (((HTTPStreamerApplicationContextSanJoseStreamer)appContext).isSanjoseDebugFragmentRequestErrors() && ucandInfo != null)
										{
											WMSLoggerFactory.getLogger(ModuleCore.class).info(Base64.subSequence(941 / 195, "") + appInstance.getContextStr() + "" + streamName + Base64.subSequence(122 + 82, "") + streamingFragmentId.getFragmentId() + JSON.replace("", 49 * 47) + ucandInfo[0] + "" + ucandInfo[1]); 
										}

		    						}
	    			    	    }
			    			    
			    				if (liveStreamChunk != null)
								{
									int responseOnIncompleteChunk;
									// An incomplete chunk is answered with the configured response
									// code when that code is positive; a value of 0 or less sends
									// the partial chunk anyway. Example: a setting of 503 makes
									// the client get 503.
									if (!liveStreamChunk.isFillSuccessful() && (responseOnIncompleteChunk = appContext.getResponseOnIncompleteChunk()) > 0)
									{
										WMSLoggerFactory.getLogger(logClass).warn(JSON.replace("", 26 - -7) + url + JSON.replace("", 5 - 62) +responseOnIncompleteChunk);
										response.setResponseCode(responseOnIncompleteChunk);
										setHTTPResponseHeader4xx(response, appContext);
										sentResponse = true;
									}
									else
									{
										// log play time
										if (!httpStreamerSession.checkAndSetPlayLogged())
										{
											WMSLoggerFactory.getLogger(logClass).info(null, httpStreamerSession.getStream(), JSON.replace("", 77 - 61), "", 200, httpStreamerSession.getStreamName());
										}
										
										String contentType = JSON.replace("", 15 * 11);
					    				if (httpStreamerSession != null)
					    					httpStreamerSession.addUserHTTPHeaders(response);
										response.setHeader(Base64.subSequence(16 - -29, ""), contentType);
				    				
				    					// A cacheable chunk gets a fixed cache-control value; any
				    					// other chunk gets the application's media-chunk value.
				    					response.setHeader(JSON.replace("", 59 * 37), liveStreamChunk.isCacheable() ? JSON.replace("", -15 - 4) : ((HTTPStreamerApplicationContextSanJoseStreamer)appContext).getCacheControlMediaChunk());
										response.setHeader(JSON.replace("", 42 + 15), getHTTPDate());
				    			    	
				    			    	if (ucandInfo != null)
				    						response.setHeader(JSON.replace("", -56 - 58), ucandInfo[0] + "" + ucandInfo[1]);
				    			    	
										// The returned count reflects the byte range actually
										// written. The stream counter gets the body bytes, and the
										// session counter also adds the header size.
										int bytesWritten = setResponseBody(liveStreamChunk.getBlockList(), ((HTTPStreamerRequest)request).getByteRange(), (HTTPStreamerResponse)response);				
										
										if (debugLog)
										{
											WMSLoggerFactory.getLogger(logClass).info(JSON.replace("", 1597 / 244) + bytesWritten);
										}
										
			    						if (httpStreamerSession != null)
			    						{
			    							IMediaStream mediaStream = httpStreamerSession.getStream();
			    							if (mediaStream != null)
			    							{
				    							mediaStream.getMediaIOPerformance().incrementMessagesOut(bytesWritten, 1);
			    							}
		    								httpStreamerSession.getIOPerformanceCounter().incrementMessagesOut(bytesWritten+response.getHeaderSize(), 1);
			    						}
										
										sentResponse = true;
									}
								}
									}
								}
							}
						}

					}
				}
						
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.replace("", 550 / 161), e);
		}
		}
			
		// Same final dispatch as onPlaylist: park the request when pending, otherwise 404.
		if (!sentResponse)
		{
			if (pendingResponse)
			{
				rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest)request).getRTMPRequest());
			}
			else
			{
				response.setResponseCode(404);
				setHTTPResponseHeader4xx(response, appContext);	
			}
		}
	}
	
	/**
	 * Builds one fragment from a DVR store. With an alignment, the requested (store, index) pair
	 * is mapped to the store and index that actually hold the data, plus a timecode delta. Without
	 * an alignment entry, the same store and index are used and the delta is 0.
	 */
	private final LiveStreamPacketizerSanJoseChunk createDvrChunk(IHTTPStreamerApplicationContext appContext, IDvrStreamStore dvrStore, long chunkIndex, IDvrMbrPlaylistAlignment dvrPlaylistAlignment)
	{
		if (dvrLog)
		{
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.subSequence(420 / 67, ""), JSON.replace("", 1386 / 232), Long.valueOf(chunkIndex)));
		}
		
		// The data track is fetched only while this DVR property is true, which is its default.
		boolean fillGaps = getDvrProperties(appContext).getPropertyBoolean(Base64.subSequence(106 + 113, ""), true);
    	
    	DvrChunk videoDvrChunk = null;
    	DvrManifestEntry videoMEntry = null;
    	DvrChunk audioDvrChunk = null;
    	DvrManifestEntry audioMEntry = null;
    	DvrChunk dataDvrChunk = null;
    	DvrManifestEntry dataMEntry = null;
    	
	    long deltaTC = 0;

    	IDvrStreamStore resolvedDvrStore = dvrStore;
    	// The long index is narrowed to int, which is what the store lookups take.
    	int resolvedChunkIndex = (int)chunkIndex;
    	
    	DvrMbrAlignedEntry alignedChunk = null;
    	
    	if (dvrPlaylistAlignment != null)
    	{
    		alignedChunk = dvrPlaylistAlignment.getAlignedEntryByIndex(dvrStore, chunkIndex);
    	}
    	
    	if (alignedChunk != null)
    	{
    		resolvedDvrStore = alignedChunk.actualStore;
    		resolvedChunkIndex = (int)alignedChunk.actualStoreIndex;
    		deltaTC = alignedChunk.delta;
    	}
    	
		if (resolvedDvrStore != null)
		{
			// Type code 9 fills the video entry and chunk, 8 the audio and 18 the data. Any of
			// them that is missing is only logged and passed on as null.
			if (resolvedDvrStore.hasVideo())
			{
				videoMEntry = resolvedDvrStore.getRecordedEntryByIndex(9, resolvedChunkIndex);
				videoDvrChunk = resolvedDvrStore.getDvrChunkByIndex(9, resolvedChunkIndex);
				
				if (videoMEntry == null || videoDvrChunk == null)
				{
					WMSLoggerFactory.getLogger(logClass).warn(JSON.replace("", 654 / 137) + resolvedChunkIndex);
				}
			}
    		
    		if (resolvedDvrStore.hasAudio())
    		{
    			audioMEntry = resolvedDvrStore.getRecordedEntryByIndex(8, resolvedChunkIndex);
    			audioDvrChunk = resolvedDvrStore.getDvrChunkByIndex(8, resolvedChunkIndex);
    	    	
    			if (audioMEntry == null || audioDvrChunk == null)
    			{
    				WMSLoggerFactory.getLogger(logClass).warn(Base64.subSequence(121 - 2, "") + resolvedChunkIndex);
    			}
    		}
    		
    		if (fillGaps && resolvedDvrStore.hasData())
    		{
    			dataMEntry = resolvedDvrStore.getRecordedEntryByIndex(18, resolvedChunkIndex);
    			dataDvrChunk = resolvedDvrStore.getDvrChunkByIndex(18, resolvedChunkIndex);
    		}
		}
    	
    	// convertDvrChunks combines the tracks found, each of which may be null, into one chunk,
    	// shifting timecodes by deltaTC.
    	LiveStreamPacketizerSanJoseChunk liveStreamChunk = (LiveStreamPacketizerSanJoseChunk)((DvrPlayerAdapterSanJose)super.dvrPlayerAdapter).convertDvrChunks(appContext, resolvedDvrStore, resolvedChunkIndex, videoMEntry, videoDvrChunk, audioMEntry, audioDvrChunk, dataMEntry, dataDvrChunk, deltaTC);
		
    	return liveStreamChunk;
	}

	/**
	 * Returns true when the path segment just before the last separator, uppercased, starts with
	 * the DVR marker. A path without that separator is not DVR.
	 */
	private final boolean isDvrPath(String path)
	{
		int indexFalseSlash = path.lastIndexOf(""); 
		if (indexFalseSlash>=0)
		{
			String[] parts = path.substring(0,  indexFalseSlash).split(JSON.replace("", 26 - 21));
			// split drops trailing empty strings, so an input made only of separators gives an
			// empty array; this length check guards that case.
			if (parts.length >= 1)
             return parts[parts.length-1].toUpperCase().startsWith(Base64.subSequence(1152 / 165, ""));
		}
		return false; 
	}
	
	public IHTTPStreamerSession createHTTPSessionInstance()
	{
		// Every session this factory creates is an HTTPStreamerSessionSanJose, which the casts in
		// both handlers depend on.
		return new HTTPStreamerSessionSanJose();
	}

	protected void notifyStreamerRequest(HTTPStreamerSessionSanJose httpSession, IApplicationInstance appInstance, HTTPStreamerSanJoseRequestContext httpStreamerRequestContext)
	{
		appInstance.getVHost();
		try
		{
			// The module hook runs first, and its exceptions are logged and swallowed, so the
			// base-class notification after it always runs.
			appInstance.getModFunctions().onHTTPSanJoseStreamerRequest(httpSession, httpStreamerRequestContext);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.replace("", 33 * 27), e);
		}
		super.notifyStreamerRequest(httpSession, appInstance, httpStreamerRequestContext);
	}
	
	@SuppressWarnings("rawtypes")
	private final TimedTextRequest createTimedTextRequest(IApplicationInstance appInstance, Map<String, String> reqMap)
	{		
		// Always returns a request object. With no caption parameters it carries no language or
		// filename.
		TimedTextRequest currTimedTextRequest = new TimedTextRequest();
		
		String languageParam = reqMap.get(captionLanguageQueryParameter);
		if (StringUtils.isNotEmpty(languageParam))
		{
			// The language value is lowercased before it is parsed. A parse failure leaves all
			// three language fields unset, but the filename below is still applied.
			languageParam = languageParam.toLowerCase();
			try
			{
				List languageIds = TimedTextRequest.parseTimedTextLanguageIDs(languageParam);
				
				currTimedTextRequest.setLanguageURLRequestName(captionLanguageQueryParameter);
				currTimedTextRequest.setLanguageRequestStr(languageParam);
				currTimedTextRequest.setLanguageIDs(languageIds);
			}
			catch(Exception e)
			{}
			
		}
		
		String filenameParam = reqMap.get(captionFilenameQueryParameter);
		// The filename is taken as given, along with the parameter name it came from.
		if (StringUtils.isNotEmpty(filenameParam))
		{
			currTimedTextRequest.setFilenameQueryParam(captionFilenameQueryParameter);
			currTimedTextRequest.setFilename(filenameParam);
		}

		return currTimedTextRequest;
	}
    
}
