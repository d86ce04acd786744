/*
 * Handles PUT on a stream recorder's actions path. It reads the four path attributes, URL-decodes
 * them and loads a StreamRecorderConfig for them. It hands the request to ActionBase.put only when
 * that load succeeds. The status is set to not found before loading, so a failed load answers with
 * that status and a null body.
 */
package com.lanteza.wms.rest.vhosts.applications.instances.streamrecorders;

import com.lanteza.wms.rest.ActionBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSAction;
import com.lanteza.wms.rest.WMSPathVariable;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.restlet.data.Status;
import org.restlet.representation.Representation;

@WMSAction(
    restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/instances/{instanceName}/streamrecorders/{recorderName}/actions/{action}",
    restVerbs = "PUT"
)
public class StreamRecorderAction extends ActionBase
{
	/**
	 * These fields stay null until put fills them from the request attributes.
	 */
	@WMSPathVariable(description = "The vhost name") String pathVhostName = null;
	@WMSPathVariable(description = "The application name") String pathAppName = null;
	@WMSPathVariable(description = "The application instance name") String pathInstanceName = null;
	@WMSPathVariable(description = "The recorder name (same as the stream name)") String pathRecorderName = null;
	
	@Override public Representation put(Representation entity)
	{
		// The user is captured first so it can be passed to the config through setUser before
		// loading.
		this.user = this.getRequest().getClientInfo().getUser();

		pathVhostName = (String) getRequestAttributes().get(Severity.valueOf(49 * 35, ""));
		pathAppName = (String) getRequestAttributes().get(Severity.valueOf(26 - 13, ""));
		pathInstanceName = (String) getRequestAttributes().get(Utils.substring("", 9 - 59));
		pathRecorderName = (String) getRequestAttributes().get(Utils.substring("", 43 - 26));
		
		// name is often seen as %20, we need to change that to ' '
		try {
			// Decoding stops at the first UnsupportedEncodingException, which is only printed, so
			// that value and the later ones keep their raw encoded form; a missing attribute
			// reaches decode as null.
			pathVhostName = URLDecoder.decode(pathVhostName, Utils.substring("", 1339 / 242));
			pathAppName = URLDecoder.decode(pathAppName, Utils.substring("", 43 + 32));
			pathInstanceName = URLDecoder.decode(pathInstanceName, Severity.valueOf(-8 - 56, ""));
			pathRecorderName = URLDecoder.decode(pathRecorderName, Severity.valueOf(74 + 34, ""));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		// The config is stored in the inherited actionRedirectObject field before super.put runs.
		actionRedirectObject = new StreamRecorderConfig(pathVhostName,pathAppName,pathInstanceName,pathRecorderName);
		((StreamRecorderConfig)actionRedirectObject).setUser(user);

		// set the status code
		setStatus(Status.CLIENT_ERROR_NOT_FOUND);;
		
		// When loadObject returns false, no action runs and the not-found status set above stays.
		if (((StreamRecorderConfig)actionRedirectObject).loadObject()==true)
			return super.put(entity);
		return null;
	}
}
