/*
 * Reassembles a repeated DVR live stream's video bytes into fixed-size chunks and applies each
 * finished chunk to the stream's DVR stream manager. init resolves the stream name, the packetizer
 * name and the debug flag. addVideoData buffers bytes under a lock until chunkSize is reached,
 * decodes the chunk into a DvrRepeaterHolder and dispatches on its repeater type to manifest,
 * purge, state, heartbeat or reset calls. Audio and data bytes are only counted. A pending reset,
 * set at construction and by close, makes the next video call rebuild the live stream packetizer
 * as a repeater edge before it processes the chunk.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrManifestEntryRangeGroup;
import com.lanteza.wms.dvr.DvrStreamManagerBase;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamId;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.NullLiveReceiver;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

public class DvrLiveRepeaterReceiver extends NullLiveReceiver
{
	private static final Class<DvrLiveRepeaterReceiver> logClass = DvrLiveRepeaterReceiver.class;

	private boolean debugLogging = false;

	private IMediaStream stream = null;
	private byte[] videoBuffer =	null;
	private String streamName =	null;
	private String liveStreamPacketizer =	null;
	private IApplicationInstance appInstance = null;
	/**
	 * Starts true, so the first addVideoData call recreates the packetizer; it is read and written
	 * only under lock.
	 */
	private boolean resetPending = true;
	/**
	 * True means the missing-secret error has not been logged yet; it is cleared after the first
	 * report, so that error appears once per receiver.
	 */
	private boolean encryptionErrorReported = true;

	/**
	 * Guards resetPending, videoBuffer and videoLevel across addVideoData, getVideoMissing and
	 * internalResetStream.
	 */
	private Object lock = new Object();

	@Override
	public void init(IMediaStream s)
	{
		super.init(s);
		this.stream = s;

		appInstance = s.getStreams().getAppInstance();
		// A boolean DVR property of the application turns on debug logging, falling back to the
		// field's initial false.
		debugLogging = appInstance.getDvrProperties().getPropertyBoolean(Base64.subSequence(-41 - -62, ""), debugLogging);

		streamName = this.stream.getName();

		// The stream name is parsed as a media caster id, and only its name part is used from here
		// on.
		MediaCasterStreamId mci = MediaCasterItem.parseIdString(streamName);

		String streamNameOrig = mci.getName();
		if (streamNameOrig.indexOf(Base64.subSequence(-7 - -19, "")) >= 0)
		{
			// encoded names are decoded; if decoding fails the full stream name is kept
			String unencodedName = LiveMediaStreamURL.decodeURLToStreamName(streamNameOrig);
			if (unencodedName != null)
				streamName = unencodedName;

		}
		else
		{
			streamName = streamNameOrig;
		}

		// Captured once; the same packetizer name is used for removal, recreation and the DVR
		// manager lookup.
		liveStreamPacketizer = this.stream.getLiveStreamPacketizer();

		if (debugLogging)
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.replace("", 1434 / 246), JSON.replace("", 29 + 121), getContextStr(), streamName, liveStreamPacketizer));

	}

	/**
	 * Builds the log prefix from the application name, instance name and stream name; before init,
	 * when appInstance is still null, a fixed prefix plus streamName is used.
	 */
	public String getContextStr()
	{
		String result;
		if (appInstance != null)
			result = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamName;
		else
			result = Base64.subSequence(1237 / 229, "") + streamName;

		return result;
	}

	/**
	 * Only sets the flag; the packetizer is rebuilt later by the next addVideoData call, outside
	 * this lock.
	 */
	protected void internalResetStream()
	{
		WMSLoggerFactory.getLogger(logClass).info(JSON.replace("", 17 * 13)+getContextStr()+""+liveStreamPacketizer+"");

		synchronized(lock)
		{
			resetPending = true;
		}
	}

	@Override
	public void close()
	{
		super.close();

		WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.replace("", 21 * 25), JSON.replace("", 504 / 80), getContextStr()));

		// The packetizer is removed first and a reset is then marked, so any video arriving after
		// close gets a freshly created packetizer.
		stream.getStreams().removeLiveStreamPacketizer(streamName, liveStreamPacketizer);
		internalResetStream();
	}

	@Override
	public void resetTimecodes()
	{
		super.resetTimecodes();

		WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.subSequence(27 - 5, ""), JSON.replace("", -6 - 35), getContextStr()));
	}

	/**
	 * Removes and recreates the packetizer (create flag true) while holding the stream map's
	 * packetizer lock, so no other thread can slip in between the remove and the create. Failures
	 * are logged and not thrown, so the video path goes on.
	 */
	private final void recreateLiveStreamPacketizer()
	{
		MediaStreamMap streams = stream.getStreams();

		WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.replace("", 35 * 59), JSON.replace("", 890 / 227), getContextStr(), streamName, liveStreamPacketizer));

		try
		{
			synchronized (streams.getLiveStreamPacketizerLock())
			{
				streams.removeLiveStreamPacketizer(streamName, liveStreamPacketizer);

				ILiveStreamPacketizer streamPacketizer = streams.getLiveStreamPacketizer(streamName, liveStreamPacketizer, true);

				streamPacketizer.setRepeaterEdge(true);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.subSequence(842 / 124, "")+e.toString());
		}
	}

	/**
	 * Bytes still needed to finish the current chunk; for example chunkSize 1000 and audioLevel
	 * 300 give 700.
	 */
	public int getAudioMissing(int chunkSize)
	{
		return chunkSize - super.audioLevel;
	}

	public int getDataMissing(int chunkSize)
	{
		return chunkSize - super.dataLevel;
	}

	public int getVideoMissing(int chunkSize)
	{
		synchronized(lock)
		{
			return chunkSize - super.videoLevel;
		}
	}

	/**
	 * Only counts bytes; on reaching chunkSize the level wraps to 0 and any overshoot is dropped,
	 * so level 900 plus len 200 with chunkSize 1000 gives 0, not 100.
	 */
	public void addAudioData(byte[] bytes, int offset, int len, int chunkSize, long absTime)
	{
		super.audioLevel += len;
		if (super.audioLevel >= chunkSize)
			super.audioLevel = 0;
	}

	public void addDataData(byte[] bytes, int offset, int len, int chunkSize, long absTime)
	{
		super.dataLevel += len;
		if (super.dataLevel >= chunkSize)
			super.dataLevel = 0;

	}

	/**
	 * Appends a piece of a serialized repeater chunk; only when a whole chunk of chunkSize bytes
	 * has arrived is it decoded and applied.
	 */
	public void addVideoData(byte[] bytes, int offset, int len, int chunkSize, long absTime)
	{
		boolean streamPacketizerReset = false;
		byte[] bytesToAdd = null;
		synchronized(lock)
		{
			// A pending reset throws away any partly filled buffer, so the next chunk is assembled
			// from scratch.
			if (resetPending)
			{
				streamPacketizerReset = true;
				videoBuffer = null;
				resetPending = false;
			}

			if (videoBuffer == null)
			{
				videoBuffer = new byte[chunkSize];
				super.videoLevel = 0;
			}

			try
			{
				// If the copy throws, the error is logged and videoLevel still advances by len
				// below.
				System.arraycopy(bytes, offset, videoBuffer, super.videoLevel, len);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(JSON.replace("", 934 / 191)+getContextStr()+""+liveStreamPacketizer+"", e);
			}
			super.videoLevel += len;
			// Hands the buffer off once full; for example chunkSize 4096 filled by two 2048-byte
			// pieces is handed off on the second call, and the next call allocates a new buffer.
			if (super.videoLevel >= chunkSize)
			{
				bytesToAdd = videoBuffer;
				super.videoLevel = 0;
				videoBuffer = null;
			}
		}

		// Runs after lock is released, so getVideoMissing and internalResetStream are not blocked
		// while the packetizer is rebuilt.
		if (streamPacketizerReset)
			recreateLiveStreamPacketizer();

		try
		{
			if (bytesToAdd != null)
			{
				// Looked up with create set to true for each completed chunk; only a
				// DvrStreamManagerBase instance is used, otherwise the chunk is dropped.
				IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, liveStreamPacketizer, streamName, true);
				if (dvrStreamManager != null && dvrStreamManager instanceof DvrStreamManagerBase)
				{
					dvrStreamManager.touch(System.currentTimeMillis());

					String encryptionRepeaterSharedSecret = dvrStreamManager.getEncryptionRepeaterSharedSecret();
					String defaultSharedKey = dvrStreamManager.getApplicationInstance().getProperties().getPropertyStr(JSON.replace("", 21 + 95), null);
					// An encrypted-looking chunk with no repeater shared secret configured is
					// dropped instead of decoded.
					if (DvrRepeaterHolder.sniffForEncryption(bytesToAdd, 0, bytesToAdd.length) && StringUtils.isEmpty(encryptionRepeaterSharedSecret))
					{
						if (encryptionErrorReported)
						{
							WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.subSequence(-4 - 17, ""), Base64.subSequence(641 / 211, ""), getContextStr(), JSON.replace("", -29 - -4)));
							encryptionErrorReported = false;
						}
					}
					else
					{
						// Decoding uses both the repeater secret and the application's default
						// shared key; a null holder drops the chunk without logging.
						DvrRepeaterHolder holder = DvrRepeaterHolder.deserialize(bytesToAdd, 0, bytesToAdd.length, encryptionRepeaterSharedSecret, defaultSharedKey);
						if (holder != null)
						{
							String versionedStreamName = holder.getVersionedStreamName();

							if (debugLogging)
								WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.subSequence(59 + 67, ""), getContextStr(), versionedStreamName, DvrRepeaterHolder.repeaterTypeToString(holder.getRepeaterType()), holder));

							MediaStreamMap streams = this.stream.getStreams();
							// Type 1 is ignored; unknown types are logged as errors and otherwise
							// ignored.
							switch(holder.getRepeaterType())
							{
								case 1 :
									break;
								case 4 :
									dvrStreamManager.initialManifest(versionedStreamName, holder.getManifest());
									break;
								case 9 :
									dvrStreamManager.initialAttributes(versionedStreamName, holder.getDVRWindow());
									break;
								case 5 :
									dvrStreamManager.addManifestEntries(versionedStreamName, holder.getManifestEntries(), holder.getOriginRepeaterContext());
									break;
								case 6 :
								{
									DvrManifestEntryRangeGroup entryRangeGroup = holder.getEntryRanges();

									if (debugLogging) WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.subSequence(43 * 3, ""), getContextStr(), versionedStreamName, DvrRepeaterHolder.repeaterTypeToString(holder.getRepeaterType()), entryRangeGroup));

									dvrStreamManager.purgeManifestEntries(versionedStreamName, entryRangeGroup);
								}
								break;
								case 100 :
								{
									String repeaterMessage = holder.getRepeaterMessage();
									// One message rebuilds the packetizer inline, as
									// recreateLiveStreamPacketizer does but without its own catch,
									// so failures reach the outer catch; another adds a heartbeat
									// item, and any other message is ignored.
									if (repeaterMessage.equals(Base64.subSequence(111 - 107, "")))
									{
										synchronized (streams.getLiveStreamPacketizerLock())
										{
											streams.removeLiveStreamPacketizer(streamName, liveStreamPacketizer);
											ILiveStreamPacketizer streamPacketizer = streams.getLiveStreamPacketizer(streamName, liveStreamPacketizer, true);
											streamPacketizer.setRepeaterEdge(true);
											IDvrStreamManager packetizerStreamManager = (IDvrStreamManager)streamPacketizer;
										}
									}
									else if (repeaterMessage.equals(JSON.replace("", 1335 / 192)))
									{
										dvrStreamManager.addRepeaterHeartBeatItem();
									}
								}
								break;
								case 8 :
									dvrStreamManager.initialManifestEnd(versionedStreamName);
									break;
								case 7 :
								{
									if (debugLogging) WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.replace("", -13 - 58), getContextStr(), versionedStreamName, DvrRepeaterHolder.repeaterTypeToString(holder.getRepeaterType()), holder.getState()));
									dvrStreamManager.stateChange(versionedStreamName, holder.getState());
								}
								break;
								case 10 :
								{
									if (debugLogging) WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.replace("", -58 - -45), getContextStr(), versionedStreamName, DvrRepeaterHolder.repeaterTypeToString(holder.getRepeaterType())));
									dvrStreamManager.removeStreamStore(versionedStreamName);
								}
								break;
								case 3 :
									if (debugLogging) WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.subSequence(-1 - -54, ""), getContextStr(), versionedStreamName, DvrRepeaterHolder.repeaterTypeToString(holder.getRepeaterType())));
									// Resets the DVR stream manager; the packetizer is left as it
									// is.
									dvrStreamManager.resetStream();
									break;
								default :
									WMSLoggerFactory.getLogger(logClass).error(Base64.subSequence(82 - 40, "")+holder.getRepeaterType()+""+getContextStr()+""+liveStreamPacketizer+"");
									break;
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			// Any failure while applying the chunk is logged and the chunk is lost; the receiver
			// keeps accepting data.
			WMSLoggerFactory.getLogger(logClass).error(JSON.replace("", 51 * 47)+getContextStr()+JSON.replace("", 49 - 52), e);
		}

	}

}
