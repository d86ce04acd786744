// Stand-in for MINA's org.apache.mina.common.IoFuture: the result of an asynchronous I/O operation, waited for with join().
package org.apache.mina.common;

public class IoFuture
{
	protected IoSession session;
	private boolean ready = false;
	private Object value = null;

	public IoFuture(IoSession session)
	{
		this.session = session;
	}

	public IoSession getSession()
	{
		return session;
	}

	public synchronized void join()
	{
		while (!ready)
		{
			try
			{
				wait();
			}
			catch (InterruptedException e)
			{
				Thread.currentThread().interrupt();
				return;
			}
		}
	}

	public synchronized boolean join(long timeoutMillis)
	{
		long end = System.currentTimeMillis() + timeoutMillis;
		while (!ready)
		{
			long left = end - System.currentTimeMillis();
			if (left <= 0)
				break;
			try
			{
				wait(left);
			}
			catch (InterruptedException e)
			{
				Thread.currentThread().interrupt();
				break;
			}
		}
		return ready;
	}

	public synchronized boolean isReady()
	{
		return ready;
	}

	protected synchronized Object getValue()
	{
		return value;
	}

	public synchronized void setValue(Object value)
	{
		if (ready)
			return;
		this.value = value;
		this.ready = true;
		notifyAll();
	}
}
