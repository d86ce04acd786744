package com.lanteza.wms.commandinterface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.server.CommandInterface;
import com.lanteza.wms.server.CommandInterfaceCommandHandler;
import com.lanteza.wms.server.CommandInterfaceRequestMessage;
import com.lanteza.wms.server.CommandInterfaceResponseMessage;
import com.lanteza.wms.server.ICommandInterfaceCommand;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.IServerNotify2;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.HostPort;

public class CommandInterfaceTest
{
	// sets what Server.xml would have (its XPaths are hidden) once the server has read its config
	static class ConfigLoaded implements IServerNotify2
	{
		/**
		 * The port is pushed only while set, so clearing it in the finally keeps later config
		 * loads from applying it.
		 */
		HostPort hostPort = null;

		public void onServerConfigLoaded(IServer server)
		{
			if (hostPort != null)
				server.setCommandInterfaceHostPort(hostPort);
		}

		public void onServerCreate(IServer server)
		{
		}

		public void onServerInit(IServer server)
		{
		}

		public void onServerShutdownStart(IServer server)
		{
		}

		public void onServerShutdownComplete(IServer server)
		{
		}
	}

	/**
	 * Sends one HTTP/1.0 request and reads byte by byte until the blank line that ends the
	 * headers, or until the stream ends. Any body is left unread. The 5 s timeout turns a silent
	 * port into a failure instead of a hang.
	 */
	private static String send(int port) throws Exception
	{
		try (Socket socket = new Socket("127.0.0.1", port))
		{
			socket.setSoTimeout(5000);
			socket.getOutputStream().write("GET /x HTTP/1.0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
			InputStream in = socket.getInputStream();
			StringBuilder reply = new StringBuilder();
			int b;
			// The end-of-headers check runs before each read, so no read waits for bytes after the
			// headers.
			while (reply.indexOf("\r\n\r\n") < 0 && (b = in.read()) >= 0)
				reply.append((char)b);
			return reply.toString();
		}
	}

	@Test
	public void theCommandPortAnswersAndTheServerStopCommandStopsTheServer() throws Exception
	{
		System.setProperty(Bootstrap.PROP_SERVERHOME, new File("home").getAbsolutePath());
		Server server = Server.getInstance();
		CommandInterfaceCommandHandler handler = server.getCommandInterfaceCommandHandler();
		// the seven commands register under one (hidden) name: the first registered, server stop, answers them all
		assertEquals(1, handler.getCommandNames().size());
		// All seven commands are listed under the single registered name.
		assertEquals(7, handler.getCommands(handler.getCommandNames().iterator().next()).size());

		ConfigLoaded config = new ConfigLoaded();
		// The listener is added before startServer so onServerConfigLoaded sees the port.
		server.addServerListener(config);
		// Binding port 0 yields a free port. The socket closes at the end of this block, so the
		// server can bind the port.
		try (ServerSocket free = new ServerSocket(0))
		{
			config.hostPort = new HostPort();
			config.hostPort.setIpAddress("127.0.0.1");
			config.hostPort.setPort(free.getLocalPort());
		}
		try
		{
			server.startServer();
			// the decoder splits the request on an empty line break (the request line is lost) and the
			// authorisation headers are read under empty names: the port answers every request with 404
			assertTrue(send(config.hostPort.getPort()).startsWith(" 404 "));
			assertTrue(server.isRunning());

			// behind them: the request as the decoder would have set it, the command for its action
			CommandInterfaceRequestMessage request = new CommandInterfaceRequestMessage();
			request.setMethod("GET");
			request.setPath("/x");
			request.decodeMessage();
			ICommandInterfaceCommand command = handler.getCommand(request.getQueryParam(CommandInterface.QUERY_ACTION), request);
			assertTrue(command instanceof CommandInterfaceCommandServerStop);
			CommandInterfaceResponseMessage response = new CommandInterfaceResponseMessage();
			command.invoke(request, response);
			assertEquals(200, response.getResponseCode());
			// Stopping takes time: the loop polls up to 50 × 100 ms, 5 s in all.
			for (int i = 0; i < 50 && server.isRunning(); i++)
				Thread.sleep(100);
			assertFalse(server.isRunning());
		}
		finally
		{
			// Clearing the listener's port first keeps any config load during the stop from
			// applying it again. The server's own port is reset afterwards.
			config.hostPort = null;
			server.stopServer();
			server.setCommandInterfaceHostPort(null);
		}
	}
}
