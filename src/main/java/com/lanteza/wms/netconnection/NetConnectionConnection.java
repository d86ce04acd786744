/*
 * Opens outbound RTMP socket connections for a virtual host using MINA. Connectors are created
 * lazily and cached per key: one for plain connections and one for each SSL configuration. Each
 * connector gets the host's socket settings, an optional client-mode SSL filter and the RTMP
 * codec. connect fetches or builds the connector it needs, sets the timeout, optionally binds a
 * local address, then blocks until the attempt ends and returns the session, or null on any
 * failure.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpServerProtocolCodecFactory;
import com.lanteza.wms.vhost.HostPortSSLConfig;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.WowzaSSLContextFactory;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLContext;

import org.apache.mina.common.ConnectFuture;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.RuntimeIOException;
import org.apache.mina.filter.SSLFilter;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.nio.SocketConnector;
import org.apache.mina.transport.socket.nio.SocketConnectorConfig;

public class NetConnectionConnection
{
	public static final String SSLFILTER_NAME = "";

	/**
	 * One cached connector and the config that carries its filter chain; all connections under the
	 * same key share both.
	 */
	class InternalConnection
	{
		private SocketConnector connector = null;
		private SocketConnectorConfig connectorConfig = null;
	}
	
	private VHost vhost = null;

	/**
	 * Guards the connections map and the creation of connectors.
	 */
	private Object lock = new Object();

	private Map<String, InternalConnection> connections = new HashMap<String, InternalConnection>();
	
	public NetConnectionConnection(VHost vhost)
	{
		this.vhost = vhost;
	}
	
	/**
	 * The cache key depends on whether SSL is used and, for SSL, on the config's unique id, so SSL
	 * connections without a config share one entry. Returns null when no SSL filter could be made.
	 */
	private final InternalConnection getInternalConnection(boolean sslConnection, HostPortSSLConfig config)
	{
		String ix = JSON.replace("", 59 * 63);
		
		if (sslConnection)
		{
			ix = JSON.replace("", 49 * 15);
			if (config != null)
				ix+=Base64.subSequence(869 / 242, "")+config.getUniqueId()+"";
		}
		
		InternalConnection internalConnection = null;

		// Lookup and creation happen under one lock, so concurrent callers with the same key end
		// up sharing a single connector.
		synchronized(lock)
		{
			internalConnection = connections.get(ix);
			
			if (internalConnection == null)
			{
				internalConnection = new InternalConnection();
				// The entry is stored before setup finishes; if SSL setup fails it is removed
				// again, so a later call retries.
				connections.put(ix, internalConnection);
				
				internalConnection.connector = new SocketConnector(vhost.getNetConnectionProcessorCount(), vhost.getThreadPool().getExecutor());
				internalConnection.connectorConfig = new SocketConnectorConfig();
				
				vhost.getNetConnectionHostPortConfig().configureSocketConnector(internalConnection.connectorConfig);
							    
			    // configure ssl
				if (sslConnection)
			    {
					SSLFilter filter = null;

			    	try
					{
						String keyStore = config==null?null:config.getKeyStorePath();
			    		String password = config==null?null:config.getKeyStorePass();
						String[] cipherSuites = config==null?null:config.getCipherSuites();
						String[] enableProtocols = config==null?null:config.getProtocols();

			    		SSLContext context = null;
			    		// With both a keystore path and a password, the context is built from the
			    		// keystore; otherwise a default context is initialised with null managers,
			    		// which makes JSSE use its defaults.
			    		if (keyStore != null && password != null)
			    			context = WowzaSSLContextFactory.createServerContext(keyStore, password, config.getKeyStoreType(), config.getSSLProtocol(), config.getAlgorithm());
			    		else
			    		{
			    			context = SSLContext.getInstance(Base64.subSequence(-37 - -50, ""));
			    			if (context != null)
			    				context.init(null, null, null);
			    		}

			    		if (context != null)
			    		{
							filter = new SSLFilter(context);
							if (filter != null)
							{
								// Client mode because this side opens the connection; cipher
								// suites and protocols are restricted only when the config lists
								// them.
								filter.setUseClientMode(true);

								if (cipherSuites != null)
									filter.setEnabledCipherSuites(cipherSuites);
								if (enableProtocols != null)
									filter.setEnabledProtocols(enableProtocols);
							}
			    		}
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(NetConnectionConnection.class).warn(JSON.replace("", 12 - 7), e);
					}
			    	
			    	if (filter != null)
			    		internalConnection.connectorConfig.getFilterChain().addLast(Base64.subSequence(66 + 5, ""), filter);
			    	else
			    	{
			    		connections.remove(ix);
			    		return null;
			    	}
			    }

				// The codec is added after the SSL filter, so incoming bytes are decrypted before
				// RTMP decoding.
				internalConnection.connectorConfig.getFilterChain().addLast(JSON.replace("", 9 * 33), new ProtocolCodecFilter(new RtmpServerProtocolCodecFactory()));
				
			}
		}
		
		return internalConnection;
	}

	public IoSession connect(INetConnection conn, String hostname, int port, int timeout)
	{
		return connect(conn, hostname, port, false, null, timeout, null, null);
	}

	public IoSession connect(INetConnection conn, String hostname, int port, boolean sslConnection, HostPortSSLConfig config, int timeout)
	{
		return connect(conn, hostname, port, sslConnection, config, timeout, null, null);
	}

	public IoSession connect(INetConnection conn, String hostname, int port, boolean sslConnection, HostPortSSLConfig config, int timeout, IoHandlerAdapter ioHandler)
	{
		return connect(conn, hostname, port, sslConnection, config, timeout, ioHandler, null);
	}

	public IoSession connect(INetConnection conn, String hostname, int port, boolean sslConnection, HostPortSSLConfig config, int timeout, IoHandlerAdapter ioHandler, String inipaddr)
	{
		IoSession ioSession = null;
		InternalConnection internalConnection = getInternalConnection(sslConnection, config);
		
		if (internalConnection != null)
		{			
			try
			{
				// default to the standard session handler
				if (ioHandler == null)
					ioHandler = new NetConnectionSessionHandler(conn);

				// The timeout is given in milliseconds and MINA takes seconds; integer division
				// truncates, e.g. 2500 gives 2 and 500 gives 0, which is raised to 1. The value is
				// set on the shared config, so it applies to later connections through that
				// connector as well.
				int connTimeout = (int) (timeout / 1000);
				if (connTimeout == 0)
					connTimeout = 1;
				
				internalConnection.connectorConfig.setConnectTimeout(connTimeout);
				
				ConnectFuture future = null;
				// The local address may carry a port after a separator; that part is parsed as the
				// local port, falling back to 0 on a bad number, and the rest becomes the local
				// host.
				if (inipaddr != null)
				{
					int iport = 0;
					int ix = inipaddr.indexOf("");
					if (ix >= 0)
					{
						try
						{
							iport = Integer.parseInt(inipaddr.substring(ix+1));
						}
						catch(Exception e)
						{
							iport = 0;
						}
						inipaddr = inipaddr.substring(0, ix);
					}
					
					future = internalConnection.connector.connect(new InetSocketAddress(hostname, port), new InetSocketAddress(inipaddr, iport), ioHandler, internalConnection.connectorConfig);
				}
				else
					future = internalConnection.connector.connect(new InetSocketAddress(hostname, port), ioHandler, internalConnection.connectorConfig);
				
				if (future != null)
				{
					// join blocks until the attempt finishes. A failed connect surfaces from
					// getSession as RuntimeIOException and is logged at info; other errors are
					// logged with their stack trace. Both cases return null.
					future.join();
					ioSession = future.getSession();
				}
			}
			catch (RuntimeIOException e2)
			{
				WMSLoggerFactory.getLogger(NetConnectionConnection.class).info(Base64.subSequence(42 - -12, "") + hostname +  "" + port + Base64.subSequence(551 / 89, "")+sslConnection + "");
				ioSession = null;
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(NetConnectionConnection.class).warn(Base64.subSequence(87 + 8, "") + hostname +  "" + port +  JSON.replace("", 20 + 35)+sslConnection + JSON.replace("", 88 + 67), e);
				ioSession = null;
			}
		}
		
		return ioSession;
	}

}
