/*
 * Manages incoming multicast receivers for a virtual host. Each bind creates a MulticastListener
 * thread, wraps it in a MulticastIncomingConnection and records it; unbind drops the record and
 * tells that listener to leave its group. init must run first, because bind passes the executor
 * taken from the host's transport thread pool. The connection list and count are changed only
 * under the lock object.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.IUDPMessageHandler;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

public class MulticastIncoming implements IUDPTransportIncoming
{
	@SuppressWarnings("unused")
	private IVHost vhost = null;
	@SuppressWarnings("unused")
	private int bindIndex = -1;
	private List<MulticastIncomingConnection> connections = new ArrayList<MulticastIncomingConnection>();
	private Object lock = new Object();
	private Executor executor = null;
	/**
	 * Moves with the connections list, changed only under lock.
	 */
	private long connectionCount = 0;
	
	public MulticastIncoming()
	{
	}
	
	public void init(int bindIndex, IVHost vhost)
	{
		this.vhost = vhost;
		executor = vhost.getTransportThreadPool().getExecutor();
	}

	public IUDPTransportIncomingConnection bind(RTPUDPDatagramConfig datagramConfig, IUDPMessageHandler messageHandler, String bindAddress, int port)
	{
		MulticastIncomingConnection mic = null;
		try
		{
			synchronized(lock)
			{
				MulticastListener ml = new MulticastListener();
				// The listener is configured before start because its run method opens the socket
				// from these settings.
				ml.bind(datagramConfig, executor, messageHandler, bindAddress, port);
				
				mic = new MulticastIncomingConnection(this, ml);
				
				connections.add(mic);
				
				connectionCount++;
				
				// Daemon threads do not keep the JVM alive, so listeners left running don't block
				// shutdown.
				ml.setDaemon(true);
				ml.setPriority(Thread.MAX_PRIORITY);
				ml.start();
			}
		}
		catch(Exception ex)
		{
			// Errors are logged rather than thrown; a failure before the connection is created
			// returns null.
			WMSLoggerFactory.getLogger(UnicastOutgoing.class).error(Base64.subSequence(25*49,""), ex);
		}

		return mic;
	}
	
	public void unbind(IUDPTransportIncomingConnection connection)
	{
		MulticastIncomingConnection mic = null;
		try
		{
			synchronized(lock)
			{
				if (connection instanceof MulticastIncomingConnection)
				{
					// Only connections this instance still holds are removed, so an unknown or
					// repeated unbind changes neither list nor count.
					if (connections.contains(connection))
					{
						mic = (MulticastIncomingConnection)connection;
						
						connectionCount--;
						
						connections.remove(mic);
					}
				}
			}
			
			if (mic != null)
			{
				// Shutting the listener is done outside the shared lock, holding only this
				// connection's monitor.
				synchronized(mic)
				{
					mic.isOpen = false;
					mic.listener.unbind();
				}
			}
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(UnicastOutgoing.class).error(Base64.subSequence(41 - -54,""), ex);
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


}
