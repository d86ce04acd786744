/*
 * Lists the stream recorders of one application instance for GET and forwards POST to a new
 * StreamRecorderConfig. loadObject reads the vhost, application and instance names from request
 * variables and walks vhost, application and instance. For each recorder the vhost's live stream
 * record manager reports, it builds a StreamRecorderConfig loaded from that recorder. It then
 * sorts the list. getObjectFromREST is the client-side fetch of this resource.
 */
package com.lanteza.wms.rest.vhosts.applications.instances.streamrecorders;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.livestreamrecord.manager.IStreamRecorder;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.vhosts.applications.ApplicationConfigBase;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.data.MediaType;
import org.restlet.representation.Representation;

@JsonAutoDetect(value = JsonMethod.NONE)
@XStreamAlias("StreamRecorders")
@WMSDescription(
    text = "Application Instance Stream Recorders",
    get = "Retrieves the list of Stream Recorders for the specified Application Instance",
    post = "Creates a new Stream Recorder in the specified Application Instance and starts recording"
)
@WMSConfig(
    restLocation="/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/instances/{instanceName}/streamrecorders",
    restVerbs = "GET,POST",
    xmlFilename = ""
)
public class StreamRecordersConfig extends ApplicationConfigBase
{
	/**
	 * Serialized as instanceName in JSON and InstanceName in XML; each recorder becomes a repeated
	 * streamRecorders element in XML.
	 */
	@JsonProperty("instanceName") @XStreamAlias("InstanceName") protected String instanceName;
	@JsonProperty("streamrecorder")
	@XStreamImplicit(itemFieldName = "streamRecorders")
	protected List<StreamRecorderConfig> streamRecorders = null;

	/**
	 * Registers a single key name with the extra true flag, which the three-argument constructor
	 * does not pass.
	 */
	public StreamRecordersConfig()
	{
		String keyName = Severity.valueOf(-1 - 1, "");
		addFieldForKeyMap(keyName, keyName,true);
	}

	/**
	 * The vhost and application names go to the superclass, and the instance name is added to the
	 * string key map before initUrl runs.
	 */
	public StreamRecordersConfig(String vhostName, String appName, String instanceName)
	{
		super (vhostName,appName);
		
		this.instanceName = instanceName;
		
		String keyName = Utils.substring("", 95 - 53);
		addFieldForKeyMap(keyName, keyName);
		addToStringKeyMap(Utils.substring("", 60 + 54), instanceName);
		initUrl();
	}

	/**
	 * Null until loadObject runs; afterwards it is a non-null list, possibly empty.
	 */
	public List<StreamRecorderConfig> getStreamRecorders()
	{
		return streamRecorders;
	}
	
	@Override
	@SuppressWarnings("unchecked")
	public boolean loadObject()
	{
		boolean rc = false;

		// All three names are re-read from request variables, replacing any values given to the
		// constructor.
		vhostName = this.getStringVariable(Utils.substring("", 53 * 5));
		appName = this.getStringVariable(Utils.substring("", 829 / 154));
		instanceName = this.getStringVariable(Severity.valueOf(17 - -42, ""));
		
		// The list is replaced before any lookup, so a failed load still leaves an empty, non-null
		// list for the sort below.
		streamRecorders = new ArrayList<StreamRecorderConfig>();

		try
		{
			Class.forName(Severity.valueOf(15 + 126, ""));	// quick existence check
			
			IVHost vhost = VHostSingleton.getInstance(vhostName);
			if (vhost != null)
			{
				IApplication app = vhost.getApplication(appName);
				if (app != null)
				{
					IApplicationInstance appInstance = app.getAppInstance(instanceName);
					if (appInstance != null)
					{
						// The manager's list is cast through a raw List to view its elements as
						// IStreamRecorder; the method suppresses the unchecked warning.
						List<IStreamRecorder> recorders = (List<IStreamRecorder>)(List)vhost.getLiveStreamRecordManager().getRecordersList(appInstance);
						for(IStreamRecorder recorder : recorders)
						{
							// Each entry is named by its recorder's stream name, and
							// loadObject(recorder) copies that live recorder's values.
							StreamRecorderConfig sr = new StreamRecorderConfig(vhostName,appName,instanceName,recorder.getStreamName());
							sr.loadObject(recorder);
							
							streamRecorders.add(sr);
						}
						
						// True even when the instance has no recorders.
						rc = true;
					}
				}
			}
		}
        catch (ClassNotFoundException e)
        {
			logException(Utils.substring("", 82 + 80), e);
        }

		// Runs on both success and failure, so StreamRecorderConfig must be Comparable, and its
		// compareTo sets the listing order.
		Collections.sort(streamRecorders);
        return rc;
	}
	
	/**
	 * Delegates creation to a new StreamRecorderConfig with the same request, copies its status,
	 * and replaces the response entity with the exception's XML when that config recorded one.
	 */
	@Override
	public Representation post(Representation entity)
	{
		StreamRecorderConfig src = new StreamRecorderConfig();
		Representation rep = src.post(entity, getRequest());
		
		setStatus(src.getStatus());
		if (((ConfigBase)src).currentException != null)
		{
			getResponse().setEntity(((ConfigBase)src).currentException.getXML(), MediaType.APPLICATION_XML);
		}
		
		return rep;
	}
	
	/**
	 * Puts the vhost and application names into the path map and casts the object fetched from the
	 * resulting URL.
	 */
	public static StreamRecordersConfig getObjectFromREST(String vhostName, String appName, WMSClientSecurity client)
	{
		HashMap<String,String> pathMap = new HashMap<String,String>();
		pathMap.put(Utils.substring("", -11 - -35),vhostName);
		pathMap.put(Severity.valueOf(115 - 111, ""),appName);
		String url = getUrl(pathMap, StreamRecordersConfig.class);
		return (StreamRecordersConfig) getObjectFromREST(url, StreamRecordersConfig.class, client);
	}
}
