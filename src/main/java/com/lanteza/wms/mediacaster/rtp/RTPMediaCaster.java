/*
 * Pulls a live stream into the server as an RTP session built from session description data, and
 * keeps reconnecting it in the background. init reads the transport mode, the stream timeout and
 * the provider class name, loads that provider by reflection, then connect marks the caster
 * connected and schedules a Reconnector on the vhost thread pool. The Reconnector sleeps, asks the
 * provider for description data and calls openRTPSession until a session opens or the caster is
 * disconnected. doWatchdog checks whether new play packets keep arriving and, after streamTimeout
 * ms without any, calls forceReset to close the session and schedule another reconnect. lock
 * guards connection and session state; stateLock guards only the reconnectPending and
 * watchdogActive flags, which keep a reconnect attempt and a watchdog pass from running together.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamContext;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPSessions;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.util.RTPUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.IoSession;

public class RTPMediaCaster extends MediaCaster {
	/**
	 * Used as the logger key for every error log in this class.
	 */
	private static final Class<RTPMediaCaster> loggerClass = RTPMediaCaster.class;

    public static final String RTSPTRANSPORTMODE_UDP_STR = "udp";
    public static final String RTSPTRANSPORTMODE_INTERLEAVE_STR = "";

    /**
     * transportMode starts at RTSPTRANSPORTMODE_UDP, and init replaces it with the app instance's
     * configured mode.
     */
    public static final int RTSPTRANSPORTMODE_UNKNOWN = 0;
    public static final int RTSPTRANSPORTMODE_INTERLEAVE = 1;
    public static final int RTSPTRANSPORTMODE_UDP = 2;
    public static final int RTSPTRANSPORTMODE_TUNNEL = 3;

	/**
	 * This handler is passed to the provider with each description request. onDisconnect resets
	 * only while connected, so a drop reported after disconnect() does not start a reconnect.
	 */
	class RTPSessionDescriptionSessionHandler implements IRTPSessionDescriptionSessionHandler
    {
		public void onDisconnect()
        {
            synchronized(lock) {
                if (connected)
                    forceReset();
            }
        }
    }

	/**
	 * Runs once per scheduleReconnect call on a pool thread and retries until a session opens or
	 * the caster is no longer connected or valid.
	 */
	class Reconnector implements Runnable {
		private RTPMediaCaster mediaCaster = null;

        public Reconnector(RTPMediaCaster mediaCaster) {
            this.mediaCaster = mediaCaster;
        }

        @Override
        public void run() {
        	// Goes up after every attempt, so retries ask the provider for index 0, then 1, then
        	// 2, and so on.
        	int streamNumber = 0;

        	int localReconnectCount = 0;

            // The shared counter is copied under lock so the start and end log lines show the same
            // count even if another Reconnector increments it.
            synchronized(lock) {
            	reconnectCount++;
            	localReconnectCount = reconnectCount;
            }

    		WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(JSON.replace("", 47 * 41) + mediaCaster.hashCode() + "" + appInstance.getContextStr() + "" + streamName + Base64.subSequence(-45 - -19, "") + localReconnectCount);

            try {
                // Resets timecodes on the current stream, if there is one, before the stream is
                // marked as not running.
                resetStreamTimecodes();

                synchronized(lock) {
                	setStreamRunning(false);
                }

                while (true) {
                    long now = System.currentTimeMillis();

                	// The 100 ms floor below also keeps this loop from spinning when the watchdog
                	// check makes it continue straight away: a configured delay of 0 still waits
                	// 100 ms.
                	int sleepTime = getReconnectDelay(now);
                    // ensure minimum sleep time (even if configured to zero)
                    sleepTime = Math.max(sleepTime, 100);

                    WMSLoggerFactory.getLogger(null).debug(Base64.subSequence(13 * 25, "") + sleepTime);

                    if (sleepTime > 0)
                        Thread.sleep(sleepTime);

                    // While a watchdog pass is running, this attempt is skipped and the loop
                    // sleeps again, so the two never reset the session at the same time.
                    synchronized (stateLock) {
                        if (watchdogActive)
                            continue;
                    }

                    boolean isValid = getMediaCasterStreamItem().isValid();

            		// The attempt time is taken before trying, so the success time recorded below
            		// is the time the attempt started.
            		long connectAttemptTime = System.currentTimeMillis();
            		setConnectLastAttempt(connectAttemptTime);
            		resetStreamTimeout();

            		synchronized(lock) {
            			// Exits when disconnect() has run or the stream item is no longer valid.
            			// Clearing reconnectPending lets a later scheduleReconnect start a new
            			// Reconnector.
            			if (mediaCaster == null || !connected || !isValid) {
            				synchronized (stateLock) {
            					reconnectPending = false;
            				}
            				break;
            			}

    					((ApplicationInstance)appInstance).notifyMediaCasterConnectStart(mediaCaster);

                        try
                        {
                            // Any exception from the provider or from opening the session is
                            // logged here, and the attempt counts as a failure, so the loop sleeps
                            // and tries the next index.
                            RTPSessionDescriptionData streamInfo = getStreamInfo(streamName, streamNumber);
                            if(streamInfo.isValid())
                            	openRTPSession(streamInfo);
                        }
                        catch (Exception e) {
                            WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.replace("", 19 * 11), Base64.subSequence(51 * 57, ""), getContextStr(), e.toString()), e);
                        }
                        streamNumber++;

                        // openRTPSession sets session only when the whole open sequence succeeded,
                        // so a non-null session is the success signal.
                        if (session != null) {
                            setConnectLastSuccess(connectAttemptTime);
                            synchronized (stateLock) {
                                reconnectPending = false;
                            }
                            ((ApplicationInstance)appInstance).notifyMediaCasterConnectSuccess(mediaCaster);
                            // Port warnings are turned back on, so the next run of failed opens
                            // logs its port problems again.
                            warnPortErrors = true;
                            break;
                        }
                        // if opening failed
                        ((ApplicationInstance)appInstance).notifyMediaCasterConnectFailure(mediaCaster);
            		}
                }
            } catch (Exception e) {
                WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.replace("", 64 + 29), Base64.subSequence(-66 + 124, ""), getContextStr(), e.toString()), e);
            }
    		WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(Base64.subSequence(10 - -60, "") + mediaCaster.hashCode() + "" + appInstance.getContextStr() + "" + streamName + Base64.subSequence(21 * 25, "") + localReconnectCount);
        }
    }

	/**
	 * reconnectPending stays true from scheduleReconnect until the Reconnector exits.
	 * watchdogActive is true only during doWatchdogInternal. stateLock guards both.
	 */
	private boolean reconnectPending = false;
	private boolean watchdogActive = false;
	private Object stateLock = new Object();

	private String streamName = null;
	/**
	 * Set to true by connect and false by disconnect. The Reconnector and onDisconnect test it
	 * under lock.
	 */
	private boolean connected = false;
	/**
	 * Non-null only after a complete, successful openRTPSession, and cleared by closeRTPSession.
	 */
	private RTPSession session = null;
	private IRTPSessionDescriptionDataProvider dataProvider = null;
	private IRTPSessionDescriptionSessionHandler sessionHandler = new RTPSessionDescriptionSessionHandler();
	private String dataProviderClassName = JSON.replace("", 40 - -4);
	/**
	 * Set to false after a failed port check, so repeated failures do not flood the log with the
	 * same port warnings.
	 */
	private boolean warnPortErrors = true;
	private int reconnectCount = 0;
	private int transportMode = RTSPTRANSPORTMODE_UDP;

	public RTPMediaCaster() {
		super();
		this.mediaCasterType = 3;

		WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(JSON.replace("", -15 - -11) + hashCode() + "");
	}

    /*
     * IMediaCaster
     */

    @Override
    public void init(MediaCasterStreamItem mediaCasterStreamItem, MediaCasterItem mediaCasterDef, IApplicationInstance appInstance, String streamName, String srcStreamExt) {
    	// The properties are read before loadDataProvider because the provider class name comes
    	// from them. streamName is set before connect because the pooled Reconnector reads it.
    	super.init(mediaCasterStreamItem, mediaCasterDef, appInstance, streamName, srcStreamExt);

    	WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(JSON.replace("", -53 - -44) + hashCode() + "");

    	this.transportMode = appInstance.getMediacasterRTPRTSPRTPTransportMode();
    	// A missing property keeps the current streamTimeout, and the same pattern keeps the
    	// default provider class name below.
    	this.streamTimeout = getProperties().getPropertyInt(JSON.replace("", 447 / 103), this.streamTimeout);
    	this.dataProviderClassName = getProperties().getPropertyStr(Base64.subSequence(66 + 37, ""), this.dataProviderClassName);

    	loadDataProvider();

    	this.streamName = streamName;

    	connect();
    }

	/**
	 * The provider class must have a public no-arg constructor. Any failure is logged and leaves
	 * dataProvider null, so getStreamInfo then returns null.
	 */
	private final void loadDataProvider() {
		try {
        	Class<?> providerClass = Class.forName(dataProviderClassName);
        	
        	if (providerClass != null) {
        		synchronized(lock) {
        			dataProvider = (IRTPSessionDescriptionDataProvider)providerClass.newInstance();
        			dataProvider.init(this);
        		}
        	}
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.subSequence(63 * 7, ""), Base64.subSequence(9 - 4, ""), getContextStr(), dataProviderClassName, e.toString()), e);
        }
	}

    /**
     * Returns null when no provider is loaded. Otherwise it passes sessionHandler, so the provider
     * can report disconnects back to this caster.
     */
    public RTPSessionDescriptionData getStreamInfo(String streamName, int streamIndex)
    {
        RTPSessionDescriptionData sdpFile = null;
        if (dataProvider != null)
        	sdpFile = dataProvider.getSessionDescriptionData(getAppInstance(), streamName, streamIndex, sessionHandler, this);
        return sdpFile;
    }

    public void onSessionStart(RTPSession session) {
    	if (dataProvider != null)
    		dataProvider.sessionStart(session);
    }

    /**
     * Builds one RTP session from description data. The session is published to session only if
     * the stream exists and its tracks were set up, played and recorded. Otherwise the reserved
     * session id is removed before returning.
     */
    public void openRTPSession(RTPSessionDescriptionData sessionDescriptionData) {
        synchronized(lock) {
        	// Any existing session is closed first, so at most one session is held. lock is
        	// reentrant, so closeRTPSession can lock it again here.
        	if (session != null)
        		closeRTPSession();

        	String sdpFileData = sessionDescriptionData.getSessionDescriptionData();

        	IApplicationInstance appInstance = getAppInstance();
    		RTPContext rtpContext = appInstance.getVHost().getRTPContext();

    		RTPSessions rtpSessions = rtpContext.getSessions();
    		String sessId = rtpSessions.getNextSessionId();

    		MediaCasterStreamContext mediaCasterStreamContext = sessionDescriptionData.getRTPStreamContext();
    		// Timeout and reconnect wait values from the stream context override the current ones,
    		// and the current values are the defaults.
    		if (mediaCasterStreamContext != null) {
    			setStreamTimeout(mediaCasterStreamContext.streamTimeout.get(streamTimeout));
    			setReconnectWaitTime(mediaCasterStreamContext.reconectWaitTime.get(reconnectWaitTime));
    		}

    		String sessName = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamName;
    		RTPStream rtpStream = RTPUtils.decodeStreamInfo(appInstance, sessionDescriptionData.getRTPStreamContext(), rtpContext, sessName, sdpFileData);
    		rtpStream.setRTSPPull(sessionDescriptionData.isPortsNegotiated());

    		boolean hasRTPPorts = true;
    		// When ports were not negotiated, every track's incoming RTP port, and its RTCP port
    		// if the track uses RTCP, is checked with the app instance. A single invalid port
    		// fails the whole open. Ports of 0 or below are not checked.
    		if (!sessionDescriptionData.isPortsNegotiated()) {
        		List<String> trackNames = rtpStream.getTrackNames();

        		for (String trackName : trackNames) {
        			RTPTrack rtpTrack = rtpStream.getTrack(trackName);
        			if (rtpTrack != null) {
	        			int rtpInPort = rtpTrack.getRTPInPortNum();
	        			int rtcpInPort = rtpTrack.getRTCPInPortNum();

	        			boolean isRTPInPortValid = true;
	        			boolean isRTCPInPortValid = true;

	        			if (rtpInPort > 0) {
	        				isRTPInPortValid = appInstance.isRTPIncomingDatagramPortValid(rtpInPort);
	        			}

	        			if (rtpTrack.isRTCP() && rtcpInPort > 0) {
	        				isRTCPInPortValid = appInstance.isRTPIncomingDatagramPortValid(rtcpInPort);
	        			}

	        			if (!isRTPInPortValid) {
	        				if (warnPortErrors) {
	        					WMSLoggerFactory.getLogger(RTPMediaCaster.class).warn(JSON.replace("", 392 / 83) + sessName + JSON.replace("", 23 - 50) + rtpInPort);
	        				}
	        				hasRTPPorts = false;
	        			}

	        			if (!isRTCPInPortValid) {
	        				if (warnPortErrors) {
	        					WMSLoggerFactory.getLogger(RTPMediaCaster.class).warn(JSON.replace("", 91 + 89) + sessName + JSON.replace("", 116 + 125) + rtcpInPort);
	        				}
	        				hasRTPPorts = false;
	        			}
        			}
        		}

        		// After a failed check, warnings stay off until a session opens successfully.
        		if (!hasRTPPorts) {
        			warnPortErrors = false;
        		}
        		else {
        			// Ports are acquired only after every track has passed, so a failed check
        			// reserves none.
        			for (String trackName : trackNames) {
        				RTPTrack rtpTrack = rtpStream.getTrack(trackName);
        				if (rtpTrack != null) {
			    			int rtpInPort = rtpTrack.getRTPInPortNum();
			    			
			    			if (rtpInPort > 0)
			    				rtpContext.acquireUDPPortPair(rtpInPort);
        				}
        			}
        		}
    		}


    		// The session is registered, and the stream is given the app, instance, name,
    		// extension and type, before announce. Source IP is checked and SSRC is not.
    		if (hasRTPPorts) {
    			RTPSession rtpSession = new RTPSession(sessId);

    			rtpSessions.addSession(rtpSession);

    			rtpStream.setMode(2);

    			rtpSession.addRTSPStream(rtpStream);

    			rtpSession.setAppInstance(appInstance);

    			rtpStream.setAppName(appInstance.getApplication().getName());
    			rtpStream.setAppInstanceName(appInstance.getName());

    			String[] streamNameExt = ModuleUtils.decodeStreamExtension(streamName, mediaCasterStreamItem.getStreamExt());

    			rtpStream.setStreamName(streamNameExt[0]);
    			rtpStream.setStreamNameLogging(streamNameExt[0]);

    			rtpStream.setStreamExt(streamNameExt[1]);

    			rtpStream.setStreamType(mediaCasterDef.getStreamType());

    			rtpStream.setCheckSSRC(false);
    			rtpStream.setCheckIpAddr(true);

    			rtpSessions.notifySessionCreate(appInstance, rtpSession);

    			RTPRequestStatus rts = new RTPRequestStatus();

    			rtpStream.announce(rts);

    			// announce may have bound an existing stream. Otherwise one is created, and if
    			// that also fails, session stays null and the id is removed below.
    			if (!rtpStream.streamExists()) {
    				rtpStream.createStream(rts, appInstance);
    			}

    			if (rtpStream.streamExists()) {
    				this.setStream(rtpStream.getStream());

    				List<String> trackNames = rtpStream.getTrackNames();
    				for (String trackName : trackNames) {
    					RTPTrack rtpTrack = rtpStream.getTrack(trackName);
    					if (rtpTrack != null) {
	    					// Each track is set up and played before the stream is recorded.
	    					rtpTrack.setup(rts, null);
	    					rtpTrack.play(rts, false);
    					}
    				}

    				rtpStream.record(rts);

    				rtpStream.getMetadataPacket();

    				// session is assigned only after every earlier step has succeeded, and only
    				// then is the provider told the session started.
    				session = rtpSession;

    				onSessionStart(rtpSession);
    			}
    		}
    		else {
    			session = null;
    		}

    		if (session == null) {
    			rtpSessions.removeSession(sessId);
    		}
        }
    }

    /**
     * Names of streams published by the source stream's live transcoders are collected first, so
     * their packetizers can be removed along with the source's own.
     */
    public void closeRTPSession() {
		WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(Base64.subSequence(17 * 51, "") + hashCode() + "" + appInstance.getContextStr() + "" + streamName + "");

		IMediaStream stream = null;
		synchronized(lock) {
			stream = getStream();
		}

		List<String> extraPacketizerNames = null;
		if (stream != null) {
			Map<String, ILiveStreamTranscoder> streamTranscoders = stream.getLiveStreamTranscoders();
			if (streamTranscoders != null) {
				for (ILiveStreamTranscoder streamTranscoder : streamTranscoders.values()) {
					List<Publisher> publishers = streamTranscoder.getPublishers();
					if (publishers != null) {
						for (Publisher publisher : publishers) {
							IMediaStream pubStream = publisher.getStream();
							if (pubStream != null) {
								if (extraPacketizerNames == null)
									extraPacketizerNames = new ArrayList<String>();

								extraPacketizerNames.add(pubStream.getName());
							}
						}
					}
				}
			}
		}

        // The provider is told to stop even when session is null.
        synchronized(lock) {
            if (dataProvider != null)
            	dataProvider.sessionStop(session);

            RTPSession localSession = this.session;

            // Shuts down the RTP session, removes the packetizers and detaches the stream. The
            // stream stays attached only when there was no session.
            if (localSession != null) {
            	IApplicationInstance appInstance = getAppInstance();
            	RTPContext rtpContext = appInstance.getVHost().getRTPContext();

                rtpContext.shutdownRTPSession(localSession);

                IMediaStream stream2 = getStream();

                if (stream2 != null) {
                	MediaStreamMap streamMap = appInstance.getStreams();

                    streamMap.removeLiveStreamPacketizer(stream2.getName());

                    if (extraPacketizerNames != null) {
                    	for (String packetizerName : extraPacketizerNames) {
                        	streamMap.removeLiveStreamPacketizer(packetizerName);
                    	}
                    }
                }

                this.setStream(null);
            }

            this.session = null;
            // -1 means no missing-packet time or sequence has been recorded, so the next session's
            // watchdog starts counting from scratch.
            this.streamMissingTime = -1;
            this.streamLastSeq = -1;
        }
    }

    /**
     * Always returns true. connected is set before scheduling, so the Reconnector's connected
     * check passes.
     */
    public boolean connect() {
    	boolean result = true;

        synchronized(lock) {
        	this.connected = true;

            scheduleReconnect();
        }

        return result;
    }

	/**
	 * Tests and sets the flag under stateLock, so concurrent callers start at most one
	 * Reconnector. The task is submitted outside stateLock.
	 */
	private final void scheduleReconnect() {
		boolean reconnect = false;

        synchronized (stateLock) {
            if (!reconnectPending) {
            	reconnectPending = true;
            	reconnect = true;
            }
        }

        if (reconnect) {
            Runnable reconnector = new Reconnector(this);

            IApplicationInstance appInstance = getAppInstance();
            appInstance.getVHost().getThreadPool().execute(reconnector);
        }
    }

    /**
     * Player registration needs no tracking here.
     */
    @Override
    public void registerPlayer(IMediaStreamPlay streamPlayer) {

    }

    @Override
    public void unregisterPlayer(IMediaStreamPlay streamPlayer) {

    }

    @Override
    public void sessionOpened(IoSession session) {
    	WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(Base64.subSequence(38 - -63, ""));
    }

    @Override
    public void sessionClosed(IoSession session) {
    	WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(JSON.replace("", 56 - -6));
    }

    /**
     * connected is cleared first, so a running Reconnector exits at its next check and
     * onDisconnect no longer triggers resets.
     */
    public void disconnect() {
        synchronized(lock) {
    		WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(Base64.subSequence(108 + 35, "") + hashCode() + "" + appInstance.getContextStr() + "" + streamName + "");

        	connected = false;

        	setStreamRunning(false);

        	closeRTPSession();
        }
    }

    /**
     * Closes the session and schedules a reconnect. If one is already pending, no second
     * Reconnector is started.
     */
    @Override
    public void forceReset() {
        synchronized(lock) {
    		WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(Base64.subSequence(59 + 11, "") + hashCode() + "" + appInstance.getContextStr() + "" + streamName + Base64.subSequence(85 - 7, ""));

            setStreamRunning(false);

            closeRTPSession();

        	// schedule reconnect
        	scheduleReconnect();
        }
    }

    /**
     * A stream that does not support timecode control is only warned about, and its timecodes are
     * left as they are.
     */
    public void resetStreamTimecodes() {
    	IMediaStream mediaStream = getStream();
    	if (mediaStream != null) {
    		if (mediaStream instanceof IMediaStreamTimecodeControl) {
        		WMSLoggerFactory.getLogger(RTPMediaCaster.class).debug(JSON.replace("", 383 / 89));
    			((IMediaStreamTimecodeControl)mediaStream).resetTimecodes();
    		}
    		else {
        		WMSLoggerFactory.getLogger(RTPMediaCaster.class).warn(Base64.subSequence(14 + 19, ""));
    		}
    	}
    }

    /**
     * waitForStop is not used. Shutdown is the same as disconnect.
     */
    @Override
    public void shutdown(boolean waitForStop) {
		WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(Base64.subSequence(41 * 43, "") + hashCode() + "" + appInstance.getContextStr() + "" + streamName + JSON.replace("", -25 + 68) + streamName);
        disconnect();
    }

    /**
     * Returns false in every case. It skips the check while a reconnect is pending. watchdogActive
     * is cleared even after an exception, because the catch comes before it.
     */
    @Override
    public boolean doWatchdog() {
        boolean result = false;

        synchronized (stateLock) {
            if (reconnectPending)
                return result;

            watchdogActive = true;
        }

        try {
            result = doWatchdogInternal();
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.replace("", 47 * 23), JSON.replace("", 43 * 5), getContextStr(), e.toString()), e);
        }

        synchronized (stateLock) {
            watchdogActive = false;
        }

        return result;
    }

    /**
     * Skips the timeout checks while the provider reports idle. Stops early, recording nothing,
     * when validateMediaCaster fails.
     */
    public boolean doWatchdogInternal() {
    	boolean isDataProviderIdle = false;

        synchronized(lock) {
	        if (dataProvider != null)
	        	isDataProviderIdle = dataProvider.doIdle(this);
        }

    	if(!validateMediaCaster())
    		return false;

    	boolean needsReset = false;
    	int stimeoutReason = 0;
    	long tt = 0;

        long now = System.currentTimeMillis();

        if (!isDataProviderIdle) {
	    	// Reason codes set below: 1 when the timeout is disabled, 6 when there is no session,
	    	// 4 when there is no stream, 100 when a new packet arrived and 101 when none did. 0
	    	// stays when the provider is idle.
	    	if (streamTimeout <= 0) {
	    		stimeoutReason = 1;
	    	}
	    	else {
	            synchronized(lock) {
	            	if (session == null) {
	            		stimeoutReason = 6;
	            	}
	            	else {
		            	IMediaStream stream = getStream();
		            	if (stream == null) {
		            		stimeoutReason = 4;
		            	}
		            	else {
			            	stimeoutReason = 100;

			            	List<AMFPacket> playPackets = stream.getPlayPackets();

			            	boolean hasPacket = false;
			            	if (playPackets.size() > 0) {
				                // Only the newest play packet's sequence counts. If it matches
				                // last pass's, no new data arrived, even if the list is not empty.
				                long lastSeq = playPackets.get(playPackets.size() - 1).getSeq();
				                if (lastSeq != streamLastSeq) {
				                	streamLastSeq = lastSeq;
			                		hasPacket = true;
				                }
			            	}

			            	if (!hasPacket) {
			            		stimeoutReason = 101;
			            		// Example with streamTimeout 12000: the first pass without new
			            		// data stores now. A pass 13000 ms later gets tt = 13000 > 12000
			            		// and resets. At exactly 12000 there is no reset.
			            		if (streamMissingTime == -1) {
			            			streamMissingTime = now;
			            		}
			            		else {
			                        tt = now - streamMissingTime;
			                        if (tt > streamTimeout)
			                        	needsReset = true;
			            		}
			            	}
			            	else
			            		streamMissingTime = -1;

			            	if (needsReset) {
			            		setStreamRunning(false);

			            		resetStreamTimeout();

			            		// The reset goes ahead only if resetMediaCaster allows it.
			            		// forceReset then closes the session and schedules a reconnect.
			            		if (resetMediaCaster()) {
			    	        		WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(JSON.replace("", 112 + 103) + hashCode() + "" + appInstance.getContextStr() + "" + streamName + JSON.replace("", 33 - -23) + streamTimeout + Base64.subSequence(159 / 39, "") + tt + JSON.replace("", -46 - 23) + stimeoutReason);

			            	        // reset time out
			            			setStreamTimeoutLastReset(now);

			            			forceReset();
			            		}
			            	}
			            	else if (hasPacket) {
			            		// The stream is marked running only on a pass that saw a new
			            		// packet.
			            		setStreamRunning(true);
			            	}
		            	}
	            	}
	            }
	        }
        }
        // The reason and time are recorded on every pass that got past validation, including idle
        // provider passes.
        setStreamTimeoutReason(stimeoutReason);
        setStreamTimeoutLastTime(now);

    	return false;
    }

	/**
	 * This mode is read and written without locking.
	 */
	public int getRTPRequestTransportMode() {
		return transportMode;
	}

	public void setRTPRequestTransportMode(int transportMode) {
		this.transportMode = transportMode;
	}
}
