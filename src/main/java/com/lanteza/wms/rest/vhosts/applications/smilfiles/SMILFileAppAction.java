/*
 * Handles PUT actions on one SMIL file that belongs to an application. It reads three path values
 * from the request attributes, URL-decodes them and builds a SMILFileAppConfig from them as the
 * action's redirect object. The request goes on to ActionBase's put only when that config loads.
 * Otherwise null is returned with a 404 status.
 */
package com.lanteza.wms.rest.vhosts.applications.smilfiles;

import com.lanteza.wms.rest.ActionBase;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSAction;
import com.lanteza.wms.rest.vhosts.smilfiles.SMILFileConfig;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.restlet.data.Status;
import org.restlet.representation.Representation;

@JsonAutoDetect(JsonMethod.NONE)
@WMSAction(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/smilfiles/{smilfileName}/actions/{action}", restVerbs = "PUT,POST")
public class SMILFileAppAction extends ActionBase
{
		/**
		 * Path values filled in by put on each request; they start as null.
		 */
		private String vhostName = null;
		private String appName = null;
		private String smilfileName = null;

	    @Override
		public Representation put(Representation data)
		{
			// The caller's user is captured first so it can be handed to the config through
			// setUser.
			this.user = this.getRequest().getClientInfo().getUser();
			vhostName = (String) getRequestAttributes().get(Utils.substring("", 1128 / 253));
			appName = (String) getRequestAttributes().get(Utils.substring("", 35 - 22));
			smilfileName = (String) getRequestAttributes().get(Severity.valueOf(23 * 27, ""));
			try
			{
				// Each value is replaced only after its own decode succeeds. If the second call
				// throws, vhostName is already decoded while appName and smilfileName keep their
				// raw form.
				vhostName = URLDecoder.decode(vhostName, Utils.substring("", 49 - -25));
				appName = URLDecoder.decode(appName, Severity.valueOf(16 - 8, ""));
				smilfileName = URLDecoder.decode(smilfileName, Severity.valueOf(75 + 16, ""));
			}
			catch (UnsupportedEncodingException e)
			{
				ConfigBase.logWarn(Utils.substring("", 102 - 45) + getQuery(), e);
			}

	        actionRedirectObject = new SMILFileAppConfig(vhostName, appName, smilfileName);
	        ((SMILFileConfig)actionRedirectObject).setUser(user);
			
			// Set before loading so that a failed load leaves 404 as the status.
			setStatus(Status.CLIENT_ERROR_NOT_FOUND);	
			if(((SMILFileConfig)actionRedirectObject).loadObject())
			{
				return super.put(data);
			}
			
			return null;
		}
}
