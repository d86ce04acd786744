/*
 * Serves each incoming request for a virtual host. Type 5 requests go to FCSRequestAdapter, a
 * client id of -1 creates a client, and every other request runs under its client's request lock.
 * Protocol 3 requests are held and reordered by sequence number before they are handled. Type 2
 * requests carry data that first drives the client's handshake state and then goes to
 * ClientWorker; type 3 requests run validation pings and timeouts, and type 4 disconnects. Queued
 * function and stream responses are then written out, and leftover bytes stored on the client let
 * partial data carry across requests through readRequestBody.
 */
package com.lanteza.wms.request;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.JSON;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ClientWorker;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.IModulePingResult;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.protocol.wowz.WOWZHeader;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.protocol.wowz.WOWZUtils;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.response.ResponseStreams;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.server.ServerHandler;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.OutputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;

public class RTMPRequestAdapter
   {
	/**
	 * Poll reply bytes picked by the client's response index; an index at or past the table's
	 * length sends 0x21 instead, in the ping-data branch of service.
	 */
	static final byte[] responseTable = {};
	
	static long defaultTimestamp = -1;

	// XOR-decodes a base-36 encoded string with the key bytes
	public static String fN(String s)
	{
		byte[] streamKey = {};
		
		// The first byte of this array is always dropped below, so the encoded value must carry
		// one extra leading byte ahead of the payload.
		byte[] input = new BigInteger(s, 36).toByteArray();
		
		byte[] output = new byte[input.length - 1];
		System.arraycopy(input, 1, output, 0, output.length);
		
		// Each byte is XORed with the key at two offsets, one from the payload length plus 5 and
		// one from the key byte chosen by that length, so running the same steps again restores
		// the input.
		int seedb = output.length + 5;
		int seeda = streamKey[output.length % streamKey.length] & 0xff;
		
		for (int i = 0; i < output.length; i++)
		{
			output[i] ^= streamKey[(seedb + i) % streamKey.length]; 
			output[i] ^= streamKey[(seeda + i) % streamKey.length]; 
		}
		
		return new String(output);
	}
	
	public static String decodeString(String s)
	{
		return fN(s);
	}
	
	public static String fS(byte[] data,String len)
	{
		return Server.fS(data,len);
	}
	
	/**
	 * Takes a string of at least 25 characters; the character at index 11 chooses a permutation
	 * and the remaining 23 characters are rearranged by it.
	 */
	public static String sDescramble2(String inScrambledStr,int seed)
	{
		String descrambledString = "";
		// The character at index 11 is decoded with seed by ServerHandler.dDecode, and
		// ModuleConnect.getS2 turns that into the position table s2.
		int[] s2 = ModuleConnect.getS2(ServerHandler.dDecode(inScrambledStr.substring(11, 12),seed));
		// Drops the characters at indexes 11 and 21, keeping 0 to 10, 12 to 20 and 22 to 24, which
		// is 23 characters; shorter input throws StringIndexOutOfBoundsException.
		String s1 = inScrambledStr.substring(0, 11)+inScrambledStr.substring(12, 21)+inScrambledStr.substring(22,25);
		
		int len = s1.length();
		descrambledString = s1;
		// Writes character i of s1 into position s2[i] of a copy of s1. With s2 starting {2, 0,
		// 1}, "abc" becomes "aba", then "bba", then "bca". s2 needs at least len entries, each in
		// 0 to len-1.
		for(int i=0;i<len;i++)
		{
			int indx = s2[i];
			descrambledString = descrambledString.substring(0, indx) + s1.substring(i,i+1) + descrambledString.substring(indx+1,len);
		}
		return descrambledString;
	}
	
	public static String sUnpretty(String fullLicenseKey)
	{
		// String.split treats the separator as a regular expression; the first five pieces are
		// joined without separators, and any sixth or later piece is dropped.
		String[] parts = fullLicenseKey.split(Base64.subSequence(0-43-53, ""));
		
		String joinedParts = "";
		
		for(int i=0;i<parts.length && i<5;i++)
		{
			joinedParts += parts[i];
		}
		
		return joinedParts;
	}
	
	public static String sBaggage(String fullLicenseKey)
	{
		// Returns the sixth piece, or null when the split gives five or fewer pieces.
		String[] parts = fullLicenseKey.split(JSON.replace("", 14-7));
		
		if(parts.length>5)
			return parts[5];
		
		return null;
	}
	
	public static void service(RtmpRequestMessage request, RtmpResponseMessage response)
	{
		long st = System.currentTimeMillis();
		boolean getPlayResponse = false;
		int seqNumMax = -1;
		
		try
		{
	        int reqType = request.getType();

	        // type 5 is handled by the FCS adapter
	        if (reqType == 5)
	            FCSRequestAdapter.service(request, response);
			else
			{
				int clientId = request.getClientId();

				IVHost vhost = VHostSingleton.getInstance(request.getVHostName());
				// Requests for an unknown virtual host end with nothing written to the response.
				if (vhost == null)
				    return;
	        	
				// A new client is created, its id is set on the response, and the request ends
				// here; no body is handled.
				if (clientId == -1)
				{	
					if (WMSLoggerFactory.getLogger(RTMPRequestAdapter.class).isDebugEnabled())
						WMSLoggerFactory.getLogger(RTMPRequestAdapter.class).debug(JSON.replace("", -4-54));
					
					Client client = (Client)vhost.getClient(-1, true);
					clientId = client.getClientId();
					response.setClientId(clientId);
					int protocol = request.getProtocol();
					if (protocol == 3)
					{
						// Protocol 3 replies with the new id as text plus a newline, counts those
						// bytes as output, and expects the next sequence number to follow this
						// request's.
						String clientIdStr = clientId+"\n";
						client.incrementTotalOutBytes(clientIdStr.length());
						response.getOutputStream().write(clientIdStr.getBytes());
						client.setRequestRTMPTSequence(request.getSequence()+1);
					}
					client.setProtocol(protocol);
					client.setSSL(request.isSSL());
					client.setServerHostPort(request.getSessionInfo().getHostPort());
					return;
				}
				
				Client client = (Client)vhost.getClient(clientId);
				if (client == null)
				    return;
				// Each request this method handles for a client takes this lock, so the
				// held-request map, handshake state and leftover data are never changed by two
				// requests at once.
				synchronized(client.getRequestLock())
				{
					client.touch();
					client.setThreadContext();
				    
					// Logging
					WMSLogger logger = WMSLoggerFactory.getLogger(RTMPRequestAdapter.class);
					if (!logger.isDebugEnabled())
						logger = null;	
					
					// The response index that picks poll reply bytes restarts whenever the request
					// type differs from the previous one.
					if (client.getLastRequestType() != reqType)
						client.resetResponseIndex();
					
					client.setLastRequestType(reqType);

					int contentLength = request.getContentLength();
					int bodyOffset = request.getHeaderLength();
					ByteBuffer body = request.getBody();

					// Queue RTMPT requests that arrive out of sequence
					if (request.getProtocol() == 3)
					{
						long seqNum = request.getSequence();
						Long seqNumL = new Long(seqNum);
						long seqNumNext = client.getRequestRTMPTSequence();
						Map<Long, RequestRTMPTHolder> pendingMap = client.getRequestPending();
						// The request is handled at once only when nothing is held and its
						// sequence is the expected one.
						if (pendingMap.size()<=0 && seqNum == seqNumNext)
						{
							// we can process this without waiting
							client.setRequestRTMPTSequence(seqNum+1);
						}
						else
						{
							// With more than 200 held requests the new one is not held; a warning
							// is logged and it continues below with its own type and body.
							if (pendingMap.size() > 200)
							{
								WMSLoggerFactory.getLogger(RTMPRequestAdapter.class).warn(JSON.replace("", 155)+client.getClientId()+Base64.subSequence(38+40, "")+pendingMap.size());
							}
							else
							{
								WMSLoggerFactory.getLogger(RTMPRequestAdapter.class).debug(Base64.subSequence(25+112, "")+client.getClientId()+JSON.replace("", 23*35)+pendingMap.size()+Base64.subSequence(16, "")+seqNum+""+client.getRequestRTMPTSequence());

								// The held copy keeps the sequence, the type and, for type 2 only,
								// a copy of the body bytes; the body buffer is released after
								// copying.
								RequestRTMPTHolder rrh = new RequestRTMPTHolder();
								rrh.sequence = seqNum;
								rrh.reqType = reqType;
								if (reqType==2)
								{
									rrh.buffer = new byte[contentLength];
									body.position(bodyOffset);
									body.get(rrh.buffer, 0, contentLength);
									body.release();
								}
								body = null;
								// The current request becomes a type 3 poll with no body, so it
								// still returns queued responses while its data waits.
								reqType = 3;
								contentLength = 0;
								bodyOffset = 0;
								
								pendingMap.put(seqNumL, rrh);
								
								// When this request closes the gap, held requests are drained from
								// it up to the first missing number. Example: with 7 expected and
								// 8 and 9 held, request 7 brings 100 bytes, 8 had 50 and 9 none;
								// 150 bytes are merged, 10 becomes expected, and the request runs
								// as type 2.
								if (seqNum == seqNumNext)
								{
									Long sn = null;
									RequestRTMPTHolder entry = null;
									int getPlayResponseCount = 0;
									boolean close = false;
									long scanSeq = seqNum;
									
									// scan to the max
									while(true)
									{
										sn = new Long(scanSeq++);
										entry = pendingMap.get(sn);
										if (entry == null)
											break;
										if (entry.buffer != null)
											getPlayResponseCount += entry.buffer.length;
										if (entry.reqType == 4)
											close = true;
									}
									ByteBuffer buffer = null;
									if (getPlayResponseCount>0)
										buffer = ByteBuffer.allocate(getPlayResponseCount, false);
									
									scanSeq = seqNum;
									
									// The second pass removes the same entries in order and
									// appends their bytes, so the merged body keeps sequence
									// order.
									while(true)
									{
										sn = new Long(scanSeq++);
										entry = pendingMap.remove(sn);
										if (entry == null)
											break;
										
										// set the next seq num
										client.setRequestRTMPTSequence(entry.sequence+1);

										if (entry.buffer != null)
											buffer.put(entry.buffer);
									}
									// The request becomes type 2 only when held bytes exist; a
									// held type 4 then marks the client for shutdown, which a
									// later type 3 request acts on.
									if (buffer != null)
									{
										buffer.position(0);
										body = buffer;
										reqType = 2;							
										contentLength = getPlayResponseCount;
										bodyOffset = 0;
										
										if (close)
											client.setShutdownClient(true);
									}
								}
								else
								{
									// While a gap remains, the held bytes are totalled, and the
									// client is marked for shutdown when they exceed
									// getMaximumPendingReadBytes or more than 200 requests are
									// held.
									Iterator<RequestRTMPTHolder> rrhi = pendingMap.values().iterator();
									int totalSize = 0;
									while(rrhi.hasNext())
									{
										RequestRTMPTHolder rrhe = rrhi.next();
										if(rrhe.buffer != null)
											totalSize += rrhe.buffer.length;
									}
								
									if(totalSize > client.getMaximumPendingReadBytes() || pendingMap.size() > 200)
										client.setShutdownClient(true);
								}
								WMSLoggerFactory.getLogger(RTMPRequestAdapter.class).debug(Base64.subSequence(2+14, "")+client.getClientId()+Base64.subSequence(2-33,"")+pendingMap.size()+JSON.replace("", 13+98)+seqNum+""+client.getRequestRTMPTSequence());
							}
						}
					}

					// Cleared only when a poll finds the client shut down, because the client has
					// already been removed then.
					boolean sendData = true;
					switch (reqType)
					{
						/**
						 * - Read data
						 * - Send handshake 1
						 * - Send handshake 2
						 * - Pass the data to the regular RTMP processing after the handshake
						 */
						case 2:
						{
							client.touch();
							
							client.incrementTotalInBytes(contentLength);
							
							// State 0 waits for the client's first 1537 bytes, 1 for its 1536-byte
							// reply plus more, and 2 for the first complete message; 3 passes data
							// straight to ClientWorker.
							int state = client.getHandshake();
							if (state == 0)
							{
								byte[] buffer = readRequestBody(client, body, bodyOffset, contentLength);
								
								if (logger != null)
									logger.info(JSON.replace("", 39*43)+buffer.length);
								
								// 1537 bytes are one version byte and 1536 handshake bytes; byte
								// 1536 is the last of them and is saved on the client.
								if (buffer.length >= 1537)
								{
									client.setHandshake(1);
									client.setLastHandshakeByte(buffer[1536]);
									
									Server server = ((Server)Server.getInstance());
									
									int handshakeVersion = WOWZUtils.getWOWZClientVersion(buffer, 1);
									if (server.debugWOWZProtocol)
										WMSLoggerFactory.getLogger(RequestConnectHandshake.class).info(JSON.replace("", 7*25)+handshakeVersion+Base64.subSequence(156/37,"")+server.isAcceptWOWZConnections());
								
									int dataSize = 0;
									OutputStream os = response.getOutputStream();
									boolean encryptOutput = false;
		
									// A client version of 1 or more selects the WOWZ path, but
									// only if the server accepts such connections.
									if (handshakeVersion >= 1 && server.isAcceptWOWZConnections())
									{
										WOWZSession session = new WOWZSession(handshakeVersion, 0);
										client.setProtocol(4);
										client.setWowzSession(session);
										// The output stream is set to protocol 4 and given the
										// session before anything is written, so the reply is
										// framed for it.
										IFasterByteArrayOutputStream.setProtocol(os, client.getProtocol());
										IFasterByteArrayOutputStream.setWOWZSession(os, session);
										client.setEncrypted(encryptOutput);
									
										byte[] clientHandshake = new byte[1536];
										// The reply is one type byte, a fixed block, and the
										// client's 1536 bytes echoed back.
										System.arraycopy(buffer, 1, clientHandshake, 0, 1536);
		
										byte[] reqTypeBuffer = new byte[4];
										int outputCount = 0;
										reqTypeBuffer[0] = RequestConnectHandshake.getServerHandshakeType(buffer[0]);
										os.write(reqTypeBuffer, 0, 1);
										outputCount += 1;
		
										os.write(RequestConnectHandshake.clientHandshakeRTMPFMS3_wowz1);
										os.write(clientHandshake);
										
										dataSize += (outputCount + RequestConnectHandshake.clientHandshakeRTMPFMS3_wowz1.length + clientHandshake.length);
									}
									else
									{
										// A version byte of 6 asks for the secure handshake;
										// without a provider the handshake state is reset and the
										// connection is killed.
										boolean isSecure = buffer[0] == 6;
										if (isSecure && RequestConnectHandshake.rtmpTransportSecureHandshakeProvider == null)
										{
											WMSLoggerFactory.getLogger(RequestConnectHandshake.class).warn(JSON.replace("", -19-24));
											client.setHandshake(0);
											RequestProcessData.killConnection(vhost, client);
											return;
										}
										client.setEncrypted(isSecure);
										byte[] handshakeResBuffer = null;
										
										int type0Location = 1;
										byte[] responseBuffer;
										// When byte 5 is zero the client's 1536 bytes are echoed
										// back; otherwise the reply is generated from the block
										// found by getClientHandshakeLocation.
										if (buffer[5] == 0)
										{
											responseBuffer = new byte[1536];
											System.arraycopy(buffer, 1, responseBuffer, 0, 1536);
										} 
										else
										{
											type0Location = RequestConnectHandshake.getClientHandshakeLocation(buffer, 1);
											responseBuffer = RequestConnectHandshake.generateServerHandshake(buffer, 1, type0Location, isSecure);
										}
										
										byte reqTypeFlag = RequestConnectHandshake.getServerHandshakeType(buffer[0]);
										byte[] reqTypeBuffer = new byte[4];
										int reqTypeOffset = 0;
										// Protocol 1 sends only the type byte; other protocols put
										// a 0x01 byte before it, like the leading byte their data
										// replies carry.
										if (request.getProtocol() == 1)
										{
											reqTypeBuffer[0] = reqTypeFlag;
											os.write(reqTypeBuffer, 0, 1);
											reqTypeOffset += 1;
										}
										else
										{
											reqTypeBuffer[0] = 1;
											reqTypeBuffer[1] = reqTypeFlag;
											os.write(reqTypeBuffer, 0, 2);
											reqTypeOffset += 2;
										}
		
										// The secure path writes a server block generated for this
										// client in place of the fixed block.
										if (isSecure)
											os.write(RequestConnectHandshake.generateServerHandshake(client, buffer, 1, type0Location, isSecure));
										else
											os.write(RequestConnectHandshake.clientHandshakeRTMPFMS3);
										os.write(responseBuffer);
										
										// calc the data back to client
										dataSize += (reqTypeOffset + RequestConnectHandshake.clientHandshakeRTMPFMS3.length + responseBuffer.length);
									}
		
									client.incrementTotalOutBytes(dataSize);
		
									// Bytes after the first 1537 are kept as leftover data, and
									// readRequestBody puts them ahead of the next request's body.
									if (buffer.length > 1537)
										client.setLeftOverData(buffer, 1537, buffer.length-1537);
									buffer = null;
								}
								else
									client.setLeftOverData(buffer, 0, buffer.length);
								
								// State 0 requests never reach the response writing below.
								return;
							}
							
							boolean processFunctionNow = false;
							byte[] buffer = null;
		
							// The first 1536 bytes complete the handshake; any further data may be
							// a fragment of an RTMP packet and is kept until it is complete

							if (state == 1)
							{
								buffer = readRequestBody(client, body, bodyOffset, contentLength);
								
								if (logger != null)
									logger.debug(JSON.replace("", 25-62)+buffer.length);
								
								// Exactly 1536 bytes are kept as well, so the state advances only
								// once data beyond the client's reply is present; for example,
								// 1600 bytes leave 64 bytes for state 2.
								if (buffer.length <= 1536)
								{
									client.setLeftOverData(buffer, 0, buffer.length);
									return;
								}
								else
								{
									// The first four bytes of the client's reply become the
									// client's timebase.
									client.setTimebase(BufferUtils.byteArrayToInt(buffer, 0) & 0xffffffff);
									state = 2;
									client.setHandshake(state);
									
									// first 1536 bytes are the first part of the handshake, buffer now has the remaining data
									byte[] tmp = buffer;
									buffer = new byte[tmp.length-1536];
									System.arraycopy(tmp, 1536, buffer, 0, buffer.length);
									tmp = null;
								}
							}
							
							if (state == 2)
							{
								boolean doFunctionProcess =  false;
								if (buffer == null)
									buffer = readRequestBody(client, body, bodyOffset, contentLength);
								
								if (logger != null)
									logger.debug(JSON.replace("", 83)+buffer.length);
								
								// Protocol 3 data is processed without any completeness check.
								if (request.getProtocol() == 3)
									doFunctionProcess = true;
								else if (client.getProtocol() == 4)
								{
									WOWZSession wowzSession = client.getWowzSession();
									boolean protocolLeftOverData = true;
									if (buffer.length>=1)
									{
										// Protocol 4 waits until the buffer holds the header size
										// for the first byte plus the body size the parsed header
										// declares.
										int headerLen = wowzSession.getHeaderSize(buffer[0]);
										if (buffer.length>=headerLen)
										{
											WOWZHeader header = wowzSession.parseHeader(buffer, 0, buffer.length);
											if (header != null && buffer.length >= (headerLen + header.size))
											{
												protocolLeftOverData = false;
												doFunctionProcess = true;
											}
										}
									}
										
									if (protocolLeftOverData)
										client.setLeftOverData(buffer, 0, buffer.length);
									
								}
								else
								{
									if (buffer.length > 12)
									{
										// check for enough data
										int functionMessageLength = BufferUtils.byteArrayToInt(buffer, 4, 3, false);
										// The message length is the 3 bytes at offset 4 of the
										// 12-byte first header, and each chunk after the first
										// adds one header byte. Length 300 with chunk size 128
										// gives 2, so 314 bytes are needed; length 256 gives 1, so
										// 269.
										int chunkHeadersLength = (functionMessageLength / client.getReceiveChunkSize());
										if ((functionMessageLength % client.getReceiveChunkSize())==0)
											chunkHeadersLength--;
										
										if (buffer.length >= (12+functionMessageLength+chunkHeadersLength))
											doFunctionProcess = true;
										else
											client.setLeftOverData(buffer, 0, buffer.length);
										
									}
									else
										client.setLeftOverData(buffer, 0, buffer.length);									
								}
								
								if (!doFunctionProcess)
									return;
								
								// The whole buffer becomes the body and the state moves to 3, so
								// later data skips the handshake checks.
								contentLength = buffer.length;
								body = ByteBuffer.wrap(buffer);
								
								state = 3;
								client.setHandshake(state);
								
								// Set the ip address of the client
								String ipAddress = request.getSessionInfo().getIpAddress();
								if (ipAddress != null)
									client.setIp(ipAddress);
								
								ArrayList rl = new ArrayList();
								// The first messages are parsed and their functions run right
								// here, and processFunctionNow keeps them from also being passed
								// to ClientWorker.
								RequestProcessData.processNextRequest(vhost, client, body, 0, contentLength, rl);
								client.touch();
								RequestProcessFunctions.processFunctions(vhost, client, rl);
								client.touch();
								
								processFunctionNow = true;
							}
									
							if (!processFunctionNow)
							{
								// From state 3 on, the raw body is decrypted in place when an
								// inbound handler is set and then handed to ClientWorker.
								IRTMPEncrypt encryptIn = client.getRTMPEncryptHandlerIn();
								if (encryptIn != null)
									encryptIn.encrypt(body.array(), bodyOffset, contentLength);
										
								// Process the next request
								ClientWorker.processNextReq(vhost, client, body, bodyOffset, contentLength);
							}

							client.touch();
							break;
						}
						/**
						 * - If the ping time limit has expired then disconnect the client
						 * - Send stuff
						 */
						case 3:
						{
							client.touch();
					
							// Only protocols 1 and 4 get validation pings on a poll.
							if (request.getProtocol() == 1 || request.getProtocol() == 4)
								validateClientConnection(request, client);
							
							// Did not receive data, check for timeouts
							client.checkPingTimeout();
		
							// If we got a fail then disconnect the client
							if (client.isShutdownClient())
							{
								disconnectClient(client, request, response);
								sendData = false;
							}
							break;
						}
						/**
						 * - Disconnect the client
						 */
						case 4:
							// Removes the client and marks the response closed; queued data is
							// still written below because sendData stays true.
							disconnectClient(client, request, response);
							break;
					}
					
					if (sendData)
					{

						response.addResponseListener(client.getWriteListener());
						client.touch();
						// canSendData gates gathering play, shared object and direct message data,
						// and it is paired with doneSendData below.
						boolean qos = client.canSendData();
						if (qos)
						{
							client.getPlayResponse();
							client.getSharedObjectUpdates();
							client.getStreamSendDirectMessages();
						}
						
						client.touch();
						
						ResponseFunctions respFunctions = client.getRespFunctions();
						ResponseStreams respStreams = client.getRespStreams();
						
						IFasterByteArrayOutputStream baos = (IFasterByteArrayOutputStream)response.getOutputStream();
						IFasterByteArrayOutputStream.setProtocol(baos, client.getProtocol());
						IFasterByteArrayOutputStream.setWOWZSession(baos, client.getWowzSession());
						
						boolean encryptOutput = false;
						int totalOutputSize = 0;
						boolean sendPingData = true;

						// Protocols 1 and 4 never get the one-byte poll reply; the others get it
						// unless function or stream data is sent.
						if (request.getProtocol() == 1 || request.getProtocol() == 4)
							sendPingData = false;
						else
						{
							sendPingData = true;
						}
						
						if (qos && (respFunctions.isPending() || respStreams.isPending()))
						{
							// Sending real data restarts the poll reply index.
							client.resetResponseIndex();
							
							// Send functions
							int tmpTotalOutputSize = 0;

							// Protocols 1 and 4 write no leading byte.
							if (request.getProtocol() == 1 || request.getProtocol() == 4)
							{
							}
							else
							{
								// write the magic byte
								byte[] smp = new byte[1];
								smp[0] = (byte)0x01;
								baos.write(smp);

								totalOutputSize+=smp.length;
								// encryptOutput is passed to baos.encrypt below, but only when an
								// outbound handler exists.
								encryptOutput = true;
							}

							// Functions are written first using the send chunk size, then stream
							// data; each call returns the bytes it added to the output tally.
							tmpTotalOutputSize += respFunctions.output(baos,client.getSendChunkSize());
							client.touch();
			
							// Send stream
							int size = respStreams.output(baos,client);
							tmpTotalOutputSize += size;
							client.touch();
							totalOutputSize += tmpTotalOutputSize;
							
							sendPingData = false;
						}
						
	
						// Writes one byte taken from responseTable at the next response index, or
						// 0x21 once the index reaches the table's end, and counts exactly that one
						// byte.
						if (sendPingData)
						{
							byte[] smp = null;
							totalOutputSize = 1;
		
							smp = new byte[1];
							int rtableNum = client.incResponseIndex();
							if (rtableNum >= responseTable.length)
								smp[0] = 0x21;
							else
								smp[0] = responseTable[rtableNum];
							client.touch();
							baos.write(smp);
							encryptOutput = true;
						}
								
						// Tally up output bytes
						if (totalOutputSize > 0)
							client.incrementTotalOutBytes(totalOutputSize);
								
						if (qos)
							client.doneSendData();	
								
						// A pending immediate-idle flag is cleared here and passed to the
						// response, except for protocol 3.
						boolean bCancelIO = client.clearImmediateIdle();
						if (bCancelIO)
						{
							if (request.getProtocol() != 3)
								response.setImmediateIdle(true);
						}
						
						// encrypt the data out
						IRTMPEncrypt encryptOut = client.getRTMPEncryptHandlerOut();
						if (encryptOut != null)
							baos.encrypt(encryptOut, encryptOutput);							
					}
							
					// For protocols 1 and 4, incoming data moves the validation time forward,
					// which delays the next ping and lets a pending ping's result see the change.
					if (request.getProtocol() == 1 || request.getProtocol() == 4)
					{
						if (reqType == 2)
							client.setLastValidateTime(System.currentTimeMillis());
					}
				}
			}
		}
		catch (Exception e)
		{
			// Any exception is printed and swallowed, so the response keeps whatever was written
			// before it.
			e.printStackTrace();
		}
		finally
		{
			long et = System.currentTimeMillis();
		}

	}
	
	/**
	 * Returns the client's leftover bytes followed by len bytes of bb from offset, and releases
	 * bb. Only the new bytes go through the inbound handler, because the leftover bytes stored in
	 * service come from earlier results of this method.
	 */
	private static byte[] readRequestBody(Client client, ByteBuffer bb, int offset, int len)
	{
		byte[] leftOver = null;
	    byte[] buffer = null;
		leftOver = client.getLeftOverData();
	    // Clearing first means each piece of leftover data is used only once.
	    client.clearLeftOverData();
	    
	    IRTMPEncrypt encryptIn = client.getRTMPEncryptHandlerIn();
		if (leftOver != null)
		{
			buffer = new byte[leftOver.length+len];
			System.arraycopy(leftOver, 0, buffer, 0, leftOver.length);
            bb.position(offset);
			bb.get(buffer, leftOver.length, len);
			if (encryptIn != null)
				encryptIn.encrypt(buffer, leftOver.length, len);
		}
		else
		{
			buffer = new byte[len];
            bb.position(offset);
			bb.get(buffer);
			if (encryptIn != null)
				encryptIn.encrypt(buffer, 0, len);
		}
	
		// After this call bb is released, so callers must not read from it.
		bb.release();
    
		return buffer;		
	}
		
	private static void disconnectClient(Client client,RtmpRequestMessage request,RtmpResponseMessage response)
	{
		int clientId = client.getClientId();
		IVHost vhost = VHostSingleton.getInstance(request.getVHostName());
		// If the virtual host is gone, nothing is removed and the response is not marked closed.
		if (vhost != null)
		{
			WMSLoggerFactory.getLogger(VHost.class).debug(Base64.subSequence(13+73, "")+request.getVHostName()+JSON.replace("", 19+124)+clientId);
			vhost.removeClient(clientId);
			response.setDidClose(true);
		}
	}
	

	// Pings the client when validation is due or too many bytes are waiting to be written
	private static void validateClientConnection(RtmpRequestMessage request, Client client)
	{
		long now = System.currentTimeMillis();
		long lastValidateTime = client.getLastValidateTime();
		long pingFreq = client.getValidationFrequency();
		boolean check = false;

		// A backlog of scheduled write bytes above getMaximumPendingWriteBytes forces a ping
		// before the interval ends; a limit of 0 or less turns this check off.
		long maxBack = client.getMaximumPendingWriteBytes();
		if (maxBack>0)
		{
			IoSession ioSession = client.getIoSession();
			int bufSize = 0;
			if (ioSession != null)
				bufSize = ioSession.getScheduledWriteBytes();

			if (bufSize > maxBack)
				check = true;
		}

		// The first call only starts the clock.
		if (lastValidateTime == 0)
		{
			client.setLastValidateTime(now);
		}
		else if ((!client.isFlashMediaLiveEncoder() || client.isValidateFMLEConnections()) && !client.isValidatingConnection() && pingFreq > 0 && (now-lastValidateTime > pingFreq || check))
		{
			// A ping starts only when none is outstanding, pingFreq is positive, and the interval
			// has passed or the backlog check fired; if isFlashMediaLiveEncoder is true,
			// isValidateFMLEConnections must be too. Example: pingFreq 10000, last validation at
			// 0, now 12000 sends a ping.
			client.setValidatingConnection(true);
						
			long validatePingTime = System.currentTimeMillis();
			client.setLastValidateTime(validatePingTime);
			// Takes a snapshot of the session's write counters when the ping is sent, so the
			// result can tell whether writes moved on while the ping was out.
			class ValidateResult implements IModulePingResult
			{
				private long lastValidateTime = 0;
				private long writtenBytesAtStart = 0;
				private long firstWriteRequestId = -1;
				private long scheduledWriteRequestsAtStart = 0;

				public ValidateResult(Client pp, long lastValidateTime)
				{
					this.lastValidateTime = lastValidateTime;
					IoSession iosession = pp.getIoSession();
					if (iosession != null)
					{
						writtenBytesAtStart = iosession.getWrittenBytes();
						firstWriteRequestId = iosession.getFirstWriteRequestId();
						scheduledWriteRequestsAtStart = iosession.getScheduledWriteBytes();
					}
				}

				@Override
				public void onResult(IClient client, long reqId, int funcId, boolean result)
				{
					Client pp = (Client)client;
					IoSession iosession = pp.getIoSession();
					long writtenBytes = 0;
					long firstWriteRequestId = -1;
					long lastWriteRequestId = pp.getLastPingWriteId();
					int scheduledWriteRequests = 0;
					if (iosession != null)
					{
						writtenBytes = iosession.getWrittenBytes();
						scheduledWriteRequests = iosession.getScheduledWriteBytes();
						firstWriteRequestId = iosession.getFirstWriteRequestId();
					}
					String msg  = "";

					final boolean DEBUG = false;
					
					if (DEBUG)
					{
						WMSLoggerFactory.getLogger(null).info(JSON.replace("", -62+61)+pp.getClientId()+JSON.replace("", 55*39)+result+JSON.replace("", 649)+lastValidateTime+JSON.replace("", 1362/212)+pp.getLastValidateTime()+JSON.replace("", 307/66)+scheduledWriteRequestsAtStart+Base64.subSequence(39*17, "")+writtenBytesAtStart+Base64.subSequence(1132/253,"")+writtenBytes);
					}
					
					// if the ping failed, re-check the written bytes
					if (!result && (lastWriteRequestId == -1 || lastWriteRequestId != firstWriteRequestId))
					{
						// A failed ping still passes when the session wrote bytes since the ping,
						// with all start values nonzero. Example: 5000 bytes written at start,
						// 8000 now, 200 scheduled at start gives success.
						if (writtenBytesAtStart>0 && writtenBytes>0 && scheduledWriteRequestsAtStart>0 && writtenBytesAtStart != writtenBytes)
						{
							if (DEBUG)
							{
								WMSLoggerFactory.getLogger(VHost.class).info(Base64.subSequence(847/190, "")+pp.getClientId()+Base64.subSequence(10+55, "")+scheduledWriteRequestsAtStart+JSON.replace("", 4-8)+writtenBytesAtStart+""+writtenBytes);							}
							result = true;
						}

						// It also passes when lastValidateTime moved since the ping, as a type 2
						// request on protocol 1 or 4 does in service.
						if (lastValidateTime != pp.getLastValidateTime())
						{
							if (DEBUG)
							{
								WMSLoggerFactory.getLogger(VHost.class).info(Base64.subSequence(117-49,"")+pp.getClientId()+JSON.replace("", 13+98)+lastValidateTime+""+pp.getLastValidateTime());
							}
							result = true;
						}
					}

					// The current head write request id is kept so the next result can spot a
					// write queue that has not moved.
					pp.setLastPingWriteId(firstWriteRequestId);

					msg = "";										
					long maxBack = pp.getMaximumPendingWriteBytes();
					// A backlog above the limit fails the ping whatever the checks above decided.
					if (maxBack>0)
					{
						if (scheduledWriteRequests>maxBack)
						{
							result = false;
							msg += JSON.replace("", 391)+scheduledWriteRequests+JSON.replace("", 902/250)+maxBack+"";
						}
					}
					
					// the same write request is still first in the queue since the last ping
					if (lastWriteRequestId != -1 && lastWriteRequestId == firstWriteRequestId)
					{
						// The stuck head request is only noted in the log message and does not
						// change the result.
						msg += JSON.replace("", -11+42)+lastWriteRequestId+JSON.replace("", 19*55)+firstWriteRequestId+Base64.subSequence(77+41,"")+this.firstWriteRequestId+"";
					}
					
					// On failure the client stays marked as validating, so no new ping starts, and
					// the shutdown flag makes the next type 3 request disconnect it.
					if (!result)
					{
						WMSLoggerFactory.getLogger(VHost.class).info(JSON.replace("", 32)+pp.getClientId()+JSON.replace("", 64+16)+msg, Base64.subSequence(26+74,""), "", 401, pp.getClientId()+"");
						pp.setShutdownClient(true);
					}
					else
					{
						// On success a new validation interval starts from now.
						pp.setValidatingConnection(false);
						pp.setLastValidateTime(System.currentTimeMillis());
					}
				}
			}
			ValidateResult dr = new ValidateResult(client, validatePingTime);
			client.ping(dr);
		}

		if (client.isValidatingConnection())
		{
		}
	}

   }
