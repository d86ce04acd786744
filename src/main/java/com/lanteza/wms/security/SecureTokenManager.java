package com.lanteza.wms.security;

import com.lanteza.wms.vhost.IVHost;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

/** The secure tokens of one vhost: issued version 1 tokens, their definitions and the version 2 sessions. */
public class SecureTokenManager
{
	private static Map<String, SecureTokenManager> instances = new HashMap<String, SecureTokenManager>();

	private Map<String, SecureToken> tokenList = new HashMap<String, SecureToken>();
	private Map<String, SecureTokenDef> secureTokenDefs = new HashMap<String, SecureTokenDef>();
	private Map<String, SecureTokenHTTP> sessions = new HashMap<String, SecureTokenHTTP>();
	private SecureRandom random = new SecureRandom();

	public static SecureTokenManager getInstance(IVHost vhost)
	{
		// One manager per vhost name, created on first request and kept for the life of the JVM. A
		// null vhost gets one shared manager.
		String key = vhost == null ? "" : vhost.getName();
		synchronized(instances)
		{
			SecureTokenManager manager = instances.get(key);
			if (manager == null)
			{
				manager = new SecureTokenManager();
				instances.put(key, manager);
			}
			return manager;
		}
	}

	/**
	 * 32 lowercase hex characters from 16 random bytes, e.g. byte 0x3F gives "3f".
	 */
	public String newGUID()
	{
		byte[] bytes = new byte[16];
		synchronized(random)
		{
			random.nextBytes(bytes);
		}
		StringBuilder sb = new StringBuilder();
		// The mask keeps a negative byte's high nibble in 0..15 despite sign extension.
		for (byte b : bytes)
			sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
		return sb.toString();
	}

	/**
	 * The maps are returned as they are. The methods here lock on the map itself, so callers that
	 * change them lock the same way.
	 */
	public Map<String, SecureToken> getTokenList()
	{
		return tokenList;
	}

	public Map<String, SecureTokenDef> getSecureTokenDefs()
	{
		return secureTokenDefs;
	}

	public void addSecureTokenDef(SecureTokenDef secureTokenDef)
	{
		synchronized(secureTokenDefs)
		{
			secureTokenDefs.put(secureTokenDef.getName(), secureTokenDef);
		}
	}

	public void addSession(String sessionId, SecureTokenHTTP secureToken)
	{
		synchronized(sessions)
		{
			sessions.put(sessionId, secureToken);
		}
	}

	public SecureTokenHTTP getSecureToken(String sessionId)
	{
		synchronized(sessions)
		{
			return sessions.get(sessionId);
		}
	}

	/**
	 * Removes the id from both the version 2 sessions and the issued token list, under two
	 * separate locks.
	 */
	public void removeSession(String sessionId)
	{
		synchronized(sessions)
		{
			sessions.remove(sessionId);
		}
		synchronized(tokenList)
		{
			tokenList.remove(sessionId);
		}
	}
}
