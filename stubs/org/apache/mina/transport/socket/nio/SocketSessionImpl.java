// Part of the MINA stand-in: a TCP session on a non-blocking SocketChannel.
package org.apache.mina.transport.socket.nio;

import java.io.IOException;
import java.net.SocketAddress;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoHandler;
import org.apache.mina.common.IoServiceConfig;
import org.apache.mina.common.IoSessionConfig;
import org.apache.mina.common.support.BaseIoSession;

class SocketSessionImpl extends BaseIoSession implements NioProcessor.Handler
{
	private final NioProcessor processor;
	private final SocketChannel channel;
	private final IoHandler handler;
	private final SocketSessionConfigImpl config;
	private final SocketAddress serviceAddress;
	private final SocketAddress remoteAddress;
	private final SocketAddress localAddress;
	private SelectionKey key;
	private boolean channelClosed = false;

	SocketSessionImpl(NioProcessor processor, SocketChannel channel, IoHandler handler, IoServiceConfig serviceConfig, SocketAddress serviceAddress) throws IOException
	{
		this.processor = processor;
		this.channel = channel;
		this.handler = handler;
		this.config = ((SocketSessionConfigImpl)serviceConfig.getSessionConfig()).copy();
		this.serviceAddress = serviceAddress;
		this.remoteAddress = channel.socket().getRemoteSocketAddress();
		this.localAddress = channel.socket().getLocalSocketAddress();
		config.apply(channel.socket());
		channel.configureBlocking(false);
		serviceConfig.getFilterChain().copyTo(filterChain);
	}

	// registers for reads and fires created and opened (on the processor thread)
	void start()
	{
		processor.execute(new Runnable()
		{
			public void run()
			{
				try
				{
					key = processor.register(channel, SelectionKey.OP_READ, SocketSessionImpl.this);
					processor.addSession(SocketSessionImpl.this);
					filterChain.fireSessionCreated(SocketSessionImpl.this);
					filterChain.fireSessionOpened(SocketSessionImpl.this);
					flush();
				}
				catch (IOException e)
				{
					closeNow();
				}
			}
		});
	}

	public void ready(SelectionKey k) throws IOException
	{
		if (k.isReadable())
			read();
		if (k.isValid() && k.isWritable())
			flush();
	}

	private void read()
	{
		try
		{
			ByteBuffer buf = ByteBuffer.allocate(Math.max(config.getReadBufferSize(), 1024));
			int n = channel.read(buf.buf());
			if (n < 0)
			{
				closeNow();
				return;
			}
			if (n == 0)
				return;
			buf.flip();
			bytesRead(n);
			filterChain.fireMessageReceived(this, buf);
		}
		catch (IOException e)
		{
			filterChain.fireExceptionCaught(this, e);
			closeNow();
		}
	}

	private void flush()
	{
		if (channelClosed || key == null)
			return;
		try
		{
			while (true)
			{
				QueuedWrite qw = firstWrite();
				if (qw == null)
				{
					if (key.isValid())
						key.interestOps(SelectionKey.OP_READ);
					return;
				}
				long n = channel.write(qw.buffers);
				bytesWritten(qw, (int)n);
				if (qw.written < qw.total)
				{
					if (key.isValid())
						key.interestOps(SelectionKey.OP_READ | SelectionKey.OP_WRITE);
					return;
				}
			}
		}
		catch (IOException e)
		{
			filterChain.fireExceptionCaught(this, e);
			closeNow();
		}
	}

	protected void flushRequested()
	{
		processor.execute(new Runnable()
		{
			public void run()
			{
				flush();
			}
		});
	}

	protected void closeChannel()
	{
		processor.execute(new Runnable()
		{
			public void run()
			{
				flush();
				closeNow();
			}
		});
	}

	private void closeNow()
	{
		if (channelClosed)
			return;
		channelClosed = true;
		closing = true;
		if (key != null)
			key.cancel();
		try
		{
			channel.close();
		}
		catch (IOException e)
		{
		}
		processor.removeSession(this);
		closed();
	}

	public IoHandler getHandler() { return handler; }
	public IoSessionConfig getConfig() { return config; }
	public SocketAddress getRemoteAddress() { return remoteAddress; }
	public SocketAddress getLocalAddress() { return localAddress; }
	public SocketAddress getServiceAddress() { return serviceAddress; }

	public String toString()
	{
		return "(SOCKET, R: " + remoteAddress + ", L: " + localAddress + ")";
	}
}
