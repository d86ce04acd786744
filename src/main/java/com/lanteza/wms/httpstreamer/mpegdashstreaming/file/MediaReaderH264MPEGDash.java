/*
 * Serves an MP4 file as MPEG-DASH, reading samples through the cursor and container inherited from
 * the H.264 HTTP reader base. indexFile reads track metadata into the index item and splits the
 * timeline into numbered partitions. It splits at video key frames when there are any, and into
 * fixed-length pieces otherwise. fillChunkFromFile then turns one partition into either an
 * initialization segment (chunk index -1) or a media segment, and appends it to the DASH chunk's
 * fragment list. Payloads are stripped of their FLV headers and, when CENC info is present,
 * encrypted. Both methods run under the shared `lock`, and the AAC sync fields carry state from
 * one fill call to the next.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.cenc.CencDRMInfo;
import com.lanteza.wms.drm.cenc.CencEncryptorFactory;
import com.lanteza.wms.drm.cenc.CencInfo;
import com.lanteza.wms.drm.cenc.ICencEncryptor;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerFileInfo;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerPendingFragment;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264Chunk;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264HTTPBase;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264Packet;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.MPEGDashDashChunk;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashSampleAuxiliaryData;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.h265.H265CodecConfigInfo;
import com.lanteza.wms.media.h265.H265CodecConfigParts;
import com.lanteza.wms.media.h265.H265Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp4.fragment.IMP4MediaPacket;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriter;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia;
import com.lanteza.wms.media.mp4.fragment.MP4MediaPacket;
import com.lanteza.wms.mediareader.h264.atom.AVCCData;
import com.lanteza.wms.mediareader.h264.atom.ESDSData;
import com.lanteza.wms.mediareader.h264.atom.HVCCData;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.rtp.depacketizer.RTPPacketCodecConfigInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The three timing fields below start at built-in defaults and may be replaced once by
 * loadProperties; indexFile then uses them to place partition boundaries.
 */
public class MediaReaderH264MPEGDash extends MediaReaderH264HTTPBase implements IMediaReaderMPEGDash
{
	// a chunk is closed once it reaches chunkDurationMs minus this slack
	private int chunkSlackMs = 150; 										
	// target chunk duration
	private int chunkDurationMs = 10000;									
	// max distance between playStart and a key frame for that key frame to start the first chunk
	private int keyFrameToleranceMs = 500;									
	
	// properties are read once, on the first index
	private boolean propertiesPending = true;
	
	/**
	 * The cursor type is set before delegating, so it is already in place when the base class
	 * opens the file.
	 */
	@Override
	public void open(String streamName, String filePath)
	{
		setCursorType(0);
		super.open(streamName, filePath);
	}	
	
	/**
	 * Each setting is read first from the application properties and then from the virtual host's
	 * HTTP streamer properties. Every read passes the current value as its default, so a value
	 * defined later in the sequence wins and an undefined key leaves the value unchanged.
	 */
	private final void loadProperties(HTTPStreamerMPEGDashIndexItem indexItem)
	{
		// Runs at most once per reader, because the flag is cleared at the end even when there is
		// no application context and nothing was read.
		if (!propertiesPending)
			return;
		
		// With no application context, every field keeps its initializer or base-class value.
		IHTTPStreamerApplicationContext httpStreamerAppContext = indexItem.getIndex().getApplicationContext();
		if (httpStreamerAppContext != null)
		{
			WMSProperties appProperties = httpStreamerAppContext.getProperties();
			WMSProperties vhostProperties = httpStreamerAppContext.getAppInstance().getHTTPStreamerProperties();
					
			chunkSlackMs = appProperties.getPropertyInt(JSON.replace("", -16 - 39), chunkSlackMs);
			chunkSlackMs = vhostProperties.getPropertyInt(Base64.subSequence(-44 - 3, ""), chunkSlackMs);

			keyFrameToleranceMs = vhostProperties.getPropertyInt(Base64.subSequence(41 * 29, ""), keyFrameToleranceMs);

			chunkDurationMs = appProperties.getPropertyInt(JSON.replace("", 55 * 17), chunkDurationMs);
			chunkDurationMs = vhostProperties.getPropertyInt(Base64.subSequence(9 * 35, ""), chunkDurationMs);

			// Four reads with different keys alternate between the application and virtual host
			// sets, so the last one that defines a value decides the read optimization.
			optimizeFileReads = appProperties.getPropertyBoolean(JSON.replace("", 441 / 97), optimizeFileReads);
			optimizeFileReads = vhostProperties.getPropertyBoolean(Base64.subSequence(9 * 11, ""), optimizeFileReads);
			optimizeFileReads = appProperties.getPropertyBoolean(Base64.subSequence(51 + 63, ""), optimizeFileReads);
			optimizeFileReads = vhostProperties.getPropertyBoolean(JSON.replace("", 684 / 139), optimizeFileReads);
			
			optimizeFileReadsBufferSize = appProperties.getPropertyInt(Base64.subSequence(680 / 158, ""), optimizeFileReadsBufferSize);
			optimizeFileReadsBufferSize = vhostProperties.getPropertyInt(JSON.replace("", 1286 / 197), optimizeFileReadsBufferSize);
		}
		
		propertiesPending = false;
	}

	/**
	 * When true, indexFile prints each key frame and each finished partition to standard output,
	 * together with a running total of partition durations.
	 */
	boolean debugIndex = false;

	/**
	 * Fills the index item with track metadata and bitrates, then adds partitions numbered from 1
	 * in timeline order. Partition start and stop times are in milliseconds. The sample markers
	 * are the key frame samples of the partition edges, -1 for an open end, or -2 when a play
	 * window cut the partition. Runs under `lock`, so it never moves the cursor while
	 * fillChunkFromFile is reading.
	 */
	@Override
	public void indexFile(HTTPStreamerMPEGDashIndexItem indexItem)
	{
		// Properties are loaded before the lock is taken. After the first call this only checks
		// the pending flag.
		loadProperties(indexItem);
			
		synchronized(lock)
		{		
			try
			{
				int audioBitrate = 0;
				int videoBitrate = 0;
				long timescaleVideo;
				long timescaleAudio;
				int videoWidth = -1;
				int videoHeight = -1;
				int videoDisplayWidth = -1;
				int videoDisplayHeight = -1;
				int videoLevel = -1;
				int videoProfile = -1;
				// Keeps this value only when the video codec is neither 7 nor 12, or the track has
				// no stbl or codec record. Otherwise it is replaced by samples per second below.
				double frameRate = 48.0;
				int sampleRate;
				// Default MIME type; it is replaced only when the file has no video track.
				String mimeType = JSON.replace("", 49 * 53);
				
				QTAtommoov moovAtom = container.getMoovAtom();
		
				QTAtomtrak trakAudioAtom = moovAtom.getAudioTrack(trackIndexAudio);
				QTAtomtrak trakVideoAtom = moovAtom.getVideoTrack(trackIndexVideo);

				if (trakAudioAtom != null)
				{
					// Falls back to 48000 unless an AAC codec config supplies the real rate.
					sampleRate = 48000;
					timescaleAudio = trakAudioAtom.getMdiaAtom().getTimescale();
		
					// Track duration in seconds is the mdhd duration divided by its timescale. For
					// example, 480000 at timescale 48000 gives 10.0.
					double audioDuration = (double)trakAudioAtom.getMdiaAtom().getDuration() / (double)timescaleAudio;
					long audioTrackSize = cursor.audioGetTotalTrackSize();
					
					if (audioDuration >= 0)
					{
						// Bits per second is the total sample bytes times eight over the seconds.
						// For example, 160000 bytes over 10.0 s gives 128000.
						audioBitrate = (int)Math.round((audioTrackSize * 8l) / audioDuration);
						indexItem.setBitrateAudio(audioBitrate);
					}
					
					indexItem.setAudioLang(trakAudioAtom.getLanguageStr());
	
					// Stored in the inherited field so later reads know whether audio samples
					// carry PlayReady sample info.
					isPlayReadyEncryptedAudio = trakAudioAtom.isPlayReadySampleInfo();
					
					QTAtomstbl audioTrackStbl = trakAudioAtom == null ? null : trakAudioAtom.getMdiaAtom().getMinfAtom().getStblAtom();
					if (audioTrackStbl != null)
					{
						MediaCodecInfoAudio cia = indexItem.getCodecInfoAudio();
						
						// Fills the shared audio codec info from the track atom before the ESDS
						// data refines it.
						extractCodecInfoAudio(trakAudioAtom, cia);
						
						
						ESDSData esdsData = audioTrackStbl.getESDSData();
						if (esdsData != null)
						{
							byte[] codecConfig = esdsData.getSpecData();
														
							if (codecConfig != null)
							{
								// The raw decoder config is kept for every codec. It later feeds
								// the init segment's sample description.
								cia.setCodecConfig(codecConfig);	
								
								// AAC
								if (audioCodec == 10)
								{
									// Decoded from offset 0. The config's sample rate replaces the
									// 48000 fallback and is also written to the index item below.
									AACFrame aacFrame = AACUtils.decodeAACCodecConfig(codecConfig, 0);
									if (aacFrame != null)
									{
										cia.setAudioObjectType(aacFrame.getProfileObjectType());
										cia.setAudioSamplesPerFrame(aacFrame.getSampleCount());
										cia.setAudioChannels(aacFrame.getChannels());
										sampleRate = aacFrame.getSampleRate();
										cia.setAudioSampleFrequency(sampleRate);
									}
								}
							}
						} 
						
						// The codecs string is built only for the log line.
						String name = MPEGDashUtils.codecInfoAudioToCodecsStr(cia, 1);
						 WMSLoggerFactory.getLogger(MediaReaderH264MPEGDash.class).info(
								 JSON.replace("", 104 + 74) +
								 stream.getContextStr() +
								 JSON.replace("", -59 - -30) +
								 name+
								 JSON.replace("", 51 * 47)+
								 FLVUtils.audioCodecToString(cia.getCodecId())+
								 JSON.replace("", -43 - -44)+
								 cia.toString());


					}
									
					// The audio timescale stays the track's own mdhd timescale, unlike video,
					// which is forced to 90000 below.
					indexItem.setTimescaleAudio(timescaleAudio);
					indexItem.setSampleRate(sampleRate);
				}
				
				if (trakVideoAtom != null)
				{
					QTAtomstbl videoTrackStbl = trakVideoAtom == null ? null : trakVideoAtom.getMdiaAtom().getMinfAtom().getStblAtom();
					
					timescaleVideo = trakVideoAtom.getMdiaAtom().getTimescale();
		
					// Track seconds, used for both the bitrate and the frame rate. For example,
					// 900000 at timescale 90000 gives 10.0.
					double videoDuration = (double)trakVideoAtom.getMdiaAtom().getDuration() / (double)timescaleVideo;
					long mediaTrackSize = cursor.videoGetTotalTrackSize();

					if (videoDuration >= 0)
					{
						videoBitrate = (int)Math.round((mediaTrackSize * 8l) / videoDuration);
						indexItem.setBitrateVideo(videoBitrate);
					}
					
					isPlayReadyEncryptedVideo = trakVideoAtom.isPlayReadySampleInfo();
					
					if (videoTrackStbl != null)
					{
						// Coded frame size and display size are read separately, and both are
						// copied into the codec info and the index item.
						videoWidth = videoTrackStbl.getFrameWidth();
						videoHeight = videoTrackStbl.getFrameHeight();
	
						videoDisplayWidth = videoTrackStbl.getDisplayWidth();
						videoDisplayHeight = videoTrackStbl.getDisplayHeight();
	
						// Only codecs 7 and 12 fill the video codec info. Both branches match
						// except for where the codec record comes from, so any change to one
						// usually belongs in the other.
						switch(videoCodec)
						{
							// H.264
							case 7:
							{
								AVCCData avccData = videoTrackStbl.getAVCCData();
								if (avccData != null)
								{
									videoLevel = avccData.getLevel();
									videoProfile = avccData.getProfile();
									
									MediaCodecInfoVideo civ = indexItem.getCodecInfoVideo();
									civ.setCodecId(videoCodec);
									civ.setVideoLevel(avccData.getLevel());
									civ.setVideoProfile(avccData.getProfile());
									civ.setVideoWidth(videoWidth);
									civ.setVideoHeight(videoHeight);
									civ.setDisplayWidth(videoDisplayWidth);
									civ.setDisplayHeight(videoDisplayHeight);
									// The stbl frame rate is a fallback. It is overwritten with
									// samples per second when that is positive; for example, 300
									// samples over 10.0 s gives 30.0.
									civ.setFrameRate(videoTrackStbl.getFrameRate());
									frameRate = videoTrackStbl.getSampleCount()/videoDuration;
									if (frameRate > 0)
										civ.setFrameRate(frameRate);
									
									// The avcC bytes are kept so fillChunkFromFile can rebuild the
									// track's codec record for the init segment.
									byte[] codecConfig = avccData.getCodecSpecificBytes();
									if (codecConfig != null)
										civ.setCodecConfig(codecConfig);	
									
									String name = MPEGDashUtils.codecInfoVideoToCodecsStr(civ, 1);
									 WMSLoggerFactory.getLogger(MediaReaderH264MPEGDash.class).info(
											 JSON.replace("", -44 - -47) +
											 stream.getContextStr() +
											 Base64.subSequence(845 / 123, "") +
											 name+
											 JSON.replace("", 1 - -55)+
											 civ.toString());

								}
								break;
							}
							// H.265
							case 12:
							{
								HVCCData hvccData = videoTrackStbl.getHVCCData();
								if (hvccData != null)
								{
									videoLevel = hvccData.getLevel();
									videoProfile = hvccData.getProfile();
									
									MediaCodecInfoVideo civ = indexItem.getCodecInfoVideo();
									civ.setCodecId(videoCodec);
									civ.setVideoLevel(hvccData.getLevel());
									civ.setVideoProfile(hvccData.getProfile());
									civ.setVideoWidth(videoWidth);
									civ.setVideoHeight(videoHeight);
									civ.setDisplayWidth(videoDisplayWidth);
									civ.setDisplayHeight(videoDisplayHeight);
									civ.setFrameRate(videoTrackStbl.getFrameRate());
									// Same samples-per-second derivation as the H.264 branch.
									frameRate = videoTrackStbl.getSampleCount()/videoDuration;
									if (frameRate > 0)
										civ.setFrameRate(frameRate);
									
									byte[] codecConfig = hvccData.getCodecSpecificBytes();
									if (codecConfig != null)
										civ.setCodecConfig(codecConfig);	
									
									String name = MPEGDashUtils.codecInfoVideoToCodecsStr(civ, 1);
									 WMSLoggerFactory.getLogger(MediaReaderH264MPEGDash.class).info(
											 Base64.subSequence(1008 / 217, "") +
											 stream.getContextStr() +
											 JSON.replace("", 47 + 50) +
											 name+
											 Base64.subSequence(206 / 40, "")+
											 civ.toString());
	
								}
								break;
							}
						}
					}
									
					// The track's own timescale served only to compute the duration above. The
					// index item advertises 90000, which matches the fixed video frequency used in
					// fillChunkFromFile.
					timescaleVideo = 90000; 
	
					indexItem.setTimescaleVideo(timescaleVideo);
					indexItem.setFrameRate(frameRate);
				}
				else
				{
					// MP3
					if (audioCodec == 2)
						mimeType = JSON.replace("", -40 - -32);
					else
						mimeType = JSON.replace("", 13 * 25);					
				}
					
				// The inherited duration is in milliseconds; the file info below divides it by
				// 1000 to get seconds.
				indexItem.setDuration(duration);
	
				// The combined rate is the sum of the per-track figures; a missing track
				// contributes 0.
				indexItem.setCalculatedBitrate(audioBitrate + videoBitrate);
				indexItem.setBitrate(audioBitrate + videoBitrate);
				
				// Only positive values are written, so the -1 starting values leave the index
				// item's own defaults untouched.
				if (videoWidth > 0)
					indexItem.setWidth(videoWidth);
				if (videoHeight > 0)
					indexItem.setHeight(videoHeight);
				
				if (videoDisplayWidth > 0)
					indexItem.setDisplayWidth(videoDisplayWidth);
				if (videoDisplayHeight > 0)
					indexItem.setDisplayHeight(videoDisplayHeight);
				
				if (videoLevel > 0)
					indexItem.setAvcLevel(videoLevel);
				if (videoProfile > 0)
					indexItem.setAvcProfile(videoProfile);
				
				indexItem.setMimeType(mimeType);
				

				// Both values are in milliseconds. A value of 0 or less means no play window start
				// or no length limit.
				long playStart = indexItem.getPlayStart();
				long playDuration = indexItem.getPlayDuration();
				indexItem.getPlaySeek();
								
				long totalDuration = 0;
				
				
				// A video track without key frames is only warned about; partitioning then falls
				// through to the fixed-length branch.
				int videoKeyFrameCount = cursor.getVideoKeyFrameCount();
				if (videoKeyFrameCount <= 0 && trakVideoAtom != null)
					WMSLoggerFactory.getLogger(MediaReaderH264MPEGDash.class).warn(
							Base64.subSequence(45 * 3, "") +
							stream.getContextStr()+
							JSON.replace("", -52 - -20)
						);
				// A partition closes at the first key frame that lies at least chunkDurationMs
				// minus chunkSlackMs after its start. With the defaults the threshold is 9850 ms.
				// With key frames every 2000 ms, the first partition closes at 10000; with key
				// frames every 3000 ms, it closes at 12000.
				if (videoKeyFrameCount > 0)
				{
					// These hold millisecond frame times and key frame sample numbers, not track
					// timecodes.
					long chunkStartTimecode = 0;
					long chunkStartSample = 0;
					
					// last key frame before playStart
					long curTimecode = 0;
					long curSample = 0;

					long lastSample = 0;
					
					// Stays true unless the play window cuts the loop short. In that case the cut
					// partition has already been added and no trailing one is needed.
					boolean atEnd = true;
					
					int index = 0;
					boolean foundStart = false;
					for (int i = 0; i < videoKeyFrameCount; i++)
					{
						// Negative sample numbers are skipped entirely.
						lastSample = cursor.getVideoKeyFrameSample(i);
						if (lastSample >= 0)
						{
							long frameTimecode = cursor.videoSampleToTimecode(lastSample);
							long frameTime = cursor.videoTimecodeToTimeMillis(frameTimecode);
							
							// Picking the start with a window (tolerance 500, playStart 5000): key
							// frames before 5000 are only remembered. A first key frame at 5200
							// starts the partition itself. One at 6000 is too far, so the last
							// earlier key frame, say 4000, becomes the start. When no earlier key
							// frame exists, the start is 0.
							if (!foundStart && playStart > 0)
							{
								if (frameTime < playStart)
								{
									curTimecode = frameTime;
									curSample = lastSample;
									continue;
								}
								else if (Math.abs(frameTime - playStart) < keyFrameToleranceMs)
								{
									chunkStartTimecode = frameTime;
									chunkStartSample = lastSample;
								}
								else
								{
									chunkStartTimecode = curTimecode;
									chunkStartSample = curSample;
								}
							}
							
							// Once a start is chosen, the current key frame still falls through to
							// the end and close checks below.
							foundStart = true;
														
							// The first key frame at or past the window's end produces a final
							// partition that stops at the window end, capped at the file duration.
							// Later key frames are never visited.
							if (playDuration > 0 && frameTime >= (playStart+playDuration))
							{
								HTTPStreamerMPEGDashIndexItemH264 partition = new HTTPStreamerMPEGDashIndexItemH264();
								partition.setIndex(++index);
			
								partition.setStartTimecode(chunkStartTimecode);
								partition.setStopTimecode(Math.min(playStart+playDuration, duration));
								partition.setStartVideoSample(chunkStartSample);
								partition.setLastVideoSample(-2L);
								indexItem.addIndexItem(partition);

								atEnd = false;
		
								break;
							}

							if (debugIndex)
								System.out.println(Base64.subSequence(62 + 93, "") + frameTime + JSON.replace("", 481 / 71) + i + JSON.replace("", 29 - 10));
							
							// Measured from the current partition's start, so the slack lets a key
							// frame slightly early still close a full-length partition.
							if ((frameTime - chunkStartTimecode) >= (chunkDurationMs - chunkSlackMs))
							{
								HTTPStreamerMPEGDashIndexItemH264 partition = new HTTPStreamerMPEGDashIndexItemH264();
								partition.setIndex(++index);
			
								partition.setStartTimecode(chunkStartTimecode);
								partition.setStopTimecode(frameTime);
								partition.setStartVideoSample(chunkStartSample);
								partition.setLastVideoSample(lastSample);
								indexItem.addIndexItem(partition);
								
								if (debugIndex)
								{
									long pDuration = (frameTime-chunkStartTimecode);
									totalDuration += pDuration;
									System.out.println(JSON.replace("", 35 * 5)+index+Base64.subSequence(75 + 54, "")+chunkStartTimecode+Base64.subSequence(63 * 61, "")+frameTime+Base64.subSequence(55 * 63, "")+pDuration+Base64.subSequence(1 + 56, "")+chunkStartSample+Base64.subSequence(49 - -63, "")+lastSample);
								}
								
								// The closing key frame also opens the next partition, so
								// consecutive partitions share that boundary sample.
								chunkStartTimecode = frameTime;
								chunkStartSample = lastSample;
							}
						}
					}
					
					// Covers the stretch after the last closing key frame up to the file end, or
					// up to the window end when a play duration is set. Its last sample is -1.
					if (atEnd && videoKeyFrameCount > 0)
					{
						HTTPStreamerMPEGDashIndexItemH264 partition = new HTTPStreamerMPEGDashIndexItemH264();
						partition.setIndex(++index);
		
						partition.setStartTimecode(chunkStartTimecode);
						if (playDuration > 0)
							partition.setStopTimecode(Math.min(playStart+playDuration, duration));
						else
							partition.setStopTimecode(duration);
						partition.setStartVideoSample(chunkStartSample);
						partition.setLastVideoSample(-1L);
						indexItem.addIndexItem(partition);

						if (debugIndex)
						{
							long pDuration = duration-chunkStartTimecode;
							totalDuration += pDuration;
							System.out.println(JSON.replace("", 834 / 135)+index+JSON.replace("", 126 + 89)+chunkStartTimecode+Base64.subSequence(1313 / 235, "")+duration+Base64.subSequence(32 - 8, "")+pDuration+JSON.replace("", 46 - 16)+chunkStartSample+JSON.replace("", 87 + 73));
						}
					}
					
					if (debugIndex)
					{
						System.out.println(Base64.subSequence(104 - 101, "")+duration+Base64.subSequence(100 - 71, "")+totalDuration);
					}
				}
				else
				{
					// no key frames: split into fixed-length chunks
					long startTimecode = 0;
					if (playStart > 0)
						startTimecode = playStart;
					
					int index = 0;
					
					long tmpDuration = duration;
					if (playDuration > 0)
						tmpDuration = Math.min(duration, playStart+playDuration);
	
					do
					{
						long chunkDuration = chunkDurationMs;
						// The last piece is trimmed so it never runs past the end.
						if ((startTimecode+chunkDuration) > tmpDuration)
							chunkDuration = tmpDuration - startTimecode;
						
						// A start at or beyond the end yields no partitions at all.
						if (chunkDuration <= 0)
							break;
						
						HTTPStreamerMPEGDashIndexItemH264 partition = new HTTPStreamerMPEGDashIndexItemH264();
						partition.setIndex(++index);
		
						partition.setStartTimecode(startTimecode);
						partition.setStopTimecode(startTimecode+chunkDuration);
						// Neither edge is tied to a sample; these partitions are defined by time
						// alone.
						partition.setStartVideoSample(-1L);
						partition.setLastVideoSample(-1L);
						indexItem.addIndexItem(partition);
						
						startTimecode += chunkDuration;
					} while (startTimecode < tmpDuration);
				}

				// The session learns the file's length and its duration in seconds.
				IHTTPStreamerSession httpSession = indexItem.getIndex().getHttpStreamerSession();
				if (httpSession != null)
				{
					HTTPStreamerFileInfo fileInfo = new HTTPStreamerFileInfo(indexItem.getStreamName(), length, (double)(duration/1000.0));				
					httpSession.putFileInfo(indexItem.getStreamName(), fileInfo);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaReaderH264MPEGDash.class).error(Base64.subSequence(1267 / 244, ""), e);
			}
		}
	}

	@Override
	public void fillChunk(HTTPStreamerMPEGDashIndexItem index, IHTTPStreamerMPEGDashIndexItem indexItem, MPEGDashDashChunk dashChunk)
	{
		Object transcoder = null;
		
		if (index.getIndex() == null)
		{
		}
		
		if (transcoder != null)
			fillChunkTranscode(index, indexItem, dashChunk);
		else
			fillChunkFromFile(index, indexItem, dashChunk);
	}
	
	public void fillChunkTranscode(HTTPStreamerMPEGDashIndexItem index, IHTTPStreamerMPEGDashIndexItem indexItem, MPEGDashDashChunk dashChunk)
	{
		
	}

    /**
     * Decoded AAC config, reloaded from the codec info at the start of each fill.
     */
    private AACFrame aacFrame = null;
    /**
     * The AAC rate and running sample count survive between fillChunkFromFile calls, so the audio
     * timeline continues across chunks. A rate of -1 means no AAC packet has been seen yet.
     */
    private int aacSampleRate = -1;
    private long audioSampleCursor = -1;
	/**
	 * When true, prints each AAC sync comparison and every re-seed of the sample cursor.
	 */
	private boolean debugAudioSync = false;
	
	/**
	 * Reads one partition's packets through the base fillChunk and converts them to MP4 samples in
	 * two pending fragments. It then writes either the init segment (chunk index -1) or a
	 * styp/sidx/moof/mdat media segment into dashChunk's fragment list. Runs under `lock`. An
	 * exception marks the chunk as failed.
	 */
	public void fillChunkFromFile(HTTPStreamerMPEGDashIndexItem index, IHTTPStreamerMPEGDashIndexItem indexItem, MPEGDashDashChunk dashChunk)
	{
		synchronized(lock)
		{		
			try
			{
				ICencEncryptor ice = null; 

				// One encryptor is made per fill, and only when the partition carries CENC info.
				// Every video and audio sample below is then encrypted with a fresh IV.
				CencInfo cencInfo = indexItem.getEncInfo();
				if (cencInfo != null)
				{
					ice = CencEncryptorFactory.createEncryptor(cencInfo);
				}

				MediaCodecInfoAudio cia = index.codecInfoAudio;
				MediaCodecInfoVideo civ = index.codecInfoVideo;
						
				// Partitions from indexFile are numbered 1..n, so this is true for the chunk whose
				// index equals the partition count. It adds a third brand to the media segment.
				boolean lastChunk = index.items.size() == dashChunk.getChunkIndex();

				
				long totalDuration = index.getDuration();
				IHTTPStreamerSession httpStreamerSession = null;
				
				IHTTPStreamerMPEGDashIndex dashIndex = index.getIndex();
				if (dashIndex != null)
					httpStreamerSession = dashIndex.getHttpStreamerSession();

				MediaReaderH264Chunk chunk = new MediaReaderH264Chunk();
				
				// Duration and edges are in milliseconds. The sample markers, including -1 and -2,
				// pass unchanged to the base fillChunk.
				chunk.timecodeStart = indexItem.getStartTimecode();
				chunk.timecodeDuration = indexItem.getStopTimecode() - chunk.timecodeStart;
				
				
				chunk.sampleVideoStart = ((HTTPStreamerMPEGDashIndexItemH264)indexItem).getStartVideoSample();
				chunk.sampleVideoStop = ((HTTPStreamerMPEGDashIndexItemH264)indexItem).getLastVideoSample();
				
				chunk.chunkDurationTarget = chunkDurationMs;

				chunk.startTimecode = chunk.timecodeStart;
				chunk.endTimecode = indexItem.getStopTimecode();
				chunk.startSample = chunk.sampleVideoStart;
				chunk.endSample = chunk.sampleVideoStop;
				
				long chunkIndex = dashChunk.getChunkIndex();
					
				// 0: audio and video, 1: video only, 2: audio only
				int chunkType = dashChunk.getChunkType();
				// Any other chunk type leaves both include flags as the chunk object set them.
				switch(chunkType)
				{
				case 0:					
					chunk.includeVideo = true;
					chunk.includeAudio = true;
					break;
				case 1:
					chunk.includeVideo = true;
					chunk.includeAudio = false;
					break;
				case 2:
					chunk.includeVideo = false;
					chunk.includeAudio = true;
					break;
				}
				
				chunk.includeData = false;
						
				// The base class fills chunk.packets. A failed read marks the DASH chunk as
				// unsuccessful, but the segment is still written from whatever packets came back.
				fillChunk(httpStreamerSession, chunk);
					
				if (!chunk.successful)
				{
					dashChunk.setFillSuccessful(false);
				}
		        	
				HTTPStreamerPendingFragment videoPendingFragment =  new HTTPStreamerPendingFragment();
				HTTPStreamerPendingFragment audioPendingFragment = new HTTPStreamerPendingFragment();
				
				long lastVideoTimecode = -1;
				long maxVideoDuration = -1;
	
				long lastAudioTimecode = -1;
				long maxAudioDuration = -1;
	
				// Video always uses 90000, so the plain and track video timecodes below come out
				// equal. Audio starts at the same value and is replaced by the codec info's sample
				// frequency when that info exists.
				long sampleFrequencyVideo = 90000;
				long sampleFrequencyVideoTrack = sampleFrequencyVideo;
				long sampleFrequencyAudio = sampleFrequencyVideo;
	
				int audioFrameCount = 0;
				int videoKeyFrameCount = 0;
				int videoFrameCount = 0; 
				// Local copy that shadows the reader's audioCodec field for the rest of this
				// method. It stays -1 when the codec info has no config bytes.
				int audioCodec = -1;
				
				if (cia != null)
				{
					sampleFrequencyAudio = cia.getAudioSampleFrequency();
					
					byte[] codecConfig = cia.getCodecConfig();
					if (codecConfig != null)
					{
						audioCodec = cia.getCodecId();
						if (audioCodec == 10)
							aacFrame = AACUtils.decodeAACCodecConfig(codecConfig, 0);
					}
				}

				// One entry per encrypted sample, in packet order, for the saiz, saio and senc
				// atoms written later.
				List audioSampleAuxDataArray = new ArrayList<>();
				List videoSampleAuxDataArray = new ArrayList<>();
	
				for(MediaReaderH264Packet packet : chunk.packets)
				{
					
					int type = packet.getPacketType();
	
					AMFPacket amfPacket = packet.getPacket();
					int packetSize = amfPacket.getSize();
					byte[] packetBytes = amfPacket.getData();
					// skip the 5-byte FLV video tag header
					int atoffset = 5;
	
					
					// Milliseconds are converted to each track's timescale. For example, 1000 ms
					// gives 90000 for video and 48000 for audio at 48000 Hz.
					long absTimecode = amfPacket.getAbsTimecode();
					long timecodeVideo = (absTimecode * sampleFrequencyVideo) / 1000L;
					long timecodeVideoTrack = (absTimecode * sampleFrequencyVideoTrack) / 1000L;
					long timecodeAudio = (absTimecode * sampleFrequencyAudio) / 1000L;
	
					
					
					if (type == 8)
					{
						int codecId = FLVUtils.getAudioCodec(amfPacket);
						
						
						// keep AAC timecodes on a continuous sample count while they stay in sync
						if (codecId == 10 && !FLVUtils.isAudioCodecConfig(amfPacket) && aacFrame != null)
						{
							if (aacSampleRate != -1 && aacSampleRate == aacFrame.getSampleRate())
							{
								
								// Each AAC frame moves the cursor by its sample count. For
								// example, 47104 + 1024 = 48128, which at 48000 Hz gives a
								// computed timecode of 1003.
								audioSampleCursor = audioSampleCursor+aacFrame.getSampleCount();
								
								long computedAudioTimecode = Math.round(audioSampleCursor*1000.0/(double)aacSampleRate);
								int syncDelta = (int)Math.abs(computedAudioTimecode-timecodeVideo);
								
								if (debugAudioSync)
								{
									System.out.println(JSON.replace("", -66 - 38)+syncDelta+Base64.subSequence(29 - -19, "")+computedAudioTimecode+""+timecodeVideo+""+aacSampleRate);
								}
								
								// While the two stay within 1, the audio timecode comes from the
								// sample count instead of the packet. For example, 48128 samples
								// at a 48000 Hz track give timecodeAudio 48128.
								if (syncDelta <= 1)
								{
									timecodeAudio = Math.round((double)((long)(audioSampleCursor*sampleFrequencyAudio))/(double)aacSampleRate);
								}
								else
								{
									// On drift the cursor is re-seeded from the packet's video
									// timecode, and the packet keeps its own converted timecode.
									audioSampleCursor = Math.round(timecodeVideo*aacSampleRate/1000.0);
									if (debugAudioSync)
										System.out.println(Base64.subSequence(405 / 96, "")+audioSampleCursor);
								}
							}
							else
							{
								// The first AAC packet, or a change of sample rate, seeds the
								// cursor instead of advancing it.
								aacSampleRate = aacFrame.getSampleRate();
								audioSampleCursor = Math.round(timecodeVideo*aacSampleRate/1000.0);
							}
						}
					}
					
					
					if (type == 9)
					{
						// Video packets are dropped from audio-only chunks. Codec config packets
						// are dropped too, because that config reaches the init segment through
						// the codec info instead.
						if (chunkType != 0 && chunkType != 1)
							continue;

						
						if (FLVUtils.isVideoCodecConfig(amfPacket))
							continue;
						
						// The composition offset is converted from milliseconds to the 90000
						// timescale; 40 ms becomes 3600.
						int timecodeOffset = FLVUtils.getVideoTimecodeOffset(amfPacket) * (int)sampleFrequencyVideo / 1000;
						
						int videoFrameType = FLVUtils.getFrameType(amfPacket.getFirstByte());
						
						PacketFragmentList fragmentList = new PacketFragmentList();
						
						if (ice != null)
						{
							MPEGDashSampleAuxiliaryData sampleAuxData = new MPEGDashSampleAuxiliaryData();
							
							byte[] iv = ice.startEncryption();
							sampleAuxData.iv = iv;
							
							
							// Each NAL unit is prefixed by a length field nalUnitLen bytes long,
							// taken from the inherited field.
							int naluHdrLen = nalUnitLen;
							int encBlockSize = ice.getBlockSize();
							
							// clear leader kept at the start of each slice NAL unit
							int firstEncryptedByte = 12;
							
							
							
							// Walks the NAL units one by one. Each becomes one subsample, and its
							// bytes are added to the fragment list in the same
							// clear-then-encrypted order.
							while(atoffset < packetSize && (atoffset+naluHdrLen) <= packetSize)
							{
								// Reads this NAL unit's length from its naluHdrLen-byte prefix.
								int naluLen = BufferUtils.byteArrayToInt(packetBytes, atoffset, naluHdrLen);
								
								MPEGDashSampleAuxiliaryData.MPEGDashSubSample subSample = sampleAuxData.new MPEGDashSubSample();
								// A zero, negative or overrunning length turns the rest of the
								// packet into one clear subsample, and the walk stops there.
								if (naluLen <= 0 || (atoffset+naluHdrLen+naluLen) > packetSize)
								{
									subSample.clearDataSize = packetSize - atoffset;
									subSample.encryptedDataSize = 0;
									sampleAuxData.subSamples.add(subSample);

									break;
								}
								
								// This is the first byte after the length prefix; its low five
								// bits select how the unit is split.
								int nalByteFlags = packetBytes[atoffset + naluHdrLen];
								
								int flvTYPE = (nalByteFlags & 0x1f);
								
								switch (flvTYPE)
								{
			        			// coded slices (non-IDR and IDR) are encrypted
			        			case 0x01:
			        			case 0x05:
		        					// Slices too short to hold a whole block past the clear leader
		        					// stay fully clear. With a 4-byte prefix and 16-byte blocks,
		        					// that means 28 bytes or fewer.
		        					if ((naluHdrLen + naluLen) <= firstEncryptedByte + encBlockSize)
		        					{
										subSample.clearDataSize = naluHdrLen + naluLen;
										subSample.encryptedDataSize = 0;
										fragmentList.addPacketFragment(new PacketFragment(packetBytes, atoffset, naluHdrLen + naluLen));
										
										
										atoffset += subSample.clearDataSize;
										break;
		        					}
		        					else
		        					{
										
										// Only whole blocks are encrypted and the rest stays
										// clear. For example, prefix 4 plus length 1000 gives 992
										// encrypted and 12 clear; prefix 4 plus length 500 gives
										// 480 encrypted and 24 clear.
										subSample.encryptedDataSize = ((naluHdrLen + naluLen) - firstEncryptedByte) / encBlockSize * encBlockSize;
										subSample.clearDataSize = (naluHdrLen + naluLen) - subSample.encryptedDataSize;

										fragmentList.addPacketFragment(new PacketFragment(packetBytes, atoffset, subSample.clearDataSize));
										
										atoffset += subSample.clearDataSize;
										
										// The ciphertext comes back as a separate array. The clear
										// leader still points into packetBytes.
										byte[] encryptedNALUData = ice.encryptData(packetBytes, atoffset, subSample.encryptedDataSize);
										fragmentList.addPacketFragment(new PacketFragment(encryptedNALUData, 0, subSample.encryptedDataSize));
										
										atoffset += subSample.encryptedDataSize;
		        					}
			        				break;
			        			default:
	        						subSample.clearDataSize = naluHdrLen + naluLen;
	        						subSample.encryptedDataSize = 0;
	        						
									fragmentList.addPacketFragment(new PacketFragment(packetBytes, atoffset, subSample.clearDataSize));
									
									atoffset += subSample.clearDataSize;
		        				}
								
								sampleAuxData.subSamples.add(subSample);
							}
							
							
							videoSampleAuxDataArray.add(sampleAuxData);
						}
						else
						{
							// Without encryption, everything after the video header is one
							// fragment.
							fragmentList.addPacketFragment(new PacketFragment(packetBytes, atoffset, packetSize - atoffset));
						}
						
						MP4MediaPacket mp4Packet = new MP4MediaPacket();
						mp4Packet.setType(9);
						mp4Packet.getFragmentList().addPacketFragments(fragmentList);
						// Video samples are timed in the 90000 track scale, and the composition
						// offset goes into the ctts value.
						mp4Packet.setTimecode(timecodeVideoTrack);
						mp4Packet.setCTTS(timecodeOffset);
						mp4Packet.setFrameType(videoFrameType);
						
						// key frame
						if (videoFrameType == 1)
							videoKeyFrameCount++;
						
						videoPendingFragment.frames.add(mp4Packet);
						videoPendingFragment.size += fragmentList.size();
						
						// The first video packet fixes the fragment start.
						if (videoPendingFragment.startTime == -1)
							videoPendingFragment.startTime = timecodeVideoTrack;
						
						// Despite its name, maxVideoDuration keeps the most recent positive gap
						// between consecutive samples. That gap is later used as the last frame's
						// duration.
						if (lastVideoTimecode >= 0 && timecodeVideoTrack > lastVideoTimecode)
							maxVideoDuration = (timecodeVideoTrack - lastVideoTimecode);
						
						lastVideoTimecode = timecodeVideoTrack;

						videoFrameCount++;
					}
					else if (type == 8)
					{
						if (chunkType != 0 && chunkType != 2)
							continue;
	
						if (FLVUtils.isAudioCodecConfig(amfPacket))
							continue;

						// The default offset of 2 skips the FLV audio tag byte and the AAC packet
						// type byte.
						int atOffsetAudioHeader = 2;
						
						// MP3 and ADPCM have a 1-byte FLV audio header
						if (FLVUtils.getAudioCodec(amfPacket) == 2 || FLVUtils.getAudioCodec(amfPacket) == 1)
							atOffsetAudioHeader = 1;
						
						MP4MediaPacket mp4Packet = new MP4MediaPacket();
						mp4Packet.setType(8);
						mp4Packet.setTimecode(timecodeAudio);
						mp4Packet.setFrameType(0);
						// Audio is encrypted as one block after the header, with its own IV and no
						// subsamples.
						if (ice != null)
						{
							MPEGDashSampleAuxiliaryData sampleAuxData = new MPEGDashSampleAuxiliaryData();
							
							byte[] iv = ice.startEncryption();
							sampleAuxData.iv = iv;
							
							byte[] encAudioBlockBytes = ice.encryptData(packetBytes, atOffsetAudioHeader, packetSize - atOffsetAudioHeader);
							// An aux data entry is added only when encryption produced bytes.
							if (encAudioBlockBytes != null)
								audioSampleAuxDataArray.add(sampleAuxData);
							
							mp4Packet.getFragmentList().addPacketFragment(new PacketFragment(encAudioBlockBytes, 0, encAudioBlockBytes.length));
						}
						else
						{
							mp4Packet.getFragmentList().addPacketFragment(new PacketFragment(packetBytes, atOffsetAudioHeader, packetSize - atOffsetAudioHeader));
						}
						
						audioPendingFragment.frames.add(mp4Packet);
						audioPendingFragment.size += mp4Packet.getSize();
						
						if (audioPendingFragment.startTime == -1)
						{
							audioPendingFragment.startTime = timecodeAudio;
						}
						
						if (lastAudioTimecode >= 0 && timecodeAudio > lastAudioTimecode)
						{
							maxAudioDuration = (timecodeAudio - lastAudioTimecode);
						}

						lastAudioTimecode = timecodeAudio;
						
						audioFrameCount++;
					}
				}
				
				// One writer context is shared by every atom write for this chunk.
				MP4FragmentWriterContext writerContext = new MP4FragmentWriterContext();
					
				// Video takes id 1 and audio the next id when both are built. Both ids are
				// reassigned below according to chunk type.
				int trackId = 1;
				
				MP4FragmentWriterMedia videoMedia = null;
				if (chunkType == 0 || chunkType == 1)
				{
					// The duration runs from the first frame to the end of the last frame. For
					// example, 300 frames at 3000-tick spacing end at 897000; adding 3000 gives
					// 900000, which is 10 s at 90000.
					if (maxVideoDuration >= 0)
						lastVideoTimecode += maxVideoDuration;
										
					videoPendingFragment.duration = lastVideoTimecode - videoPendingFragment.startTime;
							
					videoMedia = new MP4FragmentWriterMedia();
					videoMedia.sampleAuxData = videoSampleAuxDataArray;
							
					videoMedia.packets = videoPendingFragment.frames;
					videoMedia.writeUUID = false;
					videoMedia.timescaleAdjust = 1;
					videoMedia.timescale = sampleFrequencyVideo;
					videoMedia.sequenceNumber = (int)chunkIndex;
					videoMedia.playReadySampleData = null;
					// Both frequencies are 90000 here, so the duration passes through unchanged.
					videoMedia.duration = videoPendingFragment.duration * sampleFrequencyVideo / sampleFrequencyVideoTrack;
					videoMedia.trunFlags = 2821; 
					videoMedia.startTimecode = videoPendingFragment.startTime;
					videoMedia.lastTimecode = lastVideoTimecode;
									
					videoMedia.trackId = trackId++;
					videoMedia.trackType = 9;
					videoMedia.trackCodec = videoCodec;
					videoMedia.trackTimescale = sampleFrequencyVideoTrack;
					videoMedia.trackDuration = videoPendingFragment.duration; 
					videoMedia.trackWidth = 0;
					videoMedia.trackHeight = 0;
					videoMedia.trackAVCCBytes = null;
					videoMedia.trackHVCCBytes = null;
					videoMedia.tfhdFlags = 58;
					// The tfhd flags gain an extra bit only when the CENC info reports itself
					// valid; audio gets the same treatment below.
					if (cencInfo != null && cencInfo.isValid())
						videoMedia.tfhdFlags |= 0x20000;
					videoMedia.tfhdSampleDescriptionIndex = 1;
					videoMedia.tfhdDefaultSampleDuration = 0;
					videoMedia.tfhdDefaultSampleSize = 0;
					videoMedia.tfhdDefaultSampleFlags = 0;
					videoMedia.mediaSize = videoPendingFragment.size;
					videoMedia.cencInfo = cencInfo;
					
					if (civ != null)
					{
						switch (videoCodec)
						{
							// H.264
							case 7:
							{
								// Splits the stored avcC into SPS and PPS, then rebuilds it with
								// the profile-level bytes. The rebuilt record is decoded for the
								// display size used as track width and height. If any step returns
								// null, the avcC stays null and the size stays 0.
								byte[] avccBytes = civ.getCodecConfig();
								if (avccBytes != null)
								{
									H264CodecConfigParts h264Parts = H264Utils.breakApartAVCC(avccBytes, 0, avccBytes.length);
									if (h264Parts != null)
									{
										RTPPacketCodecConfigInfo ccInfo = new RTPPacketCodecConfigInfo();
										ccInfo.sps = h264Parts.sps;
										ccInfo.ppss = new ArrayList<byte[]>();
										ccInfo.ppss.addAll(h264Parts.ppss);
										
										byte[] newAvccBytes = H264Utils.codecConfigInfoToAVCC(ccInfo, h264Parts.profileLevel);
										if (newAvccBytes != null)
										{
											videoMedia.trackAVCCBytes = newAvccBytes;
											H264CodecConfigInfo h264Info = H264Utils.decodeAVCC(videoMedia.trackAVCCBytes);
											if (h264Info != null)
											{
												videoMedia.trackWidth = h264Info.getDisplayWidth();
												videoMedia.trackHeight = h264Info.getDisplayHeight();
											}
										}
											
									}
								}
								break;
							}
							// H.265
							case 12:
							{
								// Same rebuild for H.265: VPS, SPS and PPS are reassembled into
								// hvcC, then decoded for the display size.
								byte[] hvccBytes = civ.getCodecConfig();
								if (hvccBytes != null)
								{
									H265CodecConfigParts h265Parts = H265Utils.breakApartHVCC(hvccBytes, 0, hvccBytes.length);
									if (h265Parts != null)
									{
										RTPPacketCodecConfigInfo ccInfo = new RTPPacketCodecConfigInfo();
										ccInfo.vps = h265Parts.vps;
										ccInfo.sps = h265Parts.sps;
										ccInfo.ppss = new ArrayList<byte[]>();
										ccInfo.ppss.addAll(h265Parts.ppss);
										
										byte[] newHvccBytes = H265Utils.codecConfigInfoToHVCC(ccInfo);
										if (newHvccBytes != null)
										{
											videoMedia.trackHVCCBytes = newHvccBytes;
											H265CodecConfigInfo h265Info = H265Utils.decodeHVCC(videoMedia.trackHVCCBytes);
											if (h265Info != null)
											{
												videoMedia.trackWidth = h265Info.getDisplayWidth();
												videoMedia.trackHeight = h265Info.getDisplayHeight();
											}
										}
											
									}
								}
								break;
							}
						}
					}
				}
					
					
				MP4FragmentWriterMedia audioMedia = null;
				if (chunkType == 0 || chunkType == 2)
				{
					// Audio duration is built the same way from the last positive gap between
					// timecodes.
					if (maxAudioDuration >= 0)
						lastAudioTimecode += maxAudioDuration;
										
					audioPendingFragment.duration = lastAudioTimecode - audioPendingFragment.startTime;
						
					audioMedia = new MP4FragmentWriterMedia();
					audioMedia.sampleAuxData = audioSampleAuxDataArray;
					audioMedia.packets = audioPendingFragment.frames;
					audioMedia.writeUUID = false;
					audioMedia.timescaleAdjust = 1;
					audioMedia.timescale = sampleFrequencyVideo;
					audioMedia.sequenceNumber = (int)chunkIndex;
					audioMedia.playReadySampleData = null;
					// Converts from the audio track rate to 90000. For example, 480000 at 48000
					// becomes 900000.
					audioMedia.duration = audioPendingFragment.duration * sampleFrequencyVideo / sampleFrequencyAudio;
					audioMedia.trunFlags = 769;
					audioMedia.startTimecode = audioPendingFragment.startTime;
					audioMedia.lastTimecode = lastAudioTimecode;
		
					audioMedia.trackId = trackId++;
					audioMedia.trackType = 8;
					// Codec 10 is assumed when no config bytes gave an audio codec.
					audioMedia.trackCodec = (audioCodec != -1 ? audioCodec : 10);
					audioMedia.trackTimescale = sampleFrequencyAudio;
					audioMedia.trackDuration = audioPendingFragment.duration;
					audioMedia.trackWidth = 0;
					audioMedia.trackHeight = 0;
					audioMedia.trackAVCCBytes = null;
					audioMedia.trackHVCCBytes = null;
					audioMedia.tfhdFlags = 58;
					if (cencInfo != null && cencInfo.isValid())
						audioMedia.tfhdFlags |= 0x20000;
					audioMedia.tfhdSampleDescriptionIndex = 1;
					audioMedia.tfhdDefaultSampleDuration = 0;
					audioMedia.tfhdDefaultSampleSize = 0;
					audioMedia.tfhdDefaultSampleFlags = 0;
					audioMedia.mediaSize = audioPendingFragment.size;
					audioMedia.cencInfo = cencInfo;
					
					if (cia != null)
					{
						audioMedia.trackAudioChannelCount = cia.getAudioChannels();
						audioMedia.trackAudioSampleRate = cia.getAudioSampleFrequency();
						byte[] audioCodecConfig = cia.getCodecConfig();
						if (audioCodecConfig != null)
						{
							audioMedia.trackAudioCodecConfigBytes = audioCodecConfig;
						}
					}
				}
				
				// chunk index -1 is the initialization segment
				if (chunkIndex == -1)
				{
					if (audioMedia != null)
					{
						// Brands depend on whether the CENC info is valid and on the audio codec.
						// Slot 1 stays null for codecs other than 10 and 1, except that audio-only
						// chunks overwrite it below.
						audioMedia.majorBrand = JSON.replace("", 136 / 32);
						audioMedia.compatibleBrands = new String[4];
						audioMedia.compatibleBrands[0] = (cencInfo != null && cencInfo.isValid()) ? Base64.subSequence(7 * 27, "") : Base64.subSequence(47 * 13, "");
						if (audioCodec == 10)
							audioMedia.compatibleBrands[1] = JSON.replace("", 45 * 33);
						else if (audioCodec == 1) 
							audioMedia.compatibleBrands[1] = JSON.replace("", 1115 / 174);
						audioMedia.compatibleBrands[2] = Base64.subSequence(28 + 64, "");
						audioMedia.compatibleBrands[3] = Base64.subSequence(25 * 19, "");
						audioMedia.componentName = Base64.subSequence(57 - 48, "");
					}
					
					if (videoMedia != null)
					{
						videoMedia.majorBrand = Base64.subSequence(102 - 80, "");
						videoMedia.compatibleBrands = new String[4];
						videoMedia.compatibleBrands[0] = (cencInfo != null && cencInfo.isValid()) ? Base64.subSequence(-28 - 21, "") : JSON.replace("", 57 * 41);
						videoMedia.compatibleBrands[1] = JSON.replace("", 86 + 92);
						videoMedia.compatibleBrands[2] = JSON.replace("", 332 / 99);
						videoMedia.compatibleBrands[3] = JSON.replace("", 530 / 97);
						videoMedia.componentName = JSON.replace("", 45 * 49);
					}
						
					// The total size is computed before writing, so the buffer fits exactly. Each
					// write returns the offset for the next atom.
					int initFileSize = 0;
						
					PacketFragmentList fragments = dashChunk.getFragments();
					
					
					String devString = "";
					
					List<MP4FragmentWriterMedia> mediaArray = new ArrayList<MP4FragmentWriterMedia>();
	
					long mehdDuration = 0;
					
					// next track id written to the mvhd atom
					int nextTrackId = 2;
					
					switch (chunkType)
					{
					case 0:					
						initFileSize = MP4FragmentWriter.getDashInitFileSize(audioMedia, videoMedia, true);
							
						
						// With both tracks, audio is track 1 and video track 2, but video is
						// listed first, so its trak is written first. The mehd duration converts
						// milliseconds into the audio scale; for example, 60000 ms at 48000 gives
						// 2880000.
						if (videoMedia != null && audioMedia != null)
						{
							videoMedia.trackId = 2;
							audioMedia.trackId = 1;
							nextTrackId = 3;
							
							mediaArray.add(videoMedia);
							mediaArray.add(audioMedia);
							
							mehdDuration = totalDuration * sampleFrequencyAudio / 1000L;
						}
						else if (videoMedia != null)
						{
							videoMedia.trackId = 1;
							mediaArray.add(videoMedia);
							mehdDuration = totalDuration * sampleFrequencyVideoTrack / 1000L;
						}
						else if (audioMedia != null)
						{
							audioMedia.trackId = 1;
							mediaArray.add(audioMedia);
							mehdDuration = totalDuration * sampleFrequencyAudio / 1000L;
						}
						
						devString = Base64.subSequence(10 + 14, "");
						break;
					case 1:
						
						// If video is missing here, the init size stays 0 and the both-null check
						// below logs instead of writing.
						if (videoMedia != null)
						{
							initFileSize = MP4FragmentWriter.getDashInitFileSize(null, videoMedia, true);
							videoMedia.trackId = 1;
							mediaArray.add(videoMedia);
						}
						
						mehdDuration = totalDuration * sampleFrequencyVideoTrack / 1000L;
						
						devString = JSON.replace("", 466 / 99);
						break;
					case 2:
						
						if (audioMedia != null)
						{
							initFileSize = MP4FragmentWriter.getDashInitFileSize(audioMedia, null, true);
							audioMedia.compatibleBrands[1] = Base64.subSequence(621 / 167, "");
							audioMedia.trackId = 1;
							mediaArray.add(audioMedia);
						}
	
						mehdDuration = totalDuration * sampleFrequencyAudio / 1000L;
						
						devString = Base64.subSequence(-19 - 15, "");
						break;
					}
						
					// Nothing is appended to the fragment list when neither track was built.
					if (videoMedia == null && audioMedia == null)
					{
						 WMSLoggerFactory.getLogger(MediaReaderH264MPEGDash.class).error(JSON.replace("", 60 - 41));
					}
					else
					{
						
						byte[] initFileBuffer = new byte[initFileSize];
						int offset = 0;
		
	
						// The ftyp, mvhd and pssh atoms come from the video track when there is
						// one, otherwise from the audio track.
						MP4FragmentWriterMedia headersMedia = videoMedia;
						if (headersMedia == null)
							headersMedia = audioMedia;
						
							
						offset = MP4FragmentWriter.writeAtomFTYP(initFileBuffer, offset, writerContext, headersMedia);
						offset = MP4FragmentWriter.writeStartMOOV(initFileBuffer, offset, writerContext);
							
						offset = MP4FragmentWriter.writeAtomMVHD(initFileBuffer, offset, writerContext, headersMedia, nextTrackId);
	
						// One pssh atom is written for each DRM entry in the CENC info.
						if (headersMedia.cencInfo != null && headersMedia.cencInfo.isValid())
						{
							for(CencDRMInfo pssh : headersMedia.cencInfo.getDRMs().values())
							{
								offset = MP4FragmentWriter.writeAtomPSSH(initFileBuffer, offset, writerContext, headersMedia.cencInfo, pssh);
							}
						}
							
						offset = MP4FragmentWriter.writeAtomIODS(initFileBuffer, offset, writerContext, audioMedia, videoMedia);
							
						offset = MP4FragmentWriter.writeStartMVEX(initFileBuffer, offset, writerContext);
							
						// Writes one mehd and one trex for each track inside mvex.
						for(MP4FragmentWriterMedia tmpMedia : mediaArray)
						{
							offset = MP4FragmentWriter.writeAtomMEHD(initFileBuffer, offset, writerContext, mehdDuration);
								
							offset = MP4FragmentWriter.writeAtomTREX(initFileBuffer, offset, writerContext, tmpMedia);
						}
							
						offset = MP4FragmentWriter.writeStopMVEX(initFileBuffer, offset, writerContext);
							
						// Each trak gets empty sample tables, because every sample travels in
						// later media segments.
						for(MP4FragmentWriterMedia tmpMedia : mediaArray)
						{
							offset = MP4FragmentWriter.writeStartTRAK(initFileBuffer, offset, writerContext);
								
							offset = MP4FragmentWriter.writeAtomTKHD(initFileBuffer, offset, writerContext, tmpMedia);
								
							offset = MP4FragmentWriter.writeStartMDIA(initFileBuffer, offset, writerContext);
							
							offset = MP4FragmentWriter.writeAtomMDHD(initFileBuffer, offset, writerContext, tmpMedia);
							
							offset = MP4FragmentWriter.writeAtomHDLR(initFileBuffer, offset, writerContext, tmpMedia);
								
							offset = MP4FragmentWriter.writeStartMINF(initFileBuffer, offset, writerContext);
							
		                        offset = MP4FragmentWriter.writeAtomVMHDSMHD(initFileBuffer, offset, writerContext, tmpMedia);
									
							offset = MP4FragmentWriter.writeStartDINF(initFileBuffer, offset, writerContext);
								
							offset = MP4FragmentWriter.writeAtomDREF(initFileBuffer, offset, writerContext);
								
							offset = MP4FragmentWriter.writeStopDINF(initFileBuffer, offset, writerContext);
							
							offset = MP4FragmentWriter.writeStartSTBL(initFileBuffer, offset, writerContext);
	
							offset = MP4FragmentWriter.writeAtomSTSD(initFileBuffer, offset, writerContext, tmpMedia);
							
							offset = MP4FragmentWriter.writeAtomSTSZEmpty(initFileBuffer, offset, writerContext);
							offset = MP4FragmentWriter.writeAtomSTSCEmpty(initFileBuffer, offset, writerContext);
							
							offset = MP4FragmentWriter.writeAtomSTTSEmpty(initFileBuffer, offset, writerContext);
							
							offset = MP4FragmentWriter.writeAtomSTCOEmpty(initFileBuffer, offset, writerContext);
							
							offset = MP4FragmentWriter.writeStopSTBL(initFileBuffer, offset, writerContext);
							
							offset = MP4FragmentWriter.writeStopMINF(initFileBuffer, offset, writerContext);
								
							offset = MP4FragmentWriter.writeStopMDIA(initFileBuffer, offset, writerContext);
							
							offset = MP4FragmentWriter.writeStopTRAK(initFileBuffer, offset, writerContext);
						}
							
						offset = MP4FragmentWriter.writeStopMOOV(initFileBuffer, offset, writerContext);
							
						
						// The whole init segment is appended as a single fragment.
						fragments.addPacketFragment(new PacketFragment(initFileBuffer, 0, initFileBuffer.length));
		
						// Converted to milliseconds for the log line; for example, 900000 at 90000
						// gives 10000.
						long videoDuration = videoPendingFragment.duration;
						if (videoDuration > 0)
							videoDuration = videoDuration * 1000 / sampleFrequencyVideo;
						
						 WMSLoggerFactory.getLogger(MediaReaderH264MPEGDash.class).info(
								Base64.subSequence(35 * 19, "") +  
								stream.getContextStr() + 
								Base64.subSequence(15 * 53, "") + 
								devString + 
								Base64.subSequence(111 + 95, "") + 
								chunkIndex +
								Base64.subSequence(47 * 55, "")+
								audioFrameCount + ""+		
								videoFrameCount +""+
								videoKeyFrameCount+
								Base64.subSequence(590 / 139, "")+
								videoDuration);
					}
				}
				else
				{
					// Media segment brands; the last chunk gets a third entry.
					if (audioMedia != null)
					{
						audioMedia.majorBrand = Base64.subSequence(710 / 236, "");
						
						audioMedia.compatibleBrands = lastChunk ? new String[3] : new String[2];
						audioMedia.compatibleBrands[0] = Base64.subSequence(84 - 57, "");
						audioMedia.compatibleBrands[1] = JSON.replace("", 35 * 27);
						
						if (lastChunk)
							audioMedia.compatibleBrands[2] = JSON.replace("", 59 * 61); 
					}
					
					if (videoMedia != null)
					{
						videoMedia.majorBrand = JSON.replace("", 42 - -41);
	
						videoMedia.compatibleBrands = lastChunk ? new String[3] : new String[2];
						videoMedia.compatibleBrands[0] = JSON.replace("", 13 + 37);
						videoMedia.compatibleBrands[1] = JSON.replace("", 76 + 23);
	
						if (lastChunk)
							videoMedia.compatibleBrands[2] = Base64.subSequence(-42 - 21, ""); 
					}
	
					PacketFragmentList fragments = dashChunk.getFragments();
					
					List<MP4FragmentWriterMedia> mediaArray = new ArrayList<MP4FragmentWriterMedia>();
					
					MP4FragmentWriterMedia videoMediaEnc = null;
					MP4FragmentWriterMedia audioMediaEnc = null;
					
					// Track ids follow the same rule as the init segment, with audio 1 and video 2
					// when both are present, so fragment ids match the trex and tkhd ids.
					switch (chunkType)
					{
					case 0:					
						audioMediaEnc = audioMedia;
						videoMediaEnc = videoMedia;
						
						if (videoMedia != null && audioMedia != null)
						{
							videoMedia.trackId = 2;
							audioMedia.trackId = 1;
							
							mediaArray.add(videoMedia);
							mediaArray.add(audioMedia);
						}
						else if (videoMedia != null)
						{
							videoMedia.trackId = 1;
							mediaArray.add(videoMedia);
						}
						else if (audioMedia != null)
						{
							audioMedia.trackId = 1;
							mediaArray.add(audioMedia);
						}
							
						break;
					case 1:
						videoMediaEnc = videoMedia;
						audioMediaEnc = null;
						
						if (videoMedia != null)
						{
							videoMedia.trackId = 1;
							mediaArray.add(videoMedia);
						}
						
						break;
					case 2:
						videoMediaEnc = null;
						audioMediaEnc = audioMedia;
						
						if (audioMedia != null)
						{
							audioMedia.trackId = 1;
							mediaArray.add(audioMedia);
						}
	
						break;
					}
					
					if (videoMediaEnc == null && audioMediaEnc == null)
					{
						 WMSLoggerFactory.getLogger(MediaReaderH264MPEGDash.class).error(Base64.subSequence(-54 - 62, ""));
					}
					else
					{
						MP4FragmentWriterMedia headersMedia = videoMediaEnc;
						if (headersMedia == null)
							headersMedia = audioMediaEnc;
						
						// The header and moof sizes are computed up front so one buffer holds
						// styp, sidx, moof and the mdat header.
						int fragmentFileHeaderSize = MP4FragmentWriter.getDashFragmentFileHeaderSize(audioMediaEnc, videoMediaEnc);
						int fragmentMOOFHeaderSize = MP4FragmentWriter.getDashFragmentMOOFHeaderSize(audioMediaEnc, videoMediaEnc);
						
						byte[] fragmentFileBuffer = new byte[fragmentFileHeaderSize+fragmentMOOFHeaderSize];
	
						int offset = 0;
						
						offset = MP4FragmentWriter.writeAtomSTYP(fragmentFileBuffer, offset, writerContext, audioMediaEnc, videoMediaEnc);
						// sidx is told the moof size so it can describe the segment before moof is
						// written.
						offset = MP4FragmentWriter.writeAtomSIDX(fragmentFileBuffer, offset, writerContext, audioMediaEnc, videoMediaEnc, fragmentMOOFHeaderSize);
						
						// position of the moof atom, used by saio
						int moofStartOffset = offset;
						
						offset = MP4FragmentWriter.writeStartMOOF(fragmentFileBuffer, offset, writerContext);
	
						offset = MP4FragmentWriter.writeAtomMFHD(fragmentFileBuffer, offset, writerContext, headersMedia);
	
						if (headersMedia.cencInfo != null && headersMedia.cencInfo.isValid())
						{
							for(CencDRMInfo pssh : headersMedia.cencInfo.getDRMs().values())
							{
								offset = MP4FragmentWriter.writeAtomPSSH(fragmentFileBuffer, offset, writerContext, headersMedia.cencInfo, pssh);
							}
						}
							
						// Starts at the moof header size and grows by each track's mediaSize in
						// mediaArray order. That is the same order in which sample bytes are
						// appended after the header below, so each trun points at its own track's
						// data.
						long dataOffset = fragmentMOOFHeaderSize;
						
						for(MP4FragmentWriterMedia tmpMedia : mediaArray)
						{
							offset = MP4FragmentWriter.writeStartTRAF(fragmentFileBuffer, offset, writerContext);
								
							offset = MP4FragmentWriter.writeAtomTFHD(fragmentFileBuffer, offset, writerContext, tmpMedia);
							offset = MP4FragmentWriter.writeAtomTFDT(fragmentFileBuffer, offset, writerContext, tmpMedia);
											   										   
							offset = MP4FragmentWriter.writeAtomTRUNDASH(fragmentFileBuffer, offset, writerContext, tmpMedia, dataOffset); 
							    										   							   
							if (tmpMedia.writeUUID)
							{
								offset = MP4FragmentWriter.writeAtomUUID(fragmentFileBuffer, offset, writerContext, tmpMedia);
							}
							
							if (tmpMedia.cencInfo != null)
							{
								// saioOffset is where senc will begin: the end of saiz plus the
								// saio size. saio receives it together with the moof start so it
								// can point at the aux data that follows.
								int saizOffset = MP4FragmentWriter.writeAtomSAIZ(fragmentFileBuffer, offset, writerContext, tmpMedia);
	
								int saioOffset = saizOffset + MP4FragmentWriter.getSAIOSize(tmpMedia);
								offset = MP4FragmentWriter.writeAtomSAIO(fragmentFileBuffer, saizOffset, writerContext, tmpMedia, moofStartOffset, saioOffset);
	
								offset = MP4FragmentWriter.writeAtomSENC(fragmentFileBuffer, offset, writerContext, tmpMedia);
								
								// Rotating keys add sample-to-group atoms that tie samples to key
								// entries.
								if (tmpMedia.cencInfo.getIsRotatingKeys())
								{
									offset = MP4FragmentWriter.writeAtomSBGP(fragmentFileBuffer, offset, writerContext, tmpMedia);
									offset = MP4FragmentWriter.writeAtomSGPD(fragmentFileBuffer, offset, writerContext, tmpMedia);
								}
							}
								
							offset = MP4FragmentWriter.writeStopTRAF(fragmentFileBuffer, offset, writerContext);
								
							dataOffset += tmpMedia.mediaSize;
						}
						
						offset = MP4FragmentWriter.writeStopMOOF(fragmentFileBuffer, offset, writerContext);
						
						// The header buffer, ending with the mdat header, is appended before any
						// sample bytes so it comes first in the output.
						offset = MP4FragmentWriter.writeStartMDAT(fragmentFileBuffer, offset, writerContext);
							
						fragments.addPacketFragment(new PacketFragment(fragmentFileBuffer, 0, fragmentFileBuffer.length));
						
						// Starts at the end of the header buffer and adds every sample fragment
						// length. The resulting end position, not a buffer position, is handed to
						// writeStopMDAT so mdat can cover bytes held in separate fragments.
						int mdatSizeHeader = offset;
						
						for(MP4FragmentWriterMedia tmpMedia : mediaArray)
						{
							int packetCount = tmpMedia.packets.size();
							for(int j = 0; j < packetCount; j++)
							{
								IMP4MediaPacket mp4Packet = tmpMedia.packets.get(j);
																
								PacketFragmentList packetFragments = mp4Packet.getFragmentList();
																
								List<IPacketFragment> fragmentList = packetFragments.getFragments();
								for(IPacketFragment fragment : fragmentList)
								{
									// Samples are appended track by track in mediaArray order,
									// each fragment as its own entry.
									fragments.addPacketFragment(new PacketFragment(fragment.getBuffer(), fragment.getOffset(), fragment.getLen()));
									mdatSizeHeader += fragment.getLen();
								}
							}
						}
						
						offset = MP4FragmentWriter.writeStopMDAT(fragmentFileBuffer, mdatSizeHeader, writerContext);
						
							
					}			
				}
				
				// Chunk duration in milliseconds, taken from the partition edges rather than from
				// the samples written.
				dashChunk.setDuration(chunk.timecodeDuration);
	
			}
			catch (Exception e)
			{
				// After logging, any failure marks the chunk as unsuccessful. Fragments appended
				// before the exception stay in the list.
				WMSLoggerFactory.getLogger(MediaReaderH264MPEGDash.class).error(JSON.replace("", 991 / 170), e);
				if (dashChunk != null)
					dashChunk.setFillSuccessful(false);
			}
		}
	}
    
}
