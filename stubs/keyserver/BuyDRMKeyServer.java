// Stand-in for the BuyDRM key service: on 127.0.0.1 it answers each key request with a new 16-byte content key it generates, Base64 text (the answer's XML tags are not known).
package keyserver;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.SecureRandom;
import java.util.Base64;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class BuyDRMKeyServer
{
	public static HttpServer start(int port) throws IOException
	{
		final SecureRandom random = new SecureRandom();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", (HttpExchange exchange) ->
		{
			exchange.getRequestBody().readAllBytes();
			byte[] contentKey = new byte[16];
			random.nextBytes(contentKey);
			byte[] body = Base64.getEncoder().encode(contentKey);
			exchange.sendResponseHeaders(200, body.length);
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
