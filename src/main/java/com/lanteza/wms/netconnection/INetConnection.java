package com.lanteza.wms.netconnection;

import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.HostPortSSLConfig;

import java.util.List;
import java.util.Map;

import org.apache.mina.common.IoSession;

/**
 * The calls, per-stream message objects, pings and byte counters of one network connection;
 * NetConnection implements it.
 */
public interface INetConnection
{
	public IApplicationInstance getAppInstance();
	public int getNetConnectionId();
	public int getClientId();
	public void setClientId(int clientId);
	public int getProtocol();
	public void setProtocol(int protocol);
	public WOWZSession getWowzSession();
	public void setWowzSession(WOWZSession wowzSession);
	public boolean isSSL();
	public void setSSL(boolean ssl);
	public IoSession getSession();

	/**
	 * Returns whether a session was obtained. In NetConnection, a null handshakeResult keeps the
	 * one set earlier.
	 */
	public boolean connect(String hostname, int port, boolean sslConnection, HostPortSSLConfig config, int timeout, INetConnectionCallResult handshakeResult);
	public boolean connect(String hostname, int port, boolean sslConnection, HostPortSSLConfig config, int timeout, INetConnectionCallResult handshakeResult, String bindAddress);
	public void close();

	public int getHandshake();
	public void setHandshake(int handshake);
	public INetConnectionCallResult getHandshakeResult();
	public void setHandshakeResult(INetConnectionCallResult handshakeResult);

	/**
	 * Bytes of an incomplete chunk kept between reads, with their chunk stream id or -1.
	 */
	public byte[] getLeftOverData();
	public int getLeftOverCID();
	public void clearLeftOverData();
	public void setLeftOverData(byte[] leftOverData, int offset, int leftOverLength);
	public void setLeftOverData(byte[] leftOverData, int offset, int leftOverLength, int leftOverCID);
	/**
	 * Requests still being assembled, keyed by chunk stream id; in NetConnection, packetComplete
	 * clears them.
	 */
	public Map getPartialFunctions();
	public void clearPartialFunctions();
	public void addPartialFunction(Integer cid, RequestFunction function);
	public List getReqAMFObjs();
	/**
	 * Each stream gets its own data, audio and video message objects, created on first use.
	 */
	public AMFObj getRespAMFAudioObj(IMediaStream stream);
	public AMFObj getRespAMFVideoObj(IMediaStream stream);
	public AMFObj getRespAMFDataObj(IMediaStream stream);
	public int getReceiveChunkSize();
	public void setReceiveChunkSize(int receiveChunkSize);
	public int getSendChunkSize();
	public void setSendChunkSize(int sendChunkSize);
	public int getObjectEncoding();
	public void setObjectEncoding(int objectEncoding);
	public ResponseFunctions getRespFunctions();
	public void packetComplete();

	public MediaStreamMap getStreams();
	public String getStreamType();
	public void setStreamType(String streamType);
	public void registerStream(IMediaStream stream);
	public void unregisterStream(IMediaStream stream);
	public void addPublishStreams(IMediaStream stream);
	public void removePublishStreams(IMediaStream stream);
	public List<IMediaStream> getPublishStreams();
	public IMediaStream getTargetStream();
	public void setTargetStream(IMediaStream targetStream);

	public INetConnectionPublisher getPublishHandler();
	public void setPublishHandler(INetConnectionPublisher publishHandler);
	public INetConnectionIdle getIdleHandler();
	public void setIdleHandler(INetConnectionIdle idleHandler);
	public int getIdleFrequency();
	public void setIdleFrequency(int idleFrequency);
	public void doIdle();

	public NetConnectionCallResults getCallResults();
	public void registerCallback(String funcName, INetConnectionCallback callback);
	public void unregisterCallback(String funcName);
	public void handleCallback(RequestFunction function);
	/**
	 * Calls are queued in getRespFunctions. A null callback means no reply id is registered.
	 */
	public void call(String funcName, INetConnectionCallResult callback, Object... params);
	public void call(String funcName, IMediaStream stream, INetConnectionCallResult callback, Object... params);
	public void callConnect(INetConnectionCallResult callback, AMFDataObj connectParams, Object... params);

	/**
	 * Returns the ping id; the answer comes back through handlePingResult with that id.
	 */
	public int ping(INetConnectionPingResult result);
	public void handlePingResult(int pingId, boolean pong);
	public void checkPingTimeout();
	public void checkLastIdlePing();
	public long getLastIdlePingTime();
	public long getLastValidateTime();
	public void setLastValidateTime(long lastValidateTime);
	public boolean isValidatingConnection();
	public void setValidatingConnection(boolean validatingConnection);
	public long getLastPingWriteId();
	public void setLastPingWriteId(long lastPingWriteId);

	public long getTotalInBytes();
	/**
	 * A received-bytes threshold; each increment raises it by a fixed step.
	 */
	public long getNextConfirmBytesReceived();
	public long incrementNextConfirmBytesReceived();
	public IOPerformanceCounter getTotalIOPerformanceCounter();
	public IOPerformanceCounter getMediaIOPerformanceCounter();
	/**
	 * Adds the media traffic since the previous call to the given counter.
	 */
	public IOPerformanceCounter addIOPerformance(IOPerformanceCounter ioPerformanceCounter);
	public int getLiveRepeaterCapabilities();
	public void setLiveRepeaterCapabilities(int liveRepeaterCapabilities);
}
