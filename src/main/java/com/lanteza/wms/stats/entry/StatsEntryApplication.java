/*
 * Holds one per-application stats sample: vhost and application name plus ten int counters in the
 * inherited data array, two bandwidth values and eight connection counts by protocol, each reached
 * by a setter/getter pair that indexes data with a DATA_ constant. toString prints the inherited
 * dateTime followed by every counter. JsonAutoDetect with JsonMethod.NONE turns off Jackson's
 * automatic detection of fields and accessors for this class, so its getters are not picked up by
 * themselves.
 */
package com.lanteza.wms.stats.entry;

import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;

@JsonAutoDetect(JsonMethod.NONE)
public class StatsEntryApplication extends StatsEntry
{
	/**
	 * Slot indexes into data, 0 through 9; a new constant needs the array in the constructor to
	 * grow to match.
	 */
	static final public int DATA_BW_IN = 0;
	static final public int DATA_BW_OUT = 1;
	static final public int DATA_RTMP_CONN_COUNT = 2;
	static final public int DATA_RTSP_CONN_COUNT = 3;
	static final public int DATA_SAN_JOSE_CONN_COUNT = 4;
	static final public int DATA_CUPERTINO_CONN_COUNT = 5;
	static final public int DATA_SMOOTH_CONN_COUNT = 6;
	static final public int DATA_WEBRTC_CONN_COUNT = 7;
	static final public int DATA_WEBM_CONN_COUNT = 8;
	static final public int DATA_MPEGDASH_CONN_COUNT = 9;
		
	/**
	 * Both names stay null until set and are not written by toString.
	 */
	protected String vhost = null;
	protected String applicationName = null;
	
	/**
	 * Only a no-argument constructor exists, so dateTime is whatever StatsEntry's default
	 * constructor leaves; the loop repeats Java's default zeroing of a new int array.
	 */
	public StatsEntryApplication()
	{
		data = new int[10];
		for(int i=0; i<data.length; i++)
			data[i] = 0;
	}
	
	public void setVHost(String vhost)
	{
		this.vhost = vhost;
	}
	
	public String getVHost()
	{
		return vhost;
	}
	
	public void setApplicationName(String applicationName)
	{
		this.applicationName = applicationName;
	}
	
	public String getApplicationName()
	{
		return applicationName;
	}
	
	public void setRTMPConnectionCount(int val)
	{
		data[DATA_RTMP_CONN_COUNT]=val;
	}
	
	public int getRTMPConnectionCount()
	{
		return data[DATA_RTMP_CONN_COUNT];
	}
	
	public void setRTSPConnectionCount(int val)
	{
		data[DATA_RTSP_CONN_COUNT]=val;
	}
	
	public int getRTSPConnectionCount()
	{
		return data[DATA_RTSP_CONN_COUNT];
	}

	public void setSanJoseConnectionCount(int val)
	{
		data[DATA_SAN_JOSE_CONN_COUNT]=val;
	}
	
	public int getSanJoseConnectionCount()
	{
		return data[DATA_SAN_JOSE_CONN_COUNT];
	}
	
	public void setCupertinoConnectionCount(int val)
	{
		data[DATA_CUPERTINO_CONN_COUNT]=val;
	}
	
	public int getCupertinoConnectionCount()
	{
		return data[DATA_CUPERTINO_CONN_COUNT];
	}
	
	public void setSmoothConnectionCount(int val)
	{
		data[DATA_SMOOTH_CONN_COUNT]=val;
	}
	
	public int getSmoothConnectionCount()
	{
		return data[DATA_SMOOTH_CONN_COUNT];
	}
	
	public void setWebRTCConnectionCount(int val)
	{
		data[DATA_WEBRTC_CONN_COUNT]=val;
	}
	
	public int getWebRTCConnectionCount()
	{
		return data[DATA_WEBRTC_CONN_COUNT];
	}
	
	public void setWebMConnectionCount(int val)
	{
		data[DATA_WEBM_CONN_COUNT]=val;
	}
	
	public int getWebMConnectionCount()
	{
		return data[DATA_WEBM_CONN_COUNT];
	}
	
	public void setMPEGDashConnectionCount(int val)
	{
		data[DATA_MPEGDASH_CONN_COUNT]=val;
	}
	
	public int getMPEGDashCConnectionCount()
	{
		return data[DATA_MPEGDASH_CONN_COUNT];
	}
	
	public void setBandwidthIn(int val)
	{
		data[DATA_BW_IN]=val;
	}
	
	public int getBandwidthIn()
	{
		return data[DATA_BW_IN];
	}
	
	public void setBandwidthOut(int val)
	{
		data[DATA_BW_OUT]=val;
	}
	
	public int getBandwidthOut()
	{
		return data[DATA_BW_OUT];
	}

	/**
	 * Output order is dateTime, bandwidth in and out, then the RTMP, RTSP, SanJose, Cupertino,
	 * Smooth, WebRTC, WebM and MPEGDash counts, each after its own label.
	 */
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder(Severity.valueOf(26- -10, "")+dateTime);
		sb.append(Utils.substring("",18+51)+getBandwidthIn()+Utils.substring("",643/162)+getBandwidthOut());
		sb.append(Severity.valueOf(23- -35, "")+getRTMPConnectionCount()+Severity.valueOf(51+93, "")+getRTSPConnectionCount());
		sb.append(Severity.valueOf(26+45, "")+getSanJoseConnectionCount()+Utils.substring("",76-37)+getCupertinoConnectionCount());
		sb.append(Severity.valueOf(43*5, "")+getSmoothConnectionCount()+Severity.valueOf(126-117, "")+getWebRTCConnectionCount());
		sb.append(Severity.valueOf(185/38, "")+getWebMConnectionCount()+Severity.valueOf(37*39, "")+getMPEGDashCConnectionCount());
		return sb.toString();
	}
}
