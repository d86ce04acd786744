package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.dvr.IDvrChunkUtcDelegate;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

/** Makes the chunk utc delegate of a dvr store from its class name. */
public class DvrChunkUtcDelegateFactory
{
	public static IDvrChunkUtcDelegate createInstance(IDvrStreamStore store, String className)
	{
		try
		{
			// The class needs a public no-argument constructor. A missing class, a failing
			// constructor or a failing init is logged, and null is returned.
			Object delegate = Class.forName(className).newInstance();
			// init runs before the delegate is returned, so callers only get initialized
			// delegates.
			if (delegate instanceof IDvrChunkUtcDelegate)
			{
				((IDvrChunkUtcDelegate)delegate).init(store);
				return (IDvrChunkUtcDelegate)delegate;
			}
			// Reached when the class loads but does not implement IDvrChunkUtcDelegate. Callers
			// must handle the null.
			WMSLoggerFactory.getLogger(DvrChunkUtcDelegateFactory.class).error("DvrChunkUtcDelegateFactory.createInstance: " + className);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(DvrChunkUtcDelegateFactory.class).error("DvrChunkUtcDelegateFactory.createInstance: " + className, e);
		}
		return null;
	}
}
