package com.lanteza.wms.rtp.transport;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.mina.common.IoSession;

/**
 *	Provides a single point to manage UDP transports
 */
public class UDPTransportManager
{
	private IVHost vhost = null;
	private int unicastIncomingProcessorCount = 2;
	private int unicastOutgoingProcessorCount = 4;
	private int multicastIncomingProcessorCount = 1;
	private int multicastOutgoingProcessorCount = 1;

	// Synchronization container
	private Object lock = new Object();
	
	// UDP Acceptors
	private List<UDPTransportUnicastAcceptor> unicastAcceptors = new ArrayList<UDPTransportUnicastAcceptor>();
	private int acceptorIndex = 0;
	
	// UDP Connectors
	private List<UDPTransportUnicastConnector> unicastConnectors = new ArrayList<UDPTransportUnicastConnector>();
	private int connectorIndex = 0;
	
	// Handler cleanup
	private List<IoSession> idleSessions = new ArrayList<IoSession>();
	
	/**
	 *	Used to initialize data for a vhost
	 */
	public void init(IVHost vhost)
	{
		this.vhost = vhost;
	}

	/**
	 *	Queues a udp session to be closed on the next idle pass
	 */
	public void killSession(IoSession session)
	{
		synchronized(idleSessions)
		{
			idleSessions.add(session);
		}
	}
	
	/**
	 *	Used to cleanup and dump idle sessions
	 */
	public void doIdle()
	{
		List<IoSession> lsessions = new ArrayList<IoSession>();
		synchronized(idleSessions)
		{
			lsessions.addAll(idleSessions);
			idleSessions.clear();
		}

		Iterator<IoSession> it = lsessions.iterator();
		while(it.hasNext())
		{
			IoSession session = it.next();
			try
			{
				session.close();
			}
			catch (Exception e)
			{
			}
		}

		lsessions.clear();
	}
	
	/**
	 *	Returns the next available shared acceptor
	 */
	public UDPTransportUnicastAcceptor getNextAcceptor()
	{
		UDPTransportUnicastAcceptor acceptor = null;
		synchronized(lock)
		{
			if (acceptorIndex >= unicastAcceptors.size())
			{
				unicastAcceptors.add(UDPTransportUnicastAcceptor.newInstance(vhost));
			}
			acceptor = unicastAcceptors.get(acceptorIndex);
			acceptorIndex = (acceptorIndex+1) % unicastIncomingProcessorCount;
		}
		return acceptor;
	}
	
	/**
	 *	Returns the next available shared connector
	 */
	public UDPTransportUnicastConnector getNextConnector()
	{
		UDPTransportUnicastConnector connector = null;
		synchronized(lock)
		{
			if (connectorIndex >= unicastConnectors.size())
			{
				unicastConnectors.add(UDPTransportUnicastConnector.newInstance(vhost));
			}
			connector = unicastConnectors.get(connectorIndex);
			connectorIndex = (connectorIndex+1) % unicastOutgoingProcessorCount;
		}
		return connector;
	}

	/**
	 *	Returns the configured number of shared unicast acceptors
	 */
	public int getUnicastIncomingProcessorCount()
	{
		return unicastIncomingProcessorCount;
	}

	/**
	 *	Sets the configured number of shared unicast acceptors
	 */
	public void setUnicastIncomingProcessorCount(int unicastIncomingProcessorCount)
	{
		this.unicastIncomingProcessorCount = unicastIncomingProcessorCount;
	}

	/**
	 *	Returns the configured number of shared unicast connectors
	 */
	public int getUnicastOutgoingProcessorCount()
	{
		return unicastOutgoingProcessorCount;
	}

	/**
	 *	Sets the configured number of shared unicast connectors
	 */
	public void setUnicastOutgoingProcessorCount(int unicastOutgoingProcessorCount)
	{
		this.unicastOutgoingProcessorCount = unicastOutgoingProcessorCount;
	}

	/**
	 *	Returns the configured number of shared multicast acceptors
	 */
	public int getMulticastIncomingProcessorCount()
	{
		return multicastIncomingProcessorCount;
	}

	/**
	 *	Sets the configured number of shared multicast acceptors
	 */
	public void setMulticastIncomingProcessorCount(int multicastIncomingProcessorCount)
	{
		this.multicastIncomingProcessorCount = multicastIncomingProcessorCount;
	}

	/**
	 *	Returns the configured number of shared multicast connectors
	 */
	public int getMulticastOutgoingProcessorCount()
	{
		return multicastOutgoingProcessorCount;
	}

	/**
	 *	Sets the configured number of shared multicast connectors
	 */
	public void setMulticastOutgoingProcessorCount(int multicastOutgoingProcessorCount)
	{
		this.multicastOutgoingProcessorCount = multicastOutgoingProcessorCount;
	}
	
	/**
	 *	Returns the information about the object
	 */
	@Override
	public String toString()
	{
		StringBuffer buf = new StringBuffer();
		buf.append(JSON.replace("", 32 + 64));
		buf.append(Base64.subSequence(23 * 41, "")+unicastIncomingProcessorCount+"");
		buf.append(Base64.subSequence(31 * 55, "")+unicastOutgoingProcessorCount+"");
		buf.append(Base64.subSequence(542 / 99, "")+multicastIncomingProcessorCount+"");
		buf.append(Base64.subSequence(1224 / 176, "")+multicastOutgoingProcessorCount+"");
		buf.append("");
		return buf.toString();
	}
}
