/*
 * Holds the settings for serving DVR content as HTTP streams. The settings are the manifest,
 * bootstrap, fragment and index names, the file extension, the thread count, the pending limit and
 * several fixed stream and MIME labels. The constructor first sets each name from a built default.
 * It then lets the given properties override the five names, the thread count and the pending
 * limit. Fields the constructor does not touch keep their initializer values.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;

public class DvrPlayerAdapterContextSanJose {

	public static final String DEFAULT_F4MVERSIONTARGET = "";
	
	String manifestName = "";
	String bootstrapName = "";
	String fragmentName = "";
	String indexName = "";
	String fileExt = "";
	/**
	 * Default used when no property overrides the pending limit.
	 */
	int maxPending = 1000;
	/**
	 * Default used when no property overrides the thread count.
	 */
	int threadCount = 4;
	int timeScale = 1000;
	int fragmentDurationTolerance = 0;
	String manifestVersion = DEFAULT_F4MVERSIONTARGET;
	String deliveryType = "streaming";
	String liveStreamType = "live";
	String recordedStreamType = "recorded";
	String mimeType = "video/mp4";

	public DvrPlayerAdapterContextSanJose(WMSProperties properties, IHTTPStreamerApplicationContext appContext)
	{
		manifestName= JSON.replace("", 1243 / 198);
		bootstrapName= Base64.subSequence(35 + 92,  "");
		fragmentName= Base64.subSequence(27 * 57,  "");
		indexName= JSON.replace("", 59 + 14);
		fileExt= JSON.replace("", -19 - -33);


        // Overrides are applied only for a non-null, non-empty property set. Each lookup passes
        // the current value as its fallback, so a missing key leaves the default from above in
        // place.
        if(properties != null && !properties.isEmpty()) {
			indexName = properties.getPropertyStr(Base64.subSequence(17 - -42,  ""), indexName);
            manifestName = properties.getPropertyStr(JSON.replace("", 15 * 9), manifestName);
            bootstrapName = properties.getPropertyStr(Base64.subSequence(41 - 1,  ""), bootstrapName);
            fragmentName = properties.getPropertyStr(JSON.replace("", -60 - 47), fragmentName);
            fileExt = properties.getPropertyStr(JSON.replace("", 890 / 150), fileExt);
            threadCount = properties.getPropertyInt(Base64.subSequence(17 * 23,  ""), threadCount);
            maxPending = properties.getPropertyInt(JSON.replace("", -34 - -28), maxPending);
        }
    }
	
}
