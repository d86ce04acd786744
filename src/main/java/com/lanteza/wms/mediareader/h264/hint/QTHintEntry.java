/*
 * Represents one RTP packet to be built from a hint sample: its header bytes, sequence number,
 * flags and a list of data entries whose bytes form the payload. getPacketSize gives the total
 * bytes to reserve, which is 12 for the header plus each data entry's share. fillPacket writes the
 * header and then each entry in order into the same buffer. dataEntries grows but never shrinks,
 * so only the first dataCount entries are current.
 */
package com.lanteza.wms.mediareader.h264.hint;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.mediareader.h264.atom.QTMediaCursor;

import java.io.RandomAccessFile;

public class QTHintEntry
{

	/**
	 * These are the values of QTHintDataEntry.dataSource that decide how a data entry is read and
	 * sent.
	 */
	public static final byte DATAMODE_NOOP = 0;
	public static final byte DATAMODE_IMMEDIATE = 1;
	public static final byte DATAMODE_SAMPLE = 2;
	public static final byte DATAMODE_SAMPLEDESCRIPTION = 3;

	public QTHintDataEntry[] dataEntries = null;
	public int dataCount = 0;
	
	/**
	 * Set by QTHintEntries from the buffer; fillPacket takes its timestamp from the ts argument
	 * instead.
	 */
	public int relativeTransmissionTime = 0;	
	public int timecodeOffset = 0;
	
	public byte[] headerInfo = new byte[2]; // first two RTP header bytes
	public int seqNum = 0;
	public byte[] flags = new byte[2];
	
	public boolean hasTLV = false;
	public boolean isBFrame = false;
	public boolean isRFrame = false;

	
	/**
	 * Grows dataEntries to dataCount, reusing existing objects; a smaller count keeps the array as
	 * it is.
	 */
	private final void resizeDataEntries()
	{
		if (dataCount > dataEntries.length)
		{
			QTHintDataEntry[] _dataEntries = new QTHintDataEntry[dataCount];
			for(int i=0;i<_dataEntries.length;i++)
			{
				if (i < dataEntries.length)
					_dataEntries[i] = dataEntries[i];
				else
					_dataEntries[i] = new QTHintDataEntry();
			}

			dataEntries = _dataEntries;

		}
	}

	public QTHintEntry()
	{
		dataEntries = new QTHintDataEntry[8];
		for(int i=0;i<dataEntries.length;i++)
			dataEntries[i] = new QTHintDataEntry();
	}

	public void setDataCount(int dataCount)
	{
		this.dataCount = dataCount;
		resizeDataEntries();
	}

	public int getPacketSize()
	{
		// The 12 bytes are the header that fillPacket writes: 2 for header, 2 for sequence, 4 for
		// timestamp and 4 for SSRC. For example, one 6-byte immediate entry plus a 1000-byte
		// sample entry gives 1018.
		int size = 12;
		
		for(int i=0;i<dataCount;i++)
		{
			size += dataEntries[i].getPacketSize();
		}
		
		return size;
	}
	
	/**
	 * Returns the first positive sample offset among the data entries, or 0 if none has one.
	 */
	public int getPacketOffset()
	{
		int size = 0;
		
		for(int i=0;i<dataCount;i++)
		{
			int ps = dataEntries[i].getPacketOffset();
			if (ps > 0)
			{
				size = ps;
				break;
			}
		}
		
		return size;
	}
	
	/**
	 * packet must have room for getPacketSize bytes from offset. Header fields are written
	 * big-endian, and each entry's returned size moves the write position forward.
	 */
	public void fillPacket(byte[] packet, byte[] data, int offset, long ts, int ssrc, RandomAccessFile fin, QTMediaCursor mediaCursor)
	{
		System.arraycopy(headerInfo, 0, packet, offset, headerInfo.length);
		offset += headerInfo.length;

		packet[offset + 0] = (byte)((seqNum >> 8) & 0xff);
		packet[offset + 1] = (byte)(seqNum & 0xff);
		offset += 2;

		// Only the low 32 bits of ts are written.
		packet[offset + 0] = (byte)((ts >> 24) & 0xff);
		packet[offset + 1] = (byte)((ts >> 16) & 0xff);
		packet[offset + 2] = (byte)((ts >> 8) & 0xff);
		packet[offset + 3] = (byte)(ts & 0xff);
		offset += 4;

		packet[offset + 0] = (byte)((ssrc >> 24) & 0xff);
		packet[offset + 1] = (byte)((ssrc >> 16) & 0xff);
		packet[offset + 2] = (byte)((ssrc >> 8) & 0xff);
		packet[offset + 3] = (byte)(ssrc & 0xff);
		offset += 4;
		
		for(int i=0;i<dataCount;i++)
		{
			try
			{
				offset += dataEntries[i].fillPacket(packet, data, offset, fin, mediaCursor);
			}
			catch (Exception e)
			{
				System.out.println(JSON.replace("", 1501 / 237)+e.toString());
			}
			
		}
	}
	
	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();

		sb.append(Base64.subSequence(734 / 211, "")+relativeTransmissionTime+"\n");
		sb.append(JSON.replace("", 27 + 107)+DebugUtils.formatBytesShort(headerInfo)+"\n");
		
		sb.append(JSON.replace("", 53 * 45)+seqNum+"\n");
		sb.append(Base64.subSequence(1578 / 234, "")+DebugUtils.formatBytesShort(flags)+"\n");
		sb.append(Base64.subSequence(-23 - 46, "")+hasTLV+"\n");
		sb.append(Base64.subSequence(-45 - -49, "")+isBFrame+"\n");
		sb.append(JSON.replace("", 11 - 1)+isRFrame+"\n");
		sb.append(Base64.subSequence(478 / 114, "")+timecodeOffset+"\n");

		sb.append(Base64.subSequence(388 / 67, "")+dataCount+"\n");
		for(int i=0;i<dataCount;i++)
		{
			sb.append(JSON.replace("", 115 + 115)+i+"\n");
			sb.append(dataEntries[i].toString());
		}

		return sb.toString();
	}
	
}
