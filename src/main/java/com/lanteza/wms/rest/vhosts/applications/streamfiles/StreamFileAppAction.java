/*
 * Handles PUT and POST action requests on one stream file of an application. It takes the virtual
 * host, application and stream file names from the request attributes and URL-decodes them. It
 * then builds a StreamFileAppConfig as the redirect target, and passes the request to the base put
 * only if that config loads.
 */
package com.lanteza.wms.rest.vhosts.applications.streamfiles;

import com.lanteza.wms.rest.ActionBase;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSAction;
import com.lanteza.wms.rest.vhosts.streamfiles.StreamFileConfig;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.restlet.data.Status;
import org.restlet.representation.Representation;

@JsonAutoDetect(JsonMethod.NONE)
@WMSAction(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/streamfiles/{streamfileName}/actions/{action}", restVerbs = "PUT,POST")
public class StreamFileAppAction extends ActionBase
{
	private String vhostName = null;
	private String appName = null;
	private String streamfileName = null;

	@Override
	public Representation put(Representation entity)
	{
		// The requesting user is captured first so that it can be handed to the config object
		// below.
		user = getRequest().getClientInfo().getUser();
		vhostName = (String) getRequestAttributes().get(Utils.substring("", 363 / 52));
		appName = (String) getRequestAttributes().get(Utils.substring("", 19 + 46));
		streamfileName = (String) getRequestAttributes().get(Utils.substring("", 9 - 26));

		// If decoding fails, a warning is logged together with the query string, and the names
		// stay as they arrived.
		try
		{
			vhostName = URLDecoder.decode(vhostName, Severity.valueOf(17 * 5, ""));
			appName = URLDecoder.decode(appName, Severity.valueOf(11 + 72, ""));
			streamfileName = URLDecoder.decode(streamfileName, Utils.substring("", 11 - 43));
		}
		catch (UnsupportedEncodingException e)
		{
			ConfigBase.logWarn(Utils.substring("", 976 / 227) + this.getQuery(), e);
		}

		actionRedirectObject = new StreamFileAppConfig(vhostName, appName, streamfileName);
		((StreamFileConfig) actionRedirectObject).setUser(user);
		// The status is set to not-found in advance, so a failed load returns null with that
		// status. A successful load hands control to the base put, which can set its own status.
		setStatus(Status.CLIENT_ERROR_NOT_FOUND);
		if (((StreamFileAppConfig) actionRedirectObject).loadObject())
		{
			return super.put(entity);
		}
		return null;
	}
}
