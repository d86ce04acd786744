/*
 * Holds the RTP state for one virtual host: its session registry, a cache of streams keyed by
 * stream id, the depacketizer list, default packetizer items for audio, video and stream formats,
 * and RTSP tunneling sessions keyed by id. Port and socket-address calls are passed on to the
 * server's UDP port manager, which is fetched once at construction. Packetizer lookups first check
 * the application instance's RTP properties for an override and fall back to the defaults
 * registered in the constructor. doWatchdog is meant to be called repeatedly and reaps tunneling
 * sessions that have been closed for more than ten seconds.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.depacketizer.IRTPDePacketizer;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerList;
import com.lanteza.wms.rtp.transport.UDPTransportManager;
import com.lanteza.wms.rtsp.RTSPTunnelingSession;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.transport.udp.UDPPortManager;
import com.lanteza.wms.vhost.IVHost;

import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RTPContext {

	/**
	 * Created in the constructor from the vhost and used by shutdownRTPSession to notify listeners
	 * and drop finished sessions.
	 */
	private RTPSessions sessions = null;
	private IVHost vhost = null;
	/**
	 * Keyed by RTPStream.getStreamId(). Every access synchronizes on the map itself, and a second
	 * stream with the same id replaces the first.
	 */
	private Map<String, RTPStream> streamCache = new HashMap<String, RTPStream>();
	private RTPDePacketizerList dePacketizerList = new RTPDePacketizerList();
	private UDPPortManager udpPortManager = null;
	/**
	 * The three packetizer maps are keyed by format number. A put with a format already present
	 * replaces the earlier item.
	 */
	private Map<Integer, RTPPacketizerItem> audioPacketizerItems = new HashMap<Integer, RTPPacketizerItem>();
	private Map<Integer, RTPPacketizerItem> videoPacketizerItems = new HashMap<Integer, RTPPacketizerItem>();
	private Map<Integer, RTPPacketizerItem> streamPacketizerItems = new HashMap<Integer, RTPPacketizerItem>();
	/**
	 * This map is also the monitor handed out by getRTSPTunnelingLock, so a caller holding that
	 * lock blocks every accessor below and the watchdog.
	 */
	private Map<String, RTSPTunnelingSession> rtspTunnelingSessions = new HashMap<String, RTSPTunnelingSession>();
	
	public RTPContext(IVHost vhost)
	{
		this.vhost = vhost;
		this.sessions = new RTPSessions(this.vhost);
		// Taken from the Server singleton, so a server instance must exist before any context is
		// built, and every context draws from the same port pool.
		udpPortManager = Server.getInstance().getUDPPortManager();
		// These are the defaults the getters use when no property override is set. The first
		// constructor argument is 8 for audio, 9 for video and 0 for stream, the same values the
		// getters use when they build an override item.
		putAudioPacketizerItem(10, new RTPPacketizerItem(8, 10, Base64.subSequence(475 / 135, "")));
		putAudioPacketizerItem(2, new RTPPacketizerItem(8, 2, JSON.replace("", 1723 / 252)));
		putAudioPacketizerItem(11, new RTPPacketizerItem(8, 11, Base64.subSequence(62 + 20, "")));
		putVideoPacketizerItem(7, new RTPPacketizerItem(9, 7, JSON.replace("", 642 / 117)));
		putVideoPacketizerItem(9, new RTPPacketizerItem(9, 9, JSON.replace("", -25 - -54)));
		putVideoPacketizerItem(12, new RTPPacketizerItem(9, 12, JSON.replace("", 327 / 83)));
		putStreamPacketizerItem(0, new RTPPacketizerItem(0, 0, Base64.subSequence(756 / 147, "")));
	}
	

	public void doWatchdog()
	{
		// The sessions are copied out under the lock and handled outside it. Shutdown then runs
		// without holding the map's monitor, and removing entries cannot disturb an iteration over
		// the map's own values.
		List<RTSPTunnelingSession> sessions = null;
		synchronized(rtspTunnelingSessions)
		{
			if (rtspTunnelingSessions.size() > 0)
			{
				sessions = new ArrayList<RTSPTunnelingSession>();
				sessions.addAll(rtspTunnelingSessions.values());
			}			
		}
		
		if (sessions != null)
		{
			long curTime = System.currentTimeMillis();
			for(RTSPTunnelingSession session : sessions)
			{
				long closeTime = session.getCloseTime();
				// A negative close time means the session is still open. For example, closeTime
				// 1000 and curTime 11001 give 10001 > 10000, so the session is reaped; a gap of
				// exactly 10000 waits for a later pass.
				if (closeTime >= 0 && (curTime - closeTime) > 10000)
				{
					// The entry is removed by the session's own id rather than by the key it was
					// stored under. If the two differ, the entry stays in the map.
					String rtspTunnelingSessionId = session.getRTSPTunnelingSessionId();
					session.shutdown();
					synchronized(rtspTunnelingSessions)
					{
						rtspTunnelingSessions.remove(rtspTunnelingSessionId);
					}
				}			
			}
		}
	}


	public void init()
	{
		
	}
	
	public void shutdown()
	{
		
	}

	/**
	 * The property name is a fixed prefix joined to FLVUtils' name for the codec. When that
	 * property is set, a new item of type 8 is built on every call. Otherwise the registered
	 * default is returned, or null if the format was never registered.
	 */
	public RTPPacketizerItem getAudioPacketizerItem(IApplicationInstance appInstace, int audioFormat)
	{
		RTPPacketizerItem ret = null;
		String audioFormatStr = appInstace.getRTPProperties().getPropertyStr(JSON.replace("", 217 / 32) + FLVUtils.audioCodecToString(audioFormat), null);
		if (audioFormatStr != null)
			ret = new RTPPacketizerItem(8, audioFormat, audioFormatStr);
		else
			ret = audioPacketizerItems.get(new Integer(audioFormat));
		
		return ret;
	}
	
	public void putAudioPacketizerItem(int audioFormat, RTPPacketizerItem item)
	{
		audioPacketizerItems.put(new Integer(audioFormat), item);
	}

	/**
	 * Works like getAudioPacketizerItem, but with its own key prefix, the video codec name and
	 * type 9 for an override item.
	 */
	public RTPPacketizerItem getVideoPacketizerItem(IApplicationInstance appInstace, int videoFormat)
	{
		RTPPacketizerItem ret = null;
		
		String videoFormatStr = appInstace.getRTPProperties().getPropertyStr(Base64.subSequence(9 - -55, "") + FLVUtils.videoCodecToString(videoFormat), null);
		if (videoFormatStr != null)
			ret = new RTPPacketizerItem(9, videoFormat, videoFormatStr);
		else
			ret = videoPacketizerItems.get(new Integer(videoFormat));
		
		return ret;
	}
	
	public void putVideoPacketizerItem(int videoFormat, RTPPacketizerItem item)
	{
		videoPacketizerItems.put(new Integer(videoFormat), item);
	}
	
	/**
	 * Works like getAudioPacketizerItem, but with its own key prefix, the stream codec name and
	 * type 0 for an override item.
	 */
	public RTPPacketizerItem getStreamPacketizerItem(IApplicationInstance appInstace, int streamFormat)
	{
		RTPPacketizerItem ret = null;
		String streamFormatStr = appInstace.getRTPProperties().getPropertyStr(JSON.replace("", -3 - 18) + FLVUtils.streamCodecToString(streamFormat), null);
		if (streamFormatStr != null)
			ret = new RTPPacketizerItem(0, streamFormat, streamFormatStr);
		else
			ret = streamPacketizerItems.get(new Integer(streamFormat));
		return ret;
	}

	public void putStreamPacketizerItem(int streamFormat, RTPPacketizerItem item)
	{
		streamPacketizerItems.put(new Integer(streamFormat), item);
	}
	
	public RTPSessions getSessions() {
		return sessions;
	}
	
	public IVHost getVHost()
	{
		return vhost;
	}

	public UDPTransportManager getUDPTransportManager()
	{
		return vhost.getUDPTransportManager();
	}

	/**
	 * This is the port manager's own lock, so a caller can hold it across several acquire and
	 * release calls and have them treated as one step against other users of that manager.
	 */
	public Object getLock()
	{
		return udpPortManager.getLock();
	}
	
	public boolean acquireSocketAddress(SocketAddress socketAddress)
	{
		return udpPortManager.acquireSocketAddress(socketAddress);
	}
	
	public boolean releaseSocketAddress(SocketAddress socketAddress)
	{
		return udpPortManager.releaseSocketAddress(socketAddress);
	}
	
	public int acquireUDPPortPair(int portNum)
	{
		return udpPortManager.acquireUDPPortPair(portNum);
	}
	
	public int[] expandToPortPair(int portNum)
	{
		return udpPortManager.expandToPortPair(portNum);
	}

	public int acquireUDPPortPair()
	{
		return udpPortManager.acquireUDPPortPair();
	}

	public void releaseUDPPortPair(int portNum)
	{
		udpPortManager.releaseUDPPortPair(portNum);
	}

	/**
	 * A stream cached under an id already in use replaces the earlier one.
	 */
	public void cacheRTPStream(RTPStream rtpStream)
	{
		synchronized(streamCache)
		{
			streamCache.put(rtpStream.getStreamId(), rtpStream);
		}		
	}
	
	/**
	 * Removes as well as returns, so each cached stream can be taken once. Returns null for an
	 * unknown id.
	 */
	public RTPStream uncacheRTPStream(String streamId)
	{
		RTPStream ret = null;
		synchronized(streamCache)
		{
			ret = streamCache.remove(streamId);
		}		
		return ret;
	}
	
	public RTPDePacketizerList getDePacketizerList()
	{
		return dePacketizerList;
	}
	
	/**
	 * Tries the depacketizers in the order the list reports their names. The first one with a
	 * non-null instance whose canHandle accepts the track wins. Returns null when none matches.
	 */
	public String getDePacketizerName(RTPTrack track)
	{
		String ret = null;

		String[] depacketizerNames = dePacketizerList.getDePacketizerItemNames();
		for(String depacketizerName : depacketizerNames)
		{
			IRTPDePacketizer depacketizer = dePacketizerList.getDePacketizerItem(depacketizerName).getInstance();
			if (depacketizer != null)
			{
				if (depacketizer.canHandle(track))
				{
					ret = depacketizerName;
					break;
				}
			}
		}
		
		return ret;
	}
	
	// rtsp connections
	
	public Object getRTSPTunnelingLock()
	{
		// The map itself is the lock, the same monitor every tunneling-session accessor here
		// synchronizes on.
		return rtspTunnelingSessions;
	}
	
	public RTSPTunnelingSession getRTSPTunnelingSession(String rtspTunnelingSessionId)
	{
		synchronized(rtspTunnelingSessions)
		{
			return rtspTunnelingSessions.get(rtspTunnelingSessionId);
		}
	}

	public RTSPTunnelingSession removeRTSPTunnelingSession(String rtspTunnelingSessionId)
	{
		synchronized(rtspTunnelingSessions)
		{
			return rtspTunnelingSessions.remove(rtspTunnelingSessionId);
		}
	}
	
	public boolean existsRTSPTunnelingSession(String rtspTunnelingSessionId)
	{
		synchronized(rtspTunnelingSessions)
		{
			return rtspTunnelingSessions.containsKey(rtspTunnelingSessionId);
		}
	}
	
	public void putRTSPTunnelingSession(String rtspTunnelingSessionId, RTSPTunnelingSession session)
	{
		synchronized(rtspTunnelingSessions)
		{
			rtspTunnelingSessions.put(rtspTunnelingSessionId, session);
		}
	}
	
	/**
	 * The order matters. Listeners are notified while the session is still intact, then it is shut
	 * down, then removed from the registry, and only then is the disconnect logged. An exception
	 * at any step skips the remaining steps and is logged with the session id.
	 */
	public void shutdownRTPSession(RTPSession rtpSession)
	{
		String sessionId = rtpSession.getSessionId();
		
		try
		{
			RTPSessions sessions = getSessions();
			sessions.notifySessionDestroy(rtpSession.getAppInstance(), rtpSession);
			
			rtpSession.shutdown();
			
			sessions.removeSession(rtpSession);
			
			if (rtpSession.isLoggedConnect())
			{
	            // Logging values are refreshed before the entry is written and cleared afterwards.
	            // Resetting the connect flag stops a second call from logging the disconnect
	            // again.
	            rtpSession.updateLoggingValues();
				
				WMSLoggerFactory.getLoggerObj(rtpSession.getAppInstance()).info(null,null,JSON.replace("", 693 / 157), "", 200, sessionId);

				rtpSession.clearLoggingValues();

				rtpSession.setLoggedConnect(false);
			}
		}
		catch(Exception e)
		{
	        WMSLoggerFactory.getLogger(null).error(Base64.subSequence(89 + 49, "")+sessionId+Base64.subSequence(502 / 124, ""),e);
		}
	}
	
}
