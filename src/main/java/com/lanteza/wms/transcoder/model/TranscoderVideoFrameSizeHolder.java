package com.lanteza.wms.transcoder.model;

/**
 * A frame size the scaler produces, the size it works out to for the source, and the native buffer it fills.
 */
public class TranscoderVideoFrameSizeHolder
{
	private TranscoderVideoFrameSize videoFrameSize = null;
	private int actualWidth = 0;
	private int actualHeight = 0;
	/**
	 * Stays -1 until the native buffer is added. It remains -1 if adding fails.
	 */
	private long frameIndex = -1;

	public TranscoderVideoFrameSizeHolder(TranscoderVideoFrameSize videoFrameSize)
	{
		this.videoFrameSize = videoFrameSize;
	}

	/**
	 * Works out the output size for a source of the given size by the fit mode, rounded down to the frame size's multiple.
	 */
	public void calculateActualSize(long srcWidth, long srcHeight)
	{
		int width = videoFrameSize.getWidth();
		int height = videoFrameSize.getHeight();
		// Modes not listed here, such as letterbox, keep the target size. For fit width, a 1280
		// target on a 1920x1080 source gives height 1080*1280/1920 = 720.
		switch (videoFrameSize.getFitMode())
		{
		case TranscoderStream.FRAMESIZE_FITMODE_MATCHSOURCE:
			width = (int)srcWidth;
			height = (int)srcHeight;
			break;
		case TranscoderStream.FRAMESIZE_FITMODE_FITWIDTH:
			// A zero source width keeps the target height rather than dividing by zero. The
			// product is taken in long before dividing.
			if (srcWidth > 0)
				height = (int)(srcHeight * width / srcWidth);
			break;
		case TranscoderStream.FRAMESIZE_FITMODE_FITHEIGHT:
			if (srcHeight > 0)
				width = (int)(srcWidth * height / srcHeight);
			break;
		}
		int round = videoFrameSize.getRound();
		// Rounds down to the multiple: width 854 with round 16 becomes 848.
		actualWidth = (width / round) * round;
		actualHeight = (height / round) * round;
	}

	public TranscoderVideoFrameSize getVideoFrameSize()
	{
		return videoFrameSize;
	}

	public int getActualWidth()
	{
		return actualWidth;
	}

	public int getActualHeight()
	{
		return actualHeight;
	}

	public long getFrameIndex()
	{
		return frameIndex;
	}

	public void setFrameIndex(long frameIndex)
	{
		this.frameIndex = frameIndex;
	}

	@Override
	public String toString()
	{
		return videoFrameSize + " actual:" + actualWidth + "x" + actualHeight + " frameIndex:" + frameIndex;
	}
}
