package com.lanteza.wms.dvr.impl;

import static org.junit.Assert.assertEquals;

import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

public class HTTPDvrByteReaderTest
{
	// Sends a request on its own connection and answers the bytes the header's length covers.
	static class Reader extends HTTPDvrByteReader
	{
		Reader(int port)
		{
			super("127.0.0.1", port);
		}

		String header()
		{
			connect();
			SendResult result = sendRequest("GET /chunk\r\n\r\n".getBytes(), 0, false);
			close();
			return new String(result.buffer, 0, (int)result.headerLength);
		}
	}

	@Test
	public void aHeaderReceivedInTwoReadsIsKeptWhole() throws Exception
	{
		final String first = "HTTP/1.1 200 OK\r\n";
		final String second = "Server: test\r\n\r\n";
		final ServerSocket server = new ServerSocket(0);
		Thread answer = new Thread()
		{
			public void run()
			{
				try (Socket socket = server.accept())
				{
					socket.getInputStream().read(new byte[256]);
					OutputStream out = socket.getOutputStream();
					out.write(first.getBytes());
					out.flush();
					Thread.sleep(300);
					out.write(second.getBytes());
					out.flush();
					Thread.sleep(300);
				}
				catch (Exception e)
				{
				}
			}
		};
		answer.start();
		try
		{
			assertEquals(first + second, new Reader(server.getLocalPort()).header());
		}
		finally
		{
			answer.join();
			server.close();
		}
	}
}
