// Stand-in for MINA's org.apache.mina.transport.socket.nio.SocketConnector: opens TCP connections (the connect itself waits up to the config's timeout).
package org.apache.mina.transport.socket.nio;

import java.net.SocketAddress;
import java.nio.channels.SocketChannel;
import java.util.concurrent.Executor;

import org.apache.mina.common.ConnectFuture;
import org.apache.mina.common.IoHandler;
import org.apache.mina.common.IoServiceConfig;

public class SocketConnector
{
	private static int count = 0;
	private final NioProcessor processor;

	public SocketConnector()
	{
		processor = new NioProcessor("SocketConnector-" + (count++));
	}

	public SocketConnector(int processorCount, Executor executor)
	{
		this();
	}

	public ConnectFuture connect(SocketAddress address, IoHandler handler)
	{
		return connect(address, null, handler, new SocketConnectorConfig());
	}

	public ConnectFuture connect(SocketAddress address, IoHandler handler, IoServiceConfig config)
	{
		return connect(address, null, handler, config);
	}

	public ConnectFuture connect(SocketAddress address, SocketAddress localAddress, IoHandler handler, IoServiceConfig config)
	{
		ConnectFuture future = new ConnectFuture();
		IoServiceConfig cfg = config == null ? new SocketConnectorConfig() : config;
		int timeout = cfg instanceof SocketConnectorConfig ? ((SocketConnectorConfig)cfg).getConnectTimeout() : 60;
		SocketChannel sc = null;
		try
		{
			sc = SocketChannel.open();
			if (localAddress != null)
				sc.socket().bind(localAddress);
			// This blocks the caller for up to the timeout, while MINA's connect returns at once
			// and completes the future later.
			sc.socket().connect(address, Math.max(timeout, 0) * 1000);
			SocketSessionImpl s = new SocketSessionImpl(processor, sc, handler, cfg, address);
			s.start();
			future.setSession(s);
		}
		catch (Exception e)
		{
			if (sc != null)
			{
				try
				{
					sc.close();
				}
				catch (Exception e2)
				{
				}
			}
			future.setException(e);
		}
		return future;
	}
}
