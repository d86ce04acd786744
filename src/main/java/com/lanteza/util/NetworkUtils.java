package com.lanteza.util;

import java.net.InetAddress;
import java.net.InetSocketAddress;

public class NetworkUtils
{
	public static boolean isAddressMulticast(String host)
	{
		try
		{
			if (host == null)
				return false;
			// A host name may need a DNS lookup. A failed lookup or bad address gives false.
			return InetAddress.getByName(host.trim()).isMulticastAddress();
		}
		catch (Exception e)
		{
			return false;
		}
	}

	public static String socketAddressToUniqueStr(InetSocketAddress address)
	{
		if (address == null)
			return null;
		InetAddress ia = address.getAddress();
		// Uses the numeric address when resolved, so names for one address give one key.
		String host = ia != null ? ia.getHostAddress() : address.getHostName();
		return host + ":" + address.getPort();
	}
}
