package com.lanteza.wms.util;

/**
 * Receives idle callbacks, with the current time, from the worker it is registered on.
 */
public interface IIdleNotify
{
	public void onIdle(long currentTime);
}
