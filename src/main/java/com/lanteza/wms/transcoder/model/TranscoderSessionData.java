/*
 * Keeps one transcoder session's encode entries in a map keyed by id. Every map access is guarded
 * by one lock object, and callers can take that lock through getLock to group their own steps.
 */
package com.lanteza.wms.transcoder.model;

import java.util.HashMap;
import java.util.Map;

public class TranscoderSessionData
{
	private Object lock = new Object();
	private Map<String, TranscoderSessionDataEncode> encodeSessions = new HashMap<String, TranscoderSessionDataEncode>();
	private TranscoderSession session = null;

	public TranscoderSessionData(TranscoderSession session)
	{
		this.session = session;
	}

	
	/**
	 * The new entry is built outside the lock and then stored; a duplicate id replaces the earlier
	 * entry in the map.
	 */
	public TranscoderSessionDataEncode addEncodeSession(String encodeSessionId)
	{
		TranscoderSessionDataEncode encodeSession = new TranscoderSessionDataEncode(encodeSessionId);
		synchronized(lock)
		{
			encodeSessions.put(encodeSessionId, encodeSession);
		}
		
		return encodeSession;
	}

	public TranscoderSessionDataEncode getEncode(String encodeId)
	{
		synchronized(lock)
		{
			return encodeSessions.get(encodeId);
		}
	}

	public Object getLock()
	{
		return lock;
	}

}
