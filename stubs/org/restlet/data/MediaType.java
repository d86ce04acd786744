// Stand-in for the Restlet framework (not served by Maven Central): only the members this project calls.
package org.restlet.data;

import java.util.LinkedHashMap;
import java.util.Map;

/** A MIME type; the well-known ones are single instances. */
public final class MediaType extends Metadata
{
	private static final Map<String, MediaType> known = new LinkedHashMap<String, MediaType>();

	public static final MediaType ALL = register("*/*", "All media");
	public static final MediaType APPLICATION_JSON = register("application/json", "JavaScript Object Notation");
	public static final MediaType APPLICATION_XML = register("application/xml", "XML document");
	public static final MediaType APPLICATION_OCTET_STREAM = register("application/octet-stream", "Raw octet stream");
	public static final MediaType APPLICATION_WWW_FORM = register("application/x-www-form-urlencoded", "Web form");
	public static final MediaType TEXT_HTML = register("text/html", "HTML document");
	public static final MediaType TEXT_PLAIN = register("text/plain", "Plain text");
	public static final MediaType TEXT_XML = register("text/xml", "XML text");

	private static synchronized MediaType register(String name, String description)
	{
		MediaType type = new MediaType(name, description);
		known.put(name, type);
		return type;
	}

	public MediaType(String name)
	{
		this(name, name);
	}

	public MediaType(String name, String description)
	{
		super(name, description);
	}

	/** the known instance for a header value such as "application/json; charset=UTF-8" */
	public static synchronized MediaType valueOf(String value)
	{
		if (value == null)
			return null;
		String name = value.trim();
		int pos = name.indexOf(';');
		if (pos >= 0)
			name = name.substring(0, pos).trim();
		name = name.toLowerCase();
		if (name.isEmpty())
			return null;
		MediaType type = known.get(name);
		return type != null ? type : new MediaType(name);
	}

	public String getMainType()
	{
		int pos = getName().indexOf('/');
		return pos < 0 ? getName() : getName().substring(0, pos);
	}

	public String getSubType()
	{
		int pos = getName().indexOf('/');
		return pos < 0 ? "*" : getName().substring(pos + 1);
	}

	/** true when this (possibly a wildcard range) includes the given type */
	public boolean includes(MediaType other)
	{
		if (other == null)
			return false;
		boolean main = getMainType().equals("*") || getMainType().equalsIgnoreCase(other.getMainType());
		boolean sub = getSubType().equals("*") || getSubType().equalsIgnoreCase(other.getSubType());
		return main && sub;
	}
}
