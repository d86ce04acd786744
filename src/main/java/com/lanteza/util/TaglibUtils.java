package com.lanteza.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Static functions the manager's pages call through the "wmsutil" EL prefix.
 */
public class TaglibUtils
{
	/** Replaces the HTML special characters of value with entities; null gives "". */
	public static String escapeHtml(String value)
	{
		if (value == null)
			return "";
		StringBuilder retVal = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++)
		{
			char c = value.charAt(i);
			switch (c)
			{
			case '<': retVal.append("&lt;"); break;
			case '>': retVal.append("&gt;"); break;
			case '&': retVal.append("&amp;"); break;
			case '"': retVal.append("&quot;"); break;
			// The single quote is replaced too, so values can go inside single-quoted attributes.
			case '\'': retVal.append("&#39;"); break;
			default: retVal.append(c);
			}
		}
		return retVal.toString();
	}

	/** value encoded for a URL query (UTF-8); null gives "". */
	public static String urlEncode(String value)
	{
		if (value == null)
			return "";
		try
		{
			// Form encoding turns a space into +.
			return URLEncoder.encode(value, "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			// Every Java platform supports UTF-8, so this branch only satisfies the checked
			// exception.
			return value;
		}
	}
}
