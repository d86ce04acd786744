/*
 * Reassembles video frames from RTP packets that use the HEVC RTP payload header types: single NAL
 * unit packets, aggregation packets (type 48) and fragmentation units (type 49). handleRTPPacket
 * checks the SSRC and sequence continuity. It groups every packet that shares one extended RTP
 * timestamp into a single RTPPacket and rewrites each NAL unit as a 4-byte big-endian length
 * followed by its bytes. A frame reaches sendPacket only when a packet with a different timestamp
 * arrives, and sendPacket holds one more frame back to correct timecodes that go backwards.
 * startup wires RTCP time sync, which getAdjTimecode then uses for the last accepted timestamp.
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
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.net.SocketAddress;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.lang.time.FastDateFormat;

public class RTPDePacketizerRFCXXXXH265 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	public static final Class<RTPDePacketizerRFCXXXXH265> CLASS = RTPDePacketizerRFCXXXXH265.class;
	public static final String CLASSNAME = "";
	
	/**
	 * Tracks RTP sequence numbers; its longValue() is compared with currentSequenceLong to detect
	 * gaps.
	 */
	private RTPSequence currentSequence = new RTPSequence();
	/**
	 * Frame being assembled for the current timestamp; null between frames and after any discard.
	 */
	private RTPPacket currentPacket = null;
	/**
	 * Extended timestamp of the last accepted or resync packet, -1 until one arrives;
	 * getAdjTimecode reads it.
	 */
	private long syncTimestamp = -1;
	/**
	 * Sequence value of the last accepted packet; -1 before the first, which turns the continuity
	 * check off.
	 */
	private long currentSequenceLong = -1;
	/**
	 * While true, packets are dropped until the first packet of a new frame arrives.
	 */
	private boolean waitForResync = false;
	private int frameDropCount = 0;
	private boolean packetComplete = false;
	/**
	 * Byte count of the NAL unit being rebuilt from fragmentation units: its 2-byte NAL header
	 * plus every fragment payload so far.
	 */
	private int extraBytes = 0;
	/**
	 * Pending 6-byte buffer for a fragmented NAL unit: bytes 0-3 wait for the length that
	 * flushHeader writes, and bytes 4-5 hold the rebuilt NAL header.
	 */
	private byte header[] = null;
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	private RolloverLong rolloverTimestamp = new RolloverLong(32);
	/**
	 * Set to true once the track reports codec config and never reset.
	 */
	private boolean foundCodecConfig = false;
	/**
	 * Timecode of the last frame passed to the base sendPacket, after any adjustment; -1 before
	 * the first.
	 */
	private long lastPacketTimecode = -1;
	/**
	 * Extended timestamp of the frame being assembled; a change marks a frame boundary.
	 */
	private long lastFrameTimecode = -1;
	/**
	 * Count of consecutive sequence errors; only an in-order packet resets it to zero.
	 */
	private int outOfSequenceCount = 0;
	private WMSLoggingThrottle outOfSeqLoggingThottle = new WMSLoggingThrottle();
	private boolean fixVideoStartCodes = false;
	/**
	 * Upper bound on an assembled frame's size; 0 turns the check off.
	 */
	private long maxPacketSize = 0;
	private String streamName = JSON.replace("", 59 + 91);
	/**
	 * Bit mask of unsupported payload types already warned about, with one bit per type at
	 * position (type - 49).
	 */
	private long nalWarnFlags = 0;
	
	public RTPDePacketizerRFCXXXXH265()
	{
		super();
	}

	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem item)
	{
		super.init(rtpContext, item);
		// Properties override the defaults: start-code conversion stays off and a maxPacketSize of
		// 0 means no size limit.
		fixVideoStartCodes = properties.getPropertyBoolean(JSON.replace("", 228 / 67), fixVideoStartCodes);
		maxPacketSize = properties.getPropertyLong(Base64.subSequence(-60 - 28, ""), maxPacketSize);
		if (debugLog)
			WMSLoggerFactory.getLogger(CLASS).debug(Base64.subSequence(9 * 13, ""));
	}


	@Override
	public boolean canHandle(RTPTrack track)
	{
		// Accepts only video tracks whose sample type, lowercased with the English locale, begins
		// with a fixed prefix; a null sample type is rejected.
		if (track.isVideo())
		{
			String sampleType = track.getSampleType();
			if (sampleType != null && sampleType.toLowerCase(Locale.ENGLISH).startsWith(Base64.subSequence(116 / 38, "")))
				return true;
		}
		
		return false;
	}	


	@Override
	public void handleRTCPPacket(SocketAddress address, RTPTrack track, byte[] buffer, int offset, int length)
	{
		super.handleRTCPPacket(address, track, buffer, offset, length);
		
		if (debugLog)
			WMSLoggerFactory.getLogger(CLASS).debug(Base64.subSequence(48 + 116, "")+track.getTrackId()+"" + length + JSON.replace("", 29 + 4) + DebugUtils.formatBytesShort(buffer, offset, Math.min(length, 16)) + "");
		
		// Packets from an unexpected SSRC stop here, after the base class and the debug log have
		// seen them.
		if (!checkRTCPSSRC(address, track, buffer, offset, length))
			return;
		
		rtcpHandler.handleRTCPPacket(address, track, buffer, offset, length);
	}

	@Override
	protected boolean isCodecConfig(RTPTrack track)
	{
		if (!foundCodecConfig)
			foundCodecConfig = track.isCodecConfig();
		return foundCodecConfig;
	}

	@Override
	protected byte[] getCodecConfig(RTPTrack track)
	{
		return track.getCodecConfig();
	}

	// writes the accumulated fragment size into the pending NAL unit length prefix
	private final void flushHeader()
	{
		// With no pending fragmented NAL unit nothing is written, but the counter is still
		// cleared. Example: extraBytes 2302 (2 header bytes plus fragments of 1400 and 900) writes
		// 00 00 08 FE.
		if (header != null)
		{
			header[0] = (byte)(extraBytes >> 24 & 0xFF);
			header[1] = (byte)(extraBytes >> 16 & 0xFF);
			header[2] = (byte)(extraBytes >> 8 & 0xFF);
			header[3] = (byte)(extraBytes & 0xFF);;
		}
		// Once header is cleared, later calls never rewrite this prefix, so the NAL unit's length
		// is fixed from here on.
		header = null;
		
		extraBytes = 0;
	}

	
	private final void startPacket(long timecode)
	{
		// Creates a frame only if none is open, so every fragment of one timestamp lands in the
		// same RTPPacket and keeps the timecode of its first packet.
		if (currentPacket == null)
		{
			currentPacket = new RTPPacket();
			currentPacket.setType(9);
			currentPacket.setCodec(12);
			currentPacket.setFrameType(1);
			currentPacket.setTimecode(timecode);
		}
	}
	
	public static String logTimeContext(RTPTrack track)
	{
		// Builds a log prefix from the track's stream name, or a fixed fallback when track is
		// null, joined with the current time in the system default time zone and locale.
		String streamName = "";
		
		Date now = new Date();
        FastDateFormat fdf = FastDateFormat.getInstance(JSON.replace("", 55 * 11), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
        String timeStr = fdf.format(now);
        if (track != null)
        	streamName = track.getStream().getStreamName();
        else
        	streamName = Base64.subSequence(33 * 49, "");
        
        return streamName + JSON.replace("", 59 * 27) + timeStr + JSON.replace("", 35 + 50);
	}

	public static String logContext(RTPTrack track)
	{
		// Uses the same stream name choice as logTimeContext, without the time.
		String streamName = "";
		
		if (track != null)
        	streamName = track.getStream().getStreamName();
        else
        	streamName = Base64.subSequence(-33 - 16, "");
        
        return streamName;
	}
	
	@Override
	public void handleRTPPacket(SocketAddress address, RTPTrack track, byte[] buffer, int offset, int length)
	{
		super.handleRTPPacket(address, track, buffer, offset, length);
		
		if (debugLog)
			WMSLoggerFactory.getLogger(CLASS).debug(Base64.subSequence(56 - 60, "")+track.getTrackId()+"" + length + Base64.subSequence(24 + 117, "") + DebugUtils.formatBytesShort(buffer, offset, Math.min(length, 16)) + "");
		
		// Receiver reports see every packet, including ones that the SSRC check below rejects.
		receiverReportHandler.handleRTPPacket(address, track, buffer, offset, length);
		
		if (!checkRTPSSRC(address, track, buffer, offset, length))
			return;

		// Padding is stripped first so that length covers only the header and payload for every
		// step below.
		length = removeRTPPadding(buffer, offset, length);
		
		// Sequence tracking runs before any drop decision, so currentSequence.longValue() reflects
		// this packet.
		currentSequence.handleRTPPacket(track, buffer, offset, length);
		
		// Bytes 4-7 of the RTP header are the 32-bit timestamp. The value read back from
		// rolloverTimestamp, not the raw one, is used for all comparisons and timecodes below.
		long timestamp = BufferUtils.byteArrayToLong(buffer, offset+4, 4);
		rolloverTimestamp.set(timestamp);
		
		setVideoCodecId(track, 12);

		try
		{
			int marker = ((buffer[offset+1] >> 7) & 1) == 1 ? 1 : 0;
			
			int pos = 0;

			boolean newFrame = false;
			// A new timestamp closes the open frame: the pending fragment length is written first,
			// then the frame goes to sendPacket. A frame is therefore sent only when the next
			// frame starts.
			if (rolloverTimestamp.get() != lastFrameTimecode)
			{
				if (currentPacket != null)
				{
					flushHeader();
					sendPacket(track, currentPacket, false);
				}
				
				currentPacket = null;
				// newFrame stays false for the very first timestamp, so a resync cannot finish on
				// the first packet.
				if (lastFrameTimecode >= 0)
				{
					newFrame = true;
				}
				lastFrameTimecode = rolloverTimestamp.get();
			}

			// An oversized frame is discarded whole, and assembly restarts with the next packet.
			if (currentPacket != null && maxPacketSize > 0 && currentPacket.getSize() > maxPacketSize)
			{
				WMSLoggerFactory.getLogger(CLASS).warn(JSON.replace("", 42 + 6) + streamName + Base64.subSequence(-58 - 26, "") + currentPacket.getSize() + JSON.replace("", 21 * 9) + maxPacketSize);
				currentPacket = null;
			}
			
			// pos becomes the payload start relative to offset, past the 12-byte fixed header and
			// any extensions.
			pos += skipRTPExtensions(buffer, offset, length, 12);

			// The wait ends on the first packet of a new frame. currentSequenceLong is set one
			// below that packet so the continuity check accepts it. Any other packet is dropped
			// along with the open frame.
			if (waitForResync)
			{
				if (newFrame)
				{
					syncTimestamp = rolloverTimestamp.get();
					currentSequenceLong = currentSequence.longValue()-1;
					waitForResync = false;
				}
				else
				{
					frameDropCount++;
					currentPacket = null;
					if (debugLog)
						WMSLoggerFactory.getLogger(CLASS).debug(logTimeContext(track)+Base64.subSequence(61 * 17, "")+frameDropCount);
					return;
				}
			}
			
			long curSeqL = currentSequence.longValue();
			
			// Example: with currentSequenceLong at 100, packet 101 passes; 100 or 99 is dropped as
			// late or duplicate without moving currentSequenceLong; 103 starts a resync. Only an
			// in-order packet clears the counter, so more than 30 errors in a row also force a
			// resync.
			if (currentSequenceLong != -1 && (currentSequenceLong+1 != curSeqL))
			{
				outOfSequenceCount++;
				
				if (outOfSequenceCount > 30)
				{
					// resync if we see 30 sequence packets out of sequence
					waitForResync = true;
					frameDropCount = 0;
					if (debugLog)
						WMSLoggerFactory.getLogger(CLASS).debug(logTimeContext(track)+Base64.subSequence(19 * 53, "")+curSeqL+Base64.subSequence(1440 / 250, "")+currentSequenceLong+Base64.subSequence(25 * 25, "")+outOfSequenceCount);
				}
				else if (curSeqL <= currentSequenceLong)
				{
					// drop out of order packets
					if (debugLog)
						WMSLoggerFactory.getLogger(CLASS).debug(logTimeContext(track)+JSON.replace("", 41 * 49)+curSeqL+Base64.subSequence(15 * 59, "")+currentSequenceLong+JSON.replace("", 39 * 49)+outOfSequenceCount);
					return;
				}
				else
				{
				waitForResync = true;
				frameDropCount = 0;
				if (debugLog)
					WMSLoggerFactory.getLogger(CLASS).debug(logTimeContext(track)+JSON.replace("", 63 - 50)+curSeqL+JSON.replace("", 41 + 27)+currentSequenceLong+JSON.replace("", 1274 / 229)+outOfSequenceCount);
				}
				
				// On resync the open frame is discarded and the current sequence is recorded, so
				// the wait starts from this packet.
				if (waitForResync)
				{
					currentPacket = null;
					currentSequenceLong = currentSequence.longValue();
					return;
				}
			}
			
			// Only packets that reach this point update the sync time, the sequence and the error
			// counter.
			syncTimestamp = rolloverTimestamp.get();
			currentSequenceLong = currentSequence.longValue();
			outOfSequenceCount = 0;

			if (pos < length)
			{
				boolean readDondField = false;

				int aggregatonPacketSize = 0;

				// At least the 2-byte payload header must be present; the type is bits 1-6 of its
				// first byte.
				if (pos+aggregatonPacketSize+2 <= length)
				{
					int nalType = (buffer[offset+pos+aggregatonPacketSize] >> 1) & 0x3F;
					if (nalType >= 48)
					{
						// aggregation packet
						if (nalType == 48)
						{
							// Skips the payload header; each loop pass reads a 2-byte size and
							// adds that many bytes as one length-prefixed NAL unit. Example: a
							// 38-byte payload with sizes 24 and 8 yields units at payload offsets
							// 4-27 and 30-37, then ends when fewer than 2 bytes remain. A zero
							// size, or a size that runs past the payload, ends the loop and keeps
							// the units already added.
							aggregatonPacketSize += 2;

							while(true)
							{
								if (readDondField)
								{
									if (pos+aggregatonPacketSize+2 > length)
										break;
									
									BufferUtils.byteArrayToInt(buffer, offset+pos+aggregatonPacketSize, 2);
									
									aggregatonPacketSize += 2;
								}

								if (pos+aggregatonPacketSize+2 > length)
									break;
								
								int nalSize = BufferUtils.byteArrayToInt(buffer, offset+pos+aggregatonPacketSize, 2);
								aggregatonPacketSize += 2;
								
								if (nalSize == 0 || pos+aggregatonPacketSize+nalSize > length)
									break;

								startPacket(rolloverTimestamp.get());
								// Closes any fragmented NAL unit left open before this one.
								flushHeader();

								byte[] newHeader = new byte[4];
								newHeader[0] = (byte)(nalSize >> 24 & 0xFF);
								newHeader[1] = (byte)(nalSize >> 16 & 0xFF);
								newHeader[2] = (byte)(nalSize >> 8 & 0xFF);
								newHeader[3] = (byte)(nalSize & 0xFF);;

								
								PacketFragment fragment = new PacketFragment(newHeader, 0, newHeader.length);
								currentPacket.addFragment(fragment);
								
								fragment = new PacketFragment(buffer, offset+pos+aggregatonPacketSize, nalSize);
								currentPacket.addFragment(fragment);

								aggregatonPacketSize += nalSize;
							}
						}
						// fragmentation unit
						else if (nalType == 49)
						{
							// Skips the 2-byte payload header. The next byte is the FU header:
							// start flag in bit 7, end flag in bit 6 and the original NAL type in
							// bits 0-5.
							aggregatonPacketSize += 2;
							
							if (pos+aggregatonPacketSize+1 <= length)
							{
								boolean startFlag = ((buffer[offset+pos+aggregatonPacketSize] >> 7) & 1) == 1 ? true : false;
								boolean endFlag = ((buffer[offset+pos+aggregatonPacketSize] >> 6) & 1) == 1 ? true : false;
								int type = buffer[offset+pos+aggregatonPacketSize] & 0x3F;
								aggregatonPacketSize++;
								
								startPacket(rolloverTimestamp.get());

								if (startFlag)
								{
									// rebuild the NAL unit header from the payload header and the FU type
									flushHeader();
									// At this point aggregatonPacketSize is 3, so offsets -3 and
									// -2 address the two payload header bytes. The first byte
									// keeps only bits 7 and 0 and takes the FU type in bits 1-6.
									// Example: header 62 01 with type 19 becomes 26 01.
									header = new byte[6];
									header[4] = buffer[offset+pos+aggregatonPacketSize-3];
									header[4] &= 0x81;
									header[4] |= (type << 1);
									header[5] = buffer[offset+pos+aggregatonPacketSize-2];
									PacketFragment fragment = new PacketFragment(header, 0, header.length);
									currentPacket.addFragment(fragment);
									// Counts the two rebuilt header bytes toward the NAL length.
									extraBytes += 2;
								}
								
								// Each fragment's payload is appended to the same NAL unit; the
								// next flushHeader writes its final length.
								if (length-(pos+aggregatonPacketSize) > 0)
								{
									PacketFragment fragment = new PacketFragment(buffer, offset+pos+aggregatonPacketSize, length-(pos+aggregatonPacketSize));
									currentPacket.addFragment(fragment);
									extraBytes += length-(pos+aggregatonPacketSize);
								}
							}
							
						}
						else
						{
							// warn once per unsupported NAL unit type
							long typeFlag = 1L << (nalType - 49);
							// Example: type 50 sets bit 1 and type 63 sets bit 14, so each type is
							// reported once per depacketizer.
							if ((nalWarnFlags & typeFlag) != typeFlag)
							{
								WMSLoggerFactory.getLogger(CLASS).warn(Base64.subSequence(45 - -19, "") + streamName + Base64.subSequence(55 - -40, "") + nalType);
								nalWarnFlags |= typeFlag;
							}
						}
					}
					else
					{
						// Any earlier fragmented NAL unit is finished before this unit is added.
						startPacket(rolloverTimestamp.get());
						
						flushHeader();

						if (readDondField)
						{
							if (pos+aggregatonPacketSize+2+2 <= length)
							{
								BufferUtils.byteArrayToInt(buffer, offset+pos+aggregatonPacketSize+2, 2);

								int nalSize = length-(pos+aggregatonPacketSize+2);
								byte[] newHeader = new byte[4];
								newHeader[0] = (byte)(nalSize >> 24 & 0xFF);
								newHeader[1] = (byte)(nalSize >> 16 & 0xFF);
								newHeader[2] = (byte)(nalSize >> 8 & 0xFF);
								newHeader[3] = (byte)(nalSize & 0xFF);;

						
								PacketFragment fragment = new PacketFragment(newHeader, 0, newHeader.length);
								currentPacket.addFragment(fragment);
							
								fragment = new PacketFragment(buffer, offset+pos+aggregatonPacketSize, 2);
								currentPacket.addFragment(fragment);

								// skip the NAL unit header and the DONL field
								aggregatonPacketSize += 4;

								if (length-(pos+aggregatonPacketSize) > 0)
								{
									fragment = new PacketFragment(buffer, offset+pos+aggregatonPacketSize, length-(pos+aggregatonPacketSize));
									currentPacket.addFragment(fragment);
								}
							}

						}
						else 
						{
							// The whole rest of the packet, including its 2-byte NAL header,
							// becomes one unit. Example: 1200 remaining bytes give the prefix 00
							// 00 04 B0.
							int clength = length-(pos+aggregatonPacketSize);
							if (clength > 0)
							{
								byte[] newHeader = new byte[4];
								newHeader[0] = (byte)(clength >> 24 & 0xFF);
								newHeader[1] = (byte)(clength >> 16 & 0xFF);
								newHeader[2] = (byte)(clength >> 8 & 0xFF);
								newHeader[3] = (byte)(clength & 0xFF);;

								PacketFragment fragment = new PacketFragment(newHeader, 0, newHeader.length);
								currentPacket.addFragment(fragment);

								fragment = new PacketFragment(buffer, offset+pos+aggregatonPacketSize, clength);
								currentPacket.addFragment(fragment);
							}
						}
					}
				}
			}

		}
		catch (Exception e)
		{
			// Parsing errors, such as an index past a short buffer, are logged and the packet is
			// dropped; state changed earlier in the call remains.
			WMSLoggerFactory.getLogger(CLASS).error(Base64.subSequence(1131 / 234, "")+streamName+Base64.subSequence(63 * 53, ""),e);
		}
	}

	@Override
	public void startup(RTPTrack track)
	{
		// Starts in resync mode when the track waits for the first end, so packets are dropped
		// until a new frame begins.
		waitForResync = track.isWaitForFirstEnd();
		
		rtcpEventHandler.setTimecodeProvider(this);
        rtcpHandler.addEventListener(rtcpEventHandler);
        RTPStream rtpStream = track.getRTPStream();
		IMediaStream stream = rtpStream.getStream();
		if (stream != null)
		{
        	// Without a media stream, streamName keeps its initial value.
        	streamName = stream.getStreams().getAppInstance().getContextStr()+""+rtpStream.getStreamName();
		}
		
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
	}

	@Override
	public void shutdown(RTPTrack track)
	{
	}
	
	@Override
	public long getAdjTimecode(RTPTrack track)
	{
		// Returns -1 until a packet has been accepted and RTCP time sync is ready for its
		// timestamp.
		if (syncTimestamp != -1 && rtcpHandler.isTimeSyncReady(track, syncTimestamp))
			return rtcpHandler.convertTimeSyncTimecode(syncTimestamp, track.getTimescale());
		return -1;
	}
	
	// make sure that we have monotonically increasing timestamps for our packet
	// and set the packet delta to the actual time
	private RTPPacket heldPacket = null;
		
	@Override
	protected void sendPacket(RTPTrack track, RTPPacket rp, boolean synchronize)
	{
		// Start-code conversion runs on each frame as it arrives, before it is held.
		if (fixVideoStartCodes)
			rp.h265StartCodesToLengths();
		
		RTPPacket previousPacket = null;
		// Each frame is held until the next one arrives, so delivery lags by one frame. If the new
		// frame's timecode is lower, the held frame's timecode is lowered and the difference is
		// stored as its time offset. Example: with lastPacketTimecode 9000, held 12000 and new
		// 6000, the adjusted timecode is 7500 and the offset is converted 12000 minus converted
		// 7500.
		if (heldPacket != null)
		{
			previousPacket = heldPacket;
			
			long prevPacketTimecode = previousPacket.getTimecode();
			long curPacketTimecode = rp.getTimecode();
			
			if (curPacketTimecode < prevPacketTimecode)
			{

				long delta = 0;
				long adjTimecode = curPacketTimecode;
				// early packets we use curPacketTimecode
				if (lastPacketTimecode != -1)
				{
					// if we have a frame with a lower timestamp we average 
					// the last packets timecode with current frame timecode
					adjTimecode = (lastPacketTimecode+curPacketTimecode)/2;
				}
				
				int timescale = track.getTimescale();
				long convertSync = rtcpHandler.convertTimeSyncTimecode(adjTimecode, timescale);
				long convertPrevTimecode = rtcpHandler.convertTimeSyncTimecode(prevPacketTimecode, timescale);

				delta = convertPrevTimecode-convertSync;
				
				previousPacket.setTimecode(adjTimecode);
				previousPacket.setTimeoffset(delta);
			}
		}
		
		heldPacket = rp;
		
		if (previousPacket != null)
		{
			// Records the held frame's timecode after any adjustment; the next backwards frame
			// averages against it.
			lastPacketTimecode = previousPacket.getTimecode();
			super.sendPacket(track, previousPacket, synchronize);
		}
	}

}
