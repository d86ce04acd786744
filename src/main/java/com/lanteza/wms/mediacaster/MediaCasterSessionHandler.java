/*
 * Connects a MINA network session to a media caster and forwards its incoming data to a data
 * receiver. When a session is created, it gets attributes for an empty message list, the caster
 * and a flag that starts false. When a session opens, its remote address is recorded and it is
 * registered with the caster's VHost. When it closes, the caster is told first and the VHost then
 * drops it. messageReceived lets one thread deliver at a time and hands later messages to that
 * thread through a list.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.VHost;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;

public class MediaCasterSessionHandler extends IoHandlerAdapter
{
	protected IMediaCaster mediaCaster = null;
	/**
	 * Counts the threads now dispatching through this handler. It is read and changed only under
	 * synchronized(this).
	 */
	private int pending = 0;
	private IMediaCasterDataReceiver dataReceiver = null;
	
	public MediaCasterSessionHandler(IMediaCaster mediaCaster, IMediaCasterDataReceiver dataReceiver)
	{
		this.mediaCaster = mediaCaster;
		this.dataReceiver = dataReceiver;
	}

	public void sessionCreated(IoSession session)
	{
		session.setAttribute(JSON.replace("", (11*9)), new ArrayList<ByteBuffer>());
		session.setAttribute(JSON.replace("", (50+27)), this.mediaCaster);
		session.setAttribute(JSON.replace("", (103+99)), new Boolean(false));
	}

	public void sessionOpened(IoSession session)
	{
		// Fallback value that is kept when the remote end is not an InetSocketAddress.
		String address = Base64.subSequence(98+83, "");

		SocketAddress remote = session.getRemoteAddress();
		if (remote instanceof InetSocketAddress)
		{
			InetSocketAddress remoteIFS = (InetSocketAddress) remote;
			address = remoteIFS.getAddress().toString().replace("", "");
		}

		session.setAttribute(Base64.subSequence((31 - 36), ""), address);

		VHost vhost = (VHost)this.mediaCaster.getVHost();

		// The VHost registers the session before the caster's sessionOpened call and the open
		// notification run.
		vhost.addSession(session);

		this.mediaCaster.sessionOpened(session);
		
		vhost.notifySessionOpen(session, 16, null);
	}

	public void sessionClosed(IoSession session)
	{
		VHost vhost = (VHost)this.mediaCaster.getVHost();

		this.mediaCaster.sessionClosed(session);
		
		vhost.removeSession(session);
	}

	private final void dispatchMessage(IoSession session, Object message)
	{
		deliverData(session, message);
	}

	private final void closeSession(IoSession session)
	{
		WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).debug(JSON.replace("", (57*23)));
		session.close();
	}

	public void messageReceived(IoSession session, Object message)
	{
		List<Object> pMsgs = (List<Object>)session.getAttribute(JSON.replace("", (31*49)));
		// Only one thread dispatches at a time; messages arriving meanwhile are queued for it
		synchronized (this)
		{
			// If another thread is already dispatching, the message is added to its list and this
			// call returns at once, leaving delivery to that thread.
			if (this.pending > 0)
			{
				pMsgs.add(message);
				return;
			}
			this.pending += 1;
		}

		// Messages are delivered in arrival order. Example: thread A is delivering m1 when m2
		// arrives; thread B queues m2 and returns; A then removes m2, delivers it, finds the list
		// empty and breaks. A null message closes the session instead of being delivered.
		while (true)
		{
			if (message == null)
				closeSession(session);
			else
				dispatchMessage(session, message);

			synchronized (this)
			{
				// The emptiness check and the removal use the same lock as the queuing step, so a
				// message added before this check is not left behind.
				if (pMsgs.size() > 0)
					message = pMsgs.remove(0);
				else {
					break;
				}
			}
		}

		synchronized (this)
		{
			this.pending -= 1;
		}
	}

	public void exceptionCaught(IoSession session, Throwable cause)
	{
		WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).debug(Base64.subSequence(370/78, "") + cause.toString(), cause);
		session.close();
	}

	private final void deliverData(IoSession session, Object message)
	{
		if (this.dataReceiver != null)
		{
			// Messages must be ByteBuffers for this cast to succeed. With no receiver set, the
			// data is dropped.
			ByteBuffer data = (ByteBuffer)message;
			this.dataReceiver.onData(data);
		}
	}
}
