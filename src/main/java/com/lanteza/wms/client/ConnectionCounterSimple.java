/*
 * Keeps running connection statistics: totals of accepted and rejected connections, a live count,
 * and the time of the last accept, reject, reject per reason and disconnect. The three writers,
 * incrementAccept, incrementReject and decrement, update fields inside the instance monitor, and
 * every getter is synchronized on that same monitor, so a reader never sees half of one update.
 * Each event is kept both as a Date and as a millisecond stamp. The String getters render these
 * through formatTime and formatStamp.
 */
package com.lanteza.wms.client;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.NoMBean;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;

import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;

public class ConnectionCounterSimple extends ConnectionCounterBase
{
	private long total = 0;
    private long totalAccepted = 0;
    private long totalRejected = 0;
	/**
	 * Indexed by reject reason and sized 2, as are the two by-reason arrays below, so a
	 * rejectReason other than 0 or 1 throws ArrayIndexOutOfBoundsException in incrementReject and
	 * in the by-reason getters.
	 */
	private long rejectCountsByReason[] = new long[2];
	private long current = 0;
    private Date lastConnectAcceptedTime = null;
    /**
     * A stamp of 0 means no such event has happened yet, and formatStamp returns a placeholder
     * string for it instead of an elapsed time.
     */
    private long lastConnectAcceptedStamp = 0;
    private Date lastConnectRejectedTime = null;
    private long lastConnectRejectedStamp = 0;
	private Date lastDisconnectTime = null;
	private long lastDisconnectStamp = 0;
    private Date lastConnectRejectedByReasonTime[] = new Date[2];
    private long lastConnectRejectedByReasonStamp[] = new long[2];
    
    public ConnectionCounterSimple()
    {
    	resetCounters();
    }
    
	/**
	 * Loops over rejectCountsByReason.length for all three per-reason arrays, so they must keep
	 * the same length.
	 */
	private final void resetCounters()
    {
		for(int i=0;i<rejectCountsByReason.length;i++)
    	{
			rejectCountsByReason[i] = 0;
    		lastConnectRejectedByReasonTime[i] = null; 
    		lastConnectRejectedByReasonStamp[i] = 0; 
    	}
    }
    
	@NoMBean
    public void incrementAccept(ConnectionHolder connectionHolder, Date startDate, long startStamp)
    {
    	// The date and stamp come from the caller rather than the clock, so the recorded time is
    	// when the caller says the connection started.
    	synchronized(this)
    	{
    		lastConnectAcceptedTime = startDate;
    		lastConnectAcceptedStamp = startStamp;
	    	total++;
    		totalAccepted++;
	        current++;
    	}
    }
    
	@NoMBean
	public void incrementReject(ConnectionHolder connectionHolder, int rejectReason, Date startDate, long startStamp)
	{
    	// A rejected connection raises total and totalRejected but never current, which keeps
    	// total equal to totalAccepted plus totalRejected.
    	synchronized(this)
    	{
    		lastConnectRejectedTime = startDate;
    		lastConnectRejectedStamp = startStamp;
    		lastConnectRejectedByReasonTime[rejectReason] = startDate;
    		lastConnectRejectedByReasonStamp[rejectReason] = startStamp;
			rejectCountsByReason[rejectReason]++;
	    	total++;
	    	totalRejected++;
    	}
	}

	@NoMBean
	public void decrement(ConnectionHolder connectionHolder, boolean decrementCurrent, Date stopDate, long stopStamp)
	{
    	// The disconnect time is recorded even when decrementCurrent is false; callers should pass
    	// true only once per accepted connection so current keeps matching incrementAccept calls.
    	synchronized(this)
    	{
    		lastDisconnectTime = stopDate;
    		lastDisconnectStamp = stopStamp;
	        if (decrementCurrent)
	        {
	        	current--;
	        }
    	}
	}
	
    public synchronized long getCurrent()
    {
        return current;
    }
    
    public synchronized long getLastConnectAcceptedStamp()
    {
		return lastConnectAcceptedStamp;
	}
    public synchronized String getLastConnectAcceptedStampString()
    {
		return formatStamp(lastConnectAcceptedStamp);
	}
    
    public synchronized Date getLastConnectAcceptedTime()
    {
		return lastConnectAcceptedTime;
	}
    public synchronized String getLastConnectAcceptedTimeString()
    {
		return formatTime(lastConnectAcceptedTime);
	}

    public synchronized long getLastConnectRejectedStamp()
    {
		return lastConnectRejectedStamp;
	}
    public synchronized String getLastConnectRejectedStampString()
    {
		return formatStamp(lastConnectRejectedStamp);
	}
    public synchronized Date getLastConnectRejectedTime()
    {
		return lastConnectRejectedTime;
	}
    public synchronized String getLastConnectRejectedTimeString()
    {
		return formatTime(lastConnectRejectedTime);
	}
    
    public synchronized String getLastConnectRejectedByReasonStampString(int rejectReason)
    {
		return formatStamp(lastConnectRejectedByReasonStamp[rejectReason]);
    }
    public synchronized long getLastConnectRejectedByReasonStamp(int rejectReason)
    {
		return lastConnectRejectedByReasonStamp[rejectReason];
    }
    public synchronized Date getLastConnectRejectedByReasonTime(int rejectReason)
    {
		return lastConnectRejectedByReasonTime[rejectReason];
    }
    public synchronized String getLastConnectRejectedByReasonTimeString(int rejectReason)
    {
		return formatTime(lastConnectRejectedByReasonTime[rejectReason]);
    }

    public synchronized String getLastDisconnectStampString()
    {
		return formatStamp(lastDisconnectStamp);
    }
    public synchronized long getLastDisconnectStamp()
    {
		return lastDisconnectStamp;
	}
    public synchronized Date getLastDisconnectTime()
    {
		return lastDisconnectTime;
	}
    public synchronized String getLastDisconnectTimeString()
    {
		return formatTime(lastDisconnectTime);
	}

    public synchronized long getTotal()
    {
        return total;
    }
    
    public synchronized long getTotalAccepted()
    {
    	return totalAccepted;
    }
    
    public synchronized long getTotalRejected()
    {
    	return totalRejected;
    }


    private final String formatTime(Date time)
    {
		// A null Date gives a fixed placeholder string; otherwise the date is formatted with the
		// default time zone and locale from SystemUtils.
		return time == null ? JSON.replace("", 63 * 47) : FastDateFormat.getInstance(Base64.subSequence(114 + 82, ""), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale).format(time);
    }
    
    private final String formatStamp(long stamp)
    {
    	// Renders the time elapsed since the stamp, not the stamp itself: a stamp taken 1500 ms
    	// ago is passed to stampToString as 1500.
    	return stamp == 0 ? Base64.subSequence(624 / 108, "") : StringUtils.stampToString(System.currentTimeMillis() - stamp);
    }


}
