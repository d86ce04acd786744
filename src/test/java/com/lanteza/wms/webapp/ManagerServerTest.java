package com.lanteza.wms.webapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * The web manager served by its embedded Tomcat on loopback, from the shipped web application.
 * Controllers whose classes are not in the build yet are left out of the dispatcher's config.
 */
public class ManagerServerTest
{
	/**
	 * Copies web.xml and the dispatcher config into a temporary web application. Each one-line
	 * controller bean whose class cannot be loaded is dropped, and every other line is kept as it
	 * stands.
	 */
	private static File webappCopy() throws Exception
	{
		Path src = new File("src/main/webapp").toPath();
		Path dst = Files.createTempDirectory("manager-webapp");
		Files.createDirectories(dst.resolve("WEB-INF"));
		Files.copy(src.resolve("WEB-INF/web.xml"), dst.resolve("WEB-INF/web.xml"));
		List<String> config = new ArrayList<String>();
		// Only self-closing beans written on a single line match. A bean spread over several lines
		// is kept unchecked.
		Pattern bean = Pattern.compile("<bean class=\"([\\w.]+Controller)\"/>");
		for (String line : Files.readAllLines(src.resolve("WEB-INF/manager-servlet.xml"), StandardCharsets.UTF_8))
		{
			Matcher m = bean.matcher(line);
			if (m.find())
			{
				try
				{
					Class.forName(m.group(1));
				}
				catch (ClassNotFoundException ex)
				{
					continue;
				}
			}
			config.add(line);
		}
		Files.write(dst.resolve("WEB-INF/manager-servlet.xml"), config, StandardCharsets.UTF_8);
		return dst.toFile();
	}

	@Test
	public void servesTheVHostStatusPage() throws Exception
	{
		int port;
		// Port 0 lets the system choose a free port. The socket is closed again before the manager
		// binds to that port.
		try (ServerSocket socket = new ServerSocket(0))
		{
			port = socket.getLocalPort();
		}
		ManagerServer server = new ManagerServer(webappCopy(), port);
		server.start();
		try
		{
			HttpURLConnection conn = (HttpURLConnection)new URL("http://127.0.0.1:" + port + "/vhosts/status.htm").openConnection();
			conn.setReadTimeout(20000);
			assertEquals(200, conn.getResponseCode());
			String html;
			try (InputStream in = conn.getInputStream())
			{
				html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
			assertTrue(html, html.contains("<script>document.title=\"Virtual Host Monitoring\";</script>"));
			// The page must load and render its text even with no monitoring statistics behind it.
			assertTrue(html, html.contains("Monitoring is not available."));
		}
		finally
		{
			server.stop();
		}
	}
}
