/*
 * Spring MVC handlers for the admin pages that view, edit, enable or disable features of, create,
 * copy, restart and delete applications under a virtual host, reading and writing their settings
 * over REST. Toggle handlers fetch a section model from ApplicationHelper.getAppData and run
 * loadUIData, a setter, commitUIData, setFieldsToSave and saveData in that order, then re-render
 * the section through ApplicationHelper.showApp with a message key. POST edit handlers receive a
 * bound model, reject mismatched submissions via formDataMismatch, and hand the rest to
 * ApplicationHelper.saveForm together with the shared injected validator. Restart and copy build
 * an action URL from a parameter map with ConfigBase.getUrl and run it through
 * ActionBase.execAction.
 */
package com.lanteza.wms.webapp.application;

import com.lanteza.wms.rest.ActionBase;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.server.ServerStatusConfig;
import com.lanteza.wms.rest.vhosts.applications.AppShortObject;
import com.lanteza.wms.rest.vhosts.applications.ApplicationAction;
import com.lanteza.wms.rest.vhosts.applications.ApplicationConfig;
import com.lanteza.wms.rest.vhosts.applications.ApplicationConfigAdv;
import com.lanteza.wms.rest.vhosts.applications.ApplicationsConfig;
import com.lanteza.wms.webapp.AdminUIHelper;
import com.lanteza.wms.webapp.ControllerBase;
import com.lanteza.wms.webapp.ModelBase;
import com.lanteza.wms.webapp.application.drm.DRMModel;
import com.lanteza.wms.webapp.application.drm.DRMModelAdv;
import com.lanteza.wms.webapp.application.dvr.DVRModel;
import com.lanteza.wms.webapp.application.dvr.DVRModelAdv;
import com.lanteza.wms.webapp.application.security.IncomingSecurityModel;
import com.lanteza.wms.webapp.application.security.OutgoingSecurityModel;
import com.lanteza.wms.webapp.application.transcoder.TranscoderAppModel;
import com.lanteza.wms.webapp.application.transcoder.TranscoderAppModelAdv;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.restlet.resource.ResourceException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.validation.BeanPropertyBindingResult;
import org.springframework.validation.BindingResult;
import org.springframework.validation.Validator;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Request-scoped values all travel as handler parameters or the ModelMap; the only instance field
 * is the validator, so handlers keep no state between requests.
 */
@Controller
public class ApplicationController extends ControllerBase
{

	/**
	 * Injected by Spring and replaceable through setValidator; it is passed to every
	 * ApplicationHelper.saveForm call and used directly to check a proposed name in
	 * getNewAppNameJSON.
	 */
	@Autowired
	private Validator validator;

	/**
	 * Overrides the base setter so the value lands in this class's own field, which is the one the
	 * handlers below read.
	 */
	@Override
	public void setValidator(Validator validator)
	{
		this.validator = validator;
	}

	/*--------------------------------------------------
	 * View 
	 *--------------------------------------------------
	 */
	

	@RequestMapping(method = RequestMethod.GET, value = "/applications/{appType}/{appSection}/view.htm", params = { "vhost", "appName" })
	public String initViewForm(@RequestParam String vhost, @RequestParam String appName, @PathVariable("appType") String appType,
			@PathVariable("appSection") String appSection, ModelMap model, HttpServletRequest request)
	{

		// The servlet request is accepted but unused; view choice and model filling are left to
		// ApplicationHelper.showApp.
		return ApplicationHelper.showApp(vhost, appName, appType, appSection, model);
	}
	
	@RequestMapping(method = RequestMethod.GET, value = "/applications/{appType}/{appSection}/players.htm", params = { "vhost", "appName" })
	public String getPlayerHtml(@PathVariable("appType") String appType, @PathVariable("appSection") String appSection, @RequestParam String vhost, @RequestParam String appName, @RequestParam(value="streamName", required=false) String streamName, @RequestParam(value="instanceName", required=false) String instanceName, ModelMap model)
	{
        
        // The view receives the type lower-cased whatever casing the URL used, while appName goes
        // in unchanged.
        model.put("appType", appType.toLowerCase());
        model.put("appName", appName);
        
        // Always loads the "basic" section, ignoring appSection, because the player page only
        // needs the app's general config.
        ApplicationModel config = new ApplicationModel(vhost, appName, appType, "basic");
        config.loadUIData();
        
        // The DVR and DRM models are built on the same app config object that loadUIData was just
        // run on, so the flags below reflect this one load.
        DVRModel  dvr = new DVRModel(config.getAppConfig(),vhost, appName, appType, "dvr");
        // setUIData must run before isEnablenDVR is read further down, or the flag would not yet
        // be derived from the config.
        dvr.setUIData();
        DRMModel drm = new DRMModel(config.getAppConfig(), vhost, appName, appType, "drm");
        drm.setUIData();
        
        model.put("config", config);
        model.put("ndvrEnabled", dvr.isEnablenDVR());
        model.put("drmEnabled", drm.isDRMEnabled());
        // streamName and instanceName are optional request parameters, so these entries may be
        // null when the player page is opened without them.
        model.put("streamName", streamName);
        model.put("instanceName", instanceName);
        
        
        // A single fixed test player view serves every appType and appSection.
        return "applications/test/testplayer";
    }

	
	@RequestMapping(method = RequestMethod.GET, value = "/applications/{appType}/{appSection}/disableDRM_{drmType}.htm", params = { "vhost", "appName" })
	public String initDisableBuyDRMForm(@RequestParam String vhost, @RequestParam String appName, @PathVariable("drmType") String drmType, @PathVariable("appType") String appType,
			@PathVariable("appSection") String appSection, ModelMap model)
	{
		// The section key is built from the path, e.g. drmType "BuyDRM" gives section
		// "drm_buydrm", which selects the DRM model cast below.
		ModelBase appConfigData = ApplicationHelper.getAppData(vhost, appName, appType, "drm_"+drmType.toLowerCase());
		// The object name passed here only labels errors in this binding result; nothing in this
		// class looks it up.
		BindingResult result = new BeanPropertyBindingResult(appConfigData, "foobar");

		// Current settings must be loaded first so that only the one DRM flag changes and every
		// other value is saved back as it was.
		appConfigData.loadUIData();
		String msg = null;
		
		// Matching is exact and case-sensitive; any other drmType leaves msg null and disables
		// nothing, yet the unchanged data is still committed and saved below.
		if (drmType.equals("BuyDRM"))
		{
			// A message key in braces that showApp receives after a successful save.
			msg = "{appconfig.drm_buydrm.disabled.message}";
			((DRMModel)appConfigData).setBuyDRMEnabled(false);
		}
		else if (drmType.equals("EZDRM"))
		{
			msg = "{appconfig.drm_ezdrm.disabled.message}";
			((DRMModel)appConfigData).setEzDRMEnabled(false);
		}
		else if (drmType.equals("Verimatrix"))
		{
			msg = "{appconfig.drm_verimatrix.disabled.message}";
			((DRMModel)appConfigData).setVerimatrixEnabled(false);
		}

		// commitUIData moves the edited UI values into the config before setFieldsToSave chooses
		// which fields the save sends.
		appConfigData.commitUIData();
		appConfigData.setFieldsToSave();

		// On failure the section's index view is returned directly, skipping showApp, so the model
		// still carries what saveData placed in it.
		WMSResponse resp = appConfigData.saveData(result, model);
		if (!resp.isSuccess())
			return "applications/" + appType + "/" + appSection + "/index";

		// On success the section is reloaded and shown with the matching disabled message.
		return ApplicationHelper.showApp(vhost, appName, appType, appSection, model, msg);
	}
	

	@RequestMapping(method = RequestMethod.GET, value = "/applications/{appType}/{appSection}/enableTranscoder.htm", params = { "vhost", "appName" })
	public String initEnableTranscoderForm(@RequestParam String vhost, @RequestParam String appName, @PathVariable("appType") String appType,
			@PathVariable("appSection") String appSection, ModelMap model)
	{
		// Here appSection from the path is used unchanged, so the returned model must be a
		// TranscoderAppModel for the cast below to succeed.
		ModelBase appConfigData = ApplicationHelper.getAppData(vhost, appName, appType, appSection);
		BindingResult result = new BeanPropertyBindingResult(appConfigData, "foobar");

		appConfigData.loadUIData();
		((TranscoderAppModel) appConfigData).setEnableTranscoder(true);
		appConfigData.commitUIData();
		appConfigData.setFieldsToSave();
		// Unlike the DVR toggles, the transcoder toggles tell the save to ignore warnings so that
		// the single switch goes through.
		appConfigData.setIgnoreWarnings(true);

		WMSResponse resp = appConfigData.saveData(result, model);
		if (!resp.isSuccess())
			return "applications/" + appType + "/" + appSection + "/index";

		return ApplicationHelper.showApp(vhost, appName, appType, appSection, model, "{appconfig.transcoder.enableTranscoder.message}");
	}

	@RequestMapping(method = RequestMethod.GET, value = "/applications/{appType}/{appSection}/disableTranscoder.htm", params = { "vhost", "appName" })
	public String initDisableTranscoderForm(@RequestParam String vhost, @RequestParam String appName, @PathVariable("appType") String appType,
			@PathVariable("appSection") String appSection, ModelMap model)
	{
		// Same sequence as enabling, with the transcoder flag set to false and a different message
		// key.
		ModelBase appConfigData = ApplicationHelper.getAppData(vhost, appName, appType, appSection);
		BindingResult result = new BeanPropertyBindingResult(appConfigData, "foobar");

		appConfigData.loadUIData();
		((TranscoderAppModel) appConfigData).setEnableTranscoder(false);
		appConfigData.commitUIData();
		appConfigData.setFieldsToSave();
		appConfigData.setIgnoreWarnings(true);

		WMSResponse resp = appConfigData.saveData(result, model);
		if (!resp.isSuccess())
			return "applications/" + appType + "/" + appSection + "/index";

		return ApplicationHelper.showApp(vhost, appName, appType, appSection, model, "{appconfig.transcoder.disableTranscoder.message}");
	}
	
	@RequestMapping(method = RequestMethod.GET, value = "/applications/{appType}/{appSection}/enableDVR.htm", params = { "vhost", "appName" })
	public String initEnableDVRForm(@RequestParam String vhost, @RequestParam String appName, @PathVariable("appType") String appType,
			@PathVariable("appSection") String appSection, ModelMap model)
	{
		// The cast below assumes appSection maps to a DVRModel.
		ModelBase appConfigData = ApplicationHelper.getAppData(vhost, appName, appType, appSection);
		BindingResult result = new BeanPropertyBindingResult(appConfigData, "foobar");

		// Enabling nDVR also turns on the media cache in the same save, and disabling below turns
		// both off together.
		appConfigData.loadUIData();
		((DVRModel) appConfigData).setEnablenDVR(true);
		((DVRModel) appConfigData).setMediaCacheEnabled(true);
		appConfigData.commitUIData();
		appConfigData.setFieldsToSave();

		WMSResponse resp = appConfigData.saveData(result, model);
		if (!resp.isSuccess())
			return "applications/" + appType + "/" + appSection + "/index";

		return ApplicationHelper.showApp(vhost, appName, appType, appSection, model, "{appconfig.ndvr.enableDVR.message}");
	}

	@RequestMapping(method = RequestMethod.GET, value = "/applications/{appType}/{appSection}/disableDVR.htm", params = { "vhost", "appName" })
	public String initDisableDVRForm(@RequestParam String vhost, @RequestParam String appName, @PathVariable("appType") String appType,
			@PathVariable("appSection") String appSection, ModelMap model)
	{
		// Mirror of initEnableDVRForm: both flags are cleared in one save.
		ModelBase appConfigData = ApplicationHelper.getAppData(vhost, appName, appType, appSection);
		BindingResult result = new BeanPropertyBindingResult(appConfigData, "foobar");

		appConfigData.loadUIData();
		((DVRModel) appConfigData).setEnablenDVR(false);
		((DVRModel) appConfigData).setMediaCacheEnabled(false);
		appConfigData.commitUIData();
		appConfigData.setFieldsToSave();

		WMSResponse resp = appConfigData.saveData(result, model);
		if (!resp.isSuccess())
			return "applications/" + appType + "/" + appSection + "/index";

		return ApplicationHelper.showApp(vhost, appName, appType, appSection, model, "{appconfig.ndvr.disableDVR.message}");
	}

	/*--------------------------------------------------
	 * Edit 
	 * --------------------------------------------------
	 */

	@RequestMapping(method = RequestMethod.GET, value = "/applications/{appType}/{appSection}/edit.htm", params = { "vhost", "appName" })
	public String initEditForm(@RequestParam String vhost, @RequestParam String appName, @PathVariable("appType") String appType, @PathVariable("appSection") String appSection,
			ModelMap model)
	{
		// Spring routes requests without an "action" parameter here; they are forwarded with the
		// marker "noaction".
		return initEditForm(vhost, appName, "noaction", appType, appSection, model);

	}

	/**
	 * This mapping lists "action" among its required params, so requests that carry it match here
	 * instead of the overload above.
	 */
	@RequestMapping(method = RequestMethod.GET, value = "/applications/{appType}/{appSection}/edit.htm", params = { "vhost", "appName", "action" })
	public String initEditForm(@RequestParam String vhost, @RequestParam String appName, @RequestParam String action, @PathVariable("appType") String appType,
			@PathVariable("appSection") String appSection, ModelMap model)
	{
		return ApplicationHelper.showAppEdit(vhost, appName, appType, appSection, model, action);

	}

	@RequestMapping(method = RequestMethod.GET, value = "/applications/{appType}/{appSection}/edit_adv.htm", params = { "vhost", "appName", "advSection" })
	public String initEditMainFormAdv(@RequestParam String vhost, @RequestParam String appName, @RequestParam String advSection, @PathVariable("appType") String appType,
			@PathVariable("appSection") String appSection, ModelMap model)
	{
		// advSection names which advanced sub-page of the section is shown.
		return ApplicationHelper.showAppEditAdv(vhost, appName, appType, appSection, advSection, model);

	}
	

	@RequestMapping(method = RequestMethod.GET, value = "/applications/{appType}/{appSection}/edit_mod.htm", params = { "vhost", "appName" })
	public String initEditMainFormMod(@RequestParam String vhost, @RequestParam String appName, @PathVariable("appType") String appType, @PathVariable("appSection") String appSection,
			ModelMap model)
	{
		// Opens the module editor for the app; the save comes back through saveModForm.
		return ApplicationHelper.showAppEditMod(vhost, appName, appType, appSection, model);

	}

	/**
	 * The section is fixed to "main" by the URL; vhost and app name come from the bound form
	 * object, not from request parameters.
	 */
	@RequestMapping(method = RequestMethod.POST, value = "/applications/{appType}/main/edit.htm")
	public String saveBasicForm(@PathVariable("appType") String appType, @ModelAttribute("formData") ApplicationModel appConfigData, BindingResult result, ModelMap model)
	{
		// commitUIData returns false when the submitted form does not fit the stored data, and the
		// form is then re-rendered through formDataMismatch without saving.
		if (!appConfigData.commitUIData())
			return ApplicationHelper.formDataMismatch(appConfigData, result, model);

		appConfigData.setFieldsToSave();
		// saveForm gets the shared validator and the fields chosen by setFieldsToSave.
		return ApplicationHelper.saveForm(appConfigData.vhost, appType, "main", appConfigData, appConfigData.uiAppName, result, model, validator);
	}

	@RequestMapping(method = RequestMethod.POST, value = "/applications/{appType}/main/edit_adv.htm")
	public String saveAdvForm(@PathVariable("appType") String appType, @ModelAttribute("formDataAdv") ApplicationModelAdv appConfigDataAdv, BindingResult result, ModelMap model)
	{
		// Advanced forms discard commitUIData's result and go straight on to choose fields and
		// save.
		appConfigDataAdv.commitUIData();
		appConfigDataAdv.setFieldsToSave();

		return ApplicationHelper.saveForm(appConfigDataAdv.vhost, appType, "main", appConfigDataAdv, appConfigDataAdv.uiAppName, result, model, validator);
	}

	@RequestMapping(method = RequestMethod.POST, value = "/applications/{appType}/main/edit_mod.htm")
	public String saveModForm(@PathVariable("appType") String appType, @ModelAttribute("formDataMod") ApplicationModulesModel appModules, BindingResult result, ModelMap model)
	{
		// Module edits follow the same commit, mismatch and save sequence as the basic form.
		if (!appModules.commitUIData())
			return ApplicationHelper.formDataMismatch(appModules, result, model);

		appModules.setFieldsToSave();
		return ApplicationHelper.saveForm(appModules.vhost, appType, "main", appModules, appModules.uiAppName, result, model, validator);
	}

	@RequestMapping(method = RequestMethod.POST, value = "/applications/{appType}/securityplayback/edit.htm")
	public String saveBasicSecurityPlaybackForm(@PathVariable("appType") String appType, @ModelAttribute("formData") OutgoingSecurityModel appConfigData, BindingResult result, ModelMap model)
	{
		// Playback security settings are saved under the "securityplayback" section.
		if (!appConfigData.commitUIData())
			return ApplicationHelper.formDataMismatch(appConfigData, result, model);
		appConfigData.setFieldsToSave();
		return ApplicationHelper.saveForm(appConfigData.vhost, appType, "securityplayback", appConfigData, appConfigData.uiAppName, result, model, validator);
	}

	@RequestMapping(method = RequestMethod.POST, value = "/applications/{appType}/securitypub/edit.htm")
	public String saveBasicSecurityPubForm(@PathVariable("appType") String appType, @ModelAttribute("formData") IncomingSecurityModel appConfigData, BindingResult result, ModelMap model)
	{
		// Publishing security settings are saved under the "securitypub" section.
		if (!appConfigData.commitUIData())
			return ApplicationHelper.formDataMismatch(appConfigData, result, model);
		appConfigData.setFieldsToSave();
		
		return ApplicationHelper.saveForm(appConfigData.vhost, appType, "securitypub", appConfigData, appConfigData.uiAppName, result, model, validator);
	}
	
	@RequestMapping(method = RequestMethod.POST, value = "/applications/{appType}/ndvr/edit.htm")
	public String saveBasicnDVRForm(@PathVariable("appType") String appType, @ModelAttribute("formData") DVRModel appConfigData, BindingResult result, ModelMap model)
	{
		// nDVR edits go through the same commit, mismatch and save sequence as the other basic
		// forms.
		if (!appConfigData.commitUIData())
			return ApplicationHelper.formDataMismatch(appConfigData, result, model);
		appConfigData.setFieldsToSave();

		return ApplicationHelper.saveForm(appConfigData.vhost, appType, "ndvr", appConfigData, appConfigData.uiAppName, result, model, validator);
	}

	@RequestMapping(method = RequestMethod.POST, value = "/applications/{appType}/transcoder/edit.htm")
	public String saveTranscoderForm(@PathVariable("appType") String appType, @ModelAttribute("formData") TranscoderAppModel appConfigData, BindingResult result, ModelMap model)
	{
		// Transcoder form edits are saved under the "transcoder" section.
		if (!appConfigData.commitUIData())
			return ApplicationHelper.formDataMismatch(appConfigData, result, model);
		appConfigData.setFieldsToSave();


		return ApplicationHelper.saveForm(appConfigData.vhost, appType, "transcoder", appConfigData, appConfigData.uiAppName, result, model, validator);
	}

	@RequestMapping(method = RequestMethod.POST, value = "/applications/{appType}/ndvr/edit_adv.htm")
	public String saveDVRAdvForm(@PathVariable("appType") String appType, @ModelAttribute("formDataAdv") DVRModelAdv appConfigDataAdv, BindingResult result, ModelMap model)
	{
		// As with the other advanced forms, the commit result is not checked before the save.
		appConfigDataAdv.commitUIData();
		appConfigDataAdv.setFieldsToSave();

		return ApplicationHelper.saveForm(appConfigDataAdv.vhost, appType, "ndvr", appConfigDataAdv, appConfigDataAdv.uiAppName, result, model, validator);
	}

	@RequestMapping(method = RequestMethod.POST, value = "/applications/{appType}/transcoder/edit_adv.htm")
	public String saveTranscoderAdvForm(@PathVariable("appType") String appType, @ModelAttribute("formDataAdv") TranscoderAppModelAdv appConfigDataAdv, BindingResult result, ModelMap model)
	{
		// Advanced transcoder edits are committed and saved under the "transcoder" section.
		appConfigDataAdv.commitUIData();
		appConfigDataAdv.setFieldsToSave();

		return ApplicationHelper.saveForm(appConfigDataAdv.vhost, appType, "transcoder", appConfigDataAdv, appConfigDataAdv.uiAppName, result, model, validator);
	}

	@RequestMapping(method = RequestMethod.POST, value = "/applications/{appType}/drm_{appSection}/edit.htm")
	public String saveBasicDRMForm(@PathVariable("appType") String appType, @PathVariable("appSection") String appSection, @ModelAttribute("formData") DRMModel appConfigData, BindingResult result, ModelMap model)
	{
		// appSection here is only the part after "drm_" in the path, e.g. /drm_ezdrm/edit.htm
		// gives "ezdrm", so the prefix is added back for the section name.
		if (!appConfigData.commitUIData())
			return ApplicationHelper.formDataMismatch(appConfigData, result, model);
		appConfigData.setFieldsToSave();
		return ApplicationHelper.saveForm(appConfigData.vhost, appType, "drm_" + appSection, appConfigData, appConfigData.uiAppName, result, model, validator);
	}

	@RequestMapping(method = RequestMethod.POST, value = "/applications/{appType}/drm_{appSection}/edit_adv.htm")
	public String saveDRMAdvForm(@PathVariable("appType") String appType, @PathVariable("appSection") String appSection, @ModelAttribute("formDataAdv") DRMModelAdv appConfigDataAdv, BindingResult result, ModelMap model)
	{
		// Advanced DRM edits are saved under the same "drm_" prefixed section as the basic DRM
		// form.
		appConfigDataAdv.commitUIData();
		appConfigDataAdv.setFieldsToSave();
		return ApplicationHelper.saveForm(appConfigDataAdv.vhost, appType, "drm_" + appSection, appConfigDataAdv, appConfigDataAdv.uiAppName, result, model, validator);
	}

	/*--------------------------------------------------
	 * Delete
	 * --------------------------------------------------
	 */
	
	@RequestMapping(method = RequestMethod.POST, value="/applications/delete.htm", params={"vhostName", "appName"})
	public String deleteForm(@RequestParam String vhostName, @RequestParam String appName, @ModelAttribute("formData") ApplicationModel appConfigData, BindingResult result, ModelMap model) 
	{
		// A fresh model is built from the request parameters with placeholder type "unknown"; the
		// bound formData argument is not used for the delete.
		ApplicationModel deleteApp = new ApplicationModel(vhostName, appName, "unknown", "main");
		deleteApp.appConfig = new ApplicationConfig(vhostName, appName);
		WMSClientSecurity sec = deleteApp.getClientSecurity();
		// The config's REST path is prefixed with the server URL from the client security object
		// so that deleteData addresses the server directly.
		deleteApp.appConfig.setRestURI(sec.getServerURL() + deleteApp.appConfig.getRestURI());
		WMSResponse resp = deleteApp.deleteData(result, model);
		model.put("response", resp);
		// Flag read by the view to refresh the application list; the key is spelled as the views
		// expect it.
		model.put("reloadApplciations", true);
		// The response view is returned whether or not the delete succeeded; the outcome travels
		// in "response".
		return "WMSResponse";
	}
	/*--------------------------------------------------
	 * Restart
	 * --------------------------------------------------
	 */
	
	@RequestMapping(method = RequestMethod.POST, value="/applications/{appType}/{appSection}/restart.htm", params={"vhostName", "appName"})
	public String restartForm(@RequestParam String vhostName, @RequestParam String appName, @PathVariable String appType, @PathVariable String appSection, @ModelAttribute("formData") ApplicationModel appConfigData, BindingResult result, ModelMap model) 
	{
		
		// appType is passed along because it is one of the values filled into the action URL.
		WMSResponse wmsResp = restartApplication(vhostName, appName, appType);
		model.put("response", wmsResp);
		// A null response counts as failure and falls through to the generic response view.
		if (wmsResp != null && wmsResp.isSuccess())
		{
			// Fall back to the incoming streams list when restarting from a stream's details
			if (appSection.equals("incomingstreams_details"))
				appSection = "incomingstreams";
			
			// On success the app section is redisplayed with the restarted message.
			return ApplicationHelper.showApp(vhostName, appName, appType, appSection, model,"{appconfig.restarted}");
		}
		return "WMSResponse";
	}
	
	/**
	 * Static so other code can trigger a restart without a controller instance; the map keys fill
	 * the placeholders of ApplicationAction's URL template.
	 */
	public static WMSResponse restartApplication(String vhostName, String appName, String appType)
	{
		WMSResponse wmsResp = new WMSResponse();
		HashMap<String, String> newMap = new HashMap<String, String>();
		newMap.put("action", "restart");
		newMap.put("vhostName", vhostName);
		newMap.put("appName", appName);
		newMap.put("appType", appType);
		// With action "restart", the same builder serves the copy action in deleteAppForm, which
		// differs only in the action value and the appended query.
		String baseURI = ConfigBase.getUrl(newMap, ApplicationAction.class);
		// Runs with the admin UI's shared client security rather than this controller's
		// getClientSecurity.
		wmsResp = ActionBase.execAction(baseURI, AdminUIHelper.getClientSecurity());
		return wmsResp;
	}
	
	/*--------------------------------------------------
	 * New
	 * --------------------------------------------------
	 */
	
	@RequestMapping(method = RequestMethod.GET, value = "/applications/new.htm", params = "new")
	public String initializeForm(ModelMap model)
	{
		// All four identifiers are empty because no application exists yet for the new-app form.
		ApplicationModel appConfigData = new ApplicationModel("", "", "", "");

		// "_default_" fills the {appName} URL variable so the model has a usable URL before a name
		// is chosen.
		appConfigData.urlVariables.put("{appName}", "_default_");
		// Set false first so the view always has a value even if the status request below fails.
		model.put("HttpOriginAvailable", false);
		
		try 
		{
			// Any exception from the server status call is swallowed, leaving the flag false.
			ServerStatusConfig srvStatus = ServerStatusConfig.getObjectFromREST(AdminUIHelper.getClientSecurity());
			model.put("HttpOriginAvailable", srvStatus.isHttpOriginAvailable());
		}
		catch (Exception ex)
		{
			
		}
		
		// Stored as "formData", the name the saveNewForm handler binds from.
		model.put("formData", appConfigData);
		return "applications/new";
	}

	/**
	 * Answers the new-app page's name check as a JSON status that is either "valid" or "invalid"
	 * plus a message.
	 */
	@RequestMapping(method = RequestMethod.GET, value = "/NewAppName.jsdata", params = { "vhost", "appName" }, produces = "application/json;charset=UTF-8")
	@ResponseBody
	public String getNewAppNameJSON(@RequestParam String vhost, @RequestParam String appName, HttpServletResponse response)
	{
		// Sets the plain JSON content type on the servlet response, alongside the charset declared
		// in the mapping's produces value.
		response.setContentType("application/json");
		String retVal = "{";
		retVal += "\"status\":";
		ApplicationModel check = new ApplicationModel(vhost, appName, "", "");
		check.appConfig = new ApplicationConfig(vhost, appName);
		// Only "name" is marked for save on this throwaway config, which exists purely to run the
		// name validation.
		check.appConfig.addToSaveFieldList("name");
		check.urlVariables.put("{appName}", appName);
		BindingResult result = new BeanPropertyBindingResult(check, "foobar");

		// The validator checks the config object itself; its error on "name" supplies the message
		// returned to the page.
		validator.validate(check.appConfig, result);
		if (result.hasErrors())
		{
			// The default message of the field error on "name" becomes the JSON message.
			retVal = createJSONMessage("invalid", result.getFieldError("name").getDefaultMessage());
		}
		else
		{

			boolean ok = false;

			try
			{
				// checkExists returns true only when the name is already in the virtual host's
				// application list.
				ok = checkExists(vhost, appName);
			}
			catch (ResourceException ex)
			{
				retVal = createJSONMessage("invalid", ex.getMessage());
			}
			catch (Exception ex)
			{
				retVal = createJSONMessage("invalid", ex.getMessage());
			}
			// An existing name is reported as invalid; otherwise the name is accepted as valid.
			if (ok)
				retVal = createJSONMessage("invalid", "Application Name Already Exists");
			else
				retVal = createJSONMessage("valid", "Valid new application name");
		}

		return retVal;
	}

	@RequestMapping(method = RequestMethod.POST, value = "/applications/new.htm", params = { "vhost", "appType", "primaryURL" })
	public String saveNewForm(@RequestParam String vhost, @RequestParam String appType, @RequestParam String primaryURL, @ModelAttribute("formData") ApplicationModel appModelData,
			BindingResult result, ModelMap model)
	{

		// The app name comes from the bound form, while vhost, appType and primaryURL are separate
		// request parameters.
		String appName = appModelData.getUiAppName();
		ApplicationModel check = new ApplicationModel(vhost, appName, appType, "");
		check.urlVariables.put("{appName}", appName);
		boolean ok = false;
		// Any failure in the lookup is swallowed and treated as "name not taken", so creation
		// still proceeds.
		try
		{
			ok = checkExists(vhost, appName);

		}
		catch (Exception ex)
		{

		}
		if (ok)
		{
			// The duplicate is recorded on the "name" field with an empty code and the form is
			// shown again.
			result.rejectValue("name", "", "Application Name Already Exists");
			return "applications/new";
		}

		// Defaults are applied before the origin URL is set, so primaryURL replaces whatever
		// default setDefaults may assign to it.
		appModelData.setDefaults();
		appModelData.appConfig.setRepeaterOriginURL(primaryURL);

		appModelData.urlVariables.put("{appName}", appName);
		// Warnings are ignored so creating the app is not blocked by them.
		appModelData.setIgnoreWarnings(true);
		
		WMSResponse resp = appModelData.saveNewData(result, model);
		if (resp != null && resp.isSuccess())
		{
			// HTTP origin applications get the HTTP cache origin settings
			if (appModelData.isLiveHTTPOriginApp() || appModelData.isVODHTTPOriginApp())
			{
				// Once the new app is saved, HTTP origin apps get extra HTTP cache origin settings
				// written in a second REST put.
				ApplicationConfigAdv appAdv = new ApplicationConfigAdv(vhost, appName);
				appAdv.update("HTTPCacheOrigin", "httpOriginMode", "on");
				// Playlists use a one second max-age, while media and data chunks use 3600
				// seconds, i.e. one hour, in the HTTP Cache-Control sense.
				appAdv.update("HTTPCacheOrigin", "cupertinoCacheControlPlaylist", "max-age=1");
				appAdv.update("HTTPCacheOrigin", "cupertinoCacheControlMediaChunk", "max-age=3600");
				appAdv.update("HTTPCacheOrigin", "smoothCacheControlPlaylist", "max-age=1");
				appAdv.update("HTTPCacheOrigin", "smoothCacheControlMediaChunk", "max-age=3600");
				appAdv.update("HTTPCacheOrigin", "smoothCacheControlDataChunk", "max-age=3600");
				appAdv.update("HTTPCacheOrigin", "smoothStreamingEncryptionRandomIV", "false");
				appAdv.update("HTTPCacheOrigin", "sanjoseCacheControlPlaylist", "max-age=1");
				appAdv.update("HTTPCacheOrigin", "sanjoseCacheControlMediaChunk", "max-age=3600");
				appAdv.update("HTTPCacheOrigin", "mpegdashCacheControlPlaylist", "max-age=1");
				appAdv.update("HTTPCacheOrigin", "mpegdashCacheControlMediaChunk", "max-age=3600");

				// Only the advanced settings list is marked, so this put sends just the values
				// updated above.
				appAdv.addToSaveFieldList("advancedSettings");
				appAdv.putObjectToREST(AdminUIHelper.getClientSecurity());
			}

			model.put("reloadApplciations", true);
			model.put("response", resp);
			// After creation the edit page for the "main" section opens with action "new".
			String retVal = ApplicationHelper.showAppEdit(vhost, appName, appType, "main", model, "new");
			return retVal;
		}
		// A failed or null save response returns to the new-app form.
		return "applications/new";
	}

	@RequestMapping(method = RequestMethod.POST, value = "/applications/copy.htm", params = { "vhostName", "srcApp", "dstApp", "appType" })
	public String deleteAppForm(@RequestParam String vhostName, @RequestParam String srcApp, @RequestParam String dstApp, @RequestParam String appType, ModelMap model)
	{
		// Copies srcApp to dstApp through the same action URL mechanism as a restart, with action
		// "copy".
		WMSResponse wmsResp = new WMSResponse();
		HashMap<String, String> newMap = new HashMap<String, String>();
		newMap.put("action", "copy");
		newMap.put("vhostName", vhostName);
		newMap.put("appName", srcApp);
		newMap.put("appType", appType);
		String baseURI = ConfigBase.getUrl(newMap, ApplicationAction.class);
		try
		{
			// The whole query string is the URL-encoded destination name, e.g. "my app" becomes
			// "?my+app".
			baseURI += "?" + URLEncoder.encode(dstApp, "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
		}
		wmsResp = ActionBase.execAction(baseURI, AdminUIHelper.getClientSecurity());
		model.put("response", wmsResp);
		if (wmsResp != null && wmsResp.isSuccess())
		{
			model.put("reloadApplciations", true);
			// On success the copied destination app's main section is shown, not the source.
			return ApplicationHelper.showApp(vhostName, dstApp, appType, "main", model);
		}
		return "WMSResponse";
	}

	/**
	 * Scans the virtual host's application list for an id equal to appName, using an exact,
	 * case-sensitive match.
	 */
	private boolean checkExists(String vhostName, String appName)
	{
		boolean retVal = false;
		try
		{
			// A ResourceException from this fetch is caught below and yields false, while other
			// exceptions reach the caller.
			ApplicationsConfig appsConfig = ApplicationsConfig.getObjectFromREST(vhostName, this.getClientSecurity());
			// A null result from the fetch yields false, the same as no match.
			if (appsConfig != null)
			{
				for (AppShortObject app : appsConfig.getApplicationsList())
				{
					if (appName.equals(app.getId()))
					{
						retVal = true;
						// Stops at the first match, since one match is enough to report the name
						// as taken.
						break;
					}
				}
			}

		}
		catch (ResourceException e)
		{

		}
		return retVal;
	}
}
