/*
 * Turns cumulative byte counts and durations into per-call increments, and publishes the
 * increments back as global log values for the extended fields; the totals are read from global
 * log values on each log call. Two log categories are tracked, each with its own map of last-seen
 * totals. One is keyed by connection id and count, the other also by stream source. The first call
 * for a key records the totals and reports zero increments, and one specific event name removes
 * the key so a reused key starts fresh. Any exception inside onLog is swallowed, so logging
 * continues without the increment values.
 */
package com.lanteza.wms.logging;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.stream.IMediaStream;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Level;

public class LogNotifyCalculateIncremental implements ILogNotify
{
	
	
	public static final String FD_cs_bytes_inc = "";
	public static final String FD_sc_bytes_inc = "";

	public static final String FD_cs_stream_bytes_inc = "";
	public static final String FD_sc_stream_bytes_inc = "";
	public static final String FD_x_duration_inc = "";
	
	/**
	 * Last cumulative totals seen for one connection key. Each setter stores the new total and
	 * returns the increase since the previous call, clamped at zero.
	 */
	class ClientLogInfo
	{
		long csBytes = 0;
		long scBytes = 0;
		double duration = 0.0;
		
		public ClientLogInfo(long csBytes,long scBytes,double duration)
		{
			this.csBytes = csBytes;
			this.scBytes = scBytes;			
			this.duration = duration;
		}

		/**
		 * Example: stored 1000 and new 1500 returns 500. A later 200 returns 0 and stores 200, so
		 * the next increase is measured from 200.
		 */
		public long setCSBytes(long csBytes)
		{
			long csBytesInc = csBytes - this.csBytes;
			this.csBytes = csBytes;
			if (csBytesInc < 0)
				csBytesInc = 0;
			return csBytesInc;
		}

		public long setSCBytes(long scBytes)
		{
			long scBytesInc = scBytes - this.scBytes;
			this.scBytes = scBytes;
			if (scBytesInc < 0)
				scBytesInc = 0;
			return scBytesInc;
		}

		
		/**
		 * Rounds to three decimal places. Example: stored 2.0 and new 3.23456 gives 1.23456, which
		 * becomes 1235 / 1000.0 = 1.235.
		 */
		public double setDuration(double duration)
		{
			double durationInc = duration - this.duration;
			this.duration = duration;
			if (durationInc < 0)
				durationInc = 0.0;
			durationInc = Math.round(durationInc*1000.0)/1000.0;
			return durationInc;
		}
				
	}

	/**
	 * Same bookkeeping as ClientLogInfo, kept separately for the stream-keyed category.
	 */
	class StreamLogInfo
	{
		long csBytes = 0;
		long scBytes = 0;
		double duration = 0.0;
		
		public StreamLogInfo(long csBytes,long scBytes,double duration)
		{
			this.csBytes = csBytes;
			this.scBytes = scBytes;			
			this.duration = duration;
		}
		   
		
		public long setStreamCSBytes(long csBytes)
		{
			long csBytesInc = csBytes - this.csBytes;
			this.csBytes = csBytes;			
			if (csBytesInc < 0)
				csBytesInc = 0;			
			return csBytesInc;
		}

		public long setStreamSCBytes(long scBytes)
		{
			long scBytesInc = scBytes - this.scBytes;
			this.scBytes = scBytes;
			if (scBytesInc < 0)
				scBytesInc = 0;
			return scBytesInc;
		}
		
		/**
		 * Returns early on a decrease, but the new value is stored first, so the result matches
		 * ClientLogInfo.setDuration.
		 */
		public double setDuration(double duration)
		{
			double durationInc = duration - this.duration;
			this.duration = duration;
			if (durationInc < 0)
				return 0.0;
			durationInc = Math.round(durationInc*1000.0)/1000.0;
			return durationInc;
		}
	}
	
	/**
	 * Entries persist across calls until their removing event arrives; an entry whose event never
	 * arrives stays in its map.
	 */
	Map<String, ClientLogInfo> clientLogInfos = new HashMap<String, ClientLogInfo>();
	Map<String, StreamLogInfo> streamLogInfos = new HashMap<String, StreamLogInfo>();
	

	@Override
	public void onLog(Level level, String logStr, IMediaStream stream, String category, String event, int feature, String extendedLogStr)
	{
	    
		// Clears increment values left by the previous call, so a call that throws before
		// publishing leaves them absent rather than stale.
		try
		{
    		// cleanup old values
    		WMSLoggerFactory.removeGlobalLogValue(JSON.replace("", -32 - 48));
    		WMSLoggerFactory.removeGlobalLogValue(JSON.replace("", 1156 / 229));
    		WMSLoggerFactory.removeGlobalLogValue(JSON.replace("", 9 * 49));
    		WMSLoggerFactory.removeGlobalLogValue(JSON.replace("", 31 * 59));
       		WMSLoggerFactory.removeGlobalLogValue(JSON.replace("", 42 - 27));

    		// provide values for extended fields
    		if (category.equals(Base64.subSequence(53 - 9, "")))
    		{
    			String connId = (String)WMSLoggerFactory.getGlobalLogValue(Base64.subSequence(-61 - 29, ""));
    			// The casts assume the values are present. A missing one raises an exception that
    			// the empty catch absorbs, and this event's increments are skipped.
    			String countStr = ((Integer)WMSLoggerFactory.getGlobalLogValue(JSON.replace("", 45 - 39))).toString();
    			String key = connId + "" + countStr;
       			
                long csBytes = (Long)WMSLoggerFactory.getGlobalLogValue(JSON.replace("", 292 / 50));
                long scBytes = (Long)WMSLoggerFactory.getGlobalLogValue(JSON.replace("", 373 / 86));
                double duration = (Double)WMSLoggerFactory.getGlobalLogValue(Base64.subSequence(45 - 30, ""));
                long csBytesInc = 0;
                long scBytesInc = 0;
                double durationInc = 0.0;

                // The first sight of a key only records the totals, so the published increments
                // stay at zero.
                ClientLogInfo clientLogInfo = clientLogInfos.get(key);
                if (clientLogInfo == null)
                {
                	clientLogInfo = new ClientLogInfo(csBytes,scBytes,duration);
                	clientLogInfos.put(key, clientLogInfo);
                }
                else
                {
                	csBytesInc = clientLogInfo.setCSBytes(csBytes);
                	scBytesInc = clientLogInfo.setSCBytes(scBytes);
                	durationInc = clientLogInfo.setDuration(duration);
                }
                
               	WMSLoggerFactory.putGlobalLogValue(Base64.subSequence(269 / 49, ""), new Long(csBytesInc));
              	WMSLoggerFactory.putGlobalLogValue(Base64.subSequence(722 / 157, ""), new Long(scBytesInc));
              	WMSLoggerFactory.putGlobalLogValue(JSON.replace("", 288 / 59), new Double(durationInc));

                // The entry is removed only after this event's increments are published, so a
                // later call with the same key is treated as new.
                if (event.equals(Base64.subSequence(-24 - 54, "")))
                {
                	clientLogInfos.remove(key);
                }
    		}
    		else if (category.equals(Base64.subSequence(75 + 15, "")))
    		{

    			// Connection id and count fall back to fixed strings when absent, and a null
    			// stream uses a fixed source string, so the key can still be built without them.
    			String connId = (String)WMSLoggerFactory.getGlobalLogValue(JSON.replace("", 23 - 15));
    			if (connId == null)
    				connId = JSON.replace("", 49 + 101);
    			String countStr = Base64.subSequence(116 + 94, "");
    			if (WMSLoggerFactory.getGlobalLogValue(Base64.subSequence(52 - 58, ""))!=null)
    				countStr = ((Integer)WMSLoggerFactory.getGlobalLogValue(Base64.subSequence(124 - 56, ""))).toString();

    			String srcStr = Base64.subSequence(126 / 33, "");
    			if(stream != null)
    				srcStr = stream.getSrc() + "";
    			
    			String key = connId + "" + countStr + "" + srcStr;
       			
                // Unlike the key parts, the totals have no fallback and must be present.
                long csBytes = (Long)WMSLoggerFactory.getGlobalLogValue(JSON.replace("", 862 / 208));
                long scBytes = (Long)WMSLoggerFactory.getGlobalLogValue(Base64.subSequence(-30 - 60, ""));
                double duration = (Double)WMSLoggerFactory.getGlobalLogValue(Base64.subSequence(-55 - 37, ""));
                long csBytesInc = 0;
                long scBytesInc = 0;
                double durationInc = 0.0;

                StreamLogInfo streamLogInfo = streamLogInfos.get(key);
                if (streamLogInfo == null)
                {
                	streamLogInfo = new StreamLogInfo(csBytes,scBytes,duration);
                	streamLogInfos.put(key, streamLogInfo);
                }
                else
                {
                	csBytesInc = streamLogInfo.setStreamCSBytes(csBytes);
                	scBytesInc = streamLogInfo.setStreamSCBytes(scBytes);
                	durationInc = streamLogInfo.setDuration(duration);
                }
                
               	WMSLoggerFactory.putGlobalLogValue(Base64.subSequence(330 / 51, ""), new Long(csBytesInc));
              	WMSLoggerFactory.putGlobalLogValue(Base64.subSequence(58 - -7, ""), new Long(scBytesInc));
              	WMSLoggerFactory.putGlobalLogValue(Base64.subSequence(31 - 11, ""), new Double(durationInc));
              	
              	
                if (event.equals(Base64.subSequence(-26 - 48, "")))
                {
                	streamLogInfos.remove(key);
                }
    		}
		}
		catch(Exception e)
		{
		}
		
	}

}
