/*
 * Tracks live HTTP streamer sessions by id and maps HTTP origin ids to session ids, all guarded by
 * one shared lock object. An origin id keeps its session id after that session is removed: removal
 * only stamps a time. The session id is released to the server's client id generator only when the
 * watchdog finds the stamp older than an hour and no live session uses the id. checkTimeout shuts
 * down and unregisters idle sessions, then runs destroy callbacks outside the lock. A separately
 * locked listener list receives create and destroy notifications.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.NoMBean;
import com.lanteza.util.RandomIdGenerator;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HTTPStreamerSessions 
{
	/**
	 * 1000 * 60 * 60 = 3,600,000 ms, one hour.
	 */
	public static final int HTTPORIGINMAP_TIMEOUT = 1000 * 60 * 60;

	/**
	 * Links one origin id to its session id; lastRemoveTC stays -1 until the session is removed,
	 * and then holds the removal time in milliseconds.
	 */
	class HTTPOriginSession
	{
		public String sessionId = null;
		public String httpOriginId = null;
		public long lastRemoveTC = -1;
	}

	/**
	 * Guards sessions, mapSessions and mapSessionsById; getLock exposes it to callers.
	 */
	private Object lock = new Object();
	private Map<String, IHTTPStreamerSession> sessions = new HashMap<String, IHTTPStreamerSession>();
	/**
	 * Keyed by origin id; mapSessionsById below holds the same entries keyed by session id, and
	 * both are updated together.
	 */
	private Map<String, HTTPOriginSession> mapSessions = new HashMap<String, HTTPOriginSession>();
	private Map<String, HTTPOriginSession> mapSessionsById = new HashMap<String, HTTPOriginSession>();
	private IVHost vHost = null;
	private List<IHTTPStreamerSessionNotify> sessionListeners = new ArrayList<IHTTPStreamerSessionNotify>();
	
	public HTTPStreamerSessions(IVHost vHost)
	{
		this.vHost = vHost;
	}
	
	
	@NoMBean
	public void doWatchdog() 
	{
		try
		{
			checkHTTPOriginTimeout();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSessions.class).error(Base64.subSequence(117 + 14, ""),e);
		}
	}


	public Object getLock()
	{
		return lock;
	}
	
	/**
	 * Snapshots the origin entries under the lock, then rechecks each one under the lock, because
	 * entries may change between the two steps.
	 */
	public void checkHTTPOriginTimeout()
	{
		List<HTTPOriginSession> httpOriginList = null;
		synchronized (lock)
		{
			if (mapSessions.size() > 0)
			{
				httpOriginList = new ArrayList<HTTPOriginSession>();
				httpOriginList.addAll(mapSessions.values());
			}
		}
		
		if (httpOriginList == null)
			return;
		
		long curTC = System.currentTimeMillis();
		
		for(HTTPOriginSession innerSess : httpOriginList)
		{
			boolean removed = false;
			String removesessionId = null;
			
			synchronized (lock)
			{
				// Entries are skipped if their session was never removed, if a live session again
				// uses the id, or if they were removed less than an hour ago.
				if (innerSess.lastRemoveTC < 0)
					continue;
					
				if (sessions.containsKey(innerSess.sessionId))
					continue;

				if ((curTC - innerSess.lastRemoveTC) < HTTPORIGINMAP_TIMEOUT)
					continue;
				
				mapSessions.remove(innerSess.httpOriginId);
				mapSessionsById.remove(innerSess.sessionId);
				removesessionId = innerSess.sessionId;
				removed = true;
			}

			WMSLoggerFactory.getLogger(HTTPStreamerSessions.class).info(Base64.subSequence(648 / 129, "")+innerSess.httpOriginId+""+innerSess.sessionId+JSON.replace("", 12 + 10));
			
			// The id is handed back to the generator outside the lock.
			if (removed)
				releaseSessionId(removesessionId);
		}
	}
	
	/**
	 * Returns the existing session id for a known origin id, or creates a new id and both map
	 * entries on the first call.
	 */
	public String httpOriginIdToSessionId(String httpOriginId)
	{
		boolean createdNewOrig = false;
		String sessionId = null;
		HTTPOriginSession innerSess = null;
		
		synchronized (lock) 
		{
			innerSess = mapSessions.get(httpOriginId);
			if (innerSess == null)
			{
				innerSess = new HTTPOriginSession();
				innerSess.sessionId = this.getNextSessionId();
				innerSess.httpOriginId = httpOriginId;
				mapSessions.put(httpOriginId, innerSess);
				mapSessionsById.put(innerSess.sessionId, innerSess);
				createdNewOrig = true;
			}
			
			sessionId = innerSess.sessionId;
		}
		
		if (createdNewOrig)
			WMSLoggerFactory.getLogger(HTTPStreamerSessions.class).info(Base64.subSequence(9 * 33, "")+innerSess.httpOriginId+""+innerSess.sessionId+Base64.subSequence(-34 - -17, ""));

		return sessionId;
	}

	
	/**
	 * Only stamps the removal time; the mapping and id stay until the hour-long timeout runs out.
	 */
	public void removeHTTPOriginSession(String sessionId)
	{
		HTTPOriginSession orig = null;

		synchronized (lock) 
		{
			orig = mapSessionsById.get(sessionId);

			if (orig != null)
				orig.lastRemoveTC = System.currentTimeMillis();
		}
		
		if (orig != null)
			WMSLoggerFactory.getLogger(HTTPStreamerSessions.class).info(Base64.subSequence(29 + 68, "")+orig.httpOriginId+""+orig.sessionId+Base64.subSequence(79 + 104, ""));
	}
	
	/**
	 * Works from a snapshot of ids, so sessions added during the sweep are checked on the next
	 * call.
	 */
	public void checkTimeout(long sessionTimeout)
	{
		List<String> sessionIds = getSessionIds();
		for (String sessionId : sessionIds)
		{
			if (sessionId == null)
				continue;
			
			boolean remove = false;
			IHTTPStreamerSession httpSession = null;
			IApplicationInstance appInstance = null;
			synchronized (lock)
			{
				httpSession = sessions.get(sessionId);
				if (httpSession == null)
					continue;
				
				// The lock order is this registry's lock first, then the session's own lock;
				// shutdownLocked runs while both are held.
				synchronized(httpSession.getLock())
				{
					if (httpSession.isTimeout(sessionTimeout))
					{
						remove = true;
						appInstance = httpSession.getAppInstance();
						try
						{
							((HTTPStreamerSessionBase)httpSession).shutdownLocked();
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(HTTPStreamerSessions.class).error(Base64.subSequence(59 * 11, ""),e);
						}
					}
				}
				
				// removeSession takes the same monitor again, which is allowed because Java
				// monitors are reentrant.
				if (remove)
					removeSession(sessionId);
			}
			
			// Shutdown and every destroy callback run outside the lock, each in its own try block,
			// so one failure does not skip the rest.
			if (remove)
			{
				try
				{
					httpSession.shutdown();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerSessions.class).error(Base64.subSequence(76 + 112, ""),e);
				}

				try
				{
					notifySessionDestroy(httpSession);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerSessions.class).error(Base64.subSequence(1190 / 244, ""),e);
				}

				if (appInstance != null)
				{
					try
					{
						appInstance.notifyHTTPSessionDestroy(httpSession);
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(HTTPStreamerSessions.class).error(Base64.subSequence(-11 - 35, ""),e);
					}

					
					try
					{
						appInstance.getModFunctions().onHTTPSessionDestroy(httpSession);
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(HTTPStreamerSessions.class).error(JSON.replace("", 1168 / 228),e);
					}
					
					if (httpSession instanceof IHTTPSessionNotify)
					{
						try
						{
							((IHTTPSessionNotify)httpSession).notifyHTTPSessionDestroy(appInstance, httpSession);
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(HTTPStreamerSessions.class).error(JSON.replace("", 39 * 7),e);
						}
					}
				}
			}
		}
	}


	public String getNextSessionId(){return getNextSessionId(null);}
	/**
	 * A positive numeric customId is first offered to tryToGetId; a non-numeric, zero or negative
	 * id, or a result of zero or less, falls back to getNextId. For example, "abc" parses to
	 * nothing, keeps -1, and gets the next id.
	 */
	public String getNextSessionId(String customId)
	{
		int custIdInt = -1;
		if (customId != null)
		{
			try
			{
				custIdInt = Integer.parseInt(customId);
			}
			catch(Exception e) {}
		}
		
		RandomIdGenerator clientIdGenerator = Server.getInstance().getClientIdGenerator();
		int clientId = -1;
		if (custIdInt > 0)
		{
			clientId = clientIdGenerator.tryToGetId(custIdInt);
		}
		if (clientId <= 0)
			clientId = clientIdGenerator.getNextId();
		return clientId+"";
	}
	
	/**
	 * Non-numeric ids are ignored; numeric ids of zero or more go back to the generator.
	 */
	public void releaseSessionId(String sessionId)
	{
		int sessionNum = -1;
		try
		{
			sessionNum = Integer.parseInt(sessionId);
		}
		catch(Exception e) {}
		
		if (sessionNum >= 0)
			Server.getInstance().getClientIdGenerator().releaseId(sessionNum);
	}
	

	public List<String> getSessionIds()
	{
		List<String> sessionRefs = new ArrayList<String>();
		synchronized (lock)
		{
			sessionRefs.addAll(sessions.keySet());
		}
		return sessionRefs;
	}

	public IHTTPStreamerSession getSession(String sessionId)
	{
		IHTTPStreamerSession httpstreamerSession = null;
		synchronized (lock)
		{
			if (sessionId != null)
				httpstreamerSession = sessions.get(sessionId);
		}

		return httpstreamerSession;
	}
	
	/**
	 * Updates the session's last-activity time with the current clock under the lock when the
	 * session exists.
	 */
	public IHTTPStreamerSession getSession(String sessionId, boolean touch)
	{
		IHTTPStreamerSession httpstreamerSession = null;
		synchronized (lock)
		{
			if (sessionId != null)
				httpstreamerSession = sessions.get(sessionId);
			if (httpstreamerSession != null)
				httpstreamerSession.touch(System.currentTimeMillis());
		}
		return httpstreamerSession;
	}
	
	/**
	 * An HTTP origin session's id is kept for the origin mapping rather than released; any other
	 * id, even one not found, is released.
	 */
	public IHTTPStreamerSession removeSession(String sessionId)
	{
		IHTTPStreamerSession httpstreamerSession = null;
		
		boolean doRelease = true;
		synchronized (lock)
		{
			httpstreamerSession = sessions.remove(sessionId);
					
			if (httpstreamerSession != null && httpstreamerSession.isHTTPOrigin())
			{
				removeHTTPOriginSession(sessionId);
				doRelease = false;
			}
				
		}
		
		if (doRelease)
			releaseSessionId(sessionId);
		
		return httpstreamerSession;
	}

	/**
	 * Sets the vhost and registers by session id, replacing any session already stored under that
	 * id.
	 */
	public IHTTPStreamerSession addSession(IHTTPStreamerSession httpstreamerSession)
	{
		synchronized (lock)
		{
			httpstreamerSession.setVHost(vHost);
			sessions.put(httpstreamerSession.getSessionId(), httpstreamerSession);
		}
		
		return httpstreamerSession;
	}
	
	public IVHost getVHost()
	{
		return vHost;
	}
	
	
	public void addSessionListener(IHTTPStreamerSessionNotify notify)
	{
		synchronized (sessionListeners)
		{
			sessionListeners.add(notify);
		}
	}
	
	public void removeSessionListener(IHTTPStreamerSessionNotify notify)
	{
		synchronized (sessionListeners)
		{
			sessionListeners.remove(notify);
		}
	}
	
	/**
	 * Listeners are called on a copy, without holding the list's lock, so a callback can add or
	 * remove listeners.
	 */
	public void notifySessionCreate(IHTTPStreamerSession httpSession)
	{
		ArrayList<IHTTPStreamerSessionNotify> sessionListenersCopy = null;
		synchronized (sessionListeners)
		{
			sessionListenersCopy = new ArrayList<IHTTPStreamerSessionNotify>(sessionListeners);
		}
		
		for (IHTTPStreamerSessionNotify notify : sessionListenersCopy)
		{
			notify.onHTTPStreamerSessionCreate(httpSession);
		}
	}

	public void notifySessionDestroy(IHTTPStreamerSession httpSession)
	{
		ArrayList<IHTTPStreamerSessionNotify> sessionListenersCopy = null;
		synchronized (sessionListeners)
		{
			sessionListenersCopy = new ArrayList<IHTTPStreamerSessionNotify>(sessionListeners);
		}

		for (IHTTPStreamerSessionNotify notify : sessionListenersCopy)
		{
			notify.onHTTPStreamerSessionDestroy(httpSession);
		}
	}
	
}
