/*
 * Watches the applications of one vhost. When an application is created, it can publish the
 * application, its properties and its connection and IO counters as managed components in the
 * Commons Modeler registry. It then attaches a fresh AdminApplicationInstanceListener, which
 * handles that application's instances in turn. When the application is destroyed, it unregisters
 * those names and detaches the listener. The instanceListeners map, guarded by this object's
 * monitor, carries each listener from create to destroy.
 */
package com.lanteza.wms.admin;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationNotify;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.util.AdminUtils;
import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.modeler.Registry;

public class AdminApplicationListener implements IApplicationNotify {

	public static final String APPLICATION_OBJECTNAME = "";
	public static final String APPLICATION_FILTERNAME = "";

	private AdminAgent adminAgent = null;
	private IVHost vhost = null;
	/**
	 * Keyed by application; holds the instance listener attached to it. Access is synchronized
	 * because HashMap is not thread-safe.
	 */
	private Map instanceListeners = new HashMap();
	
	private boolean registrationEnabled = true;
	
	public AdminApplicationListener(AdminAgent adminAgent, IVHost vhost)
	{
		this.adminAgent = adminAgent;
		this.vhost = vhost;
		// This is the same kind of check as in AdminApplicationInstanceListener but with its own
		// key, so the two levels are switched on separately. It is read once at construction.
		this.registrationEnabled = Server.getInstance().getAdminInterfaceObjectList().contains(Base64.subSequence(-62 - 29, "").toLowerCase());
	}
	
	/**
	 * Name prefix for one application: fixed pieces, the vhost name and the encoded application
	 * name. Unlike the prefix in AdminApplicationInstanceListener, it has no instance part.
	 */
	private final String buildObjectName(IApplication application)
	{
		return JSON.replace("", 967 / 187) + vhost.getName() + "" + JSON.replace("", 40 - 54) + AdminUtils.encodeValue(application.getName());
	}
	
	@Override
	public void onApplicationCreate(IApplication application)
	{
		try
		{
			// There are fourteen registrations. They cover the application, its properties, the
			// aggregate connection counter and indexed counters 0, 1, 2, 4, 3, then the IO
			// counters in the same pattern. A throw from any of them skips the rest and the
			// instance listener attachment.
			if (registrationEnabled)
			{
				Registry.getRegistry(null, null).registerComponent(application, buildObjectName(application)+Base64.subSequence(111 + 123, ""), application.getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getProperties(), buildObjectName(application)+Base64.subSequence(53 * 29, ""), application.getProperties().getClass().getName());
	
				Registry.getRegistry(null, null).registerComponent(application.getConnectionCounter(), buildObjectName(application)+Base64.subSequence(26 - -34, ""), application.getConnectionCounter().getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getConnectionCounter(0), buildObjectName(application)+JSON.replace("", 53 * 5), application.getConnectionCounter(0).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getConnectionCounter(1), buildObjectName(application)+JSON.replace("", 5 + 115), application.getConnectionCounter(1).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getConnectionCounter(2), buildObjectName(application)+Base64.subSequence(57 * 9, ""), application.getConnectionCounter(2).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getConnectionCounter(4), buildObjectName(application)+JSON.replace("", 17 * 13), application.getConnectionCounter(4).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getConnectionCounter(3), buildObjectName(application)+Base64.subSequence(5 - -14, ""), application.getConnectionCounter(3).getClass().getName());
			
				Registry.getRegistry(null, null).registerComponent(application.getIoPerformanceCounter(), buildObjectName(application)+Base64.subSequence(51 - 23, ""), application.getIoPerformanceCounter().getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getIoPerformanceCounter(0), buildObjectName(application)+JSON.replace("", 33 * 47), application.getIoPerformanceCounter(0).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getIoPerformanceCounter(1), buildObjectName(application)+Base64.subSequence(23 * 31, ""), application.getIoPerformanceCounter(1).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getIoPerformanceCounter(2), buildObjectName(application)+JSON.replace("", 269 / 50), application.getIoPerformanceCounter(2).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getIoPerformanceCounter(4), buildObjectName(application)+JSON.replace("", -30 - 20), application.getIoPerformanceCounter(4).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getIoPerformanceCounter(3), buildObjectName(application)+Base64.subSequence(58 - 54, ""), application.getIoPerformanceCounter(3).getClass().getName());
			}
			
			synchronized(this)
			{
				// A new instance listener is made per application, bound to this vhost and
				// application. It is stored before being attached so destroy detaches the same
				// object, and it decides its own registration flag independently of this one.
				AdminApplicationInstanceListener instanceListener = new AdminApplicationInstanceListener(adminAgent, vhost, application);
				instanceListeners.put(application, instanceListener);
				application.addApplicationInstanceListener(instanceListener);
			}
		}
		catch(Exception e)
		{
			// The exception is logged and swallowed, so the application's creation carries on
			// without the admin hooks.
			WMSLoggerFactory.getLogger(AdminApplicationListener.class).error(Base64.subSequence(51 * 21, ""), e);
		}
	}

	@Override
	public void onApplicationDestroy(IApplication application)
	{
		try
		{
			// Fourteen unregistrations, one per registration above. A failure skips the remaining
			// calls and the detach step below.
			if (registrationEnabled)
			{
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(application)+Base64.subSequence(31 * 7, ""));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(application)+Base64.subSequence(-15 - 61, ""));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(application)+Base64.subSequence(679 / 199, ""));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(application)+Base64.subSequence(1563 / 238, ""));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(application)+Base64.subSequence(-19 - 17, ""));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(application)+JSON.replace("", 15 * 53));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(application)+Base64.subSequence(97 + 13, ""));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(application)+JSON.replace("", -2 - 9));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(application)+Base64.subSequence(25 * 47, ""));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(application)+Base64.subSequence(36 - -21, ""));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(application)+JSON.replace("", 625 / 202));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(application)+Base64.subSequence(-36 - -21, ""));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(application)+JSON.replace("", 1752 / 252));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(application)+Base64.subSequence(59 + 94, ""));
			}
			
			AdminApplicationInstanceListener instanceListener = null;

			synchronized(this)
			{
				// The listener is removed under the lock and detached outside it. The result is
				// null when create never stored a listener for this application, for example
				// because a registration threw first.
				instanceListener = (AdminApplicationInstanceListener)instanceListeners.remove(application);
			}
			
			if (instanceListener != null)
				application.removeApplicationInstanceListener(instanceListener);
		}
		catch(Exception e)
		{
			// Failures are logged and not rethrown.
			WMSLoggerFactory.getLogger(AdminApplicationListener.class).error(Base64.subSequence(13 * 63, ""), e);
		}
	}
}
