package com.lanteza.wms.webapp.application;

/**
 * Model of the advanced settings of an application's main page.
 */
public class ApplicationModelAdv extends ApplicationModelBaseAdv
{
	public ApplicationModelAdv()
	{
	}

	/**
	 * ApplicationModelBaseAdv holds all the state; this class only passes the arguments through.
	 */
	public ApplicationModelAdv(String vhost, String appName, String appType, String section, String advSection)
	{
		super(vhost, appName, appType, section, advSection);
	}
}
