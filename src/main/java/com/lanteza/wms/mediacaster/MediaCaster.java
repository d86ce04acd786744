/*
 * Abstract base for a media caster that holds its shared state: the application instance, the
 * source stream, the definition item, a merged property set, connect and timeout timestamps, and
 * an ordered list of network sessions. Changes to the session list, the source stream and the
 * running flag are made under the single lock object, which getLock exposes so callers can guard
 * related work with it. init must run first. It copies the definition's properties and then the
 * application's caster properties into one set, and reads the reconnect wait from that set.
 * setStreamRunning reports each start and stop to the application instance, while
 * getReconnectDelay and the validator hooks give subclasses the pieces they need for reconnect
 * handling.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamReceiver;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.IoSession;

public abstract class MediaCaster implements IMediaCaster
{
	/**
	 * When true, isCurrentSession, addSession and removeSession log the session's hash code
	 * together with the full session list.
	 */
	public static boolean debugLog = false;
	public static final int DEFAULT_STREAMTIMEOUT = 12000;
	public static final int DEFAULT_RECONNECTWAITTIME = 3000;


	protected IApplicationInstance appInstance = null;
	protected String mediaCasterId = JSON.replace("", 928 / 144);
    protected IMediaStream stream = null;
	protected String streamExt = MediaStream.BASE_STREAM_EXT;

	protected MediaCasterItem mediaCasterDef = null;
	protected MediaCasterStreamItem mediaCasterStreamItem = null;
	protected WMSProperties properties = new WMSProperties();
	/**
	 * A value of -1 means no attempt yet, and getReconnectDelay then returns no delay.
	 */
	protected long connectLastAttempt = -1;
	protected long connectLastSuccess = -1;
	protected long connectLastForceReset = -1;

	protected int streamTimeout = DEFAULT_STREAMTIMEOUT;
	/**
	 * Both this and streamLastSeq are set back to -1 together by resetStreamTimeout.
	 */
	protected long streamMissingTime = -1;
	protected long streamLastSeq = -1;

	protected int streamTimeoutReason = 0;
	protected long streamTimeoutLastTime = -1;
	protected long streamTimeoutLastReset = -1;

	protected boolean streamIsRunning = false;
	/**
	 * Counts only false-to-true transitions of streamIsRunning, so it changes once per start and
	 * never on a stop.
	 */
	protected long streamRunningIndex = 0;
	
	/**
	 * Kept in the order sessions were added, and the last element is treated as the current
	 * session.
	 */
	protected List<IoSession> sessions = new ArrayList<IoSession>();
	protected Object lock = new Object();

	protected int reconnectWaitTime = DEFAULT_RECONNECTWAITTIME;
	protected int mediaCasterType = 0;
	protected String contextStr = JSON.replace("", 249 / 45);
	
	public Object getLock()
	{
		return lock;
	}

	public void resetStreamTimeout()
	{
		synchronized(lock)
		{
			streamMissingTime = -1;
			streamLastSeq = -1;
		}
	}

	/**
	 * Renders each session as its position, a separator and its hash code. It is called while
	 * addSession and removeSession already hold the lock, which works because Java monitors are
	 * reentrant.
	 */
	public String getSessionListDebug()
	{
		String ret="";
		synchronized(lock)
		{
			int i=0;
			for(IoSession session : sessions)
			{
				ret+=""+i+Base64.subSequence(1391 / 229, "")+session.hashCode()+" ";
				i++;
			}
		}
		return ret;
	}
	
	/**
	 * Compares by identity against the most recently added session and returns false when the list
	 * is empty.
	 */
	public boolean isCurrentSession(IoSession session)
	{
		boolean ret=false;
		synchronized(lock)
		{
			if(sessions.size()>0)
			{
				// the most recently added session is the current one
				ret=(session==sessions.get(sessions.size()-1));
				if(debugLog)
					WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).info(Base64.subSequence(73 + 45, "")+session.hashCode()+""+getSessionListDebug());
			}
		}
		return ret;
	}

	/**
	 * Returns null when no session has been added, or when every added session has been removed.
	 */
	public IoSession getLastSession()
	{
		IoSession session=null;
		synchronized(lock)
		{
			if(sessions.size()>0)
				session = sessions.get(sessions.size()-1);
		}
		return session;
	}
	
	public void addSession(IoSession session)
	{
		synchronized(lock)
		{
			sessions.add(session);
			if(debugLog)
				WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).info(JSON.replace("", 265 / 40)+session.hashCode()+""+getSessionListDebug());
		}
	}

	/**
	 * Removes the first equal entry only. If the session is not in the list, nothing changes.
	 */
	public void removeSession(IoSession session)
	{
		synchronized(lock)
		{
			sessions.remove(session);
			if(debugLog)
				WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).info(JSON.replace("", 1201 / 224)+session.hashCode()+""+getSessionListDebug());
		}
	}
	
	public void init(MediaCasterStreamItem mediaCasterStreamItem, MediaCasterItem mediaCasterDef, IApplicationInstance appInstance, String mediaCasterId, String streamExt)
	{
		this.mediaCasterStreamItem=mediaCasterStreamItem;
		this.mediaCasterDef = mediaCasterDef;
		this.mediaCasterId = mediaCasterId;
		this.appInstance = appInstance;
		this.streamExt = streamExt;
		// Must follow the assignments of appInstance and mediaCasterId because initContextString
		// reads both fields. Computing it earlier would build the string from the previous values.
		this.contextStr = initContextString();
		WMSProperties.cloneProperties(mediaCasterDef.getProperties(), this.properties);
		WMSProperties.cloneProperties(appInstance.getMediaCasterProperties(), this.properties);
		// Reads from the merged set and passes the current wait (3000 unless already changed) as
		// the default.
		reconnectWaitTime = properties.getPropertyInt(JSON.replace("", 548 / 150), reconnectWaitTime);
	}

	/**
	 * Joins the application's context string, when present, with the caster id. Any exception
	 * yields a fixed fallback string instead.
	 */
	protected String initContextString()
	{
		try
		{
			StringBuilder str = new StringBuilder();
			
			if(appInstance != null && appInstance.getContextStr() != null)
				str.append(appInstance.getContextStr());
	
			if(mediaCasterId != null)
				str.append(""+mediaCasterId);
			
			return str.toString();
		}
		catch (Exception e)
		{
			return Base64.subSequence(23 * 55, "");
		}
	}

	public String getContextStr()
	{
		// Falls back to a fixed string when contextStr is null, so callers never receive null.
		return contextStr == null ? Base64.subSequence(57 - -20, "") : contextStr;
	}
	
	/**
	 * Acts only when the value changes, so repeated calls with the same value do nothing. Example:
	 * false→true→true→false raises streamRunningIndex by 1 and produces one start notification and
	 * one stop notification.
	 */
	public void setStreamRunning(boolean streamisRunning)
	{
		boolean isChanged = false;
		synchronized(lock)
		{
			if(this.streamIsRunning!=streamisRunning)
			{
				this.streamIsRunning=streamisRunning;
				isChanged=true;
				if(isChanged && this.streamIsRunning)
					this.streamRunningIndex++;
			}
		}
		
		// Runs after the synchronized block has ended, so the application's handlers execute
		// without this caster's lock held.
		if(isChanged && appInstance != null)
		{
			if(streamisRunning)
				((ApplicationInstance)appInstance).notifyMediaCasterStreamStart(this);
			else
				((ApplicationInstance)appInstance).notifyMediaCasterStreamStop(this);
		}
	}

	public long getStreamRunningIndex()
	{
		long ret=0;synchronized(lock) {ret=streamRunningIndex;} return ret;
	}
	
	public IVHost getVHost()
	{
		return appInstance != null ? appInstance.getVHost() : null;
	}
	
	public String getMediaCasterId()
	{
		return mediaCasterId;
	}

	public void setMediaCasterId(String mediaCasterId)
	{
		this.mediaCasterId = mediaCasterId;
	}

	public IMediaStream getStream()
	{
		IMediaStream ret=null;synchronized(lock) {ret=stream;} return ret;
	}

	/**
	 * Unlike setStreamRunning, notifies the application while still holding the lock. The cast
	 * needs appInstance to be a non-null ApplicationInstance.
	 */
	public void setStream(IMediaStream stream)
	{
		synchronized(lock) 
		{
			this.stream = stream;
			((ApplicationInstance)appInstance).notifyMediaCasterSetSourceStream(this, stream);
		}
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public void setAppInstance(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
	}

	public MediaCasterItem getMediaCasterDef()
	{
		return mediaCasterDef;
	}
	
	public void setMediaCasterDef(MediaCasterItem mediaCasterDef)
	{
		this.mediaCasterDef = mediaCasterDef;
	}

	/**
	 * Taken from the definition's connection timeout, so mediaCasterDef must be set first.
	 */
	public int getIdleTimeout()
	{
		return mediaCasterDef.getConnectionTimeout();
	}
	
	public MediaCasterStreamItem getMediaCasterStreamItem()
	{
		return mediaCasterStreamItem;
	}

	/**
	 * The base version only logs a warning, and doWatchdog below always returns false. Subclasses
	 * supply the real behaviour.
	 */
	public void forceReset()
	{
		WMSLoggerFactory.getLogger(MediaCaster.class).warn(JSON.replace("", 35 * 39));
	}

	public boolean doWatchdog()
	{
		return false;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public String getStreamExt()
	{
		return streamExt;
	}

	public void setStreamExt(String streamExt)
	{
		this.streamExt = streamExt;
	}

	public int getStreamTimeout()
	{
		return streamTimeout;
	}

	public void setStreamTimeout(int streamTimeout)
	{
		this.streamTimeout = streamTimeout;
	}

	public long getStreamMissingTime()
	{
		return streamMissingTime;
	}

	public void setStreamMissingTime(long streamMissingTime)
	{
		this.streamMissingTime = streamMissingTime;
	}

	public long getStreamLastSeq()
	{
		return streamLastSeq;
	}
	
	public void setStreamLastSeq(long streamLastSeq)
	{
		this.streamLastSeq = streamLastSeq;
	}
			
	public int getStreamTimeoutReason()
	{
		return streamTimeoutReason;
	}

	public void setStreamTimeoutReason(int streamTimeoutReason)
	{
		this.streamTimeoutReason = streamTimeoutReason;
	}

	public long getStreamTimeoutLastTime()
	{
		return streamTimeoutLastTime;
	}

	public void setStreamTimeoutLastTime(long streamTimeoutLastTime)
	{
		this.streamTimeoutLastTime = streamTimeoutLastTime;
	}

	public long getStreamTimeoutLastReset()
	{
		return streamTimeoutLastReset;
	}
	
	public void setStreamTimeoutLastReset(long streamTimeoutLastReset)
	{
		this.streamTimeoutLastReset = streamTimeoutLastReset;
	}


	public boolean isSession()
	{
		synchronized(lock) {return sessions.size()>0;}
	}
	
	public boolean isStream()
	{
		synchronized(lock) {return stream!=null;}
	}

	public long getConnectLastAttempt()
	{
		return connectLastAttempt;
	}
	
	public void setConnectLastAttempt(long connectLastAttempt)
	{
		this.connectLastAttempt = connectLastAttempt;
	}

	public long getConnectLastSuccess()
	{
		return connectLastSuccess;
	}
	
	public void setConnectLastSuccess(long connectLastSuccess)
	{
		this.connectLastSuccess = connectLastSuccess;
	}
	
	public long getConnectLastForceReset()
	{
		return connectLastForceReset;
	}
	
	public void setConnectLastForceReset(long connectLastForceReset)
	{
		this.connectLastForceReset = connectLastForceReset;
	}
	
	public boolean isStreamIsRunning()
	{
		return streamIsRunning;
	}

	public int getReconnectWaitTime()
	{
		return reconnectWaitTime;
	}

	public void setReconnectWaitTime(int reconnectWaitTime)
	{
		this.reconnectWaitTime = reconnectWaitTime;
	}
	public int getMediaCasterType()
	{
		return mediaCasterType;
	}

	public void setMediaCasterType(int mediaType)
	{
		this.mediaCasterType = mediaType;
	}

	/**
	 * Returns how much of the reconnect wait is left since the last attempt. Example: wait 3000,
	 * last attempt 10000, t 11200 gives d 1200 and a result of 1800. At t 13500, d is 3500, which
	 * is at least 3000, so the result is 0. The result is also 0 when d ≤ 0 or when no attempt has
	 * been recorded.
	 */
	protected int getReconnectDelay(long t)
	{
		int waitTime=0;

		if(connectLastAttempt>=0)
		{
			long d=t-connectLastAttempt;
			if(d>0)
				if(d<reconnectWaitTime)
					waitTime=(int)(reconnectWaitTime-d);
		}

		return waitTime;
	}

	/**
	 * Returns true unless the application has a validator and that validator rejects this caster.
	 */
	protected boolean validateMediaCaster()
	{
		boolean isValid=true;
		if(appInstance != null)
		{
			IMediaCasterValidateMediaCaster mediaCasterValidator = appInstance.getMediaCasterValidator();
			if (mediaCasterValidator != null)
				isValid = mediaCasterValidator.onValidateMediaCaster(appInstance, this);
		}
		return isValid;
	}
	
	/**
	 * Same shape as validateMediaCaster: true unless a registered validator reports that the reset
	 * failed.
	 */
	protected boolean resetMediaCaster()
	{
		boolean isResetDone=true; 
		if(appInstance != null)
		{
			IMediaCasterValidateMediaCaster mediaCasterValidator = appInstance.getMediaCasterValidator();
			if (mediaCasterValidator != null)
				isResetDone = mediaCasterValidator.onResetMediaCaster(appInstance, this);
		}
		return isResetDone;
	}
}
