/*
 * Opens outbound TCP sessions through one lazily created Apache MINA SocketConnector and hands
 * each session's events to the handler the caller passes in. getInstance returns a shared
 * instance, created under a static lock. The constructor turns on address reuse and keep-alive in
 * the host/port settings, and getConnector copies those settings into the connector config on
 * first use. connect applies the timeout, optionally binds a local address, waits for the attempt
 * to finish, and returns the session or null after logging a RuntimeIOException.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.HostPortConfig;

import java.net.InetSocketAddress;

import org.apache.mina.common.ConnectFuture;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.RuntimeIOException;
import org.apache.mina.transport.socket.nio.SocketConnector;
import org.apache.mina.transport.socket.nio.SocketConnectorConfig;

public class RTPSessionDescriptionDataProviderBasicRTSPConnection
{
	private static RTPSessionDescriptionDataProviderBasicRTSPConnection instance = null;
	private static Object lock = new Object();

	public static RTPSessionDescriptionDataProviderBasicRTSPConnection getInstance()
	{
		synchronized(lock)
		{
			if (instance == null)
				instance = new RTPSessionDescriptionDataProviderBasicRTSPConnection();
			return instance;
		}
	}

	private SocketConnector connector = null;
	private SocketConnectorConfig cfg = null;
	private HostPortConfig hostPortConfig = new HostPortConfig();

	public RTPSessionDescriptionDataProviderBasicRTSPConnection()
	{
		hostPortConfig.setReuseAddress(true);
		hostPortConfig.setKeepAlive(true);
	}

	/**
	 * Creates connector and cfg together on the first call, so connect can use cfg right after
	 * calling this.
	 */
	final private SocketConnector getConnector()
	{
		if (connector == null)
		{
			connector = new SocketConnector();
			cfg = new SocketConnectorConfig();
			hostPortConfig.configureSocketConnector(cfg);
		}
		return connector;
	}

	public IoSession connect(IoHandlerAdapter handler, String hostname, int port, int connectTimeoutSec, String bindIPAddress)
	{
		IoSession session = null;
		try
		{
			SocketConnector connector = getConnector();
			// The timeout is written into the one shared cfg before every connect, so each call
			// runs with its own value.
			cfg.setConnectTimeout(connectTimeoutSec);
			ConnectFuture future;
			// With a bind address, local port 0 fixes the local interface but leaves the choice of
			// port to the system.
			if (bindIPAddress == null)
				future = connector.connect(new InetSocketAddress(hostname, port), handler, cfg);
			else
				future = connector.connect(new InetSocketAddress(hostname, port), new InetSocketAddress(bindIPAddress, 0), handler, cfg);
			// join blocks until the attempt ends; getSession then throws RuntimeIOException if it
			// failed, and the catch turns that into a logged error and a null return.
			future.join();
			session = future.getSession();
		}
		catch (RuntimeIOException e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPConnection.class).error(JSON.replace("", 57 * 53) + hostname + "" + port + JSON.replace("", 790 / 177), e);
		}
		return session;
	}

}
