// Stand-in for MINA's org.apache.mina.common.ExpiringSessionRecycler: keeps UDP sessions by local and remote address until they have been unused for a while.
package org.apache.mina.common;

import java.net.SocketAddress;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ExpiringSessionRecycler implements IoSessionRecycler
{
	private final Map<String, IoSession> sessions = new HashMap<String, IoSession>();
	private final Map<String, Long> lastUse = new HashMap<String, Long>();
	private final long expirationMillis;

	public ExpiringSessionRecycler()
	{
		this(60);
	}

	public ExpiringSessionRecycler(int expirationSeconds)
	{
		this.expirationMillis = expirationSeconds * 1000L;
	}

	private static String key(SocketAddress local, SocketAddress remote)
	{
		return local + "|" + remote;
	}

	private void expire(long now)
	{
		Iterator<Map.Entry<String, Long>> it = lastUse.entrySet().iterator();
		while (it.hasNext())
		{
			Map.Entry<String, Long> e = it.next();
			if (now - e.getValue() > expirationMillis)
			{
				it.remove();
				IoSession s = sessions.remove(e.getKey());
				if (s != null)
					s.close();
			}
		}
	}

	public synchronized void put(IoSession session)
	{
		long now = System.currentTimeMillis();
		// Sessions expire only when put runs here; MINA's recycler expires them from a thread of
		// its own.
		expire(now);
		String k = key(session.getLocalAddress(), session.getRemoteAddress());
		sessions.put(k, session);
		lastUse.put(k, now);
	}

	public synchronized IoSession recycle(SocketAddress localAddress, SocketAddress remoteAddress)
	{
		String k = key(localAddress, remoteAddress);
		IoSession s = sessions.get(k);
		if (s != null)
			lastUse.put(k, System.currentTimeMillis());
		return s;
	}

	public synchronized void remove(IoSession session)
	{
		String k = key(session.getLocalAddress(), session.getRemoteAddress());
		sessions.remove(k);
		lastUse.remove(k);
	}
}
