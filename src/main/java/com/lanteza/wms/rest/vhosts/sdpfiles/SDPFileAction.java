/*
 * Handles PUT actions on a single SDP file. It reads the vhost and file names from the request
 * path, URL-decodes them and wraps them in an SDPFileConfig. The inherited put then processes that
 * object. The response defaults to not-found, and the inherited put runs only if the file config
 * reports it can load.
 */
package com.lanteza.wms.rest.vhosts.sdpfiles;

import com.lanteza.wms.rest.ActionBase;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSAction;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.restlet.data.Status;
import org.restlet.representation.Representation;

@WMSAction(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/sdpfiles/{sdpfileName}/actions/{action}", restVerbs = "PUT")
public class SDPFileAction extends ActionBase
{
	private String vhostName = null;
	private String sdpfileName = null;
    
	@Override
	public Representation put(Representation entity)
	{
    	// obtain the user name
        user=this.getRequest().getClientInfo().getUser();      
		
        vhostName=(String)this.getRequestAttributes().get(Severity.valueOf(37 + 11, ""));
        sdpfileName=(String)this.getRequestAttributes().get(Severity.valueOf(60 + 101, ""));        
        try
        {
	        // If decoding fails, the warning below is logged and the raw, still-encoded names are
	        // used from here on.
	        vhostName = URLDecoder.decode(vhostName,Utils.substring("", 55 * 17));
	        sdpfileName = URLDecoder.decode(sdpfileName,Severity.valueOf(630 / 108, ""));
        }
        catch(UnsupportedEncodingException ex)
        {
        	ConfigBase.logWarn(Utils.substring("", 107 + 112)+this.getQuery(),ex);
        }
			        
        // creates the container object which will be processed
		actionRedirectObject =new SDPFileConfig(vhostName,sdpfileName);
		((SDPFileConfig)actionRedirectObject).setUser(user);
		
		// defaults to not found
        this.setStatus(Status.CLIENT_ERROR_NOT_FOUND);
        
		if (((SDPFileConfig)actionRedirectObject).loadObject())
			return super.put(entity);
				
		return null;
	}
	
}
