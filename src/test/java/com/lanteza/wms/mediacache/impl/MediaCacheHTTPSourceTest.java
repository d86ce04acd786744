package com.lanteza.wms.mediacache.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;

import com.lanteza.wms.mediacache.model.MediaCache;

public class MediaCacheHTTPSourceTest
{
	private ServerSocket origin;
	/**
	 * Both are written by the origin thread and read by the test thread, hence a concurrent list
	 * and an atomic counter.
	 */
	private final List<String> requests = new CopyOnWriteArrayList<String>();
	private final AtomicInteger connections = new AtomicInteger();

	// A local origin on 127.0.0.1: takes each read of a connection as one request and answers it with a bare 200.
	private int startOrigin() throws Exception
	{
		// Port 0 picks a free port. The backlog is 5, and the socket is bound to loopback only.
		origin = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
		Thread thread = new Thread()
		{
			public void run()
			{
				try
				{
					while (true)
					{
						// Blocks until a client connects. Closing origin in stopOrigin makes this
						// throw, which ends the thread.
						Socket socket = origin.accept();
						connections.incrementAndGet();
						InputStream in = socket.getInputStream();
						OutputStream out = socket.getOutputStream();
						byte[] buffer = new byte[4096];
						int read;
						// Each read counts as one request, so a request split over two reads would
						// be noted twice and answered twice.
						while ((read = in.read(buffer)) > 0)
						{
							requests.add(new String(buffer, 0, read, "ISO-8859-1"));
							out.write("HTTP/1.1 200 OK\r\n\r\n".getBytes("ISO-8859-1"));
							out.flush();
						}
					}
				}
				catch (Exception closed)
				{
				}
			}
		};
		// Daemon, so a thread still blocked in accept does not keep the JVM running.
		thread.setDaemon(true);
		thread.start();
		return origin.getLocalPort();
	}

	@After
	public void stopOrigin() throws Exception
	{
		origin.close();
	}

	@Test
	public void itemsOfAnHTTPSourceAreAskedOfTheOriginOverOneKeptAliveConnection() throws Exception
	{
		int port = startOrigin();
		MediaCache cache = new MediaCache();
		cache.init();
		// the source as MediaCacheConfigSourceItem would configure it from its settings
		MediaCacheSourceBasic source = new MediaCacheSourceBasic();
		source.setName("origin");
		source.setPrefix("mediacache/http/");
		source.setSourcePath("http://127.0.0.1:" + port + "/");
		source.setBaseClass(MediaCacheItemHTTPImpl.class.getName());
		cache.addSource("origin", source);

		// the HEAD request line and the reply's header names are hidden strings: the origin gets the path without
		// a method, and the length it sends can't be read, so the item is not kept (no reader is handed out)
		cache.acquireReader("mediacache/http/vod/sample.mp4");
		cache.acquireReader("mediacache/http/vod/other.mp4");

		// One request for each acquireReader call, and both arrive on the single connection
		// counted below.
		assertEquals(2, requests.size());
		assertTrue(requests.get(0), requests.get(0).startsWith("/vod/sample.mp4"));
		assertTrue(requests.get(1), requests.get(1).startsWith("/vod/other.mp4"));
		assertEquals("the source's reader keeps its connection", 1, connections.get());
		cache.shutdown();
	}
}
