package com.lanteza.wms.client;

/**
 * Read access to the connection counts; subclasses decide how they are kept.
 */
public abstract class ConnectionCounterBase
{
	public abstract long getCurrent();

	public abstract long getTotal();

	public abstract long getTotalAccepted();

	public abstract long getTotalRejected();
}
