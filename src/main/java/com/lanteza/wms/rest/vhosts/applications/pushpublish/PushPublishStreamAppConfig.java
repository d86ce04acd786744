/*
 * Serves one push-publish source stream of an application, adding the application name to the
 * vhost-level stream config. Its storage location is the application's push-publish map path,
 * obtained through PushPublishAppConfig.getPushPublishMapPath and expanded with the vhost and
 * application variables; getFilename returns that same path. exists loads the application's stream
 * list and looks for an entry whose id matches this stream's name. getDeclaredFields reports the
 * superclass's fields in place of this class's own.
 */
package com.lanteza.wms.rest.vhosts.applications.pushpublish;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.ShortObject;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.vhosts.VHostsConfig;
import com.lanteza.wms.rest.vhosts.pushpublish.PushPublishStreamConfig;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("PushPublishStream")
@WMSDescription(text="Application PushPublish Stream", get="Retrieves the specified PushPublish Stream configuration", put="Updates the specified PushPublish Stream configuration", post="Adds the specified PushPublish Stream configuration", delete="Deletes the specified PushPublish Stream configuration")
@WMSConfig(restLocation="/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/pushpublish/sourcestreams/{sourceStreamName}", restVerbs="GET,PUT,POST,DELETE", xmlFilename="")
public class PushPublishStreamAppConfig extends PushPublishStreamConfig
{
	
	
	@XStreamOmitField
	protected String appName;

	/**
	 * PushPublishStreamsAppConfig.post uses this constructor. It registers no application name;
	 * doInit later takes it from the request.
	 */
	public PushPublishStreamAppConfig()
	{
		super();		
	}
	
	public PushPublishStreamAppConfig(String vhostName, String appName, String sourceStreamName)
	{
		super(vhostName, sourceStreamName);
		this.appName = appName;
		// The application name goes into the string-key map before initUrl builds the URL.
		addToStringKeyMap(Severity.valueOf(-8 - 7, ""), appName);
		initUrl();		
		String fieldKey = Utils.substring("", 59 - 33);
		addFieldForKeyMap(fieldKey,fieldKey);
	}
	
	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		addToStringKeyMapFromRequest(Severity.valueOf(3 * 37, ""));
		String fieldKey = Severity.valueOf(84 - 6, "");
		addFieldForKeyMap(fieldKey,fieldKey);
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
	protected String getBaseDir()
	{
		// The fields are overwritten from the string variables on every call, and the map path is
		// looked up each time, because this class holds no cached path.
		vhostName = getStringVariable(Utils.substring("", 36 + 12));
		appName = getStringVariable(Severity.valueOf(47 * 15, ""));
		String pushPublishMapPath = PushPublishAppConfig.getPushPublishMapPath(vhostName, appName);
		Map<String, String> variables = new HashMap<String, String>();
		variables.put(Utils.substring("", 799 / 142), vhostName);
		variables.put(Severity.valueOf(13 + 15, ""), VHostsConfig.getVHostDir(vhostName));
		variables.put(Utils.substring("", 41 * 9), appName);
		return SystemUtils.expandEnvironmentVariables(pushPublishMapPath,variables);
	}
	
	@Override
	public String getFilename()
	{
		// The file name is the expanded map path itself.
		return getBaseDir();
	}
	
	@Override
	protected Field[] getDeclaredFields()
	{
		Field[] fieldAry = null;
		try
		{
			// For an instance of this class, getSuperclass is PushPublishStreamConfig, so appName,
			// which is declared here, is not among the returned fields.
			List<Field> fieldList = new ArrayList<Field>( Arrays.asList( this.getClass().getSuperclass().getDeclaredFields() ) );

			fieldAry = fieldList.toArray(new Field[fieldList.size()]);
		}
		catch(Exception e)
		{
			// On failure a warning is logged with the query, and null is returned.
			ConfigBase.logWarn(Utils.substring("", -42 - -3)+getQuery(), e);
		}
		
		return fieldAry;
	}

	@Override
	protected boolean exists()
	{
		boolean hasFile = false;
		
		// Only appName is refreshed from the string variables; vhostName is used as currently
		// held.
		appName = getStringVariable(Severity.valueOf(-30 - -12, ""));
		PushPublishStreamsAppConfig streamsAppConfig = new PushPublishStreamsAppConfig(vhostName, appName);
		// If the stream list fails to load, the result is false.
		hasFile = streamsAppConfig.loadObject();
		if(hasFile)
		{
			hasFile = false;
			if(streamsAppConfig.getSourceStreams() != null)
			{
				for(ShortObject sourceStream : streamsAppConfig.getSourceStreams())
				{
					// The loop scans every entry and ORs the matches, so with ids a and b and a
					// name of b the result becomes false, then true; each id must be non-null.
					hasFile |= sourceStream.getId().equals(sourceStreamName);
				}
			}
		}
		return hasFile;
	}

	public static PushPublishStreamAppConfig getObjectFromREST(String vhostName, String appName,String sourceStreamName, WMSClientSecurity clientSecurity)
	{
		HashMap<String, String> stringVariables = new HashMap<String, String>();
		stringVariables.put(Severity.valueOf(30 - -35, ""), vhostName);
		stringVariables.put(Utils.substring("", 9 * 31), appName);
		stringVariables.put(Severity.valueOf(-41 - 4, ""), sourceStreamName);
		// getUrl fills the three variables into the annotated restLocation.
		return (PushPublishStreamAppConfig)getObjectFromREST(getUrl(stringVariables, PushPublishStreamAppConfig.class), PushPublishStreamAppConfig.class, clientSecurity);
	}

}
