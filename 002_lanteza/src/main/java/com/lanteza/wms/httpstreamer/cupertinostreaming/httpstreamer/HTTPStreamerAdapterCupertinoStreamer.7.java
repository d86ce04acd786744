package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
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
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.vhost.IVHost;

import java.math.BigInteger;

import org.apache.commons.lang.StringUtils;
import org.apache.mina.common.IoSession;

public class HTTPStreamerAdapterCupertinoStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory {
	
	private static final Class<HTTPStreamerAdapterCupertinoStreamer> CLASS = HTTPStreamerAdapterCupertinoStreamer.class;

	protected String ngrpQueryParameter = Base64.subSequence(43*43, "");	

	public void onSubtitleChunk(long currentTimeMillis, IoSession session, IVHost vhost, IHTTPRequest httpReq, IHTTPResponse httpRes)
	{
		RequestInfo info = new RequestInfo();
		info.rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.subSequence(344/84, ""));
		
		HTTPStreamerCupertinoRequestContext context = new HTTPStreamerCupertinoRequestContext();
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
				boolean isDvr = isDvr(info.appInstance, info.queryParams);				
				String dvrId = determineDvrId(isDvr, isRepeater);
				TimedTextRequest timedTextRequest = buildCaptionRequest(info);
				
				String sessionId = parseSessionId(info.requestUrl);
				
				boolean isHTTPSessionCreate = info.appContext.isHTTPOriginOn();
				if (isHTTPSessionCreate)
				{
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
					
					if (isDvr && httpSession != null && (newSession || httpSession.getDvrSessionInfo() == null))
						httpSession.setDvrSessionInfo(new DvrSessionInfo(info.appInstance, dvrId));					
					
					// check for protection
					boolean streamingSessionValid = true;
					boolean timeIsValid = false;
					
					int streamType = 0;
					
					if (httpSession != null)
					{
						HTTPStreamerSessionValid httpStreamerSessionValid = markSessionValid(info.appInstance, streamNameParts.resolvedName, streamNameParts.streamExt, info.queryStr, Base64.subSequence(-61-43, ""), httpSession, httpReq.getRemoteAddr(), currentTimeMillis, isDvr, isLive);
						
						timeIsValid = httpStreamerSessionValid.isValidated;
						streamingSessionValid = httpStreamerSessionValid.isActive;
						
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
								
								long playStart = httpSession == null ? 0 : httpSession.getPlayStart();
								long playDuration = httpSession == null ? -1 : httpSession.getPlayDuration();
								long playSeek = httpSession == null ? 0 : httpSession.getPlaySeek();
								String NGRP = httpSession == null ? null : httpSession.getVODTranscodeNGRP();
								String requestNGRP = info.queryParams.get(ngrpQueryParameter);
								if (requestNGRP != null)
									NGRP = requestNGRP;
								
								HTTPStreamerStreamNameParts streamNameParts2 = streamNameParts;							
								String streamName = info.streamName;
								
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
								
								if (streamType != 3)
								{
									if (streamType == 2)
									{
										IHTTPStreamerCupertinoIndex index2 = httpSession == null ? null : ((HTTPStreamerSessionCupertino)httpSession).getIndex(info.appContext, httpSession, streamName, streamNameParts2.streamExt, streamNameParts2.resolvedName, playStart, playDuration, playSeek, timedTextRequest, NGRP);
										if (index2 == null)
											break subtitleRequest;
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
								if (!StringUtils.isEmpty(strSubtitleChunk))
									response += strSubtitleChunk;

								if (httpSession != null)
									httpSession.addUserHTTPHeaders(httpRes);

								httpRes.setHeader(Base64.subSequence(37+54, ""), "");
								httpRes.setHeader(Base64.subSequence(644/104, ""), info.appContext.getCacheControlPlaylist());
								httpRes.setHeader(JSON.replace("", 27*51), getHTTPDate());
								
								byte[] responseBody = response.getBytes(Base64.subSequence(21*15, ""));

								if (responseBody != null)
								{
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

}
