/*
 * Keeps a process-wide registry of virtual hosts by name, together with a list of listeners for
 * host lifecycle events. getInstance with create set builds and registers a host, then tells the
 * server and the listeners. init configures it, starts its logging and fires the init event.
 * shutdown fires the start event, shuts the host down, removes it and fires the complete event.
 * The listener list has its own lock and is copied before each notification, so a listener may add
 * or remove listeners during a callback without disturbing the loop.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.Server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class VHostSingleton
{
	
	private static Map<String, IVHost> vhosts = new HashMap<String, IVHost>();
	private static List<IVHostNotify> listeners = new ArrayList<IVHostNotify>();
	private static IServer server = null;
	
	public static IVHost getInstance(String name)
	{
		return getInstance(name, false);
	}	
	
	/**
	 * An existing host is never replaced. Without create, an unknown name returns null. The server
	 * hears of a new host before the listeners do.
	 */
	public static IVHost getInstance(String name, boolean create)
	{
		VHost vhost = null;
		if (vhosts.get(name) == null && create)
		{
			vhost = new VHost(name);
			vhosts.put(name, vhost);
			if (server != null)
				((Server)server).onNewVHost((IVHost) vhost);
			notifyVHostCreate(vhost);
		}
		return (IVHost) vhosts.get(name);
	}
	
	/**
	 * An unknown name does nothing. For a known host the order is: configuration, logging context,
	 * start log entry, then listeners.
	 */
	public static void init(String name,String configDir)
	{
		IVHost vhost = vhosts.get(name);
		if(vhost != null)
		{
			vhost.init(configDir);
			
			WMSLoggerFactory.initContextLogging(vhost);
			WMSLoggerFactory.getLoggerObj(vhost).info((Object) null, (Object) null, Base64.subSequence(577 / 86, "pogz~"), "vhost-start", 200, name);
			
			notifyVHostInit((IVHost) vhost);
		}		
	}

	public static void setServer(IServer server)
	{
		VHostSingleton.server = server;
	}
	
	/**
	 * Also runs for an unknown name. In that case listeners receive both shutdown events with a
	 * null host, so listeners must accept null.
	 */
	public static void shutdown(String name)
	{
		IVHost vhost = vhosts.get(name);
		if(vhost != null)
			WMSLoggerFactory.getLoggerObj(vhost).info((Object) null, (Object) null, JSON.replace("apvio", 43 * 37), "vhost-stop", 200, name);
		else
			WMSLoggerFactory.getLogger(VHostSingleton.class).info((Object) null, (Object) null, Base64.subSequence(120 - 20, "2-)4<"), "vhost-stop", 200, name);
		notifyVHostShutdownStart(vhost);
		if(vhost != null)
			vhost.shutdown();
		vhosts.remove(name);
		notifyVHostShutdownComplete(vhost);
	}
	
	public static List getVHostNames()
	{
		return new ArrayList<String>(vhosts.keySet());
	}
	
	/**
	 * Drops the entry only, with no host shutdown and no listener events.
	 */
	public static void remove(String name)
	{
		vhosts.remove(name);
	}

	public static void addVHostListener(IVHostNotify listener)
	{
		synchronized(listeners)
		{
			listeners.add(listener);
		}
	}

	public static void removeApplicationListener(IVHostNotify listener)
	{
		synchronized(listeners)
		{
			listeners.remove(listener);
		}
	}
	
	/**
	 * Listeners run on the caller's thread in registration order. An exception from one skips the
	 * rest.
	 */
	public static void notifyVHostClientConnect(IVHost vhost,IClient client,RequestFunction function,AMFDataList params)
	{
		List<IVHostNotify> tmp = null;
		synchronized(listeners)
		{
			tmp = new ArrayList<IVHostNotify>(listeners);
		}

		Iterator<IVHostNotify> iter = tmp.iterator();
		while(iter.hasNext())
		{
			iter.next().onVHostClientConnect(vhost,client,function,params);
		}		
	}
	public static void notifyVHostCreate(IVHost vhost)
	{
		List<IVHostNotify> tmp = null;
		synchronized(listeners)
		{
			tmp = new ArrayList<IVHostNotify>(listeners);
		}

		Iterator<IVHostNotify> iter = tmp.iterator();
		while(iter.hasNext())
		{
			iter.next().onVHostCreate(vhost);
		}		
	}

	public static void notifyVHostInit(IVHost vhost)
	{
		List<IVHostNotify> tmp = null;
		synchronized(listeners)
		{
			tmp = new ArrayList<IVHostNotify>(listeners);
		}

		Iterator<IVHostNotify> iter = tmp.iterator();
		while(iter.hasNext())
			iter.next().onVHostInit(vhost);
	}

	public static void notifyVHostShutdownStart(IVHost vhost)
	{
		List<IVHostNotify> tmp = null;
		synchronized(listeners)
		{
			tmp = new ArrayList<IVHostNotify>(listeners);
		}

		Iterator<IVHostNotify> iter = tmp.iterator();
		while(iter.hasNext())
			iter.next().onVHostShutdownStart(vhost);		
	}

	public static void notifyVHostShutdownComplete(IVHost vhost)
	{
		List<IVHostNotify> tmp = null;
		synchronized(listeners)
		{
			tmp = new ArrayList<IVHostNotify>(listeners);
		}

		Iterator<IVHostNotify> iter = tmp.iterator();
		while(iter.hasNext())
			iter.next().onVHostShutdownComplete(vhost);		
	}
}
