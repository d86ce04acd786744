// Stand-in for the BuyDRM key service: on 127.0.0.1 it answers each key request with a 16-byte content key derived from the request body (the same body, the same key), Base64 text (the answer's XML tags are not known); a request without body is refused.
package keyserver;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Base64;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class BuyDRMKeyServer
{
	public static HttpServer start(int port) throws IOException
	{
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", (HttpExchange exchange) ->
		{
			byte[] request = exchange.getRequestBody().readAllBytes();
			byte[] body;
			int code = 200;
			if (request.length == 0)
			{
				code = 400;
				body = "key request body wanted\n".getBytes("UTF-8");
			}
			else
			{
				try
				{
					byte[] contentKey = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(request), 16);
					body = Base64.getEncoder().encode(contentKey);
				}
				catch (NoSuchAlgorithmException e)
				{
					throw new IOException(e);
				}
			}
			exchange.sendResponseHeaders(code, body.length);
			try (OutputStream out = exchange.getResponseBody())
			{
				out.write(body);
			}
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException
	{
		HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println("BuyDRM key server stand-in on http://127.0.0.1:" + server.getAddress().getPort() + "/");
	}
}
