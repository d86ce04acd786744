package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.dvr.DvrStreamManagerBase;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.model.HTTPSessionGetResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerRequest;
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
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.vhost.IVHost;

import java.io.OutputStream;
import java.math.BigInteger;
import java.util.List;
import org.apache.mina.common.IoSession;

public class HTTPStreamerAdapterCupertinoStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory
{
	private static final Class<HTTPStreamerAdapterCupertinoStreamer> logClass = HTTPStreamerAdapterCupertinoStreamer.class;

	protected String keyMimeType = Base64.subSequence(510 / 103, "");
	protected String playStartQueryParameter = Base64.subSequence(43 - -17, "");
	protected String dvrPlaylistStartQueryParameter = Base64.subSequence(16 - -33, "");		//does not have to match playStartQueryParameter.  They are evaluated in an "OR" conditions.
	protected String playDurationQueryParameter = JSON.replace("", 52 - 17);
	protected String playSeekQueryParameter = Base64.subSequence(7 + 21, "");
	protected String dvrPlaylistDurationQueryParameter = JSON.replace("", 50 - 63);	//does not have to match playDurationQueryParameter.  They are evaluated in an "OR" conditions.
	protected String ngrpQueryParameter = Base64.subSequence(43 * 43, "");

	public void onEncKey(long lastHTTPOriginLicenseCheck, IoSession ioSession, IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse)
	{
		RequestInfo info = new RequestInfo();
		info.rtmpSessionInfo = (RtmpSessionInfo)ioSession.getAttribute(JSON.replace("", 49 * 29));

		new HTTPStreamerCupertinoRequestContext();

		// every exit that has not handled the request falls through to the not-found handling below
		requestHandling:
		try
		{
			if (!info.parseRequest(httpRequest, Base64.subSequence(31 + 57, "")))
				break requestHandling;

			setThreadContext(info.appInstance);

			if (!info.appContext.isEnableOnEncKey())
			{
				WMSLoggerFactory.getLogger(logClass).warn(Base64.subSequence(43 * 19, "") + info.requestUrl + Base64.subSequence(50 + 81, ""));

				httpResponse.setResponseCode(403);
				setHTTPResponseHeader4xx(httpResponse, info.appContext);
				info.hasAudioOnlyFlag = true;
				return;
			}

			//which repeater, live or vod?
			String lookupKey = getStreamDomainStr(info.appInstance, info.streamName);
			boolean isLiveStream = isLive(info.appInstance);
			boolean isRepeater = isRepeater(info.appInstance);
			boolean dvrRequest = applyDvrPlaylistSettings(info.appInstance, info.queryParams, info);
			String dvrId = determineDvrId(dvrRequest, isRepeater);
			TimedTextRequest timedTextRequest = buildCaptionRequest(info);

			String sessionId = parseSessionId(info.requestUrl);

			boolean isHTTPOriginOn = info.appContext.isHTTPOriginOn();

			if (isHTTPOriginOn)
			{
				if (super.lastHTTPOriginLicenseCheck < 0 || lastHTTPOriginLicenseCheck-super.lastHTTPOriginLicenseCheck > 5000)
				{
					super.lastHTTPOriginLicenseCheck = lastHTTPOriginLicenseCheck;

					try
					{
						String key = (String)MediaStreamBase.sinfo.get("");
						BigInteger bigInteger = (BigInteger)MediaStreamBase.sinfo.get("");
						String date = RTMPRequestAdapter.fS(bigInteger.toByteArray(), key);

						if (date.indexOf(JSON.replace("", 47 * 23)+RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0 &&
								date.indexOf(""+(String)MediaStreamBase.sinfo.get(Base64.subSequence(3 * 11, ""))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
							throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
					}
					catch (Exception e)
					{
						throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
					}
				}
			}

			HTTPSessionGetResponse session = getOrCreateSession(httpRequest, this, info.appContext, sessionId, lookupKey, isHTTPOriginOn, dvrRequest, lastHTTPOriginLicenseCheck);
			IHTTPStreamerSession httpStreamerSession = session.httpStreamerSession;
			boolean sessionWasJustCreated = session.didCreate;

			//resolve the stream name and get the index
			//parse file name into name and extension
			HTTPStreamerStreamNameParts nameParts = resolveStreamName(createPhantomSessionIfNeeded(httpStreamerSession, httpRequest), info.appInstance, isRepeater, info.streamName);
			if(nameParts.resolvedName == null){
				break requestHandling; // Stream not found
			}

			// a newly created session takes the resolved stream name
			if (sessionWasJustCreated)
			{
				httpStreamerSession.setStreamExt(nameParts.streamExt);
				httpStreamerSession.setStreamName(nameParts.resolvedName);
			}

			boolean isSessionValidated = false;
			boolean isSessionActive = false;

			/******* BEGIN - User Session Validation *******/

			if (httpStreamerSession != null)
			{
				HTTPStreamerSessionValid sessionValid = markSessionValid(info.appInstance, nameParts.resolvedName, nameParts.streamExt, info.queryStr, JSON.replace("", 57 * 59), httpStreamerSession, httpRequest.getRemoteAddr(), lastHTTPOriginLicenseCheck, dvrRequest, isLiveStream);
				isSessionValidated = sessionValid.isValidated;
				isSessionActive = sessionValid.isActive;

				httpStreamerSession.addHTTPSessionToTCPSession(info.rtmpSessionInfo, info.appContext);
			}

			/******* END - User Session Validation *******/

			if (httpStreamerSession == null)
				break requestHandling;

			if (!isSessionValidated )
			{
				WMSLoggerFactory.getLogger(logClass).warn(Base64.subSequence(-45 - -60, "") + info.requestUrl + Base64.subSequence(349 / 89, ""));

				httpResponse.setResponseCode(403);
				setHTTPResponseHeader4xx(httpResponse, info.appContext);
				info.hasAudioOnlyFlag = true;
				return;
			}
			if (!isSessionActive )
			{
				httpResponse.setResponseCode(403);
				setHTTPResponseHeader4xx(httpResponse, info.appContext);
				info.hasAudioOnlyFlag = true;
				return;
			}

			IHTTPStreamerCupertinoIndex cupertinoIndex = null;
			CupertinoEncInfo cupertinoEncInfo = null;

			long playStart = httpStreamerSession == null ? 0 : httpStreamerSession.getPlayStart();
			long playDuration = httpStreamerSession == null ? -1 : httpStreamerSession.getPlayDuration();
			long playSeek = httpStreamerSession == null ? 0 : httpStreamerSession.getPlaySeek();
			String ngrp = httpStreamerSession == null ? null : httpStreamerSession.getVODTranscodeNGRP();

			{
				String tmpNGRP = info.queryParams.get(ngrpQueryParameter);
				if (tmpNGRP != null)
					ngrp = tmpNGRP;
			}

			{
				String s = info.queryParams.get(playStartQueryParameter);
				//if playStartQueryParameter is not found, check for default parameter according to dvrRequest
				if (s == null && dvrRequest)
					s = info.queryParams.get(dvrPlaylistStartQueryParameter);
				if (s != null)
				{
					try
					{
						playStart = Long.parseLong(s);
					}
					catch (Exception e)
					{}
				}
			}

			{
				String s = info.queryParams.get(playDurationQueryParameter);
				//if playDurationQueryParameter is not found, check for default parameter according to dvrRequest
				if (s == null && dvrRequest)
					s = info.queryParams.get(dvrPlaylistDurationQueryParameter);
				if (s != null)
				{
					try
					{
						playDuration = Long.parseLong(s);
					}
					catch (Exception e)
					{}
				}
			}

			{
				String s = info.queryParams.get(playSeekQueryParameter);
				if (s != null)
				{
					try
					{
						playSeek = Long.parseLong(s);
					}
					catch (Exception e)
					{}
				}
			}

			String oldStreamName = info.streamName;

			//if a specific bitrate was requested then check the index file to see if it is available there
			if (info.bitrate > 0 && info.appInstance.getMediaReaderContentType(nameParts.streamExt) == 2)
			{
				////look for a Cupertino index file for a var bitrate file
				cupertinoIndex = ((HTTPStreamerSessionCupertino)httpStreamerSession).getIndex(info.appContext, httpStreamerSession, info.streamName, nameParts.streamExt, nameParts.resolvedName, playStart, playDuration, playSeek, timedTextRequest, ngrp);
				if (cupertinoIndex != null)
				{
					if (httpStreamerSession != null)
					{
						httpStreamerSession.addStreamDomainStrs(cupertinoIndex.getStreamNamesRaw());
						if (isRepeater && !dvrRequest)
							httpStreamerSession.lockRepeaterStreams(cupertinoIndex.getStreamNames(), super.liveStreamPacketizer, super.liveStreamRepeater, info.appContext.getStreamTypeStr());
						else if (dvrRequest && isRepeater)
							httpStreamerSession.lockRepeaterStreams(cupertinoIndex.getStreamNames(), super.dvrPacketizer, super.dvrRepeater, info.appContext.getStreamTypeStr());
					}

					String indexStreamName = cupertinoIndex.getStreamNameByBitrate(info.bitrate, info.languageStr, info.titleStr);
					if (indexStreamName != null)
					{
						oldStreamName = indexStreamName;
						nameParts = resolveStreamName( httpStreamerSession, info.appInstance, isRepeater, oldStreamName);
					}
				}
			}

			if (dvrRequest) // if a DVR archive
			{
				String tmpStreamName = nameParts.resolvedName;
				String streamVersion = null;
				IDvrStreamManager mgr = DvrStreamManagerUtils.getStreamManager(info.appInstance, dvrId, tmpStreamName, true);
				if (mgr == null)
				{
					WMSLoggerFactory.getLogger(logClass).warn(Base64.subSequence(2 - 50, "") + info.requestUrl + Base64.subSequence(57 * 27, "") + tmpStreamName);
					break requestHandling;
				}

				streamVersion = getOrDetermineDvrStreamVersion(mgr, httpStreamerSession, tmpStreamName);

				if (mgr.getStreamStore(streamVersion) == null)
				{
					WMSLoggerFactory.getLogger(logClass).warn(Base64.subSequence(606 / 117, "") + info.requestUrl + JSON.replace("", 29 * 17) + tmpStreamName + "" + streamVersion);
					break requestHandling;
				}

				if (mgr instanceof DvrStreamManagerBase)
				{
					List<IDvrEncryptionInfo> list = ((DvrStreamManagerBase)mgr).getCurrentEncryptions();
					if (list.isEmpty())
						break requestHandling;

					for(IDvrEncryptionInfo encInfo : list)
					{
						if (encInfo instanceof CupertinoEncInfo)
						{
							cupertinoEncInfo = (CupertinoEncInfo)encInfo;
							break;
						}
					}
				}
				if (cupertinoEncInfo == null)
					break requestHandling;
			}
			else if (isLiveStream) // if a live stream
			{
				ILiveStreamPacketizer packetizerCupertino = info.appInstance.getStreams().getLiveStreamPacketizer(nameParts.resolvedName, super.liveStreamPacketizer, false);
				if (packetizerCupertino == null)
				{
					WMSLoggerFactory.getLogger(logClass).warn(JSON.replace("", 1 + 13) + info.requestUrl + Base64.subSequence(25 * 33, "") + super.liveStreamPacketizer);
					break requestHandling;
				}

				cupertinoEncInfo = ((LiveStreamPacketizerCupertino)packetizerCupertino).getEncryptionInfo();
			}
			else // if a vod stream
			{
				cupertinoIndex = httpStreamerSession == null ? null : ((HTTPStreamerSessionCupertino)httpStreamerSession).getIndex(info.appContext, httpStreamerSession, oldStreamName, nameParts.streamExt, nameParts.resolvedName, playStart, playDuration, playSeek, timedTextRequest, ngrp);
				if(null == cupertinoIndex){
					break requestHandling; // Stream not found
				}

				cupertinoEncInfo = cupertinoIndex.getEncInfo();
			}

			//without internal encryption info there is no key to serve
			if (cupertinoEncInfo == null || !cupertinoEncInfo.isInternal())
				break requestHandling;

			// NOTE:  if the previous section didn't have exit points then the key is available
			info.appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyRequest((HTTPStreamerSessionCupertino)httpStreamerSession, httpRequest, httpResponse);

			if (!httpStreamerSession.isAcceptSession())
			{
				WMSLoggerFactory.getLogger(logClass).warn(JSON.replace("", 35 * 7) + info.requestUrl + Base64.subSequence(77 + 25, ""));
				httpResponse.setResponseCode(403);
				setHTTPResponseHeader4xx(httpResponse, info.appContext);
				info.hasAudioOnlyFlag = true;
				return;
			}

			if (httpStreamerSession.isRedirectSession())
			{
				WMSLoggerFactory.getLogger(logClass).info(Base64.subSequence(16 + 93, "") + info.requestUrl + Base64.subSequence(53 * 25, "") + httpStreamerSession.getSessionId() + JSON.replace("", 5 + 74) + httpStreamerSession.getRedirectSessionURL());
				httpStreamerSession.doSessionRedirect(httpResponse);
				info.hasAudioOnlyFlag = true;
				return;
			}

			byte[] bytes = cupertinoEncInfo.getEncKeyBytes();
			if (bytes != null)
			{
				info.appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyData((HTTPStreamerSessionCupertino)httpStreamerSession, httpRequest, httpResponse, bytes);

				if (httpStreamerSession != null)
					httpStreamerSession.addUserHTTPHeaders(httpResponse);

				httpResponse.setHeader(JSON.replace("", 21 * 35), keyMimeType);
				httpResponse.setHeader(JSON.replace("", 1426 / 222), info.appContext.getCacheControlEncKey());
				httpResponse.setHeader(JSON.replace("", 21 * 5), getHTTPDate());
				OutputStream outputStream = httpResponse.getOutputStream();
				outputStream.write(bytes);

				if (bytes !=null && httpStreamerSession != null)
					httpStreamerSession.getIOPerformanceCounter().incrementMessagesOut(bytes.length + httpResponse.getHeaderSize(), 1);
				
				info.hasAudioOnlyFlag = true;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.subSequence(45 * 45, ""), e);
		}

		if (!info.hasAudioOnlyFlag)
		{
			if (info.hasVideoOnlyFlag)
				info.rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest) httpRequest).getRTMPRequest());
			else
			{
				httpResponse.setResponseCode(404);
				setHTTPResponseHeader4xx(httpResponse, info.appContext);
			}
		}
	}
}
