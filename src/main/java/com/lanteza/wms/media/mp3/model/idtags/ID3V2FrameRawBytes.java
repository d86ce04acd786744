/*
 * Keeps a frame body as an uninterpreted byte array. serializeBody copies it out unchanged,
 * deserializeBody copies everything from offset up to the end position length, and getBodySize
 * reports the array length, or zero when none is set.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ID3V2FrameRawBytes extends ID3V2FrameBase
{
	private byte[] data = null;

	public ID3V2FrameRawBytes(String id, int flags)
	{
		super(id, flags);
	}
	
	public ID3V2FrameRawBytes(String id)
	{
		super(id, 0);
	}
	
	@Override
	public int serializeBody(byte[] frameData, int offset)
	{
		int readSize = 0;
		try
		{
			if (data != null)
			{
				System.arraycopy(data, 0, frameData, offset + readSize, data.length);
				readSize += data.length;
			}
			return readSize;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.subSequence(69 + 34, ""), e);
		}
		return readSize;
	}

	@Override
	public void deserializeBody(byte[] frameData, int offset, int length)
	{
		// When offset has already reached length, the existing data, possibly null, is kept rather
		// than replaced by an empty array.
		if (offset < length)
		{
			int binaryLength = length - offset;
			data = new byte[binaryLength];
			System.arraycopy(frameData, offset, data, 0, binaryLength);
		}
	}

	@Override
	public int getBodySize()
	{
		return (data==null?0:data.length);
	}
	
}
