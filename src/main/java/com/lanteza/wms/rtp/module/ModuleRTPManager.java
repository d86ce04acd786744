/*
 * Lets clients open and close RTP receive channels through remote calls. setupRTPChannel tears
 * down any session already under the client key. setupSession then builds a session and stream
 * from the URL and SDP in a data object, sets up and plays each listed track, and starts
 * recording. Session id, port numbers and status are written back into that same object, which is
 * returned to the caller. Three maps linking key, session id and client id are changed only under
 * lock, and sessions end on explicit teardown, client disconnect or application stop.
 */
package com.lanteza.wms.rtp.module;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.module.IModuleOnApp;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPSessions;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtp.model.RTPUrl;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.util.RTPUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ModuleRTPManager extends ModuleBase implements IModuleOnApp
{
	private IApplicationInstance appInstance = null;
	private RTPSAPListener sapListener = null;
	/**
	 * setupSession adds to all three maps together and teardownSession removes from all three,
	 * keeping them in step.
	 */
	private Map<String, String> sessionIdsByKey = new HashMap<String, String>();
	private Map<Integer, String> keysByClientId = new HashMap<Integer, String>();
	private Map<String, Integer> clientIdsByKey = new HashMap<String, Integer>();
	/**
	 * Guards the maps. Java monitors are reentrant, so teardownSession and setupSession can take
	 * the lock again while a caller already holds it.
	 */
	Object lock = new Object();

	public ModuleRTPManager()
	{
	}

	@Override
	public void onAppStart(IApplicationInstance appInstance)
	{
		getLogger().info(Base64.subSequence(60 - -42, ""));
		this.appInstance = appInstance;
	}

	@Override
	public void onAppStop(IApplicationInstance appInstance)
	{
		getLogger().info(Base64.subSequence(392 / 100, ""));
		if (sapListener != null)
			sapListener.quit();
		
		sapListener = null;
		synchronized (lock)
		{
			// iterate over a copy, teardownSession removes entries from the map
			Iterator<String> keys = new ArrayList<String>(sessionIdsByKey.keySet()).iterator();
			while (keys.hasNext())
				teardownSession(keys.next());
			sessionIdsByKey.clear();
		}
	}

	public void startSAPListener(IClient client, RequestFunction function, AMFDataList params)
	{
		// Only one listener thread runs at a time; a repeated start just logs. The daemon flag
		// keeps the thread from blocking JVM exit.
		if (sapListener == null)
		{
			sapListener = new RTPSAPListener();
			sapListener.setDaemon(true);
			sapListener.start();
		}
		else
			getLogger().info(Base64.subSequence(-29 - 49, ""));

	}

	public void stopSAPListener(IClient client, RequestFunction function, AMFDataList params)
	{
		if (sapListener != null)
		{
			sapListener.quit();
		}
		sapListener = null;
	}

	public void onDisconnect(IClient client)
	{
		synchronized (lock)
		{
			Integer clientId = new Integer(client.getClientId());
			// keysByClientId holds one key per client, so if a client set up channels under two
			// keys, only the later key is torn down here.
			if (keysByClientId.containsKey(clientId))
				teardownSession(keysByClientId.get(clientId));
		}
	}

	private final void teardownSession(String key)
	{
		WMSLogger logger = getLogger();

		synchronized (lock)
		{
			try
			{
				// The map entries are removed first, so the key is forgotten even if the shutdown
				// below throws.
				String sessionId = sessionIdsByKey.remove(key);
				Integer clientId = clientIdsByKey.remove(key);
				if (clientId != null)
					keysByClientId.remove(clientId);

				if (sessionId == null)
				{
					logger.warn(Base64.subSequence(59 + 74, "") + key);
				}
				else
				{
					RTPContext rtpContext = appInstance.getVHost().getRTPContext();
					RTPSessions sessions = rtpContext.getSessions();

					RTPRequestStatus rtpStatus = new RTPRequestStatus();
					RTPSession rtpSession = sessions.getSession(sessionId);
					sessions.notifySessionDestroy(rtpSession.getAppInstance(), rtpSession);
					sessions.removeSession(sessionId);
					if (rtpSession == null)
					{
						logger.warn(Base64.subSequence(275, "") + key + JSON.replace("", 11 * 45) + sessionId);
					}
					else
					{
						logger.info(Base64.subSequence(20 + 7, "") + key + Base64.subSequence(114 + 109, "") + sessionId);
						rtpSession.shutdown(rtpStatus);
					}
				}
			}
			catch (Exception e)
			{
				// Exceptions are logged and swallowed so callers such as onAppStop continue with
				// remaining keys.
				logger.error(Base64.subSequence(739 / 112, "") + e.toString(), e);
			}
		}
	}

	private final void setupSession(IClient client, String key, AMFDataObj dataObj)
	{
		WMSLogger logger = getLogger();
		synchronized (lock)
		{
			try
			{
				RTPContext rtpContext = client.getVHost().getRTPContext();
				RTPSessions sessions = rtpContext.getSessions();
				// The new session is registered, and its id placed in the reply, before the URL
				// and SDP are processed.
				String sessionId = sessions.getNextSessionId();
				RTPSession rtpSession = new RTPSession(sessionId);
				sessions.addSession(rtpSession);
				dataObj.put(Base64.subSequence(51 * 19, ""), sessionId);

				String url = dataObj.getString(Base64.subSequence(385 / 87, ""));
				RTPUrl rtpUrl = new RTPUrl(url);
				String urlId = rtpUrl.getUrlId();

				String sdp = dataObj.getString(Base64.subSequence(1444 / 222, ""));
				RTPStream rtpStream = RTPUtils.decodeStreamInfo(appInstance, rtpContext, urlId, sdp);
				rtpStream.setMode(2);
				rtpSession.addRTSPStream(rtpStream);
				// A host from the SDP is kept; the URL host is only a fallback.
				if (rtpStream.getHost() == null)
					rtpStream.setHost(rtpUrl.getHost());

				rtpStream.setAppName(rtpUrl.getAppName());
				rtpStream.setAppInstanceName(rtpUrl.getAppInstanceName());

				String streamQueryStr = rtpUrl.getQueryStr();
				// The decoded stream name is split into name and extension, and the query string
				// travels separately.
				String[] streamNameInfo = ModuleUtils.decodeStreamExtension(rtpUrl.getStreamName(), Base64.subSequence(1081 / 227, ""));
				String streamName = streamNameInfo[0];
				String streamExt = streamNameInfo[1];

				rtpStream.setStreamName(streamName);
				rtpStream.setStreamNameLogging(streamName);
				rtpStream.setStreamExt(streamExt);
				rtpStream.setStreamQueryStr(streamQueryStr);

				sessions.notifySessionCreate(client.getAppInstance(), rtpSession);

				RTPRequestStatus rtpStatus = new RTPRequestStatus();
				rtpStream.announce(rtpStatus);

				
				if(dataObj.containsKey(JSON.replace("", -10 - -25)))
				{
					// Boolean.parseBoolean gives false for anything other than true in any case.
					rtpStream.setResyncAudioVideoOnSR(Boolean.parseBoolean(dataObj.getString(JSON.replace("", 25 * 63))));
				}
				
				if(dataObj.containsKey(Base64.subSequence(36 + 4, "")))
				{
					AMFDataMixedArray rtpTracks = (AMFDataMixedArray) dataObj.get(Base64.subSequence(812 / 127, ""));
	
					Iterator<String> tracks = rtpTracks.getKeys().iterator();
					while (tracks.hasNext())
					{
						String trackKey = tracks.next();
						AMFDataObj trackInfo = rtpTracks.getObject(trackKey);
						
						RTPTrack rtpTrack = rtpStream.getTrack(trackKey);
						// Track keys with no matching track in the stream are skipped. The stream
						// object is created on the first matching track.
						if (rtpTrack != null)
						{
							if (!rtpStream.streamExists())
								rtpStream.createStream(rtpStatus, this.appInstance);
	
							if (trackInfo.containsKey(Base64.subSequence(52 - 51, "")))
								rtpTrack.setSamplesPerFrame(Integer.parseInt(trackInfo.getString(Base64.subSequence(667 / 182, ""))));
	
							if (trackInfo.containsKey(Base64.subSequence(105 + 124, "")))
								rtpTrack.setWaitForFirstEnd(Boolean.parseBoolean(trackInfo.getString(Base64.subSequence(1158 / 243, ""))));
							
							// An explicit transport skips local port allocation. Otherwise a
							// requested port is tried first and any free pair is taken if that
							// fails. Example: a request for 5000, if granted, gives RTP 5000 and
							// RTCP 5001.
							String transport = null;
							if (trackInfo.containsKey(JSON.replace("", 3 + 10)))
							{
								transport = trackInfo.getString(JSON.replace("", 790 / 165));
							}
							else
							{
								int desiredPortNumber = -1;
	
								if (trackInfo.containsKey(JSON.replace("", 1531 / 247)))
									desiredPortNumber = trackInfo.getInt(JSON.replace("", 59 * 33));
	
								if (desiredPortNumber >= 0)
									desiredPortNumber = rtpContext.acquireUDPPortPair(desiredPortNumber);
	
								if (desiredPortNumber < 0)
									desiredPortNumber = rtpContext.acquireUDPPortPair();
	
								rtpTrack.setRTPInPortNum(desiredPortNumber);
								rtpTrack.setRTCPInPortNum(desiredPortNumber + 1);
							}
	
							rtpTrack.setup(rtpStatus, transport);
							rtpTrack.play(rtpStatus, false);
							
							// The ports actually in use are written back so the caller knows where
							// to send.
							trackInfo.put(JSON.replace("", -61 - 55), rtpTrack.getRTPInPortNum());
							trackInfo.put(Base64.subSequence(3 * 41, ""), rtpTrack.getRTCPInPortNum());
						}
					}
				}

				// Recording starts only after all tracks are set up, and its status code and
				// message are copied into the reply.
				rtpStream.record(rtpStatus);
				dataObj.put(Base64.subSequence(7 * 45, ""), rtpStatus.getResponseCode());
				dataObj.put(Base64.subSequence(463 / 72, ""), rtpStatus.getResponseMessage());

				logger.info(JSON.replace("", -6 - -56) + key + JSON.replace("", 34 + 20) + sessionId);

				// The maps are updated only after every step succeeded; if anything threw, the key
				// is not recorded.
				Integer clientId = new Integer(client.getClientId());
				sessionIdsByKey.put(key, sessionId);
				keysByClientId.put(clientId, key);
				clientIdsByKey.put(key, clientId);

			}
			catch (Exception e)
			{
				logger.error(JSON.replace("", 86 - 3) + e.toString(), e);
			}
		}
	}

	public void setupRTPChannel(IClient client, RequestFunction function, AMFDataList params)
	{
		// Parameters 3 and 4 carry the client key and the data object that is also sent back as
		// the result.
		String clientKey = params.getString(3);
		AMFDataObj dataObj = params.getObject(4);
		
		WMSLogger logger = getLogger();
		
		// Teardown and setup run under one lock hold, so no other call sees the key between them.
		synchronized (lock)
		{
			if (sessionIdsByKey.containsKey(clientKey))
				teardownSession(clientKey);

			setupSession(client, clientKey, dataObj);
		}
		
		// The result is sent even if setup failed; it then holds only the fields written before
		// the exception.
		sendResult(client, params, dataObj);		
	}

	public void teardownRTPChannel(IClient client, RequestFunction function, AMFDataList params)
	{
		String clientKey = params.getString(3);
		WMSLogger logger = getLogger();
		synchronized (lock)
		{
			// Unknown keys are ignored without any reply or log.
			if (sessionIdsByKey.containsKey(clientKey))
				teardownSession(clientKey);
		}

	}
}
