/*
 * Accumulates the byte blocks of one output chunk in order and keeps a running byte total in size
 * as blocks are appended or inserted. Alongside the blocks it holds per-chunk state that callers
 * set, such as start timecode, duration, media counts, codec info and encryption fields. Three
 * methods build framing around media data. addRTMPHeader writes an 11-byte header before a payload
 * and addRTMPFooter writes a 4-byte trailer after it. addMDATHeader is called once the body is
 * complete and prepends an 8-byte header whose length field covers the whole chunk.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.util.ArrayList;
import java.util.List;

public class LiveStreamPacketizerSanJoseChunk
{
	private int chunkIndex = 0;
	/**
	 * Blocks in output order; addMDATHeader inserts at index 0, so its header comes before
	 * everything appended earlier.
	 */
	private List<LiveStreamingSanJoseBlock> blockList = new ArrayList<LiveStreamingSanJoseBlock>();
	/**
	 * Running total of block lengths, kept by addBlock and insertBlock; setSize overrides it and
	 * setBlockList leaves it unchanged.
	 */
	private int size = 0;
	/**
	 * Separate from size: it changes only through setDataSize and incDataSize, never through the
	 * block methods.
	 */
	private int dataSize = 0;
	/**
	 * Holds -1 until setStartTimecode is called.
	 */
	private long startTimecode = -1;
	private long duration = 0;
	private boolean cacheable = false;
	private String encUrl = "";
	private byte[] encRepeaterBytes = null;
	private boolean writePAT = true;
	private int audioCount = 0;
	private int videoCount = 0;
	private int videoKeyCount = 0;
	private int streamMode = 1;
	private MediaCodecInfoAudio codecInfoAudio = null;
	private MediaCodecInfoVideo codecInfoVideo = null;
	private SanJoseTSHolder metaDataHolder = null;
	private boolean fillSuccessful = true;
	
	public LiveStreamPacketizerSanJoseChunk(int chunkIndex)
	{
		this.chunkIndex = chunkIndex;
	}
	
	public int getChunkIndex()
	{
		return chunkIndex;
	}

	public void addBlock(byte[] bytes, int offset, int len)
	{
		blockList.add(new LiveStreamingSanJoseBlock(bytes, offset, len));
		this.size+=len;
	}
	
	public void insertBlock(int i, byte[] bytes, int offset, int len)
	{
		blockList.add(i, new LiveStreamingSanJoseBlock(bytes, offset, len));
		this.size+=len;
	}

	public int getSize()
	{
		return size;
	}

	public void setSize(int size)
	{
		this.size = size;
	}

	public long getStartTimecode()
	{
		return startTimecode;
	}

	public void setStartTimecode(long startTimecode)
	{
		this.startTimecode = startTimecode;
	}

	public long getDuration()
	{
		return duration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	public List<LiveStreamingSanJoseBlock> getBlockList()
	{
		return blockList;
	}

	public void setBlockList(List<LiveStreamingSanJoseBlock> blockList)
	{
		this.blockList = blockList;
	}

	public boolean isCacheable()
	{
		return cacheable;
	}

	public void setCacheable(boolean cacheable)
	{
		this.cacheable = cacheable;
	}

	public int getBlockCount()
	{
		return blockList.size();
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

	public int getDataSize()
	{
		return dataSize;
	}

	public void setDataSize(int dataSize)
	{
		this.dataSize = dataSize;
	}

	public void incDataSize(int dataSize)
	{
		this.dataSize += dataSize;
	}

	public boolean isWritePAT()
	{
		return writePAT;
	}

	public void setWritePAT(boolean writePAT)
	{
		this.writePAT = writePAT;
	}

	public void incAudioCount()
	{
		audioCount++;
	}

	public void incVideoCount()
	{
		videoCount++;
	}

	public void incVideoKeyCount()
	{
		videoKeyCount++;
	}

	public int getAudioCount()
	{
		return audioCount;
	}

	public void setAudioCount(int audioCount)
	{
		this.audioCount = audioCount;
	}

	public int getVideoCount()
	{
		return videoCount;
	}

	public void setVideoCount(int videoCount)
	{
		this.videoCount = videoCount;
	}

	public int getVideoKeyCount()
	{
		return videoKeyCount;
	}

	public void setVideoKeyCount(int videoKeyCount)
	{
		this.videoKeyCount = videoKeyCount;
	}

	public int getStreamMode()
	{
		return streamMode;
	}

	public void setStreamMode(int streamMode)
	{
		this.streamMode = streamMode;
	}
	
	/**
	 * Builds an 11-byte header: the type byte, len as 24-bit big-endian, the low 24 bits of
	 * timecode big-endian followed by bits 24 to 31 as a fourth byte, then three zero bytes. For
	 * len 300 and timecode 0x01234567 the ten bytes after the type are 00 01 2C 23 45 67 01 00 00
	 * 00. The masks truncate any len above 24 bits. Adds 11 to size.
	 */
	public void addRTMPHeader(int type, int len, long timecode)
	{
		byte[] out = new byte[11];
		int wp = 0;
		
		//header
		out[wp+0] = (byte)type;
		wp++;
		
		out[wp+0] = (byte)(0xFF&(len>>16));
		out[wp+1] = (byte)(0xFF&(len>>8));
		out[wp+2] = (byte)(0xFF&len);
		wp+=3;
		
		// The low three timecode bytes come first and the top byte comes last, so a full 32-bit
		// timecode fits.
		out[wp+0] = (byte)(0xFF&(timecode>>16));
		out[wp+1] = (byte)(0xFF&(timecode>>8));
		out[wp+2] = (byte)(0xFF&timecode);
		out[wp+3] = (byte)(0xFF&(timecode>>24));
		wp+=4;
		
		out[wp+0] = (byte)0;
		out[wp+1] = (byte)0;
		out[wp+2] = (byte)0;
		wp+=3;
		
		addBlock(out, 0, out.length);
	}
	
	/**
	 * Writes len + 11 as a 4-byte big-endian value, which is the payload length plus the header
	 * written by addRTMPHeader. For len 300 that is 311, bytes 00 00 01 37. Adds 4 to size.
	 */
	public void addRTMPFooter(int len)
	{
		byte[] out = new byte[4];
		int wp = 0;
		
		int v = len+11;
		out[wp+0] = (byte)(0xFF&(v>>24));
		out[wp+1] = (byte)(0xFF&(v>>16));
		out[wp+2] = (byte)(0xFF&(v>>8));
		out[wp+3] = (byte)(0xFF&v);
		
		addBlock(out, 0, out.length);
	}

	/**
	 * Must run after every other block is added. The length field is the current size + 8,
	 * counting this 8-byte header, so after the insert size equals that field. For size 1000 the
	 * field is 1008 and size becomes 1008.
	 */
	public void addMDATHeader()
	{
		byte[] bytes = new byte[8];
		BufferUtils.intToByteArray(size+8, bytes,0,4);
		// Bytes 4 to 7 are the first four bytes of the string returned by Base64.subSequence; if
		// that string is shorter than four bytes, arraycopy throws.
		byte[] mdatBytes = Base64.subSequence(-25 - 2, "").getBytes();
		System.arraycopy(mdatBytes, 0, bytes, 4, 4);
		
		insertBlock(0, bytes, 0, bytes.length);
	}

	public MediaCodecInfoAudio getCodecInfoAudio()
	{
		return codecInfoAudio;
	}

	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio) 
	{
		this.codecInfoAudio = codecInfoAudio;
	}

	public MediaCodecInfoVideo getCodecInfoVideo()
	{
		return codecInfoVideo;
	}

	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo)
	{
		this.codecInfoVideo = codecInfoVideo;
	}

	public SanJoseTSHolder getMetaDataHolder()
	{
		return metaDataHolder;
	}

	public void setMetaDataHolder(SanJoseTSHolder metaDataHolder)
	{
		this.metaDataHolder = metaDataHolder;
	}

	public boolean isFillSuccessful()
	{
		return fillSuccessful;
	}

	public void setFillSuccessful(boolean fillSuccessful)
	{
		this.fillSuccessful = fillSuccessful;
	}
}
