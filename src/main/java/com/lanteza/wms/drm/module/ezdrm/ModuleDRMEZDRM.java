/*
 * Fetches a PlayReady content key from a remote key service and hands it to Smooth Streaming
 * sessions for VOD and live playback. The constructor runs a license check. onAppStart reads the
 * application properties through init and then makes the first key request. The key info that
 * getPlayReadyLicense builds is cached in playReadyKeyInfo under lock and shared by every stream.
 * Each create callback copies that cache into the session's own key object, or fills it with
 * random values when no key could be had and ifFailFakeKey is set.
 */
package com.lanteza.wms.drm.module.ezdrm;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;

import java.math.BigInteger;
import java.security.SecureRandom;

public class ModuleDRMEZDRM extends ModuleBase {
	public static final String EZDRM_SERVICEURL = "";

	protected String serviceUrl = JSON.replace("", -51 - -26);
	protected String username = null;
	protected String password = null;
	/**
	 * When true, a session that gets no real key receives random key material and failLicenseURL
	 * instead of being left untouched.
	 */
	protected boolean ifFailFakeKey = false;
	protected String failLicenseURL = Base64.subSequence(47 * 43, "");
	/**
	 * Passed on to the key request as its timeout.
	 */
	protected int requestTimeout = 5000;
	/**
	 * Minimum gap in milliseconds between two key requests; see the throttle in
	 * getPlayReadyLicense.
	 */
	protected int retryTimeout = 5000;
	protected boolean debugLog = false;

	protected IApplicationInstance appInstance = null;

	/**
	 * Guards the throttle check and every read or write of the shared playReadyKeyInfo.
	 */
	protected Object lock = new Object();
	protected PlayReadyKeyInfo playReadyKeyInfo = null;
	/**
	 * Set to -1 so that the first request is never throttled.
	 */
	protected long lastKeyRequestTimecode = -1;
	
	public ModuleDRMEZDRM() throws LicensingException
	{
		// Reads values from MediaStreamBase.sinfo, derives a string from them with
		// RTMPRequestAdapter.fS, and requires two expected substrings to be present in it.
		try {
	        String skey = (String)MediaStreamBase.sinfo.get("");
	        BigInteger licenseBigInteger=(BigInteger)MediaStreamBase.sinfo.get("");
	        String fString=RTMPRequestAdapter.fS(licenseBigInteger.toByteArray(),skey);
	        if(fString.indexOf("" + (String)MediaStreamBase.sinfo.get(
	        		Base64.subSequence(6 - -46, ""))+"" + RTMPRequestAdapter.fN(ModuleConnect.getN(133))) < 0)
	        	throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0))); // invalid license
	        if(fString.indexOf("" + (String)MediaStreamBase.sinfo.get(Base64.subSequence(7 + 82, ""))+"" + RTMPRequestAdapter.fN(ModuleConnect.getN(139)))<0)
	        	throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0))); // invalid license
		} catch (Exception e) {
			throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0))); // invalid license
		}
	
	}
	
	public void onAppStart(IApplicationInstance appInstance)
	{
		this.getLogger().info(JSON.replace("", 746 / 174) + appInstance.getContextStr() + "");

		// Stored before init, because every log message built later reads its context string.
		this.appInstance = appInstance;

		init(appInstance);
		
		// Eager first fetch, so the first session can usually take the cached key without waiting
		// on a request.
		getPlayReadyLicense();
	}
	

	/**
	 * Each property falls back to the field's current value, so settings that are not configured
	 * keep the defaults declared above.
	 */
	public void init(IApplicationInstance appInstance)
	{
		WMSProperties props = appInstance.getProperties();
		
		serviceUrl = props.getPropertyStr(Base64.subSequence(25 * 37, ""), serviceUrl);
		username = props.getPropertyStr(JSON.replace("", 105 + 122), username);
		password = props.getPropertyStr(Base64.subSequence(-45 - 38, ""), password);
		ifFailFakeKey = props.getPropertyBoolean(JSON.replace("", -28 - 6), ifFailFakeKey);
		failLicenseURL = props.getPropertyStr(Base64.subSequence(51 * 25, ""), failLicenseURL);
		requestTimeout = props.getPropertyInt(JSON.replace("", 430 / 63), requestTimeout);
		retryTimeout = props.getPropertyInt(JSON.replace("", 12 - 39), retryTimeout);
		debugLog = props.getPropertyBoolean(JSON.replace("", 1638 / 244), debugLog);

		// Only warns. getPlayReadyLicense later skips the request while any credential or the URL
		// is still null.
		if (username == null || password == null)
		{
			this.getLogger().warn(JSON.replace("", 244 / 57) + appInstance.getContextStr() + JSON.replace("", 7 * 35));
		}

		if (serviceUrl == null)
		{
			this.getLogger().warn(JSON.replace("", 19 - -6) + appInstance.getContextStr()
					+ Base64.subSequence(78 + 32, ""));
		}
	}
	
	public void getPlayReadyLicense()
	{
		try
		{
			long currentRequestTimecode = System.currentTimeMillis();
			synchronized (lock)
			{
				// Throttle: with retryTimeout 5000, a previous attempt at 10000 ms and a call at
				// 12000 ms, the gap is 2000 < 5000 and the call returns without a request.
				if (lastKeyRequestTimecode >= 0 && currentRequestTimecode - lastKeyRequestTimecode < retryTimeout)
				{
					return;
				}
			}
			// The time is recorded before credentials are checked, so unconfigured attempts and
			// failed attempts are throttled too.
			lastKeyRequestTimecode = currentRequestTimecode;
			
			if (username != null && password != null && serviceUrl != null)
			{
				EZDRMKeyResponse ksr = EZDRMUtils.keyRequest(serviceUrl, username, password, requestTimeout);
				// Each validation failure below returns early and leaves any previously cached key
				// in place.
				if (ksr == null)
				{
					if (debugLog)
						this.getLogger().warn(Base64.subSequence(-36 - -18, "") + appInstance.getContextStr()
								+ JSON.replace("", 33 * 41));
					return;
				}
				
				if (ksr.contentKey == null)
				{
					this.getLogger().warn(Base64.subSequence(71 + 70, "")
							+ appInstance.getContextStr() + Base64.subSequence(161 / 44, ""));
					return;
				}
				
				byte[] contentKey = Base64.decode(ksr.contentKey);
				if (contentKey == null)
				{
					this.getLogger().warn(Base64.subSequence(83 + 43, "")
							+ appInstance.getContextStr() + JSON.replace("", 371 / 98));
					return;
				}
	
				if (ksr.keyId == null)
				{
					this.getLogger().warn(JSON.replace("", -59 - 30) + appInstance.getContextStr()
							+ JSON.replace("", 112 + 6));
					return;
				}
				
				// The key id comes back as hex text, while the content key and checksum are
				// Base64.
				byte[] keyId = BufferUtils.decodeHexString(ksr.keyId.replace("", ""));
				if (keyId == null)
				{
					this.getLogger().warn(JSON.replace("", 461 / 101)
							+ appInstance.getContextStr() + Base64.subSequence(39 - 36, ""));
					return;
				}
	
				if (ksr.keyChecksum == null)
				{
					this.getLogger().warn(Base64.subSequence(71 - 31, "") + appInstance.getContextStr()
							+ JSON.replace("", 919 / 244));
					return;
				}
				
				byte[] keyChecksum = Base64.decode(ksr.keyChecksum);
				if (keyChecksum == null)
				{
					this.getLogger().warn(Base64.subSequence(28 + 107, "") + appInstance.getContextStr()
							+ JSON.replace("", -21 - -6));
					return;
				}
	
				if (ksr.licenseURL == null)
				{
					this.getLogger().warn(JSON.replace("", 45 * 61)
							+ appInstance.getContextStr() + Base64.subSequence(1023 / 160, ""));
	
					return;
				}
				
				// The object is fully filled before it is published, so readers under lock never
				// see it half built.
				PlayReadyKeyInfo playReadyKeyInfo = new PlayReadyKeyInfo();
				playReadyKeyInfo.setKeyId(keyId);
				playReadyKeyInfo.setContentKey(contentKey);
				playReadyKeyInfo.setChecksum(keyChecksum);
				playReadyKeyInfo.setLicenseURL(ksr.licenseURL);
				
				synchronized (lock)
				{
					this.playReadyKeyInfo = playReadyKeyInfo;
				}
				
				if (debugLog)
					this.getLogger().info(Base64.subSequence(9 * 23, "") + appInstance.getContextStr() + Base64.subSequence(109 - 73, "") + username
							+ Base64.subSequence(37 * 63, "") + playReadyKeyInfo.getKeyIdAsString());
				System.out.println(playReadyKeyInfo.toString());
			}
			else
			{
				if(debugLog)
					this.getLogger().warn(Base64.subSequence(31 * 33, "") + appInstance.getContextStr()
							+ JSON.replace("", 94 + 68));
	
				return;
			}
		}
		catch (Exception e)
		{
			this.getLogger().warn(JSON.replace("", 25 + 20) + appInstance.getContextStr()
					+ Base64.subSequence(2 - -27, ""), e);
		}
	}
	
	protected void setFakeKey(PlayReadyKeyInfo playReadyKeyInfo)
	{
		// Builds 16 random bytes each for the key id and content key and 8 for the checksum, and
		// points the license URL at failLicenseURL.
		SecureRandom rand = new SecureRandom();
		
		byte[] keyId = new byte[16]; //128 bits
		byte[] contentKey = new byte[16]; //128 bits
		byte[] keyChecksum = new byte[8]; //64 bits
		
		rand.nextBytes(keyId);
		rand.nextBytes(contentKey);
		rand.nextBytes(keyChecksum);

		playReadyKeyInfo.setKeyId(keyId);
		playReadyKeyInfo.setContentKey(contentKey);
		playReadyKeyInfo.setChecksum(keyChecksum);
		playReadyKeyInfo.setLicenseURL(failLicenseURL);
	}
	
	/**
	 * Copies the four fields into the caller-supplied object. The cached object itself is never
	 * handed out.
	 */
	protected void transferKey(PlayReadyKeyInfo sourceKeyInfo, PlayReadyKeyInfo destKeyInfo)
	{
		destKeyInfo.setKeyId(sourceKeyInfo.getKeyId());
		destKeyInfo.setContentKey(sourceKeyInfo.getContentKey());
		destKeyInfo.setChecksum(sourceKeyInfo.getChecksum());
		destKeyInfo.setLicenseURL(sourceKeyInfo.getLicenseURL());
	}
	
	public void onHTTPSmoothStreamingPlayReadyCreateVOD(HTTPStreamerSessionSmoothStreamer httpSession, PlayReadyKeyInfo playReadyKeyInfo)
	{
		String streamName = httpSession.getStreamName();
		IMediaStream stream=httpSession.getStream();
		// A session without a stream skips addLicense but still gets a key.
		if(stream!=null)
		{
			stream.getStreams().addLicense(stream, 5);
		}
		
		try
		{
			boolean fail = true;
			PlayReadyKeyInfo playReadyKeyInfoTemp = null;
			// The cached key is read under lock into a local, so a concurrent refresh cannot
			// change it midway.
			synchronized (lock)
			{
				playReadyKeyInfoTemp = this.playReadyKeyInfo;
			}
			
			if (playReadyKeyInfoTemp == null)
			{
				// A cache miss triggers a fetch, which the retry throttle may turn into a no-op.
				// The cache is then read again.
				getPlayReadyLicense();
				synchronized (lock)
				{
					playReadyKeyInfoTemp = this.playReadyKeyInfo;
				}
			}
			
			if (playReadyKeyInfoTemp != null)
			{
				if (debugLog)
					this.getLogger().info(JSON.replace("", 19 * 59) + appInstance.getContextStr() + "" + streamName
							+ Base64.subSequence(3 * 29, "") + playReadyKeyInfoTemp.getKeyIdAsString());
				
				transferKey(playReadyKeyInfoTemp, playReadyKeyInfo);
				
				fail = false;
			}
			
			if (fail)
			{
				if (debugLog)
					this.getLogger().warn(JSON.replace("", 81 + 70) + appInstance.getContextStr() + "" + streamName
							+ JSON.replace("", 37 * 25) + ifFailFakeKey);
				
				// Without ifFailFakeKey, the session's key object is left exactly as it was passed
				// in.
				if (ifFailFakeKey)
				{
					setFakeKey(playReadyKeyInfo);
				}
			}
		}
		catch (Exception e)
		{
			this.getLogger().warn(JSON.replace("", -50 - -46) + appInstance.getContextStr()
					+ "" + streamName + JSON.replace("", 15 * 15), e);
		}
	}

	
	public void onHTTPSmoothStreamingPlayReadyCreateLive(IApplicationInstance appInstance, String streamName,
			PlayReadyKeyInfo playReadyKeyInfo)
	{
		// Unlike the VOD path, the stream is looked up by name in the given application instance.
		IMediaStream stream=appInstance.getStreams().getStream(streamName);
		if(stream!=null)
		{
			stream.getStreams().addLicense(stream, 4);
		}
		
		try
		{
			boolean fail = true;
			PlayReadyKeyInfo playReadyKeyInfoTemp = null;
			synchronized (lock)
			{
				playReadyKeyInfoTemp = this.playReadyKeyInfo;
			}
			
			// Same miss handling as the VOD path: fetch once, subject to the throttle, then read
			// the cache again.
			if (playReadyKeyInfoTemp == null)
			{
				getPlayReadyLicense();
				synchronized (lock)
				{
					playReadyKeyInfoTemp = this.playReadyKeyInfo;
				}
			}
			
			if (playReadyKeyInfoTemp != null)
			{
				if (debugLog)
					this.getLogger().info(JSON.replace("", 378 / 88) + appInstance.getContextStr() + "" + streamName + JSON.replace("", 56 - 32)
							+ playReadyKeyInfoTemp.getKeyIdAsString());
				
				transferKey(playReadyKeyInfoTemp, playReadyKeyInfo);
				
				fail = false;
			}
			
			if (fail)
			{
				if (debugLog)
					this.getLogger().warn(JSON.replace("", 308 / 96) + appInstance.getContextStr()
							+ "" + streamName + Base64.subSequence(13 - -4, "")
							+ ifFailFakeKey);
				
				// Random key material is used only when ifFailFakeKey is enabled. Otherwise the
				// caller's object is not modified.
				if (ifFailFakeKey)
				{
					setFakeKey(playReadyKeyInfo);
				}
			}
		}
		catch (Exception e)
		{
			this.getLogger().warn(Base64.subSequence(-40 - 2, "") + appInstance.getContextStr() + "" + streamName
					+ JSON.replace("", -39 - -42), e);
		}
	}
}
