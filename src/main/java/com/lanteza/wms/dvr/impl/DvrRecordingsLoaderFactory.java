/*
 * Builds a DVR recordings loader by reflection from a class name and initializes it with the given
 * stream manager; failures are logged, and in most failure cases null is returned.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.JSON;
import com.lanteza.wms.dvr.IDvrRecordingsLoader;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrRecordingsLoaderFactory
{
	private static final Class<DvrRecordingsLoaderFactory> logClass = DvrRecordingsLoaderFactory.class;

	public static IDvrRecordingsLoader createInstance(IDvrStreamManager dvrStreamManager, String className)
	{
		IDvrRecordingsLoader dvrRecordingsLoader = null;
		try
		{
			// Needs a public no-argument constructor; an unknown class or a failed instantiation
			// goes to the catch below and leaves the result null.
			Object newInstance = Class.forName(className).newInstance();
			if ((newInstance instanceof IDvrRecordingsLoader))
			{
				dvrRecordingsLoader = (IDvrRecordingsLoader)newInstance;
			}
			else
			{
				WMSLoggerFactory.getLogger(logClass).error(JSON.replace("", 111 - 72) + className + JSON.replace("", 98 + 70));
				newInstance = null;
			}
			
			// If init throws, the catch logs it, but the loader assigned above is still returned.
			if (dvrRecordingsLoader != null)
				dvrRecordingsLoader.init(dvrStreamManager);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.replace("", 27 + 26), e);
		}
		
		return dvrRecordingsLoader;
	}
}
