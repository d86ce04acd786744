// Stand-in for the Restlet framework (not served by Maven Central): only the members this project calls.
package org.restlet.data;

/** An HTTP method; the standard ones are single instances. */
public final class Method extends Metadata
{
	public static final Method GET = new Method("GET");
	public static final Method PUT = new Method("PUT");
	public static final Method POST = new Method("POST");
	public static final Method DELETE = new Method("DELETE");
	public static final Method OPTIONS = new Method("OPTIONS");
	public static final Method HEAD = new Method("HEAD");

	public Method(String name)
	{
		super(name, name);
	}

	public static Method valueOf(String name)
	{
		if (name == null)
			return null;
		String n = name.trim().toUpperCase();
		for (Method m : new Method[] { GET, PUT, POST, DELETE, OPTIONS, HEAD })
			if (m.getName().equals(n))
				return m;
		return new Method(n);
	}
}
