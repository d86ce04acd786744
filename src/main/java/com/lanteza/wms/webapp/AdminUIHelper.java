package com.lanteza.wms.webapp;

import com.lanteza.wms.rest.WMSClientSecurity;

/**
 * Where the manager finds the server's REST API: the system properties
 * "com.lanteza.wms.manager.restURL" (default http://localhost:8087), ".restUser" and
 * ".restPassword" (digest authentication when a user is set).
 */
public class AdminUIHelper
{
	public static final String PROPERTY_PREFIX = "com.lanteza.wms.manager.";

	/**
	 * A new object is built on each call, so changed properties apply to the next request. With
	 * restUser unset or empty there is no authentication, and restPassword is not read.
	 */
	public static WMSClientSecurity getClientSecurity()
	{
		WMSClientSecurity retVal = new WMSClientSecurity();
		retVal.setServerURL(System.getProperty(PROPERTY_PREFIX + "restURL", "http://localhost:8087"));
		String user = System.getProperty(PROPERTY_PREFIX + "restUser");
		if (user != null && !user.isEmpty())
		{
			retVal.setUsername(user);
			retVal.setPassword(System.getProperty(PROPERTY_PREFIX + "restPassword", ""));
			retVal.setDigest(true);
		}
		return retVal;
	}
}
