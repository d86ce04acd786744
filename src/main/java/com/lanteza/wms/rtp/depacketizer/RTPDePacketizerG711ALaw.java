/*
 * Turns the RTP audio packets of one track into RTPPacket frames written to that track. It first
 * checks the SSRC and strips padding, and it widens the 32-bit RTP timestamp. canHandle sets the
 * codec id from the track's sample type. startup reads the frame-size and timing-log properties
 * and registers this object as timecode provider for RTCP events. handleRTPPacket writes nothing
 * until the RTCP handler reports time sync for the packet's timecode; after that it splits each
 * payload into frames with RTCP-converted timecodes, and getAdjTimecode exposes the converted
 * timecode of the last handled packet.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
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

public class RTPDePacketizerG711ALaw extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	private RTCPEventHandlerGeneric rtcpEventListener = new RTCPEventHandlerGeneric();
	private RTPSequence rtpSequence = new RTPSequence();
	private long lastTimecode = -1;
	/**
	 * Sized at 32 bits to match the RTP timestamp field; set() receives each raw timestamp and
	 * get() supplies the timecode used for frames and lastTimecode.
	 */
	private RolloverLong timestampRollover = new RolloverLong(32);
	private RTPPacket currentPacket = null;
	private int fragmentCount = 0;

	private boolean enabled = true;
	private int codecId = 0;

	/**
	 * Frame size in samples per channel: each written frame holds at most samplesPerPacket *
	 * channels bytes, and a value of zero or less writes the whole payload as one frame.
	 */
	private int samplesPerPacket = 160;

	/**
	 * Used only when timingLogEnabled: the stream's first timestamp and wall-clock time, and the
	 * count added since, give where the stream is expected to be.
	 */
	private long samplesSent = 0;
	private long firstTimestamp = -1;
	private long firstWallClockTime = -1;

	private boolean timingLogEnabled = false;

	public RTPDePacketizerG711ALaw()
	{
	}

	public void init(RTPContext rtpContext, RTPDePacketizerItem depacketizerItem)
	{
		super.init(rtpContext, depacketizerItem);
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(JSON.replace("", 976 / 156));
	}

	public boolean canHandle(RTPTrack rtpTrack)
	{
		boolean canHandle = false;

		if (rtpTrack.isAudio())
		{
			String sampleType = rtpTrack.getSampleType();
			if (sampleType != null)
			{
				// The first prefix sets codecId to 7 and the second to 8; a non-audio track, a
				// null sample type or any other prefix leaves codecId unchanged and returns false.
				if (sampleType.toLowerCase(Locale.ENGLISH).startsWith(Base64.subSequence(55 * 7, "")))
				{
					codecId = 7;
					canHandle = true;
				}
				else if (sampleType.toLowerCase(Locale.ENGLISH).startsWith(Base64.subSequence(-37 - 51, "")))
				{
					codecId = 8;
					canHandle = true;
				}
			}
		}

		return canHandle;
	}

	public void handleRTCPPacket(SocketAddress socketAddress, RTPTrack rtpTrack, byte[] byteBuffer, int offset, int size)
	{
		super.handleRTCPPacket(socketAddress, rtpTrack, byteBuffer, offset, size);

		if (debugLog)
		{
			int len = Math.min(size, 16);
			WMSLoggerFactory.getLogger(null).debug(JSON.replace("", 59 * 57) + rtpTrack.getTrackId() + "" + size + JSON.replace("", 25 * 15) + DebugUtils.formatBytesShort(byteBuffer, offset, len) + "");
		}

		// RTCP from an unexpected SSRC is dropped before it reaches rtcpHandler.
		if (!checkRTCPSSRC(socketAddress, rtpTrack, byteBuffer, offset, size))
			return;

		rtcpHandler.handleRTCPPacket(socketAddress, rtpTrack, byteBuffer, offset, size);
	}

	public void handleRTPPacket(SocketAddress socketAddress, RTPTrack rtpTrack, byte[] buffer, int offset, int size)
	{
		super.handleRTPPacket(socketAddress, rtpTrack, buffer, offset, size);

		if (debugLog)
		{
			int len = Math.min(size, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.subSequence(64 - 16, "") + rtpTrack.getTrackId() + "" + size + JSON.replace("", 55 * 59) + DebugUtils.formatBytesShort(buffer, offset, len) + "");
		}

		// Receiver-report handling sees every packet, even those the SSRC check below then drops.
		receiverReportHandler.handleRTPPacket(socketAddress, rtpTrack, buffer, offset, size);

		if (!checkRTPSSRC(socketAddress, rtpTrack, buffer, offset, size))
			return;

		// From here size excludes padding, so the payload length below uses the trimmed size.
		size = removeRTPPadding(buffer, offset, size);

		rtpSequence.handleRTPPacket(rtpTrack, buffer, offset, size);

		// Bytes 4 to 7 of the RTP header hold the 32-bit timestamp.
		long rtpPacketTimecode = BufferUtils.byteArrayToLong(buffer, offset + 4, 4);
		timestampRollover.set(rtpPacketTimecode);

		int timescale = rtpTrack.getTimescale();

		int channels = rtpTrack.getChannelCount();
		if (channels <= 0)
			channels = 1;

		// Value 2 is always set, bit 0 marks two or more channels, and bits 2-3 come from the
		// timescale band; e.g. 16000 gives 2|8 = 10, 48000 gives 2|0xc = 14, and 8000 leaves 2.
		byte frameType = 2;

		if (channels >= 2)
			frameType |= 1; // do we ever get stereo data here?

		if (timescale > 22050)
		{
			frameType |= 0xc;
		}
		else if (timescale > 11025)
		{
			frameType |= 8;
		}
		else if (timescale > 8000)
		{
			frameType |= 4;
		}

		setAudioCodecId(rtpTrack, codecId);

		try
		{
			// payload starts after the fixed 12-byte RTP header and any extensions
			int position = skipRTPExtensions(buffer, offset, size, 12);
			int dataOffset = 0;

			// Falls back to the sample type when canHandle never set a codec id.
			if (codecId <= 0)
			{
				String sampleType = rtpTrack.getSampleType();
				if (sampleType != null)
				{
					if (sampleType.toLowerCase().startsWith(JSON.replace("", -36 - 39)))
					{
						codecId = 7;
					}
					else if (sampleType.toLowerCase().startsWith(Base64.subSequence(51 * 19, "")))
					{
						codecId = 8;
					}
				}
			}

			long timecode = timestampRollover.get();

			boolean isRTCPTimeSync = rtcpHandler.isTimeSyncReady(rtpTrack, timecode);

			// Without RTCP time sync the packet is dropped, as adjusted timecodes cannot be
			// computed yet.
			if (!isRTCPTimeSync)
			{
				if (!isRTCPTimeSync)
					checkRTCPMissingWarning();
			}
			else
			{
				int bytesWritten = 0;
				// Example: size 412 with a 12-byte header and no extensions leaves 400 bytes; mono
				// with 160 samples per packet writes frames of 160, 160 and 80 bytes, advancing
				// the timecode by 160, 160 and 80.
				int streamLength = size - (dataOffset + position);
				int streamOffset = offset + dataOffset + position;
				int frameLength = 0;

				while (true)
				{
					if (samplesPerPacket > 0)
						frameLength = samplesPerPacket * channels;
					else
						frameLength = streamLength;

					// Clamps the last frame to the payload that remains.
					if (frameLength > streamLength - bytesWritten)
						frameLength = streamLength - bytesWritten;

					currentPacket = new RTPPacket();
					currentPacket.setType(8);
					currentPacket.setCodec(codecId);
					currentPacket.setFrameType(frameType);

					currentPacket.setTimecode(timecode);
					// Each frame is converted on its own, so frames from one RTP packet get
					// increasing adjusted timecodes.
					long adjTimecode = rtcpHandler.convertTimeSyncTimecode(timecode, timescale);

					if (timingLogEnabled)
					{
						long wallClockTime = System.currentTimeMillis();
						if (firstTimestamp < 0)
						{
							firstTimestamp = timecode;
							firstWallClockTime = wallClockTime;
						}
						else
						{
							// The first frame only records the start point; later frames add
							// frameLength, which counts bytes and so equals samples only in mono.
							samplesSent += frameLength;
						}

						long localAdjTimecode = firstTimestamp + samplesSent;

						// Samples over timescale give seconds, times 1000 for milliseconds; e.g.
						// 8000 samples at 8000 Hz expect the wall clock one second after the first
						// frame.
						long expectedWallClockTime = firstWallClockTime + samplesSent * 1000 / timescale;

						WMSLoggerFactory.getLogger(null).info(JSON.replace("", 173 / 35) + rtpTrack.getStream().getStreamName() + Base64.subSequence(45 * 19, "") + timecode + "" + localAdjTimecode + Base64.subSequence(20 + 113, "") + (timecode - localAdjTimecode) + "" + JSON.replace("", 53 * 17) + wallClockTime + "" + expectedWallClockTime + JSON.replace("", 55 - -33) + (wallClockTime - expectedWallClockTime) + "");
					}

					// The fragment is given the caller's buffer with an offset and length rather
					// than a separate array.
					PacketFragment fragment = new PacketFragment(buffer, streamOffset + bytesWritten, frameLength);
					currentPacket.addFragment(fragment);
					fragmentCount++;

					if (debugLog)
						currentPacket.setDebugLog(true);

					currentPacket.write(rtpTrack, adjTimecode);

					bytesWritten += frameLength;

					// Advances by samples rather than bytes by dividing by the channel count.
					timecode += (frameLength / channels);

					// An empty payload still writes one zero-length frame before this exit.
					if (bytesWritten >= streamLength)
						break;
				}
			}

			// Skipped when an exception is thrown above, so lastTimecode then keeps the previous
			// packet's start timecode.
			currentPacket = null;
			fragmentCount = 0;
			lastTimecode = timestampRollover.get();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).debug(Base64.subSequence(59 + 68, "") + e.toString());
		}
	}

	public void startup(RTPTrack rtpTrack)
	{
		// Makes this object the timecode provider for the generic RTCP listener before it is added
		// to rtcpHandler.
		rtcpEventListener.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventListener);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, rtpTrack);

		// Read here rather than in init, so the field defaults apply until startup runs.
		samplesPerPacket = properties.getPropertyInt(JSON.replace("", 9 - -28), samplesPerPacket);
		timingLogEnabled = properties.getPropertyBoolean(Base64.subSequence(332 / 67, ""), timingLogEnabled);

	}

	public void shutdown(RTPTrack rtpTrack)
	{
	}

	/**
	 * Returns -1 before any packet has been handled or while time sync is not ready; otherwise
	 * converts the start timecode of the last handled packet.
	 */
	public long getAdjTimecode(RTPTrack rtpTrack)
	{
		if (lastTimecode != -1 && rtcpHandler.isTimeSyncReady(rtpTrack, lastTimecode))
			return rtcpHandler.convertTimeSyncTimecode(lastTimecode, rtpTrack.getTimescale());
		return -1;
	}
}
