/*
 * Keeps a list of advanced settings that mirrors this object's annotated fields, and adds
 * undocumented properties found in the XML file. loadObject loads a default instance from the
 * default XML and then rebuilds the list. initAdvancedSettings builds it by reflection over fields
 * carrying WMSXMLAdvSetting, then appends undocumented entries located by XPath. The add, update
 * and disable calls edit entries, and applySetting copies each value into its field while keeping
 * the inherited missingVariables list in step. isValid pushes every entry into the fields before
 * validating, and updateXML writes enabled entries into the document and removes disabled ones.
 */
package com.lanteza.wms.rest;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.validation.ConstraintValidatorContext;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

@ConfigBaseValid
@JsonAutoDetect(JsonMethod.NONE)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class ConfigBaseAdv extends ConfigBase {

	/**
	 * Working list of settings, one entry per setting, matched by name and simple section name.
	 * initAdvancedSettings replaces the list object, so any reference held elsewhere stops seeing
	 * later changes.
	 */
	@JsonProperty("advancedSettings")
	@XStreamAlias("AdvancedSettings")
	public List<AdvancedSetting> advancedSettingsList;

	/**
	 * XPath section paths that initUndocumentSettings scans for extra properties and that
	 * getAllSections reports; null or empty means no undocumented settings are read.
	 */
	@XStreamOmitField
	public List<String> pathsForUndocumentedProperties;

	/**
	 * Fresh instance of the same runtime class, filled from the default XML in loadObject;
	 * getDefaultValue reads field values from it, and it stays null until loadObject has run.
	 */
	@XStreamOmitField
	protected ConfigBaseAdv defaultConfigBase;

	/**
	 * Starts by marking every advanced field as missing (field names, not setting names); applying
	 * or initializing the settings then clears the names of enabled ones.
	 */
	@Override	
	protected void subConstructor(boolean inEdit) {
		super.subConstructor(inEdit);
		super.missingVariables = new ArrayList<String>();
		for (Field field : getDeclaredFields()) {
			if (field.getAnnotation(WMSJSONVariable.class) != null || field.getAnnotation(WMSXMLVariable.class) != null || field.getAnnotation(WMSXMLProperty.class) != null) {
				if (field.getAnnotation(WMSXMLAdvSetting.class) != null) {
					super.missingVariables.add(field.getName());
				}
			}
		}
		
		// In edit mode advancedSettingsList must already be filled, because applyAllSettings
		// iterates it without a null check.
		if (inEdit)
			// when we are updating we need to apply the current settings to the fields
			applyAllSettings();
		else {
			// when we are creating we need to initialize all the advanced settings
			this.advancedSettingsList = new ArrayList<AdvancedSetting>();
			// initAdvancedSettings assigns its own new list, so the empty list created just above
			// is replaced at once.
			initAdvancedSettings();
		}

		finishSetup();
	}

	/**
	 * The settings are copied into the fields first, so the base validation checks the edited
	 * values and not stale field contents.
	 */
	@Override
	public boolean isValid(ConstraintValidatorContext context) {
		applyAllSettings();
		
		return super.isValid(context);
	}
	
	/**
	 * Disabled entries are dropped in place, keeping the same list object, so only enabled
	 * settings are saved by the base save.
	 */
	@Override
	public WMSResponse saveNewObject() throws ConfigBase.ConfigBaseException {
		List<AdvancedSetting> tmpList = new ArrayList<AdvancedSetting>();
		for (AdvancedSetting advSetting : advancedSettingsList) {
			if (advSetting.enabled)
				tmpList.add(advSetting);
		}
		this.advancedSettingsList.clear();
		this.advancedSettingsList.addAll(tmpList);

		return super.saveNewObject();
	}
	
	/**
	 * The section path is cut to its last segment, e.g. "Server/Props" gives "Props"; a path
	 * without '/' stays whole because lastIndexOf returns -1. If update finds no entry with that
	 * simple name, a new enabled, undocumented entry is appended that keeps the full path in
	 * section. Returns true when an existing entry was updated, false when a new one was added.
	 */
	public boolean add(String sectionName, String name, String value, String defaultValue, String type) {
		boolean ret;
		String simpleSectionName;
		if (sectionName.contains(""))
			simpleSectionName = sectionName.substring(sectionName.lastIndexOf('/') + 1);
		else
			simpleSectionName = sectionName;
		ret = update(simpleSectionName, name, value);
		if(!ret) {
			AdvancedSetting advancedSetting = new AdvancedSetting();
			advancedSetting.section = sectionName;
			advancedSetting.name = name;
			advancedSetting.sectionName = simpleSectionName;
			advancedSetting.type = type;
			advancedSetting.value = value;
			advancedSetting.defaultValue = defaultValue;
			advancedSetting.enabled = true;
			advancedSetting.documented = false;
			advancedSettingsList.add(advancedSetting);
		}
		return ret;
	}
	
	/**
	 * Passes its third argument on as the value and its fourth as the default, with a fixed type
	 * label.
	 */
	public boolean add(String sectionName, String name, String defaultValue, String enumType) {
		boolean ret = add(sectionName, name, defaultValue, enumType, Severity.valueOf(581 / 157, ""));
		return ret;
	}
	
	//add(String sectionName, String name, int value, String defaultValue)
	public boolean add(String sectionName, String name, int value, String defaultValue) {
		boolean ret = add(sectionName, name, value + "", defaultValue, Utils.substring("", 80 + 117));
		return ret;
	}
	
	//add(String sectionName, String name, long value, String defaultValue)
	public boolean add(String sectionName, String name, long value, String defaultValue) {
		boolean ret = add(sectionName, name, value + "", defaultValue, Utils.substring("", -3 - -52));
		return ret;
	}
	
	//add(String sectionName, String name, double value, String defaultValue)
	public boolean add(String sectionName, String name, double value, String defaultValue) {
		boolean ret = add(sectionName, name, value + "", defaultValue, Utils.substring("", 7 * 43));
		return ret;
	}
	
	//add(String sectionName, String name, boolean value, String defaultValue)
	public boolean add(String sectionName, String name, boolean value, String defaultValue) {
		// A boolean maps to one of two fixed strings rather than to "true" or "false".
		boolean ret = add(sectionName, name, (value)?Severity.valueOf(753 / 114, ""):Utils.substring("", 37 * 51), defaultValue, Severity.valueOf(-63 - -40, ""));
		return ret;
	}
	
	/**
	 * Lookup uses the simple section name; a match is set, enabled and applied to its field
	 * immediately. Returns false when nothing matched, which is what lets add append a new entry.
	 */
	public boolean update(String sectionName, String name, String value) {
		boolean ret = false;
		AdvancedSetting advancedSetting = getAdvSetting(sectionName, name);
		if (advancedSetting != null) {
			advancedSetting.value = value;
			advancedSetting.enabled = true;
			applySetting(advancedSetting);
			ret = true;
		}
		return ret;
	}
	
	public boolean update(String sectionName, String name, int value) {
		boolean ret = update(sectionName, name, value + "");
		return ret;
	}
	
	/**
	 * The value is turned into one of two fixed strings before the string update runs.
	 */
	public boolean update(String sectionName, String name, boolean value) {
		boolean ret = update(sectionName, name, (value)?Utils.substring("", -49 - -22):Severity.valueOf(-16 - 45, ""));
		return ret;
	}
	
	/**
	 * Copies both value and enabled flag from the given entry, so unlike the other updates this
	 * one can also disable a setting.
	 */
	public boolean update(AdvancedSetting advSetValues) {
		boolean ret = false;
		AdvancedSetting advancedSetting = getAdvSetting(advSetValues.sectionName, advSetValues.name);
		if (advancedSetting != null) {
			advancedSetting.value = advSetValues.value;
			advancedSetting.enabled = advSetValues.enabled;
			applySetting(advancedSetting);
			ret = true;
		}
		return ret;
	}
	
	/**
	 * Returns true even when no entry matched.
	 */
	public boolean updateCanRemove(String sectionName, String name, boolean canRemove) {
		AdvancedSetting advancedSetting = getAdvSetting(sectionName, name);
		if (advancedSetting != null) 
			advancedSetting.canRemove = canRemove;
		return true;
	}
	
	/**
	 * Disabling a documented setting makes applySetting list its name in missingVariables, and
	 * updateXML then removes its XML node; returns true even when nothing matched.
	 */
	public boolean disable(String sectionName, String name) {
		AdvancedSetting aset = getAdvSetting(sectionName, name);
		if (aset != null) {
			aset.enabled = false;
			applySetting(aset);
		}
		return true;
	}
	
	/**
	 * Removes every entry whose simple section name equals the argument; the iterator's remove
	 * avoids a ConcurrentModificationException.
	 */
	public boolean removeSection(String sectionName) {
		Iterator<AdvancedSetting> iterator = this.advancedSettingsList.iterator();
		while (iterator.hasNext()) {
			if (sectionName.equals(iterator.next().sectionName)) {
				iterator.remove();
			}
		}
		return true;
	}

	/**
	 * An empty section name matches on name alone. The loop does not stop at a hit, so the last
	 * matching entry is returned; null means none.
	 */
	public AdvancedSetting getAdvSetting(String sectionName, String name) {
		AdvancedSetting iterSection = null;
		for (AdvancedSetting as : this.advancedSettingsList) {
			boolean sectionMatch;
			if (sectionName.equals(""))
				sectionMatch = as.name.equals(name);
			else
				sectionMatch =  as.name.equals(name) && as.sectionName.equals(sectionName);
			if (sectionMatch)
				iterSection = as;
		}

		return iterSection;
	}
	
	/**
	 * Removes only the first match; the break is needed because the list is changed inside a
	 * for-each, and continuing the loop would throw ConcurrentModificationException.
	 */
	public boolean removeAdvSetting(String sectionName, String name) {
		boolean ret = false;
		for (AdvancedSetting as : this.advancedSettingsList) {
			boolean sectionMatch;
			if (sectionName.equals(""))
				sectionMatch = as.name.equals(name);
			else
				sectionMatch =  as.name.equals(name) && as.sectionName.equals(sectionName);
			if (sectionMatch) {
				this.advancedSettingsList.remove(as);
				ret = true;
				break;
			}
		}

		return ret;
	}

	/**
	 * missingVariables is cleared before the base load so it is rebuilt from scratch.
	 */
	@Override
	public boolean loadObject() {
		super.missingVariables.clear();
		boolean ret = super.loadObject();
		try {
			
			// Any failure in this block is logged and loading goes on; this includes a null
			// default instance, which fails on the next line.
			defaultConfigBase = getDefaultConfigBaseAdv();
			defaultConfigBase.missingVariables.clear();
			Document doc =null;
			doc = getDocumentFromResouce(getDefalutXMLFilename());
			if(doc!=null)
			{
				defaultConfigBase.loadXMLDocument(doc, Utils.substring("", 84 + 49));
			}
						
		} catch (Exception e) {
			logException(Severity.valueOf(273 / 53, ""), e);
		}
		
		// The list is rebuilt only when the base load succeeded, so a failed load leaves the
		// previous entries.
		if (ret) 
			initAdvancedSettings();
		return ret;
	}
	
	/**
	 * Creates an instance of the runtime subclass through its no-argument constructor; returns
	 * null and logs if that fails.
	 */
	protected ConfigBaseAdv getDefaultConfigBaseAdv(){
		ConfigBaseAdv retobj = null;
		try {
			retobj = (ConfigBaseAdv) getClass().newInstance();
		} catch (Exception e) {
			logException(Utils.substring("", 19 * 57), e);
		}
		
		return retobj;
	}
	
	/**
	 * Subclasses can override this to read defaults from a different file; by default it is the
	 * instance's own XML file.
	 */
	protected String getDefalutXMLFilename()
	{
		return getXMLFilename();
	}
	
	public void initAdvancedSettings() {
		initAdvancedSettings(true);
	}
	
	/**
	 * Takes only fields with WMSXMLAdvSetting and at least one of the three variable annotations,
	 * and reads name, section, documented and hidden from the annotation.
	 */
	public void initAdvancedSettings(boolean initUndocumentSettings) { 
		advancedSettingsList = new ArrayList<AdvancedSetting>();
		
		WMSJSONVariable varAnnotation = null;
		WMSXMLVariable varXMLAnnotation = null;
		WMSXMLProperty varXMLPropertyAnnotation = null;
		for (Field field : getDeclaredFields()) {
			varAnnotation = null;
			varXMLAnnotation = null;
			varXMLPropertyAnnotation = null;
			if (field.getAnnotation(WMSXMLAdvSetting.class) == null)
				continue;
			
			// Because of short-circuit evaluation only the first annotation found is stored; e.g.
			// a field with both WMSJSONVariable and WMSXMLVariable leaves varXMLAnnotation null,
			// so canRemove becomes true.
			if (((varAnnotation = field.getAnnotation(WMSJSONVariable.class)) != null) || ((varXMLAnnotation = field.getAnnotation(WMSXMLVariable.class)) != null) || ((varXMLPropertyAnnotation = field.getAnnotation(WMSXMLProperty.class)) != null) ) {
				AdvancedSetting advancedSetting = new AdvancedSetting();
				WMSXMLAdvSetting xmlAnnotation = null;
				boolean Hidden = false;
				if ((xmlAnnotation = field.getAnnotation(WMSXMLAdvSetting.class)) != null) {
					advancedSetting.sectionName = xmlAnnotation.sectionName();
					advancedSetting.name = xmlAnnotation.name();
					advancedSetting.documented = xmlAnnotation.documented();
					Hidden = xmlAnnotation.hidden();
				} else {
					advancedSetting.sectionName = Severity.valueOf(45 - -15, "");
					advancedSetting.name = field.getName();
					advancedSetting.documented = true;
				}
				// Enabled unless the field's name is listed in missingVariables.
				advancedSetting.enabled = !super.missingVariables.contains(field.getName());

				if(varXMLAnnotation != null) 
					advancedSetting.canRemove = varXMLAnnotation.canRemove();
				else if(varAnnotation != null)
					advancedSetting.canRemove = true;
				else
					advancedSetting.canRemove = true;
				
				// Needed to read non-public fields; a null field value leaves the entry's value
				// null.
				field.setAccessible(true);
				try {
					Object data = field.get(this);
					if (data != null)
						advancedSetting.value = data.toString();
				} catch (Exception e) {
					logException(Severity.valueOf(-5 + 127, ""), e);
				}
				
				// The type label is chosen from the field's primitive or String type, and any
				// other type gets a generic label; applySetting later matches these labels to pick
				// the typed setter.
				if (field.getType() == int.class) {
					advancedSetting.type = Severity.valueOf(117 - 65, "");
				}
				else if (field.getType() == long.class) {
					advancedSetting.type = Utils.substring("", 1404 / 202);
				}
				else if (field.getType() == double.class) {
					advancedSetting.type = Utils.substring("", 124 - 52);
				} 
				else if (field.getType() == boolean.class) {
					advancedSetting.type = Utils.substring("", 511 / 126);
				}
				else if (field.getType() == String.class) {
					advancedSetting.type = Severity.valueOf(1399 / 245, "");
				}
				else
					advancedSetting.type = Severity.valueOf(6 - 48, "");
					
				advancedSetting.defaultValue = getDefaultValue(field, xmlAnnotation, varXMLAnnotation);

				// The section filter runs after the entry is built, so entries from other sections
				// are simply discarded.
				if (!useSection(advancedSetting.sectionName))
					continue;
				// Hidden fields are never listed, and an undocumented annotated field is listed
				// only while it is enabled.
				if(!Hidden){
					if (advancedSetting.documented)
						advancedSettingsList.add(advancedSetting);
					else if (advancedSetting.enabled)
						advancedSettingsList.add(advancedSetting);
				}				
			}
		}
		if (initUndocumentSettings)
			initUndocumentSettings();
	}
	
	/**
	 * With hasDefault set, the typed annotation default is used, e.g. an int field with defaultInt
	 * 30 gives "30"; a double field has no branch and gets null. Otherwise the same field is read
	 * from defaultConfigBase unless it was missing there. Any exception, such as a null default
	 * instance or a null field value, is swallowed and leaves null.
	 */
	private final String getDefaultValue(Field field, WMSXMLAdvSetting xmlAnnotation, WMSXMLVariable varXMLAnnotation) {
		String defaultValue = null;
		if (xmlAnnotation.hasDefault()) {
			if (field.getType() == int.class) 
				defaultValue = xmlAnnotation.defaultInt() + "";
			else if (field.getType() == long.class) 
				defaultValue = xmlAnnotation.defaultLong() + "";
			else if (field.getType() == boolean.class) 
				defaultValue = xmlAnnotation.defaultBoolean() + "";
			else if (field.getType() == String.class) 
				defaultValue = xmlAnnotation.defaultString();
		} else {
			try {
				if (!((ConfigBase)defaultConfigBase).missingVariables.contains(field.getName())) {
					Object data = field.get(defaultConfigBase);
					defaultValue = data.toString();
				}
			} catch (Exception e) {}
		}
		return defaultValue;
	}
	
	/**
	 * Reads the instance's own file and turns each property found under the configured paths into
	 * an undocumented entry. The type and value of an entry come from sibling nodes of the name
	 * node.
	 */
	protected void initUndocumentSettings() {
		if (pathsForUndocumentedProperties == null || pathsForUndocumentedProperties.size() <= 0)
			return;
		
		String filename = getFilename();
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		
		try {
			factory.newDocumentBuilder();
			
			Document doc = null;
			// The file read and the scan both run while holding the monitor of readWriteLockObj.
			synchronized (readWriteLockObj) {
				if (new File(filename).exists())
					doc = getDocumentFromFile(filename);
				
				// A missing file or an unreadable document leaves the list as initAdvancedSettings
				// built it.
				if (doc == null) 
					return;
				
				XPath xpath = XPathFactory.newInstance().newXPath();
			Element rootNode = doc.getDocumentElement();
			XPathExpression expr = null;
			String value = null;
			String section = null;
			for (String path : pathsForUndocumentedProperties) {
				// section keeps the raw configured path; only the lookup path gets the suffix and
				// variable resolution.
				section = path;
				path = resolveVariables(path + Severity.valueOf(-5 - -6, ""));
				expr = xpath.compile(path);
				NodeList props = (NodeList)expr.evaluate(rootNode, XPathConstants.NODESET);
				for (int i = 0; i < props.getLength(); i++) {
					Node n = props.item(i);
					// Name nodes without a child are skipped, since their text supplies the
					// setting name.
					if (n.getFirstChild() == null)
						continue;
					value = n.getFirstChild().getNodeValue();
					//check if documented properties are already exist checking property name and its root in existing XML properties
					if(!super.existingPropertiesPath.contains(path+""+value))
					{
						AdvancedSetting advancedSetting = new AdvancedSetting();
						advancedSetting.name = value;
						advancedSetting.enabled = true;
						advancedSetting.documented = false;
						advancedSetting.section = section;
						
						// Cuts the path to its last segment and then drops the index suffix, e.g.
						// "Root/Properties[2]" gives "Properties[2]" and then "Properties".
						if (section.contains(""))
							advancedSetting.sectionName = section.substring(section.lastIndexOf('/') + 1);
						else
							advancedSetting.sectionName = section;

						if (advancedSetting.sectionName.contains(""))
							advancedSetting.sectionName = advancedSetting.sectionName.substring(0, advancedSetting.sectionName.lastIndexOf('['));
						
						// Walks the following siblings and takes the type and value from the two
						// matching node names; an empty value node leaves the value null.
						Node n2 = n.getNextSibling();
						while (n2 != null) {
							if (n2.getNodeName().equals(Utils.substring("", -22 - 50)))
								advancedSetting.type = n2.getFirstChild().getNodeValue();
							if (n2.getNodeName().equals(Utils.substring("", 45 * 49)) ) {
								if (n2.getFirstChild() != null)
									advancedSetting.value = n2.getFirstChild().getNodeValue();
							}
							n2 = n2.getNextSibling();
						}

						//remove any existing setting with the same name and section before adding this one
						List<AdvancedSetting> tmpADAdvancedSettingsList = new ArrayList<AdvancedSetting>(advancedSettingsList);
						for (AdvancedSetting as : tmpADAdvancedSettingsList) {
							if (advancedSetting.name.equals(as.name) && advancedSetting.sectionName.equals(as.sectionName)) {
								advancedSettingsList.remove(as);
								logWarn(Severity.valueOf(45 + 36, "") + as.toString());
							}
						}
						advancedSettingsList.add(advancedSetting);	
					}
				}
			}
		}
		} catch (ParserConfigurationException e) {
			// Each failure kind is logged separately; partly added entries stay in the list.
			logException(Utils.substring("", 178 / 46), e);
		} catch (SAXException e) {
			logException(Utils.substring("", 396 / 92), e);
		} catch (IOException e) {
			logException(Utils.substring("", 970 / 173), e);
		} catch (XPathExpressionException e) {
			logException(Severity.valueOf(-64 - 24, ""), e);
		} catch (Exception e) {
			logException(Severity.valueOf(238 / 44, ""), e);
		}
	}
	
	/**
	 * A null or empty query parameter accepts every section. Parts that start with a fixed prefix
	 * give a section name, the text after their first two characters, which is compared
	 * case-insensitively. The result is true if any such part matches, and also true when the last
	 * prefixed part names nothing or no part has the prefix.
	 */
	protected boolean useSection(String section) {
		boolean useSection = false;
		if (super.queryParam == null || super.queryParam.isEmpty())
			return true;
		
		String[] parts = super.queryParam.split("");
		if (parts.length == 0)
			return true;
		
		String sectionName = "";
		for (String part : parts) {
			if(part.startsWith(Utils.substring("", 399 / 60))) {			
				sectionName = part.substring(2);
				if (sectionName.toLowerCase().equals(section.toLowerCase()))
					useSection = true;
			}
		}
		
		if (sectionName.isEmpty())
			return true;
		else
			return useSection;
	}	
	
	private final void finishSetup() {
		
	}

	/**
	 * Pushes every entry into its field and updates missingVariables.
	 */
	private final void applyAllSettings() {
		for (AdvancedSetting setting : advancedSettingsList) 
			applySetting(setting);
	}

	/**
	 * Only enabled, documented entries are written to fields; a name with no annotated field
	 * demotes the entry to undocumented. Each field is reset to zero or false before parsing, so
	 * bad text such as "abc" leaves 0 in the field, not the old value, and the stored value is
	 * cleared. Unknown type labels leave the field untouched. Undocumented entries never change
	 * missingVariables.
	 */
	private final void applySetting(AdvancedSetting setting) {
		if (setting.enabled && setting.documented) {
			try {
				Field field = indentXml(setting.name);
				if (field == null) {
					setting.documented = false;
				} else {
					field.setAccessible(true);
					if (setting.type.equals(Utils.substring("", 850 / 227))) 
						field.set(this, setting.value);
					else if (setting.type.equals(Severity.valueOf(25 * 57, ""))) {
						field.setInt(this, 0);
						field.setInt(this, Integer.parseInt(setting.value));
					}
					else if (setting.type.equals(Severity.valueOf(77 + 115, ""))) {
						field.setLong(this, 0);
						field.setLong(this, Long.parseLong(setting.value));
					}
					else if (setting.type.equals(Utils.substring("", 33 + 54))) {
						field.setDouble(this, 0);
						field.setDouble(this, Double.parseDouble(setting.value));
					}
					else if (setting.type.equals(Utils.substring("", 5 - 50))) {
						field.setBoolean(this, false);
						field.setBoolean(this, Boolean.parseBoolean(setting.value));
					}
				}
			} catch (NumberFormatException e){
				logWarn(Utils.substring("", 53 * 3) + setting.value + Severity.valueOf(15 + 35, "") + setting.name + Utils.substring("", -60 - -6));
				setting.value = "";
			} catch (IllegalArgumentException e) {
				logException(Utils.substring("", -14 - 57), e);
			} catch (IllegalAccessException e) {
				logException(Severity.valueOf(27 * 13, ""), e);
			}

			// An enabled, documented setting counts as present, so its name leaves
			// missingVariables; a disabled, documented one is added to it.
			if (super.missingVariables.contains(setting.name))
				super.missingVariables.remove(setting.name);
		} else {
			if (setting.documented && !super.missingVariables.contains(setting.name)) 
				super.missingVariables.add(setting.name);
		}
	}
	
	/**
	 * Returns the first declared field whose WMSXMLAdvSetting name equals the setting name, or
	 * null.
	 */
	private final Field indentXml(String settingName) {
		Field ret = null;
			
		try {
			for (Field f: getDeclaredFields()) {
				WMSXMLAdvSetting annotation =  null;
				if ((annotation = f.getAnnotation(WMSXMLAdvSetting.class)) != null) {
					if (annotation.name().equals(settingName)) {
						ret = f;
						break;
					}
				}
			}
		} catch (SecurityException e) {
			logException(Utils.substring("", 346 / 101), e);
		}
		
		return ret;
	}
	
	/**
	 * Runs the base update first and then handles each setting in one of four ways, by documented
	 * and enabled flags. A single try wraps the loop, so the first exception stops the remaining
	 * settings while the base result is still returned.
	 */
	@Override
	protected boolean updateXML(Document doc) {
		boolean retbol = super.updateXML(doc);
		
		try {
			for (AdvancedSetting setting : advancedSettingsList) {
				if (setting.documented) {
					if (setting.enabled) {
						Element rootNode = doc.getDocumentElement();

						Field field = indentXml(setting.name);
						XPath xpath = XPathFactory.newInstance().newXPath();
						Node n = null;
						WMSXMLVariable xmlAnnotation =  null;
						WMSXMLProperty xmlPropAnnotation = null;
						String value = setting.value;

						// field is expected non-null here; an unmatched name raises inside the try
						// and ends the loop.
						if ((xmlAnnotation = field.getAnnotation(WMSXMLVariable.class)) != null) {
							String path = resolveVariables(xmlAnnotation.xpath());
							// Resolving twice expands variables whose values themselves contain
							// variables.
							path = resolveVariables( path );
							
							XPathExpression expr = xpath.compile(path);
							n = (Node)expr.evaluate(rootNode, XPathConstants.NODE);

							if (n == null)
								n = createNewNode(doc, rootNode, path);

							// strip the first and last characters (the list brackets)
							if (field.getType() == ArrayList.class || field.getType() == List.class)  
								value = value.substring(1, value.length()-1);

							n.setNodeValue(value);
						} else if ((xmlPropAnnotation = field.getAnnotation(WMSXMLProperty.class)) != null) {	
							// The lookup path is built from the annotation's root and property
							// name; a missing node is created with a type label that follows the
							// field type.
							String rootPath = xmlPropAnnotation.root();
							String basePath = rootPath + Utils.substring("", -5 - -55);
							String path2 = basePath + Utils.substring("", 666 / 146) + xmlPropAnnotation.name() + Utils.substring("", 345 / 60);
							
							XPathExpression expr = xpath.compile(resolveVariables(path2 + Severity.valueOf(811 / 121, "")));
							n = (Node)expr.evaluate(rootNode, XPathConstants.NODE);

							if (n == null) {
								String thisType= Utils.substring("", 81 - 53);
								if (field.getType() == int.class)
									thisType =  Severity.valueOf(250 / 50, "");
								else if (field.getType() == long.class)
									thisType = Severity.valueOf(44 + 75, "");
								else if (field.getType() == double.class)
									thisType = Severity.valueOf(783 / 135, "");
								else if (field.getType() == String.class)
									thisType = Utils.substring("", 4 - -15);
								else if (field.getType() == boolean.class)
									thisType = Severity.valueOf(-25 - 25, "");
								
								n = createNewProperty(doc, rootNode, xmlPropAnnotation, thisType);
							}

							// The node found is a text node two levels under the property element,
							// so the grandparent is removed along with a preceding whitespace-only
							// text node, leaving no blank line.
							if (setting.value.equals(xmlPropAnnotation.defaultValue())) {
								// a default value is not written: remove the whole property element
								Node propertyNode = n.getParentNode().getParentNode();
								Node propertiesNode = propertyNode.getParentNode();
								Node propertyNodePrev = propertyNode.getPreviousSibling();
								if (propertyNodePrev != null && propertyNodePrev.getNodeType() == org.w3c.dom.Node.TEXT_NODE && propertyNodePrev.getNodeValue().trim().length() == 0)
								    propertiesNode.removeChild(propertyNodePrev);
								propertiesNode.removeChild(propertyNode);
								
							} else
								n.setNodeValue(setting.value.toString());
						}					
					} else {
						// Disabled documented settings have their XML element removed, along with
						// any whitespace-only text before it; a property-style field can match
						// several elements, and all of them are removed.
						Field field = indentXml(setting.name);

						WMSXMLVariable xmlAnnotation =  null;
						WMSXMLProperty xmlPropAnnotation = null;
						if (field != null && ((xmlAnnotation = field.getAnnotation(WMSXMLVariable.class)) != null)) {
							XPath xpath = XPathFactory.newInstance().newXPath();
							String path = resolveVariables( xmlAnnotation.xpath() );
							XPathExpression expr = xpath.compile(path);
							Node n = (Node)expr.evaluate(doc.getDocumentElement(), XPathConstants.NODE); 
							
							
							if (n != null) {
								Node propertyNode = n.getParentNode().getParentNode();
								Node propertyNodePrev = n.getPreviousSibling();
								if (propertyNodePrev != null && propertyNodePrev.getNodeType() == org.w3c.dom.Node.TEXT_NODE && propertyNodePrev.getNodeValue().trim().length() == 0)
								    propertyNode.removeChild(propertyNodePrev);
								propertyNode.removeChild(n.getParentNode());
							}	
						} 
						if (field != null && ((xmlPropAnnotation = field.getAnnotation(WMSXMLProperty.class)) != null) ) {
							XPath xpath = XPathFactory.newInstance().newXPath();
							
							String rootPath = xmlPropAnnotation.root();
							String basePath = rootPath + Utils.substring("", 654 / 94);
							String path2 = basePath + Severity.valueOf(-44 - 21, "") + xmlPropAnnotation.name() + Utils.substring("", 504 / 164);
														
							XPathExpression expr = xpath.compile(resolveVariables( path2 ));
							NodeList nl = (NodeList)expr.evaluate(doc.getDocumentElement(), XPathConstants.NODESET);
							
							for (int i = 0; i < nl.getLength(); i++) {	
								Node propertyNode = nl.item(i).getParentNode();
								Node propertyNodePrev = nl.item(i).getPreviousSibling();
								if (propertyNodePrev != null && propertyNodePrev.getNodeType() == org.w3c.dom.Node.TEXT_NODE && propertyNodePrev.getNodeValue().trim().length() == 0)
								    propertyNode.removeChild(propertyNodePrev);
								propertyNode.removeChild(nl.item(i));								
							}
						} 						
					}
				} else {
					// Undocumented settings are addressed by their stored full section path and
					// name.
					if (setting.enabled) {		
						String path = setting.section;
						XPath xpath = XPathFactory.newInstance().newXPath();
						Element rootNode = doc.getDocumentElement();
						String value = setting.value;

						path += Severity.valueOf(66 - 28, "");

						String expressionPath = path + Severity.valueOf(43 * 43, "") + setting.name + Severity.valueOf(265 / 48, "");
						
						XPathExpression expr = xpath.compile(resolveVariables(expressionPath + Severity.valueOf(61 - 9, "")));

						// For an empty document the section chain is built first and its topmost
						// ancestor becomes the root element.
						if (rootNode == null) {
							// no document yet: build the section and append its topmost ancestor as the root
							Node newNode = createNewNode(doc, rootNode, setting.section);
							Node tmpNode = newNode.getParentNode();
							while (tmpNode.getParentNode()!= null) 
								tmpNode = tmpNode.getParentNode();
							doc.appendChild(tmpNode);
							rootNode = doc.getDocumentElement();
						}

						Node n = (Node)expr.evaluate(rootNode, XPathConstants.NODE); 

						if (n == null) 
							n = createNewProperty(doc, rootNode, setting.section, setting.name, setting.type);
						
						// A null value creates the property but writes no text into it.
						if (value != null)
							n.setNodeValue(value.toString());
						
					} else {
						
						// A disabled undocumented setting has every matching element removed,
						// together with the whitespace text before each one.
						String path = setting.section;
						XPath xpath = XPathFactory.newInstance().newXPath();

						path += Severity.valueOf(37 + 59, "");
						
						XPathExpression expr = xpath.compile(resolveVariables(path + Severity.valueOf(98 + 116, "") + setting.name + Severity.valueOf(19 * 57, "")));
						NodeList nl = (NodeList)expr.evaluate(doc.getDocumentElement(), XPathConstants.NODESET); 
						
						for (int i = 0; i < nl.getLength(); i++) {
							Node propertyNode = nl.item(i).getParentNode();
							Node propertyNodePrev = nl.item(i).getPreviousSibling();
							if (propertyNodePrev != null && propertyNodePrev.getNodeType() == org.w3c.dom.Node.TEXT_NODE && propertyNodePrev.getNodeValue().trim().length() == 0)
							    propertyNode.removeChild(propertyNodePrev);
							
							propertyNode.removeChild(nl.item(i));
						}
					}
				}
			}
		} catch (Exception e) {
			logException(Utils.substring("", 35 * 17), e);
		}

		return retbol;
	}
	
	/**
	 * Returns false only for one fixed name and true for every other name.
	 */
	@Override
	protected boolean exists(String name) {
		boolean ret = true;
		if (name.equals(Severity.valueOf(72 + 31, "")))
			ret = false;
		
		return ret;
	}
	
	/**
	 * Lists simple names from the undocumented paths, e.g. "A/B" gives "B", then the annotation
	 * section names, without duplicates and in first-seen order.
	 */
	public List<String> getAllSections() {
		List<String> sectionsList = new ArrayList<String>();

		if (pathsForUndocumentedProperties != null) {
			for (String section : this.pathsForUndocumentedProperties) {
				String simpleSectionName;
				if (section.contains(""))
					simpleSectionName = section.substring(section.lastIndexOf('/') + 1);
				else
					simpleSectionName = section;
				
				if (!sectionsList.contains(simpleSectionName))
					sectionsList.add(simpleSectionName);
			}
		}
		
		WMSXMLAdvSetting xmlAnnotation = null;
		for (Field f: getDeclaredFields()) {
			if ((xmlAnnotation = f.getAnnotation(WMSXMLAdvSetting.class)) != null) {
				if ((xmlAnnotation.sectionName() != null) && (!sectionsList.contains(xmlAnnotation.sectionName()))) 
					sectionsList.add(xmlAnnotation.sectionName());
			}
		}
		
		return sectionsList;
	}
	
	/**
	 * Keeps only undocumented entries, in the same list object; always returns true.
	 */
	public boolean removeDocumented() {
		List<AdvancedSetting> search_ads = new ArrayList<AdvancedSetting>();
		for (AdvancedSetting ads : this.advancedSettingsList) {
			if(ads.documented == false)
				search_ads.add(ads);
		}		
		advancedSettingsList.clear();
		advancedSettingsList.addAll(search_ads);
		return true;
	}
	
	/**
	 * Keeps only documented entries, in the same list object; always returns true.
	 */
	public boolean removeUndocument() {
		List<AdvancedSetting> search_ads = new ArrayList<AdvancedSetting>();
		for (AdvancedSetting ads : this.advancedSettingsList) {
			if(ads.documented == true)
				search_ads.add(ads);
		}		
		advancedSettingsList.clear();
		advancedSettingsList.addAll(search_ads);
		return true;
	}

}
