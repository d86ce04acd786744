/*
 * Edits the module list of one application. loadRESTObjects fetches a ModulesConfig over REST.
 * loadUIData runs the parent load and then copies that config's modules into the editable
 * modulesList. commitUIData runs the parent commit first and, if it succeeds, rebuilds the
 * config's list from modulesList, leaving out any entries flagged as removed.
 */
package com.lanteza.wms.webapp.application;

import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.vhosts.applications.modules.ModuleConfig;
import com.lanteza.wms.rest.vhosts.applications.modules.ModulesConfig;
import com.lanteza.wms.webapp.ModelBaseValid;

import java.util.ArrayList;
import java.util.List;

import javax.validation.Valid;

@ModelBaseValid
public class ApplicationModulesModel extends ApplicationModelBase
{
	/**
	 * The working list the UI edits; setUIData refills it from modulesConfig.
	 */
	protected List<ModuleConfig> modulesList = new ArrayList<>();

	public ApplicationModulesModel()
	{
		this("unknown", "unknown", "unknown", "unknown");
	}
	
	public ApplicationModulesModel(String vhost, String uiAppName, String appType, String section)
	{
		super(vhost, uiAppName, appType, section);
	}

	/**
	 * This empty config stays in place until loadRESTObjects replaces it.
	 */
	@Valid
	protected ModulesConfig modulesConfig = new ModulesConfig();

	@Override
	public String getUiAppName()
	{
		return uiAppName;
	}

	@Override
	public void setUiAppName(String uiAppName)
	{
		this.uiAppName = uiAppName;
	}
	
	@Override
	public String getUiAppType()
	{
		return uiAppType;
	}

	@Override
	public void setUiAppType(String uiAppType)
	{
		this.uiAppType = uiAppType;
	}

	public ModulesConfig getModulesConfig()
	{
		return modulesConfig;
	}

	public void setModulesConfig(ModulesConfig modulesConfig)
	{
		this.modulesConfig = modulesConfig;
	}

	public List<ModuleConfig> getModulesList()
	{
		return modulesList;
	}

	public void setModulesList(List<ModuleConfig> modulesList)
	{
		this.modulesList = modulesList;
	}

	@Override
	protected List<ConfigBase> getAllConfigBaseObjects()
	{
		List<ConfigBase> retVal = super.getAllConfigBaseObjects();
		retVal.add(modulesConfig);
		return retVal;
	}

	@Override
	public boolean loadRESTObjects()
	{
		modulesConfig = ModulesConfig.getObjectFromREST(vhost, uiAppName, getClientSecurity());
		return true;
	}

	@Override
	public boolean loadUIData()
	{
		super.loadUIData();
		return setUIData();
	}
	
	public boolean setUIData()
	{
		// Clearing first stops a repeated load from duplicating entries. addAll copies references,
		// so both lists hold the same ModuleConfig objects.
		modulesList.clear();
		modulesList.addAll(modulesConfig.getModulesList());
		return true;
	}

	@Override
	public long getDataVersion()
	{
		// A version string such as "12" gives 12; a null or non-numeric version is caught and
		// gives 0.
		long retVal = 0;
		try
		{
			retVal = Long.parseLong(modulesConfig.getVersion());
		}
		catch(Exception ex)
		{
		}
		return retVal;
	}

	@Override
	public boolean commitUIData()
	{
		// If the parent commit fails, the module list in the config is left untouched.
		if(!super.commitUIData())
			return false;
			
		boolean retVal = false;

		// Rebuilds the config's list from the working copy: with three modules where the second
		// isRemoved, the config ends up holding the first and the third. The method then returns
		// true.
		modulesConfig.getModulesList().clear();
		
		for(ModuleConfig mod : modulesList)
		{
			if(!mod.isRemoved())
				modulesConfig.getModulesList().add(mod);
		}
		
		return true;
	}

	@Override
	public void setFieldsToSave()
	{
		this.saveFieldList = new ArrayList<String>();

		// The field list is replaced, not appended to, on each call.
		saveFieldList.add("modulesList");

		modulesConfig.addToSaveFieldList("modulesList");
	}	

}
