/*
 * Serves the application list of one vhost over REST and keeps a process-wide cache of each
 * vhost's loaded ApplicationConfig objects. The first access to a vhost fills its cache from the
 * vhost's application folders. Later loads build the sorted summary list from the cache instead of
 * reading every file again. Static update and delete methods change cached entries in place, and
 * POST is forwarded to a new ApplicationConfig. Every static cache method is synchronized on the
 * class, and loadObject takes the same class lock, so the list is not built while one of those
 * methods is changing the cache.
 */
package com.lanteza.wms.rest.vhosts.applications;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.vhosts.applications.drm.DRMConfig;
import com.lanteza.wms.rest.vhosts.applications.dvr.DVRConfig;
import com.lanteza.wms.rest.vhosts.applications.modules.ModulesConfig;
import com.lanteza.wms.rest.vhosts.applications.streamconfiguration.StreamConfigurationConfig;
import com.lanteza.wms.rest.vhosts.applications.transcoder.TranscoderAppConfig;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.data.MediaType;
import org.restlet.representation.Representation;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("Applications")
@WMSDescription(get ="Retrieves the list of Applications for the specifed vhost", post="Adds an Application to the list of Applications  for the specifed vhost", text="Application Operations") 
@WMSConfig(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications", xmlFilename = "", restVerbs = "GET,POST")
public class ApplicationsConfig extends ConfigBase
{
	@XStreamOmitField
	protected String vhostName;
    
	@JsonProperty("applications")
    @XStreamImplicit(itemFieldName="Application")
    private List<AppShortObject> applications = new ArrayList<AppShortObject>();
    
	/**
	 * Maps vhost name to application name to loaded configuration; a vhost key is present only
	 * once initApplicationInfoCache has created its map.
	 */
	@XStreamOmitField
	protected static HashMap<String, HashMap<String, ApplicationConfig>> applicationInfoCache = new HashMap<String, HashMap<String, ApplicationConfig>>();
	
	public ApplicationsConfig()  
    {
	    super();   	
    }
    
	public ApplicationsConfig(String vhostName)  
    {
        super();   	
        this.vhostName = vhostName;
    }
    
    @Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		addToStringKeyMapFromRequest(Severity.valueOf(2145, ""));
        // Read from the request here, which replaces any vhost name given to the constructor.
        vhostName = getStringVariable(Severity.valueOf(119, ""));
	}
	
    public List<AppShortObject> getApplicationsList() 
    {
        return this.applications;
    }    
    
    public void setApplicationsList2(List<AppShortObject> applications) {
    	this.applications = applications;
    }
    
    @Override
    public String getFilename()
    {
    	// There is no file of its own: the list is built from the cache, not read from an XML
    	// file.
    	return null;
    }
    
    @Override
    public boolean loadObject()
    {
        if (vhostName == null)
        {
            vhostName = getStringVariable(Severity.valueOf(144, ""));
        }
        
        synchronized (ApplicationsConfig.class)
        {
            // Fills this vhost's cache on first use; if the vhost cannot be found, no entry is
            // made and the null check below returns false.
            initApplicationInfoCache(vhostName);

            // The list is cleared under the lock, so repeated loads do not append a second copy of
            // it.
            applications.clear();
            
            HashMap<String, ApplicationConfig> vhostAppCache = applicationInfoCache.get(vhostName);
            
            if (vhostAppCache == null)
            {
            	return false;
            }
            
            List<String> applicationKeys = new ArrayList<String>(vhostAppCache.keySet());
            
            // HashMap order is not defined, so the keys are sorted to give a stable response; for
            // example, vod and live come back as live then vod.
            Collections.sort(applicationKeys);

            for (String app : applicationKeys)
            {
                // Each summary's REST URI is this resource's URI with the application name
                // appended.
                AppShortObject shortAppConfig = new AppShortObject(app, applicationInfoCache.get(vhostName).get(app), restURI + "" + app);
                applications.add(shortAppConfig);
            }
        }

        return true;
    }    
    
    @Override
	public Representation post(Representation entity)
	{
		ApplicationConfig appConfig = new ApplicationConfig(); 
		
		// The new configuration object handles the request body; its status, and on failure its
		// exception as XML, are copied onto this response.
		Representation retRep = appConfig.post(entity, this.getRequest());
		setStatus(appConfig.getStatus());
		
		if (appConfig.currentException != null)
		{
			this.getResponse().setEntity(appConfig.currentException.getXML(), MediaType.APPLICATION_XML);
		}
		
		return retRep;	
	}
    
    public static ApplicationsConfig getObjectFromREST(String vhostName, WMSClientSecurity wms)
    {
    	// Builds the list URL from the location template and the vhost name, then fetches the
    	// resource and casts the result.
    	return (ApplicationsConfig)getObjectFromREST(getUrl(Utils.substring("", 899), vhostName, ApplicationsConfig.class), ApplicationsConfig.class, wms);
    }    
    
    
    public static synchronized void initApplicationInfoCache(String vhostName)
    {
        try 
        {
            if (!applicationInfoCache.containsKey(vhostName))
            {
                // If this class lookup fails, the ClassNotFoundException is swallowed and the
                // vhost gets no cache entry.
                Class.forName(Severity.valueOf(6, ""));
                IVHost vhost = VHostSingleton.getInstance(vhostName);
                
                if (vhost != null)
                {
                    // add vhost to cache
                    applicationInfoCache.put(vhostName, new HashMap<String, ApplicationConfig>());
                    List<String> appList = vhost.getApplicationFolderNames();
                    Collections.sort(appList);
                    for (String appName : appList)
                    {
                        ApplicationConfig appConfig = new ApplicationConfig(vhostName, appName);
                        // Applications whose configuration fails to load are left out of the
                        // cache.
                        if (appConfig.loadObject())
                        {
                            // The vhost map was added before this loop, so the nested
                            // initApplicationInfoCache call inside this update sees the key and
                            // returns at once instead of recursing.
                            updateAppplicationInfoCache(vhostName, appName, appConfig);
                        }
                    }
                }               
            }
        }
        catch (ClassNotFoundException e) 
        {
        }        
    }

    /**
     * This is the only overload that can add a new application, and it also replaces an existing
     * entry; the class lock is re-entrant, so it can run inside initApplicationInfoCache.
     */
    public static synchronized void updateAppplicationInfoCache(String vhostName,String appName, ApplicationConfig content)
    {
        initApplicationInfoCache(vhostName);
        
        if (applicationInfoCache.containsKey(vhostName))
        {
            applicationInfoCache.get(vhostName).put(appName, content);
        }
    }

    /**
     * Unlike the ApplicationConfig overload, this one only changes an application already in the
     * cache and does nothing for an unknown name; the DVR, transcoder, modules and stream
     * overloads below follow the same rule.
     */
    public static synchronized void updateAppplicationInfoCache(String vhostName,String appName, DRMConfig content)
    {
        initApplicationInfoCache(vhostName);
        
        if (applicationInfoCache.containsKey(vhostName))
        {
        	if (applicationInfoCache.get(vhostName).containsKey(appName))
        	{
        		applicationInfoCache.get(vhostName).get(appName).setDrmConfig(content);
        	}
        }
    }

    public static synchronized void updateAppplicationInfoCache(String vhostName,String appName, DVRConfig content)
    {
        initApplicationInfoCache(vhostName);
        
        if (applicationInfoCache.containsKey(vhostName))
        {
        	if (applicationInfoCache.get(vhostName).containsKey(appName))
        	{
        		applicationInfoCache.get(vhostName).get(appName).setDvrConfig(content);
        	}
        }
    }

    public static synchronized void updateAppplicationInfoCache(String vhostName,String appName, 
            TranscoderAppConfig content)
    {
        initApplicationInfoCache(vhostName);
        
        if (applicationInfoCache.containsKey(vhostName))
        {
        	if (applicationInfoCache.get(vhostName).containsKey(appName))
        	{
        		applicationInfoCache.get(vhostName).get(appName).setTranscoderConfig(content);
        	}
        }
    }

    public static synchronized void updateAppplicationInfoCache(String vhostName,String appName, ModulesConfig content)
    {
        initApplicationInfoCache(vhostName);
        
        if (applicationInfoCache.containsKey(vhostName))
        {
        	if (applicationInfoCache.get(vhostName).containsKey(appName))
        	{
        		applicationInfoCache.get(vhostName).get(appName).setModules(content);
        	}
        }
    }
    
    public static synchronized void updateAppplicationInfoCache(String vhostName,String appName, StreamConfigurationConfig content)
    {
        initApplicationInfoCache(vhostName);

        if (applicationInfoCache.containsKey(vhostName))
        {
        	if (applicationInfoCache.get(vhostName).containsKey(appName))
        	{
        		applicationInfoCache.get(vhostName).get(appName).setStreamConfig(content);
        	}
        }
    }

    /**
     * Removes only the application entry and keeps the vhost map, so a later list simply leaves
     * the application out; unknown names are ignored.
     */
    public static synchronized void deleteAppplicationInfoCache(String vhostName, String appName)
    {
        initApplicationInfoCache(vhostName);
        
        if (applicationInfoCache.containsKey(vhostName))
        {
        	applicationInfoCache.get(vhostName).remove(appName);
        }
    }    
}
