// Stand-in for the Restlet framework (not served by Maven Central): only the members this project calls.
package org.restlet.data;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;

/** A URI reference: scheme://host:port/path?query. */
public class Reference
{
	private String scheme;
	private String hostDomain;
	private int hostPort = -1;
	private String path;
	private String query;
	/** the part of the path already consumed by routing (base of the remaining part) */
	private String baseRef = "";

	public Reference(String uri)
	{
		String s = uri == null ? "" : uri;
		int pos = s.indexOf("://");
		if (pos > 0)
		{
			scheme = s.substring(0, pos);
			s = s.substring(pos + 3);
			int slash = s.indexOf('/');
			int q = s.indexOf('?');
			int end = slash >= 0 ? slash : (q >= 0 ? q : s.length());
			String authority = s.substring(0, end);
			s = s.substring(end);
			int colon = authority.lastIndexOf(':');
			if (colon > 0 && authority.indexOf(']') < colon)
			{
				hostDomain = authority.substring(0, colon);
				try
				{
					hostPort = Integer.parseInt(authority.substring(colon + 1));
				}
				catch (NumberFormatException e)
				{
					hostPort = -1;
				}
			}
			else
				hostDomain = authority;
		}
		// A '#' fragment is not split off and stays in the path or query, while Restlet keeps it
		// apart as the fragment.
		int q = s.indexOf('?');
		if (q >= 0)
		{
			query = s.substring(q + 1);
			s = s.substring(0, q);
		}
		path = s;
	}

	public Reference(String scheme, String hostDomain, int hostPort, String path, String query)
	{
		this.scheme = scheme;
		this.hostDomain = hostDomain;
		this.hostPort = hostPort;
		this.path = path;
		this.query = query;
	}

	public Reference copy()
	{
		Reference ref = new Reference(scheme, hostDomain, hostPort, path, query);
		ref.baseRef = baseRef;
		return ref;
	}

	public String getScheme()
	{
		return scheme;
	}

	public String getHostDomain()
	{
		return hostDomain;
	}

	public int getHostPort()
	{
		return hostPort;
	}

	public String getHostIdentifier()
	{
		if (scheme == null || hostDomain == null)
			return null;
		return scheme + "://" + hostDomain + (hostPort > 0 ? ":" + hostPort : "");
	}

	/**
	 * The decode flag is ignored and the raw identifier is returned, whereas Restlet decodes it
	 * when asked.
	 */
	public String getHostIdentifier(boolean decode)
	{
		return getHostIdentifier();
	}

	public String getPath()
	{
		return path;
	}

	public String getPath(boolean decode)
	{
		return decode ? decode(path) : path;
	}

	public String getQuery()
	{
		return query;
	}

	public String getQuery(boolean decode)
	{
		return decode ? decode(query) : query;
	}

	public Form getQueryAsForm()
	{
		return new Form(query);
	}

	/** the path not yet consumed by the routers */
	public String getRemainingPart()
	{
		String p = path == null ? "" : path;
		return p.startsWith(baseRef) ? p.substring(baseRef.length()) : p;
	}

	public String getBaseRef()
	{
		return baseRef;
	}

	public void setBaseRef(String baseRef)
	{
		this.baseRef = baseRef == null ? "" : baseRef;
	}

	public URI toURI()
	{
		return URI.create(toString());
	}

	private static String decode(String s)
	{
		if (s == null)
			return null;
		try
		{
			return URLDecoder.decode(s.replace("+", "%2B"), "UTF-8");
		}
		catch (UnsupportedEncodingException | IllegalArgumentException e)
		{
			return s;
		}
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		String host = getHostIdentifier();
		if (host != null)
			sb.append(host);
		if (path != null)
			sb.append(path);
		if (query != null)
			sb.append('?').append(query);
		return sb.toString();
	}

	@Override
	public boolean equals(Object obj)
	{
		return obj instanceof Reference && obj.toString().equals(toString());
	}

	@Override
	public int hashCode()
	{
		return toString().hashCode();
	}
}
