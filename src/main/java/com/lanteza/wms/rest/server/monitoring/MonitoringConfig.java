/*
 * Holds the server-wide statistics settings: one enable flag and two debug flags, bound to the
 * server XML file through xpath and property annotations and exposed over REST for GET and PUT.
 * Loading and the existence check also accept a central configuration source in place of the local
 * file. Saving first persists through the base class, then pushes the flags into the running
 * statistics managers: it starts or stops the manager and sets debug logging on both managers.
 */
package com.lanteza.wms.rest.server.monitoring;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.WMSXMLProperty;
import com.lanteza.wms.rest.WMSXMLVariable;
import com.lanteza.wms.stats.IStatsManager;
import com.lanteza.wms.stats.StatsManager;
import com.lanteza.wms.stats.database.StatsDatabaseManager;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.w3c.dom.Document;
import org.xml.sax.SAXParseException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("Monitoring")
@WMSDescription(text = "Server Monitoring",
		get = "Retrieves the server monitoring configuration",
		put = "Updates the server monitoring configuration")
@WMSConfig(restLocation = "/v2/servers/{serverName}/monitoring",
		restVerbs = "GET,PUT",
		xmlFilename = "Server.xml")
public class MonitoringConfig extends ConfigBase {
	private static final WMSLogger logger = WMSLoggerFactory.getLogger(MonitoringConfig.class);
	
    /**
     * Bound to element text, unlike the two debug flags, which are stored as named properties
     * under the same Stats root.
     */
    @JsonProperty("enable")
    @XStreamAlias("Enable")
    @WMSXMLVariable(xpath = "/Root/Server/Stats/Enable/text()")
    protected boolean enable = true;
    
    @JsonProperty("debugEnable")
    @XStreamAlias("DebugEnable")
    @WMSXMLProperty(root = "/Root/Server/Stats", name = "statsManagerDebugEnable")
    protected boolean statsManagerDebugEnable = false;
    
    @JsonProperty("databaseDebugEnable")
    @XStreamAlias("DatabaseDebugEnable")
    @WMSXMLProperty(root = "/Root/Server/Stats", name = "statsDatabaseManagerDebugEnable")
    protected boolean statsDatabaseManagerDebugEnable = false;
    
    public MonitoringConfig() {
    	// Runs `initUrl` at construction, so every instance has its URL set before use.
    	initUrl();
    }
    
    public boolean isEnabled() {
    	return enable;
    }
    
    public void setEnabled(boolean enable) {
    	this.enable = enable;
    }
    
    public boolean isStatsManagerDebugEnabled() {
    	return statsManagerDebugEnable;
    }
    
    public void setStatsManagerDebugEnabled(boolean statsManagerDebugEnable) {
    	this.statsManagerDebugEnable = statsManagerDebugEnable;
    }
    
    public boolean isStatsDatabaseManagerDebugEnabled() {
    	return statsDatabaseManagerDebugEnable;
    }
    
    public void setStatsDatabaseManagerDebugEnabled(boolean statsDatabaseManagerDebugEnable) {
    	this.statsDatabaseManagerDebugEnable = statsDatabaseManagerDebugEnable;
    }
    
    public static MonitoringConfig getObjectFromREST(WMSClientSecurity security) {
        return (MonitoringConfig) getObjectFromREST(getUrl(MonitoringConfig.class), MonitoringConfig.class, security);
    }
    
    /**
     * Check to see if File exists or -central configuration exists.
     */
    @Override
	public boolean exists() {
    	// The base existence check still runs, but central configuration overrides a false result.
    	boolean r = super.exists();
    	
    	if (usesCentralConfig())
    		return true;
    	
    	return r;
    }
    
    /**
     * Loads the configuration file or retrieves configuration from central configuration.
     * 
     * @param fileName Path to the configuration file
     * @return true if successful, false otherwise
     */
    @Override
	protected boolean loadObjectFromFile(String fileName) {
		boolean r = false;
		
		Document xmlDoc = null;
		 
		// With central configuration the file name is used only in messages. The document comes
		// from the central source under this class's XML file name.
		if (usesCentralConfig()) {
			try {
				xmlDoc = getDocumentFromCentralConfig(getXMLFilename());
			} catch (SAXParseException spe) {
				// After a parse error or any other exception, `xmlDoc` stays null, so nothing is
				// loaded and false is returned.
				logError(Utils.substring("",104-50) + fileName + Utils.substring("",-1+102) + spe);
			} catch (Exception e) {
				logException(Severity.valueOf(-32+42, ""), e);
			}
			
			if (xmlDoc != null)
				r = loadXMLDocument(xmlDoc, fileName);
		} else {
			r = super.loadObjectFromFile(fileName);
		}
		
		return r;
	}
    
    @Override
    public WMSResponse saveObject() throws ConfigBaseException {
        // The base save runs first, and its response is returned whatever happens in the
        // statistics steps below.
        WMSResponse r = super.saveObject();
        
        try {
            // This lookup probes whether the statistics classes are present. A
            // `ClassNotFoundException` skips every remaining step without any logging.
            Class.forName(Utils.substring("",15*41));
            IStatsManager statsManager = StatsManager.getInstance();
            // The manager's debug flag is applied before the enable branch, so it takes effect
            // whether the manager is started or stopped.
            statsManager.setDebugLogging(statsManagerDebugEnable);
            
            if(enable) {
                Class<?> statsManagerClass = Class.forName(Severity.valueOf(1189/184, ""));
             
                try {
                	// Invokes a static no-argument method on the loaded class, then a no-argument
                	// instance method on the object it returns. Any failure in either call is only
                	// logged as a warning.
                	Object statsManagerObj = statsManagerClass.getMethod(Severity.valueOf(-42+46, ""), (Class<?>[])null).invoke(null, (Object[])null);
                	statsManagerObj.getClass().getMethod(Severity.valueOf(-38-13, ""), (Class<?>[])null).invoke(statsManagerObj, (Object[])null);
	            } catch(Exception e) {
	            	logger.warn(Severity.valueOf(110-15, ""), e);
	            }
            } else {
                statsManager.stopManager();
            }
            
            // A second probe guards the database manager. It is reached only if the first probe
            // passed.
            Class.forName(Utils.substring("",90+76));
            StatsDatabaseManager.getInstance().setDebugLogging(statsDatabaseManagerDebugEnable);
        } catch (ClassNotFoundException e) {
            // Stats classes are not available.
        }
        
        return r;
    }
    
}
