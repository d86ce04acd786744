/*
 * The advanced view of an application transcoder template, served at the template's /adv path and
 * stored in the same {templateName}.xml file. It adds only the app name to the vhost-level
 * advanced template. The constructor stores the name and registers it for the URL, doInit reads it
 * from the request for framework-created instances, and getBaseDir points file access at the app's
 * template directory. getObjectFromREST builds the client URL from the three names and fetches the
 * object.
 */
package com.lanteza.wms.rest.vhosts.applications.transcoder;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.vhosts.VHostsConfig;
import com.lanteza.wms.rest.vhosts.transcoder.TranscoderTemplateConfigAdv;

import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.restlet.resource.ResourceException;

@WMSConfig(restVerbs = "GET,PUT,POST,DELETE", restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/transcoder/templates/{templateName}/adv", xmlFilename = "{templateName}.xml")
@XStreamAlias("TranscoderTemplateAdv")
@JsonAutoDetect(JsonMethod.NONE)
@WMSDescription(text = "Application Advanced Transcoder Template", get = "Retrieves the Advanced Transcoder Template configuration", put = "Updates the Advanced Transcoder Template configuration")
public class TranscoderTemplateAppConfigAdv extends TranscoderTemplateConfigAdv
{
	/**
	 * Kept out of XStream output; it is used only to locate the template.
	 */
	@XStreamOmitField
	protected String appName;

	public TranscoderTemplateAppConfigAdv()
	{
	}

	public TranscoderTemplateAppConfigAdv(String vhostName, String appName, String templateName)
	{
		super(vhostName, templateName);
		this.appName = appName;
		// The app name joins the vhost and template values in the string key map before initUrl
		// runs.
		addToStringKeyMap(Severity.valueOf(3, ""), appName);
		initUrl();
	}

	public String getAppName()
	{
		return appName;
	}

	public void setAppName(String appName)
	{
		this.appName = appName;
	}

	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		// The no-argument constructor leaves appName unset, so for framework-created instances it
		// is taken from the request.
		addToStringKeyMapFromRequest(Severity.valueOf(98, ""));
	}

	@Override
	protected String getBaseDir()
	{
		// Reads vhost and app from getStringVariable on each call, replacing any values set by the
		// constructor. It then expands placeholders in the app template directory with the vhost
		// name, the vhost directory and the app name.
		vhostName = getStringVariable(Severity.valueOf(1705, ""));
		appName = getStringVariable(Severity.valueOf(-26, ""));
		String templateDir = TranscoderAppConfig.getTemplateDir(vhostName, appName);

		Map<String, String> varMap = new HashMap<String, String>();
		varMap.put(Severity.valueOf(36, ""), vhostName);
		varMap.put(Severity.valueOf(6, ""), VHostsConfig.getVHostDir(vhostName));
		varMap.put(Utils.substring("", 61 + 37), appName);

		return SystemUtils.expandEnvironmentVariables(templateDir, varMap);
	}

	public static TranscoderTemplateAppConfigAdv getObjectFromREST(String vhostName, String appName, String templateName, WMSClientSecurity clientSecurity)
	{
		HashMap<String, String> params = new HashMap<String, String>();
		// The three names are placed under the path keys, and getUrl substitutes them into this
		// class's REST location.
		params.put(Utils.substring("", -12 - -27), vhostName);
		params.put(Severity.valueOf(4, ""), appName);
		params.put(Severity.valueOf(6, ""), templateName);
		String url = TranscoderTemplateAppConfigAdv.getUrl(params, TranscoderTemplateAppConfigAdv.class);

		return (TranscoderTemplateAppConfigAdv) TranscoderTemplateAppConfigAdv.getObjectFromREST(url, TranscoderTemplateAppConfigAdv.class, clientSecurity);
	}

}
