/*
 * Turns the bytes read from one client connection into complete messages and routes them.
 * processNextRequest first joins any bytes left over from the previous read with the new data. It
 * then reads chunk headers, either the RTMP way or through the client's WOWZSession when the
 * protocol is 4, and collects each payload in an AMFObj kept per chunk stream id in the client's
 * request list. Finished audio, video and data messages go to the sending client's own media
 * stream. Control messages update chunk size, buffer time or ping state, and command and data
 * messages become RequestFunction objects that flushFunction dispatches. Unparsed bytes and
 * unfinished functions are stored back on the client so the next call can resume, and
 * killConnection closes the session when the input is inconsistent.
 */
package com.lanteza.wms.request;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFObjChunk;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.protocol.wowz.WOWZHeader;
import com.lanteza.wms.protocol.wowz.WOWZProtocolMsgResponse;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;

public class RequestProcessData
{
	/**
	 * Window (250) on each side of a 24-bit timecode wrap, used by the rollover check on 12-byte
	 * headers.
	 */
	public static final long TIMEROLLOVERSLOP = 0xFAL;
	
	/**
	 * One region of bytes to parse: index is where parsing starts, and myDataLen is the end
	 * offset, not a count from index. For a region inside the buffer's backing array, it equals
	 * offset plus bytes read.
	 */
	public static class ContentChunk
	{
		public byte myData[] = null;
		public int myDataLen = 0;
		public int index = 0;
	}
	
	/**
	 * Logs the client id, then, if both vhost and client are non-null, closes the session and
	 * removes the client from the vhost by id.
	 */
	protected static void killConnection(IVHost vhost, Client client)
	{
		WMSLoggerFactory.getLogger(RequestProcessData.class).info(Base64.subSequence(1595, "")+client.getClientId());
		if(vhost != null && client != null)
		{
			IoSession ioSession = client.getIoSession();
			if(ioSession != null)
			{
				try
				{
					// A failure to close is ignored so the client is still removed from the vhost.
					ioSession.close();
				}
				catch(Exception e) {}
			}
			vhost.removeClient(client.getClientId());
		}
	}
	
	/**
	 * Dispatches tFunc only once it is no longer partial. It wraps tFunc in a one-element list for
	 * processFunctions, removes it from funcs so the final partial sweep in processNextRequest
	 * skips it, and touches the client. A partial function stays in funcs unchanged.
	 */
	public static void flushFunction(IVHost vhost, Client client, List funcs, RequestFunction tFunc)
	{
		if (tFunc.isPartial() == false)
		{
			List functions = new ArrayList();
			functions.add(tFunc);
			RequestProcessFunctions.processFunctions(vhost, client, functions);
			funcs.remove(tFunc);
			client.touch();
		}
	}
	
	/**
	 * The bytesRead new bytes start at offset in the buffer's backing array. Any exception is
	 * logged and swallowed, and the finally block releases byteBuffer on every exit, so the caller
	 * must not use it after this call.
	 */
	public static void processNextRequest(IVHost vhost, Client client, ByteBuffer byteBuffer, int offset, int bytesRead, List functions)
	{
		boolean doDump = false;
		
		try
		{
			int index = 0;
			int contentIndex = offset;
			ContentChunk contentChunks[] = null;
			// Resume state from the previous call: the bytes of an unfinished chunk, how many
			// bytes it still lacked, and a WOWZ chunk stream id whose payload continues. It is
			// cleared at once so only what this call stores at the end survives.
			byte leftOverData[] = client.getLeftOverData();
			int leftOverMissing = client.getLeftOverMissing();
			int leftOverCID = client.getLeftOverCID();
			client.clearLeftOverData();
			
			// array() exposes the whole backing array, so every index below is an absolute array
			// position starting at offset.
			byteBuffer.position(0);
			byte content[] = byteBuffer.array();
			
			if (leftOverData != null)
			{
				// When the missing count is known and fits in this read, only that many bytes are
				// copied after the leftover to finish the pending chunk. The rest of the read is
				// parsed in place as a second region. Example: 5 leftover, 7 missing, 20 read at
				// offset 0 gives a 12-byte first region, then a second region from index 7 to 20.
				if (leftOverMissing > 0 && leftOverMissing <= bytesRead)
				{
					// Equal values mean the read ends exactly where the pending chunk ends, so one
					// region is enough.
					contentChunks = new ContentChunk[leftOverMissing < bytesRead ? 2 : 1];
	
					contentChunks[0] = new ContentChunk();
					contentChunks[0].myDataLen = leftOverMissing + leftOverData.length;
					contentChunks[0].myData = new byte[contentChunks[0].myDataLen];
					System.arraycopy(leftOverData, 0, contentChunks[0].myData, 0, leftOverData.length);
					System.arraycopy(content, contentIndex, contentChunks[0].myData, leftOverData.length, leftOverMissing);
					
					if (contentChunks.length > 1)
					{
						contentChunks[1] = new ContentChunk();
						contentChunks[1].myDataLen = contentIndex+bytesRead;
						contentChunks[1].myData = content;
						contentChunks[1].index = contentIndex + leftOverMissing;
					}
				}
				else
				{
					// When the missing count is unknown, zero or larger than the read, the whole
					// read is copied after the leftover into one array.
					contentChunks = new ContentChunk[1];
					contentChunks[0] = new ContentChunk();
					contentChunks[0].myDataLen = leftOverData.length+bytesRead;
					contentChunks[0].myData = new byte[contentChunks[0].myDataLen];
					System.arraycopy(leftOverData, 0, contentChunks[0].myData, 0, leftOverData.length);
					System.arraycopy(content, contentIndex, contentChunks[0].myData, leftOverData.length, bytesRead);
				}
			}
			else
			{
				// With no leftover, bytes are parsed directly in the backing array with no copy.
				contentChunks = new ContentChunk[1];
				contentChunks[0] = new ContentChunk();
				contentChunks[0].myDataLen = contentIndex+bytesRead;
				contentChunks[0].myData = content;
				contentChunks[0].index = contentIndex;
			}

			// Partial functions from earlier reads are moved into a local map keyed by chunk
			// stream id and re-added to functions. Those still partial at the end are stored back
			// on the client.
			Map partialFunctionMap = new HashMap();

			Map clientPartialMap = client.getPartialFunctions();
			for (Integer key: (Set<Integer>)clientPartialMap.keySet())
			{
				partialFunctionMap.put(key, clientPartialMap.get(key));
				functions.add(clientPartialMap.get(key));
			}
			client.clearPartialFunctions();
			
			// Client-owned list indexed by chunk stream id. Entries persist across calls and keep
			// each id's last header fields and partly filled payload.
			List amfObjs = client.getReqAMFObjs();
			
			IApplicationInstance appInstance = client.getAppInstance();
			MediaStreamMap streams = null;
			if (appInstance != null)
				streams = appInstance.getStreams();
			
			// Local copy of the chunk size; only a type 1 message changes it, and the new value is
			// written back to the client then.
			int receiveChunkSize = client.getReceiveChunkSize();

			// stream and streamID cache the last media stream lookup, so consecutive packets with
			// the same src skip getStream.
			IMediaStream stream = null;
			int streamID = -1;
			AMFObj amfObj = null;
			int prevCid = -1;
			int organiztionID = -1;
			int flags = 0;
			
			
			int protocol = client.getProtocol();
			WOWZSession wowzSession = client.getWowzSession();
			
			
			for (int c = 0; c < contentChunks.length; c++)
			{
				index = contentChunks[c].index;
				content = contentChunks[c].myData;
				int contentLen = contentChunks[c].myDataLen;
			
				while (true)
				{
					// Start of this chunk; an incomplete header or payload rewinds here so these
					// bytes become leftover.
					int oldIndex = index;
					leftOverMissing = 0;
					int csType = -1;
					int oldCsType = -1;
					int cid = -1;
					int evenTime = 0;
					int subCid = 0;
					int headerSize = 0;
					long timecode = 0;
					int size = 0;
					int type = 0;
					int src = 0;
					int copyBytes = 0;
					int bytesDroppped = 0;
					
					// protocol 4 is WOWZ, everything else is parsed as RTMP chunks
					if (protocol == 4)
					{
						WOWZHeader wowzHeader = null;
						// A WOWZ payload cut off by the previous read continues on its saved chunk
						// stream id without a new header.
						if (leftOverCID >= 0)
						{
							cid = leftOverCID;
							leftOverCID = -1;
						}
						else
						{
							// A null header means not enough bytes remain to parse one; what
							// remains is saved as leftover after the loop.
							wowzHeader = wowzSession.parseHeader(content, index, contentLen - index);
							
							if (wowzHeader == null)
								break;
			
							headerSize = wowzSession.getHeaderSize(wowzHeader.flags);
						
							// At most 512 payload bytes are handed to handleMessage, so only that
							// much must be present; the full payload may still span later reads.
							if (index + headerSize + Math.min(wowzHeader.size, 512) > contentLen)
								break;
			
							index += headerSize;
			
							WOWZProtocolMsgResponse response = wowzSession.handleMessage(wowzHeader, content, index, Math.min(wowzHeader.size, 512));
			
							// action 2 asks to drop the connection
							if (response.action == 2)
							{
								WMSLoggerFactory.getLogger(RequestProcessData.class).error(Base64.subSequence(-8, "") + response.description);
								killConnection(vhost, client);
								return;
							}
			
							// Protocol messages are consumed here and skipped over, so they never
							// reach an AMFObj.
							if (wowzHeader.isProtocol)
							{
								if (wowzSession.handleProtocolMessage(wowzHeader, content, index, Math.min(wowzHeader.size, 512)).action == 2)
								{
									WMSLoggerFactory.getLogger(RequestProcessData.class).error(JSON.replace("", 151) + response.description);
									killConnection(vhost, client);
									return;
								}
			
								index += Math.min(wowzHeader.size, 512);
								continue;
							}
							cid = wowzHeader.cid;
						}
			
						// Looks up or creates the AMFObj for cid, padding the list with nulls up
						// to that index; prevCid skips the lookup for runs on the same id.
						if (prevCid != cid)
						{
							if (cid < amfObjs.size())
								amfObj = (AMFObj)amfObjs.get(cid);
							else
								amfObj = null;
							if (amfObj == null)
							{
								amfObj = new AMFObj(cid, client.getObjectEncoding());
								
								while (amfObjs.size() <= cid)
									amfObjs.add(null);
								amfObjs.set(cid, amfObj);
							}
							prevCid = cid;
						}
			
						if (wowzHeader != null)
						{
							amfObj.setSize(wowzHeader.size);
							amfObj.setType(wowzHeader.type);
							amfObj.setSrc(wowzHeader.src);
			
							// A WOWZ header either sets the absolute timecode or adds its value as
							// a delta.
							if (wowzHeader.isTimecodeAbs)
							{
								amfObj.setAbsTimecodeLong(wowzHeader.timecode);
							}
							else
							{
								amfObj.incAbsTimecode(wowzHeader.timecode);
							}
						}
			
						src = amfObj.getSrc();
						type = amfObj.getType();
			
						// Bytes still missing from the current message; a negative value means the
						// container already holds more than the declared size.
						copyBytes = amfObj.getSize() - amfObj.getByteContainerLevel();
			
						// Logs up to 128 bytes from the chunk start in hex, kills the connection
						// and copies nothing from this chunk.
						if (copyBytes < 0)
						{
							String appName = client.getFlashVer();
							if (appName == null)
								appName = Base64.subSequence(1443, "");
			
							String recvData = "";
							if (oldIndex >= 0)
							{
								int maxDumpSize = 128;
								if (maxDumpSize > contentLen - oldIndex)
									maxDumpSize = contentLen - oldIndex;
								if (maxDumpSize > 0)
								{
			                        recvData = BufferUtils.encodeHexString(content, oldIndex, maxDumpSize);
								}
							}
			
							WMSLoggerFactory.getLogger(RequestProcessData.class).error(JSON.replace("", 5) + client.getClientId() + "" + appName + Base64.subSequence(4, "") + headerSize + "" + amfObj.getByteContainerLevel() + "" + recvData);
			
							if (doDump == false)
							{
								doDump = true;
							}
							killConnection(vhost, client);
							copyBytes = 0;
						}
			
						bytesDroppped = copyBytes;
						// If the rest of the message is longer than the bytes available, take what
						// is there and remember cid so the next read continues it.
						if (copyBytes > contentLen - index)
						{
							copyBytes = contentLen - index;
							leftOverCID = cid;
						}
					}
					else
					{
						headerSize = 1;
						// The top two bits pick the header length: 12 bytes (full), 8 (no message
						// stream id), 4 (timecode only) or 1 (basic header alone).
						switch (content[index] & 0xC0)
						{
							case 0x00:
								headerSize = 12;
								break;
							case 0x40:
								headerSize = 8;
								break;
							case 0x80:
								headerSize = 4;
								break;
							case 0xC0:
								headerSize = 1;
								break;
							default:
								String appName = client.getFlashVer();
								if (appName == null)
									appName = JSON.replace("", 793);
			
								String recvData = "";
								if (oldIndex >= 0)
								{
									int maxDumpSize = 128;
									if (maxDumpSize > contentLen - oldIndex)
										maxDumpSize = contentLen - oldIndex;
									if (maxDumpSize > 0)
									{
				                        recvData = BufferUtils.encodeHexString(content, oldIndex, maxDumpSize);
									}
								}
								WMSLoggerFactory.getLogger(RequestProcessData.class).error(Base64.subSequence(165, "") + client.getClientId() + "" + appName + JSON.replace("", -68) + (content[index] & 0xC0) + Base64.subSequence(1705, "") + recvData);
			
								if (doDump == false)
								{
									doDump = true;
								}
			
								killConnection(vhost, client);
								break;
						}
			
						oldCsType = csType;
						// The low six bits are the chunk stream id; values 0 and 1 mean the id
						// follows in extra bytes.
						csType = content[index] & 0x3F;
			
						// chunk stream ids 0 and 1 use one or two extra id bytes
						if (csType <= 1)
						{
							// csType becomes the number of extra id bytes (1 or 2), and the id is
							// 64 plus their value; an extra value of 10 gives cid 74.
							index += 1;
							csType += 1;
			
							if (index + csType > contentLen)
							{
								index = oldIndex;
								break;
							}
			
							evenTime = BufferUtils.byteArrayToInt(content, index, csType, true);
							// Stops on the last id byte; the later single-byte step moves past it,
							// as it moves past the basic header byte in the normal case.
							index += csType - 1;
							subCid = csType;
			
							cid = 64 + evenTime;
						}
						else
						{
							cid = csType;
						}
			
						if (prevCid != cid)
						{
							if (cid < amfObjs.size())
								amfObj = (AMFObj)amfObjs.get(cid);
							else
								amfObj = null;
							if (amfObj == null)
							{
								amfObj = new AMFObj(cid, client.getObjectEncoding());
			
								while (amfObjs.size() <= cid)
									amfObjs.add(null);
								amfObjs.set(cid, amfObj);
							}
							prevCid = cid;
						}
			
						// The whole header must be in this region, else rewind and keep the chunk
						// as leftover.
						if (index + headerSize + subCid > contentLen)
						{
							index = oldIndex;
							break;
						}
			
						index += 1;
			
						timecode = -1;
						if (headerSize >= 4)
						{
							// A 3-byte timecode of 0xFFFFFF (16777215) marks an extended 4-byte
							// timecode after the header fields.
							timecode = BufferUtils.byteArrayToInt(content, index, 3, false);
							amfObj.setLongTimecode(timecode == 16777215);
							index += 3;
						}
			
						if (headerSize >= 8)
						{
							// The 8- and 12-byte headers carry a 3-byte message length and a
							// 1-byte type id.
							size = BufferUtils.byteArrayToInt(content, index, 3, false);
							amfObj.setSize(size);
							index += 3;
			
							type = content[index] & 0xff;
							amfObj.setType(type);
							index += 1;
						}
			
						if (headerSize == 12)
						{
							src = BufferUtils.byteArrayToInt(content, index, 4, true);
							amfObj.setSrc(src);
							index += 4;
						}
			
						// The extended-timecode flag stays on the AMFObj, so 1-byte continuation
						// headers of that message also read the 4 extra bytes.
						if (amfObj.isLongTimecode())
						{
							if (index + 4 > contentLen)
							{
								index = oldIndex;
								break;
							}
							timecode = BufferUtils.byteArrayToLong(content, index, 4, false);
							index += 4;
						}
			
						src = amfObj.getSrc();
						type = amfObj.getType();
			
						// Each chunk carries at most one receive chunk size of payload, capped by
						// the bytes the message still lacks.
						copyBytes = receiveChunkSize;
			
						// A header with a timecode starts a new message, so any earlier partial
						// payload for this id is discarded.
						if (headerSize >= 4)
							amfObj.clearByteContainer();
			
						bytesDroppped = amfObj.getSize() - amfObj.getByteContainerLevel();
						if (bytesDroppped < 0)
						{
							String appName = client.getFlashVer();
							if (appName == null)
								appName = Base64.subSequence(24, "");
			
							String recvData = "";
							if (oldIndex >= 0)
							{
								int maxDumpSize = 128;
								if (maxDumpSize > contentLen - oldIndex)
									maxDumpSize = contentLen - oldIndex;
								if (maxDumpSize > 0)
								{
			                        recvData = BufferUtils.encodeHexString(content, oldIndex, maxDumpSize);
								}
							}
			
							WMSLoggerFactory.getLogger(RequestProcessData.class).error(JSON.replace("", 155) + client.getClientId() + "" + appName + JSON.replace("", 38) + headerSize + "" + amfObj.getByteContainerLevel() + "" + recvData);
			
							if (doDump == false)
							{
								doDump = true;
							}
							killConnection(vhost, client);
							bytesDroppped = 0;
						}
			
						if (copyBytes > bytesDroppped)
							copyBytes = bytesDroppped;
			
						// If the payload is not all present, the count still missing is saved and
						// the whole chunk, header included, becomes leftover. Example: 128 to copy
						// with 50 available gives 78 missing.
						if (index + copyBytes > contentLen)
						{
							leftOverMissing = copyBytes - (contentLen - index);
							index = oldIndex;
							break;
						}
			
						// A 1-byte header reuses the stored timecode; 4- and 8-byte headers store
						// theirs as the per-id value unless it is extended.
						if (timecode == -1)
						{
							timecode = amfObj.getTimecode();
						}
						else if (headerSize < 12)
						{
							if (!amfObj.isLongTimecode())
								amfObj.setTimecode(timecode);
						}
			
						// The absolute timecode moves only on a message's first chunk. An extended
						// timecode sets it, a 12-byte header sets it with a rollover check, and
						// other headers add a delta.
						if (amfObj.isByteContainerEmpty())
						{
							long oldAbsTimecode = amfObj.getAbsTimecode();
							String msgText = "";
							if (amfObj.isLongTimecode())
							{
								amfObj.setAbsTimecodeLong(timecode);
								msgText = Base64.subSequence(5, "");
							}
							else if (headerSize == 12)
							{
								// Example: a stored absolute time of 0x2000010 splits into timeH
								// 0x2000000 and timeL 16. An incoming 0xFFFFF0 is at least
								// 0x1000000 minus 250, so the time becomes 0x2000000 - 0x1000000 +
								// 0xFFFFF0 = 0x1FFFFF0, just before the wrap.
								long timeP = amfObj.getAbsTimecode();
								long timeH = timeP & ~0xFFFFFFL;
								long timeL = timeP & 0xFFFFFFL;

								// the 24 bit timecode wrapped shortly before this absolute timecode
								if (timeH > 0 && timeL <= TIMEROLLOVERSLOP && timecode >= (0x1000000 - TIMEROLLOVERSLOP))
								{
									long timeAdjusted = timeH - 0x1000000 + timecode;
									amfObj.setAbsTimecodeLong(timeAdjusted);
									msgText = JSON.replace("", 6);
									WMSLoggerFactory.getLogger(RequestProcessData.class).warn(JSON.replace("", -52) + timeH + Base64.subSequence(413, "") + timeL + JSON.replace("", 43) + timecode + Base64.subSequence(148, "") + timeAdjusted);
								}
								else
								{
									// Otherwise the 24-bit value goes to setAbsTimecodeShort; an
									// id with no prior absolute time also stores it as its
									// timecode.
									amfObj.setAbsTimecodeShort(timecode);
									if (oldAbsTimecode == 0)
										amfObj.setTimecode(timecode);
								
									msgText = Base64.subSequence(-11, "");
								}
							}
							else
							{
								amfObj.incAbsTimecode(timecode);
								msgText = Base64.subSequence(1813, "");
							}
						}
					}
			
					byte fullBuffer[] = null;
					List amfObjChunks = null;
					// A per-client counter advanced once per chunk and stamped on the AMFObj; the
					// periodic scan below ages buffered containers by it.
					long chunkCounter = client.incAndGetLastReqChunkCounter();
					
					AMFObjChunk amfObjC = null;
					amfObj.addChunk(content, index, copyBytes);
			
					amfObj.incByteContainerLevel(copyBytes);
					amfObj.setChunkCounter(chunkCounter);
			
					// When the message is complete, its chunk list and first chunk are taken
					// before the container and extended-timecode flag are reset; control messages
					// read their fields from that first chunk.
					boolean byteContainerFull = amfObj.isByteContainerFull();
					if (byteContainerFull)
					{
						amfObjChunks = amfObj.getChunks();
						if(amfObjChunks.size() > 0)
							amfObjC = (AMFObjChunk)amfObjChunks.get(0);
						
						amfObj.clearByteContainer();
						amfObj.setLongTimecode(false);
					}
			
					// Every 100th chunk, sums bytes buffered on ids above 63 that this chunk did
					// not touch. If that exceeds a positive maximum pending size, the connection
					// is killed.
					if (chunkCounter % 100 == 0)
					{
						long totalBytes = 0;
						long waitingBytes = 0;
						long maxAge = 0;
						
						for (AMFObj amfObj2: (List<AMFObj>)amfObjs)
						{
							if (amfObj2 == null)
								continue;
			
							long bc = amfObj2.getByteContainerLevel();
							if (bc <= 0)
								continue;
			
							totalBytes += bc;
			
							if (amfObj2.getChunkCounter() == chunkCounter || amfObj2.getId() <= 63)
								continue;
			
							long age = chunkCounter - amfObj2.getChunkCounter();
							if (age > maxAge)
								maxAge = age;
			
							waitingBytes += bc;
						}
			
						long maxPendingBytes = client.getMaximumPendingReadBytes();
						if (maxPendingBytes > 0 && waitingBytes > maxPendingBytes)
						{
							String appName = client.getFlashVer();
							if (appName == null)
								appName = Base64.subSequence(93, "");
			
							WMSLoggerFactory.getLogger(RequestProcessData.class).error(JSON.replace("", -67) + client.getClientId() + "" + appName + Base64.subSequence(104, "") + type + JSON.replace("", 119) + amfObj.getSize() + JSON.replace("", 3) + waitingBytes + "" + maxPendingBytes);
							killConnection(vhost, client);
						}
					}
			
					if (byteContainerFull)
					{
						int payloadSize = 0;
			
						// audio (8), video (9) and data (18, 15) packets go to the stream
						if (type == 8 || type == 9 || type == 18 || type == 15)
						{
							// Only messages with a nonzero message stream id are routed to a media
							// stream.
							if (src > 0)
							{
								if (src != streamID)
									stream = streams.getStream(client, src);
			
								// Only a stream whose client is this client, or that has no
								// client, receives the data.
								if (stream != null)
								{
									IClient streamClient = stream.getClient();
									if (streamClient != null)
									{
										if (streamClient.getClientId() != client.getClientId())
											stream = null;
									}
								}
			
								if (stream != null)
								{
									streamID = src;
									payloadSize = amfObj.getSize();
									if (type == 8)
									{
										stream.setAudioSize(payloadSize);
										stream.setAudioTC(amfObj.getAbsTimecode());
										stream.setHeaderSize(headerSize);
										stream.startAudioPacket();
										for (AMFObjChunk chunk: (List<AMFObjChunk>)amfObjChunks)
											stream.addAudioData(chunk.buffer, chunk.offset, chunk.len);
									}
									else if (type == 9)
									{
										stream.setVideoSize(payloadSize);
										stream.setVideoTC(amfObj.getAbsTimecode());
										stream.setHeaderSize(headerSize);
										stream.startVideoPacket();
										for (AMFObjChunk chunk: (List<AMFObjChunk>)amfObjChunks)
											stream.addVideoData(chunk.buffer, chunk.offset, chunk.len);
									}
									else if (type == 18 || type == 15)
									{
										stream.setDataType(type);
										stream.setDataSize(payloadSize);
										stream.setDataTC(amfObj.getAbsTimecode());
										stream.setHeaderSize(headerSize);
										stream.startDataPacket();
										for (AMFObjChunk chunk: (List<AMFObjChunk>)amfObjChunks)
											stream.addDataData(chunk.buffer, chunk.offset, chunk.len);
									}
			
									// Approximate wire size: payload plus one header plus one byte
									// per chunk boundary. A 1000-byte payload with a 12-byte
									// header and 128-byte chunks gives 1000 + 12 + 7 = 1019.
									int packetSize = payloadSize + headerSize + (payloadSize / receiveChunkSize);
									client.incrementMediaInBytes(packetSize);
									stream.incrementMediaInBytes(packetSize);
								}
								else
								{
									streamID = -1;
								}
							}
						}
			
						// Audio and video need nothing more here, while types 18 and 15 also go
						// through the function branch below.
						if (type == 8 || type == 9)
						{
						}
						else if (type == 1)
						{
							// chunk size message
							if (amfObjC != null)
							{
								// The new chunk size is the payload's first four bytes;
								// non-positive values keep the old size.
								int newChunkSize = BufferUtils.byteArrayToInt(amfObjC.buffer, amfObjC.offset);
								if (newChunkSize > 0)
									receiveChunkSize = newChunkSize;
							}
							client.setReceiveChunkSize(receiveChunkSize);
						}
						else if (type == 3)
						{
							organiztionID = 0;
							if (amfObjC != null)
								organiztionID = BufferUtils.byteArrayToInt(amfObjC.buffer, amfObjC.offset);
						}
						else if (type == 4)
						{
							// user control message
							int userControlEvent = 0;
							// The event type is the first 2 bytes. Event 3 carries a stream id in
							// bytes 2 to 5 and a buffer length in bytes 6 to 9.
							if (amfObjC != null)
								userControlEvent = BufferUtils.byteArrayToInt(amfObjC.buffer, amfObjC.offset, 2);
			
							if (userControlEvent == 3)
							{
								int sourceID = 0, bufferLength = 0;
								if (amfObjC != null)
								{
									sourceID = BufferUtils.byteArrayToInt(amfObjC.buffer, amfObjC.offset + 2, 4);
									bufferLength = BufferUtils.byteArrayToInt(amfObjC.buffer, amfObjC.offset + 6, 4);
								}
			
								// Stream id 0 sets the client's buffer time. Any other id gets a
								// type 20 command built from a name, 0.0, an empty item and the
								// buffer length, addressed to that stream and dispatched at once.
								if (sourceID == 0)
								{
									client.setBufferTime(bufferLength);
								}
								else
								{
									AMFDataList list = new AMFDataList();
			
									list.add(new AMFDataItem(Base64.subSequence(975, "")));
									list.add(new AMFDataItem(0.0));
									list.add(new AMFDataItem());
									list.add(new AMFDataItem((double)bufferLength));
			
									fullBuffer = list.serialize();
			
									RequestFunction tFunc = new RequestFunction();
									tFunc.setSize(fullBuffer.length);
									tFunc.setSrc(sourceID);
									tFunc.setType(20);
									tFunc.setTimecode(amfObj.getAbsTimecode());
									tFunc.setWmsNumber(cid);
									tFunc.addData(fullBuffer, 0, fullBuffer.length);
			
									functions.add(tFunc);
									
									flushFunction(vhost, client, functions, tFunc);
								}
							}
							else if (userControlEvent == 6)
							{
								int pingID = 0;
								if(amfObjC != null)
									pingID = BufferUtils.byteArrayToInt(amfObjC.buffer, amfObjC.offset+2, 4);
								byte[] data = {};
								// Event 6 queues a ResponseFunction with empty data on the
								// client's response list.
								ResponseFunction rFunc = new ResponseFunction(client);
								rFunc.addBytes(data);
								client.getRespFunctions().add(rFunc);
							}
							else if (userControlEvent == 7)
							{
								int pingID = 0;
								if(amfObjC != null)
									pingID = BufferUtils.byteArrayToInt(amfObjC.buffer, amfObjC.offset+2, 4);
								// Event 7 passes the id from bytes 2 to 5 to handlePingResult as a
								// reply.
								client.handlePingResult(pingID, true);
							}
						}
						else if (type == 20 || type == 17 || type == 18 || type == 15 || type == 19 || type == 16)
						{
			
							// Command and data message types become RequestFunctions keyed by
							// chunk stream id in partialFunctionMap.
							Integer objKey = new Integer(cid);
							RequestFunction tFunc = (RequestFunction)partialFunctionMap.get(objKey);
			
							// A declared size of 0 or less is logged and the connection is killed;
							// the function is still built below but not added to functions.
							if (amfObj.getSize() <= 0)
							{
								String appName = client.getFlashVer();
								if (appName == null)
									appName = JSON.replace("", 120);
			
								String full = "";
								int fullSize = 0;
								if (oldIndex >= 0)
								{
									if (amfObjC != null)
										full = BufferUtils.encodeHexString(amfObjC.buffer, amfObjC.offset, amfObjC.len);
								}
			
								WMSLoggerFactory.getLogger(RequestProcessData.class).error(JSON.replace("", 4) + client.getClientId() + "" + appName + JSON.replace("", -37) + type + Base64.subSequence(4, "") + amfObj.getSize() + "" + full);
			
								if (doDump == false)
								{
									doDump = true;
								}
								killConnection(vhost, client);
							}
			
							boolean isNewFunction = (tFunc == null);
			
							if (isNewFunction == false)
							{
								isNewFunction = true;
							}
			
							if (isNewFunction)
							{
								// The new function copies size, source, type, absolute timecode,
								// chunk stream id and header size from the finished message.
								tFunc = new RequestFunction();
								tFunc.setSize(amfObj.getSize());
								tFunc.setSrc(amfObj.getSrc());
								tFunc.setType(type);
								tFunc.setTimecode(amfObj.getAbsTimecode());
								tFunc.setWmsNumber(cid);
								tFunc.setHeaderSize(headerSize);
			
								partialFunctionMap.put(objKey, tFunc);
			
								if(amfObj.getSize() > 0)
									functions.add(tFunc);
							}
			
							if (tFunc != null)
							{
								// All chunks of the finished message are appended before the
								// function is removed from the map and flushed.
								for(AMFObjChunk chunk: (List<AMFObjChunk>)amfObjChunks)
									tFunc.addData(chunk.buffer, chunk.offset, chunk.len);
								
								if (byteContainerFull)
								{
									partialFunctionMap.remove(objKey);
								}
			
								// flushFunction dispatches the function once complete; a partial
								// one stays in functions for the final sweep.
								flushFunction(vhost, client, functions, tFunc);
							}
							else
							{
								WMSLoggerFactory.getLogger(RequestProcessData.class).error(Base64.subSequence(4, ""));
								if (doDump == false)
								{
									doDump = true;
								}
							}
						}
					}
					// Move past this chunk's payload; the loop ends when the region is used up.
					index += copyBytes;
					if (index >= contentLen)
						break;
				}
			
				// Unparsed bytes, after any rewind, are saved with the missing count and WOWZ id.
				// If everything was consumed but a WOWZ payload continues, only its id is saved.
				if (index < contentLen)
				{
					client.setLeftOverData(content, index, contentLen - index, leftOverMissing, leftOverCID);
				}
				else if (leftOverCID >= 0)
				{
					client.setLeftOverData(null, 0, 0, 0, leftOverCID);
				}
			}

			// Functions still partial move to the client, keyed by chunk stream id, so the next
			// call can finish them.
			for(Iterator i=functions.iterator(); i.hasNext();)
			{
				RequestFunction tFunc = (RequestFunction)i.next();
				if (tFunc.isPartial())
				{
					client.addPartialFunction(new Integer(tFunc.getWmsNumber()), tFunc);
					i.remove();
				}
			}
		}
		catch (Exception e)
		{
			// Errors are logged and not rethrown; the finally block still releases the buffer.
			WMSLoggerFactory.getLogger(RequestProcessData.class).error(JSON.replace("", -45), e);
		
			return;
		}
		finally
		{
			byteBuffer.release();
		}
	}
}
