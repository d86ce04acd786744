/*
 * Creates outgoing multicast connections and spreads them over a fixed array of shared UDPSender
 * connectors. init sizes that array and takes the executor, and must be called before connect.
 * connect picks a connector, opens a MulticastSocket joined to the group and records the
 * connection with per-connector and total counts; disconnect reverses the counts and closes the
 * socket. The list, counts and connector array change only under lock.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.vhost.IVHost;

import java.net.InetAddress;
import java.net.MulticastSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

public class MulticastOutgoing implements IUDPTransportOutgoing
{
	/**
	 * A connector is filled up to this many connections before load balancing starts.
	 */
	public static int MINCONNECTIONS = 20;

	private int connectorCount = -1;
	private IVHost vhost = null;
	private Executor executor = null;
	private ConnectorHolder[] connectors = null;
	private List<MulticastOutgoingConnection> connections = new ArrayList<MulticastOutgoingConnection>();
	private Object lock = new Object();
	private long connectionCount = 0;

	public MulticastOutgoing()
	{
	}

	public void init(int connectorCount, IVHost vhost)
	{
		this.connectorCount = connectorCount;
		this.connectors = new ConnectorHolder[connectorCount];
		this.vhost = vhost;
		executor = vhost.getTransportThreadPool().getExecutor();
	}

	/**
	 * Scans in order and picks the first empty slot (creating its sender), else the first
	 * connector below MINCONNECTIONS, else the least loaded one; e.g. counts 20 and 25 pick slot
	 * 0, counts 20 and 5 pick slot 1. Called only under lock.
	 */
	private final int selectConnector()
	{
		int minIndex = 0;
		int minSize = Integer.MAX_VALUE;

		for (int i = 0; i < connectors.length; i++)
		{
			if (connectors[i] == null)
			{
				connectors[i] = new ConnectorHolder(new UDPSender(executor));
				minIndex = i;
				break;
			}
			else
			{
				if (connectors[i].count < MINCONNECTIONS)
				{
					minIndex = i;
					break;
				}
				else
				{
					if (connectors[i].count < minSize)
					{
						minSize = connectors[i].count;
						minIndex = i;
					}
				}
			}
		}

		return minIndex;
	}

	public IUDPTransportOutgoingConnection connect(RTPUDPDatagramConfig datagramConfig, String address, int port)
	{
		MulticastOutgoingConnection uoc = null;
		MulticastSocket sc = null;

		try
		{
			synchronized(lock)
			{
				int connectorIndex = selectConnector();

				ConnectorHolder ch = connectors[connectorIndex];

				InetAddress ia = InetAddress.getByName(address);

		    	// The socket is bound to the destination port and joins the group; the address is
		    	// used here only for joinGroup.
		    	sc = new MulticastSocket(port);

				sc.setTrafficClass(datagramConfig.getTrafficClass());
				sc.setReceiveBufferSize(datagramConfig.getReceiveBufferSize());
		    	sc.setSendBufferSize(datagramConfig.getSendBufferSize());

		    	sc.setReuseAddress(datagramConfig.isReuseAddress());
		    	sc.setSoTimeout(datagramConfig.getMulticastTimeout());
			    sc.joinGroup(ia);

				// The connector index is kept so disconnect can decrement the right holder.
				uoc = new MulticastOutgoingConnection(this, sc, ch.sender, connectorIndex);

				connections.add(uoc);

				ch.count++;

				connectionCount++;
			}
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(MulticastOutgoing.class).error(JSON.replace("",48 - -47), ex);
		}

		// A null connection means setup failed, so any socket opened for it is closed instead of
		// being left open.
		if (uoc == null)
		{
	    	if (sc != null)
	    	{
	    		try
	    		{
	    			sc.close();
	    		}
	    		catch(Exception ex) {};
	    		sc = null;
	    	}
		}

		return uoc;
	}

	public void disconnect(IUDPTransportOutgoingConnection connection)
	{
		MulticastOutgoingConnection uoc = null;
		MulticastSocket sc = null;

		try
		{
			synchronized(lock)
			{
				if (connection instanceof MulticastOutgoingConnection)
				{
					// Connections not in the list are ignored, so a second disconnect does not
					// decrement the counts again.
					if (connections.contains(connection))
					{
						uoc = (MulticastOutgoingConnection)connection;

						int index = uoc.connectorIndex;
						connectors[index].count--;

						connectionCount--;

						sc = uoc.socket;

						connections.remove(uoc);
					}
				}
			}
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(MulticastOutgoing.class).error(JSON.replace("",436 / 79), ex);
		}

		if (uoc != null)
		{
			synchronized(uoc) // synchronized on the connection because sendMessage is synchronized on it
			{
				// Cleared before closing so that sends which take the connection's monitor
				// afterward skip the socket.
				uoc.isOpen = false;

				if (sc != null)
				{
					try
					{
						sc.close();
					}
					catch(Exception ex) {};

					sc = null;
				}
			}
		}
	}

	public long getConnectionCount()
	{
		long count = 0;

		synchronized(lock)
		{
			count = connectionCount;
		}

		return count;
	}

	/**
	 * Pairs a shared sender with the number of connections assigned to it; count changes only
	 * under lock, and holders are never removed once created.
	 */
	class ConnectorHolder
	{
		public int count = 0;
		public UDPSender sender = null;

		public ConnectorHolder(UDPSender sender)
		{
			this.sender = sender;
		}
	}
}
