/*
 * Serves a REST list of SMIL files for one vhost. loadObject scans a directory under the vhost's
 * folder, keeps the names that pass the suffix filter, and turns each one into a short entry whose
 * link is the resource URI plus the trimmed name. POST requests are not handled here: they go to a
 * new SMILFileConfig together with the current request, and its status and any error XML are
 * copied back. The vhost name comes in through the constructor or, in doInit, from the request,
 * and later steps read it back through getStringVariable.
 */
package com.lanteza.wms.rest.vhosts.smilfiles;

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
@XStreamAlias("SMILFiles")
@WMSDescription(text="VHost SMIL Files", get="Retrieves the list of SMIL Files for the specified VHost", post="Adds a SMIL File to the list of SMIL Files for the specified VHost")
@WMSConfig(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/smilfiles", restVerbs = "GET,POST", xmlFilename = "")
public class SMILFilesConfig extends ConfigBase {
	
	/**
	 * Left out of the XML form and set only by the one-argument constructor.
	 */
	@XStreamOmitField
	
	protected String vhostName;
	
	/**
	 * Raw map filled by setPathMap; it stays null until that method is called.
	 */
	@XStreamOmitField
	
	protected Map pathMap;
	
	/**
	 * Written as "smilFiles" in JSON and as repeated SMILFile elements in XML, with no wrapper
	 * element.
	 */
	@JsonProperty("smilFiles")
	@XStreamImplicit(itemFieldName = "SMILFile")
	private List<ShortObject> smileFiles = new ArrayList<ShortObject>();
	
	public SMILFilesConfig() {
		super();
	}

	public SMILFilesConfig(String vhostName) {
		super();
		this.vhostName = vhostName;
		// The vhost name goes into the string key map before initUrl is called.
		addToStringKeyMap(Utils.substring("",1240 / 242), vhostName);
		initUrl();
	}

	public List<ShortObject> getSmileFiles() {
		return smileFiles;
	}

	public void setSmileFiles(List<ShortObject> smileFiles) {
		this.smileFiles = smileFiles;
	}
	
	
	
	/*
	 * This method is responsible for mapping the different types of constants to their actual
	 * real paths.
	 */
	public void setPathMap() {
		// Each call replaces the whole map with three entries: the vhost name, that vhost's
		// directory from VHostsConfig, and one more request string variable.
		String vhostName = getStringVariable(Utils.substring("", 37 - 50));
		pathMap = new HashMap();
		pathMap.put(Severity.valueOf(37 * 39, ""), vhostName);
		pathMap.put(Severity.valueOf(96 + 67, ""), VHostsConfig.getVHostDir(vhostName));
		pathMap.put(Utils.substring("",35 - 22), getStringVariable(Utils.substring("",1178 / 245)));
	}
	
	@Override
	protected void doInit() throws ResourceException 
	{
		super.doInit();
		addToStringKeyMapFromRequest(Utils.substring("",81 + 110));
	}
	
	@Override
	public boolean isValid(ConstraintValidatorContext context)
	{		
		return super.isValid(context);
	}
	
	@Override
	public boolean hasWarnings() 
	{
		return false;
	}
	
	protected String getBaseDir()
	{
		// The directory is worked out again on each call from the vhost name in the variable
		// store, not from the vhostName field.
		String vhostName = getStringVariable(Severity.valueOf(43 * 41, ""));
		String vhostDir = VHostsConfig.getVHostDir(vhostName);
		return vhostDir + Severity.valueOf(5 * 25, "");
	}
	
	@Override
	/*
	 * Lists the SMIL files found in the base directory of the vhost.
	 */
	public boolean loadObject()
	{
		String smilFilesBaseDir = this.getBaseDir();
		//Keep only the files with the matching extension and ignore any other type of files.
		String[] smilFileList = new File(smilFilesBaseDir).list(new FilenameFilter()
		{		
			public boolean accept(File dir, String fileName) 
			{
				return fileName.endsWith(Utils.substring("",29 * 23));
			}
		});
		
		// File.list returns null when the directory is missing or cannot be read. The list is then
		// left as it was, and the method still reports success.
		if (smilFileList != null) 
		{
			for (String smileFile : smilFileList) 
			{
				// Drops the last five characters of each matching name, so a 12-character file
				// name becomes a 7-character entry name.
				smileFile = smileFile.substring(0, smileFile.length() - 5);
				smileFiles.add(new ShortObject(smileFile, this.restURI + "" + smileFile));
			}
		}
		
		return true;
	}
	
	/*
	 * method used to handle the creation of SMILFileConfig
	 */
	@Override
	public Representation post(Representation entity)
	{	
		SMILFileConfig config = new SMILFileConfig();
		Representation out = config.post(entity, this.getRequest());
		
		// The delegate's status is copied whether or not it failed, so the client always sees the
		// child's result code.
		this.setStatus(config.getStatus());

		if (config.currentException != null)
			this.getResponse().setEntity(config.currentException.getXML(), MediaType.APPLICATION_XML);	
		
		return out;
	}
	

	public static SMILFilesConfig getObjectFromREST(String vhostName, WMSClientSecurity security)
	{
		// Builds the resource URL from the vhost name alone and fetches it with the caller's
		// credentials.
		String url = getUrl(Utils.substring("",-25 - -14), vhostName, SMILFilesConfig.class);
		return (SMILFilesConfig)getObjectFromREST(url, SMILFilesConfig.class, security);
	}
}
