/*
 * Converts FLV-style audio and video packets into an MPEG-2 transport stream and sends it over an
 * RTP track, with or without an RTP header. Each stream packet enters through handleAMFPacket. On
 * first use it reads tuning properties, and from then on it periodically emits PAT and PMT tables.
 * It also groups audio frames into PES packets and rewrites length-prefixed H.264/H.265 NAL units
 * into start-code form inside PES packets that carry PTS, DTS and PCR. All TS packets are written
 * into a shared block buffer: nextBlockPacket reserves each 188-byte slot at pptr, and sendBlock
 * or flushBlock pushes the block out. The codec fields set by extractStreamInfo decide the PMT
 * stream types and whether the PCR rides on audio or video.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.h265.H265CodecConfigInfo;
import com.lanteza.wms.media.h265.H265CodecConfigParts;
import com.lanteza.wms.media.h265.H265Utils;
import com.lanteza.wms.media.ts.TransportStreamUtils;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Every call mutates instance state (continuity counters, the open block, the audio queue, codec
 * configuration), and no locking is shown, so calls for one stream have to arrive one at a time.
 */
public class RTPPacketizerMPEGTS extends RTPPacketizerVideoBase implements IRTPPacketizer
{
	/**
	 * Default gap, in wall-clock milliseconds, between PAT/PMT pairs; it is compared against
	 * System.currentTimeMillis, not against media time.
	 */
	public static final int PATINTERVAL = 1000;
	public static final int PCRINTERVAL = 36;		//ms
	public static final int TS_PACKETLEN = 188;
	/**
	 * Space reserved at the front of each block for the RTP header when isRTPWrapped is set.
	 */
	public static final int TS_RTPHEADER = 12;
	public static final int TS_SYNCBYTE = 0x47;
	/**
	 * Default number of TS packets per block; with an RTP header a full block is 12 + 7 * 188 =
	 * 1328 bytes.
	 */
	public static final int TS_PACKETPERBLOCK = 7;
	public static final int TS_AUDIOGROUPCOUNT = 3;	// number of audio frames grouped into one PES packet

	/**
	 * Queue of audio frames waiting to be packed into one PES packet; the first frame's PTS
	 * becomes the PES PTS.
	 */
	class WaitingAAC
	{
		/**
		 * A firstMillis of -1 marks an empty queue; the next queued frame sets firstMillis and
		 * firstPTS together.
		 */
		long firstMillis = -1;
		long firstPTS = -1;
		long lastMillis = -1;
		long lastPTS = -1;
		int packetCount = 0;
		/**
		 * Sum of all fragment lengths, which becomes the PES payload size.
		 */
		int totalLength = 0;
		List<PacketFragment> fragments = new ArrayList<PacketFragment>();

		/**
		 * Runs after each group is sent. Putting firstMillis back to -1 is what makes the next
		 * frame overwrite firstPTS.
		 */
		public void clear()
		{
			firstMillis = -1;
			lastMillis = -1;
			packetCount = 0;
			totalLength = 0;
			fragments.clear();
		}
	};

	/**
	 * Looked up by name from the RTP stream on the first packet. Every TS packet goes to this
	 * track whatever rtpTrack is passed, and no media is written while it is null.
	 */
	protected RTPTrack transportTrack = null;

	// TransportStream state
	protected long lastPAT = -1;
	/**
	 * Milliseconds between PAT/PMT pairs, overridable by a stream property.
	 */
	protected int patInterval = PATINTERVAL;

	/**
	 * Passed into fillPMT, which builds the PMT.
	 */
	protected boolean disablePCRPID = false;

	/**
	 * The block being filled; null means no block is open, so the next nextBlockPacket allocates
	 * one.
	 */
	protected byte[] block = null;
	/**
	 * pcount is the number of TS packets used in the block, and pptr is the byte offset of the
	 * current TS packet within it.
	 */
	protected int pcount = 0;
	protected int pptr = 0;
	/**
	 * Default PIDs 256, 257 and 258, each overridable by a property.
	 */
	protected int videoPID = 256;
	/**
	 * PES stream id bytes written after the 00 00 01 start code.
	 */
	protected byte videoStreamID = (byte)0xe0;
	/**
	 * Stays -1 until extractStreamInfo sees video; while it is -1 the PCR is carried in the audio
	 * packets.
	 */
	protected int videoCodec = -1;

	protected int audioPID = 257;
	protected int dataPID = 258;
	protected byte audioStreamID = (byte)0xc0;
	protected int audioCodec = -1;
	protected int audioObjectType = -1;
	/**
	 * A value of -1 means no packet yet, so the first packet gets counter 1. Only the low four
	 * bits are written, so the counter wraps 15 to 0 on the wire.
	 */
	protected long videoCCounter = -1;
	protected long audioCCounter = -1;
	/**
	 * Shared by the PAT and the PMT and incremented once per pair.
	 */
	protected long patCCounter = 0;

	/**
	 * Taken from the last AAC sequence header. Raw AAC frames are dropped until it is set, and it
	 * is reused to build every ADTS header, with its size changed per frame.
	 */
	protected AACFrame aacFrame = null;

	/**
	 * The parts hold parameter sets that are inserted before keyframes lacking them; the info
	 * objects give the NAL length-prefix size.
	 */
	protected H264CodecConfigParts h264CodecConfigPart = null;
	protected H264CodecConfigInfo h264CodecConfigInfo = null;
	protected H265CodecConfigParts h265CodecConfigPart = null;
	protected H265CodecConfigInfo h265CodecConfigInfo = null;

	/**
	 * Media times in ms that feed computePCRTimecode; lastPCRTimecode records the last value it
	 * produced.
	 */
	protected long lastAudioTimecode = -1;
	protected long lastVideoTimecode = -1;
	protected long lastPCRTimecode = -1;

	/**
	 * Only the very first adaptation field on each elementary stream gets the 0x80 discontinuity
	 * flag; both are cleared after that packet.
	 */
	protected boolean isFirstAudioPacket = true;
	protected boolean isFirstVideoPacket = true;

	protected WaitingAAC waitingAAC = new WaitingAAC();

	/**
	 * Properties are read once, on the first handleAMFPacket call.
	 */
	protected boolean inited = false;

	/**
	 * How many ms the PCR lags behind the newest media timestamp.
	 */
	protected int pcrBufferTime = 750;
	/**
	 * When true, each handleAMFPacket call that wrote TS data sends its partial block at the end.
	 */
	protected boolean mpegtsFlushEveryPacket = false;
	protected int mpegtsPacketsPerBlock = TS_PACKETPERBLOCK;
	/**
	 * Number of audio frames collected before a PES packet is built.
	 */
	protected int mpegtsAudioGroupCount = TS_AUDIOGROUPCOUNT;
	/**
	 * When true, the PES length field is written as 0, and video frames are no longer split at the
	 * 16-bit length limit.
	 */
	protected boolean mpegtsAlwaysSendZeroPacketLen = false;

	/**
	 * AAC time is tracked in samples at this rate so it can be compared with incoming millisecond
	 * timecodes.
	 */
	protected int lastAACSampleRate = -1;
	protected long lastAACTimecode = -1;
	protected boolean debugAACTimecodes = false;
	protected boolean moreAccurateTimecodes = true;
	/**
	 * Stream-type overrides for the PMT; -1 means derive the type from the codec.
	 */
	protected int audioStreamType = -1;
	protected int videoStreamType = -1;
	protected int nalUnitLen = 4;

	private boolean debugLogEnabled = false;

	/**
	 * Log prefix cached by getLogPrefix once the transport track's stream names can be read.
	 */
	private String streamDescription = null;

	public RTPPacketizerMPEGTS()
	{
		// 33 is the static RTP payload type number for MPEG-2 transport streams.
		this.sdpTypeId = 33;
	}

	/**
	 * Reserves the next 188-byte slot. Inside an open block that is not full it advances pptr.
	 * Otherwise it sends the full block and allocates a fresh zero-filled one, leaving room for
	 * the RTP header when wrapped. Callers must write the TS packet at pptr right after this call.
	 */
	private final void nextBlockPacket(OutputStream outStream, RTPTrack track, long timecode)
	{
		if (this.block != null && this.pcount < this.mpegtsPacketsPerBlock)
		{
			this.pcount++;
			this.pptr += TS_PACKETLEN;
		}
		else
		{
			// A block that is replaced is always full here and is sent with no marker.
			if (this.block != null)
				sendBlock(outStream, track, false, timecode, false);
			// A fresh array means every byte starts at zero; the PCR writer relies on this for the
			// byte it skips.
			this.block = new byte[(this.isRTPWrapped ? TS_RTPHEADER : 0) + this.mpegtsPacketsPerBlock * TS_PACKETLEN];
			this.pcount = 1;
			this.pptr = (this.isRTPWrapped ? TS_RTPHEADER : 0);
		}
	}

	/**
	 * Sends whatever packets the open block holds and closes it, so the next nextBlockPacket
	 * starts a new block.
	 */
	private final void flushBlock(OutputStream outStream, RTPTrack track, boolean hasMarker, long timecode, boolean isVideo)
	{
		if (this.block != null)
			sendBlock(outStream, track, hasMarker, timecode, isVideo);
		this.block = null;
	}

	/**
	 * When wrapped, fills the RTP header and advances the sequence number once per block. It then
	 * sends only the used part: with 3 packets and a header, 12 + 3 * 188 = 576 bytes.
	 */
	private final void sendBlock(OutputStream outStream, RTPTrack track, boolean hasMarker, long timecode, boolean isVideo)
	{
		if (this.block != null)
		{
			if (this.isRTPWrapped)
			{
				long ssrc = track.getSSRC();
				// the RTP marker bit is taken from isVideo
				fillHeader(this.block, isVideo, this.sequence, timecode, ssrc, this.sdpTypeId);
				this.sequence++;
			}
			int len = (this.isRTPWrapped ? TS_RTPHEADER : 0) + (this.pcount * TS_PACKETLEN);
			track.sendRTPMessage(outStream, this.block, 0, len);
		}
	}

	/**
	 * Writes one PAT packet followed by one PMT packet into the block, both through
	 * transportTrack, and returns the byte count added to the caller's total.
	 */
	private final int writePATAndPMT(OutputStream outStream, IMediaStream stream, RTPTrack track, long timecode)
	{
		int totalLen = 0;

		nextBlockPacket(outStream, this.transportTrack, timecode);
		totalLen += TS_PACKETLEN;
		TransportStreamUtils.fillPAT(this.block, this.pptr, this.patCCounter);

		totalLen += TS_PACKETLEN;

		int videoStreamType = TransportStreamUtils.videoCodecToStreamType(this.videoCodec);
		int audioStreamType = TransportStreamUtils.audioCodecToStreamType(this.audioCodec, this.audioObjectType);

		// Stream types from properties, when set (non-negative), replace those derived from the
		// codec ids.
		if (this.audioStreamType >= 0)
			audioStreamType = this.audioStreamType;
		if (this.videoStreamType >= 0)
			videoStreamType = this.videoStreamType;

		if (this.debugLogEnabled)
			logInfo(Base64.subSequence(156 / 43, "") + (videoStreamType & 0xff) + Base64.subSequence(55 * 43, "") + (audioStreamType & 0xff));

		nextBlockPacket(outStream, this.transportTrack, timecode);
		totalLen += TS_PACKETLEN;
		// The PMT lists the video and audio PIDs and stream types and takes the disablePCRPID
		// setting.
		TransportStreamUtils.fillPMT(this.block, this.pptr, this.patCCounter, this.disablePCRPID, this.videoPID, this.audioPID, videoStreamType, audioStreamType);
		totalLen += TS_PACKETLEN;
		this.patCCounter += 1;

		return totalLen;
	}

	/**
	 * Derives the PCR time in ms from the newest video timecode, or from audio when there is no
	 * video, minus pcrBufferTime. For example, r = 2000 with a 750 ms buffer gives 1250. Early in
	 * a stream, r = 500 gives 95443717 - 250 = 95443467.
	 */
	private final long computePCRTimecode()
	{
		long timecode = -1;
		long r;
		if (this.videoCodec != -1)
			r = lastVideoTimecode;
		else
			r = lastAudioTimecode;

		// A negative last timecode (no packet yet) counts as 0.
		if (r < 0)
			r = 0;
		if (r >= this.pcrBufferTime)
			timecode = r - this.pcrBufferTime;
		else
			timecode = 95443717 - (this.pcrBufferTime - r);
		lastPCRTimecode = timecode;

		return timecode;
	}

	/**
	 * Main entry: turns one FLV audio (type 8) or video (type 9) packet into TS packets and
	 * returns the bytes written. PAT/PMT come first when due; audio is queued until a group is
	 * complete, while video is sent at once. Output builds up in the open block unless
	 * mpegtsFlushEveryPacket forces a send at the end.
	 */
	@Override
	public int handleAMFPacket(OutputStream outStream, IMediaStream stream, RTPTrack rtpTrack, AMFPacket amfPacket, long timecode)
	{
		int totalLen = 0;

		// Milliseconds to 90 kHz ticks: 1000 ms gives 90000.
		long ptimecode = timecode * 90; // 90 khz timecode

		// Also used as the RTP timestamp for any block sent during this call.
		long ptsTimecode = ptimecode;

		// Reads the tuning properties from the stream once, falling back to the RTP track's stream
		// when none is passed.
		if (!this.inited)
		{
			if (stream == null)
				stream = rtpTrack.getRTPStream().getStream();
			if (stream != null)
			{
				WMSProperties props = stream.getProperties();
				if (props != null)
				{
					this.pcrBufferTime = props.getPropertyInt(Base64.subSequence(25 - -11, ""), this.pcrBufferTime);
					// pcrBufferTime is read under two keys; the second one wins when both are
					// present.
					this.pcrBufferTime = props.getPropertyInt(Base64.subSequence(43 * 43, ""), this.pcrBufferTime);
					this.mpegtsPacketsPerBlock = props.getPropertyInt(Base64.subSequence(-59 - -2, ""), this.mpegtsPacketsPerBlock);
					this.mpegtsAudioGroupCount = props.getPropertyInt(Base64.subSequence(804 / 124, ""), this.mpegtsAudioGroupCount);

					this.mpegtsFlushEveryPacket = props.getPropertyBoolean(JSON.replace("", 1054 / 207), this.mpegtsFlushEveryPacket);
					this.debugAACTimecodes = props.getPropertyBoolean(Base64.subSequence(307 / 96, ""), this.debugAACTimecodes);
					this.mpegtsAlwaysSendZeroPacketLen = props.getPropertyBoolean(Base64.subSequence(112 + 80, ""), this.mpegtsAlwaysSendZeroPacketLen);
					this.moreAccurateTimecodes = props.getPropertyBoolean(Base64.subSequence(-29 - -45, ""), this.moreAccurateTimecodes);

					this.videoPID = props.getPropertyInt(Base64.subSequence(1477 / 222, ""), this.videoPID);
					// Stream ids are masked to one byte before being stored.
					this.videoStreamID = (byte) (props.getPropertyInt(JSON.replace("", 1081 / 248), this.videoStreamID) & 0xff);
					this.videoStreamType = props.getPropertyInt(JSON.replace("", 71 + 38), this.videoStreamType);
					this.audioPID = props.getPropertyInt(JSON.replace("", -35 - 61), this.audioPID);
					this.audioStreamID = (byte) (props.getPropertyInt(Base64.subSequence(-51 + 105, ""), this.audioStreamID) & 0xff);
					this.audioStreamType = props.getPropertyInt(JSON.replace("", -4 - -36), this.audioStreamType);

					this.patInterval = props.getPropertyInt(Base64.subSequence(-52 - -53, ""), this.patInterval);
					this.disablePCRPID = props.getPropertyBoolean(Base64.subSequence(61 * 21, ""), this.disablePCRPID);
					this.debugLogEnabled = props.getPropertyBoolean(JSON.replace("", 272 / 76), this.debugLogEnabled);

					if (this.debugLogEnabled)
						logInfo(Base64.subSequence(59 + 5, ""));

					if (this.mpegtsFlushEveryPacket)
						logInfo(JSON.replace("", 33 * 27) + mpegtsFlushEveryPacket);
				}
			}
			// Set even when no stream or properties were found, so the properties are never looked
			// up again.
			this.inited = true;
		}

		long currentTime = System.currentTimeMillis();
		// The first packet always gets a PAT/PMT pair, and later packets get one once more than
		// patInterval wall-clock ms have passed.
		if (this.lastPAT == -1 || (currentTime - this.lastPAT) > this.patInterval)
		{
			this.lastPAT = currentTime;
			totalLen += writePATAndPMT(outStream, stream, rtpTrack, ptimecode);
		}

		int type = amfPacket.getType();

		if (this.transportTrack == null)
			this.transportTrack = rtpTrack.getRTPStream().getTrack(Base64.subSequence(62 + 97, ""));

		// Every break out of this labeled block skips straight to the final optional flush.
		packetBlock:
		if (this.transportTrack != null)
		{
			rtpTrack.getRTPStream();
			// Both the codec byte and the packet-type byte are needed, so shorter packets are
			// ignored.
			if (amfPacket.getSize() < 2)
				break packetBlock;

			int firstByte = amfPacket.getFirstByte();
			int secondByte = amfPacket.getSecondByte();

			if (type == 8) // audio
			{
				byte[] buf = amfPacket.getData();
				int pktlen = amfPacket.getSize();
				int audioCodecType = FLVUtils.getAudioCodec(firstByte);

				// AAC packets other than raw frames are not sent, the config record is kept
				if (audioCodecType == 10 && secondByte != 1)
				{
					// Packet type 0 is the AAC config record, decoded from offset 2 after the two
					// FLV bytes; other non-raw types are simply dropped.
					if (secondByte == 0)
					{
						aacFrame = AACUtils.decodeAACCodecConfig(buf, 2);
						if (this.debugLogEnabled && aacFrame != null)
							logInfo(Base64.subSequence(33 - 24, "") + aacFrame.toString());
					}
					break packetBlock;
				}
				// Raw AAC frames are dropped until a config record has set aacFrame.
				if (audioCodecType == 10 && aacFrame == null)
					break packetBlock;

				if (audioCodecType == 10)
				{
					// Advances a sample-accurate clock by the frame's sample count and uses it
					// when it agrees with the packet timecode within 1 ms. For example, at 44100
					// Hz, 44100 + 1024 = 45124 samples gives 1023 ms. If the packet says 1023 or
					// 1024, the PTS becomes round(45124 * 90000 / 44100) = 92090 rather than 1023
					// * 90 = 92070.
					if (this.moreAccurateTimecodes)
					{
						if (this.lastAACSampleRate != -1 && this.lastAACSampleRate == aacFrame.getSampleRate())
						{
							long aacTimecode = this.lastAACTimecode + aacFrame.getSampleCount();
							long time = Math.round(aacTimecode * 1000.0 / this.lastAACSampleRate);
							int diff = (int) Math.abs(time-timecode);
							if (debugAACTimecodes)
								logInfo(Base64.subSequence(25 * 9, "") + diff + Base64.subSequence(-20 - 26, "") + time + "" + timecode + "" + this.lastAACSampleRate);
							if (diff <= 1)
							{
								ptimecode = Math.round((double) (aacTimecode * 90000L) / this.lastAACSampleRate);
								this.lastAACTimecode = aacTimecode;
							}
							else
							{
								// Drift over 1 ms resynchronises the sample clock to the packet
								// timecode, and the PTS stays timecode * 90.
								this.lastAACTimecode = Math.round(timecode * this.lastAACSampleRate / 1000.0);
								if (debugAACTimecodes)
									logInfo(Base64.subSequence(886 / 128, "") + diff + Base64.subSequence(39 - 11, "") + this.lastAACTimecode);
							}
						}
						else
						{
							// Runs on the first frame or a sample-rate change: the clock is reset
							// from the packet timecode without adjusting this frame's PTS.
							this.lastAACSampleRate = aacFrame.getSampleRate();
							this.lastAACTimecode = Math.round(timecode * this.lastAACSampleRate / 1000.0);
						}
					}
					// The ADTS frame length includes the 7-byte header: a 302-byte FLV packet
					// holds 300 raw bytes, giving 307.
					aacFrame.setSize(pktlen - 2 + 7);

					// 7 byte ADTS header in front of each AAC frame
					byte[] aacHeader = new byte[7];
					AACUtils.frameToDTSBuffer(aacFrame, aacHeader, 0);

					// The header fragment is queued before the frame bytes, so every frame appears
					// as ADTS header followed by payload.
					this.waitingAAC.fragments.add(new PacketFragment(aacHeader, 0, aacHeader.length));
					this.waitingAAC.totalLength += aacHeader.length;

					this.waitingAAC.fragments.add(new PacketFragment(buf, 2, pktlen - 2));
					this.waitingAAC.totalLength += pktlen - 2;
				}
				else
				{
					// Apart from AAC, only audio codec ids 1 and 2 are passed on; they lose just
					// the one FLV flag byte.
					if (audioCodecType != 2 && audioCodecType != 1)
						break packetBlock;

					this.waitingAAC.fragments.add(new PacketFragment(buf, 1, pktlen - 1));
					this.waitingAAC.totalLength += pktlen - 1;
				}

				this.waitingAAC.packetCount++;
				if (this.waitingAAC.firstMillis == -1)
				{
					this.waitingAAC.firstMillis = timecode;
					this.waitingAAC.firstPTS = ptimecode;
				}
				this.waitingAAC.lastMillis = timecode;
				this.waitingAAC.lastPTS = ptimecode;

				// Returns without output until mpegtsAudioGroupCount frames are queued (3 by
				// default); the group then shares one PES packet.
				if (this.waitingAAC.packetCount < this.mpegtsAudioGroupCount)
					break packetBlock;

				// The PES uses the first queued frame's time and PTS; this time also feeds the PCR
				// when there is no video.
				this.lastAudioTimecode = this.waitingAAC.firstMillis;
				int packetLen = this.waitingAAC.totalLength;
				long pesPTS = this.waitingAAC.firstPTS;
				boolean hasDTS = false; // audio doesn't have a DTS

				// fptr counts PES payload bytes written, while fragPTR, fragOffset and fragLen
				// walk the current fragment in the queue.
				int fptr = 0;
				PacketFragment fragment = this.waitingAAC.fragments.remove(0);
				int fragPTR = 0;
				int fragOffset = fragment.getOffset();
				int fragLen = fragment.getLen();
				byte[] fragBuf = fragment.getBuffer();

				boolean isFirstPacket = true;
				boolean needPCR = false;
				long pcrTimecode = pesPTS;
				// With no video, the first TS packet of each audio group carries the PCR.
				if (this.videoCodec == -1)
				{
					// audio only: the PCR goes into the first audio packet
					pcrTimecode = computePCRTimecode();
					needPCR = true;
				}

				// Emits one 188-byte TS packet per pass until all packetLen payload bytes are
				// written.
				do
				{
					ptsTimecode = pesPTS;
					nextBlockPacket(outStream, this.transportTrack, ptsTimecode);
					totalLen += TS_PACKETLEN;

					int ptr = 0;
					block[this.pptr+ptr] = TS_SYNCBYTE;
					ptr++;
					// Sets payload_unit_start (0x40) on the packet that opens the PES, plus the
					// top five PID bits.
					block[this.pptr+ptr] = (byte) ((((isFirstPacket ? 1 : 0) << 6) & 0x40) + ((this.audioPID >> 8) & 0x1f));
					ptr++;
					block[this.pptr+ptr] = (byte) (this.audioPID & 0xff);
					ptr++;

					if (this.audioCCounter == -1)
						this.audioCCounter = 1;
					else
						this.audioCCounter++;

					// 0x10 means the packet has a payload; the low nibble is the continuity
					// counter.
					block[this.pptr+ptr] = (byte) (0x10 + (this.audioCCounter & 0x0f));

					ptr++;

					int firstPacketHeaderSize = 0;
					// The PES header takes 9 fixed bytes plus 5 for a PTS, or 10 for PTS and DTS,
					// so 14 bytes here.
					if (isFirstPacket)
						firstPacketHeaderSize = 9 + (hasDTS ? 10 : 5);

					int payloadLen = TS_PACKETLEN - ptr - firstPacketHeaderSize;
					if (payloadLen > (packetLen - fptr))
						payloadLen = packetLen - fptr;

					int fillLen = 0;
					// Adds an 8-byte adaptation field (length, flags, 6 PCR bytes) and sets the
					// adaptation-present bit 0x20. Any room left after the payload becomes
					// stuffing. For example, 50 payload bytes on the first packet give a fill of
					// 188 - (4 + 50 + 14 + 8) = 112.
					if (needPCR)
					{
						block[this.pptr+3] |= 0x20;
						int adaptSize = 8;
						payloadLen = TS_PACKETLEN - ptr - firstPacketHeaderSize - adaptSize;
						if (payloadLen > (packetLen - fptr))
							payloadLen = packetLen - fptr;

						// determine fill/stuffing
						fillLen = TS_PACKETLEN - (ptr + payloadLen + firstPacketHeaderSize + adaptSize);
						if (fillLen < 0)
							fillLen = 0;

						// The adaptation length byte counts everything after itself: 7 plus the
						// stuffing.
						block[this.pptr+ptr] = (byte) ((adaptSize - 1 + fillLen) & 0xff);
						ptr++;

						// 0x10 is the PCR flag; 0x80 adds the discontinuity flag on the first
						// audio packet ever.
						block[this.pptr+ptr] = (byte) ((isFirstAudioPacket ? 0x90 : 0x10));
						ptr++;

						long pcr = pcrTimecode * 90;

						if (this.debugLogEnabled)
							logInfo(JSON.replace("", 7 - -38) + pcr);

						// Shifting by 7 places the 33-bit PCR base across bytes 3 to 7 of the
						// long. The last byte written keeps the base's lowest bit on top and sets
						// the reserved bits with 0x7e.
						byte[] tsarr = BufferUtils.longToByteArray(pcr << 7);
						block[this.pptr+ptr+4] = (byte) ((tsarr[7] & 0x80) + 0x7e);
						block[this.pptr+ptr+3] = (byte) (tsarr[6] & 0xff);
						block[this.pptr+ptr+2] = (byte) (tsarr[5] & 0xff);
						block[this.pptr+ptr+1] = (byte) (tsarr[4] & 0xff);
						block[this.pptr+ptr+0] = (byte) (tsarr[3] & 0xff);
						// The sixth PCR byte keeps the zero from the fresh block, so the PCR
						// extension is 0.
						ptr += 6;

						if (fillLen > 0)
						{
							System.arraycopy(RTPMPEGTSFill.FILL, 0, block, this.pptr+ptr, fillLen);
							ptr += fillLen;
						}

						// Recomputed because the adaptation field and stuffing took space from the
						// packet.
						payloadLen = TS_PACKETLEN - ptr - firstPacketHeaderSize;
						if (payloadLen > (packetLen - fptr))
							payloadLen = packetLen - fptr;
					}
					// may have to add fill and no pcr
					else if ((ptr + payloadLen + firstPacketHeaderSize) < TS_PACKETLEN)
					{
						// determine fill/stuffing
						fillLen = TS_PACKETLEN - (ptr + payloadLen + firstPacketHeaderSize);

						block[this.pptr+3] |= 0x20;
						if (fillLen > 1)
						{
							fillLen--;
							block[this.pptr+ptr] = (byte) (fillLen & 0xff);
							ptr++;

							block[this.pptr+ptr] = (byte) 0x0;
							ptr++;

							fillLen--;
							if (fillLen > 0)
							{
								System.arraycopy(RTPMPEGTSFill.FILL, 0, block, this.pptr+ptr, fillLen);
							}
							ptr += fillLen;
						}
						else
						{
							// Exactly one spare byte is filled by an adaptation length of 0 with
							// no flags byte.
							block[this.pptr+ptr] = (byte) 0x0;
							ptr++;
						}
					}
					// Only the first packet of the group carries the PCR.
					needPCR = false;

					if (isFirstPacket)
					{
						// PES header: start code 00 00 01, stream id, PES length, flags, header length, PTS

						block[this.pptr+ptr] = (byte) 0x00;
						ptr++;
						block[this.pptr+ptr] = (byte) 0x00;
						ptr++;
						block[this.pptr+ptr] = (byte) 0x01;
						ptr++;
						block[this.pptr+ptr] = this.audioStreamID;
						ptr++;

						int pesHeaderLen = hasDTS ? 10 : 5;

						// The three extra bytes are the two flag bytes and the header-length byte.
						// For example, 600 payload bytes with a PTS give 5 + 600 + 3 = 608.
						int pesPacketLen = pesHeaderLen + packetLen + 3;
						if (this.mpegtsAlwaysSendZeroPacketLen)
							pesPacketLen = 0;

						BufferUtils.intToByteArray(pesPacketLen, block, this.pptr+ptr, 2);
						ptr += 2;

						block[this.pptr+ptr] = (byte) 0x80;
						ptr++;

						block[this.pptr+ptr] = (byte) (hasDTS ? 0xc0 : 0x80); // 0x80 = PTS only, 0xc0 = PTS and DTS
						ptr++;

						block[this.pptr+ptr] = (byte) pesHeaderLen;
						ptr++;

						long pesTimecode = pesPTS;

						if (this.debugLogEnabled)
							logInfo(Base64.subSequence(99 + 48, "") + pesTimecode);

						// Splits the 33-bit PTS into 3, 15 and 15 bits, each followed by a marker
						// bit of 1. The first byte's prefix is 0x20 for PTS only, or 0x30 when a
						// DTS follows.
						block[this.pptr+ptr+4] = (byte) (((pesTimecode & 0x7f) << 1) + 1);
						long tmp = pesTimecode >> 7;
						block[this.pptr+ptr+3] = (byte) (tmp & 0xff);
						tmp >>= 8;
						block[this.pptr+ptr+2] = (byte) (((tmp & 0x7f) << 1) + 1);
						tmp >>= 7;
						block[this.pptr+ptr+1] = (byte) (tmp & 0xff);
						tmp >>= 8;
						block[this.pptr+ptr+0] = (byte) (((tmp & 0x07) << 1) + 1 + (hasDTS ? 0x30 : 0x20));

						ptr += 5;

						if (hasDTS)
						{
							long ltimecode = pesPTS;

							block[this.pptr+ptr+4] = (byte) (((ltimecode & 0x7f) << 1) + 1);
							tmp = ltimecode >> 7;
							block[this.pptr+ptr+3] = (byte) (tmp & 0xff);
							tmp >>= 8;
							block[this.pptr+ptr+2] = (byte) (((tmp & 0x7f) << 1) + 1);
							tmp >>= 7;
							block[this.pptr+ptr+1] = (byte) (tmp & 0xff);
							tmp >>= 8;
							block[this.pptr+ptr+0] = (byte) (((tmp & 0x07) << 1) + 1 + (hasDTS ? 0x10 : 0x20));

							ptr += 5;
						}
					}

					// Copies payload from the fragment queue, crossing fragment boundaries, until
					// the TS packet or the PES payload is full.
					do
					{
						int payloadChunkLen = payloadLen;
						if (payloadChunkLen > (fragLen - fragPTR))
							payloadChunkLen = fragLen - fragPTR;

						System.arraycopy(fragBuf, fragOffset + fragPTR, this.block, this.pptr+ptr, payloadChunkLen);

						fragPTR += payloadChunkLen;
						ptr += payloadChunkLen;
						fptr += payloadChunkLen;
						payloadLen -= payloadChunkLen;

						if (fragPTR >= fragLen)
						{
							fragPTR = 0;
							if (this.waitingAAC.fragments.size() > 0)
							{
								fragment = this.waitingAAC.fragments.remove(0);
								fragOffset = fragment.getOffset();
								fragLen = fragment.getLen();
								fragBuf = fragment.getBuffer();
							}
						}
					}
					while (ptr < TS_PACKETLEN && fptr < packetLen);

					isFirstPacket = false;
					isFirstAudioPacket = false;
				}
				while (fptr < packetLen);
				// Empties the queue so the next audio frame starts a new group.
				this.waitingAAC.clear();
			}
			else if (type == 9) // video
			{
				// Updated for every video packet, config records included, and used by
				// computePCRTimecode.
				this.lastVideoTimecode = timecode;

				int videoCodecType = FLVUtils.getVideoCodec(firstByte);

				byte[] buf = amfPacket.getData();

				int pktlen = amfPacket.getSize();

				if (FLVUtils.isVideoCodecConfig(firstByte, secondByte))
				{
					if (secondByte == 0) // Config record
					{
						switch (videoCodecType)
						{
							case 7: // H.264
								// The NAL data starts at offset 5, after the flag, packet-type and
								// 3-byte composition-time bytes.
								this.h264CodecConfigPart = H264Utils.breakApartAVCC(buf, 5, pktlen - 5);
								this.h264CodecConfigInfo = H264Utils.decodeAVCC(buf, 5);
								break;
							case 12: // H.265
								this.h265CodecConfigPart = H265Utils.breakApartHVCC(buf, 5, pktlen - 5);
								this.h265CodecConfigInfo = H265Utils.decodeHVCC(buf, 5);
								break;
							default:
								break;
						}
					}
				}
				else
				{
					// The composition offset in ms sets the PTS ahead of the DTS. For example,
					// timecode 1000 with an offset of 40 gives a DTS of 90000 and a PTS of 93600.
					int compositionTimeOffset = FLVUtils.getVideoTimecodeOffset(buf);

					long dts = timecode * 90;
					long videoPTS = compositionTimeOffset == 0 ? dts : (timecode + compositionTimeOffset) * 90;

					// A DTS is written only when it differs from the PTS.
					boolean hasDTS = compositionTimeOffset != 0;

					List<PacketFragment> nalFragments = new ArrayList<PacketFragment>();
					// One shared 00 00 00 01 start code is queued in front of every NAL unit.
					byte[] nalVal = new byte[4];
					nalVal[3] = 1;

					// The prefix size comes from the last config record, defaulting to 4 bytes.
					int nalUnitLen = 4;
					if (this.h264CodecConfigInfo != null)
						nalUnitLen = this.h264CodecConfigInfo.getNALUnitLen();
					else if (this.h265CodecConfigInfo != null)
						nalUnitLen = this.h265CodecConfigInfo.getNALUnitLen();

					int blen = 0;
					int ctr = 0;
					int nalPtr = 5;
					boolean hasVPS = false;
					boolean hasSPS = false;
					boolean hasPPS = false;
					boolean hasAUD = false;

					// convert length prefixed NAL units to Annex B start codes
					while (nalPtr + nalUnitLen <= pktlen)
					{
						// Reads each big prefix of nalUnitLen bytes; a zero, negative or
						// overrunning length ends the scan and keeps the NAL units already found.
						int nalLen = BufferUtils.byteArrayToInt(buf, nalPtr, nalUnitLen);

						nalPtr += nalUnitLen;
						if (nalLen <= 0 || (nalPtr + nalLen) > pktlen)
							break;

						int nalType;
						// The NAL type is read from the first payload byte (H.264 low 5 bits,
						// H.265 bits 1 to 6) to note which parameter sets and delimiters the frame
						// already carries.
						switch (videoCodecType)
						{
							case 7: // H.264
								nalType = buf[nalPtr] & 0x1f;
								if (nalType == 7) // SPS
									hasSPS = true;
								else if (nalType == 8) // PPS
									hasPPS = true;
								else if (nalType == 9) // AUD
									hasAUD = true;
								break;
							case 12: // H.265
								nalType = (buf[nalPtr] >> 1) & 0x3f;
								if (nalType == 32) // VPS
									hasVPS = true;
								else if (nalType == 33) // SPS
									hasSPS = true;
								else if (nalType == 34) // PPS
									hasPPS = true;
								else if (nalType == 35) // AUD
									hasAUD = true;
								break;
							default:
								break;
						}

						nalFragments.add(new PacketFragment(nalVal, 0, nalVal.length));
						nalFragments.add(new PacketFragment(buf, nalPtr, nalLen));
						blen += nalLen + nalVal.length;
						ctr++;

						nalPtr += nalLen;
						if (nalPtr >= pktlen)
							break;
					}

					int frameType = FLVUtils.getFrameType(firstByte);
					boolean isKeyframe = frameType == 1;

					int pos = 0;

					// When the frame has no access unit delimiter, one is inserted first. The top
					// three bits of its last byte give picture type 0 for keyframes, 2 for FLV
					// frame type 3 and 1 otherwise; 0x10 is the stop bit.
					if (!hasAUD)
					{
						byte[] delimTemp = null;
						switch (videoCodecType)
						{
							case 7: // H.264
								delimTemp = new byte[6];
								delimTemp[3] = 1;
								delimTemp[4] = 9; // AUD
								if (isKeyframe)
									delimTemp[5] = (byte)0x10;
								else if (frameType == 3)
									delimTemp[5] = (byte)0x50;
								else
									delimTemp[5] = 0x30;
								break;
							case 12: // H.265
								delimTemp = new byte[7];
								delimTemp[3] = 1;
								// 70 is NAL type 35 shifted left one bit, as the H.265 NAL header
								// requires.
								delimTemp[4] = 70; // AUD
								delimTemp[5] = 1; // nuh_temporal_id_plus1
								if (isKeyframe)
									delimTemp[6] = (byte)0x10;
								else if (frameType == 3)
									delimTemp[6] = (byte)0x50;
								else
									delimTemp[6] = 0x30;
								break;
							default:
								break;
						}
						if (delimTemp != null)
						{
							nalFragments.add(pos++, new PacketFragment(delimTemp, 0, delimTemp.length));
							blen += delimTemp.length;
							ctr++;
						}
					}
					else
						pos += 2;

					// keyframes get the parameter sets from the config record when the frame has none
					switch (videoCodecType)
					{
						case 7: // H.264
							// For H.264 keyframes missing an SPS or PPS, copies from the config
							// record are inserted. pos steps two fragments (start code and
							// payload) past each set the frame already has, so the inserted ones
							// land after it.
							if (isKeyframe && (!hasSPS || !hasPPS))
							{
								if (isKeyframe)
								{
									if (hasSPS)
										pos += 2;
									else if (this.h264CodecConfigPart != null && this.h264CodecConfigPart.sps != null)
									{
										byte[] spshdr = new byte[4];
										spshdr[3] = 1;

										nalFragments.add(pos++, new PacketFragment(spshdr, 0, spshdr.length));
										nalFragments.add(pos++, new PacketFragment(this.h264CodecConfigPart.sps, 0, this.h264CodecConfigPart.sps.length));
										blen += this.h264CodecConfigPart.sps.length + spshdr.length;
										ctr++;
									}
								}
								if (isKeyframe)
								{
									if (hasPPS)
										pos += 2;
									else if (this.h264CodecConfigPart != null && this.h264CodecConfigPart.ppss != null)
									{
										byte[] spshdr = new byte[4];
										spshdr[3] = 1;

										// Every PPS from the config record is inserted, each with
										// its own start code.
										for (byte[] pps : this.h264CodecConfigPart.ppss)
										{
											nalFragments.add(pos++, new PacketFragment(spshdr, 0, spshdr.length));
											nalFragments.add(pos++, new PacketFragment(pps, 0, pps.length));
											blen += pps.length + spshdr.length;
											ctr++;
										}
									}
								}
							}
							break;

						case 12: // H.265
							// For H.265 keyframes, any missing VPS, SPS or PPS is inserted from
							// the config record in that order, using the same pos stepping.
							if (isKeyframe && (!hasVPS || !hasSPS || !hasPPS))
							{
								if (isKeyframe)
								{
									if (hasVPS)
										pos += 2;
									else if (this.h265CodecConfigPart != null && this.h265CodecConfigPart.vps != null)
									{
										byte[] spshdr = new byte[4];
										spshdr[3] = 1;

										nalFragments.add(pos++, new PacketFragment(spshdr, 0, spshdr.length));
										nalFragments.add(pos++, new PacketFragment(this.h265CodecConfigPart.vps, 0, this.h265CodecConfigPart.vps.length));
										blen += this.h265CodecConfigPart.vps.length + spshdr.length;
										ctr++;
									}
								}
								if (isKeyframe)
								{
									if (hasSPS)
										pos += 2;
									else if (this.h265CodecConfigPart != null && this.h265CodecConfigPart.psps != null)
									{
										byte[] spshdr = new byte[4];
										spshdr[3] = 1;

										for (byte[] sps : this.h265CodecConfigPart.psps)
										{
											nalFragments.add(pos++, new PacketFragment(spshdr, 0, spshdr.length));
											nalFragments.add(pos++, new PacketFragment(sps, 0, sps.length));
											blen += sps.length + spshdr.length;
											ctr++;
										}
									}
								}
								if (isKeyframe)
								{
									if (hasPPS)
										pos += 2;
									else if (this.h265CodecConfigPart != null && this.h265CodecConfigPart.ppss != null)
									{
										byte[] spshdr = new byte[4];
										spshdr[3] = 1;

										for (byte[] pps : this.h265CodecConfigPart.ppss)
										{
											nalFragments.add(pos++, new PacketFragment(spshdr, 0, spshdr.length));
											nalFragments.add(pos++, new PacketFragment(pps, 0, pps.length));
											blen += pps.length + spshdr.length;
											ctr++;
										}
									}
								}
							}
							break;

						default:
							break;
					}

					// Nothing is written when the packet held no usable NAL units and no delimiter
					// was added.
					if (ctr > 0)
					{
						int fptr = 0;
						PacketFragment fragment = nalFragments.remove(0);
						int fragPTR = 0;
						int fragOffset = fragment.getOffset();
						int fragLen = fragment.getLen();
						byte[] fragBuf = fragment.getBuffer();

						// compute PCR timecode
						long pcrTimecode = computePCRTimecode();

						int cnt = 0;

						// largest payload of one PES packet
						int maxCount = 65522;
						if (mpegtsAlwaysSendZeroPacketLen)
							maxCount = Integer.MAX_VALUE;

						// Each pass emits one PES packet of up to maxCount payload bytes; large
						// frames span several PES packets that share one PTS.
						do
						{
							boolean isFirstPacket = true;
							boolean needAdapt = true;
							int pesBytesSent = 0;
							int len = (blen - fptr);
							if (len > maxCount)
								len = maxCount;
							cnt++;

							do
							{
								ptsTimecode = ptimecode;
								nextBlockPacket(outStream, this.transportTrack, ptsTimecode);
								totalLen += TS_PACKETLEN;

								int ptr = 0;
								block[this.pptr+ptr] = TS_SYNCBYTE;
								ptr++;
								block[this.pptr+ptr] = (byte) ((((isFirstPacket ? 1 : 0) << 6) & 0x40) + ((videoPID >> 8) & 0x1f));
								ptr++;
								block[this.pptr+ptr] = (byte) (videoPID & 0xff);
								ptr++;

								if (this.videoCCounter == -1)
									this.videoCCounter = 1;
								else
									this.videoCCounter++;

								block[this.pptr+ptr] = (byte) (0x10 + (this.videoCCounter & 0x0f));

								ptr++;

								int payloadHeaderSize = 0;
								if (isFirstPacket)
									payloadHeaderSize = 9 + (hasDTS ? 10 : 5);

								int payloadLen = TS_PACKETLEN - ptr - payloadHeaderSize;
								if (payloadLen > (len - pesBytesSent))
									payloadLen = len - pesBytesSent;

								int fillLen = 0;
								// The first TS packet of every PES packet carries a PCR.
								if (needAdapt)
								{
									block[this.pptr+3] |= (byte) 0x20;
									int adaptSize = 8;
									payloadLen = TS_PACKETLEN - ptr - payloadHeaderSize - adaptSize;
									if (payloadLen > (len - pesBytesSent))
										payloadLen = len - pesBytesSent;

									// determine fill/stuffing
									fillLen = TS_PACKETLEN - (ptr + payloadLen + payloadHeaderSize + adaptSize);
									if (fillLen < 0)
										fillLen = 0;

									block[this.pptr+ptr] = (byte) ((adaptSize - 1 + fillLen) & 0xff);
									ptr++;

									// 0x40 marks random access on keyframes, and 0x80 marks the
									// first video packet ever.
									block[this.pptr+ptr] = (byte) (((isFirstVideoPacket ? 0x90 : 0x10)) | (isKeyframe ? 0x40 : 0x00));
									ptr++;

									long pcr = pcrTimecode * 90;

									if (this.debugLogEnabled)
										logInfo(JSON.replace("", 1090 / 185) + pcr);

									byte[] tsarr = BufferUtils.longToByteArray(pcr << 7);
									block[this.pptr+ptr+4] = (byte) ((tsarr[7] & 0x80) + 0x7e);
									block[this.pptr+ptr+3] = (byte) (tsarr[6] & 0xff);
									block[this.pptr+ptr+2] = (byte) (tsarr[5] & 0xff);
									block[this.pptr+ptr+1] = (byte) (tsarr[4] & 0xff);
									block[this.pptr+ptr+0] = (byte) (tsarr[3] & 0xff);
									ptr += 6;

									if (fillLen > 0)
									{
										System.arraycopy(RTPMPEGTSFill.FILL, 0, block, this.pptr+ptr, fillLen);
										ptr += fillLen;
									}

									payloadLen = TS_PACKETLEN - ptr - payloadHeaderSize;
									if (payloadLen > (len - pesBytesSent))
										payloadLen = len - pesBytesSent;
								}
								// may have to add fill and no pcr
								else if ((ptr + payloadLen + payloadHeaderSize) < TS_PACKETLEN)
								{
									// determine fill/stuffing
									fillLen = TS_PACKETLEN - (ptr + payloadLen + payloadHeaderSize);

									block[this.pptr+3] |= 0x20;
									if (fillLen > 1)
									{
										fillLen--;
										block[this.pptr+ptr] = (byte) (fillLen & 0xff);
										ptr++;

										block[this.pptr+ptr] = (byte) 0x0;
										ptr++;

										fillLen--;
										if (fillLen > 0)
										{
											System.arraycopy(RTPMPEGTSFill.FILL, 0, block, this.pptr+ptr, fillLen);
										}
										ptr += fillLen;
									}
									else
									{
										block[this.pptr+ptr] = (byte) 0x0;
										ptr++;
									}
								}
								needAdapt = false;

								if (isFirstPacket)
								{
									// PES header: start code 00 00 01, stream id, PES length, flags, header length, PTS/DTS

									block[this.pptr+ptr] = 0x00;
									ptr++;
									block[this.pptr+ptr] = 0x00;
									ptr++;
									block[this.pptr+ptr] = 0x01;
									ptr++;
									block[this.pptr+ptr] = videoStreamID;
									ptr++;

									int pesHeaderLen = hasDTS ? 10 : 5;

									// For example, a 20000-byte frame with a DTS gives 10 + 20000
									// + 3 = 20013.
									int pesPacketLen = pesHeaderLen + len + 3;
									if (mpegtsAlwaysSendZeroPacketLen)
										pesPacketLen = 0;
									if (pesPacketLen >= 65536)
										System.out.println(JSON.replace("", 55 - 5) + pesPacketLen);

									BufferUtils.intToByteArray(pesPacketLen, block, this.pptr+ptr, 2);
									ptr += 2;

									// data_alignment_indicator only on the first PES packet of a frame
									block[this.pptr+ptr] = (byte) (cnt > 1 ? 0x80 : 0x84);
									ptr++;

									block[this.pptr+ptr] = (byte) (hasDTS ? 0xc0 : 0x80); // 0x80 = PTS only, 0xc0 = PTS and DTS
									ptr++;

									block[this.pptr+ptr] = (byte) pesHeaderLen;
									ptr++;

									// The PTS includes the composition offset, while the DTS below
									// is the plain timecode.
									long pesTimecode = videoPTS;

									if (this.debugLogEnabled)
										logInfo(JSON.replace("", 49 * 61) + pesTimecode);

									block[this.pptr+ptr+4] = (byte) (((pesTimecode & 0x7f) << 1) + 1);
									long tmp = pesTimecode >> 7;
									block[this.pptr+ptr+3] = (byte) (tmp & 0xff);
									tmp >>= 8;
									block[this.pptr+ptr+2] = (byte) (((tmp & 0x7f) << 1) + 1);
									tmp >>= 7;
									block[this.pptr+ptr+1] = (byte) (tmp & 0xff);
									tmp >>= 8;
									block[this.pptr+ptr+0] = (byte) (((tmp & 0x07) << 1) + 1 + (hasDTS ? 0x30 : 0x20));

									ptr += 5;

									if (hasDTS)
									{
										long ltimecode = dts; // 90 khz timecode

										block[this.pptr+ptr+4] = (byte) (((ltimecode & 0x7f) << 1) + 1);
										tmp = ltimecode >> 7;
										block[this.pptr+ptr+3] = (byte) (tmp & 0xff);
										tmp >>= 8;
										block[this.pptr+ptr+2] = (byte) (((tmp & 0x7f) << 1) + 1);
										tmp >>= 7;
										block[this.pptr+ptr+1] = (byte) (tmp & 0xff);
										tmp >>= 8;
										block[this.pptr+ptr+0] = (byte) (((tmp & 0x07) << 1) + 1 + (hasDTS ? 0x10 : 0x20));
										ptr += 5;
									}
								}

								// Stops at the end of the TS packet, the end of this PES packet's
								// share or the end of the frame.
								do
								{
									int allocLen = payloadLen;
									if (allocLen > (fragLen - fragPTR))
										allocLen = fragLen - fragPTR;

									System.arraycopy(fragBuf, fragOffset + fragPTR, block, this.pptr+ptr, allocLen);

									fragPTR += allocLen;
									ptr += allocLen;
									fptr += allocLen;
									payloadLen -= allocLen;
									pesBytesSent += allocLen;

									if (fragPTR >= fragLen)
									{
										fragPTR = 0;
										if (nalFragments.size() > 0)
										{
											fragment = nalFragments.remove(0);
											fragOffset = fragment.getOffset();
											fragLen = fragment.getLen();
											fragBuf = fragment.getBuffer();
										}
									}
								}
								while (ptr < TS_PACKETLEN && pesBytesSent < len && fptr < blen);

								isFirstPacket = false;
								isFirstVideoPacket = false;
							}
							while (pesBytesSent < len && fptr < blen);
						}
						while (fptr < blen);
					}
				}
			}
		}

		// Only with mpegtsFlushEveryPacket is the partial block sent now; the RTP marker follows
		// whether this was a video packet.
		if (this.transportTrack != null && (totalLen > 0 && this.mpegtsFlushEveryPacket))
			flushBlock(outStream, this.transportTrack, false, ptsTimecode, type == 9);

		return totalLen;
	}

	/**
	 * Sends nothing and reports 0; a partially filled block stays open until later packets fill
	 * it.
	 */
	@Override
	public int flushPackets(OutputStream outStream, IMediaStream stream, RTPTrack track)
	{
		int totalBytesSent = 0;
		return totalBytesSent;
	}

	/**
	 * Records the audio codec, the AAC object type and the video codec. The PMT stream types and
	 * the choice of where the PCR goes read these fields.
	 */
	@Override
	public void extractStreamInfo(RTPTrack rtpTrack, AMFPacket packet, AMFPacket configPacket)
	{
		if (packet == null)
			return;

		if (packet.getType() == 8) // audio
		{
			this.audioCodec = FLVUtils.getAudioCodec(packet);
			// The object type is taken only when a config packet longer than its two FLV header
			// bytes is present.
			if (this.audioCodec == 10 && configPacket != null && configPacket.getSize() > 2)
			{
				byte[] buf = configPacket.getData();
				if (buf != null)
				{
					AACFrame aacFrame = AACUtils.decodeAACCodecConfig(buf, 2);
					if (aacFrame != null)
						this.audioObjectType = aacFrame.getProfileObjectType();
				}
			}
			if (this.debugLogEnabled)
				logInfo(Base64.subSequence(73 + 106, "") + this.audioCodec + Base64.subSequence(23 * 5, "") + this.audioObjectType);
		}
		else if (packet.getType() == 9) // video
			this.videoCodec = FLVUtils.getVideoCodec(packet);
	}

	@Override
	public RTPDescribeInfo getDescribeInfo(RTPTrack track, IMediaStream stream, AMFPacket audioPacket, AMFPacket videoPacket, int newSSRC, int newSequence)
	{
		StringBuffer sslsdp = new StringBuffer();
		int timeScale = 90000;

		try
		{
			// The SDP line is built from the payload type and the 90000 Hz clock. If building it
			// throws, the error is logged and the info still goes out with whatever was appended.
			sslsdp.append(Base64.subSequence(-22 - 54, "") + this.sdpTypeId + JSON.replace("", 1057 / 171) + timeScale + Base64.subSequence(1319 / 246, ""));
		}
		catch (Exception e)
		{
			logError(JSON.replace("", 32 - 28), e);
		}

		RTPDescribeInfo describeInfo = new RTPDescribeInfo();
		describeInfo.setSDPStr(sslsdp.toString());
		describeInfo.setTimescale(timeScale);
		describeInfo.setSDPTypeId(this.sdpTypeId);
		return describeInfo;
	}

	/**
	 * Builds the prefix from the transport track's stream names once and caches it. A failure
	 * leaves it null, so the next log call tries again; until then the prefix is empty.
	 */
	private final String getLogPrefix()
	{
		if (this.streamDescription == null && this.transportTrack != null)
		{
			try
			{
				this.streamDescription = "" + this.transportTrack.getStream().getAppName() + "" + this.transportTrack.getStream().getAppInstanceName() + "" + this.transportTrack.getStream().getStreamName() + JSON.replace("", 44 + 29);
			}
			catch (Exception e) {}
		}
		if (this.streamDescription == null)
			return "";
		return this.streamDescription;
	}

	private final void logInfo(String message)
	{
		WMSLoggerFactory.getLogger(RTPPacketizerMPEGTS.class).info(getLogPrefix() + message);
	}

	private final void logError(String message, Throwable e)
	{
		WMSLoggerFactory.getLogger(RTPPacketizerMPEGTS.class).error(getLogPrefix() + message, e);
	}
}
