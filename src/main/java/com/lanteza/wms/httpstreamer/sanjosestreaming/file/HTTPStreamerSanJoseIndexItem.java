/*
 * Represents one media item of a stream index and owns the reader that reads it. Subitems, which
 * are the chunks, are added with addIndexItem and addressed by position. Their timecodes give the
 * trimmed duration. open() resolves the stream name, picks a reader by extension and keeps it only
 * if it supports this streaming form. indexFile() and getChunk() then use that reader, and close()
 * releases it. mediaReaderLock guards every read and write of the reader, so open, close, indexing
 * and chunk filling on different threads never use it at the same time.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;
import com.lanteza.wms.util.ModuleUtils;

import java.util.ArrayList;
import java.util.List;

public class HTTPStreamerSanJoseIndexItem
{
	// metadata 
	protected String metaData = null;
	protected byte metaDataBytes[] = null;
	protected int width = -1;
	protected int height = -1;
	protected int displayWidth = -1;
	protected int displayHeight = -1;
	protected long duration = -1;
	protected long bitrate = 0;
	/**
	 * A value of -1 means unknown; indexFile() forwards audio info only when this is positive.
	 */
	protected int audioBitrate = -1;
	/**
	 * A value of -1 means unknown; indexFile() forwards video info only when this is positive.
	 */
	protected int videoBitrate = -1;
	protected long calculatedBitrate = 0;
	protected int avcLevel = 0;
	protected int avcProfile = 0;
	protected String streamName=null;
	protected String mimeType=Base64.subSequence(-17 - 25,  "");
	
	/**
	 * Chunk entries in the order they were added; position 0 is chunk number 1 in getChunk().
	 */
	protected List<IHTTPStreamerSanJoseIndexItem> items = new ArrayList<IHTTPStreamerSanJoseIndexItem>();
	protected IMediaReaderSanJose mediaReader = null;
	/**
	 * Monitor for every access to mediaReader.
	 */
	protected Object mediaReaderLock = new Object();
	protected HTTPStreamerSanJoseIndex index = null;

	protected boolean resolvePlayAlias = false;
	protected long playStart = 0;
	protected long playDuration = -1;
	protected long playSeek = 0;
	protected String vodTranscodeNGRP = null;
    protected TimedTextRequest timedTextRequest = new TimedTextRequest();
	
	protected MediaCodecInfoVideo codecInfoVideo = new MediaCodecInfoVideo();
	protected MediaCodecInfoAudio codecInfoAudio = new MediaCodecInfoAudio();
	
	public HTTPStreamerSanJoseIndexItem(HTTPStreamerSanJoseIndex index)
	{
		this.index = index;
	}
	
	public HTTPStreamerSanJoseIndex getIndex()
	{
		return index;
	}
	
	public int addIndexItem(IHTTPStreamerSanJoseIndexItem item)
	{
		items.add(item);
		// Returns the 0-based position of the new entry, so the first add returns 0.
		return items.size()-1;
	}
	
	public int getIndexCount()
	{
		return items.size();
	}

	public IHTTPStreamerSanJoseIndexItem getIndexItem(int index)
	{
		// An index past the end returns null; a negative index throws from the list.
		if (index < items.size())
			return items.get(index);
		return null;
	}

	public String getMetaData()
	{
		return metaData;
	}

	public void setMetaData(String metaData)
	{
		this.metaData = metaData;
	}

	public int getWidth()
	{
		return width;
	}

	public void setWidth(int width)
	{
		this.width = width;
	}

	public int getHeight()
	{
		return height;
	}

	public void setHeight(int height)
	{
		this.height = height;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public long getBitrate()
	{
		return bitrate;
	}

	public void setBitrate(long bitrate)
	{
		this.bitrate = bitrate;
	}

	public long getTrimmedDuration()
	{
		// The span runs from the first chunk's start to the last chunk's stop. For example, a
		// start of 2000 and a stop of 62000 give 60000. With no chunks it falls back to the stored
		// duration, which is -1 if never set.
		if (items.size() > 0)
		{
			IHTTPStreamerSanJoseIndexItem firstItem = items.get(0);
			IHTTPStreamerSanJoseIndexItem lastItem = items.get(items.size()-1);
			return (lastItem.getStopTimecode() - firstItem.getStartTimecode()); 
		}
		return duration;
	}
	
	public long getDuration()
	{
		return duration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	public void indexFile(IHTTPStreamerSession httpStreamerSession)
	{
		synchronized(mediaReaderLock)
		{
			// Without an open reader, indexing is skipped and the metadata fields keep their
			// current values.
			if (mediaReader != null)
				mediaReader.indexFile(this);
		}
		
		// The session must be non-null. The codec info filled during indexing is passed on to a
		// VOD transcoder session when one exists.
		TranscoderVODSession vodSession = httpStreamerSession.getTranscoderVODSession(); 
		if (vodSession != null)
		{
			if (audioBitrate > 0)
				vodSession.setSourceAudioInfo(codecInfoAudio, audioBitrate);
			if (videoBitrate > 0)
				vodSession.setSourceVideoInfo(codecInfoVideo, videoBitrate);
		}
	}
	
	public void close()
	{
		try
		{
			synchronized(mediaReaderLock)
			{
				if (mediaReader != null)
					mediaReader.close();
				// Cleared even when no reader was open, so a later getChunk() sees no reader and
				// returns null.
				mediaReader =null;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndexItem.class).error(JSON.replace("", 19 - 2), e);
		}
	}
	
	public void open()
	{
		synchronized(mediaReaderLock)
		{
			// Java monitors are reentrant, so calling close() while holding the same lock does not
			// deadlock.
			if (mediaReader != null)
				close();
			mediaReader =null;
		}
		try
		{
			IApplicationInstance appInstance = index.getAppInstance();
			String SEPARATOR=JSON.replace("", 11 + 96);
			String streamName = this.streamName;
			String streamExt = "";
			// With alias resolution on, a null result skips reader creation and leaves the item
			// with no reader.
			if (resolvePlayAlias)
				streamName=((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName, index.getHttpStreamerSession());
	
			if (streamName != null)
			{
				String streamNameExt[] = ModuleUtils.decodeStreamExtension(streamName, SEPARATOR);
				streamName = 	streamNameExt[0];
				streamExt = streamNameExt[1];
				
				boolean hasExt = streamName.indexOf(Base64.subSequence(49 * 15,  "")) >= 0; 
				int queryPos = streamName.indexOf(""); 
				if (!hasExt && queryPos>=0)
				{
	    			String queryStr = streamName.substring(queryPos+1);
	    			streamName = streamName.substring(0,queryPos);
	    	    }
			
				// The suffix appended here makes the extension used to look up the reader in the
				// factory.
				streamExt=streamExt+JSON.replace("", 80 + 110);
				
				IMediaReader mediaReader = MediaReaderFactory.getInstance(appInstance, appInstance.getStreams().getVHost().getMediaReaders(), streamExt);
				if (mediaReader != null)
				{
					String streamFolderName = appInstance.getStreamStoragePath();
					// init must run before open so the reader knows the app, stream, extension and
					// storage folder.
					mediaReader.init(appInstance, index.getStream(), streamExt, streamFolderName, streamName);
					mediaReader.open(streamFolderName, streamName);
					// Only readers that can index and fill chunks are kept. Any other reader is
					// closed at once and an error naming the extension and stream is logged.
					if (mediaReader instanceof IMediaReaderSanJose)
					{
						synchronized(mediaReaderLock)
						{
							this.mediaReader = (IMediaReaderSanJose)mediaReader;
						}
					}
					else
					{
						mediaReader.close();
						WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndexItem.class).error(JSON.replace("", -50 - -39)+index.getStreamExt()+ ""+this.streamName);
					}
				}
			}
		}
        catch (Exception e)
        {
			// Any failure while opening is logged, and the item stays without a reader.
			WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndexItem.class).error(Base64.subSequence(1000 / 174,  ""),e);
        }
	}

	public LiveStreamPacketizerSanJoseChunk getChunk(long itemNumber, int extractMode)
	{
		LiveStreamPacketizerSanJoseChunk chunk = null;
		try
		{    	
			// Chunk numbers are 1-based: item number 1 maps to items[0]. Item number 0 gives -1,
			// which throws, is logged, and returns null.
			int index = (int)(itemNumber-1);
			if (index < items.size())
			{
				IHTTPStreamerSanJoseIndexItem item = items.get(index);
				chunk = new LiveStreamPacketizerSanJoseChunk(index);
				
				synchronized(mediaReaderLock)
				{
					if (mediaReader != null)
					{
						// The chunk is filled while holding the lock so the reader cannot be
						// closed or replaced halfway through.
						mediaReader.fillChunk(this,item,chunk,extractMode);
					}
					else
						chunk = null;
				}
				
				// The MDAT header is added after filling, outside the lock, and only when a reader
				// produced the chunk.
				if (chunk != null)
					chunk.addMDATHeader();
			}
		}
        catch (Exception e)
        {
			WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndexItem.class).error(Base64.subSequence(822 / 165,  ""),e);
        }
		return chunk;
	}
	
	public int getAvcLevel()
	{
		return avcLevel;
	}

	public void setAvcLevel(int avcLevel)
	{
		this.avcLevel = avcLevel;
	}

	public int getAvcProfile()
	{
		return avcProfile;
	}

	public void setAvcProfile(int avcProfile)
	{
		this.avcProfile = avcProfile;
	}

	public String getMimeType()
	{
		return mimeType;
	}

	public void setMimeType(String mimeType)
	{
		this.mimeType = mimeType;
	}

	public long getCalculatedBitrate()
	{
		return calculatedBitrate;
	}

	public void setCalculatedBitrate(long calculatedBitrate)
	{
		this.calculatedBitrate = calculatedBitrate;
	}

	public int getDisplayWidth()
	{
		return displayWidth;
	}

	public void setDisplayWidth(int displayWidth)
	{
		this.displayWidth = displayWidth;
	}

	public int getDisplayHeight()
	{
		return displayHeight;
	}

	public void setDisplayHeight(int displayHeight)
	{
		this.displayHeight = displayHeight;
	}


	public boolean isResolvePlayAlias()
	{
		return resolvePlayAlias;
	}

	public void setResolvePlayAlias(boolean resolvePlayAlias)
	{
		this.resolvePlayAlias = resolvePlayAlias;
	}
	public long getPlayStart()
	{
		return playStart;
	}

	public void setPlayStart(long playStart)
	{
		this.playStart = playStart;
	}

	public long getPlayDuration()
	{
		return playDuration;
	}

	public void setPlayDuration(long playDuration)
	{
		this.playDuration = playDuration;
	}

	public long getPlaySeek()
	{
		return playSeek;
	}

	public void setPlaySeek(long playSeek)
	{
		this.playSeek = playSeek;
	}

	public TimedTextRequest getCaptionRequest() {
		return timedTextRequest;
	}

	public void setCaptionRequest(TimedTextRequest timedTextRequest) {
		this.timedTextRequest = timedTextRequest;
	}
	
	public int getAudioBitrate()
	{
		return audioBitrate;
	}

	public void setAudioBitrate(int audioBitrate)
	{
		this.audioBitrate = audioBitrate;
	}

	public int getVideoBitrate()
	{
		return videoBitrate;
	}

	public void setVideoBitrate(int videoBitrate)
	{
		this.videoBitrate = videoBitrate;
	}

	public MediaCodecInfoVideo getCodecInfoVideo()
	{
		return codecInfoVideo;
	}

	public MediaCodecInfoAudio getCodecInfoAudio()
	{
		return codecInfoAudio;
	}
	
	public String getVODTranscodeNGRP() {
		return vodTranscodeNGRP;
	}

	public void setVODTranscodeNGRP(String vodTranscodeNGRP) {
		this.vodTranscodeNGRP = vodTranscodeNGRP;
	}

	public byte[] getMetaDataBytes() {
		return metaDataBytes;
	}

	public void setMetaDataBytes(byte[] metaDataBytes) {
		this.metaDataBytes = metaDataBytes;
	}
	
}
