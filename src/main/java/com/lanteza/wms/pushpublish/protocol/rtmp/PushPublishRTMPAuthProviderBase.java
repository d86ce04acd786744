package com.lanteza.wms.pushpublish.protocol.rtmp;

import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;

import java.util.HashMap;
import java.util.Map;

/**
 * Abstract base class used to implement an authentication method.
 * Used by {@link PushPublishRTMP} to connect to a custom secure RTMP server.
 * Create new classes derived from this class to add the logic required
 * to authenticate with a custom RTMP server.
 * <BR>
 * <BR>See: {@link PushPublishRTMPAuthProviderAdobe}
 * <BR>See: {@link PushPublishRTMPAuthProviderLimelight}
 * */

public abstract class PushPublishRTMPAuthProviderBase implements IPushPublishRTMPAuthProvider
{
	public static final int PARAM1 = 3;
	
	protected PushPublishRTMP publisher = null;
	protected String userName = null;
	protected String password = null;
	protected Object lock = new Object();
	
	/**
	 * Initialization of the object that implements the authentication method.
	 * 
	 * @param publisher the publisher that uses this object
	 */
	@Override
	public void init(PushPublishRTMP publisher)
	{
		this.publisher = publisher;
		lock = publisher.getLock();
	}
	
	/**
	 * Gets the AMF object from the given parameter list.
	 * 
	 * @param params the parameter list from RTMP connect response function
	 * @param index the index of the AMF object to get
	 * @return AMF object or null if the index is out of range
	 */
	protected AMFDataObj getParamObj(AMFDataList params, int index)
	{
		AMFDataObj amfData = null;
		if (params.size() > index)
			amfData = (AMFDataObj)params.get(index);
		return amfData;
	}

	/**
	 * Gets the user name used to authenticate with the remote server.
	 * 
	 * @return authentication user name
	 */
	@Override
	public String getUserName()
	{
		return userName;
	}

	/**
	 * Sets the user name used to authenticate with the remote server.
	 *  
	 * @param userName authentication user name
	 */
	@Override
	public void setUserName(String userName)
	{
		this.userName = userName;
	}

	/**
	 * Gets the password used to authenticate with the remote server
	 * 
	 * @return authentication password
	 */
	@Override
	public String getPassword()
	{
		return password;
	}

	/**
	 *  Sets the password used to authenticate with the remote server
	 *  
	 * @param password authentication password
	 */
	@Override
	public void setPassword(String password)
	{
		this.password = password;
	}

	/**
	 * Gets the publisher that is using this object
	 * 
	 * @return the publisher
	 */
	@Override
	public PushPublishRTMP getPublisher()
	{
		return publisher;
	}
	
	/**
	 * Splits a query string into name-value pairs
	 * 
	 * @param queryStr the query string to split
	 * @return query string split in a map of named values
	 */
	public Map<String, String> splitQueryStr(String queryStr)
	{
    	Map<String, String> resultMap = new HashMap<String, String>();
    	
    	if (queryStr != null && queryStr.length() > 0)
    	{
        	// split string into parameters
    		String[] pairs = queryStr.split(Base64.subSequence(102+46, ""));
    		
    		// process each query string parameter
    		for (int i=0; i < pairs.length; i++)
    		{
    			String pair = pairs[i];
    			
    			// get the name/value pair
    			int posEQ = pair.indexOf("=");
    			if (posEQ >= 0)
    			{
	    			String value = pair.substring(posEQ+1);
	    			resultMap.put(pair.substring(0, posEQ), value);
    			}
    			else
    				resultMap.put(pair, null);
    		}
    	}
    	
    	return resultMap;
	}
}
