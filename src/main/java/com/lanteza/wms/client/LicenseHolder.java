package com.lanteza.wms.client;

/**
 * One licensed session (transcoder, dvr recorder...) as the licence counters see it: valid only once a
 * licence counter has accepted it.
 */
public class LicenseHolder
{
	private boolean grabbed = false;
	private boolean accepted = false;

	/**
	 * Succeeds once until released; the accepted flag is fixed at that first grab.
	 */
	public synchronized boolean grabConnection(boolean accepted)
	{
		if (grabbed)
			return false;
		grabbed = true;
		this.accepted = accepted;
		return true;
	}

	/**
	 * Returns {was grabbed, was accepted} and resets both, so a second release returns {false,
	 * false}.
	 */
	public synchronized boolean[] releaseConnection()
	{
		boolean[] vals = new boolean[] {grabbed, accepted};
		grabbed = false;
		accepted = false;
		return vals;
	}

	public synchronized boolean isValid()
	{
		return grabbed && accepted;
	}
}
