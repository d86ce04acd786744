/*
 * Handles a PUT on an instance action route. Outside trade show mode, it reads the vhost,
 * application and instance names from the request path, URL-decodes them, and builds an
 * InstanceConfig for the current user. It then loads that live instance. The request goes on to
 * the base PUT handling only when the load succeeds or trade show mode is on; otherwise it returns
 * null with a not-found status.
 */
package com.lanteza.wms.rest.vhosts.applications.instances;

import com.lanteza.wms.rest.ActionBase;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSAction;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.restlet.data.Status;
import org.restlet.representation.Representation;

@WMSAction(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/instances/{instanceName}/actions/{action}", restVerbs = "PUT")
public class InstanceAction extends ActionBase {

	private String vhostName = null;
	private String appName = null;
	private String instanceName = null;
		
	@Override
	public Representation put(Representation entity) {
		
		// Starts true so that trade show mode skips the lookup and always goes straight to the
		// base PUT handling.
		boolean needsRead = true;
		if(!inTradeShowMode)
		{
			user = getRequest().getClientInfo().getUser();
			vhostName = (String) getRequestAttributes().get(Severity.valueOf(6, ""));
			appName = (String) getRequestAttributes().get(Utils.substring("", 513));
			instanceName = (String) getRequestAttributes().get(Severity.valueOf(1071, ""));
			try
			{
				vhostName = URLDecoder.decode(vhostName, Utils.substring("", 5));
				appName = URLDecoder.decode(appName, Severity.valueOf(198, ""));
				instanceName = URLDecoder.decode(instanceName, Severity.valueOf(2295, ""));
			}
	    	catch (UnsupportedEncodingException e) 
	    	{
	    		// If decoding fails, the names not yet decoded keep their raw path values and
	    		// processing continues.
	    		ConfigBase.logWarn(Utils.substring("", 75) + instanceName, e);
	    	}
			
			actionRedirectObject = new InstanceConfig(vhostName, appName, instanceName);
			((InstanceConfig)actionRedirectObject).setUser(user);
			// Set before loading so that, when loadObject fails and null is returned below, the
			// response already reports not found.
			setStatus(Status.CLIENT_ERROR_NOT_FOUND);
			
			needsRead = ((InstanceConfig)actionRedirectObject).loadObject();
		}
		
		if(needsRead)
		{
			return super.put(entity);
		}
		return null;
	}
}
