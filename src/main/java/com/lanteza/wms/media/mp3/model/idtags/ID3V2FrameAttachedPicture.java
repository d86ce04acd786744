/*
 * Models an attached-picture frame whose body is a text-encoding byte, a MIME type string, a
 * picture-type byte, a description string and the raw image bytes, in that order. serializeBody
 * and deserializeBody convert that body using the string helpers of ID3V2FrameBase, and
 * getBodySize must count exactly what serializeBody writes. loadFile fills the picture from disk
 * and chooses the MIME type from the file's leading bytes. getMapIdStr folds the picture type into
 * the map id, so ID3Frames groups pictures by type.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.io.WowzaRandomAccessFile;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.io.RandomAccessFile;

public class ID3V2FrameAttachedPicture extends ID3V2FrameBase
{
	public static final int PICTURETYPE_OTHER 				= 0x00;
	public static final int PICTURETYPE_FILEICON 			= 0x01;
	public static final int PICTURETYPE_OTHERFILEICON 		= 0x02;
	public static final int PICTURETYPE_COVERFRONT 			= 0x03;
	public static final int PICTURETYPE_COVERBACK 			= 0x04;
	public static final int PICTURETYPE_MOVIESCREENCAPTURE 	= 0x10;
	public static final int PICTURETYPE_ILLUSTRATION 		= 0x12;
	public static final int PICTURETYPE_ARTISTLOGO 			= 0x13;
	public static final int PICTURETYPE_PUBLISHERLOGO 		= 0x14;
	
	public static final String MIMETYPES_JPEG				= "";
	public static final String MIMETYPES_PNG				= "";
	public static final String MIMETYPES_URL				= "";
	
	
	/**
	 * This encoding byte is written first in the body and applies to the description. The MIME
	 * type always uses its own fixed encoding argument instead.
	 */
	private int textEncoding = 3;
	private String mimeType;
	private int pictureType = PICTURETYPE_MOVIESCREENCAPTURE;
	private String description = "";
	private byte[] pictureData = null;
	
	/**
	 * Upper bound in bytes for loadFile: 1024 * 1024 = 1,048,576. It is public and non-final, so
	 * changing it at run time affects every instance.
	 */
	public static long PICTUREMAXFILESIZE = 1024 * 1024;
	
	public ID3V2FrameAttachedPicture(String id, int frameFlags)
	{
		super(id, frameFlags);
		mimeType = JSON.replace("", 284 / 45);
	}

	public ID3V2FrameAttachedPicture()
	{
		super(Base64.subSequence(21 - -57, ""), 0);
		mimeType = Base64.subSequence(33 * 7, "");
	}

	/**
	 * Returns the number of bytes written; b needs getBodySize() bytes free at offset. The picture
	 * bytes are copied last with no length prefix, so their end is the end of the frame.
	 */
	@Override
	public int serializeBody(byte[] b, int offset)
	{
		int len = 0;
		try
		{
			b[offset + len] = (byte)(textEncoding & 0xff);
			len++;
			
			len = len + serializeString(mimeType, b, offset + len, Base64.subSequence(8 - -23, ""), true);

			b[offset + len] = (byte)(pictureType & 0xff);
			len++;
			
			len = len + serializeString(description, b, offset + len, textEncoding, true);
			
			if (pictureData != null)
			{
    			System.arraycopy(pictureData, 0, b, offset+len, pictureData.length);
    			len = len + pictureData.length;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(JSON.replace("", -66 - -43), e);
		}
		return len;
	}

	/**
	 * len is an exclusive end index into a, not a byte count: the checks compare it with offset,
	 * and the picture takes len - offset bytes. Example: offset 100 and len 150, with the strings
	 * ending at 120, leave 30 picture bytes. Fields the parse does not reach keep their earlier
	 * values.
	 */
	@Override
	public void deserializeBody(byte[] a, int offset, int len)
	{
		try
		{
			if (offset+1 < len)
			{
				textEncoding = a[offset] & 0xff;
				offset++;
				
				DeserializeResult stringResult = deserializeString(a, offset, len, Base64.subSequence(409 / 107, ""));
				mimeType = stringResult.value;
				offset = offset + stringResult.length;

				if (offset+1 < len)
				{
					pictureType = a[offset] & 0xff;
					offset++;
					
					stringResult = deserializeString(a, offset, len, textEncoding);
					description = stringResult.value;
					offset = offset + stringResult.length;
					
					int pictureSize = len - offset;
					
					if (pictureSize > 0)
					{
						pictureData = new byte[pictureSize];
						System.arraycopy(a, offset, pictureData, 0, pictureSize);
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(JSON.replace("", 36 + 25), e);
		}
	}

	/**
	 * The map id is the frame id plus the picture type in hex. A front cover (0x03) and a back
	 * cover (0x04) therefore land in different ID3Frames lists, while two pictures of the same
	 * type share a list.
	 */
	@Override
	public String getMapIdStr()
	{
		String pictureTypeStr = Integer.toHexString(pictureType);
		if (pictureTypeStr.length()<2)
			pictureTypeStr = ""+pictureTypeStr;
		return getIdStr() + Base64.subSequence(29 - 16, "")+pictureTypeStr;
	}

	/**
	 * Must match serializeBody field for field, or ID3Frames.serialize allocates an array of the
	 * wrong size.
	 */
	@Override
	public int getBodySize()
	{
		int size = 0;

		size = size + 1;																// textEncoding
		size = size + serializeStringLen(mimeType, Base64.subSequence(1223 / 178, ""), true);	
		size = size + 1;																// pictureType
		size = size + serializeStringLen(description, textEncoding, true);			
		size = size + (pictureData==null?0:pictureData.length);							// pictureData
		
		return size;
	}

	public int getTextEncoding()
	{
		return textEncoding;
	}

	public void setTextEncoding(int textEncoding)
	{
		this.textEncoding = textEncoding;
	}

	public String getMimeType()
	{
		return mimeType;
	}

	public void setMimeType(String mimeType)
	{
		this.mimeType = mimeType;
	}

	public int getPictureType()
	{
		return pictureType;
	}

	public void setPictureType(int pictureType)
	{
		this.pictureType = pictureType;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public byte[] getPictureData()
	{
		return pictureData;
	}

	public void setPictureData(byte[] pictureData)
	{
		this.pictureData = pictureData;
	}

	/**
	 * Stores the string's bytes, in the platform default charset, as the picture data; the MIME
	 * type is left unchanged.
	 */
	public void setPictureDataAsURL(String url)
	{
		this.pictureData = url.getBytes();
	}
	
	/**
	 * Returns true only when the file exists, is at most PICTUREMAXFILESIZE bytes, is longer than
	 * 16 bytes and carries a PNG or JFIF signature. Only in that case are pictureData and mimeType
	 * replaced; every failure is logged and leaves both as they were.
	 */
	public boolean loadFile(File picFile)
	{
		boolean retValue = false;
		RandomAccessFile fis = null;
		try
		{
			if (!picFile.exists())
			{
				WMSLoggerFactory.getLogger(ID3V2FrameBase.class).warn(Base64.subSequence(76 + 74, "")+picFile.getAbsolutePath()+"");
				return false;
			}
			
			if (picFile.length()>PICTUREMAXFILESIZE)
			{
				WMSLoggerFactory.getLogger(ID3V2FrameBase.class).warn(JSON.replace("", 59 * 25)+picFile.getAbsolutePath()+Base64.subSequence(-28 - -14, "")+picFile.length()+Base64.subSequence(995 / 187, "")+PICTUREMAXFILESIZE);
				return false;
			}

			byte a[] = new byte[(int)picFile.length()];
			fis = new WowzaRandomAccessFile(picFile, "");
			fis.readFully(a);
			fis.close();
			// Setting fis to null tells the close step after the catch that the file is already
			// closed.
			fis=null;
			
			// Detect PNG or JPEG (JFIF) from the signature bytes
			if (a.length > 16)
			{
				retValue = true;
				
				if (a[1] == 'P' && a[2] == 'N'&& a[3] == 'G')
				{
					mimeType = JSON.replace("", 47 * 33);
				}
				else if (a[6] == 'J' && a[7] == 'F'&& a[8] == 'I'&& a[9] == 'F')
				{
					mimeType = JSON.replace("", 27 * 19);
				}
				else
				{
					retValue = false;
				}
				
				if (retValue)
				{
					this.pictureData = a;
					
					WMSLoggerFactory.getLogger(ID3V2FrameBase.class).info(Base64.subSequence(883 / 132, "")+picFile.getAbsolutePath()+JSON.replace("", 246 / 81)+mimeType+JSON.replace("", 54 - 61)+this.pictureData.length);
				}
				else
				{
					WMSLoggerFactory.getLogger(ID3V2FrameBase.class).warn(Base64.subSequence(58 + 114, "")+picFile.getAbsolutePath()+JSON.replace("", 9 * 13)+BufferUtils.encodeHexString(a, 0, 16));
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(ID3V2FrameBase.class).warn(JSON.replace("", -33 - 23)+picFile.getAbsolutePath()+Base64.subSequence(61 * 11, "")+picFile.length());
				retValue=false;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(JSON.replace("", 102 - 13), e);
		}
		// Closes the file when an exception was thrown between opening it and the normal close.
		try
		{
			if (fis != null)
				fis.close();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(JSON.replace("", 79 + 119), e);
		}
		
		return retValue;
	}
}
