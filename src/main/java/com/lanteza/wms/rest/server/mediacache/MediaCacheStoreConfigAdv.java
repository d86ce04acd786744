/*
 * Holds the advanced settings of one named media cache store: two folder counts, a file count and
 * a write-rate fill frequency. Each setting is read through an XPath into MediaCache.xml in which
 * {storeName} selects the store element. The named constructor and doInit register the store name
 * as a lookup key, one from the argument and the other from the incoming request. The static
 * getObjectFromREST methods build the store URL and fetch an instance through the inherited REST
 * client.
 */
package com.lanteza.wms.rest.server.mediacache;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBaseAdv;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSXMLAdvSetting;
import com.lanteza.wms.rest.WMSXMLVariable;

import java.util.ArrayList;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("MediaCacheStoreAdv")
@WMSDescription(text="Server MediaCache Store, advanced settings", get="Retrieves the specified advanced MediaCache Store configuration", put="Updates the specified advanced MediaCache Store configuration", post="Adds the specified advanced MediaCache Store configuration")
@WMSConfig(xmlFilename="MediaCache.xml", restLocation="/v2/servers/{serverName}/mediacache/stores/{storeName}/adv", restVerbs="GET,PUT,POST")
public class MediaCacheStoreConfigAdv extends ConfigBaseAdv
{

    /**
     * Name of the store these settings belong to; it is left out of XStream output and fills the
     * {storeName} placeholder in the XPaths below.
     */
    @XStreamOmitField
    protected String storeName;

    /**
     * The four settings are left out of XStream output and are carried instead as advanced
     * settings of section MediaCacheStore; an int or long that is never set stays 0.
     */
    @XStreamOmitField
    @WMSXMLVariable(xpath = "/Root/MediaCacheStores/MediaCacheStore[Name='{storeName}']/Level1FolderCount/text()")
    @WMSXMLAdvSetting(sectionName = "MediaCacheStore", name = "level1FolderCount")
    protected int level1FolderCount;
    
    @XStreamOmitField
    @WMSXMLVariable(xpath = "/Root/MediaCacheStores/MediaCacheStore[Name='{storeName}']/Level2FolderCount/text()")
    @WMSXMLAdvSetting(sectionName = "MediaCacheStore", name = "level2FolderCount")
    protected int level2FolderCount;
    
    @XStreamOmitField
    @WMSXMLVariable(xpath = "/Root/MediaCacheStores/MediaCacheStore[Name='{storeName}']/FileCount/text()")
    @WMSXMLAdvSetting(sectionName = "MediaCacheStore", name = "fileCount")
    protected int fileCount;
    
    @XStreamOmitField
    @WMSXMLVariable(xpath = "/Root/MediaCacheStores/MediaCacheStore[Name='{storeName}']/WriteRateFillFrequency/text()")
    @WMSXMLAdvSetting(sectionName = "MediaCacheStore", name = "writeRateFillFrequency")
    protected long writeRateFillFrequency;

    public MediaCacheStoreConfigAdv()
    {
    }

    public MediaCacheStoreConfigAdv(String storeName)
    {
        // The key field and the store-name entry are added to the key maps before initUrl is
        // called, so the name is already registered when the URL is set up.
        this.storeName = storeName;
        String tmpKey=Severity.valueOf(86 + 1, "");
        addFieldForKeyMap(tmpKey, tmpKey);
        addToStringKeyMap(Severity.valueOf(26 + 65, ""), storeName);
        initUrl();
    }

    @Override
    protected void doInit() throws ResourceException
    {
        // Runs the inherited initialisation first, then adds a key map entry whose value comes
        // from the request rather than from a constructor argument.
        super.doInit();
        addToStringKeyMapFromRequest(Utils.substring("",168/41));
    }

    public String getStoreName()
    {
        return this.storeName;
    }
    
    public void setStoreName(String storeName)
    {
        this.storeName = storeName;
    }

    public int getLevel1FolderCount() {
        return this.level1FolderCount;
    }

    public void setLevel1FolderCount(int paramInt) {
        this.level1FolderCount = paramInt;
    }

    public int getLevel2FolderCount() {
        return this.level2FolderCount;
    }

    public void setLevel2FolderCount(int paramInt) {
        this.level2FolderCount = paramInt;
    }

    public int getFileCount() {
        return this.fileCount;
    }

    public void setFileCount(int paramInt) {
        this.fileCount = paramInt;
    }

    public long getWriteRateFillFrequency() {
        return this.writeRateFillFrequency;
    }

    public void setWriteRateFillFrequency(long paramLong) {
        this.writeRateFillFrequency = paramLong;
    }

    @Override
    protected void subConstructor(boolean skip)
    {
        // Keeps the base setup, then replaces the undocumented-property path list with a new list
        // holding a single path, so nothing the superclass put there remains.
        super.subConstructor(skip);
        pathsForUndocumentedProperties = new ArrayList<String>();
        pathsForUndocumentedProperties.add(Severity.valueOf(539/104, ""));
    }

    /**
    * JSR 303 validator
    *
    * @return boolean the result of the validation
    */
    @Override
    public boolean isValid(ConstraintValidatorContext validatorContext)
    {
        // Adds no checks of its own; the outcome is whatever ConfigBaseAdv decides.
        return super.isValid(validatorContext);
    }

    @Override
    public boolean hasWarnings()
    {
        // Warnings likewise come only from ConfigBaseAdv.
        return super.hasWarnings();
    }

    @Override
    protected ConfigBaseAdv getDefaultConfigBaseAdv()
    {
        // The default object is a new instance under a fixed store name, so all four of its
        // settings are 0.
        return new MediaCacheStoreConfigAdv(Severity.valueOf(9+61, ""));
    }

    public static MediaCacheStoreConfigAdv getObjectFromREST(String storeName, WMSClientSecurity clientSecurity)
    {
        return (MediaCacheStoreConfigAdv) getObjectFromREST(getUrl(Utils.substring("",65+46), storeName, MediaCacheStoreConfigAdv.class), MediaCacheStoreConfigAdv.class, clientSecurity);
    }
    
    public static MediaCacheStoreConfigAdv getObjectFromREST(String storeName, String suffix, WMSClientSecurity clientSecurity)
    {
        String url = getUrl(Utils.substring("",78+54), storeName, MediaCacheStoreConfigAdv.class);
        // A null or empty suffix leaves the URL untouched; any other suffix is appended as is,
        // with no separator added, so it must carry its own slash or query mark.
        if(suffix!=null && !suffix.isEmpty())	url+="" + suffix;
        return (MediaCacheStoreConfigAdv) getObjectFromREST(url, MediaCacheStoreConfigAdv.class, clientSecurity);
   }

}
