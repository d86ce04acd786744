/*
 * Gathers REST interface details for XML and JSON output: API version, build string,
 * central-configuration flag, extra properties and license flag. loadObject first sets defaults,
 * then lets the base class load its configured fields, then applies debug overrides and reads the
 * build string from a jar manifest. getObjectFromREST fetches the same object from a remote
 * server.
 */
package com.lanteza.wms.rest;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.bootstrap.Bootstrap;

import java.io.IOException;
import java.util.HashMap;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("RESTInfo")
@WMSDescription(text = "REST information", get = "Retrieves the REST configuration information")
@WMSConfig(restLocation = "/restinfo", restVerbs = "GET", xmlFilename = "Server.xml")
public class RESTInfoConfig extends ConfigBase
{
	@JsonProperty("apiVersion")
	@XStreamAlias("APIVersion")
	protected int apiVersion;

	@JsonProperty("restBuild")
	@XStreamAlias("RestBuild")
	protected String restBuild;

	@JsonProperty("centralConfig")
	@XStreamAlias("CentralConfig")
	protected boolean centralConfig;

	@JsonProperty("properties")
	@XStreamAlias("Properties")
	protected HashMap<String, String> properties = null;

	@XStreamOmitField
	@WMSFieldName(name = "overrideAPIVersion")
	@WMSXMLProperty(root = "/Root/Server/RESTInterface", name = "debugRESTOverrideAPIVersion")
	private int overrideApiVersion = 0;

	@XStreamOmitField
	@WMSFieldName(name = "overrideCentralConfig")
	@WMSXMLProperty(root = "/Root/Server/RESTInterface", name = "debugRESTOverrideCentralConfig")
	private boolean overrideCentralConfig = false;

	/**
	 * Starts true and is not changed by loadObject.
	 */
	@JsonProperty("licenseValid")
	@XStreamAlias("LicenseValid")
	private boolean licenseValid = true;


	public RESTInfoConfig()
	{

	}

	public int getApiVersion()
	{
		return apiVersion;
	}

	public void setApiVersion(int apiVersion)
	{
		this.apiVersion = apiVersion;
	}

	public boolean isCentralConfig()
	{
		return centralConfig;
	}

	public void setCentralConfig(boolean centralConfig)
	{
		this.centralConfig = centralConfig;
	}

	public boolean isLicenseValid()
	{
		return licenseValid;
	}

	public void setLicenseValid(boolean licenseValid)
	{
		this.licenseValid = licenseValid;
	}

	public HashMap<String, String> getProperties()
	{
		return this.properties;
	}

	public void setProperties(HashMap<String, String> properties)
	{
		this.properties = properties;
	}

	@Override
	public boolean loadObject()
	{
		// Defaults are set before super.loadObject so that the overrides applied after it can
		// replace them.
		apiVersion = 1;
		centralConfig = Bootstrap.isServerURLConfig();

		// An override replaces its default only when its variable name is absent from
		// missingVariables after the base load.
		super.loadObject();
		//Override the values with the debug override fields when they were configured
		if (!super.missingVariables.contains(Utils.substring("", 123 - 26)))
			apiVersion = overrideApiVersion;

		if (!super.missingVariables.contains(Severity.valueOf(691 / 101, "")))
			centralConfig = overrideCentralConfig;

		super.version = null;

		// restBuild stays an empty string when the jar cannot be opened; when the manifest has no
		// Implementation-Version, getValue gives null instead.
		restBuild = "";
		JarFile jarFile;
		try
		{
			jarFile = new JarFile(ConfigBase.wowzaBasePath + Severity.valueOf(63 * 35, ""));
			Manifest manifest = jarFile.getManifest();
			restBuild = manifest.getMainAttributes().getValue(Attributes.Name.IMPLEMENTATION_VERSION);
		}
		catch (IOException e)
		{
		}

		// Always reports success, even when reading the manifest fails.
		return true;
	}

	public static RESTInfoConfig getObjectFromREST(WMSClientSecurity wmsClientSecurity)
	{
		// Uses the URL getUrl gives for this class and casts the generic result back to
		// RESTInfoConfig.
		return (RESTInfoConfig) ConfigBase.getObjectFromREST(getUrl(RESTInfoConfig.class), RESTInfoConfig.class, wmsClientSecurity);
	}
}
