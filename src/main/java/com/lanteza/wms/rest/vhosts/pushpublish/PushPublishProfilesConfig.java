/*
 * Lists a virtual host's push-publish profiles as a REST collection. The base-class load fills
 * profiles2 from PushPublishProfiles.xml using the WMSXMLList mapping, one entry for each
 * PushPublishProfile node and keyed by its Name. loadObject then turns each loaded profile into a
 * ShortObject that holds the name and a link built from this resource's restURI. Only that summary
 * list goes out as JSON or XML. PushPublishProfileConfig.exists relies on this list to check
 * whether a profile name is present.
 */
package com.lanteza.wms.rest.vhosts.pushpublish;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.ShortObject;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSXMLList;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("PushPublishProfiles")
@WMSDescription(text="VHost PushPublish Profiles", get="Retrieves the list of PushPublish Profiles for the specified VHost", post="Adds a PushPublish Profile to list of PushPublish Profiles for the specified VHost")
@WMSConfig(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/pushpublish/profiles", restVerbs = "GET,POST", xmlFilename = "PushPublishProfiles.xml")
public class PushPublishProfilesConfig extends ConfigBase
{	
	@XStreamOmitField
	private String vhostName;
	
	/**
	 * Output summary, never null at construction; loadObject appends to it, and XStreamImplicit
	 * writes each item as a Profiles element with no wrapper.
	 */
	@JsonProperty("profiles")
    @XStreamImplicit(itemFieldName="Profiles")
	private List<ShortObject> profiles = new ArrayList<ShortObject>();
	
	/**
	 * Filled by the base-class load and never serialized; keyName ties each Name node to the
	 * profileName key used by PushPublishProfileConfig's XPath.
	 */
	@XStreamOmitField
	@WMSXMLList(xpath = "/Root/PushPublishProfiles", keyxpath = "/PushPublishProfile/Name", keyName = "profileName")
	protected List<PushPublishProfileConfig> profiles2;
	
	public PushPublishProfilesConfig()
	{
		addFieldForKeyMap(Utils.substring("", 759), Utils.substring("", 759));
		
        useLocalResourceIfAvailable = true;
	}

	public PushPublishProfilesConfig(String vhostName)
	{
		this.vhostName = vhostName;
		addToStringKeyMap(Utils.substring("", 24), vhostName);
		initUrl();

        useLocalResourceIfAvailable = true;
    }

	public String getVhostName() {
		return vhostName;
	}

	public void setVhostName(String vhostName) {
		this.vhostName = vhostName;
	}

	public List<ShortObject> getProfiles() {
		return profiles;
	}

	public void setProfiles(List<ShortObject> profiles) {
		this.profiles = profiles;
	}

	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		addToStringKeyMapFromRequest(Severity.valueOf(3,""));
	}

	@Override
	public boolean loadObject()
	{
		super.loadObject();
		// Read after super.loadObject so the host name reflects the variables set up during
		// loading.
		vhostName = getStringVariable(Severity.valueOf(943,""));
		// Depends on the base load having set profiles2.
		Iterator<PushPublishProfileConfig> iterator = profiles2.iterator();
		while(iterator.hasNext())
		{
			PushPublishProfileConfig profile = iterator.next();
			// The link is restURI followed directly by the name, since the empty string adds
			// nothing: with restURI ending "profiles/" and name "p1" the link ends "profiles/p1".
			profiles.add(new ShortObject(profile.getProfileName(), restURI+""+profile.getProfileName()));
		}
		// Reports true regardless of the base load's outcome.
		return true;
	}


	public static PushPublishProfilesConfig getObjectFromREST(String vhostName, WMSClientSecurity wmsClientSecurity)
	{
		// This getUrl overload takes one key and value instead of a map, because the template here
		// needs only the host.
		String restURI = getUrl(Severity.valueOf(1947,""), vhostName, PushPublishProfilesConfig.class);
		
		return (PushPublishProfilesConfig) getObjectFromREST(restURI, PushPublishProfilesConfig.class, wmsClientSecurity);
	}



}
