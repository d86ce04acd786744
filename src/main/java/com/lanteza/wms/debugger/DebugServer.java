package com.lanteza.wms.debugger;

import com.lanteza.wms.application.WMSProperties;

/** The settings of the debug server (read by DebuggerUtils from its configuration file). */
public class DebugServer
{
	/**
	 * Starts empty and is never null, so callers can read or fill it directly.
	 */
	private WMSProperties properties = new WMSProperties();

	public WMSProperties getProperties()
	{
		return properties;
	}
}
