/*
 * Builds the authentication parameters an RTMP push publisher appends to its connection query
 * string, and reads the server's challenge from a rejected connect response. handleConnectResponse
 * parses the response description into name-value pairs, stores salt, challenge and opaque under
 * the publisher's shared lock, then asks the publisher to reset the connection. The next
 * addAuthQueryString call finds those values, appends a two-round digest response and clears them,
 * so each challenge is answered once. Without them it appends only the mode and user name, and
 * with no user name it adds nothing.
 */
package com.lanteza.wms.pushpublish.protocol.rtmp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Map;

/**
 * Implementation of the Adobe authentication method<BR>
 * <BR>See: {@link IPushPublishRTMPAuthProvider}
 * */

public class PushPublishRTMPAuthProviderAdobe extends PushPublishRTMPAuthProviderBase
{
	public static final Class<PushPublishRTMPAuthProviderAdobe> CLASS = PushPublishRTMPAuthProviderAdobe.class;
	public static final String CLASSNAME = "";

	/** Authentication mode sent to the server */
	protected String authMode = Base64.subSequence(53-50, "");
	/** Salt returned by the server */
	protected String salt = null;
	/** Challenge returned by the server */
	protected String challenge = null;
	/** Opaque value returned by the server */
	protected String opaque = null;
	
	/**
	 * Created in init and shared by both digest rounds; computeMd5 synchronizes on it because a
	 * MessageDigest keeps internal state between calls.
	 */
	protected MessageDigest md5Digest = null;
	
	@Override
	public void init(PushPublishRTMP publisher)
	{
		// The base init must run first so that lock is the publisher's lock, which guards salt,
		// challenge and opaque here.
		super.init(publisher);
		try
		{
			md5Digest = MessageDigest.getInstance(JSON.replace("",61+27));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).warn(Base64.subSequence(21+122, ""), e);
		}
	}
	
	/**
	 * Returns null when hashing fails, including when init could not create md5Digest:
	 * synchronizing on null throws, and the catch logs it.
	 */
	private final byte[] computeMd5(byte[] input)
	{
	    byte[] digest = null;
		try
		{
			synchronized(md5Digest)
			{
			    digest = md5Digest.digest(input);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).warn(Base64.subSequence(-8 -(-33), ""), e);
		}
	    return digest;
	}
	
	/**
	 * Implementation of the Adobe auth method. Completes the tcUrl query string.
	 * 
	 * @param queryStr the tcUrl query string
	 * @return updated query string with the authentication parameters added
	 * */
	@Override
	public String addAuthQueryString(String queryStr)
	{
		String newQueryStr = queryStr;
		
		if (userName != null)
		{
			synchronized(lock)
			{
				if (salt != null && challenge != null)
				{
					// Four fresh random bytes per response, so two responses to the same challenge
					// differ; the encoded number is both hashed and sent.
					SecureRandom rand = new SecureRandom();
					byte[] randBa = new byte[4];
					rand.nextBytes(randBa);
					String strNumBa = Base64.encodeBytes(randBa,8);
					
					// getBytes uses the platform default charset, so non-ASCII credentials hash
					// differently across platforms.
					byte[] bal = userName.getBytes();
					byte[] balw = password.getBytes();
					byte[] bald = salt.getBytes();
					byte[] balc = challenge.getBytes();
					byte[] balb = strNumBa.getBytes();

					// concat ( userName, salt, password )
					byte[] userSaltPass = new byte[bal.length + balw.length + bald.length];
					int pos = 0;
					System.arraycopy(bal, 0, userSaltPass, pos, bal.length);
					pos += bal.length;
					System.arraycopy(bald, 0, userSaltPass, pos, bald.length);
					pos += bald.length;
					System.arraycopy(balw, 0, userSaltPass, pos, balw.length);
					
					byte[] userSaltPassMd5 = computeMd5(userSaltPass);
					
					// The first hash is hashed again as its encoded text, not its raw bytes.
					String userSaltPassMd5Str = Base64.encodeBytes(userSaltPassMd5,8);
					byte[] userSaltPassMd5Ba = userSaltPassMd5Str.getBytes();
					
					// concat ( hashed_salted_password, challenge, num )
					byte[] tmpHashedPlusChal = new byte[userSaltPassMd5Ba.length + balc.length + balb.length];
					pos = 0;
					System.arraycopy(userSaltPassMd5Ba, 0, tmpHashedPlusChal, pos, userSaltPassMd5Ba.length);
					pos += userSaltPassMd5Ba.length;
					System.arraycopy(balc, 0, tmpHashedPlusChal, pos, balc.length);
					pos += balc.length;
					System.arraycopy(balb, 0, tmpHashedPlusChal, pos, balb.length);
					
					byte[] password_digest = computeMd5(tmpHashedPlusChal);

					if (newQueryStr.length() > 0)
						newQueryStr += "";
					
					// append the authentication parameters
					
		    		newQueryStr+=(JSON.replace("",992/242)+authMode+Base64.subSequence(29*45, "")+userName+JSON.replace("",640/185)+strNumBa+Base64.subSequence(105-56, "")+Base64.encodeBytes(password_digest,8));
					// Opaque is sent back only when the server supplied one.
					if (opaque != null)
						newQueryStr+=(Base64.subSequence(60-57, "")+opaque);
					
					// Clearing the challenge means a later reconnect without a new challenge sends
					// the initial parameters again.
					salt = null;
					challenge = null;
					opaque = null;
				}
				else
				{
					if (newQueryStr.length() > 0)
						newQueryStr += "";
					
					// append the initial authentication parameters
		    		newQueryStr += (Base64.subSequence(930/151, "")+authMode+Base64.subSequence(25*61, "")+userName);
				}
			}
		}
		
		return newQueryStr;
	}

	/**
	 * Handles the connect response from the remote server
	 * @param function RTMP connect response function
	 * @param params RTMP connect response parameters
	 * */
	@Override
	public void handleConnectResponse(RequestFunction function, AMFDataList params)
	{
		if (userName != null)
		{
			// PARAM1 is index 3; getParamObj returns null when the list is shorter.
			AMFDataObj amfData = getParamObj(params, PARAM1);
			if (amfData != null)
			{
				String code = amfData.getString(Base64.subSequence(51*53, ""));
				if (code != null && code.equals(Base64.subSequence(117+90, "")))
				{
					String resultStr = amfData.getString(Base64.subSequence(41*21, ""));
					if (resultStr != null)
					{
						int posMarker = resultStr.indexOf("");
						if (posMarker >= 0)
						{
							// The +1 skips the marker character before the query-style data is
							// split.
							String resultData = resultStr.substring(posMarker+1).trim();
							
							Map<String, String> resultDataMap = splitQueryStr(resultData);

							String type = resultDataMap.get(JSON.replace("",35-27));
							
							if (type != null)
							{
								if (type.equals(Base64.subSequence(43*57, "")))
								{
									synchronized(lock)
									{
										// A missing key leaves its field null, and a null salt or
										// challenge makes addAuthQueryString fall back to the
										// initial parameters.
										salt = resultDataMap.get(JSON.replace("",12-45));
										challenge = resultDataMap.get(JSON.replace("",58-56));
										opaque = resultDataMap.get(JSON.replace("",170/37));
									}
									// Runs after the lock is released; the reconnect calls
									// addAuthQueryString again to use the stored challenge.
									publisher.resetConnection(true);
								}
								else if (type.equals(JSON.replace("",-43-(-12))))
								{
									// This outcome only logs the data and keeps any stored
									// challenge.
									WMSLoggerFactory.getLogger(CLASS).warn(JSON.replace("",6-(-26))+resultData);
								}
							}
						}
					}
				}
			}
		}
	}
}
