/*
 * Holds an application's DVR settings and exposes them as a REST resource supporting GET and PUT.
 * Each field maps to a JSON name and an XStream element, and most fields also map to a location in
 * Application.xml. Loading goes through loadXMLNode: it first fills the license fields from the
 * thread's server status, then lets the base class read the annotated XML values. Saving reassigns
 * the vhost and application names, puts this object into the application info cache, and then
 * hands off to the base save. The static getObjectFromREST builds the resource URL from the two
 * names and fetches a DVRConfig using the given client security.
 */
package com.lanteza.wms.rest.vhosts.applications.dvr;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.WMSXMLProperty;
import com.lanteza.wms.rest.WMSXMLVariable;
import com.lanteza.wms.rest.server.ServerStatusConfig;
import com.lanteza.wms.rest.vhosts.applications.ApplicationConfigBase;
import com.lanteza.wms.rest.vhosts.applications.ApplicationsConfig;

import java.util.HashMap;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.w3c.dom.Node;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("DVR")
@WMSDescription(
	text="Application DVR",
	get="Retrieves the DVR configuration for the specified Application",
	put="Updates the DVR configuration for the specified Application"
)
@WMSConfig(
	restLocation="/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/dvr",
	restVerbs="GET,PUT",
	xmlFilename = "Application.xml"
)
public class DVRConfig extends ApplicationConfigBase
{
	/**
	 * Has no XML annotation, so it is not read from or written to Application.xml that way;
	 * loadXMLNode sets it from the server status.
	 */
	@JsonProperty("licenseType")
	@XStreamAlias("LicenseType")
	protected String licenseType;
	
	/**
	 * Like licenseType, this is filled from the server status during loadXMLNode rather than from
	 * the XML file.
	 */
	@JsonProperty("inUse")
	@XStreamAlias("InUse")
	protected boolean inUse;
	
	/**
	 * Unlike the DVR-section values, this flag is stored under the Manager element and reads as
	 * false when absent.
	 */
	@JsonProperty("dvrEnable")
	@XStreamAlias("DVREnable")
	@WMSXMLProperty(root="/Root/Application/Manager", name="DVREnable", defaultValue="false")
	protected boolean dvrEnable;
	
	/**
	 * Mapped as the text of an XPath node, so it has no declared default the way the
	 * property-style fields do.
	 */
	@JsonProperty("recorders")
	@XStreamAlias("Recorders")
	@WMSXMLVariable(xpath="/Root/Application/DVR/Recorders/text()")
	protected String recorders;
	
	@JsonProperty("store")
	@XStreamAlias("Store")
	@WMSXMLVariable(xpath="/Root/Application/DVR/Store/text()")
	protected String store;
	
	@JsonProperty("windowDuration")
	@XStreamAlias("WindowDuration")
	@WMSXMLVariable(xpath="/Root/Application/DVR/WindowDuration/text()")
	protected int windowDuration;
	
	@JsonProperty("storageDir")
	@XStreamAlias("StorageDir")
	@WMSXMLVariable(xpath="/Root/Application/DVR/StorageDir/text()")
	protected String storageDir;
	
	@JsonProperty("archiveStrategy")
	@XStreamAlias("ArchiveStrategy")
	@WMSXMLVariable(xpath="/Root/Application/DVR/ArchiveStrategy/text()")
	protected String archiveStrategy;
	
	@JsonProperty("dvrOnlyStreaming")
	@XStreamAlias("DVROnlyStreaming")
	@WMSXMLProperty(root="/Root/Application/Manager", name="DVROnlyStreaming", defaultValue="false")
	protected boolean dvrOnlyStreaming;
	
	/**
	 * Stored under the DVR element; when the property is absent it defaults to true, not false.
	 */
	@JsonProperty("startRecordingOnStartup")
	@XStreamAlias("StartRecordingOnStartup")
	@WMSXMLProperty(root="/Root/Application/DVR", name="startRecordingOnStartup", defaultValue="true")
	protected boolean startRecordingOnStartup;
	
	@JsonProperty("dvrEncryptionSharedSecret")
	@XStreamAlias("DVREncryptionSharedSecret")
	@WMSXMLProperty(root="/Root/Application/DVR", name="dvrEncryptionSharedSecret", defaultValue="")
	protected String dvrEncryptionSharedSecret;
	
	@JsonProperty("dvrMediaCacheEnabled")
	@XStreamAlias("DVRMediaCacheEnabled")
	@WMSXMLProperty(root="/Root/Application/DVR", name="dvrMediaCacheEnabled", defaultValue="false")
	protected boolean dvrMediaCacheEnabled;
	
	@JsonProperty("httpRandomizeMediaName")
	@XStreamAlias("HTTPRandomizeMediaName")
	@WMSXMLProperty(root="/Root/Application/DVR", name="httpRandomizeMediaName", defaultValue="false")
	protected boolean httpRandomizeMediaName;
	
	
	public DVRConfig()
	{
		super();
	}
	
	/**
	 * The names are handed to the base class, which uses them to locate this application's
	 * configuration.
	 */
	public DVRConfig(String vhostName, String appName)
	{
		super(vhostName, appName);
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

	public boolean isDvrEnable()
	{
		return dvrEnable;
	}

	public void setDvrEnable(boolean dvrEnable)
	{
		this.dvrEnable = dvrEnable;
	}

	public String getRecorders()
	{
		return recorders;
	}

	public void setRecorders(String recorders)
	{
		this.recorders = recorders;
	}

	public String getStore()
	{
		return store;
	}

	public void setStore(String store)
	{
		this.store = store;
	}

	public int getWindowDuration()
	{
		return windowDuration;
	}

	public void setWindowDuration(int windowDuration)
	{
		this.windowDuration = windowDuration;
	}

	public String getStorageDir()
	{
		return storageDir;
	}

	public void setStorageDir(String storageDir)
	{
		this.storageDir = storageDir;
	}

	public String getArchiveStrategy()
	{
		return archiveStrategy;
	}

	public void setArchiveStrategy(String archiveStrategy)
	{
		this.archiveStrategy = archiveStrategy;
	}

	public boolean isDvrOnlyStreaming()
	{
		return dvrOnlyStreaming;
	}

	public void setDvrOnlyStreaming(boolean dvrOnlyStreaming)
	{
		this.dvrOnlyStreaming = dvrOnlyStreaming;
	}

	public boolean isStartRecordingOnStartup()
	{
		return startRecordingOnStartup;
	}

	public void setStartRecordingOnStartup(boolean startRecordingOnStartup)
	{
		this.startRecordingOnStartup = startRecordingOnStartup;
	}

	public String getDvrEncryptionSharedSecret()
	{
		return dvrEncryptionSharedSecret;
	}

	public void setDvrEncryptionSharedSecret(String dvrEncryptionSharedSecret)
	{
		this.dvrEncryptionSharedSecret = dvrEncryptionSharedSecret;
	}

	public boolean isDvrMediaCacheEnabled()
	{
		return dvrMediaCacheEnabled;
	}

	public void setDvrMediaCacheEnabled(boolean dvrMediaCacheEnabled)
	{
		this.dvrMediaCacheEnabled = dvrMediaCacheEnabled;
	}

	public boolean isHttpRandomizeMediaName()
	{
		return httpRandomizeMediaName;
	}

	public void setHttpRandomizeMediaName(boolean httpRandomizeMediaName)
	{
		this.httpRandomizeMediaName = httpRandomizeMediaName;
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
	public WMSResponse saveObject() throws ConfigBase.ConfigBaseException
	{
		// Both names are reassigned before the cache call, so the cache entry uses these values
		// rather than whatever the constructor set.
		vhostName = getStringVariable(Severity.valueOf(23*47, "ortoiP~-$"));
		appName = getStringVariable(Utils.substring("*<=\0.=4", 3*25));
		// The cache is updated before the base save runs, so it already holds this object even if
		// saveObject then throws.
		ApplicationsConfig.updateAppplicationInfoCache(vhostName, appName, this);

		return super.saveObject();
	}

	@Override
	public boolean loadXMLNode(Node appNode, String appPath)
	{
		// If the class looked up on the next line is missing, the catch leaves licenseType and
		// inUse unchanged and loading still continues.
		try
		{
			// license details are only filled in when this class is present
			Class.forName(Severity.valueOf(329/88, "`kh(pg~pj\"zc|>bwabpd9K|hmyo"));
			// The status is taken from the current thread, so it reflects whatever
			// ServerStatusConfig was set up for this request's thread.
			ServerStatusConfig status = ServerStatusConfig.getThreadLocalObject();
			// A licensed server reports its own license type; otherwise a fixed string is stored
			// instead.
			if (status.isDvrLicensed())
				this.licenseType = status.getLicenseType();
			else
				this.licenseType = Severity.valueOf(214/38, "KisD`inb~kk");
			// Set whether or not DVR is licensed.
			this.inUse = status.isDvrInUse();
		}
		catch (ClassNotFoundException e)
		{
		}

		// Always reached, whether or not the license lookup succeeded, so the XML-mapped fields
		// are loaded in both cases.
		return super.loadXMLNode(appNode, appPath);
	}

	/**
	 * The two names fill the placeholders in the class's restLocation through getUrl; the fetched
	 * object is then cast to DVRConfig.
	 */
	public static DVRConfig getObjectFromREST(String vhostName, String appName, WMSClientSecurity security)
	{
		HashMap<String, String> params = new HashMap<String, String>();
		params.put(Utils.substring(")(.17\n$+\"", 59*45), vhostName);
		params.put(Severity.valueOf(832/148, "dvwFhgn"), appName);
		return (DVRConfig)getObjectFromREST(getUrl(params, DVRConfig.class), DVRConfig.class, security);
	}
}
