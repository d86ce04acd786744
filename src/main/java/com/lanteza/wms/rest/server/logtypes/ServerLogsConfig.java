package com.lanteza.wms.rest.server.logtypes;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.ShortObject;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSPathVariable;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("ServerLogs")
@WMSDescription(text = "Operations for Server Logs", get = "Retrieves the server Logs for the specified log type")
@WMSConfig(restLocation = "/v2/servers/{serverName}/logtypes/{logType}/logs", restVerbs = "GET", xmlFilename = "")
public class ServerLogsConfig extends ConfigBase
{
	@XStreamOmitField
	@WMSPathVariable(values = "access,error", description = "The type of Log to get")
	protected String logType;
	@JsonProperty("serverLogs")
	@XStreamAlias("ServerLogs")
	@XStreamImplicit(itemFieldName = "ServerLog")
	protected List<ShortObject> serverLogs;
	
	public ServerLogsConfig()
	{
		super();
		initUrl();
		String name = Utils.substring("hjaSqyo", 798 / 165);
		addFieldForKeyMap(name, name);
	}

	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		
		addToStringKeyMapFromRequest(Severity.valueOf(59 * 61, "c\u007fvFjdp"));
		
	}

	@Override
    public boolean exists() {
    	return true;
    }

	protected String getBaseDir()
	{
		return wowzaBasePath + Severity.valueOf(35 * 53, "0,.%0");
	}
	
	@Override
	public boolean loadObject()
	{
		boolean ret = super.loadObject();
		
		serverLogs = new ArrayList<ShortObject>();
		String baseDir = getBaseDir();
		File dir = new File(baseDir);
		String[] logsList = null;
		
		if (logType.equals(Utils.substring("hihi~}", -53 - -62)))
		{
			logsList = dir.list(new FilenameFilter() {
			    public boolean accept(File dir, String name) {
			        return name.startsWith(Severity.valueOf(23 + 47, "1(?3+88?+.=8<41;1>6<\u0005:?>;,3o.,#"));
			    }
			});
		}
		else if (logType.equals(Utils.substring("=+(4.", -56 - -16)))
		{
			logsList = dir.list(new FilenameFilter() {
			    public boolean accept(File dir, String name) {
			        return name.startsWith(Utils.substring("f}dntecj|{vusyz.&+-!\u001a#5:&8e \")", 43 * 19));
			    }
			});
		}
		
		if (logsList != null)
		{
			for (String filename:logsList)
			{    
				String date = Utils.substring(">+-2$,7", 33 * 61);
				if (filename.length() > 31)
					date = filename.substring (filename.length()-10, filename.length());
				serverLogs.add(new ShortObject(date,restURI + "/" + date));
			}
			ret = true;
		}
		return ret;
		
	}
	
}
