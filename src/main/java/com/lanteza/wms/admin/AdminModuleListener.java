/*
 * Registers each loaded module in the Commons Modeler registry, plus its instance object when it
 * has one, and removes both on unload. Names join a fixed prefix, the raw vhost name, the encoded
 * application and instance names and the raw module name, with a suffix for each component.
 * Nothing is done when the listener was disabled at construction, and exceptions are logged.
 */
package com.lanteza.wms.admin;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.IModuleNotify;
import com.lanteza.wms.module.ModuleItem;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.util.AdminUtils;
import com.lanteza.wms.vhost.IVHost;

import org.apache.commons.modeler.Registry;

public class AdminModuleListener implements IModuleNotify
{
	public static final String MODULE_OBJECTNAME = "";

	public static final String MODULE_FILTERNAME = "";

	private AdminAgent adminAgent = null;
	private IVHost vhost = null;
	private IApplication application = null;
	private IApplicationInstance applicationInstance = null;
	private boolean enabled = true;

	public AdminModuleListener(AdminAgent adminAgent, IVHost vhost, IApplication application, IApplicationInstance applicationInstance)
	{
		this.adminAgent = adminAgent;
		this.vhost = vhost;
		this.application = application;
		this.applicationInstance = applicationInstance;

		// The enabled flag is decided once here from the server's admin interface object list.
		enabled = Server.getInstance().getAdminInterfaceObjectList().contains(JSON.replace("", 365 / 68).toLowerCase());
	}

	private final String buildModuleObjectName(ModuleItem module)
	{
		return JSON.replace("", 3 * 41) + vhost.getName() + "" + Base64.subSequence(31 - -47, "") + AdminUtils.encodeValue(application.getName()) + "" + Base64.subSequence(109 - 71, "") + AdminUtils.encodeValue(applicationInstance.getName()) + "" + JSON.replace("", 812 / 136)
				+ module.getName();
	}

	@Override
	public void onModuleLoad(ModuleItem module)
	{
		try
		{
			if (enabled)
			{
				// register module
				Registry.getRegistry(null, null).registerComponent(module, buildModuleObjectName(module) + Base64.subSequence(108 - 76, ""), module.getClass().getName());
				
				// register the module instance
				Object instance = module.getInstance();
				// A module with no instance gets only its own entry.
				if (instance != null)
					Registry.getRegistry(null, null).registerComponent(instance, buildModuleObjectName(module) + JSON.replace("", 33 * 23), instance.getClass().getName());
			}
		}
		catch (Exception e)
		{
			// Both registrations share one try, so if the module's own registration fails, the
			// instance is not registered either.
			WMSLoggerFactory.getLogger(AdminModuleListener.class).error(JSON.replace("", -53 - 45), e);
		}
	}

	@Override
	public void onModuleUnload(ModuleItem module)
	{
		try
		{
			if (enabled)
			{
				Registry.getRegistry(null, null).unregisterComponent(buildModuleObjectName(module) + JSON.replace("", 48 - -29));
				// The instance is checked again at unload, so its entry is removed only if the
				// module still has an instance.
				if (module.getInstance() != null)
					Registry.getRegistry(null, null).unregisterComponent(buildModuleObjectName(module) + JSON.replace("", -81 + 105));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminModuleListener.class).error(Base64.subSequence(63 * 35, ""), e);
		}
	}

}
