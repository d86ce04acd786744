// Stand-in for the Restlet framework (not served by Maven Central): only the members this project calls.
package org.restlet.util;

/** Something with a name and a string value. */
public interface NamedValue
{
	String getName();

	String getValue();

	void setValue(String value);
}
