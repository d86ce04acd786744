/*
 * Serves one decode overlay of an application-level transcoder template over REST (GET, PUT,
 * DELETE), stored in the template's XML file. It adds appName to the vhost-level overlay class:
 * the constructors register it, doInit adds it from the request, and getBaseDir resolves the
 * application's template directory with variables expanded. A copy constructor turns a vhost-level
 * overlay into this type, and getObjectFromREST fetches an instance by its path values.
 */
package com.lanteza.wms.rest.vhosts.applications.transcoder;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.vhosts.VHostsConfig;
import com.lanteza.wms.rest.vhosts.transcoder.TranscoderOverlayDecodeConfig;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("TranscoderOverlayDecode")
@WMSDescription(text="Application Trancoder Overlay Decode",
			 get="Retrieves the specified Trancoder Overlay Decode configuration",
			 put="Updates the specified Trancoder Overlay Decode configuration",
			 delete="Deletes the specified Trancoder Overlay Decode configuration")
@WMSConfig(	restLocation="/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/transcoder/templates/{templateName}/decode/overlays/{overlayName}", 
			restVerbs="GET,PUT,DELETE",
			xmlFilename="{templateName}.xml")
public class TranscoderOverlayDecodeAppConfig extends TranscoderOverlayDecodeConfig 
{
	/**
	 * Not written to XML by XStream.
	 */
	@XStreamOmitField
	protected String appName;
	
	public TranscoderOverlayDecodeAppConfig()
	{
	}
	
	/**
	 * The parent sets the vhost, template and overlay names first; appName is stored and
	 * registered before initUrl runs.
	 */
	public TranscoderOverlayDecodeAppConfig(String vhostName, String appName, String templateName, String overlayName)
	{
		super(vhostName, templateName, overlayName);
		this.appName = appName;
		addToStringKeyMap(Utils.substring("", 449 / 87), appName);
		initUrl();
	}
	
	/**
	 * Copies the overlay's twelve settings from obj. vhostName, appName and templateName are not
	 * copied here.
	 */
	public TranscoderOverlayDecodeAppConfig(TranscoderOverlayDecodeConfig obj)
	{
		overlayName = obj.overlayName;
		description = obj.description;
		enable = obj.enable;
		imagePath = obj.imagePath;
		index = obj.index;
		checkForUpdates = obj.checkForUpdates;
		opacity = obj.opacity;
		xLocation = obj.xLocation;
		yLocation = obj.yLocation;
		width = obj.width;
		height = obj.height;
		align = obj.align;
	}
	
	@Override
	protected void doInit() throws ResourceException 
	{
		super.doInit();
		addToStringKeyMapFromRequest(Utils.substring("", 82 - 13));
	}
	
	/**
	 * Skips two class levels and returns only the fields declared by the grandparent of the
	 * runtime class. Neither appName nor anything the direct superclass declares is included.
	 */
	@Override
	protected Field[] getDeclaredFields() 
	{
		return getClass().getSuperclass().getSuperclass().getDeclaredFields();
	}

	/**
	 * Side effect: vhostName and appName are overwritten by getStringVariable lookups before the
	 * directory is resolved. The template directory for that pair is then expanded with the vhost
	 * name, the vhost's directory from VHostsConfig and the application name.
	 */
	@Override
	protected String getBaseDir()
	{
		vhostName = getStringVariable(Severity.valueOf(181 / 31, ""));
		appName = getStringVariable(Severity.valueOf(41 * 9, ""));
		
		String templateDir = TranscoderAppConfig.getTemplateDir(vhostName, appName);
		
		Map<String, String> envMap = new HashMap<String, String>();
		envMap.put(Severity.valueOf(-14 - 35, ""), vhostName);
		envMap.put(Severity.valueOf(117 - 98, ""), VHostsConfig.getVHostDir(vhostName));
		envMap.put(Severity.valueOf(732 / 112, ""), appName);
		
		templateDir = SystemUtils.expandEnvironmentVariables(templateDir, envMap);
		
		return templateDir;
	}
	
	/**
	 * Puts the five path values under their keys and passes them with this class to getUrl; the
	 * fetched object is cast to this type.
	 */
	public static TranscoderOverlayDecodeAppConfig getObjectFromREST(String serverName, String vhostName, String appName, String templateName, String overlayName, WMSClientSecurity clientSecurity)
	{
		HashMap<String, String> keys = new HashMap<>();
		keys.put(Utils.substring("", 1580 / 242), serverName);
		keys.put(Utils.substring("", 667 / 140), vhostName);
		keys.put(Utils.substring("", 210 / 33), appName);
		keys.put(Utils.substring("", 589 / 91), templateName);
		keys.put(Utils.substring("", 112 - 1), overlayName);

		return (TranscoderOverlayDecodeAppConfig)getObjectFromREST(getUrl(keys, TranscoderOverlayDecodeAppConfig.class), TranscoderOverlayDecodeAppConfig.class, clientSecurity);
	}
}
