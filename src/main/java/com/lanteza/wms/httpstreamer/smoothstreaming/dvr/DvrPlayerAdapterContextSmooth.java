/*
 * Holds tuning values for a smooth-streaming DVR player adapter: a chunk count limit, a chunk
 * step, six boolean options and an H.264 codec id. The constructor first takes the codec id from a
 * HTTPStreamerApplicationContextSmoothStreamer context, then lets properties override each value.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerApplicationContextSmoothStreamer;

public class DvrPlayerAdapterContextSmooth
{
	int maxChunks = 2;
	int chunkStep = 1;
	boolean enableOptionC = true;
	boolean enableOptionD = true;
    boolean enableOptionE = true;
    boolean enableOptionF = true;
    boolean enableOptionG = true;
    boolean enableOptionH = false;
    String h264CodecId = Base64.subSequence(110 + 100, "");
		
	public DvrPlayerAdapterContextSmooth(WMSProperties props, IHTTPStreamerApplicationContext appContext)
	{
		// Any other context type leaves the field initializer's codec id in place.
		if (appContext instanceof HTTPStreamerApplicationContextSmoothStreamer)
		{
			HTTPStreamerApplicationContextSmoothStreamer appContextRemote = (HTTPStreamerApplicationContextSmoothStreamer)appContext;
			h264CodecId = appContextRemote.getH264CodecId();
		}
		
		// With null or empty props, every field keeps its initializer value and the codec id taken
		// from the context.
		if (props == null || props.isEmpty())
			return;
		
		// Each lookup passes the current value as the fallback.
		enableOptionC = props.getPropertyBoolean(JSON.replace("", 43 * 11), enableOptionC);
		enableOptionD = props.getPropertyBoolean(Base64.subSequence(46 - 37, ""), enableOptionD);
        enableOptionE = props.getPropertyBoolean(Base64.subSequence(19 * 33, ""), enableOptionE);
        enableOptionF = props.getPropertyBoolean(JSON.replace("", -50 - 11), enableOptionF);
        enableOptionG = props.getPropertyBoolean(JSON.replace("", 51 - -36), enableOptionG);
		maxChunks = props.getPropertyInt(Base64.subSequence(64 + 55, ""), maxChunks);
		chunkStep = props.getPropertyInt(Base64.subSequence(57 - 42, ""), chunkStep);
		
        enableOptionH = props.getPropertyBoolean(Base64.subSequence(27 * 53, ""), enableOptionH);
        
        // Read last, so a configured codec id wins over the one from the application context.
        h264CodecId = props.getPropertyStr(JSON.replace("", 53 + 123), h264CodecId);
	}
}
