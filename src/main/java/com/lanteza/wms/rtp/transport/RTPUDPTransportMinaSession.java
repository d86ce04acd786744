/*
 * Sends datagrams through one MINA session and counts each send on its RTPUDPHandler. init must be
 * called first, since write does nothing while session is null.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.SocketAddress;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.transport.socket.nio.support.DatagramSessionImpl;

public class RTPUDPTransportMinaSession implements IUDPTransportSession
{
	public IoSession session = null;
	public RTPUDPHandler udpHandler = null;
	
	public void init(IoSession session, RTPUDPHandler udpHandler)
	{
		this.session = session;
		this.udpHandler = udpHandler;
	}
	
	@Override
	public void write(byte[] buf, int offset, int length, SocketAddress socketAddress)
	{
		try
		{
			if (session != null)
			{
				// An explicit destination is used only on MINA's datagram session class. Other
				// sessions, or a null address, send to the session's own peer.
				if (socketAddress != null && session instanceof DatagramSessionImpl)
				{
					ByteBuffer buffer = ByteBuffer.wrap(buf, offset, length);
					((DatagramSessionImpl)session).write(buffer, socketAddress);
				}
				else
				{
					ByteBuffer buffer = ByteBuffer.wrap(buf, offset, length);
					session.write(buffer);
				}
				// The counter rises once for each write that reaches MINA without throwing. A
				// thrown exception skips the count and is only logged.
				if (udpHandler != null)
					udpHandler.incSentPacketCount();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUDPTransportMinaSession.class).error(Base64.subSequence(-52 - -3, ""), e);
		}
		
	}
}
