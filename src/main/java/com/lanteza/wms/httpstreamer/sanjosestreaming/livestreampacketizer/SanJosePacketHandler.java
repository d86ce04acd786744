/*
 * Cuts a live stream's AMF packets (type 9 video, 8 audio, 18 data) into time-bounded chunks and
 * hands them to an ISanJoseChunkWriter. handlePacket can reorder packets through a
 * LiveReceiverPacketSorter. handlePacketSorted then parses codec config, drops late video and
 * video before the first keyframe, tracks AAC timecodes, and wraps each packet in a
 * SanJosePacketHolder. handleHolder passes each holder to handleHolderInternal, which either
 * writes it into the open chunk or asks for it to be kept in pendingHolders; when a break is due
 * it asks for a flush, and the kept holders are replayed in order. All codec, timecode and
 * chunk-boundary state lives in fields shared across calls, so setChunkWriter must run before the
 * first holder is written.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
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

/**
 * Each instance tracks one stream's codec, timecode and chunk-boundary state; startStream and
 * resetStream clear only the timecode and late-packet part, so codec detection and open-chunk
 * state survive them.
 */
public class SanJosePacketHandler {

	/**
	 * Result of one handleHolderInternal call: queue means the caller must keep the holder for a
	 * later pass instead of treating it as written, and flush means a chunk boundary was reached
	 * and kept holders should be replayed.
	 */
	class HandlerHolderResult {
		boolean queue = false;
		boolean flush = false;
	}

	/**
	 * Set by resetStream and consumed by the next video keyframe, or by the next holder when no
	 * video codec is known, to force a chunk break there.
	 */
	private boolean forceChunkBreak = false;
	/**
	 * While true, video packets are dropped until a keyframe arrives.
	 */
	private boolean waitingForFirstKeyFrame = true;
	/**
	 * Last accepted timecodes per packet type; -1 means none seen yet, so the first packet is
	 * never treated as late.
	 */
	private long lastAudioTimecode = -1;
	private long lastVideoTimecode = -1;
	private long lastMetaDataTimecode = -1;

	/**
	 * Cleared once a config has been parsed; the audio flag also limits the MP3 object-type
	 * warning to one time.
	 */
	private boolean videoConfigPending = true;
	private boolean audioConfigPending = true;
	/**
	 * Last decoded AAC config; its sample rate and sample count drive the audio timecode tracking.
	 */
	private AACFrame aacConfigFrame = null;
	/**
	 * Together with audioSampleRate, holds the sample position where the last AAC frame ended,
	 * used to predict the next frame's timecode.
	 */
	private int audioSampleRate = -1;
	private long audioTimecodeBase = -1;

	private SanJosePacketHolder lastHolder = null;
	private int videoCodecId = -1;
	private int audioCodecId = -1;
	/**
	 * Until true, every holder is queued; it becomes true once both codec ids are known, the queue
	 * passes maxSaveHolderSize, or the queued span passes waitForCodecTime.
	 */
	private boolean codecDetectionDone = false;
	private long firstHolderTimecode = -1;
	private int chunkSequence = 1;
	/**
	 * Holders waiting for codec detection or a chunk break, replayed in arrival order on flush.
	 */
	private List<SanJosePacketHolder> pendingHolders = new ArrayList<SanJosePacketHolder>();

	// entry specific data
	private int waitForCodecTime = 9000;
	/**
	 * Target chunk length in timecode units; the keyframe window end is the first keyframe time
	 * rounded up to the next multiple of this value. Zero would make that division throw.
	 */
	private int chunkDurationTarget = 10000;
	private int chunkDurationTolerance = 500;
	/**
	 * Queue size above which a pending break or codec wait is forced to end.
	 */
	private int maxSaveHolderSize = 500;
	/**
	 * Keyframes allowed in one chunk before a break is requested at the next keyframe.
	 */
	private int maxChunkKeyCount = 50;
	/**
	 * When true, video break decisions use DTS plus the composition offset instead of DTS alone.
	 */
	private boolean chunkBreakOnPTS = true;
	/**
	 * Sort window in milliseconds of arrival time; zero or less sends packets straight through in
	 * arrival order.
	 */
	private int packetSortTime = 0;

	private boolean debugAACTimecodes = false;

	// chunk data
	private long lastAudioEnd = -1;
	/**
	 * DTS of the keyframe that requested the pending break; once audio ends at or after it, the
	 * break can be taken.
	 */
	private long keyChunkTimecode = -1;
	private boolean chunkBreakPending = false;
	private long chunkStartTimecode = -1;
	private long chunkStartPts = -1;
	/**
	 * Start and exclusive end of the current chunk's keyframe window, both in the key time used by
	 * handleHolderInternal.
	 */
	private long keyFrameStartPts = -1;
	private long keyFrameEndPts = -1;
	private long keyFrameCount = 0;
	/**
	 * Audio time and packet count gathered since the last video holder; together they can close a
	 * chunk when audio runs without video.
	 */
	private long audioDurationAccum = 0;
	private long audioPacketCount = 0;
	/**
	 * chunkStarted means the writer has an open chunk; chunkEndPending and chunkReady defer the
	 * close and the per-chunk reset to the next holder.
	 */
	private boolean chunkStarted = false;
	private boolean chunkEndPending = false;
	private boolean chunkReady = false;

	private ISanJoseChunkWriter chunkWriter = null;
	/**
	 * Per-chunk counts; a zero count makes addHolderToChunk prepend codec config before the first
	 * audio or video holder.
	 */
	private int chunkAudioCount = 0;
	private int chunkVideoCount = 0;
	private int chunkDataCount = 0;
	private boolean initialized = true;
	private MediaCodecInfoAudio audioCodecInfo = null;
	private MediaCodecInfoVideo videoCodecInfo = null;
	/**
	 * Codec info announced to the writer for the current chunk, each sent at most once per chunk
	 * as tracked by the paired flag.
	 */
	private MediaCodecInfoAudio chunkAudioCodecInfo = null;
	private boolean audioCodecInfoSent = false;
	private MediaCodecInfoVideo chunkVideoCodecInfo = null;
	private boolean videoCodecInfoSent = false;
	private AMFPacket metaDataPacket = null;
	private boolean metaDataSent = false;

	/**
	 * Consecutive late packets per type; more than 10 of either resets the stream. The warned
	 * flags allow one warning per reset.
	 */
	private int lateAudioCount = 0;
	private int lateVideoCount = 0;
	private boolean warnedLateAudio = true;
	private boolean warnedLateVideo = true;

	private LiveReceiverPacketSorter packetSorter = new LiveReceiverPacketSorter();

	/**
	 * Clears timecode and late-packet state, then logs the stream path.
	 */
	public void startStream(IMediaStream stream) {
		clearStreamState();
		WMSLoggerFactory.getLogger(SanJosePacketHandler.class).info(Base64.subSequence(-48 - -51, "") + getStreamPath(stream) + "");
	}

	/**
	 * Differs from clearStreamState only in setting forceChunkBreak, so the next keyframe, or the
	 * next holder for a stream without video, starts a new chunk.
	 */
	public void resetStream(IMediaStream stream) {
		// reset all per-stream flags and timecodes to initial state
		lateAudioCount = 0;
		lateVideoCount = 0;
		warnedLateAudio = true;
		warnedLateVideo = true;
		lastAudioTimecode = -1;
		lastVideoTimecode = -1;
		waitingForFirstKeyFrame = true;
		forceChunkBreak = true;
		packetSorter = new LiveReceiverPacketSorter();

	}

	private final void clearStreamState() {
		lateAudioCount = 0;
		lateVideoCount = 0;
		warnedLateAudio = true;
		warnedLateVideo = true;
		lastAudioTimecode = -1;
		lastVideoTimecode = -1;
		waitingForFirstKeyFrame = true;
		packetSorter = new LiveReceiverPacketSorter();
	}

	/**
	 * Builds the identifier used in log lines from the application, application instance and
	 * stream names.
	 */
	private final String getStreamPath(IMediaStream stream) {
		return stream.getStreams().getAppInstance().getApplication().getName() + "" + stream.getStreams().getAppInstance().getName() + "" + stream.getName();
	}

	public void handlePacket(IMediaStream stream, AMFPacket amfPacket) {
		handlePacket(stream, amfPacket, false);
	}

	/**
	 * With a positive sort time, each packet is stamped with wall-clock arrival time, and the
	 * sorter returns whatever has waited at least packetSortTime. One call may therefore process
	 * zero, one or several packets.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket amfPacket, boolean calledFromQueueProcessor) {
		if (packetSortTime <= 0)
			handlePacketSorted(stream, amfPacket, calledFromQueueProcessor);
		else {
			long ts = System.currentTimeMillis();
			packetSorter.addPacket(amfPacket, ts);
			List<AMFPacket> list = packetSorter.getPackets(ts, packetSortTime);
			if (list.size() > 0) {
				for (AMFPacket p : list)
					handlePacketSorted(stream, p, calledFromQueueProcessor);
			}
		}
	}
	
	public void handlePacketSorted(IMediaStream stream, AMFPacket amfPacket, boolean calledFromQueueProcessor) {
		// add data to current chunk; close and start a new chunk when applicable
		try {
			long timecode = amfPacket.getAbsTimecode();
			int type = amfPacket.getType();
			int size = amfPacket.getSize();
			// Zero-size packets are skipped, but the late-packet check at the end of the method
			// still runs.
			if (size > 0) {
				boolean isValidCodec = true;

				if (type == 18) {
					try {
						byte[] recvData = amfPacket.getData();
						if (recvData != null && recvData.length > 0) {
							int parseOffset = 0;
							// A leading zero byte is skipped so AMF parsing starts at the next
							// byte.
							if (recvData[0] == 0) {
								parseOffset += 1;
							}

							AMFDataList amfPacketDataList = new AMFDataList(recvData, parseOffset, recvData.length - parseOffset);
							if (amfPacketDataList.size() > 1) {
								// When the first entry is a string equal to a fixed name, it is
								// dropped so the next string can be checked as the metadata name
								// below.
								if (amfPacketDataList.get(0).getType() == 2 && amfPacketDataList.getString(0).equals(JSON.replace("", -31 - -57))) {
									amfPacketDataList.remove(0);
								}
								if (amfPacketDataList.size() > 1) {
									if (amfPacketDataList.get(0).getType() == 2 && amfPacketDataList.getString(0).equalsIgnoreCase(JSON.replace("", 433 / 114))) {
										// The remembered packet is attached to every later holder
										// and written once per chunk.
										metaDataPacket = amfPacket;
									}
								}
							}
						}
					} catch (Exception e) {
						// A parse failure is only logged; the packet still goes on as a data
						// packet.
						WMSLoggerFactory.getLogger(SanJosePacketHandler.class).error(Base64.subSequence(1703 / 246, ""), e);
					}
				}

				// insert meta data packet from meta data provider
				if (metaDataPacket == null) {
					// The provider is asked on every packet until it supplies a metadata packet,
					// and only its first packet is kept.
					IMediaStreamMetaDataProvider metaDataProvider = stream.getMetaDataProvider();
					if (metaDataProvider != null) {
						List<AMFPacket> list = new ArrayList<AMFPacket>();
						metaDataProvider.onStreamStart(list, timecode);
						if (list.size() > 0) {
							AMFPacket packet = list.get(0);
							if (packet != null)
								metaDataPacket = packet;
						}
					}
				}

				// codec detection
				if (!codecDetectionDone) {
					if (videoCodecId == -1) {
						// Codec ids come from the publisher; -1 means not yet known.
						int codecId = stream.getPublishVideoCodecId();
						if (codecId != -1) {
							videoCodecId = codecId;
							WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(Base64.subSequence(5 * 31, "") + getStreamPath(stream) + Base64.subSequence(-47 - 33, "") + FLVUtils.videoCodecToString(codecId));
						}
					}

					if (audioCodecId == -1) {
						int audioCodecIdx = stream.getPublishAudioCodecId();
						if (audioCodecIdx != -1) {
							audioCodecId = audioCodecIdx;
							WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(JSON.replace("", 177 / 33) + getStreamPath(stream) + Base64.subSequence(545 / 93, "") + FLVUtils.audioCodecToString(audioCodecIdx));
						}
					}
				}

				// determine packet type
				boolean isCodecConfig = false;
				boolean isKey = false;
				boolean isValidPacket = true;
				int codecId = -1;
				int audioCodec = -1;
				if (type == 9) {
					isCodecConfig = FLVUtils.isVideoCodecConfig(amfPacket);
					isKey = FLVUtils.isVideoKeyFrame(amfPacket);
					// The packet's own codec id is read from its first byte, but the config parse
					// below switches on the stream-level videoCodecId.
					codecId = FLVUtils.getVideoCodec(amfPacket.getFirstByte());
					if (isCodecConfig) {
						switch (videoCodecId) {
							case 7: {
								H264CodecConfigInfo configInfo = null;
								// The AVCC record starts after the 5-byte FLV video tag header:
								// frame/codec byte, packet type and 3-byte composition time.
								if (amfPacket.getSize() > 5)
									configInfo = H264Utils.decodeAVCC(amfPacket.getData(), 5);
								if (configInfo != null) {
									// Only the bytes after the header are kept, so
									// addHolderToChunk can rebuild a config packet at the start of
									// each chunk.
									byte[] config = new byte[amfPacket.getSize() - 5];
									System.arraycopy(amfPacket.getData(), 5, config, 0, config.length);

									videoCodecInfo = new MediaCodecInfoVideo();
									videoCodecInfo.setCodecId(7);
									videoCodecInfo.setVideoLevel(configInfo.levelIDC);
									videoCodecInfo.setVideoProfile(configInfo.profileIDC);
									videoCodecInfo.setVideoWidth(configInfo.width);
									videoCodecInfo.setVideoHeight(configInfo.height);
									videoCodecInfo.setDisplayWidth(configInfo.displayWidth);
									videoCodecInfo.setDisplayHeight(configInfo.displayHeight);
									videoCodecInfo.setFrameRate(configInfo.frameRate);
									videoCodecInfo.setCodecConfig(config);

									if (videoConfigPending) {
										videoConfigPending = false;
									}
								}
								break;
							}
							default:
								break;
						}
					}

					// A packet before the first keyframe is marked invalid, so it is not recorded
					// as the last video timecode and produces no holder.
					if (waitingForFirstKeyFrame) {
						if (isKey)
							waitingForFirstKeyFrame = false;
						else
							isValidPacket = false;
					}
				} else if (type == 8) {
					isCodecConfig = FLVUtils.isAudioCodecConfig(amfPacket);
					audioCodec = FLVUtils.getAudioCodec(amfPacket.getFirstByte());
					// AAC config follows a 2-byte audio tag header; at least 4 bytes are required
					// so that some config bytes exist.
					if (isCodecConfig && audioCodec == 10) {
						aacConfigFrame = amfPacket.getSize() >= 4 ? AACUtils.decodeAACCodecConfig(amfPacket.getData(), 2) : null;
						if (aacConfigFrame != null) {
							byte[] config = new byte[amfPacket.getSize() - 2];
							System.arraycopy(amfPacket.getData(), 2, config, 0, config.length);

							audioCodecInfo = new MediaCodecInfoAudio();
							audioCodecInfo.setCodecId(10);
							audioCodecInfo.setAudioObjectType(aacConfigFrame.getProfileObjectType());
							audioCodecInfo.setAudioSamplesPerFrame(aacConfigFrame.getSampleCount());
							audioCodecInfo.setAudioChannels(aacConfigFrame.getChannels());
							audioCodecInfo.setAudioSampleFrequency(aacConfigFrame.getSampleRate());
							audioCodecInfo.setCodecConfig(config);

							if (audioConfigPending) {
								audioConfigPending = false;
							}
						}
					}

					// For MP3, the first frame header (bytes 1 to 4) is parsed once, only while no
					// audio codec info exists.
					if (audioCodec == 2 && audioCodecInfo == null) {
						if (amfPacket.getSize() >= 5) {
							byte[] firstFrameData = new byte[4];
							MP3HeaderData mp3Header = new MP3HeaderData();
							System.arraycopy(amfPacket.getData(), 1, firstFrameData, 0, 4);
							int frameHeader = MP3BufferedDecoder.syncHeader((byte) 0, firstFrameData, mp3Header);
							if (frameHeader != 0) {
								MP3BufferedDecoder.decodeHeader(frameHeader, 0, mp3Header);
								int numAudioChannels = 2;
								// MPEG mode 3 is single channel; every other mode, and any
								// unmatched value, counts as 2 channels.
								switch (mp3Header.h_mode) {
									case 0: {
										numAudioChannels = 2;
										break;
									}
									case 1: {
										numAudioChannels = 2;
										break;
									}
									case 2: {
										numAudioChannels = 2;
										break;
									}
									case 3: {
										numAudioChannels = 1;
										break;
									}
								}

								audioCodecInfo = new MediaCodecInfoAudio();
								audioCodecInfo.setCodecId(2);
								audioCodecInfo.setAudioObjectType(MP3Utils.layerToObjectType(mp3Header.h_layer));
								audioCodecInfo.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(mp3Header));
								audioCodecInfo.setAudioChannels(numAudioChannels);
								audioCodecInfo.setAudioSampleFrequency(MP3BufferedDecoder.frequency(mp3Header));

								if (audioConfigPending) {
									String codecConfig = audioCodecInfo.toCodecsStr();
									// The warning is logged only when the derived object type
									// differs from 34, and at most once, because
									// audioConfigPending is then cleared.
									if (audioCodecInfo.getAudioObjectType() != 34)
										WMSLoggerFactory.getLogger(SanJosePacketHandler.class).warn(Base64.subSequence(38 - -2, "") + getStreamPath(stream) + Base64.subSequence(37 * 59, "") + codecConfig + Base64.subSequence(124 + 114, ""));
									audioConfigPending = false;
								}
							}
						}
					}
				} else if (type != 18) {
					// Any type other than audio, video or data is dropped here.
					isValidPacket = false;
				}
				if (!isValidPacket)
					isValidCodec = false;

				// timecode checks and handle packet
				if (isValidCodec) {
					if (type == 9) {
						// A backwards video timecode is counted and dropped, not buffered; only
						// the first one after a reset is logged.
						if (lastVideoTimecode >= 0 && timecode < lastVideoTimecode) {
							if (warnedLateVideo) {
								WMSLoggerFactory.getLogger(SanJosePacketHandler.class).warn(Base64.subSequence(1244 / 226, "") + getStreamPath(stream) + JSON.replace("", 59 * 35) + timecode + "" + lastVideoTimecode);
								warnedLateVideo = false;
							}
							lateVideoCount++;
						} else {
							lastVideoTimecode = timecode;
							lateVideoCount = 0;
							if (isValidPacket) {
								// The holder carries the codec info and metadata packet current at
								// arrival, which later decide codec-change breaks and per-chunk
								// headers.
								SanJosePacketHolder holder = new SanJosePacketHolder(amfPacket, 9, codecId, isCodecConfig, timecode);
								holder.setKey(isKey);
								holder.setCodecInfo(videoCodecInfo);
								holder.setMetaDataPacket(metaDataPacket);
								handleHolder(stream, holder);
							}
						}
					} else if (type == 8) {
						if (lastAudioTimecode >= 0 && timecode < lastAudioTimecode) {
							if (warnedLateAudio) {
								WMSLoggerFactory.getLogger(SanJosePacketHandler.class).warn(Base64.subSequence(-42 - 24, "") + getStreamPath(stream) + JSON.replace("", -18 - 22) + timecode + "" + lastAudioTimecode);
								warnedLateAudio = false;
							}
							lateAudioCount++;
						} else {
							lastAudioTimecode = timecode;
							lateAudioCount = 0;

							// Default 90 kHz value is milliseconds times 90, e.g. 1000 ms gives
							// 90000.
							long audioTimecode90k = timecode * 90;

							if (!isCodecConfig) {
								if (audioCodec == 10 && aacConfigFrame != null) {
									// The first AAC frame, or a sample-rate change, re-anchors the
									// sample position to the packet's own timecode.
									if (audioSampleRate == -1 || audioSampleRate != aacConfigFrame.getSampleRate()) {
										audioSampleRate = aacConfigFrame.getSampleRate();
										audioTimecodeBase = Math.round(timecode * audioSampleRate / 1000.0);
									} else {
										// Example at 44100 Hz and 1024 samples per frame: base
										// 44100 (1000 ms) gives end 45124 and a predicted 1023 ms.
										// A packet at 1023 ms has diff 0, so the base advances to
										// 45124 and the 90 kHz value becomes 92090.
										long endOfFrame = audioTimecodeBase + aacConfigFrame.getSampleCount();
										long calcAudioTimecode = Math.round(endOfFrame * 1000.0 / (double) audioSampleRate);
										int diff = (int) Math.abs(calcAudioTimecode - timecode);

										if (debugAACTimecodes)
											System.out.println(JSON.replace("", 53 - 30) + diff + Base64.subSequence(4 - 5, "") + calcAudioTimecode + "" + timecode + "" + audioSampleRate);

										// most likely just jitter; ignore slight variations
										if (diff <= 1) {
											// set audio packet timecode to our calculated timecode
											audioTimecode90k = Math.round(endOfFrame * 90000L / (double) audioSampleRate);
											audioTimecodeBase = endOfFrame;
										} else {
											// reset timecode base to the incoming packet. Leave audioTimecode90k as is
											audioTimecodeBase = Math.round(timecode * audioSampleRate / 1000.0);
											if (debugAACTimecodes)
												System.out.println(Base64.subSequence(77 - 7, "") + audioTimecodeBase);
										}
									}
								}
							}

							if (isValidPacket) {
								SanJosePacketHolder holder = new SanJosePacketHolder(amfPacket, 8, audioCodec, isCodecConfig, timecode);
								holder.setCodecInfo(audioCodecInfo);
								holder.setMetaDataPacket(metaDataPacket);
								handleHolder(stream, holder);
							}
						}
					} else if (type == 18) {
						// Data packets older than the last one are dropped silently, without
						// counting toward a reset.
						if (lastMetaDataTimecode < 0 || timecode >= lastMetaDataTimecode) {
							lastMetaDataTimecode = timecode;
							if (isValidPacket) {
								SanJosePacketHolder holder = new SanJosePacketHolder(amfPacket, 18, -1, false, timecode);
								holder.setMetaDataPacket(metaDataPacket);
								handleHolder(stream, holder);
							}
						}
					}
				}
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.subSequence(48 + 22, ""), e);
		}
		// More than 10 consecutive late packets of either type reset the stream, which also forces
		// a chunk break.
		if (lateVideoCount > 10 || lateAudioCount > 10) {
			WMSLoggerFactory.getLogger(SanJosePacketHandler.class).warn(JSON.replace("", 53 * 33) + getStreamPath(stream) + JSON.replace("", 989 / 144) + lateAudioCount + "" + lateVideoCount + Base64.subSequence(78 - 2, "") );
			lateAudioCount = 0;
			lateVideoCount = 0;
			resetStream(stream);
		}
	}

	public void handleHolder(IMediaStream stream, SanJosePacketHolder holder) {
		try {
			// The first pass sees the real queue size, so size limits can force codec detection or
			// a pending break to finish.
			HandlerHolderResult result = handleHolderInternal(holder, false, pendingHolders.size());
			if (result.queue) {
				pendingHolders.add(holder);
			}
			if (result.flush) {
				int limitCount = 0;

				List<SanJosePacketHolder> holders = new ArrayList<SanJosePacketHolder>();
				holders.addAll(pendingHolders);
				pendingHolders.clear();
				List<SanJosePacketHolder> queuedHolders = new ArrayList<SanJosePacketHolder>();
				limitCount = 0;
				// Bounds how many times replay can rewind after a flush, to ten times the snapshot
				// size.
				int maxLoops = holders.size() * 10;
				while (holders.size() > 0) {
					holder = holders.remove(0);

					// Replays pass a queue size of 0, so size-based break conditions never fire
					// during replay.
					HandlerHolderResult result2 = handleHolderInternal(holder, true, 0);
					if (result2.queue) {
						// re-queue packet for later
						queuedHolders.add(holder);
					}
					if (result2.flush) {
						// After a flush, set-aside holders go back to the front so they are
						// replayed into the new chunk before later holders.
						holders.addAll(0, queuedHolders);
						queuedHolders.clear();

						// reprocess re-queued packets
						if (holders.size() > 0) {
							if (++limitCount > maxLoops) {
								queuedHolders.clear();
								// Error
								WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).warn(Base64.subSequence(-20 - -46, "") + getStreamPath(stream) + JSON.replace("", 7 + 114) + holder.getType() + JSON.replace("", 112 + 96) + holder.getCodec() + JSON.replace("", -58 - 36) + holder.getTimecode());

								String debugStr = "" + JSON.replace("", 38 - -20) + lastAudioEnd;
								debugStr += Base64.subSequence(258 / 80, "") + keyChunkTimecode;
								debugStr += JSON.replace("", 90 + 36) + chunkStartTimecode;
								debugStr += JSON.replace("", 471 / 149) + chunkStartPts;
								debugStr += Base64.subSequence(47 - 18, "") + keyFrameStartPts;
								debugStr += Base64.subSequence(94 - 18, "") + keyFrameEndPts;
								debugStr += Base64.subSequence(219 / 65, "") + chunkBreakPending;
								debugStr += JSON.replace("", 318 / 86) + chunkAudioCodecInfo;
								debugStr += Base64.subSequence(543 / 155, "") + audioCodecInfoSent;
								debugStr += JSON.replace("", 719 / 181) + chunkVideoCodecInfo;
								debugStr += Base64.subSequence(19 - -20, "") + videoCodecInfoSent;
								debugStr += Base64.subSequence(49 * 35, "") + keyFrameCount;
								debugStr += Base64.subSequence(33 + 92, "") + audioPacketCount;
								debugStr += Base64.subSequence(25 * 35, "") + audioDurationAccum;
								WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).warn(Base64.subSequence(50 + 73, "") + getStreamPath(stream) + Base64.subSequence(446 / 64, "") + debugStr);
								// Past the loop limit, the set-aside holders and the rest of the
								// snapshot are discarded after the state is logged.
								break;
							}
						}

					}
				}
				// Holders still set aside when replay ends wait in pendingHolders for the next
				// flush.
				pendingHolders.addAll(queuedHolders);

			}

		} catch (Exception e) {
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.subSequence(36 + 96, ""), e);
		}
	}

	/**
	 * The caller must keep the holder whenever queue is true; otherwise the holder has already
	 * been written, or skipped by the writer's packetize flags.
	 */
	public HandlerHolderResult handleHolderInternal(SanJosePacketHolder holder, boolean calledFromQueueProcessor, int pendingHolderSize) {
		HandlerHolderResult result = new HandlerHolderResult();
		long timecodeHolder = holder.getTimecode();
		long timecodeHolderEnd = timecodeHolder + holder.getDuration();
		int type = holder.getType();
		int codec = holder.getCodec();
		// Key time for video is DTS plus the composition offset when chunkBreakOnPTS is on, e.g.
		// 1000 + 40 gives 1040.
		long timecodeKey = holder.getTimecode();
		if (type == 9 && holder.getPacket() != null) {
			long videoOffset = FLVUtils.getVideoTimecodeOffset(holder.getPacket());
			long ptsTimecode = holder.getTimecode();
			if (chunkBreakOnPTS)
				ptsTimecode += videoOffset;

			timecodeKey = ptsTimecode;
		}

		// Codec detection: packets are queued until both codec IDs are known or a limit is reached
		if (!codecDetectionDone) {
			if (firstHolderTimecode == -1)
				firstHolderTimecode = timecodeHolder;
			// When detection completes, this holder is also queued and a flush is requested, so
			// the whole backlog replays through the normal path.
			if (videoCodecId != -1 && audioCodecId != -1) {
				codecDetectionDone = true;
				result.queue = true;
				result.flush = true;
				return result;
			} else {
				// Example: first holder at 0 and waitForCodecTime 9000; a holder at 9001 ends the
				// wait even if a codec id is still unknown.
				if (pendingHolderSize > maxSaveHolderSize || timecodeHolder - firstHolderTimecode > waitForCodecTime) {
					codecDetectionDone = true;
					result.queue = true;
					result.flush = true;
					return result;
				} else {
					result.queue = true;
					return result;
				}
			}
		}

		// The close requested by an earlier flush happens here: endChunk gets this holder's
		// timecode, and the per-chunk state is cleared so this holder opens the next chunk.
		if (chunkEndPending || chunkReady) {
			if (chunkEndPending) {
				endChunk(timecodeHolder);
			}
			lastAudioEnd = -1;
			keyChunkTimecode = -1;
			chunkStartTimecode = -1;
			chunkStartPts = -1;
			keyFrameStartPts = -1;
			keyFrameEndPts = -1;
			chunkBreakPending = false;
			chunkAudioCodecInfo = null;
			audioCodecInfoSent = false;
			chunkVideoCodecInfo = null;
			videoCodecInfoSent = false;
			metaDataSent = false;
			keyFrameCount = 0;
			audioPacketCount = 0;
			audioDurationAccum = 0;
			chunkReady = false;
			chunkEndPending = false;
		}

		// The first holder of a chunk fixes its start DTS and start key time.
		if (chunkStartTimecode == -1) {
			chunkStartTimecode = timecodeHolder;
			chunkStartPts = timecodeKey;
		}

		// Handle keyframe/codec chunk breaks
		boolean flush = false;
		if (videoCodecId != -1 && audioCodecId != -1) {
			boolean splitAllowed = false;
			if (type == 9) {
				// reset audio queue counter
				audioPacketCount = 0;

				// While a break is pending, every video holder is queued for the next chunk, and a
				// keyframe allows the break to be taken.
				if (chunkBreakPending) {
					// hold keyframe until the next chunk
					result.queue = true;
					splitAllowed = holder.isKey();
				} else if (holder.isKey()) {
					boolean splitOnCodecChange = false;
					MediaCodecInfoVideo codecInfoVideo = (MediaCodecInfoVideo) holder.getCodecInfo();

					if (codecInfoVideo != null) {
						// A keyframe whose codec info differs by equals from the chunk's first
						// requests a break.
						if (chunkVideoCodecInfo != null && !chunkVideoCodecInfo.equals(codecInfoVideo)) {
							splitOnCodecChange = true;
						}

						if (chunkVideoCodecInfo == null)
							chunkVideoCodecInfo = codecInfoVideo;
					}

					if (forceChunkBreak) {
						splitOnCodecChange = true;
						forceChunkBreak = false;
					}

					keyFrameCount++;
					// Example: target 10000 and first keyframe at 12345 give a window end of
					// 20000; a later keyframe at 20000 or more, or one before chunkStartPts,
					// requests a break.
					if (keyFrameStartPts < 0) {
						keyFrameStartPts = timecodeKey;
						keyFrameEndPts = ((timecodeKey / chunkDurationTarget) + 1) * chunkDurationTarget;
					}

					// if video codec changed or limit is exceeded, or time is out of viable range, then break at next keyframe
					if (splitOnCodecChange || keyFrameCount > maxChunkKeyCount || (timecodeKey < chunkStartPts || timecodeKey >= keyFrameEndPts)) {
						// The break is set at this keyframe's DTS, and the keyframe is queued so
						// it opens the next chunk.
						keyChunkTimecode = timecodeHolder;
						chunkBreakPending = true;
						result.queue = true;
					}

				}
			} else if (type == 8) {
				// increment audio queue counter
				audioPacketCount++;

				// Audio duration is the gap from the previous audio end to this one's end; the
				// first audio of a chunk adds 0, and a negative gap is replaced by 47.
				long audioDuration = 0;
				if (lastAudioEnd >= 0)
					audioDuration = (timecodeHolderEnd - lastAudioEnd);
				if (audioDuration < 0)
					audioDuration = 47;
				audioDurationAccum += audioDuration;

				if (chunkAudioCodecInfo == null) {
					chunkAudioCodecInfo = (MediaCodecInfoAudio) holder.getCodecInfo();
				}
				lastAudioEnd = timecodeHolderEnd;
			}

			// Check for closing the chunk. Conditions:
			// 1) at least 100 audio packets buffered
			// 2) AND minimum chunk size reached
			// or a pending chunk break can be taken
			int CHUNK_PACKET_LIMIT = 100;

			// The audio-only condition needs 100 audio holders with no video between them, because
			// each video holder resets audioPacketCount.
			if ((audioPacketCount >= CHUNK_PACKET_LIMIT && audioDurationAccum >= chunkDurationTarget) || (chunkBreakPending && (pendingHolderSize > maxSaveHolderSize || splitAllowed || lastAudioEnd >= keyChunkTimecode))) {
				// Flag for close.
				flush = true;

				if (type == 8) {
					// An audio holder that triggers the close is queued, so it lands in the next
					// chunk.
					result.queue = true;
				}
			}
		} else if (videoCodecId != -1) {
			// Video only. Keyframe checks and intervals only
			if (holder.isKey()) {
				boolean splitOnCodecChange = false;
				MediaCodecInfoVideo codecInfoVideo = (MediaCodecInfoVideo) holder.getCodecInfo();

				if (codecInfoVideo != null) {
					if (chunkVideoCodecInfo != null && !chunkVideoCodecInfo.equals(codecInfoVideo)) {
						splitOnCodecChange = true;
					}

					if (chunkVideoCodecInfo == null)
						chunkVideoCodecInfo = codecInfoVideo;
				}

				if (forceChunkBreak) {
					splitOnCodecChange = true;
					forceChunkBreak = false;
				}

				keyFrameCount++;
				if (keyFrameStartPts < 0) {
					keyFrameStartPts = timecodeKey;
					keyFrameEndPts = ((timecodeKey / chunkDurationTarget) + 1) * chunkDurationTarget;
				}

				// if video codec changed or limit is exceeded, or time is out of viable range, then break at next keyframe
				if (splitOnCodecChange || keyFrameCount > maxChunkKeyCount || (timecodeKey < chunkStartPts || timecodeKey >= keyFrameEndPts)) {
					// Without audio, the break is taken at once: the keyframe is queued and the
					// flush replays it into the new chunk.
					keyChunkTimecode = timecodeHolder;
					chunkBreakPending = true;
					flush = true;
					result.queue = true;
				}

			}
		} else {
			// No video codec: break on chunk duration or queue size
			boolean splitOnCodecChange = false;
			if (forceChunkBreak) {
				splitOnCodecChange = true;
				forceChunkBreak = false;
			}
			// Example: chunk start 0 and target 10000; a holder ending at 10000 triggers the
			// close. This holder is not queued, so it is written into the closing chunk.
			if (splitOnCodecChange || pendingHolderSize > maxSaveHolderSize || timecodeHolderEnd < chunkStartTimecode || (timecodeHolderEnd - chunkStartTimecode) >= chunkDurationTarget) {
				flush = true;
			}
		}

		// The writer's chunk is opened lazily on the first written holder, at the chunk's start
		// DTS.
		if (!result.queue) {
			// start a new chunk if necessary
			if (!chunkStarted) {
				startChunk(chunkStartTimecode);
				chunkStarted = true;
			}

			// send metadata before first packet
			if (!metaDataSent) {
				// Metadata is taken from the holder's own reference and sent at most once per
				// chunk.
				AMFPacket metaDataPacket = holder.getMetaDataPacket();
				if (metaDataPacket != null) {
					SanJosePacketHolder metaDataHolder = new SanJosePacketHolder(metaDataPacket, 18, -1, false, holder.getTimecode());
					chunkWriter.setMetaData(metaDataHolder);
					metaDataSent = true;
				}
			}

			// grab first audio codec info in chunk
			if (holder.getType() == 8 && chunkAudioCodecInfo == null) {
				chunkAudioCodecInfo = (MediaCodecInfoAudio) holder.getCodecInfo();
			}

			// codec headers should be first out the door... need to prepend codec config to beginning of chunk
			if (chunkAudioCodecInfo != null && !audioCodecInfoSent) {
				chunkWriter.setCodecInfoAudio(chunkAudioCodecInfo);
				audioCodecInfoSent = true;
			}
			if (chunkVideoCodecInfo != null && !videoCodecInfoSent) {
				chunkWriter.setCodecInfoVideo(chunkVideoCodecInfo);
				videoCodecInfoSent = true;
			}

			// add
			boolean writeChunk = true;
			switch (holder.getType()) {
				case 8:
					if (!chunkWriter.isPacketizeAudio())
						writeChunk = false;
					break;
				case 9:
					if (!chunkWriter.isPacketizeVideo())
						writeChunk = false;
					break;
				case 18:
					if (!chunkWriter.isPacketizeData())
						writeChunk = false;
					break;
			}
			if (writeChunk)
				addHolderToChunk(holder);
		}

		// if end chunk is required, chunk status is either close or ready
		if (flush) {
			// An open chunk is not ended here; chunkEndPending makes the next holder end it. If no
			// chunk was open, chunkReady alone clears the state.
			if (chunkStarted) {
				chunkEndPending = true;
				chunkStarted = false;
			}
			chunkReady = true;
			result.flush = true;
		}
		return result;
	}

	private final void startChunk(long timecode) {
		// Counts reset so the first audio and video holders of the new chunk get codec config
		// prepended.
		chunkWriter.startChunk(chunkSequence, videoCodecId, audioCodecId, timecode);
		chunkAudioCount = 0;
		chunkVideoCount = 0;
		chunkDataCount = 0;
	}

	private final void endChunk(long timecode) {
		chunkWriter.endChunk(timecode);
		chunkAudioCount = 0;
		chunkVideoCount = 0;
		chunkDataCount = 0;
	}

	private final void addHolderToChunk(SanJosePacketHolder holder) {
		int type = holder.getType();

		if (chunkWriter != null) {
			long timecode = holder.getTimecode();
			// Before the first H.264 video holder of a chunk, a config packet is rebuilt from the
			// holder's codec info and written at the same timecode.
			if (type == 9 && chunkVideoCount == 0 && holder.getCodec() == 7) {
				MediaCodecInfoVideo codecInfoVideo = (MediaCodecInfoVideo) holder.getCodecInfo();
				if (codecInfoVideo != null) {
					byte[] codecConfig = codecInfoVideo.getCodecConfig();
					if (codecConfig != null) {
						byte[] packetData = new byte[5 + codecConfig.length];
						// First byte: frame type 1 (keyframe) in the high nibble and codec 7 in
						// the low nibble. The second byte 0 marks a sequence header, and the
						// composition time bytes stay zero.
						packetData[0] = (byte) (1 << 4 | 7);
						packetData[1] = 0;
						System.arraycopy(codecConfig, 0, packetData, 5, codecConfig.length);

						AMFPacket codecConfigPacket = new AMFPacket(9, 0, packetData.length);
						codecConfigPacket.setAbsTimecode(timecode);
						codecConfigPacket.addData(packetData, 0, packetData.length);

						SanJosePacketHolder codecConfigHolder = new SanJosePacketHolder(codecConfigPacket, 9, 7, false, timecode);
						chunkWriter.addToChunk(codecConfigHolder);
					}
				}
			}

			if (type == 8 && chunkAudioCount == 0 && holder.getCodec() == 10) {
				MediaCodecInfoAudio codecInfoAudio = (MediaCodecInfoAudio) holder.getCodecInfo();
				if (codecInfoAudio != null) {
					byte[] codecConfig = codecInfoAudio.getCodecConfig();
					if (codecConfig != null) {
						byte[] packetData = new byte[2 + codecConfig.length];
						// Sound format 10, rate field 3, and the 16-bit and stereo bits give 0xAF;
						// the second byte 0 marks an AAC sequence header.
						packetData[0] = (byte) (10 << 4 | 3 << 2 | 1 << 1 | 1);
						packetData[1] = 0;
						System.arraycopy(codecConfig, 0, packetData, 2, codecConfig.length);

						AMFPacket codecConfigPacket = new AMFPacket(8, 0, packetData.length);
						codecConfigPacket.setAbsTimecode(timecode);
						codecConfigPacket.addData(packetData, 0, packetData.length);

						SanJosePacketHolder codecConfigHolder = new SanJosePacketHolder(codecConfigPacket, 8, 10, false, timecode);
						chunkWriter.addToChunk(codecConfigHolder);
					}
				}
			}

			chunkWriter.addToChunk(holder);
		}

		// Counts advance even without a writer, so config is prepended only before a chunk's first
		// holder of each type.
		if (type == 9)
			chunkVideoCount++;
		else if (type == 8)
			chunkAudioCount++;
		else
			chunkDataCount++;
	}

	public int getWaitForCodecTime() {
		return waitForCodecTime;
	}

	public void setWaitForCodecTime(int waitForCodecTime) {
		this.waitForCodecTime = waitForCodecTime;
	}

	public int getChunkDurationTarget() {
		return chunkDurationTarget;
	}

	public void setChunkDurationTarget(int chunkDurationTarget) {
		this.chunkDurationTarget = chunkDurationTarget;
	}

	public int getChunkDurationTolerance() {
		return chunkDurationTolerance;
	}

	public void setChunkDurationTolerance(int chunkDurationTolerance) {
		this.chunkDurationTolerance = chunkDurationTolerance;
	}

	/**
	 * Must be set before the first holder is written, since startChunk and the metadata and codec
	 * calls use the writer without a null check.
	 */
	public void setChunkWriter(ISanJoseChunkWriter chunkWriter) {
		this.chunkWriter = chunkWriter;
	}

	public boolean isDebugAACTimecodes() {
		return debugAACTimecodes;
	}

	public void setDebugAACTimecodes(boolean debugAACTimecodes) {
		this.debugAACTimecodes = debugAACTimecodes;
	}

	public int getMaxSaveHolderSize() {
		return maxSaveHolderSize;
	}

	public void setMaxSaveHolderSize(int maxSaveHolderSize) {
		this.maxSaveHolderSize = maxSaveHolderSize;
	}

	public int getMaxChunkKeyCount() {
		return maxChunkKeyCount;
	}

	public void setMaxChunkKeyCount(int maxChunkKeyCount) {
		this.maxChunkKeyCount = maxChunkKeyCount;
	}

	public int getPacketSortTime() {
		return packetSortTime;
	}

	/**
	 * Takes effect on the next handlePacket call; packets already held by the sorter are released
	 * only while sorting stays enabled.
	 */
	public void setPacketSortTime(int packetSortTime) {
		this.packetSortTime = packetSortTime;
	}

	public boolean isChunkBreakOnPTS() {
		return chunkBreakOnPTS;
	}

	/**
	 * Changes which time, DTS or DTS plus composition offset, is compared against the keyframe
	 * window for later holders.
	 */
	public void setChunkBreakOnPTS(boolean chunkBreakOnPTS) {
		this.chunkBreakOnPTS = chunkBreakOnPTS;
	}

}
