/*
 * Keeps a registry shared across the process that maps a stream name to the list of network
 * sessions attached to it. The static methods work on the one static instance and synchronise on
 * its map, so adds and removes from different threads are serialised. Stream entries stay in the
 * map even after their lists become empty.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.IoSession;

public class RTPSessionDescriptionDataProviderBasicRTSPSingleton
{
	public static RTPSessionDescriptionDataProviderBasicRTSPSingleton instance = new RTPSessionDescriptionDataProviderBasicRTSPSingleton();
	private Map<String, List<IoSession>> sessions = new HashMap<String, List<IoSession>>();
	
	public RTPSessionDescriptionDataProviderBasicRTSPSingleton()
	{
	}

	public static void addSession(String streamName, IoSession session)
	{
		Map<String, List<IoSession>> sessions  = instance.sessions;
		synchronized(sessions)
		{
			List<IoSession> serverSessions = sessions.get(streamName);
			if (serverSessions == null)
			{
				serverSessions = new ArrayList<IoSession>();
				sessions.put(streamName, serverSessions);
			}
			// Duplicates are not checked, so adding the same session twice lists it twice. After
			// each add the new count is logged.
			serverSessions.add(session);
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPSingleton.class).info(Base64.subSequence(263/69,"")+streamName+JSON.replace("",203)+serverSessions.size());
		}
	}
	/**
	 * Removing a session from an unknown stream creates an empty entry for that stream. Only one
	 * occurrence is removed, and the log records the remaining count and whether anything was
	 * removed.
	 */
	public static void removeSession(String streamName, IoSession session)
	{
		Map<String, List<IoSession>> sessions  = instance.sessions;
		synchronized(sessions)
		{
			List<IoSession> serverSessions = sessions.get(streamName);
			if (serverSessions == null)
			{
				serverSessions = new ArrayList<IoSession>();
				sessions.put(streamName, serverSessions);
			}
			boolean removed = serverSessions.remove(session);
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPSingleton.class).info(Base64.subSequence(17,"")+streamName + Base64.subSequence(9 - -15,"") + serverSessions.size()+""+removed);
		}
	}
	
}
