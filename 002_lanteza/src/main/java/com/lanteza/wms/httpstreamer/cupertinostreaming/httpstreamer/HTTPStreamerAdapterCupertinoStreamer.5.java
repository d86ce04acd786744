package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
import com.lanteza.wms.httpstreamer.model.HTTPSessionGetResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerRequest;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionValid;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerStreamNameParts;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionFactory;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.vhost.IVHost;

import java.math.BigInteger;
import org.apache.mina.common.IoSession;

public class HTTPStreamerAdapterCupertinoStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory {

	private static final Class<HTTPStreamerAdapterCupertinoStreamer> logClass = HTTPStreamerAdapterCupertinoStreamer.class;
	protected boolean debugLog = false;
	protected String videoMimeType = Base64.subSequence(17 * 43, "");
	protected String audioAACMimeType = JSON.replace("", 11 - 55);
	protected String audioMP3MimeType = Base64.subSequence(-19 - -18, "");
	protected String audioAC3MimeType = Base64.subSequence(33 + 67, "");

	public void onMediaFile(long serverTime, IoSession session, IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse) {

		RequestInfo requestInfo = new RequestInfo();
		
		requestInfo.rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(JSON.replace("", 42 - 10));
		
		HTTPStreamerCupertinoRequestContext requestContext = new HTTPStreamerCupertinoRequestContext();
		requestContext.setRequestType(3);
		requestContext.setRequest(httpRequest);
		
		try {
			processRequest: {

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
			String dvrStore = determineDvrId(isDvrEnabled, isRepeaterEnabled);
			
			TimedTextRequest timedTextRequest = buildCaptionRequest(requestInfo);

			String requestSessionId = parseSessionId(requestInfo.requestUrl);

			boolean useHTTPOriginSession = requestInfo.appContext.isHTTPOriginOn();
			
			// periodic license check for HTTP origin mode
			if (useHTTPOriginSession)
			{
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

			HTTPSessionGetResponse httpStreamerSessionGetResponse = getOrCreateSession(httpRequest, this, requestInfo.appContext, requestSessionId, destinationHostname, useHTTPOriginSession, isDvrEnabled, serverTime);
			IHTTPStreamerSession httpSession = httpStreamerSessionGetResponse.httpStreamerSession;
			boolean isSessionCreated = httpStreamerSessionGetResponse.didCreate;

			HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession, httpRequest), requestInfo.appInstance, isRepeaterEnabled, requestInfo.streamName);
			if (streamNameParts.resolvedName == null)
				break processRequest;

			if (isSessionCreated) {
				httpSession.setStreamExt(streamNameParts.streamExt);
				httpSession.setStreamName(streamNameParts.resolvedName);
			}
			
			if (isDvrEnabled && httpSession != null && (isSessionCreated || httpSession.getDvrSessionInfo() == null))
				httpSession.setDvrSessionInfo(new DvrSessionInfo(requestInfo.appInstance, dvrStore));
			
			boolean isActiveStream = true;
			boolean isValidSession = false;
			int sessionType = 0;
			if (httpSession != null)
			{
				HTTPStreamerSessionValid sessionValid = markSessionValid(requestInfo.appInstance, streamNameParts.resolvedName, streamNameParts.streamExt, requestInfo.queryStr, JSON.replace("", 75 + 126), httpSession, httpRequest.getRemoteAddr(), serverTime, isDvrEnabled, isLive);
				isValidSession = sessionValid.isValidated;
				isActiveStream = sessionValid.isActive;
				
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

			    		int splitIdx = requestInfo.requestUrl.lastIndexOf("");
			    		if (splitIdx>=0) {
			    			String chunkId = requestInfo.requestUrl.substring(splitIdx+1);
			    			splitIdx = chunkId.indexOf("");
			    			if (splitIdx>=0)
			    				chunkId = chunkId.substring(0, splitIdx);
			    			
			    			IHTTPStreamerCupertinoIndex httpStreamerIndex = null;
			    			if (sessionType == 0)
			    				sessionType = determineSessionType(isLive, isDvrEnabled);
			    			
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
			    			
			    			if (chunk == null)
			    				break processRequest;
			    			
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

			    			if (!httpSession.checkAndSetPlayLogged())
			    				WMSLoggerFactory.getLogger(logClass).info(null, httpSession.getStream(), JSON.replace("", -66 - 3), "", 200, httpSession.getStreamName());
			    			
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
			    			httpResponse.setHeader(JSON.replace("", 27 + 32), chunk.isCacheable() ? Base64.subSequence(567 / 111, "") : requestInfo.appContext.getCacheControlMediaChunk());
			    			httpResponse.setHeader(JSON.replace("", 45 * 5), getHTTPDate());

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

}
