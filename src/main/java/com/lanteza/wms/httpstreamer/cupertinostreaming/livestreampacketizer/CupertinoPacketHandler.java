/*
 * Turns a live stream's audio, video and data packets into chunks handed to an
 * ICupertinoChunkWriter. Packets enter through handlePacket, optionally reordered by a
 * LiveReceiverPacketSorter, and are filtered for timecode order and a first key frame. Along the
 * way codec info is decoded from config or first frames, and each packet becomes a
 * CupertinoPacketHolder, with audio gathered into groups. handleHolder feeds each holder to
 * handleHolderInternal, which waits until the codecs are known and then picks chunk boundaries
 * from key frames, durations and counts; holders that belong after a boundary wait in
 * pendingHolders and are replayed once it is taken. All of this shares mutable per-stream fields,
 * and setChunkWriter must be called before the codecs are decided, because mode selection and
 * writing call the writer.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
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
import com.lanteza.wms.stream.live.LiveReceiverPacketSorter;

import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class CupertinoPacketHandler
{
	private static final Class<CupertinoPacketHandler> handlerClass = CupertinoPacketHandler.class;
	
	/**
	 * Tells handleHolder what to do with a holder. addToPending keeps it in pendingHolders for
	 * later replay, and flushPending replays everything pending. When both are false, the holder
	 * was either written or dropped.
	 */
	class HandlerHolderResult
	{
		boolean addToPending = false;
		boolean flushPending = false;
	}

	/**
	 * Set by resetStream so that the next key frame, or for audio-only streams the next holder,
	 * opens a new chunk as if the codec had changed. It is cleared as soon as it is acted on.
	 */
	private boolean forceChunkBreak = false;

	/**
	 * Video packets before the first key frame are not saved. This goes back to true on start and
	 * on every reset.
	 */
	private boolean waitingForKeyFrame = true;

	/**
	 * Last accepted timecode per packet type, or -1 before the first one. A later packet with a
	 * smaller timecode is dropped, while an equal one is accepted.
	 */
	private long lastAudioTimecode = -1;
	private long lastVideoTimecode = -1;
	private long lastDataTimecode = -1;
	/**
	 * Each flag goes false after the codec details are logged once. Later config packets still
	 * update the codec info, but do not log again.
	 */
	private boolean videoConfigPending = true;
	private boolean audioConfigPending = true;
	private com.lanteza.wms.media.aac.AACFrame aacFrame = null;
	/**
	 * Running sample counters per audio codec, used to derive a steady 90 kHz PTS. A value of -1
	 * means the counter has not been seeded yet.
	 */
	private int aacSampleRate = -1;
	private long aacSampleCount = -1;
	private int mp3SampleRate = -1;
	private long mp3SampleCount = -1;
	private int ac3SampleRate = -1;
	private long ac3SampleCount = -1;
	/**
	 * Collects audio holders until audioGroupCount is reached, then is passed to handleHolder as a
	 * single holder.
	 */
	private CupertinoPacketHolder audioGroupHolder = null;
	/**
	 * Codec ids reported by the stream's publish info versus those read from packet headers. The
	 * detected ids fill in for startChunk when the publish ids are still -1.
	 */
	private int publishVideoCodec = -1;
	private int publishAudioCodec = -1;
	private int detectedVideoCodec = -1;
	private int detectedAudioCodec = -1;
	/**
	 * Stays false while holders are buffered waiting for codec info. It becomes true once, and
	 * from then on holders are chunked.
	 */
	private boolean codecsDecided = false;
	/**
	 * Timecode of the first audio or video holder seen while waiting for codecs. It is the start
	 * of the waitForCodecTime window.
	 */
	private long firstTimecode = -1;
	// chunk writer mode passed to startChunk (1 is audio/video)
	private int chunkMode = 1;
	/**
	 * Holders held back, in arrival order, either during codec detection or between choosing a
	 * chunk break and taking it.
	 */
	private List<CupertinoPacketHolder> pendingHolders = new ArrayList<CupertinoPacketHolder>();

	/**
	 * Defaults are 3 audio packets per group, a 9000 ms codec wait and a 10000 ms chunk target.
	 * All are in milliseconds of stream timecode.
	 */
	private int audioGroupCount = 3;
	private int waitForCodecTime = 9000;
	private int chunkDurationTarget = 10000;
	private int chunkDurationTolerance = 500;
	
	/**
	 * Limits on pending holders before progress is forced, on key frames per chunk, and on holders
	 * per audio-only chunk.
	 */
	private int maxSaveHolderSize = 500;
	private int maxChunkKeyCount = 50;
	private int maxChunkAudioCount = 1000;
	/**
	 * When true, video chunk decisions use the timecode plus the FLV composition offset rather
	 * than the plain timecode.
	 */
	private boolean chunkBreakOnPTS = true;
	/**
	 * Wall-clock milliseconds the sorter may hold packets for reordering. A value of 0 or less
	 * turns sorting off.
	 */
	private int packetSortTime = 0;
	private boolean debugAACTimecodes = false;
	private boolean debugMP3Timecodes = false;
	private boolean debugAC3Timecodes = false;
	/**
	 * Reusable buffers for MP3 header parsing during PTS computation. They are created on the
	 * first MP3 packet that reaches that step.
	 */
	private byte[] mp3HeaderBytes = null;
	private MP3HeaderData mp3HeaderData = null;
	private boolean enableDataEvents = true;
	
	/**
	 * Codec info for the chunk being built, and whether it was already passed to the writer. Both
	 * are reset at every chunk boundary.
	 */
	private MediaCodecInfoAudio chunkAudioCodecInfo = null;
	private boolean audioCodecInfoSent = false;

	private MediaCodecInfoVideo chunkVideoCodecInfo = null;
	private boolean videoCodecInfoSent = false;	
	/**
	 * End time (timecode plus duration) of the last audio holder in this chunk. It is compared
	 * with breakTimecode to tell when the audio has caught up to a planned break.
	 */
	private long lastAudioEnd = -1;
	/**
	 * PTS of the key frame chosen to open the next chunk, or -1 when no break is planned.
	 */
	private long breakTimecode = -1;
	
	private boolean breakPending = false;
	/**
	 * Timecode, PTS and 90 kHz timecode of the chunk's first holder. The timecode and 90 kHz
	 * values are what startChunk receives.
	 */
	private long chunkStartTimecode = -1;
	private long chunkStartPts = -1;
	private long chunkStartTimecode90 = -1;
	/**
	 * chunkDurationEnd is the next multiple of chunkDurationTarget above chunkDurationStart. A key
	 * frame at or past it plans a break.
	 */
	private long chunkDurationStart = -1;
	private long chunkDurationEnd = -1;
	private long keyFrameCount = 0;
	private long chunkAudioCount = 0;
	private long chunkAudioDuration = 0;
	/**
	 * Counts audio holders (groups, not single packets) since the last video holder. It lets a
	 * chunk end when video stops arriving.
	 */
	private long audioPacketsSinceVideo = 0;
	/**
	 * chunkStarted means the writer has an open chunk. endChunkPending and startChunkPending carry
	 * a decided break over to the next holder, which ends the old chunk and clears per-chunk state
	 * before it is placed.
	 */
	private boolean chunkStarted = false;
	private boolean endChunkPending = false;
	private boolean startChunkPending = false;
	private ICupertinoChunkWriter chunkWriter = null;
	/**
	 * Config packet seen while waiting for a key frame. It is emitted just before the next saved
	 * video packet, so decoder setup still precedes the first key frame.
	 */
	private AMFPacket pendingConfigPacket = null;
	private boolean enabled = true;
	private String streamKey = null;
	
	/**
	 * Consecutive out-of-order drops per type. More than 10 of either kind triggers resetStream.
	 */
	private int droppedAudioCount = 0;
	private int droppedVideoCount = 0;
	/**
	 * Each out-of-order warning is logged once, until the next reset turns it back on.
	 */
	private boolean logAudioTimecodeWarning = true;
	private boolean logVideoTimecodeWarning = true;

    /**
     * Latest codec info decoded from config packets or first frames. It is attached to each new
     * holder and passed to startChunk.
     */
    private MediaCodecInfoAudio audioCodecInfo = null;
	private MediaCodecInfoVideo videoCodecInfo = null;

	private LiveReceiverPacketSorter packetSorter = new LiveReceiverPacketSorter();
	/**
	 * When the codec wait ends with no published video codec, the stream is treated as H.264
	 * video.
	 */
	private boolean assumeStreamHasVideo = false;
	/**
	 * When true, a pending chunk boundary uses breakTimecode for both the end of the old chunk and
	 * the start of the new one.
	 */
	private boolean customChunkId = false;
	
	public CupertinoPacketHandler()
	{
	}

	/**
	 * Clears timecode and drop tracking, creates a new packet sorter, then logs the stream key.
	 * Chunk state and codec decisions are left as they are.
	 */
	public void startStream(IMediaStream stream)
	{
		resetState();
		WMSLoggerFactory.getLogger(CupertinoPacketHandler.class).info(JSON.replace("", -46 - -35) + getStreamKey(stream) + "");

	}

	/**
	 * Does the same resets as resetState and also sets forceChunkBreak, so the next qualifying
	 * holder opens a new chunk. It is called when too many packets arrive out of order.
	 */
	public void resetStream(IMediaStream stream)
	{
		droppedAudioCount = 0;
		droppedVideoCount = 0;
		logAudioTimecodeWarning = true;
		logVideoTimecodeWarning = true;
		lastAudioTimecode = -1;
		lastVideoTimecode = -1;
		waitingForKeyFrame = true;
		forceChunkBreak = true;
		packetSorter = new LiveReceiverPacketSorter();
	}

	private final void resetState()
	{
		droppedAudioCount = 0;
		droppedVideoCount = 0;
		logAudioTimecodeWarning = true;
		logVideoTimecodeWarning = true;
		lastAudioTimecode = -1;
		lastVideoTimecode = -1;
		waitingForKeyFrame = true;
		packetSorter = new LiveReceiverPacketSorter();
	}

	/**
	 * Joins the application name, the application instance name and the stream name. The result is
	 * used in log lines and stored in streamKey.
	 */
	private final String getStreamKey(IMediaStream stream)
	{
		return stream.getStreams().getAppInstance().getApplication().getName() + "" + stream.getStreams().getAppInstance().getName() + "" + stream.getName();
	}

	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
		// With sorting off, each packet goes straight through. Otherwise the packet is stamped
		// with the current wall-clock time, not its own timecode, and the sorter returns whatever
		// it releases for that time and window, possibly none or several.
		if (packetSortTime <= 0)
			handlePacketSorted(stream, packet);	
		else
		{
			long timecode = System.currentTimeMillis();
			packetSorter.addPacket(packet, timecode);
			List<AMFPacket> sortedPackets = packetSorter.getPackets(timecode, packetSortTime);
			if (sortedPackets.size() > 0)
			{
				for (AMFPacket sortedPacket : sortedPackets)
					handlePacketSorted(stream, sortedPacket);
			}
		}
	}

	public void handlePacketSorted(IMediaStream stream, AMFPacket packet)
	{
		// streamKey is refreshed on every packet, so that handleHolderInternal's log lines can use
		// it without the stream object.
		streamKey = getStreamKey(stream);
		boolean isOn = true;
		if (isOn)
			handlePacket(stream, packet, false);
	}

	/**
	 * Classifies one packet, updates codec info, drops out-of-order packets and builds holders for
	 * handleHolder. Exceptions are logged, and the drop-count check at the end still runs
	 * afterwards.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket packet, boolean isBurst)
	{
		try
		{
			long timecode = packet.getAbsTimecode();
			int packetType = packet.getType();
			int packetSize = packet.getSize();

			// Packets of size zero are ignored entirely, including for codec detection.
			if (packetSize > 0)
			{
				boolean save = true;
				boolean config = false;
				boolean key = false;
				
	    		// Publish codec ids are read from the stream on each packet until they are set.
	    		// Each is logged once, together with whether it is supported.
	    		if (!codecsDecided)
	    		{
	    			if (publishVideoCodec == -1)
	    			{
	    				int videoCodec = stream.getPublishVideoCodecId();
	    				if (videoCodec != -1)
	    				{
	    					publishVideoCodec = videoCodec;
	    					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.subSequence(13 - -53, "") + getStreamKey(stream) + Base64.subSequence(12 - 26, "")+FLVUtils.videoCodecToString(videoCodec)+JSON.replace("", 20 + 103)+isValidVideoCodec(videoCodec));
	    				}
	    			}
	
	    			if (publishAudioCodec == -1)
	    			{
	    				int audioCodec = stream.getPublishAudioCodecId();
	    				if (audioCodec != -1)
	    				{
	    					publishAudioCodec = audioCodec;
	    					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.replace("", 31 * 11) + getStreamKey(stream) + Base64.subSequence(28 - -2, "")+FLVUtils.audioCodecToString(audioCodec)+Base64.subSequence(53 * 41, "")+isValidAudioCodec(audioCodec));
	    				}
	    			}
	    		}
	
				int videoCodecId = -1;
				int audioCodecId = -1;
				
				if (packetType == 9) //video
				{
					config = FLVUtils.isVideoCodecConfig(packet);
					key = FLVUtils.isVideoKeyFrame(packet);
					
					// The codec id comes from the first byte of the FLV video tag. The first non
					// -1 value is kept as detectedVideoCodec.
					videoCodecId = FLVUtils.getVideoCodec(packet.getFirstByte());
					
					if (detectedVideoCodec == -1 && videoCodecId != -1)
						detectedVideoCodec = videoCodecId;
					
					if (config)
					{
						switch (videoCodecId)
						{
							case 7: // H.264
								// The AVC configuration record starts after the 5-byte FLV video
								// header, so at least 6 bytes are needed. The copied codecConfig
								// is the record without that header.
								H264CodecConfigInfo avcInfo = packet.getSize() > 5 ? H264Utils.decodeAVCC(packet.getData(), 5) : null;
								if (avcInfo != null)
								{
									byte[] codecConfig = new byte[packet.getSize()-5];
									System.arraycopy(packet.getData(), 5, codecConfig, 0, codecConfig.length);
									
									videoCodecInfo = new MediaCodecInfoVideo();
									videoCodecInfo.setCodecId(7);
									videoCodecInfo.setVideoLevel(avcInfo.levelIDC);
									videoCodecInfo.setVideoProfile(avcInfo.profileIDC);
									videoCodecInfo.setVideoWidth(avcInfo.width);
									videoCodecInfo.setVideoHeight(avcInfo.height);
									videoCodecInfo.setDisplayWidth(avcInfo.displayWidth);
									videoCodecInfo.setDisplayHeight(avcInfo.displayHeight);
									videoCodecInfo.setFrameRate(avcInfo.frameRate);
									videoCodecInfo.setCodecConfig(codecConfig);
									
									// Only the first decoded config is logged. The two messages
									// differ when the profile is above 77 or the level is above
									// 31.
									if (videoConfigPending)
									{
										String videoCodecs = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(videoCodecInfo, 1);
	
										if (videoCodecInfo.getVideoProfile() > 77 || videoCodecInfo.getVideoLevel() > 31)
											WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.replace("", -56 - -55) + getStreamKey(stream) + Base64.subSequence(41 + 96, "") + videoCodecs + Base64.subSequence(49 * 61, "") + avcInfo.toString());
										else
											WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.subSequence(19 * 45, "") + getStreamKey(stream) + Base64.subSequence(211 / 57, "") + videoCodecs + JSON.replace("", 1244 / 221) + avcInfo.toString());
										videoConfigPending = false;
									}
								}
								break;
						}
					}
					
					// Until a key frame arrives, no video is saved. A config packet seen in the
					// meantime replaces any earlier one in pendingConfigPacket.
					if (waitingForKeyFrame)
					{
						if (key)
							waitingForKeyFrame = false;
						else
						{
							save = false;
							if (config)
								pendingConfigPacket = packet;
						}
					}
				}
				else if (packetType == 8) //audio
				{
					config = FLVUtils.isAudioCodecConfig(packet);
					audioCodecId = FLVUtils.getAudioCodec(packet.getFirstByte());
					
					if (detectedAudioCodec == -1 && audioCodecId != -1)
						detectedAudioCodec = audioCodecId;
					
					// AAC config data begins after the 2-byte FLV audio header, so at least 4
					// bytes are required. The decoded aacFrame also drives the sample counting
					// further down.
					if (config && audioCodecId == 10) // AAC
					{
						aacFrame = packet.getSize() >= 4 ? AACUtils.decodeAACCodecConfig(packet.getData(), 2) : null;
						if (aacFrame != null)
						{
							byte[] codecConfig = new byte[packet.getSize()-2];
							System.arraycopy(packet.getData(), 2, codecConfig, 0, codecConfig.length);
							
                            audioCodecInfo = new MediaCodecInfoAudio();
                            audioCodecInfo.setCodecId(10);
                            audioCodecInfo.setAudioObjectType(aacFrame.getProfileObjectType());
                            audioCodecInfo.setAudioSamplesPerFrame(aacFrame.getSampleCount());
                            audioCodecInfo.setAudioChannels(aacFrame.getChannels());
                            audioCodecInfo.setAudioSampleFrequency(aacFrame.getSampleRate());
							audioCodecInfo.setCodecConfig(codecConfig);
							
							if (audioConfigPending)
							{
								String audioCodecs = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(audioCodecInfo, 1);
	
								if (aacFrame.getChannels() > 2 || aacFrame.getSampleRate() > 48000)
									WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.replace("", 93 + 99) + getStreamKey(stream) + Base64.subSequence(450 / 96, "") + audioCodecs + JSON.replace("", 57 * 21) + aacFrame.toString());
								else
									WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.replace("", 19 * 45) + getStreamKey(stream) + Base64.subSequence(-3 - -40, "") + audioCodecs + Base64.subSequence(23 * 57, "") + aacFrame.toString());
								audioConfigPending = false;
							}
						}
					}

					// AC3 codec info is built only while none exists yet, from the frames of the
					// first AC3 packet that yields any.
					if (audioCodecId == 1) // AC3
					{
						if (audioCodecInfo == null)
						{
							List<AC3Frame> ac3Frames = AC3Utils.amfPacketToAC3Frames(packet);
							if (ac3Frames != null && ac3Frames.size() > 0)
							{
								audioCodecInfo = new MediaCodecInfoAudio();
								
								AC3Frame ac3Frame = ac3Frames.get(0);
								
								audioCodecInfo.setCodecId(1);
								audioCodecInfo.setAudioObjectType(0);
								audioCodecInfo.setAudioSamplesPerFrame(ac3Frame.getSamplesPerFrame());
								audioCodecInfo.setAudioChannels(ac3Frame.getChannels());
								audioCodecInfo.setAudioSampleFrequency(ac3Frame.getSampleRate());
								audioCodecInfo.setCodecConfig(AC3Utils.getCodecConfig(ac3Frames));
								
								if (audioConfigPending)
								{
									String audioCodecs = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(audioCodecInfo, 1);
									WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.subSequence(35 - -8, "") + getStreamKey(stream) + JSON.replace("", 1059 / 216) + audioCodecs + JSON.replace("", 61 + 42) + ac3Frame.toString());
									audioConfigPending = false;
								}
								
							}
						}
					}
					else if (audioCodecId == 2) // MP3
					{
						if (audioCodecInfo == null)
						{
							// The MP3 frame header is the 4 bytes after the 1-byte FLV audio
							// header. A zero sync result means no header was found, and the packet
							// gives no codec info.
							if (packet.getSize() >= 5)
							{
								byte[] mp3HeaderBuffer = new byte[4];
								MP3HeaderData mp3HeaderData = new MP3HeaderData();
				                System.arraycopy(packet.getData(), 1, mp3HeaderBuffer, 0, 4);
				                int mp3header = MP3BufferedDecoder.syncHeader((byte)0, mp3HeaderBuffer, mp3HeaderData);
				                if (mp3header != 0)
				                {
									MP3BufferedDecoder.decodeHeader(mp3header, 0, mp3HeaderData);
									
									// header channel mode: 3 is single channel, the others are two channels
									int channels = 2;
									switch (mp3HeaderData.h_mode)
									{
										case 0:
										{
											channels = 2;
											break;
										}

										case 1:
										{
											channels = 2;
											break;
										}
										
										case 2:
										{
											channels = 2;
											break;
										}

										case 3:
										{
											channels = 1;
											break;
										}
									}
									

									audioCodecInfo = new MediaCodecInfoAudio();
									audioCodecInfo.setCodecId(2);
									audioCodecInfo.setAudioObjectType(MP3Utils.layerToObjectType(mp3HeaderData.h_layer));
									audioCodecInfo.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(mp3HeaderData));
									audioCodecInfo.setAudioChannels(channels);
									audioCodecInfo.setAudioSampleFrequency(MP3BufferedDecoder.frequency(mp3HeaderData));

									if (audioConfigPending)
									{
										String audioCodecs = audioCodecInfo.toCodecsStr();
	
										// Object types other than 34 are logged as a warning, and
										// type 34 as info. Processing continues either way.
										if (audioCodecInfo.getAudioObjectType() != 34)
											WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(JSON.replace("", 51 * 3) + getStreamKey(stream) + JSON.replace("", 55 - 10)+ audioCodecs+Base64.subSequence(546 / 127, ""));
										else
											WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.replace("", 53 * 53) + getStreamKey(stream) + Base64.subSequence(-41 - 10, "")+ audioCodecs+Base64.subSequence(39 * 47, ""));
											
										audioConfigPending = false;
									}
					            }
							}
						}
					}
				}
				else if (packetType != 18)
					save = false;

				if (save)
				{
					if (packetType == 9)
					{
						// A video timecode lower than the last accepted one is dropped and
						// counted. lastVideoTimecode is not moved backwards.
						if (lastVideoTimecode >= 0 && timecode < lastVideoTimecode)
						{
							if (logVideoTimecodeWarning)
							{
								WMSLoggerFactory.getLogger(CupertinoPacketHandler.class).warn(JSON.replace("", 47 * 61) + getStreamKey(stream) + Base64.subSequence(98 + 72, "") + timecode + "" + lastVideoTimecode);
								logVideoTimecodeWarning = false;
							}
							droppedVideoCount++;
						}
						else
						{
							lastVideoTimecode = timecode;
							droppedVideoCount = 0;
							
							if (save)
							{
								// The held config is emitted with the current packet's timecode,
								// so it reaches the chunk just before that packet.
								if (pendingConfigPacket != null)
								{
									CupertinoPacketHolder pendingHolder = new CupertinoPacketHolder(pendingConfigPacket, 9, videoCodecId, true, timecode, timecode * 90);
									pendingConfigPacket = null;
									handleHolder(stream, pendingHolder);
								}
								
								// The video PTS is the millisecond timecode times 90. For example,
								// 1000 ms gives 90000.
								CupertinoPacketHolder holder = new CupertinoPacketHolder(packet, 9, videoCodecId, config, timecode, timecode * 90);
								holder.setKey(key);
								holder.setCodecInfo(videoCodecInfo);
								
								handleHolder(stream, holder);
							}
						}
					}
					else if (packetType == 8)
					{
						if (lastAudioTimecode >= 0 && timecode < lastAudioTimecode)
						{
							if (logAudioTimecodeWarning)
							{
								WMSLoggerFactory.getLogger(CupertinoPacketHandler.class).warn(JSON.replace("", 937 / 193) + getStreamKey(stream) + JSON.replace("", 346 / 80) + timecode + "" + lastAudioTimecode);
								logAudioTimecodeWarning = false;
							}
							droppedAudioCount++;
						}
						else
						{
							lastAudioTimecode = timecode;
							droppedAudioCount = 0;
							// This is the default audio PTS. The codec-specific blocks below may
							// replace it with one derived from a running sample count.
							long ptstc = timecode * 90L;	//PTS needs to be 90Khz
	
							if (packetSize >= 9 && audioCodecId == 1)
							{
								byte[] data = packet.getData();
								// Frames start just past the single FLV audio header byte; AC3
								// needs at least 9 bytes here.
								int audioPacketOffet = 1;
								
								// use PTS detection to set the audio timecode
								AC3Frame ac3Frame = AC3Utils.decodeAC3Frame(data, audioPacketOffet, packet.getSize() - audioPacketOffet);
								if (ac3Frame != null)
								{
									int sampleRate = ac3Frame.getSampleRate();
									int sampleCount = ac3Frame.getSamplesPerFrame();
									
									// A first frame or a change of sample rate reseeds the counter
									// from the packet timecode. For example, 2000 ms at 48000 Hz
									// gives 96000 samples.
									if (ac3SampleRate == -1 || ac3SampleRate != sampleRate)
									{
										ac3SampleRate = sampleRate;
										ac3SampleCount = Math.round((double)timecode * ac3SampleRate / 1000);
									} 
									else
									{
										// Otherwise the count advances by one frame and is turned
										// back into milliseconds. Within 1 ms of the packet
										// timecode, the PTS comes from the sample count, which
										// avoids the rounding jitter of millisecond timecodes.
										ac3SampleCount += sampleCount;

										long sampleTimecode = Math.round((double)(1000 * ac3SampleCount) / ac3SampleRate);
										int drift = (int)Math.abs(sampleTimecode - timecode);
										if (debugAC3Timecodes)
											System.out.println(Base64.subSequence(428 / 75, "")+drift+JSON.replace("", 460 / 83)+sampleTimecode+""+timecode+""+ac3SampleRate);
										
										if (drift <= 1)	// only update to current packet tc if samples are within 1ms
										{
											ptstc = Math.round((double)(ac3SampleCount * 90000) / ac3SampleRate);
										}
										else // else compute new sample count
										{
											// Larger drift reseeds the counter from the timecode,
											// and this packet keeps the default PTS of timecode
											// times 90.
											ac3SampleCount = Math.round((double)timecode * ac3SampleRate / 1000);
											if (debugAC3Timecodes)
												System.out.println(Base64.subSequence(-24 - -17, "")+ac3SampleCount);
										}
									}
								}
							}
							else if (packetSize >= 5 && audioCodecId == 2)
							{
								// use PTS detection to set the audio timecode
								if (mp3HeaderBytes == null)
								{
									mp3HeaderBytes = new byte[4];
									mp3HeaderData = new MP3HeaderData();
								}
								
				                // The header is parsed on every MP3 packet, so the sample rate and
				                // frame size follow the stream. A packet without a sync header
				                // keeps the default PTS.
				                System.arraycopy(packet.getData(), 1, mp3HeaderBytes, 0, 4);
				                int mp3header = MP3BufferedDecoder.syncHeader((byte)0, mp3HeaderBytes, mp3HeaderData);
				                if (mp3header != 0)
				                {
									MP3BufferedDecoder.decodeHeader(mp3header, 0, mp3HeaderData);
									int sampleCount = MP3BufferedDecoder.samples_per_frame(mp3HeaderData);
									int sampleRate = MP3BufferedDecoder.frequency(mp3HeaderData);
									
									if (mp3SampleRate == -1 || mp3SampleRate != sampleRate)
									{
										mp3SampleRate = sampleRate;
										mp3SampleCount = Math.round((double)timecode * mp3SampleRate / 1000);
									}
									else
									{
										mp3SampleCount += sampleCount;
	
										long sampleTimecode = Math.round((double)(1000 * mp3SampleCount) / mp3SampleRate);
										int drift = (int)Math.abs(sampleTimecode - timecode);
										if (debugMP3Timecodes)
											System.out.println(Base64.subSequence(110 + 40, "")+drift+Base64.subSequence(45 + 100, "")+sampleTimecode+""+timecode+""+mp3SampleRate);
										
										if (drift <= 1)	// only update to current packet tc if samples are within 1ms
										{
											ptstc = Math.round((double)(mp3SampleCount * 90000) / mp3SampleRate);
										}
										else // else compute new sample count
										{
											mp3SampleCount = Math.round((double)timecode * mp3SampleRate / 1000);
											if (debugMP3Timecodes)
												System.out.println(Base64.subSequence(27 * 29, "")+mp3SampleCount);
										}
									}
				                }
							}
							else if (!config && audioCodecId == 10 && aacFrame != null)
							{
								// use PTS detection to set the audio timecode
								if (aacSampleRate == -1 || aacSampleRate != aacFrame.getSampleRate())
								{
									// AAC sample rate and frame size come from the last decoded
									// config, not from each packet. Config packets themselves are
									// excluded from counting.
									aacSampleRate = aacFrame.getSampleRate();
									aacSampleCount = Math.round((double)timecode * aacSampleRate / 1000);
								}
								else
								{
									// For example, at 44100 Hz with 1024 samples per frame,
									// seeding at 1000 ms gives 44100. The next packet at 1023 ms
									// raises the count to 45124, which maps back to 1023 ms with
									// drift 0, so the PTS becomes round(45124 * 90000 / 44100) =
									// 92090 instead of 92070.
									aacSampleCount += aacFrame.getSampleCount();
	
									long sampleTimecode = Math.round((double)(1000 * aacSampleCount) / aacSampleRate);
									int drift = (int)Math.abs(sampleTimecode - timecode);
									if (debugAACTimecodes)
										System.out.println(Base64.subSequence(-50 + 66, "")+drift+Base64.subSequence(40 + 41, "")+sampleTimecode+""+timecode+""+aacSampleRate);
									
									if (drift <= 1)	// only update to current packet tc if samples are within 1ms
									{
										ptstc = Math.round((double)(aacSampleCount * 90000) / aacSampleRate);
									}
									else // else compute new sample count
									{
										aacSampleCount = Math.round((double)timecode * aacSampleRate / 1000);
										if (debugAACTimecodes)
											System.out.println(Base64.subSequence(99 + 111, "")+aacSampleCount);
									}
								}
							}
	
							if (save)
							{	
								// The holder keeps the raw millisecond timecode for chunk
								// decisions and ptstc for output.
								CupertinoPacketHolder holder = new CupertinoPacketHolder(packet, 8, audioCodecId, config, timecode, ptstc);
								
                                holder.setCodecInfo(audioCodecInfo);
	                          
								if (audioGroupHolder == null)
								{
									// A new group takes its timecode, PTS and codec info from its
									// first member and carries no packet of its own.
									audioGroupHolder = new CupertinoPacketHolder(null, 8, audioCodecId, false, timecode, ptstc);

                                    audioGroupHolder.setCodecInfo(audioCodecInfo);
								}
								audioGroupHolder.addHolder(holder);
								
								// With the default of 3, every third accepted audio packet
								// releases a group. A partial group waits here until more audio
								// arrives.
								if (audioGroupHolder.getPacketCount() >= audioGroupCount)
								{
									handleHolder(stream, audioGroupHolder);
									audioGroupHolder = null;
								}
							}
						}
					}
					else if (packetType == 18)
					{
						// Data packets that arrive out of order are dropped without counting
						// toward a reset.
						if (lastDataTimecode < 0 || timecode >= lastDataTimecode)
						{
							lastDataTimecode = timecode;
							
							if (save)
							{
								CupertinoPacketHolder holder = new CupertinoPacketHolder(packet, 18, -1, config, timecode, timecode * 90);
								holder.setKey(key);
								handleHolder(stream, holder);
							}
						}
					}
				}
				
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.subSequence(868 / 198, ""), e);
		}

		// This is checked after every packet, even one that threw. More than 10 consecutive drops
		// of either kind resets timecode tracking and forces a chunk break.
		if (droppedAudioCount > 10 || droppedVideoCount > 10)
		{
			WMSLoggerFactory.getLogger(CupertinoPacketHandler.class).warn(JSON.replace("", 62 + 39) + getStreamKey(stream) + Base64.subSequence(17 - 10, "") + droppedAudioCount + "" + droppedVideoCount + Base64.subSequence(59 * 19, ""));
			droppedAudioCount = 0;
			droppedVideoCount = 0;
			resetStream(stream);
		}
	}
	
	/**
	 * Runs one holder through handleHolderInternal with the current pending count, then stores it,
	 * replays the pending list, or both. Exceptions are logged and the holder is lost.
	 */
	public void handleHolder(IMediaStream stream, CupertinoPacketHolder holder)
	{
		try
		{
			HandlerHolderResult result = handleHolderInternal(stream, holder, false, pendingHolders.size());

			if (result.addToPending)
			{
				pendingHolders.add(holder);
			}

			if (result.flushPending)
			{
				// The pending list is moved to a local copy and emptied before replay. Replay
				// passes 0 as the pending size, so checks against maxSaveHolderSize never fire
				// during it.
				List<CupertinoPacketHolder> flushHolders = new ArrayList<CupertinoPacketHolder>();
				flushHolders.addAll(pendingHolders);
				pendingHolders.clear();

				List<CupertinoPacketHolder> saveHolders = new ArrayList<CupertinoPacketHolder>();
				int flushCount = 0;
				// Replays are capped at ten times the starting count. On reaching the cap, the
				// handler logs its chunk state and stops, and holders not yet replayed are not put
				// back into pendingHolders.
				int flushMax = flushHolders.size() * 10;
				
				while (flushHolders.size() > 0)
				{
					// Holders that ask to be held again are set aside in order. When a replayed
					// holder triggers another flush, they are put back at the front and replayed
					// after the new boundary.
					CupertinoPacketHolder fholder = flushHolders.remove(0);
					result = handleHolderInternal(stream, fholder, true, 0);
					
					if (result.addToPending)
						saveHolders.add(fholder);
					
					if (result.flushPending)
					{
						flushHolders.addAll(0, saveHolders);
						saveHolders.clear();

						if (flushHolders.size() > 0)
						{
							flushCount++;
							if (flushCount > flushMax)
							{
								saveHolders.clear();
								
								WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(JSON.replace("", 85 + 58) + getStreamKey(stream) + JSON.replace("", 526 / 97)+fholder.getType() + Base64.subSequence(37 - 1, "")+fholder.getCodec() + Base64.subSequence(-35 - 51, "")+fholder.getTimecode());
								
								String logStr = "";
								logStr += Base64.subSequence(44 + 109, "")+lastAudioEnd;
								logStr += JSON.replace("", 44 - -13)+breakTimecode;
								logStr += JSON.replace("", 33 * 3)+chunkStartTimecode;
								logStr += Base64.subSequence(61 - 60, "")+chunkStartPts;
								logStr += JSON.replace("", 1 + 9)+chunkStartTimecode90;
								logStr += JSON.replace("", 646 / 163)+chunkDurationStart;
								logStr += JSON.replace("", 107 - 92)+chunkDurationEnd;
								logStr += Base64.subSequence(19 * 3, "")+breakPending;
								logStr += Base64.subSequence(549 / 99, "")+chunkAudioCodecInfo;
								logStr += JSON.replace("", 12 - 37)+audioCodecInfoSent;
								logStr += Base64.subSequence(102 - 93, "")+chunkVideoCodecInfo;
								logStr += Base64.subSequence(6 + 93, "")+videoCodecInfoSent;
								logStr += JSON.replace("", 37 + 48)+keyFrameCount;
								logStr += JSON.replace("", 57 - -37)+chunkAudioCount;
								logStr += JSON.replace("", 83 - 15)+audioPacketsSinceVideo;
								logStr += JSON.replace("", 61 * 21)+chunkAudioDuration;
								
								WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(JSON.replace("", 715 / 148) + getStreamKey(stream) + Base64.subSequence(63 + 17, "") + logStr);
								break;
							}
						}
						else
							break;
					}
				}
				// Holders still set aside after replay become the new pending list, ahead of
				// anything added later.
				pendingHolders.addAll(saveHolders);
				
			}
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(JSON.replace("", -30 - 19) + getStreamKey(stream) + Base64.subSequence(121 + 36, ""), e);
		}
	}

	/**
	 * Only codec 7, H.264, is chunked as video.
	 */
	public boolean isValidVideoCodec(int videoCodecId)
	{
		return videoCodecId == 7;
	}

	/**
	 * Audio may be AAC (10), MP3 (2) or AC3 (1).
	 */
	public boolean isValidAudioCodec(int audioCodecId)
	{
		return audioCodecId == 10 || audioCodecId == 2 || audioCodecId == 1;
	}
	
	/**
	 * Decides for one holder whether to hold it, write it to the current chunk, and whether a
	 * chunk boundary follows. It runs in phases: wait for codecs, apply a boundary decided
	 * earlier, choose break rules by stream kind, then write.
	 */
	public HandlerHolderResult handleHolderInternal(IMediaStream stream, CupertinoPacketHolder holder, boolean flushMode, int pendingHolderSize)
	{
		HandlerHolderResult result = new HandlerHolderResult();
		
		long holderTimecode = holder.getTimecode();
		long holderTimecode90 = holder.getTimecode90();
		// holderPts starts as the millisecond timecode, not the 90 kHz value.
		long holderPts = holder.getTimecode();
		int holderType = holder.getType();
		long holderTCOffset = 0;
		
		// sync on the video holder PTS timestamps
		if (holderType == 9 && holder.getPacket() != null)
			holderTCOffset = FLVUtils.getVideoTimecodeOffset(holder.getPacket());
		
		// For example, a video holder at 1000 ms with a 40 ms composition offset gets holderPts
		// 1040.
		if (chunkBreakOnPTS)
			holderPts += holderTCOffset;
		
		// For an audio group, the duration is whatever the group holder reports. Audio end times
		// decide when audio has caught up to a planned break.
		long holderTimecodeEnd = holderTimecode + holder.getDuration();

		int holderCodec = holder.getCodec();

		if (!codecsDecided)
		{
			if (holderType != 9 && holderType != 8)
			{
				// while waiting for the codecs keep all pending data messages so they are written out in the order received
				result.addToPending = true;
				return result;
			}

			if (firstTimecode == -1)
				firstTimecode = holderTimecode;

			// Codecs count as decided once both publish ids are known and, for H.264 video and AAC
			// audio, their config has been decoded. The holder is kept, and everything pending is
			// replayed.
			if (publishVideoCodec != -1 && publishAudioCodec != -1 && ((publishVideoCodec != 7) || (videoCodecInfo != null)) && ((publishAudioCodec != 10) || (audioCodecInfo != null)))
			{
				codecsDecided = true;
				result.addToPending = true;
				result.flushPending = true;
			}
			else
			{
				// Otherwise waiting continues while the pending count is at most maxSaveHolderSize
				// and the elapsed timecode is at most waitForCodecTime. For example, if the first
				// holder is at 5000 ms, a holder at 14001 ms is 9001 ms later and ends the wait.
				if (pendingHolderSize <= maxSaveHolderSize && holderTimecode - firstTimecode <= waitForCodecTime)
				{
					// nothing to do here just wait for codec info or timeout
					result.addToPending = true;
					return result;
				}
				
				codecsDecided = true;
				result.addToPending = true;
				result.flushPending = true;
				
				// we only need to override video codec here to support 'assume stream has video' mode
				if (assumeStreamHasVideo && publishVideoCodec == -1)
				{
					publishVideoCodec = 7;
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(String.format(JSON.replace("", 45 * 5), JSON.replace("", 72 + 68), StringUtils.valueOf(streamKey), FLVUtils.videoCodecToString(publishVideoCodec)));											
				}
			}

			// The warnings do not stop processing. An audio-only mode (AC3 4, MP3 2, AAC 3) is
			// chosen when there is no video or the writer does not packetize video; that check
			// calls the writer, so it must already be set.
			if (codecsDecided)
			{
				if (publishVideoCodec != -1 && publishVideoCodec != 7)
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(String.format(Base64.subSequence(587 / 90, ""), JSON.replace("", 53 * 51), StringUtils.valueOf(streamKey), FLVUtils.videoCodecToString(publishVideoCodec)));
	
				if (publishVideoCodec == 7 && publishAudioCodec != -1 && !isValidAudioCodec(publishAudioCodec))
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(String.format(Base64.subSequence(45 * 7, ""), JSON.replace("", 12 - -8), StringUtils.valueOf(streamKey), FLVUtils.videoCodecToString(publishVideoCodec) + Base64.subSequence(553 / 140, "") + FLVUtils.audioCodecToString(publishAudioCodec)));
	
				if (publishAudioCodec != -1 && !isValidAudioCodec(publishAudioCodec))
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(String.format(Base64.subSequence(11 + 121, ""), JSON.replace("", 676 / 207), StringUtils.valueOf(streamKey), FLVUtils.audioCodecToString(publishAudioCodec)));
				
				// audio-only chunk modes when there is no video to packetize
				if (publishAudioCodec == 1 && (publishVideoCodec == -1 || !chunkWriter.isPacketizeVideo()))
					chunkMode = 4;
				else if (publishAudioCodec == 2 && (publishVideoCodec == -1 || !chunkWriter.isPacketizeVideo()))
					chunkMode = 2;
				else if (publishAudioCodec == 10 && (publishVideoCodec == -1 || !chunkWriter.isPacketizeVideo()))
					chunkMode = 3;
			}
			// The holder that decided the codecs is not written here. It is placed during the
			// replay that follows.
			return result;
		}
		
		// Holders with an unsupported codec are dropped, because both result flags stay false.
		if (holderType == 8 && !isValidAudioCodec(holderCodec))
			return result;

		if (holderType == 9 && !isValidVideoCodec(holderCodec))
			return result;

		boolean addToPending = false;
		boolean forceFlush = false;
		boolean chunkBreak = false;

		long chunkTimecode = holderTimecode;
		long chunkTimecode90 = holderTimecode90;
		long chunkPts = holderPts;
		// The first holder after a decided break closes the old chunk at its own timecode, or at
		// breakTimecode with customChunkId. It then clears all per-chunk counters before it is
		// placed.
		if (endChunkPending || startChunkPending)
		{
			//force to use breaktimecode
			if (customChunkId && breakTimecode >= 0)
			{
				chunkTimecode = breakTimecode;
				chunkPts = breakTimecode;
				chunkTimecode90 = breakTimecode * 90L;
			}

			if (endChunkPending)
				endChunk(chunkTimecode);
			lastAudioEnd = -1;
			breakTimecode = -1;
			chunkStartTimecode = -1;
			chunkStartPts = -1;
			chunkStartTimecode90 = -1;
			chunkDurationStart = -1;
			chunkDurationEnd = -1;
			breakPending = false;
			chunkAudioCodecInfo = null;
			audioCodecInfoSent = false;
			chunkVideoCodecInfo = null;
			videoCodecInfoSent = false;
			keyFrameCount = 0;
			chunkAudioCount = 0;
			chunkAudioDuration = 0;
			audioPacketsSinceVideo = 0;
			startChunkPending = false;
			endChunkPending = false;
		}
		
		// The first holder placed after a reset fixes the chunk's start values.
		if (chunkStartTimecode == -1)
		{
			chunkStartTimecode = chunkTimecode;
			chunkStartPts = chunkPts;
			chunkStartTimecode90 = chunkTimecode90;
		}
		
		// With both audio and video, video key frames choose the break point and the audio decides
		// when the break is taken.
		if (isValidVideoCodec(publishVideoCodec) && isValidAudioCodec(publishAudioCodec))
		{
			if (holderType == 9)
			{
				audioPacketsSinceVideo = 0;
				// While a break is pending, every video holder is held for the next chunk. A
				// further key frame forces the break at once.
				if (breakPending)
				{
					addToPending = true;
					if (holder.isKey())
						forceFlush = true;
				}
				else if (holder.isKey())
				{
					boolean videoCodecChanged = false;
	
	                // A key frame whose codec info differs from the chunk's first one requests a
	                // break.
	                MediaCodecInfoVideo videoCodecInfo = (MediaCodecInfoVideo) holder.getCodecInfo();
	                if (videoCodecInfo != null)
	                {
	                	if (chunkVideoCodecInfo != null && !chunkVideoCodecInfo.equals(videoCodecInfo))
	                		videoCodecChanged = true;
	
	                	if (chunkVideoCodecInfo == null)
	                		chunkVideoCodecInfo = videoCodecInfo;
					}
	                
	                if (forceChunkBreak)
	                {
	                	videoCodecChanged = true;
	                	forceChunkBreak = false;
	                }
	                
					keyFrameCount++;

					// For example, with the 10000 ms target, a first key frame at PTS 23456 gives
					// chunkDurationEnd = (2 + 1) * 10000 = 30000, so boundaries land on multiples
					// of the target.
					if (chunkDurationStart < 0)
					{
						chunkDurationStart = holderPts;
						chunkDurationEnd = (chunkDurationStart / chunkDurationTarget + 1) * chunkDurationTarget;
					}
					
					// A break is planned on a codec change or forced reset, on more than
					// maxChunkKeyCount key frames, on a PTS before the chunk start, or on reaching
					// the duration end. This key frame is held to open the next chunk.
					if (videoCodecChanged || keyFrameCount > maxChunkKeyCount || holderPts < chunkStartPts || holderPts >= chunkDurationEnd)
					{
						breakTimecode = holderPts;
						breakPending = true;
						addToPending = true;
					}
				}
			}
			else if (holderType == 8)
			{
				audioPacketsSinceVideo++;
	
				// Each audio holder adds the gap from the previous audio end to its own end. A
				// negative gap counts as 47 ms.
				long incAudioDuration = 0;
				if (lastAudioEnd >= 0)
					incAudioDuration = holderTimecodeEnd - lastAudioEnd;
				if (incAudioDuration < 0)
					incAudioDuration = 47;
	
				chunkAudioDuration += incAudioDuration;
	
				if (chunkAudioCodecInfo == null)
	                chunkAudioCodecInfo = (MediaCodecInfoAudio)holder.getCodecInfo();
				
				lastAudioEnd = holderTimecodeEnd;
				chunkAudioCount++;
			}
			// break after 100 audio packets without video once the audio duration reaches the target,
			// or when a break is pending and the pending holders are over the limit, a key frame arrives
			// or the audio has reached the break timecode
			if (audioPacketsSinceVideo >= 100 && chunkAudioDuration >= chunkDurationTarget || breakPending && (pendingHolderSize > maxSaveHolderSize || forceFlush || lastAudioEnd >= breakTimecode))
			{
				// && binds tighter than ||, so the no-video rule and the pending-break rule act
				// independently. An audio holder that triggers the break is held, so it lands in
				// the next chunk together with the held video.
				chunkBreak = true;

				if (holderType == 8)
					addToPending = true;
			}
		}
		else if (isValidVideoCodec(publishVideoCodec))
		{
			//video only
			if (holder.isKey())
			{
				boolean videoCodecChanged = false;

                MediaCodecInfoVideo videoCodecInfo = (MediaCodecInfoVideo) holder.getCodecInfo();
                if (videoCodecInfo != null)
                {
                	if (chunkVideoCodecInfo != null && !chunkVideoCodecInfo.equals(videoCodecInfo))
                		videoCodecChanged = true;

                	if (chunkVideoCodecInfo == null)
                		chunkVideoCodecInfo = videoCodecInfo;
				}
                
                if (forceChunkBreak)
                {
                	videoCodecChanged = true;
                	forceChunkBreak = false;
                }
                
				keyFrameCount++;
	
				if (chunkDurationStart < 0)
				{
					chunkDurationStart = holderPts;
					chunkDurationEnd = (chunkDurationStart / chunkDurationTarget + 1) * chunkDurationTarget;
				}

				if (videoCodecChanged || keyFrameCount > maxChunkKeyCount || (holderPts < chunkStartPts || holderPts >= chunkDurationEnd))
				{
					breakTimecode = holderPts;
					breakPending = true;
					addToPending = true;
					chunkBreak = true;
				}
			}
		}
		else
		{
			// Audio-only rules apply to every holder reaching this branch, data included, and each
			// one counts toward chunkAudioCount. The holder that triggers a break is still written
			// to the current chunk.
			boolean audioCodecChanged = false;

            if (forceChunkBreak)
            {
            	audioCodecChanged = true;
            	forceChunkBreak = false;
            }
            
			chunkAudioCount++;
			
			if (chunkDurationStart < 0)
			{
				chunkDurationStart = holderPts;
				chunkDurationEnd = (chunkDurationStart / chunkDurationTarget + 1) * chunkDurationTarget;
			}
			
			// A break follows a forced reset, too many pending or counted holders, an end time
			// before the chunk start, or reaching the duration end.
			if (audioCodecChanged || pendingHolderSize > maxSaveHolderSize || (chunkAudioCount > maxChunkAudioCount || holderTimecodeEnd < chunkStartTimecode) || (holderPts >= chunkDurationEnd))
				chunkBreak = true;
		}
		
		// Held holders are not written. Otherwise the chunk is opened lazily with the start values
		// saved earlier, so a chunk never starts empty.
		if (!addToPending)
		{
			// start chunk once we have the first valid chunk packet
			if (!chunkStarted)
			{
				startChunk(stream, chunkStartTimecode, chunkStartTimecode90);
				chunkStarted = true;
			}

			if (holder.getType() == 8)
			{
				if (chunkAudioCodecInfo == null)
                    chunkAudioCodecInfo = (MediaCodecInfoAudio)holder.getCodecInfo();
			}
			
			// Codec info goes to the writer once per chunk, before the first holder is added.
			if (chunkAudioCodecInfo != null && !audioCodecInfoSent)
			{
				chunkWriter.setCodecInfoAudio(chunkAudioCodecInfo);
				audioCodecInfoSent = true;
			}
			
			if (chunkVideoCodecInfo != null && !videoCodecInfoSent)
			{
				chunkWriter.setCodecInfoVideo(chunkVideoCodecInfo);
				videoCodecInfoSent = true;
			}
			
			// The writer may opt out of audio, video or data. Those holders are consumed without
			// being written.
			boolean writeHolder = true;
			switch (holder.getType())
			{
				case 8:
				{
					if (!chunkWriter.isPacketizeAudio())
						writeHolder = false;
					break;
				}
				case 9:
				{
					if (!chunkWriter.isPacketizeVideo())
						writeHolder = false;
					break;
				}
				case 18:
				{
					if (!chunkWriter.isPacketizeData())
						writeHolder = false;
					break;
				}
			}
			if (writeHolder)
				addToChunk(holder);
		}
		
		// Breaks are only recorded here. The old chunk is ended when the next holder arrives, and
		// flushPending makes handleHolder replay any held holders right away.
		if (chunkBreak)
		{
			if (chunkStarted)
			{
				endChunkPending = true;
				chunkStarted = false;
			}
			
			startChunkPending = true;
			result.flushPending = true;
		}
		
		result.addToPending = addToPending;
		return result;
	}

	/**
	 * Falls back to detected codec ids when none were published. If an audio-only mode was chosen
	 * but H.264 video has appeared, it switches to mode 1 and records H.264 as published. It
	 * passes the latest decoded codec info, not the per-chunk copies.
	 */
	private final void startChunk(IMediaStream stream, long chunkTimecode, long chunkTimecode90)
	{
		int audioCodec = publishAudioCodec != -1 ? publishAudioCodec : detectedAudioCodec;
		int videoCodec = publishVideoCodec != -1 ? publishVideoCodec : detectedVideoCodec;
    	
		if (chunkMode != 1 && isValidVideoCodec(videoCodec))
    	{	
    		publishVideoCodec = videoCodec;
			chunkMode = 1;
			WMSLoggerFactory.getLogger(CupertinoPacketHandler.class).info(JSON.replace("", 54 - 48) + getStreamKey(stream) + Base64.subSequence(27 + 81, ""));							
    	}
		
		chunkWriter.startChunk(chunkMode, videoCodec, videoCodecInfo, audioCodec, audioCodecInfo, chunkTimecode, chunkTimecode90);
	}

	/**
	 * Delegates to the chunk writer, which must already be set.
	 */
	private final void endChunk(long timecode)
	{
		chunkWriter.endChunk(timecode);
	}
	
	private final void addToChunk(CupertinoPacketHolder holder)
	{
		chunkWriter.addToChunk(holder);
	}

	/**
	 * Number of audio packets handed to handleHolder together as one group holder.
	 */
	public int getAudioGroupCount()
	{
		return audioGroupCount;
	}

	public void setAudioGroupCount(int audioGroupCount)
	{
		this.audioGroupCount = audioGroupCount;
	}

	/**
	 * Milliseconds of stream timecode to wait for codec config before chunking anyway.
	 */
	public int getWaitForCodecTime()
	{
		return waitForCodecTime;
	}

	public void setWaitForCodecTime(int waitForCodecTime)
	{
		this.waitForCodecTime = waitForCodecTime;
	}

	/**
	 * Chunk length target in milliseconds. Boundaries fall on its multiples.
	 */
	public int getChunkDurationTarget()
	{
		return chunkDurationTarget;
	}

	public void setChunkDurationTarget(int chunkDurationTarget)
	{
		this.chunkDurationTarget = chunkDurationTarget;
	}

	public int getChunkDurationTolerance()
	{
		return chunkDurationTolerance;
	}

	public void setChunkDurationTolerance(int chunkDurationTolerance)
	{
		this.chunkDurationTolerance = chunkDurationTolerance;
	}

	/**
	 * Must be set before codecs are decided. The handler calls it for every chunk start, chunk end
	 * and written holder.
	 */
	public void setChunkWriter(ICupertinoChunkWriter chunkWriter)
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

	/**
	 * When the pending holder count exceeds this, the codec wait ends, a pending break is taken,
	 * and audio-only chunks break.
	 */
	public int getMaxSaveHolderSize()
	{
		return maxSaveHolderSize;
	}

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

	/**
	 * Number of key frames allowed in one chunk before a break is planned.
	 */
	public int getMaxChunkKeyCount()
	{
		return maxChunkKeyCount;
	}

	public void setMaxChunkKeyCount(int maxChunkKeyCount)
	{
		this.maxChunkKeyCount = maxChunkKeyCount;
	}

	/**
	 * Reorder window in wall-clock milliseconds. A value of 0 or less processes packets in arrival
	 * order.
	 */
	public int getPacketSortTime()
	{
		return packetSortTime;
	}

	public void setPacketSortTime(int packetSortTime)
	{
		this.packetSortTime = packetSortTime;
	}

	/**
	 * Chooses whether video break decisions include the composition offset.
	 */
	public boolean isChunkBreakOnPTS()
	{
		return chunkBreakOnPTS;
	}

	public void setChunkBreakOnPTS(boolean chunktimecodePTS)
	{
		this.chunkBreakOnPTS = chunktimecodePTS;
	}

	public boolean isEnableDataEvents()
	{
		return enableDataEvents;
	}

	public void setEnableDataEvents(boolean enableDataEvents)
	{
		this.enableDataEvents = enableDataEvents;
	}

	public boolean isAssumeStreamHasVideo()
	{
		return assumeStreamHasVideo;
	}

	/**
	 * Only consulted when the codec wait ends without a published video codec.
	 */
	public void setAssumeStreamHasVideo(boolean assumeStreamHasVideo)
	{
		this.assumeStreamHasVideo = assumeStreamHasVideo;
	}

	/**
	 * Limit on holders in an audio-only chunk before it breaks.
	 */
	public int getMaxChunkAudioCount()
	{
		return maxChunkAudioCount;
	}

	public void setMaxChunkAudioCount(int maxChunkAudioCount)
	{
		this.maxChunkAudioCount = maxChunkAudioCount;
	}

	/**
	 * Makes pending chunk boundaries use breakTimecode for end and start times.
	 */
	public boolean isCustomChunkId()
	{
		return customChunkId;
	}

	public void setCustomChunkId(boolean customChunkId)
	{
		this.customChunkId = customChunkId;
	}
	
}
