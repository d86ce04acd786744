// Stand-in for the Restlet framework (not served by Maven Central): only the members this project calls.
package org.restlet.data;

/** A named piece of metadata (media type, method...). */
public abstract class Metadata
{
	private final String name;
	private final String description;

	protected Metadata(String name, String description)
	{
		this.name = name;
		this.description = description;
	}

	public String getName()
	{
		return name;
	}

	public String getDescription()
	{
		return description;
	}

	@Override
	public boolean equals(Object obj)
	{
		return obj != null && obj.getClass() == getClass() && ((Metadata)obj).name.equalsIgnoreCase(name);
	}

	@Override
	public int hashCode()
	{
		return name.toLowerCase().hashCode();
	}

	@Override
	public String toString()
	{
		return name;
	}
}
