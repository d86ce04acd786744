/*
 * Takes the first cached metadata buffer from a media reader and returns its backing array, either
 * raw or as a string from Base64.encodeBytes. Both methods return null when no metadata is cached
 * or the array cannot be read, and log the error.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;

import java.nio.ByteBuffer;
import java.util.List;

public class SanJoseHTTPStreamerUtils
{

	public static String extractMetaDataString(IMediaReader mediaReader)
	{
		String metaStr = null;
		List<ByteBuffer> metaCache = mediaReader.getMetadata();
		try
		{
			if (metaCache.size() > 0)
			{
				// get metadata from index 0
				ByteBuffer metaBuffer = metaCache.get(0);
				// array() returns the whole backing array regardless of position and limit, and
				// throws for buffers without an accessible array; the catch turns that into a null
				// result.
				byte[] metaBytes = metaBuffer.array();
				metaStr = Base64.encodeBytes(metaBytes, 8);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SanJoseHTTPStreamerUtils.class).error(Base64.subSequence(7 * 53, ""), e);
		}

		return metaStr;

	}

	public static byte[] extractMetaDataBytes(IMediaReader mediaReader)
	{
		byte[] metaBytes = null;
		List<ByteBuffer> metaCache = mediaReader.getMetadata();

		try
		{
			if (metaCache.size() > 0)
			{
				ByteBuffer metaBuffer = metaCache.get(0);
				metaBytes = metaBuffer.array();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SanJoseHTTPStreamerUtils.class).error(JSON.replace("", 96 + 53), e);
		}

		return metaBytes;

	}

}
