package com.lanteza.wms.security;

/** A secure token (version 1) issued to one client under a token definition. */
public class SecureToken
{
	private String id = null;
	private SecureTokenDef secureTokenDef = null;
	/**
	 * Milliseconds since the epoch, fixed when the token is constructed.
	 */
	private long createTime = System.currentTimeMillis();

	public SecureToken(String id, SecureTokenDef secureTokenDef)
	{
		this.id = id;
		this.secureTokenDef = secureTokenDef;
	}

	public String getId()
	{
		return id;
	}

	public SecureTokenDef getSecureTokenDef()
	{
		return secureTokenDef;
	}

	public long getCreateTime()
	{
		return createTime;
	}
}
