package com.lanteza.wms.client;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestData;
import com.lanteza.wms.request.RequestProcessData;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;

/**
 * Processes the RTMP request data of one client: either right away on the caller's thread
 * (processNextReq) or queued on the client and run on the vhost thread pool.
 */
public class ClientWorker implements Runnable
{
	private Client client = null;
	private boolean running = false;
	private Thread thread = null;

	public ClientWorker(Client client)
	{
		this.client = client;
	}

	/**
	 * Parses and dispatches body bytes from offset for length bytes on the calling thread; each
	 * call starts with its own empty function list.
	 */
	public static void processNextReq(IVHost vhost, Client client, ByteBuffer body, int offset, int length)
	{
		List functions = new ArrayList();
		RequestProcessData.processNextRequest(vhost, client, body, offset, length, functions);
	}

	/**
	 * Drains the client's queued request data until the queue is empty or setRunning(false) was
	 * called. The thread is recorded only while run is active, and running is false once it
	 * returns.
	 */
	public void run()
	{
		synchronized(this)
		{
			thread = Thread.currentThread();
		}
		try
		{
			while (true)
			{
				RequestData requestData = null;
				// The queue read and the running check share one lock, so a stop takes effect
				// before the next request is taken.
				synchronized(this)
				{
					requestData = client.getNextRequestData();
					if (requestData == null || !running)
					{
						running = false;
						break;
					}
				}
				ByteBuffer data = requestData.getData();
				// Each queued buffer is processed whole, from position 0 up to its limit.
				processNextReq(client.getVHost(), client, data, 0, data.limit());
			}
		}
		catch (Exception e)
		{
			// Any exception ends the loop and clears running; the remaining queued requests wait
			// for a new run.
			WMSLoggerFactory.getLogger(ClientWorker.class).error("ClientWorker.run", e);
			synchronized(this)
			{
				running = false;
			}
		}
		finally
		{
			synchronized(this)
			{
				// Cleared on every exit path, normal or failed.
				thread = null;
			}
		}
	}

	public synchronized boolean isRunning()
	{
		return running;
	}

	public synchronized void setRunning(boolean running)
	{
		this.running = running;
	}

	public synchronized Thread getThread()
	{
		return thread;
	}
}
