/*
 * Lists a server's virtual hosts over REST and keeps a static map from each vhost name to its
 * config directory, read from the VHosts XML file. loadObject builds one short entry per mapped
 * name by loading that vhost's full config. initVHostDirs fills the map lazily by parsing the file
 * into VHostInVHosts items. getVHostDir reloads the map whenever a name is missing, so a vhost
 * added to the file is found on the next lookup.
 */
package com.lanteza.wms.rest.vhosts;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSXMLList;
import com.lanteza.wms.rest.WMSXMLVariable;
import com.lanteza.wms.rest.vhosts.applications.ApplicationsConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonAutoDetect(JsonMethod.NONE)
@WMSDescription(text = "VHost Operations", get = "Retrieves the list of VHosts")

@WMSConfig(restLocation="/v2/servers/{serverName}/vhosts"
		, restVerbs="GET"
		, xmlFilename="VHosts.xml"
)

@XStreamAlias("VHosts")
public class VHostsConfig extends ConfigBase 
{
	
	/**
	 * Serialized to JSON as "vhosts"; in XML each entry is written as a bare Vhost element with no
	 * wrapping list element.
	 */
	@JsonProperty("vhosts")
	@XStreamImplicit(itemFieldName="Vhost")
	private List<VHostShortObject> vhostShortObjects = new ArrayList<VHostShortObject>();

	public List<VHostShortObject> getVhosts2() {
		return vhostShortObjects;
	}

	public void setVhosts2(List<VHostShortObject> vhostShortObjects) {
		this.vhostShortObjects = vhostShortObjects;
	}

	public VHostsConfig() 
	{
		super();
	}

	/**
	 * Filled from the file's VHost elements, keyed by each Name, and omitted from XStream output.
	 */
	@XStreamOmitField
	@WMSXMLList(xpath="/Root/VHosts", keyxpath="/VHost/Name", keyName = "vhostName")
	protected List<VHostInVHosts> vHostInVHosts;

    /**
     * Shared by all instances and replaced whole rather than edited, so readers see either the old
     * map or a complete new one.
     */
    @XStreamOmitField
    private static volatile HashMap<String, String> vHostDirs = null;
    
	public boolean loadObject()
	{
		super.loadObject();

		boolean bResult = true;
		// Cleared first so that calling loadObject again does not duplicate entries.
		vhostShortObjects.clear();
		
		if (vHostDirs == null)
			initVHostDirs();
		
		for(String vhostName : vHostDirs.keySet())
		{
			VHostConfig vhost = new VHostConfig(vhostName);
			vhost.setUser(restletUser);
			
			// A vhost whose config fails to load is left out of the list and does not change the
			// result, which stays true.
			if (vhost.loadObject())
			{
				// For example, a restURI ending "/vhosts" and the name "vh1" give a link ending
				// "/vhosts/vh1".
				vhostShortObjects.add(new VHostShortObject(vhostName,  vhost.getTestPlayerIPAddress(), vhost.getTestPlayerPort(), vhost.getTestPlayerSSLEnable(), restURI + "/" + vhostName));
			}
		}

		return bResult;
	}
	
	/**
	 * Fills a local map and assigns it only at the end, so a half-built map is never visible.
	 */
	private static void initVHostDirs()
	{
		HashMap<String, String> dirs = new HashMap<String, String>();

		VHostsConfig vHostsConfig = new VHostsConfig();
		vHostsConfig.loadObjectFromFile(vHostsConfig.getFilename());
		if (vHostsConfig.vHostInVHosts != null)
		{
			for(VHostInVHosts vHostConfig : vHostsConfig.vHostInVHosts)
			{
				String configDir = SystemUtils.expandEnvironmentVariables(vHostConfig.configDir);
				dirs.put(vHostConfig.name, configDir);
			}
		}
		vHostDirs = dirs;
	}
	
	public static String getVHostDir(String vhostName)
	{
		// An unknown name forces a full reread of the file each time before null is returned.
		if (vHostDirs == null || !vHostDirs.containsKey(vhostName))
			initVHostDirs();
		
		String vhostDir = null;
		if (vHostDirs.containsKey(vhostName))
			vhostDir = vHostDirs.get(vhostName);
		
		return vhostDir;
	}

	
	public static VHostsConfig getObjectFromREST(WMSClientSecurity restletUser)
	{
		return (VHostsConfig) getObjectFromREST(getUrl(VHostsConfig.class), VHostsConfig.class, restletUser);
	}
	
	public static void initApplicationInfoCache()
	{
		VHostsConfig vHostsConfig = new VHostsConfig();
		vHostsConfig.loadObject();

		// Relies on loadObject above having initialized vHostDirs.
		for(String vhostName : vHostDirs.keySet())
		{
			ApplicationsConfig.initApplicationInfoCache(vhostName);
		}
	}

	@JsonAutoDetect(JsonMethod.NONE)
	@WMSConfig(restLocation="", restVerbs="", xmlFilename="VHosts.xml")
	public static class VHostInVHosts extends ConfigBase
	{
		@JsonProperty("name")
		@XStreamAlias("Name")
		@WMSXMLVariable(xpath="/Root/VHosts/VHost[Name='{vhostName}']/Name/text()")
		public String name;

		@JsonProperty("configDir")
		@XStreamAlias("ConfigDir")
		@WMSXMLVariable(xpath="/Root/VHosts/VHost[Name='{vhostName}']/ConfigDir/text()")
		public String configDir;

		@JsonProperty("connectionLimit")
		@XStreamAlias("ConnectionLimit")
		@WMSXMLVariable(xpath="/Root/VHosts/VHost[Name='{vhostName}']/ConnectionLimit/text()")
		public int connectionLimit;
		
		public VHostInVHosts()
		{
			super();
		}

		/**
		 * Stores the name in the inherited key map, since the field xpaths select VHost elements
		 * through a {vhostName} placeholder.
		 */
		public VHostInVHosts(String vhostName)
		{
			super();
			addToStringKeyMap(Severity.valueOf(17 + 39, "nquhhS\u007fr%"), vhostName);
		}
	}

}
