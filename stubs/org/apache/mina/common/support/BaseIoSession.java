// Stand-in for MINA's org.apache.mina.common.support.BaseIoSession: what all sessions share (attributes, counters,
// idle state, write queue and write listeners); the transport writes the queue and closes the channel.
package org.apache.mina.common.support;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.CloseFuture;
import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoFilter;
import org.apache.mina.common.IoFilterChain;
import org.apache.mina.common.IoHandler;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.WriteFuture;
import org.apache.mina.transport.socket.nio.FastMinaMessage;

public abstract class BaseIoSession implements IoSession
{
	// handler events run here, in order for each session, off the I/O thread
	private static final ExecutorService EVENT_THREADS = Executors.newCachedThreadPool(new ThreadFactory()
	{
		public Thread newThread(Runnable r)
		{
			Thread t = new Thread(r, "mina-event");
			t.setDaemon(true);
			return t;
		}
	});

	// a write in the queue: the bytes still to go
	public static class QueuedWrite
	{
		public final IoFilter.WriteRequest request;
		public final java.nio.ByteBuffer[] buffers;
		public final int total;
		public int written = 0;

		QueuedWrite(IoFilter.WriteRequest request, java.nio.ByteBuffer[] buffers, int total)
		{
			this.request = request;
			this.buffers = buffers;
			this.total = total;
		}
	}

	private final Map<String, Object> attributes = new HashMap<String, Object>();
	private final List<IWriteListener> writeListeners = new ArrayList<IWriteListener>();
	protected final Deque<QueuedWrite> writeQueue = new ArrayDeque<QueuedWrite>();
	private final Deque<Runnable> events = new ArrayDeque<Runnable>();
	private boolean eventRunning = false;
	protected final IoFilterChain filterChain = new IoFilterChain(this);
	private final CloseFuture closeFuture = new CloseFuture(this);
	protected volatile boolean closing = false;
	private Object attachment = null;

	private final long creationTime = System.currentTimeMillis();
	protected volatile long lastReadTime = creationTime;
	protected volatile long lastWriteTime = creationTime;
	protected volatile long readBytes = 0;
	protected volatile long writtenBytes = 0;
	protected volatile long readMessages = 0;
	protected volatile long writtenMessages = 0;
	private int scheduledWriteBytes = 0;
	private int scheduledWriteRequests = 0;
	private int writeTimeout = 60;
	private final long[] idleTime = new long[3];
	private final int[] idleCount = new int[3];
	private final long[] lastIdleTime = new long[3];

	private static int idx(IdleStatus status)
	{
		return status == IdleStatus.READER_IDLE ? 0 : status == IdleStatus.WRITER_IDLE ? 1 : 2;
	}

	public IoFilterChain getFilterChain() { return filterChain; }

	public abstract IoHandler getHandler();

	// the transport: queue changed (flush when it can) / close the channel now
	protected abstract void flushRequested();

	protected abstract void closeChannel();

	public WriteFuture write(Object message)
	{
		WriteFuture future = new WriteFuture(this);
		if (closing)
		{
			future.setWritten(false);
			return future;
		}
		filterChain.fireFilterWrite(this, new IoFilter.WriteRequest(message, future, null));
		return future;
	}

	// the socket end of the chain: the message must be bytes now
	public void doWrite(IoFilter.WriteRequest wr)
	{
		Object message = wr.getMessage();
		if (!(message instanceof ByteBuffer))
			throw new IllegalArgumentException("no encoder for message: " + message);
		ByteBuffer bb = (ByteBuffer)message;
		List<java.nio.ByteBuffer> list = new ArrayList<java.nio.ByteBuffer>();
		int total = 0;
		if (bb.getExtra() instanceof FastMinaMessage)
		{
			for (ByteBuffer b : ((FastMinaMessage)bb.getExtra()).getBuffers())
			{
				java.nio.ByteBuffer nb = b.buf().duplicate();
				total += nb.remaining();
				list.add(nb);
			}
		}
		else
		{
			java.nio.ByteBuffer nb = bb.buf().duplicate();
			total += nb.remaining();
			list.add(nb);
		}
		QueuedWrite qw = new QueuedWrite(wr, list.toArray(new java.nio.ByteBuffer[list.size()]), total);
		synchronized (writeQueue)
		{
			if (closing)
			{
				if (wr.getFuture() != null)
					wr.getFuture().setWritten(false);
				return;
			}
			writeQueue.add(qw);
			scheduledWriteBytes += total;
			scheduledWriteRequests++;
		}
		for (IWriteListener l : listeners())
			l.onQueWriteRequest(wr);
		flushRequested();
	}

	// the transport wrote n bytes of the first queued write
	protected void bytesWritten(QueuedWrite qw, int n)
	{
		if (n > 0)
		{
			writtenBytes += n;
			lastWriteTime = System.currentTimeMillis();
			synchronized (writeQueue)
			{
				scheduledWriteBytes -= n;
			}
			qw.written += n;
			for (IWriteListener l : listeners())
				l.onWriteWriteRequest(qw.request, n);
		}
		if (qw.written >= qw.total)
		{
			synchronized (writeQueue)
			{
				writeQueue.remove(qw);
				scheduledWriteRequests--;
			}
			writtenMessages++;
			for (IWriteListener l : listeners())
				l.onCompleteWriteRequest(qw.request);
			if (qw.request.getFuture() != null)
				qw.request.getFuture().setWritten(true);
			filterChain.fireMessageSent(this, qw.request.getMessage());
		}
	}

	protected QueuedWrite firstWrite()
	{
		synchronized (writeQueue)
		{
			return writeQueue.peek();
		}
	}

	// bytes came in from the transport
	protected void bytesRead(int n)
	{
		readBytes += n;
		readMessages++;
		lastReadTime = System.currentTimeMillis();
	}

	// runs a handler event after the ones before it, off the I/O thread
	public void runEvent(Runnable r)
	{
		synchronized (events)
		{
			events.add(r);
			if (eventRunning)
				return;
			eventRunning = true;
		}
		EVENT_THREADS.execute(new Runnable()
		{
			public void run()
			{
				while (true)
				{
					Runnable next;
					synchronized (events)
					{
						next = events.poll();
						if (next == null)
						{
							eventRunning = false;
							return;
						}
					}
					try
					{
						next.run();
					}
					catch (Throwable t)
					{
						t.printStackTrace();
					}
				}
			}
		});
	}

	public CloseFuture close()
	{
		if (!closing)
			filterChain.fireFilterClose(this);
		return closeFuture;
	}

	// the socket end of the chain for a close
	public void doClose()
	{
		synchronized (writeQueue)
		{
			if (closing)
				return;
			closing = true;
		}
		closeChannel();
	}

	// the transport closed the channel
	protected void closed()
	{
		List<QueuedWrite> pending;
		synchronized (writeQueue)
		{
			closing = true;
			pending = new ArrayList<QueuedWrite>(writeQueue);
			writeQueue.clear();
			scheduledWriteBytes = 0;
			scheduledWriteRequests = 0;
		}
		for (QueuedWrite qw : pending)
			if (qw.request.getFuture() != null)
				qw.request.getFuture().setWritten(false);
		filterChain.fireSessionClosed(this);
		closeFuture.setClosed();
	}

	// fires idle events that are due
	public void checkIdle(long now)
	{
		IdleStatus[] all = {IdleStatus.READER_IDLE, IdleStatus.WRITER_IDLE, IdleStatus.BOTH_IDLE};
		for (int i = 0; i < 3; i++)
		{
			long t = idleTime[i];
			if (t <= 0 || closing)
				continue;
			long last = i == 0 ? lastReadTime : i == 1 ? lastWriteTime : Math.max(lastReadTime, lastWriteTime);
			last = Math.max(last, lastIdleTime[i]);
			if (now - last >= t)
			{
				increaseIdleCount(all[i]);
				filterChain.fireSessionIdle(this, all[i]);
			}
		}
	}

	public void increaseIdleCount(IdleStatus status)
	{
		int i = idx(status);
		idleCount[i]++;
		lastIdleTime[i] = System.currentTimeMillis();
	}

	private List<IWriteListener> listeners()
	{
		synchronized (writeListeners)
		{
			return writeListeners.isEmpty() ? java.util.Collections.<IWriteListener>emptyList() : new ArrayList<IWriteListener>(writeListeners);
		}
	}

	public void addWriteListener(IWriteListener listener)
	{
		synchronized (writeListeners)
		{
			if (listener != null && !writeListeners.contains(listener))
				writeListeners.add(listener);
		}
	}

	public void removeWriteListener(IWriteListener listener)
	{
		synchronized (writeListeners)
		{
			writeListeners.remove(listener);
		}
	}

	public void clearWriteListeners()
	{
		synchronized (writeListeners)
		{
			writeListeners.clear();
		}
	}

	public Object getAttachment() { return attachment; }
	public Object setAttachment(Object a) { Object o = attachment; attachment = a; return o; }

	public Object getAttribute(String key) { synchronized (attributes) { return attributes.get(key); } }
	public Object setAttribute(String key, Object value) { synchronized (attributes) { return value == null ? attributes.remove(key) : attributes.put(key, value); } }
	public Object setAttribute(String key) { return setAttribute(key, Boolean.TRUE); }
	public Object removeAttribute(String key) { synchronized (attributes) { return attributes.remove(key); } }
	public boolean containsAttribute(String key) { synchronized (attributes) { return attributes.containsKey(key); } }
	public Set<String> getAttributeKeys() { synchronized (attributes) { return new HashSet<String>(attributes.keySet()); } }

	public boolean isConnected() { return !closeFuture.isClosed(); }
	public boolean isClosing() { return closing; }
	public CloseFuture getCloseFuture() { return closeFuture; }

	public int getIdleTime(IdleStatus status) { return (int)(idleTime[idx(status)] / 1000); }
	public long getIdleTimeInMillis(IdleStatus status) { return idleTime[idx(status)]; }
	public void setIdleTime(IdleStatus status, int idleTime) { this.idleTime[idx(status)] = idleTime * 1000L; }
	public void setIdleTimeInMillis(IdleStatus status, long idleTime) { this.idleTime[idx(status)] = idleTime; }
	public int getWriteTimeout() { return writeTimeout; }
	public void setWriteTimeout(int writeTimeout) { this.writeTimeout = writeTimeout; }
	/**
	 * These do nothing in this stub; MINA stops and resumes reading from the socket for the
	 * session.
	 */
	public void suspendRead() { }
	public void resumeRead() { }

	public long getReadBytes() { return readBytes; }
	public long getWrittenBytes() { return writtenBytes; }
	public long getReadMessages() { return readMessages; }
	public long getWrittenMessages() { return writtenMessages; }
	public long getWrittenWriteRequests() { return writtenMessages; }
	public int getScheduledWriteRequests() { synchronized (writeQueue) { return scheduledWriteRequests; } }
	public int getScheduledWriteBytes() { synchronized (writeQueue) { return scheduledWriteBytes; } }
	public long getMessageBytesWaiting() { return getScheduledWriteBytes(); }

	public long getFirstWriteRequestId()
	{
		QueuedWrite qw = firstWrite();
		return qw == null ? -1 : qw.request.getId();
	}

	public long getCreationTime() { return creationTime; }
	public long getLastIoTime() { return Math.max(lastReadTime, lastWriteTime); }
	public long getLastReadTime() { return lastReadTime; }
	public long getLastWriteTime() { return lastWriteTime; }
	public boolean isIdle(IdleStatus status) { return idleCount[idx(status)] > 0; }
	public int getIdleCount(IdleStatus status) { return idleCount[idx(status)]; }
	public long getLastIdleTime(IdleStatus status) { return lastIdleTime[idx(status)]; }
}
