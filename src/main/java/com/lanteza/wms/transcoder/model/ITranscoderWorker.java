package com.lanteza.wms.transcoder.model;

/**
 * A transcoder worker that can be stopped with destroy and asked whether it still runs.
 */
public interface ITranscoderWorker
{
	public void destroy();

	public String getContextStr();

	public boolean isRunning();
}
