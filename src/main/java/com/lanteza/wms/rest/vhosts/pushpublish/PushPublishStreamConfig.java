/*
 * Holds the push-publish settings of one source stream and stores them as one line of a per-vhost
 * map text file, where the source stream name is paired with a JSON object of options. Loading
 * goes through indentXml, which parses the stream's line into extraOptions, and then
 * loadObjectFromFile, which moves each key that matches a field's WMSJSONVariable name into that
 * field by reflection. Saving builds the JSON from the annotated fields over the options already
 * in the file, then rewrites the file, replacing the stream's line or appending it. deleteObject
 * rewrites the file without that line, and compareTo and equals look only at sourceStreamName.
 */
package com.lanteza.wms.rest.vhosts.pushpublish;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.ShortObject;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSJSONVariable;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.vhosts.VHostsConfig;
import com.lanteza.wms.util.PushPublishUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.HashMap;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.ObjectMapper;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
@XStreamAlias("PushPublishStream")
@WMSDescription(text="VHost PushPublish Stream", get="Retrieves the specified PushPublish Stream configuration", put="Updates the specified PushPublish Stream configuration", post="Adds the specified PushPublish Stream configuration", delete="Deletes the specified PushPublish Stream configuration")
@WMSConfig(restLocation="/v2/servers/{serverName}/vhosts/{vhostName}/pushpublish/sourcestreams/{sourceStreamName}", restVerbs="GET,POST,PUT,DELETE", xmlFilename="PushPublishMap.txt")
public class PushPublishStreamConfig extends ConfigBase implements Comparable<PushPublishStreamConfig>
{
	/**
	 * Not written by XStream; set by the two-argument constructor, and replaced by a request
	 * variable in getBaseDir and saveObjectToFile.
	 */
	@XStreamOmitField
	protected String vhostName;
	
    /**
     * Names the line in the map file; having no WMSJSONVariable, it is never copied into or out of
     * the JSON options by the reflective loops.
     */
    @JsonProperty("sourceStreamName")
    @XStreamAlias("SourceStreamName")
	protected String sourceStreamName;
	
    @JsonProperty("profile")
    @XStreamAlias("Profile")
    @WMSJSONVariable(name="profile")
	protected String profile;
	
    @JsonProperty("streamName")
    @XStreamAlias("StreamName")
    @WMSJSONVariable(name="streamName")
	protected String streamName;
	
    @JsonProperty("host")
    @XStreamAlias("Host")
    @WMSJSONVariable(name="host")
	protected String host;
	
    /**
     * Kept as text, so loading assigns the raw JSON value without numeric parsing.
     */
    @JsonProperty("port")
    @XStreamAlias("Port")
    @WMSJSONVariable(name="port")
	protected String port;
	
    @JsonProperty("application")
    @XStreamAlias("Application")
    @WMSJSONVariable(name="application")
	protected String applicationName;
	
    @JsonProperty("applicationInstance")
    @XStreamAlias("ApplicationInstance")
    @WMSJSONVariable(name="applicationInstance")
	protected String applicationInstance;

    @JsonProperty("userName")
    @XStreamAlias("UserName")
    @WMSJSONVariable(name="userName")
	protected String userName;
	
    @JsonProperty("password")
    @XStreamAlias("Password")
    @WMSJSONVariable(name="password")
	protected String password;
	
    @JsonProperty("akamai.network")
    @XStreamAlias("Akamai.Network")
    @WMSJSONVariable(name="akamai.network")
	protected String akamai_network;

    @JsonProperty("akamai.streamId")
    @XStreamAlias("Akamai.StreamId")
    @WMSJSONVariable(name="akamai.streamId")
	protected String akamai_streamId;

    /**
     * With hasDefault set, saving writes this only when it differs from false.
     */
    @JsonProperty("akamai.sendToBackupServer")
    @XStreamAlias("Akamai.SendToBackupServer")
    @WMSJSONVariable(name="akamai.sendToBackupServer", hasDefault=true, defaultBoolean=false)
	protected boolean akamai_sendToBackupServer = false;
	
    /**
     * Default is true, so saving writes "false" and omits true.
     */
    @JsonProperty("akamai.HDNetwork")
    @XStreamAlias("Akamai.HDNetwork")
    @WMSJSONVariable(name="akamai.HDNetwork", hasDefault=true, defaultBoolean=true)
	protected boolean akamai_HDNetwork = true;
    
    @JsonProperty("akamai.hostId")
    @XStreamAlias("Akamai.hostId")
    @WMSJSONVariable(name="akamai.hostId")
	protected String akamai_hostId;

    @JsonProperty("akamai.eventName")
    @XStreamAlias("Akamai.eventName")
    @WMSJSONVariable(name="akamai.eventName")
	protected String akamai_eventName;

    @JsonProperty("adaptiveGroups")
    @XStreamAlias("AdaptiveGroups")
    @WMSJSONVariable(name="adaptiveGroups")
    protected String adaptiveGroups;
    
    @JsonProperty("cupertino.renditions")
    @XStreamAlias("Cupertino.renditions")
    @WMSJSONVariable(name = "cupertino.renditions")
    protected String cupertino_renditions;
	
    @JsonProperty("sendStreamCloseCommands")
    @XStreamAlias("SendStreamCloseCommands")
    @WMSJSONVariable(name="sendStreamCloseCommands", hasDefault=true, defaultBoolean=false)
	protected boolean sendStreamCloseCommands = false;

    @JsonProperty("sendOriginalTimecodes")
    @XStreamAlias("SendOriginalTimecodes")
    @WMSJSONVariable(name="sendOriginalTimecodes", hasDefault=true, defaultBoolean=false)
	protected boolean sendOriginalTimecodes = false;

    /**
     * No default is declared, so any non-empty value is written on save.
     */
    @JsonProperty("originalTimecodeThreshold")
    @XStreamAlias("OriginalTimecodeThreshold")
    @WMSJSONVariable(name="originalTimecodeThreshold")
	protected String originalTimecodeThreshold;
	
    @JsonProperty("videoPort")
    @XStreamAlias("VideoPort")
    @WMSJSONVariable(name="videoPort")
	protected String videoPort;
	
    @JsonProperty("audioPort")
    @XStreamAlias("AudioPort")
    @WMSJSONVariable(name="audioPort")
	protected String audioPort;
	
    @JsonProperty("streamWaitTimeout")
    @XStreamAlias("StreamWaitTimeout")
    @WMSJSONVariable(name="streamWaitTimeout")
	protected String streamWaitTimeout;

    @JsonProperty("rtpWrap")
    @XStreamAlias("RTPWrap")
    @WMSJSONVariable(name="rtpWrap")
	protected String rtpWrap;
    
    /**
     * Saving omits 63 and writes other values as text, e.g. 30 is stored as "30" and parsed back
     * with Integer.parseInt on load.
     */
    @JsonProperty("timeToLive")
    @XStreamAlias("TimeToLive")
    @WMSJSONVariable(name="timeToLive", hasDefault=true, defaultInt=63)
	protected int timeToLive = 63;
	
    /**
     * Holds the stream's parsed JSON; after loading, only keys no field claimed remain, or null
     * when none are left. Without WMSJSONVariable it is not itself one of the saved fields.
     */
    @JsonProperty("extraOptions")
    @XStreamAlias("ExtraOptions")
	protected HashMap<String, Object> extraOptions;
    
    @JsonProperty("debugLog")
    @XStreamAlias("DebugLog")
    @WMSJSONVariable(name="debugLog", hasDefault=true, defaultBoolean=false)
	protected boolean debugLog = false;

    @JsonProperty("debugPackets")
    @XStreamAlias("DebugPackets")
    @WMSJSONVariable(name="debugPackets", hasDefault=true, defaultBoolean=false)
	protected boolean debugPackets = false;

	/**
	 * Registers two key names with ConfigBase, each mapped to itself; no vhost or stream identity
	 * is set here.
	 */
	public PushPublishStreamConfig()
	{
        String firstKey = Utils.substring("", 117+106);
        addFieldForKeyMap(firstKey, firstKey);
        String secondKey = Severity.valueOf(-57-8, "");
        addFieldForKeyMap(secondKey, secondKey);
	}

	/**
	 * Takes the vhost and source stream identity, records both in the string key map, builds the
	 * URL, and registers two more field keys.
	 */
	public PushPublishStreamConfig(String vhostName, String sourceStreamName)
	{
		super();
		this.vhostName = vhostName;
		this.sourceStreamName = sourceStreamName;
		addToStringKeyMap(Severity.valueOf(5, ""), vhostName);
		addToStringKeyMap(Utils.substring("", 122-86), sourceStreamName);
		initUrl();
        String firstKey = Severity.valueOf(-13-(-26), "");
        addFieldForKeyMap(firstKey, firstKey);
        String secondKey = Severity.valueOf(2303, "");
        addFieldForKeyMap(secondKey, secondKey);
	}
	
	public String getProfile()
	{
		return profile;
	}

	public void setProfile(String profile)
	{
		this.profile = profile;
	}

	public String getHost()
	{
		return host;
	}

	public void setHost(String host)
	{
		this.host = host;
	}

	public String getSourceStreamName()
	{
		return sourceStreamName;
	}

	public void setSourceStreamName(String sourceStreamName)
	{
		this.sourceStreamName = sourceStreamName;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public String getApplicationName()
	{
		return applicationName;
	}

	public void setApplicationName(String applicationName)
	{
		this.applicationName = applicationName;
	}

	public String getPort()
	{
		return port;
	}

	public void setPort(String port)
	{
		this.port = port;
	}

	public String getUserName()
	{
		return userName;
	}

	public void setUserName(String userName)
	{
		this.userName = userName;
	}

	public String getPassword()
	{
		return password;
	}

	public void setPassword(String password)
	{
		this.password = password;
	}

	public String getVideoPort()
	{
		return videoPort;
	}

	public void setVideoPort(String videoPort)
	{
		this.videoPort = videoPort;
	}

	public String getAudioPort()
	{
		return audioPort;
	}

	public void setAudioPort(String audioPort)
	{
		this.audioPort = audioPort;
	}

	public String getRtpWrap()
	{
		return rtpWrap;
	}

	public void setRtpWrap(String rtpWrap)
	{
		this.rtpWrap = rtpWrap;
	}

	
	public String getApplicationInstance()
	{
		return applicationInstance;
	}

	public void setApplicationInstance(String applicationInstance)
	{
		this.applicationInstance = applicationInstance;
	}

	public String getAkamai_network()
	{
		return akamai_network;
	}

	public void setAkamai_network(String akamai_network)
	{
		this.akamai_network = akamai_network;
	}

	public String getAkamai_streamId()
	{
		return akamai_streamId;
	}

	public void setAkamai_streamId(String akamai_streamId)
	{
		this.akamai_streamId = akamai_streamId;
	}

	public boolean isAkamai_sendToBackupServer()
	{
		return akamai_sendToBackupServer;
	}

	public void setAkamai_sendToBackupServer(boolean akamai_sendToBackupServer)
	{
		this.akamai_sendToBackupServer = akamai_sendToBackupServer;
	}

	public boolean isAkamai_HDNetwork()
	{
		return akamai_HDNetwork;
	}

	public void setAkamai_HDNetwork(boolean akamai_HDNetwork)
	{
		this.akamai_HDNetwork = akamai_HDNetwork;
	}
	
	public boolean isSendStreamCloseCommands()
	{
		return sendStreamCloseCommands;
	}

	public void setSendStreamCloseCommands(boolean sendStreamCloseCommands)
	{
		this.sendStreamCloseCommands = sendStreamCloseCommands;
	}

	public boolean isSendOriginalTimecodes()
	{
		return sendOriginalTimecodes;
	}

	public void setSendOriginalTimecodes(boolean sendOriginalTimecodes)
	{
		this.sendOriginalTimecodes = sendOriginalTimecodes;
	}

	public String getOriginalTimecodeThreshold()
	{
		return originalTimecodeThreshold;
	}

	public void setOriginalTimecodeThreshold(String originalTimecodeThreshold)
	{
		this.originalTimecodeThreshold = originalTimecodeThreshold;
	}
	
	
	public String getStreamWaitTimeout()
	{
		return streamWaitTimeout;
	}

	public void setStreamWaitTimeout(String streamWaitTimeout)
	{
		this.streamWaitTimeout = streamWaitTimeout;
	}

	public int getTimeToLive()
	{
		return timeToLive;
	}


	public void setTimeToLive(int timeToLive)
	{
		this.timeToLive = timeToLive;
	}


	public HashMap<String, Object> getExtraOptions()
	{
		return extraOptions;
	}


	public void setExtraOptions(HashMap<String, Object> extraOptions)
	{
		this.extraOptions = extraOptions;
	}


	public boolean isDebugLog()
	{
		return debugLog;
	}


	public void setDebugLog(boolean debugLog)
	{
		this.debugLog = debugLog;
	}


	public boolean isDebugPackets()
	{
		return debugPackets;
	}


	public void setDebugPackets(boolean debugPackets)
	{
		this.debugPackets = debugPackets;
	}

	public String getAkamai_hostId()
	{
		return akamai_hostId;
	}

	public void setAkamai_hostId(String akamai_hostId)
	{
		this.akamai_hostId = akamai_hostId;
	}

	public String getAkamai_eventName()
	{
		return akamai_eventName;
	}

	public void setAkamai_eventName(String akamai_eventName)
	{
		this.akamai_eventName = akamai_eventName;
	}

	public String getAdaptiveGroups() {
		return adaptiveGroups;
	}

	public void setAdaptiveGroups(String adaptiveGroups) {
		this.adaptiveGroups = adaptiveGroups;
	}
	
	public String getCupertino_renditions() {
		return cupertino_renditions;
	}

	public void setCupertino_renditions(String cupertino_renditions) {
		this.cupertino_renditions = cupertino_renditions;
	}

	/**
	 * After base initialisation, copies two values from the request into the string key map.
	 */
	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		addToStringKeyMapFromRequest(Utils.substring("", 62-3));
		addToStringKeyMapFromRequest(Severity.valueOf(510/88, ""));
	}
	
	public String getVhostName()
	{
		return vhostName;
	}


	public void setVhostName(String vhostName)
	{
		this.vhostName = vhostName;
	}


	/**
	 * Each call overwrites vhostName with a request variable, so the constructor's value does not
	 * survive; a fixed suffix is then appended to that vhost's directory.
	 */
	protected String getBaseDir()
	{
		vhostName = getStringVariable(Utils.substring("", 37*27));
		String baseDir = VHostsConfig.getVHostDir(vhostName);
		baseDir += Utils.substring("", -25-42);
		return baseDir;
	}

	@Override
	public String getFilename()
	{
		// Calling this also resets vhostName through getBaseDir.
		return getBaseDir()+""+getXMLFilename();
	}

	/**
	 * True only when the stream collection for vhostName loads and some listed source stream id
	 * equals sourceStreamName; a failed load or a null list gives false.
	 */
	@Override
	protected boolean exists()
	{
		boolean found = false;
		
		PushPublishStreamsConfig pushPublishStreams = new PushPublishStreamsConfig(vhostName);
		found = pushPublishStreams.loadObject();
		if (found)
		{
			found = false;
			if(pushPublishStreams.getSourceStreams() != null)
			for(ShortObject sourceStream : pushPublishStreams.getSourceStreams())
			{
				// The OR keeps the result true once any id has matched.
				found |= sourceStream.getId().equals(sourceStreamName);
			}
		}
		
		return found;		
	}
	
	@Override
	@SuppressWarnings("unchecked")
	protected boolean loadObjectFromFile(String inputFilename)
	{
		// The result is set to true at the end of every run, including one where an exception was
		// logged.
		boolean found = false;
		
		// Fills extraOptions with the stream's parsed line first; the loop below takes its values
		// out of that map.
		indentXml(inputFilename);
		
		try
		{
			Field[] fields = getDeclaredFields();

			for(Field field : fields)
			{
				String value = null;
				WMSJSONVariable wmsJSONVariable = null;
				// Only annotated fields take part, so vhostName, sourceStreamName and extraOptions
				// are never set here.
				if ((wmsJSONVariable = field.getAnnotation(WMSJSONVariable.class)) != null)
				{
					String wmsJSONName = wmsJSONVariable.name();
					String fieldName = field.getName().replace("", "");
					// An empty annotation name falls back to the Java field name.
					if (wmsJSONName.isEmpty())
						wmsJSONName = fieldName;
					
					// The stored key found for this name is removed, so what stays in extraOptions
					// afterwards are options no field recognised.
					String key = PushPublishUtils.GetMapStringKey(extraOptions.keySet(), wmsJSONName);
					Object dummy = null;
					if (key != null)
						dummy = extraOptions.remove(key);

					if (dummy != null)
						value = dummy.toString();

					// A missing or null value leaves the field at its current value and records
					// the field name in missingVariables.
					if (value != null)
					{
						// Converts by field type: "70" sets timeToLive to 70, while "TRUE" and
						// "true" set a boolean to true and any other text sets it to false.
						// Non-numeric text for an int throws, which the catch below logs, and the
						// remaining fields are not visited.
						if (field.getType() == int.class)
							field.setInt(this,  Integer.parseInt(value));
						else if (field.getType() == long.class)
							field.setLong(this,  Long.parseLong(value));
						else if (field.getType() == String.class)
							field.set(this,  value);
						else if (field.getType() == boolean.class)
							field.setBoolean(this,  Boolean.parseBoolean(value));
						
						// Also removes the exact JSON name, for when the stored key differs from
						// it.
						extraOptions.remove(wmsJSONName);
					}
					else
					{
						missingVariables.add(fieldName);
					}
				}
			}

			// An empty leftover map becomes null, so no extra options are reported.
			if (extraOptions.size() == 0)
				extraOptions = null;
		}
		catch(Exception e)
		{
			logException(Severity.valueOf(-18-(-52), ""), e);
		}
			
		found = true;
				
		return found;
	}	

	// Reads the map file and loads the extra options of this source stream's entry
	@SuppressWarnings("unchecked")
	private final void indentXml(String inputFilename)
	{
		// A missing file leaves both version and extraOptions untouched.
		try
		{
			File inputFile = new File(inputFilename);
			if (inputFile.exists())
			{
				// The version is the file's last-modified time in milliseconds, written as decimal
				// text.
				version = inputFile.lastModified()+"";
					
				// Open the file
			    FileInputStream fstream = new FileInputStream(inputFilename);
			    DataInputStream in = new DataInputStream(fstream);
			    BufferedReader br = new BufferedReader(new InputStreamReader(in));
			    String strLine;
			    
			    boolean found = false;
			    
			    //Read File Line By Line
			    while ((strLine = br.readLine()) != null)   {

			    	strLine = strLine.trim();
			    	// Blank lines and lines starting with '-' or '#' are skipped.
			    	if(strLine.length() == 0 || strLine.charAt(0) == '-' || strLine.charAt(0) == '#')
			    		continue;

			    	String tokens[] = strLine.split("");
			    	// Each matching line replaces extraOptions, so if several match, the last one
			    	// wins.
			    	if (tokens.length > 1 && tokens[0].equals(sourceStreamName))
			    	{
			    		ObjectMapper mapper = new ObjectMapper();
			    		// Lenient parsing accepts unquoted names and single quotes, so
			    		// {profile:'x'} reads the same as {"profile":"x"}.
			    		mapper.configure(JsonParser.Feature.ALLOW_UNQUOTED_FIELD_NAMES, true);
			    		mapper.configure(JsonParser.Feature.ALLOW_SINGLE_QUOTES, true);
			    		extraOptions = (HashMap<String, Object>)mapper.readValue(tokens[1], HashMap.class);			    		
			    		found = true;
			    	}
			    }
			    br.close();
			    found = true;
			}
		}
		catch(Exception e)
		{
			// Errors are logged and not thrown; the caller continues with whatever extraOptions
			// held before.
			logException(Severity.valueOf(35*29, ""), e);
		}
	}	
	
	/**
	 * Delegates unchanged to ConfigBase.
	 */
	@Override
	public WMSResponse saveNewObject() throws ConfigBaseException
	{
		return super.saveNewObject();
	}

	@Override
	protected WMSResponse saveObjectToFile(String outputFilename)
	{
		WMSResponse response = new WMSResponse();
		// In inTradeShowMode nothing is written, yet the response reports success with a message.
		if (inTradeShowMode)
		{
			log.warn(Utils.substring("", 592/139)+outputFilename+Severity.valueOf(851/171, ""));
			response.success = true;
			response.message = Severity.valueOf(138/40, "");
			return response;
		}
		
		// The identity used to find and write the line comes from request variables, not the
		// constructor values.
		vhostName = getStringVariable(Severity.valueOf(880/199, ""));
		sourceStreamName = getStringVariable(Severity.valueOf(19*29, ""));

		// Starting from a fresh map and then loading the existing line keeps options that have no
		// field through the rewrite; one key is then dropped.
		extraOptions = new HashMap<String, Object>();
		indentXml(outputFilename);
		extraOptions.remove(Severity.valueOf(1180/219, ""));

		ObjectMapper mapper = new ObjectMapper();
		
		try
		{
			Field[] fields = getDeclaredFields();
			
			for(Field field : fields)
			{
				String value = null;
				WMSJSONVariable wmsJSONVariable = null;
				if ((wmsJSONVariable = field.getAnnotation(WMSJSONVariable.class)) != null)
				{
					String fieldName = field.getName();
					String wmsJSONName = wmsJSONVariable.name();
					if (wmsJSONName.isEmpty())
						wmsJSONName = fieldName;
					
					// When saveFieldList is set, fields missing from it are skipped, so their keys
					// keep whatever the existing line held.
					if (saveFieldList!=null && !saveFieldList.contains(fieldName))
						continue;														
					
					if (field.get(this) != null)
						value = field.get(this).toString();

					// Null and empty values are skipped, so an existing key for that name in the
					// old line stays as it was.
					if (value == null || value.isEmpty())
						continue;
					
					// Fields without a default are always written. With a default: ints are
					// written only when they differ from it, long fields are never written, String
					// fields are never written, and booleans are written only when they differ.
					boolean saveDefault = !wmsJSONVariable.hasDefault();
					if (!saveDefault)
					{
						if (field.getType() == int.class)
							saveDefault = wmsJSONVariable.defaultInt() != field.getInt(this);
						else if (field.getType() == long.class)
							continue;
						else if (field.getType() == String.class)
							;
						else if (field.getType() == boolean.class)
							saveDefault = wmsJSONVariable.defaultBoolean() != field.getBoolean(this);
					}
					
					// Values go in as text, e.g. false as "false", which the load path parses back
					// by field type.
					if (saveDefault)
						extraOptions.put(wmsJSONName, value);
				}
			}

			String extraOptionsJSON = mapper.writeValueAsString(extraOptions);
			
			// The entry has the same layout that indentXml and the line-matching loops below
			// expect.
			String newOptionsEntry = sourceStreamName+""+extraOptionsJSON;
			
		    // lineEnding is read from a system property and placed after each kept line.
		    String lineEnding	= System.getProperty(Utils.substring("", 26-40));
			String newFileValue = "";
			
			File outputFile = new File(outputFilename);
			// A new file holds only the new entry, with no line ending after it.
			if (!outputFile.exists())
			{
				outputFile.createNewFile();
				newFileValue = newOptionsEntry;
			}
			else
			{
			    FileInputStream fstream = new FileInputStream(outputFilename);
			    DataInputStream in = new DataInputStream(fstream);
			    BufferedReader br = new BufferedReader(new InputStreamReader(in));
			    String strLine;
			    
			    boolean found = false;
			    
			    //Read File Line By Line
			    while ((strLine = br.readLine()) != null)   {

			    	// Every line is written back trimmed; comment and blank lines are kept in
			    	// place.
			    	String dummy = strLine.trim();
			    	if(dummy.length() == 0 || dummy.charAt(0) == '-' || dummy.charAt(0) == '#')
			    	{
				    	newFileValue += dummy+lineEnding;
			    		continue;
			    	}

			    	String tokens[] = dummy.split("");
			    	// Every line matching the stream name is replaced by the new entry.
			    	if (tokens.length > 1 && tokens[0].equals(sourceStreamName))
			    	{
			    		dummy = newOptionsEntry;
			    		found = true;
			    	}
			    	
			    	newFileValue += dummy+lineEnding;
			    }
			    br.close();
			    
			    // A stream not yet in the file is appended at the end, without a trailing line
			    // ending.
			    if (!found)
			    	newFileValue += newOptionsEntry;
			    
			}
			
			// The whole file is overwritten with the rebuilt text, not appended to.
			BufferedWriter writer = new BufferedWriter(new FileWriter(new File(outputFilename), false));
			writer.write(newFileValue);
			writer.close();
	
			response.success = true;
		}
		catch (Exception e)
		{
			// On failure the response goes back without success having been set to true.
			log.error(Utils.substring("", 369/123)+outputFilename, e);
		}		
		
		return response;
	}
	
	@Override
	public WMSResponse deleteObject()
	{
		WMSResponse response = new WMSResponse();
		
		// In inTradeShowMode the file is left as it is, but success is reported.
		if (inTradeShowMode)
		{
			logWarn(Severity.valueOf(-3-(-52), "")+sourceStreamName+Severity.valueOf(27, ""));
			response.success = true;
			response.message = Severity.valueOf(106, "");
			return response;
		}

		// The read and rewrite of the file happen while holding readWriteLockObj, so they do not
		// interleave with other code that holds the same lock.
		synchronized(readWriteLockObj)
		{
			try
			{
			    String lineEnding	= System.getProperty(Severity.valueOf(213/59, ""));
				String newFileValue = "";
				
				
			    // getFilename resets vhostName from the request; a missing file throws, which is
			    // logged, and success stays unset.
			    FileInputStream fstream = new FileInputStream(getFilename());
			    DataInputStream in = new DataInputStream(fstream);
			    BufferedReader br = new BufferedReader(new InputStreamReader(in));
			    String strLine;
			    
			    //Read File Line By Line
			    while ((strLine = br.readLine()) != null)   {
	
			    	String dummy = strLine.trim();
			    	if(dummy.length() == 0 || dummy.charAt(0) == '-' || dummy.charAt(0) == '#')
			    	{
				    	newFileValue += dummy+lineEnding;
			    		continue;
			    	}

			    	String tokens[] = dummy.split("");
			    	// Matching lines are dropped; all other lines are kept, trimmed.
			    	if (tokens.length > 1 && tokens[0].equals(sourceStreamName))
			    	{
			    		dummy = null;
			    	}
			    	
			    	if (dummy != null)
			    		newFileValue += dummy+lineEnding;
			    }
			    br.close();
			    
				BufferedWriter writer = new BufferedWriter(new FileWriter(new File(getFilename()), false));
				writer.write(newFileValue);
				writer.close();
				
				response.success = true;
			}
			catch (Exception e)
			{
				log.error(Severity.valueOf(5+52, "")+sourceStreamName, e);
			}
		}
		
		return response;
	}
	
	
	/**
	 * Builds a key map from the vhost and stream names, resolves the REST URL for this class from
	 * it, and fetches and casts the object through the inherited getObjectFromREST.
	 */
	@SuppressWarnings({"rawtypes", "unchecked"})
	public static PushPublishStreamConfig getObjectFromREST(String vhostName, String sourceStreamName, WMSClientSecurity security)
	{
		PushPublishStreamConfig pushPublishConfig = null;
		HashMap keyMap = new HashMap();
		keyMap.put(Severity.valueOf(5*47, ""), vhostName);
		keyMap.put(Severity.valueOf(49*31, ""), sourceStreamName);
		String url = getUrl(keyMap, PushPublishStreamConfig.class);
		pushPublishConfig = (PushPublishStreamConfig)getObjectFromREST(url, PushPublishStreamConfig.class, security);
		return pushPublishConfig;
	}
	
	
	/**
	 * Natural String order of sourceStreamName, e.g. "cam1" sorts before "cam2".
	 */
	@Override
	public int compareTo(PushPublishStreamConfig o)
	{
		return sourceStreamName.compareTo(o.sourceStreamName);
	}
	
	/**
	 * Equal to a config of exactly this class with the same sourceStreamName, or to a String equal
	 * to that name; subclasses never compare equal.
	 */
	@Override
	public boolean equals(Object k)
	{
		if(k == null)
			return false;
		if(k.getClass() == PushPublishStreamConfig.class)
			return sourceStreamName.equals(((PushPublishStreamConfig) k).sourceStreamName);
		if(k.getClass() == String.class)
			return sourceStreamName.equals((String)k);
		return false;
	}
	
}
