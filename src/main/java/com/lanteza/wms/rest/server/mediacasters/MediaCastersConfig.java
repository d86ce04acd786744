/*
 * Loads every MediaCaster entry under /Root/MediaCasters of MediaCasters.xml into one list, using
 * each entry's Name as the mediacastername key. After loading, the list is sorted by name through
 * MediaCasterConfig.compareTo.
 */
package com.lanteza.wms.rest.server.mediacasters;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSXMLList;

import java.util.Collections;
import java.util.List;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("MediaCasters")
@WMSDescription(text="Server MediaCasters", get="Retrieves the list of MediaCasters")
@WMSConfig(xmlFilename="MediaCasters.xml", restLocation="/v2/servers/{serverName}/mediacasters", restVerbs="GET")
public class MediaCastersConfig extends ConfigBase
{
    /**
     * Has no initial value, so the field and getMediaCastersList are null until something assigns
     * the list.
     */
    @JsonProperty("mediaCasters")
    @XStreamImplicit(itemFieldName="MediaCaster")
    @WMSXMLList(xpath = "/Root/MediaCasters", keyxpath = "/MediaCaster/Name", keyName="mediacastername")
    protected List<MediaCasterConfig> mediaCastersList;

    public MediaCastersConfig()
    {
        this.useLocalResourceIfAvailable = true;
    }
    
    public List<MediaCasterConfig> getMediaCastersList()
    {
        return this.mediaCastersList;
    }
    
    /**
     * The MediaCaster list always exists
     * 
     * @return	boolean	always true
     */
    @Override
    protected boolean exists()
    {
        return true;
    }
    
    /**
     * Load all MediaCasters in MediaCasters.xml, sorted by name
     * 
     * @return	boolean	If MediaCasters.xml load all properly
     */
    @Override
    public boolean loadObject()
    {
         boolean result = super.loadObject();
         // Sorts only when a list is present and ignores case, so Shoutcast, rtp becomes rtp,
         // Shoutcast. The method returns the inherited load's result, which the sort does not
         // affect.
         if(mediaCastersList!=null)
         {
              Collections.sort(mediaCastersList);
         }
         return result;
    }
    
    public static MediaCastersConfig getObjectFromREST(WMSClientSecurity clientSecurity)
    {
    	 // Builds the URL from this class alone, since the list route has no per-caster part.
    	 return (MediaCastersConfig) getObjectFromREST(getUrl(MediaCastersConfig.class), MediaCastersConfig.class, clientSecurity);
    }
}
