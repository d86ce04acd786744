/*
 * Turns a live stream's packets (type 9 video, 8 audio, 18 data) into chunks handed to an
 * ILiveStreamPacketizerChunkWriter. handlePacket can first reorder packets through a time-based
 * sorter. It then reads codec configuration, drops video until the first key frame, and drops
 * packets whose timecode goes backwards for their type. Each remaining packet is wrapped in a
 * holder with a 90 kHz timestamp. handleHolder passes each holder to handleHolderInternal, which
 * buffers holders until the codecs are known and then decides chunk boundaries. Holders it defers
 * wait in savedHolders and are replayed when a chunk closes, so the boundary packet opens the next
 * chunk.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.ac3.AC3Frame;
import com.lanteza.wms.media.ac3.AC3Utils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.h265.H265CodecConfigInfo;
import com.lanteza.wms.media.h265.H265Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.webm.WebMUtils;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.live.LiveReceiverPacketSorter;

import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class LiveStreamPacketizerPacketHandler
{
	/**
	 * Tells handleHolder whether to keep the holder for later replay and whether to replay the
	 * saved ones now. When both stay false, the holder was either written or dropped.
	 */
	class HandlerHolderResult
	{
		boolean saveHolder = false;
		boolean flushSavedHolders = false;
	}

	/**
	 * When set, the next qualifying holder forces a chunk break and clears the flag.
	 */
	protected boolean didStreamReset = false;

	/**
	 * True until a video key frame passes, and set again by every stream reset.
	 */
	protected boolean waitForKeyFrame = true;

	/**
	 * Last accepted timecode per packet type, or -1 before the first one. A packet older than this
	 * for its type is dropped.
	 */
	protected long lastAudioTimecode = -1;
	protected long lastVideoTimecode = -1;
	protected long lastDataTimecode = -1;

	/**
	 * Last decoded AAC config; its sample rate and samples per frame drive AAC timestamp
	 * smoothing.
	 */
	protected AACFrame aacFrame = null;
	/**
	 * Reference sample rate and running sample position for deriving 90 kHz audio timestamps; -1
	 * means no reference yet.
	 */
	protected int lastAACSampleRate = -1;
	protected long lastAACTimecode = -1;
	protected int lastMP3SampleRate = -1;
	protected long lastMP3Timecode = -1;

	/**
	 * Group holder with no packet of its own, collecting audio holders while audioGroupCount is
	 * above one.
	 */
	protected LiveStreamPacketizerPacketHolder audioGroupPacket = null;

	/**
	 * Codec ids the stream reported at publish time, -1 until known; they are only looked up while
	 * codecIsLocked is false.
	 */
	protected int videoCodec = -1;
	protected int audioCodec = -1;

	/**
	 * Set once both codecs are known, too many holders are saved, or waitForCodecTime has passed.
	 * A stream reset does not clear it.
	 */
	protected boolean codecIsLocked = false;

	public static final int STREAMMODE_AUDIOVIDEO = 1;
	public static final int STREAMMODE_AUDIO = 2;

	/**
	 * Timecode of the first holder seen before locking; waitForCodecTime is measured from it.
	 */
	protected long codecLockStartTimecode = -1;

	/**
	 * Switched to STREAMMODE_AUDIO at lock time when no video codec is known or the writer does
	 * not packetize video. Video holders are rejected from then on.
	 */
	protected int streamMode = STREAMMODE_AUDIOVIDEO;

	/**
	 * Holders deferred by handleHolderInternal, in arrival order, replayed on the next flush.
	 */
	protected List<LiveStreamPacketizerPacketHolder> savedHolders = new ArrayList<LiveStreamPacketizerPacketHolder>();

	/**
	 * waitForCodecTime and chunkDurationTarget are in packet timecode units (milliseconds).
	 * maxSaveHolderSize is compared with the saved-holder count, and maxChunkKeyCount caps key
	 * frames per chunk.
	 */
	protected int audioGroupCount = 0;
	protected int waitForCodecTime = 9000;
	protected int chunkDurationTarget = 10000;
	protected int chunkDurationTolerance = 500;
	protected int maxSaveHolderSize = 500;
	protected int maxChunkKeyCount = 50;

	/**
	 * When true, the key-frame chunk break uses presentation time: the decode timecode plus the
	 * video composition offset.
	 */
	protected boolean chunkBreakOnPTS = true;

	/**
	 * Zero or less sends packets straight through; a positive value routes them through
	 * packetSorter.
	 */
	protected int packetSortTime = 0;

	protected boolean debugAACTimecodes = false;
	protected boolean debugMP3Timecodes = false;
	/**
	 * Scratch buffer and header parser reused for per-packet MP3 timing, created on the first MP3
	 * packet.
	 */
	protected byte[] mp3HeaderBuf = null;
	protected MP3HeaderData mp3HeaderData = null;

	protected boolean enableDataEvents = true;

	/**
	 * Per-chunk state, cleared together when a pending chunk end is processed; -1 timecodes mean
	 * not yet set.
	 */
	protected MediaCodecInfoAudio chunkCodecInfoAudio = null;
	protected boolean chunkCodecInfoAudioSent = false;
	protected MediaCodecInfoVideo chunkCodecInfoVideo = null;
	protected boolean chunkCodecInfoVideoSent = false;
	protected long chunkLastAudioTimecode = -1;
	/**
	 * Set when a video key frame should start a new chunk. From then on, video holders are
	 * deferred until the chunk closes, and chunkHitEndKeyTimecode holds that key's timecode.
	 */
	protected long chunkHitEndKeyTimecode = -1;
	protected boolean chunkHitEndKey = false;
	protected long chunkStartTimecode = -1;
	protected long chunkStartTimecodePTS = -1;
	protected long chunkStartKeyTimecode = -1;
	protected long chunkStopKeyTimecode = -1;
	protected long chunkKeyCount = 0;
	/**
	 * Sum of audio gaps since the last video holder, used together with the in-a-row count to
	 * close chunks during long audio-only runs.
	 */
	protected long chunkAudioDuration = 0;
	protected long chunkAudioInARowCount = 0;
	/**
	 * True between startChunk and the decision to close.
	 */
	protected boolean isChunkOpen = false;
	/**
	 * endChunk is deferred to the next valid holder so it receives that holder's timecode.
	 * clearEndChunk resets chunk state even when no chunk was open.
	 */
	protected boolean sendEndChunk = false;
	protected boolean clearEndChunk = false;
	protected ILiveStreamPacketizerChunkWriter chunkWriter = null;

	/**
	 * Latest video config packet seen while waiting for a key frame, sent just before that key
	 * frame.
	 */
	protected AMFPacket saveVideoCodecConfig = null;

	/**
	 * Consecutive backward timecodes per type; more than 10 resets the stream. The warning flags
	 * limit each warning to once per reset.
	 */
	protected int lastAdjAudioTimecodeBackwardsCount = 0;
	protected int lastAdjVideoTimecodeBackwardsCount = 0;
	protected boolean lastAdjAudioTimecodeWarning = true;
	protected boolean lastAdjVideoTimecodeWarning = true;

	/**
	 * Current codec description, replaced at each decodable config packet and attached to every
	 * later holder of that type.
	 */
	protected MediaCodecInfoAudio codecInfoAudio = null;
	protected MediaCodecInfoVideo codecInfoVideo = null;

	/**
	 * Replaced on each stream reset, so packets held in the old sorter are not delivered.
	 */
	protected LiveReceiverPacketSorter packetSorter = new LiveReceiverPacketSorter();

	protected static final Class<LiveStreamPacketizerPacketHandler> CLASS = LiveStreamPacketizerPacketHandler.class;
	protected static final String CLASSNAME = "";

	/**
	 * Stream from the latest start or reset, used for log context when no stream is passed.
	 */
	protected IMediaStream lastStream = null;

	public LiveStreamPacketizerPacketHandler()
	{
	}

	/**
	 * Performs the same reset as resetStream, then logs the stream's context.
	 */
	public void startStream(IMediaStream stream)
	{
		lastStream = stream;
		doStreamReset();
		String contextStr = getContextStr(stream);
		WMSLoggerFactory.getLogger(CLASS).info(JSON.replace("", 55 * 27) + contextStr + "");
	}

	public void resetStream(IMediaStream stream)
	{
		lastStream = stream;
		doStreamReset();
	}

	/**
	 * Resets only timecode tracking, the key-frame wait and the sorter. Codec lock, chunk state,
	 * saved holders, the data timecode and the AAC/MP3 timing references are kept.
	 */
	protected void doStreamReset()
	{
		lastAdjAudioTimecodeBackwardsCount = 0;
		lastAdjVideoTimecodeBackwardsCount = 0;
		lastAdjAudioTimecodeWarning = true;
		lastAdjVideoTimecodeWarning = true;
		lastAudioTimecode = -1;
		lastVideoTimecode = -1;
		this.waitForKeyFrame = true;
		packetSorter = new LiveReceiverPacketSorter();
	}

	/**
	 * Builds a log label from the application, instance and stream names, falling back to
	 * lastStream when the argument is null.
	 */
	protected String getContextStr(IMediaStream stream)
	{
		if (stream == null)
			stream = lastStream;

		if (stream != null)
			return stream.getStreams().getAppInstance().getApplication().getName() + "" + stream.getStreams().getAppInstance().getName() + "" + stream.getName();
		return Base64.subSequence(35 * 47, "");
	}

	/**
	 * Entry point per packet. With sorting on, packets are processed in the order and number
	 * getPackets returns them, which may be none on this call.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
		if (packetSortTime <= 0)
		{
			handlePacketSorted(stream, packet);
			return;
		}

		long timeNow = System.currentTimeMillis();
		packetSorter.addPacket(packet, timeNow);

		// Wall-clock time, not packet time, decides when the sorter releases packets.
		List<AMFPacket> packetList = packetSorter.getPackets(timeNow, packetSortTime);
		if (packetList.size() > 0)
		{
			for (AMFPacket amfPacket : packetList)
			{
				handlePacketSorted(stream, amfPacket);
			}
		}
	}

	public void handlePacketSorted(IMediaStream stream, AMFPacket packet)
	{
		handlePacket(stream, packet, false);
	}

	/**
	 * Classifies one packet, extracts codec info, filters it and wraps it in a holder for
	 * handleHolder. Any exception is logged and the packet is dropped. Timecodes are multiplied by
	 * 90 to give 90 kHz timestamps, e.g. 1000 becomes 90000.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket packet, boolean active)
	{
		// leaving this block still runs the backward timecode check below
		handling:
		try
		{
			long timecode = packet.getAbsTimecode();
			int type = packet.getType();
			int size = packet.getSize();
			// Empty packets are skipped.
			if (size <= 0)
				break handling;

			boolean isVideoKeyFrame = false;
			boolean isCodecConfig = false;

			boolean sendToHandleMedia = true;

			// Before the lock, pick up the codec ids reported at publish time; once both are
			// known, handleHolderInternal locks.
			if (!codecIsLocked)
			{
				if (videoCodec == -1)
				{
					int codec = stream.getPublishVideoCodecId();
					if (codec != -1)
					{
						videoCodec = codec;
						WMSLoggerFactory.getLogger(CLASS).info(Base64.subSequence(613 / 171, "") + getContextStr(stream) + Base64.subSequence(-11 - -7, "") + FLVUtils.videoCodecToString(codec) + Base64.subSequence(103 + 59, "") + isValidVideoCodec(videoCodec));
					}
				}

				if (audioCodec == -1)
				{
					int codec = stream.getPublishAudioCodecId();
					if (codec != -1)
					{
						audioCodec = codec;
						WMSLoggerFactory.getLogger(CLASS).info(Base64.subSequence(648 / 159, "") + getContextStr(stream) + Base64.subSequence(64 + 89, "") + FLVUtils.audioCodecToString(codec) + Base64.subSequence(473 / 133, "") + isValidAudioCodec(audioCodec));
					}
				}
			}

			int codec = -1;

			if (type == 9) // video
			{
				isCodecConfig = FLVUtils.isVideoCodecConfig(packet);
				isVideoKeyFrame = FLVUtils.isVideoKeyFrame(packet);
				codec = FLVUtils.getVideoCodec(packet.getFirstByte());

				if (!isValidVideoCodec(codec))
					break handling;

				if (isCodecConfig)
				{
					switch (codec)
					{
						case 7: // H.264
						{
							H264CodecConfigInfo codecConfigAVC = null;
							// The AVC configuration follows the five-byte FLV video tag header,
							// and the stored codec config is that remainder.
							if (packet.getSize() > 5)
								codecConfigAVC = H264Utils.decodeAVCC(packet.getData(), 5);

							if (codecConfigAVC != null)
							{
								byte[] videoCodecConfig = new byte[packet.getSize() - 5];
								System.arraycopy(packet.getData(), 5, videoCodecConfig, 0, videoCodecConfig.length);
								codecInfoVideo = new MediaCodecInfoVideo();
								codecInfoVideo.setCodecId(codec);
								codecInfoVideo.setVideoLevel(codecConfigAVC.levelIDC);
								codecInfoVideo.setVideoProfile(codecConfigAVC.profileIDC);
								codecInfoVideo.setVideoWidth(codecConfigAVC.width);
								codecInfoVideo.setVideoHeight(codecConfigAVC.height);
								codecInfoVideo.setDisplayWidth(codecConfigAVC.displayWidth);
								codecInfoVideo.setDisplayHeight(codecConfigAVC.displayHeight);
								codecInfoVideo.setFrameRate(codecConfigAVC.frameRate);
								codecInfoVideo.setCodecConfig(videoCodecConfig);
							}
							break;
						}
						case 12: // H.265
						{
							H265CodecConfigInfo codecConfigHEVC = null;
							if (packet.getSize() > 5)
								codecConfigHEVC = H265Utils.decodeHVCC(packet.getData(), 5);

							if (codecConfigHEVC != null)
							{
								byte[] videoCodecConfig = new byte[packet.getSize() - 5];
								System.arraycopy(packet.getData(), 5, videoCodecConfig, 0, videoCodecConfig.length);
								codecInfoVideo = new MediaCodecInfoVideo();
								codecInfoVideo.setCodecId(codec);
								codecInfoVideo.setVideoLevel(codecConfigHEVC.getLevel());
								codecInfoVideo.setVideoProfile(codecConfigHEVC.getProfile());
								codecInfoVideo.setVideoWidth(codecConfigHEVC.getFrameWidth());
								codecInfoVideo.setVideoHeight(codecConfigHEVC.getFrameHeight());
								codecInfoVideo.setDisplayWidth(codecConfigHEVC.getDisplayWidth());
								codecInfoVideo.setDisplayHeight(codecConfigHEVC.getDisplayHeight());
								codecInfoVideo.setFrameRate(codecConfigHEVC.getFrameRate());
								codecInfoVideo.setCodecConfig(videoCodecConfig);
							}
							break;
						}
						case 8:  // WEBM
						{
							byte[] data = packet.getData();
							int offset = 5; // skip the tag header bytes
							int length = data.length - offset;

							// WebM track data is parsed straight into a full video description.
							codecInfoVideo = WebMUtils.webmTrackToVideoCodecConfig(data, offset, length);
							break;
						}
					}
				}

				// Until the first key frame, every other video packet is dropped. A config packet
				// among them is kept so it can be sent right before the key frame.
				if (waitForKeyFrame)
				{
					if (!isVideoKeyFrame)
					{
						sendToHandleMedia = false;

						if (isCodecConfig)
							saveVideoCodecConfig = packet;

						break handling;
					}
					else
						waitForKeyFrame = false;
				}
			}
			else if (type == 8) // audio
			{
				isCodecConfig = FLVUtils.isAudioCodecConfig(packet);
				codec = FLVUtils.getAudioCodec(packet.getFirstByte());

				if (!isValidAudioCodec(codec))
					break handling;

				if (isCodecConfig)
				{
					switch (codec)
					{
						case 10: // AAC
						{
							// Cleared first, so a config that fails to decode turns off AAC
							// timestamp smoothing until a good one arrives.
							aacFrame = null;
							// Needs the two-byte audio tag header plus at least two config bytes.
							if (packet.getSize() >= 2+2)
							{
								aacFrame = AACUtils.decodeAACCodecConfig(packet.getData(), 2);
							}
							if (aacFrame != null)
							{
								byte[] audioCodecConfig = new byte[packet.getSize() - 2];
								System.arraycopy(packet.getData(), 2, audioCodecConfig, 0, audioCodecConfig.length);
								codecInfoAudio = new MediaCodecInfoAudio();
								codecInfoAudio.setCodecId(codec);
								codecInfoAudio.setAudioObjectType(aacFrame.getProfileObjectType());
								codecInfoAudio.setAudioSamplesPerFrame(aacFrame.getSampleCount());
								codecInfoAudio.setAudioChannels(aacFrame.getChannels());
								codecInfoAudio.setAudioSampleFrequency(aacFrame.getSampleRate());
								codecInfoAudio.setCodecConfig(audioCodecConfig);
							}
							break;
						}
						case 9:  // WEBM
						{
							byte[] data = packet.getData();
							int offset = 2; // skip the tag header bytes
							int length = data.length - offset;

							codecInfoAudio = WebMUtils.webmTrackToAudioCodecConfig(data, offset, length);
							break;
						}
					}
				}

				// MP3 and AC3 have no config packet, so the description is built once, from the
				// first frame header that decodes.
				if (codec == 2) // MP3
				{
					if (codecInfoAudio == null)
					{
						if (packet.getSize() >= (1 + 4))
						{
							byte[] headerData = new byte[4];
							MP3HeaderData mp3HeaderData = new MP3HeaderData();
							
							System.arraycopy(packet.getData(), 1, headerData, 0, 4);	// header follows the one byte FLV audio tag header
							int status = MP3BufferedDecoder.syncHeader((byte)0, headerData, mp3HeaderData);
						
							if(status != 0)
							{
								MP3BufferedDecoder.decodeHeader(status, 0, mp3HeaderData);
								int mode = mp3HeaderData.h_mode;
								// Mode 3 gives one channel; every other mode gives two.
								int channels = 2;
								switch (mode)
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
								codecInfoAudio = new MediaCodecInfoAudio();
								codecInfoAudio.setCodecId(codec);
								codecInfoAudio.setAudioObjectType(MP3Utils.layerToObjectType(mp3HeaderData.h_layer));
								codecInfoAudio.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(mp3HeaderData));
								codecInfoAudio.setAudioChannels(channels);
								codecInfoAudio.setAudioSampleFrequency(MP3BufferedDecoder.frequency(mp3HeaderData));
							}
						}
					}
				}
				else if (codec == 1) // AC3
				{
					if (codecInfoAudio == null)
					{
						// Needs the one-byte tag header plus at least eight frame bytes.
						if (packet.getSize() >= (1+8))
						{
							byte[] data = packet.getData();
							int offset = 1; // FLV audio tag header 1
							int length = packet.getSize() - 1;

							AC3Frame frame = AC3Utils.decodeAC3Frame(data, offset, length);
							if (frame != null)
							{
								codecInfoAudio = new MediaCodecInfoAudio();
								codecInfoAudio.setCodecId(codec);
								codecInfoAudio.setAudioObjectType(0);
								codecInfoAudio.setAudioSamplesPerFrame(frame.getSamplesPerFrame());
								codecInfoAudio.setAudioChannels(frame.getChannels());
								codecInfoAudio.setAudioSampleFrequency(frame.getSampleRate());
								data = AC3Utils.getCodecConfig(frame);

								codecInfoAudio.setCodecConfig(data);
							}
						}
					}
				}
			}
			else if (type != 18) // not data
			{
				// Any other packet type is dropped.
				sendToHandleMedia = false;
			}

			if (sendToHandleMedia)
			{
				if (type == 9)
				{
					// Equal timecodes pass; older ones are dropped and counted, and the count
					// resets at the next forward packet of that type.
					if (lastVideoTimecode < 0 || timecode >= lastVideoTimecode)
					{
						lastVideoTimecode = timecode;
						lastAdjVideoTimecodeBackwardsCount = 0;
					}
					else
					{
						if (lastAdjVideoTimecodeWarning)
						{
							WMSLoggerFactory.getLogger(CLASS).warn(JSON.replace("", -2 - 12) + getContextStr(stream) + JSON.replace("", 30 + 14) + timecode + "" + lastVideoTimecode);
							lastAdjVideoTimecodeWarning = false;
						}

						lastAdjVideoTimecodeBackwardsCount++;

						sendToHandleMedia = false;
					}

					if (sendToHandleMedia)
					{
						// A config held back during the key-frame wait goes first, stamped with
						// the key frame's timecode.
						if (saveVideoCodecConfig != null)
						{
							LiveStreamPacketizerPacketHolder holder = new LiveStreamPacketizerPacketHolder(
									saveVideoCodecConfig,
									9,
									codec,
									true, // isCodecConfig
									timecode,
									timecode * 90);
							saveVideoCodecConfig = null;
							handleHolder(stream, holder);
						}

						LiveStreamPacketizerPacketHolder holder = new LiveStreamPacketizerPacketHolder(
								packet,
								9,
								codec,
								isCodecConfig,
								timecode,
								timecode * 90);
						holder.setKey(isVideoKeyFrame);
						holder.setCodecInfo(codecInfoVideo);
						handleHolder(stream, holder);
					}
				}
				else if (type == 8)
				{
					if (lastAudioTimecode < 0 || timecode >= lastAudioTimecode)
					{
						lastAudioTimecode = timecode;
						lastAdjAudioTimecodeBackwardsCount = 0;
					}
					else
					{
						if (lastAdjAudioTimecodeWarning)
						{
							WMSLoggerFactory.getLogger(CLASS).warn(Base64.subSequence(42 - -21, "") + getContextStr(stream) + Base64.subSequence(13 * 23, "") + timecode + "" + lastAudioTimecode);
							lastAdjAudioTimecodeWarning = false;
						}

						lastAdjAudioTimecodeBackwardsCount++;

						sendToHandleMedia = false;
					}

					if(sendToHandleMedia)
					{
						// Default 90 kHz timestamp. For MP3 and AAC it is replaced by one derived
						// from the running sample count when that count agrees with the packet
						// timecode within 1 ms, removing millisecond rounding jitter.
						long tcmillis = timecode * 90;
						if (size >= (1 + 4) && codec == 2)
						{
							if(mp3HeaderBuf == null)
							{
								mp3HeaderBuf = new byte[4];
								mp3HeaderData = new MP3HeaderData();
							}
							System.arraycopy(packet.getData(), 1, mp3HeaderBuf, 0, 4);	// header follows the one byte FLV audio tag header
							int status = MP3BufferedDecoder.syncHeader((byte)0, mp3HeaderBuf, mp3HeaderData);

							if(status != 0)
							{	
								MP3BufferedDecoder.decodeHeader(status, 0, mp3HeaderData);	
								int samples_per_frame = MP3BufferedDecoder.samples_per_frame(mp3HeaderData);
								int sampleRate = MP3BufferedDecoder.frequency(mp3HeaderData);

								if (lastMP3SampleRate != -1 && lastMP3SampleRate == sampleRate)
								{
									// Example at 44100 Hz and 1152 samples: a packet at 1000
									// anchors 44100. The next at 1026 gives 45252, estimate 1026,
									// diff 0, so the timestamp is 92351 instead of 92340.
									long lastmp3Timecode = lastMP3Timecode + samples_per_frame;

									long estTimecode = Math.round((1000.0 * lastmp3Timecode) / lastMP3SampleRate);

									int diff = (int)Math.abs(estTimecode - timecode);

									if (debugMP3Timecodes)
									{
										System.out.println(Base64.subSequence(22 - -63, "") + diff + Base64.subSequence(22 - -53, "") + estTimecode + "" + timecode + "" + lastMP3SampleRate);
									}

									if (diff <= 1)
									{
										tcmillis = Math.round((90000d * lastmp3Timecode) / lastMP3SampleRate);
										lastMP3Timecode = lastmp3Timecode;
									}
									else
									{
										// Drift above 1 ms: re-anchor the sample position on the
										// packet timecode and keep the plain timestamp for this
										// packet.
										lastMP3Timecode = Math.round(timecode * lastMP3SampleRate / 1000.0);
										if (debugMP3Timecodes)
										{
											System.out.println(Base64.subSequence(27 * 3, "") + lastMP3Timecode);
										}
									}
								}
								else
								{
									// First MP3 packet or sample rate change: anchor the sample
									// position at the packet timecode.
									lastMP3SampleRate = sampleRate;
									lastMP3Timecode = Math.round(timecode * lastMP3SampleRate / 1000.0);
								}
							}
						}
						else if (!isCodecConfig && codec == 10 && aacFrame != null)
						{
							if (lastAACSampleRate != -1 && lastAACSampleRate == aacFrame.getSampleRate())
							{
								// Example at 44100 Hz and 1024 samples: an anchor at 1000 is
								// 44100. A packet at 1023 gives 45124, estimate 1023, so the
								// timestamp is 92090 instead of 92070.
								long lastaacTimecode = lastAACTimecode + aacFrame.getSampleCount();

								long estTimecode = Math.round((1000.0 * lastaacTimecode) / lastAACSampleRate);

								int diff = (int)Math.abs(estTimecode - timecode);

								if (debugAACTimecodes)
								{
									System.out.println(Base64.subSequence(35 * 45, "") + diff + Base64.subSequence(43 * 13, "") + estTimecode + "" + timecode + "" + lastAACSampleRate);
								}

								if (diff <= 1)
								{
									tcmillis = Math.round((90000d * lastaacTimecode) / lastAACSampleRate);
									lastAACTimecode = lastaacTimecode;
								}
								else
								{
									lastAACTimecode = Math.round(timecode * lastAACSampleRate / 1000.0);
									if (debugAACTimecodes)
									{
										System.out.println(Base64.subSequence(11 * 59, "") + lastAACTimecode);
									}
								}
							}
							else
							{
								lastAACSampleRate = aacFrame.getSampleRate();
								lastAACTimecode = Math.round(timecode * lastAACSampleRate / 1000.0);
							}
						}

						LiveStreamPacketizerPacketHolder holder = new LiveStreamPacketizerPacketHolder(
								packet,
								8,
								codec,
								isCodecConfig,
								timecode,
								tcmillis);
						holder.setCodecInfo(codecInfoAudio);

						// With grouping, audio holders collect in one holder stamped with the
						// first member's times, passed on once it has audioGroupCount members. A
						// partial group waits for more audio.
						if (audioGroupCount > 1)
						{
							if (audioGroupPacket == null)
							{
								audioGroupPacket = new LiveStreamPacketizerPacketHolder(null, 8, codec, false, timecode, tcmillis);
								audioGroupPacket.setCodecInfo(codecInfoAudio);
							}
							audioGroupPacket.addHolder(holder);
							if (audioGroupPacket.getPacketCount() >= audioGroupCount)
							{
								handleHolder(stream, audioGroupPacket);
								audioGroupPacket = null;
							}
						}
						else
						{
							handleHolder(stream, holder);
						}
					}
				}
				else if (type == 18)
				{
					// Data packets get the same monotonic filter, without counting or warnings.
					if (lastDataTimecode < 0 || timecode >= lastDataTimecode)
					{
						lastDataTimecode = timecode;
					}
					else
					{
						sendToHandleMedia = false;
					}

					if (sendToHandleMedia)
					{
						LiveStreamPacketizerPacketHolder holder = new LiveStreamPacketizerPacketHolder(
								packet,
								18,
								-1,
								isCodecConfig,
								timecode,
								timecode * 90);
						holder.setKey(isVideoKeyFrame);
						handleHolder(stream, holder);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.subSequence(29 * 27, ""), e);
		}
		
		// Eleven or more backward timecodes in a row for audio or video reset the stream. The next
		// packet of each type is then accepted, and video waits for a key frame again.
		if (lastAdjAudioTimecodeBackwardsCount > 10 || lastAdjVideoTimecodeBackwardsCount > 10)
		{
			WMSLoggerFactory.getLogger(CLASS).warn(JSON.replace("", 1579 / 253) + getContextStr(stream) + Base64.subSequence(110 - 51, "") + lastAdjAudioTimecodeBackwardsCount + "" + lastAdjVideoTimecodeBackwardsCount + JSON.replace("", 31 - 28));
			lastAdjAudioTimecodeBackwardsCount = 0;
			lastAdjVideoTimecodeBackwardsCount = 0;
			resetStream(stream);
		}
	}

	/**
	 * Passes the holder on with the current saved count as size. On a flush, saved holders are
	 * replayed in order with size 0. Ones deferred again are collected and, when a replayed holder
	 * triggers another flush, put back in front of the queue so they land in the following chunk.
	 * Errors are logged and swallowed.
	 */
	public void handleHolder(IMediaStream stream, LiveStreamPacketizerPacketHolder holder)
	{
		try
		{
			HandlerHolderResult handlerResult = handleHolderInternal(holder, false, savedHolders.size());

			if (handlerResult.saveHolder)
				savedHolders.add(holder);

			if (handlerResult.flushSavedHolders)
			{
				List<LiveStreamPacketizerPacketHolder> holdersList = new ArrayList<LiveStreamPacketizerPacketHolder>();
				holdersList.addAll(savedHolders);
				savedHolders.clear();

				List<LiveStreamPacketizerPacketHolder> saveHoldersList = new ArrayList<LiveStreamPacketizerPacketHolder>();
				int counter = 0;
				// Allows ten nested flushes per initially saved holder. Past that, chunk state is
				// logged and replay stops, and neither the remaining nor the re-deferred holders
				// return to savedHolders.
				int max = holdersList.size() * 10;

				while (holdersList.size() > 0)
				{
					LiveStreamPacketizerPacketHolder holder2 = holdersList.remove(0);

					HandlerHolderResult handlerResult2 = handleHolderInternal(holder2, true, 0);

					if (handlerResult2.saveHolder)
						saveHoldersList.add(holder2);

					if (handlerResult2.flushSavedHolders)
					{
						// Re-deferred holders go ahead of the unprocessed ones, keeping their
						// order.
						holdersList.addAll(0, saveHoldersList);
						saveHoldersList.clear();
						if (holdersList.size() <= 0)
							break;
						counter++;
						if (counter > max)
						{
							saveHoldersList.clear();
							WMSLoggerFactory.getLogger(CLASS).warn(Base64.subSequence(25 - 18, "") + getContextStr(stream) + JSON.replace("", 11 * 63) + holder2.getType() + Base64.subSequence(25 - -7, "") + holder2.getCodec() + JSON.replace("", 39 * 55) + holder2.getTimecode());
							String temp = "";
							temp += Base64.subSequence(712 / 163, "") + chunkLastAudioTimecode;
							temp += JSON.replace("", 700 / 144) + chunkHitEndKeyTimecode;
							temp += Base64.subSequence(59 + 59, "") + chunkStartTimecode;
							temp += Base64.subSequence(-41 - 54, "") + chunkStartTimecodePTS;
							temp += Base64.subSequence(26 - -4, "") + chunkStartKeyTimecode;
							temp += JSON.replace("", -64 - 4) + chunkStopKeyTimecode;
							temp += JSON.replace("", 861 / 206) + chunkHitEndKey;
							temp += JSON.replace("", 124 + 67) + chunkCodecInfoAudio;
							temp += JSON.replace("", 932 / 211) + chunkCodecInfoAudioSent;
							temp += JSON.replace("", 5 * 7) + chunkCodecInfoVideo;
							temp += Base64.subSequence(61 + 51, "") + chunkCodecInfoVideoSent;
							temp += Base64.subSequence(-26 - -29, "") + chunkKeyCount;
							temp += JSON.replace("", 57 + 56) + chunkAudioInARowCount;
							temp += Base64.subSequence(51 * 17, "") + chunkAudioDuration;
							WMSLoggerFactory.getLogger(CLASS).warn(Base64.subSequence(27 - 48, "") + getContextStr(stream) + Base64.subSequence(59 + 14, "") + temp);
							break;
						}
					}
				}

				// Holders still deferred after the replay become the new saved list.
				savedHolders.addAll(saveHoldersList);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(JSON.replace("", 1436 / 232) + getContextStr(stream) + JSON.replace("", 51 * 43), e);
		}
	}

	/**
	 * Decides for one holder whether it is buffered, written to the current chunk, or deferred,
	 * and whether the chunk closes. Steps, in order: codec lock, pending chunk end, boundary
	 * detection by stream shape, then writing. size is the saved-holder count, and 0 on replay.
	 */
	public HandlerHolderResult handleHolderInternal(LiveStreamPacketizerPacketHolder holder, boolean fromSaved, int size)
	{
		HandlerHolderResult result = new HandlerHolderResult();

		long timecode = holder.getTimecode();
		long ptsTimecode = holder.getTimecode();
		int type = holder.getType();

		long ptsTimecodeOffset = 0;
		// Holders without a packet get no composition offset.
		if (type == 9 && holder.getPacket() != null)
		{
			ptsTimecodeOffset = FLVUtils.getVideoTimecodeOffset(holder.getPacket());
		}

		if (chunkBreakOnPTS)
		{
			ptsTimecode += ptsTimecodeOffset;
		}
		
		long endTimecode = timecode + holder.getDuration();
		int codec = holder.getCodec();

		if (!codecIsLocked)
		{
			boolean saveHolder = false;

			if (codecLockStartTimecode == -1)
			{
				codecLockStartTimecode = timecode;
			}

			if (videoCodec != -1 && audioCodec != -1)
			{
				codecIsLocked = true;
				result.saveHolder = true;
				result.flushSavedHolders = true;
				saveHolder = true;
			}
			else
			{
				// Locks early after too many saved holders or waitForCodecTime past the first
				// holder; with 9000, a holder at 9001 after a first at 0 locks.
				if (size > maxSaveHolderSize || timecode - codecLockStartTimecode > waitForCodecTime)
				{
					codecIsLocked = true;
					result.saveHolder = true;
					result.flushSavedHolders = true;
					saveHolder = true;
				}
				else if (size <= maxSaveHolderSize)
				{
					result.saveHolder = true;
					saveHolder = true;
				}
			}

			if (saveHolder)
			{
				if (codecIsLocked)
				{
					if (videoCodec == -1 || !chunkWriter.isPacketizeVideo())
					{
						streamMode = STREAMMODE_AUDIO;
					}
				}
				// Before the lock, the holder is only saved. The flush at lock time replays
				// everything through the chunk logic below.
				return result;
			}
		}

		// holders that are neither audio nor video are always accepted
		boolean validCodec = true;
		// A holder with an invalid codec returns with both flags false, so it is dropped.
		if (type == 8)
			validCodec = isValidAudioCodec(codec);
		else if (type == 9)
			validCodec = isValidVideoCodec(codec) && streamMode != STREAMMODE_AUDIO;

		if (validCodec)
		{
			// A close decided on an earlier holder takes effect here: endChunk gets this holder's
			// timecode, and all per-chunk state is cleared.
			if (sendEndChunk || clearEndChunk)
			{
				if (sendEndChunk)
					endChunk(timecode);

				// Reset
				chunkLastAudioTimecode = -1;
				chunkHitEndKeyTimecode = -1;
				chunkStartTimecode = -1;
				chunkStartTimecodePTS = -1;
				chunkStartKeyTimecode = -1;
				chunkStopKeyTimecode = -1;
				chunkHitEndKey = false;
				chunkCodecInfoAudio = null;
				chunkCodecInfoAudioSent = false;
				chunkCodecInfoVideo = null;
				chunkCodecInfoVideoSent = false;
				chunkKeyCount = 0;
				chunkAudioInARowCount = 0;
				chunkAudioDuration = 0;

				clearEndChunk = false;
				sendEndChunk = false;
			}

			// The first accepted holder sets the chunk start in both decode and presentation time.
			if (chunkStartTimecode == -1)
			{
				chunkStartTimecode = timecode;
				chunkStartTimecodePTS = ptsTimecode;
			}

			boolean closeChunk = false;
			// Boundary rules depend on which codecs the writer accepts: audio plus video, video
			// only, or neither, which uses timing alone.
			if (isValidVideoCodec(videoCodec) && isValidAudioCodec(audioCodec))
			{
				boolean isKeyVideo = false;
				if (type == 9)
				{
					chunkAudioInARowCount = 0;
					// After the end key, all video is deferred to the next chunk, and a further
					// key frame closes this one.
					if (chunkHitEndKey)
					{
						isKeyVideo = holder.isKey();
						result.saveHolder = true;
					}
					else if (holder.isKey())
					{
						boolean didCodecChange = false;

						MediaCodecInfoVideo tempCodecInfoVideo = (MediaCodecInfoVideo)holder.getCodecInfo();
						if (tempCodecInfoVideo != null)
						{
							// A config differing from the first one seen in this chunk forces a
							// break.
							if (chunkCodecInfoVideo != null)
							{
								if (!chunkCodecInfoVideo.equals(tempCodecInfoVideo))
									didCodecChange = true;
							}

							if (chunkCodecInfoVideo == null)
								chunkCodecInfoVideo = tempCodecInfoVideo;
						}

						if (this.didStreamReset)
						{
							didCodecChange = true;
							this.didStreamReset = false;
						}

						chunkKeyCount++;
						// The first key sets the stop point at the next multiple of
						// chunkDurationTarget; a key at PTS 23450 with target 10000 gives 30000.
						if (chunkStartKeyTimecode < 0)
						{
							chunkStartKeyTimecode = ptsTimecode;
							chunkStopKeyTimecode = ((ptsTimecode / (long)chunkDurationTarget) + 1) * (long)chunkDurationTarget;
						}

						// The key becomes the end key, deferred to open the next chunk, on codec
						// change, too many keys, PTS before the chunk start, or PTS at the stop
						// point.
						if (   didCodecChange
							|| chunkKeyCount > maxChunkKeyCount
							|| ptsTimecode < chunkStartTimecodePTS
							|| ptsTimecode >= chunkStopKeyTimecode
							)
						{
							chunkHitEndKeyTimecode = timecode;
							chunkHitEndKey = true;
							result.saveHolder = true;
						}
					}
				}
				else if (type == 8)
				{
					chunkAudioInARowCount++;

					// Adds the gap between successive audio end timecodes; the first audio adds 0,
					// and a negative gap adds 47.
					long diff = 0;
					if (chunkLastAudioTimecode >= 0)
						diff = endTimecode - chunkLastAudioTimecode;

					if (diff < 0)
						diff = 47;

					chunkAudioDuration += diff;

					if (chunkCodecInfoAudio == null)
						chunkCodecInfoAudio = (MediaCodecInfoAudio)holder.getCodecInfo();

					chunkLastAudioTimecode = endTimecode;
				}

				// Closes after 100 audio holders in a row covering chunkDurationTarget, or, after
				// an end key, when saved holders exceed the limit, another key arrives, or audio
				// reaches the end key's timecode. Audio that triggers the close is deferred to
				// start the next chunk.
				if ((chunkAudioInARowCount >= 100 && chunkAudioDuration >= chunkDurationTarget) || (chunkHitEndKey && (size > maxSaveHolderSize || isKeyVideo || (chunkLastAudioTimecode >= chunkHitEndKeyTimecode))))
				{
					closeChunk = true;
					if (type == 8)
						result.saveHolder = true;
				}
			}
			else if (isValidVideoCodec(videoCodec))
			{
				// Video only: a qualifying key frame closes the chunk at once and is deferred to
				// start the next.
				if (holder.isKey())
				{
					boolean didCodecChange = false;

					MediaCodecInfoVideo tempCodecInfoVideo = (MediaCodecInfoVideo)holder.getCodecInfo();
					if (tempCodecInfoVideo != null)
					{
						if (chunkCodecInfoVideo != null)
						{
							if (!chunkCodecInfoVideo.equals(tempCodecInfoVideo))
								didCodecChange = true;
						}

						if (chunkCodecInfoVideo == null)
							chunkCodecInfoVideo = tempCodecInfoVideo;
					}

					if (this.didStreamReset)
					{
						didCodecChange = true;
						this.didStreamReset = false;
					}

					chunkKeyCount++;
					if (chunkStartKeyTimecode < 0)
					{
						chunkStartKeyTimecode = ptsTimecode;
						chunkStopKeyTimecode = ((ptsTimecode / (long)chunkDurationTarget) + 1) * (long)chunkDurationTarget;
					}

					if (   didCodecChange
						|| chunkKeyCount > maxChunkKeyCount
						|| ptsTimecode < chunkStartTimecodePTS
						|| ptsTimecode >= chunkStopKeyTimecode
						)
					{
						chunkHitEndKeyTimecode = timecode;
						chunkHitEndKey = true;
						result.saveHolder = true;
						closeChunk = true;
					}
				}
			}
			else
			{
				// Without a valid video codec, the crossing holder is still written to the closing
				// chunk. With start 0 and target 10000, audio at 9977 lasting 23 ends at 10000 and
				// closes it.
				boolean didCodecChange = false;

				if (this.didStreamReset)
				{
					didCodecChange = true;
					this.didStreamReset = false;
				}

				if (   didCodecChange
					|| size > maxSaveHolderSize
					|| endTimecode < chunkStartTimecode
					|| (endTimecode - chunkStartTimecode) >= chunkDurationTarget
					)
				{
					closeChunk = true;
				}
			}

			// The chunk opens lazily at chunkStartTimecode, and each codec description goes to the
			// writer once per chunk, before the first write.
			if (!result.saveHolder)
			{
				if (!isChunkOpen)
				{
					startChunk(chunkStartTimecode);
					isChunkOpen = true;
				}

				if (holder.getType() == 8 && chunkCodecInfoAudio == null)
				{
					chunkCodecInfoAudio = (MediaCodecInfoAudio)holder.getCodecInfo();
				}

				if (chunkCodecInfoAudio != null && !chunkCodecInfoAudioSent)
				{
					chunkWriter.setCodecInfoAudio(chunkCodecInfoAudio);
					chunkCodecInfoAudioSent = true;
				}
				if (chunkCodecInfoVideo != null && !chunkCodecInfoVideoSent)
				{
					chunkWriter.setCodecInfoVideo(chunkCodecInfoVideo);
					chunkCodecInfoVideoSent = true;
				}

				// Types the writer does not packetize still count toward chunk timing but are not
				// written.
				boolean addToChunk = true;
				switch (holder.getType())
				{
					case 8:
						if (!chunkWriter.isPacketizeAudio())
							addToChunk = false;
						break;
					case 9:
						if (!chunkWriter.isPacketizeVideo())
							addToChunk = false;
						break;
					case 18:
						if (!chunkWriter.isPacketizeData())
							addToChunk = false;
						break;
				}

				if (addToChunk)
					addToChunk(holder);
			}

			if (closeChunk)
			{
				// The end is only flagged here and sent with the next valid holder; the flush
				// replays deferred holders into the new chunk.
				if (isChunkOpen)
				{
					sendEndChunk = true;
					isChunkOpen = false;
				}

				// Reset
				clearEndChunk = true;

				result.flushSavedHolders = true;
			}
		}

		return result;
	}

	protected void startChunk(long startTimecode)
	{
		// Passes the stream mode and the locked codec ids; the two trailing arguments are always
		// null here.
		chunkWriter.startChunk(streamMode, this.videoCodec, this.audioCodec, startTimecode, null, null);
	}

	protected void endChunk(long endTimecode)
	{
		chunkWriter.endChunk(endTimecode);
	}

	protected void addToChunk(LiveStreamPacketizerPacketHolder holder)
	{
		chunkWriter.addToChunk(holder);
	}

	public int getAudioGroupCount()
	{
		return audioGroupCount;
	}

	/**
	 * A value of 0 or 1 turns grouping off.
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

	public int getChunkDurationTarget()
	{
		return chunkDurationTarget;
	}

	/**
	 * Should be positive, since the key-frame stop point divides by it.
	 */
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
	 * Must be set before the first packet, because codec checks and all output go through it.
	 */
	public void setChunkWriter(ILiveStreamPacketizerChunkWriter chunkWriter)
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

	public int getMaxSaveHolderSize()
	{
		return maxSaveHolderSize;
	}

	/**
	 * Before the lock, a larger saved count forces the lock; after an end key, it forces the chunk
	 * to close.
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

	public int getPacketSortTime()
	{
		return packetSortTime;
	}

	/**
	 * Applies to packets arriving after the change; zero or less bypasses the sorter.
	 */
	public void setPacketSortTime(int packetSortTime)
	{
		this.packetSortTime = packetSortTime;
	}

	public boolean isChunkBreakOnPTS()
	{
		return chunkBreakOnPTS;
	}

	public void setChunkBreakOnPTS(boolean chunkBreakOnPTS)
	{
		this.chunkBreakOnPTS = chunkBreakOnPTS;
	}

	public boolean isEnableDataEvents()
	{
		return enableDataEvents;
	}

	public void setEnableDataEvents(boolean enableDataEvents)
	{
		this.enableDataEvents = enableDataEvents;
	}

	private long unusedTimecodeA = 0;
	private long unusedTimecodeB = 0;
	private long unusedTimecodeC = 0;

	/**
	 * Codec support is decided by the chunk writer, so these checks follow whichever writer is
	 * set.
	 */
	protected boolean isValidAudioCodec(int codec)
	{
		return chunkWriter.isValidAudioCodec(codec);
	}

	protected boolean isValidVideoCodec(int codec)
	{
		return chunkWriter.isValidVideoCodec(codec);
	}
}
