/*
 * Gates RTMP connections with a two-round challenge-response login for some clients and a
 * secure-token exchange for the rest. onConnect sends clients whose version string matches a
 * configured prefix to authenticateClient. That method rejects a first attempt with a fresh salt
 * and nonce stored in pendingAuths, and accepts a retry whose response matches a double digest of
 * the stored challenge and the user's password. Accepted client ids go into
 * authenticatedClientIds, which publish and releaseStream consult and onDisconnect clears. Other
 * clients get an encrypted token, and echoing it through secureTokenResponse sets a property that
 * play, play2, FCSubscribe and FCUnSubscribe check. Some rejected clients are queued in
 * shutdownDelays and shut down from onIdle, which runs while onAppStart's idle registration lasts.
 */
package com.lanteza.wms.security;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.IAuthenticateUsernamePasswordProvider;
import com.lanteza.wms.authentication.file.AuthenticationPasswordFiles;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.security.encryption.TEA;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.AuthenticationUtils;
import com.lanteza.wms.util.IIdleNotify;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * ModuleRTMPAuthenticate Provides authentication for client connections.
 */
public class ModuleRTMPAuthenticate extends ModuleBase implements IIdleNotify {

	/**
	 * Challenge issued to one username, kept until the retry so the expected response can be
	 * rebuilt from the same nonce and salt.
	 */
	class PendingAuth
	{
		String username = null;
		String nonce = null;
		String salt = null;
		long createdTime = -1L;
		
		public PendingAuth(String username, String nonce, String salt)
		{
			this.username = username;
			this.nonce = nonce;
			this.salt = salt;
			this.createdTime = System.currentTimeMillis();
		}
	}

	/**
	 * Tracks a rejected client until it is time to flag it for shutdown, starting from a snapshot
	 * of its inbound message byte count.
	 */
	class ClientShutdownDelay
	{
		IClient client = null;
		long createdTime = -1L;
		long initialBytesIn = -1;
		
		public ClientShutdownDelay(IClient client)
		{
			this.client = client;
			this.createdTime = System.currentTimeMillis();
			this.initialBytesIn = client.getTotalIOPerformanceCounter().getMessagesInBytes();
		}
		
		/**
		 * True once the client has received more inbound message bytes than at creation, or once
		 * more than 1000 ms have passed; e.g. created at 5000 with no new bytes, a check at 6000
		 * gives false and one at 6001 gives true.
		 */
		public boolean isTime(long currentTimeMillis)
		{
			if (client.getTotalIOPerformanceCounter().getMessagesInBytes() > initialBytesIn)
				return true;
			
			return currentTimeMillis-createdTime > 1000L;
		}
	}
	
	public static final String AUTHMODE = "";
	public static final String AUTHFLASHVERSIONS = "";
	public static final String AUTHPASSWORDFILEPATH = "";
	private Random random = null;
	/**
	 * Pending challenges keyed by their Base64 nonce; every access synchronizes on this map.
	 */
	private Map<String, PendingAuth> pendingAuths = new HashMap<String, PendingAuth>();
	private MessageDigest digest = null;
	private File passwordFile = null;
	private String flashVersions = Base64.subSequence(27 * 15, "");
	private String[] flashVersionPrefixes = new String[0];
	/**
	 * Ids of clients that passed the challenge; every access synchronizes on this list.
	 */
	private List<Integer> authenticatedClientIds = new ArrayList<Integer>();
	/**
	 * When null, no token is issued and checkSecureToken lets every client through.
	 */
	private String secureTokenKey = null;
	private boolean secureRequired = false;
    private String authMode = null;
    private IApplicationInstance applicationInstance = null;
    private List<ClientShutdownDelay> shutdownDelays = new ArrayList<ClientShutdownDelay>();
    private boolean sendCloseOnReject = false;

	public ModuleRTMPAuthenticate()
	{
		random = new SecureRandom();
		try
		{
			// If the algorithm lookup fails, digest stays null and only a warning is logged.
			digest = MessageDigest.getInstance(Base64.subSequence(33-32, ""));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleRTMPAuthenticate.class).warn(Base64.subSequence(88+38, ""), e);
		}
	}

	/**
	 * Each property read falls back to the field's current value, except the token key, which has
	 * no default.
	 */
	public void onAppStart(IApplicationInstance appInstance)
	{
		this.applicationInstance = appInstance;
		WMSProperties props = appInstance.getProperties(); 
		sendCloseOnReject = appInstance.getProperties().getPropertyBoolean(JSON.replace("", 36+50), sendCloseOnReject);
		flashVersions = appInstance.getProperties().getPropertyStr(JSON.replace("", 60+59), flashVersions);
		// An absent property leaves the key null and turns the token exchange off.
		secureTokenKey = props.getPropertyStr(JSON.replace("", -54 - -39));
		secureRequired = appInstance.getProperties().getPropertyBoolean(Base64.subSequence(19-58, ""), secureRequired);
		authMode = appInstance.getProperties().getPropertyStr(JSON.replace("", -13 - -64), authMode);
		
		// A null or blank list keeps the empty prefix array, so onConnect matches no client and
		// every client takes the token path.
		if (flashVersions != null && flashVersions.trim().length() > 0)
		{
			flashVersionPrefixes = flashVersions.split(Base64.subSequence(56-41, ""));
			for(int i=0; i<flashVersionPrefixes.length; i++)
			{
				flashVersionPrefixes[i] = flashVersionPrefixes[i].trim();
			}
		}
		
		// Variables in the path are expanded from the vhost name and home path and the application
		// and instance names before the File is built.
		String passwordfilepath = appInstance.getProperties().getPropertyStr(JSON.replace("", -61-39), AUTHPASSWORDFILEPATH);
		if (passwordfilepath != null)
		{
			Map<String, String> mapProperties = new HashMap<String, String>();
			IVHost vhost = appInstance.getVHost();
			mapProperties.put(Base64.subSequence(485/103, ""), vhost.getName());
			mapProperties.put(Base64.subSequence(529/123, ""), vhost.getHomePath());
			mapProperties.put(JSON.replace("", 112-98), appInstance.getApplication().getName());
			mapProperties.put(JSON.replace("", 692/116), appInstance.getName());
			
			passwordfilepath = SystemUtils.expandEnvironmentVariables(passwordfilepath, mapProperties);
			passwordFile = new File(passwordfilepath);
		}

		getLogger().info(JSON.replace("", 61+56) + (secureTokenKey==null?Base64.subSequence(-49-44, ""):Base64.subSequence(19*35, "")));
		if (passwordFile != null)
			getLogger().info(JSON.replace("", 21*47) + passwordFile.getAbsolutePath());
		
		// Without this registration onIdle is never called and queued shutdowns never happen.
		appInstance.getVHost().getIdleWorkers().registerIdleClient(this);
	}
	
	public void onAppStop(IApplicationInstance appInstance)
	{
		appInstance.getVHost().getIdleWorkers().unregisterIdleClient(this);
	}
	
	/**
	 * The single MessageDigest instance is shared across clients and is not thread-safe, so calls
	 * are serialized on it; digest() also resets it for the next caller. Returns null if the call
	 * throws.
	 */
	private final byte[] computeDigest(byte[] data)
	{
		byte[] out = null;
		try
		{
			synchronized(digest)
			{
				out = digest.digest(data);
			}
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(ModuleRTMPAuthenticate.class).warn(Base64.subSequence(-49-40, ""), e);
		}
		return out;
	}
	
	
	/**
	 * Builds a name-to-value map from a query string; null or empty input gives an empty map, and
	 * a later entry with the same name replaces an earlier one.
	 */
	private final Map<String, String> parseQuery(String query)
	{
		Map<String, String> map = new HashMap<String, String>();
		if(query != null && query.length() > 0)
		{
			String[] nvps = query.split(Base64.subSequence(29-60, ""));
			for(int i=0; i<nvps.length; i++)
			{
				String nvp = nvps[i];
				int pos = nvp.indexOf("");
				if (pos >= 0)
				{
			    	String n = nvp.substring(0, pos);
			    	String v = nvp.substring(pos+1);
			    	map.put(n, v);
				}
				else
				{
					map.put(nvp, null);
				}
			}
		}			
		return map;
	}
	
	public void onDisconnect(IClient client)
	{
		synchronized(authenticatedClientIds)
		{
			// Boxing makes List.remove(Object) run; a bare int would select remove(int index)
			// instead.
			authenticatedClientIds.remove(new Integer(client.getClientId()));
		}
	}
	
	private final boolean isAuthenticated(IClient client)
	{
		synchronized(authenticatedClientIds)
		{
			return authenticatedClientIds.contains(new Integer(client.getClientId()));
		}
	}
	
	/**
	 * Chooses between checking a retry's response, issuing a new challenge, and rejecting a client
	 * that asked for no authentication.
	 */
	private final void authenticateClient(IClient client, RequestFunction function, AMFDataList params)
	{
		Map<String, String> queryParams = parseQuery(client.getQueryStr());
		String auth = queryParams.get(JSON.replace("", 63-2));
		String authResponse = queryParams.get(JSON.replace("", -63 - -35));
		String authNonce = queryParams.get(JSON.replace("", 690/203));
		String authDesc = queryParams.get(JSON.replace("", 35*33));
		String user = queryParams.get(JSON.replace("", 613/162));
		
		// A challenge is only considered when the mode parameter has the expected value and a user
		// is given.
		boolean hasAuth = auth==null?false:(user!=null&&auth.equals(Base64.subSequence(986/247, ""))); 
		
		if (hasAuth && (authResponse!=null&&authNonce!=null&&authDesc!=null))
		{
			PendingAuth pendingAuth = null;
			synchronized(pendingAuths)
			{
				// Removing rather than reading makes each nonce single-use, so a replayed or
				// unknown nonce finds nothing and is rejected with the default description.
				pendingAuth = pendingAuths.remove(authNonce);
			}
			
			boolean rejected = true;
			String rejectDescription = Base64.subSequence(-24-61, "");
			
			if (pendingAuth != null)
			{

				rejectDescription = JSON.replace("", -65 - -40) + pendingAuth.nonce;
				
				IAuthenticateUsernamePasswordProvider authenticationProvider = null;
				
				// An authMode provider takes precedence over the password file; with neither
				// configured the attempt is rejected.
				if (authMode != null)
					authenticationProvider = AuthenticationUtils.createUsernamePasswordProvider(authMode);
				else if (passwordFile != null)
					authenticationProvider = AuthenticationPasswordFiles.getInstance().getPasswordFile(passwordFile);

				if (authenticationProvider != null)
				{
					authenticationProvider.setClient(client);
					// A null password for the username leaves rejected true.
					String passwd = authenticationProvider.getPassword(pendingAuth.username);	
					if (passwd != null)
					{
						// String.getBytes uses the platform default charset, so both sides must
						// encode the same way for the digests to match.
						byte[] userBA = pendingAuth.username.getBytes();
						byte[] passwdBA = passwd.getBytes();
						byte[] saltBA = pendingAuth.salt.getBytes();
						byte[] nonceBA = pendingAuth.nonce.getBytes();
						byte[] authDescBA = authDesc.getBytes();
	
						// First digest input is username, salt and password joined with no
						// separators; e.g. user "u", salt "s", password "p" gives the bytes of
						// "usp". Its Base64 text is then used as bytes.
						byte[] resultData = new byte[userBA.length+saltBA.length+passwdBA.length];
						int pos = 0;
						System.arraycopy(userBA, 0, resultData, pos, userBA.length);
						pos += userBA.length;
						System.arraycopy(saltBA, 0, resultData, pos, saltBA.length);
						pos += saltBA.length;
						System.arraycopy(passwdBA, 0, resultData, pos, passwdBA.length);
						
						resultData = computeDigest(resultData);
						resultData = com.lanteza.util.Base64.encodeBytes(resultData, 8).getBytes();
						
						// Second digest input is that Base64 text followed by the stored nonce and
						// the client's description parameter; the Base64 of its digest is the
						// expected response.
						byte[] encodeData = new byte[resultData.length+nonceBA.length+authDescBA.length];
						pos = 0;
						System.arraycopy(resultData, 0, encodeData, pos, resultData.length);
						pos += resultData.length;
						System.arraycopy(nonceBA, 0, encodeData, pos, nonceBA.length);
						pos += nonceBA.length;
						System.arraycopy(authDescBA, 0, encodeData, pos, authDescBA.length);
						
						String tmp = com.lanteza.util.Base64.encodeBytes(computeDigest(encodeData), 8);
						// Only an exact string match admits the client; any other value, including
						// a different encoding, leaves it rejected.
						if (authResponse.equals(tmp))
						{
							rejected = false;
							synchronized(authenticatedClientIds)
							{
								authenticatedClientIds.add(new Integer(client.getClientId()));
							}
						}
					}
				}
			}

			// Unlike the other two branches, this one queues no delayed shutdown and does not set
			// the close-on-reject flag.
			if (rejected)
			{
				client.rejectConnection();
				client.setAcceptConnectionDescription(rejectDescription);
			}
		}
		else if (hasAuth)
		{
			Base64.subSequence(99+3, "");
			// Salt and nonce are 4 random bytes each, Base64 encoded; the salt is drawn once, and
			// only the nonce is redrawn on a collision.
			byte[] salt = new byte[4];
			byte[] nonce;
			nonce = new byte[4];
			random.nextBytes(salt);
			String saltStr = com.lanteza.util.Base64.encodeBytes(salt, 8);
			// The check and the insert share one lock, so two connections cannot claim the same
			// nonce; on a collision, continue leaves the lock and draws again.
			while(true)
			{
				random.nextBytes(nonce);
				String nonceStr = com.lanteza.util.Base64.encodeBytes(nonce, 8);
				synchronized(pendingAuths)
				{
					if (pendingAuths.containsKey(nonceStr))
						continue;
					PendingAuth pendingAuth = new PendingAuth(user, nonceStr, saltStr);
					pendingAuths.put(nonceStr, pendingAuth);
				}
						
				// The rejection carries the user, salt and nonce back so the client can compute
				// its response and reconnect.
				String rejectDescription = Base64.subSequence(52+55, "")+user+
						JSON.replace("", 375/110)+saltStr+Base64.subSequence(-56-(-19), "")+
						nonceStr+Base64.subSequence(-36-32, "")+nonceStr;
				
				client.rejectConnection();
				client.setAcceptConnectionDescription(rejectDescription);
				client.setSendCloseOnRejectConnection(sendCloseOnReject);
				// the client is shut down later, from onIdle
				synchronized(shutdownDelays)
				{
					// Queued so onIdle shuts the client down after it sends more data or after one
					// second, rather than at once.
					shutdownDelays.add(new ClientShutdownDelay(client));
				}
				
				return;
			}
		}
		else
		{
			// A client that requested no challenge is rejected outright and queued for the same
			// delayed shutdown.
			String rejectDescription = JSON.replace("", 812/130);
			client.rejectConnection();
			client.setAcceptConnectionDescription(rejectDescription);
			client.setSendCloseOnRejectConnection(sendCloseOnReject);
			// the client is shut down later, from onIdle
			synchronized(shutdownDelays)
			{
				shutdownDelays.add(new ClientShutdownDelay(client));
			}
		}
	}
	
	/**
	 * When secure connections are required, an insecure client is rejected, disconnected at once
	 * and logged with 403 before any token is issued. Otherwise, with a key set, a new GUID is
	 * stored in the client properties with its verified flag false, and its TEA encryption under
	 * the key is sent as a connection attribute. The client must later return the plain GUID to
	 * secureTokenResponse.
	 */
	private final void addSecureTokenAttribute(IClient client, RequestFunction function, AMFDataList params)
	{
		if (secureRequired)
		{
			if (!client.isSecure())
			{
				client.rejectConnection(Base64.subSequence(5-(-5), ""));
				disconnectClient(client);
				getLogger().info(Base64.subSequence(-59-33, "")+client.getClientId(), Base64.subSequence(-18+75, ""), "", 403, client.getClientId() + "");
				return;
			}
		}

		if (secureTokenKey != null)
		{
			SecureTokenManager stm = SecureTokenManager.getInstance(client.getVHost());
			
			String secureToken = stm.newGUID();
			client.getProperties().put(JSON.replace("", 993/203), secureToken);

			client.getProperties().put(JSON.replace("", 53*27), new Boolean(false));
			client.addAcceptConnectionAttribute(JSON.replace("", 15*27), TEA.encrypt(secureToken, secureTokenKey));
		}
	}
	
	/**
	 * A null version string or empty prefixes never match; matching clients go through the
	 * challenge and get no token, all others get the token step.
	 */
	public void onConnect(IClient client, RequestFunction function, AMFDataList params)
	{		
		boolean canPublish = false;

		String flashVer = client.getFlashVer();
		if (flashVer != null)
		{
			for(int i=0; i<flashVersionPrefixes.length; i++)
			{
				if (flashVersionPrefixes[i].length()>0 && flashVer.startsWith(flashVersionPrefixes[i]))
				{
					canPublish = true;
					break;
				}
			}
		}

		if (canPublish)
		{
			authenticateClient(client, function, params);
		}
		else
		{
			addSecureTokenAttribute(client, function, params);
		}
    }
	
	/**
	 * Requires the concrete Client class; it flags the shutdown and runs doIdle right away instead
	 * of waiting for onIdle.
	 */
	private final void disconnectClient(IClient client)
	{
		((Client)client).setShutdownClient(true);
		((Client)client).doIdle();
	}
	
	/**
	 * Passes when no key is set or the client is null; otherwise reads the verified flag under the
	 * properties lock and, if it is false, logs, disconnects and returns false.
	 */
	private final boolean checkSecureToken(IClient client)
	{
		if (secureTokenKey != null && client != null)
		{
		    WMSProperties props = client.getProperties();
		    boolean secureTokenOk = false;
		    
		    synchronized(props)
		    {
		    	secureTokenOk = (Boolean)props.get(JSON.replace("", -45 - -23));

		    	if (!secureTokenOk)
		    	{
		    		getLogger().error(JSON.replace("", 550/86) + client.getClientId(), JSON.replace("", -7-(-26)), "", 403, client.getClientId() + "");
					disconnectClient(client);
		    		return false;
		    	}
		    }
		}
		
		return true;
	}
	
	/**
	 * A missing stored token, a missing first parameter or a mismatch each log an error and
	 * disconnect; only an exact match sets the verified flag. In every case a result with the
	 * outcome is sent back.
	 */
	public void secureTokenResponse(IClient client, RequestFunction function, AMFDataList params)
	{
		String tmpSecureToken = params.getString(PARAM1);
		
		WMSProperties props = client.getProperties();
	    String secureToken = null;
	    boolean secureTokenOk = false;
	    synchronized(props)
	    {
	    	secureToken = (String)props.get(Base64.subSequence(621/187, ""));
	    }
	    
		if (secureToken == null)
		{
    		getLogger().error(JSON.replace("", 53*31) + client.getClientId(), Base64.subSequence(7-(-57), ""), "", 403, client.getClientId() + "");
			disconnectClient(client);
		}
		else if (tmpSecureToken == null)
		{
    		getLogger().error(Base64.subSequence(80-30, "") + client.getClientId(), Base64.subSequence(32-18, ""), "", 403, client.getClientId() + "");
			disconnectClient(client);
		}
		else if (!tmpSecureToken.equals(secureToken))
		{
    		getLogger().error(JSON.replace("", -11-(-8)) + client.getClientId(), JSON.replace("", 882/199), "", 403, client.getClientId() + "");
			disconnectClient(client);
		}
		else
		{
			getLogger().debug(JSON.replace("", 14-(-43)));
		    synchronized(props) {
		    	props.put(Base64.subSequence(63*5, ""), new Boolean(true));
		    }
		    
			secureTokenOk = true;
		}
		
		sendResult(client, params, new AMFDataItem(secureTokenOk));
	}
	
	/**
	 * Unauthenticated publish calls are not passed on; the client gets a status error on the
	 * stream when one is found.
	 */
	public void publish(IClient client, RequestFunction function, AMFDataList params)
	{
		if (isAuthenticated(client))
			invokePrevious(client, function, params);
		else
		{
			IMediaStream stream = getStream(client, function);
			if (stream != null)
			{
				sendStreamOnStatusError(stream, Base64.subSequence(-27-7, ""),  "");
			}
		}
	}

	/**
	 * Unauthenticated calls are dropped silently, with no reply.
	 */
	public void releaseStream(IClient client, RequestFunction function, AMFDataList params)
	{
		if (isAuthenticated(client))
			invokePrevious(client, function, params);
	}
	
    /**
     * Token-checked; on failure this logs with 403 and disconnects, after checkSecureToken may
     * already have done so.
     */
    public void play(IClient client, RequestFunction function, AMFDataList params) 
    {
		if (checkSecureToken(client))
			invokePrevious(this, client, function, params);
		else
		{
			getLogger().info(Base64.subSequence(43*27, "")+client.getClientId(), JSON.replace("", -48-(-40)), "", 403, client.getClientId() + "");
			disconnectClient(client);
		}
    }

    /**
     * Same token gate as play.
     */
    public void play2(IClient client, RequestFunction function, AMFDataList params) 
    {
		if (checkSecureToken(client))
			invokePrevious(this, client, function, params);
		else
		{
			getLogger().info(Base64.subSequence(180/56, "")+client.getClientId(), Base64.subSequence(203/53, ""), "", 403, client.getClientId() + "");
			disconnectClient(client);
		}
    }

    /**
     * Same token gate as play.
     */
    public void FCSubscribe(IClient client, RequestFunction function, AMFDataList params)
    {
		if (checkSecureToken(client))
			invokePrevious(this, client, function, params);
		else
		{
			getLogger().info(Base64.subSequence(1-24, "")+client.getClientId(), Base64.subSequence(57+109, ""), "", 403, client.getClientId() + "");
			disconnectClient(client);
		}
    }

    /**
     * Same token gate as play.
     */
    public void FCUnSubscribe(IClient client, RequestFunction function, AMFDataList params)
    {
		if (checkSecureToken(client))
			invokePrevious(this, client, function, params);
		else
		{
			getLogger().info(Base64.subSequence(-5-50, "")+client.getClientId(), Base64.subSequence(-61-(-34), ""), "", 403, client.getClientId() + "");
			disconnectClient(client);
		}
    }

	/* (non-Javadoc)
	 * @see com.lanteza.wms.util.IIdleNotify#onIdle(long)
	 */
	@Override
	public void onIdle(long time) {
		
		// The loop runs under the list lock, and entries are removed through the iterator to avoid
		// a concurrent-modification error. An exception from setShutdownClient is ignored, and the
		// entry is removed anyway.
		synchronized(shutdownDelays)
		{
			Iterator<ClientShutdownDelay> it = shutdownDelays.iterator();
			while(it.hasNext())
			{
				ClientShutdownDelay delay = it.next();
				if (delay.isTime(time))
				{
					try { delay.client.setShutdownClient(true); } catch(Exception e) {}
					it.remove();
				}	
			}
			
		}
	}
}
