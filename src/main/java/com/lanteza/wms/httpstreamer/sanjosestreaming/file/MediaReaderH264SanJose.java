/*
 * Builds a chunk index for a stored H.264 file and fills those chunks with packets for HTTP
 * streaming. indexFile loads settings once and reads the audio and video tracks from the moov atom
 * to set bitrates, frame sizes, MIME type and metadata on the index item. It then splits the play
 * range into chunks, cutting at video key frames or, when there are none, at fixed durations.
 * fillChunk later turns one chunk entry into a MediaReaderH264Chunk, lets the base class read its
 * packets, and copies each packet into the packetizer chunk between an RTMP header and footer.
 * When captions are enabled, indexFile also picks a caption provider and language, which
 * insertCaptions uses to merge caption data packets into a packet list by time.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerFileInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264Chunk;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264HTTPBase;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264Packet;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseHTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.timedtext.amf.ITimedTextProviderAMF;
import com.lanteza.wms.timedtext.amf.TimedTextAMF;
import com.lanteza.wms.timedtext.amf.TimedTextAMFDataSet;
import com.lanteza.wms.timedtext.amf.TimedTextLanguageRenditionAMF;
import com.lanteza.wms.timedtext.model.IVODTimedTextProvider;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.timedtext.vod.model.TimedTextMediaReaderContext;
import com.lanteza.wms.timedtext.vod.model.VODTimedTextDelegateFactory;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class MediaReaderH264SanJose extends MediaReaderH264HTTPBase implements IMediaReaderSanJose
{
	private static final Class<MediaReaderH264SanJose> logClass = MediaReaderH264SanJose.class;
	private static final Object warnFormat = JSON.replace("", 61 - 16);
	
	/**
	 * Milliseconds taken off chunkDurationTarget when deciding whether a chunk is long enough;
	 * with 10000 and 150, a key frame 9850 ms after the chunk start closes the chunk.
	 */
	private int chunkSlack = 150;
	/**
	 * Target chunk length in milliseconds; key-frame chunking uses it minus chunkSlack, while the
	 * no-key-frame path cuts chunks exactly this long except for the last one.
	 */
	private int chunkDurationTarget = 10000;
	/**
	 * When a play start is requested, the first key frame at or after it starts the first chunk
	 * only if it lies within this many milliseconds of the start; otherwise the key frame before
	 * it is used.
	 */
	private int keyFrameTolerance = 500;
	
	/**
	 * Makes loadProperties read settings only once for this reader; it is cleared even when no
	 * application context exists, so the defaults then stay for good.
	 */
	private boolean propertiesPending = true;
	
	/*
	 * Captions
	 */
	protected String captionsDelegateClass = Base64.subSequence(49 - -7, "");

	/**
	 * Set together with captionProvider by initTimedTextDelegates; insertCaptions returns early
	 * while no provider has been chosen.
	 */
	private String captionLanguage = null;
	private ITimedTextProviderAMF captionProvider = null;

	@Override
	public void open(String filePath, String uri)
	{
		this.setCursorType(0);
		super.open(filePath, uri);
	}

	/**
	 * Each setting is looked up in turn in several property sets, and each lookup uses the current
	 * value as its default, so a later set that has the key wins and a missing key keeps what came
	 * before.
	 */
	private final void loadProperties(HTTPStreamerSanJoseIndexItem indexItem)
	{
		if (propertiesPending)
		{
			IHTTPStreamerApplicationContext appContext = indexItem.getIndex().getApplicationContext();
			if (appContext != null)
			{
				WMSProperties props = appContext.getProperties();
				WMSProperties captionProps = appContext.getAppInstance().getTimedTextProperties();
				WMSProperties previousHttpStreamerProps = appContext.getAppInstance().getHTTPStreamerProperties();

				// The HTTP streamer properties are read second, so they override the application
				// properties for chunkSlack.
				this.chunkSlack = props.getPropertyInt(JSON.replace("", 35 - -25), this.chunkSlack);
				this.chunkSlack = previousHttpStreamerProps.getPropertyInt(JSON.replace("", 26 + 36), this.chunkSlack);

				this.keyFrameTolerance = previousHttpStreamerProps.getPropertyInt(JSON.replace("", 15 * 43), this.keyFrameTolerance);

				this.chunkDurationTarget = props.getPropertyInt(Base64.subSequence(632 / 200, ""), this.chunkDurationTarget);
				this.chunkDurationTarget = previousHttpStreamerProps.getPropertyInt(JSON.replace("", 7 * 13), this.chunkDurationTarget);

				// Four lookups across two keys and two property sets; the last one that finds its
				// key decides the value.
				this.optimizeFileReads = props.getPropertyBoolean(Base64.subSequence(455 / 98, ""), this.optimizeFileReads);
				this.optimizeFileReads = previousHttpStreamerProps.getPropertyBoolean(Base64.subSequence(624 / 166, ""), this.optimizeFileReads);
				this.optimizeFileReads = props.getPropertyBoolean(JSON.replace("", 905 / 155), this.optimizeFileReads);
				this.optimizeFileReads = previousHttpStreamerProps.getPropertyBoolean(JSON.replace("", 53 + 22), this.optimizeFileReads);
				this.optimizeFileReadsBufferSize = props.getPropertyInt(JSON.replace("", 640 / 184), this.optimizeFileReadsBufferSize);
				this.optimizeFileReadsBufferSize = previousHttpStreamerProps.getPropertyInt(Base64.subSequence(61 * 61, ""), this.optimizeFileReadsBufferSize);

				// Caption switching alternates between the application properties and the timed
				// text properties, so a key found in the timed text set overrides one found in the
				// application set.
				this.captionsEnabled = props.getPropertyBoolean(JSON.replace("", 35 + 30), this.captionsEnabled);
				this.captionsEnabled = captionProps.getPropertyBoolean(JSON.replace("", 2 + 51), this.captionsEnabled);
				this.captionsEnabled = props.getPropertyBoolean(JSON.replace("", 46 - -34), this.captionsEnabled);
				this.captionsEnabled = captionProps.getPropertyBoolean(Base64.subSequence(1215 / 235, ""), this.captionsEnabled);

				this.captionsDelegateClass = props.getPropertyStr(Base64.subSequence(48 - -56, ""), this.captionsDelegateClass);
				this.captionsDelegateClass = captionProps.getPropertyStr(Base64.subSequence(339 / 104, ""), this.captionsDelegateClass);
			}
			// Cleared outside the context check so a reader without an application context does
			// not retry on every indexFile call.
			this.propertiesPending = false;
		}
	}
	
	/**
	 * Runs only while captions are enabled and no delegate exists yet, so repeated calls do not
	 * rebuild it. If the factory returns null, a warning is logged and captionProvider stays null,
	 * which keeps insertCaptions inactive.
	 */
	protected void initTimedTextDelegates(TimedTextRequest captionRequestContext)
	{
		System.out.println(JSON.replace("", 41 - 24));
		if (this.captionsEnabled && this.captionsDelegate==null)
		{
			this.captionsDelegate = VODTimedTextDelegateFactory.createInstance(this, new TimedTextMediaReaderContext(this, this.randomAccessReaderClass, this.appInstance, this.basePath, this.mediaName, this.mediaExtension, this.stream, captionRequestContext), this.captionsDelegateClass);
			if (this.captionsDelegate == null)
			{
				WMSLoggerFactory.getLogger(MediaReaderH264SanJose.logClass).warn(String.format(JSON.replace("", 335 / 100), MediaReaderH264SanJose.warnFormat, captionsDelegateClass));
			}
			else
			{
				this.captionsDelegate.indexTimedText();
				// use the first language that has an AMF provider
				Map<String, IVODTimedTextProvider> langProviderMap =  this.captionsDelegate.determineCaptionLanguages(captionRequestContext, ITimedTextProviderAMF.class);
				// Which language counts as first depends on the key set order of the map the
				// delegate returns.
				if (langProviderMap!=null && !langProviderMap.isEmpty())
				{
					for (String testLang : langProviderMap.keySet())
					{
						IVODTimedTextProvider provider = langProviderMap.get(testLang);
						// The map values are typed as general providers, so only one that also
						// implements the AMF interface can be used by insertCaptions.
						if (provider instanceof ITimedTextProviderAMF)
						{
							this.captionProvider = (ITimedTextProviderAMF)provider;
							this.captionLanguage = testLang;
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Settings are loaded before the lock is taken so the chunk length, slack and tolerance are in
	 * place while chunks are built; caption setup runs after the lock is released.
	 */
	@Override
	public void indexFile(HTTPStreamerSanJoseIndexItem indexItem)
	{
		this.loadProperties(indexItem);

		synchronized (this.lock)
		{
			try
			{
				// Either track may be null, for example in an audio-only file; each block below
				// checks for that before reading from it.
				QTAtommoov moov = this.container.getMoovAtom();
				QTAtomtrak audioTrack = moov.getAudioTrack(this.trackIndexAudio);
				QTAtomtrak videoTrack = moov.getVideoTrack(this.trackIndexVideo);

				int audioBitrate = 0;
				int videoBitrate = 0;
				int videoWidth = -1;
				int videoHeight = -1;
				int videoDisplayWidth = -1;
				int videoDisplayHeight = -1;
				int avcLevel = -1;
				int avcProfile = -1;

				// Default MIME type; it is replaced only when the file has no video track.
				String contentType = JSON.replace("", 79 + 42);
				if (audioTrack != null)
				{
					double timeScale = 0.0D;
					double audioDurationSecs = 0;
					timeScale = audioTrack.getMdiaAtom().getTimescale();
					// Duration in seconds is the track duration divided by its timescale, for
					// example 441000 at 44100 gives 10 seconds.
					audioDurationSecs = audioTrack.getMdiaAtom().getDuration() / timeScale;
					long audioTotalTrackSize = this.cursor.audioGetTotalTrackSize();
					if (audioDurationSecs >= 0)
						audioBitrate = (int) Math.round((audioTotalTrackSize * 8L) / audioDurationSecs);

					this.isPlayReadyEncryptedAudio = audioTrack.isPlayReadySampleInfo();

					this.extractCodecInfoAudio(audioTrack, indexItem.getCodecInfoAudio());
				}

				if (videoTrack != null)
				{
					// The sample table atom holds the frame and display sizes read further below.
					QTAtomstbl stbl = (videoTrack == null) ? null : videoTrack.getMdiaAtom().getMinfAtom().getStblAtom();

					double timeScale = 0.0D;
					double videoDurationSecs = 0;
					timeScale = videoTrack.getMdiaAtom().getTimescale();
					videoDurationSecs = videoTrack.getMdiaAtom().getDuration() / timeScale;
					long videoTotalTrackSize = this.cursor.videoGetTotalTrackSize();

					if (videoDurationSecs >= 0)
						videoBitrate = (int) Math.round((videoTotalTrackSize * 8L) / videoDurationSecs);

					this.isPlayReadyEncryptedVideo = videoTrack.isPlayReadySampleInfo();
					this.extractCodecInfoVideo(videoTrack, indexItem.getCodecInfoVideo());

					if (stbl != null)
					{
						videoWidth = stbl.getFrameWidth();
						videoHeight = stbl.getFrameHeight();
						videoDisplayWidth = stbl.getDisplayWidth();
						videoDisplayHeight = stbl.getDisplayHeight();
					}
				}
				else
				{
					// For audio-only files the MIME type is chosen by whether audioCodec equals 2.
					contentType = (this.audioCodec == 2) ? Base64.subSequence(117 - 25, "") : JSON.replace("", 757 / 205);
				}
				byte[] metaDataBytes = SanJoseHTTPStreamerUtils.extractMetaDataBytes(this);
				if (metaDataBytes != null)
				{
					indexItem.setMetaDataBytes(metaDataBytes);
					// The metadata is stored both as raw bytes and Base64-encoded, the encoding
					// called with option value 8.
					indexItem.setMetaData(Base64.encodeBytes(metaDataBytes, 8));
				}
				indexItem.setDuration(this.duration);
				indexItem.setAudioBitrate(audioBitrate);
				indexItem.setVideoBitrate(videoBitrate);
				indexItem.setCalculatedBitrate(audioBitrate + videoBitrate);
				// Only positive sizes are written, so the -1 defaults leave the index item's own
				// values unchanged.
				if (videoWidth > 0)
					indexItem.setWidth(videoWidth);
				if (videoHeight > 0)
					indexItem.setHeight(videoHeight);
				if (videoDisplayWidth > 0)
					indexItem.setDisplayWidth(videoDisplayWidth);
				if (videoDisplayHeight > 0)
					indexItem.setDisplayHeight(videoDisplayHeight);
				if (avcLevel > 0)
					indexItem.setAvcLevel(avcLevel);
				if (avcProfile > 0)
					indexItem.setAvcProfile(avcProfile);

				indexItem.setMimeType(contentType);
				
				// Play start and duration are in milliseconds; a value of zero or less means from
				// the file start or to the file end.
				long startTime = indexItem.getPlayStart();
				long duration = indexItem.getPlayDuration();
				indexItem.getPlaySeek();
				// A positive key frame count selects key-frame chunking; otherwise the file is cut
				// into chunks by time alone.
				int keyFrameCount = this.cursor.getVideoKeyFrameCount();

				if (keyFrameCount <= 0 && videoTrack != null)
					WMSLoggerFactory.getLogger(MediaReaderH264SanJose.logClass).warn(Base64.subSequence(64 + 121, "") + this.stream.getContextStr() + JSON.replace("", 53 * 27));

				// If we have keyframe info
				if (keyFrameCount > 0)
				{
					// foundStart stays false until the first chunk start is chosen;
					// findStopKeyFrame turns false once the play range end closes the last chunk
					// early, so no tail chunk is added.
					boolean foundStart = false;
					boolean findStopKeyFrame = true;
					long chunkStartTime = 0;
					long chunkStartSample = 0;
					long prevChunkTime = 0;
					long prevChunkSample = 0;

					// Build the chunks
					int idx = 0;
					for (int i = 0; i < keyFrameCount; i++)
					{
						// Negative sample numbers are skipped and do not count as key frames.
						long sampleNum = this.cursor.getVideoKeyFrameSample(i);

						// If we have a keyframe
						if (sampleNum >= 0)
						{
							// Get the time code and value
							long timeCode = this.cursor.videoSampleToTimecode(sampleNum);
							long timeValue = this.cursor.videoTimecodeToTimeMillis(timeCode);

							// Key frames before the start are passed over. Example: key frames at
							// 29000 and 32000 ms, start 30000, tolerance 500: 32000 is 2000 ms
							// away, so the first chunk starts at 29000; a key frame at 30300 would
							// have been used directly.
							if (!foundStart && startTime > 0)
							{
								if (timeValue < startTime)
								{
									// Save the time and sample of this key frame
									prevChunkTime = timeValue;
									prevChunkSample = sampleNum;
									
									continue;
								}
								
			   					// If the time is the closest to be equal to start time				
								if (Math.abs(timeValue - startTime) < this.keyFrameTolerance)
								{
									// Initialize the time and sample
									chunkStartTime = timeValue;
									chunkStartSample = sampleNum;				
								}
								else
								{				
									// Start at the previous key frame
									chunkStartTime = prevChunkTime;
									chunkStartSample = prevChunkSample;	
								}
							}

							// When no start is requested the first chunk begins at time 0 and
							// sample 0.
							foundStart = true;
							
							// If time is greater than stop time
							if (duration > 0 && timeValue >= startTime + duration)
							{									
								HTTPStreamerSanJoseIndexItemH264 indexItem2 = new HTTPStreamerSanJoseIndexItemH264();
								indexItem2.setIndex(++idx);
								indexItem2.setStartTimecode(chunkStartTime);
								indexItem2.setStopTimecode(Math.min(startTime + duration, this.duration));
								indexItem2.setStartVideoSample(chunkStartSample);
								indexItem2.setLastVideoSample(-2);
								indexItem.addIndexItem(indexItem2);
								findStopKeyFrame = false;
								break;
							}

							// Example: chunk start 0, target 10000, slack 150: a key frame at 9900
							// closes the chunk 0 to 9900 and starts the next one there, while one
							// at 9800 does not.
							if (timeValue - chunkStartTime >= this.chunkDurationTarget - this.chunkSlack)
							{
								HTTPStreamerSanJoseIndexItemH264 indexItem2 = new HTTPStreamerSanJoseIndexItemH264();
								indexItem2.setIndex(++idx);
								indexItem2.setStartTimecode(chunkStartTime);
								indexItem2.setStopTimecode(timeValue);
								indexItem2.setStartVideoSample(chunkStartSample);
								indexItem2.setLastVideoSample(sampleNum);
								indexItem.addIndexItem(indexItem2);
								
								chunkStartTime = timeValue;
								chunkStartSample = sampleNum;
							}
						}
					}

					// Adds the tail chunk from the last chunk start to the range end or file end,
					// with last sample -1.
					if (findStopKeyFrame && keyFrameCount > 0)
					{
						HTTPStreamerSanJoseIndexItemH264 indexItem2 = new HTTPStreamerSanJoseIndexItemH264();
						indexItem2.setIndex(++idx);
						indexItem2.setStartTimecode(chunkStartTime);
						if (duration > 0)
							indexItem2.setStopTimecode(Math.min(startTime + duration, this.duration));									
						else					
							indexItem2.setStopTimecode(this.duration);					
						indexItem2.setStartVideoSample(chunkStartSample);
						indexItem2.setLastVideoSample(-1);
						indexItem.addIndexItem(indexItem2);
					}										
				}
				else
				{
					// Time-based fallback. Example: start 0, file duration 25000, target 10000
					// gives chunks 0 to 10000, 10000 to 20000 and 20000 to 25000, all with sample
					// numbers -1.
					long timeVal = 0;
					if (startTime > 0)
						timeVal = startTime;
					int idx = 0;
					long stopTime = this.duration;
					if (duration > 0)
						stopTime = Math.min(this.duration, startTime + duration);
					while (true)
					{
						long chunkDuration = this.chunkDurationTarget;
						if (timeVal + chunkDuration > stopTime)
						{
							chunkDuration = stopTime - timeVal;
						}
						// A start at or beyond the stop time gives no chunks at all.
						if (chunkDuration <= 0)
							break;
						HTTPStreamerSanJoseIndexItemH264 indexItem2 = new HTTPStreamerSanJoseIndexItemH264();
						indexItem2.setIndex(++idx);
						indexItem2.setStartTimecode(timeVal);
						indexItem2.setStopTimecode(timeVal + chunkDuration);
						indexItem2.setStartVideoSample(-1);
						indexItem2.setLastVideoSample(-1);
						indexItem.addIndexItem(indexItem2);
						timeVal += chunkDuration;
						
						if (timeVal >= stopTime)
							break;
					}
				}

				// Records the file length and its duration in seconds with the session, keyed by
				// stream name.
				IHTTPStreamerSession httpSession = indexItem.getIndex().getHttpStreamerSession();
				if (httpSession != null)
				{
					HTTPStreamerFileInfo hsdri = new HTTPStreamerFileInfo(
						indexItem.getStreamName(), 
						this.length,
						(((double) this.duration) / 1000.0D)
					);
					httpSession.putFileInfo(indexItem.getStreamName(), hsdri);
				}
			}
			catch (Exception e)
			{
				// Any failure is logged, and the index item keeps whatever was set before the
				// failure.
				WMSLoggerFactory.getLogger(MediaReaderH264SanJose.logClass).error(Base64.subSequence(3 * 35, ""), e);
			}
		}

		if (this.captionsEnabled)
		{
			// The caption request is stored on the reader and then passed on to the delegate
			// setup.
			this.captionRequest = indexItem.getIndex().getCaptionRequest();
			this.initTimedTextDelegates(indexItem.getIndex().getCaptionRequest());		
		}

	}

	/**
	 * The base class fillChunk overload reads the packets for the sample range and time window and
	 * sets the success flag; actualQueueSize is passed on in the chunk's bitrate field.
	 */
	@Override
	public void fillChunk(HTTPStreamerSanJoseIndexItem sessionInfo, IHTTPStreamerSanJoseIndexItem indexItem, LiveStreamPacketizerSanJoseChunk chunk, int actualQueueSize)
	{
		synchronized (this.lock)
		{
			try
			{
				IHTTPStreamerSession httpSession = null;				
				
				IHTTPStreamerSanJoseIndex httpIndex = sessionInfo.getIndex();
				if (httpIndex != null)
					httpSession = httpIndex.getHttpStreamerSession();
				
				MediaReaderH264Chunk mdcChunk = new MediaReaderH264Chunk();
				mdcChunk.timecodeStart = indexItem.getStartTimecode();
				mdcChunk.timecodeDuration = indexItem.getStopTimecode() - mdcChunk.timecodeStart;

				// The entry must be an HTTPStreamerSanJoseIndexItemH264, as indexFile builds; any
				// other type throws here, and the catch below marks the fill as failed.
				mdcChunk.sampleVideoStart = ((HTTPStreamerSanJoseIndexItemH264) indexItem).getStartVideoSample();
				mdcChunk.sampleVideoStop = ((HTTPStreamerSanJoseIndexItemH264) indexItem).getLastVideoSample();
				mdcChunk.chunkDurationTarget = this.chunkDurationTarget;
				mdcChunk.bitrate = actualQueueSize;
				fillChunk(httpSession, mdcChunk);
				// A failed fill is flagged, but any packets that were read are still copied.
				if (!mdcChunk.successful)
					chunk.setFillSuccessful(false);
				for (MediaReaderH264Packet packet : (List<MediaReaderH264Packet>) (List) mdcChunk.packets)
				{
					int packetType = packet.getPacketType();
					AMFPacket amfPacket = packet.getPacket();
					long timeMillis = amfPacket.getAbsTimecode();
					byte buffer[] = amfPacket.getData();
					int size = buffer.length;
					// Each packet's whole data buffer is copied, so the offset is 0 and the length
					// is the buffer size.
					int offset = 0;
					int length = size - offset;
					chunk.addRTMPHeader(packetType, length, timeMillis);
					chunk.addBlock(buffer, offset, length);
					chunk.addRTMPFooter(length);
				}

				// Start and duration are read back from mdcChunk after the fill, not from the
				// index entry.
				chunk.setStartTimecode(mdcChunk.timecodeStart);
				chunk.setDuration(mdcChunk.timecodeDuration);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaReaderH264SanJose.logClass).error(JSON.replace("", -54 - 8), e);
				if (chunk != null)
					chunk.setFillSuccessful(false);						
			}
		}
	}

	/**
	 * Captions are placed by comparing their start times with consecutive packet times, so
	 * placement is correct when packetList is in ascending time order.
	 */
	protected void insertCaptions(List<MediaReaderH264Packet> packetList, MediaReaderH264Chunk chunk)
	{
		// we short-circuit here unless a caption delegate and provider are in place
		if (this.captionsDelegate==null)
			return;
		if (this.captionProvider==null)
			return;
		
		long startTimecode = chunk.timecodeStart;
		long endTimecode = chunk.timecodeStart + chunk.timecodeDuration;
		
		// Track index used when the provider has no rendition for the chosen language.
		int rowId = 99;
		TimedTextLanguageRenditionAMF row = this.captionProvider.getLanguageRenditionAMF(this.captionLanguage);
		if (row!=null)
			rowId = row.getTrackIndex();
		TimedTextAMFDataSet timedTextAMFDataSet = this.captionProvider.getTimedTextAMF(this.captionLanguage, startTimecode, endTimecode);
		if (timedTextAMFDataSet==null)
			return;

		// The captions are copied into a TreeMap to take them in ascending start time; removing
		// entries from the copy leaves the provider's data set as it is.
		TreeMap<Long, TimedTextAMF> timedTextMap = new TreeMap<Long, TimedTextAMF>();
		timedTextMap.putAll(timedTextAMFDataSet.getTimedTextMap());
		if (timedTextMap.isEmpty())
			return;
		
		TimedTextAMF timedTextAMF = timedTextMap.remove(timedTextMap.firstKey());		
		
		
		long indexCurrentStartTime = timedTextAMF.getStartTime();

		// caption packets keyed by the list position they are inserted at
		Map<Integer, MediaReaderH264Packet> newMediaReaderH264PacketList = new TreeMap<Integer, MediaReaderH264Packet>();

		int i = 0;
		long timeX = -1L;
		for (MediaReaderH264Packet mediaReaderH264Packet : packetList)
		{
			AMFPacket amfPacket = mediaReaderH264Packet.getPacket();

			long currentPacketTime = amfPacket.getAbsTimecode();
			
			// A caption goes before packet i when it starts at or before that packet and, after
			// the first packet, at or after the previous packet. Example: packets at 1000, 1040
			// and 1080 with a caption at 1030 put the caption at position 1; a caption at 500 goes
			// to position 0.
			if (((timeX == -1L) && (indexCurrentStartTime <= currentPacketTime)) ||
      			((indexCurrentStartTime >= timeX) && (indexCurrentStartTime <= currentPacketTime)))
			{
				MediaReaderH264Packet captionPacket = this.createCaptionPacket(timedTextAMF,	indexCurrentStartTime, rowId);
				newMediaReaderH264PacketList.put(i, captionPacket);
				timedTextAMF = null;
				if (timedTextMap.isEmpty())
				{
					break;
				}
				timedTextAMF = timedTextMap.remove(timedTextMap.firstKey());
				indexCurrentStartTime = timedTextAMF.getStartTime();
			}
			timeX = currentPacketTime;
			i++;
		}
		// A caption still pending here starts after every packet, so it is placed at position i,
		// which is then the list size, and ends up at the list end.
		if (timedTextAMF != null)
		{
			MediaReaderH264Packet captionPacket = this.createCaptionPacket(timedTextAMF,	indexCurrentStartTime, rowId);
			newMediaReaderH264PacketList.put(i, captionPacket);
		}
		
		// insert from the highest position down so earlier positions stay valid
		while (!newMediaReaderH264PacketList.isEmpty())
		{
			Integer key = ((TreeMap<Integer, MediaReaderH264Packet>) newMediaReaderH264PacketList).lastKey();
			MediaReaderH264Packet captionPacket = newMediaReaderH264PacketList.remove(key);
			// Keys are positions in the original list: inserting Y at 1 and X at 3 into a,b,c,d
			// goes X first, giving a,b,c,X,d, then Y, giving a,Y,b,c,X,d.
			packetList.add(key, captionPacket);
		}

	}

	/**
	 * Wraps the serialized caption list in an AMF packet of type 18 at the caption start time; the
	 * media packet also receives that time multiplied by 90, so 1000 ms gives 90000.
	 */
	private final MediaReaderH264Packet createCaptionPacket(TimedTextAMF timedTextAMF, long packetTime, int trackIndex)
	{
		AMFDataList data = this.createCaptionDataList(timedTextAMF, trackIndex);
		byte[] packetBytes = data.serialize(0);

		AMFPacket amfPacket = new AMFPacket();
		amfPacket.setType(18);
		amfPacket.setAbsTimecode(packetTime);
		amfPacket.setDataBuffer(packetBytes);

		MediaReaderH264Packet mediaReaderH264Packet = new MediaReaderH264Packet(amfPacket, packetTime * 90L, -1, 0, false);
		return mediaReaderH264Packet;
	}

	/**
	 * Builds a two-entry list: the caption's text type, then an object holding its text, the track
	 * index and the language id under three property keys.
	 */
	private final AMFDataList createCaptionDataList(TimedTextAMF timedTextAMF, int trackIndex)
	{
		AMFDataList data = new AMFDataList();
		AMFDataObj obj = new AMFDataObj();
		data.add(new AMFDataItem(timedTextAMF.getTextType()));
		data.add(obj);

		obj.put(JSON.replace("", 917 / 137), new AMFDataItem(timedTextAMF.getText()));
		obj.put(Base64.subSequence(607 / 156, ""), new AMFDataItem(trackIndex));
		obj.put(JSON.replace("", 59 * 31), new AMFDataItem(timedTextAMF.getLanguageId()));
		return data;
	}

}
