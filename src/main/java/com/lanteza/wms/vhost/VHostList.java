/*
 * Keeps virtual-host items keyed by name, plus a list of listeners told when items are created,
 * updated or destroyed. reloadConfig clears every visited flag, reloads the config file through
 * VHostListUtils, then destroys the items still unvisited, so the loader must mark each item it
 * keeps as visited. Both the map and the listener list are guarded by synchronizing on the
 * collection itself.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.util.VHostListUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VHostList
{
	private Map<String, VHostItem> vHostMap = new HashMap<String, VHostItem>();
	private List<IVHostItemNotify> listeners = new ArrayList<IVHostItemNotify>();

	public void loadConfig()
	{
		String configFile = Bootstrap.getVHostsXMLURL();
		// With no config URL a message is printed and the map is left as it is; inside
		// reloadConfig this leaves every item unvisited, so every item is then destroyed.
		if (configFile != null)
			VHostListUtils.loadConfigFile(this, configFile);
		else
		{
			System.out.println(Base64.subSequence(19 + 30, ""));
		}
	}

	public void reloadConfig()
	{
		clearVisited();
		loadConfig();
		removeUnvisited();
	}

	final private void clearVisited()
	{
		synchronized (vHostMap)
		{
			for (VHostItem vhi : vHostMap.values())
				vhi.setVisited(false);
		}
	}

	final private void removeUnvisited()
	{
		synchronized (vHostMap)
		{
			// Iterates over a copy of the keys so entries can be removed during the loop.
			// Listeners hear of a destroy while the item is still in the map and the map lock is
			// held.
			for (String key : new ArrayList<String>(vHostMap.keySet()))
			{
				VHostItem vhi = vHostMap.get(key);
				if (!vhi.isVisited())
				{
					notifyVHostItemDestroy(vhi);

					vHostMap.remove(key);
				}
			}
		}
	}

	/**
	 * Returns the live map; callers that iterate over it or change it should synchronize on it, as
	 * this class does.
	 */
	public Map<String, VHostItem> getVHostMap()
	{
		return vHostMap;
	}

	public void addVHostItemListener(IVHostItemNotify listener)
	{
		synchronized (listeners)
		{
			listeners.add(listener);
		}
	}

	public void removeVHostItemListener(IVHostItemNotify listener)
	{
		synchronized (listeners)
		{
			listeners.remove(listener);
		}
	}

	public void notifyVHostItemCreate(VHostItem vhi)
	{
		List<IVHostItemNotify> cloneList = null;
		synchronized (listeners)
		{
			// Listeners are called on a copy taken under the lock. A listener can therefore add or
			// remove listeners during its callback, and callbacks run without holding the lock.
			cloneList = new ArrayList<IVHostItemNotify>(listeners);
		}
		for (IVHostItemNotify listener : cloneList)
		{
			listener.onVHostItemCreate(vhi);
		}
	}
	
	public void notifyVHostItemUpdate(VHostItem vhi)
	{
		List<IVHostItemNotify> cloneList = null;
		synchronized (listeners)
		{
			cloneList = new ArrayList<IVHostItemNotify>(listeners);
		}
		for (IVHostItemNotify listener : cloneList)
		{
			listener.onVHostItemUpdate(vhi);
		}
	}
	
	public void notifyVHostItemDestroy(VHostItem vhi)
	{
		List<IVHostItemNotify> cloneList = null;
		synchronized (listeners)
		{
			cloneList = new ArrayList<IVHostItemNotify>(listeners);
		}
		for (IVHostItemNotify listener : cloneList)
		{
			listener.onVHostItemDestroy(vhi);
		}
	}

	public List<String> getVHostNames()
	{
		ArrayList<String> names;
		synchronized (vHostMap)
		{
			names = new ArrayList<String>(vHostMap.keySet());
		}
		return names;
	}

	public List<VHostItem> getVHostItems()
	{
		ArrayList<VHostItem> vhis;
		synchronized (vHostMap)
		{
			vhis = new ArrayList<VHostItem>(vHostMap.values());
		}
		return vhis;
	}
}
