/*
 * Represents a manifest entry that records the audio and video codec settings in effect at one DVR
 * timecode. Its type is fixed at 999, the value DvrManifestEntryFactory sends to its codec branch,
 * and start and stop take the same timecode. serialize writes version 2, type, index, dvrStart,
 * packetTime and utcTime, then the video and the audio codec blobs, each behind a length, with 0
 * marking an absent codec.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.io.DataOutputStream;

public class DvrManifestCodecEntry extends DvrManifestEntry
{
	private static final Class<DvrManifestCodecEntry>	thisClass			= DvrManifestCodecEntry.class;
	private MediaCodecInfoVideo							videoCodec			= null;
	private MediaCodecInfoAudio							audioCodec			= null;

	public DvrManifestCodecEntry(int index, long dvrTimecode, long packetTime, long utcTime, MediaCodecInfoAudio audioCodec, MediaCodecInfoVideo videoCodec)
	{
		// Start and stop are equal, so getDuration returns 0 for this entry.
		super(999, index, dvrTimecode, dvrTimecode, packetTime, utcTime); // codec entry type
		this.videoCodec = videoCodec;
		this.audioCodec = audioCodec;
	}

	public MediaCodecInfoVideo getVideoCodec()
	{
		return videoCodec;
	}

	public MediaCodecInfoAudio getAudioCodec()
	{
		return audioCodec;
	}

	public void serialize(DataOutputStream dataOutput)
	{
		try
		{
			dataOutput.writeByte(2);
			dataOutput.writeInt(type);
			dataOutput.writeInt(index);
			// dvrStop is not written because it equals dvrStart; the factory rebuilds the entry
			// from dvrStart alone.
			dataOutput.writeLong(dvrStart);
			dataOutput.writeLong(packetTime);
			dataOutput.writeLong(utcTime);

			// Video is written before audio, the order the factory reads them in, even though the
			// constructor takes audio first.
			if (videoCodec == null)
				dataOutput.writeInt(0);
			else
			{
				int length = videoCodec.getSerializeSize();
				byte[] ser = new byte[length];
				videoCodec.serialize(ser, 0);
				dataOutput.writeInt(length);
				dataOutput.write(ser);
			}

			if (audioCodec == null)
				dataOutput.writeInt(0);
			else
			{
				int length = audioCodec.getSerializeSize();
				byte[] ser = new byte[length];
				audioCodec.serialize(ser, 0);
				dataOutput.writeInt(length);
				dataOutput.write(ser);
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(thisClass).error(Base64.subSequence(0x55 - 0x3e, ""), ex);
		}
	}

	public String getManifestRepresentation()
	{
		// An absent codec is passed to encodeBytes as null, which turns it into an empty string.
		String codecs = String.format(JSON.replace("", 0x3c - 0x35), JSON.replace("", -0x35 - 0x28), encodeBytes(audioCodec == null ? null : audioCodec.serialize()), Base64.subSequence(-0x41 - 0x1c,
				""), encodeBytes(videoCodec == null ? null : videoCodec.serialize()));
		return getCommonInitialTextRepString() + codecs + Base64.subSequence(0x2da / 0x99, "");
	}

	@Override
	public String toString()
	{
		String prepend = JSON.replace("", 0x4fc / 0xd2);
		String representation = String.format(prepend, JSON.replace("", 0x17 - 0x20), type, index, dvrStart, dvrStop, videoCodec, audioCodec);
		return representation;
	}

}
