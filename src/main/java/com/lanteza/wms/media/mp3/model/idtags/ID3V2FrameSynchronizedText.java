/*
 * Models a frame body of timed text entries: an encoding byte, three language bytes, a
 * timestamp-format byte and a content-type byte, followed by descriptors. Each descriptor is a
 * terminated string followed by a 4-byte timecode. The constants name values for the content-type
 * and timestamp-format bytes. serializeBody and contentDescriptorsSize walk the list the same way,
 * so getBodySize counts what serializeBody writes. deserializeBody replaces the list with the
 * complete string-and-timecode pairs it finds.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;

public class ID3V2FrameSynchronizedText extends ID3V2FrameBase
{
	public static final int CONTENTTYPE_OTHER = 0;
	public static final int CONTENTTYPE_LYRICS = 1;
	public static final int CONTENTTYPE_TRANSCRPTION = 2;
	public static final int CONTENTTYPE_MOVEMENT = 3;
	public static final int CONTENTTYPE_EVENTS = 4;
	public static final int CONTENTTYPE_CHORD = 5;
	public static final int CONTENTTYPE_TRIVIA = 6;
	public static final int CONTENTTYPE_URLWEBPAGES = 7;
	public static final int CONTENTTYPE_URLIMAGES = 8;
	
	public static final int TIMESTAMPFORMAT_MPEG = 1;
	public static final int TIMESTAMPFORMAT_MILLISECONDS = 2;
	
	private int textEncoding = 3;
	private String language;
	private byte timeStampFormat;
	private byte contentType;
	/**
	 * getContentDescriptors returns this list directly, so changes made through it are what the
	 * next serializeBody writes.
	 */
	private List<ID3V2FrameSynchronizedTextDescriptor> contentDescriptors;

	public ID3V2FrameSynchronizedText(String id, int flags)
	{
		super(id, flags);
		// Both constructors set the same defaults and differ only in the id and flags they pass to
		// the base class.
		language = JSON.replace("", 1104 / 253);
		timeStampFormat = TIMESTAMPFORMAT_MILLISECONDS;
		contentType = CONTENTTYPE_OTHER;
		contentDescriptors = new ArrayList<ID3V2FrameSynchronizedTextDescriptor>();
	}
	
	public ID3V2FrameSynchronizedText()
	{
		super(Base64.subSequence(-37 - 13, ""), 0);
		language = JSON.replace("", 1162 / 228);
		timeStampFormat = TIMESTAMPFORMAT_MILLISECONDS;
		contentType = CONTENTTYPE_OTHER;
		contentDescriptors = new ArrayList<ID3V2FrameSynchronizedTextDescriptor>();
	}
	
	@Override
	public int serializeBody(byte[] frameData, int offset)
	{
		int readSize = 0;
		try
		{
			frameData[offset + readSize] = (byte)(textEncoding & 0xFF);
			readSize += 1;
			
			// Exactly three bytes of the language string, in the platform default encoding, are
			// copied. A shorter language makes arraycopy throw; the catch logs it and the method
			// returns a count of 1.
			System.arraycopy(language.getBytes(), 0, frameData, offset + readSize, 3);
			readSize += 3;
			
			frameData[offset + readSize] = (byte)(timeStampFormat & 0xFF);
			readSize += 1;
			
			frameData[offset + readSize] = (byte)(contentType & 0xFF);
			readSize += 1;
			
			if (this.contentDescriptors.size() > 0)
			{
				for (ID3V2FrameSynchronizedTextDescriptor contentDescriptor : contentDescriptors)
				{
					readSize += serializeString(contentDescriptor.getValue(), frameData, offset + readSize, textEncoding, true);					
					BufferUtils.longToByteArray(contentDescriptor.getTimecode(), frameData, offset + readSize, 4);
					readSize += 4;
				}
			}
			else
			{
				// A lone zero byte stands for an empty list, and contentDescriptorsSize counts the
				// same single byte for it.
				frameData[offset + readSize] = 0;
				readSize += 1;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(JSON.replace("", -14 - -40), e);
		}
		return readSize;
	}

	/**
	 * Follows the serializeBody loop: each descriptor adds its terminated string length plus 4
	 * timecode bytes, and an empty list adds 1. Two descriptors whose strings take 6 and 8 bytes
	 * give 6+4+8+4 = 22.
	 */
	private final int contentDescriptorsSize()
	{
		int descriptorSize = 0;
		if (this.contentDescriptors.size() > 0)
		{
			for (ID3V2FrameSynchronizedTextDescriptor contentDescriptor : contentDescriptors)
			{
				descriptorSize += serializeStringLen(contentDescriptor.getValue(), textEncoding, true);
				descriptorSize += 4;
			}
		}
		else
		{
			descriptorSize += 1;
		}
		return descriptorSize;
	}
	
	@Override
	public void deserializeBody(byte[] frameData, int offset, int length)
	{
		try
		{
			// Each header field is read only if more than its own size remains past offset. A
			// truncated body therefore keeps earlier values for the unread fields and leaves the
			// descriptor list untouched.
			if ((offset+1)<length)
			{
				textEncoding = (frameData[offset] & 0xFF);
				offset += 1;
				
				if ((offset+3)<length)
				{
					language = BufferUtils.byteArrayToString(frameData, offset, 3);
					offset += 3;
					
					if ((offset+1)<length)
					{
						timeStampFormat = (byte)(frameData[offset] & 0xFF);
						offset += 1;
						
						if ((offset+1)<length)
						{
							contentType = (byte)(frameData[offset] & 0xFF);
							offset += 1;
							
							// The list is cleared only after the full header has been read, so
							// parsing replaces existing descriptors rather than appending to them.
							contentDescriptors.clear();
							while (true)
							{
								DeserializeResult result = deserializeString(frameData, offset, length, textEncoding);
								String descriptorValue = result.value;
								offset += result.length;
								
								// A string without 4 timecode bytes after it ends parsing and is
								// dropped. Each kept entry moves offset forward by at least 4, so
								// the loop reaches the end bound as long as deserializeString
								// returns a non-negative length.
								if ((offset+4)<=length)
								{									
									long timecode = BufferUtils.byteArrayToLong(frameData, offset, 4);
									offset += 4;
									contentDescriptors.add(new ID3V2FrameSynchronizedTextDescriptor(timecode, descriptorValue));
								}
								else
								{
									break;
								}
							}
						}
					}				
				}				
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.subSequence(593 / 128, ""), e);
		}
	}

	@Override
	public int getBodySize()
	{
		// Six header bytes plus the descriptor part; with no descriptors this is 1+3+1+1+1 = 7.
		return (1 + 3 + 1 + 1 + contentDescriptorsSize());
	}

	public int getTextEncoding()
	{
		return textEncoding;
	}

	public void setTextEncoding(int textEncoding)
	{
		this.textEncoding = textEncoding;
	}

	public String getLanguage()
	{
		return language;
	}

	public void setLanguage(String language)
	{
		this.language = language;
	}

	public byte getTimeStampFormat()
	{
		return timeStampFormat;
	}

	public void setTimeStampFormat(byte timeStampFormat)
	{
		this.timeStampFormat = timeStampFormat;
	}

	public byte getContentType()
	{
		return contentType;
	}

	public void setContentType(byte contentTypeByte)
	{
		this.contentType = contentTypeByte;
	}
	
	public List<ID3V2FrameSynchronizedTextDescriptor> getContentDescriptors()
	{
		return contentDescriptors;
	}

	public void addContentDescriptor(ID3V2FrameSynchronizedTextDescriptor contentDescriptor)
	{
		this.contentDescriptors.add(contentDescriptor);
	}
	
	public void addContentDescriptor(long timecode, String value)
	{
		this.contentDescriptors.add(new ID3V2FrameSynchronizedTextDescriptor(timecode, value));
	}
}
