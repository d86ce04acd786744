package com.lanteza.wms.vhost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.IApplicationInstanceNotify;
import com.lanteza.wms.application.IApplicationNotify;
import com.lanteza.wms.module.IModuleNotify;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.module.ModuleItem;
import com.lanteza.wms.server.Server;

public class VHostApplicationTest
{
	@Test
	public void vhostStartsAnApplicationWhoseInstanceLoadsItsModulesAndAllStop() throws Exception
	{
		// the vhost settings are read through hidden XPaths: set them as the loader would have
		File home = Files.createTempDirectory("vhost").toFile();
		new File(home, "live").mkdir(); // Application.getApplicationPath: home path + (hidden) + name
		final List<String> events = new ArrayList<String>();
		IVHost vhost = VHostSingleton.getInstance("vhtest", true);
		vhost.setCoreHandlerPoolSize(2);
		vhost.setCoreTransportPoolSize(2);
		// The pool sizes are set before init. The assertion below expects the vhost to have a
		// handler pool of its own, not the server's.
		VHostSingleton.init("vhtest", home.getPath() + File.separator);
		ThreadPool handlerPool = vhost.getHandlerThreadPool();
		assertNotNull(handlerPool);
		assertNotSame(Server.getInstance().getHandlerThreadPool(), handlerPool);

		vhost.addApplicationListener(new IApplicationNotify()
		{
			public void onApplicationCreate(IApplication application)
			{
				events.add("app create " + application.getName());
			}

			public void onApplicationDestroy(IApplication application)
			{
				events.add("app destroy " + application.getName());
			}
		});

		// the application stops at its licence notifiers (MediaStreamBase.sinfo) before it tells its listeners
		// under the application lock, as the vhost watchdog unloads an application that has no instance yet
		IApplication application;
		IApplicationInstance appInstance;
		vhost.getApplicationLock().writeLock().lock();
		try
		{
			// An unknown name gives null. A known name gives the same application on every call
			// while the lock is held.
			assertNull(vhost.getApplication("missing"));
			application = vhost.getApplication("live");
			assertSame(application, vhost.getApplication("live"));
			application.addApplicationInstanceListener(new IApplicationInstanceNotify()
			{
				public void onApplicationInstanceCreate(IApplicationInstance appInstance)
				{
					events.add("instance create " + appInstance.getName());
					// the module list of Application.xml (hidden XPaths), as the loader would have filled it
					appInstance.getModuleList().put("base", new ModuleItem("base", ModuleCore.class.getName()));
					// This listener is added inside the create notification. It exists only once
					// notifyApplicationInstanceCreate has run, and it must exist before
					// notifyModuleLoadAll.
					appInstance.addModuleListener(new IModuleNotify()
					{
						public void onModuleLoad(ModuleItem module)
						{
							events.add("module load " + module.getName());
						}

						public void onModuleUnload(ModuleItem module)
						{
							events.add("module unload " + module.getName());
						}
					});
				}

				public void onApplicationInstanceDestroy(IApplicationInstance appInstance)
				{
					events.add("instance destroy " + appInstance.getName());
				}
			});
			// the instance stops at the application's licence notifiers too: the steps after them
			appInstance = application.getAppInstance("one");
			assertSame(appInstance, application.getAppInstance("one"));
		}
		finally
		{
			vhost.getApplicationLock().writeLock().unlock();
		}
		((ApplicationInstance)appInstance).init();
		appInstance.getModFunctions().onAppCreate(appInstance);
		appInstance.getModFunctions().onAppStart(appInstance);
		((Application)application).notifyApplicationInstanceCreate(appInstance);
		appInstance.notifyModuleLoadAll();
		assertSame(vhost, appInstance.getVHost());
		assertTrue(vhost.isApplicationLoaded("live"));

		// The application is shut down before the vhost. The events show modules unloading before
		// the instance is destroyed, and the instance before the application.
		vhost.shutdownApplication("live");
		VHostSingleton.shutdown("vhtest");
		assertNull(VHostSingleton.getInstance("vhtest"));
		assertFalse(vhost.isApplicationLoaded("live"));
		// After shutdown the vhost hands out a different handler pool than the one taken after
		// init.
		assertNotSame(handlerPool, vhost.getHandlerThreadPool());
		// There is no "app create" entry, as the application never reaches its create notification
		// here.
		assertEquals("[instance create one, module load base, module unload base, instance destroy one, app destroy live]", events.toString());
	}
}
