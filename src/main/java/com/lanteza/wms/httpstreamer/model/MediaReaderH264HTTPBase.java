package com.lanteza.wms.httpstreamer.model;

import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.mediareader.h264.MediaReaderH264;
import com.lanteza.wms.mediareader.h264.atom.AVCCData;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;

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
	protected boolean isPlayReadyEncryptedAudio = false;
	protected boolean isPlayReadyEncryptedVideo = false;

	public MediaReaderH264HTTPBase()
	{
		super();
	}

	/**
	 * Wraps a codec configuration as an FLV-style sequence header packet at time 0. Video gets a
	 * 5-byte header and audio a 2-byte one, followed by the config bytes, so a 40-byte video
	 * config gives a 45-byte packet. A null config gives null.
	 */
	private final AMFPacket buildConfigPacket(int type, byte[] config)
	{
		if (config == null)
			return null;
		int headerLen = type == 9 ? 5 : 2;
		AMFPacket out = new AMFPacket(type, 0, config.length + headerLen);
		byte[] buff = out.getData();
		// First FLV tag byte. For video it is frame type 1 (key frame) in the high nibble with the
		// codec id in the low nibble. For audio it is 0xAF, the AAC format with the fixed rate,
		// size and channel bits AAC uses in FLV.
		if (type == 9)
			buff[0] = (byte)(0x10 | videoCodec);
		else
			buff[0] = (byte)0xAF;
		// Packet type 0 marks a sequence header for both AVC and AAC.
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
		// Holds the reader lock for the whole read because the shared cursor is moved sample by
		// sample.
		synchronized (lock)
		{
			// Reset first, so an early return or an exception leaves the chunk marked as failed.
			chunk.successful = false;
			if (container == null || cursor == null)
				return;

			try
			{
				long startTC = chunk.timecodeStart;
				// Times are in milliseconds. Start 10000 with duration 4000 reads up to, but not
				// including, 14000.
				long endTC = chunk.timecodeStart + chunk.timecodeDuration;
				boolean hasVideoRange = chunk.sampleVideoStart >= 0;

				// Audio is positioned by time. Video starts at the index's sample when there is a
				// range, so it begins exactly where the index says; otherwise it is positioned by
				// time.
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
				// -1 before the first sample, so the first description seen counts as a change and
				// its config is sent.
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
						// A video sample past the range, or past the end time when there is no
						// range, is skipped rather than ending the read, because audio before the
						// chunk end may still follow.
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
						// A non-video sample past the chunk end ends the read unless video is
						// still wanted. In that case it is skipped so the rest of the video range
						// can still be read.
						if (!chunk.includeVideo || !cursor.containsVideo())
							break;
						cursor.moveNextSample();
						continue;
					}

					// Types follow FLV numbering: 9 video, 8 audio, 15 and 18 data.
					boolean include = (type == 9 && chunk.includeVideo) || (type == 8 && chunk.includeAudio) || ((type == 18 || type == 15) && chunk.includeData);
					if (include && type == 9 && chunk.keyFrameOnly && !cursor.isKeyFrame())
						include = false;

					if (include)
					{
						headerValues[0] = type;
						// Milliseconds cast to int; times beyond about 24.8 days would wrap.
						headerValues[2] = (int)timeMillis;
						headerValues[3] = getFirstByte(cursor);

						// Config is checked only for video and for AAC audio (FLV codec id 10). A
						// new sample description inside the chunk puts its config right before
						// that frame.
						if (type == 9 || (type == 8 && audioCodec == 10))
						{
							long sampleDesc = getSampleDesc(cursor, sample, type);
							if (type == 9 && sampleDesc != videoSampleDesc)
							{
								AMFPacket configPacket = buildConfigPacket(9, getVideoCodecConfig(sampleDesc));
								if (configPacket != null)
								{
									configPacket.setAbsTimecode(timeMillis);
									// Times go out in 90 kHz units: 1000 ms becomes 90000. Sample
									// -1 marks a packet that was not read from a file sample.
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
							// The key frame flag comes from the frame type in the first byte (1 =
							// key frame); only video can be one.
							boolean keyFrame = type == 9 && FLVUtils.getFrameType(headerValues[3]) == 1;
							int ctts = type == 9 ? cursor.getCTTSMillis() : 0;
							packets.add(new MediaReaderH264Packet(packet, timeMillis * 90L, sample, ctts, keyFrame));
						}
					}

					cursor.moveNextSample();
				}

				// Captions are added before success is judged, so caption packets alone count as a
				// filled chunk.
				insertCaptions(packets, chunk);
				chunk.successful = !packets.isEmpty();
			}
			catch (Exception e)
			{
				// Packets read before the error stay in the list, but the chunk is marked failed.
				WMSLoggerFactory.getLogger(MediaReaderH264HTTPBase.class).error("MediaReaderH264HTTPBase.fillChunk: " + getContextStr(), e);
				chunk.successful = false;
			}
		}
	}

	/**
	 * Null when any atom on the way to the sample table is missing.
	 */
	private static final QTAtomstbl getStbl(QTAtomtrak trak)
	{
		if (trak == null || trak.getMdiaAtom() == null || trak.getMdiaAtom().getMinfAtom() == null)
			return null;
		return trak.getMdiaAtom().getMinfAtom().getStblAtom();
	}

	/**
	 * Fills the audio codec info of a track: codec, sample rate (the track timescale), channels, AAC object type.
	 */
	protected void extractCodecInfoAudio(QTAtomtrak trak, MediaCodecInfoAudio codecInfoAudio)
	{
		if (trak == null || codecInfoAudio == null)
			return;
		codecInfoAudio.setCodecId(audioCodec);
		// The media timescale is taken as the sample rate, e.g. 44100 for a track timed in
		// samples.
		codecInfoAudio.setAudioSampleFrequency((int)trak.getMdiaAtom().getTimescale());
		QTAtomstbl stbl = getStbl(trak);
		if (stbl != null)
		{
			codecInfoAudio.setAudioChannels(stbl.getAudioChannels());
			codecInfoAudio.setAudioObjectType(stbl.getAacAOT());
		}
	}

	/**
	 * Fills the video codec info of a track: codec, frame size, H.264 profile and level.
	 */
	protected void extractCodecInfoVideo(QTAtomtrak trak, MediaCodecInfoVideo codecInfoVideo)
	{
		if (trak == null || codecInfoVideo == null)
			return;
		codecInfoVideo.setCodecId(videoCodec);
		QTAtomstbl stbl = getStbl(trak);
		if (stbl != null)
		{
			codecInfoVideo.setVideoWidth(stbl.getFrameWidth());
			codecInfoVideo.setVideoHeight(stbl.getFrameHeight());
			// Display size is set equal to the coded frame size.
			codecInfoVideo.setDisplayWidth(stbl.getFrameWidth());
			codecInfoVideo.setDisplayHeight(stbl.getFrameHeight());
			AVCCData avcc = stbl.getAVCCData();
			// Profile and level are set only when an AVC configuration is present.
			if (avcc != null)
			{
				codecInfoVideo.setVideoProfile(avcc.getProfile());
				codecInfoVideo.setVideoLevel(avcc.getLevel());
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
