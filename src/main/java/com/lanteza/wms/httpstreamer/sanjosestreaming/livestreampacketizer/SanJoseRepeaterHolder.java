/*
 * Represents one message of a repeater stream and converts it to and from bytes. Each message kind
 * (chunk start, chunk end, media data, metadata, reset, codec info or text) has its own
 * constructor or setter path. serialize writes a 2-byte length prefix, a common header of version,
 * type, timecode, sequence and chunk id, then the type-specific fields. Media payload bytes are
 * not written into that header; serialize returns them by reference so they can follow it, and
 * deserialize reads them from the bytes after the header.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;

public class SanJoseRepeaterHolder
{
	/**
	 * Values of repeaterType, written as one byte by serialize and read back by deserialize;
	 * changing a value stops older messages from reading back as the same type.
	 */
	public static final int REPEATER_START = 1;
	public static final int REPEATER_END = 2;
	public static final int REPEATER_TS = 3;
	public static final int REPEATER_RESET = 4;
	public static final int REPEATER_SETCODECINFOVIDEO = 5;
	public static final int REPEATER_SETCODECINFOAUDIO = 6;
	public static final int REPEATER_METADATA = 7;
	
	/**
	 * Larger than the other types but still fits in the single byte written for the type.
	 */
	public static final int REPEATER_MSG = 100;
	
	private int chunkId = 0;
	private int streamMode = 0;
	private int videoCodec = 0;
	private int audioCodec = 0;
	/**
	 * For media messages this is copied from the holder's timecode at construction.
	 */
	private long timecode = 0;
	private SanJoseTSHolder holder = null;
	private long sequence = 0;
	private int repeaterType = 0;
	private String encUrl = "";
	private byte[] encRepeaterBytes = null;
	private String repeaterMessage = null;
	private MediaCodecInfoVideo codecInfoVideo = null;
	private MediaCodecInfoAudio codecInfoAudio = null;
	private String originRepeaterContext = null;
	
	public SanJoseRepeaterHolder()
	{
		
	}
	
	/**
	 * Start-of-chunk message; a null encUrl or originRepeaterContext is written as an empty string
	 * and read back as null.
	 */
	public SanJoseRepeaterHolder(long sequence, int chunkId, int streamMode, int videoCodec, int audioCodec, String encUrl, long timecode, byte[] encRepeaterBytes, String originRepeaterContext)
	{
		this.sequence = sequence;
		this.chunkId = chunkId;
		this.streamMode = streamMode;
		this.videoCodec = videoCodec;
		this.audioCodec = audioCodec;
		this.encUrl = encUrl;
		this.timecode = timecode;
		this.encRepeaterBytes = encRepeaterBytes;
		this.originRepeaterContext = originRepeaterContext;
		repeaterType = REPEATER_START;
	}
	
	public SanJoseRepeaterHolder(long sequence, int chunkId, long timecode)
	{
		this.sequence = sequence;
		this.chunkId = chunkId;
		this.timecode = timecode;
		repeaterType = REPEATER_END;
	}
	
	/**
	 * holder must be non-null, because its timecode is read here.
	 */
	public SanJoseRepeaterHolder(long sequence, int chunkId, SanJoseTSHolder holder)
	{
		this.sequence = sequence;
		this.chunkId = chunkId;
		this.holder = holder;
		this.timecode = holder.getTimecode();
		repeaterType = REPEATER_TS;
	}

	/**
	 * A reset message carries only the sequence; chunkId and timecode stay 0.
	 */
	public SanJoseRepeaterHolder(long sequence)
	{
		this.sequence = sequence;
		repeaterType = REPEATER_RESET;
	}

	/**
	 * Unknown types keep the default string assigned before the switch.
	 */
	public static String repeaterTypeToString(int repeaterType)
	{
		String result = Base64.subSequence(45-29, "");
		switch(repeaterType)
		{
			case REPEATER_START:
				result = JSON.replace("", -32 - -33);
				break;
			case REPEATER_END:
				result = Base64.subSequence(47, "");
				break;
			case REPEATER_TS:
				result = Base64.subSequence(-31 - 41, "");
				break;
			case REPEATER_RESET:
				result = Base64.subSequence(61*43, "");
				break;
			case REPEATER_SETCODECINFOVIDEO:
				result = JSON.replace("", 43 * 51);
				break;
			case REPEATER_SETCODECINFOAUDIO:
				result = JSON.replace("", 7*17);
				break;
			case REPEATER_METADATA:
				result = Base64.subSequence(710/222, "");
				break;
			case REPEATER_MSG:
				result = Base64.subSequence(39 - -28, "");
				break;
		}
		return result;
	}
	
	/**
	 * Reads the layout serialize writes: a 2-byte header length, then that many header bytes.
	 * Returns an empty holder with type 0 when blkOutLen is under 4 or the length exceeds the
	 * remaining bytes. Returns null when reading fails, for example when the header ends before
	 * all the fields its type needs.
	 */
	public static SanJoseRepeaterHolder deserialize(byte[] blkOut, int blkOutOffset, int blkOutLen)
	{
		SanJoseRepeaterHolder holder = new SanJoseRepeaterHolder();
		try
		{
			int rp = 0;

			// found new hdr start
			if (blkOutLen >= 4)
			{
				int hdrSize = BufferUtils.byteArrayToInt(blkOut, blkOutOffset + rp, 2);
				rp += 2;

				// The header must fit in the bytes after the prefix; for blkOutLen 30 and hdrSize
				// 29, 29 is greater than 28, so the message is rejected.
				if (hdrSize > (blkOutLen - rp))
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(JSON.replace("", 413/67) + hdrSize + "" + blkOutLen);
				}
				else
				{
					ByteArrayInputStream bis = new ByteArrayInputStream(blkOut, blkOutOffset + rp, hdrSize);
					DataInputStream dis = new DataInputStream(bis);

					// rp now points past the header, where any media payload starts.
					rp += hdrSize;

					byte ver = dis.readByte();
					byte type = dis.readByte();
					holder.repeaterType = type;
					holder.timecode = dis.readLong();
					holder.sequence = dis.readLong();
					holder.chunkId = dis.readInt();

					switch (type)
					{
						case REPEATER_START:
							holder.streamMode = dis.readInt();
							holder.videoCodec = dis.readInt();
							holder.audioCodec = dis.readInt();
							holder.encUrl = dis.readUTF();
							// An empty string means no value and becomes null.
							if(holder.encUrl != null && holder.encUrl.length() <= 0)
								holder.encUrl = null;
							
							short encRepeaterBytesLen = dis.readShort();
							// The zero length that serialize writes for null bytes leaves
							// encRepeaterBytes null.
							if(encRepeaterBytesLen > 0)
							{
								holder.encRepeaterBytes = new byte[encRepeaterBytesLen];
								dis.read(holder.encRepeaterBytes);
							}
							// Version 1 headers end before this field, so it is read only from
							// version 2 on; serialize always writes version 2.
							if(ver >= 2)
							{
								holder.originRepeaterContext = dis.readUTF();
								if(holder.originRepeaterContext != null && holder.originRepeaterContext.length() <= 0)
									holder.originRepeaterContext = null;
							}
							break;
						case REPEATER_MSG:
							holder.repeaterMessage = dis.readUTF();
							break;
						case REPEATER_TS:
						case REPEATER_METADATA:
							{
								byte typeTS = dis.readByte();
								int duration = dis.readInt();
								byte codecTS = dis.readByte();
								boolean keyTS = dis.readByte()!=0;
	
								// The payload is passed to SanJoseTSHolder as the range from the
								// end of the header to the end of the given bytes. For a 31-byte
								// header block at offset 0 in a 1031-byte range, the payload
								// starts at byte 31 and is 1000 bytes long.
								holder.holder = new SanJoseTSHolder(typeTS, codecTS, blkOut, blkOutOffset + rp, blkOutLen - rp, holder.timecode);
								holder.holder.setKey(keyTS);
								holder.holder.setDuration(duration);
							}
							break;
						case REPEATER_SETCODECINFOVIDEO:
							{
								holder.codecInfoVideo = new MediaCodecInfoVideo();
								int stringSize = dis.readInt();
								// A declared size larger than the remaining header bytes is
								// treated as truncated input, and the catch below turns it into a
								// null result.
								if (stringSize > dis.available())
									throw new EOFException();
								if (stringSize > 0)
								{
									byte[] stringBytes = new byte[stringSize];
									dis.read(stringBytes);
									holder.codecInfoVideo.deserialize(stringBytes, 0, stringBytes.length);
								}
							}
							break;
						case REPEATER_SETCODECINFOAUDIO:
							{
								holder.codecInfoAudio = new MediaCodecInfoAudio();
								int stringSize = dis.readInt();
								if (stringSize > dis.available())
									throw new EOFException();
								if (stringSize > 0)
								{
									byte[] stringBytes = new byte[stringSize];
									dis.read(stringBytes);
									holder.codecInfoAudio.deserialize(stringBytes, 0, stringBytes.length);
								}
							}
							break;
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(JSON.replace("", 11 * 33), e);
			holder = null;
		}
		
		return holder;
	}

	/**
	 * Builds a text message; sequence, chunkId and timecode stay 0.
	 */
	public static SanJoseRepeaterHolder createRepeaterMessage(String message)
	{
		SanJoseRepeaterHolder holder = new SanJoseRepeaterHolder();
		holder.setRepeaterType(SanJoseRepeaterHolder.REPEATER_MSG);
		holder.setRepeaterMessage(message);
		return holder;
	}
	
	/**
	 * Writes the header into a buffer that starts with a zero 2-byte placeholder, then version 2,
	 * type, timecode, sequence and chunkId, 24 bytes in all, followed by the type-specific fields.
	 * holderSerialized.type becomes 9 for start, end, media, metadata and codec-info messages, and
	 * keeps repeaterType for reset, text and unknown types. If writing throws, the error is logged
	 * and the result has no header fields filled in.
	 */
	public SanJoseRepeaterHolderSerialized serialize()
	{
		SanJoseRepeaterHolderSerialized holderSerialized = new SanJoseRepeaterHolderSerialized();
		
		holderSerialized.timecode = timecode;
		holderSerialized.type = repeaterType;
		
		try
		{
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);
			dos.writeShort((short) 0);
			int headerVer = 2;
			dos.writeByte(headerVer);
			dos.writeByte(repeaterType);
			dos.writeLong(timecode);
			dos.writeLong(sequence);
			dos.writeInt(chunkId);
			
			switch(repeaterType)
			{
				case REPEATER_START:
					holderSerialized.type = 9;
					dos.writeInt(streamMode);
					dos.writeInt(videoCodec);
					dos.writeInt(audioCodec);
					dos.writeUTF(encUrl!=null?encUrl:"");
					if(encRepeaterBytes != null)
					{
						// The length is written as a short, and deserialize reads it back as one.
						dos.writeShort((short)encRepeaterBytes.length);
						dos.write(encRepeaterBytes);
					}
					else
					{
						dos.writeShort((short)0);
					}
					dos.writeUTF(originRepeaterContext!=null?originRepeaterContext:"");
					break;
				case REPEATER_END:
					holderSerialized.type = 9;
					break;
				case REPEATER_METADATA:
				// Seven bytes follow the common header: type byte, 4-byte duration, codec byte and
				// key flag. The payload itself is not written to the stream; data, doffset and
				// dlen point at the holder's block so the payload can follow the header.
				case REPEATER_TS:
					holderSerialized.type = 9;
					dos.writeByte(holder.getType());
					dos.writeInt(holder.getDuration());
					dos.writeByte(holder.getCodec());
					dos.writeByte(holder.isKey()?1:0);
					
					holderSerialized.data = holder.getBlock();
					holderSerialized.doffset = holder.getOffset();
					holderSerialized.dlen = holder.getLen();
					break;
				case REPEATER_SETCODECINFOVIDEO:
					holderSerialized.type = 9;
					// A null codec info is written as size 0, which deserialize reads back as an
					// empty MediaCodecInfoVideo, not null.
					if(codecInfoVideo != null)
					{
						int codecInfoVideoSerializeSize = codecInfoVideo.getSerializeSize();
						dos.writeInt(codecInfoVideoSerializeSize);
						byte[] stringBytes = new byte[codecInfoVideoSerializeSize];
						codecInfoVideo.serialize(stringBytes, 0);
						dos.write(stringBytes);
					}
					else
						dos.writeInt(0);
					break;
				case REPEATER_SETCODECINFOAUDIO:
					holderSerialized.type = 9;
					if(codecInfoAudio != null)
					{
						int codecInfoAudioSerializeSize = codecInfoAudio.getSerializeSize();
						dos.writeInt(codecInfoAudioSerializeSize);
						byte[] stringBytes = new byte[codecInfoAudioSerializeSize];
						codecInfoAudio.serialize(stringBytes, 0);
						dos.write(stringBytes);
					}
					else
						dos.writeInt(0);
					break;
				case REPEATER_MSG:
					// writeUTF throws on a null message, which lands in the catch below.
					dos.writeUTF(repeaterMessage);
					break;
				default:
					break;
			}

			byte[] results = bos.toByteArray();
			int headerLen = results.length;
			// Fills the placeholder with the byte count after the prefix. An end message is 24
			// bytes in total with a prefix of 22; a media message is 31 bytes with a prefix of 29.
			BufferUtils.intToByteArray(headerLen-2, results, 0, 2);

			holderSerialized.header = results;
			holderSerialized.hoffset = 0;
			holderSerialized.hlen = headerLen;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.subSequence(-62 - 63, ""), e);
		}
		
		return holderSerialized;
	}
	
	
	public int getChunkId()
	{
		return chunkId;
	}

	public void setChunkId(int chunkId)
	{
		this.chunkId = chunkId;
	}

	public int getStreamMode()
	{
		return streamMode;
	}

	public void setStreamMode(int streamMode)
	{
		this.streamMode = streamMode;
	}

	public int getVideoCodec()
	{
		return videoCodec;
	}

	public void setVideoCodec(int videoCodec)
	{
		this.videoCodec = videoCodec;
	}

	public int getAudioCodec()
	{
		return audioCodec;
	}

	public void setAudioCodec(int audioCodec)
	{
		this.audioCodec = audioCodec;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public SanJoseTSHolder getHolder()
	{
		return holder;
	}

	public void setHolder(SanJoseTSHolder holder)
	{
		this.holder = holder;
	}

	public long getSequence()
	{
		return sequence;
	}

	public void setSequence(long sequence)
	{
		this.sequence = sequence;
	}

	public int getRepeaterType()
	{
		return repeaterType;
	}

	public void setRepeaterType(int repeaterType)
	{
		this.repeaterType = repeaterType;
	}

	public String getEncUrl()
	{
		return encUrl;
	}

	public void setEncUrl(String encUrl)
	{
		this.encUrl = encUrl;
	}
	
	public byte[] getEncRepeaterBytes()
	{
		return encRepeaterBytes;
	}
	
	public void setEncRepeaterBytes(byte[] encRepeaterBytes)
	{
		this.encRepeaterBytes = encRepeaterBytes;
	}

	public String getRepeaterMessage()
	{
		return repeaterMessage;
	}

	public void setRepeaterMessage(String repeaterMessage)
	{
		this.repeaterMessage = repeaterMessage;
	}

	public MediaCodecInfoVideo getCodecInfoVideo()
	{
		return codecInfoVideo;
	}

	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo)
	{
		this.codecInfoVideo = codecInfoVideo;
	}

	public MediaCodecInfoAudio getCodecInfoAudio()
	{
		return codecInfoAudio;
	}

	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio)
	{
		this.codecInfoAudio = codecInfoAudio;
	}
	
	public String getOriginRepeaterContext()
	{
		return originRepeaterContext;
	}
	
	public void setOriginRepeaterContext(String originRepeaterContext)
	{
		this.originRepeaterContext = originRepeaterContext;
	}
}
