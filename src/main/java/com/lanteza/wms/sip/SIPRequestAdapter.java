/*
 * Turns raw connection data into SIP request handling. service first retries any deferred request
 * stored on the RtmpSessionInfo, then sends data messages to decodeMessage and idle ticks to
 * handleIdle. decodeMessage joins leftover bytes with the new body and splits out '$'-framed
 * interleaved packets and complete SIP messages; a trailing partial message is kept as a leftover
 * for the next call. handleMessage wraps each message, finds or creates its RTPSession through
 * getSession, authenticates it, dispatches by method code to SIPCore, and then either saves the
 * message as pending or serializes the responses.
 */
package com.lanteza.wms.sip;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationFactory;
import com.lanteza.wms.authentication.IAuthenticate;
import com.lanteza.wms.authentication.IAuthenticateRTSP;
import com.lanteza.wms.authentication.IAuthenticateSIP;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.rtp.model.IRTPMessageHandler;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPSessions;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtsp.RTSPTunnelingSession;
import com.lanteza.wms.server.RtmpLeftover;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostWorkerThread;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.math.BigInteger;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;

import org.apache.mina.common.IoSession;

/**
 * All members are static and hold no state. Per-connection state lives in the RtmpSessionInfo
 * (leftovers, pending request, session id, timeout), and sessions live in the vhost's RTPSessions
 * table.
 */
public class SIPRequestAdapter
{
	/**
	 * Returns the RTSP session associated with this request but does not create a new session if one was not found.
	 */
	public static RTPSession getSessionNoCreate(RtmpRequestMessage rtpMessage)
	{
		RTPSession rtspSession = null;
		// Each link is null-checked, so a missing vhost, RTP context, session table, session info
		// or stored id yields null rather than an exception.
		IVHost vhost = rtpMessage.getVHost();
		if (vhost != null)
		{
			RTPContext rtpContext = vhost.getRTPContext();
			if (rtpContext != null)
			{
				RTPSessions sessions = rtpContext.getSessions();
				if (sessions != null)
				{
					String rtspSessionId = null;

					// get the session id from the request message
					if (rtspSessionId == null)
					{
						// The id is taken only from the RtmpSessionInfo kept for the connection,
						// never from message headers.
						RtmpSessionInfo sessionInfo = rtpMessage.getSessionInfo();
						if (sessionInfo != null)
							rtspSessionId = sessionInfo.getRTSPSessionId();
					}

					if (rtspSessionId != null)
						rtspSession = sessions.getSession(rtspSessionId);
				}
			}
		}

		return rtspSession;
	}

	/**
	 * Resolves the session for one SIP request. It looks up the request's own session id first,
	 * then a header value. If neither names a live session and create is true, it builds,
	 * validates and registers a new one. The resolved session is touched before it is returned,
	 * and null is returned when no application instance can be found.
	 */
	public static RTPSession getSession(IoSession ioSession, SIPRequestMessage request, boolean create)
	{
		RTPSession rtspSession = null;
		RtmpSessionInfo sessionInfo = request.getWMSSessionInfo();


		IVHost vhost = request.getVHost();
		RTPSessions sessions = vhost.getRTPContext().getSessions();

		// returnSessionId stays true only when the id did not come from getSessionId. In that case
		// the resolved id is written back onto the request at the end.
		boolean returnSessionId = true;
		String rtspSessionId = null;

		// get the session id from the request message
		if (rtspSessionId == null)
		{
			rtspSessionId = request.getSessionId();
			if (rtspSessionId != null)
				returnSessionId = false;
		}

		// Fallback id source is a header whose name is produced by JSON.replace.
		if (rtspSessionId == null)
			rtspSessionId = request.getHeader(JSON.replace("", 1 + 34));

		// check that an active session is associated with this id
		if (rtspSessionId != null)
		{
			// An id that names no live session is discarded. With create true, the request then
			// gets a brand new session and id instead of failing.
			rtspSession = sessions.getSession(rtspSessionId);
			if (rtspSession == null)
				rtspSessionId = null;
		}

		// create a new session
		if (rtspSessionId == null && create)
		{
			SIPUrl rtspUrl = getSIPUrl(request, false);
			String appName = rtspUrl.getAppName();
			String appInstanceName = rtspUrl.getAppInstanceName();

			IApplication app = null;
			IApplicationInstance appInstance = null;
			IAuthenticateSIP publishAuthHandler = null;
			IAuthenticateSIP playAuthHandler = null;
			// The vhost's application write lock is held across getApplication and getAppInstance,
			// and the finally block releases it even when the lookup throws.
			WMSReadWriteLock lock = vhost.getApplicationLock();
			lock.writeLock().lock();
			try
			{
				app = vhost.getApplication(appName);
				if (app != null)
					appInstance = app.getAppInstance(appInstanceName);
				else
					WMSLoggerFactory.getLogger(SIPRequestAdapter.class).warn(JSON.replace("", 360 / 57) + appName + JSON.replace("", -49 - 37));
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(SIPRequestAdapter.class).error(JSON.replace("", 10 + 102), e);
			}
			finally
			{
				lock.writeLock().unlock();
			}

			if (appInstance != null)
			{
				// The connection's request timeout is replaced by an int RTP property of the
				// instance, with the current timeout as the default when the property is absent.
				int to = appInstance.getRTPProperties().getPropertyInt(JSON.replace("", 61 * 3), sessionInfo.getRTSPRequestTimeout());
				sessionInfo.setRTSPRequestTimeout(to);

				String publishAuthenticationMethod = appInstance.getRTPPublishAuthenticationMethod();
				String playAuthenticationMethod = appInstance.getRTPPlayAuthenticationMethod();

				// Handlers are created only when both method names are non-null. Otherwise both
				// stay null, getAuthenticateHandler returns null, and handleMessage answers with
				// status 403.
				if (publishAuthenticationMethod != null && playAuthenticationMethod != null)
				{
					IAuthenticate authenticate = null;

					// get the authentication handlers for this session
					if (publishAuthenticationMethod.equals(playAuthenticationMethod))
					{
						// share an authentication handler
						authenticate = AuthenticationFactory.createInstance(appInstance, publishAuthenticationMethod);
						if (authenticate != null)
						{
							playAuthHandler = (IAuthenticateSIP)authenticate;
							publishAuthHandler = (IAuthenticateSIP)authenticate;
						}
					}
					else
					{
						// With different method names, each handler is created separately, and a
						// result that is not an IAuthenticateSIP leaves that handler null.
						authenticate = AuthenticationFactory.createInstance(appInstance, publishAuthenticationMethod);
						if (authenticate != null && authenticate instanceof IAuthenticateSIP)
							publishAuthHandler = (IAuthenticateSIP)authenticate;

						authenticate = AuthenticationFactory.createInstance(appInstance, playAuthenticationMethod);
						if (authenticate != null && authenticate instanceof IAuthenticateSIP)
							playAuthHandler = (IAuthenticateSIP)authenticate;
					}
				}
			}

			if (appInstance != null)
			{
				// The id is taken from the table before the session exists; the session only
				// becomes findable by that id after addSession below.
				rtspSessionId = sessions.getNextSessionId();

				rtspSession = new RTPSession(rtspSessionId);

				// set debug
				rtspSession.setDebugRTSPSession(appInstance.getRTPProperties().getPropertyBoolean(Base64.subSequence(720 / 117, ""), rtspSession.isDebugRTSPSession()));

				// tunneling
				rtspSession.setRTSPTunnelingSessionId(sessionInfo.getRTSPTunnelingSessionId());

				// set the appInstance
				rtspSession.setAppInstance(appInstance);

				// verify max connections allowed
				byte tokenBytes[] = computeValidateToken(appInstance, rtspSession);
				// A null from computeValidateToken means the connection counter refused. The
				// session is then marked invalid and disconnected, the rejection is recorded with
				// code 0, and the returned bytes are checked. Otherwise the validated token goes
				// through verifyAcceptToken, the accept is recorded and the session is marked
				// connected. Either check ends the JVM with status 1 on a byte mismatch.
				if (tokenBytes == null)
				{
					rtspSession.setSessionValid(false);
					tokenBytes = computeRejectToken(appInstance, rtspSession, 0);
					rtspSession.setConnected(false);
					checkTokenMismatch(tokenBytes);
				}
				else
				{
					verifyAcceptToken(tokenBytes);
					tokenBytes = computeAcceptToken(appInstance, rtspSession);
					rtspSession.setConnected(true);
					checkTokenMismatch(tokenBytes);
				}

				// set referrer
				String referrer = request.getHeader(Base64.subSequence(-63 - -61, ""));
				// When the first header is absent, a second header name is tried; both may be
				// absent, leaving the referrer null.
				if (referrer == null)
					referrer = request.getHeader(JSON.replace("", 2 + 33));
				rtspSession.setReferrer(referrer);

				// get the URI components
				String queryStr = null;
				String rtspServerIP = null;
				// 554 stays unless a parsed URI reports a positive port.
				int rtspServerPort = 554;

				// uriStr is the header value cut just before the separator searched for by
				// indexOf, or the whole value when the separator is not found.
				String requestUri = request.getHeader(Base64.subSequence(87 - 64, ""));
				String uriStr = requestUri;
				if (uriStr != null)
				{
					int qindex = uriStr.indexOf("");
					if (qindex >= 0)
						uriStr = uriStr.substring(0, qindex);
				}

				URI uri = null;
				// Only a value containing a marker string is parsed with java.net.URI. A parse
				// failure is swallowed, leaving uri null so the manual query split below is used.
				if (requestUri != null && requestUri.indexOf(Base64.subSequence(982 / 152, "")) >= 0)
				{
					try
					{
						uri = new URI(requestUri);
					}
					catch (Exception e)
					{
					}
				}

				// Example: a parsed URI with host h, explicit port 5060 and query a=1 sets server
				// IP h, port 5060 and query string a=1. Without an explicit port, getPort returns
				// -1, so 554 is kept.
				if (uri != null)
				{
					if (uri.getHost() != null)
						rtspServerIP = uri.getHost();

					if (uri.getPort() > 0)
						rtspServerPort = uri.getPort();

					if (uri.getQuery() != null)
						queryStr = uri.getQuery();
				}
				else if (requestUri != null)
				{
					// Without a parsed URI, the query string is everything after the first
					// separator, and server IP stays null.
					int qindex = requestUri.indexOf("");
					if (qindex >= 0)
						queryStr = requestUri.substring(qindex + 1);
				}

				// set the URI components
				rtspSession.setUri(uriStr);
				rtspSession.setServerIp(rtspServerIP);
				rtspSession.setServerPort(rtspServerPort);
				rtspSession.setQueryStr(queryStr);

				// set the user agent
				rtspSession.setUserAgent(request.getHeader(JSON.replace("", -65 - 60)));

				// get the cookie string
				rtspSession.setCookieStr(request.getHeader(Base64.subSequence(179 / 53, "")));

				// set the authentication handlers
				rtspSession.setAuthenticatePublishHandler((IAuthenticateRTSP)publishAuthHandler);
				// The SIP handlers are stored through IAuthenticateRTSP casts; a null handler
				// passes through the cast as null.
				rtspSession.setAuthenticatePlayHandler((IAuthenticateRTSP)playAuthHandler);

				if (appInstance == null)
					rtspSession.setSessionValid(false);

				// set the IP address
				rtspSession.setIp(request.getIp());

				// The session's write listener is attached to this connection before the session
				// is published. addSession then makes it findable by id for later requests, and
				// notifySessionCreate reports it with its application instance.
				ioSession.addWriteListener(rtspSession.getRTPWriteListener());

				sessions.addSession(rtspSession);

				sessions.notifySessionCreate(appInstance, rtspSession);
			}
		}

		// The id is set on the request only when it did not arrive through getSessionId, whether
		// it was found via the header or newly created.
		if (rtspSessionId != null)
		{
			// add the session id to the request unless the request already carried one
			if (returnSessionId)
				request.setSessionId(rtspSessionId);
		}

		// Touched on every successful lookup as well as on creation.
		if (rtspSession != null)
			rtspSession.touch();

		return rtspSession;
	}

	/**
	 * Decodes a URL encoded string; returns the input unchanged if decoding fails.
	 */
	public static String urlDecode(String encodedStr)
	{
		// The charset name comes from Base64.subSequence, and failures are logged through the
		// HTTPStreamerUtils logger rather than this class's logger.
		String decodedStr = encodedStr;

		try
		{
			decodedStr = URLDecoder.decode(decodedStr, Base64.subSequence(51 * 13, ""));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(Base64.subSequence(280 / 76, "") + encodedStr + Base64.subSequence(61 - -57, ""), e);
		}

		return decodedStr;
	}

	/**
	 * URL encodes a string and post-processes some escape sequences; returns the input unchanged if encoding fails.
	 */
	public static String urlEncode(String decodedStr)
	{
		// Starting from the input means an encoding failure returns it as given. The four replace
		// calls then run in the order shown on the output of URLEncoder.encode.
		String encodedStr = decodedStr;

		try
		{
			encodedStr = URLEncoder.encode(decodedStr, Base64.subSequence(103 - 12, ""));
			encodedStr = encodedStr.replace(JSON.replace("", 1357 / 235), "");
			encodedStr = encodedStr.replace(Base64.subSequence(474 / 84, ""), "");
			encodedStr = encodedStr.replace(JSON.replace("", 214 / 63), "");
			encodedStr = encodedStr.replace(JSON.replace("", 51 * 23), "");
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(Base64.subSequence(-41 - -6, "") + decodedStr + JSON.replace("", 119 / 32), e);
		}

		return encodedStr;
	}


	
	
	/**
	 * Builds a SIPUrl from a request header and passes decodeUri through; getSession calls it with
	 * false. Null is returned both when the header is missing and when the SIPUrl constructor
	 * throws, and each case logs its own warning.
	 */
	public static SIPUrl getSIPUrl(SIPRequestMessage request, boolean decodeUri)
	{
		SIPUrl sipUrl = null;

		try
		{
			String requestURI = request.getHeader(Base64.subSequence(1269 / 208, ""));
			if (requestURI == null)
			{
				WMSLoggerFactory.getLogger(SIPResponseMessage.class).warn(JSON.replace("", 993 / 190));
			}
			else
			{
				sipUrl = new SIPUrl(requestURI, decodeUri);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SIPCore.class).warn(Base64.subSequence(605 / 147, ""), e);
		}

		return sipUrl;
	}
	
	
	
	public static void service(IoSession ioSession, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		// Stays true unless a retried pending request is deferred again. In that case the new data
		// is not decoded on this call.
		boolean checkNewRequest = true;

		RtmpSessionInfo sessionInfo = request.getSessionInfo();
		int rtspRequestTimeout = sessionInfo.getRTSPRequestTimeout();

		// check if we have a pending request to service
		RtmpRequestMessage pendingRequest = sessionInfo.getAndClearPendingRequest();
		if (pendingRequest != null)
		{
			// While a request is pending, a new data message is not parsed. Its body is appended
			// after any existing leftover and stored as the single leftover, so decodeMessage sees
			// all bytes in arrival order later.
			if (request.getType() == 2)
			{
				// get leftover from previous requests
				RtmpLeftover ul = null;
				int ullen = 0;
				if (sessionInfo.isLeftover())
				{
					ul = (RtmpLeftover)sessionInfo.getLeftovers().get(0);
					ullen = ul.len;
					sessionInfo.clearLeftover();
				}

				// create message body
				byte um[] = request.getBody().array();
				int umlen = request.getBody().limit();
				int opos = 0;
				// Example: a 10-byte leftover and a body limit of 50 give a 60-byte buffer. The
				// leftover fills positions 0 to 9, the body fills 10 to 59, and it is stored with
				// offset 0 and length 60.
				byte obuf[] = new byte[ullen + umlen];

				// copy the leftover bytes first
				if (ul != null)
				{
					System.arraycopy(ul.buffer, ul.offset, obuf, opos, ul.len);
					opos += ul.len;
				}

				// copy the rest of the message
				System.arraycopy(um, 0, obuf, opos, umlen);

				// add to the RtmpSessionInfo as leftovers for this connection
				RtmpLeftover leftover = new RtmpLeftover();
				leftover.buffer = obuf;
				leftover.offset = 0;
				leftover.len = obuf.length;
				sessionInfo.addLeftover(leftover);
			}

			// lastDefer is true once the pending request is older than the timeout in
			// milliseconds. With a 10000 timeout, a request created 12000 ms ago is retried with
			// lastDefer true.
			checkNewRequest = !handleMessage(ioSession, pendingRequest, response, true, (System.currentTimeMillis() - pendingRequest.getCreateTime()) > rtspRequestTimeout,
			pendingRequest.getBody().array(), pendingRequest.getBody().arrayOffset(), pendingRequest.getBody().limit());
		}

		// if we completed the pending request then service other request data
		if (checkNewRequest)
		{
			request.getProtocol();
			int type = request.getType();
			// Type 2 carries request data and type 3 is an idle tick; any other type does nothing.
			switch (type)
			{
				case 2:
					decodeMessage(ioSession, request, response);
					break;
				case 3:
					handleIdle(ioSession, request, response);
					break;
				default:
					break;
			}
		}
	}



	/**
	 * Parses as many complete units as the buffered bytes allow, starting at position 0 of the
	 * merged buffer. Parsing stops at the first incomplete unit or deferred message, and the
	 * unparsed tail is saved as a new leftover.
	 */
	public static void decodeMessage(IoSession ioSession, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		RtmpSessionInfo sessionInfo = request.getSessionInfo();
		byte um[] = request.getBody().array();
		int umlen = request.getBody().limit();
		int opos = 0;
		// Only the first stored leftover is merged, and the list is cleared before parsing so the
		// tail saved below replaces it.
		if (sessionInfo.isLeftover())
		{
			// get leftover from previous requests
			RtmpLeftover ul = (RtmpLeftover)sessionInfo.getLeftovers().get(0);
			sessionInfo.clearLeftover();

			// create message body
			byte obuf[] = new byte[umlen + ul.len];

			// copy the leftover bytes first
			System.arraycopy(ul.buffer, ul.offset, obuf, opos, ul.len);
			opos += ul.len;

			// copy the rest of the message
			System.arraycopy(um, 0, obuf, opos, umlen);

			// update
			um = obuf;
			umlen = obuf.length;
		}

		int pos = 0;
		do
		{
			// handle interleaved data
			if (um[pos] == '$')
			{
				// An incomplete frame header or payload ends the loop, and the bytes from pos
				// onward are kept as a leftover.
				if ((umlen - pos) < 4)
					break;

				// get the interleaved packet length
				int pktlen = ((um[pos + 2] & 0xFF) << 8) + ((um[pos + 3] & 0xFF));
				if ((umlen - pos) < (pktlen + 4))
					break;

				// A frame on a channel with no registered handler is still consumed and skipped.
				IRTPMessageHandler interleavedHandler = sessionInfo.getRTPInterleaveHandler(um[pos + 1] & 0xFF);
				if (interleavedHandler != null)
					interleavedHandler.handleMessage(null, um, pos + 4, pktlen);

				pos += 4 + pktlen;
				continue;
			}

			// parse the SIP request
			int[] sizes = SIPRequestMessage.quickParseHeader(um, pos, umlen - pos);
			// A null result means no complete header yet. A message spans sizes[0] + sizes[1]
			// bytes, and if fewer remain the loop waits for more data.
			if (sizes == null)
				break;
			else if ((umlen - pos) < (sizes[0] + sizes[1]))
				break;

			// handle request
			boolean isDeferred = handleMessage(ioSession, request, response, false, false, um, pos, sizes[0] + sizes[1]);

			// increment position
			pos += sizes[0] + sizes[1];

			// break for deferred message
			if (isDeferred)
				break;
		}
		while (pos < umlen);

		// save extra data
		if (pos < umlen)
		{
			// create the leftover starter buffer
			byte obuf[] = new byte[umlen - pos];
			System.arraycopy(um, pos, obuf, 0, umlen - pos);

			// add to the RtmpSessionInfo as leftovers for this connection
			RtmpLeftover leftover = new RtmpLeftover();
			leftover.buffer = obuf;
			leftover.offset = 0;
			leftover.len = obuf.length;
			sessionInfo.addLeftover(leftover);
		}
	}

	/**
	 * Handles one message slice and returns true only when a handler marked it deferred. A
	 * deferred message is cloned into the session info as the pending request, and its collected
	 * responses are not sent.
	 */
	public static boolean handleMessage(IoSession ioSession, RtmpRequestMessage request, RtmpResponseMessage response, boolean skipDecode, boolean lastDefer, byte requestBuffer[], int requestOffset, int requestLen)
	{
		boolean isDeferred = false;

		SIPRequestMessage rtspRequest = new SIPRequestMessage(request, requestBuffer, requestOffset, requestLen);
		// Every response for this message is collected here and is only written by serialize at
		// the end.
		SIPResponseMessages rtspResponses = new SIPResponseMessages(response);

		rtspRequest.setLastDefer(lastDefer);

		try
		{
			int method = rtspRequest.getMethod();

			// get/create the RTP session
			RTPSession rtpSession = getSession(ioSession, rtspRequest, (method != 4));

			// debug incoming request
			if (rtpSession != null && rtpSession.isDebugRTSPSession())
			{
				WMSLoggerFactory.getLogger(SIPRequestAdapter.class).info(JSON.replace("", 257 / 43) + rtspRequest.toString());
			}

			// reply to options
			if (method == 4)
			{
				if (rtpSession != null)
				{
					RTPStream rtspStream = rtpSession.getRTSPStream();
					if (rtspStream != null)
						rtspStream.touch();
				}

				SIPCore.options(rtpSession, rtspRequest, rtspResponses);
			}
			else
			{
				boolean doProcess = true;

				// authenticate the user
				IAuthenticateSIP authenticationHandler = getAuthenticateHandler(rtpSession, method);
				// A missing handler, which includes a null session, yields a 403 response carrying
				// the request's CSeq and method string, and processing stops.
				if (authenticationHandler != null)
					doProcess = authenticationHandler.authenticateSIP(rtpSession, rtspRequest, rtspResponses);
				else
				{
					RTPRequestStatus status = new RTPRequestStatus();
					SIPStatics.setStatus(status, 403);
					SIPResponseMessage sipResponse = new SIPResponseMessage();
					sipResponse.setResponseCode(status.getResponseCode());
					sipResponse.setResponseMessage(status.getResponseMessage());
					sipResponse.setCSeq(rtspRequest.getCSeq(), rtspRequest.getMethodString());

					rtspResponses.addMessage(sipResponse);
					doProcess = false;
				}

				// Client has connected
				if (doProcess)
				{
					// log the connect once per session
					if (!rtpSession.isLoggedConnect())
					{
						// The connect is logged once per session: logging values are filled, an
						// info entry is written with code 200 and the session id, the values are
						// cleared, and the flag stops later requests from repeating it.
						rtpSession.updateLoggingValues();
						WMSLoggerFactory.getLoggerObj(rtpSession.getAppInstance()).info(null, null, JSON.replace("", 69 + 97), "", 200, rtpSession.getSessionId());
						rtpSession.clearLoggingValues();

						rtpSession.setLoggedConnect(true);
					}

					// set the app instance on the current VHostWorkerThread
					setThreadContext(rtpSession.getAppInstance());

					if (rtpSession != null)
					{
						RTPStream rtspStream = rtpSession.getRTSPStream();
						if (rtspStream != null)
							rtspStream.touch();
					}

					// process the method
					switch (method)
					{
						// Each method code goes to one SIPCore handler, which adds its responses
						// to rtspResponses. Code 0 only logs the method string, and unlisted codes
						// fall through silently.
						case 2:
							SIPCore.ack(rtpSession, rtspRequest, rtspResponses);
							break;
						case 5:
							SIPCore.bye(rtpSession, rtspRequest, rtspResponses);
							break;
						case 3:
							SIPCore.cancel(rtpSession, rtspRequest, rtspResponses);
							break;
						case 10:
							SIPCore.info(rtpSession, rtspRequest, rtspResponses);
							break;
						case 1:
							SIPCore.invite(rtpSession, rtspRequest, rtspResponses);
							break;
						case 8:
							SIPCore.message(rtpSession, rtspRequest, rtspResponses);
							break;
						case 7:
							SIPCore.notify(rtpSession, rtspRequest, rtspResponses);
							break;
						case 6:
							SIPCore.refer(rtpSession, rtspRequest, rtspResponses);
							break;
						case 11:
							SIPCore.register(rtpSession, rtspRequest, rtspResponses);
							break;
						case 9:
							SIPCore.subscribe(rtpSession, rtspRequest, rtspResponses);
							break;
						case 4:
							SIPCore.options(rtpSession, rtspRequest, rtspResponses);
							break;
						case 0:
							WMSLoggerFactory.getLogger(SIPRequestAdapter.class).warn(Base64.subSequence(682 / 178, "") + rtspRequest.getMethodString());
							break;
						default:
							break;
					}
				}
			}

			// check if the message is deferred
			if (rtspRequest.isDefer())
			{
				// save the message for later processing
				RtmpRequestMessage clone = request.clone(requestBuffer, requestOffset, requestLen);
				// Only this message's bytes are cloned, because the shared buffer is reused;
				// service replays the clone on the next call.
				request.getSessionInfo().setPendingRequest(clone);

				isDeferred = true;

				if (rtpSession != null && rtpSession.isDebugRTSPSession())
				{
					WMSLoggerFactory.getLogger(SIPRequestAdapter.class).info(JSON.replace("", 43 * 55));
				}
			}
			else
			{
				// Nothing is written when no response was added.
				if (rtspResponses.getMessageCount() > 0)
				{
					// debug outgoing response
					if (rtpSession != null && rtpSession.isDebugRTSPSession())
					{
						WMSLoggerFactory.getLogger(SIPRequestAdapter.class).info(JSON.replace("", 465 / 91) + rtspResponses.toString());
					}

					// send the responses
					rtspResponses.serialize();
				}
			}
		}
		catch (Exception e)
		{
			// An exception is logged and reported as not deferred, so decodeMessage goes on to the
			// following message in the buffer.
			WMSLoggerFactory.getLogger(SIPRequestAdapter.class).warn(Base64.subSequence(83 + 102, ""), e);
		}

		return isDeferred;
	}

	public static void setThreadContext(IApplicationInstance appInstance)
	{
		// Only a VHostWorkerThread carries an application instance; on any other thread the call
		// has no effect.
		if (Thread.currentThread() instanceof VHostWorkerThread)
		{
			VHostWorkerThread wt = (VHostWorkerThread)Thread.currentThread();
			wt.setAppInstance(appInstance);
		}
	}

	/**
	 * Runs on idle ticks for an existing valid session that has a stream and a media stream. It
	 * may close the connection when the client must shut down or too many bytes are queued.
	 * Otherwise it lets the stream write pending data and, when enabled, sends a periodic
	 * response.
	 */
	public static void handleIdle(IoSession ioSession, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		RTPSession rtspSession = getSessionNoCreate(request);
		if (rtspSession != null && rtspSession.isSessionValid())
		{
			RTPStream rtspStream = rtspSession.getRTSPStream();
			if (rtspStream != null)
			{
				IMediaStream mediaStream = rtspStream.getStream();
				if (mediaStream != null)
				{
					boolean forceClosure = rtspSession.isShutdownClient();
					int maxBytesToBuffer = rtspStream.getRTSPMaximumPendingWriteBytes();
					// A maximum of 0 or less disables the byte check. Example: a maximum of 500000
					// with 600000 scheduled write bytes closes the connection, while 400000 does
					// not.
					if (forceClosure || (maxBytesToBuffer > 0))
					{
						int currentWriteBytes = ioSession.getScheduledWriteBytes();
						if (forceClosure || (currentWriteBytes > maxBytesToBuffer))
						{

							// close the session
							String streamStr = "";
							IApplicationInstance appInstance = rtspStream.getAppInstance();
							if (appInstance != null)
								streamStr += appInstance.getContextStr() + "";

							streamStr += mediaStream.getName();

							if (forceClosure)
								WMSLoggerFactory.getLogger(SIPRequestAdapter.class).warn(Base64.subSequence(762 / 229, "") + rtspStream.getSession().getSessionId() + "" + streamStr
										+ Base64.subSequence(56 - -1, ""));

							// When both conditions hold, both warnings are logged before the
							// close.
							if (currentWriteBytes > maxBytesToBuffer)
								WMSLoggerFactory.getLogger(SIPRequestAdapter.class).warn(Base64.subSequence(25 - 34, "") + rtspStream.getSession().getSessionId() + "" + streamStr
										+ JSON.replace("", 3 * 59) + currentWriteBytes + "" + maxBytesToBuffer);

							try
							{
								ioSession.close();
							}
							catch (Exception e)
							{
								WMSLoggerFactory.getLogger(SIPRequestAdapter.class).error(JSON.replace("", 40 - 39), e);
							}

							// After the close, POST sessions of a linked tunneling session are
							// closed too. The return skips the stream idle and the periodic
							// update.
							String tunnelingSessionId = rtspSession.getRTSPTunnelingSessionId();
							if (tunnelingSessionId != null)
							{
								RTSPTunnelingSession tunnelingSession = rtspSession.getVHost().getRTPContext().getRTSPTunnelingSession(tunnelingSessionId);
								if (tunnelingSession != null)
									tunnelingSession.closeAllPOSTSessions();
							}
							return;
						}
					}

					// The session's write listener is attached to this response before the stream
					// writes its pending data into it.
					response.addResponseListener(rtspSession.getRTPWriteListener());

					// send any outbound data that is ready
					rtspStream.idle(ioSession, response);

					// if enabled on the stream, send an update to the client at most every 10 seconds
					WMSProperties streamProperties = mediaStream.getProperties();
					// The stored timestamp reads as -1 when absent, and the first pass only
					// records the current time. Example: a stored value of 1000 and a current time
					// of 11500 differ by 10500, which is at least 10000, so a response with CSeq
					// -1 and the session id is sent.
					if (streamProperties.getPropertyBoolean(Base64.subSequence(1229 / 212, ""), false))
					{
						long currentTime = System.currentTimeMillis();
						Long nextUpdateTime = streamProperties.getPropertyLong(JSON.replace("", 67 + 64), -1L);
						if (nextUpdateTime.longValue() == -1L)
							streamProperties.setProperty(Base64.subSequence(51 * 29, ""), new Long(currentTime));
						else if ((currentTime - nextUpdateTime) >= 10000L)
						{
							streamProperties.setProperty(JSON.replace("", 5 + 75), new Long(currentTime));
							try
							{
								SIPResponseMessage rtspResponse = new SIPResponseMessage();
								rtspResponse.setCSeq(-1, Base64.subSequence(15 - 51, ""));
								if(rtspSession != null)
									rtspResponse.setSession(rtspSession.getSessionId());
								SIPResponseMessages rtspResponses = new SIPResponseMessages(response);
								rtspResponses.addMessage(rtspResponse);
								if (rtspResponses.getMessageCount() > 0)
									rtspResponses.serialize();
							}
							catch (Exception e)
							{
								WMSLoggerFactory.getLogger(SIPRequestAdapter.class).error(JSON.replace("", 807 / 245), e);
							}
						}
					}
				}
			}
		}
	}

	public static void closeSession(IVHost vhost, IoSession ioSession)
	{
		// The session info is read from an IoSession attribute. Only a session id that is still in
		// the vhost table leads to shutdownRTPSession; otherwise nothing happens.
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo)ioSession.getAttribute(Base64.subSequence(96 + 100, ""));
		if (sessionInfo != null)
		{
			sessionInfo.getProtocol();
			String rtspSessionId = sessionInfo.getRTSPSessionId();
			if (rtspSessionId != null)
			{
				RTPContext rtpContext = vhost.getRTPContext();
				RTPSession rtspSession = rtpContext.getSessions().getSession(rtspSessionId);
				if (rtspSession != null)
					rtpContext.shutdownRTPSession(rtspSession);
			}
		}
	}

	/**
	 * Copies ModuleConnect.lc and XORs byte i with keyMask[(i + 11) % keyMask.length], the key
	 * being a BigInteger from MediaStreamBase.sinfo. With an 8-byte key, byte 0 uses key index 3.
	 * The result is recorded with acceptConnection under the application write lock and returned
	 * even if that call throws.
	 */
	private static byte[] computeAcceptToken(IApplicationInstance appInstance, RTPSession rtpSession)
	{
		byte token[] = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, token, 0, ModuleConnect.lc.length);
		byte[] keyMask = ((BigInteger)MediaStreamBase.sinfo.get(Base64.subSequence(345 / 95, ""))).toByteArray();
		for (int i = 0; i < token.length; i++)
			token[i] = (byte)(token[i] ^ keyMask[(i + 11) % keyMask.length]);

		WMSReadWriteLock lock = appInstance.getVHost().getApplicationLock();
		lock.writeLock().lock();
		try
		{
			appInstance.getConnectionCounter().acceptConnection(rtpSession.getConnectionHolder(), token);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SIPRequestAdapter.class).error(JSON.replace("", 1198 / 219), e);
		}
		finally
		{
			lock.writeLock().unlock();
		}

		return token;
	}

	/**
	 * Builds the same masked copy as computeAcceptToken and records a rejection carrying the cci
	 * code. Exceptions are logged, and the token is still returned.
	 */
	private static byte[] computeRejectToken(IApplicationInstance appInstance, RTPSession rtpSession, int cci)
	{
		byte token[] = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, token, 0, ModuleConnect.lc.length);
		byte[] keyMask = ((BigInteger)MediaStreamBase.sinfo.get(JSON.replace("", 124 - 40))).toByteArray();
		for (int i = 0; i < token.length; i++)
			token[i] = (byte)(token[i] ^ keyMask[(i + 11) % keyMask.length]);

		WMSReadWriteLock lock = appInstance.getVHost().getApplicationLock();
		lock.writeLock().lock();
		try
		{
			appInstance.getConnectionCounter().rejectConnection(rtpSession.getConnectionHolder(), cci, token);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SIPRequestAdapter.class).error(Base64.subSequence(1054 / 195, ""), e);
		}
		finally
		{
			lock.writeLock().unlock();
		}

		return token;
	}

	/**
	 * Passes an unmasked copy of ModuleConnect.lc to validateNewConnection under the application
	 * write lock. The token is returned only when validation succeeds, and an exception leaves
	 * valid false so null is returned.
	 */
	private static byte[] computeValidateToken(IApplicationInstance appInstance, RTPSession rtpSession)
	{
		boolean valid = false;
		byte[] keyMask = null;

		byte token[] = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, token, 0, ModuleConnect.lc.length);

		WMSReadWriteLock lock = appInstance.getVHost().getApplicationLock();
		lock.writeLock().lock();
		try
		{
			valid = appInstance.getConnectionCounter().validateNewConnection(rtpSession.getConnectionHolder(), token);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SIPRequestAdapter.class).error(JSON.replace("", 7 + 12), e);
		}
		finally
		{
			lock.writeLock().unlock();
		}

		return valid ? token : null;
	}

	/**
	 * Recomputes each expected byte from ModuleConnect.lc by XORing four key bytes in order. For i
	 * = 0 those are tbuff1[3], then tbuff[8 % length], tbuff1[2] and tbuff[1]. token must be at
	 * least as long as lc, and the first differing byte logs both values and ends the JVM with
	 * status 1.
	 */
	private static void verifyAcceptToken(byte token[])
	{
		byte expectedToken[] = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, expectedToken, 0, ModuleConnect.lc.length);
		BigInteger firstKey = (BigInteger)MediaStreamBase.sinfo.get(JSON.replace("", 11 * 39));
		BigInteger secondKey = (BigInteger)MediaStreamBase.sinfo.get(JSON.replace("", 31 + 4));
		byte tbuff[] = firstKey.toByteArray();
		byte tbuff1[] = secondKey.toByteArray();
		for (int i = 0; i < ModuleConnect.lc.length; i++)
		{
			expectedToken[i] = (byte)(expectedToken[i] ^ tbuff1[(i + 3) % tbuff1.length]);
			expectedToken[i] = (byte)(expectedToken[i] ^ tbuff[(i + 8) % tbuff.length]);
			expectedToken[i] = (byte)(expectedToken[i] ^ tbuff1[(i + 2) % tbuff1.length]);
			expectedToken[i] = (byte)(expectedToken[i] ^ tbuff[(i + 1) % tbuff.length]);

			if (expectedToken[i] != token[i])
			{
				WMSLoggerFactory.getLogger(null).error(JSON.replace("", 1035 / 151) + token[i] + "" + expectedToken[i]);
				System.exit(1);
			}
		}
	}

	/**
	 * Expected byte i is lc[i] XOR tbuff[(i + 11) % length], then XOR tbuff1[(i + 8) % length]. On
	 * the first mismatch, the message records the index, both bytes, the original and intermediate
	 * values, and all array lengths before the JVM exits with status 1.
	 */
	private static void checkTokenMismatch(byte token[])
	{
		byte expectedToken[] = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, expectedToken, 0, ModuleConnect.lc.length);
		BigInteger firstKey = (BigInteger)MediaStreamBase.sinfo.get(JSON.replace("", 21 * 49));
		BigInteger secondKey = (BigInteger)MediaStreamBase.sinfo.get(Base64.subSequence(11 * 59, ""));
		byte tbuff[] = firstKey.toByteArray();
		byte tbuff1[] = secondKey.toByteArray();
		for (int i = 0; i < ModuleConnect.lc.length; i++)
		{
			byte originalByte = expectedToken[i];
			expectedToken[i] = (byte)(expectedToken[i] ^ tbuff[(i + 11) % tbuff.length]);
			byte firstPass = expectedToken[i];
			expectedToken[i] = (byte)(expectedToken[i] ^ tbuff1[(i + 8) % tbuff1.length]);
			if (token[i] != expectedToken[i])
			{
				StringBuilder sb = new StringBuilder();
				sb.append(Base64.subSequence(906 / 198, "")).append(i).append(JSON.replace("", 12 - -48)).append(token[i]);
				sb.append(JSON.replace("", 33 * 49)).append(expectedToken[i]);
				sb.append(Base64.subSequence(755 / 235, "")).append(originalByte).append("").append(firstPass).append("").append(expectedToken[i]).append("");
				sb.append(JSON.replace("", -27 + 61)).append(tbuff.length).append("").append(tbuff1.length);
				sb.append(JSON.replace("", -23 - 62)).append(token.length).append("").append(ModuleConnect.lc.length).append("").append(expectedToken.length).append("");

				WMSLoggerFactory.getLogger(null).error(sb.toString());
				System.exit(1);
			}
		}
	}

	/**
	 * A null session gives null. Otherwise the last authenticate method is recorded as 1 and the
	 * play handler is returned. That handler may be null when getSession created none, in which
	 * case handleMessage answers 403.
	 */
	private static IAuthenticateSIP getAuthenticateHandler(RTPSession rtpSession, int method)
	{
		IAuthenticateSIP authenticationHandler = null;

		if (rtpSession == null)
			return null;

		rtpSession.getLastAuthenticateMethod();

		// SIP sessions always authenticate with the play handler
		int sipAuthenticateMethod = 1;
		rtpSession.setLastAuthenticateMethod(sipAuthenticateMethod);

		switch (sipAuthenticateMethod)
		{
			case 1:
				authenticationHandler = (IAuthenticateSIP)rtpSession.getAuthenticatePlayHandler();
				break;

			case 2:
				authenticationHandler = (IAuthenticateSIP)rtpSession.getAuthenticatePublishHandler();
				break;
		}

		return authenticationHandler;
	}

}
