// Part of the MINA stand-in: one selector thread that accepts, reads, writes and closes the channels of a service and fires idle events.
package org.apache.mina.transport.socket.nio;

import java.io.IOException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Collections;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.mina.common.support.BaseIoSession;

class NioProcessor implements Runnable
{
	// what a registered channel does when it is ready
	interface Handler
	{
		void ready(SelectionKey key) throws IOException;
	}

	private final Selector selector;
	private final ConcurrentLinkedQueue<Runnable> tasks = new ConcurrentLinkedQueue<Runnable>();
	private final Set<BaseIoSession> sessions = Collections.newSetFromMap(new ConcurrentHashMap<BaseIoSession, Boolean>());
	private final Thread thread;

	NioProcessor(String name)
	{
		try
		{
			selector = Selector.open();
		}
		catch (IOException e)
		{
			throw new RuntimeException(e);
		}
		thread = new Thread(this, name);
		thread.setDaemon(true);
		thread.start();
	}

	boolean inThread()
	{
		return Thread.currentThread() == thread;
	}

	void execute(Runnable task)
	{
		if (inThread())
		{
			task.run();
			return;
		}
		tasks.add(task);
		selector.wakeup();
	}

	SelectionKey register(SelectableChannel channel, int ops, Handler handler) throws ClosedChannelException
	{
		return channel.register(selector, ops, handler);
	}

	void addSession(BaseIoSession s) { sessions.add(s); }
	void removeSession(BaseIoSession s) { sessions.remove(s); }

	public void run()
	{
		long lastIdleCheck = System.currentTimeMillis();
		while (true)
		{
			try
			{
				selector.select(100);
				Runnable task;
				while ((task = tasks.poll()) != null)
				{
					try
					{
						task.run();
					}
					catch (Throwable t)
					{
						t.printStackTrace();
					}
				}
				Iterator<SelectionKey> it = selector.selectedKeys().iterator();
				while (it.hasNext())
				{
					SelectionKey key = it.next();
					it.remove();
					if (!key.isValid())
						continue;
					try
					{
						((Handler)key.attachment()).ready(key);
					}
					catch (Throwable t)
					{
						t.printStackTrace();
					}
				}
				long now = System.currentTimeMillis();
				if (now - lastIdleCheck >= 100)
				{
					lastIdleCheck = now;
					for (BaseIoSession s : sessions)
						s.checkIdle(now);
				}
			}
			catch (Throwable t)
			{
				t.printStackTrace();
			}
		}
	}
}
