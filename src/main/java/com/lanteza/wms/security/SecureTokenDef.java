package com.lanteza.wms.security;

/** A named shared secret that secure tokens (version 1, TEA encrypted) are issued under. */
public class SecureTokenDef
{
	private String name = null;
	private String sharedSecret = null;

	/**
	 * SecureTokenManager keys definitions by this name, so a later one with the same name replaces
	 * the earlier.
	 */
	public SecureTokenDef(String name, String sharedSecret)
	{
		this.name = name;
		this.sharedSecret = sharedSecret;
	}

	public String getName()
	{
		return name;
	}

	public String getSharedSecret()
	{
		return sharedSecret;
	}
}
