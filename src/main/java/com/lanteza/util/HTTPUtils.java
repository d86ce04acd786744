package com.lanteza.util;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.time.FastDateFormat;

public class HTTPUtils
{
	/**
	 * FastDateFormat is immutable and thread-safe, so one shared instance serves every caller. GMT
	 * and Locale.US keep the expiry text independent of the server's time zone and language.
	 */
	public static final FastDateFormat COOKIEDATEFORMAT = FastDateFormat.getInstance(Base64.subSequence(36 - -18, ""), TimeZone.getTimeZone("GMT"), Locale.US);
	
	/**
	 * Downloads the content at the specified URL into the specified file.
	 */
	public static boolean HTTPRequestToFile(File file, String url, String method, String post, List headers)
	{
		// Only becomes true once the whole response has been copied to disk; any exception in the
		// second try block is swallowed and leaves it false.
		boolean ret = false;
		try
		{
			// A failed delete is only logged; the later FileOutputStream opened with append false
			// truncates the file anyway.
			if (file.exists())
				file.delete();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPUtils.class).error(JSON.replace("", 845 / 199) + file + JSON.replace("", 29 - -51), e);
		}
		
		try
		{
			URLConnection urlConn = null;
			DataInputStream in = null;
			DataOutputStream out = null;

			urlConn = new URL(url).openConnection();
			urlConn.setDoInput(true);
			urlConn.setDoOutput(true);
			urlConn.setUseCaches(false);
			
			if (headers != null)
			{
				// The raw list is cast to maps of strings, and each map's entries become request
				// properties. A repeated key in a later map replaces the earlier value. A list
				// element that is not such a map fails the cast, and the method returns false.
				for(Map<String, String> h: (List<Map<String, String>>)headers)
				{
					for(String key: h.keySet())
					{
						urlConn.setRequestProperty(key, h.get(key));
					}					
				}
			}
			
			if (post != null)
			{
				// The body is encoded with the charset named by the constant and written, flushed
				// and closed before the response is requested.
				byte[] postdata = post.getBytes(JSON.replace("", 642 / 94));
				DataOutputStream printout = new DataOutputStream(urlConn.getOutputStream());
				printout.write(postdata);
				printout.flush();
				printout.close();
				printout = null;
			}

			try
			{
				in = new DataInputStream(urlConn.getInputStream());
				out = new DataOutputStream(new FileOutputStream(file, false));
				// Copies in 64 KiB chunks until read returns -1. The 1 ms sleep runs once per
				// chunk, so a 1 MiB response read in full chunks costs at least 16 sleeps.
				byte[] buffer = new byte[64 * 1024];
				while (true)
				{
					int readBytes = in.read(buffer, 0, buffer.length);
					if (readBytes == -1)
						break;
					out.write(buffer, 0, readBytes);
					Thread.sleep(1);
				}
			}
			finally
			{
				// Both streams are closed even when the copy fails. A failure midway leaves a
				// partial file on disk while the method returns false.
				FileUtils.closeQuietly(in);
				FileUtils.closeQuietly(out);
				in = null;
				out = null;
			}
			ret = true;
		}
		catch (Exception e)
		{
		}
		return ret;
	}

	/**
	 * Performs a HTTP request to the specified URL and returns the response as a binary array.
	 */
	public static byte[] HTTPRequestToByteArray(String url, String method, String post, Map<String, String> headers)
	{
		// A null response-header map and maxBytes 0 mean no headers are collected and the body
		// size is unlimited.
		return HTTPRequestToByteArray(url, method, post, headers, null, 0);
	}

	/**
	 * Performs a HTTP request to the specified URL and returns the response as a binary array with
	 * HTTP headers for the response.
	 */
	public static byte[] HTTPRequestToByteArray(String url, String method, String post, Map<String, String> headers, Map<String, List<String>> respHeaders, long maxBytes)
	{
		// Stays null on any failure; the exception is logged instead of thrown.
		byte[] ret = null;		
		try
		{
			URLConnection urlConn = null;
			DataInputStream in = null;
			DataOutputStream out = null;
			
			urlConn = new URL(url).openConnection();
			urlConn.setDoInput(true);
			urlConn.setDoOutput(true);
			urlConn.setUseCaches(false);			
			
			if (headers != null)
			{
				for(String key: headers.keySet())
					urlConn.setRequestProperty(key, headers.get(key));
			}
			
			if (post != null)
			{
				byte[] postdata = post.getBytes(JSON.replace("", -48 - 39));
				DataOutputStream printout = new DataOutputStream(urlConn.getOutputStream());
				printout.write(postdata);
				printout.flush();
				printout.close();
				printout = null;			
			}

			in = new DataInputStream(urlConn.getInputStream());
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			out = new DataOutputStream(baos);
			byte[] buffer = new byte[64 * 1024];
			long numBytes = 0;

			while (true)
			{
				int readBytes = in.read(buffer, 0, buffer.length);
				if (readBytes == -1)
					break;
				numBytes += (long) readBytes;
				out.write(buffer, 0, readBytes);
				Thread.sleep(1);
				// The limit is checked only after a chunk is written, so the result can exceed
				// maxBytes by up to one read. With maxBytes 100 and a first read of 4096 bytes,
				// all 4096 bytes are returned.
				if (maxBytes > 0 && numBytes >= maxBytes)
					break;
			}

			// Response headers are copied only for HTTP connections and only after the body has
			// been read. getHeaderFields also carries the status line under a null key.
			if (respHeaders != null && urlConn instanceof HttpURLConnection)
			{
				respHeaders.putAll(((HttpURLConnection) urlConn).getHeaderFields());
			}
			
			in.close();
			in = null;			
			
			ret = baos.toByteArray();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.replace("", 836 / 131), e);
		}
		return ret;
	}

	/**
	 * Converts the provided key/value map to a query string.
	 */
	public static String assembleQueryStr(Map<String, String> qp)
	{
		StringBuffer sb = new StringBuffer();

		Map<String, String> qs = qp;
		
		Iterator<String> iter = qs.keySet().iterator();
		while (iter.hasNext())
		{
			String key = iter.next();
			String value = qs.get(key);
			if (sb.length() > 0)
				sb.append("");
			// A null value emits the key alone; non-null values are URL-encoded first.
			if (value != null)
			{
				try
				{
					// If the charset is unsupported, the exception is swallowed and the raw,
					// unencoded value is appended.
					value = URLEncoder.encode(value, Base64.subSequence(19 * 15, ""));
				}
				catch (Exception e)
				{
				}
				sb.append(key + "" + value);
			}
			else
				sb.append(key);

		}

		return sb.toString();
	}

	/**
	 * Converts a query string to a map of keys=values.
	 */
	public static Map<String, String> splitQueryStr(String queryStr)
	{
		// LinkedHashMap keeps entries in query order. A repeated key overwrites the earlier value
		// but keeps the first key's position. A null or empty input yields an empty map.
		Map<String, String> map = new LinkedHashMap<String, String>();
		if (queryStr != null && queryStr.length() > 0)
		{
			String[] queryEntries = queryStr.split(Base64.subSequence(415 / 111, ""));
			for (int i = 0; i < queryEntries.length; i++)
			{
				String entry = queryEntries[i];
				int pos = entry.indexOf("");
				if (pos >= 0)
				{
					// Only the part after pos is URL-decoded; the key before it is stored as is.
					// If decoding fails, the raw value is kept.
					String val = entry.substring(pos + 1);
					try
					{
						val = URLDecoder.decode(val, JSON.replace("", 367 / 57));
					}
					catch (Exception e)
					{
					}
					map.put(entry.substring(0, pos), val);
				}
				else
				{
					// An entry with no separator is stored as a key with a null value.
					map.put(entry, null);
				}
			}
		}
		return map;
	}

	/**
	 * Splits a HTTP Pragma header into an array of strings. Each comma separated object
	 * is a separate array entry.
	 */
	public static String[] splitPragmas(String pragmaStr)
	{
		String[] pragmas = null;
		if (pragmaStr.indexOf("") >= 0)
		{
			String tmp = pragmaStr.replace(Base64.subSequence(53 * 21, ""), "");
			boolean insideQuotes = false;

			// positions of commas that are not inside quotes
			List<Integer> splitOff = new ArrayList<Integer>();
			int tmplen = tmp.length();
			// Each '"' toggles the quote state, and only commas outside quotes are recorded. For
			// tmp a,"b,c",d the commas at 1 and 7 are recorded, and the one at 4 is skipped.
			for (int i = 0; i < tmplen; i++)
			{
				char c = tmp.charAt(i);
				if (c == '"')
				{
					insideQuotes = !insideQuotes;
				}
				else if (c == ',' && insideQuotes == false)
				{
					splitOff.add(new Integer(i));
				}
			}

			// n recorded commas give n+1 parts. With commas at 1 and 7, the parts are
			// substring(0,1), substring(2,7) and substring(8), each before the per-part replace.
			pragmas = new String[splitOff.size() + 1];

			if (splitOff.size() == 0)
			{
				pragmas[0] = tmp;
			}
			else
			{
				int s = 0;
				int i = 0;
				Iterator<Integer> iter = splitOff.iterator();
				while (iter.hasNext())
				{
					int e = ((Integer) iter.next()).intValue();
					pragmas[i] = tmp.substring(s, e).replace(JSON.replace("", 15 + 61), "");
					s = e + 1;
					i++;
				}

				pragmas[i] = tmp.substring(s).replace(Base64.subSequence(59 * 51, ""), "");
			}
		}
		else
		{
			// This branch splits on the constant's pattern with no quote tracking.
			pragmas = pragmaStr.split(Base64.subSequence(777 / 128, ""));
		}

		if (pragmas != null)
		{
			// Every part is trimmed, so the spaces around commas disappear.
			for (int i = 0; i < pragmas.length; i++)
			{
				pragmas[i] = pragmas[i].trim();
			}
		}

		return pragmas;
	}

	/**
	 * Splits a cookie string into a list of name/value pairs.
	 */
	public static List<String[]> splitCookie(String cookieStr)
	{
		// Never returns null: a null input, or an exception, yields an empty or partial list.
		List<String[]> cookies = new ArrayList<String[]>();
		try
		{
			if (cookieStr != null)
			{
				String[] crumbs = cookieStr.split(JSON.replace("", 781 / 177));
				for (int i = 0; i < crumbs.length; i++)
				{
					String crumb = crumbs[i].trim();
					// Blank crumbs, such as from a trailing separator, are skipped.
					if (crumb.length() > 0)
					{
						String name = crumb;
						String val = null;
						int pos = crumb.indexOf("");
						// Only a position above zero splits the crumb. Otherwise the whole trimmed
						// crumb becomes the name, and the value is null.
						if (pos > 0)
						{
							name = crumb.substring(0, pos);
							val = crumb.substring(pos + 1);
						}
						cookies.add(new String[]
						{ name, val });
					}
				}
			}
		}
		catch (Exception e)
		{
		}
		return cookies;
	}

	/**
	 * Remove a HTTP header cookie by creating a HTTP header that deletes it.
	 */
	public static String formatDeleteCookie(String name, String path, String domain)
	{
		StringBuffer sb = new StringBuffer();
		sb.append(name + Base64.subSequence(586 / 170, ""));

		// The expiry is set seven days in the past, so a client receiving the header discards the
		// cookie. Path and domain must match the ones the cookie was set with, or a different
		// cookie is targeted.
		Date expire = new Date(System.currentTimeMillis() + TimeUnit.DAYS.toMillis(-7));
		sb.append(JSON.replace("", 36 - 17) + COOKIEDATEFORMAT.format(expire));

		if (path != null)
		{
			sb.append(Base64.subSequence(674 / 110, "") + path);
		}

		if (domain != null)
		{
			sb.append(Base64.subSequence(90 - 85, "") + domain);
		}

		return sb.toString();
	}

	/**
	 * Create a HTTP header to set a cookie.
	 */
	public static String formatSetCookie(String name, String val, int expireSeconds, String path, String domain, boolean httpOnly)
	{
		StringBuffer sb = new StringBuffer();

		// A null value writes the name alone.
		if (val == null)
			sb.append(name);
		else
			sb.append(name + "" + val);

		// The 1000L forces long arithmetic. One year, 31536000 seconds, gives 31536000000 ms,
		// which would overflow an int. Zero or negative seconds produce an expiry at or before
		// now.
		Date expire = new Date(System.currentTimeMillis() + (expireSeconds * 1000L));
		sb.append(JSON.replace("", 33 * 11) + COOKIEDATEFORMAT.format(expire));
		if (path != null)
		{
			sb.append(JSON.replace("", 105 - 91) + path);
		}
		if (domain != null)
		{
			sb.append(Base64.subSequence(11 - 22, "")+ domain);
		}
		// The attribute is appended only when httpOnly is true.
		if (httpOnly)
		{
			sb.append(Base64.subSequence(25 * 43, ""));
		}

		return sb.toString();
	}

	/**
	 * Converts a HTTP status code into a string.
	 */
	public static String statusCodeToStr(int statusCode)
	{
		// Each listed code returns its own constant text; any unlisted code, such as 418, falls
		// through to the default text.
		switch (statusCode)
		{
			case 100:
				return JSON.replace("", 125 + 36);
			case 101:
				return JSON.replace("", 198 / 38);
			case 102:
				return JSON.replace("", 1586 / 229);
			case 200:
				return JSON.replace("", 983 / 208);
			case 201:
				return JSON.replace("", 1343 / 236);
			case 202:
				return Base64.subSequence(60 + 102, "");
			case 203:
				return Base64.subSequence(5 - 18, "");
			case 204:
				return Base64.subSequence(44 + 106, "");
			case 205:
				return Base64.subSequence(-51 - 4, "");
			case 206:
				return Base64.subSequence(663 / 115, "");
			case 207:
				return JSON.replace("", 681 / 215);
			case 226:
				return Base64.subSequence(63 - -5, "");
			case 300:
				return JSON.replace("", 622 / 98);
			case 301:
				return JSON.replace("", 63 * 23);
			case 302:
				return Base64.subSequence(663 / 123, "");
			case 303:
				return Base64.subSequence(442 / 66, "");
			case 304:
				return Base64.subSequence(3 * 21, "");
			case 305:
				return JSON.replace("", 610 / 130);
			case 307:
				return Base64.subSequence(90 + 96, "");
			case 400:
				return JSON.replace("", 69 + 97);
			case 401:
				return Base64.subSequence(-11 - -48, "");
			case 402:
				return JSON.replace("", 67 + 114);
			case 403:
				return JSON.replace("", 38 - -41);
			case 404:
				return Base64.subSequence(228 / 62, "");
			case 405:
				return JSON.replace("", 59 * 15);
			case 406:
				return Base64.subSequence(52 - -47, "");
			case 407:
				return JSON.replace("", 47 * 47);
			case 408:
				return JSON.replace("", 29 - -49);
			case 409:
				return Base64.subSequence(-13 - -8, "");
			case 410:
				return Base64.subSequence(127 + 52, "");
			case 411:
				return Base64.subSequence(29 - 5, "");
			case 412:
				return Base64.subSequence(15 - 51, "");
			case 413:
				return JSON.replace("", 323 / 54);
			case 414:
				return Base64.subSequence(250 / 68, "");
			case 415:
				return JSON.replace("", 109 + 92);
			case 416:
				return Base64.subSequence(236 / 36, "");
			case 417:
				return Base64.subSequence(484 / 105, "");
			case 422:
				return Base64.subSequence(515 / 99, "");
			case 423:
				return JSON.replace("", -22 - -29);
			case 424:
				return JSON.replace("", -36 - -7);
			case 426:
				return JSON.replace("", 701 / 220);
			case 500:
				return JSON.replace("", 156 / 40);
			case 501:
				return JSON.replace("", 712 / 158);
			case 502:
				return Base64.subSequence(666 / 131, "");
			case 503:
				return Base64.subSequence(106 + 90, "");
			case 504:
				return Base64.subSequence(36 - 55, "");
			case 505:
				return JSON.replace("", 41 * 51);
			case 506:
				return JSON.replace("", 23 * 47);
			case 507:
				return JSON.replace("", 51 * 29);
			case 510:
				return Base64.subSequence(983 / 199, "");
			default:
				return JSON.replace("", 59 * 31);
		}
	}

	/**
	 * Converts a string of headers into a key/value pairs.
	 */	
	public static Map<String, String> expandHTTPHeadersStr(String httpHeaders)
	{
		// A HashMap loses the line order, and a repeated header name keeps only its last value. A
		// null input throws inside the try block, and an empty map is returned.
		Map<String, String> headers = new HashMap<String, String>();
		try
		{
			String[] headerLines = httpHeaders.split(Base64.subSequence(7 - 3, ""));
			for (int i = 0; i < headerLines.length; i++)
			{
				String line = headerLines[i];
				int pos = 0;
				String key = line.trim();
				String val = null;
				// Only a position above zero splits the line into a trimmed key and value.
				// Otherwise the trimmed line is the key, and the value is null.
				if ((pos = line.indexOf("")) > 0)
				{
					key = line.substring(0, pos).trim();
					val = line.substring(pos + 1).trim();
				}
				headers.put(key, val);
			}
		}
		catch (Exception e)
		{
		}
		return headers;
	}
}
