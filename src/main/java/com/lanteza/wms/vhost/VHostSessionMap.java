/*
 * Tracks each network session accepted for one virtual host in a map keyed by the session object
 * and guarded by this object's lock. addSession records when a session arrived. notifySessionOpen
 * later attaches the client, the protocol code and an idle handler chosen from that code, and
 * registers the handler with the host's idle workers. removeSession drops the entry and
 * unregisters its handler. getUnidentifiedSessions reports sessions that got no handler in time.
 * The statistics methods copy the key set under the lock and then query each MINA session with the
 * lock released.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.util.IIdleNotify;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.IoSession;
import org.apache.mina.common.support.BaseIoSession;

public class VHostSessionMap
{

	private IVHost vhost = null;
	/**
	 * Each holder is the per-session record that is handed to the idle handler built for that
	 * session.
	 */
	private Map<Object, VHostSessionHolder> sessionHolders = new HashMap<Object, VHostSessionHolder>();

	public VHostSessionMap(IVHost vhost)
	{
		this.vhost = vhost;
	}

	/**
	 * The argument must be a BaseIoSession, or the cast throws. Adding the same session twice
	 * replaces its holder with a fresh, unidentified one.
	 */
	public synchronized void addSession(Object session)
	{
		VHostSessionHolder holder = new VHostSessionHolder();
		holder.session = (BaseIoSession) session;
		holder.vhost = vhost;
		holder.startTime = System.currentTimeMillis();
		sessionHolders.put(session, holder);
	}

	/**
	 * Holders are copied under the lock, and the timeout check runs on the copy. For example, with
	 * a timeout of 5000, a start time of 1000 and a current time of 7000, the elapsed time is 6000
	 * and the session is reported. Sessions that already have an idle handler are skipped. The
	 * method returns null rather than an empty list when nothing qualifies.
	 */
	public List<Object> getUnidentifiedSessions(int sessionEstablishTimeout)
	{
		List<Object> sessions = null;
		List<VHostSessionHolder> values = new ArrayList<VHostSessionHolder>();
		synchronized(this)
		{
			values.addAll(sessionHolders.values());
		}

		long now = System.currentTimeMillis();

		for(VHostSessionHolder holder : values)
		{
			if (holder.idleNotify != null)
				continue;
			long elapsed = now - holder.startTime;
			// a negative start time (session already opened without an idle handler) is also reported
			if (holder.startTime < 0 || elapsed > sessionEstablishTimeout) {
				if (sessions == null)
					sessions = new ArrayList<Object>();
				sessions.add(holder.session);
			}
		}

		return sessions;
	}

	public synchronized void removeSession(Object session)
	{
		// An unknown session is ignored. A known one has its idle handler unregistered, so the
		// idle workers stop checking it.
		VHostSessionHolder holder = sessionHolders.remove(session);
		if (holder != null){
			if (holder.idleNotify != null)
			{
				vhost.getIdleWorkers().unregisterIdleClient(holder.idleNotify);
			}				
		}
	}

	/**
	 * Acts once per session: an unknown session, or one that already has a handler, is left as it
	 * is. Protocol code 34, for instance, selects the RTSP handler. A code outside the switch
	 * leaves the handler null.
	 */
	public synchronized void notifySessionOpen(Object session,int protocolType,IClient clientObj)
	{
		VHostSessionHolder holder = sessionHolders.get(session);
		if (holder != null)
		{
			if (holder.idleNotify == null)
			{
				// Set even when no handler matches, so such a session is reported as unidentified
				// by the next getUnidentifiedSessions call.
				holder.startTime = -1l;

				IIdleNotify idleNotify = null;
				
				switch(protocolType)
				{
					case 1:
					case 4:
						idleNotify = new VHostSessionIdleRTMP(holder);
						break;
					case 3:
					case 32:
					case 33:
						idleNotify =new VHostSessionIdleHTTP(holder);
						break;
					case 16:
						idleNotify = new VHostSessionIdleMediaCaster(holder);
						break;
					case 17:
						idleNotify = new VHostSessionIdleNetConnection(holder);
						break;
					case 34:
					case 38:
						idleNotify = new VHostSessionIdleRTSP(holder);
						break;
					case 37:
						idleNotify = new VHostSessionIdleHTTPStreamer(holder);
						break;
					case 40:
						idleNotify = new VHostSessionIdleSIP(holder);
						break;
				}

				// The three fields are written together under the holder's own lock.
				synchronized(holder)
				{
					holder.client = (Client)clientObj;
					holder.protocol = protocolType;
					holder.idleNotify = idleNotify;
				}

				// Registration comes after the fields are set, so the handler is registered with
				// client and protocol already in place.
				if (idleNotify != null)
					vhost.getIdleWorkers().registerIdleClient(idleNotify);

			}
		}
	}

	/**
	 * Returns a copy, so later adds and removes do not show in it.
	 */
	public synchronized List<Object> getSessions()
	{
		return new ArrayList<Object>(sessionHolders.keySet());
	}

	/**
	 * Starts from 0, so with no sessions, or when every session has nothing scheduled, the result
	 * is 0. Every key is cast to IoSession.
	 */
	public long getScheduledWriteMaxSessionBytes()
	{
		long maxScheduledWriteBytes = 0;

		List<Object> sessions = null;
		synchronized(this)
		{
			sessions = new ArrayList<Object>(sessionHolders.keySet());
		}

		if (sessions != null)
		{
			Iterator<Object> it = sessions.iterator();
			while(it.hasNext())
			{
				IoSession session = (IoSession)it.next();
				int scheduledWriteBytes = session.getScheduledWriteBytes();
				if (scheduledWriteBytes > maxScheduledWriteBytes)
				{
					maxScheduledWriteBytes = scheduledWriteBytes;				
				}
			}
		}
		
		return maxScheduledWriteBytes;
	}

	/**
	 * Tracks the session with the most scheduled write bytes and returns its client id. For byte
	 * counts of 100, 300 and 200, the id of the 300 session wins. On a tie the first session seen
	 * is kept. The result is 0 if that session carries no session info, or if no session has bytes
	 * scheduled.
	 */
	public int getScheduledWriteMaxSessionClientId()
	{
		int clientId = 0;
		long maxScheduledWriteBytes = 0;

		List<Object> sessions = null;
		synchronized(this)
		{
			sessions = new ArrayList<Object>(sessionHolders.keySet());
		}

		if (sessions != null)
		{
			Iterator<Object> it = sessions.iterator();
			while(it.hasNext())
			{
				IoSession session = (IoSession)it.next();
				int scheduledWriteBytes = session.getScheduledWriteBytes();
				if (scheduledWriteBytes > maxScheduledWriteBytes)
				{
					maxScheduledWriteBytes = scheduledWriteBytes;
					RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.subSequence(-12 - 3, ""));
					if (sessionInfo != null)
						clientId = sessionInfo.getClientId();
					else
						clientId = 0;
				}
			}
		}
		
		return clientId;
	}
	
	/**
	 * Same maximum search as the write variant, but over bytes waiting to be read.
	 */
	public long getScheduledReadMaxSessionBytes()
	{
		long maxScheduledWriteBytes = 0;

		List<Object> sessions = null;
		synchronized(this)
		{
			sessions = new ArrayList<Object>(sessionHolders.keySet());
		}

		if (sessions != null)
		{
			Iterator<Object> it = sessions.iterator();
			while(it.hasNext())
			{
				IoSession session = (IoSession)it.next();
				long scheduledWriteBytes = session.getMessageBytesWaiting();
				if (scheduledWriteBytes > maxScheduledWriteBytes)
				{
					maxScheduledWriteBytes = scheduledWriteBytes;				
				}
			}
		}
		
		return maxScheduledWriteBytes;
	}

	/**
	 * Counts sessions with at least one pending write request, not the requests themselves.
	 */
	public long getScheduledWriteSessions()
	{
		long scheduledWriteSessions = 0;

		List<Object> sessions = null;
		synchronized(this)
		{
			sessions = new ArrayList<Object>(sessionHolders.keySet());
		}

		if (sessions != null)
		{
			Iterator<Object> it = sessions.iterator();
			while(it.hasNext())
			{
				IoSession session = (IoSession)it.next();
				int scheduledWriteRequests = session.getScheduledWriteRequests();
				if (scheduledWriteRequests > 0)
					scheduledWriteSessions++;
			}
		}
		
		return scheduledWriteSessions;
	}

	/**
	 * Sums the int counts of every session into a long, so the total does not overflow int.
	 */
	public long getScheduledWriteRequests()
	{
		long pendingWrites = 0;

		List<Object> sessions = null;
		synchronized(this)
		{
			sessions = new ArrayList<Object>(sessionHolders.keySet());
		}

		if (sessions != null)
		{
			Iterator<Object> it = sessions.iterator();
			while(it.hasNext())
			{
				IoSession session = (IoSession)it.next();
				int scheduledWriteRequests = session.getScheduledWriteRequests();
				pendingWrites += scheduledWriteRequests;
			}
		}
		
		return pendingWrites;
	}

	/**
	 * Total of scheduled write bytes across all sessions, accumulated in a long.
	 */
	public long getScheduledWriteBytes()
	{
		long pendingBytes = 0;

		List<Object> sessions = null;
		synchronized(this)
		{
			sessions = new ArrayList<Object>(sessionHolders.keySet());
		}

		if (sessions != null)
		{
			Iterator<Object> it = sessions.iterator();
			while(it.hasNext())
			{
				IoSession session = (IoSession)it.next();
				int scheduledWriteBytes = session.getScheduledWriteBytes();
				pendingBytes += scheduledWriteBytes;
			}
		}
		
		return pendingBytes;
	}

	/**
	 * Total of bytes waiting to be read across all sessions.
	 */
	public long getWaitingReadBytes()
	{
		long pendingBytes = 0;

		List<Object> sessions = null;
		synchronized(this)
		{
			sessions = new ArrayList<Object>(sessionHolders.keySet());
		}

		if (sessions != null)
		{
			Iterator<Object> it = sessions.iterator();
			while(it.hasNext())
			{
				IoSession session = (IoSession)it.next();
				long scheduledWriteBytes = session.getMessageBytesWaiting();
				pendingBytes += scheduledWriteBytes;
			}
		}
		
		return pendingBytes;
	}

}
