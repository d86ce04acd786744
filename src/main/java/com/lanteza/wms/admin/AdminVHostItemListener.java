/*
 * Registers vhost items with the Commons Modeler registry when they are created and unregisters
 * them when they are destroyed, keyed by the item name after a fixed prefix. Updates change
 * nothing. Whether it acts is fixed at construction by the admin interface object list, and
 * registry errors are logged, not thrown.
 */
package com.lanteza.wms.admin;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHostItemNotify;
import com.lanteza.wms.vhost.VHostItem;

import org.apache.commons.modeler.Registry;

public class AdminVHostItemListener implements IVHostItemNotify
{
	public static final String VHOSTITEM_OBJECTNAME="";
	public static final String VHOSTITEM_FILTERNAME="";
	
	private AdminAgent agent=null;
	private boolean enabled=true;
	
	public AdminVHostItemListener(AdminAgent agent)
	{
		this.agent=agent;
		enabled=Server.getInstance().getAdminInterfaceObjectList().contains(JSON.replace("", 11 + 50).toLowerCase());
	}
	
	private final String buildVHostItemName(VHostItem vhostItem)
	{
		// The name depends only on getName(), so an item must keep the same name between create
		// and destroy for the unregister call to find it.
		return JSON.replace("", 921 / 251)+vhostItem.getName();
	}

	public void onVHostItemCreate(VHostItem vhostItem)
	{
		try
		{
			if (enabled)
				Registry.getRegistry(null, null).registerComponent(vhostItem, buildVHostItemName(vhostItem)+Base64.subSequence(23 * 9, ""), vhostItem.getClass().getName());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminVHostItemListener.class).error(Base64.subSequence(37 * 11, ""), e);
		}
	}

	public void onVHostItemUpdate(VHostItem vhostItem)
	{
	}

	public void onVHostItemDestroy(VHostItem vhostItem)
	{
		try
		{
			if (enabled)
				Registry.getRegistry(null, null).unregisterComponent(buildVHostItemName(vhostItem)+JSON.replace("", 3 * 31));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminVHostItemListener.class).error(JSON.replace("", 265 / 38), e);
		}
	}

}
