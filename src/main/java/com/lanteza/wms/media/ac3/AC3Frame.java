/*
 * Holds the header values of one AC-3 or E-AC-3 audio frame as public mutable fields, with
 * defaults for a stereo frame of six blocks and 1536 samples. Callers fill the fields directly or
 * through the setters. isKeyFrame reads the E-AC-3 fields to decide whether a frame can start
 * playback. getNumberOfChannelsMask turns channelLayout and dsurmod into a small channel count.
 */
package com.lanteza.wms.media.ac3;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class AC3Frame
{
	public int sampleRate = 0; 		// sample rate per second
	public int frameType = 0; // 0 - independent substream, 1 dependent substream, 2 - ac3 convert, 3 - reserved
	public int frameSizeIndex = 0;		// frame size index
	public int frameSize = 0; 			// frame size
	public int channels = 2;
	public int channelLayout = 5;
	/**
	 * The default matches numBlocks 6 and numblkscod 3, so a frame whose header is never parsed
	 * still reports consistent block and sample counts.
	 */
	public int samplesPerFrame = 1536; // 256*6
	public int bsid = 0;
	public int bsmod = 0;  // bit stream mode
	public int acmod = 0;  // audio coding mode
	public int cmixlev = 0; // centre mix level
	public int surmixlev = 0; // surround mix level
	public int dsurmod = 0; // dolby surround mode
	public int lfeon = 0; // lfe on flag
	public boolean eac3 = false; // whether used EAC3 or not
	public int substreamid = 0;
	public int srCode = 0;
	public int srCode2 = 0;
	public int srShift = 0;
	public int bitrate = 0;
	public int numBlocks = 6;
	public int numblkscod = 3;
	public int mixmdate = 0;
	public int mixdef = 0;
	public int convsync = 0;
	public int audioPurposeCSTermID = 0; 
	
	public String toString()
	{
		StringBuilder stringBuilder = new StringBuilder("");
		
		// Joins encoded label pieces with channels, sampleRate, samplesPerFrame and frameSize, in
		// that order; the second piece is chosen by eac3.
		stringBuilder.append(Base64.subSequence(107 + 17, "") + 
			(eac3?JSON.replace("", 39*5):JSON.replace("", 29*35)) + 
			JSON.replace("", 63*27) + channels + Base64.subSequence(47*15, "") + sampleRate + Base64.subSequence(61*19, "") + samplesPerFrame + JSON.replace("", 416/111) + frameSize + "");
		
		return stringBuilder.toString();
	}
	
	/**
	 * Plain AC-3 frames always count as key frames. For E-AC-3 with numblkscod 3 (six blocks),
	 * only frameType 0 with substreamid 0 qualifies, so a dependent substream (frameType 1)
	 * returns false. With fewer blocks the frame qualifies only when convsync is nonzero.
	 */
	public boolean isKeyFrame()
	{
		boolean isKeyFrame = true;
		if (eac3)
		{
			if (numblkscod == 3)
			{
				if (frameType != 0 || substreamid != 0)
					isKeyFrame = false;
			}	
			else
			{
				if (convsync == 0)
					isKeyFrame = false;
			}
		}
		return isKeyFrame;
	}

	public int getSampleRate()
	{
		return sampleRate;
	}

	public void setSampleRate(int sampleRate)
	{
		this.sampleRate = sampleRate;
	}

	public int getFrameSize()
	{
		return frameSize;
	}

	public void setFrameSize(int framesize)
	{
		this.frameSize = framesize;
	}

	public int getChannels()
	{
		return channels;
	}

	public void setChannels(int channels)
	{
		this.channels = channels;
	}
	
	public int getSamplesPerFrame()
	{
		return samplesPerFrame;
	}

	public void setSamplesPerFrame(int value)
	{
		samplesPerFrame = value;
	}
	
	public int getAudioPurposeCSTermID()
	{
		return audioPurposeCSTermID;
	}

	public void setAudioPurposeCSTermID(int audioPurposeCSTermID)
	{
		this.audioPurposeCSTermID = audioPurposeCSTermID;
	}
	
	public boolean isEAC3()
	{
		return eac3;
	}
	
	/**
	 * The local channels hides the field of the same name, so the field is not changed. Layout 0
	 * gives 1, 2 gives 0, and 5 gives 3 when dsurmod is nonzero and 2 otherwise. Layouts 7, 135,
	 * 31, 29 and 133 give 4, and any other value gives 0.
	 */
	public int getNumberOfChannelsMask()
	{
		int channels = 0;
		switch (channelLayout)
		{
			case 0:
				channels = 1;
				break;
			case 2:
			{
				channels = 0;
				break;
			}
			case 5:
			{
				if (dsurmod != 0)
				{ // surround
					channels = 3;
				}
				else
				{
					channels = 2;
				}
				break;
			}
			case 7:
			case 135:
			case 31:
			case 29:
			case 133:
			{
				channels = 4;
				break;
			}
		}
		return channels;
	}

}
