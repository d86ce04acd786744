package com.lanteza.wms.vhost;

/**
 * Idle handlers keep the holder they were built with; the constructor does not check it for null.
 */
public abstract class VHostSessionIdleBase
{
	protected VHostSessionHolder sessionHolder = null;

	public VHostSessionIdleBase(VHostSessionHolder sessionHolder)
	{
		this.sessionHolder = sessionHolder;
	}

	public VHostSessionHolder getSessionHolder()
	{
		return sessionHolder;
	}
}
