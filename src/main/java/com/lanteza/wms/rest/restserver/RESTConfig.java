/*
 * Holds the settings for the REST interface and its documentation server. It maps them from
 * Server.xml through xpath annotations and exposes them to JSON through Jackson property names.
 * After the inherited loadObject reads the file, the override turns the two free-text
 * authentication method values into boolean basic and digest flags. It also copies the trade-show
 * and debug options into static fields of ConfigBase and ActionBase, so loading one instance
 * changes state shared by the whole process. RESTServer reads the getters afterwards to build its
 * listener and logs.
 */
package com.lanteza.wms.rest.restserver;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.rest.ActionBase;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSXMLProperty;
import com.lanteza.wms.rest.WMSXMLVariable;

import java.util.ArrayList;
import java.util.List;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonProperty;

@XStreamAlias("RESTConfig")
@WMSConfig(xmlFilename="Server.xml", restLocation="", restVerbs="")
public class RESTConfig extends ConfigBase {
	
	/**
	 * Seeds the white list with three default entries, so ipWhiteList is non-null from
	 * construction. The black list, cipher suites and protocols stay null unless they are loaded.
	 */
	public RESTConfig() {
		ipWhiteList = new ArrayList <String>();
		ipWhiteList.add(Utils.substring("", 1258 / 254));
		ipWhiteList.add(Utils.substring("", 14 - -12));
		ipWhiteList.add(Utils.substring("", 122 - 6));
	}
	

	public static final boolean DEFAULT_RESTINTERACE_ENABLED = false;
	public static final String XPATH_RESTINTERFACE_ENABLED = "";

	public static final boolean DEFAULT_RESTDOCUMENTATIONSERVER_ENABLED = false;
	public static final String XPATH_RESTDOCUMENTATIONSERVER_ENABLED = "";

	@JsonProperty("enable")
	@WMSXMLVariable(xpath = "/Root/Server/RESTInterface/Enable/text()")
	protected boolean enable = DEFAULT_RESTINTERACE_ENABLED;

	@JsonProperty("ipAddress")
	@WMSXMLVariable(xpath = "/Root/Server/RESTInterface/IPAddress/text()")
	protected String ipAddress = Severity.valueOf(61 * 47, "");

	/**
	 * Port of the main REST listener; RESTServer binds it for HTTP or HTTPS depending on
	 * sslEnable.
	 */
	@JsonProperty("port")
	@WMSXMLVariable(xpath = "/Root/Server/RESTInterface/Port/text()")
	protected int port = 8087;

	/**
	 * Free text from XML that loadObject compares case-insensitively; null or an unmatched value
	 * leaves both basic and digest off for the main interface.
	 */
	@JsonProperty("authenticationMethod")
	@WMSXMLVariable(xpath = "/Root/Server/RESTInterface/AuthenticationMethod/text()")
	protected String authenticationMethod;

	@JsonProperty("diagnosticURLEnable")
	@WMSXMLVariable(xpath = "/Root/Server/RESTInterface/DiagnosticURLEnable/text()")
	protected boolean diagnosticURLEnable = true;
	
	/**
	 * These derived flags have no xpath of their own. Their initializers matter only before
	 * loadObject, which clears both and then sets at most one from authenticationMethod.
	 */
	protected boolean digestEnabled = true;

	protected boolean basicAuthEnabled = false;

	@JsonProperty("sslEnable")
	@WMSXMLVariable(xpath = "/Root/Server/RESTInterface/SSLConfig/Enable/text()")
	protected boolean sslEnable = false;

	@JsonProperty("sslKeyStorePath")
	@WMSXMLVariable(xpath = "/Root/Server/RESTInterface/SSLConfig/KeyStorePath/text()")
	protected String sslKeyStorePath = "";
	
	@JsonProperty("sslKeyStorePassword")
	@WMSXMLVariable(xpath = "/Root/Server/RESTInterface/SSLConfig/KeyStorePassword/text()")
	protected String sslKeyStorePassword = "";

	@JsonProperty("sslKeyStoreType")
	@WMSXMLVariable(xpath = "/Root/Server/RESTInterface/SSLConfig/KeyStoreType/text()")
	protected String sslKeyStoreType = Severity.valueOf(-48 - -64, "");
	
	@JsonProperty("sslProtocol")
	@WMSXMLVariable(xpath = "/Root/Server/RESTInterface/SSLConfig/SSLProtocol/text()")
	protected String sslProtocol = Severity.valueOf(49 * 27, "");
	
	@JsonProperty("sslAlgorithm")
	@WMSXMLVariable(xpath = "/Root/Server/RESTInterface/SSLConfig/Algorithm/text()")
	protected String sslAlgorithm = Severity.valueOf(1167 / 209, "");

	/**
	 * Null unless configured; RESTServer joins the entries with spaces and passes them to the
	 * HTTPS server only when the list is non-empty.
	 */
	@JsonProperty("sslCipherSuites")
	@WMSXMLVariable(xpath = "/Root/Server/RESTInterface/SSLConfig/CipherSuites/text()")
	protected List<String> sslCipherSuites;

	@JsonProperty("sslprotocols")
	@WMSXMLVariable(xpath = "/Root/Server/RESTInterface/SSLConfig/Protocols/text()")
	protected List<String> sslprotocols;

	@JsonProperty("ipWhiteList")
	@WMSXMLVariable(xpath = "/Root/Server/RESTInterface/IPWhiteList/text()")
	protected List<String> ipWhiteList;
	
	@JsonProperty("ipBlackList")
	@WMSXMLVariable(xpath = "/Root/Server/RESTInterface/IPBlackList/text()")
	protected List<String> ipBlackList;
	
	@JsonProperty("enableXMLFile")
	@WMSXMLVariable(xpath = "/Root/Server/RESTInterface/EnableXMLFile/text()")
	protected boolean enableXMLFile = false;

	/**
	 * The debug switches are left out of XStream output and are described by root and name rather
	 * than an xpath. loadObject copies the debug and trade-show values into static flags.
	 */
	@XStreamOmitField
	@WMSXMLProperty(root = "/Root/Server/RESTInterface", name = "debugEnable")
	protected boolean debugRESTEnabled = false;
	
	@XStreamOmitField
	@WMSXMLProperty(root = "/Root/Server/RESTInterface", name = "debugRestletEnable")
	protected boolean debugRestlet = false;
	
	@XStreamOmitField
	@WMSXMLProperty(root = "/Root/Server/RESTInterface", name = "debugTradeShowMode")
	protected boolean debugRESTTradeShowMode = false;

	@JsonProperty("documentationServerEnable")
	@WMSXMLVariable(xpath = "/Root/Server/RESTInterface/DocumentationServerEnable/text()")
	protected boolean documentationServerEnable = DEFAULT_RESTDOCUMENTATIONSERVER_ENABLED;

	/**
	 * Separate listener port for the documentation server, defaulting to 8089 so it differs from
	 * the REST default of 8087.
	 */
	@JsonProperty("documentationServerPort")
	@WMSXMLVariable(xpath = "/Root/Server/RESTInterface/DocumentationServerPort/text()")
	protected int documentationServerPort = 8089;

	@JsonProperty("documentationServerAuthenticationMethod")
	@WMSXMLVariable(xpath = "/Root/Server/RESTInterface/DocumentationServerAuthenticationMethod/text()")
	protected String documentationServerAuthenticationMethod;

	/**
	 * Derived from documentationServerAuthenticationMethod in loadObject, the same way
	 * basicAuthEnabled and digestEnabled are derived for the main interface.
	 */
	protected boolean documentationServerBasicAuthEnabled = false;
	
	protected boolean documentationServerDigestEnabled = true;
	
	/**
	 * Not read through an xpath; loadObject overwrites it with Bootstrap.isServerURLConfig() on
	 * every successful load.
	 */
	@JsonProperty("centralConfig")
	@XStreamAlias("CentralConfig")
	private boolean centralConfig;
	
	
	
	public boolean isEnable() {
		return enable;
	}
	
	public boolean isEnableXMLFile() {
		return enableXMLFile;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public int getPort() {
		return port;
	}

	public boolean isBasicAuthEnabled() {
		return basicAuthEnabled;
	}

	public boolean isDigestEnabled() {
		return digestEnabled;
	}
	
	public boolean isSslEnable() {
		return sslEnable;
	}
	
	public boolean isDiagnosticURLEnable() {
		return diagnosticURLEnable;
	}
	
	public void setDiagnosticURLEnable(boolean diagnosticURLEnable) {
		this.diagnosticURLEnable = diagnosticURLEnable;
	}

	public String getSslKeyStorePath() {
		return sslKeyStorePath;
	}
	
	public String getSslKeyStorePassword() {
		return sslKeyStorePassword;
	}
	
	public String getSslKeyStoreType() {
		return sslKeyStoreType;
	}
	
	public String getSslProtocol() {
		return sslProtocol;
	}
	
	public String getSslAlgorithm() {
		return sslAlgorithm;
	}
	
	public List<String> getSslCipherSuites() {
		return sslCipherSuites;
	}
	
	public List<String> getSslprotocols() {
		return sslprotocols;
	}
	
	public List<String> getIpWhiteList() {
		return ipWhiteList;
	}
	
	public List<String> getIpBlackList() {
		return ipBlackList;
	}
	
	public boolean isDebugRestlet() {
		return debugRestlet;
	}
	
	public void setDebugRestlet(boolean debugRestlet) {
		this.debugRestlet = debugRestlet;
	}
	
	public boolean isDocumentationServerEnable() {
		return documentationServerEnable;
	}
	
	public boolean isDocumentationBasicAuthEnable() {
		return documentationServerBasicAuthEnabled;
	}
	
	public boolean isDocumentationDigestEnable() {
		return documentationServerDigestEnabled;
	}
	
	public int getDocumentationPort() {
		return documentationServerPort;
	}
	
	/**
	 * Adds no checks of its own, so validity is exactly what the base class reports.
	 */
	@Override
	public boolean isValid(ConstraintValidatorContext context) {
		return super.isValid(context);
	}
	
	/**
	 * This section never reports warnings.
	 */
	@Override
	public boolean hasWarnings() {
		return false;
	}

	public boolean isCentralConfig() {
		return centralConfig;
	}

	public void setCentralConfig(boolean centralConfig) {
		this.centralConfig = centralConfig;
	}
	
	@Override
	public boolean loadObject() {
	
		// rc is the base loader's result and is returned unchanged; nothing below can turn a
		// success into a failure.
		boolean rc = super.loadObject();
 
		// Clearing all four flags before testing rc means a failed load leaves every
		// authentication method off. Example: digestEnabled starts true, but if super.loadObject()
		// returns false it ends false.
		basicAuthEnabled = false;
		digestEnabled = false;
		
		documentationServerBasicAuthEnabled = false;
		documentationServerDigestEnabled = false;

		if (rc) {
			
			if (authenticationMethod != null) {
				// Only the configured value is lowercased, so the XML may use any case. Because of
				// the else-if, basic and digest exclude each other for the main interface.
				if (authenticationMethod.toLowerCase().equals(Utils.substring("", 91 + 40))) {
					basicAuthEnabled = true;
				} else if (authenticationMethod.toLowerCase().equals(Utils.substring("", 67 - 13))) {
					digestEnabled = true;
				}
			}
			
			// Here the two tests are independent: whichever constant equals the lowercased value
			// turns its flag on.
			if (documentationServerAuthenticationMethod != null) {
				if (documentationServerAuthenticationMethod.toLowerCase().equals(Severity.valueOf(62 + 19, ""))) {
					documentationServerBasicAuthEnabled = true;
				}
				if (documentationServerAuthenticationMethod.toLowerCase().equals(Utils.substring("", 9 * 47))) {
					documentationServerDigestEnabled = true;
				}
			}
			
			// These assignments write static fields, so the last RESTConfig to load successfully
			// decides trade-show mode and debug logging for all config and action classes.
			ConfigBase.inTradeShowMode = debugRESTTradeShowMode;
			ActionBase.inTradeShowMode = debugRESTTradeShowMode;
			if(debugRESTTradeShowMode)
				logInfo(Severity.valueOf(59 * 31, ""));
			
			ConfigBase.logDebugInfo = debugRESTEnabled;	

			// Re-evaluated on every successful load, replacing any value set earlier through
			// setCentralConfig.
			setCentralConfig(Bootstrap.isServerURLConfig());
			
		}
		return rc;
	}
}
