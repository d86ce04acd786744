/*
 * Holds one data entry of a hint packet and copies its bytes into an outgoing packet. dataSource
 * decides which fields apply: immediate entries carry up to 14 inline bytes in data, counted by
 * dataSize, and sample entries point at length bytes starting offset bytes into a media sample.
 * The remaining fields are only read back by toString. QTHintEntries fills the fields while
 * parsing, and QTHintEntry sums getPacketSize over its entries and calls fillPacket for each one
 * in order, advancing its write position by the returned size.
 */
package com.lanteza.wms.mediareader.h264.hint;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.mediareader.h264.atom.QTMediaCursor;

import java.io.RandomAccessFile;

public class QTHintDataEntry
{
	public byte dataSource = 0;

	public int dataSize = 0;	// for immediate data
	/**
	 * The array is fixed at 14 bytes because the parser always copies 14 inline bytes; dataSize
	 * says how many of them are sent.
	 */
	public byte[] data = new byte[14];	// for immediate data 

	public byte trackRefIndex = 0;
	public int length = 0;

	public int sampleNumber = 0;	// for sample data
	public int offset = 0;

	public int bytesPerCompressionBlock = 0;
	public int samplesPerCompressionBlock = 0;

	public int sampleDescriptionIndex = 0;
	public int reserved = 0;

	
	
	public QTHintDataEntry()
	{
	}

	/**
	 * Gives the bytes this entry adds to the packet: 0 for a no-op, dataSize for immediate data,
	 * and length for either sample form. Any other source value also gives 0.
	 */
	public int getPacketSize()
	{
		int packetSize = 0;

		switch(dataSource)
		{
			case QTHintEntry.DATAMODE_NOOP:
				packetSize = 0;
				break;
			case QTHintEntry.DATAMODE_IMMEDIATE:
				packetSize = dataSize;
				break;
			case QTHintEntry.DATAMODE_SAMPLE:
				packetSize = length;
				break;
			case QTHintEntry.DATAMODE_SAMPLEDESCRIPTION:
				packetSize = length;;
				break;
		}

		return packetSize;
	}

	/**
	 * Unlike getPacketSize, immediate data counts as 0 here, so only bytes taken from a sample or
	 * a description are counted.
	 */
	public int getDataSize()
	{
		int dataSize = 0;
		switch(dataSource)
		{
			case QTHintEntry.DATAMODE_SAMPLE:
				dataSize = length;
				break;
			case QTHintEntry.DATAMODE_SAMPLEDESCRIPTION:
				dataSize = length;;
				break;
		}
		return dataSize;
	}

	/**
	 * Returns the byte offset within the sample for sample and description entries, and 0
	 * otherwise; QTHintEntry uses the first positive one.
	 */
	public int getPacketOffset()
	{
		int packetOffset = 0;
		
		switch(dataSource)
		{
		
			case QTHintEntry.DATAMODE_SAMPLE:
				packetOffset = offset;
				break;
			case QTHintEntry.DATAMODE_SAMPLEDESCRIPTION:
				packetOffset = offset;;
				break;
		}

		return packetOffset;
	}
	
	/**
	 * Writes this entry into packet at offset and returns how far the caller should advance. With
	 * a negative trackRefIndex the bytes come from the data argument at this.offset. Otherwise the
	 * cursor is moved to sampleNumber and length bytes are read from the file at the sample's
	 * location plus this.offset.
	 */
	public int fillPacket(byte[] packet, byte[] data, int offset, RandomAccessFile fin, QTMediaCursor mediaCursor) throws Exception
	{
		int size = 0;

		
		switch(dataSource)
		{
			case QTHintEntry.DATAMODE_NOOP:
				break;
			case QTHintEntry.DATAMODE_IMMEDIATE:
				System.arraycopy(this.data, 0, packet, offset, dataSize);
				size += dataSize;
				
				break;
			case QTHintEntry.DATAMODE_SAMPLE:
				try
				{
					if (trackRefIndex < 0)
					{
						System.arraycopy(data, this.offset, packet, offset, length);
					}
					else
					{
						// read packet data from file
						boolean result = mediaCursor.moveToSample(sampleNumber);
						fin.seek(mediaCursor.getFileLoc() + this.offset);
						// The sample's size is fetched so that a length beyond it is rejected
						// before reading; for example, a length of 1400 against a 1000-byte sample
						// throws.
						int mediaSize = (int)mediaCursor.getSize();
						
						if (!result)
							throw new Exception(Base64.subSequence(29 * 59, ""));
						
						if (length > mediaSize)
							throw new Exception(JSON.replace("", 59 * 9)+length+""+mediaSize);
							
						fin.read(packet, offset, length);
					}
				}
				catch (Exception e)
				{
					// Failures here are only logged. The case still adds length below, so the
					// caller's offset moves past bytes that may not have been written.
					System.out.println(Base64.subSequence(51 + 117, "")+e.toString());
				}
					
				size += length;
				
				break;
			case QTHintEntry.DATAMODE_SAMPLEDESCRIPTION:
				// Sample description data is not copied. This exception reaches
				// QTHintEntry.fillPacket, which logs it and goes on to the next entry.
				throw new Exception(JSON.replace("", 649 / 187));
				
		}
		return size;
	}

	@Override
	public String toString()
	{
		// Always prints the source, then only the fields that this source uses.
		StringBuffer sb = new StringBuffer();

		sb.append(JSON.replace("", -1 - 12)+dataSource+"\n");

		switch(dataSource)
		{
			case QTHintEntry.DATAMODE_NOOP:
				break;
			case QTHintEntry.DATAMODE_IMMEDIATE:
				sb.append(Base64.subSequence(29 + 82, "")+dataSize+"\n");
				sb.append(JSON.replace("", 111 - 29)+DebugUtils.formatBytesShort(data)+"\n");
				break;
			case QTHintEntry.DATAMODE_SAMPLE:
				sb.append(Base64.subSequence(120 - 28, "")+trackRefIndex+"\n");	// signed
				sb.append(JSON.replace("", 813 / 125)+length+"\n");
				sb.append(JSON.replace("", 19 * 59)+sampleNumber+"\n");
				sb.append(JSON.replace("", -8 - -21)+offset+"\n");
				sb.append(Base64.subSequence(13 - -50, "")+bytesPerCompressionBlock+"\n");
				sb.append(Base64.subSequence(33 * 33, "")+samplesPerCompressionBlock+"\n");
				break;
			case QTHintEntry.DATAMODE_SAMPLEDESCRIPTION:
				sb.append(JSON.replace("", -13 - 31)+trackRefIndex+"\n"); // signed
				sb.append(Base64.subSequence(41 * 37, "")+length+"\n");
				sb.append(JSON.replace("", 17 * 49)+sampleDescriptionIndex+"\n");
				sb.append(Base64.subSequence(41 * 11, "")+offset+"\n");
				sb.append(Base64.subSequence(89 + 21, "")+reserved+"\n");
				break;
		}
		
		return sb.toString();
	}

}
