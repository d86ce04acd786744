// Stand-in for the Restlet framework (not served by Maven Central): only the members this project calls.
package org.restlet.ext.jackson;

/** Registers JSON (Jackson) as a converter of the engine; objects are turned into JacksonRepresentation. */
public class JacksonConverter
{
	public JacksonConverter()
	{
	}
}
