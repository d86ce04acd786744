/*
 * Turns decoded video frames into encoded packets for one transcoder destination and delivers
 * them, along with untouched pass-through packets, to that destination. init reads the destination
 * settings and registers an output frame size. setupEncoder then builds and configures one native
 * encoder in a fixed sequence. Producers queue work with addEncoderFrame or addPassThroughPacket,
 * and run drains that queue: it applies frame skipping, encodes, sends a codec config packet first
 * whenever the destination asks for one, then sends each encoded frame. Output goes either to the
 * session packet sorter or straight to the destination publisher, each encoded frame prefixed with
 * an FLV-style video tag header.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.amf.IAMFPacketExtraData;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264SEIMessage;
import com.lanteza.wms.media.h264.H264SEIMessages;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.h265.H265CodecConfigInfo;
import com.lanteza.wms.media.h265.H265Utils;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.webm.WebMUtils;
import com.lanteza.wms.rtp.depacketizer.RTPPacketCodecConfigInfo;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The queue and skip counters this worker touches are guarded by the lock borrowed from the
 * session video, so its queue work serializes with anything else holding that lock.
 */
public class TranscoderWorkerVideoEncoder extends TranscoderWorkerBase
{
	/**
	 * Destination name; it is the key for the session destination, sorter sender, encode session,
	 * log context and packet sorter entries.
	 */
	private String 																			name											= null;
	private TranscoderStreamDestinationVideo 										streamDestination					= null;
	private TranscoderSessionVideo 															sessionVideo 							= null;
	private TranscoderSessionDestination 												sessionDestination 				= null;
	private TranscoderVideoFrameSize 														frameSize										= null;
	private TranscoderWorkerVideoScaler 												scalerWorker 							= null;
	/**
	 * Index of this destination's frame size in the session's encoder buffers; stays -1 until
	 * setupEncoder finds a matching frame size holder.
	 */
	private long 																								frameIndex 								= -1;
	/**
	 * Native encoder handle from videoEncoderAdd; -1 means setup never got that far.
	 */
	private long 																								encoderId 								= -1;
	/**
	 * Flags passed to videoEncoderSetDefaults; nothing in this class changes them from 0.
	 */
	private long 																								defaultFlags							= 0;
	/**
	 * Numeric profile from TranscoderStreamUtils.videoProfileToId, handed to the native defaults
	 * call.
	 */
	private long 																								profileId 								= 0;		
	/**
	 * Pending work in FIFO order, each entry holding either a decoded frame or a pass-through
	 * packet; it is only touched while holding lock.
	 */
	private List<TranscoderEncodeFrameHolder> 									frameQueue								= new LinkedList<TranscoderEncodeFrameHolder>();
	/**
	 * Holds the destination's pass-through flag read in init; isPassThrough returns it.
	 */
	private boolean																							lastResult 								= false;
	/**
	 * A disabled destination still queues frames, but run never hands them to the encoder.
	 */
	private boolean																							disabled 									= false;
	private int 																								codecId 									= -1;
	/**
	 * Source frames dropped between encoded ones; it also divides the output frame rate, so a
	 * value of 2 turns 30 fps into 10.
	 */
	private int 																								skipFrameCount						= 0;
	private TranscoderSessionVideoEncode 												sessionEncode							= null;
	private long																								lastTimecode 							= -1;
	/**
	 * When true the encoder follows source key frames; when false run forces a key frame every
	 * keyFrameInterval frames.
	 */
	private boolean 																						keyFrameFollowSource 			= true;
	private int 																								keyFrameInterval					= 60;
	private ITranscoderWorkerSorterSender												sorterSender							= null;
	/**
	 * Length-prefix size of NAL units in encoded H.264/H.265 packets; starts at 4, is replaced
	 * from the decoded codec config, and caption injection parses packets with it.
	 */
	private int 																								naluLength								= 4;
	private TranscoderStreamSourceVideo													sourceVideo								= null;
	/**
	 * One-shot flag so the caption-with-skipping warning is logged once per worker.
	 */
	private boolean 																						captionWarningPending			= true;
	/**
	 * Warns only on the first failure of a streak; a successful add re-arms it.
	 */
	private boolean																							frameAddLogPending				= true;
	/**
	 * Same once-per-streak rule for fetching encoded frames.
	 */
	private boolean																							frameGetLogPending				= true;

	public TranscoderWorkerVideoEncoder()
	{
		super();
	}

	/**
	 * Caches the session objects this worker uses and, for encoding destinations only, builds the
	 * output frame size and registers it with the session video so setupEncoder can later look up
	 * its holder.
	 */
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamDestinationVideo streamDestination)
	{
		this.contextStr = liveStreamTranscoder.getContextStr() + "" + streamDestination.getDestination().getName();
		
		super.init(liveStreamTranscoder);
		
		name = streamDestination.getDestination().getName();
		
		TranscoderStreamSource sourceStream = liveStreamTranscoder.getTranscodingStream().getSource();
		
		sessionVideo = transcodingSession.getSessionVideo(); 
		sourceVideo = sourceStream.getVideo();
		sessionDestination = transcodingSession.getSessionDestination(name); 
		sorterSender = transcodingSession.getSortAdderWorker(name);
		// Shares the session video lock rather than a private one; queue access and the skip
		// counters in run are guarded by it.
		lock = sessionVideo.getLock();

		lastResult = streamDestination.isPassThrough();
		disabled = streamDestination.isDisable();
		
		// Pass-through and disabled destinations get no frame size, so frameSize stays null for
		// them.
		if (!lastResult && !disabled)
		{
			// The codec's rounding value from codecIdToFrameSizeRound becomes the last frame size
			// argument.
			int fontSize = TranscoderStreamUtils.codecIdToFrameSizeRound(streamDestination.getCodec());
			frameSize = new TranscoderVideoFrameSize(streamDestination.getFrameSizeWidth(), streamDestination.getFrameSizeHeight(), 
					streamDestination.getFrameSizeFitMode(), streamDestination.getCrop(), streamDestination.getSrcRect(), 
					streamDestination.getFourcc(), streamDestination.getScaleMode(), fontSize);
			
			sessionVideo.addEncoderFrameSize(frameSize);
		}
		
		this.streamDestination = streamDestination;

		scalerWorker = transcodingSession.getVideoScalerWorker();
		
		profileId = TranscoderStreamUtils.videoProfileToId(streamDestination.getProfile());
		codecId = streamDestination.getCodec();
		skipFrameCount = streamDestination.getSkipFrameCount();
		sessionEncode = sessionVideo.getEncode(name);
		
		keyFrameFollowSource = streamDestination.isKeyFrameIntervalFollowSource();
		keyFrameInterval = streamDestination.getKeyFrameIntervalInterval();
	}

	public boolean isPassThrough()
	{
		return lastResult;
	}

	/**
	 * Stores the decoder's size and frame rate on the session video under the shared lock;
	 * setupEncoder later reads the frame rate back through getDecoderFrameRate.
	 */
	public void setSourceVideoParams(int width, int height, double frameRate)
	{
		synchronized(lock)
		{
			sessionVideo.setDecoderWidth(width);
			sessionVideo.setDecoderHeight(height);
			sessionVideo.setDecoderFrameRate(frameRate);
		}
	}

	/**
	 * Builds the native encoder step by step; the first failing step logs a warning and leaves the
	 * labeled block, so every later step is skipped. The encode session is marked set up and the
	 * transcoder notified in every case, including after an exception, so setup completion is
	 * signalled whether or not a working encoder exists.
	 */
	public void setupEncoder()
	{
		long result = 0;

		try
		{
			// leaving this block still marks the encode session as set up
			setup:
			{
				// Pass thru streams by-pass encoders
				if (streamDestination.isPassThrough() || streamDestination.isDisable())
					break setup;

				// Looked up by the frame size init registered; null means the session holds no
				// matching size, and no encoder is created.
				TranscoderVideoFrameSizeHolder frameSizeHolder = sessionVideo.getEncoderFrameSize(frameSize);
				if (frameSizeHolder == null)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.subSequence(199/40, "") +  getContextStr() + Base64.subSequence(76+47, "") +frameSize.toString());
					break setup;
				}
				
				frameIndex = frameSizeHolder.getFrameIndex();
				// Publishes the resolved index back to the destination.
				streamDestination.setFrameSizeIndex(frameIndex);
				
				int[] crop = streamDestination.getCrop();
				int[] srcRect = streamDestination.getSrcRect();
				
				// The output frame rate accounts for skipped frames: 30 fps with skipFrameCount 2
				// gives 30 / 3 = 10 fps.
				double frameRate = sessionVideo.getDecoderFrameRate();
				if (skipFrameCount > 0)
					frameRate /= (skipFrameCount+1);
					
				// A crop wins over a source rectangle; only one of them is sent. Either array is
				// widened element by element into the long[4] the native call takes, so it must
				// hold at least four entries.
				if (crop != null)
				{
					long[] l_crop = new long[4];
					for(int i=0; i<4; i++)
						l_crop[i] = (long)crop[i];
					
					nativeSession.videoEncoderBufferSetCrop(nativeObj, frameIndex, l_crop);
				}
				else if (srcRect != null)
				{
					long[] l_srcRect = new long[4];
					for(int i=0; i<4; i++)
						l_srcRect[i] = (long)srcRect[i];
					
					nativeSession.videoEncoderBufferSetSourceRect(nativeObj, frameIndex, l_srcRect);
				}

				// The native call fills encoderIdref; its value is only read once result is 0.
				TranscoderLongByReference encoderIdref = new TranscoderLongByReference();
				result = nativeSession.videoEncoderAdd(nativeObj, streamDestination.getCodec(), streamDestination.getImplementation(), encoderIdref);
				if (result != 0)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.replace("", 76+100) + getContextStr() + Base64.subSequence(19*43, "") + FLVUtils.videoCodecToString(streamDestination.getCodec()));
					break setup;
				}
				encoderId = encoderIdref.value;

				// Maps this encoder id to the destination name for native log context.
				transcodingSession.addLogContextMap(JSON.replace("", 99/32) + encoderId, name);
				
				doNativeLogging();

				// Configuration order: defaults first, then frame rate, bitrate, frame size, key
				// frame policy and GPU id, each checked and aborting setup on failure.
				result = nativeSession.videoEncoderSetDefaults(nativeObj, encoderId, profileId, defaultFlags);
				doNativeLogging();
				if (result != 0)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.subSequence(-18-40, "") + getContextStr() + Base64.subSequence(27*23, "") + FLVUtils.videoCodecToString(streamDestination.getCodec()) + Base64.subSequence(-69 + 73, "") + result);
					break setup;
				}

				result = nativeSession.videoEncoderSetFrameRate(nativeObj, encoderId, frameRate);
				doNativeLogging();
				if (result != 0)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.subSequence(659/118, "") + getContextStr() + Base64.subSequence(38 - 5, "") + FLVUtils.videoCodecToString(streamDestination.getCodec()) + Base64.subSequence(836/155, "") + result);
					break setup;
				}

				result = nativeSession.videoEncoderSetBitrate(nativeObj, encoderId, streamDestination.getBitrate());
				doNativeLogging();
				if (result != 0)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.replace("", 45*25) + getContextStr() + JSON.replace("", 126-4) + FLVUtils.videoCodecToString(streamDestination.getCodec()) + JSON.replace("", 1688/242) + result);
					break setup;
				}

				// Uses the holder's actual width and height, which may differ from the requested
				// frame size.
				result = nativeSession.videoEncoderSetFrameSize(nativeObj, encoderId, frameSizeHolder.getActualWidth(), frameSizeHolder.getActualHeight());
				doNativeLogging();
				if (result != 0)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.replace("", 5+20) + getContextStr() + JSON.replace("", -24- -4) + FLVUtils.videoCodecToString(streamDestination.getCodec()) + JSON.replace("", 23- -15) + result);
					break setup;
				}

				// The follow-source flag goes to the native side as 1 or 0.
				result = nativeSession.videoEncoderSetKeyFrameFollow(nativeObj, encoderId, streamDestination.isKeyFrameIntervalFollowSource() ? 1 : 0);
				doNativeLogging();
				if (result != 0)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.subSequence(23- -52, "") + getContextStr() + JSON.replace("", 29*31) + FLVUtils.videoCodecToString(streamDestination.getCodec()) + JSON.replace("", 36 + 56) + result);
					break setup;
				}
				
				result = nativeSession.videoEncoderSetGPUID(nativeObj, encoderId, streamDestination.getGPUID());
				doNativeLogging();
				if (result != 0)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.replace("", 713/190) + getContextStr() + Base64.subSequence(50-13, "") + FLVUtils.videoCodecToString(streamDestination.getCodec()) + JSON.replace("", -35- -8) + result);
					break setup;
				}
					
				// Extra encoding parameters are resolved against codec and implementation; unlike
				// the steps around it, a failure here is only logged and setup continues.
				Map<String,String> encodingParameters = streamDestination.getEncodingParameters();
				if (encodingParameters != null && encodingParameters.size() > 0)
				{
					List<TranscoderNativeParameterValue> parameterList = TranscoderNativeParameterInfo.resolveVideoEncodeParameters(encodingParameters, streamDestination.getCodec(), streamDestination.getImplementation());
					if (parameterList != null && parameterList.size() > 0)
					{
						TranscoderNativeParameterValue[] parameters = parameterList.toArray(new TranscoderNativeParameterValue[parameterList.size()]);
						result = nativeSession.videoEncoderSetParameterValues(nativeObj, encoderId, parameters);
						doNativeLogging();
						if (result != 0)
						{
							WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.replace("", 58+33) + getContextStr() + JSON.replace("", 640/109) + FLVUtils.videoCodecToString(streamDestination.getCodec()) + Base64.subSequence(37*13, "") + result);
						}
					}
				}

				// Commits the configured parameters; a failure aborts before initialize.
				result = nativeSession.videoEncoderApplyParameters(nativeObj, encoderId);
				doNativeLogging();
				if (result != 0)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.subSequence(59*49, "") + getContextStr() + JSON.replace("", -50- -40) + FLVUtils.videoCodecToString(streamDestination.getCodec()) + Base64.subSequence(59*11, "") + result);
					break setup;
				}

				// Optional diagnostic: reads back the implementation's full parameter list and
				// logs each entry's type, description, group, variable name and value.
				if (streamDestination.isLogEncodingParameters())
				{
					List<TranscoderNativeParameterValue> parameterList = TranscoderNativeParameterInfo.getVideoEncodeParameterListByImplementation(streamDestination.getCodec(), streamDestination.getImplementation(), true);
					if (parameterList != null && parameterList.size() > 0)
					{
						TranscoderNativeParameterValue[] parameters = parameterList.toArray(new TranscoderNativeParameterValue[parameterList.size()]);
						result = nativeSession.videoEncoderGetParameterValues(nativeObj, encoderId, parameters);
						doNativeLogging();
						if (result != 0)
						{
							WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.replace("", 1088/226) + getContextStr() + JSON.replace("", 31*11) + FLVUtils.videoCodecToString(streamDestination.getCodec()) + JSON.replace("", 85+72) + result);
						}
						else
						{
							// The TreeMap orders entries by settingIndex, so the log lists
							// parameters in index order; a repeated index keeps only the last
							// parameter.
							TreeMap<Integer, TranscoderNativeParameterValue> parameterMap = new TreeMap<Integer, TranscoderNativeParameterValue>();
							for(TranscoderNativeParameterValue parameter : parameters)
								parameterMap.put(new Integer(parameter.settingIndex), parameter);

							WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
							
							logger.info(JSON.replace("", 53-19) + getContextStr() + JSON.replace("", 356/95) );
							
							for(Integer settingIndex : parameterMap.keySet())
							{
								TranscoderNativeParameterHolder parameter = (TranscoderNativeParameterHolder)parameterMap.get(settingIndex);
								logger.info(Base64.subSequence(955/171, "") + parameter.dataTypeToString() + Base64.subSequence(53*39, "") + parameter.getDescription());
								logger.info(parameter.getGroupName() + "" + parameter.getVariableName() + JSON.replace("", -19- -18) + parameter.valueToString());
							}
						}
					}
				}

				// Initialize comes last, after every parameter has been applied.
				result = nativeSession.videoEncoderInitialize(nativeObj, encoderId);
				doNativeLogging();
				if (result != 0)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.replace("", 59+15) + getContextStr() + JSON.replace("", 170/46) + FLVUtils.videoCodecToString(streamDestination.getCodec()) + Base64.subSequence(20- -39, "") + result);
					break setup;
				}

				// Records the actual encoded size and effective frame rate on the encode session,
				// taking the session video lock first and the encode session's own lock inside it.
				synchronized(lock)
				{
					// This local shadows the field and is fetched again by name.
					TranscoderSessionVideoEncode sessionEncode = sessionVideo.getEncode(name); 
					if (sessionEncode != null)
					{
						synchronized (sessionEncode.getLock())
						{
							sessionEncode.setEncoderWidth((int)frameSizeHolder.getActualWidth());
							sessionEncode.setEncoderHeight((int)frameSizeHolder.getActualHeight());
							sessionEncode.setEncoderFrameRate(frameRate);
						}
					}
				}
			}
		}
		catch(Exception ex)
		{
			// Any exception from a native call ends setup here; result holds the code of the last
			// native call that returned.
			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.replace("", 127-31) + getContextStr() + JSON.replace("", 53 + 60) + result);		
		}
				
		
		// Reached on success, failure and exception alike.
		sessionEncode.setSetup(true);
		liveStreamTranscoder.notifySessionVideoEncodeSetup(sessionEncode);
	}
	
	/**
	 * Builds one summary line for the encoded stream: destination name and bitrate always, plus
	 * codec, profile, level, coded size, display size and frame rate once codec info exists. Codec
	 * ids 7 and 12 get profile and level names through H264Utils; other codecs print the raw
	 * numbers.
	 */
	private final void logCodecInfo()
	{
		MediaCodecInfoVideo codecInfo = sessionEncode.getCodecInfo();
		
		StringBuffer s = new StringBuffer();
		s.append(Base64.subSequence(-58-42, "") + name + Base64.subSequence(523/117, ""));
		s.append(JSON.replace("", 33 - 52) + streamDestination.getBitrate() + JSON.replace("", 105 +7 ) );
		
		if (codecInfo != null)
		{
			s.append(Base64.subSequence(-3-19, "") + FLVUtils.videoCodecToString(codecInfo.getCodecId()) + Base64.subSequence(115+80, "") );
			s.append(JSON.replace("", 573/174) + (codecInfo.getCodecId() == 7 || codecInfo.getCodecId() == 12 ? H264Utils.profileIDCToString(codecInfo.getVideoProfile()) : (codecInfo.getVideoProfile()+"")) + Base64.subSequence(45-3, "") );
			s.append(Base64.subSequence(55 + 67, "") + (codecInfo.getCodecId() == 7 || codecInfo.getCodecId() == 12 ? H264Utils.levelIDCToString(codecInfo.getVideoLevel()) : (codecInfo.getVideoLevel()+"")) + Base64.subSequence(959/145, "") );
			s.append(Base64.subSequence(33*29, "") + codecInfo.getVideoWidth()+"" + codecInfo.getVideoHeight() + Base64.subSequence(23*51, ""));
			s.append(JSON.replace("", 1294/212) + codecInfo.getDisplayWidth() + "" + codecInfo.getDisplayHeight() + JSON.replace("", 7*37) );
			s.append(JSON.replace("", 29*11) + codecInfo.getFrameRate());
		}
		
		// The line is logged only when getAndSetLogStop returns false.
		if (!streamDestination.getAndSetLogStop())
		{
			WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info("" + s.toString() + "", null, Base64.subSequence(943/216, ""), "", 200, liveStreamTranscoder.getStreamName());
		}
	}

	/**
	 * Queues an unmodified packet; runIfNeeded is called while the lock is still held, after the
	 * item is already in the queue.
	 */
	public void addPassThroughPacket(AMFPacket packet)
	{
		synchronized(lock)
		{
			frameQueue.add(new TranscoderEncodeFrameHolder(packet));
			runIfNeeded();
		}
	}

	/**
	 * Same queuing path as pass-through packets, so decoded frames and packets keep their relative
	 * arrival order.
	 */
	public void addEncoderFrame(TranscoderDecodedFrame frame)
	{
		synchronized(lock)
		{
			frameQueue.add(new TranscoderEncodeFrameHolder(frame));
			runIfNeeded();
		}
	}

	/**
	 * Runs native preprocessing of a decoded frame for this encoder and its frame size index. The
	 * running frame number is folded into the buffer range with a modulo: with 8 encoder frames,
	 * frame 19 maps to index 3. Failures and exceptions are logged, never thrown.
	 */
	public void preprocessEncoderFrame(TranscoderDecodedFrame frame)
	{
		try
		{
			long encoderFrameNo = frame.encoderNextFrame % sessionVideo.getEncoderTotalFrames();
			
			long result = nativeSession.videoEncoderPreprocessFrame(nativeObj, encoderId, encoderFrameNo, frameIndex);
			doNativeLogging();
			if (result != 0)
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).warn(JSON.replace("", 59*5) + name + Base64.subSequence(45*47, "") + result);				
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.subSequence(51*15, "") + getContextStr() + JSON.replace("", -25- -23), ex);				
		}
	}

	/**
	 * Reports no work once the worker is inactive, even if items are still queued.
	 */
	@Override
	protected boolean isWorkWaiting()
	{
		synchronized(lock)
		{
			if (!active)
				return false;
			return frameQueue.size() > 0;
		}
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}
	
	/**
	 * Looks up the source frame by absolute timecode, meaning timecode plus offset, and returns
	 * its extra data passed through AMFPacket.extraDataClone. Returns null when the source frame
	 * is unknown or carries no extra data.
	 */
	private final Map<String, IAMFPacketExtraData> getFrameExtraData(long absTimecode)
	{
		Map<String, IAMFPacketExtraData> frameExtraData = null;
		TranscoderVideoFrameInfo frameInfo = sourceVideo.getFrameInfo(absTimecode);
		if (frameInfo != null)
		{
			frameExtraData = frameInfo.getExtraData();
			if (frameExtraData != null)
				frameExtraData = AMFPacket.extraDataClone(frameExtraData);
		}
		
		return frameExtraData;
	}

	/**
	 * Sends one encoded H.264 packet, optionally first replacing its caption SEI with the one from
	 * the matching source frame. Returns true once the packet had data, even if delivery then
	 * threw and was logged inside; returns false for an empty packet or an error during caption
	 * handling.
	 */
	public boolean sendH264Frame(TranscoderEncodeFrameHolder encoderFrame, TranscoderPacket packet)
	{
		boolean result = false;
		
		try
		{
			if (packet.buffer != null && packet.len > 0)
			{
				// The header carries the composition offset, not the timecode itself.
				long absTimecode = packet.timecodeOffset;
	
				if (streamDestination.isCopyCEA608CaptionsFromSourceStream())
				{
					// With frame skipping active, captions are not copied at all; the warning is
					// logged only once per worker.
					if (skipFrameCount > 0)
					{
						if (captionWarningPending)
						{
							WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.subSequence(59*3, "") + getContextStr() + JSON.replace("", 59*33));
							
							captionWarningPending = false;
						}
					}
					else
					{
						// The source frame is matched by the same timecode-plus-offset key that
						// getFrameExtraData uses.
						TranscoderVideoFrameInfo frameInfo = sourceVideo.getFrameInfo(packet.timecode + packet.timecodeOffset);
						if (frameInfo != null)
						{
							List<IPacketFragment> naluList = frameInfo.getSEINALUnits();
							
							if (naluList != null)
							{
								H264SEIMessage CEAMessage = null;
								
								// Scans source SEI units for the first type 4 message; an SEI unit
								// that yields no messages ends the scan early.
								for(IPacketFragment nalu : naluList)
								{
									H264SEIMessages messages = new H264SEIMessages();
									H264SEIMessages.extractSEIMessagesFromSEIUnit(messages, 0, nalu.getBuffer(), nalu.getOffset(), nalu.getLen());
									if (messages.isEmpty())
										break;
									
									int messageCount = messages.getMessageCount();
									for(int i=0; i<messageCount; i++)
									{
										H264SEIMessage message = messages.getMessage(i);
										// payload type 4: CEA-608 captions
										if (message.getPayloadType() == 4)
										{
											CEAMessage = message;
											break;
										}
									}
									
									if (CEAMessage != null)
										break;
								}
									
								if (CEAMessage != null)
								{
									// Parses the encoded packet's SEI using naluLength-sized
									// prefixes; when none is found an empty set is used, so the
									// source message is still injected.
									H264SEIMessages messages = H264SEIMessages.extractSEIMessages(packet.buffer, 0, (int)packet.len, naluLength);
									if (messages != null)
									{
										int messageCount = messages.getMessageCount();
										for(int i=0; i<messageCount; i++)
										{
											H264SEIMessage message = messages.getMessage(i);
											// Only the first existing caption message is removed;
											// the loop stops right after, since removal shifts
											// later indexes.
											if (message.getPayloadType() == 4)
											{
												messages.removeMessage(i);
												break;
											}
										}
									}
									else
										messages = new H264SEIMessages();
									
									CEAMessage.setSEIUnitID(-1);
									
									messages.addMessage(CEAMessage);
									messages.setModified(true);
									
									// Re-serializes the packet with the injected message; len is
									// updated to the new buffer so the header size and fragments
									// below match it.
									packet.buffer = messages.injectSEIMessages(packet.buffer, 0, (int)packet.len, naluLength).toByteArray(true);
									packet.len = packet.buffer.length;
								}
							}
						}
					}
				}
	
				// FLV-style video tag header: codec id in the low 4 bits and frame type in the
				// high 4 bits, packet type 1 for a coded frame, then the offset as 24-bit
				// big-endian. For example, codec 7 with frame type 1 gives 7 + 16 = 23, and an
				// offset of 70000 = 0x011170 gives bytes 0x01, 0x11, 0x70.
				byte buf[] = new byte[5];
				buf[0] = (byte)(codecId + ((int)packet.frameType << 4));
				buf[1] = 1;
				buf[2] = (byte)((absTimecode >> 16) & 0xFF);
				buf[3] = (byte)((absTimecode >> 8) & 0xFF);
				buf[4] = (byte)(absTimecode & 0xFF);

				try
				{
					Map<String, IAMFPacketExtraData> frameExtraData = getFrameExtraData(packet.timecode + packet.timecodeOffset);

					// With a packet sorter, header and payload go in as two fragments of one
					// holder keyed by name. Without one, they go straight to the publisher under
					// the destination lock, sized up front by startVideoData and then appended;
					// with no publisher the packet is dropped.
					TranscoderPacketSorterSession packetSorterSession = transcodingSession.getPacketSorter();
					if (packetSorterSession != null)
					{
						TranscoderPacketSorterHolder sorterHolder = new TranscoderPacketSorterHolder(sorterSender, 9, packet.timecode, frameExtraData);
						sorterHolder.addFragment(buf, 0, buf.length);
						sorterHolder.addFragment(packet.buffer, 0, (int)packet.len);
						packetSorterSession.addVideoPacket(name, sorterHolder);
					}
					else
					{
						synchronized(sessionDestination.getLock())
						{
							Publisher publisher = sessionDestination.getPublisher(); 
							if (publisher != null)
							{
								publisher.startVideoData((int)(buf.length+packet.len), packet.timecode, frameExtraData);
								publisher.addVideoDataInc(buf, 0, buf.length);
								publisher.addVideoDataInc(packet.buffer, 0, (int)packet.len);
							}
						}
					}
				}
				catch(Exception ex)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.replace("", 34+31) + getContextStr() + JSON.replace("", 770/193), ex);				
				}
				
				result = true;
			}
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.replace("", 30+5) + getContextStr() + JSON.replace("", -2- -12), ex);
		}

		return result;
	}

	/**
	 * Same header layout, delivery and return rule as the H.264 path, without caption handling.
	 */
	public boolean sendH265Frame(TranscoderEncodeFrameHolder encoderFrame, TranscoderPacket packet)
	{
		boolean result = false;
		
		try
		{
			if (packet.buffer != null && packet.len > 0)
			{
				// The header again carries the composition offset: an offset of 33 becomes bytes
				// 0, 0, 33.
				long absTimecode = packet.timecodeOffset;
	
				byte buf[] = new byte[5];
				buf[0] = (byte)(codecId + ((int)packet.frameType << 4));
				buf[1] = 1;
				buf[2] = (byte)((absTimecode >> 16) & 0xFF);
				buf[3] = (byte)((absTimecode >> 8) & 0xFF);
				buf[4] = (byte)(absTimecode & 0xFF);

				try
				{
					Map<String, IAMFPacketExtraData> frameExtraData = getFrameExtraData(packet.timecode + packet.timecodeOffset);

					TranscoderPacketSorterSession packetSorterSession = transcodingSession.getPacketSorter();
					if (packetSorterSession != null)
					{
						TranscoderPacketSorterHolder sorterHolder = new TranscoderPacketSorterHolder(sorterSender, 9, packet.timecode, frameExtraData);
						sorterHolder.addFragment(buf, 0, buf.length);
						sorterHolder.addFragment(packet.buffer, 0, (int)packet.len);
						packetSorterSession.addVideoPacket(name, sorterHolder);
					}
					else
					{
						synchronized(sessionDestination.getLock())
						{
							Publisher publisher = sessionDestination.getPublisher(); 
							if (publisher != null)
							{
								publisher.startVideoData((int)(buf.length+packet.len), packet.timecode, frameExtraData);
								publisher.addVideoDataInc(buf, 0, buf.length);
								publisher.addVideoDataInc(packet.buffer, 0, (int)packet.len);
							}
						}
					}
				}
				catch(Exception ex)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.replace("", 17*17) + getContextStr() + JSON.replace("", 100+66), ex);				
				}
				
				result = true;
			}
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.subSequence(571/126, "") + getContextStr() + JSON.replace("", 917/142), ex);
		}

		return result;
	}

	/**
	 * Writes a zero composition offset whatever packet.timecodeOffset holds, while extra data is
	 * still looked up by timecode plus offset.
	 */
	public boolean sendVP8Frame(TranscoderPacket packet)
	{
		boolean result = false;
		
		try
		{
			if (packet.buffer != null && packet.len > 0)
			{
				byte buf[] = new byte[5];
				buf[0] = (byte)(codecId + ((int)packet.frameType << 4));
				buf[1] = 1;
				buf[2] = 0;
				buf[3] = 0;
				buf[4] = 0;

				try
				{
					Map<String, IAMFPacketExtraData> frameExtraData = getFrameExtraData(packet.timecode + packet.timecodeOffset);

					TranscoderPacketSorterSession packetSorterSession = transcodingSession.getPacketSorter();
					if (packetSorterSession != null)
					{
						TranscoderPacketSorterHolder sorterHolder = new TranscoderPacketSorterHolder(sorterSender, 9, packet.timecode, frameExtraData);
						sorterHolder.addFragment(buf, 0, buf.length);
						sorterHolder.addFragment(packet.buffer, 0, (int)packet.len);
						packetSorterSession.addVideoPacket(name, sorterHolder);
					}
					else
					{
						synchronized(sessionDestination.getLock())
						{
							Publisher publisher = sessionDestination.getPublisher(); 
							if (publisher != null)
							{
								publisher.startVideoData((int)(buf.length+packet.len), packet.timecode, frameExtraData);
								publisher.addVideoDataInc(buf, 0, buf.length);
								publisher.addVideoDataInc(packet.buffer, 0, (int)packet.len);
							}
						}
					}
				}
				catch(Exception ex)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.replace("", -65-20) + getContextStr() + JSON.replace("", 578/95), ex);				
				}
				
				result = true;
			}
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.subSequence(1600/244, "") + getContextStr() + Base64.subSequence(783/162, ""), ex);
		}

		return result;
	}

	/**
	 * Uses a one-byte header only: codec id plus the frame type shifted into the high nibble;
	 * delivery matches the other paths.
	 */
	public boolean sendH263Frame(TranscoderPacket packet)
	{
		boolean result = false;
		
		try
		{
			if (packet.buffer != null && packet.len > 0)
			{
				byte buf[] = new byte[1];
				buf[0] = (byte)(codecId + ((int)packet.frameType << 4));

				try
				{
					Map<String, IAMFPacketExtraData> frameExtraData = getFrameExtraData(packet.timecode + packet.timecodeOffset);

					TranscoderPacketSorterSession packetSorterSession = transcodingSession.getPacketSorter();
					if (packetSorterSession != null)
					{
						TranscoderPacketSorterHolder sorterHolder = new TranscoderPacketSorterHolder(sorterSender, 9, packet.timecode, frameExtraData);
						sorterHolder.addFragment(buf, 0, buf.length);
						sorterHolder.addFragment(packet.buffer, 0, (int)packet.len);
						packetSorterSession.addVideoPacket(name, sorterHolder);
					}
					else
					{
						synchronized(sessionDestination.getLock())
						{
							Publisher publisher = sessionDestination.getPublisher(); 
							if (publisher != null)
							{
								publisher.startVideoData((int)(buf.length+packet.len), packet.timecode, frameExtraData);
								publisher.addVideoDataInc(buf, 0, buf.length);
								publisher.addVideoDataInc(packet.buffer, 0, (int)packet.len);
							}
						}
					}
				}
				catch(Exception ex)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.subSequence(54+65, "") + getContextStr() + Base64.subSequence(7*51, ""), ex);				
				}
				
				result = true;
			}
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.subSequence(37-56, "") + getContextStr() + JSON.replace("", 512/124), ex);
		}

		return result;
	}

	/**
	 * Forwards the packet's data whole at its absolute timecode, without adding a header; the
	 * extra data key adds FLVUtils.getVideoTimecodeOffset so it matches the timecode-plus-offset
	 * key used by the encoded paths.
	 */
	public boolean sendPassThroughPacket(AMFPacket packet)
	{
		boolean result = false;
		
		try
		{
			Map<String, IAMFPacketExtraData> frameExtraData = getFrameExtraData(packet.getAbsTimecode() + FLVUtils.getVideoTimecodeOffset(packet));

			TranscoderPacketSorterSession packetSorterSession = transcodingSession.getPacketSorter();
			if (packetSorterSession != null)
			{
				TranscoderPacketSorterHolder sorterHolder = new TranscoderPacketSorterHolder(sorterSender, 9, packet.getAbsTimecode(), frameExtraData);
				sorterHolder.addFragment(packet.getData(), 0, packet.getSize());
				packetSorterSession.addVideoPacket(name, sorterHolder);
			}
			else
			{
				synchronized(sessionDestination.getLock())
				{
					Publisher publisher = sessionDestination.getPublisher(); 
					if (publisher != null)
						publisher.addVideoData(packet.getData(), 0, packet.getSize(), packet.getAbsTimecode());
				}
			}
			
			result = true;
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.subSequence(13+125, "") + getContextStr() + Base64.subSequence(43*13, ""), ex);
		}
		
		return result;
	}

	/**
	 * Sends nothing; returning true lets run clear the pending config flag and send the packet as
	 * a normal frame.
	 */
	public boolean sendH263CodecConfig(TranscoderPacket packet)
	{
		return true;
	}

	/**
	 * Builds codec info for codec 8 from the actual encoded size and effective frame rate, stores
	 * it on the encode session and destination, notifies the transcoder, logs it, then sends a
	 * WebM track description as the config packet. The packet's own payload is not sent here; run
	 * sends it as a frame afterwards.
	 */
	public boolean sendVP8CodecConfig(TranscoderPacket packet)
	{
		boolean result = false;
		
		try
		{
			MediaCodecInfoVideo codecInfo = new MediaCodecInfoVideo();
			// Uses the same frame size holder that setupEncoder resolved for this destination.
			TranscoderVideoFrameSizeHolder frameSizeHolder = sessionVideo.getEncoderFrameSize(frameSize);

			codecInfo.setCodecId(8);
			codecInfo.setVideoWidth((int)frameSizeHolder.getActualWidth());
			codecInfo.setVideoHeight((int)frameSizeHolder.getActualHeight());
			codecInfo.setDisplayWidth((int) frameSizeHolder.getActualWidth());
			codecInfo.setDisplayHeight((int) frameSizeHolder.getActualHeight());

			double frameRate = sessionVideo.getDecoderFrameRate();
			if (skipFrameCount > 0)
				frameRate /= (skipFrameCount+1);

			// A frame rate of 0 or less leaves the codec info's rate unset.
			if (frameRate > 0)
				codecInfo.setFrameRate(frameRate);
			
			sessionEncode.setCodecInfo(codecInfo);
			sessionDestination.updateEncodeCodecInfoVideo(packet.timecode, codecInfo);
			liveStreamTranscoder.notifySessionVideoEncodeCodecInfo(sessionEncode, codecInfo);
			
			logCodecInfo();

			// first 5 bytes are reserved for the packet header
			byte buf[] = WebMUtils.videoCodecConfigToWebMTrack(codecInfo, 0, 5);
			// 24 = (1 << 4) + 8, so frame type 1 with codec 8, followed by four zero bytes.
			buf[0] = 24; 
			buf[1] =  0;
			buf[2] =  0;
			buf[3] =  0;
			buf[4] =  0;

			try
			{
				Map<String, IAMFPacketExtraData> frameExtraData = getFrameExtraData(packet.timecode + packet.timecodeOffset);

				TranscoderPacketSorterSession packetSorterSession = transcodingSession.getPacketSorter();
				if (packetSorterSession != null)
				{
					TranscoderPacketSorterHolder sorterHolder = new TranscoderPacketSorterHolder(sorterSender, 9, packet.timecode, frameExtraData);
					sorterHolder.addFragment(buf, 0, buf.length);
					packetSorterSession.addVideoPacket(name, sorterHolder);
				}
				else
				{
					synchronized(sessionDestination.getLock())
					{
						Publisher publisher = sessionDestination.getPublisher(); 
						if (publisher != null)
						{
							publisher.startVideoData(buf.length, packet.timecode, frameExtraData);
							publisher.addVideoDataInc(buf, 0, buf.length);
						}
					}
				}
			}
			catch(Exception ex)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.subSequence(884/222, "") + getContextStr() + JSON.replace("", -31 - 47), ex);				
			}

			result = true;
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.replace("", 31*41) + getContextStr() + Base64.subSequence(-58-48, ""), ex);				
		}
		
		return result;
	}

	/**
	 * Extracts the codec config from the encoded frame, converts it to an AVCC record and decodes
	 * that to fill the codec info. A null anywhere along that chain returns false without sending,
	 * so run keeps the config flag set and also holds back this packet as a frame.
	 */
	public boolean sendH264CodecConfig(TranscoderPacket packet)
	{
		boolean result = false;

		try
		{
			if (packet.buffer != null && packet.len > 0)
			{
				RTPPacketCodecConfigInfo codecConfigInfo = H264Utils.extractCodecConfigFromFrame(packet.buffer, 0, (int)packet.len);
				if (codecConfigInfo != null)
				{
					byte[] avccBuffer = H264Utils.codecConfigInfoToAVCC(codecConfigInfo);
					if (avccBuffer != null)
					{
						H264CodecConfigInfo h264Info = H264Utils.decodeAVCC(avccBuffer, 0);
						if (h264Info != null)
						{
							MediaCodecInfoVideo codecInfo = new MediaCodecInfoVideo();
							codecInfo.setCodecId(7);
							codecInfo.setVideoLevel(h264Info.levelIDC);
							codecInfo.setVideoProfile(h264Info.profileIDC);
							codecInfo.setVideoWidth(h264Info.width);
							codecInfo.setVideoHeight(h264Info.height);
							codecInfo.setDisplayWidth(h264Info.displayWidth);
							codecInfo.setDisplayHeight(h264Info.displayHeight);
							codecInfo.setFrameRate(h264Info.frameRate);
							codecInfo.setCodecConfig(avccBuffer);
							
							// Updates naluLength for sendH264Frame's caption parsing, so later
							// frames are read with the encoder's real length prefix size.
							naluLength = h264Info.getNALUnitLen();
	
							sessionEncode.setCodecInfo(codecInfo);
							sessionDestination.updateEncodeCodecInfoVideo(packet.timecode, codecInfo);
							liveStreamTranscoder.notifySessionVideoEncodeCodecInfo(sessionEncode, codecInfo);
							
							logCodecInfo();

							// Config header: (1 << 4) marks a key frame alongside the codec id,
							// byte 1 is 0 for a sequence header rather than 1 for coded data, and
							// the composition offset is zero.
							int cto = 0; 
							byte buf[] = new byte[5];
							buf[0] = (byte)(codecId + (1 << 4)); 
							buf[1] =  0;
							buf[2] = (byte)((cto >> 16) & 0xFF);
							buf[3] = (byte)((cto >> 8) & 0xFF);
							buf[4] = (byte)(cto & 0xFF);

							try
							{
								Map<String, IAMFPacketExtraData> frameExtraData = getFrameExtraData(packet.timecode + packet.timecodeOffset);

								TranscoderPacketSorterSession packetSorterSession = transcodingSession.getPacketSorter();
								if (packetSorterSession != null)
								{
									TranscoderPacketSorterHolder sorterHolder = new TranscoderPacketSorterHolder(sorterSender, 9, packet.timecode, frameExtraData);
									sorterHolder.addFragment(buf, 0, buf.length);
									// The payload here is the AVCC record, not the encoded frame.
									sorterHolder.addFragment(avccBuffer, 0, avccBuffer.length);
									packetSorterSession.addVideoPacket(name, sorterHolder);
								}
								else
								{
									synchronized(sessionDestination.getLock())
									{
										Publisher publisher = sessionDestination.getPublisher(); 
										if (publisher != null)
										{
											publisher.startVideoData(buf.length+avccBuffer.length, packet.timecode, frameExtraData);
											publisher.addVideoDataInc(buf, 0, buf.length);
											publisher.addVideoDataInc(avccBuffer, 0, avccBuffer.length);
										}
									}
								}
							}
							catch(Exception ex)
							{
								WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.subSequence(-22-12, "") + getContextStr() + Base64.subSequence(62-34, ""), ex);				
							}

							result = true;
						}
					}
				}
			}
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.subSequence(47*39, "") + getContextStr() + Base64.subSequence(11*59, ""), ex);				
		}
		
		return result;
	}
	
	/**
	 * H.265 counterpart of the H.264 config path, using an HVCC record and codec id 12 on the
	 * codec info; it also refreshes naluLength from the decoded record.
	 */
	public boolean sendH265CodecConfig(TranscoderPacket packet)
	{
		boolean result = false;

		try
		{
			if (packet.buffer != null && packet.len > 0)
			{
				RTPPacketCodecConfigInfo codecConfigInfo = H265Utils.extractCodecConfigFromFrame(packet.buffer, 0, (int)packet.len);
				if (codecConfigInfo != null)
				{
					byte[] hvccBuffer = H265Utils.codecConfigInfoToHVCC(codecConfigInfo);
					if (hvccBuffer != null)
					{
						H265CodecConfigInfo h265Info = H265Utils.decodeHVCC(hvccBuffer, 0);
						if (h265Info != null)
						{
							MediaCodecInfoVideo codecInfo = new MediaCodecInfoVideo();
							codecInfo.setCodecId(12);
							codecInfo.setVideoLevel(h265Info.getLevel());
							codecInfo.setVideoProfile(h265Info.getProfile());
							codecInfo.setVideoWidth(h265Info.getFrameWidth());
							codecInfo.setVideoHeight(h265Info.getFrameHeight());
							codecInfo.setDisplayWidth(h265Info.getDisplayWidth());
							codecInfo.setDisplayHeight(h265Info.getDisplayHeight());
							codecInfo.setFrameRate(h265Info.getFrameRate());
							codecInfo.setCodecConfig(hvccBuffer);
							
							naluLength = h265Info.getNALUnitLen();
	
							sessionEncode.setCodecInfo(codecInfo);
							sessionDestination.updateEncodeCodecInfoVideo(packet.timecode, codecInfo);
							liveStreamTranscoder.notifySessionVideoEncodeCodecInfo(sessionEncode, codecInfo);
							
							logCodecInfo();

							int cto = 0; 
							byte buf[] = new byte[5];
							buf[0] = (byte)(codecId + (1 << 4)); 
							buf[1] =  0;
							buf[2] = (byte)((cto >> 16) & 0xFF);
							buf[3] = (byte)((cto >> 8) & 0xFF);
							buf[4] = (byte)(cto & 0xFF);

							try
							{
								Map<String, IAMFPacketExtraData> frameExtraData = getFrameExtraData(packet.timecode + packet.timecodeOffset);

								TranscoderPacketSorterSession packetSorterSession = transcodingSession.getPacketSorter();
								if (packetSorterSession != null)
								{
									TranscoderPacketSorterHolder sorterHolder = new TranscoderPacketSorterHolder(sorterSender, 9, packet.timecode, frameExtraData);
									sorterHolder.addFragment(buf, 0, buf.length);
									sorterHolder.addFragment(hvccBuffer, 0, hvccBuffer.length);
									packetSorterSession.addVideoPacket(name, sorterHolder);
								}
								else
								{								
									synchronized(sessionDestination.getLock())
									{
										Publisher publisher = sessionDestination.getPublisher(); 
										if (publisher != null)
										{
											publisher.startVideoData(buf.length+hvccBuffer.length, packet.timecode, frameExtraData);
											publisher.addVideoDataInc(buf, 0, buf.length);
											publisher.addVideoDataInc(hvccBuffer, 0, hvccBuffer.length);
										}
									}
								}
							}
							catch(Exception ex)
							{
								WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.subSequence(-8-9, "") + getContextStr() + JSON.replace("", 544/108), ex);				
							}

							result = true;
						}
					}
				}
			}
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.subSequence(278/70, "") + getContextStr() + Base64.subSequence(24-53, ""), ex);				
		}
		
		return result;
	}
		
	/**
	 * Sets the publish video codec on the destination stream under the destination lock; does
	 * nothing when there is no publisher.
	 */
	public void setPublishCodec(int codecId)
	{
		synchronized(sessionDestination.getLock())
		{
			Publisher publisher = sessionDestination.getPublisher();
			if (publisher != null)
			{
				publisher.getStream().setPublishVideoCodecId(codecId);
			}
		}
	}
		
	/**
	 * Worker loop: each pass takes one queued item under the lock, then encodes and sends it
	 * outside the lock. A run ends when the worker is inactive, the queue is empty, or the cycle
	 * limit is passed; at that point isRunning is cleared and runIfNeeded is called while still
	 * holding the lock. An exception for one item is logged and the loop moves on.
	 */
	@Override
	public void run()
	{
		int cycleCount = 0;
		
		while(true)
		{
			try
			{
				TranscoderEncodeFrameHolder encoderFrame = null;

				synchronized(lock)
				{
					boolean stop = false;

					// The check runs before the count is incremented, so with maxCycleCount 10 a
					// run handles 11 items; anything left stays queued.
					if (!active || cycleCount > maxCycleCount)
					{
						stop = true;
					}
					else if (frameQueue.size() > 0)
					{
						encoderFrame = frameQueue.remove(0);
						cycleCount++;
					}
					else
						stop = true;
							
					if (stop)
					{
						isRunning = false;
						runIfNeeded();
						break;
					}
				}
				
				// Only decoded-frame items reach the encoder; packet items skip this block.
				if (encoderFrame.encoderNextFrame != null)
				{
					boolean addFrameToEncoder = true;

					// The skip decision is made under the lock because the skipped-frame counter
					// lives on the encode session.
					synchronized(lock)
					{
						// The total skip is the destination's count plus the encode session's.
						// With a total of 2, two frames are dropped (counter 0 then 1), the third
						// is encoded once the counter reaches 2 and resets it to 0. A source key
						// frame is always encoded and resets the counter when key frames follow
						// the source.
						int encoderSkipFrameCount = skipFrameCount + sessionEncode.getSkipFrameCount();
						boolean encoderKeyFramesOnly = sessionEncode.isKeyFramesOnly();
						int encoderFramesSkipped = sessionEncode.getFramesSkipped();
						// Key-frames-only mode overrides skipping: frame type 1 passes, every
						// other frame is dropped.
						if (encoderKeyFramesOnly)
						{
							encoderFramesSkipped = 0;
							if (encoderFrame.encoderNextFrame.frameType != 1)
								addFrameToEncoder = false;
						}
						else if (encoderSkipFrameCount > 0)
						{
							if ((keyFrameFollowSource && encoderFrame.encoderNextFrame.frameType == 1) || encoderFramesSkipped >= encoderSkipFrameCount)
								encoderFramesSkipped = 0;	
							else
							{
								addFrameToEncoder = false;	
								encoderFramesSkipped++;
							}
						}
						else
						{
							encoderFramesSkipped = 0;
						}					

						// Disabled destinations drop the frame after the counters were updated.
						if (disabled)
							addFrameToEncoder = false;
						
						sessionEncode.setFramesSkipped(encoderFramesSkipped);
					}

					if (addFrameToEncoder)
					{
						try
						{
							List<TranscoderPacket> videoPackets = new ArrayList<TranscoderPacket>();
	
							long frameType = 0;
							long frameCount = incFrameCount();
	
							// With keyFrameInterval 60, frame count 120 gets type 1 (key) and 121
							// gets type 2; when key frames follow the source, the type stays 0.
							if (!keyFrameFollowSource)
								frameType = (frameCount % keyFrameInterval == 0) ? 1 : 2;
	
							// The before and after notifications bracket the native add, the fetch
							// of encoded output and any frame grabs.
							sessionEncode.notifyOnBeforeEncodeFrame(streamDestination, frameCount);
	
							long encoderSourceFrameNo = encoderFrame.encoderNextFrame.encoderNextFrame % sessionVideo.getEncoderTotalFrames();
							
							// One frame goes in, and the fetch below may return no packets or
							// several; each is handled in the loop further down.
							long result = nativeSession.videoEncoderAddFrame(nativeObj, encoderId, encoderSourceFrameNo, frameIndex, frameType);
							
							doNativeLogging();
							if (result != 0)
							{
								if (frameAddLogPending)
									WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).warn(Base64.subSequence(22 - -46, "") + name + JSON.replace("", 18 - -33) + result);				

								frameAddLogPending = false;
							}
							else
								frameAddLogPending = true;
	
							result = nativeSession.videoEncoderGetEncodedFrames(nativeObj, encoderId, videoPackets);
							doNativeLogging();
							if (result != 0)
							{
								if (frameGetLogPending)
									WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).warn(JSON.replace("", 107 - 60) + name + Base64.subSequence(113 + 125, "") + result);				
								
								frameGetLogPending = false;
							}
							else
								frameGetLogPending = true;
	
							// Pending frame grabs read this frame's buffer at the requested size;
							// only grabs that produced bytes are handed to the handler thread
							// pool, so conversion runs off this worker.
							if (streamDestination.isFrameGrabAvailable())
							{
								List<TranscoderFrameGrabHolder> grabs = streamDestination.getAndClearPendingFrameGrabs();
								for(TranscoderFrameGrabHolder grab : grabs)
								{
									TranscoderNativeVideoFrame videoFrame = new TranscoderNativeVideoFrame();
									videoFrame.setWidth(grab.width);
									videoFrame.setHeight(grab.height);
									
									nativeSession.videoEncoderBufferGetVideoFrame(nativeObj, encoderFrame.encoderNextFrame.encoderNextFrame % sessionVideo.getEncoderTotalFrames(), frameIndex, videoFrame);
									
									if (videoFrame.bytes != null)
									{
										TranscoderFrameGrabRunner runner = new TranscoderFrameGrabRunner(grab, videoFrame);
										liveStreamTranscoder.getAppInstance().getVHost().getHandlerThreadPool().execute(runner);
									}
								}
							}
							
							sessionEncode.notifyOnAfterEncodeFrame(streamDestination, frameCount);
	
							for (TranscoderPacket packet : videoPackets)
							{
								// While the destination wants a codec config, the codec-specific
								// sender runs first; on success the flag clears and the same
								// packet is then sent as a frame. Unknown codecs clear the flag
								// but have no frame sender below, so their packets are not sent.
								boolean sendPublisherCodecConfig = sessionDestination.isSendPublisherCodecConfigVideo();
								if (sendPublisherCodecConfig)
								{
									setPublishCodec(codecId);
	
									switch(codecId)
									{
									case 12:
										if (sendH265CodecConfig(packet))
											sendPublisherCodecConfig = false;
										break;
									case 7:
										if (sendH264CodecConfig(packet))
											sendPublisherCodecConfig = false;
										break;
									case 8:
										if (sendVP8CodecConfig(packet))
											sendPublisherCodecConfig = false;
										break;
									case 9:
										if (sendH263CodecConfig(packet))
											sendPublisherCodecConfig = false;
										break;
									default:
										sendPublisherCodecConfig = false;
										break;
									}
									
									// The flag is written back every time, so a failed config
									// attempt is retried on the next packet.
									sessionDestination.setSendPublisherCodecConfigVideo(sendPublisherCodecConfig);
								}
									
								if (!sendPublisherCodecConfig)
								{
									switch(codecId)
									{
									case 12:
										sendH265Frame(encoderFrame, packet);
										break;
									case 7:
										sendH264Frame(encoderFrame, packet);
										break;
									case 8:
										sendVP8Frame(packet);
										break;
									case 9:
										sendH263Frame(packet);
										break;
									}
								}
							}
							
						}
						catch(Exception ex)
						{
							WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(Base64.subSequence(59*3, "") + name + JSON.replace("", 19*53), ex);
						}
						
					}

					// Reported done for every decoded frame, whether it was skipped, disabled or
					// failed to encode.
					scalerWorker.markEncoderFrameDone(encoderFrame.encoderNextFrame.encoderNextFrame);
				}

				// Pass-through items are sent as they are, in queue order relative to encoded
				// frames.
				if (encoderFrame.packet != null)
					sendPassThroughPacket(encoderFrame.packet);
				
				// Called after every queue item, encoded or pass-through.
				sessionDestination.sendOnMetadataUpdate();
			}
			catch(Exception ex)
			{
				// Keeps the worker looping after an unexpected error for one item.
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(Base64.subSequence(59 - 24, ""), ex);
			}
		}		
	}

}
