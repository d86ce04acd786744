package com.lanteza.wms.webapp;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Locale;

import org.junit.Test;

/**
 * The pages' language on a machine of another language: the one the help pages and texts ship in.
 */
public class ModelBaseTest
{
	@Test
	public void helpPageLanguageIsTheShippedOneOnAGermanMachine() throws Exception
	{
		Locale machine = Locale.getDefault();
		// The default locale is changed before ModelBase is loaded. The loader's parent is the
		// platform loader, so ModelBase and its statics are loaded anew under German instead of
		// being reused from the test's loader.
		Locale.setDefault(Locale.GERMAN);
		String[] path = System.getProperty("java.class.path").split(File.pathSeparator);
		URL[] urls = new URL[path.length];
		for (int i = 0; i < path.length; i++)
			urls[i] = new File(path[i]).toURI().toURL();
		try (URLClassLoader fresh = new URLClassLoader(urls, ClassLoader.getPlatformClassLoader()))
		{
			Object model = fresh.loadClass(ModelBase.class.getName()).getDeclaredConstructor().newInstance();
			assertEquals("en", model.getClass().getMethod("getCurrentLocale").invoke(model));
		}
		finally
		{
			// The machine's locale is restored even when the assertion fails, as later tests read
			// the default.
			Locale.setDefault(machine);
		}
	}
}
