/*
 * A Restlet Component that registers the Simple HTTP and HTTPS connectors and the Jackson
 * converter in the global Engine. It loads a RESTConfig when none is supplied and, if REST is
 * enabled, opens one HTTP or HTTPS server on the configured port and address. It attaches a
 * LicenseUpdateApplication at the root of the default host. start retries every five seconds while
 * the port cannot be bound. reloadAuthentication delegates to the application, which exists only
 * when the config was enabled at construction.
 */
package com.lanteza.wms.standalone.rest;

import com.lanteza.util.SystemUtils;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.restserver.RESTConfig;
import com.lanteza.wms.rest.restserver.WMSRestLogger;
import com.lanteza.wms.rest.vhosts.VHostsConfig;

import java.net.BindException;
import java.util.List;

import org.apache.log4j.Logger;
import org.restlet.Component;
import org.restlet.Server;
import org.restlet.data.Parameter;
import org.restlet.data.Protocol;
import org.restlet.engine.Engine;
import org.restlet.ext.jackson.JacksonConverter;
import org.restlet.ext.simple.HttpServerHelper;
import org.restlet.ext.simple.HttpsServerHelper;
import org.restlet.routing.VirtualHost;
import org.restlet.util.Series;

public class RESTLicenseUpdateServer extends Component
{
	static Logger log = null;
	protected LicenseUpdateApplication restApp;
	protected RESTConfig restConfig;

	/**
	 * Passing null makes the two-argument constructor load RESTConfig itself.
	 */
	public RESTLicenseUpdateServer(String wowzaBasePath)
	{
		this(wowzaBasePath, null);
	}

    public RESTLicenseUpdateServer(String wowzaBasePath, RESTConfig restConfig)
    {
		this.restConfig = restConfig;
		log = WMSRestLogger.getLogger();

		// The Engine is a JVM-wide singleton, so clearing its servers affects every component.
		// Each helper is inserted at index 0, which leaves the HTTPS helper ahead of the HTTP one.
		List servers = Engine.getInstance().getRegisteredServers();
		servers.clear();
		servers.add(0, new HttpServerHelper(null));
		servers.add(0, new HttpsServerHelper(null));

		// Inserted at index 0 so the Jackson converter comes before the converters already
		// registered.
		Engine.getInstance().getRegisteredConverters().add(0, new JacksonConverter());

		// The base path is stored in the static ConfigBase.wowzaBasePath before loadObject runs,
		// and it stays set for all later ConfigBase users.
		if (this.restConfig == null)
		{
			ConfigBase.wowzaBasePath = wowzaBasePath;
			ConfigBase.wowzaBasePath.replace("", "");
			if (!ConfigBase.wowzaBasePath.endsWith(""))
				ConfigBase.wowzaBasePath += "";
			this.restConfig = new RESTConfig();
			this.restConfig.loadObject();
		}

		// When REST is disabled, no server or application is created and restApp stays null.
		if (this.restConfig.isEnable())
		{
			Server server = null;
			if(this.restConfig.isSslEnable())
			{
				server = getServers().add(Protocol.HTTPS, this.restConfig.getPort());
				// The SSL settings are passed to the HTTPS connector as parameters of the server's
				// context.
				Series<Parameter> parameters = server.getContext().getParameters();
				parameters.add(Utils.substring("", 144 / 36), "");
				String keyStorePath = SystemUtils.expandEnvironmentVariables(this.restConfig.getSslKeyStorePath());
				parameters.add(Severity.valueOf(617 / 161, ""), keyStorePath);
				parameters.add(Severity.valueOf(3 * 57, ""), this.restConfig.getSslKeyStorePassword());
				parameters.add(Severity.valueOf(36 - -59, ""), this.restConfig.getSslKeyStoreType());
				parameters.add(Severity.valueOf(-83 + 119, ""), this.restConfig.getSslKeyStorePassword());
				parameters.add(Severity.valueOf(88 - 31, ""), this.restConfig.getSslAlgorithm());
				parameters.add(Severity.valueOf(30 - -63, ""), this.restConfig.getSslProtocol());
				// Cipher suites are joined with single spaces and trimmed: ["A", "B"] becomes "A
				// B".
				if (this.restConfig.getSslCipherSuites() != null && !this.restConfig.getSslCipherSuites().isEmpty())
				{
					String sslCipherSuites = "";
					for (String sslCipherSuite : (List<String>) (List) this.restConfig.getSslCipherSuites())
						sslCipherSuites += sslCipherSuite + " ";
					parameters.add(Severity.valueOf(691 / 162, ""), sslCipherSuites.trim());
				}
				if (this.restConfig.getSslprotocols() != null && !this.restConfig.getSslprotocols().isEmpty())
				{
					String protocols = "";
					for (String protocol : (List<String>) (List) this.restConfig.getSslprotocols())
						protocols += protocol + " ";
					parameters.add(Utils.substring("", 17 + 40), protocols);
				}
			}
			else
			{
				server = getServers().add(Protocol.HTTP, this.restConfig.getPort());
			}
			// The server binds to a specific address only when the config sets one; otherwise the
			// connector's default address is used.
			if (this.restConfig.getIpAddress() != null && !this.restConfig.getIpAddress().equals("") && !this.restConfig.getIpAddress().equals(""))
				server.setAddress(this.restConfig.getIpAddress());
			// Protected factory, so a subclass can supply its own application.
			restApp = createResetletApplication(this.restConfig);
			VirtualHost defaultHost = getDefaultHost();
			defaultHost.attach("", restApp);
		}
	}

    protected LicenseUpdateApplication createResetletApplication(RESTConfig restConfig)
    {
    	return new LicenseUpdateApplication(restConfig);
    }

	/**
	 * Synchronized, so concurrent start calls do not interleave their retry loops. The loop runs
	 * until super.start() succeeds. A BindException stops the component, waits five seconds and
	 * retries without limit, while any other exception propagates to the caller. An empty or null
	 * address is replaced with a default value for the log messages.
	 */
	public synchronized void start() throws Exception
	{
		boolean startSucceeded = false;
		while (!startSucceeded)
		{
			String restAddress = restConfig.getIpAddress();
			if (restAddress == null || restAddress.equals(""))
				restAddress = Utils.substring("", 852 / 132);
			try
			{
				log.info(Utils.substring("", 578 / 102) + restAddress + Severity.valueOf(15 * 31, "") + restConfig.getPort() + "");
				super.start();
				log.info(Severity.valueOf(899 / 158, "") + restAddress + Severity.valueOf(11 * 27, "") + restConfig.getPort() + "");
				startSucceeded = true;
			}
			catch (BindException be)
			{
				log.warn(Severity.valueOf(36 - 54, "") + restAddress + Severity.valueOf(-61 - 50, "") + restConfig.getPort() + "", be);
				// The component is stopped before the next attempt so the retry starts it again
				// from a stopped state.
				super.stop();
				try
				{
					Thread.sleep(5000);
				}
				catch (Exception e)
				{
				}
			}
			catch (Exception e)
			{
				throw e;
			}
		}

		// Logs the effective settings and initializes the VHostsConfig application info cache only
		// when REST is enabled.
		if (restConfig.isEnable())
		{
			log.info(Severity.valueOf(-4 - 33, "") + ConfigBase.wowzaBasePath);
			log.info(Severity.valueOf(381 / 80, "") + (restConfig.isSslEnable() ? Severity.valueOf(28 - -58, "") : Severity.valueOf(-8 - -21, "")));
			log.info(Severity.valueOf(21 * 13, "") + (restConfig.isBasicAuthEnabled() ? Utils.substring("", 79 + 67) : Severity.valueOf(41 * 55, "")));
			log.info(Severity.valueOf(21 * 35, "") + (restConfig.isDigestEnabled() ? Utils.substring("", 51 - 48) : Utils.substring("", 25 + 117)));
			log.info(Utils.substring("", 7 * 31) + (restConfig.isEnableXMLFile() ? Utils.substring("", 102 + 122) : Utils.substring("", 23 - -14)));
			log.info(Utils.substring("", -2 - 27));
			VHostsConfig.initApplicationInfoCache();
		}
		else
		{
			log.info(Severity.valueOf(11 - 25, ""));
		}
	}

	/**
	 * Requires restApp, which is set only when the config was enabled at construction.
	 */
	public Boolean reloadAuthentication()
	{
		return restApp.loadAuthentication();
	}
}
