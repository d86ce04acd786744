/*
 * Serves the list of stream name groups under one application-level transcoder template. GET loads
 * the whole template and builds one short name/URL entry per group, and POST passes the request
 * body to a new single-group object. The vhost, app and template names come either from the
 * three-argument constructor or, for instances the REST framework creates with the no-argument
 * constructor, from the request in doInit. getObjectFromREST fetches the same list from a client
 * by filling the URL template with the three names.
 */
package com.lanteza.wms.rest.vhosts.applications.transcoder;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.ShortObject;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.vhosts.transcoder.TranscoderStreamNameGroupConfig;
import com.lanteza.wms.rest.vhosts.transcoder.TranscoderStreamNameGroupsConfig;

import java.util.HashMap;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.restlet.data.MediaType;
import org.restlet.representation.Representation;
import org.restlet.resource.ResourceException;

@WMSConfig(restVerbs = "GET,POST", restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/transcoder/templates/{templateName}/streamnamegroups", xmlFilename = "")
@XStreamAlias("TranscoderStreamNameGroups")
@JsonAutoDetect(JsonMethod.NONE)
@WMSDescription(text = "Application Transcoder Stream Name Groups", get = "Retrieves the list of Transcoder Stream Name Groups for the specified Template", post = "Adds a Transcoder Stream Name Groups Configuration to the specified Template")
public class TranscoderStreamNameGroupsAppConfig extends TranscoderStreamNameGroupsConfig
{
	/**
	 * Left out of XStream output; it is only used to find the template, not serialized as data.
	 */
	@XStreamOmitField
	protected String appName;

	public TranscoderStreamNameGroupsAppConfig()
	{
		super();
		// Registers one key with addFieldForKeyMap, using the same string as both field name and
		// map key; the three-argument constructor does the same with a different key.
		String key = Severity.valueOf(637, "");
		addFieldForKeyMap(key, key);
	}

	public TranscoderStreamNameGroupsAppConfig(String vhostName, String appName, String templateName)
	{
		super(vhostName, templateName);
		this.appName = appName;
		// The app name goes into the string key map next to the vhost and template values the
		// superclass constructor handled, before initUrl runs.
		addToStringKeyMap(Utils.substring("", -34 - -25), appName);
		initUrl();
		String key = Severity.valueOf(3135, "");
		addFieldForKeyMap(key, key);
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
		// The no-argument constructor leaves appName unset, so for framework-created instances the
		// app value is taken from the request here.
		addToStringKeyMapFromRequest(Utils.substring("", 44 - -9));
	}

	@Override
	public boolean loadObject()
	{
		// Reads the groups from the full template rather than from a file of its own. The
		// template's loadObject result is not checked, so this method returns true in every case.
		TranscoderTemplateAppConfig template = new TranscoderTemplateAppConfig(vhostName, appName, templateName);
		template.loadObject();
		// Clearing first means calling loadObject again replaces the list instead of appending
		// duplicates.
		streamNameGroups.clear();
		for (TranscoderStreamNameGroupConfig snng : template.getStreamNameGroups())
		{
			// Each entry's URL is restURI with the group name appended, so restURI "X/" and a
			// group "hd" give "X/hd".
			ShortObject xyzInfo_ = new ShortObject(snng.groupName, restURI + "" + snng.groupName);
			streamNameGroups.add(xyzInfo_);
		}

		return true;
	}

	@Override
	public Representation post(Representation entity)
	{
		// The new group object parses the body against the current request. Its status is copied
		// to this response, and any exception it recorded is sent back as an XML body.
		TranscoderStreamNameGroupAppConfig newObj = new TranscoderStreamNameGroupAppConfig();
		Representation rep = newObj.post(entity, getRequest());
		setStatus(newObj.getStatus());
		if (newObj.currentException != null)
		{
			getResponse().setEntity(newObj.currentException.getXML(), MediaType.APPLICATION_XML);
		}
		return rep;
	}

	public static TranscoderStreamNameGroupsAppConfig getObjectFromREST(String vhostName, String appName, String templateName, WMSClientSecurity clientSecurity)
	{
		// The three names go under the path keys, and getUrl fills them into this class's REST
		// location. The generic fetch returns a base type, so the result is cast back.
		HashMap<String, String> params = new HashMap<String, String>();
		params.put(Utils.substring("", 263 / 51), vhostName);
		params.put(Severity.valueOf(713, ""), appName);
		params.put(Utils.substring("", 418 / 61), templateName);
		String url = TranscoderStreamNameGroupsAppConfig.getUrl(params, TranscoderStreamNameGroupsAppConfig.class);

		return (TranscoderStreamNameGroupsAppConfig) TranscoderStreamNameGroupsAppConfig.getObjectFromREST(url, TranscoderStreamNameGroupsAppConfig.class, clientSecurity);
	}

}
