/*
 * Splits a live stream's packets (FLV types 8 audio, 9 video, 18 data) into chunks and hands them
 * to an IDvrPacketWriter. handlePacket can reorder packets through a time-window sorter, then
 * handlePacketSorted filters each packet, reads codec configuration, derives audio timing from
 * sample counts and wraps packets in DvrPacketHolder objects, grouping several audio packets into
 * one holder. handleHolder passes each holder to handleHolderInternal, which decides whether to
 * write it into the current chunk now, hold it in pendingHolders, or close the chunk and replay
 * the held holders. All chunk state lives in instance fields shared across these calls.
 * setChunkWriter must be called before packets arrive, and initCapabilities and startStream set up
 * the recording flags and reset per-stream state.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.dvr.DvrAMFPacket;
import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.dvr.IDvrPacketWriter;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.ac3.AC3Frame;
import com.lanteza.wms.media.ac3.AC3Utils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.live.LiveReceiverPacketSorter;

import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

import org.apache.log4j.Level;

public class DvrPacketHandler
{
	private static final Class<DvrPacketHandler> classRef = DvrPacketHandler.class;

	/**
	 * Outcome of handleHolderInternal for one holder: keep means the holder is not written now and
	 * goes to the pending list, and flush means the pending list must be replayed through
	 * handleHolderInternal.
	 */
	class HandlerHolderResult
	{
		boolean	keep	= false;
		boolean flush	= false;

		@Override
		public String toString()
		{
			// Debug text carrying the keep and flush flags.
			return JSON.replace("", -15 - 24)+keep+Base64.subSequence(574 / 125, "")+flush;
		}
	}

	/**
	 * Static switch shared by every instance; it gates the info logs for stream start, reset and
	 * chunk transitions.
	 */
	private static boolean debugLogging = false;

	/**
	 * Set by resetStream and consumed by the next holder that can break a chunk (a video key
	 * frame, or any holder when only audio is valid), which then forces a chunk break.
	 */
	private boolean					resetRequested             = false;

	/**
	 * While true, video packets before the first key frame are dropped, so every recorded video
	 * run starts on a key frame.
	 */
	private boolean					waitingForVideoKeyFrame    = true;
	/**
	 * Each last-timecode field starts at -1, meaning nothing seen yet; a packet older than the
	 * stored value is treated as out of order.
	 */
	private long					lastAudioPacketTimecode    = -1;
	private long					lastVideoPacketTimecode    = -1;
	private long					lastDataPacketTimecode    = -1;
	private long					lastAudioDataTimecode    = -1;
	private long					lastVideoDataTimecode    = -1;
	/**
	 * Last decoded AAC configuration; while non-null, AAC packet PTS values are derived from a
	 * running sample count instead of the millisecond timecode.
	 */
	private AACFrame				aacFrame                   = null;
	private int						audioSampleRate            = -1;
	/**
	 * Despite its name, this holds the running AAC sample count at audioSampleRate, not 90 kHz
	 * ticks.
	 */
	private long					pts90k                     = -1;
	private int						mp3SampleRate              = -1;
	/**
	 * Running MP3 sample count at mp3SampleRate, used the same way as pts90k for AAC.
	 */
	private long					mp3SampleCount             = -1;
	/**
	 * Audio group being filled; it is handed to handleHolder and cleared once it holds
	 * audioGroupCount packets.
	 */
	private DvrPacketHolder			audioChunkHolder           = null;
	/**
	 * Codec ids reported by the publishing stream; the fallback ids come from the first packet
	 * bytes and are only used by startChunk when no published id exists.
	 */
	private int						videoCodecId               = -1;
	private int						audioCodecId               = -1;
	private int						videoCodecIdFallback       = -1;
	private int						audioCodecIdFallback       = -1;
	/**
	 * Only handleHolderInternal sets this, and only to true, and resetState leaves it alone, so
	 * the startup wait for codec ids happens once per instance.
	 */
	private boolean 				chunkStarted               = false;
	private long 					firstTimecode              = -1;

	// 1 by default; 2, 3 and 4 are set for audio-only streams (MP3, AAC, codec 1)
	private int chunkType = 1;

	/**
	 * Holders held back by handleHolderInternal, in arrival order, waiting for a flush to replay
	 * them.
	 */
	private List<DvrPacketHolder>	pendingHolders             = new ArrayList<DvrPacketHolder>();
	/**
	 * Stores the number of raw audio packets to write to a group audio packet
	 */
	private int						audioGroupCount            = 3;
	/**
	 * Time to wait for audio and video codec info from stream start
	 */
	private int						waitForCodecTime           = 8000;
	/**
	 * The shortest chunk duration in milliseconds
	 */
	private int						chunkDurationMinimum       = 1500;
	/**
	 * The target chunk duration in milliseconds
	 */
	private int						chunkTargetDuration        = 2000;
	
	/**
	 * Pending-holder count above which startup stops waiting for codecs and an open chunk is
	 * forced to end.
	 */
	private int						maxSaveHolderSize          = 500;

	/**
	 * Compared with the packet's relative timecode; a non-config packet whose value exceeds this
	 * many milliseconds is dropped.
	 */
	private int						packetDurationMaximum      = 5000;
	/**
	 * A video key count above this ends the chunk, and maxChunkAudioCount does the same for audio
	 * holders in audio-only chunks.
	 */
	private int						maxChunkKeyCount           = 50;
	private int 					maxChunkAudioCount         = 1000;
	
	/**
	 * When true, a video holder's composition offset is added to its timecode before the duration
	 * checks in handleHolderInternal.
	 */
	private boolean					chunkBreakOnPTS            = true;
	private boolean					debugAACTimecodes          = false;
	private boolean					debugMP3Timecodes          = false;
	/**
	 * Reused for every MP3 packet so header parsing allocates only once.
	 */
	private byte[]					mp3HeaderBytes             = null;
	private MP3HeaderData			mp3Header                  = null;
	/**
	 * Codec info for the current chunk and whether it has been passed to the writer; all four are
	 * cleared when a new chunk begins.
	 */
	private MediaCodecInfoAudio audioCodecInfo				= null;
	private boolean					audioCodecInfoSent			= false;
	private MediaCodecInfoVideo videoCodecInfo					= null;
	private boolean					videoCodecInfoSent			= false;
	/**
	 * Per-chunk timing state, reset to -1 when a new chunk begins; chunkStartTimecode and
	 * chunkStartUtcTimecode are then taken from the first holder processed afterwards.
	 */
	private long					chunkAudioTimecode			= -1;
	private long					chunkAudioEnd				= -1;
	private long					chunkVideoKeyTimecode		= -1;
	private boolean					chunkHasKey					= false;
	private long					chunkStartTimecode			= -1;
	private long 					chunkStartPts 			= -1;
	private long					chunkStartUtcTimecode			= -1;
	/**
	 * Per-chunk counters used by the chunk end rules; audioPacketCount is set back to zero by
	 * every video holder.
	 */
	private long					videoKeyCount				= 0;
	private long					audioFrameCount				= 0;
	private long					audioDurationSum			= 0;
	private long					audioPacketCount			= 0;
	/**
	 * chunkStartSent is true once startChunk went to the writer; chunkEndPending means endChunk is
	 * owed and is sent when the next holder opens a new chunk; chunkReady means a boundary was
	 * reached even if nothing was started.
	 */
	private boolean					chunkStartSent 				= false;
	private boolean					chunkEndPending				= false;
	private boolean					chunkReady					= false;
	private IDvrPacketWriter			chunkWriter				= null;
	
	private String				contextString                = "";
	
	/**
	 * Consecutive out-of-order counts; more than 10 of either triggers resetStream. The warn flags
	 * make each kind log only once until the next reset.
	 */
	private int					outOfOrderAudioCount = 0;
	private int					outOfOrderVideoCount = 0;
	private boolean 			warnAudioOutOfOrder = true;
	private boolean 			warnVideoOutOfOrder = true;
	
	/**
	 * Latest codec info parsed from config packets; it is attached to each new holder so chunks
	 * can detect codec changes.
	 */
	private MediaCodecInfoAudio audioConfig = null;
	private MediaCodecInfoVideo videoConfig = null;
	
	private AMFPacket videoConfigPacket = null;
	/**
	 * metadataSent limits sendStreamMetadata to one send per reset, and metadataPacket is the data
	 * packet kept from the stream for that send.
	 */
	private boolean metadataSent = false;
	private AMFPacket metadataPacket;
	private boolean canRecordAudioFlag = true;
	private boolean canRecordVideoFlag = true;
	private boolean canRecordDataFlag = true;
	
	/**
	 * Raw packet logging; a limit of 0 means no limit.
	 */
	private boolean debugRawPackets = false;
	private int 			debugRawPacketLimit = 200;
	private int 			debugRawPacketCount = 0;
	
	private boolean debugTossedHolders = false;
	
	/**
	 * Reorder window passed to the sorter; 0 or less sends packets straight to handlePacketSorted.
	 */
	private int 				packetSortTime = 0;
	private LiveReceiverPacketSorter packetSorter = new LiveReceiverPacketSorter();

	/**
	 * Sets which tracks are recorded; the key frame wait only applies when video is recorded,
	 * otherwise no video would ever be accepted.
	 */
	public void initCapabilities(boolean canRecordAudio, boolean canRecordVideo, boolean canRecordData)
	{
		this.canRecordAudioFlag = canRecordAudio;
		this.canRecordVideoFlag = canRecordVideo;
		this.canRecordDataFlag = canRecordData;
		
		waitingForVideoKeyFrame = this.canRecordVideo();
	}

	/**
	 * Takes the log context from the stream, when given, and clears per-stream state; unlike
	 * resetStream it does not request a chunk break.
	 */
	public void startStream(IMediaStream stream)
	{
		if (stream != null)
			contextString = getStreamName(stream);

		resetState();
		
		if (debugLogging)
			WMSLoggerFactory.getLogger(classRef).info(Base64.subSequence(260 / 46, "")+getContextString()+"");
	}

	/**
	 * Same as startStream, but also sets resetRequested so the next eligible holder starts a fresh
	 * chunk.
	 */
	public void resetStream(IMediaStream stream)
	{
		if (stream != null)
			contextString = getStreamName(stream);

		resetState();
		
		resetRequested = true;
		
		if (debugLogging)
			WMSLoggerFactory.getLogger(classRef).info(JSON.replace("", 99 + 56)+getContextString()+"");
	}

	/**
	 * Clears timecode tracking, pending holders, the metadata flag and the sorter. Chunk state,
	 * codec ids and the startup flag are left as they are, so an open chunk continues until its
	 * next boundary.
	 */
	private final void resetState()
	{
		outOfOrderAudioCount = 0;
		outOfOrderVideoCount = 0;
		warnAudioOutOfOrder = true;
		warnVideoOutOfOrder = true;
		lastAudioPacketTimecode = -1;
		lastVideoPacketTimecode = -1;
		lastAudioDataTimecode = -1;
		lastVideoDataTimecode = -1;
		waitingForVideoKeyFrame = canRecordVideo();
		metadataSent = false;
		pendingHolders.clear();
		// A new sorter throws away any packets still buffered in the old one.
		packetSorter = new LiveReceiverPacketSorter();
	}

	/**
	 * Logs one packet, adding key frame, codec config and codec details for audio and video
	 * packets.
	 */
	private final void logPacket(DvrAMFPacket packet)
	{
		String logNextPrefix = String.format(JSON.replace("", 287 / 66), getContextString());
		int type = packet.getType();
		if (type == 9)
		{
			boolean isVideoKey = FLVUtils.isVideoKeyFrame(packet);
			boolean isCodecConfig = FLVUtils.isVideoCodecConfig(packet);
			int codec =  FLVUtils.getVideoCodec(packet.getFirstByte());
			WMSLoggerFactory.getLogger(classRef).info(String.format(Base64.subSequence(18 - -34, ""), logNextPrefix, packet.getAbsTimecode(), isVideoKey ? JSON.replace("", 29 * 13) : JSON.replace("", 703 / 169), isCodecConfig ? Base64.subSequence(116 + 66, "") : Base64.subSequence(51 * 5, ""), codec, packet));
		}
		else if (type == 8)
		{
			boolean isCodecConfig = FLVUtils.isAudioCodecConfig(packet);
			int codec =  FLVUtils.getAudioCodec(packet.getFirstByte());
			WMSLoggerFactory.getLogger(classRef).info(String.format(Base64.subSequence(-63 - 54, ""), logNextPrefix, packet.getAbsTimecode(), isCodecConfig ? JSON.replace("", 2 - 26) : JSON.replace("mnopq", 18 + 91), codec, packet));
		}
		else if (type == 18)
		{
			WMSLoggerFactory.getLogger(classRef).info(String.format(Base64.subSequence(9 * 31, ""), logNextPrefix, packet.getAbsTimecode(), packet));						
		}
		else
		{
			WMSLoggerFactory.getLogger(classRef).info(String.format(Base64.subSequence(-43 + 78, ""), packet.getAbsTimecode(), logNextPrefix, packet.getAbsTimecode(), packet));			
		}
	}
	
	/**
	 * Entry point for every packet; raw logging happens before sorting, so packets are logged in
	 * arrival order.
	 */
	public void handlePacket(IMediaStream stream, DvrAMFPacket packet)
	{
		if (debugRawPackets && (debugRawPacketLimit == 0 || debugRawPacketCount < debugRawPacketLimit))
		{
			debugRawPacketCount++;
			logPacket(packet);
		}
		
		if (packetSortTime <= 0)
		{
			handlePacketSorted(stream, packet);
			return;
		}
		
		// Wall-clock arrival time, not the media timecode; the sorter uses it with packetSortTime
		// to decide which buffered packets to release.
		long tc = System.currentTimeMillis();
		packetSorter.addPacket(packet, tc);
		List<? super DvrAMFPacket> sortedPackets = packetSorter.getPackets(tc, packetSortTime);
		int sortedCount = sortedPackets.size();
		if (sortedCount > 0)
		{
			for(Object sortedPacket : sortedPackets)
			{
				handlePacketSorted(stream, (DvrAMFPacket)sortedPacket);				
			}
		}
	}
	
	/**
	 * Filters one packet, updates codec and timing state, and turns it into holders for
	 * handleHolder. Any exception is logged and the packet is lost, but the out-of-order check at
	 * the end still runs.
	 */
	public void handlePacketSorted(IMediaStream stream, DvrAMFPacket packet)
	{
		try
		{
			int type = packet.getType();
	
			if (shouldIgnorePacket(packet, type))
				return;
	
			long timecode = packet.getAbsTimecode();
			// Default PTS on a 90 kHz clock: a 1000 ms timecode gives 90000. Audio packets may
			// replace it with a sample-count value below.
			long pts = timecode*90;
			int packetSize = packet.getSize();
			int createHolder = 0;
			boolean createHolderIsKey = false;
			boolean createHolderIsConfig = false;
			// Zero-size packets skip all processing, including codec detection.
			if (packetSize > 0)
			{
				createHolder = 1;
	
				// data packet: remember the stream metadata packet
				if (type == 18)
				{
					try
					{
						
						byte[] data = packet.getData();
						if (data != null && data.length > 0)
						{
							int startIndex = 0;
							// A leading zero byte is skipped before AMF decoding.
							if (data[0] == 0)
								startIndex++;
	
							AMFDataList amfData = new AMFDataList(data,startIndex,data.length-startIndex);
							// 2 is the AMF string type
							if (amfData.size() > 1 && amfData.get(0).getType() == 2)
							{
								String methodName = amfData.getString(0);
								if (methodName.equals(Base64.subSequence(-4 - -10, "")))
									amfData.remove(0);
								
								if (amfData.size() > 1 && amfData.get(0).getType() == 2 && amfData.getString(0).equalsIgnoreCase(JSON.replace("", 62 + 25)))
									metadataPacket = packet;
							}
						}
					}
					catch (Exception ex)
					{
						WMSLoggerFactory.getLogger(classRef).error(JSON.replace("", -26 - -38)+getContextString()+JSON.replace("", 37 + 46), ex);
					}
				}
				
				// Until the first chunk starts, each packet asks the stream for the published
				// codec ids; handleHolderInternal waits on these to decide when to start.
				if (!chunkStarted)
				{
					if (videoCodecId == -1 && canRecordVideo())
					{
						int id = stream.getPublishVideoCodecId();
						if (id != -1)
						{
							videoCodecId = id;
							WMSLoggerFactory.getLogger(classRef).info(Base64.subSequence(243 / 40, "")+getContextString()+JSON.replace("", 34 - -45)+FLVUtils.videoCodecToString(id)+JSON.replace("", 5 * 7)+isValidVideoCodec(id));							
						}						
					}

					if (audioCodecId == -1 && canRecordAudio())
					{
						int id = stream.getPublishAudioCodecId();
						if (id != -1)
						{
							audioCodecId = id;
							WMSLoggerFactory.getLogger(classRef).info(Base64.subSequence(33 - -6, "")+getContextString()+JSON.replace("", 826 / 186)+FLVUtils.audioCodecToString(id)+Base64.subSequence(50 - 55, "")+isValidAudioCodec(id));							
						}						
					}
				}

				int videoCodec = -1;
				int audioCodec = -1;
	
				if (type == 9)
				{
					createHolderIsConfig = FLVUtils.isVideoCodecConfig(packet);
					createHolderIsKey = FLVUtils.isVideoKeyFrame(packet);
					videoCodec = FLVUtils.getVideoCodec(packet.getFirstByte());
					if (videoCodecIdFallback == -1 && videoCodec != -1)
						videoCodecIdFallback = videoCodec;
	
					// The AVC configuration follows the 5-byte FLV video tag header, so it is
					// decoded from offset 5 and copied from there as the codec config bytes.
					if (createHolderIsConfig && videoCodec == 7)
					{
						H264CodecConfigInfo codecConfig = packet.getSize() > 5 ? H264Utils.decodeAVCC(packet.getData(), 5) : null;
						if (codecConfig != null)
						{
							byte[] codecConfigBytes = new byte[packet.getSize()-5];
							System.arraycopy(packet.getData(), 5, codecConfigBytes, 0, codecConfigBytes.length);
							videoConfig = new MediaCodecInfoVideo();
							videoConfig.setCodecId(7);
							videoConfig.setVideoLevel(codecConfig.levelIDC);
							videoConfig.setVideoProfile(codecConfig.profileIDC);
							videoConfig.setVideoWidth(codecConfig.width);
							videoConfig.setVideoHeight(codecConfig.height);
							videoConfig.setDisplayWidth(codecConfig.displayWidth);
							videoConfig.setDisplayHeight(codecConfig.displayHeight);
							videoConfig.setFrameRate(codecConfig.frameRate);
							videoConfig.setCodecConfig(codecConfigBytes);
						}
					}
					
					// Before the first key frame, non-key video is dropped and only a codec config
					// packet is remembered.
					if (waitingForVideoKeyFrame)
					{
						if (createHolderIsKey)
							waitingForVideoKeyFrame = false;
						else
						{
							createHolder = 0;
							// keep the codec config packet seen before the first key frame
							if (createHolderIsConfig)
								videoConfigPacket = packet;
						}
					}
				}
				else if (type == 8)
				{
					createHolderIsConfig = FLVUtils.isAudioCodecConfig(packet);
					audioCodec = FLVUtils.getAudioCodec(packet.getFirstByte());
					if (audioCodecIdFallback == -1 && audioCodec != -1)
						audioCodecIdFallback = audioCodec;

					if (createHolderIsConfig && audioCodec == 10)
					{
						// The AAC configuration follows the 2-byte FLV audio tag header; fewer
						// than 4 bytes means no config is decoded and aacFrame becomes null.
						aacFrame = packet.getSize() >= 4 ? AACUtils.decodeAACCodecConfig(packet.getData(), 2) : null;
						if (aacFrame != null)
						{
							byte[] codecConfigBytes = new byte[packet.getSize()-2];
							System.arraycopy(packet.getData(), 2, codecConfigBytes, 0, codecConfigBytes.length);
							audioConfig = new MediaCodecInfoAudio();
							audioConfig.setCodecId(10);
							audioConfig.setAudioObjectType(aacFrame.getProfileObjectType());
							audioConfig.setAudioSamplesPerFrame(aacFrame.getSampleCount());
							audioConfig.setAudioChannels(aacFrame.getChannels());
							audioConfig.setAudioSampleFrequency(aacFrame.getSampleRate());
							audioConfig.setCodecConfig(codecConfigBytes);
						}
					}
					
					if (audioCodec == 1)
					{
						// codec info from the first AC3 frame
						if (audioConfig == null && packet.getSize() >= 9)
						{
							byte[] data = packet.getData();
							int offset = 1;
							AC3Frame ac3Frame = AC3Utils.decodeAC3Frame(data, offset, packet.getSize()-offset);
							if (ac3Frame != null)
							{
								audioConfig = new MediaCodecInfoAudio();
								audioConfig.setCodecId(1);
								audioConfig.setAudioObjectType(0);
								audioConfig.setAudioSamplesPerFrame(ac3Frame.getSamplesPerFrame());
								audioConfig.setAudioChannels(ac3Frame.getChannels());
								audioConfig.setAudioSampleFrequency(ac3Frame.getSampleRate());
								audioConfig.setCodecConfig(AC3Utils.getCodecConfig(ac3Frame));
							}
						}
					}
					else if  (audioCodec == 2)
					{
						// codec info from the first MP3 header
						if (audioConfig == null && packet.getSize() >= 5)
						{
							byte[] header = new byte[4];
							MP3HeaderData mp3=new MP3HeaderData();
							System.arraycopy(packet.getData(), 1, header, 0, 4);
							int ptr = MP3BufferedDecoder.syncHeader((byte)0,header,mp3);
		
							if( ptr != 0 ) 
							{
								MP3BufferedDecoder.decodeHeader( ptr , 0 , mp3 );
	
								// mode 3 is mono, all others have two channels
								int channels = 2;
								switch (mp3.h_mode)
								{
									case 0:
										channels = 2;
										break;
									case 1:
										channels = 2;
										break;
									case 2:
										channels = 2;
										break;
									case 3:
										channels = 1;
										break;
								}

								audioConfig = new MediaCodecInfoAudio();
								audioConfig.setCodecId(2);
								audioConfig.setAudioObjectType(MP3Utils.layerToObjectType(mp3.h_layer));
								audioConfig.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(mp3));
								audioConfig.setAudioChannels(channels);
								audioConfig.setAudioSampleFrequency(MP3BufferedDecoder.frequency(mp3));
								audioConfig.setCodecConfig(header);
							}
						}
					}
				}
				else if (type != 18)
				{
					createHolder = 0;
				}
	
				if (createHolder != 0)
				{
					if (type == 9)
					{
						// check for backward packet timecode and ignore packets
						if (lastVideoPacketTimecode >= 0 && timecode < lastVideoPacketTimecode)
						{
							if (warnVideoOutOfOrder)
							{
								WMSLoggerFactory.getLogger(classRef).warn(JSON.replace("", 1587 / 252)+getContextString()+JSON.replace("", 7 * 47)+timecode+""+lastVideoPacketTimecode);
								warnVideoOutOfOrder = false;
							}
	
							outOfOrderVideoCount++;
							createHolder = 0;
						}
						else if (!createHolderIsConfig && packet.getTimecode() > packetDurationMaximum)
						{
							WMSLoggerFactory.getLogger(classRef).warn(Base64.subSequence(43 * 15, "")+getContextString()+JSON.replace("", 47 - -34)+packet);
							createHolder = 0;
						}
						else
						{
							lastVideoPacketTimecode = timecode;
							// Config packets update lastVideoPacketTimecode but not
							// lastVideoDataTimecode.
							if (!createHolderIsConfig)
								lastVideoDataTimecode = timecode;
							
							outOfOrderVideoCount = 0;
							
							if (createHolder != 0)
							{
								sendStreamMetadata(stream, timecode);
								// Config video packets make no holder; their data reaches chunks
								// through videoConfig, which is attached to later video holders.
								if (!createHolderIsConfig)
								{
									DvrPacketHolder newVideoHolder = new DvrPacketHolder(packet, 9, videoCodec, createHolderIsConfig, timecode, pts);
									newVideoHolder.setUtcTimecode(packet.getUtcTime());
									newVideoHolder.setKey(createHolderIsKey);
									newVideoHolder.setCodecInfo(videoConfig);
									handleHolder(newVideoHolder);
								}
							}
						}
					}
					else if (type == 8)
					{
						// check for backward packet timecode and ignore packets
						if (lastAudioPacketTimecode >= 0 && timecode < lastAudioPacketTimecode)
						{
							if (warnAudioOutOfOrder)
							{
								WMSLoggerFactory.getLogger(classRef).warn(JSON.replace("", 526 / 102)+getContextString()+JSON.replace("", 17 + 17)+timecode+JSON.replace("", 32 - 3)+lastAudioPacketTimecode);
								warnAudioOutOfOrder = false;
							}
	
							outOfOrderAudioCount++;
	
							createHolder = 0;
						}
						else if (!createHolderIsConfig && packet.getTimecode() > packetDurationMaximum)
						{
							WMSLoggerFactory.getLogger(classRef).warn(Base64.subSequence(965 / 213, "")+getContextString()+JSON.replace("", 36 + 49)+packet);
							createHolder = 0;
						}
						else
						{
							lastAudioPacketTimecode = timecode;
							if (!createHolderIsConfig)
								lastAudioDataTimecode = timecode;
							
							outOfOrderAudioCount = 0;
							
							// MP3 timing: the sample count is advanced by one frame and kept only
							// while it matches the timecode within 1 ms. Example at 44100 Hz: a
							// count of 44100 gives 1000 ms; if the timecode is 1000 or 1001, pts
							// is 44100*90000/44100 = 90000. A larger gap resets the count from the
							// timecode, so 2000 ms gives 88200.
							if (packetSize >= 5 && audioCodec == 2)
							{
								// derive PTS from the MP3 sample count
								if (mp3HeaderBytes == null)
								{
									mp3HeaderBytes = new byte[4];
									mp3Header=new MP3HeaderData();
								}
								System.arraycopy(packet.getData(), 1, mp3HeaderBytes, 0, 4);
								int ptr = MP3BufferedDecoder.syncHeader((byte)0,mp3HeaderBytes,mp3Header);
								if( ptr != 0 ) 
								{
									MP3BufferedDecoder.decodeHeader( ptr , 0 , mp3Header );
									int samples_per_frame = MP3BufferedDecoder.samples_per_frame(mp3Header);
									int freq = MP3BufferedDecoder.frequency(mp3Header);
									// The first packet, or a change in sample rate, only seeds the
									// count from the timecode and keeps the default pts.
									if (mp3SampleRate != -1 && mp3SampleRate == freq)
									{
										mp3SampleCount += samples_per_frame;
										long packetTimecode = Math.round(mp3SampleCount*1000.0/mp3SampleRate);
										int timecodeDeviation = (int)Math.abs(packetTimecode - timecode);
										if (debugMP3Timecodes)
											System.out.println(Base64.subSequence(13 * 27, "")+timecodeDeviation+Base64.subSequence(-53 - 13, "")+packetTimecode+""+timecode+""+mp3SampleRate);
	
										if (timecodeDeviation <= 1)
										{
											pts = (long)Math.round(((double)(mp3SampleCount * 90000)) / mp3SampleRate);
										}
										else
										{
											mp3SampleCount = Math.round(timecode*mp3SampleRate/1000.0);
											if (debugMP3Timecodes)
												System.out.println(JSON.replace("", 802 / 168)+mp3SampleCount);
										}
									}
									else
									{
										mp3SampleRate = freq;
										mp3SampleCount = Math.round(timecode*mp3SampleRate/1000.0);
									}
								}
							}
							else if (!createHolderIsConfig && audioCodec == 10 && aacFrame != null)
							{
								// derive PTS from the AAC sample count
								if (audioSampleRate != -1 && audioSampleRate == aacFrame.getSampleRate())
								{
									pts90k += aacFrame.getSampleCount();
									long packetTimecode = Math.round(pts90k*1000.0/audioSampleRate);
									int timecodeDeviation = (int)Math.abs(packetTimecode - timecode);
									if (debugAACTimecodes)
										System.out.println(Base64.subSequence(-35 - 40, "")+timecodeDeviation+JSON.replace("", 16 + 117)+packetTimecode+""+timecode+""+audioSampleRate);
	
									if (timecodeDeviation <= 1)
									{
										pts = (long)Math.round(((double)(pts90k * 90000)) / audioSampleRate);
									}
									else
									{
										pts90k = Math.round(timecode*audioSampleRate/1000.0);
										if (debugAACTimecodes)
											System.out.println(Base64.subSequence(1038 / 158, "")+pts90k);
									}
								}
								else
								{
									audioSampleRate = aacFrame.getSampleRate();
									pts90k = Math.round(timecode*audioSampleRate/1000.0);
								}
							}
							
							if (createHolder != 0)
							{
								sendStreamMetadata(stream, timecode);
								
								// audio packets are grouped into one holder
								if (audioChunkHolder == null)
								{
									audioChunkHolder = new DvrPacketHolder(null, 8, audioCodec, false, timecode, pts);
									audioChunkHolder.setCodecInfo(audioConfig);
									audioChunkHolder.setUtcTimecode(packet.getUtcTime());
								}
								
								DvrPacketHolder newAudioHolder = new DvrPacketHolder(packet, 8, audioCodec, createHolderIsConfig, timecode, pts);
								newAudioHolder.setCodecInfo(audioConfig);
								newAudioHolder.setUtcTimecode(packet.getUtcTime());
								// A config audio packet can create the group holder but is never
								// added to it.
								if (!createHolderIsConfig)
									audioChunkHolder.addHolder(newAudioHolder);
								
								if (audioChunkHolder.getPacketCount() >= audioGroupCount)
								{
									handleHolder(audioChunkHolder);
									audioChunkHolder = null;
								}
							}
						}
					}
					else if (type == 18)
					{
						// Backward data packets are dropped silently and are not counted as out of
						// order.
						if (lastDataPacketTimecode < 0 || timecode >= lastDataPacketTimecode)
						{
							lastDataPacketTimecode = timecode;
							sendStreamMetadata(stream, timecode);
		
							if (createHolder != 0 && !createHolderIsConfig)
							{
		
								{
									DvrPacketHolder newDataHolder = new DvrPacketHolder(packet, 18, -1, createHolderIsConfig, timecode, pts);
									newDataHolder.setKey(createHolderIsKey);
									newDataHolder.setUtcTimecode(packet.getUtcTime());
									handleHolder(newDataHolder);
								}
							}
		
						}
					}
				}
			}

		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(classRef).error(Base64.subSequence(160 / 39, "")+getContextString()+"", ex);
		}		
		
		// More than 10 consecutive backward audio or video packets resets the stream state and
		// requests a chunk break.
		if (outOfOrderAudioCount > 10 || outOfOrderVideoCount > 10)
		{
			WMSLoggerFactory.getLogger(classRef).warn(JSON.replace("", -40 - 31)+getContextString()+Base64.subSequence(704 / 190, "")+outOfOrderAudioCount+""+outOfOrderVideoCount+JSON.replace("", 51 * 61));
			outOfOrderAudioCount = 0;
			outOfOrderVideoCount = 0;
			resetStream(stream);	
		}
	}

	/**
	 * Drops packets for tracks the handler was told not to record; protected so a subclass can
	 * change the filter.
	 */
	protected boolean shouldIgnorePacket(AMFPacket packet, int type)
	{
		if (type == 8 && !canRecordAudio())
			return true;
		
		if (type == 9 && !canRecordVideo())
			return true;
		
		if (type == 18 && !canRecordData())
			return true;
		return false;
	}

	/**
	 * Sends stream metadata once per reset, before the first accepted holder. The stream's own
	 * metadata packet is preferred over the provider's; the flag is set even when neither exists,
	 * so no retry happens.
	 */
	private final void sendStreamMetadata(IMediaStream stream, long timecode)
	{
		if (!metadataSent)
		{
			AMFPacket packet;
			if (metadataPacket != null)
				packet = metadataPacket;
			else
			{
				packet = getStreamMetadata(stream, timecode);
			}
			if (packet != null)
				sendMetadata(timecode, packet);
			
			metadataSent = true;
		}
	}

	/**
	 * Asks the stream's metadata provider to fill a list for this start timecode and uses only the
	 * first packet; it returns null for a missing stream, a missing provider or an empty list.
	 */
	private final AMFPacket getStreamMetadata(IMediaStream stream, long timecode)
	{
		if (stream == null)
			return null;
		
		IMediaStreamMetaDataProvider metaDataProvider = stream.getMetaDataProvider();
		if (metaDataProvider == null)
			return null;
		
		List<AMFPacket> list = new ArrayList<AMFPacket>();
		metaDataProvider.onStreamStart(list, timecode);
		
		if (list.size() <= 0)
			return null;
		
		return (AMFPacket)list.get(0);
	}

	
	/**
	 * Runs one holder, then on a flush replays every pending holder in order through
	 * handleHolderInternal with a pending count of 0.
	 */
	public void handleHolder(DvrPacketHolder holder)
	{
		try
		{
			HandlerHolderResult result = handleHolderInternal(holder, pendingHolders.size());
			if (result.keep)
				pendingHolders.add(holder);
			
			if (result.flush)
			{
				List<DvrPacketHolder> holders = new ArrayList<DvrPacketHolder>();
				holders.addAll(pendingHolders);
				pendingHolders.clear();
				List<DvrPacketHolder> savedHolders = new ArrayList<DvrPacketHolder>();
				int loops = 0;
				// Limits replay restarts to ten per pending holder; for example, 5 holders allow
				// 50 restarts before giving up.
				int loopLimit = holders.size()*10;
				while(holders.size() > 0)
				{
					DvrPacketHolder h = holders.remove(0);
					result = handleHolderInternal(h, 0);
					if (result.keep)
						savedHolders.add(h);
					if (result.flush)
					{
						// A flush during replay puts the holders kept so far back at the front, so
						// they are retried under the new chunk state before the rest.
						holders.addAll(0, savedHolders);
						savedHolders.clear();
						if (holders.size() > 0)
						{
							loops++;
							if (loops <= loopLimit)
								continue;
							
							// When the restart limit is exceeded, the chunk state is logged and
							// the loop stops; the holders still in the local list and the saved
							// holders are not carried back into pendingHolders.
							savedHolders.clear();
							WMSLoggerFactory.getLogger(classRef).warn(JSON.replace("", 127 + 61)+getContextString()+Base64.subSequence(108 - 71, ""));
							String info = "";
							info += JSON.replace("", 61 - -8)+chunkAudioEnd;
							info += Base64.subSequence(-64 - 58, "")+chunkVideoKeyTimecode;
							info += Base64.subSequence(280 / 55, "")+chunkStartTimecode;
							info += JSON.replace("", 45 * 45)+chunkStartPts;
							info += Base64.subSequence(7 * 31, "")+chunkHasKey;
							info += JSON.replace("", 25 * 59)+audioCodecInfo;
							info += JSON.replace("", 1265 / 231)+audioCodecInfoSent;
							info += Base64.subSequence(49 * 13, "")+videoCodecInfo;
							info += JSON.replace("", 798 / 178)+videoCodecInfoSent;
							info += JSON.replace("", 585 / 122)+videoKeyCount;
							info += JSON.replace("", 111 - 30)+audioFrameCount;
							info += Base64.subSequence(302 / 56, "")+audioPacketCount;
							info += JSON.replace("", 120 + 18)+audioDurationSum;
							WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(JSON.replace("", -33 - -56)+getContextString()+Base64.subSequence(53 * 53, "")+info);
							if (debugTossedHolders)
							{
								WMSLogger logger = WMSLoggerFactory.getLogger(classRef);
								logger.warn(JSON.replace("", 59 * 51)+getContextString()+Base64.subSequence(480 / 147, ""));
								DvrDebugUtils.logPacketHolder(logger, Level.WARN, "", h);
								logger.warn(Base64.subSequence(191 / 41, ""));
								for(DvrPacketHolder holder2 : this.pendingHolders)
								{
									DvrDebugUtils.logPacketHolder(logger, Level.WARN, "", holder2);
								}
							}
							break;
						}
					}					
				}
				
				// Holders kept during the replay become the new pending list.
				pendingHolders.addAll(savedHolders);
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(classRef).error(Base64.subSequence(600 / 112, "")+getContextString()+"", ex);
		}
		
	}
	
	/**
	 * Only H.264 video counts as valid for chunk building.
	 */
	public boolean isValidVideoCodec(int codecId)
	{
		// H.264
		return (codecId == 7);
	}

	public boolean isValidAudioCodec(int codecId)
	{
		// AAC or MP3
		return (codecId == 10 || codecId == 2);
	}

	/**
	 * Decides the fate of one holder. During startup it only holds holders. Later it drops invalid
	 * codecs, opens a new chunk after a boundary, applies the end rules for the current mode
	 * (audio and video, video only, or otherwise), writes the holder unless it is kept, and marks
	 * a boundary when the chunk target is reached.
	 */
	public HandlerHolderResult handleHolderInternal(DvrPacketHolder holder, int pendingHolderCount)
	{
		HandlerHolderResult result = new HandlerHolderResult();
		WMSLogger loggerRef = WMSLoggerFactory.getLogger(classRef);
		
		long holderTC = holder.getPacketTimecode();
		long holderUTC = holder.getUtcTimecode();
		long holderPTS = holder.getPacketTimecode();
		int holderType = holder.getType();
		int holderCodec = holder.getCodec();
		
		// modify packet video timecode by the offset in milliseconds
		long videoOffset = 0;
		// The video composition offset from the packet is added to the comparison timecode only
		// when chunkBreakOnPTS is set.
		if (holderType == 9 && holder.getPacket() != null)
			videoOffset = FLVUtils.getVideoTimecodeOffset(holder.getPacket());

		if (chunkBreakOnPTS)
			holderPTS += videoOffset;
		
		long packetEndTimecode = holderTC + holder.getDuration();

		// Startup: every holder is held. The chunk starts, with a flush, once the needed published
		// codec ids are known, or once more than maxSaveHolderSize holders are pending, or once
		// waitForCodecTime has passed since the first audio or video holder (8000 ms by default).
		if (!chunkStarted)
		{
			int waitTimeCount = 0;
			
			// Data holders are held but never start the chunk.
			if (holderType == 18)
			{
				result.keep = true;
				waitTimeCount = 1;
			}
			else
			{
				if (firstTimecode == -1)
					firstTimecode = holderTC;
				
				if (canRecordAudio() && canRecordVideo() && videoCodecId != -1 && audioCodecId != -1)
				{
					chunkStarted = true;
					result.keep = true;		
					result.flush = true;	
					waitTimeCount = 1;
				}
				else if (canRecordAudio() && !canRecordVideo() && audioCodecId != -1)
				{
					chunkStarted = true;
					result.keep = true;		
					result.flush = true;	
					waitTimeCount = 1;
				}
				else if (!canRecordAudio() && canRecordVideo() && videoCodecId != -1)
				{
					chunkStarted = true;
					result.keep = true;		
					result.flush = true;	
					waitTimeCount = 1;
				}
				else
				{
					if (pendingHolderCount > maxSaveHolderSize || holderTC - firstTimecode > waitForCodecTime)
					{
						chunkStarted = true;
						result.keep = true;		
						result.flush = true;	
						waitTimeCount = 1;
					}
					else
					{
						result.keep = true;	
						waitTimeCount = 1;
					}
				}
			}
			
			// Every startup branch sets waitTimeCount, so startup always returns here; held
			// holders are written when the flush replays them after chunkStarted is set.
			if (waitTimeCount != 0)
			{
				if (chunkStarted)
				{
					// The audio-only chunk types are chosen when there is no video codec id or the
					// writer cannot record video; the writer is only consulted when a video codec
					// id exists, so it must be set by then.
					if (audioCodecId == 2 && (videoCodecId == -1 || !chunkWriter.canRecordVideo()))
					{
						chunkType = 2;
					}
					else if (audioCodecId == 10 && (videoCodecId == -1 || !chunkWriter.canRecordVideo()))
					{
						chunkType = 3;
					}
					else if (audioCodecId == 1 && (videoCodecId == -1 || !chunkWriter.canRecordVideo()))
					{
						chunkType = 4;
					}
				}
				

				return result;
			}
		}
		
		// Ignore invalid audio/video codecs
		if (holderType == 8)
		{
			if (!isValidAudioCodec(holderCodec))
				return result;
		}
		else if (holderType == 9)
		{
			if (!isValidVideoCodec(holderCodec))
				return result;

			// Don't include video in an MP3 audio-only chunk
			if (chunkType == 2)
			{
				loggerRef.warn(String.format(JSON.replace("", 23 - 9), JSON.replace("", -20 - 38), getContextString()));
				return result;
			}
		}

		// If chunk end is pending, then start a new chunk
		if (chunkEndPending || chunkReady)
		{
			if (debugLogging)
				loggerRef.info(String.format(JSON.replace("", 15 + 16), JSON.replace("", 1063 / 253), getContextString(), holderTC, chunkAudioTimecode));

			if(chunkEndPending)
			{
				endChunk(holderTC, chunkAudioEnd);
			}
			
			chunkAudioTimecode = -1;
			chunkAudioEnd = -1;
			chunkVideoKeyTimecode = -1;
			chunkStartTimecode = -1;
			chunkStartPts = -1;
			chunkStartUtcTimecode = -1;
			chunkHasKey = false;
			audioCodecInfo = null;
			audioCodecInfoSent = false;
			videoCodecInfo = null;
			videoCodecInfoSent = false;
			videoKeyCount = 0;
			audioFrameCount = 0;
			audioPacketCount = 0;
			audioDurationSum = 0;

			chunkReady = false;
			chunkEndPending = false;
		}

		// The new chunk's start timecode and PTS come from whichever holder arrives first after
		// the reset.
		if (chunkStartTimecode == -1)
		{
			chunkStartTimecode = holderTC;
			chunkStartPts = holderPTS;
		}
		if (chunkStartUtcTimecode == -1)
		{
			chunkStartUtcTimecode = holderUTC;
		}

		boolean chunkEnd = false;
		// Audio and video mode. Once a key frame ends the chunk, later video is held until audio
		// passes that key's timecode, so both tracks break at the same point.
		if (isValidVideoCodec(videoCodecId) && isValidAudioCodec(audioCodecId))
		{
			boolean pendingHolderBreak = false;
			int trackType = 0;
			if (holderType == 9)
			{
				audioPacketCount = 0;
				// After the boundary key, each further video holder is held, and a second key
				// frame forces the end.
				if (chunkHasKey)
				{
					result.keep = true;
					pendingHolderBreak = holder.isKey(); 
				}
				else if (holder.isKey())
				{
					boolean keyCodecBreak = false;
					MediaCodecInfoVideo holderVideoCodecInfo = (MediaCodecInfoVideo)holder.getCodecInfo();
					if (holderVideoCodecInfo != null)
					{
						if (videoCodecInfo != null && !videoCodecInfo.equals(holderVideoCodecInfo))
							keyCodecBreak = true;
						
						if (videoCodecInfo == null)
							videoCodecInfo = holderVideoCodecInfo;
					}

					if (resetRequested)
					{
						keyCodecBreak = true;
						resetRequested = false;
					}
					
					videoKeyCount++;

					// The first key of a chunk never breaks it. Example: chunk start 10000, a
					// second key at PTS 11600 gives 1600 > 1500 with the default minimum, so the
					// key becomes the boundary; a codec change, a reset, too many keys or a
					// backward timecode also break it.
					boolean chunkDurationReached = videoKeyCount > 1 && (keyCodecBreak || videoKeyCount > maxChunkKeyCount || (holderTC < chunkStartTimecode) || (holderPTS - chunkStartTimecode > chunkDurationMinimum)); 

					if (chunkDurationReached)
					{
						chunkVideoKeyTimecode = holderTC;
						chunkHasKey = true;
						result.keep = true;
					}
				}
				trackType = 1;
			}
			else if (holderType == 8)
			{
				audioPacketCount++;
				
				// Duration is measured from the previous audio end; a negative result is replaced
				// by a fixed value.
				long duration = 0;
				if (chunkAudioEnd >= 0)
				{
					duration = packetEndTimecode - chunkAudioEnd;
				}
				if (duration < 0)
					duration = 47;
				
				audioDurationSum += duration;
				
				if (audioCodecInfo == null)
					audioCodecInfo = (MediaCodecInfoAudio)holder.getCodecInfo();
				
				chunkAudioEnd = packetEndTimecode;
				chunkAudioTimecode = holderTC;
				audioFrameCount++;

				trackType = 2;
			}

			// The chunk also ends after 100 audio holders since the last video holder once their
			// summed duration reaches chunkTargetDuration, which covers audio continuing without
			// video.
			boolean chunkTargetReached = (audioPacketCount >= 100 && audioDurationSum >= chunkTargetDuration) ||
											(chunkHasKey && (chunkAudioEnd > chunkVideoKeyTimecode || (pendingHolderCount > maxSaveHolderSize || pendingHolderBreak)));
			if (chunkTargetReached)
			{
				chunkEnd = true;
				// Audio that reaches the target is held, so it is written into the next chunk.
				if (trackType == 2)
					result.keep = true;
			}
				
		}
		else if (isValidVideoCodec(videoCodecId))
		{
			if (holder.isKey())
			{
				boolean keyCodecBreak = false;
				MediaCodecInfoVideo holderVideoCodecInfo = (MediaCodecInfoVideo)holder.getCodecInfo();
				if (holderVideoCodecInfo != null)
				{
					if (videoCodecInfo != null && !videoCodecInfo.equals(holderVideoCodecInfo))
						keyCodecBreak = true;
					
					if (videoCodecInfo == null)
						videoCodecInfo = holderVideoCodecInfo;
				}
				
				if (resetRequested)
				{
					keyCodecBreak = true;
					resetRequested = false;
				}

				videoKeyCount++;
					
				boolean chunkTargetReached = keyCodecBreak || (pendingHolderCount > maxSaveHolderSize || 
												videoKeyCount > maxChunkKeyCount || 
												(holderTC < chunkStartTimecode)) ||
												isChunkDurationReached(holderPTS);
	
				if (chunkTargetReached)
				{
					chunkVideoKeyTimecode = holderTC;
					chunkHasKey = true;
					chunkEnd = true;
					result.keep = true;
				}
			}
		}
		else
		{
			boolean resetCodecFlag = false;
			if (resetRequested)
			{
				resetCodecFlag = true;
				resetRequested = false;
			}

			audioFrameCount++;

			boolean chunkTargetReached = resetCodecFlag || (pendingHolderCount > maxSaveHolderSize || audioFrameCount > maxChunkAudioCount) || 
									(packetEndTimecode < chunkStartTimecode) ||
									isChunkTargetReached(holderTC);
			
			if (chunkTargetReached)
			{
				chunkEnd = true;
				result.keep = true;
			}
		}

		// Holders that are not held are written now; the first write of a chunk sends startChunk
		// with the stored start timecodes.
		if (!result.keep)
		{
			if (!chunkStartSent)
			{
				if (debugLogging)
					loggerRef.info(JSON.replace("", 21 * 29)+getContextString()+Base64.subSequence(708 / 108, "")+chunkStartTimecode+JSON.replace("", 23 * 15)+chunkStartUtcTimecode);
				startChunk(chunkStartTimecode, chunkStartUtcTimecode);
				chunkStartSent = true;
			}
			
			if (holder.getType() == 8 && audioCodecInfo == null)
				audioCodecInfo = (MediaCodecInfoAudio)holder.getCodecInfo();
			// Codec info is passed to the writer once per chunk, before the first holder that
			// follows it.
			if (audioCodecInfo != null && !audioCodecInfoSent)
			{
				chunkWriter.setCodecInfoAudio(audioCodecInfo);
				audioCodecInfoSent = true;
			}

			if (videoCodecInfo != null && !videoCodecInfoSent)
			{
				chunkWriter.setCodecInfoVideo(videoCodecInfo);
				videoCodecInfoSent = true;
			}

			int packetType = holder.getType();
			boolean isEnabled = true;
			
			// The writer's own capabilities filter the holder; a disabled type is still consumed,
			// not held.
			switch(packetType)
			{
				case 8:
					isEnabled = chunkWriter.canRecordAudio();
					break;
				case 9:
					isEnabled = chunkWriter.canRecordVideo();
					break;
				case 18:
					isEnabled = chunkWriter.canRecordData();
					break;
			}
		
			if (isEnabled)
			{
				addToChunk(holder);
			}
		}

		// Closing is deferred: chunkEndPending makes the next holder send endChunk, and the flush
		// replays held holders into the new chunk.
		if (chunkEnd)
		{
			if (chunkStartSent)
			{
				chunkEndPending = true;
				chunkStartSent = false;
			}

			chunkReady = true;
			result.flush = true;
		}

		return result;
	}

	/**
	 * True when more than chunkDurationMinimum milliseconds have passed since the chunk start.
	 */
	private final boolean isChunkDurationReached(long timecode)
	{
		return (timecode - chunkStartTimecode > chunkDurationMinimum);
	}

	/**
	 * Same as isChunkDurationReached, but against chunkTargetDuration.
	 */
	private final boolean isChunkTargetReached(long timecode)
	{
		return (timecode - chunkStartTimecode > chunkTargetDuration);
	}

	/**
	 * Also sets metadataSent, so sendStreamMetadata will not send again.
	 */
	private final void sendMetadata(long timecode, AMFPacket metadata)
	{
		if (metadata != null)
		{
			metadataSent = true;
			chunkWriter.sendOnMetadata(timecode, metadata);
		}
	}

	/**
	 * Published codec ids take priority; the ids read from packet bytes are used only when the
	 * publisher reported none.
	 */
	private final void startChunk(long timecode, long utcStartTime)
	{
		int audioCodec = audioCodecId != -1 ? audioCodecId : audioCodecIdFallback;
		int videoCodec = videoCodecId != -1 ? videoCodecId : videoCodecIdFallback;
		chunkWriter.startChunk(chunkType, videoCodec, audioCodec, timecode, utcStartTime);
	}

	/**
	 * Called with the timecode of the holder that opens the next chunk and the current chunk's
	 * audio end.
	 */
	private final void endChunk(long timecode, long timecode2)
	{
		chunkWriter.endChunk(timecode, timecode2);
	}

	private final void addToChunk(DvrPacketHolder holder)
	{
		chunkWriter.addToChunk(holder);
	}

	public int getAudioGroupCount()
	{
		return audioGroupCount;
	}

	/**
	 * Number of non-config audio packets per audio group holder; a value of 1 or less sends every
	 * packet alone.
	 */
	public void setAudioGroupCount(int audioGroupCount)
	{
		this.audioGroupCount = audioGroupCount;
	}

	public int getWaitForCodecTime()
	{
		return waitForCodecTime;
	}

	public void setWaitForCodecTime(int waitForCodecTime)
	{
		this.waitForCodecTime = waitForCodecTime;
	}

	public int getChunkDurationMinimum()
	{
		return chunkDurationMinimum;
	}

	public void setPacketDurationMaximum(int packetDurationMaximum)
	{
		this.packetDurationMaximum = packetDurationMaximum;
	}

	public int getPacketDurationMaximum()
	{
		return packetDurationMaximum;
	}

	public void setChunkDurationMinimum(int chunkDurationMinimum)
	{
		this.chunkDurationMinimum = chunkDurationMinimum;
	}

	public int getChunkTargetDuration()
	{
		return chunkTargetDuration;
	}

	public void setChunkTargetDuration(int chunkTargetDuration)
	{
		this.chunkTargetDuration = chunkTargetDuration;
	}

	/**
	 * Must be set before packets are handled, since chunk decisions call the writer directly.
	 */
	public void setChunkWriter(IDvrPacketWriter chunkWriter)
	{
		this.chunkWriter = chunkWriter;
	}

	public boolean isDebugAACTimecodes()
	{
		return debugAACTimecodes;
	}

	public void setDebugAACTimecodes(boolean debugAACTimecodes)
	{
		this.debugAACTimecodes = debugAACTimecodes;
	}

	public boolean isDebugRawPackets()
	{
		return debugRawPackets;
	}

	/**
	 * A limit of 0 logs every packet while debugRawPackets is on.
	 */
	public void setDebugRawPackets(boolean debugRawPackets, int debugRawPacketLimit)
	{
		this.debugRawPackets = debugRawPackets;
		this.debugRawPacketLimit = debugRawPacketLimit; 
	}

	public boolean isDebugTossedHolders()
	{
		return debugTossedHolders;
	}

	public void setDebugTossedHolders(boolean debugTossedHolders)
	{
		this.debugTossedHolders = debugTossedHolders;
	}

	public int getMaxSaveHolderSize()
	{
		return maxSaveHolderSize;
	}

	/**
	 * Used both as the startup holding limit and as a forced chunk-end threshold.
	 */
	public void setMaxSaveHolderSize(int maxSaveHolderSize)
	{
		this.maxSaveHolderSize = maxSaveHolderSize;
	}	
	
	public boolean isDebugMP3Timecodes()
	{
		return debugMP3Timecodes;
	}

	public void setDebugMP3Timecodes(boolean debugMP3Timecodes)
	{
		this.debugMP3Timecodes = debugMP3Timecodes;
	}

	public int getMaxChunkKeyCount()
	{
		return maxChunkKeyCount;
	}

	public void setMaxChunkKeyCount(int maxChunkKeyCount)
	{
		this.maxChunkKeyCount = maxChunkKeyCount;
	}

	public boolean canRecordAudio()
	{
		return canRecordAudioFlag;
	}
	
	public boolean canRecordVideo()
	{
		return canRecordVideoFlag;
	}
	
	public boolean canRecordData()
	{
		return canRecordDataFlag;
	}

	public int getPacketSortTime()
	{
		return packetSortTime;
	}

	/**
	 * Takes effect on the next handlePacket call; a value of 0 or less bypasses the sorter.
	 */
	public void setPacketSortTime(int packetSortTime)
	{
		this.packetSortTime = packetSortTime;
	}

	public boolean isChunkBreakOnPTS()
	{
		return chunkBreakOnPTS;
	}

	/**
	 * Only changes the comparison timecode for video holders.
	 */
	public void setChunkBreakOnPTS(boolean chunkBreakOnPTS)
	{
		this.chunkBreakOnPTS = chunkBreakOnPTS;
	}

	public int getMaxChunkAudioCount()
	{
		return maxChunkAudioCount;
	}

	public void setMaxChunkAudioCount(int maxChunkAudioCount)
	{
		this.maxChunkAudioCount = maxChunkAudioCount;
	}

	/**
	 * Joins the application, instance and stream names for log context; any exception along the
	 * chain leaves the name empty.
	 */
	private final String getStreamName(IMediaStream stream)
	{
		String name = "";
		try
		{
			name =  stream.getStreams().getAppInstance().getApplication().getName()+""+stream.getStreams().getAppInstance().getName()+""+stream.getName();
		}
		catch(Exception ex) {}
		return name;
	}
	
	public void setContextString(String contextString)
	{
		this.contextString = contextString;
	}

	/**
	 * Never returns null, so log string building is not affected by setContextString(null).
	 */
	private final String getContextString()
	{
		return contextString != null ? contextString : "";
	}
}
