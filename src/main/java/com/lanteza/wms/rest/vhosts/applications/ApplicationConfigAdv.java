package com.lanteza.wms.rest.vhosts.applications;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;

import java.util.ArrayList;
import java.util.HashMap;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;

/** The advanced settings (the Properties of each section) of an application's Application.xml. */
@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("ApplicationConfigAdv")
@WMSDescription(
	text="Application Advanced",
	get="Retrieves the advanced configuration for the specified Application",
	put="Updates the advanced configuration for the specified Application"
)
@WMSConfig(
	restLocation="/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/adv",
	restVerbs="GET,PUT",
	xmlFilename = "Application.xml"
)
public class ApplicationConfigAdv extends ApplicationConfigAdvBase
{
	public static final String[] SECTIONS = { "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "" };

	public ApplicationConfigAdv()
	{
		super();
	}

	public ApplicationConfigAdv(String vhostName, String appName)
	{
		super(vhostName, appName);
	}

	@Override
	protected void subConstructor(boolean isNew)
	{
		super.subConstructor(isNew);
		// A new list on each call, so calling again does not stack paths; one path per SECTIONS
		// entry, in order.
		pathsForUndocumentedProperties = new ArrayList<String>();
		for (String section : SECTIONS)
			pathsForUndocumentedProperties.add(section.equals("") ? "" : "" + section);
	}

	/**
	 * Same as the overload below with no sub-resource.
	 */
	public static ApplicationConfigAdv getObjectFromREST(String vhostName, String appName, WMSClientSecurity security)
	{
		return getObjectFromREST(vhostName, appName, "", security);
	}

	/**
	 * A null or empty subResource leaves the base URL unchanged; otherwise it is appended to it.
	 */
	public static ApplicationConfigAdv getObjectFromREST(String vhostName, String appName, String subResource, WMSClientSecurity security)
	{
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("", vhostName);
		params.put("", appName);
		String url = getUrl(params, ApplicationConfigAdv.class);
		if (subResource != null && !subResource.isEmpty())
			url += "" + subResource;

		return (ApplicationConfigAdv)getObjectFromREST(url, ApplicationConfigAdv.class, security);
	}
}
