// Stand-in for MINA's org.apache.mina.common.IoFilter: a link of a session's filter chain (events go up to the handler, writes go down to the socket).
package org.apache.mina.common;

import java.net.SocketAddress;
import java.util.concurrent.atomic.AtomicLong;

public interface IoFilter
{
	public void sessionCreated(NextFilter nextFilter, IoSession session) throws Exception;

	public void sessionOpened(NextFilter nextFilter, IoSession session) throws Exception;

	public void sessionClosed(NextFilter nextFilter, IoSession session) throws Exception;

	public void sessionIdle(NextFilter nextFilter, IoSession session, IdleStatus status) throws Exception;

	public void exceptionCaught(NextFilter nextFilter, IoSession session, Throwable cause) throws Exception;

	public void messageReceived(NextFilter nextFilter, IoSession session, Object message) throws Exception;

	public void messageSent(NextFilter nextFilter, IoSession session, Object message) throws Exception;

	public void filterWrite(NextFilter nextFilter, IoSession session, WriteRequest writeRequest) throws Exception;

	public void filterClose(NextFilter nextFilter, IoSession session) throws Exception;

	public interface NextFilter
	{
		public void sessionCreated(IoSession session);

		public void sessionOpened(IoSession session);

		public void sessionClosed(IoSession session);

		public void sessionIdle(IoSession session, IdleStatus status);

		public void exceptionCaught(IoSession session, Throwable cause);

		public void messageReceived(IoSession session, Object message);

		public void messageSent(IoSession session, Object message);

		public void filterWrite(IoSession session, WriteRequest writeRequest);

		public void filterClose(IoSession session);
	}

	// a message on its way to the socket, with its future and (for UDP) its destination
	public static class WriteRequest
	{
		private static final AtomicLong NEXT_ID = new AtomicLong(1);

		private final long id;
		private final Object message;
		private final WriteFuture future;
		private final SocketAddress destination;
		private volatile int clientId = -1;

		public WriteRequest(Object message, WriteFuture future)
		{
			this(message, future, null);
		}

		public WriteRequest(Object message, WriteFuture future, SocketAddress destination)
		{
			this(NEXT_ID.getAndIncrement(), message, future, destination);
		}

		/**
		 * Null message or future is kept here; MINA's WriteRequest throws on a null message and
		 * uses a placeholder future for a null one.
		 */
		public WriteRequest(long id, Object message, WriteFuture future, SocketAddress destination)
		{
			this.id = id;
			this.message = message;
			this.future = future;
			this.destination = destination;
		}

		public long getId() { return id; }
		public long getWriteId() { return id; }
		public Object getMessage() { return message; }
		public WriteFuture getFuture() { return future; }
		public SocketAddress getDestination() { return destination; }
		public int getClientId() { return clientId; }
		public void setClientId(int clientId) { this.clientId = clientId; }

		public String toString()
		{
			return "WriteRequest[" + id + "]: " + message;
		}
	}
}
