/*
 * Drives one RTMP connection through its handshake and then its message stream, with each call
 * handling one received request. A handshake state kept on the connection moves from 0 to 1 once
 * the 1537-byte C0+C1 is written. It moves from 1 to 2 once at least 3073 reply bytes have been
 * gathered across calls through the connection's left-over data, and the reply picks plain or WOWZ
 * framing from the server version found in those bytes. After that, message bytes go to
 * NetConnectionProcessData, queued responses and any publisher's media are written to the response
 * stream, and byte counters are updated.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.util.Base64;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.protocol.wowz.WOWZUtils;
import com.lanteza.wms.request.RequestConnectHandshake;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.Server;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;

public class NetConnectionAdapter
{
	public NetConnectionAdapter()
	{
	}

	public static void service(INetConnection netConnection, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		try
		{
			int handshake = netConnection.getHandshake();

			if (handshake == 0)
			{
				OutputStream out = response.getOutputStream();

				// The buffer is the one version byte C0 followed by the 1536-byte C1, so 1 + 1536
				// = 1537; the copy below starts at index 1 so the version byte set to 3 stays in
				// place.
				byte[] r = new byte[1537];
				r[0] = 3;
				
				IServer server = Server.getInstance();
				if (((Server)server).debugWOWZProtocol)
					WMSLoggerFactory.getLogger(RequestConnectHandshake.class).info(JSON.replace("", 3 * 21)+server.isInitiateWOWZConnections());

				// The server setting picks which stored handshake block is sent; either one is
				// copied from index 1 using the length of the plain block.
				if (server.isInitiateWOWZConnections())
					System.arraycopy(RequestConnectHandshake.clientHandshakeRTMPFLASH10_wowz1, 0, r, 1, RequestConnectHandshake.clientHandshakeRTMPFLASH10.length);
				else
					System.arraycopy(RequestConnectHandshake.clientHandshakeRTMPFLASH10, 0, r, 1, RequestConnectHandshake.clientHandshakeRTMPFLASH10.length);

				out.write(r);
				// State 1 means C0+C1 has been sent and the peer's reply is awaited, so the next
				// call takes the else branch.
				netConnection.setHandshake(1);

			}
			else
			{
				// Every non-zero state adds the received bytes to the in-byte total before
				// anything else, so handshake reply bytes are counted too.
				int contentLength = request.getContentLength();
				int readPos = request.getHeaderLength();
				ByteBuffer readBuffer = request.getBody();

				((NetConnection)netConnection).incrementTotalInBytes(contentLength);

				// Buffer may contain more than one request
				if (handshake == 1)
				{

					if (contentLength == 0)
					{
						return;
					}

					// readPayload puts any bytes saved by an earlier call in front and releases
					// readBuffer, so readBuffer must not be read again on this path.
					byte[] data = readPayload(netConnection, readBuffer, readPos, contentLength);

					// 3073 = S0 (1 byte) + S1 (1536) + S2 (1536); with fewer bytes they are saved
					// and the next call appends to them, e.g. 2000 bytes now and 1073 later make
					// 3073 and proceed.
					if (data.length < 3073)
					{
						netConnection.setLeftOverData(data, 0, data.length);
						return;
					}
					else
					{
						OutputStream out = response.getOutputStream();

						//check for custom server to allow auto negotiation of protocol
						int offset = 1;
						// Offset 1 skips the S0 version byte, so the server version is read from
						// the S1 block.
						int serverVersion = WOWZUtils.getWOWZServerVersion(data, offset);
						if (((Server)Server.getInstance()).debugWOWZProtocol)
							WMSLoggerFactory.getLogger(RequestConnectHandshake.class).info(Base64.subSequence(115 + 38, "")+serverVersion);

						// A version of 1 or more switches both the connection and this response
						// stream to protocol 4 with a new WOWZ session, so later output is framed
						// for it, and the reply comes from the WOWZ generator.
						if (serverVersion >= 1)
						{

							WOWZSession wsession = new WOWZSession(serverVersion, 0);
							
							netConnection.setProtocol(4);
							netConnection.setWowzSession(wsession);

							IFasterByteArrayOutputStream.setProtocol(out, 4);
							IFasterByteArrayOutputStream.setWOWZSession(out, wsession);

							byte[] s0s1s2 = RequestConnectHandshake.generateWOWZClientHandshake(data, offset);
							out.write(s0s1s2);
						}
						else
						{
							//write S0+S1+S2
							byte[] s0s1s2 = RequestConnectHandshake.generateClientHandshake(data, offset);
							out.write(s0s1s2);
						}
						
						// Zeroing contentLength keeps the handshake bytes, and the readBuffer
						// already released by readPayload, out of the message processing below.
						netConnection.setHandshake(2);
						
						contentLength = 0;
						
						// notify the caller of the result
						INetConnectionCallResult callResult = netConnection.getHandshakeResult();
						// The handshake callback is optional and receives no function or params.
						if (callResult != null)
							callResult.onResult(netConnection, null, null);
					}
				}

				if (contentLength > 0)
				{

					netConnection.setLastValidateTime(System.currentTimeMillis());

					List resultPackets = new ArrayList();
					// Parses the messages in this buffer from readPos onward; resultPackets is
					// only checked for its size here and logged when non-empty.
					NetConnectionProcessData.processNextRequest(netConnection, readBuffer, readPos, contentLength, resultPackets);
					
					if (resultPackets.size() > 0)
						WMSLoggerFactory.getLogger(NetConnectionAdapter.class).error(JSON.replace("", 53 - -61)+resultPackets.size());

					netConnection.packetComplete();
					netConnection.checkPingTimeout();
					netConnection.checkLastIdlePing();

						long bytesReceived = netConnection.getTotalInBytes();

						// wait for next confirm message
						if (bytesReceived > netConnection.getNextConfirmBytesReceived())
						{
							netConnection.incrementNextConfirmBytesReceived();

							// send confirm of bytes received
							long receivedValue = bytesReceived;
							byte[] data = new byte[] {};

							ResponseFunction respFunction = new ResponseFunction(netConnection);
							respFunction.addBytes(data);
							netConnection.getRespFunctions().add(respFunction);
						}

					netConnection.setLastValidateTime(System.currentTimeMillis());

				}

				int totalBytesWritten = 0;

				// send data back on response message
				OutputStream responseStream = response.getOutputStream();
				// The stream takes the connection's current protocol and WOWZ session before
				// anything is written, so queued responses and media use the framing chosen during
				// the handshake.
				IFasterByteArrayOutputStream.setProtocol(responseStream, netConnection.getProtocol());
				IFasterByteArrayOutputStream.setWOWZSession(responseStream, netConnection.getWowzSession());

				// handle pending responses
				ResponseFunctions responseFunctions = netConnection.getRespFunctions();
				// Pending responses are written first, split by the connection's send chunk size,
				// then the publisher's media; both byte counts are summed into the out-byte total.
				if (responseFunctions.isPending())
					totalBytesWritten += responseFunctions.output(responseStream, netConnection.getSendChunkSize());

				INetConnectionPublisher publisher = netConnection.getPublishHandler();
				if (publisher != null)
				{
					int playBytesWritten = 0;
					long[] mediaWritten = new long[8];
					playBytesWritten = publisher.play(netConnection, responseStream, mediaWritten);
					totalBytesWritten += playBytesWritten;
					((NetConnection)netConnection).incrementMediaOutBytes(playBytesWritten, 1L);
				}
				
				((NetConnection)netConnection).incrementTotalOutBytes(totalBytesWritten);
			}

		}
		catch (Exception e)
		{
			// Every exception is logged and swallowed here, so the caller never sees a failure
			// from this method.
			WMSLoggerFactory.getLogger(NetConnectionAdapter.class).error(Base64.subSequence(-52 - -2, ""), e);
		}
	}


	/**
	 * Returns the left-over bytes from earlier calls followed by contentLength bytes from
	 * readBuffer starting at readPos, clearing the left-over store first; e.g. 2000 saved bytes
	 * plus a 1073-byte body give a 3073-byte array.
	 */
	private static byte[] readPayload(INetConnection conn, ByteBuffer readBuffer, int readPos, int contentLength)
	{

		byte[] dataBuffer = null;

		byte[] decodeLeftOverData = conn.getLeftOverData();
		conn.clearLeftOverData();

		// Append existing left over data
		if (decodeLeftOverData != null)
		{
			dataBuffer = new byte[decodeLeftOverData.length + contentLength];

			// Copy the old data
			System.arraycopy(decodeLeftOverData, 0, dataBuffer, 0, decodeLeftOverData.length);

			// Copy the new data
			readBuffer.position(readPos);
			readBuffer.get(dataBuffer, decodeLeftOverData.length, contentLength);
		}
		else
		{
			dataBuffer = new byte[contentLength];

			readBuffer.position(readPos);
			readBuffer.get(dataBuffer);
		}
		
		// The buffer is released once its bytes are copied, so callers keep only the returned
		// array.
		readBuffer.release();

		return dataBuffer;
	}

}
