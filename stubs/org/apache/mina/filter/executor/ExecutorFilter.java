// Stand-in for MINA's org.apache.mina.filter.executor.ExecutorFilter: hands the events after it to an executor, in order for each session.
package org.apache.mina.filter.executor;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Executor;

import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoFilterAdapter;
import org.apache.mina.common.IoSession;

public class ExecutorFilter extends IoFilterAdapter
{
	private final Executor executor;
	private final Map<IoSession, Deque<Runnable>> queues = new WeakHashMap<IoSession, Deque<Runnable>>();

	public ExecutorFilter(Executor executor)
	{
		this.executor = executor;
	}

	public Executor getExecutor()
	{
		return executor;
	}

	private void fire(IoSession session, Runnable event)
	{
		final Deque<Runnable> q;
		boolean start;
		synchronized (queues)
		{
			Deque<Runnable> existing = queues.get(session);
			if (existing == null)
			{
				existing = new ArrayDeque<Runnable>();
				queues.put(session, existing);
			}
			q = existing;
		}
		synchronized (q)
		{
			start = q.isEmpty();
			q.add(event);
		}
		if (!start)
			return;
		executor.execute(new Runnable()
		{
			public void run()
			{
				while (true)
				{
					Runnable r;
					synchronized (q)
					{
						r = q.peek();
					}
					if (r == null)
						return;
					try
					{
						r.run();
					}
					catch (Throwable t)
					{
						t.printStackTrace();
					}
					synchronized (q)
					{
						q.poll();
						if (q.isEmpty())
							return;
					}
				}
			}
		});
	}

	public void sessionOpened(final NextFilter nextFilter, final IoSession session) { fire(session, new Runnable() { public void run() { nextFilter.sessionOpened(session); } }); }
	public void sessionClosed(final NextFilter nextFilter, final IoSession session) { fire(session, new Runnable() { public void run() { nextFilter.sessionClosed(session); } }); }
	public void sessionIdle(final NextFilter nextFilter, final IoSession session, final IdleStatus status) { fire(session, new Runnable() { public void run() { nextFilter.sessionIdle(session, status); } }); }
	public void exceptionCaught(final NextFilter nextFilter, final IoSession session, final Throwable cause) { fire(session, new Runnable() { public void run() { nextFilter.exceptionCaught(session, cause); } }); }
	public void messageReceived(final NextFilter nextFilter, final IoSession session, final Object message) { fire(session, new Runnable() { public void run() { nextFilter.messageReceived(session, message); } }); }
	public void messageSent(final NextFilter nextFilter, final IoSession session, final Object message) { fire(session, new Runnable() { public void run() { nextFilter.messageSent(session, message); } }); }
}
