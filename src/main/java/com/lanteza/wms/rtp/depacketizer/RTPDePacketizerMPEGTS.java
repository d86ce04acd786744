/*
 * Turns MPEG transport stream data arriving over RTP into audio and video track packets.
 * handleRTPPacket drops an RTP header when one sits in front of the 188-byte TS packets.
 * handleTransportStreamBlock then feeds the bytes to an MPEG2MPTS parser that calls back into this
 * object. patAvailable picks a program, pmtAvailable picks one video PID, one audio PID and any
 * SCTE PIDs and creates their tracks, and videoAvailable and audioAvailable gather PES payload
 * into frames that writeVideoFrame and writeAudioFrames emit with millisecond timecodes and codec
 * config. All of this shares per-stream fields such as the current track, PIDs, frame buffers and
 * rollover timestamps, so the callbacks rely on transport order and on the settings startup loads.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.ads.InsertionCueingSCTE35.SpliceInformationTable;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.logging.WMSLoggingThrottle;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.ac3.AC3Frame;
import com.lanteza.wms.media.ac3.AC3Utils;
import com.lanteza.wms.media.h265.H265Utils;
import com.lanteza.wms.media.mpeg2.MPEG2Utils;
import com.lanteza.wms.media.mpeg4.MPEG4Utils;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.transport.mpeg2.AdaptationField;
import com.lanteza.wms.transport.mpeg2.Descriptor;
import com.lanteza.wms.transport.mpeg2.IMPEG2StreamListener;
import com.lanteza.wms.transport.mpeg2.LanguageDescriptor;
import com.lanteza.wms.transport.mpeg2.MPEG2MPTS;
import com.lanteza.wms.transport.mpeg2.MPEG2PESPacket;
import com.lanteza.wms.transport.mpeg2.ProgramAssociationTable;
import com.lanteza.wms.transport.mpeg2.ProgramMapTable;
import com.lanteza.wms.transport.mpeg2.RegistrationDescriptor;
import com.lanteza.wms.util.RTPUtils;

import java.io.IOException;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

/**
 * Serves as the transport parser's listener and as the timecode provider for RTCP sync. Every
 * callback works on currentTrack, which each incoming block sets, and on the fields below.
 */
public class RTPDePacketizerMPEGTS extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider, IMPEG2StreamListener
{
	/**
	 * Defaults used until applySettings reads values from the properties and the stream context.
	 * With the aligned flags false, PES payloads are scanned for frame boundaries instead of being
	 * taken as whole frames.
	 */
	public static final boolean DEFAULT_VIDEOISALIGNED = false;
	public static final boolean DEFAULT_AUDIOISALIGNED = false;
	public static final boolean DEFAULT_LOGINCOMPLETEVIDEOFRAMES = false;
	public static final boolean DEFAULT_DROPINCOMPLETEVIDEOFRAMES = true;
	public static final boolean DEFAULT_MAPTIMETOSYSTEMTIME = false;
	public static final boolean DEFAULT_IMPORTAC3 = false;
	public static final boolean DEFAULT_ADJUSTBFRAMETIMECODES = false;
	public static final boolean DEFAULT_REMOVEREPEATSTARTCODES = false;
	
	private String cachedLogPrefix = null;
	/**
	 * Builds the prefix once from the current track's application, instance and stream names plus
	 * a fixed string, then caches it. Before any track is known it returns an empty string without
	 * caching, so a later call builds it.
	 */
	private final String buildLogPrefix()
	{
		if (cachedLogPrefix == null)
		{
			if (currentTrack == null)
				return "";
			StringBuffer logStr = new StringBuffer();
			logStr.append(currentTrack.getStream().getAppName());
			logStr.append(currentTrack.getStream().getAppInstanceName());
			logStr.append(currentTrack.getStream().getStreamName());
			logStr.append(JSON.replace("", 60 - -24));
			cachedLogPrefix = logStr.toString();
		}
		return cachedLogPrefix;
	}
	/**
	 * Shared throttle consulted before logging parse and write errors, so a damaged stream cannot
	 * flood the log.
	 */
	@Override
	public boolean logThrottleDoLog() { return logThrottle.doLog(); }
	/**
	 * Each log method splits the message on the value of a system property and logs each piece
	 * with the cached prefix.
	 */
	@Override
	public void logFatal(String message){ for(String m:message.split(System.getProperty(JSON.replace("", -48 - -50)))) WMSLoggerFactory.getLogger(null).fatal(buildLogPrefix() + m); }
	@Override
	public void logError(String message){ for(String m:message.split(System.getProperty(JSON.replace("", 45 + 52)))) WMSLoggerFactory.getLogger(null).error(buildLogPrefix() + m); }
	@Override
	public void logError(String message,Exception e){ 
		// The exception is attached only to the last piece, so its stack trace is printed once,
		// after the whole message.
		String[] m=message.split(System.getProperty(JSON.replace("", 185 / 40)));
		for (int i = 0; i < m.length; i++) 
		{
			if (i == m.length-1)
				WMSLoggerFactory.getLogger(null).error(buildLogPrefix() + m[i],e); 
			else
				WMSLoggerFactory.getLogger(null).error(buildLogPrefix() + m[i]); 
		}
	}
	@Override
	public void logWarn(String message){ for(String m:message.split(System.getProperty(Base64.subSequence(249 / 62, "")))) WMSLoggerFactory.getLogger(null).warn(buildLogPrefix() + m); }
	@Override
	public void logInfo(String message){ for(String m:message.split(System.getProperty(JSON.replace("", -15 - 47)))) WMSLoggerFactory.getLogger(null).info(buildLogPrefix() + m); }
	@Override
	public void logDebug(String message){ for(String m:message.split(System.getProperty(Base64.subSequence(25 * 25, "")))) WMSLoggerFactory.getLogger(null).debug(buildLogPrefix() + m); }

	/**
	 * Offset and length view over a byte array, kept without copying the bytes.
	 */
	class TempChunk
	{
		public byte[] bytes = null;
		public int offset = 0;
		public int len = 0;

		public TempChunk(byte[] bytes, int offset, int len)
		{
			this.bytes = bytes;
			this.offset = offset;
			this.len = len;
		}
	}

	/**
	 * Byte slice plus an index; clear resets it whenever a video frame starts or is written.
	 */
	class PendingFragment
	{
		public byte[] bytes = null;
		public int offset = 0;
		public int len = 0;
		public int index = 0;

		public void clear()
		{
			bytes = null;
			offset = 0;
			len = 0;
			index = 0;
		}
	}
	
	/**
	 * Given this object as timecode provider in startup and registered on rtcpHandler, so RTCP
	 * events can reach getAdjTimecode.
	 */
	private RTCPEventHandlerGeneric timecodeEventHandler = new RTCPEventHandlerGeneric();
	/**
	 * -1 means no sync point, and getAdjTimecode then returns -1.
	 */
	private long syncTimecode = -1;
	/**
	 * Created on the first transport block and kept for the life of the object, so PAT and PMT
	 * state carries across RTP packets.
	 */
	private MPEG2MPTS transportStream = null;
	private ProgramAssociationTable.ProgramEntry currentProgram = null;
	private RTPTrack currentTrack = null;
	/**
	 * PIDs currently received from the parser; -1 means none has been chosen yet.
	 */
	private int videoStreamPid = -1;
	private int audioStreamPid = -1;
	/**
	 * Filters taken from the stream settings; -1 or null means accept the first matching stream of
	 * that kind.
	 */
	private int videoPidFilter = -1;
	private int audioPidFilter = -1;
	private String audioLanguageFilter = null;
	private int programIdFilter = -1;
	private RTPTrack audioTrack = null;
	private int videoCodecType = -1;
	private RTPTrack videoTrack = null;
	/**
	 * Last PTS that started a video frame, compared with currentPts to spot PES packets that
	 * continue the same frame.
	 */
	private long lastVideoPts = -1;
	private long currentPts = -1;

	private int audioCodec = -1;
	
	/**
	 * Declared PES length of the current audio packet and the bytes gathered so far; a complete
	 * packet is emitted only when the two are equal.
	 */
	private int expectedFrameSize = -1;
	private int frameBytesRead = 0;
	private boolean awaitingCodecConfig = true;
	/**
	 * Holds the current audio PES DTS, or PTS when there is no DTS, as a 33-bit RolloverLong like
	 * the other timestamps here.
	 */
	private RolloverLong videoTimestamp = new RolloverLong(33);

	/**
	 * Packet the audio path fills and writes to audioTrack; startAudioPacket and writeAudioFrames
	 * clear it.
	 */
	private RTPPacket videoPacket = new RTPPacket();

	/**
	 * ADTS header bytes still to skip before aligned AAC payload is added as a fragment; the
	 * header can span TS packets.
	 */
	private int pendingHeaderBytes = 0;
	/**
	 * Rate and channel indexes of the last AAC config sent; -1 until the first frame, and any
	 * change produces a new two-byte config.
	 */
	private int lastRateIndex = -1;
	private int lastChannelIndex = -1;
	/**
	 * Set when a new AAC config is stored on audioTrack and cleared once RTPUtils.writeCodecConfig
	 * has sent it.
	 */
	private boolean codecConfigChanged = false;
	
	/**
	 * For aligned audio, 0 means not decided, 1 means buffer the whole PES and parse frames from
	 * it, and -1 means pass the payload through as one frame.
	 */
	private int frameSizeState = 0;
	/**
	 * PID to collected descriptors for SCTE streams being received; LinkedHashMap keeps PMT order
	 * when streams are stopped.
	 */
	private Map<Integer,ArrayList<Descriptor>> scteStreams = new LinkedHashMap<Integer,ArrayList<Descriptor>>();
	
	private boolean loggedAudio = false;
	private boolean loggedVideo = false;
	
	/**
	 * When true, each PES packet is treated as starting on a frame boundary.
	 */
	private boolean audioIsAligned = DEFAULT_AUDIOISALIGNED;
	private boolean videoIsAligned = DEFAULT_VIDEOISALIGNED;
	
	/**
	 * A PES header with the same PTS extends the current video frame while the count is at most
	 * videoExtensionCountMax. With 30, the counts 0 to 30 give 31 extensions, and the 32nd
	 * same-PTS header starts a new frame.
	 */
	private int sameTimestampCount = 0;
	private int videoExtensionCountMax = 30;
	private boolean videoFrameStarted = false;
	/**
	 * Used only when video is not aligned: the first TS packets after a new PES header are held
	 * here until the frame boundary is found from a start code.
	 */
	private byte[] pendingVideoBuffer = null;
	private int pendingVideoLength = 0;
	private int pendingVideoPackets = 0;
	private long pendingPts = 0;
	private long pendingDts = 0;
	private int pendingFrameLength = 0;
	
	/**
	 * Whole-PES audio buffer; leftoverBuffer keeps an unparsed tail that is placed at the front of
	 * the next buffer.
	 */
	private byte[] audioBuffer = null;
	private byte[] leftoverBuffer = null;
	/**
	 * Largest audio frame parsed so far, used to decide how large a leftover tail may be kept.
	 */
	private int maxFrameSize = -1;
	private boolean hasPayloadLogged = false;
	
	/**
	 * Holds the expected next TS continuity counter, -1 until the first packet; writeAudioFrames
	 * resets it, so checks restart with each PES packet.
	 */
	private int audioContinuityCounter = -1;
	private boolean audioContinuityOk = true;
	
	private int videoContinuityCounter = -1;
	private boolean videoContinuityOk = true;

	/**
	 * When true, a video frame with a continuity gap is not written.
	 */
	private boolean dropIncompleteVideoFrames = DEFAULT_DROPINCOMPLETEVIDEOFRAMES;
	private boolean logIncompleteVideoFrames = DEFAULT_LOGINCOMPLETEVIDEOFRAMES;
	private boolean removeRepeatStartCodes = DEFAULT_REMOVEREPEATSTARTCODES;

	/**
	 * Declared PES length for the current video frame; 0 or -1 turns off the length check in
	 * writeVideoFrame.
	 */
	private int expectedVideoBytes = -1;
	private int videoBytesWritten = 0;
	/**
	 * True until codec config bytes are found and written; frames seen before that are not
	 * written.
	 */
	private boolean codecConfigNeeded = true;
	
	/**
	 * 33-bit rollover counters for the frame's DTS-or-PTS, PTS and DTS; hasPts and hasDts record
	 * which ones the current PES header carried.
	 */
	private RolloverLong primaryTimestamp = new RolloverLong(33);
	private RolloverLong ptsRollover = new RolloverLong(33);
	private boolean hasPts = false;
	private RolloverLong dtsRollover = new RolloverLong(33);
	private boolean hasDts = false;
	
	/**
	 * Collects the current video frame's payload as fragments; startup sets its type and codec.
	 */
	private RTPPacket videoFramePacket = new RTPPacket();
	private int videoFragmentCount = 0;
	private PendingFragment pendingFragment = new PendingFragment();
	private PacketFragment pendingPacketFragment = null;
	private int pendingCount = 0;
	private boolean pendingFlag = false;
	private List<TempChunk> tempChunks = new ArrayList<TempChunk>();
	private int tempChunkBytes = 0;
	/**
	 * When true, H.264 and H.265 frames are written one frame late so an earlier-timed successor
	 * can adjust the held frame's timecode.
	 */
	private boolean adjustBFrameTimecodes = DEFAULT_ADJUSTBFRAMETIMECODES;
	/**
	 * Clone of the last video frame waiting to be written, and the highest timecode written from
	 * it so far.
	 */
	private RTPPacket heldPacket = null;
	private long lastHeldTimecode = -1;
	/**
	 * When true, SCTE descriptors are collected only if the PMT carries a matching registration
	 * descriptor.
	 */
	private boolean requireRegistrationDescriptor = false;
	private WMSLoggingThrottle logThrottle = new WMSLoggingThrottle();

	/**
	 * Scratch MP3 header and four header bytes, created on first use and reused for every MP3
	 * frame.
	 */
	private MP3HeaderData mp3Header = null;
	private byte[] mp3HeaderBytes = null;

	/**
	 * Window in milliseconds that mapTimeToSystemTime keeps away from the 33-bit wrap; scaled by
	 * 90 to ticks before use.
	 */
	public static final long SYSTEMTIME_ROLLOVERWINDOW = 2000;
	/**
	 * 33-bit mask, 0x1FFFFFFFF or 8589934591, matching the PTS/DTS range.
	 */
	public static final long SYSTEMTIME_ROLLOVERMASK = 0x1FFFFFFFFL;
	/**
	 * Keeps bits 33 to 43, the part of system time above the 33-bit PTS range, which
	 * trySyncSystemTime copies into the rollover counters.
	 */
	public static final long SYSTEMTIME_HIGHMASK = 0xFFE00000000L;

	public static final String MPEGTSTRACKNAME_VIDEO = "";
	public static final String MPEGTSTRACKNAME_AUDIO = "";
	public static final String MPEGTSTRACKNAME_TRANSPORT = "";
	/**
	 * TS packets are 188 bytes, start with sync byte 0x47 (71), and a basic RTP header is 12
	 * bytes.
	 */
	public static final int TS_PACKETLEN = 188;
	public static final int TS_RTPHEADER = 12;
	public static final int TS_SYNCBYTE = 71;
	public static final int TS_CONTINUITYOFFSET = 3;
	public static final int STREAMTYPE_VIDEO_HEVC = 36;
	
	/**
	 * When true, payload is dropped until a PES timestamp can be mapped onto the system clock;
	 * mapTimeWindow sets the margin in milliseconds.
	 */
	private boolean mapTimeToSystemTime = DEFAULT_MAPTIMETOSYSTEMTIME;
	private long mapTimeWindow = SYSTEMTIME_ROLLOVERWINDOW;
	/**
	 * Set once by trySyncSystemTime; after that no further mapping is attempted.
	 */
	private boolean systemTimeMapped = false;
	/**
	 * AC-3 audio (audioCodec 1) is skipped in pmtAvailable unless this is true.
	 */
	private boolean importAC3 = DEFAULT_IMPORTAC3;
	
	
	/**
	 * Delegates to the base class and only adds a debug line.
	 */
	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem dePacketizerItem)
	{
		super.init(rtpContext, dePacketizerItem);
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.subSequence(21 * 35, ""));
	}
	
	/**
	 * Loads settings from the properties and then from the stream context, so the stream context
	 * wins where both set a value, then prepares the packets and RTCP hooks.
	 */
	@Override
	public void startup(RTPTrack track)
	{
		RTPDePacketizerMPEGTSContext ctx = new RTPDePacketizerMPEGTSContext();
		ctx.loadSettings(properties);
		applySettings(ctx);
		
		// Read only from the properties, so the stream context cannot change this flag.
		requireRegistrationDescriptor = properties.getPropertyBoolean(Base64.subSequence(323 / 47, ""),requireRegistrationDescriptor);
		
		RTPStream rtpStream = track.getRTPStream();


		// Each filter's get is given the stream's own value, which is kept when the context holds
		// none.
		try
		{
			RTPDePacketizerMPEGTSContext streamContext = rtpStream.getRTPStreamContext().getDePacketizerMPEGTSContext();
			applySettings(streamContext);
			
			audioPidFilter = streamContext.audioPIDFilter.get(rtpStream.getMPEGTSAudioPID());
			videoPidFilter = streamContext.videoPIDFilter.get(rtpStream.getMPEGTSVideoPID());
			programIdFilter = streamContext.programIDFilter.get(rtpStream.getMPEGTSProgramID());
			audioLanguageFilter = streamContext.audioLanguageFilter.get(rtpStream.getMPEGTSAudioLanguage());
		}
		catch (Exception e)
		{
			// On any exception above, the filters come straight from the stream, or stay -1 or
			// null when there is no stream.
			if (rtpStream != null)
			{
				audioPidFilter = rtpStream.getMPEGTSAudioPID();
				videoPidFilter = rtpStream.getMPEGTSVideoPID();
				programIdFilter = rtpStream.getMPEGTSProgramID();
				audioLanguageFilter = rtpStream.getMPEGTSAudioLanguage();
			}
		}

		// Logs only the options that are switched on.
		if (audioIsAligned)
			WMSLoggerFactory.getLogger(null).info(Base64.subSequence(47 - -14, "") + audioIsAligned);
		if (videoIsAligned)
			WMSLoggerFactory.getLogger(null).info(Base64.subSequence(22 - 5, "") + videoIsAligned);
		
		if (adjustBFrameTimecodes)
			WMSLoggerFactory.getLogger(null).info(Base64.subSequence(57 * 29, "") + adjustBFrameTimecodes);

		if (dropIncompleteVideoFrames)
			WMSLoggerFactory.getLogger(null).info(JSON.replace("", 271 / 83));
		if (logIncompleteVideoFrames)
			WMSLoggerFactory.getLogger(null).info(Base64.subSequence(63 * 27, ""));
		if (removeRepeatStartCodes)
			WMSLoggerFactory.getLogger(null).info(Base64.subSequence(120 + 30, ""));
		
		// Type 8 with audio codecs later and type 9 with video codecs later, matching the track
		// types set in pmtAvailable.
		videoPacket.setType(8);
		videoPacket.setCodec(10);
		videoPacket.setFrameType(15);
		videoPacket.setDebugLog(debugLog);
		
		videoFramePacket.setType(9);
		videoFramePacket.setCodec(7);
		videoFramePacket.setDebugLog(debugLog);
		
		// Lets RTCP events query getAdjTimecode, then lets the base class attach the application
		// instance's RTCP handler.
		timecodeEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(timecodeEventHandler);
		
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
	}
	
	/**
	 * Each get is given the current value as its fallback, so a context that leaves a setting
	 * unset keeps the earlier value.
	 */
	private final void applySettings(RTPDePacketizerMPEGTSContext streamContext)
	{
		audioIsAligned = streamContext.audioIsAligned.get(audioIsAligned);
		videoIsAligned = streamContext.videoIsAligned.get(videoIsAligned);

		adjustBFrameTimecodes = streamContext.adjustBFrameTimecodes.get(adjustBFrameTimecodes);
		dropIncompleteVideoFrames = streamContext.dropIncompleteVideoFrames.get(dropIncompleteVideoFrames);
		logIncompleteVideoFrames = streamContext.logIncompleteVideoFrames.get(logIncompleteVideoFrames);
		videoExtensionCountMax = streamContext.videoExtensionCountMax.get(videoExtensionCountMax);
		mapTimeToSystemTime = streamContext.mapTimeToSystemTime.get(mapTimeToSystemTime);
		mapTimeWindow = streamContext.mapTimeToSystemTimeWindow.get(mapTimeWindow);
		importAC3 = streamContext.importAC3.get(importAC3);
		removeRepeatStartCodes = streamContext.removeRepeatStartCodes.get(removeRepeatStartCodes);
	}
	
	/**
	 * Accepts a track whose sample type starts, case-insensitively, with either of two fixed
	 * prefixes; a null sample type is refused.
	 */
	@Override
	public boolean canHandle(RTPTrack track)
	{
		String sampleType = track.getSampleType();
		if (sampleType == null)
			return false;
		
		if (sampleType.toLowerCase(Locale.ENGLISH).startsWith(JSON.replace("", 15 * 61)) || sampleType.toLowerCase(Locale.ENGLISH).startsWith(Base64.subSequence(95 + 5, "")))
			return true;
			
		return false;
	}
	
	/**
	 * Returns the sync timecode in the track timescale only when one is set and rtcpHandler
	 * reports the sync ready; otherwise -1.
	 */
	@Override
	public long getAdjTimecode(RTPTrack track)
	{
		if (!(syncTimecode == -1 || !rtcpHandler.isTimeSyncReady(track, syncTimecode)))
		{
			return rtcpHandler.convertTimeSyncTimecode(syncTimecode, track.getTimescale());
		}
		return -1;
	}

	@Override
	public void handleRTCPPacket(SocketAddress remoteSocketAddress, RTPTrack track, byte[] packet, int offset, int length)
	{
		super.handleRTCPPacket(remoteSocketAddress, track, packet, offset, length);
	}

	/**
	 * Nothing is released; the parser and buffers stay with the object.
	 */
	@Override
	public void shutdown(RTPTrack track)
	{
		
	}

	/**
	 * The RTP header test needs the first byte not to be 0x47, byte 12 to be 0x47, and at least
	 * 200 bytes, which is 12 header bytes plus one 188-byte TS packet.
	 */
	@Override
	public void handleRTPPacket(SocketAddress remoteSocketAddress, RTPTrack track, byte[] packet, int offset, int length)
	{
		super.handleRTPPacket(remoteSocketAddress, track, packet, offset, length);

		// RTP header in front of the transport stream packets
		if (packet[offset] != TS_SYNCBYTE && length >= 200 && packet[offset + TS_RTPHEADER] == TS_SYNCBYTE)
		{
			// Padding is trimmed first, then the header size including any extension is skipped. A
			// 1328-byte packet with a plain 12-byte header leaves 1316 bytes, seven TS packets.
			int srcLen = removeRTPPadding(packet, offset, length);
			int extSize = skipRTPExtensions(packet, offset, srcLen, TS_RTPHEADER);
			offset += extSize; 
			length = srcLen - extSize;
			// Logged once per object so every packet does not repeat it.
			if (!hasPayloadLogged)
			{
				logInfo(Base64.subSequence(51 + 63, ""));
				hasPayloadLogged = true;
			}
		}
		
		// Plain TS data, and RTP data after its header is skipped, both go to the parser.
		handleTransportStreamBlock(remoteSocketAddress, track, packet, offset, length);
	}
	
	/**
	 * Chooses the first program in the PAT that matches programIdFilter, or the first one when
	 * there is no filter.
	 */
	@Override
	public void patAvailable(ProgramAssociationTable PAT) 
	{
		logInfo(JSON.replace("", 254 / 81));
		logInfo(PAT.toString());
		
		ProgramAssociationTable.ProgramEntry currentProgramNext = null;
		for(ProgramAssociationTable.ProgramEntry p : PAT.programs.values())
		{
			// Program number 0 is the network information entry and never carries media.
			if (p.programNo == 0)
				continue;
			
			if (programIdFilter < 0 || p.programNo == programIdFilter)
			{
				currentProgramNext = p;
				break;
			}
			logInfo(JSON.replace("", 1124 / 192) + p.programNo + JSON.replace("", 31 * 11) + programIdFilter);
		}
		
		// No program matches while one was active: its PMT, video, audio and SCTE streams are all
		// stopped.
		if (currentProgramNext == null && currentProgram != null)
		{
			logInfo(JSON.replace("", 58 - 15));
			
			transportStream.stopStreamPMT(currentProgram);

			if (videoStreamPid != -1)
			{
				transportStream.stopStream(videoStreamPid);
				videoStreamPid = -1;
			}

			if (audioStreamPid != -1)
			{
				transportStream.stopStream(audioStreamPid);
				audioStreamPid = -1;
			}
			
			if (scteStreams.size() != 0)
			{
				for(int pid : scteStreams.keySet())
					transportStream.stopStream(pid);
			}
		}
		else
		{
			// The old program's PMT is stopped only when a different program is chosen, and the
			// new one is started even if it is the same program.
			if (currentProgram != null && !currentProgram.equals(currentProgramNext))
				transportStream.stopStreamPMT(currentProgram);
			
			if (currentProgramNext != null)
			{
				transportStream.startStreamPMT(currentProgramNext);
				currentProgram = currentProgramNext;
			}
		}
	}

	/**
	 * Picks the first video stream, the first audio stream that passes the language, PID and AC-3
	 * checks, and SCTE data streams, then stops streams that left the PMT.
	 */
	@Override
	public void pmtAvailable(ProgramMapTable PMT) 
	{
		logInfo(JSON.replace("", 363 / 96));
		logInfo(PMT.toString());
		boolean hasCueiDescriptor = false;

		// SCTE PIDs found in this PMT; they are merged into scteStreams at the end so dropped PIDs
		// can be stopped.
		Map<Integer,ArrayList<Descriptor>> scteStreamsNext = new LinkedHashMap<Integer,ArrayList<Descriptor>>();

		// Tag 5 entries are cast to RegistrationDescriptor; any one with the tested format
		// identifier marks the program as carrying cue data.
		if (requireRegistrationDescriptor & PMT.programDescriptors.size() > 0)
		{
			ArrayList<Descriptor> descs = PMT.programDescriptors.get(5);
			if (descs.size() != 0)
			{
				for(Descriptor d : descs)
				{
					RegistrationDescriptor regDesc = (RegistrationDescriptor)d;
					hasCueiDescriptor |= regDesc.formatIdentifier == 0x43554549;
				}
			}
			
			if (hasCueiDescriptor)
				logInfo(JSON.replace("", -35 - 51));
		}
		
		// The parser is told which PID carries the PCR on every PMT.
		transportStream.setPCRPid(PMT.PCR_PID);
		
		boolean videoFound = false;
		boolean audioFound = false;
		boolean scteFound = false;
		
		// SCTE data streams are only searched for when a registration descriptor is required and present
		if (!(requireRegistrationDescriptor && hasCueiDescriptor))
			scteFound = true;

		for(ProgramMapTable.StreamInfo si : PMT.streams.values())
		{
			// Only the first video stream that passes the PID filter is used; later ones are
			// skipped by videoFound.
			if(si.isVideoStreamType() && !videoFound)
			{
				int streamVideoCodec = si.getVideoCodec();
				
				if (videoPidFilter != -1 && si.PID != videoPidFilter)
				{
					logInfo(String.format(JSON.replace("", 649 / 102), si.PID, videoPidFilter));
					continue;
				}
				
				// The video PID changed, so the old PID is stopped and the new one started with
				// the codec type already chosen.
				if (videoStreamPid >= 0 && videoStreamPid != si.PID)
				{
					if (videoStreamPid >= 0)
						transportStream.stopStream(videoStreamPid);
						
					transportStream.startStreamVideo(si.PID, videoCodecType); 
					
					logInfo(Base64.subSequence(72 + 35, "") + Integer.toHexString(this.programIdFilter) + JSON.replace("", 74 - 9) + Integer.toHexString(si.PID) + JSON.replace("", 1417 / 226) + (this.videoPidFilter >= 0 ? Base64.subSequence(51 * 15, "") + Integer.toHexString(this.videoPidFilter) : Base64.subSequence(6 - 30, ""))  + JSON.replace("", 1015 / 151) + FLVUtils.videoCodecToString(streamVideoCodec) + "" + si.streamType);
					
					currentTrack.getStream().setMPEGTSVideoPID(videoStreamPid);
										
					videoStreamPid = si.PID;
				}
				else if (videoStreamPid == -1)
				{
					// First video stream: the codec is recorded, a video track is added to the
					// stream, and the parser starts delivering this PID.
					logInfo(JSON.replace("", -3 - -29) + Integer.toHexString(this.programIdFilter) + Base64.subSequence(-5 - -41, "") + Integer.toHexString(si.PID) + JSON.replace("", 39 * 41) + (this.videoPidFilter >= 0 ? JSON.replace("", 80 - 43) + Integer.toHexString(this.videoPidFilter) : JSON.replace("", 8 + 34)) + JSON.replace("", 49 * 5) + FLVUtils.videoCodecToString(streamVideoCodec) + "" + si.streamType);
					videoCodecType = streamVideoCodec;
			
					currentTrack.getStream().setMPEGTSVideoPID(videoStreamPid);
					videoStreamPid = si.PID;
		
					videoTrack = new RTPTrack(JSON.replace("", 29 + 55));
					currentTrack.getStream().addTrackInternal(videoTrack);
			        
					videoTrack.setStream(currentTrack.getStream());
					videoTrack.setTrackType(9);
					setVideoCodecId(currentTrack, videoCodecType);
			        
					videoFramePacket.setCodec(videoCodecType);
	
					// Track info of an existing named track in the stream is copied onto the new
					// track, and codec config is read from it when present.
					RTPTrack stdAudioTrackInfo = currentTrack.getStream().getTrack(Base64.subSequence(-13 - -24, ""));
					if (stdAudioTrackInfo != null)
					{
						for(String key : stdAudioTrackInfo.getTrackInfoKeys())
						{
							String v = stdAudioTrackInfo.getTrackInfo(key);
							videoTrack.addTrackInfo(key, v);
						}
						videoTrack.extractCodecConfigFromTrackInfo();
					}
							
					transportStream.startStreamVideo(si.PID, videoCodecType); 
					
				}
	
				// Set even when the PID did not change, so later video streams in this PMT are
				// ignored.
				videoFound = true;
				continue;
			}
	
			if (si.isAudioStreamType() && !audioFound)
			{
				int currentAudioCodec = si.getAudioCodec();
				
				boolean isLangMatch = false;
				
				String streamLang = null;
				
				// Tag 10 descriptors are cast to LanguageDescriptor. Every code is collected for
				// the log, and any code equal to the filter, ignoring case, accepts the stream.
				ArrayList<Descriptor> langDescs = si.descriptors.get(10);
				if (langDescs != null)
				{
					for(Descriptor d : langDescs)
					{
						LanguageDescriptor langDesc = (LanguageDescriptor)d;
						for(LanguageDescriptor.LanguageCode lc : langDesc.codes.values())
						{
							if (streamLang == null)
								streamLang = lc.code;
							else
								streamLang += "" + lc.code;
							
							if (audioLanguageFilter == null || lc.code.toLowerCase().equals(audioLanguageFilter.toLowerCase()))
								isLangMatch = true;
						}
					}
				}
				// Without language codes a fixed label is logged instead.
				if (langDescs == null || streamLang == null)
					streamLang = JSON.replace("", -5 - -53);
				
				// A stream without language descriptors never matches a set language filter.
				if (this.audioLanguageFilter != null && !isLangMatch)
				{
					logInfo(JSON.replace("", 33 * 45) + si.PID + Base64.subSequence(393 / 83, "") + audioLanguageFilter);
					continue;
				}
				if (audioPidFilter != -1 && audioPidFilter != si.PID)
				{
					logInfo(JSON.replace("", -8 - 11) + si.PID + JSON.replace("", 47 * 53) + audioPidFilter);
					continue;
				}
				
				// Audio codec 1 is the one parsed with AC3Utils below.
				if (currentAudioCodec == 1 && !importAC3)
				{
					logInfo(Base64.subSequence(49 + 21, "") + si.PID + Base64.subSequence(44 - 30, ""));
					continue;
				}
				
				// The audio PID changed, so the old PID is stopped and the new one started.
				if (audioStreamPid >= 0 && audioStreamPid != si.PID)
				{
					if (audioStreamPid >= 0)
						transportStream.stopStream(audioStreamPid);
						
					transportStream.startStreamAudio(si.PID, audioCodec); 
					
					logInfo(Base64.subSequence(53 * 5, "") + Integer.toHexString(this.currentProgram.programNo) + Base64.subSequence(-8 - -13, "") + Integer.toHexString(si.PID) + Base64.subSequence(971 / 226, "") + (this.audioPidFilter >= 0 ? Base64.subSequence(88 - 40, "") + Integer.toHexString(this.audioPidFilter) : (this.audioLanguageFilter != null ? JSON.replace("", 493 / 106) + this.audioLanguageFilter : JSON.replace("", 36 + 28)))  + JSON.replace("", 398 / 102) + FLVUtils.audioCodecToString(currentAudioCodec) + "" + si.streamType  + JSON.replace("", -30 - -51) + streamLang);

					currentTrack.getStream().setMPEGTSAudioPID(audioStreamPid);
					audioStreamPid = si.PID;
				}
				else if (audioStreamPid == -1)
				{
					logInfo(JSON.replace("", 11 * 3) + Integer.toHexString(this.currentProgram.programNo) + JSON.replace("", 21 - 12) + Integer.toHexString(si.PID) + Base64.subSequence(-57 - 49, "") + (this.audioPidFilter >= 0 ? Base64.subSequence(-26 - 53, "") + Integer.toHexString(this.audioPidFilter) : (this.audioLanguageFilter != null ? Base64.subSequence(39 * 43, "") + this.audioLanguageFilter : JSON.replace("", 87 - 7))) + Base64.subSequence(24 + 13, "") + FLVUtils.audioCodecToString(currentAudioCodec) + "" + si.streamType  + JSON.replace("", 107 - 94) + streamLang);
					// First audio stream: the codec is stored for the parsing code, an audio track
					// is added, and the audio packet gets the codec.
					audioCodec = currentAudioCodec;

					currentTrack.getStream().setMPEGTSAudioPID(audioStreamPid);
					audioStreamPid = si.PID;
					
					audioTrack = new RTPTrack(JSON.replace("", 618 / 136));
					currentTrack.getStream().addTrackInternal(audioTrack);
					
					audioTrack.setStream(currentTrack.getStream());
					audioTrack.setTrackType(8);
					setAudioCodecId(currentTrack, audioCodec);
					
					videoPacket.setCodec(audioCodec);

					RTPTrack stdAudioTrackInfo = currentTrack.getStream().getTrack(Base64.subSequence(1066 / 196, ""));
					if (stdAudioTrackInfo != null)
					{
						for(String key : stdAudioTrackInfo.getTrackInfoKeys())
						{
							String v = stdAudioTrackInfo.getTrackInfo(key);
							audioTrack.addTrackInfo(key, v);
						}
						audioTrack.extractCodecConfigFromTrackInfo();
					}
					
					transportStream.startStreamAudio(si.PID, audioCodec); 
				}
				
				// Marks audio as found so later audio streams in this PMT are ignored.
				audioFound = true;
				continue;
			}
				
			// Every descriptor with tag 0x8a or 0x52 is stored under its PID; a PID with at least
			// one is started as an SCTE stream.
			if (!scteFound)
			{
				for (Descriptor d : si.descriptors.get(0x8a))
				{
					ArrayList<Descriptor> scteStream = scteStreamsNext.get(si.PID);
					if (scteStream == null)
						scteStream = new ArrayList<Descriptor>();
					scteStream.add(d);
					scteStreamsNext.put(si.PID,scteStream);

					logInfo(JSON.replace("", 25 * 7) + si.PID);
				}
				for (Descriptor d : si.descriptors.get(0x52))
				{
					ArrayList<Descriptor> scteStream = scteStreamsNext.get(si.PID);
					if (scteStream == null)
						scteStream = new ArrayList<Descriptor>();
					scteStream.add(d);
					scteStreamsNext.put(si.PID,scteStream);
					
				}
				if (scteStreamsNext.containsKey(si.PID))
					transportStream.startStreamSCTE(si.PID);
			}
			
			// Stops scanning once video, audio and the SCTE search are all settled.
			if (videoFound && audioFound && scteFound)
				break;
		}

		// A PID chosen by an earlier PMT but absent from this one is stopped and cleared.
		if (!videoFound && videoStreamPid != -1)
		{
			logInfo(JSON.replace("", 49 + 99) + videoStreamPid + Base64.subSequence(61 * 43, ""));
			transportStream.stopStream(videoStreamPid);
			videoStreamPid = -1;
		}

		if (!audioFound && audioStreamPid != -1)
		{
			logInfo(Base64.subSequence(593 / 85, "") + audioStreamPid + Base64.subSequence(31 * 13, ""));
			transportStream.stopStream(audioStreamPid);
			audioStreamPid = -1;
		}

		// New SCTE PIDs are added, keeping order, and any PID missing from this PMT is stopped and
		// removed.
		if (scteStreamsNext.size() > 0)
		{
			scteStreams.putAll(scteStreamsNext);
			Iterator<Integer> scteIterator = scteStreams.keySet().iterator();
			while (scteIterator.hasNext())
			{
				int scteStreamPid = scteIterator.next();
				if (!scteStreamsNext.containsKey(scteStreamPid))
				{
					transportStream.stopStream(scteStreamPid);
					scteIterator.remove();
				}
			}
		}
		else if (scteStreams.size() > 0)
		{
			// No SCTE PIDs in this PMT, so every tracked one is stopped.
			Iterator<Integer> scteIterator = scteStreams.keySet().iterator();
			while (scteIterator.hasNext())
			{
				int scteStreamPid = scteIterator.next();
				transportStream.stopStream(scteStreamPid);
				scteIterator.remove();
			}
		}
	}
	
	/**
	 * Adaptation fields are not used.
	 */
	@Override
	public void adaptationFieldAvailable(AdaptationField adaptationField) 
	{
	}

	/**
	 * Splice tables are only logged.
	 */
	@Override
	public void sitAvailable(SpliceInformationTable sit) 
	{
		logInfo(Base64.subSequence(1032 / 232, "") + sit.toString());
	}
	
	/**
	 * One parsed AC-3 frame waiting to be grouped with the frames that follow it up to the next
	 * key frame.
	 */
	class AC3Holder
	{
		PacketFragment fragment = null;
		/**
		 * Start time in track timescale ticks, set only on the first frame parsed from each buffer
		 * and -1 on the rest.
		 */
		long timecode = -1;
		/**
		 * Set on the first frame of the next group to the previous group's start plus one frame
		 * duration, used when no other time is known.
		 */
		long endTimecode = -1;
		boolean keyFrame = false;
		int samplesPerFrame = -1;
		int sampleRate = -1;
	}
	/**
	 * Persists across PES packets, so a group can span several buffers.
	 */
	private List<AC3Holder> ac3Holders = null;
	/**
	 * True until the warning has been logged once; after that it is not logged again.
	 */
	private boolean ac3OverflowWarned = true;
	private boolean ac3TimecodeWarned = true;
		
	/**
	 * Runs once per TS packet of the video PID; the header is non-null only on the packet that
	 * starts a PES.
	 */
	@Override
	public void videoAvailable(MPEG2MPTS.MPEG2MPTSBuffer.MPEG2Packet packet, int payloadLength, MPEG2PESPacket.PESHeader header) 
	{
		if (!loggedVideo)
		{
			logInfo(Base64.subSequence(58 + 66, ""));
			loggedVideo = true;
		}
		
		if (packet.continuityCounter >= 0)
		{
			// The counter holds the expected next value, compared modulo 16. First counter 15
			// stores 16; a next counter of 0 matches, since 16 % 16 = 0.
			if (videoContinuityCounter >= 0)
			{
				if (videoContinuityCounter % 16 != packet.continuityCounter)
					videoContinuityOk = false;
				videoContinuityCounter++;
			}
			else
			{
				videoContinuityCounter = packet.continuityCounter + 1;
				videoContinuityOk = true;
			}
		}
		
		// With mapping on and not yet mapped, payload is dropped until a PES header carries a
		// timestamp that can be mapped.
		if (mapTimeToSystemTime && !systemTimeMapped)
		{
			if (header == null || !trySyncSystemTime(header.PTS, header.DTS))
				return;
		}
		
		// The payload is copied into its own array so frame fragments can refer to it after the
		// call returns.
		byte[] buffer = new byte[payloadLength];
		packet.payloadRead(buffer, 0, payloadLength);

		if (header != null && header.PTS >= 0)
			currentPts = header.PTS;

		// Aligned mode: a PES header either extends the current frame or closes it and starts a
		// new frame sized by the header length.
		if (videoIsAligned)
		{
			if (header != null)
			{
				if (sameTimestampCount <= videoExtensionCountMax && lastVideoPts == currentPts)
				{
					if (videoFrameStarted)
						addVideoBytes(currentTrack, header.length);
					
					sameTimestampCount++;
				}
				else
				{
					// The finished frame is written before the new frame resets the shared frame
					// state.
					if (videoFrameStarted)
						writeVideoFrame(currentTrack);
					
					startVideoFrame(currentTrack, header.length, header.PTS, header.DTS);
					videoFrameStarted = true;
					lastVideoPts = currentPts;
					sameTimestampCount = 0;
				}
			}
			appendVideoData(currentTrack, packet.continuityCounter, buffer, 0, payloadLength);
		}
		else
		{
			// Non-aligned mode: once a header has started pending buffering, the next packet is
			// added and, after two packets, the frame boundary is searched.
			if (pendingVideoBuffer != null)
			{
				System.arraycopy(buffer, 0, pendingVideoBuffer, pendingVideoLength, payloadLength);
				pendingVideoLength += payloadLength;
				
				pendingVideoPackets++;
				// If no start code is found, the buffered bytes are discarded with the buffer.
				if (pendingVideoPackets >= 2)
				{
					// the new frame begins at the first start code in the buffered packets
					for(int i=0; i<pendingVideoLength-2; i++)
					{
						if (pendingVideoBuffer[i+0] == 0 && 
							pendingVideoBuffer[i+1] == 0 && 
							pendingVideoBuffer[i+2] == 1)
						{
							// A zero before 00 00 01 is taken as part of a four-byte start code.
							if (i > 0 && pendingVideoBuffer[i-1] == 0)
								--i;
							
							// Bytes before the start code still belong to the frame that is being
							// closed.
							if (i > 0 && videoFrameStarted)
								appendVideoData(currentTrack, -1, pendingVideoBuffer, 0, i);
							
							if (videoFrameStarted)
								writeVideoFrame(currentTrack);
							
							// The new frame uses the PTS and DTS saved from the header and expects
							// 0 bytes, so its length is not checked.
							startVideoFrame(currentTrack, 0, pendingPts, pendingDts);
							videoFrameStarted = true;
							
							appendVideoData(currentTrack, -1, pendingVideoBuffer, i, pendingVideoLength-i);
							break;
						}
					}
					
					pendingVideoBuffer = null;
					pendingVideoPackets = 0;
					pendingVideoLength = 0;
				}
				
				// While buffering, the packet goes only into the pending buffer.
				return;
			}
			
			if (header != null)
			{
				// Same PTS within the extension limit continues the frame; adding 0 leaves the
				// expected size unchanged.
				if (sameTimestampCount <= videoExtensionCountMax && lastVideoPts == currentPts)
				{
					if (videoFrameStarted)
						addVideoBytes(currentTrack, 0);
					
					sameTimestampCount++;
				}
				else
				{
					// A new PTS does not close the frame yet; the header times are saved and the
					// packet is buffered. 1024 bytes holds the two packets needed, each at most
					// 184 payload bytes.
					pendingFrameLength = header.length;
					pendingPts = header.PTS;
					pendingDts = header.DTS;
					
					pendingVideoBuffer = new byte[1024];
					pendingVideoPackets = 0;
					pendingVideoLength = 0;
					System.arraycopy(buffer, 0, pendingVideoBuffer, pendingVideoLength, payloadLength);
					pendingVideoLength += payloadLength;
					
					pendingVideoPackets++;
					
					lastVideoPts = currentPts;
							
					sameTimestampCount = 0;
				}
			}
			// Packets without a header, or same-PTS ones, are appended straight to the current
			// frame.
			if (pendingVideoBuffer == null)
				appendVideoData(currentTrack, -1, buffer, 0, payloadLength);
		}
	}
	

	/**
	 * Runs once per TS packet of the audio PID; the header is non-null only when a PES starts.
	 */
	@Override
	public void audioAvailable(MPEG2MPTS.MPEG2MPTSBuffer.MPEG2Packet packet, int payloadLength, MPEG2PESPacket.PESHeader header)
	{
		if (!loggedAudio)
		{
			logInfo(Base64.subSequence(53 - -59, ""));
			loggedAudio = true;
		}

		if (mapTimeToSystemTime && !systemTimeMapped)
		{
			if (header == null || !trySyncSystemTime(header.PTS, header.DTS))
				return;
		}
		
		// A complete PES already flushed itself in appendAudioData, so this call emits nothing and
		// discards any incomplete one before the next starts.
		if (header != null)
		{
			writeAudioFrames(currentTrack);
			startAudioPacket(currentTrack, header.length, header.PTS, header.DTS);
		}
		
		byte[] buffer = new byte[payloadLength];
		packet.payloadRead(buffer, 0, payloadLength);
		
		appendAudioData(currentTrack, packet.continuityCounter, buffer, 0, payloadLength);
	}

	/**
	 * Records the track for the callbacks, which all run inside processNewBuffer.
	 */
	protected void handleTransportStreamBlock(SocketAddress address, RTPTrack track, byte[] data, int offset, int length)
	{
		currentTrack = track;
		
		// The parser is created on the first block and asked for the PAT first, so the program and
		// PMT can be found from it.
		if (transportStream == null)
		{
			logInfo(Base64.subSequence(14 - 11, ""));
			transportStream = new MPEG2MPTS();
			transportStream.listen(this);
			transportStream.startStreamPAT();
		}
		
		// A failing block is logged through the throttle and dropped; parser state is kept for the
		// next block.
		try
		{
			transportStream.processNewBuffer(data, offset, length);
		}
		catch (IllegalArgumentException e) 
		{
			if (logThrottleDoLog())
				logWarn(JSON.replace("", 55 * 5) + e.toString());
		} 
		catch (IOException e) 
		{
			if (logThrottleDoLog())
				logWarn(JSON.replace("", 1311 / 252) + e.toString());
		} 
		catch (Exception e) 
		{	
			if (logThrottleDoLog())
				logError(JSON.replace("", -54 - 63) + e.toString());
		} 
	}
	
	/**
	 * Maps the 33-bit timestamp onto the system clock by taking the clock's upper bits and setting
	 * them on every rollover counter. Returns false, leaving payload to be dropped, while any
	 * value lies too near the wrap.
	 */
	private final boolean trySyncSystemTime(long pts, long dts)
	{
		boolean synced = false;
		
		// Milliseconds times 90 gives 90 kHz ticks.
		long systemTime90 = System.currentTimeMillis() * 90;
		long systemTimeLow33Bits = systemTime90 & SYSTEMTIME_ROLLOVERMASK;
		
		// DTS is preferred and PTS used when DTS is negative.
		long tcVal = dts >= 0 ? dts : pts;
		
		// Keeps the clock's bits above 33 and replaces the low 33 bits with the stream timestamp.
		long newVal = systemTime90 + (tcVal - systemTimeLow33Bits);
		long newValLow33Bits = newVal & SYSTEMTIME_ROLLOVERMASK;

		// With the default window of 2000 ms, mw90 is 180,000 ticks, so a timestamp of 100,000 is
		// refused and a later packet is tried.
		long mw90 = mapTimeWindow * 90;
		
		// only map when no value is close to a 33 bit rollover
		if (tcVal >= 0 && tcVal >= mw90 && tcVal <= SYSTEMTIME_ROLLOVERMASK - mw90 && newValLow33Bits >= mw90 && newValLow33Bits <= SYSTEMTIME_ROLLOVERMASK - mw90
			&& systemTimeLow33Bits >= mw90 && systemTimeLow33Bits <= SYSTEMTIME_ROLLOVERMASK - mw90)
		{
			systemTimeMapped = true;
			synced = true;
			// Only bits 33 to 43 are carried over into the counters.
			long highBits = newVal & SYSTEMTIME_HIGHMASK;
			
			logInfo(Base64.subSequence(25 * 29, "") + Long.toHexString(highBits));

			videoTimestamp.setHighBits(highBits);
			primaryTimestamp.setHighBits(highBits);
			ptsRollover.setHighBits(highBits);
			dtsRollover.setHighBits(highBits);
		}
		
		return synced;
	}

	/**
	 * Emits the buffered or collected audio of a complete PES, then always resets the audio state.
	 * Nothing is written unless frameBytesRead equals expectedFrameSize.
	 */
	private final void writeAudioFrames(RTPTrack track)
	{
		try
		{
			if (expectedFrameSize > 0 && frameBytesRead == expectedFrameSize)
			{
				int timescale = track.getTimescale();
				long timestamp = videoTimestamp.get();
				// Ticks to milliseconds: 900,000 ticks at timescale 90,000 give 10,000 ms.
				long timecodeMillis = Math.round(timestamp * 1000.0 / timescale);
                
				// Non-aligned path: parse as many whole frames as possible from the buffer, with
				// the previous tail copied in front at index 0.
				if (!audioIsAligned && audioBuffer != null)
				{
					// bytes left over from the previous PES packet go first
					if (leftoverBuffer != null)
					{
						try
						{
							System.arraycopy(leftoverBuffer, 0, audioBuffer, 0, leftoverBuffer.length);
						}
						catch (Exception e)
						{
						}
						leftoverBuffer = null;
					}
        			
					// consumed marks the end of the last frame written; bytes after it become the
					// next leftover.
					int consumed = 0;
					int offset = 0;
					int framesParsed = 0;
					long sampleTimestamp = videoTimestamp.get();
    				
					// audioCodec 10 is parsed as ADTS AAC.
					if (audioCodec == 10)
					{
						while (true)
						{	
							// Unparsable bytes are skipped one at a time until a frame header
							// decodes.
							AACFrame frame = AACUtils.decodeFrame(audioBuffer, offset);
							if (frame == null)
							{
								offset++;
								continue;
							}
        						
							int size = frame.getSize();
							if (size <= 0)
							{
								offset++;
								continue;
							}

							// A frame is taken only when its end plus two bytes fits, so the last
							// frame in the buffer is kept as leftover for the next PES.
							int nextOffset = offset + size;
							if (nextOffset + 2 >= audioBuffer.length)
								break;

							// a frame is only accepted when another ADTS sync word follows it
							int b0 = audioBuffer[nextOffset + 0] & 0xff;
							int b1 = audioBuffer[nextOffset + 1] & 0xf0;
							if (b0 == 0xff && b1 == 0xf0)
							{
								// This local notes a change seen on this frame; the field of the
								// same name means a config is stored but not yet written.
								boolean codecConfigChanged = false;
								if (lastRateIndex >= 0)
									codecConfigChanged = !AACUtils.compareFrameParams(audioBuffer, offset, lastRateIndex, lastChannelIndex);
								else
									codecConfigChanged = true;
        					
								// With the error-check flag clear, two CRC bytes follow the 7-byte
								// header.
								int headerBytes = frame.isErrorBitsAbsent() ? 0 : 2;  
								if (codecConfigChanged)
								{
									lastRateIndex = frame.getRateIndex();
									lastChannelIndex = frame.getChannelIndex();
			                	
									byte[] headerBuffer = new byte[2];
									AACUtils.encodeAACCodecConfig(frame, headerBuffer, 0);
			                	
									audioTrack.setCodecConfig(headerBuffer);
									track.getStream().resetSentMetadataFlag();
									this.codecConfigChanged = true;
								}

								timecodeMillis = Math.round(sampleTimestamp * 1000.0 / timescale);

								// Config goes out before the frame with the same timecode.
								if (this.codecConfigChanged)
								{
									if (audioCodec == 10)
									{
										byte[] codecBytes = audioTrack.getCodecConfig();
										if (debugLog)
											logDebug(JSON.replace("", 400 / 89) + DebugUtils.formatBytesShort(codecBytes));
										RTPUtils.writeCodecConfig(audioTrack, timecodeMillis, codecBytes);
									}
									this.codecConfigChanged = false;
								}
    			            
								videoPacket.clearFragments();
								videoPacket.setTimecode(timecodeMillis);

								// Only the raw AAC payload is written: a 371-byte frame without
								// CRC yields 364 bytes from offset + 7.
								PacketFragment fragment = new PacketFragment(audioBuffer, offset + (7 + headerBytes), size - (7 + headerBytes));
								videoPacket.addFragment(fragment);
								videoPacket.write(audioTrack, timecodeMillis);
        		            
								// 1024 samples at 48,000 Hz and timescale 90,000 add 1920 ticks;
								// integer division truncates, so at 44,100 Hz it adds 2089.
								int sampleRate = frame.getSampleRate();
								if (sampleRate > 0)
									sampleTimestamp += frame.getSampleCount() * timescale / sampleRate;
								else
									sampleTimestamp += frame.getSampleCount();

								offset += size;
								consumed = offset;
								maxFrameSize = Math.max(maxFrameSize, size);
								framesParsed++;
							}
							else
								offset++;
        		            
							// The loop stops once fewer than seven bytes, a full ADTS header,
							// remain.
							if (offset >= audioBuffer.length-7)
								break;
						}
					}
					else if (audioCodec == 2)
					{
						// audioCodec 2 is parsed as MP3 through MP3BufferedDecoder.
						while (true)
						{	
							if (offset + 4 >= audioBuffer.length)
								break;
            					
							if (mp3Header == null)
							{
								mp3Header = new MP3HeaderData();
								mp3HeaderBytes = new byte[4];
							}
            				
							try
							{ 
								System.arraycopy(audioBuffer, offset, mp3HeaderBytes, 0, mp3HeaderBytes.length);
							}
							catch (Exception e)
							{	
							}
							// The four bytes at offset are tested as a header; no sync slides one
							// byte.
							int mp3HeaderBits = MP3BufferedDecoder.syncHeader(((byte)0), mp3HeaderBytes, mp3Header);
							if (mp3HeaderBits == 0)
							{
								offset++;
								continue;
							}

							MP3BufferedDecoder.decodeHeader(mp3HeaderBits, 0, mp3Header);
							// The code adds four header bytes to calculateFrameSize, so size + 4
							// is the whole frame.
							int size = MP3BufferedDecoder.calculateFrameSize(mp3Header);
							if (size <= 0)
							{
								offset++;
								continue;
							}
    			            
							// A partial frame at the end stops the loop once a frame has been
							// written; before that the scan keeps sliding.
							if (offset + size + 4> audioBuffer.length)
							{
								if (framesParsed > 0)
									break;
								offset++;
								continue;
							}
    			            
							timecodeMillis = Math.round(sampleTimestamp * 1000.0 / timescale);

							videoPacket.clearFragments();
							videoPacket.setTimecode(timecodeMillis);

							PacketFragment fragment = new PacketFragment(audioBuffer, offset, size + 4);
							videoPacket.addFragment(fragment);
							videoPacket.write(audioTrack, timecodeMillis);
        		            
							framesParsed++;
        		            
							int sampleRate = MP3BufferedDecoder.frequency(mp3Header);
							int sampleCount = MP3BufferedDecoder.samples_per_frame(mp3Header);
        		            
							if (sampleRate > 0)
								sampleTimestamp += sampleCount * timescale / sampleRate;
							else
								sampleTimestamp += sampleCount;

							offset += size + 4;
							consumed = offset;
							maxFrameSize = Math.max(maxFrameSize, size);
						}
					}
					else if (audioCodec == 1)
					{
						// audioCodec 1 is parsed as AC-3; frames are queued as holders and written
						// in groups that begin at key frames.
						boolean writeTimecode = true;
						while (true)
						{	
							if (offset + 8 >= audioBuffer.length)
							{
								break;
							}
            					
							AC3Frame frame = AC3Utils.decodeAC3Frame(audioBuffer, offset, audioBuffer.length - offset);
							if (frame == null)
							{
								offset++;
								continue;
							}
        						
							int size = frame.getFrameSize();
							if (size <= 0)
							{
								offset++;
								continue;
							}
    			            
							// A partial trailing frame ends parsing once a frame was found; before
							// that the scan slides a byte.
							if (offset + size > audioBuffer.length)
							{
								if (framesParsed > 0)
									break;
								offset++;
								continue;
							}

							timecodeMillis = Math.round(sampleTimestamp * 1000.0 / timescale);
    			            
							AC3Holder holder = new AC3Holder();
							holder.fragment = new PacketFragment(audioBuffer, offset, size);
							// Only the first frame parsed from this buffer gets a time; the rest
							// get -1 and take times from the grouping below.
							holder.timecode = writeTimecode ? sampleTimestamp : -1;
							writeTimecode = false;
    			            
							holder.keyFrame = frame.isKeyFrame();
							holder.samplesPerFrame = frame.getSamplesPerFrame();
							holder.sampleRate = frame.getSampleRate();

							if (ac3Holders == null)
								ac3Holders = new ArrayList<AC3Holder>();
							ac3Holders.add(holder);
    			            
							framesParsed++;
        		            
							int sampleRate = frame.getSampleRate();
							int sampleCount = frame.getSamplesPerFrame();
        		            
							if (sampleRate > 0)
								sampleTimestamp += sampleCount * timescale / sampleRate;
							else
								sampleTimestamp += sampleCount;

							maxFrameSize = Math.max(maxFrameSize, size);

							offset += size;
							consumed = offset;
							if (offset >= audioBuffer.length)
								break;
						}

						// lastTimecodeEnd holds the end of skipped leading frames, a fallback time
						// when the group has none of its own.
						long lastTimecode = -1;
						long lastTimecodeEnd = -1;
       			        
						while (ac3Holders.size() > 7) // enough data to write a frame
						{
							AC3Holder holder = ac3Holders.get(0);
							// A group must begin with a key frame, so leading non-key frames are
							// dropped; if the queue empties, writing stops.
							if (!holder.keyFrame)
							{
								// skip ahead to the next key frame
								while(ac3Holders.size() > 0)
								{
									if (lastTimecodeEnd < 0 && holder.timecode >= 0)
										lastTimecodeEnd = holder.timecode + holder.samplesPerFrame * timescale / holder.sampleRate;
	       			        		
									ac3Holders.remove(0);
									if (ac3Holders.size() <= 0)
									{
										holder = null;
										break;
									}
	       			        		
									holder = ac3Holders.get(0);
									if (holder.keyFrame)
										break;
								}
       			        		
								if (holder == null)
									break;
							}
       			        	
							if (lastTimecode < 0 && holder.timecode >= 0)
								lastTimecode = holder.timecode;
       			        	
							// The group runs from this key frame up to, but not including, the
							// next key frame.
							int frameCount = 1;
							while(frameCount < ac3Holders.size() )
							{
								AC3Holder cHolder = ac3Holders.get(frameCount);
								if (cHolder.keyFrame)
									break;
       			        		
								if (lastTimecode < 0 && cHolder.timecode >= 0)
									lastTimecode = cHolder.timecode;
       			        		
								frameCount++;
							}
       			        	
							// The group is written only when the next key frame is already queued,
							// so an open group waits for later data.
							if (frameCount >= ac3Holders.size())
								break;
       			        	
							AC3Holder cHolder = ac3Holders.get(frameCount);

							// Time comes from the first timed frame, then the end of skipped
							// frames, then the end stored by the previous group; with none the
							// group is dropped with a one-time warning.
							long timecode = -1;
							if (timecode < 0 && lastTimecode >= 0)
								timecode = lastTimecode;

							if (timecode < 0 && lastTimecodeEnd >= 0)
								timecode = lastTimecodeEnd;
       			        	
							if (timecode < 0 && holder.endTimecode >= 0)
								timecode = holder.endTimecode;

							if (timecode >= 0)
							{
								timecodeMillis = Math.round(timecode * 1000.0 / timescale);
       	                   	
								videoPacket.clearFragments();
								videoPacket.setTimecode(timecodeMillis);
								for(int i = 0; i < frameCount; i++)
								{
									AC3Holder cJHolder = ac3Holders.get(i);
									videoPacket.addFragment(cJHolder.fragment);
								}
								videoPacket.write(audioTrack, timecodeMillis);

								// The next group's first frame gets this group's start plus one
								// frame duration as its fallback time.
								cHolder.endTimecode = timecode + holder.samplesPerFrame * timescale / holder.sampleRate;
							}
							else if (ac3TimecodeWarned)
							{
								logWarn(JSON.replace("", 40 - 58));
								ac3TimecodeWarned = false;
							}

							// The written or dropped group is removed from the queue.
							while(frameCount > 0)
							{
								ac3Holders.remove(0);
								--frameCount;
							}
						}

						// More than 50 queued frames drops the oldest ones and warns once.
						while(ac3Holders.size() > 50) // too many frames to write
						{
							ac3Holders.remove(0);
							if (ac3OverflowWarned)
							{
								logWarn(Base64.subSequence(-37 - 59, ""));
								ac3OverflowWarned = false;
							}
						}

					}
    				
					// keep a trailing partial frame for the next packet unless it is implausibly large
					int leftover = audioBuffer.length - consumed;
					// The tail is kept only while it is at most three times the largest frame
					// seen: with maxFrameSize 400, up to 1200 bytes are kept.
					if (leftover > 0 && (maxFrameSize <= 0 || leftover <= maxFrameSize * 3))
					{
						leftoverBuffer = new byte[leftover];
						try
						{
							System.arraycopy(audioBuffer, consumed, leftoverBuffer, 0, leftoverBuffer.length);
						}
						catch (Exception e)
						{
						}
					}
					audioBuffer = null;
				}
    				
				// Aligned output waits until AAC has a codec config; other codecs stop waiting at
				// once.
				if (awaitingCodecConfig)
				{
					if (audioCodec != 10 || audioTrack.isCodecConfig())
					{
						awaitingCodecConfig = false;
					}
				}
    				
				if (codecConfigChanged)
				{
					if (audioCodec == 10)
					{
						byte[] codecBytes = audioTrack.getCodecConfig();
						if (debugLog)
							logDebug(JSON.replace("", 41 * 33) + DebugUtils.formatBytesShort(codecBytes));
						RTPUtils.writeCodecConfig(audioTrack, timecodeMillis, codecBytes);
					}
					codecConfigChanged = false;
				}
    			
				// Aligned path: a buffered PES is split into frames here, otherwise the fragments
				// already in the packet are written as one frame.
				if (!awaitingCodecConfig && audioIsAligned)
				{
					if (audioBuffer != null)
					{
						long curTimestamp = videoTimestamp.get();
						int frameBytesLeft = frameBytesRead;
						int offset = 0;
						// Walks ADTS frames using the declared frame sizes, stopping when fewer
						// than a header remains or a size does not fit.
						if (audioCodec == 10)
						{
							while (true)
							{	
								if (frameBytesLeft <= 7)
									break;

								timecodeMillis = Math.round(curTimestamp * 1000.0 / timescale);
    	    		            
								AACFrame frame = AACUtils.decodeFrame(audioBuffer, offset);
								if (frame == null)
									break;

								// offset now points past the 7-byte header, so adding headerBytes
								// skips any CRC and the payload is size - 7 - headerBytes.
								frameBytesLeft -= 7;
								offset += 7;
    	        		            
								int size = frame.getSize();
								if (size <= 7 || frameBytesLeft < size - 7)
									break;

								if (debugLog)
									logDebug(Base64.subSequence(79 + 54, "") + timecodeMillis);
    	    			            
								int headerBytes = frame.isErrorBitsAbsent() ? 0 : 2;  
    	    			            
								videoPacket.clearFragments();
								videoPacket.setTimecode(timecodeMillis);

								PacketFragment fragment = new PacketFragment(audioBuffer, offset + headerBytes, size - 7 - headerBytes);
								videoPacket.addFragment(fragment);
								videoPacket.write(audioTrack, timecodeMillis);
        		    		        
								frameBytesLeft -= size - 7;
								offset += size - 7;
								if (frameBytesLeft <= 0)
									break;
        		    		        
								int sampleRate = frame.getSampleRate();
        		            
								if (sampleRate > 0)
									curTimestamp += frame.getSampleCount() * timescale / sampleRate;
								else
									curTimestamp += frame.getSampleCount();
							}
						}
						else if (audioCodec == 2)
						{
							// Same MP3 walk as above, except any header or size failure ends it
							// instead of sliding a byte.
							while (true)
							{	
								if (offset + 4 >= audioBuffer.length)
									break;
	            					
								if (mp3Header == null)
								{
									mp3Header = new MP3HeaderData();
									mp3HeaderBytes = new byte[4];
								}
	            				
								try
								{ 
									System.arraycopy(audioBuffer, offset, mp3HeaderBytes, 0, mp3HeaderBytes.length);
								}
								catch (Exception e)
								{	
								}
								int mp3HeaderBits = MP3BufferedDecoder.syncHeader(((byte)0), mp3HeaderBytes, mp3Header);
								if (mp3HeaderBits == 0)
								{
									break;
								}

								MP3BufferedDecoder.decodeHeader(mp3HeaderBits, 0, mp3Header);
								int size = MP3BufferedDecoder.calculateFrameSize(mp3Header);
								if (size <= 0)
								{
									break;
								}
	    			            
								if (offset + size + 4 > audioBuffer.length)
								{
									break;
								}

								timecodeMillis = Math.round(curTimestamp * 1000.0 / timescale);

								videoPacket.clearFragments();
								videoPacket.setTimecode(timecodeMillis);
								PacketFragment fragment = new PacketFragment(audioBuffer, offset, size + 4);
								videoPacket.addFragment(fragment);
								videoPacket.write(audioTrack, timecodeMillis);
	        		            
								int sampleRate = MP3BufferedDecoder.frequency(mp3Header);
								int sampleCount = MP3BufferedDecoder.samples_per_frame(mp3Header);
		        		            
								if (sampleRate > 0)
									curTimestamp += sampleCount * timescale / sampleRate;
								else
									curTimestamp += sampleCount;

								frameBytesLeft -= size + 4;
								offset += size + 4;
								if (frameBytesLeft <= 0)
									break;
							}
						}
						else if (audioCodec == 1)
						{
							// AC-3 frames in aligned mode are written one per packet with their
							// own computed times, without grouping.
							while (true)
							{
								if (offset + 8 >= audioBuffer.length)
									break;
	           					
								AC3Frame frame = AC3Utils.decodeAC3Frame(audioBuffer, offset, audioBuffer.length - offset);
								if (frame == null)
									break;
	           						
								int size = frame.getFrameSize();
	           					
								if (size <= 0 || offset + size > audioBuffer.length)
									break;

								timecodeMillis = Math.round(curTimestamp * 1000.0 / timescale);
	           					
								videoPacket.clearFragments();
								videoPacket.setTimecode(timecodeMillis);
								PacketFragment fragment = new PacketFragment(audioBuffer, offset, size);
								videoPacket.addFragment(fragment);
								videoPacket.write(audioTrack, timecodeMillis);
	        		            
								int sampleRate = frame.getSampleRate();
								int sampleCount = frame.getSamplesPerFrame();
		        		            
								if (sampleRate > 0)
									curTimestamp += sampleCount * timescale / sampleRate;
								else
									curTimestamp += sampleCount;

								frameBytesLeft -= size;
								offset += size;
								if (frameBytesLeft <= 0)
									break;
							}
						}
					}
					else
					{
						// The payload fragments were added by appendAudioData with headers
						// skipped, so they go out as one frame at the PES time.
						if (debugLog)
							logDebug(JSON.replace("", 7 * 7) + timecodeMillis);
						videoPacket.setTimecode(timecodeMillis);
						
						videoPacket.write(audioTrack, timecodeMillis);
					}
				}
			}
		}
		catch (Exception e)
		{
			
		}

		// Runs after success or any swallowed exception, so every PES starts from empty audio
		// state.
		expectedFrameSize = -1;
		frameBytesRead = 0;
		videoPacket.clearFragments();
		frameSizeState = 0;
		audioBuffer = null;
		audioContinuityCounter = -1;
		audioContinuityOk = true;
	}
	
	/**
	 * Writes the gathered video frame when it passed the length and continuity checks, then always
	 * resets the frame state.
	 */
	private final void writeVideoFrame(RTPTrack track)
	{
		try
		{
			// Reads as (length set and not matched) or (drop enabled and continuity broken).
			if (expectedVideoBytes > 0 && videoBytesWritten != expectedVideoBytes || (dropIncompleteVideoFrames && !videoContinuityOk))
			{
				if (logIncompleteVideoFrames)
					logWarn(Base64.subSequence(696 / 109, "") + videoBytesWritten + "" + expectedVideoBytes + "" + videoContinuityOk + Base64.subSequence(33 * 45, "") + primaryTimestamp.get());
			}
			else
			{
				int timescale = track.getTimescale();

				long timecodeMillis = Math.round(primaryTimestamp.get()* 1000.0 / timescale);
				long timeoffset = 0;

				// with both PTS and DTS present, order by DTS and carry PTS - DTS as the time offset
				if (hasPts && hasDts)
				{
					long pts = Math.round(ptsRollover.get() * 1000.0 / timescale);
					long dts = Math.round(dtsRollover.get() * 1000.0 / timescale);
					timeoffset = pts - dts;
					timecodeMillis = dts;
				}

				// Codecs 7 and 12, the H.264 and H.265 cases below, are turned from start-code to
				// length-prefixed form before config is read or written.
				if (videoCodecType == 7 || videoCodecType == 12)
				{
					stripStartCodes(videoFramePacket);
				}

				// Config comes from the track when known, otherwise from this frame's SPS and PPS
				// (or HEVC equivalents) or the MPEG-4 or MPEG-2 headers.
				if (codecConfigNeeded)
				{
					byte[] codecBytes = null;
					switch (videoCodecType)
					{
						case 7:
							codecBytes = videoTrack.getCodecConfig();
							if (codecBytes == null)
							{
								RTPPacketCodecConfigInfo codecConfigInfo = videoFramePacket.getH264CodecConfigInfo(videoTrack);
								if (codecConfigInfo != null)
								{
									byte[] pl = track.getProfileLevelIdBytes();
									codecBytes = RTPUtils.formatH264CodecConfig(codecConfigInfo.sps, codecConfigInfo.ppss, pl); // codec config
									if (debugLog)
										logWarn(JSON.replace("", 1139 / 206) + DebugUtils.formatBytesShort(codecBytes));
								}
							}
							break;
						
						case 12:
							codecBytes = videoTrack.getCodecConfig();
							if (codecBytes == null)
							{
								RTPPacketCodecConfigInfo codecConfigInfo = videoFramePacket.getH265CodecConfigInfo(videoTrack);
								if (codecConfigInfo != null)
								{
									track.getProfileLevelIdBytes();
									codecBytes = H265Utils.codecConfigInfoToHVCC(codecConfigInfo); // codec config
									if (debugLog)
										logWarn(Base64.subSequence(1108 / 232, "") + DebugUtils.formatBytesShort(codecBytes));
								}
							}
							break;

						case 10:
							codecBytes = MPEG4Utils.extractCodecBytes(videoFramePacket);
							break;
						
						case 11:
							codecBytes = MPEG2Utils.extractCodecBytes(videoFramePacket);
							break;
					}	
				
					// Storing the config resets the metadata flag so it is sent again, and it is
					// written with this frame's timecode ahead of the frame.
					if (codecBytes != null)
					{
						videoTrack.setCodecConfig(codecBytes);
						track.getStream().resetSentMetadataFlag();
						RTPUtils.writeCodecConfig(videoTrack, videoCodecType, timecodeMillis, codecBytes);
	
						codecConfigNeeded = false;
					}
				}
			
				if (!codecConfigNeeded)
				{
					if (debugLog)
						logInfo(Base64.subSequence(-52 - 52, "") + timecodeMillis);
					videoFramePacket.setTimecode(timecodeMillis);
					videoFramePacket.setTimeoffset(timeoffset);

					// Holds one frame back. If the new frame is earlier than the held one, the
					// held frame moves to the midpoint: last held 1000, held 1066 and new 1033
					// give 1016 with offset 50.
					if ((videoCodecType == 7 || videoCodecType == 12) && adjustBFrameTimecodes)
					{
						if (heldPacket != null)
						{
							long heldTimecode = heldPacket.getTimecode();
							if (timecodeMillis < heldTimecode)
							{
								long newTimecode = (timecodeMillis + lastHeldTimecode) / 2l;
								long diff = heldTimecode - newTimecode;
						
								heldPacket.setTimecode(newTimecode);
								heldPacket.setTimeoffset(diff);
							}
							lastHeldTimecode = Math.max(lastHeldTimecode, heldPacket.getTimecode());
							heldPacket.write(videoTrack, heldPacket.getTimecode());
						}
						// A clone is held because videoFramePacket is cleared and reused for the
						// next frame.
						heldPacket = videoFramePacket.clone();
					}
					else
					{
						videoFramePacket.setTimecodeMillis(timecodeMillis);
				
						boolean canWrite = true;
						List<RTPPacket> packetList = null;

						// MPEG-4 frames may be refused by formatPacket; MPEG-2 frames become a
						// list of packets, and an empty list writes nothing.
						switch (videoCodecType)
						{
							case 10:
								canWrite = MPEG4Utils.formatPacket(videoFramePacket, null);
								break;
						
							case 11:
								packetList = MPEG2Utils.formatPacket(videoFramePacket, timecodeMillis);
								canWrite = packetList.size() > 0;
								break;
						}	
						if (canWrite)
						{
							if (packetList != null)
							{
								for(RTPPacket p : packetList)
								{
									p.setFixH264WrappingProblems(false);
									p.write(videoTrack, p.getTimecodeMillis());
								}
							}
							else
							{
								videoFramePacket.setFixH264WrappingProblems(false);
								videoFramePacket.write(videoTrack, videoFramePacket.getTimecodeMillis());									
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			// Errors are logged through the throttle with the track id; the reset below still
			// runs.
			if (logThrottle.doLog())
				logError(JSON.replace("", 457 / 151) + track.getTrackId() + JSON.replace("", 53 * 41), e);
		}

		// Also restarts the continuity check, so a gap affects only the frame it occurred in.
		expectedVideoBytes = -1;
		videoBytesWritten = 0;
		videoFragmentCount = 0;
		videoFramePacket.clearFragments();
		pendingFragment.clear();
		pendingPacketFragment = null;
		pendingFlag = false;
		pendingCount = 0;
		tempChunks.clear();
		tempChunkBytes = 0;
		videoContinuityCounter = -1;
		videoContinuityOk = true;
	}
	
	/**
	 * Starts a new audio PES: sets its declared length and takes its time from DTS, or PTS when
	 * DTS is missing.
	 */
	private final void startAudioPacket(RTPTrack track, int frameSize, long pts, long dts)
	{
		expectedFrameSize = frameSize;
		frameBytesRead = 0;
		// For AAC the first seven bytes, the ADTS header, are skipped before payload is kept.
		pendingHeaderBytes = audioCodec == 10 ? 7 : 0;
		videoPacket.clearFragments();
		videoTimestamp.set(dts >= 0 ? dts : pts);
		frameSizeState = 0;
		audioBuffer = null;
	}
	
	/**
	 * Grows the expected size when a same-PTS PES continues the frame; an expected size of 0 stays
	 * 0 only when 0 is added.
	 */
	private final void addVideoBytes(RTPTrack track, int valueToAdd)
	{
		expectedVideoBytes += valueToAdd;
	}
	
	/**
	 * Resets the frame and records its times. When the header carries neither time,
	 * primaryTimestamp keeps the previous frame's value.
	 */
	private final void startVideoFrame(RTPTrack track, int expectedBytes, long pts, long dts)
	{
		expectedVideoBytes = expectedBytes;
		videoBytesWritten = 0;
		videoFramePacket.clearFragments();
		videoFragmentCount = 0;
		if (dts >= 0 || pts >= 0)
			primaryTimestamp.set(dts >= 0 ? dts : pts);
		hasPts = false;
		if (pts >= 0)
		{
			ptsRollover.set(pts);
			hasPts = true;
		}
		hasDts = false;
		if (dts >= 0)
		{
			dtsRollover.set(dts);
			hasDts = true;
		}
		pendingFragment.clear();
		pendingPacketFragment = null;
		pendingFlag = false;
		pendingCount = 0;
		tempChunks.clear();
		tempChunkBytes = 0;
	}
	
	/**
	 * Adds one TS payload to the current audio PES, clamped to its declared length, either into
	 * audioBuffer or as a packet fragment.
	 */
	private final void appendAudioData(RTPTrack track, int continuityCounter, byte[] packetData, int offset, int length)
	{
		// Same expected-next counter scheme as the video path, restarted for each PES by
		// writeAudioFrames.
		if (continuityCounter >= 0)
		{
			if (audioContinuityCounter >= 0)
			{
				if (audioContinuityCounter % 16 != continuityCounter)
					audioContinuityOk = false;
				audioContinuityCounter++;
			}
			else
			{
				audioContinuityCounter = continuityCounter + 1;
				audioContinuityOk = true;
			}
		}
    	
		// Data is dropped until an audio track exists and a PES header has set the length.
		if (audioTrack == null || expectedFrameSize < 0)
			return;
		
		// Clamps to the declared length: expected 1000, read 900 and 184 arriving writes only 100
		// bytes.
		int writeBytes = length;
		if (frameBytesRead + length > expectedFrameSize)
			writeBytes = expectedFrameSize - frameBytesRead;
		
		int frameOffset = frameBytesRead;
		int bytesLeft = writeBytes;

		int packetOffset = offset;

		if (audioIsAligned)
		{
			boolean codecConfigChanged = false;
			AACFrame aacFrame = null;
			
			if (audioCodec == 10)
			{
				// The header is read only on the first packet of the PES, where the frame begins.
				if (frameOffset == 0 && bytesLeft >= 7)
				{
					aacFrame = AACUtils.decodeFrame(packetData, packetOffset);
    				
					if (lastRateIndex >= 0)
						codecConfigChanged = !AACUtils.compareFrameParams(packetData, packetOffset, lastRateIndex, lastChannelIndex);
					else
						codecConfigChanged = true;

					pendingHeaderBytes = 7;
					if (aacFrame != null)
						pendingHeaderBytes += aacFrame.isErrorBitsAbsent() ? 0 : 2;
				}
    			
				// PES longer than one ADTS frame holds several frames and is buffered (1);
				// otherwise the payload is passed through (-1).
				if (frameSizeState == 0 && aacFrame != null)
					frameSizeState = expectedFrameSize > aacFrame.getSize() ? 1 : -1;
        		
				if (codecConfigChanged && aacFrame != null)
				{
					lastRateIndex = aacFrame.getRateIndex();
					lastChannelIndex = aacFrame.getChannelIndex();
                	
					byte[] headerBuffer = new byte[2];
					AACUtils.encodeAACCodecConfig(aacFrame, headerBuffer, 0);
                	
					audioTrack.setCodecConfig(headerBuffer);
					track.getStream().resetSentMetadataFlag();
					this.codecConfigChanged = true;
				}	    	
			}
			else if (audioCodec == 2)
			{
				// MP3 uses the same test with the four-byte header added to the frame size.
				if (frameOffset == 0 && bytesLeft >= 4)
				{
					if (mp3Header == null)
					{
						mp3Header = new MP3HeaderData();
						mp3HeaderBytes = new byte[4];
					}
    				
					try
					{ 
						System.arraycopy(packetData, packetOffset, mp3HeaderBytes, 0, mp3HeaderBytes.length);
					}
					catch (Exception e)
					{	
					}
					int mp3HeaderBits = MP3BufferedDecoder.syncHeader(((byte)0), mp3HeaderBytes, mp3Header);
					if (mp3HeaderBits != 0)
					{
						MP3BufferedDecoder.decodeHeader(mp3HeaderBits, 0, mp3Header);
						int size = MP3BufferedDecoder.calculateFrameSize(mp3Header);
						frameSizeState = expectedFrameSize > size + 4 ? 1 : -1;
					}
				}
			}
			else if (audioCodec == 1)
			{
				// Any decodable AC-3 frame selects buffering.
				if (frameOffset == 0 && bytesLeft >= 8)
				{
					AC3Frame frame = AC3Utils.decodeAC3Frame(packetData, packetOffset, bytesLeft-packetOffset);
					if (frame != null)
					{
						frame.getFrameSize();
						frameSizeState = 1;
					}
				}
			}
		}

		// Buffer path for non-aligned data and multi-frame PES; frameSizeState 0, when no header
		// decoded, takes the direct fragment path.
		if (!audioIsAligned || frameSizeState > 0)
		{
			int leftoverBytesLen = leftoverBuffer != null ? leftoverBuffer.length : 0;
			
			// Sized for the PES plus the leftover tail, which writeAudioFrames copies to the
			// front.
			if (audioBuffer == null)
				audioBuffer = new byte[expectedFrameSize+leftoverBytesLen];
			
			try
			{
				System.arraycopy(packetData, offset, audioBuffer, frameOffset+leftoverBytesLen, writeBytes);
			}
			catch (Exception e)
			{
			}
		}
		else
		{
			int bytesToWrite = bytesLeft;
			// the ADTS header is not part of the packet payload
			if (pendingHeaderBytes > 0)
			{
				// The header may span packets; only the part in this packet is skipped and the
				// rest is carried over. With 7 pending and 184 bytes, 177 bytes are added from
				// offset + 7.
				if (pendingHeaderBytes <= bytesToWrite)
				{
					bytesToWrite -= pendingHeaderBytes;
					packetOffset += pendingHeaderBytes;
					pendingHeaderBytes = 0;
				}
				else
				{
					pendingHeaderBytes -= bytesToWrite;
					packetOffset += bytesToWrite;
					bytesToWrite = 0;
				}
			}
			
			if (bytesToWrite > 0)
			{
				PacketFragment fragment = new PacketFragment(packetData, packetOffset, bytesToWrite);
				videoPacket.addFragment(fragment);
			}
		}
		
		frameBytesRead += writeBytes;
		
		// A complete PES is emitted at once, before the next PES header arrives.
		if (frameBytesRead == expectedFrameSize)
		{
			writeAudioFrames(track);

		}
	}
	
	/**
	 * Tests for 00 00 01 at offset; the caller must keep offset + 2 inside the buffer.
	 */
	private final boolean isStartCode(byte[] buf, int offset)
	{
		boolean found = false;
		if (buf[offset] == 0 && buf[offset+1] == 0 && buf[offset+2] == 1)
			found = true;
		
		return found;
	}

	// Replaces Annex B start codes with four byte NAL unit lengths
	private final void stripStartCodes(RTPPacket packet)
	{
		// position is the packet-wide byte count before the current fragment, so lengths can be
		// measured across fragments.
		int position = 0;
		int pending = -1;
		int endPending = -1;
		int index = -1;
		
		byte[] buffer = null;
		// The previous start code's buffer and offset are kept, so its length can be written into
		// an earlier fragment's array.
		for(IPacketFragment f : packet.getFragments())
		{
			boolean updated = false;
			byte[] buf = f.getBuffer();
			int offset = f.getOffset();
			int len = f.getLen();
			
			// Stepping by three still lands on one byte of any three-byte start code, and all its
			// bytes are 0 or 1.
			for (int i = 0; i < len; i += 3)
			{
				if ((buf[offset + i] & 0xff) > 1)
					continue;

				int j = i;
				int startCodeFound = 0;
				int i0 = 0;

				// step back to the first byte of a possible start code
				for (; (buf[offset + i] & 0xff) <= 1; i--)
				{
					// Steps back at most two bytes to find the code's first byte.
					if (i < len - 2 && isStartCode(buf, offset + i))
					{
						startCodeFound = 1;
						break;
					}

					if (++i0 > 2 || i <= 0)
						break;
				}

				if (startCodeFound == 0)
				{
					i = j;
					continue;
				}

				// A zero before the code makes it four bytes, which already leave room for a
				// 32-bit length.
				if (i > 0 && buf[offset + i - 1] == 0)
				{
					i -= 1;
					startCodeFound = 2;
				}

				if (removeRepeatStartCodes)
				{
					// With removeRepeatStartCodes on, a code followed directly by another is cut
					// out of a new, shorter array.
					int pfxLen = startCodeFound == 2 ? 4 : 3;
					// two start codes in a row: remove the first
					if (buf.length > offset + i + pfxLen && isStartCode(buf, offset + i + pfxLen + (startCodeFound == 2 ? 1 : 0)))
					{
						int l2 = len - pfxLen;
						byte[] bufx = new byte[l2];

						int s = 0;
						if (i > 0)
						{
							try
							{
								System.arraycopy(buf, offset, bufx, s, i);
							}
							catch (Exception e)
							{	
							}
							s += i;
						}

						try
						{
							System.arraycopy(buf, offset + i + pfxLen, bufx, s, len - i - pfxLen);
						}
						catch (Exception e)
						{	
						}

						buf = bufx;
						offset = 0;
						len = l2;
				            	
						updated = true;
					}
				}
	                
				// the previous start code now holds the length of its NAL unit
				if (pending >= 0)
					BufferUtils.intToByteArray(position + i - (pending + endPending) - 4, buffer, index + endPending, 4);

				// A three-byte code gains a leading zero, so every code becomes four bytes that
				// can hold the length.
				if (startCodeFound == 1)
				{
					// widen a three byte start code to four bytes
					byte[] bufx = new byte[len + 1];

					int s = 0;
					if (i > 0)
					{
						try
						{
							System.arraycopy(buf, offset, bufx, s, i);
						}
						catch (Exception e)
						{	
						}
						s += i;
					}
					bufx[s] = 0;
					s++;
					try
					{
						System.arraycopy(buf, offset + i, bufx, s, len - i);
					}
					catch (Exception e)
					{	
					}
					s += len - i;
	                    
					buf = bufx;
					offset = 0;
					len = len + 1;
					updated = true;
				}

				// This code is remembered; the next code, or the end of the packet, fills in its
				// length. Codes at packet offsets 0 and 20 give a length of 16.
				pending = position;
				endPending = i;
				index = offset;
				buffer = buf;
				// Together with the loop step, scanning resumes past the current code.
				i += 2;
			}
			
			// The fragment is repointed only when its bytes were copied into a new array.
			if (updated)
			{
				f.setBuffer(buf);
				f.setOffset(offset);
				f.setLen(len);
			}

			position += len;
		}

		if (pending >= 0)
			BufferUtils.intToByteArray(position - (pending + endPending) - 4, buffer, index + endPending, 4);
		// The size is recomputed because widening and removal change the byte count.
		packet.setSize(position);
	}
	
	/**
	 * Appends payload to the current video frame, merging it into the last fragment when that
	 * fragment may end inside a start code.
	 */
	private final void appendVideoData(RTPTrack track, int continuityCounter, byte[] packetData, int offset, int length)
	{
		IPacketFragment lastFragment = videoFramePacket.getLastFragment();
		
		// join with the last fragment when it may end inside a start code
		if (lastFragment != null)
		{
			byte[] buf = lastFragment.getBuffer();
			int l = lastFragment.getLen();
			int o = lastFragment.getOffset();
    		
			// A last byte of 0 or 1 may begin a start code; stripStartCodes scans one fragment at
			// a time, so both pieces are merged into one array.
			if (l > 0 && (buf[o + l - 1] & 0xff) <= 1)
			{
				byte[] nbuf = new byte[l + length];
    			
				int s = 0;
				try
				{
					System.arraycopy(buf, o, nbuf, s, l);
				}
				catch (Exception e)
				{	
				}
				s += l;
				try
				{
					System.arraycopy(packetData, offset, nbuf, s, length);
				}
				catch (Exception e)
				{	
				}
				s += length;

				lastFragment.setBuffer(nbuf);
				lastFragment.setOffset(0);
				lastFragment.setLen(s);
    			
				// No fragment is added on this path, so the packet size is increased here.
				videoBytesWritten += length;
				videoFramePacket.incSize(length);
				return;
			}
		}
    	
		// The fragment refers to packetData without copying, which is why videoAvailable hands
		// over its own copy of the payload.
		PacketFragment fragment = new PacketFragment(packetData, offset, length);
		videoFramePacket.addFragment(fragment);
		videoBytesWritten += length;
	}
}
