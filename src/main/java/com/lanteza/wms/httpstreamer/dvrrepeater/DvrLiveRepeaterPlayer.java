/*
 * Feeds a DVR-backed live repeater stream to a client. Each play call pulls repeater items from
 * the stream's DVR stream manager, serializes them and writes them as chunked packets to the
 * output stream. init reads settings and caches stream and application references; the first play
 * locks the repeater source streams, and close unlocks them. Between calls the player keeps a
 * sequence cursor and the last packetizer id, so a new packetizer restarts from the initial items
 * and otherwise only items after the last one sent are fetched. packetOutput frames each item and
 * keeps the timecode and source state in the AMFObj it is given.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.util.Base64;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerMediaCasterStreamLock;
import com.lanteza.wms.httpstreamer.util.LiveRepeaterKey;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.protocol.wowz.WOWZHeader;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.NullLivePlayer;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class DvrLiveRepeaterPlayer extends NullLivePlayer
{
	private static final Class<DvrLiveRepeaterPlayer> loggerClass = DvrLiveRepeaterPlayer.class;
	
	/**
	 * Read from the DVR properties in init; when true, init, the first play and packetizer changes
	 * are logged at info level.
	 */
	private boolean debugLogging = false;

	private IMediaStream stream = null;
	private String liveStreamPacketizer = null;
	private String liveStreamRepeater = null;
	/**
	 * Sequence of the next repeater item to request. -1 until something has been sent, and reset
	 * to -1 whenever the packetizer id changes.
	 */
	private long nextSequence = -1;
	/**
	 * Scratch buffer for chunk headers, reused across calls. checkWorkBuffer grows it to the send
	 * chunk size and never shrinks it.
	 */
	private byte[] workBuffer = null;
	private int sendChunkSize = 0;
	/**
	 * Starts at -1, so the first play that reaches a playable store always takes the
	 * changed-packetizer branch and sends the initial items.
	 */
	private int lastPacketizerId = -1;
	private HTTPStreamerMediaCasterStreamLock streamLock = new HTTPStreamerMediaCasterStreamLock();
	private boolean containsPacketizer = false;

	private IApplicationInstance appInstance = null;

	/**
	 * Makes the repeater streams get locked only once, on the first play call. close releases
	 * them.
	 */
	private boolean firstPlay = true;
	/**
	 * Limits the not-playable warning to one log line until a successful fetch sets the flag
	 * again.
	 */
	private boolean warnNoStreamManager = true;
	private boolean warnEncryption = true;
	/**
	 * Heartbeat interval in milliseconds. It is overridden from the DVR properties in init, and a
	 * value of zero or less turns heartbeats off.
	 */
	private int heartBeatInterval = 4000;
	/**
	 * Time of the last send that had items. It stays -1 until the first one, so no heartbeat can
	 * be added before any data has gone out.
	 */
	private long lastSendTime = -1;
	
	private String contextStr = "";

	@Override
	public void init(IMediaStream stream, MediaStreamMap mediaStreamMap)
	{
		// The parent is initialised first, so its state is set before these fields are read from
		// the stream and map.
		super.init(stream, mediaStreamMap);						
		
		this.stream = stream;
		this.liveStreamPacketizer = this.stream.getLiveStreamPacketizer();
		this.liveStreamRepeater = this.stream.getLiveStreamRepeater();
		this.appInstance = mediaStreamMap.getAppInstance();
		WMSProperties dvrProperties = appInstance.getDvrProperties();
		// The current field values act as defaults, so a missing property leaves 4000 ms and debug
		// logging off.
		heartBeatInterval = dvrProperties.getPropertyInt(Base64.subSequence(715 / 196, ""), heartBeatInterval);
		debugLogging = dvrProperties.getPropertyBoolean(JSON.replace("", -36 - 11), debugLogging);
		
		// Decides whether the first play locks repeater streams. Without a packetizer for the
		// repeater, nothing is locked.
		containsPacketizer = this.appInstance.containsLiveStreamPacketizer(liveStreamRepeater);
		
		// Must come after stream and appInstance are assigned, because buildContextStr reads both.
		contextStr = buildContextStr();
		
		if(debugLogging)
		{
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.subSequence(25 - -18, ""),JSON.replace("", 981 / 170),getContextStr(),this.liveStreamPacketizer,this.liveStreamRepeater,containsPacketizer));
		}		
	}

	@Override
	public void close()
	{
		// Releases the locks taken on the first play before the parent closes.
		this.streamLock.unlockRepeaterStreams(appInstance);
		super.close();
	}

	/**
	 * Ensures the work buffer holds at least size bytes, allocating a new one only when it is
	 * missing or too small. Old contents are not carried over.
	 */
	protected void checkWorkBuffer(int size)
	{
		boolean create = false;
		if (workBuffer == null)
			create = true;
		else if (workBuffer.length < size)
			create = true;

		if (create)
			workBuffer = new byte[size];
	}

	/**
	 * This overload sends nothing and reports zero bytes. Data only flows through the overload
	 * without the stream argument.
	 */
	public int play(IMediaStream stream, OutputStream out, AMFObj aObj, AMFObj vObj, AMFObj dObj, long[] counts)
	{
		return 0;
	}

	/**
	 * Called repeatedly to push new repeater items. Returns the number of bytes written on this
	 * call, or the count so far if an exception is caught.
	 */
	public int play(OutputStream out, AMFObj aObj, AMFObj vObj, AMFObj dObj, long[] counts)
	{
		int dataOutLen = 0;

		// lock the repeater source streams on the first play
		if (firstPlay)
		{
			if(debugLogging)
			{
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.subSequence(17 * 37, ""),Base64.subSequence(98 + 89, ""),getContextStr(), containsPacketizer));
			}
			
			if (containsPacketizer)
			{
				String streamName = this.stream.getName();
				String name = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, streamName);
				String clientId = JSON.replace("", 63 * 25);

				this.streamLock.lockRepeaterStreams(name, appInstance, this.liveStreamPacketizer, liveStreamRepeater, clientId);
			}

			firstPlay = false;
		}

		// The chunk size is re-read on every call, so a change on the client side takes effect on
		// the next play.
		this.sendChunkSize = ((Client) this.stream.getClient()).getSendChunkSize();
		
		// packetOutput writes up to 12 header bytes into this buffer, so the send chunk size is
		// expected to be at least that large.
		checkWorkBuffer(this.sendChunkSize);

		try
		{
			String streamName = this.stream.getName();
			IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, liveStreamPacketizer, streamName, true);
			// A missing manager clears the warning flag without logging, so a later unplayable
			// store produces no warning until the flag is set again.
			if (streamManager == null)
			{
				if (warnNoStreamManager) {
					warnNoStreamManager = false;
				}
			}
			else
			{
				IDvrStreamStore streamingStream = streamManager.getDefaultStreamingStore();
				if (streamingStream != null && streamingStream.canPlay())
				{
					String repeaterSharedSecret = streamManager.getEncryptionRepeaterSharedSecret();
					WMSProperties repeaterProperties = streamManager.getApplicationInstance().getProperties();
					String streamKey = repeaterProperties.getPropertyStr(Base64.subSequence(29 * 21, ""), null);
					// The server GUID is joined with the manager's context string and handed to
					// serialize for each item.
					String streamManagerContextStr = LiveRepeaterKey.getServerGUID() + "" + streamManager.getContextStr();
					// With encryption on the store but no shared secret, nothing is sent. The
					// error is logged once until a successful pass re-arms the warning.
					if (StringUtils.isEmpty(repeaterSharedSecret) && streamingStream.hasEncryption())
					{
						if (warnEncryption)
						{
							String mapKey = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamName;
							WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.replace("", 6 + 102),Base64.subSequence(-63 - -57, ""),  mapKey, Base64.subSequence(94 - 44, "")));
							warnEncryption = false;
						}
					} 
					else
					{
						// Re-arms both one-shot warnings, since the stream is playable again.
						warnNoStreamManager = true;
						warnEncryption = true;

						List<DvrRepeaterHolder> repeaterList = new ArrayList<DvrRepeaterHolder>();

						int streamPacketizerId = streamManager.getLiveStreamPacketizerId();

						if (this.lastPacketizerId != streamPacketizerId)
						{
							if(debugLogging)
							{
								WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.replace("", 1273 / 222),Base64.subSequence(55 + 59, ""),  this.stream.getContextStr(), this.lastPacketizerId, streamPacketizerId));
							}
							
							// A new packetizer means the old sequence numbers no longer apply, so
							// the cursor is reset and the list starts with a repeater message
							// followed by the initial items.
							this.nextSequence = -1;
							// lastPacketizerId above zero means a packetizer was seen before,
							// which selects the first message. On the very first fetch (-1) the
							// second one is used.
							repeaterList.add(DvrRepeaterHolder.createRepeaterMessage(lastPacketizerId > 0 ? Base64.subSequence(92 + 126, "") : JSON.replace("", 17 * 51)));
							streamManager.getInitialRepeaterItems(repeaterList);
						}
						else
						{
							// Fetches only items from nextSequence onward.
							streamManager.getRepeaterItemsDvr(repeaterList, this.nextSequence);
						}

						this.lastPacketizerId = streamPacketizerId;

						if (heartBeatInterval > 0)
						{
							// A heartbeat is added only when this fetch found nothing and more
							// than heartBeatInterval ms have passed since the last send. For
							// example, with the last send at 10000 and now 14500, 4500 > 4000
							// qualifies.
							if ((repeaterList.size() == 0) && lastSendTime > 0 && System.currentTimeMillis() - lastSendTime > heartBeatInterval)
							{
								if (streamManager.isActive())
								{
									streamManager.addRepeaterHeartBeatItem();
									// The list is fetched again so the heartbeat just added is
									// included in this send.
									streamManager.getRepeaterItemsDvr(repeaterList, this.nextSequence);
								}
							}
						}

						int listLen = repeaterList.size();
						if (listLen > 0)
						{
							dataOutLen += sendRepeaterItems(repeaterList, repeaterSharedSecret, streamKey, streamManagerContextStr, out, aObj, vObj, dObj, counts);
							// Moves the cursor past the last item sent. If the final item has
							// sequence 41, the next call asks from 42.
							this.nextSequence = repeaterList.get(listLen - 1).getSequence() + 1;
							lastSendTime = System.currentTimeMillis();							
						}
					}

				}
				else
				{
					// The store is missing or cannot play. This is logged once, then the flag
					// suppresses further warnings.
					if (warnNoStreamManager)
					{
						String mapKey = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamName;
						WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.replace("", 1391 / 201), JSON.replace("", 55 + 61), mapKey, streamingStream));
					}
					warnNoStreamManager = false;
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.subSequence(419 / 114, "")+getContextStr()+JSON.replace("", 37 * 17), e);
		}
		return dataOutLen;
	}

	public boolean play(IMediaStream stream)
	{
		return true;
	}

	public boolean play()
	{
		return true;
	}

	// return data send length
	private final int sendRepeaterItems(List<DvrRepeaterHolder> repeaterList, String repeaterSharedSecret, String streamKey, String streamManagerContextStr, OutputStream out, AMFObj aObj, AMFObj vObj, AMFObj dObj, long[] counts)
	{
		int dataOutLen = 0;
		try
		{
			for (DvrRepeaterHolder repeaterItem : repeaterList)
			{
				DvrRepeaterHolderSerialized repeaterItemSerialized = repeaterItem.serialize(repeaterSharedSecret, streamKey, streamManagerContextStr);
				if (repeaterItemSerialized == null)
					continue;

				dataOutLen += packetOutput(	out, 
								repeaterItemSerialized.getHeader(), 
								repeaterItemSerialized.getHoffset(), 
								repeaterItemSerialized.getHlen(), 
								repeaterItemSerialized.getData(), 
								repeaterItemSerialized.getDoffset(), 
								repeaterItemSerialized.getDlen(), 
								repeaterItemSerialized.getTimecode(), 
								repeaterItemSerialized.getType(), 
								vObj, 
								workBuffer, 
								sendChunkSize);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.subSequence(1332 / 207, "")+getContextStr()+JSON.replace("", 618 / 204), e);
		}
		return dataOutLen;
	}

	/**
	 * Writes one message and returns the bytes written. For protocol 4 outputs it goes through the
	 * session header API; otherwise it builds a chunk header in workBuffer and writes the payload
	 * (packetHeader then messageHeader) in pieces of at most sendChunkSize. lastHeader holds the
	 * previous timecode, size, type and src, and is updated here.
	 */
	public int packetOutput(OutputStream outstream, byte[] packetHeader, int packetHeaderOffset, int packetHeaderLength, byte[] messageHeader, int messageHeaderOffset, int messageHeaderLength, long timecode, int type, AMFObj lastHeader, byte[] workBuffer, int sendChunkSize)
	{
		int dataOutLen = 0;

		try
		{
			int outProtocol = IFasterByteArrayOutputStream.getProtocol(outstream);
			int cid = lastHeader.getId();
			// The source id is fixed at 1. The 4-byte src field is written only for absolute
			// timecodes or when the previous header had a different src.
			int src = 1;
			int size = packetHeaderLength + messageHeaderLength;
			// A new header always gets an absolute timecode.
			boolean isTCAbs = lastHeader.isNew();
			IFasterByteArrayWriteReference fbaoutstream = null;
			if (outstream instanceof IFasterByteArrayWriteReference)
				fbaoutstream = (IFasterByteArrayWriteReference) outstream;

			if (isTCAbs == false)
			{
				// A timecode earlier than the previous one is also sent as absolute, because a
				// delta would be negative.
				isTCAbs = timecode < lastHeader.getAbsTimecode();
			}

			// For example, with a previous absolute timecode of 1000, a timecode of 1040 is sent
			// as the delta 40, while 900 is sent as absolute 900.
			long wtimecodeFull = isTCAbs ? timecode : timecode - lastHeader.getAbsTimecode();
			lastHeader.setAbsTimecodeLong(timecode);
			lastHeader.setNew(false);

			// 24-bit timecode field; from 0xFFFFFF up the timecode goes in the extended timecode field
			boolean ext4TCWriteToStream = false;
			long wtimecode = wtimecodeFull;

			// On this output the payload is written in one piece between sendStart and sendStop,
			// with no splitting by sendChunkSize.
			if (outProtocol == 4)
			{
				WOWZSession wowzaSession = IFasterByteArrayOutputStream.getWOWZSession(outstream);
				WOWZHeader header = new WOWZHeader();
				header.cid = cid;
				header.timecode = wtimecodeFull;
				header.isTimecodeAbs = isTCAbs;
				header.size = size;
				header.type = type;
				header.src = src;
				header.updateFlags();

				lastHeader.setSize(size);
				lastHeader.setType(type);
				// The stored timecode is the delta, or 0 when the timecode was sent as absolute.
				lastHeader.setTimecode(isTCAbs ? 0 : wtimecodeFull);
				lastHeader.setLastSentAbsTimecode(isTCAbs);
				lastHeader.setSrc(src);

				dataOutLen += wowzaSession.sendStart(outstream);
				dataOutLen += wowzaSession.writeHeader(outstream, header);
				if (size > 0)
				{
					if (fbaoutstream != null)
					{
						if (packetHeaderLength > 0)
						{
							fbaoutstream.write(packetHeader, packetHeaderOffset, packetHeaderLength, true);
						}
						if (messageHeaderLength > 0)
						{
							fbaoutstream.write(messageHeader, messageHeaderOffset, messageHeaderLength, true);
						}
					}
					else
					{
						if (packetHeaderLength > 0)
						{
							outstream.write(packetHeader, packetHeaderOffset, packetHeaderLength);
						}
						if (messageHeaderLength > 0)
						{
							outstream.write(messageHeader, messageHeaderOffset, messageHeaderLength);
						}
					}

					dataOutLen += size;

				}

				dataOutLen += wowzaSession.sendStop(outstream);
			}
			else
			{

				// Header layout: 1 cid byte, 3 timecode bytes, 3 size bytes and 1 type byte give 8
				// bytes, and the optional src adds 4 more for 12.
				int byteOffset = 0;
				workBuffer[byteOffset++] = (byte) (0xFF & cid);

				// A value of 0xFFFFFF or above does not fit in 3 bytes, so the field is filled
				// with 0xFF and the full value follows as 4 extra bytes after the header.
				if (wtimecode >= 0xFFFFFF)
				{
					workBuffer[byteOffset++] = (byte) 0xFF;
					workBuffer[byteOffset++] = (byte) 0xFF;
					workBuffer[byteOffset++] = (byte) 0xFF;
					ext4TCWriteToStream = true;
				}
				else
				{
					workBuffer[byteOffset++] = (byte) (0xFF & (wtimecode >> 16));
					workBuffer[byteOffset++] = (byte) (0xFF & (wtimecode >> 8));
					workBuffer[byteOffset++] = (byte) (0xFF & (wtimecode));
				}

				workBuffer[byteOffset++] = (byte) (0xFF & (size >> 16));
				workBuffer[byteOffset++] = (byte) (0xFF & (size >> 8));
				workBuffer[byteOffset++] = (byte) (0xFF & size);
				workBuffer[byteOffset++] = (byte) type;

				lastHeader.setSize(size);
				lastHeader.setType(type);
				lastHeader.setTimecode(isTCAbs ? 0 : wtimecodeFull);

				if (isTCAbs || (lastHeader.getSrc() != src))
				{
					// The src is written low byte first, unlike the big-endian timecode and size
					// fields.
					workBuffer[byteOffset++] = (byte) (0xFF & src);
					workBuffer[byteOffset++] = (byte) (0xFF & (src >> 8));
					workBuffer[byteOffset++] = (byte) (0xFF & (src >> 16));
					workBuffer[byteOffset++] = (byte) (0xFF & (src >> 24));
					lastHeader.setSrc(src);
				}

				lastHeader.setLastSentAbsTimecode(isTCAbs);

				// if we need to write an extended chunk stream id header
				if (cid >= 64)
				{
					byte[] tmp = null;
					// Chunk ids from 64 up are sent as cid-64 after a marker byte. It takes 1
					// extra byte when cid-64 is at most 255 and 2 when it is larger. For example,
					// cid 70 becomes the two bytes [marker, 6].
					int tmp1cid = cid - 64;
					int tmp1len = tmp1cid > 0xFF ? 3 : 2;
					tmp = new byte[tmp1len];
					// Below 12 bytes no src was written, so 0x40 marks the shorter header. With
					// src present, the first byte is left at zero.
					if (byteOffset < 12)
						tmp[0] = (byte) (0x40 + (tmp1len - 2));
					tmp[1] = (byte) (0xFF & tmp1cid);
					if (tmp1len == 3)
					{
						tmp[2] = (byte) (0xFF & (tmp1cid >> 8));
					}

					if (fbaoutstream != null)
					{
						fbaoutstream.write(tmp, 0, tmp1len, true);
						// Skips workBuffer[0], since the cid byte has been replaced by the
						// extended id bytes just written.
						byte[] tmp2 = new byte[byteOffset - 1];
						System.arraycopy(workBuffer, 1, tmp2, 0, byteOffset - 1);
						fbaoutstream.write(tmp2, 0, tmp2.length, true);
					}
					else
					{
						outstream.write(tmp, 0, tmp1len);
						outstream.write(workBuffer, 1, byteOffset - 1);
					}
					// The single cid slot is replaced by tmp1len bytes, hence the -1. For example,
					// 8 + 2 - 1 = 9 bytes.
					dataOutLen += byteOffset + tmp1len - 1;
				}
				// else write a normal header
				else
				{
					if (byteOffset < 12)
					{
						// Same header-type choice as the extended case: the 0x40 bit is set only
						// when the 4-byte src field was left out.
						workBuffer[0] |= 0x40;
					}

					if (fbaoutstream != null)
					{
						byte[] tmp = new byte[byteOffset];
						System.arraycopy(workBuffer, 0, tmp, 0, byteOffset);
						fbaoutstream.write(tmp, 0, tmp.length, true);
					}
					else
					{
						outstream.write(workBuffer, 0, byteOffset);
					}
					dataOutLen += byteOffset;
				}

				// write extended tc
				if (ext4TCWriteToStream)
				{
					// workBuffer can be overwritten here because the header bytes have already
					// been written out.
					workBuffer[0] = (byte) (0xFF & (wtimecodeFull >> 24));
					workBuffer[1] = (byte) (0xFF & (wtimecodeFull >> 16));
					workBuffer[2] = (byte) (0xFF & (wtimecodeFull >> 8));
					workBuffer[3] = (byte) (0xFF & (wtimecodeFull));

					if (fbaoutstream != null)
					{
						byte[] tmp = new byte[4];
						System.arraycopy(workBuffer, 0, tmp, 0, 4);
						fbaoutstream.write(tmp, 0, tmp.length, true);
					}
					else
					{
						outstream.write(workBuffer, 0, 4);
					}
					dataOutLen += 4;
				}

				if (size > 0)
				{
					// Sends payload pieces of at most sendChunkSize bytes, drawing from
					// packetHeader until it is used up and then from messageHeader. For example,
					// with 300 bytes and a chunk size of 128, the pieces are 128, 128 and 44.
					int size1 = packetHeaderLength + messageHeaderLength;
					int messageHeaderLengthWritten = 0;
					int packetHeaderLengthWritten = 0;
					boolean moreToWrite = true;

					do
					{
						// Every piece after the first gets a continuation header: the cid with the
						// 0xC0 type bits, or its extended form.
						if ((messageHeaderLengthWritten + packetHeaderLengthWritten) > 0)
						{
							if (cid >= 64)
							{
								byte[] tmp = null;
								int tmp1cid = cid - 64;
								int tmp1len = tmp1cid > 0xFF ? 3 : 2;
								workBuffer[0] = (byte) (0xC0 + (tmp1len - 2));
								workBuffer[1] = (byte) (0xFF & tmp1cid);
								if (tmp1len == 3)
								{
									workBuffer[2] = (byte) (0xFF & (tmp1cid >> 8));
								}

								if (fbaoutstream != null)
								{
									tmp = new byte[tmp1len];
									System.arraycopy(workBuffer, 0, tmp, 0, tmp1len);
									fbaoutstream.write(tmp, 0, tmp.length, true);
								}
								else
								{
									outstream.write(workBuffer, 0, tmp1len);
								}

								dataOutLen += tmp1len;
							}
							else
							{
								workBuffer[0] = (byte) ((0xFF & cid) | 0xC0);

								if (fbaoutstream != null)
								{
									byte[] tmp = new byte[1];
									System.arraycopy(workBuffer, 0, tmp, 0, 1);
									fbaoutstream.write(tmp, 0, tmp.length, true);
								}
								else
								{
									outstream.write(workBuffer, 0, 1);
								}

								dataOutLen++;
							}

							// if we need to write an extended tc header
							if (ext4TCWriteToStream)
							{
								workBuffer[0] = (byte) (0xFF & (wtimecodeFull >> 24));
								workBuffer[1] = (byte) (0xFF & (wtimecodeFull >> 16));
								workBuffer[2] = (byte) (0xFF & (wtimecodeFull >> 8));
								workBuffer[3] = (byte) (0xFF & wtimecodeFull);

								if (fbaoutstream != null)
								{
									byte[] tmp = new byte[4];
									System.arraycopy(workBuffer, 0, tmp, 0, 4);
									fbaoutstream.write(tmp, 0, tmp.length, true);
								}
								else
								{
									outstream.write(workBuffer, 0, 4);
								}

								dataOutLen += 4;
							}
						}

						int sizeb = sendChunkSize;

						// Caps the piece at the bytes still unsent, so the last piece is shorter.
						if (sizeb > (size1 - (messageHeaderLengthWritten + packetHeaderLengthWritten)))
							sizeb = size1 - (messageHeaderLengthWritten + packetHeaderLengthWritten);

						if (sizeb > 0)
						{
							if (packetHeaderLengthWritten < packetHeaderLength)
							{
								int tmp = sizeb;

								// truncate length to remaining data
								if (tmp > (packetHeaderLength - packetHeaderLengthWritten))
									tmp = packetHeaderLength - packetHeaderLengthWritten;

								if (fbaoutstream != null)
								{
									fbaoutstream.write(packetHeader, packetHeaderOffset + packetHeaderLengthWritten, tmp, true);
								}
								else
									outstream.write(packetHeader, packetHeaderOffset + packetHeaderLengthWritten, tmp);

								packetHeaderLengthWritten += tmp;
								dataOutLen += tmp;

								sizeb -= tmp;
							}

							// A piece can straddle the boundary: whatever is left after the end of
							// packetHeader is taken from messageHeader in the same chunk.
							if (sizeb > 0)
							{
								if (messageHeaderLengthWritten < messageHeaderLength)
								{
									int tmp = sizeb;

									// truncate length to remaining data
									if (tmp > (messageHeaderLength - messageHeaderLengthWritten))
										tmp = messageHeaderLength - messageHeaderLengthWritten;

									if (fbaoutstream != null)
									{
										fbaoutstream.write(messageHeader, messageHeaderOffset + messageHeaderLengthWritten, tmp, true);
									}
									else
										outstream.write(messageHeader, messageHeaderOffset + messageHeaderLengthWritten, tmp);

									messageHeaderLengthWritten += tmp;
									dataOutLen += tmp;

									sizeb -= tmp;
								}
							}
						}

						// The loop ends once both buffers are fully written.
						if ((messageHeaderLengthWritten + packetHeaderLengthWritten >= size1))
							moreToWrite = false;

					} while (moreToWrite);

				}
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.subSequence(51 + 84, "")+getContextStr()+JSON.replace("", -11 - -54), e);
		}

		return dataOutLen;
	}
	

	public String getContextStr()
	{ 
		return contextStr;
	}
	
	/**
	 * Joins the application name, instance name and stream name. Each part is guarded separately,
	 * so a failure in one still keeps the other, and the result is empty if neither is available.
	 */
	private final String buildContextStr()
	{
		String contextStr = "";
		try
		{
			if (appInstance != null)
			{
				contextStr=appInstance.getApplication().getName()+""+appInstance.getName();
			}
		}
		catch (Exception e)
		{
		}
		try
		{
			if (stream != null)
			{
				contextStr=contextStr+""+stream.getName();
			}
		}
		catch (Exception e)
		{
		}
		return contextStr;
	}
}
