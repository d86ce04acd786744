package com.lanteza.wms.httpstreamer.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer.HTTPStreamerAdapterMPEGDashStreamer;
import com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer.HTTPStreamerAdapterSanJoseStreamer;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerAdapterSmoothStreamer;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.IVHostHTTPStreamerRequestValidator;

/**
 * An HTTP streaming request on a host port goes to the first adapter of the vhost's HTTP streamer order that the
 * host port lists and that can handle the path. Driven from behind the hidden strings: the loader's XPaths are
 * empty (the list and host port are filled here as it would), the adapters' init splits the request filter on an
 * empty separator (one-letter filters it cannot parse), so the filters are given here, and canHandle cuts every
 * path at an empty query mark, so a filter can only tell whether an adapter takes requests at all.
 */
public class HTTPStreamerRequestRoutingTest
{
	private final Map<String, IHTTPStreamerAdapter> adapters = new HashMap<String, IHTTPStreamerAdapter>();
	private final HTTPStreamerList list = new HTTPStreamerList();
	private IVHostHTTPStreamerRequestValidator validator = null;

	private final IVHost vhost = (IVHost)Proxy.newProxyInstance(IVHost.class.getClassLoader(), new Class<?>[] { IVHost.class }, new InvocationHandler()
	{
		@Override
		public Object invoke(Object proxy, Method method, Object[] args)
		{
			if (method.getName().equals("getHTTPStreamerList"))
				return list;
			if (method.getName().equals("getHTTPStreamerAdapter"))
				return adapters.get(args[0]);
			if (method.getName().equals("getHTTPStreamerRequestValidator"))
				return validator;
			return null;
		}
	});

	private void add(String name, HTTPStreamerAdapterBase adapter, boolean takesRequests)
	{
		if (takesRequests)
			adapter.filters.add(adapter.new QuickFilter("**"));
		adapters.put(name, adapter);
		list.getOrder().add(name);
	}

	private IHTTPStreamerAdapter route(HostPort hostPort, String path)
	{
		RtmpRequestMessage request = new RtmpRequestMessage();
		request.setProtocol(0x25);
		request.decodeHeader(vhost, request, null, null, hostPort, path);
		assertEquals(0x25, request.getProtocol());
		return request.getHTTPStreamerAdapter();
	}

	@Test
	public void requestGoesToTheFirstAdapterOfTheOrderThatTheHostPortListsAndThatTakesIt()
	{
		HTTPStreamerAdapterSanJoseStreamer sanJose = new HTTPStreamerAdapterSanJoseStreamer();
		HTTPStreamerAdapterMPEGDashStreamer dash = new HTTPStreamerAdapterMPEGDashStreamer();
		HTTPStreamerAdapterSmoothStreamer smooth = new HTTPStreamerAdapterSmoothStreamer();
		add("sanjosestreaming", sanJose, true);
		add("mpegdashstreaming", dash, false);
		add("smoothstreaming", smooth, true);

		HostPort hostPort = new HostPort();
		hostPort.addHTTPStreamerAdapterID("mpegdashstreaming");
		hostPort.addHTTPStreamerAdapterID("smoothstreaming");
		String path = "vod/mp4:sample.mp4/Manifest";
		assertSame("not on the host port, or no filter: passed over", smooth, route(hostPort, path));

		hostPort.addHTTPStreamerAdapterID("sanjosestreaming");
		assertSame("the vhost's order decides", sanJose, route(hostPort, path));

		validator = (request, port, fullPath) -> false;
		assertNull("a refusing request validator leaves the request to no adapter", route(hostPort, path));
	}

	@Test
	public void withoutAVHostNoAdapterTakesTheRequest()
	{
		HostPort hostPort = new HostPort();
		hostPort.addHTTPStreamerAdapterID("smoothstreaming");
		assertNull(HTTPStreamerUtils.pathToAdapter(null, new RtmpRequestMessage(), hostPort, "vod/mp4:sample.mp4/Manifest"));
	}

	@Test
	public void aRangeFromTheStartOverPartOfTheContentIsAnsweredAsPartialContent() throws Exception
	{
		// bytes=0-99 of 1000 bytes, as HTTPStreamerRequest.getByteRange gives it
		HTTPStreamerByteRange range = new HTTPStreamerByteRange();
		range.setRangeStart(0);
		range.setRangeLen(100);
		HTTPStreamerResponse response = new HTTPStreamerResponse(new RtmpResponseMessage(""));

		assertEquals(100, new HTTPStreamerAdapterSanJoseStreamer().setResponseBody(new byte[1000], range, response));
		assertEquals(100, response.getBodyLength());
		assertEquals(206, response.getResponseCode());
	}

	@Test
	public void aRangeStartingInsideAnOpenEndedRangeIsMergedIntoIt()
	{
		HTTPStreamerByteRange openEnded = new HTTPStreamerByteRange();
		openEnded.setRangeStart(100);
		HTTPStreamerByteRange inside = new HTTPStreamerByteRange();
		inside.setRangeStart(500);
		inside.setRangeLen(10);

		assertTrue(inside.testForOverlapAndExtend(openEnded));
		assertEquals(100, inside.getRangeStart());
		assertEquals(-1, inside.getRangeLen());
	}
}
