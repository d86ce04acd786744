/*
 * Wraps a MINA datagram connector, its connect future and an RTP UDP handler as one unicast
 * outgoing UDP path. The constructor stores the parent and marks the path as not multicast.
 * sendMessage writes byte ranges to the session held by the connect future. It writes only while
 * the connection is open, the future is set and its session exists and is connected. Errors during
 * the write are logged and swallowed, so callers get no exception.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.RTPUDPHandler;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.ConnectFuture;
import org.apache.mina.common.IoSession;
import org.apache.mina.transport.socket.nio.DatagramConnector;

public class UnicastOutgoingConnection extends UDPTransportOutgoingConnectionBase
{
	public DatagramConnector connector = null;
	@SuppressWarnings("rawtypes")
	public RTPUDPHandler handlerAdapter = null;
	public ConnectFuture connectFuture = null;
	/**
	 * Index passed in by the creator; it is -1 until a constructor or setter supplies one.
	 */
	public int connectorIndex = -1;

	public UnicastOutgoingConnection(IUDPTransportOutgoing parent, DatagramConnector connector,int connectorIndex, RTPUDPHandler handlerAdapter, ConnectFuture connectFuture)
	{
		this.parent = parent;
		this.connector = connector;
		this.connectorIndex = connectorIndex;
		this.handlerAdapter = handlerAdapter;
		this.connectFuture = connectFuture;
		isMulticast = false;
	}

	public DatagramConnector getConnector()
	{
		return connector;
	}

	public void setConnector(DatagramConnector connector)
	{
		this.connector = connector;
	}
	
	public RTPUDPHandler getHandlerAdapter()
	{
		return handlerAdapter;
	}
	
	public void setHandlerAdapter(RTPUDPHandler handlerAdapter)
	{
		this.handlerAdapter = handlerAdapter;
	}
	
	public ConnectFuture getConnectFuture()
	{
		return connectFuture;
	}
	
	public void setConnectFuture(ConnectFuture connectFuture)
	{
		this.connectFuture = connectFuture;
	}
	
	public int getConnectorIndex()
	{
		return connectorIndex;
	}
	
	public void setConnectorIndex(int connectorIndex)
	{
		this.connectorIndex = connectorIndex;
	}
	
	@Override
	public synchronized void sendMessage(byte[] buf, int startPos, int len)
	{
		try
		{
			if (isOpen && connectFuture != null)
			{
				IoSession session = connectFuture.getSession();
				// A missing or disconnected session drops the packet without any log entry.
				if (session != null && session.isConnected())
				{
					// Only the slice of buf from startPos, len bytes long, goes into the buffer
					// that is written.
					session.write(ByteBuffer.wrap(buf, startPos, len));
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(UnicastOutgoingConnection.class).error(JSON.replace("", 1274 / 207), e);
		}
	}	
}
