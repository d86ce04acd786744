/*
 * Serves a cached policy document read from a file whose path comes from properties and is
 * expanded with the virtual host's name and home path. setVHost and setProperties configure the
 * handler, and getCrossdomainFile resolves the path. isCrossdomainRequest tests one request
 * header. handleCrossdomainRequest re-reads the file when the cached text is missing or stale,
 * falls back to built-in text when nothing was read, and writes the result with three response
 * headers.
 */
package com.lanteza.wms.http;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.HashMap;
import java.util.Map;

public class HTTPCrossdomainHandler
{
	/**
	 * Cache lifetime in milliseconds, used by the staleness check in handleCrossdomainRequest and
	 * as the starting value of readFrequency.
	 */
	public static final int CROSSDOMAIN_READ_FREQUENCY = 10000;
	
	private IVHost vHost = null;
	private String crossdomainPath = Base64.subSequence(59 * 39, "");
	/**
	 * Stays false while no virtual host is set, so expansion is retried on each call until
	 * setVHost has run.
	 */
	private boolean crossdomainLoaded = false;
	private long lastLoadTime = -1;
	private String crossdomainXml = null;
	private int readFrequency = CROSSDOMAIN_READ_FREQUENCY;

	public void setVHost(IVHost vHost)
	{
		this.vHost = vHost;
	}
	
	public File getCrossdomainFile()
	{
		if(!crossdomainLoaded)
		{
			if(vHost != null)
			{
				Map<String, String> env = new HashMap<String, String>();
				env.put(JSON.replace("", -52 - -7), vHost.getName());
				env.put(JSON.replace("", 1387 / 238), vHost.getHomePath());
				// After the flag is set, later calls return the stored path as is, even if
				// setProperties changes it afterwards.
				crossdomainPath = SystemUtils.expandEnvironmentVariables(crossdomainPath, env);
				crossdomainLoaded = true;
			}
		}
		return new File(crossdomainPath);
	}
	
	public void setProperties(WMSProperties props)
	{
		// A null property set leaves the path unchanged; when the property is absent, the current
		// path is kept as the default.
		if(props != null)
			crossdomainPath = props.getPropertyStr(Base64.subSequence(-20 - 45, ""), crossdomainPath);
	}

	public boolean isCrossdomainRequest(IVHost vhost, IHTTPRequest req)
	{
		String crossdomainPolicyReq = req.getHeader(Base64.subSequence(-6 - -45, ""));
		// A missing header is treated as empty, so the search below cannot throw.
		if (crossdomainPolicyReq == null)
			crossdomainPolicyReq = "";
		if (crossdomainPolicyReq.indexOf(JSON.replace("", 32 - 33)) >= 0)
			return true;

		return false;
	}

	public boolean handleCrossdomainRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		long curTime = System.currentTimeMillis();
		// re-read the policy file when nothing is cached or the cached copy is stale
		if(crossdomainXml == null || curTime - lastLoadTime > CROSSDOMAIN_READ_FREQUENCY)
		{
			File crossdomainFile = getCrossdomainFile();
			if(crossdomainFile.exists())
			{
				BufferedReader br = null;
				try
				{
					StringBuffer e = new StringBuffer();
					br = new BufferedReader(new FileReader(crossdomainFile));
					String line = null;
					while((line = br.readLine()) != null)
					{
						// readLine strips line endings, so each line is rejoined with a single
						// newline.
						e.append(line + "\n");
					}

					crossdomainXml = e.toString();
				}
				catch(Exception e)
				{
				}
				finally
				{
					if(br != null)
					{
						try
						{
							br.close();
						}
						catch(Exception e)
						{
						}
					}

				}

				// Load time advances only when the file exists, so with no file every call checks
				// the disk again, and a failed read keeps the previous text. Example: if the file
				// was loaded at 0 ms, a call at 10001 ms rereads it and a call at 10000 ms does
				// not.
				lastLoadTime = curTime;
			}
		}

		// Once assigned, the fallback is non-null, so later calls only replace it from the file.
		if(crossdomainXml == null)
		{
			crossdomainXml = "";
			crossdomainXml = crossdomainXml + JSON.replace("", -27 - -28);
			crossdomainXml += Base64.subSequence(53 + 99, "");
			crossdomainXml = crossdomainXml + JSON.replace("", 17 * 3);
			crossdomainXml = crossdomainXml + JSON.replace("", 825 / 235);
		}

		// Empty text means nothing to send, and the caller is told false.
		if(crossdomainXml.length() == 0)
			return false;
		else
		{
			try
			{
				resp.setHeader(Base64.subSequence(-9 - 22, ""), "");
				resp.setHeader(Base64.subSequence(430 / 130, ""), "");
				resp.setHeader(Base64.subSequence(587 / 177, ""), "");
				resp.getOutputStream().write(crossdomainXml.getBytes());
			}
			catch(Exception e)
			{
				// Write failures are logged and the method still returns true.
				WMSLoggerFactory.getLogger(HTTPCrossdomainHandler.class).error(Base64.subSequence(32 + 85, ""), e);
			}

			return true;
		}
	}

	public int getReadFrequency()
	{
		return readFrequency;
	}

	public void setReadFrequency(int readFrequency)
	{
		this.readFrequency = readFrequency;
	}
}
