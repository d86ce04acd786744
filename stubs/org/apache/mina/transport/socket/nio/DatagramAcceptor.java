// Stand-in for MINA's org.apache.mina.transport.socket.nio.DatagramAcceptor: a UDP socket per bound address, one session per remote address.
package org.apache.mina.transport.socket.nio;

import java.io.IOException;
import java.net.SocketAddress;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoAcceptor;
import org.apache.mina.common.IoHandler;
import org.apache.mina.common.IoServiceConfig;
import org.apache.mina.common.IoSession;
import org.apache.mina.transport.socket.nio.support.DatagramSessionImpl;

public class DatagramAcceptor implements IoAcceptor
{
	private static int count = 0;

	private class Binding
	{
		DatagramChannel channel;
		IoHandler handler;
		IoServiceConfig config;
		Map<SocketAddress, DatagramSessionImpl> sessions = new HashMap<SocketAddress, DatagramSessionImpl>();
	}

	private final NioProcessor processor;
	private final Map<SocketAddress, Binding> bindings = new HashMap<SocketAddress, Binding>();

	public DatagramAcceptor()
	{
		processor = new NioProcessor("DatagramAcceptor-" + (count++));
	}

	public DatagramAcceptor(Executor executor)
	{
		// The executor is ignored and this stub's own processor thread is used, unlike MINA, which
		// runs its I/O work on the given executor.
		this();
	}

	public void bind(SocketAddress address, IoHandler handler) throws IOException
	{
		bind(address, handler, new DatagramAcceptorConfig());
	}

	public void bind(final SocketAddress address, IoHandler handler, IoServiceConfig config) throws IOException
	{
		final Binding b = new Binding();
		b.handler = handler;
		b.config = config == null ? new DatagramAcceptorConfig() : config;
		b.channel = DatagramChannel.open();
		DatagramSessionConfigImpl sc = (DatagramSessionConfigImpl)b.config.getSessionConfig();
		b.channel.socket().setReuseAddress(sc.isReuseAddress());
		sc.apply(b.channel.socket());
		b.channel.socket().bind(address);
		b.channel.configureBlocking(false);
		synchronized (this)
		{
			bindings.put(address, b);
		}
		processor.execute(new Runnable()
		{
			public void run()
			{
				try
				{
					processor.register(b.channel, SelectionKey.OP_READ, new NioProcessor.Handler()
					{
						public void ready(SelectionKey key) throws IOException
						{
							while (true)
							{
								ByteBuffer buf = ByteBuffer.allocate(65536);
								SocketAddress remote = b.channel.receive(buf.buf());
								if (remote == null)
									return;
								buf.flip();
								DatagramSessionImpl s;
								boolean isNew = false;
								synchronized (DatagramAcceptor.this)
								{
									s = b.sessions.get(remote);
									if (s == null)
									{
										s = new DatagramSessionImpl(processor, b.channel, b.handler, b.config, address, remote, false);
										b.sessions.put(remote, s);
										isNew = true;
									}
								}
								if (isNew)
									s.start();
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
	}

	public void unbind(SocketAddress address)
	{
		Binding b;
		synchronized (this)
		{
			b = bindings.remove(address);
		}
		if (b == null)
			return;
		boolean disconnect = !(b.config instanceof DatagramAcceptorConfig) || ((DatagramAcceptorConfig)b.config).isDisconnectOnUnbind();
		if (disconnect)
			for (DatagramSessionImpl s : b.sessions.values())
				s.close();
		try
		{
			b.channel.close();
		}
		catch (IOException e)
		{
		}
	}

	public void unbindAll()
	{
		Set<SocketAddress> all;
		synchronized (this)
		{
			all = new HashSet<SocketAddress>(bindings.keySet());
		}
		for (SocketAddress a : all)
			unbind(a);
	}

	public synchronized Set<SocketAddress> getManagedServiceAddresses()
	{
		return new HashSet<SocketAddress>(bindings.keySet());
	}

	public synchronized boolean isManaged(SocketAddress address)
	{
		return bindings.containsKey(address);
	}

	public synchronized Set<IoSession> getManagedSessions(SocketAddress address)
	{
		Binding b = bindings.get(address);
		return b == null ? new HashSet<IoSession>() : new HashSet<IoSession>(b.sessions.values());
	}
}
