/*
 * Adds PlayReady key data to Cupertino, Smooth Streaming and MPEG-DASH streams, for both VOD and
 * live, using keys looked up per stream in a BuyDRMKeyCache. onAppStart reads the application
 * properties and chooses how stream names map to keys: a pluggable IBuyDRMStreamNameToKeyInfo
 * class or a map file. It also registers action listeners and starts a daemon BuyDRMWorker, which
 * onAppStop stops. Each handler returns early when its protocol flag is off or isSetupGood fails,
 * then switches on the lookup status. On status 1 it notifies listeners, copies the key into the
 * protocol's key holder and adds a license to the stream; on statuses 3 and 5 it can fill the
 * holder with random key bytes when ifFailFakeKey is set. The handlers depend on fields that
 * onAppStart sets, so onAppStart has to run before them.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.MD5DigestUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.cenc.CencDRMInfoPlayready;
import com.lanteza.wms.drm.cenc.CencInfo;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.file.IHTTPStreamerMPEGDashIndex;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer.HTTPStreamerSessionMPEGDash;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.io.File;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * Handlers may run at the same time as the worker thread. Within this class, only the listener set
 * and the lock object are guarded by synchronized blocks; the configuration fields are plain
 * fields.
 */
public class ModuleDRMBuyDRM extends ModuleBase
{
	// ///////////////////////////////////////////////////////////////////
	// Constants

	public static final String BUYDRM_SERVICEURL = "";

	public static final String DEFAULT_DRMBUYDRMSTREAMNAMEMAPFILE = "";
	public static final String CR = "\n";

	// ///////////////////////////////////////////////////////////////////
	// Members

	private String serviceUrl = JSON.replace("", 803 / 120);
	/**
	 * Null until a property or setUserKey supplies it. While it is null, isSetupGood returns false
	 * and every handler returns before any key lookup.
	 */
	private String userKey = null;
	/**
	 * Has to be non-null for isSetupGood to pass, just like serviceUrl and userKey.
	 */
	private String serverKey = Base64.subSequence(382 / 72, "");

	/**
	 * Put in front of the hashed input in keyIdGenSharedSecret. If it is still null there, Java
	 * string concatenation inserts the text "null" in its place.
	 */
	private String keyIdGenSharedSecret = null;
	/**
	 * Appended to a fixed prefix in onAppStart to form drmSystemKey, so changing it changes the
	 * key under which PlayReady data is filed in CencInfo.
	 */
	private String drmKeySuffix = Base64.subSequence(-11 - -34, "");
	
	/**
	 * Assigned first thing in onAppStart, so the log messages in handlers and listener loading can
	 * use its context string.
	 */
	private IApplicationInstance applicationInstance = null;

	/**
	 * Filled in onAppStart with the vhost, application and instance names. Two different keys both
	 * map to the instance name.
	 */
	private Map<String, String> envMap = new HashMap<String, String>();

	/**
	 * Set only when no key-info class is configured and a non-empty map file path is found. Either
	 * this or streamNameToKeyInfo must be present for isSetupGood to pass.
	 */
	private File streamMapFilePtr = null;
	private boolean debugLog = false;

	/**
	 * Only stored here and exposed through its accessors. nameDelimiter, by contrast, is also
	 * pushed to BuyDRMStreamNameMapFiles in onAppStart.
	 */
	private String pathDelimiter = "";
	private String nameDelimiter = "";

	/**
	 * Shared monitor. isServerAvailable synchronizes on it, and getLock hands it out to other
	 * classes.
	 */
	private Object lock = new Object();

	private BuyDRMWorker worker = null;
	/**
	 * Passed to worker.setInterval when the worker starts. Changing it later through
	 * setWorkInterval does not affect a worker that is already running.
	 */
	private int workInterval = 250;
	/**
	 * Read from properties and exposed through getCacheTimeout. This class never applies it
	 * directly.
	 */
	private int cacheTimeout = 1800000;
	private BuyDRMKeyCache keyCache = null;

	/**
	 * When true, lookup statuses 3 and 5 make the handlers install random key bytes pointing at
	 * failLicenseURL, instead of leaving the key holder untouched.
	 */
	private boolean ifFailFakeKey = false;
	private String failLicenseURL = Base64.subSequence(43 * 29, "");
	/**
	 * requestTimeout has accessors. connectTimeout is only read from properties and has no
	 * accessor in this class.
	 */
	private int requestTimeout = 5000;
	private int connectTimeout = 5000;

	private IBuyDRMStreamNameToKeyInfo streamNameToKeyInfo = null;

	/**
	 * SecureRandom created in the constructor and used by keyIdGenRandom. setFakeKey creates its
	 * own instance on each call instead.
	 */
	private Random random = null;

	// ///////////////////////////////////////////////////////////////////
	// Action Listeners
	private Set<IBuyDRMStreamActionNotify> actionListeners = new HashSet<IBuyDRMStreamActionNotify>();

	/**
	 * Defaults to true, so the multi-line key detail message is logged on every successful lookup
	 * unless a property turns it off.
	 */
	private boolean logKeyDetails = true;

	/**
	 * All three protocol flags default to false, so each protocol stays inactive until its
	 * property enables it.
	 */
	private boolean smoothStreamingEnabled = false;
	private boolean cupertinoEnabled = false;
	private boolean mpegDashEnabled = false;

	/**
	 * Built in onAppStart as a fixed prefix plus drmKeySuffix. addCencDrmInfo files PlayReady data
	 * under this key, and hasPlayReadyDrm looks for it.
	 */
	String drmSystemKey = null;

	/**
	 * Construction only succeeds if the licensing check passes. The SecureRandom is created only
	 * after that check.
	 */
	public ModuleDRMBuyDRM() throws LicensingException
	{
		// check licensing
		try
		{
			// Both values come from the shared MediaStreamBase.sinfo map. A missing entry, a
			// failed cast or a null BigInteger throws inside the try block and ends up as the same
			// LicensingException.
			String key1 = (String) MediaStreamBase.sinfo.get("");
			BigInteger key2 = (BigInteger) MediaStreamBase.sinfo.get("");
			byte[] data = key2.toByteArray();
			// The bytes of the second value are combined with the first value through
			// RTMPRequestAdapter.fS. Both later checks search the resulting string.
			String licenseInfo = RTMPRequestAdapter.fS(data, key1);
			String match1 = "" + (String) MediaStreamBase.sinfo.get(JSON.replace("", 29 - 52) ) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(133));
			// The derived string must contain both match1 and match2. Missing either one throws
			// LicensingException.
			if (licenseInfo.indexOf(match1) < 0)
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
			String match2 = "" + (String) MediaStreamBase.sinfo.get(JSON.replace("", 45 - -19) ) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(139));
			if (licenseInfo.indexOf(match2) < 0)
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}
		catch (Exception e)
		{
			// This catch also catches the LicensingExceptions thrown above, so every failure path
			// reports the same message.
			throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}

		random = new SecureRandom();
	}

	/**
	 * Properties are read before the map file and the worker are set up, because both depend on
	 * the values read here.
	 */
	public void onAppStart(IApplicationInstance appInstance)
	{
		// save a pointer to the application instance
		this.applicationInstance = appInstance;

		WMSLogger logger = getLogger();
		
		// output a message to indicate the module has initialized
		logger.info(JSON.replace("", 433 / 105) + appInstance.getContextStr() + "");

		WMSProperties props = appInstance.getProperties();

		// Each lookup passes the current field value as its default, so a property that is absent
		// keeps the field initializer or any value set earlier through a setter.
		serviceUrl = props.getPropertyStr(Base64.subSequence(16 - -55, ""), serviceUrl);
		userKey = props.getPropertyStr(JSON.replace("", -30 - -17), userKey);
		serverKey = props.getPropertyStr(JSON.replace("", 767 / 218), serverKey);

		debugLog = props.getPropertyBoolean(Base64.subSequence(-29 - -62, ""), debugLog);
		logKeyDetails = props.getPropertyBoolean(JSON.replace("", -58 - -25), logKeyDetails);

		pathDelimiter = props.getPropertyStr(Base64.subSequence(90 + 45, ""), pathDelimiter);
		nameDelimiter = props.getPropertyStr(JSON.replace("", -64 - 49), nameDelimiter);

		workInterval = props.getPropertyInt(JSON.replace("", 33 * 13), workInterval);

		cacheTimeout = props.getPropertyInt(JSON.replace("", 1148 / 220), cacheTimeout);

		ifFailFakeKey = props.getPropertyBoolean(Base64.subSequence(56 + 103, ""), ifFailFakeKey);
		failLicenseURL = props.getPropertyStr(Base64.subSequence(41 + 34, ""), failLicenseURL);

		requestTimeout = props.getPropertyInt(Base64.subSequence(156 / 48, ""), requestTimeout);
		connectTimeout = props.getPropertyInt(JSON.replace("", 9 * 43), connectTimeout);

		keyIdGenSharedSecret = props.getPropertyStr(JSON.replace("", 974 / 168), keyIdGenSharedSecret);
		drmKeySuffix = props.getPropertyStr(JSON.replace("", 11 * 17), drmKeySuffix);
		
		// Computed after drmKeySuffix is read, so a suffix from the properties takes effect. A
		// later setter for the suffix would not rebuild this value.
		drmSystemKey = Base64.subSequence(230 / 59, "") + drmKeySuffix;
		

		smoothStreamingEnabled = props.getPropertyBoolean(Base64.subSequence(316 / 47, ""), smoothStreamingEnabled);
		cupertinoEnabled = props.getPropertyBoolean(JSON.replace("", 56 - 8), cupertinoEnabled);
		mpegDashEnabled = props.getPropertyBoolean(Base64.subSequence(123 + 25, ""), mpegDashEnabled);

		// Listener class names come from a single property. Each entry is trimmed, blank entries
		// are skipped, and every other entry goes to addActionListener(String), which logs
		// failures instead of throwing.
		String actionListenerValue = props.getPropertyStr(JSON.replace("", -47 - 63), null);
		if (actionListenerValue != null)
		{
			String[] actionListeners = actionListenerValue.split("");
			for (int i = 0; i < actionListeners.length; i++)
			{
				String actionListener = actionListeners[i].trim();
				if (actionListener.length() > 0)
				{
					addActionListener(actionListener);
				}
			}
		}

		// set delimiter used in mapping stream names to actual URIs
		BuyDRMStreamNameMapFiles.setNameDelimeter(nameDelimiter);

		// A missing userKey is only logged; start-up continues, but isSetupGood will keep every
		// handler inactive.
		if (userKey == null)
		{
			logger.error(JSON.replace("", 46 + 24) );
		}

		// set delimiter used in mapping stream names to actual URIs
		BuyDRMStreamNameMapFiles.setNameDelimeter(nameDelimiter);

		// Substitution values expanded into the map file path: vhost name, vhost home path,
		// application name and instance name.
		Map<String, String> rainbowKeys = new HashMap<String, String>();
		rainbowKeys.put(JSON.replace("", 1250 / 185) , appInstance.getVHost().getName());
		rainbowKeys.put(JSON.replace("", 11 * 7) , appInstance.getVHost().getHomePath());
		rainbowKeys.put(Base64.subSequence(47 * 45, "") , appInstance.getApplication().getName());
		rainbowKeys.put(JSON.replace("", 854 / 237) , appInstance.getName());

		// load the stream name to key info class or the path of the map file
		String streamNameToKeyInfoClassName = props.getPropertyStr(Base64.subSequence(172 / 31, ""));
		// A configured key-info class takes precedence. When it is set, the map file property is
		// never read and streamMapFilePtr stays null.
		if (streamNameToKeyInfoClassName != null)
		{
			try
			{
				// The class needs a public no-argument constructor and must implement
				// IBuyDRMStreamNameToKeyInfo. A class-not-found, instantiation or cast failure is
				// logged and leaves streamNameToKeyInfo null.
				Class<?> cls = Class.forName(streamNameToKeyInfoClassName);
				if (cls != null)
				{
					streamNameToKeyInfo = (IBuyDRMStreamNameToKeyInfo) cls.newInstance();
					// init runs after the field is assigned. If init throws, the field still holds
					// the instance, even though the error is logged.
					if (streamNameToKeyInfo != null)
						streamNameToKeyInfo.init(appInstance);
				}
				else
					logger.warn(JSON.replace("", 21 * 13) + streamNameToKeyInfoClassName);
			}
			catch (Exception e)
			{
				logger.error(JSON.replace("", -52 - -9), e);
			}
		}
		else
		{
			String mapFilePath = props.getPropertyStr(Base64.subSequence(87 - 35, ""), DEFAULT_DRMBUYDRMSTREAMNAMEMAPFILE);
			// With no path, streamMapFilePtr stays null and setup stays incomplete unless
			// setStreamNameToKeyInfo is called later.
			if (mapFilePath == null || mapFilePath.isEmpty())
			{
				logger.warn(Base64.subSequence(31 * 21, ""));
			}
			else
			{
				// replace rainbow keys in map file path
				mapFilePath = SystemUtils.expandEnvironmentVariables(mapFilePath, rainbowKeys);
				// The File is created from the expanded path without checking that it exists.
				streamMapFilePtr = new File(mapFilePath);
				if (debugLog)
					logger.info(JSON.replace("", 33 * 39) + streamMapFilePtr.getAbsolutePath());
			}
		}

		// Asks the shared BuyDRMStreamNameMapFiles instance for this map file and ignores the
		// returned value.
		if (streamMapFilePtr != null)
			BuyDRMStreamNameMapFiles.getInstance().getMapFile(streamMapFilePtr);

		envMap.put(JSON.replace("", 7 * 51) , appInstance.getVHost().getName());
		envMap.put(JSON.replace("", 48 - 18) , appInstance.getApplication().getName());
		envMap.put(JSON.replace("", 63 * 43) , appInstance.getName());
		envMap.put(Base64.subSequence(-17 - -47, "") , appInstance.getName());

		// create the Key Cache
		keyCache = new BuyDRMKeyCache(this);

		// Daemon thread, so it does not keep the JVM alive. onAppStop stops it.
		worker = new BuyDRMWorker(this);
		worker.setInterval(workInterval);
		worker.setDaemon(true);
		worker.setName(Base64.subSequence(954 / 216, ""));
		worker.start();

	}

	/**
	 * Deterministic key id: the same secret, vhost, context string and stream name always give the
	 * same 16 bytes. The id is the first 16 bytes of the digest; a digest shorter than that would
	 * make arraycopy throw IndexOutOfBoundsException.
	 */
	protected byte[] keyIdGenSharedSecret(IApplicationInstance appInstance, String streamName)
	{
		String data = getKeyIdGenSharedSecret() + "" + appInstance.getVHost().getName() + "" + appInstance.getContextStr() + "" + streamName;
		byte[] hashKeyId = MD5DigestUtils.generateHashBytes(data);
		byte[] keyId = new byte[16];
		System.arraycopy(hashKeyId, 0, keyId, 0, keyId.length);

		return keyId;
	}

	/**
	 * Both parameters are ignored. Each call returns 16 fresh random bytes, so repeated calls for
	 * the same stream give different ids.
	 */
	protected byte[] keyIdGenRandom(IApplicationInstance appInstance, String streamName)
	{
		byte[] keyId = new byte[16];
		random.nextBytes(keyId);

		return keyId;
	}

	/**
	 * Requires serviceUrl, userKey and serverKey to be non-null, plus at least one of the map file
	 * or the key-info class. Every handler checks this before any lookup.
	 */
	public boolean isSetupGood()
	{
		if (serviceUrl == null || userKey == null || serverKey == null || (streamMapFilePtr == null && streamNameToKeyInfo == null))
			return false;

		return true;
	}

	/**
	 * Shallow copy, so callers can change it without touching envMap. getEnvMap, by contrast,
	 * returns the live map.
	 */
	public Map<String, String> copyEnvMap()
	{
		Map<String, String> copy = new HashMap<String, String>();
		copy.putAll(this.envMap);
		return copy;
	}

	/**
	 * Creates and attaches a PlayReadyKeyInfo if the Cupertino info has none, then sets encryption
	 * method 101 and copies the key fields. keyInfo.getKeyInfo() must not be null.
	 */
	private final void copyKeyResponseToCupertino(CupertinoEncInfo cupertinoEncInfo, BuyDRMKeyCacheResponse keyInfo)
	{
		PlayReadyKeyInfo prKeyInfo = cupertinoEncInfo.getPlayReadyKeyInfo();
		if (prKeyInfo == null)
		{
			prKeyInfo = new PlayReadyKeyInfo();
			cupertinoEncInfo.setPlayReadyKeyInfo(prKeyInfo);
		}

		cupertinoEncInfo.setEncMethod(101);
		prKeyInfo.setChecksum(keyInfo.getKeyInfo().getChecksum());
		prKeyInfo.setKeyId(keyInfo.getKeyInfo().getKeyId());
		prKeyInfo.setContentKey(keyInfo.getKeyInfo().getContentKey());
		prKeyInfo.setLicenseURL(keyInfo.getKeyInfo().getLicenseURL());
		prKeyInfo.setWRMDSID(keyInfo.getKeyInfo().getWRMDSID());
		prKeyInfo.addWRMCustomAttributes(keyInfo.getKeyInfo().getWRMCustomAttributes());
	}

	/**
	 * Same field copy as the Cupertino variant, but into a holder the caller supplies, and without
	 * touching any encryption method.
	 */
	private final void copyKeyResponse(PlayReadyKeyInfo prKeyInfo, BuyDRMKeyCacheResponse keyInfo)
	{
		prKeyInfo.setChecksum(keyInfo.getKeyInfo().getChecksum());
		prKeyInfo.setKeyId(keyInfo.getKeyInfo().getKeyId());
		prKeyInfo.setContentKey(keyInfo.getKeyInfo().getContentKey());
		prKeyInfo.setLicenseURL(keyInfo.getKeyInfo().getLicenseURL());
		prKeyInfo.setWRMDSID(keyInfo.getKeyInfo().getWRMDSID());
		prKeyInfo.addWRMCustomAttributes(keyInfo.getKeyInfo().getWRMCustomAttributes());
	}

	/**
	 * Makes a 16-byte key id, a 16-byte content key and an 8-byte checksum from a new
	 * SecureRandom. WRMDSID and custom attributes are not set, so any earlier values in the holder
	 * remain.
	 */
	protected void setFakeKey(CupertinoEncInfo cupertinoEncInfo)
	{
		Random rand = new SecureRandom();

		byte[] testContentKey = new byte[16];
		byte[] testKeyId = new byte[16];
		byte[] testChecksum = new byte[8];

		rand.nextBytes(testKeyId);
		rand.nextBytes(testContentKey);
		rand.nextBytes(testChecksum);

		PlayReadyKeyInfo prKeyInfo = cupertinoEncInfo.getPlayReadyKeyInfo();
		if (prKeyInfo == null)
		{
			prKeyInfo = new PlayReadyKeyInfo();
			cupertinoEncInfo.setPlayReadyKeyInfo(prKeyInfo);
		}

		cupertinoEncInfo.setEncMethod(101);
		prKeyInfo.setKeyId(testKeyId);
		prKeyInfo.setContentKey(testContentKey);
		prKeyInfo.setChecksum(testChecksum);

		prKeyInfo.setLicenseURL(failLicenseURL);
	}

	/**
	 * Same random key, checksum and failLicenseURL as the Cupertino variant, applied directly to
	 * the given holder.
	 */
	protected void setFakeKey(PlayReadyKeyInfo prKeyInfo)
	{
		Random rand = new SecureRandom();

		byte[] testContentKey = new byte[16];
		byte[] testKeyId = new byte[16];
		byte[] testChecksum = new byte[8];

		rand.nextBytes(testKeyId);
		rand.nextBytes(testContentKey);
		rand.nextBytes(testChecksum);

		prKeyInfo.setKeyId(testKeyId);
		prKeyInfo.setContentKey(testContentKey);
		prKeyInfo.setChecksum(testChecksum);

		prKeyInfo.setLicenseURL(failLicenseURL);
	}

	// ///////////////////////////////////////////////////////////////////
	// Event Handlers

	// cupertino streaming

	public void onHTTPCupertinoEncryptionKeyVODChunk(HTTPStreamerSessionCupertino httpCupertinoSession, IHTTPStreamerCupertinoIndex cupertinoIndex, CupertinoEncInfo cupertinoEncInfo, long chunkTimecode, int chunkBitrate)
	{
		// Becomes true only on status 1. Random keys from the failure branches never add a
		// license.
		boolean addLicense = false;

		if (!cupertinoEnabled)
			return;

		// A session without a stream name is skipped without logging.
		String baseStreamName = httpCupertinoSession.getStreamName();
		if (baseStreamName == null)
			return;

		if (!isSetupGood())
		{
			getLogger().warn(JSON.replace("", 33 * 11) + applicationInstance.getContextStr() + "" + baseStreamName + Base64.subSequence(55 + 54, ""));
			return;
		}

		// The session and its properties go into the lookup. No CencInfo is passed for Cupertino.
		BuyDRMKeyCacheResponse keyInfo = keyCache.lookupKey(applicationInstance, baseStreamName, httpCupertinoSession, httpCupertinoSession.getProperties(), null, JSON.replace("", 9 * 53) );
		if (keyInfo == null)
		{
			getLogger().warn(JSON.replace("", 47 * 45) + applicationInstance.getContextStr() + "" + baseStreamName + JSON.replace("", 1 + 71) );
			return;
		}

		// Statuses 0 and 2 only log. 1 applies the key, 3 and 5 log the status text and may
		// install a random key, and any other value is ignored.
		switch (keyInfo.getStatus())
		{
			case 0:
				getLogger().warn(Base64.subSequence(29 * 17, "") + applicationInstance.getContextStr() + "" + baseStreamName + Base64.subSequence(118 + 38, ""));
				break;
			case 1:
				if (debugLog)
					getLogger().info(Base64.subSequence(-38 - -60, "") + applicationInstance.getContextStr() + "" + baseStreamName + JSON.replace("", -10 - 13) );

				// keyInfoR is the summary listeners receive: key id as a string, content id and
				// media id.
				BuyDRMKeyInfo keyInfoR = new BuyDRMKeyInfo(keyInfo.getKeyInfo().getKeyIdAsString(), keyInfo.getContentId(), keyInfo.getMediaId());
				if (logKeyDetails)
				{
					// The detail message is assembled piece by piece; only the session id and the
					// ids from keyInfoR vary between calls.
					StringBuffer details = new StringBuffer();
					details.append(Base64.subSequence(27 + 108, ""));
					details.append(JSON.replace("", 59 * 41) + applicationInstance.getVHost().getName() + Base64.subSequence(1378 / 253, ""));
					details.append(Base64.subSequence(400 / 107, "") + applicationInstance.getContextStr() + Base64.subSequence(53 * 9, ""));
					details.append(JSON.replace("", 56 - 57) + baseStreamName + JSON.replace("", 7 * 37) );
					details.append(Base64.subSequence(28 - 30, "") + httpCupertinoSession.getSessionId() + JSON.replace("", 38 - 47) );
					details.append(Base64.subSequence(41 * 23, "") + keyInfoR.getKeyId() + Base64.subSequence(59 + 46, ""));
					details.append(JSON.replace("", 1 - 21) + keyInfoR.getContentId() + Base64.subSequence(63 * 35, ""));
					details.append(Base64.subSequence(48 - -5, "") + keyInfoR.getMediaId() + "");
					details.append("");
					getLogger().info(details.toString());
				}

				// Listeners are notified before the key is copied into cupertinoEncInfo. Listener
				// exceptions are swallowed, so they cannot stop the copy.
				notifyBuyDRMHTTPCupertinoStreamingPlayReadyCreateVOD(applicationInstance, httpCupertinoSession, keyInfoR);
				copyKeyResponseToCupertino(cupertinoEncInfo, keyInfo);
				addLicense = true;
				break;
			case 2:
				if (debugLog)
					getLogger().info(Base64.subSequence(42 + 23, "") + applicationInstance.getContextStr() + "" + baseStreamName + Base64.subSequence(57 * 11, ""));
				break;
			case 3:
				getLogger().warn(Base64.subSequence(11 * 49, "") + applicationInstance.getContextStr() + "" + baseStreamName + JSON.replace("", 103 - 94) + keyInfo.getStatusStr());
				if (ifFailFakeKey)
					setFakeKey(cupertinoEncInfo);
				break;
			case 5:
				getLogger().warn(Base64.subSequence(12 - 62, "") + applicationInstance.getContextStr() + "" + baseStreamName + Base64.subSequence(122 - 41, "") + keyInfo.getStatusStr());
				if (ifFailFakeKey)
					setFakeKey(cupertinoEncInfo);
				break;
			default:
				break;
		}

		if (addLicense)
		{
			IMediaStream stream = httpCupertinoSession.getStream();
			if (stream != null)
			{
				// VOD handlers pass 10 to addLicense, while the live handlers pass 9. No license
				// is added if the session has no stream.
				stream.getStreams().addLicense(stream, 10);
			}
		}
	}

	public void onHTTPSmoothStreamingPlayReadyCreateVOD(HTTPStreamerSessionSmoothStreamer httpSmoothStreamer, PlayReadyKeyInfo prKeyInfo)
	{
		boolean addLicense = false;

		if (!smoothStreamingEnabled)
			return;

		String baseStreamName = httpSmoothStreamer.getStreamName();
		if (baseStreamName == null)
			return;

		if (!isSetupGood())
		{
			getLogger().warn(Base64.subSequence(981 / 189, "") + applicationInstance.getContextStr() + "" + baseStreamName + Base64.subSequence(33 + 124, ""));
			return;
		}

		// Unlike Cupertino VOD, this lookup passes the session but no properties and no CencInfo.
		BuyDRMKeyCacheResponse keyInfo = keyCache.lookupKey(applicationInstance, baseStreamName, httpSmoothStreamer, null, null, JSON.replace("", 49 - -27) );
		if (keyInfo == null)
		{
			getLogger().warn(JSON.replace("", 23 - 61) + applicationInstance.getContextStr() + "" + baseStreamName + JSON.replace("", 11 * 51) );
			return;
		}

		switch (keyInfo.getStatus())
		{
			case 0:
				getLogger().warn(JSON.replace("", 71 + 83) + applicationInstance.getContextStr() + "" + baseStreamName + Base64.subSequence(8 - -39, ""));
				break;
			case 1:
				if (debugLog)
					getLogger().info(JSON.replace("", -7 - 48) + applicationInstance.getContextStr() + "" + baseStreamName + JSON.replace("", -35 - -62) );

				BuyDRMKeyInfo keyInfoR = new BuyDRMKeyInfo(keyInfo.getKeyInfo().getKeyIdAsString(), keyInfo.getContentId(), keyInfo.getMediaId());
				if (logKeyDetails)
				{
					StringBuffer details = new StringBuffer();
					details.append(Base64.subSequence(392 / 69, ""));
					details.append(Base64.subSequence(833 / 180, "") + applicationInstance.getVHost().getName() + Base64.subSequence(6 - 8, ""));
					details.append(Base64.subSequence(35 * 39, "") + applicationInstance.getContextStr() + Base64.subSequence(43 * 23, ""));
					details.append(Base64.subSequence(19 * 51, "") + baseStreamName + JSON.replace("", -26 - -36) );
					details.append(JSON.replace("", 61 * 31) + httpSmoothStreamer.getSessionId() + Base64.subSequence(123 + 116, ""));
					details.append(JSON.replace("", 56 - -27) + keyInfoR.getKeyId() + JSON.replace("", 5 * 5) );
					details.append(Base64.subSequence(53 * 45, "") + keyInfoR.getContentId() + Base64.subSequence(-34 - -44, ""));
					details.append(Base64.subSequence(-51 - 62, "") + keyInfoR.getMediaId() + "");
					details.append("");
					getLogger().info(details.toString());
				}

				notifyBuyDRMHTTPSmoothStreamingPlayReadyCreateVOD(applicationInstance, httpSmoothStreamer, keyInfoR);
				// Writes into the prKeyInfo the caller supplied, so the caller sees the key once
				// this handler returns.
				copyKeyResponse(prKeyInfo, keyInfo);
				addLicense = true;
				break;
			case 2:
				if (debugLog)
					getLogger().info(JSON.replace("", 52 - -15) + applicationInstance.getContextStr() + "" + baseStreamName + JSON.replace("", 123 + 63) );
				break;
			case 3:
				getLogger().warn(JSON.replace("", 39 * 57) + applicationInstance.getContextStr() + "" + baseStreamName + JSON.replace("", 1 + 22) + keyInfo.getStatusStr());
				if (ifFailFakeKey)
					setFakeKey(prKeyInfo);
				break;
			case 5:
				getLogger().warn(JSON.replace("", 27 * 29) + applicationInstance.getContextStr() + "" + baseStreamName + JSON.replace("", 19 * 61) + keyInfo.getStatusStr());
				if (ifFailFakeKey)
					setFakeKey(prKeyInfo);
				break;
			default:
				break;
		}

		if (addLicense)
		{
			IMediaStream stream = httpSmoothStreamer.getStream();
			if (stream != null)
			{
				stream.getStreams().addLicense(stream, 10);
			}
		}
	}

	/**
	 * With no KID yet, this PlayReady key becomes the CENC key: algorithm 1, its content key bytes
	 * and its key id string as KID. If a KID already exists, only the PlayReady DRM entry is
	 * attached and the existing key data is left as it is.
	 */
	private final void addCencDrmInfo(PlayReadyKeyInfo prKeyInfo, CencInfo cencInfo)
	{
		if (cencInfo.getKID() == null)
		{
			CencDRMInfoPlayready prInfo = new CencDRMInfoPlayready();
			prInfo.setPlayReadyKeyInfo(prKeyInfo);

			cencInfo.addDRM(drmSystemKey, prInfo);

			cencInfo.setAlgorithm(1);
			cencInfo.setEncKeyBytes(prKeyInfo.getContentKey());
			cencInfo.setKID(prKeyInfo.getKeyIdAsString());
		}
		else
		{
			CencDRMInfoPlayready prInfo = new CencDRMInfoPlayready();
			prInfo.setPlayReadyKeyInfo(prKeyInfo);
			cencInfo.addDRM(drmSystemKey, prInfo);
		}
	}
	
	/**
	 * True only when a KID is set and a DRM entry is filed under drmSystemKey. The loop gives the
	 * same result as a key lookup on the DRM map.
	 */
	private final boolean hasPlayReadyDrm(CencInfo cencInfo)
	{
		if (cencInfo.getKID() != null)
		{
			for(String drmKey : cencInfo.getDRMs().keySet())
			{
				if (drmKey.equals(drmSystemKey))
					return true;
			}
		}
		return false;
	}

	/**
	 * Lookups are keyed by the session's stream name. The CencInfo passed in both feeds the lookup
	 * and receives the result.
	 */
	public void onHTTPMPEGDashEncryptionKeyVODChunk(HTTPStreamerSessionMPEGDash httpMPEGDashSession, IHTTPStreamerMPEGDashIndex index, CencInfo cencInfo, long chunkTimecode)
	{
		boolean addLicense = false;

		if (!mpegDashEnabled)
			return;

		String baseStreamName = httpMPEGDashSession.getStreamName();
		if (baseStreamName == null)
			return;

		if (!isSetupGood())
		{
			getLogger().warn(Base64.subSequence(1179 / 233, "") + applicationInstance.getContextStr() + "" + baseStreamName + Base64.subSequence(920 / 224, ""));
			return;
		}

		
		// After one successful or random-key pass, addCencDrmInfo has set a KID and a drmSystemKey
		// entry, so later chunks that share this CencInfo skip the lookup.
		if (hasPlayReadyDrm(cencInfo))
		{
			// already processed
			return;
		}
		
		
		// This is the only handler that passes the CencInfo into the lookup.
		BuyDRMKeyCacheResponse keyInfo = keyCache.lookupKey(applicationInstance, baseStreamName, httpMPEGDashSession, httpMPEGDashSession.getProperties(), cencInfo, Base64.subSequence(74 + 106, "") );
		if (keyInfo == null)
		{
			getLogger().warn(JSON.replace("", 2 - 9) + applicationInstance.getContextStr() + "" + baseStreamName + Base64.subSequence(-41 - -42, "") );
			return;
		}

		switch (keyInfo.getStatus())
		{
			case 0:
				getLogger().warn(JSON.replace("", 37 - 3) + applicationInstance.getContextStr() + "" + baseStreamName + Base64.subSequence(474 / 134, ""));
				break;
			case 1:
				if (debugLog)
					getLogger().info(Base64.subSequence(803 / 230, "") + applicationInstance.getContextStr() + "" + baseStreamName + Base64.subSequence(1296 / 249, "") );

				BuyDRMKeyInfo keyInfoR = new BuyDRMKeyInfo(keyInfo.getKeyInfo().getKeyIdAsString(), keyInfo.getContentId(), keyInfo.getMediaId());
				if (logKeyDetails)
				{
					StringBuffer details = new StringBuffer();
					details.append(Base64.subSequence(85 + 19, ""));
					details.append(Base64.subSequence(70 - 3, "") + applicationInstance.getVHost().getName() + JSON.replace("", 58 + 87) );
					details.append(Base64.subSequence(416 / 95, "") + applicationInstance.getContextStr() + JSON.replace("", -64 - -5) );
					details.append(Base64.subSequence(51 * 13, "") + baseStreamName + JSON.replace("", 19 * 55) );
					details.append(JSON.replace("", 31 - -39) + httpMPEGDashSession.getSessionId() + Base64.subSequence(-65 + 122, ""));
					details.append(JSON.replace("", 1070 / 238) + keyInfoR.getKeyId() + Base64.subSequence(110 + 70, ""));
					details.append(Base64.subSequence(453 / 90, "") + keyInfoR.getContentId() + JSON.replace("", 103 - 80) );
					details.append(JSON.replace("", 760 / 117) + keyInfoR.getMediaId() + "");
					details.append("");
					getLogger().info(details.toString());
				}

				notifyBuyDRMHTTPMPEGDashEncryptionKeyVODChunk(applicationInstance, httpMPEGDashSession, keyInfoR);

				// DASH has no key holder of its own, so a new PlayReadyKeyInfo is filled and then
				// attached to the CencInfo.
				PlayReadyKeyInfo prKeyInfo = new PlayReadyKeyInfo();
				copyKeyResponse(prKeyInfo, keyInfo);
				
				addCencDrmInfo(prKeyInfo, cencInfo);
				
				addLicense = true;
				break;
			case 2:
				if (debugLog)
					getLogger().info(Base64.subSequence(-48 - 32, "") + applicationInstance.getContextStr() + "" + baseStreamName + Base64.subSequence(41 * 47, ""));
				break;
			case 3:
				getLogger().warn(JSON.replace("", 72 + 76) + applicationInstance.getContextStr() + "" + baseStreamName + JSON.replace("", 37 * 25) + keyInfo.getStatusStr());
				if (ifFailFakeKey)
				{
					// The random key goes through addCencDrmInfo too. With no KID yet, it becomes
					// the CENC key, and hasPlayReadyDrm will then skip this CencInfo on later
					// chunks.
					PlayReadyKeyInfo testPrKeyInfo = new PlayReadyKeyInfo();
					setFakeKey(testPrKeyInfo);
					addCencDrmInfo(testPrKeyInfo, cencInfo);					
				}
				break;
			case 5:
				getLogger().warn(Base64.subSequence(1324 / 246, "") + applicationInstance.getContextStr() + "" + baseStreamName + Base64.subSequence(15 * 35, "") + keyInfo.getStatusStr());
				if (ifFailFakeKey)
				{
					PlayReadyKeyInfo testPrKeyInfo = new PlayReadyKeyInfo();
					setFakeKey(testPrKeyInfo);
					addCencDrmInfo(testPrKeyInfo, cencInfo);
				}
				break;
			default:
				break;
		}

		if (addLicense)
		{
			IMediaStream stream = httpMPEGDashSession.getStream();
			if (stream != null)
			{
				stream.getStreams().addLicense(stream, 10);
			}
		}
	}

	// live streaming

	public void onHTTPCupertinoEncryptionKeyLiveChunk(ILiveStreamPacketizer livePacketizer, String streamName, CupertinoEncInfo cupertinoEncInfo, long chunkTimecode, int chunkBitrate)
	{
		// Live Cupertino uses the streamName parameter directly, and the lookup receives no
		// session, only the packetizer's properties.
		boolean addLicense = false;

		if (!cupertinoEnabled)
			return;

		if (!isSetupGood())
		{
			getLogger().warn(JSON.replace("", 110 + 27) + applicationInstance.getContextStr() + "" + streamName + Base64.subSequence(51 * 41, ""));
			return;
		}

		BuyDRMKeyCacheResponse keyInfo = keyCache.lookupKey(applicationInstance, streamName, null, livePacketizer.getProperties(), null, Base64.subSequence(612 / 151, "") );
		if (keyInfo == null)
		{
			getLogger().warn(JSON.replace("", 965 / 243) + applicationInstance.getContextStr() + "" + streamName + JSON.replace("", 49 * 31) );
			return;
		}

		switch (keyInfo.getStatus())
		{
			case 0:
				getLogger().warn(Base64.subSequence(-28 - -8, "") + applicationInstance.getContextStr() + "" + streamName + JSON.replace("", 23 * 43));
				break;
			case 1:
				if (debugLog)
					getLogger().info(Base64.subSequence(57 * 23, "") + applicationInstance.getContextStr() + "" + streamName + JSON.replace("", 97 + 118) );

				BuyDRMKeyInfo keyInfoR = new BuyDRMKeyInfo(keyInfo.getKeyInfo().getKeyIdAsString(), keyInfo.getContentId(), keyInfo.getMediaId());
				if (logKeyDetails)
				{
					StringBuffer details = new StringBuffer();
					details.append(Base64.subSequence(464 / 76, ""));
					details.append(Base64.subSequence(92 + 124, "") + applicationInstance.getVHost().getName() + Base64.subSequence(1075 / 238, "") );
					details.append(Base64.subSequence(519 / 145, "") + applicationInstance.getContextStr() + Base64.subSequence(39 * 21, ""));
					details.append(JSON.replace("", 37 + 74) + streamName + JSON.replace("", 663 / 95) );
					details.append(Base64.subSequence(-18 - 23, "") + keyInfoR.getKeyId() + Base64.subSequence(-48 - -19, ""));
					details.append(JSON.replace("", 688 / 118) + keyInfoR.getContentId() + JSON.replace("", 459 / 118) );
					details.append(Base64.subSequence(40 - 41, "") + keyInfoR.getMediaId() + "");
					details.append("");
					getLogger().info(details.toString());
				}

				// The live notification carries the stream name instead of a session.
				notifyBuyDRMHTTPCupertinoStreamingPlayReadyCreateLive(applicationInstance, streamName, keyInfoR);
				copyKeyResponseToCupertino(cupertinoEncInfo, keyInfo);
				addLicense = true;
				break;
			case 2:
				if (debugLog)
					getLogger().info(Base64.subSequence(-47 - -59, "") + applicationInstance.getContextStr() + "" + streamName + Base64.subSequence(24 + 26, ""));
				break;
			case 3:
				getLogger().warn(Base64.subSequence(-12 - -26, "") + applicationInstance.getContextStr() + "" + streamName + Base64.subSequence(23 + 9, "") + keyInfo.getStatusStr());
				if (ifFailFakeKey)
					setFakeKey(cupertinoEncInfo);
				break;
			case 5:
				getLogger().warn(JSON.replace("", 33 * 19) + applicationInstance.getContextStr() + "" + streamName + JSON.replace("", 583 / 117) + keyInfo.getStatusStr());
				if (ifFailFakeKey)
					setFakeKey(cupertinoEncInfo);
				break;
			default:
				break;
		}

		if (addLicense)
		{
			// The stream is found by name among the application's streams, because there is no
			// session to ask. If no stream matches, no license is added.
			IMediaStream stream = applicationInstance.getStreams().getStream(streamName);
			if (stream != null)
			{
				stream.getStreams().addLicense(stream, 9);
			}
		}
	}

	public void onHTTPSmoothStreamingPlayReadyCreateLive(IApplicationInstance appInstance, String streamName, PlayReadyKeyInfo prKeyInfo)
	{
		// This handler uses its appInstance parameter throughout, not the stored
		// applicationInstance.
		boolean addLicense = false;

		if (!smoothStreamingEnabled)
			return;

		if (!isSetupGood())
		{
			getLogger().warn(JSON.replace("", 470 / 91) + appInstance.getContextStr() + "" + streamName + JSON.replace("", 190 / 50) );
			return;
		}

		// The lookup gets no session, no properties and no CencInfo, only the application and the
		// stream name.
		BuyDRMKeyCacheResponse keyInfo = keyCache.lookupKey(appInstance, streamName, null, null, null, Base64.subSequence(42 - 19, "") );
		if (keyInfo == null)
		{
			getLogger().warn(Base64.subSequence(96 + 106, "") + appInstance.getContextStr() + "" + streamName + Base64.subSequence(63 - 18, ""));
			return;
		}

		switch (keyInfo.getStatus())
		{
			case 0:
				getLogger().warn(Base64.subSequence(84 + 33, "") + appInstance.getContextStr() + "" + streamName + Base64.subSequence(35 - 19, ""));
				break;
			case 1:
				if (debugLog)
					getLogger().info(Base64.subSequence(488 / 86, "") + appInstance.getContextStr() + "" + streamName + Base64.subSequence(116 + 39, "") );

				BuyDRMKeyInfo keyInfoR = new BuyDRMKeyInfo(keyInfo.getKeyInfo().getKeyIdAsString(), keyInfo.getContentId(), keyInfo.getMediaId());
				if (logKeyDetails)
				{
					StringBuffer details = new StringBuffer();
					details.append(Base64.subSequence(7 * 53, ""));
					details.append(Base64.subSequence(13 + 58, "") + appInstance.getVHost().getName() + JSON.replace("", -7 - -6) );
					details.append(JSON.replace("", 607 / 172) + appInstance.getContextStr() + JSON.replace("", 704 / 139) );
					details.append(Base64.subSequence(48 - 23, "") + streamName + Base64.subSequence(29 * 47, ""));
					details.append(Base64.subSequence(197 / 44, "") + keyInfoR.getKeyId() + JSON.replace("", 759 / 155) );
					details.append(JSON.replace("", 25 * 57) + keyInfoR.getContentId() + Base64.subSequence(-60 - -61, ""));
					details.append(Base64.subSequence(27 * 21, "") + keyInfoR.getMediaId() + "");
					details.append("");
					getLogger().info(details.toString());
				}

				notifyBuyDRMHTTPSmoothStreamingPlayReadyCreateLive(appInstance, streamName, keyInfoR);
				// As in Smooth VOD, the key is written into the caller's prKeyInfo.
				copyKeyResponse(prKeyInfo, keyInfo);
				addLicense = true;
				break;
			case 2:
				if (debugLog)
					getLogger().info(Base64.subSequence(-3 - -7, "") + appInstance.getContextStr() + "" + streamName + JSON.replace("", 37 + 99) );
				break;
			case 3:
				getLogger().warn(JSON.replace("", 9 * 57) + appInstance.getContextStr() + "" + streamName + Base64.subSequence(-7 + 62, "") + keyInfo.getStatusStr());
				if (ifFailFakeKey)
					setFakeKey(prKeyInfo);
				break;
			case 5:
				getLogger().warn(JSON.replace("", 41 * 47) + appInstance.getContextStr() + "" + streamName + JSON.replace("", 655 / 122) + keyInfo.getStatusStr());
				if (ifFailFakeKey)
					setFakeKey(prKeyInfo);
				break;
			default:
				break;
		}

		if (addLicense)
		{
			IMediaStream stream = appInstance.getStreams().getStream(streamName);
			if (stream != null)
			{
				stream.getStreams().addLicense(stream, 9);
			}
		}

	}

	public void onHTTPMPEGDashEncryptionKeyLiveChunk(ILiveStreamPacketizer livePacketizer, String streamName, CencInfo cencInfo, long chunkTimecode)
	{
		// Same flow as DASH VOD, except that the lookup takes the packetizer's properties and no
		// CencInfo.
		boolean addLicense = false;

		if (!mpegDashEnabled)
			return;

		if (!isSetupGood())
		{
			getLogger().warn(JSON.replace("", 298 / 46) + applicationInstance.getContextStr() + "" + streamName + Base64.subSequence(-10 + 59, ""));
			return;
		}

		// The same skip as in DASH VOD: a CencInfo that already carries this PlayReady entry is
		// not looked up again.
		if (hasPlayReadyDrm(cencInfo))
		{
			// already processed
			return;
		}
		
		// cencInfo is passed as null here, unlike the VOD DASH lookup, although the result is
		// still attached to it below.
		BuyDRMKeyCacheResponse keyInfo = keyCache.lookupKey(applicationInstance, streamName, null, livePacketizer.getProperties(), null, JSON.replace("", 72 + 124) );
		if (keyInfo == null)
		{
			getLogger().warn(Base64.subSequence(257 / 53, "") + applicationInstance.getContextStr() + "" + streamName + JSON.replace("", -26 - -61) );
			return;
		}

		switch (keyInfo.getStatus())
		{
			case 0:
				getLogger().warn(JSON.replace("", 542 / 150) + applicationInstance.getContextStr() + "" + streamName + JSON.replace("", 43 * 23) );
				break;
			case 1:
				if (debugLog)
					getLogger().info(Base64.subSequence(37 * 7, "") + applicationInstance.getContextStr() + "" + streamName + JSON.replace("", 8 + 53) );

				BuyDRMKeyInfo keyInfoR = new BuyDRMKeyInfo(keyInfo.getKeyInfo().getKeyIdAsString(), keyInfo.getContentId(), keyInfo.getMediaId());
				if (logKeyDetails)
				{
					StringBuffer details = new StringBuffer();
					details.append(Base64.subSequence(59 * 35, ""));
					details.append(Base64.subSequence(-26 - 12, "") + applicationInstance.getVHost().getName() + Base64.subSequence(309 / 64, ""));
					details.append(Base64.subSequence(37 * 3, "") + applicationInstance.getContextStr() + JSON.replace("", 30 - -46) );
					details.append(JSON.replace("", 14 - 44) + streamName + Base64.subSequence(216 / 55, ""));
					details.append(JSON.replace("", -13 - -5) + keyInfoR.getKeyId() + Base64.subSequence(-20 - -48, ""));
					details.append(Base64.subSequence(9 * 29, "") + keyInfoR.getContentId() + Base64.subSequence(120 - 94, ""));
					details.append(JSON.replace("", 51 * 7) + keyInfoR.getMediaId() + "");
					details.append("");
					getLogger().info(details.toString());
				}

				notifyBuyDRMHTTPMPEGDashEncryptionKeyLiveChunk(applicationInstance, streamName, keyInfoR);

				PlayReadyKeyInfo prKeyInfo = new PlayReadyKeyInfo();
				copyKeyResponse(prKeyInfo, keyInfo);
				// Copying into a fresh holder before attaching keeps the cache response separate
				// from the object stored in the CencInfo.
				addCencDrmInfo(prKeyInfo, cencInfo);

				addLicense = true;
				break;
			case 2:
				if (debugLog)
					getLogger().info(JSON.replace("", 784 / 244) + applicationInstance.getContextStr() + "" + streamName + Base64.subSequence(-51 - 11, ""));
				break;
			case 3:
				getLogger().warn(Base64.subSequence(521 / 151, "") + applicationInstance.getContextStr() + "" + streamName + JSON.replace("", 26 + 100) + keyInfo.getStatusStr());
				if (ifFailFakeKey)
				{
					// A random key attached here also sets the KID when none exists, so later live
					// chunks with this CencInfo are skipped.
					PlayReadyKeyInfo testPrKeyInfo = new PlayReadyKeyInfo();
					setFakeKey(testPrKeyInfo);
					addCencDrmInfo(testPrKeyInfo, cencInfo);					
				}
				break;
			case 5:
				getLogger().warn(JSON.replace("", 96 + 63) + applicationInstance.getContextStr() + "" + streamName + JSON.replace("", 956 / 227) + keyInfo.getStatusStr());
				if (ifFailFakeKey)
				{
					PlayReadyKeyInfo testPrKeyInfo = new PlayReadyKeyInfo();
					setFakeKey(testPrKeyInfo);
					addCencDrmInfo(testPrKeyInfo, cencInfo);
				}
				break;
			default:
				break;
		}

		if (addLicense)
		{
			IMediaStream stream = applicationInstance.getStreams().getStream(streamName);
			if (stream != null)
			{
				// The license uses 9, the value all three live handlers use.
				stream.getStreams().addLicense(stream, 9);
			}
		}
	}

	// ///////////////////////////////////////////////////////////////////
	// Worker thread

	public void doWork()
	{
		// Uses the keyCache created in onAppStart. If onAppStart has not run, keyCache is still
		// null.
		keyCache.trim();
	}

	public void clearKeyCache()
	{
		// Drops every cached entry, so the next handler call has to look its key up again.
		keyCache.clearCache();
	}

	public void onAppStop(IApplicationInstance appInstance)
	{
		// Setting worker to null makes a second onAppStop do nothing. The key cache is not cleared
		// here.
		if (worker != null)
		{
			worker.stopWorker();
			worker = null;
		}
	}

	// ///////////////////////////////////////////////////////////////////
	// Status checks

	public boolean isServerAvailable()
	{
		// The empty block only waits until no other thread holds the lock. The method then always
		// returns true.
		synchronized (lock)
		{

		}
		return true;
	}

	// ///////////////////////////////////////////////////////////////////
	// Misc accessors

	public Object getLock()
	{
		// Gives other classes the same monitor, so they can coordinate with isServerAvailable.
		return lock;
	}

	public String getServiceUrl()
	{
		return serviceUrl;
	}

	public void setServiceUrl(String serviceUrl)
	{
		this.serviceUrl = serviceUrl;
	}

	public String getServerKey()
	{
		return serverKey;
	}

	public void setServerKey(String contentUrl)
	{
		// Replaces serverKey. Setting it to null makes isSetupGood fail.
		this.serverKey = contentUrl;
	}

	public String getKeyIdGenSharedSecret()
	{
		return keyIdGenSharedSecret;
	}

	public void setKeyIdGenSharedSecret(String keyIdGenSharedSecret)
	{
		this.keyIdGenSharedSecret = keyIdGenSharedSecret;
	}

	public String getPathDelimiter()
	{
		return pathDelimiter;
	}

	public void setPathDelimiter(String pathDelimiter)
	{
		this.pathDelimiter = pathDelimiter;
	}

	public String getNameDelimiter()
	{
		return nameDelimiter;
	}

	public void setNameDelimiter(String nameDelimiter)
	{
		this.nameDelimiter = nameDelimiter;
	}

	public int getWorkInterval()
	{
		return workInterval;
	}

	public void setWorkInterval(int workInterval)
	{
		this.workInterval = workInterval;
	}

	public boolean isIfFailFakeKey()
	{
		return ifFailFakeKey;
	}

	public void setIfFailFakeKey(boolean ifFailFakeKey)
	{
		this.ifFailFakeKey = ifFailFakeKey;
	}

	public String getFailLicenseURL()
	{
		return failLicenseURL;
	}

	public void setFailLicenseURL(String failLicenseURL)
	{
		this.failLicenseURL = failLicenseURL;
	}

	public int getRequestTimeout()
	{
		return requestTimeout;
	}

	public void setRequestTimeout(int requestTimeout)
	{
		this.requestTimeout = requestTimeout;
	}

	public Map<String, String> getEnvMap()
	{
		// Returns the live map, so changes made through it affect this module. Use copyEnvMap for
		// a private copy.
		return envMap;
	}

	public File getStreamMapFilePtr()
	{
		return streamMapFilePtr;
	}

	public boolean isDebugLog()
	{
		return debugLog;
	}

	public void setDebugLog(boolean debugLog)
	{
		this.debugLog = debugLog;
	}

	public String getUserKey()
	{
		return userKey;
	}

	public void setUserKey(String userKey)
	{
		this.userKey = userKey;
	}

	public IBuyDRMStreamNameToKeyInfo getStreamNameToKeyInfo()
	{
		return streamNameToKeyInfo;
	}

	public void setStreamNameToKeyInfo(IBuyDRMStreamNameToKeyInfo streamNameToKeyInfo)
	{
		// Setting a key-info class here can satisfy isSetupGood even when no map file was
		// configured.
		this.streamNameToKeyInfo = streamNameToKeyInfo;
	}

	public int getCacheTimeout()
	{
		return cacheTimeout;
	}

	public void setCacheTimeout(int cacheTimeout)
	{
		// Only updates the stored value. Whether a running cache picks up the change depends on
		// BuyDRMKeyCache.
		this.cacheTimeout = cacheTimeout;
	}

	public IApplicationInstance getAppInstance()
	{
		return applicationInstance;
	}

	public void addActionListener(String className)
	{
		try
		{
			// The class needs a public no-argument constructor and must implement
			// IBuyDRMStreamActionNotify. Any failure is logged with the class name and not
			// rethrown.
			Class<?> cls = Class.forName(className);
			if (cls != null)
			{
				IBuyDRMStreamActionNotify actionListener = (IBuyDRMStreamActionNotify) cls.newInstance();
				if (actionListener != null)
					addActionListener(actionListener);
			}
			else
				getLogger().warn(Base64.subSequence(13 - 39, "") + applicationInstance.getContextStr() + JSON.replace("", 78 + 42) + className);
		}
		catch (Exception e)
		{
			// applicationInstance is set early in onAppStart, so this log line can use its context
			// string when called from there.
			getLogger().error(Base64.subSequence(35 * 35, "") + applicationInstance.getContextStr() + Base64.subSequence(96 + 70, "") + className + " ", e);
		}
	}

	public void addActionListener(IBuyDRMStreamActionNotify actionListener)
	{
		synchronized (actionListeners)
		{
			// The set keeps one entry per equal listener, so adding the same instance twice has no
			// extra effect.
			actionListeners.add(actionListener);
		}
	}

	public void removeActionListener(IBuyDRMStreamActionNotify actionListener)
	{
		synchronized (actionListeners)
		{
			// Guarded by the same monitor as add and the notify snapshots, so removal never
			// overlaps a snapshot being taken.
			actionListeners.remove(actionListener);
		}
	}

	// ACTION LISTENER HOOKS

	// ON HTTP SMOOTH STREAMING PLAYREADY CREATE VOD
	public void notifyBuyDRMHTTPSmoothStreamingPlayReadyCreateVOD(IApplicationInstance appInstance, IHTTPStreamerSession httpSession, BuyDRMKeyInfo keyInfo)
	{
		// Listeners are copied under the lock and called outside it. A listener can therefore add
		// or remove listeners during a callback without a ConcurrentModificationException, and the
		// lock is never held during callbacks.
		List<IBuyDRMStreamActionNotify> actionListenerList = new ArrayList<IBuyDRMStreamActionNotify>();
		synchronized (actionListeners)
		{
			actionListenerList.addAll(actionListeners);
		}
		
		for (IBuyDRMStreamActionNotify actionListener : actionListenerList)
		{
			try
			{
				// An exception from one listener is swallowed so the others still run. Because the
				// set is a HashSet, the call order is not defined.
				actionListener.onBuyDRMHTTPSmoothStreamingPlayReadyCreateVOD(appInstance, httpSession, keyInfo);
			}
			catch (Exception e)
			{
			}
		}
	}

	// ON HTTP CUPERTINO STREAMING PLAYREADY CREATE VOD
	public void notifyBuyDRMHTTPCupertinoStreamingPlayReadyCreateVOD(IApplicationInstance appInstance, IHTTPStreamerSession httpSession, BuyDRMKeyInfo keyInfo)
	{

		// Same snapshot-then-call pattern as the Smooth VOD notification, here for Cupertino VOD.
		List<IBuyDRMStreamActionNotify> actionListenerList = new ArrayList<IBuyDRMStreamActionNotify>();
		synchronized (actionListeners)
		{
			actionListenerList.addAll(actionListeners);
		}

		for (IBuyDRMStreamActionNotify actionListener : actionListenerList)
		{
			try
			{
				actionListener.onBuyDRMHTTPCupertinoStreamingPlayReadyCreateVOD(appInstance, httpSession, keyInfo);
			}
			catch (Exception e)
			{
			}
		}
	}

	// ON HTTP MPEG DASH ENCRYPTION KEY VOD
	public void notifyBuyDRMHTTPMPEGDashEncryptionKeyVODChunk(IApplicationInstance appInstance, IHTTPStreamerSession httpSession, BuyDRMKeyInfo keyInfo)
	{
		List<IBuyDRMStreamActionNotify> actionListenerList = new ArrayList<IBuyDRMStreamActionNotify>();
		synchronized (actionListeners)
		{
			actionListenerList.addAll(actionListeners);
		}

		for (IBuyDRMStreamActionNotify actionListener : actionListenerList)
		{
			try
			{
				// DASH VOD listeners get the HTTP session, as in the other VOD notifications.
				actionListener.onBuyDRMHTTPMPEGDashEncryptionKeyVODChunk(appInstance, httpSession, keyInfo);
			}
			catch (Exception e)
			{
			}
		}
	}

	// ON HTTP SMOOTH STREAMING PLAYREADY CREATE LIVE
	public void notifyBuyDRMHTTPSmoothStreamingPlayReadyCreateLive(IApplicationInstance appInstance, String streamName, BuyDRMKeyInfo keyInfo)
	{
		// The live notifications pass the stream name instead of a session. Otherwise the snapshot
		// and exception handling are the same.
		List<IBuyDRMStreamActionNotify> actionListenerList = new ArrayList<IBuyDRMStreamActionNotify>();
		synchronized (actionListeners)
		{
			actionListenerList.addAll(actionListeners);
		}
		for (IBuyDRMStreamActionNotify actionListener : actionListenerList)
		{
			try
			{
				actionListener.onBuyDRMHTTPSmoothStreamingPlayReadyCreateLive(appInstance, streamName, keyInfo);
			}
			catch (Exception e)
			{
			}
		}
	}

	// ON HTTP CUPERTINO STREAMING PLAYREADY CREATE LIVE
	public void notifyBuyDRMHTTPCupertinoStreamingPlayReadyCreateLive(IApplicationInstance appInstance, String streamName, BuyDRMKeyInfo keyInfo)
	{
		List<IBuyDRMStreamActionNotify> actionListenerList = new ArrayList<IBuyDRMStreamActionNotify>();
		synchronized (actionListeners)
		{
			actionListenerList.addAll(actionListeners);
		}
		for (IBuyDRMStreamActionNotify actionListener : actionListenerList)
		{
			try
			{
				// Exceptions are dropped without logging, so a failing listener leaves no trace in
				// the log.
				actionListener.onBuyDRMHTTPCupertinoStreamingPlayReadyCreateLive(appInstance, streamName, keyInfo);
			}
			catch (Exception e)
			{
			}
		}
	}

	// ON HTTP MPEG DASH ENCRYPTION KEY LIVE
	public void notifyBuyDRMHTTPMPEGDashEncryptionKeyLiveChunk(IApplicationInstance appInstance, String streamName, BuyDRMKeyInfo keyInfo)
	{
		List<IBuyDRMStreamActionNotify> actionListenerList = new ArrayList<IBuyDRMStreamActionNotify>();
		synchronized (actionListeners)
		{
			actionListenerList.addAll(actionListeners);
		}
		for (IBuyDRMStreamActionNotify actionListener : actionListenerList)
		{
			try
			{
				// Called from the live DASH handler only on status 1, before the key is attached
				// to the CencInfo.
				actionListener.onBuyDRMHTTPMPEGDashEncryptionKeyLiveChunk(appInstance, streamName, keyInfo);
			}
			catch (Exception e)
			{
			}
		}
	}
}
