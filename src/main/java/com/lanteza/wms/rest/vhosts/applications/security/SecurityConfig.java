package com.lanteza.wms.rest.vhosts.applications.security;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSXMLProperty;
import com.lanteza.wms.rest.WMSXMLVariable;
import com.lanteza.wms.rest.vhosts.applications.ApplicationConfigBase;

import java.util.HashMap;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Application Security Configuration REST Resource Class.
 * <p>
 * Provides resource methods related to application security configuration, such as:
 * Retrieving and Updating Application Security Configuration via GET and PUT.
 * <ul>
 * <li>To Retrieve Application Security Configuration, the following query is sent via GET:
 * <code>http://[host]:[port]/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/security</code></li>
 * <li>To Update Application Security Configuration, a query is sent via PUT, with any optional parameters, in a valid JSON or XML object that may contain:
 * <code>http://[host]:[port]/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/security</code></li>
 * </ul>
 * <p>
 * The configuration is stored in the application's Application.xml file.
 *
 * @see ApplicationConfigBase
 */
@JsonAutoDetect({ JsonMethod.NONE })
@XStreamAlias("Security")
@WMSDescription(text = "Application Security Configuration", get = "Retrieves the Security configuration for the specified Application", put = "Updates the Security configuration for the specified Application")
@WMSConfig(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/security", restVerbs = "GET,PUT", xmlFilename = "Application.xml")
public class SecurityConfig extends ApplicationConfigBase {
	/* Secure Token */
	/**
	 * Secure Token version.
	 * Default value is 0
	 */
	@JsonProperty("secureTokenVersion")
	@XStreamAlias("SecureTokenVersion")
	@WMSXMLProperty(root = "/Root/Application", name = "securitySecureTokenVersion", defaultValue = "0")
	protected int secureTokenVersion;



	// stream write access
   @JsonProperty("clientStreamWriteAccess")
   @XStreamAlias("ClientStreamWriteAccess")
   @WMSXMLVariable(xpath = "/Root/Application/Client/Access/StreamWriteAccess/text()")
   protected String clientStreamWriteAccess;

	/* Source Authentication */
	/**
	 * If "true", the live server publisher will be required to provide a valid password.
	 * If "false", the password is not required.
	 * Default value is "false"
	 */
	@JsonProperty("publishRequirePassword")
	@XStreamAlias("PublishRequirePassword")
	@WMSXMLProperty(root = "/Root/Application", name = "securityPublishRequirePassword", defaultValue = "false")
	protected boolean publishRequirePassword;
	/**
	 * The file name of the publish password file. Default value is ""
	 */
	@JsonProperty("publishPasswordFile")
	@XStreamAlias("PublishPasswordFile")
	@WMSXMLProperty(root = "/Root/Application", name = "securityPublishPasswordFile", defaultValue = "")
	protected String publishPasswordFile;
	/**
	 * An RTMP URL from which source auth will be retrieved. Default value is ""
	 */
	@JsonProperty("publishRTMPSecureURL")
	@XStreamAlias("PublishRTMPSecureURL")
	@WMSXMLProperty(root = "/Root/Application", name = "securityPublishRTMPSecureURL", defaultValue = "")
	protected String publishRTMPSecureURL;
	/**
	 * The IP addresses from which streaming will be rejected. Default value is ""
	 */
	@JsonProperty("publishIPBlackList")
	@XStreamAlias("PublishIPBlackList")
	@WMSXMLProperty(root = "/Root/Application", name = "securityPublishIPBlackList", defaultValue = "")
	protected String publishIPBlackList;
	/**
	 * The IP addresses from which streaming will be allowed. Default value is ""
	 */
	@JsonProperty("publishIPWhiteList")
	@XStreamAlias("PublishIPWhiteList")
	@WMSXMLProperty(root = "/Root/Application", name = "securityPublishIPWhiteList", defaultValue = "")
	protected String publishIPWhiteList;
	/**
	 * If "true", streams with the same name that are sent from more than one IP address are rejected. If false, the stream with the same name
	 * can replace an existing stream. Default value is "false"
	 */
	@JsonProperty("publishBlockDuplicateStreamNames")
	@XStreamAlias("PublishBlockDuplicateStreamNames")
	@WMSXMLProperty(root = "/Root/Application", name = "securityPublishBlockDuplicateStreamNames", defaultValue = "false")
	protected boolean publishBlockDuplicateStreamNames;
	/**
	 * A list of the encoders from which source streams are allowed. Default value is ""
	 */
	@JsonProperty("publishValidEncoders")
	@XStreamAlias("PublishValidEncoders")
	@WMSXMLProperty(root = "/Root/Application", name = "securityPublishValidEncoders", defaultValue = "")
	protected String publishValidEncoders;
	/**
	 * Publish Authentication method
	 */
   @JsonProperty("publishAuthenticationMethod")
   @XStreamAlias("PublishAuthenticationMethod")
   @WMSXMLVariable(xpath = "/Root/Application/RTP/Authentication/PublishMethod/text()")
   protected String publishAuthenticationMethod;


	/* LiveStreamPacketizer */
	/**
	 * Maximum number of viewer connections allowed; 0=unlimited
	 * Default value is "0"
	 */
	@JsonProperty("playMaximumConnections")
	@XStreamAlias("PlayMaximumConnections")
	@WMSXMLProperty(root = "/Root/Application", name = "securityPlayMaximumConnections", defaultValue = "0")
	protected int playMaximumConnections;
	/**
	 * If "true", the viewer will be required to have a secure connection
	 * If "false", the viewer is not required to have a secure connection
	 * Default value is "false"
	 */
	@JsonProperty("playRequireSecureConnection")
	@XStreamAlias("PlayRequireSecureConnection")
	@WMSXMLProperty(root = "/Root/Application", name = "securityPlayRequireSecureConnection", defaultValue = "false")
	protected boolean playRequireSecureConnection;
	/* Secure Token */
	/**
	 * Secure Token string that is used to generate the key value.
	 */
	@JsonProperty("secureTokenSharedSecret")
	@XStreamAlias("SecureTokenSharedSecret")
	@WMSXMLProperty(root = "/Root/Application", name = "securitySecureTokenSharedSecret", defaultValue = "")
	protected String secureTokenSharedSecret;
	/**
	 * If "true" use TEA (Tiny Encryption Algorithm) for RTMP security features. If "false" don't use TEA for RTMP security features.
	 * Default is "false"
	 */
	@JsonProperty("secureTokenUseTEAForRTMP")
	@XStreamAlias("SecureTokenUseTEAForRTMP")
	@WMSXMLProperty(root = "/Root/Application", name = "securitySecureTokenUseTEAForRTMP", defaultValue = "false")
	protected boolean secureTokenUseTEAForRTMP;
	/**
	 * If "true" the client IP address is included when the hash passkey is calculated for a SecureToken request. If "false" SecureToken passkeys will be generated without using the client IP address.
	 * Default is "false"
	 */
	@JsonProperty("secureTokenIncludeClientIPInHash")
	@XStreamAlias("SecureTokenIncludeClientIPInHash")
	@WMSXMLProperty(root = "/Root/Application", name = "securitySecureTokenIncludeClientIPInHash", defaultValue = "false")
	protected boolean secureTokenIncludeClientIPInHash;
	/**
	 * The Secure Token hash algorithm that is used to calculate hash passkeys.
	 */
	@JsonProperty("secureTokenHashAlgorithm")
	@XStreamAlias("SecureTokenHashAlgorithm")
	@WMSXMLProperty(root = "/Root/Application", name = "securitySecureTokenHashAlgorithm", defaultValue = "")
	protected String secureTokenHashAlgorithm;
	/**
	 * The prefix of the query string variables used for Secure Token query parameters.
	 */
	@JsonProperty("secureTokenQueryParametersPrefix")
	@XStreamAlias("SecureTokenQueryParametersPrefix")
	@WMSXMLProperty(root = "/Root/Application", name = "securitySecureTokenQueryParametersPrefix", defaultValue = "")
	protected String secureTokenQueryParametersPrefix;
	/**
	 * Secure Token string of the Origin, used when calculating a hash to compare to the SecureToken queryString variable.
	 * Default is "".
	 */
	@JsonProperty("secureTokenOriginSharedSecret")
	@XStreamAlias("SecureTokenOriginSharedSecret")
	@WMSXMLProperty(root = "/Root/Application", name = "secureTokenOriginSharedSecret", defaultValue = "")
	protected String secureTokenOriginSharedSecret;
	/**
	 * The IP addresses from which play requests will be rejected.
	 * Default value is ""
	 */
	@JsonProperty("playIPBlackList")
	@XStreamAlias("PlayIPBlackList")
	@WMSXMLProperty(root = "/Root/Application", name = "securityPlayIPBlackList", defaultValue = "")
	protected String playIPBlackList;
	/**
	 * The IP addresses from which play requests will be allowed. Default value is ""
	 */
	@JsonProperty("playIPWhiteList")
	@XStreamAlias("PlayIPWhiteList")
	@WMSXMLProperty(root = "/Root/Application", name = "securityPlayIPWhiteList", defaultValue = "")
	protected String playIPWhiteList;
	/**
	 * Play Authentication method
	 */
   @JsonProperty("playAuthenticationMethod")
   @XStreamAlias("PlayAuthenticationMethod")
   @WMSXMLVariable(xpath = "/Root/Application/RTP/Authentication/PlayMethod/text()")
   protected String playAuthenticationMethod;


	public SecurityConfig() {
		super();
	}

	public SecurityConfig(String vhostName, String appName) {
		super(vhostName, appName);
	}

	/* Source Authentication */
	public boolean isPublishRequirePassword() {
		return publishRequirePassword;
	}

	public void setPublishRequirePassword(boolean publishRequirePassword) {
		this.publishRequirePassword = publishRequirePassword;
	}

	public String getPublishPasswordFile() {
		return publishPasswordFile;
	}

	public void setPublishPasswordFile(String publishPasswordFile) {
		this.publishPasswordFile = publishPasswordFile;
	}

	public String getPublishRTMPSecureURL() {
		return publishRTMPSecureURL;
	}

	public void setPublishRTMPSecureURL(String publishRTMPSecureURL) {
		this.publishRTMPSecureURL = publishRTMPSecureURL;
	}

	public String getPublishIPWhiteList() {
		return publishIPWhiteList;
	}

	public void setPublishIPWhiteList(String publishIPWhiteList) {
		this.publishIPWhiteList = publishIPWhiteList;
	}

	public String getPublishIPBlackList() {
		return publishIPBlackList;
	}

	public void setPublishIPBlackList(String publishIPBlackList) {
		this.publishIPBlackList = publishIPBlackList;
	}

	public boolean isPublishBlockDuplicateStreamNames() {
		return publishBlockDuplicateStreamNames;
	}

	public void setPublishBlockDuplicateStreamNames(boolean publishBlockDuplicateStreamNames) {
		this.publishBlockDuplicateStreamNames = publishBlockDuplicateStreamNames;
	}

	public String getPublishValidEncoders() {
		if (Utils.substring("", 42 - -17).equals(publishValidEncoders) || (publishValidEncoders != null && publishValidEncoders.isEmpty())) {
			return Severity.valueOf(31 - 12, "");
		}
		return publishValidEncoders;
	}

	public void setPublishValidEncoders(String publishValidEncoders) {
		if (Utils.substring("", 57 * 19).equals(publishValidEncoders)) {
			this.publishValidEncoders = "";
		} else {
			this.publishValidEncoders = publishValidEncoders;
		}
	}
	
	
	
	
	public String getPublishAuthenticationMethod() {
		return publishAuthenticationMethod;
	}

	public void setPublishAuthenticationMethod(String publishAuthenticationMethod) {
		this.publishAuthenticationMethod = publishAuthenticationMethod;
	}

   public String getClientStreamWriteAccess() {
	      return clientStreamWriteAccess;
	   }

	   public void setClientStreamWriteAccess(String clientStreamWriteAccess) {
	      this.clientStreamWriteAccess = clientStreamWriteAccess;
	   }


	public int getPlayMaximumConnections() {
		return playMaximumConnections;
	}

	public void setPlayMaximumConnections(int playMaximumConnections) {
		this.playMaximumConnections = playMaximumConnections;
	}

	public boolean isPlayRequireSecureConnection() {
		return playRequireSecureConnection;
	}

	public void setPlayRequireSecureConnection(boolean playRequireSecureConnection) {
		this.playRequireSecureConnection = playRequireSecureConnection;
	}

	public String getSecureTokenSharedSecret() {
		return secureTokenSharedSecret;
	}

	public void setSecureTokenSharedSecret(String secureTokenSharedSecret) {
		this.secureTokenSharedSecret = secureTokenSharedSecret;
	}

	public String getSecureTokenOriginSharedSecret() {
		return secureTokenOriginSharedSecret;
	}

	public void setSecureTokenOriginSharedSecret(String secureTokenOriginSharedSecret) {
		this.secureTokenOriginSharedSecret = secureTokenOriginSharedSecret;
	}

	public String getPlayIPBlackList() {
		return playIPBlackList;
	}

	public void setPlayIPBlackList(String playIPBlackList) {
		this.playIPBlackList = playIPBlackList;
	}

	public String getPlayIPWhiteList() {
		return playIPWhiteList;
	}

	public void setPlayIPWhiteList(String playIPWhiteList) {
		this.playIPWhiteList = playIPWhiteList;
	}
	
	
	public String getPlayAuthenticationMethod() {
		return playAuthenticationMethod;
	}

	public void setPlayAuthenticationMethod(String playAuthenticationMethod) {
		this.playAuthenticationMethod = playAuthenticationMethod;
	}



	/* Secure Token RTMP Security */
	public int getSecureTokenVersion() {
		return secureTokenVersion;
	}

	public void setSecureTokenVersion(int secureTokenVersion) {
		this.secureTokenVersion = secureTokenVersion;
	}

	public boolean isSecureTokenUseTEAForRTMPSecurity() {
		return secureTokenUseTEAForRTMP;
	}

	public void setSecureTokenUseTEAForRTMPSecurity(boolean secureTokenUseTEAForRTMP) {
		this.secureTokenUseTEAForRTMP = secureTokenUseTEAForRTMP;
	}

	public boolean isSecureTokenIncludeClientIPInHash() {
		return secureTokenIncludeClientIPInHash;
	}

	public void setSecureTokenIncludeClientIPInHash(boolean secureTokenIncludeClientIPInHash) {
		this.secureTokenIncludeClientIPInHash = secureTokenIncludeClientIPInHash;
	}

	public String getSecureTokenHashAlgorithm() {
		return secureTokenHashAlgorithm;
	}

	public void setSecureTokenHashAlgorithm(String secureTokenHashAlgorithm) {
		this.secureTokenHashAlgorithm = secureTokenHashAlgorithm;
	}

	public String getSecureTokenQueryParametersPrefix() {
		return secureTokenQueryParametersPrefix;
	}

	public void setSecureTokenQueryParametersPrefix(String secureTokenQueryParametersPrefix) {
		this.secureTokenQueryParametersPrefix = secureTokenQueryParametersPrefix;
	}


	@Override
	public boolean isValid(ConstraintValidatorContext context) {
		return super.isValid(context);
	}

	@Override
	/**
	 * Checks if warnings have been set for this configuration
	 */
	public boolean hasWarnings() {
		return super.hasWarnings();
	}

	/**
	 * Retrieves a remote Application Security Configuration object.
	 *
	 * @param vhostName The virtual host name of the remote Application Security Configuration to be retrieved.
	 * @param appName The application name of the remote Application Security Configuration to be retrieved.
	 * @param security A reference to the WMSClientSecurity object supplied via HTTP Authentication.
	 * @return A SecurityConfig object representing the application security configuration.
	 */
	public static SecurityConfig getObjectFromREST(String vhostName, String appName, WMSClientSecurity security) {
		HashMap hm = new HashMap();
		hm.put(Severity.valueOf(-17 - 7, ""), vhostName);
		hm.put(Utils.substring("", 46 - -58), appName);

		return (SecurityConfig) getObjectFromREST(getUrl(hm, SecurityConfig.class), SecurityConfig.class, security);
	}
	
	public boolean useCoreSecurityModule()
	{
		boolean useCoreModule = false;
		
		// Source Authentication		
		if (publishRequirePassword)
			useCoreModule = true;
		if (publishIPWhiteList != null && publishIPWhiteList.length() > 0)
			useCoreModule = true;
		if (publishIPBlackList != null && publishIPBlackList.length() > 0)
			useCoreModule = true;
		if (publishBlockDuplicateStreamNames)
			useCoreModule = true;
		if (publishValidEncoders != null && publishValidEncoders.length() > 0)
			useCoreModule = true;
		
		// LiveStreamPacketizer		
		if (playRequireSecureConnection)
			useCoreModule = true;
		if (secureTokenSharedSecret != null && secureTokenSharedSecret.length() > 1)
			useCoreModule = true;
		if (playIPWhiteList != null && playIPWhiteList.length() > 1)
			useCoreModule = true;		
		if (playIPBlackList != null && playIPBlackList.length() > 1)
			useCoreModule = true;
		if (playMaximumConnections > 0)
			useCoreModule = true;
		
		return useCoreModule;
	}
}
