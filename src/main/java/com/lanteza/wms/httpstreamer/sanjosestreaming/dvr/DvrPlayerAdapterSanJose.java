package com.lanteza.wms.httpstreamer.sanjosestreaming.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkToAMFPacketParser;
import com.lanteza.wms.dvr.DvrManifestCodecEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrManifestOnMetadataEntry;
import com.lanteza.wms.dvr.DvrPlayerAdapterBase;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.DvrStreamStoreBase;
import com.lanteza.wms.dvr.DvrTimeScaleUtils;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrMbrShiftedEntry;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.IHTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamingSanJoseBlock;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJoseEncryptor;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJosePacketHolder;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJoseTSHolder;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseRandomAccessBuffer;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseUtilities;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class DvrPlayerAdapterSanJose extends DvrPlayerAdapterBase
{
	private static final Class<DvrPlayerAdapterSanJose> loggerClass = DvrPlayerAdapterSanJose.class;
	public static final String SAN_JOSE_DVR_MEDIA_PREFIX = "";

	/**
	 * When non-null, encryptAndAppendTSHolder replaces each block with the encrypted bytes
	 * returned from here before adding it to the chunk.
	 */
	private SanJoseEncryptor encryptor = null;

	/**
	 * Written as the bootstrap version of each box and then incremented, so successive boxes from
	 * one adapter instance carry 0, 1, 2 and so on.
	 */
	private int sequenceCounter = 0;

	/**
	 * Later sources win. The base adapter's value is the default, a boolean property from the HTTP
	 * context's properties can override it, and a DVR property of the application instance, when
	 * there is one, overrides both.
	 */
	@Override
	protected boolean isDebug(IHTTPStreamerApplicationContext httpContext)
	{
		boolean isDebug = super.isDebug(httpContext);

		if (httpContext != null)
		{
			isDebug = httpContext.getProperties().getPropertyBoolean(Base64.subSequence(53 * 25, ""), isDebug);

			if (httpContext.getAppInstance() != null)
				isDebug = httpContext.getAppInstance().getDvrProperties().getPropertyBoolean(JSON.replace("", 65 + 40), isDebug);
		}

		return isDebug;
	}

	/**
	 * Audio (type 8) and video (type 9) holders flagged as codec config are dropped, so config
	 * packets inside the stored chunks never reach the chunk. The config packets built by
	 * generateVideoConfigHolder and generateAudioConfigHolder are created with the flag false and
	 * therefore pass. Any other type, data included, is always appended. A null block from
	 * holderToRTMPBlock drops the packet.
	 */
	private final void appendPacketHolder(LiveStreamPacketizerSanJoseChunk chunk, SanJosePacketHolder inPacketHolder)
	{
		byte[] block = null;
		SanJoseTSHolder tsHolder = null;

		if (inPacketHolder.getType() == 8)
		{
			if (!inPacketHolder.isCodecConfig())
			{
				block = SanJoseUtilities.holderToRTMPBlock(inPacketHolder);
				if (block != null)
				{
					tsHolder = new SanJoseTSHolder(inPacketHolder.getType(), inPacketHolder.getCodec(), block, 0, block.length, inPacketHolder.getTimecode());
					// Carries the source holder's data length, which addBlockToChunk adds to the
					// chunk's data size separately from the block length.
					tsHolder.setDataLen(inPacketHolder.getDataLen());
					// append to list
					encryptAndAppendTSHolder(chunk, tsHolder);
				}
			}
		}
		else if (inPacketHolder.getType() == 9)
		{
			if (!inPacketHolder.isCodecConfig())
			{
				block = SanJoseUtilities.holderToRTMPBlock(inPacketHolder);
				if (block != null)
				{
					tsHolder = new SanJoseTSHolder(inPacketHolder.getType(), inPacketHolder.getCodec(), block, 0, block.length, inPacketHolder.getTimecode());
					tsHolder.setDataLen(inPacketHolder.getDataLen());
					// Only video holders carry the key-frame flag, which addBlockToChunk uses to
					// count key frames.
					if (inPacketHolder.getType() == 9)
						tsHolder.setKey(inPacketHolder.isKey());
					// append to list
					encryptAndAppendTSHolder(chunk, tsHolder);
				}
			}
		}
		else
		{
			block = SanJoseUtilities.holderToRTMPBlock(inPacketHolder);
			if (block != null)
			{
				tsHolder = new SanJoseTSHolder(inPacketHolder.getType(), inPacketHolder.getCodec(), block, 0, block.length, inPacketHolder.getTimecode());
				tsHolder.setDataLen(inPacketHolder.getDataLen());
				encryptAndAppendTSHolder(chunk, tsHolder);
			}
		}
	}

	/**
	 * A null holder is ignored. With an encryptor, the range offset..offset+len is encrypted and
	 * the holder is pointed at the whole returned array, at offset 0 with its full length. A null
	 * result from encryptChunk leaves the plain block in place, and the holder is added to the
	 * chunk either way.
	 */
	private final void encryptAndAppendTSHolder(LiveStreamPacketizerSanJoseChunk chunk, SanJoseTSHolder tsHolder)
	{
		if (tsHolder != null)
		{
			if (this.encryptor != null)
			{
				byte[] block = tsHolder.getBlock();
				int offset = tsHolder.getOffset();
				int len = tsHolder.getLen();

				byte[] eblock = this.encryptor.encryptChunk(block, offset, len, true);

				if (eblock != null)
				{
					tsHolder.setBlock(eblock);
					tsHolder.setOffset(0);
					tsHolder.setLen(eblock.length);
				}
			}
			addBlockToChunk(chunk, tsHolder);
		}
	}

	/**
	 * Counters follow the holder type: 8 raises the audio count, 9 raises the video count and also
	 * the key count for key frames, and other types only add bytes. The holder's offset and length
	 * range of its block is appended, and the data size grows by the holder's data length. Nothing
	 * happens for a null chunk.
	 */
	private final void addBlockToChunk(LiveStreamPacketizerSanJoseChunk chunk, SanJoseTSHolder tsHolder)
	{
		if (chunk != null)
		{
			byte[] block = tsHolder.getBlock();

			switch (tsHolder.getType())
			{
				case 8:
					chunk.incAudioCount();
					break;
				case 9:
					chunk.incVideoCount();
					if (tsHolder.isKey())
						chunk.incVideoKeyCount();
					break;
				default:
					break;
			}

			chunk.addBlock(block, tsHolder.getOffset(), tsHolder.getLen());
			chunk.incDataSize(tsHolder.getDataLen());
		}
	}

	/**
	 * Groups bootstrap bytes with a start and end value, where -1 means no value was set.
	 */
	class ABSTData
	{
		byte[] bytes = null;

		long startTime = -1;
		long endTime = -1;
	}
	
	/**
	 * Builds the bootstrap box for one rendition of a multi-bitrate set. Unlike getPlaylistAbst it
	 * keeps overlapping entries and hands the alignment to buildAbst, which passes it on to
	 * dvrEntriesToShiftedEntries. It returns null for a missing store or manifest, for no entries,
	 * or when building fails, and exceptions are logged.
	 */
	public byte[] getMultiBitratePlaylistAbst(IHTTPStreamerApplicationContext httpContext, IDvrStreamStore dvrStreamStore, DvrPlaylistRequest playlistRequest, IDvrMbrPlaylistAlignment alignment)
	{
		try
		{
			if (dvrStreamStore == null)
				return null;
			
			if (alignment != null)
			{
				alignment.get(dvrStreamStore.getStreamName());
			}
			
			IDvrManifest manifest = dvrStreamStore.getManifest();
			if (manifest != null)
			{
				// The request's times are converted into the manifest's own time scale before
				// entries are selected, while buildAbst still receives the unconverted request.
				DvrPlaylistRequest manifestPlaylistRequest = DvrTimeScaleUtils.convertToDvrTimeScale(manifest.getTimeMap(), playlistRequest);
				
				boolean discardOverlappingEntries = false;
				List<DvrManifestEntry> entries = getEntries(dvrStreamStore, manifestPlaylistRequest, discardOverlappingEntries);
				
				if (entries != null && !entries.isEmpty())
				{
					return buildAbst(httpContext, dvrStreamStore, entries, dvrStreamStore.getStreamName(), playlistRequest, alignment);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.subSequence(-28 - 8, ""), Base64.subSequence(356 / 59, ""), dvrStreamStore.getContextStr()), e);
		}

		return null;
	}
	
	/**
	 * Single-rendition bootstrap: overlapping entries are discarded and no alignment is given to
	 * buildAbst. A null store, a null manifest or no entries yields null.
	 */
	public byte[] getPlaylistAbst(IHTTPStreamerApplicationContext httpContext, IDvrStreamStore dvrStreamStore, DvrPlaylistRequest playlistRequest)
	{
		try
		{
			if (dvrStreamStore == null)
				return null;
			
			IDvrManifest manifest = dvrStreamStore.getManifest();
			if (manifest == null)
				return null;

			DvrPlaylistRequest manifestPlaylistRequest = DvrTimeScaleUtils.convertToDvrTimeScale(manifest.getTimeMap(), playlistRequest);

			boolean discardOverlappingEntries = true;
			List<DvrManifestEntry> entries = getEntries(dvrStreamStore, manifestPlaylistRequest, discardOverlappingEntries);

			if (entries != null && !entries.isEmpty())
			{
				return buildAbst(httpContext, dvrStreamStore, entries, dvrStreamStore.getStreamName(), playlistRequest, null);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.subSequence(275 / 87, ""), Base64.subSequence(57 + 48, ""), dvrStreamStore.getContextStr()), e);
		}

		return null;
	}
	
	/*
	 * Builds the bootstrap (abst) box with its segment run (asrt) and fragment run (afrt) tables
	 */
	private final byte[] buildAbst(IHTTPStreamerApplicationContext httpContext, IDvrStreamStore streamStore, List<DvrManifestEntry> entries, String streamName, DvrPlaylistRequest playlistRequest, IDvrMbrPlaylistAlignment alignment)
	{
		// Returns null when there are no entries, no store or no shifted entries. In the last case
		// it also logs the inputs when the MBR debug setting is on.
		boolean isDebug = isDebug(httpContext);
		if (CollectionUtils.isEmpty(entries) || streamStore == null)
			return null;
		DvrPlayerAdapterContextSanJose playerContext = createContext(httpContext);
		// DVR times are in milliseconds, so this factor turns them into units of the context time
		// scale. With a time scale of 1000 it is 1.0, and with 90000 each millisecond becomes 90
		// units.
		double dvrTimeToAdobeTimeScale = (1.0D * playerContext.timeScale) / (1000.0D);
		List<DvrMbrShiftedEntry> shiftedList = dvrEntriesToShiftedEntries(httpContext, streamStore, entries, playlistRequest, alignment);
		if (CollectionUtils.isEmpty(shiftedList))
		{
			if (isMbrDebugOnEmptyShiftedEntries(httpContext))
				logDetailsWhenShiftingFails(streamStore, entries, playlistRequest, alignment);
			return null;
		}
		int entryCount = shiftedList.size();
		// The box is marked live only when the request is live and the store is also still live.
		boolean isLiveDynamic = playlistRequest.isLiveRequest();
		if (streamStore != null)
			isLiveDynamic = isLiveDynamic && (streamStore.isLive());
		long startzID = -1;
		long endID = -1;
		SanJoseRandomAccessBuffer abst = null;
		ABSTData abstData = null;
		try
		{
			// One quality entry and empty DRM, metadata and per-table quality strings are written,
			// which is what the fixed size terms below assume.
			int qualityEntryCount = 1;
			String qualityEntry = JSON.replace("", 34 - 19);
			String drmData = "";
			String metaData = "";
			String asrtQualityEntry = "";
			String afrtQualityEntry = "";

			// The last shifted entry supplies the current media time; the first is only logged.
			DvrMbrShiftedEntry firstMbrShiftedEntry = shiftedList.get(0);
			DvrMbrShiftedEntry lastMbrShiftedEntry = shiftedList.get(entryCount - 1);
			if (isDebug)
			{
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.subSequence(33 * 39, ""), streamStore.getContextStr(), firstMbrShiftedEntry));
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.subSequence(-54 - -5, ""), streamStore.getContextStr(), lastMbrShiftedEntry));
			}

			// size of the bootstrap box without the fragment run entries
			int boxSize = 0;
			// The terms follow the write order below: box header 8, version and flags 4, bootstrap
			// version 4, flags byte 1, time scale 4, current media time 8 and SMPTE offset 8. Then
			// come the stream name, the server count, empty server string and quality count bytes,
			// and the three strings. After these are the segment-run table count and the asrt box
			// (header, version and flags, quality count and string, entry count, 8 bytes per
			// segment entry), then the fragment-run table count and the afrt box up to its entry
			// count.
			boxSize += 8;
			boxSize += 4;
			boxSize += 4;
			boxSize += 1;
			boxSize += 4;
			boxSize += 8;
			boxSize += 8;
			boxSize += SanJoseUtilities.getABSTStringLength(streamName);
			boxSize += 1;
			boxSize += 1;
			boxSize += 1;
			boxSize += SanJoseUtilities.getABSTStringLength(qualityEntry) + SanJoseUtilities.getABSTStringLength(drmData) + SanJoseUtilities.getABSTStringLength(metaData);
			boxSize += 1;
			boxSize += 8;
			boxSize += 4;
			boxSize += 1;
			boxSize += SanJoseUtilities.getABSTStringLength(asrtQualityEntry);
			boxSize += 4; //int segment table list count
			boxSize += qualityEntryCount << 3;
			boxSize += 1;
			boxSize += 8;
			boxSize += 4; //int time scale
			boxSize += 4;
			boxSize += 1;
			boxSize += SanJoseUtilities.getABSTStringLength(afrtQualityEntry);
			boxSize += 4; //int fragmentRunTable list count
			// Each fragment-run entry adds 16 bytes (4 id, 8 start time, 4 duration). Space is
			// sized for one entry per shifted entry, which is never fewer than
			// buildFragmentEntries produces; for example, 10 shifted entries add 160 bytes.
			abst = new SanJoseRandomAccessBuffer(boxSize + (entryCount << 4));

			byte[] intBuff = new byte[4];
			byte[] longBuff = new byte[8];
			// The four bytes written at start are reserved for the box length;
			// writeAtomSize(start) is called with this position once the box is complete. The asrt
			// and afrt boxes use the same pattern.
			long start = abst.getFilePointer();
			abst.write(intBuff);
			abst.write(Base64.subSequence(46 - 36, "").getBytes());
			BufferUtils.longToByteArray(1, intBuff, 0, 1);		//Version
			abst.write(intBuff, 0, 1);
			BufferUtils.longToByteArray(0, intBuff, 0, 3);
			abst.write(intBuff, 0, 3);
			// Post-increment: this box gets the current counter value and the next box gets one
			// more.
			BufferUtils.intToByteArray(this.sequenceCounter++, intBuff, 0, 4);
			abst.write(intBuff);

			int profile = 0;
			boolean hasUrl = true;
			// With profile 0, a live box and hasUrl true, the flags byte is 0 + 0x20 + 0x1 = 0x21;
			// a recorded stream gives 0x01.
			int aboostsFlags = (profile << 6) + (isLiveDynamic ? 0x20 : 0x0) + (hasUrl ? 0x1 : 0x0);
			if (isDebug)
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.subSequence(59 * 9, ""), streamStore.getContextStr(), profile, isLiveDynamic, hasUrl, aboostsFlags));
			BufferUtils.intToByteArray(aboostsFlags, intBuff, 0, 1);
			abst.write(intBuff, 0, 1);

			BufferUtils.longToByteArray(playerContext.timeScale, longBuff, 0, 4);
			abst.write(longBuff, 0, 4);
			
			// The current media time is the start of the last shifted entry, scaled: a last start
			// of 125400 ms at time scale 1000 is written as 125400.
			long currentMediaTime = Math.round(dvrTimeToAdobeTimeScale * (lastMbrShiftedEntry.start));
			BufferUtils.longToByteArray(currentMediaTime, longBuff, 0, 8);
			abst.write(longBuff);
			if (isDebug)
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.replace("", 756 / 204), streamStore.getContextStr(), currentMediaTime));

			// The SMPTE offset is written as zero, followed by the stream name and its terminating
			// zero byte.
			BufferUtils.longToByteArray(0L, longBuff, 0, 8);
			abst.write(longBuff);
			abst.write(streamName.getBytes());
			abst.write(0);

			// Writes a server entry count of 1 with an empty server string, then a quality entry
			// count of 1 with the quality string, then the empty DRM string and the empty metadata
			// string, each null-terminated.
			abst.write(1);
			abst.write(0);
			abst.write(1);
			abst.write(qualityEntry.getBytes());
			abst.write(0);
			abst.write(drmData.getBytes());
			abst.write(0);
			abst.write(metaData.getBytes());
			abst.write(0);

			// A count of one segment-run table precedes the asrt box.
			abst.write(1);
			
			//-------------------------------------------------------------------------------------
			// ASRT
			//-------------------------------------------------------------------------------------
			long asrtStart = abst.getFilePointer();
			abst.write(intBuff);
			abst.write(JSON.replace("", 109 - 2).getBytes());
			BufferUtils.longToByteArray(1, intBuff, 0, 1);//version
			abst.write(intBuff, 0, 1);
			// The asrt flags are 1 when hasUrl is set, otherwise 0; a quality count of 1 and the
			// empty asrt quality string come before the segment entries.
			BufferUtils.longToByteArray(hasUrl ? 1 : 0, intBuff, 0, 3);
			abst.write(intBuff, 0, 3);

			abst.write(1);
			abst.write(asrtQualityEntry.getBytes());
			abst.write(0);

			BufferUtils.longToByteArray(qualityEntryCount, intBuff, 0, 4);
			abst.write(intBuff);

			// With one quality entry the loop writes a single segment entry: segment 1 holding all
			// entryCount fragments, so 10 shifted entries give the pair (1, 10).
			int firstSegment=1;
			for (int j = 0; j < qualityEntryCount; j ++)
			{
				if(isDebug)
					WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.replace("", 40 - 44), streamStore.getContextStr(),j, firstSegment,entryCount));
				BufferUtils.longToByteArray(firstSegment, intBuff, 0, 4); //firstSegment
				abst.write(intBuff);
				BufferUtils.longToByteArray(entryCount, intBuff, 0, 4); //fragmentsPerSegment
				abst.write(intBuff);
				firstSegment++;
			}
			abst.writeAtomSize(asrtStart);

			// A count of one fragment-run table precedes the afrt box.
			abst.write(1);

			//-------------------------------------------------------------------------------------
			// AFRT
			//-------------------------------------------------------------------------------------
			long afrtStart = abst.getFilePointer();
			abst.write(intBuff);
			abst.write(JSON.replace("", 29 + 115).getBytes());
			BufferUtils.longToByteArray(1, intBuff, 0, 1);//version
			abst.write(intBuff, 0, 1);

			BufferUtils.longToByteArray(hasUrl ? 1 : 0, intBuff, 0, 3);
			abst.write(intBuff, 0, 3);

			// The afrt box repeats the context time scale, so its fragment times are read in the
			// same units as the current media time.
			BufferUtils.intToByteArray(playerContext.timeScale, intBuff, 0, 4);
			abst.write(intBuff);
			abst.write(1);
			abst.write(afrtQualityEntry.getBytes());
			abst.write(0);
			
			// Runs of fragments with near-equal duration are collapsed into one entry, so the
			// count written next can be smaller than entryCount.
			FragmentEntries fragmentEntries = buildFragmentEntries(shiftedList, playerContext.fragmentDurationTolerance);
		
			BufferUtils.longToByteArray(fragmentEntries.entries.size(), intBuff, 0, 4);
			abst.write(intBuff);
			
			for (FragmentEntry entry : fragmentEntries.entries)
			{
				BufferUtils.longToByteArray(entry.id, intBuff, 0, 4);
				abst.write(intBuff);
				// Start and duration are scaled and rounded separately: at time scale 90000, a
				// fragment starting at 4000 ms and lasting 4003 ms is written as 360000 and
				// 360270.
				long time = Math.round(dvrTimeToAdobeTimeScale * entry.startTime);
				int duration = (int) Math.round(dvrTimeToAdobeTimeScale * entry.duration);
				if(isDebug)
					WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.subSequence(117 + 110, ""),streamStore.getContextStr(), entry.id, entry.startTime, time, entry.duration, duration));
				BufferUtils.longToByteArray(time, longBuff, 0, 8);
				abst.write(longBuff);
				BufferUtils.intToByteArray(duration, intBuff, 0, 4);
				abst.write(intBuff);
			}
			
			if (isDebug)
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.subSequence(37 * 7, ""), streamStore.getContextStr(), fragmentEntries.totalDuration));

			// The inner box is closed before the outer one, so the outer abst length is recorded
			// last and covers both inner boxes.
			abst.writeAtomSize(afrtStart);
			
			abst.writeAtomSize(start);			
			abst.close();

		}
		catch (Exception e)
		{
			// Any failure while writing returns null instead of a partial box.
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.subSequence(43 * 17, ""), Base64.subSequence(714 / 127, ""), streamName), e);
			return null;
		}
		if (abst != null)
		{
			abstData = new ABSTData();
			abstData.bytes = abst.toArray();
			abstData.startTime = startzID;
			abstData.endTime = endID;
		}
		return abst.toArray();
	}
	
	/**
	 * The first fragment always starts an entry. After that, previousDuration changes only when an
	 * entry is added, so each duration is compared with the first duration of the current run.
	 * With allowedDelta 20 and durations 4000, 4000, 4010, 4030 and 6000, entries start at the
	 * first (4000), the fourth (30 over 4000) and the fifth. Entry ids are the shifted index plus
	 * one. totalDuration sums every fragment, merged or not. An empty list gives no entries and a
	 * total of 0.
	 */
	private final FragmentEntries buildFragmentEntries(List<DvrMbrShiftedEntry> shiftedList, int allowedDelta)
	{
		FragmentEntries fragmentEntries = new FragmentEntries();
		
		// a new fragment run entry starts only when the duration differs from the previous run by more than allowedDelta
		long previousDuration = -1;
		long totalDuration = 0;
		for (DvrMbrShiftedEntry entry : shiftedList)
		{
			long duration = entry.stop - entry.start;
			totalDuration += duration;
			if (previousDuration != -1 && Math.abs(duration - previousDuration) <= allowedDelta)
				continue;
			FragmentEntry fragmentEntry = new FragmentEntry(entry.index + 1, entry.start, duration);
			fragmentEntries.entries.add(fragmentEntry);
			previousDuration = duration;
		}
		fragmentEntries.totalDuration = totalDuration;
		
		return fragmentEntries;
	}
	
	/**
	 * Builds a LiveStreamPacketizerSanJoseChunk from the stored video, audio and optional data
	 * chunks of one chunk index, with every timecode shifted by timecodeOffset. It returns null
	 * when the store is missing or when neither a video nor an audio entry-and-chunk pair is
	 * present.
	 */
	public Object convertDvrChunks(IHTTPStreamerApplicationContext httpContext, IDvrStreamStore streamStore, int chunkIndex, DvrManifestEntry videoManifestEntry, DvrChunk videoChunk, DvrManifestEntry audioManifestEntry, DvrChunk audioChunk, DvrManifestEntry dataManifestEntry, DvrChunk dataChunk, long timecodeOffset)
	{
		if (streamStore == null)
			return null;

		boolean isMP3Codec = false;

		boolean isDebug = isDebug(httpContext);

		if (isDebug)
		{
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.replace("", 58 - 61), JSON.replace("", 51 * 23), streamStore.getContextStr(), chunkIndex, videoManifestEntry, audioManifestEntry, dataManifestEntry, timecodeOffset));
		}

		boolean vidSush = false;
		boolean audSush = false;
		long startTimecode = 0;
		long endTimecode = 0;

		if (videoManifestEntry != null && videoChunk != null)
		{
			vidSush = true;
		}

		if (audioManifestEntry != null && audioChunk != null)
		{
			audSush = true;
		}

		if (!vidSush && !audSush)
			return null;

		boolean dataSush = false;

		if (dataManifestEntry != null && dataChunk != null)
			dataSush = true;

		int streamMode = 1;

		// Chunk timing comes from the video entry when video is present, otherwise from the audio
		// entry. For example, a video entry from 60000 to 64000 with offset 1000 gives start 61000
		// and duration 4000.
		if (vidSush)
		{
			if (videoManifestEntry != null)
			{
				startTimecode = videoManifestEntry.getStartTimecode();
				endTimecode = videoManifestEntry.getStopTimecode();
			}
		}
		else if (audSush)
		{
			// audio
			if (audioManifestEntry != null)
			{
				startTimecode = audioManifestEntry.getStartTimecode();
				endTimecode = audioManifestEntry.getStopTimecode();
			}
		}

		LiveStreamPacketizerSanJoseChunk streamPacketizerChunk = new LiveStreamPacketizerSanJoseChunk(chunkIndex);

		long duration = endTimecode - startTimecode;
		streamPacketizerChunk.setStartTimecode(startTimecode + timecodeOffset);

		// The chunk is marked not cacheable and carries no encryption URL or repeater bytes.
		streamPacketizerChunk.setCacheable(false);
		streamPacketizerChunk.setEncUrl(null);
		streamPacketizerChunk.setEncRepeaterBytes(null);
		streamPacketizerChunk.setStreamMode(streamMode);
		streamPacketizerChunk.setDuration(duration);

		/* Add media info */

		if (audioChunk != null)
		{
			MediaCodecInfoAudio mediaInfoAudio = audioChunk.getMediaInfoAudio();

			streamPacketizerChunk.setCodecInfoAudio(mediaInfoAudio);

			// Audio codec 2 switches on the small-packet filter applied while the merged packets
			// are appended below.
			if (mediaInfoAudio != null && mediaInfoAudio.getCodecId() == 2)
				isMP3Codec = true;
		}

		if (videoChunk != null)
			streamPacketizerChunk.setCodecInfoVideo(videoChunk.getMediaInfoVideo());

		// An eight-byte data-type (18) block is added first. Bytes 4 to 7 hold the first four
		// bytes of a fixed string, and bytes 0 to 3 stay zero until the chunk size is written into
		// them at the end.
		byte[] metaPacketBytes = new byte[8];
		System.arraycopy(Base64.subSequence(72 + 118, "").getBytes(), 0, metaPacketBytes, 4, 4);
		encryptAndAppendTSHolder(streamPacketizerChunk, new SanJoseTSHolder(18, -1, metaPacketBytes, 0, metaPacketBytes.length, startTimecode + timecodeOffset));

		List<AMFPacket> videoAMFPacketList = new ArrayList<AMFPacket>();
		if (videoChunk != null)
			videoAMFPacketList = DvrChunkToAMFPacketParser.createAMFPacketsFromAVChunk(videoChunk, timecodeOffset);

		List<AMFPacket> audioAMFPacketList = new ArrayList<AMFPacket>();
		if (audioChunk != null)
			audioAMFPacketList = DvrChunkToAMFPacketParser.createAMFPacketsFromAVChunk(audioChunk, timecodeOffset);

		List<AMFPacket> dataAMFPacketList = new ArrayList<AMFPacket>();
		if (dataChunk != null)
			dataAMFPacketList = DvrChunkToAMFPacketParser.createAMFPacketsFromDataChunk(dataChunk, timecodeOffset);
		
		// Video config
		if (videoAMFPacketList != null && !videoAMFPacketList.isEmpty())
		{
			// Only the first video packet is used. createPacketHolder attaches codec info to it
			// only when that packet is itself a codec-7 config whose AVCC decodes, so the
			// regenerated config depends on that.
			SanJosePacketHolder h = generateVideoConfigHolder(startTimecode + timecodeOffset, videoAMFPacketList.get(0));
			if (h != null)
				appendPacketHolder(streamPacketizerChunk, h);
		}

		// Audio config
		if (audioAMFPacketList != null && !audioAMFPacketList.isEmpty())
		{
			SanJosePacketHolder h = generateAudioConfigHolder(startTimecode + timecodeOffset, audioAMFPacketList.get(0));
			if (h != null)
				appendPacketHolder(streamPacketizerChunk, h);
		}

		// Audio, video and data packets are merged and sorted with PacketTimeComparator, and the
		// config packets have already been appended ahead of them. Collections.sort is stable, so
		// packets the comparator treats as equal keep the audio, video, data order of the merged
		// list.
		List<AMFPacket> amfPacketList = new ArrayList<AMFPacket>();

		if (audioAMFPacketList != null && !audioAMFPacketList.isEmpty())
			amfPacketList.addAll(audioAMFPacketList);

		if (videoAMFPacketList != null && !videoAMFPacketList.isEmpty())
			amfPacketList.addAll(videoAMFPacketList);

		if (dataAMFPacketList != null && !dataAMFPacketList.isEmpty())
			amfPacketList.addAll(dataAMFPacketList);

		Collections.sort(amfPacketList, new PacketTimeComparator());

		if (amfPacketList != null && !amfPacketList.isEmpty())
		{
			for (int i = 0; i < amfPacketList.size(); i++)
			{
				// The length test covers every packet in the merged list, video and data included,
				// whenever the audio codec is 2. Stored config packets still reach
				// appendPacketHolder and are dropped there.
				AMFPacket packet = amfPacketList.get(i);

				// with MP3 audio, packets of 5 bytes or less are left out
				if (!isMP3Codec || packet.getData().length > 5)
					appendPacketHolder(streamPacketizerChunk, createPacketHolder(packet, 0L));
			}
		}

		// write the final size in the header block
		LiveStreamingSanJoseBlock headerBlock = (LiveStreamingSanJoseBlock) streamPacketizerChunk.getBlockList().get(0);
		// Block 0 is the eight-byte block added first, so its first four bytes receive getSize()
		// of the finished chunk. This step must run after the last block is added.
		BufferUtils.longToByteArray(streamPacketizerChunk.getSize(), headerBlock.getBuffer(), headerBlock.getOffset(), 4);

		if (isDebug)
		{
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.subSequence(78 - 67, ""), JSON.replace("", 409 / 60), streamStore.getContextStr(), streamPacketizerChunk.getAudioCount(), streamPacketizerChunk.getVideoCount(), streamPacketizerChunk.getBlockCount(), streamPacketizerChunk.getDataSize()));
		}

		return streamPacketizerChunk;
	}
	
	/**
	 * Rebuilds a video config packet at the chunk's start timecode from the codec info on the
	 * holder of the first video packet. It returns null when that holder's codec is not 7 or it
	 * has no codec info or config bytes. The five-byte prefix is an FLV video tag header: 0x17 for
	 * a key frame of codec 7, 0x00 for a sequence header, and three zero composition-time bytes.
	 * For example, 40 config bytes become a 45-byte packet.
	 */
	protected SanJosePacketHolder generateVideoConfigHolder(long timecode, AMFPacket packet)
	{
		SanJosePacketHolder configHolder = null;
		SanJosePacketHolder packetHolder = createPacketHolder(packet, 0L);
		if (packetHolder.getCodec() == 7)
		{
			MediaCodecInfoVideo mediaCodecInfoVideo = (MediaCodecInfoVideo) packetHolder.getCodecInfo();

			if (mediaCodecInfoVideo != null)
			{
				byte configBytes[] = mediaCodecInfoVideo.getCodecConfig();
				if (configBytes != null)
				{
					byte[] rawConfigBytes = new byte[configBytes.length + 5];

					rawConfigBytes[0] = (byte) 0x17;
					rawConfigBytes[1] = (byte) 0x00;
					System.arraycopy(configBytes, 0, rawConfigBytes, 5, configBytes.length);

					AMFPacket amfPacket = new AMFPacket(9, 0, rawConfigBytes.length);
					amfPacket.setAbsTimecode(timecode);
					amfPacket.addData(rawConfigBytes, 0, rawConfigBytes.length);

					// The config flag is false, so appendPacketHolder keeps this packet instead of
					// dropping it as a config packet.
					configHolder = new SanJosePacketHolder(amfPacket, 9, 7, false, timecode);
				}
			}
		}

		return configHolder;
	}
	
	/**
	 * Audio counterpart of generateVideoConfigHolder. For codec 10 with config bytes it builds a
	 * type-8 packet with a two-byte header, 0xaf (whose upper four bits carry codec 10) and 0x00
	 * for a sequence header, followed by the config; a 2-byte config becomes 4 bytes. Otherwise it
	 * returns null.
	 */
	protected SanJosePacketHolder generateAudioConfigHolder(long timecode, AMFPacket packet)
	{
		SanJosePacketHolder configHolder = null;
		SanJosePacketHolder packetHolder = createPacketHolder(packet, 0L);

		if (packetHolder.getCodec() == 10)
		{
			MediaCodecInfoAudio mediaCodecInfoAudio = (MediaCodecInfoAudio) packetHolder.getCodecInfo();

			if (mediaCodecInfoAudio != null)
			{
				byte configBytes[] = mediaCodecInfoAudio.getCodecConfig();
				if (configBytes != null)
				{
					byte[] rawConfigBytes = new byte[configBytes.length + 2];

					rawConfigBytes[0] = (byte) 0xaf;
					rawConfigBytes[1] = (byte) 0x00;
					System.arraycopy(configBytes, 0, rawConfigBytes, 2, configBytes.length);

					AMFPacket amfPacket = new AMFPacket(8, 0, rawConfigBytes.length);
					amfPacket.setAbsTimecode(timecode);
					amfPacket.addData(rawConfigBytes, 0, rawConfigBytes.length);

					configHolder = new SanJosePacketHolder(amfPacket, 8, 10, false, timecode);
				}
			}
		}

		return configHolder;
	}
	
	/**
	 * Wraps an AMF packet with its type, codec and config flag, at its absolute timecode plus
	 * packetOffset; every call in this class passes 0. For types 8 and 9 the codec is read from
	 * the FLV tag byte, and other types keep codec 0. Video holders get the key-frame flag. For
	 * decodable config packets of codec 7 or 10, codec info built from the configuration is
	 * attached, with the config bytes copied from after the tag header.
	 */
	private final SanJosePacketHolder createPacketHolder(AMFPacket packet, long packetOffset)
	{
		SanJosePacketHolder packetHolder = null;
		long timecode = packet.getAbsTimecode();
		boolean isConfig = FLVUtils.isAudioCodecConfig(packet) || FLVUtils.isVideoCodecConfig(packet);
		int packetType = packet.getType();
		int codec = 0;
		if (packetType == 8)
			codec = FLVUtils.getAudioCodec(packet);
		else if (packetType == 9)
			codec = FLVUtils.getVideoCodec(packet);

		packetHolder = new SanJosePacketHolder(packet, packetType, codec, isConfig, timecode + packetOffset);

		if (packetType == 9)
		{
			boolean isConfigData = FLVUtils.isVideoCodecConfig(packet);
			packetHolder.setKey(FLVUtils.isVideoKeyFrame(packet));
			if (isConfigData && codec == 7)
			{
				// The AVC configuration starts after the five-byte video tag header, so packets of
				// 5 bytes or fewer are not decoded and get no codec info.
				H264CodecConfigInfo codecInfo = packet.getSize() > 5 ? H264Utils.decodeAVCC(packet.getData(), 5) : null;
				if (codecInfo != null)
				{
					byte configBytes[] = new byte[packet.getSize() - 5];
					System.arraycopy(packet.getData(), 5, configBytes, 0, configBytes.length);
					MediaCodecInfoVideo mediaCodecInfoVideo = new MediaCodecInfoVideo();
					mediaCodecInfoVideo.setCodecId(7);
					mediaCodecInfoVideo.setVideoLevel(codecInfo.levelIDC);
					mediaCodecInfoVideo.setVideoProfile(codecInfo.profileIDC);
					mediaCodecInfoVideo.setVideoWidth(codecInfo.width);
					mediaCodecInfoVideo.setVideoHeight(codecInfo.height);
					mediaCodecInfoVideo.setDisplayWidth(codecInfo.displayWidth);
					mediaCodecInfoVideo.setDisplayHeight(codecInfo.displayHeight);
					mediaCodecInfoVideo.setFrameRate(codecInfo.frameRate);
					mediaCodecInfoVideo.setCodecConfig(configBytes);

					packetHolder.setCodecInfo(mediaCodecInfoVideo);
				}
			}
		}
		else if (packetType == 8)
		{
			if (FLVUtils.isAudioCodecConfig(packet) && codec == 10)
			{
				// The AAC configuration starts after the two-byte audio tag header and needs at
				// least two bytes of its own, hence the size check of 4.
				AACFrame aacFrame = packet.getSize() >= 4 ? AACUtils.decodeAACCodecConfig(packet.getData(), 2) : null;
				if (aacFrame != null)
				{
					byte configBytes[] = new byte[packet.getSize() - 2];
					System.arraycopy(packet.getData(), 2, configBytes, 0, configBytes.length);
					MediaCodecInfoAudio mediaCodecInfoAudio = new MediaCodecInfoAudio();
					mediaCodecInfoAudio.setCodecId(10);
					mediaCodecInfoAudio.setAudioObjectType(aacFrame.getProfileObjectType());
					mediaCodecInfoAudio.setAudioSamplesPerFrame(aacFrame.getSampleCount());
					mediaCodecInfoAudio.setAudioChannels(aacFrame.getChannels());
					mediaCodecInfoAudio.setAudioSampleFrequency(aacFrame.getSampleRate());
					mediaCodecInfoAudio.setCodecConfig(configBytes);

					packetHolder.setCodecInfo(mediaCodecInfoAudio);
				}
			}

			if (codec == 2 && packet.getSize() >= 5)
			{
				byte[] headerBytes = new byte[4];
				MP3HeaderData mp3HeaderData = new MP3HeaderData();

				System.arraycopy(packet.getData(), 1, headerBytes, 0, 4);

				int headerValue = MP3BufferedDecoder.syncHeader((byte) 0, headerBytes, mp3HeaderData);

				if (headerValue != 0)
				{
					MP3BufferedDecoder.decodeHeader(headerValue, 0, mp3HeaderData);
					int channels = 2;
					switch (mp3HeaderData.h_mode)
					{
						case 0:
							channels = 2;
							break;
						case 1:
							channels = 2;
							break;
						case 2:
							channels = 2;
							break;
						case 3:
							channels = 1;
							break;
						default:
							break;
					}
					MediaCodecInfoAudio mediaCodecInfoAudio = new MediaCodecInfoAudio();
					mediaCodecInfoAudio.setCodecId(2);
					mediaCodecInfoAudio.setAudioObjectType(MP3Utils.layerToObjectType(mp3HeaderData.h_layer));
					mediaCodecInfoAudio.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(mp3HeaderData));
					mediaCodecInfoAudio.setAudioChannels(channels);
					mediaCodecInfoAudio.setAudioSampleFrequency(MP3BufferedDecoder.frequency(mp3HeaderData));
				}
			}
		}
		return packetHolder;
	}
	
	/**
	 * Single-stream playlist. Entries are fetched with overlapping ones discarded, and the request
	 * is passed to getEntries as given, without the time-scale conversion the bootstrap methods
	 * apply. The codec and metadata entries in force at the first entry's start timecode go to the
	 * seven-argument overload. No entries gives a warning and null, and any exception is logged
	 * and gives null.
	 */
	public String getPlaylistF4M(IHTTPStreamerApplicationContext httpContext, IDvrStreamStore streamStore, DvrPlaylistRequest playlistRequest)
	{
		if (streamStore == null)
			return null;

		boolean isDebug = isDebug(httpContext);

		try
		{
			boolean discardOverlappingEntries = true;
			List<DvrManifestEntry> entries = getEntries(streamStore, playlistRequest, discardOverlappingEntries);
			if (entries == null || entries.isEmpty())
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.replace("", 935 / 173), JSON.replace("", 27 * 5), streamStore.getContextStr()));
				return null;
			}

			long tcFirst = entries.get(0).getStartTimecode();
			IDvrManifest manifest = streamStore.getManifest();

			DvrManifestCodecEntry videoCodecEntry = null;
			DvrManifestEntry tmpVideoCodecEntry = manifest.getCodecEntryForTime(tcFirst);
			// An entry of another type is ignored and leaves the value null.
			if (tmpVideoCodecEntry != null && tmpVideoCodecEntry instanceof DvrManifestCodecEntry)
				videoCodecEntry = (DvrManifestCodecEntry) tmpVideoCodecEntry;

			DvrManifestOnMetadataEntry onMetadataEntry = null;
			DvrManifestEntry tmpOnMetadataEntry = manifest.getMetadataEntryForTime(tcFirst);
			if (tmpOnMetadataEntry != null && tmpOnMetadataEntry instanceof DvrManifestOnMetadataEntry)
				onMetadataEntry = (DvrManifestOnMetadataEntry) tmpOnMetadataEntry;

			String f4m = getPlaylistF4M(httpContext, streamStore, streamStore.getStreamName(), entries, videoCodecEntry, onMetadataEntry, playlistRequest);
			// Debug output here goes to standard output rather than the logger.
			if (isDebug)
				System.out.println(Base64.subSequence(59 * 17, "") + f4m);

			return f4m;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.subSequence(23 * 37, ""), Base64.subSequence(61 * 45, ""), streamStore.getContextStr()), e);
		}

		return null;
	}
	
	/**
	 * Always returns a new packet. When the entry has non-empty data, a copy of it becomes the
	 * packet's data buffer, so the packet does not share the entry's array. A null entry would
	 * throw, which createMetaBlockHolder prevents by checking first.
	 */
	public AMFPacket createAMFPacketFromMetadataRecord(DvrManifestOnMetadataEntry entry)
	{
		AMFPacket amfPacket = null;

		amfPacket = new AMFPacket();
		byte[] bytes = entry.getData();

		if (bytes != null)
		{
			int len = bytes.length;
			if (len > 0)
			{
				byte[] amfData = new byte[len];
				System.arraycopy(bytes, 0, amfData, 0, len);
				amfPacket.setDataBuffer(amfData);
			}
		}

		return amfPacket;
	}
	
	/**
	 * Describes a slice of block: the AMF payload starts at boffset and spans bsize bytes.
	 */
	class MetaBlockHolder
	{
		public byte[] block;
		public int boffset;
		public int bsize;
	}

	/**
	 * Returns null for a null metadata entry. Otherwise the entry is wrapped as a type-18 RTMP
	 * block at the given timecode, and the payload slice skips the first 11 bytes and the last 4,
	 * so a 200-byte block gives offset 11 and size 185.
	 */
	private final MetaBlockHolder createMetaBlockHolder(DvrManifestOnMetadataEntry onMetadataEntry, long timecode)
	{
		MetaBlockHolder metaBlockHolder = new MetaBlockHolder();
		if (onMetadataEntry == null)
			return null;

		AMFPacket packet = createAMFPacketFromMetadataRecord(onMetadataEntry);
		if (packet == null)
			return null;

		metaBlockHolder.block = SanJoseUtilities.holderToRTMPBlock(new SanJosePacketHolder(packet, 18, -1, false, timecode));
		metaBlockHolder.boffset = 11;
		metaBlockHolder.bsize = metaBlockHolder.block.length - (11 + 4);

		int pos = 0;
		if (metaBlockHolder.block[metaBlockHolder.boffset + pos] == 0x00)
			pos++;

		return metaBlockHolder;
	}

	/**
	 * The constructor takes height before width.
	 */
	class DimensionHolder
	{
		public int height;
		public int width;

		DimensionHolder(int height, int width)
		{
			this.height = height;
			this.width = width;
		}
	}

	/**
	 * Returns 0 by 0 when there is no block or the AMF data fails to parse, because the parse
	 * exception is swallowed. Otherwise the second AMF value is read as an object (type 3) or a
	 * mixed array (type 8), and two named integer properties become width and height. Any other
	 * type leaves zeros.
	 */
	private final DimensionHolder readDimensions(MetaBlockHolder metaBlockHolder)
	{
		DimensionHolder dimensionHolder = new DimensionHolder(0, 0);
		if (metaBlockHolder == null || metaBlockHolder.block == null)
			return dimensionHolder;

		AMFDataList dataList = null;
		try
		{
			dataList = new AMFDataList(metaBlockHolder.block, metaBlockHolder.boffset, metaBlockHolder.bsize);
		}
		catch (Exception e)
		{
		}

		if (dataList != null && dataList.size() >= 2)
		{
			int type = dataList.getType(1);
			if (type == 3)
			{
				AMFDataObj obj = (AMFDataObj) dataList.get(1);
				dimensionHolder.width = obj.getInt(JSON.replace("", -56 - 55));
				dimensionHolder.height = obj.getInt(JSON.replace("", 49 * 61));
			}
			else if (type == 8)
			{
				AMFDataMixedArray mixedArray = (AMFDataMixedArray) dataList.get(1);
				dimensionHolder.width = mixedArray.getInt(Base64.subSequence(13 * 37, ""));
				dimensionHolder.height = mixedArray.getInt(JSON.replace("", -63 - -59));
			}
		}

		return dimensionHolder;
	}

	/**
	 * Writes the single-stream F4M text from playerContext settings, the entries and the codec and
	 * metadata entries. The output covers the stream type, the DVR window or the duration, the
	 * dimensions, the media and bootstrap lines and base64 metadata. It returns null for no
	 * entries or after logging an exception.
	 */
	public String getPlaylistF4M(IHTTPStreamerApplicationContext httpContext, IDvrStreamStore streamStore, String streamName, List<DvrManifestEntry> entries, DvrManifestCodecEntry videoCodecEntry, DvrManifestOnMetadataEntry onMetadataEntry, DvrPlaylistRequest playlistRequest)
	{
		if (CollectionUtils.isEmpty(entries))
			return null;

		boolean isDebug = false;

		if (httpContext != null)
			isDebug = isDebug(httpContext);

		DvrPlayerAdapterContextSanJose playerContext = createContext(httpContext);

		try
		{
			long playlistStart = 0;
			// The stream is treated as live only when the store is live and the request asks for
			// live.
			boolean isLiveDynamic = streamStore.isLive() && playlistRequest.isLiveRequest();
			if (playlistRequest != null)
				playlistStart = playlistRequest.getPlaylistStart();
			String playlistUrl = isLiveDynamic ? playerContext.liveStreamType : playerContext.recordedStreamType;

			long timecodeStart = 0;
			int visibleDurationSecs = 0;
			int entryCount = entries.size();

			// A duration needs at least two entries; a single entry leaves start and duration at
			// 0. Start and stop are truncated to seconds separately, so 12500 ms to 70900 ms gives
			// 12 and 70, a duration of 58.
			if (entryCount > 1)
			{
				DvrManifestEntry firstEntry = entries.get(0);
				timecodeStart = firstEntry.getStartTimecode() / 1000;

				DvrManifestEntry lastEntry = entries.get(entryCount - 1);
				long timecodeStop = lastEntry.getStopTimecode() / 1000;

				visibleDurationSecs = (int) (timecodeStop - timecodeStart);

				if (isDebug)
				{
					WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.replace("", 730 / 110), firstEntry));
					WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.replace("", -24 - 55), lastEntry));
					WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.replace("", 96 + 70), timecodeStart, timecodeStop, visibleDurationSecs));
				}
			}

			StringBuffer playlistBuffer = new StringBuffer();

			DimensionHolder dimensionHolder = new DimensionHolder(0, 0);

			String seqAttr = Base64.subSequence(101 - 78, "");

			// Dimensions come from the codec entry first; the metadata block is read only when
			// width or height is still missing.
			if (videoCodecEntry != null)
			{
				MediaCodecInfoVideo codecInfoVideo = videoCodecEntry.getVideoCodec();
				if (codecInfoVideo != null && codecInfoVideo.isVideo())
				{
					dimensionHolder.width = codecInfoVideo.getVideoWidth();
					dimensionHolder.height = codecInfoVideo.getVideoHeight();
				}
			}

			if (playlistRequest != null)
			{
				// The playlist start is converted into the manifest time scale before it becomes
				// the metadata block's timecode. If the conversion yields null, the unconverted
				// start stays.
				DvrPlaylistRequest tmpPlaylistRequest = DvrTimeScaleUtils.convertToDvrTimeScale(streamStore.getManifest().getTimeMap(), playlistRequest); 
				if (tmpPlaylistRequest != null)				
				{
					playlistStart = tmpPlaylistRequest.getPlaylistStart();
				}
			}
			MetaBlockHolder metaBlockHolder = createMetaBlockHolder(onMetadataEntry, playlistStart);

			if ((dimensionHolder.height <= 0 || dimensionHolder.width <= 0) && hasMetaBlock(metaBlockHolder))
			{
				dimensionHolder = readDimensions(metaBlockHolder);
			}

			// base64 meta data content
			String onMetadataPayload = null;
			// Only the payload slice, not the whole RTMP block, is base64 encoded into the
			// manifest.
			if (hasMetaBlock(metaBlockHolder))
				onMetadataPayload = Base64.encodeBytes(metaBlockHolder.block, metaBlockHolder.boffset, metaBlockHolder.bsize, 8);

			playlistBuffer.append(JSON.replace("", 22 + 80));

			playlistBuffer.append(Base64.subSequence(17 * 55, "") + playerContext.manifestVersion + Base64.subSequence(45 * 41, "") + "\n");

			if (streamName != null)
			{
				playlistBuffer.append(Base64.subSequence(5 + 52, "") + passThrough(streamName) + Base64.subSequence(239 / 79, "") + "\n");
			}
			if (dimensionHolder.width > 0 && dimensionHolder.height > 0)
			{
				playlistBuffer.append(JSON.replace("", -26 - -60) + dimensionHolder.width + Base64.subSequence(51 * 3, "") + "\n");

				playlistBuffer.append(Base64.subSequence(-21 - 11, "") + dimensionHolder.height + JSON.replace("", 1311 / 235) + "\n");
			}

			playlistBuffer.append(JSON.replace("", 5 * 23) + playerContext.deliveryType + JSON.replace("", 144 / 36) + "\n");

			playlistBuffer.append(JSON.replace("", 61 * 43) + playlistUrl + Base64.subSequence(19 - -53, "") + "\n");

			playlistBuffer.append(Base64.subSequence(90 + 108, "") + playerContext.mimeType + Base64.subSequence(93 + 120, "") + "\n");

			String playerParam1 = JSON.replace("", 31 + 106);

			// For every manifest version but one, the line carries the store's DVR window in
			// seconds, with 0 or a negative window replaced by -1. That one version keeps the
			// default line.
			if (!Base64.subSequence(46 - 43, "").equals(playerContext.manifestVersion))
			{
				int dvrWindowSec = streamStore.getDvrStorageWindowSeconds();
				if (dvrWindowSec <= 0)
					dvrWindowSec = -1;
				playerParam1 = String.format(Base64.subSequence(533 / 158, ""), dvrWindowSec);
			}

			// Live playlists get the window line, and recorded ones get the visible duration in
			// seconds instead.
			if (isLiveDynamic)
			{
				// live dynamic window
				playlistBuffer.append("\t" + playerParam1 + "\n");
			}
			else
			{
				// vod duration
				playlistBuffer.append(JSON.replace("", 37 * 25) + visibleDurationSecs + Base64.subSequence(64 - 52, "") + "\n");
			}

			// bitrate
			int bitrateKbps = 125000;

			String firstBootstrap = "";

			String tagsXML = "";
			// Width and height attributes are added to the media element only when both are
			// positive.
			if (dimensionHolder.width > 0 && dimensionHolder.height > 0)
			{
				tagsXML = JSON.replace("", 1523 / 224) + dimensionHolder.width + JSON.replace("", 51 * 51) + dimensionHolder.height + Base64.subSequence(45 * 41, "");
			}

			// The media line's placeholder is filled with the fixed bitrateKbps value by
			// replaceTimecodePlaceholder.
			playlistBuffer.append(JSON.replace("", 1380 / 252) + tagsXML + firstBootstrap + Base64.subSequence(-46 - -56, "") + replaceTimecodePlaceholder(JSON.replace("", 57 * 51).replace("", getStoreRandomString(streamStore)), bitrateKbps) + Base64.subSequence(40 - 1, "") + "\n");

			if (onMetadataPayload != null)
				playlistBuffer.append(Base64.subSequence(24 - -53, "") + onMetadataPayload + Base64.subSequence(-27 - -30, "") + "\n");

			playlistBuffer.append(JSON.replace("", 41 * 11));

			playlistBuffer.append(Base64.subSequence(522 / 131, "") + seqAttr + JSON.replace("", 228 / 47) + replaceDurationPlaceholder(JSON.replace("", 1017 / 178), timecodeStart, bitrateKbps) + Base64.subSequence(27 - -43, "") + "\n");

			playlistBuffer.append(JSON.replace("", 9 - 48));

			if (isDebug)
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.replace("", 927 / 182), playlistBuffer.toString()));

			return playlistBuffer.toString();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.subSequence(33 * 19, ""), Base64.subSequence(-30 - -46, ""), streamName), e);
		}

		return null;
	}
		

	/**
	 * Built anew on every call from the DVR properties and the HTTP context, so each request reads
	 * the current settings.
	 */
	private final DvrPlayerAdapterContextSanJose createContext(IHTTPStreamerApplicationContext httpContext)
	{
		WMSProperties dvrProps = getDvrProperties(httpContext);
		return new DvrPlayerAdapterContextSanJose(dvrProps, httpContext);
	}

	/**
	 * Substitutes the decimal text of durationSecs for one placeholder; the callers in this class
	 * pass bitrate values here.
	 */
	private final String replaceDurationPlaceholder(String src, long timecodeStart, long durationSecs)
	{
		return src.replace(Base64.subSequence(54 + 22, ""), "" + durationSecs);
	}

	/**
	 * Substitutes the decimal text of bitrateKbps for one placeholder and deletes a second
	 * placeholder.
	 */
	private final String replaceTimecodePlaceholder(String str, long bitrateKbps)
	{
		return str.replace(Base64.subSequence(28 - -50, ""), "" + bitrateKbps).replace(JSON.replace("", 72 + 55), "");
	}

	/**
	 * Returns the text unchanged; stream names and pass-through parameters go through here on
	 * their way into the manifest.
	 */
	private final String passThrough(String str)
	{
		return str;
	}

	/**
	 * One fragment-run entry: id is the 1-based fragment number, and startTime and duration are
	 * DVR milliseconds that buildAbst scales when writing.
	 */
	protected class FragmentEntry
	{
		public long id;
		public long startTime;
		public long duration;

		public FragmentEntry(long id, long startTime, long duration)
		{
			super();
			this.id = id;
			this.startTime = startTime;
			this.duration = duration;
		}
		
		@Override
		public String toString()
		{
			return String.format(JSON.replace("", 16 + 56), id, startTime, duration);
		}
	}
	
	/**
	 * The entries to write, plus totalDuration, the sum of all fragment durations including those
	 * merged into a run; buildAbst only logs the total.
	 */
	protected class FragmentEntries
	{
		public long totalDuration;
		public List<FragmentEntry> entries = new ArrayList<FragmentEntry>();
		
		@Override
		public String toString()
		{
			return String.format(Base64.subSequence(1050 / 193, ""), entries.size(), totalDuration);
		}
	}
	
	/**
	 * Writes one F4M text covering every stream name of the index, pairing the i-th stream with
	 * the i-th bitrate. For each rendition it finds the session's DVR store, selects entries
	 * without overlaps, shifts them with the alignment, and gathers dimensions, metadata, duration
	 * and DVR window. A missing store, empty entries or an empty shifted list makes the whole
	 * result null. Header values take extremes across all renditions.
	 */
	public String getMultibitratePlaylistF4M(IHTTPStreamerApplicationContext httpContext, String vhostName, IApplicationInstance appInstance, DvrSessionInfo sessionInfo, String passThruParams, IHTTPStreamerSanJoseIndex index, DvrPlaylistRequest playlistRequest, IDvrMbrPlaylistAlignment alignment)
	{
		// Without a request the playlist starts out live.
		boolean isLiveDynamic = true;
		if (playlistRequest != null)
			isLiveDynamic = playlistRequest.isLiveRequest();
		boolean isDebug = isDebug(httpContext);

		DvrPlayerAdapterContextSanJose playerContext = createContext(httpContext);

		StringBuffer playlistBuffer = new StringBuffer();

		if (isDebug)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.subSequence(31 - 26, ""), JSON.replace("", 39 + 57), playlistRequest, appInstance.getName(), sessionInfo, passThruParams));

		long playlistDurationSecs = -1;

		try
		{
			DimensionHolder mbrDimensionHolder = new DimensionHolder(0, 0);

			List<Long> bitrateList = index.getBitrates();
			List<String> streamList = index.getStreamNames();
			int playlistDvrWindowSec = 0;

			StringBuffer streamsBuffer = new StringBuffer();
			for (int i = 0; i < streamList.size(); i++)
			{
				DimensionHolder dimensionHolder = new DimensionHolder(0, 0);

				String streamName = streamList.get(i);

				String sessionType = sessionInfo.getStreamVersionName(streamName, true);
				IDvrStreamStore streamStore = DvrStreamManagerUtils.getDvrStore(appInstance, sessionInfo.getDvrManagerId(), sessionType);
				if (streamStore == null)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.subSequence(15 * 5, ""), Base64.subSequence(32 + 75, ""), streamName));
					return null;
				}

				// If any streams in the list of renditions are not live
				// then we should treat it as if they are all not live.
				if (!streamStore.isLive())
					isLiveDynamic = false;

				if (alignment != null)
				{
					alignment.get(streamStore.getStreamName());
				}
				
				IDvrManifest manifest = streamStore.getManifest();
				DvrPlaylistRequest manifestPlaylistRequest = DvrTimeScaleUtils.convertToDvrTimeScale(manifest.getTimeMap(), playlistRequest);
				
				boolean discardOverlappingEntries = true;
				List<DvrManifestEntry> entries = getEntries(streamStore, manifestPlaylistRequest, discardOverlappingEntries);
				if (entries == null || entries.isEmpty())
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.subSequence(53 * 33, ""), Base64.subSequence(67 - 41, ""), streamStore.getContextStr()));
					return null;
				}
				List<DvrMbrShiftedEntry> shiftedList = dvrEntriesToShiftedEntries(httpContext, streamStore, entries, playlistRequest, alignment);
				if (CollectionUtils.isEmpty(shiftedList))
				{
					if (isMbrDebugOnEmptyShiftedEntries(httpContext))
						logDetailsWhenShiftingFails(streamStore, entries, playlistRequest, alignment);
					return null;
				}

				DvrManifestCodecEntry videoCodecEntry = null;
				// Codec and metadata entries are looked up at the converted playlist start,
				// whereas the single-stream playlist uses the first entry's start.
				DvrManifestEntry tmpVideoCodecEntry = manifest.getCodecEntryForTime(manifestPlaylistRequest.getPlaylistStart());
				if (tmpVideoCodecEntry != null && tmpVideoCodecEntry instanceof DvrManifestCodecEntry)
					videoCodecEntry = (DvrManifestCodecEntry) tmpVideoCodecEntry;

				DvrManifestOnMetadataEntry onMetadataEntry = null;
				DvrManifestEntry tmpOnMetadataEntry = manifest.getMetadataEntryForTime(manifestPlaylistRequest.getPlaylistStart());
				if (tmpOnMetadataEntry != null && tmpOnMetadataEntry instanceof DvrManifestOnMetadataEntry)
					onMetadataEntry = (DvrManifestOnMetadataEntry)tmpOnMetadataEntry;

				String streamNameSafe = Base64.subSequence(33 * 9, "");

				if (streamStore.hasVideo() && videoCodecEntry != null)
				{
					MediaCodecInfoVideo codecInfoVideo = videoCodecEntry.getVideoCodec();
					if (codecInfoVideo != null && codecInfoVideo.isVideo())
					{
						dimensionHolder.width = codecInfoVideo.getVideoWidth();
						dimensionHolder.height = codecInfoVideo.getVideoHeight();
					}
				}

				MetaBlockHolder metaBlockHolder = createMetaBlockHolder(onMetadataEntry, manifestPlaylistRequest.getPlaylistStart());

				// Metadata dimensions are used only for video stores, and only when their width
				// beats what the codec entry gave. For example, codec dimensions of 0 by 0 and
				// metadata of 1280 by 720 give 1280 by 720.
				if (streamStore.hasVideo() && (dimensionHolder.width <= 0 || dimensionHolder.height <= 0) && hasMetaBlock(metaBlockHolder))
				{
					DimensionHolder metaDimensionHolder = readDimensions(metaBlockHolder);
					if (metaDimensionHolder.width > dimensionHolder.width)
					{
						dimensionHolder.width = metaDimensionHolder.width;
						dimensionHolder.height = metaDimensionHolder.height;
					}
				}

				// base64 meta data content
				String onMetadataPayload = null;
				if (hasMetaBlock(metaBlockHolder))
					onMetadataPayload = Base64.encodeBytes(metaBlockHolder.block, metaBlockHolder.boffset, metaBlockHolder.bsize, 8);

				long timecodeStart = 0;
				int durationSecs = 0;
				int entryCount = shiftedList.size();
				// Start and duration come from the shifted entries and need at least two of them:
				// 10000 ms to 130400 ms gives start 10 and duration 120.
				if (entryCount > 1)
				{
					long start = shiftedList.get(0).start;
					long stop = shiftedList.get(entryCount - 1).stop;
					timecodeStart = Math.round(start) / 1000;
					durationSecs = Math.round((stop - start) / 1000L);
				}

				// The playlist duration is the smallest rendition duration, so 120, 118 and 121
				// give 118. Once it is 0 it stays 0, because the minimum is only taken while it is
				// positive.
				if (playlistDurationSecs == -1)
					playlistDurationSecs = durationSecs;
				if (playlistDurationSecs > 0)
					playlistDurationSecs = Math.min(playlistDurationSecs, durationSecs);

				// Bitrates are divided by 1024 for kbps with a floor of 1, so 800000 gives 781 and
				// 500 gives 1.
				long bitrate = bitrateList.get(i);
				long bitrateKbps = bitrate / 1024L;
				if (bitrateKbps <= 0)
					bitrateKbps = 1;

				String bitrateTxt = bitrate + "";
				String bitrateKbpsTxt = bitrateKbps + "";

				String tagsXML = "";
				if (dimensionHolder.width > 0 && dimensionHolder.height > 0)
				{
					tagsXML = JSON.replace("", 57 - 7) + dimensionHolder.width + JSON.replace("", 30 - -17) + dimensionHolder.height + JSON.replace("", 17 - 57);
					// The header dimensions take the largest width and the largest height
					// independently, so they may come from different renditions.
					if (dimensionHolder.width > mbrDimensionHolder.width)
						mbrDimensionHolder.width = dimensionHolder.width;
					if (dimensionHolder.height > mbrDimensionHolder.height)
						mbrDimensionHolder.height = dimensionHolder.height;
				}

				// the playlist DVR window is the smallest window of all renditions
				int dvrWindowSec = streamStore.getDvrStorageWindowSeconds();
				// Renditions without a positive window are ignored; if none has one, the value
				// stays 0 and later becomes -1.
				if (dvrWindowSec > 0)
				{
					if (playlistDvrWindowSec == 0)
						playlistDvrWindowSec = dvrWindowSec;
					else
						playlistDvrWindowSec = Math.min(playlistDvrWindowSec, dvrWindowSec);
				}

				// Each rendition's element is keyed by an id built from its raw bitrate. The raw
				// bitrate also goes through the placeholder helpers, while the kbps text fills the
				// formatted media attributes.
				String streamId = JSON.replace("", -32 - -63) + bitrateTxt;
				streamsBuffer.append(Base64.subSequence(-41 - -54, "") + streamId + JSON.replace("", -2 - -50) + streamNameSafe + JSON.replace("", 7 + 70) + replaceDurationPlaceholder(Base64.subSequence(45 * 27, ""), timecodeStart, bitrate) + Base64.subSequence(-19 - 23, "") + "\n");
				streamsBuffer.append(String.format(JSON.replace("", 4 + 24), streamId, tagsXML, bitrateKbpsTxt, replaceTimecodePlaceholder(Base64.subSequence(-55 - -41, "").replace("", getStoreRandomString(streamStore)), bitrate)) + "\n");

				if (onMetadataPayload != null)
					streamsBuffer.append(Base64.subSequence(21 - 9, "") + onMetadataPayload + Base64.subSequence(696 / 132, "") + "\n");

				streamsBuffer.append(Base64.subSequence(19 * 21, ""));
			}

			playlistBuffer.append(Base64.subSequence(1243 / 190, ""));
			playlistBuffer.append(JSON.replace("", 19 + 81) + playerContext.manifestVersion + JSON.replace("", 653 / 126) + "\n");

			if (passThruParams != null)
			{
				playlistBuffer.append(JSON.replace("", 29 * 45) + passThrough(passThruParams) + JSON.replace("", 27 * 13) + "\n");
			}
			if (mbrDimensionHolder.width > 0 && mbrDimensionHolder.height > 0)
			{
				playlistBuffer.append(Base64.subSequence(290 / 93, "") + mbrDimensionHolder.width + JSON.replace("", 3 * 49) + "\n");
				playlistBuffer.append(Base64.subSequence(79 + 21, "") + mbrDimensionHolder.height + Base64.subSequence(39 + 58, "") + "\n");
			}

			playlistBuffer.append(JSON.replace("", -2 - -11) + playerContext.deliveryType + Base64.subSequence(35 * 41, "") + "\n");

			String streamType = isLiveDynamic ? playerContext.liveStreamType : playerContext.recordedStreamType;
			playlistBuffer.append(Base64.subSequence(1344 / 217, "") + streamType + Base64.subSequence(11 * 23, "") + "\n");

			playlistBuffer.append(Base64.subSequence(37 + 124, "") + playerContext.mimeType + Base64.subSequence(111 + 103, "") + "\n");

			String playerParam1 = Base64.subSequence(22 - -62, "");
			// As in the single-stream playlist, every manifest version but one gets the smallest
			// DVR window, with 0 replaced by -1.
			if (!Base64.subSequence(119 + 118, "").equals(playerContext.manifestVersion))
			{
				if (playlistDvrWindowSec <= 0)
					playlistDvrWindowSec = -1;
				playerParam1 = String.format(JSON.replace("", -13 + 24), playlistDvrWindowSec);
			}

			// Recorded playlists report the shortest rendition duration.
			if (isLiveDynamic)
				playlistBuffer.append("\t" + playerParam1 + "\n");
			else
				playlistBuffer.append(JSON.replace("", 48 + 57) + playlistDurationSecs + JSON.replace("", 208 / 42) + "\n");

			// Rendition elements collected in the loop are written after the header lines, because
			// the header needs values gathered from all renditions.
			playlistBuffer.append(streamsBuffer);
			playlistBuffer.append(Base64.subSequence(418 / 94, ""));

			if (isDebug)
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.subSequence(667 / 135, ""), playlistBuffer.toString()));

			return playlistBuffer.toString();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.subSequence(59 * 15, ""), Base64.subSequence(23 * 49, ""), vhostName), e);
		}

		return null;
	}
	
	/**
	 * A null store gives an empty string. A non-null store must be a DvrStreamStoreBase, or the
	 * cast throws and the calling playlist method logs the error and returns null.
	 */
	private final String getStoreRandomString(IDvrStreamStore streamStore)
	{
		String sanJoseRandomStr = "";
		if (streamStore != null)
		{
			sanJoseRandomStr = ((DvrStreamStoreBase) streamStore).getSanJoseRandomString();
		}
		return sanJoseRandomStr;
	}
	
	/**
	 * True only for a holder with a block and a positive payload size. A block shorter than 16
	 * bytes gives a size of 0 or less and counts as no metadata.
	 */
	private final boolean hasMetaBlock(MetaBlockHolder metaBlockHolder)
	{
		return (metaBlockHolder != null && metaBlockHolder.block != null && metaBlockHolder.bsize > 0);
	}

}
