// Stand-in for the Restlet framework (not served by Maven Central): only the members this project calls.
package org.restlet.data;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Map;
import java.util.LinkedHashMap;

import org.restlet.util.Series;

/** The parameters of a query string or a web form. */
public class Form extends Series<Parameter>
{
	public Form()
	{
		super(Parameter.class);
	}

	public Form(String query)
	{
		this();
		if (query == null)
			return;
		for (String pair : query.split("&"))
		{
			if (pair.isEmpty())
				continue;
			int pos = pair.indexOf('=');
			String name = pos < 0 ? pair : pair.substring(0, pos);
			String value = pos < 0 ? null : pair.substring(pos + 1);
			add(decode(name), value == null ? null : decode(value));
		}
	}

	private static String decode(String s)
	{
		try
		{
			return URLDecoder.decode(s, "UTF-8");
		}
		catch (UnsupportedEncodingException | IllegalArgumentException e)
		{
			return s;
		}
	}

	public Map<String, String> getValuesMap()
	{
		Map<String, String> map = new LinkedHashMap<String, String>();
		for (Parameter p : this)
			if (!map.containsKey(p.getName()))
				map.put(p.getName(), p.getValue());
		return map;
	}
}
