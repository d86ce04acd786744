/*
 * Keeps the state of one RTSP client session: its id, the RTP streams it owns, the virtual host
 * and application instance it is bound to, authentication handlers, redirect settings, packetizer
 * overrides and I/O counters. Streams live in a map keyed by stream id and also in a list in the
 * order they were added, so the most recent one can be found. setAppInstance registers the session
 * with the instance and arms shutdown. shutdown tears the session down once per arming: it
 * disconnects from the instance's connection counter under the vhost application write lock, then
 * shuts down every stream and unhooks the write listener. RTSP request events go out to registered
 * action listeners through a snapshot of the listener list, and session details are pushed to or
 * removed from the logger factory's global log values.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.IAuthenticateRTSP;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.rtsp.RTSPResponseMessages;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.IVHost;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.support.BaseIoSession;

public class RTPSession
{
	/**
	 * Values for lastAuthenticateMethod; the field starts at AUTHMETHOD_UNKNOWN (0) until a caller
	 * records which handler was used.
	 */
	public static final int AUTHMETHOD_UNKNOWN = 0;
	public static final int AUTHMETHOD_PLAY = 1;
	public static final int AUTHMETHOD_PUBLISH = 2;
	
	protected String sessionId = null;
	protected String rtspTunnelingSessionId = null;
	/**
	 * Holds the same RTPStream objects as streamsOrder; the map serves lookups by stream id, and
	 * the list keeps the order of addition so getRTSPStream() can return the newest stream.
	 */
	protected Map<String, RTPStream> streams = new HashMap<String, RTPStream>();
	protected List<RTPStream> streamsOrder = new ArrayList<RTPStream>(); 
	protected IVHost vhost = null;
	protected String userAgent = JSON.replace("", 25 * 17);
	protected String cookieStr = null;
	protected String ip = Base64.subSequence(18 - 51, "");
	/**
	 * Starts true, so a session counts as valid unless rejectSession or setSessionValid(false) is
	 * called.
	 */
	protected boolean isSessionValid = true;
	protected IAuthenticateRTSP authenticatePlayHandler = null;
	protected IAuthenticateRTSP authenticatePublishHandler = null;
	protected int lastAuthenticateMethod = AUTHMETHOD_UNKNOWN;
	protected IApplicationInstance appInstance = null;
	/**
	 * Guarded by lock. Non-null means teardown is still pending. shutdown clears it under the
	 * lock, so only one caller performs the teardown even when several threads call shutdown.
	 */
	protected IApplicationInstance appInstanceShutdown = null;
	protected boolean loggedConnect = false;
	protected WMSProperties properties = new WMSProperties();
	protected boolean isDescribe = false;
	protected boolean isAnnounce = false;
	/**
	 * Built with a back-reference to this session. shutdown unhooks it and sets it to null, so
	 * getRTPWriteListener returns null afterwards.
	 */
	protected RTPWriteListener rtpWriteListener = new RTPWriteListener(this);
	/**
	 * Wall-clock milliseconds, set once in the constructor.
	 */
	protected long timeCreated = -1;
	protected IOPerformanceCounter ioPerformanceCounter = new IOPerformanceCounter();
	/**
	 * Baseline snapshots for addIOPerformance and addIOPerformance2. There are two, so each method
	 * tracks its own previous reading without moving the other's.
	 */
	protected IOPerformanceCounter totalIOPerformanceLast = new IOPerformanceCounter();
	protected IOPerformanceCounter totalIOPerformance2Last = new IOPerformanceCounter();
	/**
	 * The holder handed to the application's connection counter when the session disconnects.
	 */
	protected ConnectionHolder connectionHolder = new ConnectionHolder(null);
	protected boolean isConnected = false;
	protected RTPIdleHandler idleHandler = null;
	protected String serverIp = null;
	protected int serverPort = 80;
	protected String uri = null;
	protected String referrer = null;
	protected String queryStr = null;
	protected List<IRTSPActionNotify> actionListeners = new ArrayList<IRTSPActionNotify>();
	protected ElapsedTimer elapsedTime = new ElapsedTimer();
	/**
	 * Stays -1 until setAppInstance copies the application's RTP idle frequency or
	 * setIdleFrequency is called.
	 */
	protected int idleFrequency = -1;
	protected boolean debugRTSPSession = false;
	/**
	 * Both range values use -1.0 to mean no value has been set.
	 */
	protected double rtspPlayRangeStart = -1.0;
	protected double rtspPlayRangeStop = -1.0;
 	protected boolean shutdownClient = false;
 	/**
 	 * Per-session packetizer overrides, created on first put. While a map is null, the matching
 	 * get method falls straight back to the RTPContext.
 	 */
 	protected Map<Integer, RTPPacketizerItem> audioPacketizers = null;
 	protected Map<Integer, RTPPacketizerItem> videoPacketizers = null;
 	protected Map<Integer, RTPPacketizerItem> streamPacketizers = null;
	protected boolean redirectSession = false;
	/**
	 * Used unchanged by redirectSession(String), which sets only the flag and URL.
	 */
	protected int redirectSessionCode = 302;
	protected String redirectSessionMessage = JSON.replace("", 493 / 112);
	protected String redirectSessionURL = null;
	/**
	 * Monitor for appInstanceShutdown only; other fields are read and written without it.
	 */
	protected Object lock = new Object();
	protected BaseIoSession ioSession = null;
	
	/**
	 * Records the creation time and sets connection type 1 on the holder before the holder is used
	 * by the connection counter.
	 */
	public RTPSession(String sessionId)
	{
		this.sessionId = sessionId;
		this.timeCreated = System.currentTimeMillis();
		this.connectionHolder.setConnectionType(1);
	}
	
	public void acceptSession()
	{
		isSessionValid = true;
	}
	
	public void rejectSession()
	{
		isSessionValid = false;
	}
	
	public String getSessionId()
	{
		return sessionId;
	}
	
	public void setSessionId(String sessionId)
	{
		this.sessionId = sessionId;
	}
	
	/**
	 * Sets the stream's back-reference, then adds it to both collections. If the id is already
	 * present, the map entry is replaced but the list still holds the earlier object as well.
	 */
	public void addRTSPStream(RTPStream rtspStream)
	{
		rtspStream.setSession(this);
		streams.put(rtspStream.getStreamId(), rtspStream);
		streamsOrder.add(rtspStream);
	}
	
	/**
	 * Returns null and leaves the list untouched when no stream has this id.
	 */
	public RTPStream removeRTSPStream(String streamId)
	{
		RTPStream rtspStream = streams.remove(streamId);
		if (rtspStream != null)
		{
			streamsOrder.remove(rtspStream);
		}
		return rtspStream;
	}
	
	public RTPStream getRTSPStream(String streamId)
	{
		return streams.get(streamId);
	}
	
	/**
	 * Returns the most recently added stream, or null when the session has none. The I/O
	 * accounting and logging methods rely on this.
	 */
	public RTPStream getRTSPStream()
	{
		RTPStream rtspStream = null;
		if (streamsOrder.size() > 0)
			rtspStream = streamsOrder.get(streamsOrder.size()-1);
		return rtspStream;
	}
	
	public IVHost getVHost()
	{
		return vhost;
	}

	public void setVHost(IVHost vhost)
	{
		this.vhost = vhost;
	}
	
	public String getUserAgent()
	{
		return userAgent;
	}

	public void setUserAgent(String userAgent)
	{
		this.userAgent = userAgent;
	}
	
	/**
	 * Forwards the touch to every stream in the map.
	 */
	public void touch()
	{
		for(RTPStream rtpStream : streams.values())
		{
			rtpStream.touch();
		}
	}	
	
	/**
	 * Convenience form that shuts down with a fresh RTPRequestStatus.
	 */
	public void shutdown()
	{
		RTPRequestStatus status = new RTPRequestStatus();
		shutdown(status);
	}
	
	public void shutdown(RTPRequestStatus status)
	{
		boolean doit = false;
		// Takes and clears the pending instance under the lock. A second call, or a call when no
		// non-null instance was ever set, finds null and does nothing.
		synchronized(lock)
		{
			if (appInstanceShutdown != null)
			{
				appInstanceShutdown = null;
				doit = true;
			}
		}
		
		if (doit)
		{
			// Leaves the connection counter only while the session is marked connected, then
			// clears the flag so the disconnect is not repeated.
			if (isConnected())
			{
				if (appInstance != null)
				{
				    byte[] encKey = disconnectFromInstance(appInstance);					
					// The key returned by the disconnect is checked against one rebuilt
					// independently from the same static data.
					if (encKey != null)
						verifyKey(encKey);
				}
				setConnected(false);
			}
			appInstance.removeRTPSession(this);
			
			// Each stream gets the same status object. An exception from one stream is logged and
			// the loop goes on, so the remaining streams are still shut down.
			for(RTPStream rtpStream : streams.values())
			{
				try
				{
					rtpStream.shutdown(status);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).error(JSON.replace("", 532 / 108), e);
				}
			}
			// Empties both collections together so the map and the ordered list stay in step.
			streams.clear();
			streamsOrder.clear();
			// The null check matters because the listener field is set to null at the end of the
			// first teardown.
			if (rtpWriteListener != null)
				rtpWriteListener.unhook();
			rtpWriteListener = null;
		}
	}
	
    /**
     * Copies ModuleConnect.lc, so the static array is never changed. It then XORs each byte j with
     * byte (j+11) mod n of the first mask taken from MediaStreamBase.sinfo, where n is the mask
     * length. For example, with a 4-byte mask, j=0 uses index 3 and j=1 uses index 0. The derived
     * key is passed to the connection counter and returned, even when the disconnect throws and
     * the exception is only logged.
     */
    private final byte[] disconnectFromInstance(IApplicationInstance appInstance)
    {
		byte[] encKey = null; 		
	    byte[] disconnectKey = new byte[ModuleConnect.lc.length];
	    System.arraycopy(ModuleConnect.lc, 0, disconnectKey, 0, ModuleConnect.lc.length);
	
	    byte[] firstMask = ((BigInteger)MediaStreamBase.sinfo.get(JSON.replace("", -46 - -38))).toByteArray();
	    for (int j = 0; j < disconnectKey.length; j++)
	    	disconnectKey[j] ^= firstMask[(j+11)%firstMask.length];
	
		IVHost instanceVHost = appInstance.getVHost();
		
		// The vhost's application write lock keeps the disconnect from running alongside other
		// holders of that lock. Unlocking in finally releases it even when disconnect throws.
		WMSReadWriteLock lock = instanceVHost.getApplicationLock();
		lock.writeLock().lock();
		try
		{
			appInstance.getConnectionCounter().disconnect(getConnectionHolder(), disconnectKey);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSession.class).error(Base64.subSequence(-55 - 47, ""), e);
		}
		finally
		{
			lock.writeLock().unlock();
		}
        
	    return disconnectKey;
    }
    
    /**
     * Rebuilds a key from ModuleConnect.lc by XORing byte j with byte (j+11) of the first mask and
     * byte (j+8) of the second, each index taken modulo that mask's length. For a 3-byte second
     * mask, j=0 uses index 2 and j=1 uses index 0. encKey must be at least as long as lc. On the
     * first byte that differs, the method logs both bytes and exits the whole JVM with status 1.
     */
    private final void verifyKey(byte encKey[])
    {
	    byte[] checkKey = new byte[ModuleConnect.lc.length];
	    System.arraycopy(ModuleConnect.lc, 0, checkKey, 0, ModuleConnect.lc.length);
	    BigInteger firstMask = (BigInteger)MediaStreamBase.sinfo.get(JSON.replace("", -61 - 33));
	    BigInteger secondMask = (BigInteger)MediaStreamBase.sinfo.get(Base64.subSequence(19 * 25, ""));
	    byte[] firstMaskBytes = firstMask.toByteArray();
	    byte[] secondMaskBytes = secondMask.toByteArray();        
		for (int j = 0; j < ModuleConnect.lc.length; j++)
	    {
			checkKey[j] ^= firstMaskBytes[(j+11)%firstMaskBytes.length];
			checkKey[j] ^= secondMaskBytes[(j+8)%secondMaskBytes.length];
			if (encKey[j] != checkKey[j])
			{
				WMSLoggerFactory.getLogger(null).error(JSON.replace("", 54 - 49) + encKey[j] + "" + checkKey[j]);
				System.exit(1);
			}
	    }
    }
	
	public boolean isSessionValid()
	{
		return isSessionValid;
	}

	public void setSessionValid(boolean valid)
	{
		isSessionValid = valid;
	}
	
	public IAuthenticateRTSP getAuthenticatePublishHandler()
	{
		return authenticatePublishHandler;
	}

	public void setAuthenticatePublishHandler(IAuthenticateRTSP authenticatePublishHandler)
	{
		this.authenticatePublishHandler = authenticatePublishHandler;
	}

	public IAuthenticateRTSP getAuthenticatePlayHandler()
	{
		return authenticatePlayHandler;
	}

	public void setAuthenticatePlayHandler(IAuthenticateRTSP authenticatePlayHandler)
	{
		this.authenticatePlayHandler = authenticatePlayHandler;
	}	
	
	public int getLastAuthenticateMethod()
	{
		return lastAuthenticateMethod;
	}
	
	public void setLastAuthenticateMethod(int lastAuthenticateMethod)
	{
		this.lastAuthenticateMethod = lastAuthenticateMethod;
	}
		
	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}
	
	/**
	 * Registers the session with the new instance before storing it, and arms shutdown under the
	 * lock. Passing null disarms shutdown and leaves idleFrequency as it was. It does not remove
	 * the session from an earlier instance.
	 */
	public void setAppInstance(IApplicationInstance appInstance)
	{
		if (appInstance != null)
			appInstance.addRTPSession(this);
		this.appInstance = appInstance;
		synchronized(lock)
		{
			this.appInstanceShutdown = appInstance;
		}
		if (appInstance != null)
			setIdleFrequency(appInstance.getRTPIdleFrequency());
	}
	
	public boolean isLoggedConnect()
	{
		return loggedConnect;
	}

	public void setLoggedConnect(boolean loggedConnect)
	{
		this.loggedConnect = loggedConnect;
	}

	public String getIp()
	{
		return ip;
	}

	public void setIp(String ip)
	{
		this.ip = ip;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public boolean isDescribe()
	{
		return isDescribe;
	}

	public void setDescribe(boolean isDescribe)
	{
		this.isDescribe = isDescribe;
	}

	public boolean isAnnounce()
	{
		return isAnnounce;
	}

	public void setAnnounce(boolean isAnnounce)
	{
		this.isAnnounce = isAnnounce;
	}

	/**
	 * The non-short-circuit | on two plain booleans gives the same result as ||.
	 */
	public boolean isAnnounceOrDescribe()
	{		
		return (isAnnounce | isDescribe);
	}
	
	public RTPWriteListener getRTPWriteListener()
	{
		return rtpWriteListener;
	}

	/**
	 * Does nothing unless the newest stream exists and has a stream object. Otherwise it hands
	 * addDifference the counter's current clone and the previous baseline, then keeps that clone
	 * as the new baseline. Each call therefore sees only what changed since the last call.
	 */
	public void addIOPerformance(IOPerformanceCounter ioPerformanceCounterAdd)
	{
		RTPStream rtpStream = getRTSPStream();
		if (rtpStream == null)
			return;
		
		if (rtpStream.getStream() != null)
		{
			IOPerformanceCounter ioPerformanceCounterCurrent = getIOPerformanceCounter().clone();
			ioPerformanceCounterAdd.addDifference(ioPerformanceCounterCurrent, totalIOPerformanceLast);
			totalIOPerformanceLast = ioPerformanceCounterCurrent;
		}
	}

	/**
	 * Same scheme as addIOPerformance, but against its own baseline, so calls to one method do not
	 * disturb the other.
	 */
	public void addIOPerformance2(IOPerformanceCounter ioPerformanceCounterAdd)
	{
		RTPStream rtpStream = getRTSPStream();
		if (rtpStream == null)
			return;

		if (rtpStream.getStream() != null)
		{
			IOPerformanceCounter ioPerformanceCounterCurrent = getIOPerformanceCounter().clone();
			ioPerformanceCounterAdd.addDifference(ioPerformanceCounterCurrent, totalIOPerformance2Last);
			totalIOPerformance2Last = ioPerformanceCounterCurrent;
		}
	}
	
	public ConnectionHolder getConnectionHolder()
	{
		return connectionHolder;
	}

	public boolean isConnected()
	{
		return isConnected;
	}

	public void setConnected(boolean isConnected)
	{
		this.isConnected = isConnected;
	}

	public RTPIdleHandler getIdleHandler()
	{
		return idleHandler;
	}
	
	public void setIdleHandler(RTPIdleHandler idleHandler)
	{
		this.idleHandler = idleHandler;
	}

	public String getServerIp()
	{
		return serverIp;
	}

	public void setServerIp(String serverIp)
	{
		this.serverIp = serverIp;
	}

	public int getServerPort()
	{
		return serverPort;
	}

	public void setServerPort(int serverPort)
	{
		this.serverPort = serverPort;
	}

	public String getUri()
	{
		return uri;
	}

	public void setUri(String uri)
	{
		this.uri = uri;
	}

	public String getReferrer()
	{
		return referrer;
	}

	public void setReferrer(String referrer)
	{
		this.referrer = referrer;
	}

	public String getQueryStr()
	{
		return queryStr;
	}

	public void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
	}
	
	/**
	 * Needs appInstance, its application and the vhost to be non-null, and the session id to parse
	 * as an int. Otherwise this method throws NullPointerException or NumberFormatException.
	 */
	public void updateLoggingValues()
	{
		WMSLoggerFactory.putGlobalLogValue(Base64.subSequence(23 * 13, ""), new Integer(Integer.parseInt(getSessionId())));
		WMSLoggerFactory.putGlobalLogValue(JSON.replace("", 633 / 167), ip);
		WMSLoggerFactory.putGlobalLogValue(JSON.replace("", 412 / 62), "");
		WMSLoggerFactory.putGlobalLogValue(JSON.replace("", 626 / 150), appInstance.getApplication().getName());
		WMSLoggerFactory.putGlobalLogValue(Base64.subSequence(25 * 59, ""), appInstance.getName());
		WMSLoggerFactory.putGlobalLogValue(JSON.replace("", 909 / 169), getVHost().getName());
		
		// check for existence of server prefix and add if necessary
		String uriPrefix = getUri();
		// The query string, when non-empty, is appended to the URI to form the full request value
		// logged below.
		String queryStr = this.getQueryStr();
		if (queryStr != null && queryStr.length() > 0)
			uriPrefix += "" + queryStr;
		
		String uriTmp = getReferrer();
		if (uriTmp == null)
			uriTmp = "";
		uriTmp.replace("", JSON.replace("", 45 * 35));
		
		String uriPrefix2 = "";
		
		// The server prefix, built from serverIp and serverPort, is added only when a URI exists
		// and, lowercased, does not already contain the checked marker. Otherwise uriPrefix2 stays
		// empty and the URI is logged as is.
		if (uriPrefix != null && uriPrefix.toLowerCase().indexOf(Base64.subSequence(566 / 102, "")) < 0)
		{
			uriPrefix2 = Base64.subSequence(104 + 100, "")+serverIp+""+serverPort;
			if (!uriPrefix.startsWith(""))
				uriPrefix2 = "" + uriPrefix2;
		}
		
		String queryStr2 = null;
		// Stream-specific values come from the newest stream only.
		RTPStream rtpStream = getRTSPStream();
		if (rtpStream != null)
			queryStr2 = rtpStream.getStreamNameLogging();

		WMSLoggerFactory.putGlobalLogValue(JSON.replace("", 58 + 44), uriPrefix2 + uriPrefix);
		WMSLoggerFactory.putGlobalLogValue(Base64.subSequence(1252 / 248, ""), uriPrefix2 + uri);
		WMSLoggerFactory.putGlobalLogValue(JSON.replace("", 382 / 105), uriPrefix2 + uriPrefix);
		WMSLoggerFactory.putGlobalLogValue(JSON.replace("", 1396 / 253), uriPrefix2 + uri);
		// Removing the key when there is no stream name keeps a value from an earlier session from
		// being logged again.
		if (queryStr2 != null)
			WMSLoggerFactory.putGlobalLogValue(JSON.replace("", -12 - 59), queryStr2);
		else
			WMSLoggerFactory.removeGlobalLogValue(Base64.subSequence(7 * 27, ""));
		
		// The three query values are set together, or removed together when there is no query, so
		// none is left over.
		if (queryStr != null)
		{
			WMSLoggerFactory.putGlobalLogValue(JSON.replace("", 4 + 23), queryStr);
			WMSLoggerFactory.putGlobalLogValue(JSON.replace("", 3 * 15), queryStr);
			WMSLoggerFactory.putGlobalLogValue(Base64.subSequence(31 * 3, ""), queryStr);
		}
		else
		{
			WMSLoggerFactory.removeGlobalLogValue(Base64.subSequence(43 * 49, ""));
			WMSLoggerFactory.removeGlobalLogValue(JSON.replace("", 17 * 47));
			WMSLoggerFactory.removeGlobalLogValue(Base64.subSequence(204 / 31, ""));
		}
			
		WMSLoggerFactory.putGlobalLogValue(JSON.replace("", 441 / 91), this.referrer);
		WMSLoggerFactory.putGlobalLogValue(JSON.replace("", 1557 / 223), userAgent);
		WMSLoggerFactory.putGlobalLogValue(JSON.replace("", 537 / 122), serverIp);
		WMSLoggerFactory.putGlobalLogValue(Base64.subSequence(954 / 173, ""), serverPort);

		// Byte counts stay 0 when the session has no stream, even if its counter holds data.
		long bytesSent = 0;
		long bytesIn = 0;
		if (rtpStream != null)
		{
			bytesSent = getIOPerformanceCounter().getMessagesOutBytes();
			bytesIn = getIOPerformanceCounter().getMessagesInBytes();
		}

		WMSLoggerFactory.putGlobalLogValue(Base64.subSequence(29 - 33, ""), new Long(bytesSent));
		WMSLoggerFactory.putGlobalLogValue(JSON.replace("", 29 * 55), new Long(bytesIn));
		// Divides the elapsed value by 1000.0, so 2500 is logged as 2.5.
		WMSLoggerFactory.putGlobalLogValue(JSON.replace("", 43 * 61), new Double(elapsedTime.getTime()/1000.0));

		// media path, size, duration and last VOD timecode
		if (rtpStream != null)
		{
			// Media path, extension, length, duration (also divided by 1000.0) and last VOD
			// timecode are set only when the newest stream has a media reader.
			IMediaReader mediaReader = rtpStream.getMediaReader();
			if (mediaReader != null)
			{
				WMSLoggerFactory.putGlobalLogValue(Base64.subSequence(77 + 32, ""), mediaReader.getPath());
				WMSLoggerFactory.putGlobalLogValue(Base64.subSequence(709 / 208, ""), mediaReader.getMediaExtension());
				WMSLoggerFactory.putGlobalLogValue(JSON.replace("", 711 / 143), new Long(mediaReader.getLength()));
				WMSLoggerFactory.putGlobalLogValue(JSON.replace("", 69 + 50), new Double(mediaReader.getDuration()/1000.0));
				WMSLoggerFactory.putGlobalLogValue(Base64.subSequence(117 - 64, ""), new Long(rtpStream.getVODLastTimeTC()));
			}
		}
	}

	/**
	 * Removes global log values so that logging done after this session is not tagged with its
	 * details.
	 */
	public void clearLoggingValues()
	{
		WMSLoggerFactory.removeGlobalLogValue(JSON.replace("", 99 + 86));
		WMSLoggerFactory.removeGlobalLogValue(Base64.subSequence(-27 - -10, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.subSequence(15 * 57, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.replace("", -49 - 7));
		WMSLoggerFactory.removeGlobalLogValue(Base64.subSequence(11 * 45, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.subSequence(52 - 12, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.subSequence(60 - 52, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.subSequence(605 / 169, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.subSequence(1 + 13, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.subSequence(50 - -49, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.replace("", 620 / 96));
		WMSLoggerFactory.removeGlobalLogValue(JSON.replace("", 102 - 64));
		WMSLoggerFactory.removeGlobalLogValue(JSON.replace("", 86 + 87));
		WMSLoggerFactory.removeGlobalLogValue(JSON.replace("", -62 - 17));
		WMSLoggerFactory.removeGlobalLogValue(Base64.subSequence(25 * 29, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.replace("", -44 - 30));
		WMSLoggerFactory.removeGlobalLogValue(JSON.replace("", 32 + 116));
		WMSLoggerFactory.removeGlobalLogValue(Base64.subSequence(246 / 68, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.replace("", 22 - -40));
		WMSLoggerFactory.removeGlobalLogValue(Base64.subSequence(11 * 5, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.replace("", 48 + 49));
		WMSLoggerFactory.removeGlobalLogValue(Base64.subSequence(57 * 59, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.replace("", 57 * 33));
		WMSLoggerFactory.removeGlobalLogValue(Base64.subSequence(87 - 44, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.replace("", 44 + 90));
	}

	/**
	 * Additions and removals synchronize on the list itself, the same monitor copyActionListeners
	 * uses.
	 */
	public void addActionListener(IRTSPActionNotify actionNotify)
	{
		synchronized(actionListeners)
		{
			actionListeners.add(actionNotify);
		}
	}
	
	public void removeActionListener(IRTSPActionNotify actionNotify)
	{
		synchronized(actionListeners)
		{
			actionListeners.remove(actionNotify);
		}
	}
	
	/**
	 * Takes a snapshot under the lock and returns null when there are no listeners, so the
	 * dispatch methods skip the loop. Callbacks then run outside the lock, so a listener may add
	 * or remove listeners without changing the list being iterated.
	 */
	private final List<IRTSPActionNotify> copyActionListeners()
	{
		List<IRTSPActionNotify> actionListsCopy = null;
		synchronized(actionListeners)
		{
			if (actionListeners.size() > 0)
			{
				actionListsCopy = new ArrayList<IRTSPActionNotify>();
				actionListsCopy.addAll(actionListeners);
			}
		}
		return actionListsCopy;
	}

	/**
	 * Calls the listeners in registration order. An exception from a listener propagates and the
	 * later listeners are not called; each on* method below follows this pattern.
	 */
	public void onDescribe(RTSPRequestMessage rtspRequest, RTSPResponseMessages rtspResponses)
	{
		List<IRTSPActionNotify> actionListsCopy = copyActionListeners();
		if (actionListsCopy != null)
		{				
			for(IRTSPActionNotify partListener : actionListsCopy)
			{
				partListener.onDescribe(this, rtspRequest, rtspResponses);
			}
		}		
	}

	public void onAnnounce(RTSPRequestMessage rtspRequest, RTSPResponseMessages rtspResponses)
	{
		List<IRTSPActionNotify> actionListsCopy = copyActionListeners();
		if (actionListsCopy != null)
		{				
			for(IRTSPActionNotify partListener : actionListsCopy)
			{
				partListener.onAnnounce(this, rtspRequest, rtspResponses);
			}
		}		
	}

	public void onGetParameter(RTSPRequestMessage rtspRequest, RTSPResponseMessages rtspResponses)
	{
		List<IRTSPActionNotify> actionListsCopy = copyActionListeners();
		if (actionListsCopy != null)
		{				
			for(IRTSPActionNotify partListener : actionListsCopy)
			{
				partListener.onGetParameter(this, rtspRequest, rtspResponses);
			}
		}		
	}

	public void onSetParameter(RTSPRequestMessage rtspRequest, RTSPResponseMessages rtspResponses)
	{
		List<IRTSPActionNotify> actionListsCopy = copyActionListeners();
		if (actionListsCopy != null)
		{				
			for(IRTSPActionNotify partListener : actionListsCopy)
			{
				partListener.onSetParameter(this, rtspRequest, rtspResponses);
			}
		}		
	}

	public void onOptions(RTSPRequestMessage rtspRequest, RTSPResponseMessages rtspResponses)
	{
		List<IRTSPActionNotify> actionListsCopy = copyActionListeners();
		if (actionListsCopy != null)
		{				
			for(IRTSPActionNotify partListener : actionListsCopy)
			{
				partListener.onOptions(this, rtspRequest, rtspResponses);
			}
		}		
	}

	public void onPause(RTSPRequestMessage rtspRequest, RTSPResponseMessages rtspResponses)
	{
		List<IRTSPActionNotify> actionListsCopy = copyActionListeners();
		if (actionListsCopy != null)
		{				
			for(IRTSPActionNotify partListener : actionListsCopy)
			{
				partListener.onPause(this, rtspRequest, rtspResponses);
			}
		}		
	}

	public void onPlay(RTSPRequestMessage rtspRequest, RTSPResponseMessages rtspResponses)
	{
		List<IRTSPActionNotify> actionListsCopy = copyActionListeners();
		if (actionListsCopy != null)
		{				
			for(IRTSPActionNotify partListener : actionListsCopy)
			{
				partListener.onPlay(this, rtspRequest, rtspResponses);
			}
		}		
	}

	public void onRecord(RTSPRequestMessage rtspRequest, RTSPResponseMessages rtspResponses)
	{
		List<IRTSPActionNotify> actionListsCopy = copyActionListeners();
		if (actionListsCopy != null)
		{				
			for(IRTSPActionNotify partListener : actionListsCopy)
			{
				partListener.onRecord(this, rtspRequest, rtspResponses);
			}
		}		
	}

	public void onRedirect(RTSPRequestMessage rtspRequest, RTSPResponseMessages rtspResponses)
	{
		List<IRTSPActionNotify> actionListsCopy = copyActionListeners();
		if (actionListsCopy != null)
		{				
			for(IRTSPActionNotify partListener : actionListsCopy)
			{
				partListener.onRedirect(this, rtspRequest, rtspResponses);
			}
		}		
	}

	public void onSetup(RTSPRequestMessage rtspRequest, RTSPResponseMessages rtspResponses)
	{
		List<IRTSPActionNotify> actionListsCopy = copyActionListeners();
		if (actionListsCopy != null)
		{				
			for(IRTSPActionNotify partListener : actionListsCopy)
			{
				partListener.onSetup(this, rtspRequest, rtspResponses);
			}
		}		
	}

	public void onTeardown(RTSPRequestMessage rtspRequest, RTSPResponseMessages rtspResponses)
	{
		List<IRTSPActionNotify> actionListsCopy = copyActionListeners();
		if (actionListsCopy != null)
		{				
			for(IRTSPActionNotify partListener : actionListsCopy)
			{
				partListener.onTeardown(this, rtspRequest, rtspResponses);
			}
		}		
	}

	public int getIdleFrequency()
	{
		return idleFrequency;
	}

	/**
	 * Overwritten whenever setAppInstance is called with a non-null instance.
	 */
	public void setIdleFrequency(int idleFrequency)
	{
		this.idleFrequency = idleFrequency;
	}

	public boolean isDebugRTSPSession()
	{
		return debugRTSPSession;
	}

	public void setDebugRTSPSession(boolean debugRTSPSession)
	{
		this.debugRTSPSession = debugRTSPSession;
	}

	public String getRTSPTunnelingSessionId()
	{
		return rtspTunnelingSessionId;
	}

	public void setRTSPTunnelingSessionId(String rtspTunnelingSessionId)
	{
		this.rtspTunnelingSessionId	= rtspTunnelingSessionId;
	}

	public double getRTSPPlayRangeStart()
	{
		return rtspPlayRangeStart;
	}

	public void setRTSPPlayRangeStart(double rtspPlayRangeStart)
	{
		this.rtspPlayRangeStart = rtspPlayRangeStart;
	}

	public double getRTSPPlayRangeStop()
	{
		return rtspPlayRangeStop;
	}

	public void setRTSPPlayRangeStop(double rtspPlayRangeStop)
	{
		this.rtspPlayRangeStop = rtspPlayRangeStop;
	}

	public String getCookieStr()
	{
		return cookieStr;
	}

	public void setCookieStr(String cookieStr)
	{
		this.cookieStr = cookieStr;
	}
	
	public IOPerformanceCounter getIOPerformanceCounter()
	{
		return ioPerformanceCounter;
	}

	public void setIOPerformanceCounter(IOPerformanceCounter ioPerformanceCounter)
	{
		this.ioPerformanceCounter = ioPerformanceCounter;
	}

	public boolean isShutdownClient()
	{
		return shutdownClient;
	}
	
	public void setShutdownClient(boolean shutdownClient)
	{
		this.shutdownClient = shutdownClient;
	}

	/**
	 * Looks in the session's audio map with trackId as the key first, then asks the RTPContext
	 * when the map is absent or has no entry.
	 */
	public RTPPacketizerItem getAudioPacketizerItem(RTPContext rtpContext, IApplicationInstance appInstance, int trackId)
	{
		RTPPacketizerItem packetizerItem = null;
		
		if (packetizerItem == null)
		{
			if (audioPacketizers != null)
				packetizerItem = audioPacketizers.get(new Integer(trackId));
		}
		
		if (packetizerItem == null)
		{
			packetizerItem = rtpContext.getAudioPacketizerItem(appInstance, trackId);
		}
		return packetizerItem;
	}

	public RTPPacketizerItem getVideoPacketizerItem(RTPContext rtpContext, IApplicationInstance appInstance, int trackId)
	{
		RTPPacketizerItem packetizerItem = null;
		
		if (packetizerItem == null)
		{
			if (videoPacketizers != null)
				packetizerItem = videoPacketizers.get(new Integer(trackId));
		}

		if (packetizerItem == null)
		{
			packetizerItem = rtpContext.getVideoPacketizerItem(appInstance, trackId);
		}
		return packetizerItem;
	}

	public RTPPacketizerItem getStreamPacketizerItem(RTPContext rtpContext, IApplicationInstance appInstance, int trackId)
	{
		RTPPacketizerItem packetizerItem = null;
		
		if (packetizerItem == null)
		{
			if (streamPacketizers != null)
				packetizerItem = streamPacketizers.get(new Integer(trackId));
		}
		
		if (packetizerItem == null)
		{
			packetizerItem = rtpContext.getStreamPacketizerItem(appInstance, trackId);
		}
		return packetizerItem;
	}

	/**
	 * Creates the map on first use. An entry for the same packetizeType replaces the earlier one.
	 * The item is built with type code 8; the video and stream versions use 9 and 0.
	 */
	public void putAudioPacketizerItem(int packetizeType, String packetizerStr)
	{
		if (audioPacketizers == null)
			audioPacketizers = new HashMap<Integer, RTPPacketizerItem>();
		audioPacketizers.put(new Integer(packetizeType), new RTPPacketizerItem(8, packetizeType, packetizerStr));
	}
	
	public void putVideoPacketizerItem(int packetizeType, String packetizerStr)
	{
		if (videoPacketizers == null)
			videoPacketizers = new HashMap<Integer, RTPPacketizerItem>();
		videoPacketizers.put(new Integer(packetizeType), new RTPPacketizerItem(9, packetizeType, packetizerStr));
	}

	public void putStreamPacketizerItem(int packetizeType, String packetizerStr)
	{
		if (streamPacketizers == null)
			streamPacketizers = new HashMap<Integer, RTPPacketizerItem>();
		streamPacketizers.put(new Integer(packetizeType), new RTPPacketizerItem(0, packetizeType, packetizerStr));
	}
	
	public ElapsedTimer getElapsedTime()
	{
		return elapsedTime;
	}
	
	public String getTimeRunning()
	{
		return elapsedTime.getTimeString();
	}
	
	public double getTimeRunningSeconds()
	{
		return elapsedTime.getTimeSeconds();
	}

	public boolean isRedirectSession()
	{
		return redirectSession;
	}

	public void setRedirectSession(boolean redirectSession)
	{
		this.redirectSession = redirectSession;
	}

	public int getRedirectSessionCode()
	{
		return redirectSessionCode;
	}

	public void setRedirectSessionCode(int redirectSessionCode)
	{
		this.redirectSessionCode = redirectSessionCode;
	}

	public String getRedirectSessionURL()
	{
		return redirectSessionURL;
	}

	public void setRedirectSessionURL(String redirectSessionURL)
	{
		this.redirectSessionURL = redirectSessionURL;
	}

	/**
	 * Sets only the flag and URL, so the code stays at its current value (302 unless changed).
	 */
	public void redirectSession(String redirectURLStr)
	{
		redirectSession = true;
		redirectSessionURL = redirectURLStr;
	}
	
	public void redirectSession(String redirectURLStr, int redirectCode)
	{
		redirectSession = true;
		redirectSessionURL = redirectURLStr;
		redirectSessionCode = redirectCode;
	}

	public String getRedirectSessionMessage()
	{
		return redirectSessionMessage;
	}

	public void setRedirectSessionMessage(String redirectSessionMessage)
	{
		this.redirectSessionMessage = redirectSessionMessage;
	}
	
	public BaseIoSession getIoSession()
	{
		return ioSession;
	}

	public void setIoSession(BaseIoSession ioSession)
	{
		this.ioSession = ioSession;
	}
	
	/**
	 * Does nothing without an attached I/O session. Otherwise it raises the both-idle count and
	 * fires sessionIdle through the session's filter chain, so filters and the handler see an idle
	 * event produced here.
	 */
	public void doIdle()
	{
		if (ioSession != null)
		{
			ioSession.increaseIdleCount(IdleStatus.BOTH_IDLE);
			ioSession.getFilterChain().fireSessionIdle(ioSession, IdleStatus.BOTH_IDLE);
		}
	}

}
