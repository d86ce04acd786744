package com.lanteza.wms.webapp.application.drm;

import com.lanteza.wms.webapp.application.ApplicationModelBaseAdv;

/**
 * Model of the advanced settings of an application's drm page (the section picks the config).
 */
public class DRMModelAdv extends ApplicationModelBaseAdv
{
	public DRMModelAdv()
	{
	}

	/**
	 * ApplicationModelBaseAdv holds all the state; this class only passes the constructor
	 * arguments through.
	 */
	public DRMModelAdv(String vhost, String appName, String appType, String section, String advSection)
	{
		super(vhost, appName, appType, section, advSection);
	}
}
