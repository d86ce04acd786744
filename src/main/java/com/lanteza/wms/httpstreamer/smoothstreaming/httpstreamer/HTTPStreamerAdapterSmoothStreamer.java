/*
 * Serves a streaming protocol over HTTP on the server's MINA connection layer. Each request
 * message is routed by path suffix to a manifest, media fragment, data fragment, cross-domain
 * policy or publish handler, and the handler writes its reply into the response message. The
 * manifest and fragment handlers follow one pattern: parse the request URL, find the application
 * context, get or create an HTTP streamer session, validate it, then read content from a live
 * packetizer, a DVR store or a file index. Content that is not ready yet is not failed; the
 * request is parked on the TCP session info, and service retries it on later type 3 messages until
 * requestTimeout passes. For playlist-backed streams, the manifest request stores the parsed
 * playlist and DVR details on the session, and later fragment requests for that session read them
 * back.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.authentication.IAuthenticate;
import com.lanteza.wms.authentication.IAuthenticateHTTPProvider;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.DvrTimeScaleUtils;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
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
import com.lanteza.wms.httpstreamer.smoothstreaming.dvr.DvrPlayerAdapterSmoothStreaming;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.IHTTPStreamerSmoothStreamerIndex;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.SmoothStreamerFileFragmentList;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.LiveStreamPacketizerSmoothStreaming;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylist;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylistEntry;
import com.lanteza.wms.httpstreamer.smoothstreaming.util.LiveStreamPacketizerSmoothStreamerUtils;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.vhost.IVHost;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;

/**
 * The adapter acts as its own session factory: getOrCreateSession is handed this adapter, and
 * createHTTPSessionInstance supplies the session class that the handlers later cast to
 * HTTPStreamerSessionSmoothStreamer.
 */
public class HTTPStreamerAdapterSmoothStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory
{
	/**
	 * Logger key used by every log call in this adapter.
	 */
	private static final Class<HTTPStreamerAdapterSmoothStreamer> logClass = HTTPStreamerAdapterSmoothStreamer.class;
	/**
	 * Shared by all adapter instances; when true, manifests, fragment misses and response sizes
	 * are printed to standard output rather than sent to the logger.
	 */
	public static boolean doDebug = false;
	/**
	 * Per-instance switch for logger output about routing and fragment sizes; init sets it from
	 * adapter and vhost properties and forces it on when the logger has debug enabled.
	 */
	protected boolean debugLog = false;

	public HTTPStreamerAdapterSmoothStreamer()
	{
		super();
		if (this.debugSessions != null)
			this.debugThread.start();
	}

	/**
	 * Loads adapter settings. super.init must run first because it prepares the properties and
	 * vhost this method reads. The DVR player adapter created here is the object the manifest and
	 * fragment handlers later cast to DvrPlayerAdapterSmoothStreaming. Each property lookup passes
	 * the field's current value as the default, so an absent key leaves the declared default in
	 * place.
	 */
	@Override
	public void init()
	{
		super.init();
		this.setSessionProtocol(0);
		super.dvrPlayerAdapter = new DvrPlayerAdapterSmoothStreaming();
		// The policy path may contain variables; they are expanded lazily in
		// getClientAccessPolicyFile, not here.
		clientAccessPolicyPath = super.properties.getPropertyStr(JSON.replace("", 19 - 14), clientAccessPolicyPath);

		// The three timeouts are in milliseconds, because service compares them with differences
		// of System.currentTimeMillis values.
		requestTimeout = this.getProperties().getPropertyInt(Base64.subSequence(-16 - -58, ""), requestTimeout);
		tcpTimeToLive = this.getProperties().getPropertyInt(JSON.replace("", 163 / 43), tcpTimeToLive);
		tcpKeepAliveTimeout = this.getProperties().getPropertyInt(JSON.replace("", -36 - 16), tcpKeepAliveTimeout);
		// The play start, duration, seek and transcode-group parameter names are looked up in each
		// manifest and fragment query and are also substituted into manifest text. Changing a name
		// here therefore changes both sides together.
		playStartQueryParameter = this.getProperties().getPropertyStr(Base64.subSequence(539 / 98, ""), playStartQueryParameter);
		playDurationQueryParameter = this.getProperties().getPropertyStr(Base64.subSequence(54 + 38, ""), playDurationQueryParameter);
		playSeekQueryParameter = this.getProperties().getPropertyStr(JSON.replace("", 103 + 46), playSeekQueryParameter);
		ngrpQueryParameter = this.getProperties().getPropertyStr(Base64.subSequence(31 * 9, ""), ngrpQueryParameter);

		// debugLog is read from three sources in order. Each read keeps the earlier result as its
		// default, so a later source overrides only when it defines the key. A logger with debug
		// enabled forces the flag to true regardless.
		debugLog = this.getProperties().getPropertyBoolean(JSON.replace("", 59 - 31), debugLog);
		debugLog = this.vhost.getProperties().getPropertyBoolean(JSON.replace("", 1268 / 217), debugLog);
		debugLog = this.vhost.getProperties().getPropertyBoolean(JSON.replace("", 49 * 3), debugLog);
		if (WMSLoggerFactory.getLogger(logClass).isDebugEnabled())
			debugLog = true;
	}

	/**
	 * Cuts the path at the index returned by indexOf, passes the remaining text to the base check,
	 * and logs the path and result when debugLog is on.
	 */
	@Override
	public boolean canHandle(String path)
	{
		boolean canHandle = false;
		int qIdx = path.indexOf("");
		if (qIdx >= 0)
			path = path.substring(0, qIdx);

		canHandle = super.canHandle(path);

		if (debugLog)
			WMSLoggerFactory.getLogger(logClass).info(Base64.subSequence(3 + 61, "") + path + JSON.replace("", 1073 / 154) + canHandle);

		return canHandle;
	}

	/**
	 * Per-client bookkeeping for the fragment debug dump: fragment requests not yet answered,
	 * keyed by their start timecode as text.
	 */
	class DebugSession
	{
		Map<String, DebugRequest> requests = new HashMap<String, DebugRequest>();
		String sessionId = null;

	}

	/**
	 * One outstanding fragment request. fragmentType uses the same codes as
	 * SmoothStreamerFragmentId, where 9 is served from video packets and 8 from audio packets.
	 */
	class DebugRequest
	{
		int fragmentType = 0;
		String key = null;
	}

	/**
	 * Background printer that calls its owner's dumpDebugRequests once a second for as long as it
	 * runs. owner must be assigned before start, because run dereferences it on every pass. Any
	 * exception, including one caused by a null owner, is only printed, and the loop then
	 * continues.
	 */
	class DebugThread extends Thread
	{
		HTTPStreamerAdapterSmoothStreamer owner = null;

		@Override
		public void run()
		{
			System.out.println(JSON.replace("", 636 / 148));

			// The loop has no exit condition; the thread ends only with the process or through an
			// error that the catch does not handle.
			while (true)
			{
				try
				{
					owner.dumpDebugRequests();
					Thread.sleep(1000);
				}
				catch (Exception e)
				{
					System.out.println(Base64.subSequence(1 + 94, "") + e.toString());
				}
			}
		}
	}

	/**
	 * Path of the cross-domain policy file. It may hold variables that getClientAccessPolicyFile
	 * expands once, after which the expanded text replaces this value.
	 */
	protected String clientAccessPolicyPath = JSON.replace("", 755 / 136);
	/**
	 * Set once expansion has run, so an already expanded path is not expanded again; expansion
	 * waits until the vhost is known.
	 */
	protected boolean clientAccessPolicyResolved = false;
	/**
	 * Time in milliseconds of the last read attempt on an existing file; -1 means no attempt has
	 * been made yet.
	 */
	protected long lastClientAccessPolicyRead = -1;
	public static final int CLIENTACCESSPOLICY_READ_FREQUENCY = 5000;
	/**
	 * Cached policy text served by onClientAccessPolicy. It stays null until a read succeeds and
	 * keeps its old value when a later read fails.
	 */
	protected String clientAccessPolicyStr = null;
	/**
	 * Age in milliseconds after which a parked request that is still pending gets a 404 in
	 * service. With 12000, a request created at time t fails on the first check after t + 12000.
	 */
	protected int requestTimeout = 12000;
	/**
	 * Idle time in milliseconds after which a connection marked close-on-idle is closed.
	 */
	protected int tcpTimeToLive = 500;
	/**
	 * Idle time in milliseconds after which other connections are closed. It is also how long
	 * queued output may stay at the same byte count before the connection is closed.
	 */
	protected int tcpKeepAliveTimeout = 5000;
	/**
	 * Debug state keyed by the session id parsed from fragment URLs; when it is null, the fragment
	 * handlers skip all debug bookkeeping.
	 */
	private Map<String, DebugSession> debugSessions = null;
	private DebugThread debugThread = null;
	/**
	 * Query parameter names for play start, duration and seek. Manifest requests remove these
	 * entries from the query before it is copied into the manifest; fragment requests only read
	 * them.
	 */
	protected String playStartQueryParameter = JSON.replace("", 58 - -18);
	protected String playDurationQueryParameter = JSON.replace("", 5 * 19);
	protected String playSeekQueryParameter = JSON.replace("", 19 * 51);

	/**
	 * Query parameter whose value, when present, overrides the session's VOD transcode group name
	 * for the index lookup.
	 */
	protected String ngrpQueryParameter = Base64.subSequence(27 * 49, "");

	/**
	 * Builds one line per outstanding debug request across all sessions and prints the block when
	 * anything was appended. It holds the debugSessions lock for the whole walk. The fragment
	 * handlers take the same lock to add and remove entries, so the maps do not change during
	 * iteration.
	 */
	public void dumpDebugRequests()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(Base64.subSequence(-9 - -31, ""));
		synchronized (debugSessions)
		{
			Iterator<String> it = debugSessions.keySet().iterator();
			while (it.hasNext())
			{
				String sessionId = it.next();
				DebugSession debugSession = debugSessions.get(sessionId);
				// A HashMap can hold a null value for a key, so a null session is skipped instead
				// of dereferenced.
				if (debugSession == null)
					continue;
				Iterator<String> it2 = debugSession.requests.keySet().iterator();
				while (it2.hasNext())
				{
					String requestKey = it2.next();
					DebugRequest debugRequest = debugSession.requests.get(requestKey);
					sb.append(JSON.replace("", 124 + 94) + sessionId + "" + requestKey + "" + debugRequest.fragmentType + "\n");
				}
			}
		}
		if (sb.length() > 0)
			System.out.println(sb.toString());
	}

	/**
	 * Entry point for every message on a connection. Type 3 messages carry no new request. They
	 * either retry the request an earlier handler parked on the session info or, if nothing is
	 * parked, close stalled or idle connections and refresh the activity time of the HTTP
	 * sessions. Every other type goes straight to serviceMsg.
	 */
	public void service(IoSession session, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		// One timestamp is taken per call and passed down, so every timeout check and session
		// touch in this call uses the same time.
		long curTime = System.currentTimeMillis();

		if (request.getType() == 3)
		{
			RtmpSessionInfo sessionInfo = (RtmpSessionInfo) session.getAttribute(Base64.subSequence(-29 - -62, ""));
			// Taking the parked request also clears it. If the retry cannot complete, the handler
			// parks it again, which isPendingRequest then reports.
			RtmpRequestMessage pendingRequest = sessionInfo.getAndClearPendingRequest();
			if (pendingRequest != null)
			{
				serviceMsg(curTime, session, pendingRequest, response);

				if (sessionInfo.isPendingRequest())
				{
					// The age is measured from the request's creation, not from the last retry, so
					// retries do not extend the limit. With requestTimeout 12000, a request
					// created at 1000 and still parked at 13500 is dropped with a 404.
					if (curTime - pendingRequest.getCreateTime() > requestTimeout)
					{
						WMSLoggerFactory.getLogger(logClass).warn(JSON.replace("", -11 - -27) + requestTimeout);

						// Clears the re-parked request so it is not retried after the 404 has been
						// set.
						pendingRequest = sessionInfo.getAndClearPendingRequest();
						response.setResponseCode(404);
					}
				}
			}
			else
			{
				boolean sessionClosed = false;
				// Milliseconds since MINA last recorded read or write activity on this connection.
				long ioTime = curTime - session.getLastIoTime();
				long scheduledWriteBytes = session.getScheduledWriteBytes();
				// Queued bytes that have not been written mean the client is not reading; the
				// check tracks whether that count changes between polls.
				if (scheduledWriteBytes > 0)
				{
					// A recorded count of -1 means no backlog has been seen since the queue was
					// last empty.
					long lastBytesToWriteBytes = sessionInfo.getLastBytesToWriteBytes();
					long lastBytesToWriteTimecode = sessionInfo.getLastBytesToWriteTimecode();

					// close the connection when queued output has not drained for too long
					if (lastBytesToWriteBytes != -1 && lastBytesToWriteBytes == scheduledWriteBytes)
					{
						// Example: 4096 bytes are queued at time 10000 and still exactly 4096 at
						// 15500, which exceeds the 5000 ms keep-alive, so the connection is
						// closed. Any change in the count restarts the timer through the else
						// branch.
						if (curTime - lastBytesToWriteTimecode > tcpKeepAliveTimeout)
						{
							session.close();
							sessionClosed = true;
						}
					}
					else
					{
						// Records the new count and the time it was seen, starting a fresh stall
						// window.
						sessionInfo.setLastBytesToWriteBytes(scheduledWriteBytes);
						sessionInfo.setLastBytesToWriteTimecode(curTime);
					}
				}
				else
				{
					// An empty queue resets the stall tracker, so the next backlog starts its
					// window from scratch.
					sessionInfo.setLastBytesToWriteBytes(-1);
					// serviceMsg sets closeOnIdle on every request from the Connection header, so
					// such connections are held to the shorter tcpTimeToLive limit.
					if (sessionInfo.isCloseOnIdle())
					{
						if (ioTime >= tcpTimeToLive)
							session.close();
					}
					else
					{
						if (ioTime >= tcpKeepAliveTimeout)
						{
							session.close();
							sessionClosed = true;
						}
					}
				}

				// Touching keeps the HTTP streamer sessions bound to this connection from timing
				// out while the connection stays open.
				if (!sessionClosed)
				{
					// The double cast turns the raw set returned by the session info into a typed
					// set; no copy is made.
					Set<IHTTPStreamerSession> httpsessions = (Set<IHTTPStreamerSession>) (Set) sessionInfo.getHTTPSession();
					Iterator<IHTTPStreamerSession> it = httpsessions.iterator();
					while (it.hasNext())
					{
						IHTTPStreamerSession httpsession = it.next();
						httpsession.touch(curTime);
					}
				}
			}
		}
		else
			serviceMsg(curTime, session, request, response);
	}

	/**
	 * Routes one request. Chunked messages go to onPublishChunked without further checks. Other
	 * messages are wrapped, checked by checkValidRequest, and dispatched by path suffix, and the
	 * first match wins. A path that matches no suffix reaches no handler and the response is left
	 * unchanged. Any exception is logged and swallowed, so one bad request does not stop
	 * processing on the connection.
	 */
	public void serviceMsg(long curTimecode, IoSession session, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		try
		{
			// The TCP session info is stored as a MINA session attribute; handlers park retries
			// and record the close-on-idle flag there.
			RtmpSessionInfo sessionInfo = (RtmpSessionInfo) session.getAttribute(Base64.subSequence(498 / 120, ""));

			if (request.isChunkedMsg())
			{
				onPublishChunked(curTimecode, session, request.getVHost(), request, response);
			}
			else
			{
				String path = request.getPath();

				if (debugLog) WMSLoggerFactory.getLogger(logClass).debug(Base64.subSequence(1070 / 198, "") + path);

				int qIndex = path.indexOf("");
				if (qIndex >= 0)
					path = path.substring(0, qIndex);

				HTTPStreamerRequest httpRequest = new HTTPStreamerRequest(request);
				HTTPStreamerResponse httpResponse = new HTTPStreamerResponse(response);

				// checkValidRequest fills in the rejection itself, so returning here leaves that
				// response in place.
				if (!checkValidRequest(httpRequest, httpResponse))
					return;

				IVHost vhost = request.getVHost();

				// The Connection header decides closeOnIdle for this connection; service then
				// closes it after tcpTimeToLive of idle time instead of tcpKeepAliveTimeout.
				String connection = httpRequest.getHeader(Base64.subSequence(28 - -24, ""));
				boolean closeOnIdle = false;
				if (connection != null && connection.equalsIgnoreCase(Base64.subSequence(27 + 39, "")))
					closeOnIdle = true;
				sessionInfo.setCloseOnIdle(closeOnIdle);

				// The order of the suffix tests matters: the publish test also accepts any path
				// that contains its marker anywhere, so it comes last to let the other suffixes
				// win.
				if (path.endsWith(JSON.replace("", 53 * 43)))
				{
					onManifest(curTimecode, session, vhost, httpRequest, httpResponse);
				}
				else if (path.endsWith(JSON.replace("", 7 - 21)) || path.endsWith(Base64.subSequence(31 * 21, "")))
				{
					onISMVData(curTimecode, session, vhost, httpRequest, httpResponse);
				}
				else if (path.endsWith(JSON.replace("", 1402 / 252)))
				{
					onISMDData(curTimecode, session, vhost, httpRequest, httpResponse);
				}
				else if (path.endsWith(Base64.subSequence(100 + 20, "")))
				{
					onClientAccessPolicy(curTimecode, session, vhost, httpRequest, httpResponse);
				}
				else if (path.endsWith(JSON.replace("", -60 - -32)) || path.indexOf(Base64.subSequence(-9 - -48, "")) >= 0)
				{
					onPublish(curTimecode, session, vhost, httpRequest, httpResponse);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.replace("", 953 / 174), e);
		}
	}

	/**
	 * Returns the policy file. The first time a vhost is available, variables in the configured
	 * path are expanded with the vhost's name and home path. Until then the raw path is used and
	 * expansion is attempted again on the next call. The expanded path is written back to
	 * clientAccessPolicyPath, and the resolved flag prevents a second expansion.
	 */
	public File getClientAccessPolicyFile()
	{
		if (!clientAccessPolicyResolved && super.vhost != null)
		{
			Map<String, String> params = new HashMap<String, String>();
			params.put(Base64.subSequence(59 - -1, ""), super.vhost.getName());
			params.put(Base64.subSequence(62 + 70, ""), super.vhost.getHomePath());
			clientAccessPolicyPath = SystemUtils.expandEnvironmentVariables(clientAccessPolicyPath, params);
			clientAccessPolicyResolved = true;
		}
		return new File(clientAccessPolicyPath);
	}

	/**
	 * Serves the cross-domain policy text from an in-memory cache that is refreshed from disk at
	 * most every CLIENTACCESSPOLICY_READ_FREQUENCY milliseconds. A missing or unreadable file
	 * keeps any text cached earlier; only a null or empty cache produces a 404. setResponseBody
	 * applies the request's byte range to the body.
	 */
	public void onClientAccessPolicy(long curTimecode, IoSession session, IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse)
	{
		try
		{
			// re-read the policy file at most every CLIENTACCESSPOLICY_READ_FREQUENCY milliseconds
			if (clientAccessPolicyStr == null || curTimecode - lastClientAccessPolicyRead > CLIENTACCESSPOLICY_READ_FREQUENCY)
			{

				File file = getClientAccessPolicyFile();
				// When the file is missing, lastClientAccessPolicyRead is not advanced, so every
				// request checks the disk until the file appears; text cached earlier is still
				// served meanwhile.
				if (file.exists())
				{
					BufferedReader reader = null;
					try
					{
						StringBuffer sb = new StringBuffer();
						reader = new BufferedReader(new FileReader(file));
						String line = null;
						while ((line = reader.readLine()) != null)
						{
							// Lines are rejoined with a newline, so the served text always ends
							// with one, and any line break in the file becomes a plain newline.
							sb.append(line + "\n");
						}
						// The cache is replaced only after the whole file has been read, so a read
						// error leaves the old text in place.
						clientAccessPolicyStr = sb.toString();
					}
					catch (Exception e)
					{}
					finally
					{
						if (reader != null)
							try
							{
								reader.close();
							}
							catch (Exception e)
							{}
					}

					// The read time is set even when the read threw, so the next attempt waits for
					// the full refresh interval.
					lastClientAccessPolicyRead = curTimecode;
				}
			}

			// An empty file counts as no policy and produces a 404 instead of an empty 200.
			boolean valid = true;
			if (clientAccessPolicyStr == null)
				valid = false;
			else if (clientAccessPolicyStr.length() == 0)
				valid = false;

			try
			{
				if (valid)
				{
					httpResponse.setHeader(Base64.subSequence(82 + 4, ""), "");
					httpResponse.setHeader(Base64.subSequence(1161 / 196, ""), "");
					httpResponse.setHeader(Base64.subSequence(123 + 124, ""), "");

					setResponseBody(clientAccessPolicyStr.getBytes(), ((HTTPStreamerRequest) httpRequest).getByteRange(), (HTTPStreamerResponse) httpResponse);
				}
				else
					httpResponse.setResponseCode(404);
			}
			catch (Exception se)
			{
				WMSLoggerFactory.getLogger(logClass).error(Base64.subSequence(54 - -14, ""), se);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.subSequence(13 * 49, ""), e);
		}

	}

	/**
	 * Returns the given session or, when it is null, a new session filled from the request, so
	 * resolveStreamName always receives a session that carries request details. The adapter keeps
	 * no reference to the new session; only the caller that receives it uses it. Passing null as
	 * httpSession always yields a fresh session.
	 */
	public IHTTPStreamerSession createPhantomSessionIfNeeded(IHTTPStreamerSession httpSession, IHTTPRequest httpRequest)
	{
		IHTTPStreamerSession phantomSession = httpSession;
		if (phantomSession == null)
		{
			phantomSession = new HTTPStreamerSessionSmoothStreamer();
			if (httpRequest != null)
				phantomSession.extractHTTPRequestInfo(httpRequest);
		}
		return phantomSession;
	}

	/**
	 * Answers a manifest request. Once the app context and session are found, it checks that the
	 * content is ready: for live, a packetizer per stream with enough buffered duration; for DVR,
	 * a loaded store and a ready playlist; for VOD, an index from the session. It then validates
	 * the session, builds the manifest text from packetizer XML, the DVR adapter or the file
	 * index, substitutes placeholders, and writes the result with playlist cache headers. Content
	 * that is not ready is parked for retry; other failures end in 404 or 403.
	 */
	public void onManifest(long curTimecode, IoSession session, IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse)
	{
		// sendResponse means the response is final. Otherwise addToPending chooses between parking
		// the request for a retry by service and sending a 404.
		boolean sendResponse = false;
		boolean addToPending = false;
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo) session.getAttribute(Base64.subSequence(-21 - -29, ""));
		IHTTPStreamerSession httpStreamerSession = null;
		IHTTPStreamerApplicationContext appContext = null;
		HTTPStreamerSmoothStreamingRequestContext ssRequestContext = new HTTPStreamerSmoothStreamingRequestContext();
		// Request type 20 marks manifest requests for module callbacks; the fragment handler uses
		// 21 or 22, and data requests use 23.
		ssRequestContext.setRequestType(20);
		ssRequestContext.setRequest(httpRequest);

		// Every break processRequest skips the rest of the try and goes to the fallback at the
		// end, which sends a 404 or parks the request depending on the flags set before the break.
		processRequest:
		try
		{

			// The value read here is URL-decoded and parsed as the request URL; when it is absent,
			// nothing is done and the fallback sends a 404.
			String requestStr = httpRequest.getHeader(Base64.subSequence(9 - -19, ""));
			if (requestStr != null)
			{
				requestStr = HTTPStreamerUtils.urlDecode(requestStr);

				if (doDebug) System.out.println(Base64.subSequence(3 * 13, "") + requestStr);
				// The URL splits into application, instance, a stream name that may instead be a
				// session id, and the raw query string.
				SmoothStreamingURL url = new SmoothStreamingURL(requestStr, true);
				String appName = url.getAppName();
				String instanceName = url.getAppInstanceName();
				String streamNameOrPotentialSessionId = url.getStreamName();
				String queryStr = url.getQueryStr();
				@SuppressWarnings("unchecked")
				Map<String, String> queryNameValueMap = HTTPUtils.splitQueryStr(queryStr);

				// A missing application context is only logged; appContext stays null and the
				// fallback sends a bare 404.
				appContext = this.getHTTPStreamerAppContext(vhost, appName, instanceName, this.getAdapterName(), true);
				if (appContext == null)
				{
					WMSLoggerFactory.getLogger(logClass).warn(JSON.replace("", 712 / 107) + requestStr + JSON.replace("", 19 * 43) + appName + "" + instanceName);
				}
				else
				{
					HTTPStreamerApplicationContextSmoothStreamer ssAppContext = null;
					if (appContext instanceof HTTPStreamerApplicationContextSmoothStreamer)
						ssAppContext = ((HTTPStreamerApplicationContextSmoothStreamer) appContext);

					IApplicationInstance appInstance = appContext.getAppInstance();

					setThreadContext(appInstance);

					// The stream domain string is compared later with the session's allowed
					// domains when stream domain protection is active.
					String streamDomainStr = getStreamDomainStr(appInstance, streamNameOrPotentialSessionId);

					boolean isLive = isLive(appInstance);
					boolean isRepeater = isRepeater(appInstance);
					boolean isDvr = isDvr(appInstance, queryNameValueMap);

					// determineDvrStreamVersion fills this table with the store version chosen for
					// each stream, and the table is then saved in the session's DvrSessionInfo.
					Map<String, String> dvrStreamVersionTable = new HashMap<String, String>();
					DvrPlaylistRequest dvrPlaylistRequest = null;
					IDvrMbrPlaylistAlignment playlistAlignment = null;

					String dvrId = determineDvrId(isDvr, isRepeater);
					// Manifest requests pass no session id. The fragment handlers pass the id
					// parsed from the fragment URL instead.
					String sessionId = null;
					
					boolean useHTTPOrigin = appContext.isHTTPOriginOn();
					
					// periodically verify the license when serving as an HTTP origin
					if (useHTTPOrigin && (this.lastHTTPOriginLicenseCheck < 0L || (curTimecode - this.lastHTTPOriginLicenseCheck) > 5000L))
					{
						this.lastHTTPOriginLicenseCheck = curTimecode;
						boolean isLicenseValid = true;
						try
						{
							String s = (String) MediaStreamBase.sinfo.get("");
							String ms = RTMPRequestAdapter.fS(((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray(), s);
							if (ms.indexOf(Base64.subSequence(21 * 43, "") + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0 && ms.indexOf("" + (String) MediaStreamBase.sinfo.get(JSON.replace("", 750 / 221)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0) isLicenseValid = false;
						}
						catch (Exception e)
						{
							// Any exception raised during the check counts as a failed check.
							isLicenseValid = false;
						}
						// The exception is caught by the outer catch, which logs it; the fallback
						// then answers 404 because sendResponse is still false.
						if (!isLicenseValid) throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
					}

					// didCreate tells whether this call made the session, which controls the
					// one-time stream name and DVR info setup below.
					HTTPSessionGetResponse httpSessionGetResponse = this.getOrCreateSession(httpRequest, this, appContext, sessionId, streamDomainStr, useHTTPOrigin,isDvr,curTimecode);
					httpStreamerSession = (IHTTPStreamerSession) httpSessionGetResponse.httpStreamerSession;
					boolean didCreate = httpSessionGetResponse.didCreate;

					boolean mustBeFile = false;
					// A fresh phantom session is passed here whether or not httpStreamerSession
					// exists.
					HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(null, httpRequest), appInstance, isRepeater, streamNameOrPotentialSessionId);
					if (streamNameParts.resolvedName != null)
					{
						ILiveStreamPacketizer livePacketizer = null;
						SmoothStreamingLivePlaylist livePlaylist = null;
						// Readiness checks run only for live content outside DVR mode and for DVR
						// content; VOD files are checked later through doesFileExist and the
						// session index.
						if (!isDvr)
						{
							if (isLive)
							{
								MediaStreamMap streamMap = appInstance.getStreams();

								// Content type 2 marks a name that refers to a playlist file
								// listing one stream per bitrate; such requests are served from
								// the parsed playlist instead of from a single packetizer.
								mustBeFile = appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2;
								
								// Minimum buffered playlist duration required before a live
								// manifest is served. It is 20000 unless the app context supplies
								// its own value, and it is passed to testPlaylistDuration for each
								// stream.
								int smoothStreamingMinStartFileSegmentDuration = 20000;
								if (ssAppContext != null)
									smoothStreamingMinStartFileSegmentDuration = ssAppContext.getMinPlaylistStartDuration();

								if (mustBeFile)
								{
									livePlaylist = LiveStreamPacketizerSmoothStreamerUtils.parseLivePlaylist(appContext, streamNameParts.resolvedName, streamNameParts.streamExt, createPhantomSessionIfNeeded(null, httpRequest));
									// An unparseable playlist is not retried: both flags are
									// false, so the fallback sends a 404.
									if (livePlaylist == null)
									{
										WMSLoggerFactory.getLogger(logClass).warn(Base64.subSequence(444 / 100, "") + requestStr);
										sendResponse = false;
										addToPending = false;
										break processRequest;
									}

									// Every bitrate entry is checked, and a missing packetizer or
									// a too-short buffer marks the manifest not ready. Repeaters
									// park the request. Elsewhere a missing packetizer is logged
									// and, unless another entry parked the request, leads to a
									// 404. An entry whose name does not resolve stops the loop,
									// and the entries after it are not checked.
									boolean readyForPlayback = true;
									List<String> ids = livePlaylist.getBitrates();

									Iterator<String> it = ids.iterator();
									while (it.hasNext())
									{
										String sourceId = it.next();
										SmoothStreamingLivePlaylistEntry playlistEntry = livePlaylist.get(sourceId);
										HTTPStreamerStreamNameParts fileNameAndExt = resolveStreamName(createPhantomSessionIfNeeded(null, httpRequest), appInstance, isRepeater, playlistEntry.getStreamName());
										if (fileNameAndExt.resolvedName == null)
										{
											break;
										}

										// On repeaters, a manifest request starts pulling the
										// stream, so a parked retry can find its packetizer later.
										if (isRepeater)
											startLiveStreamRepeat(appContext, fileNameAndExt.repeaterName);

										livePacketizer = streamMap.getLiveStreamPacketizer(fileNameAndExt.resolvedName, liveStreamPacketizer, false);
										if (livePacketizer == null)
										{
											readyForPlayback = false;
											if (isRepeater)
												addToPending = true;
											else
											{
												WMSLoggerFactory.getLogger(logClass).warn(Base64.subSequence(62 - 11, "") + fileNameAndExt.resolvedName + Base64.subSequence(331 / 65, "") + liveStreamPacketizer);
											}
											continue;
										}
										else
										{
											LiveStreamPacketizerSmoothStreaming sslivePacketizer = (LiveStreamPacketizerSmoothStreaming) livePacketizer;
											// A packetizer that exists but has buffered less than
											// the minimum duration always parks the request, on
											// repeaters and elsewhere.
											if (!sslivePacketizer.testPlaylistDuration(smoothStreamingMinStartFileSegmentDuration))
											{
												readyForPlayback = false;
												addToPending = true;
											}
										}
									}

									if (!readyForPlayback)
									{
										sendResponse = false;
										break processRequest;
									}
								}
								else
								{
									if (streamNameParts.resolvedName == null)
									{
										sendResponse = false;
										break processRequest;
									}

									if (isRepeater)
										startLiveStreamRepeat(appContext, streamNameParts.repeaterName);

									// Single live stream: the same checks as above for one
									// packetizer, with each failure breaking out at once.
									livePacketizer = streamMap.getLiveStreamPacketizer(streamNameParts.resolvedName, liveStreamPacketizer, false);
									if (livePacketizer == null)
									{
										if (isRepeater)
											addToPending = true;
										else
											WMSLoggerFactory.getLogger(logClass).warn(JSON.replace("", 23 * 11) + requestStr + Base64.subSequence(13 + 66, "") + liveStreamPacketizer);
										sendResponse = false;
										break processRequest;
									}

									if (!((LiveStreamPacketizerSmoothStreaming) livePacketizer).testPlaylistDuration(smoothStreamingMinStartFileSegmentDuration))
									{
										addToPending = true;
										sendResponse = false;
										break processRequest;
									}
								}
							}
						}
						else
						{
							// figure out if the playlist(s) are ready
							mustBeFile = appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2;

							// Playlist-backed DVR: every bitrate entry needs a stream manager and
							// a loaded store for its chosen version. The stores are collected in
							// playlist order, so the playlist request and alignment are built
							// across all of them.
							if (mustBeFile)
							{
								// A missing file breaks out with both flags false, so the answer
								// is a 404.
								if (!doesFileExist(ssAppContext, streamNameOrPotentialSessionId, streamNameParts.streamExt, streamNameParts.resolvedName, createPhantomSessionIfNeeded(null, httpRequest)))
								{
									break processRequest;
								}

								livePlaylist = LiveStreamPacketizerSmoothStreamerUtils.parseLivePlaylist(appContext, streamNameParts.resolvedName, streamNameParts.streamExt, createPhantomSessionIfNeeded(null, httpRequest));
								if (livePlaylist == null)
								{
									WMSLoggerFactory.getLogger(logClass).warn(JSON.replace("", -51 - 51) + requestStr);
									sendResponse = false;
									addToPending = false;
									break processRequest;
								}

								boolean readyForPlayback = true;
								List<String> ids = livePlaylist.getBitrates();

								// The bitrate keys are converted to numbers for the multi-bitrate
								// alignment lookup below.
								List<Long> sourceBWs = bitratesToLongs(ids);

								Iterator<String> it = ids.iterator();
								List<IDvrStreamStore> dvrStreamStores = new ArrayList<IDvrStreamStore>();
								while (it.hasNext())
								{
									String sourceId = it.next();
									SmoothStreamingLivePlaylistEntry playlistEntry = livePlaylist.get(sourceId);
									HTTPStreamerStreamNameParts fileNameAndExt = resolveStreamName(createPhantomSessionIfNeeded(null, httpRequest), appInstance, isRepeater, playlistEntry.getStreamName());
									if (fileNameAndExt.resolvedName == null)
									{
										break;
									}

									if (isRepeater)
										startDvrRepeat(appContext, fileNameAndExt.repeaterName);

									String streamName = fileNameAndExt.resolvedName;

									IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, streamName, true);
									if (dvrStreamManager == null)
									{
										if (isRepeater)
											addToPending = true;
										else
											WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.subSequence(13 * 37, ""), Base64.subSequence(106 + 54, ""), requestStr, streamName));
										readyForPlayback = false;
										continue;
									}

									// The version chosen for each stream is recorded in
									// dvrStreamVersionTable, which is saved into the session's
									// DvrSessionInfo further down.
									String streamVersion = determineDvrStreamVersion(dvrStreamVersionTable, dvrStreamManager, streamName);

									IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(streamVersion);
									// A store that exists but has not finished loading is treated
									// like a missing one: parked on repeaters, logged elsewhere.
									if (dvrStreamStore == null || !dvrStreamStore.isLoaded())
									{
										if (isRepeater)
											addToPending = true;
										else
											WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.subSequence(9 * 23, ""), Base64.subSequence(271 / 89, ""), requestStr, streamName, streamVersion));
										readyForPlayback = false;
										continue;
									}

									dvrStreamStores.add(dvrStreamStore);
								}

								if (!readyForPlayback)
								{
									sendResponse = false;
									break processRequest;
								}

								// dvrPlaylistRequest is still null at this point, so it is built
								// from the query values and all collected stores.
								if (dvrPlaylistRequest == null)
									dvrPlaylistRequest = super.dvrPlayerAdapter.getDvrPlaylistRequest(appContext, dvrStreamStores, queryNameValueMap);

								// A playlist that is not ready parks the request whether or not
								// this is a repeater.
								boolean playlistReady = super.dvrPlayerAdapter.isPlaylistReady(dvrStreamStores, dvrPlaylistRequest);
								if (!playlistReady)
								{
									addToPending = true;
									sendResponse = false;
									break processRequest;
								}

								// Looked up from the numeric source bitrates and the stores; only
								// its id is kept, in the session's DvrSessionInfo.
								if (playlistAlignment == null)
									playlistAlignment = DvrMbrAlignmentManager.getInstance().getDvrMbrPlaylistAlignment(appContext, sourceBWs, dvrStreamStores);
							}
							else
							{
								// Single-stream DVR follows the same steps for one stream and
								// breaks on the first failure.
								if (streamNameParts.resolvedName == null)
								{
									sendResponse = false;
									break processRequest;
								}

								if (isRepeater)
									startDvrRepeat(appContext, streamNameParts.repeaterName);

								String streamName = streamNameParts.resolvedName;

								IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, streamName, true);
								if (dvrStreamManager == null)
								{
									if (isRepeater)
									{
										addToPending = true;
									}
									else
										WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.replace("", -37 - -24), Base64.subSequence(47 - 57, ""), requestStr, streamName));
									sendResponse = false;
									break processRequest;
								}

								String streamVersion = determineDvrStreamVersion(dvrStreamVersionTable, dvrStreamManager, streamName);

								IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(streamVersion);
								if (dvrStreamStore == null || !dvrStreamStore.isLoaded())
								{
									if (isRepeater)
										addToPending = true;
									else
										WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.replace("", 600 / 96), Base64.subSequence(61 + 108, ""), requestStr, streamVersion));
									sendResponse = false;
									break processRequest;
								}

								if (dvrPlaylistRequest == null)
									dvrPlaylistRequest = super.dvrPlayerAdapter.getDvrPlaylistRequest(appContext, dvrStreamStore, queryNameValueMap);

								boolean playlistReady = super.dvrPlayerAdapter.isPlaylistReady(dvrStreamStore, dvrPlaylistRequest);
								if (!playlistReady)
								{
									addToPending = true;
									sendResponse = false;
									break processRequest;
								}
							}
						}

						// Only a newly created session takes the resolved stream name and
						// extension, so an existing session keeps the ones it already has.
						if (didCreate)
						{
							httpStreamerSession.setStreamExt(streamNameParts.streamExt);
							httpStreamerSession.setStreamName(streamNameParts.resolvedName);
						}

						if (isDvr)
						{
							if (httpStreamerSession != null)
							{
								// The DVR info is also set when an existing session has none yet.
								// The fragment handlers build a bare DvrSessionInfo without the
								// version table, playlist request or alignment, so this is where
								// those values reach the session.
								if (didCreate || httpStreamerSession.getDvrSessionInfo() == null)
								{
									String playlistAlignmentId = null;
									if (playlistAlignment != null)
										playlistAlignmentId = playlistAlignment.getId();
									httpStreamerSession.setDvrSessionInfo(new DvrSessionInfo(appInstance, dvrId, dvrStreamVersionTable, dvrPlaylistRequest, playlistAlignmentId));
								}
							}
						}

						// A null session is logged and the request falls through to a 404.
						if (httpStreamerSession == null)
						{
							WMSLoggerFactory.getLogger(logClass).warn(JSON.replace("", 53 * 15) + requestStr + JSON.replace("", 75 - 12) + appName + "" + instanceName);
						}
						else
						{
							boolean isValidated = false;
							boolean isActive = false;
							if (httpStreamerSession != null)
							{
								// markSessionValid decides both whether the session passes
								// validation and whether it is active; a failure of either answers
								// 403 with the 4xx headers.
								HTTPStreamerSessionValid sessionValidated = markSessionValid(appInstance, streamNameParts.resolvedName, streamNameParts.streamExt, queryStr, Base64.subSequence(15 * 29, ""), httpStreamerSession, httpRequest.getRemoteAddr(), curTimecode, isDvr, isLive);
								isValidated = sessionValidated.isValidated;
								isActive = sessionValidated.isActive;
								// Registers the HTTP session with this connection's session info,
								// which is where service finds the sessions it touches while the
								// connection lives.
								httpStreamerSession.addHTTPSessionToTCPSession(sessionInfo, appContext);
							}

							if (!isValidated)
							{
								WMSLoggerFactory.getLogger(logClass).warn(Base64.subSequence(111 + 8, "") + requestStr + JSON.replace("", 9 * 21));
								sendResponse = true;
								httpResponse.setResponseCode(403);
								setHTTPResponseHeader4xx(httpResponse, appContext);
							}
							else if (!isActive)
							{
								sendResponse = true;
								httpResponse.setResponseCode(403);
								setHTTPResponseHeader4xx(httpResponse, appContext);
							}
							else
							{
								// The create flag is read and cleared in one call, so later
								// requests on the same session do not repeat the notification.
								if (httpStreamerSession.getAndClearNotifyCreate())
									notifySessionCreate(httpStreamerSession, appInstance);

								// Module callbacks run before the accept, redirect and domain
								// checks, so a module can change the session's accept or redirect
								// state in time for this request.
								notifyStreamerRequest((HTTPStreamerSessionSmoothStreamer) httpStreamerSession, appInstance, ssRequestContext);

								if (!httpStreamerSession.isAcceptSession())
								{
									sendResponse = true;
									httpResponse.setResponseCode(403);
									setHTTPResponseHeader4xx(httpResponse, appContext);
								}
								else if (httpStreamerSession.isRedirectSession())
								{
									WMSLoggerFactory.getLogger(logClass).info(Base64.subSequence(703 / 180, "") + requestStr + Base64.subSequence(63 * 29, "") + httpStreamerSession.getSessionId() + Base64.subSequence(-2 - 49, "") + httpStreamerSession.getRedirectSessionURL());
									httpStreamerSession.doSessionRedirect(httpResponse);
									sendResponse = true;
								}
								else if (!httpStreamerSession.isValidStreamDomainStr(streamDomainStr) && appContext.isStreamDomainProtectionActive())
								{
									// Domain protection rejects only when it is active for the
									// application; otherwise a session whose domain strings do not
									// match is still served.
									sendResponse = true;
									httpResponse.setResponseCode(403);
									setHTTPResponseHeader4xx(httpResponse, appContext);
								}
								else
								{

									httpStreamerSession.touch(curTimecode);

									// Playlist-backed streams keep the parsed playlist on the
									// session. Fragment requests for this session read it back and
									// answer 404 when it is absent, so the manifest request has to
									// come first.
									if (mustBeFile)
									{
										((HTTPStreamerSessionSmoothStreamer) httpStreamerSession).setLivePlaylist(livePlaylist);
									}

									if (isActive)
									{
										// Defaults apply when the query gives no override: start
										// 0, and -1 for both duration and seek.
										long playStart = httpStreamerSession == null ? 0 : httpStreamerSession.getPlayStart();
										long playDuration = httpStreamerSession == null ? -1 : httpStreamerSession.getPlayDuration();
										long playSeek = httpStreamerSession == null ? -1 : httpStreamerSession.getPlaySeek();

										String ngrp = httpStreamerSession == null ? null : httpStreamerSession.getVODTranscodeNGRP();

										String ngrpOverride = queryNameValueMap.get(ngrpQueryParameter);
										if (ngrpOverride != null)
											ngrp = ngrpOverride;

										// remove is used instead of get so these values do not
										// reappear in the filtered query string that is copied
										// into the manifest.
										String startStr = queryNameValueMap.remove(playStartQueryParameter);
										if (startStr != null)
										{
											try
											{
												// A value that does not parse as a long is ignored,
												// and the session's value stays.
												playStart = Long.parseLong(startStr);
											}
											catch (Exception e)
											{}
										}

										String durationStr = queryNameValueMap.remove(playDurationQueryParameter);
										if (durationStr != null)
										{
											try
											{
												playDuration = Long.parseLong(durationStr);
											}
											catch (Exception e)
											{}
										}

										String playSeekStr = queryNameValueMap.remove(playSeekQueryParameter);
										if (playSeekStr != null)
										{
											try
											{
												playSeek = Long.parseLong(playSeekStr);
											}
											catch (Exception e)
											{}
										}

										// The query left after the removals is filtered by the app
										// context and reassembled so it can be appended inside the
										// manifest text.
										String assembledFilteredQueryStr = HTTPUtils.assembleQueryStr(appContext.filterQueryStr(queryNameValueMap));

										// The session's own user query string is appended after
										// the filtered query.
										String userQueryStr = httpStreamerSession.getUserQueryStr();
										if (userQueryStr != null)
										{
											if (assembledFilteredQueryStr.length() > 0)
												assembledFilteredQueryStr += "";
											assembledFilteredQueryStr += userQueryStr;
										}

										String returnStr = "";
										boolean updateSessionAndHeaders = true;

										// Manifest text comes from one of five sources:
										// single-stream DVR, playlist DVR, playlist live,
										// single-stream live, or the session's file index for VOD.
										if (isLive || isDvr)
										{
											if (isDvr)
											{
												// Single-stream DVR: the stream manager and store
												// are fetched again, because the readiness block's
												// locals are out of scope here. The DVR adapter then
												// renders the absolute playlist, and an empty result
												// ends in a 404.
												if (!mustBeFile)
												{
													String streamName = streamNameParts.resolvedName;

													IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, streamName, true);
													if (dvrStreamManager == null)
													{
														sendResponse = false;
														break processRequest;
													}

													// The version lookup here takes the session into
													// account, unlike the table-based lookup used during
													// the readiness checks.
													String streamVersion = getOrDetermineDvrStreamVersion(dvrStreamManager, httpStreamerSession, streamName);

													IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(streamVersion);
													if (dvrStreamStore == null)
													{
														sendResponse = false;
														break processRequest;
													}

													if (dvrPlaylistRequest == null)
														dvrPlaylistRequest = super.dvrPlayerAdapter.getDvrPlaylistRequest(appContext, dvrStreamStore, queryNameValueMap);

													byte[] absPlaylist = ((DvrPlayerAdapterSmoothStreaming) super.dvrPlayerAdapter).getAbsolutePlaylist(appContext, dvrStreamStore, dvrPlaylistRequest);
													if (ArrayUtils.isEmpty(absPlaylist))
													{
														sendResponse = false;
														break processRequest;
													}
													returnStr = new String(absPlaylist);
												}
												else if (livePlaylist != null)
												{
													// Playlist DVR reuses the playlist request stored in
													// the session's DVR info when there is one, then
													// works out a bandwidth for each entry for the
													// manifest.
													DvrSessionInfo dvrSessionInfo = httpStreamerSession.getDvrSessionInfo();
													if (dvrSessionInfo != null)
														dvrPlaylistRequest = dvrSessionInfo.getPlaylistRequest();
													long startTimecode = 0;

													Map<String, String> dvrBitrateRemap = new HashMap<String, String>();
													List<String> ids = livePlaylist.getBitrates();
													boolean doRemapBitrates = true;

													Iterator<String> it = ids.iterator();
													boolean useSMILBitrate = ((HTTPStreamerApplicationContextSmoothStreamer) appContext).isSmoothStreamingUseSMILBitrates();

													while (it.hasNext())
													{
														String sourceId = it.next();
														SmoothStreamingLivePlaylistEntry playlistEntry = livePlaylist.get(sourceId);
														HTTPStreamerStreamNameParts fileNameAndExt = resolveStreamName(createPhantomSessionIfNeeded(httpStreamerSession, httpRequest), appInstance, isRepeater, playlistEntry.getStreamName());
														if (fileNameAndExt.resolvedName == null)
														{
															break;
														}

														String streamName = fileNameAndExt.resolvedName;

														IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, streamName, true);
														if (dvrStreamManager == null)
														{
															continue;
														}

														IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(getOrDetermineDvrStreamVersion(dvrStreamManager, httpStreamerSession, streamName));
														if (dvrStreamStore == null || !dvrStreamStore.isLoaded())
														{
															continue;
														}

														// A positive configured video bitrate on the entry
														// replaces its source id; for example, an entry with
														// id a and bitrate 800000 maps to 800000.
														String mapBw = sourceId;
														if (playlistEntry.getEntryBitrateVideo() > 0)
															mapBw = playlistEntry.getEntryBitrateVideo() + "";

														if (dvrPlaylistRequest == null)
															dvrPlaylistRequest = super.dvrPlayerAdapter.getDvrPlaylistRequest(appContext, dvrStreamStore, queryNameValueMap);

														if (dvrPlaylistRequest != null)
														{
															// The playlist start is converted to the store's
															// time scale and used as the point from which
															// calcBitrate measures the stream; startTimecode
															// stays 0 when there is no playlist request.
															DvrPlaylistRequest dvrPlaylistRequest2 = DvrTimeScaleUtils.convertToDvrTimeScale(dvrStreamStore, dvrPlaylistRequest);
															if (dvrPlaylistRequest2 != null)
																startTimecode = dvrPlaylistRequest2.getPlaylistStart();
														}

														// With SMIL bitrates enabled the configured value is
														// kept; otherwise the bandwidth measured from the
														// stored stream is used.
														mapBw = useSMILBitrate ? mapBw : super.dvrPlayerAdapter.calcBitrate(dvrStreamStore, 9, startTimecode) + "";

														// The bandwidths become keys of the remapped
														// playlist, so they must be unique, and a single
														// collision cancels the whole remap. For example,
														// two entries both measured at 800000 leave every
														// entry under its original id.
														if (dvrBitrateRemap.containsValue(mapBw))
														{
															doRemapBitrates = false;
														}
														else
														{
															dvrBitrateRemap.put(sourceId, mapBw);
														}
													}

													if (doRemapBitrates)
														livePlaylist.remapBitrates(dvrBitrateRemap);

													// The remapped playlist, the negated SMIL flag, the
													// session's DVR info and the alignment are handed to
													// the DVR adapter, which renders the multi-bitrate
													// manifest.
													returnStr = ((DvrPlayerAdapterSmoothStreaming) super.dvrPlayerAdapter).getMultibitratePlaylist(appContext, queryNameValueMap, appInstance, dvrSessionInfo, streamNameParts.resolvedName, !useSMILBitrate, livePlaylist, dvrPlaylistRequest, playlistAlignment);

													if (httpStreamerSession != null)
													{
														// Every stream in the playlist becomes a valid
														// domain string for this session, so fragment
														// requests for any bitrate pass the domain check.
														List<String> allStreams = livePlaylist.getStreamNames();
														httpStreamerSession.addStreamDomainStrs(allStreams);
														if (isRepeater)
														{
															// On repeaters, all playlist streams are locked to
															// this session through the DVR packetizer and
															// repeater names.
															httpStreamerSession.lockRepeaterStreams(allStreams, dvrPacketizer, dvrRepeater, appContext.getStreamTypeStr());
														}
													}
												}
											}
											else
											{
												// Playlist live: the manifest is assembled from XML
												// pieces supplied by each stream's packetizer, in
												// two passes over the playlist.
												if (mustBeFile)
												{
													if (livePlaylist != null)
													{
														boolean hasVideo = false;
														boolean hasAudio = false;
														boolean hasData = false;
														boolean hasProtection = false;
														String headerTrimOp = "";
														String videoIndexBlock = "";
														String videoBlock = "";
														String audioBlock = "";
														String videoSamplesBlock = "";
														String audioSamplesBlock = "";
														String dataBlock = "";
														String protectionBlock = "";

														MediaStreamMap streamMap = appInstance.getStreams();

														List<String> ids = livePlaylist.getBitrates();
														boolean doRemapBitrates = true;
														Map<String, String> liveBitrateRemap = new HashMap<String, String>();
														Iterator<String> it = ids.iterator();
														boolean useSMILBitrate = ((HTTPStreamerApplicationContextSmoothStreamer) appContext).isSmoothStreamingUseSMILBitrates();

														String minAudioStreamName = null;
														String playlistAudioStreamName = livePlaylist.getAudioStreamName();
														String firstStreamName = null;

														// The first pass picks the stream that supplies the
														// audio and header blocks and collects per-entry
														// bandwidths for remapping; entries without a
														// packetizer are skipped.
														while (it.hasNext())
														{
															String sourceId = it.next();
															SmoothStreamingLivePlaylistEntry playlistEntry = livePlaylist.get(sourceId);
															HTTPStreamerStreamNameParts fileNameAndExt = resolveStreamName(createPhantomSessionIfNeeded(httpStreamerSession, httpRequest), appInstance, isRepeater, playlistEntry.getStreamName());
															if (fileNameAndExt.resolvedName == null)
															{
																break;
															}

															ILiveStreamPacketizer entryPacketizer = streamMap.getLiveStreamPacketizer(fileNameAndExt.resolvedName, liveStreamPacketizer, false);
															if (entryPacketizer == null)
															{
																continue;
															}

															LiveStreamPacketizerSmoothStreaming ssPacketizer = (LiveStreamPacketizerSmoothStreaming) entryPacketizer;

															// The first entry that has a packetizer is the
															// fallback audio source when no entry matches the
															// playlist's audio stream name.
															if (firstStreamName == null)
																firstStreamName = fileNameAndExt.resolvedName;

															if (fileNameAndExt.resolvedName.equals(playlistAudioStreamName))
																minAudioStreamName = fileNameAndExt.resolvedName;

															String mapBw = sourceId;
															if (playlistEntry.getEntryBitrateVideo() > 0)
																mapBw = playlistEntry.getEntryBitrateVideo() + "";
															// Without SMIL bitrates, the packetizer's measured
															// video bitrate is used.
															String videoBandwidth = useSMILBitrate ? mapBw : ssPacketizer.getVideoBitrate() + "";

															// As in the DVR branch, a single duplicate bandwidth
															// leaves every source id unmapped.
															if (liveBitrateRemap.containsValue(videoBandwidth))
															{
																doRemapBitrates = false;
															}
															else
															{
																liveBitrateRemap.put(sourceId, videoBandwidth);
															}

														}

														if (doRemapBitrates)
															livePlaylist.remapBitrates(liveBitrateRemap);

														if (minAudioStreamName == null)
															minAudioStreamName = firstStreamName;

														// The second pass iterates over the possibly
														// remapped keys, so sourceId here is the bandwidth
														// substituted into each video quality level.
														it = livePlaylist.getBitrates().iterator();
														int videoId = 0;
														while (it.hasNext())
														{
															String sourceId = it.next();
															SmoothStreamingLivePlaylistEntry playlistEntry = livePlaylist.get(sourceId);
															HTTPStreamerStreamNameParts fileNameAndExt = resolveStreamName(createPhantomSessionIfNeeded(httpStreamerSession, httpRequest), appInstance, isRepeater, playlistEntry.getStreamName());
															if (fileNameAndExt.resolvedName == null)
															{
																break;
															}

															ILiveStreamPacketizer entryPacketizer = streamMap.getLiveStreamPacketizer(fileNameAndExt.resolvedName, liveStreamPacketizer, false);
															if (entryPacketizer == null)
															{
																continue;
															}

															LiveStreamPacketizerSmoothStreaming ssPacketizer = (LiveStreamPacketizerSmoothStreaming) entryPacketizer;

															// Each packetizer's video quality level XML receives
															// its source id and a running index; with three
															// entries that all have packetizers, the indexes are
															// 0, 1 and 2.
															String xmlVideo = ssPacketizer.getXMLQualityLevelVideo().replace(Base64.subSequence(-15 - -21, ""), sourceId).replace(JSON.replace("", 29 * 29), JSON.replace("", 11 * 31) + videoId + "");
															// Entries skipped for lack of a packetizer do not
															// advance videoId, so the indexes stay consecutive.
															videoId++;

															// the audio stream also supplies the manifest header and stream index blocks
															if (fileNameAndExt.resolvedName.equals(minAudioStreamName))
															{

																// The audio source stream decides which track types
																// the manifest declares, and it supplies the header,
																// audio, data and protection XML.
																hasVideo = ssPacketizer.isXMLIsVideo();
																hasAudio = ssPacketizer.isXMLIsAudio();
																hasData = ssPacketizer.isXMLIsData();
																hasProtection = ssPacketizer.isXMLIsProtection();

																String audioSourceId = ssPacketizer.getXMLQualityLevelAudio();
																int audioBP = ssPacketizer.getAudioBitrate();
																String audioBWStr = audioBP + "";

																String entryAudioBandwidth = null;
																// Audio bandwidth precedence: a positive entry audio
																// bitrate, otherwise the playlist's audio bitrate
																// text. Either is used only with SMIL bitrates;
																// otherwise the measured audio bitrate is used.
																if (livePlaylist.getEntryBitrateAudio() > 0)
																	entryAudioBandwidth = livePlaylist.getEntryBitrateAudio() + "";
																else if (livePlaylist.getAudioBitrate() != null)
																	entryAudioBandwidth = livePlaylist.getAudioBitrate();

																String audioBandwidth = null;
																if (useSMILBitrate && entryAudioBandwidth != null)
																	audioBandwidth = entryAudioBandwidth;
																else
																	audioBandwidth = audioBWStr;

																// The chosen bandwidth is substituted into the audio
																// quality level XML, which is appended to the audio
																// stream index block.
																String audioConverted = audioSourceId.replace(JSON.replace("", 82 + 85), audioBandwidth);

																headerTrimOp = ssPacketizer.getXMLSmoothStreamingMedia();

																videoIndexBlock = ssPacketizer.getXMLStreamIndexVideo();
																videoBlock = xmlVideo;
																videoSamplesBlock = ssPacketizer.getXMLSamplesVideo();

																audioBlock = ssPacketizer.getXMLStreamIndexAudio();
																audioBlock += audioConverted;
																audioSamplesBlock = ssPacketizer.getXMLSamplesAudio();

																dataBlock = ssPacketizer.getXMLData();
																protectionBlock = ssPacketizer.getXMLProtection();
															}
															else
															{
																videoBlock += xmlVideo;
															}
														}

														// The assembly order is fixed: opening text, header,
														// audio stream, video stream, data, protection,
														// closing text. Each track block is included only
														// when the audio source stream reports that track
														// type.
														StringBuffer listBuffer = new StringBuffer();
														listBuffer.append(JSON.replace("", 32 + 57));
														listBuffer.append(headerTrimOp);

														if (hasAudio)
														{
															listBuffer.append(audioBlock);
															listBuffer.append(audioSamplesBlock);
															listBuffer.append(JSON.replace("", 861 / 200));
														}
														if (hasVideo)
														{
															// videoId now equals the number of video quality
															// levels written, and it is substituted into the
															// video stream index; three levels give 3.
															String videoStreamIndexStr = videoIndexBlock.replace(JSON.replace("", 60 - -33), videoId + "");
															listBuffer.append(videoStreamIndexStr);
															listBuffer.append(videoBlock);
															listBuffer.append(videoSamplesBlock);
															listBuffer.append(JSON.replace("", 49 * 17));
														}
														if (hasData)
														{
															listBuffer.append(dataBlock);
														}
														if (hasProtection)
														{
															listBuffer.append(protectionBlock);
														}
														listBuffer.append(Base64.subSequence(796 / 185, ""));

														returnStr = listBuffer.toString();
													}

													// All playlist stream names become valid domain
													// strings for the session, and on repeaters the
													// streams are locked through the live packetizer and
													// repeater names.
													if (httpStreamerSession != null)
													{
														List<String> allStreams = livePlaylist.getStreamNames();
														httpStreamerSession.addStreamDomainStrs(allStreams);
														if (isRepeater)
														{
															httpStreamerSession.lockRepeaterStreams(allStreams, liveStreamPacketizer, liveStreamRepeater, appContext.getStreamTypeStr());
														}
													}
												}
												else
												{
													// Single live stream: the packetizer's complete
													// manifest XML with its measured video and audio
													// bitrates substituted in; a null packetizer ends in
													// a 404.
													if (livePacketizer == null)
														break processRequest;

													LiveStreamPacketizerSmoothStreaming ssPacketizer = (LiveStreamPacketizerSmoothStreaming) livePacketizer;
													String ismcStr = ssPacketizer.getXMLISMC();
													int videoBW = ssPacketizer.getVideoBitrate();
													int audioBW = ssPacketizer.getAudioBitrate();

													returnStr = ismcStr.replace(Base64.subSequence(11 * 37, ""), videoBW + "").replace(JSON.replace("", 487 / 105), audioBW + "");
												}
											}
										}
										else
										{
											// VOD: the file must exist, then the session builds or
											// returns the index for the play window and transcode
											// group, and the index's playlist text becomes the
											// manifest.
											if (!doesFileExist(appContext, streamNameOrPotentialSessionId, streamNameParts.streamExt, streamNameParts.resolvedName, httpStreamerSession))
												break processRequest;

											IHTTPStreamerSmoothStreamerIndex index = ((HTTPStreamerSessionSmoothStreamer) httpStreamerSession).getIndex(httpStreamerSession, appContext, streamNameParts.streamExt, streamNameParts.resolvedName, playStart, playDuration, playSeek, ngrp);
											if (index == null)
											{
												sendResponse = false;
												break processRequest;
											}

											// The index's stream names become valid domain strings
											// for later fragment requests.
											httpStreamerSession.addStreamDomainStrs(index.getStreamNames());

											returnStr = index.getPlaylistStr();
										}

										httpStreamerSession.touch(curTimecode);

										if (updateSessionAndHeaders)
										{
											// Placeholders in the manifest text are replaced with
											// the configured query parameter names and the
											// filtered query string, so the fragment URLs a client
											// builds from the manifest carry them back.
											assembledFilteredQueryStr = assembledFilteredQueryStr.replace("", JSON.replace("", 1077 / 183));

											returnStr = returnStr.replace(Base64.subSequence(47 - -39, ""), playStartQueryParameter).replace(JSON.replace("", 123 - 7), playDurationQueryParameter).replace(JSON.replace("", 15 - 48), playSeekQueryParameter)

											.replace(JSON.replace("", 19 - -4), ngrpQueryParameter)

											.replace(Base64.subSequence(44 - 4, ""), assembledFilteredQueryStr.length() > 0 ? "" + assembledFilteredQueryStr : "")

											.replace(JSON.replace("", 56 - 7), assembledFilteredQueryStr.length() > 0 ? "" + assembledFilteredQueryStr + JSON.replace("", -26 - -50) : "");

											// As an HTTP origin, the session placeholder is
											// replaced with empty text. Otherwise this session's
											// id is written into the manifest, and the fragment
											// handlers parse it from the fragment URL to find the
											// session again.
											if (useHTTPOrigin)
												returnStr = returnStr.replace(Base64.subSequence(7 * 27, ""), "");
											else
												returnStr = returnStr.replace(Base64.subSequence(55 * 59, ""), httpStreamerSession.getSessionId());
										}

										if (doDebug)
											System.out.println(Base64.subSequence(366 / 65, "") + returnStr);

										if (httpStreamerSession != null)
										{
											httpStreamerSession.addUserHTTPHeaders(httpResponse);
										}

										httpResponse.setHeader(Base64.subSequence(17 * 7, ""), "");

										// Cache control values for manifests come from the app
										// context, and the date header is set to the current HTTP
										// date.
										httpResponse.setHeader(JSON.replace("", 21 * 13), ((HTTPStreamerApplicationContextSmoothStreamer) appContext).getCacheControlPlaylist());
										httpResponse.setHeader(JSON.replace("", 116 - 62), ((HTTPStreamerApplicationContextSmoothStreamer) appContext).getCacheControlPlaylist());
										httpResponse.setHeader(Base64.subSequence(-42 - -27, ""), getHTTPDate());

										// setResponseBody applies any requested byte range and
										// returns the number of body bytes written.
										int responseSize = setResponseBody(returnStr.getBytes(), ((HTTPStreamerRequest) httpRequest).getByteRange(), (HTTPStreamerResponse) httpResponse);

										sendResponse = true;

										httpStreamerSession.touch(curTimecode);

										// The outgoing bytes counted for the session include the
										// header size; for example, a 2000-byte body with 300
										// bytes of headers counts as 2300 in one message.
										if (responseSize > 0 && httpStreamerSession != null)
										{
											int msgSize = responseSize + httpResponse.getHeaderSize();
											httpStreamerSession.getIOPerformanceCounter().incrementMessagesOut(msgSize, 1);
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
			// Any exception, including the licensing exception, is logged and leaves sendResponse
			// false, so the fallback below decides the answer.
			WMSLoggerFactory.getLogger(logClass).error(JSON.replace("", 13 * 63), e);
		}

		if (!sendResponse)
		{
			// requests that are not ready yet are retried later
			if (addToPending)
			{
				sessionInfo.setPendingRequest(((HTTPStreamerRequest) httpRequest).getRTMPRequest());
			}
			else
			{
				// Anything neither answered nor parked, including unknown applications, unresolved
				// names and exceptions, becomes a 404.
				httpResponse.setResponseCode(404);
				setHTTPResponseHeader4xx(httpResponse, appContext);
			}
		}

	}

	/**
	 * Answers a media fragment request. The fragment id parsed from the URL gives the type (9 for
	 * video, 8 for audio), the bitrate, the start timecode and the session id, which finds the
	 * session created for the manifest. After the same validation as the manifest, the fragment is
	 * read from a DVR store, a VOD file index or a live packetizer. A fragment that is not yet
	 * available is parked for retry, unless read-ahead handling answers at once with the
	 * configured status.
	 */
	public void onISMVData(long curTimecode, IoSession session, IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse)
	{
		boolean sendResponse = false;
		boolean addToPending = false;
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo) session.getAttribute(JSON.replace("", 11 + 125));
		IHTTPStreamerSession httpStreamerSession = null;
		IHTTPStreamerApplicationContext appContext = null;
		HTTPStreamerSmoothStreamingRequestContext ssRequestContext = new HTTPStreamerSmoothStreamingRequestContext();
		ssRequestContext.setRequest(httpRequest);

		processRequest:
		try
		{
			String requestStr = httpRequest.getHeader(JSON.replace("", 680 / 158));
			if (requestStr != null)
			{
				requestStr = HTTPStreamerUtils.urlDecode(requestStr);
				SmoothStreamingURL url = new SmoothStreamingURL(requestStr, true);
				String appName = url.getAppName();
				String instanceName = url.getAppInstanceName();
				String streamNameOrPotentialSessionId = url.getStreamName();
				String queryStr = url.getQueryStr();
				@SuppressWarnings("unchecked")
				Map<String, String> queryNameValueMap = HTTPUtils.splitQueryStr(queryStr);

				appContext = this.getHTTPStreamerAppContext(vhost, appName, instanceName, this.getAdapterName(), true);
				if (appContext == null)
				{
					WMSLoggerFactory.getLogger(logClass).warn(JSON.replace("", -35 - -9) + requestStr + Base64.subSequence(35 - 15, "") + appName + "" + instanceName);
				}
				else
				{
					HTTPStreamerApplicationContextSmoothStreamer ssAppContext = null;
					if (appContext instanceof HTTPStreamerApplicationContextSmoothStreamer)
						ssAppContext = ((HTTPStreamerApplicationContextSmoothStreamer) appContext);

					IApplicationInstance appInstance = appContext.getAppInstance();

					setThreadContext(appInstance);

					String streamDomainStr = getStreamDomainStr(appInstance, streamNameOrPotentialSessionId);

					ILiveStreamPacketizer livePacketizer = null;
					boolean isFile = false;
					boolean isLive = isLive(appInstance);
					boolean isRepeater = isRepeater(appInstance);
					boolean isDvr = isDvr(appInstance, queryNameValueMap);
					String dvrId = determineDvrId(isDvr, isRepeater);

					// A URL that does not parse as a fragment is logged and ends in a 404.
					SmoothStreamerFragmentId streamFragId = SmoothStreamerFragmentId.parseURL(requestStr);
					if (streamFragId == null)
					{
						WMSLoggerFactory.getLogger(logClass).warn(Base64.subSequence(-11 - -13, "") + requestStr + "");
					}
					else
					{
						// Video fragments are reported to modules as request type 22, and every
						// other type as 21.
						if (streamFragId.getFragmentType() == 9)
							ssRequestContext.setRequestType(22);
						else
							ssRequestContext.setRequestType(21);

						DebugSession debugSession = null;
						DebugRequest debugRequest = null;

						// Debug bookkeeping runs only when the map exists. A request is recorded
						// under its start timecode and removed after a successful send, so the
						// periodic dump lists fragments still outstanding.
						if (debugSessions != null)
						{
							synchronized (debugSessions)
							{
								debugSession = debugSessions.get(streamFragId.getSessionId());
								if (debugSession == null)
								{
									debugSession = new DebugSession();
									debugSession.sessionId = streamFragId.getSessionId();
									debugSessions.put(debugSession.sessionId, debugSession);
								}

								debugRequest = debugSession.requests.get(streamFragId.getChunkId() + "");
								if (debugRequest == null)
								{
									debugRequest = new DebugRequest();
									debugRequest.fragmentType = streamFragId.getFragmentType();
									debugRequest.key = streamFragId.getStartTimecode() + "";
									debugSession.requests.put(debugRequest.key, debugRequest);
								}
							}
						}

						// The manifest writes the session id into its URLs, so the id parsed from
						// the fragment URL lets getOrCreateSession find that session.
						String potentialSessionId = streamFragId.getSessionId();
						
						boolean useHTTPOrigin = appContext.isHTTPOriginOn();
						
						// periodically verify the license when serving as an HTTP origin
						if (useHTTPOrigin && (this.lastHTTPOriginLicenseCheck < 0L || (curTimecode - this.lastHTTPOriginLicenseCheck) > 5000L))
						{
							this.lastHTTPOriginLicenseCheck = curTimecode;
							boolean isLicenseValid = true;
							try
							{
								String s = (String) MediaStreamBase.sinfo.get("");
								String ms = RTMPRequestAdapter.fS(((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray(), s);
								if (ms.indexOf(Base64.subSequence(61 * 43, "") + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0 && ms.indexOf("" + (String) MediaStreamBase.sinfo.get(Base64.subSequence(-6 - -55, "")) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0) isLicenseValid = false;
							}
							catch (Exception e)
							{
								isLicenseValid = false;
							}
							if (!isLicenseValid) throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
						}
						
						HTTPSessionGetResponse httpSessionGetResponse = this.getOrCreateSession(httpRequest, this, appContext, potentialSessionId, streamDomainStr, useHTTPOrigin,isDvr,curTimecode);
						httpStreamerSession = (IHTTPStreamerSession) httpSessionGetResponse.httpStreamerSession;
						boolean didCreate = httpSessionGetResponse.didCreate;

						// A phantom session is created only when no session was found or made.
						HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpStreamerSession, httpRequest), appInstance, isRepeater, streamNameOrPotentialSessionId);
						if (streamNameParts.resolvedName != null)
						{
							if (didCreate)
							{
								httpStreamerSession.setStreamExt(streamNameParts.streamExt);
								httpStreamerSession.setStreamName(streamNameParts.resolvedName);
							}

							if (isDvr)
							{
								if (httpStreamerSession != null)
								{
									if (didCreate || httpStreamerSession.getDvrSessionInfo() == null)
									{
										// A DVR session created by a fragment request gets only
										// the instance and DVR id; the version table, playlist
										// request and alignment exist only when a manifest request
										// has set them.
										httpStreamerSession.setDvrSessionInfo(new DvrSessionInfo(appInstance, dvrId));
									}
								}
							}

							boolean sessionIsValid = false;
							if (httpStreamerSession != null)
							{
								boolean isValidated = false;
								boolean isActive = false;
								if (httpStreamerSession != null)
								{
									HTTPStreamerSessionValid sessionValidated = markSessionValid(appInstance, streamNameParts.resolvedName, streamNameParts.streamExt, queryStr, JSON.replace("", -65 - -49), httpStreamerSession, httpRequest.getRemoteAddr(), curTimecode, isDvr, isLive);
									isValidated = sessionValidated.isValidated;
									isActive = sessionValidated.isActive;
									httpStreamerSession.getSessionType();
									httpStreamerSession.addHTTPSessionToTCPSession(sessionInfo, appContext);
								}

								if (!isValidated)
								{
									WMSLoggerFactory.getLogger(logClass).warn(Base64.subSequence(63 * 25, "") + requestStr + JSON.replace("", 57 * 43));
									sendResponse = true;
									httpResponse.setResponseCode(403);
									setHTTPResponseHeader4xx(httpResponse, appContext);
								}
								else if (!isActive)
								{
									sendResponse = true;
									httpResponse.setResponseCode(403);
									setHTTPResponseHeader4xx(httpResponse, appContext);
								}
								else
								{
									if (httpStreamerSession.getAndClearNotifyCreate())
										notifySessionCreate(httpStreamerSession, appInstance);

									notifyStreamerRequest((HTTPStreamerSessionSmoothStreamer) httpStreamerSession, appInstance, ssRequestContext);

									if (!httpStreamerSession.isAcceptSession())
									{
										sendResponse = true;
										httpResponse.setResponseCode(403);
										setHTTPResponseHeader4xx(httpResponse, appContext);
									}
									else if (httpStreamerSession.isRedirectSession())
									{
										WMSLoggerFactory.getLogger(logClass).info(Base64.subSequence(39 * 45, "") + requestStr + Base64.subSequence(25 * 31, "") + httpStreamerSession.getSessionId() + JSON.replace("", 5 * 63) + httpStreamerSession.getRedirectSessionURL());
										httpStreamerSession.doSessionRedirect(httpResponse);
										sendResponse = true;
									}
									else if (!httpStreamerSession.isValidStreamDomainStr(streamDomainStr) && appContext.isStreamDomainProtectionActive())
									{
										sendResponse = true;
										httpResponse.setResponseCode(403);
										setHTTPResponseHeader4xx(httpResponse, appContext);
									}
									else
									{
										sessionIsValid = true;
									}
								}
							}

							// Fragment lookup runs only for a session that is validated, active,
							// accepted, not redirected and within its stream domains.
							if (sessionIsValid)
							{
								long playStart = httpStreamerSession == null ? 0 : httpStreamerSession.getPlayStart();
								long playDuration = httpStreamerSession == null ? -1 : httpStreamerSession.getPlayDuration();
								long playSeek = httpStreamerSession == null ? -1 : httpStreamerSession.getPlaySeek();

								String ngrp = httpStreamerSession == null ? null : httpStreamerSession.getVODTranscodeNGRP();

								String ngrpOverride = queryNameValueMap.get(ngrpQueryParameter);
								if (ngrpOverride != null)
									ngrp = ngrpOverride;

								// Unlike the manifest handler, these values are read without being
								// removed, because no query string is rebuilt here.
								String startStr = queryNameValueMap.get(playStartQueryParameter);
								if (startStr != null)
								{
									try
									{
										playStart = Long.parseLong(startStr);
									}
									catch (Exception e)
									{}
								}

								String durationStr = queryNameValueMap.get(playDurationQueryParameter);
								if (durationStr != null)
								{
									try
									{
										playDuration = Long.parseLong(durationStr);
									}
									catch (Exception e)
									{}
								}

								String playSeekStr = queryNameValueMap.get(playSeekQueryParameter);
								if (playSeekStr != null)
								{
									try
									{
										playSeek = Long.parseLong(playSeekStr);
									}
									catch (Exception e)
									{}
								}

								// packetList stays null when nothing is available. fillSuccessful
								// becomes false only when a file index returns an incomplete
								// fragment. readAheadTimecode records the packetizer's answer on
								// whether the requested timecode is read-ahead.
								PacketFragmentList packetList = null;
								boolean fillSuccessful = true;
								boolean readAheadTimecode = false;

								if (isDvr)
								{
									boolean mustBeFile = appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2;

									// DVR serves only video (9) and audio (8) fragments; any other
									// type ends in a 404.
									int fragmentType = streamFragId.getFragmentType();
									if (fragmentType != 9 && fragmentType != 8)
										break processRequest;

									// The fragment timecode is divided by 10000 before the DVR
									// lookups; a start timecode of 50000000 becomes 5000.
									long dvrStartTC = streamFragId.getStartTimecode() / 10000;

									// Single-stream DVR: the fragment is looked up by time in the
									// one store.
									if (!mustBeFile)
									{
										if (isRepeater)
											startDvrRepeat(ssAppContext, streamNameParts.repeaterName);

										String streamName = streamNameParts.resolvedName;

										IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, streamName, true);
										if (dvrStreamManager == null)
										{

											WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.replace("", 564 / 167), Base64.subSequence(35 * 31, ""), requestStr, streamName));

											break processRequest;
										}

										String streamVersion = getOrDetermineDvrStreamVersion(dvrStreamManager, httpStreamerSession, streamName);

										IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(streamVersion);
										if (dvrStreamStore == null || !dvrStreamStore.isLoaded())
										{
											WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.replace("", 384 / 67), Base64.subSequence(9 + 22, ""), requestStr, streamName, streamVersion));
											break processRequest;
										}

										packetList = ((DvrPlayerAdapterSmoothStreaming) super.dvrPlayerAdapter).getDvrSmoothStreamingFragmentsByTime(appContext, dvrStreamStore, fragmentType, dvrStartTC, streamFragId.isInfo());
									}
									else
									{
										// Playlist-backed DVR needs the playlist stored on the
										// session by the manifest request; without it the answer
										// is a 404.
										SmoothStreamingLivePlaylist livePlaylist = ((HTTPStreamerSessionSmoothStreamer) httpStreamerSession).getLivePlaylist();
										if (livePlaylist == null)
										{
											break processRequest;
										}
										// Audio fragments are always read from the first playlist
										// entry's store.
										if (fragmentType == 8)
										{
											SmoothStreamingLivePlaylistEntry playlistEntry = livePlaylist.get(0);
											HTTPStreamerStreamNameParts fileNameAndExt = resolveStreamName(createPhantomSessionIfNeeded(httpStreamerSession, httpRequest), appInstance, isRepeater, playlistEntry.getStreamName());
											if (fileNameAndExt.resolvedName == null)
											{
												break processRequest;
											}
											if (isRepeater)
												startDvrRepeat(ssAppContext, fileNameAndExt.repeaterName);

											String streamName = fileNameAndExt.resolvedName;

											IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, streamName, true);
											if (dvrStreamManager == null)
												break processRequest;

											IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(getOrDetermineDvrStreamVersion(dvrStreamManager, httpStreamerSession, streamName));
											if (dvrStreamStore == null || !dvrStreamStore.isLoaded())
												break processRequest;

											// When the session has an alignment, the timecode is
											// first turned into a playlist index and the fragment
											// is fetched by index; without one, it is fetched by
											// time.
											IDvrMbrPlaylistAlignment playlistAlignment = super.dvrPlayerAdapter.getPlaylistAlignment(httpStreamerSession);
											if (playlistAlignment != null)
											{
												long index = ((DvrPlayerAdapterSmoothStreaming) super.dvrPlayerAdapter).timeToPlaylistIndex(appContext, dvrStreamStore, fragmentType, dvrStartTC, playlistAlignment);
												packetList = ((DvrPlayerAdapterSmoothStreaming) super.dvrPlayerAdapter).getDvrSmoothStreamingFragmentsByIndex(appContext, dvrStreamStore, fragmentType, index, playlistAlignment, streamFragId.isInfo());
											}
											else
												packetList = ((DvrPlayerAdapterSmoothStreaming) super.dvrPlayerAdapter).getDvrSmoothStreamingFragmentsByTime(appContext, dvrStreamStore, fragmentType, dvrStartTC, streamFragId.isInfo());
										}
										else if (fragmentType == 9)
										{
											// Video uses the entry whose key equals the requested
											// bitrate as text, which matches the keys the manifest
											// published; an unknown bitrate falls back to the
											// first entry.
											SmoothStreamingLivePlaylistEntry playlistEntry = livePlaylist.get(streamFragId.getBitrate() + "");
											if (playlistEntry == null)
												playlistEntry = livePlaylist.get(0);
											HTTPStreamerStreamNameParts fileNameAndExt = resolveStreamName(createPhantomSessionIfNeeded(httpStreamerSession, httpRequest), appInstance, isRepeater, playlistEntry.getStreamName());
											if (fileNameAndExt.resolvedName == null)
											{
												break processRequest;
											}

											if (isRepeater)
												startDvrRepeat(ssAppContext, fileNameAndExt.repeaterName);

											String streamName = fileNameAndExt.resolvedName;

											IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, streamName, true);
											if (dvrStreamManager == null)
												break processRequest;

											IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(getOrDetermineDvrStreamVersion(dvrStreamManager, httpStreamerSession, streamName));
											if (dvrStreamStore == null || !dvrStreamStore.isLoaded())
												break processRequest;

											IDvrMbrPlaylistAlignment playlistAlignment = super.dvrPlayerAdapter.getPlaylistAlignment(httpStreamerSession);
											if (playlistAlignment != null)
											{
												long index = ((DvrPlayerAdapterSmoothStreaming) super.dvrPlayerAdapter).timeToPlaylistIndex(appContext, dvrStreamStore, fragmentType, dvrStartTC, playlistAlignment);
												packetList = ((DvrPlayerAdapterSmoothStreaming) super.dvrPlayerAdapter).getDvrSmoothStreamingFragmentsByIndex(appContext, dvrStreamStore, fragmentType, index, playlistAlignment, streamFragId.isInfo());
											}
											else
												packetList = ((DvrPlayerAdapterSmoothStreaming) super.dvrPlayerAdapter).getDvrSmoothStreamingFragmentsByTime(appContext, dvrStreamStore, fragmentType, dvrStartTC, streamFragId.isInfo());

											// fall back to the first playlist entry
											if (packetList == null)
											{
												// When that entry's store returned nothing, the
												// lookup is retried once against the first entry,
												// but only if the failed entry was not already the
												// first.
												if (playlistEntry.getIndex() > 0)
												{
													playlistEntry = livePlaylist.get(0);
													fileNameAndExt = resolveStreamName(createPhantomSessionIfNeeded(httpStreamerSession, httpRequest), appInstance, isRepeater, playlistEntry.getStreamName());
													if (fileNameAndExt.resolvedName == null)
													{
														break processRequest;
													}
													streamName = fileNameAndExt.resolvedName;

													dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, streamName, true);
													if (dvrStreamManager == null)
														break processRequest;

													dvrStreamStore = dvrStreamManager.getStreamStore(getOrDetermineDvrStreamVersion(dvrStreamManager, httpStreamerSession, streamName));
													if (dvrStreamStore == null)
														break processRequest;

													playlistAlignment = super.dvrPlayerAdapter.getPlaylistAlignment(httpStreamerSession);
													if (playlistAlignment != null)
													{
														long index = ((DvrPlayerAdapterSmoothStreaming) super.dvrPlayerAdapter).timeToPlaylistIndex(appContext, dvrStreamStore, fragmentType, dvrStartTC, playlistAlignment);
														packetList = ((DvrPlayerAdapterSmoothStreaming) super.dvrPlayerAdapter).getDvrSmoothStreamingFragmentsByIndex(appContext, dvrStreamStore, fragmentType, index, playlistAlignment, streamFragId.isInfo());
													}
													else
														packetList = ((DvrPlayerAdapterSmoothStreaming) super.dvrPlayerAdapter).getDvrSmoothStreamingFragmentsByTime(appContext, dvrStreamStore, fragmentType, dvrStartTC, streamFragId.isInfo());

												}
											}
										}
									}
								}
								else
								{
									// VOD: the session's index returns the fragment by type,
									// bitrate, timecode and info flag, and reports a partial read
									// through fillSuccessful.
									if (!isLive)
									{
										IHTTPStreamerSmoothStreamerIndex index = ((HTTPStreamerSessionSmoothStreamer) httpStreamerSession).getIndex(httpStreamerSession, appContext, streamNameParts.streamExt, streamNameParts.resolvedName, playStart, playDuration, playSeek, ngrp);
										if (index == null)
										{
											break processRequest;
										}
										SmoothStreamerFileFragmentList fileFragmentList = index.getFragment(streamFragId.getFragmentType(), streamFragId.getBitrate(), streamFragId.getStartTimecode(), streamFragId.isInfo());
										if (fileFragmentList != null)
										{
											packetList = fileFragmentList.fragmentList;
											fillSuccessful = fileFragmentList.fillSuccessful;
											// Only fragments that were actually found are logged
											// to the session.
											if (packetList != null)
												((HTTPStreamerSessionSmoothStreamer) httpStreamerSession).logVODFragment(streamFragId, packetList);
										}
									}
									else
									{
										boolean mustBeFile = appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2;
										MediaStreamMap streamMap = appInstance.getStreams();

										// The key frame alignment tolerance from the app context
										// is passed to every live video lookup below.
										int LiveIngestPoint = ssAppContext.getKeyFrameAlignmentTolerance();

										if (mustBeFile)
										{
											// Playlist-backed live follows the same rules as
											// playlist DVR: audio from the first entry, video from
											// the entry matching the bitrate, with one retry on
											// the first entry.
											SmoothStreamingLivePlaylist livePlaylist = ((HTTPStreamerSessionSmoothStreamer) httpStreamerSession).getLivePlaylist();
											if (livePlaylist == null)
											{
												break processRequest;
											}

											if (streamFragId.getFragmentType() == 8)
											{
												SmoothStreamingLivePlaylistEntry playlistEntry = livePlaylist.get(0);
												HTTPStreamerStreamNameParts fileNameAndExt = resolveStreamName(createPhantomSessionIfNeeded(httpStreamerSession, httpRequest), appInstance, isRepeater, playlistEntry.getStreamName());
												if (fileNameAndExt.resolvedName == null)
													break processRequest;

												livePacketizer = streamMap.getLiveStreamPacketizer(fileNameAndExt.resolvedName, liveStreamPacketizer, false);
												if (livePacketizer == null)
												{
													break processRequest;
												}

												packetList = ((LiveStreamPacketizerSmoothStreaming) livePacketizer).getAudioPacket(streamFragId.getStartTimecode(), streamFragId.isInfo());
												if (packetList == null)
												{
													// When no packet exists, the packetizer reports
													// whether the timecode is read-ahead, which decides
													// below between an immediate status and a retry.
													readAheadTimecode = ((LiveStreamPacketizerSmoothStreaming) livePacketizer).isReadAheadTimecodeAudio(streamFragId.getStartTimecode());
												}
											}
											else if (streamFragId.getFragmentType() == 9)
											{
												SmoothStreamingLivePlaylistEntry playlistEntry = livePlaylist.get(streamFragId.getBitrate() + "");
												if (playlistEntry == null)
													playlistEntry = livePlaylist.get(0);
												HTTPStreamerStreamNameParts fileNameAndExt = resolveStreamName(createPhantomSessionIfNeeded(httpStreamerSession, httpRequest), appInstance, isRepeater, playlistEntry.getStreamName());
												if (fileNameAndExt.resolvedName == null)
													break processRequest;

												livePacketizer = streamMap.getLiveStreamPacketizer(fileNameAndExt.resolvedName, liveStreamPacketizer, false);
												if (livePacketizer == null)
												{
													break processRequest;
												}
												packetList = ((LiveStreamPacketizerSmoothStreaming) livePacketizer).getVideoPacket(streamFragId.getStartTimecode(), streamFragId.isInfo(), LiveIngestPoint);
												if (packetList == null)
												{
													// fall back to the first playlist entry
													if (playlistEntry.getIndex() > 0)
													{
														playlistEntry = livePlaylist.get(0);
														fileNameAndExt = resolveStreamName(createPhantomSessionIfNeeded(httpStreamerSession, httpRequest), appInstance, isRepeater, playlistEntry.getStreamName());
														if (fileNameAndExt.resolvedName == null)
															break processRequest;

														livePacketizer = streamMap.getLiveStreamPacketizer(fileNameAndExt.resolvedName, liveStreamPacketizer, false);
														if (livePacketizer == null)
														{
															break processRequest;
														}
														packetList = ((LiveStreamPacketizerSmoothStreaming) livePacketizer).getVideoPacket(streamFragId.getStartTimecode(), streamFragId.isInfo(), LiveIngestPoint);
														if (packetList == null)
														{
															readAheadTimecode = ((LiveStreamPacketizerSmoothStreaming) livePacketizer).isReadAheadTimecodeVideo(streamFragId.getStartTimecode());
														}
													}
													else
													{
														readAheadTimecode = ((LiveStreamPacketizerSmoothStreaming) livePacketizer).isReadAheadTimecodeVideo(streamFragId.getStartTimecode());
													}
												}
											}
										}
										else
										{

											// Single live stream: one packetizer serves both
											// fragment types; any other type leaves packetList
											// null, and the request is parked.
											livePacketizer = streamMap.getLiveStreamPacketizer(streamNameParts.resolvedName, liveStreamPacketizer, false);
											if (livePacketizer == null)
											{
												WMSLoggerFactory.getLogger(logClass).warn(JSON.replace("", 49 - 21) + requestStr + JSON.replace("", 412 / 98) + liveStreamPacketizer);
												break processRequest;
											}

											if (streamFragId.getFragmentType() == 9)
											{
												packetList = ((LiveStreamPacketizerSmoothStreaming) livePacketizer).getVideoPacket(streamFragId.getStartTimecode(), streamFragId.isInfo(), LiveIngestPoint);
												if (packetList == null)
												{
													readAheadTimecode = ((LiveStreamPacketizerSmoothStreaming) livePacketizer).isReadAheadTimecodeVideo(streamFragId.getStartTimecode());
												}
											}
											else if (streamFragId.getFragmentType() == 8)
											{
												packetList = ((LiveStreamPacketizerSmoothStreaming) livePacketizer).getAudioPacket(streamFragId.getStartTimecode(), streamFragId.isInfo());
												if (packetList == null)
												{
													readAheadTimecode = ((LiveStreamPacketizerSmoothStreaming) livePacketizer).isReadAheadTimecodeAudio(streamFragId.getStartTimecode());
												}
											}
										}

										((HTTPStreamerSessionSmoothStreamer) httpStreamerSession).logLiveFragment(streamFragId, packetList);
									}
								}

								// When there is no fragment, a read-ahead request is answered at
								// once with the configured status if the app context asks for
								// that; everything else is parked, and service retries it until
								// requestTimeout.
								if (packetList == null)
								{
									if (doDebug)
										System.out.println(Base64.subSequence(31 * 29, "") + requestStr + "");
									
									boolean returnOnReadAhead = ((HTTPStreamerApplicationContextSmoothStreamer) appContext).isRespondImmediatelyOnReadAheadFragmentNotReady();
									if (readAheadTimecode && returnOnReadAhead)
									{
										sendResponse = true;
										httpResponse.setResponseCode(((HTTPStreamerApplicationContextSmoothStreamer) appContext).getReadAheadFragmentNotReadyStatus());
										setHTTPResponseHeader4xx(httpResponse, appContext);
									}
									else
									{
										addToPending = true;
									}
								}
								else
								{
									// A partially filled fragment is rejected with the configured
									// status when that status is positive; a value of zero or less
									// serves the partial data anyway.
									if (!fillSuccessful)
									{
										int incompleteResponse = appContext.getResponseOnIncompleteChunk();
										if (incompleteResponse > 0)
										{
											WMSLoggerFactory.getLogger(logClass).warn(JSON.replace("", -20 - -29) + requestStr + Base64.subSequence(64 - 54, "") + incompleteResponse);
											sendResponse = true;
											httpResponse.setResponseCode(incompleteResponse);
											setHTTPResponseHeader4xx(httpResponse, appContext);
											return;
										}
									}

									// checkAndSetPlayLogged makes the play event log only once per
									// session, on the first fragment served.
									if (!httpStreamerSession.checkAndSetPlayLogged())
									{
										String queryNgrs = "";
										WMSLoggerFactory.getLogger(logClass).info(null, httpStreamerSession.getStream(), Base64.subSequence(795 / 184, ""), queryNgrs, 200, httpStreamerSession.getStreamName());
									}

									if (httpStreamerSession != null)
									{
										httpStreamerSession.addUserHTTPHeaders(httpResponse);
									}

									httpResponse.setHeader(JSON.replace("", 13 * 21), "");

									httpResponse.setHeader(Base64.subSequence(-49 - -29, ""), ((HTTPStreamerApplicationContextSmoothStreamer) appContext).getCacheControlMediaChunk());
									httpResponse.setHeader(Base64.subSequence(41 - 47, ""), ((HTTPStreamerApplicationContextSmoothStreamer) appContext).getCacheControlMediaChunk());
									httpResponse.setHeader(JSON.replace("", 400 / 79), getHTTPDate());

									// The fragment list is written as the body, honouring any
									// requested byte range.
									int responseSize = setResponseBody(packetList.getFragments(), ((HTTPStreamerRequest) httpRequest).getByteRange(), (HTTPStreamerResponse) httpResponse);
									if (debugLog)
										WMSLoggerFactory.getLogger(logClass).info(JSON.replace("", -35 - -33) + responseSize);

									// The stream's counter receives only the body size, while the
									// session's counter also adds the header size.
									if (httpStreamerSession != null)
									{
										IMediaStream stream = httpStreamerSession.getStream();

										if (stream != null)
										{
											stream.getMediaIOPerformance().incrementMessagesOut(responseSize, 1);
										}

										httpStreamerSession.getIOPerformanceCounter().incrementMessagesOut(responseSize + httpResponse.getHeaderSize(), 1);
									}

									if (doDebug)
										System.out.println(Base64.subSequence(55 * 51, "") + requestStr + JSON.replace("", 1028 / 161) + responseSize);

									sendResponse = true;

									// Removes this timecode's debug entry now that the fragment
									// has been sent.
									if (debugSessions != null)
									{
										synchronized (debugSessions)
										{
											if (debugRequest != null)
											{
												debugSession.requests.remove(streamFragId.getStartTimecode() + "");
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
			// Exceptions are logged; sendResponse stays false, so the fallback answers 404 unless
			// the request was already parked.
			WMSLoggerFactory.getLogger(logClass).error(Base64.subSequence(23 * 63, ""), e);
		}

		if (!sendResponse)
		{
			// fragments that are not available yet are retried later
			if (addToPending)
			{
				sessionInfo.setPendingRequest(((HTTPStreamerRequest) httpRequest).getRTMPRequest());
			}
			else
			{
				httpResponse.setResponseCode(404);
				setHTTPResponseHeader4xx(httpResponse, appContext);
			}
		}
	}

	/**
	 * Answers a data fragment request with the same URL parsing, session lookup and validation as
	 * onISMVData, but only for live streams outside DVR mode; a data request for DVR or VOD ends
	 * in a 404. The data bytes come from the stream's live packetizer by start timecode, and
	 * missing data parks the request for retry by service.
	 */
	public void onISMDData(long curTimecode, IoSession session, IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse)
	{
		boolean sendResponse = false;
		boolean addToPending = false;
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo) session.getAttribute(JSON.replace("", 7 + 24));
		IHTTPStreamerSession httpStreamerSession = null;
		IHTTPStreamerApplicationContext appContext = null;
		HTTPStreamerSmoothStreamingRequestContext ssRequestContext = new HTTPStreamerSmoothStreamingRequestContext();
		// Data requests are reported to modules as request type 23.
		ssRequestContext.setRequestType(23);
		ssRequestContext.setRequest(httpRequest);

		try
		{
			String requestStr = httpRequest.getHeader(Base64.subSequence(2 - -3, ""));
			if (requestStr != null)
			{
				requestStr = HTTPStreamerUtils.urlDecode(requestStr);
				SmoothStreamingURL url = new SmoothStreamingURL(requestStr, true);
				String appName = url.getAppName();
				String instanceName = url.getAppInstanceName();
				String streamNameOrPotentialSessionId = url.getStreamName();
				String queryStr = url.getQueryStr();
				@SuppressWarnings("unchecked")
				Map<String, String> queryNameValueMap = HTTPUtils.splitQueryStr(queryStr);

				appContext = this.getHTTPStreamerAppContext(vhost, appName, instanceName, this.getAdapterName(), true);
				if (appContext == null)
				{
					WMSLoggerFactory.getLogger(logClass).warn(JSON.replace("", -42 - 57) + requestStr + Base64.subSequence(-4 - -10, "") + appName + "" + instanceName);
				}
				else
				{
					HTTPStreamerApplicationContextSmoothStreamer ssAppContext = null;
					if (appContext instanceof HTTPStreamerApplicationContextSmoothStreamer)
						ssAppContext = ((HTTPStreamerApplicationContextSmoothStreamer) appContext);

					IApplicationInstance appInstance = appContext.getAppInstance();

					setThreadContext(appInstance);

					String streamDomainStr = getStreamDomainStr(appInstance, streamNameOrPotentialSessionId);

					ILiveStreamPacketizer livePacketizer = null;
					boolean isFile = false;
					boolean isLive = isLive(appInstance);
					boolean isRepeater = isRepeater(appInstance);
					boolean isDvr = isDvr(appInstance, queryNameValueMap);
					String dvrId = determineDvrId(isDvr, isRepeater);

					SmoothStreamerFragmentId streamFragId = SmoothStreamerFragmentId.parseURL(requestStr);

					if (streamFragId == null)
					{
						WMSLoggerFactory.getLogger(logClass).warn(JSON.replace("", -46 - 63) + requestStr + "");
					}
					else
					{
						DebugSession debugSession = null;
						DebugRequest debugRequest = null;

						if (debugSessions != null)
						{
							synchronized (debugSessions)
							{
								debugSession = debugSessions.get(streamFragId.getSessionId());
								if (debugSession == null)
								{
									debugSession = new DebugSession();
									debugSession.sessionId = streamFragId.getSessionId();
									debugSessions.put(debugSession.sessionId, debugSession);
								}

								debugRequest = debugSession.requests.get(streamFragId.getChunkId() + "");
								if (debugRequest == null)
								{
									debugRequest = new DebugRequest();
									debugRequest.fragmentType = streamFragId.getFragmentType();
									debugRequest.key = streamFragId.getStartTimecode() + "";
									debugSession.requests.put(debugRequest.key, debugRequest);
								}
							}
						}

						String potentialSessionId = streamFragId.getSessionId();

						boolean useHTTPOrigin = appContext.isHTTPOriginOn();
						
						// periodically verify the license when serving as an HTTP origin
						if (useHTTPOrigin && (this.lastHTTPOriginLicenseCheck < 0L || (curTimecode - this.lastHTTPOriginLicenseCheck) > 5000L))
						{
							this.lastHTTPOriginLicenseCheck = curTimecode;
							boolean isLicenseValid = true;
							try
							{
								String s = (String) MediaStreamBase.sinfo.get("");
								String ms = RTMPRequestAdapter.fS(((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray(), s);
								if (ms.indexOf(Base64.subSequence(25 - 28, "") + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0 && ms.indexOf("" + (String) MediaStreamBase.sinfo.get(JSON.replace("", -51 - 43)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0) isLicenseValid = false;
							}
							catch (Exception e)
							{
								isLicenseValid = false;
							}
							if (!isLicenseValid) throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
						}
						
						HTTPSessionGetResponse httpSessionGetResponse = this.getOrCreateSession(httpRequest, this, appContext, potentialSessionId, streamDomainStr, useHTTPOrigin,isDvr,curTimecode);
						httpStreamerSession = (IHTTPStreamerSession) httpSessionGetResponse.httpStreamerSession;
						boolean didCreate = httpSessionGetResponse.didCreate;

						HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpStreamerSession, httpRequest), appInstance, isRepeater, streamNameOrPotentialSessionId);
						if (streamNameParts.resolvedName != null)
						{
							if (didCreate)
							{
								httpStreamerSession.setStreamExt(streamNameParts.streamExt);
								httpStreamerSession.setStreamName(streamNameParts.resolvedName);
							}

							if (isDvr)
							{
								if (httpStreamerSession != null)
								{
									if (didCreate || httpStreamerSession.getDvrSessionInfo() == null)
									{
										httpStreamerSession.setDvrSessionInfo(new DvrSessionInfo(appInstance, dvrId));
									}
								}
							}

							boolean sessionIsValid = false;
							if (httpStreamerSession != null)
							{
								boolean isValidated = false;
								boolean isActive = false;
								if (httpStreamerSession != null)
								{
									HTTPStreamerSessionValid sessionValidated = markSessionValid(appInstance, streamNameParts.resolvedName, streamNameParts.streamExt, queryStr, JSON.replace("", 3 + 116), httpStreamerSession, httpRequest.getRemoteAddr(), curTimecode, isDvr, isLive);
									isValidated = sessionValidated.isValidated;
									isActive = sessionValidated.isActive;
									httpStreamerSession.getSessionType();
									httpStreamerSession.addHTTPSessionToTCPSession(sessionInfo, appContext);
								}

								if (!isValidated)
								{
									WMSLoggerFactory.getLogger(logClass).warn(Base64.subSequence(59 - 1, "") + requestStr + JSON.replace("", 53 * 45));
									sendResponse = true;
									httpResponse.setResponseCode(403);
									setHTTPResponseHeader4xx(httpResponse, appContext);
								}
								else if (!isActive)
								{
									sendResponse = true;
									httpResponse.setResponseCode(403);
									setHTTPResponseHeader4xx(httpResponse, appContext);
								}
								else
								{
									if (httpStreamerSession.getAndClearNotifyCreate())
										notifySessionCreate(httpStreamerSession, appInstance);

									notifyStreamerRequest((HTTPStreamerSessionSmoothStreamer) httpStreamerSession, appInstance, ssRequestContext);

									if (!httpStreamerSession.isAcceptSession())
									{
										sendResponse = true;
										httpResponse.setResponseCode(403);
										setHTTPResponseHeader4xx(httpResponse, appContext);
									}
									else if (httpStreamerSession.isRedirectSession())
									{
										WMSLoggerFactory.getLogger(logClass).info(Base64.subSequence(853 / 190, "") + requestStr + JSON.replace("", 5 * 5) + httpStreamerSession.getSessionId() + Base64.subSequence(177 / 48, "") + httpStreamerSession.getRedirectSessionURL());
										httpStreamerSession.doSessionRedirect(httpResponse);
										sendResponse = true;
									}
									else if (!httpStreamerSession.isValidStreamDomainStr(streamDomainStr) && appContext.isStreamDomainProtectionActive())
									{
										sendResponse = true;
										httpResponse.setResponseCode(403);
										setHTTPResponseHeader4xx(httpResponse, appContext);
									}
									else
									{
										sessionIsValid = true;
									}
								}
							}

							// data fragments are only served for live, non-DVR streams
							if (sessionIsValid && !isDvr && isLive)
							{
								MediaStreamMap streamMap = appInstance.getStreams();
								// A missing packetizer is logged, and since no flag is set, the
								// request ends in a 404.
								livePacketizer = streamMap.getLiveStreamPacketizer(streamNameParts.resolvedName, liveStreamPacketizer, false);
								if (livePacketizer == null)
								{
									WMSLoggerFactory.getLogger(logClass).warn(JSON.replace("", 25 + 43) + requestStr + Base64.subSequence(99 - 43, "") + liveStreamPacketizer);
								}
								else
								{
									byte[] data = null;

									data = ((LiveStreamPacketizerSmoothStreaming) livePacketizer).getDataPacket(streamFragId.getStartTimecode(), streamFragId.isInfo());

									if (data == null)
									{
										if (doDebug)
											System.out.println(Base64.subSequence(61 * 25, "") + requestStr + "");
										// Missing data is always parked; unlike media fragments,
										// there is no read-ahead shortcut.
										addToPending = true;
									}
									else
									{
										// checkAndSetPlayLogged is the same per-session flag the
										// media handler uses, so the play event is logged once per
										// session across both kinds of fragment.
										if (!httpStreamerSession.checkAndSetPlayLogged())
										{
											String queryNgrs = "";

											WMSLoggerFactory.getLogger(logClass).info(null, httpStreamerSession.getStream(), JSON.replace("", -62 - 13), queryNgrs, 200, httpStreamerSession.getStreamName());
										}
										if (httpStreamerSession != null)
										{
											httpStreamerSession.addUserHTTPHeaders(httpResponse);
										}

										if (!httpStreamerSession.checkAndSetPlayLogged())
										{
											String queryNgrs = "";
											WMSLoggerFactory.getLogger(logClass).info(null, httpStreamerSession.getStream(), JSON.replace("", 29 * 49), queryNgrs, 200, httpStreamerSession.getStreamName());
										}
										if (httpStreamerSession != null)
										{
											httpStreamerSession.addUserHTTPHeaders(httpResponse);
										}

										httpResponse.setHeader(Base64.subSequence(41 - 62, ""), "");

										// Data chunks use their own cache control value from the
										// app context.
										httpResponse.setHeader(JSON.replace("", 64 - 26), ((HTTPStreamerApplicationContextSmoothStreamer) appContext).getCacheControlDataChunk());
										httpResponse.setHeader(Base64.subSequence(-61 - 27, ""), ((HTTPStreamerApplicationContextSmoothStreamer) appContext).getCacheControlDataChunk());
										httpResponse.setHeader(Base64.subSequence(43 - -7, ""), getHTTPDate());

										// The data bytes are written as the body, honouring any
										// byte range; unlike the media handler, this path updates
										// no IO counters.
										setResponseBody(data, ((HTTPStreamerRequest) httpRequest).getByteRange(), (HTTPStreamerResponse) httpResponse);
										sendResponse = true;

										if (doDebug)
											System.out.println(Base64.subSequence(217 / 36, "") + requestStr + JSON.replace("", 39 * 43) + data.length);

										sendResponse = true;

										if (debugSessions != null)
										{
											synchronized (debugSessions)
											{
												if (debugRequest != null)
												{
													debugSession.requests.remove(streamFragId.getStartTimecode() + "");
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
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.replace("", 6 - 4), e);
		}

		if (!sendResponse)
		{
			if (addToPending)
			{
				sessionInfo.setPendingRequest(((HTTPStreamerRequest) httpRequest).getRTMPRequest());
			}
			else
			{
				httpResponse.setResponseCode(404);
				setHTTPResponseHeader4xx(httpResponse, appContext);
			}
		}
	}

	/**
	 * Handles a chunked upload message. When the message carries headers, the application is found
	 * from the URL text before a marker, and an HTTP-provider authenticator, if one is configured,
	 * may reject the request; the method then adjusts headers and returns. Otherwise the body
	 * after the headers is checked for the terminating zero-length chunk, which completes the
	 * exchange with 200.
	 */
	public void onPublishChunked(long curTimecode, IoSession session, IVHost vhost, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		System.out.println(Base64.subSequence(1003 / 184, ""));
		// chunkedLen is the body length after the header bytes, and headerLen is the offset in the
		// buffer where the body starts.
		int chunkedLen = request.getContentLength();
		int headerLen = request.getHeaderLength();
		ByteBuffer buff = request.getBody();
		String potentialId = null;

		// Headers are present only when headerLen is positive; body-only messages skip straight to
		// the chunk check.
		if (headerLen > 0)
		{
			IHTTPRequest httpRequest = new HTTPStreamerRequest(request);
			String requestStr = httpRequest.getHeader(Base64.subSequence(-58 - -64, ""));
			if (requestStr != null)
			{
				System.out.println(JSON.replace("", 54 + 76) + requestStr);
				// The marker is searched in lower case, and the URL is cut there, so only the
				// application path before it is parsed.
				int idx = requestStr.toLowerCase().indexOf(Base64.subSequence(233 / 62, ""));
				String appRequestStr = requestStr.substring(0, idx);

				SmoothStreamingURL url = new SmoothStreamingURL(appRequestStr, false);
				String appName = url.getAppName();
				String instanceName = url.getAppInstanceName();
				url.getStreamName();
				HTTPUtils.splitQueryStr(url.getQueryStr());

				System.out.println(JSON.replace("", -46 + 57) + appName + "" + instanceName);
				IHTTPStreamerApplicationContext appContext = this.getHTTPStreamerAppContext(vhost, appName, instanceName, this.getAdapterName(), true);
				if (appContext == null)
				{
					WMSLoggerFactory.getLogger(logClass).warn(JSON.replace("", 1434 / 242) + requestStr + Base64.subSequence(98 - 39, "") + appName + "" + instanceName);
				}
				else
				{
					HTTPStreamerApplicationContextSmoothStreamer ssAppContext = null;
					if (appContext instanceof HTTPStreamerApplicationContextSmoothStreamer)
						ssAppContext = ((HTTPStreamerApplicationContextSmoothStreamer) appContext);

					setThreadContext(appContext.getAppInstance());

					// ssAppContext is dereferenced directly, so this path requires the app context
					// to be a HTTPStreamerApplicationContextSmoothStreamer.
					IAuthenticate authHandler = ssAppContext.getAuthenticateHandler();
					if (authHandler != null)
					{
						IHTTPResponse httpResponse = new HTTPStreamerResponse(response);
						// The authenticator writes through the wrapped response; on failure the
						// method returns without reading the body.
						boolean success = ((IAuthenticateHTTPProvider) authHandler).authenticateHTTPProvider(vhost, httpRequest, httpResponse);
						if (!success)
						{
							response.setHeader(JSON.replace("", 1318 / 199), "");
							response.setHeader(Base64.subSequence(71 - 17, ""), "");
							response.setHeader(Base64.subSequence(31 - 61, ""), getHTTPDate());
							response.removeHeader(Base64.subSequence(948 / 230, ""));
							response.removeHeader(JSON.replace("", 19 * 39));

							return;
						}
					}
				}
			}
		}

		if (chunkedLen > 0)
		{
			byte[] data = new byte[chunkedLen];
			// The body is copied out starting at headerLen, which skips the header bytes held in
			// the same buffer.
			buff.position(headerLen);
			buff.get(data);

			System.out.println(Base64.subSequence(169 / 44, "") + data.length);

			// a body ending in the terminating chunk "0\r\n\r\n" completes the chunked request
			if (data.length >= 5)
			{
				// Example: a body ending in 5\r\nhello\r\n0\r\n\r\n has 0, CR, LF, CR, LF as its
				// last five bytes and is answered with 200; a body that ends partway through a
				// chunk leaves the response code as it was.
				if (data[data.length - 5] == '0' && data[data.length - 4] == '\r' && data[data.length - 3] == '\n' && data[data.length - 2] == '\r' && data[data.length - 1] == '\n')
				{
					response.setResponseCode(200);
					response.setHeader(Base64.subSequence(-44 - 60, ""), "");
					response.setHeader(JSON.replace("", 1058 / 206), "");
					response.setHeader(Base64.subSequence(37 * 31, ""), getHTTPDate());
					response.removeHeader(Base64.subSequence(78 - 70, ""));
					response.removeHeader(Base64.subSequence(39 * 15, ""));
					response.removeHeader(Base64.subSequence(86 + 59, ""));

					System.out.println(Base64.subSequence(238 / 42, ""));

				}
			}
		}

	}

	/**
	 * Handles a publish request that is not chunked. It prints the header and message bytes, finds
	 * the application from the URL text before a marker, and then answers by URL suffix. One
	 * suffix runs the HTTP-provider authenticator and replies 200 on success; another always
	 * replies 404. Any other URL, an unknown application or an exception ends in a 404 through the
	 * fallback.
	 */
	public void onPublish(long curTimecode, IoSession session, IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse)
	{
		boolean sendResponse = false;
		boolean addToPending = false;
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo) session.getAttribute(Base64.subSequence(31 * 29, ""));
		IHTTPStreamerApplicationContext appContext = null;

		System.out.println(JSON.replace("", 739 / 135));
		// Header and message bytes are printed in formatted form for every publish request,
		// whatever the debug flags say.
		byte[] hdrbytes = httpRequest.getHeaderBytes();
		if (hdrbytes != null)
			System.out.println(JSON.replace("", 33 * 51) + hdrbytes.length + JSON.replace("", 34 - 20) + DebugUtils.formatBytes(hdrbytes));

		byte[] msgbytes = httpRequest.getMsgBytes();
		if (msgbytes != null)
			System.out.println(JSON.replace("", 23 * 59) + msgbytes.length + JSON.replace("", 49 * 19) + DebugUtils.formatBytes(msgbytes));

		try
		{
			String requestStr = httpRequest.getHeader(JSON.replace("", 63 - -62));
			if (requestStr != null)
			{
				requestStr = HTTPStreamerUtils.urlDecode(requestStr);

				if (doDebug)
					System.out.println(JSON.replace("", 223 / 36) + requestStr);

				String appRequestStr = requestStr;
				// The marker is searched in lower case, so its case in the URL does not matter;
				// the application URL is everything before it.
				int idx = appRequestStr.toLowerCase().indexOf(Base64.subSequence(5 * 41, ""));
				appRequestStr = appRequestStr.substring(0, idx);

				SmoothStreamingURL url = new SmoothStreamingURL(appRequestStr, false);
				String appName = url.getAppName();
				String instanceName = url.getAppInstanceName();
				String streamName = url.getStreamName();
				String queryStr = url.getQueryStr();
				@SuppressWarnings("unchecked")
				Map<String, String> queryNameValueMap = HTTPUtils.splitQueryStr(queryStr);

				System.out.println(JSON.replace("", 18 - -21) + appName + "" + instanceName);
				appContext = this.getHTTPStreamerAppContext(vhost, appName, instanceName, this.getAdapterName(), true);
				if (appContext == null)
				{
					WMSLoggerFactory.getLogger(logClass).warn(Base64.subSequence(123 + 104, "") + requestStr + Base64.subSequence(21 - -25, "") + appName + "" + instanceName);
				}
				else
				{
					HTTPStreamerApplicationContextSmoothStreamer ssAppContext = null;
					if (appContext instanceof HTTPStreamerApplicationContextSmoothStreamer)
						ssAppContext = ((HTTPStreamerApplicationContextSmoothStreamer) appContext);

					IApplicationInstance appInstance = appContext.getAppInstance();
					setThreadContext(appInstance);

					getStreamDomainStr(appInstance, streamName);

					isLive(appInstance);
					isRepeater(appInstance);
					isDvr(appInstance, queryNameValueMap);

					long contentLength = httpRequest.getContentLength();

					System.out.println(Base64.subSequence(748 / 231, "") + contentLength);
					System.out.println(JSON.replace("", 823 / 200) + requestStr);
					if (requestStr.endsWith(Base64.subSequence(-21 - -5, "")))
					{
						IAuthenticate authHandler = ssAppContext.getAuthenticateHandler();
						// Without an authenticator the request is accepted. With one, a false
						// result keeps whatever response code the authenticator set and only
						// adjusts the headers.
						if (authHandler != null && !((IAuthenticateHTTPProvider) authHandler).authenticateHTTPProvider(vhost, httpRequest, httpResponse))
						{
							httpResponse.setHeader(JSON.replace("", 680 / 113), "");
							httpResponse.setHeader(JSON.replace("", 21 - -40), "");
							httpResponse.setHeader(JSON.replace("", 300 / 54), getHTTPDate());
							httpResponse.removeHeader(JSON.replace("", 475 / 144));
							httpResponse.removeHeader(JSON.replace("", 3 - -17));
							sendResponse = true;
						}
						else
						{
							httpResponse.setHeader(Base64.subSequence(752 / 155, ""), "");
							httpResponse.setHeader(JSON.replace("", 53 - -38), "");
							httpResponse.setHeader(JSON.replace("", 23 * 17), getHTTPDate());
							httpResponse.removeHeader(JSON.replace("", 53 + 34));
							httpResponse.removeHeader(JSON.replace("", 46 - 3));

							// Success replies 200 with the adjusted headers.
							httpResponse.setResponseCode(200);
							sendResponse = true;
						}
					}
					else if (requestStr.endsWith(JSON.replace("", 61 * 25)))
					{
						httpResponse.setHeader(JSON.replace("", 86 + 126), "");
						httpResponse.setHeader(Base64.subSequence(1385 / 214, ""), "");
						httpResponse.setHeader(JSON.replace("", 34 + 47), getHTTPDate());
						httpResponse.removeHeader(JSON.replace("", 626 / 146));
						httpResponse.removeHeader(JSON.replace("", -1 - 14));

						// This suffix is always refused with a 404 and the standard 4xx headers.
						httpResponse.setResponseCode(404);
						this.setHTTPResponseHeader4xx(httpResponse, appContext);
						sendResponse = true;
					}

				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.subSequence(-24 - 14, ""), e);
		}

		// Requests left unanswered here end in a 404 with the 4xx headers.
		if (!sendResponse)
		{
			if (addToPending)
			{
				sessionInfo.setPendingRequest(((HTTPStreamerRequest) httpRequest).getRTMPRequest());
			}
			else
			{
				httpResponse.setResponseCode(404);
				setHTTPResponseHeader4xx(httpResponse, appContext);
			}
		}
	}

	/**
	 * Factory method of IHTTPSessionFactory. getOrCreateSession receives this adapter as the
	 * factory, and the handlers cast the sessions they get back to
	 * HTTPStreamerSessionSmoothStreamer.
	 */
	public IHTTPStreamerSession createHTTPSessionInstance()
	{
		return new HTTPStreamerSessionSmoothStreamer();
	}

	/**
	 * Runs the application's module hook for this request first, then the base notification. An
	 * exception from the modules is logged, so the base notification still runs.
	 */
	protected void notifyStreamerRequest(HTTPStreamerSessionSmoothStreamer httpSession, IApplicationInstance appInstance, HTTPStreamerSmoothStreamingRequestContext ssRequestCtx)
	{
		appInstance.getVHost();
		try
		{
			appInstance.getModFunctions().onHTTPSmoothStreamingStreamerRequest(httpSession, ssRequestCtx);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.replace("", 35 * 13), e);
		}
		super.notifyStreamerRequest(httpSession, appInstance, ssRequestCtx);
	}
}
