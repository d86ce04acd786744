/*
 * Lists the media cache stores of a server as name-and-link pairs and lets a new store be added to
 * that list. loadObject rebuilds the list from a newly loaded MediaCacheConfig. post hands the
 * request body to a new MediaCacheStoreConfig, then copies its status and any recorded error onto
 * this resource's response.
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
@XStreamAlias("MediaCacheStores")
@WMSDescription(text="Server MediaCache Stores", get="Retrieves the list of MediaCache Stores", post = "Adds the specified MediaCache Store to the list")
@WMSConfig(xmlFilename="MediaCache.xml", restLocation="/v2/servers/{serverName}/mediacache/stores", restVerbs="GET,POST")
public class MediaCacheStoresConfig extends ConfigBase
{
    @JsonProperty("stores")
    @XStreamImplicit(itemFieldName="Stores")
    private List<ShortObject> stores = new ArrayList<ShortObject>();
    public List<ShortObject> getStores()
    {
        return stores;
    }
    public void setStores(List<ShortObject> stores)
    {
        this.stores = stores;
    }
    

    /**
    * JSR 303 validator
    *
    * @return boolean the result of the validation
    */
    @Override
    public boolean isValid(ConstraintValidatorContext validatorContext)
    {
        return super.isValid(validatorContext);
    }

     @Override
     public boolean hasWarnings()
     {
         // The store list never reports warnings.
         return false;
     }
     
     @Override
     public boolean loadObject()
     {
          MediaCacheConfig mediaCacheConfig = new MediaCacheConfig();
          mediaCacheConfig.loadObject();
          // Cleared first so that loading twice does not duplicate entries.
          stores.clear();
          for(MediaCacheStoreConfig mediaCacheStore : mediaCacheConfig.mediaCacheStores)
          {
               // Each link is restURI plus a slash and the store name; for example, a restURI
               // ending in /stores and a store named default give /stores/default.
               stores.add(new ShortObject(mediaCacheStore.getName(), restURI+"/"+mediaCacheStore.getName()));
          }
          // Returns true whatever the media cache load reported.
          return true;
     }

     @Override
     public Representation post(Representation entity)
     {
          MediaCacheStoreConfig mediaCacheStoreConfig = new MediaCacheStoreConfig();
          Representation result = mediaCacheStoreConfig.post(entity, getRequest());
          setStatus(mediaCacheStoreConfig.getStatus());
          // When the store resource recorded an exception, its XML becomes this response's entity
          // so the client sees the error detail; the representation from the delegate is still
          // returned as is.
          if(((ConfigBase) mediaCacheStoreConfig).currentException!=null)
          {
               getResponse().setEntity(((ConfigBase) mediaCacheStoreConfig).currentException.getXML(), MediaType.APPLICATION_XML);
          }
          return result;
     }

     public static MediaCacheStoresConfig getObjectFromREST(WMSClientSecurity clientSecurity)
     {
    	 return (MediaCacheStoresConfig) getObjectFromREST(getUrl(MediaCacheStoresConfig.class), MediaCacheStoresConfig.class, clientSecurity);
     }
     
}
