package com.lanteza.wms.amf;

import java.util.ArrayList;
import java.util.List;

// The state of one RTMP chunk stream: the last message header (size, type, stream id, timecodes)
// and the body bytes gathered so far for the message in progress.
public class AMFObj
{
	private int id = 0;
	private int objectEncoding = 0;
	private int size = 0;
	private int type = 0;
	private int src = 0;
	private long timecode = 0;
	private long absTimecode = 0;
	private boolean longTimecode = false;
	private boolean isNew = true;
	private boolean lastSentAbsTimecode = false;
	private long chunkCounter = 0;
	/**
	 * body bytes gathered so far for the message in progress; compared with size to tell when the
	 * message is whole
	 */
	private int byteContainerLevel = 0;
	/**
	 * pieces of the body in arrival order; clearByteContainer empties these together with the
	 * level
	 */
	private List<AMFObjChunk> chunks = new ArrayList<AMFObjChunk>();

	public AMFObj(int id)
	{
		this.id = id;
	}

	public AMFObj(int id, int objectEncoding)
	{
		this.id = id;
		this.objectEncoding = objectEncoding;
	}

	public int getId() { return id; }
	public int getObjectEncoding() { return objectEncoding; }
	public void setObjectEncoding(int objectEncoding) { this.objectEncoding = objectEncoding; }
	public int getSize() { return size; }
	public void setSize(int size) { this.size = size; }
	public int getType() { return type; }
	public void setType(int type) { this.type = type; }
	public int getSrc() { return src; }
	public void setSrc(int src) { this.src = src; }
	public boolean isNew() { return isNew; }
	public void setNew(boolean isNew) { this.isNew = isNew; }
	public boolean isLongTimecode() { return longTimecode; }
	public void setLongTimecode(boolean longTimecode) { this.longTimecode = longTimecode; }
	public boolean isLastSentAbsTimecode() { return lastSentAbsTimecode; }
	public void setLastSentAbsTimecode(boolean lastSentAbsTimecode) { this.lastSentAbsTimecode = lastSentAbsTimecode; }
	public long getChunkCounter() { return chunkCounter; }
	public void setChunkCounter(long chunkCounter) { this.chunkCounter = chunkCounter; }

	// the last timecode of the header (a delta unless the header was absolute)
	public long getTimecode() { return timecode; }
	public void setTimecode(long timecode) { this.timecode = timecode; }

	public long getAbsTimecode() { return absTimecode; }

	public void setAbsTimecodeLong(long absTimecode)
	{
		this.absTimecode = absTimecode;
	}

	// an absolute 24 bit timecode: keeps the bits above 24 counted so far
	public void setAbsTimecodeShort(long timecode)
	{
		// example: absTimecode 0x01000005 and timecode 0x000010 give 0x01000010; bits above the
		// low 24 are never changed here
		this.absTimecode = (this.absTimecode & ~0xFFFFFFL) | (timecode & 0xFFFFFFL);
	}

	public void incAbsTimecode(long delta)
	{
		this.absTimecode += delta;
	}

	public int getByteContainerLevel() { return byteContainerLevel; }

	public void incByteContainerLevel(int count)
	{
		byteContainerLevel += count;
	}

	public boolean isByteContainerEmpty()
	{
		return byteContainerLevel == 0;
	}

	/**
	 * full once the gathered bytes reach the header size, so a size of 0 counts as full straight
	 * away
	 */
	public boolean isByteContainerFull()
	{
		return byteContainerLevel >= size;
	}

	// keeps a copy: the read buffer is used again for the next read
	public void addChunk(byte[] buffer, int offset, int len)
	{
		byte[] copy = new byte[len];
		System.arraycopy(buffer, offset, copy, 0, len);
		chunks.add(new AMFObjChunk(copy, 0, len));
	}

	public List<AMFObjChunk> getChunks()
	{
		return chunks;
	}

	/**
	 * a new list is made rather than cleared, so a list taken earlier from getChunks keeps its
	 * pieces
	 */
	public void clearByteContainer()
	{
		byteContainerLevel = 0;
		chunks = new ArrayList<AMFObjChunk>();
	}
}
