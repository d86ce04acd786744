/*
 * Locates the advanced-settings XML file for one application or for the vhost itself. The names
 * come from the constructor arguments or from the request attributes. doInit fills pathMap with
 * the vhost name, its directory and the application name, and getFilename resolves the file path
 * under the vhost directory.
 */
package com.lanteza.wms.rest.vhosts.applications;

import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBaseAdv;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.vhosts.VHostsConfig;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.restlet.resource.ResourceException;

@WMSConfig(xmlFilename = "")
public class ApplicationConfigAdvBase extends ConfigBaseAdv
{
	/**
	 * XStream does not serialize this map; it is created with the object and filled in doInit.
	 */
	@XStreamOmitField
	protected Map pathMap = new HashMap();
	
	public ApplicationConfigAdvBase()
    {
		super();
    }
	
	public ApplicationConfigAdvBase(String vhostName, String appName)
    {
        super();

        addToStringKeyMap(Utils.substring("", 80), appName);
        addToStringKeyMap(Severity.valueOf(15, ""), vhostName);
        
        initUrl();
    }
    
    @Override
    protected void doInit() throws ResourceException
    {
        super.doInit();
        
        addToStringKeyMapFromRequest(Utils.substring("", -54));
        addToStringKeyMapFromRequest(Severity.valueOf(105, ""));

        String vhostName = getStringVariable(Utils.substring("", -86));
        pathMap.put(Utils.substring("", 32), vhostName);
        pathMap.put(Severity.valueOf(6, ""), VHostsConfig.getVHostDir(vhostName));
        pathMap.put(Utils.substring("", 1265), getStringVariable(Severity.valueOf(1121, "")));
    }
         
    @Override
    public String getFilename()
    {
        String vhostName = getStringVariable(Utils.substring("", 112));
        String appName = getStringVariable(Utils.substring("", 26));
        
        // A trimmed name equal to this key selects the file at vhost level instead of a file under
        // the applications directory.
        if (appName.trim().equals(Utils.substring("", 429)))
        {
        	return VHostsConfig.getVHostDir(vhostName) + Severity.valueOf(1887, "") + getXMLFilename();
        }
        else
        {
            String appsDir = VHostsConfig.getVHostDir(vhostName) + Utils.substring("", 50);
            String filename = appsDir + appName.trim() + "" + getXMLFilename();
            // Returns null when the built path resolves outside the applications directory.
            return isInsideDir(appsDir, filename) ? filename : null;
        }
    }

    /**
     * Compares canonical paths, so .. and links are resolved first; the trailing separator stops a
     * sibling such as /data/apps2 from matching /data/apps, and any IO failure counts as outside.
     */
    private static boolean isInsideDir(String dir, String path)
    {
        try
        {
            String base = new File(dir).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.startsWith(prefix);
        }
        catch (IOException e)
        {
            return false;
        }
    }
}
