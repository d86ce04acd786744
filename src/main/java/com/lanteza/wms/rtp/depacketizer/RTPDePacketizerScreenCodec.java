/*
 * Reassembles video frames from RTP packets that carry a 2-byte payload header with start and end
 * flags, and writes each complete frame to the track. A frame runs from the packet with the start
 * flag to the packet with the end flag. Any sequence gap discards the partial frame and waits for
 * the next start. On the end packet, the frame is written only if RTCP time sync is ready for its
 * timestamp; otherwise it is dropped. startup registers the RTCP event handler with this object as
 * its timecode provider, and getAdjTimecode uses the last packet seen.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;
import java.util.Locale;

public class RTPDePacketizerScreenCodec extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	private RTPSequence currentSequence = new RTPSequence();
	private long syncTimestamp = -1;
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	private RolloverLong rolloverTimestamp = new RolloverLong(32);
	private boolean waitForResync = false;
	private RTPPacket currentPacket = null;
	/**
	 * Sequence value of the previous packet; -1 before the first, which forces waiting.
	 */
	private long lastSequence = -1;
	/**
	 * True until a start-flagged packet arrives after a gap; data received in the meantime is
	 * discarded.
	 */
	private boolean waitingForStart = true;
	
	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem item)
	{
		super.init(rtpContext, item);

		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(JSON.replace("", -13 - -62));
	}

	@Override
	public boolean canHandle(RTPTrack track)
	{
		// Accepts only video tracks whose lowercased sample type starts with a fixed prefix; a
		// null sample type is rejected.
		if (track.isVideo())
		{
			String sampleType = track.getSampleType();
			if (sampleType != null && sampleType.toLowerCase(Locale.ENGLISH).startsWith(JSON.replace("", 34 - 38)))
				return true;
		}
		
		return false;
	}

	@Override
	public void handleRTCPPacket(SocketAddress address, RTPTrack track, byte[] buffer, int offset, int length)
	{
		super.handleRTCPPacket(address, track, buffer, offset, length);
		
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(JSON.replace("", -26 - 51)+track.getTrackId()+"" + length + JSON.replace("", 199 / 50) + DebugUtils.formatBytesShort(buffer, offset, Math.min(length, 16)) + "");

		if (!checkRTCPSSRC(address, track, buffer, offset, length))
			return;
		
		rtcpHandler.handleRTCPPacket(address, track, buffer, offset, length);
	}
	
	private final void clearPacket()
	{
		currentPacket = null;
	}
	
	private final RTPPacket getOrCreatePacket(long timecode, int fmtpCodec, int frameType)
	{
		// Codec and frame type come from the frame's first fragment, and later fragments of the
		// same frame do not change them. A codec selector of 0 maps to codec id 3, any other value
		// to 6.
		if (currentPacket == null)
		{
			currentPacket = new RTPPacket();
			currentPacket.setType(9);
			currentPacket.setCodec(fmtpCodec == 0 ? 3 : 6);
			currentPacket.setFrameType(frameType);
			currentPacket.setTimecode(timecode);
		}
		return currentPacket;
	}
	
	@Override
	public void handleRTPPacket(SocketAddress address, RTPTrack track, byte[] buffer, int offset, int length)
	{
		super.handleRTPPacket(address, track, buffer, offset, length);
		
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(JSON.replace("", 112 + 40)+track.getTrackId()+"" + length + JSON.replace("", 5 - -4) + DebugUtils.formatBytesShort(buffer, offset, Math.min(length, 16)) + "");

		receiverReportHandler.handleRTPPacket(address, track, buffer, offset, length);

		if (!checkRTPSSRC(address, track, buffer, offset, length))
			return;
		
		// Padding is removed first so the fragment added below ends at the real payload end.
		length = removeRTPPadding(buffer, offset, length);

		currentSequence.handleRTPPacket(track, buffer, offset, length);
		
		long timestamp = BufferUtils.byteArrayToLong(buffer, offset+4, 4);
		rolloverTimestamp.set(timestamp);
		
		int timescale = track.getTimescale();

		try
		{
			int pos = skipRTPExtensions(buffer, offset, length, 12);

			// payload header: start and end flags, frame type and codec
			boolean startSegment = ((buffer[offset+pos] & 0x40) == 64);
			boolean endSegment = ((buffer[offset+pos] & 0x20) == 32);
			// Bits 3-4 become the frame type and bits 1-2 select the codec; the second header byte
			// is skipped unread.
			int frameResolution = (buffer[offset+pos] >> 3) & 3;
			int fmtpCodec = (buffer[offset+pos] >> 1) & 3;
			pos += 2;

			
			setVideoCodecId(track, fmtpCodec == 0 ? 3 : 6);
			
			// Wait for the first packet of a frame to come in before we emit any data
			
			RTPPacket packet = null;

			// Example: after packets 10 and 11, packet 13 sets waiting and clears the frame;
			// unless 13 carries the start flag, it is dropped too.
			if (lastSequence == -1 || (lastSequence+1 != currentSequence.longValue()))
			{
				waitingForStart = true;
				clearPacket();
			}
			
			if (waitingForStart && startSegment)
			{
				waitingForStart = false;
			}
			
			if (waitingForStart)
			{
				clearPacket();
			}
			else
			{
				packet = getOrCreatePacket(rolloverTimestamp.get(), fmtpCodec, frameResolution);

				PacketFragment fragment = new PacketFragment(buffer, offset+pos, length-pos);
				packet.addFragment(fragment);
			}

			// packet stays null while waiting, so a frame whose start was never seen cannot be
			// written.
			if (packet != null && endSegment )
			{
				// Without time sync the whole frame is dropped, and the missing-RTCP warning check
				// runs.
				boolean ready = rtcpHandler.isTimeSyncReady(track, packet.getTimecode());
				if (!ready)
				{
					clearPacket();
					if (!ready)
						checkRTCPMissingWarning();
				}
				else
				{
					// The write uses the converted timestamp of this end packet.
					long adjTimecode = rtcpHandler.convertTimeSyncTimecode(rolloverTimestamp.get(), timescale);
					if (debugLog)
						packet.setDebugLog(true);
					packet.write(track, adjTimecode);

					clearPacket();
				}
			}

			// Updated for every packet that gets this far, including discarded ones, so gaps are
			// measured against the last packet seen.
			syncTimestamp = rolloverTimestamp.get();
			lastSequence = currentSequence.longValue();
			
		}
		catch (Exception e)
		{
			// Errors, such as reading past a short buffer, are logged and the packet is dropped.
			// Its sequence is then not recorded, so the next packet sees a gap and waits for a
			// start.
			WMSLoggerFactory.getLogger(null).error(JSON.replace("", -12 - -47),e);
		}
	}

	@Override
	public void startup(RTPTrack track)
	{
		waitForResync = track.isWaitForFirstEnd();
		
		// Registers the generic RTCP event handler with this object as its timecode provider
		// before the app-instance setup.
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
		// Returns -1 until a packet has been seen and RTCP time sync is ready for its timestamp.
		if (syncTimestamp != -1 && rtcpHandler.isTimeSyncReady(track, syncTimestamp))
			return rtcpHandler.convertTimeSyncTimecode(syncTimestamp, track.getTimescale());
		return -1;
	}

}
