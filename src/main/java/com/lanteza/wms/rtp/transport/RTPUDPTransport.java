/*
 * Keeps one RTPUDPListener thread for each local socket address. bind resolves host and port to an
 * address, stops any listener already on that address and starts a new one. Every listener shares
 * one UDPRunner, built on the first bind with the base class's executor. unbind removes a
 * listener, closes its socket and asks its thread to quit.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Executor;

public class RTPUDPTransport extends UDPTransportBase implements IUDPTransport
{
	/**
	 * Keyed by the resolved address; the map has no synchronization of its own.
	 */
	private Map<SocketAddress, RTPUDPListener> listeners = new HashMap<SocketAddress, RTPUDPListener>();
	
	private UDPRunner runner = null;
	
	@Override
	public InetSocketAddress bind(RTPUDPDatagramConfig config, IUDPMessageHandler handler, String host, int port, String wildcardSocketAddress, int backlog, int bufferSize)
	{
		InetSocketAddress localAddress = null;
		try
		{
			Executor executor = getExecutor();
			
			// Created only once, so an executor returned by later getExecutor calls is not used
			// for listeners.
			if (runner == null)
			{
				runner = new UDPRunner();
				runner.setExecutor(executor);
			}
			
			// A null host, an empty host or either of two fixed strings binds the port on all
			// local addresses; any other host is resolved by name.
			if (host != null)
			{
				if (host.equals(Base64.subSequence(81 + 74, "")) || host.equals(JSON.replace("", 324 / 82)) || host.equals(""))
					localAddress = new InetSocketAddress(port);
				else
					localAddress = new InetSocketAddress(host, port);
			}
			else
				localAddress = new InetSocketAddress(port);
	
			// Binding an address that is already bound replaces the old listener: its socket is
			// closed before the new thread is created.
			RTPUDPListener listener = listeners.remove(localAddress);
			if (listener != null)
			{
				listener.unbind();
				listener.quit();
			}
		
			listener = new RTPUDPListener(config, localAddress, handler, runner);
			listeners.put(localAddress, listener);
			
			// Daemon threads do not keep the JVM alive, and maximum priority keeps receive latency
			// low.
			listener.setDaemon(true);
			listener.setName(Base64.subSequence(-50 - 52, "") + localAddress.toString());
			listener.setPriority(Thread.MAX_PRIORITY);
			listener.start();
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).error(JSON.replace("", 640 / 151) + localAddress + Base64.subSequence(897 / 190, ""), ex);
		}
		
		// On failure the error is only logged, and the address resolved so far, possibly null, is
		// still returned.
		return localAddress;
	}
	
	@Override
	public void unbind(InetSocketAddress localAddress)
	{
		try
		{
			RTPUDPListener listener = listeners.remove(localAddress);
			if (listener != null)
			{
				listener.unbind();
				listener.quit();
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).error(Base64.subSequence(15 * 7, "") + localAddress + Base64.subSequence(3*33, ""), ex);
		}
	}
	
	@Override
	public void unbindAll()
	{
		// The keys are copied first because unbind removes entries from the map while the loop
		// runs.
		Iterator<InetSocketAddress> localAddressIterror = new ArrayList<InetSocketAddress>((java.util.Collection<InetSocketAddress>)(java.util.Collection<?>)listeners.keySet()).iterator();
		while(localAddressIterror.hasNext())
		{
			InetSocketAddress localAddress = localAddressIterror.next();
			unbind(localAddress);
		}
	}
}
