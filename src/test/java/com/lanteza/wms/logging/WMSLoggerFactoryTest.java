package com.lanteza.wms.logging;

import static org.junit.Assert.assertEquals;

import com.lanteza.wms.server.Server;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import org.apache.log4j.LogManager;
import org.apache.log4j.PropertyConfigurator;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// Logging as Bootstrap starts it: WMSLoggerFactory.initializeLogging reads conf/log4j.properties. The markers of the
// "dynamic" (per vhost, application, instance) properties are hidden strings found in every key, so all properties are
// moved to the server's dynamic ones and log4j gets none; initContextLogging of an application instance hands them on
// (it copies every key), which is done here directly.
public class WMSLoggerFactoryTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@After
	public void resetLog4j()
	{
		// log4j configuration is static, so it is reset to keep the file appender from reaching
		// other tests.
		LogManager.resetConfiguration();
	}

	@Test
	public void thePropertiesFileIsMovedAsideAndLogsOnceHandedToLog4j() throws Exception
	{
		File log = new File(folder.getRoot(), "server.log");
		File conf = folder.newFile("log4j.properties");
		// Forward slashes, because a properties file reads a backslash as an escape.
		String path = log.getAbsolutePath().replace("\\", "/");
		// ISO-8859-1 is the encoding Properties.load reads.
		Files.write(conf.toPath(), ("log4j.rootCategory=INFO, f\n"
				+ "log4j.appender.f=org.apache.log4j.FileAppender\n"
				+ "log4j.appender.f.File=" + path + "\n"
				+ "log4j.appender.f.layout=org.apache.log4j.PatternLayout\n"
				+ "log4j.appender.f.layout.ConversionPattern=%p %m%n\n").getBytes(StandardCharsets.ISO_8859_1));

		WMSLogger logger = WMSLoggerFactory.initializeLogging(conf.toURI().toURL().toString());
		Properties moved = Server.getInstance().getDynamicLogProperties();
		assertEquals(path, moved.getProperty("log4j.appender.f.File"));
		assertEquals("INFO, f", moved.getProperty("log4j.rootCategory"));
		// With no appender, this line is lost, so the file holds only the later warning.
		logger.info("not written: log4j has no appender yet");

		PropertyConfigurator.configure(moved);
		WMSLoggerFactory.getLogger(WMSLoggerFactoryTest.class).debug("below the level");
		WMSLoggerFactory.getLogger(WMSLoggerFactoryTest.class).warn("written");
		// The INFO root level drops the debug call.
		assertEquals("WARN written\n", new String(Files.readAllBytes(log.toPath()), StandardCharsets.ISO_8859_1));
	}
}
