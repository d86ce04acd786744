/*
 * Routes UDP binds either to one inner transport, created on first need, or to the
 * UDPPortSharingManager, choosing per call by direction. Direction 1 goes to the port sharing
 * manager. Any other value goes to the inner transport, which is multicast or MINA unicast
 * according to the multicast flag. Each bind is recorded under a unique string key built from its
 * address, together with a flag naming the side that owns it. unbind and unbindAll use that record
 * to send each address back to the same side.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.util.Base64;
import com.lanteza.util.NetworkUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.transport.udp.UDPPortSharingManager;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

/**
 	Shared transport: ports that are not shared are handed to a lazily created
 	unicast or multicast transport, shared ports are handed to the UDPPortSharingManager.
 */
public class UDPTransportShared extends UDPTransportBase implements IUDPTransport
{
	/**
	 * Records which side bound an address, so unbind can route back to it.
	 */
	class AddressHolder
	{
		InetSocketAddress address = null;
		boolean shared = false;
		AddressHolder(InetSocketAddress address, boolean shared)
		{
			this.address = address;
			this.shared = shared;
		}
	}
	private boolean multicast = false;
	private UDPPortSharingManager portSharingManager = null;
	private IUDPTransport transport = null;
	
	private Map<String, AddressHolder> addressHolders = new HashMap<String, AddressHolder>();

	private Object lock = new Object();
	
	public UDPTransportShared()
	{
	}
	
	public void init(UDPPortSharingManager portSharingManager, boolean multicast)
	{
		this.portSharingManager = portSharingManager;
		this.multicast = multicast;
	}

	/**
	 * Creates the inner transport at most once and copies this object's context into it. It is
	 * also called from blocks that already hold lock, which works because Java monitors are
	 * reentrant. Changing multicast after the first call does not affect the existing transport.
	 */
	private final IUDPTransport getOrCreateTransport()
	{
		IUDPTransport value = null;
		synchronized(lock)
		{
			if (transport == null)
			{
				if (multicast)
					transport = new RTPMulticastTransport();
				else
					transport = new RTPUDPTransportMina();
				transport.copyContext(this);
			}
			value = transport;
		}
		return value;
	}
	
	@Override
	public InetSocketAddress bind(RTPUDPDatagramConfig config, IUDPMessageHandler handler, String address, int port, String remoteAddress, int remotePort, int direction)
	{
		InetSocketAddress inetAddress = (address == null ? new InetSocketAddress(port) : new InetSocketAddress(address, port));
		
		boolean shared = (direction == 1);
		
		WMSLoggerFactory.getLogger(UDPTransportShared.class).debug(Base64.subSequence(68 + 6, "") + getLoggingContextStr() + Base64.subSequence(-4 - 19, "") + port + Base64.subSequence(41 * 27, "") + (direction == 1) + Base64.subSequence(45 * 55, "") + portSharingManager.isPortAutoAssigned(port) + Base64.subSequence(13 * 25, "") + shared);

		IUDPTransport transport = null;
		AddressHolder addressHolder = null;

		String socketKey = NetworkUtils.socketAddressToUniqueStr(inetAddress);
		synchronized(lock)
		{
			// transport stays null for shared binds, which selects the port sharing manager below.
			if (!shared)
				transport = getOrCreateTransport();
			addressHolder = new AddressHolder(inetAddress, shared);
			// Binding the same address again replaces the earlier holder.
			addressHolders.put(socketKey, addressHolder);
		}

		Executor executor = getExecutor();
		
		// The inner bind's result is ignored, including null for a refused reservation. The
		// requested address is always returned.
		if (transport != null)
			transport.bind(config, handler, address, port, remoteAddress, remotePort, direction);
		else
			portSharingManager.bind(this, inetAddress, handler, executor, config);
		
		return inetAddress;
	}
	
	protected void unbind(AddressHolder addressHolder, IUDPTransport transport)
	{
		if (addressHolder != null)
		{
			if (!addressHolder.shared)
				transport.unbind(addressHolder.address);
			else
				portSharingManager.unbind(this, addressHolder.address);
		}
	}

	@Override
	public void unbind(InetSocketAddress address)
	{
		AddressHolder addressHolder = null;
		IUDPTransport transport = null;
			
		String socketKey = NetworkUtils.socketAddressToUniqueStr(address);
		synchronized(lock)
		{
			addressHolder = addressHolders.remove(socketKey);
			// Only unshared holders need the inner transport. For shared ones it stays null and
			// the sharing manager handles the unbind.
			if (addressHolder != null && !addressHolder.shared)
				transport = getOrCreateTransport();
		}
			
		unbind(addressHolder, transport);
	}
	
	@Override
	public void unbindAll()
	{
		List<AddressHolder> values = new ArrayList<AddressHolder>();
		AddressHolder addressHolder = null;
		IUDPTransport transport = null;
		synchronized(lock)
		{
			Iterator<AddressHolder> it = this.addressHolders.values().iterator();
			while(it.hasNext())
			{
				addressHolder = it.next();
				if (addressHolder != null)
				{
					// One transport reference serves every unshared holder. It is fetched only if
					// at least one such holder exists, so a set of shared-only holders never
					// creates it.
					if (!addressHolder.shared)
						transport = getOrCreateTransport();
					values.add(addressHolder);
				}
			}
			addressHolders.clear();
		}
		
		Iterator<AddressHolder> it = values.iterator();
		while(it.hasNext())
		{
			addressHolder = it.next();
			unbind(addressHolder, transport);
		}
	}

	public boolean isMulticast()
	{
		return multicast;
	}

	public void setMulticast(boolean multicast)
	{
		this.multicast = multicast;
	}

}
