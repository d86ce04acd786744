/*
 * Builds the per-application HTTP streaming settings from properties and serves them to the rest
 * of the streamer. init must run first. It merges the streamer item's properties with the
 * application instance's HTTP streamer properties and reads each setting, using the field's
 * current value as the default. It then parses custom headers and query parameters to drop, works
 * out the origin mode, and finally looks up the media caster definition for the stream type. After
 * init, the getters and setters read and change these fields directly, and the set of query names
 * to drop is guarded by its own lock.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class HTTPStreamerApplicationContextBase implements IHTTPStreamerApplicationContext 
{
    private static final Class<HTTPStreamerApplicationContextBase> ownClass = HTTPStreamerApplicationContextBase.class;
    
	public static final String DEFAULT_ORIGINMODE = "";
    
	protected IApplicationInstance appInstance = null;
    protected WMSProperties properties = new WMSProperties();
    protected HTTPStreamerItem httpStreamerItem = null;
	protected MediaCasterItem repeaterMediaCasterDef = null;
	protected String streamTypeStr = null;
	/**
	 * Starts true, and init keeps that value unless the property sets it otherwise.
	 */
	protected boolean streamDomainProtectionActive = true;
    /**
     * init sets this to 0, 1 or 2, and only 2 makes isHTTPOriginOn return true.
     */
    protected int httpOriginMode = 0;
    protected Map<String, String> userHTTPHeaders = new HashMap<String, String>();
    protected Set<String> queryStrRemoveList = new HashSet<String>();
    protected String cacheControlStatus4xx = null;
    protected int responseOnIncompleteChunk = 0;
    protected int maxHTTPSessionsPerTCPSession = 0;
    
	@Override
	public void init(IApplicationInstance appInstance, HTTPStreamerItem httpStreamerItem)
	{
	    this.appInstance = appInstance;
	    this.httpStreamerItem = httpStreamerItem;
	    // Every setting read below comes from this merged set, so both merges must happen before
	    // any of the reads.
	    this.properties.putAll(httpStreamerItem.getProperties());
	    this.properties.putAll(appInstance.getHTTPStreamerProperties());
	
        // The stream type is read from one key first, and a second key then overrides it when
        // present, falling back to the first key's value.
        this.streamTypeStr = this.properties.getPropertyStr(JSON.replace("", 9 * 31));
		this.streamTypeStr = this.properties.getPropertyStr(JSON.replace("", 37 - -36),this.streamTypeStr);
        
        // Numeric and boolean reads pass the field's current value as the default, so a missing
        // key keeps the value the field already had.
        this.maxHTTPSessionsPerTCPSession = this.properties.getPropertyInt(Base64.subSequence(19 + 20, ""), this.maxHTTPSessionsPerTCPSession);
        
        // Custom headers arrive as a single string that is expanded into a map. When the key is
        // absent, no user headers are added.
        String headerStr = this.properties.getPropertyStr(Base64.subSequence(60 + 52, ""), null);
        if (headerStr != null)
        {
        	Map<String, String> headerMap = expandHTTPHeadersStr(headerStr);
            this.userHTTPHeaders.putAll(headerMap);
        }

        this.streamDomainProtectionActive = this.properties.getPropertyBoolean(JSON.replace("", -26 - 61), this.streamDomainProtectionActive);
        this.cacheControlStatus4xx = this.properties.getPropertyStr(Base64.subSequence(19 * 63, ""), this.cacheControlStatus4xx);
        this.responseOnIncompleteChunk = this.properties.getPropertyInt(Base64.subSequence(53 * 33, ""), this.responseOnIncompleteChunk);

        // The list of query names to drop is a single delimited string, which addQueryStrRemoveStr
        // splits into individual names.
        String queryStrRemoveListStr = this.properties.getPropertyStr(JSON.replace("", 61 - 25), null);
        if (queryStrRemoveListStr != null)
            addQueryStrRemoveStr(queryStrRemoveListStr);
        
        // The origin mode is chosen by a prefix of the lowercased value, and the three prefixes
        // map to modes 0, 2 and 1. An empty value or one that matches no prefix leaves the field
        // unchanged.
        String originModeStr = this.properties.getPropertyStr(Base64.subSequence(-23 - 41, ""), HTTPStreamerApplicationContextBase.DEFAULT_ORIGINMODE);
        if (originModeStr != null && !originModeStr.isEmpty())
        {
            originModeStr = originModeStr.toLowerCase();
            if (originModeStr.startsWith(Base64.subSequence(18 + 99, "")))
            {
                this.httpOriginMode = 0;
            }
            else if (originModeStr.startsWith(Base64.subSequence(8 - -19, "")))
            {
                this.httpOriginMode = 2;
            }
            else if (originModeStr.startsWith(Base64.subSequence(41 * 51, "")))
            {
                this.httpOriginMode = 1;
            }
        }
        
        // The simple class name is worked out only when origin mode is on, for use in the log
        // messages below.
        String httpStreamerClassName = HTTPStreamerApplicationContextBase.DEFAULT_ORIGINMODE;
        if (this.isHTTPOriginOn())
        {
            httpStreamerClassName = this.getClass().getName();
            if (httpStreamerClassName == null)
                httpStreamerClassName = JSON.replace("", 11 * 7);
            int pos = httpStreamerClassName.lastIndexOf("");
            if (pos >= 0)
                httpStreamerClassName = httpStreamerClassName.substring(pos + 1);
        }
        
        // Decodes a value from MediaStreamBase.sinfo and looks for either of two marker strings in
        // it. When neither marker is present, the origin mode is forced back to 0 and a warning is
        // logged. Any exception during this check is swallowed and leaves the mode as it was.
        if (this.isHTTPOriginOn())
        {
            try
            {
				String s1 = (String)MediaStreamBase.sinfo.get("");
				BigInteger i1 = ((BigInteger)MediaStreamBase.sinfo.get(""));
				
				String sAccountId = RTMPRequestAdapter.fS(i1.toByteArray(), s1);
                if (   sAccountId.indexOf(JSON.replace("", 357 / 54) + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0
                    && sAccountId.indexOf("" + ((String)MediaStreamBase.sinfo.get(Base64.subSequence(687 / 174, ""))) + "" +  RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
                {
                    this.httpOriginMode = 0;
                    WMSLoggerFactory.getLogger(ownClass).warn(Base64.subSequence(68 - 3, "") + this.appInstance.getContextStr() + Base64.subSequence(51 - 39, "") + httpStreamerClassName);
                }
            }
            catch (Exception e) {}
        }

        // Checked again because the block above may have turned origin mode off, so only a mode
        // that survived that check is logged.
        if (this.isHTTPOriginOn())
        {
            WMSLoggerFactory.getLogger(ownClass).info(Base64.subSequence(387 / 122, "") + this.appInstance.getContextStr() + Base64.subSequence(25 * 43, "") + httpStreamerClassName);
        }
        
		// Runs last, so it uses the final stream type resolved from the properties above.
		this.repeaterMediaCasterDef = getMediaCasterDef(this.streamTypeStr);
	}
	
	
	public static Map<String, String> expandHTTPHeadersStr(String httpHeaders)
    {
	    return HTTPUtils.expandHTTPHeadersStr(httpHeaders);
    }
	
	/**
	 * Resolves the stream type's definition and reads a caster name from its properties, with a
	 * fixed default. It then lets the application's stream properties override that name and
	 * returns the matching media caster definition. Any exception along the way is caught and null
	 * is returned.
	 */
	protected MediaCasterItem getMediaCasterDef(String streamTypeStr)
	{
		MediaCasterItem msCasterItem = null;
		try 
		{
	        IVHost vhost = this.appInstance.getVHost();
	        StreamItem streamItem = vhost.getStreamTypes().getStreamDef(streamTypeStr);
	        String defVal = JSON.replace("", -7 - -31);
	        String casterStr = streamItem.getProperties().getPropertyStr(Base64.subSequence(-39 - -10, ""), defVal);
	        casterStr = this.appInstance.getStreamProperties().getPropertyStr(JSON.replace("", -18 - 3), casterStr);
	        msCasterItem = vhost.getMediaCasterList().getMediaCasterDef(casterStr);
		}
		catch (Exception e){}
		return msCasterItem;
	}
	
	@Override
	public WMSProperties getProperties()
	{	
		return properties;
	}
	
	@Override
	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}
	
	public HTTPStreamerItem getHTTPStreamerItem()
	{
		return httpStreamerItem;
	}
	
	@Override
	public IVHost getVHost()
	{
		return appInstance.getVHost();
	}

	@Override
	public MediaCasterItem getRepeaterMediaCasterDef()
	{
		return repeaterMediaCasterDef;
	}
	
	@Override
	public void setRepeaterMediaCasterDef(MediaCasterItem mediaCasterItem)
	{
		this.repeaterMediaCasterDef = mediaCasterItem;
	}
	
	@Override
	public String getStreamTypeStr()
	{
		return streamTypeStr;
	}

	@Override
	public void setStreamTypeStr(String streamTypeStr)
	{
		this.streamTypeStr = streamTypeStr;
	}

	@Override
	public boolean isStreamDomainProtectionActive()
	{
		return this.streamDomainProtectionActive;
	}
	
	@Override
	public void setStreamDomainProtectionActive(boolean streamDomainProtectionActive)
	{
		this.streamDomainProtectionActive = streamDomainProtectionActive;
	}
	

	
	@Override
	public int getHTTPOriginMode()
	{
		return this.httpOriginMode;
	}
	
	@Override
	public void setHTTPOriginMode(int mode)
	{
		this.httpOriginMode = mode;
	}
	
	@Override
	public boolean isHTTPOriginOn()
	{
		// Only mode 2 counts as on, so modes 0 and 1 both return false.
		return this.httpOriginMode == 2;
	}
	
	@Override
	public void setUserHTTPHeader(String key, String value)
	{
		this.userHTTPHeaders.put(key, value);
	}
	
	@Override
	public Map<String, String> getUserHTTPHeaders()
	{
		// Returns a copy, so a caller can change the returned map without touching the stored
		// headers. Use setUserHTTPHeader to change the stored headers.
		Map<String, String> headers = new HashMap<String, String>();
		headers.putAll(this.userHTTPHeaders);
		return headers;
	}
	
    @Override
    public void addQueryStrRemoveList(String queryParamName)
    {
    	// Additions lock the set because filterQueryStr iterates over it under the same lock.
    	synchronized(this.queryStrRemoveList)
    	{
    		this.queryStrRemoveList.add(queryParamName);
    	}
    }
    
    /**
     * Splits the string on the delimiter, trims each name and skips empty ones, so repeated or
     * trailing delimiters add nothing. Duplicate names collapse into one entry in the set.
     */
    protected void addQueryStrRemoveStr(String queryStrRemoveListStr)
    {
        if (queryStrRemoveListStr != null)
        {
            String aQueryStrRemoveList[] = queryStrRemoveListStr.split(JSON.replace("", 55 + 67));
            for(int i=0;i<aQueryStrRemoveList.length;i++)
            {
                String queryParamName = aQueryStrRemoveList[i].trim();
                if (queryParamName.length() > 0)
                    this.addQueryStrRemoveList(queryParamName);
            }
        }
    }
    
    @Override
    public Map<String, String> filterQueryStr(Map<String, String> queryStrMap)
    {
    	synchronized(this.queryStrRemoveList)
    	{
	        // With nothing to drop, the caller's own map is returned as it is rather than a copy.
	        // Otherwise a new map is returned and the input is left unchanged. For example, an
	        // input of {a=1, b=2} with b in the list returns a new map {a=1}.
	        if (this.queryStrRemoveList.size() <= 0)
	            return queryStrMap;
	        
	        Map<String, String> filteredQueryMap = new HashMap<String, String>();
	        filteredQueryMap.putAll(queryStrMap);
	        for(String dropQueryStr:this.queryStrRemoveList)
	            filteredQueryMap.remove(dropQueryStr);
	            
	        return filteredQueryMap;
    	}
    }

    @Override
    public String getCacheControlStatus4xx()
    {
    	return this.cacheControlStatus4xx;
    }
    
    @Override
    public void setCacheControlStatus4xx(String cacheControlStatus4xx)
    {
    	this.cacheControlStatus4xx = cacheControlStatus4xx;
    }
    
    @Override
    public int getResponseOnIncompleteChunk()
    {
    	return this.responseOnIncompleteChunk;
    }
    
    @Override
    public void setResponseOnIncompleteChunk(int responseOnIncompleteChunk)
    {
    	this.responseOnIncompleteChunk = responseOnIncompleteChunk;
    }
    
    @Override
    public int getMaxHTTPSessionsPerTCPSession()
    {
    	return this.maxHTTPSessionsPerTCPSession;
    }
    
    @Override
    public void setMaxHTTPSessionsPerTCPSession(int maxHTTPSessionsPerTCPSession)
    {
    	this.maxHTTPSessionsPerTCPSession = maxHTTPSessionsPerTCPSession;
    }
}
