// The project's own reentrant read/write lock in the backport package: java.util.concurrent's ReentrantReadWriteLock.
package edu.emory.mathcs.backport.java.util.concurrent.locks;

import java.util.concurrent.locks.ReentrantReadWriteLock;

public class WMSReentrantReadWriteLock extends ReentrantReadWriteLock implements WMSReadWriteLock
{
	public WMSReentrantReadWriteLock()
	{
	}

	/**
	 * fair is passed straight to ReentrantReadWriteLock; the no-argument constructor leaves the
	 * lock nonfair.
	 */
	public WMSReentrantReadWriteLock(boolean fair)
	{
		super(fair);
	}
}
