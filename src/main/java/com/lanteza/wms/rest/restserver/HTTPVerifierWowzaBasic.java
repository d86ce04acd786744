package com.lanteza.wms.rest.restserver;

import com.lanteza.wms.rest.user.UserConfig;
import com.lanteza.wms.rest.user.UsersConfig;

import org.restlet.security.SecretVerifier;

/** Checks a basic-auth user name and password against the users of the password file. */
public class HTTPVerifierWowzaBasic extends SecretVerifier
{
	public HTTPVerifierWowzaBasic()
	{
		super();
	}

	@Override
	public int verify(String identifier, char[] secret)
	{
		// A missing name or password gives RESULT_MISSING. An unknown user, a failed lookup or a
		// user without a password gives RESULT_UNKNOWN.
		if (identifier == null || secret == null)
			return RESULT_MISSING;

		UserConfig user = null;
		try
		{
			user = UsersConfig.getUser(identifier);
		}
		catch (Exception e)
		{
			WMSRestLogger.getLogger().warn("HTTPVerifierBasic.verify: " + identifier, e);
		}
		if (user == null || user.getPrivatePassword() == null)
			return RESULT_UNKNOWN;

		return compare(user.getPrivatePassword().toCharArray(), secret) ? RESULT_VALID : RESULT_INVALID;
	}
}
