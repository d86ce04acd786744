// Stand-in for MINA's org.apache.mina.common.IoFilterChain: the named filters of a session (or of a service config, copied into each of its sessions).
// Names may repeat (the first one found is returned by get).
package org.apache.mina.common;

import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.support.BaseIoSession;

public class IoFilterChain
{
	private static class Entry
	{
		final String name;
		final IoFilter filter;

		Entry(String name, IoFilter filter)
		{
			this.name = name;
			this.filter = filter;
		}
	}

	private final BaseIoSession session;
	private final List<Entry> entries = new ArrayList<Entry>();

	public IoFilterChain(BaseIoSession session)
	{
		this.session = session;
	}

	public IoSession getSession()
	{
		return session;
	}

	/**
	 * A repeated name is simply added again here; MINA's chain throws IllegalArgumentException for
	 * a name already in use.
	 */
	public synchronized void addLast(String name, IoFilter filter)
	{
		entries.add(new Entry(name, filter));
	}

	public synchronized void addFirst(String name, IoFilter filter)
	{
		entries.add(0, new Entry(name, filter));
	}

	public synchronized IoFilter get(String name)
	{
		for (Entry e : entries)
			if (e.name == null ? name == null : e.name.equals(name))
				return e.filter;
		return null;
	}

	public synchronized boolean contains(String name)
	{
		return get(name) != null;
	}

	public synchronized boolean contains(IoFilter filter)
	{
		for (Entry e : entries)
			if (e.filter == filter)
				return true;
		return false;
	}

	/**
	 * An unknown name gives null here; MINA's chain throws IllegalArgumentException.
	 */
	public synchronized IoFilter remove(String name)
	{
		for (int i = 0; i < entries.size(); i++)
		{
			Entry e = entries.get(i);
			if (e.name == null ? name == null : e.name.equals(name))
			{
				entries.remove(i);
				return e.filter;
			}
		}
		return null;
	}

	public synchronized void clear()
	{
		entries.clear();
	}

	public synchronized List<IoFilter> getAllFilters()
	{
		List<IoFilter> ret = new ArrayList<IoFilter>();
		for (Entry e : entries)
			ret.add(e.filter);
		return ret;
	}

	public synchronized void copyTo(IoFilterChain other)
	{
		for (Entry e : entries)
			other.addLast(e.name, e.filter);
	}

	private synchronized IoFilter filterAt(int index)
	{
		return index >= 0 && index < entries.size() ? entries.get(index).filter : null;
	}

	private synchronized int size()
	{
		return entries.size();
	}

	// the link after the filter at index (toward the handler for events, toward the socket for writes)
	private IoFilter.NextFilter next(final int index)
	{
		return new IoFilter.NextFilter()
		{
			public void sessionCreated(IoSession s) { fire(index + 1, 0, s, null, null, null); }
			public void sessionOpened(IoSession s) { fire(index + 1, 1, s, null, null, null); }
			public void sessionClosed(IoSession s) { fire(index + 1, 2, s, null, null, null); }
			public void sessionIdle(IoSession s, IdleStatus status) { fire(index + 1, 3, s, status, null, null); }
			public void exceptionCaught(IoSession s, Throwable cause) { fire(index + 1, 4, s, null, cause, null); }
			public void messageReceived(IoSession s, Object message) { fire(index + 1, 5, s, null, null, message); }
			public void messageSent(IoSession s, Object message) { fire(index + 1, 6, s, null, null, message); }
			public void filterWrite(IoSession s, IoFilter.WriteRequest wr) { write(index - 1, s, wr); }
			public void filterClose(IoSession s) { close(index - 1, s); }
		};
	}

	private void fire(int index, int event, IoSession s, final IdleStatus status, final Throwable cause, final Object message)
	{
		IoFilter f = filterAt(index);
		try
		{
			if (f == null)
			{
				final IoHandler h = s.getHandler();
				final IoSession fs = s;
				final int fe = event;
				// sessionCreated runs at once on the I/O thread: the session is set up before its first read
				if (event == 0)
				{
					h.sessionCreated(s);
					return;
				}
				((BaseIoSession)s).runEvent(new Runnable()
				{
					public void run()
					{
						try
						{
							switch (fe)
							{
								case 0: h.sessionCreated(fs); break;
								case 1: h.sessionOpened(fs); break;
								case 2: h.sessionClosed(fs); break;
								case 3: h.sessionIdle(fs, status); break;
								case 4: h.exceptionCaught(fs, cause); break;
								case 5: h.messageReceived(fs, message); break;
								case 6: h.messageSent(fs, message); break;
							}
						}
						catch (Throwable t)
						{
							try
							{
								if (fe != 4)
									h.exceptionCaught(fs, t);
							}
							catch (Throwable t2)
							{
							}
						}
					}
				});
				return;
			}
			IoFilter.NextFilter nf = next(index);
			switch (event)
			{
				case 0: f.sessionCreated(nf, s); break;
				case 1: f.sessionOpened(nf, s); break;
				case 2: f.sessionClosed(nf, s); break;
				case 3: f.sessionIdle(nf, s, status); break;
				case 4: f.exceptionCaught(nf, s, cause); break;
				case 5: f.messageReceived(nf, s, message); break;
				case 6: f.messageSent(nf, s, message); break;
			}
		}
		catch (Throwable t)
		{
			if (event == 4)
				t.printStackTrace();
			else
				fire(index, 4, s, null, t, null);
		}
	}

	private void write(int index, IoSession s, IoFilter.WriteRequest wr)
	{
		IoFilter f = filterAt(index);
		try
		{
			if (f == null)
				((BaseIoSession)s).doWrite(wr);
			else
				f.filterWrite(next(index), s, wr);
		}
		catch (Throwable t)
		{
			if (wr.getFuture() != null)
				wr.getFuture().setWritten(false);
			fireExceptionCaught(s, t);
		}
	}

	private void close(int index, IoSession s)
	{
		IoFilter f = filterAt(index);
		try
		{
			if (f == null)
				((BaseIoSession)s).doClose();
			else
				f.filterClose(next(index), s);
		}
		catch (Throwable t)
		{
			((BaseIoSession)s).doClose();
		}
	}

	public void fireSessionCreated(IoSession s) { fire(0, 0, s, null, null, null); }
	public void fireSessionOpened(IoSession s) { fire(0, 1, s, null, null, null); }
	public void fireSessionClosed(IoSession s) { fire(0, 2, s, null, null, null); }
	public void fireSessionIdle(IoSession s, IdleStatus status) { fire(0, 3, s, status, null, null); }
	public void fireExceptionCaught(IoSession s, Throwable cause) { fire(0, 4, s, null, cause, null); }
	public void fireMessageReceived(IoSession s, Object message) { fire(0, 5, s, null, null, message); }
	public void fireMessageSent(IoSession s, Object message) { fire(0, 6, s, null, null, message); }
	public void fireFilterWrite(IoSession s, IoFilter.WriteRequest wr) { write(size() - 1, s, wr); }
	public void fireFilterClose(IoSession s) { close(size() - 1, s); }
}
