/*
 * Groups RTP packets into H.263 frames by RTP timestamp: when a packet with a new timestamp
 * arrives, the buffered packet is sent and frameIndex advances. Each packet's payload header is
 * parsed to find where the picture data starts. Data is appended only after RTCP time sync is
 * ready for the frame's timecode. On the first fragment of a frame the H.263 header is decoded to
 * choose the frame type. If no intra frame has appeared by frame 300, every 48th frame from then
 * on is marked type 1. init must run first, because it allocates the bytes that are prepended when
 * the P bit is set.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BitWriter;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h263.H263Frame;
import com.lanteza.wms.media.h263.H263Utils;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;
import java.util.Locale;

public class RTPDePacketizerRFC2190H263 extends RTPDePacketizerVideoBase implements IRTPDePacketizer,IRTPTimecodeProvider
{
	private RTPSequence sequence = new RTPSequence();
	private RTPPacket currentPacket = null;
	
	private byte[] frameBuffer = null;
	private BitWriter bitWriter = null;
	
	private long previousTimecode = -1;
	private int gobCount = 0;
	private int quantIndex = 0;
	private H263Frame currentFrame = null;
	private byte[] pendingHeaderA = null;
	private byte[] pendingHeaderB = null;
	
	private Object lock = new Object(); 
	private long syncTimecode = -1;
	private long lastTimecode = -1;
	private boolean waitingForStart = false;
	private int temporalRef = 0;
	private boolean hasKeyFrame = false;
	private int sourceFormat = 0;
	private byte[] pendingData = null;
	
    private RTCPEventHandlerGeneric rtcpGenericHandler = new RTCPEventHandlerGeneric();	
	private RolloverLong rtpTimestamp = new RolloverLong(32);	
	
	private boolean sawFirstPacket = false;

    private long lastRtpTimestamp =-1L;
    private RTPPacket pendingPacket = null;
    private boolean firstPacketPending = true;
    
    /**
     * Two bytes allocated in init and added ahead of the payload whenever the P bit is set.
     */
    private byte[] headerBytes = null;
    
    /**
     * Counts frames sent; it rises each time the RTP timestamp changes.
     */
    private long frameIndex = 0;
    /**
     * Stays -1 until a decoded header reports frame type 1.
     */
    private long lastIntraFrameIndex = -1;
    private boolean intraRefreshActive = false;
    /**
     * With start 300 and period 48, frames 300, 348, 396 and onward are forced to type 1 once
     * refresh is active.
     */
    private int intraRefreshStart = 300;
    private int intraRefreshPeriod = 48;

	public RTPDePacketizerRFC2190H263()
	{
		super();
	}
		
	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem)
	{
		super.init(rtpContext,rtpDePacketizerItem);
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.subSequence(279,""));
		
		headerBytes = new byte[2];				
	}

	@Override
	public boolean canHandle(RTPTrack rtpTrack)
	{
		if (rtpTrack.isVideo())
		{
			String sampleType = rtpTrack.getSampleType();
			if (sampleType != null)
			{
				sampleType = sampleType.toLowerCase(Locale.ENGLISH);
				if (sampleType.startsWith(JSON.replace("",6)))
					return true;
			}
		}
		return false;
	}
	
	@Override
	public void handleRTCPPacket(SocketAddress sockAddr, RTPTrack rtpTrack, byte[] data, int offset, int length)
	{
		super.handleRTCPPacket(sockAddr, rtpTrack, data, offset, length);

		if (debugLog)
		{
			int logLen = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(JSON.replace("",2135) + rtpTrack.getTrackId() + "" + length + Base64.subSequence(5,"") + DebugUtils.formatBytesShort(data, offset, logLen) + "");
		}
		
		if (!checkRTCPSSRC(sockAddr, rtpTrack, data, offset, length))
			return;
				
		rtcpHandler.handleRTCPPacket(sockAddr, rtpTrack, data, offset, length);
	}

	/**
	 * A new packet defaults to frame type 2 and takes the timestamp of its first RTP packet as its
	 * timecode.
	 */
	private final RTPPacket getOrCreatePacket(long timestamp)
	{
		// starting new packet
		if (currentPacket == null)
		{
			currentPacket = new RTPPacket();
			currentPacket.setType(9);
			currentPacket.setCodec(9);
			currentPacket.setFrameType(2);
			currentPacket.setTimecode(timestamp);
		}
		
		return currentPacket;
		
	}

	@Override
	public void handleRTPPacket(SocketAddress sockAddr, RTPTrack rtpTrack, byte[] data, int offset, int length)
	{		
		super.handleRTPPacket(sockAddr, rtpTrack, data, offset, length);
		
		if (debugLog)
		{
			int logLen = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.subSequence(21,"") + rtpTrack.getTrackId() + "" + length + Base64.subSequence(49,"") + DebugUtils.formatBytesShort(data, offset, logLen) + "");
		}

		receiverReportHandler.handleRTPPacket(sockAddr, rtpTrack, data, offset, length);
		
		if (!checkRTPSSRC(sockAddr, rtpTrack, data, offset, length))
			return;
	
		length = removeRTPPadding(data, offset, length);
	
		sequence.handleRTPPacket(rtpTrack, data, offset, length);
		long timecode = BufferUtils.byteArrayToLong(data,offset+4,4);
		rtpTimestamp.set(timecode);

		int timeScale = rtpTrack.getTimescale();
		
		// always send as H.263
		setVideoCodecId(rtpTrack,9);

		timecode = rtpTimestamp.get();
		// syncTimecode follows every packet that passes the SSRC check, not only the frame starts.
		syncTimecode = timecode;
		
		// Frame boundaries come from timestamp changes rather than the marker bit, so a frame is
		// sent only when the next frame's first packet arrives.
		if (currentPacket != null && currentPacket.getTimecode() != timecode)
		{
			sendPacket(rtpTrack, currentPacket, false);			
			frameIndex++;
			currentPacket = null;	// new frame
		}
		
		if (currentPacket==null)
			currentPacket = getOrCreatePacket(timecode);
		
		try
		{
			int extensionOffset = skipRTPExtensions(data, offset, length, 12);
			offset += extensionOffset;
			
			// payload header
			int headerLength = 0;
			// Header byte 0 holds V in bit 1, P in bit 2, and the high bit of a 6-bit
			// picture-header length in bit 0; the top 5 bits of byte 1 hold the rest, so 0x01,
			// 0x18 gives 32 + 3 = 35.
			boolean bitV = ((data[offset+headerLength]>>1)&0x01)==1;
			boolean bitP = ((data[offset+headerLength]>>2)&0x01)==1;
			int plenHigh = data[offset+headerLength]&0x01;
			headerLength++;
			int pictureHeaderLength = (plenHigh<<5) + ((data[offset+headerLength]>>3)&0x1f);
			int pebit = data[offset+headerLength]&0x07;
			headerLength++;
			
			// skip the extra byte that follows when V is set
			if (bitV)
				headerLength++;
			
			if (currentPacket != null)
			{
				// Until RTCP sync is ready for this frame's timecode, no data is appended and a
				// missing-RTCP warning check runs instead.
				boolean timeSyncReady = rtcpHandler.isTimeSyncReady(rtpTrack,currentPacket.getTimecode());
				if (!timeSyncReady)
				{
					if (!timeSyncReady)
						checkRTCPMissingWarning();					
				}
				else
				{
					if (pictureHeaderLength>0)
						headerLength += pictureHeaderLength;
					
					// True only while the frame has no fragments, and it is read before the P-bit
					// bytes are added.
					boolean isFrameStart = currentPacket.getSize() <= 0;
	
					// prepend header bytes
					if (bitP)
					{					
						currentPacket.addFragment(new PacketFragment(headerBytes));
					}

					int payloadLen = length - (extensionOffset + headerLength);
					
					if (payloadLen > 0)
					{							
						// The header is decoded only from a frame's first payload of at least 5
						// bytes; otherwise the type stays 2.
						if(isFrameStart && payloadLen >= 5) //min frame header size 
							{			
								int frameType = 2;
								H263Frame frame = H263Utils.decodeH263Header(data, offset + headerLength, payloadLen);
								
								if (frame != null)
									frameType = frame.frameType;
								
								if (frameType == 1)
									lastIntraFrameIndex = frameIndex; 
								
								// Refresh turns on only at exactly frame 300, and only if no intra
								// frame was seen before it; once on, it stays on.
								if (lastIntraFrameIndex < 0 && frameIndex == intraRefreshStart)
								{
									WMSLoggerFactory.getLogger(null).warn(Base64.subSequence(495,"") + intraRefreshStart);
									intraRefreshActive = true;
								}
								
								if (intraRefreshActive)
								{
									// For example, frame 348 gives (348 - 300) % 48 == 0, so it is
									// marked type 1.
									if ((frameIndex - intraRefreshStart) % intraRefreshPeriod == 0)
									{									
										frameType = 1;									
									}									
								}
								
								currentPacket.setFrameType(frameType);
							}
						
						currentPacket.addFragment(new PacketFragment(data, offset + headerLength, payloadLen));
					}
				}
			}
		}
		catch(Exception e)
		{
			// Any parse error is logged and only this packet's data is lost; the buffered frame
			// stays open.
			WMSLoggerFactory.getLogger(null).error(JSON.replace("",5),e);
		}
	}

	@Override
	public void startup(RTPTrack rtpTrack)
	{
		waitingForStart = rtpTrack.isWaitForFirstEnd(); 
		
		rtcpGenericHandler.setTimecodeProvider(this);
		
		rtcpHandler.addEventListener(rtcpGenericHandler);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, rtpTrack);
	}

	@Override
	public void shutdown(RTPTrack rtpTrack)
	{
		
	}
	
	@Override
	public long getAdjTimecode(RTPTrack rtpTrack)
	{
		if (syncTimecode!=-1 && rtcpHandler.isTimeSyncReady(rtpTrack, syncTimecode))
		{
			long timecode = rtcpHandler.convertTimeSyncTimecode(syncTimecode, rtpTrack.getTimescale());
			return timecode;
		}
		
		return -1;
	}


	
}
