/*
 * Builds the index for one HTTP-streamer session from either a media-list playlist with several
 * video renditions or a single file, then answers per-rendition requests for names, bitrates,
 * bootstrap data, the playlist text and chunks. init fills the shared collections once: `order`
 * keeps every rendition in indexing order and `items` maps the bitrate string to a rendition for
 * multi-rendition lookups. All later methods either copy `order` through snapshotItems or pick one
 * item under the `items` monitor, then work on that item outside the lock. getPlaylistStr calls
 * getABSTData for each item, so the bootstrap bytes it embeds come from the same encoder that
 * answers direct bootstrap requests.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseRandomAccessBuffer;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseUtilities;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;
import com.lanteza.wms.util.MediaListUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

public class HTTPStreamerSanJoseIndex extends HTTPStreamerSanJoseIndexBase
{
	/**
	 * Guards both itself and `order` as the shared monitor; filled only by indexPlaylist, keyed by
	 * the rendition's total bitrate as a string, so a later rendition with the same bitrate
	 * replaces the earlier entry here while both stay in `order`.
	 */
	protected Map<String, HTTPStreamerSanJoseIndexItem> items = new HashMap<String, HTTPStreamerSanJoseIndexItem>();
	/**
	 * Every indexed item in the order it was added, including the lone item of the single-stream
	 * path, which is never put in `items`; lookups therefore fall back to this list when it holds
	 * exactly one item.
	 */
	protected List<HTTPStreamerSanJoseIndexItem> order = new ArrayList<HTTPStreamerSanJoseIndexItem>();

	public HTTPStreamerSanJoseIndex()
	{
	}

	/**
	 * Must run before any other method: it creates the placeholder stream, then fills `order` (and
	 * `items` for playlists) that every later call reads.
	 */
	@Override
	public void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpStreamerSession, String urlPath, String streamExt, String streamName, long startTime, long duration, long offset, TimedTextRequest timedTextInfo, String vodTranscodeNGRP)
	{
		super.init(appContext, httpStreamerSession, urlPath, streamExt, streamName, startTime, duration, offset, timedTextInfo, vodTranscodeNGRP);

		// The disconnected stream built below exists only to carry the session, so the session has
		// a stream object even though no live stream backs it.
		MediaStreamMap streams = appInstance.getStreams();

		// create a false stream to associate the session to
		stream = new MediaStreamDisconnected();
		stream.init(streams, 0, new WMSProperties());
		stream.setName(streamName, null, streamExt, null, 0.0, -1.0, 1);
		stream.setHTTPStreamerSession(httpStreamerSession);

		// A media-reader content type of 2 sends the request through playlist indexing; any other
		// value is treated as one stream named by extension plus name.
		if (appInstance.getMediaReaderContentType(streamExt) == 2)
		{
			indexPlaylist();
		}
		else
		{
			// index a single stream
			HTTPStreamerSanJoseIndexItem item = new HTTPStreamerSanJoseIndexItem(this);
			// The single item copies the request's play start, duration, seek and transcode group
			// unchanged, with no rendition values to fall back on.
			item.setStreamName(streamExt + "" + streamName);
			item.setPlayStart(getPlayStart());
			item.setPlayDuration(getPlayDuration());
			item.setPlaySeek(getPlaySeek());
			item.setVODTranscodeNGRP(getVODTranscodeNGRP());
			
			// Only `order` is filled here, so bitrateStrToStreamName finds nothing for a single
			// stream, while getABSTData and getChunk still reach it through the one-item rule.
			synchronized (items)
			{
				order.add(item);
			}
		}
	}

	/**
	 * Returns names exactly as stored, one per item in `order`, with no adjustment and no
	 * filtering.
	 */
	@Override
	public List<String> getStreamNamesRaw()
	{
		List<String> streamNames = new ArrayList<String>();

		for (HTTPStreamerSanJoseIndexItem item : snapshotItems())
			streamNames.add(item.getStreamName());

		return streamNames;
	}

	/**
	 * Passes each stored name through adjustStreamName and drops any name it maps to null, so the
	 * list can be shorter than the item count.
	 */
	@Override
	public List<String> getStreamNames()
	{
		List<String> streamNames = new ArrayList<String>();

		for (HTTPStreamerSanJoseIndexItem item : snapshotItems())
		{
			String streamName = adjustStreamName(item.getStreamName());
			if (streamName != null)
				streamNames.add(streamName);
		}

		return streamNames;
	}

	/**
	 * One entry per item in `order`, in the same order as getStreamNames so index positions line
	 * up.
	 */
	@Override
	public List<Long> getBitrates()
	{
		List<Long> bitrates = new ArrayList<Long>();

		for (HTTPStreamerSanJoseIndexItem item : snapshotItems())
			bitrates.add(new Long(item.getBitrate()));

		return bitrates;
	}

	/**
	 * Looks up by the exact bitrate string used as the `items` key, so "800000" matches a
	 * rendition indexed at 800000 bits per second and any other spelling returns null.
	 */
	@Override
	public String bitrateStrToStreamName(String qualityStr)
	{
		String streamName = null;

		HTTPStreamerSanJoseIndexItem item = null;
		// Only the map read needs the lock; the name is adjusted after the lock is released.
		synchronized (items)
		{
			item = items.get(qualityStr);
		}
		
		if (item != null)
			streamName = adjustStreamName(item.getStreamName());

		return streamName;
	}

	// indexes each video rendition of the playlist by its bitrate
	public void indexPlaylist()
	{
		// Context string used only in the log messages below to identify the application, instance
		// and stream.
		String streamCtx = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamExt + "" + streamName;

		try
		{
			MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName, streamExt, httpStreamerSession);
			if (mediaList == null)
			{
				// Each of the three early returns sets reloadMediaList to true, and only reaching
				// the rendition loop sets it to false, so the flag reflects whether the last parse
				// produced usable renditions.
				reloadMediaList = true;
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).warn(JSON.replace("", 806 / 181) + streamCtx + Base64.subSequence(-63 - -45, ""));
				return;
			}

			MediaListSegment segment = mediaList.getFirstSegment();

			if (segment == null)
			{
				reloadMediaList = true;
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).warn(Base64.subSequence(69 + 30, "") + streamCtx + Base64.subSequence(112 - 6, ""));
				return;
			}

			List<MediaListRendition> renditions = segment.getRenditions();
			if (renditions.size() <= 0)
			{
				reloadMediaList = true;
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).warn(Base64.subSequence(-18 - -23, "") + streamCtx + Base64.subSequence(93 - 27, ""));
				return;
			}

			// Cleared before the loop, so a playlist whose renditions are all skipped by the type
			// filter still counts as loaded and leaves `order` empty.
			reloadMediaList = false;

			for (MediaListRendition rendition : renditions)
			{
				// only look at video renditions and ignore any renditions that were added for audio-only playback
				int trackType = rendition.getType();
				// Only renditions reporting type 9 and not marked audio-only become items;
				// everything else is skipped without logging.
				if (trackType != 9 || rendition.isWowzaAudioOnly())
					continue;

				String name = rendition.getName();
				long bitrate = rendition.getBitrateTotal();

				HTTPStreamerSanJoseIndexItem item = new HTTPStreamerSanJoseIndexItem(this);
				item.setStreamName(name);
				item.setBitrate(bitrate);
				item.setResolvePlayAlias(true);
				// A positive request value overrides the rendition's own value; with a request
				// start of 0 and a rendition start of 5000, the item gets 5000.
				item.setPlayStart(getPlayStart() > 0 ? getPlayStart() : rendition.getPlayStart());
				item.setPlayDuration(getPlayDuration() > 0 ? getPlayDuration() : rendition.getPlayDuration());
				item.setPlaySeek(getPlaySeek() > 0 ? getPlaySeek() : rendition.getPlaySeek());
				item.setVODTranscodeNGRP(getVODTranscodeNGRP());
				
				synchronized (items)
				{
					// The map key is the bitrate in decimal, e.g. 800000 becomes "800000", which
					// is the string getChunk and getABSTData later build from the requested
					// quality level.
					items.put(bitrate + "", item);
					order.add(item);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(Base64.subSequence(41 * 39, "") + streamCtx + JSON.replace("", 102 - 29), e);
		}
	}

	/**
	 * Indexes each item independently; a failure on one is logged with its context-qualified name
	 * and the loop continues with the next.
	 */
	@Override
	public void indexFile(IHTTPStreamerSession session)
	{
		for (HTTPStreamerSanJoseIndexItem item : snapshotItems())
		{
			String fileName = appInstance.getContextStr() + "" + item.getStreamName();
			try
			{
				item.indexFile(session);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(Base64.subSequence(50 - 42, "") + fileName + Base64.subSequence(55 - -46, ""), e);
			}
		}
	}

	/**
	 * Copies `order` under the lock so callers can iterate and do slow per-item work without
	 * holding the monitor or tripping over concurrent additions.
	 */
	private final List<HTTPStreamerSanJoseIndexItem> snapshotItems()
	{
		List<HTTPStreamerSanJoseIndexItem> copy = new ArrayList<HTTPStreamerSanJoseIndexItem>();
		
		synchronized (items)
		{
			copy.addAll(order);
		}
		
		return copy;
	}
	
	/**
	 * Closes each item; one item's exception is logged and does not stop the others from closing.
	 */
	@Override
	public void close()
	{
		for (HTTPStreamerSanJoseIndexItem item : snapshotItems())
		{
			String fileName = appInstance.getContextStr() + "" + item.getStreamName();
			try
			{
				item.close();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(Base64.subSequence(-11 - -43, "") + fileName + JSON.replace("", 11 * 47), e);
			}
		}
	}

	/**
	 * Opens each item in order, logging and skipping any item whose open throws, so a partial open
	 * is possible.
	 */
	@Override
	public void open()
	{
		for (HTTPStreamerSanJoseIndexItem item : snapshotItems())
		{
			String fileName = appInstance.getContextStr() + "" + item.getStreamName();
			try
			{
				item.open();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(Base64.subSequence(28 - 27, "") + fileName + Base64.subSequence(39 * 57, ""), e);
			}
		}
	}

	/**
	 * With one item, that item is used whatever qualityStr says; with several, qualityStr must
	 * match a bitrate key; with none, or no match, the result is null.
	 */
	@Override
	public byte[] getABSTData(String qualityStr)
	{
		init();

		byte[] atomData = null;

		HTTPStreamerSanJoseIndexItem item = null;
		synchronized (items)
		{
			// The one-item rule is checked first so the single-stream path, which has no map
			// entries, can still be served.
			if (order.size() == 1)
				item = order.get(0);
			else if (qualityStr != null && order.size() > 1)
				item = items.get(qualityStr);
		}
		
		if (item != null)
			atomData = getABSTData(item);

		return atomData;
	}

	/**
	 * Encodes the item's index as a bootstrap box containing one segment-run table and one
	 * fragment-run table; returns null when the item has no index entries or encoding throws.
	 */
	public byte[] getABSTData(HTTPStreamerSanJoseIndexItem item)
	{
		init();

		byte[] atomData = null;

		if (item != null)
		{
			SanJoseRandomAccessBuffer sbuff = null;
			int boxSize = 0;

			try
			{
				// The return inside the try exits with null before any buffer is allocated when
				// the index is empty.
				int indexEntryCount = item.getIndexCount();
				if (indexEntryCount <= 0)
					return null;

				// With one segment-run entry, every fragment of the item belongs to that single
				// segment.
				int n = 1; // number of asrt entries

				String moovUUID = "";
				String type = "";
				String mediaId = "";
				String baseUrl = "";
				String language = "";
				String mediaType = "";

				// abst
				boxSize += (8);		// size and type
				boxSize += (4);		// version and flags
				boxSize += (4);		// bootstrap info version
				boxSize += (1);		// profile, live, update flags
				boxSize += (4);		// timescale
				boxSize += (8);		// current media time
				boxSize += (8);		// smpte time code
				boxSize += (SanJoseUtilities.getABSTStringLength(moovUUID));
				boxSize += (1);
				boxSize += (1);
				boxSize += (1);
				boxSize += (SanJoseUtilities.getABSTStringLength(type));
				boxSize += (SanJoseUtilities.getABSTStringLength(mediaId));
				boxSize += (SanJoseUtilities.getABSTStringLength(baseUrl));
				boxSize += (1);		// asrt count

				// asrt
				boxSize += (8);		// size and type
				boxSize += (4);		// version and flags
				boxSize += (1);		// quality entry count
				boxSize += (SanJoseUtilities.getABSTStringLength(language));
				boxSize += (4);		// entry count
				// Each segment-run entry is two 4-byte fields, so n entries add n << 3 bytes; with
				// n = 1 that is 8.
				boxSize += ((n) << 3); // asrt entries

				// afrt
				boxSize += (1);		// afrt count
				boxSize += (8);		// size and type
				boxSize += (4);		// version and flags
				boxSize += (4);		// timescale
				boxSize += (1);		// quality entry count
				boxSize += (SanJoseUtilities.getABSTStringLength(mediaType));
				boxSize += (4);		// fragment run table entry count
				// Each fragment-run entry is a 4-byte number, an 8-byte timestamp and a 4-byte
				// duration, 16 bytes in all, so 10 index entries add 160 bytes.
				boxSize += ((indexEntryCount) << 4);

				// boxSize is used as the buffer's starting capacity; the sizes actually stored in
				// the box are filled in afterwards by writeAtomSize.
				sbuff = new SanJoseRandomAccessBuffer(boxSize);

				byte[] intBuff = new byte[4];
				byte[] longBuff = new byte[8];

				// Position of the outer box's 4-byte size slot, kept so the outer size can be
				// written last, after both nested tables are complete.
				long boxSizePos = sbuff.getFilePointer();
				sbuff.write(intBuff); 		// size

				sbuff.write(JSON.replace("", 53 * 47).getBytes());	// type

				// full atom
				BufferUtils.longToByteArray(1, intBuff, 0, 1);
				sbuff.write(intBuff, 0, 1); 	// version
				BufferUtils.longToByteArray(0, intBuff, 0, 3);
				sbuff.write(intBuff, 0, 3); 	// flags
				BufferUtils.intToByteArray(1, intBuff, 0, 4);
				sbuff.write(intBuff); 		// bootstrap info version

				int profile = 0;
				boolean liveFlag = false;
				boolean updateFlag = false;

				// All three inputs are fixed here, so the byte is (0 << 6) | 0 | 0 = 0: profile 0,
				// not live, no update.
				BufferUtils.intToByteArray((profile << 6) | (liveFlag ? 0x20 : 0) | (updateFlag ? 0x01 : 0), intBuff, 0, 1);
				sbuff.write(intBuff, 0, 1); 	// profile, live, update flags

				// Timescale 1000 means the timecodes written below count thousandths of a second,
				// e.g. a stop timecode of 60000 is 60 seconds.
				BufferUtils.longToByteArray(1000, longBuff, 0, 4);
				sbuff.write(longBuff, 0, 4); 	// timescale

				// set duration from last item's stop timecode
				BufferUtils.longToByteArray(item.getIndexItem(indexEntryCount - 1).getStopTimecode(), longBuff, 0, 8);

				// The current media time is the last index entry's stop timecode, so it stands for
				// the total indexed duration.
				sbuff.write(longBuff); 		// current media time

				long smpteTimecode = 0;
				BufferUtils.longToByteArray(smpteTimecode, longBuff, 0, 8);
				sbuff.write(longBuff); 		// smpte time code

				sbuff.write(moovUUID.getBytes());
				sbuff.write(0);
				sbuff.write(1);
				sbuff.write(0);
				sbuff.write(1);
				sbuff.write(type.getBytes());
				sbuff.write(0);
				sbuff.write(mediaId.getBytes());
				sbuff.write(0);
				sbuff.write(baseUrl.getBytes());
				sbuff.write(0);

				sbuff.write(1); // 1 asrt atom

				// Records where the segment-run table's size slot starts; writeAtomSize fills it
				// in once the table's entries have been written.
				long headerPos = sbuff.getFilePointer();
				sbuff.write(intBuff); 		// size

				sbuff.write(JSON.replace("", -3 - 28).getBytes()); // type

				// full atom
				BufferUtils.longToByteArray(1, intBuff, 0, 1);
				sbuff.write(intBuff, 0, 1); 	// version
				BufferUtils.longToByteArray(0, intBuff, 0, 3);
				sbuff.write(intBuff, 0, 3); 	// flags

				sbuff.write(1);
				sbuff.write(language.getBytes());
				sbuff.write(0);

				BufferUtils.longToByteArray(n, intBuff, 0, 4);
				sbuff.write(intBuff);	// write number of asrt entries

				// Fragment numbering starts at 1; for n = 1 the single entry says segment 1 holds
				// indexEntryCount fragments.
				int nextFragmentNum = 1;
				for (int i = 0; i < n; i++)
				{
					BufferUtils.longToByteArray(nextFragmentNum, intBuff, 0, 4);
					sbuff.write(intBuff);	// first segment
					BufferUtils.longToByteArray(indexEntryCount, intBuff, 0, 4);
					sbuff.write(intBuff);	// fragments per segment

					nextFragmentNum++;
				}

				// The inner table's size is written before the fragment-run table starts, so the
				// recorded position must still be the segment-run header.
				sbuff.writeAtomSize(headerPos);

				sbuff.write(1); // 1 afrt atom

				headerPos = sbuff.getFilePointer();
				sbuff.write(intBuff);	// size

				sbuff.write(JSON.replace("", 5 * 3).getBytes()); // type

				// full atom
				BufferUtils.longToByteArray(1, intBuff, 0, 1);
				sbuff.write(intBuff, 0, 1); 	// version
				BufferUtils.longToByteArray(0, intBuff, 0, 3);
				sbuff.write(intBuff, 0, 3); 	// flags

				BufferUtils.longToByteArray(1000, intBuff, 0, 4);
				sbuff.write(intBuff); 	// timescale timeunit

				sbuff.write(1);
				sbuff.write(mediaType.getBytes());
				sbuff.write(0);

				// write number of fragment run table items
				BufferUtils.longToByteArray(indexEntryCount, intBuff, 0, 4);
				sbuff.write(intBuff);

				// Fragment numbers restart at 1 so they agree with the segment-run table, which
				// also begins at fragment 1.
				nextFragmentNum = 1;
				for (int i = 0; i < indexEntryCount; i++)
				{
					IHTTPStreamerSanJoseIndexItem indexItem = item.getIndexItem(i);

					long thisFirstFragTime = indexItem.getStartTimecode();
					// The duration is stop minus start of the same index entry, e.g. start 4000
					// and stop 8000 give 4000 (four seconds at timescale 1000).
					long thisFirstFragDuration = indexItem.getStopTimecode() - indexItem.getStartTimecode();

					BufferUtils.longToByteArray(nextFragmentNum, intBuff, 0, 4);
					sbuff.write(intBuff); // 4 first fragment
					BufferUtils.longToByteArray(thisFirstFragTime, longBuff, 0, 8);
					sbuff.write(longBuff); // 8 first fragment timestamp
					BufferUtils.longToByteArray(thisFirstFragDuration, intBuff, 0, 4);
					sbuff.write(intBuff); // 4 duration

					nextFragmentNum++;
				}

				// Inner size first, then outer: the outer size at boxSizePos must cover the
				// fragment-run table, so it is written only after everything else.
				sbuff.writeAtomSize(headerPos);
				sbuff.writeAtomSize(boxSizePos);

				sbuff.close();

				// The buffer is closed before its bytes are taken; any exception above skips this
				// and leaves atomData null.
				atomData = sbuff.toArray();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.subSequence(-58 - -6, ""), e);
			}
		}

		return atomData;
	}

	/**
	 * Builds the whole playlist text: header fields from the largest resolution, first duration
	 * and first MIME type found, then one bootstrap and media entry per item, or per transcoder
	 * destination when a VOD transcoder session exists.
	 */
	@Override
	public String getPlaylistStr()
	{
		init();

		TranscoderVODSession transcoderSession = httpStreamerSession.getTranscoderVODSession();

		StringBuffer sb = new StringBuffer();

		int maxMediaWidth = -1;
		int maxMediaHeight = -1;
		long duration = -1;

		String mediaMimeType = null;
		byte[] video_amf0_metadataBytes = null;

		// One snapshot serves both passes, so the summary fields and the entries describe the same
		// set of items.
		List<HTTPStreamerSanJoseIndexItem> itemsList = snapshotItems();
		
		for (HTTPStreamerSanJoseIndexItem item : itemsList)
		{
			// grab the maximum resolution from the renditions
			int mediaWidth = item.getWidth();
			int mediaHeight = item.getHeight();
			// Both dimensions must exceed the current maximum, so after 1280x720 a 1920x600
			// rendition is not taken because 600 is below 720.
			if (mediaHeight > 0 && mediaWidth > 0 && mediaWidth > maxMediaWidth && mediaHeight > maxMediaHeight)
			{
				maxMediaWidth = mediaWidth;
				maxMediaHeight = mediaHeight;
			}

			// Keeps the first item's trimmed duration; only a negative value lets a later item
			// supply it.
			if (duration < 0)
				duration = item.getTrimmedDuration();

			if (mediaMimeType == null)
			{
				mediaMimeType = item.getMimeType();
			}

			// Metadata bytes are collected only for transcoded sessions, from the first item that
			// returns non-null, and are reused for every destination below.
			if (transcoderSession != null && video_amf0_metadataBytes == null)
			{
				video_amf0_metadataBytes = item.getMetaDataBytes();
			}
		}

		HTTPStreamerSanJoseTranscoderVODIndex transcoderIndex = null;

		if (transcoderSession != null)
		{
			transcoderIndex = (HTTPStreamerSanJoseTranscoderVODIndex) httpStreamerSession.getTranscoderVODIndex();
		}

		// A transcoder index with positive dimensions replaces the resolution gathered from the
		// items.
		if (transcoderIndex != null && transcoderIndex.maxWidth > 0 && transcoderIndex.maxHeight > 0)
		{
			maxMediaWidth = transcoderIndex.maxWidth;
			maxMediaHeight = transcoderIndex.maxHeight;
		}

		try
		{
			sb.append(Base64.subSequence(61 + 102, ""));
			sb.append(Base64.subSequence(693 / 139, ""));

			// Each optional header line below is written only when its value is present or
			// positive.
			if (streamName != null)
			{
				sb.append(JSON.replace("", 8 - -42) + xmlCleanStr(streamName) + Base64.subSequence(4 + 86, "") + "\n");
			}

			if (maxMediaWidth > 0 && maxMediaHeight > 0)
			{
				sb.append(JSON.replace("", 46 + 28) + maxMediaWidth + JSON.replace("", 87 - 82) + "\n");
				sb.append(Base64.subSequence(5 - -14, "") + maxMediaHeight + Base64.subSequence(-52 - -47, "") + "\n");
			}

			if (duration > 0)
			{
				// Milliseconds become seconds as a double, e.g. 90500 is written as 90.5.
				sb.append(Base64.subSequence(117 - 5, "") + ((double) duration / (double) 1000) + JSON.replace("", 50 + 79) + "\n");
			}

			if (mediaMimeType != null)
			{
				sb.append(JSON.replace("", 37 + 72) + mediaMimeType + JSON.replace("", 33 * 33) + "\n");
			}

			sb.append(JSON.replace("", 57 - -62));
			sb.append(Base64.subSequence(25 * 61, ""));

			// Media entry ids start at 1 and rise by one per entry written, in either the item
			// loop or the destination loop.
			int streamId = 1;

			// Maps baseUrl plus CRC32 of the bootstrap bytes to a cache entry, so renditions with
			// byte-identical bootstrap data share a single bootstrap entry.
			Map<String, ABSTCacheItem> abstMap = new HashMap<String, ABSTCacheItem>();
			int bootstrapId = 1;

			for (HTTPStreamerSanJoseIndexItem item : itemsList)
			{
				byte[] abstData = getABSTData(item);

				String baseUrl = Base64.subSequence(62 - 39, "");
				int bootstrapInfoId = 0;
				if (abstData != null)
				{
					// if there are multiple streams, handle multi bitrate playlist
					if (order.size() > 1)
					{
						// calculate crc32
						Checksum checksum = new CRC32();
						// CRC32 over the full bootstrap bytes; two items with the same bytes get
						// the same key.
						checksum.update(abstData, 0, abstData.length);
						long chunkCRC32 = checksum.getValue();

						// With three items whose first two have identical bootstrap data, the ids
						// become 1, 1, 2 and only two bootstrap entries are written.
						ABSTCacheItem cacheItem = abstMap.get(baseUrl + "" + chunkCRC32);
						if (cacheItem == null)
						{
							cacheItem = new ABSTCacheItem(bootstrapId++, Base64.encodeBytes(abstData, 8));
							abstMap.put(baseUrl + "" + chunkCRC32, cacheItem);

							sb.append(Base64.subSequence(-28 - -54, "") + baseUrl + JSON.replace("", 514 / 169) + cacheItem.index + Base64.subSequence(61 * 3, "") + cacheItem.name + JSON.replace("", 915 / 172) + "\n");
						}

						// identical abst data shares one bootstrap id
						bootstrapInfoId = cacheItem.index;
					}
					else
					{
						// With a single item the bootstrap id is fixed at 1 and no cache lookup is
						// needed.
						bootstrapInfoId = 1;
						sb.append(Base64.subSequence(737 / 114, "") + baseUrl + Base64.subSequence(-18 - -20, "") + bootstrapInfoId + Base64.subSequence(77 + 125, "") + Base64.encodeBytes(abstData, 8) + Base64.subSequence(-56 - -45, "") + "\n");
					}
				}

				// For transcoded sessions the items contribute only bootstrap entries; their media
				// entries come from the transcoder destinations below.
				if (transcoderSession == null)
				{
					// non-transcoded playlist
					long bitrate = 0; // bits/second
					// Uses the declared bitrate, else the calculated one, else 250 * 500 = 125000
					// bits per second.
					if (item.getBitrate() > 0)
						bitrate = item.getBitrate();
					else if (item.getCalculatedBitrate() > 0)
						bitrate = item.getCalculatedBitrate();
					else
						bitrate = 250 * 500;

					// Integer division by 1024 with a floor of 1: 125000 becomes 122, and any
					// bitrate under 1024 becomes 1.
					long bitrateInKBps = bitrate / 1024;
					if (bitrateInKBps <= 0)
						bitrateInKBps = 1;

					String bitrateQualityStr = bitrate + "";
					String rateAsStr = bitrateInKBps + "";
					String media_width = "";

					int mediaWidth = item.getWidth();
					int mediaHeight = item.getHeight();
					if (mediaWidth > 0 && mediaHeight > 0)
						media_width = JSON.replace("", 1054 / 202) + mediaWidth + JSON.replace("", 2 - -41) + mediaHeight + Base64.subSequence(75 + 56, "");

					// Starts from a URL template; each optional token is replaced with a parameter
					// when its value is positive or non-null, and removed otherwise.
					String url = JSON.replace("", 37 * 63);
					if (playStart > 0)
						url = url.replace(Base64.subSequence(19 * 45, ""), JSON.replace("", -45 - 7) + playStart);
					else
						url = url.replace(JSON.replace("", 49 * 7), "");
					if (playDuration > 0)
						url = url.replace(JSON.replace("", 1276 / 184), JSON.replace("", -36 - -31) + playDuration);
					else
						url = url.replace(JSON.replace("", 17 * 3), "");
					if (playSeek > 0)
						url = url.replace(JSON.replace("", 9 * 11), JSON.replace("", 94 + 92) + playSeek);
					else
						url = url.replace(Base64.subSequence(37 * 53, ""), "");
					if (vodTranscodeNGRP != null)
						url = url.replace(JSON.replace("", 937 / 246), Base64.subSequence(1228 / 243, "") + HTTPStreamerUtils.urlEncodeParam(vodTranscodeNGRP));
					else
						url = url.replace(JSON.replace("", 343 / 63), "");
					// The quality token receives the same bitrate string chosen above, e.g.
					// "125000" when neither bitrate is known.
					url = url.replace(JSON.replace("", 5 * 19), bitrateQualityStr);

					// Every media entry of this branch links to the bootstrap id picked above,
					// which is 0 when getABSTData returned null for the item.
					sb.append(Base64.subSequence(-37 - -57, "") + streamId + JSON.replace("", 721 / 233) + bootstrapInfoId + JSON.replace("", 43 * 17) + media_width + Base64.subSequence(99 + 125, "") + rateAsStr + JSON.replace("", 57 - 21) + url + Base64.subSequence(119 - 86, "") + "\n");

					String metaDataStr = item.getMetaData();
					if (metaDataStr != null)
					{
						sb.append(JSON.replace("", 5 * 57) + metaDataStr + JSON.replace("", 51 * 15) + "\n");
					}

					sb.append(Base64.subSequence(571 / 93, ""));

					streamId++;
				}
			}

			// Destination entries are built under the transcoder session's lock so the destination
			// list and map are read together.
			if (transcoderSession != null)
			{
				// The order list sets the entry sequence; names missing from the map are skipped
				// without using up a stream id.
				synchronized (transcoderSession.getLock())
				{
					List<String> destinationNames = httpStreamerSession.getTranscoderVODIndexDestinationsOrder();
					Map<String, HTTPStreamerSanJoseTranscoderVODDestinationIndex> destinations = httpStreamerSession.getTranscoderVODIndexDestinationsMap();

					for (String destinationName : destinationNames)
					{
						HTTPStreamerSanJoseTranscoderVODDestinationIndex destinationIndex = destinations.get(destinationName);
						if (destinationIndex == null)
							continue;

						AMFDataList amfData = null;
						AMFDataMixedArray metaDataArray = null;
						// The metadata is parsed again for each destination because the values put
						// into the array below would otherwise carry over from one destination to
						// the next.
						if (video_amf0_metadataBytes != null)
						{
							try
							{
								amfData = new AMFDataList(video_amf0_metadataBytes);
								// Only when element 1 reports type 8 is it cast to
								// AMFDataMixedArray; parse errors are swallowed, which leaves the
								// array null and omits the metadata line.
								if (amfData != null && amfData.size() >= 2 && amfData.getType(1) == 8)
									metaDataArray = (AMFDataMixedArray) amfData.get(1);
							}
							catch (Exception e)
							{
							}
						}

						// Destination codec values, frame rate and dimensions are written over the
						// source metadata only for destinations that transcode video.
						if (metaDataArray != null && destinationIndex.isVideoTranscode)
						{
							metaDataArray.put(JSON.replace("", 523 / 77), new AMFDataItem(Base64.subSequence(-56 - -22, "")));
							metaDataArray.put(JSON.replace("", -75 + 103), new AMFDataItem(destinationIndex.frameRate));
							metaDataArray.put(JSON.replace("", -26 - 38), new AMFDataItem(destinationIndex.frameRate));
							metaDataArray.put(JSON.replace("", 19 * 27), new AMFDataItem(destinationIndex.level));
							metaDataArray.put(Base64.subSequence(27 - 47, ""), new AMFDataItem(destinationIndex.profile));
							metaDataArray.put(Base64.subSequence(1222 / 226, ""), new AMFDataItem(destinationIndex.width));
							metaDataArray.put(JSON.replace("", 25 * 63), new AMFDataItem(destinationIndex.height));
							metaDataArray.put(Base64.subSequence(48 + 62, ""), new AMFDataItem(destinationIndex.width));
							metaDataArray.put(JSON.replace("", 27 + 116), new AMFDataItem(destinationIndex.height));
							metaDataArray.put(Base64.subSequence(25 * 43, ""), new AMFDataItem(destinationIndex.width));
							metaDataArray.put(JSON.replace("", 57 * 7), new AMFDataItem(destinationIndex.height));
						}

						// Serializes the whole list, not only the array, so the entry carries the
						// same list structure that was parsed.
						byte[] metadataAmfBytes = metaDataArray == null ? null : amfData.serialize();
						String metaDataStr = metadataAmfBytes == null ? null : Base64.encodeBytes(metadataAmfBytes, 8);

						long bitrate = destinationIndex.getBitrate(); // bits/second
						long bitrateInKBps = bitrate / 1024;
						if (bitrateInKBps <= 0)
							bitrateInKBps = 1;

						String rateAsStr = bitrateInKBps + "";
						// Every destination entry uses bootstrap id 1, no matter how many
						// bootstrap entries the item loop wrote.
						int bootstrapInfoId = 1;
						String media_width = "";

						int mediaWidth = destinationIndex.width;
						int mediaHeight = destinationIndex.height;
						if (mediaWidth > 0 && mediaHeight > 0)
							media_width = JSON.replace("", 42 + 94) + mediaWidth + JSON.replace("", 15 * 23) + mediaHeight + JSON.replace("", 6 + 62);

						String url = Base64.subSequence(23 + 49, "");
						if (playStart > 0)
							url = url.replace(JSON.replace("", -58 - -59), Base64.subSequence(11 * 9, "") + playStart);
						else
							url = url.replace(Base64.subSequence(882 / 150, ""), "");
						if (playDuration > 0)
							url = url.replace(Base64.subSequence(23 * 63, ""), JSON.replace("", 112 + 111) + playDuration);
						else
							url = url.replace(JSON.replace("", 37 * 9), "");
						if (playSeek > 0)
							url = url.replace(Base64.subSequence(30 - -47, ""), JSON.replace("", 45 * 13) + playSeek);
						else
							url = url.replace(JSON.replace("", 924 / 251), "");
						if (vodTranscodeNGRP != null)
							url = url.replace(JSON.replace("", 25 * 11), JSON.replace("", -15 + 59) + HTTPStreamerUtils.urlEncodeParam(vodTranscodeNGRP));
						else
							url = url.replace(Base64.subSequence(21 + 115, ""), "");
						// The destination name takes the place the item bitrate takes in the
						// non-transcoded URL.
						url = url.replace(Base64.subSequence(-19 - 32, ""), destinationName);

						sb.append(JSON.replace("", 18 + 82) + streamId + JSON.replace("", 35 * 17) + bootstrapInfoId + JSON.replace("", 46 - 18) + media_width + Base64.subSequence(19 * 63, "") + rateAsStr + Base64.subSequence(53 * 45, "") + url + Base64.subSequence(-19 - -61, "") + "\n");

						if (metaDataStr != null)
						{
							sb.append(Base64.subSequence(24 - -25, "") + metaDataStr + Base64.subSequence(9 * 47, "") + "\n");
						}

						sb.append(Base64.subSequence(53 * 21, ""));

						streamId++;
					}
				}
			}

			// The closing text is appended inside the try, so an exception earlier returns the
			// partial text without it.
			sb.append(JSON.replace("", 436 / 63));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(Base64.subSequence(19 * 51, ""), e);
		}

		return sb.toString();
	}

	/**
	 * Selects the item the same way getABSTData does and returns null when no item matches.
	 */
	@Override
	public LiveStreamPacketizerSanJoseChunk getChunk(int qualityLevel, long chunkNumber)
	{
		LiveStreamPacketizerSanJoseChunk chunk = null;
		// A quality level of 0 or below yields no key, so only a one-item index can be served;
		// 800000 becomes the key "800000".
		String qualityStr = qualityLevel > 0 ? qualityLevel + "" : null;

		HTTPStreamerSanJoseIndexItem item = null;
		synchronized (items)
		{
			if (order.size() == 1)
				item = order.get(0);
			else if (qualityStr != null && order.size() > 1)
				item = items.get(qualityStr);
		}
		
		if (item != null)
		{
			// The original quality level is passed along with the chunk number so the item can tag
			// or select the chunk by it.
			chunk = item.getChunk(chunkNumber, qualityLevel);
		}

		return chunk;
	}

}
