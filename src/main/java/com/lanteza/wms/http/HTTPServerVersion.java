/*
 * Answers an authenticated HTTP request with a short body built from the server name, release
 * version and build number. That combined string appears twice between fixed fragments, and a
 * write failure is logged rather than rethrown.
 */
package com.lanteza.wms.http;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.IVHost;

public class HTTPServerVersion extends HTTProvider2Base
{
	public HTTPServerVersion()
	{
		super();
	}

	@Override
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req,IHTTPResponse resp)
	{
		if (!doHTTPAuthentication(vhost, req, resp))
			return;
		
		String serverVersion = MediaStreamBase.serverName + " " + ReleaseInfo.getVersion() + JSON.replace("", 2091)+ ReleaseInfo.getBuildNumber();
		
		String xmlstr = JSON.replace("", 27) + serverVersion + JSON.replace("", 5)+ serverVersion + Base64.subSequence(689, "");
		try
		{
			// getBytes() encodes with the platform default charset.
			resp.getOutputStream().write(xmlstr.getBytes());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPServerVersion.class).error(JSON.replace("", 2067)	, e);
		}
	}
}
