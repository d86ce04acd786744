/*
 * Describes one application instance for the REST API, serialized to JSON and XML through the
 * field annotations. loadObject walks the running vhost, then the application, then the instance.
 * It fills four lists (incoming streams, outgoing streams, stream groups and recorders), building
 * a config object for each entry and loading it. The by-name lookups scan those lists, so they
 * depend on loadObject having run first. startAction starts the instance through its vhost, and
 * compareTo gives the order InstancesConfig uses when sorting its instance list.
 */
package com.lanteza.wms.rest.vhosts.applications.instances;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.mediacaster.MediaCasterStreamManager;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.vhosts.applications.ApplicationConfigBase;
import com.lanteza.wms.rest.vhosts.applications.instances.incomingstreams.IncomingStreamConfig;
import com.lanteza.wms.rest.vhosts.applications.instances.outgoingstreams.OutgoingStreamConfig;
import com.lanteza.wms.rest.vhosts.applications.instances.streamgroups.StreamGroupConfig;
import com.lanteza.wms.rest.vhosts.applications.instances.streamrecorders.StreamRecorderConfig;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("Instance")
@WMSDescription(text = "Application Instance", get = "Retrieves the specified Application Instance information")
@WMSConfig(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/instances/{instanceName}", restVerbs = "GET", xmlFilename = "Application.xml")
public class InstanceConfig extends ApplicationConfigBase implements Comparable<InstanceConfig>{

	@JsonProperty ("name")
	@XStreamAlias("Name")
	protected String instanceName = null;
	
	/**
	 * Each list stays null until loadObject replaces it with a fresh list; the lookup methods
	 * iterate these directly.
	 */
	@JsonProperty ("incomingStreams")
	@XStreamAlias("IncomingStreams")
	protected List<IncomingStreamConfig> incomingStreams = null;
	@JsonProperty ("outgoingStreams")
	@XStreamAlias("OutgoingStreams")
	protected List<OutgoingStreamConfig> outgoingStreams = null;
	@JsonProperty ("recorders")
	@XStreamAlias("Recorders")
	protected List<StreamRecorderConfig> recorders = null;
	@JsonProperty ("streamGroups")
	@XStreamAlias("StreamGroups")
	protected List<StreamGroupConfig> streamGroups = null;

	/**
	 * Registers only the key field; the names are filled in later from the request.
	 */
	public InstanceConfig()
	{
		String idfield = Severity.valueOf(211, "");
		addFieldForKeyMap(idfield, idfield);	
	}

	/**
	 * The key maps are filled before initUrl runs, which comes last.
	 */
	public InstanceConfig(String vhostName, String appName, String instanceName)
	{
		super(vhostName, appName);

		this.instanceName = instanceName;

		String idfield = Severity.valueOf(52, "");
		addFieldForKeyMap(idfield, idfield);		
		addToStringKeyMap(Utils.substring("", 6), instanceName); 
		initUrl();
	}

	/**
	 * The request-derived key is added only after the base initialization, and the path map is
	 * built from it afterwards.
	 */
	protected void doInit()	throws ResourceException 
	{
		super.doInit();

		addToStringKeyMapFromRequest(Severity.valueOf(-19, ""));
		setPathMap();
	}


	public String getInstanceName() {
		return instanceName;
	}

	public List<IncomingStreamConfig> getIncomingStreams() {
		return incomingStreams;
	}

	public List<OutgoingStreamConfig> getOutgoingStreams() {
		return outgoingStreams;
	}


	public List<StreamRecorderConfig> getRecorders() {
		return recorders;
	}


	public List<StreamGroupConfig> getStreamGroups() {
		return streamGroups;
	}

	/**
	 * Returns the first entry whose stream name matches, or null if none does. Calling this before
	 * loadObject makes the loop throw a NullPointerException, because the list is still null.
	 */
	public IncomingStreamConfig getIncomingStreamByName(String streamName)
	{
		IncomingStreamConfig streamMod = null;

		for(IncomingStreamConfig instance : incomingStreams)
		{
			if(instance.getStreamName().equals(streamName))
			{
				streamMod = instance;
				break;
			}
		}
		return streamMod;
	}

	/**
	 * Searches outgoingStreams, not instances, by stream name and returns the first match or null.
	 * Like the other lookups, it needs loadObject to have filled the list.
	 */
	public OutgoingStreamConfig getInstanceByName(String streamName)
	{
		OutgoingStreamConfig streamMod = null;

		for(OutgoingStreamConfig instance : outgoingStreams)
		{
			if(instance.getStreamName().equals(streamName))
			{
				streamMod = instance;
				break;
			}
		}
		return streamMod;
	}
	
	public StreamGroupConfig getStreamGroupByName(String groupName)
	{
		StreamGroupConfig streamMod = null;

		for(StreamGroupConfig instance : streamGroups)
		{
			if(instance.getGroupName().equals(groupName))
			{
				streamMod = instance;
				break;
			}
		}
		return streamMod;
	}

	/**
	 * Overwrites the names given to the constructor with the request's string variables. It
	 * replaces all four lists each time, so repeated calls never pile up entries. It returns true
	 * only when the vhost, the application and the instance are all found.
	 */
	public boolean loadObject() 
	{
		boolean loaded = false;
		
		vhostName = getStringVariable(Severity.valueOf(187, ""));
		appName = getStringVariable(Severity.valueOf(-15, ""));
		instanceName = getStringVariable(Severity.valueOf(3, ""));

        incomingStreams = new ArrayList<IncomingStreamConfig>();
        outgoingStreams = new ArrayList<OutgoingStreamConfig>();
        streamGroups = new ArrayList<StreamGroupConfig>();
        recorders = new ArrayList<StreamRecorderConfig>();

        try
		{
        	// If this class lookup fails, the catch below logs the error and the method returns
        	// false, leaving the lists empty.
        	Class.forName(Severity.valueOf(54, ""));
        	IVHost vhost = VHostSingleton.getInstance(vhostName);
        	if(vhost != null)
        	{
        		IApplication application = vhost.getApplication(appName);
        		if(application != null)
        		{
        			IApplicationInstance appInstance = application.getAppInstance(instanceName);
        			if(appInstance != null)
        			{
        		        MediaCasterStreamManager incomingStreamManager = appInstance.getMediaCasterStreams().getStreamManager();
        		        // Copying into a TreeSet sorts the names and drops duplicates. The same
        		        // set is also used below to avoid listing an incoming stream twice.
        		        SortedSet<String> incomingSet = new TreeSet<String>(incomingStreamManager.getStreamList());
        		        
        		        for(String inStreamName : incomingSet)
        		        {
            	            IncomingStreamConfig incomingStream = new IncomingStreamConfig(vhostName, appName, instanceName, inStreamName);
            	            // Only incoming streams whose own load succeeds are kept.
            	            if(incomingStream.loadObject())
            	            	incomingStreams.add(incomingStream);
        		        }

        		        MediaStreamMap streamMap = appInstance.getStreams();
        		        if(streamMap != null)
        		        {
                        	List<IMediaStream> streams = streamMap.getStreams();
                        	for(IMediaStream stream : streams)
                        	{
                        		// Play streams are treated as outgoing and are added whatever
                        		// their loadObject does. Other streams are treated as incoming and
                        		// are added only if the media caster list did not already hold the
                        		// name. For example, a stream "cam1" present in both sources
                        		// appears once.
                        		if(stream.isPlay())
                        		{
	                	            OutgoingStreamConfig outgoingStream = new OutgoingStreamConfig(vhostName, appName, instanceName, stream.getName());
	         	            		outgoingStream.loadObject();
	                        		outgoingStreams.add(outgoingStream);
                        		}
                        		else
                        		{
                        			if(!incomingSet.contains(stream.getName()))
                        			{
                	                    IncomingStreamConfig incomingStream = new IncomingStreamConfig(vhostName, appName, instanceName, stream.getName());
                	                    if(incomingStream.loadObject())
                	                    	incomingStreams.add(incomingStream);
                        			}
                        		}
                        	}
                        	
                        	Set<MediaStreamMapGroup> nameGroups = streamMap.getNameGroups();
                        	if(nameGroups != null)
                        	{
                        		for(MediaStreamMapGroup group : nameGroups)
                        		{
                        			StreamGroupConfig streamGroup = new StreamGroupConfig(vhostName, appName, instanceName, group.getName());
                        			streamGroup.loadObject(group);
                        			streamGroups.add(streamGroup);
                        		}
                        	}
                        	
                        	// The recorder map is keyed by stream name, and each value is handed
                        	// unchanged to the recorder config to load from.
                        	Map<?, ?> recordersMap = vhost.getLiveStreamRecordManager().getRecordersMap(appInstance);
                        	streamMap.getPublishStreamNames();
                        	if(recordersMap != null)
                        	{
	                	        Set<?> entries = recordersMap.entrySet();
	                	        Iterator<?> it = entries.iterator();
	                	        while(it.hasNext()) 
	                	        {
	                	    	    Map.Entry<?,?> entry   = (Map.Entry<?,?>)it.next();
	                	    	    String streamName = (String)entry.getKey();
	                	    	    
	                                StreamRecorderConfig recorder = new StreamRecorderConfig(vhostName, appName, instanceName, streamName);
	                                recorder.loadObject(entry.getValue());
	                                recorders.add(recorder);
	                	        }
                        	}
        		        }
        		        
        		        // Sorting happens even when the stream map is null, in which case the
        		        // lists are simply empty. The method still reports success whenever the
        		        // instance itself was found.
        		        Collections.sort(incomingStreams);
        		        Collections.sort(outgoingStreams);
        		        Collections.sort(streamGroups);
        		        Collections.sort(recorders);
        		        loaded = true;
        			}
        		}
        	}
		}
   		catch (ClassNotFoundException e) 
		{
   			logException(Severity.valueOf(4, ""), e);
		}
        
        return loaded;
	}


	/**
	 * When this instance has one particular name it always sorts first, whatever the argument is.
	 * Otherwise the order ignores case, so "a" comes before "B".
	 */
	public int compareTo(InstanceConfig instance) 
	{
		if(this.instanceName.equals(Utils.substring("", 63)))
			return -1;
		return this.instanceName.compareToIgnoreCase(instance.instanceName);
	}

	/**
	 * Fills only the vhost and application path parameters, then fetches the remote object at the
	 * resulting URL with the given security settings.
	 */
	public static InstanceConfig getObjectFromREST(String vhostName, String appName, WMSClientSecurity security)
	{
		
		Map<String, String> param = new HashMap<String, String>();
		param.put(Severity.valueOf(25, ""), vhostName);
		param.put(Utils.substring("", 4), appName);
		String url = getUrl(param, InstanceConfig.class);
		return (InstanceConfig) getObjectFromREST(url, InstanceConfig.class, security);
	}

	
	/**
	 * Uses the vhost, application and instance names held in the fields, so they must have been
	 * set by the constructor or by loadObject.
	 */
	public WMSResponse startAction(String action)
	{
		WMSResponse response = new WMSResponse();
		try
		{
    		Class.forName(Utils.substring("", 1705));
    		IVHost vhost = VHostSingleton.getInstance(vhostName);
    		// When no vhost matches, only a message is set and success is left as the new response
    		// had it.
    		if(vhost != null)
    		{
    			vhost.startApplicationInstance(appName, instanceName);
                response.success = true;
                response.message = Severity.valueOf(-40, "") + appName + "" + instanceName + Utils.substring("", -24);
    		}
    		else
    		{
       			response.message = Utils.substring("", 451);
    		}
		}
		catch (ClassNotFoundException e) 
    	{
			ConfigBase.log.error(Utils.substring("", 5), e);
   			response.message = Severity.valueOf(15, "");
    	}
    	catch (Exception e) 
		{
    		ConfigBase.log.error(Severity.valueOf(48, ""), e);
    		// Any failure inside startApplicationInstance ends up here, and its exception message
    		// is returned to the caller.
    		response.message = e.getMessage();
		} 
		
		// Only successful starts are logged at info level; failures were already logged as errors
		// above.
		if(response.isSuccess())
			ConfigBase.log.info(Utils.substring("", 2419) + response.message);
		
		return response;
	}	
}
