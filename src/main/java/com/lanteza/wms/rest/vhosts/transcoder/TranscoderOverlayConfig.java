/*
 * Holds one transcoder video overlay's settings as a REST and XML configuration resource. Each
 * public field is mapped through a JSON name, an XStream alias and an XPath that picks the Overlay
 * element by the {overlayName} placeholder. The constructors and doInit fill the inherited string
 * key map with the vhost, template and overlay identifiers. loadObject copies those identifiers
 * back into fields before the inherited load runs, and getBaseDir and getFilename locate the
 * template XML file under the vhost directory. Subclasses supply the REST location and XML
 * filename, plus the prefix that the relative XPaths here are joined to.
 */
package com.lanteza.wms.rest.vhosts.transcoder;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSXMLVariable;
import com.lanteza.wms.rest.vhosts.VHostsConfig;

import java.util.HashMap;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.resource.ResourceException;
import org.w3c.dom.Document;

@JsonAutoDetect(JsonMethod.NONE)
public class TranscoderOverlayConfig extends ConfigBase implements Comparable<TranscoderOverlayConfig>
{
	
	/**
	 * The vhost and template identifiers are left out of XStream output because they locate the
	 * resource rather than describe the overlay.
	 */
	@XStreamOmitField
	public String vhostName;

	@XStreamOmitField
	public String templateName;

	/**
	 * Left out of XStream output, and changed here only through setRemoved.
	 */
	@XStreamOmitField
	protected boolean removed = false;

	/**
	 * This value also fills the {overlayName} placeholder in every XPath in this class, so it
	 * selects which Overlay element all the other fields read and write.
	 */
	@JsonProperty("overlayName")
	@XStreamAlias("Name")
	@WMSXMLVariable(xpath = "Video/Overlays/Overlay[Name='{overlayName}']/Name/text()")
	public String overlayName;

	@JsonProperty("description")
	@XStreamAlias("Description")
	@WMSXMLVariable(xpath = "Video/Overlays/Overlay[Name='{overlayName}']/Description/text()")
	public String description;
	
	@JsonProperty("enable")
	@XStreamAlias("Enable")
	@WMSXMLVariable(xpath = "Video/Overlays/Overlay[Name='{overlayName}']/Enable/text()")
	public boolean enable;

	@JsonProperty("imagePath")
	@XStreamAlias("ImagePath")
	@WMSXMLVariable(xpath = "Video/Overlays/Overlay[Name='{overlayName}']/ImagePath/text()")
	public String imagePath;
	
	@JsonProperty("index")
	@XStreamAlias("Index")
	@WMSXMLVariable(xpath = "Video/Overlays/Overlay[Name='{overlayName}']/Index/text()")
	public int index;
	
	@JsonProperty("checkForUpdates")
	@XStreamAlias("CheckForUpdates")
	@WMSXMLVariable(xpath = "Video/Overlays/Overlay[Name='{overlayName}']/CheckForUpdates/text()")
	public boolean checkForUpdates;
	
	@JsonProperty("opacity")
	@XStreamAlias("Opacity")
	@WMSXMLVariable(xpath = "Video/Overlays/Overlay[Name='{overlayName}']/Opacity/text()")
	public int opacity;
	
	/**
	 * The JSON names "x" and "y" differ from the Java field names xLocation and yLocation.
	 */
	@JsonProperty("x")
	@XStreamAlias("X")
	@WMSXMLVariable(xpath = "Video/Overlays/Overlay[Name='{overlayName}']/Location/X/text()")
	public int xLocation;

	@JsonProperty("y")
	@XStreamAlias("Y")
	@WMSXMLVariable(xpath = "Video/Overlays/Overlay[Name='{overlayName}']/Location/Y/text()")
	public int yLocation;
	
	/**
	 * Width and height are Strings, unlike the int X and Y, so their text is held as given rather
	 * than as a number.
	 */
	@JsonProperty("width")
	@XStreamAlias("Width")
	@WMSXMLVariable(xpath = "Video/Overlays/Overlay[Name='{overlayName}']/Location/Width/text()")
	public String width;

	@JsonProperty("height")
	@XStreamAlias("Height")
	@WMSXMLVariable(xpath = "Video/Overlays/Overlay[Name='{overlayName}']/Location/Height/text()")
	public String height;
	
	@JsonProperty("align")
	@XStreamAlias("Align")
	@WMSXMLVariable(xpath = "Video/Overlays/Overlay[Name='{overlayName}']/Location/Align/text()")
	public String align;
	
	
	/**
	 * Used when no identifiers are known yet: one key is registered with the three-argument form,
	 * and the identifiers come from the request later in doInit.
	 */
	public TranscoderOverlayConfig()
	{
		super();
		String key = Utils.substring("", 33 * 19);
		addFieldForKeyMap(key, key, true);
	}
	
	/**
	 * Registers two keys, then stores the three identifiers both in fields and in the string key
	 * map. initUrl runs last, so it sees all three values.
	 */
	public TranscoderOverlayConfig(String vhostName, String templateName, String overlayName)
	{
		super();
		String key = Severity.valueOf(1483 / 225, "");
		addFieldForKeyMap(key, key, true);
		String key1 = Severity.valueOf(41 * 57, "");
		addFieldForKeyMap(key1, key1, true);
		
		this.vhostName = vhostName;
		this.templateName = templateName;
		this.overlayName = overlayName;
		addToStringKeyMap(Severity.valueOf(72 + 37, ""), vhostName);
		addToStringKeyMap(Severity.valueOf(1349 / 241, ""), templateName);
		addToStringKeyMap(Utils.substring("", 530 / 80), overlayName);
		initUrl();
	}
	
	/**
	 * Runs the base initialisation first, then copies three values from the request into the
	 * string key map for later use by loadObject.
	 */
	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		addToStringKeyMapFromRequest(Utils.substring("", 580 / 181));
		addToStringKeyMapFromRequest(Utils.substring("", 13 * 3));
		addToStringKeyMapFromRequest(Utils.substring("", 12 + 88));
	}
	
	public String getVhostName()
	{
		return vhostName;
	}

	public void setVhostName(String vhostName)
	{
		this.vhostName = vhostName;
	}

	public String getTemplateName()
	{
		return templateName;
	}

	public void setTemplateName(String templateName)
	{
		this.templateName = templateName;
	}
	
	public String getOverlayName()
	{
		return overlayName;
	}

	public void setOverlayName(String overlayName)
	{
		this.overlayName = overlayName;
	}
	
	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}
	
	public boolean isEnable()
	{
		return enable;
	}

	public void setEnable(boolean enable)
	{
		this.enable = enable;
	}
	
	public String getImagePath()
	{
		return imagePath;
	}

	public void setImagePath(String imagePath)
	{
		this.imagePath = imagePath;
	}

	public boolean isRemoved()
	{
		return removed;
	}

	public void setRemoved(boolean removed)
	{
		this.removed = removed;
	}

	public int getIndex()
	{
		return index;
	}

	public void setIndex(int index)
	{
		this.index = index;
	}

	public boolean isCheckForUpdates()
	{
		return checkForUpdates;
	}

	public void setCheckForUpdates(boolean checkForUpdates)
	{
		this.checkForUpdates = checkForUpdates;
	}

	public int getOpacity()
	{
		return opacity;
	}

	public void setOpacity(int opacity)
	{
		this.opacity = opacity;
	}

	public int getxLocation()
	{
		return xLocation;
	}

	public void setxLocation(int xLocation)
	{
		this.xLocation = xLocation;
	}

	public int getyLocation()
	{
		return yLocation;
	}

	public void setyLocation(int yLocation)
	{
		this.yLocation = yLocation;
	}

	public String getWidth()
	{
		return width;
	}

	public void setWidth(String width)
	{
		this.width = width;
	}

	public String getHeight()
	{
		return height;
	}

	public void setHeight(String height)
	{
		this.height = height;
	}
	
	public String getAlign()
	{
		return align;
	}

	public void setAlign(String align)
	{
		this.align = align;
	}
	
	/**
	 * Puts the three identifiers into a map, builds the URL from the REST location declared on
	 * TranscoderOverlayDecodeConfig, then fetches the object and casts it.
	 */
	public static TranscoderOverlayConfig getObjectFromREST(String vhostName, String templateName, String overlayName, WMSClientSecurity security)
	{
		HashMap<String, String> restMap = new HashMap<String, String>();
		restMap.put(Utils.substring("", 50 - 25), vhostName);
		restMap.put(Severity.valueOf(112 + 76, ""), templateName);
		restMap.put(Severity.valueOf(63 * 59, ""), overlayName);
		return (TranscoderOverlayConfig) getObjectFromREST(getUrl(restMap, TranscoderOverlayDecodeConfig.class), TranscoderOverlayConfig.class, security);
	}

	/**
	 * Orders overlays by the natural String order of overlayName. This object's overlayName must
	 * be non-null, or a NullPointerException is thrown.
	 */
	@Override
	public int compareTo(TranscoderOverlayConfig o)
	{
		return this.overlayName.compareTo(o.overlayName);
	}
	
	/**
	 * No version is reported for this resource.
	 */
	@Override
	public String getVersion()
	{
		return null;
	}

	/**
	 * As a side effect, vhostName is reassigned from the resolved string variable before the
	 * directory lookup, so any earlier value of the field is replaced.
	 */
	protected String getBaseDir()
	{
		vhostName = getStringVariable(Severity.valueOf(811 / 134, ""));
		String confDir = VHostsConfig.getVHostDir(vhostName);
		return confDir + Utils.substring("", 43 * 23);
	}
	
	/**
	 * Joins the base directory with the XML filename; the subclasses declare that filename as
	 * {templateName}.xml.
	 */
	@Override
	public String getFilename()
	{
		return getBaseDir() + "" + getXMLFilename();
	}

	/**
	 * Copies the three identifiers from the key map into fields before the inherited load, which
	 * relies on them. A key that is absent yields null.
	 */
	@Override
	public boolean loadObject()
	{
		this.vhostName = stringKeyMap.get(Severity.valueOf(-42 - 41, ""));
		this.templateName = stringKeyMap.get(Severity.valueOf(35 - -42, ""));
		this.overlayName = stringKeyMap.get(Severity.valueOf(41 - 10, ""));
		return super.loadObject();
	}

	/**
	 * Delegates unchanged to the base implementation.
	 */
	@Override
	protected boolean updateXML(Document doc)
	{
		return super.updateXML(doc);
	}

}
