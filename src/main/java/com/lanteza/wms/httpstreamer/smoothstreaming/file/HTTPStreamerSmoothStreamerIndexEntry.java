/*
 * Describes one audio or video file entry of a smooth-streaming index: its name, extension,
 * bitrates, media and codec info, fragment maps and play window. open() names a disconnected media
 * stream after the entry, looks up a reader by extension, configures it when it implements
 * IMediaReaderSmoothStreamer, and has it index this entry. The reader is then stored under
 * mediaReaderLock. getAudioFragment and getVideoFragment read through it, and close() releases it.
 * baseReader and mediaReader are only ever assigned together, so either both are set or both are
 * null.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyMediaInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoAudio;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoVideo;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;

import java.util.List;
import java.util.SortedMap;

public class HTTPStreamerSmoothStreamerIndexEntry
{
	protected boolean isVideo = false;
	protected boolean isAudio = false;
	protected String streamName = null;
	protected String streamExt = null;
	protected String bitrate = null;
	protected String playlistBitrate = null;
	protected int entryBitrateAudio = 0;
	protected int entryBitrateVideo = 0;
	protected int entryBitrateTotal = 0;
	protected int entryType = 9;
	protected SmoothStreamingMediaInfoVideo	mediaInfoVideo = new SmoothStreamingMediaInfoVideo();
	protected SmoothStreamingMediaInfoAudio	mediaInfoAudio = new SmoothStreamingMediaInfoAudio();
	protected MediaCodecInfoVideo			codecInfoVideo = new MediaCodecInfoVideo();
	protected MediaCodecInfoAudio			codecInfoAudio = new MediaCodecInfoAudio();
	
	/**
	 * Both fragment maps stay null until their setters are called.
	 */
	protected SortedMap<Long, SmoothStreamerIndexBaseFrag> videoFrags = null;
	protected SortedMap<Long, SmoothStreamerIndexBaseFrag> audioFrags = null;
	
	protected IMediaStream stream = null;
	protected IMediaReader baseReader = null;
	protected IMediaReaderSmoothStreamer mediaReader = null;
	/**
	 * Guards baseReader and mediaReader, which open and close write and which isOpen and the
	 * fragment getters read.
	 */
	protected Object mediaReaderLock = new Object();
	protected int index = 0;
	protected PlayReadyMediaInfo playReadyMediaInfo = null;
	protected boolean isPlayReadyDecrypt = false;
	
	protected IHTTPStreamerSmoothStreamerIndex streamerIndex = null;
	
	protected long playStart = 0;
	protected long playDuration = -1;
	protected long playSeek = 0;
	protected String vodTranscodeNGRP = null;
	
	public HTTPStreamerSmoothStreamerIndexEntry(String streamName, String streamExt, String bitrate)
	{
		this.streamName = streamName;
		this.streamExt = streamExt;
		this.bitrate = bitrate;
	}
	
	/**
	 * True only when both name and extension equal those of ie. A null name or extension on this
	 * entry gives false even if ie's are null too, and ie itself must not be null once these
	 * checks pass.
	 */
	public boolean isSameFile(HTTPStreamerSmoothStreamerIndexEntry ie)
	{
		// check involved stream name
		if (streamName == null)
			return false;
		
		// check stream extension
		if (streamExt == null)
			return false;
		
		return streamName.equals(ie.streamName) && streamExt.equals(ie.streamExt);
	}
	
	public String getStreamName()
	{
		return streamName;
	}
	
	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}
	
	public String getStreamExt()
	{
		return streamExt;
	}
	
	public void setStreamExt(String streamExt)
	{
		this.streamExt = streamExt;
	}
	
	public String getBitrate()
	{
		return bitrate;
	}
	
	public void setBitrate(String bitrate)
	{
		this.bitrate = bitrate;
	}
	
	public boolean isVideo()
	{
		return isVideo;
	}
	
	public void setVideo(boolean isVideo)
	{
		this.isVideo = isVideo;
	}
	
	public boolean isAudio()
	{
		return isAudio;
	}
	
	public void setAudio(boolean isAudio)
	{
		this.isAudio = isAudio;
	}
	
	public SortedMap<Long, SmoothStreamerIndexBaseFrag> getVideoFrags()
	{
		return videoFrags;
	}
	
	public void setVideoFrags(SortedMap<Long, SmoothStreamerIndexBaseFrag> entries)
	{
		this.videoFrags = entries;
	}
	
	public SortedMap<Long, SmoothStreamerIndexBaseFrag> getAudioFrags()
	{
		return audioFrags;
	}
	
	public void setAudioFrags(SortedMap<Long, SmoothStreamerIndexBaseFrag> entries)
	{
		this.audioFrags = entries;
	}
	
	/**
	 * baseReader is closed with its exceptions ignored, then both references are cleared under the
	 * lock so isOpen turns false. Any other exception is logged, not thrown.
	 */
	public void close()
	{
		try
		{
			synchronized (mediaReaderLock)
			{
				if (baseReader != null)
				{
					try
					{
						baseReader.close();
					}
		    		catch (Exception e)
		    		{
		    			// ignore
		    		}
				}
				// Cleared even when close threw, so a failed close still leaves the entry closed.
				baseReader = null;
				mediaReader = null;
			}
    	}
    	catch (Exception ex)
    	{
			WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexBase.class).error(Base64.subSequence(59 * 23, ""), ex);
    	}
	}
	
	/**
	 * True only after open has stored a reader that implements IMediaReaderSmoothStreamer and
	 * close has not run since.
	 */
	public boolean isOpen()
	{
		boolean isOpen = false;
		synchronized (mediaReaderLock)
		{
			isOpen = mediaReader != null;				
		}
		return isOpen;
	}
	
	/**
	 * Exceptions are logged and swallowed, so callers should check isOpen afterwards rather than
	 * rely on an exception.
	 */
	public void open(IHTTPStreamerSession httpStreamerSession, IApplicationInstance appInstance, int smoothStreamingMediaMajorVersion, int smoothStreamingMediaMinorVersion)
	{
		try
		{
			String ngrpStreamName = getStreamName();
			String ngrpStreamExt = getStreamExt();
					
			MediaStreamMap streams = appInstance.getStreams();
			
			// The disconnected stream is initialized against the application's stream map and
			// named after this entry, which ties the reader to a stream and the HTTP session.
			stream = new MediaStreamDisconnected();
			stream.init(streams, 0, new WMSProperties());
			
			stream.setName(ngrpStreamName, null,ngrpStreamExt, null, 0, -1, 1);
			stream.setHTTPStreamerSession(httpStreamerSession);
			
			// The reader is looked up by the extension plus a fixed suffix, and the same key is
			// later passed to the reader's init.
			String toTransfrom = streamExt + JSON.replace("", 51 * 9);
			
			IMediaReaderSmoothStreamer mediaReaderLocal = null;
			
			IMediaReader reader = MediaReaderFactory.getInstance(stream.getStreams().getAppInstance(), stream.getStreams().getVHost().getMediaReaders(),toTransfrom);
			
			// A null reader, or one of another type, leaves mediaReader null, and the flags are
			// then cleared below.
			if (reader != null && reader instanceof IMediaReaderSmoothStreamer)
			{		
				String applicationRoot = appInstance.getStreamStoragePath();

				mediaReaderLocal = (IMediaReaderSmoothStreamer)reader;
				mediaReaderLocal.setSmoothVideo(this.isVideo);
				mediaReaderLocal.setSmoothAudio(this.isAudio);
				mediaReaderLocal.setSmoothStreamingMediaMajorVersion(smoothStreamingMediaMajorVersion);
				mediaReaderLocal.setSmoothStreamingMediaMinorVersion(smoothStreamingMediaMinorVersion);
				
				mediaReaderLocal.setHttpStreamerSession(httpStreamerSession);
				
				mediaReaderLocal.init(appInstance,stream,toTransfrom, applicationRoot, ngrpStreamName);
				mediaReaderLocal.open(applicationRoot, ngrpStreamName);

				// This runs before the transcoder check below, so any bitrates or codec info it
				// sets on this entry are what the transcoder receives.
				mediaReaderLocal.indexEntry(this);

				TranscoderVODSession transcoderSession = httpStreamerSession.getTranscoderVODSession();
	
				if (transcoderSession != null)
				{
					// A bitrate of zero, the initial value, skips that track's source info.
					if (entryBitrateAudio > 0)
						transcoderSession.setSourceAudioInfo(codecInfoAudio, entryBitrateAudio);
					
					if (entryBitrateVideo > 0)
						transcoderSession.setSourceVideoInfo(codecInfoVideo, entryBitrateVideo);
				}
				
				
				// Lock and add them in.
				synchronized (mediaReaderLock)
				{
					this.baseReader = reader;
					this.mediaReader = mediaReaderLocal;
				}
			}
			
			// When no reader was stored, both isVideo and isAudio are set false, so the entry
			// reports no tracks.
			boolean mediaEntryNeedsRemove = false;
			
			synchronized (mediaReaderLock)
			{
				mediaEntryNeedsRemove = mediaReader == null;				
			}
			
			if(mediaEntryNeedsRemove)
			{
				setVideo(false);
				setAudio(false);
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexBase.class).error(Base64.subSequence(14 - -54, ""), ex);
		}
	}
	
	/**
	 * Returns a new list holding only the first input fragment, with the same buffer and offset
	 * and a length 8 bytes shorter. For example, a first fragment of length 1000 at offset 0
	 * becomes length 992 at offset 0. Later fragments are dropped, and an empty input or a first
	 * fragment of 8 bytes or fewer yields an empty list.
	 */
	private final PacketFragmentList stripFragmentHeader(PacketFragmentList in)
    {
        PacketFragmentList newFL = new PacketFragmentList();
        List<IPacketFragment> pl = in.getFragments();

        if (pl.size() > 0)
        {
            IPacketFragment f = pl.get(0);
            if (f.getLen() > 8)
            {
                newFL.addPacketFragment( new PacketFragment( f.getBuffer(), f.getOffset(), f.getLen() - 8 ) );
            }
        }
        return newFL;
    }
	
	/**
	 * The reader is called under the lock so close cannot clear it mid-read, and the result is
	 * null when the entry is not open. Stripping runs outside the lock and replaces the returned
	 * list's fragmentList.
	 */
	public SmoothStreamerFileFragmentList getAudioFragment(long startDts, int frags, boolean stripMediaDataBoxHeader)
	{
		SmoothStreamerFileFragmentList fragmentList = null;
		synchronized (mediaReaderLock)
		{
			if (mediaReader != null)
				fragmentList = mediaReader.getAudioFragment(this, startDts, frags);			
		}
	
		if(fragmentList != null && stripMediaDataBoxHeader)
		{
			fragmentList.fragmentList = stripFragmentHeader(fragmentList.fragmentList);
		}
		
		return fragmentList;
	}
	
	/**
	 * Same flow as getAudioFragment, but through the reader's video call.
	 */
	public SmoothStreamerFileFragmentList getVideoFragment(long startDts, int frags, boolean stripMediaDataBoxHeader)
	{
		SmoothStreamerFileFragmentList fragmentList = null;
		synchronized (mediaReaderLock)
		{
			if (mediaReader != null)
				fragmentList = mediaReader.getVideoFragment(this, startDts, frags);			
		}
	
		if(fragmentList != null && stripMediaDataBoxHeader)
		{
			fragmentList.fragmentList = stripFragmentHeader(fragmentList.fragmentList);
		}
		
		return fragmentList;
	}
	
	public int getIndex()
	{
		return index;
	}
	
	public void setIndex(int index)
	{
		this.index = index;
	}

	public SmoothStreamingMediaInfoVideo getMediaInfoVideo()
	{
		return mediaInfoVideo;
	}

	public void setMediaInfoVideo(SmoothStreamingMediaInfoVideo mediaInfo)
	{
		this.mediaInfoVideo = mediaInfo;
	}
	
	public SmoothStreamingMediaInfoAudio getMediaInfoAudio()
	{
		return mediaInfoAudio;
	}
	
	public void setMediaInfoAudio(SmoothStreamingMediaInfoAudio mediaInfo)
	{
		this.mediaInfoAudio = mediaInfo;
	}
	
	public String getPlaylistBitrate()
	{
		return playlistBitrate;
	}

	/**
	 * An empty string is stored as null, so getPlaylistBitrate returns either null or a non-empty
	 * value.
	 */
	public void setPlaylistBitrate(String nameSuffix)
	{
		if (nameSuffix != null && nameSuffix.length() == 0)
			nameSuffix = null;
		
		this.playlistBitrate = nameSuffix;
	}
	
	public PlayReadyMediaInfo getPlayReadyMediaInfo()
	{
		return playReadyMediaInfo;
	}

	public void setPlayReadyMediaInfo(PlayReadyMediaInfo playReadyMediaInfo)
	{
		this.playReadyMediaInfo = playReadyMediaInfo;
	}
	
	public IHTTPStreamerSmoothStreamerIndex getStreamerIndex()
	{
		return streamerIndex;
	}
	
	public void setStreamerIndex(IHTTPStreamerSmoothStreamerIndex streamerIndex)
	{
		this.streamerIndex = streamerIndex;
	}
	
	public int getEntryBitrateAudio()
	{
		return entryBitrateAudio;
	}
	
	public void setEntryBitrateAudio(int entryBitrateAudio)
	{
		this.entryBitrateAudio = entryBitrateAudio;
	}
	
	public int getEntryBitrateVideo()
	{
		return entryBitrateVideo;
	}
	
	public void setEntryBitrateVideo(int entryBitrateVideo)
	{
		this.entryBitrateVideo = entryBitrateVideo;
	}
	
	public int getEntryBitrateTotal()
	{
		return entryBitrateTotal;
	}
	
	public void setEntryBitrateTotal(int entryBitrateTotal)
	{
		this.entryBitrateTotal = entryBitrateTotal;
	}
	
	public int getEntryType()
	{
		return entryType;
	}
	
	public void setEntryType(int entryType)
	{
		this.entryType = entryType;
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
    public boolean isPlayReadyDecrypt()
	{
		return isPlayReadyDecrypt;
	}

	public void setPlayReadyDecrypt(boolean isPlayReadyDecrypt)
	{
		this.isPlayReadyDecrypt = isPlayReadyDecrypt;
	}
	
	public MediaCodecInfoVideo getCodecInfoVideo()
	{
		return codecInfoVideo;
	}
	
	public MediaCodecInfoAudio getCodecInfoAudio()
	{
		return codecInfoAudio;
	}

	public String getVODTranscodeNGRP()
	{
		return vodTranscodeNGRP;
	}

	public void setVODTranscodeNGRP(String ngrp)
	{
		this.vodTranscodeNGRP = ngrp;
	}
}
