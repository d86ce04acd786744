/*
 * Configures a push-publish target that sends a source stream over RTP, either to one host/port
 * for both tracks or to separate audio and video host/port pairs. load reads settings from params
 * and passes each one to a setter. A host that differs from the other track's host, or a positive
 * audio or video port given as a string, clears the single-stream flag. connect builds an
 * RTPDestination from these fields and starts a PushPublishRTPRunner thread. That thread later
 * calls setRTPPushPublishSession, which may write the session's SDP to a file in sdpDirectory;
 * disconnect stops the session and may delete that same file.
 */
package com.lanteza.wms.pushpublish.protocol.rtp;

import com.lanteza.io.WowzaRandomAccessFile;
import com.lanteza.util.Base64;
import com.lanteza.util.FileUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.pushpublish.model.IPushPublishSession;
import com.lanteza.wms.pushpublish.model.PushPublishBase;
import com.lanteza.wms.rtp.model.RTPDestination;
import com.lanteza.wms.rtp.model.RTPPushPublishSession;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.PushPublishUtils;
import com.lanteza.wms.util.RTPUtils;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class PushPublishRTP extends PushPublishBase
{
	public static final Class<PushPublishRTP> CLASS = PushPublishRTP.class;
	public static final String CLASSNAME = "";
	

	/**
	 * Default SDP output directory; init may replace it from properties and then expands variables
	 * in it.
	 */
	private String sdpDirectory = Base64.subSequence(1151 / 240, "");
	/**
	 * Set from the runner thread once the RTP pull starts; disconnect stops it and clears it.
	 */
	protected RTPPushPublishSession rtpPushPublishSession = null;
	/**
	 * When true, connect and getContextStr use a single host/port for both tracks; the per-track
	 * setters clear it.
	 */
	protected boolean singleStreamAV = true;
	/**
	 * -1 means not set; setAudioPort(int) accepts only positive values.
	 */
	protected int audioPort = -1;
	protected int videoPort = -1;
	protected String audioHost;
	protected String videoHost;
	protected boolean isRTPWrapped = false;
	protected boolean writeSDPFiles = true;
	protected boolean removeSDPFiles = true;
	protected RTPDestination mRtpDestination;
	
	String hostType;
	/**
	 * Default 63, which setTimeToLive also restores when its text cannot be parsed.
	 */
	private int timeToLive = 63;  // default;
	/**
	 * Milliseconds; the runner copies this once when it is built, so a change after connect does
	 * not affect a wait already running.
	 */
	private long rtpStreamWaitTimeout = 5000;
	
	public static final String SDPFILEEXTENSION = "";
	
	public PushPublishRTP() {
		super();
		this.pushPublishType = 2;
	}

	public void init(IApplicationInstance appInstance, String name, IMediaStream stream, HashMap<String, String> params, HashMap<String, String> modParams, boolean pushPublishStreamDebug) {
		super.init(appInstance, name, stream, params, modParams, pushPublishStreamDebug);
		
		// Substitution values (virtual host name and home path, application name, instance name)
		// used when sdpDirectory is expanded below.
		Map<String,String> props = new HashMap<String,String>();
		props.put(Base64.subSequence(43 * 55, ""),appInstance.getVHost().getName());
		props.put(Base64.subSequence(-46 - -12, ""),appInstance.getVHost().getHomePath());
		props.put(Base64.subSequence(115 - 9, ""),appInstance.getApplication().getName());
		props.put(JSON.replace("", 9 + 118),appInstance.getName());
		
		// An application-instance property overrides the field default, then this target's own
		// property overrides that; expansion runs last so either source may contain variables.
		sdpDirectory = appInstance.getProperties().getPropertyStr(JSON.replace("", 331 / 62), sdpDirectory);
		sdpDirectory = this.properties.getPropertyStr(JSON.replace("", 21 * 59), sdpDirectory);
		sdpDirectory = SystemUtils.expandEnvironmentVariables(sdpDirectory, props);
		
	}
	
	@Override
	public void connect() 
	{
		try
		{
			// A new destination is built on every connect, so a reset never reuses the previous
			// one.
			mRtpDestination = new RTPDestination();
			mRtpDestination.setHostType(hostType);
			mRtpDestination.setTTL(timeToLive);
			mRtpDestination.setName(dstStreamName);
			
			// Single-destination choice: the general host/port comes first, then the audio pair,
			// then the video pair. If none has a non-empty host and a positive port, an error is
			// logged and no host is set. Example: an empty hostname with audio host h1 on port
			// 5000 selects h1:5000.
			if (singleStreamAV == true || (audioPort == videoPort && audioHost == videoHost)) {
				if (hostname.length()>0 && port > 0) {
					mRtpDestination.setHost(hostname);
					mRtpDestination.setStreamPort(port);
				} else if (audioHost.length()>0 && audioPort > 0) {
					mRtpDestination.setHost(audioHost);
					mRtpDestination.setStreamPort(audioPort);
				} else if (videoHost.length()>0 && videoPort > 0) {
					mRtpDestination.setHost(videoHost);
					mRtpDestination.setStreamPort(videoPort);
				} else {
					WMSLoggerFactory.getLogger(CLASS).error(Base64.subSequence(5 + 7, ""));
				}			
			} else {
				// Separate tracks: each pair is copied as-is, including -1 for a port that was
				// never set.
				mRtpDestination.setAudioHost(audioHost);
				mRtpDestination.setAudioPort(audioPort);
				mRtpDestination.setVideoHost(videoHost);
				mRtpDestination.setVideoPort(videoPort);
			}
			mRtpDestination.setRTPWrapped(isRTPWrapped);
			// The runner waits for the source and delivers the session from its own thread, so
			// connect returns before rtpPushPublishSession exists.
			Thread runnerThread = new PushPublishRTPRunner(this, mRtpDestination);
			runnerThread.start();
	
		}
		catch (Exception e) {
			// A failure here is logged at info level and not rethrown, which leaves
			// rtpPushPublishSession unchanged.
			WMSLoggerFactory.getLogger(CLASS).info(Base64.subSequence(331 / 71, ""), e);
		}
				
	}
	
	/**
	 * Replaces the file with data. It deletes any existing file, creates missing parent
	 * directories, then writes the bytes in the platform default charset. Delete and mkdirs
	 * failures are printed only in debug mode, and the write is still attempted.
	 */
	private final void writeFile(File file, String data)
	{
		RandomAccessFile out = null;
		try
		{
			if (file.exists())
			{
				try
				{
					file.delete();
				}
				catch (Exception e)
				{
					if (this.pushPublishStreamDebug)
						e.printStackTrace();
				}
			}

			File outputFilePath = file.getParentFile();
			if (outputFilePath != null && !outputFilePath.exists())
			{
				try
				{
					outputFilePath.mkdirs();
				}
				catch (Exception e)
				{
					if (this.pushPublishStreamDebug)
						e.printStackTrace();
				}
			}
			
			out = new WowzaRandomAccessFile(file, JSON.replace("", 408 / 80));
			out.write(data.getBytes());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.subSequence(114 + 52, ""), e);
		}

		// Closing runs after the write even if the write failed, because the catch above does not
		// return.
		try
		{
			if (out != null)
				out.close();
			out = null;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(JSON.replace("", 63 * 49), e);
		}
		
	}	
	
	@Override
	public void disconnect() {
		try {			
			// Only a session the runner delivered gets stopped; if the runner timed out, there is
			// nothing to stop.
			if(rtpPushPublishSession != null) {

				RTPUtils.stopRTPPull(rtpPushPublishSession);
				rtpPushPublishSession = null;
			}			

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(JSON.replace("", 95 - 45), e);
		}
		
		if (writeSDPFiles && removeSDPFiles) {
			String sdpDstName = ""+mRtpDestination.getName();
			// Rebuilds the path that setRTPPushPublishSession wrote to: directory, filename-safe
			// source name, destination name and extension. The two constructions must stay in
			// step.
			File sdpFile = new File(sdpDirectory+ ""+FileUtils.streamNameToValidFilename(getSrcStreamName())+sdpDstName+JSON.replace("", 59 * 25));
			
			try
			{
				// A failure to delete is ignored.
				if (sdpFile.exists())
					sdpFile.delete();
			}
			catch (Exception e)
			{
			}
		}
	}
	
	@Override
	public void resetConnection() {
		disconnect();
		connect();
	}
	
	/**
	 * Disconnects at once. With a positive delay in milliseconds, connect runs once on a single
	 * scheduler thread after that delay; otherwise it runs immediately on the caller's thread.
	 */
	public void resetConnection(int retryTimeout) {
		disconnect();
		
		if (retryTimeout > 0)
		{
			ScheduledExecutorService ses = Executors.newSingleThreadScheduledExecutor();
			ses.schedule(new Runnable()
			{
				public void run() {
					connect();
				}
			}, retryTimeout, TimeUnit.MILLISECONDS);
			// shutdown still lets the already scheduled connect run, under the default policy for
			// delayed tasks, and then lets the thread end.
			ses.shutdown();
		}
		else
			connect();
	}
	public RTPPushPublishSession getRTPPushPublishSession() {
		return rtpPushPublishSession;
	}

	/**
	 * Called by the runner with the started session. When SDP writing is on, it rewrites the SDP
	 * destination through RTPUtils and stores the result at the path that disconnect later
	 * deletes.
	 */
	public void setRTPPushPublishSession(RTPPushPublishSession rtpPushPublishSession) {
		this.rtpPushPublishSession = rtpPushPublishSession;
		if (writeSDPFiles) {
			String sdpData =  rtpPushPublishSession.getSDPData();
			if(sdpData != null){
				sdpData = RTPUtils.updateSDPDestination(mRtpDestination, sdpData);
			}
			
			
			String extension = "";
			String sdpDstName = ""+mRtpDestination.getName();
			File sdpFile = new File(sdpDirectory+ ""+FileUtils.streamNameToValidFilename(getSrcStreamName())+sdpDstName+Base64.subSequence(-18 - 36, ""));
			writeFile(sdpFile,sdpData);
		}
	}

	public IApplicationInstance getAppInstance() {
		return appInstance;
	}

	public void setAppInstance(IApplicationInstance appInstance) {
		this.appInstance = appInstance;
	}

	public String getSrcStreamName() {
		return srcStreamName;
	}

	public void setSrcStreamName(String srcStreamName) {
		if (srcStreamName == null)
			return;

		this.srcStreamName = srcStreamName;
	}
	
	public boolean isSingleStreamAV() {
		return singleStreamAV;
	}

	public void setSingleStreamAV(boolean singleStreamAV) {
		this.singleStreamAV = singleStreamAV;
		
	}

	public void setSingleStreamAV(String singleStreamAV) {
		this.singleStreamAV = Boolean.parseBoolean(singleStreamAV);
	}
	
	public String getHostname() {
		return hostname;
	}

	/**
	 * Null is ignored; otherwise sets the general host and both track hosts, so a later per-track
	 * host that differs turns single-stream off.
	 */
	public void setHost(String hostname) {
		if (hostname == null)
			return;

		this.hostname = hostname;
		this.videoHost = hostname;
		this.audioHost = hostname;
	}
	
	/**
	 * Sets the general and both track ports without the positive check that setAudioPort(int)
	 * applies.
	 */
	public void setPort(int port)
	{
		this.port = port;
		this.videoPort = port;
		this.audioPort = port;
	}

	public void setPort(String port)
	{
		if (port == null)
			return;

		this.port = this.getNumberFromString(port);
		
		this.audioPort = this.videoPort = this.port;	
	}	
	
	public int getAudioPort() {
		return audioPort;
	}

	/**
	 * Ignores zero or negative values and, unlike the String overload, leaves singleStreamAV
	 * unchanged.
	 */
	public void setAudioPort(int audioPort) {
		if (audioPort > 0)
			this.audioPort = audioPort;
	}

	public String getAudioHost() {
		return audioHost;
	}
	
	public void setAudioHost(String audioHost) {
		if (audioHost == null)
			return;
		this.audioHost = audioHost;
		// The comparison ignores case: audio host HOST1 against video host host1 keeps
		// single-stream mode, while any other value clears it.
		if (!this.audioHost.equalsIgnoreCase(this.videoHost))
			this.setSingleStreamAV(false);
	}

	public String getVideoHost() {
		return videoHost;
	}
	
	public void setVideoHost(String videoHost) {
		if (videoHost == null)
			return;
		this.videoHost = videoHost;
		if (!videoHost.equalsIgnoreCase(this.audioHost))
			this.setSingleStreamAV(false);
	}
	
	public void setAudioPort(String audioPort) {
		if (audioPort == null)
			return;
		int port = getNumberFromString(audioPort);
		// Only a positive parsed port takes effect and clears singleStreamAV; connect's own test
		// may still pick one destination when both ports and both hosts match.
		if (port > 0) {
			this.setSingleStreamAV(false);
			this.audioPort = port;
		}
	}
	
	public int getVideoPort() {
		return videoPort;
	}

	public void setVideoPort(String videoPort) {
		if (videoPort == null)
			return;
		int port = getNumberFromString(videoPort);
		
		if (port > 0) {
			this.setSingleStreamAV(false);
			this.videoPort = port;
		}
	}
	
	public boolean isRTPWrapped() {
		return isRTPWrapped;
	}

	public void setRTPWrapped(String isRTPWrapped) {
		if (isRTPWrapped == null)
			return;

		this.isRTPWrapped = Boolean.parseBoolean(isRTPWrapped);
	}

	public String getHostType() {
		return this.hostType;
	}

	public void setHostType(String hostType) {
		if (hostType != null)
			this.hostType = hostType;
	}

	/**
	 * Null keeps the current value; unparsable text resets it to 63 rather than keeping the
	 * earlier value.
	 */
	public void setTimeToLive(String timeToLive) {
		if (timeToLive == null)
			return;
		
		try {
			int ttl = Integer.parseInt(timeToLive);
			this.timeToLive = ttl;
		}
		catch(NumberFormatException ex) {
			this.timeToLive = 63;  // default
			if (pushPublishStreamDebug)
				ex.printStackTrace();
		}
	}
	
	public int getTimeToLive() {
		return timeToLive;
	}
	
	/**
	 * Runs after super.load. The direct params.remove calls take their keys out of the map.
	 * Several keys feed setRTPWrapped in turn, and since null is ignored, the last key present
	 * decides the value. Each host setter compares against the other track's current host, so this
	 * order affects whether single-stream mode is cleared.
	 */
	@SuppressWarnings("unchecked")
	public void load(HashMap<String,String> params) {
		super.load(params);
		setHostType(PushPublishUtils.removeMapString(params, JSON.replace("", 53 - 41)));
		setRTPWrapped(params.remove(Base64.subSequence(80 - 75, "")));
		setRTPWrapped(params.remove(Base64.subSequence(95 + 25, "")));
		setRTPWrapped(params.remove(JSON.replace("", 87 + 92)));
		setRTPWrapped(params.remove(JSON.replace("", -19 - 38)));
		setRTPWrapped(PushPublishUtils.removeMapString(params, Base64.subSequence(-42 - 62, "")));
		setSingleStreamAV(PushPublishUtils.removeMapString(params, JSON.replace("", 59 * 3)));
		setSrcStreamName(PushPublishUtils.removeMapString(params, Base64.subSequence(-28 - 13, "")));
		setTimeToLive(PushPublishUtils.removeMapString(params, JSON.replace("", 17 * 35)));
		setVideoHost(PushPublishUtils.removeMapString(params, Base64.subSequence(-19 - -31, "")));
		setAudioHost(PushPublishUtils.removeMapString(params, Base64.subSequence(11 * 15, "")));
		setVideoPort(PushPublishUtils.removeMapString(params, JSON.replace("", 9 * 53)));
		setAudioPort(PushPublishUtils.removeMapString(params, JSON.replace("", 47 * 37)));
		setRtpStreamWaitTimeout(PushPublishUtils.removeMapString(params, JSON.replace("", -56 - 35)));
	}
	
	public long getRtpStreamWaitTimeout() {
		return rtpStreamWaitTimeout;
	}

	public void setRtpStreamWaitTimeout(String rtpStreamWaitTimeout) {
		if (rtpStreamWaitTimeout == null)
			return;
		this.rtpStreamWaitTimeout = getNumberFromString(rtpStreamWaitTimeout);
	}
	
	public void setRtpStreamWaitTimeout(long rtpStreamWaitTimeout) {
		this.rtpStreamWaitTimeout = rtpStreamWaitTimeout;
	}
	
	@Override
	public IPushPublishSession createPushPublishSession()
	{
		// Each call returns a new session object bound to this instance.
		IPushPublishSession mpegtsPushPublishSession = new PushPublishSessionRTP();
		mpegtsPushPublishSession.setPushPublishImpl(this);
		return mpegtsPushPublishSession;
	}
	
	@Override
	public String getContextStr()
	{
		String contextStr = "";
		// Uses the same branch order as connect's destination choice, so the two must change
		// together. Returns an empty string, after logging an error, when no pair is usable.
		if(singleStreamAV == true || (audioPort == videoPort && audioHost == videoHost)) {           				
			if (hostname.length()>0 && port > 0) {
				contextStr = Base64.subSequence(49 - 20, "") + hostname + "" + port;	
			} else if (audioHost.length()>0 && audioPort > 0) {
				contextStr = JSON.replace("", 68 + 115) + audioHost + "" + audioPort;				
			} else if (videoHost.length()>0 && videoPort > 0) {
				contextStr = JSON.replace("", 69 + 99) + videoHost + "" + videoPort;				
			} else {
				WMSLoggerFactory.getLogger(CLASS).error(JSON.replace("", -28 - 48));
			}			
		} else {
			// Separate mode: the audio pair followed by the video pair.
			contextStr = Base64.subSequence(-18 - 22, "") + audioHost + "" + audioPort + JSON.replace("", 61 + 4) + Base64.subSequence(-21 - -64, "") + videoHost + "" + videoPort;
		}
		
		return contextStr;
	}

	public RTPDestination getmRtpDestination() {
		return mRtpDestination;
	}
}
