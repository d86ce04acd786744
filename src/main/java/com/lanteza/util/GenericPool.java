package com.lanteza.util;

import java.util.ArrayDeque;
import java.util.Deque;

// A pool of up to maxSize objects made by a factory; acquire() waits while all are in use.
public class GenericPool<T>
{
	private IGenericPoolFactory<T> factory;
	private int maxSize;
	private Deque<T> idle = new ArrayDeque<T>();
	private int activeCount = 0;
	private int waitingCount = 0;

	public GenericPool(IGenericPoolFactory<T> factory, int maxSize)
	{
		this.factory = factory;
		this.maxSize = maxSize;
	}

	public synchronized T acquire() throws InterruptedException
	{
		// maxSize 0 or less means no limit; waits only when nothing is idle and the limit is
		// reached.
		while (idle.isEmpty() && maxSize > 0 && activeCount >= maxSize)
		{
			waitingCount++;
			try
			{
				wait();
			}
			finally
			{
				waitingCount--;
			}
		}
		// New objects are made only when none is idle, under the pool lock.
		T obj = idle.isEmpty() ? factory.create() : idle.pop();
		activeCount++;
		return obj;
	}

	public synchronized void release(T obj)
	{
		// Releasing null frees a slot but adds nothing to the idle list.
		activeCount--;
		if (obj != null)
			idle.push(obj);
		notifyAll();
	}

	public synchronized int getActiveCount() { return activeCount; }
	public synchronized int getWaitingCount() { return waitingCount; }
	public int getMaxSize() { return maxSize; }
}
