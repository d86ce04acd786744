/*
 * Holds the state of one media track of an RTP session and handles its inbound and outbound
 * packets. Track-info attributes stored by addTrackInfo are turned into codec config, parameter
 * sets and connection settings by extractCodecConfigFromTrackInfo. Transport header text is parsed
 * by setup, which also creates a depacketizer when publishing and reserves local ports. bind,
 * unbind and shutdown open and close the UDP ports, while sendRTPMessage and sendRCTPMessage
 * either frame packets onto a shared output stream or send them as UDP datagrams. Most fields are
 * guarded by the owning RTPStream's stream lock, so setStream must run before any method that
 * takes that lock.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.NetworkUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.h265.H265Utils;
import com.lanteza.wms.media.model.CodecConfigInfoUtils;
import com.lanteza.wms.media.model.ICodecConfigInfoVideo;
import com.lanteza.wms.rtp.depacketizer.IRTPDePacketizer;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerFactory;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerItem;
import com.lanteza.wms.rtp.depacketizer.RTPPacketCodecConfigInfo;
import com.lanteza.wms.rtp.packetizer.IRTPPacketizer;
import com.lanteza.wms.rtsp.RTSPCore;
import com.lanteza.wms.rtsp.RTSPStatics;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.util.RTPUtils;
import com.lanteza.wms.vhost.IVHost;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RTPTrack
{
	public static final String STREAMINFO_SAMPLETYPE = "sample-type";
	public static final String STREAMINFO_TIMESCALE = "timescale";
	public static final String STREAMINFO_CHANNELCOUNT = "channel-count";
	public static final String STREAMINFO_PARAMETERSETS = "sprop-parameter-sets";
	public static final String STREAMINFO_PARAMETERSETS_VPS = "sprop-vps";
	public static final String STREAMINFO_PARAMETERSETS_SPS = "sprop-sps";
	public static final String STREAMINFO_PARAMETERSETS_PPS = "sprop-pps";
	public static final String STREAMINFO_CLIPRECT = "cliprect";
	public static final String STREAMINFO_CONFIG = "config";
	public static final String STREAMINFO_CONFIGURATION = "configuration";
	public static final String STREAMINFO_PROFILELEVELID = "profile-level-id";
	public static final String STREAMINFO_SESSIONCONNECTIONDATA = "connectiondata";
	public static final String STREAMINFO_AUXILIARYDATASIZELENGTH = "auxiliarydatasizelength";
	public static final String STREAMINFO_CONSTANTSIZE = "constantsize";
	public static final String STREAMINFO_CONSTANTDURATION = "constantduration";
	public static final String STREAMINFO_MAXDISPLACEMENT = "maxdisplacement";
	public static final String STREAMINFO_DEINTERLEAVEBUFFERSIZE = "de-interleavebuffersize";
	public static final String STREAMINFO_SIZELENGTH = "sizelength";
	public static final String STREAMINFO_INDEXLENGTH = "indexlength";
	public static final String STREAMINFO_INDEXDELTALENGTH = "indexdeltalength";
	public static final String STREAMINFO_CTSDELTALENGTH = "ctsdeltalength";
	public static final String STREAMINFO_DTSDELTALENGTH = "dtsdeltalength";
	public static final String STREAMINFO_RANDOMACCESSINDICATION = "randomaccessindication";
	public static final String STREAMINFO_STREAMSTATEINDICATION = "streamstateindication";

	/**
	 * Starting value of samplesPerFrame for every new track; setSamplesPerFrame overrides it per
	 * track.
	 */
	public static final int SAMPLES_PERFRAME =  1024;
	/**
	 * 14 is the static RTP payload type for MPEG audio; 96 and 97 lie in the dynamic payload range
	 * 96 to 127.
	 */
	public static final int RTPMAPTYPE_MP3 = 14;
	public static final int RTPMAPTYPE_H264 = 96;
	public static final int RTPMAPTYPE_AAC = 97;

	/**
	 * The constructor replaces this value before any caller can read it.
	 */
	private String trackId = Base64.subSequence(53*63, "");
	/**
	 * Owning stream. Its getStreamLock object is the monitor for most fields below, and its host,
	 * context and mode settings are the fallbacks for this track. It is null until setStream runs.
	 */
	private RTPStream rtpStream = null;

	/**
	 * Attribute map filled by addTrackInfo and read when extracting codec config, config bytes and
	 * profile-level-id. Access goes through the stream lock.
	 */
	private Map<String,String> trackInfo = new HashMap<String, String>();	
	// 0 = stream, 8 = audio, 9 = video
	private int trackType = 0;

	/**
	 * Coded frame size. It is filled lazily from codecConfig by updateVideoDimensions while zero
	 * or negative, or set directly by the setters.
	 */
	private int frameWidth = 0;
	private int frameHeight = 0;
	
	/**
	 * Display size, preferred over frame size by the display getters. The frame size is used when
	 * this stays zero or negative.
	 */
	private int displayWidth = 0;
	private int displayHeight = 0;

	/**
	 * One handler per channel. bind attaches them to the UDP ports, and attachToWMSSession
	 * registers them on the session for interleaved transport.
	 */
	private HandleRTPMessage rtpMessageHandler = new HandleRTPMessage(this);
	private HandleRTCPMessage rtcpMessageHandler = new HandleRTCPMessage(this);

	/**
	 * Created in setup only for publish mode, when a depacketizer item matches dePacketizerName.
	 * Both inbound handlers pass packets to it while it is non-null.
	 */
	private IRTPDePacketizer dePacketizer = null;
	/**
	 * Resolved in announce from the RTP context unless already set. setup looks the depacketizer
	 * item up by this name.
	 */
	private String dePacketizerName = null;
	private int timescale = 0;
	private int channelCount = 1;
	private String sampleType = "";
	private String announceData = "";
	/**
	 * True when packets travel over the session's output stream instead of UDP. While it is true,
	 * bind creates no ports and the send methods write a framed header instead.
	 */
	private boolean interleaved = false;
	/**
	 * Set by setup when the track chose its own channel pair, so that getTransportStr reports
	 * those channel numbers back.
	 */
	private boolean autoAllocatedInterleave = false;
	/**
	 * Video config record split into SPS/PPS by setCodecConfig, or audio config bytes. It is
	 * parsed for frame dimensions.
	 */
	private byte[] codecConfig = null;

	private byte[] vps = null;	// H265
	private byte[] sps = null;	// H264
	private List<byte[]> spsMulti = null;	// H265
	private List<byte[]> pps = null;

	/**
	 * Default for samplesPerFrame. setup sets waitForFirstEnd for RTSP publishing, true only when
	 * the track is not interleaved and binds to a multicast address.
	 */
	private int samplesPerFrame = SAMPLES_PERFRAME;
	private boolean waitForFirstEnd = true;

	/**
	 * Per-track overrides. While null, getHost and getOutHost return the stream's values.
	 */
	private String host = null;
	private String outHost = null;
	
	/**
	 * Drawn from the shared generator in the constructor. getTransportStr writes it into the
	 * transport string in publish mode.
	 */
	private long ssrc = 0;
	/**
	 * Stored and returned only; nothing in this class checks packet lengths against it.
	 */
	private int maxPacketSize = 1438;
	private int rtpMapType = -1;
	private int mmapType = -1;
	private int bitrate = -1;
	
	/**
	 * Each flag lets only the first failed interleaved write be logged. bind sets both back to
	 * true.
	 */
	private boolean reportRTPSendError = true;
	private boolean reportRTCPSendError = true;

	/**
	 * Created by bind, then shut down and set to null by unbind.
	 */
	private RTPPort rtpPort = null;
	private RTPPort rtcpPort = null;
	
	/**
	 * Peer RTP/RTCP port numbers, or interleave channel numbers, taken from the transport header
	 * or auto-allocation in setup. They feed the UDP destination or the channel byte of the framed
	 * header.
	 */
	private int rtpOutPortNum = -1;
	private int rtcpOutPortNum = -1;

	/**
	 * Local ports; -1 means none. Those reserved here come as a pair p and p+1 from the RTP
	 * context, and unbind returns them.
	 */
	private int rtpInPortNum = -1;
	private int rtcpInPortNum = -1;
	
	/**
	 * Multicast TTLs given to the ports in bind. setup and the connection data in track info can
	 * replace both together.
	 */
	private int rtpTTL = 63;
	private int rtcpTTL = 63;
	
	private int rtpAddressCount = 1;
	private int rtcpAddressCount = 1;
	
	/**
	 * Cleared by setup when the transport names only one port or channel. Then bind opens no RTCP
	 * port and getTransportStr omits the second number.
	 */
	private boolean rtcp = true;
	/**
	 * Passed to the packetizer in bind. For MPEG-TS output, setup can change it from the transport
	 * mode.
	 */
	private boolean rtpWrapped = true;

	/**
	 * Set by setup when the stream's configured RTPDestination matches the requested multicast or
	 * unicast mode. bind then opens no ports, and getTransportStr reports the destination instead.
	 */
	private boolean rtpDestinationUsed = false;
	
	private String rtspSetupURL = null;
	
	/**
	 * Built on first use from the stream's out host and the out port. Once built they are kept, so
	 * later port or host changes do not reach them.
	 */
	private InetSocketAddress rtpOutAddress = null;
	private InetSocketAddress rtcpOutAddress = null;

	private IRTPPacketizer rtpPacketizer = null;
	
	/**
	 * Cleared on the first successful profile-level-id decode, so its validity warnings appear
	 * once per track.
	 */
	private boolean profileLevelIdPending = true;

	/**
	 * Sequence and NTP time stored for other classes; -1 means unset.
	 */
	private long rtpInfoSeq = -1;
	private long rtpInfoNTPTime = -1;

	/**
	 * Receives inbound RTP datagrams or interleaved frames and forwards them to the depacketizer
	 * under the stream lock.
	 */
	class HandleRTPMessage implements IRTPMessageHandler
	{
		private RTPTrack track = null;

		public HandleRTPMessage(RTPTrack track)
		{
			this.track = track;
		}
		
		/**
		 * touch and the depacketizer call run under the stream lock. Traffic counters are updated
		 * after the lock is released, and each packet counts as one message of length bytes. When
		 * the media stream has direct messages pending, they are processed under the lock again.
		 */
		@Override
		public void handleMessage(SocketAddress inAddr, byte[] packet, int offset, int length)
		{
			RTPStream rtpStream = track.getRTPStream();
	    	Object lock = rtpStream.getStreamLock();
	    	synchronized(lock)
			{
	    		rtpStream.touch();
	    		if (dePacketizer != null)
					dePacketizer.handleRTPPacket(inAddr, track, packet, offset, length);
			}
	    	rtpStream.getSession().getIOPerformanceCounter().incrementMessagesIn(length, 1);
	    	IMediaStream s = rtpStream.getStream();
	    	if (s != null)
	    	{
				s.getMediaIOPerformance().incrementMessagesIn(length, 1);
	    		// The cast requires the published stream to be a MediaStream; any other
	    		// IMediaStream implementation throws here.
	    		if (((MediaStream)s).isSendDirectMessages())
	    		{
			    	synchronized(lock)
					{
						((MediaStream)s).processSendDirectMessages();
					}
	    		}
	    	}
		}		
	}

	/**
	 * Same flow as the RTP handler, except that packets reach the depacketizer's RTCP entry point.
	 */
	class HandleRTCPMessage implements IRTPMessageHandler
	{
		RTPTrack track = null;

		public HandleRTCPMessage(RTPTrack track)
		{
			this.track = track;
		}
		
		@Override
		public void handleMessage(SocketAddress inAddr, byte[] packet, int offset, int length)
		{
	    	RTPStream rtpStream = track.getRTPStream();
	    	Object lock = rtpStream.getStreamLock();
	    	synchronized(lock)
			{
	    		rtpStream.touch();
	    		if (dePacketizer != null)
					dePacketizer.handleRTCPPacket(inAddr, track, packet, offset, length);
			}
	    	rtpStream.getSession().getIOPerformanceCounter().incrementMessagesIn(length, 1);
	    	IMediaStream s = rtpStream.getStream();
	    	if (s != null)
	    	{
				s.getMediaIOPerformance().incrementMessagesIn(length, 1);
	    		if (((MediaStream)s).isSendDirectMessages())
	    		{
			    	synchronized(lock)
					{
						((MediaStream)s).processSendDirectMessages();
					}
	    		}
	    	}
		}
	}

	/**
	 * The SSRC is taken at construction, so a later setSSRC is the only way to change it.
	 * rtpStream stays null until setStream.
	 */
	public RTPTrack(String trackId)
	{
		this.trackId = trackId;
		this.ssrc = RTPSSRCGeneratorSingleton.getInstance().getNextSSRC();
	}

	public String getTrackId()
	{
		return this.trackId;
	}
	
	public void setTrackId(String trackId)
	{
		this.trackId = trackId;
	}

	public RTPStream getStream()
	{
		return rtpStream;
	}

	public void setStream(RTPStream rtpStream)
	{
		this.rtpStream = rtpStream;
	}

	public String getOutHost()
	{
		return outHost == null ? rtpStream.getOutHost() : outHost;
	}
	
	public void setOutHost(String outHost)
	{
		this.outHost = outHost;
	}
	
	public String getHost()
	{
		return host == null ? rtpStream.getHost() : host;
	}
	
	public void setHost(String host)
	{
		this.host = host;
	}
	
	/**
	 * Track types are compared under the stream lock; the values are listed beside the trackType
	 * field.
	 */
	public boolean isStreamTrack()
	{
		synchronized(rtpStream.getStreamLock())
		{
			return(trackType == 0);
		}
	}

	public boolean isAudio()
	{
		synchronized(rtpStream.getStreamLock())
		{
			return(trackType == 8);
		}
	}
	
	public boolean isVideo()
	{
		synchronized(rtpStream.getStreamLock())
		{
			return(trackType == 9);
		}		
	}
	
	public int getTrackType()
	{
		synchronized(rtpStream.getStreamLock())
		{
			return(trackType);
		}			
	}
	
	public void setTrackType(int trackType)
	{
		synchronized(rtpStream.getStreamLock())
		{
			this.trackType = trackType;
		}		
	}

	/**
	 * Returns a copy of the keys, so callers can iterate without holding the stream lock.
	 */
	public List<String> getTrackInfoKeys()
	{
		List<String> trackInfoKeys = new ArrayList<String>();
		synchronized(rtpStream.getStreamLock())
		{
			trackInfoKeys.addAll(trackInfo.keySet());
		}
		return trackInfoKeys;
	}

	public void addTrackInfo(String key, String value)
	{
		synchronized(rtpStream.getStreamLock())
		{
			trackInfo.put(key, value);
		}
	}
	
	public String getTrackInfo(String key)
	{
		synchronized(rtpStream.getStreamLock())
		{
			return trackInfo.get(key);
		}
	}
	
	/**
	 * Returns -1 when no media stream is attached. setCodecConfig compares the result with 12 to
	 * choose H.265 parsing.
	 */
	public int getVideoCodecId()
	{
		int videoCodecId = -1;
		IMediaStream stream = rtpStream.getStream();
		if (stream != null)
			videoCodecId = stream.getPublishVideoCodecId();
		return videoCodecId;
	}
	
	public int getAudioCodecId()
	{
		int audioCodecId = -1;
		IMediaStream stream = rtpStream.getStream();
		if (stream != null)
			audioCodecId = stream.getPublishAudioCodecId();
		return audioCodecId;
	}
	
	/**
	 * Parses codecConfig with the codec id of the published stream. It returns without change for
	 * non-video tracks, for a missing config, or when parsing yields nothing, so the getters that
	 * call it retry on their next call. The getters call it while holding the stream lock; Java
	 * monitors are reentrant, so its own locking does not block.
	 */
	private final void updateVideoDimensions()
	{
		if (isVideo())
		{
			byte[] codecConfig = this.codecConfig;
			if (codecConfig == null)
				return;

			ICodecConfigInfoVideo h = CodecConfigInfoUtils.parseCodecConfigInfoVideo(getVideoCodecId(), codecConfig);
			if (h == null)
				return;

			synchronized(rtpStream.getStreamLock())
			{
				frameWidth = h.getFrameWidth();
				frameHeight = h.getFrameHeight();

				displayWidth = h.getDisplayWidth();
				displayHeight = h.getDisplayHeight();
			}
		}
	}
	
	/**
	 * Example: if the display width is 0 and the parsed config reports frame width 1920 with
	 * display width 0, this returns 1920.
	 */
	public int getDisplayWidth()
	{
		synchronized(rtpStream.getStreamLock())
		{
			if (displayWidth <=0)
				updateVideoDimensions();
			if (displayWidth > 0)
				return displayWidth;
			return frameWidth;
		}		
	}

	/**
	 * While the width is zero or negative, every call parses the config again.
	 */
	public int getFrameWidth()
	{
		synchronized(rtpStream.getStreamLock())
		{
			if (frameWidth <=0)
				updateVideoDimensions();
			return frameWidth;
		}
	}
	
	/**
	 * Setting a zero or negative value makes the next getter try to derive it from codecConfig.
	 */
	public void setFrameWidth(int frameWidth)
	{
		synchronized(rtpStream.getStreamLock())
		{
			this.frameWidth = frameWidth;
		}
	}
	
	public void setDisplayWidth(int displayWidth)
	{
		synchronized(rtpStream.getStreamLock())
		{
			this.displayWidth = displayWidth;
		}		
	}

	public int getDisplayHeight()
	{
		synchronized(rtpStream.getStreamLock())
		{
			if (displayHeight <=0)
				updateVideoDimensions();
			if (displayHeight > 0)
				return displayHeight;
			return frameHeight;
		}		
	}

	public int getFrameHeight()
	{
		synchronized(rtpStream.getStreamLock())
		{
			if (frameHeight <=0)
				updateVideoDimensions();
			return frameHeight;
		}
	}

	public void setDisplayHeight(int displayHeight)
	{
		synchronized(rtpStream.getStreamLock())
		{
			this.displayHeight = displayHeight;
		}		
	}
	
	public void setFrameHeight(int frameHeight)
	{
		synchronized(rtpStream.getStreamLock())
		{
			this.frameHeight = frameHeight;
		}
	}
	
	public boolean isCodecConfig()
	{
		synchronized(rtpStream.getStreamLock())
		{
			return (codecConfig != null);
		}		
	}

	/**
	 * These getters return the stored arrays and lists themselves, so callers share them with the
	 * track.
	 */
	public byte[] getVPS()
	{
		synchronized(rtpStream.getStreamLock())
		{
			return vps;
		}
	}
	
	public byte[] getSPS()
	{
		synchronized(rtpStream.getStreamLock())
		{
			return sps;
		}
	}
	
	public List<byte[]> getSPSMulti()
	{
		synchronized(rtpStream.getStreamLock())
		{
			return spsMulti;
		}
	}

	public List<byte[]> getPPS()
	{
		synchronized(rtpStream.getStreamLock())
		{
			return pps;
		}
	}
	
	public byte[] getCodecConfig()
	{
		synchronized(rtpStream.getStreamLock())
		{
			return codecConfig;
		}
	}
	
	/**
	 * Replaces the config and derives sps and pps from it; vps and spsMulti keep their earlier
	 * values. A null config, or one that cannot be split, leaves sps and pps null.
	 */
	public void setCodecConfig(byte[] configBytes)
	{
		synchronized(rtpStream.getStreamLock())
		{
			codecConfig = configBytes;
			
			pps = null;
			sps = null;

			if (codecConfig != null)
			{
				// The parser is chosen by the codec id of the published stream, so
				// setPublishVideoCodecId must run first for an H.265 record to be split as HVCC
				// instead of AVCC.
				H264CodecConfigParts p = null;
				// 12 = H.265 video codec id
				if (getVideoCodecId() == 12)
					p = H265Utils.breakApartHVCC(codecConfig, 0, codecConfig.length);
				else
					p = H264Utils.breakApartAVCC(codecConfig, 0, codecConfig.length);

				if (p != null)
				{
					pps = p.ppss;
					sps = p.sps;
				}
			}
		}		
	}
	
	/**
	 * Hex-decodes one track-info value; returns null when that entry is absent.
	 */
	public byte[] getConfigBytes()
	{
		byte[] config = null;

		String c = getTrackInfo(JSON.replace("", 51+32));
		if (c != null)
			config = BufferUtils.decodeHexString(c);
		return config;
	}

	/**
	 * Returns the profile-level-id bytes decoded from track info, or null when the stream ignores
	 * them, the entry is missing or hex decoding throws. The bytes are returned even when the
	 * checks below warn.
	 */
	public byte[] getProfileLevelIdBytes()
	{
		byte[] profileLevelId = null;
		String c = getTrackInfo(Base64.subSequence(62+76, ""));
		
		RTPStream stream = getStream();
		boolean ignoreProfileLevelId = stream == null ? false : stream.isRTPIgnoreProfileLevelId();

		if (!ignoreProfileLevelId && c != null)
		{
			try
			{
				c = c.replace("", "").replace("", "");
				profileLevelId = BufferUtils.decodeHexString(c);
			}
			catch (Exception e)
			{
				profileLevelId = null;
			}
			
			if (profileLevelId != null)
			{
				if (profileLevelIdPending)
				{
					profileLevelIdPending = false;

					// In a three-byte value, byte 0 is profile_idc and byte 2 is level_idc. For
					// example, bytes 0x42 0xE0 0x1F give profile 66 and level 31. Each is checked
					// against the lists in H264Utils.
					if (profileLevelId.length == 3)
					{
						int profileIdc = profileLevelId[0] & 0xFF;
						int levelIdc = profileLevelId[2] & 0xFF;

						boolean foundProfile = H264Utils.isValidProfile(profileIdc);
						boolean foundLevel = H264Utils.isValidLevel(levelIdc);
						
						if (!foundProfile)
							WMSLoggerFactory.getLogger(RTPTrack.class).warn(JSON.replace("", 47*49)+profileIdc+Base64.subSequence(100+122, "")+BufferUtils.encodeHexString(profileLevelId));
						if (!foundLevel)
							WMSLoggerFactory.getLogger(RTPTrack.class).warn(Base64.subSequence(21*37, "")+levelIdc+Base64.subSequence(-2-(-55), "")+BufferUtils.encodeHexString(profileLevelId));
					}
					else
					{
						WMSLoggerFactory.getLogger(RTPTrack.class).warn(Base64.subSequence(19*5, "")+BufferUtils.encodeHexString(profileLevelId));
					}
				}
			}
		}
		
		return profileLevelId;
	}
	

	/**
	 * For video, builds an H.264 config from the SPS/PPS entries in track info. When three
	 * separate H.265 entries are all present and usable, it builds an HVCC config that replaces
	 * the H.264 result. For audio, it takes either a Base64 value or a hex config value. It then
	 * reads connection data for host, TTL and address count.
	 */
	public void extractCodecConfigFromTrackInfo()
	{
		byte[] codecConfig = null;
		
	    byte[] vps = null;
		byte[] sps = null;
		List<byte[]> spss = null;
		List<byte[]> pps = null;
		
		if (isVideo())
		{
			//try SPS PPS (for H.264 only but may be also embedded in H265)
			if (codecConfig == null)
			{
				String sprop = getTrackInfo(Base64.subSequence(17*7, ""));
				// The stream can be configured to discard these parameter sets, which skips the
				// H.264 step.
				if (rtpStream.isRTPIgnoreSPropParameterSets())
					sprop = null;
				if (sprop != null)
				{
					String[] parts = sprop.split(JSON.replace("", 1034/180));
					int ppsCnt = 0;
					for (int i=0;i<parts.length;i++)
					{
						// Blank parts and parts that do not Base64-decode are skipped.
						if (parts[i].trim().length() <= 0)
							continue;
		
						byte[] spropBytes = Base64.decode(parts[i].trim());
						if (spropBytes == null)
							continue;
		
						// The NAL type is the low five bits of the first byte; for example 0x67 &
						// 0x1F = 7 and 0x68 & 0x1F = 8.
						int nalUnitType = spropBytes[0] & 0x1F;
		
						// 7 = SPS, 8 = PPS
						if (nalUnitType == 7)
						{
							// Every SPS is collected in spss, but sps keeps only the last one
							// seen.
							sps = spropBytes;
							if (spss == null)
								spss = new ArrayList<byte[]>();
							spss.add(spropBytes);
						}
						else if (nalUnitType == 8)
						{
							if (pps == null)
								pps = new ArrayList<byte[]>();
							pps.add(spropBytes);
							ppsCnt++;
						}
					}
		
					// A formatting failure is logged and codecConfig stays null; the H.265 step
					// below can still supply one.
					if (sps != null && ppsCnt > 0)
					{
						try
						{
							codecConfig = RTPUtils.formatH264CodecConfig(sps, pps, getProfileLevelIdBytes());
						}
						catch(Exception e)
						{
		            		WMSLoggerFactory.getLogger(RTPTrack.class).warn(JSON.replace("", 557/173), e);
						}
					}
					else
					{
						// Without a full set, each missing part is logged and no H.264 config is
						// built.
						if (sps == null)
		            		WMSLoggerFactory.getLogger(RTPTrack.class).warn(JSON.replace("", 54+45));
		                if (pps == null)
		                	WMSLoggerFactory.getLogger(RTPTrack.class).warn(Base64.subSequence(12-(-52), ""));
						else if (pps.size() == 0)
		                	WMSLoggerFactory.getLogger(RTPTrack.class).warn(JSON.replace("", 64-58));
					}
				}
	
				// try H.265 VPS SPS PPS
				String xVPS = getTrackInfo(Base64.subSequence(45-46, ""));
				String xSPS = getTrackInfo(JSON.replace("", 219/48));
				String xPPS = getTrackInfo(JSON.replace("", -51-56));
				
				// The first SPS becomes h4.sps and every SPS goes into psps. A complete set
				// overwrites the H.264 result and all four parameter-set locals.
				if (xVPS != null && xSPS != null && xPPS != null)
				{
					RTPPacketCodecConfigInfo h4 = new RTPPacketCodecConfigInfo();
					h4.vps = Base64.decode(xVPS);
					if (xSPS != null)
					{
						String[] parts = xSPS.split(Base64.subSequence(721/130, ""));
						for (int i=0;i<parts.length;i++)
						{
							if (parts[i].trim().length() <= 0)
								continue;
			
							byte[] spropBytes = Base64.decode(parts[i].trim());
							if (spropBytes == null)
								continue;
							
							if (h4.psps == null)
							{
								h4.psps = new ArrayList<byte[]>();
								h4.sps = spropBytes;
							}
							h4.psps.add(spropBytes);
						}
					}
					if (xPPS != null)
					{
						String[] parts = xPPS.split(Base64.subSequence(118-107, ""));
						for (int i=0;i<parts.length;i++)
						{
							if (parts[i].trim().length() <= 0)
								continue;
			
							byte[] spropBytes = Base64.decode(parts[i].trim());
							if (spropBytes == null)
								continue;
							
							if (h4.ppss == null)
								h4.ppss = new ArrayList<byte[]>();
							h4.ppss.add(spropBytes);
						}
					}
					
					// Requires a decoded VPS and at least one SPS and one PPS.
					if (h4.vps != null && h4.sps != null && h4.psps != null && h4.ppss != null)
					{
						codecConfig = H265Utils.codecConfigInfoToHVCC(h4);
						vps = h4.vps;
						sps = h4.sps;
						spss = h4.psps;
						pps = h4.ppss;
					}
				}				
			}			
		}
		else if (isAudio())
		{
			// The Base64 value is used only when the mode entry matches, case-insensitively.
			String mode = getTrackInfo(JSON.replace("", 15*13));
			if (mode != null && mode.equalsIgnoreCase(Base64.subSequence(932/192, "")))
			{
				String sprop = getTrackInfo(JSON.replace("", 78+11));
				if (sprop != null)
					codecConfig = Base64.decode(sprop);
			}

			// Read after the Base64 value, so a hex config entry wins when both exist.
			String config = getTrackInfo(Base64.subSequence(5+60, ""));
			if (config != null)
				codecConfig = BufferUtils.decodeHexString(config);
		}

		// When nothing was extracted, the previous config is kept.
		if (codecConfig != null)
			this.codecConfig = codecConfig;

		// Unlike codecConfig, the video parameter sets are overwritten even when none were found.
		if (isVideo())
		{
		    this.vps = vps;
			this.sps = sps;
			this.spsMulti = spss;
			this.pps = pps;
		}

		// Connection data set on the track takes precedence over the same entry on the stream.
		String tcpConnectionIpAddress = getTrackInfo(JSON.replace("", 8+38));
		if (tcpConnectionIpAddress == null)
			tcpConnectionIpAddress = getStream().getStreamInfo(Base64.subSequence(15*63, ""));
		
		if (tcpConnectionIpAddress != null)
		{
			// Only values with at least three fields are used, and the third field is the address.
			// If it carries sub-fields, the first is the host, the second a TTL for both channels
			// when it parses to zero or more, and the third an address count.
			String ci[] = tcpConnectionIpAddress.split(JSON.replace("", 1588/230));
			if (ci.length >= 3)
			{
				tcpConnectionIpAddress = ci[2];
				
				if (tcpConnectionIpAddress.indexOf("") >= 0)
				{
					String connectionPart[] = tcpConnectionIpAddress.split("");
					if (connectionPart.length > 0)
						this.host = connectionPart[0];
					if (connectionPart.length > 1)
					{
						int ttl = -1;
						// A value that does not parse leaves -1 and so keeps the current setting.
						try {ttl = Integer.parseInt(connectionPart[1]);}catch(Exception e){}
						if (ttl >= 0)
							this.rtpTTL = this.rtcpTTL = ttl;
					}
					if (connectionPart.length > 2)
					{
						int count = -1;
						try {count = Integer.parseInt(connectionPart[2]);}catch(Exception e){}
						if (count >= 0)
							this.rtpAddressCount = this.rtcpAddressCount = count;
					}
				}
				else
					this.host = tcpConnectionIpAddress;
			}
		}
	}
	
	/**
	 * These port accessors lock the track object itself, not the stream lock used by most other
	 * accessors.
	 */
	public synchronized int getRTPOutPortNum()
	{
		return rtpOutPortNum;
	}
	
	public synchronized void setRTPOutPortNum(int rtpOutPortNum)
	{
		this.rtpOutPortNum = rtpOutPortNum;
	}

	public synchronized int getRTCPOutPortNum()
	{
		return rtcpOutPortNum;
	}
	
	public synchronized void setRTCPOutPortNum(int rtcpOutPortNum)
	{
		this.rtcpOutPortNum = rtcpOutPortNum;
	}
	
	public IVHost getVHost()
	{
		return this.rtpStream.getVHost();
	}
	
	/**
	 * Returns null when the stream has no virtual host.
	 */
	public RTPContext getRTPContext()
	{
		IVHost vhost = this.rtpStream.getVHost();
		if (vhost != null)
			return vhost.getRTPContext();
		return null;
	}

	/**
	 * Opens the UDP sockets for this track unless a configured destination is used or the track is
	 * interleaved. In publish mode the multicast test uses the local bind address; in play mode it
	 * uses the out host. Ports are created once and reused until unbind clears them, then bound
	 * with mode 1 for publish or 2 for play.
	 */
	public void bind()
	{
		IRTPPacketizer packetizer = getRTPPacketizer();
		if (packetizer != null)
			packetizer.setRTPWrapped(rtpWrapped);
			
		if (!rtpDestinationUsed && !interleaved)
		{
			String bindAddress = getBindAddress();
			String hostTemp = getOutHost();
			if (hostTemp == null)
				hostTemp = getRTPStream().getOutHost();

			boolean isMulticast = false;
			// if publish always bind to the inbound address
			if (getRTPStream().isModePublish())
				isMulticast = NetworkUtils.isAddressMulticast(bindAddress);
			else
				isMulticast = NetworkUtils.isAddressMulticast(hostTemp);

			if (!isMulticast)
			{
				// A unicast track with no local port draws a fresh pair, RTP on p and RTCP on p+1.
				// A multicast track uses whatever in port numbers are already set.
				if (rtpInPortNum < 0)
				{
					int p = getRTPContext().acquireUDPPortPair();
					rtpInPortNum = p;
					rtcpInPortNum = p + 1;
				}
			}

			// 1 = publish, 2 = play
			int mode = getRTPStream().isModePublish() ? 1 : 2;

			if (rtpPort == null)
			{
				rtpPort = new RTPPort(bindAddress,rtpInPortNum, hostTemp,rtpOutPortNum, isMulticast);
				rtpPort.setTrack(this);
			}
			if (rtpPort != null)
			{
				rtpPort.setHandler(rtpMessageHandler);
				rtpPort.setTTL(this.rtpTTL);
				rtpPort.setAddressCount(this.rtpAddressCount);
				this.rtpPort.bind(mode);				
			}

			// The RTCP socket is opened only while rtcp is on; setup turns it off when the
			// transport gives one port.
			if (this.isRTCP())
			{
				if (rtcpPort == null)
				{
					rtcpPort = new RTPPort(bindAddress,rtcpInPortNum,hostTemp,rtcpOutPortNum, isMulticast);
					rtcpPort.setTrack(this);
				}
				if (rtcpPort != null)
				{
					rtcpPort.setHandler(rtcpMessageHandler);
					rtcpPort.setTTL(this.rtcpTTL);
					rtcpPort.setAddressCount(this.rtcpAddressCount);
					this.rtcpPort.bind(mode);
				}
			}
		}

		// Error reporting is re-armed on every bind, including the interleaved and destination
		// paths.
		reportRTPSendError = true;
		reportRTCPSendError = true;
	}
	
	/**
	 * Closes both ports and returns the local port numbers to the RTP context, then resets them to
	 * -1 so the next bind or addPorts reserves new ones. Numbers of 0 or below are not released.
	 */
	public void unbind()
	{
		if (this.rtpPort != null)
			this.rtpPort.shutdown();
		this.rtpPort = null;
		if (this.rtcpPort != null)
			this.rtcpPort.shutdown();
		this.rtcpPort = null;
		if (rtpInPortNum > 0)
		{
			RTPContext rtpContext = getRTPContext();
			// An even RTP port with RTCP one above is treated as a single reserved pair, released
			// by its first port; for example 6970/6971 is one release. Other combinations, such as
			// 6970/6980, release each number separately.
			if (rtpInPortNum%2 == 0 && (rtpInPortNum+1) == rtcpInPortNum)
			{
				rtpContext.releaseUDPPortPair(rtpInPortNum);
			}
			else
			{
				rtpContext.releaseUDPPortPair(rtpInPortNum);
				rtpContext.releaseUDPPortPair(rtcpInPortNum);
			}
		}
		rtpInPortNum = -1;
		rtcpInPortNum = -1;
	}

	/**
	 * Closes the ports first, then stops the depacketizer and drops it so the handlers stop
	 * forwarding packets.
	 */
	public void shutdown(RTPRequestStatus requestStatus)
	{
		unbind();

		if (dePacketizer != null)
			dePacketizer.shutdown(this);
		dePacketizer = null;
	}

	/**
	 * A multicast track host, or a stream that is not RTSP, binds to the track host. An RTSP
	 * unicast track binds to the stream's RTSP bind address.
	 */
	final private String getBindAddress()
	{
		String res = null;
		boolean isMulticast = false;
		String addr = this.getHost();
		if (addr != null && addr.length() > 0)
			isMulticast = NetworkUtils.isAddressMulticast(addr);
		
		if (isMulticast || !this.rtpStream.isRTSP())
		{
			res = this.getHost();
		}
		else
		{
			res = this.rtpStream.getRTSPBindIpAddress();
		}
		
		return res;
	}
	
	/**
	 * Reserves a pair only when neither port is set. For example, if the context returns 6970, the
	 * RTP port is 6970 and the RTCP port is 6971.
	 */
	public void addPorts()
	{
		if (rtpInPortNum <= 0 && rtcpInPortNum <= 0)
		{
			int p = -1;
			p = getRTPContext().acquireUDPPortPair();
			rtpInPortNum = p;
			rtcpInPortNum = p + 1;
		}
	}
	
	public void setRTPInPortNum(int rtpInPortNum)
	{
		this.rtpInPortNum = rtpInPortNum;
	}
	
	public void setRTCPInPortNum(int rtcpInPortNum)
	{
		this.rtcpInPortNum = rtcpInPortNum;
	}
	
	public int getRTPInPortNum()
	{
		return rtpInPortNum;
	}
	
	public int getRTCPInPortNum()
	{
		return rtcpInPortNum;
	}
	
	public RTPPort getRTPPort()
	{
		return rtpPort;
	}
	
	public RTPPort getRTCPPort()
	{
		return rtcpPort;
	}
	
	/**
	 * Only interleaved tracks register. Inbound frames on the two channel numbers held in the out
	 * port fields then reach this track's RTP and RTCP handlers.
	 */
	public void attachToWMSSession(RtmpSessionInfo session)
	{
		if (! interleaved)
			return;
		
		session.addRTPInterleaveHandler(this.rtpOutPortNum, this.rtpMessageHandler);
		session.addRTPInterleaveHandler(this.rtcpOutPortNum, this.rtcpMessageHandler);
	}
	
	/**
	 * A single call clears the session's interleave handlers.
	 */
	public void detachFromWMSSession(RtmpSessionInfo session)
	{
		session.clearRTPInterleaveHandler();
	}
	
	/**
	 * record and play only bind, and only when the caller has not already bound the ports.
	 */
	public void record(RTPRequestStatus requestStatus, boolean alreadyBound)
	{
	    if(!alreadyBound)
	    	bind();
	}

	public void play(RTPRequestStatus requestStatus, boolean alreadyBound)
	{
	    if(!alreadyBound)
	    	bind();
	}
	
	/**
	 * Has no effect on the track.
	 */
	public void pause(RTPRequestStatus requestStatus)
	{	
	}
	
	public int getTimescale()
	{
		synchronized(rtpStream.getStreamLock())
		{
			return timescale;
		}
	}

	public void setTimescale(int timescale)
	{
		synchronized(rtpStream.getStreamLock())
		{
			this.timescale = timescale;
		}
	}
	
	public int getChannelCount()
	{
		synchronized(rtpStream.getStreamLock())
		{
			return channelCount;
		}
	}

	public void setChannelCount(int channelCount)
	{
		synchronized(rtpStream.getStreamLock())
		{
			this.channelCount = channelCount;
		}
	}
	
	public String getSampleType()
	{
		synchronized(rtpStream.getStreamLock())
		{
			return sampleType;
		}
	}

	public void setSampleType(String sampleType)
	{
		synchronized(rtpStream.getStreamLock())
		{
			this.sampleType = sampleType;
		}
	}
	
	public RTPStream getRTPStream()
	{
		return rtpStream;
	}

	/**
	 * Unlike unbind, this drops the port references without shutting the ports down or releasing
	 * their numbers.
	 */
	public void clearPorts()
	{
		synchronized(rtpStream.getStreamLock())
		{
			rtpPort = null;
			rtcpPort = null;
		}
	}
	
	/**
	 * Parses the transport header, then under the stream lock either creates and starts the
	 * depacketizer (publish) or settles destination, wrapping and interleaving (play). Finally it
	 * reserves local ports when UDP is used. Exceptions inside the locked part are swallowed;
	 * exceptions from header parsing are logged, and in that case nothing after the parse runs.
	 */
	public void setup(RTPRequestStatus requestStatus, String transportHeader)
	{
		try
		{
			String mode = null;
			boolean isMulticast = false;

			if (transportHeader != null)
			{
				// The transport string comes from the stream's best-match choice over the header,
				// not from the raw header.
				String transport = this.getRTPStream().transportFindBestMatch(transportHeader);
			
				String part[] = transport.split(JSON.replace("", 1079/224));
				for(int i=0; i<part.length; i++)
				{
					String value = part[i].trim();
					if(value.length() <= 0)
						continue;
					
					// The first non-empty part is kept as the mode; later parts are recognised by
					// their prefixes.
					if(i==0)
				    	mode = value;
								    
				    if(value.startsWith(Base64.subSequence(1076/248, "")))
				    	isMulticast = true;
				    else if(value.startsWith(Base64.subSequence(546/93, "")))
				    	isMulticast = false;
				    else if(value.startsWith(Base64.subSequence(42+3, "")))
				    {
						int clientPortsIndex = value.indexOf("");
						if (clientPortsIndex >= 0)
							value = value.substring(0,clientPortsIndex);
				    	
						int clientPortDigitOffset = value.indexOf("");
						if (clientPortDigitOffset < 0)
							clientPortDigitOffset = value.indexOf("");
						
						if (clientPortDigitOffset >= 0)
						{
							String clientPorts[] = value.substring(clientPortDigitOffset+1).split(Base64.subSequence((57-(-20)), ""));
							// Two numbers set the RTP and RTCP peer ports. A single number sets
							// only the RTP port and turns RTCP off. Numbers that do not parse
							// leave the previous values.
							if (clientPorts.length >= 2)
							{
								try
								{
									rtpOutPortNum = Integer.parseInt(clientPorts[0]);
									rtcpOutPortNum = Integer.parseInt(clientPorts[1]);					
								}
								catch(Exception e)
								{
								}
							}
							else if (clientPorts.length >= 1)
							{
								try
								{
									rtpOutPortNum = Integer.parseInt(clientPorts[0]);
									setRTCP(false);						
								}
								catch(Exception e)
								{
								}
							}
						}
				    }
				    else if(value.startsWith(JSON.replace("", 39*7)))
				    {
						int ttlOffset = value.indexOf("");
				    	if (ttlOffset >= 0)
				    	{
				    		String ttlStr = value.substring(ttlOffset+1);
							int ttl = -1;
							try {ttl = Integer.parseInt(ttlStr);}catch(Exception e){}
							// Only a positive TTL replaces the current values.
							if (ttl > 0)
								this.rtpTTL = this.rtcpTTL = ttl;
				    	}
				    }
				    else if(value.startsWith(JSON.replace("", 52-28)))
				    {
				    	// The track is marked interleaved even when no channel numbers follow.
				    	// Channel numbers follow the same one-or-two rule as the ports.
				    	interleaved = true;
						int interleaveDigitOffset = value.indexOf("");
						if (interleaveDigitOffset < 0)
							interleaveDigitOffset = value.indexOf("");
						
						if (interleaveDigitOffset >= 0)
						{
							String interleaveDigits[] = value.substring(interleaveDigitOffset+1).split(JSON.replace("", 13*37));
							if (interleaveDigits.length >= 2)
							{
								try
								{
									rtpOutPortNum = Integer.parseInt(interleaveDigits[0]);
									rtcpOutPortNum = Integer.parseInt(interleaveDigits[1]);					
								}
								catch(Exception e)
								{
								}
							}
							else if (interleaveDigits.length >= 1)
							{
								try
								{
									rtpOutPortNum = Integer.parseInt(interleaveDigits[0]);
									setRTCP(false);						
								}
								catch(Exception e)
								{
								}
							}
						}
				    }
				}
			}

			RTPContext rtpContext = this.getRTPStream().getRTPContext();
			try
			{
		    	Object lock = rtpStream.getStreamLock();
		    	synchronized(lock)
				{
					// The depacketizer is chosen by the name set earlier by announce or
					// setRTPDePacketizerName; without a match only a warning is logged and
					// dePacketizer stays as it was.
					if (getRTPStream().isModePublish())
					{
						RTPDePacketizerItem dePacketizerItem = rtpContext.getDePacketizerList().getDePacketizerItem(dePacketizerName);
						IApplicationInstance appInstance = getRTPStream().getAppInstance();
						if (getRTPStream().isRTSP() || getRTPStream().isRTSPPull())
						{
							boolean isMulticastBind = false;
							String addr = getBindAddress();
							if (addr != null)
								isMulticastBind = NetworkUtils.isAddressMulticast(addr);
							// Waiting for the first end is enabled only for non-interleaved tracks
							// bound to a multicast address.
							setWaitForFirstEnd(!isInterleaved() && isMulticastBind);				
						}
						if (dePacketizerItem != null)
							dePacketizer = RTPDePacketizerFactory.createInstance(rtpContext,dePacketizerItem, appInstance);
						else
							WMSLoggerFactory.getLogger(RTPTrack.class).warn(JSON.replace("", 16-1)+getSampleType()+"");
						if (dePacketizer != null)
							dePacketizer.startup(this);						
					}
					else
					{
						// Destination and interleave choices in play mode need a parsed mode;
						// without a transport header this part is skipped.
						if (mode != null)
						{
							RTPStream rtpStream = getRTPStream();
							RTPDestination dest = rtpStream.getRTPDestination();
							if (dest != null)
							{
								// The stream's destination is used only when its multicast setting
								// matches the request; otherwise it is removed from the stream.
								if (isMulticast == dest.isMulticast())
								{
									rtpDestinationUsed = true;
									
									if (dest.isMulticast())
									{
										this.getRTPPort().setTTL(dest.getTTL());
										this.getRTCPPort().setTTL(dest.getTTL());
									}
								}
								else
									rtpStream.setRTPDestination(null);
							}
							
							if (!rtpDestinationUsed)
							{
								// Only MPEG-TS output changes rtpWrapped, and only for the two
								// recognised mode prefixes.
								if (rtpStream.isMPEGTSOut())
								{
									if (mode.startsWith(Base64.subSequence(11*29, "")))
										this.rtpWrapped = false;
									else if (mode.startsWith(Base64.subSequence((67-41), "")))
										this.rtpWrapped = true;
								}
								// When the mode asks for interleaving but no channels were given,
								// the stream allocates a channel p; RTP uses p, RTCP uses p+1, and
								// the track marks them as auto-allocated.
								if (mode.endsWith(Base64.subSequence(79-3, ""))    )
								{
									if (!interleaved)
									{
										int p = getRTPStream().getAutoAllocateInterleavePorts();
										interleaved = true;
										autoAllocatedInterleave = true;
										rtpOutPortNum = p;
										rtcpOutPortNum = p+1;
									}
								}
							}					
						}
					}
					
					// UDP tracks need local ports. For RTSP unicast, unless the stream insists on
					// SDP ports, the numbers are zeroed so addPorts reserves a fresh pair instead
					// of reusing ones from the SDP.
					if (!rtpDestinationUsed && !interleaved)
					{
						boolean isMulticastHost = false;
						String addr = this.getHost();
						if (addr != null && addr.length() > 0)
							isMulticastHost = NetworkUtils.isAddressMulticast(addr);
						// unless multicast or SDP ports are enforced, clear the ports so new ones are allocated
						if (!isMulticastHost && (this.rtpStream.isRTSP() && !this.rtpStream.isRTSPAlwaysUseSDPPorts()))
						{
							this.rtpInPortNum = 0;
							this.rtcpInPortNum = 0;
						}

						addPorts();
					}				
				}
			}
			catch(Exception e)
			{
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.replace("", 541/135), e);
		}
	}
	
	public String getAnnounceData()
	{
		return announceData;
	}
	
	public void setAnnounceData(String announceData)
	{
		this.announceData = announceData;
	}
	
	public IRTPDePacketizer getRTPDePacketizer()
	{
		synchronized(rtpStream.getStreamLock())
		{
			return dePacketizer;
		}
	}
	
	public String getRTPDePacketizerName()
	{
		synchronized(rtpStream.getStreamLock())
		{
			return dePacketizerName;
		}
	}
	
	public void setRTPDePacketizerName(String dePacketizerName)
	{
		this.dePacketizerName = dePacketizerName;
	}

	/**
	 * Picks a depacketizer name from the RTP context when none is set. If none exists, the request
	 * gets RTSP status 461 (Unsupported Transport).
	 */
	public void announce(RTPRequestStatus requestStatus)
	{
		try
		{
			if (dePacketizerName == null)
				dePacketizerName = this.getRTPStream().getRTPContext().getDePacketizerName(this);
			if (dePacketizerName == null)
				RTSPStatics.setStatus(requestStatus, 461, Base64.subSequence((-59-(-8)), ""));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.subSequence(9+31, ""), e);
		}
	}
	
	/**
	 * Builds the transport string for the reply from the best-match transport. In publish mode the
	 * SSRC is appended in uppercase hex, so 0x1A2B3C4D becomes 1A2B3C4D. The rest depends on the
	 * case: a configured destination adds its host, port p, p+1 and TTL; auto-allocated
	 * interleaving adds the channel numbers; plain UDP adds the connection host and the local
	 * ports. Other interleaved tracks get nothing added.
	 */
	public String getTransportStr(String transportStr)
	{
		RTPStream rtpStream = this.getRTPStream();

		String stagedTransport = rtpStream.transportFindBestMatch(transportStr);
		String X_SSRC_Generator = "";
		
		// mode 1 = publish
		if(rtpStream.getMode() == 1)
		{
			String ssrcString = Long.toHexString(getSSRC());
			while(ssrcString.length() < 8)
				ssrcString = "" + ssrcString;
			ssrcString = ssrcString.toUpperCase();
			X_SSRC_Generator = JSON.replace("", -54-28) + ssrcString;
		}
		
		// With a stream-type destination one host and port serve the track; otherwise video and
		// audio tracks use their own host and port. For example, port 5000 is reported as 5000 and
		// 5001.
		if(rtpDestinationUsed)
		{
			RTPDestination rtpDestination = rtpStream.getRTPDestination();
			if(rtpDestination != null)
			{
				String host = null;
				int inPortOffset = 0;
				if(rtpDestination.isStream())
				{
					host = rtpDestination.getHost();
					inPortOffset = rtpDestination.getStreamPort();
				}
				else
				{
					if(isVideo())
					{
						host = rtpDestination.getVideoHost();
						inPortOffset = rtpDestination.getVideoPort();
					}
					else
					{
						host = rtpDestination.getAudioHost();
						inPortOffset = rtpDestination.getAudioPort();
					}			
				}
				
				stagedTransport = stagedTransport + JSON.replace("(ppecqw{ourp\"", 43-24) + host + JSON.replace("", -2-11) + inPortOffset + "" + (inPortOffset + 1) + Base64.subSequence((1284/252), "") + rtpDestination.getTTL() + X_SSRC_Generator;
			}
		}
		else if (autoAllocatedInterleave)
    	{
			// The RTCP channel number is added only while RTCP is enabled.
			stagedTransport+= JSON.replace("'tpkesnfescc5", -28-(-56)) + this.rtpOutPortNum + (isRTCP() ? ("" + this.rtcpOutPortNum) : "")+X_SSRC_Generator;
    	}
		else if(!interleaved)
		{
			// The stream's RTSP connection address is used unless it is null or equals one
			// excluded value, in which case the track host is used.
			String host = this.getStream().getRTSPConnectionIpAddress();
			if (host == null)
				host = this.getHost();
			else if (host.equals(Base64.subSequence((5*55), "")))
				host = this.getHost();	
			stagedTransport = stagedTransport + Base64.subSequence((33*27), "") + host + JSON.replace("", 38-58) + getRTPInPortNum() + (isRTCP() ? ("" + getRTCPInPortNum()) : "") + X_SSRC_Generator;
		}

		WMSLoggerFactory.getLogger(RTSPCore.class).debug(JSON.replace("", 1419/219)+stagedTransport);
		
		return stagedTransport;
	}
	
	public void setInterleaved(boolean interleaved)
	{
		synchronized(rtpStream.getStreamLock())
		{
			this.interleaved = interleaved;
		}
	}

	public boolean isInterleaved()
	{
		synchronized(rtpStream.getStreamLock())
		{
			return interleaved;
		}
	}
	
	public int getSamplesPerFrame()
	{
		return samplesPerFrame;
	}
	
	public void setSamplesPerFrame(int val)
	{
		samplesPerFrame = val;
	}
	
	public boolean isWaitForFirstEnd()
	{
		return waitForFirstEnd;
	}

	public void setWaitForFirstEnd(boolean waitForFirstEnd)
	{
		this.waitForFirstEnd = waitForFirstEnd;
	}
	
	public void checkSendMetadata(long timecode)
	{
		rtpStream.checkSendMetadata(timecode, this);
	}
	
	public long getSSRC()
	{
		return ssrc;
	}
	
	public void setSSRC(long ssrc)
	{
		this.ssrc = ssrc;
	}

	public int getMaxPacketSize()
	{
		return maxPacketSize;
	}
	
	public void setMaxPacketSize(int maxPacketSize)
	{
		this.maxPacketSize = maxPacketSize;
	}
	
	public IRTPPacketizer getRTPPacketizer()
	{
		return rtpPacketizer;
	}
	
	public void setRTPPacketizer(IRTPPacketizer packetizer)
	{
		this.rtpPacketizer = packetizer;
	}
	
	public int getRTPMapType()
	{
		return rtpMapType;
	}
	
	public void setRTPMapType(int rtpMapType)
	{
		this.rtpMapType = rtpMapType;
	}
	
	public int getMMapType()
	{
		return mmapType;
	}
	
	public void setMMapType(int mmapType)
	{
		this.mmapType = mmapType;
	}

	/**
	 * A positive MPEG-TS bitrate from the stream for this media type overrides the stored value.
	 * For example, a stored 128000 with a stream audio bitrate of 96000 returns 96000, and with 0
	 * returns 128000.
	 */
	public int getBitrate()
	{
		int result = bitrate;
		RTPStream rtpStream = getRTPStream();
		if (rtpStream != null)
		{
			if (isAudio())
			{
				int r = rtpStream.getMPEGTSAudioBitrate();
				if (r > 0)
					result = r;
			}
			else if (isVideo())
			{
				int r = rtpStream.getMPEGTSVideoBitrate();
				if (r > 0)
					result = r;				
			}
		}
		return result;
	}
	
	public void setBitrate(int bitrate)
	{
		this.bitrate = bitrate;
	}
	
	/**
	 * Uses the stream's out host, not the track override, and stays null while the out port is
	 * zero or negative.
	 */
	public InetSocketAddress getRTPOutAddress()
	{
		if (rtpOutAddress == null)
		{
			String host = getRTPStream().getOutHost();
			int port = getRTPOutPortNum();
			if (port > 0)
				rtpOutAddress = new InetSocketAddress(host, port);
		}
		return rtpOutAddress;
	}

	public InetSocketAddress getRTCPOutAddress()
	{
		if (rtcpOutAddress == null)
		{
			String host = getRTPStream().getOutHost();
			int port = getRTCPOutPortNum();
			if (port > 0)
				rtcpOutAddress = new InetSocketAddress(host, port);
		}
		return rtcpOutAddress;
	}
	
	/**
	 * For interleaved tracks, writes a four-byte header followed by the packet: '$', the channel
	 * number masked to seven bits (130 becomes 2), and the length in two bytes. Otherwise the
	 * packet is sent as a UDP datagram through the RTP port when a destination exists and is
	 * dropped when none does.
	 */
	public void sendRTPMessage(OutputStream out, byte[] packet, int offset, int length)
	{
		if (this.interleaved)
		{
			try
			{
				int outportNum = this.rtpOutPortNum;
				
				byte[] header = new byte[4];
				header[0] = '$';
				header[1] = (byte)(outportNum & 0x7F);
				BufferUtils.intToByteArray(length, header, 2, 2);
			
				out.write(header, 0, header.length);
				out.write(packet, offset, length);
			}
			catch(Exception e)
			{
				// Only the first failure after a bind is logged, to avoid one entry per packet on
				// a broken connection.
				if (this.reportRTPSendError)
					WMSLoggerFactory.getLogger(RTSPCore.class).error(Base64.subSequence(109+76, ""),e);
				this.reportRTPSendError = false;
			}			
		}
		else
		{
			InetSocketAddress dest = this.getRTPOutAddress();
			if (dest != null)
				this.getRTPPort().sendResponse(packet, offset, length, dest);				
		}
		
    	// Outbound counters are updated in every case, including dropped or failed sends.
    	rtpStream.getSession().getIOPerformanceCounter().incrementMessagesOut(length, 1);
    	IMediaStream s = rtpStream.getStream();
    	if (s != null)
    	{
    		s.getMediaIOPerformance().incrementMessagesOut(length, 1);
    	}
	}
	
	/**
	 * Same framing and routing as sendRTPMessage, but on the RTCP channel, port and address. It
	 * returns the bytes written only for a successful interleaved write, for example 52 + 4 = 56;
	 * the UDP path and failures return 0.
	 */
	public int sendRCTPMessage(OutputStream out, byte[] packet, int offset, int length)
	{
		int count = 0;
		
		if (this.interleaved)
		{
			try
			{
				int outportNum = this.rtcpOutPortNum;

				byte[] header = new byte[4];
				header[0] = '$';
				header[1] = (byte)(outportNum & 0x7F);
				BufferUtils.intToByteArray(length, header, 2, 2);

				out.write(header, 0, header.length);
				out.write(packet, offset, length);

				count = header.length + length;
			}
			catch(Exception e)
			{
				if (this.reportRTCPSendError)
					WMSLoggerFactory.getLogger(RTSPCore.class).error(JSON.replace("", 17*45), e);
				this.reportRTCPSendError = false;
			}			
		}
		else
		{
			InetSocketAddress dest = this.getRTCPOutAddress();
			if (dest != null)
				this.getRTCPPort().sendResponse(packet, offset, length, dest);				
		}

    	rtpStream.getSession().getIOPerformanceCounter().incrementMessagesOut(length, 1);
    	IMediaStream s = rtpStream.getStream();
    	if (s != null)
    	{
    		s.getMediaIOPerformance().incrementMessagesOut(length, 1);
    	}

    	return count;
	}
	
	public IRTPMessageHandler getRTPMessageHandler()
	{
		return rtpMessageHandler;
	}

	public IRTPMessageHandler getRTCPMessageHandler()
	{
		return rtcpMessageHandler;
	}

	public boolean isRTCP()
	{
		return rtcp;
	}

	public void setRTCP(boolean rtcp)
	{
		this.rtcp = rtcp;
	}

	public boolean isRTPWrapped()
	{
		return rtpWrapped;
	}
	
	public void setRTPWrapped(boolean rtpWrapped)
	{
		this.rtpWrapped = rtpWrapped;
	}

	/**
	 * Does nothing when no media stream is attached. The id set here is what getVideoCodecId
	 * returns, so it decides how setCodecConfig splits the config.
	 */
	public void setPublishVideoCodecId(int videoCodecId)
	{
		RTPStream rtpStream = this.getRTPStream();
		if (rtpStream != null)
		{
			IMediaStream s = rtpStream.getStream();
			if (s != null)
				s.setPublishVideoCodecId(videoCodecId);			
		}
	}

	public void setPublishAudioCodecId(int audioCodecId)
	{
		RTPStream rtpStream = this.getRTPStream();
		if (rtpStream != null)
		{
			IMediaStream s = rtpStream.getStream();
			if (s != null)
				s.setPublishAudioCodecId(audioCodecId);			
		}
	}

	public int getRTPTTL()
	{
		return rtpTTL;
	}
	
	public void setRTPTTL(int rtpTTL)
	{
		this.rtpTTL = rtpTTL;
	}
	
	public int getRTCPTTL()
	{
		return rtcpTTL;
	}

	public void setRTCPTTL(int rtcpTTL)
	{
		this.rtcpTTL = rtcpTTL;
	}

	public String getRTSPSetupURL()
	{
		return rtspSetupURL;
	}
	
	public void setRTSPSetupURL(String rtspSetupURL)
	{
		this.rtspSetupURL = rtspSetupURL;
	}

	public long getRTPInfoSeq()
	{
		return rtpInfoSeq;
	}
	
	public void setRTPInfoSeq(long rtpInfoSeq)
	{
		this.rtpInfoSeq = rtpInfoSeq;
	}
	
	public long getRTPInfoNTPTime()
	{
		return rtpInfoNTPTime;
	}

	public void setRTPInfoNTPTime(long rtpInfoNTPTime)
	{
		this.rtpInfoNTPTime = rtpInfoNTPTime;
	}
}
