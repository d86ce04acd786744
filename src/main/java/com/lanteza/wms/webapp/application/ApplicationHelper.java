/*
 * Fills a Spring ModelMap for an application's configuration pages and picks the view name to
 * render. The section string decides which objects are built: getAppData builds the base form,
 * getAppDataAdv builds the advanced settings, and ApplicationModulesModel holds the modules. The
 * show and edit methods store these under formData, formDataAdv and formDataMod, add the vhost,
 * appName, appType, appSection and mode keys, and return getIndexPath. Failures lead to the
 * "WMSResponse" view or to ControllerBase.GetErrorMsg. saveForm validates and saves a submitted
 * form, reloads it through showApp, then adds saved or created messages to the three reloaded
 * models.
 */
package com.lanteza.wms.webapp.application;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.vhosts.applications.drm.BuyDRMStreamMapsConfig;
import com.lanteza.wms.rest.vhosts.applications.drm.VerimatrixStreamMapsConfig;
import com.lanteza.wms.webapp.ControllerBase;
import com.lanteza.wms.webapp.ModelBase;
import com.lanteza.wms.webapp.ModelBaseAdv;
import com.lanteza.wms.webapp.application.drm.DRMModel;
import com.lanteza.wms.webapp.application.drm.DRMModelAdv;
import com.lanteza.wms.webapp.application.dvr.DVRModel;
import com.lanteza.wms.webapp.application.dvr.DVRModelAdv;
import com.lanteza.wms.webapp.application.publishers.PublishersModel;
import com.lanteza.wms.webapp.application.security.IncomingSecurityModel;
import com.lanteza.wms.webapp.application.security.OutgoingSecurityModel;
import com.lanteza.wms.webapp.application.streams.IncomingStreamsModel;
import com.lanteza.wms.webapp.application.transcoder.TranscoderAppModel;
import com.lanteza.wms.webapp.application.transcoder.TranscoderAppModelAdv;

import org.restlet.resource.ResourceException;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.validation.BindingResult;
import org.springframework.validation.Validator;

@Controller
public class ApplicationHelper
{
	public ApplicationHelper()
	{
	}

	/**
	 * Same as the six-argument form with no generic message, so the models get no extra banner
	 * text.
	 */
	static public String showApp(String vhost, String appName, String appType,String section,ModelMap model)
	{
		return showApp(vhost,appName,appType,section,model,null);
	}
	/**
	 * Builds and loads the base and advanced models for one section, plus the modules model, and
	 * returns the section's view. It returns "WMSResponse" when the section has no base model, or
	 * when the application is missing and the section is not incomingstreams.
	 */
	static public String showApp(String vhost, String appName, String appType,String section,ModelMap model,String genericMessage)
	{
		String retVal = "";
		try
		{
			// These keys go in before any lookup, so an error view can still show which
			// application was asked for. A null appType throws here and ends in the generic catch.
			model.put("vhost",vhost);
			model.put("appName",appName);
			model.put("appType",appType.toLowerCase());
			model.put("appSection",section);

			// Returns null for a section that getAppData does not map, for example "foo". That
			// produces the "Unknown application section" response instead of a page.
			ApplicationModelBase appConfigData = getAppData(vhost, appName,appType,section);
			if(appConfigData==null)
			{
				WMSResponse wmsResp = new WMSResponse();
				wmsResp.success = false;
				wmsResp.message = "Unknown application section (" + section + ") for (" + vhost + "/" + appName + "/" + appType + ")";
				model.put("response", wmsResp);
				model.put("reloadApplciations",false);
				return "WMSResponse";
			}
			
			model.put("formData",appConfigData);
			// The "{appName}" URL placeholder is registered before loadUIData runs.
			appConfigData.urlVariables.put("{appName}", appName);
			appConfigData.loadUIData();
			// Called only for its side effect of collecting warning messages; the returned flag is
			// dropped.
			appConfigData.hasWarnings(); // fill warning messages
			
			ApplicationModelBaseAdv appConfigDataAdv = getAppDataAdv(vhost, appName,appType,section);
			if(appConfigDataAdv==null)
			{
				WMSResponse wmsResp = new WMSResponse();
				wmsResp.success = false;
				wmsResp.message = "Unknown application adv section (" + section + ") for (" + vhost + "/" + appName + "/" + appType + ")";
				model.put("response", wmsResp);
				model.put("reloadApplciations",false);
				return "WMSResponse";
			}
			model.put("formDataAdv",appConfigDataAdv);
			appConfigDataAdv.urlVariables.put("{appName}", appName);
			appConfigDataAdv.loadUIData();
			appConfigDataAdv.hasWarnings(); // fill warning messages
			
			// The same text goes to both the base and the advanced model, so it appears on either
			// tab.
			if(genericMessage!=null)
			{
				appConfigData.addGenericMessage(genericMessage);
				appConfigDataAdv.addGenericMessage(genericMessage);
			}
			
			// Built for every section, but it is given module settings and UI data only when the
			// section is "main".
			ApplicationModulesModel appModules = new ApplicationModulesModel(vhost,appName,appType,section);
			model.put("formDataMod",appModules);
			
			// These casts depend on getAppData's mapping: "main" gives ApplicationModel, "ndvr"
			// gives DVRModel, "transcoder" gives TranscoderAppModel and publishers sections give
			// PublishersModel. The tests here are case-sensitive, so "MAIN" still builds an
			// ApplicationModel but skips this branch.
			if(section.equals("main"))
			{
				appModules.setModulesConfig(((ApplicationModel) appConfigData).getAppConfig().getModules());
				appModules.setUIData();
				
				model.put("dvrOnlyMode",((ApplicationModel) appConfigData).getAppConfig().getDvrConfig().isDvrOnlyStreaming());
			}
			else if(section.equals("ndvr"))
			{
				model.put("dvrEnabled",((DVRModel) appConfigData).isEnablenDVR());
				
			}
			else if(section.equals("transcoder"))
			{
				model.put("transcoderEnabled",((TranscoderAppModel) appConfigData).isEnableTranscoder());
			}
			else if(section.startsWith("publishers_"))
			{
				model.put("hostServer",((PublishersModel) appConfigData).getHostServer());
				model.put("hostPort",((PublishersModel) appConfigData).getHostPort());
				model.put("streamName",((PublishersModel) appConfigData).getStreamName());
				model.put("publishUser",((PublishersModel) appConfigData).getPublishUser());
				model.put("publishUserOptions",((PublishersModel) appConfigData).getPublishUserOptions());
			}

			// Publisher sections open directly as an editable form; every other section opens
			// read-only.
			if(section.startsWith("publishers_"))
				model.put("mode","edit");
			else
				model.put("mode","view");

			retVal = getIndexPath(appType,section);
		}
		catch (ResourceException ex)
		{
			// A 404 means the application is absent. For incomingstreams the normal index view is
			// still returned, with whatever model keys were set before the exception. Other
			// sections get a failure response with reloadApplciations set to false.
			if(ex.getStatus()!=null && ex.getStatus().getCode() == 404)
			{
				if(section.equals("incomingstreams"))
				{
					WMSLoggerFactory.getLogger(ApplicationHelper.class).warn("showApp: Application not found-404 (" + vhost + "/" + appName + ")");
					retVal = getIndexPath(appType,section);
				}
				else
				{
					WMSLoggerFactory.getLogger(ApplicationHelper.class).warn("showApp: Application not found-404 (" + vhost + "/" + appName + ")");
					WMSResponse wmsResp = new WMSResponse();
					wmsResp.success = false;
					wmsResp.message = "Application (" + vhost + "/" + appName + ") not found.";
					model.put("response", wmsResp);
					model.put("reloadApplciations",false);
					return "WMSResponse";
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(ApplicationHelper.class).error("showApp: Error getting application.  (" + vhost + "/" + appName + ")",ex);
				retVal = ControllerBase.GetErrorMsg(ex,model);
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationHelper.class).error("showApp: Error getting application.  (" + vhost + "/" + appName + ")",ex);
			retVal = ControllerBase.GetErrorMsg(ex,model);
		}

		return retVal;
	}

	/**
	 * Opens a section in edit mode for the given action. Unlike showApp, there is no null check,
	 * so an unknown section fails on the next line and is reported through GetErrorMsg. The action
	 * is stored before loadUIData.
	 */
	static public String showAppEdit(String vhost, String appName, String appType,String section,ModelMap model,String action)
	{
		String retVal = "";
		try
		{
			ApplicationModelBase appConfigData = getAppData(vhost, appName,appType,section);
			appConfigData.urlVariables.put("{appName}", appName);
			appConfigData.setAction(action);
			appConfigData.loadUIData();
			
			ApplicationModelBaseAdv appConfigDataAdv = getAppDataAdv(vhost, appName,appType,section);
			
			ApplicationModulesModel appModules = new ApplicationModulesModel(vhost,appName,appType,section);
			
			// Enabling BuyDRM sets the flag and fetches the stream map file from the vhost
			// configuration. If the REST call throws a ResourceException, the freshly constructed
			// config is kept, and the model's list is refilled from that config's list. A null
			// action throws here only when the section is drm_buydrm.
			if(section.equals("drm_buydrm") && action.equals("enable"))
			{
				((DRMModel) appConfigData).setBuyDRMEnabled(true);
				BuyDRMStreamMapsConfig mapFile = new BuyDRMStreamMapsConfig();
				try
				{
					mapFile = BuyDRMStreamMapsConfig.getObjectFromREST(vhost, appName, "filename=${com.lanteza.wms.context.VHostConfigHome}/conf/buydrmstreammap.txt",appConfigData.getClientSecurity());
				}
				catch(ResourceException ex)
				{}
	
				((DRMModel) appConfigData).getBuyDRMStreamMapList().clear();
				((DRMModel) appConfigData).getBuyDRMStreamMapList().addAll(mapFile.getBuyDRMStreamMapList());
			}			
			if(section.equals("drm_ezdrm") && action.equals("enable"))
			{
				((DRMModel) appConfigData).setEzDRMEnabled(true);
			}
			// Verimatrix follows the same pattern as BuyDRM, using its own map file and list.
			// EZDRM above only sets its flag.
			if(section.equals("drm_verimatrix") && action.equals("enable"))
			{
				((DRMModel) appConfigData).setVerimatrixEnabled(true);
				VerimatrixStreamMapsConfig mapFile = new VerimatrixStreamMapsConfig();
				try
				{
					mapFile = VerimatrixStreamMapsConfig.getObjectFromREST(vhost, appName, "filename=${com.lanteza.wms.context.VHostConfigHome}/conf/verimatrixstreammap.txt",appConfigData.getClientSecurity());
				}
				catch(ResourceException ex)
				{}
	
				((DRMModel) appConfigData).getVerimatrixStreamMapList().clear();
				((DRMModel) appConfigData).getVerimatrixStreamMapList().addAll(mapFile.getVerimatrixStreamMapList());
			}			
			
			// Gives the page the same dvrOnlyMode, dvrEnabled or transcoderEnabled flag that
			// showApp provides, using the same casts.
			if(section.equals("main"))
				model.put("dvrOnlyMode",((ApplicationModel) appConfigData).getAppConfig().getDvrConfig().isDvrOnlyStreaming());
			else if(section.equals("ndvr"))
				model.put("dvrEnabled",((DVRModel) appConfigData).isEnablenDVR());
			else if(section.equals("transcoder"))
				model.put("transcoderEnabled",((TranscoderAppModel) appConfigData).isEnableTranscoder());

			model.put("formData",appConfigData);
			model.put("formDataAdv",appConfigDataAdv);
			model.put("formDataMod",appModules);
			model.put("vhost",vhost);
			model.put("appName",appName);
			model.put("appType",appType.toLowerCase());
			model.put("appSection",section);
			model.put("mode","edit");
			retVal = getIndexPath(appType,section);
		}
		catch (ResourceException ex)
		{
			// A ResourceException other than 404 is reported through GetErrorMsg.
			if(ex.getStatus()!=null && ex.getStatus().getCode() == 404)
			{
				// Unlike showApp's 404 response, this one sets reloadApplciations to true.
				WMSResponse wmsResp = new WMSResponse();
				wmsResp.success = false;
				wmsResp.message = "Could not find application:" + appName;
				model.put("response", wmsResp);
				model.put("reloadApplciations",true);
				return "WMSResponse";
			}
			else
			{
				retVal = ControllerBase.GetErrorMsg(ex,model);
			}
		}
		catch (Exception ex)
		{
			retVal = ControllerBase.GetErrorMsg(ex,model);
		}
		return retVal;
	}

	/**
	 * Edit mode for one advanced subsection. advSection reaches only the advanced model and does
	 * not affect the view path, which comes from section alone. The base model is stored without
	 * loadUIData.
	 */
	static public String showAppEditAdv(String vhost, String appName, String appType,String section, String advSection, ModelMap model)
	{
		String retVal = "";
		try
		{
			ApplicationModelBase appConfigData = getAppData(vhost, appName,appType,section);
			ApplicationModelBaseAdv appConfigDataAdv = getAppDataAdv(vhost, appName,appType,section,advSection);
			appConfigDataAdv.urlVariables.put("{appName}", appName);
			appConfigDataAdv.loadUIData();
			
			ApplicationModulesModel appModules = new ApplicationModulesModel(vhost,appName,appType,section);

			model.put("formData",appConfigData);
			model.put("formDataAdv",appConfigDataAdv);
			model.put("formDataMod",appModules);
			model.put("vhost",vhost);
			model.put("appName",appName);
			model.put("appType",appType.toLowerCase());
			model.put("appSection",section);
			model.put("mode","edit");
			retVal = getIndexPath(appType,section);
		}
		catch (Exception ex)
		{
			retVal = ControllerBase.GetErrorMsg(ex,model);
		}
		return retVal;
	}

	/**
	 * Edit mode for the modules tab. Only the modules model has loadUIData called; the base and
	 * advanced models are stored as constructed.
	 */
	static public String showAppEditMod(String vhost, String appName, String appType,String section, ModelMap model)
	{
		String retVal = "";
		try
		{
			ApplicationModelBase appConfigData = getAppData(vhost, appName,appType,section);
			ApplicationModelBaseAdv appConfigDataAdv = getAppDataAdv(vhost, appName,appType,section);
			
			ApplicationModulesModel appModules = new ApplicationModulesModel(vhost,appName,appType,section);
			appModules.loadUIData();
			
			model.put("formData",appConfigData);
			model.put("formDataAdv",appConfigDataAdv);
			model.put("formDataMod",appModules);
			model.put("vhost",vhost);
			model.put("appName",appName);
			model.put("appType",appType.toLowerCase());
			model.put("appSection",section);
			model.put("mode","edit");
			retVal = getIndexPath(appType,section);
		}
		catch (Exception ex)
		{
			retVal = ControllerBase.GetErrorMsg(ex,model);
		}
		return retVal;
	}

	/**
	 * Re-renders an edit page after a submitted form fails the data-match check. It flags
	 * errorMessage with the mismatch code and rebuilds the companion models from the identity
	 * fields carried in the submitted form. The key for the submitted form's own kind is not set
	 * here.
	 */
	static public String formDataMismatch(ApplicationModelBase formData, BindingResult result,ModelMap model)
	{
		result.rejectValue("errorMessage","common.formErrorDataMismatch");
		
		String vhost = formData.vhost;
		String appName = formData.uiAppName;
		String section = formData.section;
		String appType = formData.appType;


		ApplicationModelBase appConfigData = getAppData(vhost, appName,appType,section);
		ApplicationModelBaseAdv appConfigDataAdv = getAppDataAdv(vhost, appName,appType,section);
		
		ApplicationModulesModel appModules = new ApplicationModulesModel(vhost,appName,appType,section);
		
		// The first matching test wins, so this order decides which keys are filled when a class
		// passes more than one test. A form that matches none of the three leaves all three keys
		// unset.
		if(ApplicationModulesModel.class.isAssignableFrom(formData.getClass()))
		{
			model.put("formData",appConfigData);
			model.put("formDataAdv",appConfigDataAdv);
		}
		else if(ModelBaseAdv.class.isAssignableFrom(formData.getClass()))
		{
			model.put("formData",appConfigData);
			model.put("formDataMod",appModules);
		}
		else if(ModelBase.class.isAssignableFrom(formData.getClass()))
		{
			model.put("formDataAdv",appConfigDataAdv);
			model.put("formDataMod",appModules);
		}

		formData.loadOptions();	// refill option lists
		
		model.put("vhost",vhost);
		model.put("appName",appName);
		model.put("appType",appType.toLowerCase());
		model.put("appSection",section);
		model.put("mode","edit");

		return getIndexPath(appType,section);	
	}
	
	/**
	 * Builds the companion models, validates the submitted form and saves it. On a validation or
	 * save failure it returns the edit view with an error. On success it returns showApp's view
	 * with the reloaded models. appType is stored as given here, not lowercased.
	 */
	public static String saveForm(String vhost,String appType,String appSection,ModelBase formData, String appName,BindingResult result,ModelMap model,Validator validator)
	{
		String retVal = "";
		try
		{
			ApplicationModelBase appConfigData = getAppData(vhost, appName,appType,appSection);
			// The freshly built base model takes the submitted action, so its edit state matches
			// the form being saved.
			appConfigData.setAction(formData.getAction());
			ApplicationModelBaseAdv appConfigDataAdv = getAppDataAdv(vhost, appName,appType,appSection);
			
			ApplicationModulesModel appModules = new ApplicationModulesModel(vhost,appName,appType,appSection);
			
			if(ApplicationModulesModel.class.isAssignableFrom(formData.getClass()))
			{
				model.put("formData",appConfigData);
				model.put("formDataAdv",appConfigDataAdv);
			}
			else if(ModelBaseAdv.class.isAssignableFrom(formData.getClass()))
			{
				model.put("formData",appConfigData);
				model.put("formDataMod",appModules);
			}
			else if(ModelBase.class.isAssignableFrom(formData.getClass()))
			{
				model.put("formDataAdv",appConfigDataAdv);
				model.put("formDataMod",appModules);
			}
			model.put("vhost",vhost);
			model.put("appName",appName);
			model.put("appType",appType);
			model.put("appSection",appSection);
			model.put("mode","edit");
			
			validator.validate(formData,result);
	
			if(result.hasErrors())
			{
				// A general form error is added only when errorMessage has no field error yet, so
				// a message set earlier, for example by formDataMismatch, is not duplicated.
				if(!result.hasFieldErrors("errorMessage"))
					result.rejectValue("errorMessage","common.formError");
				
				retVal = getIndexPath(appType,appSection);
			}
			else
			{
				WMSResponse resp = formData.saveData(result,model);
				if(resp.isSuccess()==false)
				{
					// The save failure's message is copied to the submitted form, which is
					// re-shown in edit mode.
					formData.setErrorMessage(resp.getMessage());
					retVal = getIndexPath(appType,appSection);
				}
				else
				{
					// reload data from server
					if(formData.getAction()!=null && formData.getAction().equals("enable"))
					{
						// With action "enable", only the three DRM provider sections reload, and
						// they show the parent "drm" section. For example, saving drm_ezdrm with
						// enable renders the drm page.
						if(appSection.equals("drm_buydrm") || appSection.equals("drm_verimatrix") || appSection.equals("drm_ezdrm"))
							retVal = ApplicationHelper.showApp(vhost,appName,appType,"drm",model);
					}
					else
					{
						retVal = ApplicationHelper.showApp(vhost,appName,appType,appSection,model);
					}
					
					// This read relies on showApp having stored new formData, formDataAdv and
					// formDataMod, which replace the values put earlier in this method.
					ModelBase newData = (ModelBase)model.get("formData");

					// Action "new" gets the created message; any other action, including null,
					// gets the saved message.
					if(formData.getAction()!=null && formData.getAction().equals("new"))
						newData.addGenericMessage("{appconfig.formCreated}");
					else
						newData.addGenericMessage("{appconfig.formSaved}");
					// Clears the ignore flag so warnings collected during the reload are
					// displayed.
					newData.setIgnoreWarnings(false);	// set warnings to display

					ModelBase newDataAdv = (ModelBase)model.get("formDataAdv");
					if(formData.getAction()!=null && formData.getAction().equals("new"))
						newDataAdv.addGenericMessage("{appconfig.formCreated}");
					else
						newDataAdv.addGenericMessage("{appconfig.formSaved}");
					newDataAdv.setIgnoreWarnings(false);	// set warnings to display

					ApplicationModulesModel newDataMod = (ApplicationModulesModel)model.get("formDataMod");
					if(formData.getAction()!=null && formData.getAction().equals("new"))
						newDataMod.addGenericMessage("{appconfig.formCreated}");
					else
						newDataMod.addGenericMessage("{appconfig.formSaved}");
					newDataMod.setIgnoreWarnings(false);	// set warnings to display

					// Overrides the mode showApp chose, so even publisher sections, which showApp
					// opens in edit mode, appear read-only after a successful save.
					model.put("mode","view");
				}
			}
		}
		catch (Exception ex)
		{
			retVal = ControllerBase.GetErrorMsg(ex,model);
		}

		return retVal;
	}
	
	
	/**
	 * Maps a section to its base model. Exact names are compared in lower case, but the publishers
	 * and drm prefix tests use the section as given. For example, "drm_buydrm" gives a DRMModel,
	 * while "Drm_x" matches nothing. streamfiles and smilfiles reuse ApplicationModel. monitoring
	 * ignores appType and section. Any other section logs an error and returns null.
	 */
	static public ApplicationModelBase getAppData(String vhost, String appName, String appType, String section)
	{
		ApplicationModelBase retVal = null;
		String sectionLC = section.toLowerCase();

		if(sectionLC.equals("main"))
			retVal = new ApplicationModel(vhost, appName,appType,section);
		else if(section.startsWith("publishers"))
			retVal = new PublishersModel(vhost, appName,appType,section);
		else if(section.startsWith("drm"))
			retVal = new DRMModel(vhost, appName,appType,section);
		else if(sectionLC.equals("ndvr"))
			retVal = new DVRModel(vhost, appName,appType,section);
		else if(sectionLC.equals("transcoder"))
			retVal = new TranscoderAppModel(vhost, appName,appType,section);
		else if(sectionLC.equals("securityplayback"))
			retVal = new OutgoingSecurityModel(vhost, appName,appType,section);
		else if(sectionLC.equals("securitypub"))
			retVal = new IncomingSecurityModel(vhost, appName,appType,section);
		else if(sectionLC.equals("incomingstreams"))
			retVal = new IncomingStreamsModel(vhost, appName,appType,section);
		else if(sectionLC.equals("streamfiles"))
			retVal = new ApplicationModel(vhost, appName,appType,section);
		else if(sectionLC.equals("smilfiles"))
			retVal = new ApplicationModel(vhost, appName,appType,section);
		else if(sectionLC.equals("monitoring"))
			retVal = new CurrentApplicationMetricsModel(vhost, appName);

		if(retVal==null)
			WMSLoggerFactory.getLogger(ApplicationHelper.class).error("Error getting data.  Unknown section (" + section + ") " + vhost + "/" + appName + "/" + appType);
			
		return retVal;
	}
	/**
	 * "*" is passed as the advanced subsection when the caller names none.
	 */
	static public ApplicationModelBaseAdv getAppDataAdv(String vhost, String appName, String appType,String section)
	{
		return getAppDataAdv(vhost,appName,appType,section,"*");
	}

	/**
	 * Unlike getAppData, this never returns null. Sections without advanced settings, for example
	 * "securitypub", get an empty ApplicationModelBaseAdv. ndvr and transcoder are matched by
	 * prefix here, not by exact name.
	 */
	static public ApplicationModelBaseAdv getAppDataAdv(String vhost, String appName, String appType,String section, String advSection)
	{
		ApplicationModelBaseAdv retVal = null;
		
		if(section.startsWith("drm"))
			retVal = new DRMModelAdv(vhost, appName,appType,section,advSection);
		else if(section.startsWith("ndvr"))
			retVal = new DVRModelAdv(vhost, appName,appType,section,advSection);
		else if(section.startsWith("transcoder"))
			retVal = new TranscoderAppModelAdv(vhost, appName,appType,section,advSection);
		else if(section.equals("main"))
			retVal = new ApplicationModelAdv(vhost, appName,appType,section,advSection);
		else
			retVal = new ApplicationModelBaseAdv();
		
		
		return retVal;
	}
	/**
	 * Builds the view name. Shared sections resolve under applications/common, for example
	 * "drm_ezdrm" gives "applications/common/drm_ezdrm/index". Other sections resolve under the
	 * lowercased app type, for example "streamfiles" with "Live" gives
	 * "applications/live/streamfiles/index". Any section ending in "_stream" is then replaced by
	 * the common stream view.
	 */
	static public String getIndexPath(String appType,String section)
	{
		String retVal="";

		if(section.startsWith("publishers") || section.startsWith("incomingstreams") || section.startsWith("transcoder") || section.startsWith("drm") || section.equals("ndvr") || section.equals("securityplayback") || section.equals("securitypub") || section.equals("main"))
			retVal = "applications/common/" + section + "/index";
		else
		{
			if(section.startsWith("publishers_"))
				retVal = "applications/common/" + section + "/edit";
			else
				retVal = "applications/" + appType.toLowerCase() + "/" + section + "/index";
		} 

		if(section.endsWith("_stream"))
			retVal = "applications/common/stream/index";
		
		return retVal;
	}
	
	/**
	 * These type tests ignore case, so "LIVE" and "live" both match. A null appType throws a
	 * NullPointerException.
	 */
	static public boolean isLiveApp(String appType)
	{
		return (appType.equalsIgnoreCase("live"));		
	}
	static public boolean isVODApp(String appType)
	{
		return (appType.equalsIgnoreCase("vod"));		
	}
	static public boolean isLiveEdgeApp(String appType)
	{
		return (appType.equalsIgnoreCase("liveedge"));		
	}
	static public boolean isVODEdgeApp(String appType)
	{
		return (appType.equalsIgnoreCase("vodedge"));		
	}		
	static public boolean isLiveHTTPOriginApp(String appType)
	{
		return (appType.equalsIgnoreCase("livehttporigin"));		
	}		
	static public boolean isVODHTTPOriginApp(String appType)
	{
		return (appType.equalsIgnoreCase("vodhttporigin"));		
	}

}
