package com.lanteza.wms.request;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.lanteza.util.FasterByteArrayOutputStream;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.IVHostNotify;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.Random;

import org.apache.mina.common.ByteBuffer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

// The RTMP session after ServerHandler's licence check (RtmpHostPortTest: the socket stops before it), called as
// ServerHandler calls it: open, then the bytes read. Connect reaches ModuleConnect and stops there (hidden keys).
// The connect command name is hidden: the client sends it under the server's own constant.
public class RTMPSessionTest
{
	private static final String VHOST = "test";
	/**
	 * The fixed seed gives the same blocks and private key on every run.
	 */
	private static final Random random = new Random(7);
	private static IVHost vhost;
	private static IVHostNotify listener;
	private static volatile AMFDataList connectParams;

	@BeforeClass
	public static void createVHost() throws Exception
	{
		vhost = VHostSingleton.getInstance(VHOST, true);
		// VHost.xml names the response stream class under a hidden property name
		vhost.setByteArrayOutputStreamBaseClassPath(FasterByteArrayOutputStream.class.getName());
		listener = new IVHostNotify()
		{
			public void onVHostCreate(IVHost vhost) {}
			public void onVHostInit(IVHost vhost) {}
			public void onVHostShutdownStart(IVHost vhost) {}
			public void onVHostShutdownComplete(IVHost vhost) {}
			public void onVHostClientConnect(IVHost vhost, IClient client, RequestFunction function, AMFDataList params) { connectParams = params; }
		};
		VHostSingleton.addVHostListener(listener);
	}

	@AfterClass
	public static void removeListener()
	{
		VHostSingleton.removeApplicationListener(listener);
		VHostSingleton.remove(VHOST);
	}

	@Test
	public void plainHandshakeThenAChunkedConnectReachesModuleConnect() throws Exception
	{
		RtmpSessionInfo sessionInfo = new RtmpSessionInfo(false, "");
		// Type 1 with client id -1 opens a new client, whose id comes back in the response.
		int clientId = service(request(sessionInfo, 1, -1, 1, null)).getClientId();
		byte[] c0c1 = block(3);
		byte[] s0s1s2 = body(service(request(sessionInfo, 1, clientId, 2, c0c1)));
		// S0, S1 and S2: 1 + 2*1536 = 3073 bytes.
		assertEquals(1 + 2 * 1536, s0s1s2.length);
		assertEquals(3, s0s1s2[0]);
		// S2 echoes C1: bytes 1..1536 of c0c1 come back at 1537..3072.
		assertArrayEquals(Arrays.copyOfRange(c0c1, 1, 1537), Arrays.copyOfRange(s0s1s2, 1537, 3073));

		connectParams = null;
		// C2, an echo of S1, comes in the same read as the connect chunks.
		service(request(sessionInfo, 1, clientId, 2, concat(Arrays.copyOfRange(s0s1s2, 1, 1537), connect())));
		// The handshake reads 3 once C2 is in.
		assertEquals(3, ((Client)vhost.getClient(clientId)).getHandshake());
		assertEquals(RequestProcessFunctions.FUNCTION_CONNECT, connectParams.getString(0));
		assertEquals(1.0, connectParams.getDouble(1), 0);
		assertEquals("live", connectParams.getObject(2).getString("app"));
	}

	@Test
	public void encryptedHandshakeGivesBothSidesOneKey() throws Exception
	{
		RtmpSessionInfo sessionInfo = new RtmpSessionInfo(false, "");
		int clientId = service(request(sessionInfo, 1, -1, 1, null)).getClientId();
		// Version byte 6 asks for the encrypted handshake, and S0 answers with 6.
		byte[] c0c1 = block(6);
		// A non-zero C1 version; block() leaves bytes 1..8 at 0.
		c0c1[5] = 9;
		BigInteger privateKey = new BigInteger(1000, random);
		// The client's public key G^x mod P, as 128 bytes at the place its own block's offset
		// bytes give.
		System.arraycopy(RTMPESecureHandshake.toKeyBytes(RTMPESecureHandshake.G.modPow(privateKey, RTMPESecureHandshake.P)), 0, c0c1, 1 + publicKeyOffset(c0c1, 1), 128);

		byte[] s0s1s2 = body(service(request(sessionInfo, 1, clientId, 2, c0c1)));
		assertEquals(6, s0s1s2[0]);
		int keyAt = 1 + publicKeyOffset(s0s1s2, 1);
		byte[] serverKey = Arrays.copyOfRange(s0s1s2, keyAt, keyAt + 128);
		// The shared secret is serverKey^x mod P, the same number the server gets from the client
		// key.
		byte[] secret = RTMPESecureHandshake.toKeyBytes(new BigInteger(1, serverKey).modPow(privateKey, RTMPESecureHandshake.P));
		RC4 out = new RC4();
		// The client's outgoing key is the first 16 bytes of an HMAC-SHA256 of the server's public
		// key with the shared secret.
		out.setKey(RequestConnectHandshake.hmacSHA256(secret, 128, serverKey, 0, 128), 0, 16);
		// The key stream moves past 1536 bytes before the connect. The server skips the same
		// amount, or the connect would not decrypt.
		out.encrypt(new byte[1536], 0, 1536);
		byte[] connect = connect();
		out.encrypt(connect, 0, connect.length);

		connectParams = null;
		// C2 goes unencrypted; only the connect bytes are encrypted.
		service(request(sessionInfo, 1, clientId, 2, concat(Arrays.copyOfRange(s0s1s2, 1, 1537), connect)));
		assertEquals("live", connectParams.getObject(2).getString("app"));
	}

	@Test
	public void rtmptRequestsAreTakenInSequenceOrder() throws Exception
	{
		RtmpSessionInfo sessionInfo = new RtmpSessionInfo(false, "");
		RtmpRequestMessage open = request(sessionInfo, 3, -1, 1, null);
		open.setSequence(0);
		RtmpResponseMessage opened = service(open);
		int clientId = opened.getClientId();
		// Protocol 3 answers an open with the client id and a newline.
		assertEquals(clientId + "\n", new String(body(opened)));
		byte[] c0c1 = block(3);

		// Sequence 2 arrives before sequence 1 and is held, so the handshake stays at 0.
		RtmpRequestMessage second = request(sessionInfo, 3, clientId, 2, Arrays.copyOfRange(c0c1, 700, 1537));
		second.setSequence(2);
		service(second);
		assertEquals(0, ((Client)vhost.getClient(clientId)).getHandshake());
		RtmpRequestMessage first = request(sessionInfo, 3, clientId, 2, Arrays.copyOfRange(c0c1, 0, 700));
		first.setSequence(1);
		// Once sequence 1 arrives, both parts are taken in order and the whole C0C1 is answered.
		byte[] s0s1s2 = body(service(first));
		// One byte more than the plain case, so S0 is at index 1 and S2 at 1538..3073.
		assertEquals(2 + 2 * 1536, s0s1s2.length);
		assertEquals(3, s0s1s2[1]);
		assertArrayEquals(Arrays.copyOfRange(c0c1, 1, 1537), Arrays.copyOfRange(s0s1s2, 1538, 3074));
	}

	// C0 and a C1 of time 0, version 0 and random bytes
	private static byte[] block(int type)
	{
		byte[] b = new byte[1537];
		random.nextBytes(b);
		b[0] = (byte)type;
		Arrays.fill(b, 1, 9, (byte)0);
		return b;
	}

	// the Diffie-Hellman key's place in a block with the digest at its first place
	private static int publicKeyOffset(byte[] b, int offset)
	{
		// The sum of block bytes 1532..1535, mod 632, plus 772. A sum of 1000 gives 368 + 772 =
		// 1140. The largest offset is 631 + 772 = 1403, and its 128-byte key ends at 1531, short
		// of the offset bytes.
		return ((b[offset + 1532] & 0xff) + (b[offset + 1533] & 0xff) + (b[offset + 1534] & 0xff) + (b[offset + 1535] & 0xff)) % 632 + 772;
	}

	// an AMF0 connect command longer than one chunk, in chunks on chunk stream 3
	private static byte[] connect() throws Exception
	{
		AMFDataList command = new AMFDataList();
		command.add(RequestProcessFunctions.FUNCTION_CONNECT);
		command.add(1.0);
		AMFDataObj properties = new AMFDataObj();
		properties.put("app", "live");
		properties.put("tcUrl", "rtmp://127.0.0.1/live");
		properties.put("swfUrl", "http://127.0.0.1/players/the/player/of/this/test.swf");
		command.add(properties);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A 128-byte chunk size splits the longer body into chunks on chunk stream 3, type 20,
		// timecode 0, stream 0.
		ResponseFunction.writeMessage(out, 3, 20, 0, 0, command.serialize(), 128);
		return out.toByteArray();
	}

	private static byte[] concat(byte[] a, byte[] b)
	{
		byte[] r = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, r, a.length, b.length);
		return r;
	}

	// a request as ServerHandler makes it (type 1 opens the client, type 2 carries the bytes read)
	private static RtmpRequestMessage request(RtmpSessionInfo sessionInfo, int protocol, int clientId, int type, byte[] bytes)
	{
		RtmpRequestMessage request = new RtmpRequestMessage(sessionInfo, VHOST, protocol, false);
		request.setType(type);
		request.setClientId(clientId);
		// Open requests carry no bytes and so no body or content length.
		if (bytes != null)
		{
			request.setBody(ByteBuffer.wrap(bytes));
			request.setContentLength(bytes.length);
		}
		return request;
	}

	private static RtmpResponseMessage service(RtmpRequestMessage request)
	{
		RtmpResponseMessage response = new RtmpResponseMessage(VHOST);
		RTMPRequestAdapter.service(request, response);
		return response;
	}

	private static byte[] body(RtmpResponseMessage response)
	{
		ByteBuffer body = response.getBody();
		// Only the bytes left in the buffer are copied.
		byte[] b = new byte[body.remaining()];
		body.get(b);
		return b;
	}
}
