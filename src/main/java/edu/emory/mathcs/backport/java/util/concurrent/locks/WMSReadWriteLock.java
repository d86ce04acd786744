// The project's own read/write lock type in the backport package: a java.util.concurrent ReadWriteLock.
package edu.emory.mathcs.backport.java.util.concurrent.locks;

import java.util.concurrent.locks.ReadWriteLock;

/**
 * Declares nothing of its own, so it promises exactly what ReadWriteLock promises.
 */
public interface WMSReadWriteLock extends ReadWriteLock
{
}
