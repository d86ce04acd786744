package com.lanteza.wms.server;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executor;

import org.apache.mina.common.IoHandler;
import org.apache.mina.common.ThreadModel;
import org.apache.mina.filter.codec.ProtocolCodecFactory;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.codec.demux.DemuxingProtocolCodecFactory;
import org.apache.mina.transport.socket.nio.SocketAcceptor;
import org.apache.mina.transport.socket.nio.SocketAcceptorConfig;

import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.RandomIdGenerator;
import com.lanteza.wms.admin.AdminAgent;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.client.ILicenseValidator;
import com.lanteza.wms.client.IConnectionValidator;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.commandinterface.CommandInterfaceCommandFactory;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rest.restserver.DocumentationRESTServer;
import com.lanteza.wms.rest.restserver.RESTServer;
import com.lanteza.wms.stats.StatsManager;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.transport.udp.UDPPortManager;
import com.lanteza.wms.transport.udp.UDPPortSharingManager;
import com.lanteza.wms.util.ServerUtils;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.ThreadPool;
import com.lanteza.wms.vhost.VHostItem;
import com.lanteza.wms.vhost.VHostList;
import com.lanteza.wms.vhost.VHostSingleton;

/**
 * The server: loads Server.xml and VHosts.xml, starts each virtual host and binds its host ports,
 * then the command interface, JMX, statistics, the REST server and the watchdog.
 */
public class Server implements IServer
{
	// told of log lines with event fields (WMSLogger)
	public static com.lanteza.wms.logging.ILogNotify logNotifier = null;
	// logs the WOWZ protocol negotiation of the RTMP handshake
	public boolean debugWOWZProtocol = false;
	/**
	 * Core size of both the handler and transport pools unless the config sets them before the
	 * pools are made.
	 */
	public static final int DEFAULT_POOL_SIZE = 4;

	private static Server instance = null;

	private WMSProperties properties = new WMSProperties();
	private WMSProperties managerProperties = new WMSProperties();
	private VHostList vhostList = new VHostList();
	private ServerTuningHandler tuningHandler = new ServerTuningHandler();
	private CommandInterfaceCommandHandler commandInterfaceCommandHandler = new CommandInterfaceCommandHandler();
	private JMXRemoteConfig jmxRemoteConfig = new JMXRemoteConfig();
	private List<IServerNotify> listeners = new ArrayList<IServerNotify>();
	private List<String> adminInterfaceObjectList = Collections.synchronizedList(new ArrayList<String>());
	private Set<String> dynamicLogContexts = new HashSet<String>();
	private Properties dynamicLogProperties = null;
	private Set<ILiveStreamTranscoder> liveStreamTranscoders = new HashSet<ILiveStreamTranscoder>();

	private RandomIdGenerator clientIdGenerator = new RandomIdGenerator();
	private ConnectionCounter connectionCounter = new ConnectionCounter();
	private IOPerformanceCounter ioPerformanceCounter = new IOPerformanceCounter();
	/**
	 * One counter per connection type, indexed 0 to 4. Other indexes throw
	 * ArrayIndexOutOfBoundsException.
	 */
	private IOPerformanceCounter ioPerformanceCounters[] = new IOPerformanceCounter[] {new IOPerformanceCounter(), new IOPerformanceCounter(), new IOPerformanceCounter(), new IOPerformanceCounter(), new IOPerformanceCounter()};
	private ConnectionCounterSimple connectionCounters[] = new ConnectionCounterSimple[] {new ConnectionCounterSimple(), new ConnectionCounterSimple(), new ConnectionCounterSimple(), new ConnectionCounterSimple(), new ConnectionCounterSimple()};
	/**
	 * Twenty licence types, filled in the constructor. Lookups of 20 and above return null.
	 */
	private LicenseCounter licenseCounters[] = new LicenseCounter[20];
	private LicenseSessionTracker licenseTrackers[] = new LicenseSessionTracker[20];
	private ProtocolUsageSessionTracker protocolUsageTracker = new ProtocolUsageSessionTracker();
	private UDPPortManager udpPortManager = new UDPPortManager();
	private UDPPortSharingManager udpPortSharingManager = new UDPPortSharingManager();
	private ElapsedTimer startTimer = new ElapsedTimer();

	private int coreHandlerPoolSize = DEFAULT_POOL_SIZE;
	private int coreTransportPoolSize = DEFAULT_POOL_SIZE;
	private ThreadPool handlerThreadPool = null;
	private ThreadPool transportThreadPool = null;
	private HostPort commandInterfaceHostPort = null;
	private SocketAcceptor commandInterfaceAcceptor = null;
	private String defaultStreamPrefix = "";
	private String[] userAgents = new String[0];
	private boolean restServerEnabled = false;
	private boolean acceptServerConnections = true;
	private boolean initiateServerConnections = true;
	/**
	 * New random GUIDs for each JVM run, since this class never stores them.
	 */
	private String serverGUID = UUID.randomUUID().toString();
	private String sessionGUID = UUID.randomUUID().toString();
	private String adminGUID = UUID.randomUUID().toString();

	private AdminAgent adminAgent = null;
	private RESTServer restServer = null;
	private DocumentationRESTServer documentationServer = null;
	private ServerWatchdog watchdog = null;
	private boolean running = false;

	/**
	 * Lazily created singleton. The first call also loads the command interface commands in the
	 * constructor.
	 */
	public static synchronized Server getInstance()
	{
		if (instance == null)
			instance = new Server();
		return instance;
	}

	private Server()
	{
		CommandInterfaceCommandFactory.loadCommands(commandInterfaceCommandHandler);
		for (int i = 0; i < licenseCounters.length; i++)
		{
			licenseCounters[i] = new LicenseCounter(i);
			licenseTrackers[i] = new LicenseSessionTracker();
		}
	}

	/**
	 * Reads the whole file as UTF-8. On an IO error it logs and returns null, so callers check for
	 * null.
	 */
	public static String readXMLConfig(String path)
	{
		try
		{
			return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
		}
		catch (IOException e)
		{
			WMSLoggerFactory.getLogger(Server.class).error("readXMLConfig: " + path, e);
		}
		return null;
	}

	/**
	 * Creates or overwrites the file, returning false after logging an IO error. data must not be
	 * null.
	 */
	public static boolean writeXMLConfig(String path, String data)
	{
		try
		{
			Files.write(Paths.get(path), data.getBytes(StandardCharsets.UTF_8));
			return true;
		}
		catch (IOException e)
		{
			WMSLoggerFactory.getLogger(Server.class).error("writeXMLConfig: " + path, e);
		}
		return false;
	}

	/**
	 * Licence key check: no key can be verified here, so every key is refused.
	 */
	public static boolean decodeSS(String keyString)
	{
		return false;
	}

	/**
	 * Licence information decoding: without a licence there is nothing to decode.
	 */
	public static String fS(byte[] data, String key)
	{
		return null;
	}

	/**
	 * Runs once per start. A call while running returns at once. Config is loaded before listeners
	 * hear onServerCreate. Pools exist before vhosts bind, and the command interface starts after
	 * the pools it uses.
	 */
	public synchronized void startServer()
	{
		if (running)
			return;
		// Set first, so a listener that calls startServer again from a callback (the monitor is
		// reentrant) returns early.
		running = true;
		startTimer = new ElapsedTimer();

		tuningHandler.init(this);
		String serverXML = Bootstrap.getServerXMLURL();
		if (serverXML != null)
			ServerUtils.loadConfigFile(this, serverXML);

		// Iterates a copy, so a listener may register others during the callback. Listeners added
		// now are not called this round.
		for (IServerNotify listener : getListeners())
			listener.onServerCreate(this);
		for (IServerNotify listener : getListeners())
			if (listener instanceof IServerNotify2)
				((IServerNotify2)listener).onServerConfigLoaded(this);

		// The pools must exist before startVHost, because bindHostPort hands both to each
		// acceptor.
		handlerThreadPool = new ThreadPool(null, "ServerHandler-");
		handlerThreadPool.init(coreHandlerPoolSize);
		transportThreadPool = new ThreadPool(null, "ServerTransport-");
		transportThreadPool.init(coreTransportPoolSize);

		vhostList.loadConfig();
		// Every configured vhost is started. One failed port bind is logged and the other ports
		// still bind.
		VHostSingleton.setServer(this);
		for (String vhostName : vhostList.getVHostNames())
			startVHost(vhostName);

		startCommandInterface();

		adminAgent = new AdminAgent(this, vhostList);
		adminAgent.start(jmxRemoteConfig);

		StatsManager.getInstance().startManager(this);
		StatsManager.getInstance().getStatsDatabaseManager().setStorageRoot(null);

		// A REST or documentation server failure is logged, and the rest of startup continues.
		if (restServerEnabled)
		{
			try
			{
				restServer = new RESTServer(Bootstrap.getServerHome(1));
				restServer.start();
				if (restServer.getRestletApplication() != null && restServer.getRESTConfig().isDocumentationServerEnable())
				{
					documentationServer = new DocumentationRESTServer(Bootstrap.getServerHome(1), restServer.getRESTConfig());
					documentationServer.init(restServer.getRestletApplication().getApiAuthorizedRouter());
					documentationServer.start();
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(Server.class).error("REST server: " + e.toString(), e);
			}
		}

		// Daemon thread, so the watchdog alone never keeps the JVM running.
		watchdog = new ServerWatchdog(this, 500);
		watchdog.setDaemon(true);
		watchdog.start();

		Runtime.getRuntime().addShutdownHook(new ServerShutdownHook(this));

		for (IServerNotify listener : getListeners())
			listener.onServerInit(this);

		WMSLoggerFactory.getLogger(Server.class).info("Server started: " + vhostList.getVHostNames().size() + " virtual host(s)");
	}

	/**
	 * Listeners hear shutdown start first. Then the watchdog and entry points stop, then the
	 * vhosts. The thread pools end last, after everything they were handed has stopped.
	 */
	public synchronized void stopServer()
	{
		if (!running)
			return;
		running = false;

		for (IServerNotify listener : getListeners())
			listener.onServerShutdownStart(this);

		if (watchdog != null)
			watchdog.halt();
		if (commandInterfaceAcceptor != null)
			commandInterfaceAcceptor.unbindAll();
		if (restServer != null)
		{
			try
			{
				if (documentationServer != null)
					documentationServer.stop();
				restServer.stop();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(Server.class).error("REST server: " + e.toString(), e);
			}
		}
		StatsManager.getInstance().stopManager();
		if (adminAgent != null)
			adminAgent.shutdown();

		// Iterates the vhosts VHostSingleton holds, each unbound before it is shut down.
		for (Object vhostName : VHostSingleton.getVHostNames())
			stopVHost((String)vhostName);

		if (handlerThreadPool != null)
			handlerThreadPool.terminate();
		if (transportThreadPool != null)
			transportThreadPool.terminate();

		for (IServerNotify listener : getListeners())
			listener.onServerShutdownComplete(this);
	}

	public boolean isRunning()
	{
		return running;
	}

	/**
	 * Snapshot under the lock, so callbacks run without holding it.
	 */
	private final List<IServerNotify> getListeners()
	{
		synchronized (listeners)
		{
			return new ArrayList<IServerNotify>(listeners);
		}
	}

	public void addServerListener(IServerNotify listener)
	{
		synchronized (listeners)
		{
			listeners.add(listener);
		}
	}

	/**
	 * Applies the configured connection limit only when the vhost is in the list. Otherwise the
	 * vhost's limit is left as it is.
	 */
	public void onNewVHost(IVHost vhost)
	{
		VHostItem vhostItem = vhostList.getVHostMap().get(vhost.getName());
		if (vhostItem != null)
			vhost.setConnectionLimit(vhostItem.getConnectionLimit());
	}

	public void doWatchdog()
	{
		updateLoggingDuration();
	}

	public void reloadVHostConfig()
	{
		vhostList.reloadConfig();
	}

	public boolean isVHostRunning(String vhostName)
	{
		return VHostSingleton.getInstance(vhostName) != null;
	}

	/**
	 * Unknown names and vhosts already running are ignored.
	 */
	public synchronized void startVHost(String vhostName)
	{
		VHostItem vhostItem = vhostList.getVHostMap().get(vhostName);
		if (vhostItem == null || isVHostRunning(vhostName))
			return;

		// init runs before the host ports are read, so the ports bound are those the vhost has
		// after init.
		IVHost vhost = VHostSingleton.getInstance(vhostName, true);
		VHostSingleton.init(vhostName, vhostItem.getConfigDir());

		for (HostPort hostPort : vhost.getHostPortsList().getHostPorts())
		{
			try
			{
				bindHostPort(vhost, hostPort);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(Server.class).error("Bind failed: " + vhostName + " " + hostPort + ": " + e.toString(), e);
			}
		}
		if (vhost.isStartStarupStreams())
			vhost.startStartupStreams();
	}

	private final void bindHostPort(IVHost vhost, HostPort hostPort) throws Exception
	{
		Executor transport = transportThreadPool::execute;
		// One acceptor per host port, with at least one I/O processor even when the configured
		// count is 0 or less. Its I/O runs on the transport pool.
		SocketAcceptor acceptor = new SocketAcceptor(Math.max(1, hostPort.getProcessorCount()), transport);
		SocketAcceptorConfig config = newAcceptorConfig(new RtmpServerProtocolCodecFactory());
		hostPort.configureSocketAcceptor(config);

		ServerHandler serverHandler = new ServerHandler(vhost.getName(), hostPort.getSSLConfig() != null, hostPort, this);
		// Handler events are passed to the handler pool, so slow handlers do not hold the
		// transport threads.
		ServerHandlerThreaded handler = new ServerHandlerThreaded(serverHandler, handlerThreadPool::execute);

		InetSocketAddress address = socketAddress(hostPort);
		acceptor.bind(address, handler, config);
		// The vhost keeps the acceptor and handler, so unbindAllHostPorts can release them on
		// stop.
		vhost.addAcceptor(hostPort, acceptor, handler);
		// HTTP providers hear onBind only after a successful bind. If bind throws they are not
		// told.
		for (com.lanteza.wms.http.IHTTPProvider httpProvider : hostPort.getHttpProviders())
			httpProvider.onBind(vhost, hostPort);
		WMSLoggerFactory.getLogger(Server.class).info("Bind: " + vhost.getName() + " " + address);
	}

	private static SocketAcceptorConfig newAcceptorConfig(ProtocolCodecFactory codecFactory)
	{
		SocketAcceptorConfig config = new SocketAcceptorConfig();
		// MANUAL keeps MINA from adding its own executor filter, so threading comes only from the
		// executors given. Reuse address lets a restart bind while old sockets linger.
		config.setThreadModel(ThreadModel.MANUAL);
		config.setReuseAddress(true);
		config.getFilterChain().addLast("codec", new ProtocolCodecFilter(codecFactory));
		return config;
	}

	private static InetSocketAddress socketAddress(HostPort hostPort)
	{
		// A host port without an address binds on all interfaces.
		return hostPort.getAddress() == null ? new InetSocketAddress(hostPort.getPort()) : new InetSocketAddress(hostPort.getAddress(), hostPort.getPort());
	}

	public synchronized void stopVHost(String vhostName)
	{
		IVHost vhost = VHostSingleton.getInstance(vhostName);
		if (vhost == null)
			return;
		vhost.unbindAllHostPorts();
		VHostSingleton.shutdown(vhostName);
	}

	/**
	 * Without a configured host port no command interface starts. A bind failure is logged, and
	 * startup goes on.
	 */
	private final void startCommandInterface()
	{
		if (commandInterfaceHostPort == null)
			return;
		try
		{
			DemuxingProtocolCodecFactory codec = new DemuxingProtocolCodecFactory();
			codec.addMessageDecoder(CommandInterfaceRequestDecoder.class);
			// Responses are matched to the encoder by their class.
			codec.addMessageEncoder(CommandInterfaceResponseMessage.class, CommandInterfaceRequestEncoder.class);

			// A single I/O processor, running on the transport pool.
			commandInterfaceAcceptor = new SocketAcceptor(1, transportThreadPool::execute);
			commandInterfaceAcceptor.bind(socketAddress(commandInterfaceHostPort), (IoHandler)new CommandInterface(this), newAcceptorConfig(codec));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Server.class).error("Command interface: " + e.toString(), e);
		}
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public WMSProperties getManagerProperties()
	{
		return managerProperties;
	}

	public String getVersion()
	{
		return ReleaseInfo.getVersion();
	}

	public VHostList getVHostList()
	{
		return vhostList;
	}

	public ServerTuningHandler getTuningHandler()
	{
		return tuningHandler;
	}

	public int getCoreHandlerPoolSize()
	{
		return coreHandlerPoolSize;
	}

	public void setCoreHandlerPoolSize(int coreHandlerPoolSize)
	{
		this.coreHandlerPoolSize = coreHandlerPoolSize;
	}

	public int getCoreTransportPoolSize()
	{
		return coreTransportPoolSize;
	}

	public void setCoreTransportPoolSize(int coreTransportPoolSize)
	{
		this.coreTransportPoolSize = coreTransportPoolSize;
	}

	public ThreadPool getHandlerThreadPool()
	{
		return handlerThreadPool;
	}

	public ThreadPool getTransportThreadPool()
	{
		return transportThreadPool;
	}

	public HostPort getCommandInterfaceHostPort()
	{
		return commandInterfaceHostPort;
	}

	public void setCommandInterfaceHostPort(HostPort commandInterfaceHostPort)
	{
		this.commandInterfaceHostPort = commandInterfaceHostPort;
	}

	public CommandInterfaceCommandHandler getCommandInterfaceCommandHandler()
	{
		return commandInterfaceCommandHandler;
	}

	public JMXRemoteConfig getJmxRemoteConfig()
	{
		return jmxRemoteConfig;
	}

	public String getDefaultStreamPrefix()
	{
		return defaultStreamPrefix;
	}

	public void setDefaultStreamPrefix(String defaultStreamPrefix)
	{
		this.defaultStreamPrefix = defaultStreamPrefix;
	}

	public String[] getUserAgents()
	{
		return userAgents;
	}

	public void setUserAgents(String[] userAgents)
	{
		this.userAgents = userAgents;
	}

	public List<String> getAdminInterfaceObjectList()
	{
		return adminInterfaceObjectList;
	}

	public boolean isRestServerEnabled()
	{
		return restServerEnabled;
	}

	public void setRestServerEnabled(boolean restServerEnabled)
	{
		this.restServerEnabled = restServerEnabled;
	}

	public UDPPortManager getUDPPortManager()
	{
		return udpPortManager;
	}

	public UDPPortSharingManager getUDPPortSharingManager()
	{
		return udpPortSharingManager;
	}

	public RandomIdGenerator getClientIdGenerator()
	{
		return clientIdGenerator;
	}

	public ConnectionCounter getConnectionCounter()
	{
		return connectionCounter;
	}

	public IOPerformanceCounter getIoPerformanceCounter()
	{
		return ioPerformanceCounter;
	}

	// The server-wide licence and connection checks the vhost validators end with. The server licence is not
	// read here (no key is made), so they refuse.
	private ILicenseValidator licenseValidator = new ILicenseValidator()
	{
		public boolean validateLicense(LicenseCounter licenseCounter, LicenseHolder licenseHolder, byte[] b)
		{
			return false;
		}
	};

	private IConnectionValidator connectionValidator = new IConnectionValidator()
	{
		public boolean validateConnection(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, byte[] b)
		{
			return false;
		}
	};

	public ILicenseValidator getLicenseValidator()
	{
		return licenseValidator;
	}

	public IConnectionValidator getConnectionValidator()
	{
		return connectionValidator;
	}

	public IOPerformanceCounter getIoPerformanceCounter(int connectionType)
	{
		// connectionType outside 0 to 4 throws.
		return ioPerformanceCounters[connectionType];
	}

	public ConnectionCounterSimple getConnectionCounter(int connectionType)
	{
		return connectionCounters[connectionType];
	}

	public LicenseCounter getLicenseCounter(int licenseType)
	{
		// Negative types throw. 20 and above give null.
		if (licenseType < licenseCounters.length)
			return licenseCounters[licenseType];
		return null;
	}

	public LicenseSessionTracker getLicenseTracker(int licenseType)
	{
		if (licenseType < licenseTrackers.length)
			return licenseTrackers[licenseType];
		return null;
	}

	public ProtocolUsageSessionTracker getProtocolUsageTracker()
	{
		return protocolUsageTracker;
	}

	/**
	 * Kept in a set, so registering the same transcoder twice counts once in
	 * getTranscoderLicenseInUse.
	 */
	public void registerLiveStreamTranscoder(ILiveStreamTranscoder transcoder, byte[] licenseBytes)
	{
		synchronized (liveStreamTranscoders)
		{
			liveStreamTranscoders.add(transcoder);
		}
	}

	public void unregisterLiveStreamTranscoder(ILiveStreamTranscoder transcoder, byte[] licenseBytes)
	{
		synchronized (liveStreamTranscoders)
		{
			liveStreamTranscoders.remove(transcoder);
		}
	}

	public double getTimeRunningSeconds()
	{
		// Seconds since the last startServer, or since construction if it never started.
		return startTimer.getTimeSeconds();
	}

	public Properties getDynamicLogProperties()
	{
		return dynamicLogProperties;
	}

	public void setDynamicLogProperties(Properties dynamicLogProperties)
	{
		this.dynamicLogProperties = dynamicLogProperties;
	}

	/**
	 * True when the logging context of this name was set up before; the first call for a name marks it set up.
	 */
	public boolean isDynamicLogContextLoaded(String contextName)
	{
		synchronized (dynamicLogContexts)
		{
			return !dynamicLogContexts.add(contextName);
		}
	}

	public void updateLoggingDuration()
	{
		WMSLoggerFactory.putGlobalLogValue(Base64.subSequence(-61 - 55, ""), new Double(startTimer.getTime() / 1000.0D));
	}

	public String getRTMPTHeaderServer()
	{
		return null;
	}

	public String getHTTPHeaderServer()
	{
		return null;
	}

	/**
	 * True by default. Nothing in this class changes it.
	 */
	public boolean isAcceptWOWZConnections()
	{
		return acceptServerConnections;
	}

	public boolean isInitiateWOWZConnections()
	{
		return initiateServerConnections;
	}

	public String getAdminGUID()
	{
		return adminGUID;
	}

	public String getServerGUID()
	{
		return serverGUID;
	}

	public String getSessionGUID()
	{
		return sessionGUID;
	}

	// Licensed limits and features: none without a licence.

	public int getConnectionsMaximum()
	{
		return 0;
	}

	public int getPublishersMaximum()
	{
		return 0;
	}

	public boolean isHTTPOriginAvailable()
	{
		return false;
	}

	public boolean isRESTAPIAvailable()
	{
		return false;
	}

	public boolean isTranscoderWatermark()
	{
		return false;
	}

	public long getTranscoderLicenseTotal()
	{
		return 0;
	}

	public long getTranscoderLicenseInUse()
	{
		synchronized (liveStreamTranscoders)
		{
			return liveStreamTranscoders.size();
		}
	}

	public boolean isDVRAvailable()
	{
		return false;
	}

	public boolean isDVRInUse()
	{
		return false;
	}

	public boolean isDRMAvailable()
	{
		return false;
	}

	public boolean isDRMInUse()
	{
		return false;
	}

	/**
	 * Session counts of one licence type, handed to the licence report and cleared.
	 */
	public static class LicenseSessionTracker
	{
		/**
		 * Starts empty. getAndClear swaps in a new empty array, so the caller owns what it gets
		 * back.
		 */
		private long counts[] = new long[0];

		public synchronized long[] getAndClear(byte[] key)
		{
			long[] ret = counts;
			counts = new long[0];
			return ret;
		}
	}

	/**
	 * Protocol usage flags, handed to the licence report and cleared.
	 */
	public static class ProtocolUsageSessionTracker
	{
		/**
		 * Starts empty. getAndClear swaps in a new empty array, so the caller owns what it gets
		 * back.
		 */
		private boolean usage[][] = new boolean[0][];

		public synchronized boolean[][] getAndClear(byte[] key)
		{
			boolean[][] ret = usage;
			usage = new boolean[0][];
			return ret;
		}
	}
}
