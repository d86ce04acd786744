package com.lanteza.wms.webapp.application.dvr;

import com.lanteza.wms.rest.vhosts.applications.ApplicationConfig;
import com.lanteza.wms.rest.vhosts.applications.dvr.DVRConfig;
import com.lanteza.wms.webapp.application.ApplicationModel;

/**
 * Model of an application's nDVR page: the DVR part of the application's config.
 */
public class DVRModel extends ApplicationModel
{
	protected boolean enablenDVR = false;
	protected boolean mediaCacheEnabled = false;
	protected boolean dvrOnlyStreaming = false;
	protected int windowDuration = 0;
	protected String archiveStrategy;

	public DVRModel()
	{
	}

	public DVRModel(String vhost, String uiAppName, String appType, String section)
	{
		super(vhost, uiAppName, appType, section);
	}

	public DVRModel(ApplicationConfig appConfig, String vhost, String uiAppName, String appType, String section)
	{
		super(appConfig, vhost, uiAppName, appType, section);
	}

	public boolean isEnablenDVR() { return enablenDVR; }
	public void setEnablenDVR(boolean enablenDVR) { this.enablenDVR = enablenDVR; }
	public boolean isMediaCacheEnabled() { return mediaCacheEnabled; }
	public void setMediaCacheEnabled(boolean mediaCacheEnabled) { this.mediaCacheEnabled = mediaCacheEnabled; }
	public boolean isDvrOnlyStreaming() { return dvrOnlyStreaming; }
	public void setDvrOnlyStreaming(boolean dvrOnlyStreaming) { this.dvrOnlyStreaming = dvrOnlyStreaming; }
	public int getWindowDuration() { return windowDuration; }
	public void setWindowDuration(int windowDuration) { this.windowDuration = windowDuration; }
	public String getArchiveStrategy() { return archiveStrategy; }
	public void setArchiveStrategy(String archiveStrategy) { this.archiveStrategy = archiveStrategy; }

	@Override
	public boolean setUIData()
	{
		// An application with no DVR part fails the load.
		if (appConfig == null || appConfig.getDvrConfig() == null)
			return false;
		DVRConfig dvr = appConfig.getDvrConfig();
		enablenDVR = dvr.isDvrEnable();
		mediaCacheEnabled = dvr.isDvrMediaCacheEnabled();
		dvrOnlyStreaming = dvr.isDvrOnlyStreaming();
		// windowDuration stays 0 until a config has been loaded.
		windowDuration = dvr.getWindowDuration();
		archiveStrategy = dvr.getArchiveStrategy();
		return true;
	}

	@Override
	protected boolean commitUIFields()
	{
		DVRConfig dvr = appConfig.getDvrConfig();
		if (dvr == null)
			return false;
		// All five values are written back unconditionally, so a null archiveStrategy from the
		// form is written as null.
		dvr.setDvrEnable(enablenDVR);
		dvr.setDvrMediaCacheEnabled(mediaCacheEnabled);
		dvr.setDvrOnlyStreaming(dvrOnlyStreaming);
		dvr.setWindowDuration(windowDuration);
		dvr.setArchiveStrategy(archiveStrategy);
		return true;
	}

	@Override
	public void setFieldsToSave()
	{
		// This replaces the base class's save list, so only the DVR fields are saved from this
		// page.
		saveFieldList = new java.util.ArrayList<String>();
		saveFieldList.add("dvrConfig");
		appConfig.addToSaveFieldList("dvrConfig");
		DVRConfig dvr = appConfig.getDvrConfig();
		for (String field : new String[] { "dvrEnable", "dvrMediaCacheEnabled", "dvrOnlyStreaming", "windowDuration", "archiveStrategy" })
			dvr.addToSaveFieldList(field);
	}
}
