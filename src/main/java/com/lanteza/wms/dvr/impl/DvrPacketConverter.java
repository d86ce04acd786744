package com.lanteza.wms.dvr.impl;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.List;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.dvr.IDvrPacketConverter;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.IMediaCodecInfo;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

/**
 * The default packet converter: a chunk holds the packets of its holder, each as its type, timecode,
 * size and bytes, with the chunk's start times, duration, bitrate and the codec info of the holder's config packet.
 */
public class DvrPacketConverter implements IDvrPacketConverter
{
	/**
	 * Audio, video and data chunks are all built the same way by createChunk.
	 */
	public DvrChunk createDvrAudioChunk(long dvrStartTime, int index, int duration, DvrPacketHolder holder)
	{
		return createChunk(dvrStartTime, duration, holder);
	}

	public DvrChunk createDvrVideoChunk(long dvrStartTime, int index, int duration, DvrPacketHolder holder)
	{
		return createChunk(dvrStartTime, duration, holder);
	}

	public DvrChunk createDvrDataChunk(long dvrStartTime, int index, int duration, DvrPacketHolder holder)
	{
		return createChunk(dvrStartTime, duration, holder);
	}

	/**
	 * Returns null for a null packet or when writing fails. The chunk holds only the start times
	 * and this one packet's record, with no duration or bitrate.
	 */
	public DvrChunk createDvrOnMetadataChunk(long dvrStartTime, long packetTimecode, AMFPacket packet)
	{
		if (packet == null)
			return null;
		try
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			writePacket(out, packet.getType(), packetTimecode, packet);
			out.flush();
			DvrChunk chunk = new DvrChunk();
			chunk.setDvrStart(dvrStartTime);
			chunk.setPacketStart(packetTimecode);
			chunk.setBytes(bytes.toByteArray());
			return chunk;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(DvrPacketConverter.class).error("DvrPacketConverter.createDvrOnMetadataChunk", e);
		}
		return null;
	}

	/**
	 * Returns null for a null holder or on any failure. A group holder contributes its child
	 * holders in order, and a single holder stands as a list of one.
	 */
	private DvrChunk createChunk(long dvrStartTime, int duration, DvrPacketHolder holder)
	{
		if (holder == null)
			return null;
		try
		{
			List<DvrPacketHolder> holders = holder.isGroup() ? holder.getHolders() : new ArrayList<DvrPacketHolder>();
			if (!holder.isGroup())
				holders.add(holder);

			DvrChunk chunk = new DvrChunk();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			for (DvrPacketHolder item : holders)
			{
				IMediaCodecInfo codecInfo = item.getCodecInfo();
				// Only the first audio and the first video codec info met are kept. Later ones
				// leave the chunk unchanged.
				if (codecInfo instanceof MediaCodecInfoAudio && chunk.getMediaInfoAudio() == null)
					chunk.setMediaInfoAudio((MediaCodecInfoAudio)codecInfo);
				else if (codecInfo instanceof MediaCodecInfoVideo && chunk.getMediaInfoVideo() == null)
					chunk.setMediaInfoVideo((MediaCodecInfoVideo)codecInfo);
				// A holder without a packet still contributes its codec info but writes no record.
				if (item.getPacket() != null)
					writePacket(out, item.getType(), item.getPacketTimecode(), item.getPacket());
			}
			out.flush();
			byte[] data = bytes.toByteArray();
			chunk.setBytes(data);
			chunk.setDvrStart(dvrStartTime);
			// The start times come from the outer holder, so a group chunk starts at the group's
			// own timecodes, not its first child's.
			chunk.setPacketStart(holder.getPacketTimecode());
			chunk.setPacketStart90(holder.getPacketTimecode90());
			chunk.setUtcStart(holder.getUtcTimecode());
			chunk.setDuration(duration);
			// Bits per second for a length in bytes and a duration in milliseconds: 250,000 bytes
			// over 2,000 ms gives 250000*8*1000/2000 = 1,000,000. The 8L keeps the product in
			// long. A duration of 0 or less gives 0.
			chunk.setBitrate(duration > 0 ? (int)((holder.getDataLen() * 8L * 1000L) / duration) : 0);
			return chunk;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(DvrPacketConverter.class).error("DvrPacketConverter.createChunk", e);
		}
		return null;
	}

	/**
	 * Record layout, big-endian through DataOutputStream: the type's low byte, an 8-byte timecode,
	 * a 4-byte size, then the bytes. The size is capped at the array length, and null data writes
	 * size 0 with no bytes.
	 */
	private static void writePacket(DataOutputStream out, int type, long timecode, AMFPacket packet) throws java.io.IOException
	{
		byte[] data = packet.getData();
		int size = data == null ? 0 : Math.min(packet.getSize(), data.length);
		out.writeByte(type);
		out.writeLong(timecode);
		out.writeInt(size);
		if (size > 0)
			out.write(data, 0, size);
	}
}
