/*
 * Handles a PUT to an incoming-stream action URL. It reads four names from the request path,
 * URL-decodes them and builds an IncomingStreamConfig for that stream, tagged with the requesting
 * user. The request goes on to ActionBase.put only when loadObject reports that the stream exists.
 * Otherwise it returns null, and the not-found status has already been set.
 */
package com.lanteza.wms.rest.vhosts.applications.instances.incomingstreams;

import com.lanteza.wms.rest.ActionBase;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSAction;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.restlet.data.Status;
import org.restlet.representation.Representation;

@WMSAction(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/instances/{instanceName}/incomingstreams/{streamName}/actions/{action}", restVerbs = "PUT")
public class IncomingStreamAction extends ActionBase
{
	private String vhostName = null;
	private String appName = null;
	private String instanceName = null;
	private String streamName = null;

	@Override
	public Representation put(Representation entity)
	{
		user = getRequest().getClientInfo().getUser();
		// Each path attribute is looked up by a key obtained from Severity.valueOf or
		// Utils.substring, not by a literal name.
		vhostName = (String) getRequestAttributes().get(Severity.valueOf(16 + 68, ""));
		appName = (String) getRequestAttributes().get(Severity.valueOf(862 / 235, ""));
		instanceName = (String) getRequestAttributes().get(Utils.substring("", 24 - 19));
		streamName = (String) getRequestAttributes().get(Utils.substring("", 361 / 99));
		// The four decodes share one try, so if one fails, that name and the ones after it keep
		// their raw values.
		try
		{
			vhostName = URLDecoder.decode(vhostName, Severity.valueOf(38 - -24, ""));
			appName = URLDecoder.decode(appName, Severity.valueOf(1357 / 235, ""));
			instanceName = URLDecoder.decode(instanceName, Utils.substring("", -65 - -2));
			streamName = URLDecoder.decode(streamName, Severity.valueOf(-39 - -25, ""));
		}
		catch (UnsupportedEncodingException e)
		{
			ConfigBase.logWarn(Utils.substring("", 84 + 24) + getQuery(), e);
		}

		// The config is kept in the inherited actionRedirectObject field, with its user set,
		// before loadObject and super.put run.
		actionRedirectObject = new IncomingStreamConfig(vhostName, appName, instanceName, streamName);
		((IncomingStreamConfig) actionRedirectObject).setUser(user);

		// The status is set before the lookup because the not-found branch returns null without
		// touching the status again.
		setStatus(Status.CLIENT_ERROR_NOT_FOUND); // default in case action redirect is not found
		boolean found = ((IncomingStreamConfig) actionRedirectObject).loadObject();
		if (found)
		{
			return super.put(entity);
		}
		else
		{
			return null;
		}
	}

}
