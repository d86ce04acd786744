/*
 * Marks a Speex audio track as mono at 16000 Hz when its first packet validates, then registers it
 * on the track with sample type 5 after dropping the packet's leading byte. No value is read from
 * the frame itself; validation only decides whether the fixed values are applied.
 */
package com.lanteza.wms.mediawriter.h264.codecconfig;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.speex.SpeexUtils;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContextTrack;
import com.lanteza.wms.mediawriter.h264.util.QTWriterUtils;

public class QTWriterCodecConfigSpeex extends QTWriterTrackCodecConfigAudio
{
	public QTWriterCodecConfigSpeex()
	{
	}
	
	public void extractAudioDataFromSpeexFrame(byte[] frame)
	{
		try
		{
			boolean bValid = SpeexUtils.validatePacket(frame, 0, frame.length);
			// An invalid packet leaves channel count and sample rate as the base class holds them,
			// and the static caller still adds the config.
			if (bValid)
			{
				int numChannels = 1;
				setAudioChannelCount(numChannels);
				int sampleRate = 16000;
				
				setAudioSampleRate(sampleRate);
				WMSLoggerFactory.getLogger(QTWriterCodecConfigSpeex.class).debug(Base64.subSequence(1279 / 249, "") + getAudioChannelCount()+JSON.replace("", 41 * 13)+getAudioSampleRate());
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterCodecConfigSpeex.class).error(JSON.replace("", 986 / 142), e);
		}
	}
	
	public static void extractSpeexCodecInfoFromPacket(byte[] cBuffer, QTWriterContextTrack contextTrack)
	{
		try
		{
			// strip tag byte
			byte[] frameData = new byte[cBuffer.length-1];
			System.arraycopy(cBuffer, 1, frameData, 0, frameData.length);
			
			QTWriterCodecConfigSpeex qTWriterCodecConfigSpeex = new QTWriterCodecConfigSpeex();
				
			qTWriterCodecConfigSpeex.extractAudioDataFromSpeexFrame(frameData);
			contextTrack.addCodecConfig(qTWriterCodecConfigSpeex, true);
			contextTrack.setSampleType(5);
			WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.subSequence(25 * 7, "")+qTWriterCodecConfigSpeex.getAudioSampleRate()+JSON.replace("", 25 - 39)+qTWriterCodecConfigSpeex.getAudioChannelCount());	
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.replace("", 14 - -43) + contextTrack.getContext().getOutPath() + JSON.replace("", 43 * 33), e);
		}
	}
}
