package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.util.IPacketFragment;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;

/**
 * One item of the live smooth streaming repeater (origin to edge): fragment start, media packet,
 * fragment header, fragment end, reset, PlayReady key info or a message.
 */
public class SmoothStreamingRepeaterHolder
{
	/**
	 * Written as one signed byte, so codes must stay at or below 127 to read back unchanged.
	 */
	public static final int REPEATER_START = 1;
	public static final int REPEATER_PACKET = 2;
	public static final int REPEATER_HEADER = 3;
	public static final int REPEATER_END = 4;
	public static final int REPEATER_RESET = 5;
	public static final int REPEATER_PLAYREADYKEYINFO = 6;
	public static final int REPEATER_MSG = 100;

	/**
	 * Written first; deserialize reads it and does not check it.
	 */
	private static final int VERSION = 1;

	private int type = 0;
	private int repeaterType = 0;
	private long sequence = 0;
	private long fragmentId = 0;
	private long startTime = 0;
	private long endTime = 0;
	private SmoothStreamingMediaPacket mediaPacket = null;
	private SmoothStreamingFragmentHeader fragmentHeader = null;
	private SmoothStreamingMediaInfoAudio mediaInfoAudio = null;
	private SmoothStreamingMediaInfoVideo mediaInfoVideo = null;
	private PlayReadyKeyInfo playReadyKeyInfo = null;
	private String repeaterMessage = null;

	public SmoothStreamingRepeaterHolder()
	{
	}

	public static SmoothStreamingRepeaterHolder createRepeaterMessage(String message)
	{
		SmoothStreamingRepeaterHolder repeaterHolder = new SmoothStreamingRepeaterHolder();
		repeaterHolder.setRepeaterType(REPEATER_MSG);
		repeaterHolder.setRepeaterMessage(message);
		return repeaterHolder;
	}

	/**
	 * Null and empty arrays both become length 0, and readBytes turns that back into null.
	 */
	private static void writeBytes(DataOutputStream dos, byte[] bytes) throws Exception
	{
		if (bytes == null)
			dos.writeInt(0);
		else
		{
			dos.writeInt(bytes.length);
			dos.write(bytes);
		}
	}

	private static byte[] readBytes(DataInputStream dis) throws Exception
	{
		int len = dis.readInt();
		// A zero or negative length reads back as null and consumes nothing more.
		if (len <= 0)
			return null;
		byte[] bytes = new byte[len];
		dis.readFully(bytes);
		return bytes;
	}

	public SmoothStreamingRepeaterHolderSerialized serialize()
	{
		SmoothStreamingRepeaterHolderSerialized out = new SmoothStreamingRepeaterHolderSerialized();
		// 100ns units to milliseconds. Example: a startTime of 20,000,000 gives 2000.
		out.timecode = startTime / 10000L;
		// Only 8 and 9 pass through; any other type is sent as 9. The real type still travels in
		// the header byte.
		out.type = (type == 8 || type == 9) ? type : 9;

		try
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			// Common prefix is 3 bytes plus 4 longs (35 bytes), followed by the type's own part.
			// The write order must match deserialize exactly.
			dos.writeByte(VERSION);
			dos.writeByte(repeaterType);
			// Only the low 8 bits survive; values above 127 read back negative.
			dos.writeByte(type);
			dos.writeLong(sequence);
			dos.writeLong(fragmentId);
			dos.writeLong(startTime);
			dos.writeLong(endTime);

			switch(repeaterType)
			{
				case REPEATER_PACKET:
					// PACKET needs mediaPacket set. A null one throws, the error is logged, and
					// the header fields stay unset.
					dos.writeInt(mediaPacket.getType());
					dos.writeLong(mediaPacket.getTimecode());
					dos.writeLong(mediaPacket.getCTTS());
					dos.writeInt(mediaPacket.getFrameType());
					// Every fragment is flattened into one block; deserialize rebuilds it as a
					// single PacketFragment.
					writeBytes(dos, fragmentListToBytes(mediaPacket.getFragmentList()));
					break;
				case REPEATER_HEADER:
					PacketFragment headerData = fragmentHeader == null ? null : fragmentHeader.getHeaderData();
					if (headerData == null)
						writeBytes(dos, null);
					else
					{
						// Copies only the header's offset/length window, not the whole buffer.
						byte[] headerBytes = new byte[headerData.getLen()];
						System.arraycopy(headerData.getBuffer(), headerData.getOffset(), headerBytes, 0, headerBytes.length);
						writeBytes(dos, headerBytes);
					}
					writeBytes(dos, mediaInfoAudio == null ? null : mediaInfoAudio.serialize());
					writeBytes(dos, mediaInfoVideo == null ? null : mediaInfoVideo.serialize());
					break;
				case REPEATER_PLAYREADYKEYINFO:
					writeBytes(dos, playReadyKeyInfo == null ? null : playReadyKeyInfo.serialize());
					break;
				case REPEATER_MSG:
					// A null message is sent as "" and comes back as "". writeUTF rejects text
					// longer than 65535 encoded bytes.
					dos.writeUTF(repeaterMessage == null ? "" : repeaterMessage);
					break;
				// START, END and RESET carry only the common prefix.
				default:
					break;
			}
			dos.flush();

			// Everything goes in the header block; the data block is always empty.
			out.header = baos.toByteArray();
			out.hoffset = 0;
			out.hlen = out.header.length;
			out.data = new byte[0];
			out.doffset = 0;
			out.dlen = 0;
		}
		catch(Exception e)
		{
			// On failure, timecode and type are still set on the returned object, but the header
			// fields are not.
			WMSLoggerFactory.getLogger(SmoothStreamingRepeaterHolder.class).error("SmoothStreamingRepeaterHolder.serialize: ", e);
		}
		return out;
	}

	private static byte[] fragmentListToBytes(PacketFragmentList fragmentList)
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// Concatenates each fragment's window in list order.
		for(IPacketFragment fragment : fragmentList.getFragments())
			baos.write(fragment.getBuffer(), fragment.getOffset(), fragment.getLen());
		return baos.toByteArray();
	}

	public static SmoothStreamingRepeaterHolder deserialize(byte[] buffer, int offset, int len)
	{
		SmoothStreamingRepeaterHolder holder = null;
		try
		{
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(buffer, offset, len));
			dis.readByte(); // version
			holder = new SmoothStreamingRepeaterHolder();
			// Signed byte read, matching the single byte written.
			holder.repeaterType = dis.readByte();
			holder.type = dis.readByte();
			holder.sequence = dis.readLong();
			holder.fragmentId = dis.readLong();
			holder.startTime = dis.readLong();
			holder.endTime = dis.readLong();

			switch(holder.repeaterType)
			{
				case REPEATER_PACKET:
					SmoothStreamingMediaPacket packet = new SmoothStreamingMediaPacket();
					packet.setType(dis.readInt());
					packet.setTimecode(dis.readLong());
					packet.setCTTS(dis.readLong());
					packet.setFrameType(dis.readInt());
					byte[] data = readBytes(dis);
					// An empty payload gives a packet with an empty fragment list.
					if (data != null)
						packet.getFragmentList().addPacketFragment(new PacketFragment(data, 0, data.length));
					holder.mediaPacket = packet;
					break;
				case REPEATER_HEADER:
					byte[] headerBytes = readBytes(dis);
					// A HEADER item always gets a fragment header, even when its data is null.
					holder.fragmentHeader = new SmoothStreamingFragmentHeader();
					if (headerBytes != null)
						holder.fragmentHeader.setHeaderData(new PacketFragment(headerBytes, 0, headerBytes.length));
					byte[] audioBytes = readBytes(dis);
					if (audioBytes != null)
						holder.mediaInfoAudio = SmoothStreamingMediaInfoAudio.deserialize(audioBytes, 0, audioBytes.length);
					byte[] videoBytes = readBytes(dis);
					if (videoBytes != null)
						holder.mediaInfoVideo = SmoothStreamingMediaInfoVideo.deserialize(videoBytes, 0, videoBytes.length);
					break;
				case REPEATER_PLAYREADYKEYINFO:
					byte[] keyBytes = readBytes(dis);
					if (keyBytes != null)
						holder.playReadyKeyInfo = PlayReadyKeyInfo.deserialize(ByteBuffer.wrap(keyBytes));
					break;
				case REPEATER_MSG:
					holder.repeaterMessage = dis.readUTF();
					break;
				default:
					break;
			}
		}
		catch(Exception e)
		{
			// Any read failure, including a truncated buffer, returns null.
			WMSLoggerFactory.getLogger(SmoothStreamingRepeaterHolder.class).error("SmoothStreamingRepeaterHolder.deserialize: ", e);
			holder = null;
		}
		return holder;
	}

	public long getTimecode()
	{
		// Returns startTime in 100ns units; the serialized timecode is in milliseconds.
		return startTime;
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public int getRepeaterType()
	{
		return repeaterType;
	}

	public void setRepeaterType(int repeaterType)
	{
		this.repeaterType = repeaterType;
	}

	public long getSequence()
	{
		return sequence;
	}

	public void setSequence(long sequence)
	{
		this.sequence = sequence;
	}

	public long getFragmentId()
	{
		return fragmentId;
	}

	public void setFragmentId(long fragmentId)
	{
		this.fragmentId = fragmentId;
	}

	public long getStartTime()
	{
		return startTime;
	}

	public void setStartTime(long startTime)
	{
		this.startTime = startTime;
	}

	public long getEndTime()
	{
		return endTime;
	}

	public void setEndTime(long endTime)
	{
		this.endTime = endTime;
	}

	public SmoothStreamingMediaPacket getMediaPacket()
	{
		return mediaPacket;
	}

	public void setMediaPacket(SmoothStreamingMediaPacket mediaPacket)
	{
		this.mediaPacket = mediaPacket;
	}

	public SmoothStreamingFragmentHeader getFragmentHeader()
	{
		return fragmentHeader;
	}

	public void setFragmentHeader(SmoothStreamingFragmentHeader fragmentHeader)
	{
		this.fragmentHeader = fragmentHeader;
	}

	public SmoothStreamingMediaInfoAudio getMediaInfoAudio()
	{
		return mediaInfoAudio;
	}

	public void setMediaInfoAudio(SmoothStreamingMediaInfoAudio mediaInfoAudio)
	{
		this.mediaInfoAudio = mediaInfoAudio;
	}

	public SmoothStreamingMediaInfoVideo getMediaInfoVideo()
	{
		return mediaInfoVideo;
	}

	public void setMediaInfoVideo(SmoothStreamingMediaInfoVideo mediaInfoVideo)
	{
		this.mediaInfoVideo = mediaInfoVideo;
	}

	public PlayReadyKeyInfo getPlayReadyKeyInfo()
	{
		return playReadyKeyInfo;
	}

	public void setPlayReadyKeyInfo(PlayReadyKeyInfo playReadyKeyInfo)
	{
		this.playReadyKeyInfo = playReadyKeyInfo;
	}

	public String getRepeaterMessage()
	{
		return repeaterMessage;
	}

	public void setRepeaterMessage(String repeaterMessage)
	{
		this.repeaterMessage = repeaterMessage;
	}
}
