// Stand-in for the Restlet framework (not served by Maven Central): only the members this project calls.
package org.restlet;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.restlet.data.ChallengeRequest;
import org.restlet.data.ChallengeResponse;
import org.restlet.data.MediaType;
import org.restlet.data.Method;
import org.restlet.data.Protocol;
import org.restlet.data.Reference;
import org.restlet.data.Status;
import org.restlet.engine.header.Header;
import org.restlet.representation.ByteArrayRepresentation;
import org.restlet.representation.Representation;

/**
 * An HTTP(S) server connector (on the JDK's com.sun.net.httpserver): turns each exchange into a
 * Request, lets the next restlet handle it and writes the Response back.
 */
public class Server extends Restlet
{
	private final Protocol protocol;
	private String address;
	private int port;
	private final Restlet next;
	private HttpServer httpServer;
	private ExecutorService executor;

	public Server(Context context, Protocol protocol, String address, int port, Restlet next)
	{
		super(context);
		this.protocol = protocol;
		this.address = address;
		this.port = port;
		this.next = next;
	}

	public Protocol getProtocol()
	{
		return protocol;
	}

	public String getAddress()
	{
		return address;
	}

	public void setAddress(String address)
	{
		this.address = address;
	}

	public int getPort()
	{
		return port;
	}

	/** the port actually bound (differs from getPort() when 0 was asked for) */
	public int getActualPort()
	{
		return httpServer == null ? port : httpServer.getAddress().getPort();
	}

	@Override
	public synchronized void start() throws Exception
	{
		if (httpServer != null)
			return;
		InetSocketAddress bind = (address == null || address.isEmpty() || address.equals("*")) ? new InetSocketAddress(port) : new InetSocketAddress(address, port);
		if (protocol == Protocol.HTTPS)
		{
			HttpsServer https = HttpsServer.create(bind, 50);
			https.setHttpsConfigurator(new HttpsConfigurator(createSslContext()));
			httpServer = https;
		}
		else
			httpServer = HttpServer.create(bind, 50);
		executor = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "RESTServer-" + port);
			t.setDaemon(true);
			return t;
		});
		httpServer.setExecutor(executor);
		httpServer.createContext("/", this::exchange);
		httpServer.start();
		super.start();
	}

	@Override
	public synchronized void stop() throws Exception
	{
		if (httpServer != null)
		{
			httpServer.stop(0);
			httpServer = null;
		}
		if (executor != null)
		{
			executor.shutdownNow();
			executor = null;
		}
		super.stop();
	}

	private SSLContext createSslContext() throws Exception
	{
		String path = getContext().getParameters().getFirstValue("keyStorePath");
		String password = getContext().getParameters().getFirstValue("keyStorePassword", "");
		String keyPassword = getContext().getParameters().getFirstValue("keyPassword", password);
		String type = getContext().getParameters().getFirstValue("keyStoreType", KeyStore.getDefaultType());
		String sslProtocol = getContext().getParameters().getFirstValue("sslProtocol", "TLS");
		if (path == null)
			throw new IOException("HTTPS server: no key store given");
		KeyStore keyStore = KeyStore.getInstance(type);
		try (InputStream in = new FileInputStream(path))
		{
			keyStore.load(in, password.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, keyPassword.toCharArray());
		SSLContext ssl = SSLContext.getInstance(sslProtocol);
		ssl.init(kmf.getKeyManagers(), null, null);
		return ssl;
	}

	private void exchange(HttpExchange ex) throws IOException
	{
		try
		{
			Request request = toRequest(ex);
			Response response = new Response(request);
			try
			{
				if (next == null)
					response.setStatus(Status.CLIENT_ERROR_NOT_FOUND);
				else
					next.handle(request, response);
			}
			catch (RuntimeException | Error e)
			{
				org.apache.log4j.Logger.getLogger(Server.class).error("Error handling " + request.getResourceRef(), e);
				response.setStatus(Status.SERVER_ERROR_INTERNAL, e.toString());
				response.setEntity(null);
			}
			write(ex, request, response);
		}
		finally
		{
			ex.close();
		}
	}

	private Request toRequest(HttpExchange ex) throws IOException
	{
		String host = ex.getRequestHeaders().getFirst("Host");
		if (host == null)
			host = ex.getLocalAddress().getHostString() + ":" + ex.getLocalAddress().getPort();
		String scheme = protocol.getSchemeName();
		String hostDomain = host;
		int hostPort = -1;
		int colon = host.lastIndexOf(':');
		if (colon > 0 && host.indexOf(']') < colon)
		{
			hostDomain = host.substring(0, colon);
			try
			{
				hostPort = Integer.parseInt(host.substring(colon + 1));
			}
			catch (NumberFormatException e)
			{
				hostPort = -1;
			}
		}
		Request request = new Request();
		request.setMethod(Method.valueOf(ex.getRequestMethod()));
		request.setHostRef(new Reference(scheme, hostDomain, hostPort, null, null));
		request.setResourceRef(new Reference(scheme, hostDomain, hostPort, ex.getRequestURI().getRawPath(), ex.getRequestURI().getRawQuery()));
		request.setRootRef(new Reference(scheme, hostDomain, hostPort, "", null));
		request.setDate(new java.util.Date());

		for (Map.Entry<String, List<String>> entry : ex.getRequestHeaders().entrySet())
			for (String value : entry.getValue())
				request.getHeaders().add(entry.getKey(), value);

		request.getClientInfo().setAddress(ex.getRemoteAddress().getAddress().getHostAddress());
		request.getClientInfo().setAgent(ex.getRequestHeaders().getFirst("User-Agent"));
		request.getClientInfo().setAccept(ex.getRequestHeaders().getFirst("Accept"));
		request.setChallengeResponse(ChallengeResponse.parse(ex.getRequestHeaders().getFirst("Authorization")));

		// The whole request body is read into memory here, whereas Restlet's connectors hand it on
		// as a stream.
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		try (InputStream in = ex.getRequestBody())
		{
			in.transferTo(body);
		}
		if (body.size() > 0 || ex.getRequestHeaders().getFirst("Content-Type") != null)
		{
			MediaType type = MediaType.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
			request.setEntity(new ByteArrayRepresentation(body.toByteArray(), type == null ? MediaType.APPLICATION_OCTET_STREAM : type));
		}
		return request;
	}

	private void write(HttpExchange ex, Request request, Response response) throws IOException
	{
		for (Header header : response.getHeaders())
			ex.getResponseHeaders().add(header.getName(), header.getValue());
		for (ChallengeRequest challenge : response.getChallengeRequests())
			ex.getResponseHeaders().add("WWW-Authenticate", challenge.format());

		int code = response.getStatus().getCode();
		if (code >= 1000)
			code = 500;
		Representation entity = response.getEntity();
		boolean noBody = code == 204 || code == 304 || request.getMethod() == Method.HEAD;
		if (entity == null || noBody)
		{
			ex.sendResponseHeaders(code, -1);
			return;
		}
		MediaType type = entity.getMediaType();
		if (type != null)
		{
			// This stub declares UTF-8 for every text, XML or JSON type, whereas Restlet takes the
			// character set from the representation.
			boolean text = type.getMainType().equals("text") || type.getSubType().endsWith("xml") || type.getSubType().endsWith("json");
			ex.getResponseHeaders().set("Content-Type", type.getName() + (text ? "; charset=UTF-8" : ""));
		}
		// The entity is also buffered whole before sending, unlike Restlet's streaming connectors.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		entity.write(out);
		byte[] bytes = out.toByteArray();
		ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
		if (bytes.length > 0)
		{
			try (OutputStream os = ex.getResponseBody())
			{
				os.write(bytes);
			}
		}
	}
}
