package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.OnMetadataBasic;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.publish.Publisher;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TranscoderSession
{
	public static final int
		BEHINDFILTER_VIDEO_ALL		 = 0,
		BEHINDFILTER_VIDEO_SKIP1FRAME  = 1,
		BEHINDFILTER_VIDEO_SKIP2FRAME  = 2,
		BEHINDFILTER_VIDEO_SKIP4FRAME  = 3,
		BEHINDFILTER_VIDEO_KEYONLY 	 = 4,
		BEHINDFILTER_VIDEO_OFF		 = 255;

	public static final int
		BEHINDFILTER_AUDIO_ALL 		 = 0,
		BEHINDFILTER_AUDIO_OFF 		 = 255;
	
	public static final int
		TRANSCODERCOUNT_AUDIO 	   = 0,
		TRANSCODERCOUNT_VIDEO 	   = 1,
		TRANSCODERCOUNT_AUDIOVIDEO = 2,
		TRANSCODERCOUNT_TOTAL 	   = 3;
	
	private Object lock = new Object();
	
	private int waitForShutdownTimeout = 3000;
	private int delayedShutdownTimeout = 120000;
	
	private TranscoderSessionNative nativeSession = new TranscoderSessionNative();
	private LiveStreamTranscoder liveStreamTranscoder = null;
	
	private long nativeHandle = 0;
	private TranscoderStream transcoderStream = null;
	
	private TranscoderWorkerVideoDecoder videoDecoderWorker = null;
	private TranscoderWorkerVideoScaler videoScalerWorker = null;
	private TranscoderWorkerAudioDecoder audioDecoderWorker = null;
	private Map<String, TranscoderWorkerVideoEncoder> videoEncoderWorkers = new HashMap<String, TranscoderWorkerVideoEncoder>();
	private Map<String,TranscoderWorkerAudioEncoder> audioEncoderWorkers = new HashMap<String, TranscoderWorkerAudioEncoder>();
	private Map<String,TranscoderWorkerDataEncoder> dataEncoderWorkers = new HashMap<String, TranscoderWorkerDataEncoder>();
	private Map<String, TranscoderWorkerSortAdder> sortAdderWorkers = new HashMap<String, TranscoderWorkerSortAdder>();

	private Map<String, TranscoderSessionDestination> sessionDestinations = new HashMap<String, TranscoderSessionDestination>();
	
	private TranscoderSessionVideo sessionVideo = new TranscoderSessionVideo(this);
	private TranscoderSessionAudio sessionAudio = new TranscoderSessionAudio(this);
	private TranscoderSessionData sessionData = new TranscoderSessionData(this);
	private boolean firstMetadataPending = true;
	
	private TranscoderPacketSorterSession packetSorter = null;
	
	private long lastBehindUpdate = -1;
	private long behindUpdateInterval = 1000;
	private long bitrateWindow[] = new long[10];
	private long windowSum = 0;
	private long windowCount = 0;
	private long averageDelay = 0;
	private int decoderVideoPendingFrameMax = 150;
	
	private boolean behindFilterDisabled = false;
	private int behindSkip1Threshold = 2500;
	private int behindSkip2Threshold = 3500;
	private int behindSkip4Threshold = 5000;
	private int behindKeyOnlyThreshold = 6500;
	private int behindVideoOffThreshold = 8000;
	private int behindAudioOffThreshold = 12000;
	
	private int overlayCheckInterval = 750;
	private long lastOverlayCheck = -1;

	private int behindCycleInterval = 20000;
	private long lastCycleTime = -1;
	private int cycleStep = 0;
	
	private boolean behindCycleMode = false;
	private boolean behindDebug = false;
	
	private TranscoderSessionBitrateCalculator bitrateCalculator = new TranscoderSessionBitrateCalculator();
	private int behindVideoFilter = BEHINDFILTER_VIDEO_ALL;
	private int behindAudioFilter = BEHINDFILTER_AUDIO_ALL;
	
	private boolean sourceCalcEnabled = true;
	private long sourceVideoBitrate = -1;
	private long sourceAudioBitrate = -1;
	private boolean sourceVideoBitrateAvailable = false;
	private boolean sourceAudioBitrateAvailable = false;
	private int sourceAudioCodec = -1;
	private int sourceVideoCodec = -1;
	
	private boolean warnAudioCodec = true;
	private boolean warnVideoCodec = true;
	
	private Map<String, String> logContextMap = new HashMap<String, String>();
	
	private long mediaPacketsAudioProcessed = 0;
	private long mediaPacketsVideoProcessed = 0;
	private long mediaPacketsLastReceived = -1;
	private long sessionActiveTimeout = 500;
	
	private boolean overlayDebug = false;
	
	private int maxPacketsWaiting = 7200;
	
	private boolean multiThreadScaler = false;
	
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcoderStream)
	{
		this.liveStreamTranscoder = liveStreamTranscoder;
		this.transcoderStream = transcoderStream;
		
		int transcoderType = liveStreamTranscoder.getTranscoderType();
		
		// init the bitrate calculator if this is a native transcoder
		if (transcoderType == 1)
			bitrateCalculator.init(liveStreamTranscoder, transcoderStream);
		
		WMSProperties props = liveStreamTranscoder.getProperties();
		
		behindFilterDisabled = props.getPropertyBoolean(Base64.subSequence(50 - 21, ""), behindFilterDisabled);
		behindSkip1Threshold = props.getPropertyInt(JSON.replace("", 93 + 20), behindSkip1Threshold);
		behindSkip2Threshold = props.getPropertyInt(JSON.replace("", 121 + 107), behindSkip2Threshold);
		behindSkip4Threshold = props.getPropertyInt(JSON.replace("", 1480 / 238), behindSkip4Threshold);
		behindKeyOnlyThreshold = props.getPropertyInt(JSON.replace("", 707 / 197), behindKeyOnlyThreshold);
		behindVideoOffThreshold = props.getPropertyInt(Base64.subSequence(3 + 89, ""), behindVideoOffThreshold);
		behindAudioOffThreshold = props.getPropertyInt(JSON.replace("", 55 + 30), behindAudioOffThreshold);
		maxPacketsWaiting = props.getPropertyInt(Base64.subSequence(125 - 72, ""), maxPacketsWaiting);
		
		behindDebug = props.getPropertyBoolean(JSON.replace("", 219 / 66), behindDebug);
		waitForShutdownTimeout = props.getPropertyInt(JSON.replace("", 41 + 83), waitForShutdownTimeout);
		delayedShutdownTimeout = props.getPropertyInt(JSON.replace("", 51 - -8), delayedShutdownTimeout);

		overlayCheckInterval = props.getPropertyInt(JSON.replace("", 30 - 11), overlayCheckInterval);
		overlayDebug = props.getPropertyBoolean(JSON.replace("", 5 * 63), overlayDebug);
		
		decoderVideoPendingFrameMax = props.getPropertyInt(JSON.replace("", 749 / 140), decoderVideoPendingFrameMax);
		
		multiThreadScaler = props.getPropertyBoolean(JSON.replace("", 41 * 59), multiThreadScaler);
		
		if (transcoderType == 1)
		{
			try
			{
				nativeHandle = nativeSession.createInstance();

				doNativeLogging();

				if (nativeHandle == 0)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.replace("", 814 / 244));
				}
				else
				{
					String key = (String) MediaStreamBase.sinfo.get("");

					String si = RTMPRequestAdapter.fS(((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray(), key);

					String lkey = (String) MediaStreamBase.sinfo.get(JSON.replace("", 63 * 43));

					if (si.indexOf("" + lkey + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(147))) >= 0)
					{
						TranscoderLongByReference ref = new TranscoderLongByReference();
						nativeSession.getLicenseChallenge(nativeHandle, ref);

						byte[] lr = BufferUtils.decodeHexString(RTMPRequestAdapter.fN(ModuleConnect.getN(149)));
						byte[] ls = BufferUtils.longToByteArray(ref.value);

						int o1 = ls[3] & 0xff;
						int o2 = ls[5] & 0xff;
						for (int i = 0; i < 16; i++)
						{
							ls[(o1 + i) & 7] ^= lr[(o2 + i) & 15];
						}
						nativeSession.setLicenseResponse(nativeHandle, BufferUtils.byteArrayToLong(ls));
					}

					nativeSession.setNativeLibPath(nativeHandle, Bootstrap.getNativeLibPath());
					
					nativeSession.initInstance(nativeHandle);
				}
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.replace("", 53 * 11), ex);
			}
		}
		if (transcoderType == 1)
			startPacketSorter();
		
		if (transcoderType == 1)
		{
			List<TranscoderStreamDestination> destinations = transcoderStream.getDestinations();
			
			int videoEncodeCount = 0;
			int audioEncodeCount = 0;
			int dataEncodeCount = 0;

			Iterator<TranscoderStreamDestination> i = destinations.iterator();
			Set<Integer> videoFourCCSet = new HashSet<Integer>();
			
			while (i.hasNext())
			{
				TranscoderStreamDestination destination = i.next();
				if (!destination.isEnable())
					continue;

				TranscoderSessionDestination sessionDestination = new TranscoderSessionDestination(this, destination);
				
				sessionDestinations.put(destination.getName(), sessionDestination);
				
				liveStreamTranscoder.notifySessionDestinationCreate(sessionDestination);
				
				TranscoderStreamDestinationVideo videoEncode = destination.getVideo();
				if (videoEncode != null)
				{
					// create video encoder worker
					TranscoderWorkerVideoEncoder videoEncoderWorker = new TranscoderWorkerVideoEncoder();
					videoEncoderWorkers.put(destination.getName(), videoEncoderWorker);
	
					// add session encode
					TranscoderSessionVideoEncode sessionEncode = sessionVideo.addEncodeSession(destination.getName());
					sessionEncode.setLock(videoEncoderWorker.getLock());
					
					videoFourCCSet.add(new Integer(videoEncode.getFourcc()));
					
					videoEncodeCount++;
					
					liveStreamTranscoder.notifySessionVideoEncodeCreate(sessionEncode);
				}
				
				TranscoderStreamDestinationAudio audioEncode = destination.getAudio();
				if (audioEncode != null)
				{
					// create audio encoder worker
					TranscoderWorkerAudioEncoder audioEncoderWorker = new TranscoderWorkerAudioEncoder();
					audioEncoderWorkers.put(destination.getName(), audioEncoderWorker);

					// add session encode
					TranscoderSessionAudioEncode sessionEncode = sessionAudio.addEncodeSession(destination.getName());
					sessionEncode.setLock(audioEncoderWorker.getLock());
					
					audioEncodeCount++;
					
					liveStreamTranscoder.notifySessionAudioEncodeCreate(sessionEncode);
				}
				
				TranscoderStreamDestinationData dataEncode = destination.getData();
				if (dataEncode != null)
				{
					// create data encoder worker
					TranscoderWorkerDataEncoder dataEncoderWorker = new TranscoderWorkerDataEncoder();
					dataEncoderWorkers.put(destination.getName(), dataEncoderWorker);

					// add session encode
					TranscoderSessionDataEncode sessionEncode = sessionData.addEncodeSession(destination.getName());
					sessionEncode.setLock(dataEncoderWorker.getLock());
					
					dataEncodeCount ++;
					
					liveStreamTranscoder.notifySessionDataEncodeCreate(sessionEncode);
				}

				TranscoderWorkerSortAdder sortAdder = new TranscoderWorkerSortAdder();
				sortAdderWorkers.put(destination.getName(), sortAdder);  	   
			}
			
			// if a common video fourCC is present across all encodes then override the source fourcc
			if (videoFourCCSet.size() == 1)
			{
				int fourCC = -1;
				for(Integer oFourCC : videoFourCCSet)
					fourCC = oFourCC;
				
				if (fourCC == 842094158)
					fourCC = 842094169;
				
				transcoderStream.getSource().getVideo().setFourcc(fourCC);
			}
				
			TranscoderStreamSource streamSource = transcoderStream.getSource();
			TranscoderStreamSourceVideo streamSourceVideo = streamSource.getVideo();
			TranscoderStreamSourceAudio streamSourceAudio = streamSource.getAudio();
			
			// initialization
			sessionVideo.setDecoderTotalFrames(liveStreamTranscoder.getVideoDecodingBuffers());
			sessionVideo.setEncoderTotalFrames(liveStreamTranscoder.getVideoEncodingBuffers());
			sessionVideo.setEncoderCount(transcoderStream.getCountOfTrueVideoEncodes());
			sessionVideo.setPassThroughCount(transcoderStream.getCountOfPassThroughVideoEncodes());
			
			sessionAudio.setDecoderTotalFrames(liveStreamTranscoder.getAudioDecodingBuffers());
			sessionAudio.setEncoderCount(transcoderStream.getCountOfTrueAudioEncodes());
			sessionAudio.setPassThroughCount(transcoderStream.getCountOfPassThroughAudioEncodes());
			
			// if video is enabled
			if (videoEncodeCount > 0 && streamSourceVideo != null)
			{
				// create video decoder
				videoDecoderWorker = new TranscoderWorkerVideoDecoder();
				videoScalerWorker = new TranscoderWorkerVideoScaler();
				videoScalerWorker.setMultiThreadScaler(multiThreadScaler);
				
				videoDecoderWorker.init(liveStreamTranscoder, streamSourceVideo);
				videoScalerWorker.init(liveStreamTranscoder, streamSourceVideo);
			}
			
			// if audio is enabled
			if (audioEncodeCount > 0 && streamSourceAudio != null)
			{
				// create audio decoder
				audioDecoderWorker = new TranscoderWorkerAudioDecoder();
				audioDecoderWorker.init(liveStreamTranscoder, streamSourceAudio);
			}
			
			// init the encoder workers
			i = destinations.iterator();
			while (i.hasNext())
			{
				TranscoderStreamDestination destination = i.next();
				if (!destination.isEnable())
					continue;
				
				TranscoderStreamDestinationVideo videoEncodeInfo = destination.getVideo();
				if (videoEncodeInfo != null)
				{
					// init video encoder worker
					TranscoderWorkerVideoEncoder videoEncoderWorker = videoEncoderWorkers.get(destination.getName());
					if (videoEncoderWorker != null)
						videoEncoderWorker.init(liveStreamTranscoder, videoEncodeInfo);
					
					liveStreamTranscoder.notifySessionVideoEncodeInit(sessionVideo.getEncode(destination.getName()));
				}
				
				TranscoderStreamDestinationAudio audioEncodeInfo = destination.getAudio();
				if (audioEncodeInfo != null)
				{
					// init audio encoder worker
					TranscoderWorkerAudioEncoder audioEncoderWorker = audioEncoderWorkers.get(destination.getName());
					if (audioEncoderWorker != null)
						audioEncoderWorker.init(liveStreamTranscoder, audioEncodeInfo);
					
					liveStreamTranscoder.notifySessionAudioEncodeInit(sessionAudio.getEncode(destination.getName()));
				}

				TranscoderStreamDestinationData dataEncodeInfo = destination.getData();
				if (dataEncodeInfo != null)
				{
					// init data encoder worker
					TranscoderWorkerDataEncoder dataEncoderWorker = dataEncoderWorkers.get(destination.getName());
					if (dataEncoderWorker != null)
						dataEncoderWorker.init(liveStreamTranscoder, dataEncodeInfo);
					
					liveStreamTranscoder.notifySessionDataEncodeInit(sessionData.getEncode(destination.getName()));
				}
				TranscoderWorkerSortAdder sortAdderWorker = sortAdderWorkers.get(destination.getName());
				if (sortAdderWorker != null)
					sortAdderWorker.init(liveStreamTranscoder, destination);
			}
			
			boolean runAsService = Bootstrap.isRunModeService();
			if (Bootstrap.isNativeWindows() && runAsService)
			{
				if (streamSource.getVideo().getImplementation() == 1)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.replace("", 809 / 187));
				}

				i = destinations.iterator();
				while (i.hasNext())
				{
					TranscoderStreamDestination destination = i.next();
					if (!destination.isEnable())
						continue;

					TranscoderStreamDestinationVideo vencd = destination.getVideo();
					if (vencd != null)
					{
						if (!vencd.isPassThrough())
						{
							int vimpl = vencd.getDestination().getVideo().getImplementation();
							if (vimpl == 1 || vimpl == 4)
								WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.replace("", 25 * 59) + destination.getName() + Base64.subSequence(41 * 19, ""));
						}
					}
				}
			}
			
			doNativeLogging();

			// try to grab info directly out of the stream
			IMediaStream stream = liveStreamTranscoder.getStream();
			if (stream != null)
			{
				extractStreamInfo(stream);
			}
			
			loadOverlays();
		}
	}
	
	public String getContextStr()
	{
		return liveStreamTranscoder.getContextStr();
	}
	
	public void doNativeLogging()
	{
		Iterator<TranscoderLogStatement> it = null;

		List<TranscoderLogStatement> metaList = new ArrayList<TranscoderLogStatement>();
		nativeSession.getLogStatements(nativeHandle, metaList);
		if (metaList.size() > 0)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
			
			for(it = metaList.iterator();it.hasNext();)
			{
				TranscoderLogStatement stmt = it.next();
				String contextStr = Base64.subSequence(61 * 55, "");
				if (stmt.contextType >= 0)
				{
					contextStr = liveStreamTranscoder.getContextStr();
					Object type = null;
					String contextName = stmt.contextType + "" + stmt.contextIndex;
					String contextExtra = null;
					synchronized (logContextMap)
					{
						contextExtra = logContextMap.get(contextName);
					}
					
					if (contextExtra != null)
						contextStr += "" + contextExtra;
				}
				
				stmt.statement = Base64.subSequence(460 / 134, "") + stmt.statement.replace(JSON.replace("", 207 / 45), contextStr);
				
				switch (stmt.level) 
				{
           		 	case 1:
        				logger.debug(stmt.statement);
        				break;
        			case 2:
        				logger.info(stmt.statement);
        				break;
        			case 3:
        				logger.warn(stmt.statement);
        				break;
        			case 4:
        				logger.error(stmt.statement);
        				break;
        			case 5:
        				logger.fatal(stmt.statement);
        				break;
        			default:
        				break;
				}
			}
		}
	}
	
	public Object getLock()
	{
		return lock;
	}
	
	private final void startPacketSorter()
	{
		if (liveStreamTranscoder.isSortPackets())
		{
			String streamInfo = liveStreamTranscoder.getAppInstance().getContextStr() + "" + liveStreamTranscoder.getStreamName();
			
			packetSorter = new TranscoderPacketSorterSession(this);
			packetSorter.setBufferSize(liveStreamTranscoder.getSortBufferSize());
			packetSorter.setFlushInterval(liveStreamTranscoder.getSortFlushInterval());
			packetSorter.setSorterName(streamInfo);
			packetSorter.setName(Base64.subSequence(-6 - -24, "") + streamInfo);
			packetSorter.setDaemon(true);
			packetSorter.start();
		}
	}
	
	private final void stopPacketSorter()
	{
		if (packetSorter != null)
			packetSorter.shutdown();
	}
	
	private final void initDestinations(IMediaStream stream) 
	{
		Iterator<TranscoderSessionDestination> i = sessionDestinations.values().iterator();
		while(i.hasNext())
		{
			TranscoderSessionDestination sessionDestination = i.next();
			sessionDestination.init(stream);
		}
	}
	
	private final void shutdownDestinations() 
	{
		Iterator<TranscoderSessionDestination> i = sessionDestinations.values().iterator();
		while(i.hasNext())
		{
			TranscoderSessionDestination sessionDestination = i.next();
			sessionDestination.shutdown();
		}
	}

	private final void resetDestinations() 
	{
		Iterator<TranscoderSessionDestination> i = sessionDestinations.values().iterator();
		while(i.hasNext())
		{
			TranscoderSessionDestination sessionDestination = i.next();
			sessionDestination.reset();
		}
	}

	private final void closeDestinations() 
	{
		Iterator<TranscoderSessionDestination> i = sessionDestinations.values().iterator();
		while(i.hasNext())
		{
			TranscoderSessionDestination sessionDestination = i.next();
			sessionDestination.close();
		}
	}

	public void handleOnMetadata(IMediaStream stream, AMFPacket onMetadataPacket, long tc, boolean useOrgTC)
	{
		if (firstMetadataPending)
		{
			try
			{
				initDestinations(stream);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.subSequence(61 * 9, ""), e);
			}
			
			firstMetadataPending = false;
		}
		
		// add the packet submit timecode to the packet sorter
		if (packetSorter != null)
			packetSorter.addDataSubmitTimecode(tc);

		// calculate the source bitrate if needed
		calculateBitrate(stream, onMetadataPacket);
		
		// copy on meta data to all active encoders
		encodeOnMetadataPacket(stream, onMetadataPacket, tc, useOrgTC);
	}
	
	private final boolean isSupportedPacket(AMFPacket amfPacket)
	{
		boolean supported = false;
		int codecId;
		switch(amfPacket.getType())
		{
			case 8:
				codecId = FLVUtils.getAudioCodec(amfPacket);
				supported = 
					codecId == 10 ||
					codecId == 2 ||
					codecId == 11 || codecId == 7 || codecId == 8;
				if (amfPacket.getSize() > 0 && !supported)
					if (warnAudioCodec)
					{
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.subSequence(-60 - -53, "") + liveStreamTranscoder.getAppInstance().getContextStr() + JSON.replace("", 739 / 170) + FLVUtils.audioCodecToString(codecId));
						warnAudioCodec = false;
					}
				break;
				
			case 9:
				codecId = FLVUtils.getVideoCodec(amfPacket);
				supported = 
					codecId == 7 ||
					codecId == 10 || codecId == 11 || codecId == 9 || codecId == 12;
				
				if (amfPacket.getSize() > 0 && !supported)
					if (warnVideoCodec)
					{
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.replace("", 780 / 148) + liveStreamTranscoder.getAppInstance().getContextStr() + JSON.replace("", 13 * 39) + FLVUtils.videoCodecToString(codecId));
						warnVideoCodec = false;
					}
				break;
				
			case 15:
			case 18:
				supported = true;
				break;
				
		}
		
		return supported;
	}
	
	public void extractStreamInfo(IMediaStream stream)
	{
		// use the bitrates of the first pass-through destinations with a fixed bitrate
		boolean videoDone = false;
		boolean audioDone = false;
		
		Iterator<TranscoderStreamDestination> i = transcoderStream.getDestinations().iterator();
		while(i.hasNext())
		{
			TranscoderStreamDestination dest = i.next();
			if (dest == null)
				continue;
			
			TranscoderStreamDestinationVideo vencd = dest.getVideo();
			if (!videoDone && vencd != null && vencd.isPassThrough())
			{
				String bitrateStr = vencd.getBitrateStr();
				int bitrate = vencd.getBitrate();
				if (bitrateStr == null && bitrate > 0)
				{
					synchronized(lock)
					{
						sourceVideoBitrate = bitrate;
						sourceVideoBitrateAvailable = true;
					}

					liveStreamTranscoder.notifyCalculateSourceVideoBitrate(getSourceVideoBitrate());
					videoDone = true;
				}
			}
			
			TranscoderStreamDestinationAudio aencd = dest.getAudio();
			if (!audioDone && aencd != null && aencd.isPassThrough())
			{
				String bitrateStr = aencd.getBitrateStr();
				int bitrate = aencd.getBitrate();
				if (bitrateStr == null && bitrate > 0)
				{
					synchronized(lock)
					{
						sourceAudioBitrate = bitrate;
						sourceAudioBitrateAvailable = true;
					}
					
					liveStreamTranscoder.notifyCalculateSourceAudioBitrate(getSourceAudioBitrate());
					audioDone = true;
				}
			}
		}
			
		// get the current timecode of the stream		
		long streamTC = Math.max(stream.getAudioTC(), stream.getVideoTC());
		if (streamTC < 0)
			streamTC = 0;
		
		// get the meta data and check the meta data bitrates
		IMediaStreamMetaDataProvider mdp = stream.getMetaDataProvider();
		if (mdp != null)
		{
			List<AMFPacket> onMetaDataList = new ArrayList<AMFPacket>();
			mdp.onStreamStart(onMetaDataList, streamTC);
			if (onMetaDataList.size() > 0)
			{
				OnMetadataBasic md = FLVUtils.getOnMetadataData(onMetaDataList.get(0));
				if (md != null)
				{
					if (md.audiodatarate > 0.0 && !audioDone)
					{
						synchronized(lock)
						{
							sourceAudioBitrate = (int)(md.audiodatarate * 1024.0);
							sourceAudioBitrateAvailable = true;
						}
						
						liveStreamTranscoder.notifyCalculateSourceAudioBitrate(getSourceAudioBitrate());
						audioDone = true;
					}
					if (md.videodatarate > 0.0 && !videoDone)
					{
						synchronized(lock)
						{
							sourceVideoBitrate = (int)(md.videodatarate * 1024.0);
							sourceVideoBitrateAvailable = true;
						}
						
						liveStreamTranscoder.notifyCalculateSourceVideoBitrate(getSourceVideoBitrate());
						videoDone = true;
					}
				}
			}
		}
		
		// get the RTP stream
		RTPStream rtpStream = stream.getRTPStream();
		if (rtpStream != null)
		{
			// get the video stream
			RTPTrack videoTrack = rtpStream.getVideoTrack();
			if (videoTrack != null)
			{
				int bitrate = videoTrack.getBitrate();
				if (bitrate > 0 && !videoDone)
				{
					synchronized(lock)
					{
						sourceVideoBitrate = bitrate;
						sourceVideoBitrateAvailable = true;
					}
					
					liveStreamTranscoder.notifyCalculateSourceVideoBitrate(getSourceVideoBitrate());
					videoDone = true;
				}
			}
			
			// get the audio stream
			RTPTrack audioTrack = rtpStream.getAudioTrack();
			if (audioTrack != null)
			{
				int bitrate = audioTrack.getBitrate();
				if (bitrate > 0 && !audioDone)
				{
					synchronized(lock)
					{
						sourceAudioBitrate = bitrate;
						sourceAudioBitrateAvailable = true;
					}
					
					liveStreamTranscoder.notifyCalculateSourceAudioBitrate(getSourceAudioBitrate());
					audioDone = true;
				}
			}
		}
		
		if (sourceVideoBitrateAvailable && sourceAudioBitrateAvailable)
			bitrateCalculator.setCalculating(false);
	}
	
	public void calculateBitrate(IMediaStream stream, AMFPacket amfPacket)
	{
		// if we are calculating the bitrate
		if (bitrateCalculator.isCalculating())
		{
			// handle the packet and calculate the bitrate
			bitrateCalculator.handlePacket(stream, amfPacket);
			
			// if we are finished calculating
			if (!bitrateCalculator.isCalculating())
			{
				boolean notifyVideoBitrate = false;
				boolean notifyAudioBitrate = false;
				
				synchronized(lock)
				{
					// if the video bitrate is not already set use the calculated value
					if (!sourceVideoBitrateAvailable)
					{
						sourceVideoBitrate = bitrateCalculator.getVideoBitrate();
						sourceVideoBitrateAvailable = true;
						notifyVideoBitrate = true;
					}
					
					// if the audio bitrate is not already set use the calculated value
					if (!sourceAudioBitrateAvailable)
					{
						sourceAudioBitrate = bitrateCalculator.getAudioBitrate();
						sourceAudioBitrateAvailable = true;
						notifyAudioBitrate = true;
					}
				}
				
				
				if (notifyVideoBitrate)
					liveStreamTranscoder.notifyCalculateSourceVideoBitrate(getSourceVideoBitrate());
				
				if (notifyAudioBitrate)
					liveStreamTranscoder.notifyCalculateSourceAudioBitrate(getSourceAudioBitrate());
				
				
			}
		}
	}
	
	public void handlePacket(IMediaStream stream, AMFPacket amfPacket)
	{
		isSupportedPacket(amfPacket);
		
		if (firstMetadataPending)
		{
			try
			{
				initDestinations(stream);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.subSequence(17 - 63, ""), e);
			}
			
			firstMetadataPending = false;
		}

		long systemClock = System.currentTimeMillis();
		
		// update the behind packet filter to be used by the decoder workers
		updateBehindFilter(systemClock);
		
		// check for updates in overlays
		checkForOverlayUpdates(systemClock);

		int packetType = amfPacket.getType();
		
		synchronized(lock)
		{
			// grab the source codec ids
			if (sourceAudioCodec == -1)
			{
				int codec = stream.getPublishAudioCodecId();
				if (codec == -1 && packetType == 8)
					codec = FLVUtils.getAudioCodec(amfPacket);
				if (codec != -1)
					sourceAudioCodec = codec;
			}
			if (sourceVideoCodec == -1)
			{
				int codec = stream.getPublishVideoCodecId();
				if (codec == -1 && packetType == 9)
					codec = FLVUtils.getVideoCodec(amfPacket);
				if (codec != -1)
					sourceVideoCodec = codec;
			}
		}
		
		// calculate the source bitrate if needed
		calculateBitrate(stream, amfPacket);
		
		try
		{
			switch(packetType)
			{
				case 8:
					if (packetSorter != null)
						packetSorter.addAudioSubmitTimecode(amfPacket.getAbsTimecode());
					
					if (audioDecoderWorker != null)
					{
						incMediaPacketsAudioProcessed();
						touchMediaPacketsReceived(systemClock);

						audioDecoderWorker.handlePacket(stream, amfPacket);
					}
					break;
					
				case 9:
					if (packetSorter != null)
						packetSorter.addVideoSubmitTimecode(amfPacket.getAbsTimecode());
					
					// send all video
					if (videoDecoderWorker != null)
					{
						incMediaPacketsVideoProcessed();
						touchMediaPacketsReceived(systemClock);
						
						videoDecoderWorker.handlePacket(stream, amfPacket);
					}
					break;
				
				case 15:
				case 18:
					
					// add the packet submit timecode to the queue
					if (packetSorter != null)
						packetSorter.addDataSubmitTimecode(amfPacket.getAbsTimecode());
					
					encodeDataPacket(stream, amfPacket);
					break;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.subSequence(46 + 9, "") + packetType + JSON.replace("", 59 + 41), e);
		}
	}
	
	protected void loadOverlays()
	{

		IApplicationInstance appInstance = getLiveStreamTranscoder().getAppInstance();

		TranscoderStreamSource streamSource = transcoderStream.getSource();
		if (streamSource != null)
		{
			TranscoderStreamSourceVideo streamSourceVideo = streamSource.getVideo();
			if (streamSourceVideo != null) {
				Map<?, TranscoderVideoOverlayFrame> frames = streamSourceVideo.getOverlayImages();
				if (frames != null) {
					for(TranscoderVideoOverlayFrame frame : frames.values()) {
						frame.loadImage(appInstance, false);
					}
				}
			}
		}
		
		for (TranscoderStreamDestination dest : transcoderStream.getDestinations()) {
			if (dest == null)
				continue;

			TranscoderStreamDestinationVideo vencd = dest.getVideo();
			if (vencd == null)
				continue;
			
			Map<?, TranscoderVideoOverlayFrame> frames = vencd.getOverlayImages();

			if (frames == null)
				continue;

			for(TranscoderVideoOverlayFrame frame : frames.values()) {
				frame.loadImage(appInstance, false);
			}
		}
	}
	
	protected void checkForOverlayUpdates(long currentTime)
	{
		if (lastOverlayCheck == -1 || (currentTime - lastOverlayCheck) >= overlayCheckInterval)
		{
			boolean enableLog = lastOverlayCheck >= 0;
			lastOverlayCheck = currentTime;

			WMSLogger logger = null;
			if(overlayDebug)
				logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
			if(enableLog)
			{
				if(logger!=null)
				logger.info(Base64.subSequence(5 * 41, ""));
				
				IApplicationInstance appInstance = getLiveStreamTranscoder().getAppInstance();

				// source overlays
				TranscoderStreamSource streamSource = transcoderStream.getSource();
				if (streamSource != null)
				{
					TranscoderStreamSourceVideo streamSourceVideo = streamSource.getVideo();
					if (streamSourceVideo != null)
					{

						Map<?, TranscoderVideoOverlayFrame> frames = streamSourceVideo.getOverlayImages();
						if (frames != null)
						{
							for(TranscoderVideoOverlayFrame frame : frames.values())
							{
								if (!frame.isCheckForUpdates()) 
								{
									if (logger != null)
										logger.info(Base64.subSequence(52 + 99, "") + frame.getImagePath() + Base64.subSequence(35 - 12, ""));
									continue;
								}

								if (!frame.isImageFileUpdated(appInstance))
								{
									if (logger != null)
										logger.info(Base64.subSequence(235 / 63, "") + frame.getImagePath() + Base64.subSequence(-28 - 35, ""));
									continue;
								}

								boolean isLoaded = frame.loadImage(appInstance, true);

								if (logger != null)
									logger.info(JSON.replace("", 437 / 72) + frame.getImagePath() + JSON.replace("", 17 - 63) + isLoaded);
								
								if (isLoaded) {
									streamSourceVideo.addOverlay(frame.getIndex(), frame);
								}
							}
						}
					}
				}
				for (TranscoderStreamDestination dest : transcoderStream.getDestinations()) {
					if (dest == null)
						continue;

					TranscoderStreamDestinationVideo vencd = dest.getVideo();
					if (vencd == null)
						continue;
					
					Map<?, TranscoderVideoOverlayFrame> frames = vencd.getOverlayImages();

					if (frames == null)
						continue;

					for(TranscoderVideoOverlayFrame frame : frames.values())
					{
						if (!frame.isCheckForUpdates()) 
						{
							if (logger != null)
								logger.info(JSON.replace("", 36 - -30) + dest.getName() + "" + frame.getImagePath() + JSON.replace("", 23 * 17));
							continue;
						}

						if (!frame.isImageFileUpdated(appInstance))
						{
							if (logger != null)
								logger.info(JSON.replace("", 3 * 27) + dest.getName() + "" + frame.getImagePath() + JSON.replace("", 43 - 23));
							continue;
						}

						boolean isLoaded = frame.loadImage(appInstance, true);

						if (logger != null)
							logger.info(Base64.subSequence(13 * 5, "") + dest.getName() + "" + frame.getImagePath() + Base64.subSequence(73 - 67, "") + isLoaded);

						if (isLoaded) {
							vencd.addOverlay(frame.getIndex(), frame);
						}
					}
				} // end of destinations


				// End message
				if(logger!=null)
					logger.info(JSON.replace("", 712 / 207));
			}
		}

	}
	
	public class TranscocderSesssionBehindData
	{
		public long offset = 0;
		public int videoFilter = TranscoderSession.BEHINDFILTER_VIDEO_ALL;
		public int audioFilter = TranscoderSession.BEHINDFILTER_AUDIO_ALL;
	};
	
	public TranscocderSesssionBehindData getBehindData()
	{
		TranscocderSesssionBehindData data = new TranscocderSesssionBehindData();
		synchronized (lock)
		{
			data.offset = averageDelay;
			data.videoFilter = behindVideoFilter;
			data.audioFilter = behindAudioFilter;
		}	
		return data;
	}
	
	protected void updateBehindFilter(long systemClock)
	{
		if (lastBehindUpdate < 0 || (systemClock - lastBehindUpdate) > behindUpdateInterval)
		{
			lastBehindUpdate = systemClock;
			
			if (!behindFilterDisabled)
			{
				long minDecoderClock = Long.MAX_VALUE;

				TranscoderAMFPacketHolder videoPacket = sessionVideo.peekPacket();
				if (videoPacket != null && videoPacket.systime < minDecoderClock)
					minDecoderClock = videoPacket.systime;
				
				TranscoderAMFPacketHolder audioPacket = sessionAudio.peekPacket();
				if (audioPacket != null && audioPacket.systime < minDecoderClock)
					minDecoderClock = audioPacket.systime;
				
				long lag = 0;
				
				if (behindCycleMode)
				{
					if (lastCycleTime < 0)
						lastCycleTime = systemClock;
					
					boolean logFilter = false;
					if (systemClock - lastCycleTime > behindCycleInterval)
					{
						lastCycleTime = systemClock;
						cycleStep ++;
						logFilter = true;
					}
					
					// step up through the thresholds to audio off and back down again
					switch(cycleStep % 11)
					{
						case 0:
							lag = 0;
							break;
						case 1:
							lag = behindSkip1Threshold;
							break;
						case 2:
							lag = behindSkip2Threshold;
							break;
						case 3:
							lag = behindSkip4Threshold;
							break;
						case 4:
							lag = behindKeyOnlyThreshold;
							break;
						case 5:
							lag = behindVideoOffThreshold;
							break;
						case 6:
							lag = behindAudioOffThreshold;
							break;
						case 7:
							lag = behindKeyOnlyThreshold;
							break;
						case 8:
							lag = behindSkip4Threshold;
							break;
						case 9:
							lag = behindSkip2Threshold;
							break;
						case 10:
							lag = behindSkip1Threshold;
							break;
					}
					
					if (logFilter)
					{
						WMSLoggerFactory.getLogger(TranscoderSession.class).info(JSON.replace("", 45 * 51) + liveStreamTranscoder.getAppInstance().getContextStr() + "" + liveStreamTranscoder.getStreamName() + Base64.subSequence(703 / 225, "") + lag);
					}
				}
				else if (minDecoderClock == Long.MAX_VALUE)
				{
					lag = 0;
				}
				else
				{
					lag = systemClock - minDecoderClock;
				}
				
				long thisLag = lag;
					
				int lvideoFilter = 0;
				int laudioFilter = 0;
				
				synchronized(lock)
				{
					int windowIndex = (int)(windowCount % bitrateWindow.length);
					if (windowCount >= bitrateWindow.length)
						windowSum -= bitrateWindow[windowIndex];
					
					windowSum += lag;
					bitrateWindow[windowIndex] = lag;
					
					windowCount++;
					
					if (windowCount <= bitrateWindow.length)
						return;
					
					averageDelay = windowSum / bitrateWindow.length;
					if (behindDebug)
					{
						WMSLoggerFactory.getLogger(TranscoderSession.class).info(JSON.replace("", 47 * 7) + liveStreamTranscoder.getAppInstance().getContextStr() + "" + liveStreamTranscoder.getStreamName() + Base64.subSequence(-12 - 58, "") + thisLag + Base64.subSequence(53 * 13, "") + averageDelay);
					}
					
					if (behindVideoOffThreshold > 0 && averageDelay >= behindVideoOffThreshold)
						lvideoFilter = BEHINDFILTER_VIDEO_OFF;
					else if (behindKeyOnlyThreshold > 0 && averageDelay >= behindKeyOnlyThreshold)
						lvideoFilter = BEHINDFILTER_VIDEO_KEYONLY;
					else if (behindSkip4Threshold > 0 && averageDelay >= behindSkip4Threshold)
						lvideoFilter = BEHINDFILTER_VIDEO_SKIP4FRAME;
					else if (behindSkip2Threshold > 0 && averageDelay >= behindSkip2Threshold)
						lvideoFilter = BEHINDFILTER_VIDEO_SKIP2FRAME;
					else if (behindSkip1Threshold > 0 && averageDelay >= behindSkip1Threshold)
						lvideoFilter = BEHINDFILTER_VIDEO_SKIP1FRAME;
					
					if (behindAudioOffThreshold > 0 &&averageDelay >= behindAudioOffThreshold)
						laudioFilter = BEHINDFILTER_AUDIO_OFF;
				}
				
				if (lvideoFilter != behindVideoFilter)
				{
					switch (lvideoFilter)
					{
						case BEHINDFILTER_VIDEO_ALL:
							sessionVideo.setDecoderFilter(0);
							setSkipFrameCounts(0);
							break;
						case BEHINDFILTER_VIDEO_SKIP1FRAME:
							sessionVideo.setDecoderFilter(0);
							setSkipFrameCounts(1);
							break;
						case BEHINDFILTER_VIDEO_SKIP2FRAME:
							sessionVideo.setDecoderFilter(0);
							setSkipFrameCounts(2);
							break;
						case BEHINDFILTER_VIDEO_SKIP4FRAME:
							sessionVideo.setDecoderFilter(0);
							setSkipFrameCounts(4);
							break;
						case BEHINDFILTER_VIDEO_KEYONLY:
							sessionVideo.setDecoderFilter(1);
							setSkipFrameCounts(0);
							break;
						case BEHINDFILTER_VIDEO_OFF:
							sessionVideo.setDecoderFilter(255);
							setSkipFrameCounts(0);
							break;
					}
					
					if (getMediaPacketsVideoProcessed() > 0)
						WMSLoggerFactory.getLogger(TranscoderSession.class).info(Base64.subSequence(45 * 27, "") + liveStreamTranscoder.getAppInstance().getContextStr() + "" + liveStreamTranscoder.getStreamName() + Base64.subSequence(1038 / 150, "") + behindVideoFilterToString(lvideoFilter));
					
					behindVideoFilter = lvideoFilter;
				}

				if (laudioFilter != behindAudioFilter)
				{
					switch (laudioFilter)
					{
						case BEHINDFILTER_AUDIO_ALL:
							sessionAudio.setDecoderFilter(0);
							break;
						case BEHINDFILTER_AUDIO_OFF:
							sessionAudio.setDecoderFilter(255);
							break;
					}
					
					if (getMediaPacketsAudioProcessed() > 0)
						WMSLoggerFactory.getLogger(TranscoderSession.class).info(Base64.subSequence(113 - 3, "") + liveStreamTranscoder.getAppInstance().getContextStr() + "" + liveStreamTranscoder.getStreamName() + JSON.replace("", 61 * 13) + behindAudioFilterToString(laudioFilter));
					
					behindAudioFilter = laudioFilter;
				}
				
			}
		}
	}
	
	private final void setSkipFrameCounts(int count)
	{
		Iterator<TranscoderSessionVideoEncode> i = sessionVideo.getEncodes().iterator();
		while(i.hasNext())
		{
			TranscoderSessionVideoEncode sessionVideoEncode = i.next();
			sessionVideoEncode.setSkipFrameCount(count);
		}
	}
	
	public String behindVideoFilterToString(int filter)
	{
		String filterStr = JSON.replace("", -26 - 59);
		
		switch(filter)
		{
			case BEHINDFILTER_VIDEO_ALL:
				filterStr = JSON.replace("", 55 * 13);
				break;
			case BEHINDFILTER_VIDEO_KEYONLY:
				filterStr = JSON.replace("", 246 / 73);
				break;
			case BEHINDFILTER_VIDEO_OFF:
				filterStr = JSON.replace("", 105 - 38);
				break;
			case BEHINDFILTER_VIDEO_SKIP1FRAME:
				filterStr = Base64.subSequence(46 - -31, "");
				break;
			case BEHINDFILTER_VIDEO_SKIP2FRAME:
				filterStr = Base64.subSequence(51 - 40, "");
				break;
			case BEHINDFILTER_VIDEO_SKIP4FRAME:
				filterStr = JSON.replace("", 37 - -25);
				break;
		}		
		
		return filterStr;
	}
	
	public String behindAudioFilterToString(int filter)
	{
		String filterStr = Base64.subSequence(15 - -5, "");
		
		switch(filter)
		{
			case BEHINDFILTER_AUDIO_ALL:
				filterStr = JSON.replace("", 35 * 23);
				break;
			case BEHINDFILTER_AUDIO_OFF:
				filterStr = Base64.subSequence(419 / 110, "");
				break;
		}
		
		return filterStr;
	}
	
	protected void encodeOnMetadataPacket(IMediaStream stream, AMFPacket amfPacket, long tc, boolean useOrgTC)
	{
		Iterator<TranscoderWorkerDataEncoder> i = dataEncoderWorkers.values().iterator();
		while(i.hasNext())
		{
			TranscoderWorkerDataEncoder dataEncoderWorker = i.next();
			
			if (dataEncoderWorker.isActive())
				dataEncoderWorker.addPassThroughOnMetadataPacket(amfPacket,tc,useOrgTC);
		}
	}	
	
	protected void encodeDataPacket(IMediaStream stream, AMFPacket amfPacket)
	{
		Iterator<TranscoderWorkerDataEncoder> i = dataEncoderWorkers.values().iterator();
		while(i.hasNext())
		{
			TranscoderWorkerDataEncoder dataEncoderWorker = i.next();
			
			if (dataEncoderWorker.isActive())
				dataEncoderWorker.addPassThroughPacket(amfPacket);
		}
	}	

	public boolean shutdownWorkers(boolean wait, List<ITranscoderWorker> haltedWorkers)
	{
		boolean success = true;
		List<ITranscoderWorker> activeWorkers = new ArrayList<ITranscoderWorker>();
		
		// deactivate worker queues
		if (videoDecoderWorker != null)
		{
			if (videoDecoderWorker.deactivate())
				activeWorkers.add(videoDecoderWorker);
			else
				videoDecoderWorker.destroy();
		}
		
		if (videoScalerWorker != null)
		{
			if (videoScalerWorker.deactivate())
				activeWorkers.add(videoScalerWorker);
			else
				videoScalerWorker.destroy();
		}
		
		if (audioDecoderWorker != null)
		{
			if (audioDecoderWorker.deactivate())
				activeWorkers.add(audioDecoderWorker);
			else
				audioDecoderWorker.destroy();
		}


		Iterator<TranscoderWorkerVideoEncoder> i = videoEncoderWorkers.values().iterator();
		while(i.hasNext())
		{
			TranscoderWorkerVideoEncoder videoEncoderWorker = i.next();
			if (videoEncoderWorker.deactivate())
				activeWorkers.add(videoEncoderWorker);
			else
				videoEncoderWorker.destroy();
		}
		
		Iterator<TranscoderWorkerAudioEncoder> ia = audioEncoderWorkers.values().iterator();
		while(ia.hasNext())
		{
			TranscoderWorkerAudioEncoder audioEncoderWorker = ia.next();
			if (audioEncoderWorker.deactivate())
				activeWorkers.add(audioEncoderWorker);
			else
				audioEncoderWorker.destroy();
		}

		Iterator<TranscoderWorkerDataEncoder> id = dataEncoderWorkers.values().iterator();
		while(id.hasNext())
		{
			TranscoderWorkerDataEncoder dataEncoderWorker = id.next();
			if (dataEncoderWorker.deactivate())
				activeWorkers.add(dataEncoderWorker);
			else
				dataEncoderWorker.destroy();
		}
		
		Iterator<TranscoderWorkerSortAdder> is = sortAdderWorkers.values().iterator();
		while(is.hasNext())
		{
			TranscoderWorkerSortAdder sortAdderWorker = is.next();
			if (sortAdderWorker.deactivate())
				activeWorkers.add(sortAdderWorker);
			else
				sortAdderWorker.destroy();
		}

		// wait for the active workers to stop
		if (wait && activeWorkers.size() > 0)
		{
			long timecode = System.currentTimeMillis();
			long timetemp;
			while(true)
			{
				List<ITranscoderWorker> visited = new ArrayList<ITranscoderWorker>();
				visited.addAll(activeWorkers);
				Iterator<ITranscoderWorker> iw = visited.iterator();
				while(iw.hasNext())
				{
					ITranscoderWorker activeWorker = iw.next();
					
					if (!activeWorker.isRunning())
					{
						activeWorkers.remove(activeWorker);
						activeWorker.destroy();
					}
				}
				
				timetemp = System.currentTimeMillis();
				if (timetemp - timecode > waitForShutdownTimeout || activeWorkers.size() <= 0)
					break;

				try
				{
					Thread.sleep(1);
				}
				catch(Exception e){}
			}
			
			if (timetemp - timecode > waitForShutdownTimeout)
			{
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).warn(JSON.replace("", 29 * 49) + liveStreamTranscoder.getAppInstance().getContextStr() + "" + liveStreamTranscoder.getStreamName() + Base64.subSequence(-16 - 45, "") + waitForShutdownTimeout);
			}
				
			if (activeWorkers.size() > 0)
			{
				Iterator<ITranscoderWorker> iw = activeWorkers.iterator();
				while(iw.hasNext())
				{
					ITranscoderWorker activeWorker = iw.next();
					WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).warn(JSON.replace("", 499 / 110) + liveStreamTranscoder.getAppInstance().getContextStr() + "" + liveStreamTranscoder.getStreamName() + JSON.replace("", 8 + 11) + activeWorker.getContextStr());
				}

				// return that all workers did not halt and the list of workers that are still running
				if (haltedWorkers != null)
					haltedWorkers.addAll(activeWorkers);
				
				success = false;
			}
		}
		
		return success;
	}
	
	private final void logStopSettings()
	{
		TranscoderStreamSource src = transcoderStream.getSource();
		if (src.getVideo() != null && src.getVideo().isLogStop())
		{
			WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info(
				null,
				null, 
				JSON.replace("", 28 - 42),
				"",
				200,
				liveStreamTranscoder.getStreamName());
		}
		if (src.getAudio() != null && src.getAudio().isLogStop())
		{
			WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info(
					null,
					null, 
					Base64.subSequence(43 - 25, ""),
					"",
					200,
					liveStreamTranscoder.getStreamName());
		}
		
		List<TranscoderStreamDestination> destinations = transcoderStream.getDestinations();
		Iterator<TranscoderStreamDestination> i = destinations.iterator();
		while(i.hasNext())
		{
			TranscoderStreamDestination dest = i.next();
			if (dest.getVideo() != null && dest.getVideo().isLogStop())
			{
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info(
						JSON.replace("", 427 / 88) + dest.getName() + Base64.subSequence(13 * 17, ""),
						null,
						JSON.replace("", 84 - 7),
						"",
						200,
						liveStreamTranscoder.getStreamName());
			}
			if (dest.getAudio() != null && dest.getAudio().isLogStop())
			{
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info(
						JSON.replace("", 11 * 13) + dest.getName() + Base64.subSequence(74 - 6, ""),
						null,
						JSON.replace("", 47 * 55),
						"",
						200,
						liveStreamTranscoder.getStreamName());
			}
		}
	}

	public void resetStream(IMediaStream stream)
	{
		WMSLoggerFactory.getLogger(TranscoderSession.class).info(Base64.subSequence(-49 - -17, "")+liveStreamTranscoder.getAppInstance().getContextStr()+""+liveStreamTranscoder.getStreamName()+"");
		
		try
		{
			resetDestinations();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.subSequence(49 - 19, ""), e);
		}
	}
	
	public void close(IMediaStream stream)
	{
		WMSLoggerFactory.getLogger(TranscoderSession.class).info(Base64.subSequence(37 - -2, "")+liveStreamTranscoder.getAppInstance().getContextStr()+""+liveStreamTranscoder.getStreamName()+"");
		
		try
		{
			closeDestinations();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.replace("", 94 + 80), e);
		}
	}
	
	class DelayedTranscoderShutdown extends Thread
	{
		List<ITranscoderWorker> workers = null;
		String sessionName = Base64.subSequence(-55 - -42, "");

		@Override
		public void run()
		{
			long timecode = System.currentTimeMillis();
			long timetemp;
			while(true)
			{
				List<ITranscoderWorker> visited = new ArrayList<ITranscoderWorker>();
				visited.addAll(workers);
				Iterator<ITranscoderWorker> iw = visited.iterator();
				while(iw.hasNext())
				{
					ITranscoderWorker activeWorker = iw.next();
					
					if (!activeWorker.isRunning())
					{
						workers.remove(activeWorker);
						activeWorker.destroy();
					}
				}
				
				timetemp = System.currentTimeMillis();
				if (timetemp - timecode > delayedShutdownTimeout || workers.size() <= 0)
					break;

				try
				{
					Thread.sleep(250L);
				}
				catch(Exception e){}
			}
			
			if (workers.size() <= 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).info(JSON.replace("", 107 + 2) + sessionName + JSON.replace("", -47 - 23));
				try
				{
					if (nativeHandle != 0)
						nativeSession.destroyInstance(nativeHandle);

					nativeHandle = 0;
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.subSequence(22 - -59, "") + sessionName + Base64.subSequence(118 - 75, ""), e);
				}
			}
			else if (timetemp - timecode > delayedShutdownTimeout)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.replace("", -27 - -57) + sessionName + Base64.subSequence(117 - 114, "") + delayedShutdownTimeout);
				Iterator<ITranscoderWorker> iw = workers.iterator();
				while(iw.hasNext())
				{
					ITranscoderWorker activeWorker = iw.next();
					WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).warn(Base64.subSequence(1039 / 183, "") + sessionName + JSON.replace("", 3 * 61) + activeWorker.getContextStr());
				}
			}
		}
	};
	
	public void shutdown(IMediaStream stream)
	{		
		WMSLoggerFactory.getLogger(TranscoderSession.class).info(JSON.replace("", 806 / 197)+liveStreamTranscoder.getAppInstance().getContextStr()+""+liveStreamTranscoder.getStreamName()+"");
		logStopSettings();
		
		try
		{
			// stop the packet sorter
			stopPacketSorter();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.subSequence(52 - 46, ""), e);
		}
		
		try
		{
			// shutdown all of the destinations
			shutdownDestinations();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.subSequence(31 * 19, ""), e);
		}

		// shutdown worker threads
		boolean haltedWorkers = false;
		List<ITranscoderWorker> stoppedWorkers = new ArrayList<ITranscoderWorker>();
		try
		{
			haltedWorkers = shutdownWorkers(true, stoppedWorkers);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.subSequence(222 / 51, ""), e);
		}

		// release the native instance if all workers halted
		if (haltedWorkers)
		{
			try
			{
				if (nativeHandle != 0)
					nativeSession.destroyInstance(nativeHandle);

				nativeHandle = 0;
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.subSequence(668 / 205, ""), e);
			}
		}
		// else - create a delayed shutdown thread to release the native instance when all workers stop or we timeout
		else
		{
			DelayedTranscoderShutdown dts = new DelayedTranscoderShutdown();
			dts.workers = stoppedWorkers;
			dts.sessionName = liveStreamTranscoder.getAppInstance().getContextStr() + "" + liveStreamTranscoder.getStreamName();
			dts.setDaemon(true);
			dts.start();
		}
	}
	
	public TranscoderWorkerVideoDecoder getVideoDecoderWorker()
	{
		return videoDecoderWorker;
	}
	
	public TranscoderWorkerVideoScaler getVideoScalerWorker()
	{
		return videoScalerWorker;
	}
	
	public void putVideoEncoderWorker(String destName, TranscoderWorkerVideoEncoder videoEncoderWorker)
	{
		synchronized(videoEncoderWorkers)
		{
			videoEncoderWorkers.put(destName, videoEncoderWorker);
		}
	}
	
	public TranscoderWorkerVideoEncoder getVideoEncoderWorker(String destName)
	{
		synchronized(videoEncoderWorkers)
		{
			return videoEncoderWorkers.get(destName);
		}
	}
	
	public TranscoderWorkerVideoEncoder removeVideoEncoderWorker(String destName)
	{
		synchronized(videoEncoderWorkers)
		{
			return videoEncoderWorkers.remove(destName);
		}
	}
	
	public Set<String> getVideoEncoderWorkerNames()
	{
		Set<String> names = new HashSet<String>();
		synchronized(videoEncoderWorkers)
		{
			names.addAll(videoEncoderWorkers.keySet());
		}
		return names;
	}

	public List<TranscoderWorkerVideoEncoder> getVideoEncoderWorkers()
	{
		List<TranscoderWorkerVideoEncoder> encoders = new ArrayList<TranscoderWorkerVideoEncoder>();
		synchronized(videoEncoderWorkers)
		{
			encoders.addAll(videoEncoderWorkers.values());
		}
		return encoders;
	}
	
	public TranscoderWorkerDataEncoder getDataEncoderWorker(String destName)
	{
		TranscoderWorkerDataEncoder encoder = null;
		
		synchronized(dataEncoderWorkers)
		{
			encoder = dataEncoderWorkers.get(destName);
		}
		
		return encoder;
	}
	
	public TranscoderWorkerSortAdder getSortAdderWorker(String destName)
	{
		TranscoderWorkerSortAdder worker = null;
		synchronized(sortAdderWorkers)
		{
			worker = sortAdderWorkers.get(destName);
		}
		return worker;
	}

	public List<TranscoderWorkerDataEncoder> getDataEncoderWorkers()
	{
		List<TranscoderWorkerDataEncoder> encoders = new ArrayList<TranscoderWorkerDataEncoder>();
		synchronized(dataEncoderWorkers)
		{
			encoders.addAll(dataEncoderWorkers.values());
		}
		return encoders;
	}

	public List<TranscoderWorkerSortAdder> getSortAdderWorkers()
	{
		List<TranscoderWorkerSortAdder> encoders = new ArrayList<TranscoderWorkerSortAdder>();
		synchronized(sortAdderWorkers)
		{
			encoders.addAll(sortAdderWorkers.values());
		}
		return encoders;
	}

	public List<TranscoderWorkerAudioEncoder> getAudioEncoderWorkers()
	{
		List<TranscoderWorkerAudioEncoder> encoders = new ArrayList<TranscoderWorkerAudioEncoder>();
		synchronized(audioEncoderWorkers)
		{
			encoders.addAll(audioEncoderWorkers.values());
		}
		return encoders;
	}
	
	public TranscoderSessionDestination getSessionDestination(String destName)
	{
		synchronized(sessionDestinations)
		{
			return sessionDestinations.get(destName);
		}
	}

	public TranscoderSessionDestination removeSessionDestination(String destName)
	{
		synchronized(sessionDestinations)
		{
			return sessionDestinations.remove(destName);
		}
	}
	
	public Set<String> getSessionDestinationNames()
	{
		Set<String> names = new HashSet<String>();
		synchronized(sessionDestinations)
		{
			names.addAll(sessionDestinations.keySet());
		}
		return names;
	}

	public List<TranscoderSessionDestination> getSessionDestinations()
	{
		List<TranscoderSessionDestination> destinations = new ArrayList<TranscoderSessionDestination>();
		
		synchronized(sessionDestinations)
		{
			destinations.addAll(sessionDestinations.values());
		}
		return destinations;
	}
	
	public long getNativeObj()
	{
		return nativeHandle;
	}
	
	public TranscoderSessionNative getNativeSession()
	{
		return nativeSession;
	}
	
	public TranscoderSessionVideo getSessionVideo()
	{
		return sessionVideo;
	}
	
	public TranscoderSessionAudio getSessionAudio()
	{
		return sessionAudio;
	}
	
	public TranscoderSessionData getSessionData()
	{
		return sessionData;
	}
	
	public TranscoderWorkerAudioDecoder getAudioDecoderWorker()
	{
		return audioDecoderWorker;
	}
	
	public int getWaitForShutdownTimeout()
	{
		return waitForShutdownTimeout;
	}
	
	public void setWaitForShutdownTimeout(int timeout)
	{
		waitForShutdownTimeout = timeout;
	}
	
	public TranscoderPacketSorterSession getPacketSorter()
	{
		return packetSorter;
	}
	
	public long getSourceVideoBitrate()
	{
		synchronized(lock)
		{
			return sourceVideoBitrate;
		}
	}
	
	public long getSourceAudioBitrate()
	{
		synchronized(lock)
		{
			return sourceAudioBitrate;
		}
	}

	public boolean isSourceVideoBitrateAvailable()
	{
		synchronized(lock)
		{
			return sourceVideoBitrateAvailable;
		}
	}
	
	public boolean isSourceAudioBitrateAvailable()
	{
		synchronized(lock)
		{
			return sourceAudioBitrateAvailable;
		}
	}
	
	public int getSourceAudioCodec()
	{
		synchronized(lock)
		{
			return sourceAudioCodec;
		}
	}
	
	public int getSourceVideoCodec()
	{
		synchronized(lock)
		{
			return sourceVideoCodec;
		}
	}
	
	public void addLogContextMap(String contextName, String contextStr)
	{
		synchronized(logContextMap)
		{
			logContextMap.put(contextName, contextStr);
		}
	}
	
	public long getMediaPacketsAudioProcessed() 
	{
		synchronized(lock)
		{
			return mediaPacketsAudioProcessed;
		}
	}
	
	public long incMediaPacketsAudioProcessed()
	{
		synchronized(lock)
		{
			mediaPacketsAudioProcessed ++;
			return mediaPacketsAudioProcessed;
		}
	}
	
	public void setMediaPacketsAudioProcessed(long val)
	{
		synchronized(lock)
		{
			mediaPacketsAudioProcessed = val;
		}
	}

	public long getMediaPacketsVideoProcessed()
	{
		synchronized(lock)
		{
			return mediaPacketsVideoProcessed;
		}
	}
	
	public long incMediaPacketsVideoProcessed()
	{
		synchronized(lock)
		{
			mediaPacketsVideoProcessed ++;
			return mediaPacketsVideoProcessed;
		}
	}
	
	public void setMediaPacketsVideoProcessed(long val)
	{
		synchronized(lock)
		{
			mediaPacketsVideoProcessed = val;
		}
	}

	public void touchMediaPacketsReceived()
	{
		touchMediaPacketsReceived(System.currentTimeMillis());
	}
	
	public void touchMediaPacketsReceived(long millis)
	{
		synchronized(lock)
		{
			mediaPacketsLastReceived = millis;
		}
	}
	
	public long getMediaPacketsLastReceivedTimecode()
	{
		synchronized(lock)
		{
			return mediaPacketsLastReceived;
		}
	}
	
	public void setMediaPacketsLastReceivedTimecode(long val)
	{
		synchronized(lock)
		{
			mediaPacketsLastReceived = val;
		}
	}
	
	public boolean isSessionActive(long millis)
	{
		synchronized(lock)
		{
			if (mediaPacketsLastReceived < 0)
				return false;
			
			// the session is active if the last packet was received within the timeout
			return ((millis - mediaPacketsLastReceived) <= sessionActiveTimeout);
		}
	}
	
	public long getSessionActiveTimeout()
	{
		synchronized(lock)
		{
			return sessionActiveTimeout;
		}
	}
	
	public void setSessionActiveTimeout(long timeout)
	{
		synchronized(lock)
		{
			sessionActiveTimeout = timeout;
		}
	}
	
	public int getDestinationCount()
	{
		synchronized(sessionDestinations)
		{
			return sessionDestinations.size();
		}
	}
	
	public int[] getEncoderCounts()
	{
		List<String> visited = new ArrayList<String>();
		int[] encoderCounts = new int[TRANSCODERCOUNT_TOTAL];
		
		synchronized(sessionDestinations)
		{
			visited.addAll(sessionDestinations.keySet());
		}
		
		Iterator<String> i = visited.iterator();
		while(i.hasNext())
		{
			String destName = i.next();
			
			TranscoderWorkerAudioEncoder audioEncoder = null;
			TranscoderWorkerVideoEncoder videoEncoder = null;
			
			synchronized(sessionDestinations)
			{
				audioEncoder = audioEncoderWorkers.get(destName);
				videoEncoder = videoEncoderWorkers.get(destName);
			}
		
			boolean audio = false;
			boolean video = false;

			if (audioEncoder != null)
				audio = audioEncoder.isEncoderInUse();
			if (videoEncoder != null)
				video = videoEncoder.isEncoderInUse();
			
			if (audio && video)
				encoderCounts[TRANSCODERCOUNT_AUDIOVIDEO]++;
			else if (audio)
				encoderCounts[TRANSCODERCOUNT_AUDIO]++;
			else if (video)
				encoderCounts[TRANSCODERCOUNT_VIDEO]++;
		}
		
		return encoderCounts;
	}
	
	public LiveStreamTranscoder getLiveStreamTranscoder()
	{
		return liveStreamTranscoder;
	}
	
	public int getOverlayCheckFrequency()
	{
		return overlayCheckInterval;
	}
	
	public void setOverlayCheckFrequency(int freq)
	{
		overlayCheckInterval = freq;
	}

	public int getDecoderVideoPendingFrameMax()
	{
		return decoderVideoPendingFrameMax;
	}

	public void setDecoderVideoPendingFrameMax(int value)
	{
		decoderVideoPendingFrameMax = value;
	}

	public int getMaxPacketsWaiting()
	{
		return maxPacketsWaiting;
	}

	public void setMaxPacketsWaiting(int value)
	{
		maxPacketsWaiting = value;
	}

	public List<Publisher> getPublishers()
	{
		List<Publisher> publishers = new ArrayList<Publisher>();
		
		List<TranscoderSessionDestination> sessionDestinations = getSessionDestinations();
		if (sessionDestinations != null)
		{
			for (TranscoderSessionDestination sessionDest : sessionDestinations)
			{
				Publisher publisher = sessionDest.getPublisher();
				if (publisher == null)
					continue;
	
				publishers.add(publisher);
			}
		}
		
		return publishers;
	}

	public boolean isMultiThreadScaler()
	{
		return multiThreadScaler;
	}

	public void setMultiThreadScaler(boolean multiThreadScaler)
	{
		this.multiThreadScaler = multiThreadScaler;
	}
}
