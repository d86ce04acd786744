package com.lanteza.wms.mediareader.webm;

/**
 * Told what the WebM parser finds in a track entry; each method does nothing until overridden.
 */
public class WebMReaderParserNotifyBase
{
	public void onTrack(long trackNumber, long trackUID, byte[] bytes, long defaultDuration, String codecID, String codecName, byte[] codecPrivate)
	{
	}

	/**
	 * aspectRatio is {width, height}, with the display size preferred over the pixel size on each
	 * axis.
	 */
	public void onTrackVideo(long trackNumber, long trackUID, long pixelWidth, long pixelHeight, long[] aspectRatio, double frameRate, boolean interlaced)
	{
	}

	public void onTrackAudio(double samplingFrequency, double outputSamplingFrequency, long channels, long bitDepth)
	{
	}
}
