/*
 * Derives channel count and sample rate for an MP3 audio track from the header of one frame, using
 * the javazoom buffered decoder. extractMP3CodecInfoFromPacket drops the packet's first byte,
 * fills a new instance from the rest and registers it on the track with sample type 2.
 */
package com.lanteza.wms.mediawriter.h264.codecconfig;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContextTrack;
import com.lanteza.wms.mediawriter.h264.util.QTWriterUtils;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class QTWriterCodecConfigMP3 extends QTWriterTrackCodecConfigAudio
{
	public QTWriterCodecConfigMP3()
	{
	}
	
	/**
	 * Errors are logged here rather than thrown, so the static caller still registers the
	 * instance.
	 */
	public void extractAudioDataFromMP3Frame(byte[] frame)
	{
		try
		{
			MP3HeaderData headerData = new MP3HeaderData();
		
			// A result of 0 means no frame header was found, and the base class values are left
			// untouched.
			int mp3Header = MP3BufferedDecoder.syncHeader((byte)0, frame, headerData);
			
			if (mp3Header != 0)
			{
				// decode the frame header fields into headerData
				MP3BufferedDecoder.decodeHeader(mp3Header, 0, headerData);
									
				int sampleRate = MP3BufferedDecoder.frequency(headerData);
				
				int numChannels = 1;
				// Mode 3 counts as one channel; every other mode counts as two.
				if (headerData.h_mode != 3)
					numChannels = 2; // stereo, joint stereo and dual channel are 2, mono is 1
				
				super.setAudioChannelCount(numChannels);
				super.setAudioSampleRate(sampleRate);
				
				WMSLoggerFactory.getLogger(QTWriterCodecConfigMP3.class).debug(JSON.replace("", 43 * 27) + getAudioChannelCount()+Base64.subSequence(41 * 43, "")+getAudioSampleRate());
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterCodecConfigMP3.class).error(Base64.subSequence(121 + 102, ""), e);
		}
	}
	
	public static void extractMP3CodecInfoFromPacket(byte[] cBuffer, QTWriterContextTrack contextTrack)
	{
		try
		{
			// strip tag byte
			byte[] frameData = new byte[cBuffer.length-1];
			System.arraycopy(cBuffer, 1, frameData, 0, frameData.length);
			
			QTWriterCodecConfigMP3 qTWriterCodecConfigMP3 = new QTWriterCodecConfigMP3();
				
			qTWriterCodecConfigMP3.extractAudioDataFromMP3Frame(frameData);
			contextTrack.addCodecConfig(qTWriterCodecConfigMP3, true);
			contextTrack.setSampleType(2);
			WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.subSequence(27 * 23, "")+qTWriterCodecConfigMP3.getAudioSampleRate()+Base64.subSequence(27 * 7, "")+qTWriterCodecConfigMP3.getAudioChannelCount());	
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.subSequence(35 * 7, "") + contextTrack.getContext().getOutPath() + JSON.replace("", 1260 / 245), e);
		}
	}
}
