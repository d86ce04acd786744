/*
 * Holds an application's DRM settings and moves them between the REST layer, the application XML
 * and the base class's load, validate and save logic. Most fields are bound by annotation to a
 * JSON key, an XStream alias and an XML property under /Root/Application. licenseType and inUse
 * are instead filled from the thread's server status during loadXMLNode. Each constructor calls
 * initModules, which builds three module descriptions once and keeps them in static fields shared
 * by every instance. isValid adds Verimatrix key-server checks to the base rules, and saveObject
 * refreshes the applications cache before the base class saves.
 */
package com.lanteza.wms.rest.vhosts.applications.drm;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.WMSXMLProperty;
import com.lanteza.wms.rest.server.ServerStatusConfig;
import com.lanteza.wms.rest.vhosts.applications.ApplicationConfigBase;
import com.lanteza.wms.rest.vhosts.applications.ApplicationsConfig;
import com.lanteza.wms.rest.vhosts.applications.modules.ModuleConfig;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.w3c.dom.Node;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("DRM")
@WMSDescription(text = "Application DRM", get = "Retrieves the DRM configuration for the specified Application", put = "Updates the DRM configuration for the specified Application")
@WMSConfig(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/drm", restVerbs = "GET,PUT", xmlFilename = "Application.xml")
public class DRMConfig extends ApplicationConfigBase
{
	/**
	 * Has no WMSXMLProperty binding; loadXMLNode sets it from the server status, or to a fixed
	 * fallback string when DRM is not licensed.
	 */
	@JsonProperty("licenseType")
	@XStreamAlias("LicenseType")
	protected String licenseType;

	/**
	 * Like licenseType, it is set only in loadXMLNode from the server status, and keeps its
	 * earlier value when the class lookup there fails.
	 */
	@JsonProperty("inUse")
	@XStreamAlias("InUse")
	protected boolean inUse;

	@JsonProperty("ezDRMUsername")
	@XStreamAlias("EZDRMUsername")
	@WMSXMLProperty(name = "", root = "/Root/Application", defaultValue = "")
	protected String drmEZDRMUsername;
	
	@JsonProperty("ezDRMPassword")
	@XStreamAlias("EZDRMPassword")
	@WMSXMLProperty(name = "", root = "/Root/Application", defaultValue = "")
	protected String drmEZDRMPassword;
	
	@JsonProperty("buyDRMUserKey")
	@XStreamAlias("BuyDRMUserKey")
	@WMSXMLProperty(name = "drmBuyDRMUserKey", root = "/Root/Application", defaultValue = "")
	protected String drmBuyDRMUserKey;

	@JsonProperty("buyDRMProtectSmoothStreaming")
	@XStreamAlias("BuyDRMProtectSmoothStreaming")
	@WMSXMLProperty(name = "drmBuyDRMProtectSmoothStreaming", root = "/Root/Application", defaultValue = "false")
	protected boolean drmBuyDRMProtectSmoothStreaming;
	
	@JsonProperty("buyDRMProtectCupertinoStreaming")
	@XStreamAlias("BuyDRMProtectCupertinoStreaming")
	@WMSXMLProperty(name = "drmBuyDRMProtectCupertinoStreaming", root = "/Root/Application", defaultValue = "false")
	protected boolean drmBuyDRMProtectCupertinoStreaming;
	
	@JsonProperty("buyDRMProtectMpegDashStreaming")
	@XStreamAlias("BuyDRMProtectMpegDashStreaming")
	@WMSXMLProperty(name = "drmBuyDRMProtectMpegDashStreaming", root = "/Root/Application", defaultValue = "false")
	protected boolean drmBuyDRMProtectMpegDashStreaming;
	
	@JsonProperty("verimatrixProtectCupertinoStreaming")
	@XStreamAlias("VerimatrixProtectCupertinoStreaming")
	@WMSXMLProperty(name = "drmVerimatrixProtectCupertinoStreaming", root = "/Root/Application", defaultValue = "false")
	protected boolean drmVerimatrixProtectCupertinoStreaming;
	
	/**
	 * When Cupertino protection is on, isValid requires this to be non-null with at least one
	 * character; it checks only for emptiness, not the address format.
	 */
	@JsonProperty("verimatrixCupertinoKeyServerIpAddress")
	@XStreamAlias("VerimatrixCupertinoKeyServerIpAddress")
	@WMSXMLProperty(name = "drmVerimatrixCupertinoKeyServerIpAddress", root = "/Root/Application", defaultValue = "")
	protected String drmVerimatrixCupertinoKeyServerIpAddress;
	
	/**
	 * The XML default of 0 fails the port < 1 check in isValid whenever
	 * drmVerimatrixProtectCupertinoStreaming is on, so turning that protection on also requires a
	 * port.
	 */
	@JsonProperty("verimatrixCupertinoKeyServerPort")
	@XStreamAlias("VerimatrixCupertinoKeyServerPort")
	@WMSXMLProperty(name = "drmVerimatrixCupertinoKeyServerPort", root = "/Root/Application", defaultValue = "0")
	protected int drmVerimatrixCupertinoKeyServerPort;
	
	@JsonProperty("verimatrixCupertinoVODPerSessionKeys")
	@XStreamAlias("VerimatrixCupertinoVODPerSessionKeys")
	@WMSXMLProperty(name = "drmVerimatrixCupertinoVODPerSessionKeys", root = "/Root/Application", defaultValue = "false")
	protected boolean drmVerimatrixCupertinoVODPerSessionKeys;
	
	@JsonProperty("verimatrixProtectSmoothStreaming")
	@XStreamAlias("VerimatrixProtectSmoothStreaming")
	@WMSXMLProperty(name = "drmVerimatrixProtectSmoothStreaming", root = "/Root/Application", defaultValue = "false")
	protected boolean drmVerimatrixProtectSmoothStreaming;
	
	/**
	 * Must be non-empty when drmVerimatrixProtectSmoothStreaming is on, under the same
	 * emptiness-only rule as the Cupertino address.
	 */
	@JsonProperty("verimatrixSmoothKeyServerIpAddress")
	@XStreamAlias("VerimatrixSmoothKeyServerIpAddress")
	@WMSXMLProperty(name = "drmVerimatrixSmoothKeyServerIpAddress", root = "/Root/Application", defaultValue = "")
	protected String drmVerimatrixSmoothKeyServerIpAddress;
	
	/**
	 * Defaults to 0 through the XML property, which isValid rejects while Smooth protection is
	 * enabled.
	 */
	@JsonProperty("verimatrixSmoothKeyServerPort")
	@XStreamAlias("VerimatrixSmoothKeyServerPort")
	@WMSXMLProperty(name = "drmVerimatrixSmoothKeyServerPort", root = "/Root/Application", defaultValue = "0")
	protected int drmVerimatrixSmoothKeyServerPort;
	
	@JsonProperty("cupertinoEncryptionAPIBased")
	@XStreamAlias("CupertinoEncryptionAPIBased")
	@WMSXMLProperty(name = "cupertinoEncryptionAPIBased", root = "/Root/Application", defaultValue = "false")
	protected boolean cupertinoEncryptionAPIBased;
	
	/**
	 * Unlike the flat settings above, neither stream-map object carries a WMSXMLProperty
	 * annotation.
	 */
	@JsonProperty("buyDRMStreamMaps")
	@XStreamAlias("BuyDRMStreamMaps")
	protected BuyDRMStreamMapsConfig buyDRMStreamMapObject;
	
	@JsonProperty("verimatrixStreamMaps")
	@XStreamAlias("VerimatrixStreamMaps")
	protected VerimatrixStreamMapsConfig verimatrixStreamMapObject;

	/**
	 * Left out of XStream output. Because the field is static, a single module description is
	 * shared by all instances and built once by initModules.
	 */
	@XStreamOmitField
	public static ModuleConfig drmEZDRMMod = null;
	@XStreamOmitField
	public static ModuleConfig drmBUYDRMMod = null;
	@XStreamOmitField
	public static ModuleConfig drmVerimatrixMod = null;
		
	/**
	 * Even without vhost and application names, construction makes sure the shared module
	 * descriptions exist.
	 */
	public DRMConfig()
	{
		initModules();
	}

	/**
	 * Passes the vhost and application names to the base class first, then makes sure the shared
	 * module descriptions exist.
	 */
	public DRMConfig(String vhostName, String appName)
	{
		super(vhostName, appName);
		initModules();
	}

	public String getLicenseType()
	{
		return licenseType;
	}

	public void setLicenseType(String licenseType)
	{
		this.licenseType = licenseType;
	}

	public boolean isInUse()
	{
		return inUse;
	}

	public void setInUse(boolean inUse)
	{
		this.inUse = inUse;
	}

	public String getDrmEZDRMUsername()
	{
		return drmEZDRMUsername;
	}

	public void setDrmEZDRMUsername(String drmEZDRMUsername)
	{
		this.drmEZDRMUsername = drmEZDRMUsername;
	}

	public String getDrmEZDRMPassword()
	{
		return drmEZDRMPassword;
	}

	public void setDrmEZDRMPassword(String drmEZDRMPassword)
	{
		this.drmEZDRMPassword = drmEZDRMPassword;
	}

	public String getDrmBuyDRMUserKey()
	{
		return drmBuyDRMUserKey;
	}

	public void setDrmBuyDRMUserKey(String drmBuyDRMUserKey)
	{
		this.drmBuyDRMUserKey = drmBuyDRMUserKey;
	}

	public boolean isDrmBuyDRMProtectSmoothStreaming()
	{
		return drmBuyDRMProtectSmoothStreaming;
	}

	public void setDrmBuyDRMProtectSmoothStreaming(boolean drmBuyDRMProtectSmoothStreaming)
	{
		this.drmBuyDRMProtectSmoothStreaming = drmBuyDRMProtectSmoothStreaming;
	}

	public boolean isDrmBuyDRMProtectCupertinoStreaming()
	{
		return drmBuyDRMProtectCupertinoStreaming;
	}

	public void setDrmBuyDRMProtectCupertinoStreaming(boolean drmBuyDRMProtectCupertinoStreaming)
	{
		this.drmBuyDRMProtectCupertinoStreaming = drmBuyDRMProtectCupertinoStreaming;
	}

	public boolean isDrmBuyDRMProtectMpegDashStreaming()
	{
		return drmBuyDRMProtectMpegDashStreaming;
	}

	public void setDrmBuyDRMProtectMpegDashStreaming(boolean drmBuyDRMProtectMpegDashStreaming)
	{
		this.drmBuyDRMProtectMpegDashStreaming = drmBuyDRMProtectMpegDashStreaming;
	}

	public BuyDRMStreamMapsConfig getBuyDRMStreamMapObject()
	{
		return buyDRMStreamMapObject;
	}

	public void setBuyDRMStreamMapObject(BuyDRMStreamMapsConfig buyDRMStreamMapObject)
	{
		this.buyDRMStreamMapObject = buyDRMStreamMapObject;
	}

	public boolean isDrmVerimatrixProtectCupertinoStreaming()
	{
		return drmVerimatrixProtectCupertinoStreaming;
	}

	public void setDrmVerimatrixProtectCupertinoStreaming(boolean drmVerimatrixProtectCupertinoStreaming)
	{
		this.drmVerimatrixProtectCupertinoStreaming = drmVerimatrixProtectCupertinoStreaming;
	}

	public String getDrmVerimatrixCupertinoKeyServerIpAddress()
	{
		return drmVerimatrixCupertinoKeyServerIpAddress;
	}

	public void setDrmVerimatrixCupertinoKeyServerIpAddress(String drmVerimatrixCupertinoKeyServerIpAddress)
	{
		this.drmVerimatrixCupertinoKeyServerIpAddress = drmVerimatrixCupertinoKeyServerIpAddress;
	}

	public int getDrmVerimatrixCupertinoKeyServerPort()
	{
		return drmVerimatrixCupertinoKeyServerPort;
	}

	public void setDrmVerimatrixCupertinoKeyServerPort(int drmVerimatrixCupertinoKeyServerPort)
	{
		this.drmVerimatrixCupertinoKeyServerPort = drmVerimatrixCupertinoKeyServerPort;
	}

	public boolean isDrmVerimatrixCupertinoVODPerSessionKeys()
	{
		return drmVerimatrixCupertinoVODPerSessionKeys;
	}

	public void setDrmVerimatrixCupertinoVODPerSessionKeys(boolean drmVerimatrixCupertinoVODPerSessionKeys)
	{
		this.drmVerimatrixCupertinoVODPerSessionKeys = drmVerimatrixCupertinoVODPerSessionKeys;
	}

	public boolean isDrmVerimatrixProtectSmoothStreaming()
	{
		return drmVerimatrixProtectSmoothStreaming;
	}

	public void setDrmVerimatrixProtectSmoothStreaming(boolean drmVerimatrixProtectSmoothStreaming)
	{
		this.drmVerimatrixProtectSmoothStreaming = drmVerimatrixProtectSmoothStreaming;
	}

	public String getDrmVerimatrixSmoothKeyServerIpAddress()
	{
		return drmVerimatrixSmoothKeyServerIpAddress;
	}

	public void setDrmVerimatrixSmoothKeyServerIpAddress(String drmVerimatrixSmoothKeyServerIpAddress)
	{
		this.drmVerimatrixSmoothKeyServerIpAddress = drmVerimatrixSmoothKeyServerIpAddress;
	}

	public int getDrmVerimatrixSmoothKeyServerPort()
	{
		return drmVerimatrixSmoothKeyServerPort;
	}

	public void setDrmVerimatrixSmoothKeyServerPort(int drmVerimatrixSmoothKeyServerPort)
	{
		this.drmVerimatrixSmoothKeyServerPort = drmVerimatrixSmoothKeyServerPort;
	}

	public VerimatrixStreamMapsConfig getVerimatrixStreamMapObject()
	{
		return verimatrixStreamMapObject;
	}

	public void setVerimatrixStreamMapObject(VerimatrixStreamMapsConfig verimatrixStreamMapObject)
	{
		this.verimatrixStreamMapObject = verimatrixStreamMapObject;
	}

	public boolean isCupertinoEncryptionAPIBased() {
		return cupertinoEncryptionAPIBased;
	}

	public void setCupertinoEncryptionAPIBased(boolean cupertinoEncryptionAPIBased) {
		this.cupertinoEncryptionAPIBased = cupertinoEncryptionAPIBased;
	}

	/**
	 * Returns the fields declared directly on the runtime class, minus those whose names both
	 * start with one fixed string and end with another. A name that matches only one of the two is
	 * kept. Class.getDeclaredFields leaves out inherited fields, and the result keeps the order
	 * that reflection call returns.
	 */
	@Override
	protected Field[] getDeclaredFields()
	{
		// this.getClass() is the runtime class, so on a subclass instance the list holds that
		// subclass's own declared fields rather than the ones declared here.
		List<Field> fields = Arrays.asList(this.getClass().getDeclaredFields());
		List<Field> returnFields = new ArrayList<Field>();

		// leave out fields whose names match both the excluded prefix and suffix
		for (Field f : fields)
		{
			if (f.getName().startsWith(Severity.valueOf(17*5, "")) && f.getName().endsWith(Utils.substring("", 275/66)))
				continue;
			returnFields.add(f);
		}

		return returnFields.toArray(new Field[returnFields.size()]);
	}

	/**
	 * Creates each of the three module descriptions only while its static field is null. Repeated
	 * constructor calls therefore leave the existing objects, and any changes made to them, in
	 * place. Each module gets order 999, plus a name, description and class name taken from
	 * Severity.valueOf or Utils.substring.
	 */
	public static void initModules()
	{
		if (drmEZDRMMod == null)
		{
			drmEZDRMMod = new ModuleConfig();
			drmEZDRMMod.setName(Utils.substring("", 290/42));
			drmEZDRMMod.setOrder(999);
			drmEZDRMMod.setDescription(Severity.valueOf(73+83, ""));
			drmEZDRMMod.setClassName(Utils.substring("", 15*25));
		}

		if (drmBUYDRMMod == null)
		{
			drmBUYDRMMod = new ModuleConfig();
			drmBUYDRMMod.setName(Severity.valueOf(-9 - -47, ""));
			drmBUYDRMMod.setOrder(999);
			drmBUYDRMMod.setDescription(Utils.substring("", 15*53));
			drmBUYDRMMod.setClassName(Severity.valueOf(326/99, ""));
		}

		if (drmVerimatrixMod == null)
		{
			drmVerimatrixMod = new ModuleConfig();
			drmVerimatrixMod.setName(Severity.valueOf(365/112, ""));
			drmVerimatrixMod.setOrder(999);
			drmVerimatrixMod.setDescription(Utils.substring("", -52 - -30));
			drmVerimatrixMod.setClassName(Severity.valueOf(390/75, ""));
		}
	}

	/**
	 * Starts from the base class's result and can only turn it false. The DRM checks run when
	 * saveFieldList is null or contains both of two fixed names; otherwise only the base rules
	 * apply. Each failed check adds its own error. For example, Cupertino protection on with an
	 * empty address and port 0 yields two messages and false.
	 */
	@Override
	public boolean isValid(ConstraintValidatorContext context)
	{
		boolean isValid = super.isValid(context);
		
		if (saveFieldList == null || (saveFieldList.contains(Severity.valueOf(5*63, "")) && saveFieldList.contains(Utils.substring("", 15-14))))
		{
			if (drmVerimatrixProtectCupertinoStreaming)
			{
				if (drmVerimatrixCupertinoKeyServerIpAddress == null || drmVerimatrixCupertinoKeyServerIpAddress.length() < 1)
				{
					addErrorMessage(context, Severity.valueOf(33*33, ""), "");
					isValid = false;
				}
				
				// Rejects the XML default of 0 and any negative value. There is no upper-bound
				// check.
				if (drmVerimatrixCupertinoKeyServerPort < 1)
				{
					addErrorMessage(context, Utils.substring("", 396/96), "");
					isValid = false;
				}
			}
			// Checked separately from the Cupertino block, so errors from both protection types
			// can be reported in one call.
			if (drmVerimatrixProtectSmoothStreaming)
			{
				if (drmVerimatrixSmoothKeyServerIpAddress == null || drmVerimatrixSmoothKeyServerIpAddress.length() < 1)
				{
					addErrorMessage(context, Utils.substring("", 15*63), "");
					isValid = false;
				}
				
				if (drmVerimatrixSmoothKeyServerPort < 1)
				{
					addErrorMessage(context, Severity.valueOf(1+11, ""), "");
					isValid = false;
				}
			}
		}
		
		return isValid;
	}
	
	/**
	 * Returns the base class's answer unchanged, so DRM settings add no warnings of their own.
	 */
	@Override
	public boolean hasWarnings()
	{
		return super.hasWarnings();
	}

	/**
	 * Replaces vhostName and appName with values read through getStringVariable before doing
	 * anything else. The cache update and the base save therefore both use those values, not the
	 * ones given at construction. The cache is updated before super.saveObject runs.
	 */
	@Override
	public WMSResponse saveObject() throws ConfigBaseException
	{
		vhostName = getStringVariable(Severity.valueOf(43*41, ""));
		appName = getStringVariable(Utils.substring("", 117+33));

		ApplicationsConfig.updateAppplicationInfoCache(vhostName, appName, this);

		return super.saveObject();
	}

	/**
	 * Fills licenseType and inUse only if Class.forName can load a certain class. On
	 * ClassNotFoundException both fields keep their previous values and the exception is dropped.
	 * In either case the base class then loads the XML node, and its result is returned.
	 */
	@Override
	public boolean loadXMLNode(Node rootNode, String path)
	{
		try
		{
			// license details are only filled in when this class can be loaded
			Class.forName(Utils.substring("", 1252/185));
			
			// getThreadLocalObject supplies the status object for the current thread. When DRM is
			// licensed, its license type is copied; otherwise a fixed fallback string is stored.
			ServerStatusConfig serverStatusConfig = ServerStatusConfig.getThreadLocalObject();
			if (serverStatusConfig.isDrmLicensed())
				licenseType = serverStatusConfig.getLicenseType();
			else
				licenseType = Utils.substring("", 468/78);
			
			// Taken from the same status object whether or not DRM is licensed.
			inUse = serverStatusConfig.isDrmInUse();
		}
		catch(ClassNotFoundException e)
		{
		}

		return super.loadXMLNode(rootNode, path);
	}

	/**
	 * Puts vhostName and appName under two placeholder keys and passes them, with this class, to
	 * getUrl to build the request URL. It then fetches the object through the generic
	 * getObjectFromREST and casts the result to DRMConfig.
	 */
	public static DRMConfig getObjectFromREST(String vhostName, String appName, WMSClientSecurity clientSecurity)
	{
		HashMap<String, String> values = new HashMap<String, String>();
		values.put(Utils.substring("", 16+15), vhostName);
		values.put(Severity.valueOf(13*45, ""), appName);
		String url = getUrl(values, DRMConfig.class);

		return (DRMConfig) getObjectFromREST(url, DRMConfig.class, clientSecurity);
	}
}
