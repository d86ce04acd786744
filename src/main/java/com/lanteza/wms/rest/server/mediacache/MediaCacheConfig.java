package com.lanteza.wms.rest.server.mediacache;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSXMLList;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;

/** The whole MediaCache.xml: its stores and its sources. */
@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("MediaCache")
@WMSConfig(xmlFilename="MediaCache.xml", restLocation="", restVerbs="GET")
public class MediaCacheConfig extends ConfigBase
{
	/**
	 * Lists start empty so the getters never return null. Each store is keyed by its Name element
	 * under "storeName", each source under "sourceName".
	 */
	@JsonProperty("mediaCacheStores")
	@XStreamImplicit(itemFieldName="MediaCacheStore")
	@WMSXMLList(xpath = "/Root/MediaCacheStores", keyxpath = "/MediaCacheStore/Name", keyName = "storeName")
	protected List<MediaCacheStoreConfig> mediaCacheStores = new ArrayList<MediaCacheStoreConfig>();

	@JsonProperty("mediaCacheSources")
	@XStreamImplicit(itemFieldName="MediaCacheSource")
	@WMSXMLList(xpath = "/Root/MediaCacheSources", keyxpath = "/MediaCacheSource/Name", keyName = "sourceName")
	protected List<MediaCacheSourceConfig> mediaCacheSources = new ArrayList<MediaCacheSourceConfig>();

	public MediaCacheConfig()
	{
		super();
	}

	public List<MediaCacheStoreConfig> getMediaCacheStores()
	{
		return mediaCacheStores;
	}

	public List<MediaCacheSourceConfig> getMediaCacheSources()
	{
		return mediaCacheSources;
	}

	/**
	 * Always true, so this config is treated as present whether or not its file is on disk.
	 */
	@Override
	protected boolean exists()
	{
		return true;
	}
}
