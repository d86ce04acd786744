/*
 * Runs one session's handler events in order on an executor. addEvent appends an event under the
 * lock and submits this object only when no drain is scheduled. run then takes events one at a
 * time and calls the ServerHandler method that matches each type code. The scheduled flag, changed
 * only under the lock, keeps a session from having two drains running at once. The protocol field,
 * through isThreaded, tells callers whether to queue at all.
 */
package com.lanteza.wms.server;

import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.LinkedList;
import java.util.concurrent.Executor;

import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoSession;

public class ServerHandlerThreadedSession implements Runnable
{
	private IoSession session = null;
	private ServerHandler handler = null;
	private Executor executor = null;
	private boolean scheduled = false;
	private Object lock = new Object();
	private int protocol = 0;
	private LinkedList<ServerHandlerEvent> events = new LinkedList<ServerHandlerEvent>();

	public boolean isThreaded()
	{
		// Protocol 0, the starting value, is not threaded; for example setProtocol(4) makes this
		// true and setProtocol(2) makes it false.
		return protocol == 1 || protocol == 4 || protocol == 0x10 || protocol == 0x11; 
	}
	
	public boolean isProtocolUnknown()
	{
		return protocol == 0;
	}

	public void setProtocol(int protocol)
	{
		this.protocol = protocol;
	}

	public ServerHandlerThreadedSession(IoSession session, ServerHandler handler, Executor executor)
	{
		this.session = session;
		this.handler = handler;
		this.executor = executor;
	}

	public void addEvent(int eventType, Object object, IdleStatus idleStatus, Throwable cause)
	{
		synchronized (lock)
		{
			// an idle event directly after another queued idle event is dropped
			boolean skipEvent = false;
			// Only the tail is compared: with a queue of [message, idle], a new idle is dropped;
			// with [idle, message], it is appended.
			if (eventType == 5 && events.size() > 0)
			{
				ServerHandlerEvent lastEvent = events.getLast();
				if (lastEvent.getType() == 5)
					skipEvent = true;
			}
			
			if (!skipEvent)
			{
				ServerHandlerEvent event = new ServerHandlerEvent(eventType, object, idleStatus, cause);
				events.add(event);
				if (!scheduled)
				{
					// run clears this flag under the same lock, and only when it finds the queue
					// empty, so an event added meanwhile is never left without a drain.
					scheduled = true;
					executor.execute(this);
				}
			}
		}
	}
	
	public void run()
	{
		while (true)
		{
			ServerHandlerEvent event = null;
			synchronized (lock)
			{
				// The handler is called outside the lock, so addEvent callers are not blocked
				// while an event is handled.
				event = events.poll();
				if (event == null)
				{
					scheduled = false;
					return;
				}
			}
			
			try
			{
				switch (event.getType())
				{
					case 1:
						handler.sessionCreated(session);
						break;
					case 2:
						handler.sessionOpened(session);
						break;
					case 3:
						handler.sessionClosed(session);
						break;
					case 4:
						handler.messageReceived(session, event.getMessage());
						break;
					case 5:
						handler.sessionIdle(session, event.getStatus());
						break;
					case 6:
						handler.exceptionCaught(session, event.getCause());
						break;
				}
			}
			catch (Exception e)
			{
				// The failure is logged at debug level and the loop moves on to the next event, so
				// one failing call does not stop the drain.
				WMSLoggerFactory.getLogger(ServerHandlerThreadedSession.class).debug(JSON.replace("", 34 + 59) + e.toString());
			}
		}
	}
}
