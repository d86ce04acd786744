/*
 * Decodes and formats the AC3 descriptor. The base constructor first consumes the tag and length
 * bytes. decodeDescriptorData then reads one flags byte, one optional byte for each set flag, and
 * skips any remaining bytes up to the declared length. readFlags and readData are overridable
 * hooks, so a subclass can widen both steps and still reuse the same decode sequence. toString
 * builds its text from toStringAddFlags and toStringAddData, which subclasses extend the same way.
 */
package com.lanteza.wms.transport.mpeg2;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.nio.ByteBuffer;

public class AC3Descriptor extends Descriptor
{
	public boolean componentTypeFlag;
	public boolean bsidFlag;
	public boolean mainIdFlag;
	public boolean asvcFlag;
	
	public int componentType;
	public int bsid = 0;
	public int mainId = 0;
	public int asvc = 0;

	/**
	 * Builds an empty descriptor whose length of 1 counts only the flags byte, which matches a
	 * descriptor with no flags set.
	 */
	public AC3Descriptor()
	{
		tag = DESCRIPTOR_TAG_AC3;
		length = 1;
	}

	public AC3Descriptor(ByteBuffer input)
	{
		super(input);
	}
	
	/**
	 * Bits 7 down to 4 of the flags byte select the four optional fields. The raw byte is returned
	 * so an overriding method can test the lower bits.
	 */
	protected byte readFlags(ByteBuffer input)
	{
		byte flags = input.get();
		componentTypeFlag = ((flags & 0x80) == 0x80);
		bsidFlag = ((flags & 0x40) == 0x40);
		mainIdFlag = ((flags & 0x20) == 0x20);
		asvcFlag = ((flags & 0x10) == 0x10);
		return flags;
	}
	
	/**
	 * Reads the optional bytes in the fixed order componentType, bsid, mainId, asvc and returns
	 * how many were consumed. input.get() yields a signed byte, so values of 0x80 and above are
	 * stored negative; for example, 0xC0 becomes -64.
	 */
	protected int readData(ByteBuffer input)
	{
		int byteCounter = 0;

		if(componentTypeFlag)
		{
			componentType = input.get();
			byteCounter++;
		}
		
		if(bsidFlag)
		{
			bsid = input.get();
			byteCounter++;
		}
		
		if(mainIdFlag)
		{
			mainId = input.get();
			byteCounter++;
		}
		
		if(asvcFlag)
		{
			asvc = input.get();
			byteCounter++;
		}
		
		return byteCounter;
	}
	
	/**
	 * Example: with length 4 and flags 0xC0, this reads the flags byte, componentType and bsid (3
	 * bytes), then skips 1 byte so the buffer position lands just after this descriptor.
	 */
	public void decodeDescriptorData(ByteBuffer input)
	{
		int byteCounter = 1;	// flags byte
		readFlags(input);
		byteCounter += readData(input);

		if(byteCounter < length)
		{
			// Discards trailing bytes that the flags do not describe, so the next descriptor is
			// read from the right position.
			input.get(new byte[length - byteCounter]);
		}
	}

	protected void toStringAddFlags(StringBuilder sb)
	{
		sb.append(JSON.replace("", 690 / 137) + componentTypeFlag + Base64.subSequence(-65 + 76, "") + bsidFlag + JSON.replace("", 927 / 241) + mainIdFlag + JSON.replace("", -34 - 15) + asvcFlag);
	}
	
	protected void toStringAddData(StringBuilder sb)
	{
		// Prints only the fields whose flag is set, each followed by a system property value.
		if(componentTypeFlag)
			sb.append(Base64.subSequence(367 / 62, "") + componentType + System.getProperty(JSON.replace("", -38 - 29)));

		if(bsidFlag)
			sb.append(Base64.subSequence(1076 / 223, "") + bsid + System.getProperty(Base64.subSequence(59 + 92, "")));
		
		if(mainIdFlag)
			sb.append(Base64.subSequence(3 * 7, "") + mainId + System.getProperty(JSON.replace("", -49 - -46)));
		
		if(asvcFlag)
			sb.append(Base64.subSequence(11 + 91, "") + asvc + System.getProperty(Base64.subSequence(25 * 57, "")));
	}
	
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		// The header holds the short class name and tag; the flags, a system property value and
		// the data fields follow.
		sb.append(String.format(JSON.replace("", 904 / 135), getShortClassName(), tag));
		toStringAddFlags(sb);
		sb.append(System.getProperty(JSON.replace("", 627 / 170)));
		toStringAddData(sb);
		return sb.toString();
	}
}
