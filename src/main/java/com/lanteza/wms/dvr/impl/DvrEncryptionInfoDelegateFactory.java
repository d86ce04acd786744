package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.dvr.DvrBaseEncryptionInfoDelegate;
import com.lanteza.wms.logging.WMSLoggerFactory;

/** Makes the encryption info delegate a dvr stream manager hands its players from its class name (the base delegate when it fails). */
public class DvrEncryptionInfoDelegateFactory
{
	/**
	 * Never returns null. A class that fails to load or construct, or is not a
	 * DvrBaseEncryptionInfoDelegate, is logged and replaced by the base delegate.
	 */
	public static DvrBaseEncryptionInfoDelegate createInstance(String className)
	{
		try
		{
			Object delegate = Class.forName(className).newInstance();
			if (delegate instanceof DvrBaseEncryptionInfoDelegate)
				return (DvrBaseEncryptionInfoDelegate)delegate;
			WMSLoggerFactory.getLogger(DvrEncryptionInfoDelegateFactory.class).error("DvrEncryptionInfoDelegateFactory.createInstance: " + className);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(DvrEncryptionInfoDelegateFactory.class).error("DvrEncryptionInfoDelegateFactory.createInstance: " + className, e);
		}
		return new DvrBaseEncryptionInfoDelegate();
	}
}
