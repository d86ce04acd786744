package com.lanteza.wms.transport.udp;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.LinkedList;
import java.util.concurrent.Executor;

/**
 * Sends the datagrams queued by its connections on an executor, one at a time and in order.
 */
public class UDPSender implements Runnable
{
	class SendItem
	{
		IUDPSender sender;
		byte[] buf;
		int offset;
		int length;
	}

	private Executor executor = null;
	private LinkedList<SendItem> queue = new LinkedList<SendItem>();
	/**
	 * True while a run is queued or running on the executor; only one runs at a time, so items go
	 * out in order.
	 */
	private boolean scheduled = false;

	public UDPSender(Executor executor)
	{
		this.executor = executor;
	}

	public void handleMessage(IUDPSender sender, byte[] buf, int offset, int length)
	{
		// Without an executor the send happens at once on the caller's thread.
		if (executor == null)
		{
			sender.handleSendMessage(buf, offset, length);
			return;
		}
		SendItem item = new SendItem();
		item.sender = sender;
		item.buf = buf;
		item.offset = offset;
		item.length = length;
		boolean schedule = false;
		synchronized(queue)
		{
			queue.add(item);
			if (!scheduled)
			{
				scheduled = true;
				schedule = true;
			}
		}
		// execute is called outside the queue lock.
		if (schedule)
			executor.execute(this);
	}

	public void run()
	{
		while (true)
		{
			SendItem item = null;
			synchronized(queue)
			{
				item = queue.poll();
				// scheduled is cleared under the same lock as the add, so an item queued now is
				// either taken by this loop or schedules a new run.
				if (item == null)
				{
					scheduled = false;
					return;
				}
			}
			try
			{
				item.sender.handleSendMessage(item.buf, item.offset, item.length);
			}
			catch (Exception e)
			{
				// A failed send is logged, and the loop goes on with the next item.
				WMSLoggerFactory.getLogger(UDPSender.class).error("UDPSender.run", e);
			}
		}
	}
}
