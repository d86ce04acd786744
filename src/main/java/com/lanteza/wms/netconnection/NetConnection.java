package com.lanteza.wms.netconnection;

import com.lanteza.util.AMFUtils;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.HostPortSSLConfig;
import com.lanteza.wms.vhost.VHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoSession;

/**
 * An outgoing RTMP connection from this server to another server (live repeater edge, push publishing).
 * The handshake and the incoming packets are handled by NetConnectionSessionHandler/NetConnectionAdapter,
 * the calls, stream slots and pings are kept here.
 */
public class NetConnection implements INetConnection
{
	/**
	 * The step for nextConfirmBytesReceived, which starts here and grows by this amount: after two
	 * increments it is 1876500.
	 */
	public static final int CONFIRM_BYTESRECEIVED = 625500;
	/**
	 * In milliseconds: checkLastIdlePing sends an idle ping after more than 10 seconds without
	 * one.
	 */
	public static final int IDLEPINGFREQUENCY = 10000;
	/**
	 * Used only when there is no application instance or VHost to supply the value.
	 */
	public static final int DEFAULT_IDLEFREQUENCY = 250;

	private static final String CONNECT_FUNCTION = "";

	private IApplicationInstance appInstance = null;
	private int netConnectionId = -1;
	private int clientId = -1;
	private int protocol = 1;
	private WOWZSession wowzSession = null;
	private boolean ssl = false;
	private IoSession session = null;
	private NetConnectionSessionHandler sessionHandler = null;
	private String streamType = null;

	private int handshake = 0;
	private INetConnectionCallResult handshakeResult = null;

	private byte[] leftOverData = null;
	private int leftOverCID = -1;
	private Map<Integer, RequestFunction> partialFunctions = new HashMap<Integer, RequestFunction>();
	private List<AMFObj> reqAMFObjs = new ArrayList<AMFObj>();
	private List<AMFObj> respAMFObjs = new ArrayList<AMFObj>();
	private Map<IMediaStream, Integer> respAMFIndexes = new HashMap<IMediaStream, Integer>();
	/**
	 * RTMP starts both directions at 128-byte chunks until a set chunk size message changes them.
	 */
	private int receiveChunkSize = 128;
	private int sendChunkSize = 128;
	private int objectEncoding = 0;
	private ResponseFunctions respFunctions = new ResponseFunctions();

	private List<IMediaStream> registeredStreams = new ArrayList<IMediaStream>();
	private List<IMediaStream> publishStreams = new ArrayList<IMediaStream>();
	private IMediaStream targetStream = null;

	private INetConnectionPublisher publishHandler = null;
	private INetConnectionIdle idleHandler = null;
	private int idleFrequency = DEFAULT_IDLEFREQUENCY;

	private NetConnectionCallResults callResults = new NetConnectionCallResults(NetConnectionCallResults.RESULTINDEX_CLIENT2SERVER);
	private Map<String, INetConnectionCallback> callbacks = new HashMap<String, INetConnectionCallback>();
	private NetConnectionPingResult pingResults = new NetConnectionPingResult();
	/**
	 * Reset by connect. Ping ids and ping times are measured from this moment.
	 */
	private long connectTime = System.currentTimeMillis();
	/**
	 * -1 means no idle ping yet; the first checkLastIdlePing only starts the clock.
	 */
	private long lastIdlePingTime = -1;
	private long lastValidateTime = 0;
	private boolean validatingConnection = false;
	private long lastPingWriteId = -1;

	private IOPerformanceCounter totalIOPerformanceCounter = new IOPerformanceCounter();
	private IOPerformanceCounter mediaIOPerformanceCounter = new IOPerformanceCounter();
	/**
	 * Null until the first addIOPerformance call.
	 */
	private IOPerformanceCounter ioSnapshot = null;
	private long nextConfirmBytesReceived = CONFIRM_BYTESRECEIVED;
	private int liveRepeaterCapabilities = 0;

	public NetConnection(IApplicationInstance appInstance, int netConnectionId)
	{
		this.appInstance = appInstance;
		this.netConnectionId = netConnectionId;
		if (appInstance != null && appInstance.getVHost() != null)
			this.idleFrequency = appInstance.getVHost().getNetConnectionIdleFrequency();

		// Fills indexes 0 to 4 so the set calls below and the index arithmetic work. Per-stream
		// triples start at 5.
		for (int i = 0; i <= 4; i++)
		{
			respAMFObjs.add(null);
			reqAMFObjs.add(null);
		}
		// Indexes 3 and 4 are shared by the whole connection and are built with the encoding at
		// construction time, 0. Only slots made later use a changed encoding.
		respAMFObjs.set(3, new AMFObj(3, objectEncoding));
		respAMFObjs.set(4, new AMFObj(4, objectEncoding));
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public int getNetConnectionId()
	{
		return netConnectionId;
	}

	public int getClientId()
	{
		return clientId;
	}

	public void setClientId(int clientId)
	{
		this.clientId = clientId;
	}

	public int getProtocol()
	{
		return protocol;
	}

	public void setProtocol(int protocol)
	{
		this.protocol = protocol;
	}

	public WOWZSession getWowzSession()
	{
		return wowzSession;
	}

	public void setWowzSession(WOWZSession wowzSession)
	{
		this.wowzSession = wowzSession;
	}

	public boolean isSSL()
	{
		return ssl;
	}

	public void setSSL(boolean ssl)
	{
		this.ssl = ssl;
	}

	public IoSession getSession()
	{
		return session;
	}

	public boolean connect(String hostname, int port, boolean sslConnection, HostPortSSLConfig config, int timeout, INetConnectionCallResult handshakeResult)
	{
		return connect(hostname, port, sslConnection, config, timeout, handshakeResult, null);
	}

	public boolean connect(String hostname, int port, boolean sslConnection, HostPortSSLConfig config, int timeout, INetConnectionCallResult handshakeResult, String bindAddress)
	{
		// A null argument keeps the callback set before.
		if (handshakeResult != null)
			this.handshakeResult = handshakeResult;
		this.ssl = sslConnection;
		// Resets to 0 so checkLastIdlePing stays quiet until the handshake reaches 2 again.
		this.handshake = 0;
		this.connectTime = System.currentTimeMillis();

		// Needs a non-null application instance with a VHost, unlike the constructor.
		VHost vhost = (VHost)appInstance.getVHost();
		NetConnectionConnection connection = vhost.getNetConnectionConnection();
		// With no connector on the vhost, returns false before any session handler is made.
		if (connection == null)
			return false;

		this.sessionHandler = new NetConnectionSessionHandler(this);
		this.session = connection.connect(this, hostname, port, sslConnection, config, timeout, sessionHandler, bindAddress);
		return this.session != null;
	}

	public void close()
	{
		// Uses a local copy so a concurrent change to session can't clear it between the check and
		// the close.
		IoSession ioSession = this.session;
		if (ioSession != null)
			ioSession.close();
		List<IMediaStream> streams = null;
		// Loops over a snapshot, so register and unregister calls made meanwhile can't disturb the
		// loop.
		synchronized(registeredStreams)
		{
			streams = new ArrayList<IMediaStream>(registeredStreams);
		}
		MediaStreamMap streamMap = getStreams();
		if (streamMap != null)
		{
			for (IMediaStream stream : streams)
				streamMap.removeStream(this, stream.getSrc());
		}
		// Queued responses that were not yet written are dropped.
		respFunctions.clear();
	}

	public int getHandshake()
	{
		return handshake;
	}

	public void setHandshake(int handshake)
	{
		this.handshake = handshake;
	}

	public INetConnectionCallResult getHandshakeResult()
	{
		return handshakeResult;
	}

	public void setHandshakeResult(INetConnectionCallResult handshakeResult)
	{
		this.handshakeResult = handshakeResult;
	}

	public byte[] getLeftOverData()
	{
		return leftOverData;
	}

	public int getLeftOverCID()
	{
		return leftOverCID;
	}

	public void clearLeftOverData()
	{
		leftOverData = null;
		leftOverCID = -1;
	}

	public void setLeftOverData(byte[] leftOverData, int offset, int leftOverLength)
	{
		setLeftOverData(leftOverData, offset, leftOverLength, -1);
	}

	/**
	 * The bytes are copied so the caller can reuse its buffer. With null data, the previous
	 * leftOverData stays but the CID is still replaced.
	 */
	public void setLeftOverData(byte[] leftOverData, int offset, int leftOverLength, int leftOverCID)
	{
		if (leftOverData != null)
		{
			this.leftOverData = new byte[leftOverLength];
			System.arraycopy(leftOverData, offset, this.leftOverData, 0, leftOverLength);
		}
		this.leftOverCID = leftOverCID;
	}

	public Map getPartialFunctions()
	{
		return partialFunctions;
	}

	public void clearPartialFunctions()
	{
		partialFunctions.clear();
	}

	public void addPartialFunction(Integer cid, RequestFunction function)
	{
		partialFunctions.put(cid, function);
	}

	public List getReqAMFObjs()
	{
		return reqAMFObjs;
	}

	/**
	 * -1 means the stream has no triple yet.
	 */
	private final int getRespAMFIndex(IMediaStream stream)
	{
		synchronized(respAMFIndexes)
		{
			Integer index = respAMFIndexes.get(stream);
			return index == null ? -1 : index.intValue();
		}
	}

	private final void allocateRespAMFSlots(IMediaStream stream)
	{
		synchronized(respAMFIndexes)
		{
			// Calling this twice for one stream keeps its first triple.
			if (respAMFIndexes.containsKey(stream))
				return;

			// Triples sit at 5, 8, 11 and so on, and a triple whose first entry is null is free.
			// If none is free, three entries are appended: with streams at 5 and 8 and size 11,
			// the new one gets 11 and the size becomes 14.
			int index = 5;
			while (index <= respAMFObjs.size() - 3 && respAMFObjs.get(index) != null)
				index += 3;
			if (index > respAMFObjs.size() - 3)
			{
				respAMFObjs.add(null);
				respAMFObjs.add(null);
				respAMFObjs.add(null);
			}
			respAMFIndexes.put(stream, index);
			respAMFObjs.set(index, new AMFObj(index, objectEncoding));
			respAMFObjs.set(index+1, new AMFObj(index+1, objectEncoding));
			respAMFObjs.set(index+2, new AMFObj(index+2, objectEncoding));
		}
	}

	private final void releaseRespAMFSlots(IMediaStream stream)
	{
		synchronized(respAMFIndexes)
		{
			// Entries are set to null, not removed, so other streams' indexes stay valid; the list
			// never shrinks.
			Integer index = respAMFIndexes.remove(stream);
			if (index != null)
			{
				respAMFObjs.set(index, null);
				respAMFObjs.set(index+1, null);
				respAMFObjs.set(index+2, null);
			}
		}
	}

	/**
	 * Offset 0 is data, 1 audio and 2 video. The triple is allocated on first access.
	 */
	private final AMFObj getRespAMFObj(IMediaStream stream, int offset)
	{
		int index = getRespAMFIndex(stream);
		if (index < 0)
		{
			allocateRespAMFSlots(stream);
			index = getRespAMFIndex(stream);
		}
		synchronized(respAMFIndexes)
		{
			return respAMFObjs.get(index+offset);
		}
	}

	public AMFObj getRespAMFAudioObj(IMediaStream stream)
	{
		return getRespAMFObj(stream, 1);
	}

	public AMFObj getRespAMFVideoObj(IMediaStream stream)
	{
		return getRespAMFObj(stream, 2);
	}

	public AMFObj getRespAMFDataObj(IMediaStream stream)
	{
		return getRespAMFObj(stream, 0);
	}

	public int getReceiveChunkSize()
	{
		return receiveChunkSize;
	}

	public void setReceiveChunkSize(int receiveChunkSize)
	{
		this.receiveChunkSize = receiveChunkSize;
	}

	public int getSendChunkSize()
	{
		return sendChunkSize;
	}

	public void setSendChunkSize(int sendChunkSize)
	{
		this.sendChunkSize = sendChunkSize;
	}

	public int getObjectEncoding()
	{
		return objectEncoding;
	}

	public void setObjectEncoding(int objectEncoding)
	{
		this.objectEncoding = objectEncoding;
	}

	public ResponseFunctions getRespFunctions()
	{
		return respFunctions;
	}

	public void packetComplete()
	{
		clearPartialFunctions();
	}

	public MediaStreamMap getStreams()
	{
		return appInstance == null ? null : appInstance.getStreams();
	}

	public String getStreamType()
	{
		if (streamType == null && appInstance != null)
			return appInstance.getStreamType();
		return streamType;
	}

	public void setStreamType(String streamType)
	{
		this.streamType = streamType;
	}

	public void registerStream(IMediaStream stream)
	{
		synchronized(registeredStreams)
		{
			// Adding a stream twice leaves one entry.
			if (!registeredStreams.contains(stream))
				registeredStreams.add(stream);
		}
	}

	public void unregisterStream(IMediaStream stream)
	{
		synchronized(registeredStreams)
		{
			registeredStreams.remove(stream);
		}
		// Unregistering also drops the stream from the publish list and frees its triple.
		removePublishStreams(stream);
		releaseRespAMFSlots(stream);
	}

	public void addPublishStreams(IMediaStream stream)
	{
		synchronized(publishStreams)
		{
			if (!publishStreams.contains(stream))
				publishStreams.add(stream);
		}
		// Publishing allocates the stream's triple up front, not on first send.
		allocateRespAMFSlots(stream);
	}

	public void removePublishStreams(IMediaStream stream)
	{
		synchronized(publishStreams)
		{
			publishStreams.remove(stream);
		}
	}

	public List<IMediaStream> getPublishStreams()
	{
		synchronized(publishStreams)
		{
			// Returns a copy, so callers can iterate it without the lock.
			return new ArrayList<IMediaStream>(publishStreams);
		}
	}

	public IMediaStream getTargetStream()
	{
		return targetStream;
	}

	public void setTargetStream(IMediaStream targetStream)
	{
		this.targetStream = targetStream;
	}

	public INetConnectionPublisher getPublishHandler()
	{
		return publishHandler;
	}

	public void setPublishHandler(INetConnectionPublisher publishHandler)
	{
		this.publishHandler = publishHandler;
	}

	public INetConnectionIdle getIdleHandler()
	{
		return idleHandler;
	}

	public void setIdleHandler(INetConnectionIdle idleHandler)
	{
		this.idleHandler = idleHandler;
	}

	public int getIdleFrequency()
	{
		return idleFrequency;
	}

	public void setIdleFrequency(int idleFrequency)
	{
		this.idleFrequency = idleFrequency;
	}

	public void doIdle()
	{
		// Local copies guard against concurrent reassignment. The idle handling runs only while
		// the session is connected.
		IoSession ioSession = this.session;
		NetConnectionSessionHandler handler = this.sessionHandler;
		if (ioSession != null && handler != null && ioSession.isConnected())
			handler.sessionIdle(ioSession, IdleStatus.BOTH_IDLE);
	}

	public NetConnectionCallResults getCallResults()
	{
		return callResults;
	}

	public void registerCallback(String funcName, INetConnectionCallback callback)
	{
		synchronized(callbacks)
		{
			callbacks.put(funcName, callback);
		}
	}

	public void unregisterCallback(String funcName)
	{
		synchronized(callbacks)
		{
			callbacks.remove(funcName);
		}
	}

	public void handleCallback(RequestFunction function)
	{
		AMFDataList params = function.getMessage();
		// An empty message is ignored. Element 0 is the function name used for lookup.
		if (params == null || params.size() == 0)
			return;
		String funcName = params.getString(0);
		INetConnectionCallback callback = null;
		synchronized(callbacks)
		{
			callback = callbacks.get(funcName);
		}
		if (callback != null)
			callback.onCallback(this, function, params);
		else
			WMSLoggerFactory.getLogger(NetConnection.class).debug("NetConnection.handleCallback[" + netConnectionId + "]: no handler: " + funcName);
	}

	private final void callInternal(String funcName, int src, INetConnectionCallResult callback, AMFData[] params)
	{
		// 0 when no reply is expected; otherwise it is the id callResults uses to match the reply.
		double id = 0;
		if (callback != null)
			id = callResults.add(callback);

		ResponseFunction respFunction = new ResponseFunction(this);
		respFunction.createDefaultMessage(funcName, id);
		respFunction.setRetAMFNumber(src > 0 ? 8 : 3);
		// src 0 means the call is not tied to a stream, as call() passes for a null stream.
		respFunction.setSrc(src);
		respFunction.setTimecode(0);
		if (params != null)
		{
			for (int i = 0; i < params.length; i++)
				respFunction.addBody(params[i]);
		}
		respFunctions.add(respFunction);
	}

	public void call(String funcName, INetConnectionCallResult callback, Object... params)
	{
		callInternal(funcName, 0, callback, AMFUtils.convertParams(params));
	}

	public void call(String funcName, IMediaStream stream, INetConnectionCallResult callback, Object... params)
	{
		callInternal(funcName, stream == null ? 0 : stream.getSrc(), callback, AMFUtils.convertParams(params));
	}

	public void callConnect(INetConnectionCallResult callback, AMFDataObj connectParams, Object... params)
	{
		AMFData[] extra = AMFUtils.convertParams(params);
		// connectParams comes first, then the converted extras; two extras give a body of 3, and
		// null extras give 1.
		AMFData[] body = new AMFData[1 + (extra == null ? 0 : extra.length)];
		body[0] = connectParams;
		for (int i = 1; i < body.length; i++)
			body[i] = extra[i-1];
		callInternal(CONNECT_FUNCTION, 0, callback, body);
	}

	/**
	 * Sends an RTMP user control ping request (event 6) that carries the ping id as its timestamp; the
	 * ping response (event 7) comes back through NetConnectionProcessData to handlePingResult.
	 */
	public int ping(INetConnectionPingResult result)
	{
		// Milliseconds since connect. The id keeps the low 31 bits so it stays non-negative, and
		// it wraps after about 24.8 days; 5000 ms after connect gives id 5000.
		long time = System.currentTimeMillis() - connectTime;
		int pingId = (int)(time & 0x7fffffffL);

		// A 12-byte type 0 chunk header, then a 6-byte body: a 2-byte event type and the 4-byte
		// id, big-endian. The unset header bytes stay 0.
		byte[] buf = new byte[18];
		buf[0] = 0x02;		// format 0, chunk stream 2
		buf[6] = 6;			// message length
		buf[7] = 0x04;		// user control message
		buf[12] = 0x00;
		buf[13] = 0x06;		// ping request
		buf[14] = (byte)((pingId >> 24) & 0xff);
		buf[15] = (byte)((pingId >> 16) & 0xff);
		buf[16] = (byte)((pingId >> 8) & 0xff);
		buf[17] = (byte)(pingId & 0xff);

		ResponseFunction respFunction = new ResponseFunction(this);
		respFunction.addBytes(buf);
		respFunctions.add(respFunction);

		// Only pings with a callback are tracked; idle pings from checkLastIdlePing are not.
		if (result != null)
			pingResults.add(time, pingId, result);
		// Any ping, tracked or not, restarts the idle ping timer.
		lastIdlePingTime = System.currentTimeMillis();
		return pingId;
	}

	public void handlePingResult(int pingId, boolean pong)
	{
		pingResults.handleResult(this, pingId, pong);
	}

	public void checkPingTimeout()
	{
		// Uses the same connect-relative time base as the times recorded in ping.
		pingResults.checkPingTimeout(this, System.currentTimeMillis() - connectTime);
	}

	public void checkLastIdlePing()
	{
		// Only runs once handshake is at least 2 and a session exists.
		if (handshake < 2 || session == null)
			return;
		long now = System.currentTimeMillis();
		if (lastIdlePingTime < 0)
			lastIdlePingTime = now;
		else if (now - lastIdlePingTime > IDLEPINGFREQUENCY)
			ping(null);
	}

	public long getLastIdlePingTime()
	{
		return lastIdlePingTime;
	}

	public long getLastValidateTime()
	{
		return lastValidateTime;
	}

	public void setLastValidateTime(long lastValidateTime)
	{
		this.lastValidateTime = lastValidateTime;
	}

	public boolean isValidatingConnection()
	{
		return validatingConnection;
	}

	public void setValidatingConnection(boolean validatingConnection)
	{
		this.validatingConnection = validatingConnection;
	}

	public long getLastPingWriteId()
	{
		return lastPingWriteId;
	}

	public void setLastPingWriteId(long lastPingWriteId)
	{
		this.lastPingWriteId = lastPingWriteId;
	}

	public long getTotalInBytes()
	{
		return totalIOPerformanceCounter.getMessagesInBytes();
	}

	public long incrementTotalInBytes(long numBytes)
	{
		return totalIOPerformanceCounter.incrementMessagesIn(numBytes);
	}

	public long incrementTotalOutBytes(long numBytes)
	{
		return totalIOPerformanceCounter.incrementMessagesOut(numBytes);
	}

	public long incrementMediaInBytes(long numBytes)
	{
		return mediaIOPerformanceCounter.incrementMessagesIn(numBytes);
	}

	public long incrementMediaOutBytes(long numBytes, long numMessages)
	{
		return mediaIOPerformanceCounter.incrementMessagesOut(numBytes, numMessages);
	}

	public long getNextConfirmBytesReceived()
	{
		return nextConfirmBytesReceived;
	}

	public long incrementNextConfirmBytesReceived()
	{
		// Not synchronized; each call moves the threshold up by CONFIRM_BYTESRECEIVED.
		nextConfirmBytesReceived += CONFIRM_BYTESRECEIVED;
		return nextConfirmBytesReceived;
	}

	public IOPerformanceCounter getTotalIOPerformanceCounter()
	{
		return totalIOPerformanceCounter;
	}

	public IOPerformanceCounter getMediaIOPerformanceCounter()
	{
		return mediaIOPerformanceCounter;
	}

	public IOPerformanceCounter addIOPerformance(IOPerformanceCounter ioPerformanceCounter)
	{
		// The clone becomes the snapshot, so the next call adds only what changed since this one;
		// the live counter is returned, not the clone.
		IOPerformanceCounter updatedTotals = mediaIOPerformanceCounter.clone();
		ioPerformanceCounter.addDifference(updatedTotals, ioSnapshot);
		ioSnapshot = updatedTotals;
		return mediaIOPerformanceCounter;
	}

	public int getLiveRepeaterCapabilities()
	{
		return liveRepeaterCapabilities;
	}

	public void setLiveRepeaterCapabilities(int liveRepeaterCapabilities)
	{
		this.liveRepeaterCapabilities = liveRepeaterCapabilities;
	}
}
