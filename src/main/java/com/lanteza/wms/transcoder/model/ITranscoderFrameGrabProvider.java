package com.lanteza.wms.transcoder.model;

import java.util.List;

public interface ITranscoderFrameGrabProvider
{
	/**
	 * Grabs a frame at its decoded size and passes it to result.
	 */
	public void grabFrame(ITranscoderFrameGrabResult result);

	/**
	 * Grabs at width by height instead of the decoded size.
	 */
	public void grabFrame(ITranscoderFrameGrabResult result, int width, int height);

	/**
	 * Returns the waiting grab requests and empties the queue, so each is served once.
	 */
	public List<TranscoderFrameGrabHolder> getAndClearPendingFrameGrabs();
}
