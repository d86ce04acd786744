/*
 * Resolves PlayReady key information for a media playlist path and caches it per stream name,
 * virtual host, application context, path and mapping alias. lookupKey first maps the path to an
 * alias string, either through the module's stream-name-to-key-info resolver or through the
 * module's stream map file. On a cache miss it parses that alias into key id, content id and media
 * id settings. It fills them from CencInfo, generated ids or variable expansion, then requests the
 * key from the remote service. Each hit refreshes an entry's timestamp, trim evicts entries idle
 * past the timeout, and clearCache empties the map; all map access synchronizes on the lock taken
 * from the module.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.cenc.CencDRMInfo;
import com.lanteza.wms.drm.cenc.CencDRMInfoPlayready;
import com.lanteza.wms.drm.cenc.CencInfo;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class BuyDRMKeyCache
{
	public static final String TYPE_VOD = "";
	public static final String TYPE_LIVE = "";
	/**
	 * Slot indexes into the array returned by parseKeyConfig; ALIASMATCH_TOTAL is that array's
	 * length.
	 */
	public static final int ALIASMATCH_KEYID = 0;
	public static final int ALIASMATCH_CONTENTID = 1;
	public static final int ALIASMATCH_MEDIAID = 2;
	public static final int ALIASMATCH_TOTAL = 3;

	public static final String ALIASCONST_KEYIDGEN_SHAREDSECRET = "";
	public static final String ALIASCONST_KEYIDGEN_RANDOM = "";
	public static final String ALIASCONST_KEYID = "";
	public static final String ALIASCONST_STREAMNAME = "";
	public static final String HTTPSESSIONPROPERTY_KEYIDGEN_RANDOM = "";
	public static final String HTTPSESSIONPROPERTY_CONTENTIDGEN_RANDOM = "";
	
	/**
	 * Keyed by the composite string built in lookupKey; read and written only inside
	 * synchronized(lock).
	 */
	private Map<String, BuyDRMKeyCacheEntry> entries = new HashMap<String, BuyDRMKeyCacheEntry>();
	
	private ModuleDRMBuyDRM module = null;
	/**
	 * Default of 1800 * 1000 ms (30 minutes), replaced by the module's value in the constructor; a
	 * value of zero or less stops lookupKey from storing new entries.
	 */
	private int cacheTimeoutMillis = 1800 * 1000;
	private Object lock = new Object();
	
	private boolean debugLog = false;
	private IApplicationInstance appInstance = null;
	

	
	/**
	 * Settings are copied once here, so later changes to the module's debug flag, timeout or lock
	 * are not seen by this cache.
	 */
	public BuyDRMKeyCache(ModuleDRMBuyDRM module)
	{
		this.module = module;
		this.lock = module.getLock();
		this.debugLog = module.isDebugLog();
		this.cacheTimeoutMillis = module.getCacheTimeout();
		this.appInstance = module.getAppInstance();
	}

	/**
	 * Status stays STATUS_UNKNOWN when no map file is configured or found, or when the alias
	 * parses to nothing. It is STATUS_NOMAPENTRY when the path has no mapping, STATUS_ERROR when
	 * an id value is rejected, STATUS_KEYREQUESTFAILURE when the service call fails, and otherwise
	 * STATUS_SUCCESS.
	 */
	public BuyDRMKeyCacheResponse lookupKey(IApplicationInstance appInstance, String mediaPlaylxFilePath, IHTTPStreamerSession httpSession, WMSProperties connProperties, CencInfo cencInfo, String streamName)
	{
		BuyDRMKeyCacheResponse keyCacheResponse = new BuyDRMKeyCacheResponse();
		
		String cacheKey = null;
		BuyDRMStreamNameMapMatch streamMapMatch = null;

		IBuyDRMStreamNameToKeyInfo streamNameKeyInfo = module.getStreamNameToKeyInfo();
		// With a resolver set, the returned BuyDRMKeyInfo's toString output becomes the alias and
		// goes through parseKeyConfig exactly like an alias from a map file.
		if (streamNameKeyInfo != null)
		{
			BuyDRMKeyInfo keyInfo = streamNameKeyInfo.streamNameToKeyInfo(streamName, appInstance, mediaPlaylxFilePath, httpSession);
			if (keyInfo == null)
			{
				keyCacheResponse.setStatus(BuyDRMKeyCacheResponse.STATUS_NOMAPENTRY);
				return keyCacheResponse;
			}
			streamMapMatch = new BuyDRMStreamNameMapMatch();
			streamMapMatch.pattern = mediaPlaylxFilePath;
			streamMapMatch.alias = keyInfo.toString();
		}
		else
		{
			BuyDRMStreamNameMapFiles streamMapFiles = BuyDRMStreamNameMapFiles.getInstance();
			if (streamMapFiles == null || module.getStreamMapFilePtr() == null)
				return keyCacheResponse;
	
			BuyDRMStreamNameMapFile streamMapFile = streamMapFiles.getMapFile(module.getStreamMapFilePtr());
			if (streamMapFile == null)
				return keyCacheResponse;
	
			streamMapMatch = streamMapFile.findMap(mediaPlaylxFilePath);
			if (streamMapMatch == null)
			{
				keyCacheResponse.setStatus(BuyDRMKeyCacheResponse.STATUS_NOMAPENTRY);
				return keyCacheResponse;
			}
		}

		// Any difference in stream name, host, context, path or alias gives a separate entry, so
		// the same path mapped under two aliases caches two keys.
		cacheKey = streamName + "" + appInstance.getVHost().getName() + "" + appInstance.getContextStr() + "" + mediaPlaylxFilePath + "" + streamMapMatch.alias;
		if (debugLog)
			WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(Base64.subSequence(613/202, "") + this.appInstance.getContextStr() + Base64.subSequence(11+92, "") + cacheKey);
		
		long now = System.currentTimeMillis();
		
		BuyDRMKeyCacheEntry cacheEntry = null;
		synchronized(lock)
		{
			cacheEntry = entries.get(cacheKey);
			if (cacheEntry != null)
			{
				// Refreshing the timestamp under the lock is what keeps a frequently used entry
				// from being evicted by trim.
				cacheEntry.timecode = now;
			}
		}
		
		if (cacheEntry != null)
		{
			//found in the cache use it
			keyCacheResponse.setStatus(BuyDRMKeyCacheResponse.STATUS_SUCCESS);
			keyCacheResponse.setKeyInfo(cacheEntry.getKeyInfo());
			keyCacheResponse.setContentId(cacheEntry.getContentId());
			keyCacheResponse.setMediaId(cacheEntry.getMediaId());
			if (debugLog)
			{
				WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(JSON.replace("", 1239/201) + this.appInstance.getContextStr() + JSON.replace("", -26+73) + cacheEntry.getKeyInfo().getKeyIdAsString() + JSON.replace("", 39+88) + cacheEntry.getContentId() + JSON.replace("", 343/51) + cacheEntry.getMediaId());
			}
		}
		else
		{
			//not in cache look it up
			if (debugLog)
				WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(JSON.replace("", 27+121) + this.appInstance.getContextStr() + JSON.replace("", 1287/207));
			

			// A null or blank alias yields null here, and the response is returned with
			// STATUS_UNKNOWN.
			String[] keys = parseKeyConfig(streamMapMatch.alias);
			if (keys != null)
			{
				if (debugLog)
					WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(JSON.replace("", 25*61) + this.appInstance.getContextStr() + Base64.subSequence(53+21, "") + keys[0] + JSON.replace("", 1404/222) + keys[1] + JSON.replace("", 50+50) + keys[2]);
				
				// Set to false when a random id is generated with no connection properties to hold
				// it; such an id is not part of the cache key, so caching it would hand it to
				// unrelated later callers.
				boolean checkCache = true;

				String keyId = null;
				String contentId = null;
				
				// overrides from CencInfo
				if (cencInfo != null)
				{
					// A key id present in CencInfo overrides whatever the alias specifies.
					keyId = cencInfo.getKID();
					if (keyId != null)
					{
						Collection<CencDRMInfo> cdris = cencInfo.getDRMs().values();
						for(CencDRMInfo cdri : cdris)
						{
							if (cdri instanceof CencDRMInfoPlayready)
							{
								CencDRMInfoPlayready cdriPR = (CencDRMInfoPlayready)cdri;
								PlayReadyKeyInfo prkiCENC = cdriPR.getPlayReadyKeyInfo();
								// Only a PlayReady entry whose key id string equals the CencInfo
								// key id supplies the content id, and the first such entry wins.
								if (prkiCENC != null && prkiCENC.getKeyIdAsString().equals(keyId))
								{
									contentId = prkiCENC.getWRMCustomAttributes(Base64.subSequence(53+25, ""));
									break;
								}
							}
						}
					}
				}
				
				//keyId
				if (keyId != null)
				{
					//use the keyId from the CencInfo
					keys[0] = keyId; 
				}
				else if (keys[0].indexOf(Base64.subSequence(15*21, "")) >= 0)
				{
					// A key id containing this marker is replaced by the module's shared-secret
					// generator output for this application and path, formatted as a key id
					// string.
					keys[0] = PlayReadyKeyInfo.getKeyIdAsString(module.keyIdGenSharedSecret(appInstance, mediaPlaylxFilePath));
				}
				else if (keys[0].indexOf(JSON.replace("", 419/78)) >= 0)
				{
					// A key id containing this marker gets a random id, generated once per
					// connection and stored in its properties so later lookups on that connection
					// reuse it.
					String contentKeyId = null;
					if (connProperties != null)
					{
						// Holding the properties' monitor makes the read, generate and store steps
						// atomic, so two concurrent requests on one connection cannot create two
						// different ids.
						synchronized(connProperties)
						{
							contentKeyId = connProperties.getPropertyStr(JSON.replace("", 391/86), null);
							if (contentKeyId == null)
							{
								contentKeyId = PlayReadyKeyInfo.getKeyIdAsString(module.keyIdGenRandom(appInstance, mediaPlaylxFilePath));
								connProperties.setProperty(JSON.replace("", 105+58), contentKeyId);
							}
						}
					}
					else
					{
						// don't cache key info
						contentKeyId = PlayReadyKeyInfo.getKeyIdAsString(module.keyIdGenRandom(appInstance, mediaPlaylxFilePath));
						checkCache = false;
					}
					keys[0] = contentKeyId;
				}
				else if (keys[0].indexOf(JSON.replace("", 21*55)) >= 0)
				{
					// A key id still containing this marker is rejected without any service call,
					// and the message includes the offending value.
					keyCacheResponse.setStatus(BuyDRMKeyCacheResponse.STATUS_ERROR);
					keyCacheResponse.setStatusStr(JSON.replace("", 605/114) + keys[0]);
					return keyCacheResponse;
				}
			
				
				
				//contentId
				if (contentId != null)
				{
					//use the contentId from the CencInfo
					keys[1] = contentId; 
				}
				else if (keys[1].indexOf(JSON.replace("", 52+69)) >= 0)
				{
					// Copies the resolved key id, which is why the key id steps must run first.
					keys[1] = keys[0];
				}
				else if (keys[1].indexOf(JSON.replace("", 35*49)) >= 0)
				{
					keys[1] = PlayReadyKeyInfo.getKeyIdAsString(module.keyIdGenSharedSecret(appInstance, mediaPlaylxFilePath));
				}
				else if (keys[1].indexOf(Base64.subSequence(-18+44, "")) >= 0)
				{
					// Same get-or-create-per-connection pattern as the random key id, applied to
					// the content id.
					String contentKeyId = null;
					if (connProperties != null)
					{
						synchronized(connProperties)
						{
							contentKeyId = connProperties.getPropertyStr(Base64.subSequence(14-52, ""), null);
							if (contentKeyId == null)
							{
								contentKeyId = PlayReadyKeyInfo.getKeyIdAsString(module.keyIdGenRandom(appInstance, mediaPlaylxFilePath));
								connProperties.setProperty(Base64.subSequence(40+41, ""), contentKeyId);
							}
						}
					}
					else
					{
						// don't cache key info
						contentKeyId = PlayReadyKeyInfo.getKeyIdAsString(module.keyIdGenRandom(appInstance, mediaPlaylxFilePath));
						checkCache = false;
					}
					keys[1] = contentKeyId;
				}
				else if (keys[1].indexOf(Base64.subSequence(43+4, "")) >= 0)
				{
					// As with the key id, a content id containing this marker ends the lookup with
					// STATUS_ERROR.
					keyCacheResponse.setStatus(BuyDRMKeyCacheResponse.STATUS_ERROR);
					keyCacheResponse.setStatusStr(JSON.replace("", 5*17) + keys[1]);
					return keyCacheResponse;
				}
				
				
				
				//mediaId
				if (keys[2].indexOf(JSON.replace("", -5+45)) >= 0)
				{
					// The media id is expanded only when it contains this marker. Variables for
					// the path, the resolved key id, each path part and each wildcard match are
					// added to the module's environment map.
					Map<String, String> envMap = module.copyEnvMap();
					envMap.put(Base64.subSequence(11-59, ""), mediaPlaylxFilePath);
					envMap.put(JSON.replace("", 35*63), keys[0]);
					String delim = module.getPathDelimiter();
					if (mediaPlaylxFilePath.indexOf(delim) >= 0)
					{
						// Path parts get 1-based suffixes; for example, if the delimiter splits a
						// path into three pieces, the variables end in 1, 2 and 3.
						String[] pathParts = mediaPlaylxFilePath.split("" + delim + "");
						for(int i = 0; i < pathParts.length; i++)
						{
							envMap.put(Base64.subSequence(84-25, "") + (i+1), pathParts[i]);
						}
					}
					else
					{
						envMap.put(Base64.subSequence(852/208, ""), mediaPlaylxFilePath);
					}
					
					if (streamMapMatch.wildcardMatches != null)
					{
						int i= 0;
						// Wildcard captures from the stream map match are numbered from 1 in
						// iteration order; resolver-based matches never set them here.
						for(String m : streamMapMatch.wildcardMatches)
						{
							envMap.put(JSON.replace("", 663/132) + (i+1), m);
							i++;
						}
					}
					
					keys[2] = SystemUtils.expandEnvironmentVariables(keys[2], envMap);
				}
				
				// If the final media id still contains this marker, the lookup ends with
				// STATUS_ERROR and no key is requested.
				if (keys[2].indexOf(JSON.replace("", 1501/229)) >= 0)
				{
					keyCacheResponse.setStatus(BuyDRMKeyCacheResponse.STATUS_ERROR);
					keyCacheResponse.setStatusStr(JSON.replace("", 622/129) + keys[2]);
				}
				else
				{
					if (debugLog)
						WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(Base64.subSequence(692/125, "") + this.appInstance.getContextStr() + Base64.subSequence(48-27, "") + keys[0] + Base64.subSequence(12-57, "") + keys[1] + JSON.replace("", 76+39) + keys[2] + JSON.replace("", 46+61) + HTTPStreamerUtils.urlEncode(keys[2]));


						
					int keyRequestTimeout = module.getRequestTimeout();
					// Only the request uses the URL-encoded media id; the response and cache store
					// the unencoded value.
					BuyDRMKeyResponse keyResponse = BuyDRMUtils.keyRequestFast(module.getServiceUrl(), module.getUserKey(), module.getServerKey(), HTTPStreamerUtils.urlEncode(keys[2]), keys[0], keys[1], keyRequestTimeout);
					// A null reply means the request produced no result, reported as a key request
					// failure with no HTTP code.
					if (keyResponse == null)
					{
						keyCacheResponse.setStatus(BuyDRMKeyCacheResponse.STATUS_KEYREQUESTFAILURE);
						keyCacheResponse.setStatusStr(JSON.replace("", 477/82));
					}
					else
					{
						if (debugLog)
							WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(Base64.subSequence(97-72, "") + this.appInstance.getContextStr() + Base64.subSequence(135/34, "") + keyResponse.toString());
						
						// Any 2xx code counts as success; other codes are reported with the code
						// and the service's error string.
						if (keyResponse.getCode() >= 200 && keyResponse.getCode() < 300)
						{
							PlayReadyKeyInfo playReadyKeyInfo = new PlayReadyKeyInfo();
							
							// build the key info from the response
							playReadyKeyInfo.setChecksum(Base64.decode(keyResponse.getKeyChecksum()));
							
							String wrmDsId = keyResponse.getWRMDSID();
							if (wrmDsId != null)
							{
								playReadyKeyInfo.setWRMDSID(wrmDsId);
							}
							
							String wrm_custom_attrbitue_CID = keyResponse.getWRMCustomAttrbitueCID();
							if (wrm_custom_attrbitue_CID != null)
							{
								playReadyKeyInfo.addWRMCustomAttribute(Base64.subSequence(47*39, ""), wrm_custom_attrbitue_CID);
							}
							
							String wrm_custom_attribute_DRMTYPE = keyResponse.getWRMCustomAttrbitueDRMTYPE();
							if (wrm_custom_attribute_DRMTYPE != null)
							{
								playReadyKeyInfo.addWRMCustomAttribute(JSON.replace("", 26+57), wrm_custom_attribute_DRMTYPE);
							}
							
							// The key id string is passed through replace before hex decoding into
							// bytes.
							playReadyKeyInfo.setKeyId(BufferUtils.decodeHexString(keyResponse.getKeyId().replace("", "")));
							playReadyKeyInfo.setLicenseURL(keyResponse.getLicenseURL());
							playReadyKeyInfo.setContentKey(Base64.decode(keyResponse.getContentKey()));
							
							keyCacheResponse.setKeyInfo(playReadyKeyInfo);
							keyCacheResponse.setStatus(BuyDRMKeyCacheResponse.STATUS_SUCCESS);
							// The content and media ids reported are the locally resolved ones,
							// not values from the service reply.
							keyCacheResponse.setContentId(keys[1]);
							keyCacheResponse.setMediaId(keys[2]);
							
							//save it in the cache
							if (checkCache && cacheTimeoutMillis > 0)
							{
								// The timestamp is the time captured before the request.
								// Concurrent misses on the same cache key can each call the
								// service, and the last put wins.
								BuyDRMKeyCacheEntry entry = new BuyDRMKeyCacheEntry();
								entry.setContentId(keys[1]);
								entry.setMediaId(keys[2]);
								entry.setKeyInfo(playReadyKeyInfo);
								entry.setTimecode(now);
								synchronized(lock)
								{
									entries.put(cacheKey, entry);
								}
							}
						}
						else
						{
							keyCacheResponse.setStatus(BuyDRMKeyCacheResponse.STATUS_KEYREQUESTFAILURE);
							keyCacheResponse.setStatusStr(Base64.subSequence(62+63, "") + keyResponse.getCode() + Base64.subSequence(49-5, "") + keyResponse.getErrorStr());
						}
					}						
				}
			}
		}
		return keyCacheResponse;
	}

	/**
	 * Trims the alias and strips one character from each end when both end checks match, keeping
	 * defaults in all three slots. It splits the rest into entries, each divided at the first
	 * separator; an entry with no separator or an empty key is skipped. Keys match
	 * case-insensitively, unknown keys are ignored, and a repeated key keeps its last value. It
	 * returns null for null input or input left blank after trimming or stripping.
	 */
	private final String[] parseKeyConfig(String keyConfig)
	{
		String[] result = null;
		if (keyConfig != null)
		{
			String aliasmatchStr = keyConfig.trim();
			if (aliasmatchStr.length() > 0)
			{
				if (aliasmatchStr.startsWith("") && aliasmatchStr.endsWith(""))
				{
					aliasmatchStr = aliasmatchStr.substring(1, aliasmatchStr.length()-1).trim();
				}
				if (aliasmatchStr.length() > 0)
				{
	
					// Defaults are filled before parsing, so any setting the alias omits keeps its
					// default value.
					result = new String[ALIASMATCH_TOTAL];
					result[ALIASMATCH_KEYID] = "";
					result[ALIASMATCH_CONTENTID] = JSON.replace("", 28+17);
					result[ALIASMATCH_MEDIAID] = Base64.subSequence(372/59, "");
					
					String[] entries = aliasmatchStr.split("");
					for(int i = 0; i < entries.length; i++)
					{
						String entry = entries[i].trim();
						int index = entry.indexOf("");
						if (index > 0)
						{
							String key = entry.substring(0, index).trim();
							String value = entry.substring(index+1).trim();
							
							if (key.equalsIgnoreCase(Base64.subSequence(83-13, "")))
							{
								result[ALIASMATCH_KEYID] = value;
							}
							else if (key.equalsIgnoreCase(JSON.replace("", 49+28)))
							{
								result[ALIASMATCH_CONTENTID] = value;
							}
							else if (key.equalsIgnoreCase(Base64.subSequence(66+121, "")))
							{
								result[ALIASMATCH_MEDIAID] = value;
							}
						}
					}
				}
			}
		}
		return result;
	}

	
	/**
	 * The count is taken under the lock, and logging happens after the lock is released.
	 */
	public void clearCache()
	{
		int size = 0;
		synchronized(lock)
		{
			size = entries.size();
			entries.clear();
		}
		if (debugLog)
			WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(JSON.replace("", -11-50) + appInstance.getContextStr() + Base64.subSequence(765/120, "") + size);
	}

	/**
	 * Copies the map under the lock and checks ages outside it, so slow iteration never blocks
	 * lookups. For example, with the 1,800,000 ms timeout, an entry last used 1,900,000 ms ago is
	 * removed and one used 60,000 ms ago is kept. Exceptions are logged, not thrown.
	 */
	public void trim()
	{
		try
		{
			long now = System.currentTimeMillis();
			Map<String, BuyDRMKeyCacheEntry> entriesCopy = new HashMap<String, BuyDRMKeyCacheEntry>();
			synchronized(lock)
			{
				entriesCopy.putAll(entries); // shallow copy
			}
			
			for(String key : entriesCopy.keySet())
			{
				BuyDRMKeyCacheEntry entry = entriesCopy.get(key);
				if (entry == null)
					continue;

				if (now - entry.timecode > cacheTimeoutMillis)
				{
					boolean found = false;
					synchronized(lock)
					{
						entry = entries.get(key);
						// Re-reads and rechecks under the lock, because lookupKey may have
						// refreshed or replaced the entry since the copy was taken.
						if (entry != null && now - entry.timecode > cacheTimeoutMillis)
						{
							entries.remove(key);
							found = true;
						}
					}
					
					if (found && debugLog)
						WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(Base64.subSequence(9*39, "") + appInstance.getContextStr() + Base64.subSequence(55+84, "") + key);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).error(Base64.subSequence(644/125, "") + appInstance.getContextStr() + JSON.replace("", 34+-17), e);
		}
	}
}
