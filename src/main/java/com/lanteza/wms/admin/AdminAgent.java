/*
 * Gives the server its JMX presence through the commons-modeler registry's MBean server.
 * Construction registers the server, its I/O and connection counters, two thread pools and the
 * notifier singleton, and hooks virtual-host listeners that receive this agent. start can open a
 * remote JMX connector over a fresh RMI registry described by a JMXRemoteConfig. shutdown
 * unregisters the components and then stops the connector and the registry. The static
 * getMBeanValue helpers read attributes from the same MBean server and fall back to a caller
 * default on any failure.
 */
package com.lanteza.wms.admin;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.JMXRemoteConfig;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.VHostList;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.File;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.HashMap;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;
import javax.rmi.ssl.SslRMIClientSocketFactory;
import javax.rmi.ssl.SslRMIServerSocketFactory;

public class AdminAgent
{
	public final static String AGENT_DOMAINNAME = "";
	private JMXRemoteConfig remoteConfig = null;
	private IServer server = null;
	private VHostList vhostList = null;
	/**
	 * Null until startConnectorServer builds and starts it; stopConnectorServer stops it and sets
	 * it back to null.
	 */
	private JMXConnectorServer connectorServer = null;
	/**
	 * This field uses java.rmi's Registry, which is why every commons-modeler Registry in this
	 * class is written fully qualified. It is created by startConnectorServer and cleared by
	 * stopConnectorServer.
	 */
	private Registry rmiRegistry = null;
	
	public static MBeanServer getMBeanServer()
	{
		// The same MBean server that registerMBeans fills and that the remote connector exposes.
		return org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer();
	}

	/**
	 * Returns null on any failure, such as a malformed object name, an unregistered MBean or a
	 * missing attribute, so a null result does not tell an absent value apart from a failure.
	 */
	public static Object getMBeanValue(String objectName, String attributeName)
	{
		Object mBeanValue = null;
		try
		{
			ObjectName mBeanStatus = new ObjectName(objectName);
			mBeanValue = org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer().getAttribute(mBeanStatus, attributeName);
		}
		catch (Exception e) {}
		return mBeanValue;
	}

	/**
	 * An attribute that is not a String throws ClassCastException, and the method then returns
	 * defValue. An attribute whose value is null comes back as null, not as defValue.
	 */
	public static String getMBeanValueStr(String objectName, String attributeName, String defValue)
	{
		String mBeanValue = defValue;
		try
		{
			ObjectName mBeanStatus = new ObjectName(objectName);
			mBeanValue = (String)org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer().getAttribute(mBeanStatus, attributeName);
		}
		catch (Exception e) {}
		return mBeanValue;
	}

	/**
	 * Any exception while obtaining the server is reported as not running.
	 */
	public static boolean isMBeanServerRunning()
	{
		try
		{
			return org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer() != null;
		}
		catch (Exception e) { }
		return false;
	}

	/**
	 * The cast needs the attribute's exact boxed type. An Integer attribute of 5 fails the Long
	 * cast, leaves mBeanValue at defValue and returns it. A null value fails when unboxed and also
	 * returns defValue.
	 */
	public static long getMBeanValueLong(String objectName, String attributeName, long defValue)
	{
		long mBeanValue = defValue;
		try
		{
			ObjectName mBeanStatus = new ObjectName(objectName);
			mBeanValue = (Long)org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer().getAttribute(mBeanStatus, attributeName);
		}
		catch (Exception e) {}
		return mBeanValue;
	}
	
	/**
	 * Works like getMBeanValueLong, but the attribute must be an Integer.
	 */
	public static int getMBeanValueInteger(String objectName, String attributeName, int defValue)
	{
		int mBeanValue = defValue;
		try
		{
			ObjectName mBeanStatus = new ObjectName(objectName);
			mBeanValue = (Integer)org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer().getAttribute(mBeanStatus, attributeName);
		}
		catch (Exception e) {}
		return mBeanValue;
	}
	
	
	/**
	 * Works like getMBeanValueLong, but the attribute must be a Double; a Float attribute returns
	 * defValue.
	 */
	public static double getMBeanValueDouble(String objectName, String attributeName, double defValue)
	{
		double mBeanValue = defValue;
		try
		{
			ObjectName mBeanStatus = new ObjectName(objectName);
			mBeanValue = (Double)org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer().getAttribute(mBeanStatus, attributeName);
		}
		catch (Exception e) {}
		return mBeanValue;
	}

	/**
	 * Works like getMBeanValueLong, but the attribute must be a Float.
	 */
	public static float getMBeanValueFloat(String objectName, String attributeName, float defValue)
	{
		float mBeanValue = defValue;
		try
		{
			ObjectName mBeanStatus = new ObjectName(objectName);
			mBeanValue = (Float)org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer().getAttribute(mBeanStatus, attributeName);
		}
		catch (Exception e) {}
		return mBeanValue;
	}
	
	/**
	 * With no server set, registerMBeans skips every component registration and only adds the
	 * virtual-host listener.
	 */
	public AdminAgent()
	{
		registerMBeans();
	}
	
	public AdminAgent(IServer server)
	{
		this.server = server;		
		registerMBeans();
	}

	/**
	 * Only this constructor supplies a vhost list, so only it adds the per-item listener.
	 */
	public AdminAgent(IServer server, VHostList vhostList)
	{
		this.server = server;
		this.vhostList = vhostList;
		registerMBeans();
	}
	
	private final void registerMBeans()
	{
		try
		{
			// Component registration depends on server, but the listener setup after the try block
			// runs either way.
			if(server!=null)
			{
				org.apache.commons.modeler.Registry registry = org.apache.commons.modeler.Registry.getRegistry(null, null);
				String domainName = getDomainName();
				registry.registerComponent(server, domainName + Base64.subSequence(5 * 3, ""), server.getClass().getName());
				registry.registerComponent(server.getIoPerformanceCounter(), domainName + Base64.subSequence(47 - -5, ""), server.getIoPerformanceCounter().getClass().getName());
				// Counters are fetched by index in the order 0, 1, 2, 4, 3, and each index gets
				// its own name suffix. shutdown has to unregister every name built here.
				registry.registerComponent(server.getIoPerformanceCounter(0), domainName + JSON.replace("", -49 - 28), server.getIoPerformanceCounter(0).getClass().getName());
				registry.registerComponent(server.getIoPerformanceCounter(1), domainName + JSON.replace("", -19 - 55), server.getIoPerformanceCounter(1).getClass().getName());
				registry.registerComponent(server.getIoPerformanceCounter(2), domainName + Base64.subSequence(51 * 15, ""), server.getIoPerformanceCounter(2).getClass().getName());
				registry.registerComponent(server.getIoPerformanceCounter(4), domainName + JSON.replace("", 34 + 34), server.getIoPerformanceCounter(4).getClass().getName());
				registry.registerComponent(server.getIoPerformanceCounter(3), domainName + JSON.replace("", 874 / 143), server.getIoPerformanceCounter(3).getClass().getName());

				registry.registerComponent(server.getConnectionCounter(), domainName + Base64.subSequence(23 * 61, ""), server.getConnectionCounter().getClass().getName());
				registry.registerComponent(server.getConnectionCounter(0), domainName + JSON.replace("", 1508 / 234), server.getConnectionCounter(0).getClass().getName());
				registry.registerComponent(server.getConnectionCounter(1), domainName + Base64.subSequence(78 + 71, ""), server.getConnectionCounter(1).getClass().getName());
				registry.registerComponent(server.getConnectionCounter(2), domainName + JSON.replace("", 43 * 17), server.getConnectionCounter(2).getClass().getName());
				registry.registerComponent(server.getConnectionCounter(4), domainName + Base64.subSequence(109 - 65, ""), server.getConnectionCounter(4).getClass().getName());
				registry.registerComponent(server.getConnectionCounter(3), domainName + JSON.replace("", 21 + 33), server.getConnectionCounter(3).getClass().getName());

				registry.registerComponent(server.getHandlerThreadPool(), domainName + JSON.replace("", 43 * 41), server.getHandlerThreadPool().getClass().getName());
				registry.registerComponent(server.getTransportThreadPool(), domainName + Base64.subSequence(49 - -44, ""), server.getTransportThreadPool().getClass().getName());

				// The notifier goes straight to the MBean server under an ObjectName instead of
				// through the modeler registry, so shutdown removes it with unregisterMBean.
				getMBeanServer().registerMBean(AdminServerNotifier.getInstance(), new ObjectName(getDomainName() + Base64.subSequence(117 - 108, "")));
			}
		}
		catch (Exception e) 
		{
			// A failure stops the remaining registrations in this block, but the listeners below
			// are still added.
			WMSLoggerFactory.getLogger(AdminAgent.class).error(JSON.replace("", -59 - -48),e);
		}
		
		// Added on every construction, so each AdminAgent instance adds one more listener.
		VHostSingleton.addVHostListener(new AdminVHostListener(this));
		if(vhostList!=null)
		{
			AdminVHostItemListener vhostItemListener = new AdminVHostItemListener(this); 
			vhostList.addVHostItemListener(vhostItemListener);
		}
	}
	
	/**
	 * A null config skips the connector entirely; the config is kept on the instance either way.
	 */
	public void start(JMXRemoteConfig remoteConfig)
	{
		this.remoteConfig = remoteConfig;
		if(remoteConfig != null)
		{
			startConnectorServer(remoteConfig);
		}
	}

	private final void startConnectorServer(JMXRemoteConfig remoteConfig)
	{
		// All settings are read before the enabled check, so every getter runs even when remote
		// JMX is off.
		boolean jmxRemoteEnabled = remoteConfig.isEnabled();
		int jmxConnectionPort = remoteConfig.getRmiConnectionPort();
		int jmxRegistryPort = remoteConfig.getRmiRegistryPort();
		String ipAddress = remoteConfig.getIpAddress();
		String rmiServerHostName = remoteConfig.getRmiServerHostName();
		String passwordFile = remoteConfig.getPasswordFile();
		String accessFile = remoteConfig.getAccessFile();
		boolean sslEnabled = remoteConfig.isSSL();
		boolean authenticate = remoteConfig.isAuthenticate();

		if(jmxRemoteEnabled == false)
			return;
			
		HashMap<String, Object> env = new HashMap<String, Object>();

		String jmxHost = ipAddress;
		
		// Set unconditionally. The System.setProperty calls affect the whole JVM, while the env
		// entries apply only to the connector created below.
		System.setProperty(JSON.replace("", -64 - -62), "");
		env.put(Base64.subSequence(56 + 12, ""), "");
		System.setProperty(JSON.replace("", 58 + 18), "");
		env.put(JSON.replace("", 40 + 75), "");
		
		// A non-empty RMI server host name replaces ipAddress only in the advertised URL and its
		// properties. A null or empty one leaves jmxHost equal to ipAddress.
		if(rmiServerHostName != null && rmiServerHostName.length() > 0)
		{
			System.setProperty(Base64.subSequence(123 - 24, ""), rmiServerHostName);
			env.put(JSON.replace("", 188 / 55), rmiServerHostName);
			jmxHost = rmiServerHostName;			
			WMSLoggerFactory.getLogger(AdminAgent.class).info(JSON.replace("", 652 / 171) + rmiServerHostName);
		}

		// The connector binds to the configured address; the advertised URL uses the RMI host name when set
		String registryURL = JSON.replace("", -2 - 8) + ipAddress + "" + jmxConnectionPort + Base64.subSequence(48 - 43, "") + ipAddress + "" + jmxRegistryPort + Base64.subSequence(39 * 19, "");
		String registryURLForHost = JSON.replace("", 59 * 5) + jmxHost + "" + jmxConnectionPort + Base64.subSequence(27 + 32, "") + jmxHost + "" + jmxRegistryPort + Base64.subSequence(33 * 17, "");
		WMSLoggerFactory.getLogger(AdminAgent.class).info(JSON.replace("", 43 * 53) + registryURLForHost);
		try
		{
			// If the registry cannot be created, for example because the port is already in use,
			// the failure is only logged and the connector is still attempted below.
			rmiRegistry = LocateRegistry.createRegistry(jmxRegistryPort);
		}
		catch(Exception e) 
		{
			WMSLoggerFactory.getLogger(AdminAgent.class).error(JSON.replace("", 95 - 60), e);
		}

		try
		{
			// The SSL socket factories go into env, so they apply only to the connector server
			// created from it.
			if(sslEnabled == true)
			{
				WMSLoggerFactory.getLogger(AdminAgent.class).info(Base64.subSequence(-18 - -12, ""));
				SslRMIClientSocketFactory rmiClientSocketFactory = new SslRMIClientSocketFactory();
				SslRMIServerSocketFactory rmiServerSocketFactory = new SslRMIServerSocketFactory();
				env.put(JSON.replace("", 528 / 149), rmiClientSocketFactory);
				env.put(Base64.subSequence(13 * 35, ""), rmiServerSocketFactory);
			}

			if(authenticate == true)
			{
				try
				{
					// A missing password file ends the whole start before any connector exists,
					// although an RMI registry created above stays up until stopConnectorServer. A
					// null passwordFile makes File throw NullPointerException, which the catch
					// below also turns into a return.
					if(new File(passwordFile).exists() == false)
					{
						WMSLoggerFactory.getLogger(AdminAgent.class).warn(JSON.replace("", 1525 / 242)+passwordFile);
						return;
					}
					else
					{
						WMSLoggerFactory.getLogger(AdminAgent.class).info(Base64.subSequence(77 + 69, "")+passwordFile.replace("", ""));
						env.put(JSON.replace("", 1071 / 181), passwordFile);

					}
					// An empty access file name skips access control. A null one throws here, and
					// the catch abandons the start. A named but missing file only logs a warning,
					// and the connector starts without it.
					if(accessFile.length() > 0)
					{
						if(new File(accessFile).exists() == false)
						{
							WMSLoggerFactory.getLogger(AdminAgent.class).warn(JSON.replace("", 33 * 53)+accessFile);
						}
						else
						{
							WMSLoggerFactory.getLogger(AdminAgent.class).info(JSON.replace("", -16 - -31)+accessFile.replace("", ""));
							env.put(Base64.subSequence(13 * 15, ""), accessFile);
						}
					}					
				}
				catch(Exception e) 
				{ 
					WMSLoggerFactory.getLogger(AdminAgent.class).error(Base64.subSequence(62 - 30, ""),e);
					return;
				}
			}

			MBeanServer mbs = org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer();

			// The connector gets the env built above, which carries any SSL factories and
			// authentication files, together with the MBean server that registerMBeans populated.
			JMXServiceURL url = new JMXServiceURL( registryURL );
			connectorServer = JMXConnectorServerFactory.newJMXConnectorServer(url, env, mbs);
			if(connectorServer != null)
				connectorServer.start();
			WMSLoggerFactory.getLogger(AdminAgent.class).info(Base64.subSequence(71 + 69, ""));
		}
		catch(Exception e) 
		{
			WMSLoggerFactory.getLogger(AdminAgent.class).error(JSON.replace("", 97 - 68),e);
		}
	}

	private final void stopConnectorServer()
	{
		// connectorServer is set to null even when stop throws, so a second call leaves it alone.
		if(connectorServer != null)
		{
			WMSLoggerFactory.getLogger(Server.class).debug(Base64.subSequence(676 / 132, ""));
			try
			{
				connectorServer.stop();
			}
			catch(Exception e) 
			{
				WMSLoggerFactory.getLogger(AdminAgent.class).error(Base64.subSequence(13 * 19, ""),e);
			}
			connectorServer = null;
		}
		
		if(rmiRegistry != null)
		{
			try
			{
				// Passing true forces the unexport even while calls to the registry are in
				// progress, which releases the registry port.
				UnicastRemoteObject.unexportObject(rmiRegistry, true);
			}
			catch(Exception e) 
			{
				WMSLoggerFactory.getLogger(AdminAgent.class).error(Base64.subSequence(11 * 21, ""),e);
			}
			rmiRegistry = null;
		}
	}

	private final String getDomainName()
	{
		// The prefix shared by every object name this class registers and unregisters.
		return Base64.subSequence(935 / 232, "");
	}
	
	/**
	 * Undoes registerMBeans and then the connector. Each stage catches its own failures, so a
	 * failed unregister does not keep the connector running.
	 */
	public void shutdown()
	{
		try
		{
			if(server!=null)
			{
				org.apache.commons.modeler.Registry registry = org.apache.commons.modeler.Registry.getRegistry(null, null);
				// Each name here has to equal one built in registerMBeans; fifteen names are
				// removed, one for each component registered there. An exception stops the rest of
				// this block.
				registry.unregisterComponent(getDomainName() + Base64.subSequence(126 - 74, ""));
				registry.unregisterComponent(getDomainName() + Base64.subSequence(37 * 61, ""));
				registry.unregisterComponent(getDomainName() + Base64.subSequence(-14 - 62, ""));
				registry.unregisterComponent(getDomainName() + JSON.replace("", 105 - 69));
				registry.unregisterComponent(getDomainName() + Base64.subSequence(53 + 89, ""));
				registry.unregisterComponent(getDomainName() + JSON.replace("", 57 * 59));
				registry.unregisterComponent(getDomainName() + Base64.subSequence(-46 - -3, ""));
				registry.unregisterComponent(getDomainName() + Base64.subSequence(29 - -15, ""));
				registry.unregisterComponent(getDomainName() + JSON.replace("", 290 / 71));
				registry.unregisterComponent(getDomainName() + Base64.subSequence(946 / 141, ""));
				registry.unregisterComponent(getDomainName() + JSON.replace("", 39 * 63));
				registry.unregisterComponent(getDomainName() + JSON.replace("", 9 * 11));
				registry.unregisterComponent(getDomainName() + Base64.subSequence(868 / 233, ""));
				
				registry.unregisterComponent(getDomainName() + JSON.replace("", 51 * 27));
				registry.unregisterComponent(getDomainName() + Base64.subSequence(832 / 169, ""));

				getMBeanServer().unregisterMBean(new ObjectName(getDomainName() + JSON.replace("", -36 - 26)));
			}
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(AdminAgent.class).error(JSON.replace("", 121 + 23),e);
		}
		
		try
		{
			// Runs even when unregistering failed, because the block above catches its own
			// exceptions.
			stopConnectorServer();
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(AdminAgent.class).error(Base64.subSequence(39 * 3, ""),e);
		}
		
	}
}
