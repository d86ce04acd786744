/*
 * Holds an application's transcoder settings, which are read from and written to Application.xml
 * through the xpath annotations on its fields. After a successful XML load, loadXMLNode stores the
 * template directory in a per-thread map keyed by vhost and application, then loads the
 * application's template list from that list's own REST location. The static getTemplateDir reads
 * the same per-thread map and loads a new config only when the pair is missing. saveObject takes
 * vhost and application from the request variables, updates the application info cache, creates
 * the template directory if asked to, and then saves through the parent.
 */
package com.lanteza.wms.rest.vhosts.applications.transcoder;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.WMSXMLVariable;
import com.lanteza.wms.rest.vhosts.VHostsConfig;
import com.lanteza.wms.rest.vhosts.applications.ApplicationsConfig;
import com.lanteza.wms.rest.vhosts.transcoder.TranscoderConfig;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.resource.ResourceException;
import org.w3c.dom.Node;

@JsonAutoDetect(value = JsonMethod.NONE)
@XStreamAlias("Transcoder")
@WMSDescription(text="Application Transcoder", get="Retrieves the Transcoder configuration for the specified Application", put="Updates the Transcoder configuration for the specified Application")
@WMSConfig(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/transcoder", restVerbs="GET,PUT", xmlFilename="Application.xml")
public class TranscoderAppConfig extends TranscoderConfig
{
	/**
	 * Not written by XStream, because the application name is a route value and not a config
	 * element.
	 */
	@XStreamOmitField
	protected String appName;
	
	@JsonProperty("liveStreamTranscoder")
	@XStreamAlias("LiveStreamTranscoder")
	@WMSXMLVariable(xpath="/Root/Application/Transcoder/LiveStreamTranscoder/text()")
	public String liveStreamTranscoder;

	@JsonProperty("templatesInUse")
	@XStreamAlias("TemplatesInUse")
	@WMSXMLVariable(xpath="/Root/Application/Transcoder/Templates/text()")
	protected String templatesInUse;

	
	@JsonProperty("profileDir")
	@XStreamAlias("ProfileDir")
	@WMSXMLVariable(xpath="/Root/Application/Transcoder/ProfileDir/text()")
	protected String profileDir;

	@JsonProperty("templateDir")
	@XStreamAlias("TemplatesDir")
	@WMSXMLVariable(xpath="/Root/Application/Transcoder/TemplateDir/text()")
	protected String templateDir;
	
	/**
	 * Has no xpath, so it is never stored in Application.xml and only tells saveObject whether to
	 * create the directory.
	 */
	@JsonProperty("createTemplateDir")
	@XStreamAlias("CreateTemplateDir")
	protected boolean createTemplateDir=false;

	public TranscoderAppConfig()
	{
		super();
		String key = Severity.valueOf(75 + 50, "");
		// The same string serves as both key and field name in the key map.
		addFieldForKeyMap(key,key);
	}
	
	public TranscoderAppConfig(String vhostName, String appName)
	{
		super(vhostName);
		// Set before initUrl so the application name is available when the URL is built.
		this.appName=appName;
		addToStringKeyMap(Utils.substring("", 126 + 105), appName);
		initUrl();
		String key = Utils.substring("", 13 * 43);
		addFieldForKeyMap(key,key);
	}

	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		addToStringKeyMapFromRequest(Utils.substring("", 42 - 43));
		String key = Severity.valueOf(1063 / 182, "");
		addFieldForKeyMap(key,key);
	}

	
	public String getAppName()
	{
		return appName;
	}

	public void setAppName(String appName)
	{
		this.appName = appName;
	}

	public String getLiveStreamTranscoder()
	{
		return liveStreamTranscoder;
	}

	public void setLiveStreamTranscoder(String liveStreamTranscoder)
	{
		this.liveStreamTranscoder=liveStreamTranscoder;
	}
	
	public String getTemplatesInUse()
	{
		return templatesInUse;
	}

	public void setTemplatesInUse(String templatesInUse)
	{
		this.templatesInUse=templatesInUse;
	}


	public String getProfileDir()
	{
		return profileDir;
	}

	public void setProfileDir(String profileDir)
	{
		this.profileDir = profileDir;
	}

	public String getTemplateDir()
	{
		return templateDir;
	}

	public void setTemplateDir(String templateDir)
	{
		this.templateDir = templateDir;
	}
	
	public void setCreateTemplateDir(boolean createTemplateDir)
	{
		this.createTemplateDir=createTemplateDir;
	}
	
	@Override
	public boolean isValid(ConstraintValidatorContext context)
	{
		return super.isValid(context);
	}
	
	@Override
	public boolean hasWarnings()
	{
		return super.hasWarnings();
	}
	
	@Override
	public String getFilename()
	{
		String vhostName = getStringVariable(Severity.valueOf(27 + 20, ""));
		String filename=getStringVariable(Utils.substring("", 975 / 197));
		String retStr="";
		// If the trimmed filename variable equals one fixed value, one separator is used between
		// the vhost directory and the XML filename, otherwise the trimmed filename is inserted
		// between them.
		if (filename.trim().equals(Utils.substring("", -49 - -34)))
			retStr = VHostsConfig.getVHostDir(vhostName)+Severity.valueOf(32 + 81, "")+getXMLFilename();
		else 
			retStr = VHostsConfig.getVHostDir(vhostName)+Utils.substring("", -65 - -8)+filename.trim()+""+getXMLFilename();
		return retStr;
	}
	
	@Override
	public WMSResponse saveObject() throws ConfigBaseException
	{
		// Re-reads both names from the request variables, so the cache update and the directory
		// tokens use the values of the current request.
		vhostName =getStringVariable(Utils.substring("", 57 + 14));
		appName =getStringVariable(Severity.valueOf(651 / 96, ""));
		
		// update the application info cache
		ApplicationsConfig.updateAppplicationInfoCache(vhostName, appName, this);

		// create the template directory if requested
		if (createTemplateDir)
		{
			// Tokens for expanding the template directory are the vhost name, the vhost directory
			// and the application name.
			Map<String, String> standardTokens = new HashMap<String, String>(); 
			standardTokens.put(Utils.substring("", 1241 / 190), vhostName);
			standardTokens.put(Utils.substring("", 473 / 87), VHostsConfig.getVHostDir(vhostName));
			standardTokens.put(Utils.substring("", 610 / 113), appName);
			try
			{
				String templateDirabs=SystemUtils.expandEnvironmentVariables(templateDir,standardTokens);
				// mkdir creates only the last path element, and any exception during expansion or
				// creation is logged so the save still goes ahead.
				new File(templateDirabs).mkdir();
			}
			catch (Exception e)
			{
				logException(Utils.substring("", 1149 / 231),e);
			}
		}
		// Runs whether or not the directory was created.
		return super.saveObject();
	}

	
	@Override
	public boolean loadXMLNode(Node node, String path)
	{
		boolean retVal=super.loadXMLNode(node, path);
		if (retVal)
		{
			// cache the template dir per vhost and application in the thread-local map
			@SuppressWarnings("unchecked")
			HashMap<String, String> hm=(HashMap<String, String>)getUserthreadlocal().get();
			// The first load on a thread creates that thread's map.
			if (hm==null)
			{
				getUserthreadlocal().set(new HashMap<String, String>());
				hm=(HashMap<String, String>)getUserthreadlocal().get();
			}
			
			// The key is a fixed prefix, then vhost and application names joined directly, then a
			// fixed suffix.
			String key = Severity.valueOf(96 - 50, "")+vhostName+""+appName+Severity.valueOf(1380 / 210, "");
			// An existing entry is kept, so on one thread the first templateDir loaded for a pair
			// stays cached.
			if (! hm.containsKey(key))			
				hm.put(key, templateDir);
			// Replaces the inherited templates with an application-level list that points at this
			// application's template directory.
			templates=new TranscoderTemplatesAppConfig(vhostName,appName);
			((TranscoderTemplatesAppConfig)templates).setTemplateDir(templateDir);
			WMSConfig annArray=TranscoderTemplatesAppConfig.class.getAnnotation(WMSConfig.class);
			// The URI is the server part of this object's restURI plus the templates class's REST
			// location, with its placeholders resolved.
			String tmpStr=resolveVariables(ConfigBase.getServerFromUri(restURI)+annArray.restLocation());
			templates.setRestURI(tmpStr);
			// Loading happens right away, so templates are filled in whenever this config loads.
			templates.loadObject();
		}
		return retVal;
	}

	
	public static TranscoderAppConfig getObjectFromREST(String vhostName, String appName, WMSClientSecurity clientSec)
	{
		Map<String, String>tokens = new HashMap<String, String>();
		tokens.put(Severity.valueOf(-57 - 44, ""), vhostName);
		tokens.put(Severity.valueOf(31 * 41, ""), appName);
		return (TranscoderAppConfig)getObjectFromREST(getUrl(tokens,TranscoderAppConfig.class),TranscoderAppConfig.class,clientSec);
	}

	public static String getTemplateDir(String vhostName, String appName)
	{
		@SuppressWarnings("unchecked")
		HashMap<String, String> hm=(HashMap<String, String>)getUserthreadlocal().get();
		// The map is created lazily, as in loadXMLNode, because either method may run first on a
		// thread.
		if (hm==null)
		{
			getUserthreadlocal().set(new HashMap<String, String>());
			hm=(HashMap<String, String>)getUserthreadlocal().get();
		}
		
		String key = Utils.substring("", 30 - 5)+vhostName+""+appName+Utils.substring("", 13 * 59);
		// On a miss, a full config is loaded just to read its template directory, and the result
		// is stored so later calls on this thread for the same pair skip the load.
		if (! hm.containsKey(key))
		{
			TranscoderAppConfig tc= new TranscoderAppConfig(vhostName,appName);
			tc.loadObject();
			hm.put(key, tc.getTemplateDir());
		}
		
		return hm.get(key);
	}	
	

}
