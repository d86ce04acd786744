package com.lanteza.io;

// Runs its target's I/O on a scheduler thread; waiters on this object are woken when it is done.
public class IORequest implements IIORequest, Runnable
{
	private IIOTarget target;
	private int state = 0;

	public IORequest(IIOTarget target)
	{
		this.target = target;
	}

	public synchronized int getState()
	{
		return state;
	}

	public synchronized void setState(int state)
	{
		this.state = state;
	}

	/**
	 * State is 2 while the target runs and goes back to 0 in finally, so a waiter on this object
	 * always wakes, even after an exception.
	 */
	public void run()
	{
		synchronized (this)
		{
			state = 2;
		}
		try
		{
			target.executeIORequest();
		}
		finally
		{
			synchronized (this)
			{
				state = 0;
				notifyAll();
			}
		}
	}
}
