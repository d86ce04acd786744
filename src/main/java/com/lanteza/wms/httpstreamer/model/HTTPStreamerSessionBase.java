/*
 * Holds the per-client state shared by concrete HTTP streaming session types: request details
 * taken from the HTTP request, timeout tracking, the playing media stream, per-stream file info,
 * stream-domain keys, redirect settings and transcoder VOD index data. Fields that several threads
 * touch go through accessors synchronized on the single `lock` object, while the stream-name-parts
 * map and the stream-domain set are guarded by their own monitors. touch records request times
 * that isTimeout compares against the configured timeout, and shutdownLocked and shutdown tear the
 * session down in ordered steps whose failures are logged and skipped. Log entries written during
 * shutdown are framed by updateLoggingValues, which publishes session details as global log
 * values, and clearLoggingValues, which removes them again.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostWorkerThread;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang.time.FastDateFormat;

public abstract class HTTPStreamerSessionBase implements IHTTPStreamerSession
{
	public static final String DATEFORMAT = "";
	/**
	 * GMT, US-locale formatter used by getHTTPDate to build the date header for redirect
	 * responses.
	 */
	protected FastDateFormat fastDateFormat = FastDateFormat.getInstance(Base64.subSequence(-2 - -20, ""), SystemUtils.gmtTimeZone, Locale.US);
	
	/**
	 * Changed only through the protected setValidated and read through isValidated, both under
	 * lock.
	 */
	private boolean validated = false;
	protected String sessionId = null;
	protected int sessionType = 0;
	protected int sessionProtocol = -1;
	protected IVHost vhost = null;
	protected IApplicationInstance appInstance = null;
	
	/**
	 * When false, isTimeout always returns false no matter how long the session has been idle.
	 */
	protected boolean timeoutSession = false;
	/**
	 * Compared against differences of the times passed to touch and isTimeout, so it must use the
	 * same unit as those times.
	 */
	protected int sessionTimeout = 20000;
	/**
	 * -1 means touch has not been called yet; isTimeout then measures idle time from firstCheck
	 * instead.
	 */
	protected long lastRequest = -1;
	/**
	 * Set by the first isTimeout call and never reset, giving a session that never receives a
	 * request a starting point for its timeout.
	 */
	protected long firstCheck = -1;

	/**
	 * Monitor used by the synchronized accessors; shutdown copies fields out under it and then
	 * works outside it.
	 */
	protected Object lock = new Object();
	protected boolean isActive = true;
	/**
	 * Read and written without the lock, unlike isActive.
	 */
	protected boolean acceptSession = true;

	protected IMediaStream stream = null;
    protected boolean isPlayLogged = false;

	/**
	 * Baseline snapshot for addIOPerformance; addIOPerformance2 keeps its own baseline, so calls
	 * to one method do not shift the deltas the other reports.
	 */
	protected IOPerformanceCounter totalIOPerformanceLast = new IOPerformanceCounter();
	protected IOPerformanceCounter totalIOPerformance2Last = new IOPerformanceCounter();
	protected ConnectionHolder connectionHolder = new ConnectionHolder(null);
	
	protected IHTTPStreamerAdapter httpStreamerAdapter = null;
	protected String liveStreamingPacketizer = null;
	protected String ipAddress = null;
	/**
	 * Guarded by synchronizing on the map itself, not on lock.
	 */
	protected Map<String, HTTPStreamerStreamNameParts> streamNamePartMap = new HashMap<String, HTTPStreamerStreamNameParts>();
	protected String streamName = null;
	protected String streamExt = null;
	protected String serverIp = null;
	protected int serverPort = 80;
	
	protected String userAgent = null;
	protected String uri = null;
	protected String referrer = null;
	protected String queryStr = null;
	protected String userQueryStr = null;
	/**
	 * Extra headers written into responses by addUserHTTPHeaders; guarded by lock.
	 */
	protected Map<String, String> userHTTPHeaders = new HashMap<String, String>();
	protected String cookieStr = null;
	
	/**
	 * Filled from the request in extractHTTPRequestInfo and read without any locking.
	 */
	protected Map<String, String> httpHeaders = new HashMap<String, String>();

	protected HTTPStreamerMediaCasterStreamLock mediaCasterStreamLock = new HTTPStreamerMediaCasterStreamLock();

	/**
	 * Reported as a log value by updateLoggingValues, together with the byte counts of
	 * ioPerformanceCounter.
	 */
	protected long streamPosition = 0;
	protected IOPerformanceCounter ioPerformanceCounter = new IOPerformanceCounter();

	/**
	 * Keys built by getStreamDomainStr or added as given; guarded by synchronizing on the set
	 * itself.
	 */
	protected Set<String> streamDomainStrSet = new HashSet<String>();
	
	protected WMSProperties properties = new WMSProperties();
	protected ElapsedTimer elapsedTime = new ElapsedTimer();
	/**
	 * Keyed by stream name and guarded by lock; updateLoggingValues looks up the entry for the
	 * current streamName.
	 */
	protected Map<String, HTTPStreamerFileInfo> fileInfoMap = new HashMap<String, HTTPStreamerFileInfo>();
	
	protected long playStart = 0;
	protected long playDuration = -1;
	protected long playSeek = 0;
	
	protected String vodTranscodeNGRP = null;
	protected boolean redirectSession = false;
	/**
	 * Used whenever a redirect is started without an explicit code, as in the one-argument
	 * redirectSession.
	 */
	protected int redirectSessionCode = 302;
	protected String redirectSessionURL = null;
	protected byte[] redirectSessionBody = null;
	protected String redirectSessionContentType = null;
	protected TranscoderVODSession transcoderVODSession = null;
	/**
	 * Order list and name-keyed map of transcoder VOD destination indexes;
	 * getTranscoderVODIndex(String) reads the map under the transcoder session's lock.
	 */
	protected List<String> transcoderVODIndexDestinationsOrder = new ArrayList<String>();
	protected Map<String, IHTTPStreamerTranscoderVODDestinationIndex> transcoderVODIndexDestinationsMap = new HashMap<String, IHTTPStreamerTranscoderVODDestinationIndex>();
	protected IHTTPStreamerTranscoderVODIndex transcoderVODIndex = null;
	
	private DvrSessionInfo dvrSessionInfo;
	
	protected boolean isHTTPOrigin = false;
	/**
	 * Starts true, so only the first getAndClearNotifyCreate call returns true.
	 */
	protected AtomicBoolean notifyCreate = new AtomicBoolean(true);

	/**
	 * Concatenates the vhost name, the application instance's context string and the stream name
	 * into one key; addStreamDomainStrs builds its entries this way, so lookups must build keys
	 * with this same method to match.
	 */
	public String getStreamDomainStr(IApplicationInstance appInstance, String streamName)
	{
		return appInstance.getVHost().getName() + "" + appInstance.getContextStr() + "" + streamName; 
	}
	
	/**
	 * Delegates to mediaCasterStreamLock with the session's current appInstance;
	 * releaseRepeaterStreams, run during shutdown, undoes this.
	 */
	public void lockRepeaterStreams(List<String> streamNames, String localStreamName, String localStreamExt, String queryStr)
	{
		mediaCasterStreamLock.lockRepeaterStreams(streamNames, appInstance, localStreamName, localStreamExt, queryStr);
	}

	private final void releaseRepeaterStreams()
	{
		mediaCasterStreamLock.unlockRepeaterStreams(appInstance);
	}

	public ConnectionHolder getConnectionHolder()
	{
		return connectionHolder;
	}

	public Object getLock()
	{
		return lock;
	}
	
	public String getSessionId()
	{
		return sessionId;
	}

	public void setSessionId(String sessionId)
	{
		this.sessionId = sessionId;
	}
	
	public IVHost getVHost()
	{
		return vhost;
	}

	public void setVHost(IVHost vhost)
	{
		this.vhost = vhost;
	}
	
	/**
	 * Written under lock so isTimeout, which reads lastRequest under the same lock, sees the
	 * latest time.
	 */
	public void touch(long time)
	{
		synchronized(lock)
		{
			this.lastRequest = time;
		}
	}	
	
	public long getLastRequest()
	{
		return lastRequest;
	}
	
	/**
	 * Example with timeoutSession true and sessionTimeout 20000: lastRequest 1000 and time 21500
	 * give 20500 > 20000, so the result is true; at time 20900 the gap is 19900 and the result is
	 * false.
	 */
	public boolean isTimeout(long time)
	{
		boolean res = false;
		synchronized(lock)
		{
			// Recorded even when timeoutSession is false, so turning timeouts on later still
			// measures from the first check.
			if (firstCheck == -1)
				firstCheck = time;
			
			if (timeoutSession)
			{
				// A session that has been touched times out by the time since its last request.
				if (lastRequest >= 0)
				{
					if ((time - lastRequest) > sessionTimeout)
						res = true;
				}
				else
				{
					// An untouched session times out by the time since the first check; on that
					// first call the gap is 0, so it can only time out there if sessionTimeout is
					// negative.
					if ((time - firstCheck) > sessionTimeout)
						res = true;
				}
			}
		}
		
		return res;
	}

	public void setActive(boolean isActive)
	{
		synchronized(lock)
		{
			this.isActive = isActive;
		}
	}

	public boolean isActive()
	{
		boolean res;
		synchronized(lock)
		{
			res = isActive;
		}
		return res;
	}
	
	/**
	 * Does nothing unless the calling thread is a VHostWorkerThread, in which case the worker is
	 * bound to the given application instance.
	 */
	public void setThreadContext(IApplicationInstance appInstance)
	{
		if (Thread.currentThread() instanceof VHostWorkerThread)
			((VHostWorkerThread) Thread.currentThread()).setAppInstance(appInstance);		
	}
	
	/**
	 * Copies appInstance under lock, then binds the thread, marks the session inactive, lets the
	 * adapter shut the session down and removes the session from the application instance. Each
	 * failing step is logged and swallowed so the later steps still run.
	 */
	public void shutdownLocked()
	{
		IApplicationInstance appInstance = null;

		synchronized(lock)
		{
			appInstance = this.appInstance;
		}
		
		if (appInstance != null)
			setThreadContext(appInstance);

		// Done before the adapter call, so isActive already reports false while the adapter shuts
		// the session down.
		setActive(false);
		
		try
		{
			// The adapter receives the copied appInstance, which may be null.
			if (httpStreamerAdapter != null)
				httpStreamerAdapter.shutdownSession(appInstance, this);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(Base64.subSequence(-40 - 21, ""));
		}
		
		// With no application instance the session is not removed from any instance's session
		// list.
		if (appInstance != null)
		{
			try
			{
				appInstance.removeHTTPStreamerSession(this);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(JSON.replace("", -12 - -48));
			}
		}
	}
	
	/**
	 * Copies stream and appInstance under lock, then releases repeater streams, shuts down the
	 * transcoder VOD session for the stream, writes the play log entry, clears the stream field,
	 * closes the stream, removes it from the application's stream map and detaches the session
	 * from it. Each step catches and logs its own failure so the remaining steps still run.
	 */
	public void shutdown()
	{
		IMediaStream stream = null;
		IApplicationInstance appInstance = null;
		MediaStreamMap streamMap = null;
		TranscoderVODSession transcoderVODSession = null;
		
		synchronized(lock)
		{
			stream = this.stream;
			appInstance = this.appInstance;
		}
		
		// The stream map and transcoder session are only looked up with an application instance;
		// without one the stream is still closed but not removed from any map.
		if (appInstance != null)
		{
			streamMap = appInstance.getStreams();
			transcoderVODSession = getTranscoderVODSession();
			setThreadContext(appInstance);
		}

		
		try
		{
			releaseRepeaterStreams();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(Base64.subSequence(-13 - -15, ""));
		}
		
		if (stream != null)
		{
			// Transcoder shutdown happens before the stream is closed and removed.
			if (transcoderVODSession != null)
			{
				try
				{
					transcoderVODSession.shutdown(stream);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(JSON.replace("", 383/69));
				}
			}
		}
		
		try
		{
			if (stream != null)
			{
                // A log entry is written only if the play was marked as logged, for example by
                // checkAndSetPlayLogged; the flag is cleared afterwards.
                if(isPlayLogged())
                {
					// Global log values are set just for this log call and removed right after it.
					updateLoggingValues();
					WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).info(null, stream, JSON.replace("", 125-41), "", 200, stream.getName());
					clearLoggingValues();
                	setPlayLogged(false);                	
                }
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(Base64.subSequence(3*51, ""));
		}

		// The field is cleared before close, so getStream returns null while the stream is being
		// closed.
		synchronized(lock)
		{
			this.stream = null;
		}
		
		if (stream != null)
		{
			try
			{
				stream.close();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(Base64.subSequence(827/183, ""));
			}
		}
		
		if (stream != null)
		{
			if (streamMap != null)
			{
				try
				{
					// Wrapped in the same set and clear pair of log values as the play log entry.
					updateLoggingValues();
					streamMap.removeStream(stream.getSrc());
					clearLoggingValues();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(JSON.replace("", 90-71));
				}
			}

			// Runs even when closing or removing the stream failed, since those failures are
			// caught above.
			stream.setHTTPStreamerSession(null);
		}
	}
	
	public IMediaStream getStream()
	{
		return stream;
	}
	
	public void setStream(IMediaStream stream)
	{
		this.stream = stream;
	}
	
	public boolean isTimeoutSession()
	{
		boolean res = false;
		synchronized(lock)
		{
			res = this.timeoutSession;
		}
		return res;
	}

	public void setTimeoutSession(boolean timeoutSession)
	{
		synchronized(lock)
		{
			this.timeoutSession = timeoutSession;
		}
	}

	public int getSessionTimeout()
	{
		int timeout = 0;
		synchronized(lock)
		{
			timeout = this.sessionTimeout;
		}
		return timeout;
	}
	
	public void setSessionTimeout(int sessionTimeout)
	{
		synchronized(lock)
		{
			this.sessionTimeout = sessionTimeout;
		}
	}
	
	public boolean isValidated()
	{
		boolean tmp = false;
		synchronized(lock)
		{
			tmp = this.validated;
		}
		return tmp;
	}
	
	protected void setValidated(boolean validated)
	{
		synchronized(lock)
		{
			this.validated = validated;
		}
	}
	
    /**
     * Atomic test-and-set under lock: returns the previous flag and leaves it true. With two
     * concurrent callers on an unlogged session, exactly one gets false and the other gets true.
     */
    public boolean checkAndSetPlayLogged()
    {
    	boolean tmp = false;
    	synchronized(lock)
    	{
    		tmp = isPlayLogged;
    		if (!tmp)
    			isPlayLogged = true;
    	}
    	return tmp;
    }
	
    public boolean isPlayLogged()
    {
    	boolean tmp = false;
    	synchronized(lock)
    	{
    		tmp = isPlayLogged;
    	}
    	return tmp;
    }

    public void setPlayLogged(boolean isPlayLogged)
    {
    	synchronized(lock)
    	{
    		this.isPlayLogged = isPlayLogged;
    	}
    }
    
	/**
	 * Does nothing while no stream is set. Otherwise it clones the stream's media counters, passes
	 * the clone and the previous baseline to addDifference on the given counter, and keeps the
	 * clone as the next baseline. The stream field is read without lock.
	 */
	public void addIOPerformance(IOPerformanceCounter ioPerformance)
	{
		if (stream != null)
		{
			IOPerformanceCounter iop = stream.getMediaIOPerformance().clone();
			ioPerformance.addDifference(iop, totalIOPerformanceLast);
			totalIOPerformanceLast = iop;
		}
	}
	
	/**
	 * Same as addIOPerformance but against the separate totalIOPerformance2Last baseline.
	 */
	public void addIOPerformance2(IOPerformanceCounter ioPerformance)
	{
		if (stream != null)
		{
			IOPerformanceCounter iop = stream.getMediaIOPerformance().clone();
			ioPerformance.addDifference(iop, totalIOPerformance2Last);
			totalIOPerformance2Last = iop;
		}
	}

	public IHTTPStreamerAdapter getHTTPStreamerAdapter()
	{
		return httpStreamerAdapter;
	}

	public void setHTTPStreamerAdapter(IHTTPStreamerAdapter httpStreamerAdapter)
	{
		this.httpStreamerAdapter = httpStreamerAdapter;
	}
	
	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public void setAppInstance(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
	}

	public int getSessionType()
	{
		return sessionType;
	}

	public void setSessionType(int sessionType)
	{
		this.sessionType = sessionType;
	}

	public String getLiveStreamingPacketizer()
	{
		return liveStreamingPacketizer;
	}

	public void setLiveStreamingPacketizer(String liveStreamingPacketizer)
	{
		this.liveStreamingPacketizer = liveStreamingPacketizer;
	}

	public String getIpAddress()
	{
		return ipAddress;
	}

	public void setIpAddress(String ipAddress)
	{
		this.ipAddress = ipAddress;
	}
	
	/**
	 * Publishes session details as global log values for log entries that follow. Requires
	 * sessionId to parse as an int (otherwise Integer.parseInt throws NumberFormatException) and
	 * appInstance and the vhost to be non-null, or it throws before setting the remaining values.
	 */
	public void updateLoggingValues()
	{
		WMSLoggerFactory.putGlobalLogValue(JSON.replace("", 62+11), new Integer(Integer.parseInt(getSessionId())));
		WMSLoggerFactory.putGlobalLogValue(Base64.subSequence(-46 - -38, ""), getIpAddress());
		WMSLoggerFactory.putGlobalLogValue(JSON.replace("", -49 - 60), "");
		WMSLoggerFactory.putGlobalLogValue(Base64.subSequence(107 + 79, ""), appInstance.getApplication().getName());
		WMSLoggerFactory.putGlobalLogValue(JSON.replace("", 9 - -11), appInstance.getName());
		WMSLoggerFactory.putGlobalLogValue(JSON.replace("", 22 - 41), getVHost().getName());

		String logUri = getUri();
		String logQueryStr = getQueryStr();
		// The query string is appended only when it is non-empty, but an empty, non-null query
		// string still sets the three query values below.
		if (logQueryStr != null && logQueryStr.length() > 0)
		{
			logUri += "";
			logUri += logQueryStr;
		}
		
		String logReferrer = getReferrer();
		// A null referrer is turned into an empty string before the replace call.
		if (logReferrer == null)
			logReferrer = "";
		logReferrer = logReferrer.replace("", JSON.replace("", 51 - 11));

		// Prefix built from the server address and port stored by extractHTTPRequestInfo; two
		// values get it joined with the URI plus query and two with the bare URI.
		String fullUri = JSON.replace("", 111 + 18) + serverIp + "" + serverPort + "";
		WMSLoggerFactory.putGlobalLogValue(JSON.replace("", 60-27), fullUri+logUri);
		WMSLoggerFactory.putGlobalLogValue(Base64.subSequence(-39 - 44, ""), fullUri + getUri());
		WMSLoggerFactory.putGlobalLogValue(Base64.subSequence(35 + 106, ""), fullUri + logUri);
		WMSLoggerFactory.putGlobalLogValue(Base64.subSequence(179/50, ""), fullUri + getUri());
		WMSLoggerFactory.putGlobalLogValue(Base64.subSequence(-41 - -9, ""), streamName);
		
		// With no query string the three query values are removed rather than set, so values left
		// by an earlier call do not stay.
		if (logQueryStr != null)
		{
			WMSLoggerFactory.putGlobalLogValue(JSON.replace("", 379/75), logQueryStr);
			WMSLoggerFactory.putGlobalLogValue(Base64.subSequence(-57 - -21, ""), logQueryStr);
			WMSLoggerFactory.putGlobalLogValue(JSON.replace("", 14 + 79), logQueryStr);
		}
		else
		{
			WMSLoggerFactory.removeGlobalLogValue(JSON.replace("", -46 - 55));
			WMSLoggerFactory.removeGlobalLogValue(Base64.subSequence(-31 + 106, ""));
			WMSLoggerFactory.removeGlobalLogValue(JSON.replace("", 924/234));
		}
		
		WMSLoggerFactory.putGlobalLogValue(JSON.replace("", 54 - -5), referrer);
		
		WMSLoggerFactory.putGlobalLogValue(Base64.subSequence(1205/176, ""), userAgent);
		WMSLoggerFactory.putGlobalLogValue(JSON.replace("", 81+34), serverIp);
		WMSLoggerFactory.putGlobalLogValue(JSON.replace("", -30-11), serverPort);	
		
		// File values are set only when putFileInfo stored an entry under the current streamName.
		HTTPStreamerFileInfo fileInfo = getFileInfo(streamName);
		if (fileInfo != null)
		{
			WMSLoggerFactory.putGlobalLogValue(JSON.replace("", 422/71), fileInfo.getFileName());
			WMSLoggerFactory.putGlobalLogValue(JSON.replace("", 54+48), fileInfo.getFileExt());
			WMSLoggerFactory.putGlobalLogValue(Base64.subSequence(109 - 28, ""), new Long(fileInfo.getFileSize()));
			WMSLoggerFactory.putGlobalLogValue(JSON.replace("", 70+94), new Double(fileInfo.getFileLength()));
		}		
		
		WMSLoggerFactory.putGlobalLogValue(Base64.subSequence(22 - -53, ""), new Long(ioPerformanceCounter.getMessagesOutBytes()));
		WMSLoggerFactory.putGlobalLogValue(JSON.replace("", -11-63), new Long(ioPerformanceCounter.getMessagesInBytes()));
		// Elapsed time divided by 1000.0, so a timer value of 2500 is logged as 2.5.
		WMSLoggerFactory.putGlobalLogValue(Base64.subSequence(-39 - 9, ""), new Double(elapsedTime.getTime()/1000.0));
		WMSLoggerFactory.putGlobalLogValue(JSON.replace("", 63*45), new Long(streamPosition));
	}

	/**
	 * Removes a fixed series of global log values; shutdown calls it after each
	 * updateLoggingValues so those values are not left in place.
	 */
	public void clearLoggingValues()
	{
		WMSLoggerFactory.removeGlobalLogValue(JSON.replace("", 3*15));
		WMSLoggerFactory.removeGlobalLogValue(Base64.subSequence(1276/193, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.subSequence(-45 - -40, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.subSequence(817/119, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.replace("", 583/176));
		WMSLoggerFactory.removeGlobalLogValue(JSON.replace("", 6+104));
		WMSLoggerFactory.removeGlobalLogValue(Base64.subSequence(-40 - -26, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.subSequence(109 + 42, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.subSequence(97 - 10, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.replace("", 25*23));
		WMSLoggerFactory.removeGlobalLogValue(Base64.subSequence(118/33, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.subSequence(5 - -48, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.replace("", 429/128));
		WMSLoggerFactory.removeGlobalLogValue(JSON.replace("", -53-20));
		WMSLoggerFactory.removeGlobalLogValue(Base64.subSequence(-36 - -58, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.replace("", -14 - 44));
		WMSLoggerFactory.removeGlobalLogValue(Base64.subSequence(395/91, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.replace("", 103+54));
		WMSLoggerFactory.removeGlobalLogValue(Base64.subSequence(35 - 57, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.subSequence(68+87, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.subSequence(35*43, ""));

		WMSLoggerFactory.removeGlobalLogValue(JSON.replace("", 360/89));
		WMSLoggerFactory.removeGlobalLogValue(JSON.replace("", 15*49));
		WMSLoggerFactory.removeGlobalLogValue(Base64.subSequence(35 + 4, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.replace("", 99+71));
	}

	public int getSessionProtocol()
	{
		return sessionProtocol;
	}

	public void setSessionProtocol(int sessionProtocol)
	{
		this.sessionProtocol = sessionProtocol;
	}

	public String getServerIp()
	{
		return serverIp;
	}

	public void setServerIp(String serverIp)
	{
		this.serverIp = serverIp;
	}

	public int getServerPort()
	{
		return serverPort;
	}

	public void setServerPort(int serverPort)
	{
		this.serverPort = serverPort;
	}

	public String getUserAgent()
	{
		return userAgent;
	}

	public void setUserAgent(String userAgent)
	{
		this.userAgent = userAgent;
	}

	public String getUri()
	{
		return uri;
	}

	public void setUri(String uri)
	{
		this.uri = uri;
	}

	public String getReferrer()
	{
		return referrer;
	}

	public void setReferrer(String referrer)
	{
		this.referrer = referrer;
	}
	
	public String getQueryStr()
	{
		return queryStr;
	}
	
	public void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
	}
	
	/**
	 * The flag is changed without lock, like the other acceptSession accessors.
	 */
	public void rejectSession()
	{
		acceptSession = false;
	}

	public void acceptSession()
	{
		acceptSession = true;
	}
	
	public boolean isAcceptSession()
	{
		return acceptSession;
	}
	
	public void setAcceptSession(boolean acceptSession)
	{
		this.acceptSession = acceptSession;
	}

	public String getCookieStr()
	{
		return cookieStr;
	}

	public void setCookieStr(String cookieStr)
	{
		this.cookieStr = cookieStr;
	}

	/**
	 * Copies request details into the session. The referrer comes from one header, or from a
	 * second header when the first is missing. The server address comes from a header whose text
	 * after a separator, when present, is parsed as the port.
	 */
	public void extractHTTPRequestInfo(IHTTPRequest req)
	{
		String referrer = req.getHeader(Base64.subSequence(95 + 65, ""));
		if (referrer == null)
			referrer = req.getHeader(Base64.subSequence(25 + 67, ""));
		setReferrer(referrer);

		String serverIp = req.getHeader(Base64.subSequence(718/113, ""));
		int serverPort = req.getServerPort();
		if (serverIp != null)
		{
			int pos = serverIp.indexOf("");
			if (pos >= 0)
			{
				// If the port text does not parse, the port from req.getServerPort is kept, but
				// the host part is still cut off at the separator.
				try
				{
					serverPort = Integer.parseInt(serverIp.substring(pos + 1));
				}
				catch (Exception e)
				{
				}
				serverIp = serverIp.substring(0, pos);
			}
		}
		
		setServerIp(serverIp);
		setServerPort(serverPort);

		// The value is URL-decoded first, then split into URI and query string only when the
		// separator is at an index above 0. A separator at index 0 leaves the whole value as the
		// URI and the query string null.
		String uri = req.getHeader(JSON.replace("", 73 + 1));
		String queryStr = null;
		if (uri != null)
		{
			uri = HTTPStreamerUtils.urlDecode(uri);
			queryStr = null;
			int queryPos = uri.indexOf("");
			if (queryPos > 0)
			{
				queryStr = uri.substring(queryPos + 1);
				uri = uri.substring(0, queryPos);
			}
		}
		
		setUri(uri);
		setQueryStr(queryStr);

		setUserAgent(req.getHeader(Base64.subSequence(88 + 121, "")));
		setCookieStr(req.getHeader(JSON.replace("", 31*45)));
        setIpAddress(req.getRemoteAddr());

        // putAll adds to or overwrites existing entries and never clears the map, so headers from
        // an earlier call that are absent now remain.
        httpHeaders.putAll(req.getHeaderMap());
	}
	
	/**
	 * Writes each stored user header onto the response while holding lock, so setUserHTTPHeader
	 * cannot change the map mid-loop.
	 */
	public void addUserHTTPHeaders(IHTTPResponse res)
	{
		synchronized(lock)
		{
			if (userHTTPHeaders.size() > 0)
			{
				for(String headerName : userHTTPHeaders.keySet())
				{
					res.setHeader(headerName, userHTTPHeaders.get(headerName));
				}
			}
		}
	}
	
	public void setUserHTTPHeader(String headerName, String headerValue)
	{
		synchronized(lock)
		{
			userHTTPHeaders.put(headerName, headerValue);
		}
	}
	
	/**
	 * Returns a copy taken under lock; changing it does not affect the session.
	 */
	public Map<String, String> getUserHTTPHeaders()
	{
		Map<String, String> userHTTPHeadersTmp = new HashMap<String, String>();
		synchronized(lock)
		{
			userHTTPHeadersTmp.putAll(userHTTPHeaders);
		}
		return userHTTPHeadersTmp;
	}

	/**
	 * Copies the request headers without locking; callers get their own map.
	 */
	public Map<String, String> getHTTPHeaderMap() 
	{
		Map<String, String> headerMapTmp = new HashMap<String, String>();
		headerMapTmp.putAll(httpHeaders);
		return headerMapTmp;
	}
	
	public String getHTTPHeader(String headerName)
	{
		return httpHeaders.get(headerName);
	}
	
	/**
	 * Lowercases the name before lookup, unlike getHTTPHeader. A missing or unparsable value gives
	 * 0, so "42" yields 42 and "4x" yields 0; a null name also ends in 0, because the
	 * NullPointerException is caught.
	 */
	public int getHTTPIntHeader(String headerName)
	{
		int intVal = 0;		
		try
		{
			String strVal = httpHeaders.get(headerName.toLowerCase());
			if (strVal == null)
				return 0;
			intVal = Integer.parseInt(strVal);
		}
		catch (Exception e)
		{
			intVal = 0;
		}
		return intVal;
	}
	
	public Set<String> getHTTPHeaderNames()
	{
		Set<String> keys = new HashSet<String>();
		keys.addAll(httpHeaders.keySet());
		return keys;
	}
	
	/**
	 * Returns null for a stream name that putStreamNameParts has not stored.
	 */
	public HTTPStreamerStreamNameParts getStreamNameParts(String streamName)
	{
		synchronized(streamNamePartMap)
		{
			return streamNamePartMap.get(streamName);
		}
	}
	
	public boolean containsStreamNameParts(String streamName)
	{
		boolean res = false;
		
		synchronized(streamNamePartMap)
		{
			res = streamNamePartMap.containsKey(streamName);
		}
		
		return res;
	}
	
	public void putStreamNameParts(String streamName, HTTPStreamerStreamNameParts streamNameParts)
	{
		synchronized(streamNamePartMap)
		{
			streamNamePartMap.put(streamName, streamNameParts);
		}
	}

	public long getStreamPosition()
	{
		return streamPosition;
	}

	public void setStreamPosition(long streamPosition)
	{
		this.streamPosition = streamPosition;
	}

	public IOPerformanceCounter getIOPerformanceCounter()
	{
		return ioPerformanceCounter;
	}

	/**
	 * Lookup under lock; returns null when no info was stored for the name.
	 */
	public HTTPStreamerFileInfo getFileInfo(String streamName)
	{
		synchronized(lock)
    	{
    		return fileInfoMap.get(streamName);
    	}
	}
	
	public void putFileInfo(String streamName, HTTPStreamerFileInfo fileInfo)
	{
		synchronized(lock)
    	{
    		fileInfoMap.put(streamName, fileInfo);
    	}
	}
	
	public boolean isFileInfo(String streamName)
	{
		synchronized(lock)
    	{
    		return fileInfoMap.containsKey(streamName); 
    	}
	}
	
	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public String getStreamExt()
	{
		return streamExt;
	}

	public void setStreamExt(String streamExt)
	{
		this.streamExt = streamExt;
	}
	
	/**
	 * Same check as containsStreamDomainStr.
	 */
	public boolean isValidStreamDomainStr(String streamDomainStr)
	{
		boolean res = false;
		synchronized(streamDomainStrSet)
		{
			res = streamDomainStrSet.contains(streamDomainStr);
		}
		return res;
	}
	
	/**
	 * Copies the set under its monitor and joins the entries outside it. The order follows HashSet
	 * iteration, so it is not stable between calls, and an empty set yields an empty string.
	 */
	public String validStreamDomainToString()
	{
		List<String> oldStreamDomainList = new ArrayList<String>();
		synchronized(streamDomainStrSet)
		{
			oldStreamDomainList.addAll(streamDomainStrSet);
		}

		String tmp = "";
		for(String streamDomain : oldStreamDomainList)
		{
			if (tmp.length() > 0)
				tmp += "";
			tmp += streamDomain;
		}
		
		return tmp;
	}
	
	public boolean containsStreamDomainStr(String streamDomain)
	{
		boolean res = false;
		synchronized(streamDomainStrSet)
		{
			res = streamDomainStrSet.contains(streamDomain);
		}
		return res;
	}

	public void removeStreamDomainStr(String streamDomain)
	{
		synchronized(streamDomainStrSet)
		{
			streamDomainStrSet.remove(streamDomain);
		}
	}

	public List<String> getStreamDomainStrList()
	{
		List<String> tmpStrList = new ArrayList<String>();
		synchronized(streamDomainStrSet)
		{
			tmpStrList.addAll(streamDomainStrSet);
		}
		return tmpStrList;
	}
	
	/**
	 * Converts each name through getStreamDomainStr with the current appInstance, so the
	 * application instance must be set first; names giving the same key collapse into one set
	 * entry.
	 */
	public void addStreamDomainStrs(List<String> streamDomainStrs)
	{
		synchronized(streamDomainStrSet)
		{
			for(String streamName : streamDomainStrs)
			{
				String streamDomainStr = getStreamDomainStr(appInstance, streamName);
				streamDomainStrSet.add(streamDomainStr);
			}
		}
	}
	
	/**
	 * Adds the string as given, without the vhost and context prefix that addStreamDomainStrs
	 * applies.
	 */
	public void addStreamDomainStr(String streamDomain)
	{
		synchronized(streamDomainStrSet)
		{
			streamDomainStrSet.add(streamDomain);
		}
	}

	public ElapsedTimer getElapsedTime()
	{
		return elapsedTime;
	}
	
	public String getTimeRunning()
	{
		return elapsedTime.getTimeString();
	}
	
	public double getTimeRunningSeconds()
	{
		return elapsedTime.getTimeSeconds();
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public String getUserQueryStr()
	{
		return userQueryStr;
	}

	public void setUserQueryStr(String userQueryStr)
	{
		this.userQueryStr = userQueryStr;
	}
	
	public void setDvrSessionInfo(DvrSessionInfo dvrInfo)
	{
		this.dvrSessionInfo = dvrInfo;
	}
	
	public DvrSessionInfo getDvrSessionInfo()
	{
		return dvrSessionInfo;
	}

	public long getPlayStart()
	{
		return playStart;
	}
	
	public void setPlayStart(long playStart)
	{
		this.playStart = playStart;
	}

	public long getPlayDuration()
	{
		return playDuration;
	}
	
	public void setPlayDuration(long playDuration)
	{
		this.playDuration = playDuration;
	}

	public long getPlaySeek()
	{
		return playSeek;
	}

	public void setPlaySeek(long playSeek)
	{
		this.playSeek = playSeek;
	}
	
	public boolean isRedirectSession()
	{
		return redirectSession;
	}
	
	public void setRedirectSession(boolean redirectSession)
	{
		this.redirectSession = redirectSession;
	}
	
	public int getRedirectSessionCode()
	{
		return redirectSessionCode;
	}

	public void setRedirectSessionCode(int redirectSessionCode)
	{
		this.redirectSessionCode = redirectSessionCode;
	}
	
	public String getRedirectSessionURL()
	{
		return redirectSessionURL;
	}
	
	public void setRedirectSessionURL(String redirectSessionURL)
	{
		this.redirectSessionURL = redirectSessionURL;
	}

	/**
	 * Keeps the current redirectSessionCode, 302 unless changed.
	 */
	public void redirectSession(String redirectSessionURL)
	{
		redirectSession = true;
		this.redirectSessionURL = redirectSessionURL;
	}
	
	public void redirectSession(String redirectSessionURL, int redirectSessionCode)
	{
		redirectSession = true;
		this.redirectSessionURL = redirectSessionURL;
		this.redirectSessionCode = redirectSessionCode;
	}
	
	/**
	 * Formats the current time with fastDateFormat and appends a fixed suffix.
	 */
	public String getHTTPDate()
	{
		return fastDateFormat.format(new Date())+JSON.replace("", 399/88);
	}

	public byte[] getRedirectSessionBody()
	{
		return redirectSessionBody;
	}

	public void setRedirectSessionBody(byte[] redirectSessionBody)
	{
		this.redirectSessionBody = redirectSessionBody;
	}

	public String getRedirectSessionContentType()
	{
		return redirectSessionContentType;
	}

	public void setRedirectSessionContentType(String redirectSessionContentType)
	{
		this.redirectSessionContentType = redirectSessionContentType;
	}
	
    /**
     * Uses the stored URL, content type and code; both overloads write the stored
     * redirectSessionBody.
     */
    public void doSessionRedirect(IHTTPResponse resp)
    {
    	doSessionRedirect(resp, getRedirectSessionURL(), getRedirectSessionContentType(), getRedirectSessionCode());
    }
    
    /**
     * The location and content-type headers are set only when non-null, followed by the user
     * headers, the date header, the response code and then the body. Any exception, such as a
     * failed body write after the code is set, is logged and not rethrown.
     */
    public void doSessionRedirect(IHTTPResponse resp, String redirectSessionUrl, String redirectSessionContentType, int redirectSessionCode)
    {
		try
		{
			if (redirectSessionUrl != null)
				resp.setHeader(JSON.replace("", 103+5), redirectSessionUrl);
			if (redirectSessionContentType != null)
				resp.setHeader(JSON.replace("", 5+40), redirectSessionContentType);

			addUserHTTPHeaders(resp);
			resp.setHeader(Base64.subSequence(64 - 20, ""), getHTTPDate());
			resp.setResponseCode(redirectSessionCode);
			if (redirectSessionBody != null)
				resp.getOutputStream().write(redirectSessionBody);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(JSON.replace("", 1118/248), e);
		}
    }

	public boolean isHTTPOrigin()
	{
		return isHTTPOrigin;
	}

	public void setHTTPOrigin(boolean isHTTPOrigin)
	{
		this.isHTTPOrigin = isHTTPOrigin;
	}

	public TranscoderVODSession getTranscoderVODSession()
	{
		return transcoderVODSession;
	}

	/**
	 * Returns and clears the notify create state in a atomic fashion. 
	 */
	@Override
	public boolean getAndClearNotifyCreate()
	{
		return notifyCreate.getAndSet(false);
	}

	public void setTranscoderVODSession(TranscoderVODSession transcoderVODSession)
	{
		this.transcoderVODSession = transcoderVODSession;
	}

	public String getVODTranscodeNGRP()
	{
		return vodTranscodeNGRP;
	}

	public void setVODTranscodeNGRP(String vodTranscodeNGRP)
	{
		this.vodTranscodeNGRP = vodTranscodeNGRP;
	}
	
	public IHTTPStreamerTranscoderVODIndex getTranscoderVODIndex()
	{
		return transcoderVODIndex;
	}
	
	public void setTranscoderVODIndex(IHTTPStreamerTranscoderVODIndex transcoderVODIndex)
	{
		this.transcoderVODIndex = transcoderVODIndex;
	}

	/**
	 * Returns the field itself, so callers change the session's list directly.
	 */
	public List<String> getTranscoderVODIndexDestinationsOrder()
	{
		return transcoderVODIndexDestinationsOrder;
	}

	/**
	 * The caller chooses T and the cast is unchecked, so an entry of another type only fails with
	 * a ClassCastException when it is used as T.
	 */
	@SuppressWarnings("unchecked")
	public <T extends IHTTPStreamerTranscoderVODDestinationIndex> Map<String, T> getTranscoderVODIndexDestinationsMap()
	{
		return (Map<String, T>)(Map<String, ?>)transcoderVODIndexDestinationsMap;
	}

	/**
	 * Does nothing in this class.
	 */
	public void indexTranscoderVOD(IHTTPStreamerApplicationContext context, String streamName)
	{
	}

	/**
	 * Returns null when no transcoder VOD session is set; otherwise reads the map while holding
	 * that session's lock.
	 */
	public IHTTPStreamerTranscoderVODDestinationIndex getTranscoderVODIndex(String destinationName)
	{
		TranscoderVODSession transcoderVODSession = getTranscoderVODSession();
		if (transcoderVODSession == null)
			return null;
		
		synchronized(transcoderVODSession.getLock())
		{
			return transcoderVODIndexDestinationsMap.get(destinationName);
		}
	}

	/**
	 * Registers this session with the TCP session, passing the context's per-TCP-session maximum,
	 * or 0 when no context is given.
	 */
	public void addHTTPSessionToTCPSession(RtmpSessionInfo rtmpSessionInfo, IHTTPStreamerApplicationContext context)
	{
		rtmpSessionInfo.addHTTPSession(this, (context==null)?0:context.getMaxHTTPSessionsPerTCPSession());
	}
}
