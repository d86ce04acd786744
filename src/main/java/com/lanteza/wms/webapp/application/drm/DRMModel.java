package com.lanteza.wms.webapp.application.drm;

import com.lanteza.wms.rest.vhosts.applications.ApplicationConfig;
import com.lanteza.wms.rest.vhosts.applications.drm.BuyDRMStreamMapsConfig.BuyDRMStreamMapConfig;
import com.lanteza.wms.rest.vhosts.applications.drm.DRMConfig;
import com.lanteza.wms.rest.vhosts.applications.drm.VerimatrixStreamMapsConfig.VerimatrixStreamMapConfig;
import com.lanteza.wms.webapp.application.ApplicationModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Model of an application's DRM pages: the DRM part of the application's config. A provider counts
 * as enabled while it protects some stream type (BuyDRM, Verimatrix) or has a user (EZDRM);
 * disabling it clears that.
 */
public class DRMModel extends ApplicationModel
{
	protected boolean buyDRMEnabled = false;
	protected boolean ezDRMEnabled = false;
	protected boolean verimatrixEnabled = false;
	protected List<BuyDRMStreamMapConfig> buyDRMStreamMapList = new ArrayList<BuyDRMStreamMapConfig>();
	protected List<VerimatrixStreamMapConfig> verimatrixStreamMapList = new ArrayList<VerimatrixStreamMapConfig>();

	public DRMModel()
	{
	}

	public DRMModel(String vhost, String uiAppName, String appType, String section)
	{
		super(vhost, uiAppName, appType, section);
	}

	public DRMModel(ApplicationConfig appConfig, String vhost, String uiAppName, String appType, String section)
	{
		super(appConfig, vhost, uiAppName, appType, section);
	}

	public boolean isBuyDRMEnabled() { return buyDRMEnabled; }
	public void setBuyDRMEnabled(boolean buyDRMEnabled) { this.buyDRMEnabled = buyDRMEnabled; }
	public boolean isEzDRMEnabled() { return ezDRMEnabled; }
	public void setEzDRMEnabled(boolean ezDRMEnabled) { this.ezDRMEnabled = ezDRMEnabled; }
	public boolean isVerimatrixEnabled() { return verimatrixEnabled; }
	public void setVerimatrixEnabled(boolean verimatrixEnabled) { this.verimatrixEnabled = verimatrixEnabled; }
	public List<BuyDRMStreamMapConfig> getBuyDRMStreamMapList() { return buyDRMStreamMapList; }
	public void setBuyDRMStreamMapList(List<BuyDRMStreamMapConfig> list) { this.buyDRMStreamMapList = list; }
	public List<VerimatrixStreamMapConfig> getVerimatrixStreamMapList() { return verimatrixStreamMapList; }
	public void setVerimatrixStreamMapList(List<VerimatrixStreamMapConfig> list) { this.verimatrixStreamMapList = list; }

	public boolean isDRMEnabled()
	{
		return buyDRMEnabled || ezDRMEnabled || verimatrixEnabled;
	}

	@Override
	public boolean setUIData()
	{
		// An application with no DRM part fails the load, and loadUIData then reports false.
		if (appConfig == null || appConfig.getDrmConfig() == null)
			return false;
		DRMConfig drm = appConfig.getDrmConfig();
		// BuyDRM counts as on if any of its three stream types is protected; Verimatrix has only
		// two types to check.
		buyDRMEnabled = drm.isDrmBuyDRMProtectCupertinoStreaming() || drm.isDrmBuyDRMProtectSmoothStreaming() || drm.isDrmBuyDRMProtectMpegDashStreaming();
		verimatrixEnabled = drm.isDrmVerimatrixProtectCupertinoStreaming() || drm.isDrmVerimatrixProtectSmoothStreaming();
		// An empty username counts as off, the same as a null one.
		ezDRMEnabled = drm.getDrmEZDRMUsername() != null && !drm.getDrmEZDRMUsername().isEmpty();
		// The lists are cleared and refilled with the config's own map objects, so the model and
		// the config share those entries.
		buyDRMStreamMapList.clear();
		if (drm.getBuyDRMStreamMapObject() != null && drm.getBuyDRMStreamMapObject().getBuyDRMStreamMapList() != null)
			buyDRMStreamMapList.addAll(drm.getBuyDRMStreamMapObject().getBuyDRMStreamMapList());
		verimatrixStreamMapList.clear();
		if (drm.getVerimatrixStreamMapObject() != null && drm.getVerimatrixStreamMapObject().getVerimatrixStreamMapList() != null)
			verimatrixStreamMapList.addAll(drm.getVerimatrixStreamMapObject().getVerimatrixStreamMapList());
		return true;
	}

	@Override
	protected boolean commitUIFields()
	{
		DRMConfig drm = appConfig.getDrmConfig();
		if (drm == null)
			return false;
		// Turning a provider off clears all of its flags, but turning it on sets none; the flags
		// keep their loaded values.
		if (!buyDRMEnabled)
		{
			drm.setDrmBuyDRMProtectCupertinoStreaming(false);
			drm.setDrmBuyDRMProtectSmoothStreaming(false);
			drm.setDrmBuyDRMProtectMpegDashStreaming(false);
		}
		if (!verimatrixEnabled)
		{
			drm.setDrmVerimatrixProtectCupertinoStreaming(false);
			drm.setDrmVerimatrixProtectSmoothStreaming(false);
		}
		if (!ezDRMEnabled)
		{
			// These are set to "" rather than null, so the next setUIData reads EZDRM as off.
			drm.setDrmEZDRMUsername("");
			drm.setDrmEZDRMPassword("");
		}
		// The config's list is rewritten only if it already exists, and entries marked removed are
		// left out; otherwise the form's maps are not written.
		if (drm.getBuyDRMStreamMapObject() != null && drm.getBuyDRMStreamMapObject().getBuyDRMStreamMapList() != null)
		{
			drm.getBuyDRMStreamMapObject().getBuyDRMStreamMapList().clear();
			for (BuyDRMStreamMapConfig map : buyDRMStreamMapList)
				if (!map.isRemoved())
					drm.getBuyDRMStreamMapObject().getBuyDRMStreamMapList().add(map);
		}
		if (drm.getVerimatrixStreamMapObject() != null && drm.getVerimatrixStreamMapObject().getVerimatrixStreamMapList() != null)
		{
			drm.getVerimatrixStreamMapObject().getVerimatrixStreamMapList().clear();
			for (VerimatrixStreamMapConfig map : verimatrixStreamMapList)
				if (!map.isRemoved())
					drm.getVerimatrixStreamMapObject().getVerimatrixStreamMapList().add(map);
		}
		return true;
	}

	@Override
	public void setFieldsToSave()
	{
		// This replaces the base class's list instead of extending it, so the fields from
		// ApplicationModel are not saved from this page.
		saveFieldList = new ArrayList<String>();
		saveFieldList.add("drmConfig");
		appConfig.addToSaveFieldList("drmConfig");
		DRMConfig drm = appConfig.getDrmConfig();
		// These are the flags and credentials that commitUIFields may have cleared.
		for (String field : new String[] { "drmBuyDRMProtectCupertinoStreaming", "drmBuyDRMProtectSmoothStreaming", "drmBuyDRMProtectMpegDashStreaming",
				"drmVerimatrixProtectCupertinoStreaming", "drmVerimatrixProtectSmoothStreaming", "drmEZDRMUsername", "drmEZDRMPassword" })
			drm.addToSaveFieldList(field);
	}
}
