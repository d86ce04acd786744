package com.lanteza.wms.webapp.application.security;

import com.lanteza.wms.rest.vhosts.applications.ApplicationConfig;
import com.lanteza.wms.rest.vhosts.applications.security.SecurityConfig;
import com.lanteza.wms.webapp.application.ApplicationModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.validation.ConstraintValidatorContext;

/**
 * Model of an application's playback security page: the playback part of the application's
 * security config. secureTokenState is the SecureToken version ("2" hashed, "1" TEA, "0" none);
 * restrictedPlaybackIp is "all" or "list" (only the addresses of restrictedPlaybackIpList).
 */
public class OutgoingSecurityModel extends ApplicationModel
{
	/**
	 * The defaults "0" and "all" mean no token and no IP restriction until a config is loaded.
	 */
	protected String secureTokenState = "0";
	protected String sharedSecret;
	protected String hashAlgorithm;
	protected String queryParameterPrefix;
	protected boolean useTEAForRTMP;
	protected boolean useClientIPInHash;
	protected boolean requireSecureRTMPConnection;
	protected String restrictedPlaybackIp = "all";
	protected String restrictedPlaybackIpList;

	public OutgoingSecurityModel()
	{
	}

	public OutgoingSecurityModel(String vhost, String uiAppName, String appType, String section)
	{
		super(vhost, uiAppName, appType, section);
	}

	public OutgoingSecurityModel(ApplicationConfig appConfig, String vhost, String uiAppName, String appType, String section)
	{
		super(appConfig, vhost, uiAppName, appType, section);
	}

	public String getSecureTokenState() { return secureTokenState; }
	public void setSecureTokenState(String secureTokenState) { this.secureTokenState = secureTokenState; }
	public String getSharedSecret() { return sharedSecret; }
	public void setSharedSecret(String sharedSecret) { this.sharedSecret = sharedSecret; }
	public String getHashAlgorithm() { return hashAlgorithm; }
	public void setHashAlgorithm(String hashAlgorithm) { this.hashAlgorithm = hashAlgorithm; }
	public String getQueryParameterPrefix() { return queryParameterPrefix; }
	public void setQueryParameterPrefix(String queryParameterPrefix) { this.queryParameterPrefix = queryParameterPrefix; }
	public boolean isUseTEAForRTMP() { return useTEAForRTMP; }
	public void setUseTEAForRTMP(boolean useTEAForRTMP) { this.useTEAForRTMP = useTEAForRTMP; }
	public boolean isUseClientIPInHash() { return useClientIPInHash; }
	public void setUseClientIPInHash(boolean useClientIPInHash) { this.useClientIPInHash = useClientIPInHash; }
	public boolean isRequireSecureRTMPConnection() { return requireSecureRTMPConnection; }
	public void setRequireSecureRTMPConnection(boolean requireSecureRTMPConnection) { this.requireSecureRTMPConnection = requireSecureRTMPConnection; }
	public String getRestrictedPlaybackIp() { return restrictedPlaybackIp; }
	public void setRestrictedPlaybackIp(String restrictedPlaybackIp) { this.restrictedPlaybackIp = restrictedPlaybackIp; }
	public String getRestrictedPlaybackIpList() { return restrictedPlaybackIpList; }
	public void setRestrictedPlaybackIpList(String restrictedPlaybackIpList) { this.restrictedPlaybackIpList = restrictedPlaybackIpList; }

	/** Choice value to label key (after "appconfig.securityplayback.secureTokenState."). */
	public Map<String, String> getSecureTokenStateOptions()
	{
		// LinkedHashMap keeps the insertion order, so the choices appear as 2, 1, 0.
		Map<String, String> retVal = new LinkedHashMap<String, String>();
		retVal.put("2", "hashed");
		retVal.put("1", "tea");
		retVal.put("0", "none");
		return retVal;
	}

	public Map<String, String> getRestrictedPlaybackIpOptions()
	{
		Map<String, String> retVal = new LinkedHashMap<String, String>();
		retVal.put("all", "all");
		retVal.put("list", "list");
		return retVal;
	}

	public List<String> getHashAlgorithmOptions()
	{
		// Each call returns a new list that the caller can change.
		return new ArrayList<String>(Arrays.asList("SHA256", "SHA384", "SHA512"));
	}

	@Override
	public boolean setUIData()
	{
		if (appConfig == null || appConfig.getSecurityConfig() == null)
			return false;
		SecurityConfig sec = appConfig.getSecurityConfig();
		// The int version becomes the choice key, e.g. 2 becomes "2".
		secureTokenState = String.valueOf(sec.getSecureTokenVersion());
		sharedSecret = sec.getSecureTokenSharedSecret();
		hashAlgorithm = sec.getSecureTokenHashAlgorithm();
		queryParameterPrefix = sec.getSecureTokenQueryParametersPrefix();
		useTEAForRTMP = sec.isSecureTokenUseTEAForRTMPSecurity();
		useClientIPInHash = sec.isSecureTokenIncludeClientIPInHash();
		requireSecureRTMPConnection = sec.isPlayRequireSecureConnection();
		restrictedPlaybackIpList = sec.getPlayIPWhiteList();
		// A list that is only whitespace counts as no restriction, e.g. "  " gives "all".
		restrictedPlaybackIp = restrictedPlaybackIpList == null || restrictedPlaybackIpList.trim().isEmpty() ? "all" : "list";
		return true;
	}

	@Override
	protected boolean commitUIFields()
	{
		SecurityConfig sec = appConfig.getSecurityConfig();
		if (sec == null)
			return false;
		// A null or non-numeric state falls back to 0; parseInt throws on both and the exception
		// is caught, e.g. "x" gives 0.
		int tokenVersion = 0;
		try
		{
			tokenVersion = Integer.parseInt(secureTokenState);
		}
		catch (Exception ex)
		{
		}
		sec.setSecureTokenVersion(tokenVersion);
		// With version 0 the shared secret is cleared instead of being kept.
		sec.setSecureTokenSharedSecret(tokenVersion == 0 ? "" : sharedSecret);
		// A null value from the form keeps the config's current algorithm and prefix.
		if (hashAlgorithm != null)
			sec.setSecureTokenHashAlgorithm(hashAlgorithm);
		if (queryParameterPrefix != null)
			sec.setSecureTokenQueryParametersPrefix(queryParameterPrefix);
		sec.setSecureTokenUseTEAForRTMPSecurity(useTEAForRTMP);
		sec.setSecureTokenIncludeClientIPInHash(useClientIPInHash);
		sec.setPlayRequireSecureConnection(requireSecureRTMPConnection);
		// "all", or "list" with a null list, writes "", which setUIData reads back as "all".
		sec.setPlayIPWhiteList("list".equals(restrictedPlaybackIp) && restrictedPlaybackIpList != null ? restrictedPlaybackIpList : "");
		return true;
	}

	@Override
	public boolean isValid(ConstraintValidatorContext context, boolean validState)
	{
		boolean retVal = validState;
		// Any state other than "0" needs a non-blank secret, e.g. state "2" with secret " " fails;
		// a null state skips this check.
		if (!"0".equals(secureTokenState) && secureTokenState != null && (sharedSecret == null || sharedSecret.trim().isEmpty()))
		{
			addErrorMessage(context, "sharedSecret", "{common.empty}");
			retVal = false;
		}
		// The base checks still run, and they are given this result.
		return super.isValid(context, retVal);
	}

	@Override
	public void setFieldsToSave()
	{
		saveFieldList = new ArrayList<String>();
		saveFieldList.add("securityConfig");
		appConfig.addToSaveFieldList("securityConfig");
		SecurityConfig sec = appConfig.getSecurityConfig();
		// These are the config's field names, not this model's property names.
		for (String field : new String[] { "secureTokenVersion", "secureTokenSharedSecret", "secureTokenHashAlgorithm", "secureTokenQueryParametersPrefix",
				"secureTokenUseTEAForRTMP", "secureTokenIncludeClientIPInHash", "playRequireSecureConnection", "playIPWhiteList" })
			sec.addToSaveFieldList(field);
	}
}
