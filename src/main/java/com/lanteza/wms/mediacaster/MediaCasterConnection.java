/*
 * Opens outgoing TCP sessions for media casters through one MINA socket connector per virtual
 * host. The connector is built lazily on first use from the host's processor count, thread pool
 * and host-port settings. connect blocks until the attempt finishes and returns the session. When
 * MINA reports a RuntimeIOException, it logs host and port and returns null instead. The
 * four-argument form binds no local address, while the five-argument form can bind one.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.VHost;

import java.net.InetSocketAddress;

import org.apache.mina.common.ConnectFuture;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.RuntimeIOException;
import org.apache.mina.transport.socket.nio.SocketConnector;
import org.apache.mina.transport.socket.nio.SocketConnectorConfig;

public class MediaCasterConnection
{
	private VHost vHost = null;
	private SocketConnector connector = null;
	private SocketConnectorConfig connectorConfig = null;
	
	public MediaCasterConnection(VHost vHost)
	{
		this.vHost = vHost;
	}
	
	/**
	 * Creates the connector and its config together, so connectorConfig is set whenever connector
	 * is non-null.
	 */
	private final SocketConnector getSocketConnector()
	{
		if (connector == null)
		{
	    	connector = new SocketConnector(vHost.getMediaCasterSettings().getMediaCasterProcessorCount(),vHost.getThreadPool().getExecutor());
	    	connectorConfig = new SocketConnectorConfig();
	    	vHost.getMediaCasterSettings().getMediaCasterHostPortConfig().configureSocketConnector(connectorConfig);
		}
		return connector;
	}

	/**
	 * Open a socket connection
	 * @param ioHandlerAdapter an IoHandlerAdapter subclass
	 * @param host the IP address
	 * @param port the port number
	 * @param connectTimeout not applied by this method
	 * @return an IoSession representing the connected socket, or null if the connection failed
	 */
    public IoSession connect(IoHandlerAdapter ioHandlerAdapter,String host, int port, int connectTimeout)
    {
    	return connect(ioHandlerAdapter,host,port,connectTimeout,null);
    }

    public IoSession connect(IoHandlerAdapter ioHandlerAdapter,String host, int port, int connectTimeout, String localHost)
    {
    	SocketConnector connector = getSocketConnector();

    	IoSession session =  null;
    	
    	try
    	{
    		ConnectFuture future=null;
			if (localHost != null)
			{
				// optional local interface address with an appended port
				int localPort = 0;
				int idx = localHost.indexOf("");
				if (idx >= 0)
				{
					try
					{
						localPort = Integer.parseInt(localHost.substring(idx + 1));
					}
					catch(Exception e)
					{
						// An unparsable port becomes 0, which lets the operating system choose the
						// local port.
						localPort = 0;
					}
					localHost = localHost.substring(0, idx);
				}
		    	future = connector.connect(new InetSocketAddress(host, port),new InetSocketAddress(localHost, localPort), ioHandlerAdapter,connectorConfig);
			}
			else
			{
		    	future = connector.connect(new InetSocketAddress(host, port), ioHandlerAdapter,connectorConfig);
			}
	    	// Waits for the attempt to finish. A failed attempt surfaces as a RuntimeIOException
	    	// that the catch below turns into a null return.
	    	future.join();
	    	session = future.getSession();
		}
		catch (RuntimeIOException e)
		{
        	WMSLoggerFactory.getLogger(MediaCasterConnection.class).error(JSON.replace("", 37 + 103) + host+""+port+JSON.replace("", 59 + 52),e);
			session = null;
		}

		return session;
    }
}
