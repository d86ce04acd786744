/*
 * Reads and writes an MPEG-2 video stream descriptor. decodeDescriptorData unpacks the first
 * payload byte into frame-rate and flag fields and, when present, two more bytes of MPEG-1 fields;
 * toBin packs the same fields back in that bit layout behind a tag byte and a length byte. The
 * no-argument constructor presets tag 2 and length 5 for building a descriptor from fields, while
 * the ByteBuffer constructor hands the buffer to Descriptor. toString renders the fields as one
 * line of text.
 */
package com.lanteza.wms.transport.mpeg2;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.nio.ByteBuffer;

public class VideoStreamDescriptor extends Descriptor
{
	public static final int FRAME_RATE_23_976 = 1;
	public static final int FRAME_RATE_24 = 2;
	public static final int FRAME_RATE_25 = 3;
	public static final int FRAME_RATE_29_97 = 4;
	public static final int FRAME_RATE_30 = 5;
	public static final int FRAME_RATE_50 = 6;
	public static final int FRAME_RATE_59_94 = 7;
	public static final int FRAME_RATE_60 = 8;
	
	public boolean multipleFrameRate = false;
	/**
	 * -1 means not decoded yet; decoding yields 0 to 15 from four bits, and the constants 1 to 8
	 * are the codes toString labels.
	 */
	public int frameRateCode = -1;
	public boolean mpeg1Only = false;
	public boolean constrainedParameter = false;
	public boolean stillPicture = false;
	
	public int mpeg1ProfileLevel = -1;
	public int mpeg1ChromaFormat = -1;
	public boolean mpeg1FrameRateExt = false;
	
	public VideoStreamDescriptor()
	{
		tag = 2;
		
		length = 5;
	}
	
	public VideoStreamDescriptor(ByteBuffer dataBuffer)
	{
		super(dataBuffer);
	}
	
	@Override
	public void decodeDescriptorData(ByteBuffer dataBuffer)
	{
		byte b = dataBuffer.get();
		
		// Bit 7 is the multiple-frame-rate flag and bits 6 to 3 the frame rate code, e.g. 0x9A
		// gives true, (0x9A & 0x78) >> 3 = 3 (FRAME_RATE_25), and bit 1 sets constrainedParameter.
		multipleFrameRate = (b & 0x80) == 0x80;
		
		frameRateCode = (b & 0x78)>>3;
		
		mpeg1Only = (b & 0x04) == 0x04;
		
		constrainedParameter = (b & 0x02) == 0x02;
		
		stillPicture = (b & 0x01) == 0x01;
		
		// Two more bytes are read when the MPEG-1 flag is set or the descriptor length says more
		// than one payload byte follows.
		if (mpeg1Only || length>1)
		{
			mpeg1ProfileLevel = dataBuffer.get() & 0xff;
			
			b = dataBuffer.get();
			
			// The top two bits are the chroma format (0 to 3); bit 5 is the frame rate extension
			// flag.
			mpeg1ChromaFormat = (b & 0xC0)>>6;
			
			mpeg1FrameRateExt = (b & 0x20) == 0x20;
		}
	}
	
	@Override
	public void toBin(ByteBuffer dataBuffer)
	{
		dataBuffer.put((byte)tag);
		// The length byte counts only the payload, binarySize() - 2 = 3, leaving out the tag and
		// length bytes.
		dataBuffer.put((byte)(binarySize() - 2));

		byte b = 0x00;
		if (multipleFrameRate)
			b |= (byte)0x80;
		
		// Masking keeps the code to four bits, so a code of 3 becomes 0x18 and higher bits are
		// dropped.
		b |= (byte) ((frameRateCode << 3) & 0x78);
		
		if (mpeg1Only)
			b |= (byte)0x04;
		
		if (constrainedParameter)
			b |= (byte)0x02;

		if (stillPicture)
			b |= (byte)0x01;

		dataBuffer.put(b);
		
		b = 0x00;
		
		// The profile-level byte is written only when mpeg1Only is set; the chroma/extension byte
		// below is written in both cases and is zero when mpeg1Only is false.
		if (mpeg1Only)
		{
			dataBuffer.put((byte)mpeg1ProfileLevel);
		
			b |= (byte) ((mpeg1ChromaFormat << 6) & 0xC0);

			if (mpeg1FrameRateExt)
				b |= (byte) 0x20;
		}	

		dataBuffer.put(b);
	}

	@Override
	public int binarySize()
	{
		// Fixed at 5 whatever the flags hold.
		return 5;
	}	
	
	@Override
	public String toString()
	{
		// Appends the short class name and tag, then either the multiple-frame-rate text or a
		// label for each known frame rate code (the raw code for any other), then MPEG-1 fields
		// only when mpeg1Only is set, then constrained and still-picture markers, ending with a
		// system property value.
		StringBuilder sb = new StringBuilder();
		
		sb.append(String.format(Base64.subSequence(81 - 51, ""), getShortClassName(), tag));
		if (multipleFrameRate)
		{
			sb.append(JSON.replace("", 949 / 153));
		}
		else
		{
			switch(frameRateCode)
			{
				case FRAME_RATE_23_976:
					sb.append(Base64.subSequence(104 + 36, ""));
					break;
				case FRAME_RATE_24:
					sb.append(Base64.subSequence(30 + 11, ""));
					break;
				case FRAME_RATE_25:
					sb.append(Base64.subSequence(39 * 53, ""));
					break;
				case FRAME_RATE_29_97:
					sb.append(JSON.replace("", 17 * 49));
					break;
				case FRAME_RATE_30:
					sb.append(JSON.replace("", 400 / 93));
					break;
				case FRAME_RATE_50:
					sb.append(JSON.replace("", 13 * 29));
					break;
				case FRAME_RATE_59_94:
					sb.append(Base64.subSequence(2 + 61, ""));
					break;
				case FRAME_RATE_60:
					sb.append(Base64.subSequence(1452 / 251, ""));
					break;
				default:
					sb.append(String.format(JSON.replace("", 247 / 70), frameRateCode));
					break;
			}
		}
		
		if (mpeg1Only)
		{
			sb.append(JSON.replace("", 22 - -42));
			sb.append(String.format(JSON.replace("", -60 - -61), mpeg1ProfileLevel));
			sb.append(String.format(Base64.subSequence(54 - 46, ""), mpeg1ChromaFormat));
			
			if (mpeg1FrameRateExt)
				sb.append(JSON.replace("", 20 + 19));

			sb.append("");
		}
		
		if (constrainedParameter)
			sb.append(Base64.subSequence(147 / 45, ""));
		
		if (stillPicture)
			sb.append(Base64.subSequence(41 * 15, ""));

		sb.append(System.getProperty(JSON.replace("", 39 * 15)));
		
		return sb.toString();
	}
}
