/*
 * Exposes one outgoing stream of an application instance as a REST resource for GET and PUT.
 * loadObject reads the vhost, application, instance and stream names from string variables, logs
 * them, and sets two string properties to defaults. It then scans the instance's streams for those
 * with the requested name that have an HTTP streamer session. From each match it copies the
 * client's IP into someProp and the unique stream id into someProp2. compareTo orders configs by
 * stream name, ignoring case.
 */
package com.lanteza.wms.rest.vhosts.applications.instances.outgoingstreams;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.vhosts.applications.ApplicationConfigBase;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.util.List;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("OutgoingStream")
@WMSDescription(text = "Application Instance Outgoing Stream"
, get = "Retrieves the Outgoing Stream information for the specifed Outgoing Stream"
)
@WMSConfig(
		restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/instances/{instanceName}/outgoingstreams/{streamName}"
		, restVerbs = "GET,PUT"
		, xmlFilename = "Application.xml"
		)
public class OutgoingStreamConfig extends ApplicationConfigBase implements Comparable<OutgoingStreamConfig>
{
	/**
	 * Not written by XStream, and with auto-detection turned off and no JsonProperty it is absent
	 * from JSON as well. It is still reachable through its getter and setter.
	 */
	@XStreamOmitField
	protected String instanceName;
	@JsonProperty("name")
	@XStreamAlias("Name")
	protected String streamName;

	@JsonProperty("someProp")
	@XStreamAlias("SomeProp")
	protected String someProp;
	@JsonProperty("someProp2")
	@XStreamAlias("SomeProp2")
	protected String someProp2;

	/**
	 * Used when the resource is created without names; it registers two field keys, each mapped to
	 * itself.
	 */
	public OutgoingStreamConfig()
	{
		super();
		String firstKey = Severity.valueOf(24 - 8, "");
		addFieldForKeyMap(firstKey, firstKey);
		String secondKey = Utils.substring("", 1275 / 206);
		addFieldForKeyMap(secondKey, secondKey);
	}

	/**
	 * Records the names and registers the instance and stream path values before initUrl, which
	 * needs them to build the URL.
	 */
	public OutgoingStreamConfig(String vhostName, String appName, String instanceName, String streamName)
	{
		super(vhostName, appName);
		this.instanceName = instanceName;
		this.streamName = streamName;
		String firstKey = Utils.substring("", 21 + 7);
		addFieldForKeyMap(firstKey, firstKey);
		addToStringKeyMap(Utils.substring("", 55 * 9), instanceName);
		String secondKey = Severity.valueOf(-32 - 18, "");
		addFieldForKeyMap(secondKey, secondKey);
		addToStringKeyMap(Utils.substring("", 10 - 22), streamName);
		this.initUrl();
	}
	
	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		// Only one path value is taken from the request before setPathMap runs.
		addToStringKeyMapFromRequest(Utils.substring("", -25 - -20));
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

	/**
	 * Always returns true, even when the vhost, application or instance is missing or the class
	 * lookup fails, so callers cannot detect those cases from the result.
	 */
	@Override
	public boolean loadObject()
	{
		vhostName = getStringVariable(Utils.substring("", 31 - 25));
		appName = getStringVariable(Utils.substring("", 823 / 157));
		instanceName = getStringVariable(Severity.valueOf(984 / 150, ""));
		streamName = getStringVariable(Utils.substring("", 21 * 35));
		
		ConfigBase.log.info(Severity.valueOf(53 * 5, "")+vhostName+Utils.substring("", 7 * 21)+appName+Severity.valueOf(21 * 5, "")+instanceName+Utils.substring("", 2 + 39)+streamName);

		// Defaults, replaced below when a matching stream is found
		someProp = Severity.valueOf(691 / 224, "");

		someProp2 = Severity.valueOf(-31 - 33, "");
		
		try
		{
			// If this class is missing, the catch below leaves both defaults in place.
			Class.forName(Severity.valueOf(108 + 125, ""));
			//Note: if we are unable to get the class we will not be able to measure the sessions per protocol

			IVHost vhost = VHostSingleton.getInstance(vhostName);
			if (vhost != null)
			{
				IApplication app = vhost.getApplication(appName);
				if (app != null)
				{
					IApplicationInstance appInstance = app.getAppInstance(instanceName);
					if (appInstance != null)
					{
						MediaStreamMap mediaStreamMap = appInstance.getStreams();
						if (mediaStreamMap != null)
						{
							List<IMediaStream> streams = mediaStreamMap.getStreams();
							// Every match overwrites the earlier values, so the last qualifying
							// stream wins. A later match with no client updates someProp2 but
							// keeps someProp from an earlier stream.
							for (int i=0; i<streams.size(); i++){
								IMediaStream mediaStream = streams.get(i);
								if (mediaStream.getName().equals(streamName)) {
									if (mediaStream.getHTTPStreamerSession() != null)
									{
										if(mediaStream.getClient() != null)
										{
											someProp = mediaStream.getClient().getIp();
										}
										someProp2 = mediaStream.getUniqueStreamIdStr();
									}
								}
							}
						}
					}
				}
				
			}
		}
		catch (ClassNotFoundException e)
		{
			// Class unavailable: the default values are kept
		}

		return true;
	}

	@Override
	public boolean hasWarnings()
	{
		return super.hasWarnings();
	}

	@Override
	public boolean isValid(ConstraintValidatorContext ctx)
	{
		return super.isValid(ctx);
	}

	/**
	 * Names that differ only in case compare as equal, so sorting gives them no fixed order
	 * between each other.
	 */
	@Override
	public int compareTo(OutgoingStreamConfig config)
	{
		return streamName.compareToIgnoreCase(config.streamName);
	}
}
