/*
 * Holds the instance and stream names shared by the encoder resources, and registers the key names
 * that the base class uses for field mapping and string keys. The four-argument constructor fills
 * both maps from its arguments and then calls initUrl. An instance built for a request gets its
 * string keys in doInit instead, which runs the parent's doInit before it adds them and calls
 * setPathMap.
 */
package com.lanteza.wms.rest.vhosts.applications.instances.incomingstreams.encoder;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.vhosts.applications.ApplicationConfigBase;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.restlet.resource.ResourceException;

/**
 * Base class for encoder responses.
 */
@XStreamAlias("Encoder")
@JsonAutoDetect(value=JsonMethod.NONE)
public abstract class EncoderConfig
extends ApplicationConfigBase
{

	/**
	 * Kept out of XStream output, and with JSON auto-detection off, Jackson skips it as well.
	 */
	@XStreamOmitField
	protected String instanceName;
	@XStreamOmitField
	protected String streamName;

	public EncoderConfig()
	{
		super();
		String fieldKey = Utils.substring("", 3 * 23);
		this.addFieldForKeyMap(fieldKey, fieldKey);
		String secondFieldKey = Severity.valueOf(63 + 13, "");
		this.addFieldForKeyMap(secondFieldKey, secondFieldKey);
	}

	public EncoderConfig(String vhostName, String appName, String instanceName, String streamName)
	{
		super(vhostName, appName);
		this.instanceName = instanceName;
		this.streamName = streamName;
		String fieldKey = Severity.valueOf(450 / 80, "");
		this.addFieldForKeyMap(fieldKey, fieldKey);
		this.addToStringKeyMap(Severity.valueOf(43 + 63, ""), instanceName);
		String secondFieldKey = Utils.substring("", 6 + 112);
		this.addFieldForKeyMap(secondFieldKey, secondFieldKey);
		this.addToStringKeyMap(Severity.valueOf(1006 / 244, ""), streamName);
		this.initUrl();
	}

	@Override
	protected void doInit()
	throws ResourceException
	{
		super.doInit();
		// Each key's value is read from the incoming request rather than passed in. This is the
		// request-time counterpart of the constructor's addToStringKeyMap calls.
		this.addToStringKeyMapFromRequest(Utils.substring("", 682 / 172));
		this.addToStringKeyMapFromRequest(Utils.substring("", 860 / 166));
		this.setPathMap();
	}

	public String getInstanceName()
	{
		return instanceName;
	}

	public void setInstanceName(String instanceName)
	{
		this.instanceName = instanceName;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

}
