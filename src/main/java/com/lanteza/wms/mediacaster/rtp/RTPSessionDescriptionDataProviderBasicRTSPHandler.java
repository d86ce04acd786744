/*
 * Forwards MINA I/O events for one RTSP connection to the worker. Open, close, message and idle
 * events go to the matching worker method, session creation is ignored, and an exception is logged
 * at debug level before the session is closed. Incoming messages are cast to MINA ByteBuffer, so a
 * decoding filter that delivered other objects would make messageReceived throw
 * ClassCastException.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;

public class RTPSessionDescriptionDataProviderBasicRTSPHandler extends IoHandlerAdapter
{
	RTPSessionDescriptionDataProviderBasicRTSPWorker worker = null;

	public RTPSessionDescriptionDataProviderBasicRTSPHandler(RTPSessionDescriptionDataProviderBasicRTSPWorker worker)
	{
		super();
		this.worker = worker;
	}
	
	@Override
	public void sessionCreated(IoSession session)
		throws Exception {
	}
	
	@Override
	public void sessionOpened(IoSession session)
		throws Exception {
		worker.onOpen(session);
	}

	@Override
	public void sessionClosed(IoSession session)
		throws Exception {
		worker.onClose(session);
	}

	@Override
	public void messageReceived(IoSession session, Object message)
		throws Exception {
		worker.onMessage(session, (ByteBuffer) message);
	}

	@Override
	public void sessionIdle(IoSession session, IdleStatus status)
		throws Exception {
		worker.onIdle(session);
	}

	@Override
	public void exceptionCaught(IoSession session, Throwable cause)
		throws Exception {
		
		WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPHandler.class).debug(Base64.subSequence(51*33,"") + cause.toString());
		
		// Closing fires MINA's sessionClosed, so the worker still gets onClose after an error.
		session.close();
	}
	
}
