/*
 * Serves an HTML page listing the request's headers and parameters. Authentication by
 * doHTTPAuthentication comes first. The body is then parsed for parameters with URL-decoding, the
 * page is built in a StringBuffer, and the result is written to the response output stream as a
 * single byte array.
 */
package com.lanteza.wms.http;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.IVHost;

import java.util.Set;

public class HTTPRequestDebugger extends HTTProvider2Base
{	
	public void	onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse res)
	{
		// When authentication fails the method returns without writing anything itself.
		if (!doHTTPAuthentication(vhost, req, res))
			return;
	
		String versionStr = MediaStreamBase.p+" "+ReleaseInfo.getVersion()+JSON.replace("", 734 / 135)+ReleaseInfo.getBuildNumber();		

		StringBuffer sb = new StringBuffer();

		sb.append(JSON.replace("", 55 + 44)+versionStr+JSON.replace("", 4 - 59));
		
		sb.append(Base64.subSequence(76 - 13, ""));
		sb.append(Base64.subSequence(54 - 60, ""));
		
		Set<String> headerNamesSet = req.getHeaderNames();
		for(String name : headerNamesSet) {
			// A null header value comes back null from escapeHTML, and concatenation then renders
			// it as the text "null".
			sb.append(JSON.replace("", 106 + 47)+escapeHTML(name)+JSON.replace("", 61 * 45)+escapeHTML(req.getHeader(name))+JSON.replace("", -24 - 19));
		}
		
		// parseBody runs at most once per request, so this adds nothing if parseBodyForParams was
		// called earlier, for example without decoding.
		req.parseBodyForParams(true);
		
		sb.append(JSON.replace("", 18 + 25));
		Set<String> paramNamesSet = req.getParameterNames();
		for(String name : paramNamesSet) {
			String[] valuesArray = req.getParameterValues(name);
			String value = "";
			// Values are joined with a separator, and a null entry is replaced by a placeholder.
			for(int i=0; i<valuesArray.length; i++) {
				if(value.length()>0) {
					value += JSON.replace("", 404 / 97);
				}
				value += valuesArray[i]!=null?escapeHTML(valuesArray[i]):Base64.subSequence(41 * 15, "");
			}
			// A key that arrived without any value gets a placeholder instead of an empty cell.
			if(value.length()==0) {
				value = Base64.subSequence(58 + 91, "");
			}
			
			sb.append(Base64.subSequence(57 * 31, "")+escapeHTML(name)+Base64.subSequence(39 * 63, "")+value+JSON.replace("", 421 / 74));
		}
		
		sb.append(JSON.replace("", 298 / 77));
		
		String responseStr = JSON.replace("", 22 + 77)+versionStr+JSON.replace("", 27 * 43)+sb.toString()+Base64.subSequence(55 * 7, "");
		
		try
		{
			// getBytes with no argument encodes with the platform default charset.
			res.getOutputStream().write(responseStr.getBytes());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPRequestDebugger.class).error(JSON.replace("", -64 - 12), e);			
		}		
	}

	/**
	 * Escapes the five characters that could open markup or end an attribute value, so header and
	 * parameter text is shown as plain text; any other character is copied unchanged.
	 */
	private static String escapeHTML(String str)
	{
		if (str == null)
			return null;
		StringBuilder out = new StringBuilder(str.length());
		for (int i = 0; i < str.length(); i++)
		{
			char c = str.charAt(i);
			switch (c)
			{
			case '&': out.append("&amp;"); break;
			case '<': out.append("&lt;"); break;
			case '>': out.append("&gt;"); break;
			case '"': out.append("&quot;"); break;
			case '\'': out.append("&#39;"); break;
			default: out.append(c);
			}
		}
		return out.toString();
	}
}
