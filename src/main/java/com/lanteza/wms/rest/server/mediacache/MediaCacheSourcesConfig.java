/*
 * Lists the media cache sources as name-and-link pairs and adds new ones by POST. loadObject
 * rebuilds the list from a freshly loaded MediaCacheConfig. post hands the request body to a new
 * MediaCacheSourceConfig, then copies that object's status, and any error it recorded, onto this
 * resource's response.
 */
package com.lanteza.wms.rest.server.mediacache;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.ShortObject;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;

import java.util.ArrayList;
import java.util.List;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.data.MediaType;
import org.restlet.representation.Representation;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("MediaCacheSources")
@WMSDescription(text = "MediaCache Sources", get = "Retrieves the list of MediaCache Sources", post = "Adds the specified MediaCache Source to the list")
@WMSConfig(restLocation = "/v2/servers/{serverName}/mediacache/sources", restVerbs = "GET,POST", xmlFilename = "MediaCache.xml")
public class MediaCacheSourcesConfig extends ConfigBase
{
	/**
	 * Serialized under the JSON key "sources". In XStream output each item is written as a Sources
	 * element with no enclosing list element.
	 */
	@JsonProperty("sources")
	@XStreamImplicit(itemFieldName = "Sources")
	private List<ShortObject> sources = new ArrayList<ShortObject>();

	public List<ShortObject> getSources()
	{
		return sources;
	}

	public void setSources(List<ShortObject> sources)
	{
		this.sources = sources;
	}

	@Override
	public boolean isValid(ConstraintValidatorContext context)
	{
		return super.isValid(context);
	}

	@Override
	public boolean hasWarnings()
	{
		return false;
	}

	@Override
	public boolean loadObject()
	{
		MediaCacheConfig mediaCacheConfig = new MediaCacheConfig();
		// The return value of this load is not checked, so loadObject reports true even when the
		// configuration did not load.
		mediaCacheConfig.loadObject();
		
		// Clearing first keeps repeated loads from adding duplicate entries.
		sources.clear();
		for ( MediaCacheSourceConfig sourceConfig : mediaCacheConfig.mediaCacheSources)
		{
			// Each link is this resource's URI plus a slash plus the source name; for example, a
			// source named "a" gets restURI + "/a".
			sources.add(new ShortObject(sourceConfig.name,restURI+"/"+sourceConfig.name));
		}
		return true;
	}
	
	@Override
	public Representation post(Representation entity) 
	{
		MediaCacheSourceConfig sourceConfig = new MediaCacheSourceConfig();
		// The source object handles the parsing and saving for the current request.
		Representation rep = sourceConfig.post(entity,getRequest());
		setStatus(sourceConfig.getStatus());
        // If the source object recorded an exception, its XML replaces the response body so the
        // caller sees the error details.
        if (sourceConfig.currentException != null)
        {
        	getResponse().setEntity(sourceConfig.currentException.getXML(), MediaType.APPLICATION_XML);
        }
        return rep;
	}

	public static MediaCacheSourcesConfig getObjectFromREST(WMSClientSecurity sec)
	{
		return (MediaCacheSourcesConfig)getObjectFromREST(getUrl(MediaCacheSourcesConfig.class), MediaCacheSourcesConfig.class, sec);
	}	

}
