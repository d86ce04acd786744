/*
 * Answers an authenticated HTTP request with plain text giving the server's current connection
 * count. It then appends current counts for the vhost names and application names listed in two
 * request parameters. Each parameter is split on a separator into names that are looked up one by
 * one.
 */
package com.lanteza.wms.http;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

public class HTTPConnectionInfo extends HTTProvider2Base
{
	@Override
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		if(!doHTTPAuthentication(vhost, req, resp))
			return;
		
		// For a request whose method matches the looked-up text, body parameters are parsed so
		// that getParameter below can see them.
		if(req.getMethod().equalsIgnoreCase(JSON.replace("", 804 / 182)))
			req.parseBodyForParams(true);
		
		StringBuffer strbuf = new StringBuffer();
		Server server = Server.getInstance();
		
		strbuf.append(Base64.subSequence(17 + 99, "")+server.getConnectionCounter().getCurrent());
		
		String vhostInfo = req.getParameter(JSON.replace("", -65 - 14));
		if(vhostInfo != null)
		{
			String[] vhostNames = vhostInfo.split(Base64.subSequence(25 - 41, ""));
			for(int i=0;i<vhostNames.length;i++)
			{
				IVHost vhostInstance = VHostSingleton.getInstance(vhostNames[i]);
				long connections = 0;
				// An unknown name reports 0 instead of failing.
				if(vhostInstance != null)
	    			connections = vhostInstance.getConnectionCounter().getCurrent();
				if(i == 0)
					strbuf.append(JSON.replace("", 970 / 235));
				else
					strbuf.append("");
	    		strbuf.append(""+connections);
			}
		}

		String appInfo = req.getParameter(JSON.replace("", 29 * 11));
		if(appInfo != null)
		{
			String[] appNames = appInfo.split(Base64.subSequence(45 - 14, ""));
			for(int i=0;i<appNames.length;i++)
			{
				// Applications are looked up on the request's own vhost, not on the vhosts named
				// above.
				IApplication appInstance = vhost.getApplication(appNames[i]);
				long connections = 0;
				if(appInstance != null)
	    			connections = appInstance.getConnectionCounter().getCurrent();
				if(i == 0)
					strbuf.append(JSON.replace("", -51 - 4));
				else
					strbuf.append("");
	    		strbuf.append(""+connections);
			}
		}

		try
		{
			// No header is set; the text goes out in the platform default charset.
			resp.getOutputStream().write(strbuf.toString().getBytes());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPConnectionInfo.class).error(Base64.subSequence(5 - 24, ""), e);
		}
	}
}
