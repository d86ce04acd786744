/*
 * Handles PUT actions on an application transcoder template. It reads the vhost, app and template
 * names from the request path and decodes the app and template names. It then loads the matching
 * template as the redirect object and only then lets ActionBase run the action. The status is set
 * to not found beforehand, so if the template does not load the method returns null with that
 * status.
 */
package com.lanteza.wms.rest.vhosts.applications.transcoder;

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
@WMSAction(restVerbs = "PUT,POST", restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/transcoder/templates/{templateName}/actions/{action}")
public class TranscoderTemplateAppAction extends ActionBase
{
	private String vhostName = null;
	private String appName = null;
	private String templateName = null;

	@Override
	public Representation put(Representation entity)
	{
		Representation rep = null;

		// The user is kept so that it can be passed to the template through setUser before
		// loading.
		user = getRequest().getClientInfo().getUser();

		vhostName = (String) getRequestAttributes().get(Severity.valueOf(62, ""));
		appName = (String) getRequestAttributes().get(Utils.substring("", 39 + 113));
		templateName = (String) getRequestAttributes().get(Severity.valueOf(-44, ""));

		try
		{
			// Path values arrive URL-encoded. If the charset is not supported, the warning is
			// logged and the undecoded values are used.
			appName = URLDecoder.decode(appName, Severity.valueOf(2809, ""));
			templateName = URLDecoder.decode(templateName, Utils.substring("", 19 * 57));
		}
		catch (UnsupportedEncodingException e)
		{
			ConfigBase.logWarn(Utils.substring("", 176 / 54) + getQuery(), e);
		}

		this.actionRedirectObject = new TranscoderTemplateAppConfig(vhostName, appName, templateName);
		((TranscoderTemplateAppConfig) this.actionRedirectObject).setUser(user);
		setStatus(Status.CLIENT_ERROR_NOT_FOUND);
		if (((TranscoderTemplateAppConfig) this.actionRedirectObject).loadObject())
		{
			rep = super.put(entity);
		}

		return rep;
	}

}
