/*
 * Serves GET /Applications.jsdata?vhost=... and returns the vhost's applications as a JSON object
 * built by string concatenation. The app list comes from REST and is walked four times to produce
 * the arrays allApps, liveApps, vodApps and unknownApps. getJSONString renders each app and
 * reduces its type to one of the six whitelisted values, or to "unknown".
 */
package com.lanteza.wms.webapp.application;

import com.lanteza.wms.rest.vhosts.applications.AppShortObject;
import com.lanteza.wms.rest.vhosts.applications.ApplicationsConfig;
import com.lanteza.wms.webapp.AdminUIHelper;
import com.lanteza.wms.webapp.ControllerBase;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class ApplicationsController extends ControllerBase
{

	/**
	 * The whitelist of app types getJSONString lets through; entries are lowercase because the
	 * type is lowercased before the check.
	 */
	List<String> validAppTypes = new ArrayList<String>();

	public ApplicationsController()
	{
		validAppTypes.add("live");
		validAppTypes.add("vod");
		validAppTypes.add("liveedge");
		validAppTypes.add("vodedge");
		validAppTypes.add("livehttporigin");
		validAppTypes.add("vodhttporigin");
	}

	@RequestMapping(method = RequestMethod.GET, value = "/Applications.jsdata", params = "vhost", produces = "application/json;charset=UTF-8")
	public
	@ResponseBody
	String getApplicationsJSON(@RequestParam String vhost, HttpServletResponse response)
	{

		String retVal = "";

		ApplicationsConfig appList = new ApplicationsConfig(vhost);

		appList = ApplicationsConfig.getObjectFromREST(vhost, AdminUIHelper.getClientSecurity());
		String jsonStr = "{";
		// When the fetch returns null, none of the arrays is written and the response body is
		// "{}".
		if(appList != null)
		{

			jsonStr += "\"allApps\":[";

			// idx counts the items written so far, so a comma goes before every item except the
			// first.
			int idx = 0;
			for(AppShortObject so : appList.getApplicationsList())
			{
				if(idx != 0)
					jsonStr += ",";
				jsonStr += getJSONString(so);
				idx++;
			}

			jsonStr += "]";
			
			idx = 0;
			jsonStr += ", \"liveApps\":[";
			for(AppShortObject so : appList.getApplicationsList())
			{

				// The match ignores case and looks for a substring, so "LiveHTTPOrigin" lands
				// here. A non-null type that contains neither "live" nor "vod" appears only in
				// allApps.
				if(so.getAppType()!=null && so.getAppType().toLowerCase().contains("live"))
				{
					if(idx != 0)
						jsonStr += ",";
					jsonStr += getJSONString(so);
					idx++;
				}

			}
			jsonStr += "]";
			
			idx = 0;
			jsonStr += ", \"vodApps\":[";
			for(AppShortObject so : appList.getApplicationsList())
			{

				if(so.getAppType()!=null && so.getAppType().toLowerCase().contains("vod"))
				{
					if(idx != 0)
						jsonStr += ",";
					jsonStr += getJSONString(so);
					idx++;
				}

			}
			jsonStr += "]";
			
			//Catch all for apps without an app type
			idx = 0;
			jsonStr += ", \"unknownApps\":[";
			for(AppShortObject so : appList.getApplicationsList())
			{

				// Only a null type lands here; a non-null but unlisted type is labelled "unknown"
				// by getJSONString but is not added to this array.
				if(so.getAppType()==null)
				{
					if(idx != 0)
						jsonStr += ",";
					jsonStr += getJSONString(so);
					idx++;
				}

			}
			jsonStr += "]";
		}
		else
		{
			retVal = "Error:Can't get application list";
		}
		jsonStr += "}";

		retVal = jsonStr;

		return retVal;
	}

	private String getJSONString(AppShortObject so)
	{
		String jsonStr = "";

		// Adding "" turns a null type into "null", so toLowerCase does not throw; "null" is not
		// whitelisted and becomes "unknown". "VOD" becomes "vod".
		String appType = so.getAppType() + "";

		appType = appType.toLowerCase();

		if(!validAppTypes.contains(appType))
			appType = "unknown";

		jsonStr += "{";
		// Values are concatenated as they come, so the three flags appear as quoted strings such
		// as "true".
		jsonStr += "\"name\":\"" + so.getId() + "\",";
		jsonStr += "\"drmEnabled\":\"" + so.getDrmEnabled() + "\",";
		jsonStr += "\"dvrEnabled\":\"" + so.getDvrEnabled() + "\",";
		jsonStr += "\"transcoderEnabled\":\"" + so.getTranscoderEnabled() + "\",";
		jsonStr += "\"appType\":\"" + appType + "\"";
		jsonStr += "}";

		return jsonStr;
	}

}
