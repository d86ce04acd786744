package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.dvr.DvrBasePlaylistRequestDelegate;
import com.lanteza.wms.logging.WMSLoggerFactory;

/** Makes the playlist request delegate a dvr player uses from its class name. */
public class DvrPlaylistRequestDelegateFactory
{
	/**
	 * Returns null when the class cannot be loaded or built, or is not a
	 * DvrBasePlaylistRequestDelegate. Callers must handle null.
	 */
	public static DvrBasePlaylistRequestDelegate createInstance(String className)
	{
		try
		{
			Object delegate = Class.forName(className).newInstance();
			if (delegate instanceof DvrBasePlaylistRequestDelegate)
				return (DvrBasePlaylistRequestDelegate)delegate;
			WMSLoggerFactory.getLogger(DvrPlaylistRequestDelegateFactory.class).error("DvrPlaylistRequestDelegateFactory.createInstance: " + className);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(DvrPlaylistRequestDelegateFactory.class).error("DvrPlaylistRequestDelegateFactory.createInstance: " + className, e);
		}
		return null;
	}
}
