package com.lanteza.wms.webapp;

import java.io.File;

import org.apache.catalina.Context;
import org.apache.catalina.Engine;
import org.apache.catalina.Host;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.startup.Embedded;

/**
 * Starts the web manager in an embedded Tomcat on 127.0.0.1. The web application is args[0]
 * (default src/main/webapp); the port is the system property "com.lanteza.wms.manager.port"
 * (default 8088); the server's REST API is AdminUIHelper's.
 */
public class ManagerServer
{
	private final Embedded tomcat = new Embedded();
	private final int port;

	public ManagerServer(File webapp, int port) throws Exception
	{
		this.port = port;
		// Each port gets its own base directory under the temp directory, so managers on different
		// ports do not share work files. An existing directory is reused, and the result of mkdirs
		// is not checked.
		File base = new File(System.getProperty("java.io.tmpdir"), "manager-" + port);
		base.mkdirs();
		tomcat.setCatalinaBase(base.getAbsolutePath());
		tomcat.setCatalinaHome(base.getAbsolutePath());
		tomcat.setUseNaming(false);

		Engine engine = tomcat.createEngine();
		engine.setName("manager");
		engine.setDefaultHost("localhost");
		// With this parent, the web application can load classes from the launcher's class path.
		engine.setParentClassLoader(ManagerServer.class.getClassLoader());
		Host host = tomcat.createHost("localhost", base.getAbsolutePath());
		engine.addChild(host);
		// The empty path mounts the web application at the root, "/".
		Context context = tomcat.createContext("", webapp.getAbsolutePath());
		context.setParentClassLoader(ManagerServer.class.getClassLoader());
		host.addChild(context);
		tomcat.addEngine(engine);

		Connector connector = tomcat.createConnector("127.0.0.1", port, false);
		tomcat.addConnector(connector);
	}

	public int getPort()
	{
		return port;
	}

	public void start() throws Exception
	{
		tomcat.start();
	}

	public void stop() throws Exception
	{
		tomcat.stop();
	}

	public static void main(String[] args) throws Exception
	{
		File webapp = new File(args.length > 0 ? args[0] : "src/main/webapp");
		// A port that is not a number throws NumberFormatException before anything starts.
		int port = Integer.parseInt(System.getProperty(AdminUIHelper.PROPERTY_PREFIX + "port", "8088"));
		final ManagerServer server = new ManagerServer(webapp, port);
		server.start();
		System.out.println("Web manager: http://127.0.0.1:" + port + "/ (REST API " + AdminUIHelper.getClientSecurity().getServerURL() + ")");
		// The main thread joins itself and so blocks forever; the server runs until the process is
		// stopped.
		Thread.currentThread().join();
	}
}
