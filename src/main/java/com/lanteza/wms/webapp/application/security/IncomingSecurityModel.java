package com.lanteza.wms.webapp.application.security;

import com.lanteza.wms.rest.vhosts.applications.ApplicationConfig;
import com.lanteza.wms.rest.vhosts.applications.security.SecurityConfig;
import com.lanteza.wms.webapp.application.ApplicationModel;

import java.util.ArrayList;

/**
 * Model of an application's publish security page: the publishing part of the application's
 * security config.
 */
public class IncomingSecurityModel extends ApplicationModel
{
	/**
	 * These start as false or null until setUIData fills them.
	 */
	protected boolean publishRequirePassword;
	protected boolean publishBlockDuplicateStreamNames;
	protected String publishIPWhiteList;
	protected String publishIPBlackList;
	protected String publishValidEncoders;

	public IncomingSecurityModel()
	{
	}

	public IncomingSecurityModel(String vhost, String uiAppName, String appType, String section)
	{
		super(vhost, uiAppName, appType, section);
	}

	public IncomingSecurityModel(ApplicationConfig appConfig, String vhost, String uiAppName, String appType, String section)
	{
		super(appConfig, vhost, uiAppName, appType, section);
	}

	public boolean isPublishRequirePassword() { return publishRequirePassword; }
	public void setPublishRequirePassword(boolean publishRequirePassword) { this.publishRequirePassword = publishRequirePassword; }
	public boolean isPublishBlockDuplicateStreamNames() { return publishBlockDuplicateStreamNames; }
	public void setPublishBlockDuplicateStreamNames(boolean value) { this.publishBlockDuplicateStreamNames = value; }
	public String getPublishIPWhiteList() { return publishIPWhiteList; }
	public void setPublishIPWhiteList(String publishIPWhiteList) { this.publishIPWhiteList = publishIPWhiteList; }
	public String getPublishIPBlackList() { return publishIPBlackList; }
	public void setPublishIPBlackList(String publishIPBlackList) { this.publishIPBlackList = publishIPBlackList; }
	public String getPublishValidEncoders() { return publishValidEncoders; }
	public void setPublishValidEncoders(String publishValidEncoders) { this.publishValidEncoders = publishValidEncoders; }

	@Override
	public boolean setUIData()
	{
		// An application with no security part fails the load.
		if (appConfig == null || appConfig.getSecurityConfig() == null)
			return false;
		SecurityConfig sec = appConfig.getSecurityConfig();
		publishRequirePassword = sec.isPublishRequirePassword();
		publishBlockDuplicateStreamNames = sec.isPublishBlockDuplicateStreamNames();
		publishIPWhiteList = sec.getPublishIPWhiteList();
		publishIPBlackList = sec.getPublishIPBlackList();
		publishValidEncoders = sec.getPublishValidEncoders();
		return true;
	}

	@Override
	protected boolean commitUIFields()
	{
		SecurityConfig sec = appConfig.getSecurityConfig();
		if (sec == null)
			return false;
		sec.setPublishRequirePassword(publishRequirePassword);
		sec.setPublishBlockDuplicateStreamNames(publishBlockDuplicateStreamNames);
		// A null list from the form is written as "", so the list on the page can be cleared.
		sec.setPublishIPWhiteList(publishIPWhiteList != null ? publishIPWhiteList : "");
		sec.setPublishIPBlackList(publishIPBlackList != null ? publishIPBlackList : "");
		// Unlike the IP lists, a null value here keeps the config's current value, even though the
		// field is still named for saving.
		if (publishValidEncoders != null)
			sec.setPublishValidEncoders(publishValidEncoders);
		return true;
	}

	@Override
	public void setFieldsToSave()
	{
		// This replaces the base class's save list; only the security config's publishing fields
		// are marked.
		saveFieldList = new ArrayList<String>();
		saveFieldList.add("securityConfig");
		appConfig.addToSaveFieldList("securityConfig");
		SecurityConfig sec = appConfig.getSecurityConfig();
		for (String field : new String[] { "publishRequirePassword", "publishBlockDuplicateStreamNames", "publishIPWhiteList", "publishIPBlackList", "publishValidEncoders" })
			sec.addToSaveFieldList(field);
	}
}
