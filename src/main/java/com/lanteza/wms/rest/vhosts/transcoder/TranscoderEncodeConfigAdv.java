/*
 * Exposes the advanced settings of one encode entry inside a transcoder template XML file as a
 * GET/PUT REST resource. Fields carry XPath locations that point into the Encode element picked by
 * its name: a skip frame count and two encoder parameters stored as Parameter entries. The
 * constructors and doInit record the vhost, template and encode names in the base class's key
 * maps, and the URL is built from them. exists checks first that the template file is on disk,
 * then that the loaded template holds an encode with this name. updateXML lets the base class
 * write the document, then makes two attempts to append a missing child element next to a
 * setting's node.
 */
package com.lanteza.wms.rest.vhosts.transcoder;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBaseAdv;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSXMLAdvSetting;
import com.lanteza.wms.rest.WMSXMLVariable;
import com.lanteza.wms.rest.vhosts.VHostsConfig;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;

import javax.validation.ConstraintValidatorContext;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.resource.ResourceException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@XStreamAlias("TranscoderEncodeAdv")
@JsonAutoDetect(JsonMethod.NONE)
@WMSDescription(text = "VHost Advanced Transcoder Encode", get = "Retrieves the Advanced Transcoder Encode configuration", put = "Updates the Advanced Transcoder Encode configuration")
@WMSConfig(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/transcoder/templates/{templateName}/encodes/{encodeName}/adv", restVerbs = "GET,PUT", xmlFilename = "{templateName}.xml")
public class TranscoderEncodeConfigAdv extends ConfigBaseAdv {

	/**
	 * Excluded from XStream output; set by the three-name constructor, and getBaseDir overwrites
	 * it from the request variables.
	 */
	@XStreamOmitField
	protected String vhostName;
	@XStreamOmitField
	public String templateName;
	@JsonProperty("name")
	@XStreamAlias("Name")
	public String encodeName;

	/**
	 * Defaults to 0 and may be removed from the XML; the XPath selects the Encode whose Name
	 * equals the encode name.
	 */
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "Video", name = "skipFrameCount", hasDefault = true, defaultInt = 0)
	@WMSXMLVariable(xpath = "/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Video/SkipFrameCount/text()", canRemove = true)
	public int skipFrameCount;
	
	/**
	 * Read from the Value of the Parameter named for this setting; held as a long even though the
	 * annotation declares its default as an int.
	 */
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "Video", name = "nvenc_preset", hasDefault = true, defaultInt = 0)
	@WMSXMLVariable(xpath = "/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Video/Parameters/Parameter[Name='nvenc.preset']/Value/text()", canRemove = true)
	public long nvenc_preset;
	
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "Video", name = "nvenc_rateControl", hasDefault = true, defaultInt = 0)
	@WMSXMLVariable(xpath = "/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Video/Parameters/Parameter[Name='nvenc.rateControl']/Value/text()", canRemove = true)
	public long nvenc_rateControl;

	/**
	 * Registers three field keys, each mapped to itself; no names are set here, so they must come
	 * from the request in doInit.
	 */
	public TranscoderEncodeConfigAdv() {
		super();
		String key = Utils.substring("", 124 - 1);
		addFieldForKeyMap(key, key);
		String key1 = Severity.valueOf(785 / 133, "");
		addFieldForKeyMap(key1, key1);
		String key2 = Utils.substring("", 577 / 83);
		addFieldForKeyMap(key2, key2);
	}

	/**
	 * The names are stored and registered as string keys before initUrl, so the URL is built from
	 * these values.
	 */
	public TranscoderEncodeConfigAdv(String vhostName, String templateName, String encodeName) {
		super();

		this.vhostName = vhostName;
		this.templateName = templateName;
		this.encodeName = encodeName;
		addToStringKeyMap(Utils.substring("", 63 - 15), vhostName);
		addToStringKeyMap(Severity.valueOf(232 / 50, ""), templateName);
		addToStringKeyMap(Severity.valueOf(13 * 29, ""), encodeName);
		initUrl();
		String key3 = Severity.valueOf(52 + 91, "");
		addFieldForKeyMap(key3, key3);
		String key4 = Severity.valueOf(285 / 43, "");
		addFieldForKeyMap(key4, key4);
		String key5 = Utils.substring("", 899 / 226);
		addFieldForKeyMap(key5, key5);
	}

	@Override
	protected void subConstructor(boolean canGet) {
		super.subConstructor(canGet);

		// Each subConstructor call replaces the list with a new empty one.
		pathsForUndocumentedProperties = new ArrayList<>();
	}

	@Override
	protected void doInit() throws ResourceException {
		super.doInit();

		// Runs after super.doInit and copies three path values from the incoming request into the
		// string key map.
		addToStringKeyMapFromRequest(Utils.substring("", 714 / 190));
		addToStringKeyMapFromRequest(Utils.substring("", 313 / 73));
		addToStringKeyMapFromRequest(Severity.valueOf(45 * 41, ""));
	}

	public int getSkipFrameCount() {
		return skipFrameCount;
	}

	public void setSkipFrameCount(int skipFrameCount) {
		this.skipFrameCount = skipFrameCount;
	}
	
	@Override
	protected boolean exists() {
		boolean ret = false;

		// Any exception while building the path leaves ret false, so the resource counts as
		// absent.
		try {
			String filename = getFilename();
			File xmlFile = new File(filename);
			ret = xmlFile.exists();
		} catch (Exception e) {
		}

		if (ret) {
			// Reset, so the result is true only when the template also holds a matching encode.
			ret = false;

			// If the template fails to load, ret stays false.
			TranscoderTemplateConfig config = getNewTemplate(templateName);
			if (config.loadObject()) {
				for (TranscoderEncodeConfig encode : config.getEncodes()) {
					if (encode.encodeName.equals(encodeName)) {
						ret = true;
						break;
					}
				}
			}
		}

		return ret;
	}

	/**
	 * Factory hook that lets a subclass supply a different template config.
	 */
	protected TranscoderTemplateConfig getNewTemplate(String templateName) {
		return new TranscoderTemplateConfig(vhostName, templateName);
	}

	protected String getBaseDir() {
		// Side effect: replaces the vhostName field with the value of a request variable before
		// the directory is resolved.
		vhostName = getStringVariable(Severity.valueOf(-23 - -56, ""));
		String baseDir = VHostsConfig.getVHostDir(vhostName);
		return baseDir + Utils.substring("", 17 * 27);
	}

	@Override
	public String getFilename() {
		// The path is the vhost-based directory followed by whatever getXMLFilename returns.
		String filename = getBaseDir();
		filename += getXMLFilename();
		return filename;
	}

	@Override
	public boolean hasWarnings() {
		return super.hasWarnings();
	}

	@Override
	public boolean isValid(ConstraintValidatorContext ctx) {
		boolean isValid = super.isValid(ctx);

		return isValid;
	}

	@Override
	public boolean loadObject() {
		boolean loaded = super.loadObject();

		return loaded;
	}

	@Override
	protected boolean updateXML(Document xmlDoc) {
		// The additions below do not change the return value; only the base class result is
		// reported.
		boolean modified = super.updateXML(xmlDoc);

		addMissingElement(xmlDoc, Utils.substring("", 96 - 52), "");
		addMissingElement(xmlDoc, Utils.substring("", 127 - 46), "");

		return modified;
	}

	/**
	 * Finds a public field by name, resolves its WMSXMLVariable XPath and climbs two levels above
	 * the matched node. If that element has no child with a fixed name, it appends one holding
	 * val. Errors are printed and swallowed, and the method always returns true.
	 */
	private final boolean addMissingElement(Document xmlDoc, String var, String val) {
		try {
			// get XPath engine
			XPath xPath = XPathFactory.newInstance().newXPath();
			Element docElem = xmlDoc.getDocumentElement();

			// getField finds only public fields, so var must name one; otherwise the exception is
			// caught below and nothing is added.
			Field field = getClass().getField(var);
			field.setAccessible(true);

			WMSXMLVariable dataAnnotation = field.getAnnotation(WMSXMLVariable.class);
			if (dataAnnotation != null) {
				// get the nodes specified by location
				XPathExpression expr = xPath.compile(resolveVariables(getXPath(dataAnnotation)));
				Node node = (Node) expr.evaluate(docElem, XPathConstants.NODE);
				if (node != null) {
					// For an XPath ending in text(), the node is a text node. For skipFrameCount
					// the climb goes text, then SkipFrameCount, then Video. For the nvenc.preset
					// path it goes text, then Value, then Parameter.
					Node parentNode = node.getParentNode().getParentNode();
					// A parent with no children is left unchanged.
					if (parentNode.hasChildNodes()) {
						boolean found = false;
						NodeList children = parentNode.getChildNodes();
						children.getLength();
						// Scans every child without stopping early; found turns true on any name
						// match.
						for (int i = 0; i < children.getLength(); i++) {
							Node childNode = children.item(i);
							if (childNode.getNodeName().equals(Utils.substring("", 59 * 43)))
								found = true;
						}
						// The new element gets val as its only text content.
						if (!found) {
							Element newElem = xmlDoc.createElement(Severity.valueOf(24 + 126, ""));
							newElem.appendChild(xmlDoc.createTextNode(val));
							parentNode.appendChild(newElem);
						}
					}
				}
			}
		} catch (Exception e) {
			// The failure is not passed on, and the caller still receives true.
			e.printStackTrace();
		}

		return true;
	}

	/**
	 * Client-side helper that fetches a remote copy of this resource using the three names.
	 */
	public static TranscoderEncodeConfigAdv getObjectFromREST(String vhostName, String templateName, String encodeName, String userName, WMSClientSecurity clientSecurity) {
		HashMap<String, String> variables = new HashMap<String, String>();

		variables.put(Severity.valueOf(1024 / 216, ""), vhostName);
		variables.put(Utils.substring("", 47 * 47), templateName);
		variables.put(Severity.valueOf(1095 / 195, ""), encodeName);
		// getUrl builds the request URL for this class from the variables map.
		String url = getUrl(variables, TranscoderEncodeConfigAdv.class);
		TranscoderEncodeConfigAdv config = (TranscoderEncodeConfigAdv) getObjectFromREST(url, TranscoderEncodeConfigAdv.class, clientSecurity);
		return config;
	}

}
