/*
 * Serves MPEG-DASH over HTTP. Each request arrives as an RTMP-layer message on a MINA IoSession:
 * service either handles it or, on periodic type-3 ticks, retries a parked request and closes idle
 * or stalled connections. serviceMsg picks a handler from the path ending. onManifest checks that
 * the live, repeater or DVR source is ready, validates the HTTP session and fills the manifest
 * template. onMediaFile validates the session and writes a chunk from the live or VOD index. Both
 * handlers either write a response, park the request on the shared RtmpSessionInfo so a later tick
 * retries it, or fall through to a 404.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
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
import com.lanteza.wms.httpstreamer.mpegdashstreaming.file.IHTTPStreamerMPEGDashIndex;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.LiveStreamPacketizerMPEGDash;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.MPEGDashDashChunk;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashProfileManifest;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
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
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.vhost.IVHost;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.mina.common.IoSession;

/**
 * Acts both as the DASH streaming adapter and as the session factory it hands to
 * getOrCreateSession, so sessions created for this adapter are HTTPStreamerSessionMPEGDash
 * instances.
 */
public class HTTPStreamerAdapterMPEGDashStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory
{
	/**
	 * Logger key used for every log line in the class.
	 */
	private static final Class<HTTPStreamerAdapterMPEGDashStreamer> adapterClass = HTTPStreamerAdapterMPEGDashStreamer.class;

	/**
	 * Set in init from adapter and vhost properties, and forced on when the class logger is at
	 * debug level; guards the extra request tracing.
	 */
	protected boolean debugLog = false;
	/**
	 * Default for playlist redirects that add the session id; onManifest uses it only when HTTP
	 * origin mode is off, and application properties may override it per request.
	 */
	protected boolean httpRedirectEnabled = false;
	/**
	 * Status code used for those redirects unless an application property overrides it or the 302
	 * override below applies.
	 */
	protected int httpRedirectDefaultStatusCode = 307;
	/**
	 * When true, onManifest keeps the configured redirect code even for protocols that would
	 * otherwise get 302.
	 */
	protected boolean httpRedirectDisableStatusCode302Override = false;
	/**
	 * Milliseconds a parked request may wait from its creation time before service gives up and
	 * answers 404.
	 */
	protected int requestTimeout = 8000;
	/**
	 * Idle milliseconds after which service closes a connection whose client asked to close on
	 * idle and has nothing left to write.
	 */
	protected int tcpTimeToLive = 500;
	/**
	 * Idle milliseconds for keep-alive connections with nothing queued, and also the stall limit
	 * when the queued write byte count stays unchanged.
	 */
	protected int tcpKeepAliveTimeout = 5000;

	/**
	 * The four query parameter names below start with built-in values and may be replaced from
	 * adapter properties in init; both handlers read the play window and ngrp value under these
	 * names.
	 */
	protected String playStartQueryParameter = JSON.replace("", 41 * 61);
	protected String playDurationQueryParameter = JSON.replace("", -17 - 22);
	protected String playSeekQueryParameter = Base64.subSequence(35 - -53, "");
	protected String ngrpQueryParameter = JSON.replace("", 97 + 6);
	/**
	 * Content type header sent with every manifest body.
	 */
	protected String playlistMimeType = Base64.subSequence(-41 - 49, "");
	/**
	 * Query parameter that createCaptionRequest reads for caption language ids; init does not
	 * reload it.
	 */
	protected String captionLanguageQueryParameter = Base64.subSequence(51 - -8, "");

	public HTTPStreamerAdapterMPEGDashStreamer()
	{
		super();
	}

	/**
	 * Calls the base init first so getProperties and vhost are available, then overlays each
	 * tunable with its adapter property, keeping the field value as the default.
	 */
	public void init()
	{
		super.init();
		
		// Marks sessions made through this adapter with protocol code 4.
		setSessionProtocol(4);
		
		playlistMimeType = getProperties().getPropertyStr(JSON.replace("", 612 / 152), playlistMimeType);
		
		requestTimeout = getProperties().getPropertyInt(Base64.subSequence(74 + 76, ""), requestTimeout);
		tcpTimeToLive = getProperties().getPropertyInt(JSON.replace("", 118 / 38), tcpTimeToLive);
		tcpKeepAliveTimeout = getProperties().getPropertyInt(JSON.replace("", 61 - -63), tcpKeepAliveTimeout);

		playStartQueryParameter = getProperties().getPropertyStr(JSON.replace("", 150 / 40), playStartQueryParameter);
		playDurationQueryParameter = getProperties().getPropertyStr(JSON.replace("", 655 / 167), playDurationQueryParameter);
		playSeekQueryParameter = getProperties().getPropertyStr(JSON.replace("", 63 * 57), playSeekQueryParameter);
		ngrpQueryParameter = getProperties().getPropertyStr(JSON.replace("", 1550 / 234), ngrpQueryParameter);
		
		httpRedirectEnabled = getProperties().getPropertyBoolean(Base64.subSequence(19 * 33, ""), httpRedirectEnabled);
		httpRedirectDefaultStatusCode = getProperties().getPropertyInt(Base64.subSequence(60 - 42, ""), httpRedirectDefaultStatusCode);
		httpRedirectDisableStatusCode302Override = getProperties().getPropertyBoolean(Base64.subSequence(85 - 27, ""), httpRedirectDisableStatusCode302Override);

		// The three debug sources chain: each lookup uses the previous result as its default, so a
		// later key that is set wins, and an unset key keeps the earlier value. For example,
		// adapter true and vhost key unset gives true, while a vhost key set to false turns it off
		// again. Debug level on the class logger turns it on regardless.
		debugLog = getProperties().getPropertyBoolean(JSON.replace("", 29 * 19), debugLog);
		debugLog = super.vhost.getProperties().getPropertyBoolean(JSON.replace("", 23 + 87), debugLog);
		debugLog = super.vhost.getProperties().getPropertyBoolean(JSON.replace("", 355 / 89), debugLog);
		if (WMSLoggerFactory.getLogger(adapterClass).isDebugEnabled())
			debugLog = true;
	}
    
	/**
	 * Reads the chunk duration in milliseconds from the application's HTTP streamer properties:
	 * one property gives a default of 10000, and a second property overrides it. With neither set
	 * the result is 10000; with only the first set to 4000 it is 4000.
	 */
	public static int getChunkDurationTarget(IApplicationInstance appInstance)
	{
		// get defaults
		WMSProperties wmsProperties = appInstance.getHTTPStreamerProperties();
		int defaultChunkDuration = wmsProperties.getPropertyInt(JSON.replace("", 13 - 25), 10000);
		return wmsProperties.getPropertyInt(JSON.replace("", -42 - 26), defaultChunkDuration);
	}

	/**
	 * Shortens the path at the index that indexOf returns before the base class matches it; with
	 * debugLog on, the shortened path and the result are logged.
	 */
	public boolean canHandle(String p)
	{
		int idx = p.indexOf("");
		if (idx>=0)
			p = p.substring(0, idx);
		boolean match = super.canHandle(p);
		if (debugLog)
			WMSLoggerFactory.getLogger(adapterClass).debug(Base64.subSequence(50 - -30, "")+p+JSON.replace("", 41 - 20)+match);
		return match;
	}
	
	/**
	 * Entry point for every message on the connection; the same timestamp is passed down so all
	 * time checks in one call agree.
	 */
	public void service(IoSession ioSession, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		long now = System.currentTimeMillis();

		// Type 3 messages carry no HTTP request of their own; they are the ticks that drive
		// retries of parked requests and idle handling.
		if (request.getType() == 3)
		{
			RtmpSessionInfo sessionInfo = (RtmpSessionInfo)ioSession.getAttribute(Base64.subSequence(43 * 31, ""));
			// Taking and clearing the parked request first means serviceMsg may park it again if
			// the source is still not ready.
			RtmpRequestMessage pendingRequest = sessionInfo.getAndClearPendingRequest();
			if (pendingRequest != null)
			{
				serviceMsg(now, ioSession, pendingRequest, response);
				
				// Still parked after the retry: once it has waited longer than requestTimeout
				// since creation, it is dropped and answered 404. For example, with 8000 ms a
				// request created at 1000 is dropped on the first tick after 9000.
				if (sessionInfo.isPendingRequest())
				{
					if ((now - pendingRequest.getCreateTime()) > requestTimeout)
					{
						WMSLoggerFactory.getLogger(adapterClass).warn(JSON.replace("", 346 / 67)+requestTimeout);
						sessionInfo.getAndClearPendingRequest();
						response.setResponseCode(404);
					}
				}
			}
			else
			{
	    		// No parked request: decide whether the connection is idle or stalled, based on
	    		// time since the last IO and the bytes MINA still has queued.
	    		long lastTime = (now - ioSession.getLastIoTime());
	    		long toWriteBytes = ioSession.getScheduledWriteBytes();
	    		boolean closed = false;
	    		// Nothing queued, so the stall tracker is reset to -1 and only idle time counts.
	    		if (toWriteBytes <= 0)
	    		{
	    			sessionInfo.setLastBytesToWriteBytes(-1L);
	    			if (sessionInfo.isCloseOnIdle())
		    		{
		    			// Close-on-idle clients get the short tcpTimeToLive limit; this branch
		    			// does not set closed, so the sessions below are still touched.
		    			if (lastTime >= tcpTimeToLive)
		    			{
		    				ioSession.close();
		    			}
		    		}
		    		else if (lastTime >= tcpKeepAliveTimeout)
		    		{
		    			ioSession.close();
		    			closed = true;
		    		}
	    		}
	    		else
	    		{
	    			// Bytes are queued. A changed count means the client is reading, so the
	    			// tracker is restarted; the same count for longer than tcpKeepAliveTimeout
	    			// means the write is stalled. For example, 1200 bytes seen at 10000 and still
	    			// 1200 at 15001 closes the connection with the 5000 default.
	    			long lastToWriteBytes = sessionInfo.getLastBytesToWriteBytes();
	    			long lastBytesToWriteBytesTime = sessionInfo.getLastBytesToWriteTimecode();
	    			if (lastToWriteBytes==-1 || lastToWriteBytes!=toWriteBytes)
	    			{
	    				sessionInfo.setLastBytesToWriteBytes(toWriteBytes);
	    				sessionInfo.setLastBytesToWriteTimecode(now);
	    			}
	    			else if ((now - lastBytesToWriteBytesTime) > tcpKeepAliveTimeout)
	    			{
		    			ioSession.close();
		    			closed = true;
		    		}
	    		}
	    		
	    		// Touching every HTTP session attached to this connection keeps it alive while the
	    		// connection stays open.
	    		if (!closed)
	    		{
		    		for(IHTTPStreamerSession session : sessionInfo.getHTTPSession())
		    			session.touch(now);
	    		}
			}
		}
		else
		{
			serviceMsg(now, ioSession, request, response);
		}
	}

	/**
	 * The first parameter receives the current time from service and is passed on as the time
	 * stamp for license throttling and session validation. Exceptions are caught and logged, so a
	 * failing request never reaches the IO layer.
	 */
	public void serviceMsg(long lastHTTPOriginLicenseCheck, IoSession ioSession, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		try
		{
			RtmpSessionInfo sessionInfo = (RtmpSessionInfo)ioSession.getAttribute(JSON.replace("", 250 / 36));
			
			String requestMessagePath = request.getPath();
			if (debugLog)
				WMSLoggerFactory.getLogger(adapterClass).debug(Base64.subSequence(113 + 12, "")+requestMessagePath);

			// map http request to stream
			HTTPStreamerRequest httpRequest = new HTTPStreamerRequest(request);
			HTTPStreamerResponse httpResponse = new HTTPStreamerResponse(response);
			
			// checkValidRequest decides whether the request may be handled; when it returns false
			// nothing below runs.
			if (checkValidRequest(httpRequest, httpResponse))
			{
				IVHost vhost = request.getVHost();
				
				// The Connection header value decides closeOnIdle, which service reads later to
				// choose between tcpTimeToLive and tcpKeepAliveTimeout. It is stored on every
				// request, so the latest request on the connection decides.
				String connectionHeader = httpRequest.getHeader(JSON.replace("", 648 / 127));
				boolean closeOnIdle = false;
				if (connectionHeader != null)
				{
					if (connectionHeader.equalsIgnoreCase(JSON.replace("", 663 / 100)))
					{
						closeOnIdle = true;
					}
				}
				sessionInfo.setCloseOnIdle(closeOnIdle);
				
				String file = requestMessagePath;
				int qsPos = file.indexOf("");
				if (qsPos >= 0)
					file = file.substring(0, qsPos);
				
	        	// Three endings route to the media chunk handler and one to the manifest handler;
	        	// for any other ending neither handler runs and no response is set here.
	        	if (file.endsWith(JSON.replace("", 106 / 31)) || file.endsWith(Base64.subSequence(-11 - 53, "")) || file.endsWith(Base64.subSequence(56 + 74, "")))
	        	{
	        		onMediaFile(lastHTTPOriginLicenseCheck, ioSession, vhost, httpRequest, httpResponse);
	        	}
	        	else if (file.endsWith(JSON.replace("", 21 + 35)))
	        	{
	        		onManifest(lastHTTPOriginLicenseCheck, ioSession, vhost, httpRequest, httpResponse);
	        	}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(adapterClass).error(JSON.replace("", 1247 / 216), e);
		}
	}
	
    /**
     * Returns the given session, or a new unregistered HTTPStreamerSessionMPEGDash filled from the
     * request, so that resolveStreamName always has a session to work with. The new object is not
     * stored anywhere.
     */
    public IHTTPStreamerSession createPhantomSessionIfNeeded(IHTTPStreamerSession httpSession, IHTTPRequest request)
    {
    	IHTTPStreamerSession chunkHTTPSession = httpSession;
    	if (chunkHTTPSession == null)
    	{
			chunkHTTPSession = new HTTPStreamerSessionMPEGDash();
			if (request != null)
				chunkHTTPSession.extractHTTPRequestInfo(request);
    	}
    	return chunkHTTPSession;
    }
    
	/**
	 * Serves a manifest. Everything runs in the labelled block: each break leaves it early, and
	 * the code after the block then parks the request when pendingRequest is set, or sends 404
	 * when no response was written. headerSent records that a response has already gone out.
	 */
	public void onManifest(long lastHTTPOriginLicenseCheck, IoSession ioSession, IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse)
	{
		boolean headerSent = false;
		boolean pendingRequest = false;

		RtmpSessionInfo sessionInfo = (RtmpSessionInfo)ioSession.getAttribute(Base64.subSequence(85 - 60, ""));

		// Filled by determineDvrStreamVersion with the version chosen for each DVR stream name,
		// then stored in a new session's DvrSessionInfo so later requests reuse the same versions.
		Map<String, String> streamVersionMap = new HashMap<String, String>();

    	DvrPlaylistRequest playlistRequest = null;

		IDvrMbrPlaylistAlignment playlistAlignment = null;

		IHTTPStreamerApplicationContext appContext = null;
		
		IApplicationInstance appInstance = null;
    	
		// The context carries request type 30 and the request to the module and base notifications
		// in notifyStreamerRequest.
		HTTPStreamerMPEGDashRequestContext mpegDashContext = new HTTPStreamerMPEGDashRequestContext();
		mpegDashContext.setRequestType(30);
		mpegDashContext.setRequest(httpRequest);
		
		requestBlock:
		{
			try
			{
				// The full request URL is read from a header; without it nothing runs and the
				// request ends in 404.
				String encodedRequestUrl = httpRequest.getHeader(JSON.replace("", 13 * 55));
				if (encodedRequestUrl != null)
				{
					String requestUrl = HTTPStreamerUtils.urlDecode(encodedRequestUrl);
					if (debugLog)
						WMSLoggerFactory.getLogger(adapterClass).info(Base64.subSequence(110 - 86, "")+requestUrl);
					String encoding = httpRequest.getProtocol();
					
					MPEGDashStreamingURL parsedUrl = new MPEGDashStreamingURL(requestUrl, true);
		        	String appName = parsedUrl.getAppName();
		        	String appInstanceName = parsedUrl.getAppInstanceName();
		        	String streamName = parsedUrl.getStreamName();
		        	String urlQueryString = parsedUrl.getQueryStr();
		        	
		        	// The file name part of the URL is parsed into a chunk id that holds the
		        	// manifest profile, manifest id, optional session id and optional play window.
		        	String chunkIdString = extractFileName(requestUrl);
		        	
					Map<String, String> queryStrParts = HTTPUtils.splitQueryStr(urlQueryString);
					
				 	MPEGDashChunkId chunkId = MPEGDashChunkId.parseFilename(chunkIdString);
	            	
		        	int manifestProfile = chunkId.getManifestProfile();
		        	int manifestId = chunkId.getManifestId();

		        	if (debugLog)
		        		WMSLoggerFactory.getLogger(adapterClass).info(Base64.subSequence(35 * 17, "")+chunkId.toManifestString());
		        	
		        	// Identifies the request and application in the warning below.
		        	String logKey = "" + requestUrl + Base64.subSequence(35 * 23, "") + appName + "" + appInstanceName;
		        	
					appContext = getHTTPStreamerAppContext(vhost, appName, appInstanceName, getAdapterName(), true);
					if (appContext == null)
					{
						WMSLoggerFactory.getLogger(adapterClass).warn(JSON.replace("", 27 + 24)+logKey+JSON.replace("", 657 / 97));
					}
					else
					{
						HTTPStreamerApplicationContextMPEGDashStreamer httpStreamerAppContext = (HTTPStreamerApplicationContextMPEGDashStreamer)appContext;
		
						String playlistHostName = httpStreamerAppContext.getPlaylistHostDomain();
						String httpHostName = httpRequest.getHeader(JSON.replace("", 443 / 77));
						String urlHostPrefix = "";
			
						// A configured playlist host domain takes priority over the request's Host
						// header; with neither, the prefix stays empty. The result is protocol
						// plus host name, and it is substituted into the manifest and the redirect
						// URL.
						if (playlistHostName != null)
							urlHostPrefix = httpStreamerAppContext.getPlaylistHostProtocol()+playlistHostName;
						else if (httpHostName != null)
							urlHostPrefix = httpStreamerAppContext.getPlaylistHostProtocol()+httpHostName;
						
						appInstance = appContext.getAppInstance();
							
						// Binds the application instance to the current thread before any stream
						// lookups.
						setThreadContext(appInstance);

						String streamDomainStr = getStreamDomainStr(appInstance, streamName);
						
						String resolvedStreamName = null;
						String smilParameterStart = null;
						
						boolean isLive = isLive(appInstance);
						boolean isRepeater = isRepeater(appInstance);
						boolean isDvr = isDvr(appInstance, queryStrParts);
						String dvrId = determineDvrId(isDvr, isRepeater);
						
						TimedTextRequest captionRequest = createCaptionRequest(appInstance, queryStrParts);                  

						// A session id in the file name wins; otherwise one is parsed from the
						// query string, and if that also fails the empty id is kept.
						String sessionId = chunkId.getSessionId();
						if (sessionId.length()<=0)
						{
							String chunkSessionId = parseSessionId(urlQueryString);
							if (chunkSessionId != null)
							{
								sessionId = chunkSessionId;
							}
						}
	                  	
						queryStrParts.remove(Base64.subSequence(838 / 132, ""));
						
						// Origin mode changes three things below: it triggers the license check,
						// disables session-id redirects and leaves the session id out of the
						// rewritten manifest.
						boolean enableHTTPOrigin = appContext.isHTTPOriginOn();
						
						// license check
						if (enableHTTPOrigin)
						{
							// The check runs at most once per 5000 ms for the whole adapter,
							// because the time is kept in the shared base field. For example, last
							// check at 10000: a request at 14000 skips it, one at 15001 runs it
							// and stores 15001.
							if (super.lastHTTPOriginLicenseCheck < 0 || (lastHTTPOriginLicenseCheck - super.lastHTTPOriginLicenseCheck) > 5000 )
							{
								super.lastHTTPOriginLicenseCheck = lastHTTPOriginLicenseCheck;
								// Any exception during the check, including the one thrown inside
								// it, is turned into a LicensingException, which the outer catch
								// logs, and the request then ends in 404.
								try
								{
									String userId = (String)MediaStreamBase.sinfo.get("");
									String fm = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), userId);
									if (fm.indexOf(Base64.subSequence(-20 - 63, "")+RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0
										&& fm.indexOf(""+(String)MediaStreamBase.sinfo.get(Base64.subSequence(682 / 168, ""))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
										throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
								}
								catch (Exception e)
								{
									throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
								}
							}
						}
						
						// Looks up the session by id or creates one through this adapter as
						// factory; didCreate tells whether it is new, which decides below whether
						// DVR state is read from the session or built fresh.
						HTTPSessionGetResponse sessionGetResponse = getOrCreateSession(httpRequest, this, appContext, sessionId, streamDomainStr, enableHTTPOrigin, isDvr, lastHTTPOriginLicenseCheck);
						IHTTPStreamerSession httpSession = sessionGetResponse.httpStreamerSession;
						boolean newSession = sessionGetResponse.didCreate;
						
						boolean redirectOn = false;
						boolean disableStatusCode302Override = false;
						int httpRedirectStatusCode = 307;

						// Redirect settings start from the adapter fields and are overridden by
						// the application context properties, each with the previous value as
						// default.
						if (!enableHTTPOrigin)
						{
							// configure http redirect
							redirectOn = httpRedirectEnabled;
							disableStatusCode302Override = httpRedirectDisableStatusCode302Override;
							httpRedirectStatusCode = httpRedirectDefaultStatusCode;
							redirectOn = httpStreamerAppContext.getProperties().getPropertyBoolean(Base64.subSequence(33 + 124, ""), redirectOn);
							disableStatusCode302Override = httpStreamerAppContext.getProperties().getPropertyBoolean(JSON.replace("", 63 - 26), disableStatusCode302Override);
							httpRedirectStatusCode = httpStreamerAppContext.getProperties().getPropertyInt(Base64.subSequence(287 / 56, ""), httpRedirectStatusCode);
						}

				    	IDvrStreamManager streamManager = null;

						// The DVR path first makes sure every needed DVR store is loaded and its
						// playlist is ready; missing pieces park the request instead of failing
						// it.
						if (isDvr)
						{
							// Stream name resolution here uses a throwaway session, so the real
							// session's stream name and extension are not changed before
							// validation.
							HTTPStreamerStreamNameParts streamParts = resolveStreamName(createPhantomSessionIfNeeded(null, httpRequest), appInstance, isRepeater, streamName);
							resolvedStreamName = streamParts.resolvedName;
							smilParameterStart = streamParts.streamExt;
		
			    			if (resolvedStreamName == null)
			    				break requestBlock;

							int contentType = appInstance.getMediaReaderContentType(smilParameterStart);
							// Content type 2 is handled through an index that lists several stream
							// names and bitrates, and each listed stream is checked; other types
							// are checked as one stream.
							if (contentType == 2)
							{
								IHTTPStreamerMPEGDashIndex index = null;
								if (httpSession != null)
									index = ((HTTPStreamerSessionMPEGDash)httpSession).getIndexLive(appContext, httpSession, streamName, smilParameterStart, resolvedStreamName);
								else
									index = HTTPStreamerSessionMPEGDash.createIndexLive(appContext, null, streamName, smilParameterStart, resolvedStreamName);
	
								// An index without bitrates ends in 404, not in a retry.
								if (index == null || index.getBitratesStrings().isEmpty())
	        					{
	        						break requestBlock;
	        	            	}
	
								List<IDvrStreamStore> dvrStores = new ArrayList<IDvrStreamStore>();
								List<String> streamNames = index.getStreamNames();
								Iterator<String> auds = streamNames.iterator();
								// Every listed stream is checked even after one fails, so repeater
								// pulls start for all of them; any missing manager or unloaded
								// store sets pendingRequest, and the request is parked after the
								// loop.
								while(auds.hasNext())
								{
									String audioName = auds.next();
	
	        						if (isRepeater)
	        			    			startDvrRepeat(appContext, MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, audioName));

									streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, audioName, true);
	        						if (streamManager == null)
	        						{
	        							pendingRequest = true;
										continue;
	        						}

									String versionId = null;
									
						    		// An existing session keeps the version and playlist request
						    		// recorded earlier, so the viewer stays on the same recording;
						    		// new sessions choose a version now.
						    		if (!newSession)
						    		{
					    				DvrSessionInfo dvrSessionInfo = null;
					    				if (httpSession != null)
						    	    		dvrSessionInfo = httpSession.getDvrSessionInfo();
					    				if (dvrSessionInfo != null)
					    				{
					    					versionId = dvrSessionInfo.getStreamVersionName(audioName, false);
					    					playlistRequest = dvrSessionInfo.getPlaylistRequest();
					    				}
						    		}

									if (versionId == null)
										versionId = determineDvrStreamVersion(streamVersionMap, streamManager, audioName);
									
					    			IDvrStreamStore dvrStreamStore = streamManager.getStreamStore(versionId);
					    			if (dvrStreamStore != null && dvrStreamStore.isLoaded())
					    				dvrStores.add(dvrStreamStore);
					    			else
					    				pendingRequest = true;
								}
								if (pendingRequest)
									break requestBlock;
								
				            	// The playlist request is built from all collected stores and the
				            	// query parameters only when the session did not already hold one;
				            	// null means not ready yet.
				            	if (playlistRequest == null)
				            	{
				            		playlistRequest = super.dvrPlayerAdapter.getDvrPlaylistRequest(appContext, dvrStores, queryStrParts);
				            	}
								if (playlistRequest == null)
								{
									pendingRequest = true;
		        					break requestBlock;
				            	}	
	
								// Finds the multi-bitrate alignment for these stores and bitrates;
								// its id is saved in the new DvrSessionInfo below.
								if (playlistAlignment == null)
				            	{
									playlistAlignment = DvrMbrAlignmentManager.getInstance().getDvrMbrPlaylistAlignment(appContext, index.getBitratesLongs(), dvrStores);
				            	}
				    			if (!super.dvrPlayerAdapter.isPlaylistReady(dvrStores, playlistRequest))
								{
		    						pendingRequest = true;
	        						break requestBlock;
				    			}
							}
							else
							{
	        					// Single-stream DVR: the same readiness steps for one stream
	        					// manager and one store; each failure parks the request.
	        					if (isRepeater)
	        						startDvrRepeat(appContext, streamParts.repeaterName);
								String dvrName = resolvedStreamName;
								streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, dvrName, true);
								if (streamManager == null)
								{
	    							pendingRequest = true;
									break requestBlock;
								}

								String versionId = null;
								
					    		// Here getDvrSessionInfo is called on httpSession without a null
					    		// check, unlike the multi-stream loop.
					    		if (!newSession)
					    		{
				    				DvrSessionInfo dvrSessionInfo = httpSession.getDvrSessionInfo();
				    				if (dvrSessionInfo != null)
				    				{
				    					versionId = dvrSessionInfo.getStreamVersionName(dvrName, false);
				    					playlistRequest = dvrSessionInfo.getPlaylistRequest();
				    				}
					    		}
				    			
				    			if (versionId == null)
				    				versionId = determineDvrStreamVersion(streamVersionMap, streamManager, dvrName);
				    			
				    			IDvrStreamStore dvrStreamStore = streamManager.getStreamStore(versionId);
				    			if (dvrStreamStore == null || !dvrStreamStore.isLoaded())
				    			{
	    							pendingRequest = true;
		        					break requestBlock;
		        				}
				    			
				    			if (playlistRequest == null)
				            		playlistRequest = super.dvrPlayerAdapter.getDvrPlaylistRequest(appContext, dvrStreamStore, queryStrParts);
								if (!super.dvrPlayerAdapter.isPlaylistReady(dvrStreamStore, playlistRequest))
								{
									pendingRequest = true;
			    					break requestBlock;
								}
							}
		    			}
						else if (isRepeater && isLive)
						{
							MediaStreamMap mediaStreams = appInstance.getStreams();
							
							HTTPStreamerStreamNameParts streamParts = resolveStreamName(createPhantomSessionIfNeeded(null, httpRequest), appInstance, isRepeater, streamName);
							resolvedStreamName = streamParts.resolvedName;
							smilParameterStart = streamParts.streamExt;
		
			    			if (resolvedStreamName == null)
			    				break requestBlock;

							int contentType = appInstance.getMediaReaderContentType(smilParameterStart);
							if (contentType == 2)
							{
					    		// A missing file for a multi-stream source ends in 404 rather than
					    		// a retry.
					    		boolean fileExits = doesFileExist(httpStreamerAppContext, streamName, smilParameterStart, resolvedStreamName, createPhantomSessionIfNeeded(null, httpRequest));
					    		if (!fileExits)
					    		{
					    			break requestBlock;
					    		}
						
								IHTTPStreamerMPEGDashIndex index = null;
								if (httpSession != null)
									index = ((HTTPStreamerSessionMPEGDash)httpSession).getIndexLive(appContext, httpSession, streamName, smilParameterStart, resolvedStreamName);
								else
									index = HTTPStreamerSessionMPEGDash.createIndexLive(appContext, null, streamName, smilParameterStart, resolvedStreamName);
	
								if (index == null)
	        					{
	        						break requestBlock;
	        	            	}
	
								List<String> streamNames = index.getStreamNames();
								Iterator<String> auds = streamNames.iterator();
								// As in the DVR loop, all stream names are processed before the
								// pending decision, so repeats start for each one.
								while(auds.hasNext())
								{
									String audioName = auds.next();
	
			    					if (isRepeater)
							    		startLiveStreamRepeat(appContext, MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, audioName));
	
	            					ILiveStreamPacketizer liveStream = mediaStreams.getLiveStreamPacketizer(audioName, super.liveStreamPacketizer, false);
					    			if (liveStream == null)
					    			{
	    								pendingRequest = true;
										continue;
					    			}
	
					    			LiveStreamPacketizerMPEGDash streamPacketizer = (LiveStreamPacketizerMPEGDash)liveStream;
					    			if (!streamPacketizer.isPlaylistReady())
					    			{
	    								pendingRequest = true;
					    			}
								}
								if (pendingRequest)
									break requestBlock;
							}
							else
							{
	        					if (isRepeater)
	        						startLiveStreamRepeat(appContext, streamParts.repeaterName);

	            				ILiveStreamPacketizer liveStream = mediaStreams.getLiveStreamPacketizer(resolvedStreamName, super.liveStreamPacketizer, false);
				    			if (liveStream == null)
				    			{
    								pendingRequest = true;
	    							break requestBlock;
				    			}
			    			
				    			LiveStreamPacketizerMPEGDash streamPacketizer = (LiveStreamPacketizerMPEGDash)liveStream;
				    			if (!streamPacketizer.isPlaylistReady())
				    			{
    								pendingRequest = true;
				    			}
								
				    			if (pendingRequest)
				    				break requestBlock;
							}
		    			}
						else if (isLive)
						{
							MediaStreamMap mediaStreams = appInstance.getStreams();
							
							HTTPStreamerStreamNameParts streamParts = resolveStreamName(createPhantomSessionIfNeeded(null, httpRequest), appInstance, isRepeater, streamName);
							resolvedStreamName = streamParts.resolvedName;
							smilParameterStart = streamParts.streamExt;
		
			    			if (resolvedStreamName == null)
			    				break requestBlock;

							int contentType = appInstance.getMediaReaderContentType(smilParameterStart);
							if (contentType != 2)
							{
		    					ILiveStreamPacketizer liveStream = mediaStreams.getLiveStreamPacketizer(resolvedStreamName, super.liveStreamPacketizer, false);
				    			if (liveStream == null)
				    			{
				    				if (isRepeater)
				    				{
	    								pendingRequest = true;
			        					break requestBlock;
				    				}
			        		    	WMSLoggerFactory.getLogger(adapterClass).warn(Base64.subSequence(5 + 111, "")+requestUrl+JSON.replace("", -58 - -50)+resolvedStreamName);
			        		    	break requestBlock;
				    			}
			    			
				    			LiveStreamPacketizerMPEGDash streamPacketizer = (LiveStreamPacketizerMPEGDash)liveStream;
				    			if (!streamPacketizer.isPlaylistReady())
				    			{
    								pendingRequest = true;
		        					break requestBlock;
				    			}
							}
		        		}
	 
			        	if (debugLog)
			        		WMSLoggerFactory.getLogger(adapterClass).info(Base64.subSequence(919 / 164, "")+sessionId);
						// Resolves again, now with the real session when there is one, and only a
						// non-null name leads on to validation.
						HTTPStreamerStreamNameParts streamParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession, httpRequest), appInstance, isRepeater, streamName);
						resolvedStreamName = streamParts.resolvedName;
						smilParameterStart = streamParts.streamExt;
						if (resolvedStreamName != null)
						{
							if (httpSession == null)
							{
								WMSLoggerFactory.getLogger(adapterClass).warn(Base64.subSequence(11 * 7, "")+requestUrl+Base64.subSequence(99 + 113, "")+appName + "" + appInstanceName);
							}
							else
							{
								// A new session takes the resolved stream name and extension, so
								// later requests on it see the same stream.
								if (newSession)
								{
									httpSession.setStreamExt(smilParameterStart);
									httpSession.setStreamName(resolvedStreamName);
								}

								if (isDvr && httpSession != null)
								{
									// DVR state is created once per session, with the version map,
									// playlist request and alignment id gathered above.
									if (newSession || httpSession.getDvrSessionInfo() == null)
									{
										String playlistAlignmentID = null;
										if (playlistAlignment != null)
											playlistAlignmentID = playlistAlignment.getId();
										httpSession.setDvrSessionInfo(new DvrSessionInfo(appInstance, dvrId, streamVersionMap, playlistRequest, playlistAlignmentID));
									}
								}

								// Attaching the session to the TCP connection lets service touch
								// it on every tick, which keeps it alive.
								if (httpSession != null)
									httpSession.addHTTPSessionToTCPSession(sessionInfo, appContext);

								// Repeater sources other than content type 2 get a second check
								// before validation. For DVR a missing manager or store parks the
								// request for repeaters and otherwise logs and ends in 404; the
								// live branch does the same for a missing packetizer.
								if (isDvr && (isRepeater && appInstance.getMediaReaderContentType(smilParameterStart) != 2))
								{
		        					if (isRepeater)
		        						startDvrRepeat(appContext, streamParts.repeaterName);
	            					
		        					String dvrName = resolvedStreamName;
	    							streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, dvrName, true);
	    							if (streamManager == null)
									{
										if (isRepeater)
										{
		    								pendingRequest = true;
				        					break requestBlock;
										}
				        		    	WMSLoggerFactory.getLogger(adapterClass).warn(String.format(Base64.subSequence(35 * 43, ""), Base64.subSequence(50 + 31, ""), requestUrl, dvrName));
				        		    	break requestBlock;
									}
					    			String versionId = getOrDetermineDvrStreamVersion(streamManager, httpSession, dvrName);
					    			IDvrStreamStore dvrStreamStore = streamManager.getStreamStore(versionId);
					    			if (dvrStreamStore == null || !dvrStreamStore.isLoaded())
					    			{
				    					if (isRepeater)
				    					{
		    								pendingRequest = true;
				        					break requestBlock;
										}
				        		    	WMSLoggerFactory.getLogger(adapterClass).warn(String.format(Base64.subSequence(804 / 153, ""), Base64.subSequence(51 * 61, ""), requestUrl, dvrName, versionId));
					    				break requestBlock;
					    			}
								}
				        		else if (isLive && (isRepeater && appInstance.getMediaReaderContentType(smilParameterStart) != 2))
				        		{
									MediaStreamMap mediaStreams = appInstance.getStreams();
			    					if (isRepeater)
			    						startLiveStreamRepeat(appContext, streamParts.repeaterName);
									
			            			ILiveStreamPacketizer liveStream = mediaStreams.getLiveStreamPacketizer(resolvedStreamName, super.liveStreamPacketizer, false);
					    			if (liveStream == null)
					    			{
        								if (isRepeater)
        								{
            								pendingRequest = true;
            								break requestBlock;
        								}
			        		    		WMSLoggerFactory.getLogger(adapterClass).warn(JSON.replace("", 831 / 191)+requestUrl+Base64.subSequence(-29 - 33, "")+resolvedStreamName);
        								break requestBlock;
					    			}
				        		}

								boolean sessionActive = false;
								boolean sessionValidated = false;
								if (httpSession != null)
								{
									// Validation result: a request that is not validated or whose
									// session is not active gets 403.
									HTTPStreamerSessionValid httpSessionValid = markSessionValid(appInstance, resolvedStreamName, smilParameterStart, urlQueryString, JSON.replace("", 267 / 60), httpSession, httpRequest.getRemoteAddr(), lastHTTPOriginLicenseCheck, isDvr, isLive);
									sessionValidated = httpSessionValid.isValidated;
									sessionActive = httpSessionValid.isActive;
								}

								if (!sessionValidated)
								{
									WMSLoggerFactory.getLogger(adapterClass).warn(JSON.replace("", 332 / 57)+requestUrl+JSON.replace("", 41 * 47));
									sendErrorResponse(httpResponse, 403, appContext);
									headerSent = true;
								}
								else if (!sessionActive)
								{
									sendErrorResponse(httpResponse, 403, appContext);
									headerSent = true;
								}
								else
								{
									// getAndClearNotifyCreate returns true only once per session,
									// so the create notification fires on the first successful
									// request only.
									if (httpSession.getAndClearNotifyCreate())
									{
										notifySessionCreate(httpSession, appInstance);
									}
									notifyStreamerRequest((HTTPStreamerSessionMPEGDash)httpSession, appInstance, mpegDashContext);

									// The ngrp value comes from the session and is overridden by
									// the query parameter.
									String ngrp = httpSession == null ? null : httpSession.getVODTranscodeNGRP();
									String queryParamNgrp = queryStrParts.get(ngrpQueryParameter);
									if (queryParamNgrp != null)
										ngrp = queryParamNgrp;

									// Play window precedence: session values, replaced by chunk id
									// values greater than zero, replaced by query values that
									// parse as long. For example, session start 0, chunk start
									// 5000 and query "7000" give 7000; a query "abc" is ignored,
									// keeps 5000 and stays in the query string.
									long playStart = httpSession == null ? 0 : httpSession.getPlayStart();
									long playDuration = httpSession == null ? -1 : httpSession.getPlayDuration();
									long playSeek = httpSession == null ? -1 : httpSession.getPlaySeek();

									if (chunkId.getPlayStart()>0)
										playStart = chunkId.getPlayStart();
									if (chunkId.getPlayDuration()>0)
										playDuration = chunkId.getPlayDuration();
									if (chunkId.getPlaySeek()>0)
										playSeek = chunkId.getPlaySeek();

									String playStartStr = queryStrParts.get(playStartQueryParameter);
									if (playStartStr != null)
									{
										try
										{
											playStart = Long.parseLong(playStartStr);
											// Only parameters that parsed are removed, so they are
											// not carried again into the playlist query string.
											queryStrParts.remove(playStartQueryParameter);
										}
										catch(Exception e)
										{}
									}
									String playDurationStr = queryStrParts.get(playDurationQueryParameter);
									if (playDurationStr != null)
									{
										try
										{
											playDuration = Long.parseLong(playDurationStr);
											queryStrParts.remove(playDurationQueryParameter);
										}
										catch(Exception e)
										{}
									}
									String playSeekStr = queryStrParts.get(playSeekQueryParameter);
									if (playSeekStr != null)
									{
										try
										{
											playSeek = Long.parseLong(playSeekStr);
											queryStrParts.remove(playSeekQueryParameter);
										}
										catch(Exception e)
										{}
									}

									// Security token parameters are removed, and the remaining
									// ones are filtered by the application context before they are
									// joined into the query string embedded in the manifest.
									removeTokenParams(appInstance, queryStrParts);
									String playlistQueryStr = HTTPUtils.assembleQueryStr(appContext.filterQueryStr(queryStrParts));

									// Checks before serving, in this order: refused session,
									// session redirect, stream domain mismatch while protection is
									// active, and a missing session id in the file name when
									// redirects are on. Each writes its own response.
									if (!httpSession.isAcceptSession())
									{
										WMSLoggerFactory.getLogger(adapterClass).warn(Base64.subSequence(-1 - 37, "")+requestUrl+Base64.subSequence(27 - 59, "")+httpSession.getSessionId()+"");
										sendErrorResponse(httpResponse, 403, appContext);
										headerSent = true;
									}
									else if (httpSession.isRedirectSession())
									{
										WMSLoggerFactory.getLogger(adapterClass).info(JSON.replace("", 45 * 61)+requestUrl+JSON.replace("", 82 - 23)+httpSession.getSessionId()+Base64.subSequence(37 * 3, "")+httpSession.getRedirectSessionURL());
										sendSessionRedirect(httpSession, httpResponse);
										headerSent = true;
									}
									else if (!httpSession.isValidStreamDomainStr(streamDomainStr) && appContext.isStreamDomainProtectionActive())
									{
										WMSLoggerFactory.getLogger(adapterClass).warn(JSON.replace("", 4 - 52)+requestUrl+Base64.subSequence(-47 - 22, "")+httpSession.getSessionId()+Base64.subSequence(745 / 126, "")+streamDomainStr+JSON.replace("", 13 * 19)+httpSession.validStreamDomainToString());
										sendErrorResponse(httpResponse, 403, appContext);
										headerSent = true;
									}
									else if (redirectOn && !chunkIdString.contains(Base64.subSequence(59 * 55, "")))
									{
										// redirect to a playlist URL that carries the session id
										int pos = chunkIdString.lastIndexOf("");
										String redirectFile = chunkIdString.substring(0, pos)+JSON.replace("", 85 - 37)+httpSession.getSessionId()+chunkIdString.substring(pos, chunkIdString.length());
										String redirectUrl = urlHostPrefix+""+HTTPStreamerUtils.urlEncode(appName)+""+HTTPStreamerUtils.urlEncode(appInstanceName)+""+HTTPStreamerUtils.urlEncode(streamName)+""+redirectFile;
										int statusCode = httpRedirectStatusCode;
										// Protocols containing the marker string get 302 unless
										// that override is disabled.
										if (!disableStatusCode302Override && encoding.contains(Base64.subSequence(53 * 41, "")))
											statusCode = 302;
										if (debugLog)
											WMSLoggerFactory.getLogger(adapterClass).info(JSON.replace("", 623 / 203)+requestUrl+Base64.subSequence(14 + 27, "")+httpSession.getSessionId()+JSON.replace("", 3 + 100)+redirectUrl+Base64.subSequence(597 / 155, "")+statusCode);
										sendSessionRedirectTo(httpSession, httpResponse, redirectUrl, null, statusCode);
										headerSent = true;
									}
									else
									{
										String manifestStr = "";
										boolean rewriteManifest = true;
										// manifestStr is filled only for non-DVR requests; when it
										// stays empty, a repeater request is parked and any other
										// request ends in 404.
										if (!isDvr)
										{
											if (isLive)
											{
												// A live index that is not available yet parks the
												// request rather than failing it.
												IHTTPStreamerMPEGDashIndex index = ((HTTPStreamerSessionMPEGDash)httpSession).getIndexLive(appContext, httpSession, streamName, smilParameterStart, resolvedStreamName);
												if (index == null)
												{
													pendingRequest = true;
													break requestBlock;
												}
												MPEGDashProfileManifest manifest = index.getManifest(manifestProfile, manifestId);
												if (manifest != null)
													manifestStr = manifest.getManifest();
											}
											else
											{
												if (!doesFileExist(httpStreamerAppContext, streamName, smilParameterStart, resolvedStreamName, httpSession))
													break requestBlock;
												// The VOD index is built for the chosen play window,
												// caption languages and ngrp; a missing file or
												// index ends in 404.
												IHTTPStreamerMPEGDashIndex index = ((HTTPStreamerSessionMPEGDash)httpSession).getIndex(appContext, httpSession, streamName, smilParameterStart, resolvedStreamName, playStart, playDuration, playSeek, captionRequest, ngrp);
												if (index == null)
													break requestBlock;
												MPEGDashProfileManifest manifest = index.getManifest(manifestProfile, manifestId);
												if (manifest != null)
													manifestStr = manifest.getManifest();
											}
										}

										if (manifestStr != null && manifestStr.length() > 0)
										{
											// rewriteManifest is always true here, so the template
											// placeholders are always replaced.
											if (rewriteManifest)
											{
												// fill the manifest template with host, names, session and query values
												String manifestOut = manifestStr.replace(JSON.replace("", -34 - 43), "")
													.replace(JSON.replace("", -58 - -9), "")
													.replace(Base64.subSequence(1089 / 212, ""), urlHostPrefix)
													.replace(JSON.replace("", 617 / 105), HTTPStreamerUtils.urlEncode(appName))
													.replace(JSON.replace("", 43 - 11), HTTPStreamerUtils.urlEncode(appInstanceName))
													.replace(JSON.replace("", 81 + 90), HTTPStreamerUtils.urlEncode(streamName));

												// Unless origin mode is on, the session id is
												// inserted into the chunk file name used in the
												// manifest, so chunk requests carry it back to
												// onMediaFile.
												if (!enableHTTPOrigin && !chunkIdString.contains(JSON.replace("", 81 - 17)))
												{
													int pos = chunkIdString.lastIndexOf("");
													chunkIdString = chunkIdString.substring(0, pos)+JSON.replace("", 45 - -10)+httpSession.getSessionId()+Base64.subSequence(125 - 21, "")+Base64.subSequence(29 + 56, "")+Base64.subSequence(-66 - -19, "")+chunkIdString.substring(pos, chunkIdString.length());
												}

												if (playlistQueryStr == null)
													playlistQueryStr = "";

												String encodedQueryStr = null;
												// The remaining query string is Base64 encoded with
												// option 8, certain characters are replaced, and the
												// result is embedded in the chunk file name.
												// onMediaFile reads it back through
												// chunkId.getQueryStr.
												if (playlistQueryStr.length() > 0)
													encodedQueryStr = Base64.encodeBytes(playlistQueryStr.getBytes(JSON.replace("", 25 * 27)), 8).replace("", "").replace("", "");

												if (encodedQueryStr != null)
												{
													int pos = chunkIdString.lastIndexOf("");
													chunkIdString = chunkIdString.substring(0, pos)+JSON.replace("", 24 - -53)+encodedQueryStr+chunkIdString.substring(pos, chunkIdString.length());
												}

												// Every placeholder that has no value is replaced by
												// an empty string, so no placeholder text reaches
												// the client.
												manifestOut = manifestOut.replace(JSON.replace("", 17 - 4), chunkIdString);

												if (enableHTTPOrigin)
													manifestOut = manifestOut.replace(Base64.subSequence(122 - 96, ""), "");
												else
													manifestOut = manifestOut.replace(JSON.replace("", 17 * 27), Base64.subSequence(57 * 47, "")+httpSession.getSessionId());

												manifestOut = manifestOut.replace(JSON.replace("", 45 - 46), "").replace(Base64.subSequence(1618 / 239, ""), "");

												if (encodedQueryStr != null)
													manifestOut = manifestOut.replace(JSON.replace("", 29 - -62), JSON.replace("", 121 + 54)+encodedQueryStr);
												else
													manifestOut = manifestOut.replace(JSON.replace("", 63 * 53), "");

												// Play start, duration, seek and ngrp are written
												// into the manifest only when they are set (greater
												// than zero, or not null for ngrp).
												if (playStart > 0)
													manifestOut = manifestOut.replace(JSON.replace("", 87 + 48), Base64.subSequence(11 - -16, "")+playStart);
												else
													manifestOut = manifestOut.replace(Base64.subSequence(20 - 34, ""), "");

												if (playDuration > 0)
													manifestOut = manifestOut.replace(Base64.subSequence(71 - 37, ""), JSON.replace("", 49 * 57)+playDuration);
												else
													manifestOut = manifestOut.replace(Base64.subSequence(-5 - 55, ""), "");

												if (playSeek > 0)
													manifestOut = manifestOut.replace(Base64.subSequence(111 + 124, ""), Base64.subSequence(1098 / 161, "")+playSeek);
												else
													manifestOut = manifestOut.replace(JSON.replace("", 205 / 37), "");

												if (ngrp != null)
													manifestOut = manifestOut.replace(JSON.replace("", 23 + 1), Base64.subSequence(273 / 49, "")+HTTPStreamerUtils.urlEncodeParam(ngrp));
												else
													manifestOut = manifestOut.replace(JSON.replace("", 388 / 128), "");

												// When the request carries a security token, it is
												// appended in its placeholder; otherwise the
												// placeholder is removed.
												String tokenBase64 = ModuleCoreSecurity.getTokenBase64(appInstance, httpRequest);
												if (tokenBase64 != null)
													manifestStr = manifestOut.replace(Base64.subSequence(-37 - 33, ""), JSON.replace("", 401 / 106)+tokenBase64);
												else
													manifestStr = manifestOut.replace(Base64.subSequence(-36 - -19, ""), "");
											}

											if (httpSession != null)
												httpSession.addUserHTTPHeaders(httpResponse);
											// The manifest is sent with the configured mime type
											// and the context's playlist cache control.
											httpResponse.setHeader(Base64.subSequence(-6 - 10, ""), playlistMimeType);
											httpResponse.setHeader(JSON.replace("", 61 * 33), httpStreamerAppContext.getCacheControlPlaylist());
											httpResponse.setHeader(JSON.replace("", 679 / 186), getHTTPDate());
											httpResponse.setHeader(JSON.replace("", 13 * 55), "");
											httpResponse.setHeader(JSON.replace("", 684 / 217), "");
											httpResponse.setHeader(JSON.replace("", 781 / 238), "");
											httpResponse.setHeader(Base64.subSequence(1073 / 199, ""), "");
											httpResponse.setHeader(Base64.subSequence(232 / 36, ""), "");

											byte[] manifestBytes = manifestStr.getBytes();
											// setResponseBody applies any Range header from the
											// request to the manifest bytes.
											setResponseBody(manifestBytes, ((HTTPStreamerRequest)httpRequest).getByteRange(), (HTTPStreamerResponse)httpResponse);
											headerSent = true;
											// The session IO counter records the body length plus
											// the response header size as one message.
											if (manifestBytes != null && httpSession != null)
												httpSession.getIOPerformanceCounter().incrementMessagesOut(manifestBytes.length+httpResponse.getHeaderSize(), 1L);
										}
										else if (isRepeater)
										{
											pendingRequest = true;
										}
									}
								}
							}
						}
					}
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(adapterClass).error(JSON.replace("", 61 * 23), e);
			}
		}

		// Common exit. A parked request is stored on the connection so the next type-3 tick in
		// service retries it. Otherwise, when no response was written, the client gets 404.
		boolean sendErrorResponse = false;
		if (!headerSent)
		{
			if (pendingRequest)
			{
		    	// keep the request pending so it is serviced again later
		    	sessionInfo.setPendingRequest(((HTTPStreamerRequest)httpRequest).getRTMPRequest());
			}
			else
	    		sendErrorResponse = true;
		}
		
		if (sendErrorResponse)
		{
        	assert(!headerSent);
        	sendErrorResponse(httpResponse, 404, appContext);
		}
	}
	
	/**
	 * Sets three fixed headers and lets the session write the redirect to its stored URL.
	 */
	private final void sendSessionRedirect(IHTTPStreamerSession httpSession, IHTTPResponse httpResponse)
	{
    	httpResponse.setHeader(Base64.subSequence(59 * 59, ""), "");
    	httpResponse.setHeader(JSON.replace("", 9 * 5), "");
    	httpResponse.setHeader(Base64.subSequence(85 + 39, ""), "");
    	httpSession.doSessionRedirect(httpResponse);
	}
	
	/**
	 * Same headers as sendSessionRedirect, then redirects to the given URL with the given status
	 * code.
	 */
	private final void sendSessionRedirectTo(IHTTPStreamerSession httpSession, IHTTPResponse httpResponse, String urlRedirect, String locationLog, int statusCode)
	{
    	httpResponse.setHeader(Base64.subSequence(7 * 15, ""), "");
    	httpResponse.setHeader(JSON.replace("", 59 * 57), "");
    	httpResponse.setHeader(Base64.subSequence(8 + 1, ""), "");
    	httpSession.doSessionRedirect(httpResponse,urlRedirect,locationLog, statusCode);
	}
	
	/**
	 * Sets the status, adds the base class 4xx headers, then a date and three fixed headers.
	 */
	private final void sendErrorResponse(IHTTPResponse httpResponse, int status, IHTTPStreamerApplicationContext appContext)
	{
    	httpResponse.setResponseCode(status);
    	setHTTPResponseHeader4xx(httpResponse, appContext);
    	httpResponse.setHeader(JSON.replace("", -56 - -49), getHTTPDate());
    	httpResponse.setHeader(Base64.subSequence(1099 / 209, ""), "");
    	httpResponse.setHeader(JSON.replace("", 40 + 121), "");
    	httpResponse.setHeader(Base64.subSequence(45 - 10, ""), "");
	}

	/**
	 * Keeps the part after the position given by lastIndexOf and then cuts at the position given
	 * by indexOf; when a search finds nothing the string is left as it is. Both handlers pass the
	 * result to MPEGDashChunkId.parseFilename.
	 */
	private final String extractFileName(String file)
	{
		String fileName = file;
		int pos = fileName.lastIndexOf("");
		if (pos >= 0)
		{
			fileName = fileName.substring(pos + 1);
		}

		pos = fileName.indexOf("");
		if (pos >= 0)
			fileName = fileName.substring(0,pos);

		return fileName;
	}

	/**
	 * Serves one media chunk. It uses the same labelled block and exit logic as onManifest, but
	 * nothing in this method sets pendingRequest, so every path that writes no response ends in
	 * 404.
	 */
	public void onMediaFile(long lastHTTPOriginLicenseCheck, IoSession ioSession, IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse)
	{
		boolean headerSent = false;
		boolean pendingRequest = false;
		
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo)ioSession.getAttribute(Base64.subSequence(1117 / 204, ""));

		IHTTPStreamerApplicationContext httpAppContext = null;
		
		// Request type 31 identifies a media request to the notification hooks.
		HTTPStreamerMPEGDashRequestContext mpegDashContext = new HTTPStreamerMPEGDashRequestContext();
		mpegDashContext.setRequestType(31);
		mpegDashContext.setRequest(httpRequest);
				
		requestBlock:
		{
			try
			{
				String encodedRequestUrl = httpRequest.getHeader(Base64.subSequence(714 / 116, ""));
				if (encodedRequestUrl != null)
				{
					String requestUrl = HTTPStreamerUtils.urlDecode(encodedRequestUrl);
					if (debugLog)
						WMSLoggerFactory.getLogger(adapterClass).info(JSON.replace("", 43 * 63)+requestUrl);
					
					MPEGDashStreamingURL parsedUrl = new MPEGDashStreamingURL(requestUrl, true);
		        	String appName = parsedUrl.getAppName();
		        	String appInstanceName = parsedUrl.getAppInstanceName();
		        	String streamName = parsedUrl.getStreamName();
		        	String urlQueryString = parsedUrl.getQueryStr();

		        	String chunkIdString = extractFileName(requestUrl);

		        	Map<String, String> queryStrParts = HTTPUtils.splitQueryStr(urlQueryString);
					
					MPEGDashChunkId chunkId = MPEGDashChunkId.parseFilename(chunkIdString);

					// Merges the query string embedded in the chunk file name by the manifest with
					// the URL query string; URL values win on duplicate keys. For example, file
					// a=1&b=2 and URL a=3 give a=3 and b=2.
					Map<String, String> fileQueryStrParts = HTTPUtils.splitQueryStr(chunkId.getQueryStr());
					fileQueryStrParts.putAll(queryStrParts);
					String fullQueryStr = HTTPUtils.assembleQueryStr(fileQueryStrParts);
					
					int chunkType = chunkId.getChunkType();
					int fileExt = chunkId.getChunkFormat();
					
		        	if (debugLog)
		        		WMSLoggerFactory.getLogger(adapterClass).info(JSON.replace("", -14 - 52)+chunkId.toChunkString());

		        	httpAppContext = getHTTPStreamerAppContext(vhost, appName, appInstanceName, getAdapterName(), true);
					if (httpAppContext == null)
					{
						WMSLoggerFactory.getLogger(adapterClass).warn(JSON.replace("", 547 / 142)+requestUrl+JSON.replace("", 311 / 88)+appName + "" + appInstanceName+Base64.subSequence(72 + 118, ""));
					}
					else
					{
						HTTPStreamerApplicationContextMPEGDashStreamer httpAppContextMPEGDash = (HTTPStreamerApplicationContextMPEGDashStreamer)httpAppContext;

		        		IApplicationInstance appInstance = httpAppContext.getAppInstance();

		        		setThreadContext(appInstance);
		
						String streamDomainStr = getStreamDomainStr(appInstance, streamName);

						String resolvedStreamName = null;
						String smilParameterStart = null;
						
						boolean isLive = isLive(appInstance);
						boolean isRepeater = isRepeater(appInstance);
						boolean isDvr = isDvr(appInstance, queryStrParts);
						String dvrId = determineDvrId(isDvr, isRepeater);
						
						TimedTextRequest captionRequest = createCaptionRequest(appInstance, queryStrParts);

						String sessionId = chunkId.getSessionId();
						// The fallback session id is parsed from the merged query, so an id that
						// the manifest embedded in the file name can still be found.
						if (sessionId.length()<=0)
							sessionId = parseSessionId(fullQueryStr);

						queryStrParts.remove(JSON.replace("", 1339 / 208));
				 
						boolean enableHTTPOrigin = httpAppContext.isHTTPOriginOn();
		
						// license check
						if (enableHTTPOrigin)
						{
							// Same 5000 ms shared throttle and exception handling as the license
							// check in onManifest.
							if (super.lastHTTPOriginLicenseCheck < 0 || (lastHTTPOriginLicenseCheck - super.lastHTTPOriginLicenseCheck) > 5000 )
							{
								super.lastHTTPOriginLicenseCheck = lastHTTPOriginLicenseCheck;
								try
								{
									String userId = (String)MediaStreamBase.sinfo.get("");
									String fm = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), userId);
									if (fm.indexOf(JSON.replace("", -33 - -10)+RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0
										&& fm.indexOf(""+(String)MediaStreamBase.sinfo.get(Base64.subSequence(16 + 98, ""))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
										throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
								}
								catch (Exception e)
								{
									throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
								}
							}
						}
						
						HTTPSessionGetResponse sessionGetResponse = getOrCreateSession(httpRequest, this, httpAppContext, sessionId, streamDomainStr, enableHTTPOrigin, isDvr, lastHTTPOriginLicenseCheck);
						IHTTPStreamerSession httpSession = sessionGetResponse.httpStreamerSession;

						boolean newSession = sessionGetResponse.didCreate;
			        	
						// Only here does the phantom session stand in when no session exists; a
						// new session then takes the resolved name and extension.
						HTTPStreamerStreamNameParts streamParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession, httpRequest), appInstance, isRepeater, streamName);
						resolvedStreamName = streamParts.resolvedName;
						smilParameterStart = streamParts.streamExt;
		    			if (resolvedStreamName != null)
		    			{
							if (newSession)
							{
								httpSession.setStreamExt(smilParameterStart);
								httpSession.setStreamName(resolvedStreamName);
							}
		
							if (isDvr && httpSession != null)
							{
								// Media requests create a bare DvrSessionInfo when none exists;
								// the versions and playlist request are filled only by onManifest.
								if (newSession || httpSession.getDvrSessionInfo() == null)
									httpSession.setDvrSessionInfo(new DvrSessionInfo(appInstance, dvrId));
							}

							boolean canSendHTTPSessionHeaders = false;
							boolean disableFlush = false;
							int sessionType = 0;
							
							if (httpSession != null)
							{
								// Validation uses the merged query so embedded token values count.
								// The isValidated and isActive results arrive in variables named
								// canSendHTTPSessionHeaders and disableFlush.
								HTTPStreamerSessionValid httpSessionValid = markSessionValid(appInstance, resolvedStreamName, smilParameterStart, fullQueryStr, JSON.replace("", 4 + 43), httpSession, httpRequest.getRemoteAddr(), lastHTTPOriginLicenseCheck, isDvr, isLive);
								canSendHTTPSessionHeaders = httpSessionValid.isValidated;
								disableFlush = httpSessionValid.isActive;
								sessionType = httpSession.getSessionType();
								httpSession.addHTTPSessionToTCPSession(sessionInfo, httpAppContext);
							}
							
							if (!canSendHTTPSessionHeaders)
							{
		    					assert(!headerSent);
				        		WMSLoggerFactory.getLogger(adapterClass).warn(JSON.replace("", 39 * 57)+requestUrl+JSON.replace("", 1302 / 203));
				        		sendErrorResponse(httpResponse, 403, httpAppContext);
		    					headerSent = true;
							} 
							else if (!disableFlush)
							{
			    				assert(!headerSent);
		        				sendErrorResponse(httpResponse, 403, httpAppContext);
		        				headerSent =true;
							}
							else
							{
								if (httpSession.getAndClearNotifyCreate())
								{
									notifySessionCreate(httpSession, appInstance);
								}
								notifyStreamerRequest((HTTPStreamerSessionMPEGDash)httpSession, appInstance, mpegDashContext);
		
					        	// Stream domain mismatch with protection active gives 403, checked
					        	// before the accept and redirect checks.
					        	if (!httpSession.isValidStreamDomainStr(streamDomainStr) && httpAppContext.isStreamDomainProtectionActive())
					        	{
					        		WMSLoggerFactory.getLogger(adapterClass).warn(JSON.replace("", 5 * 47)+requestUrl+JSON.replace("", 23 - 13)+streamDomainStr+Base64.subSequence(-3 - -38, "")+httpSession.validStreamDomainToString());
					        		assert(!headerSent);
					        		sendErrorResponse(httpResponse, 403, httpAppContext);
					        		headerSent = true;
					        	}
					        	else if (disableFlush)
					        	{
									if (httpSession!=null && !httpSession.isAcceptSession())
									{
					                    WMSLoggerFactory.getLogger(adapterClass).warn(Base64.subSequence(70 + 92, "")+requestUrl+JSON.replace("", 1600 / 248));
					            		sendErrorResponse(httpResponse, 403, httpAppContext);
					            		headerSent = true;
									} 
									else if (httpSession.isRedirectSession())
									{
		    							assert(!headerSent);
		    							WMSLoggerFactory.getLogger(adapterClass).info(Base64.subSequence(13 * 41, "")+requestUrl+Base64.subSequence(389 / 120, "")+httpSession.getSessionId()+JSON.replace("", 95 + 38)+httpSession.getRedirectSessionURL());
		    			        		sendSessionRedirect(httpSession, httpResponse);
		    							headerSent = true;
									}
									else					        		
					        		{
										// A session type that is still 0 is derived from the live
										// and DVR flags: 1 reads the live index, 2 the VOD index,
										// 3 serves nothing here, and any other value logs a
										// warning and ends in 404.
										if (sessionType == 0)
											sessionType = determineSessionType(isLive, isDvr);

										String ngrp = httpSession == null ? null : httpSession.getVODTranscodeNGRP();
										String queryParamNgrp = queryStrParts.get(ngrpQueryParameter);
										if (queryParamNgrp != null)
											ngrp = queryParamNgrp;
										
										// The play window uses session values overridden by
										// parseable query values, but not by the chunk id; it
										// selects the matching VOD index, which must agree with
										// the one the manifest used.
										long playStart = httpSession == null ? 0 : httpSession.getPlayStart();
										long playDuration = httpSession == null ? -1 : httpSession.getPlayDuration();
										long playSeek = httpSession == null ? -1 : httpSession.getPlaySeek();

										String playStartStr = queryStrParts.get(playStartQueryParameter);
										if (playStartStr != null)
										{
											try
											{
												playStart = Long.parseLong(playStartStr);
											}
											catch(Exception e)
											{}
										}
										String playDurationStr = queryStrParts.get(playDurationQueryParameter);
										if (playDurationStr != null)
										{
											try
											{
												playDuration = Long.parseLong(playDurationStr);
											}
											catch(Exception e)
											{}
										}
										String playSeekStr = queryStrParts.get(playSeekQueryParameter);
										if (playSeekStr != null)
										{
											try
											{
												playSeek = Long.parseLong(playSeekStr);
											}
											catch(Exception e)
											{}
										}

										MPEGDashDashChunk chunk = null;
										String mimeType = null;
										// With type 3, chunk stays null, so the request falls
										// through to 404.
										if (sessionType == 3)
										{
											// no chunk is served for DVR sessions
										}
										else if (sessionType == 2)
										{
											IHTTPStreamerMPEGDashIndex index = null;
											if (httpSession != null)
												index = ((HTTPStreamerSessionMPEGDash)httpSession).getIndex(httpAppContext, httpSession, streamName, smilParameterStart, resolvedStreamName, playStart, playDuration, playSeek, captionRequest, ngrp);
											if (index == null)
												break requestBlock;

											// A failure inside getChunk is only logged; chunk
											// stays null and the request ends in 404.
											try
											{
												chunk = index.getChunk(chunkId);
											}
											catch(Exception e)
											{
												WMSLoggerFactory.getLogger(adapterClass).warn(JSON.replace("", -52 - 33), e);
											}
											mimeType = chunkId.getMimeType();
											
											// Initialization segments are not counted in the VOD
											// chunk log.
											if (!chunkId.isInit() && (chunk != null))
												((HTTPStreamerSessionMPEGDash)httpSession).logVODChunk(chunk);
										}
										else if (sessionType == 1)
										{
											IHTTPStreamerMPEGDashIndex index = null;
											if (httpSession != null)
												index = ((HTTPStreamerSessionMPEGDash)httpSession).getIndexLive(httpAppContext, httpSession, streamName, smilParameterStart, resolvedStreamName);
											if (index == null)
												break requestBlock;
											
											try
											{
												chunk = index.getChunk(chunkId);
											}
											catch(Exception e)
											{
												WMSLoggerFactory.getLogger(adapterClass).warn(JSON.replace("", 41 * 9), e);
											}
											mimeType = chunkId.getMimeType();

											if (!chunkId.isInit() && (chunk != null))
												((HTTPStreamerSessionMPEGDash)httpSession).logLiveChunk(chunk);
										}
										else
										{
											WMSLoggerFactory.getLogger(adapterClass).warn(Base64.subSequence(-66 - 50, "")+sessionType+JSON.replace("", 19 * 43));
											break requestBlock;
										}
										
										if (chunk != null)
										{
											int errorCode = 0;
											// An incomplete chunk is answered with the context's
											// error code when that code is greater than 0; with 0
											// or less, the partial chunk is served.
											if (!chunk.isFillSuccessful())
											{
		    									errorCode = httpAppContext.getResponseOnIncompleteChunk();
												if (errorCode > 0)
												{
								        			WMSLoggerFactory.getLogger(adapterClass).warn(Base64.subSequence(16 + 106, "")+requestUrl+JSON.replace("", 22 - -21)+errorCode);
													assert(!headerSent);
													sendErrorResponse(httpResponse, errorCode, httpAppContext);
		    										headerSent = true;
												}
											}
		    								if (errorCode<=0)
		    								{
					                    		// checkAndSetPlayLogged makes the play entry appear
					                    		// once per session.
					                    		if (!httpSession.checkAndSetPlayLogged())
						                    	{
					                            	WMSLoggerFactory.getLogger(adapterClass).info(null, httpSession.getStream(), JSON.replace("", -14 - -53), "", 200, httpSession.getStreamName());
						                    	}
		    									
		        								if (httpSession != null)
		        									httpSession.addUserHTTPHeaders(httpResponse);
												httpResponse.setHeader(Base64.subSequence(36 + 42, ""), mimeType);
												httpResponse.setHeader(JSON.replace("", 105 - 63), httpAppContextMPEGDash.getCacheControlMediaChunk());
		    									httpResponse.setHeader(JSON.replace("", 603 / 111), getHTTPDate());
		        								httpResponse.setHeader(JSON.replace("", 1590 / 241), "");
		        								httpResponse.setHeader(JSON.replace("", 33 - -20), "");
		        								httpResponse.setHeader(JSON.replace("", 927 / 206), "");
		        								httpResponse.setHeader(JSON.replace("", 7 * 11), "");
		        								
												// Writes the chunk fragments, applying any Range
												// header, and returns the byte count, which is added
												// to the stream's media counters and, together with
												// the header size, to the session's counters.
												int sentBytes = setResponseBody(chunk.getFragments().getFragments(), ((HTTPStreamerRequest)httpRequest).getByteRange(), (HTTPStreamerResponse)httpResponse);
												if (debugLog)
													WMSLoggerFactory.getLogger(adapterClass).info(Base64.subSequence(19 + 62, "")+sentBytes);
								                if (httpSession != null)
								             	{
								                	IMediaStream stream = httpSession.getStream();
								                	if (stream != null)
								                		stream.getMediaIOPerformance().incrementMessagesOut(sentBytes,1);
								                	httpSession.getIOPerformanceCounter().incrementMessagesOut(sentBytes+httpResponse.getHeaderSize(),1);
								             	}

												assert(!headerSent);
		    									headerSent = true;
		    								}
										}
									}
		        				}
		    				}
		        		}
					}
	    		}
			}
	        	catch(Exception e)
	        	{
	        		WMSLoggerFactory.getLogger(adapterClass).error(Base64.subSequence(37 * 63, ""), e); 
	        	}
		}

    	boolean sendErrorResponse = false;
	    if (!headerSent)
		{
			if (pendingRequest)
			{
	    		// keep the request pending so it is serviced again later
	    		sessionInfo.setPendingRequest(((HTTPStreamerRequest)httpRequest).getRTMPRequest());
			}
	    	else
	    		sendErrorResponse = true;
		}
	    
    	if (sendErrorResponse)
    	{
    		assert(!headerSent);
    		sendErrorResponse(httpResponse, 404, httpAppContext);
    	}
	}
	
	/**
	 * Factory method of IHTTPSessionFactory; this adapter passes itself as the factory to
	 * getOrCreateSession.
	 */
	public IHTTPStreamerSession createHTTPSessionInstance()
	{
		return new HTTPStreamerSessionMPEGDash();
	}
	
	/**
	 * Always returns a request object. It is filled only when the caption query parameter is
	 * present and non-empty; the value is lowercased before parsing, and a parse failure leaves
	 * the object empty instead of failing the request.
	 */
	private final TimedTextRequest createCaptionRequest(IApplicationInstance appInstance, Map<String, String> queryStrParts)
	{
		TimedTextRequest captionRequest = new TimedTextRequest();            
        
        String captionRequestStr = queryStrParts.get(captionLanguageQueryParameter);
		if (StringUtils.isNotEmpty(captionRequestStr))
		{
			captionRequestStr = captionRequestStr.toLowerCase();
    		try
			{
    			List<String> requestLanguageIDs = TimedTextRequest.parseTimedTextLanguageIDs(captionRequestStr);
    			captionRequest.setLanguageURLRequestName(captionLanguageQueryParameter);
    			captionRequest.setLanguageRequestStr(captionRequestStr);
    			captionRequest.setLanguageIDs(requestLanguageIDs);
			}
			catch(Exception e)
			{}
		}
        			
		return captionRequest;
	}

	/**
	 * Asks the security module which entries are token parameters and removes those keys from the
	 * map in place.
	 */
	private final void removeTokenParams(IApplicationInstance appInstance, Map<String, String> queryStrParts)
	{
		Map<String, String> tokenQueryStrParts = ModuleCoreSecurity.extractTokenQueryParameters(appInstance, queryStrParts);
		Iterator<String> it = tokenQueryStrParts.keySet().iterator();
		while(it.hasNext())
		{
			String key = it.next();
			queryStrParts.remove(key);
		}
	}
	
	/**
	 * The module hook runs first, and its exceptions are logged and not passed on, so a failing
	 * module still lets the base notification and the response go ahead.
	 */
	protected void notifyStreamerRequest(HTTPStreamerSessionMPEGDash httpSession, IApplicationInstance appInstance, HTTPStreamerMPEGDashRequestContext mpegDashStreamerRequest)
	{
		appInstance.getVHost();
		
		try
		{
			appInstance.getModFunctions().onHTTPMPEGDashStreamerRequest(httpSession, mpegDashStreamerRequest);
		}
    	catch(Exception e)
    	{
        	WMSLoggerFactory.getLogger(adapterClass).error(Base64.subSequence(59 - 48, ""), e);
    	}

    	super.notifyStreamerRequest(httpSession, appInstance, mpegDashStreamerRequest);
	}
}
