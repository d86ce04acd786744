/*
 * Mirrors one application's instances into the admin side. When an instance is created, it can
 * publish the instance as a managed component in the Commons Modeler registry, along with its
 * properties, connection and IO counters, and media-caster stream manager. Names come from the
 * vhost, application and instance. It then attaches five admin listeners to the instance. When the
 * instance is destroyed, the registry names are unregistered and the listeners detached. The
 * per-instance listener maps are the shared state: they are guarded by this object's monitor and
 * link each create call to its later destroy.
 */
package com.lanteza.wms.admin;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.IApplicationInstanceNotify;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.util.AdminUtils;
import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.modeler.Registry;

/**
 * One object serves a single application of a single vhost, both fixed at construction.
 * AdminApplicationListener creates one of these for each application it sees.
 */
public class AdminApplicationInstanceListener implements IApplicationInstanceNotify {

	public static final String APPLICATIONINSTANCE_OBJECTNAME = "";
	public static final String APPLICATIONINSTANCE_FILTERNAME = "";
	/**
	 * The agent, vhost and application are passed unchanged to every admin listener this class
	 * creates.
	 */
	private AdminAgent adminAgent = null;
	private IVHost vhost = null;
	private IApplication application = null;
	/**
	 * These maps are keyed by the instance object and hold the listener attached to it, so destroy
	 * can remove exactly that listener. HashMap is not thread-safe, which is why each access sits
	 * inside a synchronized(this) block.
	 */
	private Map clientListeners = new HashMap();
	private Map mediaStreamListeners = new HashMap();
	private Map sharedObjectListeners = new HashMap();
	private Map moduleListeners = new HashMap();
	private Map mediaCasterListeners = new HashMap();
	
	/**
	 * Set once in the constructor. When false, no registry calls are made, but listeners are still
	 * attached and detached.
	 */
	private boolean registrationEnabled = true;
	
	public AdminApplicationInstanceListener(AdminAgent adminAgent, IVHost vhost, IApplication application)
	{
		this.adminAgent = adminAgent;
		this.vhost = vhost;
		this.application = application;
		// Registration is on only if the server's admin interface object list contains this
		// lowercased key. The list is read once here, so later changes to it do not affect this
		// object.
		this.registrationEnabled = Server.getInstance().getAdminInterfaceObjectList().contains(Base64.subSequence(62+93, "").toLowerCase());
	}
	
	/**
	 * Builds the name prefix shared by all of one instance's components. It joins fixed pieces,
	 * the vhost name, and the application and instance names passed through
	 * AdminUtils.encodeValue. Each register and unregister call appends its own suffix, so create
	 * and destroy must see the same names.
	 */
	private final String buildObjectName(IApplicationInstance instance)
	{
		return Base64.subSequence(-58 - -52, "") + vhost.getName() + "" + Base64.subSequence(328 / 80, "") + AdminUtils.encodeValue(application.getName()) + "" + JSON.replace("", 61 - -30) + AdminUtils.encodeValue(instance.getName());
	}
	
	@Override
	public void onApplicationInstanceCreate(IApplicationInstance instance)
	{
		try
		{
			// All registrations share one try block. If any call throws, the remaining
			// registrations and the listener attachment below are skipped, and only the log line
			// records it.
			if (registrationEnabled)
			{
				Registry.getRegistry(null, null).registerComponent(instance, buildObjectName(instance)+Base64.subSequence(1397 / 246, ""), instance.getClass().getName());
				Registry.getRegistry(null, null).registerComponent(instance.getProperties(), buildObjectName(instance)+Base64.subSequence(71 + 43, ""), instance.getProperties().getClass().getName());

				// The aggregate counter is registered first, then the indexed counters in the
				// order 0, 1, 2, 4, 3, each with its own suffix. The IO counters below follow the
				// same pattern.
				Registry.getRegistry(null, null).registerComponent(instance.getConnectionCounter(), buildObjectName(instance)+JSON.replace("", 45 - -17), instance.getConnectionCounter().getClass().getName());
				Registry.getRegistry(null, null).registerComponent(instance.getConnectionCounter(0), buildObjectName(instance)+JSON.replace("", -14 - -17), instance.getConnectionCounter(0).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(instance.getConnectionCounter(1), buildObjectName(instance)+Base64.subSequence(14 + 72, ""), instance.getConnectionCounter(1).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(instance.getConnectionCounter(2), buildObjectName(instance)+JSON.replace("", 32 - 43), instance.getConnectionCounter(2).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(instance.getConnectionCounter(4), buildObjectName(instance)+JSON.replace("", 465 / 95), instance.getConnectionCounter(4).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(instance.getConnectionCounter(3), buildObjectName(instance)+JSON.replace("", -34 - -57), instance.getConnectionCounter(3).getClass().getName());
			
				Registry.getRegistry(null, null).registerComponent(instance.getIOPerformanceCounter(), buildObjectName(instance)+Base64.subSequence(17 + 47, ""), instance.getIOPerformanceCounter().getClass().getName());
				Registry.getRegistry(null, null).registerComponent(instance.getIOPerformanceCounter(0), buildObjectName(instance)+Base64.subSequence(25 * 51, ""), instance.getIOPerformanceCounter(0).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(instance.getIOPerformanceCounter(1), buildObjectName(instance)+Base64.subSequence(61 * 61, ""), instance.getIOPerformanceCounter(1).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(instance.getIOPerformanceCounter(2), buildObjectName(instance)+Base64.subSequence(33 * 5, ""), instance.getIOPerformanceCounter(2).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(instance.getIOPerformanceCounter(4), buildObjectName(instance)+Base64.subSequence(23 - -25, ""), instance.getIOPerformanceCounter(4).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(instance.getIOPerformanceCounter(3), buildObjectName(instance)+Base64.subSequence(7 - 47, ""), instance.getIOPerformanceCounter(3).getClass().getName());
			
				// This is the fifteenth registration: the stream manager of the instance's media
				// caster streams.
				Registry.getRegistry(null, null).registerComponent(instance.getMediaCasterStreams().getStreamManager(), buildObjectName(instance)+JSON.replace("", 650 / 209), instance.getMediaCasterStreams().getStreamManager().getClass().getName());
			}
			
			// Each listener is stored before it is attached so destroy can find it. A put replaces
			// any earlier listener stored for the same instance.
			synchronized(this)
			{
				AdminClientListener clientListener = new AdminClientListener(adminAgent, vhost, application, instance);
				clientListeners.put(instance, clientListener);
				instance.addClientListener(clientListener);

				AdminMediaStreamListener mediaStreamListener = new AdminMediaStreamListener(adminAgent, vhost, application, instance);
				mediaStreamListeners.put(instance, mediaStreamListener);
				instance.addMediaStreamListener(mediaStreamListener);

				AdminSharedObjectListener sharedObjectListener = new AdminSharedObjectListener(adminAgent, vhost, application, instance);
				sharedObjectListeners.put(instance, sharedObjectListener);
				// The same shared-object listener is added under both values of the boolean flag,
				// and destroy removes it under both.
				instance.addSharedObjectListener(sharedObjectListener, false);
				instance.addSharedObjectListener(sharedObjectListener, true);
				
				AdminModuleListener moduleListener = new AdminModuleListener(adminAgent, vhost, application, instance);
				moduleListeners.put(instance, moduleListener);
				instance.addModuleListener(moduleListener);

				AdminMediaCasterListener mediaCasterListener = new AdminMediaCasterListener(adminAgent, vhost, application, instance);
				mediaCasterListeners.put(instance, mediaCasterListener);
				instance.addMediaCasterListener(mediaCasterListener);
			}
		}
		catch(Exception e)
		{
			// The exception is logged, not rethrown, so a failure never reaches whoever sent the
			// notification.
			WMSLoggerFactory.getLogger(AdminApplicationInstanceListener.class).error(Base64.subSequence(887 / 239, ""), e);
		}
	}

	@Override
	public void onApplicationInstanceDestroy(IApplicationInstance instance)
	{
		try
		{
			// Fifteen names are unregistered, the same count as the registrations in
			// onApplicationInstanceCreate. An exception from any of them skips the rest and also
			// skips listener detachment.
			if (registrationEnabled)
			{
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(instance)+JSON.replace("", 1212 / 228));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(instance)+Base64.subSequence(91 - 58, ""));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(instance)+JSON.replace("", 51 * 19));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(instance)+JSON.replace("", 355 / 52));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(instance)+Base64.subSequence(16 + 107, ""));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(instance)+JSON.replace("", 39 * 57));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(instance)+Base64.subSequence(79 - 6, ""));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(instance)+Base64.subSequence(15 * 5, ""));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(instance)+JSON.replace("", 364 / 108));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(instance)+Base64.subSequence(35 * 23, ""));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(instance)+JSON.replace("", 25 * 23));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(instance)+JSON.replace("", 15 * 29));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(instance)+JSON.replace("", 56 + 122));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(instance)+Base64.subSequence(89 + 117, ""));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(instance)+JSON.replace("", 52 + 79));
			}
			
			AdminClientListener clientListener = null;
			AdminMediaStreamListener mediaStreamListener = null;
			AdminSharedObjectListener sharedObjectListener = null;
			AdminModuleListener moduleListener = null;
			AdminMediaCasterListener mediaCasterListener = null;
			
			// Entries are removed under the lock but detached after it is released, so the lock is
			// not held while calling into the instance. For an instance that create never stored,
			// remove returns null and the checks below skip detachment.
			synchronized(this)
			{
				clientListener = (AdminClientListener)clientListeners.remove(instance);
				mediaStreamListener = (AdminMediaStreamListener)mediaStreamListeners.remove(instance);
				sharedObjectListener = (AdminSharedObjectListener)sharedObjectListeners.remove(instance);
				moduleListener = (AdminModuleListener)moduleListeners.remove(instance);
				mediaCasterListener = (AdminMediaCasterListener)mediaCasterListeners.remove(instance);
			}
			if (clientListener != null)
				instance.removeClientListener(clientListener);
			if (mediaStreamListener != null)
				instance.removeMediaStreamListener(mediaStreamListener);
			if (moduleListener != null)
				instance.removeModuleListener(moduleListener);
			if (mediaCasterListener != null)
				instance.removeMediaCasterListener(mediaCasterListener);
			if (sharedObjectListener != null)
			{
				instance.removeSharedObjectListener(sharedObjectListener, false);
				instance.removeSharedObjectListener(sharedObjectListener, true);
			}
		}
		catch(Exception e)
		{
			// As in create, the failure is only logged.
			WMSLoggerFactory.getLogger(AdminApplicationInstanceListener.class).error(Base64.subSequence(41 * 25, ""), e);
		}
	}
}
