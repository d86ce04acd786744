/*
 * Holds one live WebVTT subtitle chunk: its index, start timecode, duration and one timed-text
 * data set per language ID. It also converts the chunk to bytes and back. serialize writes a fixed
 * header and then each rendition as a length-prefixed blob. deserialize reads the same layout in
 * the same order and rebuilds the map through addRendition. Errors in either direction are logged
 * rather than thrown.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.timedtext.webvtt.TimedTextWebVTTDataSet;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.HashMap;

public class LiveStreamPacketizerWebVTTChunk
{
	private final static Class<LiveStreamPacketizerWebVTTChunk> chunkClass = LiveStreamPacketizerWebVTTChunk.class;
	
	private int chunkIndex = 0;
	/**
	 * Keyed by language ID, so adding a second data set under the same ID replaces the first.
	 */
	private HashMap<String, TimedTextWebVTTDataSet> renditions = new HashMap<String, TimedTextWebVTTDataSet>();
	/**
	 * Stays -1 until a caller sets it; serialization writes whatever value is held.
	 */
	private long startTimecode = -1;
	private long duration = 0;

	public LiveStreamPacketizerWebVTTChunk(int index)
	{
		this.chunkIndex = index;
	}

	public int getChunkIndex()
	{
		return chunkIndex;
	}

	public long getStartTimecode()
	{
		return this.startTimecode;
	}

	public void setStartTimecode(long startTimecode)
	{
		this.startTimecode = startTimecode;
	}

	public long getDuration()
	{
		return this.duration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	public void setChunkIndex(int chunkIndex)
	{
		this.chunkIndex = chunkIndex;
	}

	public long getChunkIndexForPlaylist()
	{
		return chunkIndex;
	}
	
	public TimedTextWebVTTDataSet getRendition(String languageID)
	{
		return renditions.get(languageID);
	}
	
	public byte[] serialize()
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		serializeTo(new DataOutputStream(baos));
		return baos.toByteArray();
	}

	private final void serializeTo(DataOutputStream dos)
	{
		try
		{
			// The layout is 1 byte (written as 1), 4-byte index, 8-byte start, 8-byte duration and
			// 4-byte count, a 25-byte header in all. Then each rendition follows as a 4-byte
			// length plus its bytes. readFrom depends on this exact order.
			dos.writeByte(1);
			dos.writeInt(chunkIndex);
			dos.writeLong(startTimecode);
			dos.writeLong(duration);
			
			int renditionCount = renditions.size();
			dos.writeInt(renditionCount);
			
			// HashMap iteration order is unspecified, but it does not matter here. On read, each
			// data set is re-keyed by its own getLanguageID rather than by its position.
			for (TimedTextWebVTTDataSet ttDataSet : renditions.values())
			{
				byte[] ttBytes = ttDataSet.serialize();
				dos.writeInt(ttBytes.length);
				// An empty rendition is written as its length 0 alone, which readFrom turns back
				// into an empty array.
				if (ttBytes.length > 0)
					dos.write(ttBytes);
			}
		}
		catch (Exception e)
		{
			// On failure the error is only logged, so serialize still returns whatever bytes were
			// written before the exception.
			WMSLoggerFactory.getLogger(chunkClass).error(JSON.replace("", 27 - 14), e);
		}
	}

	public static LiveStreamPacketizerWebVTTChunk deserialize(byte[] data)
	{
		return readFrom(ByteBuffer.wrap(data));
	}

	/**
	 * ByteBuffer defaults to big-endian, which matches DataOutputStream, so the ints and longs
	 * round-trip unchanged. The leading byte is consumed but does not change how the rest is read.
	 */
	private static LiveStreamPacketizerWebVTTChunk readFrom(ByteBuffer bb)
	{
		LiveStreamPacketizerWebVTTChunk ttChunk = null;
		try
		{
			int version = bb.get();
			int chunkIndex = bb.getInt();
			long startTimecode = bb.getLong();
			long duration = bb.getLong();
			ttChunk = new LiveStreamPacketizerWebVTTChunk(chunkIndex);
			ttChunk.setStartTimecode(startTimecode);
			ttChunk.setDuration(duration);
			
			int renditionCount = bb.getInt();
			for(int i=0; i<renditionCount; i++)
			{
				// The length comes straight from the data; a negative or oversized value throws,
				// and the catch block handles it.
				int ttBytesLength = bb.getInt();
				byte[] ttBytes = new byte[ttBytesLength];
				bb.get(ttBytes, 0, ttBytesLength);
				TimedTextWebVTTDataSet ttDataSet = TimedTextWebVTTDataSet.deserialize(ttBytes);
				ttChunk.addRendition(ttDataSet.getLanguageID(), ttDataSet);
			}
			
		}
		catch (Exception e)
		{
			// The log message carries the buffer capacity and the read position where parsing
			// stopped.
			WMSLoggerFactory.getLogger(chunkClass).error(Base64.subSequence(18 + 45,
					"") + bb.capacity() + "" + bb.position() + Base64.subSequence(-2 - -12, ""), e);
		}
		// Returns null if the header could not be read. It returns a partly filled chunk if a
		// later rendition failed.
		return ttChunk;
	}

	public void addRendition(String languageID, TimedTextWebVTTDataSet ttdataset)
	{
		renditions.put(languageID, ttdataset);
	}
}
