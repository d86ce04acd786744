package com.lanteza.wms.httpstreamer.model;

import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.h264.MediaReaderH264;

import java.util.List;

/**
 * The MP4 reader of the HTTP streaming formats (HLS, HDS, MPEG-DASH): reads the samples of one chunk
 * (a time range starting on a video key frame, and the video sample range the index found) as packets.
 */
public class MediaReaderH264HTTPBase extends MediaReaderH264
{
	protected int nalUnitLen = 4;
	protected boolean optimizeFileReads = false;
	protected int optimizeFileReadsBufferSize = 64 * 1024;
	protected boolean debugAACTimecodes = false;
	protected boolean debugMP3Timecodes = false;

	public MediaReaderH264HTTPBase()
	{
		super();
	}

	private final AMFPacket buildConfigPacket(int type, byte[] config)
	{
		if (config == null)
			return null;
		int headerLen = type == 9 ? 5 : 2;
		AMFPacket out = new AMFPacket(type, 0, config.length + headerLen);
		byte[] buff = out.getData();
		if (type == 9)
			buff[0] = (byte)(0x10 | videoCodec);
		else
			buff[0] = (byte)0xAF;
		buff[1] = 0;
		out.addDataEx(config, 0, headerLen, config.length);
		return out;
	}

	/**
	 * Reads the packets of the chunk into chunk.packets: video samples sampleVideoStart..sampleVideoStop (or,
	 * without a sample range, those before the chunk end), audio and data samples before the chunk end.
	 * The codec configuration of each track goes first.
	 */
	protected void fillChunk(IHTTPStreamerSession httpSession, MediaReaderH264Chunk chunk)
	{
		synchronized (lock)
		{
			chunk.successful = false;
			if (container == null || cursor == null)
				return;

			try
			{
				long startTC = chunk.timecodeStart;
				long endTC = chunk.timecodeStart + chunk.timecodeDuration;
				boolean hasVideoRange = chunk.sampleVideoStart >= 0;

				if (cursor.containsAudio())
					cursor.setAudioSample(cursor.audioTimecodeToSample(cursor.audioTimeMillisToTimecode(startTC)));
				if (cursor.containsVideo())
				{
					if (hasVideoRange)
						cursor.setVideoSample(chunk.sampleVideoStart);
					else
						cursor.setVideoSample(cursor.videoTimecodeToSample(cursor.videoTimeMillisToTimecode(startTC)));
				}
				cursor.setDataAtEnd();

				int[] headerValues = chunkHeaderValues;
				long videoSampleDesc = -1;
				long audioSampleDesc = -1;
				List<MediaReaderH264Packet> packets = chunk.packets;

				while (!cursor.isAtEnd())
				{
					int type = cursor.getCurrentType();
					long timeMillis = cursor.getTimeMillis();
					long sample = cursor.getSample();

					if (type == 9)
					{
						boolean pastVideo = hasVideoRange ? (chunk.sampleVideoStop >= 0 && sample > chunk.sampleVideoStop) : timeMillis >= endTC;
						if (pastVideo)
						{
							if (timeMillis >= endTC || !chunk.includeAudio)
								break;
							cursor.moveNextSample();
							continue;
						}
					}
					else if (timeMillis >= endTC)
					{
						if (!chunk.includeVideo || !cursor.containsVideo())
							break;
						cursor.moveNextSample();
						continue;
					}

					boolean include = (type == 9 && chunk.includeVideo) || (type == 8 && chunk.includeAudio) || ((type == 18 || type == 15) && chunk.includeData);
					if (include && type == 9 && chunk.keyFrameOnly && !cursor.isKeyFrame())
						include = false;

					if (include)
					{
						headerValues[0] = type;
						headerValues[2] = (int)timeMillis;
						headerValues[3] = getFirstByte(cursor);

						if (type == 9 || (type == 8 && audioCodec == 10))
						{
							long sampleDesc = getSampleDesc(cursor, sample, type);
							if (type == 9 && sampleDesc != videoSampleDesc)
							{
								AMFPacket configPacket = buildConfigPacket(9, getVideoCodecConfig(sampleDesc));
								if (configPacket != null)
								{
									configPacket.setAbsTimecode(timeMillis);
									packets.add(new MediaReaderH264Packet(configPacket, timeMillis * 90L, -1, 0, false));
								}
								videoSampleDesc = sampleDesc;
							}
							else if (type == 8 && sampleDesc != audioSampleDesc)
							{
								AMFPacket configPacket = buildConfigPacket(8, getAudioCodecConfig(sampleDesc));
								if (configPacket != null)
								{
									configPacket.setAbsTimecode(timeMillis);
									packets.add(new MediaReaderH264Packet(configPacket, timeMillis * 90L, -1, 0, false));
								}
								audioSampleDesc = sampleDesc;
							}
						}

						AMFPacket packet = getFramePacket(headerValues, sample);
						if (packet != null)
						{
							packet.setAbsTimecode(timeMillis);
							boolean keyFrame = type == 9 && FLVUtils.getFrameType(headerValues[3]) == 1;
							int ctts = type == 9 ? cursor.getCTTSMillis() : 0;
							packets.add(new MediaReaderH264Packet(packet, timeMillis * 90L, sample, ctts, keyFrame));
						}
					}

					cursor.moveNextSample();
				}

				insertCaptions(packets, chunk);
				chunk.successful = !packets.isEmpty();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaReaderH264HTTPBase.class).error("MediaReaderH264HTTPBase.fillChunk: " + getContextStr(), e);
				chunk.successful = false;
			}
		}
	}

	/**
	 * Adds caption packets to the chunk's packets; the formats that carry captions override it.
	 */
	protected void insertCaptions(List<MediaReaderH264Packet> packets, MediaReaderH264Chunk chunk)
	{
	}
}
