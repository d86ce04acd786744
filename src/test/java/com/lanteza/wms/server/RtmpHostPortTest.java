package com.lanteza.wms.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.VHostSingleton;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.apache.mina.common.IoSession;
import org.apache.mina.common.ThreadModel;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.nio.SocketAcceptor;
import org.apache.mina.transport.socket.nio.SocketAcceptorConfig;
import org.junit.Test;

// A host port bound as Server.bindHostPort binds it (its port set as the Server.xml loader would set it): a client's
// C0+C1 make a session whose first bytes the codec takes for RTMP. The session goes no further: ServerHandlerThreaded
// reads its own session under the hidden attribute key ServerHandler's session info took, and ServerHandler checks the
// licence next (RTMPSessionTest goes on behind that check).
public class RtmpHostPortTest
{
	@Test
	public void c0c1MakeAnRtmpSessionOnTheHostPort() throws Exception
	{
		VHostSingleton.getInstance("test", true);
		HostPort hostPort = new HostPort();
		hostPort.setIpAddress("127.0.0.1");
		// The port comes from a socket that is closed at once. Reuse address lets the acceptor
		// bind it.
		try (ServerSocket free = new ServerSocket(0))
		{
			hostPort.setPort(free.getLocalPort());
		}
		SocketAcceptorConfig config = new SocketAcceptorConfig();
		// The MANUAL thread model and the Runnable::run executors keep filter and handler calls on
		// the I/O thread.
		config.setThreadModel(ThreadModel.MANUAL);
		config.setReuseAddress(true);
		config.getFilterChain().addLast("codec", new ProtocolCodecFilter(new RtmpServerProtocolCodecFactory()));
		hostPort.configureSocketAcceptor(config);
		ServerHandler serverHandler = new ServerHandler("test", false, hostPort, Server.getInstance());
		SocketAcceptor acceptor = new SocketAcceptor(1, Runnable::run);
		InetSocketAddress address = new InetSocketAddress(hostPort.getAddress(), hostPort.getPort());
		acceptor.bind(address, new ServerHandlerThreaded(serverHandler, Runnable::run), config);
		try (Socket socket = new Socket(address.getAddress(), address.getPort()))
		{
			// C0 with version 3, followed by a zeroed C1 of 1536 bytes.
			byte[] c0c1 = new byte[1537];
			c0c1[0] = 3;
			socket.getOutputStream().write(c0c1);
			RtmpSessionInfo sessionInfo = null;
			// Polls up to 100 * 50 ms = 5 s until a session exists and its protocol is no longer
			// 0.
			for (int i = 0; i < 100 && (sessionInfo == null || sessionInfo.getProtocol() == 0); i++)
			{
				Thread.sleep(50);
				for (IoSession session : acceptor.getManagedSessions(address))
					sessionInfo = (RtmpSessionInfo)session.getAttribute(ServerHandler.WMSSESSIONINFO);
			}
			assertNotNull(sessionInfo);
			assertEquals(1, sessionInfo.getProtocol());
			assertFalse(sessionInfo.isOpen());
		}
		finally
		{
			// Unbinds and removes the vhost so another test can create "test" again.
			acceptor.unbindAll();
			VHostSingleton.remove("test");
		}
	}
}
