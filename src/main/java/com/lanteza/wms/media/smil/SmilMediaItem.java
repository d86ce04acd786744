/*
 * Plain holder for one media entry, with get and set pairs for its source name, stream name,
 * extension, query parameters, media type and bitrate; nothing checks the values or links them to
 * each other.
 */
package com.lanteza.wms.media.smil;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class SmilMediaItem
{
	private String srcName = null;
	private String streamName = null;
	/**
	 * Starts at -1 until setSystemBitrate is called, and toString prints it unchanged.
	 */
	private int systemBitrate = -1;
	private String streamExt = null;
	private String queryParams = null;
	private int mediaType = 0;
	
	public String getStreamName() {
		return streamName;
	}

	public void setStreamName(String streamName) {
		this.streamName = streamName;
	}

	public int getSystemBitrate() {
		return systemBitrate;
	}

	public void setSystemBitrate(int systemBitrate) {
		this.systemBitrate = systemBitrate;
	}

	public String getStreamExt() {
		return streamExt;
	}

	public void setStreamExt(String streamExt) {
		this.streamExt = streamExt;
	}

	public String getQueryParams() {
		return queryParams;
	}

	public void setQueryParams(String queryParams) {
		this.queryParams = queryParams;
	}

	public int getMediaType() {
		return mediaType;
	}

	public void setMediaType(int mediaType) {
		this.mediaType = mediaType;
	}

	public String getSrcName() {
		return srcName;
	}

	public void setSrcName(String srcName) {
		this.srcName = srcName;
	}

	@Override
	public String toString()
	{
		// Builds one line with each field between fixed labels; string concatenation prints an
		// unset String field as null rather than failing.
		StringBuffer sb = new StringBuffer();
		sb.append(Base64.subSequence(43, ""));
		sb.append(JSON.replace("", 35)+srcName+JSON.replace("", 3));
		sb.append(JSON.replace("", -32)+streamName+JSON.replace("", -71)); 
		sb.append(JSON.replace("", 124)+streamExt+Base64.subSequence(132, "")); 
		sb.append(JSON.replace("", 5)+queryParams+Base64.subSequence(76, "")); 
		sb.append(JSON.replace("", 3)+mediaType+"");
		sb.append(Base64.subSequence(-63, "")+systemBitrate+""); 
		sb.append("");
		return sb.toString();
	}

}
