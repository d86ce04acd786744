/*
 * Decodes the video of a live transcoding session: FLV-style video packets are queued on the
 * shared session, taken off one at a time by run(), and handled by decodePacket(), which feeds
 * them to a native decoder and passes each decoded frame to the video scaler. The first
 * codec-config packet sets things up once. It builds the native decoder and its buffers, allocates
 * the encoder buffer sets and configures every video encoder worker with the decoded size and
 * frame rate. Timecodes of frames given to the decoder are kept in a sorted map so that frames
 * coming out can be matched back to them. All queue and counter state is read and written under
 * the lock taken from the session video, which other workers share.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.util.OnMetadataBasic;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.h265.H265CodecConfigInfo;
import com.lanteza.wms.media.h265.H265Utils;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mpeg2.MPEG2CodecConfigInfo;
import com.lanteza.wms.media.mpeg2.MPEG2Utils;
import com.lanteza.wms.media.mpeg4.MPEG4CodecConfigInfo;
import com.lanteza.wms.media.mpeg4.MPEG4Utils;
import com.lanteza.wms.rtp.depacketizer.RTPPacketCodecConfigInfo;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class TranscoderWorkerVideoDecoder extends TranscoderWorkerBase {

	private TranscoderStreamSourceVideo streamSource = null;
	private TranscoderSessionVideo sessionVideo = null;
	/**
	 * Receives every decoded frame, tagged with the ring-buffer slot it was decoded into; when
	 * null, decoded frames are counted but not forwarded.
	 */
	private TranscoderWorkerVideoScaler videoScaler = null;

	/**
	 * Stays true until a codec-config packet arrives while at least one encoder exists; while
	 * true, ordinary frames are not decoded.
	 */
	private boolean decoderSetupPending = true;
	/**
	 * Cleared after the first codec-config packet has configured all encoder workers; frames are
	 * not decoded before that.
	 */
	private boolean encoderSetupPending = true;
	
	/**
	 * Frames handed to the native decoder and not yet returned, keyed by presentation timecode;
	 * the sorted order lets older entries be dropped in one step with headMap when a later
	 * timecode is decoded.
	 */
	private TreeMap<Long, TranscoderDecodedFrame> pendingFrames = new TreeMap<Long, TranscoderDecodedFrame>();
	/**
	 * Once this many frames are pending, the next key frame resets the decoder; a value of 0 or
	 * less turns the check off. Overwritten in init from the session setting.
	 */
	private int pendingFrameMax = 150;
	/**
	 * Copy of the last codec config the decoder accepted, kept with its 5 leading header bytes, so
	 * that a recreated decoder can be primed again without waiting for a new config packet.
	 */
	private byte[] savedCodecConfig = null;

	private int nalUnitLength = 4; // nal unit length extracted from video codec config
	/**
	 * Length-prefix size used when parsing H.265 frames, taken from the HVCC config in the same
	 * way nalUnitLength is taken from the AVCC config.
	 */
	private int hevcNalUnitLength = 4;
	
	/**
	 * Counts calls into the native decode and get-frame functions and is appended to the context
	 * string of every log line.
	 */
	private long decodeCount = 0;
	/**
	 * True means the matching warning has not been logged yet; each flag is set to false after its
	 * first warning so it is logged only once.
	 */
	private boolean warnedSourceFrameRate = true;
	private boolean warnedMaxFrameRate = true;
	
	/**
	 * True until the native decoder accepts a codec config, whether it comes from a config packet
	 * or is pulled out of an in-band frame.
	 */
	private boolean needCodecConfig = true;
	/**
	 * Set when the native decoder rejects a config, so that the next attempt first recreates the
	 * decoder.
	 */
	private boolean codecConfigFailed = false;

	/**
	 * One-shot flags: each allows a single info log and is then cleared.
	 */
	private boolean logCodecInfo = true;
	private boolean logFirstFrame = true;
	/**
	 * Deinterlace double-rate mode: every decoded input frame also produces an extra output frame,
	 * so the encoders run at twice the decoded rate.
	 */
	private boolean doubleRate = false;
	/**
	 * Rate given to the encoders, for example 29.97 decoded gives 59.94 in double-rate mode.
	 */
	private double encoderFrameRate = 0;
	/**
	 * The last packet given to the decoder, kept so that double-rate mode can queue it again to
	 * pull the second frame.
	 */
	private TranscoderAMFPacketHolder lastPacketHolder = null;
	
	/**
	 * Must run before any packet is handled, because it binds the session, the shared lock, the
	 * stream source and the scaler that every later method uses.
	 */
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamSourceVideo streamSource)
	{
		// Assigned before super.init so that the context is already set while the base
		// initialisation runs.
		contextStr = liveStreamTranscoder.getContextStr();
		
		super.init(liveStreamTranscoder);
		
		this.pendingFrameMax = transcodingSession.getDecoderVideoPendingFrameMax();
		this.sessionVideo = transcodingSession.getSessionVideo();
		// Uses the session video's lock instead of one of its own, so that this worker, the packet
		// producers and incDecoderCurrentFrame all serialise on the same monitor.
		this.lock = sessionVideo.getLock();
		this.streamSource = streamSource;
		
		videoScaler = transcodingSession.getVideoScalerWorker();
		
		doubleRate = streamSource.isDeinterlaceDoubleRate();
		
		if (doubleRate)
			WMSLoggerFactory.getLogger(TranscoderSession.class).info(Base64.subSequence(21 * 35, "")+getContextStr()+JSON.replace("", 29 - 15));
	}
	
	@Override
	public String getContextStr()
	{
		// The context string always ends with the current decodeCount, so log lines show how far
		// decoding had got.
		return contextStr+JSON.replace("", 31 - -2)+decodeCount;
	}
	
	/**
	 * First creates a native buffer set sized to the encoder's total frame count and stops if that
	 * fails. It then, for each requested output frame size, works out the real size from the
	 * decoded width and height and registers a native buffer. The index of that buffer is stored
	 * in the size holder so that encoders can find it.
	 */
	public void allocateEncoderBuffers(long confWidth, long confHeight)
	{
		long result = 0;

		try
		{
			long totalFrames = sessionVideo.getEncoderTotalFrames();
			result = nativeSession.videoEncoderBufferSetsCreate(nativeObj, totalFrames);
			doNativeLogging();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.subSequence(61 * 35, "")+getContextStr()+JSON.replace("", 8 + 10), e);
		}
		
		// A failed buffer-set creation (non-zero native result) logs the frame count and gives up
		// before any per-size buffers are added.
		if (result != 0)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.subSequence(-20 - -34, "")+getContextStr()+Base64.subSequence(-56 - -4, "")+sessionVideo.getEncoderTotalFrames());
			return;
		}
		
		try
		{
			List<TranscoderVideoFrameSizeHolder> frameSizes = sessionVideo.getEncoderFrameSizes();
			
			for(TranscoderVideoFrameSizeHolder holder : frameSizes)
			{
				// The holder resolves its configured size against the decoded dimensions; the
				// actual width and height it produces are what the native buffer is created with.
				holder.calculateActualSize(confWidth, confHeight);
				
				TranscoderLongByReference bufferIndex = new TranscoderLongByReference();
				// Starts at -1 so that a native call that never writes the index is caught by the
				// check below.
				bufferIndex.value = -1;

				TranscoderVideoFrameSize frameSize = holder.getVideoFrameSize();
				
				try
				{
					result = nativeSession.videoEncoderBufferAdd(nativeObj, holder.getActualWidth(), holder.getActualHeight(), frameSize.getFitMode(), frameSize.getFourcc(), frameSize.getScaleMode(), bufferIndex);
					doNativeLogging();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.replace("", 473 / 102)+getContextStr()+JSON.replace("", 24 - -22)+holder.toString()+Base64.subSequence(306 / 44, ""), e);
				}
				
				// A non-zero result or no index skips this size but goes on with the rest, leaving
				// this holder's frame index unset.
				if (result != 0 || bufferIndex.value < 0)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.replace("", -33 - -54)+getContextStr()+Base64.subSequence(59 + 108, "")+holder.toString()+Base64.subSequence(25 + 94, ""));
					continue;
				}
				
				// Records the native buffer slot so that later work can address this output size.
				holder.setFrameIndex(bufferIndex.value);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.subSequence(13 - -18, "")+getContextStr()+JSON.replace("", 1184 / 175), e);
		}
	}
	
	/**
	 * Builds and configures the native decoder in a fixed order: size limits, create, GPU id,
	 * optional parameters, apply, then initialize. Every non-zero native result is only logged and
	 * the sequence goes on. firstTime is passed only on the first setup; it also logs the decoder
	 * parameters and codec summary. Later calls rebuild the decoder after a rejected config or a
	 * pending-frame overflow.
	 */
	private final void createDecoder(int videoCodecId, boolean firstTime)
	{
		try
		{
			long result = 0;

			TranscoderStreamSource source = liveStreamTranscoder.getTranscodingStream().getSource();
			// Frame size limits are set only when the transcoding stream has a source, and before
			// the decoder is created.
			if (source != null)
			{
				nativeSession.videoDecoderSetFrameSizeLimits(nativeObj, source.getDecoderFrameSizeWidthMax(), source.getDecoderFrameSizeHeightMax(), source.getDecoderFrameSizeWidthMin(), source.getDecoderFrameSizeHeightMin());
				doNativeLogging();
			}

			// The implementation is chosen per codec id by the transcoder, and the fourcc comes
			// from the stream source.
			result = nativeSession.videoDecoderCreate(nativeObj, videoCodecId, liveStreamTranscoder.getDecoderVideoImplementation(videoCodecId), streamSource.getFourcc());
			doNativeLogging();
			if (result != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.replace("", -56 - -53)+getContextStr()+JSON.replace("", 15 - -23)+result);
			}

			result = nativeSession.videoDecoderSetGPUID(nativeObj, streamSource.getGPUID());
			doNativeLogging();
			if (result != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.replace("", 855 / 250)+getContextStr()+Base64.subSequence(-1 - 53, "")+result);
			}

			Map<String, String> parameters = streamSource.getEncodingParameters();

			if (parameters != null && parameters.size()>0)
			{
				
				// Turns the source's name/value encoding parameters into native decoder parameter
				// values; an empty resolution sends nothing.
				List<TranscoderNativeParameterValue> parameterValues = TranscoderNativeParameterInfo.resolveVideoDecodeParameters(parameters, 0);
				if (parameterValues != null && parameterValues.size()>0)
				{
					TranscoderNativeParameterValue [] values = parameterValues.toArray(new TranscoderNativeParameterValue[parameterValues.size()]);
		
					result = nativeSession.videoDecoderSetParameterValues(nativeObj, values);
					doNativeLogging();
					if (result != 0)
					{
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.replace("", 43 * 29)+getContextStr()+JSON.replace("", 45 * 11)+result);
					}
		
				}
			}
			
			// Applied even when no parameters were set, and always before videoDecoderInitialize.
			result = nativeSession.videoDecoderApplyParameters(nativeObj);
			doNativeLogging();
			if (result != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.subSequence(63 * 23, "")+getContextStr()+Base64.subSequence(89 + 104, "")+result);
			}

			// Parameter values are read back from the native decoder and logged only on the first
			// setup, and only when the source asks for decoding parameters to be logged.
			if (firstTime)
			{
				if (streamSource.isLogDecodingParameters())
				{
					List<TranscoderNativeParameterValue> values = TranscoderNativeParameterInfo.getVideoDecodeParameterListByImplementation(0, true);
		
					if (values != null && values.size()>0)
					{
						TranscoderNativeParameterValue [] parameterValuesArray = values.toArray(new TranscoderNativeParameterValue[values.size()]);
		
						result = nativeSession.videoDecoderGetParameterValues(nativeObj, parameterValuesArray);
						doNativeLogging();
						if (result != 0)
						{
							WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.replace("", 371 / 101)+getContextStr()+JSON.replace("", 59 * 61)+result);
						}
						else
						{
							WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
							logger.info(JSON.replace("", 11 * 43)+getContextStr()+JSON.replace("", 61 * 47));
							for (int j = 0; j < parameterValuesArray.length; j++)
							{
								TranscoderNativeParameterHolder h = (TranscoderNativeParameterHolder)parameterValuesArray[j];
								logger.info(Base64.subSequence(882 / 237, "")+h.dataTypeToString()+Base64.subSequence(1070 / 167, "")+h.getDescription());
								logger.info(h.getGroupName()+""+h.getVariableName()+JSON.replace("", 57 * 43)+h.valueToString());
							}
						}
		
					}
				}
			}
			
			// Initialisation comes after creation, GPU selection and parameter application, so it
			// sees the full configuration.
			result = nativeSession.videoDecoderInitialize(nativeObj);
			doNativeLogging();
			if (result != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.replace("", 50 + 115)+getContextStr()+JSON.replace("", -27 - 2)+result);
			}
			
			// On first setup the codec summary built below is logged and the source is told to
			// stop further logging.
			if (firstTime)
			{	
				MediaCodecInfoVideo codecInfo = sessionVideo.getCodecInfo();
				
				StringBuffer sb = new StringBuffer();
				if (codecInfo != null)
				{
					// codec ids 7 (H.264) and 12 (H.265) use IDC profile/level names
					sb.append(JSON.replace("", 497 / 91)+FLVUtils.videoCodecToString(codecInfo.getCodecId())+JSON.replace("", 806 / 126));
					sb.append(Base64.subSequence(3 - -61, "")+(codecInfo.getCodecId() == 7 || codecInfo.getCodecId() == 12 ? H264Utils.profileIDCToString(codecInfo.getVideoProfile()) : codecInfo.getVideoProfile()+"")+JSON.replace("", 217 / 56));
					sb.append(JSON.replace("", 66 + 6)+(codecInfo.getCodecId() == 7 || codecInfo.getCodecId() == 12 ? H264Utils.levelIDCToString(codecInfo.getVideoLevel()) : codecInfo.getVideoLevel()+"")+Base64.subSequence(592 / 112, ""));
					sb.append(Base64.subSequence(32 + 83, "")+codecInfo.getVideoWidth()+""+codecInfo.getVideoHeight()+Base64.subSequence(25 + 95, ""));
					sb.append(JSON.replace("", 103 - 69)+codecInfo.getDisplayWidth()+""+codecInfo.getDisplayHeight()+Base64.subSequence(778 / 115, ""));
					sb.append(Base64.subSequence(708 / 132, "")+codecInfo.getFrameRate());
				}			

				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info(sb.toString(),null,JSON.replace("", 114 + 122), "", 200, liveStreamTranscoder.getStreamName());
				streamSource.setLogStop(true);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(JSON.replace("", 91 - 73)+getContextStr()+Base64.subSequence(1273 / 210, ""), e);
		}
	}

	/**
	 * Creates the native decode ring buffers; their count, the decoder total frames, is the
	 * modulus used to map decoderNextFrame to a slot in decodePacket.
	 */
	private final void createDecoderBuffers()
	{
		try
		{
			long result = 0;

			result = nativeSession.videoDecoderBuffersCreate(nativeObj, sessionVideo.getDecoderTotalFrames());
			doNativeLogging();
			if (result != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.subSequence(547 / 90, "")+getContextStr()+Base64.subSequence(25 * 63, "")+result);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(Base64.subSequence(59 - 50, "")+getContextStr()+Base64.subSequence(1522 / 230, ""), e);
		}
	}
	
	@Override
	protected boolean isWorkWaiting()
	{
		// Work is waiting only while the worker is active and the session reports pending decoder
		// work, checked under the shared lock.
		synchronized(lock)
		{
			if (!active)
				return false;
			
			return sessionVideo.isDecoderWorkWaiting();
		}
	}

	/**
	 * Queues the packet on the session and asks the base worker to schedule run(), both under the
	 * shared lock so the queue and the running state change together.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
		synchronized(lock)
		{
			sessionVideo.addPacket(new TranscoderAMFPacketHolder(packet));
			runIfNeeded();
		}
	}
	
	/**
	 * Called when a downstream stage releases a frame slot; advancing the session's current frame
	 * can make a new decoder slot free, so the worker may need to run again.
	 */
	public void incDecoderCurrentFrame()
	{
		synchronized(lock)
		{
			sessionVideo.incDecoderCurrentFrame();
			runIfNeeded();
		}
	}
	
	/**
	 * Worker loop: under the lock, it picks the next decoder slot and maybe a packet, applies the
	 * key-frame filters, then decodes outside the lock. It returns when the worker is inactive, no
	 * slot is free, or the queue is empty while no packet is being processed. If a packet is still
	 * in process, no new packet is popped and decodePacket is called with null, which only pulls
	 * decoder output for the current one.
	 */
	@Override
	public void run()
	{
		AMFPacket packet = null;
		TranscoderAMFPacketHolder packetHolder = null;
		long decoderNextFrame = -1;
		
		int processPacketCount = 0;
		long lastFrameProcessed = -1;
		
		while(true)
		{
			try
			{
				decoderNextFrame = -1;
				packet = null;
				packetHolder = null;
				boolean processPacket = true;
				
				synchronized(lock)
				{
					boolean stop = false;
					
					if (!active)
						stop = true;
					else
					{
						// A negative value means no decoder buffer slot is free, so the loop stops
						// until incDecoderCurrentFrame schedules it again.
						decoderNextFrame = sessionVideo.getDecoderNextFrame();
						
						if (decoderNextFrame < 0)
							stop = true;
						else
						{
							boolean dgf = false; // is the same frame being pulled again for double rate
							// In double-rate mode a re-queued get-frame entry at the head must be
							// taken even while the original packet is still in process.
							if (doubleRate)
							{
								TranscoderAMFPacketHolder packetHolderTmp = sessionVideo.peekPacket();
								if (packetHolderTmp != null)
									dgf = packetHolderTmp.isDoubleRateGetFrame;
							}
							
							// New input is taken only when the previous packet has been fully
							// drained from the decoder, unless it is a double-rate get-frame
							// entry.
							if (dgf || !sessionVideo.isPacketInProcess())
							{
								packetHolder = sessionVideo.popPacket();															
								if (packetHolder == null)
									stop = true;
								else
								{
									// process packet
									packet = packetHolder.packet;
									// The filters below apply only to media packets; codec-config
									// packets always go through so the decoder can be set up.
									if (packet != null && !FLVUtils.isVideoCodecConfig(packet))
									{
										boolean isKeyFrame = FLVUtils.isVideoKeyFrame(packet);
										boolean isLastDecodeKeyFrame = sessionVideo.isLastDecodeKeyFrame();
										
										// A double-rate get-frame entry repeats an earlier packet,
										// so it is never treated as a key frame and cannot clear
										// the key-frame wait.
										if (packetHolder.isDoubleRateGetFrame)
											isKeyFrame = false;
										
										// Filter 255 drops every frame. Filter 1 keeps key frames
										// plus one following frame: for the sequence K, P, P, the
										// first P passes because the last decoded frame was a key
										// frame, and the second is dropped.
										int decoderFilter = sessionVideo.getDecoderFilter();
										if (decoderFilter == 255)
											processPacket = false;
										else if (decoderFilter == 1 && !isKeyFrame && !isLastDecodeKeyFrame)
											processPacket = false;
										else if (sessionVideo.isWaitForKeyFrame())
										{
											// The first key frame ends the wait; every frame
											// before it is dropped without being decoded.
											if (isKeyFrame)
												sessionVideo.setWaitForKeyFrame(false);
											else
												processPacket = false;
										}
									}
								}
							}
							
							// Counts only packets that will actually reach decodePacket.
							if (!stop && processPacket)
							{
								processPacketCount++;
							}
						}
					}
					
					// Clears the running flag and reschedules under the same lock as the checks
					// above, so that work queued by another thread is not missed.
					if (stop)
					{
						isRunning = false;
						runIfNeeded();
						return;
					}
				}
				
				// A dropped packet is simply discarded and the loop picks the next one.
				if (processPacket)
				{
					decodePacket(packetHolder, decoderNextFrame);
				}

			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(JSON.replace("", 78 + 61)+getContextStr()+Base64.subSequence(53 * 41, ""), e);
			}
		}
	}

	/**
	 * Used when the codec config has no usable frame rate. It tries the RTP video track info
	 * first, then the first metadata packet the stream would send at start. It returns 0 when
	 * neither source gives a value; a track value that does not parse is ignored.
	 */
	private final double detectFrameRate()
	{
		double frameRate = 0;

		IMediaStream stream = this.liveStreamTranscoder.getStream();
		
		if (stream != null)
		{
			// check RTP track info
			if (frameRate <= 0)
			{
				RTPStream rtpStream = stream.getRTPStream();
				if (rtpStream != null)
				{
					RTPTrack videoTrack = rtpStream.getVideoTrack(); 
					if (videoTrack != null)
					{
						String rtpFrameRate = videoTrack.getTrackInfo(JSON.replace("", 1 - 48));
						if (rtpFrameRate != null)
						{
							try
							{
								frameRate = Double.parseDouble(rtpFrameRate);
							}
							catch(Exception e)
							{}
						}
					}
				}
			}
	
			// check metadata
			if (frameRate <= 0)
			{
				IMediaStreamMetaDataProvider metaDataProvider = stream.getMetaDataProvider();
				if (metaDataProvider != null)
				{
					// Metadata is requested as of the later of the audio and video timecodes.
					long timecode = Math.max(stream.getAudioTC(), stream.getVideoTC());
					List<AMFPacket> metadataPackets = new ArrayList<AMFPacket>();
					metaDataProvider.onStreamStart(metadataPackets, timecode);
					if (metadataPackets.size()>0)
					{
						OnMetadataBasic onMeta = FLVUtils.getOnMetadataData(metadataPackets.get(0));
						if (onMeta != null)
							frameRate = onMeta.framerate;
					}
				}
			}
		}
		
		return frameRate;
	}
	
	/**
	 * Two modes. With a normal packet, it handles pass-through forwarding, codec config and
	 * decoder setup, then adds the frame to the native decoder and pulls output until the decoder
	 * reports a decoded frame or that the input is used up. With a double-rate get-frame entry, it
	 * skips input and fetches the second field frame straight into the given slot.
	 */
	private final void decodePacket(TranscoderAMFPacketHolder packetHolder, long decoderNextFrame)
	{
		AMFPacket packet = null;
		boolean isDoubleRateGetFrame = false; // true if only the extra double rate frame is pulled from the decoder
		
		if (packetHolder != null)
		{
			packet = packetHolder.packet;
			isDoubleRateGetFrame = packetHolder.isDoubleRateGetFrame;
		}
		
		try
		{
			long encoderFrameCount = 0;

			long decoderTotalFrames = sessionVideo.getDecoderTotalFrames();
			
			// A null holder (packet still in process) or a double-rate entry skips the input stage
			// and goes straight to pulling output.
			if (!isDoubleRateGetFrame && packet != null)
			{
				// video packets only
				if (packet.getType() != 9)
					return;
				
				boolean processPacket = true;
				
				// hand the packet to the pass-through encoders
				if (sessionVideo.getPassThroughCount() > 0)
				{
					// Every pass-through encoder gets the raw packet. If all encoders are
					// pass-through, the frame counts as sent and finished here and is not decoded,
					// but codec config is still handled below.
					Iterator<TranscoderWorkerVideoEncoder> iter = transcodingSession.getVideoEncoderWorkers().iterator();
					
					int remainingTranscodeWorkers = 0;
					while(iter.hasNext())
					{
						TranscoderWorkerVideoEncoder  worker = iter.next();
						if (worker.isPassThrough())
						{
							worker.addPassThroughPacket(packet);
						}
						else
						{
							remainingTranscodeWorkers++;
						}
					}
					
					// update frame count
					if (remainingTranscodeWorkers == 0)
					{
						sessionVideo.incDecoderSentFrames();
						sessionVideo.markEncoderAllFramesDone();
						processPacket = false;
					}
				}
			
				boolean isCodecConfig = FLVUtils.isVideoCodecConfig(packet);
				boolean isKeyFrame = FLVUtils.isVideoKeyFrame(packet);
				
				// Remembered for the decoder filter in run(), which for filter 1 lets through the
				// single frame after a key frame.
				if (!isCodecConfig)
					sessionVideo.setLastDecodeKeyFrame(isKeyFrame);
				
				byte [] data = packet.getData();
	
				int size = packet.getSize();
				// The payload starts after the 5-byte FLV video tag header (frame type/codec byte,
				// packet type and composition offset), so 5 bytes or fewer means no payload.
				if (size <= 5)
					return;
				
				long timecode = packet.getAbsTimecode();
				long timecodeOffset = FLVUtils.getVideoTimecodeOffset(packet);
				long videoFrameType = FLVUtils.getFrameType(data[0]); 
				int videoCodecId = FLVUtils.getVideoCodec(data[0]);
				// Presentation time is the decode timecode plus the composition offset, for
				// example 1000 + 66 = 1066. The decoder hands this value back with each output
				// frame, and it is the key in pendingFrames.
				long fullTimecode = timecode + timecodeOffset;
				
				if (isCodecConfig)
				{
					
					int decodeImageWidth = 0;
					int decodeImageHeight = 0;
					double decodeFrameRate = 0;
					MediaCodecInfoVideo codecInfo = null;
					
					switch(videoCodecId)
					{
						case 7: // H.264
							
							// Each supported codec parses its config from offset 5, then records
							// codec info on the session and notifies the transcoder. An
							// unsupported codec id or a config that fails to parse leaves width,
							// height and rate at 0.
							H264CodecConfigInfo h264CodecConfig = H264Utils.decodeAVCC(data, 5);
							
							if (h264CodecConfig != null)
							{
								sessionVideo.setDecoderConfigInfo(h264CodecConfig);
								
								codecInfo = new MediaCodecInfoVideo();										

								// The stored codec config is the payload without the 5-byte
								// header.
								byte[] videoCodecConfig = new byte[data.length-5];
								System.arraycopy(data, 5, videoCodecConfig, 0, videoCodecConfig.length);
								
								codecInfo.setCodecId(videoCodecId);
								codecInfo.setVideoLevel(h264CodecConfig.levelIDC);
								codecInfo.setVideoProfile(h264CodecConfig.profileIDC);
								codecInfo.setVideoWidth(h264CodecConfig.width);
								codecInfo.setVideoHeight(h264CodecConfig.height);
								codecInfo.setDisplayWidth(h264CodecConfig.displayWidth);
								codecInfo.setDisplayHeight(h264CodecConfig.displayHeight);
								codecInfo.setFrameRate(h264CodecConfig.frameRate);
								codecInfo.setCodecConfig(videoCodecConfig);
								
								// The AVCC length-prefix size is needed later to split frames into
								// NAL units for in-band config and SEI extraction.
								nalUnitLength = h264CodecConfig.getNALUnitLen();
								
								decodeImageWidth = h264CodecConfig.displayWidth;
								decodeImageHeight = h264CodecConfig.displayHeight;
								decodeFrameRate = h264CodecConfig.frameRate;
								
								sessionVideo.setCodecInfo(codecInfo);
								liveStreamTranscoder.notifySessionVideoDecodeCodecInfo(codecInfo);
							}
							break;
						case 12: // H.265
							// Same flow as H.264, but the HVCC parser takes an explicit length,
							// and the prefix size goes to hevcNalUnitLength.
							H265CodecConfigInfo h265CodecConfig = H265Utils.decodeHVCC(data, 5, data.length-5);
							
							if (h265CodecConfig != null)
							{
								sessionVideo.setDecoderConfigInfo(h265CodecConfig);
								
								codecInfo = new MediaCodecInfoVideo();										

								byte[] videoCodecConfig = new byte[data.length-5];
								System.arraycopy(data, 5, videoCodecConfig, 0, videoCodecConfig.length);
								
								codecInfo.setCodecId(videoCodecId);
								codecInfo.setVideoLevel(h265CodecConfig.getLevel());
								codecInfo.setVideoProfile(h265CodecConfig.getProfile());
								codecInfo.setVideoWidth(h265CodecConfig.getFrameWidth());
								codecInfo.setVideoHeight(h265CodecConfig.getFrameHeight());
								codecInfo.setDisplayWidth(h265CodecConfig.getDisplayWidth());
								codecInfo.setDisplayHeight(h265CodecConfig.getDisplayHeight());
								codecInfo.setFrameRate(h265CodecConfig.getFrameRate());
								codecInfo.setCodecConfig(videoCodecConfig);
								
								hevcNalUnitLength = h265CodecConfig.getNALUnitLen();
								
								decodeImageWidth = h265CodecConfig.getDisplayWidth();
								decodeImageHeight = h265CodecConfig.getDisplayHeight();
								decodeFrameRate = h265CodecConfig.getFrameRate();
								
								sessionVideo.setCodecInfo(codecInfo);
								liveStreamTranscoder.notifySessionVideoDecodeCodecInfo(codecInfo);
							}
							break;
						case 11: // MPEG-2
							
							MPEG2CodecConfigInfo mpeg2CodecConfig = MPEG2Utils.decodeConfigBytes(data, 5, data.length-5);
							
							if (mpeg2CodecConfig != null)
							{
								sessionVideo.setDecoderConfigInfo(mpeg2CodecConfig);
								
								codecInfo = new MediaCodecInfoVideo();										

								byte[] videoCodecConfig = new byte[data.length-5];
								System.arraycopy(data, 5, videoCodecConfig, 0, videoCodecConfig.length);
								
								codecInfo.setCodecId(videoCodecId);
								codecInfo.setVideoLevel(mpeg2CodecConfig.level);
								codecInfo.setVideoProfile(mpeg2CodecConfig.profile);
								codecInfo.setVideoWidth(mpeg2CodecConfig.frameWidth);
								codecInfo.setVideoHeight(mpeg2CodecConfig.frameHeight);
								codecInfo.setDisplayWidth(mpeg2CodecConfig.displayWidth);
								codecInfo.setDisplayHeight(mpeg2CodecConfig.displayHeight);
								codecInfo.setFrameRate(mpeg2CodecConfig.frameRate);
								codecInfo.setCodecConfig(videoCodecConfig);
								
								decodeImageWidth = mpeg2CodecConfig.displayWidth;
								decodeImageHeight = mpeg2CodecConfig.displayHeight;
								decodeFrameRate = mpeg2CodecConfig.frameRate;
								
								sessionVideo.setCodecInfo(codecInfo);
								liveStreamTranscoder.notifySessionVideoDecodeCodecInfo(codecInfo);
							}
							break;
						case 10: // MPEG-4
							
							MPEG4CodecConfigInfo mpeg4CodecConfig = MPEG4Utils.decodeConfigBytes(data, 5, data.length-5);
							
							if (mpeg4CodecConfig != null)
							{
								sessionVideo.setDecoderConfigInfo(mpeg4CodecConfig);
								
								codecInfo = new MediaCodecInfoVideo();										

								byte[] videoCodecConfig = new byte[data.length-5];
								System.arraycopy(data, 5, videoCodecConfig, 0, videoCodecConfig.length);
								
								codecInfo.setCodecId(videoCodecId);
								codecInfo.setVideoLevel(mpeg4CodecConfig.level);
								codecInfo.setVideoProfile(mpeg4CodecConfig.profile);
								codecInfo.setVideoWidth(mpeg4CodecConfig.frameWidth);
								codecInfo.setVideoHeight(mpeg4CodecConfig.frameHeight);
								codecInfo.setDisplayWidth(mpeg4CodecConfig.displayWidth);
								codecInfo.setDisplayHeight(mpeg4CodecConfig.displayHeight);
								codecInfo.setFrameRate(mpeg4CodecConfig.frameRate);
								codecInfo.setCodecConfig(videoCodecConfig);
								
								decodeImageWidth = mpeg4CodecConfig.displayWidth;
								decodeImageHeight = mpeg4CodecConfig.displayHeight;
								decodeFrameRate = mpeg4CodecConfig.frameRate;
								
								sessionVideo.setCodecInfo(codecInfo);
								liveStreamTranscoder.notifySessionVideoDecodeCodecInfo(codecInfo);
							}
							break;
					}
										
					if (logCodecInfo)
					{
						WMSLoggerFactory.getLogger(TranscoderSession.class).info(Base64.subSequence(53 * 49, "")+getContextStr()+JSON.replace("", 26 + 95)+(codecInfo != null ? codecInfo.toString() : ""));
						logCodecInfo = false;
					}
						
					// Frame rate order: codec config, then RTP track or stream metadata, then the
					// transcoder's source-stream frame rate.
					if (decodeFrameRate <= 0)
					{
						double frameRate = detectFrameRate();
						if (frameRate > 0)
							decodeFrameRate = frameRate;
					}
	
					// fall back to the source stream frame rate of the transcoder
					if (decodeFrameRate <= 0)
					{
						// Used even when it is itself 0 or less; the warning is logged only the
						// first time.
						decodeFrameRate = liveStreamTranscoder.getSourceStreamFrameRate();
						
						if (warnedSourceFrameRate)
						{
							WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.subSequence(201 / 34, "")+getContextStr()+Base64.subSequence(51 * 55, "")+decodeFrameRate);
							warnedSourceFrameRate = false;
						}
					}
					
					double maxFrameRate = liveStreamTranscoder.getSourceStreamMaxFrameRate();
					
					// A detected rate above the configured maximum is replaced by the configured
					// source-stream rate, for example 120 with a maximum of 60 becomes that rate.
					if (maxFrameRate>0 && decodeFrameRate > liveStreamTranscoder.getSourceStreamMaxFrameRate())
					{
						decodeFrameRate = liveStreamTranscoder.getSourceStreamFrameRate();
						
						if (warnedMaxFrameRate)
						{
							WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.subSequence(931 / 205, "")+getContextStr()+Base64.subSequence(33 * 63, "")+maxFrameRate+JSON.replace("", 39 * 59)+decodeFrameRate);
							warnedMaxFrameRate = false;
						}
						
					}
					
					// The native decoder and buffers are built once, and only when some encoder
					// needs decoded frames; all-pass-through sessions never create one.
					if (sessionVideo.getEncoderCount() > 0)
					{
						if (decoderSetupPending)
						{
							createDecoder(videoCodecId, true);
							createDecoderBuffers();
							
							// Encoder buffers need a known decoded size, so a config that gives no
							// width or height skips allocation.
							if (decodeImageWidth > 0 && decodeImageHeight > 0)
								allocateEncoderBuffers(decodeImageWidth, decodeImageHeight);
							
							decoderSetupPending = false;
						}
					}
					
					if (encoderSetupPending)
					{
						Iterator<TranscoderWorkerVideoEncoder> iter = transcodingSession.getVideoEncoderWorkers().iterator();
						// Every encoder is given the same source size and rate once, on the first
						// config packet, even when width and height are 0.
						encoderFrameRate = decodeFrameRate*(doubleRate ? 2.0 : 1.0);
						while(iter.hasNext())
						{
							TranscoderWorkerVideoEncoder worker = iter.next();
							
							worker.setSourceVideoParams(decodeImageWidth, decodeImageHeight, encoderFrameRate);
							worker.setupEncoder();
						}
						
						encoderSetupPending = false;
					}
				}

				
				// Runs for every config packet and, until one is accepted, for every frame, so
				// that a stream whose config arrives in-band can still start decoding.
				if (isCodecConfig || needCodecConfig)
				{
					if (sessionVideo.getEncoderCount() > 0)
					{
						
						byte[] videoCodecConfig = null;
		
						if (isCodecConfig)
						{
							// A config packet is passed whole, since the native call below reads
							// it from offset 5.
							videoCodecConfig = data;
						}
						else
						{
							byte[] configBytes = null;
		
							RTPPacketCodecConfigInfo codecConfig = null;
							switch(videoCodecId)
							{
								case 7: // H.264
									// Finds parameter sets inside the frame; an AVCC is built only
									// when both SPS and PPS are present.
									codecConfig = H264Utils.extractCodecConfigFromFrame(data, 5, size-5, nalUnitLength);
									if (codecConfig != null && codecConfig.sps != null && codecConfig.ppss != null)
										configBytes = H264Utils.codecConfigInfoToAVCC(codecConfig);
									break;
								case 12: // H.265
									codecConfig = H265Utils.extractCodecConfigFromFrame(data, 5, size-5, hevcNalUnitLength);
									// An HVCC is built only when VPS, SPS and PPS are all present.
									if (codecConfig != null && codecConfig.vps != null && codecConfig.sps != null && codecConfig.ppss != null)
										configBytes = H265Utils.codecConfigInfoToHVCC(codecConfig);
									break;
								case 11: // MPEG-2
									
									byte[] frameBytes = new byte[size-5];
									System.arraycopy(data, 5, frameBytes, 0, frameBytes.length);

									configBytes = MPEG2Utils.extractCodecBytes(frameBytes);
									break;
								case 10: // MPEG-4
									
									byte[] frameBytes2 = new byte[size-5];
									System.arraycopy(data, 5, frameBytes2, 0, frameBytes2.length);

									configBytes = MPEG4Utils.extractCodecBytes(frameBytes2);
									break;
							}

							if (configBytes != null)
							{
								// Puts 5 placeholder bytes in front of the extracted config, so
								// that both paths share the same offset-5 layout.
								videoCodecConfig = new byte[configBytes.length + 5];
								System.arraycopy(configBytes, 0, videoCodecConfig, 5, configBytes.length);
								WMSLoggerFactory.getLogger(TranscoderSession.class).info(Base64.subSequence(3 * 35, "")+getContextStr()+Base64.subSequence(764 / 126, ""));
							}
							
						}
						
						if (videoCodecConfig != null && videoCodecConfig.length > 5)
						{
							// A decoder that rejected the last config is rebuilt first, so that
							// each attempt starts from a fresh decoder.
							if (codecConfigFailed)
							{
								createDecoder(videoCodecId, false);
							}
							
							// The length excludes the 5 header bytes, for example 42 bytes in
							// total gives a 37-byte config.
							long result = nativeSession.videoDecoderDecodeCodecConfig(nativeObj, videoCodecConfig, 5, videoCodecConfig.length-5);
							doNativeLogging();
							if (result != 0)
							{
								int logLen = Math.min(256, videoCodecConfig.length-5);
								WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.replace("", 76 - 48)+getContextStr()+JSON.replace("", 880 / 209)+result+""+logLen+""+(videoCodecConfig.length-5)+JSON.replace("", 41 * 19)+BufferUtils.encodeHexString(videoCodecConfig, 5, logLen));
								// At most 256 config bytes are hex-logged; the next config or
								// frame retries, since needCodecConfig stays true.
								codecConfigFailed = true;
							}
							else
							{
								codecConfigFailed = false;
	
								if (videoCodecConfig != null && videoCodecConfig.length > 5)
								{
									// Stored so that the overflow reset below can prime a new
									// decoder without a fresh config packet.
									savedCodecConfig = new byte[videoCodecConfig.length];
									System.arraycopy(videoCodecConfig, 0, savedCodecConfig, 0, savedCodecConfig.length);
								}
								
								needCodecConfig = false;
							}
						}
						
					}						
				}
				
				// Pass-through-only frames stop here, after any config handling they needed.
				if (!processPacket)
					return;

				// Config packets and any frame that arrives before both setups and an accepted
				// config are never decoded.
				if (
						isCodecConfig ||
						decoderSetupPending ||
						encoderSetupPending || 
						needCodecConfig)
					return;
				
				// Too many frames have gone into the decoder without coming back, for example 150
				// with the default maximum. At the next key frame the backlog is discarded and the
				// decoder restarts, so decoding starts again cleanly.
				if (pendingFrameMax > 0 && isKeyFrame && pendingFrames.size() >= pendingFrameMax)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.replace("", 884 / 191)+getContextStr()+JSON.replace("", 954 / 179)+pendingFrames.size()+JSON.replace("", 1385 / 202)+pendingFrameMax+Base64.subSequence(32 + 112, ""));
					pendingFrames.clear();
					 
					// Rebuilt without first-time logging, then primed with the last accepted
					// config.
					createDecoder(videoCodecId, false);
					
					if (savedCodecConfig != null)
					{
						long result = nativeSession.videoDecoderDecodeCodecConfig(nativeObj, savedCodecConfig, 5, savedCodecConfig.length-5);
						doNativeLogging();
						if (result != 0)
						{
							WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.subSequence(768 / 233, "")+getContextStr()+JSON.replace("", 55 - -42)+result);
						}
					}
					
				}
				
				// The before/after notifications bracket the native add and carry this worker's
				// frame count, which is incremented after the second one.
				sessionVideo.notifyOnBeforeDecodeFrame(streamSource, this.frameCount);
			
				TranscoderDecodedFrame frame = new TranscoderDecodedFrame();
				// Timecode and frame type are kept so they can be matched with decoder output.
				frame.timecode = fullTimecode;
				frame.frameType = videoFrameType;
				
				TranscoderVideoFrameInfo frameInfo = null;
				
				// SEI units are collected only for H.264/H.265 and only when the transcoder asks
				// for them; the frame info object is created lazily, the first time SEI units or
				// extra data need to be attached.
				if ((videoCodecId == 7 || videoCodecId == 12) && liveStreamTranscoder.isExtractSEIDataFromDecodedStream())
				{
					List<IPacketFragment> seiNALUnits = new ArrayList<IPacketFragment>();
					
					switch (videoCodecId)
					{
						case 7:
							H264Utils.getSEINALUnits(data, 5, size-5, seiNALUnits, nalUnitLength);
							break;
						case 12:
							H265Utils.getSEINALUnits(data, 5, size-5, seiNALUnits, hevcNalUnitLength);
							break;
					}
					
					if (seiNALUnits.size()>0)
					{
						if (frameInfo == null)
							frameInfo = new TranscoderVideoFrameInfo(frame);

						frameInfo.setSEINALUnits(seiNALUnits);
					}
				}
				
				// Per-packet extra data is cloned so the frame info does not share the packet's
				// map.
				if (packet.isExtraData())
				{
					Map<Object,Object> extraData = packet.extraDataClone();
					if (extraData != null)
					{
						if (frameInfo == null)
							frameInfo = new TranscoderVideoFrameInfo(frame);

						frameInfo.setExtraData(extraData);
					}
				}
				
				if (frameInfo != null)
				{
					// Frame info is filed by presentation timecode so later stages can find it
					// with the decoded frame, and the store is trimmed after each addition.
					streamSource.putFrameInfo(fullTimecode, frameInfo);
					streamSource.trimFrameInfo();
				}
				
				// Added before the native call, so the entry exists when the decoder returns this
				// timecode.
				pendingFrames.put(new Long(fullTimecode), frame);
				
				if (logFirstFrame)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).info(Base64.subSequence(7 * 11, "")+getContextStr()+JSON.replace("", 21 * 7)+size+JSON.replace("", 63 * 43)+fullTimecode+JSON.replace("", 996 / 195)+videoFrameType);
					logFirstFrame = false;
				}
				
				// The add result is not checked; the pull loop below finds out what the decoder
				// did.
				long result = nativeSession.videoDecoderAddFrame(nativeObj, data, 5, size-5, fullTimecode, videoFrameType);
				doNativeLogging();
				
				// Blocks run() from popping new packets until the pull loop sees the decoder
				// report that the input is used up.
				this.sessionVideo.setPacketInProcess(true);
				
				sessionVideo.notifyOnAfterDecodeFrame(streamSource, this.frameCount);
				this.frameCount++;
				
				// Recorded only for frames that were actually sent to the decoder, so double-rate
				// repeats copy a real frame.
				lastPacketHolder = packetHolder;
			}	
			
			TranscoderLongByReference result = new TranscoderLongByReference();
			TranscoderLongByReference timecode = new TranscoderLongByReference();
			
			// Pulls output, at most 100 times per call, until a decoded frame or an input-done
			// flag is seen. A native error, the worker becoming inactive or the cap clears the
			// in-process flag and returns.
			if (!isDoubleRateGetFrame)
			{
				boolean pullDecodedFrame = false;
				int pullDecodedFrameCount = 0;
				do
				{
					if (isActive())
					{
						pullDecodedFrameCount++;
						// Hitting the cap clears packet-in-process so run() can go on with new
						// input rather than stall.
						if (pullDecodedFrameCount > 100)
						{
							WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.subSequence(118 + 9, "")+getContextStr()+JSON.replace("", 19 * 35));
							this.sessionVideo.setPacketInProcess(false);
							return;
						}
						
						result.value = 0;
						timecode.value = -1;
						
						// Maps the monotonically increasing slot number onto the ring of decoder
						// buffers, for example slot 19 with 8 buffers gives index 3. A zero buffer
						// count throws ArithmeticException, which the catch below logs.
						long sourceFrameIndex = decoderNextFrame % decoderTotalFrames;
						
						long nativeResult = nativeSession.videoDecoderDecode(nativeObj, sourceFrameIndex, result, timecode);
						doNativeLogging();
						
						decodeCount++;
						
						// Any native error ends this packet and lets run() move on.
						if (nativeResult != 0)
						{
							this.sessionVideo.setPacketInProcess(false);
							return;
						}
						else
						{
							// Bits 0x01 or 0x40 mean this input needs no more pulls: the
							// in-process flag is cleared and the loop ends.
							if ((result.value & 0x01) == 0x01 || (result.value & 0x40) == 0x40)
							{
								this.sessionVideo.setPacketInProcess(false);
								pullDecodedFrame = true;
							}
							
							// Both 0x02 and 0x04 are needed before output is taken as a frame.
							if ((result.value & 0x02) == 0x02 && (result.value & 0x04) == 0x04)
							{
								TranscoderDecodedFrame decodedFrame = null;
								
								boolean endsWithPicture = false;
								
								// The decoder reports -1 when it gives no timecode; then no
								// pending entry is matched and nothing goes to the scaler.
								if (timecode.value != -1)
								{
									Long timecodeKey = new Long(timecode.value);
									
									// drop pending frames older than the decoded one
									SortedMap<Long,TranscoderDecodedFrame> headMap = pendingFrames.headMap(timecodeKey);
									int headMapSize = headMap.size();
									
									if (!headMap.isEmpty())
									{
										headMap.clear();
									}
									
									// Frames with earlier timecodes are discarded through the
									// backed head view, then the exact match is taken. For
									// example, pending 100, 133, 166 and decoded 133 leaves only
									// 166.
									decodedFrame = pendingFrames.remove(timecodeKey);
								}
	
								endsWithPicture = (result.value & 0x08) == 0x08;
							
								// push decoded frame to scaler
								synchronized(lock)
								{
									// Counts and forwards under the shared lock, since the scaler
									// and the session counters are also used by other workers.
									if (decodedFrame != null)
									{
										sessionVideo.incDecoderSentFrames();
										
										if (videoScaler != null)
										{
											decodedFrame.decoderNextFrame = decoderNextFrame;
											videoScaler.addDecodedFrame(decodedFrame);
										}
									}
								}
								
								// In double-rate mode, each decoded frame queues a copy of the
								// last input marked as a get-frame entry at position 0, so the
								// second field frame is fetched on a later pass.
								if (decodedFrame != null && lastPacketHolder != null && doubleRate)
								{
									TranscoderAMFPacketHolder packetHolderTmp = new TranscoderAMFPacketHolder(lastPacketHolder.packet); 
									packetHolderTmp.isDoubleRateGetFrame = true;
									this.sessionVideo.addPacket(packetHolderTmp, 0);
								}							
								
								// One decoded frame per call; remaining output is pulled on later
								// calls with a null holder.
								pullDecodedFrame = true;
							}
						}
					}
					else
					{
						// An inactive worker stops pulling and releases the in-process block.
						this.sessionVideo.setPacketInProcess(false);
						return;
					}
				}
				while (!pullDecodedFrame);
			}			

			// The second frame of a double-rate pair is fetched directly from the decoder into the
			// current slot without adding input.
			if (isDoubleRateGetFrame)
			{
				result.value = 0;
				timecode.value = -1;

				// The get-frame result is not checked; the returned timecode is used as is.
				long nativeResult = nativeSession.videoDecoderGetFrame(nativeObj, decoderNextFrame % decoderTotalFrames, timecode);
				doNativeLogging();
				
				decodeCount++;
				
				TranscoderDecodedFrame decodedFrame = new TranscoderDecodedFrame();
				// The extra frame always gets frame type 2 and the decoder's timecode, since it
				// has no entry in pendingFrames.
				decodedFrame.frameType = 2;
				decodedFrame.timecode = timecode.value;
			
				// push decoded frame to scaler
				synchronized(lock)
				{
					// Always true here, since the frame was just created; it is counted and sent
					// to the scaler in the same way as normal output.
					if (decodedFrame != null)
					{
						sessionVideo.incDecoderSentFrames();
						
						if (videoScaler != null)
						{
							decodedFrame.decoderNextFrame = decoderNextFrame;
							videoScaler.addDecodedFrame(decodedFrame);
						}
					}
				}
			}
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.replace("", 22 + 60)+getContextStr()+Base64.subSequence(40 + 9, ""), e);
		}

	}

}
