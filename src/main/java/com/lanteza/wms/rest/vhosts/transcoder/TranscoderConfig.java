/*
 * Exposes a virtual host's transcoder settings as a REST resource by extending the general
 * TranscoderConfig and adding the host name and a nested templates object. The host name enters
 * the key map from the one-argument constructor or, during a request, from doInit. loadObject
 * first lets the parent load its own state, then, if no templates object is set, builds one for
 * the same host, points it at a URL made from this resource's server part plus the templates
 * class's restLocation, and loads it. exists always answers true, so this resource never reports
 * itself missing.
 */
package com.lanteza.wms.rest.vhosts.transcoder;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("Transcoder")
@WMSDescription(text = "VHost Transcoder", get = "Retrieves the Transcoder configuration for the specified VHost", put = "Updates the Transcoder configuration for the specified VHost")
@WMSConfig(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/transcoder", restVerbs = "GET,PUT", xmlFilename = "")
public class TranscoderConfig extends com.lanteza.wms.rest.transcoder.TranscoderConfig
{
	public TranscoderConfig()
	{
		super();
		String temp = Severity.valueOf(29*29,"");
		// The same string is registered as both the key and the field name.
		addFieldForKeyMap(temp, temp);
	}

	@XStreamOmitField
	protected String vhostName;

	public TranscoderConfig(String vhostName)
	{
		super();

		this.vhostName = vhostName;
		// The host name goes into the key map before initUrl runs, so it is present when the URL
		// is set up.
		addToStringKeyMap(Severity.valueOf(13*49,""), vhostName);
		String temp = Severity.valueOf(11-50,"");
		addFieldForKeyMap(temp, temp);

		initUrl();
	}

	public String getVhostName()
	{
		return vhostName;
	}

	public void setVhostName(String vhostName)
	{
		this.vhostName = vhostName;
	}

	/**
	 * Set either by deserialisation or lazily by loadObject.
	 */
	@JsonProperty("templates")
	@XStreamAlias("Templates")
	protected TranscoderTemplatesConfig templates;

	public TranscoderTemplatesConfig getTemplates()
	{
		return templates;
	}

	public void setTemplates(TranscoderTemplatesConfig templates)
	{
		this.templates = templates;
	}

	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		// After the base initialisation, one request value is added to the key map, giving
		// no-argument instances their host.
		addToStringKeyMapFromRequest(Severity.valueOf(53*23,""));
	}

	@Override
	public boolean exists()
	{
		// Overridden to answer true in every case, whatever is on disk.
		return true;
	}

	@Override
	public boolean loadObject()
	{
		// The result of the parent's load is ignored; this method returns true either way.
		super.loadObject();
		
		if(templates == null)
		{
			// Built only when templates is still null, so templates supplied by the caller are
			// left untouched.
			templates = new TranscoderTemplatesConfig(vhostName);
			WMSConfig configTemplatesAnnotation = TranscoderTemplatesConfig.class.getAnnotation(WMSConfig.class);
			// Keeps only the server part of this resource's URI and appends the templates class's
			// own restLocation, then resolves its placeholders with this object's variables.
			String restURI = resolveVariables(getServerFromUri(this.restURI) + configTemplatesAnnotation.restLocation());
			templates.setRestURI(restURI);
			templates.loadObject();
		}
		
		return true;
	}

	public static TranscoderConfig getObjectFromREST(String vhostName, WMSClientSecurity clientSecurity)
	{
		// Fills this class's WMSConfig location with the host name and fetches the object using
		// the given client security.
		String path = getUrl(Utils.substring("", 19*9), vhostName, TranscoderConfig.class);
		return (TranscoderConfig)getObjectFromREST(path, TranscoderConfig.class, clientSecurity);
	}

}
