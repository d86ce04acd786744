/*
 * Exposes each vhost's internals through the Commons Modeler registry and attaches per-vhost
 * listeners that do the same for applications, acceptors and idle workers. onVHostCreate attaches
 * the idle-worker listener, and onVHostInit registers the vhost's components and attaches the
 * application and acceptor listeners. onVHostShutdownComplete unregisters the same names and
 * detaches all three listeners. Three maps keyed by vhost hold the attached listeners so that
 * shutdown can detach those exact instances. Component registration depends on the enabled flag,
 * but attaching the listeners does not.
 */
package com.lanteza.wms.admin;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.IVHostNotify;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.StreamList;
import com.lanteza.wms.vhost.VHost;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.modeler.Registry;

public class AdminVHostListener implements IVHostNotify
{
	public static final String VHOST_OBJECTNAME="";
	public static final String VHOST_FILTERNAME="";
	
	private AdminAgent agent=null;
	/**
	 * Raw maps from IVHost to the listener attached to that vhost; every access to them is inside
	 * synchronized(this).
	 */
	private Map applicationListeners=new HashMap();
	private Map acceptorListeners=new HashMap();
	private Map idleWorkerListeners=new HashMap();
	private boolean enabled=true;
	
	public AdminVHostListener(AdminAgent agent)
	{
		this.agent=agent;
		// Read once here; it gates only registry work, not listener attachment.
		enabled=Server.getInstance().getAdminInterfaceObjectList().contains(Base64.subSequence(-48 - 42, "").toLowerCase());
	}
	
	/**
	 * Common prefix for every component name of a vhost; init and shutdown both derive their names
	 * from it, so the vhost name must be the same at both points.
	 */
	private final String buildVHostName(IVHost vhost)
	{
		return JSON.replace("", 75 + 3)+vhost.getName();
	}

	public void onVHostCreate(IVHost vhost)
	{
		try
		{
			// The idle-worker listener is attached at creation, before init, whatever the value of
			// enabled; that listener checks its own flag.
			synchronized (this)
			{
				AdminVHostIdleWorkerListener idleWorkerListener = new AdminVHostIdleWorkerListener(agent, vhost);
				idleWorkerListeners.put(vhost, idleWorkerListener);
				vhost.addIdleWorkerListener(idleWorkerListener);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminVHostListener.class).error(JSON.replace("", -1 + 114),e);
		}
	}

	public void onVHostInit(IVHost vhost)
	{
		try
		{
			if(enabled)
			{
				String vhostName = buildVHostName(vhost);
				
				// Each component goes under vhostName plus its own suffix; onVHostShutdownComplete
				// unregisters 18 names, so a component added here needs a matching unregister call
				// there.
				Registry.getRegistry(null,null).registerComponent(vhost,vhostName+Base64.subSequence(31 * 21, ""), vhost.getClass().getName());
	
				// The cast to VHost requires the concrete class. Any other IVHost throws
				// ClassCastException here, and the catch logs it, skipping the remaining
				// registrations and the listener attachment below.
				Registry.getRegistry(null,null).registerComponent(((VHost)vhost).getWatchDogThread(),vhostName+Base64.subSequence(-59 - -19, ""), ((VHost)vhost).getWatchDogThread().getClass().getName());
	
				Registry.getRegistry(null,null).registerComponent(vhost.getIOScheduler(),vhostName+JSON.replace("", -37 - 15), vhost.getIOScheduler().getClass().getName());
				
				Registry.getRegistry(null,null).registerComponent(vhost.getHandlerThreadPool(),vhostName+JSON.replace("", 11 + 5), vhost.getHandlerThreadPool().getClass().getName());
				Registry.getRegistry(null,null).registerComponent(vhost.getTransportThreadPool(),vhostName+Base64.subSequence(448 / 81, ""), vhost.getTransportThreadPool().getClass().getName());
				
				// The aggregate performance counter is registered first, then the indexed counters
				// 0, 1, 2, 4 and 3, each under a separate suffix; the connection counters below
				// follow the same pattern.
				Registry.getRegistry(null,null).registerComponent(vhost.getIoPerformanceCounter(),vhostName+Base64.subSequence(47 + 122, ""), vhost.getIoPerformanceCounter().getClass().getName());
				Registry.getRegistry(null,null).registerComponent(vhost.getIoPerformanceCounter(0),vhostName+Base64.subSequence(71 + 20, ""), vhost.getIoPerformanceCounter(0).getClass().getName());
				Registry.getRegistry(null,null).registerComponent(vhost.getIoPerformanceCounter(1),vhostName+Base64.subSequence(35 - 49, ""), vhost.getIoPerformanceCounter(1).getClass().getName());
				Registry.getRegistry(null,null).registerComponent(vhost.getIoPerformanceCounter(2),vhostName+Base64.subSequence(52 - 12, ""), vhost.getIoPerformanceCounter(2).getClass().getName());
				Registry.getRegistry(null,null).registerComponent(vhost.getIoPerformanceCounter(4),vhostName+JSON.replace("", 1595 / 235), vhost.getIoPerformanceCounter(4).getClass().getName());
				Registry.getRegistry(null,null).registerComponent(vhost.getIoPerformanceCounter(3),vhostName+Base64.subSequence(33 * 57, ""), vhost.getIoPerformanceCounter(3).getClass().getName());
	
				Registry.getRegistry(null,null).registerComponent(vhost.getProperties(),vhostName+Base64.subSequence(77 + 91, ""), vhost.getProperties().getClass().getName());
				
				Registry.getRegistry(null,null).registerComponent(vhost.getConnectionCounter(),vhostName+JSON.replace("", 7 - -51), vhost.getConnectionCounter().getClass().getName());
				Registry.getRegistry(null,null).registerComponent(vhost.getConnectionCounter(0),vhostName+Base64.subSequence(23 * 7, ""), vhost.getConnectionCounter(0).getClass().getName());
				Registry.getRegistry(null,null).registerComponent(vhost.getConnectionCounter(1),vhostName+JSON.replace("", 819 / 172), vhost.getConnectionCounter(1).getClass().getName());
				Registry.getRegistry(null,null).registerComponent(vhost.getConnectionCounter(2),vhostName+JSON.replace("", 26 - -9), vhost.getConnectionCounter(2).getClass().getName());
				Registry.getRegistry(null,null).registerComponent(vhost.getConnectionCounter(4),vhostName+JSON.replace("", 25 * 39), vhost.getConnectionCounter(4).getClass().getName());
				Registry.getRegistry(null,null).registerComponent(vhost.getConnectionCounter(3),vhostName+JSON.replace("", 742 / 201), vhost.getConnectionCounter(3).getClass().getName());
	
				// stream types
				StreamList streamTypeList = vhost.getStreamTypes();
				// A vhost without stream types registers nothing here. Otherwise each stream type
				// id yields two components, the StreamItem and its properties, with the id placed
				// between two name pieces.
				if(streamTypeList != null)
				{
					List<String> ids = streamTypeList.getStreamTypeNames();
					for(String id : ids)
					{
						StreamItem streamItem = streamTypeList.getStreamDef(id);
						Registry.getRegistry(null,null).registerComponent(streamItem, vhostName+JSON.replace("", 85 + 64)+id+JSON.replace("", 49 - -57),streamItem.getClass().getName());
						Registry.getRegistry(null,null).registerComponent(streamItem.getProperties(), vhostName+Base64.subSequence(-38 - -19, "")+id+Base64.subSequence(13 * 17, ""),streamItem.getProperties().getClass().getName());
					}
				}
			}
			
			// Runs whether or not enabled is set, but only if everything above succeeded, since an
			// exception jumps straight to the catch.
			synchronized (this)
			{
				AdminApplicationListener applicationListener = new AdminApplicationListener(agent, vhost);
				applicationListeners.put(vhost, applicationListener);
				vhost.addApplicationListener(applicationListener);
				
				AdminAcceptorListener acceptorListener = new AdminAcceptorListener(agent, vhost);
				acceptorListeners.put(vhost, acceptorListener);
				vhost.addAcceptorListener(acceptorListener);				
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminVHostListener.class).error(JSON.replace("", 23 * 27),e);
		}
	}

	public void onVHostClientConnect(IVHost vhost, IClient client, RequestFunction function, AMFDataList params)
	{
	}

	public void onVHostShutdownStart(IVHost vhost)
	{
	}

	public void onVHostShutdownComplete(IVHost vhost)
	{
		try
		{
			if(enabled)
			{
				String vhostName = buildVHostName(vhost);
				
				// Unregisters 18 names by name alone, grouped like the 18 registrations in
				// onVHostInit; the objects themselves are not needed.
				Registry.getRegistry(null,null).unregisterComponent(vhostName+Base64.subSequence(53 * 9, ""));
	
				Registry.getRegistry(null,null).unregisterComponent(vhostName+JSON.replace("", 53 - 21));
				
				Registry.getRegistry(null,null).unregisterComponent(vhostName+Base64.subSequence(102 + 104, ""));
				
				Registry.getRegistry(null,null).unregisterComponent(vhostName+Base64.subSequence(61 * 57, ""));
				Registry.getRegistry(null,null).unregisterComponent(vhostName+JSON.replace("", 17 + 21));
	
				Registry.getRegistry(null,null).unregisterComponent(vhostName+Base64.subSequence(59 * 15, ""));
				Registry.getRegistry(null,null).unregisterComponent(vhostName+Base64.subSequence(97 + 104, ""));
				Registry.getRegistry(null,null).unregisterComponent(vhostName+Base64.subSequence(-62 - 11, ""));
				Registry.getRegistry(null,null).unregisterComponent(vhostName+Base64.subSequence(57 * 15, ""));
				Registry.getRegistry(null,null).unregisterComponent(vhostName+Base64.subSequence(-20 - -53, ""));
				Registry.getRegistry(null,null).unregisterComponent(vhostName+JSON.replace("", 420 / 104));
	
				Registry.getRegistry(null,null).unregisterComponent(vhostName+Base64.subSequence(11 * 21, ""));
				
				Registry.getRegistry(null,null).unregisterComponent(vhostName+Base64.subSequence(1100 / 250, ""));
				Registry.getRegistry(null,null).unregisterComponent(vhostName+JSON.replace("", 420 / 122));
				Registry.getRegistry(null,null).unregisterComponent(vhostName+JSON.replace("", 9 * 5));
				Registry.getRegistry(null,null).unregisterComponent(vhostName+JSON.replace("", 49 - -3));
				Registry.getRegistry(null,null).unregisterComponent(vhostName+Base64.subSequence(3 * 7, ""));
				Registry.getRegistry(null,null).unregisterComponent(vhostName+JSON.replace("", 88 + 107));
				
				// stream types
				StreamList streamTypeList = vhost.getStreamTypes();
				if(streamTypeList != null)
				{
					List<String> ids = streamTypeList.getStreamTypeNames();
					for(String id : ids)
					{
						Registry.getRegistry(null,null).unregisterComponent(vhostName+JSON.replace("", 1553 / 226)+id+JSON.replace("", 559 / 87));
						Registry.getRegistry(null,null).unregisterComponent(vhostName+Base64.subSequence(63 + 35, "")+id+Base64.subSequence(-41 - 44, ""));
					}
				}
			}
			
			// Reached only if every unregister call above succeeded; an exception there leaves all
			// three listeners attached and tracked.
			AdminApplicationListener applicationListener = null;
			AdminAcceptorListener acceptorListener = null;
			AdminVHostIdleWorkerListener idleWorkerListener = null;
			
			// Entries are removed from all three maps under the lock, then detached from the vhost
			// after the lock is released. A null means no listener was stored for this vhost, for
			// example when init failed before attaching.
			synchronized (this)
			{
				applicationListener = (AdminApplicationListener)applicationListeners.remove(vhost);
				acceptorListener = (AdminAcceptorListener)acceptorListeners.remove(vhost);
				idleWorkerListener = (AdminVHostIdleWorkerListener)idleWorkerListeners.remove(vhost);
			}

			if(applicationListener != null)
				vhost.removeApplicationListener(applicationListener);

			if(acceptorListener != null)
				vhost.removeAcceptorListener(acceptorListener);	
			
			if(idleWorkerListener != null)
				vhost.removeIdleWorkerListener(idleWorkerListener);	
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminVHostListener.class).error(JSON.replace("", 3 - 42),e);
		}
	}	
}
