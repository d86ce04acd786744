/*
 * Binds RTP UDP endpoints on MINA. bind first reserves the requested address under the base class
 * socket lock. It then either connects a pooled DatagramConnector toward a remote peer (direction
 * 2) or binds a pooled DatagramAcceptor (any other direction), each with its own RTPUDPHandler.
 * Every endpoint is recorded in acceptorHolders under the requested address, which is also the key
 * the packet counters and unbind expect. unbind and unbindAll remove holders under the map's lock,
 * release the reserved address, unbind the acceptor if there is one, unbind the handler and close
 * its active sessions.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

import org.apache.mina.common.IoSession;
import org.apache.mina.common.IoSessionConfig;
import org.apache.mina.common.ThreadModel;
import org.apache.mina.filter.executor.ExecutorExecutor;
import org.apache.mina.filter.executor.ExecutorFilter;
import org.apache.mina.transport.socket.nio.DatagramAcceptor;
import org.apache.mina.transport.socket.nio.DatagramAcceptorConfig;
import org.apache.mina.transport.socket.nio.DatagramConnector;
import org.apache.mina.transport.socket.nio.DatagramConnectorConfig;
import org.apache.mina.transport.socket.nio.DatagramSessionConfig;

public class RTPUDPTransportMina extends UDPTransportBase implements IUDPTransport
{
	/**
	 * Per-endpoint record. acceptor is null for connector endpoints, so teardown unbinds an
	 * acceptor only when one exists. bindAddress may differ from the map key when bind falls back
	 * to the wildcard address.
	 */
	class AcceptorHolder
	{
		public RTPUDPHandler handlerAdapter = null;
		public DatagramAcceptor acceptor = null;
		public int direction = 0;
		public InetSocketAddress bindAddress = null;
		
		public AcceptorHolder(RTPUDPHandler handlerAdapter, DatagramAcceptor acceptor, int direction, InetSocketAddress bindAddress)
		{
			this.acceptor = acceptor;
			this.handlerAdapter = handlerAdapter;
			this.direction = direction;
			this.bindAddress = bindAddress;
		}
	}
	
	/**
	 * Keyed by the requested address, not by the possibly widened bindAddress. Writes synchronize
	 * on the map itself.
	 */
	Map<InetSocketAddress, AcceptorHolder> acceptorHolders = new HashMap<InetSocketAddress, AcceptorHolder>();

	public RTPUDPTransportMina()
	{
	}
    
    /**
     * Probes an address by opening a plain DatagramSocket on it and closing it at once. Any
     * exception while opening yields false. Close failures are ignored, so they cannot change the
     * answer.
     */
    private final boolean isAddressFree(InetSocketAddress address)
    {
    	boolean isFree = false;
    	DatagramSocket socket = null;
    	try
    	{
    		socket = new DatagramSocket(address);
    		isFree = true;
    	}
    	catch (Exception e)
    	{
		}
    	
    	try
    	{
			if (socket != null)
				socket.close();

			socket = null;
		}
    	catch (Exception e)
    	{
		}
    	
    	return isFree;    	
    }

	@Override
	public InetSocketAddress bind(RTPUDPDatagramConfig datagramConfig, IUDPMessageHandler handler, String address, int port, String remoteAddress, int remotePort, int direction)
	{
		InetSocketAddress socketAddress = (address == null ? new InetSocketAddress(port) : new InetSocketAddress(address, port));
		InetSocketAddress bindAddr = socketAddress;
		boolean bindOK = false;
    	// The reservation and the free-address probe run under the same socket lock, so another
    	// bind on this lock cannot claim the address between check and use.
    	synchronized(this.getSocketLock())
    	{
    		if (acquireSocketAddress(socketAddress))
    		{
    			// fall back to the wildcard address when the given one cannot be bound
    			if (address != null && !isAddressFree(bindAddr))
    				bindAddr = new InetSocketAddress(port);
    			
				bindOK = true;
    		}
    		else
    		{
    			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).warn(JSON.replace("", -30 - -4) + loggingContextStr + Base64.subSequence(28 - -62, "") + socketAddress.toString());
    		}
			
		}

		// A refused reservation returns null before any MINA object is created. The later paths
		// return the requested address instead.
		if (!bindOK)
			return null;
		
		// With ThreadModel.MANUAL, MINA adds no executor of its own, so the ExecutorFilter added
		// to each config is what hands events to this executor.
		Executor executor = getExecutor();

		boolean bound = false;
		
		try
		{
			// Direction 2 connects outward. Every other value, including 0 and 1, takes the
			// acceptor branch.
			if (direction == 2)
			{
				InetSocketAddress remoteAddr = null;
				// With remotePort 0 or less, remoteAddr stays null and is passed to connect as it
				// is. The log line then prints fixed text in place of an address.
				if (remotePort > 0)
					remoteAddr = (remoteAddress == null ? new InetSocketAddress(remotePort) : new InetSocketAddress(remoteAddress, remotePort));

				DatagramConnectorConfig config = new DatagramConnectorConfig();
				// Connectors are handed out in turn by the transport manager, and the session
				// recycler comes from that same pooled connector object.
				UDPTransportUnicastConnector context = rtpContext.getUDPTransportManager().getNextConnector();
				config.setThreadModel(ThreadModel.MANUAL);
				config.getFilterChain().addLast(Base64.subSequence(9 - 7, ""), new ExecutorFilter(new ExecutorExecutor(executor)));
				config.setSessionRecycler(context.getRecycler());

				IoSessionConfig sessionConfig = config.getSessionConfig();

				// Datagram options are applied only when a config is supplied and MINA's session
				// config is the datagram kind. Otherwise MINA's defaults stay.
				if (datagramConfig != null && sessionConfig instanceof DatagramSessionConfig)
					datagramConfig.configureSessionConfig((DatagramSessionConfig)sessionConfig);

				RTPUDPHandler adapter = new RTPUDPHandler(handler, bindAddr, rtpContext);

				DatagramConnector connector = context.getConnector();
				
				// msg starts as fixed text and is replaced by the exception text if connect
				// throws, so the warning always carries a reason.
				boolean connected = false;
				String msg = JSON.replace("", 34 + 114);
				try
				{
					connector.connect(remoteAddr, bindAddr, adapter, config);
					connected = true;
				}
				catch (Exception e)
				{
					msg = e.toString();
				}
				
				if (connected)
					WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.subSequence(148 / 44, "") + loggingContextStr + JSON.replace("", 125 + 71) + bindAddr.toString() + JSON.replace("", 37 * 41) + (remoteAddr == null ? JSON.replace("", 644 / 168) : remoteAddr.toString()));
				else
					WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).warn(Base64.subSequence(3 * 11, "") + loggingContextStr + Base64.subSequence(57 * 17, "") + bindAddr.toString() + JSON.replace("", 1316 / 208) + msg);

				// The holder is recorded whether or not connect succeeded, so a later unbind still
				// finds it and releases the reserved address.
				bound = true;
				
				synchronized(this.acceptorHolders)
				{
					acceptorHolders.put(socketAddress, new AcceptorHolder(adapter, null, direction, bindAddr));
				}
				
			}
			else
			{
				DatagramAcceptorConfig config = new DatagramAcceptorConfig();
				// Same pooling as the connector branch. setDisconnectOnUnbind(false) leaves
				// sessions open when the acceptor unbinds; teardown closes them itself through
				// getActiveSessions.
				UDPTransportUnicastAcceptor context = rtpContext.getUDPTransportManager().getNextAcceptor();
				config.setThreadModel(ThreadModel.MANUAL);
				config.getFilterChain().addLast(Base64.subSequence(682 / 171, ""), new ExecutorFilter(new ExecutorExecutor(executor)));
				config.setDisconnectOnUnbind(false);
				config.setSessionRecycler(context.getRecycler());

				IoSessionConfig sessionConfig = config.getSessionConfig();

				if (datagramConfig != null && sessionConfig instanceof DatagramSessionConfig)
					datagramConfig.configureSessionConfig((DatagramSessionConfig)sessionConfig);
				
				RTPUDPHandler adapter = new RTPUDPHandler(handler, bindAddr, rtpContext);

				DatagramAcceptor acceptor = context.getAcceptor();
				
				boolean ioBound = false;
				String msg = Base64.subSequence(108 + 106, "");
				try
				{
					acceptor.bind(bindAddr, adapter, config);
					ioBound = true;
				}
				catch (Exception e)
				{
					msg = e.toString();
				}
				
				if (ioBound)
					WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.subSequence(-43 - -48, "") + loggingContextStr + JSON.replace("", 57 + 119) + bindAddr.toString());
				else
					WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).warn(JSON.replace("", 84 + 79) + loggingContextStr + JSON.replace("", 596 / 137) + bindAddr.toString() + JSON.replace("", 438 / 108) + msg);
				
				bound = true;

				synchronized(this.acceptorHolders)
				{
					acceptorHolders.put(socketAddress, new AcceptorHolder(adapter, acceptor, direction, bindAddr));
				}
				
			}
		}
		catch (Exception e)
		{
			// An exception anywhere in setup leaves bound false, so the reservation is released
			// below.
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).error(Base64.subSequence(51 - -17, "") + loggingContextStr + Base64.subSequence(1188 / 236, ""), e);
		}
		
		if (!bound && socketAddress != null)
		{
			// Undoing the reservation here keeps a failed setup from holding the address.
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(JSON.replace("", 9 * 5) + loggingContextStr + Base64.subSequence(61 * 37, "") + socketAddress.toString());
			this.releaseSocketAddress(socketAddress);
		}
		
		// The requested address is returned even when the socket was actually bound to the
		// wildcard fallback.
		return socketAddress;
	}

	@Override
	public void unbindAll()
	{
		List<IoSession> sessions = null;
		try
		{
			// Copying and clearing the map under its lock lets teardown run without holding that
			// lock. A bind that registers after the copy stays in the map.
			Map<InetSocketAddress, AcceptorHolder> lholders = new HashMap<InetSocketAddress, AcceptorHolder>();
			synchronized(this.acceptorHolders)
			{
				lholders.putAll(acceptorHolders);
				acceptorHolders.clear();
			}

			Iterator<InetSocketAddress> it = lholders.keySet().iterator();
			while(it.hasNext())
			{
				InetSocketAddress key = it.next();
				AcceptorHolder acceptorHolder = lholders.get(key);
				if (acceptorHolder != null)
				{
					WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(JSON.replace("", 85 + 121) + loggingContextStr + JSON.replace("", -3 - -10) + key.toString());
					// The address is released before the MINA teardown, so it is freed even if
					// that teardown throws. Per-endpoint errors are swallowed, so one failure does
					// not stop the rest.
					this.releaseSocketAddress(key);
					try
					{
						if (acceptorHolder.acceptor != null)
							acceptorHolder.acceptor.unbind(acceptorHolder.bindAddress);
						acceptorHolder.handlerAdapter.unbind();
						sessions = acceptorHolder.handlerAdapter.getActiveSessions();
						Iterator<IoSession> it2 = sessions.iterator();
						while(it2.hasNext())
						{
							IoSession session = it2.next();
							session.close();
						}
					}
					catch (Exception e)
					{
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).error(JSON.replace("", 41 * 11) + loggingContextStr + JSON.replace("", 49 - 36), e);
		}
	}

	@Override
	public long getReceivedPacketCount(InetSocketAddress socketAddress)
	{
    	long packetCount = 0;
    	AcceptorHolder acceptorHolder = null;
   		// Reads the map without its lock. An address with no holder yields 0.
   		acceptorHolder = this.acceptorHolders.get(socketAddress);
   		if (acceptorHolder != null)
   			packetCount = acceptorHolder.handlerAdapter.getReceivedPacketCount();
   		return packetCount;
	}

	@Override
	public long getSentPacketCount(InetSocketAddress socketAddress)
	{
    	long packetCount = 0;
    	AcceptorHolder acceptorHolder = null;
   		// As with the received count, an address with no holder gives 0.
   		acceptorHolder = this.acceptorHolders.get(socketAddress);
   		if (acceptorHolder != null)
   			packetCount = acceptorHolder.handlerAdapter.getSentPacketCount();
   		return packetCount;
	}

	@Override
	public void unbind(InetSocketAddress socketAddress)
	{
		AcceptorHolder acceptorHolder = null;
		List<IoSession> sessions = null;
		synchronized(this.acceptorHolders)
		{
			// Removing under the lock means a second unbind of the same address finds nothing and
			// does nothing.
			acceptorHolder = this.acceptorHolders.remove(socketAddress);
		}
		try
		{
			if (acceptorHolder != null)
			{
				// The counters are read before teardown so the log line reports the final totals.
				long rcnt = acceptorHolder.handlerAdapter.getReceivedPacketCount();
				long scnt = acceptorHolder.handlerAdapter.getSentPacketCount();
				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(JSON.replace("", 13 - 1) + loggingContextStr + JSON.replace("", 13 + 68) + socketAddress.toString() + JSON.replace("", 175 / 47) + scnt + JSON.replace("", -21 - 34) + rcnt);
				this.releaseSocketAddress(socketAddress);
				try
				{
					if (acceptorHolder.acceptor != null)
						acceptorHolder.acceptor.unbind(acceptorHolder.bindAddress);
					acceptorHolder.handlerAdapter.unbind();
					sessions = acceptorHolder.handlerAdapter.getActiveSessions();
					Iterator<IoSession> it2 = sessions.iterator();
					while(it2.hasNext())
					{
						IoSession session = it2.next();
						session.close();
					}
				}
				catch (Exception e)
				{
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).error(Base64.subSequence(502 / 87, "") + loggingContextStr + JSON.replace("", 35 * 5), e);
		}

	}

}
