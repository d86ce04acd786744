package com.lanteza.wms.rest.restserver;

import org.apache.log4j.Logger;

/** The logger of the REST API and its servers. */
public class WMSRestLogger
{
	public static final String LOGGER_NAME = "com.lanteza.wms.rest";

	private static Logger logger = null;

	public WMSRestLogger()
	{
		getLogger();
	}

	/**
	 * Synchronized so that concurrent first calls assign the field only once.
	 */
	public static synchronized Logger getLogger()
	{
		if (logger == null)
			logger = Logger.getLogger(LOGGER_NAME);
		return logger;
	}
}
