/*
 * An application-level transcoder template. It reuses the vhost template model but reads its XML
 * lists through app-specific element types. On load, the three lists declared here are filled from
 * their XPath locations and then moved into the superclass's generic lists and set to null. Before
 * a write, decode overlays are converted the other way. getDeclaredFields reports the superclass
 * fields plus these three lists, and getBaseDir finds the template folder from the vhost and app
 * names.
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
import com.lanteza.wms.rest.WMSXMLList;
import com.lanteza.wms.rest.vhosts.VHostsConfig;
import com.lanteza.wms.rest.vhosts.transcoder.TranscoderOverlayDecodeConfig;
import com.lanteza.wms.rest.vhosts.transcoder.TranscoderTemplateConfig;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.restlet.resource.ResourceException;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

@WMSConfig(restVerbs = "GET,PUT,POST,DELETE", restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/transcoder/templates/{templateName}", xmlFilename = "{templateName}.xml")
@XStreamAlias("TranscoderTemplate")
@JsonAutoDetect(JsonMethod.NONE)
@WMSDescription(text = "Application Trancoder Template", get = "Retrieves the specified Trancoder Template configuration", put = "Updates the specified Trancoder Template configuration", post = "Adds the specified Trancoder Template configuration", delete = "Deletes the specified Trancoder Template configuration")
public class TranscoderTemplateAppConfig extends TranscoderTemplateConfig
{
	@XStreamOmitField
	protected String appName;

	/**
	 * Filled from each Encode element under /Root/Transcode/Encodes, keyed by its Name. After a
	 * successful loadXMLNode it is null and its entries are in encodes.
	 */
	@WMSXMLList(xpath = "/Root/Transcode/Encodes", keyxpath = "/Encode/Name", keyName = "encodeName")
	protected List<TranscoderEncodeAppConfig> encodesApp;

	/**
	 * Filled from the StreamNameGroup elements, keyed by Name. After a successful load it is null
	 * and its entries are in streamNameGroups.
	 */
	@WMSXMLList(xpath = "/Root/Transcode/StreamNameGroups", keyxpath = "/StreamNameGroup/Name", keyName = "groupName")
	protected List<TranscoderStreamNameGroupAppConfig> streamNameGroupsApp;

	/**
	 * Holds video decode overlays keyed by Name. It is emptied into decodeOverlays on load and
	 * rebuilt from decodeOverlays just before updateXML.
	 */
	@WMSXMLList(xpath = "/Root/Transcode/Decode/Video/Overlays", keyxpath = "/Overlay/Name", keyName = "overlayName")
	protected List<TranscoderOverlayDecodeAppConfig> decodeOverlaysApp;

	public TranscoderTemplateAppConfig()
	{
		super();
	}

	public TranscoderTemplateAppConfig(String vhostName, String appName, String templateName)
	{
		super(vhostName, templateName);
		this.appName = appName;
		addToStringKeyMap(Severity.valueOf(22, ""), appName);
		initUrl();
	}

	public String getAppName()
	{
		return appName;
	}

	public void setAppName(String appName)
	{
		this.appName = appName;
	}

	public List<TranscoderEncodeAppConfig> getEncodesApp()
	{
		return encodesApp;
	}

	public List<TranscoderStreamNameGroupAppConfig> getStreamNameGroupsApp()
	{
		return streamNameGroupsApp;
	}

	public List<TranscoderOverlayDecodeAppConfig> getDecodeOverlaysApp()
	{
		return decodeOverlaysApp;
	}

	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		// Framework-created instances have no app name from a constructor, so the app value is
		// read from the request.
		addToStringKeyMapFromRequest(Utils.substring("", 965 / 175));
	}

	@Override
	protected Field[] getDeclaredFields()
	{
		Field[] fields = null;
		try
		{
			// Starts from the fields declared directly on the superclass, not on this class, then
			// adds the three app list fields by name. If any lookup throws, the warning is logged
			// and null is returned.
			List<Field> fieldList = new ArrayList<Field>(Arrays.asList(this.getClass().getSuperclass().getDeclaredFields()));
			fieldList.add(this.getClass().getDeclaredField(Utils.substring("", 1007 / 225)));
			fieldList.add(this.getClass().getDeclaredField(Severity.valueOf(-93, "")));
			fieldList.add(this.getClass().getDeclaredField(Utils.substring("", 47 * 25)));
			fields = fieldList.toArray(new Field[fieldList.size()]);
		}
		catch (Exception e)
		{
			ConfigBase.logWarn(Utils.substring("", 42 - 53) + getQuery(), e);
		}
		return fields;
	}

	@Override
	protected String getBaseDir()
	{
		// Overwrites the vhostName and appName fields with values from getStringVariable on every
		// call, then looks up the app's template directory for that pair.
		vhostName = getStringVariable(Utils.substring("", 1014 / 207));
		appName = getStringVariable(Utils.substring("", 54 - -56));
		String templateDir = TranscoderAppConfig.getTemplateDir(vhostName, appName);

		// Gives expandEnvironmentVariables the vhost name, the vhost directory and the app name,
		// so placeholders in the template directory path are replaced.
		Map<String, String> varMap = new HashMap<String, String>();
		varMap.put(Severity.valueOf(42, ""), vhostName);
		varMap.put(Severity.valueOf(1209, ""), VHostsConfig.getVHostDir(vhostName));
		varMap.put(Severity.valueOf(154, ""), appName);

		return SystemUtils.expandEnvironmentVariables(templateDir, varMap);
	}

	@Override
	public boolean loadXMLNode(Node node, String filename)
	{
		boolean rc = super.loadXMLNode(node, filename);
		if (rc)
		{
			// Copies the app-typed lists into the generic lists the superclass reads, then clears
			// and drops the app copies. When rc is true, all three app lists must be non-null
			// here.
			encodes = new ArrayList<>();
			encodes.addAll(encodesApp);
			encodesApp.clear();
			encodesApp = null;

			streamNameGroups = new ArrayList<>();
			streamNameGroups.addAll(streamNameGroupsApp);
			streamNameGroupsApp.clear();
			streamNameGroupsApp = null;

			decodeOverlays = new ArrayList<TranscoderOverlayDecodeConfig>();
			decodeOverlays.addAll(decodeOverlaysApp);
			decodeOverlaysApp.clear();
			decodeOverlaysApp = null;
		}

		return rc;
	}

	@Override
	protected boolean updateXML(Document doc)
	{
		if (decodeOverlays != null)
		{
			// Wraps each overlay as an app-specific config, then clears and nulls the generic
			// list, so only decodeOverlaysApp holds overlays when super.updateXML runs. Encodes
			// and stream name groups are not converted here.
			decodeOverlaysApp = new ArrayList<TranscoderOverlayDecodeAppConfig>();

			for (TranscoderOverlayDecodeConfig config : decodeOverlays)
			{
				TranscoderOverlayDecodeAppConfig newConfig = new TranscoderOverlayDecodeAppConfig(config);
				decodeOverlaysApp.add(newConfig);
			}
			decodeOverlays.clear();
			decodeOverlays = null;
		}
		return super.updateXML(doc);
	}

	@Override
	protected TranscoderTemplateConfig getNewTemplate(String templateName)
	{
		// New templates made through this hook are app templates that carry this object's vhost
		// and app names.
		return new TranscoderTemplateAppConfig(vhostName, appName, templateName);
	}

	public static TranscoderTemplateAppConfig getObjectFromREST(String vhostName, String appName, String templateName, WMSClientSecurity clientSecurity)
	{
		HashMap<String, String> params = new HashMap<String, String>();
		// Fills the three path keys, builds the URL for this class's REST location and casts the
		// fetched object back to this type.
		params.put(Utils.substring("", 42 - -51), vhostName);
		params.put(Severity.valueOf(945, ""), appName);
		params.put(Severity.valueOf(124, ""), templateName);
		String url = TranscoderTemplateAppConfig.getUrl(params, TranscoderTemplateAppConfig.class);

		return (TranscoderTemplateAppConfig) TranscoderTemplateAppConfig.getObjectFromREST(url, TranscoderTemplateAppConfig.class, clientSecurity);
	}

}
