package com.lanteza.wms.drm.module.ezdrm;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Asks the key service for a new PlayReady key: GET serviceUrl?username=..&password=.. answers lines of
 * name=value (keyId, contentKey, keyChecksum, licenseURL).
 */
public class EZDRMUtils
{
	/**
	 * Returns null on any non-200 answer and on any exception, which is logged. The timeout in
	 * milliseconds applies to connecting and to reading.
	 */
	public static EZDRMKeyResponse keyRequest(String serviceUrl, String username, String password, int timeout)
	{
		HttpURLConnection connection = null;
		try
		{
			String query = "username=" + URLEncoder.encode(username, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8");
			// Appends with "&" when serviceUrl already has a query. Example: ".../key?x=1" becomes
			// ".../key?x=1&username=...&password=...".
			URL url = new URL(serviceUrl + (serviceUrl.indexOf('?') >= 0 ? "&" : "?") + query);
			connection = (HttpURLConnection)url.openConnection();
			connection.setConnectTimeout(timeout);
			connection.setReadTimeout(timeout);
			if (connection.getResponseCode() != 200)
				return null;

			EZDRMKeyResponse response = new EZDRMKeyResponse();
			BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
			try
			{
				String line = null;
				while ((line = reader.readLine()) != null)
				{
					int pos = line.indexOf('=');
					// Lines with no '=' or an empty name are skipped. Names match regardless of
					// case, and a later line overrides an earlier one.
					if (pos <= 0)
						continue;
					String name = line.substring(0, pos).trim();
					String value = line.substring(pos + 1).trim();
					if (name.equalsIgnoreCase("keyId"))
						response.keyId = value;
					else if (name.equalsIgnoreCase("contentKey"))
						response.contentKey = value;
					else if (name.equalsIgnoreCase("keyChecksum"))
						response.keyChecksum = value;
					else if (name.equalsIgnoreCase("licenseURL"))
						response.licenseURL = value;
				}
			}
			finally
			{
				reader.close();
			}
			return response;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(EZDRMUtils.class).error("EZDRMUtils.keyRequest: " + serviceUrl, e);
		}
		finally
		{
			// Runs on every path, including the early non-200 return.
			if (connection != null)
				connection.disconnect();
		}
		return null;
	}
}
