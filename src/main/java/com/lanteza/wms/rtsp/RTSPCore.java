/*
 * Handles each RTSP request method for one RTPSession and queues the reply on an
 * RTSPResponseMessages collection. Most handlers first call the session's matching on-callback and
 * turn an invalidated session into status 403. They collect the outcome in a fresh
 * RTPRequestStatus, then build a response carrying its code, message, the request CSeq and the
 * session id. createRTSPStream builds the stream used by DESCRIBE, ANNOUNCE and a first SETUP;
 * PLAY, RECORD and PAUSE act on the stream the session already holds, and TEARDOWN detaches it and
 * shuts the session down. An exception inside a handler is logged and ends it, so a response
 * exists only if it was queued before the failure.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPStreamPlayResult;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtp.model.RTPUrl;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.util.RTPUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.time.FastDateFormat;

/**
 * Holds no instance state: every handler is static, and what carries over between requests lives
 * in the RTPSession, its RTPStream and the virtual host's RTPContext.
 */
public class RTSPCore
{
	public static final String HEADER_SESSION = "";
	public static final String HEADER_CONTEXT = "";
	public static final String HEADER_PUBLIC = "";
	public static final String HEADER_USERAGENT = "";
	public static final String HEADER_TRANSPORT = "";

	// encoderMode: 1 = outgoing (play), 2 = incoming (publish)
	private static RTPStream createRTSPStream(RTPRequestStatus status, RTPSession rtpSession, RTSPRequestMessage req, RTSPResponseMessages res, int encoderMode, String sdp, boolean isSetup)
	{
		// Returns the stream even when name resolution fails or an exception is thrown after
		// construction, so callers judge success by the status, not by a null result; null comes
		// back only when the URL lookup or SDP decoding throws first.
		RTPStream rtpStream = null;
		try
		{
			RTPUrl rtpUrl = RTSPRequestAdapter.getRTPUrl(req, isSetup);
			String hash = rtpUrl.getUrlId();
			RTPContext rtpContext = req.getVHost().getRTPContext();
			// Without SDP (the play side, or a SETUP with nothing announced) an empty stream keyed
			// by the URL id is made; with SDP from ANNOUNCE the tracks are decoded from the
			// description.
			if (sdp == null)
				rtpStream = new RTPStream(rtpContext, hash);
			else
				rtpStream = RTPUtils.decodeStreamInfo(rtpSession.getAppInstance(), rtpContext, hash, sdp);
			String ipAddress = req.getWMSSessionInfo().getIpAddress();
			rtpStream.setRTSP(true);
			rtpStream.setMode(encoderMode);
			rtpStream.setOutHost(ipAddress);
			// The stream is registered on the session before its name is resolved, so a stream
			// whose name is later rejected stays attached to the session.
			rtpSession.addRTSPStream(rtpStream);
			// A host already taken from decoded SDP wins; the URL host fills the gap only when
			// none was set.
			if (rtpStream.getHost() == null)
				rtpStream.setHost(rtpUrl.getHost());

			rtpStream.setAppName(rtpUrl.getAppName());
			rtpStream.setAppInstanceName(rtpUrl.getAppInstanceName());
			String urlQueryStr = rtpUrl.getQueryStr();
			String streamName = rtpUrl.getStreamName();

			// Delimiter that decodeStreamExtension uses below to split the resolved name into a
			// bare name and an extension.
			String streamExtensionDelimiter = JSON.replace("", 27 * 49);

			IApplicationInstance appInstance = rtpSession.getAppInstance();
			// The cast requires the session's instance to be an ApplicationInstance; any other
			// implementation throws ClassCastException, which the catch below only logs.
			streamName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName, rtpSession);
			// A null alias means the name was refused: the status becomes 404, the session is
			// invalidated, and createStream is never reached.
			if (streamName == null)
			{
				RTSPStatics.setStatus(status, 404);
				rtpSession.setSessionValid(false);
			}
			else
			{
				// The first part is the bare name used for both the stream name and the logging
				// name; the second is the extension.
				String[] parts = ModuleUtils.decodeStreamExtension(streamName, streamExtensionDelimiter);
				streamName = parts[0];
				String streamExt = parts[1];
				rtpStream.setStreamName(streamName);
				rtpStream.setStreamNameLogging(streamName);
				rtpStream.setStreamExt(streamExt);
				rtpStream.setStreamQueryStr(urlQueryStr);
				rtpStream.createStream(status, appInstance);
			}
		}
		catch (Exception e)
		{
			// Failures are only logged, so the status may still read good while the returned
			// stream is incomplete or null.
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.replace("", 1412 / 227), e);
		}
		return rtpStream;
	}

	private static void lockRepeaterStream(RTPStream rtpStream)
	{
		// lockRepeaterStreams takes a list, so the single stream name is wrapped; DESCRIBE and a
		// play-mode SETUP both lock before describing the stream.
		List<String> streamNames = new ArrayList<String>();
		streamNames.add(rtpStream.getStreamName());
		rtpStream.lockRepeaterStreams(streamNames);
	}

	public static void describe(RTPSession rtpSession, RTSPRequestMessage req, RTSPResponseMessages res)
	{
		try
		{
			RTPRequestStatus status = new RTPRequestStatus();
			String sdp = null;
			boolean isDeferred = false;
			IApplicationInstance appInstance = null;

			// Read once for two uses: the redirect log line and the content base derived further
			// down.
			String reqContext = req.getHeader(JSON.replace("", 63 * 39));

			// A stream left by an earlier request is reused; otherwise an outgoing (mode 1) stream
			// without SDP is created here.
			RTPStream rtpStream = rtpSession.getRTSPStream();
			if (rtpStream == null)
			{
				rtpStream = createRTSPStream(status, rtpSession, req, res, 1, null, false);
			}

			// Each rejection sets the status and breaks out of this block, so all paths meet the
			// shared failure handling and response building below.
			describeBlock:
			{
				if (rtpSession != null)
				{
					// onDescribe may invalidate the session or turn it into a redirect; both are
					// checked right after it.
					rtpSession.onDescribe(req, res);
					if (!rtpSession.isSessionValid())
					{
						RTSPStatics.setStatus(status, 403);
						break describeBlock;
					}
					// Redirect: a response carrying the session's redirect code, an optional
					// message and, when a URL is set, a location-type header is queued here. After
					// the break the shared tail still runs with isDeferred false, so a second
					// DESCRIBE response with the same code is queued too.
					if (rtpSession.isRedirectSession())
					{
						int redirectStatusCode = rtpSession.getRedirectSessionCode();
						RTSPStatics.setStatus(status, redirectStatusCode);
						RTSPResponseMessage addressUpdateResponse = new RTSPResponseMessage();
						addressUpdateResponse.setResponseCode(status.getResponseCode());
						String responseMessage = rtpSession.getRedirectSessionMessage();
						if (responseMessage != null)
							addressUpdateResponse.setResponseMessage(responseMessage);
						addressUpdateResponse.setCSeq(req.getCSeq());

						addressUpdateResponse.setHeader(Base64.subSequence(-6-(-64), ""), "");

						String redirectSessionURL = rtpSession.getRedirectSessionURL();

						if (redirectSessionURL != null)
							addressUpdateResponse.setHeader(Base64.subSequence(-17-19, ""), redirectSessionURL);
						if (rtpSession != null)
							addressUpdateResponse.setSession(rtpSession.getSessionId());

						res.addMessage(addressUpdateResponse);

						WMSLoggerFactory.getLogger(RTSPCore.class).info(JSON.replace("", 21 +71) + reqContext + Base64.subSequence(27 * 9, "") + responseMessage + "" + rtpSession.getRedirectSessionCode()+ Base64.subSequence(112 -29, "") + redirectSessionURL);

						break describeBlock;
					}
				}

				lockRepeaterStream(rtpStream);

				appInstance = rtpStream.getAppInstance();
				// Without an application instance the stream cannot be described: the status
				// becomes 403 and the session is invalidated.
				if (appInstance == null)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).warn(Base64.subSequence(39 * 45, "") + rtpStream.getAppName() + JSON.replace("", -1-43));
					RTSPStatics.setStatus(status, 403);
					rtpSession.setSessionValid(false);
				}
				else
				{
					if (rtpSession != null)
						rtpSession.setDescribe(true);
					// Deferral happens only while the publish stream is not ready and this is not
					// the last deferred attempt; on the last attempt the stream is described with
					// whatever is available.
					isDeferred = !req.isLastDefer() && !rtpStream.isPublishStreamReady();
					if (!isDeferred)
					{
						// describe may change the status; a null SDP leaves the response without a
						// body.
						sdp = rtpStream.describe(rtpSession,status);
						if (sdp != null)
						{
							if(rtpSession.isDebugRTSPSession())
								WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).info(Base64.subSequence(39 * 21, "") + sdp);
						}
					}
				}
			}

			// Any status that isGood rejects, including the 403 set above, invalidates and shuts
			// down the session, drops the SDP and marks the connection to be closed.
			if (!status.isGood())
			{
				rtpSession.setSessionValid(false);
				rtpSession.shutdown(status);
				sdp = null;
				res.setIsDidClose(true);
			}

			// A deferred request gets no response now; only the request's defer flag is set.
			if(isDeferred)
			{
				req.setDefer(true);
			}
			else
			{
				RTSPResponseMessage describeResponse = new RTSPResponseMessage();
				describeResponse.setResponseCode(status.getResponseCode());
				describeResponse.setResponseMessage(status.getResponseMessage());
				describeResponse.setCSeq(req.getCSeq());
				describeResponse.setHeader(Base64.subSequence(28 +104, ""), "");
				Date date = new Date();
				// The same timestamp, formatted in the default time zone with the US locale, fills
				// two headers.
				FastDateFormat dateFormat = FastDateFormat.getInstance(Base64.subSequence(-55-11, ""), SystemUtils.defaultTimeZone, Locale.US);
				String dateStr = dateFormat.format(date);
				describeResponse.setHeader(Base64.subSequence(5 * 47, ""), dateStr);
				describeResponse.setHeader(JSON.replace("", 30 - 27), dateStr);
				describeResponse.setHeader(JSON.replace("", 1426 / 238), "");
				String contentBase = null;
				// A content base is derived only when the request context contains a marker: it is
				// trimmed, cut at a separator if one is present, and given a trailing terminator
				// when it lacks one.
				if (reqContext != null && reqContext.indexOf(JSON.replace("", -5-(-6))) >= 0)
				{
					contentBase = reqContext.trim();

					int n = contentBase.indexOf("");
					if (n >= 0)
						contentBase = contentBase.substring(0, n);
					if (!contentBase.endsWith(""))
						contentBase = contentBase + "";
				}
				if (contentBase != null)
					describeResponse.setHeader(JSON.replace("", -4-(-5)), contentBase);
				if (rtpSession != null)
					describeResponse.setSession(rtpSession.getSessionId());

				if (sdp != null)
				{
					try
					{
						// getBytes() encodes the SDP with the platform default charset; if writing
						// fails, the response is still queued without a body.
						describeResponse.getOutputStream().write(sdp.getBytes());
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.subSequence(-18 -32, ""), e);
					}
				}

				res.addMessage(describeResponse);

				// Logging values are filled just before this access log entry and cleared right
				// after, so they apply to this entry only; invalid sessions are not logged.
				if (rtpSession.isSessionValid())
				{
					rtpSession.updateLoggingValues();
					WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, JSON.replace("", 49*59), "", 200, rtpSession.getSessionId());
					rtpSession.clearLoggingValues();
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.replace("", 43 * 39), e);
		}
	}

	public static void announce(RTPSession rtpSession, RTSPRequestMessage req, RTSPResponseMessages res)
	{
		try
		{
			// The labelled block below works as in describe: a rejection breaks to the shared
			// failure handling with the status set.
			RTPRequestStatus status = new RTPRequestStatus();
			announceBlock:
			{
				if (rtpSession != null)
				{
					rtpSession.onAnnounce(req, res);
					if (!rtpSession.isSessionValid())
					{
						RTSPStatics.setStatus(status, 403);
						break announceBlock;
					}
				}

				RTPContext rtpContext = req.getVHost().getRTPContext();
				// The request body is the publisher's SDP; createRTSPStream decodes it into tracks
				// for an incoming (mode 2) stream.
				String sdp = req.getBodyAsString();
				if (sdp != null)
				{
					if(rtpSession.isDebugRTSPSession())
						WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).info(JSON.replace("", 104 - 59) + sdp);
				}

				RTPStream rtpStream = createRTSPStream(status, rtpSession, req, res, 2, sdp, false);
				// With no session, the stream is cached in the RTP context under its URL id, where
				// a later SETUP finds it through uncacheRTPStream; with a session it is added
				// again after createRTSPStream's own add.
				if (rtpSession == null)
					rtpContext.cacheRTPStream(rtpStream);
				else
					rtpSession.addRTSPStream(rtpStream);

				IApplicationInstance appInstance = rtpStream.getAppInstance();
				if (appInstance == null)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).warn(JSON.replace("", -12-(-56)) + rtpStream.getAppName() + Base64.subSequence(104 - 17, ""));
					RTSPStatics.setStatus(status, 403);
					rtpSession.setSessionValid(false);
				}
				else
				{
					if (rtpSession != null)
						rtpSession.setAnnounce(true);
					// announce on the stream may turn the status bad, which the check below turns
					// into a session shutdown.
					rtpStream.announce(status);
					if (rtpSession.isSessionValid())
					{
						rtpSession.updateLoggingValues();
						WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, Base64.subSequence(123+96, ""), "", 200, rtpSession.getSessionId());
						rtpSession.clearLoggingValues();
					}
				}
			}

			if (status.isGood() == false)
			{
				rtpSession.setSessionValid(false);
				rtpSession.shutdown(status);
				res.setIsDidClose(true);
			}

			// Unlike describe, a response is always queued here, failing status included.
			RTSPResponseMessage announceResponse = new RTSPResponseMessage();
			announceResponse.setResponseCode(status.getResponseCode());
			announceResponse.setResponseMessage(status.getResponseMessage());
			announceResponse.setCSeq(req.getCSeq());
			announceResponse.setHeader(Base64.subSequence(53*31, ""), "");
			if (rtpSession != null)
				announceResponse.setSession(rtpSession.getSessionId());
			res.addMessage(announceResponse);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.replace("", 19 * 61), e);
		}
	}

	public static void getParameter(RTPSession rtpSession, RTSPRequestMessage req, RTSPResponseMessages res)
	{
		try
		{
			RTPRequestStatus status = new RTPRequestStatus();
			// With a session, a reply is queued only while onGetParameter leaves the session
			// valid; an invalidated session gets no message for this request.
			if (rtpSession != null)
			{
				rtpSession.onGetParameter(req, res);
				if (!rtpSession.isSessionValid())
					RTSPStatics.setStatus(status, 403);
				else
				{
					RTSPResponseMessage getParamResponse = new RTSPResponseMessage();
					getParamResponse.setCSeq(req.getCSeq());
					getParamResponse.setHeader(JSON.replace("", 524 / 113), "");
					if (rtpSession != null)
						getParamResponse.setSession(rtpSession.getSessionId());
					res.addMessage(getParamResponse);
				}
			}
			else
			{
				// With no session there is no callback, so a reply is always queued.
				RTSPResponseMessage getParamResponse = new RTSPResponseMessage();
				getParamResponse.setCSeq(req.getCSeq());
				getParamResponse.setHeader(JSON.replace("", 524 / 113), "");
				if (rtpSession != null)
					getParamResponse.setSession(rtpSession.getSessionId());
				res.addMessage(getParamResponse);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.subSequence(42 +117, ""), e);
		}
	}

	public static void setParameter(RTPSession rtpSession, RTSPRequestMessage req, RTSPResponseMessages res)
	{
		try
		{
			RTPRequestStatus status = new RTPRequestStatus();
			// Same shape as getParameter: an invalidated session leaves the 403 status unsent and
			// queues no reply.
			if (rtpSession != null)
			{
				rtpSession.onSetParameter(req, res);
				if (!rtpSession.isSessionValid())
					RTSPStatics.setStatus(status, 403);
				else
				{
					RTSPResponseMessage setParamResponse = new RTSPResponseMessage();
					setParamResponse.setCSeq(req.getCSeq());
					setParamResponse.setHeader(Base64.subSequence(1268/222, ""), "");
					if (rtpSession != null)
						setParamResponse.setSession(rtpSession.getSessionId());
					res.addMessage(setParamResponse);
				}
			}
			else
			{
				RTSPResponseMessage setParamResponse = new RTSPResponseMessage();
				setParamResponse.setCSeq(req.getCSeq());
				setParamResponse.setHeader(Base64.subSequence(1268/222, ""), "");
				if (rtpSession != null)
					setParamResponse.setSession(rtpSession.getSessionId());
				res.addMessage(setParamResponse);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.subSequence(13 -29, ""), e);
		}
	}

	public static void options(RTPSession rtpSession, RTSPRequestMessage req, RTSPResponseMessages res)
	{
		try
		{
			RTPRequestStatus status = new RTPRequestStatus();

			// OPTIONS replies carry two fixed headers in addition to CSeq and session; no status
			// code is set on them.
			if (rtpSession != null)
			{
				rtpSession.onOptions(req, res);
				if (!rtpSession.isSessionValid())
				{
					RTSPStatics.setStatus(status, 403);
				}
				else
				{
					RTSPResponseMessage optionsResponse = new RTSPResponseMessage();
					optionsResponse.setCSeq(req.getCSeq());
					optionsResponse.setHeader(JSON.replace("", 5 * 7), "");
					if (rtpSession != null)
						optionsResponse.setSession(rtpSession.getSessionId());
					optionsResponse.setHeader(Base64.subSequence(47 +99, ""), "");
					optionsResponse.setHeader(Base64.subSequence(-9 -25, ""), "");
					res.addMessage(optionsResponse);
				}
			}
			else
			{
				RTSPResponseMessage optionsResponse = new RTSPResponseMessage();
				optionsResponse.setCSeq(req.getCSeq());
				optionsResponse.setHeader(JSON.replace("", 5 * 7), "");
				if (rtpSession != null)
					optionsResponse.setSession(rtpSession.getSessionId());
				optionsResponse.setHeader(Base64.subSequence(47 +99, ""), "");
				optionsResponse.setHeader(Base64.subSequence(-9 -25, ""), "");
				res.addMessage(optionsResponse);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.replace("", 45*43), e);
		}
	}

	public static void pause(RTPSession rtpSession, RTSPRequestMessage req, RTSPResponseMessages res)
	{
		try
		{
			req.getTrackId();
			RTPRequestStatus status = new RTPRequestStatus();
			IApplicationInstance appInstance = null;
			pauseBlock:
			{
				if (rtpSession != null)
				{
					rtpSession.onPause(req, res);
					if (!rtpSession.isSessionValid())
					{
						RTSPStatics.setStatus(status, 403);
						break pauseBlock;
					}
				}
				// PAUSE needs the stream left by an earlier DESCRIBE, ANNOUNCE or SETUP; without
				// one, only the request context is logged and the reply carries the untouched
				// status.
				RTPStream rtpStream = rtpSession.getRTSPStream();
				if (rtpStream == null)
				{
					String reqContext = req.getHeader(JSON.replace("", 47 * 25));
					WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.replace("", 395/110) + reqContext);
				}
				else
				{
					appInstance = rtpStream.getAppInstance();
					rtpStream.pause(status);
				}
			}
			// The reply is queued on every path through the block, including the 403 rejection.
			RTSPResponseMessage pauseResponse = new RTSPResponseMessage();
			pauseResponse.setResponseCode(status.getResponseCode());
			pauseResponse.setResponseMessage(status.getResponseMessage());
			pauseResponse.setCSeq(req.getCSeq());
			pauseResponse.setHeader(JSON.replace("", 6 - 39), "");
			pauseResponse.setSession(rtpSession.getSessionId());
			res.addMessage(pauseResponse);

			if (rtpSession.isSessionValid())
			{
				rtpSession.updateLoggingValues();
				WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, Base64.subSequence(37 * 5, ""), "", 200, rtpSession.getSessionId());
				rtpSession.clearLoggingValues();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.subSequence(37 *63, ""), e);
		}
	}

	public static void play(RTPSession rtpSession, RTSPRequestMessage req, RTSPResponseMessages res)
	{
		try
		{
			req.getTrackId();
			RTPRequestStatus status = new RTPRequestStatus();
			RTPStream rtpStream = null;
			IApplicationInstance appInstance = null;
			RTPStreamPlayResult playResult = null;
			// Negative start and end mean no range was requested; they stay negative unless a
			// range header or the play result sets them.
			double i64QStart = -1.0;
			double i64QEnd = -1.0;

			playBlock:
			{
				if (rtpSession != null)
				{
					rtpSession.onPlay(req, res);
					if (!rtpSession.isSessionValid())
					{
						RTSPStatics.setStatus(status, 403);
						break playBlock;
					}
				}
				rtpStream = rtpSession.getRTSPStream();
				if (rtpStream == null)
				{
					String reqContext = req.getHeader(Base64.subSequence(71 + 117, ""));
					WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.replace("", 71 + 103) + reqContext);
				}
				else
				{
					String rangeStr = req.getHeader(Base64.subSequence(1325 / 247, ""));
					if (rangeStr != null)
					{
						// An end below zero is an open range: if the decoder yields 10.0 and -1.0
						// and the stream lasts 120.0, play is asked for 10.0 to 120.0.
						double rangeValues[] = RTPUtils.decodeRangeHeader(rangeStr);
						i64QStart = rangeValues[0];
						i64QEnd = rangeValues[1];
						if (i64QEnd < 0)
							i64QEnd = rtpStream.getDuration();
					}
					// The play result replaces the requested bounds, so the reply reports the
					// range actually served.
					playResult = rtpStream.play(status, i64QStart, i64QEnd);
					i64QStart = playResult.getRangeStart();
					i64QEnd = playResult.getRangeStop();
					// Ties the stream to the connection's WMS session, which teardown later undoes
					// with detachFromWMSSession.
					rtpStream.attachToWMSSession(req.getWMSSessionInfo());
					appInstance = rtpStream.getAppInstance();
				}
			}

			RTSPResponseMessage playResponse = new RTSPResponseMessage();
			playResponse.setResponseCode(status.getResponseCode());
			playResponse.setResponseMessage(status.getResponseMessage());
			playResponse.setCSeq(req.getCSeq());
			playResponse.setHeader(JSON.replace("", 400/124), "");
			playResponse.setSession(rtpSession.getSessionId());
			if (rtpStream != null)
			{
				// Live streams get a fixed range header; for others, start 0.0 and end 95.5
				// produce a start-to-end header, start 12.0 with end -1.0 produces an open-ended
				// one, and two negatives produce none.
				if (rtpStream.isLive())
				{
					playResponse.setHeader(JSON.replace("", 59 * 63), "");
				}
				else
				{
					if (i64QStart >= 0 && i64QEnd >= 0)
						playResponse.setHeader(Base64.subSequence(-47 -1, ""), Base64.subSequence(956 / 200, "") + i64QStart + "" + i64QEnd);
					else if (i64QStart >= 0)
						playResponse.setHeader(Base64.subSequence(-5-(-29), ""), JSON.replace("", 29 * 45) + i64QStart + "");
				}
			}

			// The RTP-Info header is added only when the play result provides one.
			if ((playResult != null) && (playResult.getRTPInfo() != null))
				playResponse.setHeader(JSON.replace("", 1035 / 246), playResult.getRTPInfo());
			res.addMessage(playResponse);
			if (rtpSession.isSessionValid())
			{
				rtpSession.updateLoggingValues();
				WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, JSON.replace("", -17-57), "", 200, rtpSession.getSessionId());
				rtpSession.clearLoggingValues();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.replace("", 2 - (-1)), e);
		}
	}

	/**
	 * Mirrors play, except that rtpStream.record is called instead of rtpStream.play; the response
	 * variable keeps the play name.
	 */
	public static void record(RTPSession rtpSession, RTSPRequestMessage req, RTSPResponseMessages res)
	{
		try
		{
			req.getTrackId();
			RTPRequestStatus status = new RTPRequestStatus();
			RTPStream rtpStream = null;
			IApplicationInstance appInstance = null;
			RTPStreamPlayResult playResult = null;
			double i64QStart = -1.0;
			double i64QEnd = -1.0;
			recordBlock:
			{
				if (rtpSession != null)
				{
					rtpSession.onRecord(req, res);
					if (!rtpSession.isSessionValid())
					{
						RTSPStatics.setStatus(status, 403);
						break recordBlock;
					}
				}
				rtpStream = rtpSession.getRTSPStream();
				if (rtpStream == null)
				{
					String reqContext = req.getHeader(JSON.replace("", 126 + 52));
					WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.subSequence(49 *7, "") + reqContext);
				}
				else
				{
					String rangeStr = req.getHeader(JSON.replace("", 37 *31));

					if (rangeStr != null)
					{
						double rangeValues[] = RTPUtils.decodeRangeHeader(rangeStr);
						i64QStart = rangeValues[0];
						i64QEnd = rangeValues[1];

						if (i64QEnd < 0)
							i64QEnd = rtpStream.getDuration();
					}
					// As in play, the recorder's result replaces the requested range before the
					// reply is built.
					playResult = rtpStream.record(status, i64QStart, i64QEnd);
					i64QStart = playResult.getRangeStart();
					i64QEnd = playResult.getRangeStop();
					rtpStream.attachToWMSSession(req.getWMSSessionInfo());
					appInstance = rtpStream.getAppInstance();
				}
			}
			RTSPResponseMessage playResponse = new RTSPResponseMessage();
			playResponse.setResponseCode(status.getResponseCode());
			playResponse.setResponseMessage(status.getResponseMessage());
			playResponse.setCSeq(req.getCSeq());
			playResponse.setHeader(Base64.subSequence(29 +31, ""), "");
			playResponse.setSession(rtpSession.getSessionId());
			if (rtpStream != null)
			{
				if (rtpStream.isLive())
				{
					playResponse.setHeader(Base64.subSequence(1208 / 222, ""), "");
				}
				else
				{
					if (i64QStart >= 0 && i64QEnd >= 0)
						playResponse.setHeader(Base64.subSequence(27 *41, ""), Base64.subSequence(43 -60, "") + i64QStart + "" + i64QEnd);
					else if (i64QStart >= 0)
						playResponse.setHeader(Base64.subSequence(-39-63, ""), JSON.replace("", 74 + 108) + i64QStart + "");
				}
			}
			if ((playResult != null) && (playResult.getRTPInfo() != null))
				playResponse.setHeader(JSON.replace("", 39 * 33), playResult.getRTPInfo());
			res.addMessage(playResponse);
			if (rtpSession.isSessionValid())
			{
				rtpSession.updateLoggingValues();
				WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, JSON.replace("", 56 + 38), "", 200, rtpSession.getSessionId());
				rtpSession.clearLoggingValues();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.replace("", 19 - 33), e);
		}
	}

	public static void redirect(RTPSession rtpSession, RTSPRequestMessage req, RTSPResponseMessages res)
	{
		try
		{
			RTPRequestStatus status = new RTPRequestStatus();
			// Same shape as getParameter: an invalidated session gets no reply, and with no
			// session a reply is always queued.
			if (rtpSession != null)
			{
				rtpSession.onRedirect(req, res);
				if (!rtpSession.isSessionValid())
				{
					RTSPStatics.setStatus(status, 403);
				}
				else
				{
					RTSPResponseMessage redirectResponse = new RTSPResponseMessage();
					redirectResponse.setCSeq(req.getCSeq());
					redirectResponse.setHeader(JSON.replace("", 1335 / 214), "");
					if (rtpSession != null)
						redirectResponse.setSession(rtpSession.getSessionId());
					res.addMessage(redirectResponse);
				}
			}
			else
			{
				RTSPResponseMessage redirectResponse = new RTSPResponseMessage();
				redirectResponse.setCSeq(req.getCSeq());
				redirectResponse.setHeader(JSON.replace("", 1335 / 214), "");
				if (rtpSession != null)
					redirectResponse.setSession(rtpSession.getSessionId());
				res.addMessage(redirectResponse);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.replace("", 815 / 234), e);
		}
	}

	// returns 1 (outgoing) or 2 (incoming) depending on the transport mode parameter
	private static int getStreamMode(String transportStr)
	{
		// Defaults to 1 when the transport is null or carries no mode parameter. The transport is
		// split into entries and each entry into parameters, which are lower-cased and stripped of
		// spaces. The break leaves only the inner loop, so a matching mode in a later entry
		// overrides an earlier one.
		int modeId = 1;
		if (transportStr != null)
		{
			String[] keyValues = transportStr.split(Base64.subSequence(7*15, ""));
			for (int i=0; i<keyValues.length; i++)
			{
				String[] pairs = keyValues[i].split(JSON.replace("", 26-(-41)));
				for (int j=0; j<pairs.length; j++)
				{
					String part = pairs[j].toLowerCase().trim();
					if (part.length() > 0)
					{
						part = part.replace(" ", "");
						if (part.startsWith(JSON.replace("", 77+76)))
						{
							// The mode value is the text after the separator; the first token
							// checked gives 1 and the second gives 2, and if neither occurs the
							// previous modeId stands.
							int n = part.indexOf("");
							if (n >= 0)
							{
								String tmode = part.substring(n+1);
								if (tmode.contains(JSON.replace("", 340/62)))
								{
									modeId = 1;
									break;
								}
								if (tmode.contains(Base64.subSequence(73 +102, "")))
								{
									modeId = 2;
									break;
								}
							}
						}
					}
				}
			}
		}
		return modeId;
	}

	public static void setup(RTPSession rtpSession, RTSPRequestMessage req, RTSPResponseMessages res)
	{
		try
		{
			// playerSetup is set when SETUP arrives without a track id; such a SETUP also starts
			// playback itself instead of waiting for PLAY.
			RTPRequestStatus status = new RTPRequestStatus();
			String transportStr = null;
			boolean playerSetup = false;
			setupBlock:
			{
				if (rtpSession != null)
				{
					rtpSession.onSetup(req, res);
					if (!rtpSession.isSessionValid())
					{
						RTSPStatics.setStatus(status, 403);
						break setupBlock;
					}
				}

				// check for a repeated SETUP command adding another track
				RTPStream rtpStream = rtpSession.getRTSPStream();

				// A missing transport only logs a warning; no track is set up, the status stays as
				// created, and a reply is still queued.
				transportStr = req.getHeader(Base64.subSequence(10-53, ""));
				if (transportStr == null)
				{
					WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.replace("", 325/96));
				}
				else
				{
					// skip this connection if UDP connections are refused by configuration
					if (rtpStream != null && transportStr != null && transportStr.toLowerCase(Locale.ENGLISH).indexOf(JSON.replace("", 483 / 154)) < 0)
					{
						// Only modes 1 and 2 have refusal flags; any other mode is never refused
						// here.
						boolean refuseConnections = false;
						switch (rtpStream.getMode())
						{
							case 1:
								refuseConnections = rtpStream.isRefuseOutgoingUDPConnections();
								break;
							case 2:
								refuseConnections = rtpStream.isRefuseIncomingUDPConnections();
								break;
						}
						if (refuseConnections)
						{
							WMSLoggerFactory.getLogger(RTSPCore.class).info(Base64.subSequence(737 /145, "") + transportStr);
							// 461 is kept apart from other failures below: it does not shut the
							// session down, so the session stays open for a later SETUP.
							RTSPStatics.setStatus(status, 461);
							break setupBlock;
						}
					}

					String reqContext = req.getHeader(JSON.replace("", -42-41));

					// First SETUP on a session that did no DESCRIBE or ANNOUNCE: a stream cached
					// by a session-less ANNOUNCE under the same URL id is taken first; otherwise
					// one is created with the transport's mode and described or announced inline,
					// as those handlers would.
					if (rtpStream == null)
					{
						// did we get the stream cached?
						RTPContext rtpContext = req.getVHost().getRTPContext();
						String urlId = RTSPRequestAdapter.getRTPUrl(req, true).getUrlId();
						rtpStream = rtpContext.uncacheRTPStream(urlId);

						if (rtpStream == null)
						{
							int mode = getStreamMode(transportStr);

							rtpStream = createRTSPStream(status, rtpSession, req, res, mode, null, true);
							if (rtpStream != null)
							{
								switch (mode)
								{
									case 1:
										lockRepeaterStream(rtpStream);
										rtpSession.setDescribe(true);
										rtpStream.describe(rtpSession,status);
										break;
									case 2:
										rtpSession.setAnnounce(true);
										rtpStream.announce(status);
										break;
								}
							}
						}

						if (rtpStream != null)
							rtpSession.addRTSPStream(rtpStream);
					}

					RTPTrack rtpTrack = null;
					String setTrackId = null;
					if (rtpStream == null)
					{
						String streamName = req.getHeader(Base64.subSequence(48 + 108, ""));
						WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.subSequence(25 * 35, "") + streamName);
					}
					else
					{
						// A track id is honoured only after a DESCRIBE or ANNOUNCE; otherwise it
						// is ignored and the request is treated as a track-less SETUP.
						if (!rtpSession.isAnnounceOrDescribe())
							setTrackId = null;
						else
							setTrackId = req.getTrackId();
						if (setTrackId == null)
						{
							// handle RTSP SETUP request without TRACK id
							rtpStream.setMPEGTSOut(true);
							// Switching to MPEG-TS output gives the stream a single stream track,
							// which serves the whole SETUP.
							rtpStream.switchSetupToMPEGTS();
							rtpTrack = rtpStream.getStreamTrack();
							playerSetup = true;
						}
						else
						{
							// A track id equal to the stream name selects the stream track,
							// switching to MPEG-TS only if there is no such track and the stream
							// is not already in that mode.
							if (setTrackId.equals(rtpStream.getStreamName()))
							{
								rtpTrack = rtpStream.getStreamTrack();
								if (rtpTrack == null && !rtpStream.isMPEGTSOut())
								{
									rtpStream.setMPEGTSOut(true);
									rtpStream.switchSetupToMPEGTS();
									rtpTrack = rtpStream.getStreamTrack();
								}
							}
							else
							{
								// The exact track lookup comes first; sloppyGetTrack is the
								// fallback for ids that do not match exactly.
								rtpTrack = rtpStream.getTrack(setTrackId);
								if (rtpTrack == null)
									rtpTrack = rtpStream.sloppyGetTrack(setTrackId);
							}
						}

						if (rtpTrack == null)
						{
							// Last fallback is a fixed default track id; if that fails too, only a
							// warning is logged and the status is unchanged.
							rtpTrack = rtpStream.getTrack(Base64.subSequence(107 + 69, ""));

							if (rtpTrack == null)
							{
								WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.subSequence(102 / 34, "") + setTrackId);
							}
						}

						if (rtpTrack != null)
						{
							// createStream runs here only when no earlier step created the stream,
							// e.g. a cached announced stream.
							if (!rtpStream.streamExists())
								rtpStream.createStream(status);

							// Ports are cleared so that the transport negotiated by this request
							// replaces whatever the track held from an earlier SETUP.
							rtpTrack.clearPorts();
							rtpTrack.setRTSPSetupURL(reqContext);
							rtpTrack.setup(status, transportStr);

							// Only on success is the client transport replaced by the track's
							// answer, which becomes the Transport value of the reply.
							if (status.isGood())
								transportStr = rtpTrack.getTransportStr(transportStr);
							// Mode 1 (outgoing) tracks play and other modes record; the false
							// argument is passed on every SETUP.
							if (rtpStream.getMode() == 1)
								rtpTrack.play(status, false);
							else
								rtpTrack.record(status, false);

							// Only a track-less SETUP starts stream playback and attaches the WMS
							// session here; otherwise a later PLAY does it.
							if (playerSetup)
							{
								rtpStream.play(status);
								rtpStream.attachToWMSSession(req.getWMSSessionInfo());
							}
						}
					}
				}
			}

			// Every failure except 461 invalidates and shuts down the session and marks the
			// connection to be closed.
			if (status.isGood() == false && status.getResponseCode()!=461)
			{
				rtpSession.setSessionValid(false);
				rtpSession.shutdown(status);
				res.setIsDidClose(true);
			}

			RTSPResponseMessage setupResponse = new RTSPResponseMessage();
			setupResponse.setResponseCode(status.getResponseCode());
			setupResponse.setResponseMessage(status.getResponseMessage());
			setupResponse.setCSeq(req.getCSeq());
			setupResponse.setHeader(JSON.replace("", 108+106), "");
			setupResponse.setSession(rtpSession.getSessionId());

			// The transport header is sent only on success; a 461 reply carries just the two date
			// headers.
			if (status.isGood())
			{
				Date date = new Date();
				setupResponse.setHeader(JSON.replace("", 76+104), transportStr);
				FastDateFormat dateFormat = FastDateFormat.getInstance(Base64.subSequence(-48-(-8), ""), SystemUtils.defaultTimeZone, Locale.US);
				String dateStr = dateFormat.format(date);
				setupResponse.setHeader(Base64.subSequence(28-11, ""), dateStr);
				setupResponse.setHeader(Base64.subSequence(62-39, ""), dateStr);
			}
			else if (status.getResponseCode() == 461)
			{
				Date date = new Date();
				FastDateFormat dateFormat = FastDateFormat.getInstance(JSON.replace("", 57 * 31), SystemUtils.defaultTimeZone, Locale.US);
				String dateStr = dateFormat.format(date);
				setupResponse.setHeader(JSON.replace("", 39 * 61), dateStr);
				setupResponse.setHeader(Base64.subSequence(70 +77, ""), dateStr);
			}

			res.addMessage(setupResponse);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.subSequence(88-44, ""), e);
		}
	}

	public static void teardown(RTPSession rtpSession, RTSPRequestMessage req, RTSPResponseMessages res)
	{
		try
		{
			// Order matters: the callback runs first, then the stream is detached from the WMS
			// session, then the session is shut down, filling the status used in the reply.
			if (rtpSession != null)
			{
				rtpSession.onTeardown(req, res);
			}

			RTPRequestStatus status = new RTPRequestStatus();

			RTPStream rtpStream = rtpSession.getRTSPStream();
			if (rtpStream != null)
			{
				rtpStream.detachFromWMSSession(req.getWMSSessionInfo());
			}

			if (rtpSession != null)
			{
				rtpSession.shutdown(status);
			}

			// The connection is always marked to close after TEARDOWN, whatever status shutdown
			// left.
			res.setIsDidClose(true);

			RTSPResponseMessage destroyResponse = new RTSPResponseMessage();
			destroyResponse.setResponseCode(status.getResponseCode());
			destroyResponse.setResponseMessage(status.getResponseMessage());
			destroyResponse.setCSeq(req.getCSeq());
			destroyResponse.setHeader(JSON.replace("", 229 / 49), "");
			if (rtpSession != null)
				destroyResponse.setSession(rtpSession.getSessionId());
			res.addMessage(destroyResponse);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.replace("", 74+111), e);
		}
	}

}
