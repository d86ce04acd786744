/*
 * Base holder for per-media source settings: a logStop flag that starts false and an
 * implementation number that starts at 0. Its init does nothing.
 */
package com.lanteza.wms.transcoder.model;

public class TranscoderStreamSourceBase 
{
	protected boolean logStop=false;
	protected int implementation=0;
	
	public void init(LiveStreamTranscoder transcoder,TranscoderStream stream)
	{
	}
	
	public boolean isLogStop() 
	{
		return logStop;
	}

	public void setLogStop(boolean logStop) 
	{
		this.logStop = logStop;
	}

	public int getImplementation() {
		return implementation;
	}

	public void setImplementation(int implementation) {
		this.implementation = implementation;
	}
}
