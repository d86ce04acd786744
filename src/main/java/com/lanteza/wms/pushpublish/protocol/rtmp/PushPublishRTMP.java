/*
 * Pushes a local source stream to a remote RTMP server and keeps that push alive. A Reconnector
 * task on the vhost thread pool opens a NetConnection, and a chain of callback objects runs the
 * rest in order: handshake, connect call, optional challenge and login, optional FC-style
 * commands, createStream and publish. When the remote side reports a matching onStatus code, the
 * published stream is added to the session's streamsToPublish. From then on the PublishHandler's
 * play method, driven by the NetConnection, copies packets out of the source stream's play packet
 * list, rebasing timecodes and injecting metadata and codec config. Sessions live in sessionOrder
 * plus two lookup maps, all guarded by lock, and the last list entry is the current session. A
 * close of the current session, a failed ping, or a run of bad timecodes leads to resetConnection
 * and a backed-off reconnect, while disconnect ends reconnecting and can first send close
 * commands.
 */
package com.lanteza.wms.pushpublish.protocol.rtmp;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.MD5DigestUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.netconnection.INetConnectionCallResult;
import com.lanteza.wms.netconnection.INetConnectionCallback;
import com.lanteza.wms.netconnection.INetConnectionIdle;
import com.lanteza.wms.netconnection.INetConnectionPingResult;
import com.lanteza.wms.netconnection.INetConnectionPublisher;
import com.lanteza.wms.netconnection.NetConnection;
import com.lanteza.wms.pushpublish.model.IPushPublishSession;
import com.lanteza.wms.pushpublish.model.PushPublishBase;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.security.encryption.TEA;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamCallback;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.util.StreamUtils;
import com.lanteza.wms.vhost.IVHost;

import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.IoSession;

/**
 * Fields such as hostname, port, appInstance, srcStream, srcStreamName, reconnectWaitTime,
 * originalTimecodeThreshold, inetAddr, pushPublishStreamDebug and sendingPerfomance are used
 * throughout but come from PushPublishBase.
 */
public class PushPublishRTMP extends PushPublishBase
{	
	public static final Class<PushPublishRTMP> CLASS = PushPublishRTMP.class;
	public static final String CLASSNAME = "";

	public static final String CURRENTFLASHVERSION = "";
	public static final String CURRENTFMLEVERSION = "";
	
	/**
	 * Turns on info logging of protocol steps and the periodic packet statistics; setDebugLog
	 * forces it on whenever pushPublishStreamDebug is set.
	 */
	protected boolean rtmpDebugLog = false;
	/**
	 * Holds a millisecond timestamp of the last periodic statistics log line in sendPackets, not a
	 * packet count. It is -1 until the first logged call, and the Reconnector resets it.
	 */
	protected long debugLogLastPacketCount = -1;
	/**
	 * Enables per-packet logging in sendPackets, covering skipped frames, negative timecodes,
	 * metadata and codec config packets.
	 */
	protected boolean debugPackets = false;

	/**
	 * Maps a connection to its session holder. addSession and removeSession update it together
	 * with ioSessionToSessionHolder and sessionOrder under lock, so the three stay consistent.
	 */
	protected Map<INetConnection, PushPublishRTMPNetConnectionSession> netconnectToSessionHolder = new HashMap<INetConnection, PushPublishRTMPNetConnectionSession>();		// key is INetConnection, value is PushPublisherSession
	protected Map<IoSession, PushPublishRTMPNetConnectionSession> ioSessionToSessionHolder = new HashMap<IoSession, PushPublishRTMPNetConnectionSession>();		// key is IoSession, value is PushPublisherSession
	/**
	 * Sessions in the order they were added. The last element is the current session, which
	 * getLastSession, isCurrentSession and getNetConnection all rely on.
	 */
	protected List<PushPublishRTMPNetConnectionSession> sessionOrder = new ArrayList<PushPublishRTMPNetConnectionSession>();
	/**
	 * Guarded by its own monitor rather than lock. Notification works on a copied snapshot, so
	 * listener callbacks never run while this monitor is held.
	 */
	protected List<IPushPublishRTMPNotify> listeners = new ArrayList<IPushPublishRTMPNotify>();
	
	protected String dstStreamName = null;
	protected String dstApplicationName = JSON.replace("", 35 * 15);
	protected String dstAppInstanceName = Base64.subSequence(1157 / 222, "");

	/**
	 * Single monitor for session bookkeeping, reconnect state, packet counters, metadata wait
	 * settings and the close-command time. Java monitors are reentrant, so methods that already
	 * hold it can still call getLastSession or closeSession, which take it again.
	 */
	protected Object lock = new Object();

	/**
	 * When non-null, StreamCreateResult passes it as the second argument of the publish call. When
	 * null, the publish call carries only dstStreamName.
	 */
	protected String howToPublish = null;
	protected boolean sendFCPublish = false;
	protected boolean sendFCAnnounce = false;
	/**
	 * Controls whether a release command for dstStreamName is sent before publishing, on both the
	 * plain path in ConnectResult and the login path in ClientLoginResult.
	 */
	protected boolean sendReleaseStream = true;
	protected boolean sendStreamCloseCommands = false;
	/**
	 * Master switch for metadata handling. When false, checkMetadataReady never delays sending and
	 * sendPackets never injects provider metadata.
	 */
	protected boolean sendOnMetadata = true;
	/**
	 * When true, metadata packets from the provider and data packets from the source are passed
	 * through convertOnMetadataToSetDataFrame before sending.
	 */
	protected boolean onMetadataToSetDataFrame = true;
	protected boolean sendOriginalTimecodes = true;	// controls off/on sending original timecodes
	/**
	 * sendPackets compares its consecutive negative-timecode counter to this with equality. The
	 * warning and the optional reset therefore fire once, when the count reaches exactly this
	 * value.
	 */
	protected int timecodesOutOfOrderThreshold = 30;
	
	/**
	 * Only stopConnecting sets this to false. After that the Reconnector exits on its next pass,
	 * and neither tryToConnect nor sessionClosed schedules another attempt.
	 */
	protected boolean tryConnect = true;
	/**
	 * Keeps at most one Reconnector queued or running. tryToConnect sets it, and the Reconnector
	 * clears it on success, when tryConnect is false, or when it throws.
	 */
	protected boolean isReconnectorRunning = false;
	/**
	 * Appended first to the query string built in callConnect, before any client query string and
	 * before the auth provider sees it.
	 */
	protected String connectionQueryStr = "";
	protected String connectionFlashVersion = Base64.subSequence(-46 - -18, "");
	protected String connectionSwfURL = JSON.replace("", 1371 / 229);
	protected String connectionPageURL = "";
	protected String secureTokenSharedSecret = "";
	
	protected String akamaiUserName = null;
	protected String akamaiPassword = null;
	protected String akamaiOriginIp = null;
	protected Integer akamaiOriginPort = null;

	/**
	 * Minimum milliseconds between liveness checks in onIdle. Zero or a negative value turns
	 * validation off entirely.
	 */
	protected long validationFrequency = 25000;
	/**
	 * Connect timeout handed to NetConnection.connect by internalConnect.
	 */
	protected int connectionTimeout = 4000;
	protected long connectLastAttempt = -1;				// last time connector tried to connect
	protected long connectLastSuccess = -1;				// last time we were successfully connected
	/**
	 * The Reconnector sets this back to true on every run, and sendPackets clears it once at least
	 * one provider metadata packet has been written. Metadata is therefore injected once per
	 * connection attempt.
	 */
	protected boolean doSendOnMetaData = true;
	/**
	 * When set and dstAppInstanceName equals a fixed value, the instance name is left out of both
	 * the connect app string and the log context string.
	 */
	protected boolean removeDefaultAppInstance = false;
	/**
	 * Decides whether reaching timecodesOutOfOrderThreshold consecutive negative timecodes also
	 * calls resetConnection, or only logs a warning.
	 */
	protected boolean resetOnTimecodeOutOfOrder = true;

	/**
	 * Stays -1 until disconnect runs with sendStreamCloseCommands set. Once set, play stops
	 * sending, onIdle stops validating and closes after streamCloseWaitTime, and a matching
	 * onStatus code closes at once.
	 */
	protected long sendStreamCloseCommandsSendTime = -1;
	/**
	 * Milliseconds that onIdle waits after the close commands before it forces stopConnecting.
	 */
	protected int streamCloseWaitTime = 5000;	// 5s
	protected long lastIdleReadTime = -1;		// used to detect when there was no network I/O 
	protected long lastIdleWriteTime = -1;		// used to detect when there was no network I/O 
	
	/**
	 * The Reconnector zeroes these counters and last timecodes on each run. sendPackets updates
	 * them under lock, and the getters read them under lock.
	 */
	protected long totalPacketsSent = 0;
	protected long lastVideoTC = -1;
	protected long lastAudioTC = -1;
	protected long lastDataTC = -1;
	
	protected long packetsSentAudio = 0;
	protected long packetsSentVideo = 0;
	protected long packetsSentData = 0;
	
	/**
	 * When false, checkMetadataReady lets packets through without waiting for metadata.
	 */
	protected boolean waitOnMetadataAvailable = true;
	/**
	 * The four waitOnMetadata flags below name the keys that must appear in the metadata before
	 * sending starts. Datarate checks only apply while the video or audio wait flag is also set.
	 */
	protected boolean waitOnMetadataVideo = true;
	protected boolean waitOnMetadataVideoDatarate = false;
	protected boolean waitOnMetadataAudio = true;
	protected boolean waitOnMetadataAudioDatarate = false;
	/**
	 * Milliseconds after the first readiness check when waiting gives up and sending is released
	 * anyway.
	 */
	protected long waitOnMetadataTimeout = 6000;
	/**
	 * Latches true once the metadata is complete or the timeout has passed, and is cleared again
	 * by resetMetadataWait on reconnect.
	 */
	protected boolean waitOnMetadataReady = false;
	protected long waitOnMetadataStartime = -1;	
	/**
	 * Milliseconds of already-buffered source media to replay when a push starts. With 0, sending
	 * starts at the newest audio or video packet.
	 */
	protected long srcStreamBufferSize = 0;
	/**
	 * Local address handed to connect; null leaves the local address to NetConnection.
	 */
	protected String bindAddress = null;

	/**
	 * Optional hook that may rewrite the connect query string and that receives every connect
	 * response.
	 */
	protected IPushPublishRTMPAuthProvider rtmpAuthProvider = null;
	/**
	 * Extra entries copied into the connect object after the fixed entries, so a key given here
	 * replaces a default of the same name.
	 */
	protected Map<String, AMFData> connectMetaData = new HashMap<String, AMFData>();
	protected boolean isSSL = false;
	
	public PushPublishRTMP() throws LicensingException
	{
		pushPublishType = 1;
		onlineTime = -1;
		
        // Reads two entries from MediaStreamBase.sinfo, derives a string from them with
        // RTMPRequestAdapter.fS, and requires it to contain one of two expected substrings. A
        // failed check, or any exception such as a missing or wrongly typed entry, ends
        // construction with LicensingException.
        try
        {
            String key = (String)MediaStreamBase.sinfo.get("");
            byte[] sigbytes = ((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray();
            String lic = RTMPRequestAdapter.fS(sigbytes, key);
            if (lic.indexOf(Base64.subSequence(96 + 100, "")+RTMPRequestAdapter.fN(ModuleConnect.getN(131))) < 0   &&
                lic.indexOf("" + (String)MediaStreamBase.sinfo.get(Base64.subSequence(-89 + 112, "")) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(131))) < 0)
            {
                throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
            }
        }
        catch (Exception e)
        {
        	throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
        }
	}

	/**
	 * Returns the current session's connection, or null when no session has been added.
	 */
	public INetConnection getNetConnection()
	{
		synchronized(lock)
		{
			PushPublishRTMPNetConnectionSession session = getLastSession();
			if (session != null)
				return session.netConnection;
			return null;
		}
	}

	public Object getLock()
	{
		return lock;
	}
	
	public int getConnectionTimeout()
	{
		return connectionTimeout;
	}

	public void setConnectionTimeout(int connectionTimeout)
	{
		this.connectionTimeout = connectionTimeout;
	}
	
	public String getHowToPublish()
	{
		return howToPublish;
	}

	public void setHowToPublish(String howToPublish)
	{
		this.howToPublish = howToPublish;
	}

	public boolean isSendFCPublish()
	{
		return sendFCPublish;
	}

	public void setSendFCPublish(boolean sendFCPublish)
	{
		this.sendFCPublish = sendFCPublish;
	}

	public boolean isSendReleaseStream()
	{
		return sendReleaseStream;
	}

	public void setSendReleaseStream(boolean sendReleaseStream)
	{
		this.sendReleaseStream = sendReleaseStream;
	}

	/**
	 * Builds a one-line list of each session's position and IoSession hash code, used only in
	 * debug logging.
	 */
	public String getSessionListDebug()
	{
		String listStr = "";
		synchronized(lock)
		{
			int idx = 0;
			for(PushPublishRTMPNetConnectionSession ns : sessionOrder)
			{	
				listStr += ""+idx+Base64.subSequence(-4 + 111, "")+ns.session.hashCode()+" ";
				idx++;
			}
		}
		return listStr+"";
	}
	
	/**
	 * Compares by identity against the IoSession of the last session. Returns false when the list
	 * is empty or the session belongs to an older holder.
	 */
	public boolean isCurrentSession(IoSession session)
	{
		boolean retVal = false;
		synchronized(lock)
		{
			PushPublishRTMPNetConnectionSession lastSession = getLastSession();
			if (lastSession != null && lastSession.session == session)
				retVal = true;
		}
		return retVal;
	}

	/**
	 * Returns null on an empty list. The caller must not assume the returned holder is still
	 * registered once lock is released.
	 */
	public PushPublishRTMPNetConnectionSession getLastSession()
	{
		PushPublishRTMPNetConnectionSession session = null;
		synchronized(lock)
		{
			if (sessionOrder.size() > 0)
			{
				session = sessionOrder.get(sessionOrder.size()-1);
			}
		}
		return session;
	}
	
	/**
	 * The holder's IoSession must already be set, because ioSessionToSessionHolder is keyed on it.
	 * The Reconnector calls setSession right before this for that reason.
	 */
	public void addSession(PushPublishRTMPNetConnectionSession ns)
	{
		synchronized(lock)
		{
			sessionOrder.add(ns);
			netconnectToSessionHolder.put(ns.netConnection, ns);
			ioSessionToSessionHolder.put(ns.session, ns);
			if (rtmpDebugLog)
			{
				WMSLoggerFactory.getLogger(CLASS).info(Base64.subSequence(12 + 2, "")+getContextStr()+JSON.replace("", 21 * 53)+getSessionListDebug());
			}
		}
	}

	/**
	 * Removes the holder from all three structures. List removal drops the first equal entry, and
	 * removing an unknown holder changes nothing.
	 */
	public void removeSession(PushPublishRTMPNetConnectionSession ns)
	{			
		synchronized(lock)
		{
			sessionOrder.remove(ns);
			netconnectToSessionHolder.remove(ns.netConnection);
			ioSessionToSessionHolder.remove(ns.session);
			if (rtmpDebugLog)
			{
				WMSLoggerFactory.getLogger(CLASS).info(Base64.subSequence(27 * 25, "")+getContextStr()+JSON.replace("", 65 + 105)+getSessionListDebug());
			}
		}
	}

	/**
	 * Returns null for an IoSession that was never added or was already removed.
	 */
	public PushPublishRTMPNetConnectionSession getSessionHolderBySession(IoSession session)
	{			
		synchronized(lock)
		{
			return ioSessionToSessionHolder.get(session);
		}
	}

	public PushPublishRTMPNetConnectionSession getSessionHolderByNetConnection(INetConnection netConnection)
	{			
		synchronized(lock)
		{
			return netconnectToSessionHolder.get(netConnection);
		}
	}
	
	/**
	 * Only logs. Listener notification for an opened session happens in
	 * IdleHandler.onSessionOpened before it calls this.
	 */
	public void sessionOpened(IoSession session)
	{
		if (pushPublishStreamDebug)
		{
			WMSLoggerFactory.getLogger(CLASS).info(JSON.replace("", 5 + 47)+getContextStr()+JSON.replace("", 11 * 29));
		}
	}

	/**
	 * Stops each stream the session was publishing and detaches it from the connection, then
	 * clears the list so a repeated call does nothing. closeSession calls it while holding lock.
	 */
	private final void stopSessionStreams(PushPublishRTMPNetConnectionSession session)
	{
		INetConnection netConnection = session.netConnection;
		Iterator<IMediaStream> streams = session.streamsToPublish.iterator();
		while(streams.hasNext())
		{
			IMediaStream stream = streams.next();
			stream.stopPublishing();
			if (netConnection != null)
				netConnection.removePublishStreams(stream);
		}
		session.streamsToPublish.clear();
	}
	
	/**
	 * Accepts null and does nothing in that case. Each step has its own try block, so a failure
	 * while closing still lets the holder be removed and the destroy listeners run. Order is stop
	 * streams and close the connection, then unregister, then notify, all under lock.
	 */
	private final void closeSession(PushPublishRTMPNetConnectionSession session)
	{
		synchronized(lock)
		{
			if (session != null)
			{
				try
				{
					stopSessionStreams(session);
					
					if (session.netConnection != null)
						session.netConnection.close();
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(CLASS).error(JSON.replace("", 72 - 2)+getContextStr()+Base64.subSequence(47 * 31, ""), e);
					if (pushPublishStreamDebug)
						e.printStackTrace();
				}
				
				try
				{
					removeSession(session);
				}
				catch(Exception e)
				{
					{
						WMSLoggerFactory.getLogger(CLASS).error(JSON.replace("", 21 * 49)+getContextStr()+Base64.subSequence(11 * 21, ""), e);
					}
				}

				try
				{
					notifyPushPublisherSessionDestroy(session);
				}
				catch(Exception e)
				{
					{
						WMSLoggerFactory.getLogger(CLASS).error(JSON.replace("", 7 + 46)+getContextStr()+Base64.subSequence(74 + 90, ""), e);
					}
				}
			}
		}
		if (pushPublishStreamDebug)
		{
			WMSLoggerFactory.getLogger(CLASS).info(JSON.replace("", 951 / 164)+getContextStr()+Base64.subSequence(743 / 144, ""));
		}
	}
	
	public void sessionClosed(IoSession session)
	{
		if (pushPublishStreamDebug)
		{
			WMSLoggerFactory.getLogger(CLASS).info(JSON.replace("", 37 * 51)+getContextStr()+"");
		}
		
		// Must be computed before closeSession unregisters the holder. Afterwards getLastSession
		// would return an older holder or null, and a close of the current session would no longer
		// be recognised.
		boolean isCurrentSession = isCurrentSession(session);
		closeSession(getSessionHolderBySession(session));
		
		synchronized(lock)
		{
			// Only the close of the current session triggers backoff and a reconnect. Closing an
			// older, already superseded session just cleans it up.
			if (isCurrentSession && tryConnect)
			{
				bumpReconnectWaitTime();
				if (pushPublishStreamDebug)
				{
					WMSLoggerFactory.getLogger(CLASS).warn(JSON.replace("", 33 * 11)+getContextStr()+JSON.replace("", 39 * 47)+reconnectWaitTime+Base64.subSequence(37 * 43, ""));				
				}
				
				tryToConnect();
			}
		}
	}
	
	/**
	 * Queues a Reconnector on the vhost thread pool unless one is already pending, reconnecting is
	 * stopped, or the vhost is shutting down.
	 */
	protected void tryToConnect()
	{	
		synchronized(lock)
		{
			IVHost vHost = this.appInstance.getVHost();
			if (!isReconnectorRunning && tryConnect && !vHost.isShuttingDown())
			{
				isReconnectorRunning = true;
				vHost.getThreadPool().execute(new Reconnector());
			}
		}
	}

	@Override
	public void resetConnection()
	{
		resetConnection(false);
	}
	
	/**
	 * Closes the current session, then schedules a reconnect if tryConnect still holds. With
	 * sendNotify true, connectLastAttempt is cleared to -1, so getReconnectDelay returns 0 and the
	 * next attempt starts without waiting.
	 */
	public void resetConnection(boolean sendNotify)
	{
		synchronized(lock)
		{
			PushPublishRTMPNetConnectionSession session = getLastSession();
			
			if (pushPublishStreamDebug)
			{
				WMSLoggerFactory.getLogger(CLASS).info(JSON.replace("", 789 / 184)+getContextStr()+JSON.replace("", -3 - 35)+session);
			}
			if (session != null)
			{
				closeSession(session);
			}
			
			if (tryConnect)
			{
				if (sendNotify)
					connectLastAttempt = -1;
				tryToConnect();
			}			
		}
	}
	
	/**
	 * Builds the log prefix from host, port, application, instance and destination stream. The
	 * instance part is omitted under the same rule callConnect uses for the app string.
	 */
	@Override
	public String getContextStr()
	{
		if (removeDefaultAppInstance && dstAppInstanceName.equals(Base64.subSequence(175 / 40, "")))
			return JSON.replace("", 775 / 129)+hostname+""+port+""+dstApplicationName+""+dstStreamName;
		else
			return Base64.subSequence(1598 / 231, "")+hostname+""+port+""+dstApplicationName+""+dstAppInstanceName+""+dstStreamName;
	}
	
	/**
	 * Returns hostname itself on a successful lookup, so connect resolves the name again, or an IP
	 * string from the fallback, or null. Because inetAddr is only assigned when getByName returns,
	 * a failed lookup leaves the previous address available for the fallback.
	 */
	protected String resolveHostName()
	{
		String res = null;
		
		try
		{
			inetAddr = InetAddress.getByName(hostname);
			if (inetAddr != null)
			{
				res = hostname;
				if (pushPublishStreamDebug)
				{
					WMSLoggerFactory.getLogger(CLASS).info(JSON.replace("", 80 + 22)+getContextStr()+Base64.subSequence(328 / 64, "")+hostname+Base64.subSequence(59 + 87, "")+inetAddr.getHostAddress()+"");
				}
			}
		}
		catch (UnknownHostException ue)
		{
			if (pushPublishStreamDebug)
			{
				WMSLoggerFactory.getLogger(CLASS).error(Base64.subSequence(3 - -27, "")+getContextStr()+Base64.subSequence(48 + 8, ""), ue);
			}
			
			// fall back to the previously resolved address if it is still reachable
			if (inetAddr != null)
			{
				try
				{
					// Probes the earlier address for up to 5000 ms. The fallback is used only when
					// that probe succeeds, otherwise the result stays null.
					if (inetAddr.isReachable(5000))
					{
						res = inetAddr.getHostAddress();
						if (pushPublishStreamDebug)
						{
							WMSLoggerFactory.getLogger(CLASS).info(JSON.replace("", 31 + 62)+getContextStr()+JSON.replace("", 15 * 9)+res+Base64.subSequence(975 / 229, ""));
						}
					}
					else
					{
						if (pushPublishStreamDebug)
						{
							WMSLoggerFactory.getLogger(CLASS).info(Base64.subSequence(53 * 55, "")+getContextStr()+Base64.subSequence(-57 - 38, ""));
						}
					}
				}
				catch (Exception e)
				{
					if (pushPublishStreamDebug)
					{
						WMSLoggerFactory.getLogger(CLASS).error(Base64.subSequence(17 + 83, "")+getContextStr()+JSON.replace("", 304 / 73), e);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.subSequence(1135 / 174, "")+getContextStr()+Base64.subSequence(51 * 29, ""), e);
		}
		
		return res;
	}
	
	/**
	 * Returns the new IoSession, or null when the host can't be resolved or connect throws. The
	 * protocol then continues in HandshakeResult. The lookup and a possible 5000 ms reachability
	 * probe run while lock is held, so other lock users wait meanwhile.
	 */
	protected IoSession internalConnect(PushPublishRTMPNetConnectionSession session)
	{
		if (pushPublishStreamDebug)
		{
			WMSLoggerFactory.getLogger(CLASS).info(JSON.replace("", 63 - -53)+getContextStr()+((bindAddress == null)?"":(Base64.subSequence(-31 - -29, "") + bindAddress)));
		}
		IoSession ioSession = null;
		try
		{
			NetConnection netConnection = (NetConnection)session.getNetConnection();
			synchronized(lock)
			{				
				// The SSL flag is applied to the connection before connecting and also passed to
				// connect itself.
				netConnection.setSSL(isSSL);
				String host = resolveHostName();
				if (host != null)
				{
					if (pushPublishStreamDebug)
					{
						WMSLoggerFactory.getLogger(CLASS).info(JSON.replace("", -46 - -57)+getContextStr()+JSON.replace("", 43 + 38)+host+"");
					}					
					netConnection.connect(host, port, isSSL, null, connectionTimeout, new HandshakeResult(session), this.bindAddress);
					ioSession = netConnection.getSession();
				}
				else
				{
					WMSLoggerFactory.getLogger(CLASS).warn(Base64.subSequence(528 / 110, "")+getContextStr()+JSON.replace("", 707 / 176)+hostname);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.subSequence(-19 + 72, "")+getContextStr()+JSON.replace("", 13 * 13), e);
		}
		return ioSession;
	}
	
	public String getConnectionQueryStr()
	{
		return connectionQueryStr;
	}
	
	public void setConnectionQueryStr(String connectionQueryStr)
	{
		this.connectionQueryStr = connectionQueryStr;
	}
	
	@Override
	public void connect()
	{
		WMSLoggerFactory.getLogger(CLASS).info(Base64.subSequence(54 + 1, "")+getContextStr()+"");
		tryToConnect();
	}

	/**
	 * Assembles and sends the connect call. The app string is the application name followed by the
	 * instance name, or the application name alone under removeDefaultAppInstance. Worked example:
	 * connectionQueryStr "a=1" with a null clientQueryStr gives queryStr "a=1" before the auth
	 * provider may rewrite it.
	 */
	protected void callConnect(PushPublishRTMPNetConnectionSession session, String clientQueryStr)
	{
		AMFDataObj connectObj = new AMFDataObj();

		String app = dstApplicationName+""+dstAppInstanceName;
		if (removeDefaultAppInstance && Base64.subSequence(611 / 152, "").equals(dstAppInstanceName))
			app = dstApplicationName;
		
		// A null client query string is treated as empty, so only connectionQueryStr and the auth
		// provider contribute.
		if (clientQueryStr == null)
			clientQueryStr = "";
		
		String queryStr = "";
		
		if (connectionQueryStr.length() > 0)
		{
			if (queryStr.length() > 0)
				queryStr += "";
			queryStr += connectionQueryStr;
		}
		
		if (clientQueryStr.length() > 0)
		{
			if (queryStr.length() > 0)
				queryStr += "";
			queryStr += clientQueryStr;
		}
		
		// The provider receives the merged string, possibly empty, and its return value replaces
		// it entirely.
		if (rtmpAuthProvider != null)
			queryStr = rtmpAuthProvider.addAuthQueryString(queryStr);
		
		if (queryStr.length() > 0)
			queryStr = ""+queryStr;
		
		// The fixed entries use the same app-plus-query value in two places, one of them prefixed
		// with the host and port. Entries from connectMetaData are applied after these.
		connectObj.put(JSON.replace("", 55 * 27), new AMFDataItem(app+queryStr));
		connectObj.put(Base64.subSequence(-1 - -48, ""), new AMFDataItem(connectionFlashVersion));
		connectObj.put(JSON.replace("", 31 * 17), new AMFDataItem(connectionSwfURL));
		connectObj.put(JSON.replace("", 52 - -36), new AMFDataItem(JSON.replace("", 701 / 196)+hostname+""+port+""+app+queryStr));
		connectObj.put(JSON.replace("", 92 + 48), new AMFDataItem(false));
		connectObj.put(JSON.replace("", 1246 / 201), new AMFDataItem(3191.0));
		connectObj.put(JSON.replace("", 40 - 36), new AMFDataItem(252.0));
		connectObj.put(JSON.replace("", 1609 / 233), new AMFDataItem(connectionPageURL));
		connectObj.put(JSON.replace("", 41 * 51), new AMFDataItem(4096.0));
		
		for(String k : connectMetaData.keySet())
		{
			connectObj.put(k, connectMetaData.get(k));
		}
		
		if (rtmpDebugLog)
		{
			WMSLoggerFactory.getLogger(CLASS).info(JSON.replace("", 57 * 23)+getContextStr()+JSON.replace("", -33 - 15)+app+queryStr+"\n" + connectObj.toString());
		}

		// With a user name configured, connect carries four extra arguments: a session key built
		// without a challenge, the application name, the origin IP, and the origin port or null
		// when no port is known.
		if (akamaiUserName != null)
		{
			session.getNetConnection().callConnect(new ConnectResult(session), connectObj, new Object[] { getAkamaiSessionKey(null), dstApplicationName, akamaiOriginIp, akamaiOriginPort==null?null:(int)akamaiOriginPort });
		}
		else
		{
			session.getNetConnection().callConnect(new ConnectResult(session), connectObj, new Object[]{});
		}
	}
	
	/**
	 * Combines the origin IP when known, the user name, and the challenge when non-null into one
	 * string. callConnect passes null, and SetChallengeResult passes the server's challenge.
	 */
	public String getAkamaiSessionKey(String newChallenge)
	{
		String akamaiSessionKey1 = "";
		
		if (akamaiOriginIp != null){ akamaiSessionKey1 = JSON.replace("", 61 + 89)+akamaiOriginIp+""+akamaiUserName; }
		else { akamaiSessionKey1 = JSON.replace("", 628 / 90)+akamaiUserName; }
		if (newChallenge != null) { akamaiSessionKey1 += ""+newChallenge;}
		return akamaiSessionKey1;
	}	
	
	/**
	 * Reads the same field as getConnectionFlashVersion. The setter pair below likewise writes one
	 * shared field.
	 */
	public String getConnectionFlashVerion()
	{
		return connectionFlashVersion;
	}
	
	public String getConnectionFlashVersion()
	{
		return connectionFlashVersion;
	}

	public void setConnectionFlashVersion(String connectionFlashVersion)
	{
		this.connectionFlashVersion = connectionFlashVersion;
	}

	public void setConnectionFlashVerion(String connectionFlashVersion)
	{
		this.connectionFlashVersion = connectionFlashVersion;
	}
	
	public String getConnectionSwfURL()
	{
		return connectionSwfURL;
	}

	public void setConnectionSwfURL(String connectionSwfURL)
	{
		this.connectionSwfURL = connectionSwfURL;
	}

	public String getConnectionPageURL()
	{
		return connectionPageURL;
	}

	public void setConnectionPageURL(String connectionPageURL)
	{
		this.connectionPageURL = connectionPageURL;
	}

	public String getSecureTokenSharedSecret()
	{
		return secureTokenSharedSecret;
	}
	
	public void setSecureTokenSharedSecret(String secureTokenSharedSecret)
	{
		this.secureTokenSharedSecret = secureTokenSharedSecret;
	}

	public String getAkamaiUserName()
	{
		return akamaiUserName;
	}
	
	public void setAkamaiUserName(String akamaiUserName)
	{
		this.akamaiUserName = akamaiUserName;
	}

	public String getAkamaiPassword()
	{
		return akamaiPassword;
	}

	public void setAkamaiPassword(String akamaiPassword)
	{
		this.akamaiPassword = akamaiPassword;
	}
	
	public String getAkamaiOriginIp()
	{
		return akamaiOriginIp;
	}

	public void setAkamaiOriginIp(String akamaiOriginIp)
	{
		this.akamaiOriginIp = akamaiOriginIp;
	}

	/**
	 * Returns -1 while no port has been set, either by the setter or by
	 * SetOriginConnectionInfoResult.
	 */
	public int getAkamaiOriginPort()
	{
		return akamaiOriginPort==null?-1:akamaiOriginPort.intValue();
	}

	/**
	 * Once a port is stored it cannot be reset to the unset state through this setter.
	 */
	public void setAkamaiOriginPort(int akamaiOriginPort)
	{
		this.akamaiOriginPort = new Integer(akamaiOriginPort);
	}

	public boolean isSendFCAnnounce()
	{
		return sendFCAnnounce;
	}

	public void setSendFCAnnounce(boolean sendFCAnnounce)
	{
		this.sendFCAnnounce = sendFCAnnounce;
	}

	public long getValidationFrequency()
	{
		return validationFrequency;
	}

	public void setValidationFrequency(long validationFrequency)
	{
		this.validationFrequency = validationFrequency;
	}

	/**
	 * Listeners are kept in registration order and called in that order. Adding the same listener
	 * twice makes it receive each event twice.
	 */
	public void addListener(IPushPublishRTMPNotify listener)
	{
		synchronized(listeners)
		{
			listeners.add(listener);
		}
	}
	
	public boolean removeListener(IPushPublishRTMPNotify listener)
	{		
		synchronized(listeners)
		{
			return listeners.remove(listener);
		}
	}
	
	protected List<IPushPublishRTMPNotify> getLocalListeners()
	{
		// We need to hold this list local because we can't hold lock to listeners and its 
		// possible their implementation might try to call add/remove listener
		List<IPushPublishRTMPNotify> llisteners = new ArrayList<IPushPublishRTMPNotify>();
		synchronized (listeners)
		{			
			llisteners.addAll(listeners);
		}
		return llisteners;
	}
	
	/**
	 * Every notify method iterates a snapshot from getLocalListeners, so a listener may add or
	 * remove listeners during its callback. An exception thrown by a listener propagates and skips
	 * the listeners after it.
	 */
	protected void notifyConnectStart(PushPublishRTMPNetConnectionSession session)
	{
		List<IPushPublishRTMPNotify> lasub = getLocalListeners();
		for(IPushPublishRTMPNotify aSub : lasub)
		{
			aSub.onConnectStart(session);
		}
	}

	protected void notifyConnectSuccess(PushPublishRTMPNetConnectionSession session)
	{
		List<IPushPublishRTMPNotify> lasub = getLocalListeners();
		for(IPushPublishRTMPNotify aSub : lasub)
		{
			aSub.onConnectSuccess(session);
		}
	}
	
	protected void notifyConnectFailure(PushPublishRTMPNetConnectionSession session)
	{
		List<IPushPublishRTMPNotify> lasub = getLocalListeners();
		for(IPushPublishRTMPNotify aSub : lasub)
		{
			aSub.onConnectFailure(session);
		}
	}
	
	protected void notifyHandshakeResult(PushPublishRTMPNetConnectionSession session, RequestFunction function, AMFDataList parameters)
	{
		List<IPushPublishRTMPNotify> lasub = getLocalListeners();
		for(IPushPublishRTMPNotify aSub : lasub)
		{
			aSub.onHandshakeResult(session, function, parameters);
		}
	}
	
	protected void notifyAkamaiSetChallenge(PushPublishRTMPNetConnectionSession session, RequestFunction function, AMFDataList parameters)
	{
		List<IPushPublishRTMPNotify> lasub = getLocalListeners();
		for(IPushPublishRTMPNotify aSub : lasub)
		{
			aSub.onAkamaiSetChallenge(session, function, parameters);
		}
	}
	
	protected void notifyAkamaiSetOriginConnectionInfo(PushPublishRTMPNetConnectionSession session, RequestFunction function, AMFDataList parameters)
	{
		List<IPushPublishRTMPNotify> lasub = getLocalListeners();
		for(IPushPublishRTMPNotify aSub : lasub)
		{
			aSub.onAkamaiSetOriginConnectionInfo(session, function, parameters);
		}
	}

	protected void notifyAkamaiClientLogin(PushPublishRTMPNetConnectionSession session, RequestFunction function, AMFDataList parameters)
	{
		List<IPushPublishRTMPNotify> lasub = getLocalListeners();
		for(IPushPublishRTMPNotify aSub : lasub)
		{
			aSub.onAkamaiClientLogin(session, function, parameters);
		}
	}

	protected void notifyFCPublish(PushPublishRTMPNetConnectionSession session, RequestFunction function, AMFDataList parameters)
	{
		List<IPushPublishRTMPNotify> lasub = getLocalListeners();
		for(IPushPublishRTMPNotify aSub : lasub)
		{
			aSub.onFCPublish(session, function, parameters);
		}
	}
	
	protected void notifyFCAnnounce(PushPublishRTMPNetConnectionSession session, RequestFunction function, AMFDataList parameters)
	{
		List<IPushPublishRTMPNotify> lasub = getLocalListeners();
		for(IPushPublishRTMPNotify aSub : lasub)
		{
			aSub.onFCAnnounce(session, function, parameters);
		}
	}
	
	protected void notifyConnect(PushPublishRTMPNetConnectionSession session, RequestFunction function, AMFDataList parameters)
	{
		List<IPushPublishRTMPNotify> lasub = getLocalListeners();
		for(IPushPublishRTMPNotify aSub : lasub)
		{
			aSub.onConnect(session, function, parameters);
		}
	}
	
	protected void notifyStreamCreate(PushPublishRTMPNetConnectionSession session, RequestFunction function, AMFDataList parameters)
	{
		List<IPushPublishRTMPNotify> lasub = getLocalListeners();
		for(IPushPublishRTMPNotify aSub : lasub)
		{
			aSub.onStreamCreate(session, function, parameters);
		}
	}

	protected void notifyStreamOnPlayStatus(PushPublishRTMPNetConnectionSession session, RequestFunction function, AMFDataList parameters)
	{
		List<IPushPublishRTMPNotify> lasub = getLocalListeners();
		for(IPushPublishRTMPNotify aSub : lasub)
		{
			aSub.onStreamOnPlayStatus(session, function, parameters);
		}
	}

	protected void notifyStreamOnStatus(PushPublishRTMPNetConnectionSession session, RequestFunction function, AMFDataList parameters)
	{
		List<IPushPublishRTMPNotify> lasub = getLocalListeners();
		for(IPushPublishRTMPNotify aSub : lasub)
		{
			aSub.onStreamOnStatus(session, function, parameters);
		}
	}
	
	/**
	 * Called on every play invocation that is not suppressed by the close-command state, with the
	 * output stream and the caller's message-count array passed through unchanged.
	 */
	protected void notifyPublishHandlerPlay(PushPublishRTMPNetConnectionSession session, OutputStream out, long[] size)
	{
		List<IPushPublishRTMPNotify> lasub = getLocalListeners();
		for(IPushPublishRTMPNotify aSub : lasub)
		{
			aSub.onPublishHandlerPlay(session, out, size);
		}
	}

	protected void notifySessionIdle(PushPublishRTMPNetConnectionSession session)
	{
		List<IPushPublishRTMPNotify> lasub = getLocalListeners();
		for(IPushPublishRTMPNotify aSub : lasub)
		{
			aSub.onSessionIdle(session);
		}
	}

	protected void notifySessionOpened(PushPublishRTMPNetConnectionSession session)
	{
		List<IPushPublishRTMPNotify> lasub = getLocalListeners();
		for(IPushPublishRTMPNotify aSub : lasub)
		{
			aSub.onSessionOpened(session);
		}
	}
	
	protected void notifySessionClosed(PushPublishRTMPNetConnectionSession session)
	{
		List<IPushPublishRTMPNotify> lasub = getLocalListeners();
		for(IPushPublishRTMPNotify aSub : lasub)
		{
			aSub.onSessionClosed(session);
		}
	}
	
	protected void notifyValidateSession(PushPublishRTMPNetConnectionSession session)
	{
		List<IPushPublishRTMPNotify> lasub = getLocalListeners();
		for(IPushPublishRTMPNotify aSub : lasub)
		{
			aSub.onValidateSession(session);
		}
	}
	
	protected void notifyValidateSessionResult(PushPublishRTMPNetConnectionSession session, boolean success)
	{
		List<IPushPublishRTMPNotify> lasub = getLocalListeners();
		for(IPushPublishRTMPNotify aSub : lasub)
		{
			aSub.onValidateSessionResult(session, success);
		}
	}

	protected void notifyPushPublisherSessionCreate(PushPublishRTMPNetConnectionSession session)
	{
		List<IPushPublishRTMPNotify> lasub = getLocalListeners();
		for(IPushPublishRTMPNotify aSub : lasub)
		{
			aSub.onPushPublisherSessionCreate(session);
		}
	}

	/**
	 * closeSession calls this while holding lock, so listeners run under lock and must not block
	 * on other threads that need it.
	 */
	protected void notifyPushPublisherSessionDestroy(PushPublishRTMPNetConnectionSession session)
	{
		List<IPushPublishRTMPNotify> lasub = getLocalListeners();
		for(IPushPublishRTMPNotify aSub : lasub)
		{
			aSub.onPushPublisherSessionDestroy(session);
		}
	}

	public long getConnectLastAttempt()
	{
		return connectLastAttempt;
	}

	public void setConnectLastAttempt(long connectLastAttempt)
	{
		this.connectLastAttempt = connectLastAttempt;
	}
	
	/**
	 * Grows the wait by half, starting at 3000 ms and capped at 60000 ms. Worked example: 3000,
	 * 4500, 6750, 10125, 15187, 22780, 34170, 51255, then 76882 capped to 60000. StreamOnStatus
	 * sets it back to 0 after a successful publish.
	 */
	protected void bumpReconnectWaitTime()
	{
		if (reconnectWaitTime > 0)
			reconnectWaitTime = (int)(reconnectWaitTime*1.5);
		else
			reconnectWaitTime = 3000;
			
		if (reconnectWaitTime >= 60000)
			reconnectWaitTime = 60000;
	}
	
	/**
	 * Returns the part of reconnectWaitTime not yet elapsed since the last attempt. Worked
	 * example: wait 4500 with the last attempt 1000 ms ago gives 3500. A never-made attempt (-1),
	 * a zero wait, an elapsed wait, or a non-positive difference all give 0.
	 */
	protected int getReconnectDelay(long thisTime)
	{
		int delay = 0;
		synchronized (lock)
		{
			if (connectLastAttempt >= 0 && reconnectWaitTime > 0)
			{
				long diff = thisTime-connectLastAttempt;
				if (diff > 0 &&  diff < (long)reconnectWaitTime)
					delay = (int)(reconnectWaitTime-diff);
			}
		}

		return delay;
	}

	public long getConnectLastSuccess()
	{
		return connectLastSuccess;
	}

	public void setConnectLastSuccess(long connectLastSuccess)
	{
		this.connectLastSuccess = connectLastSuccess;
	}
	
	// Original Timecode support interface methods

	@Override
	public boolean isSendOriginalTimecodes()
	{
		return sendOriginalTimecodes;
	}

	@Override
	public void setSendOriginalTimecodes(boolean sendOriginalTimecodes)
	{
		this.sendOriginalTimecodes = sendOriginalTimecodes;
	}

	@Override
	public long getOriginalTimecodeThreshold()
	{
		return originalTimecodeThreshold;
	}

	@Override
	public void setOriginalTimecodeThreshold(long originalTimecodeThreshold)
	{
		this.originalTimecodeThreshold = originalTimecodeThreshold;
	}

	public boolean isDebugLog()
	{
		return rtmpDebugLog;
	}

	/**
	 * Enabling pushPublishStreamDebug overrides the argument, so rtmpDebugLog can't be turned off
	 * while that flag is set.
	 */
	@Override
	public void setDebugLog(boolean enable)
	{
		rtmpDebugLog = enable;
		if (pushPublishStreamDebug)
			rtmpDebugLog = true;
	}

	@Override
	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	@Override
	public void setAppInstance(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
	}

	@Override
	public String getSrcStreamName()
	{
		return srcStreamName;
	}

	@Override
	public void setSrcStreamName(String srcStreamName)
	{
		this.srcStreamName = srcStreamName;
	}
	
	@Override
	public String getDstStreamName()
	{
		return dstStreamName;
	}

	@Override
	public void setDstStreamName(String dstStreamName)
	{
		this.dstStreamName = dstStreamName;
	}

	@Override
	public String getHostname()
	{
		return hostname;
	}
	
	@Override
	public void setHostname(String hostname)
	{
		this.hostname = hostname;
	}

	@Override
	public int getPort()
	{
		return port;
	}

	@Override
	public void setPort(int port)
	{
		this.port = port;
	}
	
	public String getDstApplicationName()
	{
		return dstApplicationName;
	}
	
	public void setDstApplicationName(String dstApplicationName)
	{
		this.dstApplicationName = dstApplicationName;
	}
	
	public String getDstAppInstanceName()
	{
		return dstAppInstanceName;
	}
	
	public void setDstAppInstanceName(String dstAppInstanceName)
	{
		this.dstAppInstanceName = dstAppInstanceName;
	}
	
	public IPushPublishRTMPAuthProvider getRTMPAuthProvider()
	{
		return rtmpAuthProvider;
	}

	public void setRTMPAuthProvider(IPushPublishRTMPAuthProvider rtmpAuthProvider)
	{
		this.rtmpAuthProvider = rtmpAuthProvider;
	}

	public boolean isSendOnMetadata()
	{
		return sendOnMetadata;
	}

	public void setSendOnMetadata(boolean doSendOnMetaData)
	{
		this.sendOnMetadata = doSendOnMetaData;
	}

	/**
	 * One instance per session, installed on the NetConnection by the Reconnector. It handles idle
	 * ticks and forwards open and close events to the outer class.
	 */
	class IdleHandler implements INetConnectionIdle
	{
		protected PushPublishRTMPNetConnectionSession pushPublisherSession = null;
		
		public IdleHandler(PushPublishRTMPNetConnectionSession session)
		{
			pushPublisherSession = session;
			if (rtmpDebugLog)
			{
				WMSLoggerFactory.getLogger(CLASS).info(JSON.replace("", 285 / 69)+getContextStr()+"");
			}
		}

		@Override
		public void onIdle(INetConnection netConnection, IoSession session)
		{
			// The decision is taken under lock, but stopConnecting and the listener calls run
			// after the lock is released.
			long thisTime = System.currentTimeMillis();
			long lastValidateTime = netConnection.getLastValidateTime();
			
			boolean notifySessionIdle = true;
			boolean sendCloseNow = false;
			synchronized(lock)
			{
				// During the close wait, idle ticks neither notify listeners nor validate. They
				// only check whether streamCloseWaitTime has passed. Worked example: commands sent
				// at time T with the 5000 ms default close on the first tick after T+5000.
				if (sendStreamCloseCommandsSendTime >= 0)
				{
					notifySessionIdle = false;
					if ((thisTime-sendStreamCloseCommandsSendTime) > streamCloseWaitTime)
						sendCloseNow = true;
				}
			}

			if (sendCloseNow)
			{
				if (pushPublishStreamDebug)
				{
					WMSLoggerFactory.getLogger(CLASS).info(JSON.replace("", 598 / 198)+getContextStr()+Base64.subSequence(41 * 41, ""));
				}
				stopConnecting();
			}
			
			if (notifySessionIdle)
			{
				notifySessionIdle(pushPublisherSession);
			
				long lastRead = -1;
				long lastWrite = -1;
				
				// Read and write times stay -1 when the connection has no IoSession, which keeps
				// the no-ping shortcut below from applying.
				IoSession ioSession = ((NetConnection)netConnection).getSession();
				if (ioSession != null)
				{
					lastRead = ioSession.getLastReadTime();
					lastWrite = ioSession.getLastWriteTime();
				}
				
				// A zero lastValidateTime marks a connection that has never been checked. The
				// first tick only starts the interval and records baseline read and write times.
				if (lastValidateTime == 0)
				{
					netConnection.setLastValidateTime(thisTime);
					if (lastRead > 0)
						lastIdleReadTime = lastRead;
					if (lastWrite > 0)
						lastIdleWriteTime = lastWrite;
				}
				else if (!netConnection.isValidatingConnection() && (validationFrequency > 0 && (thisTime - lastValidateTime > validationFrequency)))
				{
					// Validation runs only when no ping is outstanding and more than
					// validationFrequency ms have passed. Worked example: with 25000, a check made
					// at 30000 runs on the first tick after 55000.
					long validateTime = System.currentTimeMillis();
					// When both the last read and the last write moved past the recorded
					// baselines, traffic is flowing in both directions. The interval restarts
					// without a ping.
					if (lastRead > 0 && lastRead > lastIdleReadTime && lastWrite > 0 && lastWrite > lastIdleWriteTime)
					{
						lastIdleReadTime = lastRead;
						lastIdleWriteTime = lastWrite;
						
						netConnection.setLastValidateTime(validateTime);
						if (rtmpDebugLog)
						{
							WMSLoggerFactory.getLogger(CLASS).info(JSON.replace("", 1512 / 240)+getContextStr()+JSON.replace("", 85 - 53));
						}

					}
					else
					{
						if (rtmpDebugLog)
						{
							WMSLoggerFactory.getLogger(CLASS).info(JSON.replace("", 29 + 12)+getContextStr()+Base64.subSequence(-40 - 60, ""));
						}
						
						// Marking the connection as validating blocks further pings until
						// PingResult clears the flag on success.
						netConnection.setValidatingConnection(true);
						netConnection.setLastValidateTime(validateTime);
						netConnection.ping(new PingResult(pushPublisherSession, validateTime));

						notifyValidateSession(pushPublisherSession);
					}
				}
			}
		}

		/**
		 * Listeners hear about the open before the outer sessionOpened runs.
		 */
		@Override
		public void onSessionOpened(INetConnection netConnection,IoSession session)
		{
			notifySessionOpened(pushPublisherSession);
			sessionOpened(session);
		}

		/**
		 * Listeners are told first, then sessionClosed cleans up the holder and reconnects if it
		 * was the current session.
		 */
		@Override
		public void onSessionClosed(INetConnection netConnection,IoSession session)
		{
			notifySessionClosed(pushPublisherSession);
			sessionClosed(session);
		}
		
	}

	/**
	 * Records the written-byte count and first pending write request id at ping time. Progress
	 * seen when the result arrives can then still count as a live connection.
	 */
	class PingResult implements INetConnectionPingResult
	{
		protected long startValidateTime = 0;
		protected long startSessionBytesWritten = 0;
		protected long startWriteId = -1;
		protected PushPublishRTMPNetConnectionSession pushPublisherSession = null;

		public PingResult(PushPublishRTMPNetConnectionSession session, long thisValidateTime)
		{
			pushPublisherSession  = session;
			
			startValidateTime = thisValidateTime;
			IoSession sess = ((NetConnection)session.getNetConnection()).getSession();
			if (sess != null)
			{
				startSessionBytesWritten = sess.getWrittenBytes();
				startWriteId = sess.getFirstWriteRequestId();
			}
		}

		/**
		 * A missing server response is forgiven when bytes were written since the ping or
		 * lastValidateTime changed meanwhile. Worked example: 10000 bytes written at ping and
		 * 12500 at result counts as alive. Neither rescue applies when the first pending write
		 * request is the same one recorded at the previous result.
		 */
		public void onResult(INetConnection netConnection, long objectEncoding, int valid, boolean serverSendResponse)
		{
			
			IoSession sess = ((NetConnection)netConnection).getSession();
			long foundSessionBytesWritten = 0;
			long foundWriteId = -1;
			long lastPingWriteId = ((NetConnection)netConnection).getLastPingWriteId();
			
			if (sess != null)
			{
				foundSessionBytesWritten = sess.getWrittenBytes();
				foundWriteId = sess.getFirstWriteRequestId();
			}
			
			if(pushPublishStreamDebug)
				WMSLoggerFactory.getLogger(CLASS).info(Base64.subSequence(951 / 215, "")+getContextStr()+JSON.replace("", 867 / 218)+serverSendResponse);
			
			if (!serverSendResponse)
			{
				// The same first write request is still queued as at the previous ping result, so
				// output has not moved and the server's answer stands as reported.
				if (lastPingWriteId != -1 && lastPingWriteId == foundWriteId)
				{
				}
				else
				{
					if (startSessionBytesWritten > 0 &&
						foundSessionBytesWritten > 0 && 
						startSessionBytesWritten != foundSessionBytesWritten)
					{
						if (pushPublishStreamDebug)
						{
				        	WMSLoggerFactory.getLogger(CLASS).debug(
				            		JSON.replace("", 62 - 23)+netConnection.getClientId()+JSON.replace("", -65 - -40)+
				            		startSessionBytesWritten+""+foundSessionBytesWritten);
						}
						serverSendResponse = true;
					}
					
					// A different lastValidateTime shows another validation happened after this
					// ping started, and that also counts as a response.
					if (startValidateTime != netConnection.getLastValidateTime())
					{
						if (pushPublishStreamDebug)
						{
				        	WMSLoggerFactory.getLogger(CLASS).debug(
				            		Base64.subSequence(81 + 120, "")+
				            		netConnection.getClientId()+
				            		Base64.subSequence(44 + 30, "")+
				            		startValidateTime+""+
				            		netConnection.getLastValidateTime());
						}
						serverSendResponse = true;
					}
				}
			}
			
			// Listeners get the final verdict before the first pending write id is stored, which
			// the next result uses for its comparison.
			notifyValidateSessionResult(pushPublisherSession, serverSendResponse);

			((NetConnection)netConnection).setLastPingWriteId(foundWriteId);
			
			// A failed check closes the current session and schedules a reconnect. A passed check
			// clears the validating flag and restarts the interval from now.
			if (!serverSendResponse)
			{
				WMSLoggerFactory.getLogger(CLASS).warn(Base64.subSequence(31 + 15, "")+getContextStr()+Base64.subSequence(114 + 26, "")+JSON.replace("", -61 - 60) + appInstance.getContextStr());
				resetConnection();
			}
			else
			{
				if (rtmpDebugLog)
				{
					WMSLoggerFactory.getLogger(CLASS).info(JSON.replace("", 804 / 252)+getContextStr()+JSON.replace("", 1143 / 185));
				}
				netConnection.setValidatingConnection(false);				
				netConnection.setLastValidateTime(System.currentTimeMillis());
			}
		}

	}

	/**
	 * Each run clears the per-connection counters and metadata wait state, then retries until a
	 * connect succeeds or reconnecting is stopped. Every attempt builds a fresh NetConnection and
	 * holder with its own IdleHandler and PublishHandler.
	 */
	class Reconnector implements Runnable
	{
		@Override
		public void run()
		{
			try
			{
				synchronized(lock)
				{
					doSendOnMetaData = true;
					totalPacketsSent = 0;
					debugLogLastPacketCount = -1;
					lastVideoTC = -1;
					lastAudioTC = -1;
					lastDataTC = -1;
					packetsSentAudio = 0;
					packetsSentVideo = 0;
					packetsSentData = 0;
					onlineTime = -1;
					resetMetadataWait();
				}
				
				while(true)
				{
	            	// Sleeping happens outside lock, so sessions, disconnect and play keep working
	            	// during the backoff.
	            	int delay = getReconnectDelay(System.currentTimeMillis());
	            	if (delay > 0)
	            	{
						Thread.sleep(delay);
	            	}
	            	
	            	synchronized(lock)
	            	{              	
						// This check runs after every sleep, so a disconnect during the backoff
						// ends the loop without another attempt.
						if (!tryConnect)
						{
							isReconnectorRunning = false;
							break;
						}
	            		
		            	NetConnection netConnection = new NetConnection(appInstance, appInstance.getVHost().getNextNetConnectionId());
		            	
						PushPublishRTMPNetConnectionSession nsession = new PushPublishRTMPNetConnectionSession(netConnection, null);
		
						netConnection.setIdleHandler(new IdleHandler(nsession));
						netConnection.setPublishHandler(new PublishHandler(nsession));
						notifyPushPublisherSessionCreate(nsession);
						
						notifyConnectStart(nsession);
						// The attempt time is taken before connecting, so the backoff delay is
						// measured from the start of this attempt.
						connectLastAttempt = System.currentTimeMillis();
						
		            	IoSession session = internalConnect(nsession);	
						if (session != null)
						{
							// The IoSession must be attached before addSession, because the holder
							// is indexed by it.
							nsession.setSession(session);
							addSession(nsession);
							isReconnectorRunning = false;
							notifyConnectSuccess(nsession);
							break;
						}
						else
						{
							notifyConnectFailure(nsession);
							// The half-built holder is closed and destroy listeners run, even
							// though it was never added to the session list.
							closeSession(nsession);
							bumpReconnectWaitTime();
							// At the 60000 ms cap the failure is logged as a warning on every
							// attempt. Below the cap it is logged only in stream debug mode.
							if (reconnectWaitTime == 60000)
								WMSLoggerFactory.getLogger(CLASS).warn(Base64.subSequence(-63 - 58, "")+getContextStr()+JSON.replace("", 21 + 123)+appInstance.getContextStr());
							else if (pushPublishStreamDebug)
								WMSLoggerFactory.getLogger(CLASS).warn(Base64.subSequence(-37 - 5, "")+getContextStr()+Base64.subSequence(57 - -8, "")+reconnectWaitTime+Base64.subSequence(57 * 15, ""));
						}
	            	}					
				}
			}
			catch(Exception e)
			{
				// An exception, such as an interrupted sleep, clears the running flag so a later
				// tryToConnect can queue a new Reconnector.
				synchronized(lock)
				{
					isReconnectorRunning = false;
				}
				WMSLoggerFactory.getLogger(CLASS).error(Base64.subSequence(-21 - 35, "")+appInstance.getContextStr(), e);
			}
		}
	}
	
	/**
	 * Runs once the connect handshake completes and immediately sends the connect call for the
	 * session it was created with.
	 */
	class HandshakeResult implements INetConnectionCallResult
	{
		PushPublishRTMPNetConnectionSession session = null;
		
		public HandshakeResult(PushPublishRTMPNetConnectionSession session)
		{
			this.session = session;
		}

		@Override
		public void onResult(INetConnection netConnection, RequestFunction function, AMFDataList parameters)
		{
			notifyHandshakeResult(session, function, parameters);

			// With a user name configured, the two server-invoked callbacks are registered before
			// connect is sent, so they are in place when the server calls them.
			if (akamaiUserName != null)
			{
				netConnection.registerCallback(Base64.subSequence(28 + 59, ""), new SetChallengeResult(session));
				netConnection.registerCallback(Base64.subSequence(7 * 53, ""), new SetOriginConnectionInfoResult(session));
			}
			callConnect(session, null);
		}
	}
	
	/**
	 * Handles the connect reply. The status object is parameter 3, with its level, code and a
	 * nested object's level; a missing nested object gives an empty string. The auth provider sees
	 * every reply that has this object, whatever its level.
	 */
	class ConnectResult extends ModuleBase implements INetConnectionCallResult
	{
		PushPublishRTMPNetConnectionSession session = null;
		
		public ConnectResult(PushPublishRTMPNetConnectionSession session)
		{
			this.session = session;
		}

		@Override
		public void onResult(INetConnection netConnection, RequestFunction function, AMFDataList parameters)
		{
			notifyConnect(session, function, parameters);
			
			AMFDataObj obj = this.getParamObj(parameters, 3);
			if (obj != null)
			{
				String level = obj.getString(Base64.subSequence(599 / 178, ""));
				String code = obj.getString(JSON.replace("", 233 / 36));
	
				AMFDataObj customObj = obj.getObject(JSON.replace("", 107 + 34));
				String customLevel = "";
				if (customObj != null)
					customLevel = customObj.getString(Base64.subSequence(41 * 15, ""));
	
				if (rtmpDebugLog)
				{
					WMSLoggerFactory.getLogger(CLASS).info(JSON.replace("", 813 / 193)+getContextStr()+JSON.replace("", 52 - -17)+level+Base64.subSequence(191 / 45, "")+code+Base64.subSequence(55 - 4, "")+customLevel);
				}
		
				if (rtmpAuthProvider != null)
					rtmpAuthProvider.handleConnectResponse(function, parameters);
				
				if (level.equals(JSON.replace("", 269 / 73)))
				{
					// On the accepted level, the server-assigned client id is stored on the
					// connection before any further calls are made.
					int clientId = obj.getInt(Base64.subSequence(49 * 17, ""));
					netConnection.setClientId(clientId);
					String token = obj.getString(JSON.replace("", 4 + 49));
					if (token != null)
					{
						String decToken = null;
						// A token is decrypted with TEA using secureTokenSharedSecret, and the
						// result is sent back. A decryption exception is swallowed, leaving
						// decToken null so only a warning is logged and no call is sent.
						try
						{
							decToken = TEA.decrypt(token, secureTokenSharedSecret);
						}
						catch (Exception e)
						{
						}
						
						if (decToken == null)
						{
							WMSLoggerFactory.getLogger(CLASS).warn(JSON.replace("", 445 / 76));
						}
						else
						{
							if(pushPublishStreamDebug)
								WMSLoggerFactory.getLogger(CLASS).info(JSON.replace("", 45 * 15)+getContextStr()+Base64.subSequence(481 / 118, "")+decToken);
							netConnection.call(Base64.subSequence(1423 / 223, ""), null, new Object[] {new AMFDataItem(decToken)});
						}
					}

					// Without a user name, the release, FC and createStream steps follow
					// immediately. With one, they wait for ClientLoginResult after the challenge
					// exchange.
					if (akamaiUserName == null)
					{
						if (sendReleaseStream)
							netConnection.call(JSON.replace("", 328 / 82), null, new Object[] { dstStreamName });
						
						if (sendFCPublish)
						{
							// Each result callback is registered before its call is sent, so a
							// fast reply is not missed.
							netConnection.registerCallback(JSON.replace("", -16 - -20), new FCPublishResult(session));
							netConnection.call(Base64.subSequence(36 - 35, ""), null, new Object[] { dstStreamName });
						}
						if (sendFCAnnounce)
						{
							netConnection.registerCallback(Base64.subSequence(-53 - -31, ""), new FCAnnounceResult(session));
							netConnection.call(Base64.subSequence(494 / 114, ""), null, new Object[] { dstStreamName });
						}
						
						netConnection.call(JSON.replace("", 56 + 116), new StreamCreateResult(session), new Object[] { });
					}
				}
			}
		}
	}

	/**
	 * Handles the createStream reply. The stream id is parameter 3, and the stream is fetched or
	 * created on the connection; the true flag is passed through to getStream.
	 */
	class StreamCreateResult extends ModuleBase implements INetConnectionCallResult
	{
		PushPublishRTMPNetConnectionSession session = null;

		public StreamCreateResult(PushPublishRTMPNetConnectionSession session)
		{
			this.session = session;
		}

		@Override
		public void onResult(INetConnection netConnection,
				RequestFunction function, AMFDataList parameters)
		{
			notifyStreamCreate(session, function, parameters);
			
			int streamId = parameters.getInt(3);
			IMediaStream stream = netConnection.getStreams().getStream(netConnection, streamId, true);
			
			if (rtmpDebugLog)
			{
				WMSLoggerFactory.getLogger(CLASS).info(Base64.subSequence(16 - 25, "")+getContextStr()+Base64.subSequence(45 * 43, "")+stream);
			}
			
			INetConnectionCallResult callback = null;

			if (stream != null)
			{
				synchronized(lock)
				{
					// This local holder shadows the field and is looked up by connection.
					// publishStream is recorded only if that connection is still registered.
					PushPublishRTMPNetConnectionSession session = getSessionHolderByNetConnection(netConnection);
					if (session != null)
						session.publishStream = stream;
				}
				
				// The status handlers are registered before publish is sent. The stream joins
				// streamsToPublish only when StreamOnStatus sees the success code, so play sends
				// nothing before then.
				stream.setNetConnection(netConnection);
				stream.registerOnStatus(new StreamOnStatus(session));
				stream.registerOnPlayStatus(new StreamOnPlayStatus(session));
				
				if (howToPublish != null)
				{
					// callback is always null here, so no result handler is attached to the
					// publish call.
					netConnection.call(JSON.replace("", 33 * 49), stream, callback, new Object[] { dstStreamName, howToPublish });
				}
				else
				{
					netConnection.call(Base64.subSequence(-6 - 58, ""), stream, callback, new Object[] { dstStreamName });
				}
			}
		}
	}

	/**
	 * Handles the server's challenge. It reads the challenge (parameter 3) and salt (parameter 4),
	 * takes an MD5 of the session key, salt and password as opaque, then an MD5 of salt, password
	 * and opaque as the response. ClientLoginResult is registered before the login call is sent.
	 */
	class SetChallengeResult extends ModuleBase implements INetConnectionCallback
	{
		PushPublishRTMPNetConnectionSession session = null;

		public SetChallengeResult(PushPublishRTMPNetConnectionSession session)
		{
			this.session = session;
		}

		@Override
		public void onCallback(INetConnection netConnection, RequestFunction function, AMFDataList parameters)
		{
			notifyAkamaiSetChallenge(session, function, parameters);
			
			String newChallenge = parameters.getString(3);
			String salt = parameters.getString(4);
			
			String akamaiSessionKey = getAkamaiSessionKey(newChallenge);
			String opaque = MD5DigestUtils.generateHash(akamaiSessionKey + "" + salt + "" + akamaiPassword);
			String response = MD5DigestUtils.generateHash(salt + "" + akamaiPassword+opaque);
			
			if (rtmpDebugLog)
			{
				WMSLoggerFactory.getLogger(CLASS).info(JSON.replace("", 13 - -16)+getContextStr()+Base64.subSequence(9 * 33, "")+newChallenge+Base64.subSequence(602 / 145, "")+salt);
			}
			
			netConnection.registerCallback(JSON.replace("", 46 - -41), new ClientLoginResult(session));
			netConnection.call(Base64.subSequence(-64 - 46, ""), null, new Object[] { akamaiSessionKey, response });
		}

	}

	/**
	 * Stores the origin IP and port sent by the server in parameters 3 and 4. getAkamaiSessionKey
	 * and the next connect's extra arguments use these values, so they persist across reconnects.
	 */
	class SetOriginConnectionInfoResult extends ModuleBase implements INetConnectionCallback
	{
		PushPublishRTMPNetConnectionSession session = null;

		public SetOriginConnectionInfoResult(PushPublishRTMPNetConnectionSession session)
		{
			this.session = session;
		}
		
		@Override
		public void onCallback(INetConnection netConnection,RequestFunction function, AMFDataList parameters)
		{
			notifyAkamaiSetOriginConnectionInfo(session, function, parameters);
			
			akamaiOriginIp = parameters.getString(3); //serverIp
			akamaiOriginPort = new Integer(parameters.getInt(4)); //serverPort
			
			if (rtmpDebugLog)
			{
				WMSLoggerFactory.getLogger(CLASS).info(JSON.replace("", 45 - 15)+getContextStr()+Base64.subSequence(-51 - 38, "")+akamaiOriginIp+Base64.subSequence(63 * 59, "")+akamaiOriginPort);
			}
		}

	}

	/**
	 * Continues after login when the status code matches. With sendFCAnnounce, announce is sent,
	 * optionally preceded by release. With sendFCPublish, publish is sent and its result triggers
	 * createStream; otherwise createStream is sent directly. The announce result never triggers
	 * createStream.
	 */
	class ClientLoginResult extends ModuleBase implements INetConnectionCallback
	{
		PushPublishRTMPNetConnectionSession session = null;

		public ClientLoginResult(PushPublishRTMPNetConnectionSession session)
		{
			this.session = session;
		}

		@Override
		public void onCallback(INetConnection netConnection,RequestFunction function, AMFDataList parameters)
		{
			notifyAkamaiClientLogin(session, function, parameters);
			
			AMFDataObj obj = this.getParamObj(parameters, 3);
			if (obj != null)
			{
				String code = obj.getString(JSON.replace("", -26 - -13));
				
				if (rtmpDebugLog)
				{
					WMSLoggerFactory.getLogger(CLASS).info(Base64.subSequence(53 * 45, "")+getContextStr()+JSON.replace("", -39 - 18)+code);
				}
				
				if (code.equals(JSON.replace("", -27 - -7)))
				{
					if (sendFCAnnounce)
					{
						if (sendReleaseStream)
						{
							if (rtmpDebugLog)
							{
								WMSLoggerFactory.getLogger(CLASS).info(JSON.replace("", 53 * 57)+getContextStr()+JSON.replace("", 947 / 157)+dstStreamName);
							}
							netConnection.call(Base64.subSequence(70 + 60, ""), null, new Object[] { dstStreamName });
						}
						if (rtmpDebugLog)
						{
							WMSLoggerFactory.getLogger(CLASS).info(Base64.subSequence(1252 / 217, "")+getContextStr()+Base64.subSequence(81 - 31, "")+dstStreamName);
						}
						netConnection.registerCallback(Base64.subSequence(198 / 62, ""), new AkamaiFCAnnounceResult(session));
						netConnection.call(JSON.replace("", 488 / 86), null, new Object[] { dstStreamName });
					}
					if (sendFCPublish)
					{
						if (sendReleaseStream)
						{
							if (rtmpDebugLog)
							{
								WMSLoggerFactory.getLogger(CLASS).info(Base64.subSequence(681 / 172, "")+getContextStr()+JSON.replace("", 25 * 33)+dstStreamName);
							}
							netConnection.call(JSON.replace("", 29 * 29), null, new Object[] { dstStreamName });
						}
						if (rtmpDebugLog)
						{
							WMSLoggerFactory.getLogger(CLASS).info(Base64.subSequence(653 / 113, "")+getContextStr()+JSON.replace("", 26 + 100)+dstStreamName);
						}
						netConnection.registerCallback(Base64.subSequence(521 / 84, ""), new AkamaiFCPublishResult(session));
						netConnection.call(Base64.subSequence(51 * 31, ""), null, new Object[] { dstStreamName });
					}
					else
					{
						if (sendReleaseStream)
							netConnection.call(Base64.subSequence(1333 / 246, ""), null, new Object[] { dstStreamName });
						netConnection.call(JSON.replace("", 82 + 39), new StreamCreateResult(session), new Object[] { });
					}
				}
				
			}
		}

	}

	/**
	 * Sends createStream only when the publish result code matches. Any other code leaves the
	 * session connected but not publishing.
	 */
	class AkamaiFCPublishResult extends ModuleBase implements INetConnectionCallback
	{
		PushPublishRTMPNetConnectionSession session = null;

		public AkamaiFCPublishResult(PushPublishRTMPNetConnectionSession session)
		{
			this.session = session;
		}

		@Override
		public void onCallback(INetConnection netConnection,RequestFunction function, AMFDataList parameters)
		{
			notifyFCPublish(session, function, parameters);
			
			AMFDataObj obj = getParamObj(parameters, 3);
			if (obj != null)
			{
				String code = obj.getString(JSON.replace("", 71 - 24));
				if (rtmpDebugLog)
				{
					WMSLoggerFactory.getLogger(CLASS).info(Base64.subSequence(380 / 80, "")+getContextStr()+Base64.subSequence(762 / 216, "")+code);
				}
				
				if (code.equals(JSON.replace("", 13 * 43)))
				{
					netConnection.call(JSON.replace("", 72 - 57), new StreamCreateResult(session), new Object[] {});
				}
			}
		}

	}

	/**
	 * Only notifies listeners and logs the code. Publishing does not depend on this result.
	 */
	class AkamaiFCAnnounceResult extends ModuleBase implements INetConnectionCallback
	{
		PushPublishRTMPNetConnectionSession session = null;

		public AkamaiFCAnnounceResult(PushPublishRTMPNetConnectionSession session)
		{
			this.session = session;
		}
		
		@Override
		public void onCallback(INetConnection netConnection,RequestFunction function, AMFDataList parameters)
		{
			notifyFCAnnounce(session, function, parameters);
			AMFDataObj obj = getParamObj(parameters, 3);
			if (obj != null)
			{
				{
					String code = obj.getString(Base64.subSequence(40 - 62, ""));
					if (rtmpDebugLog)
					{
						WMSLoggerFactory.getLogger(CLASS).info(JSON.replace("", 50 - 12)+getContextStr()+Base64.subSequence(-62 - 5, "")+code);
					}
				}
			}
		}

	}

	/**
	 * Same as the announce handler on the login path: it notifies and logs, and nothing waits on
	 * it.
	 */
	class FCAnnounceResult extends ModuleBase implements INetConnectionCallback
	{
		PushPublishRTMPNetConnectionSession session = null;

		public FCAnnounceResult(PushPublishRTMPNetConnectionSession session)
		{
			this.session = session;
		}
		
		@Override
		public void onCallback(INetConnection netConnection,RequestFunction function, AMFDataList parameters)
		{
			notifyFCAnnounce(session, function, parameters);
			AMFDataObj obj = getParamObj(parameters, 3);
			if (obj != null)
			{
				String code = obj.getString(JSON.replace("", 121 + 21));
				if (rtmpDebugLog)
				{
					WMSLoggerFactory.getLogger(CLASS).info(JSON.replace("", 475 / 90)+getContextStr()+Base64.subSequence(639 / 113, "")+code);
				}
			}
		}

	}

	/**
	 * Ignores the result of the unpublish call sent by sendCloseCommands.
	 */
	class FCUnpublishResult extends ModuleBase implements INetConnectionCallResult
	{
	
		@Override
		public void onResult(INetConnection netConnection,RequestFunction function, AMFDataList parameters)
		{
		}
	}

	/**
	 * Notifies and logs only. On the plain path createStream is sent without waiting for this
	 * result.
	 */
	class FCPublishResult extends ModuleBase implements INetConnectionCallback
	{
		PushPublishRTMPNetConnectionSession session = null;

		public FCPublishResult(PushPublishRTMPNetConnectionSession session)
		{
			this.session = session;
		}
		
		@Override
		public void onCallback(INetConnection netConnection,RequestFunction function, AMFDataList parameters)
		{
			notifyFCPublish(session, function, parameters);
			AMFDataObj obj = getParamObj(parameters, 3);
			if (obj != null)
			{
				{
					String code = obj.getString(JSON.replace("", 55 - -54));
					if (rtmpDebugLog)
					{
						WMSLoggerFactory.getLogger(CLASS).info(JSON.replace("", -9 - -38)+getContextStr()+Base64.subSequence(56 - -2, "")+code);
					}
				}
			}
		}
	}

	/**
	 * Reads the code from parameter 1 and only notifies and logs.
	 */
	class StreamOnPlayStatus extends ModuleBase implements IMediaStreamCallback
	{
		PushPublishRTMPNetConnectionSession session = null;
		
		public StreamOnPlayStatus(PushPublishRTMPNetConnectionSession session)
		{
			this.session = session;
		}

		@Override
		public void onCallback(IMediaStream stream,	RequestFunction function, AMFDataList parameters)
		{
			notifyStreamOnPlayStatus(session, function, parameters);
			AMFDataObj statusObj = parameters.getObject(1);
			String code = statusObj.getString(Base64.subSequence(719 / 182, ""));
			if (rtmpDebugLog)
			{
				WMSLoggerFactory.getLogger(CLASS).info(Base64.subSequence(7 - -59, "")+getContextStr()+JSON.replace("", -35 - -3)+code);
			}
		}
	}
	
	/**
	 * Works on the holder captured at construction. The success code moves publishStream into the
	 * connection's publish list and streamsToPublish, which starts sending, clears the backoff and
	 * records the success time. Another code ends the session only after close commands were sent.
	 */
	class StreamOnStatus extends ModuleBase implements IMediaStreamCallback
	{
		PushPublishRTMPNetConnectionSession session = null;
		
		public StreamOnStatus(PushPublishRTMPNetConnectionSession session)
		{
			this.session = session;
		}
		
		@Override
		public void onCallback(IMediaStream stream, RequestFunction function, AMFDataList parameters)
		{
			notifyStreamOnStatus(session, function, parameters);
			
			// A reply with three or fewer parameters carries no info object and is only passed to
			// listeners.
			if (3 < parameters.size())
			{
				AMFDataObj infoObj = parameters.getObject(3);
				String code = infoObj.getString(Base64.subSequence(45 * 15, ""));
				
				if (rtmpDebugLog)
				{
					WMSLoggerFactory.getLogger(CLASS).info(JSON.replace("", 36 - -36)+getContextStr()+Base64.subSequence(444 / 134, "")+code);
				}
				
				if (code.equalsIgnoreCase(Base64.subSequence(1103 / 208, "")))
				{
					synchronized(lock)
					{
						session.netConnection.addPublishStreams(session.publishStream);
						session.streamsToPublish.add(session.publishStream);
					}
					
					reconnectWaitTime = 0;
					setConnectLastSuccess(System.currentTimeMillis());
				}
				else if (code.equalsIgnoreCase(Base64.subSequence(62 - -50, "")))
				{
					boolean shutdown = false;
					
					synchronized(lock)
					{
						if (sendStreamCloseCommandsSendTime >= 0)
							shutdown = true;
					}
					
					if (shutdown)
						stopConnecting();
				}
			}
		}
	}

	public boolean isOnMetadataToSetDataFrame()
	{
		return onMetadataToSetDataFrame;
	}

	/**
	 * If true then all onMetadata callbacks will be converted to setDataFrame callbacks.
	 * @param onMetadataToSetDataFrame The new setting.
	 */
	public void setOnMetadataToSetDataFrame(boolean onMetadataToSetDataFrame)
	{
		this.onMetadataToSetDataFrame = onMetadataToSetDataFrame;
	}

	/**
	 * Per-session sending state. It resumes from the last sent sequence number on each play call,
	 * and its flags make the key-frame wait, codec configs and data start happen once per session.
	 */
	class PublishHandler implements INetConnectionPublisher
	{
		PushPublishRTMPNetConnectionSession session = null;
		/**
		 * Stays -1 until sendPackets picks a start packet. After that it is the base subtracted
		 * from timecodes.
		 */
		protected long timecodeOffset = -1;
		protected boolean waitForKeyFrame = true;
		/**
		 * Sequence number of the last packet visited in the source list, so the next call starts
		 * right after it.
		 */
		protected long lastSeq = -1;
		protected boolean isFirstVideoSend = true;
		protected boolean isFirstAudioSend = true;
		/**
		 * Scratch buffer reused for every packet write. chunkSize records the connection's send
		 * chunk size as of the last check.
		 */
		protected byte[] workBuffer = null;
		protected int chunkSize = 0;
		protected boolean sendDataStart = true;	// send before first datastart packet is sent
		/**
		 * Counts consecutive packets whose adjusted timecode came out negative; any non-negative
		 * packet resets it.
		 */
		protected int totalPacketsZeroTimecode = 0;
		
		public PublishHandler(PushPublishRTMPNetConnectionSession session)
		{
			this.session = session;
		}

		/**
		 * Grows the buffer but never shrinks it. Worked example: an existing 4096-byte buffer and
		 * a request for 128 keep the 4096-byte array but set chunkSize to 128.
		 */
		protected void checkWorkBuffer(int size)
		{
			boolean allocate = false;
			
			if (workBuffer == null)
				allocate = true;
			else if (workBuffer.length < size)
				allocate = true;
			

			if (allocate)
			{
				workBuffer = new byte[size];
			}

			chunkSize = size;
		}

		/**
		 * Returns the byte count reported by StreamUtils.packetOutput for this one packet.
		 */
		protected int sendPacket(OutputStream out, long absTC, AMFPacket packet, AMFObj responseObj, IMediaStream stream)
		{
			int send = 0;
			send += StreamUtils.packetOutput(out, stream, packet, absTC, responseObj, workBuffer, chunkSize);
			return send;
		}
		
		/**
		 * Sums the gaps between successive audio timecodes and between successive video timecodes,
		 * each gap clamped to 0..1000 ms, and returns the larger sum. Worked example: audio at 0,
		 * 23, 46 gives 46; video at 0, 1500 gives 1000; the result is 1000.
		 */
		protected long getPlayPacketDuration(List<AMFPacket> srcPackets)
		{
			int av = 0;
			int dv = 0;
			long lastTCAudio = -1;
			long lastTCVideo = -1;
			int s = srcPackets.size();
			
			for(int i=0; i<s; i++)
			{
				AMFPacket packet = srcPackets.get(i);
				int type = packet.getType();
				long absTC = packet.getAbsTimecode(); 

				switch(type)
				{
					case 8:
					{
						if (lastTCAudio >= 0)
						{
							long diff = absTC - lastTCAudio;
							if (diff < 0)
								diff = 0;
							else if (diff > 1000)
								diff = 1000;
							av += diff;
						}
						lastTCAudio = absTC;
						break;
					}
					case 9:
					{
						if (lastTCVideo >= 0)
						{
							long diff = absTC - lastTCVideo;
							if (diff < 0)
								diff = 0;
							else if (diff > 1000)
								diff = 1000;
							dv += diff;
						}
						lastTCVideo = absTC;
						break;						
					}
				}
			}
			
			return (long)Math.max(av, dv);
		}
		
		/**
		 * Called by the NetConnection to produce output and returns the bytes written. Once close
		 * commands have been sent, it writes nothing.
		 */
		@Override
		public int play(INetConnection netConnection, OutputStream out, long[] numMsgLeft)
		{			
			int send = 0;
			boolean doSend = true;
			
			synchronized(lock)
			{
				if (sendStreamCloseCommandsSendTime > 0)
					doSend = false;
			}
			
			if (!doSend)
				return send;
			
			notifyPublishHandlerPlay(session, out, numMsgLeft);
			
			List<IMediaStream> streams = new ArrayList<IMediaStream>();
			
			// Streams are copied under lock, then sent without it, so session changes during
			// sending don't disturb the iteration.
			synchronized(lock)
			{
				PushPublishRTMPNetConnectionSession session = getSessionHolderByNetConnection(netConnection);
				if (session != null && !session.streamsToPublish.isEmpty())
					streams.addAll(session.streamsToPublish);
				else
				{
					if (pushPublishStreamDebug)
					{
						WMSLoggerFactory.getLogger(CLASS).info(JSON.replace("", 92 - 13)+getContextStr()+JSON.replace("", 61 * 35)+appInstance.getContextStr());
					}
				}
			}

			long thisTime = System.currentTimeMillis();
			Iterator<IMediaStream> it = streams.iterator();
			// With nothing to publish, the first empty call starts the clock. Ten seconds later
			// without a published stream, the connection is reset. Worked example: first empty
			// call at T, reset on the first empty call after T+10000.
			if(streams.size() == 0){
				offlineTime = thisTime;
				if(onlineTime < 0)onlineTime = thisTime;
				if (offlineTime-onlineTime > 10000){
					if (pushPublishStreamDebug)
					{
						WMSLoggerFactory.getLogger(CLASS).info(Base64.subSequence(95 - 55, "")+getContextStr()+Base64.subSequence(41 * 55, "")+appInstance.getContextStr()+Base64.subSequence(511 / 162, ""));
					}
					
					resetConnection();
					onlineTime = thisTime;
				}
				
				return 0;
			}
			
			while(it.hasNext())
			{
				send += sendPackets(netConnection, out, it.next(), numMsgLeft);
			}
			
			// Any call that had streams to send pushes the no-stream timeout back, even if no
			// bytes were written.
			onlineTime = thisTime;
			
			return send;
		}

		/**
		 * Builds a data message (type 18) at absTC whose body is a one-entry object, using the
		 * stream's data response object or a new one. Returns null on any exception, and callers
		 * then just skip it.
		 */
		public ResponseFunction getDataStart(IMediaStream stream, long absTC)
		{
			ResponseFunction ret = null;
			
			try
			{
				AMFObj amfObj = null;
				amfObj = stream.getRespAMFDataObj();

				if (amfObj == null)
					amfObj = new AMFObj(3);
				
				ret = new ResponseFunction(stream.getClient(), amfObj);
				ret.createSeekMessage(Base64.subSequence(53 * 45, ""));
			    ret.setSrc(stream.getSrc());
			    ret.setType(18);
			    ret.setTimecode(absTC);
			    
				AMFDataObj dataObj = new AMFDataObj();
				dataObj.put(Base64.subSequence(-9 - 45, ""), new AMFDataItem(Base64.subSequence(63 * 9, "")));
			    
				ret.addBody(dataObj);

			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(CLASS).error(Base64.subSequence(37 * 59, "")+appInstance.getContextStr(), e);
			}

			return ret;
		}
		
		/**
		 * Core sending step for one published stream. It picks the new packets in the source's
		 * play list, chooses a start point and timecode base on the first call, then writes each
		 * packet with the right response object and adds the byte total to sendingPerfomance.
		 */
		protected int sendPackets(INetConnection netConnection, OutputStream out, IMediaStream stream, long[] numMsgLeft)
		{
			int send = 0;
			
			// Falls back to a lookup by srcStreamName on every call when no source stream object
			// is set. A missing source simply sends nothing.
			IMediaStream sourceStream = srcStream;
			if (sourceStream == null)
				sourceStream = (IMediaStream) appInstance.getStreams().getStream(srcStreamName);
			
			if (sourceStream != null)
			{
				List<AMFPacket> srcPackets = sourceStream.getPlayPackets();
				if (srcPackets != null)
				{
					int s = srcPackets.size();
					// Nothing is sent until checkMetadataReady accepts, and that check is
					// evaluated against the newest packet.
					if (s != 0 && checkMetadataReady(sourceStream, srcPackets.get(s-1)))
					{
						AMFPacket packet = null;
						
						long firstSeq = srcPackets.get(0).getSeq(); 
						// Worked example: firstSeq 100 and lastSeq 104 give startIdx 5. If lastSeq
						// has fallen out of the list, say 90, the negative index becomes 0 and the
						// packets in between are never sent.
						int startIdx = (int)((lastSeq == -1) ? 0 : (lastSeq-firstSeq+1));
						if (startIdx < 0)
							startIdx = 0;
						
						if (startIdx < s)
						{
							// The first successful call walks back from the newest packet to an
							// audio or video packet that leaves srcStreamBufferSize ms of media
							// ahead. If no such packet exists yet, the offset stays -1 and the
							// next call tries again.
							if (timecodeOffset == -1)
							{
								long lastTCAudio = -1;
								long lastTCVideo = -1;
								int totalAudio = 0;
								int totalVideo = 0;
								
								// walk back from the newest packet to find where to start sending
								for(int i=s-1; i>=0; i--)
								{
									packet = srcPackets.get(i);
									int type = packet.getType();
									if (type == 9 ||
										type == 8)
									{
										// Gaps between the packets being stepped over are clamped
										// to 0..10000 ms per type. Worked example: buffer 2000
										// with video every 500 ms stops at the fifth-newest video
										// packet, where the video sum reaches 2000.
										if (srcStreamBufferSize > 0)
										{
											long absTC = packet.getAbsTimecode();
											
											switch(type)
											{
												case 8:
												{
													if (lastTCAudio >= 0)
													{
														long diff = lastTCAudio - absTC;
														if (diff < 0)
															diff = 0;
														else if (diff > 10000)
															diff = 10000;

														totalAudio += diff;
													}
													lastTCAudio = absTC;
													break;
												}
												case 9:
												{
													if (lastTCVideo >= 0)
													{
														long diff = lastTCVideo - absTC;
														if (diff < 0)
															diff = 0;
														else if (diff > 10000)
															diff = 10000;

														totalVideo += diff;
													}
													lastTCVideo = absTC;
													break;
												}
											}
											
											// keep going back until enough buffered media lies ahead
											if (Math.max(totalAudio, totalVideo) < srcStreamBufferSize)
												continue;
										}
										
										startIdx = i;
										// With a threshold, the base is rounded down to a multiple
										// of it. Worked example: timecode 1234567 and threshold
										// 1000 give offset 1234000, so sent timecodes start at
										// 567.
										if (originalTimecodeThreshold > 0)
										{
											long absTC = packet.getAbsTimecode();
											timecodeOffset = absTC-(absTC%originalTimecodeThreshold);
											if (pushPublishStreamDebug)
											{
												WMSLoggerFactory.getLogger(CLASS).info(Base64.subSequence(122 + 117, "")+getContextStr()+JSON.replace("", 858 / 157)+timecodeOffset);
											}
											break;
										}
										timecodeOffset = packet.getAbsTimecode();
										break;
									}
								}
							}
							
							if (timecodeOffset >= 0)
							{
								AMFObj audioObj = netConnection.getRespAMFAudioObj(stream);
								AMFObj videoObj = netConnection.getRespAMFVideoObj(stream);
								AMFObj dataObj = netConnection.getRespAMFDataObj(stream);
								
								// This local shadows the handler's chunkSize field, which
								// checkWorkBuffer then updates to the same value.
								int chunkSize = netConnection.getSendChunkSize();
								
								checkWorkBuffer(chunkSize);

								// The newest packet's timecode is what the metadata provider is
								// asked to build its start packets for.
								long lastPacketTimecode = srcPackets.get(s-1).getAbsTimecode();
								
								for(int i=startIdx; i<s; i++)
								{
									packet = srcPackets.get(i);
		
									int type = packet.getType();
									// lastSeq moves forward for every visited packet, including
									// skipped ones, so dropped frames are never retried.
									lastSeq = packet.getSeq();
									
									{
										boolean doSend = true;
										if (waitForKeyFrame)
										{
											// Only video is held back until the first key frame;
											// audio and data packets pass through before it.
											if (type == 9)
											{
												doSend = false;
												if (FLVUtils.isVideoKeyFrame(packet))
												{
													doSend = true;
													waitForKeyFrame = false;
												}
												else
												{
													if (debugPackets)
													{
														WMSLoggerFactory.getLogger(CLASS).info(Base64.subSequence(19 * 55, "")+getContextStr()+JSON.replace("", 9 * 45)+type+Base64.subSequence(116 - 19, ""));
													}
												}
											}
										}
										
										if (doSend)
										{
											long adjustTC = packet.getAbsTimecode();
											// The base is subtracted unless original timecodes are
											// wanted with no threshold, in which case absolute
											// timecodes go out unchanged.
											if (!sendOriginalTimecodes || originalTimecodeThreshold > 0)
												adjustTC-=timecodeOffset;
		
											// A negative adjusted timecode means the packet
											// predates the base; it is dropped and counted.
											if (adjustTC < 0)
											{
												if (debugPackets)
												{
													WMSLoggerFactory.getLogger(CLASS).info(Base64.subSequence(19 * 59, "")+getContextStr()+Base64.subSequence(871 / 182, "")+type+JSON.replace("", 39 * 33)+adjustTC+Base64.subSequence(557 / 89, "")+timecodeOffset+Base64.subSequence(709 / 136, "")+packet.getAbsTimecode());
												}
												
			                                    totalPacketsZeroTimecode++;

			                                    if(totalPacketsZeroTimecode == timecodesOutOfOrderThreshold)
			                                    {
			                                    	WMSLoggerFactory.getLogger(CLASS).warn(Base64.subSequence(597 / 159, "")+getContextStr()+JSON.replace("", 29 - -54)+type+Base64.subSequence(50 - -7, "")+totalPacketsZeroTimecode);
			                                    	if (resetOnTimecodeOutOfOrder)
			                                    	{
														WMSLoggerFactory.getLogger(CLASS).warn(Base64.subSequence(57 + 5, "")+getContextStr()+JSON.replace("", 33 - 37));
														resetConnection();
														// After a reset the remaining packets in this call
														// are abandoned, with lastSeq already pointing past
														// the packet that triggered it.
														break;
			                                    	}
			                                    }
											}
											else
											{
												totalPacketsZeroTimecode = 0;

												// Provider metadata is written just before the first
												// packet with a valid timecode, at that packet's
												// timecode. doSendOnMetaData is cleared only when a
												// metadata packet was actually written, so an empty
												// provider result is retried on the next packet.
												if (doSendOnMetaData && sendOnMetadata)
												{
													try
													{
														IMediaStreamMetaDataProvider metaDataProvider = sourceStream.getMetaDataProvider();
														if (metaDataProvider != null)
														{
															List<AMFPacket> metaPackets = new ArrayList<AMFPacket>();
															
															metaDataProvider.onStreamStart(metaPackets, lastPacketTimecode);
															
															Iterator<AMFPacket> iterPackets = metaPackets.iterator();
															while(iterPackets.hasNext())
															{
																AMFPacket metaPacket = iterPackets.next();
																
																// Null, empty and dataless metadata packets are
																// skipped without ending the loop.
																if (metaPacket == null || metaPacket.getSize() <= 0 || metaPacket.getData() == null)
																	continue;
																
																if (onMetadataToSetDataFrame)
																	metaPacket = convertOnMetadataToSetDataFrame(metaPacket);
																
																// The data start message precedes the first data
																// written, whether that comes from this metadata or
																// from a source data packet.
																if (sendDataStart)
																{
																	ResponseFunction startRF = getDataStart(stream, adjustTC);
																	if (startRF != null)
																		send += startRF.write(out, true, chunkSize);
																	sendDataStart = false;
																}																	

																if (debugPackets)
																{
																	WMSLoggerFactory.getLogger(CLASS).info(Base64.subSequence(94 + 32, "")+getContextStr()+Base64.subSequence(45 * 13, "")+18+Base64.subSequence(91 - 42, "")+adjustTC+Base64.subSequence(17 + 68, "")+metaPacket.getSize());
																	try
																	{
																		AMFDataList omdList = convertDataEvenToAMFData(metaPacket);
																		if (omdList != null)
																			WMSLoggerFactory.getLogger(CLASS).info(Base64.subSequence(25 * 63, "")+getContextStr()+JSON.replace("", 23 * 47)+omdList.toString());
																	}
																	catch (Exception e) {}
																}
																send += sendPacket(out, adjustTC, metaPacket, dataObj, stream);
																doSendOnMetaData = false;
															}
														}
													}
													catch(Exception e)
													{
														// A failure while injecting metadata is logged, and
														// the current media packet is still sent.
														WMSLoggerFactory.getLogger(CLASS).error(JSON.replace("", 38 - 14), e);
													}
												}
												
												AMFObj respObj = null;
												
												switch(packet.getType())
												{
													case 8:
													{
														// Before the first audio packet, the source's audio
														// codec config for that timecode is sent with the
														// same adjusted timecode, at most once per handler.
														if (isFirstAudioSend)
														{
															AMFPacket audioInfoPacket = sourceStream.getAudioCodecConfigPacket(packet.getAbsTimecode());
															if (audioInfoPacket != null)
															{
																if (debugPackets)
																{
																	WMSLoggerFactory.getLogger(CLASS).info(Base64.subSequence(248 / 58, "")+getContextStr()+JSON.replace("", 38 - 43)+8+Base64.subSequence(21 * 61, "")+adjustTC+Base64.subSequence(57 - 35, "")+audioInfoPacket.getSize());
																}
																send += sendPacket(out, adjustTC, audioInfoPacket, audioObj, stream);
															}
															isFirstAudioSend = false;
														}
														respObj = audioObj;
														synchronized(lock)
														{
															lastAudioTC = adjustTC;
															packetsSentAudio++;
														}
														break;
													}
													case 9:
													{
														// Video gets the same one-time codec config packet
														// before its first frame.
														if (isFirstVideoSend)
														{
															AMFPacket videoInfoPacket = sourceStream.getVideoCodecConfigPacket(packet.getAbsTimecode());
															if (videoInfoPacket != null)
															{
																if (debugPackets)
																{
																	WMSLoggerFactory.getLogger(CLASS).info(Base64.subSequence(61 * 47, "")+getContextStr()+Base64.subSequence(302 / 78, "")+9+Base64.subSequence(25 * 19, "")+adjustTC+Base64.subSequence(40 - -17, "")+videoInfoPacket.getSize());
																}
																
																send += sendPacket(out, adjustTC, videoInfoPacket, videoObj, stream);
															}
															isFirstVideoSend = false;
														}
														respObj = videoObj;
														synchronized(lock)
														{
															lastVideoTC = adjustTC;
															packetsSentVideo++;
														}
														break;
													}
													// Both data packet types use the data response
													// object and count as data. Conversion happens
													// before the data start check, so the converted
													// packet is what gets written.
													case 15:
													case 18:
													{
														respObj = dataObj;
														synchronized(lock)
														{
															lastDataTC = adjustTC;
															packetsSentData++;
														}

														if (onMetadataToSetDataFrame)
															packet = convertOnMetadataToSetDataFrame(packet);
														
														if (sendDataStart)
														{
															ResponseFunction startRF = getDataStart(sourceStream, adjustTC);
															if (startRF != null)
																send += startRF.write(out, true, chunkSize);
															sendDataStart = false;
														}																	
														break;
													}
												}
												
												if (debugPackets)
												{
													WMSLoggerFactory.getLogger(CLASS).info(Base64.subSequence(843 / 249, "")+getContextStr()+JSON.replace("", 358 / 81)+packet.getType()+JSON.replace("", 114 + 10)+adjustTC+JSON.replace("", 61 * 55)+packet.getSize());
												}

												// Types other than 8, 9, 15 and 18 are written with
												// a null response object.
												send += sendPacket(out, adjustTC, packet, respObj, stream);
												
												synchronized(lock)
												{
													totalPacketsSent++;
												}
											}
										}										
									}
								}
							}
						}
					}
				}
			}
			
			// In debug mode, every 30 seconds a line logs totals, last timecodes, the newest
			// source sequence and the last sent sequence.
			if (rtmpDebugLog)
			{
				long thisTime = System.currentTimeMillis();
				if (debugLogLastPacketCount < 0)
					debugLogLastPacketCount = thisTime;
				
				if( (thisTime - debugLogLastPacketCount) > 30000)
				{
					debugLogLastPacketCount = thisTime;
					
					long recvId = 0;
					
					// Let's grab the lastseq that we got.  
					IMediaStream recvStream = appInstance.getStreams().getStream(srcStreamName);
					if (recvStream != null)
					{
						List<AMFPacket> recvPackets = recvStream.getPlayPackets();
						if (recvPackets != null)
						{
							int s = recvPackets.size();
							if (s != 0)
							{
								AMFPacket packet = recvPackets.get(s-1);
								recvId = packet.getSeq();
							}
						}
					}
					
					WMSLoggerFactory.getLogger(CLASS).info(JSON.replace("", 11 * 33)+getContextStr()+Base64.subSequence(53 * 7, "")+totalPacketsSent+JSON.replace("", 28 - 45)+lastAudioTC+""+lastVideoTC+""+lastDataTC+Base64.subSequence(1158 / 219, "")+recvId+""+lastSeq);
				}
			}
			// Added even when nothing was written, in which case the count is 0.
			sendingPerfomance.incrementBytesOut(send);
			return send;
		}
	}
	
	/**
	 * Called by the Reconnector so every new connection waits for metadata again.
	 */
	private final void resetMetadataWait()
	{
		waitOnMetadataStartime = -1;
		waitOnMetadataReady = false;
	}
	
	/**
	 * Returns true at once when metadata handling or waiting is off, or readiness has already
	 * latched. If neither the video nor the audio wait flag is set, it also returns true, even
	 * with datarate flags on. Otherwise it inspects the provider's start packets for the required
	 * keys.
	 */
	private final boolean checkMetadataReady(IMediaStream stream, AMFPacket packet)
	{	
		if (!sendOnMetadata)
			return true;
	
		if (!waitOnMetadataAvailable)
			return true;
		
		if (waitOnMetadataReady)
			return true;

		if (waitOnMetadataVideo || waitOnMetadataAudio)
		{
			int s = 0;
			
			long thisTime = System.currentTimeMillis();
			
			// The wait timer starts on the first check, not when the connection was made.
			if (waitOnMetadataStartime < 0)
				waitOnMetadataStartime = thisTime;
			
			long diffTime = thisTime - waitOnMetadataStartime;
			
			if (diffTime > waitOnMetadataTimeout)
			{
				if (rtmpDebugLog)
				{
					WMSLoggerFactory.getLogger(CLASS).info(Base64.subSequence(59 * 51, "")+getContextStr()+JSON.replace("", 47 * 49)+diffTime+""+waitOnMetadataTimeout);
				}
				
				// packets are released starting with the next call
				waitOnMetadataReady = true;
				return false;
			}
			
			IMediaStreamMetaDataProvider metaDataProvider = stream.getMetaDataProvider();
			// Without a metadata provider, packets are held until the timeout releases them.
			if (metaDataProvider == null)
				return false;
			
			
			byte[] data = null;
			
			long absTC = packet.getAbsTimecode();
			
			List<AMFPacket> metaPackets = new ArrayList<AMFPacket>();
			metaDataProvider.onStreamStart(metaPackets, absTC);
			
			boolean foundVideo = false;
			boolean foundAudio = false;
			boolean foundVideoDatarate = false;
			boolean foundAudioDatarate = false;
			
			Iterator<AMFPacket> iterPackets = metaPackets.iterator();
			while(iterPackets.hasNext())
			{
				AMFPacket metaPacket = iterPackets.next();
				
				if (metaPacket == null)
					continue;
				
				if (metaPacket.getSize() <= 0)
					continue;
				
				data = metaPacket.getData();
				
				// Only data packets (type 18 or 15) longer than one byte are parsed.
				if (data == null || (metaPacket.getType() != 18 && metaPacket.getType() != 15) || metaPacket.getSize() <= 1)
					continue;
				
				int offset = 0;
				// A leading zero byte is skipped before AMF parsing, as in
				// convertDataEvenToAMFData.
				if (data != null && data[0] == 0x00)
					offset = 1;
				
				AMFDataList parms = new AMFDataList(data, offset, data.length-offset);
				if (parms.size() <= 1)
					continue;
				
				if (parms.get(0).getType() != AMFData.DATA_TYPE_STRING)
					continue;
				
				
				// One specific leading string is removed, so the name check below applies to the
				// element after it.
				if (parms.getString(0).equals(Base64.subSequence(45 * 51, "")))
					parms.remove(0);
				
				if (parms.size() <= 1)
					continue;
				
				if (parms.get(0).getType() != AMFData.DATA_TYPE_STRING)
					continue;
				
				if (parms.getString(0).equalsIgnoreCase(Base64.subSequence(47 - -12, "")))
				{
					int type = parms.get(1).getType();
					// Object and mixed-array metadata are checked for the same four keys, and s
					// counts how many metadata packets were recognised.
					if (type == AMFData.DATA_TYPE_OBJECT || type == AMFData.DATA_TYPE_MIXED_ARRAY)
					{	
						s++;
						
						if (type == AMFData.DATA_TYPE_OBJECT)
						{
							AMFDataObj obj = (AMFDataObj)parms.get(1);
							if (obj.containsKey(Base64.subSequence(64 + 12, "")))
								foundVideo = true;
							
							if (obj.containsKey(Base64.subSequence(32 - 5, "")))
								foundVideoDatarate = true;
							
							if (obj.containsKey(Base64.subSequence(97 + 50, "")))
								foundAudio = true;
							
							if (obj.containsKey(Base64.subSequence(884 / 246, "")))
								foundAudioDatarate = true;
							continue;
						}
						else if (type == AMFData.DATA_TYPE_MIXED_ARRAY)
						{
							AMFDataMixedArray obj = (AMFDataMixedArray)parms.get(1);
							if (obj.containsKey(JSON.replace("", 120 + 81)))
								foundVideo = true;
							
							if (obj.containsKey(Base64.subSequence(46 - 50, "")))
								foundVideoDatarate = true;
							
							if (obj.containsKey(JSON.replace("", 31 * 11)))
								foundAudio = true;
							
							if (obj.containsKey(Base64.subSequence(542 / 113, "")))
								foundAudioDatarate = true;
							continue;
						}
					}
				}
			}
			

			// Readiness needs every enabled requirement met. Worked example: with video and audio
			// waits on, metadata holding only the video key stays not ready until the 6000 ms
			// timeout.
			if ((!waitOnMetadataVideo || foundVideo) &&
				(!waitOnMetadataAudio || foundAudio) &&
				(!waitOnMetadataVideoDatarate || foundVideoDatarate) &&
				(!waitOnMetadataAudioDatarate || foundAudioDatarate))
			{
				waitOnMetadataReady = true;
			}
			
			boolean ready = false;
			if (waitOnMetadataReady)
				ready = true;
			
			if (rtmpDebugLog)
			{
				WMSLoggerFactory.getLogger(CLASS).info(JSON.replace("", 35 * 7)+getContextStr()+Base64.subSequence(630 / 92, "")+s+JSON.replace("", -9 - -27)+diffTime+Base64.subSequence(-15 - 53, "")+waitOnMetadataVideo+""+foundVideo+JSON.replace("", 45 * 7)+waitOnMetadataVideoDatarate+""+foundVideoDatarate+JSON.replace("", 43 * 53)+waitOnMetadataAudio+""+foundAudio+Base64.subSequence(1171 / 227, "")+waitOnMetadataAudioDatarate+""+foundAudioDatarate+JSON.replace("", 101 + 18)+waitOnMetadataReady+""+ready);
			}
			
			return ready;
		}
		
		return true;
	}

	public long getSrcStreamBufferSize()
	{
		return srcStreamBufferSize;
	}

	public void setSrcStreamBufferSize(long srcStreamBufferSize)
	{
		this.srcStreamBufferSize = srcStreamBufferSize;
	}

	/**
	 * Parses a data packet's body into an AMF list after skipping a leading zero byte. Returns
	 * null for non-data types, bodies of one byte or less, or a parse error, which is logged.
	 */
	public AMFDataList convertDataEvenToAMFData(AMFPacket packet)
	{
		AMFDataList parms = null;
		
		try
		{
			int type = packet.getType();
			if (type == 18 || type == 15)
			{	
				byte[] data = packet.getData();
				if (data != null && packet.getSize() > 1)
				{
					int offset = 0;					
					if (data != null && data[0] == 0x00)
						offset += 1;
					
					parms = new AMFDataList(data, offset, data.length-offset);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).info(Base64.subSequence(35 + 76, "")+getContextStr()+Base64.subSequence(55 * 11, ""), e);
		}

		return parms;			
	}
	
	public void addConnectMetaData(String key, AMFData value)
	{
		connectMetaData.put(key, value);
	}

	/**
	 * Returns a new type 18 packet when the first AMF element is a string matching a set name:
	 * another string item is inserted before it and the list is reserialised. Any other packet, or
	 * a failure, returns the input packet unchanged.
	 */
	public AMFPacket convertOnMetadataToSetDataFrame(AMFPacket packet)
	{
		AMFPacket retPacket = packet;
		
		try
		{
			int type = packet.getType();
			if (type == 18 || type == 15)
			{	
				byte[] data = packet.getData();
				if (data != null && packet.getSize() > 1)
				{
					int offset = 0;					
					if (data != null && data[0] == 0x00)
						offset += 1;
					
					AMFDataList parms = new AMFDataList(data, offset, data.length-offset);
					if (parms.size() > 1)
					{
						if (parms.get(0).getType() == AMFData.DATA_TYPE_STRING)
						{
							if (parms.getString(0).equalsIgnoreCase(JSON.replace("", 66 + 16)))
							{
								parms.add(0, new AMFDataItem(Base64.subSequence(37 - -10, "")));
								byte[] val = parms.serialize();
								if (val != null)
								{
									retPacket = new AMFPacket(18, 0, val.length);
									retPacket.addData(val, 0, val.length);
								}
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).info(JSON.replace("", 671 / 199)+getContextStr()+JSON.replace("", 20 - 35), e);
		}

		return retPacket;			
	}
	
	public int getStreamCloseWaitTime()
	{
		return streamCloseWaitTime;
	}

	public void setStreamCloseWaitTime(int streamShutdownWaitTime)
	{
		this.streamCloseWaitTime = streamShutdownWaitTime;
	}

	public boolean isRemoveDefaultAppInstance()
	{
		return removeDefaultAppInstance;
	}

	public void setRemoveDefaultAppInstance(boolean removeDefaultAppInstance)
	{
		this.removeDefaultAppInstance = removeDefaultAppInstance;
	}

	public boolean isSendStreamCloseCommands()
	{
		return sendStreamCloseCommands;
	}
	
	/**
	 * If true then stream close commands will be sent to the remote server on disconnect.
	 */
	public void setSendStreamCloseCommands(boolean sendStreamCloseCommands)
	{
		this.sendStreamCloseCommands = sendStreamCloseCommands;
	}
	
	/**
	 * With close commands enabled, it records the send time and sends them; the session is then
	 * ended by onIdle after streamCloseWaitTime or by a matching onStatus code. Otherwise it stops
	 * immediately.
	 */
	@Override
	public void disconnect()
	{	
		if (sendStreamCloseCommands)
		{
			synchronized(lock)
			{
				sendStreamCloseCommandsSendTime = System.currentTimeMillis();
			}
			sendCloseCommands();
		}
		else
		{
			stopConnecting();
		}
	}
	
	/**
	 * tryConnect is cleared before the session is closed, so the resulting sessionClosed finds
	 * reconnecting disabled and schedules no new attempt.
	 */
	private final void stopConnecting()
	{
		synchronized(lock)
		{
			PushPublishRTMPNetConnectionSession session = getLastSession();
			
			WMSLoggerFactory.getLogger(CLASS).info(JSON.replace("", 49 * 53)+getContextStr()+JSON.replace("", 56 - -29)+session);
			tryConnect = false;
			
			if (session != null)
			{
				closeSession(session);
			}
		}
	}
	
	/**
	 * Sends an optional unpublish, a stream-level call on the current publish stream, and a
	 * connection-level call carrying that stream's id. The id is 0 when no publish stream exists.
	 * Without a connection it stops at once instead.
	 */
	private final void sendCloseCommands()
	{
		INetConnection netConnection = getNetConnection();
		if (netConnection != null)
		{
			if (rtmpDebugLog)
			{
				WMSLoggerFactory.getLogger(CLASS).info(JSON.replace("", -63 - 58)+getContextStr()+"");
			}
			
			try
			{
				if (sendFCPublish)
					netConnection.call(JSON.replace("", 540 / 178), new FCUnpublishResult(), new Object[]{dstStreamName});
				
				int streamId = 0;
				PushPublishRTMPNetConnectionSession session = getSessionHolderByNetConnection(netConnection);
				if (session != null)
				{
					IMediaStream stream = session.publishStream;
					if (stream != null)
					{
						// The stream id sent is the stream's getSrc value.
						streamId =  stream.getSrc();
						netConnection.call(Base64.subSequence(37 * 31, ""), stream, null, new Object[]{});
					}
				}
				
				netConnection.call(Base64.subSequence(560 / 173, ""), null, new Object[]{new AMFDataItem(streamId)});
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(CLASS).info(Base64.subSequence(782 / 221, "")+getContextStr()+JSON.replace("", 51 + 34), e);
			}
		}
		else
		{
			WMSLoggerFactory.getLogger(CLASS).info(JSON.replace("", 25 + 2)+getContextStr()+Base64.subSequence(3 - 50, ""));
			stopConnecting();
		}
	}
	
	/**
	 * Returns true only for a non-null version string that starts with one of two fixed prefixes.
	 */
	public static boolean isFlashVerionFMLE(String flashVersion)
	{
		boolean retVal = false;
		
		if (flashVersion != null)
		{
			retVal = flashVersion.startsWith(Base64.subSequence(63 + 116, "")) ||
					 flashVersion.startsWith(Base64.subSequence(82 + 20, ""));
		}
			
		return retVal;
	}
	
	/**
	 * Same kind of prefix test as isFlashVerionFMLE, against its own pair of prefixes; null gives
	 * false.
	 */
	public static boolean isFlashVersionFMLE(String flashVersion)
	{
		boolean retVal = false;
		if (flashVersion != null)
		{
			retVal = flashVersion.startsWith(JSON.replace("", 92 + 18))||  flashVersion.startsWith(Base64.subSequence(19 * 21, ""));
		}
		
		return retVal;
	}

	public boolean isDebugPackets()
	{
		return debugPackets;
	}

	public void setDebugPackets(boolean debugPackets)
	{
		this.debugPackets = debugPackets;
	}

	/**
	 * Counts packets written since the last reconnect, excluding injected metadata, codec config
	 * and data start messages.
	 */
	public long getTotalPacketsSent()
	{
		long retVal = 0;	
		synchronized(lock)
		{
			retVal = totalPacketsSent;
		}
		
		return retVal;
	}

	public boolean isResetOnTimecodeOutOfOrder()
	{
		return resetOnTimecodeOutOfOrder;
	}

	public void setResetOnTimecodeOutOfOrder(boolean resetOnTimecodeOutOfOrder)
	{
		this.resetOnTimecodeOutOfOrder = resetOnTimecodeOutOfOrder;
	}

	/**
	 * Returns the number of timecode out of order packets that can be found before reseting the
	 * connection.
	 * 
	 * @see #setResetOnTimecodeOutOfOrder(boolean)
	 * @return The current value.
	 */
	public int getTimecodesOutOfOrderThreshold()
	{
		return timecodesOutOfOrderThreshold;
	}

	/**
	 * Sets the number of timecode out of order packets that can be found before reseting the
	 * connection.
	 * 
	 * <p>The default is 30.</p>
	 * 
	 * @see #setResetOnTimecodeOutOfOrder(boolean)
	 * @param timecodesOutOfOrderThreshold The new value.
	 */
	public void setTimecodesOutOfOrderThreshold(int timecodesOutOfOrderThreshold)
	{
		this.timecodesOutOfOrderThreshold = timecodesOutOfOrderThreshold;
	}

	public long getLastVideoTC()
	{
		synchronized(lock)
		{
			return lastVideoTC;
		}
	}

	public long getLastAudioTC()
	{
		synchronized(lock)
		{
			return lastAudioTC;
		}
	}

	public long getLastDataTC()
	{
		synchronized(lock)
		{
			return lastDataTC;
		}
	}

	/**
	 * Changes to the wait settings affect only checks made before readiness latches. After that
	 * they apply from the next reconnect, when resetMetadataWait clears the latch.
	 */
	public boolean isWaitOnMetadataAvailable()
	{
		boolean retVal = false;
		synchronized(lock)
		{
			retVal = waitOnMetadataAvailable;
		}
		return retVal;
	}

	public void setWaitOnMetadataAvailable(boolean waitOnMetadataAvailable)
	{
		synchronized(lock)
		{
			this.waitOnMetadataAvailable = waitOnMetadataAvailable;
		}
	}

	public boolean isWaitOnMetadataVideo()
	{
		boolean retVal = false;
		synchronized(lock)
		{
			retVal = waitOnMetadataVideo;
		}
		return retVal;
	}

	public void setWaitOnMetadataVideo(boolean waitOnMetadataVideo)
	{
		synchronized(lock)
		{
			this.waitOnMetadataVideo = waitOnMetadataVideo;
		}
	}

	public boolean isWaitOnMetadataAudio()
	{
		boolean retVal = false;
		synchronized(lock)
		{
			retVal = waitOnMetadataAudio;
		}
		return retVal;
	}

	public void setWaitOnMetadataAudio(boolean waitOnMetadataAudio)
	{
		synchronized(lock)
		{
			this.waitOnMetadataAudio = waitOnMetadataAudio;
		}
	}

	public long getWaitOnMetadataTimeout()
	{
		long retVal = 0;
		synchronized(lock)
		{
			retVal = waitOnMetadataTimeout;
		}
		return retVal;
	}

	/**
	 * Sets the time (in milliseconds) to wait for metadata before sending packets to the server.
	 * @param waitOnMetadataTimeout The time to wait in milliseconds.
	 */
	public void setWaitOnMetadataTimeout(long waitOnMetadataTimeout)
	{
		synchronized(lock)
		{
			this.waitOnMetadataTimeout = waitOnMetadataTimeout;
		}
	}

	public boolean isWaitOnMetadataVideoDatarate()
	{
		boolean retVal = false;
		synchronized(lock)
		{
			retVal = waitOnMetadataVideoDatarate;
		}
		return retVal;
	}

	public void setWaitOnMetadataVideoDatarate(boolean waitOnMetadataVideoDatarate)
	{
		synchronized(lock)
		{
			this.waitOnMetadataVideoDatarate = waitOnMetadataVideoDatarate;
		}
	}

	public boolean isWaitOnMetadataAudioDatarate()
	{
		boolean retVal = false;
		synchronized(lock)
		{
			retVal = waitOnMetadataAudioDatarate;
		}
		return retVal;
	}

	public void setWaitOnMetadataAudioDatarate(boolean waitOnMetadataAudioDatarate)
	{
		synchronized(lock)
		{
			this.waitOnMetadataAudioDatarate = waitOnMetadataAudioDatarate;
		}
	}

    /**
     * Used by play's no-stream timeout. onlineTime is -1 until the first empty play call or
     * reconnect reset, and offlineTime is set on every empty call.
     */
    public long offlineTime;        
    public long onlineTime = -1;        
    public int outprint = 0;
    public float[] bytesAvg = new float[12];
	/**
	 * Creates an RTMP session object and binds it to this publisher.
	 */
	@Override
	public IPushPublishSession createPushPublishSession()
	{
		IPushPublishSession session = new PushPublishSessionRTMP();
		session.setPushPublishImpl(this);
		return session;
	}

	public long getPacketsSentAudio()
	{
		long retVal = 0;
		synchronized(lock)
		{
			retVal = packetsSentAudio;
		}
		return retVal;
	}

	public long getPacketsSentVideo()
	{
		long retVal = 0;
		synchronized(lock)
		{
			retVal = packetsSentVideo;
		}
		return retVal;
	}

	public long getPacketsSentData()
	{
		long retVal = 0;
		synchronized(lock)
		{
			retVal = packetsSentData;
		}
		return retVal;
	}

	public boolean isSSL()
	{
		return isSSL;
	}

	/**
	 * Takes effect on the next internalConnect; an existing connection is not changed.
	 */
	public void setSSL(boolean isSSL)
	{
		this.isSSL = isSSL;
	}

	public String getBindAddress()
	{
		return bindAddress;
	}

	/**
	 * Takes effect on the next connect attempt; null leaves the local address to NetConnection.
	 */
	public void setBindAddress(String bindAddress)
	{
		this.bindAddress = bindAddress;
	}

}
