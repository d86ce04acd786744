package com.lanteza.wms.webapp.application;

import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.vhosts.applications.ApplicationConfig;

import java.util.ArrayList;
import java.util.List;

import javax.validation.Valid;

/**
 * Model of an application's main page, over the application's config. Sections kept in the same
 * config (nDVR, DRM, transcoder, security) extend it: each shows its part of the config
 * (setUIData), writes it back (commitUIFields) and names it for saving (setFieldsToSave).
 */
public class ApplicationModel extends ApplicationModelBase
{
	@Valid
	protected ApplicationConfig appConfig = null;

	protected String description;
	protected String repeaterOriginURL;
	protected List<String> httpStreamers = new ArrayList<String>();

	public ApplicationModel()
	{
	}

	public ApplicationModel(String vhost, String uiAppName, String appType, String section)
	{
		super(vhost, uiAppName, appType, section);
	}

	/** A model over a config already loaded (no REST request of its own). */
	public ApplicationModel(ApplicationConfig appConfig, String vhost, String uiAppName, String appType, String section)
	{
		super(vhost, uiAppName, appType, section);
		this.appConfig = appConfig;
	}

	public ApplicationConfig getAppConfig()
	{
		return appConfig;
	}

	public void setAppConfig(ApplicationConfig appConfig)
	{
		this.appConfig = appConfig;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public String getRepeaterOriginURL()
	{
		return repeaterOriginURL;
	}

	public void setRepeaterOriginURL(String repeaterOriginURL)
	{
		this.repeaterOriginURL = repeaterOriginURL;
	}

	public List<String> getHttpStreamers()
	{
		return httpStreamers;
	}

	public void setHttpStreamers(List<String> httpStreamers)
	{
		this.httpStreamers = httpStreamers;
	}

	public List<String> getHttpStreamersOptions()
	{
		// With no config loaded this returns a new empty list rather than null, so the page can
		// list options before loadRESTObjects has run.
		return appConfig != null ? appConfig.getHttpStreamersOptions() : new ArrayList<String>();
	}

	@Override
	protected List<ConfigBase> getAllConfigBaseObjects()
	{
		// The base class's objects come first and this page's config is appended; a null appConfig
		// is appended as null.
		List<ConfigBase> retVal = super.getAllConfigBaseObjects();
		retVal.add(appConfig);
		return retVal;
	}

	@Override
	public boolean loadRESTObjects()
	{
		// This replaces any config given to the constructor with a fresh REST read; a failed read
		// leaves appConfig null and reports false.
		appConfig = ApplicationConfig.getObjectFromREST(vhost, uiAppName, getClientSecurity());
		return appConfig != null;
	}

	@Override
	public long getDataVersion()
	{
		try
		{
			// A missing config or a version that is not a whole number gives 0, e.g. "12" gives 12
			// and "abc" gives 0.
			return Long.parseLong(appConfig.getVersion());
		}
		catch (Exception ex)
		{
			return 0;
		}
	}

	@Override
	public boolean loadUIData()
	{
		// setUIData runs only when the base load succeeded.
		return super.loadUIData() && setUIData();
	}

	@Override
	public boolean commitUIData()
	{
		// commitUIFields uses appConfig without a null check, so a missing config has to stop the
		// commit here.
		if (!super.commitUIData() || appConfig == null)
			return false;
		return commitUIFields();
	}

	/** The config's values into the page's fields. */
	public boolean setUIData()
	{
		if (appConfig == null)
			return false;
		description = appConfig.getDescription();
		repeaterOriginURL = appConfig.getRepeaterOriginURL();
		// This is a new list, so edits on the page do not reach the config's list until
		// commitUIFields runs.
		httpStreamers = new ArrayList<String>();
		if (appConfig.getHttpStreamers() != null)
			httpStreamers.addAll(appConfig.getHttpStreamers());
		return true;
	}

	/** The page's fields into the (freshly loaded) config. */
	protected boolean commitUIFields()
	{
		appConfig.setDescription(description);
		appConfig.setRepeaterOriginURL(repeaterOriginURL);
		// The config's list is made to exist and is then refilled in place; a null httpStreamers
		// from the form leaves it empty.
		if (appConfig.getHttpStreamers() == null)
			appConfig.setHttpStreamers(new ArrayList<String>());
		appConfig.getHttpStreamers().clear();
		if (httpStreamers != null)
			appConfig.getHttpStreamers().addAll(httpStreamers);
		return true;
	}

	@Override
	public void setFieldsToSave()
	{
		super.setFieldsToSave();
		// "description" goes on both lists, but repeaterOriginURL and httpStreamers go only on the
		// config's.
		saveFieldList.add("description");
		appConfig.addToSaveFieldList("description");
		appConfig.addToSaveFieldList("repeaterOriginURL");
		appConfig.addToSaveFieldList("httpStreamers");
	}

	/** A new application's config: its name and type, everything else the config's defaults. */
	public void setDefaults()
	{
		// This replaces any loaded config, and a null description becomes "".
		appConfig = new ApplicationConfig(vhost, uiAppName);
		appConfig.setAppType(uiAppType);
		appConfig.setDescription(description != null ? description : "");
	}

	public boolean isLiveHTTPOriginApp()
	{
		// A null type is neither kind of origin app.
		return uiAppType != null && ApplicationHelper.isLiveHTTPOriginApp(uiAppType);
	}

	public boolean isVODHTTPOriginApp()
	{
		return uiAppType != null && ApplicationHelper.isVODHTTPOriginApp(uiAppType);
	}
}
