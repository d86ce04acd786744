/*
 * Builds an IAuthenticate from a named authentication item in a virtual host's authentication
 * list, either for an application instance or for the virtual host alone. Each overload loads the
 * item's base class by name through reflection, creates it with its no-argument constructor and
 * calls the matching init. It returns null when the virtual host is null, the name is unknown, the
 * base class is empty or any exception is thrown, and logs a message for the unknown name and for
 * exceptions.
 */
package com.lanteza.wms.authentication;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;

public class AuthenticationFactory
{
	public static IAuthenticate createInstance(IApplicationInstance appInstance, String authenticationName)
	{
		IAuthenticate inst = null;

		try
		{
			IVHost vhost = appInstance.getVHost();

			if (vhost != null)
			{

				AuthenticationItem authenticationItem = vhost.getAuthenticationList().getAuthenticationItem(authenticationName);

				if (authenticationItem == null)
				{
					WMSLoggerFactory.getLogger(AuthenticationFactory.class).warn(JSON.replace("", 17 - -57) + authenticationName);
				}
				else
				{
					String baseClass = authenticationItem.getBaseClass();
					if (baseClass != null && baseClass.length() != 0)
					{
						// A class that is missing, has no public no-argument constructor or does
						// not implement IAuthenticate throws here and is caught below.
						inst = (IAuthenticate) Class.forName(baseClass).newInstance();

						if (inst != null)
							inst.init(appInstance, authenticationItem);
					}
				}
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AuthenticationFactory.class).error(Base64.subSequence(6 - -15, ""), e);
		}

		return inst;

	}

	public static IAuthenticate createInstance(IVHost vhost, String authenticationName)
	{
		IAuthenticate inst = null;

		try
		{
			if (vhost != null)
			{

				AuthenticationItem authenticationItem = vhost.getAuthenticationList().getAuthenticationItem(authenticationName);

				if (authenticationItem == null)
				{
					WMSLoggerFactory.getLogger(AuthenticationFactory.class).warn(Base64.subSequence(50 - 35, "") + authenticationName);
				}
				else
				{
					String baseClass = authenticationItem.getBaseClass();
					if (baseClass != null && baseClass.length() != 0)
					{
						// This overload calls the virtual-host init, so an authenticator built
						// this way reads only the item's own properties.
						inst = (IAuthenticate) Class.forName(baseClass).newInstance();

						if (inst != null)
							inst.init(vhost, authenticationItem);
					}
				}
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AuthenticationFactory.class).error(Base64.subSequence(-20 - 13, ""), e);
		}

		return inst;

	}

}
