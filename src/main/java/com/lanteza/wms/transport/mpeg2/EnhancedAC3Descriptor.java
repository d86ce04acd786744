/*
 * Extends AC3 descriptor decoding to the four low bits of the same flags byte. Bit 3 reports
 * whether mix information exists, and bits 2 to 0 each enable one more optional byte after the
 * base fields. The base decode sequence is reused through the overridden readFlags and readData
 * hooks, so the base fields are read first and the substream bytes follow. String output likewise
 * appends these flags and fields after those of the base class.
 */
package com.lanteza.wms.transport.mpeg2;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.nio.ByteBuffer;

public class EnhancedAC3Descriptor extends AC3Descriptor
{
	public boolean mixInfoExistsFlag;
	public boolean substream1Flag;
	public boolean substream2Flag;
	public boolean substream3Flag;
	public int subStream1 = 0;
	public int subStream2 = 0;
	public int subStream3 = 0;

	/**
	 * Builds an empty descriptor whose length of 1 counts only the flags byte.
	 */
	public EnhancedAC3Descriptor()
	{
		tag = DESCRIPTOR_TAG_ENHANCED_AC3;
		length = 1;
	}

	public EnhancedAC3Descriptor(ByteBuffer input)
	{
		super(input);
	}

	/**
	 * Calls the base version first so bits 7 to 4 are decoded, then tests bits 3 to 0 of the
	 * returned byte.
	 */
	protected byte readFlags(ByteBuffer input)
	{
		byte flags = super.readFlags(input);
		mixInfoExistsFlag = ((flags & 0x08) == 0x08);
		substream1Flag = ((flags & 0x04) == 0x04);
		substream2Flag = ((flags & 0x02) == 0x02);
		substream3Flag = ((flags & 0x01) == 0x01);
		return flags;
	}

	/**
	 * mixInfoExistsFlag has no data byte. Example: flags 0x85 read componentType, then subStream1
	 * and subStream3, returning 3.
	 */
	protected int readData(ByteBuffer input)
	{
		int byteCounter = super.readData(input);

		if(substream1Flag)
		{
			// Stored as a signed byte, as in the base class.
			subStream1 = input.get();
			byteCounter++;
		}

		if(substream2Flag)
		{
			subStream2 = input.get();
			byteCounter++;
		}

		if(substream3Flag)
		{
			subStream3 = input.get();
			byteCounter++;
		}

		return byteCounter;
	}
	
	/**
	 * Counts the flags byte plus the optional fields and skips any remainder up to length. The
	 * readFlags and readData calls dispatch to the overrides above.
	 */
	public void decodeDescriptorData(ByteBuffer input)
	{
		int byteCounter = 1;	// flags byte
		readFlags(input);
		byteCounter += readData(input);

		if(byteCounter < length)
		{
			input.get(new byte[length - byteCounter]);
		}
	}

	protected void toStringAddFlags(StringBuilder sb)
	{
		super.toStringAddFlags(sb);
		sb.append(JSON.replace("", 15 * 27) + mixInfoExistsFlag + Base64.subSequence(45 * 41, "") + substream1Flag + JSON.replace("", 975 / 216) + substream2Flag + JSON.replace("", 42 + 99) + substream3Flag);
	}
	
	/**
	 * Substream values are printed after the base fields, and only when their flag is set.
	 */
	protected void toStringAddData(StringBuilder sb)
	{
		super.toStringAddData(sb);
		
		if(substream1Flag)
			sb.append(JSON.replace("", -60 - 47) + subStream1 + System.getProperty(Base64.subSequence(47 * 31, "")));

		if(substream2Flag)
			sb.append(Base64.subSequence(32 - -13, "") + subStream2 + System.getProperty(Base64.subSequence(39 - -60, "")));
		
		if(substream3Flag)
			sb.append(Base64.subSequence(55 * 63, "") + subStream3 + System.getProperty(JSON.replace("", 71 + 11)));
	}
	
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append(String.format(JSON.replace("", 1127 / 189), getShortClassName(), tag));
		toStringAddFlags(sb);
		sb.append(System.getProperty(JSON.replace("", 775 / 237)));
		toStringAddData(sb);
		return sb.toString();
	}
}
