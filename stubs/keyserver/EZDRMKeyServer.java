// Stand-in for the EZDRM key service: on 127.0.0.1, GET ?username=..&password=.. (neither empty) answers a new PlayReady key it generates as name=value lines.
package keyserver;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class EZDRMKeyServer
{
	public static HttpServer start(int port) throws IOException
	{
		final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", (HttpExchange exchange) ->
		{
			String query = "&" + exchange.getRequestURI().getRawQuery() + "&";
			byte[] body;
			int code = 200;
			if (!query.matches(".*&username=[^&]+&.*") || !query.matches(".*&password=[^&]+&.*"))
			{
				code = 403;
				body = "username and password wanted\n".getBytes("UTF-8");
			}
			else
			{
				SecureRandom random = new SecureRandom();
				byte[] keyId = new byte[16];
				byte[] contentKey = new byte[16];
				random.nextBytes(keyId);
				random.nextBytes(contentKey);
				byte[] checksum = new byte[8];
				try
				{
					// PlayReady key checksum: the key id encrypted with the content key, first 8 bytes
					Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
					cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(contentKey, "AES"));
					System.arraycopy(cipher.doFinal(keyId), 0, checksum, 0, 8);
				}
				catch (Exception e)
				{
					throw new IOException(e);
				}
				StringBuilder lines = new StringBuilder();
				for (byte b : keyId)
					lines.append(String.format("%02x", b & 0xff));
				lines.insert(0, "keyId=").append('\n');
				lines.append("contentKey=").append(Base64.getEncoder().encodeToString(contentKey)).append('\n');
				lines.append("keyChecksum=").append(Base64.getEncoder().encodeToString(checksum)).append('\n');
				lines.append("licenseURL=http://127.0.0.1:").append(server.getAddress().getPort()).append("/license\n");
				body = lines.toString().getBytes("UTF-8");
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
		System.out.println("EZDRM key server stand-in on http://127.0.0.1:" + server.getAddress().getPort() + "/");
	}
}
