/*
 * Defines the contract for a per-session on-demand index that holds the items of a playlist and of
 * a separate key-frame playlist, together with encryption info, codec and bitrate details, ID3
 * frames, caption providers and playback range. Callers use it to build playlists, to fetch and
 * fill chunks, and to serve subtitle chunks. In the file implementation in this document, the
 * lifecycle is init, open, indexFile, then chunk requests, and finally close.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.CupertinoStreamingRendition;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerAdapterCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.timedtext.cea608.ITimedTextProviderCEA608;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.timedtext.webvtt.ITimedTextProviderWebVTT;

import java.util.List;

public interface IHTTPStreamerCupertinoIndex
{
	/**
	 * In the file implementation, this creates the stream and reads the encryption settings, so it
	 * must run before open and indexFile.
	 */
	public void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpStreamerSession, String httpProviderRoot, String folderPath, String streamName, long start, long len, long offset, TimedTextRequest captionRequest, String captionLanguage);
	/**
	 * In the file implementation, this assigns encryption info to every regular item and, when
	 * isCreateKeyFrameOnlyPlaylist is true, to every key-frame item.
	 */
	public void indexFile(IHTTPStreamerSession httpSession);
	public void open();
	public void close();

	public int addIndexItem(IHTTPStreamerCupertinoIndexItem item);
	/**
	 * Key-frame items form their own list for the key-frame-only playlist and are counted and
	 * fetched through the KeyFrame variants below.
	 */
	public int addIndexKeyFrameItem(IHTTPStreamerCupertinoIndexItem item);

	public int getIndexCount();
	public int getIndexKeyFrameCount();

	public IHTTPStreamerCupertinoIndexItem getIndexItem(int i);
	public IHTTPStreamerCupertinoIndexItem getIndexKeyFrameItem(int i);
	public String getPlaylistStr(CupertinoStreamingRendition rendition);

	public String getTitleStr();
	public void setTitleStr(String titleStr);

	public boolean isDoEncryption();
	public boolean isDoKeyFrameEncryption();

	public String getEncURL();
	public String getEncKeyFrameURL();

	/**
	 * This is stream-level info; in the file implementation, items can carry newer info from the
	 * per-chunk callbacks.
	 */
	public CupertinoEncInfo getEncInfo();
	public CupertinoEncInfo getEncKeyFrameInfo();

	public LiveStreamPacketizerCupertinoChunk getChunk(String uri, CupertinoStreamingRendition rendition, long chunkPosition, boolean doChunkEncryption);
	/**
	 * In the file implementation, doChunkEncryption is passed on to the media reader along with
	 * the item's encryptor.
	 */
	public void fillChunk(IHTTPStreamerCupertinoIndexItem indexItem, LiveStreamPacketizerCupertinoChunk chunk, CupertinoStreamingRendition rendition, long offsetTimecode, boolean doChunkEncryption);

	public IHTTPStreamerApplicationContext getApplicationContext();
	public IHTTPStreamerSession getHttpStreamerSession();
	public String getStreamName();
	public List<String> getStreamNames();
	public List<Long> getStreamBitrates();
	public List<String> getStreamNamesRaw();

	public int getStreamMode();
	public void setStreamMode(int streamMode);

	public int getAudioBitrate();
	public void setAudioBitrate(int audioBitrate);
	public int getVideoBitrate();
	public void setVideoBitrate(int videoBitrate);

	public int getAudioCodec();
	public void setAudioCodec(int audioCodec);

	/**
	 * In the file implementation, this adds the per-chunk ID3 header and footer sizes as bits per
	 * second, and returns 0 when the chunk duration target is not positive.
	 */
	public int getID3Bitrate(CupertinoStreamingRendition rendition);

	/**
	 * In the file implementation, the Audio variants are used for audio-only renditions and the
	 * plain ones for all others.
	 */
	public ID3Frames getID3FramesHeader();
	public ID3Frames getID3FramesFooter();
	public ID3Frames getID3FramesHeaderAudio();
	public ID3Frames getID3FramesFooterAudio();

	public MediaCodecInfoVideo getCodecInfoVideo();
	public MediaCodecInfoAudio getCodecInfoAudio();

	public String getCodecsStr(int codecFormatId);
	public String getCodecsAudioStr(int codecFormatId);
	public String getCodecsVideoStr(int codecFormatId);

	public String getResolutionStr();

	public double getDuration();
	public void setDuration(double duration);

	public WMSProperties getProperties();

	public long getPlayStart();
	public void setPlayStart(long t);

	public long getPlayDuration();
	public void setPlayDuration(long t);

	public long getPlaySeek();
	public void setPlaySeek(long t);

	public String getStreamNameByBitrate(long currentBitrate);
	public String getStreamNameByBitrate(long currentBitrate, String appNameTest, String streamNameTest);

	public String getVODTranscodeNGRP();
	public void setVODTranscodeNGRP(String transcodeNGRPName);
	public String getSubtitlelistStr(String serverName, HTTPStreamerAdapterCupertinoStreamer.RequestInfo info);

	public TimedTextRequest getCaptionRequest();
	public void setCaptionRequest(TimedTextRequest captionRequest);

	public void setWebVTTCaptionProvider(ITimedTextProviderWebVTT webVTTProvider);
	public ITimedTextProviderWebVTT getWebVTTCaptionProvider();

	public void setCEA608CaptionProvider(ITimedTextProviderCEA608 CEA608Provider);
	public ITimedTextProviderCEA608 getCEA608CaptionProvider();

	public boolean isUseWebVTTForVODCaptions();
	public void setUseWebVTTForVODCaptions(boolean b);

	public String getSubtitleChunk(String uri, String range, boolean isWebVTT);

	public boolean isReloadMediaList();

	/**
	 * In the file implementation, this controls whether indexFile makes a second key-assignment
	 * pass over the key-frame items.
	 */
	public boolean isCreateKeyFrameOnlyPlaylist();
	public int getKeyFrameOnlyBitrate();
	public void setKeyFrameOnlyBitrate(int bitrate);
}
