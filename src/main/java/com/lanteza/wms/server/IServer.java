package com.lanteza.wms.server;

import java.util.List;
import java.util.Properties;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.RandomIdGenerator;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.transport.udp.UDPPortManager;
import com.lanteza.wms.transport.udp.UDPPortSharingManager;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.ThreadPool;
import com.lanteza.wms.vhost.VHostList;

/**
 * Server configuration, vhost lifecycle, thread pools, counters and licensed limits.
 */
public interface IServer
{
	public WMSProperties getProperties();

	public WMSProperties getManagerProperties();

	public String getVersion();

	public VHostList getVHostList();

	public void reloadVHostConfig();

	public boolean isVHostRunning(String vhostName);

	public void startVHost(String vhostName);

	public void stopVHost(String vhostName);

	public void stopServer();

	public void addServerListener(IServerNotify listener);

	public ServerTuningHandler getTuningHandler();

	public int getCoreHandlerPoolSize();

	public void setCoreHandlerPoolSize(int coreHandlerPoolSize);

	public int getCoreTransportPoolSize();

	public void setCoreTransportPoolSize(int coreTransportPoolSize);

	/**
	 * In Server, both pools are null until startServer has run.
	 */
	public ThreadPool getHandlerThreadPool();

	public ThreadPool getTransportThreadPool();

	public HostPort getCommandInterfaceHostPort();

	public void setCommandInterfaceHostPort(HostPort hostPort);

	public CommandInterfaceCommandHandler getCommandInterfaceCommandHandler();

	public String getDefaultStreamPrefix();

	public void setDefaultStreamPrefix(String defaultStreamPrefix);

	public String[] getUserAgents();

	public void setUserAgents(String[] userAgents);

	public List<String> getAdminInterfaceObjectList();

	public boolean isRestServerEnabled();

	public void setRestServerEnabled(boolean restServerEnabled);

	public UDPPortManager getUDPPortManager();

	public UDPPortSharingManager getUDPPortSharingManager();

	public RandomIdGenerator getClientIdGenerator();

	public ConnectionCounter getConnectionCounter();

	public IOPerformanceCounter getIoPerformanceCounter();

	/**
	 * In Server, connectionType must be 0 to 4, or the call throws.
	 */
	public IOPerformanceCounter getIoPerformanceCounter(int connectionType);

	public ConnectionCounterSimple getConnectionCounter(int connectionType);

	/**
	 * In Server, types 20 and above give null.
	 */
	public LicenseCounter getLicenseCounter(int licenseType);

	public double getTimeRunningSeconds();

	public Properties getDynamicLogProperties();

	public void setDynamicLogProperties(Properties dynamicLogProperties);

	/**
	 * In Server, the first call for a name returns false and marks it loaded.
	 */
	public boolean isDynamicLogContextLoaded(String contextName);

	public void updateLoggingDuration();

	public String getRTMPTHeaderServer();

	public String getHTTPHeaderServer();

	public boolean isAcceptWOWZConnections();

	public boolean isInitiateWOWZConnections();

	public String getAdminGUID();

	public String getServerGUID();

	public String getSessionGUID();

	public int getConnectionsMaximum();

	public int getPublishersMaximum();

	public boolean isHTTPOriginAvailable();

	public boolean isRESTAPIAvailable();

	public boolean isTranscoderWatermark();

	public long getTranscoderLicenseTotal();

	public long getTranscoderLicenseInUse();

	public boolean isDVRAvailable();

	public boolean isDVRInUse();

	public boolean isDRMAvailable();

	public boolean isDRMInUse();
}
