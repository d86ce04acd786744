/*
 * Spring MVC controller behind the publisher (encoder setup) pages of an application. It returns
 * short-URL settings as JSON, and encoder settings as downloadable XML built from live-encoder
 * config fetched over REST. The NewTek page only links to the Tricaster.xml endpoint, which reuses
 * the generic encoder XML method with fixed arguments. Form posts go through the shared validator
 * into a view chosen from the form's section. The JVC post then creates a stream file and issues a
 * REST "connect" action for it. Results reach the page through the form model's messages, the
 * BindingResult and the returned view name.
 */
package com.lanteza.wms.webapp.application.publishers;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.naming.NoNameCoder;
import com.thoughtworks.xstream.io.xml.DomDriver;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rest.ActionBase;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.vhosts.applications.instances.incomingstreams.encoder.LiveEncoderConfig;
import com.lanteza.wms.rest.vhosts.applications.instances.incomingstreams.encoder.ShortUrlEncoderConfig;
import com.lanteza.wms.rest.vhosts.applications.streamfiles.StreamFileAppAction;
import com.lanteza.wms.webapp.AdminUIHelper;
import com.lanteza.wms.webapp.ControllerBase;
import com.lanteza.wms.webapp.ModelBase;
import com.lanteza.wms.webapp.application.ApplicationHelper;
import com.lanteza.wms.webapp.application.ApplicationModelBaseAdv;
import com.lanteza.wms.webapp.application.ApplicationModulesModel;
import com.lanteza.wms.webapp.streamfiles.StreamFileModel;

import java.io.StringWriter;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringEscapeUtils;
import org.restlet.resource.ResourceException;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * <p>
 * Rest services for application generation.
 * </p>
 *
 */
@Controller
public class ApplicationPublisherController extends ControllerBase {
	
	/**
     * <p>
     * This is short url as a service.  Used with teradek.
     * </ p>
     *
     **/
    @RequestMapping(method = RequestMethod.POST, value = "/applications/{appType}/{appSection}/teradek.json",
            params={ "streamName", "vhost", "appName", "publishUser", "hostServer", "hostPort"},
            produces={"application/json; charset=utf-8"})
    @ResponseBody
    public ShortUrlEncoderConfig getTeradekConfig(@RequestParam String vhost, @RequestParam String appName,@RequestParam String streamName, 
    		@RequestParam String publishUser, @RequestParam String hostServer, @RequestParam String hostPort, 
    		 ModelMap model)
    {
    	// Any failure while building the short-URL config falls to the catch below, so the caller
    	// always gets a JSON body.
    	try {
    		ShortUrlEncoderConfig config = ShortUrlEncoderConfig.getObjectFromREST(vhost, appName, streamName, publishUser,hostServer,hostPort, getClientSecurity());
    		return config;
    	} catch (Exception e)
    	{
    		// The 500 is carried inside the returned object. The HTTP response itself is not given
    		// an error status.
    		WMSLoggerFactory.getLogger(ApplicationPublisherController.class).warn("Error generating short url",e);
    		ShortUrlEncoderConfig c = new ShortUrlEncoderConfig();
    		c.setUrl("error");
    		c.setStatusCode(500);
    		return c;
    	}
    	
    }
	
    /**
     * Serves an intermediate page. Width, height, bitrate and framerate are not read here; they
     * reach the XML endpoint only through the query string copied below.
     */
    @RequestMapping(method = RequestMethod.GET, value = "/applications/{appType}/{appSection}/encoder/newtek.html",
            params={ "streamName", "vhost", "appName", "publishUser", "hostServer", "hostPort"},
            produces={"application/xml; charset=utf-8"})
	public String getNewTekRedirectPage(@RequestParam String vhost, @RequestParam String appName,@RequestParam String streamName, 
    		@RequestParam String publishUser, @RequestParam String hostServer, @RequestParam String hostPort,
    		@RequestParam(required=false, defaultValue="640") Integer width,@RequestParam(required=false, defaultValue="360") Integer height,
    		@RequestParam(required=false, defaultValue="896") Integer bitrate,@RequestParam(required=false, defaultValue="29.97") Double framerate,
    		HttpServletRequest request, HttpServletResponse response, ModelMap model)
    {
    	// The full request URL plus its query string keeps every parameter for the follow-up
    	// download link.
    	String location = request.getRequestURL().append("?").append(request.getQueryString()).toString();
    	// For example, .../encoder/newtek.html?streamName=s&... becomes
    	// .../encoder/Tricaster.xml?streamName=s&..., which is served by getTricasterXml.
    	model.put("location", location.replace("newtek.html", "Tricaster.xml"));
    	return "applications/common/publishers_newtek/NewTekStep2";
    }
    
    /**
    *
    * <p>Proxy to the encoder rest service to set 
    * the downloaded file name and mime type</p>
    *
    **/
   @RequestMapping(method = RequestMethod.GET, value = "/applications/{appType}/{appSection}/encoder/Tricaster.xml",
           params = {"streamName", "vhost", "appName", "publishUser", "hostServer", "hostPort"},
           produces = {"application/xml; charset=utf-8"})
   @ResponseBody
   public String getTricasterXml(@RequestParam String vhost, @RequestParam String appName, @RequestParam String streamName,
                                 @RequestParam String publishUser, @RequestParam String hostServer, @RequestParam String hostPort,
                                 @RequestParam(required = false, defaultValue = "640") Integer width, 
                                 @RequestParam(required = false, defaultValue = "360") Integer height,
                                 @RequestParam(required = false, defaultValue = "896") Integer bitrate, 
                                 @RequestParam(required = false, defaultValue = "29.97") Double framerate,
                                 HttpServletResponse response, ModelMap model)
   {
       // Passing "NewTek" as the encoder triggers the override branch in getEncoderConfigXml. As a
       // result, the request's video settings are applied and the download is named tricaster.xml.
       return getEncoderConfigXml(vhost, appName, "NewTek", streamName, publishUser, hostServer, hostPort, width, height, bitrate, framerate, response, model);
   }

   
    /**
     *
     * <p>Proxy to the encoder rest service to set 
     * the downloaded file name and mime type</p>
     *
     **/
    @RequestMapping(method = RequestMethod.GET, value = "/applications/{appType}/{appSection}/encoder/{encoder}.xml",
            params = {"streamName", "vhost", "appName", "publishUser", "hostServer", "hostPort"},
            produces = {"application/xml; charset=utf-8"})
    @ResponseBody
    public String getEncoderConfigXml(@RequestParam String vhost, @RequestParam String appName, @PathVariable("encoder") String encoder, @RequestParam String streamName,
    		@RequestParam String publishUser, @RequestParam String hostServer, @RequestParam String hostPort,
    		@RequestParam(required=false, defaultValue="640") Integer width,
    		 @RequestParam(required=false, defaultValue="360") Integer height, @RequestParam(required=false, defaultValue="896") Integer bitrate, 
    		 @RequestParam(required=false, defaultValue="29.97") Double framerate,
    		 HttpServletResponse response, ModelMap model)
    {
    	// A null config makes this method return an empty body with no download headers.
    	LiveEncoderConfig config = LiveEncoderConfig.getObjectFromREST(vhost, appName, streamName,
                publishUser, hostServer, hostPort, getClientSecurity());

        if (config != null) {
            // Strips every non-alphanumeric character and lowercases the rest. For example,
            // "Wire-Cast 6" becomes "wirecast6.xml".
            String outFilename = encoder.replaceAll("[^a-zA-Z0-9]", "").toLowerCase().concat(".xml");

            //overwrite options for tricaster if passed
            if (encoder != null && "newtek".equalsIgnoreCase(encoder)) {
            	// Replaces the whole video settings object with the request values. Without
            	// parameters these are the defaults: 640x360, bitrate 896, 29.97 fps.
            	LiveEncoderConfig.VideoSettings videoSet = new LiveEncoderConfig.VideoSettings();
            	videoSet.setBitrate(bitrate);
            	videoSet.setFrameRate(framerate);
            	videoSet.setHeight(height);
            	videoSet.setWidth(width);
            	config.getOutput().setVideoSettings(videoSet);
            	// Without this line the NewTek download would be named newtek.xml.
            	outFilename = "tricaster.xml";
            }

            // The attachment disposition makes the browser save the XML under outFilename instead
            // of displaying it.
            response.addHeader("Content-Disposition", "attachment; filename=\"" + outFilename + "\"");
            response.addHeader("Content-Type", "application/xml");

            // NoNameCoder stops XStream from escaping characters such as underscores in element
            // names, so the field names appear unchanged in the XML.
            XStream xst = new XStream(new DomDriver("UTF-8", new NoNameCoder()));

            // omit username and password if not set
            String user = config.getOutput().getRtmp().getUsername();
            // A blank or whitespace-only username drops both the username and the password
            // elements from the RTMP section.
            if (user == null || user.trim().isEmpty()) {
                xst.omitField(LiveEncoderConfig.RTMP.class, "username");
                xst.omitField(LiveEncoderConfig.RTMP.class, "password");
            }

            ConfigBase.fixXStream(xst);

            // Keeps the restURI field inherited from ConfigBase out of the downloaded XML.
            xst.omitField(ConfigBase.class, "restURI");

            StringWriter writer = new StringWriter();
            // XStream's toXML writes no XML declaration, so the UTF-8 header is written first.
            writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n");
            xst.toXML(config, writer);

            return writer.toString();
        }

        return "";
    }

	/**
	 * <p>Basic form Validation</p>
	 **/
	@RequestMapping(method = RequestMethod.POST, value = "/applications/{appType}/{appSection}/encoder/validateEncoder.htm")
	public String encoderFormValidation(
			@PathVariable("appSection") String section,
			@ModelAttribute("formData") PublishersModel formData,
			BindingResult result, ModelMap model) {

		// The view path is built from the submitted section after viewSection checks it. For
		// example, "publishers_jvc" gives "applications/common/publishers_jvc/index".
		String retVal = "applications/common/" + viewSection(formData.getSection()) + "/index";

		// Puts the submitted values back on the model so the page re-renders with what the user
		// entered.
		model.put("formData", formData);
		model.put("formDataAdv", new ApplicationModelBaseAdv());
		model.put("formDataMod", new ApplicationModulesModel());
		model.put("mode", "edit");

		model.put("vhost" , formData.getVhost());
		model.put("appName" , formData.getUiAppName());
		model.put("appType", formData.getAppType());
		model.put("publishUser", formData.getPublishUser());
		model.put("streamName", formData.getStreamName());
		model.put("hostPort", formData.getHostPort());
		model.put("hostServer" , formData.getHostServer());


		validator.validate(formData, result);

		// Adds a general form error only when none is already set on errorMessage. With or without
		// errors, the same view is returned, and the field errors travel in the BindingResult.
		if (result.hasErrors()) {
			if (!result.hasFieldErrors("errorMessage")) {
				result.rejectValue("errorMessage", "common.formError");
			}
			return retVal;
		}

		return retVal;

	}

	/**
	 * Keeps the section to a single path segment. Null, empty, ".", "..", or any value containing
	 * "/" or "\" throws IllegalArgumentException; for example, "../admin" is rejected.
	 */
	private static String viewSection(String section) {
		if (section == null || section.isEmpty() || ".".equals(section) || "..".equals(section)
				|| section.indexOf('/') >= 0 || section.indexOf('\\') >= 0) {
			throw new IllegalArgumentException("Invalid section");
		}
		return section;
	}

	/**
	 * <p>Validates the form, then creates the JVC stream file and connects it</p>
	 * 
	 * @param connectionType  true if encoder has ip address to connect to
	 **/
	@RequestMapping(method = RequestMethod.POST, value = "/applications/{appType}/{appSection}/encoder/JVC.htm", 
	params="connectionType")
	public String generateStreamFile(@RequestParam Boolean connectionType,
			@PathVariable("appSection") String section,
			@ModelAttribute("formData") PublishersModel formData,
			BindingResult result, ModelMap model) {

		// This edit view is returned unless an exception handler below replaces retVal.
		String retVal = ApplicationHelper.showAppEdit(formData.getVhost(), formData.getUiAppName(), 
				formData.getAppType(), formData.getSection(), model, null);
        model.put("formData", formData);
        // The request parameter overrides the bound field before validation, so validation and the
        // URI choice below both see the submitted connection type.
        formData.setEncoderHaveIP(connectionType);
        model.put("encoderHaveIP", connectionType);
        // Success and 404 texts come from the ValidationMessages bundle in
        // ModelBase.currentLocale.
        ResourceBundle messages = ResourceBundle.getBundle("ValidationMessages", ModelBase.currentLocale);

		// validate model
		validator.validate(formData, result);
		if (result.hasErrors()) {
			if (!result.hasFieldErrors("errorMessage")) {
				result.rejectValue("errorMessage", "common.formError");
			}
			return retVal;
		}

		String URI;
		if (formData.isEncoderHaveIP())
		{
			URI = "rtsp://prohd:"+formData.getEncoderPass()+"@"+formData.getCameraIpAddress()+"/stream";
		}
		else
		{
			URI = "udp://0.0.0.0:"+formData.getMpegTsUdpPort();
		}

		StreamFileModel streamFile = new StreamFileModel(formData.getVhost(), formData.getUiAppName(), 
				formData.getAppType(), formData.getPublishersStreamFileName());
		streamFile.getStreamFileConfig().setUri(URI);



		try {

			// An empty success message is replaced with a localized success text; a non-empty one
			// is shown as sent by the server.
			WMSResponse resp = (streamFile.saveNewData(result, model));
			if (resp != null && resp.isSuccess())
			{
				if (resp.getMessage().isEmpty()) {
					formData.addGenericMessage("The stream file \"" + formData.getPublishersStreamFileName() + "\" " +
							messages.getString("appconfig.publishers.encoders.jvc.streamGenerateSuccess"));					
				}
				else {
					formData.addGenericMessage(resp.message);
				}
			}
			else
			{
				formData.setErrorMessage(resp.message);
			}

		} 
		catch (Exception ex) {
			// The connect step below still runs after a failed save or an exception here.
			retVal = GetErrorMsg(ex, model);
		}

		// These keys feed ConfigBase.getUrl, which builds the REST URL of the stream-file action
		// for this vhost, application and stream file.
		HashMap<String,String> newMap = new HashMap<String,String>();
		newMap.put("action", "connect");
		newMap.put("vhostName", formData.getVhost());
		newMap.put("appName", formData.getUiAppName());
		newMap.put("appType", formData.getAppType());
		newMap.put("streamfileName", formData.getPublishersStreamFileName());
		String baseURI = "";
		
		baseURI = ConfigBase.getUrl(newMap, StreamFileAppAction.class);

		try {
			// Adds a fixed application instance "_definst_", media caster type "rtp" and the
			// URL-encoded application name. The media caster type is the same for both the RTSP
			// and UDP sources.
			baseURI += "?appInstance=" + URLEncoder.encode("_definst_", "UTF-8");
			baseURI +="&mediaCasterType=rtp";
			baseURI += "&connectAppName=" + URLEncoder.encode(formData.getUiAppName(), "UTF-8");
			
			
			WMSResponse wmsResp = new WMSResponse();
			wmsResp = ActionBase.execAction(baseURI, AdminUIHelper.getClientSecurity());
	       
	        // The raw connect response is also exposed to the view.
	        model.put("response", wmsResp);
	        
	        // On success streamCreateConnect is set. A null server message is replaced with the
	        // localized connect-success text.
	        if (wmsResp != null && wmsResp.isSuccess()) {
	        	formData.setStreamCreateConnect(true);
	        	if (wmsResp.getMessage()==null) {
		        	formData.addGenericMessage("The stream file \"" + formData.getPublishersStreamFileName() + "\" " +
		        			messages.getString("appconfig.publishers.encoders.jvc.streamConnectSuccess"));
	        	}
	        	else {
	        		formData.addGenericMessage(wmsResp.message);
	        	}
	        } else {
	            formData.setErrorMessage(wmsResp.message);
	        }

		} catch (ResourceException ex) {
			// A 404 becomes a localized "not found" message naming the HTML-escaped application,
			// and the edit view is kept. Any other status, or a missing status, goes to
			// GetErrorMsg, which supplies the view instead.
			if (ex.getStatus() != null && ex.getStatus().getCode() == 404) {
				formData.setErrorMessage(messages.getString("streamFiles.StreamFile.404") + 
						" " + messages.getString("streamFiles.StreamFile.404.for") +
						" " + StringEscapeUtils.escapeHtml(formData.getUiAppName()));
			} else {
				retVal = GetErrorMsg(ex, model);
			}
		} 
		catch (Exception ex) {
			retVal = GetErrorMsg(ex, model);
		}

		// This is the edit view unless an error handler replaced it.
		return retVal;

	}
}
