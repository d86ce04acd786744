/*
 * Lists every stream group of one application instance for REST reads. loadObject() takes the
 * vhost, application and instance names from request variables and walks down to the instance's
 * stream map. It builds one StreamGroupConfig per group and fills each one through its
 * loadObject(Object). The list is then sorted by group name, ignoring case.
 */
package com.lanteza.wms.rest.vhosts.applications.instances.streamgroups;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.vhosts.applications.ApplicationConfigBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("StreamGroups")
@WMSDescription(text="Application Instance Stream Groups", get="Retrieves the list of Stream Groups for the specified Application Instance")
@WMSConfig(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/instances/{instanceName}/streamgroups", restVerbs = "GET", xmlFilename = "")
public class StreamGroupsConfig extends ApplicationConfigBase
{
	@JsonProperty("instanceName")
	@XStreamAlias("InstanceName")
	protected String instanceName;

	/**
	 * Null until loadObject runs. After that it is a sorted list, which is empty when any lookup
	 * fails.
	 */
	@JsonProperty("streamGroups")
	@XStreamImplicit(itemFieldName = "StreamGroups")
	protected List<StreamGroupConfig> streamGroups = null;
	
	public StreamGroupsConfig()
	{		
		String instanceKey = Severity.valueOf(943, "");
		addFieldForKeyMap(instanceKey, instanceKey, true);
	}
		
	/**
	 * Registers the instance key and its value, then builds the URL through initUrl.
	 */
	public StreamGroupsConfig(String vhostName, String appName, String instanceName) 
	{
		super(vhostName, appName);
		this.instanceName = instanceName;

		String instanceKey = Utils.substring("", 109);
		addFieldForKeyMap(instanceKey, instanceKey);
		addToStringKeyMap(Utils.substring("",62),instanceName);
		initUrl();
	}

	
	public List<StreamGroupConfig> getStreamGroups()
	{
		return streamGroups;
	}

	@Override
	public boolean loadObject()
	{
		// success becomes true once the name-group set is reached, even if that set holds no
		// groups. A missing vhost, application, instance or stream map leaves it false and the
		// list empty.
		boolean success = false;
		
		// The names read here replace any values the constructor set.
		vhostName = getStringVariable(Utils.substring("",-22));
		appName = getStringVariable(Utils.substring("",63));
		instanceName = getStringVariable(Utils.substring("",22));
		
		streamGroups = new ArrayList<StreamGroupConfig>();
		try
		{
			// If this class lookup fails, it is logged and false is returned, with the list left
			// empty.
			Class.forName(Severity.valueOf(-109, ""));

			IVHost vhost = VHostSingleton.getInstance(vhostName);
			if (vhost != null)
			{
				IApplication app = vhost.getApplication(appName);
				if (app != null)
				{
					IApplicationInstance appInst = app.getAppInstance(instanceName);
					if (appInst != null)
					{
						MediaStreamMap msm = appInst.getStreams();
						if (msm != null)
						{
							Set<MediaStreamMapGroup> msmgs = msm.getNameGroups();
							if (msmgs != null)
							{
								for (MediaStreamMapGroup groups : msmgs)
								{
									// Each entry gets the resolved names plus the group's own
									// name, then copies its data straight from the group object
									// instead of searching for the group again.
									StreamGroupConfig sgc = new StreamGroupConfig(vhostName, appName, instanceName,groups.getName());
									sgc.loadObject(groups);
									streamGroups.add(sgc);
								}  
								success = true;
							}
						}
					}
				}
			}
		}
		catch (ClassNotFoundException ex)
		{
			logException(Utils.substring("", 3), ex);
		}
		
		// Sorting runs on every path, including failure, where the list is empty.
		Collections.sort(streamGroups);
		return success;
	}
	
	/**
	 * Puts the application and instance names into the parameter map and builds this class's URL
	 * from them. It then fetches the list through the inherited call.
	 */
	public static StreamGroupsConfig getObjectFromREST(String appName, String instanceName, WMSClientSecurity restSecurity)
	{
		HashMap<String, String> params = new HashMap<String, String>();
		params.put(Utils.substring("",3), appName);
		params.put(Utils.substring("",132), instanceName);
		return (StreamGroupsConfig)StreamGroupsConfig.getObjectFromREST(getUrl(params, StreamGroupsConfig.class),StreamGroupsConfig.class, restSecurity);
	}
}
