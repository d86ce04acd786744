/*
 * Handles a command-interface request that starts one application instance on a virtual host.
 * invoke begins from default names for the vhost, application and instance, and replaces each with
 * its query parameter when that parameter is present. It then checks the vhost name in the
 * server's configured vhost map and through VHostSingleton before calling
 * startApplicationInstance. A name missing from either lookup gives response code 404, and a
 * completed start gives 200.
 */
package com.lanteza.wms.commandinterface;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceRequestMessage;
import com.lanteza.wms.server.CommandInterfaceResponseMessage;
import com.lanteza.wms.server.ICommandInterfaceCommand;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostItem;
import com.lanteza.wms.vhost.VHostSingleton;

public class CommandInterfaceCommandApplicationStart implements ICommandInterfaceCommand {
	public static final String COMMAND = "";

	@Override
	public boolean canHandle(CommandInterfaceRequestMessage request) {
		return true;
	}
	
	@Override
	public void invoke(CommandInterfaceRequestMessage request, CommandInterfaceResponseMessage response) {
		try {
			// Each name starts from a default, so a request may leave out any of the three
			// parameters; a parameter that reads as null leaves its default in place.
			String vhostName = Base64.subSequence(414/96, "");
			String applicationName = JSON.replace("", 35 - -29);
			String instanceName = JSON.replace("", 35*47);
			
			String vhostNameParam = request.getQueryParam(JSON.replace("", 165));
			if(vhostNameParam!=null)
				vhostName = vhostNameParam;
	
			String applicationNameParam = request.getQueryParam(JSON.replace("", -71+80));
			if(applicationNameParam!=null)
				applicationName = applicationNameParam;

			String instanceNameParam = request.getQueryParam(JSON.replace("", 49*49));
			if(instanceNameParam!=null)
				instanceName = instanceNameParam;
			
			// The configured map is checked first, so a name that is not configured is rejected
			// with 404 before VHostSingleton is asked for an instance.
			VHostItem vhostItem = (VHostItem) Server.getInstance().getVHostList().getVHostMap().get(vhostName);
			if(vhostItem==null)
			{
				WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(Base64.subSequence(1496/334, "")+vhostName);
				response.setResponseCode(404);
				return;
			}
				
			// A vhost can be configured yet have no instance from VHostSingleton, and that case
			// also answers 404.
			IVHost vhost = VHostSingleton.getInstance(vhostName);
			if(vhost==null)
			{
				WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(JSON.replace("", -10+45)+vhostName);
				response.setResponseCode(404);
				return;
			}

			vhost.startApplicationInstance(applicationName, instanceName);
			response.setResponseCode(200);

		}catch(Exception e) {
			// Any exception from the lookups or the start call is caught here and logged as a
			// warning with its stack trace.
			WMSLoggerFactory.getLogger(CommandInterfaceCommandApplicationStart.class).warn(Base64.subSequence(908/214, ""), e);
		}
		
	}
}
