/*
 * Holds current statistics for one application. loadData fetches them over REST with the
 * credentials the caller passes and replaces any earlier result, which may be null. vhost and
 * appName are final and serialize as Vhost/AppName in XStream and vhost/appName in JSON.
 */
package com.lanteza.wms.webapp.application;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.vhosts.applications.monitoring.CurrentApplicationStatistics;

import org.codehaus.jackson.annotate.JsonProperty;

public class CurrentApplicationMetricsModel extends ApplicationModelBase
{
	/**
	 * This final field hides the parent's vhost, and the overridden getVhost returns this one.
	 */
	@XStreamAlias("Vhost")
	@JsonProperty(value="vhost")
	private final String vhost;

	@XStreamAlias("AppName")
	@JsonProperty(value="appName")
	private final String appName;

	private CurrentApplicationStatistics appStats;

	public CurrentApplicationMetricsModel(String vhost, String appName)
	{
		this.vhost = vhost;
		this.appName = appName;
	}

	public void loadData(WMSClientSecurity security)
	{

		CurrentApplicationStatistics cas = CurrentApplicationStatistics.getObjectFromREST(vhost, appName, security);
		this.appStats = cas;
	}

	@Override
	public String getVhost()
	{
		return vhost;
	}

	public String getAppName()
	{
		return appName;
	}

	public CurrentApplicationStatistics getAppStats()
	{
		return appStats;
	}

	public void setAppStats(CurrentApplicationStatistics appStats)
	{
		this.appStats = appStats;
	}
}
