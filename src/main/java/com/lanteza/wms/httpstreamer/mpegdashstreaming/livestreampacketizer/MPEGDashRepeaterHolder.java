/*
 * Carries one message on the live MPEG-DASH repeater channel, where the message is one of seven
 * kinds: a stream start with codec and encryption details, an end, a media packet, a reset, a
 * video or audio codec-info update, or a text message. The constructors pick the message kind from
 * the arguments they are given. serialize builds a header made of a 2-byte length, a version byte,
 * the type byte, the timecode and the sequence, then appends fields for that type. For media
 * packets serialize returns the packet bytes separately as data, and deserialize expects those
 * bytes to follow the header in the same buffer. The chunk id lives only in memory.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.drm.cenc.CencInfo;
import com.lanteza.wms.httpstreamer.model.LiveStreamPacketizerPacketHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class MPEGDashRepeaterHolder
{
	/**
	 * These codes are written as a single byte by serialize and read back by deserialize, so any
	 * new code must fit in a signed byte. END and RESET carry only the common header fields.
	 */
	public static final int REPEATER_START = 1;
	public static final int REPEATER_END = 2;
	public static final int REPEATER_TS = 3;
	public static final int REPEATER_RESET = 4;
	public static final int REPEATER_SETCODECINFOVIDEO = 5;
	public static final int REPEATER_SETCODECINFOAUDIO = 6;
	public static final int REPEATER_MSG = 100;
	
    /**
     * The stream mode and the two codec values travel only with REPEATER_START messages.
     */
    private int streamMode = 0; 
    private int videoCodec = 0;
    private int audioCodec = 0;
    private long timecode = 0;

    /**
     * This field is set only for REPEATER_TS messages, and serialize dereferences it without a
     * null check for that type.
     */
    private LiveStreamPacketizerPacketHolder holder = null;
    private long sequence = 0;
    /**
     * The chunk id is never written by serialize, so a deserialized holder always has 0 here.
     */
    private long chunkId = 0;
    private int repeaterType = 0;
    private String repeaterMessage = null;
    private MediaCodecInfoVideo codecInfoVideo = null;
    private MediaCodecInfoAudio codecInfoAudio = null;
    private CencInfo encInfo = null;
    /**
     * A null context is written as an empty string and is read back as null.
     */
    private String originRepeaterContext;
    
    public MPEGDashRepeaterHolder() {}
    public MPEGDashRepeaterHolder(long sequence, long chunkId, int streamMode, int videoCodec, int audioCodec, long timecode, String originRepeaterContext, CencInfo encInfo) {
    	this.sequence = sequence;
    	this.chunkId = chunkId;
    	this.streamMode = streamMode;
    	this.videoCodec = videoCodec;
    	this.audioCodec = audioCodec;
    	this.timecode = timecode;
    	this.encInfo = encInfo;
    	this.originRepeaterContext = originRepeaterContext;
    	repeaterType = REPEATER_START;
    	
    } 
    public MPEGDashRepeaterHolder(long sequence, long chunkId, long timecode) {
    	this.sequence = sequence;
    	this.chunkId = chunkId;
    	this.timecode = timecode;
    	repeaterType = REPEATER_END;
    }     
    /**
     * The timecode comes from the packet holder, so the holder must not be null.
     */
    public MPEGDashRepeaterHolder(long sequence, long chunkId, LiveStreamPacketizerPacketHolder holder) {
    	this.sequence = sequence;
    	this.chunkId = chunkId;
    	this.holder = holder;
    	timecode = holder.getTimecode();
    	repeaterType = REPEATER_TS;
    }    
    public MPEGDashRepeaterHolder(long sequence, long chunkId) {
    	this.sequence = sequence;
    	this.chunkId = chunkId;
    	repeaterType = REPEATER_RESET;
    }
    
    /**
     * Any code without a case, including 0 on a default-constructed holder, keeps the label
     * assigned on the first line.
     */
    public static String repeaterTypeToString(int repeaterType) {
    	String repeaterTypeString = Base64.subSequence(1383/224, "");
    	
    	switch(repeaterType) {
	    	case REPEATER_START:
	    		repeaterTypeString = Base64.subSequence(19*47, "");
	    		break;
	    	case REPEATER_END:
	    		repeaterTypeString = JSON.replace("",492/149);
	    		break;
	    	case REPEATER_TS:
	    		repeaterTypeString = Base64.subSequence(485/110, "");
	    		break;
	    	case REPEATER_RESET:
	    		repeaterTypeString = Base64.subSequence(33-(-40), "");
	    		break;    
	    	case REPEATER_SETCODECINFOVIDEO:
	    		repeaterTypeString = JSON.replace("",405/97);
	    		break;    
	    	case REPEATER_SETCODECINFOAUDIO:
	    		repeaterTypeString = Base64.subSequence(27*31, "");
	    		break;    
	    	case REPEATER_MSG:
	    		repeaterTypeString = Base64.subSequence(49*45, "");
	    		break;    
    	}
    	
    	return repeaterTypeString;
    }
    
    /**
     * The input must start at offset with a 2-byte header length followed by that many header
     * bytes. For TS messages, everything after the header up to len is taken as the serialized
     * packet. If len is below 4 or the stated length exceeds the remaining bytes, the method
     * returns a holder with type 0 instead of null. Any exception, including EOF from a truncated
     * header, makes it return null.
     */
    public static MPEGDashRepeaterHolder deserialize(byte[] buff, int offset, int len)
	{
		MPEGDashRepeaterHolder holder = new MPEGDashRepeaterHolder();

		int subPacketOffset = -1;
		
		try
		{
			if (len >= 4){

				int bytesRead = 0;
				
		    	int subPacketLen = BufferUtils.byteArrayToInt(buff,offset+bytesRead,2);
		    	bytesRead+=2; 
		    	
		    	// Example: with len 20 and a stated length of 25, the header would run past the
		    	// buffer, so the method logs the error and parses nothing.
		    	if (subPacketLen > (len - bytesRead))
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerMPEGDash.class).error(Base64.subSequence(519/173, "")+subPacketLen+""+len);
				}
				else
				{
					ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(buff,offset+bytesRead,subPacketLen);
					DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
					bytesRead+=subPacketLen; 

					// The version byte is skipped without checking it against the 1 that serialize
					// writes.
					dataInputStream.readByte(); //1
					holder.repeaterType=dataInputStream.readByte();
					holder.timecode=dataInputStream.readLong();
					holder.sequence=dataInputStream.readLong();
					
					switch(holder.repeaterType)
					{
						case REPEATER_START:
							holder.streamMode=dataInputStream.readInt();
							holder.videoCodec=dataInputStream.readInt();
							holder.audioCodec=dataInputStream.readInt();
							holder.originRepeaterContext=dataInputStream.readUTF();
							// readUTF returns an empty string rather than null, so the empty
							// string is mapped back to null to mirror serialize.
							if (holder.originRepeaterContext != null && holder.originRepeaterContext.length() <= 0)
								holder.originRepeaterContext=null;
							int encInfoLen = dataInputStream.readInt();
							// Checking the length against the bytes still in the header stream
							// stops a corrupt length from causing a huge allocation. Because of
							// that check, the single read below fills the whole array.
							if (encInfoLen > dataInputStream.available())
								throw new IOException("Invalid length: "+encInfoLen);
							if (encInfoLen > 0)
							{
								byte[] encInfoBuf = new byte[encInfoLen];
								int extra = 0;
								dataInputStream.read(encInfoBuf);
								holder.encInfo = CencInfo.deserialize(encInfoBuf);
								
							}
							
							break;
						case REPEATER_TS:
							{
								long packetTimecode = dataInputStream.readLong();
								byte packetType = dataInputStream.readByte();
								byte packetCodec = dataInputStream.readByte();
								boolean isKey = dataInputStream.readByte() != 0 ? true:false;
			
								// Example: a TS header is 1+1+8+8 common bytes plus 8+1+1+1 packet
								// fields, so 29 bytes after the 2-byte length. With len 100,
								// bytesRead is 31 and the packet is 69 bytes.
								subPacketLen=len-bytesRead;
		
								byte[] packetBuffer = new byte[subPacketLen];
								System.arraycopy(buff, offset+bytesRead, packetBuffer, 0, subPacketLen);
								AMFPacket actualPacket = AMFPacket.deserializePacket(packetBuffer);
								holder.holder = new LiveStreamPacketizerPacketHolder(actualPacket,packetType,packetCodec,false,packetTimecode,0);
								// The key flag is not a constructor argument here, so it is
								// applied after construction.
								holder.holder.setKey(isKey);	
							}
							
							break;
						case REPEATER_MSG:
							holder.repeaterMessage=dataInputStream.readUTF();
							break;
						case REPEATER_SETCODECINFOVIDEO:
							holder.codecInfoVideo = new MediaCodecInfoVideo();
							// The codec-info object is created even when the data length is 0, so
							// a SETCODECINFO holder never has a null codec-info object after
							// parsing.
							int dataLen = dataInputStream.readInt();
							if (dataLen > dataInputStream.available())
								throw new IOException("Invalid length: "+dataLen);
							if (dataLen > 0) 
							{
								byte[] dataBuf = new byte[dataLen];
								dataInputStream.read(dataBuf);
								holder.codecInfoVideo.deserialize(dataBuf,0,dataLen);
							}
							break;
						case REPEATER_SETCODECINFOAUDIO:
							holder.codecInfoAudio = new MediaCodecInfoAudio();
							dataLen = dataInputStream.readInt();
							if (dataLen > dataInputStream.available())
								throw new IOException("Invalid length: "+dataLen);
							if (dataLen > 0)
							{
								byte[] dataBuf = new byte[dataLen];
								dataInputStream.read(dataBuf);
								holder.codecInfoAudio.deserialize(dataBuf,0,dataLen);
							}
							break;
					}
				}
			}
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(LiveStreamPacketizerMPEGDash.class).error(JSON.replace("",-57-43), e);
			holder = null;
		}

		return holder;
	}

    /**
     * The sequence and timecode stay 0, and the chunk id is not set.
     */
    public static MPEGDashRepeaterHolder createRepeaterMessage(String message) {
    	MPEGDashRepeaterHolder holder = new MPEGDashRepeaterHolder();
    	holder.setRepeaterType(MPEGDashRepeaterHolder.REPEATER_MSG);
    	holder.setRepeaterMessage(message);
    	return holder;
    }
    
    /**
     * The returned object always has its timecode and type filled in. Its header is set only if
     * writing succeeds; on an exception the error is logged and the header fields are left unset.
     * The reported type becomes 9 for every case except MSG and RESET, which keep their own code.
     */
    public MPEGDashRepeaterHolderSerialized serialize()
	{
		MPEGDashRepeaterHolderSerialized holderBytes = new MPEGDashRepeaterHolderSerialized();

		holderBytes.timecode=this.timecode;
		holderBytes.type=this.repeaterType;
		
		try
		{
			
			ByteArrayOutputStream bao = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bao);
			// This placeholder is patched with the real length once every field has been written.
			dos.writeShort(0);
			
			// deserialize skips this version byte.
			int v = 1;
			dos.writeByte(v);
			dos.writeByte(this.repeaterType);
			dos.writeLong(this.timecode);
			dos.writeLong(this.sequence);
			
			switch(this.repeaterType)
			{
				case REPEATER_START:
					holderBytes.type = 9;
					dos.writeInt(this.streamMode);
					dos.writeInt(this.videoCodec);
					dos.writeInt(this.audioCodec);
					// a missing context is written as empty and read back as null
					dos.writeUTF(this.originRepeaterContext == null ? "" : this.originRepeaterContext);
					if (this.encInfo != null)
					{
						byte[] encInfoArray = this.encInfo.serialize();
						dos.writeInt(encInfoArray.length);
						dos.write(encInfoArray);
					}
					else
					{
						dos.writeInt(0);
					}
					break;
				case REPEATER_END:
					holderBytes.type = 9;
					break;
				case REPEATER_SETCODECINFOVIDEO:
					holderBytes.type = 9;
					if (this.codecInfoVideo != null)
					{
						int dataLen = this.codecInfoVideo.getSerializeSize();
						dos.writeInt(dataLen);
						byte[] dataArray = new byte[dataLen];
						this.codecInfoVideo.serialize(dataArray,0);
						dos.write(dataArray);
					}
					else
					{
						dos.writeInt(0);
					}
					break;
				case REPEATER_SETCODECINFOAUDIO:
					holderBytes.type = 9;
					if (this.codecInfoAudio != null)
					{
						int dataLen = this.codecInfoAudio.getSerializeSize();
						dos.writeInt(dataLen);
						byte[] dataArray = new byte[dataLen];
						this.codecInfoAudio.serialize(dataArray,0);
						dos.write(dataArray);
					}
					else
					{
						dos.writeInt(0);
					}
					break;
				case REPEATER_MSG:
					dos.writeUTF(this.repeaterMessage);
					break;
				case REPEATER_TS:
					holderBytes.type = 9;
					dos.writeLong(this.holder.getTimecode());
					dos.writeByte(this.holder.getType());
					dos.writeByte(this.holder.getCodec());
					dos.writeByte(this.holder.isKey() ? 1:0);
					
					// The packet bytes are not part of the header. A sender must transmit data
					// right after header so that deserialize can find them. If the packet
					// serializes to null, the data fields stay unset.
					byte[] packetBuffer = this.holder.getPacket().serializePacket();
					if (packetBuffer != null)
					{
						holderBytes.data = packetBuffer;
						holderBytes.doffset = 0;
						holderBytes.dlen = packetBuffer.length;
					}
					break;
			}
			
			byte[] packetBuffer = bao.toByteArray();
			int packetLen = packetBuffer.length;
			// The stored length leaves out the 2 length bytes themselves, and it must fit in those
			// two bytes. Example: a 31-byte TS header stores 29.
			BufferUtils.intToByteArray(packetLen-2, packetBuffer,0,2);
			
			holderBytes.header = packetBuffer;
			holderBytes.hoffset = 0;
			holderBytes.hlen = packetLen;
			
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerMPEGDash.class).error(Base64.subSequence(10+70, ""), ex);
		}

		return holderBytes;
	}

	public int getStreamMode() {
		return streamMode;
	}

	public void setStreamMode(int streamMode) {
		this.streamMode = streamMode;
	}

	public int getVideoCodec() {
		return videoCodec;
	}

	public void setVideoCodec(int videoCodec) {
		this.videoCodec = videoCodec;
	}

	public int getAudioCodec() {
		return audioCodec;
	}

	public void setAudioCodec(int audioCodec) {
		this.audioCodec = audioCodec;
	}

	public long getTimecode() {
		return timecode;
	}

	public void setTimecode(long timecode) {
		this.timecode = timecode;
	}

	public LiveStreamPacketizerPacketHolder getHolder() {
		return holder;
	}

	public void setHolder(LiveStreamPacketizerPacketHolder holder) {
		this.holder = holder;
	}

	public long getSequence() {
		return sequence;
	}

	public void setSequence(long sequence) {
		this.sequence = sequence;
	}

	public long getChunkId() {
		return chunkId;
	}

	public void setChunkId(long chunkId) {
		this.chunkId = chunkId;
	}

	public int getRepeaterType() {
		return repeaterType;
	}

	public void setRepeaterType(int repeaterType) {
		this.repeaterType = repeaterType;
	}

	public String getRepeaterMessage() {
		return repeaterMessage;
	}

	public void setRepeaterMessage(String repeaterMessage) {
		this.repeaterMessage = repeaterMessage;
	}

	public MediaCodecInfoVideo getCodecInfoVideo() {
		return codecInfoVideo;
	}

	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo) {
		this.codecInfoVideo = codecInfoVideo;
	}

	public MediaCodecInfoAudio getCodecInfoAudio() {
		return codecInfoAudio;
	}

	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio) {
		this.codecInfoAudio = codecInfoAudio;
	}

	/**
	 * There is no setter, so encryption info arrives only through the start constructor or
	 * deserialize.
	 */
	public CencInfo getEncInfo() {
		return encInfo;
	}
	
	public String getOriginRepeaterContext() {
		return originRepeaterContext;
	}

	public void setOriginRepeaterContext(String originRepeaterContext) {
		this.originRepeaterContext = originRepeaterContext;
	}

	
   
}
