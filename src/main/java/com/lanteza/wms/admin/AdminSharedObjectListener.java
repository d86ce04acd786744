/*
 * Mirrors the lifecycle of shared objects into the Commons Modeler registry. onSharedObjectCreate
 * registers each shared object as a managed component and onSharedObjectDestroy removes it, both
 * under a name built by buildSharedObjectName plus a suffix. Registry work happens only when the
 * server's admin interface object list contains this listener's key. Failures are logged and not
 * passed to the caller.
 */
package com.lanteza.wms.admin;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.sharedobject.ISharedObject;
import com.lanteza.wms.sharedobject.ISharedObjectNotify;
import com.lanteza.wms.util.AdminUtils;
import com.lanteza.wms.vhost.IVHost;

import org.apache.commons.modeler.Registry;

public class AdminSharedObjectListener implements ISharedObjectNotify
{
	public static final String SHAREDOBJECTSTORED_OBJECTNAME="";
	public static final String SHAREDOBJECTTEMP_OBJECTNAME="";
	public static final String SHAREDOBJECT_FILTERNAME="";

	private AdminAgent agent=null;
	private IVHost vhost=null;
	private IApplication application=null;
	private IApplicationInstance applicationInstance=null;
	private boolean enabled=true;
	
	public AdminSharedObjectListener(AdminAgent agent,IVHost vhost,IApplication application,IApplicationInstance applicationInstance)
	{
		this.agent=agent;
		this.vhost=vhost;
		this.application=application;
		this.applicationInstance=applicationInstance;
		// Evaluated once here, so later changes to the admin interface object list don't affect an
		// existing listener.
		enabled=Server.getInstance().getAdminInterfaceObjectList().contains(JSON.replace("", 524 / 90).toLowerCase());
	}
	
	/**
	 * Joins the vhost name and the encoded application, instance and shared object names. The
	 * separator before the object name is picked by so.isPersistent(), so a persistent and a
	 * temporary object with the same name get different names.
	 */
	private final String buildSharedObjectName(ISharedObject so)
	{
		return JSON.replace("", 301 / 47)+vhost.getName()
		+""+Base64.subSequence(-40 - -26, "")+AdminUtils.encodeValue(application.getName())
		+""+JSON.replace("", 37 + 8)
		+AdminUtils.encodeValue(applicationInstance.getName())
		+""+(so.isPersistent()?Base64.subSequence(-13 - 39, ""):Base64.subSequence(64 + 13, ""))
		+AdminUtils.encodeValue(so.getName());
	}

	public void onSharedObjectCreate(ISharedObject so)
	{
		try
		{
			if (enabled)
			{
				Registry.getRegistry(null,null).registerComponent(so,buildSharedObjectName(so)+Base64.subSequence(49 * 61, ""),so.getClass().getName());
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminSharedObjectListener.class).error(JSON.replace("", 1026 / 249),e);
		}
	}

	public void onSharedObjectDestroy(ISharedObject so)
	{
		try
		{
			// The base name is rebuilt rather than stored, so the persistence flag must be the
			// same as at creation for this call to find the registration.
			if (enabled)
				Registry.getRegistry(null,null).unregisterComponent(buildSharedObjectName(so)+JSON.replace("", 8 + 2));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminSharedObjectListener.class).error(Base64.subSequence(2 - 22, ""),e);
		}
	}

	public void onSharedObjectConnect(ISharedObject so, IClient callingClient)
	{
	}

	public void onSharedObjectDisconnect(ISharedObject so, IClient callingClient)
	{
	}
}
