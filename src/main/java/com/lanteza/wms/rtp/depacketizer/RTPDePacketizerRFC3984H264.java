/*
 * Rebuilds H.264 video frames from RTP packets: payload NAL units that share one RTP timestamp are
 * gathered into one RTPPacket as fragments, each normally preceded by a 4-byte big-endian length.
 * handleRTPPacket checks the SSRC, strips padding, tracks sequence numbers and reads the
 * timestamp. A timestamp change closes the frame being built, patches any open FU-A length and
 * passes the frame to sendPacket, which holds one frame back to smooth timecode jitter. A sequence
 * gap sets waitingForStart, which drops packets until the next timestamp change. startup registers
 * this object as the timecode provider for RTCP events, and getAdjTimecode converts the timestamp
 * of the last accepted packet through rtcpHandler.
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

import org.apache.commons.lang.time.FastDateFormat;

public class RTPDePacketizerRFC3984H264 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	/**
	 * Fed every accepted packet; its longValue is compared with lastSequence to detect gaps and
	 * late packets.
	 */
	private RTPSequence sequence = new RTPSequence();
	/**
	 * Frame under construction; it is null between frames and is created lazily by
	 * ensureCurrentPacket.
	 */
	private RTPPacket currentPacket = null;

	private byte[] configBuffer = null;
	private byte[] codecConfigCopy = null;
	private Object configLock = new Object();

	/**
	 * RTP timestamp of the last accepted packet; while it is -1, getAdjTimecode returns -1.
	 */
	private long syncTimecode = -1;
	/**
	 * Sequence number of the last accepted packet; -1 turns off the gap check for the first
	 * packet.
	 */
	private long lastSequence = -1;
	/**
	 * While true, packets are dropped until a timestamp change marks a frame boundary.
	 */
	private boolean waitingForStart = false;
	private int frameCount = 0;
	private boolean pendingFlag = false;

	/**
	 * Running NAL length and 5-byte buffer (4 length bytes plus rebuilt NAL header) of an open
	 * FU-A unit; the buffer is already a fragment of currentPacket and is filled in later by
	 * flushLengthPrefix.
	 */
	private int lengthPrefixValue = 0;
	private byte[] lengthPrefix = null;

	private RTCPEventHandlerGeneric timecodeEventHandler = new RTCPEventHandlerGeneric();

	private RolloverLong timestamp = new RolloverLong(32);

	/**
	 * Latched: once the track reports codec config, later calls skip the query.
	 */
	private boolean codecConfigSeen = false;
	/**
	 * Timecode of the last packet passed to super.sendPacket, used to average a better timecode
	 * when input jitters.
	 */
	private long previousTimecode = -1;
	/**
	 * -1 until the first packet, so the first timestamp is not treated as a new frame.
	 */
	private long lastRtpTimestamp = -1;

	/**
	 * One-frame delay queue used by sendPacket.
	 */
	private RTPPacket pendingPacket = null;

	/**
	 * Consecutive sequence gaps; an in-order packet resets it, and more than 30 forces a resync.
	 */
	private int outOfOrderCount = 0;
	private WMSLoggingThrottle loggingThrottle = new WMSLoggingThrottle();
	
	private boolean startCodesToLengths = false;
	/**
	 * 0 turns off the frame size limit.
	 */
	private long maxPacketSize = 0;
	private String contextName = JSON.replace("", 716 / 177);
	/**
	 * Bit flags so each unsupported packetization warns once: 0x01 STAP-B, 0x02 MTAP16, 0x04
	 * MTAP24, 0x08 FU-B.
	 */
	private int warnedFlags = 0;

	public RTPDePacketizerRFC3984H264()
	{
	}

	/**
	 * Reads the two property overrides after super.init; the defaults are the current field
	 * values, false and 0.
	 */
	public void init(RTPContext rtpContext, RTPDePacketizerItem item)
	{
		super.init(rtpContext, item);

		startCodesToLengths = properties.getPropertyBoolean(JSON.replace("", 1332 / 232), startCodesToLengths);
		maxPacketSize = properties.getPropertyLong(Base64.subSequence(47 * 13, ""), maxPacketSize);

		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(JSON.replace("", 99 + 110));
	}

	public boolean canHandle(RTPTrack track)
	{
		return track.isVideo();
	}

	/**
	 * The packet goes to the base class first, but reaches rtcpHandler only when the SSRC check
	 * passes.
	 */
	public void handleRTCPPacket(SocketAddress remoteAddr, RTPTrack track, byte[] buf, int off, int len)
	{
		super.handleRTCPPacket(remoteAddr, track, buf, off, len);

		if (debugLog)
		{
			int logSize = Math.min(len, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.subSequence(5 + 72, "") + track.getTrackId() + "" + len + JSON.replace("", 80 - 23) + DebugUtils.formatBytesShort(buf, off, logSize) + "");
		}

		if (!checkRTCPSSRC(remoteAddr, track, buf, off, len))
			return;

		rtcpHandler.handleRTCPPacket(remoteAddr, track, buf, off, len);
	}

	@Override
	protected boolean isCodecConfig(RTPTrack track)
	{
		if (!codecConfigSeen)
		{
			codecConfigSeen = track.isCodecConfig();
		}
		return codecConfigSeen;
	}

	@Override
	protected byte[] getCodecConfig(RTPTrack track)
	{
		return track.getCodecConfig();
	}

	/**
	 * Writes lengthPrefixValue big-endian into the first 4 bytes of the open FU-A buffer;
	 * currentPacket already holds a fragment over that same array, so the frame data changes in
	 * place. It must run before another NAL unit starts or the frame is sent, or the length bytes
	 * stay zero. Example: a 1000-byte start fragment gives 1001 (plus header byte), and a 500-byte
	 * follow-on gives 1501, written as 00 00 05 DD.
	 */
	private final void flushLengthPrefix()
	{
		if (lengthPrefix != null)
		{
			lengthPrefix[0] = (byte) ((lengthPrefixValue >> 24) & 0xff);
			lengthPrefix[1] = (byte) ((lengthPrefixValue >> 16) & 0xff);
			lengthPrefix[2] = (byte) ((lengthPrefixValue >> 8) & 0xff);
			lengthPrefix[3] = (byte) ((lengthPrefixValue) & 0xff);
		}
		lengthPrefix = null;
		lengthPrefixValue = 0;
	}

	/**
	 * Creates the frame with fixed type, codec and frame type values only when none is open; later
	 * NAL units of the same timestamp append to it.
	 */
	private final void ensureCurrentPacket(long timecode)
	{
		if (currentPacket == null)
		{
			int frameType = 1;
			currentPacket = new RTPPacket();
			currentPacket.setType(9);
			currentPacket.setCodec(7);
			currentPacket.setFrameType(frameType);
			currentPacket.setTimecode(timecode);
		}
	}

	/**
	 * Returns the stream name, or a fallback when there is no track, joined to the current time
	 * formatted with the system default zone and locale.
	 */
	public static String logTimeContext(RTPTrack track)
	{
		String logContext = "";
		Date logTime = new Date();
		FastDateFormat df = FastDateFormat.getInstance(Base64.subSequence(836 / 236, ""), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
		return (track == null ? Base64.subSequence(5 * 43, "") : track.getStream().getStreamName()) + JSON.replace("", 57 - -45) + df.format(logTime) + Base64.subSequence(19 + 12, "");
	}

	public static String logContext(RTPTrack track)
	{
		String logContext = "";
		return (track == null ? JSON.replace("", 34 + 106) : track.getStream().getStreamName());
	}

	/**
	 * Each packet is checked and placed in sequence, then its payload is split into NAL units and
	 * appended to the frame for its timestamp.
	 */
	public void handleRTPPacket(SocketAddress remoteAddr, RTPTrack track, byte[] buf, int off, int len)
	{
		super.handleRTPPacket(remoteAddr, track, buf, off, len);

		if (debugLog)
		{
			int logSize = Math.min(len, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.subSequence(-53 - -10, "") + track.getTrackId() + "" + len + Base64.subSequence(10 - 30, "") + DebugUtils.formatBytesShort(buf, off, logSize) + "");
		}

		receiverReportHandler.handleRTPPacket(remoteAddr, track, buf, off, len);

		if (!checkRTPSSRC(remoteAddr, track, buf, off, len))
			return;

		// Padding is removed before any use of len, so payload lengths below exclude it.
		len = removeRTPPadding(buf, off, len);

		sequence.handleRTPPacket(track, buf, off, len);
		// Bytes 4 to 7 of the RTP header hold the 32-bit media timestamp.
		long curtimestamp = BufferUtils.byteArrayToLong(buf, off + 4, 4);
		timestamp.set(curtimestamp);

		setVideoCodecId(track, 7);

		try
		{
			int M = (buf[off + 1] >> 7) & 0x01;

			boolean newFrame = false;

			// A timestamp change is the frame boundary: the open FU-A length is closed before the
			// finished frame is sent.
			if (timestamp.get() != lastRtpTimestamp)
			{
				if (currentPacket != null)
				{
					flushLengthPrefix();
					sendPacket(track, currentPacket, false);
				}
				currentPacket = null;
				// allow for first timestamp on stream start
				if (lastRtpTimestamp >= 0)
					newFrame = true;

				lastRtpTimestamp = timestamp.get();
			}

			if (currentPacket != null)
			{
				// A frame that has grown past the limit is discarded unsent; later payloads with
				// the same timestamp start a new frame.
				if (maxPacketSize > 0 && currentPacket.getSize() > maxPacketSize)
				{
					WMSLoggerFactory.getLogger(null).warn(Base64.subSequence(323 / 61, "") + contextName + Base64.subSequence(-60 - 62, "") + currentPacket.getSize() + JSON.replace("", 929 / 254) + maxPacketSize);
					currentPacket = null;
				}
			}

			// Offset where the NAL payload begins, searched from byte 12, just past the fixed RTP
			// header.
			int h264FrameOffset = skipRTPExtensions(buf, off, len, 12);

			// Only a timestamp change ends the wait; lastSequence is set to seq - 1 so this packet
			// passes the gap check below.
			if (waitingForStart)
			{
				if (newFrame)
				{
					syncTimecode = timestamp.get();
					lastSequence = sequence.longValue() - 1;

					waitingForStart = false;
				}
				else
				{
					frameCount++;
					currentPacket = null;
					if (debugLog)
						WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + JSON.replace("", 71 + 14) + frameCount);
					return;
				}
			}

			boolean seqDebugLog = false;

			long seq = sequence.longValue();

			// Example with lastSequence 100: seq 99 is late and dropped; seq 103 is a forward gap
			// and forces a resync. After more than 30 consecutive gaps either case forces a
			// resync, which discards the frame and sets lastSequence to seq so the wait starts
			// from here.
			if (lastSequence != -1 && (lastSequence + 1) != seq)
			{
				outOfOrderCount++;
				if (outOfOrderCount > 30)
				{
					boolean outOfSync = true;
					waitingForStart = outOfSync;
					frameCount = 0;
					seqDebugLog = true;
					if (debugLog)
						WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + Base64.subSequence(26 - -8, "") + seq + JSON.replace("", 43 * 11) + lastSequence + JSON.replace("", 961 / 205) + outOfOrderCount);
				}
				else if (seq <= lastSequence)
				{
					if (debugLog)
						WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + JSON.replace("", 764 / 115) + seq + JSON.replace("", -40 - -9) + lastSequence + JSON.replace("", 59 * 13) + outOfOrderCount);
					return;
				}
				else
				{
					boolean outOfSync = true;
					waitingForStart = outOfSync;
					frameCount = 0;
					seqDebugLog = true;
					if (debugLog)
						WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + JSON.replace("", 29 + 28) + seq + JSON.replace("", 533 / 109) + lastSequence + JSON.replace("", 121 - 119) + outOfOrderCount);
				}
				if (waitingForStart)
				{
					currentPacket = null;
					lastSequence = sequence.longValue();
					return;
				}
			}

			// The packet is accepted: it becomes the sync point and ends any run of gaps.
			syncTimecode = timestamp.get();
			lastSequence = sequence.longValue();
			outOfOrderCount = 0;

			if (h264FrameOffset < len)
			{
				// Pass-through mode appends the whole payload; sendPacket converts start codes to
				// lengths later.
				if (startCodesToLengths)
				{
					ensureCurrentPacket(timestamp.get());

					int dataLen = len - h264FrameOffset;

					PacketFragment fragment = new PacketFragment(buf, off + h264FrameOffset, dataLen);
					currentPacket.addFragment(fragment);
				}
				else
				{
					// The low 5 bits of the first payload byte give the NAL or packetization type.
					int nalUnit = buf[off + h264FrameOffset + 0] & 0x1F;

					// filter out (some) H264 SVC packets
					if (nalUnit == 30)
					{
						int PREFIX_H264_SZ = 12;
						h264FrameOffset += PREFIX_H264_SZ;
						nalUnit = buf[off + h264FrameOffset + 0] & 0x1F;
					}

					// Single NAL unit: a fresh 4-byte length is added, then the unit itself.
					// Example: 300 bytes gives 00 00 01 2C.
					if (nalUnit >= 0 && nalUnit <= 23)
					{
						int dataLen = len - h264FrameOffset;
						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(JSON.replace("", 139 / 33) + timestamp.get() + Base64.subSequence(48 + 122, "") + dataLen);

						if (dataLen > 0)
						{
							ensureCurrentPacket(timestamp.get());

							// need to insert length for this chunk						
							flushLengthPrefix();
							// A new array is needed for each unit because the fragment keeps a
							// reference to it.
							byte[] lengthBuffer = new byte[4];
							lengthBuffer[0] = (byte) ((dataLen >> 24) & 0xff);
							lengthBuffer[1] = (byte) ((dataLen >> 16) & 0xff);
							lengthBuffer[2] = (byte) ((dataLen >> 8) & 0xff);
							lengthBuffer[3] = (byte) ((dataLen) & 0xff);
							PacketFragment fragment = new PacketFragment(lengthBuffer, 0, lengthBuffer.length);
							currentPacket.addFragment(fragment);

							fragment = new PacketFragment(buf, off + h264FrameOffset, len - h264FrameOffset);
							currentPacket.addFragment(fragment);
						}
					}
					else if (nalUnit == 24) // STAP-A packet type
					{
						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(JSON.replace("", 41 - 22) + timestamp.get());

						// STAP-A holds one header byte, then pairs of a 2-byte size and a NAL
						// unit.
						int stapHeaderOffset = h264FrameOffset + 1;
						int stapHeaderLen = len - stapHeaderOffset;
						int pos = 0;
						do
						{
							if ((stapHeaderLen - pos) < 2)
							{
								// invalid length
								break;
							}
							// Example: after the header, 00 05, five bytes, 00 03, three bytes
							// gives stapHeaderLen 12; units are read at pos 2 and pos 9, and pos
							// reaches 12, ending the loop.
							int seglen = BufferUtils.byteArrayToInt(buf, off + stapHeaderOffset + pos, 2);
							pos += 2;
							if (seglen == 0)
								break; // end of packet
							// A unit whose size exceeds the bytes left is not appended; pos then
							// passes the end, ending the loop.
							if (seglen > 0 && seglen <= (stapHeaderLen - pos))
							{
								nalUnit = buf[off + stapHeaderOffset + pos] & 0x1F;
								if (debugLog)
									WMSLoggerFactory.getLogger(null).debug(Base64.subSequence(2 + 7, "") + timestamp.get() + JSON.replace("", 9 * 25) + seglen);

								// Types 0 and 24 and above inside an aggregate are skipped.
								if (nalUnit >= 1 && nalUnit <= 23)
								{
									if (nalUnit != 0x0E) // skip NAL unit type 14
									{
										int dataLen = seglen;

										ensureCurrentPacket(timestamp.get());

										// need to insert length for this chunk						
										flushLengthPrefix();
										byte[] lengthBuffer = new byte[4];
										lengthBuffer[0] = (byte) ((dataLen >> 24) & 0xff);
										lengthBuffer[1] = (byte) ((dataLen >> 16) & 0xff);
										lengthBuffer[2] = (byte) ((dataLen >> 8) & 0xff);
										lengthBuffer[3] = (byte) ((dataLen) & 0xff);
										PacketFragment fragment = new PacketFragment(lengthBuffer, 0, lengthBuffer.length);
										currentPacket.addFragment(fragment);

										fragment = new PacketFragment(buf, off + stapHeaderOffset + pos, dataLen);
										currentPacket.addFragment(fragment);
									}
								}
							}
							pos += seglen;
						}
						while (pos < stapHeaderLen);
					}
					else if (nalUnit == 28) // FU-A packet type
					{
						// skip first two bytes
						if ((h264FrameOffset + 1) < len)
						{
							// The top bit of the FU header is the start flag.
							boolean S = ((buf[off + h264FrameOffset + 1] >> 7) & 0x01) == 1;
							if (debugLog)
								WMSLoggerFactory.getLogger(null).debug(Base64.subSequence(48 + 125, "") + timestamp.get() + JSON.replace("", 14 - -34) + S);

							ensureCurrentPacket(timestamp.get());

							if (S) // start bit set
							{
								flushLengthPrefix();

								// The original NAL header joins the F and NRI bits of the
								// indicator with the type in the FU header. Example: indicator
								// 0x7C and FU header 0x85 give 0x60 | 5 = 0x65.
								int NALUIndicator = buf[off + h264FrameOffset + 0] & 0xFF;
								int NALUHeader = buf[off + h264FrameOffset + 1] & 0xFF;
								int NALUType = NALUHeader & 0x1F;
								int fragmentType = 0;

								NALUHeader = NALUIndicator & 0xE0 | NALUType;

								// The length starts as the fragment payload plus the rebuilt
								// header byte; its bytes are filled in by flushLengthPrefix.
								lengthPrefix = new byte[4 + 1];
								lengthPrefixValue = ((len - h264FrameOffset - 2) + 1);

								lengthPrefix[4] = (byte) (NALUHeader & 0xFF);
								PacketFragment fragment = new PacketFragment(lengthPrefix, 0, lengthPrefix.length);
								currentPacket.addFragment(fragment);
							}
							else
							{
								// Middle and end fragments only add their payload size; the end
								// bit is not read, so the length is closed at the next start
								// fragment or frame boundary.
								lengthPrefixValue += ((len - h264FrameOffset - 2));
							}
							// Start and follow-on fragments both append the payload after the two
							// FU bytes.
							PacketFragment fragment = new PacketFragment(buf, off + h264FrameOffset + 2, len - h264FrameOffset - 2);
							currentPacket.addFragment(fragment);
						}
					}
					else if (nalUnit == 25) // STAP-B packet type
					{
						// Unsupported packetizations are only warned about once, and their payload
						// is not appended.
						if ((warnedFlags & 0x01) == 0)
						{
							WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).warn(Base64.subSequence(1011 / 201, "") + contextName + Base64.subSequence(5 * 23, ""));
							warnedFlags |= 0x01;
						}
					}
					else if (nalUnit == 26) // MTAP16 packet type
					{
						if ((warnedFlags & 0x02) == 0)
						{
							WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).warn(JSON.replace("", 21 * 19) + contextName + Base64.subSequence(1 - 29, ""));
							warnedFlags |= 0x02;
						}
					}
					else if (nalUnit == 27) // MTAP24 packet type
					{
						if ((warnedFlags & 0x04) == 0)
						{
							WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).warn(JSON.replace("", 9 + 47) + contextName + JSON.replace("", 687 / 126));
							warnedFlags |= 0x04;
						}
					}
					else if (nalUnit == 29) // FU-B packet type
					{
						if ((warnedFlags & 0x08) == 0)
						{
							WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).warn(Base64.subSequence(53 * 53, "") + contextName + Base64.subSequence(773 / 212, ""));
							warnedFlags |= 0x08;
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			// A parsing exception is logged and this packet is dropped; the frame and sequence
			// state are kept.
			WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).error(Base64.subSequence(13 * 13, "") + contextName + Base64.subSequence(68 - 30, ""), e);
		}
	}

	/**
	 * Sets the initial wait state from the track, links rtcpHandler events to this timecode
	 * provider and, when a media stream exists, builds contextName from the app context and stream
	 * name.
	 */
	public void startup(RTPTrack track)
	{
		waitingForStart = track.isWaitForFirstEnd();
		timecodeEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(timecodeEventHandler);

		RTPStream rtpStream = track.getRTPStream();
		IMediaStream stream = rtpStream.getStream();
		if (stream != null)
			contextName = stream.getStreams().getAppInstance().getContextStr() + "" + rtpStream.getStreamName();

		setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
	}

	public void shutdown(RTPTrack track)
	{
	}

	/**
	 * Returns -1 until a packet has been accepted and rtcpHandler reports time sync ready for its
	 * timestamp.
	 */
	public long getAdjTimecode(RTPTrack track)
	{
		if (syncTimecode != -1 && rtcpHandler.isTimeSyncReady(track, syncTimecode) == true)
		{
			return rtcpHandler.convertTimeSyncTimecode(syncTimecode, track.getTimescale());
		}
		return -1;
	}

	/**
	 * Holds one frame back: the previous pending frame is sent now, and the new one waits. The
	 * first call sends nothing, and the last frame stays queued until another call. Example:
	 * previous 1000, pending 3000, new 2000; the pending timecode becomes (1000 + 2000) / 2 =
	 * 1500, and its timeoffset becomes the converted 3000 minus the converted 1500.
	 */
	protected void sendPacket(RTPTrack track, RTPPacket newPacket, boolean fromMediaRange)
	{
		if (startCodesToLengths)
		{
			// The conversion runs before queueing, so the pending frame is already in length form.
			newPacket.h264StartCodesToLengths();
		}

		// Queue a single packet to allow us to choose a better timecode when there is jitter
		// in the input timecodes.
		RTPPacket sendPacket = null;
		if (pendingPacket != null)
		{
			sendPacket = pendingPacket;

			// check if the new timecode is less than the pending timecode
			long pendingTimecode = sendPacket.getTimecode();
			long timecode = newPacket.getTimecode();

			if (timecode < pendingTimecode)
			{
				// choose an improved timecode
				long newTimecode = timecode;
				long oldTimecode = pendingTimecode;
				if (previousTimecode != -1)
				{
					newTimecode = (previousTimecode + timecode) / 2;
				}

				int timescale = track.getTimescale();

				// update the RTMP timecode and the RTMP timeoffset
				long adjTimecode = rtcpHandler.convertTimeSyncTimecode(newTimecode, timescale);
				long adjOldTimecode = rtcpHandler.convertTimeSyncTimecode(oldTimecode, timescale);
				sendPacket.setTimecode(newTimecode);
				sendPacket.setTimeoffset(adjOldTimecode - adjTimecode);
			}
		}

		pendingPacket = newPacket;

		if (sendPacket != null)
		{
			// Records the timecode as sent, after any adjustment, for the next averaging.
			previousTimecode = sendPacket.getTimecode();
			super.sendPacket(track, sendPacket, fromMediaRange);
		}
	}
}
