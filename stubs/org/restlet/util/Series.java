// Stand-in for the Restlet framework (not served by Maven Central): only the members this project calls.
package org.restlet.util;

import java.lang.reflect.Constructor;
import java.util.concurrent.CopyOnWriteArrayList;

/** An ordered list of named values (headers, parameters); names compare ignoring case. */
public class Series<T extends NamedValue> extends CopyOnWriteArrayList<T>
{
	private static final long serialVersionUID = 1L;

	private final Class<T> entryClass;

	public Series(Class<T> entryClass)
	{
		this.entryClass = entryClass;
	}

	public T createEntry(String name, String value)
	{
		try
		{
			Constructor<T> ctor = entryClass.getConstructor(String.class, String.class);
			return ctor.newInstance(name, value);
		}
		catch (Exception e)
		{
			throw new IllegalStateException("Cannot create " + entryClass, e);
		}
	}

	public boolean add(String name, String value)
	{
		return add(createEntry(name, value));
	}

	/**
	 * Ignores case here, unlike Restlet, where one-argument getFirst, getValuesArray and removeAll
	 * are case-sensitive.
	 */
	public T getFirst(String name)
	{
		for (T entry : this)
			if (entry.getName() != null && entry.getName().equalsIgnoreCase(name))
				return entry;
		return null;
	}

	public String getFirstValue(String name)
	{
		T entry = getFirst(name);
		return entry == null ? null : entry.getValue();
	}

	public String getFirstValue(String name, String defaultValue)
	{
		String value = getFirstValue(name);
		return value == null ? defaultValue : value;
	}

	public String[] getValuesArray(String name)
	{
		java.util.List<String> values = new java.util.ArrayList<String>();
		for (T entry : this)
			if (entry.getName() != null && entry.getName().equalsIgnoreCase(name))
				values.add(entry.getValue());
		return values.toArray(new String[0]);
	}

	public void set(String name, String value)
	{
		removeAll(name);
		add(name, value);
	}

	public boolean removeAll(String name)
	{
		boolean changed = false;
		for (T entry : this)
			if (entry.getName() != null && entry.getName().equalsIgnoreCase(name))
				changed |= remove(entry);
		return changed;
	}
}
