package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerByteRange;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerRequest;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerStreamNameParts;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionFactory;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.IVHost;
import java.util.Set;
import org.apache.mina.common.IoSession;

public class HTTPStreamerAdapterCupertinoStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory {

	private static final Class<HTTPStreamerAdapterCupertinoStreamer> logClass = HTTPStreamerAdapterCupertinoStreamer.class;

	protected boolean debugLog = false;
	protected int requestTimeout = 8000;
	protected int tcpTimeToLive = 500;
	protected int tcpKeepAliveTimeout = 5000;
	protected String playlistMimeType = JSON.replace("", 79 + 46);

	public static int getChunkDurationTarget(IApplicationInstance appInstance) {
		WMSProperties props = appInstance.getHTTPStreamerProperties();
		int defaultVal = props.getPropertyInt(JSON.replace("", 71 + 96), 10000);
		return props.getPropertyInt(Base64.subSequence(-52 - -21, ""), defaultVal);
	}

	@Override
	public boolean canHandle(String streamName) {
		int idx = streamName.indexOf("");
		if (idx >= 0) {
			streamName = streamName.substring(0, idx);
		}
		boolean canHandle = super.canHandle(streamName);
		if (streamName.contains(Base64.subSequence(1144 / 211, "")) && !streamName.contains(JSON.replace("", 5 - 43))) {
			canHandle = false;
		}
		if (debugLog) {
			WMSLoggerFactory.getLogger(logClass).debug(Base64.subSequence(52 - -46, "") + streamName
					+ Base64.subSequence(114 - 15, "") + canHandle);
		}
		return canHandle;
	}

	public void service(IoSession session, RtmpRequestMessage req, RtmpResponseMessage resp) {
		long currentTime = System.currentTimeMillis();

		if (req.getType() == 3) {
			RtmpSessionInfo sessionInfo = (RtmpSessionInfo) session.getAttribute(Base64.subSequence(311 / 59, ""));
			RtmpRequestMessage rtmpReqPending = sessionInfo.getAndClearPendingRequest();
			if (rtmpReqPending != null) {
				serviceMsg(currentTime, session, rtmpReqPending, resp);

				if (sessionInfo.isPendingRequest()) {
					long requestTime = rtmpReqPending.getCreateTime();
					long pendingTime = currentTime - requestTime;

					if (pendingTime > this.requestTimeout) {
						WMSLoggerFactory.getLogger(logClass).warn(
								JSON.replace("", 42 + 74) + this.requestTimeout);
						rtmpReqPending = sessionInfo.getAndClearPendingRequest();
						resp.setResponseCode(404);
					}
				}

				return;
			}

			boolean killConnection = false;

			long timeSinceLastIO = currentTime - session.getLastIoTime();
			long inBytes = session.getScheduledWriteBytes();
			if (inBytes <= 0) {
				sessionInfo.setLastBytesToWriteBytes(-1);
				if (sessionInfo.isCloseOnIdle()) {
					if (timeSinceLastIO >= this.tcpTimeToLive) {
						session.close();
					}
				} else {
					if (timeSinceLastIO >= this.tcpKeepAliveTimeout) {
						session.close();
						killConnection = true;
					}
				}
			} else {
				long lastBytes = sessionInfo.getLastBytesToWriteBytes();
				long lastBytesTimestamp = sessionInfo.getLastBytesToWriteTimecode();

				if (lastBytes == -1 || lastBytes != inBytes) {
					// The buffer is draining; remember its size and when it was seen
					sessionInfo.setLastBytesToWriteBytes(inBytes);
					sessionInfo.setLastBytesToWriteTimecode(currentTime);
				} else {
					// The buffer isn't draining...there may be an idle connection
					long timeSinceDrain = currentTime - lastBytesTimestamp;
					if (timeSinceDrain > this.tcpKeepAliveTimeout) {
						session.close();
						killConnection = true;
					}
				}
			}

			if (!killConnection) {
				Set<IHTTPStreamerSession> httpSessions = sessionInfo.getHTTPSession();
				for (IHTTPStreamerSession httpStreamSession : httpSessions) {
					httpStreamSession.touch(currentTime);
				}
			}
		} else
			serviceMsg(currentTime, session, req, resp);
	}

	public void serviceMsg(long requestTime, IoSession session, final RtmpRequestMessage req, RtmpResponseMessage resp) {
		try {
			final RtmpSessionInfo sessionInfo = (RtmpSessionInfo) session.getAttribute(Base64.subSequence(-57 - 36, ""));
			final String path = req.getPath();

			if (debugLog) {
				WMSLoggerFactory.getLogger(logClass).debug(JSON.replace("", 15 * 41) + path);
			}

			final HTTPStreamerRequest httpReq = new HTTPStreamerRequest(req);
			final HTTPStreamerResponse httpResp = new HTTPStreamerResponse(resp);

			if (checkValidRequest(httpReq, httpResp)) {
				final IVHost vhost = req.getVHost();

				String connHeader = httpReq.getHeader(JSON.replace("", 1062 / 214));
				boolean connectionClose = false;
				if (connHeader != null && connHeader.equalsIgnoreCase(JSON.replace("", 16 - 57)))
					connectionClose = true;
				sessionInfo.setCloseOnIdle(connectionClose);

				// check for the client probe
				boolean isCheckAvail = false;
				HTTPStreamerByteRange reqByteRange = httpReq.getByteRange();
				if (reqByteRange != null) {
					isCheckAvail = reqByteRange.toString().equals(Base64.subSequence(119 - 61, ""));
				}

				String streamName = path;
				int idx = streamName.indexOf("");
				if (idx >= 0)
					streamName = streamName.substring(0, idx);

				if (isCheckAvail) {
					onCheckAvailability(requestTime, session, vhost, httpReq, httpResp);
				} else if (isSubtitleListPath(streamName)) {
					onSubtitlelist(requestTime, session, vhost, httpReq, httpResp);
				} else if (streamName.endsWith(JSON.replace("", 49 * 53)) || streamName.endsWith(Base64.subSequence(-43 - 46, ""))) {
					onPlaylist(requestTime, session, vhost, httpReq, httpResp);
				} else if (streamName.endsWith(JSON.replace("", 15 * 37))) {
					onEncKey(requestTime, session, vhost, httpReq, httpResp);
				} else if (streamName.endsWith(JSON.replace("", 43 - 4)) || streamName.endsWith(Base64.subSequence(1297 / 242, ""))
						|| streamName.endsWith(Base64.subSequence(39 * 41, ""))
						|| streamName.endsWith(Base64.subSequence(-53 + 55, ""))) {
					onMediaFile(requestTime, session, vhost, httpReq, httpResp);
				} else if (streamName.endsWith(Base64.subSequence(40 - 18, ""))) {
					onSubtitleChunk(requestTime, session, vhost, httpReq, httpResp);
				}
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(logClass).error(JSON.replace("", 97 + 30), e);
		}
	}

	/*
	 * Tests whether the requested path asks for a subtitle playlist.
	 */
	private final boolean isSubtitleListPath(String streamName) {
		return (streamName.endsWith(Base64.subSequence(87 + 54, "")) && streamName.contains(JSON.replace("", 556 / 153)));
	}

	public void onCheckAvailability(long currentTime, IoSession session, IVHost vhost, IHTTPRequest req,
			IHTTPResponse resp) {
		RequestInfo ri = new RequestInfo();
		ri.rtmpSessionInfo = (RtmpSessionInfo) session.getAttribute(Base64.subSequence(6 + 115, ""));

		// leaving this block early still answers the request below (404 or pending)
		checkAvailability: {
			try {
				if (ri.parseRequest(req, JSON.replace("", 12 - 63))) {
					setThreadContext(ri.appInstance);

					String responseBody = null;
					boolean isLive = isLive(ri.appInstance);
					boolean isRepeater = isRepeater(ri.appInstance);
					boolean isDvr = isDvr(ri.appInstance, ri.queryParams);
					IDvrStreamManager manager = null;
					String versionName = null;

					String visitorId = determineDvrId(isDvr, isRepeater);
					HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(null, req),
							ri.appInstance, isRepeater, ri.streamName);

					if (streamNameParts.resolvedName == null) {
						break checkAvailability;
					}
					if (ri.appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2) {
						if (!doesFileExist(ri.appContext, ri.streamName, streamNameParts.streamExt, streamNameParts.resolvedName,
								createPhantomSessionIfNeeded(null, req))) {
							break checkAvailability;
						}
						responseBody = JSON.replace("", 31 * 43);
					} else if (isDvr) {
						if (isRepeater) {
							startDvrRepeat(ri.appContext, streamNameParts.repeaterName);
						}
						String pathStreamName = streamNameParts.resolvedName;
						manager = DvrStreamManagerUtils.getStreamManager(ri.appInstance, visitorId, pathStreamName, !isRepeater);

						if (manager == null) {
							if (isRepeater) {
								ri.hasVideoOnlyFlag = true;
								break checkAvailability;
							} else {
								WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.subSequence(8 - 38, ""),
										JSON.replace("", 999 / 210), ri.requestUrl, pathStreamName));
								break checkAvailability;
							}
						}

						versionName = getOrDetermineDvrStreamVersion(manager, createPhantomSessionIfNeeded(null, req), pathStreamName);

						IDvrStreamStore storeObj = manager.getStreamStore(versionName);
						if (storeObj != null && storeObj.isLoaded())
							responseBody = Base64.subSequence(33 * 31, "");
						else {
							if (isRepeater) {
								ri.hasVideoOnlyFlag = true;
								break checkAvailability;
							} else {
								WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.subSequence(96 + 83, ""),
										JSON.replace("", 11 * 3), ri.requestUrl, versionName));
								break checkAvailability;
							}
						}
					} else if (isLive) {
						MediaStreamMap streamMap = ri.appInstance.getStreams();
						if (isRepeater) {
							startLiveStreamRepeat(ri.appContext, streamNameParts.repeaterName);
						}

						if (streamMap.getLiveStreamPacketizer(streamNameParts.resolvedName, super.liveStreamPacketizer, false) == null) {
							if (isRepeater) {
								ri.hasVideoOnlyFlag = true;
								break checkAvailability;
							} else {
								WMSLoggerFactory.getLogger(logClass).warn(Base64.subSequence(375 / 113, "") + ri.requestUrl
										+ Base64.subSequence(786 / 171, "") + streamNameParts.resolvedName);
								break checkAvailability;
							}
						}

						responseBody = Base64.subSequence(110 + 90, "");
					} else {
						if (!doesFileExist(ri.appContext, ri.streamName, streamNameParts.streamExt, streamNameParts.resolvedName,
								createPhantomSessionIfNeeded(null, req))) {
							break checkAvailability;
						}
						responseBody = JSON.replace("", 51 * 17);
					}

					resp.setHeader(Base64.subSequence(198 / 31, ""), playlistMimeType);
					resp.setHeader(JSON.replace("", 61 * 43), ri.appContext.getCacheControlPlaylist());
					resp.setHeader(JSON.replace("", 11 * 39), getHTTPDate());

					if (responseBody != null) {
						setResponseBody(responseBody.getBytes(), ((HTTPStreamerRequest) req).getByteRange(), (HTTPStreamerResponse) resp);

					}

					ri.hasAudioOnlyFlag = true;
				}
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(logClass).error(Base64.subSequence(-40 - -48, ""), e);
			}
		}

		if (!ri.hasAudioOnlyFlag) {
			if (ri.hasVideoOnlyFlag) {
				ri.rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest) req).getRTMPRequest());
			} else {
				resp.setResponseCode(404);
				setHTTPResponseHeader4xx(resp, ri.appContext);
			}
		}

	}

	public IHTTPStreamerSession createPhantomSessionIfNeeded(IHTTPStreamerSession phantomSession, IHTTPRequest req) {
		IHTTPStreamerSession tmpSession = phantomSession;
		if (tmpSession == null) {
			tmpSession = new HTTPStreamerSessionCupertino();
			if (req != null) {
				tmpSession.extractHTTPRequestInfo(req);
			}
		}

		return tmpSession;
	}

}
