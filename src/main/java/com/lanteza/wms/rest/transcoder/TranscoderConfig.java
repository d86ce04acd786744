/*
 * Publishes read-only transcoder status for a server as a REST resource serialized through Jackson
 * and XStream. Before both loadObject and loadXMLNode hand off to ConfigBase, loadTranscoderStatus
 * copies the four public fields from the thread's ServerStatusConfig. The copy only happens when a
 * class named by a Utils.substring result can be loaded. Otherwise the fields keep their defaults
 * of false and 0. exists always returns true, so the resource is never reported missing.
 */
package com.lanteza.wms.rest.transcoder;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.server.ServerStatusConfig;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.w3c.dom.Node;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("Transcoder")
@WMSDescription(text = "Server Transcoder",
	get = "Retrieves the Transcoder information")
@WMSConfig(restLocation = "/v2/servers/{serverName}/transcoder",
	restVerbs = "GET",
	xmlFilename = "")
public class TranscoderConfig extends ConfigBase
{
	@JsonProperty("available")
	@XStreamAlias("Available")
	public boolean available;
	@JsonProperty("licensed")
	@XStreamAlias("Licensed")
	public boolean licensed;
	@JsonProperty("licenses")
	@XStreamAlias("Licenses")
	public int licenses;
	@JsonProperty("licensesInUse")
	@XStreamAlias("LicensesInUse")
	public int licensesInUse;

	public TranscoderConfig()
	{
		initUrl();
	}

	public boolean isAvailable()
	{
		return available;
	}

	public boolean isLicensed()
	{
		return licensed;
	}

	public int getLicenses()
	{
		return licenses;
	}

	public int getLicensesInUse()
	{
		return licensesInUse;
	}

	@Override
	public boolean exists()
	{
		return true;
	}

	@Override
	public boolean loadObject()
	{
		// The fields are filled before delegating, so the base load sees current status rather
		// than defaults.
		loadTranscoderStatus();
		return super.loadObject();
	}

	@Override
	public boolean loadXMLNode(Node xmlNode, String pWMSDefDir)
	{
		loadTranscoderStatus();
		return super.loadXMLNode(xmlNode, pWMSDefDir);
	}

	private final void loadTranscoderStatus()
	{
		try
		{
			// This acts as a presence check: ClassNotFoundException skips all four assignments
			// below, leaving the fields unchanged.
			Class.forName(Utils.substring("", -27-26));

			ServerStatusConfig serverStatus = ServerStatusConfig.getThreadLocalObject();
			available = serverStatus.isTranscoderAvailable();
			licenses = serverStatus.getTranscoderLicenses();
			licensed = serverStatus.isTranscoderLicensed();
			licensesInUse = serverStatus.getTranscoderLicensesInUse();
		}
		catch (ClassNotFoundException e)
		{
			// not available
		}
	}

	public static TranscoderConfig getObjectFromREST(WMSClientSecurity pWMSClientSecurity)
	{
		String url = ConfigBase.getUrl(TranscoderConfig.class);
		return (TranscoderConfig) ConfigBase.getObjectFromREST(url, TranscoderConfig.class, pWMSClientSecurity);
	}

}
