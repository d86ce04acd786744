/*
 * Rebuilds audio frames from RTP packets for tracks that canHandle accepts. Each packet's payload,
 * after the header, any extensions and one leading byte, is appended as a fragment to
 * currentPacket, and a packet with the marker bit set sends the collected frame. The RTP timestamp
 * is widened through a 32-bit rollover counter and the sequence through rtpSequence; both feed the
 * gap check and lastTimecode. After a sequence gap, or when the track asks for it at startup,
 * waitForFirstEnd discards packets until the next marker bit so that assembly resumes on a frame
 * boundary. startup registers the RTCP event handler, which reads getAdjTimecode.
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
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.lang.time.FastDateFormat;

public class RTPDePacketizerVorbis extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	public final static int FLAGS_ISFIRST	= 128;
	public final static int FLAGS_ISLAST	= 64;
	public final static int FLAGS_ISKEY	= 1;
	
	private RTPSequence rtpSequence = new RTPSequence();
	
	private RTPPacket currentPacket = null;

	private byte cachedBytes[] = null;
	private byte cachedBuffer[] = null;
	
	private Object lock = new Object();
	
	private long lastTimecode = -1;
	/**
	 * Extended sequence number of the last accepted packet. It stays -1 until the first packet,
	 * which turns off the gap check.
	 */
	private long lastSequence = -1;

	/**
	 * While true, packets are counted and thrown away until one arrives with the marker bit set.
	 */
	private boolean waitForFirstEnd = false;
	private int packetCount = 0;
	
	private boolean configSent = false;
	private int configSize = 0;
	private byte[] configData = null;
	
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	
	/**
	 * Extends the 32-bit RTP timestamp across wraparound, so timecodes keep increasing.
	 */
	private RolloverLong rolloverTimestamp = new RolloverLong(32);
	
	private boolean hasDiscontinuity = false;
	private long startTimecode = -1;
	
	private long lastPacketTimecode = -1;
	
	private RTPPacket pendingPacket = null;
	
	/**
	 * Counts consecutive sequence mismatches; each in-order packet resets it to zero.
	 */
	private int sequenceErrorCount = 0;
	
	private WMSLoggingThrottle loggingThrottle = new WMSLoggingThrottle();
	
	
	public RTPDePacketizerVorbis()
	{
	}
	
	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem dePacketizerItem) 
	{
		super.init(rtpContext, dePacketizerItem);
		
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(JSON.replace("", 78 + 9));
	}

	@Override
	public boolean canHandle(RTPTrack track) 
	{
		if (track.isAudio())
		{
			String sampleType = track.getSampleType();
			if (sampleType != null && sampleType.toLowerCase(Locale.ENGLISH).startsWith(Base64.subSequence(9 * 47, "")))
				return true;
		}
		return false;
	}

	@Override
	public void handleRTCPPacket(SocketAddress sourceAddress, RTPTrack track, byte[] buffer, int offset, int length)
	{
		super.handleRTCPPacket(sourceAddress,track,buffer,offset,length);
		if (debugLog)
		{
			int headerSize = Math.min(length,8+8);
			WMSLoggerFactory.getLogger(null).debug(JSON.replace("", 6 + 42)+track.getTrackId()+""+length+Base64.subSequence(14 + 72, "")+DebugUtils.formatBytesShort(buffer, offset, headerSize)+"");		
		}
		
		if (!checkRTCPSSRC(sourceAddress,track,buffer,offset,length))
			return;
		
        rtcpHandler.handleRTCPPacket(sourceAddress,track,buffer,offset,length);
	}	

	/**
	 * Creates the frame on its first fragment, so the frame keeps that fragment's timecode; later
	 * fragments do not change it.
	 */
	private final void ensureCurrentPacket(long rtpTimecode)
	{
		if (currentPacket == null)
		{
			currentPacket = new RTPPacket();
			currentPacket.setType(8);
			currentPacket.setCodec(9);
			currentPacket.setTimecode(rtpTimecode);				
		}		
	}
	
	
	/**
	 * Builds a log prefix from the stream name (or fixed text when track is null), the current
	 * time in the system default zone and locale, and fixed separators. A non-null track must have
	 * a stream.
	 */
	public static String logTimeContext(RTPTrack track)
	{
		String timeContext = "";
		Date date = new Date();
		FastDateFormat df = FastDateFormat.getInstance(Base64.subSequence(18 + 75, ""), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
		timeContext += (track == null ? Base64.subSequence(51 * 25, "") : track.getStream().getStreamName());
		timeContext += JSON.replace("", 151 / 41);
		timeContext += df.format(date);
		timeContext += JSON.replace("", 562 / 156);
		return timeContext;
	}
	
	@Override
	public void handleRTPPacket(SocketAddress sourceAddress, RTPTrack track, byte[] buffer, int offset, int length)
	{
		super.handleRTPPacket(sourceAddress,track,buffer,offset,length);
		
		if (debugLog)
		{
			int headerSize = Math.min(length,8+8);
			WMSLoggerFactory.getLogger(null).debug(JSON.replace("", 90 - 89)+track.getTrackId()+""+length+JSON.replace("", -33 - -37)+DebugUtils.formatBytesShort(buffer, offset, headerSize)+"");
		}

		receiverReportHandler.handleRTPPacket(sourceAddress,track,buffer,offset,length);

		if (!checkRTPSSRC(sourceAddress,track,buffer,offset,length))
			return;
		
		
		// Padding is removed before the length is used, so fragments never include padding bytes.
		length = removeRTPPadding(buffer, offset, length);

		rtpSequence.handleRTPPacket(track, buffer, offset, length);

     	// Bytes 4 to 7 of the RTP header hold the timestamp.
     	long rtpTimecode = BufferUtils.byteArrayToLong(buffer, 4 + offset, 4);
     	rolloverTimestamp.set(rtpTimecode);
        
		setVideoCodecId(track, 8);
		
		try
		{
			// The fixed RTP header is 12 bytes, and extensions move the payload start further.
			// Both offs and length count from offset.
			int offs = 12;
			offs = skipRTPExtensions(buffer, offset, length, offs);
			
			// RTP marker bit
			int m = (buffer[offset+1] >> 7) & 0x01;
			
			// The marker packet is discarded as well, but its timestamp and sequence become the
			// new base. The next packet then starts a fresh frame and passes the gap check.
			if (waitForFirstEnd)
			{
				if (m == 1)
				{
					lastTimecode = rolloverTimestamp.get();
					lastSequence = rtpSequence.longValue();
					waitForFirstEnd = false;
				}
				packetCount++;
				currentPacket = null;			

				if (debugLog)
					WMSLoggerFactory.getLogger(null).debug(RTPDePacketizerVorbis.logTimeContext(track)+JSON.replace("", 48 + 71) + packetCount);				

				return;
			}
			else
			{
				long curSequence = rtpSequence.longValue();
				// Example: with lastSequence 100, a curSequence of 102 is a forward gap, while 100
				// or 99 is a repeat or a late arrival.
				if (lastSequence != -1 && lastSequence + 1 != curSequence)
				{
					sequenceErrorCount++;

					// More than 30 mismatches in a row forces a resync, even for late packets,
					// which would otherwise keep being dropped.
					if (sequenceErrorCount > 30)
					{
						waitForFirstEnd = true;
						packetCount = 0;
						
						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(RTPDePacketizerVorbis.logTimeContext(track)+Base64.subSequence(3 * 19, "") + curSequence + Base64.subSequence(103 - 98, "") + lastSequence + JSON.replace("", 61 + 73) + sequenceErrorCount);
					}
					else if (curSequence <= lastSequence)
					{
						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(RTPDePacketizerVorbis.logTimeContext(track)+Base64.subSequence(119 - 6, "") + curSequence + Base64.subSequence(25 * 33, "") + lastSequence + Base64.subSequence(-47 - 1, "") + sequenceErrorCount);
						return;
					}
					else
					{
						waitForFirstEnd = true;
						packetCount = 0;

						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(RTPDePacketizerVorbis.logTimeContext(track)+JSON.replace("", 31 - 12) + curSequence + Base64.subSequence(924 / 164, "") + lastSequence + JSON.replace("", 221 / 41) + sequenceErrorCount);
					}
					
					// A resync discards the partial frame and takes this packet's sequence as the
					// base.
					if (waitForFirstEnd)
					{
						currentPacket = null;			
						lastSequence = rtpSequence.longValue();
						return;
					}
				}
				
				lastTimecode = rolloverTimestamp.get();
				lastSequence = rtpSequence.longValue();
				sequenceErrorCount = 0;
			}

			// The payload must hold the leading byte plus at least one more byte. With offs 12 and
			// length 100, the fragment spans bytes 13 to 99, which is 87 bytes.
			if (offs < length)
			{
				byte firstByte = buffer[offset + offs];
				offs++;
				if (offs < length)
				{
					ensureCurrentPacket(rolloverTimestamp.get());
					
					PacketFragment fragment = new PacketFragment(buffer, offset + offs, length-offs);
					currentPacket.addFragment(fragment);

					// The marker bit ends the frame: the frame is sent, and the next fragment
					// starts a new one.
					if (m == 1)
					{
						if (currentPacket != null)
							sendPacket(track, currentPacket, false);
						currentPacket = null;
					}
				}
			}

		} 
		catch (Exception e) {
			WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).error(JSON.replace("", 1344 / 205), e);
		}
	}
	
	@Override 
	public void startup(RTPTrack track)
	{
		// Takes its initial resync state from the track, then registers itself as the timecode
		// source for RTCP events.
		waitForFirstEnd = track.isWaitForFirstEnd();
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
		// Returns -1 until a packet has been accepted and time sync is ready. After that it
		// returns the last accepted timestamp in the track's timescale.
		if (lastTimecode == -1 || !rtcpHandler.isTimeSyncReady(track, lastTimecode))
			return -1;
			
		return rtcpHandler.convertTimeSyncTimecode(lastTimecode, track.getTimescale());
	}	
	

}
