package com.lanteza.wms.stream;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;
import java.io.OutputStream;
import java.util.List;

/**
 * Reads media for one stream. It is set up through properties, a reader item and init, then opened
 * and read through the write methods, which share the play's cursor, write control, results and
 * counters.
 */
public interface IMediaReader
{
	public void setProperties(WMSProperties properties);
	public void setMediaReaderItem(MediaReaderItem mediaReaderItem);
	public void init(IApplicationInstance appInstance, IMediaStream stream, String mediaType, String basePath, String mediaName);
	public void open(String uri, String playParams);
	public void close();
	public boolean isOpen();
	public List getMetadata();
	public void rewind();
	/**
	 * The seek type is an int, and the result comes back as a PlaylistSeekResult.
	 */
	public PlaylistSeekResult seek(long timeCode, int seekType);
	public IMediaReaderStreamPosition getStreamPosition();
	/**
	 * Pairs with getStreamPosition, taking back a position this interface handed out.
	 */
	public void setStreamPosition(IMediaReaderStreamPosition streamPosition);
	public void startPlayback();
	public int writeGeneratedKeyFrame(IMediaStream stream, OutputStream out, AMFObj streamBeginHeader, AMFObj metaDataHeader, AMFObj firstPlayHeader, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults results, long[] counters, FastPlaySettings fastPlaySettings, boolean meteSent);
	public int writePackets(IMediaStream stream, OutputStream out, AMFObj streamBeginHeader, AMFObj metaDataHeader, AMFObj firstPlayHeader, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults results, long[] totalWriteCounters,FastPlaySettings fastPlaySettings, boolean startAtZeroTC);
	public long getDuration();
	public long getLength();
	public String getPath();
	public String getMediaExtension();
	public int sendZeroLengthPacket(int track, int numberOfPackets, boolean idleTimecode, IMediaStream stream, OutputStream out, AMFObj header, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults results, long[] counters, boolean bufferOnly);
	/**
	 * This writePackets takes a packet list instead of a stream and output, so it gets no header
	 * objects.
	 */
	public int writePackets(List<AMFPacket> packets, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults results, long[] totalWriteCounters,FastPlaySettings fastPlaySettings);
}

