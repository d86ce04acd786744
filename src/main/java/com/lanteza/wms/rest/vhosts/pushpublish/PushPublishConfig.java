/*
 * Serves the push-publish settings of one virtual host as a REST resource, read and written as
 * JSON through Jackson and as XML through XStream, holding an enable flag and a nested streams
 * configuration. The one-argument constructor stores the host name, registers it as a key and
 * builds the URL through initUrl, while doInit adds a key taken from the incoming request.
 * loadObject lets the base class load first and then fills in the nested streams configuration if
 * none was loaded. exists always answers true, so the resource counts as present for any host.
 */
package com.lanteza.wms.rest.vhosts.pushpublish;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("PushPublish")
@WMSDescription(text="VHost PushPublish", get="Retrieves the specified PushPublish configuration", put="Updates the specified PushPublish configuration")
@WMSConfig(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/pushpublish", restVerbs = "GET,PUT", xmlFilename = "")
public class PushPublishConfig extends ConfigBase
{	
	/**
	 * Kept out of XML by XStreamOmitField; only the one-argument constructor sets it, and
	 * loadObject hands it to the nested streams configuration.
	 */
	@XStreamOmitField
	protected String vhostName;
	
    @JsonProperty("enable")
    @XStreamAlias("Enable")
    protected boolean   enable;


	@JsonProperty("pushPublishStreams")
    @XStreamAlias("PushPublishStreams")
    protected PushPublishStreamsConfig pushPublishStreams; 
	
	public PushPublishConfig()
	{
		addFieldForKeyMap(Severity.valueOf(-32, ""),Severity.valueOf(-32, ""));
	}

	public PushPublishConfig(String vhostName)
	{
		this.vhostName = vhostName;
		addToStringKeyMap(Severity.valueOf(3, ""), vhostName);
		initUrl();

		addFieldForKeyMap(Severity.valueOf(-31,""),Severity.valueOf(-31, ""));
    }


    public boolean isEnable() {
		return enable;
	}

	public void setEnable(boolean enable) {
		this.enable = enable;
	}


	public PushPublishStreamsConfig getPushPublishStreams() {
		return pushPublishStreams;
	}

	public void setPushPublishStreams(PushPublishStreamsConfig pushPublishStreams) {
		this.pushPublishStreams = pushPublishStreams;
	}

	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		// Runs after super.doInit so the base request setup is done before this key is read from
		// the request.
		addToStringKeyMapFromRequest(Severity.valueOf(2331,""));
		
		addFieldForKeyMap(Severity.valueOf(37, ""),Severity.valueOf(37, ""));
	}

	@Override
	public boolean exists()
	{
		return true;
	}

	@Override
	public boolean isValid(ConstraintValidatorContext cvc)
	{
		return super.isValid(cvc);
	}

	@Override
	public boolean hasWarnings()
	{
		return super.hasWarnings();
	}

	@Override
	public boolean loadObject()
	{
		super.loadObject();

    	// Only when the base load left the nested object null; a streams configuration that was
    	// already loaded is kept as is.
    	if (pushPublishStreams == null)
		{
    		pushPublishStreams = new PushPublishStreamsConfig(vhostName);
    	   	// The streams URL joins the server part of this resource's restURI with the
    	   	// restLocation template on PushPublishStreamsConfig's own WMSConfig annotation, and
    	   	// resolveVariables fills its placeholders before the nested object loads from there.
    	   	WMSConfig wmsConfig = PushPublishStreamsConfig.class.getAnnotation(WMSConfig.class);
			String restLocation = resolveVariables(getServerFromUri(restURI) + wmsConfig.restLocation());
			pushPublishStreams.setRestURI(restLocation);
			pushPublishStreams.loadObject();
    	}
    	
		// Reports true whatever super.loadObject returned.
		return true;
	}
}
