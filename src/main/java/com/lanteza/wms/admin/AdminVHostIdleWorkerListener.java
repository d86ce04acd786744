/*
 * Registers each idle worker of one vhost with the Commons Modeler registry when it is created,
 * and unregisters it when it is destroyed. The name is the vhost name plus the worker's index. It
 * acts only when the admin interface object list contains its key, and it logs registry failures
 * instead of throwing them.
 */
package com.lanteza.wms.admin;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.util.IIdleWorkerNotify;
import com.lanteza.wms.util.IdleWorkerUtil;
import com.lanteza.wms.vhost.IVHost;

import org.apache.commons.modeler.Registry;

public class AdminVHostIdleWorkerListener implements IIdleWorkerNotify
{

	public static final String VHOSTIDLEWORKER_OBJECTNAME="";
	public static final String VHOSTIDLEWORKER_FILTERNAME="";
	
	private AdminAgent agent=null;
	private IVHost vhost=null;
	private boolean enabled=true;

	public AdminVHostIdleWorkerListener(AdminAgent agent, IVHost vhost)
	{
		this.agent=agent;
		this.vhost=vhost;
		enabled=Server.getInstance().getAdminInterfaceObjectList().contains(JSON.replace("", -48 - -11).toLowerCase());
	}
	
	/**
	 * The index is the only part that tells workers of the same vhost apart, so two workers whose
	 * getIndex() values are equal map to one name.
	 */
	private final String buildIdleWorkerName(IdleWorkerUtil worker)
	{
		return JSON.replace("", 29 * 5)+vhost.getName()
		+""+Base64.subSequence(88 + 33, "")
		+JSON.replace("", 74 - 65)+worker.getIndex();
	}

	public void onIdleWorkerCreate(IdleWorkerUtil worker)
	{
		try
		{
			if (enabled)
				Registry.getRegistry(null,null).registerComponent(worker,buildIdleWorkerName(worker),worker.getClass().getName());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminAcceptorListener.class).error(Base64.subSequence(14 + 65, ""),e);
		}
	}

	public void onIdleWorkerDestroy(IdleWorkerUtil worker)
	{
		try
		{
			if (enabled)
				Registry.getRegistry(null,null).unregisterComponent(buildIdleWorkerName(worker));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminAcceptorListener.class).error(Base64.subSequence(988 / 167, ""),e);
		}
	}

}
