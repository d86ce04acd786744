// Stand-in for MINA's org.apache.mina.transport.socket.nio.support.DatagramSessionImpl (public here): a UDP session; writes are sent at once, to the remote address or a given one.
package org.apache.mina.transport.socket.nio.support;

import java.io.IOException;
import java.net.SocketAddress;
import java.nio.channels.DatagramChannel;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoFilter;
import org.apache.mina.common.IoHandler;
import org.apache.mina.common.IoServiceConfig;
import org.apache.mina.common.IoSessionConfig;
import org.apache.mina.common.WriteFuture;
import org.apache.mina.common.support.BaseIoSession;

public class DatagramSessionImpl extends BaseIoSession
{
	private final Object processor;
	private final DatagramChannel channel;
	private final IoHandler handler;
	private final IoServiceConfig config;
	private final SocketAddress serviceAddress;
	private final SocketAddress remoteAddress;
	private final boolean ownsChannel;

	public DatagramSessionImpl(Object processor, DatagramChannel channel, IoHandler handler, IoServiceConfig config, SocketAddress serviceAddress, SocketAddress remoteAddress, boolean ownsChannel)
	{
		this.processor = processor;
		this.channel = channel;
		this.handler = handler;
		this.config = config;
		this.serviceAddress = serviceAddress;
		this.remoteAddress = remoteAddress;
		this.ownsChannel = ownsChannel;
		config.getFilterChain().copyTo(filterChain);
	}

	public void start()
	{
		filterChain.fireSessionCreated(this);
		filterChain.fireSessionOpened(this);
	}

	public void received(ByteBuffer buf)
	{
		bytesRead(buf.remaining());
		filterChain.fireMessageReceived(this, buf);
	}

	public WriteFuture write(Object message, SocketAddress destination)
	{
		WriteFuture future = new WriteFuture(this);
		if (closing)
		{
			future.setWritten(false);
			return future;
		}
		filterChain.fireFilterWrite(this, new IoFilter.WriteRequest(message, future, destination));
		return future;
	}

	protected void flushRequested()
	{
		while (true)
		{
			QueuedWrite qw = firstWrite();
			if (qw == null)
				return;
			int n = 0;
			try
			{
				SocketAddress dst = qw.request.getDestination() != null ? qw.request.getDestination() : remoteAddress;
				for (java.nio.ByteBuffer b : qw.buffers)
				{
					if (dst == null || channel.isConnected())
						n += channel.write(b);
					else
						n += channel.send(b, dst);
				}
			}
			catch (IOException e)
			{
				filterChain.fireExceptionCaught(this, e);
			}
			qw.written = qw.total - n;
			bytesWritten(qw, n);
		}
	}

	protected void closeChannel()
	{
		if (ownsChannel)
		{
			try
			{
				channel.close();
			}
			catch (IOException e)
			{
			}
		}
		closed();
	}

	public IoHandler getHandler() { return handler; }
	public IoSessionConfig getConfig() { return config.getSessionConfig(); }
	public SocketAddress getRemoteAddress() { return remoteAddress; }
	public SocketAddress getLocalAddress() { return channel.socket().getLocalSocketAddress(); }
	public SocketAddress getServiceAddress() { return serviceAddress; }
}
