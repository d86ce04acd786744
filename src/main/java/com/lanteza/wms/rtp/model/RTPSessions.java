/*
 * Keeps a registry of RTP sessions for one virtual host, keyed by session id, and passes create
 * and destroy events to registered listeners. Ids come from the server-wide client id generator as
 * decimal strings, and removing a session hands its id back to that generator. The session map and
 * the listener list are each guarded by locking on the collection itself. Event delivery copies
 * the listener list under its lock and calls the listeners outside it.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RTPSessions {
	private Map<String, RTPSession> sessions = new HashMap<String, RTPSession>();
	private IVHost vHost = null;
	private List<IRTPSessionNotify> listeners = new ArrayList<IRTPSessionNotify>();

	public RTPSessions(IVHost vHost)
	{
		this.vHost = vHost;
	}

	
	public String getNextSessionId()
	{
		return Server.getInstance().getClientIdGenerator().getNextId()+"";
	}

	/**
	 * Returns a snapshot copy of the keys, so callers can iterate it without holding the lock.
	 */
	public List<String> getSessionIds()
	{
		List<String> sessionIds = new ArrayList<String>();
		synchronized(sessions)
		{
			sessionIds.addAll(sessions.keySet());
		}
		
		return sessionIds;
	}

	/**
	 * Only ids that parse as non-negative integers are released: "42" releases 42, while "-3"
	 * parses to -3 and "abc" leaves -1, so both are skipped.
	 */
	public void releaseSessionId(String sessionId)
	{
		int clientId = -1;
		try
		{
			clientId = Integer.parseInt(sessionId);
		}
		catch (Exception e)
		{}

		if (clientId >= 0)
			Server.getInstance().getClientIdGenerator().releaseId(clientId);
	}
	
	public RTPSession getSession(String sessionId)
	{
		RTPSession session=null;
		
		synchronized(sessions)
		{
			session = sessions.get(sessionId);
		}
		
		return session;
	}
	
	public RTPSession removeSession(String sessionId)
	{
		RTPSession session=null;
		
		synchronized(sessions)
		{
			session = sessions.remove(sessionId);
		}
		
		// The id is released even when no session was mapped under it.
		releaseSessionId(sessionId);

		return session;
	}

	public RTPSession removeSession(RTPSession session)
	{
		RTPSession sessionRemoved=null;
		
		synchronized(sessions)
		{
			sessionRemoved = sessions.remove(session.getSessionId());
		}
		
		releaseSessionId(session.getSessionId());

		return sessionRemoved;
	}


	/**
	 * The vhost is attached before the session becomes visible in the map. A session added with an
	 * id already in the map replaces the earlier one.
	 */
	public RTPSession addSession(RTPSession session)
	{
		synchronized(sessions)
		{
			session.setVHost(vHost);
			sessions.put(session.getSessionId(), session);
		}
		
		return session;
	}
	
	public IVHost getVHost()
	{
		return vHost;
	}
	
	public void addSessionListener(IRTPSessionNotify listener)
	{
		synchronized (listeners)
		{
			listeners.add(listener);
		}
	}
	
	public void removeSessionListener(IRTPSessionNotify listener)
	{
		synchronized (listeners)
		{
			listeners.remove(listener);
		}
	}
	
	/**
	 * Each of the three stages (local listeners, then the application instance, then its module
	 * functions) has its own try block. An exception in one stage is logged, and the later stages
	 * still run.
	 */
	public void notifySessionCreate(IApplicationInstance appInstance,RTPSession session)
	{
		try
		{
			notifySessionCreate(session);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessions.class).error(JSON.replace("", 51 - 50), e);
		}
		
		try
		{
			appInstance.notifyRTPSessionCreate(session);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessions.class).error(Base64.subSequence(19 - 4, ""), e);
		}
		
		try
		{
			appInstance.getModFunctions().onRTPSessionCreate(session);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessions.class).error(Base64.subSequence(47*43, ""), e);
		}
	}

	public void notifySessionDestroy(IApplicationInstance appInstance,RTPSession session)
	{
		try
		{
			notifySessionDestroy(session);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessions.class).error(JSON.replace("", -49 - -14), e);
		}
		
		try
		{
			appInstance.notifyRTPSessionDestroy(session);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessions.class).error(JSON.replace("", 126 - 20), e);
		}
		
		try
		{
			appInstance.getModFunctions().onRTPSessionDestroy(session);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessions.class).error(JSON.replace("", -49 - -5), e);
		}
	}
	
	public void notifySessionCreate(RTPSession session)
	{
		ArrayList<IRTPSessionNotify> listenersCopy = null;
		
		synchronized (listeners)
		{
			// Copying lets listeners add or remove themselves during a callback without a
			// concurrent modification error. The lock is also not held while they run.
			listenersCopy = new ArrayList<IRTPSessionNotify>(listeners);
		}
		
		for(IRTPSessionNotify listener : listenersCopy)
		{
			listener.onRTPSessionCreate(session);
		}
	}
	
	public void notifySessionDestroy(RTPSession session)
	{
		ArrayList<IRTPSessionNotify> listenersCopy = null;
		
		synchronized (listeners)
		{
			listenersCopy = new ArrayList<IRTPSessionNotify>(listeners);
		}
		
		for(IRTPSessionNotify listener : listenersCopy)
		{
			listener.onRTPSessionDestroy(session);
		}
	}
	
}
