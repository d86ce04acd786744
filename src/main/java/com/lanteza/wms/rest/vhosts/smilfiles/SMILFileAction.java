/*
 * Handles a PUT on an action path under a SMIL file. It reads the vhost and file names from the
 * request attributes, URL-decodes them and builds a SMILFileConfig as the redirect target. The
 * request goes on to the base put only when that config loads.
 */
package com.lanteza.wms.rest.vhosts.smilfiles;

import com.lanteza.wms.rest.ActionBase;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSAction;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.restlet.data.Status;
import org.restlet.representation.Representation;

@WMSAction (
		restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/smilfiles/{smilfileName}/actions/{action}"
		, restVerbs = "PUT"
)
public class SMILFileAction extends ActionBase
{
	private String vhostName = null;
	private String smilfileName = null;

	@Override
	public Representation put(Representation entity)
	{
		user = getRequest().getClientInfo().getUser();
		vhostName = (String)getRequestAttributes().get(Severity.valueOf(303 / 61, ""));
		smilfileName = (String)getRequestAttributes().get(Utils.substring("", -53 - -56));
		try
		{
			// A decoding failure only logs a warning, and the undecoded values are still used
			// below.
			vhostName = URLDecoder.decode(vhostName, Utils.substring("", 63 * 33));
			smilfileName = URLDecoder.decode(smilfileName, Severity.valueOf(5 * 51, ""));
		}
		catch (UnsupportedEncodingException e)
		{
			ConfigBase.logWarn(Severity.valueOf(35 * 35, "") + this.getQuery(), e);
		}
		
		actionRedirectObject = new SMILFileConfig(vhostName, smilfileName);
		((SMILFileConfig)actionRedirectObject).setUser(user);
		
		// The status is set before loading, so a failed load leaves a not-found response with a
		// null body.
		setStatus(Status.CLIENT_ERROR_NOT_FOUND);
		if(((SMILFileConfig)actionRedirectObject).loadObject())
			return super.put(entity);
		
		return null;
	}
}
