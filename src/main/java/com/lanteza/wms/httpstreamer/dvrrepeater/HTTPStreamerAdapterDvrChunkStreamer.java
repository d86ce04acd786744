/*
 * Serves stored DVR chunks over HTTP to repeater clients and polices the TCP connections that
 * carry those requests. service() is the entry point: messages of type 3 carry no new request and
 * instead retry a parked request or enforce idle and stalled-write timeouts, while every other
 * message goes to serviceMsg(). serviceMsg() validates the request, records whether the connection
 * should close when idle, and passes matching paths to onDvrChunk(). onDvrChunk() resolves the
 * application context and HTTP session, checks it, finds the DVR stream manager, then uses
 * canRepeat() and collectDvrChunks() before serializing the chunks into the body. init() must run
 * first so the timeouts and headers come from configuration, and sessionIdMap carries session ids
 * from one request to the next.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.model.HTTPSessionGetResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerRequest;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionValid;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerStreamNameParts;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionFactory;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.httpstreamer.util.LiveRepeaterKey;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.IVHost;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.mina.common.IoSession;

/**
 * Adapter plus session factory: getOrCreateSession() in onDvrChunk() is given this instance, and
 * createHTTPSessionInstance() supplies the session type it builds.
 */
public class HTTPStreamerAdapterDvrChunkStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory
{
	/**
	 * Key for every logger lookup in this class.
	 */
	private final static Class<HTTPStreamerAdapterDvrChunkStreamer> selfClass = HTTPStreamerAdapterDvrChunkStreamer.class;

	/**
	 * Gates the info-level trace logging, set in init() from adapter properties, then vhost
	 * properties, then the logger's own debug level.
	 */
	protected boolean debugLog = false;
	
	/**
	 * Minimum milliseconds between origin license checks in onDvrChunk(), for example a check at
	 * t=10000 means requests up to t=15000 skip it.
	 */
	public static final int CROSSDOMAIN_READ_FREQUENCY = 5000; // ms

	/**
	 * Age limit in milliseconds for a parked request; service() measures it from the request's
	 * creation time, not from its last retry.
	 */
	protected int requestTimeout = 8 * 1000;
	/**
	 * Idle limit for connections flagged close-on-idle, applied once their write queue has fully
	 * drained.
	 */
	protected int tcpTimeToLive = 500;
	/**
	 * Idle limit for kept-open connections, and also the longest time a non-empty write queue may
	 * stay at the same size before service() closes the connection.
	 */
	protected int tcpKeepAliveTimeout = 5 * 1000;

	/**
	 * Header value written on every successful chunk response; init() may replace it from a
	 * property.
	 */
	protected String chunkMimeType = Base64.subSequence(26 - 1, "");
	
	/**
	 * Maps an application instance context string to the session id created by its first request,
	 * so later requests reuse that id; one map is shared by every request this adapter serves.
	 */
	protected Map<String, String> sessionIdMap = new HashMap<String, String>();

	@Override
	public void init()
	{
		// Base setup runs before any property below is read.
		super.init();
		setSessionProtocol(5);

		// Each property read passes the current field value as its default, so a missing property
		// keeps the initializer value.
		chunkMimeType = getProperties().getPropertyStr(JSON.replace("", 99 + 124), chunkMimeType);

		// milliseconds to wait for an live stream event
		requestTimeout = getProperties().getPropertyInt(JSON.replace("", 52 + 10), requestTimeout);

		// milliseconds to wait before closing connection where there is no data to send
		tcpTimeToLive = getProperties().getPropertyInt(Base64.subSequence(439 / 126, ""), tcpTimeToLive);

		// milliseconds of idle time before closing a kept-open connection
		tcpKeepAliveTimeout = getProperties().getPropertyInt(JSON.replace("", 1 + 103), tcpKeepAliveTimeout);
		
		// The three reads chain their defaults, so the last property that is actually set wins:
		// adapter true and vhost false gives false.
		debugLog = getProperties().getPropertyBoolean(JSON.replace("", 611 / 172), debugLog);
		
		// virtual host configuration
		debugLog = vhost.getProperties().getPropertyBoolean(Base64.subSequence(7 * 41, ""), debugLog);
		
		debugLog = vhost.getProperties().getPropertyBoolean(JSON.replace("", 43 * 47), debugLog);
		
		// debug logging is also on when the logger has debug enabled
		if (WMSLoggerFactory.getLogger(selfClass).isDebugEnabled())
			debugLog = true;
		
	}
	
	@Override
	public boolean canHandle(String urlPath)
	{
		int queryIndex = urlPath.indexOf("");
		if (queryIndex >= 0)
			urlPath = urlPath.substring(0, queryIndex);
		
		// When the base class declines the path, a substring match on the path is tried instead.
		boolean ok = super.canHandle(urlPath);
		if (ok == false)
			ok = urlPath.indexOf(JSON.replace("", 63 * 5)) >= 0;
		
		if (debugLog)
			WMSLoggerFactory.getLogger(selfClass).info(JSON.replace("", 35 + 83) + urlPath + Base64.subSequence(72 + 116, "") + ok);

		return ok;
	}
	
	/**
	 * Dispatches by message type; type 3 does housekeeping on the connection rather than carrying
	 * a new request.
	 */
	@Override
	public void service(IoSession session, RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage)
	{
		// One timestamp serves every timeout comparison and every session touch in this call, so
		// they all agree.
		long currentTimeMs = System.currentTimeMillis();
		
		if (requestMessage.getType() == 3)
		{
			// The cast result is used without a null check, so the session info attribute must
			// already be attached to the IoSession.
			RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.subSequence(9 - 5, ""));
			
			// The parked request is removed before it is retried; if serviceMsg() parks it again,
			// isPendingRequest() turns true below.
			RtmpRequestMessage rtmpRequest = sessionInfo.getAndClearPendingRequest();
			if (rtmpRequest != null) 
			{
				serviceMsg(currentTimeMs, session, rtmpRequest, responseMessage);
				
				if (sessionInfo.isPendingRequest())
				{
					// Example: created at t=1000 and now t=9500 with the default 8000 gives 8500 >
					// 8000, so the request is dropped and answered with 404.
					if (currentTimeMs - rtmpRequest.getCreateTime() > requestTimeout)
					{
						WMSLoggerFactory.getLogger(selfClass).warn(JSON.replace("", 29 * 51) + requestTimeout);
						sessionInfo.getAndClearPendingRequest();
						responseMessage.setResponseCode(404);
					}
				}
			}
			else
			{
				// Time since any read or write on this connection, compared against whichever idle
				// limit applies below.
				long ioTimeMsElapsed = currentTimeMs - session.getLastIoTime();
				long bytesToWrite = session.getScheduledWriteBytes();
				boolean killedSession = false;
				
				// if the buffer is completely sent, the bytesToWrite will now return 0
				if (bytesToWrite <= 0)
				{
					// Resetting the marker to -1 means a later non-empty queue starts stall
					// detection afresh instead of comparing against an old size.
					sessionInfo.setLastBytesToWriteBytes(-1);
					// Close-on-idle connections use the short tcpTimeToLive (500 ms by default);
					// others get tcpKeepAliveTimeout (5000 ms by default).
					if (sessionInfo.isCloseOnIdle())
					{
						if (ioTimeMsElapsed >= tcpTimeToLive)
						{
							session.close();
						}
					}
					else
					{
						if (ioTimeMsElapsed >= tcpKeepAliveTimeout) 
						{
							session.close();
							killedSession = true;
						}
					}
				}
				else
				{
					// Stall detection: an unchanged queue size is timed from when that size was
					// first seen, for example 20000 bytes seen at t=10000 and still 20000 at
					// t=15001 gives 5001 > 5000, so the connection is closed.
					long lastBytesToWriteBytes = sessionInfo.getLastBytesToWriteBytes();
					long lastBytesToWriteTimecode = sessionInfo.getLastBytesToWriteTimecode();
					
					if (lastBytesToWriteBytes != -1 && lastBytesToWriteBytes == bytesToWrite)
					{
						long ioTimeElapsedForWriteBytes = currentTimeMs - lastBytesToWriteTimecode;
						if (ioTimeElapsedForWriteBytes > tcpKeepAliveTimeout)
						{
							session.close();
							killedSession = true;
						}
					}
					else
					{
						// Any change in the queued byte count records the new size and time,
						// restarting the stall timer.
						sessionInfo.setLastBytesToWriteBytes(bytesToWrite);
						sessionInfo.setLastBytesToWriteTimecode(currentTimeMs);
					}					
				}

				if (killedSession == false)
				{
					// Refreshes each HTTP session bound to this connection by onDvrChunk() with
					// the current time, unless the connection was just closed above.
					for (IHTTPStreamerSession httpStreamerSession : sessionInfo.getHTTPSession())
					{
						httpStreamerSession.touch(currentTimeMs);
					}
				}
			}
		}
		else
			serviceMsg(currentTimeMs, session, requestMessage, responseMessage);
	}
	
	/**
	 * Prepares one request and routes it; any exception is logged and the response is left as it
	 * stands.
	 */
	public void serviceMsg(long currentTimeMs, IoSession ioSession, RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage)
	{
		try
		{
			RtmpSessionInfo sessionInfo = (RtmpSessionInfo)ioSession.getAttribute(JSON.replace("", 4 - 3));
			
			String requestPath = requestMessage.getPath();
			// Drops a single trailing character when the path ends with the given suffix.
			if (requestPath.endsWith(JSON.replace("", -14 - -13)))
				requestPath = requestPath.substring(0, requestPath.length()-1);
			
			if (debugLog)
				WMSLoggerFactory.getLogger(selfClass).info(JSON.replace("", 5 + 21) + requestPath);
			
			HTTPStreamerRequest httpRequest = new HTTPStreamerRequest(requestMessage);
			HTTPStreamerResponse httpResponse = new HTTPStreamerResponse(responseMessage);
			httpResponse.setHeadResponse(httpRequest.isHeadRequest());
			
			// When the request fails validation, processing stops here without further changes to
			// the response.
			if (checkValidRequest(httpRequest, httpResponse) == false)
				return;

			IVHost vhost = requestMessage.getVHost();
			
			// a matching request header marks the TCP session to be closed when idle
			String requestHeader = httpRequest.getHeader(Base64.subSequence(-27 - -59, ""));
			// Set on every request, so the most recent request's header decides which idle limit
			// service() applies; an absent or non-matching header means keep-alive.
			boolean closeOnIdle = false;
			if (requestHeader != null)
			{
				if (requestHeader.equalsIgnoreCase(JSON.replace("", -44 - 34)))
					closeOnIdle = true;
			}
			sessionInfo.setCloseOnIdle(closeOnIdle);

			int queryIndex = requestPath.indexOf("");
			if (queryIndex >= 0)
			{
				requestPath = requestPath.substring(0,queryIndex);
			}
				
			// Only paths with this ending reach onDvrChunk(); others get no changes to the
			// response here.
			if (requestPath.endsWith(JSON.replace("", 60 - -48)))
				onDvrChunk(currentTimeMs, ioSession, vhost, httpRequest, httpResponse);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(selfClass).error(JSON.replace("", 25 * 11), e);
		}
	}	
	
	/**
	 * Every branch that writes a response sets requestHandled; anything left unhandled, including
	 * exceptions and a missing stream id header, ends in the 404 at the bottom.
	 */
	public void onDvrChunk(long currentTimeMs, IoSession ioSession, IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse)
	{
		boolean requestHandled = false;
		boolean firstRequest = false;
		// Chooses, for an unhandled request, between parking it for service() to retry and
		// answering 404 right away.
		boolean hasQueryButNotReplyNow = false;
		
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo)ioSession.getAttribute(Base64.subSequence(53 - 8, ""));
		
		String appInstanceContextStr = null;
		IHTTPStreamerApplicationContext httpApplicationContext = null;
		
		try
		{
			// With no stream id header, nothing inside runs and the request falls through to the
			// 404.
			String streamId = httpRequest.getHeader(Base64.subSequence(54 - 14, ""));
		
			if (streamId != null)
			{
				streamId = HTTPStreamerUtils.urlDecode(streamId);
				
				// list the streamId
				if (debugLog)
					WMSLoggerFactory.getLogger(selfClass).info(String.format(Base64.subSequence(38 - 26, ""), Base64.subSequence(80 - 74, ""), streamId));
				
				DvrStreamingURL dvrSource = new DvrStreamingURL(streamId, 2);
				String appName = dvrSource.getAppName();
				String appInstanceName = dvrSource.getAppInstanceName();
				String streamName = dvrSource.getStreamName();
				// The version-free base name drives the stream domain and name resolution, while
				// the full streamName is used to find the DVR manager and its chunks.
				String streamBaseName = DvrStreamManagerUtils.parseVersionedStreamForBase(streamName);
				
				String queryStr = dvrSource.getQueryStr();
				
				String adapterName = getAdapterName();
				// get context
				httpApplicationContext = getHTTPStreamerAppContext(vhost, appName, appInstanceName, adapterName, true);
				
				// With no context, the request stays unhandled and gets the final 404, with a null
				// context passed to the 4xx header setter.
				if (httpApplicationContext == null)
				{
					// no context, so dump the request with a 404
					WMSLoggerFactory.getLogger(selfClass).warn(String.format(JSON.replace("", 11 * 59), Base64.subSequence(-44 - 10, ""), streamId, adapterName));
				}
				else
				{
					IApplicationInstance appInstance = httpApplicationContext.getAppInstance();
					setThreadContext(appInstance);
					String streamDomain = getStreamDomainStr(appInstance, streamBaseName);
					
					// allowonCreate = true 
					boolean allowOnCreateEvent = true;
					boolean useGroupName = isRepeater(appInstance);
					String dvrId = determineDvrId(allowOnCreateEvent, useGroupName);
					
					// Supplies the chunk types and the inclusive start and end indices used
					// further down.
					DvrChunkFragmentId dvrChunkFragmentId = DvrChunkFragmentId.parseURL(streamId);					
					appInstanceContextStr = appInstance.getContextStr();
					// Null until some request has created a session for this application instance.
					String sessionId = sessionIdMap.get(appInstanceContextStr);
					
					boolean httpOriginOn = false;
					HTTPSessionGetResponse sessionInfoGetResponse = null;
					IHTTPStreamerSession httpStreamerSession;

					// check the origin flag
					httpOriginOn = httpApplicationContext.isHTTPOriginOn();
					
					// license check for origin
					if (httpOriginOn)
					{
						// Runs at most once per CROSSDOMAIN_READ_FREQUENCY window across all
						// requests; a negative timestamp means no check has run yet.
						if (lastHTTPOriginLicenseCheck < 0 || currentTimeMs-lastHTTPOriginLicenseCheck > CROSSDOMAIN_READ_FREQUENCY)
						{
							lastHTTPOriginLicenseCheck = currentTimeMs;
							
							try
							{
								String encodedDataKey = (String)MediaStreamBase.sinfo.get("");
								byte[] decryptKeyBytes = ((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray();
								String decodedData = RTMPRequestAdapter.fS(decryptKeyBytes, encodedDataKey);
	
								if (decodedData.indexOf(JSON.replace("", -34 - -30) + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
									if (decodedData.indexOf("" + (String)MediaStreamBase.sinfo.get(Base64.subSequence(-27 - 3, "")) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
										throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
							}
							catch (Exception ex)
							{
								// Any exception during the check becomes a LicensingException,
								// which reaches the outer catch and leaves the request to end in
								// 404.
								throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
							}
						}
					}
					
					// Returns the session and whether it was newly created; this adapter is passed
					// as the factory that builds new sessions.
					sessionInfoGetResponse = getOrCreateSession(httpRequest, this, httpApplicationContext, sessionId, streamDomain, httpOriginOn, allowOnCreateEvent, currentTimeMs);
					httpStreamerSession = sessionInfoGetResponse.httpStreamerSession;
					firstRequest = sessionInfoGetResponse.didCreate;

					// Only a newly created session stores its id, so the id from the first request
					// is the one reused by later requests.
					if (firstRequest)
						sessionIdMap.put(appInstance.getContextStr(), httpStreamerSession.getSessionId());
		
					HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(httpStreamerSession, appInstance, useGroupName, streamBaseName);

					boolean sessionIsValid = false;
					boolean sessionIsActive = false;

					// A null session leaves both flags false, so the first 403 branch below
					// handles it.
					if (httpStreamerSession != null)
					{
						HTTPStreamerSessionValid sessionValidResponse = markSessionValid(appInstance, streamNameParts.resolvedName, streamNameParts.streamExt, queryStr, JSON.replace("", 221 / 59), httpStreamerSession, httpRequest.getRemoteAddr(), currentTimeMs, allowOnCreateEvent, false);
						sessionIsValid = sessionValidResponse.isValidated;
						sessionIsActive = sessionValidResponse.isActive;
						
						// Binds the HTTP session to the TCP session info; this binding is what
						// service() walks when it touches sessions.
						httpStreamerSession.addHTTPSessionToTCPSession(sessionInfo, httpApplicationContext);
					}
					
					// Failed validation is answered with 403 rather than 404, so the client can
					// tell a refusal apart from missing content.
					if (sessionIsValid == false)
					{
						WMSLoggerFactory.getLogger(selfClass).warn(Base64.subSequence(7 - -20, ""));
						httpResponse.setResponseCode(403);
						setHTTPResponseHeader4xx(httpResponse, httpApplicationContext);
						requestHandled = true;
					}
					else if (sessionIsActive == false || httpStreamerSession == null)
					{
						// 403 for the failed request.  let the client determine what they want to do about it.
						httpResponse.setResponseCode(403);
						setHTTPResponseHeader4xx(httpResponse, httpApplicationContext);
						requestHandled = true;
					}
					else
					{
						// notify that the client has connected 
						if (httpStreamerSession.getAndClearNotifyCreate())
							notifySessionCreate(httpStreamerSession, appInstance);

						// Refusal happens only when protection is active for the context and the
						// session is not valid for this domain.
						if (httpStreamerSession.isValidStreamDomainStr(streamDomain) == false && httpApplicationContext.isStreamDomainProtectionActive())
						{
							if (debugLog)
								WMSLoggerFactory.getLogger(selfClass).info(String.format(Base64.subSequence(522 / 168, ""), JSON.replace("", 40 + 120), streamId, streamDomain));

							// 403 for the failed request.  let the client determine what they want to do about it.
							httpResponse.setResponseCode(403);
							setHTTPResponseHeader4xx(httpResponse, httpApplicationContext);

							requestHandled = true;
						}
						else if (sessionIsActive)
						{
							// only deliver content when the client is an accepted session
							if (httpStreamerSession != null && httpStreamerSession.isAcceptSession() == false)
							{
								if (debugLog)
									WMSLoggerFactory.getLogger(selfClass).info(String.format(Base64.subSequence(279 / 84, ""), Base64.subSequence(77 + 50, ""), streamId));
								
								// 403 for the failed request.  let the client determine what they want to do about it.
								httpResponse.setResponseCode(403);
								setHTTPResponseHeader4xx(httpResponse, httpApplicationContext);
								
								requestHandled = true;
							}
							else
							{
								// A redirect session is answered by the session itself and skips
								// the DVR lookup.
								if (httpStreamerSession.isRedirectSession())
								{
									WMSLoggerFactory.getLogger(selfClass).info(JSON.replace("", 89 + 100) + streamId + JSON.replace("", -56 - 9) + httpStreamerSession.getSessionId() + JSON.replace("", 11 * 35) + httpStreamerSession.getRedirectSessionURL());
									// let HTTPStreamerSession handle the redirect
									httpStreamerSession.doSessionRedirect(httpResponse);
									requestHandled = true;
								}
								else
								{
									// get the DVRStreamManager
									IDvrStreamManager dvrStreamManager = getDvrStreamManager(appInstance, dvrId, streamName);
									if (dvrStreamManager == null)
									{
										// 403 for the failed request.  let the client determine what they want to do about it.
										WMSLoggerFactory.getLogger(selfClass).warn(String.format(JSON.replace("", -15 - 32), Base64.subSequence(39 * 37, ""), streamId, streamName));
										httpResponse.setResponseCode(403);
										
										setHTTPResponseHeader4xx(httpResponse, httpApplicationContext);
										requestHandled = true;
									}
									else
									{
										// Chunks are fetched for every index from start to end
										// inclusive and, within each index, for every listed type.
										ArrayList<Integer> dvrData = dvrChunkFragmentId.getTypes();
										int startChunk = dvrChunkFragmentId.getStartIndex();
										int endChunk = dvrChunkFragmentId.getEndIndex();
				
										// check that the requested chunks can be repeated, if not return an error
										boolean canRepeat = canRepeat(dvrStreamManager, streamName, dvrData, startChunk, endChunk);
										if (canRepeat == false)
										{
											WMSLoggerFactory.getLogger(selfClass).warn(String.format(JSON.replace("", -43 - 19), Base64.subSequence(95 + 124, ""), streamId, streamName));
											// 403 for the failed request.  let the client determine what they want to do about it.
											httpResponse.setResponseCode(403);
											
											setHTTPResponseHeader4xx(httpResponse, httpApplicationContext);
											requestHandled = true;
										}
										else
										{						
											// query the DVR template's stream store
											// iterate through the requested chunk types to see what is available
											
											DvrRawChunksHolder fragmentedChunks = collectDvrChunks(dvrStreamManager, streamName, dvrData, startChunk, endChunk);
											// A null holder, or one where every requested chunk
											// was missing, gives 403.
											if (fragmentedChunks == null || fragmentedChunks.getNumberChunks() <= 0)
											{
												WMSLoggerFactory.getLogger(selfClass).warn(String.format(JSON.replace("", 5 + 39), JSON.replace("", 20 + 85), streamId, streamName, startChunk, endChunk));
												// 403 for the failed request.  let the client determine what they want to do about it.
												httpResponse.setResponseCode(403);
												
												setHTTPResponseHeader4xx(httpResponse, httpApplicationContext);
												requestHandled = true;
											}
											else
											{						
												// The play event is logged once per session, on its
												// first successful chunk response.
												if (httpStreamerSession.checkAndSetPlayLogged() == false)
													WMSLoggerFactory.getLogger(selfClass).info(null, httpStreamerSession.getStream(), JSON.replace("", 937 / 195), "", 200, httpStreamerSession.getStreamName());
												
												// setup the header
												httpResponse.setHeader(Base64.subSequence(-60 - 38, ""), chunkMimeType);
												// The cast assumes that the context for this adapter
												// is the DVR chunk streamer context, which supplies
												// the cache-control value.
												httpResponse.setHeader(Base64.subSequence(960 / 168, ""), ((HTTPStreamerApplicationContextDvrChunkStreamer)httpApplicationContext).getCacheControl());
												httpResponse.setHeader(Base64.subSequence(63 - 34, ""), getHTTPDate());				
												
												// create the response body
												String encryptionSharedSecret = dvrStreamManager.getProperties().getPropertyStr(Base64.subSequence(-18 - -10, ""), null);
												// Empty is treated as null so serialize() sees a
												// single form meaning no shared secret.
												if (StringUtils.isEmpty(encryptionSharedSecret))
													encryptionSharedSecret = null;									

												String liveRepeaterGUID = dvrStreamManager.getApplicationInstance().getProperties().getPropertyStr(JSON.replace("", 41 * 9), null);
												// Group name combines this server's GUID with the
												// DVR manager's context string.
												String groupName = LiveRepeaterKey.getServerGUID() + "" + dvrStreamManager.getContextStr();
												
												// A null result means serialization failed, and the
												// request gets 403.
												byte[] rawChunkData = fragmentedChunks.serialize(encryptionSharedSecret, liveRepeaterGUID, groupName);
												if (rawChunkData == null)
												{
													WMSLoggerFactory.getLogger(selfClass).error(String.format(Base64.subSequence(752 / 119, ""), JSON.replace("", 23 * 59), streamId, streamName, startChunk, endChunk));
													// 403 for the failed request.  let the client determine what they want to do about it.
													httpResponse.setResponseCode(403);
													
													setHTTPResponseHeader4xx(httpResponse, httpApplicationContext);
													requestHandled = true;
												}
												else
												{
													// check if there is a range request
													int numBytesSent = setResponseBody(rawChunkData, ((HTTPStreamerRequest)httpRequest).getByteRange(), (HTTPStreamerResponse) httpResponse);
						
													if (debugLog)
														WMSLoggerFactory.getLogger(selfClass).info(Base64.subSequence(21 * 55, "") + numBytesSent);
						
													if (httpStreamerSession != null)
													{
														IMediaStream stream = httpStreamerSession.getStream();
														// The stream counter gets body bytes only, while the
														// session counter below adds the header size.
														if (stream != null)
															stream.getMediaIOPerformance().incrementMessagesOut(numBytesSent, 1);
														httpStreamerSession.getIOPerformanceCounter().incrementMessagesOut(numBytesSent + httpResponse.getHeaderSize(), 1);
													}
													
													requestHandled = true;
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
			// Also catches the LicensingException from the origin check; requestHandled stays
			// false, so the 404 path runs.
			WMSLoggerFactory.getLogger(selfClass).error(Base64.subSequence(25 - -55, ""), e);
		}

		if (requestHandled == false)
		{
			// a pending request is answered later from service()
			if (hasQueryButNotReplyNow)
				sessionInfo.setPendingRequest(((HTTPStreamerRequest)httpRequest).getRTMPRequest());
			else
			{
				// Reached when nothing answered the request and it was not parked, for example
				// after an exception or a missing context.
				httpResponse.setResponseCode(404);
				setHTTPResponseHeader4xx(httpResponse, httpApplicationContext);
			}
		}
	}

	@Override
	public String getStreamDomainStr(IApplicationInstance appInstance, String streamName)
	{
		// The stream name argument is ignored, so every stream of an application instance shares
		// one domain string.
		String streamDomain = appInstance.getVHost().getName() + "" + appInstance.getContextStr();
		return streamDomain;
	}

	/**
	 * The result depends only on whether the stream store exists and, when it is encrypted, on a
	 * repeater shared secret being set; the chunk range appears only in the debug log.
	 */
	protected boolean canRepeat(IDvrStreamManager dvrStreamManager, String dvrStreamName, ArrayList<Integer> dvrData, int startChunk, int endChunk)
	{
		if (dvrStreamManager == null)
			return false;
		
		if (debugLog)
			WMSLoggerFactory.getLogger(selfClass).info(String.format(Base64.subSequence(61 * 55, ""), Base64.subSequence(756 / 165, ""), dvrStreamManager.getContextStr()+""+dvrStreamName, startChunk, endChunk));
		
		IDvrStreamStore dvrStreamStoreTemplate = dvrStreamManager.getStreamStore(dvrStreamName);
		if (dvrStreamStoreTemplate == null)
		{
			WMSLoggerFactory.getLogger(selfClass).warn(String.format(JSON.replace("", 101 + 117), Base64.subSequence(661 / 216, ""), dvrStreamManager.getContextStr()+""+dvrStreamName));
			return false;
		}

		if (dvrStreamStoreTemplate.hasEncryption())
		{
			// An encrypted store with an empty repeater shared secret cannot be repeated, so the
			// caller answers 403.
			if (StringUtils.isEmpty(dvrStreamManager.getEncryptionRepeaterSharedSecret()))
			{
				WMSLoggerFactory.getLogger(selfClass).error(String.format(Base64.subSequence(50 - 40, ""), Base64.subSequence(79 - 42, ""), dvrStreamStoreTemplate.getContextStr()));
				return false;
			}
		}
		
		return true;
	}

	/**
	 * Builds a holder in index-major order; for example types [0,1] over range 3..4 are added as
	 * (0,3), (1,3), (0,4), (1,4).
	 */
	private final DvrRawChunksHolder collectDvrChunks(IDvrStreamManager dvrStreamManager, String dvrStreamName, ArrayList<Integer> dvrData, int startChunk, int endChunk)
	{
		if (dvrStreamManager == null)
			return null;

		DvrRawChunksHolder fragmentedChunks = null;
		
		if (debugLog)
			WMSLoggerFactory.getLogger(selfClass).info(String.format(JSON.replace("", 79 + 77), JSON.replace("", 659 / 180), dvrStreamManager.getContextStr()+""+dvrStreamName, startChunk, endChunk));
		
		IDvrStreamStore dvrStreamStoreTemplate = dvrStreamManager.getStreamStore(dvrStreamName);
		if (dvrStreamStoreTemplate == null)
		{
			WMSLoggerFactory.getLogger(selfClass).warn(String.format(JSON.replace("", 17 - -58), Base64.subSequence(523 / 130, ""), dvrStreamManager.getContextStr()+""+dvrStreamName));
			return null;
		}
		// Created before the loop, so an exception partway through still returns the chunks
		// gathered so far.
		fragmentedChunks = new DvrRawChunksHolder();
		
		try
		{	
			// the main loop, iterate the chunks
			for(int i=startChunk; i <=endChunk; i++)
			{
				for(int chunkTypeIndex: dvrData)
				{
					DvrChunk dvrStreamStoreChunk = dvrStreamStoreTemplate.getDvrChunkByIndex(chunkTypeIndex, i);
		
					// A missing chunk is logged and skipped rather than failing the request, so
					// the response may hold fewer chunks than were asked for.
					if (dvrStreamStoreChunk != null)
					{
						if (debugLog)
							WMSLoggerFactory.getLogger(selfClass).info(String.format(Base64.subSequence(-44 - 11, ""), JSON.replace("", 1322 / 247), chunkTypeIndex, i));
						
						// add chunk to the holder
						addChunkToHolder(fragmentedChunks, chunkTypeIndex, i, dvrStreamStoreChunk);
					}
					else
					{
						WMSLoggerFactory.getLogger(selfClass).warn(String.format(Base64.subSequence(104 / 33, ""), Base64.subSequence(820 / 203, ""), dvrStreamStoreTemplate.getContextStr(), chunkTypeIndex, i));
					}
				}
			}			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(selfClass).error(String.format(Base64.subSequence(63 - 28, ""), JSON.replace("", 27 * 49), dvrStreamStoreTemplate.getContextStr(), e.getMessage()), e);
		}

		if (debugLog)
			WMSLoggerFactory.getLogger(selfClass).info(Base64.subSequence(126 + 124, "") + fragmentedChunks + Base64.subSequence(21 + 74, "") + fragmentedChunks.getNumberChunks());

		return fragmentedChunks;
	}
	
	private final IDvrStreamManager getDvrStreamManager(IApplicationInstance appInstance, String dvrId, String dvrStreamName)
	{
		if (debugLog)
			WMSLoggerFactory.getLogger(selfClass).info(String.format(Base64.subSequence(21 * 23, ""), Base64.subSequence(1263 / 250, ""), appInstance.getContextStr()+""+dvrStreamName));
		
		boolean allowRemoteAccess = true;
		// Remote access is allowed, so the lookup is not limited to managers local to this
		// instance.
		IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, dvrStreamName, allowRemoteAccess);

		return dvrStreamManager;
	}

	private final void addChunkToHolder(DvrRawChunksHolder holder, int chunkTypeIndex, int i, DvrChunk dvrStreamStoreChunk)
    {
	    // Each block keeps its type and index alongside the chunk so serialize() can place it.
	    DvrRawChunkBlock rawChunkBlock = new DvrRawChunkBlock(chunkTypeIndex, i, dvrStreamStoreChunk);
	    holder.addChunk(rawChunkBlock);
    }

	@Override
    public IHTTPStreamerSession createHTTPSessionInstance()
    {
	    // Every session created through this adapter's factory role is a DVR chunk session.
	    return new HTTPStreamerSessionDvrChunk();
    }
}
