package com.lanteza.wms.webapp.application.dvr;

import com.lanteza.wms.webapp.application.ApplicationModelBaseAdv;

/**
 * Model of the advanced settings of an application's dvr page (the section picks the config).
 */
public class DVRModelAdv extends ApplicationModelBaseAdv
{
	public DVRModelAdv()
	{
	}

	/**
	 * ApplicationModelBaseAdv holds all the state; this class only passes the constructor
	 * arguments through.
	 */
	public DVRModelAdv(String vhost, String appName, String appType, String section, String advSection)
	{
		super(vhost, appName, appType, section, advSection);
	}
}
