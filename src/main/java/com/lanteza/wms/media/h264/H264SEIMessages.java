package com.lanteza.wms.media.h264;

import com.lanteza.util.IPacketFragment;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.amf.AMFPacket;

import java.util.ArrayList;
import java.util.List;

/**
 * The SEI messages of a video frame: read from the frame's SEI NAL units and, once modified,
 * written back into the frame as one SEI NAL unit (RBSP escaped).
 */
public class H264SEIMessages
{
	private List<H264SEIMessage> messages = new ArrayList<H264SEIMessage>();
	/**
	 * Set by add and remove; cleared only by setModified or by writing into a packet.
	 */
	private boolean modified = false;

	public void addMessage(H264SEIMessage message)
	{
		modified = true;
		messages.add(message);
	}

	public H264SEIMessage getMessage(int index)
	{
		return messages.get(index);
	}

	public H264SEIMessage removeMessage(int index)
	{
		modified = true;
		return messages.remove(index);
	}

	public int getMessageCount()
	{
		return messages.size();
	}

	public boolean isEmpty()
	{
		return messages.isEmpty();
	}

	public boolean isModified()
	{
		return modified;
	}

	public void setModified(boolean modified)
	{
		this.modified = modified;
	}

	/** Adds the messages of one SEI NAL unit (with its one byte NAL header). */
	public static void extractSEIMessagesFromSEIUnit(H264SEIMessages messages, int seiUnitID, byte[] buf, int offset, int len)
	{
		if (len < 2)
			return;
		// The header byte is skipped and the payload unescaped, so messages point into this new
		// array, not into buf.
		byte[] rbsp = H264Utils.nalUnescape(buf, offset + 1, len - 1);
		int pos = 0;
		while (pos < rbsp.length)
		{
			// A lone final 0x80 is the RBSP stop bit, not a message.
			if (rbsp.length - pos <= 1 && (rbsp[pos] & 0xff) == 0x80)
				break; // rbsp trailing bits
			int type = 0;
			// Type and size are runs of 0xff, each adding 255, plus a final byte, e.g. ff 05 is
			// 260.
			while (pos < rbsp.length && (rbsp[pos] & 0xff) == 0xff)
			{
				type += 255;
				pos++;
			}
			if (pos >= rbsp.length)
				break;
			type += rbsp[pos++] & 0xff;
			int size = 0;
			while (pos < rbsp.length && (rbsp[pos] & 0xff) == 0xff)
			{
				size += 255;
				pos++;
			}
			if (pos >= rbsp.length)
				break;
			size += rbsp[pos++] & 0xff;
			// A truncated payload ends the walk; the messages read before it are kept.
			if (pos + size > rbsp.length)
				break;
			H264SEIMessage message = new H264SEIMessage(type, rbsp, pos, size);
			message.setSEIUnitID(seiUnitID);
			// Added to the list directly so reading doesn't mark the set modified.
			messages.messages.add(message);
			pos += size;
		}
	}

	/** The SEI messages of a length prefixed frame, null if the frame can't be walked. */
	public static H264SEIMessages extractSEIMessages(byte[] buf, int offset, int len, int nalUnitLen)
	{
		H264SEIMessages messages = new H264SEIMessages();
		int pos = 0;
		int seiUnitID = 0;
		while (pos + nalUnitLen < len)
		{
			int nalLen = nalLength(buf, offset + pos, nalUnitLen);
			pos += nalUnitLen;
			// Returns null on a zero length or a unit running past the frame.
			if (nalLen <= 0 || pos + nalLen > len)
				return null;
			if ((buf[offset + pos] & 0x1f) == H264Utils.NAL_TYPE_SEI)
				extractSEIMessagesFromSEIUnit(messages, seiUnitID++, buf, offset + pos, nalLen);
			pos += nalLen;
		}
		return messages;
	}

	/** The SEI messages of an FLV video packet (5 byte AVC header before the NAL units). */
	public static H264SEIMessages extractSEIMessages(AMFPacket packet, int nalUnitLen)
	{
		// The FLV AVC header is 5 bytes: frame type/codec, packet type, 3 byte composition time.
		if (packet.getSize() <= 5)
			return null;
		return extractSEIMessages(packet.getData(), 5, packet.getSize() - 5, nalUnitLen);
	}

	/** The frame with its SEI NAL units replaced by one holding these messages (after an AUD if there is one). */
	public PacketFragmentList injectSEIMessages(byte[] buf, int offset, int len, int nalUnitLen)
	{
		PacketFragmentList list = new PacketFragmentList();
		// With no messages nothing is injected, so the frame's SEI units are simply dropped.
		byte[] seiNAL = messages.isEmpty() ? null : toNALUnit();
		int pos = 0;
		boolean injected = (seiNAL == null);
		while (pos + nalUnitLen < len)
		{
			int nalLen = nalLength(buf, offset + pos, nalUnitLen);
			// Walking stops at the first bad length, and nothing after it is copied.
			if (nalLen <= 0 || pos + nalUnitLen + nalLen > len)
				break;
			int nalType = buf[offset + pos + nalUnitLen] & 0x1f;
			// The new SEI goes before the first unit that isn't an AUD, so an AUD stays first.
			if (!injected && nalType != H264Utils.NAL_TYPE_AUD)
			{
				list.addPacketFragment(new PacketFragment(nalPrefix(seiNAL.length, nalUnitLen), 0, nalUnitLen));
				list.addPacketFragment(new PacketFragment(seiNAL, 0, seiNAL.length));
				injected = true;
			}
			if (nalType != H264Utils.NAL_TYPE_SEI)
				list.addPacketFragment(new PacketFragment(buf, offset + pos, nalUnitLen + nalLen));
			pos += nalUnitLen + nalLen;
		}
		// When no unit was walked, or all were AUDs, the SEI is appended at the end.
		if (!injected)
		{
			list.addPacketFragment(new PacketFragment(nalPrefix(seiNAL.length, nalUnitLen), 0, nalUnitLen));
			list.addPacketFragment(new PacketFragment(seiNAL, 0, seiNAL.length));
		}
		return list;
	}

	/** Rewrites the packet's NAL units with these messages as its SEI. */
	public void injectSEIMessages(AMFPacket packet, int nalUnitLen)
	{
		byte[] data = packet.getData();
		int size = packet.getSize();
		if (size < 5)
			return;
		PacketFragmentList list = injectSEIMessages(data, 5, size - 5, nalUnitLen);
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream(size + 64);
		out.write(data, 0, 5);
		for (IPacketFragment fragment : list.getFragments())
			out.write(fragment.getBuffer(), fragment.getOffset(), fragment.getLen());
		packet.setDataBuffer(out.toByteArray());
		// The packet now holds these messages, so the modified flag is cleared.
		modified = false;
	}

	private static int nalLength(byte[] buf, int offset, int nalUnitLen)
	{
		int nalLen = 0;
		for (int i = 0; i < nalUnitLen; i++)
			nalLen = (nalLen << 8) | (buf[offset + i] & 0xff);
		return nalLen;
	}

	private static byte[] nalPrefix(int nalLen, int nalUnitLen)
	{
		byte[] prefix = new byte[nalUnitLen];
		for (int i = nalUnitLen - 1; i >= 0; i--)
		{
			// Big endian: 300 with 4 bytes gives 00 00 01 2c.
			prefix[i] = (byte)nalLen;
			nalLen >>= 8;
		}
		return prefix;
	}

	/** One SEI NAL unit (header byte 0x06, escaped) holding all messages. */
	public byte[] toNALUnit()
	{
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		for (H264SEIMessage message : messages)
		{
			int type = message.getPayloadType();
			// The same 255 run coding as on reading: 300 is written ff 2d.
			while (type >= 255)
			{
				out.write(0xff);
				type -= 255;
			}
			out.write(type);
			int size = message.getPayloadLen();
			while (size >= 255)
			{
				out.write(0xff);
				size -= 255;
			}
			out.write(size);
			out.write(message.getPayloadBuffer(), message.getPayloadOffset(), message.getPayloadLen());
		}
		// RBSP stop bit, which the reader skips as trailing bits.
		out.write(0x80);
		byte[] rbsp = out.toByteArray();
		byte[] escaped = H264Utils.nalEscape(rbsp, 0, rbsp.length);
		byte[] nal = new byte[escaped.length + 1];
		// Header 0x06: nal_ref_idc 0, type SEI.
		nal[0] = (byte)H264Utils.NAL_TYPE_SEI;
		System.arraycopy(escaped, 0, nal, 1, escaped.length);
		return nal;
	}
}
