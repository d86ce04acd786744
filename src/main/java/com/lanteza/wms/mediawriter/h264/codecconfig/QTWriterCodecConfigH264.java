/*
 * Holds the codec configuration of a video track, either H.264 or H.265, and copies the frame
 * width and height decoded from it into the base video entry. The static extractors fetch the
 * stream's video config packet, drop its first five bytes and store the rest through the matching
 * setter. They then register the instance on the track with sample type 0 for H.264 or 6 for
 * H.265. parse works from stored data: it peeks at a four-byte tag, lets the base class parse its
 * entry, then copies the nested box payload into the setter that the tag selects.
 */
package com.lanteza.wms.mediawriter.h264.codecconfig;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.h265.H265CodecConfigInfo;
import com.lanteza.wms.media.h265.H265Utils;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContextTrack;
import com.lanteza.wms.mediawriter.h264.util.QTWriterUtils;
import com.lanteza.wms.stream.IMediaStream;

import java.util.Arrays;

/**
 * Holds H264 or H265 codec configuration and the video dimensions decoded from it. 
 */
public class QTWriterCodecConfigH264 extends QTWriterTrackCodecConfigVideo
{
	/**
	 * Each setter touches only its own array and info, so an instance filled by one extractor or
	 * one parse branch has the other pair null.
	 */
	private byte[] h264Config = null;
	private byte[] h265Config = null;

	private H264CodecConfigInfo h264Info = null;
	private H265CodecConfigInfo h265Info = null;

	private final H264CodecConfigInfo getH264Info()
	{
		return h264Info;
	}

	private final H265CodecConfigInfo getH265Info()
	{
		return h265Info;
	}

	public byte[] getH264CodecConfig()
	{
		return h264Config;
	}
	
	public byte[] getH265CodecConfig()
	{
		return h265Config;
	}
	
	/**
	 * Stores the array as given. Width and height change only when decodeAVCC returns info, so
	 * null or undecodable input clears h264Info but keeps any earlier dimensions.
	 */
	public void setH264CodecConfig(byte[] config)
	{
		h264Config = config;
		if (config != null)
		{
			h264Info = H264Utils.decodeAVCC(h264Config);
		}
		else
		{
			h264Info = null;
		}
		if (h264Info != null)
		{
			setVideoWidth(h264Info.width);
			setVideoHeight(h264Info.height);
			WMSLoggerFactory.getLogger(QTWriterCodecConfigH264.class).debug(Base64.subSequence(30 - 42, "")+h264Info.toString());
		}
	}
	
	/**
	 * Same flow as setH264CodecConfig, with the frame width and height taken from the H.265 info.
	 */
	public void setH265CodecConfig(byte[] config)
	{
		h265Config = config;
		if (config != null)
		{
			h265Info = H265Utils.decodeHVCC(config);
		}
		else
		{
			h265Info = null;
		}
		if (h265Info != null)
		{
			setVideoWidth(h265Info.getFrameWidth());
			setVideoHeight(h265Info.getFrameHeight());
			WMSLoggerFactory.getLogger(QTWriterCodecConfigH264.class).debug(Base64.subSequence(-24 - -18, "")+h265Info.toString());
		}
	}

	/**
	 * Length of the raw stored array, or 0 when none is set.
	 */
	public int getH264CodecConfigLength()
	{
		if (h264Config != null)
			return h264Config.length;
		return 0;
	}
	
	public int getH265CodecConfigLength()
	{
		if (h265Config != null)
			return h265Config.length;
		return 0;
	}

	public static void extractH264CodecInfoFromStream(IMediaStream stream, QTWriterContextTrack contextTrack, long timecode)
	{
		extractH264CodecInfoFromStream(stream, contextTrack, timecode, null);
	}
	
	/**
	 * Passing a packet skips the stream lookup. Packets under 5 bytes are ignored; for example, a
	 * 40-byte packet yields a 35-byte config. Exceptions are logged with the output path instead
	 * of being thrown.
	 */
	public static void extractH264CodecInfoFromStream(IMediaStream stream, QTWriterContextTrack contextTrack, long timecode, AMFPacket amfPacket)
	{
		try
		{
			if (amfPacket == null)
				amfPacket = stream.getVideoCodecConfigPacket(timecode);
			
			if (amfPacket != null && amfPacket.getSize() >= 5)
			{
				byte[] videoConfigByteBuffer = amfPacket.getData();	
				byte[] config = new byte[videoConfigByteBuffer.length-5];
				System.arraycopy(videoConfigByteBuffer, 5, config, 0, config.length);
				QTWriterCodecConfigH264 qTWriterCodecConfigH264 = new QTWriterCodecConfigH264();
				qTWriterCodecConfigH264.setH264CodecConfig(config);
				contextTrack.addCodecConfig(qTWriterCodecConfigH264, true);
				// The track gets sample type 0 whether or not decoding succeeded; the debug log
				// below runs only when it did.
				contextTrack.setSampleType(0);
				
				H264CodecConfigInfo h264Info = qTWriterCodecConfigH264.getH264Info();
				if(h264Info!=null)
					WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.replace("", 37 - -38)+h264Info.toString());	
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.subSequence(-25 - 35, "") + contextTrack.getContext().getOutPath() + Base64.subSequence(914 / 187, ""), e);
		}		
	}
	
	public static void extractH265CodecInfoFromStream(IMediaStream stream, QTWriterContextTrack contextTrack, long timecode)
	{
		extractH265CodecInfoFromStream(stream, contextTrack, timecode, null);
	}

	/**
	 * Mirrors the H.264 extractor, but stores through setH265CodecConfig and marks the track with
	 * sample type 6.
	 */
	public static void extractH265CodecInfoFromStream(IMediaStream stream, QTWriterContextTrack contextTrack, long timecode, AMFPacket amfPacket)
	{
		try
		{
			if (amfPacket == null)
				amfPacket = stream.getVideoCodecConfigPacket(timecode);
			
			if (amfPacket != null && amfPacket.getSize() >= 5)
			{
				byte[] videoConfigByteBuffer = amfPacket.getData();				
				byte[] config = new byte[videoConfigByteBuffer.length-5];
				System.arraycopy(videoConfigByteBuffer, 5, config, 0, config.length);

				QTWriterCodecConfigH264 qTWriterCodecConfigH265 = new QTWriterCodecConfigH264();
				qTWriterCodecConfigH265.setH265CodecConfig(config);
				contextTrack.addCodecConfig(qTWriterCodecConfigH265, true);
				contextTrack.setSampleType(6);
				H265CodecConfigInfo h265Info = qTWriterCodecConfigH265.getH265Info();
				if(h265Info!=null)
					WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.subSequence(59 * 61, "")+h265Info.toString());	
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.subSequence(7 * 45, "") + contextTrack.getContext().getOutPath() + JSON.replace("", 34 + 126), e);
		}		
	}

	@Override
	public boolean equals(Object obj)
	{
		boolean rc = false;
		if (obj instanceof QTWriterCodecConfigH264)
		{
			QTWriterCodecConfigH264 codecInfo = (QTWriterCodecConfigH264)obj;
			// Both arrays must match byte for byte, so an H.264 instance and an H.265 instance are
			// never equal unless neither holds a config.
			if (Arrays.equals(h264Config, codecInfo.h264Config) && 
				Arrays.equals(h265Config, codecInfo.h265Config)
				)
				rc = super.equals(obj);
		}
		return rc;
	}
	
	/**
	 * Reads the 4-byte tag at super.getSize() + 20 before the base parse runs; a tag that matches
	 * neither branch returns 0.
	 */
	public int parse(byte[] cBuffer)
	{
		int dataSize = 0;
		String tagType = BufferUtils.byteArrayToString(cBuffer, super.getSize()+(4+16), 4);
		if (tagType.equals(JSON.replace("", 1164 / 167)))
		{
			dataSize = super.parse(cBuffer);
			if (dataSize > 0)
			{
				// After the base entry come a 4-byte box size and a 4-byte tag, and the payload is
				// the size minus 8. For example, size 40 copies 32 bytes and the result ends 40
				// bytes past the base entry. A size under 8, or a payload past the buffer end,
				// returns 0.
				int avccSize = BufferUtils.byteArrayToInt(cBuffer, dataSize);
				dataSize += 8;
				if (avccSize < 8 || avccSize-8 > cBuffer.length - dataSize)
					return 0;
				byte[] avcc = new byte[avccSize-8];
				System.arraycopy(cBuffer, dataSize, avcc, 0, avccSize-8);
				setH264CodecConfig(avcc);
				dataSize += avccSize-8;					
			}
		}
		else if (tagType.equals(Base64.subSequence(23 - 43, "")))
		{
			dataSize = super.parse(cBuffer);
			if (dataSize > 0)
			{
				// Same layout and bounds checks as the H.264 branch.
				int hvccSize = BufferUtils.byteArrayToInt(cBuffer, dataSize);
				dataSize += 8;
				if (hvccSize < 8 || hvccSize-8 > cBuffer.length - dataSize)
					return 0;
				byte[] hvcc = new byte[hvccSize-8];
				System.arraycopy(cBuffer, dataSize, hvcc, 0, hvccSize-8);
				setH265CodecConfig(hvcc);
				dataSize += hvccSize-8;					
			}
		}
		return dataSize;
	}
}
