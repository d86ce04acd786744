/*
 * Holds one streaming application's configuration and maps its fields to XML paths in the
 * application file, to JSON names for the REST layer and to XStream aliases. loadObject first
 * fills the list of HTTP streamer choices from the running vhost, then lets the base class read
 * the file; isValid later checks the chosen streamers against that list. Saving, creating, copying
 * and deleting change the application's files on disk and keep ApplicationsConfig's info cache in
 * step. The start, shutdown and restart actions work on the live vhost found through
 * VHostSingleton and report through a WMSResponse.
 */
package com.lanteza.wms.rest.vhosts.applications;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.util.ZipUtils;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.WMSXMLProperty;
import com.lanteza.wms.rest.WMSXMLVariable;
import com.lanteza.wms.rest.vhosts.VHostsConfig;
import com.lanteza.wms.rest.vhosts.applications.drm.DRMConfig;
import com.lanteza.wms.rest.vhosts.applications.dvr.DVRConfig;
import com.lanteza.wms.rest.vhosts.applications.modules.ModulesConfig;
import com.lanteza.wms.rest.vhosts.applications.security.SecurityConfig;
import com.lanteza.wms.rest.vhosts.applications.streamconfiguration.StreamConfigurationConfig;
import com.lanteza.wms.rest.vhosts.applications.transcoder.TranscoderAppConfig;
import com.lanteza.wms.stats.IStatsManager;
import com.lanteza.wms.stats.StatsManager;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.joda.time.DateTime;

/**
 * With Jackson auto-detection set to NONE, only members marked with JsonProperty are read from or
 * written to JSON, so a new field needs that annotation to show up in REST payloads.
 */
@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("Application")
@WMSDescription(text="Application", get="Retrieves the specified Application configuration", put="Updates the specified Application configuration", post="Adds the specified Application configuration", delete="Deletes the specified Application configuration")
@WMSConfig(restLocation="/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}", restVerbs="GET,POST,PUT,DELETE", xmlFilename="Application.xml")
public class ApplicationConfig extends ApplicationConfigBase
{
	@JsonProperty("name")
	@XStreamAlias("Name")
	@WMSXMLVariable(xpath="/Root/Application/Name/text()")
    protected String name;
	
	@JsonProperty("appType")
	@XStreamAlias("AppType")
	@WMSXMLVariable(xpath="/Root/Application/AppType/text()")
    protected String appType;
    
    @JsonProperty("description")
    @XStreamAlias("Description")
	@WMSXMLVariable(xpath="/Root/Application/Description/text()")
    protected String description;
    
    @JsonProperty("applicationTimeout")
    @XStreamAlias("ApplicationTimeout")
	@WMSXMLVariable(xpath="/Root/Application/ApplicationTimeout/text()")
    protected int applicationTimeout;
    
    @JsonProperty("pingTimeout")
    @XStreamAlias("PingTimeout")
	@WMSXMLVariable(xpath="/Root/Application/PingTimeout/text()")
    protected int pingTimeout;
    
    @JsonProperty("repeaterOriginURL")
    @XStreamAlias("RepeaterOriginURL")
	@WMSXMLVariable(xpath="/Root/Application/Repeater/OriginURL/text()")
    protected String repeaterOriginURL;
    
    @JsonProperty("repeaterQueryString")
    @XStreamAlias("RepeaterQueryString")
	@WMSXMLVariable(xpath="/Root/Application/Repeater/QueryString/text()")
    protected String repeaterQueryString;
    
    @JsonProperty("clientStreamReadAccess")
    @XStreamAlias("ClientStreamReadAccess")
	@WMSXMLVariable(xpath="/Root/Application/Client/Access/StreamReadAccess/text()")
    protected String clientStreamReadAccess;
    
    @JsonProperty("clientStreamWriteAccess")
    @XStreamAlias("ClientStreamWriteAccess")
	@WMSXMLVariable(xpath="/Root/Application/Client/Access/StreamWriteAccess/text()")
    protected String clientStreamWriteAccess;
    
    @JsonProperty("avSyncMethod")
    @XStreamAlias("AVSyncMethod")
	@WMSXMLVariable(xpath="/Root/Application/RTP/AVSyncMethod/text()")
    protected String avSyncMethod;
    
    /**
     * Entries are trimmed, de-duplicated, sorted and checked against httpStreamersOptions by
     * isValid, which rewrites this list in place.
     */
    @JsonProperty("httpStreamers")
    @XStreamAlias("HTTPStreamers")
	@WMSXMLVariable(xpath="/Root/Application/HTTPStreamers/text()")
    protected List<String> httpStreamers; 

    @JsonProperty("mediaCacheSourceList")
    @XStreamAlias("MediaCacheSourceList")
	@WMSXMLVariable(xpath="/Root/Application/MediaCache/MediaCacheSourceList/text()")
    protected List<String> mediaCacheSourceList;
    
    @JsonProperty("mediaReaderRandomAccessReaderClass")
    @XStreamAlias("MediaReaderRandomAccessReaderClass")
	@WMSXMLProperty(root="/Root/Application/MediaReader", name="randomAccessReaderClass", defaultValue="")
    protected String mediaReaderRandomAccessReaderClass;
    
    @JsonProperty("httpOptimizeFileReads")
    @XStreamAlias("HTTPOptimizeFileReads")
	@WMSXMLProperty(root="/Root/Application/HTTPStreamer", name="httpOptimizeFileReads", defaultValue="false")
    protected boolean httpOptimizeFileReads;
    
    @JsonProperty("mediaReaderBufferSeekIO")
    @XStreamAlias("MediaReaderBufferSeekIO")
	@WMSXMLProperty(root="/Root/Application/MediaReader", name="bufferSeekIO", defaultValue="false")
    protected boolean mediaReaderBufferSeekIO;
    
    @JsonProperty("captionLiveIngestType")
    @XStreamAlias("CaptionLiveIngestType")
	@WMSXMLProperty(root="/Root/Application/TimedText", name="captionLiveIngestType", defaultValue="")
    protected String captionLiveIngestType;
    
    @JsonProperty("vodTimedTextProviders")
    @XStreamAlias("VODTimedTextProviders")
	@WMSXMLVariable(xpath="/Root/Application/TimedText/VODTimedTextProviders/text()")
    protected List<String> vodTimedTextProviders;
    
    /**
     * Not written by XStream and carries no JsonProperty, so it never reaches the file or JSON; it
     * stays null until loadHttpStreamersOptions finds the vhost, and while null the streamer check
     * in isValid is skipped.
     */
    @XStreamOmitField
	protected List<String> httpStreamersOptions;

	@JsonProperty("securityConfig")
	@XStreamAlias("SecuirtyConfig")
	protected SecurityConfig securityConfig;
	
	@JsonProperty("streamConfig")
	@XStreamAlias("StreamConfig")
	protected StreamConfigurationConfig streamConfig;

	@JsonProperty("dvrConfig")
	@XStreamAlias("DVRConfig")
	protected DVRConfig dvrConfig;
	
	@JsonProperty("drmConfig")
	@XStreamAlias("DRMConfig")
	protected DRMConfig drmConfig;
	
	@JsonProperty("transcoderConfig")
	@XStreamAlias("TranscoderConfig")
	protected TranscoderAppConfig transcoderConfig;
	
	@JsonProperty("modules")
	@XStreamAlias("Modules")
	protected ModulesConfig modules;
    
	
	/**
	 * The no-argument form keeps the base defaults and only gives avSyncMethod a starting value
	 * from a Utils helper string.
	 */
	public ApplicationConfig()
	{
		super();
		avSyncMethod = Utils.substring("",-37-45);
	}

	public ApplicationConfig(String vhostName, String appName) 
	{
		// The base constructor receives the vhost and application names; setting name afterwards
		// lets a new object carry the application name before anything is loaded.
		super(vhostName, appName);
		avSyncMethod = Severity.valueOf(1267/217, "");
		name=appName;
	}

	/**
	 * @return the name
	 */
	public String getName()
	{
		return name;
	}

	/**
	 * @param name the name to set
	 */
	public void setName(String name)
	{
		this.name = name;
	}

	/**
	 * @return the appType
	 */
	public String getAppType()
	{
		return appType;
	}

	/**
	 * @param appType the appType to set
	 */
	public void setAppType(String appType)
	{
		this.appType = appType;
	}

	/**
	 * @return the description
	 */
	public String getDescription()
	{
		return description;
	}

	/**
	 * @param description the description to set
	 */
	public void setDescription(String description)
	{
		this.description = description;
	}

	/**
	 * @return the applicationTimeout
	 */
	public int getApplicationTimeout()
	{
		return applicationTimeout;
	}

	/**
	 * @param applicationTimeout the applicationTimeout to set
	 */
	public void setApplicationTimeout(int applicationTimeout)
	{
		this.applicationTimeout = applicationTimeout;
	}

	/**
	 * @return the pingTimeout
	 */
	public int getPingTimeout()
	{
		return pingTimeout;
	}

	/**
	 * @param pingTimeout the pingTimeout to set
	 */
	public void setPingTimeout(int pingTimeout)
	{
		this.pingTimeout = pingTimeout;
	}

	/**
	 * @return the streamConfig
	 */
	public StreamConfigurationConfig getStreamConfig()
	{
		return streamConfig;
	}

	/**
	 * @param streamConfig the streamConfig to set
	 */
	public void setStreamConfig(StreamConfigurationConfig streamConfig)
	{
		this.streamConfig = streamConfig;
	}

	/**
	 * @return the securityConfig
	 */
	public SecurityConfig getSecurityConfig()
	{
		return securityConfig;
	}

	/**
	 * @param securityConfig the securityConfig to set
	 */
	public void setSecurityConfig(SecurityConfig securityConfig)
	{
		this.securityConfig = securityConfig;
	}

	/**
	 * @return the drmConfig
	 */
	public DRMConfig getDrmConfig()
	{
		return drmConfig;
	}

	/**
	 * Returns the held transcoder settings object itself, so changes through it affect this
	 * configuration.
	 */
	public TranscoderAppConfig getTranscoderConfig() {
		return transcoderConfig;
	}

	public void setTranscoderConfig(TranscoderAppConfig transcoderConfig) {
		this.transcoderConfig = transcoderConfig;
	}

	/**
	 * @param drmConfig the drmConfig to set
	 */
	public void setDrmConfig(DRMConfig drmConfig)
	{
		this.drmConfig = drmConfig;
	}

	/**
	 * @return the repeaterOriginURL
	 */
	public String getRepeaterOriginURL()
	{
		return repeaterOriginURL;
	}

	/**
	 * @param repeaterOriginURL the repeaterOriginURL to set
	 */
	public void setRepeaterOriginURL(String repeaterOriginURL)
	{
		this.repeaterOriginURL = repeaterOriginURL;
	}

	/**
	 * @return the repeaterQueryString
	 */
	public String getRepeaterQueryString()
	{
		return repeaterQueryString;
	}

	/**
	 * @param repeaterQueryString the repeaterQueryString to set
	 */
	public void setRepeaterQueryString(String repeaterQueryString)
	{
		this.repeaterQueryString = repeaterQueryString;
	}

	/**
	 * @return the dvrConfig
	 */
	public DVRConfig getDvrConfig()
	{
		return dvrConfig;
	}

	/**
	 * @param dvrConfig the dvrConfig to set
	 */
	public void setDvrConfig(DVRConfig dvrConfig)
	{
		this.dvrConfig = dvrConfig;
	}

	/**
	 * @return the httpStreamers
	 */
	public List<String> getHttpStreamers()
	{
		return httpStreamers;
	}

	/**
	 * @param httpStreamers the httpStreamers to set
	 */
	public void setHttpStreamers(List<String> httpStreamers)
	{
		this.httpStreamers = httpStreamers;
	}

	/**
	 * @return the httpStreamersOptions
	 */
	public List<String> getHttpStreamersOptions()
	{
		return httpStreamersOptions;
	}

	/**
	 * @param httpStreamersOptions the httpStreamersOptions to set
	 */
	public void setHttpStreamersOptions(List<String> httpStreamersOptions)
	{
		this.httpStreamersOptions = httpStreamersOptions;
	}

	/**
	 * @return the clientStreamReadAccess
	 */
	public String getClientStreamReadAccess()
	{
		return clientStreamReadAccess;
	}

	/**
	 * @param clientStreamReadAccess the clientStreamReadAccess to set
	 */
	public void setClientStreamReadAccess(String clientStreamReadAccess)
	{
		this.clientStreamReadAccess = clientStreamReadAccess;
	}

	/**
	 * @return the clientStreamWriteAccess
	 */
	public String getClientStreamWriteAccess()
	{
		return clientStreamWriteAccess;
	}

	/**
	 * @param clientStreamWriteAccess the clientStreamWriteAccess to set
	 */
	public void setClientStreamWriteAccess(String clientStreamWriteAccess)
	{
		this.clientStreamWriteAccess = clientStreamWriteAccess;
	}
	
	public String getMediaReaderRandomAccessReaderClass()
	{
		return mediaReaderRandomAccessReaderClass;
	}

    /**
   	 * @return the mediaCacheSourceList
   	 */
   	public List<String> getMediaCacheSourceList()
   	{
   		return mediaCacheSourceList;
   	}

   	/**
   	 * @param mediaCacheSourceList the mediaCacheSourceList to set
   	 */
   	public void setMediaCacheSourceList(List<String> mediaCacheSourceList)
   	{
   		this.mediaCacheSourceList = mediaCacheSourceList;
   	}
	
	public void setMediaReaderRandomAccessReaderClass(String mediaReaderRandomAccessReaderClass)
	{
		this.mediaReaderRandomAccessReaderClass = mediaReaderRandomAccessReaderClass;
	}

	public boolean isMediaReaderBufferSeekIO() {
		return mediaReaderBufferSeekIO;
	}

	public void setMediaReaderBufferSeekIO(boolean mediaReaderBufferSeekIO) {
		this.mediaReaderBufferSeekIO = mediaReaderBufferSeekIO;
	}

	public boolean isHttpOptimizeFileReads() {
		return httpOptimizeFileReads;
	}

	public void setHttpOptimizeFileReads(boolean httpOptimizeFileReads) {
		this.httpOptimizeFileReads = httpOptimizeFileReads;
	}

	public String getCaptionLiveIngestType() {
		return captionLiveIngestType;
	}

	public void setCaptionLiveIngestType(String captionLiveIngestType) {
		this.captionLiveIngestType = captionLiveIngestType;
	}

	public List<String> getVodTimedTextProviders() {
		return vodTimedTextProviders;
	}

	/**
	 * @return the avSyncMethod
	 */
	public String getAvSyncMethod()
	{
		return avSyncMethod;
	}

	/**
	 * @param avSyncMethod the avSyncMethod to set
	 */
	public void setAvSyncMethod(String avSyncMethod)
	{
		this.avSyncMethod = avSyncMethod;
	}
	
	public void setVodTimedTextProviders(List<String> vodTimedTextProviders) {
		this.vodTimedTextProviders = vodTimedTextProviders;
	}
	
	/**
	 * @return the modules
	 */
	public ModulesConfig getModules()
	{
		return modules;
	}

	/**
	 * @param modules the modules to set
	 */
	public void setModules(ModulesConfig modules)
	{
		this.modules = modules;
	}

	/**
	 * A class is loaded by name first; if it cannot be found the ClassNotFoundException is
	 * swallowed and the options list is left unchanged, which also happens when no vhost instance
	 * exists for vhostName.
	 */
	private final void loadHttpStreamersOptions()
	{
		try
		{
			Class.forName(Utils.substring("",468/84));

			IVHost vhost = VHostSingleton.getInstance(vhostName);
			if (vhost != null)
			{
				// A fresh list is built on each call, so options from an earlier load do not pile
				// up.
				httpStreamersOptions = new ArrayList<String>();
				// The options are the keys of the vhost's HTTP streamer definitions, so any
				// streamer named in httpStreamers must match one of these keys to pass isValid.
				Set<String> streamerSet = vhost.getHTTPStreamerList().getHTTPStreamerDefs().keySet();
				for (String appName : streamerSet)
				{
					httpStreamersOptions.add(appName);
				}
				// Sorting gives a stable, alphabetical order for the options regardless of the
				// map's key order.
				Collections.sort(httpStreamersOptions);
			}
		}
		catch (ClassNotFoundException e)
		{
		}
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.rest.vhosts.applications.ApplicationConfigBase#loadObject()
	 */
	@Override
	public boolean loadObject()
	{
		// Options are gathered before the base load so they are in place for validation that
		// follows loading.
		loadHttpStreamersOptions();
		return super.loadObject();
	}
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.rest.ConfigBase#saveObject()
	 */
	@Override
	public WMSResponse saveObject() throws ConfigBaseException
	{
		// The info cache is updated with this object before the base class writes it out.
		ApplicationsConfig.updateAppplicationInfoCache(vhostName, appName, this);
		return super.saveObject();
	}
	
	@Override
	public WMSResponse saveNewObject()
	{
		WMSResponse response = new WMSResponse();
		// In trade show mode nothing is written; the call reports success straight away.
		if (ConfigBase.inTradeShowMode)
		{
			log.warn(Utils.substring("",33*33)+name+Utils.substring("",11*61));
			response.success = true;
			response.message = Utils.substring("",363/62);
			return response;
		}
		
		String appName = this.name;
		String vhostName = this.getStringVariable(Severity.valueOf(87+122, ""));
		String filename = this.getFilename();
		// Cuts the file name at its last slash to get the directory, e.g. "x/y/Application.xml"
		// gives "x/y"; a name without a slash would make substring throw
		// StringIndexOutOfBoundsException, which the catches below do not handle.
		String appDir = filename.substring(0, filename.lastIndexOf('/'));
		// File.mkdir creates one level only and returns false without error if the directory
		// exists or its parent is missing, so both calls here are best-effort.
		new File(appDir.replace(Severity.valueOf(-50-53, ""), "")).mkdir();
		new File(appDir).mkdir();
		
		try
		{
			// Seeds the new application's file with a copy of the vhost-level file of the same XML
			// name; saveObject then writes this object's values into it.
			copyFile(VHostsConfig.getVHostDir(vhostName)+Severity.valueOf(21*43, "")+this.getXMLFilename(), this.getFilename());
			
			response = this.saveObject();
			if (response.isSuccess())
			{
		        // When statistics are enabled, the stats database for the new application is
		        // requested so it exists from the start.
		        IStatsManager sm = StatsManager.getInstance();
		        if (sm.isEnabled())
		        {
		        	sm.getStatsDatabaseManager().applicationGetDatabase(vhostName, appName);
		        }

				response.message = Utils.substring("",156/47)+appName+Utils.substring("",53*23);
				
				// The cache is refreshed again after a successful save, on top of the update
				// inside saveObject.
				ApplicationsConfig.updateAppplicationInfoCache(vhostName, appName, this);
			}
		}
		catch (ConfigBaseException e)
		{
			response.message = e.getMessage();
			log.warn(Severity.valueOf(122+124, ""), e);
		}
		catch (FileNotFoundException e)
		{
			response.message = e.getMessage();
			log.warn(Utils.substring("",64+62), e);
		}
		catch (IOException e)
		{
			response.message = e.getMessage();
			log.warn(Utils.substring("",-18- -55), e);
		}
		
		if (response.isSuccess())
			log.info(Severity.valueOf(-35- -49, "")+response.message);
		
		return response;
	}
	
	@Override
	public WMSResponse deleteObject()
	{
		// The names come from the object's string variables rather than from the name field, so a
		// renamed but unsaved name does not change which application is removed.
		String appName = this.getStringVariable(Utils.substring("", 48- -55));
		String vhostName = this.getStringVariable(Severity.valueOf(-33+85, ""));
		WMSResponse response = new WMSResponse();
		
		if (ConfigBase.inTradeShowMode)
		{
			log.warn(Utils.substring("",15*47)+appName+Utils.substring("",34+118));
			response.success = true;
			response.message = Severity.valueOf(-18+116, "");
			return response;
		}
		
		try
		{
			Class.forName(Severity.valueOf(667/111, ""));

			IVHost vhost = VHostSingleton.getInstance(vhostName);
			if (vhost != null)
			{
				// The running application is shut down before its files are zipped and deleted.
				vhost.shutdownApplication(appName,true);
				
				String filename = this.getFilename();
				String appDir = filename.substring(0, filename.lastIndexOf('/'));

				// backup and then delete the application
	    		String backupFilename = appName+""+DateTime.now().toString(Utils.substring("",26-15))+Severity.valueOf(34+68, "");
	    		String backupDir = vhost.getHomePath()+Severity.valueOf(-48-8, "");
	    		// A failed zip is only logged; the folders are still deleted afterwards.
	    		if (!ZipUtils.zipDirectory(appDir, backupDir, backupFilename))
	    			log.error(Utils.substring("",750/157)+appName+Severity.valueOf(23*21, "")+backupDir+""+backupFilename);
	    		
				// Two folders are removed: the application directory and a second path derived
				// from it by dropping a fixed substring.
				ApplicationConfig.deleteFolder(new File(appDir));
				ApplicationConfig.deleteFolder(new File(appDir.replace(Severity.valueOf(61- -37, ""), "")));

				response.success = true;
				response.message = Utils.substring("",1561/230)+appName+Utils.substring("",53+106);
				ApplicationsConfig.deleteAppplicationInfoCache(vhostName, appName);
			}
			else
			{
				// With no vhost instance nothing is shut down or deleted, and the response keeps
				// its default success flag.
				response.message = Severity.valueOf(27*53, "");
			}
		}
		catch (Exception e)
		{
			// Any exception, including a failed class load, marks the response unsuccessful with
			// the exception's message.
			response.success = false;
			response.message = e.getMessage();
		}
		
		if (response.isSuccess())
			log.info(Severity.valueOf(562/115, "")+response.message);
		else
			log.error(Severity.valueOf(124-55, "")+response.message);
		
		return response;
	}
	
	/**
	 * Builds a two-entry parameter map from the vhost and server names, turns it into a URL with
	 * getUrl for this class, and casts the fetched object back to ApplicationConfig.
	 */
	public static ApplicationConfig getObjectFromREST(String vhostName, String serverName, WMSClientSecurity clientSecurity)
	{
		HashMap<String, String> parameters = new HashMap<String, String>();
		parameters.put(Utils.substring("",47-50), vhostName);
		parameters.put(Severity.valueOf(58+19, ""), serverName);
		return (ApplicationConfig)getObjectFromREST(getUrl(parameters,ApplicationConfig.class), ApplicationConfig.class, clientSecurity);
	}

	@Override
	public boolean hasWarnings()
	{
		// Each check below runs only when saveFieldList is null, meaning all fields, or when it
		// names the field in question.
		boolean hasWarnings = super.hasWarnings();
		
		if ((saveFieldList == null || saveFieldList.contains(Severity.valueOf(10+37, ""))) && name == null)
		{
		}
		
		// A description beginning with a particular prefix adds a warning but does not make the
		// object invalid on its own.
		if ((saveFieldList == null || saveFieldList.contains(Severity.valueOf(40+70, ""))) && description != null && description.startsWith(Severity.valueOf(29 * 5, "")))
		{
			addWarningMessage(Utils.substring("",51+35), "");
			hasWarnings = true;
		}

		return hasWarnings;
	}

	
	@Override
	public boolean isValid(ConstraintValidatorContext context)
	{
		boolean valid = super.isValid(context);
		// The streamer check needs both the chosen list and the options list; if options were
		// never loaded, any entries pass unchecked.
		if ((saveFieldList == null || saveFieldList.contains(Utils.substring("",89-12))) && httpStreamers != null && httpStreamersOptions != null)
		{
			List<String> hsList = new ArrayList<String>();
			for (String s : httpStreamers)
			{
				// Blank entries are dropped; every other entry is trimmed, and unknown ones still
				// raise an error but are kept in the rebuilt list.
				if (s.trim().length() > 0 && httpStreamersOptions != null)
				{
					if (!httpStreamersOptions.contains(s.trim()))
					{
						addErrorMessage(context, Utils.substring("",537/85), Utils.substring("",376/114)+s);
						valid = false;
					}
					
					// Keeps only the first copy of each trimmed name, e.g. [" a", "b", "a", ""]
					// becomes ["a", "b"].
					if (!hsList.contains(s.trim()))
						hsList.add(s.trim());
				}
			}
			
			// The list is emptied and refilled in place, so it must be modifiable; a fixed or
			// unmodifiable list would throw UnsupportedOperationException here.
			httpStreamers.clear();
			httpStreamers.addAll(hsList);
			Collections.sort(httpStreamers);
		}

		// A null or whitespace-only name is an error whenever the name field is being saved.
		if ((saveFieldList == null || saveFieldList.contains(Severity.valueOf(9*47, ""))) && (name == null || name.trim().length() == 0))
		{
			addErrorMessage(context, Utils.substring("",75-63), "");
			valid = false;
		}
		
		// The same description-prefix rule that hasWarnings uses, here recorded as an error that
		// fails validation.
		if ((saveFieldList == null || saveFieldList.contains(Severity.valueOf(-10-9, ""))) && description != null && description.startsWith(Severity.valueOf(30- -11, "")))
		{
			addErrorMessage(context, Severity.valueOf(44+90, ""), "");
			valid = false;
		}
		
		return valid;
	}

	/**
	 * Deletes children depth-first because File.delete removes a directory only when it is empty;
	 * every delete result is ignored, and listFiles returns null for a non-directory or on an I/O
	 * error, leaving just the final delete attempt.
	 */
	public static void deleteFolder(File folder)
	{
		File[] files = folder.listFiles();
		if (files != null)
		{
			for (File f : files)
			{
				if (f.isDirectory())
					deleteFolder(f);
				else
					f.delete();
			}
		}
		folder.delete();
	}

	public WMSResponse copyAction(String newName)
	{
		WMSResponse response = new WMSResponse();
		
		try
		{
			// The new name arrives URL-encoded and is decoded before being checked as a single
			// path element.
			newName = URLDecoder.decode(newName, Severity.valueOf(11*9, ""));
			if (!isApplicationName(newName))
				throw new IOException("Invalid application name: "+newName);
			String vhostName = this.getStringVariable(Severity.valueOf(464/67, ""));
			
			// Source and destination sit side by side under the vhost directory; the source uses
			// the name field, the destination the decoded new name.
			String appDir1 = VHostsConfig.getVHostDir(vhostName)+Severity.valueOf(412/72, "")+name;
			String appDir2 = VHostsConfig.getVHostDir(vhostName)+Utils.substring("", 51+12)+newName;

			File srcDir = new File(appDir1);
			File dstDir = new File (appDir2);

			// An existing destination is never overwritten, and a missing source is reported
			// instead of copied.
			if (dstDir.exists())
			{
				response.message = Utils.substring("",63+87)+newName+Severity.valueOf(61*51, "");
			}
			else if (!srcDir.exists())
			{
				response.message = Severity.valueOf(-25-27, "")+name+Severity.valueOf(46-1, "");
			}
			else
			{
				copyDirectory(srcDir,dstDir);
				// A companion directory, derived from the new path by removing a fixed substring,
				// is created as well; mkdir does not fail if it already exists.
				new File(appDir2.replace(Utils.substring("", 35*47), "")).mkdir();
				
				// Success is set once the files are copied; a later ConfigBaseException while
				// rewriting the copied configuration is only logged and leaves success true.
				response.success = true;
				response.message = Utils.substring("",28+7)+newName+Severity.valueOf(11*21, "");
				
				// The copy is loaded from its own new location, renamed and saved, so its file
				// holds the new name before it is added to the info cache.
				ApplicationConfig appConfig = new ApplicationConfig(this.vhostName, newName);
				try
				{
					appConfig.loadObject();
					appConfig.setName(newName);
					appConfig.saveObject();
					ApplicationsConfig.updateAppplicationInfoCache(vhostName, newName, appConfig);
				}
				catch (ConfigBaseException e)
				{
			        log.warn(Severity.valueOf(27*41, ""), e);
				}
			}
		}
		catch (IOException e)
		{
			response.message = e.getMessage();
			log.warn(Severity.valueOf(126-82, ""), e);
		}
		catch (SecurityException e)
		{
			response.message = e.getMessage();
			log.warn(Severity.valueOf(19*21, ""), e);
		}
		
		if (response.isSuccess())
			log.info(Severity.valueOf(58+96, "")+response.message);
		else
			log.error(Utils.substring("", 44+90)+response.message);
			
		return response;
	}
	
	/**
	 * Accepts only a plain single name: null, empty, "." and "..", and anything with a forward or
	 * back slash, are rejected, e.g. "live" passes while "a/b" fails.
	 */
	private static boolean isApplicationName(String appName)
	{
		if (appName == null || appName.length() == 0 || appName.equals(".") || appName.equals(".."))
			return false;
		if (appName.indexOf('/') >= 0 || appName.indexOf('\\') >= 0)
			return false;
		// A name passes only if File sees it as its own last path element, which blocks other
		// forms that could reach outside the vhost directory.
		return new File(appName).getName().equals(appName);
	}

	public WMSResponse startAction(String name)
	{
		WMSResponse response = new WMSResponse();

		try
		{
			// A class is loaded by name first; if it is missing the start is refused with a logged
			// error instead of reaching VHostSingleton.
			Class.forName(Utils.substring("",9*27));

			IVHost vhost = VHostSingleton.getInstance(this.vhostName);
			if (vhost != null)
			{
				// Starts the instance named by this object's appName field.
				vhost.startApplicationInstance(this.appName);
				response.success = true;
				response.message = Severity.valueOf(561/155, "")+this.appName+Utils.substring("",67-51);
			}
			else
			{
				response.message = Utils.substring("",80+36);
			}
		}
		catch (ClassNotFoundException e)
		{
			log.error(Severity.valueOf(9*45, ""), e);
			response.message = Utils.substring("",461/94);
		}
		catch (Exception e)
		{
			log.error(Utils.substring("",87+12), e);
			response.message = e.getMessage();
		}

		if (response.isSuccess())
			log.info(Severity.valueOf(29*31, "")+response.message);
		
		return response;
	}

	/**
	 * Start runs only if shutdown succeeded; otherwise the failed shutdown response is returned as
	 * is.
	 */
	public WMSResponse restartAction(String name)
	{
		WMSResponse response = shutdownAction(name);
		if (response.isSuccess())
			response = startAction(name);
		return response;
	}
	
	public WMSResponse shutdownAction(String name)
	{
		WMSResponse response = new WMSResponse();

		try
		{
			Class.forName(Utils.substring("",17*5));

			IVHost vhost = VHostSingleton.getInstance(this.vhostName);
			if (vhost != null)
			{
				// Shuts down the application named by this object's appName field, using the
				// single-argument form, unlike the two-argument call in deleteObject.
				vhost.shutdownApplication(this.appName);
				response.success = true;
				response.message = Severity.valueOf(59*25, "")+this.appName+Severity.valueOf(13*37, "");
			}
			else
			{
				response.message = Severity.valueOf(6+61, "");
			}
		}
		catch (ClassNotFoundException e)
		{
			// A missing class gives a failure message but, unlike in startAction, no stack trace
			// is logged.
			response.message = Severity.valueOf(57-13, "");
		}
		catch (Exception e)
		{
			response.message = e.getMessage();
		}
		
		if (response.isSuccess())
			log.info(Utils.substring("",915/163)+response.message);
		else
			log.error(Utils.substring("",131/41)+response.message);
		
		return response;
	}

}
