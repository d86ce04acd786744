/*
 * Turns a live stream's audio, video and data packets into Smooth Streaming fragments. Each frame
 * goes to the packetizer as it arrives, and the fragment header boxes follow once enough later
 * fragments exist to fill in read-ahead timing. handlePacket can reorder packets through a sorter,
 * then handlePacketSorted converts millisecond timecodes to 100-nanosecond units, records codec
 * configuration in the audio and video media info, and appends frames to the open fragment of each
 * track. Video fragments are cut at key frames, while audio is cut by duration or, when video is
 * present and alignment is on, by the videoHitKeyFrame flag that the video path sets. init must
 * run before startStream, which resets all per-stream state and clears the packetizer's open
 * fragments.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.drm.playready.PlayReadyEncryptionResult;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadySampleData;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.dvr.impl.DvrPacketHandler;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.ac3.AC3Frame;
import com.lanteza.wms.media.ac3.AC3Utils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.mp4.fragment.IMP4MediaPacket;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriter;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia;
import com.lanteza.wms.media.mp4.fragment.MP4TextTrackFragmentWriter;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.live.LiveReceiverPacketSorter;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

/**
 * All per-stream state lives in plain instance fields, and nothing in this class is synchronized.
 */
public class SmoothStreamingPacketHandler
{
	/**
	 * Set from a video sequence header or, if none has arrived, fetched from the stream at the
	 * first usable frame; video frames are written only once this is non-null.
	 */
	protected H264CodecConfigParts						h264CodecConfigPart		= null;
	/**
	 * Decoded only from a sequence header packet; it supplies frame dimensions and the NAL
	 * length-prefix size, and when it is null 4-byte prefixes are assumed.
	 */
	protected H264CodecConfigInfo							h264CodecConfigInfo		= null;

	/**
	 * Filled from the first codec config or frame header; audio frames are ignored until its
	 * WaveFormatEx is set.
	 */
	protected SmoothStreamingMediaInfoAudio		mediaInfoAudio				= new SmoothStreamingMediaInfoAudio();
	/**
	 * Samples per audio frame from the codec data; it stays -1 until known, which keeps the
	 * sample-count timecode smoothing off.
	 */
	protected int															audioSamplesPerFrame	= -1;
	protected SmoothStreamingMediaInfoVideo		mediaInfoVideo				= new SmoothStreamingMediaInfoVideo();

	/**
	 * Fragment currently collecting frames for each track; null between a cut and the next
	 * accepted frame.
	 */
	protected SmoothStreamingPendingFragment	pendingVideoFragment	= null;
	protected SmoothStreamingPendingFragment	pendingAudioFragment	= null;
	/**
	 * Closed fragments waiting for readAheadSize successors before their headers can be built.
	 */
	protected List<SmoothStreamingPendingFragment>	pendingVideoFragments		= new ArrayList<SmoothStreamingPendingFragment>();
	protected List<SmoothStreamingPendingFragment>	pendingAudioFragments		= new ArrayList<SmoothStreamingPendingFragment>();

	/**
	 * Video frames are discarded until the first key frame (frame type 1) after a full reset.
	 */
	protected boolean																waitingForKeyFrame	= true;
	/**
	 * Last accepted frame timecodes in 100-nanosecond units, with -1 for none yet; a frame below
	 * these is dropped as backwards.
	 */
	protected long																	lastAdjAudioTimecode	= -1L;
	protected long																	lastAdjVideoTimecode	= -1L;
	/**
	 * Each of these warnings is logged once, until its flag is set back to true by a reset.
	 */
	protected boolean																lastAdjAudioTimecodeWarning	= true;
	protected boolean																lastAdjVideoTimecodeWarning	= true;
	protected boolean																lastAudioCodecWarning	= true;
	/**
	 * Consecutive backwards frames per track; either passing 10 triggers resetStream.
	 */
	protected int																		lastAdjAudioTimecodeBackwardsCount = 0;
	protected int																		lastAdjVideoTimecodeBackwardsCount = 0;
	/**
	 * Set by the video path and read by the audio path to choose how audio fragments are cut.
	 */
	protected boolean																videoExists = false;
	/**
	 * Set on each video key frame and cleared when an audio fragment is cut, so aligned audio cuts
	 * follow video key frames.
	 */
	protected boolean																videoHitKeyFrame = false;
	/**
	 * Key frames in a row that were not used as cut points because the video fragment was still
	 * shorter than the minimum.
	 */
	protected int																		videoMinDurationSkipBreakCount = 0;

	protected LiveStreamPacketizerSmoothStreaming			smoothStreamingPacketizer = null;

	protected PlayReadyEncryptor											playReadyEncryptorAudio = null;
	protected PlayReadyEncryptor											playReadyEncryptorVideo = null;

	/**
	 * Durations of the first three closed video fragments, logged once when the third closes.
	 */
	protected long[]																	fragmentDurations	= new long[3];
	protected int																			fragmentDurationIndex = 0;

	/**
	 * Reorders packets when packetSortTime is positive; replaced on every reset, dropping anything
	 * it still held.
	 */
	protected LiveReceiverPacketSorter								packetSorter = new LiveReceiverPacketSorter();
	protected List<SmoothStreamingPendingDataFragment>	pendingDataFragments = new ArrayList<SmoothStreamingPendingDataFragment>();

	/**
	 * Millisecond time of the last data-track callback; -1 makes the next packet trigger one.
	 */
	protected long																		lastLiveDataRequestTimecode = -1;

	/**
	 * Sample rate the audio sample clock is based on; a change restarts that clock at the packet
	 * time.
	 */
	protected long																		lastAudioAdjSampleRate = -1L;
	protected BigInteger															lastAudioAdjSampleRateObj = null;
	/**
	 * Audio position counted in samples, not in time units.
	 */
	protected long																		lastAudioAdjTimecode = -1L;
	/**
	 * When true, audio drift details are printed to standard output.
	 */
	protected boolean																	debugAudioAdjTimecodes = false;
	/**
	 * Multiplier for the BigInteger path of the audio timecode conversion, parsed from a string
	 * when the handler is constructed.
	 */
	protected BigInteger															audioAdjFactor = new BigInteger(Base64.subSequence(41*3, "jlmno012"));

	/**
	 * Must run before startStream or handlePacket, since every other method dereferences the
	 * packetizer.
	 */
	public void init(LiveStreamPacketizerSmoothStreaming smoothStreamingPacketizer)
	{
		this.smoothStreamingPacketizer = smoothStreamingPacketizer;
	}

	public void startStream(IMediaStream stream)
	{
		// Full reset, including the wait for a key frame and the packetizer's open fragments.
		resetPendingState();
		WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(Base64.subSequence(331/89, "")+this.smoothStreamingPacketizer.getContextStr()+"");
	}

	/**
	 * Lighter reset used after repeated backwards timecodes. It clears timecode tracking and the
	 * sorter but keeps open fragments, codec info and key-frame state, so fragments carry on after
	 * the jump.
	 */
	public void resetStream(IMediaStream stream)
	{
		lastAdjAudioTimecode = -1L;
		lastAdjVideoTimecode = -1L;
		lastAdjAudioTimecodeWarning	= true;
		lastAdjVideoTimecodeWarning	= true;
		lastAdjAudioTimecodeBackwardsCount = 0;
		lastAdjVideoTimecodeBackwardsCount = 0;
		this.videoMinDurationSkipBreakCount = 0;

		lastLiveDataRequestTimecode = -1;
		// Packets still buffered in the old sorter are discarded with it.
		packetSorter = new LiveReceiverPacketSorter();
	}

	/**
	 * Returns every field to its start value and empties all pending queues, so fragments built
	 * before the call never get headers.
	 */
	private final void resetPendingState()
	{
		waitingForKeyFrame	= true;
		lastAdjAudioTimecode	= -1L;
		lastAdjVideoTimecode	= -1L;
		lastAdjAudioTimecodeWarning	= true;
		lastAdjVideoTimecodeWarning	= true;
		lastAudioCodecWarning	= true;
		lastAdjAudioTimecodeBackwardsCount = 0;
		lastAdjVideoTimecodeBackwardsCount = 0;
		this.videoMinDurationSkipBreakCount = 0;

		videoExists = false;
		videoHitKeyFrame = false;
		fragmentDurations = new long[3];
		fragmentDurationIndex = 0;
		
		lastLiveDataRequestTimecode = -1;
		packetSorter = new LiveReceiverPacketSorter();
		
		pendingAudioFragment = null;
		pendingVideoFragment = null;
		pendingAudioFragments.clear();
		pendingVideoFragments.clear();
		pendingDataFragments.clear();	
		
		// The packetizer's open fragments are cleared as well, keeping them in step with the
		// now-empty pending state here.
		smoothStreamingPacketizer.clearFragmentAudio();
		smoothStreamingPacketizer.clearFragmentVideo();
	}

	/**
	 * Sums frame-to-frame gaps, for when end minus start came out negative. A backwards step
	 * reuses the previous gap, and the last frame gets endTimecode minus its own timecode.
	 * Example: frames at 0, 400000 and 300000 with end 800000 give 400000 + 400000 + 500000 =
	 * 1300000. An empty frame list returns 0.
	 */
	public long recalculateDuration(SmoothStreamingPendingFragment pendingFragment, long endTimecode)
	{
		long ret = 0L;
		long lastDuration = 0L;
		long lastTimecode = -1L;
		// The double cast reinterprets the frame list, so every entry must implement
		// IMP4MediaPacket.
		List<IMP4MediaPacket> packets = (List<IMP4MediaPacket>)(List)pendingFragment.frames;
		for(IMP4MediaPacket packet : packets)
		{
			long curTimecode = packet.getTimecode();
			// The first frame only sets the reference point and adds no duration.
			if (lastTimecode < 0)
			{
				lastTimecode = curTimecode;
				continue;
			}
			
			// a backwards step reuses the previous frame duration
			long duration = curTimecode-lastTimecode;
			if (duration < 0)
				duration = lastDuration;
			else
				lastDuration = duration;
			
			ret += duration;
			
			lastTimecode = curTimecode;
		}
		
		// Skipped when there were no frames, leaving 0.
		if (lastTimecode >= 0)
		{
			long duration = endTimecode-lastTimecode;
			if (duration < 0)
				duration = lastDuration;

			ret += duration;
		}
		
		return ret;
	}
		
	/**
	 * With packetSortTime 0 or less, packets pass straight through. Otherwise each packet enters
	 * the sorter, and whatever the sorter releases for that window is processed in order. Released
	 * packets all receive the current filteredTimecode, not the one they arrived with.
	 */
	public void handlePacket(long filteredTimecode, IMediaStream stream, AMFPacket packet)
	{
		if (smoothStreamingPacketizer.packetSortTime <= 0)
			handlePacketSorted(filteredTimecode, stream, packet);
		else
		{
			packetSorter.addPacket(packet, filteredTimecode);
			List<AMFPacket> packets = packetSorter.getPackets(filteredTimecode, smoothStreamingPacketizer.packetSortTime);
			if (packets.size() > 0)
			{
				for(AMFPacket curPacket : packets)
				{
					handlePacketSorted(filteredTimecode, stream, curPacket);
				}
			}
		}
	}
	
	/**
	 * Dispatches on packet type: 8 is audio, 9 is video, and 18 or 15 is data. An exception inside
	 * one packet is logged and drops that packet, but the backwards-timecode check after the try
	 * still runs.
	 */
	public void handlePacketSorted(long filteredTimecode, IMediaStream stream, AMFPacket packet)
	{
		int packetType 	= packet.getType();
		int packetSize	= packet.getSize();
		long absTimecode = packet.getAbsTimecode();
		// Smooth Streaming timecodes are in 100-nanosecond units
		long timecode = absTimecode * 10000L;

		try
		{
			if (smoothStreamingPacketizer.enableDataEvents)
			{
				// Data-track callbacks are driven by media packet times. The first packet fires
				// one, and after that any packet at least dataEventFrequency ms past the last
				// callback does. For example, a frequency of 2000 fires near 0, 2000 and 4000 ms
				// when packets arrive at those times.
				if (lastLiveDataRequestTimecode == -1 || absTimecode >= lastLiveDataRequestTimecode+smoothStreamingPacketizer.dataEventFrequency)
				{
					this.performDataTrackCallbacks(absTimecode);	
					lastLiveDataRequestTimecode = absTimecode;
				}
			}
			
			if (packetType == 8)
			{
				// A packet under 2 bytes has no codec byte pair and is ignored.
				if (packetSize >= 2)
				{
					byte[] packetData = packet.getData();

					int firstByte = (int)packetData[0]&0xff;
					int secondByte = (int)packetData[1]&0xff;

					// Only codec ids 10, 2 and 1 are handled, by the AAC, MP3 and AC-3 utilities
					// respectively; other audio is dropped.
					int codecId = FLVUtils.getAudioCodec(firstByte);

					if (codecId == 10 || codecId == 2 || codecId == 1)
					{
						// For codec 10, a second byte of 1 marks a frame and 0 marks a codec
						// config, and any other value is ignored. Codecs 2 and 1 always take the
						// frame path.
						if (codecId == 10 && secondByte != 1)
						{
							if (codecId == 10 && secondByte == 0)
							{
								// The config starts after the 2-byte tag header. When it decodes,
								// 16-bit samples are assumed and packet size is channels times 2,
								// for example 4 for stereo.
								AACFrame aacFrame = AACUtils.decodeAACCodecConfig(packetData, 2);
								if (aacFrame != null)
								{
									this.mediaInfoAudio.setAudioSamplingRate(aacFrame.getSampleRate());
									this.mediaInfoAudio.setAudioChannels(aacFrame.getChannels());
									this.mediaInfoAudio.setAudioBitsPerSample(16);
									this.mediaInfoAudio.setAudioPacketSize(aacFrame.getChannels()<<1);
									this.audioSamplesPerFrame = aacFrame.getSampleCount();
								}

								this.mediaInfoAudio.setAudioFourCC(JSON.replace("", 83-10));
								this.mediaInfoAudio.setAudioTag(Base64.subSequence(472/80, ""));
								// WaveFormatEx is set even when decodeAACCodecConfig returned
								// null, so frames are then accepted with no sample rate and no
								// smoothing.
								byte[] waveFormatEx = AACUtils.codecConfigToWaveFormatEX(packetData, 2, packetSize-2);
								this.mediaInfoAudio.setAudioWaveFormatEx(waveFormatEx);
							}
						}
						else
						{
							// MP3 media info is taken once, from the first frame, while
							// WaveFormatEx is still null.
							if (codecId == 2 && this.mediaInfoAudio.getAudioWaveFormatEx() == null)
							{
								// too short to hold an MPEG audio frame header
								if (packetSize >= 5)
								{
									// The 4 bytes after the tag byte are treated as the MPEG frame
									// header.
									byte[] mpegFrameHead = new byte[4];
									System.arraycopy(packetData, 1, mpegFrameHead, 0, mpegFrameHead.length);
									byte[] waveFormatEx = MP3Utils.mp3FrameToWaveFormatEX(mpegFrameHead);
									if (waveFormatEx != null)
										this.mediaInfoAudio.setAudioWaveFormatEx(waveFormatEx);
									
									MP3HeaderData mp3HeaderData = new MP3HeaderData();
									// A result of 0 means the header did not sync; rate, channels
									// and samples per frame then stay unset, which keeps smoothing
									// off.
									int result = MP3BufferedDecoder.syncHeader((byte)0, mpegFrameHead, mp3HeaderData);
									if (result != 0)
									{
										MP3BufferedDecoder.decodeHeader(result, 0, mp3HeaderData);

										int channels = 2;
										int sampleRate = MP3BufferedDecoder.frequency(mp3HeaderData);
										// Mode 3 counts as one channel, and modes 0 to 2 as two.
										switch(mp3HeaderData.h_mode)
										{
											case 0: channels = 2; break;
											case 1: channels = 2; break;
											case 2: channels = 2; break;
											case 3: channels = 1; break;
										}
										
										this.mediaInfoAudio.setAudioSamplingRate(sampleRate);
										this.mediaInfoAudio.setAudioChannels(channels);
										this.mediaInfoAudio.setAudioBitsPerSample(16);
										this.mediaInfoAudio.setAudioPacketSize(channels<<1);	
										this.audioSamplesPerFrame = MP3BufferedDecoder.samples_per_frame(mp3HeaderData);
									}

									this.mediaInfoAudio.setAudioFourCC(Base64.subSequence(61*41, ""));
									this.mediaInfoAudio.setAudioTag(mp3HeaderData.h_layer < 3 ? Base64.subSequence(51*33, "") : Base64.subSequence(108+2, ""));
									
									// Layers below 3 produce a warning once, until a full reset
									// re-arms it.
									if (mp3HeaderData.h_layer < 3)
									{
										String audioFormatName = JSON.replace("", -47-62)+MP3Utils.layerToObjectType(mp3HeaderData.h_layer);
										if (this.lastAudioCodecWarning)
										{
											WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(JSON.replace("", 714/148)+stream.getContextStr()+JSON.replace("", 17*35)+audioFormatName+JSON.replace("", -2-56));
											this.lastAudioCodecWarning = false;
										}
									}
								}
							}
							else if (codecId == 1 && this.mediaInfoAudio.getAudioWaveFormatEx() == null)
							{
								// AC-3 needs more than 8 bytes; the frame is decoded from offset 1
								// to the end of the data array.
								if (packetSize > 8)
								{
									int audioDataStart = 1;
									int audioDataLen = packetData.length-audioDataStart;
									
									AC3Frame ac3Frame = AC3Utils.decodeAC3Frame(packetData, audioDataStart, audioDataLen);
									if (ac3Frame != null)
									{
										boolean isEAC3 = ac3Frame.isEAC3();
										
										byte[] ac3boxData = AC3Utils.ac3FrameToBox(ac3Frame);
										if (ac3boxData != null)
										{
											byte[] audioFormatSpecificConfig = AC3Utils.ac3FrameToSmoothPrivateData(ac3Frame, ac3boxData);
										
											if (audioFormatSpecificConfig != null)
											{
												this.mediaInfoAudio.setAudioWaveFormatEx(audioFormatSpecificConfig);
												this.mediaInfoAudio.setAudioSamplingRate(ac3Frame.getSampleRate());
												this.mediaInfoAudio.setAudioChannels(ac3Frame.getChannels());
												this.mediaInfoAudio.setAudioBitsPerSample(16);
												// Packet size here is the whole frame length, unlike
												// the channels-times-2 used for AAC and MP3.
												this.mediaInfoAudio.setAudioPacketSize(audioDataLen);	
												this.mediaInfoAudio.setAudioFourCC(isEAC3 ? Base64.subSequence(910/144, "") : JSON.replace("", -44-(-33)));
												this.mediaInfoAudio.setAudioTag(JSON.replace("", (20+5)*47));
												this.audioSamplesPerFrame = ac3Frame.getSamplesPerFrame();
											}
										}
									}									
								}
							}
							
							// From here on the packet is handled as an audio frame; nothing below
							// runs until a codec config or first frame has set WaveFormatEx.
							if (this.mediaInfoAudio.getAudioWaveFormatEx() != null)
							{
								// Smoothing needs a positive sample rate and samples per frame;
								// otherwise the timecode stays absTimecode times 10000.
								if (this.mediaInfoAudio.getAudioSamplingRate() > 0 && this.audioSamplesPerFrame > 0)
								{
									// The first frame, or a rate change, starts the sample clock
									// at the packet time. For example, 1000 ms at 44100 Hz gives
									// 44100 samples, and this frame keeps its plain timecode.
									if (this.lastAudioAdjSampleRate == -1 || this.lastAudioAdjSampleRate != this.mediaInfoAudio.getAudioSamplingRate())
									{
										this.lastAudioAdjSampleRate = this.mediaInfoAudio.getAudioSamplingRate();
										this.lastAudioAdjSampleRateObj = new BigInteger(this.lastAudioAdjSampleRate+"");
										
										this.lastAudioAdjTimecode = (long)Math.round(absTimecode * lastAudioAdjSampleRate / 1000.0 );
									}
									else
									{
										// derive the timecode from the running sample count while it stays within 1ms of the packet timecode
										long lastAudioAdjTimecodeNext = this.lastAudioAdjTimecode + this.audioSamplesPerFrame;
										// Example at 44100 Hz with 1024 samples per frame: 44100 +
										// 1024 = 45124 samples maps to round(1023.2) = 1023 ms, so
										// a packet at 1023 ms has drift 0.
										long nextTimecode = (long)Math.round(lastAudioAdjTimecodeNext * 1000.0 / this.lastAudioAdjSampleRate);
										
										int timecodeDrift = (int)Math.abs(nextTimecode-absTimecode);
	
										if (debugAudioAdjTimecodes)
											System.out.println(JSON.replace("", 3+122) + timecodeDrift + JSON.replace("", 59+94) + nextTimecode + "" + absTimecode + "" + this.lastAudioAdjSampleRate);
										
										// Within 1 ms the frame takes the sample-exact time, for
										// example 45124 * 10000000 / 44100 = 10232199 instead of
										// 10230000. With larger drift, the clock is resynced to
										// the packet and the plain timecode is kept.
										if (timecodeDrift <= 1)
										{
											// large sample counts go through BigInteger to avoid overflow
											if (lastAudioAdjTimecodeNext >= 922337203685L)
											{
												BigInteger lastAudioAdjTimecodeObj = new BigInteger(lastAudioAdjTimecodeNext+"");
												BigInteger adjLastAudioAdjTimecodeObj = lastAudioAdjTimecodeObj.multiply(audioAdjFactor);
												timecode = adjLastAudioAdjTimecodeObj.divide(this.lastAudioAdjSampleRateObj).longValue();
											}
											else
												timecode = (lastAudioAdjTimecodeNext * 10000000L) / this.lastAudioAdjSampleRate;
											
											
											// The sample clock advances only when the sample-exact
											// time was used.
											this.lastAudioAdjTimecode = lastAudioAdjTimecodeNext;
										}
										else
										{
											// The clock is resynced to the packet time, and this
											// frame keeps its plain timecode.
											this.lastAudioAdjTimecode = (long)Math.round(absTimecode * this.lastAudioAdjSampleRate / 1000.0 );
											if (debugAudioAdjTimecodes)
												System.out.println(Base64.subSequence(37*57, "")+this.lastAudioAdjTimecode);
										}
									}
								}

								// Cutting is checked before the frame is added, so the current
								// frame opens the next fragment.
								if (pendingAudioFragment != null)
								{									
									boolean writeFragment = false;
									
									// With video present and alignment on, audio is cut once video
									// has hit a key frame since the last audio cut, or once
									// accumulated audio duration exceeds the maximum (ms times
									// 10000). Otherwise it is cut when the timecode falls before
									// the fragment start or runs past the target; a 2000 ms
									// target, for example, cuts after 20000000 units.
									if (videoExists && smoothStreamingPacketizer.alignAudioWithVideo)
									{
										if (pendingAudioFragment.startTime >= 0 && pendingAudioFragment.frames.size() > 0 && (videoHitKeyFrame || pendingAudioFragment.durationAccum > smoothStreamingPacketizer.smoothFragmentMaximumAudioDuration*10000))
											writeFragment = true;
									}
									else
									{
										if (pendingAudioFragment.startTime >= 0 && (timecode < pendingAudioFragment.startTime || (timecode - pendingAudioFragment.startTime) > smoothStreamingPacketizer.smoothFragmentTargetAudioDuration*10000))
											writeFragment = true;
									}

									if (writeFragment)
									{
										// Clearing this makes the next aligned cut wait for
										// another video key frame.
										videoHitKeyFrame = false;
										// Duration runs to the current frame's timecode, and a
										// negative span is rebuilt from the frames.
										pendingAudioFragment.duration = (timecode - pendingAudioFragment.startTime);
										if (pendingAudioFragment.duration < 0)
											pendingAudioFragment.duration = this.recalculateDuration(pendingAudioFragment, timecode);
										
										// Queued so its header can be built once enough later
										// fragments exist.
										pendingAudioFragments.add(pendingAudioFragment);
										
										smoothStreamingPacketizer.endFragmentAudio(pendingAudioFragment.startTime, timecode);
	
										// Headers returned here belong to the oldest queued
										// fragments, not necessarily the one just closed.
										Map<Long, SmoothStreamingFragmentHeader> headers = buildAudioFragmentHeaders(pendingAudioFragments);
										for(Long startTime : headers.keySet())
										{
											SmoothStreamingFragmentHeader header = headers.get(startTime);
											smoothStreamingPacketizer.setFragmentAudioHeader(startTime, header, mediaInfoAudio);
										}
										headers.clear();
										
										pendingAudioFragment = null;
									}
								}

								if (pendingAudioFragment == null)
								{
									pendingAudioFragment = new SmoothStreamingPendingFragment();
									// A fresh fragment starts at -1, so it takes this frame's
									// timecode.
									if (pendingAudioFragment.startTime == -1L)
										pendingAudioFragment.startTime = timecode;
									
									smoothStreamingPacketizer.startFragmentAudio(pendingAudioFragment.startTime);
									
									// PlayReady sample data is collected per fragment only when
									// the packetizer has an audio encryptor.
									if (smoothStreamingPacketizer.playReadyEncryptorAudio != null)
										pendingAudioFragment.playReadySampleData = new PlayReadySampleData();
								}

								// A frame earlier than the last accepted one is not written; the
								// counter tracks how many such drops happen in a row.
								if (this.lastAdjAudioTimecode >= 0 && timecode < this.lastAdjAudioTimecode)
								{
									if (lastAdjAudioTimecodeWarning)
									{
										WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(Base64.subSequence(-27-29,"")+smoothStreamingPacketizer.getContextStr()+Base64.subSequence(57 - -27,"")+timecode+""+this.lastAdjAudioTimecode);
										lastAdjAudioTimecodeWarning = false;
									}
									lastAdjAudioTimecodeBackwardsCount++;

								}
								else
								{
									// Duration is accumulated for the alignment cap, so the first
									// frame after a reset adds nothing.
									if (lastAdjAudioTimecode >= 0)
									{
										long duration = timecode-lastAdjAudioTimecode;
										// A zero or negative gap falls back to sample rate over
										// samples per frame (1024 if unknown), for example 44100 /
										// 1024 = 43 with integer division.
										if (duration <= 0)
										{
											int sampleRate = 48000;
											if (mediaInfoAudio != null)
												sampleRate = mediaInfoAudio.getAudioSamplingRate();
											
											duration = sampleRate/(this.audioSamplesPerFrame > 0 ? this.audioSamplesPerFrame : 1024);
										}
										pendingAudioFragment.durationAccum += duration;
									}
									lastAdjAudioTimecode = timecode;
									lastAdjAudioTimecodeBackwardsCount = 0;

									// FLV audio tag header, plus the AAC packet type byte
									int headerLen = codecId == 10 ? 2 : 1;
									
									SmoothStreamingMediaPacket targetPacket = new SmoothStreamingMediaPacket();
									targetPacket.setType(8);
									targetPacket.setTimecode(timecode);
									// The payload is everything after the header bytes. With an
									// encryptor, the encrypted fragments replace it, and their
									// result is recorded for the PlayReady box.
									if (smoothStreamingPacketizer.playReadyEncryptorAudio != null)
									{
										PlayReadyEncryptionResult encryptionResult = PlayReadyUtils.encryptAudio(smoothStreamingPacketizer.playReadyEncryptorAudio, packetData, headerLen, packetSize-headerLen);
										if (encryptionResult != null)
										{
											targetPacket.setFragmentList(encryptionResult.getFragments());
											pendingAudioFragment.playReadySampleData.add(encryptionResult);
										}
									}
									else
										targetPacket.getFragmentList().addPacketFragment(new PacketFragment(packetData, headerLen, packetSize-headerLen));
									
									// The frame goes to the packetizer at once under its
									// fragment's start time, and is also kept here for duration
									// and header building.
									smoothStreamingPacketizer.addFragmentAudioMediaPacket(pendingAudioFragment.startTime, targetPacket);
									
									pendingAudioFragment.frames.add(targetPacket);
									pendingAudioFragment.size += targetPacket.getSize();
								}
							}
						}
					}
				}
			}
			else if (packetType == 9)
			{
				// Video needs at least the 5-byte FLV video tag header before any payload.
				if (packetSize >= 5)
				{
					byte[] packetData = packet.getData();

					int videoHeaderLen = 5;
					int videoDataLen = packetSize-videoHeaderLen;
					int firstByte = (int)packetData[0]&0xff;
					int secondByte = (int)packetData[1]&0xff;
	
					int codecId = FLVUtils.getVideoCodec(firstByte);
	
					// Only codec 7, handled with the H.264 utilities, is processed.
					if (codecId == 7)
					{
						// A second byte of 0 is a sequence header and 1 is a frame; other values
						// are ignored.
						if (codecId == 7 && secondByte != 1)
						{
							if (secondByte == 0)
							{
								this.h264CodecConfigPart = H264Utils.breakApartAVCC(packetData, videoHeaderLen, videoDataLen);
								
								this.h264CodecConfigInfo = H264Utils.decodeAVCC(packetData, videoHeaderLen);	

								if (h264CodecConfigPart != null)
								{
									byte[] privateData = H264Utils.configPartsToSmoothPrivateData(h264CodecConfigPart);
									this.mediaInfoVideo.setVideoCodecPrivateData(privateData);
								}
								// Dimensions and the FourCC are refreshed on every sequence
								// header.
								this.mediaInfoVideo.setVideoWidth(h264CodecConfigInfo.width);
								this.mediaInfoVideo.setVideoHeight(h264CodecConfigInfo.height);
								this.mediaInfoVideo.setDisplayWidth(h264CodecConfigInfo.displayWidth);
								this.mediaInfoVideo.setDisplayHeight(h264CodecConfigInfo.displayHeight);
								this.mediaInfoVideo.setVideoFourCC(JSON.replace("", 39*55));
							}
						}
						else
						{
							int videoFrameType = FLVUtils.getFrameType(firstByte);
							int videoTimecodeOffset = 0;

							// Marks the stream as having video, which switches audio to aligned
							// cutting when alignment is enabled.
							videoExists = true;

							// The composition offset arrives in ms and is scaled to 100-nanosecond
							// units.
							if (codecId == 7 && packetSize >= 5)
								videoTimecodeOffset = FLVUtils.getVideoTimecodeOffset(packetData)*10000;
							
							// Until the first key frame, non-key frames are skipped entirely, with
							// no timecode tracking.
							if (!waitingForKeyFrame || videoFrameType == 1)
							{
								if (videoFrameType == 1)
									videoHitKeyFrame = true;
								
								waitingForKeyFrame = false;
								
								// Without a sequence header so far, the stream's stored config
								// packet for this time is used.
								if (this.h264CodecConfigPart == null)
								{
									AMFPacket videoCodecHeaderPacket = stream.getVideoCodecConfigPacket(absTimecode);
									if (videoCodecHeaderPacket != null)
										this.h264CodecConfigPart = H264Utils.breakApartAVCC(videoCodecHeaderPacket.getData(), 5, videoCodecHeaderPacket.getSize()-5);
								}
								
								// No video is written while config parts are missing.
								if (h264CodecConfigPart != null)
								{
									
									if (pendingVideoFragment != null)
									{
										// Video is cut only at a key frame, and only when the
										// fragment already holds frames.
										boolean writeFragment = videoFrameType == 1 && pendingVideoFragment.frames.size() > 0;
										
										if (writeFragment)
										{
											// With a minimum set, a key frame that would close a
											// shorter fragment is skipped up to three times in a
											// row, and the fourth such key frame cuts anyway. For
											// example, with a 1000 ms minimum and key frames every
											// 200 ms, counts 1 to 3 skip and the cut happens at
											// 800 ms.
											if (smoothStreamingPacketizer.smoothMinimumVideoFragmentDuration > 0)
											{
												// hold off a short fragment, but break after a few skipped key frames
												long pendingVideoFragmentDuration = timecode - pendingVideoFragment.startTime; 
												if (pendingVideoFragmentDuration > 0 && pendingVideoFragmentDuration < smoothStreamingPacketizer.smoothMinimumVideoFragmentDuration*10000)
												{
													videoMinDurationSkipBreakCount++;
													if (videoMinDurationSkipBreakCount < 4)
														writeFragment = false;
												}
											}
										}
										
										if (writeFragment)
										{
											// A negative span, from a timecode jump back, is
											// rebuilt from frame gaps.
											pendingVideoFragment.duration = (timecode - pendingVideoFragment.startTime);
											if (pendingVideoFragment.duration < 0)
												pendingVideoFragment.duration = this.recalculateDuration(pendingVideoFragment, timecode);
											
											pendingVideoFragments.add(pendingVideoFragment);
											
											smoothStreamingPacketizer.endFragmentVideo(pendingVideoFragment.startTime, timecode);
											
											videoMinDurationSkipBreakCount = 0;
											
											// The first three durations are logged once, when the
											// index reaches 3; later fragments keep filling the
											// ring but are never logged.
											fragmentDurations[fragmentDurationIndex%fragmentDurations.length] = pendingVideoFragment.duration;
											fragmentDurationIndex++;
											if (fragmentDurationIndex == fragmentDurations.length)
											{
												String fragmentDurationStr = "";
												boolean allNormal = true;
												for(int i=0; i<fragmentDurations.length; i++)
												{
													if (i > 0)
														fragmentDurationStr += "";
													// Converts 100-ns units to seconds with one decimal,
													// dividing as integers first: 20020000 gives 20,
													// then 2.0. Any value at or above 4.1 turns the log
													// into a warning.
													double normalizedFragmentDuration = fragmentDurations[i]/1000000L/10.0;
													if (normalizedFragmentDuration >= 4.1)
														allNormal = false;
													fragmentDurationStr += normalizedFragmentDuration+"";
												}

												if (allNormal)
													WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(JSON.replace("", 887/243)+smoothStreamingPacketizer.getContextStr()+JSON.replace("", 53*37)+fragmentDurationStr+"");
												else
													WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(JSON.replace("", -11-2)+smoothStreamingPacketizer.getContextStr()+JSON.replace("", 51*29)+fragmentDurationStr+"");
											}
											
											Map<Long, SmoothStreamingFragmentHeader> headers = this.buildVideoFragmentHeaders(pendingVideoFragments);
											for(Long startTime : headers.keySet())
											{
												SmoothStreamingFragmentHeader header = headers.get(startTime);
												smoothStreamingPacketizer.setFragmentVideoHeader(startTime, header, mediaInfoVideo);
											}
											headers.clear();

											pendingVideoFragment = null;
										}
									}
									
									// A new fragment opens at this frame, so the key frame that
									// cut the previous one starts the next.
									if (pendingVideoFragment == null)
									{
										pendingVideoFragment = new SmoothStreamingPendingFragment();
										if (pendingVideoFragment.startTime == -1L)
											pendingVideoFragment.startTime = timecode;
										
										// Passed timecode, which equals the fresh fragment's start
										// time set just above.
										smoothStreamingPacketizer.startFragmentVideo(timecode);
										
										if (smoothStreamingPacketizer.playReadyEncryptorVideo != null)
											pendingVideoFragment.playReadySampleData = new PlayReadySampleData();
									}
	
									// Backwards video frames are dropped and counted, just as on
									// the audio path.
									if (this.lastAdjVideoTimecode >= 0 && timecode < this.lastAdjVideoTimecode)
									{
										if (lastAdjVideoTimecodeWarning)
										{
											WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(JSON.replace("", 73-54)+smoothStreamingPacketizer.getContextStr()+Base64.subSequence(47*17,"")+timecode+""+this.lastAdjVideoTimecode);
											lastAdjVideoTimecodeWarning = false;
										}
										lastAdjVideoTimecodeBackwardsCount++;
									}
									else
									{
										lastAdjVideoTimecode = timecode;
										lastAdjVideoTimecodeBackwardsCount = 0;
										
										// These may be replaced below when the NAL length prefixes
										// are rewritten.
										byte[] videoData = packetData;
										int videoPos = videoHeaderLen;
										int videoLen = videoDataLen;
										int videoCTS = videoTimecodeOffset;
										
										// rewrite NAL unit length prefixes to 4 bytes
										int nalUnitLenSize = 4;
										// Without decoded config info, prefixes are taken as
										// already 4 bytes.
										if (this.h264CodecConfigInfo != null)
											nalUnitLenSize = this.h264CodecConfigInfo.getNALUnitLen();
									
										if (nalUnitLenSize != 4)
										{
											// A null result keeps the original data and offsets.
											byte[] fixedNalUnitDataPacket = H264Utils.fixNALUnitSizeLen(packetData, videoHeaderLen, videoDataLen, nalUnitLenSize, 4);
											if (fixedNalUnitDataPacket != null)
											{
												videoData = fixedNalUnitDataPacket;
												videoPos = 0;
												videoLen = videoData.length;
											}
										}

										PacketFragmentList fragmentList = null;
										// Version 2 and above stores the sample as is, or
										// PlayReady-encrypted with smoothPlayReadyH264ClearSize
										// passed as the clear size. Older versions get the frame
										// split into delimited NAL units using the config parts
										// and frame type.
										if (smoothStreamingPacketizer.smoothStreamingMediaMajorVersion >= 2)
										{
											if (smoothStreamingPacketizer.playReadyEncryptorVideo != null)
											{
												PlayReadyEncryptionResult encryptionResult = PlayReadyUtils.encryptVideo(smoothStreamingPacketizer.playReadyEncryptorVideo, videoData, videoPos, videoLen, smoothStreamingPacketizer.smoothPlayReadyH264ClearSize);
												if (encryptionResult != null)
												{
													fragmentList = encryptionResult.getFragments();
													pendingVideoFragment.playReadySampleData.add(encryptionResult);
												}
											}
											else
											{
												fragmentList = new PacketFragmentList();
												fragmentList.addPacketFragment(new PacketFragment(videoData, videoPos, videoLen));
											}
										}
										else
											fragmentList = H264Utils.breakH264PacketIntoDelimitedNALUnits(videoData, videoPos, videoLen, videoFrameType, this.h264CodecConfigPart);
										
										// A null list, from encryption or splitting returning
										// nothing, means the frame is not written.
										if (fragmentList != null)
										{
											SmoothStreamingMediaPacket targetPacket = new SmoothStreamingMediaPacket();
											targetPacket.setType(9);
											targetPacket.getFragmentList().addPacketFragments(fragmentList);
											targetPacket.setTimecode(timecode);
											// CTTS carries the composition offset in the same
											// 100-ns units as the timecode.
											targetPacket.setCTTS(videoCTS);
											targetPacket.setFrameType(videoFrameType);
										
											smoothStreamingPacketizer.addFragmentVideoMediaPacket(pendingVideoFragment.startTime, targetPacket);
											
											pendingVideoFragment.frames.add(targetPacket);
											pendingVideoFragment.size += fragmentList.size();
										}
									}
								}
							}
						}
					}					
				}
			}
			else if (packetType == 18 || packetType == 15)
			{
				// Data packets go to the data handler only when data events are enabled and a
				// handler is set.
				if (smoothStreamingPacketizer.enableDataEvents)
				{
					IHTTPStreamerSmoothLivePacketizerDataHandler dataHandler = smoothStreamingPacketizer.getDataHandler();
					if (dataHandler != null)
						dataHandler.onFillChunkDataPacket(packet);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).error(JSON.replace("", 19 - -46), e);
		}
		
		// Checked after every packet, including failed ones. More than 10 consecutive backwards
		// frames on either track clears timecode tracking via resetStream, so the next frame
		// becomes a new baseline.
		if (lastAdjAudioTimecodeBackwardsCount > 10 || lastAdjVideoTimecodeBackwardsCount > 10)
		{
	    WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(Base64.subSequence(53*61, "")+smoothStreamingPacketizer.getContextStr()+Base64.subSequence(57*63, "")+lastAdjAudioTimecodeBackwardsCount+""+lastAdjVideoTimecodeBackwardsCount+JSON.replace("", 637/99));
			lastAdjAudioTimecodeBackwardsCount = 0;
			lastAdjVideoTimecodeBackwardsCount = 0;
			resetStream(stream);
		}
	}

	/**
	 * Bits per second over all listed fragments: bytes times 8 times 10000000 units per second,
	 * divided by total duration. For example, 250000 bytes over 20000000 units (2 s) gives
	 * 1000000. A total duration of zero returns 0.
	 */
	private final int calculateBitrate(List<SmoothStreamingPendingFragment> pendingFragments)
	{
		int ret = 0;
		long durationAccum = 0;
		long sizeAccum = 0;
		for(SmoothStreamingPendingFragment fragment : pendingFragments)
		{
			durationAccum += fragment.duration;
			sizeAccum += fragment.size;
		}
		
		if (durationAccum > 0)
			ret = (int)(sizeAccum * 8L * 10000000L / durationAccum);
		
		return ret;
	}
	
	/**
	 * Removes fragments from the front while more than readAheadSize remain. With readAheadSize 2,
	 * a header is built for the oldest of 3 queued fragments, and the 2 left supply its read-ahead
	 * entries. Returns headers keyed by fragment start time; a fragment whose build throws is
	 * logged and is already gone from the list.
	 */
	private final Map<Long, SmoothStreamingFragmentHeader> buildVideoFragmentHeaders(List<SmoothStreamingPendingFragment> pendingFragments)
	{
		Map<Long, SmoothStreamingFragmentHeader> headers = new HashMap<Long, SmoothStreamingFragmentHeader>();
		
		while(pendingFragments.size() > this.smoothStreamingPacketizer.readAheadSize)
		{
			// Bitrate is estimated once, from the first batch of queued fragments, and kept after
			// that.
			if (mediaInfoVideo.getVideoBitrate() <= 0)
			{
				int videoBitrate = calculateBitrate(pendingFragments);
				if (videoBitrate > 0)
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(Base64.subSequence(1-27,"")+smoothStreamingPacketizer.getContextStr()+Base64.subSequence(10 - -56, "")+videoBitrate);			
					mediaInfoVideo.setVideoBitrate(videoBitrate);
				}
			}
			SmoothStreamingPendingFragment pendingFragment = null;
			try
			{
				pendingFragment = pendingFragments.remove(0);
				
				// The next fragment's start time ends this fragment's last frame.
				SmoothStreamingPendingFragment nextPendingFragment = pendingFragments.get(0);
		
				MP4FragmentWriterContext context = new MP4FragmentWriterContext();
	
				MP4FragmentWriterMedia media = new MP4FragmentWriterMedia();
				media.packets 		 = pendingFragment.frames;
				media.lastTimecode = nextPendingFragment.startTime;
				media.timescaleAdjust = 1;
				media.playReadySampleData = pendingFragment.playReadySampleData;
				// Sample data is flushed before the header is sized and written.
				if (media.playReadySampleData != null)
					media.playReadySampleData.flush();
	
				media.startTimecode = pendingFragment.startTime;
				media.duration = pendingFragment.duration;
	
				media.readAheadDurations	  = new long[this.smoothStreamingPacketizer.readAheadSize];
				media.readAheadStartTimes	= new long[this.smoothStreamingPacketizer.readAheadSize];
	
				// Read-ahead entries are the fragments still queued, and their start times are
				// also reported to the packetizer.
				for(int i=0; i<this.smoothStreamingPacketizer.readAheadSize; i++)
				{
					media.readAheadStartTimes[i] = pendingFragments.get(i).startTime;
					media.readAheadDurations[i]  = pendingFragments.get(i).duration;
					
					this.smoothStreamingPacketizer.addReadAheadTimecodeVideo(pendingFragments.get(i).startTime);
				}
				
				// Sizes come first so the array fits exactly; mdatSize covers the frame bytes
				// already handed to the packetizer.
				int headerSize = MP4FragmentWriter.getFragmentSize(media, false);
				int mdatSize = MP4FragmentWriter.getMediaSize(media);
	
				byte[] headerData = new byte[headerSize];
				int curPos = 0;
				// Each writer returns the next write position, so the nesting fixes the box order:
				// moof start, mfhd, traf start, tfhd, trun, then sdtp.
				curPos = MP4FragmentWriter.writeAtomSDTP(headerData, MP4FragmentWriter.writeAtomTRUN(headerData, MP4FragmentWriter.writeAtomTFHD(headerData, MP4FragmentWriter.writeStartTRAF(headerData, MP4FragmentWriter.writeAtomMFHD(headerData, MP4FragmentWriter.writeStartMOOF(headerData, 0, context), context, media), context), context, media), context, media), context, media);
				if (media.playReadySampleData != null)
					curPos = MP4FragmentWriter.writeAtomPlayReadyTrackUUID(headerData, curPos, context, media);
				// Next come a uuid box, the traf and moof closes, and the mdat header sized for
				// mdatSize; the header array holds no sample bytes.
				MP4FragmentWriter.writeStopMDAT(headerData, MP4FragmentWriter.writeStartMDAT(headerData, MP4FragmentWriter.writeStopMOOF(headerData, MP4FragmentWriter.writeStopTRAF(headerData, MP4FragmentWriter.writeAtomUUID(headerData, curPos, context, media), context), context), context), context, mdatSize);
	
				SmoothStreamingFragmentHeader header = new SmoothStreamingFragmentHeader();
				header.setHeaderData(new PacketFragment(headerData, 0, headerSize));
				
				// Keyed by start time, the same key the frames were added under.
				headers.put(new Long(pendingFragment.startTime), header);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).error(JSON.replace("", 48 - 34), e);
			}
		}
	
		return headers;
	}
	
	/**
	 * Same steps as the video version, over the audio queue, with the audio bitrate and audio
	 * read-ahead reporting.
	 */
	private final Map<Long, SmoothStreamingFragmentHeader> buildAudioFragmentHeaders(List<SmoothStreamingPendingFragment> pendingFragments)
	{
		Map<Long, SmoothStreamingFragmentHeader> headers = new HashMap<Long, SmoothStreamingFragmentHeader>();
		
		while(pendingFragments.size() > this.smoothStreamingPacketizer.readAheadSize)
		{
			if (mediaInfoAudio.getAudioBitrate() <= 0)
			{
				int audioBitrate = calculateBitrate(pendingFragments);
				if (audioBitrate > 0)
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(Base64.subSequence(13+96,"")+smoothStreamingPacketizer.getContextStr()+Base64.subSequence(644 / 106, "")+audioBitrate);			
					mediaInfoAudio.setAudioBitrate(audioBitrate);
				}
			}
			
			SmoothStreamingPendingFragment pendingFragment = null;
			try
			{
				pendingFragment = pendingFragments.remove(0);
				
				SmoothStreamingPendingFragment nextPendingFragment = pendingFragments.get(0);
		
				MP4FragmentWriterContext context = new MP4FragmentWriterContext();
	
				MP4FragmentWriterMedia media = new MP4FragmentWriterMedia();
				media.packets 		 = pendingFragment.frames;
				media.lastTimecode = nextPendingFragment.startTime;
				media.timescaleAdjust = 1;
				media.playReadySampleData = pendingFragment.playReadySampleData;
				if (media.playReadySampleData != null)
					media.playReadySampleData.flush();
	
				media.startTimecode = pendingFragment.startTime;
				media.duration = pendingFragment.duration;
	
				media.readAheadDurations	  = new long[this.smoothStreamingPacketizer.readAheadSize];
				media.readAheadStartTimes	= new long[this.smoothStreamingPacketizer.readAheadSize];
	
				for(int i=0; i<this.smoothStreamingPacketizer.readAheadSize; i++)
				{
					media.readAheadStartTimes[i] = pendingFragments.get(i).startTime;
					media.readAheadDurations[i]  = pendingFragments.get(i).duration;
					
					this.smoothStreamingPacketizer.addReadAheadTimecodeAudio(pendingFragments.get(i).startTime);
				}
				
				int headerSize = MP4FragmentWriter.getFragmentSize(media, false);
				int mdatSize = MP4FragmentWriter.getMediaSize(media);
	
				byte[] headerData = new byte[headerSize];
				int curPos = 0;
				curPos = MP4FragmentWriter.writeAtomSDTP(headerData, MP4FragmentWriter.writeAtomTRUN(headerData, MP4FragmentWriter.writeAtomTFHD(headerData, MP4FragmentWriter.writeStartTRAF(headerData, MP4FragmentWriter.writeAtomMFHD(headerData, MP4FragmentWriter.writeStartMOOF(headerData, 0, context), context, media), context), context, media), context, media), context, media);
				if (media.playReadySampleData != null)
					curPos = MP4FragmentWriter.writeAtomPlayReadyTrackUUID(headerData, curPos, context, media);
				MP4FragmentWriter.writeStopMDAT(headerData, MP4FragmentWriter.writeStartMDAT(headerData, MP4FragmentWriter.writeStopMOOF(headerData, MP4FragmentWriter.writeStopTRAF(headerData, MP4FragmentWriter.writeAtomUUID(headerData, curPos, context, media), context), context), context), context, mdatSize);
	
				SmoothStreamingFragmentHeader header = new SmoothStreamingFragmentHeader();
				header.setHeaderData(new PacketFragment(headerData, 0, headerSize));
				
				headers.put(new Long(pendingFragment.startTime), header);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).error(JSON.replace("", 505 / 94), e);
			}
		}
		
		return headers;
	}

	/**
	 * Builds text-track fragments for queued data payloads once more than readAheadSize are
	 * queued. Each header array also carries the payload right after the mdat header, so no
	 * separate media bytes are involved.
	 */
	private final Map<Long, SmoothStreamingFragmentHeader> buildDataFragmentHeaders(List<SmoothStreamingPendingDataFragment> pendingFragments)
	{
		SmoothStreamingPendingDataFragment pendingFragment = null;

		Map<Long, SmoothStreamingFragmentHeader> headers = new HashMap<Long, SmoothStreamingFragmentHeader>();
		
		while(pendingFragments.size() > this.smoothStreamingPacketizer.readAheadSize)
		{
			try
			{
				pendingFragment = pendingFragments.remove(0);
				
				String dataPayload = pendingFragment.dataPayload;
				// A null payload becomes empty, giving an mdat with no data.
				if (dataPayload == null)
					dataPayload = "";
				
				long startTimecode = pendingFragment.startTime;
				long duration = pendingFragment.duration;
				
				MP4FragmentWriterContext context = new MP4FragmentWriterContext();
	
				MP4FragmentWriterMedia media = new MP4FragmentWriterMedia();
				media.timescaleAdjust = 1;

				media.startTimecode = startTimecode;
				media.duration = duration;
	
				media.readAheadDurations	  = new long[this.smoothStreamingPacketizer.readAheadSize];
				media.readAheadStartTimes	= new long[this.smoothStreamingPacketizer.readAheadSize];
	
				// Read-ahead entries come from the remaining queue, but are not reported to the
				// packetizer here.
				for(int i=0; i<this.smoothStreamingPacketizer.readAheadSize; i++)
				{
					media.readAheadStartTimes[i] = pendingFragments.get(i).startTime;
					media.readAheadDurations[i]  = pendingFragments.get(i).duration;
				}
			
				// The string length serves as the byte count for both the array size and the copy.
				int dataPayloadLen = dataPayload.length();
				
				int headerSize = MP4TextTrackFragmentWriter.getFragmentSize(media);
				byte[] headerData = new byte[headerSize+dataPayloadLen];
				int curPos = 0;

				// Box order is moof start, mfhd, traf start, tfhd, trun, sdtp, uuid, the traf and
				// moof closes, then mdat start; curPos then points at the payload.
				curPos = MP4TextTrackFragmentWriter.writeStartMDAT(headerData, MP4TextTrackFragmentWriter.writeStopMOOF(headerData, MP4TextTrackFragmentWriter.writeStopTRAF(headerData, MP4TextTrackFragmentWriter.writeAtomUUID(headerData, MP4TextTrackFragmentWriter.writeAtomSDTP(headerData, MP4TextTrackFragmentWriter.writeAtomTRUN(headerData, MP4TextTrackFragmentWriter.writeAtomTFHD(headerData, MP4TextTrackFragmentWriter.writeStartTRAF(headerData, MP4TextTrackFragmentWriter.writeAtomMFHD(headerData, MP4TextTrackFragmentWriter.writeStartMOOF(headerData, 0, context), context, media), context), context, media), context, media), context, media), context, media), context), context), context);
				MP4TextTrackFragmentWriter.writeStopMDAT(headerData, curPos, context, dataPayloadLen);
				// payload goes right after the mdat header
				System.arraycopy(dataPayload.getBytes(), 0, headerData, curPos, dataPayload.length());
				
				SmoothStreamingFragmentHeader header = new SmoothStreamingFragmentHeader();
				header.setHeaderData(new PacketFragment(headerData, 0, headerSize+dataPayloadLen));
				
				headers.put(new Long(pendingFragment.startTime), header);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(DvrPacketHandler.class).error(JSON.replace("", 114 - 21), e);
			}
		}
	
		return headers;
	}

	/**
	 * Asks the data-track handler for the payload at a millisecond time, and queues a data
	 * fragment spanning dataEventFrequency ms from that time, both scaled by 10000. It then hands
	 * any headers now ready to the packetizer, and does nothing without a handler.
	 */
	public void performDataTrackCallbacks(long live_packetizer_smooth_time)
	{
		IHTTPStreamerSmoothLivePacketizerDataTrackHandler dataTrackHandler = smoothStreamingPacketizer.getDataTrackHandler();
		if (dataTrackHandler == null)
			return;
		
		String dataPayload = dataTrackHandler.getTrackData(live_packetizer_smooth_time);
		
		long startTime = live_packetizer_smooth_time * 10000L;
		long duration = smoothStreamingPacketizer.dataEventFrequency * 10000;
		
		SmoothStreamingPendingDataFragment pendingFragment = new SmoothStreamingPendingDataFragment();
		pendingFragment.startTime = startTime;
		pendingFragment.duration = duration;
		pendingFragment.dataPayload = dataPayload;
		
		this.pendingDataFragments.add(pendingFragment);
		
		Map<Long, SmoothStreamingFragmentHeader> headers = this.buildDataFragmentHeaders(pendingDataFragments);
		for(Long thisstartTime : headers.keySet())
		{
			SmoothStreamingFragmentHeader header = headers.get(thisstartTime);
			// Every fragment published here is given the current duration, which matches each
			// queued fragment's own while dataEventFrequency stays the same.
			smoothStreamingPacketizer.addDataFragment(thisstartTime, duration, header);
		}
		
		headers.clear();
	}
}
