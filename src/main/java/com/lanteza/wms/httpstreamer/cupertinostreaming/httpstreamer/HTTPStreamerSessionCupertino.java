/*
 * Holds the per-client state of one segmented HTTP streaming session: a map of media indexes keyed
 * by index key, the last VOD chunk number served and the stream position. getIndex builds an index
 * on first request and caches it, stepping it through init, open and indexFile and firing the
 * context's VOD listener callbacks after each step. shutdown runs closeIndexes, which empties the
 * map and closes each index. logLiveChunk and logVODChunk move the stream position forward as
 * chunks are served. indexTranscoderVOD turns the transcoder's VOD destinations into per-bitrate
 * index entries stored on the session.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.HTTPStreamerCupertinoIndexFile;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.HTTPStreamerCupertinoIndexPlaylist;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.HTTPStreamerCupertinoTranscoderVODDestinationIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.HTTPStreamerCupertinoTranscoderVODIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionNotify;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.transcoder.model.LiveStreamTranscoder;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestination;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestinationAudio;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestinationVideo;
import com.lanteza.wms.transcoder.model.TranscoderVideoFrameSizeHolder;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;
import com.lanteza.wms.transcoder.vod.TranscoderVODDestination;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HTTPStreamerSessionCupertino extends HTTPStreamerSessionBase implements IHTTPSessionNotify
{
	/**
	 * Keyed by the caller's index key; every method that reads or writes it synchronizes on the
	 * map itself.
	 */
	private Map<String, IHTTPStreamerCupertinoIndex> indexes = new HashMap<String, IHTTPStreamerCupertinoIndex>();
	/**
	 * Starts at -1 so that the first VOD chunk logged is never treated as a seek.
	 */
	private long lastChunkIndex = -1;

	public HTTPStreamerSessionCupertino()
	{
		super.connectionHolder.setConnectionType(2);
		setSessionProtocol(1);
		setSessionTimeout(20000);
	}
	
	/**
	 * Copies the values and clears the map while holding the lock, then closes each index and
	 * notifies listeners outside the lock. A getIndex call that arrives after the clear builds a
	 * fresh index instead of getting one that is being closed.
	 */
	private final void closeIndexes()
	{
		List<IHTTPStreamerCupertinoIndex> indexList = new ArrayList<IHTTPStreamerCupertinoIndex>();

		synchronized(indexes)
		{
			indexList.addAll(indexes.values());
			indexes.clear();
		}
	
		// The second argument is true, and the listener is notified only when a context comes
		// back; the cast assumes the context is the Cupertino streamer context.
		IHTTPStreamerApplicationContext httpStreamerApplicationContext = appInstance.getHTTPStreamerApplicationContext(this.getHTTPStreamerAdapter().getAdapterName(), true);
		for(IHTTPStreamerCupertinoIndex index : indexList)
		{
			index.close();
			if (httpStreamerApplicationContext != null)
				((HTTPStreamerApplicationContextCupertinoStreamer)httpStreamerApplicationContext).notifyVODListenerOnDestroy(index);
		}
	}

	/**
	 * Indexes are closed before the base shutdown runs. The disconnect entry is written only for
	 * validated sessions, with the session's log values set just before the call and cleared just
	 * after it.
	 */
	public void shutdown()
	{
		this.closeIndexes();
		super.shutdown();
		
		if (isValidated())
		{
			updateLoggingValues();
			WMSLoggerFactory.getLoggerObj(this.getAppInstance()).info(null, null, JSON.replace("8)-;-4(,,", 51 * 57), "disconnect", 200, this.getSessionId());
			clearLoggingValues();
		}
	}
	
	public boolean containsIndex(String indexKey)
	{
		synchronized(indexes)
		{
			return indexes.containsKey(indexKey);
		}
	}
	
	/**
	 * Returns the cached index for indexKey, or builds, indexes and caches a new one, all inside
	 * the map lock so concurrent requests for the same key build it only once. Returns null when
	 * building fails.
	 */
	public IHTTPStreamerCupertinoIndex getIndex(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String streamName, String mediaName, String indexKey, long startDTS, long endDTS, long playbackDuration, TimedTextRequest timedTextRequest, String queryString)
	{
		IHTTPStreamerCupertinoIndex index = null;
		IApplicationInstance appInstance = appContext.getAppInstance();
		
		synchronized(indexes)
		{
			// get the current index for the key if it exists
			index = indexes.get(indexKey);

			// validate it
			if (index != null)
			{
				// drop the cached index if it's HTTP origin and the media list needs reloading
				if (httpSession != null && httpSession.isHTTPOrigin() && index.isReloadMediaList())
				{
					// For HTTP origin sessions whose cached index reports that its media list
					// needs reloading, the entry is dropped so the block below rebuilds it while
					// the lock is still held.
					index = null;
					indexes.remove(indexKey);
				}
			}
			
			// create a new one if it doesn't exist
			if (index == null)
			{
				// Set to true only after every step below has finished; any exception leaves it
				// false, and cleanup then runs.
				boolean success = false;
				try
				{
					
					// create the appropriate index implementation based on vod or playlist
					if (appInstance.getMediaReaderContentType(mediaName) == 2)
						index = new HTTPStreamerCupertinoIndexPlaylist();
					else
						index = new HTTPStreamerCupertinoIndexFile();
					
					((HTTPStreamerApplicationContextCupertinoStreamer)appContext).notifyVODListenerOnCreate(index, appContext, httpSession, streamName, mediaName, indexKey);
					
					// initialize the index file
					index.init(appContext, httpSession, streamName, mediaName, indexKey, startDTS, endDTS, playbackDuration, timedTextRequest, queryString);

					((HTTPStreamerApplicationContextCupertinoStreamer)appContext).notifyVODListenerOnInit(index, appContext, httpSession, streamName, mediaName, indexKey);

					// The order is init, open, indexFile, then store, and each step is followed by
					// its listener callback, so a listener always sees the index in the state its
					// callback is named for.
					index.open();

					((HTTPStreamerApplicationContextCupertinoStreamer)appContext).notifyVODListenerOnOpen(index, appContext, httpSession, streamName, mediaName, indexKey);

					// index the media
					
					index.indexFile(httpSession);

					// put it into the map
					indexes.put(indexKey, index);
					
					// The transcoder VOD session is indexed only after the index is stored in the
					// map, so a failure here still reaches the cleanup below, which removes that
					// entry again.
					TranscoderVODSession transcoderVODSession = httpSession.getTranscoderVODSession();
					if (transcoderVODSession != null)
					{
						transcoderVODSession.index(appContext, queryString);
					}

					((HTTPStreamerApplicationContextCupertinoStreamer)appContext).notifyVODListenerOnIndex(index, appContext, httpSession, streamName, mediaName, indexKey);

					success = true;
				}
				catch (Exception e)
				{
					// The exception is logged and swallowed; the caller learns of the failure only
					// through the null return.
					WMSLoggerFactory.getLogger(HTTPStreamerAdapterCupertinoStreamer.class).warn(JSON.replace("O\\]ZXx\u007fkn}t`@qfe~wwYnlxlkiom-c`rNfmos,", 23 * 17), e);
				}

				// Removes a key that may already have been stored before a later step threw, and
				// closes the partly built index, ignoring any error from close.
				if (!success)
				{
					indexes.remove(indexKey);
					try { if (index != null) index.close(); } catch (Exception e) { }
					index = null;
				}
			}
		}

		return index;
	}

	public void updateLoggingValues()
	{
		super.updateLoggingValues();
		// Adds one global log value on top of the values the base class sets.
		WMSLoggerFactory.putGlobalLogValue(JSON.replace("4u)(4(2", 11 - 20),"http (cupertino)");
	}

	public void clearLoggingValues()
	{
		super.clearLoggingValues();
	}

	/**
	 * Live position is the end of the chunk; for example, start 10000 with duration 6000 gives
	 * 16000. A null chunk is ignored.
	 */
	public void logLiveChunk(LiveStreamPacketizerCupertinoChunk chunk)
	{
		if (chunk == null)
			return;
		
		synchronized(super.lock)
		{
			setStreamPosition(chunk.getStartTimecode() + chunk.getDuration());
		}
	}

	/**
	 * Tracks chunk order to detect seeks, under the base class lock shared with the position
	 * updates.
	 */
	public void logVODChunk(LiveStreamPacketizerCupertinoChunk chunk)
	{
		if (chunk == null)
			return;

		synchronized(super.lock)
		{
			long chunkIdx = chunk.getChunkIndex();
			long chunkTimecode = chunk.getStartTimecode();
			long chunkDuration = chunk.getDuration();

			// A jump in chunk numbers counts as a seek. For example, after chunk 4, chunk 7 first
			// moves the position to chunk 7's start and logs a seek, then moves it to the chunk's
			// end. Chunk 5 after 4 only moves it to the end.
			if (lastChunkIndex >= 0 && chunkIdx != lastChunkIndex+1)
			{
				setStreamPosition(chunkTimecode);
				WMSLoggerFactory.getLogger(ModuleCore.class).info(null, super.stream, JSON.replace("njm% /", 63 * 3), "seek", 200, super.stream.getName());
			}
			lastChunkIndex = chunkIdx;

			setStreamPosition(chunkTimecode + chunkDuration);
		}
		
	}

	// IHTTPSessionNotify interface
	public void notifyHTTPSessionCreate(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
	{
		// The passed session is cast to this class, so it must be a Cupertino session.
		appInstance.getModFunctions().onHTTPCupertinoStreamingSessionCreate((HTTPStreamerSessionCupertino)httpSession);
	}

	public void notifyHTTPSessionDestroy(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
	{
		appInstance.getModFunctions().onHTTPCupertinoStreamingSessionDestroy((HTTPStreamerSessionCupertino)httpSession);
	}
	
	/**
	 * Builds one index entry per usable transcoder VOD destination, keyed by a unique bitrate
	 * string. It can also add an extra audio-only entry for multibitrate playlists. Does nothing
	 * when the session has no transcoder VOD session.
	 */
	public void indexTranscoderVOD(IHTTPStreamerApplicationContext appContext, String queryStr)
	{
		TranscoderVODSession transcoderVODSession = this.getTranscoderVODSession();
		if(transcoderVODSession != null)
		{
			List<TranscoderVODDestination> vodDestinations = transcoderVODSession.getVODDestinations();
			
			int cupertinoTranscoderStringFormatId = ((HTTPStreamerApplicationContextCupertinoStreamer)appContext).getCodecStringFormatId();
			boolean autoCreateMultibitratePlaylist = ((HTTPStreamerApplicationContextCupertinoStreamer)appContext).isAutoCreateMultibitratePlaylist();
			
			// These are the session's own order list and map; entries are appended to them and
			// never cleared here.
			List<String> bitrateList = this.getTranscoderVODIndexDestinationsOrder();
			Map<String, HTTPStreamerCupertinoTranscoderVODDestinationIndex> indexItems = this.getTranscoderVODIndexDestinationsMap();
			
			HTTPStreamerCupertinoTranscoderVODIndex transcoderVODIndex = new HTTPStreamerCupertinoTranscoderVODIndex();
			
			int sourceAudioBitrate = transcoderVODSession.getAudioBitrate();
			int sourceVideoBitrate = transcoderVODSession.getVideoBitrate();
			MediaCodecInfoAudio codecInfoAudio = transcoderVODSession.getCodecInfoAudio();
			MediaCodecInfoVideo codecInfoVideo = transcoderVODSession.getCodecInfoVideo();
			
			// Records whether any entry is audio-only, and keeps the last destination that had
			// usable audio as the source for a synthesized audio-only entry.
			boolean containsAudioOnly = false;
			TranscoderVODDestination transcoderVODDestinationAudioOnly = null;
			int transcoderVODDestinationAudioOnlyBitrate = 0;
			String transcoderVODDestinationAudioOnlyCodec = "";
			
			Object lock = transcoderVODSession.getLock();
			// The new index is set on the session and all destinations are processed under the
			// transcoder session's lock.
			synchronized(lock)
			{
				this.setTranscoderVODIndex(transcoderVODIndex);
				
				for(TranscoderVODDestination transcoderVODDestination:vodDestinations)
				{
					TranscoderStreamDestination transcoderStreamDestination = transcoderVODDestination.getStreamDestination();
					if (transcoderStreamDestination == null)
						continue;

					TranscoderStreamDestinationAudio transcodeAudio = transcoderStreamDestination.getAudio();
					TranscoderStreamDestinationVideo transcodeVideo = transcoderStreamDestination.getVideo();
					
					HTTPStreamerCupertinoTranscoderVODDestinationIndex idx = new HTTPStreamerCupertinoTranscoderVODDestinationIndex();
					idx.setTranscoderVODDestination(transcoderVODDestination);
					
					// combined audio and video bitrate of this rendition
					int totalBitrate = 0;
					
					// A continue inside the audio or video checks skips the whole destination, not
					// just that track, so a destination with bad audio is dropped even when its
					// video is usable.
					if (transcodeAudio != null && !transcodeAudio.isDisable())
					{
						// Pass-through audio uses the source bitrate and the source codec string,
						// so both must be known.
						if (transcodeAudio.isPassThrough())
						{
							if (sourceAudioBitrate <= 0 || codecInfoAudio == null)
								continue;

							totalBitrate += sourceAudioBitrate;
							idx.isAudio = true;
							
							transcoderVODDestinationAudioOnly = transcoderVODDestination;
							transcoderVODDestinationAudioOnlyBitrate = sourceAudioBitrate;
							transcoderVODDestinationAudioOnlyCodec = codecInfoAudio.toCodecsStr();
							
							// Codec strings from the audio and video tracks are joined with commas
							// into one list.
							if (idx.codecStr.length() > 0)
								idx.codecStr += ",";
							idx.codecStr += codecInfoAudio.toCodecsStr();
						}
						else
						{
							// Transcoded audio is accepted only with a positive bitrate and codec
							// id 10.
							if (transcodeAudio.getBitrate() <= 0 || transcodeAudio.getCodec() != 10)
								continue;

							totalBitrate += transcodeAudio.getBitrate();
							idx.isAudio = true;
							
							transcoderVODDestinationAudioOnly = transcoderVODDestination;
							transcoderVODDestinationAudioOnlyBitrate = sourceAudioBitrate;
							transcoderVODDestinationAudioOnlyCodec = JSON.replace("1-j>.52-6", 78 + 46);
							
							if (idx.codecStr.length() > 0)
								idx.codecStr += ",";
							idx.codecStr += JSON.replace("dz?m#:?>#", 63 * 23);
						}
					}				
					
					// Video is counted only when the destination is not flagged audio-only.
					if (transcodeVideo != null && !transcodeVideo.isDisable() && !transcoderVODDestination.isAudioOnly())
					{
						if (transcodeVideo.isPassThrough())
						{
							if (sourceVideoBitrate <= 0 || codecInfoVideo == null)
								continue;

							totalBitrate += sourceVideoBitrate;
							idx.isVideo = true;
							
							if (idx.codecStr.length() > 0)
								idx.codecStr += ",";
							idx.codecStr += LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(codecInfoVideo, cupertinoTranscoderStringFormatId, false);
							
							// Resolution is set only when both display dimensions are positive.
							if (codecInfoVideo.getDisplayWidth() > 0 && codecInfoVideo.getDisplayHeight() > 0)
							{
								idx.resolutionStr = codecInfoVideo.getDisplayWidth()+"x"+codecInfoVideo.getDisplayHeight();
							}
						}
						else
						{
							// Transcoded video is accepted only with a positive bitrate and codec
							// id 7.
							if (transcodeVideo.getBitrate() <= 0 || transcodeVideo.getCodec() != 7)
								continue;

							totalBitrate += transcodeVideo.getBitrate();
							idx.isVideo = true;

							int profileId = TranscoderStreamUtils.videoProfileToId(transcodeVideo.getProfile());
							int profileNum = TranscoderStreamUtils.videoProfileIdToNumber(profileId);
							int levelNum = 0;
							// 640x360 is used only for the level estimate when the frame size
							// holder has no actual size; in that case resolutionStr is left unset.
							long videoWidth = 640;
							long videoHeight = 360;
							double videoFrameRate = 0;
							if (codecInfoVideo != null)
								videoFrameRate = codecInfoVideo.getFrameRate();
							// If the source codec info gives no frame rate, the transcoder's
							// source stream rate is used instead. A skip count divides it; for
							// example, 30 fps with a skip count of 2 gives 15.
							if (videoFrameRate <= 0)
								videoFrameRate = ((LiveStreamTranscoder)transcoderVODSession.getLiveStreamTranscoder()).getSourceStreamFrameRate();
							int videoFrameSkipCount = transcodeVideo.getSkipFrameCount();
							if (videoFrameSkipCount > 0)
								videoFrameRate = videoFrameRate / videoFrameSkipCount;
							
							TranscoderVideoFrameSizeHolder videoSizeHolder = transcoderVODDestination.getVideoFrameSizeHolder();
							if (videoSizeHolder != null && videoSizeHolder.getActualWidth() > 0 && videoSizeHolder.getActualHeight() > 0)
							{
								videoWidth = videoSizeHolder.getActualWidth();
								videoHeight = videoSizeHolder.getActualHeight();
								idx.resolutionStr = videoWidth+"x"+videoHeight;
							}								

							// The H.264 level is estimated from the frame size, frame rate and
							// target bitrate, then put into the codec string with the profile
							// number.
							levelNum = H264Utils.estimateLevel((int)videoWidth, (int)videoHeight, videoFrameRate, transcodeVideo.getBitrate());
							
							if (idx.codecStr.length() > 0)
								idx.codecStr += ",";
							idx.codecStr += LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(transcodeVideo.getCodec(), profileNum, levelNum, cupertinoTranscoderStringFormatId);
						}
					}
					
					// Destinations with no accepted track add nothing.
					if (totalBitrate <= 0)
						continue;
					
					if (idx.isAudio && !idx.isVideo)
						containsAudioOnly = true;

					// bump the bitrate until it no longer collides with an existing entry
					while (true)
					{
						// Bitrate keys are decimal strings and must be unique. For example, two
						// renditions that both come to 800000 are stored as 800000 and 800001.
						if (!indexItems.containsKey(totalBitrate+""))
						{
							idx.setBitrate(totalBitrate);
							bitrateList.add(totalBitrate + "");
							indexItems.put(totalBitrate + "", idx);
							break;
						}
						totalBitrate++;
					}
				}
			}
			
			// add in audio only rendition for multibitrate playlists
			if (autoCreateMultibitratePlaylist)
			{
				// The extra entry is added only when auto multibitrate playlists are on, no
				// audio-only entry exists yet and some destination had usable audio. It reuses
				// that destination, is flagged with addAudioOnlyParam and follows the same bitrate
				// bump rule.
				if (!containsAudioOnly && transcoderVODDestinationAudioOnly != null)
				{
					while (true)
					{
						if (!indexItems.containsKey(transcoderVODDestinationAudioOnlyBitrate+""))
						{
							HTTPStreamerCupertinoTranscoderVODDestinationIndex idx = new HTTPStreamerCupertinoTranscoderVODDestinationIndex();
							idx.setTranscoderVODDestination(transcoderVODDestinationAudioOnly);
							idx.addAudioOnlyParam = true;
							idx.setBitrate(transcoderVODDestinationAudioOnlyBitrate);
							bitrateList.add(transcoderVODDestinationAudioOnlyBitrate + "");
							indexItems.put(transcoderVODDestinationAudioOnlyBitrate + "", idx);
							// The entry keeps its default codec string when the recorded audio
							// codec string is empty.
							if (transcoderVODDestinationAudioOnlyCodec.length() > 0)
								idx.codecStr = transcoderVODDestinationAudioOnlyCodec;
							break;
						}

						transcoderVODDestinationAudioOnlyBitrate++;
					}
				}
			}			
		}
	}
}
