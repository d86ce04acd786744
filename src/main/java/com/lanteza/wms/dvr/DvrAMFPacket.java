/*
 * Adds a UTC time to an existing AMFPacket. Each overridden getter, setter and data method
 * forwards to the wrapped packet rather than to this object's inherited state. Only utcTime is
 * held here; it has its own accessor pair and is included in toString.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;

import java.nio.ByteBuffer;

/**
 * Wrapper for an AMFPacket instance that adds a UTC time.
 *
 */
public class DvrAMFPacket extends AMFPacket
{
	/**
	 * The wrapped packet, which holds all sizes, types, data, sequence and timecodes. Writes made
	 * through this wrapper change that packet object itself.
	 */
	private AMFPacket packet;
	/**
	 * Kept separately from the packet's timecodes; nothing in this class derives it from them.
	 */
	private long utcTime;

	public DvrAMFPacket(AMFPacket sourcePacket, long utcTime)
	{
		this.packet = sourcePacket;
		this.utcTime = utcTime;
	}

	@Override
	public AMFPacket clone()
	{
		// Clones the wrapped packet and copies the UTC time, so the copy is again a DvrAMFPacket
		// and not a bare AMFPacket.
		return new DvrAMFPacket(this.packet.clone(), this.utcTime);
	}

	public long getUtcTime()
	{
		return utcTime;
	}

	public void setUtcTime(long utcTime)
	{
		this.utcTime = utcTime;
	}
	
	public AMFPacket getPacket()
	{
		return packet;
	}

	@Override
	public int getSize()
	{
		return packet.getSize();
	}

	@Override
	public void setSize(int size)
	{
		// Like every setter here, this changes the wrapped packet, which anyone else holding that
		// packet also sees.
		packet.setSize(size);
	}

	@Override
	public void truncatePacket(int bytesTruncated)
	{
		packet.truncatePacket(bytesTruncated);
	}

	@Override
	public int getMissing()
	{
		return packet.getMissing();
	}

	@Override
	public void setDataBuffer(ByteBuffer clientBuffer)
	{
		packet.setDataBuffer(clientBuffer);
	}

	@Override
	public void setDataBuffer(byte[] bytes)
	{
		packet.setDataBuffer(bytes);
	}

	@Override
	public int addData(byte[] indata, int offset, int len)
	{
		return packet.addData(indata, offset, len);
	}

	@Override
	public int getType()
	{
		return packet.getType();
	}

	@Override
	public void setType(int type)
	{
		packet.setType(type);
	}

	@Override
	public int getSrc()
	{
		return packet.getSrc();
	}

	@Override
	public void setSrc(int psrc)
	{
		packet.setSrc(psrc);
	}

	@Override
	public long getTimecode()
	{
		return packet.getTimecode();
	}

	@Override
	public void setTimecodes(long ptimecode, long absTimecode)
	{
		packet.setTimecodes(ptimecode, absTimecode);
	}

	@Override
	public void setTimecode(long ptimecode)
	{
		packet.setTimecode(ptimecode);
	}

	@Override
	public long getAbsTimecode()
	{
		return packet.getAbsTimecode();
	}

	@Override
	public void setAbsTimecode(long ptimecode)
	{
		packet.setAbsTimecode(ptimecode);
	}

	@Override
	public long getSeq()
	{
		return packet.getSeq();
	}

	@Override
	public void setSeq(long pseq)
	{
		packet.setSeq(pseq);
	}

	@Override
	public boolean isAudio()
	{
		return packet.isAudio();
	}

	@Override
	public boolean isVideo()
	{
		return packet.isVideo();
	}

	@Override
	public ByteBuffer getDataBuffer()
	{
		return packet.getDataBuffer();
	}

	@Override
	public byte[] getData()
	{
		return packet.getData();
	}

	@Override
	public int getFirstByte()
	{
		return packet.getFirstByte();
	}

	@Override
	public int getSecondByte()
	{
		return packet.getSecondByte();
	}

	@Override
	public int addDataEx(byte[] data, int offset, int limit, int incomingSrc)
	{
		return packet.addDataEx(data, offset, limit, incomingSrc);
	}

	@Override
	public String toString()
	{
		// Fills a constant format string with size, type, source, sequence, absolute timecode,
		// timecode and UTC time. All values except utcTime are read from the wrapped packet.
		return String.format(JSON.replace("", 3 * 53), //
				packet.getSize(), //
				packet.getType(), //
				packet.getSrc(), //
				packet.getSeq(), //
				packet.getAbsTimecode(), //
				packet.getTimecode(), //
				utcTime);
	}
}
