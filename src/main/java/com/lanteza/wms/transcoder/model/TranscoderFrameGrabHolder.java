package com.lanteza.wms.transcoder.model;

/**
 * A frame grab asked of a stream: who gets the frame, and the size it is grabbed at (0: the decoded size).
 */
public class TranscoderFrameGrabHolder
{
	public ITranscoderFrameGrabResult result = null;
	public int width = 0;
	public int height = 0;

	/**
	 * Width and height stay 0, so the frame is grabbed at the decoded size.
	 */
	public TranscoderFrameGrabHolder(ITranscoderFrameGrabResult result)
	{
		this.result = result;
	}

	public TranscoderFrameGrabHolder(ITranscoderFrameGrabResult result, int width, int height)
	{
		this.result = result;
		this.width = width;
		this.height = height;
	}
}
