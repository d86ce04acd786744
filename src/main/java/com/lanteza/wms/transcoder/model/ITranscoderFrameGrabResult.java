package com.lanteza.wms.transcoder.model;

public interface ITranscoderFrameGrabResult
{
	/**
	 * Receives a grabbed frame; TranscoderFrameGrabRunner logs anything thrown here.
	 */
	public void onGrabFrame(TranscoderNativeVideoFrame videoFrame);
}
