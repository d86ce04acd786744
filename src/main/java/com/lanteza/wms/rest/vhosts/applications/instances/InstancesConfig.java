/*
 * Lists every instance of one application for the REST API. loadObject asks the live application
 * for its instance names, builds and loads an InstanceConfig for each, then sorts the list using
 * InstanceConfig.compareTo. getInstanceByName scans the loaded list, so it needs loadObject to
 * have run first.
 */
package com.lanteza.wms.rest.vhosts.applications.instances;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.vhosts.applications.ApplicationConfigBase;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("Instances")
@WMSDescription(text = "Application Instances", get = "Retrieves the list of Instances for the specified Application")
@WMSConfig(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/instances", restVerbs = "GET", xmlFilename = "")
public class InstancesConfig extends ApplicationConfigBase {

	/**
	 * Being implicit, each instance is written as a repeated element with no wrapping collection
	 * element.
	 */
	@JsonProperty ("instanceList")
	@XStreamImplicit(itemFieldName="InstanceList") 
	protected List<InstanceConfig> instanceList = null;

	public InstancesConfig()
	{
	}
	
	public InstancesConfig(String vhostName, String appName)
	{
		super(vhostName, appName);
	}

	public List<InstanceConfig> getInstanceList() {
		return instanceList;
	}

	/**
	 * Returns the first instance whose name matches, or null. Before loadObject the list is null
	 * and the loop throws a NullPointerException.
	 */
	public InstanceConfig getInstanceByName(String instanceName)
	{
		InstanceConfig instanceConf = null;
		
		for(InstanceConfig appInstance : instanceList)
		{
			if(appInstance.getInstanceName().equals(instanceName))
			{
				instanceConf = appInstance;
				break;
			}
		}
		return instanceConf;
	}
	
	/**
	 * Reads the names from the request's string variables and always starts from a new list. It
	 * returns true once the application is found, even if that application has no instances.
	 */
	public boolean loadObject() 
	{
		boolean loaded = false;
		
        vhostName = getStringVariable(Utils.substring("", 44));
        appName = getStringVariable(Severity.valueOf(3127, ""));
    	
        instanceList = new ArrayList<InstanceConfig>();
        try
		{
        	Class.forName(Utils.substring("", 8));
        	IVHost vhost = VHostSingleton.getInstance(vhostName);
        	if(vhost != null)
        	{
        		IApplication application = vhost.getApplication(appName);
        		if(application != null)
        		{
        			// The raw cast lets the instance names be iterated as strings.
        			for(String instanceName : (List<String>) (List) application.getAppInstanceNames())
        			{
        				InstanceConfig appInstance = new InstanceConfig(vhostName, appName, instanceName);
        				// The child's result is ignored, so an instance that fails to load is
        				// still listed, with the empty lists its loadObject created.
        				appInstance.loadObject();
        				instanceList.add(appInstance);
        			}
        			loaded = true;
        		}
        	}
		}
   		catch (ClassNotFoundException e)
		{
   			logException(Severity.valueOf(115, ""), e);
		}

        // The sort also runs on failure, when the list is empty.
        Collections.sort(instanceList);
        return loaded;
	}	
	
	/**
	 * Builds the URL from just the vhost and application parameters and returns the remote list
	 * fetched with the given security settings.
	 */
	public static InstancesConfig getObjectFromREST(String vhostName, String appName, WMSClientSecurity security) 
	{
		Map<String, String> param = new HashMap<String, String>();
		param.put(Severity.valueOf(6, ""), vhostName);
		param.put(Severity.valueOf(112, ""), appName);
		String url = getUrl(param, InstancesConfig.class);
		return (InstancesConfig) getObjectFromREST(url, InstancesConfig.class, security);
	}	
}
