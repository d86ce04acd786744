// Stand-in for MINA's org.apache.mina.transport.socket.nio.SocketAcceptor: listens on TCP addresses (suspend stops accepting, sessions stay).
package org.apache.mina.transport.socket.nio;

import java.io.IOException;
import java.net.SocketAddress;
import java.nio.channels.SelectionKey;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;

import org.apache.mina.common.IoAcceptor;
import org.apache.mina.common.IoHandler;
import org.apache.mina.common.IoServiceConfig;
import org.apache.mina.common.IoSession;

public class SocketAcceptor implements IoAcceptor
{
	private static int count = 0;

	private final NioProcessor processor;
	private final Map<SocketAddress, ServerSocketChannel> channels = new HashMap<SocketAddress, ServerSocketChannel>();
	private final Map<SocketAddress, Set<IoSession>> sessions = new HashMap<SocketAddress, Set<IoSession>>();
	private final Map<SocketAddress, IoServiceConfig> configs = new HashMap<SocketAddress, IoServiceConfig>();

	public SocketAcceptor()
	{
		processor = new NioProcessor("SocketAcceptor-" + (count++));
	}

	/**
	 * Both arguments are ignored: one selector thread serves every session, while MINA spreads
	 * sessions over processorCount I/O processors run by the executor.
	 */
	public SocketAcceptor(int processorCount, Executor executor)
	{
		this();
	}

	public void bind(SocketAddress address, IoHandler handler) throws IOException
	{
		bind(address, handler, new SocketAcceptorConfig());
	}

	public void bind(final SocketAddress address, final IoHandler handler, IoServiceConfig config) throws IOException
	{
		final IoServiceConfig cfg = config == null ? new SocketAcceptorConfig() : config;
		final ServerSocketChannel ssc = ServerSocketChannel.open();
		int backlog = 50;
		if (cfg instanceof SocketAcceptorConfig)
		{
			ssc.socket().setReuseAddress(((SocketAcceptorConfig)cfg).isReuseAddress());
			backlog = ((SocketAcceptorConfig)cfg).getBacklog();
		}
		ssc.socket().bind(address, backlog);
		ssc.configureBlocking(false);
		// an ephemeral port is known by the port it got
		final SocketAddress bound = (address instanceof java.net.InetSocketAddress && ((java.net.InetSocketAddress)address).getPort() == 0) ? ssc.socket().getLocalSocketAddress() : address;
		synchronized (this)
		{
			channels.put(bound, ssc);
			configs.put(bound, cfg);
			if (!sessions.containsKey(bound))
				sessions.put(bound, new HashSet<IoSession>());
		}
		final IOException[] failure = new IOException[1];
		final Object done = new Object();
		final boolean[] finished = new boolean[1];
		processor.execute(new Runnable()
		{
			public void run()
			{
				try
				{
					processor.register(ssc, SelectionKey.OP_ACCEPT, new NioProcessor.Handler()
					{
						public void ready(SelectionKey key) throws IOException
						{
							SocketChannel sc;
							while ((sc = ssc.accept()) != null)
								accepted(bound, sc, handler, cfg);
						}
					});
				}
				catch (IOException e)
				{
					failure[0] = e;
				}
				synchronized (done)
				{
					finished[0] = true;
					done.notifyAll();
				}
			}
		});
		synchronized (done)
		{
			while (!finished[0])
			{
				try
				{
					done.wait();
				}
				catch (InterruptedException e)
				{
					break;
				}
			}
		}
		if (failure[0] != null)
			throw failure[0];
	}

	private void accepted(SocketAddress address, SocketChannel sc, IoHandler handler, IoServiceConfig cfg)
	{
		try
		{
			final SocketSessionImpl s = new SocketSessionImpl(processor, sc, handler, cfg, address);
			synchronized (this)
			{
				Set<IoSession> set = sessions.get(address);
				if (set != null)
					set.add(s);
			}
			s.getCloseFuture();
			s.start();
		}
		catch (IOException e)
		{
			try
			{
				sc.close();
			}
			catch (IOException e2)
			{
			}
		}
	}

	// stops accepting on the address; its sessions go on
	public void suspend(SocketAddress address) throws IOException
	{
		ServerSocketChannel ssc;
		synchronized (this)
		{
			ssc = channels.remove(address);
		}
		if (ssc != null)
			ssc.close();
	}

	public void unbind(SocketAddress address)
	{
		try
		{
			suspend(address);
		}
		catch (IOException e)
		{
		}
		Set<IoSession> set;
		IoServiceConfig cfg;
		synchronized (this)
		{
			set = sessions.remove(address);
			cfg = configs.remove(address);
		}
		boolean disconnect = !(cfg instanceof SocketAcceptorConfig) || ((SocketAcceptorConfig)cfg).isDisconnectOnUnbind();
		if (set != null && disconnect)
			for (IoSession s : new HashSet<IoSession>(set))
				s.close();
	}

	public void unbindAll()
	{
		Set<SocketAddress> all;
		synchronized (this)
		{
			all = new HashSet<SocketAddress>(configs.keySet());
		}
		for (SocketAddress a : all)
			unbind(a);
	}

	public synchronized Set<SocketAddress> getManagedServiceAddresses()
	{
		return new HashSet<SocketAddress>(channels.keySet());
	}

	public synchronized boolean isManaged(SocketAddress address)
	{
		return channels.containsKey(address);
	}

	public synchronized Set<IoSession> getManagedSessions(SocketAddress address)
	{
		Set<IoSession> ret = new HashSet<IoSession>();
		Set<IoSession> set = sessions.get(address);
		if (set != null)
			for (IoSession s : set)
				if (s.isConnected())
					ret.add(s);
		return ret;
	}
}
