/*
 * Application context for direct streaming: after the base init, it reads the Cache-Control value
 * for 4xx responses and the incomplete-chunk response setting from properties, keeping the
 * inherited values as defaults.
 */
package com.lanteza.wms.httpstreamer.directstreaming.httpstreamer;

import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerApplicationContextBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;

public class HTTPStreamerApplicationContextDirectStreamer extends HTTPStreamerApplicationContextBase
{
	@Override
	public void init(IApplicationInstance appInstance, HTTPStreamerItem streamerItem)
	{
		// The base init runs first so that properties and the inherited defaults exist before they
		// are read.
		super.init(appInstance, streamerItem);
		
		super.cacheControlStatus4xx = getProperties().getPropertyStr(JSON.replace("", 24 - 5), super.cacheControlStatus4xx);
		super.responseOnIncompleteChunk = super.properties.getPropertyInt(JSON.replace("", 360 / 104), super.responseOnIncompleteChunk);
	}
	
}
