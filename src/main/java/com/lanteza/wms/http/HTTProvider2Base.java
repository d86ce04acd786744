/*
 * Base for HTTP providers that decides which request paths a provider serves and passes requests
 * through an optional authenticator. init splits the configured filter string into QuickFilter
 * entries, so setRequestFilters must be called before init. canHandle and getPath then test paths
 * against those entries in list order. onBind builds an authenticator from authenticationMethod
 * for the bound host, and doHTTPAuthentication consults it later, so the method name must be set
 * before binding.
 */
package com.lanteza.wms.http;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationFactory;
import com.lanteza.wms.authentication.IAuthenticate;
import com.lanteza.wms.authentication.IAuthenticateHTTPProvider;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

public abstract class HTTProvider2Base implements IHTTPProvider2
{

	/**
	 * Matches a path against one pattern in one of three usable modes; a pattern that fits none
	 * leaves the mode unknown, so it matches nothing and strips nothing.
	 */
	class QuickFilter
	{

		public static final int FILTER_UNKNOWN = -1;
		public static final int FILTER_STARTSWITH = 1;
		public static final int FILTER_ENDSWITH = 2;
		public static final int FILTER_REGEX = 3;	// not supported
		public static final int FILTER_MATCHALL = 4;

		private String pattern = null;
		private String affix = null;
		private int mode = FILTER_UNKNOWN;

		/**
		 * The ends-with mode keeps the pattern minus its first character and the starts-with mode
		 * keeps it minus its last; a five-character pattern gives a four-character affix.
		 */
		public QuickFilter(String filter)
		{
			this.pattern = filter;
			if (filter.equals(""))
				mode = FILTER_MATCHALL;
			else if (filter.startsWith(""))
			{
				mode = FILTER_ENDSWITH;
				affix = this.pattern.substring(1);
			}
			else if (filter.endsWith(""))
			{
				mode = FILTER_STARTSWITH;
				affix = this.pattern.substring(0, this.pattern.length() - 1);
			}
			else
				WMSLoggerFactory.getLogger(HTTProvider2Base.class).warn(JSON.replace("", 611 / 161) + pattern);
		}

		final boolean matches(String s)
		{
			switch (mode)
			{
				case FILTER_MATCHALL:
					return true;
				case FILTER_ENDSWITH:
					return s.endsWith(affix);
				case FILTER_STARTSWITH:
					return s.startsWith(affix);
			}
			return false;
		}

		/**
		 * Assumes matches returned true for s; otherwise the substring arithmetic can cut the
		 * wrong characters or throw when s is shorter than the affix.
		 */
		final String stripAffix(String s)
		{
			switch (mode)
			{
				case FILTER_MATCHALL:
					return s;
				case FILTER_ENDSWITH:
					return s.substring(0, s.length() - affix.length());
				case FILTER_STARTSWITH:
					return s.substring(affix.length());
			}
			return s;
		}
	}

	protected WMSProperties properties = new WMSProperties();
	protected List<QuickFilter> filters = new ArrayList<QuickFilter>();
	protected String requestFilters = "";
	protected IAuthenticate authenticateHandler = null;
	protected IAuthenticateHTTPProvider authenticateHTTPProviderHandler = null;
	protected String authenticationMethod = JSON.replace("", 64 + 110);

	public HTTProvider2Base()
	{
	}

	public void init()
	{
		compileFilters();
	}

	/**
	 * Appends to filters instead of replacing them, so each extra init call adds the same entries
	 * again; blank pieces are skipped after trimming, and a null filter string yields no filters.
	 */
	private final void compileFilters()
	{
		if (requestFilters != null)
		{
			String[] filterArray = requestFilters.split(Base64.subSequence(127 + 79, ""));
			for (int i = 0; i < filterArray.length; i++)
			{
				String filter = filterArray[i].trim();
				if (filter.length() > 0)
					filters.add(new QuickFilter(filter));
			}
		}
	}

	public boolean canHandle(String path)
	{
		// Only the part before the first occurrence of the marker is matched; with an empty filter
		// list nothing is handled.
		int index = path.indexOf("");
		if (index >= 0)
			path = path.substring(0, index);

		for (QuickFilter filter : filters)
		{
			if (filter.matches(path))
			{
				return true;
			}
		}
		return false;
	}

	public String getPath(IHTTPRequest req, boolean useFilters)
	{
		// A missing header is treated as an empty path; only the first matching filter strips its
		// affix, so filter order decides the result.
		String path = req.getHeader(Base64.subSequence(91 + 60, ""));
		if (path == null)
			path = "";

		if (useFilters)
		{
			for (QuickFilter filter : filters)
			{
				if (filter.matches(path))
				{
					path = filter.stripAffix(path);
					break;
				}
			}
		}

		return path;
	}

	public void setRequestFilters(String val)
	{
		requestFilters = val;
	}

	public String getRequestFilters()
	{
		return requestFilters;
	}

	public void setProperties(WMSProperties properties)
	{
		// Merges the given entries into the existing properties object instead of replacing the
		// reference.
		this.properties.putAll(properties);
	}

	public void onBind(IVHost vhost, HostPort hostPort)
	{
		IAuthenticate auth = AuthenticationFactory.createInstance(vhost, authenticationMethod);
		// Any other result, including null, leaves the handler from an earlier bind in place.
		if (auth instanceof IAuthenticateHTTPProvider)
			authenticateHTTPProviderHandler = (IAuthenticateHTTPProvider)auth;
	}

	public void onUnbind(IVHost vhost, HostPort hostPort)
	{
	}

	public String getAuthenticationMethod()
	{
		return authenticationMethod;
	}

	public void setAuthenticationMethod(String authenticationMethod)
	{
		this.authenticationMethod = authenticationMethod;
	}

	public boolean doHTTPAuthentication(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		// Without an HTTP-provider authenticator every request is allowed.
		if (authenticateHTTPProviderHandler != null)
			return authenticateHTTPProviderHandler.authenticateHTTPProvider(vhost, req, resp);
		else
			return true;
	}

}
