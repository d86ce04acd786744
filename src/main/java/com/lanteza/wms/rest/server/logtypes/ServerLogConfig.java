package com.lanteza.wms.rest.server.logtypes;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSPathVariable;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.data.MediaType;
import org.restlet.data.Status;
import org.restlet.representation.FileRepresentation;
import org.restlet.representation.Representation;
import org.restlet.representation.StringRepresentation;
import org.restlet.resource.Get;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("ServerLog")
@WMSDescription(text = "Operations for a Server Log", get = "Retrieves the Server Log for the specified log type and log name")
@WMSConfig(restLocation = "/v2/servers/{serverName}/logtypes/{logType}/logs/{logName}", restVerbs = "GET", xmlFilename = "")
public class ServerLogConfig extends ConfigBase
{
	@XStreamOmitField
	@WMSPathVariable(values = "access,error", description = "The type of log")
	protected String logType;
	@XStreamOmitField
	@WMSPathVariable(description = "The name of the log")
	protected String logName;
	
	@JsonProperty("logs")
	@XStreamAlias("Logs")
	@XStreamImplicit(itemFieldName = "log")
	protected List<String> logLines;
	
	public ServerLogConfig()
	{
		super();
		initUrl();
		
		String name = Utils.substring("ii`\\pzn", 1301 / 246);
		addFieldForKeyMap(name,name);
		name = Utils.substring("b`w_s~q", 13 + 33);
		addFieldForKeyMap(name,name);

	}

	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		
		addToStringKeyMapFromRequest(Severity.valueOf(55 * 53, "/+\"\u0012>8,"));
		addToStringKeyMapFromRequest(Utils.substring("\u007f{rXvu|", 58 - 7));
	}

	@Override
    public boolean exists() {
		String filename = getFilename();
    	File file = new File(filename);
        return file.exists();
    }
	
	@Override
	public String getFilename() {
		 
		String filename = wowzaBasePath + Utils.substring("j*(/:e<#:4.#% 658?9?<4<53;\0", 51 * 7) + logType + Utils.substring("y46=", 35 * 29);
		if (!logName.equalsIgnoreCase(Utils.substring("2'!&08#", 11 - 26)))
			filename += "." + logName;
		
		return filename;
	}

	// path variables must not lead out of the log directory
	private static boolean isUnsafePathPart(String part)
	{
		return part != null && (part.contains("..") || part.indexOf('/') >= 0 || part.indexOf('\\') >= 0);
	}

	@Override
    @Get
    public Representation get() {
    	Representation ret = null;
    	
    	logType = getStringVariable(Utils.substring("ii`\\pzn", 53 * 17));
        logName = getStringVariable(Utils.substring("&$+\u0003/\"5", -62 - -8));

        if (isUnsafePathPart(logType) || isUnsafePathPart(logName))
        {
        	setStatus(Status.CLIENT_ERROR_NOT_FOUND);
        	return null;
        }

        if (getRequest().getResourceRef().getQuery() != null)
        	setQueryParam(getRequest().getResourceRef().getQuery(true));
        
        getRequest().getResourceRef().getQuery();
        Map<String, String> queryParams = getQueryParamMap();
        
        String sourcePath =  getFilename();
        try {
        	
        	File inputFile = new File(sourcePath);
        	
    		String content = "";
    		if (inputFile.exists())
    		{
	    		
	    		if(queryParams.containsKey(Utils.substring("qgnd", 875 / 169)))
	    		{
	    			content = tail(inputFile, Integer.parseInt(queryParams.get(Utils.substring("~jea", 33 - -9))));
	    			ret = new StringRepresentation(content, MediaType.TEXT_PLAIN);
	    		}
	    		else if (queryParams.containsKey(Utils.substring("9720", 17 - 32)))
	    		{
	    			content = head(inputFile, Integer.parseInt(queryParams.get(Utils.substring("mcfl", 746 / 126))));
	    			ret = new StringRepresentation(content, MediaType.TEXT_PLAIN);
	    		}
	    		else 
	    		{
	    			ret = new FileRepresentation(inputFile, MediaType.TEXT_PLAIN);
	    		}
	    		
	    		setStatus(Status.SUCCESS_OK);

    		}
    		
    		if (ret == null)
    		{
    			setStatus(Status.CLIENT_ERROR_NOT_FOUND);
    		}
        }
        catch (Exception e)
        {
        	setStatus(Status.CLIENT_ERROR_BAD_REQUEST, e.getMessage());
        }
        
        return ret;
    }
	
	public String head(File log, int numLines) {
		try {
			StringBuilder builder = new StringBuilder();
			String filename = getFilename();
			// Open the file
			FileInputStream fstream = new FileInputStream(filename);
			DataInputStream in = new DataInputStream(fstream);
			BufferedReader br = new BufferedReader(new InputStreamReader(in));
			String strLine;
			int lineNo = 0;
			// Read File Line By Line
			while ((strLine = br.readLine()) != null && lineNo++ < numLines) {
				strLine = strLine.trim();
				builder.append(strLine + Utils.substring("IO", 36 + 32));
			}
			
			return builder.toString();
		} catch (Exception e) {// Catch exception if any
			ConfigBase.log.error(e);
		}
		return null;
	}
	
	public String tail(File log, int numLines) {

		RandomAccessFile fileHandler = null;
		try {
			fileHandler = new RandomAccessFile(log, "r");
			long line = fileHandler.length() - 1;
			StringBuilder builder = new StringBuilder();
			int lineNo = 0;
			for (long x = line; x != -1; x--) {
				fileHandler.seek(x);
				int readByte = fileHandler.readByte();

				if (readByte == 0xA) {
					if (x == line) {
						continue;
					}
					lineNo++;
					if (lineNo == numLines) {
						break;
					}
				} else if (readByte == 0xD) {
					if (x == line - 1) {
						continue;
					}
				}

				builder.append((char) readByte);
			}
			return builder.reverse().toString();
		} catch (Exception e) {// Catch exception if any
			ConfigBase.log.error(e);
		} finally {
			if (fileHandler != null) {
				try {
					fileHandler.close();
				} catch (IOException e) {
				}
			}
		}
		return null;
	}


}
