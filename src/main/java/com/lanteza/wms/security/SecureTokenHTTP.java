package com.lanteza.wms.security;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.security.encryption.TokenDigest;

/**
 * A hashed secure token (version 2): the hash of the playback uri with its sorted token parameters,
 * the shared secret and maybe the client IP, valid between a start and an end time (seconds, 0 = none).
 */
public class SecureTokenHTTP
{
	/**
	 * Status values are bit flags, so one status can carry several failures, e.g. 10 = not started
	 * and IP mismatch.
	 */
	public static final int STATUS_OK = 0;
	public static final int STATUS_HASHMISMATCH = 1;
	public static final int STATUS_NOTSTARTED = 2;
	public static final int STATUS_EXPIRED = 4;
	public static final int STATUS_IPMISMATCH = 8;

	private IApplicationInstance appInstance = null;
	private String hashString = null;
	private String hashAlgorithm = null;
	private String hash = null;
	private boolean debug = false;
	private long startTime = 0;
	private long endTime = 0;
	private String clientIP = null;

	public SecureTokenHTTP(IApplicationInstance appInstance, String hashString, String hashAlgorithm, boolean debug)
	{
		this.appInstance = appInstance;
		this.hashString = hashString;
		this.hashAlgorithm = hashAlgorithm;
		this.debug = debug;
		// The hash is computed once here. Later changes to times or IP do not touch it.
		this.hash = TokenDigest.digest(hashString, hashAlgorithm);
	}

	public String getHash()
	{
		return hash;
	}

	public String getHashString()
	{
		return hashString;
	}

	public String getHashAlgorithm()
	{
		return hashAlgorithm;
	}

	public long getStartTime()
	{
		return startTime;
	}

	public void setStartTime(long startTime)
	{
		this.startTime = startTime;
	}

	public long getEndTime()
	{
		return endTime;
	}

	public void setEndTime(long endTime)
	{
		this.endTime = endTime;
	}

	public String getClientIP()
	{
		return clientIP;
	}

	public void setClientIP(String clientIP)
	{
		this.clientIP = clientIP;
	}

	/** time and client IP only */
	public int status(String clientIp)
	{
		int flags = STATUS_OK;
		// Seconds, to match the start and end times. A time of 0 turns that check off.
		long now = System.currentTimeMillis() / 1000;
		if (startTime > 0 && now < startTime)
			flags |= STATUS_NOTSTARTED;
		if (endTime > 0 && now > endTime)
			flags |= STATUS_EXPIRED;
		// The IP is compared only when both the token and the caller have one.
		if (this.clientIP != null && clientIp != null && !this.clientIP.equals(clientIp))
			flags |= STATUS_IPMISMATCH;
		return flags;
	}

	/** the token's hash as the client sent it, then time and client IP */
	public int status(String clientIp, String tokenHash)
	{
		// A hash mismatch is returned alone, without time or IP flags. A null hash on either side
		// counts as a mismatch.
		if (hash == null || tokenHash == null || !hash.equals(tokenHash))
			return STATUS_HASHMISMATCH;
		return status(clientIp);
	}
}
