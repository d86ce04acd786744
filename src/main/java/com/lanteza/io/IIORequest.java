package com.lanteza.io;

// a request run by the IOScheduler; state 0 = idle, 1 = queued, 2 = running
public interface IIORequest
{
	/**
	 * ScheduledRandomAccessReaderWrapper waits while this is not 0 and redirects the request while
	 * it is 1.
	 */
	public int getState();

	public void setState(int state);
}
