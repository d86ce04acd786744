/*
 * Feeds a client from a Smooth Streaming live packetizer by pulling its repeater items and writing
 * them as chunked messages to the client's output stream. init caches the stream, the packetizer
 * and repeater names, the application instance and a context string for log messages. Each call to
 * play(out, aObj, vObj, dObj, counts) locks the repeater streams on its first run and sizes the
 * shared work buffer to the client's chunk size. It then gathers control items plus the audio and
 * video items since the stored sequences, and sendRepeaterHolders writes them in timecode order
 * through packetOutput. close releases the lock taken on first play.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.liverepeater;

import com.lanteza.util.Base64;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerMediaCasterStreamLock;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.LiveStreamPacketizerSmoothStreaming;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingRepeaterHolder;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingRepeaterHolderSerialized;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.protocol.wowz.WOWZHeader;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.NullLivePlayer;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class SmoothStreamerLiveRepeaterPlayer extends NullLivePlayer
{
	private static final Class<SmoothStreamerLiveRepeaterPlayer> loggerClass = SmoothStreamerLiveRepeaterPlayer.class;
	
	private IMediaStream mediaStream = null;
	private String liveStreamPacketizerName = null;
	private String liveStreamRepeaterName = null;
	/**
	 * Sequence position passed to the packetizer for audio; -1 until items arrive, and reset to -1
	 * when the packetizer changes.
	 */
	private long audioSequence = -1;
	/**
	 * Same as audioSequence, for video.
	 */
	private long videoSequence = -1;
	/**
	 * Scratch space for building chunk headers, reused across calls and grown by checkWorkBuffer.
	 */
	private byte[] workBuffer = null;
	private int sendChunkSize = 0;
	/**
	 * Packetizer id seen on the previous play; a different id means the packetizer was replaced.
	 */
	private int lastPacketizerId = -1;
	private boolean packetizerAvailable = true;
	private HTTPStreamerMediaCasterStreamLock streamLock = new HTTPStreamerMediaCasterStreamLock();
	/**
	 * Set in init when the application instance has a packetizer under the repeater name; repeater
	 * streams are locked only then.
	 */
	private boolean hasRepeaterPacketizer = false;
	private IApplicationInstance appInstance = null;
	private boolean firstPlay = true;
	/**
	 * PlayReady key info is looked for only on the first play that finds a Smooth Streaming
	 * packetizer, whether or not a key is present.
	 */
	private boolean playReadyPending = true;
	private String contextStr = "";
	
	public SmoothStreamerLiveRepeaterPlayer()
	{
	}
	
	@Override
	public void init(IMediaStream stream, MediaStreamMap streams)
	{
		super.init(stream, streams);
		this.mediaStream = stream;
		this.liveStreamPacketizerName = this.mediaStream.getLiveStreamPacketizer();
		this.liveStreamRepeaterName = this.mediaStream.getLiveStreamRepeater();
		this.appInstance = streams.getAppInstance();
		this.hasRepeaterPacketizer = this.appInstance.containsLiveStreamPacketizer(liveStreamRepeaterName);
		// Built once, after the fields it reads are set, and used in every error log line.
		this.contextStr = buildContextStr();
	}
	
	@Override
	public void close()
	{
		// Releases the repeater stream locks taken on first play before the base class closes the
		// player.
		this.streamLock.unlockRepeaterStreams(this.appInstance);
		super.close();
	}

	/**
	 * Grows the buffer to at least newSize and never shrinks it, so a later smaller chunk size
	 * keeps the larger buffer.
	 */
	protected void checkWorkBuffer(int newSize)
	{
		boolean bIsNew = false;
		if (this.workBuffer == null)
		{
			bIsNew = true;
		}
		else if (this.workBuffer.length < newSize)
		{
			bIsNew = true;
		}
		
		if (bIsNew)
			this.workBuffer = new byte[newSize];
		
	}
	
	/**
	 * This overload and the next two do nothing; only play(out, aObj, vObj, dObj, counts) writes
	 * data.
	 */
	public boolean play(IMediaStream stream)
	{
		return true;
	}

	public boolean play()
	{
		return true;
	}

	public int play(IMediaStream stream, OutputStream out, AMFObj aObj, AMFObj vObj, AMFObj dObj, long[] counts)
	{
		return 0;
	}
	
	public int play(OutputStream out, AMFObj aObj, AMFObj vObj, AMFObj dObj, long[] counts)
	{
		int bytesSent = 0;
		
		// Locking happens once per player, on the first call, under the stream name mapped through
		// MediaStreamMediaCasterUtils.
		if (this.firstPlay)
		{
			if (this.hasRepeaterPacketizer)
			{
				String streamName = this.mediaStream.getName();
				String mappedName=MediaStreamMediaCasterUtils.mapMediaCasterName(this.appInstance, null, streamName);
				String contextStr=Base64.subSequence(15*9, "");
				this.streamLock.lockRepeaterStreams(mappedName, this.appInstance, this.liveStreamPacketizerName, this.liveStreamRepeaterName, contextStr);
			}
			this.firstPlay = false;
		}
		
		// The chunk size is read on every call, so a change on the client takes effect at the next
		// play.
		this.sendChunkSize = ((Client)this.mediaStream.getClient()).getSendChunkSize();

		this.checkWorkBuffer(this.sendChunkSize);
		
		try
		{	
			String streamName = this.mediaStream.getName();
			
			ILiveStreamPacketizer liveStreamPacketizer = this.mediaStream.getStreams().getLiveStreamPacketizer(streamName, this.liveStreamPacketizerName, false);
			// With no packetizer nothing is sent and 0 is returned; the next call looks it up
			// again.
			if (liveStreamPacketizer == null)
			{
				if (this.packetizerAvailable)
				{
					this.packetizerAvailable = false;
				}
			}
			else if (liveStreamPacketizer instanceof LiveStreamPacketizerSmoothStreaming)
			{
				this.packetizerAvailable = true;
				
				List<SmoothStreamingRepeaterHolder> repeaterList = new ArrayList<SmoothStreamingRepeaterHolder>();
				
				int currentPacketizerId = liveStreamPacketizer.getLiveStreamPacketizerId();
				// A new packetizer id restarts both sequences at -1 and queues a control message
				// ahead of the media; which message is used depends on whether a packetizer with
				// an id above 0 was seen before.
				if (this.lastPacketizerId != currentPacketizerId)
				{
					this.audioSequence=-1;
					this.videoSequence=-1;
					repeaterList.add(SmoothStreamingRepeaterHolder.createRepeaterMessage(this.lastPacketizerId > 0 ? Base64.subSequence(162, "") : (JSON.replace("", -31-(-29)))));
				}
				this.lastPacketizerId = currentPacketizerId;
				
				LiveStreamPacketizerSmoothStreaming liveStreamPacketizerSmoothstreaming = (LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer;
				
				if (this.playReadyPending)
				{
					PlayReadyKeyInfo keyInfo = liveStreamPacketizerSmoothstreaming.getPlayReadKeyInfo();
					if (keyInfo != null)
					{
						SmoothStreamingRepeaterHolder playReadyHolder = new SmoothStreamingRepeaterHolder();
						playReadyHolder.setRepeaterType(6);
						playReadyHolder.setPlayReadyKeyInfo(keyInfo);
						repeaterList.add(playReadyHolder);
					}
					this.playReadyPending = false;
				}
				
				List<SmoothStreamingRepeaterHolder> audioItems = new ArrayList<SmoothStreamingRepeaterHolder>();
				List<SmoothStreamingRepeaterHolder> videoItems = new ArrayList<SmoothStreamingRepeaterHolder>();
				
				// The packetizer fills each list starting from the stored sequence position.
				liveStreamPacketizerSmoothstreaming.getRepeaterAudioItems(audioItems, this.audioSequence);
				liveStreamPacketizerSmoothstreaming.getRepeaterVideoItems(videoItems, this.videoSequence);

				// The next request starts one past the last sequence received. Example: last audio
				// item has sequence 41, so audioSequence becomes 42.
				if (audioItems.size() > 0)
					this.audioSequence=audioItems.get(audioItems.size()-1).getSequence()+1;
				if (videoItems.size() > 0)
					this.videoSequence=videoItems.get(videoItems.size()-1).getSequence()+1;
				
				// Nothing, not even the queued control items, is written unless at least one audio
				// or video item is present.
				if (audioItems.size()+videoItems.size() > 0)
					bytesSent += this.sendRepeaterHolders(repeaterList, audioItems, videoItems, out, aObj, vObj, dObj, counts);
			}
		}
		catch(Exception e)
		{
			// Any failure is logged with the context string, and the byte count gathered so far is
			// returned.
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.subSequence(57*53, "")+getContextStr()+Base64.subSequence(43-48, ""), e);
		}
		
		return bytesSent;
	}
	
	/**
	 * Writes the control items first, then merges audio and video by always emitting the item with
	 * the smaller head timecode; ties go to video. Example: audio timecodes [10, 30] and video
	 * [20] go out as 10, 20, 30. Callers must pass at least one media item, as play does.
	 */
	private final int sendRepeaterHolders(List<SmoothStreamingRepeaterHolder> repeaterList, List<SmoothStreamingRepeaterHolder> audioItems, List<SmoothStreamingRepeaterHolder> videoItems, OutputStream out, AMFObj aObj, AMFObj vObj, AMFObj dObj, long[] counts)
	{
		int bytesSent = 0;
		
		try
		{
			for(SmoothStreamingRepeaterHolder holder : repeaterList)
			{
				SmoothStreamingRepeaterHolderSerialized holderSer = holder.serialize();
				bytesSent += this.packetOutput(out, holderSer.getHeader(), holderSer.getHoffset(), holderSer.getHlen(), holderSer.getData(), holderSer.getDoffset(), holderSer.getDlen(), holderSer.getTimecode(), holderSer.getType(), dObj, this.workBuffer, this.sendChunkSize);
			}
			
			
			int audioSize = audioItems.size();
			int videoSize = videoItems.size();
			while(true)
			{
				SmoothStreamingRepeaterHolder holder = null;
				
				// An empty list reports Long.MAX_VALUE, so the other list's head always wins.
				long audioTimecode = audioSize > 0 ? audioItems.get(0).getTimecode() : Long.MAX_VALUE;
				long videoTimecode = videoSize > 0 ? videoItems.get(0).getTimecode() : Long.MAX_VALUE;
				
				if (audioTimecode < videoTimecode)
				{
					holder = audioItems.remove(0);
					audioSize--;
				}
				else
				{
					holder = videoItems.remove(0);
					videoSize--;
				}

				if (holder == null)
					break;
				
				SmoothStreamingRepeaterHolderSerialized holderSer = holder.serialize();
				bytesSent += this.packetOutput(out, holderSer.getHeader(), holderSer.getHoffset(), holderSer.getHlen(), holderSer.getData(), holderSer.getDoffset(), holderSer.getDlen(), holderSer.getTimecode(), holderSer.getType(), dObj, this.workBuffer, this.sendChunkSize);
				
				// Stops once both remaining counts reach zero.
				if (audioSize <= 0 && videoSize <= 0)
					break;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.subSequence(215, "")+getContextStr()+JSON.replace("", 17*33), e);
		}
		
		return bytesSent;
	}

	/**
	 * Writes one message and returns the number of bytes written. For protocol 4 the WOWZ session
	 * frames it; otherwise a chunk header is built in workBuf and the payload, header bytes first
	 * and then data bytes, is split into sendChunkSize pieces. messageHeaderObj carries
	 * per-channel state between calls: the last absolute timecode, the source and whether the
	 * channel is new.
	 */
	public int packetOutput(OutputStream outputStream, byte[] header, int hoffset, int hlen, byte[] data, int doffset, int dlen, long tcl, int type, AMFObj messageHeaderObj, byte[] workBuf, int sendChunkSize)
	{
		int nLen = 0;
		try
		{
			// multiplex index
			int protocol = IFasterByteArrayOutputStream.getProtocol(outputStream);
			// Channel id, written into the first header byte or, from 0x40 up, into the extended
			// form.
			int mindex = messageHeaderObj.getId();
			// Source id is 1 for every message this player sends.
			int src = 1;
			
			// total length of the message
			int nTotalLen = hlen + dlen;
			
			// flags
			boolean tcAbsolute = messageHeaderObj.isNew();
			
			IFasterByteArrayWriteReference wr = null;
			if (outputStream instanceof IFasterByteArrayWriteReference)
				wr = (IFasterByteArrayWriteReference)outputStream;

			// prep for relative timecode
			if (!tcAbsolute)
				tcAbsolute = (tcl < messageHeaderObj.getAbsTimecode());
			
			// create relative timecode
			long tc = tcl;
			// A timecode going backwards forces an absolute timecode as well. Example: stored 1000
			// and tcl 900 give absolute 900; tcl 1040 gives relative 40.
			long tcEnc = 0;
			if (tcAbsolute)
				tcEnc = tc;
			else
				tcEnc = tc - messageHeaderObj.getAbsTimecode();

			// Stored for the next call's delta, and from here on the channel no longer counts as
			// new.
			messageHeaderObj.setAbsTimecodeLong(tc);
			messageHeaderObj.setNew(false);

			{
				// set flags and handle extended timecode
				boolean syn = tcAbsolute;
				boolean tsSaw = false;
				
				// a timecode of 0xffffff or more goes out as 0xffffff followed by the 4 byte extended timecode
				long outTC = tcEnc;
				
				// Protocol 4 hands framing to the WOWZ session: start, header, then the raw
				// payload without chunking, then stop.
				if (protocol == 4)
				{
					WOWZSession wsession = IFasterByteArrayOutputStream.getWOWZSession(outputStream);
					WOWZHeader wheader = new WOWZHeader();
					wheader.cid=mindex;
					wheader.timecode=tcEnc;
					wheader.isTimecodeAbs=syn;
					wheader.size=nTotalLen;
					wheader.type=type;
					wheader.src=src;
					wheader.updateFlags();
					
					messageHeaderObj.setSize(nTotalLen);
					messageHeaderObj.setType(type);
					// The timecode is recorded as 0 when absolute and as the delta otherwise, the
					// same as in the chunked branch.
					messageHeaderObj.setTimecode(syn ? 0 : tcEnc);
					messageHeaderObj.setLastSentAbsTimecode(syn);
					messageHeaderObj.setSrc(src);
					
					nLen+=wsession.sendStart(outputStream);
					
					// send the header
					nLen+=wsession.writeHeader(outputStream, wheader);
					
					if (nTotalLen > 0)
					{
						// send the payload
						if (wr != null)
						{
							if (hlen > 0)
								wr.write(header, hoffset, hlen, true);
							if (dlen > 0)
								wr.write(data, doffset, dlen, true);
						}
						else
						{
							if (hlen > 0)
								outputStream.write(header, hoffset, hlen);
							if (dlen > 0)
								outputStream.write(data, doffset, dlen);
						}
						// increment our length
						nLen += nTotalLen;
					}
					
					nLen+=wsession.sendStop(outputStream);
				}
				else
				{
					// Header layout: 1 byte channel id, 3 bytes timecode, 3 bytes size, 1 byte
					// type and optionally 4 bytes source, giving 8 or 12 bytes.
					int workBufOff = 0;
					workBuf[workBufOff++] = (byte) ((mindex) & 0xFF);
					// 3 bytes of timecode
					if (outTC >= 0xffffff)
					{
						// Example: a delta of 0x1000000 writes ff ff ff here and sets tsSaw, so
						// the full 4-byte value follows the header.
						workBuf[workBufOff++] = (byte) 0xff;
						workBuf[workBufOff++] = (byte) 0xff;
						workBuf[workBufOff++] = (byte) 0xff;
						tsSaw = true;
					}
					else
					{
						workBuf[workBufOff++] = (byte) ((outTC >> 16) & 0xFF);
						workBuf[workBufOff++] = (byte) ((outTC >> 8) & 0xFF);
						workBuf[workBufOff++] = (byte) (outTC & 0xFF);
					}
					
					// next 3 bytes is encoded size of the message
					workBuf[workBufOff++] = (byte) ((nTotalLen >> 16) & 0xFF);
					// The size is written as 24 bits, high byte first; 300 becomes 00 01 2c.
					workBuf[workBufOff++] = (byte) ((nTotalLen >> 8) & 0xFF);
					workBuf[workBufOff++] = (byte) (nTotalLen & 0xFF);
					
					// next 1 byte is the type of the message
					workBuf[workBufOff++] = (byte) type;
	
					// set the message object values for the first message
					messageHeaderObj.setSize(nTotalLen);
					messageHeaderObj.setType((int) type);
					messageHeaderObj.setTimecode(syn ? 0 : tcEnc);
	
					// next 4 bytes: the source id, sent with an absolute timecode or when the source changed
					if (syn || messageHeaderObj.getSrc() != src)
					{
						// The source goes out low byte first, so src 1 becomes 01 00 00 00.
						workBuf[workBufOff++] = (byte) (src & 0xFF);
						workBuf[workBufOff++] = (byte) ((src >> 8) & 0xFF);
						workBuf[workBufOff++] = (byte) ((src >> 16) & 0xFF);
						workBuf[workBufOff++] = (byte) ((src >> 24) & 0xFF);
						// set the message object values
						messageHeaderObj.setSrc(src);
					}
					messageHeaderObj.setLastSentAbsTimecode(syn);
	
					// chunk ids from 0x40 up need an extended chunk header
					if (mindex >= 0x40)
					{
						// Example: mindex 0x50 gives extIndex 0x10 and the 2-byte header [0x40,
						// 0x10] when no source is written; mindex 0x140 gives extIndex 0x100 and
						// [0x41, 0x00, 0x01]. With a 12-byte header the first byte stays 0.
						int extIndex = mindex - 0x40;
						int size = extIndex <= 0xff ? 2 : 3;
						byte extHeader[] = new byte[size];
						if (workBufOff < 12)
							extHeader[0] = (byte) (0x40 + (size - 0x02));
						extHeader[1] = (byte) (extIndex & 0xff);
	
						if (size == 3)
							extHeader[2] = (byte) ((extIndex >> 8) & 0xff);
	
						int lenExtItems = extHeader.length;
	
						if (wr != null)
						{
							wr.write(extHeader, 0, extHeader.length, true);
							// The basic id byte at workBuf[0] is skipped because the extended
							// header replaces it, so nLen adds workBufOff - 1 plus the extended
							// length.
							byte headerRest[] = new byte[workBufOff - 1];
							System.arraycopy(workBuf, 1, headerRest, 0, workBufOff - 1);
							wr.write(headerRest, 0, headerRest.length, true);
						}
						else
						{
							outputStream.write(extHeader, 0, extHeader.length);
							outputStream.write(workBuf, 1, workBufOff - 1);
						}
	
						nLen += workBufOff + lenExtItems - 1;
					}
					else
					{
						// without the source id, mark the header as the shorter form
						if (workBufOff < 12)
							workBuf[0] |= 0x40;
	
						if (wr != null)
						{
							byte headerCopy[] = new byte[workBufOff];
							System.arraycopy(workBuf, 0, headerCopy, 0, workBufOff);
							wr.write(headerCopy, 0, headerCopy.length, true);
						}
						else
						{
							outputStream.write(workBuf, 0, workBufOff);
						}
	
						nLen += workBufOff;
					}
	
					// finally, if the flag ts saw is set, add the 4 bytes ts value
					if (tsSaw)
					{
						// 4 bytes for extended timecode
						workBuf[0] = (byte) ((tcEnc >> 24) & 0xFF);
						workBuf[1] = (byte) ((tcEnc >> 16) & 0xFF);
						workBuf[2] = (byte) ((tcEnc >> 8) & 0xFF);
						workBuf[3] = (byte) (tcEnc & 0xFF);
	
						// The 4-byte extended timecode is built big-endian at the start of
						// workBuf, which is free again because the header was already written.
						if (wr != null)
						{
							byte tcBytes[] = new byte[4];
							System.arraycopy(workBuf, 0, tcBytes, 0, 4);
							wr.write(tcBytes, 0, tcBytes.length, true);
						}
						else
						{
							outputStream.write(workBuf, 0, 4);
						}
	
						nLen += 4;
					}
	
					// if theres payload to send, break it into protocol sized chunks with headers in between
					if (nTotalLen > 0)
					{
						// send the payload
						int pos = 0;
						// Example: nTotalLen 300 with sendChunkSize 128 goes out as pieces of 128,
						// 128 and 44, with a continuation header before the second and third.
						int offset = 0;
						int bytesRead = 0;
						while (true)
						{
							// first byte of the header offset will contain the header type for CONTINUE
							if (pos + offset > 0)
							{
								// Every piece after the first is preceded by a continuation
								// header: 0xC0 combined with the id, or for ids from 0x40 the byte
								// 0xC0 plus size - 2 followed by the extended id bytes; the
								// extended timecode is repeated when tsSaw is set.
								if (mindex >= 0x40)
								{
									int extIndex = mindex - 0x40;
									int size = extIndex <= 0xff ? 2 : 3;
									workBuf[0] = (byte) (0xC0 + (size - 0x02));
									workBuf[1] = (byte) (extIndex & 0xff);
	
									if (size == 3)
										workBuf[2] = (byte) ((extIndex >> 8) & 0xff);
	
									if (wr != null)
									{
										byte contHeader[] = new byte[size];
										System.arraycopy(workBuf, 0, contHeader, 0, size);
										wr.write(contHeader, 0, contHeader.length, true);
									}
									else
									{
										outputStream.write(workBuf, 0, size);
									}
	
									nLen += size;
								}
								else
								{
									workBuf[0] = (byte) ((mindex & 0xFF) | 0xC0);
									if (wr != null)
									{
										byte contByte[] = new byte[1];
										System.arraycopy(workBuf, 0, contByte, 0, 1);
										wr.write(contByte, 0, contByte.length, true);
									}
									else
									{
										outputStream.write(workBuf, 0, 1);
									}
	
									nLen += 1;
								}
								
								// finally, if the flag ts saw is set, add the 4 bytes ts value
								if (tsSaw)
								{
									// 4 bytes for extended timecode
									workBuf[0] = (byte) ((tcEnc >> 24) & 0xFF);
									workBuf[1] = (byte) ((tcEnc >> 16) & 0xFF);
									workBuf[2] = (byte) ((tcEnc >> 8) & 0xFF);
									workBuf[3] = (byte) (tcEnc & 0xFF);
	
									if (wr != null)
									{
										byte tcBytes[] = new byte[4];
										System.arraycopy(workBuf, 0, tcBytes, 0, 4);
										wr.write(tcBytes, 0, tcBytes.length, true);
									}
									else
									{
										outputStream.write(workBuf, 0, 4);
									}
	
									nLen += 4;
								}
							}
	
							// Each piece takes at most sendChunkSize bytes and drains the header
							// array before starting on data, so one piece can span both arrays.
							int alen = sendChunkSize;
							if (alen > nTotalLen - (pos + offset))
								alen = nTotalLen - (pos + offset);
	
							if (alen > 0 && pos < hlen)
							{
								int lenWrite = alen;
								if (lenWrite > hlen - pos)
									lenWrite = hlen - pos;
								// output the data
								if (wr != null)
									wr.write(header, hoffset + pos, lenWrite, true);
								else
									outputStream.write(header, hoffset + pos, lenWrite);
								pos+=lenWrite;
								// increment our length
								nLen += lenWrite;
								alen -= lenWrite;
							}
	
							if (alen > 0 && offset < dlen)
							{
								int lenWrite = alen;
								if (lenWrite > dlen - offset)
									lenWrite = dlen - offset;
								// output the data
								if (wr != null)
									wr.write(data, doffset + offset, lenWrite, true);
								else
									outputStream.write(data, doffset + offset, lenWrite);
								offset+=lenWrite;
								// increment our length
								nLen += lenWrite;
								alen -= lenWrite;
							}
	
							// pos and offset together count the payload bytes written; the loop
							// ends when they reach nTotalLen.
							bytesRead = pos + offset;
							if (bytesRead >= nTotalLen)
								break;
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			// On failure the count written so far is returned, so a partly written message is
			// still counted.
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.replace("", 52-(-24))+getContextStr()+Base64.subSequence(84, ""), e);
		}
		
		return nLen;
	}

	public String getContextStr()
	{
		return this.contextStr;
	}
	
	/**
	 * Each part has its own try block, so a failure reading the application names still keeps the
	 * stream name, and the reverse.
	 */
	private final String buildContextStr()
	{
		String builtStr = "";
		
		try
		{
			if (this.appInstance != null)
				builtStr += this.appInstance.getApplication().getName()+""+this.appInstance.getName();
			
		}
		catch(Exception e)
		{
		}
		
		try
		{
			if (this.mediaStream != null)
				builtStr += ""+this.mediaStream.getName();
		}
		catch(Exception e)
		{
		}

		return builtStr;
	}

}
