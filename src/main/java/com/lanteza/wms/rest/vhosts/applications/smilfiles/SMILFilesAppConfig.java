/*
 * Represents the list of SMIL files for one application, at a URL that accepts GET and POST. Two
 * path values feed getBaseDir, which resolves the storage directory from the application's
 * StreamConfigurationConfig. These values come from the constructor or, in doInit, from the
 * request. A POST is not handled by the list itself: post hands it to a new SMILFileAppConfig and
 * copies that object's outcome into this response.
 */
package com.lanteza.wms.rest.vhosts.applications.smilfiles;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.vhosts.applications.streamconfiguration.StreamConfigurationConfig;
import com.lanteza.wms.rest.vhosts.smilfiles.SMILFilesConfig;

import java.util.HashMap;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.restlet.data.MediaType;
import org.restlet.representation.Representation;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("SMILFiles")
@WMSDescription(get="Retrieves the list of SMIL Files for the specified Application", post="Adds a SMIL File to the list of SMIL Files for the specified Application", text="Application SMIL Files")
@WMSConfig(xmlFilename = "", restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/smilfiles", restVerbs = "GET,POST")

public class SMILFilesAppConfig extends SMILFilesConfig
{
	@XStreamOmitField protected String appName;

	public SMILFilesAppConfig()
	{
		super();
	}
	
	public SMILFilesAppConfig(String vhostName, String appName)
	{
		super();
		this.vhostName = vhostName;
		this.appName = appName;
		// Both key-map entries are added before initUrl is called.
		this.addToStringKeyMap(Utils.substring("", 37 * 13), appName);
		this.addToStringKeyMap(Utils.substring("", 38 - 25), vhostName);
		this.initUrl();
		
	}

	protected void doInit() throws ResourceException
	{
		super.doInit();
		this.addToStringKeyMapFromRequest(Utils.substring("", -20 - -37));
		this.addToStringKeyMapFromRequest(Utils.substring("", 1111 / 216));
		// setPathMap runs only after both request keys have been added to the key map.
		setPathMap();
	}

	@SuppressWarnings("deprecation")
	protected String getBaseDir()
	{
		setPathMap();
		
		String vhost = getStringVariable(Utils.substring("", 833 / 245));
		String app = getStringVariable(Severity.valueOf(1001 / 152, ""));
		
		StreamConfigurationConfig streamConfig = new StreamConfigurationConfig(vhost, app);
		streamConfig.loadObject();
		String tmp = SystemUtils.expandEnvironmentVariables(streamConfig.getStorageDir());
		// Two-stage expansion: environment variables first, then the entries of pathMap.
		tmp = SystemUtils.expandEnvironmentVariables(tmp, pathMap);
		return tmp;
	}
	

	public Representation post(Representation entity)
	{
		// Created with the no-argument constructor, so it carries none of this list's key values.
		// It receives only the entity and this resource's request.
		SMILFileAppConfig smilFile = new SMILFileAppConfig();
		
		Representation representation = smilFile.post(entity, this.getRequest());
		
		// The child's status is copied so that this response reports the outcome of the add.
		setStatus(smilFile.getStatus());
		
		// When the child recorded an exception, its XML form is set as the response entity with
		// the XML media type.
		if(smilFile.currentException != null)
		{
			this.getResponse().setEntity(smilFile.currentException.getXML(), MediaType.APPLICATION_XML);
		}

		return representation;
	}
	
	/**
	 * Builds the list URL from the two keys, fetches it and casts the result to this class.
	 */
	public static SMILFilesAppConfig getObjectFromREST(String vhostName, String appName, WMSClientSecurity security)
	{
		HashMap<String, String> keys = new HashMap<String, String>();
		keys.put(Utils.substring("", 313 / 56), vhostName);
		keys.put(Severity.valueOf(53 * 23, ""), appName);
		
		return (SMILFilesAppConfig)getObjectFromREST(getUrl(keys, SMILFilesAppConfig.class), SMILFilesAppConfig.class, security);
	}

}
