package com.lanteza.wms.server;

import org.apache.mina.common.IdleStatus;

// an I/O event queued for a session's handler thread: 1 created, 2 opened, 3 closed, 4 message, 5 idle, 6 exception
public class ServerHandlerEvent
{
	private int type;
	private Object message;
	private IdleStatus status;
	private Throwable cause;

	/**
	 * Stores the values as given. Nothing ties them to the type, so any getter may return null.
	 */
	public ServerHandlerEvent(int type, Object message, IdleStatus status, Throwable cause)
	{
		this.type = type;
		this.message = message;
		this.status = status;
		this.cause = cause;
	}

	public int getType() { return type; }
	public Object getMessage() { return message; }
	public IdleStatus getStatus() { return status; }
	public Throwable getCause() { return cause; }
}
