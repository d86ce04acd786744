package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;
import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.ZipUtils;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.model.HTTPSessionGetResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerRequest;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionValid;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerStreamNameParts;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionFactory;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.security.ModuleCoreSecurity;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.vhost.IVHost;

import java.math.BigInteger;
import org.apache.mina.common.IoSession;

public class HTTPStreamerAdapterCupertinoStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory
{
	private static final Class<HTTPStreamerAdapterCupertinoStreamer> logClass = HTTPStreamerAdapterCupertinoStreamer.class;
	
	protected String playlistMimeType = JSON.replace("", 79 + 46);

	// Serves the subtitle list playlist of a stream over HTTP
	public void onSubtitlelist(long licenseChecksum, IoSession ioSession, IVHost vhost, IHTTPRequest httpreq, IHTTPResponse httpres)
	{
		RequestInfo info = new RequestInfo();
		info.rtmpSessionInfo = (RtmpSessionInfo)ioSession.getAttribute(JSON.replace("", 19 * 61)); 

		HTTPStreamerCupertinoRequestContext requestNotifyContext = new HTTPStreamerCupertinoRequestContext();			
		requestNotifyContext.setRequestType(4);
		requestNotifyContext.setRequest(httpreq);

		handleRequest:
		{
		try
		{
			if(info.parseRequest(httpreq, Base64.subSequence(-32 - 53, "")))
			{
				if(info.appContext != null)
				{
					requestNotifyContext.setRelativePlaylistItems(info.appContext.isRelativePlaylistItems());
					requestNotifyContext.setRelativePlaylistPlaylists(info.appContext.isRelativePlaylistPlaylists());
				}
				
				setThreadContext(info.appInstance);
				
				boolean isLive = isLive(info.appInstance);
				boolean isStreamRepeater = isRepeater(info.appInstance);

				boolean isDvrRepeater = applyDvrPlaylistSettings(info.appInstance, info.queryParams, info);
				determineDvrId(isDvrRepeater, isStreamRepeater);

				String streamDomainStr = getStreamDomainStr(info.appInstance, info.streamName);
				String alternativePlaylistId = parseSessionId(info.requestUrl, info.queryStr);
				boolean isOriginAllowed = info.appContext.isHTTPOriginOn();
				
				if(isOriginAllowed)
				{
					if(lastHTTPOriginLicenseCheck < 0 || (licenseChecksum - lastHTTPOriginLicenseCheck) > 5000)
					{
						lastHTTPOriginLicenseCheck = licenseChecksum;

						// validate license
						try
						{            			
							String licenseKey = (String)MediaStreamBase.sinfo.get("");
							byte[] ba = ((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray();
			    	        String licenseStr = RTMPRequestAdapter.fS(ba, licenseKey);
			    	                			    	        
			    	    	String prefix = JSON.replace("", 55 - 48);
			    	        String suffix = RTMPRequestAdapter.fN(ModuleConnect.getN(172));
			    	        
			    	    	String separator = "";
			    	    	String infoValue = (String)MediaStreamBase.sinfo.get(JSON.replace("", 39 - 19));

			    	    	if(licenseStr.indexOf(prefix + suffix) < 0)
			    	    	{
				    	    	if(licenseStr.indexOf(separator + infoValue + separator + suffix) < 0)
				    	    	{
									throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
				    	    	}
			    	    	}
						}
						catch(Exception e)
						{
							throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
						}
					}
				}
				
				HTTPSessionGetResponse s = getOrCreateSession(httpreq, this, info.appContext, alternativePlaylistId, streamDomainStr, isOriginAllowed, isDvrRepeater, licenseChecksum);
				IHTTPStreamerSession httpStreamerSession = s.httpStreamerSession;
				boolean isNewSession = s.didCreate;

				HTTPStreamerStreamNameParts nameParts = resolveStreamName(createPhantomSessionIfNeeded(httpStreamerSession, httpreq), info.appInstance, isStreamRepeater, info.streamName);
								
				if(nameParts.resolvedName == null)
				{
					// not resolved
				}
				else if(httpStreamerSession == null)
				{
					WMSLoggerFactory.getLogger(logClass).warn(Base64.subSequence(1529 / 233, "") + info.requestUrl + JSON.replace("", 45 - -60) + info.appName + "" + info.appInstanceName);
				}
				else
				{	
					if(isNewSession)
					{
						httpStreamerSession.setStreamExt(nameParts.streamExt);
						httpStreamerSession.setStreamName(nameParts.resolvedName);
					}
					
					String applyParamsToLinksStr = HTTPUtils.assembleQueryStr(filterRequestParameters(info.appInstance, info.queryParams));

					if (httpStreamerSession != null)
					{
						httpStreamerSession.addHTTPSessionToTCPSession(info.rtmpSessionInfo, info.appContext);
					}
					
					boolean validSession = false;
					boolean activeSession = false;
					
					if(httpStreamerSession != null)
					{
						HTTPStreamerSessionValid valid = markSessionValid(info.appInstance, nameParts.resolvedName, nameParts.streamExt, info.queryStr, JSON.replace("", 175 / 42), httpStreamerSession, httpreq.getRemoteAddr(), licenseChecksum, isDvrRepeater, isLive);
						validSession = valid.isValidated;
						activeSession = valid.isActive;
					}
					
					if (!validSession)
					{
						WMSLoggerFactory.getLogger(logClass).warn(JSON.replace("", 29 + 4) + info.requestUrl + Base64.subSequence(673 / 117, ""));
						
						httpres.setResponseCode(403);
						setHTTPResponseHeader4xx(httpres, info.appContext);
						
						info.hasAudioOnlyFlag = true;
					}
					else if (!activeSession)
					{
						httpres.setResponseCode(403);
						setHTTPResponseHeader4xx(httpres, info.appContext);
						
						info.hasAudioOnlyFlag = true;
					}
					else
					{
						if (httpStreamerSession.getAndClearNotifyCreate())
							notifySessionCreate(httpStreamerSession, info.appInstance);
						
						notifyStreamerRequest((HTTPStreamerSessionCupertino)httpStreamerSession, info.appInstance, requestNotifyContext);

						long playStart = httpStreamerSession == null ? 0 : httpStreamerSession.getPlayStart();
						long playDuration = httpStreamerSession == null ? -1 : httpStreamerSession.getPlayDuration();
						long playSeek = httpStreamerSession == null ? 0 : httpStreamerSession.getPlaySeek();
						String ngrp = httpStreamerSession == null ? null : httpStreamerSession.getVODTranscodeNGRP();
						
						if (info.ngrpStr != null)
							ngrp = info.ngrpStr;
						
						if (info.playStartStr != null)
						{
							try
							{
								playStart = Long.parseLong(info.playStartStr);
							}
							catch(Exception e) 
							{
							}
						}

						if (info.playDurationStr != null)
						{
							try
							{
								playDuration = Long.parseLong(info.playDurationStr);
							}
							catch(Exception e) 
							{
							}
						}	
						
						if (info.playSeekStr != null)
						{
							try
							{
								playSeek = Long.parseLong(info.playSeekStr);
							}
							catch(Exception e) 
							{
							}
						}
						
						if (!httpStreamerSession.isAcceptSession())
						{
							WMSLoggerFactory.getLogger(logClass).warn(Base64.subSequence(6 - 57, "") + info.requestUrl + JSON.replace("", 9 * 47) + httpStreamerSession.getSessionId() + "");
														
							httpres.setResponseCode(403);
							setHTTPResponseHeader4xx(httpres, info.appContext);
							
							info.hasAudioOnlyFlag = true;
						}
						else if (httpStreamerSession.isRedirectSession())
						{
							WMSLoggerFactory.getLogger(logClass).info(Base64.subSequence(-66 - 63, "") + info.requestUrl + JSON.replace("", -39 - 1) + httpStreamerSession.getSessionId() + JSON.replace("", 101 - 32) + httpStreamerSession.getRedirectSessionURL());						
							httpStreamerSession.doSessionRedirect(httpres);
							
							info.hasAudioOnlyFlag = true;
						}						
						else if (!httpStreamerSession.isValidStreamDomainStr(streamDomainStr) && info.appContext.isStreamDomainProtectionActive())
						{
							WMSLoggerFactory.getLogger(logClass).warn(Base64.subSequence(63 - -11, "") + info.requestUrl + JSON.replace("", 11 * 35) + httpStreamerSession.getSessionId() + JSON.replace("", 416 / 68) + streamDomainStr + Base64.subSequence(-4 + 10, "") + httpStreamerSession.validStreamDomainToString());
														
							httpres.setResponseCode(403);
							setHTTPResponseHeader4xx(httpres, info.appContext);
							
							info.hasAudioOnlyFlag = true;
						}
						else
						{	
							String msg = "";
							boolean useGZIPCompression = false;
							int minGZIPSize = 4000;
							String playlistId = parseSessionIdAlt(info.requestUrl);
							
							String streamName = info.streamName;
											
							TimedTextRequest timedTextRequest = buildCaptionRequest(info);
							
							// if this request was made for a nBest m3u8, get the rendition and assemble the proper file
							if (info.bitrate > 0)
							{
								if (info.appInstance.getMediaReaderContentType(nameParts.streamExt) == 2)
		        				{
		        					IHTTPStreamerCupertinoIndex index = ((HTTPStreamerSessionCupertino)httpStreamerSession).getIndex(info.appContext, httpStreamerSession, info.streamName, nameParts.streamExt, nameParts.resolvedName, playStart, playDuration, playSeek, timedTextRequest, ngrp);
		        					if (index != null)
		        					{
		        						if (httpStreamerSession != null)
		        						{
		        							httpStreamerSession.addStreamDomainStrs(index.getStreamNamesRaw());
		        							if(isStreamRepeater && !isDvrRepeater)
		        							{
		        								httpStreamerSession.lockRepeaterStreams(index.getStreamNames(), liveStreamPacketizer, liveStreamRepeater, info.appContext.getStreamTypeStr());
		        							}
		        							else if(isDvrRepeater && isStreamRepeater)
			    							{
		    									httpStreamerSession.lockRepeaterStreams(index.getStreamNames(), dvrPacketizer, dvrRepeater, info.appContext.getStreamTypeStr());	    							
			    							}
		        						}
		        						
		        						String nStreamName = index.getStreamNameByBitrate(info.bitrate, info.languageStr, info.titleStr);
		        						if (nStreamName != null)
		        						{
		        							streamName = nStreamName;
		        							
		        							nameParts = resolveStreamName(httpStreamerSession, info.appInstance, isStreamRepeater, streamName);
		        						}
		        					}
		        				}
							}
							
							ILiveStreamPacketizer livePacketizer = null;

							if(isDvrRepeater)
							{
								// no live playlists
							}
							else if (isLive)
        					{	        					
	        					MediaStreamMap streams = info.appInstance.getStreams();
	        					if(isStreamRepeater)
    							{
    								startLiveStreamRepeat(info.appContext, nameParts.repeaterName);
    							}

	        					livePacketizer = streams.getLiveStreamPacketizer(nameParts.resolvedName, liveStreamPacketizer, false);	        					
		    					if (livePacketizer == null)
		    					{
		    						if(isStreamRepeater)
			    					{
			    						info.hasVideoOnlyFlag = true;
			    					}
			    					else
			    					{
			    						WMSLoggerFactory.getLogger(logClass).warn(JSON.replace("", 24 - 12) + info.requestUrl + Base64.subSequence(13 * 47, "") + streamName);			    					
			    					}
		    					}		        					
		    					else
		    					{
		    						LiveStreamPacketizerCupertino cupertinoPacketizer = (LiveStreamPacketizerCupertino)livePacketizer;
			    					msg = cupertinoPacketizer.getSubtitlelistStr(playlistId);
		    					}
		        			}
		        			else
		        			{
								if(!doesFileExist(info.appContext, streamName, nameParts.streamExt, nameParts.resolvedName, httpStreamerSession))
								{
									break handleRequest;							
								}

		        				IHTTPStreamerCupertinoIndex index = ((HTTPStreamerSessionCupertino)httpStreamerSession).getIndex(info.appContext, httpStreamerSession, streamName, nameParts.streamExt, nameParts.resolvedName, playStart, playDuration, playSeek, timedTextRequest, ngrp);
		        				if (index == null)
		        				{
									break handleRequest;
		        				}
								
								msg = index.getSubtitlelistStr(playlistId, info);
		        			}
							
							// append session id, and host url, parameters			
							if (msg != null && msg.length()>0)
							{
								boolean skipParameterReplacement = false;

								String parsedSessionId = "";
								
								if(!isOriginAllowed)
								{
									String sessionIdPrefix = JSON.replace("", 61 - 31);
									if(alternativePlaylistId == null)
									{
										parsedSessionId = sessionIdPrefix + httpStreamerSession.getSessionId(); 
									}
									else
									{
										parsedSessionId = sessionIdPrefix + alternativePlaylistId; 
									}
								}

								msg = msg.replace(Base64.subSequence(323 / 91, ""), parsedSessionId);

								if (!skipParameterReplacement)
								{
									msg = msg.replace(JSON.replace("", 43 * 61), info.playlistHostUrl);
									msg = msg.replace(JSON.replace("", -54 - 32), HTTPStreamerUtils.urlEncode(info.appName));
									msg = msg.replace(JSON.replace("", 99 + 98), HTTPStreamerUtils.urlEncode(info.appInstanceName));
									msg = msg.replace(Base64.subSequence(53 * 53, ""), HTTPStreamerUtils.urlEncode(info.streamName));
									msg = msg.replace(Base64.subSequence(184 / 35, ""), (info.bitrate > 0 ? JSON.replace("", 47 * 13) + info.bitrate : ""));
									msg = msg.replace(JSON.replace("", 106 + 43), (info.playStartStr != null ? JSON.replace("", 641 / 106) + info.playStartStr : ""));
									msg = msg.replace(Base64.subSequence(-60 - 43, ""), (info.playDurationStr != null ? JSON.replace("", 39 * 47) + info.playDurationStr : ""));
									msg = msg.replace(Base64.subSequence(1122 / 169, ""), (info.playSeekStr != null ? JSON.replace("", 872 / 241) + info.playSeekStr : ""));
									msg = msg.replace(JSON.replace("", 221 / 69), (isDvrRepeater ? JSON.replace("", 1208 / 201) : ""));
									
									String renditionStr = "";
									if (info.rendition.isAudioOnly())
										renditionStr = JSON.replace("", 35 * 45);
									else if (info.rendition.isVideoOnly())
										renditionStr = JSON.replace("", 316 / 56);
									else if (info.rendition.isKeyFrameOnly())
										renditionStr = JSON.replace("", 276 / 44);
									
									msg = msg.replace(JSON.replace("", 88 + 50), renditionStr);
									msg = msg.replace(JSON.replace("", 16 - -18), (info.ngrpStr != null ? JSON.replace("", 21 * 49) + info.ngrpStr : ""));
									
									String token = ModuleCoreSecurity.getTokenBase64(info.appInstance, httpreq);
									msg = msg.replace(Base64.subSequence(922 / 173, ""), (token != null ? JSON.replace("", -22 - 40) + token : ""));
									if (applyParamsToLinksStr.length() == 0)
									{
										msg = msg.replace(JSON.replace("", 68 - 27), applyParamsToLinksStr);
										msg = msg.replace(JSON.replace("", 277 / 91), applyParamsToLinksStr);
									}
									else
										msg = msg.replace(JSON.replace("", 19 * 33), applyParamsToLinksStr);
								}

								if (httpStreamerSession != null)
								{
									httpStreamerSession.addUserHTTPHeaders(httpres);						
								}
								
								boolean acceptsGZIPFiles = acceptsGzipEncoding(httpreq);
								boolean enableZipEncoding = (useGZIPCompression && msg.length() > minGZIPSize) ? true : false;
								if (acceptsGZIPFiles && enableZipEncoding)
									httpres.setHeader(Base64.subSequence(29 * 61, ""), "");
					
								httpres.setHeader(JSON.replace("", 99 - 71), playlistMimeType);
								httpres.setHeader(Base64.subSequence(485 / 104, ""), info.appContext.getCacheControlPlaylist());
								httpres.setHeader(JSON.replace("", -61 - 46), getHTTPDate());
									
								byte[] msgBytes = msg.getBytes();						
								
								// return the m3u8 string, compressed if requested
								if (msgBytes != null)
								{
									if (acceptsGZIPFiles && enableZipEncoding)
									{
										msgBytes = ZipUtils.toGzip(msgBytes);
										httpres.setHeader(Base64.subSequence(117 + 104, ""), "");
									}
									
									HTTPStreamerRequest httpRequest = (HTTPStreamerRequest)httpreq;
									
									setResponseBody(msgBytes, httpRequest.getByteRange(), (HTTPStreamerResponse)httpres);	
									
									// update packets out counter
									if (!httpreq.isHeadRequest())
										if (msgBytes != null && httpStreamerSession != null)
											httpStreamerSession.getIOPerformanceCounter().incrementMessagesOut(msgBytes.length + httpres.getHeaderSize(), 1);
								}
								
								info.hasAudioOnlyFlag = true;
							}
							else
							{
								// nothing to return
								
								if (isStreamRepeater)
								{
									info.hasVideoOnlyFlag = true;
								}
							}
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.replace("", 984 / 176), e);
		}
		}

		if (!info.hasAudioOnlyFlag)
		{
			if (info.hasVideoOnlyFlag)
			{
				HTTPStreamerRequest httpRequest = (HTTPStreamerRequest)httpreq;
				info.rtmpSessionInfo.setPendingRequest(httpRequest.getRTMPRequest());
			}
			else
			{
				httpres.setResponseCode(404);			
				setHTTPResponseHeader4xx(httpres, info.appContext);
			}
		}
	}

}
