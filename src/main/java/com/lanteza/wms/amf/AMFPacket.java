package com.lanteza.wms.amf;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

// One RTMP message (media or data): type, stream id (src), timecodes and the payload.
public class AMFPacket implements Cloneable
{
	protected int type = 0;
	protected int src = 0;
	protected int size = 0;
	protected long timecode = 0;
	protected long absTimecode = 0;
	protected long seq = 0;
	protected byte[] data = null;
	/**
	 * bytes written so far; the packet is complete once this reaches size
	 */
	protected int filled = 0;
	protected Map<String, IAMFPacketExtraData> extraData = null;

	public AMFPacket()
	{
	}

	public AMFPacket(int type, int src, int size)
	{
		this.type = type;
		this.src = src;
		this.size = size;
		this.data = new byte[size];
	}

	// with copyData the copy has its own bytes
	public AMFPacket clone(boolean copyData)
	{
		// clone() shares the data array, so only copyData gives the copy bytes of its own
		AMFPacket p = clone();
		if (copyData && data != null)
			p.data = data.clone();
		return p;
	}

	/**
	 * data is shared with the copy, while the extra data map is new and each of its values is
	 * cloned
	 */
	public AMFPacket clone()
	{
		AMFPacket p = new AMFPacket();
		p.type = type;
		p.src = src;
		p.size = size;
		p.timecode = timecode;
		p.absTimecode = absTimecode;
		p.seq = seq;
		p.data = data;
		p.filled = filled;
		p.extraData = extraDataClone(extraData);
		return p;
	}

	public int getSize() { return size; }
	public void setSize(int size) { this.size = size; }
	public int getType() { return type; }
	public void setType(int type) { this.type = type; }
	public int getSrc() { return src; }
	public void setSrc(int src) { this.src = src; }
	public long getTimecode() { return timecode; }
	public void setTimecode(long timecode) { this.timecode = timecode; }
	public long getAbsTimecode() { return absTimecode; }
	public void setAbsTimecode(long absTimecode) { this.absTimecode = absTimecode; }
	public long getSeq() { return seq; }
	public void setSeq(long seq) { this.seq = seq; }

	public void setTimecodes(long timecode, long absTimecode)
	{
		this.timecode = timecode;
		this.absTimecode = absTimecode;
	}

	public boolean isAudio()
	{
		return type == 8;
	}

	public boolean isVideo()
	{
		return type == 9;
	}

	// bytes still to come
	public int getMissing()
	{
		return size - filled;
	}

	public boolean isComplete()
	{
		return filled >= size;
	}

	// appends up to the missing bytes; returns how many were taken
	public int addData(byte[] indata, int offset, int len)
	{
		// grows data to size when it is missing or too short, keeping the bytes filled so far
		if (data == null || data.length < size)
		{
			byte[] nd = new byte[size];
			if (data != null)
				System.arraycopy(data, 0, nd, 0, Math.min(filled, data.length));
			data = nd;
		}
		// never writes past size: with size 10 and filled 8, a 5 byte input takes 2 and returns 2
		int n = Math.min(len, size - filled);
		if (n <= 0)
			return 0;
		System.arraycopy(indata, offset, data, filled, n);
		filled += n;
		return n;
	}

	// copies len bytes from indata[offset] to the packet at position pos
	public int addDataEx(byte[] indata, int offset, int pos, int len)
	{
		// grows the array to cover pos + len; unlike addData this can push size above its old
		// value
		if (data == null || data.length < pos + len)
		{
			byte[] nd = new byte[Math.max(size, pos + len)];
			if (data != null)
				System.arraycopy(data, 0, nd, 0, Math.min(data.length, nd.length));
			data = nd;
		}
		System.arraycopy(indata, offset, data, pos, len);
		// filled is the highest end written, so any gap before pos counts as filled
		if (pos + len > filled)
			filled = pos + len;
		if (filled > size)
			size = filled;
		return len;
	}

	public byte[] getData()
	{
		return data;
	}

	public ByteBuffer getDataBuffer()
	{
		return data == null ? null : ByteBuffer.wrap(data, 0, size);
	}

	public void setDataBuffer(ByteBuffer bb)
	{
		byte[] b = new byte[bb.remaining()];
		// duplicate() reads without moving the caller's buffer position
		bb.duplicate().get(b);
		setDataBuffer(b);
	}

	public void setDataBuffer(byte[] bytes)
	{
		// takes the array as given; size and filled become its length, or 0 for null
		this.data = bytes;
		this.size = bytes == null ? 0 : bytes.length;
		this.filled = size;
	}

	public int getFirstByte()
	{
		// the byte as an unsigned value from 0 to 255, or 0 when there is no such byte
		return data != null && size > 0 ? data[0] & 0xff : 0;
	}

	public int getSecondByte()
	{
		return data != null && size > 1 ? data[1] & 0xff : 0;
	}

	// keeps the first len bytes
	public void truncatePacket(int len)
	{
		// a len at or above size does nothing; data keeps its full length either way
		if (len < size)
		{
			size = len;
			if (filled > len)
				filled = len;
		}
	}

	public boolean isExtraData()
	{
		return extraData != null && !extraData.isEmpty();
	}

	public Map<String, IAMFPacketExtraData> getExtraData()
	{
		return extraData;
	}

	public void putExtraData(String key, IAMFPacketExtraData value)
	{
		if (extraData == null)
			extraData = new HashMap<String, IAMFPacketExtraData>();
		extraData.put(key, value);
	}

	public IAMFPacketExtraData getExtraData(String key)
	{
		return extraData == null ? null : extraData.get(key);
	}

	public void putAllExtraData(Map<String, IAMFPacketExtraData> map)
	{
		if (map == null)
			return;
		if (extraData == null)
			extraData = new HashMap<String, IAMFPacketExtraData>();
		extraData.putAll(map);
	}

	public Map extraDataClone()
	{
		return extraDataClone(extraData);
	}

	public static Map<String, IAMFPacketExtraData> extraDataClone(Map<String, IAMFPacketExtraData> map)
	{
		if (map == null)
			return null;
		Map<String, IAMFPacketExtraData> ret = new HashMap<String, IAMFPacketExtraData>();
		for (Map.Entry<String, IAMFPacketExtraData> e : map.entrySet())
			ret.put(e.getKey(), e.getValue() == null ? null : e.getValue().clone());
		return ret;
	}

	// type(1) src(4) size(4) timecode(8) absTimecode(8) seq(8) data
	public byte[] serializePacket()
	{
		try
		{
			// the header is 33 bytes: 1 + 4 + 4 + 8 + 8 + 8
			ByteArrayOutputStream baos = new ByteArrayOutputStream(size + 33);
			DataOutputStream dos = new DataOutputStream(baos);
			dos.writeByte(type);
			dos.writeInt(src);
			dos.writeInt(size);
			dos.writeLong(timecode);
			dos.writeLong(absTimecode);
			dos.writeLong(seq);
			// data must hold at least size bytes here, or write throws and the method returns null
			if (size > 0)
				dos.write(data, 0, size);
			dos.flush();
			return baos.toByteArray();
		}
		catch (Exception e)
		{
			// any write failure gives null rather than an exception
			return null;
		}
	}

	public static AMFPacket deserializePacket(byte[] buffer)
	{
		// reads the layout serializePacket writes, big-endian on both sides; a short buffer throws
		// BufferUnderflowException
		ByteBuffer bb = ByteBuffer.wrap(buffer);
		AMFPacket p = new AMFPacket();
		p.type = bb.get() & 0xff;
		p.src = bb.getInt();
		int len = bb.getInt();
		p.timecode = bb.getLong();
		p.absTimecode = bb.getLong();
		p.seq = bb.getLong();
		// a negative length read from the buffer throws NegativeArraySizeException
		byte[] d = new byte[len];
		bb.get(d);
		p.setDataBuffer(d);
		return p;
	}

	public String toString()
	{
		return "AMFPacket[type:" + type + " src:" + src + " size:" + size + " timecode:" + timecode + " absTimecode:" + absTimecode + " seq:" + seq + "]";
	}
}
