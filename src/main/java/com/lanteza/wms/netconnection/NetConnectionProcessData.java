/*
 * Reassembles incoming connection bytes into complete messages and dispatches them: audio, video
 * and data go to media streams, control messages update connection state, and command-like
 * messages become RequestFunction objects handed to NetConnectionProcessFunctions. Bytes from the
 * previous call that did not form a whole chunk are kept on the connection and put in front of the
 * next packet. Per-chunk-id AMFObj state in the connection's request list carries message progress
 * across calls. Protocol 4 headers are parsed through the connection's WOWZSession, and every
 * other protocol uses the RTMP chunk header layout, with functions still partial at the end stored
 * back on the connection.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFObjChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.protocol.wowz.WOWZHeader;
import com.lanteza.wms.protocol.wowz.WOWZProtocolMsgResponse;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.request.RequestProcessData;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.ByteBuffer;

public class NetConnectionProcessData
{
	/**
	 * Logs and closes the connection; a failure in close is logged, not rethrown, so callers can
	 * break out of their loop right after calling this.
	 */
	private static void closeConnection(INetConnection nc)
	{
		WMSLoggerFactory.getLogger(RequestProcessData.class).info(Base64.subSequence(861, "") + nc.getClientId());
		if (nc != null)
		{
			try
			{
				nc.close();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RequestProcessData.class).error(JSON.replace("", 350 / 60), e);
			}
		}
	}

	/**
	 * Consumes the last packetSize bytes of packetBuf before its limit. tmpFunctions is the
	 * caller's list, and on return the partial functions in it have been moved back to the
	 * connection. Errors are logged and swallowed, and packetBuf is released on every exit.
	 */
	public static void processNextRequest(INetConnection connection, ByteBuffer packetBuf, int contentType, int packetSize, List tmpFunctions)
    {
    	try
    	{
	    	int cid = -1;
	    	long timecode = -1;
	    	
	        byte[] buf = null;
	        int len = 0;
	        int bufpos = 0;
	    	
	        // Leftover bytes and the chunk id whose payload was cut short are taken from the
	        // connection and cleared, so they are not read twice.
	        byte[] overflowBuf = connection.getLeftOverData();
	        int overflowChunkId = connection.getLeftOverCID();
	        connection.clearLeftOverData();
	        
	    	if (overflowBuf != null)
	        {
	        	// The leftover bytes are copied in front of the new packet bytes in one array,
	        	// e.g. 5 leftover bytes and a 100-byte packet give len 105 with parsing from 0.
	        	len = overflowBuf.length + packetSize;
	        	buf = new byte [len];
	                        		
	        	System.arraycopy(overflowBuf, 0, buf, 0, overflowBuf.length);
	        		
	        	packetBuf.position(packetBuf.limit()-packetSize);
	        	packetBuf.get(buf, overflowBuf.length, packetSize);
	        }
	        else
	        {
	        	len = packetSize;
            	try
            	{
            		// Without leftover data the backing array is parsed in place: parsing starts
            		// at limit - packetSize and len becomes the limit, so bufpos and len are
            		// positions in that array, not counts.
            		buf =  packetBuf.array();
                	bufpos = packetBuf.limit()-packetSize;
                	len = bufpos+packetSize;
            	}
            	catch(Exception e) 
            	{
            		
            	};
            	
            	// If the backing array could not be obtained, the packet bytes are copied into a
            	// fresh array starting at 0.
            	if (buf == null)
            	{
            		buf = new byte [packetSize];
            		packetBuf.position(packetBuf.limit()-packetSize);
            		packetBuf.get(buf);
            	}
	        }
	    	
	    	// Partial functions saved on the connection are moved into a local map keyed by chunk
	    	// id and into tmpFunctions; the connection's map is cleared and refilled at the end
	    	// from whatever is still partial.
	    	Map currentPartialFunctions = new HashMap();
	    	Map connectionPartialFunctions = connection.getPartialFunctions();
	    	for (Integer wmsNumber : (Set<Integer>)connectionPartialFunctions.keySet())
	    	{
	    		currentPartialFunctions.put(wmsNumber, connectionPartialFunctions.get(wmsNumber));
	    		tmpFunctions.add(connectionPartialFunctions.get(wmsNumber));
	    	}
	    	connection.clearPartialFunctions();
	        
	    	// Holds one AMFObj per chunk id, indexed by chunk id, with header fields, timecode and
	    	// the bytes gathered so far for the current message.
	    	List reqAMFObjs = connection.getReqAMFObjs();
	        
	        MediaStreamMap streams = connection.getStreams();
	        
	        // Local copy of the chunk size; a type 1 message updates it and the connection, so
	        // later chunks in this same packet use the new size.
	        int receiveChunkSize = connection.getReceiveChunkSize();
	    	
	        IMediaStream s = null;
	        // Stream of the last media message and its src, so consecutive messages for the same
	        // src skip the stream lookup.
	        int lastSrcIdx = -1;
	        
	        // Once true, the size errors below no longer close the connection and parsing goes on.
	        boolean mediaShift = false;
	        AMFObj amfObj = null;
	        int amfObjId = -1;
	        
	        int protocol = connection.getProtocol();
	        WOWZSession wowzSession = connection.getWowzSession();
	        
	        // Each pass parses one chunk header and its payload; leaving the loop with bufpos
	        // before len causes the rest to be saved as leftover data.
	        while (true)
	        {
	        	// start of this chunk, restored when the chunk is not yet complete
	        	int startPos = bufpos;
	        	int chunkLen = 0;
	        	int byteContainerLevel = 0;
	        	int type;
	        	int src;
	        	
	        	if (protocol == 4)
				{
	        		WOWZHeader packetHeader = null;
					// A non-negative overflowChunkId means the previous packet ended inside this
					// chunk id's payload, so the next bytes are payload, not a header.
					if (overflowChunkId >= 0)
					{
						cid = overflowChunkId;
						overflowChunkId = -1;
					}
					else
					{
						// A null header means there are not enough bytes for a header yet; the
						// loop stops and the bytes are kept as leftover.
						packetHeader = wowzSession.parseHeader(buf, bufpos, len-bufpos);
						if (packetHeader == null)
							break;
						
						int headerSize = wowzSession.getHeaderSize(packetHeader.flags);
						// handleMessage looks at no more than 512 payload bytes, so only the
						// header plus min(size, 512) bytes must be present before it is called.
						int lenToCheck = bufpos+headerSize+Math.min(packetHeader.size,512);
						if (lenToCheck > len)
						{
							break;
						}
						
						bufpos += headerSize;
						
						WOWZProtocolMsgResponse pr = wowzSession.handleMessage(packetHeader, buf, bufpos, Math.min(packetHeader.size,512));
						// An action of 2 from the session closes the connection and stops parsing.
						if (pr.action == 2)
	        			{
							WMSLoggerFactory.getLogger(NetConnectionProcessData.class).error(Base64.subSequence(4, "") + pr.description);
							closeConnection(connection);
							break;
	        			}
						
						// Protocol-level messages are handled by the session only; their payload
						// bytes, up to 512, are skipped and the next header is parsed.
						if (packetHeader.isProtocol)
						{
							if (wowzSession.handleProtocolMessage(packetHeader, buf, bufpos, Math.min(packetHeader.size,512)).action == 2)
		        			{
								WMSLoggerFactory.getLogger(NetConnectionProcessData.class).error(Base64.subSequence(2451, "") + pr.description);
								closeConnection(connection);
								break;
		        			}
							bufpos += Math.min(packetHeader.size,512);
							continue;
						}
			        	
						cid = packetHeader.cid;
					}
					
					// The AMFObj for this chunk id is fetched, or created and stored, growing the
					// list with nulls up to the index; e.g. cid 5 in a list of size 3 adds three
					// entries, the last one set to the new object.
					if (amfObjId != cid)
					{
						amfObj = null;
						if (cid < reqAMFObjs.size())
			        		amfObj = (AMFObj)reqAMFObjs.get(cid);
		        		
						if (amfObj == null)
						{
							amfObj = new AMFObj(cid, connection.getObjectEncoding());
							while (reqAMFObjs.size() <= cid)
							{
								reqAMFObjs.add(null); 
							}
							reqAMFObjs.set(cid, amfObj);
						}
						amfObjId = cid;
					}
					
					// A fresh header starts a new message: size, type and src are copied, the
					// timecode is set as absolute or added as a delta, and gathered bytes are
					// dropped.
					if (packetHeader != null)
					{
						amfObj.setSize(packetHeader.size);
						amfObj.setType(packetHeader.type);
						amfObj.setSrc(packetHeader.src);
						if (packetHeader.isTimecodeAbs)
							amfObj.setAbsTimecodeLong(packetHeader.timecode);
						else
							amfObj.incAbsTimecode(packetHeader.timecode);
						amfObj.clearByteContainer();
					}
					
					src = amfObj.getSrc();
					type = amfObj.getType();
					// Here byteContainerLevel is the number of bytes still missing from the
					// message, e.g. size 1000 with 600 gathered leaves 400.
					byteContainerLevel = amfObj.getSize() - amfObj.getByteContainerLevel();
					
					// A negative remainder means more bytes were gathered than the message size;
					// the connection is closed unless mediaShift is set, otherwise the remainder
					// is treated as 0.
					if (byteContainerLevel < 0)
					{
						WMSLoggerFactory.getLogger(RequestProcessData.class).error(JSON.replace("", 441) + byteContainerLevel);
						if (!mediaShift)
						{
							closeConnection(connection);		
							break;
						}
						byteContainerLevel = 0;
					}
	        			        									
					chunkLen = byteContainerLevel;
					// Payload that runs past the buffer end is taken as far as it goes and the
					// chunk id is remembered, so the next packet continues this message.
					if (chunkLen > len-bufpos)
					{
						chunkLen = len-bufpos;
						overflowChunkId = cid;
					}
				}
	        	// RTMP chunk stream header handling
	        	else
	        	{
					int streamDataSize = 1;
		        	// The top two bits of the first byte select the header length including that
		        	// byte: 12, 8, 4 or 1, as in the RTMP chunk header formats.
		        	switch (buf[bufpos] & 0xC0)
		        	{
						case 0x00:
		        			streamDataSize = 12;
		        			break;
		        		case 0x40:
		        			streamDataSize = 8;
		        			break;
		        		case 0x80:
		        			streamDataSize = 4;
		        			break;
		        		case 0xC0:
		        			streamDataSize = 1;
		        			break;
		        		default:
		        			String v = Integer.toHexString(buf[bufpos] & 0xFF);
        					WMSLoggerFactory.getLogger(NetConnectionProcessData.class).error(JSON.replace("", 6) + v + JSON.replace("", 651 / 117) + bufpos);
        					if (!mediaShift)
        					{
	        					closeConnection(connection);
	        					mediaShift = true;
        					}
		        	}
		        	
		        	int cidSize = 0;
		        	// The low six bits give the chunk id; 0 and 1 mean one or two further bytes
		        	// follow and the id is 64 plus their value, e.g. first byte 0x00 and next byte
		        	// 10 give cid 74.
		        	cid = buf[bufpos] & 0x3F;
		        	if (cid <= 1)
		        	{
		        		bufpos++;
		        		cidSize += cid+1;
		        		// If the extra id bytes are not all present, parsing rewinds to the chunk
		        		// start so the whole chunk is retried with the next packet.
		        		if (bufpos+cidSize > len)
		        		{
		        			bufpos = startPos;
		        			break;
		        		}
		        		
		        		cid = 64+BufferUtils.byteArrayToInt(buf, bufpos, cidSize, true);
		        		// bufpos is left on the last id byte; the increment after the length check
		        		// steps past it.
		        		bufpos += cidSize - 1;
		        	}
		        			        	
		        	if (amfObjId != cid)
					{
						amfObj = null;
						if (cid < reqAMFObjs.size())
			        		amfObj = (AMFObj)reqAMFObjs.get(cid);
		        		
						if (amfObj == null)
						{
							amfObj = new AMFObj(cid, connection.getObjectEncoding());
							while (reqAMFObjs.size() <= cid)
							{
								reqAMFObjs.add(null); 
							}
							reqAMFObjs.set(cid, amfObj);
						}
						amfObjId = cid;
					}	
		        	
		        	// The header must fit entirely in the buffer; otherwise parsing rewinds and
		        	// waits for more bytes.
		        	int lenToCheck = bufpos+streamDataSize+cidSize;
		        	if (lenToCheck > len)
					{
						bufpos = startPos;
						break;
					}
					
					bufpos++;

					timecode = -1;
		        	if (streamDataSize >= 4)
		        	{
		        		// Headers of 4 bytes or more carry a 3-byte timecode; the value 0xFFFFFF
		        		// marks that a 4-byte extended timecode follows.
		        		timecode = BufferUtils.byteArrayToInt(buf, bufpos, 3, false);
		        		amfObj.setLongTimecode(timecode == 0xFFFFFFL);
		        		bufpos += 3;
		        	}
		        	
		        	// 8- and 12-byte headers also carry a 3-byte message size and a 1-byte type;
		        	// shorter headers reuse those stored on the AMFObj.
		        	if (streamDataSize >= 8)
		        	{
		        		int size = BufferUtils.byteArrayToInt(buf, bufpos, 3, false);
		        		bufpos += 3;
		        		amfObj.setSize(size);
		            	type = buf[bufpos] & 255;
		        		bufpos++;
		        		amfObj.setType(type);
		        	}
		        	
		        	// Only the 12-byte header carries src; shorter headers reuse the src stored on
		        	// this chunk id's AMFObj.
		        	if (streamDataSize == 12)
		        	{
		        		src = BufferUtils.byteArrayToInt(buf, bufpos, 4, true);
		        		bufpos += 4;
		        		amfObj.setSrc(src);
		        	}
	
		        	// The extended timecode flag persists on the AMFObj until the message
		        	// completes, so continuation chunks of such a message also read 4 extended
		        	// bytes before their payload.
		        	if (amfObj.isLongTimecode())
		        	{
		        		if (bufpos+4 > len)
						{
							bufpos = startPos;
							break;
						}
		        		timecode = BufferUtils.byteArrayToLong(buf, bufpos, 4, false);
		        		amfObj.setTimecode(timecode);
		        		bufpos += 4;
		        	}
		        	
		    		src = amfObj.getSrc();
		    		type = amfObj.getType();
		    		
		    		// A chunk carries at most the receive chunk size and never more than the
		    		// message still needs, e.g. chunk size 128 and a 300-byte message give chunks
		    		// of 128, 128 and 44.
		    		chunkLen = receiveChunkSize;
		    		
		    		// Any header with a timecode starts a new message, so bytes gathered for an
		    		// unfinished one on this chunk id are dropped.
		    		if (streamDataSize >= 4)
	        			amfObj.clearByteContainer();
		    		
		    		byteContainerLevel = amfObj.getSize() - amfObj.getByteContainerLevel();
		    		
		    		if (byteContainerLevel < 0)
					{
						WMSLoggerFactory.getLogger(RequestProcessData.class).error(Base64.subSequence(65, "") + byteContainerLevel);
						if (!mediaShift)
						{
							closeConnection(connection);		
							break;
						}
						byteContainerLevel = 0;
					}
		    		
		    		if (chunkLen > byteContainerLevel)
		        		chunkLen = byteContainerLevel;
		        	
		        	// RTMP chunks are not split across packets here: if the payload is not all
		        	// present, the chunk is reparsed from its header next time.
		        	if (bufpos+chunkLen > len)
		        	{
		        		bufpos = startPos;
		        		break;
		        	}
		        	
		        	// A 1-byte header has no timecode and reuses the stored one; a 4- or 8-byte
		        	// header's delta is stored for later 1-byte headers, while a 12-byte header's
		        	// value is not stored here.
		        	if (timecode == -1)
		        		timecode = amfObj.getTimecode();
		        	else
		        	{
		        		if (streamDataSize < 12 && !amfObj.isLongTimecode())
		        			amfObj.setTimecode(timecode);
		        	}
		        	
		        	// The absolute timecode is computed only on a message's first chunk: extended
		        	// values are taken as absolute, 12-byte headers as absolute with a wrap check,
		        	// and shorter headers add their delta.
		        	if (amfObj.isByteContainerEmpty())
		        	{
		        		long absTimecode = amfObj.getAbsTimecode();
		        		if (amfObj.isLongTimecode())
		        		{
		        			amfObj.setAbsTimecodeLong(timecode);
		        			Base64.subSequence(50, "");
		        		}
		        		else
		        		{
				        	if (streamDataSize == 12)
		        			{
				        		long currentTimecode = amfObj.getAbsTimecode();
				        		long currentTimecodeMask = ~0xFFFFFFL;
				        		long currentTimecodeLow = currentTimecode & ~currentTimecodeMask;
				        		long currentTimecodeMajor = currentTimecode & currentTimecodeMask;
				        		// The 24-bit timecode may have wrapped: when the stored absolute
				        		// value has bits above 24 and low 24 bits of at most 250, and the
				        		// new value is at least 0xFFFFFF - 249, the new value is placed
				        		// before the wrap, e.g. stored 0x1000010 and new 0xFFFFF0 give
				        		// 0x1000000 - 0x1000000 + 0xFFFFF0 = 0xFFFFF0.
				        		if (currentTimecodeMajor > 0 && currentTimecodeLow <= 0x000000FA && timecode >= 0xFFFFFF-249)	// possible tc roll-over
				        		{
				        			long newTimecode = currentTimecodeMajor - 0x000001000000L + timecode;
				        			amfObj.setAbsTimecodeLong(newTimecode);
				        			JSON.replace("", 3);
				        			WMSLoggerFactory.getLogger(RequestProcessData.class).warn(Base64.subSequence(2499, "") + currentTimecodeMajor + JSON.replace("", 2295)  + currentTimecodeLow + Base64.subSequence(6, "") + timecode + JSON.replace("", 16) + newTimecode);
				        		}
				        		else
				        		{
				        			amfObj.setAbsTimecodeShort(timecode);
				        			// When no absolute timecode had been stored yet, the value is
				        			// also kept as the stored timecode.
				        			if (absTimecode == 0)
				        				amfObj.setTimecode(timecode);				        			
				        			Base64.subSequence(117, "");
				        		}
		        			}
		        			else
		        			{
		        				amfObj.incAbsTimecode(timecode);
		        				JSON.replace("", 3);
		        			}
		        		}
		        	}
	        	}
	        	
				// process chunks
				List chunks = null;
				AMFObjChunk tmpChunk = null;
				
				// Each chunk's payload is added to its chunk id's AMFObj; the message counts as
				// complete once isByteContainerFull reports true.
				amfObj.addChunk(buf, bufpos, chunkLen);
				amfObj.incByteContainerLevel(chunkLen);
				
				boolean isByteContainerFull = amfObj.isByteContainerFull();
				// On completion the chunk list is taken, its first chunk kept for reading control
				// values, and the AMFObj reset, including the extended timecode flag, for the next
				// message on this chunk id.
				if (isByteContainerFull)
				{
					chunks = amfObj.getChunks();
					if (chunks.size() > 0)
						tmpChunk = (AMFObjChunk)chunks.get(0);
					amfObj.clearByteContainer();
					amfObj.setLongTimecode(false);
				}

				
				if (isByteContainerFull)
				{
					// Audio (8), video (9) and data (18, 15) messages with a src above 0 are
					// written to a media stream; a target stream set on the connection takes
					// precedence over lookup by src, and the cast requires connection to be a
					// NetConnection.
					if ((type == 8 || type == 9 || type == 18 || type == 15) && src > 0)
					{
						if (src != lastSrcIdx)
						{
							IMediaStream targetStream = ((NetConnection)connection).getTargetStream();
							if (targetStream != null)
							{
								s = targetStream;
							}
							else
							{
								s = streams.getStream(connection, src);
							}
						}
						
						if (s != null)
						{
							lastSrcIdx = src;
			    			// The stream gets the full message size and absolute timecode before
			    			// the chunks are appended in arrival order, and each chunk's length
			    			// counts toward the connection's incoming media bytes.
			    			int bytesToWrite = amfObj.getSize();
	
			    	        if (type == 8)
			    	        {
								s.setAudioSize(bytesToWrite);
								s.setAudioTC(amfObj.getAbsTimecode());
								s.startAudioPacket();
								
								Iterator iterator = chunks.iterator();
								while (iterator.hasNext())
								{
									AMFObjChunk chunk = (AMFObjChunk)iterator.next();
									s.addAudioData(chunk.buffer, chunk.offset, chunk.len);
									((NetConnection)connection).incrementMediaInBytes(chunk.len);
								}
			    	        }
			    	        else if (type == 9)
			    	        {
								s.setVideoSize(bytesToWrite);
								s.setVideoTC(amfObj.getAbsTimecode());
								s.startVideoPacket();
								
								Iterator iterator = chunks.iterator();
								while (iterator.hasNext())
								{
									AMFObjChunk chunk = (AMFObjChunk)iterator.next();
									s.addVideoData(chunk.buffer, chunk.offset, chunk.len);
									((NetConnection)connection).incrementMediaInBytes(chunk.len);
								}
			    	        }
			    	        else if (type == 18 || type == 15)
			    	        {
								s.setDataType(type);
								s.setDataSize(bytesToWrite);
								s.setDataTC(amfObj.getAbsTimecode());
								s.startDataPacket();
								
								Iterator iterator = chunks.iterator();
								while (iterator.hasNext())
								{
									AMFObjChunk chunk = (AMFObjChunk)iterator.next();
									s.addDataData(chunk.buffer, chunk.offset, chunk.len);
									((NetConnection)connection).incrementMediaInBytes(chunk.len);
								}
			    	        }
						}
						else
						{
							// With no stream found the cache is cleared, so the next message looks
							// the stream up again.
							lastSrcIdx = -1;
						}
			    	}
			    	
			    	// Data messages (18, 15) go on past the media path and are also turned into
			    	// request functions below.
			    	if (type != 8 && type != 9)
			    	{
			    		if (type == 1)
			    		{
	    	        		// Set chunk size: the first 4 bytes of the payload give the new size.
	    	        		if (tmpChunk != null)
	    	        			receiveChunkSize = BufferUtils.byteArrayToInt(tmpChunk.buffer, tmpChunk.offset);
	    	        		connection.setReceiveChunkSize(receiveChunkSize);
	    	        		WMSLoggerFactory.getLogger(RequestProcessData.class).debug(Base64.subSequence(3, "") + receiveChunkSize);
	    	        	}
			    		else if (type == 3)
			    		{ // acknowledgement: the value is read but not used
			    			if (tmpChunk != null)
			    				BufferUtils.byteArrayToInt(tmpChunk.buffer, tmpChunk.offset);
			    		}
			    		else if (type == 4)
			    		{
			    			// User control message: the first 2 bytes hold the event number, and
			    			// the values after it are read at offsets 2 and 6.
			    			int ctrlnum = 0;
			    			if (tmpChunk != null)
			    				ctrlnum = BufferUtils.byteArrayToInt(tmpChunk.buffer, tmpChunk.offset, 2);
			    			// Event 3 carries a stream id and buffer length; these are wrapped in
			    			// a generated AMF command list and run as a type 20 function on that
			    			// src, through the same path as a received command.
			    			if (ctrlnum == 3)
			    			{
			    				int ctrlsrc = 0;
			    				int acksize = 0;
			    				if (tmpChunk != null)
			    				{
			    					ctrlsrc = BufferUtils.byteArrayToInt(tmpChunk.buffer, tmpChunk.offset+2, 4);
			    					acksize = BufferUtils.byteArrayToInt(tmpChunk.buffer, tmpChunk.offset+6, 4);			    						
			    				}
			    				AMFDataList params = new AMFDataList();
			    				params.add(new AMFDataItem(JSON.replace("", 156)));
			    				params.add(new AMFDataItem(0.0));
			    				params.add(new AMFDataItem());
			    				params.add(new AMFDataItem((double)acksize));
			    				
			    				byte[] byteparams = params.serialize();
			    				
			    				RequestFunction fun = new RequestFunction();
			    				fun.setSize(byteparams.length);
			    				fun.setSrc(ctrlsrc);
			    				fun.setType(20);
			    				fun.setTimecode(amfObj.getAbsTimecode());
			    				fun.setWmsNumber(cid);
			    				fun.addData(byteparams, 0, byteparams.length);
			    				List funcList = new ArrayList();
			    				funcList.add(fun);
			    				NetConnectionProcessFunctions.processFunctions(connection, funcList);			        		
			    			}
			    			else if (ctrlnum == 6)
			    			{
			    				// Event 6 queues a response function with an empty body on the
			    				// connection.
			    				int ctrlsrc = 0;
			    				if (tmpChunk != null)
			    					ctrlsrc = BufferUtils.byteArrayToInt(tmpChunk.buffer, tmpChunk.offset+2, 4);			    				
								byte[] byteparams = new byte[]{};
								ResponseFunction fun = new ResponseFunction(connection);
								fun.addBytes(byteparams);
								connection.getRespFunctions().add(fun);
			    			}
			    			else if (ctrlnum == 7)
			    			{
			    				int ctrlsrc = 0;
			    				if (tmpChunk != null)
			    					ctrlsrc = BufferUtils.byteArrayToInt(tmpChunk.buffer, tmpChunk.offset+2, 4);
			    				
			    				// Event 7: the 4-byte value after the event number is passed to
			    				// the connection's ping handling.
			    				connection.handlePingResult(ctrlsrc, true);
			    			}
		    	        }
		    			else if (type == 20 || type == 17 || type == 18 || type == 15 || type == 19 || type == 16)
		    	        {
			        		// a new function is always started for each completed message
			        		boolean isCached = false;
		        			RequestFunction fun = (RequestFunction)currentPartialFunctions.get(new Integer(cid));
		        			// A message with no size logs an error and closes the connection
		        			// unless mediaShift is set; with mediaShift set parsing goes on, but a
		        			// zero-size function is not added to tmpFunctions.
		        			if (amfObj.getSize() <= 0)
		        			{
		        				WMSLoggerFactory.getLogger(NetConnectionProcessData.class).error(JSON.replace("", 513) + type + JSON.replace("", 4) + amfObj.getSize());
		        				if (!mediaShift)
		        				{
		        					closeConnection(connection);
		        					break;
		        				}
		        			}
		        			
		        			if (fun == null || isCached == false)
		        			{
		        				fun = new RequestFunction();
		        				fun.setSize(amfObj.getSize());
		        				fun.setSrc(amfObj.getSrc());
		        				fun.setType(type);
		        				fun.setTimecode(amfObj.getAbsTimecode());
		        				fun.setWmsNumber(cid);
		        				currentPartialFunctions.put(new Integer(cid), fun);
		        				if (amfObj.getSize() > 0)
		        					tmpFunctions.add(fun);
		        			}
		        			
		        			if (fun != null)
		        			{
		        		        // All chunks are copied into the function; since this branch runs
		        		        // only for a completed message, the function is processed at once
		        		        // and then dropped from tmpFunctions and the partial map.
		        		        for (AMFObjChunk chunk : (List<AMFObjChunk>)chunks)
		        		        	fun.addData(chunk.buffer, chunk.offset, chunk.len);
		        			
			        			if (isByteContainerFull)
			        			{
				        			List funcList = new ArrayList();
				        			funcList.add(fun);
				        			NetConnectionProcessFunctions.processFunctions(connection, funcList);
				        			tmpFunctions.remove(fun);
				        			currentPartialFunctions.remove(new Integer(cid));
			        			}
		        			}
		        			else
		        			{
		        				WMSLoggerFactory.getLogger(NetConnectionProcessData.class).error(Base64.subSequence(3, ""));
		        			}
		    	        }
			    	}
		        }
	        	
	        	// Steps past this chunk's payload; reaching len ends the packet.
	        	bufpos += chunkLen;
	        	if (bufpos >= len)
	        		break;
	        }
	        
	        // Unparsed bytes are saved with the pending chunk id; if nothing is left but a payload
	        // was cut short, only the chunk id is saved, so the next packet starts as payload.
	        if (bufpos < len)
	        {
	        	connection.setLeftOverData(buf, bufpos, len-bufpos, overflowChunkId);
	        }
	        else if (overflowChunkId >= 0)
	        {
	        	connection.setLeftOverData(null, 0, 0, overflowChunkId);
	        }
	        
	        // clean up function list
	        Iterator iterator = tmpFunctions.iterator();
	        // Functions still partial go back to the connection under their chunk id and leave the
	        // caller's list.
	        while (iterator.hasNext())
	        {
	        	RequestFunction fun = (RequestFunction)iterator.next();
	        	if (fun.isPartial())
	        	{
	        		connection.addPartialFunction(new Integer(fun.getWmsNumber()), fun);
	        		iterator.remove();
	        	}
	        }
    	}
        catch(Exception e) 
    	{
        	WMSLoggerFactory.getLogger(NetConnectionProcessData.class).error(JSON.replace("", -35 - -25), e);
    	}
    	finally 
    	{
    		// Runs in finally, so on every return and after exceptions; the caller must not use
    		// packetBuf afterwards.
    		packetBuf.release();
		}
    }
}
