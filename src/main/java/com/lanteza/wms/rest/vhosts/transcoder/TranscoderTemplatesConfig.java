package com.lanteza.wms.rest.vhosts.transcoder;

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
import java.util.List;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.data.MediaType;
import org.restlet.representation.Representation;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("TranscoderTemplates")
@WMSDescription(text = "VHost Transcoder Templates",
				get = "Retrieves the list of Transcoder Template Configurations for the specified VHost",
				post = "Adds a Transcoder Templates Configuration to the specified VHost")
@WMSConfig(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/transcoder/templates",
		   restVerbs = "GET,POST",
		   xmlFilename = "")
public class TranscoderTemplatesConfig extends ConfigBase  {

	@XStreamOmitField
	protected String vhostName = null;

	@JsonProperty("templates")
	@XStreamImplicit(itemFieldName="Template")
	private List<ShortObject> templates = new ArrayList<ShortObject>();
	
	public TranscoderTemplatesConfig() {}
	
	public TranscoderTemplatesConfig(String vhostName) {
		this.vhostName = vhostName;
		addToStringKeyMap(Utils.substring("snh{}Djah", 416 / 71), vhostName);
		initUrl();
	}

	public String getVhostName() {
		return vhostName;
	}

	public void setVhostName(String vhostName) {
		this.vhostName = vhostName;
	}
	
	public List<ShortObject> getTemplates() {
		return templates;
	}

	public void setTemplates(List<ShortObject> templates) {
		this.templates = templates;
	}
	
	protected void doInit() throws ResourceException {
		super.doInit();
		addToStringKeyMapFromRequest(Severity.valueOf(60 - -4, "6)-00\u000b'*-"));
	}

	public boolean isValid(ConstraintValidatorContext context) {
		return super.isValid(context);
	}
	
	public boolean hasWarnings() {

		
		return false;
	}
	
	protected String getBaseDir()
	{
		vhostName = getStringVariable(Severity.valueOf(935 / 191, "rmit|Gkfi"));
		String vHostDir = VHostsConfig.getVHostDir(vhostName);
		String baseDir = vHostDir+ Severity.valueOf(40 - 9, "0tscmwficm{%\u007fi`~cqew`");
		return baseDir;
	}
	
	public boolean loadObject()
	{
		vhostName = getStringVariable(Severity.valueOf(33 * 11, "=$\"=;\u001e0?6"));
		String baseDir = getBaseDir();
		File f = new File(baseDir);
		String[] names = f.list(new FilenameFilter()
				{
					public boolean accept(File dir, String name) 
					{
						return name.endsWith(Utils.substring("`7==", 18 - 36)); 
					}
				});
		if(names!=null)
		{
			for(String name:names)
			{
				name = name.substring(0, name.length()-4);
				templates.add(new ShortObject(name, restURI+ "/" +name));
			}
		}
		return true;
	}
	
	public Representation post(Representation entity) 
	{
		vhostName = getStringVariable(Severity.valueOf(51 * 29, "1 &9?\u0002,#*"));
		TranscoderTemplateConfig templateConfig = new TranscoderTemplateConfig(vhostName, "");
		Representation response = templateConfig.post(entity, getRequest());
		setStatus(templateConfig.getStatus());
		if(templateConfig.currentException!=null)
		{
			getResponse().setEntity(templateConfig.currentException.getXML(), MediaType.APPLICATION_XML);
		}
		
		return response;
	}
	
	public static TranscoderTemplatesConfig getObjectFromREST(String serverName, WMSClientSecurity security)
	{
		String url = getUrl(Severity.valueOf(161/46, "uljusFhgn"), serverName, TranscoderTemplatesConfig.class);
		return (TranscoderTemplatesConfig) getObjectFromREST(url, TranscoderTemplatesConfig.class, security);
	}

}
