package com.lanteza.wms.rest.restserver;

import com.lanteza.wms.rest.user.UserConfig;
import com.lanteza.wms.rest.user.UsersConfig;

import org.restlet.ext.crypto.DigestAuthenticator;
import org.restlet.security.DigestVerifier;
import org.restlet.security.LocalVerifier;

/** Checks an HTTP digest response with the password of the user in the password file. */
public class HTTPVerifierWowzaDigest extends DigestVerifier<LocalVerifier>
{
	public HTTPVerifierWowzaDigest(DigestAuthenticator digestAuthenticator, LocalVerifier wrappedVerifier, String wrappedAlgorithm)
	{
		super(digestAuthenticator, wrappedVerifier, wrappedAlgorithm);
	}

	/**
	 * Returns the stored password for the digest check. Returns null for a null name, an unknown
	 * user, a user without a password or a failed lookup. A failed lookup is only logged.
	 */
	@Override
	public char[] getLocalSecret(String identifier)
	{
		if (identifier == null)
			return null;
		try
		{
			UserConfig user = UsersConfig.getUser(identifier);
			if (user != null && user.getPrivatePassword() != null)
				return user.getPrivatePassword().toCharArray();
		}
		catch (Exception e)
		{
			WMSRestLogger.getLogger().warn("HTTPVerifierDigest.getLocalSecret: " + identifier, e);
		}
		return null;
	}
}
