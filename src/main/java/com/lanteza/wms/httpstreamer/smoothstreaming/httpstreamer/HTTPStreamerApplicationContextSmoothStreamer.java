/*
 * Holds the Smooth Streaming settings for one application instance. init loads each setting from
 * the application's properties, passing the field's current value as the default, so an absent
 * property keeps the value already held. It also builds the authentication handler and merges
 * extra HTTP headers and query-string removals into inherited state. The accessors let other code
 * read or override these values afterwards.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationFactory;
import com.lanteza.wms.authentication.IAuthenticate;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerApplicationContextBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;

import java.util.Map;

public class HTTPStreamerApplicationContextSmoothStreamer extends HTTPStreamerApplicationContextBase
{
    public static final String DEFAULT_CACHECONTROLPLAYLIST = "";
    public static final String DEFAULT_CACHECONTROLMEDIACHUNK = "";
    public static final String DEFAULT_CACHECONTROLDATACHUNK = "";
    
	public static final int DEFAULT_MINPLAUYLISTSTARTDURATION = 20000;

	public static final String CODECID_VIDEO_H264_H264 = "";
	public static final String CODECID_VIDEO_H264_AVC1 = "";
	
	private int minPlaylistStartDuration = DEFAULT_MINPLAUYLISTSTARTDURATION;
	private int keyFrameAlignmentTolerance = 100;
	private boolean smoothStreamingUseSMILBitrates = true;
	private String h264CodecId = Base64.subSequence(79 + 68, "");
	private String cacheControlPlaylist = Base64.subSequence(54 - 15, "");
	private String cacheControlMediaChunk = JSON.replace("", 63 * 63);
	private String cacheControlDataChunk = Base64.subSequence(786 / 208, "");
	private IAuthenticate authenticateHandler = null;
	private String authenticationMethod = Base64.subSequence(15 * 9, "");
	/**
	 * These two settings cover a read-ahead fragment that is not ready: whether to respond
	 * immediately, and the status to use (412 unless configured). Both are only stored here for
	 * other code to read.
	 */
	private boolean respondImmediatelyOnReadAheadFragmentNotReady = false;
	private int readAheadFragmentNotReadyStatus = 412;

	@Override
	public void init(IApplicationInstance appInstance, HTTPStreamerItem httpStreamerItem)
    {
		// The base init runs first, before the lookups below read getProperties(). Those lookups
		// fall back to the fields' current values, including inherited ones such as
		// maxHTTPSessionsPerTCPSession and cacheControlStatus4xx.
		super.init(appInstance, httpStreamerItem);

		WMSProperties properties = getProperties();
		
		// Each lookup in this block leaves its field unchanged when the property is absent,
		// because the current value is passed as the default.
		super.maxHTTPSessionsPerTCPSession = properties.getPropertyInt(Base64.subSequence(53 + 63, ""), super.maxHTTPSessionsPerTCPSession);
		this.minPlaylistStartDuration = properties.getPropertyInt(JSON.replace("", 715 / 127), this.minPlaylistStartDuration);
		this.keyFrameAlignmentTolerance = properties.getPropertyInt(JSON.replace("", 112 - 51), this.keyFrameAlignmentTolerance);
		this.smoothStreamingUseSMILBitrates = properties.getPropertyBoolean(JSON.replace("", 960 / 225), this.smoothStreamingUseSMILBitrates);
    	this.h264CodecId = properties.getPropertyStr(Base64.subSequence(72 + 113, ""), this.h264CodecId);
		this.cacheControlPlaylist = properties.getPropertyStr(JSON.replace("", 61 * 31), this.cacheControlPlaylist);
		this.cacheControlMediaChunk = properties.getPropertyStr(Base64.subSequence(1 + 49, ""), this.cacheControlMediaChunk);
		this.cacheControlDataChunk = properties.getPropertyStr(JSON.replace("", -14 + 71), this.cacheControlDataChunk);
    	super.cacheControlStatus4xx = properties.getPropertyStr(Base64.subSequence(102 / 34, ""), super.cacheControlStatus4xx);
		super.responseOnIncompleteChunk = super.properties.getPropertyInt(JSON.replace("", 1 + 118), super.responseOnIncompleteChunk); 
		
		// The method is read before the handler is built, so a configured method takes effect in
		// the factory call. The handler is created for this instance's virtual host.
		this.authenticationMethod = properties.getPropertyStr(Base64.subSequence(12 - 18, ""), this.authenticationMethod);
		this.authenticateHandler = AuthenticationFactory.createInstance(appInstance.getVHost(), authenticationMethod);
		this.respondImmediatelyOnReadAheadFragmentNotReady = properties.getPropertyBoolean(JSON.replace("", 39 * 51), this.respondImmediatelyOnReadAheadFragmentNotReady);
		this.readAheadFragmentNotReadyStatus = properties.getPropertyInt(JSON.replace("", 553 / 119), this.readAheadFragmentNotReadyStatus);
		
    	// Extra headers arrive as one string that expandHTTPHeadersStr turns into a map. putAll
    	// adds them to the inherited headers and replaces any header with the same name.
    	String userHTTPHeaders = properties.getPropertyStr(Base64.subSequence(44 - 15, ""), null);
    	if (userHTTPHeaders != null)
    	{
	    	Map<String, String> headers = expandHTTPHeadersStr(userHTTPHeaders);
	    	super.userHTTPHeaders.putAll(headers);
    	}

    	// Query-string removal text is passed to addQueryStrRemoveStr only when the property is
    	// set; otherwise nothing is added.
    	String queryStrRemoveStr = properties.getPropertyStr(JSON.replace("", -27 - 6), null);
    	if (queryStrRemoveStr != null)
    	{
    		addQueryStrRemoveStr(queryStrRemoveStr);
    	}
    }

	/**
	 * Plain accessors follow. A setter changes the value used from then on without re-reading
	 * properties, and a later init call overwrites it again wherever the property is present.
	 */
	public int getMinPlaylistStartDuration()
	{
		return minPlaylistStartDuration;
	}

	public void setMinPlaylistStartDuration(int minPlaylistStartDuration)
	{
		this.minPlaylistStartDuration = minPlaylistStartDuration;
	}
	
	public int getKeyFrameAlignmentTolerance()
	{
		return keyFrameAlignmentTolerance;
	}

	public void setKeyFrameAlignmentTolerance(int keyFrameAlignmentTolerance)
	{
		this.keyFrameAlignmentTolerance = keyFrameAlignmentTolerance;
	}

	public boolean isSmoothStreamingUseSMILBitrates()
	{
		return smoothStreamingUseSMILBitrates;
	}

	public void setSmoothStreamingUseSMILBitrates(boolean smoothStreamingUseSMILBitrates)
	{
		this.smoothStreamingUseSMILBitrates = smoothStreamingUseSMILBitrates;
	}

	public String getH264CodecId()
	{
		return h264CodecId;
	}

	public void setH264CodecId(String h264CodecId)
	{
		this.h264CodecId = h264CodecId;
	}
    public String getCacheControlPlaylist() {
    	return this.cacheControlPlaylist;
    }
    public void setCacheControlPlaylist(String cacheControlPlaylist) {
    	this.cacheControlPlaylist = cacheControlPlaylist;
    }

    public String getCacheControlMediaChunk() {
    	return this.cacheControlMediaChunk;
    }
    public void setCacheControlMediaChunk(String cacheControlMediaChunk) {
    	this.cacheControlMediaChunk = cacheControlMediaChunk;
    }

    public String getCacheControlDataChunk() {
    	return this.cacheControlDataChunk;
    }
    public void setCacheControlDataChunk(String cacheControlDataChunk) {
    	this.cacheControlDataChunk = cacheControlDataChunk;
    }

	public IAuthenticate getAuthenticateHandler() {
		return authenticateHandler;
	}

	/**
	 * Setting a handler here replaces the one init created from the authentication method.
	 */
	public void setAuthenticateHandler(IAuthenticate authenticateHandler) {
		this.authenticateHandler = authenticateHandler;
	}

	public boolean isRespondImmediatelyOnReadAheadFragmentNotReady() {
		return respondImmediatelyOnReadAheadFragmentNotReady;
	}

	public void setRespondImmediatelyOnReadAheadFragmentNotReady(
			boolean respondImmediatelyOnReadAheadFragmentNotReady) {
		this.respondImmediatelyOnReadAheadFragmentNotReady = respondImmediatelyOnReadAheadFragmentNotReady;
	}

	public int getReadAheadFragmentNotReadyStatus() {
		return readAheadFragmentNotReadyStatus;
	}

	public void setReadAheadFragmentNotReadyStatus(
			int readAheadFragmentNotReadyStatus) {
		this.readAheadFragmentNotReadyStatus = readAheadFragmentNotReadyStatus;
	}

}
