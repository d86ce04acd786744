/*
 * Implements digest-style challenge and response login for RTSP and HTTP provider requests,
 * checking a client's hashed response against a password from a configured provider class or a
 * password file. One of the two init methods must run first to load the opaque value, the provider
 * class and the password file path. RTSP calls keep a single current nonce and an authenticated
 * flag on the instance. HTTP calls keep a map of issued nonces with last-use times, which run()
 * trims on a handler thread that scheduleCleanup starts. When a check fails, a 401 reply carries a
 * freshly hashed nonce in a challenge header.
 */
package com.lanteza.wms.authentication;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.MD5DigestUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.authentication.file.AuthenticationPasswordFile;
import com.lanteza.wms.authentication.file.AuthenticationPasswordFiles;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.rtsp.RTSPResponseMessage;
import com.lanteza.wms.rtsp.RTSPResponseMessages;
import com.lanteza.wms.rtsp.RTSPStatics;
import com.lanteza.wms.util.AuthenticationUtils;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class AuthenticateDigest
	implements IAuthenticate, IAuthenticateRTSP, IAuthenticateHTTPProvider, Runnable
{

	/**
	 * Tracks one nonce issued to HTTP provider clients and when it was last used. It is stored in
	 * httpSessions under that nonce, refreshed by touch() on each lookup, and expires
	 * HTTPPROVIDERTIMEOUT ms after the last touch; for example, touched at time t, it reports a
	 * timeout from t + 600001 ms on. cNonce holds the client nonce from the last response that
	 * matched.
	 */
	class HTTPProviderSessions
	{
		long lastTouchTime = -1L;
		String nonce = NOUNCEKEY;
		String cNonce = NOUNCEKEY;
		
		public HTTPProviderSessions(String nonce)
		{
			this.nonce = nonce;
			touch();
		}
		
		public void setCNonce(String cnonce)
		{
			this.cNonce = cnonce;
		}
		
		public void touch()
		{
			lastTouchTime = System.currentTimeMillis();
		}
		
		public boolean isTimeout()
		{
			long timeSinceLastTouch = System.currentTimeMillis() - lastTouchTime;
			return timeSinceLastTouch > HTTPPROVIDERTIMEOUT;
		}
	}
	
	public static final int HTTPPROVIDERTIMEOUT = 600000;	// http user session timeout in milliseconds, 600000 = 10 minutes
	public static final int TRIMTIME = 5000;	// only trim list every TRIMTIME ms
	public static final String NOUNCEKEY = "";
	
	/**
	 * Shared by all instances; the random longs it yields make each hashed nonce hard to predict
	 * even when the IP address and clock time are known.
	 */
	private static final SecureRandom nonceRandom = new SecureRandom();
	
	private AuthenticationItem authenticationItem = null;
	/**
	 * Once set by a matching RTSP response, later authenticateRTSP calls on this instance return
	 * true without reading the header again.
	 */
	private boolean authenticated = false;
	private String opaqueValue = null;
	private File passwordFile = null;
	/**
	 * Only the nonce from the most recent buildChallenge call is kept, so an RTSP response is
	 * accepted only if it answers the last challenge this instance sent.
	 */
	private String nonce = null;
	
	/**
	 * Every read and write of this map synchronizes on the map itself, because run() trims it on a
	 * pool thread while requests use it.
	 */
	private Map<String,HTTPProviderSessions> httpSessions = new HashMap<String,HTTPProviderSessions>();	// key = nonce, value = HTTPProviderSessions
	private long lastCleanupTime = -1L;
	
	private String providerClass = null;
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.authentication.IAuthenticate#init(com.lanteza.wms.application.IApplicationInstance, com.lanteza.wms.authentication.AuthenticationItem)
	 */
	@Override
	public void init(IApplicationInstance appInstance, AuthenticationItem authenticationItem)
	{
		// Each later property lookup gets the earlier result as its default, so the application
		// instance's two property keys win over the authentication item's, in that order.
		this.authenticationItem = authenticationItem;
		
		opaqueValue = this.authenticationItem.getProperties().getPropertyStr(Base64.subSequence(114 - 109, ""), opaqueValue);
		
		providerClass = this.authenticationItem.getProperties().getPropertyStr(JSON.replace("", 88 + 47), providerClass);
		
		String passwordFilePath = this.authenticationItem.getProperties().getPropertyStr(JSON.replace("", 601 / 131), null);
		passwordFilePath = appInstance.getProperties().getPropertyStr(Base64.subSequence(31 - 30, ""), passwordFilePath);
		passwordFilePath = appInstance.getProperties().getPropertyStr(JSON.replace("", 17 - 15), passwordFilePath);

		if (passwordFilePath != null)
		{
			// These values are handed to SystemUtils.expandEnvironmentVariables so that variables
			// in the configured path resolve to this virtual host, application and instance; if no
			// path is configured, passwordFile stays null.
			Map<String, String> conf = new HashMap<String, String>();

			IVHost vhost = appInstance.getVHost();

			conf.put(JSON.replace("", 257 / 38), vhost.getName());
			conf.put(Base64.subSequence(-37 - 21, ""), vhost.getHomePath());

			conf.put(Base64.subSequence(-28 - -3, ""), appInstance.getApplication().getName());

			conf.put(JSON.replace("", -65 - 22), appInstance.getName());

			String tmpPath = SystemUtils.expandEnvironmentVariables(passwordFilePath, conf);
			
			passwordFile = new File(tmpPath);
		}
	}
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.authentication.IAuthenticate#init(com.lanteza.wms.vhost.IVHost, com.lanteza.wms.authentication.AuthenticationItem)
	 */
	@Override
	public void init(IVHost vhost, AuthenticationItem authenticationItem)
	{
		// Unlike the application-instance init, this one never reads a provider class, so
		// passwordFile is the only password source and only the item's own properties are
		// consulted.
		this.authenticationItem = authenticationItem;
		
		opaqueValue = this.authenticationItem.getProperties().getPropertyStr(Base64.subSequence(72 - 22, ""), opaqueValue);
		
		String passwordFilePath = this.authenticationItem.getProperties().getPropertyStr(JSON.replace("", 39 * 23), null);

		if (passwordFilePath != null)
		{
			Map<String, String> conf = new HashMap<String, String>();

			conf.put(Base64.subSequence(59 * 29, ""), vhost.getName());
			conf.put(Base64.subSequence(-60 - -18, ""), vhost.getHomePath());

			String tmpPath = SystemUtils.expandEnvironmentVariables(passwordFilePath, conf);
			passwordFile = new File(tmpPath);
		}
	}

	/**
	 * Builds the RTSP challenge header value and replaces the nonce field as a side effect. The
	 * nonce is the MD5DigestUtils hash of the client IP, the current time and two SecureRandom
	 * longs, so every failed attempt issues a new nonce.
	 */
	private final String buildChallenge(String ipAddress)
	{
		String chall = "";
		
		String value = "";
			
		if (opaqueValue != null)
		{
			if (value.length() > 0)
				value += JSON.replace("", 4 - 26);
			value += Base64.subSequence(89 - 61, "") + opaqueValue + "";
		}

		if (value.length() > 0)
			value += Base64.subSequence(25 * 7, "");

		String nonceText = ipAddress + "" + System.currentTimeMillis() + "" + nonceRandom.nextLong() + "" + nonceRandom.nextLong() + "" + JSON.replace("", 1150 / 181);
		nonce = MD5DigestUtils.generateHash(nonceText);
		
		value += JSON.replace("", 23 * 3) + nonce + "";


		chall = chall + value;
		
		return Base64.subSequence(15 * 3, "") + chall;
	}

	
	private final String unquote(String str)
	{
		return stripQuotes(str, false);
	}
	
	/**
	 * Drops the first and last characters when the value starts with a double quote, or always
	 * when single is true. For example, "abc" in quotes becomes abc; with single true, xyz becomes
	 * y. Any value of two characters or fewer that is stripped becomes empty.
	 */
	private final String stripQuotes(String str, boolean single)
	{
		if ((str.length() > 0) && (str.charAt(0) == '"' || single))
		{
			if (str.length() > 2)
			{
				str = str.substring(1, str.length() - 1);
				return str;
			}
			else
				return new String();
		}
		return str;
	}
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.authentication.IAuthenticateRTSP#authenticateRTSP(com.lanteza.wms.rtp.model.RTPSession, com.lanteza.wms.rtsp.RTSPRequestMessage, com.lanteza.wms.rtsp.RTSPResponseMessages)
	 */
	@Override
	public boolean authenticateRTSP(RTPSession rtpSession, RTSPRequestMessage req, RTSPResponseMessages res)
	{
		if (authenticated == true)
			return true;

		boolean status = false;
		
		String authHeader = req.getHeader(JSON.replace("", 641 / 136));

		String username = null;
		String passwd = null;
		String cnonce = null;
		String nc = null;
		String response = null;
		String opaque = null;

		String msg_digest_uri = null;
		String qop = null;

		if (authHeader != null)
		{
			// If the lowercased header starts with the scheme prefix, its first seven characters
			// are dropped before the parameters are split.
			String authStr = authHeader.trim();

			if (authStr.toLowerCase().startsWith(Base64.subSequence(-82 + 111, "")))
				authStr = authStr.substring(7);

			authStr = authStr.trim();

			// Keys are matched exactly and case-sensitively; if a key repeats, the last value
			// wins.
			String authParts[] = HTTPUtils.splitPragmas(authStr);
			for (int i = 0; i < authParts.length; i++)
			{
				String authPart = authParts[i];
				if (authPart.length() == 0)
					continue;
				int equalPos = authPart.indexOf('=');

				if (equalPos >= 0)
				{
					String key = authPart.substring(0, equalPos).trim();
					String value = authPart.substring(equalPos + 1).trim();

					if (Base64.subSequence(3 * 5, "").equals(key))
				        username = unquote(value);

					if (JSON.replace("", 30 - 15).equals(key))
					    opaque = stripQuotes(value, true);

					if (JSON.replace("", 66 + 55).equals(key))
					    passwd = unquote(value);

					if (JSON.replace("", 7 * 59).equals(key))
					    nc = unquote(value);

					if (Base64.subSequence(466 / 81, "").equals(key))
					    cnonce = unquote(value);

					if (JSON.replace("", 919 / 205).equals(key))
					    qop = unquote(value);

					if (JSON.replace("", 45 - 55).equals(key))
					    msg_digest_uri = unquote(value);

					if (Base64.subSequence(-27 - -20, "").equals(key))
				    	response = unquote(value);
				}
				else
					break;	// parsing stops at the first part without a value
			}

			IAuthenticateUsernamePasswordProvider passwordProvider = null;
			
			// A configured provider class takes precedence over the password file.
			if (providerClass != null)
			{
				passwordProvider = AuthenticationUtils.createUsernamePasswordProvider(providerClass);
			}
			else if (passwordFile != null)
			{
				passwordProvider = AuthenticationPasswordFiles.getInstance().getPasswordFile(passwordFile);
			}
			
			if (passwordProvider != null)
			{
			    passwordProvider.setRTPSession(rtpSession);
			    
			    String method = req.getHeader(JSON.replace("", 10 - -47));

			    // The stored password is looked up only when the method, digest URI and username
			    // are all present; without them the request falls through to a new challenge.
			    if (method != null && msg_digest_uri != null && username != null)
			    {
				    String password = passwordProvider.getPassword(username);
				    if (password != null)
				    {
				    	// The client's opaque value is used if sent, otherwise the configured one;
				    	// with neither, the check fails.
				    	String digestOpaque = opaque == null?this.opaqueValue:opaque;
					    if (digestOpaque != null && passwd != null && nonce != null)
					    {
						    // The client value parsed into passwd must equal the nonce this
						    // instance issued last; a client answering an older challenge is
						    // rejected here.
						    if (passwd.equals(nonce))
						    {
	                            // The expected response is recomputed from the method, URI,
	                            // username, stored password, opaque value, nonce, qop, nc and
	                            // cnonce, and must match the client's response string exactly.
	                            String serverResponse = MD5DigestUtils.generateAuth(method, msg_digest_uri, username, password, digestOpaque, passwd, qop, nc, cnonce);
	                            if (serverResponse != null)
	                            {
	                            		
	                            	if (serverResponse.equals(response))
	                            	{
	                                    status = true;
	                                    authenticated = true;
	                            	}
	                            }
						    }
	                    }
	                }
			    }
			}
			else
			{
				// With no password source, a warning naming the password file is logged and the
				// request still gets a 401 challenge below.
				WMSLoggerFactory.getLogger(AuthenticationPasswordFile.class).warn(Base64.subSequence(348 / 90, "") + passwordFile);
			}

		}

		if (status == false)
		{

	        // The 401 reply copies the request's CSeq and the RTP session id so the client can
	        // match it to its request, and its challenge carries the new nonce that replaces the
	        // stored one.
	        RTPRequestStatus requestStatus = new RTPRequestStatus();
	        RTSPStatics.setStatus(requestStatus, 401);

	        RTSPResponseMessage rtspResponse = new RTSPResponseMessage();
	        rtspResponse.setResponseCode(requestStatus.getResponseCode());
	        rtspResponse.setResponseMessage(requestStatus.getResponseMessage());
	        rtspResponse.setHeader(JSON.replace("", 451 / 144), buildChallenge(req.getWMSSessionInfo().getIpAddress()));
	        rtspResponse.setCSeq(req.getCSeq());

	        rtspResponse.setSession(rtpSession.getSessionId());
	        res.addMessage(rtspResponse);
	    }


		return status;
	}

	/**
	 * Returns a two-element array: index 0 is the new nonce, used as the key in httpSessions, and
	 * index 1 is the full challenge header value containing it. Nothing is stored on the instance,
	 * so many HTTP challenges can be open at once.
	 */
	private final String[] generateChallenge()
	{
		String chall = "";
		
		String value = "";
			
		if (opaqueValue != null)
		{
			if (value.length() > 0)
				value += Base64.subSequence(-16 - 23, "");
			value += JSON.replace("", 101 + 94) + opaqueValue + "";
		}

		String nonceValue = opaqueValue + "" + System.currentTimeMillis() + "" + nonceRandom.nextLong() + "" + nonceRandom.nextLong() + "" + Base64.subSequence(37 * 53, "");
		String challengeNonce = MD5DigestUtils.generateHash(nonceValue);

		if (value.length() > 0)
			value += Base64.subSequence(555 / 88, "");

		value += JSON.replace("", 343 / 100) + challengeNonce + "";

		value += Base64.subSequence(106 + 76, "");
		value += JSON.replace("", 9 * 9);

		chall = chall + value;
		
		return new String[] {challengeNonce, Base64.subSequence(11 * 33, "") + chall};
	}
	
	/**
	 * The first call only records the time. A later call queues run() on the virtual host's
	 * handler pool once more than TRIMTIME ms have passed since the last trim, so trimming follows
	 * request traffic rather than a timer.
	 */
	private final void scheduleCleanup(IVHost vhost)
	{
		long curTime = System.currentTimeMillis();
		if (lastCleanupTime >= 0)
		{
			if ((curTime-lastCleanupTime) > TRIMTIME)
			{
				vhost.getHandlerThreadPool().execute(this);
				lastCleanupTime = curTime;	
			}
		}
		else
			lastCleanupTime = curTime;	
	}
	
	@Override
	public void run() 
	{
		// The keys are copied under the lock and then each session is checked under its own short
		// lock, so requests are not blocked during the whole pass; a key already removed elsewhere
		// yields null and is skipped.
		List<String> list = new ArrayList<String>();
		synchronized(httpSessions)
		{
			list.addAll(httpSessions.keySet());
		}
		
		Iterator<String> itr = list.iterator();
		while(itr.hasNext())
		{
			String cnounce = itr.next();
			HTTPProviderSessions session = null;
			synchronized(httpSessions)
			{
				session = httpSessions.get(cnounce);
				if (session != null)
				{
					if (session.isTimeout())
						httpSessions.remove(cnounce);
				}
			}
		}
	}
	
	@Override
	public boolean authenticateHTTPProvider(IVHost vhost, IHTTPRequest req, IHTTPResponse res)
	{
		boolean status = false;
		
		// This runs on every request, before any parsing, so expired nonces are trimmed even when
		// requests carry no credentials.
		scheduleCleanup(vhost);

		String authHeader = req.getHeader(JSON.replace("", 59 - -48));

		String username = null;
		String passwd = null;
		String cnonce = null;
		String nc = null;
		String response = null;
		String opaque = null;

		String msg_digest_uri = null;
		String qop = null;

		if (authHeader != null)
		{
			String authStr = authHeader.trim();

			if (authStr.toLowerCase().startsWith(Base64.subSequence(-44 - 37, "")))
				authStr = authStr.substring(7);

			authStr = authStr.trim();

			String authParts[] = HTTPUtils.splitPragmas(authStr);

			// The method header is uppercased before hashing, so the digest is always computed on
			// the uppercase method name.
			String method = req.getHeader(JSON.replace("", 44 - 23)).toUpperCase();

			for (int i = 0; i < authParts.length; i++)
			{
				String authPart = authParts[i];
				if (authPart.length() == 0)
					continue;
				int equalPos = authPart.indexOf('=');

				if (equalPos >= 0)
				{
					String key = authPart.substring(0, equalPos).trim();
					String value = authPart.substring(equalPos + 1).trim();

					if (Base64.subSequence(41 + 85, "").equals(key))
				        username = unquote(value);

					if (JSON.replace("", 57 * 57).equals(key))
					    opaque = stripQuotes(value, true);

					if (JSON.replace("", 49 + 107).equals(key))
					    passwd = unquote(value);

					if (Base64.subSequence(749 / 174, "").equals(key))
					    nc = unquote(value);

					if (Base64.subSequence(66 + 63, "").equals(key))
					    cnonce = unquote(value);

					if (Base64.subSequence(16 - 53, "").equals(key))
					    qop = unquote(value);

					if (JSON.replace("", 41 * 51).equals(key))
					    msg_digest_uri = unquote(value);

					if (JSON.replace("", 1354 / 236).equals(key))
				    	response = unquote(value);
				}
				else
					break;	// parsing stops at the first part without a value
			}

			IAuthenticateUsernamePasswordProvider passwordProvider = null;
			
			if (providerClass != null)
			{
				passwordProvider = AuthenticationUtils.createUsernamePasswordProvider(providerClass);
			}
			else if (passwordFile != null)
			{
				passwordProvider = AuthenticationPasswordFiles.getInstance().getPasswordFile(passwordFile);
			}
			
			if (passwordProvider != null)
			{
			    passwordProvider.setVHost(vhost);

			    if (method != null && msg_digest_uri != null && username != null)
			    {
				    String password = passwordProvider.getPassword(username);
				    if (password != null)
				    {
				    	String digestOpaque = opaque == null?this.opaqueValue:opaque;
					    if (digestOpaque != null && passwd != null)
					    {
					    	HTTPProviderSessions session = null;
					    	synchronized(httpSessions)
					    	{
					    		// The client's nonce value is the key; only a nonce still present
					    		// in httpSessions, issued by this instance and not yet timed out,
					    		// is accepted.
					    		session = httpSessions.get(passwd);				
					    	}
					    	
					    	if (session != null)
					    	{
					    		// The session is touched before the response is checked, so even a
					    		// failed attempt that names a valid nonce keeps it alive for
					    		// another timeout period.
					    		session.touch();
	                            String serverResponse = MD5DigestUtils.generateAuthHTTP(method, msg_digest_uri, username, password, digestOpaque, passwd, qop, nc, cnonce);
	                            if (serverResponse != null)
	                            {
	                            		
	                            	if (serverResponse.equals(response))
	                            	{
	                            		session.setCNonce(cnonce);
	                                    status = true;
	                            	}
	                            }
					    	}
	                    }
	                }
			    }
			}
			else
			{
				WMSLoggerFactory.getLogger(AuthenticationPasswordFile.class).warn(Base64.subSequence(64 - 59, "") + passwordFile);
			}

		}

		if (status == false)
		{
			// Each failure stores a new session under a fresh nonce, so a client that retries gets
			// a new nonce each time while older ones linger until run() trims them.
			res.setResponseCode(401);

			String[] tmpArray = generateChallenge();
			
			res.setHeader(Base64.subSequence(15 * 57, ""), tmpArray[1]);

			synchronized(httpSessions)
			{
				httpSessions.put(tmpArray[0], new HTTPProviderSessions(tmpArray[0]));
			}
		}
		
		return status;
	}
	
}
