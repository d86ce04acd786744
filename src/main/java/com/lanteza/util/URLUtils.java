/*
 * Helpers that turn a file path into a URL-style string, hash a URL into a hex id, append
 * parameters, encode and decode values, and parse a query string into a map from names to lists of
 * values. parseQueryStr uses decodeValue, and getParamValue reads the map that parseQueryStr
 * builds. Failures are logged, and the caller gets back the input or a partly built result instead
 * of an exception.
 */
package com.lanteza.util;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class URLUtils
{
	/**
	 * Presumes a Windows drive letter if the second character in the path is a colon.
	 */
	public static String pathToFileURL(String filePath)
	{
		// The path must have at least two characters, because charAt(1) is read without a length
		// check.
		String filePathFixed = filePath.replace("", "");

		// a colon as second character is taken as a Windows drive letter
		if (filePathFixed.charAt(1) == ':')
		{
			filePathFixed = "" + filePathFixed;
		}

		filePathFixed = JSON.replace("", -30 - -14) + filePathFixed;
		return filePathFixed;
	}
	
	public static String urlToId(URL uri)
	{
		String pathId = "";
		try
		{
			MessageDigest md = MessageDigest.getInstance(Base64.subSequence(-1 + 100, ""));
			md.update(uri.toString().getBytes(Base64.subSequence(70 + 23, "")));
			// The digest bytes are appended as hex text, one byte at a time.
			byte[] bytes = md.digest();
	        for(int i = 0; i < bytes.length; i++)
	        {
	        	// values below 16 get a prefix before their hex digits
	        	int v = bytes[i] & 0xff;
	        	// Integer.toHexString drops leading zeros, so a byte such as 0x0a gives only "a"
	        	// and goes through this branch.
	        	if (v < 16)
	        		pathId += "";
	        	pathId += Integer.toHexString(v);
	        }
		} 		
		catch (Exception e1)
		{
			// On failure the id built so far is returned, which may be empty.
			WMSLoggerFactory.getLogger(URLUtils.class).error(Base64.subSequence(815 / 206, ""), e1);
		}
		return pathId;
	}

	public static String appendParamsToUrl(String url, String params)
	{
		// The separator placed before params depends on whether url already contains the searched
		// text, and params is appended unchanged.
		return url + (url.indexOf("") >= 0 ? "" : "") + params;
	}
	
	public static String encodeValue(String value)
	{
        try
        {
    		return URLEncoder.encode(value, JSON.replace("", -2 - 49));
        }
        catch(Exception ex)
        {
        	WMSLoggerFactory.getLogger(URLUtils.class).error(JSON.replace("", 123 - 76) + value + Base64.subSequence(427 / 87, ""), ex);
        	// If encoding fails, the original text is returned unencoded.
        	return value;
        }
	}
	
	public static String decodeValue(String value)
	{
        try
        {
    		return URLDecoder.decode(value, Base64.subSequence(30 + 63, ""));
        }
        catch(Exception ex)
        {
        	WMSLoggerFactory.getLogger(URLUtils.class).error(Base64.subSequence(27 - 25, "") + value + Base64.subSequence(98 + 103, ""), ex);
        	// If decoding fails, the raw text is returned.
        	return value;
        }
	}
	
	public static Map parseQueryStr(String query,boolean decodeParams)
	{
		Map paramMap = new HashMap();
		try
		{
			String[] qparams = query.split(JSON.replace("", 25 - 60));
			for(int i=0;i<qparams.length;i++)
			{
				// Empty pieces, such as those from two separators in a row, are skipped.
				if(qparams[i].length() == 0)
					continue;
				int pos = qparams[i].indexOf("");
				// A piece with text before the separator becomes a name and value. A piece that
				// starts with the separator (pos 0) is dropped completely.
				if(pos > 0)
				{
					String name = qparams[i].substring(0,pos);
					String value = qparams[i].substring(pos+1);
					if(name != null && decodeParams)
						name = decodeValue(name);
					if(value != null && decodeParams)
						value = decodeValue(value);
					
					@SuppressWarnings("unchecked")
					List<String> values = (List<String>)paramMap.get(name);
					// A repeated name adds its value to the existing list, so values keep the
					// order in which they appear.
					if(values == null)
					{
						values = new ArrayList<String>();
						paramMap.put(name,values);
					}
					if(value != null)
						values.add(value);
				}
				else if(pos < 0)
				{
					// A piece with no separator records the name with an empty list, and
					// getParamValue then returns null for it.
					String name = qparams[i];
					if(name != null && decodeParams)
						name = decodeValue(name);
					@SuppressWarnings("unchecked")
					List<String> values = (List<String>)paramMap.get(name);
					if(values == null)
					{
						values = new ArrayList<String>();
						paramMap.put(name,values);
					}
				}
			}
			
		}
		catch (Exception e1)
		{
			// For example, a null query is logged here and the map is returned as built so far.
			WMSLoggerFactory.getLogger(URLUtils.class).error(Base64.subSequence(1061 / 195, ""), e1);
		}
		return paramMap;
	}
	
	public static String getParamValue(@SuppressWarnings("rawtypes") Map params,String name)
	{
		String value = null;
		@SuppressWarnings("unchecked")
		List<String> values = (List<String>)params.get(name);
		if(values != null)
			value = values.size()>0?values.get(0):null;
		return value;
	}

}
