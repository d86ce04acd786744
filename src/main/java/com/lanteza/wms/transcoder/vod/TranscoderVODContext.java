package com.lanteza.wms.transcoder.vod;

import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

/** The video on demand transcoder encoders of a vhost. */
public class TranscoderVODContext
{
	private IVHost vhost = null;
	/**
	 * Guarded by its own monitor; every access below synchronizes on the list.
	 */
	private List<Object> encoders = new ArrayList<Object>();

	public TranscoderVODContext(IVHost vhost)
	{
		this.vhost = vhost;
	}

	public IVHost getVHost()
	{
		return vhost;
	}

	public void addEncoder(Object encoder)
	{
		synchronized(encoders)
		{
			encoders.add(encoder);
		}
	}

	public void releaseEncoder(Object encoder)
	{
		synchronized(encoders)
		{
			encoders.remove(encoder);
		}
	}

	public void doWatchdog()
	{
	}

	/**
	 * Drops every registered encoder reference without calling anything on them.
	 */
	public void shutdown()
	{
		synchronized(encoders)
		{
			encoders.clear();
		}
	}
}
