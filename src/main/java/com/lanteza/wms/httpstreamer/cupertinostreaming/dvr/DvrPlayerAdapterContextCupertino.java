/*
 * Holds Cupertino DVR options for playlist type, gzip, caching, counter reset and end-tag
 * placement. Each starts at its field default, and the constructor overrides it from the given
 * properties when they exist.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;

public class DvrPlayerAdapterContextCupertino
{
	public boolean forceLivePlaylist = false;
	public boolean forceNonLivePlaylist = false;
	public boolean useGzip = true;
	public int gzipThreshold = 4000;
	/**
	 * DvrCupertinoTSPacketizer reads this flag: when it is true, the packetizer counters are reset
	 * before each chunk-kind-1 header.
	 */
	public boolean onChunkStartResetCounter = true;
	public boolean allowCaching = false;
	public boolean putEndTagBeforeChunks = false;

	public DvrPlayerAdapterContextCupertino(WMSProperties props, IHTTPStreamerApplicationContext appCtx)
	{
		// Null or empty properties keep every default. Each read below passes the current value as
		// its fallback, so an absent key also keeps the default.
		if(props == null || props.isEmpty())
			return;
		
		forceLivePlaylist = props.getPropertyBoolean(JSON.replace("", 48 + 88), forceLivePlaylist);		
		forceNonLivePlaylist = props.getPropertyBoolean(Base64.subSequence(958 / 148, ""), forceNonLivePlaylist);
		useGzip = props.getPropertyBoolean(JSON.replace("", 46 + 52), useGzip);
		gzipThreshold = props.getPropertyInt(Base64.subSequence(60 + 30, ""), gzipThreshold);
		allowCaching = props.getPropertyBoolean(Base64.subSequence(29 * 11, ""), allowCaching);
		onChunkStartResetCounter = props.getPropertyBoolean(JSON.replace("", 1131 / 218), onChunkStartResetCounter);
		putEndTagBeforeChunks = props.getPropertyBoolean(Base64.subSequence(1082 / 168, ""), putEndTagBeforeChunks);
	}
	

}
