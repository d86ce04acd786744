package com.lanteza.wms.webapp.application;

import com.lanteza.wms.webapp.ModelBase;

/**
 * Base of the models of one application's pages: the vhost, the application's name and type and
 * the page section, which the pages carry as hidden fields.
 */
public class ApplicationModelBase extends ModelBase
{
	protected String vhost;
	protected String uiAppName;
	protected String uiAppType;
	protected String appType;

	public ApplicationModelBase()
	{
	}

	public ApplicationModelBase(String vhost, String uiAppName, String appType, String section)
	{
		this.vhost = vhost;
		this.uiAppName = uiAppName;
		// The single type argument fills both uiAppType and appType, so they start out equal.
		this.uiAppType = appType;
		this.appType = appType;
		// section is declared in ModelBase.
		this.section = section;
	}

	public String getVhost()
	{
		return vhost;
	}

	public void setVhost(String vhost)
	{
		this.vhost = vhost;
	}

	public String getUiAppName()
	{
		return uiAppName;
	}

	public void setUiAppName(String uiAppName)
	{
		this.uiAppName = uiAppName;
	}

	public String getUiAppType()
	{
		return uiAppType;
	}

	/** The posted type is also the type the page paths use. */
	public void setUiAppType(String uiAppType)
	{
		this.uiAppType = uiAppType;
		// Setting the posted type also overwrites appType, so a setAppType call has to come after
		// this one to make them differ.
		this.appType = uiAppType;
	}

	public String getAppType()
	{
		return appType;
	}

	public void setAppType(String appType)
	{
		this.appType = appType;
	}
}
