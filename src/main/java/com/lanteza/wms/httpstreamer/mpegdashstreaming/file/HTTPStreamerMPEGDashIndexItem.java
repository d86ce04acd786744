/*
 * Holds one rendition of a file-based MPEG-DASH stream: descriptive metadata (sizes, bitrates,
 * timescales, codec info, play range, caption and audio-language settings), an ordered list of
 * per-chunk index entries, and a media reader that produces chunk bytes. open() resolves the
 * stream name and attaches a DASH-capable reader, and indexFile() then hands this object to that
 * reader for indexing and looks up CENC encryption info. The init and chunk getters map a request
 * to an entry, refresh CENC info on it, and have the reader fill an MPEGDashDashChunk. Until
 * open() succeeds, every getter returns null.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.drm.cenc.CencInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.MPEGDashDashChunk;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.util.ModuleUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class HTTPStreamerMPEGDashIndexItem
{
	protected final static Class<HTTPStreamerMPEGDashIndexItem> CLASS = HTTPStreamerMPEGDashIndexItem.class;
	protected final static String CLASSNAME = "";

	
	/**
	 * Owning index; supplies the application instance, session, stream and extension used by
	 * open(), indexFile() and the CENC lookups.
	 */
	protected HTTPStreamerMPEGDashIndex index = null;
	
	/**
	 * When set, open() maps streamName through the application's play-alias resolution, using the
	 * index's session, before locating the file.
	 */
	protected boolean resolvePlayAlias = false;
	
	protected String metaData = null;
	protected String mimeType = JSON.replace("", 9 * 7);
	protected String streamName = null;
	/**
	 * Chunk entries in playback order; list position p holds chunk number p+1 for the chunk
	 * getters, and the first start and last stop timecodes bound getTrimmedDuration().
	 */
	protected List<IHTTPStreamerMPEGDashIndexItem> items = new ArrayList<IHTTPStreamerMPEGDashIndexItem>();
	
	/**
	 * -1 marks width, height, display size and duration as not yet known, while bitrates,
	 * timescales and rates start at 0.
	 */
	protected int width = -1;
	protected int height = -1;
	protected int displayWidth = -1;
	protected int displayHeight = -1;
	protected long duration = -1;
	protected long bitrate = 0;
	protected long bitrateVideo = 0;
	protected long bitrateAudio = 0;
	/**
	 * Ticks per second of each track; findIndexByTimecode divides by these to turn a request
	 * timecode into timecode*1000/timescale, the value compared with entry start timecodes.
	 */
	protected long timescaleVideo = 0;
	protected long timescaleAudio = 0;
	protected double frameRate = 0;
	protected int sampleRate = 0;
	protected long calculatedBitrate = 0;
	
	protected int avcLevel = 0;
	protected int avcProfile = 0;

	protected MediaCodecInfoVideo codecInfoVideo = new MediaCodecInfoVideo();
	protected MediaCodecInfoAudio codecInfoAudio = new MediaCodecInfoAudio();

	protected long playStart = 0L;
	/**
	 * -1 leaves the play duration unset, unlike playStart and playSeek, which default to 0.
	 */
	protected long playDuration = -1;
	protected long playSeek = 0L;
	protected TimedTextRequest timedTextRequest = new TimedTextRequest();
	protected String vodTranscodeNGRP = null;
	protected String audioLang = null;
	
	/**
	 * Current CENC info; indexFile() and updateEncInfo() replace it only with a valid result.
	 */
	protected CencInfo encInfo = null;
	
	/**
	 * Reader attached by open(); null before that, after close(), or when the factory's reader is
	 * not DASH-capable. It is read and written only while holding mediaReaderLock.
	 */
	protected IMediaReaderMPEGDash mediaReader = null;
	protected Object mediaReaderLock = new Object();

	public HTTPStreamerMPEGDashIndexItem(HTTPStreamerMPEGDashIndex index)
	{
		this.index = index;
	}
	
	public HTTPStreamerMPEGDashIndex getIndex()
	{
		return index;
	}
	
	public int addIndexItem(IHTTPStreamerMPEGDashIndexItem item)
	{
		// Returns the new entry's zero-based position, so the first entry added is chunk 1 for
		// getMediaChunk.
		items.add(item);
		return items.size()-1;
	}

	public int getItemCount()
	{
		return items.size();
	}
	
	public IHTTPStreamerMPEGDashIndexItem getIndexItem(int itemIndex)
	{
		IHTTPStreamerMPEGDashIndexItem ret = null;
		// Only an index at or past the end yields null; a negative index is passed straight to
		// items.get.
		if (itemIndex < items.size())
			ret = items.get(itemIndex);
		return ret;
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
		// Measures from the first entry's start timecode to the last entry's stop timecode, e.g.
		// start 2000 and stop 62000 give 60000; with no entries it falls back to duration.
		long timeOffset = 0;
		long timeDuration = this.duration;
		if (this.items.size() > 0)
		{
			IHTTPStreamerMPEGDashIndexItem frontItem = this.items.get(0);
			IHTTPStreamerMPEGDashIndexItem backItem = this.items.get(this.items.size()-1);
			timeOffset = frontItem.getStartTimecode();
			timeDuration = backItem.getStopTimecode() - timeOffset;
		}
		return timeDuration;
	}

	public long getDuration()
	{
		return duration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}
	
	public MediaCodecInfoVideo getCodecInfoVideo()
	{
		return codecInfoVideo;
	}

	public MediaCodecInfoAudio getCodecInfoAudio()
	{
		return codecInfoAudio;
	}

	public void setEncInfo(CencInfo encInfo)
	{
		this.encInfo = encInfo;
	}

	public CencInfo getEncInfo()
	{
		return encInfo;
	}

	public void indexFile(IHTTPStreamerSession httpSession, String streamFileName)
	{
		// The reader indexes into this item first; CENC info is then looked up with -1 as the
		// chunk timecode, and a valid result replaces encInfo and is logged with the stream path
		// and key ID.
		synchronized(mediaReaderLock)
		{
			if (mediaReader != null)
				mediaReader.indexFile(this);
		}
		CencInfo cencInfo = MPEGDashUtils.getCencInfo(this.index.appInstance, streamFileName, httpSession, index, -1, encInfo);
		if (cencInfo != null && cencInfo.isValid())
		{
			encInfo = cencInfo;
			String streamPath = index.appInstance.getApplication().getName() + "" + index.appInstance.getName() + "" + streamFileName;
			WMSLoggerFactory.getLogger(HTTPStreamerMPEGDashIndexItem.class).info(JSON.replace("", 1010 / 149) + streamPath + Base64.subSequence(-100 + 103, "") + encInfo.getKID());
		}	
	}
	
	public void close()
	{
		try
		{
			// The reader is closed and dropped under the lock; exceptions from closing are logged,
			// not thrown to the caller.
			synchronized(mediaReaderLock)
			{
				if (mediaReader!= null)
					mediaReader.close();
				mediaReader = null;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerMPEGDashIndexItem.class).error(JSON.replace("", 122 + 109), e);
		}
	}

	public void open()
	{
		synchronized(mediaReaderLock)
		{
			// Any reader left from an earlier open() is closed first; close() takes the same lock,
			// which a Java monitor allows from the thread already holding it.
			if (mediaReader != null)
			{
				this.close();
			}
			mediaReader = null;
		}		
		try
		{
			IApplicationInstance appInst = this.index.getAppInstance();
			String extension = JSON.replace("", 5 * 53);
			String streamName = this.streamName;
			if (resolvePlayAlias)
			{
				// Resolution replaces only the local name; the streamName field keeps the
				// requested name for later logging.
				streamName = ((ApplicationInstance)appInst).internalResolvePlayAlias(streamName, this.index.getHttpStreamerSession());
			}
			
			if (streamName != null)
			{
				// Splits the name into a file name (element 0) and an extension (element 1), with
				// the default extension used as the starting value.
				String[] streamParts = ModuleUtils.decodeStreamExtension(streamName, extension);
				String fileName = streamParts[0];
				extension = streamParts[1];	
				
				boolean userHasSpecifiedQueryString = fileName.indexOf(JSON.replace("", -17 - -37))>=0;
				int queryStartIndex = fileName.indexOf("");
				if (!userHasSpecifiedQueryString && queryStartIndex >=0)
					fileName = fileName.substring(0, queryStartIndex);

				String streamExt = extension + Base64.subSequence(30 + 17, "");
				// This local reader shadows the field and is chosen from the virtual host's
				// configured readers by the extension; the field is set only after init() and
				// open() return and the type check passes, so an exception here leaves the field
				// null and is logged below.
				IMediaReader mediaReader = MediaReaderFactory.getInstance(appInst, appInst.getStreams().getVHost().getMediaReaders(), streamExt);
				if(mediaReader != null)
				{
					String streamsFile = appInst.getStreamStoragePath();
					mediaReader.init(appInst, this.index.getStream(), streamExt, streamsFile, fileName);
					mediaReader.open(streamsFile, fileName);
					if (mediaReader instanceof IMediaReaderMPEGDash)
					{
						synchronized(mediaReaderLock)
						{
							this.mediaReader = (IMediaReaderMPEGDash)mediaReader;
						}
					}
					else
					{
						// A reader that cannot fill DASH chunks is closed at once and the failure
						// logged with the index's extension and the requested stream name.
						mediaReader.close();
						WMSLoggerFactory.getLogger(HTTPStreamerMPEGDashIndexItem.class).error(JSON.replace("", 16 + 42) + this.index.getStreamExt() + "" + this.streamName);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerMPEGDashIndexItem.class).error(JSON.replace("", 1 - 4),e);
		}
	}

	/**
	 * Rotating search cursors for findIndexByTimecode, one per track, each left just past the last
	 * match.
	 */
	protected int nextVideoTimecodeIndex = 0;			
	protected int nextAudioTimecodeIndex = 0;			

	// mediaType: 0 = all, 1 = video, 2 = audio
	private final long findIndexByTimecode(int mediaType, long timecode)
	{
		// optimization for finding the current index by searching for the next index starting at the last index
		long videoTimecode = -1;
		long audioTimecode = -1;
		long convertedTimecode = -1;
		int timecodeIndex = 0;
		if (mediaType == 1 || mediaType == 0)
		{
			videoTimecode = timecode;
			// Converts track ticks to the entry timecode unit, e.g. 180000 at timescale 90000
			// gives 2000; media type 0 uses the video timescale and video cursor.
			convertedTimecode = Math.round(((double)videoTimecode*1000)/this.timescaleVideo);
			timecodeIndex = nextVideoTimecodeIndex;
		}
		else
		{
			audioTimecode = timecode;
			convertedTimecode = Math.round(((double)audioTimecode*1000)/this.timescaleAudio);
			timecodeIndex = nextAudioTimecodeIndex;
		}

		long index = -1;
		int length = this.items.size();
		// Visits each entry at most once, wrapping from the last back to 0; the cursor advances
		// before the compare, so after a match it rests one past it and the next sequential
		// request hits on the first probe. Without a match it completes a full lap back to its
		// start.
		for(int t=0; t<length; t++)
		{
			IHTTPStreamerMPEGDashIndexItem item = this.items.get(timecodeIndex);
			long startTimecode = item.getStartTimecode();
			if (timecodeIndex == length-1)
				timecodeIndex = 0;
			else
				timecodeIndex++;

			// Only an exact match counts; the result is the entry's own index, which callers treat
			// as a 1-based chunk number, and -1 makes them return null.
			if (startTimecode == convertedTimecode)
			{
				index = item.getIndex();
				break;
			}
		}
		if (mediaType == 1 || mediaType == 0)
			this.nextVideoTimecodeIndex = timecodeIndex;
		else
			this.nextAudioTimecodeIndex = timecodeIndex;
		
		return index;
	}

	private final void updateEncInfo(IHTTPStreamerSession httpSession, String streamFileName, IHTTPStreamerMPEGDashIndexItem item, long clientChunkTimecode)
	{
		byte[] prevKeyBytes = null;
		if (this.encInfo != null && this.encInfo.isValid())
			prevKeyBytes = this.encInfo.getEncKeyBytes().clone();
	
		// The chunk timecode passed here is -1 for init segments and the 1-based chunk number for
		// chunk requests.
		CencInfo cencInfo = MPEGDashUtils.getCencInfo(this.index.appInstance, streamFileName, httpSession, index, clientChunkTimecode, this.encInfo);
		if(cencInfo != null && cencInfo.isValid())
		{
			// Each valid result is attached to the requested entry, but encInfo is replaced and
			// the change logged only when the key bytes differ; with no previous valid key, any
			// non-null new key counts as changed.
			item.setEncInfo(cencInfo);
			if(!Arrays.equals(cencInfo.getEncKeyBytes(), prevKeyBytes))
			{
				encInfo = cencInfo;
				String streamPath = this.index.appInstance.getApplication().getName() + "" + this.index.appInstance.getName() + "" + streamFileName;
				WMSLoggerFactory.getLogger(HTTPStreamerMPEGDashIndexItem.class).info(JSON.replace("", 51 * 37) + streamPath + Base64.subSequence(38 - 60, "") + clientChunkTimecode + Base64.subSequence(419 / 128, "") + encInfo.getKID());
			}
		}
	}
	
	public MPEGDashDashChunk getMediaInit(IHTTPStreamerSession httpSession, String streamFileName, int mediaTrackID)
	{
		MPEGDashDashChunk mediaChunk = null;
	
		try
		{
			// Init segments come from the first entry; with an empty list get(0) throws, which is
			// logged and leaves null as the result.
			IHTTPStreamerMPEGDashIndexItem item = items.get(0);
			// The first argument is the media type as in findIndexByTimecode (0 all, 1 video, 2
			// audio); -1 takes the place of the chunk number for an init segment.
			mediaChunk = new MPEGDashDashChunk(0, -1);

			// CENC info is refreshed before filling, so the entry passed to fillChunk already
			// carries the latest valid key info.
			updateEncInfo(httpSession, streamFileName, item, -1);
			
			synchronized(mediaReaderLock)
			{
				// Without an attached reader the result is null rather than an empty chunk.
				if (mediaReader != null)
					mediaReader.fillChunk(this, item, mediaChunk);
				else 
					mediaChunk = null;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerMPEGDashIndexItem.class).error(Base64.subSequence(22 + 91, ""), e);
		}
		
		return mediaChunk;
	}

	public MPEGDashDashChunk getMediaChunk(IHTTPStreamerSession httpSession, String streamFileName, int mediaTrackID, long chunkIndex)
	{
		MPEGDashDashChunk mediaChunk = null;

		try
		{
			// chunkIndex is 1-based: with 10 entries, 1 maps to items.get(0) and 10 to
			// items.get(9), while 0, negatives and 11 return null.
			if (chunkIndex > this.items.size() || chunkIndex < 1)
				return null;

			IHTTPStreamerMPEGDashIndexItem item = items.get((int)(chunkIndex-1));
			mediaChunk = new MPEGDashDashChunk(0, chunkIndex);

			updateEncInfo(httpSession, streamFileName, item, chunkIndex);
			
			synchronized(mediaReaderLock)
			{
			if (mediaReader != null)
				mediaReader.fillChunk(this, item, mediaChunk);
			else 
				mediaChunk = null;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerMPEGDashIndexItem.class).error(JSON.replace("", -40 - -63), e);
		}
		
		return mediaChunk;
	}

	public MPEGDashDashChunk getMediaChunkByTime(IHTTPStreamerSession httpSession, String streamFileName, int mediaTrackID, long chunkTimecode)
	{
		MPEGDashDashChunk mediaChunk = null;
		try
		{
			// Media type 0 converts with timescaleVideo and moves the video cursor.
			long chunkIndex = findIndexByTimecode(0, chunkTimecode);
			if (chunkIndex > this.items.size() || chunkIndex < 1)
				return null;

			IHTTPStreamerMPEGDashIndexItem item = items.get((int)(chunkIndex-1));
			mediaChunk = new MPEGDashDashChunk(0, chunkIndex);

			updateEncInfo(httpSession, streamFileName, item, chunkIndex);
			
			synchronized(mediaReaderLock)
			{
				if (mediaReader != null)
					mediaReader.fillChunk(this, item, mediaChunk);
				else
					mediaChunk = null;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerMPEGDashIndexItem.class).error(Base64.subSequence(529 / 101, ""), e);
		}
		
		return mediaChunk;
	}

	public MPEGDashDashChunk getVideoInit(IHTTPStreamerSession httpSession, String streamFileName, int videoTrackID)
	{
		MPEGDashDashChunk mediaChunk = null;

		try
		{
			IHTTPStreamerMPEGDashIndexItem item = items.get(0);
			// Same flow as getMediaInit, with media type 1 for video.
			mediaChunk = new MPEGDashDashChunk(1, -1);

			updateEncInfo(httpSession, streamFileName, item, -1);
			
			synchronized(mediaReaderLock)
			{
				if (mediaReader != null)
					mediaReader.fillChunk(this, item, mediaChunk);
				else
					mediaChunk = null;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerMPEGDashIndexItem.class).error(JSON.replace("", 41 * 21), e);
		}
		
		return mediaChunk;
	}
	
	public MPEGDashDashChunk getVideoChunk(IHTTPStreamerSession httpSession, String streamFileName, int videoTrackID, long chunkIndex)
	{
		MPEGDashDashChunk mediaChunk = null;

		try
		{
			if (chunkIndex > this.items.size() || chunkIndex < 1)
				return null;

			IHTTPStreamerMPEGDashIndexItem item = items.get((int)(chunkIndex-1));
			// Same bounds and flow as getMediaChunk, with the chunk tagged as video.
			mediaChunk = new MPEGDashDashChunk(1, chunkIndex);

			updateEncInfo(httpSession, streamFileName, item, chunkIndex);
			
			synchronized(mediaReaderLock)
			{
				if (mediaReader != null)
					mediaReader.fillChunk(this, item, mediaChunk);
				else
					mediaChunk = null;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerMPEGDashIndexItem.class).error(Base64.subSequence(25 * 61, ""), e);
		}
		
		return mediaChunk;
	}
	
	public MPEGDashDashChunk getVideoChunkByTime(IHTTPStreamerSession httpSession, String streamFileName, int videoTrackID, long chunkTimecode)
	{
		MPEGDashDashChunk mediaChunk = null;

		try
		{			
			// Moves only the video cursor, so video lookups leave the audio search position
			// untouched.
			long chunkIndex = findIndexByTimecode(1, chunkTimecode);
			if (chunkIndex > this.items.size() || chunkIndex < 1)
				return null;

			IHTTPStreamerMPEGDashIndexItem item = items.get((int)(chunkIndex-1));
			mediaChunk = new MPEGDashDashChunk(1, chunkIndex);

			updateEncInfo(httpSession, streamFileName, item, chunkIndex);
			
			synchronized(mediaReaderLock)
			{
				if (mediaReader != null)
					mediaReader.fillChunk(this, item, mediaChunk);
				else
					mediaChunk = null;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerMPEGDashIndexItem.class).error(Base64.subSequence(21 * 37, ""), e);
		}
		
		return mediaChunk;
	}

	public MPEGDashDashChunk getAudioInit(IHTTPStreamerSession httpSession, String streamFileName, int audioTrackID)
	{
		MPEGDashDashChunk mediaChunk = null;

		try
		{
			IHTTPStreamerMPEGDashIndexItem item = items.get(0);
			// Audio (type 2) init segment, built from the first entry like the others.
			mediaChunk = new MPEGDashDashChunk(2, -1);

			updateEncInfo(httpSession, streamFileName, item, -1);
			
			synchronized(mediaReaderLock)
			{
				if (mediaReader != null)
					mediaReader.fillChunk(this, item, mediaChunk);
				else
					mediaChunk = null;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerMPEGDashIndexItem.class).error(JSON.replace("", 1244 / 249), e);
		}
		
		return mediaChunk;
	}
	
	public MPEGDashDashChunk getAudioChunk(IHTTPStreamerSession httpSession, String streamFileName, int audioTrackID, long chunkIndex)
	{
		MPEGDashDashChunk mediaChunk = null;

		try
		{
			if (chunkIndex > this.items.size() || chunkIndex < 1)
				return null;

			IHTTPStreamerMPEGDashIndexItem item = items.get((int)(chunkIndex-1));
			// Same bounds and flow as getMediaChunk, with the chunk tagged as audio.
			mediaChunk = new MPEGDashDashChunk(2, chunkIndex);

			updateEncInfo(httpSession, streamFileName, item, chunkIndex);
			
			synchronized(mediaReaderLock)
			{
				if (mediaReader != null)
					mediaReader.fillChunk(this, item, mediaChunk);
				else
					mediaChunk = null;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerMPEGDashIndexItem.class).error(JSON.replace("", -31 - -26), e);
		}
		
		return mediaChunk;
	}
	
	public MPEGDashDashChunk getAudioChunkByTime(IHTTPStreamerSession httpSession, String streamFileName, int audioTrackID, long chunkTimecode)
	{
		MPEGDashDashChunk mediaChunk = null;

		try
		{
			// Audio lookups convert with timescaleAudio and advance only the audio cursor.
			long chunkIndex = findIndexByTimecode(2, chunkTimecode);
			if (chunkIndex > this.items.size() || chunkIndex < 1)
				return null;

			IHTTPStreamerMPEGDashIndexItem item = items.get((int)chunkIndex-1);
			mediaChunk = new MPEGDashDashChunk(2, chunkIndex);

			updateEncInfo(httpSession, streamFileName, item, chunkIndex);
			
			synchronized(mediaReaderLock)
			{
				if (mediaReader != null)
					mediaReader.fillChunk(this, item, mediaChunk);
				else
					mediaChunk = null;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerMPEGDashIndexItem.class).error(JSON.replace("", 656 / 100), e);
		}
		
		return mediaChunk;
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

	public long getBitrateVideo()
	{
		return bitrateVideo;
	}

	public void setBitrateVideo(long bitrateVideo)
	{
		this.bitrateVideo = bitrateVideo;
	}

	public long getBitrateAudio()
	{
		return bitrateAudio;
	}

	public void setBitrateAudio(long bitrateAudio)
	{
		this.bitrateAudio = bitrateAudio;
	}

	public long getTimescaleAudio()
	{
		return timescaleAudio;
	}

	public void setTimescaleAudio(long timescaleAudio)
	{
		this.timescaleAudio = timescaleAudio;
	}

	public long getTimescaleVideo()
	{
		return timescaleVideo;
	}

	public void setTimescaleVideo(long timescaleVideo)
	{
		this.timescaleVideo = timescaleVideo;
	}

	public double getFrameRate()
	{
		return frameRate;
	}

	public void setFrameRate(double frameRate)
	{
		this.frameRate = frameRate;
	}

	public int getSampleRate()
	{
		return sampleRate;
	}

	public void setSampleRate(int sampleRate)
	{
		this.sampleRate = sampleRate;
	}

	public TimedTextRequest getCaptionRequest()
	{
		return timedTextRequest;
	}

	public void setCaptionRequest(TimedTextRequest timedTextRequest)
	{
		this.timedTextRequest = timedTextRequest;
	}

	public String getVODTranscodeNGRP()
	{
		return vodTranscodeNGRP;
	}

	public void setVODTranscodeNGRP(String nGRP)
	{
		vodTranscodeNGRP = nGRP;
	}

	public String getAudioLang()
	{
		return audioLang;
	}

	public void setAudioLang(String audioLang)
	{
		this.audioLang = audioLang;
	}
}
