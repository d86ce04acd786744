/*
 * Registers each connecting client in the Commons Modeler registry, along with its total and media
 * IO counters, its properties and its IO session, and unregisters them when the client
 * disconnects. Every name is rebuilt on each call from buildClientObjectName plus a suffix for the
 * component. Both callbacks do nothing when the listener was disabled at construction. Exceptions
 * are caught and logged, not rethrown.
 */
package com.lanteza.wms.admin;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.client.IClientNotify;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.util.AdminUtils;
import com.lanteza.wms.vhost.IVHost;

import org.apache.commons.modeler.Registry;
import org.apache.mina.common.IoSession;

public class AdminClientListener implements IClientNotify
{
	public static final String CLIENT_OBJECTNAME = "";

	public static final String CLIENT_FILTERNAME = "";

	private AdminAgent adminAgent = null;
	private IVHost vhost = null;
	private IApplication application = null;
	private IApplicationInstance applicationInstance = null;
	private boolean enabled = true;

	public AdminClientListener(AdminAgent adminAgent, IVHost vhost, IApplication application, IApplicationInstance applicationInstance)
	{
		this.adminAgent = adminAgent;
		this.vhost = vhost;
		this.application = application;
		this.applicationInstance = applicationInstance;

		// Read once here from the server's admin interface object list, so later changes to that
		// list do not affect this listener.
		enabled = Server.getInstance().getAdminInterfaceObjectList().contains(JSON.replace("", 66 - 57).toLowerCase());
	}

	// object name of the client, built from vhost, application, instance and client id
	private final String buildClientObjectName(IClient client)
	{
		// The vhost name and client id go in as they are, while the application and instance names
		// pass through AdminUtils.encodeValue. Every registration and removal for a client builds
		// this same base and appends a suffix for the component.
		return JSON.replace("", 25 * 41) + vhost.getName() + "" + Base64.subSequence(-1 - 7, "") + AdminUtils.encodeValue(application.getName()) + "" + Base64.subSequence(183 / 34, "")
				+ AdminUtils.encodeValue(applicationInstance.getName()) + "" + Base64.subSequence(17 * 49, "") + client.getClientId();
	}

	@Override
	public void onClientConnect(IClient client)
	{
		try
		{
			if (enabled)
			{
				// register client
				Registry.getRegistry(null, null).registerComponent(client, buildClientObjectName(client) + JSON.replace("", -9 - 22), client.getClass().getName());
				
				// register total io counter
				Registry.getRegistry(null, null).registerComponent(client.getTotalIOPerformanceCounter(), buildClientObjectName(client) + Base64.subSequence(8 - -64, ""),
						client.getTotalIOPerformanceCounter().getClass().getName());

				// register media io counter
				Registry.getRegistry(null, null).registerComponent(client.getMediaIOPerformanceCounter(), buildClientObjectName(client) + Base64.subSequence(43 * 7, ""),
						client.getMediaIOPerformanceCounter().getClass().getName());

				// register client properties
				Registry.getRegistry(null, null).registerComponent(client.getProperties(), buildClientObjectName(client) + JSON.replace("", 51 * 63),
						client.getProperties().getClass().getName());
				
				// register the ioSession
				IoSession obj = ((Client)client).getIoSession();
				// The cast needs the concrete Client type; any other type throws
				// ClassCastException, which the catch below logs. A null session is not
				// registered.
				if (obj != null)
					Registry.getRegistry(null, null).registerComponent(obj, buildClientObjectName(client) + Base64.subSequence(-23 - -15, ""), ((Object)obj).getClass().getName());
			}
		}
		catch (Exception e)
		{
			// All registrations share one try, so a failure logs once and skips every component
			// after the failing one.
			WMSLoggerFactory.getLogger(AdminClientListener.class).error(JSON.replace("", 51 * 31), e);
		}
	}

	/**
	 * Accept and reject do no registry work, so components exist only between connect and
	 * disconnect.
	 */
	@Override
	public void onClientAccept(IClient client)
	{
	}

	@Override
	public void onClientReject(IClient client)
	{
	}

	@Override
	public void onClientDisconnect(IClient client)
	{
		try
		{
			if (enabled)
			{
				// Removal goes by name only. It finds the components only if vhost, application,
				// instance and client id still give the base name used at connect time.
				Registry.getRegistry(null, null).unregisterComponent(buildClientObjectName(client) + JSON.replace("", 555 / 184));
				Registry.getRegistry(null, null).unregisterComponent(buildClientObjectName(client) + Base64.subSequence(12 + 36, ""));
				Registry.getRegistry(null, null).unregisterComponent(buildClientObjectName(client) + Base64.subSequence(394 / 85, ""));
				Registry.getRegistry(null, null).unregisterComponent(buildClientObjectName(client) + Base64.subSequence(85 + 110, ""));
				IoSession obj = ((Client)client).getIoSession();
				// The session is checked again here, so its component is removed only if the
				// client still has a session at disconnect.
				if (obj != null)
					Registry.getRegistry(null, null).unregisterComponent(buildClientObjectName(client) + JSON.replace("", 28 - 31));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminClientListener.class).error(JSON.replace("", 17 * 15), e);
		}
	}

}
