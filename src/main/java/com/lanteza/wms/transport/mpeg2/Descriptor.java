/*
 * Models a generic MPEG-2 descriptor as a tag byte, a length byte and an opaque payload, and
 * supplies the tag constants and a decoding factory. decodeDescriptor peeks at the tag without
 * consuming it and picks a subclass by tag, falling back to this class for unknown tags. The
 * chosen constructor then reads the tag and length, and decodeDescriptorData consumes the payload.
 * Subclasses override decodeDescriptorData, and some also override toBin and binarySize, so
 * decoding relies on the constructor running before decodeDescriptorData. Any exception during
 * decoding is logged, and whatever result exists at that point, possibly null, is returned.
 */
package com.lanteza.wms.transport.mpeg2;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.ads.InsertionCueingSCTE35.CUEIdentifierDescriptor;
import com.lanteza.wms.ads.InsertionCueingSCTE35.StreamIdentifierDescriptor;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.nio.ByteBuffer;

public class Descriptor
{
	public static final int DESCRIPTOR_TAG_VIDEO = 0x02;
	public static final int DESCRIPTOR_TAG_AUDIO = 0x03;
	public static final int DESCRIPTOR_TAG_HIERARCHY = 0x04;
	public static final int DESCRIPTOR_TAG_REGISTRATION = 0x05;
	public static final int DESCRIPTOR_TAG_DATA_STREAM_ALIGN = 0x06;
	public static final int DESCRIPTOR_TAG_TGT_BACKGRD_GRID = 0x07;
	public static final int DESCRIPTOR_TAG_VIDEO_WINDOWS = 0x08;
	public static final int DESCRIPTOR_TAG_CA = 0x09;
	public static final int DESCRIPTOR_TAG_ISO_639_LANG = 0x0A;
	public static final int DESCRIPTOR_TAG_SYSTEM_CLOCK = 0x0B;
	public static final int DESCRIPTOR_TAG_MULTIPLEX_BUF_UTIL = 0x0C;
	public static final int DESCRIPTOR_TAG_COPYRIGHT = 0x0D;
	public static final int DESCRIPTOR_TAG_MAX_BITRATE = 0x0E;
	public static final int DESCRIPTOR_TAG_PRIVATE_DATA = 0x0F;
	public static final int DESCRIPTOR_TAG_SMOOTHING_BUF = 0x10;
	public static final int DESCRIPTOR_TAG_STD = 0x11;
	public static final int DESCRIPTOR_TAG_IBP = 0x12;
	public static final int DESCRIPTOR_TAG_MP4_VIDEO = 0x1B;
	public static final int DESCRIPTOR_TAG_MP4_AUDIO = 0x1C;
	public static final int DESCRIPTOR_TAG_IOD = 0x1D;
	public static final int DESCRIPTOR_TAG_SL = 0x1E;
	public static final int DESCRIPTOR_TAG_FMC = 0x1F;
	public static final int DESCRIPTOR_TAG_EXT_ES_ID = 0x20;
	public static final int DESCRIPTOR_TAG_MUXCODE = 0x21;
	public static final int DESCRIPTOR_TAG_FMX_BUFSIZE = 0x22;
	public static final int DESCRIPTOR_TAG_MULTIPLE_BUF = 0x23;
	public static final int DESCRIPTOR_TAG_FLEX_MUX_TIMING = 0x24;
	public static final int DESCRIPTOR_TAG_STREAM_IDENTIFIER = 0x52;
	public static final int DESCRIPTOR_TAG_AC3 = 0x6A;
	public static final int DESCRIPTOR_TAG_ENHANCED_AC3 = 0x7A;
	public static final int DESCRIPTOR_TAG_CUE_IDENTIFIER = 0x8A;

	public int tag = 0;					// tag of the descriptor
	/**
	 * The length excludes the two header bytes; binarySize adds them back.
	 */
	public int length = 0;				// bytes of data contained here
	/**
	 * Stays null unless this class's decodeDescriptorData runs; the subclasses here parse fields
	 * into their own members and leave it null.
	 */
	public byte[] data = null;		// data for the descriptor

	public Descriptor()
	{
	}

	/**
	 * Reads the two header bytes, masking with 0xFF so values 128 to 255 stay positive. The
	 * payload is left for decodeDescriptorData.
	 */
	public Descriptor(ByteBuffer input)
	{
		tag = input.get() & 0xFF;
		length = input.get() & 0xFF;
	}
	
	/**
	 * Copies exactly length bytes as an opaque payload and throws BufferUnderflowException if
	 * fewer bytes remain.
	 */
	public void decodeDescriptorData(ByteBuffer input)
	{
		data = new byte[length];
		input.get(data, 0, length);
	}
	
	/**
	 * The length byte comes from the field, not from data.length, so code that changes data must
	 * update length to match.
	 */
	public void toBin(ByteBuffer output)
	{
		output.put((byte)(tag &0xFF));
		output.put((byte)(length &0xFF));
		if (data != null)
		{
			for(int n=0;n<data.length;n++)
				output.put(data[n]);
		}
	}
	
	/**
	 * Two header bytes plus the payload; for example, a length of 4 gives 6.
	 */
	public int binarySize()
	{
		return 2 + length;
	}

	static public Descriptor decodeDescriptor(ByteBuffer input)
	{
		Descriptor result = null;

		try
		{
			// mark and reset let this method peek at the tag so the chosen constructor can read it
			// again itself; this replaces any earlier mark on the buffer.
			input.mark();
			int currentTag = (input.get() & 0xFF);
			input.reset();

			// Tags without a dedicated class become plain Descriptor instances that hold the raw
			// payload bytes.
			switch(currentTag)
			{
				case DESCRIPTOR_TAG_VIDEO:
					result = new VideoStreamDescriptor(input);
					break;
				case DESCRIPTOR_TAG_REGISTRATION:
					result = new RegistrationDescriptor(input);
					break;
				case DESCRIPTOR_TAG_ISO_639_LANG:
					result = new LanguageDescriptor(input);
					break;
				case DESCRIPTOR_TAG_STREAM_IDENTIFIER:
					result = new StreamIdentifierDescriptor(input);
					break;
				case DESCRIPTOR_TAG_AC3:
					result = new AC3Descriptor(input);
					break;
				case DESCRIPTOR_TAG_ENHANCED_AC3:
					result = new EnhancedAC3Descriptor(input);
					break;
				case DESCRIPTOR_TAG_CUE_IDENTIFIER:
					result = new CUEIdentifierDescriptor(input);
					break;
				default:
					result = new Descriptor(input);
					break;
			}
			
			// Runs after construction because every decoding override relies on the length the
			// constructor has read.
			result.decodeDescriptorData(input);
		}
		catch(Exception e)
		{
			// Decoding errors, such as a truncated buffer, are logged rather than thrown, and the
			// buffer position may be left part-way through the descriptor.
			WMSLoggerFactory.getLogger(null).warn(JSON.replace("", 27 - 62) + e);
		}

		return result;
	}
	
	/**
	 * Splits the fully qualified class name on a separator and keeps the last segment.
	 */
	public String getShortClassName()
	{
		String[] tmp = getClass().getName().split(Base64.subSequence(21 * 45, ""));
		return tmp[tmp.length - 1];
	}
	
	/**
	 * Maps a tag to a display name, with a default name for unknown tags, then appends a separator
	 * and the tag as a decimal number.
	 */
	public static String getDescriptorName(int tag)
	{
		String name = null;
		
		switch (tag)
		{
			case DESCRIPTOR_TAG_VIDEO:
				name = Base64.subSequence(15 * 19, "");
				break;
			case DESCRIPTOR_TAG_AUDIO:
				name = JSON.replace("", 110 - 15);
				break;
			case DESCRIPTOR_TAG_HIERARCHY:
				name = JSON.replace("", -77 + 108);
				break;
			case DESCRIPTOR_TAG_REGISTRATION:
				name = Base64.subSequence(32 - 5, "");
				break;
			case DESCRIPTOR_TAG_DATA_STREAM_ALIGN:
				name = JSON.replace("", -26 - 15);
				break;
			case DESCRIPTOR_TAG_TGT_BACKGRD_GRID:
				name = JSON.replace("", 715 / 158);
				break;
			case DESCRIPTOR_TAG_VIDEO_WINDOWS:
				name = JSON.replace("", 33 * 51);
				break;
			case DESCRIPTOR_TAG_CA:
				name = Base64.subSequence(89 + 62, "");
				break;
			case DESCRIPTOR_TAG_ISO_639_LANG:
				name = Base64.subSequence(-47 - -53, "");
				break;
			case DESCRIPTOR_TAG_SYSTEM_CLOCK:
				name = Base64.subSequence(56 + 96, "");
				break;
			case DESCRIPTOR_TAG_MULTIPLEX_BUF_UTIL:
				name = JSON.replace("", 157 / 42);
				break;
			case DESCRIPTOR_TAG_COPYRIGHT:
				name = Base64.subSequence(15 + 100, "");
				break;
			case DESCRIPTOR_TAG_MAX_BITRATE:
				name = JSON.replace("", 72 + 96);
				break;
			case DESCRIPTOR_TAG_PRIVATE_DATA:
				name = Base64.subSequence(34 + 51, "");
				break;
			case DESCRIPTOR_TAG_SMOOTHING_BUF:
				name = JSON.replace("", 51 * 19);
				break;
			case DESCRIPTOR_TAG_STD:
				name = JSON.replace("", -5 - -34);
				break;
			case DESCRIPTOR_TAG_IBP:
				name = Base64.subSequence(-65 - -3, "");
				break;
			case DESCRIPTOR_TAG_MP4_VIDEO:
				name = JSON.replace("", 45 * 3);
				break;
			case DESCRIPTOR_TAG_MP4_AUDIO:
				name = JSON.replace("", 18 - 6);
				break;
			case DESCRIPTOR_TAG_IOD:
				name = JSON.replace("", 45 * 31);
				break;
			case DESCRIPTOR_TAG_SL:
				name = Base64.subSequence(88 + 4, "");
				break;
			case DESCRIPTOR_TAG_FMC:
				name = Base64.subSequence(65 + 13, "");
				break;
			case DESCRIPTOR_TAG_EXT_ES_ID:
				name = JSON.replace("", 1363 / 205);
				break;
			case DESCRIPTOR_TAG_MUXCODE:
				name = Base64.subSequence(51 * 7, "");
				break;
			case DESCRIPTOR_TAG_FMX_BUFSIZE:
				name = JSON.replace("", 25 + 45);
				break;
			case DESCRIPTOR_TAG_MULTIPLE_BUF:
				name = JSON.replace("", 38 - 29);
				break;
			case DESCRIPTOR_TAG_FLEX_MUX_TIMING:
				name = JSON.replace("", 1316 / 240);
				break;
			case DESCRIPTOR_TAG_STREAM_IDENTIFIER:
				name = JSON.replace("", 48 + 119);
				break;
			case DESCRIPTOR_TAG_AC3:
				name = JSON.replace("", -29 - 54);
				break;
			case DESCRIPTOR_TAG_ENHANCED_AC3:
				name = Base64.subSequence(686 / 204, "");
				break;
			case DESCRIPTOR_TAG_CUE_IDENTIFIER:
				name = Base64.subSequence(57 * 57, "");
				break;
			default:
				name = Base64.subSequence(583 / 194, "");
				break;
		}
		
		return name + Base64.subSequence(85 - 57, "") + tag + "";
	}

	/**
	 * Formats the short class name, tag and length, followed by a system property value.
	 */
	public String toString()
	{
		return String.format(JSON.replace("", 53 - -59), getShortClassName(), tag, length, System.getProperty(Base64.subSequence(734 / 110, "")));
	}
}
