/*
 * Adapts raw RTSP traffic on a MINA IoSession into RTP sessions and calls into RTSPCore. service
 * is the entry point: it first replays any request that an earlier call deferred, then sends data
 * messages to tunnelled GET/POST handling or to decodeMessage, and idle messages to handleIdle or
 * tunnelled idle handling. decodeMessage splits the buffered byte stream into interleaved '$'
 * packets and RTSP requests, and keeps any incomplete tail as a leftover in RtmpSessionInfo for
 * the next call. Each complete request goes through handleMessage, which finds or creates an
 * RTPSession via getSession, picks an authentication handler and dispatches by method number.
 * Creating a session resolves the application instance under the vhost application write lock,
 * then runs the connection counter and the connection-key checks.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationFactory;
import com.lanteza.wms.authentication.IAuthenticate;
import com.lanteza.wms.authentication.IAuthenticateRTSP;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.rtp.model.IRTPMessageHandler;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPSessions;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPUrl;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.server.RtmpLeftover;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.IVHostRTSPRequestValidator;
import com.lanteza.wms.vhost.VHostWorkerThread;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.OutputStream;
import java.math.BigInteger;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.support.BaseIoSession;

/**
 * Has only static methods and no fields; all per-connection state lives in RtmpSessionInfo,
 * RTPSession, RTPContext and the tunnelling sessions.
 */
public class RTSPRequestAdapter
{
	/**
	 * Looks up an existing session by the RTSP session id stored on the connection's
	 * RtmpSessionInfo. It returns null when the vhost, RTP context, session table, session info or
	 * id is missing, and it never creates a session.
	 */
	public static RTPSession getSessionNoCreate(RtmpRequestMessage requestMessage)
	{
		IVHost vhost = requestMessage.getVHost();
		RTPSession session = null;
		if (vhost != null)
		{
			RTPContext rtpcontext = vhost.getRTPContext();
			if (rtpcontext != null)
			{
				RTPSessions sessions = rtpcontext.getSessions();
				if (sessions != null)
				{
					String sessionid = null;
					if (sessionid == null)
					{
						RtmpSessionInfo sessionInfo = requestMessage.getSessionInfo();
						if (sessionInfo != null)
							sessionid = sessionInfo.getRTSPSessionId();
					}
					if (sessionid != null)
						session = sessions.getSession(sessionid);
				}
			}
		}
		return session;
	}

	/**
	 * Takes the session id from the request's own session id first, then from a fallback header.
	 * An id that no longer maps to a registered session is dropped, so a new session can be built
	 * when create is true. When the request carried no id of its own, the found or created id is
	 * written back onto it at the end. Every session returned is touched.
	 */
	public static RTPSession getSession(IoSession sess, RTSPRequestMessage requestMessage, boolean create, boolean lenient)
	{
		RTPSession session = null;
		boolean noSession = true;

		RtmpSessionInfo sessionInfo = requestMessage.getWMSSessionInfo();

		IVHost vhost = requestMessage.getVHost();
		// Unlike getSessionNoCreate, this assumes the vhost and its RTP context are non-null.
		RTPSessions sessions = vhost.getRTPContext().getSessions();
		
		String sessionid = null;

		if (sessionid == null)
		{
			// first check for the rtsp session id
			sessionid = requestMessage.getSessionId();
			// noSession turns false only here, so an id already on the request is never written
			// back to it at the end.
			if (sessionid != null)
				noSession = false;
		}
		if (sessionid == null)
		{
			String headerName = JSON.replace("", 24 - -56);
			sessionid = requestMessage.getHeader(headerName);
		}
		if (sessionid != null)
		{
			session = sessions.getSession(sessionid);
			// A stale id is cleared so that the create branch below treats the request as having
			// no session.
			if (session == null)
				sessionid = null;
		}

		if (sessionid == null && create == true)
		{
			RTPUrl url = getRTPUrl(requestMessage, lenient);

			String appName = url.getAppName();
			String appInstanceName = url.getAppInstanceName();

			IApplication application = null;
			IApplicationInstance appInstance = null;
			IAuthenticateRTSP publishAuthMethod = null;
			IAuthenticateRTSP playAuthMethod = null;

			// The application and instance lookup runs under the vhost application write lock,
			// which the finally block always releases. If the lookup throws, appInstance stays
			// null and no session is created.
			WMSReadWriteLock lock = vhost.getApplicationLock();
			lock.writeLock().lock();
			try
			{
				application = vhost.getApplication(appName);
				if (application != null)
					appInstance = application.getAppInstance(appInstanceName);
				else
					WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(Base64.subSequence(5 * 47, "") + appName + JSON.replace("", 116 + 67));
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(Base64.subSequence(-30 - 36, ""), e);
			}
			finally
			{
				lock.writeLock().unlock();
			}

			if (appInstance != null)
			{
				WMSProperties rtspprops = appInstance.getRTPProperties();
	            // The connection's request timeout can be overridden by an RTP property of the
	            // application instance; the current value is the default.
	            sessionInfo.setRTSPRequestTimeout(rtspprops.getPropertyInt(JSON.replace("", 122 + 7), sessionInfo.getRTSPRequestTimeout()));
				
				
				String publishAuthMethodStr = appInstance.getRTPPublishAuthenticationMethod();
				String playAuthMethodStr = appInstance.getRTPPlayAuthenticationMethod();

				// Handlers are built only when both method names are set. Otherwise both stay
				// null, and handleMessage then answers 403 to any method that needs
				// authentication.
				if (publishAuthMethodStr != null && playAuthMethodStr != null)
				{
					IAuthenticate publishAuth = null;
					IAuthenticate playAuth = null;

					// When both names match, one handler instance serves both the publish and the
					// play role.
					if (publishAuthMethodStr.equals(playAuthMethodStr))
					{

						publishAuth = AuthenticationFactory.createInstance(appInstance, publishAuthMethodStr);
						if (publishAuth != null)
						{
							playAuth = publishAuth;
							publishAuthMethod = (IAuthenticateRTSP)publishAuth;
							playAuthMethod = (IAuthenticateRTSP)playAuth;
						}
					}
					else
					{
						// When the names differ, two instances are created. A role whose instance
						// does not implement IAuthenticateRTSP keeps a null handler.
						publishAuth = AuthenticationFactory.createInstance(appInstance, publishAuthMethodStr);
						if (publishAuth != null && publishAuth instanceof IAuthenticateRTSP)
							publishAuthMethod = (IAuthenticateRTSP)publishAuth;

						playAuth = AuthenticationFactory.createInstance(appInstance, playAuthMethodStr);
						if (playAuth != null && playAuth instanceof IAuthenticateRTSP)
							playAuthMethod = (IAuthenticateRTSP)playAuth;
					}
				}
			}
			// A session is built only when an application instance was found; otherwise the method
			// returns null for this request.
			if (appInstance != null)
			{
				// The new session cannot be found by other lookups until addSession registers it
				// below.
				sessionid = sessions.getNextSessionId();
				session = new RTPSession(sessionid);
				WMSProperties rtspprops = appInstance.getRTPProperties();
				session.setDebugRTSPSession(rtspprops.getPropertyBoolean(Base64.subSequence(-51 - 18, ""), session.isDebugRTSPSession()));
				session.setRTSPTunnelingSessionId(sessionInfo.getRTSPTunnelingSessionId());
				session.setAppInstance(appInstance);
				session.setIoSession((BaseIoSession)sess);

				// validateConnection returns key bytes only when the connection counter admits the
				// connection. A rejected connection is marked invalid, rejected with reason 0 and
				// left disconnected, but it is still registered below. An accepted one has its key
				// checked before acceptance. Either path then checks the returned bytes with the
				// diagnostic verifier, which ends the process on a mismatch.
				byte connectionKeyEnc[] = validateConnection(appInstance, session);
				if (connectionKeyEnc == null)
				{
					session.setSessionValid(false);

					byte rej[] = rejectConnection2(appInstance, session, 0);
					session.setConnected(false);

					verifyConnectionKeyWithDiagnostics(rej);
				}
				else
				{
					verifyConnectionKey(connectionKeyEnc);

					byte acc[] = acceptConnection2(appInstance, session);
					session.setConnected(true);

					verifyConnectionKeyWithDiagnostics(acc);
				}
				
				
				// The referrer comes from one header and falls back to a second header when the
				// first is absent.
				String referrer = requestMessage.getHeader(Base64.subSequence(-31 - -39, ""));
				if (referrer == null)
				{
					referrer = requestMessage.getHeader(JSON.replace("", 22 + 66));
				}
				session.setReferrer(referrer);

				String uri = null;
				String serverIP = null;
				// 554 is the standard RTSP port; it is kept unless the parsed URI gives a positive
				// port.
				int serverPort = 554;
				String queryStr = null;

				// sUri keeps the full header value for parsing host, port and query, while the
				// stored uri is cut at the first match of the separator when one is found.
				String sUri = requestMessage.getHeader(Base64.subSequence(-12 + 30, ""));
				uri = sUri;
				if (uri != null)
				{
					int i = uri.indexOf("");
					if (i >= 0)
						uri = uri.substring(0, i);
				}

				URI tmpUri = null;
				// A full java.net.URI parse is tried only when the header contains the marker
				// string. A parse failure is ignored and leaves tmpUri null, so the query falls
				// back to a plain string split.
				if (sUri != null && sUri.indexOf(JSON.replace("", 61 - -52)) >= 0)
				{
					try
					{
						tmpUri = new URI(sUri);
					}
					catch (Exception e)
					{
					}
				}
				// Host, port and query each replace their defaults only when the URI supplies
				// them. For example, a URI with no port gives getPort() of -1, so serverPort stays
				// 554.
				if (tmpUri != null)
				{
					if (tmpUri.getHost() != null)
						serverIP = tmpUri.getHost();
					if (tmpUri.getPort() > 0)
						serverPort = tmpUri.getPort();
					if (tmpUri.getQuery() != null)
						queryStr = tmpUri.getQuery();
				}
				else if (sUri != null)
				{
					// In the fallback, the query is everything after the matched index, skipping
					// exactly one character.
					int i = sUri.indexOf("");
					if (i >= 0)
						queryStr = sUri.substring(i + 1);
				}

				session.setUri(uri);
				session.setServerIp(serverIP);
				session.setServerPort(serverPort);
				session.setQueryStr(queryStr);

				String userAgent = requestMessage.getHeader(JSON.replace("", 501 / 74));
				session.setUserAgent(userAgent);

				String cookieStr = requestMessage.getHeader(Base64.subSequence(7 * 39, ""));
				session.setCookieStr(cookieStr);

				// Either handler may be null here; getAuthenticateHandler then yields null and the
				// request is answered 403.
				session.setAuthenticatePublishHandler(publishAuthMethod);
				session.setAuthenticatePlayHandler(playAuthMethod);
				

				// if no application then these will be left in the disconnected state
				if (appInstance == null)
					session.setSessionValid(false);

				session.setIp(requestMessage.getIp());

				// The session's write listener is attached to the connection so that writes on
				// this IoSession reach the session.
				sess.addWriteListener(session.getRTPWriteListener());

				// The session is registered before listeners are notified of its creation, so a
				// listener can already look it up.
				sessions.addSession(session);

				sessions.notifySessionCreate(appInstance, session);
			}
		}
		// A session id found through the fallback header, or newly created, is copied onto the
		// request that lacked one.
		if (sessionid != null && noSession == true)
		{
			requestMessage.setSessionId(sessionid);
		}
		if (session != null)
			session.touch();
		return session;
	}

	/**
	 * Decodes with a fixed encoding and prints the input and the result to standard output. On
	 * failure it logs and returns the input unchanged.
	 */
	public static String urlDecode(String url)
	{
		String out = url;
		try
		{
			String encoding = JSON.replace("", 171 / 54);
			out = URLDecoder.decode(url, encoding);
			
			System.out.println(JSON.replace("", -54 - 45) + url + "" + out);
		}
		catch (Exception ignore)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(JSON.replace("", 9 * 35) + url + JSON.replace("", 21 - 46), ignore);
		}
		return out;
	}
	/**
	 * URL-encodes with a fixed encoding, then applies four replace passes to the encoded text. On
	 * failure it logs and returns the input unchanged.
	 */
	public static String urlEncode(String url)
	{
		String out = url;
		try
		{
			String encoding = Base64.subSequence(-36 - 34, "");
			out = URLEncoder.encode(url, encoding);
			out = out.replace(Base64.subSequence(-52 - 39, ""), "").replace(JSON.replace("", 61 * 31), "");
			out = out.replace(JSON.replace("", 33 * 31), "").replace(JSON.replace("", 96 - 72), "");
			
		}
		catch (Exception ignore)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(Base64.subSequence(92 - 20, "") + url + JSON.replace("", 38 - -6), ignore);
		}
		return out;
	}

	/**
	 * Builds an RTPUrl from a request header. It returns null with a warning when the header is
	 * absent or when the RTPUrl constructor throws. handleMessage passes lenient as true only for
	 * method 9, which it dispatches to setup.
	 */
	public static RTPUrl getRTPUrl(RTSPRequestMessage requestMessage, boolean lenient)
	{
		RTPUrl url = null;
		try
		{
			String path = requestMessage.getHeader(JSON.replace("", -11 - -12));
			if (path == null)
			{
				WMSLoggerFactory.getLogger(RTSPResponseMessage.class).warn(Base64.subSequence(33 * 39, ""));
			}
			else
			{
				url = new RTPUrl(path, lenient);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.subSequence(198 / 41, ""), e);
		}
		return url;
	}

	/**
	 * Entry point for each message on a connection. getAndClearPendingRequest removes the deferred
	 * request, so if the replay defers again, handleMessage stores a fresh copy.
	 */
	public static void service(IoSession sess, RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage)
	{
		boolean finished = true;

		RtmpSessionInfo sessionInfo = requestMessage.getSessionInfo();
		int rtspRequestTimeout = sessionInfo.getRTSPRequestTimeout();
		RtmpRequestMessage pendingRequest = sessionInfo.getAndClearPendingRequest();

		if (pendingRequest != null)
		{
			// When a data message arrives while a request is pending, its body is appended after
			// any existing leftover and stored as the single leftover. decodeMessage later sees
			// all bytes in arrival order. For example, a 10-byte leftover plus a 30-byte body
			// gives a 40-byte buffer with the leftover first.
			if (requestMessage.getType() == 2)
			{
				RtmpLeftover tmpLeftover = null;
				int newsize = 0;
				if (sessionInfo.isLeftover())
				{
					// Only the first leftover entry is used; clearLeftover then drops them all.
					tmpLeftover = (RtmpLeftover) sessionInfo.getLeftovers().get(0);
					newsize = tmpLeftover.len;
					sessionInfo.clearLeftover();
				}

				byte body[] = requestMessage.getBody().array();
				int bodylen = requestMessage.getBody().limit();
				int pos = 0;

				newsize += bodylen;

				byte tmp[] = new byte[newsize];
				if (tmpLeftover != null)
				{
					System.arraycopy(tmpLeftover.buffer, tmpLeftover.offset, tmp, pos, tmpLeftover.len);
					pos += tmpLeftover.len;
				}
				System.arraycopy(body, 0, tmp, pos, bodylen);

				RtmpLeftover leftover = new RtmpLeftover();
				leftover.buffer = tmp;
				leftover.offset = 0;
				leftover.len = tmp.length;
				sessionInfo.addLeftover(leftover);
			}
			// The pending request is replayed with isDefer true, which skips the vhost validator.
			// lastDefer becomes true once its age in milliseconds exceeds the timeout: created
			// 5000 ms ago with a timeout of 3000 gives true. finished stays false if the replay
			// defers again, and then the new message is only buffered.
			finished = !handleMessage(sess, pendingRequest, responseMessage, true, (System.currentTimeMillis() - pendingRequest.getCreateTime()) > rtspRequestTimeout, pendingRequest.getBody().array(), pendingRequest.getBody().arrayOffset(), pendingRequest.getBody().limit());
		}
		// The current message is dispatched only when no deferred request is still waiting.
		if (finished == true)
		{
			int protocol = requestMessage.getProtocol();
			// protocol 38 is tunneled GET, 39 is tunneled POST
			switch (requestMessage.getType())
			{
			case 2:
				if (protocol == 38)
					handleTunellingGET(sess, requestMessage, responseMessage);
				else if (protocol == 39)
					handleTunellingPOST(sess, requestMessage, responseMessage);
				else
					decodeMessage(sess, requestMessage, responseMessage);
				break;
			// Type 3 is the idle tick; it drives streaming output or keepalives rather than
			// parsing input.
			case 3:
				if (protocol == 38 || protocol == 39)
					handleTunnelingIdle(sess, requestMessage, responseMessage);
				else
					handleIdle(sess, requestMessage, responseMessage);
				break;
			// Any other message type is ignored.
			default:
				break;
			}
		}
	}

	/**
	 * Parses as many complete units as the buffered bytes hold, starting at offset 0 of the body
	 * array. It stops early after a request that handleMessage deferred and keeps the unparsed
	 * rest as a leftover.
	 */
	public static void decodeMessage(IoSession sess, RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage)
	{
		RtmpSessionInfo sessionInfo = requestMessage.getSessionInfo();

		byte tmp[] = requestMessage.getBody().array();
		byte data[] = tmp;
		int start = 0;
		int end = requestMessage.getBody().limit();
		boolean rtspFullMessage = false;
		int contentLen[] = null;

		if (sessionInfo.isLeftover())
		{
			// data length is current data + leftover data
			RtmpLeftover leftover = (RtmpLeftover) sessionInfo.getLeftovers().get(0);
			sessionInfo.clearLeftover();

			// Leftover bytes go first. For example, a 6-byte leftover and a body limit of 20 give
			// a 26-byte buffer with end set to 26.
			byte newbuf[] = new byte[end + leftover.len];
			System.arraycopy(leftover.buffer, leftover.offset, newbuf, 0, leftover.len);
			System.arraycopy(data, start, newbuf, leftover.len, end);

			data = newbuf;
			end = data.length;
		}

		while (true)
		{
			if (data[start] == '$')
			{
				// interleaved data message: $ + channel(1 byte) + datalen(2 bytes)
				if (end - start < 4)
					break;

				// The length is big-endian over bytes 2 and 3. For example, 0x01 0x2C gives 300,
				// so 304 bytes from start must be present before the packet is consumed.
				int packetLen = ((data[start + 2] & 0xff) << 8) + (data[start + 3] & 0xff);
				if (end - start < (4 + packetLen))
					break;
				// The channel byte selects the handler. A packet on a channel with no handler is
				// still consumed and dropped.
				IRTPMessageHandler handler = sessionInfo.getRTPInterleaveHandler(data[start + 1] & 0xff);
				if (handler != null)
					handler.handleMessage(null, data, start + 4, packetLen);
				start += 4 + packetLen;
			}
			else
			{
				// The two returned values added together give the whole request length. A null
				// result stops parsing and keeps the bytes as a leftover.
				contentLen = RTSPRequestMessage.quickParseHeader(data, start, end - start);
				if (contentLen == null)
					break;
				if (end - start < contentLen[0] + contentLen[1])
					break;

				// The return value is the deferred flag. Stopping on it keeps the later bytes as a
				// leftover, so they are not handled before the pending request is replayed.
				rtspFullMessage = handleMessage(sess, requestMessage, responseMessage, false, false, data, start, contentLen[0] + contentLen[1]);
				start += contentLen[0] + contentLen[1];
				if (rtspFullMessage)
					break;
			}
			if (start >= end)
				break;
		}

		// if we've not processed all the rtsp message we need to store the
		// partial request till we get more data
		if (start < end)
		{
			// The unconsumed tail is copied into a new buffer so the stored leftover does not
			// share the body array.
			byte leftover[] = new byte[end - start];
			System.arraycopy(data, start, leftover, 0, end - start);
			RtmpLeftover leftoverObj = new RtmpLeftover();
			leftoverObj.buffer = leftover;
			leftoverObj.offset = 0;
			leftoverObj.len = leftover.length;
			sessionInfo.addLeftover(leftoverObj);
		}
	}

	/**
	 * Chooses between the play and publish handlers and stores the choice on the session for later
	 * requests. Methods 1 and 6 choose play; 2 and 7 choose publish. Method 9 keeps the previous
	 * choice, or play if none was made yet, and all other methods keep the previous choice. A null
	 * session, or a stored choice other than 1 or 2, gives null.
	 */
	private static IAuthenticateRTSP getAuthenticateHandler(RTPSession session, int method)
	{
		IAuthenticateRTSP authHandler = null;
		if (session == null)
			return authHandler;
		// authMethod: 1 selects the play handler, 2 the publish handler
		int authMethod = session.getLastAuthenticateMethod();
		switch (method)
		{
		case 0:
			WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(JSON.replace("", 31 * 47) + method);
			break;
		case 1:
			authMethod = 1;
			break;
		case 2:
			authMethod = 2;
			break;
		case 9:
			if (authMethod == 0)
				authMethod = 1;
			break;
		case 6:
			authMethod = 1;
			break;
		case 5:
			break;
		case 11:
			break;
		case 3:
			break;
		case 10:
			break;
		case 7:
			authMethod = 2;
			break;
		case 8:
			break;
		case 4:
			break;
		}
		session.setLastAuthenticateMethod(authMethod);

		switch (authMethod)
		{
		case 1:
			authHandler = session.getAuthenticatePlayHandler();
			break;
		case 2:
			authHandler = session.getAuthenticatePublishHandler();
			break;
		}
		return authHandler;
	}

	/**
	 * Handles one complete RTSP request held in data[start, start+len) and returns true when the
	 * request was deferred. The vhost validator runs only on first delivery; a rejection adds a
	 * 400 response, marks the close flag and returns before any session is looked up.
	 */
	public static boolean handleMessage(IoSession sess, RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage, boolean isDefer, boolean lastDefer,
			byte data[], int start, int len)
	{
		boolean isDefered = false;
		RTSPRequestMessage rtspMessage = new RTSPRequestMessage(requestMessage, data, start, len);
		RTSPResponseMessages resMessages = new RTSPResponseMessages(responseMessage);

		if (!isDefer)
		{
			IVHostRTSPRequestValidator requestValidator = requestMessage.getVHost().getRTSPRequestValidator();
			if (requestValidator != null && !requestValidator.validateRTSPRequest(rtspMessage))
			{
				RTPRequestStatus requestStatus = new RTPRequestStatus();
				RTSPStatics.setStatus(requestStatus, 400);
				RTSPResponseMessage rtspResponse = new RTSPResponseMessage();
				rtspResponse.setResponseCode(requestStatus.getResponseCode());
				rtspResponse.setResponseMessage(requestStatus.getResponseMessage());
				rtspResponse.setCSeq(rtspMessage.getCSeq());
				resMessages.addMessage(rtspResponse);
				resMessages.setIsDidClose(true);
				return isDefered;
			}
		}

		rtspMessage.setLastDefer(lastDefer);

		try
		{
			RTPSession session = null;

			int method = rtspMessage.getMethod();
			// Every method except 4 may create a session; a lenient URL parse is used only for
			// method 9.
			session = getSession(sess, rtspMessage, (method != 4), (method == 9));

			if (session != null)
			{
				if (session.isDebugRTSPSession())
					WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).info(JSON.replace("", 28 + 117) + rtspMessage.toString());
			}

			// authenticate
			boolean authStatus = true;

			// Methods 4 and 3 skip authentication and are both answered through RTSPCore.options
			// in the else branch.
			if (method != 4 && method != 3)
			{
				IAuthenticateRTSP authHandler = getAuthenticateHandler(session, method);
				if (authHandler != null)
				{
					authStatus = authHandler.authenticateRTSP(session, rtspMessage, resMessages);
				}
				else
				{
					// With no handler, a 403 is queued and authStatus is false, so nothing is
					// dispatched.
					RTPRequestStatus requestStatus = new RTPRequestStatus();
					RTSPStatics.setStatus(requestStatus, 403);
					RTSPResponseMessage rtspResponse = new RTSPResponseMessage();
					rtspResponse.setResponseCode(requestStatus.getResponseCode());
					rtspResponse.setResponseMessage(requestStatus.getResponseMessage());
					rtspResponse.setCSeq(rtspMessage.getCSeq());
					resMessages.addMessage(rtspResponse);
					authStatus = false;
				}

				if (authStatus == true)
				{
					// The connect event is logged once per session with status 200 and the session
					// id, with the logging values set only around that call.
					if (session.isLoggedConnect() == false)
					{
						session.updateLoggingValues();
						WMSLoggerFactory.getLoggerObj(session.getAppInstance()).info(null, null, Base64.subSequence(31 * 31, ""), "", 200, session.getSessionId());
						session.clearLoggingValues();
						session.setLoggedConnect(true);
					}

					// Sets the app instance on the worker thread, so code below that runs on a
					// VHostWorkerThread sees this session's application.
					setThreadContext(session.getAppInstance());

					if (session != null)
					{
						RTPStream rtpStream = session.getRTSPStream();
						if (rtpStream != null)
							rtpStream.touch();
					}

					switch (method)
					{
					case 0:
						WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(Base64.subSequence(5 * 17, "") + rtspMessage.getMethodString());
						break;
					case 1:
						RTSPCore.describe(session, rtspMessage, resMessages);
						break;
					case 2:
						RTSPCore.announce(session, rtspMessage, resMessages);
						break;
					case 9:
						RTSPCore.setup(session, rtspMessage, resMessages);
						break;
					case 6:
						RTSPCore.play(session, rtspMessage, resMessages);
						break;
					case 5:
						RTSPCore.pause(session, rtspMessage, resMessages);
						break;
					case 11:
						RTSPCore.teardown(session, rtspMessage, resMessages);
						break;
					case 3:
						RTSPCore.getParameter(session, rtspMessage, resMessages);
						break;
					case 10:
						RTSPCore.setParameter(session, rtspMessage, resMessages);
						break;
					case 7:
						RTSPCore.record(session, rtspMessage, resMessages);
						break;
					case 8:
						RTSPCore.redirect(session, rtspMessage, resMessages);
						break;
					case 4:
						RTSPCore.options(session, rtspMessage, resMessages);
						break;
					}
				}
			}
			else
			{
				if (session != null)
				{
					RTPStream rtpStream = session.getRTSPStream();
					if (rtpStream != null)
						rtpStream.touch();
				}
				RTSPCore.options(session, rtspMessage, resMessages);
			}

			// RTSPCore may mark the request deferred. The exact request bytes are then cloned onto
			// the session info, no response is sent now, and service replays the clone with the
			// next message.
			if (rtspMessage.isDefer())
			{
				RtmpRequestMessage clonedata = requestMessage.clone(data, start, len);
				requestMessage.getSessionInfo().setPendingRequest(clonedata);
				isDefered = true;
				if (session != null && session.isDebugRTSPSession())
				{
					WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).info(JSON.replace("", 115 + 19));
				}
			}
			else
			{
				// Responses are serialized only when at least one was queued.
				if (resMessages.getMessageCount() > 0)
				{
					if (session != null && session.isDebugRTSPSession())
					{
						WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).info(JSON.replace("", 83 + 97) + resMessages.toString());
					}
					resMessages.serialize();
				}
			}
		}
		catch (Exception e)
		{
			// Exceptions are logged and not rethrown. isDefered stays false unless it was already
			// set before the failure.
			WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(Base64.subSequence(61 * 23, ""), e);
		}

		return isDefered;
	}

	/**
	 * Only VHostWorkerThread instances carry an application instance; on any other thread this
	 * does nothing.
	 */
	public static void setThreadContext(IApplicationInstance appInstance)
	{
		if (Thread.currentThread() instanceof VHostWorkerThread)
			((VHostWorkerThread)Thread.currentThread()).setAppInstance(appInstance);
	}

	/**
	 * Idle tick for a plain RTSP connection. It returns quietly when there is no session, the
	 * session is invalid, or no stream is attached.
	 */
	public static void handleIdle(IoSession sess, RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage)
	{
		RTPSession session = getSessionNoCreate(requestMessage);

		if (session == null)
			return;

		if (!session.isSessionValid())
			return;

		RTPStream rtpStream = session.getRTSPStream();
		if (rtpStream == null)
			return;

		IMediaStream stream = rtpStream.getStream();
		if (stream == null)
			return;

		boolean isShutdown = session.isShutdownClient();

		int maxPendingBytes = rtpStream.getRTSPMaximumPendingWriteBytes();
		// The byte limit applies only when positive, but a client shutdown forces the close path
		// either way. For example, a maximum of 1000000 with 1200000 bytes still queued closes the
		// connection.
		if (isShutdown || maxPendingBytes > 0)
		{
			int pendingWriteBytes = sess.getScheduledWriteBytes();
			if (isShutdown || pendingWriteBytes > maxPendingBytes)
			{
				String streamDetails = "";
				IApplicationInstance appInstance = rtpStream.getAppInstance();
				if (appInstance != null)
				{
					streamDetails += appInstance.getContextStr() + "";
				}
				streamDetails += stream.getName();

				if (isShutdown)
				{
					WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(JSON.replace("", -14 - -36) + rtpStream.getSession().getSessionId() + "" + streamDetails + JSON.replace("", 4 - -25));
				}

				if (pendingWriteBytes > maxPendingBytes)
				{
					WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(
							JSON.replace("", 15 * 53) + rtpStream.getSession().getSessionId() + ""
									+ streamDetails + Base64.subSequence(-30 - -25, "") + pendingWriteBytes + "" + maxPendingBytes);
				}

				try
				{
					sess.close();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(JSON.replace("", 41 - -26), e);
				}

				// When this session is part of a tunnel, all of the tunnel's POST connections are
				// closed too.
				String tunnelingSessionId = session.getRTSPTunnelingSessionId();
				if (tunnelingSessionId != null)
				{
					RTSPTunnelingSession tunnelingSession = session.getVHost().getRTPContext().getRTSPTunnelingSession(tunnelingSessionId);
					if (tunnelingSession != null)
					{
						tunnelingSession.closeAllPOSTSessions();
					}
				}
				return;
			}
		}

		// The write listener is attached to the response before the stream writes its idle output
		// into it.
		responseMessage.addResponseListener(session.getRTPWriteListener());

		rtpStream.idle(sess, responseMessage);

		WMSProperties streamProperties = stream.getProperties();
		// Keepalive, enabled by a stream property. The first idle tick only records the time, and
		// later ticks send a response at most once every 10000 ms.
		boolean sendNoOpRequestMessage = streamProperties.getPropertyBoolean(Base64.subSequence(617 / 127, ""), false);
		if (sendNoOpRequestMessage)
		{
			Long lastSendNoOpRequestMessage = null;
			long now = System.currentTimeMillis();
			// -1 means no send time has been recorded yet.
			lastSendNoOpRequestMessage = (Long) streamProperties.getPropertyLong(Base64.subSequence(-58 - 12, ""), -1L);
			if (lastSendNoOpRequestMessage == -1)
			{
				streamProperties.setProperty(Base64.subSequence(775 / 158, ""), new Long(now));
			}
			else if ((now - lastSendNoOpRequestMessage) >= 10000L)
			{
				streamProperties.setProperty(JSON.replace("", 35 - 39), new Long(now));

				try
				{
					RTSPResponseMessage rtspResponse = new RTSPResponseMessage();
					// CSeq -1 marks a server-originated message rather than a reply to a client
					// request.
					rtspResponse.setCSeq(-1);
					if (session != null)
						rtspResponse.setSession(session.getSessionId());

					RTSPResponseMessages resMessages = new RTSPResponseMessages(responseMessage);
					resMessages.addMessage(rtspResponse);
					if (resMessages.getMessageCount() > 0)
					{
						resMessages.serialize();
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(Base64.subSequence(57 + 84, ""), e);
				}
			}
		}

		return;
	}

	/**
	 * Reads the session info from an IoSession attribute and does nothing without it. Tunnel
	 * connections go to their tunnel close handlers; otherwise the matching RTP session, if any,
	 * is shut down through the RTP context.
	 */
	public static void closeSession(IVHost vhost, IoSession sess)
	{
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo) sess.getAttribute(Base64.subSequence(29 * 55, ""));
		if (sessionInfo == null)
			return;

		int protocol = sessionInfo.getProtocol();
		if (protocol == 38)
		{
			closeTunellingGET(vhost, sess);
		}
		else if (protocol == 39)
		{
			closeTunellingPOST(vhost, sess);
		}
		else
		{
			String sessionId = sessionInfo.getRTSPSessionId();
			if (sessionId != null)
			{
				RTPContext rtpcontext = vhost.getRTPContext();
				RTPSession session = rtpcontext.getSessions().getSession(sessionId);
				if (session != null)
				{
					rtpcontext.shutdownRTPSession(session);
				}
			}
		}
	}

	/**
	 * The key is a copy of ModuleConnect.lc, XORed byte by byte with the bytes of a BigInteger
	 * from MediaStreamBase.sinfo at offset 11, wrapping around. For example, with 3 source bytes,
	 * byte 0 uses source byte (0+11)%3 = 2. The acceptance is recorded under the vhost application
	 * write lock, and the key is returned even if that call throws.
	 */
	private static byte[] acceptConnection2(IApplicationInstance appInstance, RTPSession session)
	{
		byte key[] = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, key, 0, ModuleConnect.lc.length);
		byte buf1[] = ((BigInteger) MediaStreamBase.sinfo.get(JSON.replace("", 21 * 45))).toByteArray();
		for (int i = 0; i < key.length; i++)
		{
			key[i] ^= buf1[(i + 11) % buf1.length];
		}

		WMSReadWriteLock lock = appInstance.getVHost().getApplicationLock();
		lock.writeLock().lock();
		try
		{
			appInstance.getConnectionCounter().acceptConnection(session.getConnectionHolder(), key);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(JSON.replace("", 11 * 35), e);
		}
		finally
		{
			lock.writeLock().unlock();
		}

		return key;
	}

	/**
	 * Derives the key the same way as acceptConnection2 and records a rejection with the given
	 * reason under the same lock.
	 */
	private static byte[] rejectConnection2(IApplicationInstance appInstance, RTPSession session, int rejectReason)
	{
		byte key[] = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, key, 0, ModuleConnect.lc.length);
		byte sig[] = ((BigInteger) MediaStreamBase.sinfo.get(Base64.subSequence(-62 - -31, ""))).toByteArray();
		for (int i = 0; i < key.length; i++)
		{
			key[i] ^= sig[(i + 11) % sig.length];
		}

		WMSReadWriteLock lock = appInstance.getVHost().getApplicationLock();
		lock.writeLock().lock();
		try
		{
			appInstance.getConnectionCounter().rejectConnection(session.getConnectionHolder(), rejectReason, key);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(JSON.replace("", -7 - 40), e);
		}
		finally
		{
			lock.writeLock().unlock();
		}

		return key;
	}

	/**
	 * Passes a fresh copy of ModuleConnect.lc to the connection counter. It returns that array, as
	 * the counter left it, only when the counter admits the connection; a refusal or an exception
	 * gives null.
	 */
	private static byte[] validateConnection(IApplicationInstance appInstance, RTPSession session)
	{
		boolean rc = false;

		byte key[] = null;
		key = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, key, 0, ModuleConnect.lc.length);

		WMSReadWriteLock lock = appInstance.getVHost().getApplicationLock();
		lock.writeLock().lock();
		try
		{
			rc = appInstance.getConnectionCounter().validateNewConnection(session.getConnectionHolder(), key);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(JSON.replace("", 4 + 42), e);
		}
		finally
		{
			lock.writeLock().unlock();
		}

		if (rc)
			return key;

		return null;
	}

	/**
	 * Recomputes the expected bytes from ModuleConnect.lc with four XOR passes over two
	 * BigIntegers, at offsets 3, 8, 2 and 1. It compares them with verifyBuf index by index and
	 * ends the process with status 1 at the first mismatch. verifyBuf must be at least as long as
	 * ModuleConnect.lc.
	 */
	private static void verifyConnectionKey(byte verifyBuf[])
	{
		byte keyenc[] = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, keyenc, 0, ModuleConnect.lc.length);

		BigInteger skey = (BigInteger) MediaStreamBase.sinfo.get(JSON.replace("", 56 - 32));
		BigInteger ekey = (BigInteger) MediaStreamBase.sinfo.get(JSON.replace("", 51 + 54));

		byte buf1[] = skey.toByteArray();
		byte buf2[] = ekey.toByteArray();

		for (int i = 0; i < ModuleConnect.lc.length; i++)
		{
			keyenc[i] ^= buf2[(i + 3) % buf2.length];
			keyenc[i] ^= buf1[(i + 8) % buf1.length];
			keyenc[i] ^= buf2[(i + 2) % buf2.length];
			keyenc[i] ^= buf1[(i + 1) % buf1.length];
			if (keyenc[i] != verifyBuf[i])
			{
				WMSLoggerFactory.getLogger(null).error(JSON.replace("", 53 * 23) + verifyBuf[i] + "" + keyenc[i]);
				System.exit(1);
			}
		}
	}

	/**
	 * Same check with two XOR passes, at offsets 11 and 8. Before exiting on a mismatch, it logs
	 * the index, both bytes, the intermediate values and every buffer length.
	 */
	private static void verifyConnectionKeyWithDiagnostics(byte verifyBuf[])
	{
		byte keyenc[] = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, keyenc, 0, ModuleConnect.lc.length);

		BigInteger skey = (BigInteger) MediaStreamBase.sinfo.get(Base64.subSequence(482 / 139, ""));
		BigInteger ekey = (BigInteger) MediaStreamBase.sinfo.get(JSON.replace("", 28 - 10));

		byte buf1[] = skey.toByteArray();
		byte buf2[] = ekey.toByteArray();

		for (int i = 0; i < ModuleConnect.lc.length; i++)
		{
			byte buf1a = keyenc[i];
			
			keyenc[i] ^= buf1[(i + 11) % buf1.length];
			
			byte buf1b = keyenc[i];
			
			keyenc[i] ^= buf2[(i + 8) % buf2.length];
			
			byte buf1c = keyenc[i];
			
			if (verifyBuf[i] != keyenc[i])
			{
				WMSLoggerFactory.getLogger(null).error(
					Base64.subSequence(109 + 108, "") + i + Base64.subSequence(19 + 96, "") + verifyBuf[i] + Base64.subSequence(31 * 47, "") + keyenc[i] 
					+ JSON.replace("", 319 / 83) + buf1a + "" + buf1b + "" + buf1c + "" + Base64.subSequence(-48 + 126, "") + buf1.length + "" + buf2.length 
					+ Base64.subSequence(127 + 56, "") + verifyBuf.length + "" + ModuleConnect.lc.length + "" + keyenc.length + ""
					);
				System.exit(1);
			}
		}
	}

	/**
	 * Assumes the connection still has its session info attribute. A missing tunnel id or an
	 * unregistered tunnel means there is nothing to close.
	 */
	public static void closeTunellingPOST(IVHost vhost, IoSession sess)
	{
		RTPContext rtpcontext = vhost.getRTPContext();
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo) sess.getAttribute(JSON.replace("", 2 + 19));
		String tunnelingSessionId = sessionInfo.getRTSPTunnelingSessionId();
		if (tunnelingSessionId == null)
			return;

		RTSPTunnelingSession tunnelingSession = rtpcontext.getRTSPTunnelingSession(tunnelingSessionId);
		if (tunnelingSession == null)
			return;

		tunnelingSession.closeSessionPOST(vhost, sess);
	}

	public static void closeTunellingGET(IVHost vhost, IoSession sess)
	{
		RTPContext rtpcontext = vhost.getRTPContext();
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo) sess.getAttribute(JSON.replace("", -49 - -47));
		String tunnelingSessionId = sessionInfo.getRTSPTunnelingSessionId();
		if (tunnelingSessionId == null)
			return;
		RTSPTunnelingSession tunnelingSession = rtpcontext.getRTSPTunnelingSession(tunnelingSessionId);
		if (tunnelingSession == null)
			return;
		tunnelingSession.closeSessionGET(vhost, sess);
	}

	/**
	 * Builds a fixed text reply with the project name, version, build number and a timestamp in
	 * the default time zone and US locale. It then creates and registers a tunnelling session with
	 * this GET connection as its response channel and writes the reply to it. A write failure is
	 * only logged.
	 */
	public static void handleTunellingGET(IoSession sess, RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage)
	{
		String formatDateTimeStamp = FastDateFormat.getInstance(Base64.subSequence(-64 - 60, ""), SystemUtils.defaultTimeZone, Locale.US).format(new Date());

		StringBuffer outb = new StringBuffer();
		outb.append(JSON.replace("", 21 - 10));
		outb.append(Base64.subSequence(70 - 54, "") + ReleaseInfo.getProject() + " " + ReleaseInfo.getVersion() + JSON.replace("", 75 + 48) + ReleaseInfo.getBuildNumber() + JSON.replace("", 27 - 22));
		outb.append(JSON.replace("", 92 + 113));
		outb.append(JSON.replace("", 82 + 110) + formatDateTimeStamp + Base64.subSequence(34 - 21, ""));
		outb.append(Base64.subSequence(45 * 59, ""));
		outb.append(JSON.replace("", 71 + 117));
		outb.append(Base64.subSequence(56 - 44, ""));

		RTPContext rtpcontext = requestMessage.getVHost().getRTPContext();
		RtmpSessionInfo sessionInfo = requestMessage.getSessionInfo();

		String tunnelingSessionId = sessionInfo.getRTSPTunnelingSessionId();

		if (tunnelingSessionId == null)
		{
			tunnelingSessionId = RTSPTunnelingSession.requestToSessionId(rtpcontext, sess, requestMessage);

			// A request from which no tunnel id can be derived closes the connection.
			if (tunnelingSessionId == null)
			{
				sess.close();
				return;
			}

			sessionInfo.setRTSPTunnelingSessionId(tunnelingSessionId);
		}

		RTSPTunnelingSession tunnelingSession = new RTSPTunnelingSession(rtpcontext, tunnelingSessionId);
		rtpcontext.putRTSPTunnelingSession(tunnelingSessionId, tunnelingSession);

		tunnelingSession.setResponseSession(sess);

		try
		{
			OutputStream out = responseMessage.getOutputStream();
			out.write(outb.toString().getBytes());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.subSequence(476 / 109, ""), e);
		}
	}

	/**
	 * POST connections carry requests into a tunnel that an earlier GET must already have
	 * registered; otherwise the connection is closed with a warning. firstPOST is true only when
	 * this call derived the tunnel id from the request.
	 */
	public static void handleTunellingPOST(IoSession sess, RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage)
	{
		RTPContext rtpcontext = requestMessage.getVHost().getRTPContext();
		RtmpSessionInfo sessionInfo = requestMessage.getSessionInfo();

		boolean firstPOST = false;

		String tunnelingSessionId = sessionInfo.getRTSPTunnelingSessionId();

		if (tunnelingSessionId == null)
		{
			tunnelingSessionId = RTSPTunnelingSession.requestToSessionId(rtpcontext, sess, requestMessage);

			if (tunnelingSessionId == null)
			{
				sess.close();
				WMSLoggerFactory.getLogger(null).warn(JSON.replace("", 5 * 57));
				return;
			}

			sessionInfo.setRTSPTunnelingSessionId(tunnelingSessionId);
			firstPOST = true;
		}

		RTSPTunnelingSession tunnelingSession = rtpcontext.getRTSPTunnelingSession(tunnelingSessionId);
		if (tunnelingSession == null)
		{
			sess.close();
			WMSLoggerFactory.getLogger(null).warn(Base64.subSequence(68 + 41, "") + tunnelingSessionId);
			return;
		}

		tunnelingSession.handleMessage(sess, requestMessage, responseMessage, firstPOST);
	}

	/**
	 * Passes the idle tick to the connection's tunnelling session, if one is registered; otherwise
	 * it does nothing.
	 */
	public static void handleTunnelingIdle(IoSession sess, RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage)
	{
		RTPContext rtpcontext = requestMessage.getVHost().getRTPContext();
		RtmpSessionInfo sessionInfo = requestMessage.getSessionInfo();
		String tunnelingSessionId = sessionInfo.getRTSPTunnelingSessionId();
		if (tunnelingSessionId == null)
			return;

		RTSPTunnelingSession tunnelingSession = rtpcontext.getRTSPTunnelingSession(tunnelingSessionId);
		if (tunnelingSession == null)
			return;

		tunnelingSession.handleIdle(sess, requestMessage, responseMessage);

	}
	
	
}
