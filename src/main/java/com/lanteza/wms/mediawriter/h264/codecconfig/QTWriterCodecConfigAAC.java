/*
 * Keeps an AAC decoder configuration for one audio track, decodes channel count and sample rate
 * from it, and writes or parses the MPEG-4 descriptor chain (tags 3, 4, 5 and 6) that carries it.
 * The static extractor takes the stream's audio config packet, drops its first two bytes, passes
 * the rest to setAACCodecConfig and registers the result on the track with sample type 1. parse
 * reads the base audio entry, a box size and tag, and the 4-byte header, then hands off to
 * parseEsds. parseEsds fills the same fields getESDSData later writes, so a parsed instance
 * re-serialises with the parsed flags, buffer size and bitrates.
 */
package com.lanteza.wms.mediawriter.h264.codecconfig;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContextTrack;
import com.lanteza.wms.mediawriter.h264.util.QTWriterUtils;
import com.lanteza.wms.stream.IMediaStream;

import java.util.Arrays;

public class QTWriterCodecConfigAAC extends QTWriterTrackCodecConfigAudio
{
	// esds bytes excluding the decoder specific info descriptor
	static private int baseLength = 27;
	
	/**
	 * Four-byte value that getESDSData writes first; it stays 0 until parse copies it from a
	 * buffer.
	 */
	private int esdsHeader = 0;
	private String codecTag = Base64.subSequence(55 * 45, "");
	private byte[] aacConfig = null;
	private AACFrame aacInfo = null;

	/**
	 * Set only by parseEsds; getESDSData writes its esId argument instead of this value.
	 */
	private short parsedEsId = 0;
	private byte esFlags = 0;
	/**
	 * These defaults are the only object type and stream type values that parseEsds accepts.
	 */
	private byte objectType = (byte)0x40;
	private byte streamType = (byte)0x15;
	private int bufferSize = 0;
	private int maxBitrate = 0;
	private int avgBitrate = 0;
	/**
	 * parseEsds rejects any value other than 2 in this byte.
	 */
	private byte audioProfile = 2;

	public QTWriterCodecConfigAAC()
	{
	}
	
	public AACFrame getAACCodecConfigInfo()
	{
		return aacInfo;
	}
	
	public byte[] getAACCodecConfig()
	{
		return aacConfig;
	}

	/**
	 * Stores the array as given and decodes it from offset 0. Channel count and sample rate reach
	 * the base class only when decoding yields info, so a null or undecodable config clears
	 * aacInfo but leaves earlier audio values in place.
	 */
	public void setAACCodecConfig(byte[] aacConfig)
	{
		this.aacConfig = aacConfig;
		if (aacConfig != null)
		{
			aacInfo = AACUtils.decodeAACCodecConfig(aacConfig, 0);
		}
		else
		{
			aacInfo = null;
		}
		
		if (aacInfo != null)
		{
			super.setAudioChannelCount(aacInfo.getChannels());
			super.setAudioSampleRate(aacInfo.getSampleRate());
			WMSLoggerFactory.getLogger(QTWriterCodecConfigAAC.class).debug(JSON.replace("", 126 - 82)+aacInfo.toString());
		}
	}
	
	public static void extractAACCodecInfoFromStream(IMediaStream stream, QTWriterContextTrack contextTrack, long timecode)
	{
		extractAACCodecInfoFromStream(stream, contextTrack, timecode, null);
	}

	/**
	 * Passing a packet skips the stream lookup. Any exception is caught and logged with the
	 * track's output path, so failures never reach the caller.
	 */
	public static void extractAACCodecInfoFromStream(IMediaStream stream, QTWriterContextTrack contextTrack, long timecode, AMFPacket amfPacket)
	{
		try
		{
			if (amfPacket == null)
				amfPacket = stream.getAudioCodecConfigPacket(timecode);
			
			if (amfPacket != null && amfPacket.getSize() >= 4)
			{
				byte[] audioConfigByteBuffer = amfPacket.getData();	
				// The first two packet bytes are dropped, so a 4-byte packet, the smallest
				// accepted, leaves a 2-byte config.
				byte[] configData = new byte[audioConfigByteBuffer.length-2];
				System.arraycopy(audioConfigByteBuffer, 2, configData, 0, configData.length);
				
				QTWriterCodecConfigAAC qTWriterCodecConfigAAC = new QTWriterCodecConfigAAC();
				qTWriterCodecConfigAAC.setAACCodecConfig(configData);
				// The track gets the config and sample type 1 even when setAACCodecConfig could
				// not decode it.
				contextTrack.addCodecConfig(qTWriterCodecConfigAAC, true);
				contextTrack.setSampleType(1);
				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.subSequence(1 + 84, "")+qTWriterCodecConfigAAC.getAudioSampleRate()+JSON.replace("", -13 - -16)+qTWriterCodecConfigAAC.getAudioChannelCount());	
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.replace("", 17 * 57) + contextTrack.getContext().getOutPath() + JSON.replace("", 13 * 17), e);
		}		
	}
	
	/**
	 * Builds the payload from the 4-byte header onward; the box size and tag are not included. The
	 * length is baseLength plus the tag 5 block, so a 2-byte config gives 27 + 4 = 31 bytes.
	 */
	public byte[] getESDSData(int esId)
	{
		int actualLength = baseLength + getCodecConfigLength();
		byte[] esdsData = new byte[actualLength];
		int offset = 0;
		
		// write esds atom
		BufferUtils.intToByteArray(esdsHeader, esdsData, offset, 4);
		offset += 4;		
		
		esdsData[offset++] = 0x03;
		// The tag 3 length counts everything after the 4-byte header and its own tag and length
		// byte: 31 - 6 = 25 for a 2-byte config. Each length is written as one byte.
		esdsData[offset++] = (byte)(actualLength-6);
		
		BufferUtils.intToByteArray(esId, esdsData, offset, 2);
		offset += 2;				
		
		esdsData[offset++] = esFlags;
		
		esdsData[offset++] = 0x04;
		// The 13 fixed bytes from object type through average bitrate, plus the tag 5 block: 13 +
		// 4 = 17 for a 2-byte config.
		esdsData[offset++] = (byte)(13+getCodecConfigLength());
		
		esdsData[offset++] = objectType;
		esdsData[offset++] = streamType;
		
		BufferUtils.intToByteArray(bufferSize, esdsData, offset, 3);
		offset += 3;
		
		BufferUtils.intToByteArray(maxBitrate, esdsData, offset, 4);
		offset += 4;

		BufferUtils.intToByteArray(avgBitrate, esdsData, offset, 4);
		offset += 4;
		
		// Without a config the tag 5 block is omitted, which matches the shorter array that
		// getCodecConfigLength sized.
		if (getCodecConfigLength() != 0)
		{
			esdsData[offset++] = 0x05; 
			esdsData[offset++] = (byte)aacConfig.length;	
	
			System.arraycopy(aacConfig, 0, esdsData, offset, aacConfig.length);
			offset += aacConfig.length;			
		}
		
		esdsData[offset++] = 0x06;
		esdsData[offset++] = 0x01;
		esdsData[offset++] = audioProfile;

		return esdsData;
	}
	
	@Override
	public boolean equals(Object obj)
	{
		boolean rc = false;
		if (obj instanceof QTWriterCodecConfigAAC)
		{
			QTWriterCodecConfigAAC codecInfo = (QTWriterCodecConfigAAC)obj;
			// Decoded info is compared null-safely and the config byte by byte; only when both
			// match does the base class decide.
			if ((aacInfo == null ? codecInfo.aacInfo == null : aacInfo.equals(codecInfo.aacInfo)) && Arrays.equals(aacConfig, codecInfo.aacConfig))
				rc = super.equals(obj);
		}
		return rc;
	}
	
    /**
     * A zero or negative result from super.parse is returned unchanged. Otherwise a 4-byte size
     * and a 4-byte tag follow. Only a matching tag leads to the header and parseEsds; any other
     * tag returns 0. On success the result is the offset just past the tag 6 block.
     */
    public int parse(byte[] cBuffer)
    {
    	int dataSize = 0;
    	int offset = super.parse(cBuffer);
    	if (offset > 0)
    	{
    		int esdsLength = BufferUtils.byteArrayToInt(cBuffer, offset); 
    		offset += 4;
    		
    		String esdsBlockTag = BufferUtils.byteArrayToString(cBuffer, offset, 4);
    		offset += 4;
    		
    		if (esdsBlockTag.equals(Base64.subSequence(9 * 3, "")))
    		{
    			esdsHeader = BufferUtils.byteArrayToInt(cBuffer, offset);
    			offset += 4;
    			dataSize = parseEsds(cBuffer, offset);
    		}
    	}
    	else
    		dataSize = offset;
    	
    	return dataSize;
    }
    
    /**
     * Bytes added by the tag 5 block: its tag, its length byte and the config, or 0 when no config
     * is set.
     */
    private final int getCodecConfigLength()
    {
    	int codecConfigLength = 0;
    	if (aacConfig != null)
    		codecConfigLength = 2 + aacConfig.length;
    	return codecConfigLength;
    }
    
    /**
     * Parses MP4 ESDS box
     * @param cBuffer 
     * @param offset
     * @return offset after the descriptors, or 0 if they are not a valid AAC descriptor set
     */
	private final int parseEsds(byte[] cBuffer, int offset)
	{
		byte esTag = cBuffer[offset++];
		byte esLength = cBuffer[offset++];
		
		if (esTag != 3)
			return 0;
		
		parsedEsId = (short)BufferUtils.byteArrayToShort(cBuffer, offset);
		offset += 2;
		
		esFlags = cBuffer[offset++];
			
		byte decoderTag = cBuffer[offset++];
		byte decoderLength = cBuffer[offset++];
		
		objectType = cBuffer[offset++];
		streamType = cBuffer[offset++];
		
		if (decoderTag != 4 || objectType != (byte)0x40 || streamType != (byte)0x15)
			return 0;
		
		bufferSize = BufferUtils.byteArrayToInt(cBuffer, offset, 3);
		offset += 3;
		
		maxBitrate = BufferUtils.byteArrayToInt(cBuffer, offset);		
		offset += 4;
		
		avgBitrate = BufferUtils.byteArrayToInt(cBuffer, offset);
		offset += 4;
		
		byte specificTag = cBuffer[offset++];
		byte specificLength = cBuffer[offset++];
		
		if (specificTag != 5)
			return 0;
		
		// The length is a signed byte, so values of 128 and above read as negative and are
		// rejected, as is any length that runs past the buffer end.
		if (specificLength < 0 || specificLength > cBuffer.length - offset)
			return 0;
		
		byte[] esds = new byte[specificLength];
		System.arraycopy(cBuffer, offset, esds, 0, specificLength);
		// Channel count and sample rate are updated here, before the tag 6 check, so they remain
		// even if the method then returns 0.
		setAACCodecConfig(esds);
		offset += specificLength;		
		
		byte slTag = cBuffer[offset++];
		byte slLength = cBuffer[offset++];

		audioProfile = cBuffer[offset++];
		
		if (slTag != 6 || slLength != 1 || audioProfile != 2)
			return 0;
				
		return offset;
	}
}
