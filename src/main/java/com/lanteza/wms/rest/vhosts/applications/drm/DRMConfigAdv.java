/*
 * Describes the advanced DRM settings of one application and fetches them over REST. Each setting
 * field carries two annotations: one names its section, its key and its default value, and the
 * other ties it to a property under /Root/Application in Application.xml. Every setting is marked
 * to be left out of XStream output, and JSON auto-detection is turned off. Validation and warnings
 * come unchanged from the base class. The static getObjectFromREST methods fill in the REST
 * location template, add an optional suffix and return the object fetched from that URL.
 */
package com.lanteza.wms.rest.vhosts.applications.drm;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSXMLAdvSetting;
import com.lanteza.wms.rest.WMSXMLProperty;
import com.lanteza.wms.rest.vhosts.applications.ApplicationConfigAdvBase;

import java.util.HashMap;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;

/**
 * The REST location accepts only GET and PUT. Its placeholders are filled in by getUrl in
 * getObjectFromREST.
 */
@XStreamAlias("DRMAdv")
@JsonAutoDetect(JsonMethod.NONE)
@WMSConfig(xmlFilename = "Application.xml", restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/drm/adv", restVerbs = "GET,PUT")
@WMSDescription(text = "Application Advanced DRM", get = "Retrieves the advanced DRM configuration for the specified Application", put = "Updates the advanced DRM configuration for the specified Application")
public class DRMConfigAdv extends ApplicationConfigAdvBase
{
	/**
	 * This copy of the name is set only by the two-argument constructor and is never written out
	 * by XStream.
	 */
	@XStreamOmitField
	protected String name;
	
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="DRM-EZDRM", name="", hasDefault=true, defaultBoolean=false)
	@WMSXMLProperty(root="/Root/Application", name="")
	protected boolean drmEZDRMDebugLog;

	/**
	 * The fields below share one pattern: hasDefault=true with a defaultBoolean, defaultInt or
	 * defaultString gives the value used when the key is absent, and the section name groups
	 * related keys. For example, every boolean default here is false.
	 */
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="DRM-BuyDRM", name="drmBuyDRMDebugLog", hasDefault=true, defaultBoolean=false)
	@WMSXMLProperty(root="/Root/Application", name="drmBuyDRMDebugLog")
	protected boolean drmBuyDRMDebugLog;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="DRM-BuyDRM", name="drmBuyDRMActionLog", hasDefault=true, defaultBoolean=false)
	@WMSXMLProperty(root="/Root/Application", name="drmBuyDRMActionLog")
	protected boolean drmBuyDRMActionLog;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="DRM-BuyDRM", name="drmBuyDRMStreamNameMapFile", hasDefault=true, defaultString="")
	@WMSXMLProperty(root="/Root/Application", name="drmBuyDRMStreamNameMapFile")
	protected String drmBuyDRMStreamNameMapFile;
	
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="DRM-Verimatrix-Common", name="drmVerimatrixDebugLog", hasDefault=true, defaultBoolean=false)
	@WMSXMLProperty(root="/Root/Application", name="drmVerimatrixDebugLog")
	protected boolean drmVerimatrixDebugLog;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="DRM-Verimatrix-Common", name="drmVerimatrixUseBackdoorURL", hasDefault=true, defaultBoolean=false)
	@WMSXMLProperty(root="/Root/Application", name="drmVerimatrixUseBackdoorURL")
	protected boolean drmVerimatrixUseBackdoorURL;

	/**
	 * Ping interval and ping timeout both default to 4000. No units are enforced here.
	 */
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="DRM-Verimatrix-Common", name="drmVerimatrixPingInterval", hasDefault=true, defaultInt=4000)
	@WMSXMLProperty(root="/Root/Application", name="drmVerimatrixPingInterval")
	protected int drmVerimatrixPingInterval;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="DRM-Verimatrix-Common", name="drmVerimatrixPingTimeout", hasDefault=true, defaultInt=4000)
	@WMSXMLProperty(root="/Root/Application", name="drmVerimatrixPingTimeout")
	protected int drmVerimatrixPingTimeout;
	
	/**
	 * This key is the same property that VerimatrixStreamMapsConfig reads as the map file path.
	 * The default holds a ${...} variable reference, which that class expands with
	 * SystemUtils.expandEnvironmentVariables before opening the file.
	 */
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="DRM-Verimatrix-Common", name="drmVerimatrixStreamToResourceMapperPath", hasDefault=true, defaultString="${com.lanteza.wms.context.VHostConfigHome}/conf/verimatrixstreammap.txt")
	@WMSXMLProperty(root="/Root/Application", name="drmVerimatrixStreamToResourceMapperPath")
	protected String drmVerimatrixStreamToResourceMapperPath;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="DRM-Verimatrix-AppleHLS", name="drmVerimatrixCupertinoCallCreate", hasDefault=true, defaultBoolean=false)
	@WMSXMLProperty(root="/Root/Application", name="drmVerimatrixCupertinoCallCreate")
	protected boolean drmVerimatrixCupertinoCallCreate;
	
	/**
	 * A key rotation interval of 0 is the default. The position count below defaults to 1.
	 */
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="DRM-Verimatrix-AppleHLS", name="drmVerimatrixCupertinoKeyRotateInterval", hasDefault=true, defaultInt=0)
	@WMSXMLProperty(root="/Root/Application", name="drmVerimatrixCupertinoKeyRotateInterval")
	protected int drmVerimatrixCupertinoKeyRotateInterval;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="DRM-Verimatrix-AppleHLS", name="drmVerimatrixCupertinoDefaultPositionCount", hasDefault=true, defaultInt=1)
	@WMSXMLProperty(root="/Root/Application", name="drmVerimatrixCupertinoDefaultPositionCount")
	protected int drmVerimatrixCupertinoDefaultPositionCount;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="DRM-Verimatrix-AppleHLS", name="drmVerimatrixCupertinoLiveStreamPacketizer", hasDefault=true, defaultString="cupertinostreamingpacketizer")
	@WMSXMLProperty(root="/Root/Application", name="drmVerimatrixCupertinoLiveStreamPacketizer")
	protected String drmVerimatrixCupertinoLiveStreamPacketizer;
	
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="DRM-Verimatrix-AppleHLS", name="drmVerimatrixCupertinoKeyServerSecure", hasDefault=true, defaultBoolean=false)
	@WMSXMLProperty(root="/Root/Application", name="drmVerimatrixCupertinoKeyServerSecure")
	protected boolean drmVerimatrixCupertinoKeyServerSecure;
	
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="DRM-Verimatrix-AppleHLS", name="drmVerimatrixCupertinoRequestTimeout", hasDefault=true, defaultInt=5000)
	@WMSXMLProperty(root="/Root/Application", name="drmVerimatrixCupertinoRequestTimeout")
	protected int drmVerimatrixCupertinoRequestTimeout;
	
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="DRM-Verimatrix-AppleHLS", name="drmVerimatrixCupertinoIfFailFakeKey", hasDefault=true, defaultBoolean=false)
	@WMSXMLProperty(root="/Root/Application", name="drmVerimatrixCupertinoIfFailFakeKey")
	protected boolean drmVerimatrixCupertinoIfFailFakeKey;
	
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="DRM-Verimatrix-AppleHLS", name="drmVerimatrixCupertinoFailLicenseURL", hasDefault=true, defaultString="http://localhost")
	@WMSXMLProperty(root="/Root/Application", name="drmVerimatrixCupertinoFailLicenseURL")
	protected String drmVerimatrixCupertinoFailLicenseURL;
	
	/**
	 * The Smooth section repeats the AppleHLS keys for key server security, request timeout
	 * (default 5000), fake key on failure and failure license URL.
	 */
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="DRM-Verimatrix-Smooth", name="drmVerimatrixSmoothKeyServerSecure", hasDefault=true, defaultBoolean=false)
	@WMSXMLProperty(root="/Root/Application", name="drmVerimatrixSmoothKeyServerSecure")
	protected boolean drmVerimatrixSmoothKeyServerSecure;
	
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="DRM-Verimatrix-Smooth", name="drmVerimatrixSmoothRequestTimeout", hasDefault=true, defaultInt=5000)
	@WMSXMLProperty(root="/Root/Application", name="drmVerimatrixSmoothRequestTimeout")
	protected int drmVerimatrixSmoothRequestTimeout;
	
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="DRM-Verimatrix-Smooth", name="drmVerimatrixSmoothIfFailFakeKey", hasDefault=true, defaultBoolean=false)
	@WMSXMLProperty(root="/Root/Application", name="drmVerimatrixSmoothIfFailFakeKey")
	protected boolean drmVerimatrixSmoothIfFailFakeKey;
	
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="DRM-Verimatrix-Smooth", name="drmVerimatrixSmoothFailLicenseURL", hasDefault=true, defaultString="http://localhost")
	@WMSXMLProperty(root="/Root/Application", name="drmVerimatrixSmoothFailLicenseURL")
	protected String drmVerimatrixSmoothFailLicenseURL;


	/**
	 * Leaves the local name field null, because only the base no-argument constructor runs.
	 */
	public DRMConfigAdv()
	{
		super();
	}
	
	/**
	 * Passes both values to the base and also keeps the name in this class's own field.
	 */
	public DRMConfigAdv(String vhostName, String name)
	{
		super(vhostName, name);
		this.name = name;
	}

	/**
	 * Adds no DRM-specific warnings. The result is whatever the base class reports.
	 */
	@Override
	public boolean hasWarnings()
	{
		return super.hasWarnings();
	}

	/**
	 * Adds no DRM-specific checks, so validity depends only on the base class rules.
	 */
	@Override
	public boolean isValid(ConstraintValidatorContext context)
	{
		return super.isValid(context);
	}


	/**
	 * Passes an empty stream name, so the four-argument version adds no suffix and the URL is just
	 * the filled-in template.
	 */
	public static DRMConfigAdv getObjectFromREST(String vhostName, String appName, WMSClientSecurity security)
	{
		return getObjectFromREST(vhostName, appName, "", security);
	}
	
	/**
	 * Builds the path parameter map, lets getUrl expand the REST location for this class, adds the
	 * stream name if one is given, and casts the fetched object.
	 */
	public static DRMConfigAdv getObjectFromREST(String vhostName, String appName, String streamName, WMSClientSecurity security)
	{
		// This is a raw HashMap. Its keys come from Severity.valueOf and must match the names
		// getUrl looks up.
		HashMap pathParams = new HashMap();
		pathParams.put(Severity.valueOf(1301/204, ""), vhostName);
		pathParams.put(Severity.valueOf(871/221, ""), appName);
		String url = getUrl(pathParams, DRMConfigAdv.class);
		// A null or empty stream name leaves the URL unchanged. Otherwise the name is appended as
		// given.
		if(streamName != null && !streamName.isEmpty())
			url += "" + streamName;
		return (DRMConfigAdv) getObjectFromREST(url, DRMConfigAdv.class, security);
	}
}
