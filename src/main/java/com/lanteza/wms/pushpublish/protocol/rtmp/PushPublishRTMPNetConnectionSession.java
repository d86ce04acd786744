package com.lanteza.wms.pushpublish.protocol.rtmp;

import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.stream.IMediaStream;

import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.IoSession;

/**
 * One RTMP connection of a push publisher to its target: the net connection, its socket
 * session once connected, the stream published on it and the streams still to publish.
 */
public class PushPublishRTMPNetConnectionSession
{
	/**
	 * Fields are public and assigned directly by callers; the getters below add no checks.
	 */
	public INetConnection netConnection = null;
	public IoSession session = null;
	public IMediaStream publishStream = null;
	/**
	 * Streams waiting to be published on this connection; starts empty, not null.
	 */
	public List<IMediaStream> streamsToPublish = new ArrayList<IMediaStream>();

	public PushPublishRTMPNetConnectionSession(INetConnection netConnection, IoSession session)
	{
		this.netConnection = netConnection;
		this.session = session;
	}

	public INetConnection getNetConnection()
	{
		return netConnection;
	}

	public void setSession(IoSession session)
	{
		this.session = session;
	}

	public IoSession getSession()
	{
		return session;
	}

	public IMediaStream getPublishStream()
	{
		return publishStream;
	}
}
