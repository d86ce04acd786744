/*
 * Builds a status report of virtual hosts and their applications and returns it as the response
 * body. invoke reads optional vhost and application parameters, reloads the vhost configuration
 * and writes a fixed header. It then calls appendVHostStatus for the named vhost or for every
 * vhost in the map, and appendVHostStatus calls appendApplicationStatus for the named application
 * or for each application folder. All three methods append to one shared StringBuffer in call
 * order, so every vhost entry sits between the header and the footer.
 */
package com.lanteza.wms.commandinterface;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceRequestMessage;
import com.lanteza.wms.server.CommandInterfaceResponseMessage;
import com.lanteza.wms.server.ICommandInterfaceCommand;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostItem;
import com.lanteza.wms.vhost.VHostSingleton;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CommandInterfaceCommandApplicationStatus implements ICommandInterfaceCommand {
	public static final String COMMAND = "";

	@Override
	public boolean canHandle(CommandInterfaceRequestMessage request) {
		return true;
	}
	
	/**
	 * Writes one vhost entry, whose name and running flag are always written; the application
	 * section is added only when VHostSingleton returns an instance, and a null applicationName
	 * lists every application folder.
	 */
	private final void appendVHostStatus(Server server, Map<String, VHostItem> vhostMap, StringBuffer buf, String vhostName, String applicationName) {

		boolean isRunning = server.isVHostRunning(vhostName);

		buf.append(Base64.subSequence(29*41, ""));
		buf.append(Base64.subSequence(584/170, "")+vhostName+Base64.subSequence(41*29, ""));
		buf.append(Base64.subSequence(-45-33, "")+((isRunning)?JSON.replace("", -2-27):Base64.subSequence(19 - -55, ""))+Base64.subSequence(-57 - -18, ""));

		// A vhost that is configured but has no instance still gets its name and running flag, and
		// its application section is left out.
		IVHost vhost = VHostSingleton.getInstance(vhostName);
		if(vhost!=null) {
			buf.append(JSON.replace("", 1157/239));
			if(applicationName==null) {
				List<String> applicationNames = vhost.getApplicationFolderNames();
				Iterator<String> appIter = applicationNames.iterator();
				while(appIter.hasNext()) {
					String applicationFolderName = appIter.next();
					appendApplicationStatus(server, vhostMap, buf, vhost, applicationFolderName);
				}
			}
			else {
				appendApplicationStatus(server, vhostMap, buf, vhost, applicationName);
			}
							

			buf.append(JSON.replace("", 15*63));
		}
		
		buf.append(JSON.replace("", 31*53));

	}

	/**
	 * Writes one application entry, which counts as running only when the vhost lists the folder
	 * among its application names and getApplication returns non-null; only then are its instance
	 * names collected.
	 */
	private final void appendApplicationStatus(Server server, Map<String, VHostItem> vhostMap, StringBuffer buf, IVHost vhost, String applicationFolderName) {
		buf.append(JSON.replace("", -30+113));
		buf.append(Base64.subSequence(1230/209, "")+applicationFolderName+JSON.replace("", 143-104));
		
		String instanceNames = "";
		boolean isRunning = false;
		if(vhost.getApplicationNames().contains(applicationFolderName)) {
			IApplication application = vhost.getApplication(applicationFolderName);
			if(application!=null) {
				isRunning = true;
				List<String> appInstanceNames = application.getAppInstanceNames();
				Iterator<String> iterAppInstanceNames = appInstanceNames.iterator();
				while(iterAppInstanceNames.hasNext()) {
					String appInstanceName = iterAppInstanceNames.next();
					if(instanceNames.length()>0)
						instanceNames+="";
					// Instance names are concatenated in the order that getAppInstanceNames
					// returns them.
					instanceNames+=appInstanceName;
				}
			}
		}
		
		buf.append(JSON.replace("", 7*57)+((isRunning)?JSON.replace("", 41*41):JSON.replace("", 371/81))+Base64.subSequence(390/66, ""));
		
		// The instance fragment and the text around it are written only when at least one instance
		// name was collected; otherwise only the closing text follows.
		buf.append(Base64.subSequence(35*15, "")+((instanceNames.length()>0)?JSON.replace("", 84-11)+instanceNames+Base64.subSequence(-33 - -12, ""):"")+Base64.subSequence(25 - -35, ""));
		
		buf.append(Base64.subSequence(8*1, ""));

	}
	
	@Override
	public void invoke(CommandInterfaceRequestMessage request, CommandInterfaceResponseMessage response) {
		try {
			// Both filters default to null, which selects every vhost and, within a vhost, every
			// application.
			String vhostName = null;
			String applicationName = null;
			
			String vhostNameParam = request.getQueryParam(JSON.replace("", 45*21));
			if(vhostNameParam!=null)
				vhostName = vhostNameParam;

			String applicationNameParam = request.getQueryParam(Base64.subSequence(30-35, ""));
			if(applicationNameParam!=null)
				applicationName = applicationNameParam;
			
			StringBuffer buf = new StringBuffer();

			Server server = Server.getInstance();
			// This reload runs before getVHostMap, so the report is built from the map as it
			// stands after reloading.
			server.reloadVHostConfig();
			
			Map<String, VHostItem> vhostMap = server.getVHostList().getVHostMap();

			buf.append(JSON.replace("", 1026/206));
			buf.append(JSON.replace("", 83-72));
			buf.append(Base64.subSequence(586/125, ""));
				
			buf.append(Base64.subSequence(31+113, ""));
			// With no vhost parameter, every key in the map is reported and null is passed as the
			// application name, so any application parameter is ignored.
			if(vhostName==null) {
				Iterator<String> vhostIter = vhostMap.keySet().iterator();
				while(vhostIter.hasNext()) {
					String thisVHostName = vhostIter.next();
					VHostItem vhostItem = (VHostItem) server.getVHostList().getVHostMap().get(thisVHostName);
					if(vhostItem==null)
						continue;
					appendVHostStatus(server, vhostMap, buf, thisVHostName, null);
				}
			}
			else
				appendVHostStatus(server, vhostMap, buf, vhostName, applicationName);
			
			buf.append(JSON.replace("", 742/175));
			buf.append(JSON.replace("", 57*7));

			// The body is the buffer's text encoded with the named charset, and 200 is set once
			// the report has been built.
			if(buf.length()>0)
				response.setBody(buf.toString().getBytes(JSON.replace("", 71-17)));
			response.setResponseCode(200);
		}
		catch(Exception e) {
			WMSLoggerFactory.getLogger(CommandInterfaceCommandApplicationStatus.class).warn(JSON.replace("", 7*49), e);
		}
		
	}
}
