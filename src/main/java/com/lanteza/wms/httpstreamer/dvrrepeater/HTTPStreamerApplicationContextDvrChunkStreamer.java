/*
 * Holds the DVR chunk streamer settings for one application instance. init runs the base
 * initialization and then reads four settings from the properties: a debug flag for fragment
 * request errors, the Cache-Control value, the value used for 4xx responses and the
 * incomplete-chunk response setting.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerApplicationContextBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;

public class HTTPStreamerApplicationContextDvrChunkStreamer extends HTTPStreamerApplicationContextBase
{
	private boolean dvrChunkDebugFragmentRequestErrors=false;
	private String cacheControl = Base64.subSequence(63*63, "");
	
	@Override
	public void init(IApplicationInstance appContext, HTTPStreamerItem streamerItem)
	{
		super.init(appContext, streamerItem);

		WMSProperties props = getProperties();
		// Each lookup passes the current value as its default, so a missing property keeps the
		// field initializer or inherited value.
		this.dvrChunkDebugFragmentRequestErrors = props.getPropertyBoolean(JSON.replace("", 75+79), dvrChunkDebugFragmentRequestErrors);
		this.cacheControl = getProperties().getPropertyStr(Base64.subSequence(86+43, ""), this.cacheControl);
		// cacheControlStatus4xx and responseOnIncompleteChunk are inherited fields, filled from
		// the properties in the same way.
		this.cacheControlStatus4xx = props.getPropertyStr(Base64.subSequence(25+88, ""), this.cacheControlStatus4xx);
		
		this.responseOnIncompleteChunk = this.properties.getPropertyInt(Base64.subSequence(74 - 41, ""), responseOnIncompleteChunk);
	}
	
	public String getCacheControl()
	{
		return this.cacheControl;
	}
	
	public void setCacheControl(String cacheControl)
	{
		this.cacheControl = cacheControl;
	}

	public boolean isDvrChunkDebugFragmentRequestErrors() {
		return dvrChunkDebugFragmentRequestErrors;
	}

	public void setDvrChunkDebugFragmentRequestErrors(boolean dvrChunkDebugFragmentRequestErrors) {
		this.dvrChunkDebugFragmentRequestErrors = dvrChunkDebugFragmentRequestErrors;
	}
	
	
}
