// Stand-in for MINA's org.apache.mina.transport.socket.nio.DatagramConnector: a UDP socket bound locally and connected to one remote address.
package org.apache.mina.transport.socket.nio;

import java.io.IOException;
import java.net.SocketAddress;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.util.concurrent.Executor;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.ConnectFuture;
import org.apache.mina.common.IoHandler;
import org.apache.mina.common.IoServiceConfig;
import org.apache.mina.transport.socket.nio.support.DatagramSessionImpl;

public class DatagramConnector
{
	private static int count = 0;
	private final NioProcessor processor;

	public DatagramConnector()
	{
		processor = new NioProcessor("DatagramConnector-" + (count++));
	}

	public DatagramConnector(Executor executor)
	{
		// The executor is ignored here, unlike MINA, which runs the connector's I/O work on it.
		this();
	}

	public ConnectFuture connect(SocketAddress address, IoHandler handler, IoServiceConfig config)
	{
		return connect(address, null, handler, config);
	}

	public ConnectFuture connect(SocketAddress address, SocketAddress localAddress, IoHandler handler, IoServiceConfig config)
	{
		ConnectFuture future = new ConnectFuture();
		try
		{
			IoServiceConfig cfg = config == null ? new DatagramConnectorConfig() : config;
			final DatagramChannel channel = DatagramChannel.open();
			DatagramSessionConfigImpl sc = (DatagramSessionConfigImpl)cfg.getSessionConfig();
			channel.socket().setReuseAddress(sc.isReuseAddress());
			sc.apply(channel.socket());
			if (localAddress != null)
				channel.socket().bind(localAddress);
			if (address != null)
				channel.connect(address);
			channel.configureBlocking(false);
			final DatagramSessionImpl s = new DatagramSessionImpl(processor, channel, handler, cfg, address, address, true);
			processor.execute(new Runnable()
			{
				public void run()
				{
					try
					{
						processor.register(channel, SelectionKey.OP_READ, new NioProcessor.Handler()
						{
							public void ready(SelectionKey key) throws IOException
							{
								while (true)
								{
									ByteBuffer buf = ByteBuffer.allocate(65536);
									SocketAddress remote = channel.receive(buf.buf());
									if (remote == null)
										return;
									buf.flip();
									s.received(buf);
								}
							}
						});
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
				}
			});
			s.start();
			future.setSession(s);
		}
		catch (Exception e)
		{
			future.setException(e);
		}
		return future;
	}
}
