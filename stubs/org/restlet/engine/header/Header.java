// Stand-in for the Restlet framework (not served by Maven Central): only the members this project calls.
package org.restlet.engine.header;

import org.restlet.util.NamedValue;

/** An HTTP header. */
public class Header implements NamedValue
{
	private String name;
	private String value;

	public Header()
	{
	}

	public Header(String name, String value)
	{
		this.name = name;
		this.value = value;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getValue()
	{
		return value;
	}

	public void setValue(String value)
	{
		this.value = value;
	}

	@Override
	public String toString()
	{
		return name + ": " + value;
	}
}
