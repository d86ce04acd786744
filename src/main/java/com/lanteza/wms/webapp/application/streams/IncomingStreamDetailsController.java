/*
 * Renders the details page for one incoming stream and handles POSTed disconnect and reset
 * requests for it. Each action handler builds a REST action URL and hands off to doStreamAction.
 * That method runs the action, then redisplays either the application's incoming-streams list
 * through ApplicationHelper.showApp or this details page through showStream, carrying a success or
 * error message. showStream and showError both depend on a view helper having first placed a model
 * object under the "formData" key, which they then read back to attach an error message.
 */
package com.lanteza.wms.webapp.application.streams;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rest.ActionBase;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.vhosts.applications.instances.incomingstreams.IncomingStreamAction;
import com.lanteza.wms.rest.vhosts.applications.instances.streamgroups.StreamGroupAction;
import com.lanteza.wms.rest.vhosts.applications.instances.streamrecorders.StreamRecorderAction;
import com.lanteza.wms.webapp.AdminUIHelper;
import com.lanteza.wms.webapp.ControllerBase;
import com.lanteza.wms.webapp.ModelBase;
import com.lanteza.wms.webapp.application.ApplicationHelper;
import com.lanteza.wms.webapp.application.ApplicationModel;

import java.util.HashMap;
import java.util.ResourceBundle;

import org.apache.commons.lang.StringEscapeUtils;
import org.restlet.resource.ResourceException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.validation.BindingResult;
import org.springframework.validation.Validator;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.support.WebRequestDataBinder;
import org.springframework.web.context.request.WebRequest;

@Controller
public class IncomingStreamDetailsController extends ControllerBase
{
	/**
	 * Class used as the logger key for every log line written by this controller.
	 */
	private static final Class<IncomingStreamDetailsController> CLASS = IncomingStreamDetailsController.class;
	@Autowired
	private Validator validator;
	
    /**
     * Replaces the autowired validator, overriding the setter inherited from ControllerBase.
     */
    @Override
    public void setValidator(Validator validator)
    {
        this.validator = validator;
    }
    
	/**
	 * All four request parameters must be present for this mapping to match, and the section is
	 * fixed to "incomingstreams_details".
	 */
	@RequestMapping(method = RequestMethod.GET, value="/applications/{appType}/incomingstreams_details/view.htm", params={"vhost", "appName", "instance", "stream"})
	public String initStreamViewForm(@RequestParam String vhost, @RequestParam String appName, @PathVariable("appType") String appType, @RequestParam("instance") String instance, @RequestParam("stream") String stream, ModelMap model)
	{
        return showStream(vhost, appName, appType, "incomingstreams_details", instance, stream, model, null);
	}
	
	/**
	 * Builds the details view for one stream, or falls back to the application's stream list with
	 * an error message when the stream cannot be loaded. The genericMessage, when non-null, is
	 * shown on the details page. Example: doStreamAction passes "<success text> <escaped name>"
	 * after a successful reset.
	 */
	public static String showStream(String vhost, String appName, String appType, String section, String instance, String streamName, ModelMap model, String genericMessage)
    {
        String retVal = "";
        try
        {
        	// The model is created empty and only populated by loadUIData. Returning false means
        	// neither stream nor recorder data could be set, so the list page is shown instead.
        	IncomingStreamModel isModel = new IncomingStreamModel(vhost, appName, appType, section, instance, streamName);
        	isModel.urlVariables.put("{appName}", appName);
        	if(!isModel.loadUIData())
        	{
        		ResourceBundle messages = ResourceBundle.getBundle("ValidationMessages", ModelBase.currentLocale);
        		// showApp fills the model and returns the list view name. The cast on the next
        		// line expects it to have stored an IncomingStreamsModel under "formData" for the
        		// "incomingstreams" section.
        		retVal = ApplicationHelper.showApp(vhost, appName, appType, "incomingstreams", model, null);
    			IncomingStreamsModel data = (IncomingStreamsModel) model.get("formData");
    			// The stream name comes from the request, so it is HTML-escaped before being
    			// placed in the displayed message.
    			data.setErrorMessage(messages.getString("appconfig.incomingstreams.stream.404")+": "+StringEscapeUtils.escapeHtml(streamName));
    			return retVal;
        	}

    		isModel.hasWarnings();
    		
    		// A null message adds nothing, which is how callers that only want to display the page
    		// skip the banner.
    		if(genericMessage!=null)
    			isModel.addGenericMessage(genericMessage);
    		
    		model.put("formData", isModel);
            model.put("vhost", vhost);
            model.put("appName", appName);
            // The view receives the application type lower-cased, whatever case arrived in the
            // path.
            model.put("appType", appType.toLowerCase());
            model.put("appSection", section);
            model.put("mode", "view");
            retVal = "applications/common/incomingstreams_details/index";
        }
        catch(ResourceException e)
        {
        	// A 404 falls back to the streams list; any other ResourceException status is logged
        	// and rendered as an error page.
        	if(e.getStatus()!=null && e.getStatus().getCode() == 404)
        	{
        		// The log line records the status code alongside the vhost and application.
        		WMSLoggerFactory.getLogger(CLASS).warn(String.format(":showStream %s %s %s", vhost, appName, e.getStatus().getCode()), e);
        		ResourceBundle messages = ResourceBundle.getBundle("ValidationMessages", ModelBase.currentLocale);
        		retVal = ApplicationHelper.showApp(vhost, appName, appType, "incomingstreams", model, null);
    			IncomingStreamsModel data = (IncomingStreamsModel) model.get("formData");
    			data.setErrorMessage(messages.getString("appconfig.incomingstreams.stream.404")+": "+StringEscapeUtils.escapeHtml(streamName));
    			return retVal;
        	}
        	else
        	{
        		WMSLoggerFactory.getLogger(CLASS).error(String.format(":showStream %s %s ", vhost, appName), e);
        		// GetErrorMsg puts the error into the model and supplies the view name returned
        		// for non-404 failures.
        		retVal = ControllerBase.GetErrorMsg(e, model);
        	}
        } 
        catch (Exception e)
        {
        	// Any other exception, including one thrown while loading statistics, is logged and
        	// rendered through the common error view.
        	WMSLoggerFactory.getLogger(CLASS).error(String.format(":showStream %s %s ", vhost, appName), e);
            retVal = ControllerBase.GetErrorMsg(e, model);
        }
        return retVal;
    }
	
	@RequestMapping(method = RequestMethod.POST, value="/streams/{page}/disconnectStream.htm", params={"vhost", "appName", "appType", "appSection", "instanceName", "streamName", "returnPage", "parentPage"})
	public String disconnectStreamForm(@PathVariable String page, @RequestParam String vhost, @RequestParam String appName, @RequestParam String appType, @RequestParam String appSection, @RequestParam String instanceName, @RequestParam String streamName,
			@RequestParam String returnPage, @RequestParam String parentPage, WebRequest request, ModelMap model) 
	{
		// The URL built here is passed on, but doStreamAction rebuilds it for the
		// "disconnectStream" action from the same parameters.
		HashMap<String, String> newMap = new HashMap<String, String>();
		newMap.put("action", "disconnectStream");
		newMap.put("vhostName", vhost);
		newMap.put("appName", appName);
		newMap.put("appType", appType);
		newMap.put("instanceName", instanceName);
		newMap.put("streamName", streamName);
		String baseURI = ConfigBase.getUrl(newMap, IncomingStreamAction.class);
		// Only on the details page does the target page depend on the stream's state. Elsewhere
		// the posted returnPage is used unchanged.
		if(page.equals("appconfig.incomingstreams.details"))
		{
			// The posted form fields are bound onto a fresh model so that isRecordingSet reflects
			// the submitted recordingSet value, which defaults to false when absent. A recording
			// stream stays on the details page; otherwise the user goes to parentPage.
			IncomingStreamModel data = new IncomingStreamModel();
			WebRequestDataBinder binder = new WebRequestDataBinder(data, "formData");
			binder.bind(request);
			if(data!=null && data.isRecordingSet())
				returnPage = page;
			else
				returnPage = parentPage;
		}
		return doStreamAction("disconnectStream", baseURI, vhost, appName, appType, appSection, instanceName, streamName, returnPage, parentPage, model);
	}
	
	@RequestMapping(method = RequestMethod.POST, value="/streams/{page}/resetStream.htm", params={"vhost", "appName", "appType", "appSection", "instanceName", "streamName", "returnPage"})
	public String resetStreamForm(@PathVariable String page, @RequestParam String vhost, @RequestParam String appName, @RequestParam String appType, @RequestParam String appSection, @RequestParam String instanceName, @RequestParam String streamName, @RequestParam String returnPage,
			@ModelAttribute("formData") ApplicationModel appConfigData, BindingResult result, ModelMap model) 
	{
		// Same URL parameters as disconnect, differing only in the action name.
		HashMap<String, String> newMap = new HashMap<String, String>();
		newMap.put("action", "resetStream");
		newMap.put("vhostName", vhost);
		newMap.put("appName", appName);
		newMap.put("appType", appType);
		newMap.put("instanceName", instanceName);
		newMap.put("streamName", streamName);
		String baseURI = ConfigBase.getUrl(newMap, IncomingStreamAction.class);
		// Reset has no parent page, so null is passed and the posted returnPage is used as is.
		return doStreamAction("resetStream", baseURI, vhost, appName, appType, appSection, instanceName, streamName, returnPage, null, model);
	}
	
	/**
	 * Runs one stream, group or recorder action and chooses the page to show next. Each recognised
	 * action picks its success text and not-found text and overwrites baseURI. Stream actions key
	 * the object by "streamName", group actions by "groupName", and recorder actions by
	 * "recorderName", each against its own REST action class. An unrecognised action keeps the
	 * caller's baseURI, and its messages stay null.
	 */
	public static String doStreamAction(String action, String baseURI, String vhost, String appName, String appType, String appSection, String instanceName, String object, String returnPage, String parentPage, ModelMap model)
	{
		ResourceBundle messages = ResourceBundle.getBundle("ValidationMessages", ModelBase.currentLocale);
		WMSResponse wmsResp = null;
		String retVal = null;
		String successMsg = null;
		String failMsg = null;
		HashMap<String, String> newMap = new HashMap<String, String>();
		newMap.put("action", action);
		newMap.put("vhostName", vhost);
		newMap.put("appName", appName);
		newMap.put("appType", appType);
		newMap.put("instanceName", instanceName);
		if(action.equals("resetStream"))
		{
			successMsg = messages.getString("appconfig.incomingstreams.reset.success");
			failMsg = messages.getString("appconfig.incomingstreams.stream.404");
			newMap.put("streamName", object);
			baseURI = ConfigBase.getUrl(newMap, IncomingStreamAction.class);
		}
		else if(action.equals("disconnectStream"))
		{
			successMsg = messages.getString("appconfig.incomingstreams.disconnect.success");
			failMsg = messages.getString("appconfig.incomingstreams.stream.404");
			newMap.put("streamName", object);
			baseURI = ConfigBase.getUrl(newMap, IncomingStreamAction.class);
		}
		else if(action.equals("removeGroup"))
		{
			successMsg = messages.getString("appconfig.incomingstreams.remove.success");
			failMsg = messages.getString("appconfig.incomingstreams.group.404");
			newMap.put("groupName", object);
			baseURI = ConfigBase.getUrl(newMap, StreamGroupAction.class);
		}
		else if(action.equals("disconnectGroup"))
		{
			successMsg = messages.getString("appconfig.incomingstreams.disconnect.success");
			failMsg = messages.getString("appconfig.incomingstreams.group.404");
			newMap.put("groupName", object);
			baseURI = ConfigBase.getUrl(newMap, StreamGroupAction.class);
		}
		else if(action.equals("resetGroup"))
		{
			successMsg = messages.getString("appconfig.incomingstreams.reset.success");
			failMsg = messages.getString("appconfig.incomingstreams.group.404");
			newMap.put("groupName", object);
			baseURI = ConfigBase.getUrl(newMap, StreamGroupAction.class);
		}
		else if(action.equals("splitRecording"))
		{
			successMsg = messages.getString("appconfig.incomingstreams.recorder.split.success");
			failMsg = messages.getString("appconfig.incomingstreams.recorder.404");
			newMap.put("recorderName", object);
			baseURI = ConfigBase.getUrl(newMap, StreamRecorderAction.class);
		}
		else if(action.equals("stopRecording"))
		{
			successMsg = messages.getString("appconfig.incomingstreams.recorder.stop.success");
			failMsg = messages.getString("appconfig.incomingstreams.recorder.404");
			newMap.put("recorderName", object);
			baseURI = ConfigBase.getUrl(newMap, StreamRecorderAction.class);
		}

		try
		{
			// The REST call uses the admin UI's client credentials. The response is stored in the
			// model so the view can show it.
			wmsResp = ActionBase.execAction(baseURI, AdminUIHelper.getClientSecurity());
			model.put("response", wmsResp);
			// The returnPage is compared case-insensitively. Any value other than the list or
			// details page leaves retVal null even after the action runs.
			if(returnPage.equalsIgnoreCase("incomingstreams"))
			{
				if (wmsResp.isSuccess())
				{
					retVal = ApplicationHelper.showApp(vhost, appName, appType, returnPage, model, successMsg + " " + StringEscapeUtils.escapeHtml(object));
				}
				else
				{
					// On a failed response, the server's own message is shown on the chosen page.
					retVal = showError(vhost, appName, appType, instanceName, returnPage, object, model, wmsResp.message);
				}
			}
			else if(returnPage.equalsIgnoreCase("appconfig.incomingstreams.details"))
			{
				if (wmsResp.isSuccess())
				{
					retVal = showStream(vhost, appName, appType, returnPage, instanceName, object, model, successMsg + " " + StringEscapeUtils.escapeHtml(object));
				}
				else
				{
					retVal = showError(vhost, appName, appType, instanceName, returnPage, object, model, wmsResp.message);
				}
			}
		}
		catch(ResourceException e)
		{
			// Logged as a warning because a missing object is an expected outcome. It becomes a
			// user-facing "not found" message on the chosen page.
			WMSLoggerFactory.getLogger(CLASS).warn(String.format(":doStreamAction %s %s %s", vhost, appName, e.getStatus().getCode()), e);
			if(e.getStatus()!=null && e.getStatus().getCode() == 404)
			{
				// A 404 becomes the action's not-found text followed by the escaped object name,
				// e.g. "<stream 404 text> myStream".
				retVal = showError(vhost, appName, appType, instanceName, returnPage, object, model, failMsg + " " + StringEscapeUtils.escapeHtml(object));
			}
			else
			{
				retVal = GetErrorMsg(e, model);
			}
		}
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(CLASS).error(String.format(":doStreamAction %s %s ", vhost, appName), e);
            retVal = GetErrorMsg(e, model);
        }
		return retVal;
	}
    
	/**
	 * Redisplays the list page when errorPage is "incomingstreams" and the details page for any
	 * other value. It then overwrites the error message on whatever model that view left under
	 * "formData". Error messages are therefore set after the view is built, and the view helper
	 * must have stored a ModelBase there.
	 */
	private static String showError(String vhost, String appName, String appType, String instanceName, String errorPage, String object, ModelMap model, String msg)
	{
		String retVal = null;
		if(errorPage.equalsIgnoreCase("incomingstreams"))
		{
			retVal = ApplicationHelper.showApp(vhost, appName, appType, errorPage, model, null);
		}
		else
		{
			retVal = showStream(vhost, appName, appType, errorPage, instanceName, object, model, null);
		}
		ModelBase data = (ModelBase) model.get("formData");
		data.setErrorMessage(msg);
		
		return retVal;
	}
	
}
