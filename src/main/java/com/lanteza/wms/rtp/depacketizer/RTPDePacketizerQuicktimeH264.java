/*
 * Rebuilds video frames from RTP packets that carry a four-byte payload header with optional
 * description and sample-specific blocks. Each packet is checked against the expected SSRC,
 * stripped of padding, and numbered through an extended sequence and a 32-bit rollover timestamp.
 * Description blocks are gathered across consecutive packets and parsed for codec configuration
 * until one is stored. Media bytes accumulate as fragments in one pending packet, which is sent on
 * the marker bit. A sequence gap flushes that packet and may make the class wait for the next
 * marker. startup registers this class as the RTCP timecode provider, and getAdjTimecode maps the
 * last accepted timestamp through RTCP time sync.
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
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.lang.time.FastDateFormat;

public class RTPDePacketizerQuicktimeH264 extends RTPDePacketizerVideoBase implements IRTPDePacketizer,IRTPTimecodeProvider
{
	private RTPSequence sequence = new RTPSequence();
	private RTPPacket currentPacket = null;
	/**
	 * Description bytes gathered so far from a run of packets; null when no run is in progress.
	 */
	private byte[] pendingConfig = null;
	/**
	 * Extended sequence of the last packet appended to pendingConfig, or -1 when no run is open; a
	 * continuation is accepted only from the packet numbered exactly one higher.
	 */
	private long lastConfigSequence = -1;
	private Object codecConfigLock = new Object(); 
	/**
	 * RTP timestamp of the last accepted packet, or -1 before any; getAdjTimecode converts it.
	 */
	private long syncTimecode = -1;
	private long lastSequence = -1;
	/**
	 * While true, packets are dropped until one carries the marker bit, so output starts on a
	 * frame boundary.
	 */
	private boolean waitingForStart = true;
	private int frameCount = 0;

	private RTCPEventHandlerGeneric rtcpGenericHandler = new RTCPEventHandlerGeneric();	
	private RolloverLong rtpTimestamp = new RolloverLong(32);	
	/**
	 * Latches to true, so once config is known the track is not asked again and description blocks
	 * are no longer collected.
	 */
	private boolean codecConfigReceived = false;

	public RTPDePacketizerQuicktimeH264()
	{
		super();
	}
	
	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem)
	{
		super.init(rtpContext,rtpDePacketizerItem);
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.subSequence(1591,""));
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
				if (sampleType.startsWith(JSON.replace("",427)))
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
			WMSLoggerFactory.getLogger(null).debug(Base64.subSequence(1645,"") + rtpTrack.getTrackId() + "" + length + Base64.subSequence(19,"") + DebugUtils.formatBytesShort(data, offset, logLen) + "");
		}
		
		if (!checkRTCPSSRC(sockAddr, rtpTrack, data, offset, length))
			return;
				
		rtcpHandler.handleRTCPPacket(sockAddr, rtpTrack, data, offset, length);
	}
	
	public void setCodecConfig(RTPTrack rtpTrack, byte[] data, int offset, int size)
	{
		// The bytes are copied into a new array, so the stored config does not share the packet
		// buffer.
		synchronized(codecConfigLock)
		{
			byte[] configBytes = new byte[size];
			System.arraycopy(data, offset, configBytes, 0, size);
			rtpTrack.setCodecConfig(configBytes);
			codecConfigReceived = true;
		}		
	}
	
	@Override
	protected boolean isCodecConfig(RTPTrack rtpTrack)
	{		
		if (codecConfigReceived==false)
			codecConfigReceived = rtpTrack.isCodecConfig();
		return codecConfigReceived;
	}

	@Override
	protected byte[] getCodecConfig(RTPTrack rtpTrack)
	{
		return rtpTrack.getCodecConfig();
	}
	
	/**
	 * Builds a log prefix from the stream name, or a fallback when rtpTrack is null, plus the
	 * current time.
	 */
	public static String logTimeContext(RTPTrack rtpTrack)
	{
		String timecodeString = "";

		Date now = new Date();
		FastDateFormat dateFormat = FastDateFormat.getInstance(Base64.subSequence(5,""), SystemUtils.defaultTimeZone , SystemUtils.defaultLocale);

		String streamName = Base64.subSequence(160,"");
		if (rtpTrack!=null)
			streamName = rtpTrack.getStream().getStreamName();

		timecodeString = streamName + Base64.subSequence(9,"") + dateFormat.format(now) + JSON.replace("",107);
		
		return timecodeString;
	}

	/**
	 * Parses only buffers whose first four bytes match the expected tag, then walks entries from
	 * offset 8 that each have a 2-byte size and a 2-byte tag; codec config comes from a tagged
	 * atom inside one nested record.
	 */
	public void parsePayloadDescription(RTPTrack rtpTrack, byte[] data)
	{
		String fourcc = "";
		if (data.length >= 4)
			fourcc = BufferUtils.byteArrayToString(data, 0, 4);

		if (!fourcc.equals(JSON.replace("",129)))
			return;
		
		int offset = 8;
		while (offset < data.length)
		{
			int size = BufferUtils.byteArrayToInt(data, offset, 2); 
			fourcc = BufferUtils.byteArrayToString(data, offset+2, 2);

			try
			{
				if (fourcc.equals(JSON.replace("",31)))
				{
					int fieldOffset = offset + 4;
					int trackLength = BufferUtils.byteArrayToInt(data, fieldOffset, 4);
					int endOffset = fieldOffset + trackLength;
					fourcc = BufferUtils.byteArrayToString(data, fieldOffset + 4, 4);
					if (fourcc.equals(Base64.subSequence(441,"")))
					{
						int recordStart = fieldOffset + 8;
						// skip the fixed-size fields up to the codec name pstring
						int recordOffset = 8;
						recordOffset += 4;
						recordOffset += 4;
						recordOffset += 4;
						recordOffset += 4;
						recordOffset += 2;
						recordOffset += 2;
						recordOffset += 4;
						recordOffset += 4;
						recordOffset += 4;
						recordOffset += 2;
						// The fixed fields above add up to recordOffset 42; the one-byte name
						// length that follows plus 30 more bytes puts the atom list at 73 when the
						// name is empty.
						int nameLength = BufferUtils.byteArrayToInt(data, recordStart + recordOffset, 1);
						BufferUtils.byteArrayToString(data, recordStart + recordOffset + 1, nameLength);
						recordOffset += nameLength + 1;
						recordOffset += 30;
						
						do 
						{
							// Each atom has a 4-byte length that includes its 8-byte header, so
							// the config passed on is length minus 8; a zero length ends the list.
							int fourccLength = BufferUtils.byteArrayToInt(data, recordStart + recordOffset, 4);
							if (fourccLength == 0)
								break;
							
							fourcc = BufferUtils.byteArrayToString(data, recordStart + recordOffset + 4, 4);
							
							if (fourcc.equals(Base64.subSequence(6,"")))
								setCodecConfig(rtpTrack,data,recordStart + recordOffset + 8,fourccLength - 8);
							
							recordOffset += fourccLength;
						}while(recordStart + recordOffset < endOffset);
					}
					
				}
			}
			catch(Exception e)
			{
				// A malformed entry, such as one reading past the buffer, is logged and the walk
				// moves on to the next entry.
				WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).warn(Base64.subSequence(110,""),e);
			}
			
			// The size excludes the 4-byte entry header, so an entry of size 20 at offset 8 leads
			// to the next entry at 32.
			offset+=size + 4;

			if (offset + 4 >= data.length)
				break;
		}
	}
	
	@Override
	public void handleRTPPacket(SocketAddress sockAddr, RTPTrack rtpTrack, byte[] data, int offset, int length)
	{		
		super.handleRTPPacket(sockAddr, rtpTrack, data, offset, length);

		if (debugLog)
		{
			int logLen = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(JSON.replace("",3) + rtpTrack.getTrackId() + "" + length + JSON.replace("",171) + DebugUtils.formatBytesShort(data, offset, logLen) + "");
		}
		
		// Receiver reports see every packet, including ones the SSRC check below rejects.
		receiverReportHandler.handleRTPPacket(sockAddr, rtpTrack, data, offset, length);
		
		if (!checkRTPSSRC(sockAddr, rtpTrack, data, offset, length))
			return;
	
		length = removeRTPPadding(data, offset, length);

		sequence.handleRTPPacket(rtpTrack, data, offset, length);
		// Bytes 4 to 7 of the RTP header hold the 32-bit timestamp; RolloverLong extends it past
		// wraparound so frame timecodes keep increasing.
		long timecode = BufferUtils.byteArrayToLong(data,offset+4,4);
		rtpTimestamp.set(timecode);
		
		setVideoCodecId(rtpTrack,7);

		try
		{
			// The marker bit is the top bit of the second RTP header byte and marks the last
			// packet of a frame.
			boolean marker = ((data[offset+1]>>7) & 0x01) == 0x01;
			
			// After the 12-byte fixed header and any extensions, offset points at the 4-byte
			// payload header.
			int extensionOffset = skipRTPExtensions(data, offset, length, 12);
			offset += extensionOffset;
			int headerSize = 4;
			int bitE = (data[offset+0]>>2)&0x03;
			int bitP = (((data[offset+0]>>1)&0x01)==0x01) ? 1 : 0;
			int bitX = (((data[offset+0]>>0)&0x01)==0x01) ? 1 : 0;
			int bitT = (((data[offset+1]>>7)&0x01)==0x01) ? 1 : 0;
			int bitF = (((data[offset+2]>>7)&0x01)==0x01) ? 1 : 0;
			int T = 0;
			int P = 0;
			int extraLength = 0;
			// payload description block
			if (bitX != 0)
			{
				T = ((data[offset+headerSize+0]>>7)&0x01)==0x01 ? 1:0;
				int I = ((data[offset+headerSize+0]>>6)&0x01)==0x01 ? 1:0;
				int K = ((data[offset+headerSize+0]>>5)&0x01)==0x01 ? 1:0;
				int L = ((data[offset+headerSize+0]>>4)&0x01)==0x01 ? 1:0;
				// Block length is the 16-bit value at bytes 2 and 3, rounded up to a multiple of
				// 4: 13 becomes 4 - 1 + 13 = 16.
				int tll=(data[offset+headerSize+2]<<8)+(data[offset+headerSize+3]&0xff);
				if(tll % 4 != 0)
					tll=4-(tll % 4)+tll;
				// A block shorter than its own 4-byte header, or one that runs past the packet,
				// makes the whole packet be dropped.
				if (tll < 4 || extensionOffset + headerSize + tll > length)
					return;
				
				if (!isCodecConfig(rtpTrack))
				{
					// K starts a new description and replaces any unfinished one; the bytes after
					// the block's 4-byte header are kept.
					if (K != 0)
					{
						pendingConfig = new byte[tll-4];
						System.arraycopy(data, offset+headerSize+4, pendingConfig, 0, pendingConfig.length);
						lastConfigSequence = sequence.longValue();
					}
					else
					{
						if (pendingConfig !=null && lastConfigSequence!=-1 && sequence.longValue() == lastConfigSequence + 1)
						{
							int newSize = pendingConfig.length + tll - 4;
							byte[] newPendingConfig = new byte[newSize];
							System.arraycopy(pendingConfig, 0, newPendingConfig, 0, pendingConfig.length);
							System.arraycopy(data, offset+headerSize+4, newPendingConfig, pendingConfig.length, tll-4);
							pendingConfig=newPendingConfig;
							lastConfigSequence = sequence.longValue();
						}
					}
					
					// L marks the last piece, so the gathered bytes are parsed once and the run is
					// closed.
					if (L != 0)
					{
						if (pendingConfig != null)
						{
							parsePayloadDescription(rtpTrack,pendingConfig);
							pendingConfig = null;
						}
						lastConfigSequence = -1;
					}
				}
				// extraLength sums the skipped block sizes, so the media bytes begin at offset +
				// headerSize + extraLength.
				extraLength+=tll;
			}
			// sample-specific block
			if (bitT != 0)
			{
				// The sample-specific block is skipped using the same round-up-to-4 rule.
				int pll=(data[offset+headerSize+extraLength+2]<<8)+(data[offset+headerSize+extraLength+3]&0xff);
				if(pll % 4 != 0)
					pll = 4 - (pll % 4) + pll;
				extraLength += pll;
			}
			
			// waiting for first frame to start
			if (waitingForStart)
			{
				// A marker packet ends a frame, so the next packet starts a new one; its timestamp
				// and sequence become the reference.
				if (marker)
				{
					syncTimecode = rtpTimestamp.get();
					lastSequence = sequence.longValue();
					waitingForStart = false;
				}
				
				frameCount++;				
				currentPacket = null;
				if (debugLog)
					WMSLoggerFactory.getLogger(null).debug(logTimeContext(rtpTrack) + JSON.replace("",495) + frameCount);
			}
			else
			{
				// make sure the sequence is correct or wait for a new start
				long inSequence = sequence.longValue();
				// Gap handling: last 100 and incoming 100 or lower is ignored with no state
				// change; 102 means one lost packet; 105 forces a wait for the next marker.
				if (lastSequence != -1 && (lastSequence + 1) != inSequence)
				{
					boolean dropped = false;
					if (inSequence <= lastSequence)
					{
						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(logTimeContext(rtpTrack) + Base64.subSequence(165,"") + inSequence + JSON.replace("",625) + lastSequence);
						return;
					}
					else if ((lastSequence+2)==inSequence)
					{
						dropped = true;
						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(logTimeContext(rtpTrack) + JSON.replace("",131) + inSequence + Base64.subSequence(54,"") + lastSequence);
						
						// don't sync if we drop the end of the current frame, but the frame timecode changes
						if (syncTimecode == -1 || currentPacket==null || syncTimecode == rtpTimestamp.get())
						{
							waitingForStart = true;
							frameCount=0;
						}
					}
					else
					{
						dropped = true;
						waitingForStart = true;
						frameCount=0;
						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(logTimeContext(rtpTrack) + JSON.replace("",4) + inSequence + Base64.subSequence(2079,"") + lastSequence);
					}							

					if (dropped)
					{
						// send what ever we have
						if (currentPacket != null)
						{
							if (debugLog)
								WMSLoggerFactory.getLogger(null).debug(logTimeContext(rtpTrack) + Base64.subSequence(58,""));
							
							// A partial frame is sent with true, unlike the normal frame-complete
							// send below, which passes false.
							sendPacket(rtpTrack, currentPacket, true);
						}
						currentPacket = null;
					}
					
					if (waitingForStart)
					{
						currentPacket = null;
						return;
					}
				}

				// Each accepted packet becomes the reference for the next gap check and for
				// getAdjTimecode.
				syncTimecode = rtpTimestamp.get();
				lastSequence = sequence.longValue();
				
				if (debugLog)
				{
					WMSLoggerFactory.getLogger(null).debug(Base64.subSequence(6,"") + (length - (extensionOffset + headerSize + extraLength)) + Base64.subSequence(22,"") + rtpTimestamp + JSON.replace("",133) + marker + Base64.subSequence(144,"") + sequence.longValue());
				}
			
				// Fragments are added only when bytes remain after all headers; a header-only
				// packet can still close a frame through its marker.
				if (extensionOffset + headerSize + extraLength < length)
				{
					if (currentPacket == null)
					{
						// Frame type and timecode come from the first packet of the frame: type 1
						// when its P bit is set, otherwise 2.
						int frameType = bitP != 0 ? 1 : 2;
						currentPacket = new RTPPacket();
						currentPacket.setType(9);
						currentPacket.setCodec(7);
						currentPacket.setFrameType(frameType);
						currentPacket.setTimecode(rtpTimestamp.get());
					}
					
					PacketFragment fragment = new PacketFragment(data, offset + headerSize + extraLength, length - (extensionOffset + headerSize + extraLength));
					currentPacket.addFragment(fragment);
				}
				
				if (marker && currentPacket!=null)
				{
					sendPacket(rtpTrack, currentPacket, false);	
					currentPacket=null;
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).error(Base64.subSequence(-20,""),e);
		}
	}

	@Override
	public void startup(RTPTrack rtpTrack)
	{
		waitingForStart = rtpTrack.isWaitForFirstEnd();
		// This must run before RTCP events arrive, so the generic handler can query this class for
		// timecodes.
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
		// Returns -1 until a packet has been accepted and RTCP sync is ready for its timestamp;
		// the result uses the track timescale.
		if (syncTimecode!=-1 && rtcpHandler.isTimeSyncReady(rtpTrack, syncTimecode))
		{
			long timecode = rtcpHandler.convertTimeSyncTimecode(syncTimecode, rtpTrack.getTimescale());
			return timecode;
		}
		
		return -1;
	}


	
}
