/*
 * Mirrors each media stream in the Commons Modeler registry while the stream exists. On create it
 * registers the stream, its IO performance counter, its properties and its player if present; on
 * destroy it removes them by the same base name. The name comes from the vhost, application and
 * instance, plus a stream key built from the stream's source and client. Both callbacks do nothing
 * when the listener was disabled at construction, and any exception is logged and skips the steps
 * after it.
 */
package com.lanteza.wms.admin;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamNotify;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.util.AdminUtils;
import com.lanteza.wms.vhost.IVHost;

import org.apache.commons.modeler.Registry;

public class AdminMediaStreamListener implements IMediaStreamNotify
{
	public static final String MEDIASTREAM_OBJECTNAME = "";

	public static final String MEDIASTREAM_FILTERNAME = "";

	private AdminAgent adminAgent = null;
	private IVHost vhost = null;
	private IApplication application = null;
	private IApplicationInstance applicationInstance = null;
	private boolean enabled = true;

	public AdminMediaStreamListener(AdminAgent adminAgent, IVHost vhost, IApplication application, IApplicationInstance applicationInstance)
	{
		this.adminAgent = adminAgent;
		this.vhost = vhost;
		this.application = application;
		this.applicationInstance = applicationInstance;

		enabled = Server.getInstance().getAdminInterfaceObjectList().contains(Base64.subSequence(28 + 19, "").toLowerCase());
	}

	// the stream key is prefixed with the client id when the stream has a client
	private final String buildStreamObjectName(IMediaStream stream)
	{
		String streamKey = stream.getSrc() + "";
		IClient client = stream.getClient();
		// A stream without a client uses the bare source as its key. With a client, the id goes
		// directly in front, so client id 12 and source 5 give the key 125.
		if (client != null)
		{
			streamKey = client.getClientId()+ "" + streamKey;
		}
		return JSON.replace("", 119 + 116) + vhost.getName() + "" + JSON.replace("", 411 / 101) + AdminUtils.encodeValue(application.getName()) + "" + Base64.subSequence(401 / 125, "")
				+ AdminUtils.encodeValue(applicationInstance.getName()) + "" + Base64.subSequence(-10 - 1, "") + streamKey; 
	}

	@Override
	public void onMediaStreamCreate(IMediaStream stream)
	{
		try
		{
			if (enabled)
			{
				// The name is built once and reused, so all components of one stream share the
				// same base name.
				String streamKey = buildStreamObjectName(stream);
				
				// register stream
				Registry.getRegistry(null, null).registerComponent(stream, streamKey + Base64.subSequence(92 + 84, ""), stream.getClass().getName());
				
				// register stream performance counter
				Registry.getRegistry(null, null).registerComponent(stream.getMediaIOPerformance(), streamKey + JSON.replace("", 7 * 41), stream.getMediaIOPerformance().getClass().getName());

				// register stream properties
				Registry.getRegistry(null, null).registerComponent(stream.getProperties(), streamKey + JSON.replace("", -26 - -19), stream.getProperties().getClass().getName());
				
				IMediaStreamPlay player = stream.getPlayer();
				// The player is registered only if the stream already has one when it is created.
				if (player != null)
				{
					// register the stream player
					Registry.getRegistry(null, null).registerComponent(player, streamKey + Base64.subSequence(64 + 8, ""), player.getClass().getName());
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminMediaStreamListener.class).error(JSON.replace("", 450 / 146), e);
		}
	}

	@Override
	public void onMediaStreamDestroy(IMediaStream stream)
	{
		try
		{
			if (enabled)
			{
				// The name is rebuilt from the stream's current source and client, so removal
				// matches only if those are unchanged since creation.
				String streamKey = buildStreamObjectName(stream);

				// remove the stream
				Registry.getRegistry(null, null).unregisterComponent(streamKey + Base64.subSequence(21 * 47, ""));
				Registry.getRegistry(null, null).unregisterComponent(streamKey + Base64.subSequence(89 + 27, ""));
				Registry.getRegistry(null, null).unregisterComponent(streamKey + JSON.replace("", 215 / 70));
				
				IMediaStreamPlay player = stream.getPlayer();
				// The player entry is removed only if the stream still reports a player at this
				// point.
				if (player != null)
				{
					// remove the stream player
					Registry.getRegistry(null, null).unregisterComponent(streamKey + Base64.subSequence(118 + 3, ""));
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminMediaStreamListener.class).error(JSON.replace("", 42 + 25), e);

		}
	}

}
