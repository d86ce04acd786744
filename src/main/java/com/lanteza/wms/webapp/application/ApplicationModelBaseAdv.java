/*
 * Holds the advanced-settings model for one application: its vhost, name, type and one config
 * object whose concrete class depends on the inherited section string. The constructor installs an
 * empty config and gives advancedTables an empty list for each section that config reports.
 * loadUIData and commitUIData both first re-fetch the config over REST, chosen by section and
 * advSection, and then pass it to the inherited loadAdvancedData or commitUIDataAdv.
 * getAllConfigBaseObjects adds this config to the parent's list.
 */
package com.lanteza.wms.webapp.application;

import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.ConfigBaseAdv;
import com.lanteza.wms.rest.vhosts.applications.ApplicationConfigAdv;
import com.lanteza.wms.rest.vhosts.applications.drm.DRMConfigAdv;
import com.lanteza.wms.rest.vhosts.applications.dvr.DVRConfigAdv;
import com.lanteza.wms.rest.vhosts.applications.transcoder.TranscoderAppConfigAdv;
import com.lanteza.wms.webapp.ModelBaseAdv;

import java.util.ArrayList;
import java.util.List;

import javax.validation.ConstraintValidatorContext;
import javax.validation.Valid;

public class ApplicationModelBaseAdv extends ModelBaseAdv
{
	protected String vhost;
	protected String uiAppName;
	protected String appType;
	@Valid
	protected ConfigBaseAdv appConfigAdv;

	public ApplicationModelBaseAdv()
	{
		// The advSection of "*" makes a later REST fetch for section "main" take the unfiltered
		// path.
		this("unknown", "unknown", "unknown", "unknown", "*");
	}
	
	public ApplicationModelBaseAdv(String vhost, String appName, String appType, String section, String advSection)
	{
		this.vhost = vhost;
		this.uiAppName = appName;
		this.appType = appType;
		this.section = section;
		this.advSection = advSection;

		// section must not be null here. Only an exact "ndvr" or "drm" changes the type; every
		// other section, including transcoder ones, starts as ApplicationConfigAdv until a REST
		// load replaces it.
		if(section.equals("ndvr"))
			appConfigAdv = new DVRConfigAdv();
		else if(section.equals("drm"))
			appConfigAdv = new DRMConfigAdv();
		else
			appConfigAdv = new ApplicationConfigAdv();

		// Each section name the config reports gets its own empty list, so later loads find a
		// table to fill; a repeated name just replaces the same entry.
		for(String sec : appConfigAdv.getAllSections())
			advancedTables.put(sec, new ArrayList<>());
	}
	
	public String getVhost()
	{
		return vhost;
	}

	public void setVhost(String vhost)
	{
		this.vhost = vhost;
	}

	public ConfigBaseAdv getAppConfigAdv()
	{
		return appConfigAdv;
	}

	public void setAppConfigAdv(ConfigBaseAdv appConfigAdv)
	{
		this.appConfigAdv = appConfigAdv;
	}

	public String getUiAppName()
	{
		return uiAppName;
	}

	public void setUiAppName(String name)
	{
		this.uiAppName = name;
	}

	public String getAppType()
	{
		return appType;
	}

	public void setAppType(String appType)
	{
		this.appType = appType;
	}

	@Override
	public boolean hasWarnings()
	{
		boolean retVal = false;
		
		if(!ignoreWarnings)
		{
		}
		
		// No check of its own sets retVal, so the result is whatever the parent reports.
		retVal |= super.hasWarnings();
		
		return retVal;
	}

	@Override
	public boolean isValid(ConstraintValidatorContext context)
	{
		boolean retVal = true;
		
		if(saveFieldList!=null && saveFieldList.contains("description"))
		{
		}
		
		// retVal is still true here, so the result is the parent's answer.
		retVal &= super.isValid(context, retVal);
		
		return retVal;
	}
	
	private void setAppConfigAdvFromREST()
	{
		// The order of the tests matters: "ndvr" must match exactly, "drm" and "transcoder" match
		// as prefixes (for example "drmKeys" loads DRMConfigAdv), and "main" must match exactly.
		// For any other section the current appConfigAdv is kept.
		if(section.equals("ndvr"))
		{
			appConfigAdv = DVRConfigAdv.getObjectFromREST(vhost, uiAppName, getClientSecurity());
		}
		else if(section.startsWith("drm"))
		{
			appConfigAdv = DRMConfigAdv.getObjectFromREST(vhost, uiAppName, getClientSecurity());
		}
		else if(section.startsWith("transcoder"))
		{
			appConfigAdv = TranscoderAppConfigAdv.getObjectFromREST(vhost, uiAppName, getClientSecurity());
		}
		else if(section.equals("main"))
		{
			// An advSection such as "cache" sends the query "s=cache"; a null, empty or "*" value
			// fetches every section.
			if(advSection!=null && !advSection.isEmpty() && !advSection.equals("*"))
				appConfigAdv = ApplicationConfigAdv.getObjectFromREST(vhost, uiAppName, "s="+advSection, getClientSecurity());				
			else
				appConfigAdv = ApplicationConfigAdv.getObjectFromREST(vhost, uiAppName, getClientSecurity());
		}
	}

	@Override
	protected List<ConfigBase> getAllConfigBaseObjects()
	{
		List<ConfigBase> retVal = super.getAllConfigBaseObjects();
		retVal.add(appConfigAdv);
		return retVal;
	}
	
	@Override
	public boolean loadUIData()
	{
		// The result is false on every call, whatever the load did.
		boolean retVal = false;

		setAppConfigAdvFromREST();
		loadAdvancedData(appConfigAdv);
		
		return retVal;
	}

	@Override
	public boolean commitUIData()
	{
		// Re-fetching here means commitUIDataAdv works on a newly loaded object rather than the
		// one left by construction or the last load.
		setAppConfigAdvFromREST();
		return commitUIDataAdv(appConfigAdv);
	}
	
	@Override
	public void setFieldsToSave()
	{
		this.saveFieldList = new ArrayList<String>();

		saveFieldList.add("advancedTables");
		
		// appConfigAdv must be non-null here, so a setAppConfigAdv(null) before this call makes it
		// throw.
		appConfigAdv.addToSaveFieldList("advancedSettings");
	}	

}
