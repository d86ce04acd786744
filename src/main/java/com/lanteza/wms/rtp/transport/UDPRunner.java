package com.lanteza.wms.rtp.transport;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.SocketAddress;
import java.util.LinkedList;
import java.util.concurrent.Executor;

/**
 * Hands received datagrams to their message handler on an executor, one at a time and in order of arrival.
 */
public class UDPRunner implements Runnable
{
	/**
	 * One queued datagram with the handler it goes to.
	 */
	class Message
	{
		SocketAddress address;
		IUDPMessageHandler handler;
		Object message;
	}

	private Executor executor = null;
	private LinkedList<Message> queue = new LinkedList<Message>();
	private boolean scheduled = false;

	public void setExecutor(Executor executor)
	{
		this.executor = executor;
	}

	public Executor getExecutor()
	{
		return executor;
	}

	/**
	 * A null handler drops the message. Without an executor the handler runs at once on the
	 * caller's thread, bypassing the queue.
	 */
	public void handleMessage(SocketAddress address, IUDPMessageHandler handler, Object message)
	{
		if (handler == null)
			return;
		if (executor == null)
		{
			handler.handleMessage(address, message);
			return;
		}
		Message m = new Message();
		m.address = address;
		m.handler = handler;
		m.message = message;
		// Only the caller that turns scheduled from false to true submits this runner, so at most
		// one run drains the queue at a time and order is kept.
		boolean schedule = false;
		synchronized(queue)
		{
			queue.add(m);
			if (!scheduled)
			{
				scheduled = true;
				schedule = true;
			}
		}
		if (schedule)
		{
			try
			{
				executor.execute(this);
			}
			catch (Exception e)
			{
				// If the executor refuses the task, the flag is cleared and the queue is drained
				// on the calling thread instead.
				synchronized(queue)
				{
					scheduled = false;
				}
				run();
			}
		}
	}

	public void run()
	{
		while (true)
		{
			Message m = null;
			synchronized(queue)
			{
				m = queue.poll();
				if (m == null)
				{
					// Cleared under the same lock as the add, so a message queued after the last
					// poll always schedules a new run.
					scheduled = false;
					return;
				}
			}
			try
			{
				m.handler.handleMessage(m.address, m.message);
			}
			catch (Exception e)
			{
				// A failing handler is logged and the loop goes on with the next message.
				WMSLoggerFactory.getLogger(UDPRunner.class).error("UDPRunner.run", e);
			}
		}
	}
}
