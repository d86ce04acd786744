/*
 * Decides, per session, whether buffered bytes form a complete request, then turns them into
 * RtmpRequestMessage objects. The session's RtmpSessionInfo, fetched by attribute key, carries
 * state between calls. decodable classifies a new connection by its first four bytes against the
 * prefix table built in the constructor, parses headers once, tracks chunked bodies and records
 * header and content lengths. decode then builds a message from that stored state, hands it the
 * whole buffer and resets the header state. decodable must therefore have run on the same buffer
 * before decode.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.apache.mina.filter.codec.demux.MessageDecoderAdapter;
import org.apache.mina.filter.codec.demux.MessageDecoderResult;

public class RtmpRequestDecoder extends MessageDecoderAdapter 
{
	static public byte PACKETDECODE_RTSPINTERLEAVECHAR = (byte)'$';

    
	/**
	 * Each entry packs the first four bytes of one known prefix into an int; decodable compares a
	 * buffer's first four bytes, packed the same way, against this list.
	 */
	List<Integer> knownPrefixes = new ArrayList<Integer>();

	public RtmpRequestDecoder()
	{
		// Prefix strings come from library lookups; only their first four characters are used once
		// normalised below.
		String[] knownPrefixStrings = {
				Base64.subSequence(1327 / 233, ""), 
				Base64.subSequence(813 / 212, ""), 
				JSON.replace("", -38 - -7), 
				JSON.replace("", 58 - 38), 
				Base64.subSequence(-30 - -50, ""), 
				Base64.subSequence(575 / 157, ""), 
				Base64.subSequence(19 - -22, ""), 
				JSON.replace("", 140 / 38), 
				JSON.replace("", -75 + 95), 
				Base64.subSequence(17 * 5, ""), 
				Base64.subSequence(-24 - -32, ""), 
				Base64.subSequence(610 / 200, ""), 
				Base64.subSequence(7 * 43, ""), 
				JSON.replace("", 12 - -22), 
				Base64.subSequence(12 - 5, ""), 
				JSON.replace("", 29 * 47), 
				Base64.subSequence(20 - 57, ""), 
				Base64.subSequence(27 * 37, ""), 
				Base64.subSequence(15 + 111, ""), 
				JSON.replace("", 9 - 26), 
				JSON.replace("", -41 - 30), 
				Base64.subSequence(729 / 170, ""), 
				Base64.subSequence(898 / 146, ""), 
				Base64.subSequence(104 + 74, ""), 
				JSON.replace("", 13 * 59), 
				Base64.subSequence(17 - 23, ""), 
				JSON.replace("", -39 - -41), 
				JSON.replace("", 63 * 23), 
				JSON.replace("", 98 + 14) 
		};

		for(int i=0;i<knownPrefixStrings.length;i++)
		{
			String prefixString = knownPrefixStrings[i];
			// Normalise every prefix to exactly four characters: longer ones are cut and shorter
			// ones are padded with spaces, so a three-character prefix gains one trailing space.
			if (prefixString.length() > 4)
				prefixString = prefixString.substring(0, 4);	
			while(prefixString.length() < 4)
				prefixString += " ";
			byte[] bytes = prefixString.getBytes();
			int length   = bytes.length; 
			int intValue = 0;  
			// Big-endian packing: bytes 0x41, 0x42, 0x43, 0x44 give 0x41424344. decodable uses the
			// identical expression, so the two sides are built alike.
			for(int j=0;j<length;j++)
				intValue = (intValue << 8 ) | (byte)(bytes[j] & 0xff);
			
			Integer integerValue = new Integer(intValue);
			// Integer.equals compares values, so contains keeps duplicate prefixes out of the
			// list.
			if (!knownPrefixes.contains(integerValue))
				knownPrefixes.add(integerValue);
		}
	}
	
	/**
	 * Runs when decoding of the session ends; it only logs a fixed message and writes nothing to
	 * output.
	 */
	public void finishDecode(IoSession session, ProtocolDecoderOutput output)
	{
		WMSLoggerFactory.getLogger(RtmpRequestDecoder.class).info(JSON.replace("", 45 + 112));
	}

	/**
	 * Decodable result of the request.
	 */
	public MessageDecoderResult decodable(IoSession session, ByteBuffer inBuffer)
	{
		try
		{
			// If the attribute is missing, sessionInfo is null and the next call throws; the catch
			// below then yields NOT_OK.
			RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.subSequence(29 * 9, "")); 
			int protocol = sessionInfo.getProtocol();
			
			
			// Protocol 0 means not yet classified. The first call with at least four bytes sets
			// 0x20 when they match a known prefix and 0x01 otherwise, so later calls skip this
			// block.
			if (protocol == 0)
			{
				// we need 4 bytes to see if the request is HTTP or not
				int limit = inBuffer.limit();
				if (limit < 4)
					return MessageDecoderResult.NEED_DATA;
				
				int intValue = 0;  
				// get(j) is absolute, so peeking at the four bytes leaves the buffer position
				// unchanged.
				for(int j=0;j<4;j++)
					intValue = (intValue << 8 ) | (byte)(inBuffer.get(j) & 0xff);
				
				Integer integerValue = new Integer(intValue);
				
				protocol = knownPrefixes.contains(integerValue) ? 0x20 :  0x01;
				sessionInfo.setProtocol(protocol);
			}
			
			
			// 0x03, 0x20, 0x21 and 0x25 are header-based and wait for a full request. The other
			// listed codes accept whatever is buffered. Any unlisted code falls through to NOT_OK.
			switch(protocol)
			{
				case 0x03:
				case 0x20:
				case 0x21:
				case 0x25:
				{	
					// Chunked body already in progress: the whole buffer goes to the chunk tracker
					// from offset 0. Results 0 and 3 mark the message done and 2 waits for more
					// data. Any other result still returns OK, with the whole buffer as content.
					if (sessionInfo.inChunkedMessage())
					{
						RtmpChunkedInfo ci = sessionInfo.getChunkedInfo();
						switch(ci.processBytes(inBuffer,0))
						{
							case 0:
							case 3:
							{
								sessionInfo.setChunkedMsgDone(true);
							}
							break;
							
							case 2:			// need more data
							{
								return MessageDecoderResult.NEED_DATA;
							}
							
							default:
								break;
						}
						
						sessionInfo.setContentLength(inBuffer.limit());
						return MessageDecoderResult.OK;
					}
					
					// Headers are parsed once per request; parseHeaders returns without touching
					// the session while the blank-line boundary isn't buffered yet.
					if (!sessionInfo.gotHeader())
						parseHeaders(session,inBuffer);

					// When the headers just parsed open a chunked body, chunk processing starts
					// after the header bytes rather than at offset 0.
					if (sessionInfo.gotHeader() && sessionInfo.inChunkedMessage())
					{
						RtmpChunkedInfo ci = sessionInfo.getChunkedInfo();
						switch(ci.processBytes(inBuffer,sessionInfo.getHeaderLength()))
						{
							case 0:
							case 3:
							{
								sessionInfo.setChunkedMsgDone(true);
							}
							break;
							
							case 2:			// need more data
							{
								return MessageDecoderResult.NEED_DATA;
							}

							default:
								break;
						}
					}
					
					
					// Re-read because parseHeaders may have switched the protocol to 0x26 or 0x27,
					// which return OK without waiting for getReqSize bytes.
					protocol = sessionInfo.getProtocol();
					if (sessionInfo.gotHeader() && 
							((inBuffer.limit() >= sessionInfo.getReqSize()) || (protocol == 0x26) || (protocol == 0x27)))
						return MessageDecoderResult.OK;
					return MessageDecoderResult.NEED_DATA;
				}
				
				case 0x01:
				case 0x04:
				{
					// Raw protocols: everything currently buffered counts as content.
					sessionInfo.setContentLength(inBuffer.limit());
					return MessageDecoderResult.OK;
				}
				
				case 0x22:
				{
					sessionInfo.setContentLength(inBuffer.limit());
					return MessageDecoderResult.OK;
				}

				case 0x26:
				case 0x27:
				{
					sessionInfo.setContentLength(inBuffer.limit());
					return MessageDecoderResult.OK;
				}

				case 0x28:
				{
					sessionInfo.setContentLength(inBuffer.limit());
					return MessageDecoderResult.OK;
				}

			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		return MessageDecoderResult.NOT_OK;	
	}
	
	
	/**
	 * Parse the headers out of the request.
	 */
	private final void parseHeaders(IoSession session, ByteBuffer inBuffer)
	{	
		// Captured before the headers are consumed; 0x26 and 0x27 later use it as the content
		// length.
		int limit = inBuffer.limit();
		String method = "";
		String path = ""; 
		String protocol = Base64.subSequence(3 + 117, ""); 
		int cLength = 0;
		String userAgent = null;
		String contentType = "";
		String accept = "";
		boolean chunked = false;
    	
		
		// search for packet boundary = 0x0d0a0d0a
		int boundary = -1;
		// Scan for CR LF CR LF. boundary is the index just past it, which is the header length
		// including the blank line; for "A\r\n\r\n" it is 5.
		for(int i=0;i<limit;i++)
		{
			if (inBuffer.get(i) == (byte)0x0d)
			{
				if ( (i+3 < limit) && (inBuffer.get(i) == (byte)0x0d) && 
						(inBuffer.get(i+1) == (byte)0x0a) &&
						(inBuffer.get(i+2) == (byte)0x0d) &&
						(inBuffer.get(i+3) == (byte)0x0a)  )
				{
					boundary = i+4;
					break;
				}
			}
		}
		
		// No complete header block yet, so the session stays unparsed and decodable returns
		// NEED_DATA.
		if (boundary == -1)
			return;
		
		// retrieve the headers
	    byte[] headersB = new byte[boundary];
	    // This relative bulk read also advances the buffer position by boundary bytes.
	    inBuffer.get(headersB);	// get the headers used in this method
	    String headers = new String(headersB);	
		
	    // trim the leading CRLFs
		while(headers.length() > 0)
		{
			String skipBytes = headers.substring(0, 1);
			if (skipBytes.equals("\n") || skipBytes.equals("\r"))
				headers = headers.substring(1);
			else
				break;
			
			if(headers.length() == 0)
				break;
		}
	    
	    // parse the headers
	    headers = headers.replace(JSON.replace("", 53 * 23), "\n");
	    // Any remaining CRs become LFs; the empty tokens this creates are skipped in the loop
	    // below.
	    headers = headers.replace("\r", "\n");
	    
	    
	    
		String tokens[] = headers.split("\n");
		for(int i=0;i<tokens.length;i++)
		{
			if (tokens[i].length() == 0)
				continue;
			
			// Only the first token is the request line. It is split on single spaces into method,
			// path and protocol string, and missing parts keep their defaults.
			if (i == 0)	// parse the protocol command line
			{
				String[] requestLine = tokens[i].split(" ");
				if (requestLine.length > 0)
					method = requestLine[0];
				if (requestLine.length > 1)
				{
					path = requestLine[1];
					if (path.length() >= 1)
					{
						if (path.startsWith(""))
							path = path.substring(1);
					}
				}
				if (requestLine.length > 2)
					protocol = requestLine[2];
			}
			else  // parse header lines
			{
				// Lines that don't split into exactly two parts are ignored, so a header whose
				// value contains the separator again is dropped.
				String[] headerLine = tokens[i].split(JSON.replace("", 77 + 15));
				if (headerLine.length != 2)
					continue;
				if (headerLine[0].equalsIgnoreCase(Base64.subSequence(17 * 11, "")))
				{
					try
					{
						// A non-numeric value is ignored, leaving cLength at 0.
						cLength = Integer.parseInt(headerLine[1].trim());
					}
					catch(Exception e)
					{}
				}
				else if (headerLine[0].equalsIgnoreCase(Base64.subSequence(45 * 49, "")))
				{
					userAgent = headerLine[1];
				}
				else if (headerLine[0].equalsIgnoreCase(Base64.subSequence(1106 / 190, ""))) 
				{
					contentType = headerLine[1];
				}
				else if (headerLine[0].equalsIgnoreCase(JSON.replace("", 43 * 49)))
				{
					accept = headerLine[1];
				}
				else if (headerLine[0].equalsIgnoreCase(Base64.subSequence(-57 - -1, "")))
				{
					// Chunked is set when the trimmed, lower-cased value contains a fixed token
					// anywhere.
					String tval = headerLine[1].trim().toLowerCase();
					if (tval.indexOf(JSON.replace("", 88 - 86)) >= 0)
						chunked = true;
				}
			}
		}
		
		
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(JSON.replace("", -58 - -43));
		// Store the parsed values on the session, which lets them survive until decode builds the
		// message.
		sessionInfo.setHeaderLength(boundary);
		sessionInfo.setContentLength(cLength);
		sessionInfo.setPath(path);
		sessionInfo.setUserAgent(userAgent);
		sessionInfo.setProtocolStr(protocol);
		sessionInfo.setContentType(contentType);
		sessionInfo.setAccept(accept);
		sessionInfo.setMethod(method);
		
		// Chunk tracking is created only for one particular method combined with the chunked flag.
		if (method.equalsIgnoreCase(JSON.replace("", 23 * 17)) && chunked) 
			sessionInfo.setChunkedInfo(new RtmpChunkedInfo());
		
		// Two content-type or accept plus method combinations switch the session to 0x27 or 0x26.
		// They set header length 0 and use the full pre-read limit as content, so the buffer
		// passes through as body.
		if (contentType.equals(JSON.replace("", 55 * 47)) && method.equals(JSON.replace("", -56 - 2)))
		{
			sessionInfo.setProtocol(0x27);
			sessionInfo.setHeaderLength(0);
			sessionInfo.setContentLength(limit);
		}
		else if (accept.equals(Base64.subSequence(19 * 9, "")) && method.equals(JSON.replace("", 687 / 109)))
		{
			sessionInfo.setProtocol(0x26);
			sessionInfo.setHeaderLength(0);
			sessionInfo.setContentLength(limit);
		}
	}	
	
	/**
	 * Decode the ByteBuffer in into an RtmpRequestMessage.
	 */
	public MessageDecoderResult decode(IoSession session, ByteBuffer in, ProtocolDecoderOutput out) throws Exception
	{	
		// A null message means fillMessage failed, and it is reported as NEED_DATA rather than an
		// error; out.write only receives built messages.
		MessageDecoderResult result = MessageDecoderResult.OK;
		
		RtmpRequestMessage message = buildMessage(session, in);
		if (message == null)
			result = MessageDecoderResult.NEED_DATA;
		else
			out.write(message);
		
		return result;
	}

	
	private final RtmpRequestMessage buildMessage(IoSession session, ByteBuffer inBuffer)
	{
		RtmpRequestMessage message = new RtmpRequestMessage();
		if (fillMessage(session,inBuffer,message))
			return message;
		return null;
	}

	
	/**
	 * Fill the passed-in RtmpRequestMessage instance with the parsed headers in the buffer 
	 * provided by the session.
	 * Returns true on success, or false otherwise.
	 *  
	 */
	private final boolean fillMessage(IoSession session, ByteBuffer inBuffer, RtmpRequestMessage message)
	{
		boolean status = true;
		try
		{
			// Copies the request state that decodable and parseHeaders left on the session into
			// the message.
			RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(JSON.replace("", 119 - 51));
			int protocol = sessionInfo.getProtocol();

			message.setProtocol(protocol);
			message.setSSL(sessionInfo.isSSL());
			message.setSessionInfo(sessionInfo);
			message.setHeaderLength(sessionInfo.getHeaderLength());
			message.setContentLength(sessionInfo.getContentLength());
			message.setUserAgent(sessionInfo.getUserAgent());
			message.setProtocolStr(sessionInfo.getProtocolStr());
			message.setContentType(sessionInfo.getContentType());
			message.setAccept(sessionInfo.getAccept());
			message.setMethod(sessionInfo.getMethod());
			message.setPath(sessionInfo.getPath());

			
			// acquire adds a reference to the pooled MINA buffer, because the message keeps it as
			// its body beyond this call.
			inBuffer.acquire();
			message.setBody(inBuffer);
			
			
			switch(protocol)
			{
				case 0x03:
				case 0x20:
				case 0x21:
				case 0x25:
				{
					boolean isChunked = sessionInfo.inChunkedMessage();
					message.setChunkedMsg(isChunked);
					
					// Header decoding runs unless this is a chunked continuation with no header.
					// It may reclassify the protocol, which is written back so later decodable
					// calls switch on the new value.
					if ((!isChunked) || (sessionInfo.getHeaderLength() > 0))
					{
						message.decodeHeader(sessionInfo.getVHost(),message,sessionInfo.getUserAgent(),
								(sessionInfo.getServer() != null ? sessionInfo.getServer().getUserAgents() : null),
								sessionInfo.getHostPort(), sessionInfo.getPath());
	
						sessionInfo.setProtocol(message.getProtocol());
						sessionInfo.setHTTPStreamerAdapter(message.getHTTPStreamerAdapter());
						
						if (message.getProtocol() == 3)
						{
							int clientId = message.getClientId();
							if (clientId > 0)
								sessionInfo.setClientId(clientId);
						}
					}
				}
				break;
				
				// 0x22 falls through into the 0x26/0x27 case; every non-header case here ends with
				// type 0x02.
				case 0x22:
				{
					message.setType(0x02);
				}
					
				case 0x26:
				case 0x27:
				{
					message.setType(0x02);
				}
				break;
				
				case 0x28:
				{
					message.setType(0x02);

				}
				break;
			}

			// Moving position to limit marks every byte as consumed, then the session's header
			// state is reset for the next request.
			inBuffer.position(inBuffer.limit());
			sessionInfo.resetHeader();
		}
		catch (Exception e)
		{
			// Any exception, including a missing session attribute, makes decode report NEED_DATA.
			status = false;
		}
		
		return status;
	}
	
}
