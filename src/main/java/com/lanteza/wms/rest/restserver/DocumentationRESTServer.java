/*
 * Restlet Component that serves the REST documentation on its own HTTP port. The constructor makes
 * the engine's registered servers the Simple HTTP and HTTPS helpers and puts a Jackson converter
 * first. When no config is passed, it sets the shared base path and loads RESTConfig from file.
 * init must run before start, because it adds the HTTP connector and attaches the
 * DocumentationRestletApplication built around the parent API router. start retries the bind every
 * five seconds until it succeeds, then logs the base path and the basic-auth state.
 */
package com.lanteza.wms.rest.restserver;

import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;

import java.net.BindException;
import java.util.List;

import org.apache.log4j.Logger;
import org.restlet.Component;
import org.restlet.Server;
import org.restlet.data.Protocol;
import org.restlet.engine.Engine;
import org.restlet.ext.jackson.JacksonConverter;
import org.restlet.ext.simple.HttpServerHelper;
import org.restlet.ext.simple.HttpsServerHelper;
import org.restlet.routing.Router;

public class DocumentationRESTServer extends Component {
	// the server's part instances
	protected RESTConfig restConfig;
	protected DocumentationRestletApplication restApp;
	/**
	 * Static, so every construction overwrites it and all instances log through the same logger.
	 */
	static Logger logger = null;


	// configuration is loaded from file
	public DocumentationRESTServer(String wowzaBasePath) {
		this(wowzaBasePath, null);
	}

	// can be called with null for default (from file) configuration
	public DocumentationRESTServer(String wowzaBasePath,
			RESTConfig cfg) {

		this.restConfig = cfg;
		logger = WMSRestLogger.getLogger();
		// remove existing servers from list and register simple server

		List s = Engine.getInstance()
				.getRegisteredServers();
		// The registered-server list belongs to the engine singleton, so clearing it affects every
		// component in the JVM. Because both helpers are inserted at index 0, HTTPS ends up ahead
		// of HTTP.
		s.clear();
		s.add(0, new HttpServerHelper(null));
		s.add(0, new HttpsServerHelper(null));


		// Index 0 makes this converter the first one consulted; each construction inserts one more
		// instance.
		Engine.getInstance().getRegisteredConverters()
				.add(0, new JacksonConverter()
				);

		// ConfigBase.wowzaBasePath is set only on this path, where the config is loaded from file;
		// a config passed in is used as it is.
		if (this.restConfig == null) {
			ConfigBase.wowzaBasePath = wowzaBasePath;
			ConfigBase.wowzaBasePath = ConfigBase.wowzaBasePath.replace("", "");
			if (!ConfigBase.wowzaBasePath
					.endsWith(""))
				ConfigBase.wowzaBasePath += "";

			this.restConfig = new RESTConfig();
			this.restConfig.loadObject();
		}

	}

	
	// the router granting access to rest documentation resources, can be attached to a parent router

	public void init(Router parentApiinboundrouter)
	{
		// restApp is created only when both flags are set, and reloadAuthentication depends on it.
		if (restConfig.isEnable() && restConfig.isDocumentationServerEnable())
		{
			Server srv = getServers().add(Protocol.HTTP,
					restConfig.getDocumentationPort());
			if (restConfig.getIpAddress() != null && !restConfig.getIpAddress().equals("") &&
					!restConfig.getIpAddress().equals(""))
		{
			srv.setAddress(restConfig.getIpAddress());
	}
		
		// add the restlet application
		restApp = new DocumentationRestletApplication(restConfig, parentApiinboundrouter);
		getDefaultHost().attach("", restApp);
	}
	}

	
	/**
	 * Installs fresh verifiers on the existing authenticators, so changed credentials take effect
	 * without rebuilding the router chain.
	 */
	public Boolean reloadAuthentication()
	{
		return restApp.loadAuthentication();
	}

	// start serving restlet and http, do some logging
	@Override
	public synchronized void start() throws Exception 
	{
		boolean success = false;
		if (restConfig.documentationServerEnable)
		{
			// retry until the port can be bound
			while (!success)
			{
				String theIPAddr = restConfig.ipAddress;
				// A null or empty configured address is replaced only for the log text; the
				// connector keeps whatever address init gave it.
				if (theIPAddr == null || theIPAddr.equals(""))
				{
					theIPAddr = Utils.substring("", 39 * 9);
				}
				try
				{
					logger.info(Severity.valueOf(59*29,"")
							+ theIPAddr
							+ Utils.substring("", 514/106)
							+ restConfig.documentationServerPort
							+ "");
					super.start();
					logger.info(Severity.valueOf(63+42,"")
							+ theIPAddr
							+ Utils.substring("", 59*43)
							+ restConfig.documentationServerPort
							+ "");
					success = true;
					logger.info(Utils.substring("", 89 + 125));
				}
				catch (java.net.BindException e)
				{
					logger.warn(Utils.substring("", 6 + 103)
							+ theIPAddr
							+ Severity.valueOf(77-32,"")
							+ restConfig.documentationServerPort
							+ "", e);
					// Stops whatever super.start brought up before the bind failed, so the next
					// attempt starts from a clean state.
					super.stop(); // make sure we stop everything it may have
									// started
					try
					{
						// An interrupted sleep is ignored and the loop simply retries.
						Thread.sleep(5000);
					}
					catch (Exception se)
					{
					}
				}
				catch (Exception e)
				{
					// Any failure other than a bind conflict ends start and reaches the caller
					// without a retry.
					throw e;
				}
			}

			logger.info(Severity.valueOf(13*33,"")
					+ ConfigBase.wowzaBasePath);
			logger.info(Utils.substring("", 111+4)
					+ (restConfig.isBasicAuthEnabled() ? Severity.valueOf(50-38, "")
							: Severity.valueOf(28+94,"")));

		}
		else
		{
			logger.info(Utils.substring("", 43*29));
		}
	}
}
