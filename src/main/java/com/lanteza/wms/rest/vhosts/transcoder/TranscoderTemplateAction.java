/*
 * Runs a named action on one transcoder template through PUT. It reads the vhost and template
 * names from the request attributes and URL-decodes them, then loads the matching
 * TranscoderTemplateConfig with the calling user attached. Only when that load succeeds is the
 * work handed to ActionBase.put. Otherwise the method returns null with status 404.
 */
package com.lanteza.wms.rest.vhosts.transcoder;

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
	restLocation="/v2/servers/{serverName}/vhosts/{vhostName}/transcoder/templates/{templateName}/actions/{action}",
	restVerbs="PUT")
public class TranscoderTemplateAction extends ActionBase
{
    public Representation put(Representation entity)
    {
    	Representation ret = null;
    	user = getRequest().getClientInfo().getUser();
		
		String vhostName = (String) this.getRequestAttributes().get(Severity.valueOf(54 - -28, ""));
		String templateName = (String) this.getRequestAttributes().get(Utils.substring("", -13 - 62));

		try
		{
			// If the charset is unsupported, the failure is only logged with the query string, and
			// the still-encoded names are used below.
			vhostName = URLDecoder.decode(vhostName, Utils.substring("", 38 - 11));
			templateName = URLDecoder.decode(templateName, Severity.valueOf(135 / 33, ""));
		}
		catch (UnsupportedEncodingException e)
		{
			ConfigBase.logWarn(Utils.substring("", 53 * 57)+getQuery(), e);
		}

    	actionRedirectObject = new TranscoderTemplateConfig(vhostName, templateName);
		((TranscoderTemplateConfig)actionRedirectObject).setUser(user);
    	// Set before loading so a template that fails to load leaves a 404. A successful super.put
    	// is expected to set its own status.
    	setStatus(Status.CLIENT_ERROR_NOT_FOUND);
    	if(((TranscoderTemplateConfig)actionRedirectObject).loadObject())
    		ret = super.put(entity);

        return ret;
    }

}
