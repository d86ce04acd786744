package com.lanteza.util;

<<<<<<< HEAD
import java.net.URLEncoder;

// static functions of the JSP tag library (EL prefix wmsutil)
public class TaglibUtils
{
	public static String escapeHtml(String str)
	{
		if (str == null)
			return null;
		StringBuilder sb = new StringBuilder(str.length());
		for (int i = 0; i < str.length(); i++)
		{
			char c = str.charAt(i);
			switch (c)
			{
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '&': sb.append("&amp;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	public static String urlEncode(String str)
	{
		if (str == null)
			return null;
		try
		{
			return URLEncoder.encode(str, "UTF-8");
		}
		catch (Exception e)
		{
			return str;
=======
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
			return URLEncoder.encode(value, "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			return value;
>>>>>>> main
		}
	}
}
