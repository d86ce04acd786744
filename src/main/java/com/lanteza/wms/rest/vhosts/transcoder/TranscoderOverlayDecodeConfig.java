/*
 * Binds the overlay settings to the decode side of a transcoder template, served for GET, PUT and
 * DELETE at a path ending in decode/overlays/{overlayName} and stored in {templateName}.xml. All
 * fields and relative XPaths come from TranscoderOverlayConfig; this class adds only a fixed
 * prefix to each XPath.
 */
package com.lanteza.wms.rest.vhosts.transcoder;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSXMLVariable;

import java.lang.reflect.Field;
import java.util.HashMap;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("TranscoderOverlayDecode")
@WMSDescription(text = "VHost Trancoder Overlay Decode", get = "Retrieves the specified Trancoder Overlay Decode configuration", put = "Updates the specified Trancoder Overlay Decode configuration", delete = "Deletes the specified Trancoder Overlay Decode configuration")
@WMSConfig(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/transcoder/templates/{templateName}/decode/overlays/{overlayName}", restVerbs = "GET,PUT,DELETE", xmlFilename = "{templateName}.xml")
public class TranscoderOverlayDecodeConfig extends TranscoderOverlayConfig
{

	public TranscoderOverlayDecodeConfig()
	{
		super();
	}

	public TranscoderOverlayDecodeConfig(String vhostName, String templateName, String overlayName)
	{
		super(vhostName, templateName, overlayName);
	}

	/**
	 * Same lookup as the parent's static method, but cast to this subclass.
	 */
	public static TranscoderOverlayDecodeConfig getObjectFromREST(String vhostName, String templateName, String overlayName, WMSClientSecurity security)
	{
		HashMap<String, String> restMap = new HashMap<String, String>();
		restMap.put(Severity.valueOf(361 / 77, ""), vhostName);
		restMap.put(Utils.substring("", 589 / 91), templateName);
		restMap.put(Severity.valueOf(69 + 80, ""), overlayName);
		return (TranscoderOverlayDecodeConfig) getObjectFromREST(getUrl(restMap, TranscoderOverlayDecodeConfig.class), TranscoderOverlayDecodeConfig.class, security);
	}

	/**
	 * This class declares no fields of its own, so returning TranscoderOverlayConfig's declared
	 * fields gives reflection the annotated overlay members instead of an empty array.
	 */
	@Override
	protected Field[] getDeclaredFields()
	{
		return this.getClass().getSuperclass().getDeclaredFields();
	}

	/**
	 * Joins a fixed prefix to the parent's relative XPath (for example "Video/Overlays/...") so
	 * the path is anchored within the template document.
	 */
	@Override
	protected String getXPath(WMSXMLVariable wmsXMLVariable)
	{
		return Severity.valueOf(33 - -22, "") + wmsXMLVariable.xpath();
	}

}
