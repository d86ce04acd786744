// Stand-in for MINA's org.apache.mina.filter.SSLFilter: TLS for a session on javax.net.ssl.SSLEngine
// (bytes from the socket are unwrapped before the filters after it, bytes written are wrapped after them).
package org.apache.mina.filter;

import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLException;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoFilter;
import org.apache.mina.common.IoFilterAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.transport.socket.nio.FastMinaMessage;

public class SSLFilter extends IoFilterAdapter
{
	private static final String STATE = SSLFilter.class.getName() + ".state";

	private final SSLContext context;
	private boolean useClientMode = false;
	private boolean needClientAuth = false;
	private boolean wantClientAuth = false;
	private String[] enabledCipherSuites = null;
	private String[] enabledProtocols = null;

	private static class State
	{
		SSLEngine engine;
		java.nio.ByteBuffer netIn = java.nio.ByteBuffer.allocate(0);
		boolean handshakeComplete = false;
		List<IoFilter.WriteRequest> pendingWrites = new ArrayList<IoFilter.WriteRequest>();
	}

	public SSLFilter(SSLContext context)
	{
		this.context = context;
	}

	public boolean isUseClientMode() { return useClientMode; }
	public void setUseClientMode(boolean useClientMode) { this.useClientMode = useClientMode; }
	public boolean isNeedClientAuth() { return needClientAuth; }
	public void setNeedClientAuth(boolean needClientAuth) { this.needClientAuth = needClientAuth; }
	public boolean isWantClientAuth() { return wantClientAuth; }
	public void setWantClientAuth(boolean wantClientAuth) { this.wantClientAuth = wantClientAuth; }
	public String[] getEnabledCipherSuites() { return enabledCipherSuites; }
	public void setEnabledCipherSuites(String[] suites) { this.enabledCipherSuites = suites; }
	public String[] getEnabledProtocols() { return enabledProtocols; }
	public void setEnabledProtocols(String[] protocols) { this.enabledProtocols = protocols; }

	public boolean isHandshakeComplete(IoSession session)
	{
		State st = (State)session.getAttribute(STATE);
		return st != null && st.handshakeComplete;
	}

	private State state(NextFilter next, IoSession session) throws SSLException
	{
		synchronized (session)
		{
			State st = (State)session.getAttribute(STATE);
			if (st == null)
			{
				st = new State();
				st.engine = context.createSSLEngine();
				st.engine.setUseClientMode(useClientMode);
				if (!useClientMode)
				{
					if (needClientAuth)
						st.engine.setNeedClientAuth(true);
					else if (wantClientAuth)
						st.engine.setWantClientAuth(true);
				}
				if (enabledCipherSuites != null)
					st.engine.setEnabledCipherSuites(enabledCipherSuites);
				if (enabledProtocols != null)
					st.engine.setEnabledProtocols(enabledProtocols);
				st.engine.beginHandshake();
				session.setAttribute(STATE, st);
			}
			return st;
		}
	}

	public void sessionOpened(NextFilter next, IoSession session) throws Exception
	{
		State st = state(next, session);
		if (useClientMode)
		{
			synchronized (st)
			{
				handshake(next, session, st);
			}
		}
		next.sessionOpened(session);
	}

	public void messageReceived(NextFilter next, IoSession session, Object message) throws Exception
	{
		if (!(message instanceof ByteBuffer))
		{
			next.messageReceived(session, message);
			return;
		}
		State st = state(next, session);
		List<ByteBuffer> appData = new ArrayList<ByteBuffer>();
		synchronized (st)
		{
			java.nio.ByteBuffer in = ((ByteBuffer)message).buf();
			java.nio.ByteBuffer all = java.nio.ByteBuffer.allocate(st.netIn.remaining() + in.remaining());
			all.put(st.netIn).put(in).flip();
			st.netIn = all;
			while (true)
			{
				java.nio.ByteBuffer app = java.nio.ByteBuffer.allocate(st.engine.getSession().getApplicationBufferSize() + 64);
				SSLEngineResult r = st.engine.unwrap(st.netIn, app);
				app.flip();
				if (app.hasRemaining())
				{
					byte[] b = new byte[app.remaining()];
					app.get(b);
					appData.add(ByteBuffer.wrap(b));
				}
				if (r.getStatus() == SSLEngineResult.Status.CLOSED)
				{
					session.close();
					break;
				}
				boolean progressed = handshake(next, session, st);
				if (r.getStatus() == SSLEngineResult.Status.BUFFER_UNDERFLOW || (!st.netIn.hasRemaining() && !progressed))
					break;
				if (r.bytesConsumed() == 0 && r.bytesProduced() == 0 && !progressed)
					break;
			}
			java.nio.ByteBuffer rest = java.nio.ByteBuffer.allocate(st.netIn.remaining());
			rest.put(st.netIn).flip();
			st.netIn = rest;
		}
		for (ByteBuffer b : appData)
			next.messageReceived(session, b);
	}

	// runs the handshake as far as it goes now; true when something was done
	private boolean handshake(NextFilter next, IoSession session, State st) throws SSLException
	{
		boolean progressed = false;
		while (true)
		{
			SSLEngineResult.HandshakeStatus hs = st.engine.getHandshakeStatus();
			if (hs == SSLEngineResult.HandshakeStatus.NEED_TASK)
			{
				Runnable task;
				while ((task = st.engine.getDelegatedTask()) != null)
					task.run();
				progressed = true;
			}
			else if (hs == SSLEngineResult.HandshakeStatus.NEED_WRAP)
			{
				java.nio.ByteBuffer out = java.nio.ByteBuffer.allocate(st.engine.getSession().getPacketBufferSize());
				SSLEngineResult r = st.engine.wrap(java.nio.ByteBuffer.allocate(0), out);
				out.flip();
				if (out.hasRemaining())
					next.filterWrite(session, new IoFilter.WriteRequest(ByteBuffer.wrap(out), null));
				progressed = true;
				if (r.getStatus() == SSLEngineResult.Status.CLOSED)
					return progressed;
			}
			else
			{
				if (!st.handshakeComplete && (hs == SSLEngineResult.HandshakeStatus.FINISHED || hs == SSLEngineResult.HandshakeStatus.NOT_HANDSHAKING))
				{
					st.handshakeComplete = true;
					List<IoFilter.WriteRequest> pending = new ArrayList<IoFilter.WriteRequest>(st.pendingWrites);
					st.pendingWrites.clear();
					for (IoFilter.WriteRequest wr : pending)
						wrapAndWrite(next, session, st, wr);
				}
				return progressed;
			}
		}
	}

	private void wrapAndWrite(NextFilter next, IoSession session, State st, IoFilter.WriteRequest wr) throws SSLException
	{
		ByteBuffer msg = (ByteBuffer)wr.getMessage();
		java.nio.ByteBuffer plain;
		if (msg.getExtra() instanceof FastMinaMessage)
		{
			FastMinaMessage fm = (FastMinaMessage)msg.getExtra();
			int size = 0;
			for (ByteBuffer b : fm.getBuffers())
				size += b.remaining();
			plain = java.nio.ByteBuffer.allocate(size);
			for (ByteBuffer b : fm.getBuffers())
				plain.put(b.buf().duplicate());
			plain.flip();
		}
		else
			plain = msg.buf().duplicate();
		java.nio.ByteBuffer out = java.nio.ByteBuffer.allocate(plain.remaining() + st.engine.getSession().getPacketBufferSize());
		while (true)
		{
			SSLEngineResult r = st.engine.wrap(plain, out);
			if (r.getStatus() == SSLEngineResult.Status.BUFFER_OVERFLOW)
			{
				java.nio.ByteBuffer bigger = java.nio.ByteBuffer.allocate(out.capacity() * 2);
				out.flip();
				bigger.put(out);
				out = bigger;
				continue;
			}
			if (!plain.hasRemaining() || r.getStatus() != SSLEngineResult.Status.OK)
				break;
		}
		out.flip();
		next.filterWrite(session, new IoFilter.WriteRequest(wr.getId(), ByteBuffer.wrap(out), wr.getFuture(), wr.getDestination()));
	}

	public void filterWrite(NextFilter next, IoSession session, IoFilter.WriteRequest wr) throws Exception
	{
		if (!(wr.getMessage() instanceof ByteBuffer))
		{
			next.filterWrite(session, wr);
			return;
		}
		State st = state(next, session);
		synchronized (st)
		{
			if (!st.handshakeComplete)
			{
				st.pendingWrites.add(wr);
				handshake(next, session, st);
				return;
			}
			wrapAndWrite(next, session, st, wr);
		}
	}

	public void filterClose(NextFilter next, IoSession session) throws Exception
	{
		State st = (State)session.getAttribute(STATE);
		if (st != null)
		{
			synchronized (st)
			{
				try
				{
					st.engine.closeOutbound();
					java.nio.ByteBuffer out = java.nio.ByteBuffer.allocate(st.engine.getSession().getPacketBufferSize());
					st.engine.wrap(java.nio.ByteBuffer.allocate(0), out);
					out.flip();
					if (out.hasRemaining())
						next.filterWrite(session, new IoFilter.WriteRequest(ByteBuffer.wrap(out), null));
				}
				catch (SSLException e)
				{
				}
			}
		}
		next.filterClose(session);
	}
}
