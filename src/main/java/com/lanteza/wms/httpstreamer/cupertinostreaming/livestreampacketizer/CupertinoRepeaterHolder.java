/*
 * Carries one repeater record and converts it to and from a compact binary form. Each constructor
 * fills the fields that one record kind needs and fixes repeaterType. deserialize and serialize
 * then switch on that type to read or write the kind's payload after a common header of version,
 * type, timecode, sequence and chunkId. A two-byte length comes before the header. For TS kinds
 * the segment bytes follow the header rather than sit inside it, so serialize returns them as a
 * separate range and deserialize wraps whatever follows the header without copying it.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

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
import java.io.IOException;

public class CupertinoRepeaterHolder
{
/**
 * Record kinds, written as the type byte. The generic START, END and TS kinds (1 to 3) and their
 * audio and video variants (11 to 16) go through the same branches in deserialize and serialize,
 * so each group shares one payload layout.
 */
public static final int REPEATER_START				= 1;
public static final int REPEATER_END 				= 2;
public static final int REPEATER_TS  				= 3;
public static final int REPEATER_RESET				= 4;
public static final int REPEATER_SETCODECINFOVIDEO	= 5;
public static final int REPEATER_SETCODECINFOAUDIO	= 6;

public static final int REPEATER_AUDIOSTART			= 11;
public static final int REPEATER_AUDIOEND 			= 12;
public static final int REPEATER_AUDIOTS  			= 13;
public static final int REPEATER_VIDEOSTART			= 14;
public static final int REPEATER_VIDEOEND 			= 15;
public static final int REPEATER_VIDEOTS  			= 16;
public static final int REPEATER_WEBVTTCHUNK		= 20;

/**
 * Text message kind, whose payload is one modified-UTF-8 string; see createRepeaterMessage.
 */
public static final int REPEATER_MSG			= 100;

private int chunkId = 0;
private int streamMode = 0;
private int videoCodec = 0;
private int audioCodec = 0;
private long timecode = 0;
private CupertinoTSHolder holder = null;
private long sequence = 0;
private int repeaterType = 0;
/**
 * encUrl starts as an empty string while the other optional strings start as null. serialize
 * writes both as an empty string, and deserialize turns an empty string back into null, so after a
 * round trip an unset encUrl is null, not empty.
 */
private String encUrl = "";
private byte[] encRepeaterBytes = null;
private int encMethod = 0;
private byte[] encIVBytes = null;
private String encKeyFormat = null;
private String encKeyFormatVersion = null;
private String encPlayReadyHeader = null;
private String repeaterMessage = null;
private String originRepeaterContext = null;
private MediaCodecInfoVideo codecInfoVideo = null;
private MediaCodecInfoAudio codecInfoAudio = null;
private LiveStreamPacketizerWebVTTChunk captions = null;
		
/**
 * Leaves every field at its default, including repeaterType 0, which matches no case in serialize
 * or deserialize. deserialize and createRepeaterMessage fill the fields in afterwards.
 */
public CupertinoRepeaterHolder()
{
}

/**
 * Builds a START record holding the stream mode, codec masks and the encryption settings that the
 * start payload writes. The byte arrays are stored as given, not copied.
 */
public CupertinoRepeaterHolder(long sequence, int chunkId, int streamMode, int videoCodecMask, int audioCodecMask, long timecode, int encMethod, String encUrl, byte[] encRepeaterBytes, byte[] p_encIVBytes, String p_encKeyFormat, String p_encFormatVersion, String p_encPRH, String originRepeaterContext)
{
	this.sequence = sequence;
	this.chunkId = chunkId;
	this.streamMode = streamMode;
	this.videoCodec = videoCodecMask;
	this.audioCodec = audioCodecMask;
	this.timecode = timecode;
	this.encMethod = encMethod;
	this.encUrl = encUrl;
	this.encRepeaterBytes = encRepeaterBytes;
	this.encIVBytes = p_encIVBytes;
	this.encKeyFormat = p_encKeyFormat;
	this.encKeyFormatVersion = p_encFormatVersion;
	this.encPlayReadyHeader = p_encPRH;
	this.originRepeaterContext = originRepeaterContext;
	this.repeaterType = REPEATER_START;
}

/**
 * Builds an END record; only the common header fields are set.
 */
public CupertinoRepeaterHolder(long sequence, int chunkId, long timecode)
{
	this.sequence = sequence;
	this.chunkId = chunkId;
	this.timecode = timecode;
	this.repeaterType = REPEATER_END;
}

/**
 * Builds a TS record around a media segment. The record timecode is taken from the holder, so
 * holder must not be null.
 */
public CupertinoRepeaterHolder(long sequence,int chunkId, CupertinoTSHolder holder)
{
	this.sequence = sequence;
	this.chunkId = chunkId;
	this.holder = holder;
	this.timecode = holder.getTimecode();
	this.repeaterType = REPEATER_TS;
}

/**
 * Builds a RESET record with only a sequence; timecode and chunkId stay 0.
 */
public CupertinoRepeaterHolder(long sequence)
{
	this.sequence = sequence;
	this.repeaterType = REPEATER_RESET;
}

/**
 * Builds a caption record. serialize calls captions.serialize(), so captions must not be null when
 * the record is written.
 */
public CupertinoRepeaterHolder(long sequence, LiveStreamPacketizerWebVTTChunk captions)
{
	this.sequence = sequence;
	this.captions = captions;
	this.repeaterType = REPEATER_WEBVTTCHUNK;
}

/**
 * Refuses to allocate more bytes than the header window still holds. A corrupt length field
 * therefore ends in an EOFException, which deserialize catches and turns into a null result,
 * instead of a large allocation. For example, with 10 bytes left and size 300 it throws before any
 * array is made. Callers pass only positive sizes.
 */
private static byte[] allocateForRead(DataInputStream dis, int size) throws IOException
{
	if (size > dis.available())
		throw new EOFException();
	return new byte[size];
}

/**
 * Parses one record starting at bufoffset, where len covers the length prefix, the header and, for
 * TS kinds, the segment bytes after it. Returns null if a read throws. Returns an empty holder of
 * type 0 when len is under 4 or when the prefix claims more bytes than len leaves, so callers must
 * tell these cases apart.
 */
public static CupertinoRepeaterHolder deserialize(byte[] buf, int bufoffset, int len)
{
	CupertinoRepeaterHolder out = new CupertinoRepeaterHolder();
	try
	{
		if (len >= 4)
		{
			int o = 0;
			// The first two bytes give the header length lh, not counting the prefix itself. The
			// stream window below confines every later read to those lh bytes.
			int lh = BufferUtils.byteArrayToInt(buf,bufoffset+o,2);
			o+=2;
			if (lh > len-o)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.subSequence(33 * 19, "")+lh+""+len);
			}
			else
			{
				ByteArrayInputStream bais = new ByteArrayInputStream(buf,bufoffset+o,lh);
				DataInputStream dis = new DataInputStream(bais);			
				// o now points just past the header, which is where a TS record's segment bytes
				// begin.
				o+=lh;
				
				// The version byte decides which optional start fields are present. Below version
				// 3 there is no encryption method, key format, key format version or IV. Below 4
				// there is no PlayReady header, and below 5 no origin context. serialize always
				// writes 5.
				byte version = dis.readByte();
				out.repeaterType = dis.readByte();
				out.timecode = dis.readLong();
				out.sequence = dis.readLong();
				out.chunkId = dis.readInt();

				// END, RESET, their variants and any kind with no case here carry nothing beyond
				// the common header.
				switch(out.repeaterType)
				{
					case REPEATER_START:
					case REPEATER_AUDIOSTART:
					case REPEATER_VIDEOSTART:
						out.streamMode = dis.readInt();
						out.videoCodec = dis.readInt();
						out.audioCodec = dis.readInt();
						out.encUrl = dis.readUTF();
						if (out.encUrl != null && out.encUrl.length() <= 0)
							out.encUrl = null;
						// A length of 0 means no repeater bytes, so the array stays null.
						short encRepeaterBytesLen = dis.readShort();
						if (encRepeaterBytesLen > 0)
						{
							out.encRepeaterBytes = allocateForRead(dis, encRepeaterBytesLen);
							dis.read(out.encRepeaterBytes);
						}
						if (version >= 3)
						{
							out.encMethod = dis.readInt();
							out.encKeyFormat = dis.readUTF();
							if (out.encKeyFormat != null && out.encKeyFormat.length() <= 0)
								out.encKeyFormat = null;
							out.encKeyFormatVersion = dis.readUTF();
							if (out.encKeyFormatVersion != null && out.encKeyFormatVersion.length() <= 0)
								out.encKeyFormatVersion = null;
							short encIVlen = dis.readShort();
							if (encIVlen > 0)
							{
								out.encIVBytes = allocateForRead(dis, encIVlen);
								dis.read(out.encIVBytes);
							}
						}
						else if (out.encRepeaterBytes != null)
						{
							// Records below version 3 carry no method field. Any such record with
							// repeater bytes is given method 1; one without them keeps 0.
							out.encMethod = 1;
						}
						if (version >= 4)
						{
							out.encPlayReadyHeader = dis.readUTF();
							if (out.encPlayReadyHeader != null && out.encPlayReadyHeader.length() <= 0)
								out.encPlayReadyHeader = null;
						}
						if (version >= 5)
						{
							out.originRepeaterContext = dis.readUTF();
							if (out.originRepeaterContext != null && out.originRepeaterContext.length() <= 0)
								out.originRepeaterContext = null;
						}
						break;
					case REPEATER_END:
					case REPEATER_AUDIOEND:
					case REPEATER_VIDEOEND:
						break;
					case REPEATER_TS:
					case REPEATER_AUDIOTS:
					case REPEATER_VIDEOTS:
						// These reads take only the segment metadata. The payload is not in the
						// header stream but in buf, from bufoffset+o to the end of len. The new
						// holder references that range of buf directly, so buf must stay unchanged
						// while the holder is used.
						int type = dis.readByte();
						long timecode90 = dis.readLong();
						int duration = dis.readInt();
						int codec = dis.readByte();
						boolean key = dis.readByte() != 0;
						out.holder = new CupertinoTSHolder(type,codec,buf,bufoffset+o,len-o,out.timecode,timecode90);
						out.holder.setKey(key);
						out.holder.setDuration(duration);
						break;
					case REPEATER_RESET:
						break;
					case REPEATER_SETCODECINFOVIDEO:
						// The codec info object is created even when the size is 0, so a record
						// written with no codec info reads back as an empty object rather than
						// null.
						out.codecInfoVideo = new MediaCodecInfoVideo();
						int s0 = dis.readInt();
						if (s0 > 0)
						{
							byte[] bb0 = allocateForRead(dis, s0);
							dis.read(bb0);
							out.codecInfoVideo.deserialize(bb0, 0, s0);
						}
						break;
					case REPEATER_SETCODECINFOAUDIO:
						out.codecInfoAudio = new MediaCodecInfoAudio();
						int s1 = dis.readInt();
						if (s1 > 0)
						{
							byte[] bb1 = allocateForRead(dis, s1);
							dis.read(bb1);
							out.codecInfoAudio.deserialize(bb1, 0, s1);
						}
						break;
					case REPEATER_WEBVTTCHUNK:
						// Unlike the codec-info cases, a size of 0 leaves captions null.
						int s2 = dis.readInt();
						if (s2 > 0)
						{
							byte[] bb2 = allocateForRead(dis, s2);
							dis.read(bb2);
							out.captions = LiveStreamPacketizerWebVTTChunk.deserialize(bb2);
						}
						break;
					case REPEATER_MSG:
						out.repeaterMessage = dis.readUTF();
						break;
				}
			}
		}
	}
	catch (Exception e)
	{
		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(JSON.replace("", 31 * 57),e);
		// Any read failure, such as the EOFException from allocateForRead, discards the partly
		// filled record and makes the result null.
		out = null;
	}
	return out;
}

/**
 * Builds a MSG record with sequence, timecode and chunkId all 0. serialize writes the message with
 * writeUTF, which needs it to be non-null.
 */
public static CupertinoRepeaterHolder createRepeaterMessage(String message)
{
	CupertinoRepeaterHolder repeaterHolder = new CupertinoRepeaterHolder();
	repeaterHolder.setRepeaterType(REPEATER_MSG);
	repeaterHolder.setRepeaterMessage(message);
	return repeaterHolder;
}

/**
 * Writes the common header and the kind's payload into one byte array and returns it as the header
 * range. For TS kinds the segment bytes are not copied; they are handed back as the holder's
 * block, offset and length, to be sent right after the header. Each known kind sets the result
 * type to 9. An unknown repeaterType keeps its own number and writes only the common header. If
 * writing throws, the error is logged and the result comes back without its header range assigned.
 */
public CupertinoRepeaterHolderSerialized serialize()
{
	CupertinoRepeaterHolderSerialized out = new CupertinoRepeaterHolderSerialized();
	out.timecode = timecode;
	out.type = repeaterType;
	
	try{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();				
		DataOutputStream dos = new DataOutputStream(baos);
		dos.writeShort(0);// this will get set after all other values are added
		
		// The start branch always writes every version 5 field, so this number must change
		// whenever that layout changes.
		dos.writeByte(5);//version
		dos.writeByte(repeaterType);
		dos.writeLong(timecode);
		dos.writeLong(sequence);
		dos.writeInt(chunkId);
		
		switch(repeaterType)
		{
			case REPEATER_START:
			case REPEATER_AUDIOSTART:
			case REPEATER_VIDEOSTART:
				// The start payload is written in the order deserialize reads it for version 5:
				// stream mode, codec masks, URL, repeater bytes, method, key format, key format
				// version, IV, PlayReady header and origin context.
				out.type = 9;

				dos.writeInt(streamMode);
				dos.writeInt(videoCodec);
				dos.writeInt(audioCodec);
				dos.writeUTF(encUrl==null?"":encUrl);
				// A null array is written as length 0, which deserialize reads back as null; the
				// IV below follows the same rule.
				if (encRepeaterBytes != null)
				{
					dos.writeShort(encRepeaterBytes.length);
					dos.write(encRepeaterBytes);
				}
				else
				{
					dos.writeShort(0);
				}
				dos.writeInt(encMethod);
				dos.writeUTF(encKeyFormat==null?"":encKeyFormat);
				dos.writeUTF(encKeyFormatVersion==null?"":encKeyFormatVersion);
				if (encIVBytes != null)
				{
					dos.writeShort(encIVBytes.length);
					dos.write(encIVBytes);
				}
				else
				{
					dos.writeShort(0);
				}
				dos.writeUTF(encPlayReadyHeader==null?"":encPlayReadyHeader);
				dos.writeUTF(originRepeaterContext==null?"":originRepeaterContext);

				break;
			case REPEATER_END:
			case REPEATER_AUDIOEND:
			case REPEATER_VIDEOEND:
				out.type = 9;
				break;
			case REPEATER_TS:
			case REPEATER_AUDIOTS:
			case REPEATER_VIDEOTS:
				out.type = 9;
				dos.writeByte(this.holder.getType());
				dos.writeLong(this.holder.getTimecode90());
				dos.writeInt(this.holder.getDuration());
				dos.writeByte(this.holder.getCodec());
				dos.writeByte(this.holder.isKey()?1:0);
				// Only the metadata goes into the header. The segment range is referenced, not
				// copied, so the holder's block must not change before it is sent.
				out.data = this.holder.getBlock();
				out.doffset = this.holder.getOffset();
				out.dlen = this.holder.getLen();
				break;
			case REPEATER_RESET:
				out.type = 9;
				break;
			case REPEATER_SETCODECINFOVIDEO:
				out.type = 9;
				if (codecInfoVideo != null)
				{
					int s = codecInfoVideo.getSerializeSize();
					dos.writeInt(s);
					byte[] bb = new byte[s];
					codecInfoVideo.serialize(bb, 0);
					dos.write(bb);
				}
				else
				{
					dos.writeInt(0);
				}
				break;
			case REPEATER_SETCODECINFOAUDIO:
				out.type = 9;
				if (codecInfoAudio != null)
				{
					int s = codecInfoAudio.getSerializeSize();
					dos.writeInt(s);
					byte[] bb = new byte[s];
					codecInfoAudio.serialize(bb, 0);
					dos.write(bb);
				}
				else
				{
					dos.writeInt(0);
				}
				break;
			case REPEATER_WEBVTTCHUNK:
				out.type = 9;
				byte bb2[] = captions.serialize();
				if (bb2 != null) {
					dos.writeInt(bb2.length);
					dos.write(bb2);
				}
				else
				{
					dos.writeInt(0);
				}
				break;
			case REPEATER_MSG:
				out.type = 9;
				dos.writeUTF(this.repeaterMessage);
				break;
		}
		
		// Replaces the placeholder with the number of bytes after the prefix. An END record is 2 +
		// 1 + 1 + 8 + 8 + 4 = 24 bytes, so 22 is stored in bytes 0 and 1, which is the lh that
		// deserialize checks.
		byte[] bb = baos.toByteArray();
		int serializedLen = bb.length;
		int dataLen = serializedLen - 2;
		BufferUtils.intToByteArray(dataLen,bb,0,2);

		out.header = bb;
		out.hoffset = 0;
		out.hlen = serializedLen;
	}
	catch(Exception e){
		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(JSON.replace("", 39 + 39),e);
	}

	return out;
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

public CupertinoTSHolder getHolder() 
{
	return holder;
}

public void setHolder(CupertinoTSHolder holder) 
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

/**
 * Always returns null, as getVideoCodecDescription below also does.
 */
public String getAudioCodecDescription()
{
	return null;
}

public String getVideoCodecDescription()
{
	return null;
}
	
public MediaCodecInfoAudio getCodecInfoAudio() {
	return codecInfoAudio;
}

public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio) {
	this.codecInfoAudio = codecInfoAudio;
}

public MediaCodecInfoVideo getCodecInfoVideo() {
	return codecInfoVideo;
}

public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo) {
	this.codecInfoVideo = codecInfoVideo;
}

public int getEncMethod()
{
	return encMethod;
}

public void setEncMethod(int encMethod) 
{
	this.encMethod = encMethod;
}

public String getEncKeyFormat()
{
	return encKeyFormat;
}

public void setEncKeyFormat(String encKeyFormat)
{
	this.encKeyFormat = encKeyFormat;
}

public String getEncKeyFormatVersion()
{
	return encKeyFormatVersion;
}

public void setEncKeyFormatVersion(String encKeyFormatVersion)
{
	this.encKeyFormatVersion = encKeyFormatVersion;
}

public byte[] getEncIVBytes() 
{
	return encIVBytes;
}

public void setEncIVBytes(byte[] encIVBytes) 
{
	this.encIVBytes = encIVBytes;
}

public String getEncPlayReadyHeader() {
	return encPlayReadyHeader;
}

public void setEncPlayReadyHeader(String encPlayReadyHeader) {
	this.encPlayReadyHeader = encPlayReadyHeader;
}

public String getOriginRepeaterContext() {
	return originRepeaterContext;
}

public void setOriginRepeaterContext(String originRepeaterContext) {
	this.originRepeaterContext = originRepeaterContext;
}

public void setCaptions(LiveStreamPacketizerWebVTTChunk captions) {
	this.captions = captions;
}

public LiveStreamPacketizerWebVTTChunk getCaptions() {
	return captions;
}

}
