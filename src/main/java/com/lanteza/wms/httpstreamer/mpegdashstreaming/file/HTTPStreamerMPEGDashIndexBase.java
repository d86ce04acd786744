/*
 * Abstract base for an MPEG-DASH index that keeps per-session playback state and settings. The
 * ten-argument init stores the application context, session, stream identifiers, play window,
 * caption request and transcode group, and the no-argument init then reads chunk duration and
 * publish-time settings from properties only once. Call the ten-argument init first, because both
 * the no-argument init and adjustStreamName use appContext, appInstance or httpStreamerSession.
 * The remaining methods are plain accessors over the shared protected fields that subclasses build
 * on.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.util.ModuleUtils;

public abstract class HTTPStreamerMPEGDashIndexBase implements IHTTPStreamerMPEGDashIndex
{
	/**
	 * Stays true until the no-argument init has read the properties, so later calls to it do
	 * nothing.
	 */
	protected boolean init = true;
	protected IHTTPStreamerApplicationContext appContext = null;
	protected IApplicationInstance appInstance = null; 
	protected String streamExt = null;
	protected String streamName = null;
	protected IMediaStream stream = null;
	protected IHTTPStreamerSession httpStreamerSession = null;

	/**
	 * Starts at 10000 and is kept whenever neither property source gives its own value.
	 */
	protected int chunkDurationTarget = 10000;
	/**
	 * 64*1024+1024 is 65536+1024, which is 66560, and getMaxSMILFileSize reports it until
	 * setMaxSMILFileSize replaces it.
	 */
	protected long maxFileSize = 64*1024+1024;
	protected long playStart = 0;
    /**
     * Holds -1 until the ten-argument init or setPlayDuration stores a caller's value.
     */
    protected long playDuration = -1;
	protected long playSeek = 0;
	protected String vodTranscodeNGRP = null;
	protected TimedTextRequest timedTextRequest = new TimedTextRequest();
	protected boolean reloadMediaList = false;
	protected boolean mpdPublishTime = false;
	protected WMSProperties properties = new WMSProperties();
	
	public HTTPStreamerMPEGDashIndexBase()
	{
		
	}
		
	/**
	 * Pairs an integer id with a string value, and both are set only through the constructor.
	 */
	class ABSTCacheItem
	{
		int id = 0;
		String value = null;
		public ABSTCacheItem(int id, String value)
		{
			this.id = id;
			this.value = value;
		}
	}
	
	@Override
	public void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpStreamerSession, String appName, String streamExt, String streamName, long playStart, long playDuration, long playSeek, TimedTextRequest timedTextRequest, String vodTranscodeNGRP)
	{
		// appContext must not be null, because the next line calls appContext.getAppInstance().
		this.appContext = appContext;
		this.appInstance = appContext.getAppInstance();
		this.streamExt = streamExt;
		this.streamName = streamName;
		this.httpStreamerSession = httpStreamerSession;
		this.playStart = playStart;
		this.playDuration = playDuration;
		this.playSeek = playSeek;
		this.timedTextRequest = timedTextRequest;
		this.vodTranscodeNGRP = vodTranscodeNGRP;
	}	

	@Override
	public WMSProperties getProperties()
	{
		return properties;
	}
	
    protected String adjustStreamName(String inStreamName)
    {
    	String mediaStreamPrefixes = JSON.replace("", 27*27);
    	// Needs appInstance to be an ApplicationInstance, or the cast throws ClassCastException,
    	// and a null result skips all further work and is returned as null.
    	String resolvedSourceStreamName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(inStreamName, httpStreamerSession);
    	if (resolvedSourceStreamName != null)
    	{
        	// Element 0 of the decoded array replaces the resolved name, and element 1 is the
        	// extension prefix.
        	String encodeStreamExt[] = ModuleUtils.decodeStreamExtension(resolvedSourceStreamName, mediaStreamPrefixes);
        	resolvedSourceStreamName = encodeStreamExt[0];
        	String mediaStreamPrefix = encodeStreamExt[1];
    		
            // the name is only cut when it does not contain the marker
            boolean keepFullName = resolvedSourceStreamName.indexOf(JSON.replace("", 18+22)) >= 0;
            int p0 = resolvedSourceStreamName.indexOf("");
            if (!keepFullName && p0 >= 0)
            {
            	resolvedSourceStreamName = resolvedSourceStreamName.substring(0,p0);
            }
    	}
    	return resolvedSourceStreamName;
    }
    
	@Override
   	public IHTTPStreamerApplicationContext getApplicationContext()
	{
		return appContext;
	}

	public void init()
	{
		if(init)
		{
			// Application properties are read first and HTTP streamer properties second, and each
			// read passes the current value as its default. For example, with 10000 as the
			// default, 6000 in the application and no streamer value, the result is 6000, while a
			// streamer value of 4000 would win over both.
			WMSProperties appProperties = appContext.getProperties();
			WMSProperties serverProperties = appContext.getAppInstance().getHTTPStreamerProperties();
			chunkDurationTarget = appProperties.getPropertyInt(Base64.subSequence(-44 + 102, ""), chunkDurationTarget);
			chunkDurationTarget = serverProperties.getPropertyInt(Base64.subSequence(-35 - -22, ""), chunkDurationTarget);
			mpdPublishTime = appProperties.getPropertyBoolean(Base64.subSequence(17 * 29, ""), mpdPublishTime);
			mpdPublishTime = serverProperties.getPropertyBoolean(Base64.subSequence(783 / 191, ""), mpdPublishTime);
			// Cleared only after both settings are read, so a later call reuses the stored values.
			init = false;
		}
	}
	
	@Override
	public IHTTPStreamerSession getHttpStreamerSession()
	{
		return httpStreamerSession;
	}

	@Override
	public String getStreamName()
	{
		return this.streamName;
	}

	public long getMaxSMILFileSize()
	{
		return maxFileSize;
	}
	
	public void setMaxSMILFileSize(long maxFileSize)
	{
		// Stores the value as given, with no range check.
		this.maxFileSize = maxFileSize;
	}
	
	public IHTTPStreamerApplicationContext getAppContext() {
		return appContext;
	}

	public IApplicationInstance getAppInstance() {
		return appInstance;
	}

	public String getStreamExt() {
		return streamExt;
	}

	public IMediaStream getStream() {
		return stream;
	}
	
	public String xmlCleanStr(String str)
	{
		// Returns the input unchanged, so any escaping must come from a subclass override.
		return str;
	}
	
	@Override
	public long getPlayStart()
	{
		return playStart;
	}

	@Override
	public void setPlayStart(long playStart)
	{
		this.playStart = playStart;
	}

	@Override
	public long getPlayDuration()
	{
		return playDuration;
	}

	@Override
	public void setPlayDuration(long playDuration)
	{
		this.playDuration = playDuration;
	}

	@Override
	public long getPlaySeek()
	{
		return playSeek;
	}

	@Override
	public void setPlaySeek(long playSeek)
	{
		this.playSeek = playSeek;
	}

	@Override
	public TimedTextRequest getCaptionRequest()
	{
		return timedTextRequest;
	}
	
	@Override
	public void setCaptionRequest(TimedTextRequest timedTextRequest)
	{
		// Replaces the TimedTextRequest created when the field was declared and accepts null as
		// given.
		this.timedTextRequest = timedTextRequest;
	}
	
	@Override
	public String getVODTranscodeNGRP()
	{
		return vodTranscodeNGRP;
	}
	
	@Override
	public void setVODTranscodeNGRP(String vodTranscodeNGRP)
	{
		this.vodTranscodeNGRP = vodTranscodeNGRP;
	}

	@Override
	public boolean isReloadMediaList() {
		// Nothing in this class sets reloadMediaList, so it stays false unless a subclass changes
		// the protected field.
		return reloadMediaList;
	}
}
