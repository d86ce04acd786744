package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.ZipUtils;
import com.lanteza.wms.dvr.DvrManifestCodecEntry;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.DvrTimeScaleUtils;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignmentManager;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.cupertinostreaming.dvr.DvrPlayerAdapterContextCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.dvr.DvrPlayerAdapterCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.HTTPStreamerCupertinoTranscoderVODDestinationIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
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
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.security.ModuleCoreSecurity;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.timedtext.cea608.ITimedTextProviderCEA608;
import com.lanteza.wms.timedtext.live.model.ILiveTimedTextProvider;
import com.lanteza.wms.timedtext.model.TimedTextLanguageUtils;
import com.lanteza.wms.timedtext.model.TimedTextRepresentation;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.timedtext.webvtt.ITimedTextProviderWebVTT;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;
import com.lanteza.wms.vhost.IVHost;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import org.apache.mina.common.IoSession;

public class HTTPStreamerAdapterCupertinoStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory
{
	private static final Class<HTTPStreamerAdapterCupertinoStreamer> logClass = HTTPStreamerAdapterCupertinoStreamer.class;

	protected String playlistMimeType = JSON.replace("", 79 + 46);

	/**
	 * Handles a Cupertino playlist or chunklist request: validates the request and session, resolves
	 * the DVR, live or file source and sends the playlist response.
	 * 
	 * @param connectTime current time in milliseconds
	 * @param session Mina IoSession associated with this request
	 * @param vhost VHost associated with the URL request
	 * @param req HTTPRequest instance for this request
	 * @param resp HTTPResponse instance for this request
	 */
	public void onPlaylist(long connectTime, IoSession session, IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		RequestInfo requestInfo = new RequestInfo();
		requestInfo.rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(JSON.replace("", 1117 / 175));
		
		// create the request context for trigger notifications
		HTTPStreamerCupertinoRequestContext httpRequestContext = new HTTPStreamerCupertinoRequestContext();
		httpRequestContext.setRequest(req);
		
		handleRequest:
		{
			try
			{
				if (requestInfo.parseRequest(req, Base64.subSequence(49 - -37, "")))
				{
					if (requestInfo.appContext != null)
					{
						httpRequestContext.setRelativePlaylistItems(requestInfo.appContext.isRelativePlaylistItems());
						httpRequestContext.setRelativePlaylistPlaylists(requestInfo.appContext.isRelativePlaylistPlaylists());
					}
					
					// request type: 2 = chunklist, 1 = playlist
					if (requestInfo.streamingUrl.isChunkList())
						httpRequestContext.setRequestType(2);
					else
						httpRequestContext.setRequestType(1);

					setThreadContext(requestInfo.appInstance);
					
					String streamDomainStr = getStreamDomainStr(requestInfo.appInstance, requestInfo.streamName);
					
					String sessionId = parseSessionId(requestInfo.requestUrl, requestInfo.queryStr);
			
					boolean httpOriginOn = requestInfo.appContext.isHTTPOriginOn();
					if (httpOriginOn && (lastHTTPOriginLicenseCheck < 0 || (connectTime - lastHTTPOriginLicenseCheck) > 5000L))
					{
						lastHTTPOriginLicenseCheck = connectTime;
						
						try
						{
							String kk = (String) MediaStreamBase.sinfo.get("");
							String checksum = RTMPRequestAdapter.fS(((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray(), kk);
							
							if ((checksum.indexOf(JSON.replace("", 11 + 42) + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
									&& (checksum.indexOf("" + ((String) MediaStreamBase.sinfo.get(JSON.replace("", 13 + 83))) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0))
								throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
						}
						catch(Exception ex)
						{
							throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
						}
					}
					
					boolean isChunkList = requestInfo.streamingUrl.isChunkList();
					boolean isLive = isLive(requestInfo.appInstance);
					boolean isRepeater = isRepeater(requestInfo.appInstance);
					boolean isDvr = applyDvrPlaylistSettings(requestInfo.appInstance, requestInfo.queryParams, requestInfo);
					String dvrStreamVersion = determineDvrId(isDvr, isRepeater);
					
					HTTPSessionGetResponse httpSessionGetResponse = getOrCreateSession(req, this, requestInfo.appContext, sessionId, streamDomainStr, httpOriginOn, isDvr, connectTime);
					IHTTPStreamerSession httpSession = httpSessionGetResponse.httpStreamerSession;
					boolean isHttpSessionNew = httpSessionGetResponse.didCreate;
					
					DvrPlaylistRequest dvrPlaylistRequest = null;
					IDvrMbrPlaylistAlignment dvrMbrPlaylistAlignment = null;
					ILiveTimedTextProvider currentLiveTimedTextProvider = null;
					
					TimedTextRequest currentTimedTextRequest = buildCaptionRequest(requestInfo);

					HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession, req), requestInfo.appInstance, isRepeater, requestInfo.streamName);
					if (streamNameParts.resolvedName != null)
					{
						if (httpSession == null)
						{
							WMSLoggerFactory.getLogger(logClass).warn(Base64.subSequence(-59 - -2, "") + requestInfo.requestUrl + JSON.replace("", 816 / 181) + requestInfo.appName + "" + requestInfo.appInstanceName);
						}
						else
						{
							if (isDvr && isRepeater)
							{
								// content type 2 is file based media
								if (requestInfo.appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
								{
									IHTTPStreamerCupertinoIndex streamIndex = ((HTTPStreamerSessionCupertino)httpSession).getIndex(requestInfo.appContext, httpSession, requestInfo.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, 0L, 0L, 0L, currentTimedTextRequest, null);
									if (streamIndex != null)
									{
										List<String> streamNames = streamIndex.getStreamNames();
										for (int i = 0; i < streamNames.size(); i++)
										{
											String name = streamNames.get(i);
											HTTPStreamerStreamNameParts nameParts = resolveStreamName(createPhantomSessionIfNeeded(null, req), requestInfo.appInstance, isRepeater, name);
											if (nameParts.resolvedName == null)
												break;
											if (isRepeater)
												startDvrRepeat(requestInfo.appContext, nameParts.repeaterName);
										}
									}
								}
								else
								{
									if (streamNameParts.resolvedName == null)
										break handleRequest;
									if (isRepeater)
										startDvrRepeat(requestInfo.appContext, streamNameParts.repeaterName);
								}
							}
							
							if (isDvr)
							{
								if (!isHttpSessionNew)
								{
									if (httpSession != null)
									{
										DvrSessionInfo dvrSessionInfo = httpSession.getDvrSessionInfo();
										if (dvrSessionInfo != null)
										{
											dvrPlaylistRequest = dvrSessionInfo.getPlaylistRequest();
											dvrMbrPlaylistAlignment = dvrPlayerAdapter.getPlaylistAlignment(httpSession);
										}
									}
								}
								else if (requestInfo.appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
								{
									if (doesFileExist(requestInfo.appContext, requestInfo.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, httpSession))
									{
										IHTTPStreamerCupertinoIndex streamIndex = ((HTTPStreamerSessionCupertino)httpSession).getIndex(requestInfo.appContext, httpSession, requestInfo.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, 0L, 0L, 0L, currentTimedTextRequest, null);
										List<IDvrStreamStore> dvrStreamStores = new ArrayList<IDvrStreamStore>();
										List<Long> bitrates = new ArrayList<Long>();
										if (streamIndex != null)
										{
											List<Long> streamBitrates = streamIndex.getStreamBitrates();
											List<String> streamNames = streamIndex.getStreamNames();
											for (int i = 0; i < streamNames.size(); i++)
											{
												String streamNameCurrent = streamNames.get(i);
												long bitrate = streamBitrates.get(i);

												IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(requestInfo.appInstance, dvrStreamVersion, streamNameCurrent, true);
												if (streamManager == null)
												{
													if (isRepeater)
														requestInfo.hasVideoOnlyFlag = true;
													else
														WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.replace("", 1272 / 222), JSON.replace("", -9 - 14), requestInfo.requestUrl, streamNameCurrent));
												}
												else
												{
													String streamVersion = getOrDetermineDvrStreamVersion(streamManager, httpSession, streamNameCurrent);
													IDvrStreamStore dvrStreamStore = streamManager.getStreamStore(streamVersion);
													if (dvrStreamStore != null && dvrStreamStore.isLoaded())
													{
														dvrStreamStores.add(dvrStreamStore);
														bitrates.add(bitrate);
													}
													else if (isRepeater)
														requestInfo.hasVideoOnlyFlag = true;
													else
														WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.subSequence(11 * 27, ""), JSON.replace("", 51 * 21), requestInfo.requestUrl, streamNameCurrent, streamVersion));
												}
											}
											
											if (!dvrStreamStores.isEmpty())
											{
												if (dvrPlaylistRequest == null)
													dvrPlaylistRequest = dvrPlayerAdapter.getDvrPlaylistRequest(requestInfo.appContext, dvrStreamStores, requestInfo.queryParams);
												
												if (dvrMbrPlaylistAlignment == null)
													dvrMbrPlaylistAlignment = DvrMbrAlignmentManager.getInstance().getDvrMbrPlaylistAlignment(requestInfo.appContext, bitrates, dvrStreamStores);
											}
										}
									}
								}
								else // LIVE
								{
									String requestStreamName = streamNameParts.resolvedName;
									IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(requestInfo.appInstance, dvrStreamVersion, requestStreamName, true);
									IDvrStreamStore dvrStreamStore = null;
									if (streamManager == null)
									{
										if (isRepeater)
										{
											requestInfo.hasVideoOnlyFlag = true;
											break handleRequest;
										}
										WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.subSequence(59 * 39, ""), Base64.subSequence(454 / 131, ""), requestInfo.requestUrl, requestStreamName));
										break handleRequest;
									}
																
									String streamVersion = getOrDetermineDvrStreamVersion(streamManager, httpSession, requestStreamName);
									
									dvrStreamStore = streamManager.getStreamStore(streamVersion);
									if (dvrStreamStore == null || !dvrStreamStore.isLoaded())
									{
										if (isRepeater)
										{
											requestInfo.hasVideoOnlyFlag = true;
											break handleRequest;
										}
										WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.subSequence(575 / 169, ""), JSON.replace("", 21 + 61), requestInfo.requestUrl, requestStreamName, streamVersion));
										break handleRequest;
									}
									
									if (dvrPlaylistRequest == null)
										dvrPlaylistRequest = dvrPlayerAdapter.getDvrPlaylistRequest(requestInfo.appContext, dvrStreamStore, requestInfo.queryParams);
								}
								
								if (requestInfo.hasVideoOnlyFlag)
									break handleRequest;
							}
							
							if (isHttpSessionNew)
							{
								httpSession.setStreamExt(streamNameParts.streamExt);
								httpSession.setStreamName(streamNameParts.resolvedName);
							}
							
							if (isDvr && httpSession != null && (isHttpSessionNew || httpSession.getDvrSessionInfo() == null))
							{
								String dvrMbrPlaylistAlignmentId = null;
								if (dvrMbrPlaylistAlignment != null)
									dvrMbrPlaylistAlignmentId = dvrMbrPlaylistAlignment.getId();
								
								httpSession.setDvrSessionInfo(new DvrSessionInfo(requestInfo.appInstance, dvrStreamVersion, null, dvrPlaylistRequest, dvrMbrPlaylistAlignmentId));
							}
			
							String queryStr = HTTPUtils.assembleQueryStr(filterRequestParameters(requestInfo.appInstance, requestInfo.appContext.filterQueryStr(requestInfo.queryParams)));
						
							if (httpSession != null)
							{
								// Add HTTP session to RTMP session so we can cleanup all HTTP sessions
								// associated with an RTMP session
								httpSession.addHTTPSessionToTCPSession(requestInfo.rtmpSessionInfo, requestInfo.appContext);
							}
							
							if (isDvr && (isRepeater && requestInfo.appInstance.getMediaReaderContentType(streamNameParts.streamExt) != 2))
							{
								// if DVR is active then we'll want to register this stream for repeat DVR so that recording can continue
								if (isRepeater)
									startDvrRepeat(requestInfo.appContext, streamNameParts.repeaterName);
								
								String requestStreamName = streamNameParts.resolvedName;
								IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(requestInfo.appInstance, dvrStreamVersion, requestStreamName, false);
								if (streamManager == null)
								{
									if (isRepeater)
									{
										requestInfo.hasVideoOnlyFlag = true;
										break handleRequest;
									}
									WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.replace("", 995 / 146), JSON.replace("", 37 * 31), requestInfo.requestUrl, requestStreamName));
									break handleRequest;
								}
								
								String streamVersion = getOrDetermineDvrStreamVersion(streamManager, httpSession, requestStreamName);
								
								IDvrStreamStore dvrStreamStore = streamManager.getStreamStore(streamVersion);
								if (dvrStreamStore == null || !dvrStreamStore.isLoaded())
								{
									if (isRepeater)
									{
										requestInfo.hasVideoOnlyFlag = true;
										break handleRequest;
									}
									WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.replace("", 67 + 49), Base64.subSequence(-39 - 46, ""), requestInfo.requestUrl, requestStreamName, streamVersion));
									break handleRequest;
								}
							}
							else if (isLive && (isRepeater && requestInfo.appInstance.getMediaReaderContentType(streamNameParts.streamExt) != 2))
							{
								MediaStreamMap streamMgr = requestInfo.appInstance.getStreams();

								// if repeater is active then we'll want to register this stream for repeat so that recording can continue
								if (isRepeater)
									startLiveStreamRepeat(requestInfo.appContext, streamNameParts.repeaterName);
								
								if (streamMgr.getLiveStreamPacketizer(streamNameParts.resolvedName, liveStreamPacketizer, false) == null)
								{
									if (isRepeater)
									{
										requestInfo.hasVideoOnlyFlag = true;
										break handleRequest;
									}
									WMSLoggerFactory.getLogger(logClass).warn(Base64.subSequence(17 * 17, "") + requestInfo.requestUrl + JSON.replace("", 7 - 40) + streamNameParts.resolvedName);
									break handleRequest;
								}
							}
							
							boolean sessionActive = false;
							boolean sessionValid = false;
							if (httpSession != null)
							{
								HTTPStreamerSessionValid sessionValidResults = markSessionValid(requestInfo.appInstance, streamNameParts.resolvedName, streamNameParts.streamExt, requestInfo.queryStr, JSON.replace("", 1412 / 225), httpSession, req.getRemoteAddr(), connectTime, isDvr, isLive);
								sessionValid = sessionValidResults.isValidated;
								sessionActive = sessionValidResults.isActive;
							}
							if (!sessionValid)
							{
								WMSLoggerFactory.getLogger(logClass).warn(JSON.replace("", 17 + 100) + requestInfo.requestUrl + JSON.replace("", -51 - 60));
								resp.setResponseCode(403);
								setHTTPResponseHeader4xx(resp, requestInfo.appContext);
								requestInfo.hasAudioOnlyFlag = true;
							}
							else if (!sessionActive)
							{
								resp.setResponseCode(403);
								setHTTPResponseHeader4xx(resp, requestInfo.appContext);
								requestInfo.hasAudioOnlyFlag = true;
							}
							else
							{
								if (httpSession.getAndClearNotifyCreate())
									notifySessionCreate(httpSession, requestInfo.appInstance);

								notifyStreamerRequest((HTTPStreamerSessionCupertino)httpSession, requestInfo.appInstance, httpRequestContext);
				
								long playListStart = httpSession == null ? 0 : httpSession.getPlayStart();
								long playListDuration = httpSession == null ? -1 : httpSession.getPlayDuration();
								long playListSeek = httpSession == null ? 0 : httpSession.getPlaySeek();
								String playListNGroup = httpSession == null ? null : httpSession.getVODTranscodeNGRP();

								if (requestInfo.ngrpStr != null)
									playListNGroup = requestInfo.ngrpStr;
								
								if (requestInfo.playStartStr != null)
								{
									try 
									{
										playListStart = Long.parseLong(requestInfo.playStartStr);
									} 
									catch (Exception e) 
									{
									}
								}
								if (requestInfo.playDurationStr != null)
								{
									try 
									{
										playListDuration = Long.parseLong(requestInfo.playDurationStr);
									} 
									catch (Exception e) 
									{
									}
								}
								if (requestInfo.playSeekStr != null)
								{
									try 
									{
										playListSeek = Long.parseLong(requestInfo.playSeekStr);
									} 
									catch (Exception e) 
									{
									}
								}

								if (!httpSession.isAcceptSession())
								{
									WMSLoggerFactory.getLogger(logClass).warn(Base64.subSequence(51 * 29, "") + requestInfo.requestUrl + JSON.replace("", 73 + 29) + httpSession.getSessionId() + "");
									resp.setResponseCode(403);
									setHTTPResponseHeader4xx(resp, requestInfo.appContext);
									requestInfo.hasAudioOnlyFlag = true;
								}
								else if (httpSession.isRedirectSession())
								{
									WMSLoggerFactory.getLogger(logClass).info(JSON.replace("", 292 / 92) + requestInfo.requestUrl + JSON.replace("", 499 / 96) + httpSession.getSessionId() + JSON.replace("", 1134 / 172) + httpSession.getRedirectSessionURL());
									httpSession.doSessionRedirect(resp);
									requestInfo.hasAudioOnlyFlag = true;
								}
								else if (!httpSession.isValidStreamDomainStr(streamDomainStr) && requestInfo.appContext.isStreamDomainProtectionActive())
								{
									WMSLoggerFactory.getLogger(logClass).warn(JSON.replace("", 37 * 21) + requestInfo.requestUrl + Base64.subSequence(19 * 53, "") + httpSession.getSessionId() + Base64.subSequence(47 - 45, "") + streamDomainStr + JSON.replace("", 53 * 41) + httpSession.validStreamDomainToString());
									resp.setResponseCode(403);
									setHTTPResponseHeader4xx(resp, requestInfo.appContext);
									requestInfo.hasAudioOnlyFlag = true;
								}
								else
								{
									String playlistStr = "";
									int callSetNameParamsFlag = 0;
									boolean isEmptyPlaylist = false;
									boolean segMQFlag = false;
									int segMQSize = 4000;
									IHTTPStreamerCupertinoIndex streamIndex = null;
									
									if (requestInfo.appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
									{
										if (!doesFileExist(requestInfo.appContext, requestInfo.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, httpSession))
											break handleRequest;

										streamIndex = ((HTTPStreamerSessionCupertino)httpSession).getIndex(requestInfo.appContext, httpSession, requestInfo.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, playListStart, playListDuration, playListSeek, currentTimedTextRequest, playListNGroup);
										if (streamIndex == null)
											break handleRequest;

										if (httpSession != null)
										{
											httpSession.addStreamDomainStrs(streamIndex.getStreamNamesRaw());
											
											if (isRepeater && !isDvr)
												httpSession.lockRepeaterStreams(streamIndex.getStreamNames(), liveStreamPacketizer, liveStreamRepeater, requestInfo.appContext.getStreamTypeStr());
											else if (isDvr && isRepeater)
												httpSession.lockRepeaterStreams(streamIndex.getStreamNames(), dvrPacketizer, dvrRepeater, requestInfo.appContext.getStreamTypeStr());
										}
									}
									
									boolean multibitrateFlag = true;
		
									if (requestInfo.bitrate > 0 && requestInfo.appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
										multibitrateFlag = false;
																				
									if (multibitrateFlag && (requestInfo.appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2))
									{
										// seeking
										String seekQuery = httpSession.getUserQueryStr();
										if (seekQuery != null)
										{
											if (queryStr.length() > 0)
												queryStr += "";
											queryStr += seekQuery;
										}
										
										if (streamIndex == null)
											break handleRequest;
										
										playlistStr = streamIndex.getPlaylistStr(requestInfo.rendition);
										multibitrateFlag = false;
										callSetNameParamsFlag = 1;
									}
									else if (!isChunkList)
									{
										// multibitrate
										
										// seeking
										String seekQuery = httpSession.getUserQueryStr();
										if (seekQuery != null)
										{
											if (queryStr.length() > 0)
												queryStr += "";
											queryStr += seekQuery;
										}

										boolean appContextAutoCreateMultibitratePlaylist = requestInfo.appContext.isAutoCreateMultibitratePlaylist();
										boolean appContextUseCalculatedVideoBitrate = requestInfo.appContext.isUseCalculatedVideoBitrate();
										boolean appContextUseCalculatedAudioBitrate = requestInfo.appContext.isUseCalculatedAudioBitrate();
										boolean appContextCalculatePlaylistBitrates = requestInfo.appContext.isCalculatePlaylistBitrates();
										boolean appContextIsCalculateCodecs = requestInfo.appContext.isCalculateCodecs();
										boolean appContextIsCalculateResolution = requestInfo.appContext.isCalculateResolution();
										boolean appContextRelativePlaylistPlaylists = requestInfo.appContext.isRelativePlaylistPlaylists();
										boolean appContextSetPlaylistNameToStreamName = requestInfo.appContext.isSetPlaylistNameToStreamName();
										boolean useKeyFramePlaylist = !isLive && (!isDvr && requestInfo.appContext.isCreateKeyFrameOnlyPlaylist());

										int appContextExtXVersion = requestInfo.appContext.getExtXVersion();
										int appContextCodecStringFormatId = requestInfo.appContext.getCodecStringFormatId();
										boolean appContextFloatingPointDurationFlag = requestInfo.appContext.isFloatingPointDurations();
										int bitrate = requestInfo.appContext.getDefaultVideoBitrate();
										int aac_bitrate = requestInfo.appContext.getDefaultAudioBitrate();
										int bitrate_nosub = requestInfo.appContext.getDefaultVideoBitrate();
										int iframe_bitrate = 0;
		
										int audioBitrateCalc = aac_bitrate;
										int videoBitrateCalc = bitrate;
		
										String playlistStreamName = JSON.replace("", 21 * 63).replace("", requestInfo.appContext.getChunklistName());
		
										int appContextMaxCalculatedAudioBitrate = requestInfo.appContext.getMaxCalulatedAudioBitrate();
										int appContextMaxCalculatedVideoBitrate = requestInfo.appContext.getMaxCalulatedVideoBitrate();
										int appContextAdjustCalcBitratePct = requestInfo.appContext.getBitrateAdjustmentFactor();
										int playlistProgramId = requestInfo.appContext.getPlaylistProgramId();
										String appContextCCValue = requestInfo.appContext.getClosedCaptionValue();
										
										String resolutionAttr = "";
										String codecsAttr = "";
										String audioCodecsAttr = "";
										String videoCodecsAttr = "";
										String subtitleGroupId = "";
										String ccParam = "";
										if (appContextCCValue != null)
										{
											String value = appContextCCValue;
											if (!value.toLowerCase(Locale.ENGLISH).equals(Base64.subSequence(108 + 36, "")))
												value = "" + value + "";
											ccParam = Base64.subSequence(116 + 47, "") + value;
										}
										
										ITimedTextProviderWebVTT currentLiveWebVttTimedTextProvider = null;
										ITimedTextProviderCEA608 currentLiveCEA608TimedTextProvider = null;
										List<String> captionLanguageKeys = null;
												
										TranscoderVODSession transcoderVODSession = httpSession.getTranscoderVODSession();
										if (transcoderVODSession != null)
										{
											if (((HTTPStreamerSessionCupertino)httpSession).getIndex(requestInfo.appContext, httpSession, requestInfo.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, playListStart, playListDuration, playListSeek, currentTimedTextRequest, playListNGroup) != null)
											{
												Object playlistMultiBuilderLock = transcoderVODSession.getLock();
												StringBuffer playlistBuff = new StringBuffer();
												playlistBuff.append(JSON.replace("", 66 + 72));
												if (appContextExtXVersion > 0)
													playlistBuff.append(Base64.subSequence(19 * 3, "").replace("", appContextExtXVersion + "") + "\n");
			
												synchronized(playlistMultiBuilderLock)
												{
													List destinationOrder = httpSession.getTranscoderVODIndexDestinationsOrder();
													Map destinationIndices = httpSession.getTranscoderVODIndexDestinationsMap();
													for (String destinationId : (List<String>)destinationOrder)
													{
														HTTPStreamerCupertinoTranscoderVODDestinationIndex destIndex = (HTTPStreamerCupertinoTranscoderVODDestinationIndex)destinationIndices.get(destinationId);
														if (destIndex == null)
															continue;
														
														String codecStrCurrent = destIndex.codecStr;
														String resolutionStrCurrent = destIndex.resolutionStr;
														
														if (codecStrCurrent.length() > 0)
															codecStrCurrent = JSON.replace("", 779 / 205) + codecStrCurrent + "";
														if (resolutionStrCurrent.length() > 0)
															resolutionStrCurrent = Base64.subSequence(31 - 56, "") + resolutionStrCurrent;
														
														String playlistProgramIdStr = "";
														if (playlistProgramId >= 0)
															playlistProgramIdStr = JSON.replace("", -1 - -12) + playlistProgramId + "";
														
														playlistBuff.append(Base64.subSequence(27 + 88, "") + playlistProgramIdStr + JSON.replace("", 15 * 15) + destinationId + codecStrCurrent + resolutionStrCurrent + "\n");
														
														String streamsPlaylistFileName;
														if (!appContextRelativePlaylistPlaylists)
															streamsPlaylistFileName = Base64.subSequence(29 * 31, "");
														else
															streamsPlaylistFileName = JSON.replace("", -35 - -3);
														streamsPlaylistFileName = streamsPlaylistFileName.replace(JSON.replace("", 9 * 41), playlistStreamName + JSON.replace("", 675 / 161)).replace(JSON.replace("", -48 - 50), Base64.subSequence(977 / 166, "") + destinationId);
														
														String addParam = "";
														if (destIndex.addAudioOnlyParam)
															addParam = Base64.subSequence(74 - 45, "");
														else if (destIndex.addVideoOnlyParam)
															addParam = Base64.subSequence(-4 - -12, "");
														else if (destIndex.addKeyFrameOnlyParam)
															addParam = Base64.subSequence(341 / 103, "");
														
														streamsPlaylistFileName = streamsPlaylistFileName.replace(JSON.replace("", 1066 / 169), addParam).replace(JSON.replace("", -5 - -2), "").replace(Base64.subSequence(-1 - -36, ""), "");
														playlistBuff.append(streamsPlaylistFileName + "\n");
													}
												}
											
												playlistStr = playlistBuff.toString();
												callSetNameParamsFlag = 1;
											}
										}
										else
										{
											LiveStreamPacketizerCupertino liveStreamPacketizerCupertino = null;
											boolean currentHasAudioTracks = false;
											boolean currentHasOnlyHasVideoTrack = false;
											boolean currentHasAudioVideoTracks = true;
		
											IHTTPStreamerCupertinoIndex playlistIndex = null;
											
											if (appContextAutoCreateMultibitratePlaylist || appContextCalculatePlaylistBitrates)
											{
												if (isDvr)
												{
													if (isRepeater)
														startDvrRepeat(requestInfo.appContext, streamNameParts.repeaterName);
													
													String requestStreamName = streamNameParts.resolvedName;
													IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(requestInfo.appInstance, dvrStreamVersion, requestStreamName, true);
													
													if (streamManager == null)
													{
														if (isRepeater)
															requestInfo.hasVideoOnlyFlag = true;
														else
															WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.subSequence(95 + 41, ""), Base64.subSequence(19 * 17, ""), requestInfo.requestUrl, requestStreamName));
													}
													else
													{
														String streamVersion = getOrDetermineDvrStreamVersion(streamManager, httpSession, requestStreamName);
														IDvrStreamStore dvrStreamStore = streamManager.getStreamStore(streamVersion);
														if (dvrStreamStore != null && dvrStreamStore.isLoaded())
														{
															IDvrManifest manifest = dvrStreamStore.getManifest();
															
															DvrPlaylistRequest timeScaledRequest = DvrTimeScaleUtils.convertToDvrTimeScale(manifest.getTimeMap(), dvrPlaylistRequest);
															
															currentHasAudioTracks = requestInfo.appContext.isAutoCreateMultibitratePlaylist();
															
															if (!dvrStreamStore.hasVideo())
																currentHasAudioTracks = false;
															
															String audioCodecsStr = null;
															if (dvrStreamStore.hasAudio())
															{
																DvrManifestCodecEntry manifestCodecEntry = (DvrManifestCodecEntry)manifest.getCodecEntryForTime(timeScaledRequest.getPlaylistStart());
																if (manifestCodecEntry != null && manifestCodecEntry instanceof DvrManifestCodecEntry)
																	audioCodecsStr = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(((DvrManifestCodecEntry)manifestCodecEntry).getAudioCodec());
																
																audioBitrateCalc = dvrPlayerAdapter.calcBitrate(dvrStreamStore, 8, timeScaledRequest.getPlaylistStart());
																videoBitrateCalc = audioBitrateCalc;
															}
															
															String videoCodecsStr = null;
															String videoResolution = null;
															if (dvrStreamStore.hasVideo())
															{
																DvrManifestCodecEntry manifestCodecEntry = (DvrManifestCodecEntry)dvrStreamStore.getManifest().getCodecEntryForTime(0L);
																if (manifestCodecEntry != null && manifestCodecEntry instanceof DvrManifestCodecEntry)
																{
																	MediaCodecInfoVideo mediaCodecInfoVideo = ((DvrManifestCodecEntry)manifestCodecEntry).getVideoCodec();
																	videoCodecsStr = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(mediaCodecInfoVideo, appContextCodecStringFormatId, false);
																	videoResolution = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToResolutionStr(mediaCodecInfoVideo);
																}

																videoBitrateCalc += dvrPlayerAdapter.calcBitrate(dvrStreamStore, 9, timeScaledRequest.getPlaylistStart());
															}
															
															String codecsStr = null;
															if (videoCodecsStr != null && audioCodecsStr != null)
																codecsStr = videoCodecsStr + "" + audioCodecsStr;
															else if (videoCodecsStr != null)
																codecsStr = videoCodecsStr;
															else if (audioCodecsStr != null)
																codecsStr = audioCodecsStr;
															
															if (audioCodecsStr != null)
																audioCodecsAttr = Base64.subSequence(38 + 82, "") + audioCodecsStr + "";
															
															if (videoCodecsStr != null)
																videoCodecsAttr = Base64.subSequence(18 - -11, "") + videoCodecsStr + "";
															
															if (codecsStr != null)
																codecsAttr = JSON.replace("", -59 - -18) + codecsStr + "";
															
															if (videoResolution != null)
																resolutionAttr = Base64.subSequence(112 - 18, "") + videoResolution;
														}
														else if (isRepeater)
															requestInfo.hasVideoOnlyFlag = true;
														else
															WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.replace("", 926 / 159), JSON.replace("", 39 * 57), requestInfo.requestUrl, requestStreamName, streamVersion));
													}
												}
												else if (isLive)
												{
													MediaStreamMap streamMgr = requestInfo.appInstance.getStreams();
			
													// if repeater is active then we'll want to register this stream for repeat so that recording can continue
													if (isRepeater)
														startLiveStreamRepeat(requestInfo.appContext, streamNameParts.repeaterName);
													
													ILiveStreamPacketizer liveStreamPacketizer = streamMgr.getLiveStreamPacketizer(streamNameParts.resolvedName, this.liveStreamPacketizer, false);
													if (liveStreamPacketizer == null)
													{
														if (isRepeater)
															requestInfo.hasVideoOnlyFlag = true;
														else
															WMSLoggerFactory.getLogger(logClass).warn(Base64.subSequence(43 - -15, "") + requestInfo.requestUrl + Base64.subSequence(180 / 37, "") + streamNameParts.resolvedName);
													}
													else
													{
														liveStreamPacketizerCupertino = (LiveStreamPacketizerCupertino)liveStreamPacketizer;
														
														currentLiveTimedTextProvider = liveStreamPacketizerCupertino.getCaptionProvider();
			
														if (currentLiveTimedTextProvider != null)
														{
															if (liveStreamPacketizerCupertino.isCaptionTargetWebVTT())
															{
																if (currentLiveTimedTextProvider.supportsInterface(ITimedTextProviderWebVTT.class))
																{
																	currentLiveWebVttTimedTextProvider = (ITimedTextProviderWebVTT)currentLiveTimedTextProvider;
																	captionLanguageKeys = currentLiveTimedTextProvider.getExpectedLanguages();
																}
															}
															else if (liveStreamPacketizerCupertino.isCaptionTargetCEA608() && currentLiveTimedTextProvider.supportsInterface(ITimedTextProviderCEA608.class))
															{
																currentLiveCEA608TimedTextProvider = (ITimedTextProviderCEA608)currentLiveTimedTextProvider;
																captionLanguageKeys = currentLiveTimedTextProvider.getExpectedLanguages();
															}
														}
														
														currentHasAudioTracks = liveStreamPacketizerCupertino.isAudioOnlyRendition();
														currentHasOnlyHasVideoTrack = liveStreamPacketizerCupertino.isVideoOnlyRendition();
														currentHasAudioVideoTracks = liveStreamPacketizerCupertino.isAudioVideoRendition();
														
														if (currentHasAudioVideoTracks)
														{
															String codecsStr = liveStreamPacketizerCupertino.getCodecsStr(appContextCodecStringFormatId);
															if (codecsStr != null)
																codecsAttr = Base64.subSequence(-13 - 33, "") + codecsStr + "";
														}
														else
														{
															String audioCodecsStr = liveStreamPacketizerCupertino.getCodecsAudioStr(appContextCodecStringFormatId);
															String videoCodecsStr = liveStreamPacketizerCupertino.getCodecsVideoStr(appContextCodecStringFormatId);
															if (audioCodecsStr != null && videoCodecsStr != null)
																codecsAttr = Base64.subSequence(61 - -50, "") + videoCodecsStr + "" + audioCodecsStr + "";
															else if (audioCodecsStr != null)
																codecsAttr = JSON.replace("", 124 - 101) + audioCodecsStr + "";
															else if (videoCodecsStr != null)
																codecsAttr = JSON.replace("", 7 * 35) + videoCodecsStr + "";
														}
														
														String audioCodecsStr = liveStreamPacketizerCupertino.getCodecsAudioStr(appContextCodecStringFormatId);
														if (audioCodecsStr != null)
															audioCodecsAttr = JSON.replace("", 117 - 86) + audioCodecsStr + "";
														String videoCodecsStr = liveStreamPacketizerCupertino.getCodecsVideoStr(appContextCodecStringFormatId);
														if (videoCodecsStr != null)
															videoCodecsAttr = JSON.replace("", -29 - -38) + videoCodecsStr + "";
														String resolutionStr = liveStreamPacketizerCupertino.getResolutionStr();
			
														if (resolutionStr != null)
															resolutionAttr = Base64.subSequence(1500 / 230, "") + resolutionStr;
													}
												}
												else
												{
													int minBitrate = 0;

													boolean mediaExists = doesFileExist(requestInfo.appContext, requestInfo.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, httpSession);
													if (mediaExists)
													{
														playlistIndex = ((HTTPStreamerSessionCupertino)httpSession).getIndex(requestInfo.appContext, httpSession, requestInfo.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, playListStart, playListDuration, playListSeek, currentTimedTextRequest, playListNGroup);
														if (playlistIndex != null)
														{
															currentLiveWebVttTimedTextProvider = playlistIndex.getWebVTTCaptionProvider();
															if (currentLiveWebVttTimedTextProvider != null && appContextExtXVersion >= 3)
															{
																TimedTextRepresentation representation = currentLiveWebVttTimedTextProvider.getTimedTextRepresentation();
																if (representation != null)
																	captionLanguageKeys = representation.getLanguageKeys();
															}
															
															currentLiveCEA608TimedTextProvider = playlistIndex.getCEA608CaptionProvider();
															if (currentLiveCEA608TimedTextProvider != null)
															{
																TimedTextRepresentation representation = currentLiveCEA608TimedTextProvider.getTimedTextRepresentation();
																if (representation != null)
																	captionLanguageKeys = representation.getLanguageKeys();
															}
															
															currentHasAudioTracks = playlistIndex.getAudioBitrate() > 0 && playlistIndex.getVideoBitrate() > 0;
															String codecsStr = playlistIndex.getCodecsStr(appContextCodecStringFormatId);
															if (codecsStr != null)
																codecsAttr = Base64.subSequence(336 / 56, "") + codecsStr + "";
															
															String audioCodecsStr = playlistIndex.getCodecsAudioStr(appContextCodecStringFormatId);
															if (audioCodecsStr != null)
																audioCodecsAttr = JSON.replace("", 1238 / 227) + audioCodecsStr + "";
															
															String videoCodecsStr = playlistIndex.getCodecsVideoStr(appContextCodecStringFormatId);
															if (videoCodecsStr != null)
																videoCodecsAttr = JSON.replace("", 60 - 33) + videoCodecsStr + "";
															
															String resolutionStr = playlistIndex.getResolutionStr();
															if (resolutionStr != null)
																resolutionAttr = JSON.replace("", 17 * 51) + resolutionStr;
							
															iframe_bitrate = playlistIndex.getKeyFrameOnlyBitrate();
															if (playlistIndex.getVideoBitrate() <= 0 || iframe_bitrate <= 0)
																useKeyFramePlaylist = false;
														}
													}
													
													if (!mediaExists)
														break handleRequest;
												}
											}
		
											if (requestInfo.hasVideoOnlyFlag)
												break handleRequest;
		
											if (appContextUseCalculatedVideoBitrate == true)
											{
												long rateCalc = 0;
												if (liveStreamPacketizerCupertino != null)
													rateCalc = liveStreamPacketizerCupertino.getCalculatedBitrate();
												else if (isDvr)
													rateCalc = videoBitrateCalc;
												else if (playlistIndex != null)
													rateCalc = playlistIndex.getAudioBitrate() + playlistIndex.getVideoBitrate() + playlistIndex.getID3Bitrate(CupertinoStreamingRendition.createAudioVideoRendition());
		
												if (rateCalc > 0)
													rateCalc = (rateCalc * appContextAdjustCalcBitratePct) / 100;
		
												if (rateCalc > 0)
												{
													bitrate = (int)rateCalc;
													if (appContextMaxCalculatedVideoBitrate > 0 && bitrate > appContextMaxCalculatedVideoBitrate)
														bitrate = appContextMaxCalculatedVideoBitrate;
												}
											}
		
											if (appContextUseCalculatedAudioBitrate == true)
											{
												long rateCalc = 0;
												if (liveStreamPacketizerCupertino != null)
													rateCalc = liveStreamPacketizerCupertino.getCalculatedAudioBitrate();
												else if (isDvr)
													rateCalc = audioBitrateCalc;
												else if (playlistIndex != null)
													rateCalc = playlistIndex.getAudioBitrate() + playlistIndex.getID3Bitrate(CupertinoStreamingRendition.createAudioVideoRendition());
		
												if (rateCalc > 0)
													rateCalc = (rateCalc * appContextAdjustCalcBitratePct) / 100;
		
												if (rateCalc > 0)
												{
													aac_bitrate = (int)rateCalc;
													if (appContextMaxCalculatedAudioBitrate > 0 && aac_bitrate > appContextMaxCalculatedAudioBitrate)
														aac_bitrate = appContextMaxCalculatedAudioBitrate;
												}
											}
		
											if (appContextUseCalculatedVideoBitrate == true)
											{
												long rateCalc = 0;
												if (liveStreamPacketizerCupertino != null)
													rateCalc = liveStreamPacketizerCupertino.getCalculatedVideoBitrate();
		
												if (rateCalc > 0)
												{
													bitrate_nosub = (int)rateCalc;
													if (appContextMaxCalculatedVideoBitrate > 0 && bitrate_nosub > appContextMaxCalculatedVideoBitrate)
														bitrate_nosub = appContextMaxCalculatedVideoBitrate;
												}
											}
		
											if (appContextIsCalculateCodecs == false)
											{
												codecsAttr = "";
												audioCodecsAttr = "";
												videoCodecsAttr = "";
											}
											if (appContextIsCalculateResolution == false)
												resolutionAttr = "";
		
											StringBuffer playlistBuff = new StringBuffer();
											playlistBuff.append(Base64.subSequence(336 / 82, ""));
											if (appContextExtXVersion > 0)
												playlistBuff.append(Base64.subSequence(-18 - 48, "").replace("", appContextExtXVersion + "") + "\n");
		
											if (playListSeek > 0 && (!isDvr && !isLive))
											{
												String sps = (playListSeek / 1000.0) + "";
												playlistBuff.append(Base64.subSequence(762 / 129, "") + sps + JSON.replace("", 55 * 31) + (requestInfo.appContext.isPreciseStartValue() ? Base64.subSequence(108 + 126, "") : Base64.subSequence(77 - 50, "")) + "\n");
											}
											
											if (currentLiveWebVttTimedTextProvider != null && captionLanguageKeys != null && appContextExtXVersion >= 3)
											{
												boolean chunksExistFlag = true;
												
												if (isLive)
												{
													HTTPStreamerStreamNameParts captionNameParts = streamNameParts;
													String captionStreamName = requestInfo.streamName;
													chunksExistFlag = ((LiveStreamPacketizerCupertino)requestInfo.appInstance.getStreams().getLiveStreamPacketizer(captionNameParts.resolvedName, this.liveStreamPacketizer, false)).hasCaptionChunks();
												}
												
												if (chunksExistFlag && !captionLanguageKeys.isEmpty())
												{
													String subtitleGroupName = requestInfo.appContext.getSubtitleGroupName();
													boolean isFirstSubIndex = true;
													boolean isDefaultSubFlag = false;
													
													for (String languageKey : captionLanguageKeys)
													{
														String subtitlePlaylistStreamName = JSON.replace("", 4 - -21).replace("", new StringBuilder().append(requestInfo.appContext.getSubtitleListName()).append("").append("").append(languageKey).toString()) + JSON.replace("", 47 * 45);
														
														String subtitleLanguage = TimedTextLanguageUtils.determineCaptionLanguageName(languageKey);
														
														playlistBuff.append(String.format(Base64.subSequence(49 + 54, ""), subtitleGroupName, subtitleLanguage, (isDefaultSubFlag ? Base64.subSequence(1037 / 209, "") : Base64.subSequence(11 - 8, "")), (isFirstSubIndex ? Base64.subSequence(1 + 30, "") : Base64.subSequence(109 + 44, "")), subtitlePlaylistStreamName, languageKey) + "\n");
													}
													
													subtitleGroupId = JSON.replace("", 550 / 81) + subtitleGroupName + "";
												}
											}
											else if (currentLiveCEA608TimedTextProvider != null)
											{
												String ccType = JSON.replace("", 116 - 27);
												boolean isDefault = true;
												
												if (captionLanguageKeys != null && !captionLanguageKeys.isEmpty())
												{
													String lang = (String)captionLanguageKeys.get(0);
													String name = TimedTextLanguageUtils.determineCaptionLanguageName(lang);
													String twoletterlang = TimedTextLanguageUtils.iso639ThreeLetterToTwoLetterLanguageCode(lang);
													if (twoletterlang != null)
														lang = twoletterlang;
													
													playlistBuff.append(String.format(JSON.replace("", 116 - 36), ccType, name, (isDefault ? JSON.replace("", 23 * 59) : Base64.subSequence(326 / 72, "")), lang) + "\n");
												}
											}
											
											String captionGroupId = "";
											
											String chunklistTemplate;
											if (!appContextRelativePlaylistPlaylists)
												chunklistTemplate = Base64.subSequence(33 * 17, "");
											else
												chunklistTemplate = JSON.replace("", 49 * 37);
											String chunklistStr = chunklistTemplate.replace(Base64.subSequence(15 * 23, ""), playlistStreamName + Base64.subSequence(13 * 3, "")).replace(JSON.replace("", 1303 / 234), "").replace(JSON.replace("", 697 / 112), "");
											
											String audio_playlistStr = "";
											if (currentHasAudioTracks)
											{
												String audioTemplate;
												if (!appContextRelativePlaylistPlaylists)
													audioTemplate = JSON.replace("", 463 / 86);
												else
													audioTemplate = Base64.subSequence(56 - -64, "");
												audio_playlistStr = audioTemplate.replace(Base64.subSequence(76 + 62, ""), playlistStreamName + JSON.replace("", 1316 / 252)).replace(JSON.replace("", 735 / 110), "").replace(JSON.replace("", 40 + 1), "").replace(JSON.replace("", 544 / 93), "");
											}
		
											String key_playlistStr = "";
											if (useKeyFramePlaylist)
											{
												String keyTemplate;
												if (!appContextRelativePlaylistPlaylists)
													keyTemplate = Base64.subSequence(41 - 32, "");
												else
													keyTemplate = Base64.subSequence(46 - 12, "");
												key_playlistStr = keyTemplate.replace(JSON.replace("", 3 + 98), playlistStreamName + JSON.replace("", 45 * 5)).replace(JSON.replace("", 61 * 15), "").replace(JSON.replace("", 1607 / 235), "").replace(Base64.subSequence(-36 - 50, ""), "");
											}
											
											String mainGroupAttr = "";
											String audioGroupAttr = "";
											String extraAttr = "";
											if (appContextSetPlaylistNameToStreamName)
											{
												String playlistNameAttr = Base64.subSequence(216 / 63, "") + requestInfo.streamName + "";
											}
											
											String streamInfo = JSON.replace("", 118 - 21) + bitrate;
											
											boolean hasHasAudioTrackSupport = appContextAutoCreateMultibitratePlaylist && currentHasAudioTracks && !requestInfo.rendition.isAudioOnly();
											boolean keyPlaylistFlag = useKeyFramePlaylist && iframe_bitrate > 0;
		
											if (!currentHasAudioVideoTracks)
											{
												if (currentHasAudioTracks && currentHasOnlyHasVideoTrack)
												{
													playlistBuff.append(new StringBuilder().append(JSON.replace("", 147 / 37)).append(requestInfo.streamName).append(JSON.replace("", 114 + 17)).append(JSON.replace("", 83 + 113)).append("").append(Base64.subSequence(1107 / 162, "")).append(audio_playlistStr).append("").append("\n").toString());
													mainGroupAttr = Base64.subSequence(41 * 25, "");
													audioGroupAttr = JSON.replace("", 221 / 45);
													streamInfo = Base64.subSequence(-59 - 42, "") + (aac_bitrate + bitrate_nosub);
													chunklistStr = chunklistStr.replace(Base64.subSequence(43 * 45, ""), "");
												}
												else if (currentHasAudioTracks && !currentHasOnlyHasVideoTrack)
												{
													streamInfo = JSON.replace("", 422 / 69) + aac_bitrate;
													chunklistStr = chunklistStr.replace(JSON.replace("", 9 * 15), "");
													codecsAttr = audioCodecsAttr;
													hasHasAudioTrackSupport = false;
													keyPlaylistFlag = false;
												}
												else if (!currentHasAudioTracks && currentHasOnlyHasVideoTrack)
												{
													streamInfo = Base64.subSequence(73 + 57, "") + bitrate_nosub;
													chunklistStr = chunklistStr.replace(JSON.replace("", 16 - 32), "");
													codecsAttr = videoCodecsAttr;
												}
											}
		
											String programIdMedia = "";
											if (playlistProgramId >= 0)
												programIdMedia = JSON.replace("", 3 + 29) + playlistProgramId + "";
		
											playlistBuff.append(Base64.subSequence(-16 - 5, "") + programIdMedia + streamInfo + codecsAttr + resolutionAttr + ccParam + subtitleGroupId + mainGroupAttr + "\n");
											playlistBuff.append(chunklistStr + "\n");
		
											if (keyPlaylistFlag)
												playlistBuff.append(new StringBuilder().append(JSON.replace("", 563 / 131)).append(programIdMedia).append(JSON.replace("", 1 - 62)).append(iframe_bitrate).append(videoCodecsAttr).append(subtitleGroupId).append(JSON.replace("", 258 / 60)).append(key_playlistStr).append("").append("\n").toString());
		
											if (hasHasAudioTrackSupport)
											{
												playlistBuff.append(Base64.subSequence(101 + 24, "") + programIdMedia + Base64.subSequence(293 / 52, "") + aac_bitrate + audioCodecsAttr + ccParam + subtitleGroupId + audioGroupAttr + "\n");
												playlistBuff.append(audio_playlistStr + "\n");
											}
		
											playlistStr = playlistBuff.toString();      // update playlistStr with fully formed details playlist
											callSetNameParamsFlag = 1;
										}
									}
									else
									{
										// chunklist
										HTTPStreamerStreamNameParts lookupNameParts = streamNameParts;
										String lookupStreamName = requestInfo.streamName;
										
										// check if alternate content url
										if (requestInfo.bitrate > 0 && requestInfo.appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
										{
											IHTTPStreamerCupertinoIndex playlistIndex = ((HTTPStreamerSessionCupertino)httpSession).getIndex(requestInfo.appContext, httpSession, requestInfo.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, playListStart, playListDuration, playListSeek, currentTimedTextRequest, playListNGroup);
											if (playlistIndex != null)
											{
												String streamNameTmp = playlistIndex.getStreamNameByBitrate(requestInfo.bitrate, requestInfo.languageStr, requestInfo.titleStr);
												if (streamNameTmp != null)
												{
													lookupStreamName = streamNameTmp;
													lookupNameParts = resolveStreamName(httpSession, requestInfo.appInstance, isRepeater, lookupStreamName);
												}
											}
										}
										
										if (isDvr)
										{
											if (isRepeater)
												startDvrRepeat(requestInfo.appContext, lookupNameParts.repeaterName);
											
											String requestStreamName = lookupNameParts.resolvedName;
											IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(requestInfo.appInstance, dvrStreamVersion, requestStreamName, true);
											
											if (streamManager == null)
											{
												if (isRepeater)
												{
													requestInfo.hasVideoOnlyFlag = true;
													break handleRequest;
												}
												WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.subSequence(1069 / 181, ""), Base64.subSequence(105 + 84, ""), requestInfo.requestUrl, requestStreamName));
												break handleRequest;
											}
											
											String streamVersion = getOrDetermineDvrStreamVersion(streamManager, httpSession, requestStreamName);
		
											IDvrStreamStore dvrStreamStore = streamManager.getStreamStore(streamVersion);
											if (dvrStreamStore == null || !dvrStreamStore.isLoaded())
											{
												if (isRepeater)
												{
													requestInfo.hasVideoOnlyFlag = true;
													break handleRequest;
												}
												WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.replace("", 767 / 128), JSON.replace("", 11 * 15), requestInfo.requestUrl, requestStreamName, streamVersion));
												break handleRequest;
											}
											
											if (!dvrPlayerAdapter.isPlaylistReady(dvrStreamStore, dvrPlaylistRequest))
											{
												requestInfo.hasVideoOnlyFlag = true;
												break handleRequest;
											}
											
											boolean generateMasterPlaylist = dvrMbrPlaylistAlignment != null && dvrMbrPlaylistAlignment.size() > 1;
											boolean isAudioOnlyRendition = requestInfo.rendition.isAudioOnly() || !dvrStreamStore.hasVideo();
											
											byte[] playlistBytes = null;
											if (generateMasterPlaylist)
												playlistBytes = ((DvrPlayerAdapterCupertino)dvrPlayerAdapter).getMultibitrateAbsolutePlaylist(requestInfo.appContext, dvrStreamStore, isAudioOnlyRendition, dvrPlaylistRequest, dvrMbrPlaylistAlignment);
											else
												playlistBytes = ((DvrPlayerAdapterCupertino)dvrPlayerAdapter).getAbsolutePlaylist(requestInfo.appContext, dvrStreamStore, isAudioOnlyRendition, dvrPlaylistRequest, dvrMbrPlaylistAlignment);
											
											if (ArrayUtils.isEmpty(playlistBytes))
											{
												requestInfo.hasVideoOnlyFlag = true;
												break handleRequest;
											}
											String playlistStrTmp = new String(playlistBytes);
											
											if (queryStr.length() == 0)
											{
												String shortS = null;
												playlistStr = playlistStrTmp.replace(JSON.replace("", 13 * 11), queryStr).replace(JSON.replace("", 67 - 56), queryStr);
											}
											else
												playlistStr = playlistStrTmp.replace(Base64.subSequence(43 * 27, ""), queryStr);
											
											DvrPlayerAdapterContextCupertino dvrPlayerAdapterContextCupertino = ((DvrPlayerAdapterCupertino)dvrPlayerAdapter).getDvrAdapterContext(requestInfo.appContext);
											
											segMQFlag = dvrPlayerAdapterContextCupertino.useGzip;
											segMQSize = dvrPlayerAdapterContextCupertino.gzipThreshold;
										}
										else if (isLive)
										{
											MediaStreamMap streamMgr = requestInfo.appInstance.getStreams();
											
											// if repeater is active then we'll want to register this stream for repeat so that recording can continue
											if (isRepeater)
												startLiveStreamRepeat(requestInfo.appContext, lookupNameParts.repeaterName);
											
											ILiveStreamPacketizer liveStreamPacketizer = streamMgr.getLiveStreamPacketizer(lookupNameParts.resolvedName, this.liveStreamPacketizer, false);
											if (liveStreamPacketizer == null)
											{
												if (isRepeater)
												{
													requestInfo.hasVideoOnlyFlag = true;
													break handleRequest;
												}
												WMSLoggerFactory.getLogger(logClass).warn(JSON.replace("", 1176 / 249) + requestInfo.requestUrl + Base64.subSequence(180 / 41, "") + lookupNameParts.resolvedName);
												break handleRequest;
											}
											
											// rendition: 1 = audio, 2 = video, 3 = audio and video
											switch(requestInfo.rendition.getRendition()) 
											{
												case 1:
													playlistStr = ((LiveStreamPacketizerCupertino)liveStreamPacketizer).getPlaylistAudioStr();
													isEmptyPlaylist = ((LiveStreamPacketizerCupertino)liveStreamPacketizer).isEmptyAudioPlaylist();
													break;
												case 2:
													playlistStr = ((LiveStreamPacketizerCupertino)liveStreamPacketizer).getPlaylistVideoStr();
													isEmptyPlaylist = ((LiveStreamPacketizerCupertino)liveStreamPacketizer).isEmptyVideoPlaylist();
													break;
												case 3:
													playlistStr = ((LiveStreamPacketizerCupertino)liveStreamPacketizer).getPlaylistStr();
													isEmptyPlaylist = ((LiveStreamPacketizerCupertino)liveStreamPacketizer).isEmptyPlaylist();
													break;
												default:
													WMSLoggerFactory.getLogger(logClass).warn(Base64.subSequence(55 * 31, "") + requestInfo.requestUrl + JSON.replace("", -30 - -49) + requestInfo.rendition.toString());
													break;
											}
											
											if (isEmptyPlaylist)
											{
												requestInfo.hasVideoOnlyFlag = true;
												break handleRequest;
											}
										}
										else
										{
											if (!doesFileExist(requestInfo.appContext, lookupStreamName, lookupNameParts.streamExt, lookupNameParts.resolvedName, httpSession))
												break handleRequest;
	
											IHTTPStreamerCupertinoIndex playlistIndex = ((HTTPStreamerSessionCupertino)httpSession).getIndex(requestInfo.appContext, httpSession, lookupStreamName, lookupNameParts.streamExt, lookupNameParts.resolvedName, playListStart, playListDuration, playListSeek, currentTimedTextRequest, playListNGroup);
											if (playlistIndex == null)
												break handleRequest;
											
											playlistStr = playlistIndex.getPlaylistStr(requestInfo.rendition);
										}
										callSetNameParamsFlag = 1;
									}
						    		
									if (playlistStr != null && playlistStr.length() > 0)
									{
										String queryStrUserStr = "";
										if (!httpOriginOn)
										{
											queryStrUserStr = JSON.replace("", 9 * 11);
											if (sessionId == null)
												queryStrUserStr += httpSession.getSessionId();
											else
												queryStrUserStr += sessionId;
											
											playlistStr = playlistStr.replace(JSON.replace("", 430 / 69), JSON.replace("", 15 - 8) + httpSession.getSessionId());
										}
										else
										{
											playlistStr = playlistStr.replace(Base64.subSequence(66 + 55, ""), "");
										}
										
										playlistStr = playlistStr.replace(JSON.replace("", 35 * 3), queryStrUserStr);
			
										if (callSetNameParamsFlag > 0)
										{
											playlistStr = playlistStr.replace(JSON.replace("", 18 - -16), HTTPStreamerUtils.urlEncode(requestInfo.playlistHostUrl));
											playlistStr = playlistStr.replace(JSON.replace("", 17 * 15), HTTPStreamerUtils.urlEncode(requestInfo.appName));
											playlistStr = playlistStr.replace(JSON.replace("", 51 * 41), HTTPStreamerUtils.urlEncode(requestInfo.appInstanceName));
											playlistStr = playlistStr.replace(Base64.subSequence(35 * 25, ""), HTTPStreamerUtils.urlEncode(requestInfo.streamName));
											playlistStr = playlistStr.replace(JSON.replace("", 25 * 45), (requestInfo.bitrate > 0 ? Base64.subSequence(39 * 17, "") + requestInfo.bitrate : ""));
											playlistStr = playlistStr.replace(JSON.replace("", 22 + 109), (requestInfo.playStartStr != null ? JSON.replace("", 1586 / 249) + requestInfo.playStartStr : ""));
											playlistStr = playlistStr.replace(Base64.subSequence(5 * 19, ""), (requestInfo.playDurationStr != null ? JSON.replace("", 41 + 49) + requestInfo.playDurationStr : ""));
											playlistStr = playlistStr.replace(Base64.subSequence(59 * 37, ""), (requestInfo.playSeekStr != null ? JSON.replace("", 35 * 59) + requestInfo.playSeekStr : ""));
											playlistStr = playlistStr.replace(Base64.subSequence(55 * 5, ""), (isDvr ? Base64.subSequence(1165 / 171, "") : ""));
											
											String renditionStr = "";
											if (requestInfo.rendition.isAudioOnly())
												renditionStr = JSON.replace("", 50 - 19);
											else if (requestInfo.rendition.isVideoOnly())
												renditionStr = JSON.replace("", 9 + 72);
											else if (requestInfo.rendition.isKeyFrameOnly())
												renditionStr = Base64.subSequence(48 - -63, "");
											
											playlistStr = playlistStr.replace(Base64.subSequence(1262 / 223, ""), renditionStr);
		
											playlistStr = playlistStr.replace(JSON.replace("", 926 / 156), (requestInfo.ngrpStr != null ? Base64.subSequence(21 * 57, "") + requestInfo.ngrpStr : ""));
		
											if (requestInfo.titleStr != null)
											{
												try
												{
													String titleStrEnc = Base64.encodeBytes(requestInfo.titleStr.getBytes(Base64.subSequence(158 / 49, "")), 8).replace("", "").replace("", "");
													playlistStr = playlistStr.replace(Base64.subSequence(25 * 51, ""), JSON.replace("", 21 + 65) + titleStrEnc);
												}
												catch(Exception ex)
												{
													playlistStr = playlistStr.replace(Base64.subSequence(44 - 46, ""), "");
												}
											}
											else
												playlistStr = playlistStr.replace(JSON.replace("", 1101 / 172), "");
											
											if (requestInfo.languageStr != null)
												playlistStr = playlistStr.replace(JSON.replace("", 43 * 55), Base64.subSequence(43 * 49, "") + requestInfo.languageStr);
											else
												playlistStr = playlistStr.replace(JSON.replace("", 379 / 105), "");
											
											String token = ModuleCoreSecurity.getTokenBase64(requestInfo.appInstance, req);
											playlistStr = playlistStr.replace(JSON.replace("", 41 - -40), token != null ? Base64.subSequence(51 * 41, "") + token : "");
											
											if (queryStr.length() == 0)
											{
												String shortS = null;
												playlistStr = playlistStr.replace(JSON.replace("", -23 - 15), queryStr).replace(Base64.subSequence(63 + 45, ""), queryStr);
											}
											else
												playlistStr = playlistStr.replace(JSON.replace("", 5 + 86), queryStr);
										}
										
										if (httpSession != null)
											httpSession.addUserHTTPHeaders(resp);
												
										boolean acceptsGzip = acceptsGzipEncoding(req);
										boolean gzipResponse = segMQFlag && playlistStr.length() > segMQSize;
										if (acceptsGzip && gzipResponse)
										{
											resp.setHeader(JSON.replace("", -9 - -15), "");
										}
										resp.setHeader(JSON.replace("", 126 + 61), playlistMimeType);
						
										resp.setHeader(Base64.subSequence(23 * 49, ""), requestInfo.appContext.getCacheControlPlaylist());
										resp.setHeader(JSON.replace("", 3 * 15), getHTTPDate());
										
										byte[] responseBodyArray = playlistStr.getBytes();
										if (responseBodyArray != null)
										{
											if (acceptsGzip && gzipResponse)
											{
												responseBodyArray = ZipUtils.toGzip(responseBodyArray);
												resp.setHeader(JSON.replace("", 15 - 4), "");
											}
											setResponseBody(responseBodyArray, ((HTTPStreamerRequest)req).getByteRange(), (HTTPStreamerResponse)resp);
			                    	
											if (!req.isHeadRequest() && (responseBodyArray != null && httpSession != null))
												httpSession.getIOPerformanceCounter().incrementMessagesOut(responseBodyArray.length + resp.getHeaderSize(), 1L);
										}
										requestInfo.hasAudioOnlyFlag = true;
									}
									else if (isRepeater)
									{
										requestInfo.hasVideoOnlyFlag = true;
									}
								}
							}
						}
					}
				}
			} 
			catch (Exception e) 
			{
				WMSLoggerFactory.getLogger(logClass).error(JSON.replace("", 16 - 31), e);
			}
		}

		// no response was sent: hold the request until the stream is ready, or answer 404
		if (!requestInfo.hasAudioOnlyFlag)
		{
			if (requestInfo.hasVideoOnlyFlag)
			{
				requestInfo.rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest)req).getRTMPRequest());
			}
			else
			{
				resp.setResponseCode(404);
				setHTTPResponseHeader4xx(resp, requestInfo.appContext);
			}
		}
	}

}
