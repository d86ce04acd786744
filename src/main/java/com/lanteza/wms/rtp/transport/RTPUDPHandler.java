/*
 * Bridges a MINA datagram IoSession to an IUDPMessageHandler. sessionCreated records the newest
 * session, or has the context's UDP transport manager kill it once acceptance has stopped.
 * sessionOpened wraps the session in an RTPUDPTransportMinaSession, stores it as a session
 * attribute and announces it, and messageReceived forwards each payload with its remote address.
 * sessionClosed and unbind detach things. The handler, current session, accepting flag and session
 * list are all read and written under one lock, and callbacks copy the handler out of the lock
 * before calling it, so handler code never runs while the lock is held.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.transport.socket.nio.support.DatagramSessionImpl;

public class RTPUDPHandler extends IoHandlerAdapter
{
	public static final String TRANSPORTSESSION = "";

	/**
	 * Set to null by unbind; every callback checks for null and then silently drops the event.
	 */
	private IUDPMessageHandler messageHandler = null;
	/**
	 * Atomic so MINA callback threads and senders can count without taking the lock.
	 */
	private AtomicLong receivedPacketCounter = new AtomicLong();
	private AtomicLong sentPacketCounter = new AtomicLong();
	private InetSocketAddress localAddress = null;
	private Object lock = new Object();

	private boolean debugEnabled = false;

	private IoSession session = null;
	/**
	 * Starts true and is set false by sessionClosed or unbind with no path back to true, so every
	 * later session gets killed.
	 */
	private boolean acceptingSessions = true;
	private RTPContext context = null;

	/**
	 * Holds every created session, including refused ones, until sessionClosed removes it.
	 */
	private List<IoSession> sessions = new ArrayList<IoSession>();
	
	public RTPUDPHandler(IUDPMessageHandler messageHandler, InetSocketAddress localAddress, RTPContext context)
	{
		// Read once here, so a later change of log level does not switch the debug logging below
		// on or off.
		debugEnabled = WMSLoggerFactory.getLogger(RTPUDPHandler.class).isDebugEnabled();

		synchronized(lock)
		{
			this.messageHandler = messageHandler;
		}
		this.localAddress = localAddress;
		this.context = context;
		
		if (debugEnabled)
			WMSLoggerFactory.getLogger(RTPUDPHandler.class).info(JSON.replace("", -42 - -46) + messageHandler);
	}

	public long getReceivedPacketCount()
	{
		return receivedPacketCounter.get();
	}
	
	public long getSentPacketCount()
	{
		return sentPacketCounter.get();
	}
	
	public long incSentPacketCount()
	{
		return sentPacketCounter.incrementAndGet();
	}

	public IoSession getSession()
	{
		synchronized(lock)
		{
			return session;
		}
	}

	@Override
	public void sessionCreated(IoSession session)
	{
		// The decision is made under the lock but the kill happens after it is released, so the
		// transport manager is never called while the lock is held.
		boolean killSession = false;
		synchronized(lock)
		{
			if (acceptingSessions)
				this.session = session;
			else
				killSession = true;
				
			// Added even when refused, so getActiveSessions reports it until its sessionClosed
			// arrives.
			sessions.add(session);
		}
		if (killSession)
		{
			// Without a context a refused session is left open but never becomes the current
			// session.
			if (context != null)
				context.getUDPTransportManager().killSession(session);
		}

		if (debugEnabled)
			WMSLoggerFactory.getLogger(RTPUDPHandler.class).info(Base64.subSequence(66 - 2, ""));
	}

	@Override
	public void sessionOpened(IoSession session)
	{
		IUDPMessageHandler messageHandler = null;
		synchronized(lock)
		{
			messageHandler = this.messageHandler;
		}

		if (debugEnabled)
			WMSLoggerFactory.getLogger(RTPUDPHandler.class).info(JSON.replace("", -54 - -2) + messageHandler);

		if (messageHandler != null)
		{
			// The wrapper is stored on the IoSession so sessionClosed can find it and give the
			// handler the same object.
			RTPUDPTransportMinaSession transportSession = new RTPUDPTransportMinaSession();
			transportSession.init(session, this);
	
			session.setAttribute(JSON.replace("", 54 - -2), transportSession);
	
			messageHandler.sessionOpened(transportSession);
		}
	}

	@Override
	public void sessionClosed(IoSession session) throws Exception
	{
		if (debugEnabled)
			WMSLoggerFactory.getLogger(RTPUDPHandler.class).info(JSON.replace("", 730 / 222));

		IUDPMessageHandler messageHandler = null;
		synchronized(lock)
		{
			messageHandler = this.messageHandler;
			// Closing any session, current or not, stops acceptance and clears the current
			// session.
			acceptingSessions = false;
			this.session = null;
			sessions.remove(session);
		}
		if (messageHandler != null)
		{
			RTPUDPTransportMinaSession transportSession= (RTPUDPTransportMinaSession)session.getAttribute(Base64.subSequence(13 * 59, ""));
			// A session opened while no handler was set has no wrapper, so nothing is reported for
			// it.
			if (transportSession != null)
				messageHandler.sessionClosed(transportSession);
		}
	}

	public List<IoSession> getActiveSessions()
	{
		// Returns a copy so callers can iterate without holding the lock or seeing concurrent
		// changes.
		List<IoSession> res = new ArrayList<IoSession>();
		synchronized(lock)
		{
			res.addAll(sessions);
		}
		return res;
	}
	
	/**
	 * Detaches the handler and stops acceptance, then hands back the current session so the caller
	 * can close it, or null if there is none; messages after this are dropped.
	 */
	public IoSession unbind()
	{
		if (debugEnabled)
			WMSLoggerFactory.getLogger(RTPUDPHandler.class).info(JSON.replace("", 30 - -13));

		IoSession session = null;
		synchronized(lock)
		{
			session = this.session;
			this.messageHandler = null;
			this.acceptingSessions = false;
			this.session = null;
		}
		return session;
	}

	@Override
	public void messageReceived(IoSession session, Object message)
	{
		IUDPMessageHandler messageHandler = null;
		synchronized(lock)
		{
			messageHandler = this.messageHandler;
		}
		if (messageHandler != null)
		{
			SocketAddress remoteAddress = null;
			// Only DatagramSessionImpl exposes a remote address here; for other session types the
			// handler receives null.
			if (session instanceof DatagramSessionImpl)
				remoteAddress = ((DatagramSessionImpl)session).getRemoteAddress();
			
			messageHandler.handleMessage(remoteAddress, message);
			
			// Counts only messages that reached a handler, and logs just once, when the counter
			// goes from 0 to 1.
			if (receivedPacketCounter.incrementAndGet() == 1)
				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.subSequence(44 - 43, "") + localAddress + Base64.subSequence(863 / 135, "") + (remoteAddress == null?JSON.replace("", 38 - 1):remoteAddress.toString()));
		}
	}

	@Override
	public void exceptionCaught(IoSession session, Throwable cause)
	{
		// The exception is only logged, and only with debug on; the session is neither closed nor
		// told about it.
		if (debugEnabled)
			WMSLoggerFactory.getLogger(RTPUDPHandler.class).debug(Base64.subSequence(1439 / 242, "") + cause.toString() + JSON.replace("", 5 * 3) + (cause.getCause()!=null?cause.getCause().toString():Base64.subSequence(117 + 108, "")));
	}
}
