package com.lanteza.wms.netconnection;

import static org.junit.Assert.assertNull;

import com.lanteza.wms.vhost.HostPortSSLConfig;
import com.lanteza.wms.vhost.ThreadPool;
import com.lanteza.wms.vhost.VHost;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;

import org.apache.mina.common.IoHandlerAdapter;
import org.junit.Test;

public class NetConnectionConnectionTest
{
	@Test
	public void aSecureConnectionWhoseKeyStoreFailsToLoadIsNotMadeInPlaintext() throws Exception
	{
		VHost vhost = new VHost("netconnection")
		{
			public ThreadPool getThreadPool()
			{
				return new ThreadPool(null, "netconnection-");
			}
		};
		HostPortSSLConfig config = new HostPortSSLConfig();
		config.setKeyStorePath(new File("target", "no-such-keystore.jks").getPath());
		config.setKeyStorePass("password");

		ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		try
		{
			NetConnectionConnection connection = new NetConnectionConnection(vhost);
			assertNull(connection.connect(null, "127.0.0.1", server.getLocalPort(), true, config, 2000, new IoHandlerAdapter()));
			assertNull(connection.connect(null, "127.0.0.1", server.getLocalPort(), true, config, 2000, new IoHandlerAdapter()));
		}
		finally
		{
			server.close();
		}
	}
}
