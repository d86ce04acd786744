package com.lanteza.wms.transport.udp;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.RTPUDPHandler;
import com.lanteza.wms.vhost.IVHost;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ConnectFuture;
import org.apache.mina.common.IoSession;
import org.apache.mina.transport.socket.nio.DatagramConnector;
import org.apache.mina.transport.socket.nio.DatagramConnectorConfig;
import org.apache.mina.transport.socket.nio.DatagramSessionConfig;

/**
 * Unicast outgoing UDP connections spread over a fixed number of MINA datagram connectors.
 */
public class UnicastOutgoing implements IUDPTransportOutgoing
{
	private DatagramConnector[] connectors = null;
	private int[] counts = null;
	private List<UnicastOutgoingConnection> connections = new ArrayList<UnicastOutgoingConnection>();
	private Object lock = new Object();
	private long connectionCount = 0;

	/**
	 * Counts below one become one connector. The connectors themselves are created lazily by
	 * selectConnector, not here.
	 */
	public void init(int connectorCount, IVHost vhost)
	{
		if (connectorCount <= 0)
			connectorCount = 1;
		connectors = new DatagramConnector[connectorCount];
		counts = new int[connectorCount];
	}

	/**
	 * Caller must hold lock. Empty slots are filled in order: the first empty slot gets a new
	 * connector and is returned. Once all slots are filled, the connector with the fewest
	 * connections wins, and ties go to the lowest index. Example: counts {3,1,1} picks index 1.
	 */
	private final int selectConnector()
	{
		int minIndex = 0;
		for (int i = 0; i < connectors.length; i++)
		{
			if (connectors[i] == null)
			{
				connectors[i] = new DatagramConnector();
				return i;
			}
			if (counts[i] < counts[minIndex])
				minIndex = i;
		}
		return minIndex;
	}

	public IUDPTransportOutgoingConnection connect(RTPUDPDatagramConfig datagramConfig, String address, int port)
	{
		UnicastOutgoingConnection uoc = null;
		try
		{
			synchronized(lock)
			{
				int index = selectConnector();
				DatagramConnector connector = connectors[index];
				DatagramConnectorConfig config = new DatagramConnectorConfig();
				// Session options are applied only when a datagram config is given.
				if (datagramConfig != null && config.getSessionConfig() instanceof DatagramSessionConfig)
					datagramConfig.configureSessionConfig((DatagramSessionConfig)config.getSessionConfig());
				RTPUDPHandler handlerAdapter = new RTPUDPHandler(null, null, null);
				ConnectFuture connectFuture = connector.connect(new InetSocketAddress(address, port), handlerAdapter, config);
				// Blocks inside lock until the connect completes, so other connects and
				// disconnects wait for it.
				connectFuture.join();
				uoc = new UnicastOutgoingConnection(this, connector, index, handlerAdapter, connectFuture);
				connections.add(uoc);
				// The per-connector count drives selectConnector's balancing. disconnect
				// decrements the same index through connectorIndex.
				counts[index]++;
				connectionCount++;
			}
		}
		catch (Exception e)
		{
			// Any failure is logged and null is returned to the caller.
			WMSLoggerFactory.getLogger(UnicastOutgoing.class).error("UnicastOutgoing.connect", e);
		}
		return uoc;
	}

	public void disconnect(IUDPTransportOutgoingConnection connection)
	{
		UnicastOutgoingConnection uoc = null;
		synchronized(lock)
		{
			// Only a connection still in the list is counted down, so disconnecting the same
			// connection twice changes nothing the second time.
			if (connection instanceof UnicastOutgoingConnection && connections.remove(connection))
			{
				uoc = (UnicastOutgoingConnection)connection;
				counts[uoc.connectorIndex]--;
				connectionCount--;
			}
		}
		if (uoc != null)
		{
			// The session is closed outside lock, under the connection's own monitor. Errors while
			// closing are ignored.
			synchronized(uoc)
			{
				uoc.isOpen = false;
				try
				{
					IoSession session = uoc.connectFuture == null ? null : uoc.connectFuture.getSession();
					if (session != null)
						session.close();
				}
				catch (Exception e)
				{
				}
			}
		}
	}

	public long getConnectionCount()
	{
		synchronized(lock)
		{
			return connectionCount;
		}
	}
}
