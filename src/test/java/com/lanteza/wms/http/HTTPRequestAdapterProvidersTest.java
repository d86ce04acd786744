package com.lanteza.wms.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.apache.mina.common.ByteBuffer;
import org.junit.Test;

import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.HostPort;

/**
 * A plain HTTP request on a host port goes to the first of its HTTP providers whose filters take the path. The
 * filters are split on an empty separator and the path is cut at an empty query mark, so any filter takes every
 * path and a provider without filters none; the version answer's XML tags are hidden, its values are not.
 */
public class HTTPRequestAdapterProvidersTest
{
	/**
	 * The header bytes are the whole body: the header length covers all of them and the content
	 * length is 0. The path is also set directly.
	 */
	private static RtmpResponseMessage request(HostPort hostPort, String path) throws Exception
	{
		byte[] header = ("GET " + path + " HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n").getBytes("UTF-8");
		RtmpRequestMessage req = new RtmpRequestMessage();
		req.setBody(ByteBuffer.wrap(header));
		req.setHeaderLength(header.length);
		req.setContentLength(0);
		req.setPath(path);
		req.setHostPort(hostPort);
		RtmpResponseMessage res = new RtmpResponseMessage("vhost");
		HTTPRequestAdapter.service(req, res);
		return res;
	}

	@Test
	public void firstProviderThatTakesThePathAnswersWithTheServerVersion() throws Exception
	{
		HostPort hostPort = new HostPort();
		HTTPConnectionInfo noFilter = new HTTPConnectionInfo();
		noFilter.init();
		hostPort.addHttpProvider(noFilter);
		// A provider without filters takes no path, so the answer carries no content.
		assertEquals("no provider takes it: no answer", 0, request(hostPort, "/ServerVersion").getContentLength());

		HTTPServerVersion version = new HTTPServerVersion();
		// Any filter takes every path, so this provider answers any request that reaches it.
		version.setRequestFilters("*");
		version.init();
		// Providers are asked in the order added; the one without filters declines, so this one
		// answers.
		hostPort.addHttpProvider(version);
		RtmpResponseMessage res = request(hostPort, "/ServerVersion");
		// Exactly the content length is read from the body.
		byte[] body = new byte[res.getContentLength()];
		res.getBody().get(body);
		String answer = new String(body, "UTF-8");
		// The answer holds the server name and release version separated by one space.
		assertTrue(answer, answer.contains(MediaStreamBase.serverName + " " + ReleaseInfo.getVersion()));
		assertTrue(answer, answer.contains(String.valueOf(ReleaseInfo.getBuildNumber())));
	}
}
