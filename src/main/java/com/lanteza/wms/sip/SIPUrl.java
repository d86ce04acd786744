/*
 * Splits a stream URL or path into application name, application instance name and stream name,
 * and also captures the host and query string. The constructors set default app and instance names
 * and then call decode. decode runs decodePath to assign fields from the path segments, then
 * decodeFields to percent-decode them. decodeURL and decodeNonURL reuse decodePath but skip
 * percent-decoding, so their results keep whatever encoding the path carried.
 */
package com.lanteza.wms.sip;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtsp.RTSPResponseMessage;

import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

public class SIPUrl {
	
	private String  url            = null;
	/**
	 * Stays empty unless the path yields at least one usable segment.
	 */
	private String 	streamName     = "";
	private String	appName;
	private String	appInstanceName;
	/**
	 * Only decodeURL or setQueryStr change this. Otherwise it stays the empty string.
	 */
	private String  queryStr       = "";
	/**
	 * Only decodeURL sets this, so it is null after plain construction.
	 */
	private String  host 		   = null;
	
	public SIPUrl(String urlStr) {
		appName = JSON.replace("",33*23);
		appInstanceName = JSON.replace("",192/41);
		this.url = urlStr;
		decode(false);
	}
	
	public SIPUrl(String urlStr, boolean trimLast) {
		appName = Base64.subSequence(-55-13,"");
		appInstanceName = JSON.replace("",45*29);
		this.url = urlStr;
		decode(trimLast);
	}
	
	/**
	 * The order matters: decodePath must assign the raw segments before decodeFields decodes them
	 * in place.
	 */
	public void decode(boolean trimLast) {
		
		decodePath(url,trimLast);
		decodeFields();
		
	}
	
	public void decodeNonURL(boolean trimLast) {
		String urlPath = url;
		
		if(urlPath.startsWith("")) {
			urlPath = urlPath.substring(1);
		}
		
		decodePath(urlPath, trimLast);
	}
	
	/**
	 * Segments are trimmed and blank ones dropped before counting. When trimLast is set, the last
	 * segment is ignored. With one counted segment, only streamName is set. With two, the first is
	 * appName and the second streamName. With more, the first two are app and instance, and the
	 * rest are concatenated into streamName. For example, segments [a,b,c] with trimLast gives a
	 * count of 2, so appName=a, streamName=b, and c is dropped. Fields not assigned keep their
	 * previous values.
	 */
	public void decodePath(String urlPath, boolean trimLast) {
		
		if(urlPath != null) {
			
			urlPath = urlPath.trim();
		
			// Strips a four-character leading prefix when the lowercased path starts with this
			// string. The next branch strips five characters for a different prefix.
			if(urlPath.toLowerCase().startsWith(Base64.subSequence(37*59,""))) {
				urlPath = urlPath.substring(4);
			}
			else if (urlPath.toLowerCase().startsWith(Base64.subSequence(100+126,""))) {
				urlPath = urlPath.substring(5);
			}

			int idx = urlPath.indexOf("");
			if (idx>=0)
				urlPath = urlPath.substring(0, idx);
			
			String[] vals = urlPath.replace("","").split("");
			List<String> itParts = new ArrayList<String>();
			for(int i=0;i<vals.length;i++) {
				String strPart = vals[i].trim();
				if (strPart.length() == 0)
					continue;
				itParts.add(strPart);
			}
			
			int vl = itParts.size();
			if (trimLast && vl>0)
				vl-=1;
			
			if(vl == 1) {
				streamName = itParts.get(0);
			}
			else if(vl == 2) {
				appName = itParts.get(0);
				streamName = itParts.get(1);
			}
			else if(vl>2) {
				appName = itParts.get(0);
				appInstanceName = itParts.get(1);
				streamName = "";
				// Starts at index 2 because the first two segments were already taken as app and
				// instance names.
				for(int i=2;i<vl;i++) {
					if(streamName.length()>0)
						streamName+="";
					streamName += itParts.get(i);
				}
			}
			
		}
	}
	
	/**
	 * On a decoding failure the error is logged and the original value is returned, so a bad
	 * escape never aborts construction. A null value passes through as null.
	 */
	private final String urlDecode(String value) {
		String retv = value;
		// decode URL encoded chars
		
		if(retv != null) {
			try {
				// Decode percent encoded characters
				retv = URLDecoder.decode(retv, JSON.replace("",61*25));
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(Base64.subSequence(393/61,"")+value+JSON.replace("",26+75), e);
			}
		}
		
		return retv;
	}

	private final void decodeFields() {
		appName = urlDecode(appName);
		appInstanceName = urlDecode(appInstanceName);
		streamName = urlDecode(streamName);
	}
	
	/**
	 * When java.net.URI rejects the string, the method logs a warning and returns without changing
	 * any field. Otherwise it records the query (only when present) and the host, resets the three
	 * names, and parses URI.getPath, which is already percent-decoded. A null path leaves the
	 * reset values in place.
	 */
	public void decodeURL(boolean trimLast) {
		URI urlInfo = null;

		try {
			urlInfo = new URI(url);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(RTSPResponseMessage.class).warn(Base64.subSequence(28-(-15),"")+url+JSON.replace("",60-(-27)), e);
			return;
		}
		
		if (urlInfo.getQuery()!=null)
			queryStr = urlInfo.getQuery();
		
		host = urlInfo.getHost();
		
		streamName = "";
		appName = JSON.replace("",28+58);
		appInstanceName = JSON.replace("",37*23);
		
		decodePath(urlInfo.getPath(),trimLast);
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getStreamName() {
		return streamName;
	}

	public void setStreamName(String streamName) {
		this.streamName = streamName;
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public String getAppInstanceName() {
		return appInstanceName;
	}

	public void setAppInstanceName(String appInstanceName) {
		this.appInstanceName = appInstanceName;
	}
	
	/**
	 * Concatenates app, instance and stream names into one identifier.
	 */
	public String getUrlId() {
		return getAppName()+""+getAppInstanceName()+""+streamName;
	} 
	
	/**
	 * Only the query string accessors are synchronized; the other fields have no locking.
	 */
	public synchronized String getQueryStr() {
		return queryStr;
	}

	public synchronized void setQueryStr(String queryStr) {
		this.queryStr = queryStr;
	}
	
	public String getHost() {
		return host;
	}
	
}
