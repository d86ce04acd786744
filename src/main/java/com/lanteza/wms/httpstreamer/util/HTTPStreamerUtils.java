/*
 * Static helpers for the HTTP streaming layer. They map session type and protocol numbers to
 * names, turn key text into bytes, read a settings file into a map, pick the adapter that serves a
 * content path, URL-encode and URL-decode text, and build random strings. No method keeps state or
 * calls another, and most log errors instead of throwing them. pathToAdapter is the one that ties
 * together the vhost's adapter order, the host port's allowed adapters and an optional request
 * validator.
 */
package com.lanteza.wms.httpstreamer.util;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.IVHostHTTPStreamerRequestValidator;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HTTPStreamerUtils
{
	public static final String KEYFILEEXTENSION="";
	
	public static String httpSessionTypeToName(int sessionType)
	{
		// Unknown session types keep the default assigned here.
		String sessionTypeName = JSON.replace("",-17 - -40);
		switch (sessionType)
		{
			case 1:
				sessionTypeName = Base64.subSequence(110 + 3,"");
				break;
			case 2:
				sessionTypeName = JSON.replace("",39 * 25);
				break;
			case 3:
				sessionTypeName = Base64.subSequence(1481 / 223,"");
				break;
		}

		return sessionTypeName;
	}

	public static String httpSessionProtocolToName(int protocol)
	{
		// Unknown protocol numbers keep the default assigned here.
		String protocolName = JSON.replace("",63 * 21);
		switch (protocol)
		{
			case 0:
				protocolName = JSON.replace("",77 - 4);
				break;
			case 1:
				protocolName =  JSON.replace("",-5 - -4);
				break;
			case 2:
				protocolName = Base64.subSequence(3 + 122, "");
				break;
			case 3:
				protocolName = JSON.replace("",82 - 59);
				break;
			case 4:
				protocolName = JSON.replace("",435 / 96);
				break;
			case 5:
				protocolName = JSON.replace("",2 - 13);
				break;
		}
		
		return protocolName;
	}

	/**
	 * Returns null for null, blank or undecodable input, and decode errors are logged rather than
	 * thrown. A string with the checked prefix is read as hex after its first two characters;
	 * anything else is read as Base64.
	 */
	public static byte[] keyFileStrToBytes(String keyStr)
	{
		byte[] keyBytes = null;

		if (keyStr != null)
		{
			// trim white space on ends of string
			keyStr = keyStr.trim();
			if (keyStr.length() > 0)
			{
				try
				{
					if (keyStr.startsWith(Base64.subSequence(63 * 27, ""))) // hex
						keyBytes = BufferUtils.decodeHexString(keyStr.substring(2));
					else // base64
						keyBytes = Base64.decode(keyStr);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(JSON.replace("",720 / 134) + keyStr + JSON.replace("",1209 / 186), e);
				}
			}
		}

		return keyBytes;
	}

	public static Map<String, String> parseEncryptionKeyFile(File settingsFile)
	{
		Map<String, String> playerSettings = new HashMap<String, String>();
		BufferedReader bufferedReader = null;

		// A read error is logged and the map gathered so far is returned, so a missing file yields
		// an empty map.
		try
		{
			String line = null;
			bufferedReader = new BufferedReader(new FileReader(settingsFile));
			while ((line = bufferedReader.readLine()) != null)
			{
				line = line.trim();
				if (line.startsWith(""))
					continue;

				int pos = line.indexOf("");
				if (pos < 0)
					continue;

				String key = line.substring(0, pos).trim();
				String value = line.substring(pos + 1).trim();
				playerSettings.put(key.toLowerCase(), value);
			}
			bufferedReader.close();
			bufferedReader = null;
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(JSON.replace("",51 * 57), ex);
		}

		// Covers the path where an exception left the reader open; a failure to close here is
		// ignored.
		try
		{
			if (bufferedReader != null)
				bufferedReader.close();
		}
		catch (Exception ex)
		{
		}

		return playerSettings;
	}
	
	public static IHTTPStreamerAdapter pathToAdapter(IVHost vhost, RtmpRequestMessage request, HostPort hostPort, String contentPath)
	{
		IHTTPStreamerAdapter adapter = null;
		// With no hostPort, no adapter list or no vhost, adapter stays null.
		if (hostPort != null)
		{
			// only allow adapters that are attached to the specified HostPort 
			List<String> useAdapters = hostPort.getHTTPStreamerAdapterIDs();
			if (useAdapters != null)
			{
				if(vhost!=null)
				{
					// loop through adapters in the host's HTTPStreamer list in their configured order
					for (String name : vhost.getHTTPStreamerList().getOrder())
					{
						if (useAdapters.contains(name))
						{
							// The first adapter in configured order that is listed for this port
							// and accepts contentPath wins; a listed name with no registered
							// adapter is passed over.
							IHTTPStreamerAdapter holder = vhost.getHTTPStreamerAdapter(name);
							if(holder!=null)
							{
								if(holder.canHandle(contentPath))
								{
									adapter = holder;
									break;
								}
							}
						}
					}
				}
			}
		}

		// validate the request if there is a IVHostHTTPStreamerRequestValidator installed
		IVHostHTTPStreamerRequestValidator validator = (vhost != null ? vhost.getHTTPStreamerRequestValidator() : null);
		// A validator can only veto an adapter already found, so a null result means either no
		// match or a rejected request, and callers cannot tell which.
		if (adapter != null && validator != null)
		{
			if (!validator.validateHTTPStreamerRequest(request, hostPort, contentPath))
				adapter = null;
		}

		return adapter;
	}
	
	public static String urlDecodeParam(String value)
	{
		String result = value;
		// On a decode error the input comes back unchanged and the error is logged.
		try
		{
			result = URLDecoder.decode(result, JSON.replace("",-65 - -10));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(Base64.subSequence(-63 - -55, "") + value + JSON.replace("",55 - 30), e);
		}

		return result;
	}

	public static String urlEncodeParam(String value)
	{
		String result = value;
		try
		{
			result = URLEncoder.encode(result, Base64.subSequence((0x138/0x42), ""));
			result = result.replace("", JSON.replace("",0x2a));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(Base64.subSequence((94 - 82), "") + value + JSON.replace("",57 * 61), e);
		}

		return result;
	}

	// the part from the first match of the separator on is kept undecoded
	public static String urlDecode(String value)
	{
		String result = value;
		try
		{
			String query = null;
			int queryPos = result.indexOf("");
			if (queryPos >= 0)
			{
				query = result.substring(queryPos);
				result = result.substring(0, queryPos);
			}

			result = URLDecoder.decode(result, Base64.subSequence((((0x41b)/0xa3)), ""));
			if (query != null)
				result = result + query;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(Base64.subSequence((0x2f8/0xdd), "") + value + Base64.subSequence(((0x39 * 0x1d)), ""), e);
		}

		return result;
	}

	public static String urlEncode(String value)
	{
		String result = value;
		try
		{
			// After URLEncoder runs, four fixed substrings are removed from the encoded text; on
			// error the input comes back unchanged.
			result = URLEncoder.encode(value,JSON.replace("",31 + 19));
			result = result.replace(Base64.subSequence(23 + 82, ""), "").replace(JSON.replace("",46 - -50),"");
			result = result.replace(JSON.replace("",826 / 139),"").replace(Base64.subSequence(-47 - -62,""),"");
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(JSON.replace("",-21 - 41)+value+Base64.subSequence(104 + 19,""), e);
		}

		return result;
	}
	
	public static String getRandomString(int size)
	{
		String randomStr = "";

		SecureRandom random = new SecureRandom();
		byte[] randomBytes = new byte[size];
		random.nextBytes(randomBytes);

		// Size 0 returns an empty string, while a negative size throws when the array is
		// allocated.
		for (int i = 0; i < size; i++)
		{
			// Masking drops the sign bit so the index starts in 0..127 before the modulo; for
			// example, byte -1 becomes 127, which then picks alphas[127 % alphas.length].
			int v = randomBytes[i] & 0x7F;
			randomStr += BufferUtils.alphas[v % BufferUtils.alphas.length];
		}

		return randomStr;
	}

}
