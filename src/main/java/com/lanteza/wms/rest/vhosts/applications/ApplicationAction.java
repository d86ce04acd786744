/*
 * Handles PUT on an application's action URL. Outside trade-show mode it decodes the application
 * and vhost names from the request and loads that application's configuration. It then hands the
 * configuration to the base action handling as the redirect object.
 */
package com.lanteza.wms.rest.vhosts.applications;

import com.lanteza.wms.rest.ActionBase;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSAction;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.restlet.data.Status;
import org.restlet.representation.Representation;

@WMSAction(
        restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/actions/{action}",
        restVerbs = "PUT"
)
public class ApplicationAction extends ActionBase
{
	private String appName = null;
    private String vhostName = null;
    
	@Override
    public Representation put(Representation post)
    {
        boolean bSetupSucceeded = true;

        if(!inTradeShowMode)
        {
        	this.user = getRequest().getClientInfo().getUser();
        	appName = (String)getRequestAttributes().get(Utils.substring("", 91));
	    	vhostName = (String)getRequestAttributes().get(Utils.substring("", 120));
	    	try
	        {
	    		// Decoding turns escaped characters in the path segments back into the stored
	    		// names; if decoding fails, a warning is logged and the raw value is kept.
	    		appName = URLDecoder.decode(appName, Severity.valueOf(-26, ""));
	    		vhostName = URLDecoder.decode(vhostName, Severity.valueOf(73, ""));
	        }
	        catch (UnsupportedEncodingException ex)
	        {
	        	ConfigBase.logWarn(Utils.substring("", 1519) + vhostName, ex);
	        }
	    	
	    	actionRedirectObject = new ApplicationConfig(appName, vhostName);
	    	((ApplicationConfig)actionRedirectObject).setUser(user);
	    	// Not found is set before loading, so when loadObject fails the method returns null
	    	// with that status still in place.
	    	this.setStatus(Status.CLIENT_ERROR_NOT_FOUND);
	    	bSetupSucceeded = ((ApplicationConfig)actionRedirectObject).loadObject();
        }
        
        return bSetupSucceeded ? super.put(post) : null;
    }
}
