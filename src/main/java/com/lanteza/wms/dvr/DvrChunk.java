package com.lanteza.wms.dvr;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

/** One dvr chunk read back from the store: its bytes, its start times, duration, bitrate, codecs and encryption. */
public class DvrChunk
{
	/**
	 * Written as the first byte; deserialize skips it without checking the value.
	 */
	private static final int SERIALIZE_VERSION = 1;

	private byte[] bytes = null;
	private long dvrStart = 0L;
	private long utcStart = 0L;
	private long packetStart = 0L;
	private long packetStart90 = 0L;
	private int duration = 0;
	private int bitrate = 0;
	private DvrEncryptionInfoHolder encrypts = null;
	private MediaCodecInfoAudio mediaInfoAudio = null;
	private MediaCodecInfoVideo mediaInfoVideo = null;

	public DvrChunk()
	{
	}

	public void deepCopy(DvrChunk chunk)
	{
		// Only the payload and the codec infos are copied; the encryption holder below is shared
		// with the source chunk.
		this.bytes = chunk.bytes == null ? null : chunk.bytes.clone();
		this.dvrStart = chunk.dvrStart;
		this.utcStart = chunk.utcStart;
		this.packetStart = chunk.packetStart;
		this.packetStart90 = chunk.packetStart90;
		this.duration = chunk.duration;
		this.bitrate = chunk.bitrate;
		this.encrypts = chunk.encrypts;
		if (chunk.mediaInfoAudio != null)
		{
			this.mediaInfoAudio = new MediaCodecInfoAudio();
			this.mediaInfoAudio.deepCopy(chunk.mediaInfoAudio);
		}
		else
			this.mediaInfoAudio = null;
		if (chunk.mediaInfoVideo != null)
		{
			this.mediaInfoVideo = new MediaCodecInfoVideo();
			this.mediaInfoVideo.deepCopy(chunk.mediaInfoVideo);
		}
		else
			this.mediaInfoVideo = null;
	}

	/**
	 * Layout: version byte, four longs, two ints, then the audio, video, encryption and payload
	 * blocks, each an int length plus bytes, or -1 when absent. With all blocks absent that is 1 +
	 * 32 + 8 + 16 = 57 bytes. Returns null after logging if writing fails.
	 */
	public byte[] serialize(boolean headerOnly)
	{
		try
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(baos);
			out.writeByte(SERIALIZE_VERSION);
			out.writeLong(dvrStart);
			out.writeLong(utcStart);
			out.writeLong(packetStart);
			out.writeLong(packetStart90);
			out.writeInt(duration);
			out.writeInt(bitrate);
			writeBlock(out, mediaInfoAudio == null ? null : mediaInfoAudio.serialize());
			writeBlock(out, mediaInfoVideo == null ? null : mediaInfoVideo.serialize());
			// An empty holder is written as absent, so it reads back as null.
			writeBlock(out, encrypts == null || encrypts.isEmpty() ? null : encrypts.serialize());
			// With headerOnly the payload is written as absent, and a later deserialize leaves
			// bytes null.
			writeBlock(out, headerOnly ? null : bytes);
			out.flush();
			return baos.toByteArray();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(DvrChunk.class).error("DvrChunk.serialize", e);
		}
		return null;
	}

	private static void writeBlock(DataOutputStream out, byte[] block) throws java.io.IOException
	{
		// -1 marks null, while length 0 is an empty array, so the two stay distinct when read
		// back.
		if (block == null)
			out.writeInt(-1);
		else
		{
			out.writeInt(block.length);
			out.write(block);
		}
	}

	private static byte[] readBlock(ByteBuffer in)
	{
		int len = in.getInt();
		if (len < 0)
			return null;
		// Throws BufferUnderflowException if fewer than len bytes remain.
		byte[] block = new byte[len];
		in.get(block);
		return block;
	}

	/**
	 * Must read fields and blocks in exactly the order serialize writes them. Every field is
	 * overwritten, so nothing from an earlier state remains.
	 */
	public void deserialize(byte[] data)
	{
		ByteBuffer in = ByteBuffer.wrap(data);
		in.get(); // version
		dvrStart = in.getLong();
		utcStart = in.getLong();
		packetStart = in.getLong();
		packetStart90 = in.getLong();
		duration = in.getInt();
		bitrate = in.getInt();
		byte[] block = readBlock(in);
		mediaInfoAudio = null;
		if (block != null)
		{
			mediaInfoAudio = new MediaCodecInfoAudio();
			mediaInfoAudio.deserialize(block, 0, block.length);
		}
		block = readBlock(in);
		mediaInfoVideo = null;
		if (block != null)
		{
			mediaInfoVideo = new MediaCodecInfoVideo();
			mediaInfoVideo.deserialize(block, 0, block.length);
		}
		block = readBlock(in);
		encrypts = null;
		if (block != null)
		{
			encrypts = new DvrEncryptionInfoHolder();
			encrypts.deserialize(block);
		}
		bytes = readBlock(in);
	}

	public byte[] getBytes()
	{
		return bytes;
	}

	public void setBytes(byte[] bytes)
	{
		this.bytes = bytes;
	}

	public long getDvrStart()
	{
		return dvrStart;
	}

	public void setDvrStart(long dvrStart)
	{
		this.dvrStart = dvrStart;
	}

	public long getUtcStart()
	{
		return utcStart;
	}

	public void setUtcStart(long utcStart)
	{
		this.utcStart = utcStart;
	}

	public long getPacketStart()
	{
		return packetStart;
	}

	public void setPacketStart(long packetStart)
	{
		this.packetStart = packetStart;
	}

	public long getPacketStart90()
	{
		return packetStart90;
	}

	public void setPacketStart90(long packetStart90)
	{
		this.packetStart90 = packetStart90;
	}

	public int getDuration()
	{
		return duration;
	}

	public void setDuration(int duration)
	{
		this.duration = duration;
	}

	public int getBitrate()
	{
		return bitrate;
	}

	public void setBitrate(int bitrate)
	{
		this.bitrate = bitrate;
	}

	public DvrEncryptionInfoHolder getEncrypts()
	{
		return encrypts;
	}

	public void setEncrypts(DvrEncryptionInfoHolder encrypts)
	{
		this.encrypts = encrypts;
	}

	public MediaCodecInfoAudio getMediaInfoAudio()
	{
		return mediaInfoAudio;
	}

	public void setMediaInfoAudio(MediaCodecInfoAudio mediaInfoAudio)
	{
		this.mediaInfoAudio = mediaInfoAudio;
	}

	public MediaCodecInfoVideo getMediaInfoVideo()
	{
		return mediaInfoVideo;
	}

	public void setMediaInfoVideo(MediaCodecInfoVideo mediaInfoVideo)
	{
		this.mediaInfoVideo = mediaInfoVideo;
	}
}
