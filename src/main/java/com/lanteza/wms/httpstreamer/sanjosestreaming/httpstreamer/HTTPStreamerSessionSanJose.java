/*
 * Holds the per-client state of one San Jose HTTP streaming session: a map of stream indexes keyed
 * by index-file key, the number of the last VOD chunk seen, and the stream names that have already
 * had a first ABST request. getIndex and getIndexLive look an index up in the map and, on a miss,
 * build, open and index a new one while holding the map's monitor, so one key ends up with one
 * cached index. shutdown empties the map and closes every index before the base shutdown runs. The
 * chunk-logging methods move the stream position under the base lock. indexTranscoderVOD turns the
 * transcoder session's destinations into a table of variants keyed by bitrate.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer;

import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionNotify;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.HTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.HTTPStreamerSanJoseLiveIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.HTTPStreamerSanJoseTranscoderVODDestinationIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.HTTPStreamerSanJoseTranscoderVODIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.IHTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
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
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * HTTP streamer session for San Jose streaming. Keeps the stream indexes and the ABST request state of one client session.
 */
public class HTTPStreamerSessionSanJose extends HTTPStreamerSessionBase implements IHTTPSessionNotify
{
	/**
	 * Indexes keyed by stream index-file key; every read and write of the map synchronizes on the
	 * map itself.
	 */
	private Map<String, IHTTPStreamerSanJoseIndex> indexMap = new HashMap<String, IHTTPStreamerSanJoseIndex>();
	/**
	 * Chunk index of the last VOD chunk logged, -1 until the first one, so the first chunk is
	 * never treated as a seek.
	 */
	private long lastChunkIndex = -1;
	/**
	 * Stream names passed to addFirstABSTRequest; guarded by its own monitor, separate from the
	 * index map.
	 */
	private Set<String> firstABSTRequests = new HashSet<String>();

	public HTTPStreamerSessionSanJose()
	{
		super();
		connectionHolder.setConnectionType(4);

		// default protocol and timeout
		setSessionProtocol(2);
		setSessionTimeout(20000);
	}

	/**
	 * Copies the indexes out and clears the map under its lock, then closes them after the lock is
	 * released, so the map monitor is not held while each index closes.
	 */
	private final void closeAllIndexes()
	{
		List<IHTTPStreamerSanJoseIndex> indexList = new ArrayList<IHTTPStreamerSanJoseIndex>();
		synchronized (indexMap)
		{
			indexList.addAll(indexMap.values());
			indexMap.clear();
		}

		Iterator<IHTTPStreamerSanJoseIndex> iterator = indexList.iterator();
		while (iterator.hasNext())
		{
			IHTTPStreamerSanJoseIndex index = (IHTTPStreamerSanJoseIndex) iterator.next();
			index.close();
		}
	}

	public void shutdown()
	{
		// Indexes are closed before the base shutdown runs.
		closeAllIndexes();

		super.shutdown();

		// The disconnect entry is logged only for sessions that passed validation; the logging
		// values are set just for this entry and cleared right after it.
		if (isValidated())
		{
			updateLoggingValues();
			WMSLoggerFactory.getLoggerObj(getAppInstance()).info(null, null, JSON.replace("", 154 / 35), "disconnect", 200, getSessionId());
			clearLoggingValues();
		}
	}

	public boolean containsIndex(String id)
	{
		boolean ret = false;
		synchronized (indexMap)
		{
			ret = indexMap.containsKey(id);
		}
		return ret;
	}

	/**
	 * Builds a live index with no time range (start 0, end -1, step 0) and no timed-text request
	 * or transcoder map, then opens and indexes it. Any exception is logged, and the partly built
	 * index is closed with close errors ignored, so the caller gets either a ready index or null.
	 * Static: it never touches a session's map.
	 */
	public static IHTTPStreamerSanJoseIndex createIndexLive(IHTTPStreamerApplicationContext appCtx, IHTTPStreamerSession httpStreamerSession, String fileName, String formatName, String streamIndexFileKey)
	{
		IHTTPStreamerSanJoseIndex index = null;

		boolean isReady = false;
		try
		{
			index = new HTTPStreamerSanJoseLiveIndex();
			index.init(appCtx, httpStreamerSession, fileName, formatName, streamIndexFileKey, 0L, -1L, 0L, null, null);
			index.open();
			index.indexFile(httpStreamerSession);
			isReady = true;
		} catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.class).warn(JSON.replace("", 82 + 30), e);
		}

		if (!isReady)
		{
			try
			{
				if (index != null)
					index.close();
			} catch (Exception e)
			{
			}
			index = null;
		}

		return index;
	}

	public IHTTPStreamerSanJoseIndex getIndexLive(IHTTPStreamerApplicationContext appCtx, IHTTPStreamerSession httpStreamerSession, String fileName, String formatName, String streamIndexFileKey)
	{
		IHTTPStreamerSanJoseIndex index = null;

		IHTTPStreamerSanJoseIndex indexRet = null;
		synchronized (indexMap)
		{
			indexRet = (IHTTPStreamerSanJoseIndex) indexMap.get(streamIndexFileKey);
			if (indexRet != null)
			{
				if (httpStreamerSession != null)
				{
					// For an HTTP origin session, a cached index whose media list needs reloading
					// is dropped from the map and rebuilt below instead of being reused.
					if (httpStreamerSession.isHTTPOrigin() && indexRet.isReloadMediaList())
					{
						indexRet = null;
						indexMap.remove(streamIndexFileKey);
					}
				}
			}

			if (indexRet != null)
				index = indexRet;
			else
			{
				// Creation runs while the map is locked, so two requests for the same key cannot
				// both build an index; a failed build returns null, is not cached, and is tried
				// again on the next call.
				index = createIndexLive(appCtx, httpStreamerSession, fileName, formatName, streamIndexFileKey);

				if (index != null)
					indexMap.put(streamIndexFileKey, index);
			}
		}

		return index;
	}

	/**
	 * VOD counterpart of getIndexLive. It returns the cached index for the key, or builds an index
	 * over the given time range, step and timed-text request. If the session has a transcoder VOD
	 * session, that session is indexed with tcVodMap as well. On any exception the new index is
	 * closed and null is returned. Unlike the live path, a cached index is never dropped for
	 * reloading.
	 */
	public IHTTPStreamerSanJoseIndex getIndex(IHTTPStreamerApplicationContext appCtx, IHTTPStreamerSession httpStreamerSession, String fileName, String formatName, String streamIndexFileKey, long startTime, long endTime, long step,
			TimedTextRequest timedTextRequest, String tcVodMap)
	{
		boolean isReady = false;

		appCtx.getAppInstance();

		IHTTPStreamerSanJoseIndex index = null;

		IHTTPStreamerSanJoseIndex indexRet = null;
		synchronized (indexMap)
		{
			indexRet = (IHTTPStreamerSanJoseIndex) indexMap.get(streamIndexFileKey);

			if (indexRet != null)
			{
				index = indexRet;
			} else
			{

				try
				{
					index = new HTTPStreamerSanJoseIndex();
					index.init(appCtx, httpStreamerSession, fileName, formatName, streamIndexFileKey, startTime, endTime, step, timedTextRequest, tcVodMap);
					index.open();
					index.indexFile(httpStreamerSession);

					TranscoderVODSession tcVODSession = httpStreamerSession.getTranscoderVODSession();
					if (tcVODSession != null)
					{
						tcVODSession.index(appCtx, tcVodMap);
					}

					// Cached only after transcoder indexing succeeds, so a failure there leaves
					// nothing in the map and the next call retries.
					indexMap.put(streamIndexFileKey, index);
					isReady = true;
				} catch (Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.class).warn(JSON.replace("", 689 / 115), e);
				}

				if (!isReady)
				{
					try
					{
						if (index != null)
							index.close();
					} catch (Exception e)
					{
					}

					index = null;
				}
			}
		}

		return index;
	}

	public void updateLoggingValues()
	{
		super.updateLoggingValues();
		WMSLoggerFactory.putGlobalLogValue(JSON.replace("", 27 * 15), "http (sanjose)");
	}

	public void clearLoggingValues()
	{
		super.clearLoggingValues();
	}

	/**
	 * Moves the stream position to the end of the chunk: start 10000 with duration 4000 gives
	 * 14000. A null chunk is ignored.
	 */
	public void logLiveChunk(LiveStreamPacketizerSanJoseChunk chunk)
	{
		if (chunk == null)
			return;

		synchronized (lock)
		{
			setStreamPosition((chunk.getStartTimecode() + chunk.getDuration()));
		}
	}

	/**
	 * Updates the position as for live chunks, and also detects seeks. If the chunk does not
	 * directly follow the last one logged, for example chunk 12 after chunk 7, the position is
	 * first set to the chunk's start and a seek entry is logged. Chunk 8 after chunk 7 logs
	 * nothing extra.
	 */
	public void logVODChunk(LiveStreamPacketizerSanJoseChunk chunk)
	{
		if (chunk == null)
			return;

		synchronized (lock)
		{
			long chunkIndex = chunk.getChunkIndex();
			long startTimecode = chunk.getStartTimecode();
			long duration = chunk.getDuration();
			if (lastChunkIndex >= 0)
			{
				if (chunkIndex != lastChunkIndex + 1)
				{
					setStreamPosition(startTimecode);
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, JSON.replace("", 399 / 90), "seek", 200, stream.getName());
				}
			}
			// Recorded before the position update, so the next call compares against this chunk.
			lastChunkIndex = chunkIndex;

			setStreamPosition(startTimecode + duration);

		}
	}

	/**
	 * True until addFirstABSTRequest has been called with this name for this session.
	 */
	public boolean isFirstABSTRequest(String abstStreamName)
	{
		synchronized (firstABSTRequests)
		{
			return !firstABSTRequests.contains(abstStreamName);
		}
	}

	public void addFirstABSTRequest(String abstStreamName)
	{
		synchronized (firstABSTRequests)
		{
			firstABSTRequests.add(abstStreamName);
		}
	}

	/**
	 * Hands the session to the application's module callbacks; the argument is cast, so it must be
	 * a HTTPStreamerSessionSanJose.
	 */
	public void notifyHTTPSessionCreate(IApplicationInstance appInstance, IHTTPStreamerSession httpStreamerSession)
	{
		appInstance.getModFunctions().onHTTPSanJoseStreamingSessionCreate((HTTPStreamerSessionSanJose) httpStreamerSession);
	}

	public void notifyHTTPSessionDestroy(IApplicationInstance appInstance, IHTTPStreamerSession httpStreamerSession)
	{
		appInstance.getModFunctions().onHTTPSanJoseStreamingSessionDestroy((HTTPStreamerSessionSanJose) httpStreamerSession);
	}

	/**
	 * Does nothing without a transcoder VOD session. Each destination that has usable audio or
	 * video becomes one variant, keyed by its total bitrate as a string, and is appended to the
	 * session's destination order list and map. Destinations without a stream destination, or
	 * failing an audio or video check, are skipped. The transcoder session's lock is held while
	 * the new index is installed and the destinations are walked.
	 */
	public void indexTranscoderVOD(IHTTPStreamerApplicationContext streamerContext, String tsStreamMapName)
	{
		TranscoderVODSession tcVODSession = getTranscoderVODSession();
		if (tcVODSession != null)
		{
			List<TranscoderVODDestination> vodDestinations = tcVODSession.getVODDestinations();
			List<String> tcDestOrder = getTranscoderVODIndexDestinationsOrder();
			Map<String, HTTPStreamerSanJoseTranscoderVODDestinationIndex> tcDestMap = getTranscoderVODIndexDestinationsMap();

			HTTPStreamerSanJoseTranscoderVODIndex tcIndex = new HTTPStreamerSanJoseTranscoderVODIndex();

			int sourceAudioBitrate = tcVODSession.getAudioBitrate();
			int sourceVideoBitrate = tcVODSession.getVideoBitrate();
			MediaCodecInfoAudio sourceAudioCodec = tcVODSession.getCodecInfoAudio();
			MediaCodecInfoVideo sourceVideoCodec = tcVODSession.getCodecInfoVideo();

			Object lock = tcVODSession.getLock();
			synchronized (lock)
			{
				// The index is installed before it is filled; its maxWidth and maxHeight grow as
				// variants are added below.
				setTranscoderVODIndex(tcIndex);

				Iterator<TranscoderVODDestination> iterator = vodDestinations.iterator();
				while (iterator.hasNext())
				{
					TranscoderVODDestination vodDestination = iterator.next();

					TranscoderStreamDestination streamDestination = vodDestination.getStreamDestination();
					if (streamDestination == null)
						continue;

					TranscoderStreamDestinationAudio tcAudio = streamDestination.getAudio();
					TranscoderStreamDestinationVideo tcVideo = streamDestination.getVideo();

					HTTPStreamerSanJoseTranscoderVODDestinationIndex destinationInfo = new HTTPStreamerSanJoseTranscoderVODDestinationIndex();
					destinationInfo.setTranscoderVODDestination(vodDestination);

					int totalVariantBitrate = 0;

					// Pass-through audio takes the source bitrate and needs a known source codec.
					// Transcoded audio needs a positive bitrate and the one codec id checked here.
					// Failing either check skips the whole destination, even when its video would
					// qualify.
					if (tcAudio != null && !tcAudio.isDisable())
					{
						if (tcAudio.isPassThrough())
						{
							if (sourceAudioBitrate > 0 && sourceAudioCodec != null)
							{
								totalVariantBitrate += sourceAudioBitrate;
								destinationInfo.isAudio = true;
							} else
							{
								continue;
							}
						} else
						{
							if (tcAudio.getBitrate() <= 0 || tcAudio.getCodec() != 10)
							{
								continue;
							}

							totalVariantBitrate += tcAudio.getBitrate();

							destinationInfo.isAudio = true;
							destinationInfo.isAudioTranscode = true;
						}
					}

					// Video counts only for destinations that are not audio-only. The same
					// pass-through and transcode rules apply, and transcoded video must also have
					// the one codec id checked here.
					if (tcVideo != null && !tcVideo.isDisable() && !vodDestination.isAudioOnly())
					{
						if (tcVideo.isPassThrough())
						{
							if (sourceVideoBitrate > 0 && sourceVideoCodec != null)
							{
								totalVariantBitrate += sourceVideoBitrate;
								destinationInfo.isVideo = true;

								// Pass-through keeps the source display size only when both
								// dimensions are positive; otherwise the destination's width and
								// height are left as they are.
								if (sourceVideoCodec.getDisplayWidth() > 0 && sourceVideoCodec.getDisplayHeight() > 0)
								{
									destinationInfo.width = sourceVideoCodec.getDisplayWidth();
									destinationInfo.height = sourceVideoCodec.getDisplayHeight();
								}
							} else
							{
								continue;
							}
						} else
						{
							if (tcVideo.getBitrate() <= 0 || tcVideo.getCodec() != 7)
							{
								continue;
							}

							totalVariantBitrate += tcVideo.getBitrate();

							destinationInfo.isVideo = true;
							destinationInfo.isVideoTranscode = true;
							destinationInfo.profile = TranscoderStreamUtils.videoProfileIdToNumber(TranscoderStreamUtils.videoProfileToId(tcVideo.getProfile()));

							// The frame rate comes from the source codec. When that is missing or
							// not positive, it falls back to the live transcoder's source frame
							// rate. It is then divided by the skip count: 30 fps with a skip count
							// of 2 gives 15.
							destinationInfo.frameRate = sourceVideoCodec == null ? 0.0 : sourceVideoCodec.getFrameRate();
							if (destinationInfo.frameRate <= 0.0)
								destinationInfo.frameRate = ((LiveStreamTranscoder) tcVODSession.getLiveStreamTranscoder()).getSourceStreamFrameRate();

							int skipFrameCount = tcVideo.getSkipFrameCount();
							if (skipFrameCount > 0)
								destinationInfo.frameRate /= skipFrameCount;

							@SuppressWarnings("unused")
							int streamProfile = TranscoderStreamUtils.videoProfileIdToNumber(TranscoderStreamUtils.videoProfileToId(tcVideo.getProfile()));

							// Defaults to 640x360 unless the frame size holder reports a positive
							// actual width and height.
							destinationInfo.width = 640;
							destinationInfo.height = 360;

							TranscoderVideoFrameSizeHolder videoFrameSizeHolder = vodDestination.getVideoFrameSizeHolder();
							if (videoFrameSizeHolder != null)
							{
								if (videoFrameSizeHolder.getActualWidth() > 0 && videoFrameSizeHolder.getActualHeight() > 0)
								{
									destinationInfo.width = (int) videoFrameSizeHolder.getActualWidth();
									destinationInfo.height = (int) videoFrameSizeHolder.getActualHeight();
								}
							}

							// The level is estimated from the final size and frame rate and from
							// the video bitrate alone, not the audio-plus-video total.
							destinationInfo.level = H264Utils.estimateLevel(destinationInfo.width, destinationInfo.height, destinationInfo.frameRate, tcVideo.getBitrate());
						}
					}

					// A destination with neither usable audio nor usable video has a total of 0
					// and is left out.
					if (totalVariantBitrate <= 0)
						continue;

					// Keeps the largest frame area seen so far: 1280x720 (921600) replaces 640x360
					// (230400).
					if ((destinationInfo.width * destinationInfo.height) > (tcIndex.maxWidth * tcIndex.maxHeight))
					{
						tcIndex.maxWidth = destinationInfo.width;
						tcIndex.maxHeight = destinationInfo.height;
					}

					// bitrates are used as keys, so bump until unique
					while (tcDestMap.containsKey("" + totalVariantBitrate))
						totalVariantBitrate++;

					// After bumping, two 800000 variants become 800000 and 800001; the bumped
					// value is both the variant's bitrate and its key in the order list and map.
					destinationInfo.setBitrate(totalVariantBitrate);

					tcDestOrder.add("" + totalVariantBitrate);
					tcDestMap.put("" + totalVariantBitrate, destinationInfo);
				}

			}
		}
	}
}
