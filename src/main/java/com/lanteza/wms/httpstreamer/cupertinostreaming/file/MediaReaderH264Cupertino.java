/*
 * Turns an MP4/QuickTime H.264 file, read through the base class cursor and moov atom, into
 * segmented transport-stream output. indexFile must run first: it loads settings once, estimates
 * audio and video bitrates, and sets the duration. It also cuts the media into index items at
 * video key frames, with an optional key-frame-only list, or into fixed time slices when there are
 * no key frames. fillChunk later reads one item's samples into packets and hands them to a
 * packetizer that is built lazily with those settings. When captions are enabled, a timed-text
 * delegate picks a WebVTT or CEA-608 provider, and insertCaptions writes CEA-608 commands into the
 * SEI messages of H.264 video packets.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.TreeMapUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.CupertinoStreamingRendition;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoPacketHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoPacketizerVOD;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoTransportStreamUtils;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.ICupertinoEncryptor;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerFileInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264Chunk;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264HTTPBase;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264Packet;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264SEIMessage;
import com.lanteza.wms.media.h264.H264SEIMessages;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.mediareader.h264.atom.AVCCData;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.timedtext.cea608.CEA608Command;
import com.lanteza.wms.timedtext.cea608.CEA608SEIMessageUtils;
import com.lanteza.wms.timedtext.cea608.ClosedCaptionCEA608Utils;
import com.lanteza.wms.timedtext.cea608.ITimedTextProviderCEA608;
import com.lanteza.wms.timedtext.cea608.TimedTextCEA608;
import com.lanteza.wms.timedtext.cea608.TimedTextCEA608Set;
import com.lanteza.wms.timedtext.model.IVODTimedTextProvider;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.timedtext.vod.model.TimedTextMediaReaderContext;
import com.lanteza.wms.timedtext.vod.model.VODTimedTextDelegateFactory;
import com.lanteza.wms.timedtext.webvtt.ITimedTextProviderWebVTT;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class MediaReaderH264Cupertino extends MediaReaderH264HTTPBase implements IMediaReaderCupertino
{
	/**
	 * Class used for every logger lookup in this reader.
	 */
	private static final Class<MediaReaderH264Cupertino> loggerClass = MediaReaderH264Cupertino.class;
	/**
	 * Extra format argument logged with the delegate class name when the captions delegate cannot
	 * be created.
	 */
	private static final Object delegateWarnFormatArg = JSON.replace("", -6 - 6);
	public static final boolean DEFAULT_USEWEBVTTFORCAPTION = false;
	public static final boolean DEFAULT_PACKEKTIZEALLSTREAMSASTS = false;

	/**
	 * Milliseconds a segment may fall short of targetChunkDuration; with the defaults, a key frame
	 * 9500 ms or more after the segment start closes it.
	 */
	private int segmentDurationTolerance = 500;
	/**
	 * Target segment length in milliseconds; it also sets the slice length for files without key
	 * frames and is copied into each MediaReaderH264Chunk.
	 */
	private int targetChunkDuration = 10000;			// 10 sec
	/**
	 * Unlike the main segments, key-frame-only items are compared against this value without any
	 * tolerance.
	 */
	private int targetKeyFrameChunkDuration = 2000;		// 2 sec
	/**
	 * If the first key frame at or after playStart is this many milliseconds or more away from it,
	 * the segment starts at the previous key frame instead.
	 */
	private int playStartTolerance = 500;

	/**
	 * Number of audio frames grouped together; it is used in the audio bitrate overhead estimate
	 * and passed to the packetizer.
	 */
	private int audioGroupCount = 3;
	/**
	 * Created on the first fillChunk; settings changed after that point never reach it.
	 */
	private CupertinoPacketizerVOD packetizer = null;

	/**
	 * Stays true until loadProperties has run once, so properties are read only on the first
	 * indexFile call.
	 */
	private boolean pendingInit = true;

	private boolean defaultEnabledFlag = true;
	private boolean extraEnabledFlag = true;

	private boolean forceH264BaselineProfile = false;
	private boolean enableDataEvents = true;
	private boolean onChunkStartResetCounter = true;

	/**
	 * When true, audio-only output is packetized as TS too, and stream mode 1 is forced.
	 */
	private boolean packetizeAllStreamsAsTS = DEFAULT_PACKEKTIZEALLSTREAMSASTS;
	private boolean alwaysSendZeroPacketLen = false;

	private boolean addTSOffset = false;

	// captions
	protected String captionsDelegateClass = Base64.subSequence(584 / 125, "");
	/**
	 * Also the divisor when alignCaptionsToPackets works out how many frames the last caption
	 * needs.
	 */
	protected int captionMaxCommandsPerFrame = 31;  // Max command per SEI NAL unit
	/**
	 * Key of the first provider in the delegate's language map whose type matches the requested
	 * caption format; null until one is found.
	 */
	private String captionLanguageID = null;
	/**
	 * Only one of this and webVTTCaptionProvider is set, chosen by useWebVTTForCaptions.
	 */
	private ITimedTextProviderCEA608 cea608CaptionProvider = null;
	private String pendingCaptionLanguage = null;
	private ITimedTextProviderWebVTT webVTTCaptionProvider = null;
	/**
	 * When true, existing CEA-608 data is removed from every video SEI, even in chunks with no new
	 * captions.
	 */
	private boolean stripExistingCaptions = false;
	private boolean useWebVTTForCaptions = DEFAULT_USEWEBVTTFORCAPTION;

	/**
	 * Transport stream PIDs handed to the packetizer; loadProperties can override them from
	 * application properties.
	 */
	private int videoPID = 256;
	private int audioPID = 257;
	private int dataPID = 258;

	public MediaReaderH264Cupertino()
	{
	}

	@Override
	public void open(String mediaName, String mediaExtension)
	{
		// The cursor type is set before the base open runs.
		setCursorType(0);
		super.open(mediaName, mediaExtension);
	}

	/**
	 * Each setting is read from several keys in turn, and each read uses the current value as its
	 * default, so the last key present wins. If the application context is null, the defaults are
	 * kept and the method still never runs again.
	 */
	@SuppressWarnings("deprecation")
	private final void loadProperties(IHTTPStreamerCupertinoIndex index)
	{
		if (pendingInit)
		{
			IHTTPStreamerApplicationContext httpAppCtx = index.getApplicationContext();
			if (httpAppCtx != null)
			{
				if (httpAppCtx instanceof HTTPStreamerApplicationContextCupertinoStreamer)
				{
					// These two flags come only from a Cupertino streamer context; other context
					// types leave the defaults in place.
					enableDataEvents = ((HTTPStreamerApplicationContextCupertinoStreamer)httpAppCtx).isEnableDataEvents();
					onChunkStartResetCounter = ((HTTPStreamerApplicationContextCupertinoStreamer)httpAppCtx).isOnChunkStartResetCounter();
				}

				WMSProperties props = httpAppCtx.getProperties();
				WMSProperties httpProps = httpAppCtx.getAppInstance().getHTTPStreamerProperties();
				WMSProperties timedTextProps = httpAppCtx.getAppInstance().getTimedTextProperties();

				// segmentDurationTolerance tries four keys, alternating between application and
				// HTTP streamer properties, so a later key overrides an earlier one.
				segmentDurationTolerance = props.getPropertyInt(JSON.replace("", 13 + 45),segmentDurationTolerance);
				segmentDurationTolerance = httpProps.getPropertyInt(Base64.subSequence(-41 - 56, ""),segmentDurationTolerance);
				segmentDurationTolerance = props.getPropertyInt(JSON.replace("", -17 - -43),segmentDurationTolerance);
				segmentDurationTolerance = httpProps.getPropertyInt(JSON.replace("", 1395 / 249),segmentDurationTolerance);
				targetKeyFrameChunkDuration = props.getPropertyInt(Base64.subSequence(120 - 63, ""),targetKeyFrameChunkDuration);
				targetKeyFrameChunkDuration = httpProps.getPropertyInt(JSON.replace("", 52 - 19),targetKeyFrameChunkDuration);
				playStartTolerance = props.getPropertyInt(Base64.subSequence(35 * 49, ""), playStartTolerance);
				playStartTolerance = httpProps.getPropertyInt(JSON.replace("", 33 * 25),playStartTolerance);
				targetChunkDuration = props.getPropertyInt(JSON.replace("", 83 - 53),targetChunkDuration);
				targetChunkDuration = httpProps.getPropertyInt(JSON.replace("", 17 - -3), targetChunkDuration);
				targetChunkDuration = props.getPropertyInt(JSON.replace("", 33 - 27),targetChunkDuration);
				targetChunkDuration = httpProps.getPropertyInt(JSON.replace("", -56 - 21),targetChunkDuration);
				audioGroupCount = props.getPropertyInt(JSON.replace("", 109 - 49),audioGroupCount);
				audioGroupCount = httpProps.getPropertyInt(Base64.subSequence(-33 - -40, ""),audioGroupCount);
				audioGroupCount = props.getPropertyInt(Base64.subSequence(47 * 63, ""),audioGroupCount);
				audioGroupCount = httpProps.getPropertyInt(JSON.replace("", 13 * 49),audioGroupCount);
				forceH264BaselineProfile = props.getPropertyBoolean(JSON.replace("", 1252 / 233),forceH264BaselineProfile);
				forceH264BaselineProfile = props.getPropertyBoolean(JSON.replace("", 238 / 51),forceH264BaselineProfile);
				forceH264BaselineProfile = httpProps.getPropertyBoolean(Base64.subSequence(27 * 43, ""),forceH264BaselineProfile);
				forceH264BaselineProfile = httpProps.getPropertyBoolean(JSON.replace("", -12 - -8),forceH264BaselineProfile);
				// The debug flags and read-optimization settings are base-class fields that are
				// set here before any file reads.
				debugAACTimecodes = props.getPropertyBoolean(JSON.replace("", 55 - 53), debugAACTimecodes);
				debugAACTimecodes = httpProps.getPropertyBoolean(JSON.replace("", 31 + 28), debugAACTimecodes);
				debugMP3Timecodes = props.getPropertyBoolean(JSON.replace("", 15 * 45), debugMP3Timecodes);
				debugMP3Timecodes = httpProps.getPropertyBoolean(Base64.subSequence(94 - 57, ""), debugMP3Timecodes);
				optimizeFileReads = props.getPropertyBoolean(Base64.subSequence(18 - -27, ""), optimizeFileReads);
				optimizeFileReads = httpProps.getPropertyBoolean(JSON.replace("", 11 * 3), optimizeFileReads);
				optimizeFileReads = props.getPropertyBoolean(JSON.replace("", 118 + 18), optimizeFileReads);
				optimizeFileReads = httpProps.getPropertyBoolean(JSON.replace("", 55 * 43), optimizeFileReads);
				optimizeFileReadsBufferSize = props.getPropertyInt(Base64.subSequence(239 / 53, ""), optimizeFileReadsBufferSize);
				optimizeFileReadsBufferSize = httpProps.getPropertyInt(Base64.subSequence(6 + 22, ""), optimizeFileReadsBufferSize);
				packetizeAllStreamsAsTS = props.getPropertyBoolean(JSON.replace("", 100 + 3), packetizeAllStreamsAsTS);
				alwaysSendZeroPacketLen = props.getPropertyBoolean(Base64.subSequence(-50 - -6, ""), alwaysSendZeroPacketLen);

				// captions
				captionsEnabled = props.getPropertyBoolean(Base64.subSequence(291 / 74, ""),captionsEnabled);
				// Caption settings read the application properties first and the timed-text
				// properties after them, so the timed-text values take precedence for the same
				// setting.
				captionsEnabled = timedTextProps.getPropertyBoolean(Base64.subSequence(296 / 49, ""),captionsEnabled);
				captionsEnabled = props.getPropertyBoolean(Base64.subSequence(53 * 31, ""),captionsEnabled);
				captionsEnabled = timedTextProps.getPropertyBoolean(JSON.replace("", 43 * 27),captionsEnabled);
				captionsDelegateClass = props.getPropertyStr(Base64.subSequence(328 / 60, ""), captionsDelegateClass);
				captionsDelegateClass = timedTextProps.getPropertyStr(JSON.replace("", -44 - -50), captionsDelegateClass);
				stripExistingCaptions = props.getPropertyBoolean(JSON.replace("", 3 * 11), stripExistingCaptions);
				stripExistingCaptions = timedTextProps.getPropertyBoolean(JSON.replace("", 51 * 39), stripExistingCaptions);
				useWebVTTForCaptions = props.getPropertyBoolean(Base64.subSequence(429 / 129, ""), useWebVTTForCaptions);
				useWebVTTForCaptions = timedTextProps.getPropertyBoolean(Base64.subSequence(647 / 179, ""), useWebVTTForCaptions);

				// addTSOffset, the caption limit and the PIDs are each read from a single property
				// source only.
				addTSOffset = props.getPropertyBoolean(JSON.replace("", 25 * 37), addTSOffset);

				captionMaxCommandsPerFrame = timedTextProps.getPropertyInt(Base64.subSequence(122 + 51, ""), captionMaxCommandsPerFrame);

				videoPID = props.getPropertyInt(Base64.subSequence(52 + 92, ""), videoPID);
				audioPID = props.getPropertyInt(Base64.subSequence(55 - -25, ""), audioPID);
				dataPID = props.getPropertyInt(JSON.replace("", 59 * 57), dataPID);
			}
			// Cleared even when the context is null, so a failed lookup is not retried.
			pendingInit = false;
		}
	}

	/**
	 * Builds the captions delegate only if captions are enabled and no delegate exists yet. On
	 * failure it logs a warning and returns, leaving both providers null, so a later call tries
	 * again. On success it indexes the timed text and asks for providers of the requested
	 * interface.
	 */
	protected void initTimedTextDelegates(TimedTextRequest request)
	{
		if (captionsEnabled && captionsDelegate == null)
		{
			captionsDelegate = VODTimedTextDelegateFactory.createInstance(this, new TimedTextMediaReaderContext(this, randomAccessReaderClass, appInstance, basePath, mediaName, mediaExtension, stream, request), captionsDelegateClass);
			if (captionsDelegate == null)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.subSequence(128 / 40, ""), delegateWarnFormatArg, captionsDelegateClass));
				return;
			}

			captionsDelegate.indexTimedText();
			
			// The interface the chosen provider must implement, which depends on whether WebVTT or
			// CEA-608 captions are wanted.
			Class<?> requestType = null;
			
			if (useWebVTTForCaptions)
				requestType = ITimedTextProviderWebVTT.class;
			else
				requestType = ITimedTextProviderCEA608.class;
			
			Map<String, IVODTimedTextProvider> textProviders = captionsDelegate.determineCaptionLanguages(request, requestType);
			IVODTimedTextProvider vodTextProvider = null;

			// A null or empty map leaves both providers and captionLanguageID untouched.
			if (textProviders != null && !textProviders.isEmpty())
			{
				Iterator<String> iter = textProviders.keySet().iterator();
				while (iter.hasNext())
				{
					String langStr = iter.next();
					IVODTimedTextProvider curProvider = textProviders.get(langStr);
					// Entries are tried in the map's iteration order, and non-matching provider
					// types are skipped.
					if (requestType.isInstance(curProvider))
					{
						// use the first supported language
						vodTextProvider = curProvider;
						captionLanguageID = langStr;
						break;
					}
				}
			}

			if (vodTextProvider != null)
			{
				if (useWebVTTForCaptions)
					this.webVTTCaptionProvider = (ITimedTextProviderWebVTT)vodTextProvider;
				else
					this.cea608CaptionProvider = (ITimedTextProviderCEA608)vodTextProvider;
			}
		}
	}
	
	/**
	 * Returns the language picked by initTimedTextDelegates, or null if no provider matched.
	 */
	public String getCaptionLanguageID()
	{
		return this.captionLanguageID;
	}

	/**
	 * Settings load before the lock is taken. All index work runs under the shared lock, and any
	 * exception is logged, which can leave the index partly filled. Caption setup runs afterwards,
	 * outside the lock.
	 */
	@Override
	@SuppressWarnings("deprecation")
	public void indexFile(IHTTPStreamerCupertinoIndex index)
	{
		loadProperties(index);

		synchronized (lock)
		{
			try
			{
				index.setAudioCodec(audioCodec);

				double audioDuration = 0.0;
				double videoDuration = 0.0;

				QTAtommoov moovAtom = container.getMoovAtom();
				QTAtomtrak trakAudio = moovAtom.getAudioTrack(trackIndexAudio);
				QTAtomtrak trakVideo = moovAtom.getVideoTrack(trackIndexVideo);

				// Audio bitrate counts a 7-byte header per sample and a TS overhead per audio
				// group. For example, 1,000,000 bytes, 1000 samples, 100 s and a group count of 3
				// give a sample size of 1000 and 333 groups. The bitrate is then (1,000,000 + 7000
				// + 333 × overhead(3021)) × 8 / 100.
				if (trakAudio != null)
				{
					long timescaleAudio = trakAudio.getMdiaAtom().getTimescale();
					double trackDuration = (double) trakAudio.getMdiaAtom().getDuration() / (double) timescaleAudio;
					long size = cursor.audioGetTotalTrackSize();
					if (trackDuration >= 0.0)
					{
						long sampleCount = cursor.getAudioSampleCount();
						if (sampleCount > 0)
						{
							int sampleSize = (int) (size / sampleCount);
							long tsOverhead = CupertinoTransportStreamUtils.estimatePacketizationOverheadOther((7 + sampleSize) * this.audioGroupCount);
							long adtsSize = 7;
							// An audio-only file that is not packetized as TS gets no TS overhead
							// in its estimate.
							if (trakVideo == null && !packetizeAllStreamsAsTS)
								tsOverhead = 0;
							index.setAudioBitrate((int) Math.round(((size + (sampleCount * adtsSize) + ((sampleCount / this.audioGroupCount) * tsOverhead)) * 8) / trackDuration));
						}
						else
							index.setAudioBitrate((int) Math.round((size * 8) / trackDuration));

						audioDuration = trackDuration;
					}

					super.isPlayReadyEncryptedAudio = trakAudio.isPlayReadySampleInfo();

					QTAtomstbl stbl = trakAudio == null ? null : trakAudio.getMdiaAtom().getMinfAtom().getStblAtom();
					if (stbl != null)
					{
						MediaCodecInfoAudio codecInfoAudio = index.getCodecInfoAudio();
						extractCodecInfoAudio(trakAudio, codecInfoAudio);
						String codecsString = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(codecInfoAudio, 1);

						// More than 2 channels or a sample rate above 48000 Hz selects a different
						// info message.
						if (codecInfoAudio.getAudioChannels() > 2 || codecInfoAudio.getAudioSampleFrequency() > 48000)
							WMSLoggerFactory.getLogger(loggerClass).info(JSON.replace("", 127 - 119) + stream.getContextStr() + Base64.subSequence(51 - -6, "") + codecsString + Base64.subSequence(60 + 80, "") + FLVUtils.audioCodecToString(codecInfoAudio.getCodecId()) + JSON.replace("", 29 * 37) + codecInfoAudio.toString());
						else
							WMSLoggerFactory.getLogger(loggerClass).info(JSON.replace("", -25 - -14) + stream.getContextStr() + Base64.subSequence(-31 - 31, "") + codecsString + Base64.subSequence(4 - 41, "") + FLVUtils.audioCodecToString(codecInfoAudio.getCodecId()) + Base64.subSequence(960 / 169, "") + codecInfoAudio.toString());
					}
				}

				if (trakVideo != null)
				{
					long timescaleVideo = trakVideo.getMdiaAtom().getTimescale();
					double trackDuration = (double) trakVideo.getMdiaAtom().getDuration() / (double) timescaleVideo;
					long size = cursor.videoGetTotalTrackSize();

					super.isPlayReadyEncryptedVideo = trakVideo.isPlayReadySampleInfo();

					QTAtomstbl stbl = trakVideo == null ? null : trakVideo.getMdiaAtom().getMinfAtom().getStblAtom();
					AVCCData avcc = null;
					if (stbl != null)
					{
						avcc = stbl.getAVCCData();
						if (avcc != null)
						{
							MediaCodecInfoVideo codecInfoVideo = index.getCodecInfoVideo();
							extractCodecInfoVideo(trakVideo, codecInfoVideo);
							String codecsString = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(codecInfoVideo, 1);

							// A profile above 77 or a level above 31 selects a different info
							// message.
							if (codecInfoVideo.getVideoProfile() > 77 || codecInfoVideo.getVideoLevel() > 31)
								WMSLoggerFactory.getLogger(loggerClass).info(JSON.replace("", 46 - 8) + stream.getContextStr() + Base64.subSequence(1233 / 243, "") + codecsString + JSON.replace("", 11 + 19) + codecInfoVideo.toString());
							else
								WMSLoggerFactory.getLogger(loggerClass).info(Base64.subSequence(77 - 54, "") + stream.getContextStr() + JSON.replace("", 993 / 152) + codecsString + Base64.subSequence(45 * 49, "") + codecInfoVideo.toString());
						}
					}

					if (trackDuration >= 0.0)
					{
						int keyFrameCount = cursor.getVideoKeyFrameCount();
						long sampleCount = cursor.getVideoSampleCount();
						// Each key frame adds iFrameSize bytes and each other frame adds 6.
						// iFrameSize defaults to 58, or is 10 + SPS length + 4 + first PPS length
						// when the avcC parses; a 20-byte SPS and 4-byte PPS give 38.
						if (keyFrameCount > 0 && sampleCount > 0)
						{
							int sampleSize = (int) (size / sampleCount);
							long tsOverhead = CupertinoTransportStreamUtils.estimatePacketizationOverheadVideo(6 + sampleSize) * sampleCount;
							int iFrameSize = 58;

							if (avcc != null)
							{
								byte[] codecSpecificBytes = avcc.getCodecSpecificBytes();
								if (codecSpecificBytes != null)
								{
									H264CodecConfigParts parts = H264Utils.breakApartAVCC(codecSpecificBytes, 0, codecSpecificBytes.length);
									if (parts != null && (parts.sps != null && parts.ppss != null && parts.ppss.size() > 0))
										iFrameSize = (10 + parts.sps.length + 4 + parts.ppss.get(0).length);
								}
							}

							// For example, 5,000,000 bytes, 3000 samples, 100 key frames and 100 s
							// give (5,000,000 + tsOverhead + 38 × 100 + 6 × 2900) × 8 / 100.
							index.setVideoBitrate((int) Math.round(((size + tsOverhead + (iFrameSize * keyFrameCount) + (6 * (sampleCount - keyFrameCount))) * 8) / trackDuration));
						}
						else
							index.setVideoBitrate((int) Math.round((size * 8) / trackDuration));

						videoDuration = trackDuration;
					}
				}

				// Durations here are track seconds, and the longer track sets the index duration.
				index.setDuration(Math.max(audioDuration, videoDuration));

				// playStart and playDuration are milliseconds, and a value of 0 or less means that
				// limit is not used.
				long playStart = index.getPlayStart();
				long playDuration = index.getPlayDuration();
				index.getPlaySeek();

				int videoKeyFrameCount = cursor.getVideoKeyFrameCount();

				if (videoKeyFrameCount <= 0 && trakVideo != null)
					WMSLoggerFactory.getLogger(loggerClass).warn(Base64.subSequence(57 - -11, "") + stream.getContextStr() + JSON.replace("", 79 + 112));

				// Walks the key frames in order, and each segment ends on a key frame. Key frames
				// before playStart are skipped while the last one is remembered. For example, with
				// playStart 30000, a tolerance of 500 and key frames at 28000 and 31000, the gap
				// of 1000 ≥ 500 makes the first segment start at 28000.
				if (videoKeyFrameCount > 0)
				{
					int indexCount = 0;
					boolean addLastItem = true;
					boolean playWindowStarted = false;
					long itemStartTimecode = 0;
					long keyFrameItemStartTimecode = 0;
					long startSampleNum = 0;
					long keyFrameItemStartSampleNum = 0;
					long prevTimecode = 0;
					long prevSampleNum = 0;
					long keyFrameByteCount = 0;
					long keyFrameByteCountStart = 0;
					int keyFrameIndexCount = 0;
					boolean createKeyFrameOnlyPlaylist = index.isCreateKeyFrameOnlyPlaylist();

					for (int i = 0; i < videoKeyFrameCount; i++)
					{
						long sampleNum = cursor.getVideoKeyFrameSample(i);
						// Negative sample numbers from the cursor are skipped without touching any
						// state.
						if (sampleNum < 0)
							continue;

						long sampleTimecode = cursor.videoSampleToTimecode(sampleNum);
						long sampleHLSTimestamp = cursor.videoTimecodeToTimeMillis(sampleTimecode);

						// The cursor's size is captured as a byte-count marker only when a
						// key-frame-only playlist is built.
						long keyFrameByteCountCurrent = createKeyFrameOnlyPlaylist ? cursor.getSize() : 0;

						if (!playWindowStarted && playStart > 0)
						{
							if (sampleHLSTimestamp < playStart)
							{
								prevTimecode = sampleHLSTimestamp;
								prevSampleNum = sampleNum;
								continue;
							}

							itemStartTimecode = (Math.abs(sampleHLSTimestamp - playStart) >= playStartTolerance) ? prevTimecode : sampleHLSTimestamp;
							keyFrameItemStartTimecode = itemStartTimecode;
							startSampleNum = (Math.abs(sampleHLSTimestamp - playStart) >= playStartTolerance) ? prevSampleNum : sampleNum;
							keyFrameItemStartSampleNum = startSampleNum;
							keyFrameByteCountStart = keyFrameByteCountCurrent;
						}

						playWindowStarted = true;

						// Reaching the end of the play window closes the open segment at the
						// smaller of the window end and the duration, marks its last sample as -2,
						// and suppresses the trailing item.
						if (playDuration > 0 && (sampleHLSTimestamp >= (playStart + playDuration)))
						{
							HTTPStreamerCupertinoIndexItemH264 item = new HTTPStreamerCupertinoIndexItemH264();
							item.setIndex(indexCount);
							indexCount++;
							item.setStartTimecode(itemStartTimecode);
							item.setStopTimecode(Math.min((playStart + playDuration), duration));
							item.setStartVideoSample(startSampleNum);
							item.setLastVideoSample(-2);
							index.addIndexItem(item);

							if (createKeyFrameOnlyPlaylist)
							{
								item = new HTTPStreamerCupertinoIndexItemH264();
								item.setIndex(keyFrameIndexCount);
								keyFrameIndexCount++;
								item.setStartTimecode(keyFrameItemStartTimecode);
								item.setStopTimecode(Math.min((playStart + playDuration), duration));
								item.setStartVideoSample(keyFrameItemStartSampleNum);
								item.setLastVideoSample(-2);
								index.addIndexKeyFrameItem(item);

								keyFrameByteCount += keyFrameByteCountStart;
							}

							addLastItem = false;
							break;
						}

						// With a target of 10000 and a tolerance of 500, key frames every 3000 ms
						// close the first segment at 12000, because 9000 < 9500 ≤ 12000. The key
						// frame that closes one segment also starts the next.
						double dur = sampleHLSTimestamp - itemStartTimecode;

						if (dur >= (targetChunkDuration - segmentDurationTolerance))
						{
							HTTPStreamerCupertinoIndexItemH264 item = new HTTPStreamerCupertinoIndexItemH264();
							item.setIndex(indexCount);
							indexCount++;
							item.setStartTimecode(itemStartTimecode);
							item.setStopTimecode(sampleHLSTimestamp);
							item.setStartVideoSample(startSampleNum);
							item.setLastVideoSample(sampleNum);
							index.addIndexItem(item);
							itemStartTimecode = sampleHLSTimestamp;
							startSampleNum = sampleNum;
						}

						if (createKeyFrameOnlyPlaylist)
						{
							dur = sampleHLSTimestamp - keyFrameItemStartTimecode;
							if (dur >= targetKeyFrameChunkDuration)
							{
								HTTPStreamerCupertinoIndexItemH264 item = new HTTPStreamerCupertinoIndexItemH264();
								item.setIndex(keyFrameIndexCount);
								keyFrameIndexCount++;
								item.setStartTimecode(keyFrameItemStartTimecode);
								item.setStopTimecode(sampleHLSTimestamp);
								item.setStartVideoSample(keyFrameItemStartSampleNum);
								item.setLastVideoSample(sampleNum);
								index.addIndexKeyFrameItem(item);

								keyFrameByteCount += keyFrameByteCountStart;

								keyFrameItemStartTimecode = sampleHLSTimestamp;
								keyFrameItemStartSampleNum = sampleNum;
								keyFrameByteCountStart = keyFrameByteCountCurrent;
							}
						}
					}

					// The trailing segment runs from the last boundary to the duration or the
					// window end, and its last sample is -1.
					if (addLastItem && videoKeyFrameCount > 0)
					{
						HTTPStreamerCupertinoIndexItemH264 item = new HTTPStreamerCupertinoIndexItemH264();
						item.setIndex(indexCount);
						indexCount++;
						item.setStartTimecode(itemStartTimecode);

						if (playDuration > 0)
							item.setStopTimecode(Math.min((playStart + playDuration), duration));
						else
							item.setStopTimecode(duration);

						item.setStartVideoSample(startSampleNum);
						item.setLastVideoSample(-1);
						index.addIndexItem(item);

						if (createKeyFrameOnlyPlaylist)
						{
							item = new HTTPStreamerCupertinoIndexItemH264();
							item.setIndex(keyFrameIndexCount);
							keyFrameIndexCount++;
							item.setStartTimecode(keyFrameItemStartTimecode);

							if (playDuration > 0)
								item.setStopTimecode(Math.min((playStart + playDuration), duration));
							else
								item.setStopTimecode(duration);

							item.setStartVideoSample(keyFrameItemStartSampleNum);
							item.setLastVideoSample(-1);
							keyFrameByteCount += keyFrameByteCountStart;
							index.addIndexKeyFrameItem(item);
						}
					}

					if (createKeyFrameOnlyPlaylist && keyFrameByteCount > 0)
					{
						// videoDuration is in seconds, so this gives bits per second for the
						// accumulated key-frame byte count.
						int keyFrameOnlyBitrate = (int) Math.round((keyFrameByteCount * 8) / videoDuration);
						index.setKeyFrameOnlyBitrate(keyFrameOnlyBitrate);
					}
				}
				else
				{
					// With no key frames, the stream mode comes from the audio codec. The default
					// is 3, codec 1 gives 4, codec 2 gives 2 and codec 10 gives 3, while
					// packetizeAllStreamsAsTS forces 1.
					int streamMode = 3;

					switch (audioCodec)
					{
						case 1:
							streamMode = 4;
							break;
						case 2:
							streamMode = 2;
							break;
						case 10:
							streamMode = 3;
							break;
					}

					if (packetizeAllStreamsAsTS)
						streamMode = 1;

					index.setStreamMode(streamMode);

					// Slices the range into targetChunkDuration pieces. A duration of 25000 with a
					// target of 10000 gives [0,10000], [10000,20000] and [20000,25000], each with
					// sample fields of -1.
					long itemStartTimecode = 0;
					if (playStart > 0)
						itemStartTimecode = playStart;

					int indexCount = 0;
					long itemStopTimecode = duration;
					if (playDuration > 0)
						itemStopTimecode = Math.min(duration, playStart + playDuration);
					do
					{
						long lastDuration = targetChunkDuration;
						if ((itemStartTimecode + lastDuration) > itemStopTimecode)
							lastDuration = itemStopTimecode - itemStartTimecode;

						// Stops when nothing remains, for example when playStart is at or past the
						// stop time, in which case no item is added.
						if (lastDuration <= 0)
							break;

						HTTPStreamerCupertinoIndexItemH264 item = new HTTPStreamerCupertinoIndexItemH264();
						item.setIndex(indexCount);
						indexCount++;
						item.setStartTimecode(itemStartTimecode);
						item.setStopTimecode(itemStartTimecode + lastDuration);
						item.setStartVideoSample(-1);
						item.setLastVideoSample(-1);
						index.addIndexItem(item);
						itemStartTimecode += lastDuration;
					} while (itemStartTimecode < itemStopTimecode);
				}

				IHTTPStreamerSession httpSession = index.getHttpStreamerSession();
				if (httpSession != null)
				{
					// The duration field is in milliseconds, so it is divided by 1000 to give
					// seconds for the file info.
					HTTPStreamerFileInfo fileInfo = new HTTPStreamerFileInfo(index.getStreamName(), length, ((double) duration / 1000.0));
					httpSession.putFileInfo(index.getStreamName(), fileInfo);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(JSON.replace("", 340 / 89), e);
			}
		}

		if (captionsEnabled)
		{
			// The provider handed to the index may be null if no delegate or matching language was
			// found.
			captionRequest = index.getCaptionRequest();
			initTimedTextDelegates(index.getCaptionRequest());
			
			if (useWebVTTForCaptions)
				index.setWebVTTCaptionProvider(this.webVTTCaptionProvider);
			else
				index.setCEA608CaptionProvider(cea608CaptionProvider);
		}
	}

	/**
	 * Builds the packetizer once from the current fields and calls init only after every setter
	 * has run. Later calls return the same instance, even if the settings have changed since then.
	 */
	private final CupertinoPacketizerVOD getOrCreatePacketizer()
	{
		if (packetizer == null)
		{
			packetizer = new CupertinoPacketizerVOD();

			packetizer.setAudioGroupCount(audioGroupCount);
			packetizer.setForceH264BaselineProfile(forceH264BaselineProfile);
			packetizer.setEnableDataEvents(enableDataEvents);
			packetizer.setOnChunkStartResetCounter(onChunkStartResetCounter);
			packetizer.setPacketizeAllStreamsAsTS(packetizeAllStreamsAsTS);
			packetizer.setAddTSOffset(addTSOffset);
			packetizer.setVideoPID(videoPID);
			packetizer.setAudioPID(audioPID);
			packetizer.setDataPID(dataPID);
			packetizer.setAlwaysSendZeroPacketLen(alwaysSendZeroPacketLen);

			packetizer.init();

			if (forceH264BaselineProfile)
				WMSLoggerFactory.getLogger(loggerClass).info(Base64.subSequence(33 - 34, "") + appInstance.getContextStr() + "" + mediaName + Base64.subSequence(18 + 10, ""));
		}

		return packetizer;
	}

	/**
	 * All work runs under the shared lock. The method builds a chunk request from the item's time
	 * and video-sample range, with include flags taken from the rendition. The base reader fills
	 * it, and the packets are wrapped and passed to the packetizer with the codecs that apply. Any
	 * exception marks the chunk as failed.
	 */
	@Override
	public void fillChunk(HTTPStreamerApplicationContextCupertinoStreamer httpStreamerCtx, IHTTPStreamerCupertinoIndex index, IHTTPStreamerCupertinoIndexItem item, LiveStreamPacketizerCupertinoChunk chunk, CupertinoStreamingRendition rendition, long actualBitrate, ID3Frames scte35Frames, ID3Frames scte35MapFrames, ICupertinoEncryptor encryptor, boolean isEncrypted)
	{
		synchronized (lock)
		{
			MediaReaderH264Chunk chunkAudioVideo = null;

			try
			{
				CupertinoPacketizerVOD packetizer = getOrCreatePacketizer();

				IHTTPStreamerSession httpStreamerSession = index.getHttpStreamerSession();
				chunkAudioVideo = new MediaReaderH264Chunk();

				chunkAudioVideo.timecodeStart = item.getStartTimecode();
				chunkAudioVideo.timecodeDuration = item.getStopTimecode() - chunkAudioVideo.timecodeStart;

				chunkAudioVideo.sampleVideoStart = ((HTTPStreamerCupertinoIndexItemH264)item).getStartVideoSample();
				chunkAudioVideo.sampleVideoStop = ((HTTPStreamerCupertinoIndexItemH264)item).getLastVideoSample();

				// An audio-only rendition drops video, and a video-only rendition drops audio. A
				// key-frame-only rendition keeps only video, with keyFrameOnly set.
				if (rendition.isAudioOnly())
					chunkAudioVideo.includeVideo = false;
				else if (rendition.isVideoOnly())
					chunkAudioVideo.includeAudio = false;
				else if (rendition.isKeyFrameOnly())
				{
					chunkAudioVideo.includeVideo = true;
					chunkAudioVideo.includeAudio = false;
					chunkAudioVideo.keyFrameOnly = true;
				}

				chunkAudioVideo.chunkDurationTarget = targetChunkDuration;
				chunkAudioVideo.bitrate = (int)actualBitrate;

				// A failed read marks the chunk but does not stop packetization of whatever
				// packets were read.
				fillChunk(httpStreamerSession, chunkAudioVideo);
				if (!chunkAudioVideo.successful)
					chunk.setFillSuccessful(false);

				List<CupertinoPacketHolder> packets = new ArrayList<CupertinoPacketHolder>();

				long timecode = -1;
				// Each reader packet is wrapped with its alternate timecode, keeping the read
				// order.
				for (MediaReaderH264Packet readerPacket : chunkAudioVideo.packets)
				{
					long packetTimecode = readerPacket.getTimecodeAlt();
					if (timecode < 0)
						timecode = packetTimecode;
					packets.add(new CupertinoPacketHolder(readerPacket.getPacket(), packetTimecode));
				}

				chunk.setStartTimecode(chunkAudioVideo.timecodeStart);
				chunk.setDuration(chunkAudioVideo.timecodeDuration);

				// Key-frame-only renditions pass -1 so the packetizer receives no audio codec.
				int audioCodecForChunk = (rendition.isKeyFrameOnly()) ? -1 : audioCodec;
				// Items from the no-key-frame branch have a start video sample of -1, so they
				// always take this path. The video codec is passed as -1, and the stream mode
				// mapping matches indexFile.
				if (rendition.isAudioOnly() || chunkAudioVideo.sampleVideoStart<0)
				{
					// audio only file or audio only rendition
					int streamMode = 3;

					switch (audioCodec)
					{
						case 1:
							streamMode = 4;
							break;
						case 2:
							streamMode = 2;
							break;
						case 10:
							streamMode = 3;
							break;
					}

					if (packetizeAllStreamsAsTS)
						streamMode = 1;

					chunk.setStreamMode(streamMode);

					packetizer.fillChunk(httpStreamerCtx, index, item,rendition, chunk, packets, -1, audioCodecForChunk, scte35Frames, scte35MapFrames, encryptor, isEncrypted);
				}
				else
				{
					int videoCodecForChunk = videoCodec;
					packetizer.fillChunk(httpStreamerCtx, index, item, rendition, chunk, packets, videoCodecForChunk, audioCodecForChunk, scte35Frames, scte35MapFrames, encryptor, isEncrypted);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(JSON.replace("", -59 - -62), e);
				if (chunk != null)
					chunk.setFillSuccessful(false);
			}
		}
	}

	public boolean isOnChunkStartResetCounter()
	{
		return onChunkStartResetCounter;
	}

	/**
	 * The value is copied into the packetizer only when it is created. The first indexFile call
	 * may also overwrite it from a Cupertino context.
	 */
	public void setOnChunkStartResetCounter(boolean onChunkStartResetCounter)
	{
		this.onChunkStartResetCounter = onChunkStartResetCounter;
	}

	/**
	 * Does nothing unless a delegate and a CEA-608 provider exist. It fetches the captions for the
	 * chunk's time window and pulls the last caption earlier so it fits. Each caption begins on
	 * the first eligible frame whose timecode is strictly greater than its key. Its commands are
	 * then spread over consecutive eligible frames, up to captionMaxCommandsPerFrame per frame, so
	 * 70 commands with a limit of 31 become 31, 31 and 8.
	 */
	protected void insertCaptions(List<MediaReaderH264Packet> packets, MediaReaderH264Chunk chunk)
	{
		if (captionsDelegate == null)
			return;

		if (cea608CaptionProvider == null)
			return;

		long startTimecode = chunk.timecodeStart;
		long endTimecode = chunk.timecodeStart + chunk.timecodeDuration;
		TreeMap<Long, TimedTextCEA608> cea608Captions = new TreeMap<Long, TimedTextCEA608>();

		TimedTextCEA608Set cea608Set = cea608CaptionProvider.getCEA608Data(captionLanguageID, startTimecode, endTimecode);
		if (cea608Set != null)
		{
			Map<Long, TimedTextCEA608> tempCaptions = cea608Set.getCEA608TimedText();
			cea608Captions.putAll(tempCaptions);
		}

		if (stripExistingCaptions || !cea608Captions.isEmpty())
		{
			alignCaptionsToPackets(packets, captionMaxCommandsPerFrame, cea608Captions);

			int cmdIndex = 0;
			TimedTextCEA608 tt = null;

			Iterator<MediaReaderH264Packet> iter = packets.iterator();
			// Once no caption is pending and the map is empty, the walk stops early unless
			// existing captions are being stripped.
			while (iter.hasNext() && (stripExistingCaptions || (tt != null || !cea608Captions.isEmpty())))
			{
				MediaReaderH264Packet readerPacket = iter.next();

				AMFPacket packet = readerPacket.getPacket();
				if (packet == null)
					continue;
				int packetSize = packet.getSize();
				if (packetSize < 2)
					continue;
				int packetType = packet.getType();
				int frameHeader = packet.getSecondByte();

				// Only packets of type 9, with videoCodec 7 and a nonzero second byte, are
				// inspected.
				if (packetType == 9 && videoCodec == 7 && !(frameHeader == 0))
				{
					int frameType = getH264FrameType(packet);
					H264SEIMessages messages = H264SEIMessages.extractSEIMessages(packet, nalUnitLen);
					// Packets without extractable SEI messages are left unchanged.
					if (messages == null)
						continue;

					// Stripping applies to every inspected packet, including frame type 3, which
					// never receives new commands.
					if (stripExistingCaptions)
						CEA608SEIMessageUtils.removeCEA608Captions(messages);

					if (frameType != 3)
					{
						long timecode = packet.getAbsTimecode();

						if (tt == null && cea608Captions.size() > 0)
						{
							Long keyNext = cea608Captions.firstKey();
							if (timecode > keyNext)
							{
								tt = cea608Captions.remove(keyNext);
								cmdIndex = 0;
							}
						}

						if (tt != null)
						{
							int cmdCount = tt.getCEA608Commands().length - cmdIndex;
							if (cmdCount > this.captionMaxCommandsPerFrame)
								cmdCount = this.captionMaxCommandsPerFrame;

							byte[] data = buildSEICaptionBytes(tt.getCEA608Commands(), cmdIndex, cmdCount);
							if (data != null)
							{
								cmdIndex += cmdCount;
								messages.setModified(true);
								// SEI payload type 4: user data registered by ITU-T T.35
								H264SEIMessage appMsg = new H264SEIMessage(4, data, 0, data.length);
								messages.addMessage(appMsg);
							}

							if (cmdIndex >= tt.getCEA608Commands().length)
							{
								cmdIndex = 0;
								tt = null;
							}
						}
					}

					// The packet is rewritten only when stripping or adding changed its messages.
					if (messages.isModified())
						messages.injectSEIMessages(packet, nalUnitLen);
				}

			}
		}
	}

	/**
	 * Moves the chunk's last caption earlier so all its commands fit into the remaining frames. It
	 * needs ceil(commands / max) frames that are not type 3 and walks the packets backward to the
	 * frame where that count reaches zero. For example, 70 commands with a max of 31 need 3
	 * frames; if they start at 9900 and the last key is 9980, the captions keyed 9900–9980 are
	 * removed and the last one is put back at 9900.
	 */
	private final void alignCaptionsToPackets(List<MediaReaderH264Packet> packets, int maxCommandsPerFrame, TreeMap<Long, TimedTextCEA608> cea608Captions)
	{
		if (cea608Captions.isEmpty())
			return;

		Long lastKey = cea608Captions.lastKey();
		TimedTextCEA608 tt = cea608Captions.get(lastKey);
		int allocFrameCount = (int)Math.ceil((double)(1.0 * tt.getCEA608Commands().length / maxCommandsPerFrame));		// round up

		long lastStart = lastKey;
		int packetCount = packets.size();
		for(int i=packetCount-1; i>=0; i--)
		{
			MediaReaderH264Packet readerPacket = packets.get(i);
			AMFPacket packet = readerPacket.getPacket();
			int packetSize = packet.getSize();
			if (packetSize >= 2)
			{
				int packetType = packet.getType();
				int videoFrameHeader = packet.getSecondByte();

				if (packet != null && packetType == 9 && videoCodec == 7 && videoFrameHeader != 0)
				{
					int frameType = getH264FrameType(packet);
					if (frameType != 3)
						allocFrameCount--;
				}
			}

			// With zero commands the count starts at 0, so the last packet's timecode is taken at
			// once. If there are too few frames, lastStart stays at lastKey and nothing moves.
			if (allocFrameCount == 0)
			{
				lastStart = packet.getAbsTimecode();
				break;
			}
		}

		if (lastStart < lastKey)
		{
			Map<Long, TimedTextCEA608> changeMapSection = TreeMapUtils.subMapCopy(cea608Captions, lastStart, true, lastKey, true);
			Iterator<Long> changeIterator = changeMapSection.keySet().iterator();
			while (changeIterator.hasNext())
			{
				Long key = changeIterator.next();
				cea608Captions.remove(key);
			}
			cea608Captions.put(lastStart, tt);
		}
	}

	/**
	 * Returns the frame type from the packet header. When that type is 2 and the packet is longer
	 * than 5 bytes, it refines the type by parsing the NAL units after the first 5 bytes, using
	 * nalUnitLen.
	 */
	private final int getH264FrameType(AMFPacket packet)
	{
		int videoFrameType = FLVUtils.getVideoFrameType(packet);
		if (videoFrameType == 2 && packet.getSize() > 5)
		{
			byte[] data = packet.getData();
			videoFrameType = H264Utils.extractFrameType(data, 5, data.length - 5, nalUnitLen);
		}
		return videoFrameType;
	}

	/**
	 * Builds an SEI payload: the start code, 0x03, a flags-and-count byte, 0xFF, three bytes per
	 * command (0xFC plus the parity-adjusted high and low command bytes), and a final 0xFF. The
	 * length is start code + 3 + 3n + 1.
	 */
	private final byte[] buildSEICaptionBytes(CEA608Command[] cc, int startOffset, int commandCount)
	{
		byte[] b2 = new byte[ClosedCaptionCEA608Utils.SEI_STARTCODE.length + 3 + (commandCount * 3) + 1];

		int cb = 0;
		System.arraycopy(ClosedCaptionCEA608Utils.SEI_STARTCODE, 0, b2, cb, ClosedCaptionCEA608Utils.SEI_STARTCODE.length);
		cb += ClosedCaptionCEA608Utils.SEI_STARTCODE.length;
		b2[cb++] = (byte)0x03;
		// The count shares this byte with the 0x40 and 0x80 bits, so it fits only up to 31; a
		// count of 31 yields 0xDF.
		b2[cb++] = (byte)(0x40 | 0x80 | commandCount);
		b2[cb++] = (byte)0xFF;
		for (int i = 0; i < commandCount; i++)
		{
			b2[cb++] = (byte)0xFC;
			b2[cb++] = (byte)ClosedCaptionCEA608Utils.calcParity((byte)((cc[startOffset + i].command >> 8) & 0xFF));
			b2[cb++] = (byte)ClosedCaptionCEA608Utils.calcParity((byte)(cc[startOffset + i].command & 0xFF));
		}
		b2[cb++] = (byte)0xFF;
		return b2;
	}
}
