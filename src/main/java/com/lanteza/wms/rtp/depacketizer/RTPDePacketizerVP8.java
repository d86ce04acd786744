/*
 * Reassembles video frames with codec id 8 from RTP packets of a track whose sample type starts
 * with a given prefix, and passes each finished frame to sendPacket. Each SSRC-checked, unpadded
 * packet has its 32-bit timestamp extended. A change of timestamp flushes any partly built frame,
 * and the marker bit flushes the current one. lastSequence and gapCount detect sequence gaps: an
 * older sequence number is dropped, while a forward gap switches to resyncing, which discards
 * packets up to and including the next one with the marker bit set. Each payload's VP8 payload
 * descriptor is parsed, and the first large enough keyframe supplies the width and height for a
 * WebM codec config stored on the track.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.logging.WMSLoggingThrottle;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.webm.WebMUtils;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.lang.time.FastDateFormat;

public class RTPDePacketizerVP8 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	private RTPSequence sequence = new RTPSequence();
	/**
	 * Frame under assembly, or null between frames; ensurePacket creates it and every send or
	 * discard clears it.
	 */
	private RTPPacket packet = null;
	
	private byte[] configBytes = null;
	private byte[] frameBytes = null;
	
	private Object lock = new Object();
	
	/**
	 * Extended timestamp of the last accepted packet or resync-ending packet; while it is -1,
	 * getAdjTimecode returns -1.
	 */
	private long lastTimestamp = -1;
	/**
	 * Sequence number of the last accepted packet; -1 skips the gap check for the very first
	 * packet.
	 */
	private long lastSequence = -1;
	private boolean resyncing = false;
	/**
	 * Counts packets discarded during a resync, for debug logging; it restarts at 0 when a resync
	 * begins.
	 */
	private int frameCount = 0;
	private boolean pendingFlag = false;
	private int pendingCount = 0;
	private byte[] pendingBytes = null;
	
    private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
    private RolloverLong timestamp = new RolloverLong(32);
    
    /**
     * Once true it stays true, so isCodecConfig stops querying the track.
     */
    private boolean codecConfigFound = false;

    private long pendingTimecode = -1;   
	/**
	 * Timestamp of the frame being built; a packet with a different timestamp flushes that frame
	 * first.
	 */
	private long previousTimestamp = -1;
    private RTPPacket pendingPacket = null;
    
    /**
     * Counts gap or out-of-order packets since the last in-order one; more than 30 forces a
     * resync.
     */
    private int gapCount = 0;
    private WMSLoggingThrottle loggingThrottle = new WMSLoggingThrottle();
    
    /**
     * Stays true until a keyframe long enough to read its dimensions has set the track's codec
     * config; nothing shown sets it back.
     */
    private boolean needsCodecConfig = true;
     
	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem item)
    {
            super.init(rtpContext, item);
            if (debugLog)
            	WMSLoggerFactory.getLogger(null).debug(JSON.replace("",43*11));
    }

	@Override
	public boolean canHandle(RTPTrack track)
	{
		if (!track.isVideo())
			return false;
		
		String sampleType = track.getSampleType();
		if (sampleType!=null && sampleType.toLowerCase(Locale.ENGLISH).startsWith(JSON.replace("",445/134)))
			return true;

		return false;
	}
	

	@Override
	public void handleRTCPPacket(SocketAddress address,RTPTrack track, byte[] dataBuf, int start, int length)
	{
		super.handleRTCPPacket(address, track, dataBuf, start, length);
		
		if (debugLog)
		{
			int dlen = Math.min(length,16);
			WMSLoggerFactory.getLogger(null).debug(JSON.replace("",49*43)+track.getTrackId()+""+length+JSON.replace("",179/43)+DebugUtils.formatBytesShort(dataBuf, start, dlen)+"");
		}

		int rtcpPort = track.getRTCPInPortNum();

		if (!checkRTCPSSRC(address,track,dataBuf,start,length))
		{
			return;
		}
		
		rtcpHandler.handleRTCPPacket(address,track,dataBuf,start,length);	
	}

	/**
	 * Creates the packet only if none exists, so later fragments of the same frame reuse it and
	 * keep the first fragment's timecode.
	 */
	private final void ensurePacket(long timecode)
	{
		if (packet==null)
		{
			packet = new RTPPacket();
			packet.setType(9);
			packet.setCodec(8);
			int frameType  = 2;
			
			packet.setFrameType(frameType);
			packet.setTimecode(timecode);
		}
	}

    /**
     * Debug prefix made of the stream name, or a fixed text when track is null, plus the current
     * time formatted in the default time zone and locale.
     */
    public static String logTimeContext(RTPTrack track)
    {
        FastDateFormat dateFormat = null;
        
        String tmc = "";
        Date now = new Date();
        dateFormat = FastDateFormat.getInstance(Base64.subSequence(66+98, ""),SystemUtils.defaultTimeZone,SystemUtils.defaultLocale);

        return (((track==null) ? Base64.subSequence(18 - -9,"") : track.getStream().getStreamName())) + JSON.replace("",51*11)+dateFormat.format(now)+JSON.replace("",47*29);
    }
    
    @Override
	protected boolean isCodecConfig(RTPTrack track)
    {
    	if (!codecConfigFound)
    		codecConfigFound=track.isCodecConfig();
    	return codecConfigFound;
    }
    
    @Override
	protected byte[] getCodecConfig(RTPTrack track)
    {
    	return track.getCodecConfig();
    }
    
	@Override
	public void handleRTPPacket(SocketAddress address,RTPTrack track, byte[] dataBuf, int start, int length)
	{
		super.handleRTPPacket(address, track, dataBuf, start, length);

		if (debugLog)
		{
			int dlen = Math.min(length,16);
			WMSLoggerFactory.getLogger(null).debug(JSON.replace("",2+92)+track.getTrackId()+""+length+JSON.replace("",-33 - -28)+DebugUtils.formatBytesShort(dataBuf, start, dlen)+"");
		}
		
		int port = track.getRTPInPortNum();
		
		receiverReportHandler.handleRTPPacket(address,track, dataBuf, start, length);
				
		if (!checkRTPSSRC(address,track,dataBuf,start,length))
		{
			return;
		}
		
		length = removeRTPPadding(dataBuf, start, length);
				
	    sequence.handleRTPPacket(track, dataBuf, start, length);
				
		// the 32 bit timestamp in network order
		long ts = BufferUtils.byteArrayToLong(dataBuf, start + 4, 4);
		timestamp.set(ts);
		setVideoCodecId(track,8);
		try 
		{						
			int rtpSimpleHeaderSize = skipRTPExtensions(dataBuf, start, length, 12);
			// The marker bit is the top bit of the second RTP header byte.
			boolean marker = ((dataBuf[start + 1] >>> 7) & 0x01) == 1;

			// A new timestamp means a new frame, so the unfinished frame with the old timestamp is
			// sent as it stands before assembly starts again.
			if (timestamp.get() != previousTimestamp)
			{
				if (packet!=null)
					sendPacket(track,packet,false);
				packet = null;
				previousTimestamp = timestamp.get();
			}
			
			// While resyncing, each packet is discarded; the one carrying the marker bit also
			// re-anchors lastTimestamp and lastSequence and ends the resync.
			if (resyncing)
			{
				// drop packets until a packet with the marker bit set ends the frame
				if (marker)
				{
					lastTimestamp = timestamp.get();
					lastSequence = sequence.longValue();
					resyncing = false;
				}
				frameCount++;
				packet = null;
				if (debugLog)
					WMSLoggerFactory.getLogger(null).debug(logTimeContext(track)+JSON.replace("",17*13)+frameCount);
			}
			else
			{
				long sn = sequence.longValue();
				// For example, with lastSequence 100: 101 passes, 103 starts a resync, and 99 is
				// counted and dropped unless gapCount has passed 30.
				if (lastSequence != -1 && lastSequence + 1 != sn)
				{
					gapCount++;
					if (gapCount > 30)
					{
						// force re-sync timestamp+seqnum
						resyncing = true;
						frameCount = 0;
						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(logTimeContext(track)+JSON.replace("",16-58)+sn+Base64.subSequence(86+53,"")+lastSequence+JSON.replace("",22+56)+gapCount);
					}
					else if(sn <= lastSequence)
					{
						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(logTimeContext(track)+Base64.subSequence(25 - -3,"")+sn+Base64.subSequence(4-59,"")+lastSequence+JSON.replace("",49 - -12)+gapCount);
						return;
					}
					else
					{
						// force re-sync timestamp+seqnum
						resyncing = true;
						frameCount = 0;
						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(logTimeContext(track)+Base64.subSequence(1042/229,"")+sn+Base64.subSequence(800/123,"")+lastSequence+Base64.subSequence(16 - -10,"")+gapCount);
					}
					
					// discard the current frame while re-syncing
					if (resyncing)
					{
						// lastSequence moves to this packet and the packet is dropped, so the
						// resync path starts from here.
						packet = null;
						
						lastSequence = sequence.longValue();
						return;
					}
				}
				
				lastTimestamp = timestamp.get();
				lastSequence = sequence.longValue();
				// An in-order packet clears the gap count, so only an unbroken run of gap packets
				// can reach the limit of 30.
				gapCount = 0;
				
				// offset is relative to start and begins right after the RTP header and any
				// extension.
				int offset = rtpSimpleHeaderSize;
				
				if (offset<length)
				{
					int I = 0, L = 0, T = 0, K = 0, X = 0, N = 0, S = 0, PID = 0;
					int PictureID = 0;
					int Tl0PicIdx = 0;
					int TID = 0;
					int KEYIDX = 0;
					int b = dataBuf[start + offset++] & 0xff;

					// First descriptor byte: X (extension present) is bit 7, N is bit 5, S (start
					// of partition) is bit 4, and the partition index is in bits 0-2.
					X = (b >>  7) & 0x01;
					N = (b >>  5) & 0x01;
					S = (b >>  4) & 0x01;
					PID =  b & 0x07;
		
					if (X == 1)
					{
						// Every optional descriptor byte is bounds-checked first; a truncated
						// descriptor makes the packet be dropped.
						if (offset>=length)
						{
							return;
						}
						b = dataBuf[start + offset++] & 0xff;
						I = (b >>  7) & 0x01;
						L = (b >>  6) & 0x01;
						T = (b >>  5) & 0x01;
						K = (b >>  4) & 0x01;
					}
					if ( I == 1 )
					{
						if (offset>=length)
						{
							return;
						}
						b = dataBuf[start + offset++] & 0xff;
						// PictureID has 7 bits, or 15 bits when the top bit is set; for example,
						// bytes 0x81,0x23 give (0x01<<8)|0x23 = 291.
						PictureID = b & 0x7f;
						if ((b >> 7 & 0x01) == 1)
						{
							if (offset>=length)
							{
								return;
							}
							b = dataBuf[start + offset++] & 0xff;
							PictureID = PictureID << 8  | (b & 0xff);
						}
					}
					if ( L == 1 )
					{
						if (offset>=length)
						{
							return;
						}
						b = dataBuf[start + offset++] & 0xff;
						Tl0PicIdx = b;
					}
					if ( T == 1 || K == 1)
					{
						if (offset>=length)
						{
							return;
						}
						b = dataBuf[start + offset++] & 0xff;
						TID = (b >> 6) & 0x03;
						KEYIDX = (b >> 8) & 0x07;
					}

					// A fragment is added only if payload bytes remain after the descriptor.
					if (offset<length)
					{
						ensurePacket(timestamp.get());
						// The start of partition 0 with low bit 0 in the first frame byte, which
						// VP8 uses to mark a key frame, turns the packet into frame type 1.
						if (S==1 && PID==0 && (dataBuf[start + offset] & 0x01)==0)
						{
							packet.setFrameType(1);
							
							// setup codec config
							if (needsCodecConfig)
							{
								// Reads 14-bit little-endian sizes at frame bytes 6-9, masking off
								// the top two scale bits; this needs at least 11 bytes from
								// offset. For example, bytes 0x80,0x02,0xE0,0x01 give 640 by 480.
								if (offset+10<length)
								{
									int w = (((dataBuf[start + offset + 7] & 0xff) & 0x3f)<<8) | (dataBuf[start + offset + 6] & 0xff);
									int h = (((dataBuf[start + offset + 9] & 0xff) & 0x3f)<<8) | (dataBuf[start + offset + 8] & 0xff);
									MediaCodecInfoVideo codecInfo = new MediaCodecInfoVideo();
									codecInfo.setCodecId(8);
									codecInfo.setVideoWidth(w);
									codecInfo.setVideoHeight(h);
									codecInfo.setDisplayWidth(w);
									codecInfo.setDisplayHeight(h);
									track.setCodecConfig(WebMUtils.videoCodecConfigToWebMTrack(codecInfo, 0, 0));
									needsCodecConfig = false;
								}
							}
								
						}
												
						// The fragment covers everything from the end of the descriptor to the end
						// of the unpadded payload.
						PacketFragment fragment = new PacketFragment(dataBuf, start + offset, length - offset);
						packet.addFragment(fragment);
						// The marker bit ends the frame, so it is sent right away rather than when
						// the next timestamp arrives.
						if (marker)
						{
							if (packet!=null)
								sendPacket(track,packet,false);
							packet = null;							
							
							
						}
					}
					
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).error(Base64.subSequence(1368/211,""),e);
		}
	}


	@Override
	public void startup(RTPTrack track)
	{
		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);	
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
	}


	@Override
	public void shutdown(RTPTrack track)
	{
	}

	@Override
	public long getAdjTimecode(RTPTrack track)
	{
		// Uses lastTimestamp, the last accepted timestamp, rather than the timestamp of the most
		// recent packet received.
		if (lastTimestamp!=-1 && rtcpHandler.isTimeSyncReady(track,lastTimestamp))
			return rtcpHandler.convertTimeSyncTimecode(lastTimestamp,track.getTimescale());
		return -1;
	}
}
