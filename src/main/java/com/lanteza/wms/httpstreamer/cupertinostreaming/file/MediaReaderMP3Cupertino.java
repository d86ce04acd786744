/*
 * Serves an MP3 file as a segmented HTTP stream. indexFile loads settings once, then fills the
 * index with audio codec details, optional cover art, bitrate and duration, and splits the play
 * range into fixed-length chunk items. fillChunk then moves the reader to a chunk's start, reads
 * MP3 frames up to the chunk's stop timecode, and passes them as packets to a VOD packetizer that
 * is built on first use. Both methods lock on lock and share the reader's sample position between
 * calls. A packetizer built before loadSettings runs keeps the default field values.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.CupertinoStreamingRendition;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoPacketHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoPacketizerVOD;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.ICupertinoEncryptor;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerFileInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.media.mp3.model.idtags.ID3V2FrameAttachedPicture;
import com.lanteza.wms.mediareader.mp3.MediaReaderMP3;
import com.lanteza.wms.stream.PlaylistSeekResult;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Adds the chunked-streaming index and chunk-filling steps on top of the MP3 reader, reusing its
 * bitstream, sample counter and ID3 pictures.
 */
public class MediaReaderMP3Cupertino extends MediaReaderMP3 implements IMediaReaderCupertino
{
	private int minChunkDuration = 500;
	/**
	 * Chunk length in the same millisecond units as duration, so the default 10000 gives 10-second
	 * chunks.
	 */
	private int chunkDuration = 10000;
	private int audioGroupCount = 3;
	private CupertinoPacketizerVOD packetizer = null;
	/**
	 * Lets loadSettings do its work only once per reader instance.
	 */
	private boolean settingsPending = true;
	private boolean layerLogPending = true;
	private boolean enableDataEvents = true;
	private boolean onChunkStartResetCounter = true;
	private boolean packetizeAllStreamsAsTS = false;
	private boolean alwaysSendZeroPacketLen = false;
	private boolean addTSOffset = false;
	/**
	 * Default transport-stream PIDs, which loadSettings can override from the application
	 * properties.
	 */
	private int videoPID = 0x100;
	private int audioPID = 0x101;
	private int dataPID = 0x102;
	
	/**
	 * Each getPropertyInt call passes the current value as its default, so for the three integer
	 * settings the last property present in the chain app, HTTP streamer, app, HTTP streamer wins.
	 * The boolean flags and the PIDs are read only from the application properties.
	 */
	private final void loadSettings(IHTTPStreamerCupertinoIndex index)
	{
		if (settingsPending)
		{
			IHTTPStreamerApplicationContext ctx = index.getApplicationContext();
			if (ctx != null)
			{
				// Data events and the counter reset are read only when the context is the
				// Cupertino streamer type; otherwise the field defaults stay.
				if (ctx instanceof HTTPStreamerApplicationContextCupertinoStreamer)
				{
					enableDataEvents = ((HTTPStreamerApplicationContextCupertinoStreamer)ctx).isEnableDataEvents();
					onChunkStartResetCounter = ((HTTPStreamerApplicationContextCupertinoStreamer)ctx).isOnChunkStartResetCounter();
				}
				
				WMSProperties appProperties = ctx.getProperties();
				WMSProperties httpStreamerProperties = ctx.getAppInstance().getHTTPStreamerProperties();
				
				minChunkDuration = appProperties.getPropertyInt(JSON.replace("", -10 - -56), minChunkDuration);	
				minChunkDuration = httpStreamerProperties.getPropertyInt(Base64.subSequence(126 + 44, ""), minChunkDuration);	
				minChunkDuration = appProperties.getPropertyInt(Base64.subSequence(564 / 179, ""), minChunkDuration);	
				minChunkDuration = httpStreamerProperties.getPropertyInt(Base64.subSequence(39 - -22, ""), minChunkDuration);	
				
				chunkDuration = appProperties.getPropertyInt(JSON.replace("", 1429 / 216), chunkDuration);	
				chunkDuration = httpStreamerProperties.getPropertyInt(JSON.replace("", 983 / 250), chunkDuration);	
				chunkDuration = appProperties.getPropertyInt(JSON.replace("", 29 * 15), chunkDuration);	
				chunkDuration = httpStreamerProperties.getPropertyInt(Base64.subSequence(1037 / 209, ""), chunkDuration);	
			
				audioGroupCount = appProperties.getPropertyInt(Base64.subSequence(21 * 3, ""), audioGroupCount);	
				audioGroupCount = httpStreamerProperties.getPropertyInt(Base64.subSequence(48 + 87, ""), audioGroupCount);	
				audioGroupCount = appProperties.getPropertyInt(Base64.subSequence(-50 - -11, ""), audioGroupCount);	
				audioGroupCount = httpStreamerProperties.getPropertyInt(JSON.replace("", 50 - 52), audioGroupCount);	
				
				packetizeAllStreamsAsTS = appProperties.getPropertyBoolean(JSON.replace("", 874 / 136), packetizeAllStreamsAsTS);

				alwaysSendZeroPacketLen = appProperties.getPropertyBoolean(JSON.replace("", 1263 / 208), alwaysSendZeroPacketLen);
				
				addTSOffset = appProperties.getPropertyBoolean(JSON.replace("", 271 / 48), addTSOffset);
				
				videoPID = appProperties.getPropertyInt(JSON.replace("", 119 - 113), videoPID);
				audioPID = appProperties.getPropertyInt(JSON.replace("", -62 + 92), audioPID);
				dataPID = appProperties.getPropertyInt(Base64.subSequence(53 - 51, ""), dataPID);			
			}

			// Cleared outside the null check, so a reader with no context keeps its defaults and
			// does not try again.
			settingsPending = false;
		}
	}
	
	@Override
	public void indexFile(IHTTPStreamerCupertinoIndex index)
	{
		loadSettings(index);
		
		synchronized(lock)
		{
			try
			{
				// Mode 2 is the default and 1 is used when every stream is packetized as TS;
				// fillChunk applies the same rule so the index and its chunks agree.
				int streamMode = 2;
				if (packetizeAllStreamsAsTS)
					streamMode = 1;
				
				index.setStreamMode(streamMode);	
				index.setAudioCodec(2);
				
				// a single picture is used as is, else picture type 0x10, then the front cover (0x03), then any picture
				if (attachedPictures.size() > 0)
				{
					ID3V2FrameAttachedPicture coverPicture = null;
			
					if (attachedPictures.size() == 1 && coverPicture == null)
					{
						Collection<ID3V2FrameAttachedPicture> values = attachedPictures.values();
						
						Iterator<ID3V2FrameAttachedPicture> iter = values.iterator();
						if (iter.hasNext())
							coverPicture = iter.next();
					}

					// With more than one picture, the map is searched by key 16 and then by key 3
					// before any picture is taken.
					if (coverPicture == null)
						coverPicture = (ID3V2FrameAttachedPicture)attachedPictures.get(new Integer(16));

					if (coverPicture == null)
						coverPicture = (ID3V2FrameAttachedPicture)attachedPictures.get(new Integer(3));

					if (coverPicture == null)
					{
						Collection<ID3V2FrameAttachedPicture> values = attachedPictures.values();
							
						Iterator<ID3V2FrameAttachedPicture> iter = values.iterator();
						if (iter.hasNext())
							coverPicture = iter.next();
					}
	
					if (coverPicture != null)
					{
						ID3Frames id3Frames = index.getID3FramesHeader();
						if (id3Frames != null)
						{
							int dataSize = coverPicture.getSize(); 
							// Pictures of 262144 bytes (256 KiB) or more are only logged with
							// their size and are left out of the ID3 header.
							if (dataSize < 262144)
								id3Frames.putFrame(coverPicture);
							else
								WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(JSON.replace("", 39 * 51)+stream.getContextStr()+Base64.subSequence(41 * 35, "")+dataSize);
						}
					}
				}
								
				// Converts the millisecond duration to seconds for the index and the bitrate.
				double duration = this.duration/1000.0;
				if (duration > 0 && this.streamSize>0)
				{
					// Gives bits per second, which is stored as the audio bitrate. For example,
					// 4,000,000 bytes over 250 s gives 32,000,000 / 250 = 128000.
					int bitrateVideo = (int)Math.round((this.streamSize * 8)/duration);
	
					index.setAudioBitrate(bitrateVideo);	// for vod
				}
				index.setDuration(duration);
				
				MediaCodecInfoAudio codecInfoAudio = index.getCodecInfoAudio();
				codecInfoAudio.setAudioChannels(this.channels);
				codecInfoAudio.setAudioSampleFrequency(this.frequency);
				codecInfoAudio.setAudioSamplesPerFrame(this.samplesPerFrame);
				codecInfoAudio.setCodecId(2);
				codecInfoAudio.setAudioObjectType(MP3Utils.layerToObjectType(this.layers));
				
				String sAudioReport = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(codecInfoAudio,1);
				
				// Logs a warning when the layer maps to any object type other than 34, and logs at
				// info level otherwise.
				if (codecInfoAudio.getAudioObjectType()!=34)
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(Base64.subSequence(5 + 41, "")+stream.getContextStr()+JSON.replace("", 37 - -58)+sAudioReport+Base64.subSequence(-60 - 22, "")+codecInfoAudio.toString());
				else
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.replace("", 29 + 123)+stream.getContextStr()+JSON.replace("", 21 * 59)+sAudioReport+JSON.replace("", 33 * 7)+codecInfoAudio.toString());
				
				long start = 0;
				long length = 0;
				long playStart = index.getPlayStart();
				long playDuration = index.getPlayDuration();
				index.getPlaySeek();
				
				if (playStart > 0)
					start = playStart;
				
				// length is an end timecode, not a span. For example, playStart 5000, playDuration
				// 20000 and duration 60000 give start 5000 and length min(60000, 25000) = 25000.
				length = this.duration;
				if (playDuration > 0)
					length = Math.min(this.duration, playStart+playDuration);
				
				int itemIndex=0;
				
				// Adds full chunkDuration items and shortens only the last one. With start 5000,
				// length 27000 and 10000 ms chunks, the items are 5000-15000, 15000-25000 and
				// 25000-27000. If start is already at or past length, no items are added.
				while(true)
				{
					long itemDuration = chunkDuration;
					if (start + itemDuration > length)
						itemDuration = length - start;
					
					if (itemDuration <= 0)
						break;
					
					HTTPStreamerCupertinoIndexItemH264 indexItem = new HTTPStreamerCupertinoIndexItemH264();
					indexItem.setIndex(itemIndex++);
					indexItem.setStartTimecode(start);
					indexItem.setStopTimecode(start + itemDuration);
					// Sample numbers of -1 mark an item that has no video samples to look up.
					indexItem.setStartVideoSample(-1);
					indexItem.setLastVideoSample(-1);
					index.addIndexItem(indexItem);
					start += itemDuration;
					if (start >= length)
						break;
				}
				
				IHTTPStreamerSession httpSession = index.getHttpStreamerSession();
				if (httpSession != null)
				{
					// Records the stream's length and its duration in seconds for the session
					// under the stream name.
					HTTPStreamerFileInfo fileInfo = new HTTPStreamerFileInfo(index.getStreamName(), this.length, this.duration/1000.0);
					httpSession.putFileInfo(index.getStreamName(), fileInfo);
				}
			}
			catch (Exception e)
			{
				// Any failure is only logged, so the index can be left partly filled.
				WMSLoggerFactory.getLogger(MediaReaderMP3Cupertino.class).error(Base64.subSequence(35 * 29, ""), e);
			}
		}
	}
	
	/**
	 * Builds the packetizer once from the current field values; settings changed afterwards do not
	 * reach it.
	 */
	private final CupertinoPacketizerVOD getPacketizer()
	{
		if (packetizer == null)
		{
			packetizer = new CupertinoPacketizerVOD();
			packetizer.setAudioGroupCount(audioGroupCount);
			packetizer.setEnableDataEvents(enableDataEvents);
			packetizer.setOnChunkStartResetCounter(onChunkStartResetCounter);
			packetizer.setPacketizeAllStreamsAsTS(packetizeAllStreamsAsTS);
			packetizer.setAddTSOffset(addTSOffset);
			packetizer.setVideoPID(videoPID);
			packetizer.setAudioPID(audioPID);
			packetizer.setDataPID(dataPID);
			packetizer.setAlwaysSendZeroPacketLen(alwaysSendZeroPacketLen);
			packetizer.init();
		}
		
		return packetizer;
	}

	@Override
	public void fillChunk(HTTPStreamerApplicationContextCupertinoStreamer httpStreamerAppCtx, IHTTPStreamerCupertinoIndex index, IHTTPStreamerCupertinoIndexItem item, LiveStreamPacketizerCupertinoChunk chunk, CupertinoStreamingRendition fileInfo, long bandwidth, ID3Frames id3FramesIndex, ID3Frames id3FramesHeader, ICupertinoEncryptor encryptor, boolean extendedDate)
	{
		synchronized(lock)
		{
			try
			{
				CupertinoPacketizerVOD _packetizer = getPacketizer();
				long startTimecode = item.getStartTimecode();
				long stopTimecode = item.getStopTimecode();
				
				chunk.setStartTimecode(startTimecode);
				chunk.setDuration(stopTimecode - startTimecode);
				
				int streamMode = 2;
				if (packetizeAllStreamsAsTS)
					streamMode = 1;
				
				chunk.setStreamMode(streamMode);
				// The reader's current position, taken as the timecode used to order packets and
				// the timecode handed to each packet holder.
				long timeCode = sample2TC(currentSample);
				long frameTimeCode = sample290(currentSample);
				
				// reposition only when the reader is not already near the chunk start
				if (timeCode < startTimecode || timeCode >= startTimecode+chunkDuration/2)
				{
					PlaylistSeekResult playlistPos = this.seek(startTimecode, 3);
					// A null seek result leaves the reader where it was, and frames are read from
					// that position.
					if (playlistPos != null)
					{
						setStreamPosition(playlistPos.getStreamPos());
						timeCode = sample2TC(currentSample);
						frameTimeCode = sample290(currentSample);
					}
				}
				
				int packetSize = 0;
				int headerSize = 5;
				List<CupertinoPacketHolder> packetList = new ArrayList<CupertinoPacketHolder>();
				// Stops at the end of the stream, at a frame with no positive size, or once the
				// next frame's timecode reaches the stop timecode.
				while ((h = bitstream.readFrame()) != null)
				{
					if (bitstream.framesize <= 0)
					{
						// bitrateErrorSent limits this error to one log entry per reader, and the
						// chunk keeps whatever frames were read before it.
						if (bitrateErrorSent == false)
						{
							WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.replace("", 102 + 44) + bitstream.framesize + Base64.subSequence(-2 - 22, ""));
							bitrateErrorSent = true;
						}
						break;
					}
					
					// The packet buffer is the frame size plus 5 bytes, which must hold the single
					// header byte and syncHeader.length bytes written below.
					packetSize = bitstream.framesize+headerSize;
					if (packetSize > 0)
					{
						AMFPacket amfPacket = null;
						if (layerLogPending)
						{
							int layer = MP3Utils.layerToObjectType(h.layer());
							String sAudioReport = JSON.replace("", 63 + 77)+layer;
							layerLogPending = false;
						}
						
						amfPacket = new AMFPacket(8, 0, packetSize);	

						amfPacket.setAbsTimecode(timeCode);
						// The holder is added before its data is written; the bytes are filled
						// into the same packet array right after.
						packetList.add(new CupertinoPacketHolder(amfPacket, frameTimeCode));
						int index1=0;
						
						byte[] ab = amfPacket.getData();

						// one header byte, the sync header, then the frame bytes
						h.getSyncHeader(syncHeader);
						ab[index1++] = packetHeader[0];
						System.arraycopy(syncHeader, 0, ab, index1, syncHeader.length);
						index1 += syncHeader.length;
						System.arraycopy(bitstream.frame_bytes, 0, ab, index1, bitstream.framesize);
						index1 += bitstream.framesize;
					}

					bitstream.closeFrame();

					// Moves the counter on by one frame's samples and recomputes both timecodes.
					// The check below runs afterwards, so the last frame kept is the one that
					// starts before stopTimecode.
					currentSample += samplesPerFrame;
					timeCode = sample2TC(currentSample);
					frameTimeCode = sample290(currentSample);

					if (timeCode >= stopTimecode)
						break;
				}
				
				// audio only
				_packetizer.fillChunk(httpStreamerAppCtx, index, item, fileInfo, chunk, packetList, -1, 2, id3FramesIndex, id3FramesHeader, encryptor, extendedDate);
			}
			catch (Exception e)
			{
				// Errors are only logged, so the chunk can keep its timecode and duration without
				// any packets.
				WMSLoggerFactory.getLogger(MediaReaderMP3Cupertino.class).error(JSON.replace("", 11 - 59), e);
			}
		}
	}
	
	public boolean isOnChunkStartResetCounter()
	{
		return onChunkStartResetCounter;
	}

	/**
	 * Changes only this field; a packetizer that already exists keeps the value it was built with.
	 */
	public void setOnChunkStartResetCounter(boolean onChunkStartResetCounter)
	{
		this.onChunkStartResetCounter = onChunkStartResetCounter;
	}

}
