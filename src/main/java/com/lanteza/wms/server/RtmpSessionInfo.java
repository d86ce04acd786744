/*
 * Keeps per-connection state for a server session: protocol code, the header and content lengths
 * of the current request, a message queue, leftovers, RTP interleave handlers keyed by channel,
 * HTTP streamer sessions, a pending request and chunked-message state. httpSessions and
 * rtpInterleaveHandlers are guarded by their own locks, and the pending request sits in an
 * AtomicReference. The counters, messageQueue and leftovers have no locking, so callers must keep
 * access to them in one thread or lock it themselves. The response encoder reads isSSL to choose
 * between its flat-buffer and buffer-list paths.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.rtp.model.IRTPMessageHandler;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

public class RtmpSessionInfo
{
    public static final byte PROTOCOL_UNKNOWN = 0;
    
    public static final byte PROTOCOL_RTMP = 1;
    public static final byte PROTOCOL_RTMPT = 3;
    public static final byte PROTOCOL_WOWZ = 4;
    public static final byte PROTOCOL_MEDIACASTER = 0x10;
    public static final byte PROTOCOL_NETCONNECTION = 0x11;
    
	public static final byte PROTOCOL_UNKNOWNHTTP = 32;
    public static final byte PROTOCOL_HTTP = 33;

    public static final byte PROTOCOL_RTSP = 34;
    public static final byte PROTOCOL_RTSPHTTP = 35;

	public static final byte PROTOCOL_MMSH = 36;
    public static final byte PROTOCOL_HTTPSTREAMER = 37;
    
    public static final byte PROTOCOL_RTSPTUNNELINGGET = 38;
    public static final byte PROTOCOL_RTSPTUNNELINGPOST = 39;
    
    public static final byte PROTOCOL_SIP = 40;

    private boolean open = false;
    private boolean closed = false;
    private int reqIndex = 0;
    private int clientId = -1;
	/**
	 * Stored as an int but set from the byte constants above; the default 0 equals
	 * PROTOCOL_UNKNOWN.
	 */
	private int protocol = 0;
	/**
	 * Together with contentLength this describes the current request; resetHeader sets both back
	 * to 0.
	 */
	private int headerLength = 0;
	private int contentLength = 0;
	private boolean idleRunning = false;
	private boolean ssl = false;
	private String ipAddress = "";
	private String localIpAddress = "";
	/**
	 * Plain counter changed by incInHandler and decInHandler without locking.
	 */
	private int inHandler = 0;
	/**
	 * Raw list that may hold null entries; addMessageQueue keeps two nulls from sitting next to
	 * each other at the end.
	 */
	private List messageQueue = new ArrayList();
	private String path = "";
	private String userAgent = null;
	/**
	 * Default comes from Base64.subSequence.
	 */
	private String protocolStr =Base64.subSequence(4 - 15, "");
	private IServer server = null;
	private HostPort hostPort = null;
	private boolean didNotifySessionOpen = false;
	private String contentType = "";
	private String accept = "";
	private String method = "";
	private String rtspSessionId = null;
	private String rtspTunnelingSessionId = null;
	private boolean rtspPacket = false;
	/**
	 * These three byte and timecode fields use -1 to mean nothing recorded yet.
	 */
	private long lastBytesWrittenBytes = -1;
	private long lastBytesToWriteBytes = -1;
	private long lastBytesToWriteTimecode = -1;
	private List<RtmpLeftover> leftovers = new ArrayList<RtmpLeftover>();
	private Map<Integer, IRTPMessageHandler> rtpInterleaveHandlers = new HashMap<Integer, IRTPMessageHandler>();
	private IVHost vHost = null;
	private IHTTPStreamerAdapter httpStreamerAdapter = null;
	private boolean closeOnIdle = false;
	/**
	 * Atomic so that getAndClearPendingRequest hands a given request to only one caller.
	 */
	private AtomicReference<RtmpRequestMessage> pendingRequest = new AtomicReference<RtmpRequestMessage>(null);
	private Set<IHTTPStreamerSession> httpSessions = new HashSet<IHTTPStreamerSession>();
	/**
	 * Default request timeout of 10000.
	 */
	private int rtspRequestTimeout = 10000;
	private int lowLevelIsSending = 0;
	private RtmpChunkedInfo chunkedInfo = null;
    private boolean chunkedMsgDone = false;

    public RtmpSessionInfo(boolean ssl, String ipAddress)
    {
    	this.ssl = ssl;
    	this.ipAddress = ipAddress;
    }
    
    public void addHTTPSession(IHTTPStreamerSession httpSession)
    {
    	addHTTPSession(httpSession, 0);
    }

    /**
     * A limit of 0 or less means no limit. At the limit a new session is silently dropped: with
     * limit 2 and two sessions stored, a third is ignored. A session already present is not added
     * twice, because the store is a set.
     */
    public void addHTTPSession(IHTTPStreamerSession httpSession, int connectionLimit)
    {
    	synchronized(httpSessions)
    	{
    		if (connectionLimit <= 0 || httpSessions.size() < connectionLimit)
    			httpSessions.add(httpSession);
    	}
    }
    
    /**
     * Returns a copy made under the lock, so callers can iterate it while others add sessions.
     */
    public Set<IHTTPStreamerSession> getHTTPSession()
    {
    	Set<IHTTPStreamerSession> r = new HashSet<IHTTPStreamerSession>();
    	synchronized(httpSessions)
    	{
    		r.addAll(httpSessions);
    	}
    	return r;
    }
    
	public RtmpRequestMessage getAndClearPendingRequest()
	{
		return pendingRequest.getAndSet(null);
	}
	
	public RtmpRequestMessage getPendingRequest()
	{
		return pendingRequest.get();
	}
	
	public void setPendingRequest(RtmpRequestMessage request)
	{
		pendingRequest.set(request);
	}
	
	public boolean isPendingRequest()
	{
		return pendingRequest.get() != null;
	}

    /**
     * Clears per-request fields before the next request. chunkedInfo survives unless the chunked
     * message was marked done, so a chunked message spanning several requests keeps its state. The
     * flag is tested before it is cleared, and this order is what lets one reset drop finished
     * chunk state.
     */
    public void resetHeader()
    {
    	headerLength = 0;
    	contentLength = 0;
    	path = "";
    	userAgent = null;
    	if(chunkedMsgDone)
            chunkedInfo = null;
        chunkedMsgDone = false;
    }

    public int getClientId()
    {
    	return this.clientId;
    }
    
    public void setClientId(int clientId)
    {
    	this.clientId = clientId;
    }
    
	public boolean isOpen()
	{
		return open;
	}
	
	public void setOpen(boolean open)
	{
		this.open = open;
	}
	
	public boolean isClosed()
	{
		return closed;
	}
	
	public void setClosed(boolean closed)
	{
		this.closed = closed;
	}

    public int getReqIndex()
    {
    	return reqIndex;
    }

    public void setReqIndex(int reqIndex)
    {
    	this.reqIndex = reqIndex;
    }
    
    public int incReqIndex()
    {
    	return ++reqIndex;
    }
    
	public int getProtocol()
	{
		return protocol;
	}
	
	public void setProtocol(int protocol)
	{
		this.protocol = protocol;
	}

	public int getHeaderLength()
	{
		return headerLength;
	}
	
	public void setHeaderLength(int headerLength)
	{
		this.headerLength = headerLength;
	}

	public int getContentLength()
	{
		return contentLength;
	}
	
	public void setContentLength(int contentLength)
	{
		this.contentLength = contentLength;
	}
	
	public boolean gotHeader()
	{
		// RTSP tunnelling GET and POST count as having a header even when headerLength is still 0.
		return (headerLength > 0 || protocol == PROTOCOL_RTSPTUNNELINGGET || protocol == PROTOCOL_RTSPTUNNELINGPOST);
	}

	/**
	 * Full request size, for example a 200-byte header plus 1000 bytes of content gives 1200.
	 */
	public int getReqSize()
	{
		return headerLength + contentLength;
	}
	
	public boolean isIdleRunning()
	{
		return idleRunning;
	}
	
	public void setIdleRunning(boolean idleRunning)
	{
		this.idleRunning = idleRunning;
	}


	public boolean isSSL()
	{
		return ssl;
	}


	public void setSSL(boolean ssl)
	{
		this.ssl = ssl;
	}

	public String getIpAddress()
	{
		return ipAddress;
	}

	public void setIpAddress(String ipAddress)
	{
		this.ipAddress = ipAddress;
	}
	
	public int getInHandler()
	{
		return inHandler;
	}
	
	public int incInHandler()
	{
		return ++inHandler;
	}

	public int decInHandler()
	{
		return --inHandler;
	}

	/**
	 * Removes and returns the head; on an empty queue remove(0) throws IndexOutOfBoundsException,
	 * so check isMessageQueueEmpty first.
	 */
	public Object getFirstMessageQueue()
	{
		return this.messageQueue.remove(0);
	}

	public boolean isMessageQueueEmpty()
	{
		return this.messageQueue.size() == 0;
	}

    /**
     * A null is added only if the queue is empty or its last entry is not null. For example, [a]
     * plus null gives [a, null], and a further null leaves it unchanged. Non-null messages are
     * always added.
     */
    public void addMessageQueue(Object rtmp)
    {
    	boolean ok = true;
    	if(rtmp == null) {
    		if (messageQueue.size() > 0) {
    			ok = (messageQueue.get(messageQueue.size()-1) != null);
    		}
    	}
    	if (ok) {
			this.messageQueue.add(rtmp);
    	}
    }

	public String getPath()
	{
		return path;
	}

	public void setPath(String path)
	{
		this.path = path;
	}

	public String getUserAgent()
	{
		return userAgent;
	}

	public void setUserAgent(String userAgent)
	{
		this.userAgent = userAgent;
	}

	public IServer getServer()
	{
		return server;
	}

	public void setServer(IServer server)
	{
		this.server = server;
	}


	public HostPort getHostPort()
	{
		return hostPort;
	}


	public void setHostPort(HostPort hostPort)
	{
		this.hostPort = hostPort;
	}

	public boolean isDidNotifySessionOpen()
	{
		return didNotifySessionOpen;
	}

	public void setDidNotifySessionOpen(boolean didNotifySessionOpen)
	{
		this.didNotifySessionOpen = didNotifySessionOpen;
	}

	public String getProtocolStr()
	{
		return protocolStr;
	}

	public void setProtocolStr(String protocolStr)
	{
		this.protocolStr = protocolStr;
	}

	public String getContentType()
	{
		return contentType;
	}

	public void setContentType(String contentType)
	{
		this.contentType = contentType;
	}

	public String getRTSPSessionId()
	{
		return rtspSessionId;
	}

	public void setRTSPSessionId(String rtspSessionId)
	{
		this.rtspSessionId = rtspSessionId;
	}

	public boolean isRTSPPacket()
	{
		return rtspPacket;
	}

	public void setRTSPPacket(boolean rtspPacket)
	{
		this.rtspPacket = rtspPacket;
	}
	
	public void addLeftover(RtmpLeftover leftover)
	{
		leftovers.add(leftover);
	}
	
	public boolean isLeftover()
	{
		return leftovers.size() > 0;
	}
	
	public void clearLeftover()
	{
		leftovers.clear();
	}

	/**
	 * Returns the live list, so changes by callers affect isLeftover.
	 */
	public List<RtmpLeftover> getLeftovers()
	{
		return leftovers;
	}
	
	
	public IRTPMessageHandler getRTPInterleaveHandler(int channelId)
	{
		synchronized(rtpInterleaveHandlers)
		{
			// Boxes the channel number as the map key; it returns null when no handler is
			// registered for that channel.
			return rtpInterleaveHandlers.get(new Integer(channelId));
		}
	}
	
	public void addRTPInterleaveHandler(int channelId, IRTPMessageHandler rtpMessageHandler)
	{
    	synchronized(rtpInterleaveHandlers)
    	{
    		rtpInterleaveHandlers.put(new Integer(channelId), rtpMessageHandler);
    	}
    	
	}
	
	public void clearRTPInterleaveHandler()
	{
		synchronized(rtpInterleaveHandlers)
		{
			rtpInterleaveHandlers.clear();
		}
	}

	public String getAccept()
	{
		return accept;
	}

	public void setAccept(String accept)
	{
		this.accept = accept;
	}

	public String getMethod()
	{
		return method;
	}

	public void setMethod(String method)
	{
		this.method = method;
	}

	public IVHost getVHost()
	{
		return vHost;
	}

	public void setVHost(IVHost vHost)
	{
		this.vHost = vHost;
	}

	public IHTTPStreamerAdapter getHTTPStreamerAdapter()
	{
		return httpStreamerAdapter;
	}

	public void setHTTPStreamerAdapter(IHTTPStreamerAdapter httpStreamerAdapter)
	{
		this.httpStreamerAdapter = httpStreamerAdapter;
	}

	public boolean isCloseOnIdle()
	{
		return closeOnIdle;
	}

	public void setCloseOnIdle(boolean closeOnIdle)
	{
		this.closeOnIdle = closeOnIdle;
	}

	public long getLastBytesToWriteBytes()
	{
		return lastBytesToWriteBytes;
	}

	public void setLastBytesToWriteBytes(long lastBytesToWriteBytes)
	{
		this.lastBytesToWriteBytes = lastBytesToWriteBytes;
	}

	public long getLastBytesToWriteTimecode()
	{
		return lastBytesToWriteTimecode;
	}

	public void setLastBytesToWriteTimecode(long lastBytesToWriteTimecode)
	{
		this.lastBytesToWriteTimecode = lastBytesToWriteTimecode;
	}

	
	public int getRTSPRequestTimeout()
	{
		return rtspRequestTimeout;
	}

	public void setRTSPRequestTimeout(int rtspRequestTimeout)
	{
		this.rtspRequestTimeout = rtspRequestTimeout;
	}
	
	public int getLowLevelIsSending()
	{
		return lowLevelIsSending;
	}

	public void setLowLevelIsSending(int lowLevelIsSending)
	{
		this.lowLevelIsSending = lowLevelIsSending;
	}

	public String getRTSPTunnelingSessionId()
	{
		return rtspTunnelingSessionId;
	}

	public void setRTSPTunnelingSessionId(String rtspTunnelingSessionId)
	{
		this.rtspTunnelingSessionId = rtspTunnelingSessionId;
	}

	public String getLocalIpAddress()
	{
		return localIpAddress;
	}

	public void setLocalIpAddress(String localIpAddress)
	{
		this.localIpAddress = localIpAddress;
	}
	
	public long getLastBytesWrittenBytes()
	{
		return lastBytesWrittenBytes;
	}

	public void setLastBytesWrittenBytes(long lastBytesWrittenBytes)
	{
		this.lastBytesWrittenBytes = lastBytesWrittenBytes;
	}

    public RtmpChunkedInfo getChunkedInfo() {
        return chunkedInfo;
    }

    public void setChunkedInfo(RtmpChunkedInfo chunkedInfo) {
        this.chunkedInfo = chunkedInfo;
    }
    
    /**
     * True whenever chunkedInfo is set, which resetHeader keeps until the chunked message is
     * marked done.
     */
    public boolean inChunkedMessage()
    {
    	return (chunkedInfo != null);
    }

    public boolean isChunkedMsgDone() {
        return chunkedMsgDone;
    }

    public void setChunkedMsgDone(boolean chunkedMsgDone) {
        this.chunkedMsgDone = chunkedMsgDone;
    }
}
