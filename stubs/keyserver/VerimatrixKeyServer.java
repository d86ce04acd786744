// Stand-in for the Verimatrix key server: on 127.0.0.1 it answers each key file request with a 16-byte AES key it generates, the same key again for the same request.
package keyserver;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class VerimatrixKeyServer
{
	public static HttpServer start(int port) throws IOException
	{
		final Map<String, byte[]> keys = new ConcurrentHashMap<String, byte[]>();
		final SecureRandom random = new SecureRandom();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", (HttpExchange exchange) ->
		{
			byte[] key = keys.computeIfAbsent(exchange.getRequestURI().toString(), (String resource) ->
			{
				byte[] newKey = new byte[16];
				random.nextBytes(newKey);
				return newKey;
			});
			exchange.sendResponseHeaders(200, key.length);
			try (OutputStream out = exchange.getResponseBody())
			{
				out.write(key);
			}
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException
	{
		HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println("Verimatrix key server stand-in on http://127.0.0.1:" + server.getAddress().getPort() + "/");
	}
}
