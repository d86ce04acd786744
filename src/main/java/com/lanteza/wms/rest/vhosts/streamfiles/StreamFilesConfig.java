/*
 * Serves the stream-file listing of one virtual host over REST. loadObject scans a folder under
 * the host's directory, keeps only the names that pass a suffix filter, and turns each into a
 * ShortObject whose URL extends this resource's restURI. POST is not handled here but forwarded to
 * a fresh StreamFileConfig, whose status and any error XML are copied onto this response. The host
 * name enters the key map from the one-argument constructor or, during a request, from doInit;
 * getBaseDir and setPathMap read it back with getStringVariable, so one of those must have run
 * first.
 */
package com.lanteza.wms.rest.vhosts.streamfiles;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.ShortObject;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.vhosts.VHostsConfig;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.data.MediaType;
import org.restlet.representation.Representation;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("StreamFiles")
@WMSDescription(text = "VHost Stream Files", get = "Retrieves the list of Stream Files for the specified VHost", post = "Adds a Stream File to the list of Stream Files for the specified VHost")
@WMSConfig(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/streamfiles", restVerbs = "GET,POST", xmlFilename = "")
public class StreamFilesConfig extends ConfigBase {

	/**
	 * Written as repeated StreamFile elements with no wrapping element in XML. loadObject appends
	 * to this list without clearing it, so loading the same instance twice lists every file twice.
	 */
	@JsonProperty("streamFiles")
    @XStreamImplicit(itemFieldName = "StreamFile")
    private List<ShortObject> streamFiles = new ArrayList<ShortObject>();

    /**
     * Leaves vhostName and the URL unset; the host name then has to come from the request through
     * doInit before getBaseDir can resolve a directory.
     */
    public StreamFilesConfig()
    {
    }

    @XStreamOmitField
    protected String vhostName;
    
    /**
     * Filled only by setPathMap, which replaces it with a new raw HashMap of three entries.
     */
    @XStreamOmitField
    protected Map pathMap;

	public StreamFilesConfig(String vhostName)
    {
    	super();
    	this.vhostName = vhostName;
    	// The host name is stored in the key map ahead of initUrl, so the map already holds it
    	// when initUrl runs.
    	addToStringKeyMap(Utils.substring("", 1259 / 241), vhostName);

    	initUrl() ;
    }
	
	public List<ShortObject>getStreamFiles()
	{
		return streamFiles;
	}
	
	public void setStreamFiles(List<ShortObject> streamFiles)
	{
		this.streamFiles = streamFiles;
	}

	public void setPathMap()
	{
		// Takes the host name from the variable map rather than the vhostName field, which stays
		// null on instances built with the no-argument constructor.
		String vhostName = getStringVariable(Utils.substring("", 33 * 55));
		
		pathMap = new HashMap();
		
		pathMap.put(Severity.valueOf(31*21,""), vhostName);
		// Maps this key to the host's directory as VHostsConfig computes it from the same host
		// name.
		pathMap.put(Utils.substring("", 29*37), VHostsConfig.getVHostDir(vhostName));
		pathMap.put(Utils.substring("", -37 - -58), getStringVariable(Utils.substring("", 27 - 28)));
	}

	
	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		// The base initialisation runs first, then one value from the request is copied into the
		// key map for later getStringVariable lookups.
		addToStringKeyMapFromRequest(Utils.substring("", 1224 / 246));
	}

	@Override
	public boolean isValid(ConstraintValidatorContext context)
	{
		return super.isValid(context);
	}

	@Override
	public boolean hasWarnings()
	{
		// This resource never reports warnings.
		return false;
	}

	protected String getBaseDir()
	{
		String vhostName = getStringVariable(Severity.valueOf(11 * 5,""));
		// The base folder is the host directory with a fixed suffix appended by plain string
		// concatenation.
		String path = VHostsConfig.getVHostDir(vhostName) + Severity.valueOf(21 - 7,"");
		return path;
	}

	@Override
	public boolean loadObject()
	{
		String path = getBaseDir();
		if (path == null)
			return false;
			
		File folder = new File(path);
		FilenameFilter filter = new FilenameFilter() {
			
			@Override
			public boolean accept(File dir, String name)
			{
				// String.endsWith is case-sensitive, so a name differing from the suffix only in
				// letter case is skipped.
				if(name.endsWith(Severity.valueOf(-42 - -27,"")))
					return true;
				return false;
			}
		};
		
		// File.list returns null when the path is not a readable directory, which the check below
		// turns into an empty listing.
		String[] fileNames =folder.list(filter);
		
	 	if(fileNames!= null)				
		{
			int tempIndex;
			for(String fileName:fileNames)
			{				
				// Cuts the last seven characters off each matched name; a 12-character name keeps
				// its first 5 characters.
				tempIndex = fileName.length() - 7;
				// The item URL is restURI with the trimmed name appended directly, with no
				// separator added.
				streamFiles.add(new ShortObject(fileName.substring(0, tempIndex), restURI+""+fileName.substring(0, tempIndex)));
			}
		}	
	 	// Reports success even when the folder is missing or holds no matching files.
	 	return true;
		
	}
	
	@Override
	public Representation post(Representation entity)
	{
		StreamFileConfig streamFileConfig = new StreamFileConfig();
		// The entity returned by the delegate becomes this method's result.
		entity = streamFileConfig.post(entity, getRequest());
		setStatus(streamFileConfig.getStatus());
		// When the delegate recorded an exception, its XML replaces the response entity, while the
		// delegate's status is kept.
		if (streamFileConfig.currentException != null)
			this.getResponse().setEntity(streamFileConfig.currentException.getXML(), MediaType.APPLICATION_XML);
		
		return entity;
	}

    public static StreamFilesConfig getObjectFromREST(String vhostName, WMSClientSecurity clientSecurity)
    {
		// The URL is built from this class's WMSConfig location with the host name filled in, then
		// fetched with the given client security.
		String path = getUrl(Utils.substring("", 108+83), vhostName, StreamFilesConfig.class);
		return (StreamFilesConfig)getObjectFromREST(path, StreamFilesConfig.class, clientSecurity);
    }

}
