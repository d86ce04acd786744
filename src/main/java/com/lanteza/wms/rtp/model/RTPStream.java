/*
 * Binds one RTP/RTSP session to a server media stream and carries it from setup to teardown.
 * createStream builds the IMediaStream, and for non-live content it opens a media reader. describe
 * inspects the latest audio and video packets, creates the RTPTracks with their packetizers and
 * returns the SDP text. play and record go through startPlayback, which positions the reader and
 * starts publishing or playing. idle is polled to enforce the session timeout (fed by touch) and
 * to drive playback, and shutdown releases everything so createStream can run again. Most mutable
 * state is guarded by streamLock, which is also shared with the RTP player.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.h265.H265CodecConfigParts;
import com.lanteza.wms.media.h265.H265Utils;
import com.lanteza.wms.media.model.CodecConfigInfoUtils;
import com.lanteza.wms.media.model.ICodecConfigInfoVideo;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.rtp.packetizer.IRTPPacketizer;
import com.lanteza.wms.rtp.transport.IUDPTransport;
import com.lanteza.wms.rtp.transport.RTPMulticastTransport;
import com.lanteza.wms.rtp.transport.RTPUDPTransportMina;
import com.lanteza.wms.rtsp.RTSPCore;
import com.lanteza.wms.rtsp.RTSPRequestAdapter;
import com.lanteza.wms.rtsp.RTSPStatics;
import com.lanteza.wms.rtsp.RTSPTunnelingSession;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.stream.rtp.MediaStreamRTPPlay;
import com.lanteza.wms.stream.rtp.RTPPlayer;
import com.lanteza.wms.transport.udp.UDPPortSharingManager;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.VHost;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.mina.common.IoSession;

public class RTPStream 
{
	/**
	 * Targets for the extra SDP lines in rtspExtraLines: describe writes STREAM lines after the
	 * session-level header, AUDIO lines inside the audio media section, and VIDEO lines inside the
	 * video media section and inside the MPEG-TS stream media section.
	 */
	public static final int SDPLOCATION_STREAM = 0;	
	public static final int SDPLOCATION_AUDIO = 1;
	public static final int SDPLOCATION_VIDEO = 2;

	
	/**
	 * Direction of the stream; startPlayback replaces MODE_UNKNOWN with the mode of the first play
	 * or record call and never changes it afterwards.
	 */
	public static final int MODE_UNKNOWN = 0;
	public static final int MODE_PLAY = 1;
	public static final int MODE_PUBLISH = 2;
	
	/**
	 * Ids for the audio/video sync strategy; avSyncNameToId maps configured names onto them and
	 * isAVSyncNonSR groups SYSTEMCLOCK and RTPTIMECODE as the methods that do not rely on RTCP
	 * sender reports.
	 */
	public static final int AVSYNCMETHODS_UNKNOWN = 0;
	public static final int AVSYNCMETHODS_SENDERREPORT = 1;
	public static final int AVSYNCMETHODS_SYSTEMCLOCK = 2;
	public static final int AVSYNCMETHODS_RTPTIMECODE = 3;
	
	/**
	 * Keys for the streamInfo map, whose non-null entries getMetadataPacket copies into the
	 * session-info object of the metadata packet.
	 */
	public static final String STREAMINFO_SESSIONPROTOCOLVERSION               = "";
	public static final String STREAMINFO_SESSIONPORIGIN                       = "";
	public static final String STREAMINFO_SESSIONNAME                          = "";
	public static final String STREAMINFO_SESSIONINFORMATION                   = "";
	public static final String STREAMINFO_SESSIONURI                           = "uri";
	public static final String STREAMINFO_SESSIONEMAILADDRESS                  = "";
	public static final String STREAMINFO_SESSIONPHONENUMBER                   = "";
	public static final String STREAMINFO_SESSIONCONNECTIONDATA                = "";
	public static final String STREAMINFO_SESSIONBANDWIDTH                    = "";
	public static final String STREAMINFO_SESSIONTIMING                       = "";
    public static final String STREAMINFO_SESSIONREPEATTIMES                  = "";
	public static final String STREAMINFO_SESSIONTIMEZONES                    = "";
	public static final String STREAMINFO_SESSIONATTRIBUTES                   = "";
	
	/**
	 * Field defaults that initProperties can later replace through applyStreamContext.
	 */
	public static final String DEFAULT_RTSPSESSIONNAME						  = "";
	public static final boolean DEFAULT_RTPIGNOREPROFILELEVELID 			  = false;
	public static final boolean DEFAULT_RTPIGNORESPROPPARAMETERSETS 		  = false;
	
	/**
	 * tracks holds the tracks that describe, setup and play work with, keyed by track id;
	 * internalTracks is a separate set that getMetadataPacket prefers whenever it is non-empty.
	 */
	private Map<String, RTPTrack> tracks = new HashMap<String, RTPTrack>();
	private Map<String, RTPTrack> internalTracks = new HashMap<String, RTPTrack>();
	
	/**
	 * Free-form key to track-id lookup filled by addTrackId; nothing else in this class reads it.
	 */
	private Map<String, String> trackIds = new HashMap<String, String>();
	
	private RTPSession session = null;
	private RTPContext context = null;
	private IMediaStream stream = null;
	private String streamId = null;
	/**
	 * Guards stream, the track maps, the info maps and the playback flags; createStream also hands
	 * it to the RTPPlayer so that player and stream serialize on the same monitor.
	 */
	private Object streamLock = new Object();
	/**
	 * Cached application instance: set from the created stream's owner in createStream and cleared
	 * on creation failure and in shutdown, after which getAppInstance falls back to a name lookup
	 * through the vhost.
	 */
	private AtomicReference<IApplicationInstance> appInstanceRef = new AtomicReference<IApplicationInstance>(null);
	
	/**
	 * When set, tracks are expected to resync audio and video on each RTCP sender report; it can
	 * be changed by the stream context in applyStreamContext.
	 */
	private boolean resyncAudioVideoOnSR = false;
	
	private Map<String, String> streamInfo = new HashMap<String, String>();
	private Map<String, String> streamAttributes = new HashMap<String, String>();
	/**
	 * Track ids for which a metadata packet was already sent; checkSendMetadata sends one packet
	 * per id until resetSentMetadataFlag empties the set.
	 */
	private Set<String> sentMetadataTrackIds = new HashSet<String>();
	
	private String streamType = null;
	
	private String host = null;
	private String outHost = null; 
	/**
	 * appName and appInstanceName must both be non-null for getAppInstance to resolve an instance
	 * by name through the vhost.
	 */
	private String appName = Base64.subSequence(66+72, "");
	private String appInstanceName = JSON.replace("", 39*59);
	private String streamName = Base64.subSequence(49-8, "");
	private String streamNameLogging = JSON.replace("", 100+121); 
	private String streamExt = JSON.replace("", 15*45);
	private String streamQueryStr = "";
	
	private String rtspBindIpAddress = null;
	private String rtspConnectionIpAddress = Base64.subSequence(1134/214, "");
	private String rtspConnectionAddressType = Base64.subSequence(461/83, "");
	private String rtspOriginIpAddress = Base64.subSequence(53-48, "");
	private String rtspOriginAddressType = JSON.replace("", 60-(-7));
	
	/**
	 * Copied from the stream context in applyStreamContext; read under streamLock by
	 * isRTSPAlwaysUseSDPPorts.
	 */
	private boolean rtspAlwaysUseSDPPorts = false;
		
	/**
	 * These stay at their initial values unless a caller uses the setters; nothing in this class
	 * derives them.
	 */
	private long streamSessionId = -1;
	private long streamSessionVersion = -1;
	private String streamSessionIp = null;
	
	/**
	 * Plain flags read by other code through isCheckSSRC and isCheckIpAddr; this class never
	 * consults them itself.
	 */
	private boolean checkSSRC = true;
	private boolean checkIpAddr = false;
	
	/**
	 * Created lazily by getUDPTransport and unbound in shutdown, after which it is cleared so the
	 * next call builds a fresh one.
	 */
	private IUDPTransport udpTransport = null;
	
	/**
	 * Overwritten in createStream from the application instance, and forced to SYSTEMCLOCK by
	 * startPlayback when the stream first starts with at most one track.
	 */
	private int avSyncMethod = AVSYNCMETHODS_SENDERREPORT;
	/**
	 * Default that createStream replaces with the application instance's RTCP wait setting.
	 */
	private int maxRTCPWaitTime = 10000;
	
	private int mpegtsVideoPID = -1;
	private int mpegtsAudioPID = -1;
	private int mpegtsAudioBitrate = -1;
	private int mpegtsVideoBitrate = -1;
	private String mpegtsAudioLanguage = null;
	private int mpegtsProgramID = -1;
	
	private boolean rtsp = false;
	private boolean rtspPull = false;
	
	private int mode = MODE_UNKNOWN;
	
	private String transportMode = null;
	
	/**
	 * Wall-clock anchor for getNormalizedNTPTimecode, which maps the first timecode it is given
	 * (remembered in normalizedBaseTimecode, -1 until then) onto this construction time.
	 */
	private long startTimeMillis = System.currentTimeMillis();
	private long normalizedBaseTimecode = -1;
	
	/**
	 * repeaterStreamNames is used only as the monitor for lockRepeaterStreams and
	 * unlockRepeaterStreams; the acquired items go into repeaterStreamItems, and repeatersLocked
	 * makes locking happen at most once per RTPStream.
	 */
	private List<String> repeaterStreamNames = new ArrayList<String>();
	private List<MediaCasterStreamItem> repeaterStreamItems = new ArrayList<MediaCasterStreamItem>();
	private boolean repeatersLocked = false;
	/**
	 * Set by the first initProperties call so the property layering runs once per RTPStream, even
	 * across shutdown and a later createStream.
	 */
	private AtomicBoolean propertiesInitialized = new AtomicBoolean(false);
	/**
	 * Once the live stream's elapsed time exceeds this, isPublishStreamReady reports ready without
	 * waiting for packets; a value of 0 or less disables the shortcut.
	 */
	private int streamReadyTimeout = 10000; // 10 seconds
	
	/**
	 * Class name loaded by reflection in createMetadataProvider; when null the built-in
	 * getMetadataPacket is used.
	 */
	private String rtpMetadataProviderClass = null;
	private boolean forceMPEGTSOut = false;
	/**
	 * forceMPEGTSOut is the configured default; mpegtsOut is the effective choice that describe
	 * settles for each DESCRIBE and that transportFindBestMatch and switchSetupToMPEGTS read.
	 */
	private boolean mpegtsOut = false;
	private boolean forceRTSPInterleaved = false;
	
	/**
	 * Which media types isPublishStreamReady waits for; lockRepeaterStreams overwrites them from
	 * the media caster definition and then from the application's media caster properties, so the
	 * application setting wins.
	 */
	private boolean requireAudioReady = true;
	private boolean requireVideoReady = true;
	
	/**
	 * Copied from the stream context; exposed through getters for the transport code, not read
	 * here.
	 */
	private boolean refuseIncomingUDPConnections = false;
	private boolean refuseOutgoingUDPConnections = false;
	
	private String rtspSessionName = DEFAULT_RTSPSESSIONNAME;
	private String rtspSessionDescription = null;
	
	/**
	 * Raw SDP lines injected by describe at the position named by each entry's target.
	 */
	private List<RTSPExtraLine> rtspExtraLines = new ArrayList<RTSPExtraLine>();
	    
    private boolean sendSDESEvents = true;
    
    /**
     * Next interleaved channel number; getAutoAllocateInterleavePorts hands out 0, 2, 4 and so on.
     */
    private int nextInterleavePort = 0;

    /**
     * One extra SDP line together with the SDPLOCATION_* section it belongs in.
     */
    class RTSPExtraLine
    {
    	String line = null;
    	int target = 0;
    	
    	public RTSPExtraLine(int target, String line)
    	{
    		this.target = target;
    		this.line = line;
    	}
    }
    
	/**
	 * Decided in initProperties from the stream type's properties; when true, describe, getRTPInfo
	 * and the readiness checks read the live IMediaStream by name, otherwise they read
	 * mediaReader.
	 */
	private boolean live = false;
	/**
	 * Opened by createStream only for non-live content with RTSP VOD enabled, closed and cleared
	 * by shutdown.
	 */
	private IMediaReader mediaReader = null;
	
	/**
	 * When false, createStream opens no media reader, so describe on non-live content finds no
	 * source and reports 404.
	 */
	private boolean rtspVODEnabled = true;
	
	/**
	 * Session timeout in milliseconds: idle closes the connection when no touch arrives for longer
	 * than this; 0 or less turns the check off.
	 */
	private int rtspSessionTimeout = 90000;
	
	private boolean rtpIgnoreProfileLevelId = DEFAULT_RTPIGNOREPROFILELEVELID;
	private boolean rtpIgnoreSPropParameterSets = DEFAULT_RTPIGNORESPROPPARAMETERSETS;
	private int rtspMaximumPendingWriteBytes = 0;
	
	/**
	 * touchCount is bumped by touch; isTimeout compares it with lastTouchCount to detect activity
	 * and measures idle time from lastTimeoutCheck, all under timeoutLock so touch never contends
	 * with streamLock.
	 */
	private long touchCount = 0;
	
	private Object timeoutLock = new Object();
	private long lastTouchCount = -1;
	private long lastTimeoutCheck = -1;
	
	/**
	 * Starts true and is cleared by startPlayback; pause sets it again.
	 */
	private boolean paused = true;
	/**
	 * Set by startPlayback when a ranged play follows an earlier start, so the play side can
	 * restart delivery; cleared through setResetPlayStream.
	 */
	private boolean resetPlayStream = false;
	/**
	 * Becomes true at the end of the first successful startPlayback; later calls skip stream
	 * opening and treat non-live plays as seeks.
	 */
	private boolean streamStarted = false;
	
	/**
	 * VOD position state set by startPlayback: vodStartTimeTC is the timecode the reader was
	 * positioned at, vodLastTimeTC starts equal to it, and vodPlayLen is the requested end only
	 * when it matches the file duration.
	 */
	private long vodStartTimeTC = 0L;	
	private long vodLastTimeTC = 0L;
	private long vodPlayLen = 0L;
	
	/**
	 * Fixed destination for the RTP output; when set, describe takes multicast addresses and ports
	 * from it, startPlayback skips VOD positioning and RTP-Info, and idle does not drive the
	 * player.
	 */
	private RTPDestination rtpDestination = null;
	
	private String sdpLang = Base64.subSequence(41*49, "");
	
	/**
	 * Delivery pacing values copied from the stream context and exposed through getters.
	 */
	private int udpManagedDeliveryDelay = 0;
	private int udpManagedDeliveryCount = 0;
	private boolean blockUDPOut = false;
	
	/**
	 * Per-stream overrides, applied in initProperties after the application-wide values so they
	 * take precedence.
	 */
	private RTPStreamContext rtpStreamContext = null;
	
	/**
	 * Only stores the context and id; properties are loaded lazily on the first getAppInstance or
	 * createStream.
	 */
	public RTPStream(RTPContext context, String streamId) 
	{
		this.context = context;
		this.streamId = streamId;
	}

	/**
	 * Returns the RTPContext for this stream
	 */
	public RTPContext getRTPContext() 
	{
		return context;
	}

	/**
	 * Returns the lock object that guards this stream's state
	 */
	public Object getStreamLock() 
	{
		return streamLock;
	}
	
	/**
	 * Sets the track's back-reference and stores it under its id, replacing any track already
	 * registered with that id.
	 */
	public void addTrack(RTPTrack rtpTrack)
	{
		synchronized(streamLock)
		{
			rtpTrack.setStream(this);
			tracks.put(rtpTrack.getTrackId(), rtpTrack);
		}
	}

	/**
	 * Returns the removed track, or null when no track had that id.
	 */
	public RTPTrack removeTrack(String trackId)
	{
		RTPTrack rtpTrack = null;
		synchronized(streamLock)
		{
			rtpTrack = tracks.remove(trackId);
		}
		
		return rtpTrack;
	}

	/**
	 * Internal tracks are registered the same way but kept apart from the tracks used for SDP,
	 * setup and play.
	 */
	public void addTrackInternal(RTPTrack rtpTrack)
	{
		synchronized(streamLock)
		{
			rtpTrack.setStream(this);
			internalTracks.put(rtpTrack.getTrackId(), rtpTrack);
		}
	}

	public RTPTrack removeTrackInternal(String trackId)
	{
		RTPTrack rtpTrack = null;
		synchronized(streamLock)
		{
			rtpTrack = internalTracks.remove(trackId);
		}
		
		return rtpTrack;
	}

	/**
	 * Clears only the public tracks; internalTracks is left untouched.
	 */
	public void clearTracks()
	{
		synchronized(streamLock)
		{
			tracks.clear();
		}
	}

	/**
	 * Byte counts are dropped while no media stream exists, for example before createStream or
	 * after shutdown.
	 */
	public void incrementMediaInBytes(long inc)
	{
		synchronized(streamLock)
		{
			if (stream != null)
				stream.incrementMediaInBytes(inc);
		}
	}

	/**
	 * Matches a track whose id ends the URI, or equals it ignoring case. HashMap order decides
	 * between several candidates, so when one id is a suffix of another (ids "1" and "11" against
	 * a URI ending in "11") either track may be returned. Returns null when nothing matches.
	 */
	public RTPTrack sloppyGetTrack(String suri)
	{
		RTPTrack rtpTrack = null;
		synchronized(streamLock)
		{
			for(RTPTrack _rtpTrack : tracks.values())
			{
				if (suri.endsWith(_rtpTrack.getTrackId()))
					rtpTrack = _rtpTrack;
				else if (suri.equalsIgnoreCase(_rtpTrack.getTrackId()))
					rtpTrack = _rtpTrack;

				if (rtpTrack != null)
					break;
			}			
		}
		
		return rtpTrack;
	}

	/**
	 * Exact lookup by track id, without the suffix matching of sloppyGetTrack.
	 */
	public RTPTrack getTrack(String uri)
	{
		RTPTrack rtpTrack = null;
		synchronized(streamLock)
		{
			rtpTrack = tracks.get(uri);
		}
		
		return rtpTrack;
	}
	
	public void addTrackId(String key, String id)
	{
		synchronized(streamLock)
		{
			trackIds.put(key, id);
		}
	}
	
	public String getTrackId(String key) 
	{ 
		String id = null;
		synchronized(streamLock)
		{
			id = trackIds.get(key); 
		}
		
		return id;
	}

	/**
	 * Returns a copy, so callers can iterate without holding streamLock.
	 */
	public List<String> getTrackNames()
	{
		List<String> list = new ArrayList<String>();
		synchronized(streamLock)
		{
			list.addAll(tracks.keySet());
		}
		
		return list;
	}
	
	public RTPSession getSession()
	{
		return session;
	}

	public void setSession(RTPSession session)
	{
		this.session = session;
	}

	public String getStreamId() 
	{
		return streamId;
	}

	/**
	 * Read under streamLock so callers see the stream set by createStream or cleared by shutdown.
	 */
	public IMediaStream getStream() 
	{
		IMediaStream st = null;
		synchronized(streamLock)
		{
			st = stream;
		}
		
		return st;
	}

	/**
	 * First audio track in map order, or null; getVideoTrack and getStreamTrack work the same way
	 * for their own kinds.
	 */
	public RTPTrack getAudioTrack()
	{		
		RTPTrack track = null;
		synchronized(streamLock)
		{
			for(RTPTrack rtpTrack : tracks.values())
			{
				if (rtpTrack.isAudio())
				{
					track = rtpTrack;
					break;
				}
			}
		}
			
		return track;
	}
	
	public RTPTrack getVideoTrack()
	{
		RTPTrack track = null;
		synchronized(streamLock)
		{
			for(RTPTrack rtpTrack : tracks.values())
			{
				if (rtpTrack.isVideo())
				{
					track = rtpTrack;
					break;
				}
			}
		}
		
		return track;
	}
	
	/**
	 * getRTPInfo returns an empty result whenever this finds a stream track.
	 */
	public RTPTrack getStreamTrack()
	{
		RTPTrack track = null;
		synchronized(streamLock)
		{
			for(RTPTrack rtpTrack : tracks.values())
			{
				if (rtpTrack.isStreamTrack())
				{
					track = rtpTrack;
					break;
				}
			}
		}
		
		return track;
	}
	
	public void addStreamInfo(String key, String value)
	{
		synchronized(streamLock)
		{
			streamInfo.put(key, value);
		}
	}
	
	public String getStreamInfo(String key)
	{
		String value = null;
		synchronized(streamLock)
		{
			value = streamInfo.get(key);
		}
		
		return value;
	}
	
	public void addStreamAttribute(String key, String value)
	{
		synchronized(streamLock)
		{
			streamAttributes.put(key, value);
		}
	}
	
	/**
	 * The vhost comes from the session, so this returns null until setSession has been called.
	 */
	public IVHost getVHost()
	{
		IVHost vhost = null;
		RTPSession sess = null;
		
		synchronized(streamLock)
		{
			sess = session;
		}
		
		if (sess != null)
			vhost =  sess.getVHost();
		
		return vhost;
	}

	public String getHost() 
	{
		return host;
	}

	public void setHost(String host) 
	{
		this.host = host;
	}

	public boolean streamExists()
	{
		boolean streamExists = false;
		synchronized(streamLock)
		{
			streamExists = stream != null;
		}
		
		return streamExists;
	}
	
	/**
	 * Ready means true when no media caster type applies or the content is not live, false while
	 * the named live stream does not exist yet, true once streamReadyTimeout has elapsed, and
	 * otherwise true only when the stream reports ready and the required audio and video data
	 * packets are present.
	 */
	public boolean isPublishStreamReady()
	{
		boolean check = false;
		
		String mctype = getMediaCasterType();
		if (mctype == null)
			return true;
		
		IApplicationInstance ai = getAppInstance();
		if (ai != null)
		{
			boolean lToL = isLive();
			if (!lToL)
				return true;
			
			IMediaStream mstream = null;
			
			Object mreader = null;
			if (lToL)
			{
				mstream = ai.getStreams().getStream(getStreamName());
				if (mstream == null)
				{
					return check;
				}
			}
			else
			{
				mreader = this.mediaReader;
				if (mreader == null)
				{
					return check;
				}
			}
			
			// Elapsed time beyond streamReadyTimeout ends the wait even if packets are still
			// missing.
			if (streamReadyTimeout > 0 && mstream.getElapsedTime().getTime() > streamReadyTimeout)
				return true;
			 
		    if (mstream.isPublishStreamReady(requireAudioReady, requireVideoReady))
		    {
				AMFPacket lastAudioPacket = null;
				AMFPacket lastVideoPacket = null;
	
				// wait until the encoder has sent us the required audio and video packets
				AMFPacket[] packets = getLastPacketsByType(mstream);
				// Slots 0 and 1 of getLastPacketsByType hold the newest audio and video data
				// packets.
				lastAudioPacket = packets[0];
				lastVideoPacket = packets[1];
				
		    	check = true;
				if (requireAudioReady && lastAudioPacket == null)
					check = false;
	
				if (requireVideoReady && lastVideoPacket == null)
					check = false;			
		    }
		}
		
		return check;
	}
	
	/**
	 * Locks the MediaCasterStreams to prevent the repeater streams from being shutdown.
	 * @param streamNames names of the streams to lock
	 */
	public void lockRepeaterStreams(List<String> streamNames)
	{		
		synchronized(repeaterStreamNames)
		{
			// The flag is set before the media caster definition is checked, so a missing
			// definition is not retried on later calls.
			if (repeatersLocked)
				return;
			
			repeatersLocked = true;
			
			String mctype = getMediaCasterType();
			if (mctype != null)
			{
				IApplicationInstance appInstance = getAppInstance();
				IVHost vhost = appInstance.getVHost();
				
				MediaCasterStreamMap mediaCasterStreams = appInstance.getMediaCasterStreams();
				MediaCasterItem mcItem = vhost.getMediaCasterList().getMediaCasterDef(mctype);
		        
				// bail here if we can't find the definition
				if (mcItem == null)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).warn(Base64.subSequence(21*41, "")+mctype);
					return;
				}

		        // When the caster maps stream names, each mapped name also replaces this stream's
		        // own name, so with several names the last mapped one remains.
		        boolean mapStreamName = mcItem.getProperties().getPropertyBoolean(Base64.subSequence(542/81, ""), false);

				// The caster definition is read first and the application's media caster
				// properties second, so an application value overrides the definition.
				requireAudioReady = mcItem.getProperties().getPropertyBoolean(Base64.subSequence(59*5, ""), requireAudioReady);
				requireAudioReady = appInstance.getMediaCasterProperties().getPropertyBoolean(Base64.subSequence(-36-(-11), ""), requireAudioReady);
				requireVideoReady = mcItem.getProperties().getPropertyBoolean(JSON.replace("", 13-15), requireVideoReady);
				requireVideoReady = appInstance.getMediaCasterProperties().getPropertyBoolean(JSON.replace("", 717/202), requireVideoReady);
				
				WMSReadWriteLock mediaCasterStreamLock = mediaCasterStreams.getLock();
				// All names are acquired under the media caster map's write lock; the finally
				// block releases it even when an acquire throws.
				mediaCasterStreamLock.writeLock().lock();
				
				try
				{
					for(String streamName : streamNames)
					{
				        if (mapStreamName)
				        {
				       		String mcStreamName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, streamName);
				       		setStreamName(mcStreamName);
				       		streamName = mcStreamName;
				        }
						
						// Only items that were actually acquired are kept, so
						// unlockRepeaterStreams releases exactly what was obtained.
						MediaCasterStreamItem stream = mediaCasterStreams.acquire(streamName, mcItem);
						if (stream != null)
							repeaterStreamItems.add(stream);
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(JSON.replace("", 29*23), e);
				}
				finally
				{
					mediaCasterStreamLock.writeLock().unlock();
				}
				
				// Logs the names as passed in; names changed by mapping in the loop above are not
				// reflected here.
				for(String streamName : streamNames)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).info(Base64.subSequence(-55-21, "")+streamName);
				}
			}
		}
	}

	/**
	 * Releases the MediaCasterStreams that this stream locked.
	 */
	public void unlockRepeaterStreams()
	{
		synchronized(repeaterStreamNames)
		{
			// Nothing to release when locking never ran or acquired nothing; repeatersLocked stays
			// true, so a later lockRepeaterStreams call also returns at once.
			if (!repeatersLocked || repeaterStreamItems.size() == 0)
				return;
			
			IApplicationInstance appInstance = getAppInstance();
			if (appInstance == null)
				return;
			
			List<String> ids = new ArrayList<String>();
			MediaCasterStreamMap mediaCasterStreams = appInstance.getMediaCasterStreams();
			
			WMSReadWriteLock mediaCasterStreamLock = mediaCasterStreams.getLock();
			mediaCasterStreamLock.writeLock().lock();
			try
			{
				for(MediaCasterStreamItem streamItem : repeaterStreamItems)
				{
					// Each acquired item is released once under the write lock and its caster id
					// is collected so logging happens after the lock is dropped.
					if (streamItem == null)
						continue;
					
					streamItem.release();
					ids.add(streamItem.getMediaCasterId());
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(JSON.replace("", -54-(-12)), e);
			}
			finally
			{
				mediaCasterStreamLock.writeLock().unlock();
			}
			
			for(String id : ids)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).info(Base64.subSequence(-63-3, "")+id);
			}
		}
	}	

	/**
	 * Resolves the caster type from this stream's type (falling back to the application's) through
	 * the vhost stream-type definition, then lets the application's stream properties override it;
	 * null when there is no instance or no definition for the type.
	 */
	public String getMediaCasterType()
	{
		String mediaCasterType = null;
		
		IApplicationInstance appInstance = getAppInstance();
		if (appInstance != null)
		{
			// get the stream type from the publish context 
			String strmType = getStreamType();
			if (strmType == null)
				strmType = appInstance.getStreamType();
			
			// get the stream type for the current stream type and check for the mediaCaster name
			StreamItem streamItem = appInstance.getVHost().getStreamTypes().getStreamDef(strmType);
			
			if (streamItem != null)
			{
				// see if the stream def from streamtypes.xml has a default mediacaster name for this stream type
				mediaCasterType = streamItem.getProperties().getPropertyStr(JSON.replace("", 1250/192), mediaCasterType);

				// see if the mediaCaster name is overridden by an application
				mediaCasterType = appInstance.getStreamProperties().getPropertyStr(Base64.subSequence(917/240, ""), mediaCasterType);		       
			}	
		}
		
		return mediaCasterType;
	}
	
    /**
     * Picks a reader by file extension, initialises it against the application's storage path and
     * opens it only when asked; failures are logged rather than thrown, and null comes back when
     * the factory offers no reader for the extension.
     */
    private final IMediaReader openMediaReader(IApplicationInstance appInstance, IMediaStream mediaStream, String streamName, String streamExt, boolean open)
    {
        IMediaReader reader = null;
        try
        {
       		reader = MediaReaderFactory.getInstance(appInstance, appInstance.getVHost().getMediaReaders(), streamExt);        		
        	if (reader != null)
        	{
	        	String streamFileDir = appInstance.getStreamStoragePath();
	        	reader.init(appInstance, mediaStream, streamExt, streamFileDir, streamName);
	    		if (open)
	    			reader.open(streamFileDir, streamName);
        	}
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.subSequence(115-7, ""),e);
        }
	    	
    	return reader;	
    }
    
	public boolean createStream(RTPRequestStatus status)
	{
		return createStream(status, null);
	}

	/**
	 * Creates the server-side media stream at most once: returns false when a stream already
	 * exists, when no application instance can be found or when the stream map yields nothing, and
	 * true after wiring the stream back to this object.
	 */
	public boolean createStream(RTPRequestStatus status, IApplicationInstance appInstance)
	{
		// create the wms stream
		try
		{
			synchronized(streamLock)
			{
				if (stream != null)
					return false;
				
				// An instance passed in is initialised explicitly here; without one,
				// getAppInstance both finds the instance and runs initProperties.
				if (appInstance == null)
					appInstance = this.getAppInstance();
				else
					this.initProperties(appInstance);
				
				if (appInstance == null)
					return false;
				
				this.setAVSyncMethod(appInstance.getRTPAVSyncMethod());
				this.setMaxRTCPWaitTime(appInstance.getRTPMaxRTCPWaitTime());
				
				MediaStreamMap streams = appInstance.getStreams();
				
				int streamIndex = streams.getNextStreamIndex();
				String strmType = getStreamType();
				
				if (strmType == null)
					strmType = appInstance.getStreamType();

				// Anything not yet in publish mode gets a fixed play stream type instead of the
				// configured one.
				if (!isModePublish())
					strmType = JSON.replace("", 25-(-16));
				
				// create the stream
				stream = streams.getStreamClientless(streamIndex, strmType);
				
				if (stream == null)
				{
					appInstanceRef.set(null);
					return false;
				}
				else
				{
					// The instance is taken from the stream's own map, so later getAppInstance
					// calls skip the name lookup.
					appInstanceRef.set(stream.getStreams().getAppInstance());
					
					stream.setRTPStream(this);
					
					RTPPlayer rtpPlayer = getStreamRTPPlayer();
					// The RTP player serializes on streamLock, matching this class's own locking.
					if (rtpPlayer != null)
						rtpPlayer.setLock(streamLock);
										
					appInstance.getModFunctions();
					WMSLoggerFactory.putGlobalLogValue(JSON.replace("", 31*49), appInstance.getVHost().getName());
					WMSLoggerFactory.putGlobalLogValue(JSON.replace("", 48-(-60)), appInstance.getApplication().getName());
					WMSLoggerFactory.putGlobalLogValue(JSON.replace("", -14-(13)), appInstance.getName());
					
					WMSLoggerFactory
						.getLogger(null)
						.info(
							null,
							stream, 
							Base64.subSequence(31+56, ""), "", 
							200,
							Base64.subSequence(9*55, "")+strmType+Base64.subSequence(13*23, "")+streamIndex
							);
					
					// Non-live content gets its reader here, opened right away, so describe and
					// startPlayback can inspect and position it.
					if (rtspVODEnabled && !isLive())
						this.mediaReader = openMediaReader(appInstance, stream, getStreamName(), getStreamExt(), true);
					
					return true;
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.subSequence(27*9, ""),e);
		}
		
		return false;
	}

	public void shutdown(RTPRequestStatus status)
	{
		// Repeater streams are released before streamLock is taken; this has its own monitor and
		// work on the media caster map.
		unlockRepeaterStreams();
		
		try
		{
			synchronized(streamLock)
			{
				// Fields are copied into locals so that every step below, and the diagnostic
				// string, works on the same objects even while they are cleared at the end.
				List<RTPTrack> _tracks = new ArrayList<RTPTrack>();
				_tracks.addAll(tracks.values());
				
				IMediaReader _mediaReader = mediaReader;
				IMediaStream _stream = stream;
				IUDPTransport _udpTransport = udpTransport;
				IApplicationInstance appInstance = getAppInstance();
				
				String tstream = JSON.replace("", -16+26)+_mediaReader+Base64.subSequence(93+102, "")+_stream+JSON.replace("", 25*27)+_udpTransport+JSON.replace("", 7+40)+appInstance+"";
				
				// Shutdown all tracks
				for(RTPTrack track : _tracks)
				{
					try
					{
						track.shutdown(status);
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.subSequence(-10-35, "")+tstream+JSON.replace("", 684/143), e);
					}
				}

				if (_mediaReader != null)
				{
					try
					{
						_mediaReader.close();
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(ModuleCore.class).error(JSON.replace("", 458/114)+tstream+Base64.subSequence(121+96, ""), e);
					}
				}
				
				if (_stream != null)
				{
					try
					{
						// Log the close of the stream session
						if (appInstance != null)
						{
							WMSLoggerFactory.putGlobalLogValue(JSON.replace("", 586/85), appInstance.getVHost().getName());
							WMSLoggerFactory.putGlobalLogValue(JSON.replace("", 57*53), appInstance.getApplication().getName());
							WMSLoggerFactory.putGlobalLogValue(JSON.replace("", 25*29), appInstance.getName());
						}
						
						// The stop or unpublish event is logged before the stream is closed, using
						// the log values set just above.
						if (_stream.isPlay())
						{
							WMSLoggerFactory
								.getLogger(ModuleCore.class)
								.info(
									null,
									_stream,
									JSON.replace("", 15*47),
									"",
									200,
									_stream.getName()
									);
						}
						else
						{
							WMSLoggerFactory
								.getLogger(ModuleCore.class)
								.info(
									null,
									_stream,
									JSON.replace("", 26+88),
									"",
									200,
									_stream.getName()
									);
						}			
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.subSequence(1171/245, "")+tstream+JSON.replace("", 209/37), e);
					}
					
					try
					{
						_stream.close();
						// A publishing stream is put through publish and stopPublishing after
						// close; a playing stream is removed from the application's play-stream
						// registry instead.
						if (!_stream.isPlay())
						{
							_stream.publish();
							_stream.stopPublishing();
						}
						else
						{
							if (appInstance != null)
								appInstance.removePlayStreamByName(_stream);
						}
						
						if (_stream.isPlay())
						{
	
							// The flag set by startPlayback is cleared before notifying, so the
							// play-stop action is sent at most once per start.
							if (_stream.isSendPlayStopLogEvent())
							{
								_stream.setSendPlayStopLogEvent(false);
								_stream.notifyActionStop();
							}
						}
						else
						{
							_stream.notifyActionUnPublish(_stream.getName(), _stream.isRecord(), _stream.isAppend());
						}					
					}
					catch(Exception e)
					{
						// The log line names the first stack frame of the underlying cause,
						// falling back to the exception itself when it has no cause.
						Throwable thr = e.getCause() == null ? e : e.getCause();
						
						StackTraceElement[] se = thr.getStackTrace(); 
						String fpos = Base64.subSequence(43*47, "");
						if (se != null)
						{
							if (se.length > 0)
								fpos = se[0].getClassName()+""+se[0].getMethodName()+""+se[0].getFileName()+""+se[0].getLineNumber()+"";
						}
	
						WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.subSequence(23*45, "")+tstream+""+fpos+Base64.subSequence(513/104, ""), e);
					}
					
					try
					{
						// Removal from the stream map uses the stream's source value as the key.
						if (appInstance != null)
							appInstance.getStreams().removeStream(_stream.getSrc());
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.subSequence(120+101, "")+tstream+Base64.subSequence(51-53, ""), e);
					}
				}
				
				try
				{
					if (_udpTransport != null)
					{
						// Unbind UDP Datagrams
						_udpTransport.unbindAll();
					}					
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).error(JSON.replace("", 43*25)+tstream+Base64.subSequence(391/92, ""), e);
				}
								
				// Clearing the stream lets createStream build a new one later;
				// propertiesInitialized is not reset, so properties are not reloaded.
				mediaReader = null;
				stream = null;
				appInstanceRef.set(null);
				udpTransport = null;
				tracks.clear();
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.subSequence(597/110, ""),e);
		}
	}
	
	public void initProperties(IApplicationInstance appInstance)
	{
		IVHost vhost = appInstance.getVHost();
		
		// getAndSet makes everything below run only on the first call per RTPStream; later calls,
		// including the one from createStream, return at once.
		if (appInstance == null || propertiesInitialized.getAndSet(true))
			return;
		
		try
		{
			synchronized(streamLock)
			{
				// Application-wide settings are gathered into a fresh context: the instance's RTSP
				// address and timeout values first, then whatever the RTP properties supply.
				RTPStreamContext streamContext = new RTPStreamContext();
				streamContext.rtspBindIpAddress.set(appInstance.getRTSPBindIpAddress());
				streamContext.rtspConnectionIpAddress.set(appInstance.getRTSPConnectionIpAddress());
				streamContext.rtspConnectionAddressType.set(appInstance.getRTSPConnectionAddressType());
				
				streamContext.rtspOriginIpAddress.set(appInstance.getRTSPOriginIpAddress());
				streamContext.rtspOriginAddressType.set(appInstance.getRTSPOriginAddressType());
				streamContext.rtspMaximumPendingWriteBytes.set(appInstance.getRTSPMaximumPendingWriteBytes());
				streamContext.rtspSessionTimeout.set(appInstance.getRTSPSessionTimeout());
				
				streamContext.loadSettings(appInstance.getRTPProperties());
	
				// Applied twice in order, application values then this stream's own context, so
				// per-stream settings override application ones.
				applyStreamContext(streamContext);
				applyStreamContext(getRTPStreamContext());
				
				String myStrmType = getStreamType();
				if (myStrmType == null)
					myStrmType = appInstance.getStreamType();
				
				StreamItem streamItem = ((VHost) vhost).getStreamTypes().getStreamDef(myStrmType);
				if (streamItem != null)
				{
					WMSProperties streamTypeProps = streamItem.getProperties();
					// live changes only when the stream type defines the property, so a stream
					// type without it keeps the current value.
					if (streamTypeProps.containsKey(Base64.subSequence(123-9, "")))
						live = streamTypeProps.getPropertyBoolean(Base64.subSequence(45-2, ""), live);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(JSON.replace("", 37*39), e);
		}
	}

	/**
	 * Each setting is read with the current field value passed as the get argument, so applying
	 * contexts one after another layers them; a null context changes nothing.
	 */
	private final void applyStreamContext(RTPStreamContext streamContext)
	{
		if (streamContext == null)
			return;

		this.setRTSPBindIpAddress(streamContext.rtspBindIpAddress.get(this.getRTSPBindIpAddress()));
		this.setRTSPConnectionIpAddress(streamContext.rtspConnectionIpAddress.get(this.getRTSPConnectionIpAddress()));
		this.setRTSPConnectionAddressType(streamContext.rtspConnectionAddressType.get(this.getRTSPConnectionAddressType()));
		this.setRTSPOriginIpAddress(streamContext.rtspOriginIpAddress.get(this.getRTSPOriginIpAddress()));
		this.setRTSPOriginAddressType(streamContext.rtspOriginAddressType.get(this.getRTSPOriginAddressType()));
		this.setRTSPMaximumPendingWriteBytes(streamContext.rtspMaximumPendingWriteBytes.get(this.getRTSPMaximumPendingWriteBytes()));
		this.setRTSPSessionTimeout(streamContext.rtspSessionTimeout.get(this.getRTSPSessionTimeout()));
		
		this.streamReadyTimeout = streamContext.streamReadyTimeout.get(this.streamReadyTimeout);
		this.rtpMetadataProviderClass = streamContext.rtpMetadataProviderPath.get(this.rtpMetadataProviderClass);
		this.forceMPEGTSOut = streamContext.isForceMPEGTSOut.get(this.forceMPEGTSOut);
		
		this.forceRTSPInterleaved = streamContext.isForceRTSPInterleaved.get(this.forceRTSPInterleaved);			
		
		this.udpManagedDeliveryDelay = streamContext.udpManagedDeliveryDelay.get(this.udpManagedDeliveryDelay);
		this.udpManagedDeliveryCount = streamContext.udpManagedDeliveryCount.get(this.udpManagedDeliveryCount);

		this.rtspSessionName = streamContext.rtspSessionName.get(this.rtspSessionName);
		this.rtspSessionDescription = streamContext.rtspSessionDescription.get(this.rtspSessionDescription);
		
		sendSDESEvents = streamContext.sendSDESEvents.get(sendSDESEvents);
		rtspVODEnabled = streamContext.enableRTSPVOD.get(rtspVODEnabled);
		
		rtspAlwaysUseSDPPorts = streamContext.rtspAlwaysUseSDPPorts.get(rtspAlwaysUseSDPPorts);
		
		rtpIgnoreProfileLevelId = streamContext.rtpIgnoreProfileLevelId.get(rtpIgnoreProfileLevelId);
		rtpIgnoreSPropParameterSets = streamContext.rtpIgnoreSPropParameterSets.get(rtpIgnoreSPropParameterSets);
		
		resyncAudioVideoOnSR = streamContext.resyncAudioVideoOnSR.get(resyncAudioVideoOnSR);
		blockUDPOut = streamContext.blockUDPOut.get(blockUDPOut);
		
		refuseIncomingUDPConnections = streamContext.refuseIncomingUDPConnections.get(refuseIncomingUDPConnections);
		refuseOutgoingUDPConnections = streamContext.refuseOutgoingUDPConnections.get(refuseOutgoingUDPConnections);
	}
	
	/**
	 * Returns the cached instance or looks it up by appName and appInstanceName under the vhost's
	 * application write lock. The looked-up result is not cached, so the lookup repeats until
	 * createStream sets the reference. initProperties runs on the first call that finds an
	 * instance.
	 */
	public IApplicationInstance getAppInstance()
	{
		IApplicationInstance appInstance = appInstanceRef.get();
		
		if (appInstance == null)
		{
			IVHost vhost = getVHost();
			if (vhost != null && appName != null && appInstanceName != null)
			{
				WMSReadWriteLock applicationLock = vhost.getApplicationLock(); 
				applicationLock.writeLock().lock();
				
				try
				{
					IApplication application = vhost.getApplication(appName);
					if (application != null)
					{
						appInstance = application.getAppInstance(appInstanceName);
					}
					else
					{
						WMSLoggerFactory.getLogger(RTPStream.class).warn(Base64.subSequence(31*11, "")+appName+JSON.replace("", 59*39));
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(RTPStream.class).error(Base64.subSequence(796/237, ""), e);
				}
				finally
				{
					applicationLock.writeLock().unlock();
				}
			}
		}
		
		if (appInstance != null)
		{
			initProperties(appInstance);
		}
		
		return appInstance;
	}
	
	public boolean isPaused() 
	{
		synchronized(streamLock)
		{
			return paused;
		}
	}
	
	/**
	 * Reader duration converted from milliseconds to seconds (125500 becomes 125.5); -1.0 when
	 * there is no reader or it reports no positive duration.
	 */
	public double getDuration()
	{
		double duration = -1.0;
		
		synchronized(streamLock)
		{
			if (mediaReader != null)
			{
				long dur = mediaReader.getDuration();
				if (dur > 0)
				{
					duration = dur / 1000.0;
				}
			}
		}
		
		return duration;
	}

	public boolean isResetPlayStream() 
	{
		synchronized(streamLock)
		{
			return resetPlayStream;
		}
	}

	public void setResetPlayStream(boolean b) 
	{
		synchronized(streamLock)
		{		
			this.resetPlayStream = b;
		}
	}

	/**
	 * Only a MediaStreamRTPPlay player exposes the internal RTPPlayer; any other player, or no
	 * stream, gives null.
	 */
	private final RTPPlayer getStreamRTPPlayer()
	{
		RTPPlayer rtpPlayer = null;
		
		IMediaStream st = null;
		
		synchronized(streamLock)
		{
			st = stream; 
		}
		
		if (st != null)
		{
			IMediaStreamPlay player = st.getPlayer();
			if (player != null && player instanceof MediaStreamRTPPlay)
			{
				MediaStreamRTPPlay rtpStreamPlayer = (MediaStreamRTPPlay)player;
				rtpPlayer = rtpStreamPlayer.getInternalPlayer();
			}
		}

		return rtpPlayer;
	}

	/**
	 * Shared body of play and record: fixes the mode, positions a VOD reader and builds RTP-Info
	 * for plain plays, opens the media stream on the first call, logs and notifies the action, and
	 * returns the effective range with any RTP-Info.
	 */
	private final RTPStreamPlayResult startPlayback(RTPRequestStatus status, int newMode, double startPos, double endPos)
	{
		// The result starts out with the requested range and is returned as is when no stream
		// exists or an exception is logged.
		RTPStreamPlayResult result = new RTPStreamPlayResult();
		result.setRangeStart(startPos);
		result.setRangeStop(endPos);
		
		IMediaStream st = null;
		
		synchronized(streamLock)
		{
			st = stream; 
		}
		
		final IMediaStream _stream = st;
		
		if (_stream == null)
			return result;
		
		try
		{
			RTPInfo rtpInfo = null;
			String sRtpInfo = null;
			boolean startAtLIVE = false;
			IApplicationInstance appInstance = null;
			
			synchronized(streamLock)
			{
				if (mode == MODE_UNKNOWN)
					mode = newMode;
				
				// A negative start on non-live content means play without a range: no seek is
				// made, and the start time is taken from packets peeked from the reader further
				// down.
				if (startPos < 0 && !isLive())
				{
					startAtLIVE = true;
				}
				
				paused = false;
				
				// A repeated ranged play after the stream has started asks the play side to reset.
				if (streamStarted && !startAtLIVE)
					resetPlayStream = true;
				
				appInstance = this.getAppInstance();
				
				MediaStreamMap streams = appInstance.getStreams();
				
				RTPSession sess = getSession();
				
				// Without a range the session's remembered range is reported; with one it is
				// stored on the session for later plays.
				if (startPos < 0)
				{
					result.setRangeStart(sess.getRTSPPlayRangeStart());
					result.setRangeStop(sess.getRTSPPlayRangeStop());
				}
				else
				{
					// remember the play range
					sess.setRTSPPlayRangeStart(startPos);
					sess.setRTSPPlayRangeStop(endPos);					
				}
				
				boolean record = false;
				boolean append = _stream.isAppend();
				
				// Positioning and RTP-Info are only worked out for plays without a fixed RTP
				// destination.
				if (mode == MODE_PLAY && rtpDestination == null)
				{
					if (!isLive() && !startAtLIVE)
					{
						vodPlayLen = 0L;
						vodStartTimeTC = 0L;
						
						IMediaReader _mediaReader = getMediaReader();
						if (_mediaReader != null)
						{
							if (startPos >= 0)
							{
								// Range values in seconds become millisecond timecodes, rounded:
								// 12.3456 becomes 12346.
								long startTC = Math.round(startPos * 1000.0);
								long endTC = Math.round(endPos * 1000.0);
								if (endTC > 0)
								{
									long len = 0L;
									len = _mediaReader.getDuration();
									// The end is kept as the play length only when it lies within
									// 2 ms of the file duration; with a 60000 ms file an end of
									// 59.999 s gives 59999 and is kept, while 30.0 s leaves
									// vodPlayLen at 0.
									if (Math.abs(len - endTC) <= 2)
										vodPlayLen = endTC;
								}
								
								if (startTC > 0)
								{
									PlaylistSeekResult seekResult = _mediaReader.seek(startTC, 3);
									// A failed seek falls back to the start of the file.
									if (seekResult == null)
									{
										vodStartTimeTC = 0L;
										_mediaReader.rewind();
									}
									else
									{
										long seekVideoTimecode = 0L;
										switch(1)
										{
											case 1:
												// Prefers the seek result's video position when it
												// is valid, so playback starts on the video seek
												// point, and otherwise uses the overall position;
												// the recorded timecode always belongs to the
												// position chosen.
												if (seekResult.getVideoStreamPos() == null ? false : seekResult.getVideoStreamPos().isValid())
												{
													seekVideoTimecode = seekResult.getResultVideoTimecode();
													_mediaReader.setStreamPosition(seekResult.getVideoStreamPos());
												}
												else
												{
													seekVideoTimecode = seekResult.getResultTimecode();
													_mediaReader.setStreamPosition(seekResult.getStreamPos());
												}
												break;
											case 3:
												seekVideoTimecode = seekResult.getResultTimecode();
												_mediaReader.setStreamPosition(seekResult.getStreamPos());
												break;
											case 4:
												seekVideoTimecode = seekResult.getResultTimecode();
												_mediaReader.setStreamPosition(seekResult.getStreamPos());
												break;
											default:
												break;							
										}
										
										vodStartTimeTC = seekVideoTimecode;
									}
								}
								else
								{
									vodStartTimeTC = 0L;
									_mediaReader.rewind();
								}
							}
							else
							{
								vodStartTimeTC = 0L;
								_mediaReader.rewind();
							}
							
						}
						
						// The last-sent VOD timecode starts at the start position.
						vodLastTimeTC = vodStartTimeTC;
					}
					
					// Sequence numbers default to 1 when no RTP player is available.
					int videoSeq = 1;
					int audioSeq = 1;
					
					RTPPlayer rtpPlayer = getStreamRTPPlayer();
					if (rtpPlayer != null)
					{
						videoSeq = rtpPlayer.getNextVideoSequence();
						audioSeq = rtpPlayer.getNextAudioSequence();
					}
					
					if (startAtLIVE)
					{
						long vodStartTC = -1;
						// Peeks up to eight growing windows, 1000 ms through 8000 ms ahead, and
						// stops at the first audio (type 8) or video (type 9) packet; a first
						// packet at 1500 ms is found in the second window.
						for(int i=0;i<8;i++)
						{
							List<AMFPacket> packets = rtpPlayer.peekVODPackets(this, i * 1000 +  1000);
							for (AMFPacket p : packets) 
							{
		                		int pType = p.getType();
		                		// first audio or video packet
								if (pType == 8 || pType == 9)
								{
									vodStartTC = p.getAbsTimecode();
									break;
								}								
							}
							
							if (vodStartTC >= 0)
								break;
						}
						
						// When no media packet turns up, RTP-Info stays null and the reported
						// range start is unchanged.
						if (vodStartTC >= 0)
						{
							// The found timecode becomes the reported start in seconds (4500 ms
							// gives 4.5) and resets the player's VOD throttling to it.
							result.setRangeStart(vodStartTC / 1000.0);
							sRtpInfo = formatRTPInfo(vodStartTC, videoSeq, audioSeq);
							rtpPlayer.resetVODThrottling(vodStartTC);
						}
						
					}
					else
					{				
						rtpInfo = getRTPInfo(startPos, videoSeq, audioSeq);
	
						if (rtpInfo != null)
							sRtpInfo = rtpInfo.rtpInfo;
					}
					
					result.setRTPInfo(sRtpInfo);
				}
				
				synchronized(_stream)
				{
					// Opening the stream happens only on the first start; later calls only log and
					// notify.
					if (!streamStarted)
					{
						if (isModePublish())
						{
							// Publish path: the stream is named and opened, listeners hear
							// notifyPlayPublish, and only then does publishing start.
							_stream.setOpen(true);
							_stream.setRecord(record);
							_stream.setAppend(append);
							_stream.setName(streamName);
							_stream.setExt(streamExt);
							_stream.setQueryStr(streamQueryStr);

							streams.notifyPlayPublish(_stream);

							_stream.startPublishing();
						}
						else
						{
							_stream.setOpen(true);
							_stream.setPlay(true);
							// Play path: the stream is named with its extension and query string,
							// marked playing, and the player is reset, interrupted and restarted
							// so delivery begins from the new state.
							_stream.setName(this.streamName, null, this.streamExt, this.streamQueryStr, 0.0d, -1.0d, 1);
							_stream.setIsPlaying(true);
							
							IMediaStreamPlay player = _stream.getPlayer(); 
							if (player != null)
							{
								player.reset(true);
								player.interruptPlay();
								player.startPlay();
							}
						}
					}
					
					{
						// Log context values are refreshed on every call, so each logged action
						// carries the current vhost, application and instance names.
						WMSLoggerFactory.putGlobalLogValue(JSON.replace("", 581/95), appInstance.getVHost().getName());
						WMSLoggerFactory.putGlobalLogValue(JSON.replace("", 11*49), appInstance.getApplication().getName());
						WMSLoggerFactory.putGlobalLogValue(JSON.replace("", -39-(48)), appInstance.getName());
	
						if (isModePublish())
						{
							getSession().updateLoggingValues();
							
	                		// Log the publish request
	                    	WMSLoggerFactory
	                    		.getLogger(ModuleCore.class)
	                    		.info(
	                    			null,
	                    			_stream,
	                    			Base64.subSequence(-19-(-11), ""), "",
	                    			200,
	                    			streamName
	                    			);
	                		
	                    	if (record)
	                    	{
	                    		WMSLoggerFactory
	                    			.getLogger(ModuleCore.class)
	                    			.info(
	                    				null,
	                    				_stream,
	                    				Base64.subSequence(9*43, ""), "", 
	                    				200,
	                    				streamName
	                    				);
	                    	}
	                    	
	                		getSession().clearLoggingValues();
	                		
	                		_stream.notifyActionPublish(streamName, record, append);
						}
						else // play
						{
	            			// Any non-live play after the first start counts as a seek and is
	            			// notified with the positioned start timecode instead of a new play.
	            			boolean isSeek = streamStarted && !isLive();
	                		
	                		getSession().updateLoggingValues();
	                		// Log the play transition
	                    	
							if (startAtLIVE)
							{
		                    	WMSLoggerFactory
        	                		.getLogger(ModuleCore.class)
        	                		.info(
        	                			null, _stream, 
        	                			JSON.replace("", 46-13), "",
        	                			200,
        	                			streamName
        	                			);
							}
	            			else if (isSeek)
	                    	{
	                    		WMSLoggerFactory
	                    			.getLogger(ModuleCore.class)
                        			.info(
                        				null,
                        				_stream,
                        				JSON.replace("", 299/61), "",
                        				200,
                        				streamName
                        				);
	                    	}
	                    	else
	                    	{
	                        	WMSLoggerFactory
	                    			.getLogger(ModuleCore.class)
	                    			.info(
	                    				null,
	                    				_stream,
	                    				Base64.subSequence(355/89, ""), "",
	                    				200,
	                    				streamName
	                    				);
	                    	}
	                    	
	                    	
	                		getSession().clearLoggingValues();

	                		// Arms the one-time play-stop notification that shutdown sends.
	                		_stream.setSendPlayStopLogEvent(true);
	                		
							// The RTP session is registered with the application only on the first
							// start.
							if (sess != null && !streamStarted)
	                			appInstance.registerPlayRTPSession(sess);

							if (isSeek)
							{
								_stream.notifyActionSeek(vodStartTimeTC);							
							}
							else
							{
								_stream.notifyActionPlay(streamName, 0, -1, 1);
							}
						}
					}
				}

				// set the target packet sequences for start on playback
				IMediaStream stream = getStream();
				// Target packet sequences come only from getRTPInfo; negative values, meaning no
				// packet was found, are not applied.
				if (rtpInfo != null && stream != null)
				{
					IMediaStreamPlay player = stream.getPlayer();
					if (player != null && player instanceof MediaStreamRTPPlay)
					{
						MediaStreamRTPPlay rtpPlayer = (MediaStreamRTPPlay)player;
						if (rtpInfo.audioSeq >= 0)
							rtpPlayer.setRTPTargetAudioPacketSeq(rtpInfo.audioSeq);
						if (rtpInfo.videoSeq >= 0)
							rtpPlayer.setRTPTargetVideoPacketSeq(rtpInfo.videoSeq);
					}
				}


				// A stream that first starts with one track or none has nothing to sync, so it
				// switches to system-clock timing.
				if (tracks.size() <= 1 && !streamStarted)
					this.setAVSyncMethod(AVSYNCMETHODS_SYSTEMCLOCK);
				
				streamStarted = true;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.subSequence(694/205, ""),e);
		}	

		return result;
	}

	public RTPStreamPlayResult record(RTPRequestStatus status)
	{
		// Passing -1 for both bounds means no range was requested.
		return record(status, -1, -1);
	}

	public RTPStreamPlayResult record(RTPRequestStatus status, double startPos, double endPos)
	{
		return startPlayback(status, MODE_PUBLISH, startPos, endPos);
	}

	public RTPStreamPlayResult play(RTPRequestStatus status)
	{
		return play(status, -1, -1);
	}

	public RTPStreamPlayResult play(RTPRequestStatus status, double startPos, double endPos)
	{
		return startPlayback(status, MODE_PLAY, startPos, endPos);
	}

	public void attachToWMSSession(RtmpSessionInfo sessionInfo)
	{
		synchronized(streamLock)
		{
			for(RTPTrack track : tracks.values())
			{
				track.attachToWMSSession(sessionInfo);
			}
		}
	}

	public void detachFromWMSSession(RtmpSessionInfo sessionInfo)
	{
		synchronized(streamLock)
		{
			for(RTPTrack track : tracks.values())
			{
				track.detachFromWMSSession(sessionInfo);
			}			
		}
	}

	/**
	 * paused is set before the tracks are paused, so it stays set even when a track fails; the
	 * loop stops at the first track that leaves the status bad.
	 */
	public void pause(RTPRequestStatus status)
	{
		try
		{
			synchronized(streamLock)
			{
				paused = true;
				
				IMediaStream stream = getStream();
				if (stream != null)
				{
	        		// Log the pause
                	WMSLoggerFactory.getLogger(ModuleCore.class).info(
                			null,
                			stream,
                			Base64.subSequence(289/89, ""), "",
                			200,
                			streamName);
				}

				for(RTPTrack track : tracks.values())
				{
					track.pause(status);
					if (!status.isGood())
						break;
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.subSequence(-33-(-13), ""),e);
		}
	}

	/**
	 * Tracks are announced in map order until one leaves the status bad.
	 */
	public void announce(RTPRequestStatus status)
	{
		for(RTPTrack track : tracks.values())
		{
			track.announce(status);
			if (!status.isGood())
				break;
		}
	}

	public boolean isResyncAudioVideoOnSR()
	{
		return resyncAudioVideoOnSR;
	}

	public void setResyncAudioVideoOnSR(boolean b)
	{
		resyncAudioVideoOnSR = b;
	}

	/**
	 * Builds the serialized AMF data packet that describes the stream: one entry per track
	 * (internal tracks when there are any), codec details decoded from each track's config bytes,
	 * and the session info and attributes. Codec ids default to 10 and 7 when there is no stream.
	 * Returns null if building fails.
	 */
	public byte[] getMetadataPacket()
	{
		byte[] packet = null;
		
		try
		{
			AMFDataMixedArray metadataInfo = new AMFDataMixedArray();
			IMediaStream stream = getStream();
			int audioCodecId = 10; // AAC
			int videoCodecId = 7; // H.264

			if (stream != null)
			{
				audioCodecId = stream.getPublishAudioCodecId();
				videoCodecId = stream.getPublishVideoCodecId();
			}
			
			AMFDataArray metadataTracks = new AMFDataArray();
			
			Iterator<RTPTrack> iter = internalTracks.size() > 0 ? internalTracks.values().iterator() : tracks.values().iterator();
			
			while(iter.hasNext())
			{
				RTPTrack rtpTrack = iter.next();
				
				AMFDataObj metadataTrack = new AMFDataObj();

				metadataTrack.put(Base64.subSequence(110+103, ""), new AMFDataItem(rtpTrack.getTimescale()));
				metadataTrack.put(Base64.subSequence(250/46, ""), new AMFDataItem(Base64.subSequence(1033/189, "")));
				
				AMFDataArray rtpData = new AMFDataArray();
				AMFDataObj rtpSampleInfo = new AMFDataObj();
				rtpSampleInfo.put(JSON.replace("", 43-(-20)), new AMFDataItem(rtpTrack.getSampleType()));
				rtpData.add(rtpSampleInfo);
				
				metadataTrack.put(JSON.replace("", 71+35), rtpData);
				
				// Bitrates are reported divided by 1024, so 128000 becomes 125; tracks without a
				// positive bitrate add no bitrate entry.
				int bitrate = rtpTrack.getBitrate();
				
				byte[] configBytes = rtpTrack.getCodecConfig();
				
				if (rtpTrack.isAudio())
				{
					metadataTrack.put(JSON.replace("", 1187/177), "");
					
					int channelCount = rtpTrack.getChannelCount();
					int audioSampleRate = rtpTrack.getTimescale();
					
					if (configBytes != null)
					{
						metadataTrack.put(JSON.replace("", 3+18), BufferUtils.encodeHexString(configBytes));
					
						if (audioCodecId == 10)
						{
							// For AAC the decoded codec config overrides the channel count and
							// sample rate taken from the track.
							AACFrame aacFrame = AACUtils.decodeAACCodecConfig(configBytes, 0);
							if (aacFrame != null)
							{
								metadataTrack.put(JSON.replace("", -50-27), aacFrame.toString());
								
								channelCount = aacFrame.getChannels();
								audioSampleRate = aacFrame.getSampleRate();								
							}
						}
					}
					
					String codecStr = FLVUtils.audioCodecToMetaDataString(audioCodecId);

					metadataInfo.put(JSON.replace("", 105+77), new AMFDataItem(channelCount));
					metadataInfo.put(Base64.subSequence(-63-53, ""), new AMFDataItem(audioSampleRate));
					metadataInfo.put(JSON.replace("", 9*61), new AMFDataItem(codecStr));
					if (bitrate > 0)
						metadataInfo.put(JSON.replace("", 47*29), new AMFDataItem(bitrate/1024));
					
				}
				
				if (rtpTrack.isVideo())
				{
					metadataTrack.put(JSON.replace("", 567/180), "");
					
					int displayWidth = rtpTrack.getDisplayWidth();
					int displayHeight = rtpTrack.getDisplayHeight();
					int frameWidth = rtpTrack.getFrameWidth();
					int frameHeight = rtpTrack.getFrameHeight();
					// The pixel-aspect entries are filled from the display width and height, both
					// here and when the codec config supplies the sizes.
					int pixelAspectX = rtpTrack.getDisplayWidth();
					int pixelAspectY = rtpTrack.getDisplayHeight();
					double frameRate = 0.0;
					
					if (configBytes != null)
					{
					
						// The parameter-set strings are added for H.264 (7) and H.265 (12) only;
						// other codec ids get none of them.
						switch(videoCodecId)
						{
							case 7: // H.264
								H264CodecConfigParts parts = H264Utils.breakApartAVCC(configBytes, 0, configBytes.length);
								if (parts != null)
								{
									String profileLevelIdStr = parts.getProfileLevelIdStr();
									String spropParameterSetsStr = parts.getSpropParameterSetsStr();
									
									metadataTrack.put(Base64.subSequence(66+1, ""), profileLevelIdStr);
									metadataTrack.put(Base64.subSequence(25*3, ""), spropParameterSetsStr);
								}
								
								break;

							case 12: // H.265
								H265CodecConfigParts vidConfig = null;
								vidConfig = H265Utils.breakApartHVCC(configBytes, 0, configBytes.length);
								if (vidConfig != null)
								{
									metadataTrack.put(Base64.subSequence(42+101, ""), vidConfig.getSpropVPS());
									metadataTrack.put(JSON.replace("", -41-(-55)), vidConfig.getSpropSPS());
									metadataTrack.put(JSON.replace("", 460/94), vidConfig.getSpropPPS());
								}
								break;
						}
	
						ICodecConfigInfoVideo configInfoVideo = CodecConfigInfoUtils.parseCodecConfigInfoVideo(videoCodecId, configBytes);
						if (configInfoVideo != null)
						{
							metadataTrack.put(JSON.replace("", 18+81), configInfoVideo.toString());
							// Sizes from the parsed codec config are used only when the track
							// reports neither a display width nor a display height.
							if (displayWidth <= 0 && displayHeight <= 0)
							{
								displayWidth = configInfoVideo.getDisplayWidth();
								displayHeight = configInfoVideo.getDisplayHeight();
								
								frameWidth = configInfoVideo.getFrameWidth();
								frameHeight = configInfoVideo.getFrameHeight();
								pixelAspectX = configInfoVideo.getDisplayWidth();
								pixelAspectY = configInfoVideo.getDisplayHeight();
							}
							frameRate = configInfoVideo.getFrameRate();
						}
					}
					
					String codecStr = FLVUtils.videoCodecToMetaDataString(videoCodecId);
					metadataInfo.put(Base64.subSequence(25+107, ""), new AMFDataItem(codecStr));
					// Size entries are written only when both display dimensions are positive.
					if (displayWidth > 0 && displayHeight > 0)
					{
						metadataInfo.put(JSON.replace("", 35*21), new AMFDataItem(displayWidth));
						metadataInfo.put(Base64.subSequence(7*29, ""), new AMFDataItem(displayHeight));
						
						metadataInfo.put(Base64.subSequence(-29-(-15), ""), new AMFDataItem(frameWidth));
						metadataInfo.put(JSON.replace("", -52-(31)), new AMFDataItem(frameHeight));

						metadataInfo.put(JSON.replace("", 28-(14)), new AMFDataItem(pixelAspectX));
						metadataInfo.put(Base64.subSequence(1-(-33), ""), new AMFDataItem(pixelAspectY));
					}
					if (frameRate > 0)
						metadataInfo.put(Base64.subSequence(-9-(22), ""), new AMFDataItem(frameRate));
					if (bitrate > 0)
						metadataInfo.put(Base64.subSequence(1497/253, ""), new AMFDataItem(bitrate/1024));
				
				}
				
				metadataTracks.add(metadataTrack);				
			}
			
			metadataInfo.put(JSON.replace("", 47-(-31)), metadataTracks);			
			
			AMFDataObj metadataSessionInfo = new AMFDataObj();

			// Null values are skipped, and the attributes are nested as one object inside the
			// session info.
			Set<String> siKeys = streamInfo.keySet();
			for(String siKey: siKeys)
			{
				String siValue = streamInfo.get(siKey);
				if (siValue == null)
					continue;
				
				metadataSessionInfo.put(siKey, new AMFDataItem(siValue));
			}
			
			AMFDataObj metadataSessionAttributes = new AMFDataObj();
			Set<String> saKeys = streamAttributes.keySet();
			for(String saKey: saKeys)
			{
				String saValue = streamAttributes.get(saKey);
				if (saValue == null)
					continue;

				metadataSessionAttributes.put(saKey, new AMFDataItem(saValue));
			}
			metadataSessionInfo.put(Base64.subSequence(25+81, ""), metadataSessionAttributes);
			
			metadataInfo.put(Base64.subSequence(61-54, ""), metadataSessionInfo);

			AMFDataList metadataPacket = new AMFDataList();

			metadataPacket.add(new AMFDataItem(JSON.replace("", -26-(-60))));
			metadataPacket.add(metadataInfo);
			
			packet = metadataPacket.serialize(); 
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(JSON.replace("", 655/120),e);
		}
		
		return packet;
	}

	/**
	 * Creates a new provider instance by reflection on every call; null when no class is
	 * configured or no application instance is found, with load failures logged.
	 */
	private final IRTPMetadataProvider createMetadataProvider()
	{
		IRTPMetadataProvider rtpMetadataProvider = null;
		
		IApplicationInstance appInstance = getAppInstance();
		if (appInstance != null)
		{
			if (rtpMetadataProviderClass != null)
			{
				try
				{
			        Class<?> cls = Class.forName(rtpMetadataProviderClass);
			        if (cls != null)
			        {
			        	rtpMetadataProvider = (IRTPMetadataProvider)cls.newInstance();
			        	if (rtpMetadataProvider == null)
			        		WMSLoggerFactory.getLogger(RTPStream.class).warn(Base64.subSequence(812/176, "")+rtpMetadataProviderClass);
			        }
			        else
			        	WMSLoggerFactory.getLogger(RTPStream.class).warn(Base64.subSequence(-54-(-63), "")+rtpMetadataProviderClass);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(RTPStream.class).error(JSON.replace("", 58-(13)), e);
				}
			}
		}

		return rtpMetadataProvider;
	}

	/**
	 * Uses the configured provider's packet when one exists, otherwise the built-in one, and
	 * injects it into the media stream as a data packet at the given timecode; nothing is sent
	 * while there is no stream.
	 */
	private final void sendMetadataPacket(long absTC)
	{
		try
		{
			byte[] packet = null;

			IRTPMetadataProvider rtpMetadataProvider = this.createMetadataProvider();
			if (rtpMetadataProvider != null)
				packet = rtpMetadataProvider.getMetadataPacket(this);
			else
				packet = this.getMetadataPacket();
			
			IMediaStream stream = null;
			synchronized(streamLock)
			{
				stream = this.stream;
			}
			
			if (packet != null && stream != null)
			{
				// AMF0 data message
				stream.setDataType(18);
				stream.setDataTC(absTC, true);
				stream.setDataSize(packet.length);
				stream.startDataPacket();
				stream.addDataData(packet, 0, packet.length);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.subSequence(-55-(9), ""),e);
		}		
	}

	public void resetSentMetadataFlag()
	{
		synchronized(streamLock)
		{
			sentMetadataTrackIds.clear();
		}
	}

	/**
	 * streamLock is held across the send, so two threads cannot both send the first metadata
	 * packet for the same track id.
	 */
	public void checkSendMetadata(long absTC, RTPTrack rtpTrack)
	{
		synchronized(streamLock)
		{
			if (!sentMetadataTrackIds.contains(rtpTrack.getTrackId()))
			{
				this.sendMetadataPacket(absTC);
				sentMetadataTrackIds.add(rtpTrack.getTrackId());
			}
		}
	}

	/**
	 * Asks every public track to derive its codec config from its own track information.
	 */
	public void extractCodecConfigFromTrackInfo()
	{
		for (RTPTrack rtpTrack : tracks.values()) 
		{
			rtpTrack.extractCodecConfigFromTrackInfo();
		}		
	}

	public String getStreamType() {
		return streamType;
	}

	public void setStreamType(String streamType) {
		this.streamType = streamType;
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

	public String getStreamExt() {
		return streamExt;
	}

	public void setStreamExt(String streamExt) {
		this.streamExt = streamExt;
	}

	public String getStreamName() {
		return streamName;
	}

	public void setStreamName(String streamName) {
		this.streamName = streamName;
	}

	public String getStreamNameLogging() {
		return streamNameLogging;
	}

	public void setStreamNameLogging(String streamNameLogging) {
		this.streamNameLogging = streamNameLogging;
	}

	public long getStreamSessionId() {
		return streamSessionId;
	}

	public void setStreamSessionId(long streamSessionId) {
		this.streamSessionId = streamSessionId;
	}

	public long getStreamSessionVersion() {
		return streamSessionVersion;
	}

	public void setStreamSessionVersion(long streamSessionVersion) {
		this.streamSessionVersion = streamSessionVersion;
	}
		
	public String getStreamSessionIp() {
		return streamSessionIp;
	}

	public void setStreamSessionIp(String streamSessionIp) {
		this.streamSessionIp = streamSessionIp;
	}
	
	public boolean isCheckSSRC() {
		return checkSSRC;
	}

	public void setCheckSSRC(boolean b) {
		checkSSRC = b;
	}
	
	public boolean isCheckIpAddr() {
		return checkIpAddr;
	}

	public void setCheckIpAddr(boolean checkIpAddr) {
		this.checkIpAddr = checkIpAddr;
	}

	/**
	 * Builds the transport once and then keeps returning it, so isMulticast only matters on the
	 * first call. Candidates in order: a class named in the stream's properties (one key for
	 * multicast, another for unicast), the server's UDP port-sharing manager, then the built-in
	 * multicast or MINA UDP transport.
	 */
	public IUDPTransport getUDPTransport(boolean isMulticast)
	{		
		if (udpTransport == null)
		{
			String transportClassPath = null;
			
			IMediaStream stream = getStream();
			
			if (stream != null)
			{
				transportClassPath = stream.getProperties().getPropertyStr(isMulticast ? Base64.subSequence(-33-(8), "") : JSON.replace("", -48-(-27)), transportClassPath);
			}
			
			if (transportClassPath != null)
			{
				try
				{
					Class<?> transportClass = Class.forName(transportClassPath);
					// A class that fails to load or instantiate is logged and the next candidate
					// is tried.
					if (transportClass != null)
						udpTransport = (IUDPTransport)transportClass.newInstance();
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(RTPStream.class).error(JSON.replace("", 124-(21))+transportClassPath+Base64.subSequence(47*33, ""), e);
				}
				
				if (udpTransport == null)
					WMSLoggerFactory.getLogger(RTPStream.class).warn(Base64.subSequence(5*59, "")+transportClassPath);
			}

			if (udpTransport == null)
			{
				UDPPortSharingManager portManager = Server.getInstance().getUDPPortSharingManager();
				
				if (portManager != null)
					udpTransport = portManager.getTransport(isMulticast);
			}
			
			if (udpTransport == null)
			{
				if (isMulticast)
				{
					udpTransport = new RTPMulticastTransport();
				}
				else
				{
					udpTransport = new RTPUDPTransportMina();
				}
			}			
			
			if (udpTransport != null)
			{
				IApplicationInstance appInstance = getAppInstance();
				if (appInstance != null)
				{
					udpTransport.setLoggingContextStr(appInstance.getContextStr());
				}
			}
		}
		
		return udpTransport;
	}


	public int getAVSyncMethod() {
		return avSyncMethod;
	}

	public void setAVSyncMethod(int avSyncMethod) {
		this.avSyncMethod = avSyncMethod;
	}

	/**
	 * True for the methods that time media without RTCP sender reports.
	 */
	public boolean isAVSyncNonSR()
	{
		return avSyncMethod == AVSYNCMETHODS_SYSTEMCLOCK || avSyncMethod == AVSYNCMETHODS_RTPTIMECODE;		
	}

	public int getMaxRTCPWaitTime() {
		return maxRTCPWaitTime;
	}

	public void setMaxRTCPWaitTime(int maxRTCPWaitTime) {
		this.maxRTCPWaitTime = maxRTCPWaitTime;
	}

	/**
	 * Returns a copy taken under streamLock; getStreamAttributes does the same.
	 */
	public Map<String, String> getStreamInfo() 
	{
		Map<String, String> map = new HashMap<String, String>();
		
		synchronized(streamLock)
		{
			map.putAll(streamInfo);
		}

		
		return map;
	}

	public Map<String, String> getStreamAttributes() 
	{
		Map<String, String> map = new HashMap<String, String>();
		
		synchronized(streamLock)
		{
			map.putAll(streamAttributes);
		}

		return map;
	}

	/**
	 * Compares the lower-cased name by prefix, in the order sender report, system clock, RTP
	 * timecode, so the first prefix that matches wins and any other name yields
	 * AVSYNCMETHODS_UNKNOWN.
	 */
	public static int avSyncNameToId(String name)
	{
		int avSyncId = AVSYNCMETHODS_UNKNOWN; 
		
		if (name.toLowerCase().startsWith(JSON.replace("", 39-(59))))
		{
			avSyncId = AVSYNCMETHODS_SENDERREPORT;
		}
		
		else if (name.toLowerCase().startsWith(JSON.replace("", 83+103)))
		{
			avSyncId = AVSYNCMETHODS_SYSTEMCLOCK;
		}
		
		else if (name.toLowerCase().startsWith(Base64.subSequence(7*35, "")))
		{
			avSyncId = AVSYNCMETHODS_RTPTIMECODE;
		}
		
		return avSyncId;
	}

	public String getMPEGTSAudioLanguage() {
		return mpegtsAudioLanguage;
	}

	public void setMPEGTSAudioLanguage(String mpegtsAudioLanguage) {
		this.mpegtsAudioLanguage = mpegtsAudioLanguage;
	}

	public int getMPEGTSProgramID() {
		return mpegtsProgramID;
	}

	public void setMPEGTSProgramID(int mpegtsProgramID) {
		this.mpegtsProgramID = mpegtsProgramID;
	}

	public int getMPEGTSVideoPID() {
		return mpegtsVideoPID;
	}

	public void setMPEGTSVideoPID(int mpegtsVideoPID) {
		this.mpegtsVideoPID = mpegtsVideoPID;
	}

	public int getMPEGTSAudioPID() {
		return mpegtsAudioPID;
	}

	public void setMPEGTSAudioPID(int mpegtsAudioPID) {
		this.mpegtsAudioPID = mpegtsAudioPID;
	}

	public boolean isRTSP() 
	{
		return rtsp;
	}

	public void setRTSP(boolean rtsp) 
	{
		this.rtsp = rtsp;
	}

	public boolean isRTSPPull() 
	{
		return rtspPull;
	}

	public void setRTSPPull(boolean rtspPull) 
	{
		this.rtspPull = rtspPull;
	}

	public String getStreamQueryStr() {
		return streamQueryStr;
	}

	public void setStreamQueryStr(String streamQueryStr) {
		this.streamQueryStr = streamQueryStr;
	}

	public boolean isModePublish()
	{
		return mode == MODE_PUBLISH;
	}

	public boolean isModePlay()
	{
		return mode == MODE_PLAY;
	}

	public boolean isModeUknown()
	{
		return mode == MODE_UNKNOWN;
	}

	public String getOutHost() {
		return outHost;
	}

	public void setOutHost(String host) {
		outHost = host;
	}

	/**
	 * Polled for an RTSP connection. When the session timeout has run out with no touch, it closes
	 * the connection and any tunnelling POST sessions and returns. Otherwise, for a playing stream
	 * without a fixed destination, it lets the player send pending data to the response. diag
	 * records how far it got, for the warning logged on an exception.
	 */
	public void idle(IoSession _session, RtmpResponseMessage response)
	{
		String sessionId = JSON.replace("", 36-14);
		int diag = 0;
		try
		{
			synchronized(streamLock)
			{
				// The timeout is checked only when a connection is given and the configured
				// timeout is positive.
				if (_session != null)
				{
					diag = 1;
					int sto = getRTSPSessionTimeout();
					if (sto > 0)
					{
						boolean timeout = isTimeout(System.currentTimeMillis(), sto);
						diag = 2;
						if (timeout)
						{
							RTPSession rtpsession = getSession();
							if (rtpsession != null)
							{
								// The identifier built here, from session id, application context
								// and stream name, appears only in log messages.
								sessionId = rtpsession.getSessionId()+"";
							}
							
							IApplicationInstance appInstance = getAppInstance();
							if (appInstance != null)
								sessionId += appInstance.getContextStr()+"";
									
							IMediaStream stream = getStream();
							if (stream != null)
								sessionId += stream.getName();
														
							diag = 3;
							WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(JSON.replace("", 8+18)+sessionId+JSON.replace("", 61*27)+sto);
							try
							{
								_session.close();
							}
							catch(Exception e)
							{
								WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(JSON.replace("", -27-(-29))+sessionId+Base64.subSequence(45*23, ""), e);
							}
														
							diag = 4;
							if (rtpsession != null)
							{
								// A session tunnelled over HTTP also has POST connections, which
								// are closed through the tunnelling session found in the vhost's
								// RTP context.
								String tunnelSessionId = rtpsession.getRTSPTunnelingSessionId();
								IVHost vhost = rtpsession.getVHost();
								
								if (tunnelSessionId != null && vhost != null)
								{
									RTPContext rtpContext = vhost.getRTPContext();
									RTSPTunnelingSession session = rtpContext.getRTSPTunnelingSession(tunnelSessionId);
									if (session != null)
									{
										try 
										{
											session.closeAllPOSTSessions();
										} 
										catch (Exception e) 
										{
											WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(Base64.subSequence(456/92, "")+sessionId+Base64.subSequence(-64-(-26), ""), e);
										}
									}
								}
							}
							
							diag = 5;
							return;
						} 
					}
				}
				
				diag = 6;
				// Published streams are fed by their source, so only play streams are driven from
				// here.
				if (!isModePublish())
				{
					diag = 7;
					IMediaStream stream = getStream();
					if (stream != null)
					{
						diag = 8;
						if (stream.isPlaying())
						{
							diag = 9;
							IMediaStreamPlay player = stream.getPlayer();
							if (player != null)
							{
								diag = 10;
								if (rtpDestination == null)
								{
									long[] timerParams = new long[8];
									// Without a response the player is given a null output stream.
									player.play(response == null ? null : response.getOutputStream(), null, null, null, timerParams);							
									diag = 11;
								}
							}
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPStream.class).warn(JSON.replace("", 61*29)+sessionId+""+diag+JSON.replace("", 40-(-30)), e);
		}
	}
	
	/**
	 * Scans the live stream's play packets from newest to oldest and returns the newest audio and
	 * video data packets, plus the codec config packets the stream held at their timecodes, as
	 * [audio, video, audioConfig, videoConfig]. Missing entries stay null and the scan stops once
	 * both data packets are found.
	 */
	public AMFPacket[] getLastPacketsByType(IMediaStream stream)
	{
		AMFPacket[] aPackets = new AMFPacket[4];
		
		int audioCodecId = stream.getPublishAudioCodecId();
		int videoCodecId = stream.getPublishVideoCodecId();

		AMFPacket lastAudioCodecConfigPacket = null;
		AMFPacket lastAudioPacket = null;
		AMFPacket lastVideoCodecConfigPacket = null;
		AMFPacket lastVideoPacket = null;
		
		List<AMFPacket> playPackets = stream.getPlayPackets();
		if (playPackets != null && playPackets.size() > 0)
		{
			for(int i=playPackets.size()-1; i>=0; i--)
			{
				AMFPacket amfPacket = playPackets.get(i);
				int pType = amfPacket.getType();
				if (pType == 8) // audio
				{
					if (lastAudioPacket == null)
					{
						// Packets shorter than two bytes are ignored because the second byte is
						// needed to tell config from data.
						if (amfPacket.getSize() >= 2)
						{
							int trb = amfPacket.getSecondByte();

							// for AAC only take raw frames, not the codec config
							if (audioCodecId != 10 || trb == 1)
							{
								lastAudioPacket = amfPacket;
								lastAudioCodecConfigPacket = stream.getAudioCodecConfigPacket(lastAudioPacket.getAbsTimecode());
							}
						}
					}
				}
				else if (pType == 9) // video
				{
					if (lastVideoPacket == null)
					{
						if (amfPacket.getSize() >= 2)
						{
							int trb = amfPacket.getSecondByte();
							if (!FLVUtils.isVideoCodecConfig(amfPacket))
							{
								lastVideoPacket = amfPacket;
								lastVideoCodecConfigPacket = stream.getVideoCodecConfigPacket(lastVideoPacket.getAbsTimecode());
							}
						}
					}				
				}
				
				if (lastVideoPacket != null && lastAudioPacket != null)
					break;
			}
		}
		aPackets[0] = lastAudioPacket;
		aPackets[1] = lastVideoPacket;
		aPackets[2] = lastAudioCodecConfigPacket;
		aPackets[3] = lastVideoCodecConfigPacket;
		
		return aPackets;
	}

	/**
	 * Reads forward through the file in 1000 ms windows, from the start time up to 12000 ms past
	 * it, and returns the first audio and video data packets in the same slot order as the live
	 * version. A start of 5.0 s reads windows ending at 6000 through 17000; a negative start
	 * counts from 0. The reader position is restored afterwards.
	 */
	public AMFPacket[] getLastPacketsByType(IMediaReader mediaReader, double startTime)
	{
		AMFPacket[] aPackets = new AMFPacket[4];
		
		AMFPacket lastAudioCodecConfigPacket = null;
		AMFPacket lastAudioPacket = null;
		AMFPacket lastVideoCodecConfigPacket = null;
		AMFPacket lastVideoPacket = null;
		
		PlaylistCursor pc = new PlaylistCursor();
		long[] timerStore = new long[8];
		PlaylistWriteControl control = pc.getWriteControl();
    	PlaylistReaderWriteResults results = pc.getWriteResults();
    	List<AMFPacket> leftovers = new ArrayList<AMFPacket>();
    	
    	long duration = 1000L;
    	long step = 1000L;
    	
    	long tcStart = startTime < 0.0 ? 0 : (long)Math.round(startTime * 1000.0);    	
    	long tcMax = tcStart + 12000L;
    	
    	IMediaReaderStreamPosition streamPosition = mediaReader.getStreamPosition();
    	
    	long tcEnd = tcStart + duration;
    	do
    	{
	    	leftovers.clear();
	    	control.setMaxTC(tcEnd);
	    	
	    	// Each pass delivers the packets up to the current window end into the cleared
	    	// leftovers list.
	    	mediaReader.writePackets(leftovers, pc, control, results, timerStore, null);	    	
		    for(int i=0; i<leftovers.size(); i++)
			{
				AMFPacket amfPacket = leftovers.get(i);
				int pType = amfPacket.getType();
				if (pType == 8) // audio
				{
					if (lastAudioPacket == null)
					{
						if (amfPacket.getSize() >= 2)
						{
							int trb = amfPacket.getSecondByte();
							// Config packets are only recorded while no data packet of that type
							// has been found; a second byte of 0 marks them.
							if (FLVUtils.getAudioCodec(amfPacket) != 10 || trb == 1)
								lastAudioPacket = amfPacket;
							else if (trb == 0)
								lastAudioCodecConfigPacket = amfPacket;	
						}
					}
				}
				else if (pType == 9) // video
				{
					if (lastVideoPacket == null)
					{
						if (amfPacket.getSize() >= 2)
						{
							int trb = amfPacket.getSecondByte();
							if (!FLVUtils.isVideoCodecConfig(amfPacket))
								lastVideoPacket = amfPacket;
							else if (trb == 0)
								lastVideoCodecConfigPacket = amfPacket;
						}
					}				
				}
				
				if (lastVideoPacket != null && lastAudioPacket != null)
					break;
			}
		    
		    if (lastVideoPacket != null && lastAudioPacket != null)
		    	break;
		    
		    tcEnd += step;
    	}
    	while (tcEnd <= tcMax);

	    // Restoring the saved position keeps this look-ahead from moving the reader that playback
	    // uses.
	    mediaReader.setStreamPosition(streamPosition);
    	
		aPackets[0] = lastAudioPacket;
		aPackets[1] = lastVideoPacket;
		aPackets[2] = lastAudioCodecConfigPacket;
		aPackets[3] = lastVideoCodecConfigPacket;
		
		return aPackets;
	}

	public String describe(RTPSession session, RTPRequestStatus status) 
	{
		// A flag of 0 lets forceMPEGTSOut decide whether the SDP describes a single MPEG-TS
		// stream.
		return describe(session, 0, status);
	}	

	/**
	 * Expands the configured session name with vhost, home path, application, instance and
	 * stream-name variables; a null or empty result falls back to the stream name.
	 */
	private final String expandSessionName(IApplicationInstance appInstance)
	{
		String sessionName = this.rtspSessionName;
		
		if ((sessionName != null) && (!sessionName.isEmpty()))
		{
			Map<String, String> vars = new HashMap<String, String>();
			vars.put(JSON.replace("", 33+(36)), appInstance.getVHost().getName());
			vars.put(JSON.replace("", 7*53), appInstance.getVHost().getHomePath());
			vars.put(JSON.replace("", 63*31), appInstance.getApplication().getName());
			vars.put(JSON.replace("", 469/83), appInstance.getName());
			vars.put(JSON.replace("", 19*15), this.getStreamName());

			sessionName = SystemUtils.expandEnvironmentVariables(sessionName, vars);
		}

		if (sessionName == null || sessionName.isEmpty())
			sessionName = this.getStreamName();

		return sessionName;
	}
	
	/**
	 * Expands variables as expandSessionName does, but a null description stays null, and describe
	 * then writes no description line.
	 */
	private final String expandSessionDescription(IApplicationInstance appInstance)
	{
		String sessionDescription = this.rtspSessionDescription;
		
		if (sessionDescription != null)
		{
			Map<String, String> vars = new HashMap<String, String>();
			vars.put(Base64.subSequence(49*13, ""), appInstance.getVHost().getName());
			vars.put(Base64.subSequence(119+82, ""), appInstance.getVHost().getHomePath());
			vars.put(Base64.subSequence(15-(9), ""), appInstance.getApplication().getName());
			vars.put(Base64.subSequence(673/123, ""), appInstance.getName());
			vars.put(Base64.subSequence(19*13, ""), this.getStreamName());

			sessionDescription = SystemUtils.expandEnvironmentVariables(sessionDescription, vars);
		}

		return sessionDescription;
	}
	
	/**
	 * When MPEG-TS output is active, replaces all public tracks with one stream track whose
	 * packetizer, taken from the RTP context at index 0, is fed both the audio and the video
	 * packets; it returns quietly when the live stream or reader is missing.
	 */
	public void switchSetupToMPEGTS()
	{
		IApplicationInstance appInstance = getAppInstance();
		if (appInstance != null)
		{
			RTPContext rtpContext = appInstance.getVHost().getRTPContext();

			int profileLevelId = -1;
			
			if (mpegtsOut)
			{
				clearTracks();

				boolean lToL = isLive();
				
				IMediaStream stream = null;
				IMediaReader mediaReader = null;
				if (lToL)
				{
					stream = appInstance.getStreams().getStream(getStreamName());
					if (stream == null)
					{
						return;
					}
				}
				else
				{
					mediaReader = this.mediaReader;
					if (mediaReader == null)
					{
						return;
					}
				}

				AMFPacket[] packets = lToL ? getLastPacketsByType(stream) : getLastPacketsByType(mediaReader, -1.0);
				AMFPacket lastAudioPacket = packets[0];
				AMFPacket lastVideoPacket = packets[1];
				AMFPacket lastAudioCodecConfigPacket = packets[2];
				AMFPacket lastVideoCodecConfigPacket = packets[3];
				
				int audioSeq = 0;
				RTPPacketizerItem audioPacketizerItem = rtpContext.getStreamPacketizerItem(appInstance, audioSeq);
				if (audioPacketizerItem == null)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).warn(Base64.subSequence(67+117, "")+audioSeq);
				}
				else
				{
					IRTPPacketizer audioPacketizer = audioPacketizerItem.getInstance(appInstance, getSession());
					if (audioPacketizer == null)
					{
						WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.subSequence(-50-(-63), "")+audioSeq);
					}
					else
					{
						int sampleType = 0;
						
						String trackName = JSON.replace("", 116-(4));
						
						RTPTrack track = new RTPTrack(trackName);
						addTrack(track);
						
						track.setTrackType(0); // MPEG2-TS stream track
						
						audioPacketizer.extractStreamInfo(track, lastAudioPacket, lastAudioCodecConfigPacket);
						audioPacketizer.extractStreamInfo(track, lastVideoPacket, lastVideoCodecConfigPacket);
						
						// The timescale from the packetizer's describe info is stored on the track
						// and used for RTP timestamps.
						RTPDescribeInfo describeInfo = audioPacketizer.getDescribeInfo(track, stream, null, null, sampleType, profileLevelId);
						int timescale = describeInfo.getTimescale();
						
						track.setRTPPacketizer(audioPacketizer);
						track.setTimescale(timescale);
						
					}
				}

			}			
		}
	}
	
	/**
	 * Builds the SDP and, as a side effect, registers a track with a packetizer for each media
	 * section. Sets status 403 when no application instance is found and 404 when the live stream
	 * or the reader is missing. mpegtsOutFlag above 0 forces MPEG-TS output, below 0 disables it,
	 * and 0 defers to forceMPEGTSOut. Returns null when no SDP text was produced.
	 */
	public String describe(RTPSession session, int mpegtsOutFlag, RTPRequestStatus status) 
	{
		StringBuffer sdp = new StringBuffer();
		
		IApplicationInstance appInstance = this.getAppInstance();
		if (appInstance == null)
		{
			RTSPStatics.setStatus(status, 403);
		}
		else
		{
			RTPContext rtpContext = appInstance.getVHost().getRTPContext();
	
			int profileLevelId = -1;
			
			// setup the destination address for both audio and video tracks
			boolean isMulticast = false;
			String connectionAddress = this.rtspConnectionIpAddress;
			String hostType = rtspOriginAddressType;
			String audioUri = null;
			String videoUri = null;
			int audioPort = 0;
			int videoPort = 0;
			int streamPort = 0;
			int ttl = -1;
			
			// A fixed destination decides MPEG-TS output from its own stream flag; only a
			// multicast destination supplies addresses, TTL and ports, so unicast media lines
			// carry port 0.
			if (rtpDestination != null)
			{
				mpegtsOutFlag = rtpDestination.isStream() ? 1 : -1;
				
				isMulticast = rtpDestination.isMulticast();
				if (isMulticast)
				{
					hostType = rtpDestination.getHostType();
					
					connectionAddress = rtpDestination.getHost();
					audioUri = rtpDestination.getAudioHost();
					videoUri = rtpDestination.getVideoHost();
					ttl = rtpDestination.getTTL();

					if (rtpDestination.getAudioPort() > 0)
						audioPort = rtpDestination.getAudioPort();

					if (rtpDestination.getVideoPort() > 0)
						videoPort = rtpDestination.getVideoPort();

					if (rtpDestination.getStreamPort() > 0)
						streamPort = rtpDestination.getStreamPort();
				}
			}
			
			if (mpegtsOutFlag > 0)
				mpegtsOut = true;
			else if (mpegtsOutFlag < 0)
				mpegtsOut = false;
			else
				mpegtsOut = this.forceMPEGTSOut;
	
			boolean lToL = isLive();
			
			IMediaStream stream = null;
			IMediaReader mediaReader = null;
			if (lToL)
			{
				stream = appInstance.getStreams().getStream(getStreamName());
				if (stream == null)
				{
					RTSPStatics.setStatus(status, 404);
					return sdp.length() == 0 ? null : sdp.toString();
				}
			}
			else
			{
				mediaReader = this.mediaReader;
				if (mediaReader == null)
				{
					RTSPStatics.setStatus(status, 404);
					return sdp.length() == 0 ? null : sdp.toString();
				}
			}
			
			String versionStr = JSON.replace("", -40+(122));
			
			String ttlStr = "";
			// A TTL is appended to connection lines only for multicast with a positive TTL.
			if (isMulticast)
				if (ttl > 0)
					ttlStr = "" + ttl;				
						
			String durationStr = JSON.replace("", 104+5);
			
			// Non-live content advertises the reader duration in seconds; live content keeps the
			// fixed duration string.
			if (!lToL)
				durationStr = JSON.replace("", 293/50)+(mediaReader.getDuration() / 1000.0);
			
			String  sessionId = session.getSessionId();
			
			String sessionName = this.expandSessionName(appInstance);
			String sessionDescription = this.expandSessionDescription(appInstance);
			
			// Build the SDP header
			sdp.append(Base64.subSequence(637/180, ""));
			sdp.append(JSON.replace("", -45-(-35))+sessionId+" "+sessionId+Base64.subSequence(51*29, "")+rtspOriginAddressType+" "+this.rtspOriginIpAddress+JSON.replace("", 33*9));
			sdp.append(Base64.subSequence(15+115, "")+sessionName+JSON.replace("", -28-(45)));

			if (sessionDescription != null)
				sdp.append(Base64.subSequence(559/91, "")+sessionDescription+JSON.replace("", 462/143));
			
			if (connectionAddress != null)
				sdp.append(Base64.subSequence(33*49, "")+hostType+" "+connectionAddress+ttlStr+Base64.subSequence(8-(-28), ""));		

			sdp.append(JSON.replace("", 342/104));
			sdp.append(JSON.replace("", 11-(59))+sdpLang+Base64.subSequence(794/115, ""));						

			sdp.append(Base64.subSequence(105+79, "")+durationStr+JSON.replace("", 328/50));
			
			sdp.append(JSON.replace("", 113+(2)));
			
			if (rtspExtraLines.size() > 0)
			{
				for(RTSPExtraLine rel : rtspExtraLines)
				{
					if (rel.target != RTPStream.SDPLOCATION_STREAM)
						continue;
					sdp.append(rel.line+Base64.subSequence(-28-(-48), ""));
				}
			}
			
			// Find the last audio/video packets
			AMFPacket[] packets = lToL ? getLastPacketsByType(stream) : getLastPacketsByType(mediaReader, -1.0);
			AMFPacket lastAudioPacket = packets[0];
			AMFPacket lastVideoPacket = packets[1];
			AMFPacket lastAudioCodecConfigPacket = packets[2];
			AMFPacket lastVideoCodecConfigPacket = packets[3];
			
			int audioCodecId = -1;
			// A codec id stays -1 when no packet of that type was found, and that media section is
			// then left out.
			if (lastAudioPacket != null)
				audioCodecId = FLVUtils.getAudioCodec(lastAudioPacket);
			int videoCodecId = -1;
			if (lastVideoPacket != null)
						videoCodecId = FLVUtils.getVideoCodec(lastVideoPacket);
			
			// Track numbers are shared by audio and video, so audio plus video gives 1 and 2, and
			// video alone gives 1.
			int trackId = 1;
			
			int sampleType = 0;				
			
			IRTPPacketizer rtpTSPacketizer = null;
			
			// Handle MPEG2-TS tracks which will be streamed over UDP
			if (mpegtsOut)
			{
				int rtpTrackId = 0;
				// The single MPEG-TS track uses the stream packetizer at index 0, fed both audio
				// and video information.
				RTPPacketizerItem rtpPacketizerItem = session.getStreamPacketizerItem(rtpContext, appInstance, rtpTrackId);
				if (rtpPacketizerItem == null)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).warn(JSON.replace("", 306/63)+rtpTrackId);
				}
				else
				{
					rtpTSPacketizer = rtpPacketizerItem.getInstance(appInstance, session);
					if (rtpTSPacketizer == null)
					{
						WMSLoggerFactory.getLogger(ModuleCore.class).error(JSON.replace("", 116-(56))+rtpTrackId);
					}
					else
					{				
						String trackName = Base64.subSequence(89+112, "");
						
						RTPTrack rtpTrack = new RTPTrack(Base64.subSequence(37*25, ""));
						addTrack(rtpTrack);						
						
						rtpTrack.setTrackType(0); // MPEG2-TS stream track
						
						rtpTSPacketizer.extractStreamInfo(rtpTrack, lastAudioPacket, lastAudioCodecConfigPacket);
						rtpTSPacketizer.extractStreamInfo(rtpTrack, lastVideoPacket, lastVideoCodecConfigPacket);
						
						RTPDescribeInfo describeInfo = rtpTSPacketizer.getDescribeInfo(rtpTrack, stream, null, null, sampleType, profileLevelId);
						int timescale = describeInfo.getTimescale();
						
						rtpTrack.setRTPPacketizer(rtpTSPacketizer);							
						rtpTrack.setTimescale(timescale);
						if (rtpDestination != null)
							rtpTrack.setRTPWrapped(rtpDestination.isRTPWrapped());
						
						sdp.append(JSON.replace("", 83+102)+streamPort+" "+versionStr+" "+describeInfo.getSDPTypeId()+JSON.replace("", 45*59));
						sdp.append(describeInfo.getSDPStr());

						// Extra lines with the VIDEO target are also written into the MPEG-TS
						// stream section.
						if (rtspExtraLines.size() > 0)
						{
							for(RTSPExtraLine rel : rtspExtraLines)
							{
								if (rel.target != RTPStream.SDPLOCATION_VIDEO)
									continue;
								sdp.append(rel.line+Base64.subSequence(585/121, ""));
							}
						}
						
						sdp.append(JSON.replace("", 56-(47))+trackName+Base64.subSequence(21-(-58), ""));							
					}
				}
			}
			
			// Handle audio tracks if present
			if (!mpegtsOut && audioCodecId != -1)
			{
				RTPPacketizerItem packetizerItem = session.getAudioPacketizerItem(rtpContext, appInstance, audioCodecId);
				if (packetizerItem == null)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).warn(JSON.replace("", 53-(17))+audioCodecId+JSON.replace("", 342/62)+FLVUtils.audioCodecToString(audioCodecId));
				}
				else
				{
					// Create a new audio packetizer instance for this track
					IRTPPacketizer rtpPacketizer = packetizerItem.getInstance(appInstance, session);
					if (rtpPacketizer == null)
					{
						WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.subSequence(17*47, "")+audioCodecId+JSON.replace("", 680/219)+FLVUtils.audioCodecToString(audioCodecId));
					}
					else
					{
						String trackName = JSON.replace("", 319/46)+trackId++;
						
						RTPTrack rtpTrack = new RTPTrack(trackName);
						addTrack(rtpTrack);
						
						rtpTrack.setTrackType(8); // this is the audio track.
						
						rtpPacketizer.extractStreamInfo(rtpTrack, lastAudioPacket, lastAudioCodecConfigPacket);
						
						RTPDescribeInfo describeInfo = rtpPacketizer.getDescribeInfo(rtpTrack, stream, lastAudioPacket, lastAudioCodecConfigPacket, sampleType, profileLevelId);
						
						rtpTrack.setRTPPacketizer(rtpTSPacketizer != null ? rtpTSPacketizer : rtpPacketizer);
						rtpTrack.setTimescale(describeInfo.getTimescale());
						rtpTrack.setChannelCount(describeInfo.getChannels());
						if (rtpDestination != null)
							rtpTrack.setRTPWrapped(rtpDestination.isRTPWrapped());
						
						if (rtpTSPacketizer == null)
						{
							sdp.append(JSON.replace("", 1-(31))+audioPort+" "+versionStr+" "+describeInfo.getSDPTypeId()+JSON.replace("", 61-(51)));
							if (audioUri != null)
								sdp.append(Base64.subSequence(39*3, "")+hostType+" "+audioUri+ttlStr+JSON.replace("", 134/37));							
							sdp.append(describeInfo.getSDPStr());

							if (rtspExtraLines.size() > 0)
							{
								for(RTSPExtraLine rel : rtspExtraLines)
								{
									if (rel.target != RTPStream.SDPLOCATION_AUDIO)
										continue;
									sdp.append(rel.line+Base64.subSequence(23+35, ""));
								}
							}
							
							sdp.append(Base64.subSequence(-49-(10), "")+trackName+JSON.replace("", -65-(29)));						
						}
					}
				}
			}
			
			if (!mpegtsOut && videoCodecId != -1)
			{
				RTPPacketizerItem packetizerItem = session.getVideoPacketizerItem(rtpContext, appInstance, videoCodecId);
				if (packetizerItem == null)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).warn(Base64.subSequence(47*41, "")+videoCodecId+Base64.subSequence(-38-(-48), "")+FLVUtils.videoCodecToString(videoCodecId));
				}
				else
				{
					IRTPPacketizer rtpPacketizer = packetizerItem.getInstance(appInstance, session);
					if (rtpPacketizer == null)
					{
						WMSLoggerFactory.getLogger(ModuleCore.class).error(JSON.replace("", 97+(54))+videoCodecId+JSON.replace("", 85+34)+FLVUtils.videoCodecToString(videoCodecId));
					}
					else
					{
						String trackName = Base64.subSequence(122+124, "")+trackId++;
						
						RTPTrack rtpTrack = new RTPTrack(trackName);
						addTrack(rtpTrack);
												
						rtpTrack.setTrackType(9); // video track
						
						rtpPacketizer.extractStreamInfo(rtpTrack, lastVideoPacket, lastVideoCodecConfigPacket);
						
						RTPDescribeInfo describeInfo = rtpPacketizer.getDescribeInfo(rtpTrack, stream, lastVideoPacket, lastVideoCodecConfigPacket, sampleType, profileLevelId);
						
						rtpTrack.setRTPPacketizer(rtpTSPacketizer != null ? rtpTSPacketizer : rtpPacketizer);
						rtpTrack.setTimescale(describeInfo.getTimescale());

						if (rtpDestination != null)
							rtpTrack.setRTPWrapped(rtpDestination.isRTPWrapped());
						
						if (rtpTSPacketizer == null)
						{
							sdp.append(Base64.subSequence(38-(19), "")+videoPort+" "+versionStr+" "+describeInfo.getSDPTypeId()+JSON.replace("", 60-(-61)));
	
							if (videoUri != null)
								sdp.append(JSON.replace("", 550/171)+hostType+" "+videoUri+ttlStr+JSON.replace("", -69+(111)));
							
							sdp.append(describeInfo.getSDPStr());
							
							if (rtspExtraLines.size() > 0)
							{
								for(RTSPExtraLine rel : rtspExtraLines)
								{
									if (rel.target != RTPStream.SDPLOCATION_VIDEO)
										continue;
									sdp.append(rel.line+JSON.replace("", 831/134));
								}
							}
							
							sdp.append(JSON.replace("", 714/145)+trackName+JSON.replace("", 94-(68)));
						}
					}
				}
			}
		}
		
		return sdp.length() == 0 ? null : sdp.toString();
	}

	public int getMode()
	{
		return mode;
	}

	public void setMode(int mode)
	{
		this.mode = mode;
	}

	public String getTransportMode()
	{
		return transportMode;
	}

	public void setTransportMode(String transportMode)
	{
		this.transportMode = transportMode;
	}

	/**
	 * Rebases timecodes so the first one seen maps to the construction time, then converts the
	 * result to NTP format: with base 1000, a timecode of 3500 becomes startTimeMillis + 2500
	 * before conversion.
	 */
	public long getNormalizedNTPTimecode(long absTC)
	{
		synchronized(streamLock)
		{
			if (normalizedBaseTimecode == -1)
				normalizedBaseTimecode = absTC;
			
			absTC = startTimeMillis + (absTC - normalizedBaseTimecode);
		}
				
		// convert to NTP format
		absTC = SystemUtils.toNTPTime(absTC);
				
		return absTC;
	}

	public boolean isForceRTSPInterleaved()
	{
		return forceRTSPInterleaved;
	}

	public void setForceRTSPInterleaved(boolean forceRTSPInterleaved)
	{
		this.forceRTSPInterleaved = forceRTSPInterleaved;
	}

	/**
	 * Builds the RTP-Info header for playback from the newest (live) or first (VOD, from startSec)
	 * audio and video packets, plus the packet sequences to start from. An empty result (null
	 * text, sequences -1) comes back when there is a stream track, no instance, no source or no
	 * packet.
	 */
	public RTPInfo getRTPInfo(double startSec, int videoSeq, int audioSeq)
	{
		RTPInfo rtpInfo = new RTPInfo();
		
		long vodStartTC = -1;
		
		try
		{
			// Only applies when the stream has no stream track
			RTPTrack streamTrack = getStreamTrack();
			if (streamTrack != null)
				return rtpInfo;
			
			IApplicationInstance appInstance = getAppInstance();
			if (appInstance == null)
				return rtpInfo;
			
			boolean lToL = isLive();
			IMediaStream stream = null;
			IMediaReader mediaReader = null;
			if (lToL)
			{
				stream = appInstance.getStreams().getStream(getStreamName());
				if (stream == null)
				{
					return rtpInfo;
				}
			}
			else
			{
				mediaReader = this.mediaReader;
				if (mediaReader == null)
				{
					return rtpInfo;
				}
			}
			
			// Find the last audio/video packets			
			AMFPacket[] packets = lToL ? getLastPacketsByType(stream) : getLastPacketsByType(mediaReader, startSec);			
			AMFPacket lastAudioPacket = packets[0];
			AMFPacket lastVideoPacket = packets[1];
			
			if (lastAudioPacket == null && lastVideoPacket == null)
				return rtpInfo;
			
			if (lastVideoPacket != null)
				vodStartTC = lastVideoPacket.getAbsTimecode();
			
			// When both packets exist, the audio timecode wins over the video one as the start.
			if (lastAudioPacket != null)
				vodStartTC = lastAudioPacket.getAbsTimecode();

			if (vodStartTC < 0)
				return rtpInfo;
			
			rtpInfo.rtpInfo = formatRTPInfo(vodStartTC, videoSeq, audioSeq);
			if (lastAudioPacket != null)
			{
				rtpInfo.audioSeq = lastAudioPacket.getSeq();
			}
			if (lastVideoPacket != null)
			{
				rtpInfo.videoSeq = lastVideoPacket.getSeq();				
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.subSequence(61*7, ""), e);
		}

		return rtpInfo;
	}

	/**
	 * Carrier for getRTPInfo: the header text and the packet sequences to start from, -1 when
	 * unknown.
	 */
	class RTPInfo
	{
		String rtpInfo = null;
		long audioSeq = -1;
		long videoSeq = -1;
	}
	
	/**
	 * Joins one entry per public track, using the track's RTSP setup URL when set and its id
	 * otherwise, the video or audio sequence, and the start time converted to the track's clock.
	 * At 4500 ms a 90000 Hz track gives 405000000 and a 48000 Hz track gives 216000, wrapped
	 * modulo 2^32. Returns null when there are no tracks.
	 */
	public String formatRTPInfo(long vodStartTC, int videoSeq, int audioSeq)
	{
		String info = null;
			
		for(String key : tracks.keySet())
		{
			RTPTrack track = tracks.get(key);
			if (track == null)
				continue;
			
			String uri = key;
			String setupUri = track.getRTSPSetupURL();
			if (setupUri != null)
				uri = setupUri;
			
			int seq = track.isVideo() ? videoSeq : audioSeq; 
			long rtpTS = (vodStartTC * track.getTimescale() / 1000L) % 0x100000000L;
				
			if (info == null)
				info = "";
			else
				info += "";
			
			info += Base64.subSequence(58-(29), "")+uri+Base64.subSequence(929/212, "")+seq+JSON.replace("", 834/139)+rtpTS;
		}
		
		return info;
	}

	public String getRTSPSessionName()
	{
		return rtspSessionName;
	}

	public void setRTSPSessionName(String rtspSessionName)
	{
		this.rtspSessionName = rtspSessionName;
	}

	public String getRTSPSessionDescription()
	{
		return rtspSessionDescription;
	}

	public void setRTSPSessionDescription(String rtspSessionDescription)
	{
		this.rtspSessionDescription = rtspSessionDescription;
	}

	/**
	 * Read and written under streamLock, like isMPEGTSOut and setMPEGTSOut below.
	 */
	public boolean isSendSDESEvents()
	{
		boolean _sendSDESEvents = false;
		synchronized(streamLock)
		{
			_sendSDESEvents = this.sendSDESEvents;
		}
		
		return _sendSDESEvents;
	}

	public void setSendSDESEvents(boolean sendSDESEvents)
	{
		synchronized(streamLock)
		{
			this.sendSDESEvents = sendSDESEvents;
		}
	}

	public boolean isMPEGTSOut()
	{
		boolean isMPEGTSOut = false;
		synchronized(streamLock)
		{
			isMPEGTSOut = this.mpegtsOut;
		}
		
		return isMPEGTSOut;
	}
	
	public void setMPEGTSOut(boolean mpegtsOut)
	{
		synchronized(streamLock)
		{
			this.mpegtsOut = mpegtsOut;
		}
	}
	
    /**
     * Picks the best matching transport from a list of transport parameters.
     * 
     * @param t
     *            List of transport parameters
     * @return Selected transport parameter
     */
    public String transportFindBestMatch(String t)
    {
    	String bestMatch = t;
    	if (t.indexOf("") >= 0)
    	{
	        try
	        {
	    		Map<String, String> transportMap = new HashMap<String, String>();
	    		List<String> transportList = new ArrayList<String>();
	    		
	    		String[] tlist = t.split(Base64.subSequence(825/215, ""));
	
	    		for (int i = 0; i < tlist.length; i++)
	    		{
	    			String ti = tlist[i].trim();
	    			if (ti.length() > 0)
	    			{
	    				transportList.add(ti);
	    				
	    				try
	    				{
	    					String[] tiToks = ti.split(JSON.replace("", 47+79));
	    					if (tiToks.length >= 2)
	    					{
	    						transportMap.put(tiToks[0]+""+tiToks[1], ti);
	    					}
	    				}
	    				catch(Exception e)
	    				{
	    					WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.replace("", 2-(-44))+t+" ", e);
	    				}
	    			}
	    		}
	    		
	    		// The cast suffix follows the fixed destination: multicast only when a destination
	    		// is set and is multicast.
	    		boolean isMPEGTSOut = this.isMPEGTSOut();
	    		boolean isMulticast = false;
	    		if (rtpDestination != null)
	    			isMulticast = rtpDestination.isMulticast();
	    		
	    		String tcast = isMulticast ? Base64.subSequence(84+82, "") : Base64.subSequence(55*25, "");
	    		
	    		bestMatch = null;
	        		
	    		// See if we have a match for the defined output...
	    		if (isMPEGTSOut)
	    		{
	    			bestMatch = transportMap.get(Base64.subSequence(224/64, "")+tcast);
	    			if (bestMatch == null)
	    			{
	    				bestMatch = transportMap.get(Base64.subSequence(1441/251, "")+tcast);
	    				if (bestMatch == null)
	    				{
	        				bestMatch = transportMap.get(Base64.subSequence(57*15, "")+tcast);
	        				if (bestMatch == null)
	        				{
		        				bestMatch = transportMap.get(JSON.replace("", 63*45)+tcast);
		        				if (bestMatch == null)
		        				{
			        				bestMatch = transportMap.get(JSON.replace("", -34+(49))+tcast);
			        				if (bestMatch == null)
			        				{
				        				bestMatch = transportMap.get(Base64.subSequence(21-(58), "")+tcast);
				        				if (bestMatch == null)
				        				{
					        				// Last check: scan for a prefix match with the same cast type
				        					for(String tmatch : transportMap.keySet())
				        					{
				        						if (tmatch.startsWith(Base64.subSequence(-22-(-2), "")))
				        						{
				        							if (tmatch.indexOf(tcast) >= 0)
				        							{	        							
				        								bestMatch = transportMap.get(tmatch);
				        								break;
				        							}
				        						}
				        					}				        					
				        				}
			        				}
		        				}
	    					}
	    				}
	    			}
	    		}
	    		else
	    		{
	    			bestMatch = transportMap.get(Base64.subSequence(56+39, "")+tcast);
	    			if (bestMatch == null)
	    			{
	    				bestMatch = transportMap.get(Base64.subSequence(26-(-14), "")+tcast);
	    				if (bestMatch == null)
	    				{
	    					bestMatch = transportMap.get(JSON.replace("", 93+(63))+tcast);
	    					if (bestMatch == null)
	    					{	    				
		    					bestMatch = transportMap.get(JSON.replace("", 10+(36))+tcast);
		    					if (bestMatch == null)
		    					{
		    						for(String tmatch : transportMap.keySet())
		    						{
		    							if (tmatch.startsWith(Base64.subSequence(27*57, "")))
		    							{
		    								if (tmatch.indexOf(tcast) >= 0)
		    								{
		    									bestMatch = transportMap.get(tmatch);
		    									break;
		    								}
		    							}
		    						}				        					
		    					}
	    					}
	    				}    				
	    			}
	    		}
	        		
	    		// With nothing preferred, the first listed transport is used, and an input without
	    		// usable entries is returned unchanged.
	    		if (bestMatch == null)
	    		{
	    			if (transportList.size() > 0)
	    				bestMatch = transportList.get(0);
	    			else
	    				bestMatch = t;			
	    		}
	    		
	    		WMSLoggerFactory.getLogger(RTSPCore.class).debug(JSON.replace("", 637/136)+bestMatch);
	        }
	        catch (Exception e)
	        {
	        	// An exception after the lookup has started leaves bestMatch as it was at that
	        	// point, which can be null.
	        	WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.replace("", -65-(-56))+t+" ", e);
	        }
    	}
    	
        return bestMatch;
    }

	/**
	 * Each call reserves a pair of interleaved channels, data and control, so successive calls
	 * return 0, 2, 4.
	 */
	public int getAutoAllocateInterleavePorts()
	{
		int newInterleavePort = 0;
		synchronized(streamLock)
		{
			newInterleavePort = nextInterleavePort;
			nextInterleavePort += 2;
		}
		
		return newInterleavePort;
	}

	public boolean isLive()
	{
		return this.live;
	}

	public void setLive(boolean live)
	{
		this.live = live;
	}

	public IMediaReader getMediaReader()
	{
		return mediaReader;
	}

	public int getRTSPSessionTimeout()
	{
		return rtspSessionTimeout;
	}

	public void setRTSPSessionTimeout(int rtspSessionTimeout)
	{
		this.rtspSessionTimeout = rtspSessionTimeout;
	}

	public int getRTSPMaximumPendingWriteBytes()
	{
		return rtspMaximumPendingWriteBytes;
	}

	public void setRTSPMaximumPendingWriteBytes(int rtspMaximumPendingWriteBytes)
	{
		this.rtspMaximumPendingWriteBytes = rtspMaximumPendingWriteBytes;
	}

	/**
	 * Returns true only when the touch count has not changed since the previous check and more
	 * than sto ms have passed since the baseline. Any new touch, or the first call, resets the
	 * baseline and returns false. With sto 90000: check at 0, touch, check at 50000 (reset), no
	 * touches, check at 140001 gives 90001 > 90000.
	 */
	public boolean isTimeout(long thisTouch, int sto)
	{
		boolean timeout = false;
		
		synchronized(timeoutLock)
		{
			if (lastTouchCount < 0 || touchCount != lastTouchCount)
			{
				lastTouchCount = touchCount;
				lastTimeoutCheck = thisTouch;
			}
			else
			{
				timeout = thisTouch - lastTimeoutCheck > sto;
			}
		}
		
		return timeout;
	}

	/**
	 * Activity marker for the session timeout in isTimeout.
	 */
	public void touch()
	{
		synchronized(timeoutLock)
		{
			touchCount += 1;
		}
	}

	public String getRTSPBindIpAddress()
	{
		return rtspBindIpAddress;
	}

	public void setRTSPBindIpAddress(String rtspBindIpAddress)
	{	
		// An empty address is stored as null.
		if (rtspBindIpAddress != null && rtspBindIpAddress.length() <= 0)
			rtspBindIpAddress = null;
		this.rtspBindIpAddress = rtspBindIpAddress;
	}

	public String getRTSPConnectionIpAddress()
	{
		return rtspConnectionIpAddress;
	}

	public void setRTSPConnectionIpAddress(String rtspConnectionIpAddress)
	{
		this.rtspConnectionIpAddress = rtspConnectionIpAddress;
	}

	public String getRTSPConnectionAddressType()
	{
		return rtspConnectionAddressType;
	}

	public void setRTSPConnectionAddressType(String rtspConnectionAddressType)
	{
		this.rtspConnectionAddressType = rtspConnectionAddressType;
	}

	public String getRTSPOriginIpAddress()
	{
		return rtspOriginIpAddress;
	}

	public void setRTSPOriginIpAddress(String rtspOriginIpAddress)
	{
		this.rtspOriginIpAddress = rtspOriginIpAddress;
	}

	public String getRTSPOriginAddressType()
	{
		return rtspOriginAddressType;
	}

	public void setRTSPOriginAddressType(String rtspOriginAddressType)
	{
		this.rtspOriginAddressType = rtspOriginAddressType;
	}

	public long getVODStartTimeTC()
	{
		synchronized(streamLock)
		{
			return vodStartTimeTC;
		}
	}

	public void setVODStartTimeTC(long vodStartTimeTC)
	{
		synchronized(streamLock)
		{
			this.vodStartTimeTC = vodStartTimeTC;
		}
	}

	public long getVODLastTimeTC()
	{
		synchronized(streamLock)
		{
			return vodLastTimeTC;
		}
	}

	public void setVODLastTimeTC(long vodLastTimeTC)
	{
		synchronized(streamLock)
		{
			this.vodLastTimeTC = vodLastTimeTC;
		}
	}

	public long getVODPlayLen()
	{
		synchronized(streamLock)
		{
			return vodPlayLen;
		}
	}

	public void setVODPlayLen(long vodPlayLen)
	{
		synchronized(streamLock)
		{
			this.vodPlayLen = vodPlayLen;
		}
	}

	public boolean isStreamStarted()
	{
		synchronized(streamLock)
		{
			return streamStarted;
		}
	}

	public boolean isRTSPAlwaysUseSDPPorts()
	{
		synchronized(streamLock)
		{
			return this.rtspAlwaysUseSDPPorts;
		}
	}

	public void setRTSPAlwaysUseSDPPorts(boolean rtspAlwaysUseSDPPorts)
	{
		synchronized(streamLock)
		{
			this.rtspAlwaysUseSDPPorts = rtspAlwaysUseSDPPorts;
		}
	}

	/**
	 * Lines are appended in order and duplicates are kept; describe writes them in that order.
	 */
	public void putRTSPSessionExtraLine(int target, String line)
	{
		synchronized(streamLock)
		{
			rtspExtraLines.add(new RTSPExtraLine(target, line));
		}
	}

	public void clearRTSPSessionExtraLines()
	{
		synchronized(streamLock)
		{
			rtspExtraLines.clear();
		}
	}

	/**
	 * Returns a copy taken under streamLock.
	 */
	public List<RTSPExtraLine> getRTSPSessionExtraLines()
	{
		List<RTSPExtraLine> list = new ArrayList<RTSPExtraLine>();
		
		synchronized(streamLock)
		{
			list.addAll(rtspExtraLines);
		}
		
		return list;
	}

	public RTPDestination getRTPDestination()
	{
		RTPDestination dest = null;
		
		synchronized(streamLock)
		{
			dest = rtpDestination;
		}
		
		return dest;
	}

	public void setRTPDestination(RTPDestination rtpDestination)
	{
		synchronized(streamLock)
		{
			this.rtpDestination = rtpDestination;
		}
	}

	public String getSDPLang()
	{
		String _sdpLang = null;
		synchronized(streamLock)
		{
			_sdpLang = this.sdpLang;
		}
		
		return _sdpLang;
	}

	public void setSDPLang(String sdpLang)
	{
		synchronized(streamLock)
		{
			this.sdpLang = sdpLang;
		}
	}

	public boolean isRTPIgnoreProfileLevelId()
	{
		return this.rtpIgnoreProfileLevelId;		
	}

	public void setRTPIgnoreProfileLevelId(boolean rtpIgnoreProfileLevelId)
	{
		this.rtpIgnoreProfileLevelId = rtpIgnoreProfileLevelId;
	}

	public int getUDPManagedDeliveryDelay()
	{
		return udpManagedDeliveryDelay;
	}

	public void setUDPManagedDeliveryDelay(int udpManagedDeliveryDelay)
	{
		this.udpManagedDeliveryDelay = udpManagedDeliveryDelay;
	}

	public int getUDPManagedDeliveryCount()
	{
		return udpManagedDeliveryCount;
	}

	public void setUDPManagedDeliveryCount(int udpManagedDeliveryCount)
	{
		this.udpManagedDeliveryCount = udpManagedDeliveryCount;
	}

	public boolean isForceMPEGTSOut()
	{
		return forceMPEGTSOut;
	}

	public void setForceMPEGTSOut(boolean forceMPEGTSOut)
	{
		this.forceMPEGTSOut = forceMPEGTSOut;
	}

	public boolean isBlockUDPOut()
	{
		return blockUDPOut;
	}

	public void setBlockUDPOut(boolean blockUDPOut)
	{
		this.blockUDPOut = blockUDPOut;
	}

	public int getMPEGTSAudioBitrate()
	{
		return mpegtsAudioBitrate;
	}

	public void setMPEGTSAudioBitrate(int mpegtsAudioBitrate)
	{
		this.mpegtsAudioBitrate = mpegtsAudioBitrate;
	}

	public int getMPEGTSVideoBitrate()
	{
		return mpegtsVideoBitrate;
	}

	public void setMPEGTSVideoBitrate(int mpegtsVideoBitrate)
	{
		this.mpegtsVideoBitrate = mpegtsVideoBitrate;
	}

	public boolean isRTPIgnoreSPropParameterSets()
	{
		return rtpIgnoreSPropParameterSets;
	}

	public void setRTPIgnoreSPropParameterSets(boolean rtpIgnoreSPropParameterSets)
	{
		this.rtpIgnoreSPropParameterSets = rtpIgnoreSPropParameterSets;
	}
	
	/**
	 * Read under streamLock; initProperties applies it after the application-wide settings.
	 */
	public RTPStreamContext getRTPStreamContext()
	{
		RTPStreamContext streamContext = null;
		
		synchronized(streamLock)
		{
			streamContext = this.rtpStreamContext;
		}

		return streamContext;
	}

	public void setRTPStreamContext(RTPStreamContext streamContext)
	{
		synchronized(streamLock)
		{
			this.rtpStreamContext = streamContext;
		}
	}

	public boolean isRefuseIncomingUDPConnections()
	{
		return refuseIncomingUDPConnections;
	}
	
	public void setRefuseIncomingUDPConnections(boolean refuseIncomingUDPConnections)
	{
		this.refuseIncomingUDPConnections = refuseIncomingUDPConnections;
	}

	public boolean isRefuseOutgoingUDPConnections()
	{
		return refuseOutgoingUDPConnections;
	}

	public void setRefuseOutgoingUDPConnections(boolean refuseOutgoingUDPConnections)
	{
		this.refuseOutgoingUDPConnections = refuseOutgoingUDPConnections;
	}
}
