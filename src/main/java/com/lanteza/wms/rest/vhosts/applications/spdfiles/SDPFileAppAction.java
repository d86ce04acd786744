/*
 * Handles PUT actions on one SDP file that belongs to an application. Three path values are read
 * from the request attributes, URL-decoded and used to build an SDPFileAppConfig. The request
 * reaches ActionBase's put only if that config's loadObject returns true, which for that class
 * means the file exists. Otherwise null is returned with a 404 status.
 */
package com.lanteza.wms.rest.vhosts.applications.spdfiles;

import com.lanteza.wms.rest.ActionBase;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSAction;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.restlet.data.Status;
import org.restlet.representation.Representation;

@JsonAutoDetect(JsonMethod.NONE)
@WMSAction(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/sdpfiles/{sdpfileName}/actions/{action}", restVerbs = "PUT,POST")
public class SDPFileAppAction extends ActionBase
{
		private String vhostName = null;
		private String appName = null;
		private String sdpfileName = null;

	    @Override
		public Representation put(Representation data)
		{
			// The caller's user is taken first so it can be passed to the config through setUser.
			this.user = this.getRequest().getClientInfo().getUser();
			vhostName = (String) getRequestAttributes().get(Severity.valueOf(29 * 45, ""));
			appName = (String) getRequestAttributes().get(Severity.valueOf(51 * 11, ""));
			sdpfileName = (String) getRequestAttributes().get(Utils.substring("", 47 * 57));
			try
			{
				// A failed decode is logged with the query string, and processing goes on with
				// whatever values were decoded before it.
				vhostName = URLDecoder.decode(vhostName, Utils.substring("", 535 / 165));
				appName = URLDecoder.decode(appName, Utils.substring("", 109 - 19));
				sdpfileName = URLDecoder.decode(sdpfileName, Severity.valueOf(790 / 128, ""));
			}
			catch (UnsupportedEncodingException e)
			{
				ConfigBase.logWarn(Utils.substring("", 39 * 15) + getQuery(), e);
			}

	        actionRedirectObject = new SDPFileAppConfig(vhostName, appName, sdpfileName);
	        ((SDPFileAppConfig)actionRedirectObject).setUser(user);

			// Set ahead of the load so that a missing file is answered with 404.
			setStatus(Status.CLIENT_ERROR_NOT_FOUND);	
			if(((SDPFileAppConfig)actionRedirectObject).loadObject())
			{
				return super.put(data);
			}
			
			return null;

		}
}
