/*
 * Serves one on-demand file as a Cupertino index and fills its chunks through a media reader. init
 * creates a disconnected stream named after the file and reads encryption settings. open obtains a
 * reader for the file's extension, and indexFile lets that reader build the index before it
 * assigns encryption info to each item. fillChunk asks the reader to fill a chunk, encrypting it
 * when the item carries encryption info. The expected order is init, open, indexFile, then
 * fillChunk calls, then close; mediaReader is shared across these calls and guarded by lock.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.CupertinoStreamingRendition;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncryptorFactory;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.ICupertinoEncryptor;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;

import java.util.Iterator;

public class HTTPStreamerCupertinoIndexFile extends HTTPStreamerCupertinoIndexBase
{
	/**
	 * Set only by open, and only when the factory's reader implements IMediaReaderCupertino; while
	 * it is null, indexFile and fillChunk skip the reader step without error.
	 */
	private IMediaReaderCupertino mediaReader = null;
	/**
	 * Monitor guarding every read and write of mediaReader, so close cannot clear the reader while
	 * indexFile or fillChunk is using it.
	 */
	private Object lock = new Object();

	/**
	 * When non-null and doEncryption is false, indexFile builds an internal key whose URL starts
	 * with this value.
	 */
	private String encPrefix = null;
	private String encUrlDefault = null;

	/**
	 * Audio-only renditions use the two Audio frame sets and all other renditions use the plain
	 * pair; the chosen pair goes to the reader in fillChunk and is sized in getID3Bitrate.
	 */
	private ID3Frames id3FramesHeader = new ID3Frames();
	private ID3Frames id3FramesFooter = new ID3Frames();
	private ID3Frames id3FramesHeaderAudio = new ID3Frames();
	private ID3Frames id3FramesFooterAudio = new ID3Frames();

	/**
	 * When true, indexFile and fillChunk get encryption info from the module callbacks for each
	 * chunk instead of from a stored key.
	 */
	private boolean doEncryption = false;

	private String indexPath = null;

	/**
	 * Fills one chunk for the rendition between the VOD listener start and end notifications,
	 * using the encryption info that indexFile stored on the item.
	 */
	public void fillChunk(IHTTPStreamerCupertinoIndexItem indexItem, LiveStreamPacketizerCupertinoChunk chunk, CupertinoStreamingRendition rendition, long offsetTimecode, boolean doChunkEncryption)
	{
		boolean isAudioOnly = rendition.isAudioOnly();
		rendition.isVideoOnly();
		boolean isKeyFrameOnly = rendition.isKeyFrameOnly();

		((HTTPStreamerApplicationContextCupertinoStreamer)appContext).notifyVODListenerOnFillChunkStart(this, indexItem, chunk, rendition);

		// Picks the header and footer ID3 frame pair that matches the rendition type.
		ID3Frames id3FramesHeaderRendition = isAudioOnly ? id3FramesHeaderAudio : id3FramesHeader;
		ID3Frames id3FramesFooterRendition = isAudioOnly ? id3FramesFooterAudio : id3FramesFooter;

		// No encryptor is made when indexFile left the item without encryption info. With
		// doEncryption, the callback can still change the item's info here; it receives 6 for
		// key-frame-only renditions and 3 otherwise, values distinct from the 1, 2, 4 and 5 that
		// indexFile passes.
		CupertinoEncInfo indexItemEncInfo = indexItem.getEncInfo();
		ICupertinoEncryptor encryptor = null;
		if (indexItemEncInfo != null)
		{
			if (doEncryption)
				appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyVODChunk((HTTPStreamerSessionCupertino)httpStreamerSession, this, indexItemEncInfo, chunk.getChunkIndexForPlaylist(), (isKeyFrameOnly ? 6 : 3));

			encryptor = CupertinoEncryptorFactory.createEncryptor(indexItemEncInfo);
			// The encryptor is initialised with the chunk's playlist index, so each chunk gets its
			// own setup from the same info.
			encryptor.init(indexItemEncInfo, chunk.getChunkIndexForPlaylist());
		}

		// The reader is called under the lock; if close already cleared it, the chunk is left
		// unfilled.
		synchronized(lock)
		{
			if (mediaReader != null)
				mediaReader.fillChunk((HTTPStreamerApplicationContextCupertinoStreamer)appContext, this, indexItem, chunk, rendition, offsetTimecode, id3FramesHeaderRendition, id3FramesFooterRendition, encryptor, doChunkEncryption);
		}

		// A chunk-level encryptor encrypts the whole chunk once the reader has filled it; any
		// other encryptor is used only through the reader call above.
		if (encryptor != null && encryptor.isChunkEncryptor())
		{
			LiveStreamPacketizerCupertinoUtils.encryptChunk(chunk, encryptor);
		}

		// Closed on both paths once it is no longer needed.
		if (encryptor != null)
			encryptor.close();

		((HTTPStreamerApplicationContextCupertinoStreamer)appContext).notifyVODListenerOnFillChunkEnd(this, indexItem, chunk, rendition);
	}

	/**
	 * Each setting is read first from the context properties and then from the instance
	 * properties, each read using the current field value as its default, so an instance value
	 * overrides the context value and a property missing from both leaves the field's initial
	 * value.
	 */
	public void init(IHTTPStreamerApplicationContext httpContext, IHTTPStreamerSession httpSession, String httpProviderRoot, String folderPath, String fileName, long start, long len, long playSeek, TimedTextRequest captionRequest, String timedTextLanugage)
	{
		super.init(httpContext, httpSession, httpProviderRoot, folderPath, fileName, start, len, playSeek, captionRequest, timedTextLanugage);

		MediaStreamMap mediaStreamMap = appInstance.getStreams();
		// A disconnected stream named after the file gives open something to pass to the reader's
		// init.
		stream = new MediaStreamDisconnected();
		stream.init(mediaStreamMap, 0, new WMSProperties());
		stream.setName(fileName, null, folderPath, null, 0.0, -1.0, 1);
		stream.setHTTPStreamerSession(httpSession);

		this.indexPath = httpProviderRoot;

		WMSProperties propsApplication = httpContext.getProperties();
		WMSProperties propsApplicationInstance = appInstance.getProperties();

		encPrefix = propsApplication.getPropertyStr(Base64.subSequence(40 - 49, ""), encPrefix);
		encPrefix = propsApplicationInstance.getPropertyStr(Base64.subSequence(1140 / 202, ""), encPrefix);
		encUrlDefault = propsApplication.getPropertyStr(JSON.replace("", 18 - -47), encUrlDefault);
		encUrlDefault = propsApplicationInstance.getPropertyStr(Base64.subSequence(40 + 89, ""), encUrlDefault);
		doEncryption = propsApplication.getPropertyBoolean(Base64.subSequence(49 * 17, ""), doEncryption);
		doEncryption = propsApplicationInstance.getPropertyBoolean(JSON.replace("", -36 - 53), doEncryption);
	}

	/**
	 * Builds the index through the reader, then sets the stream-level encInfo and encKeyFrameInfo,
	 * and finally gives each item its encryption info.
	 */
	public void indexFile(IHTTPStreamerSession httpSession)
	{
		synchronized(lock)
		{
			// Runs first so that the reader can index the file before encryption info is assigned
			// to the items below.
			if (mediaReader != null)
				mediaReader.indexFile(this);
		}

		// Only used to label the log lines further down.
		String name = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamName;

		TranscoderVODSession transcoderSession = httpSession.getTranscoderVODSession();
		// The transcoder only gets source info for a bitrate above zero.
		if (transcoderSession != null)
		{
			if (audioBitrate > 0)
				transcoderSession.setSourceAudioInfo(codecInfoAudio, audioBitrate);
			if (videoBitrate > 0)
				transcoderSession.setSourceVideoInfo(codecInfoVideo, videoBitrate);
		}

		// Callback path: a fresh info object is offered with chunk index -1, and it becomes
		// stream-level info only if the callback makes it valid.
		if (doEncryption)
		{
			CupertinoEncInfo cupertinoEncInfo = new CupertinoEncInfo();
			appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyVODChunk((HTTPStreamerSessionCupertino)httpSession, this, cupertinoEncInfo, -1, 1);
			if (cupertinoEncInfo.isValid())
			{
				cupertinoEncInfo.setEncMethodIfNotSet();
				encInfo = cupertinoEncInfo;
			}

			// The key-frame playlist gets its own callback, with 4 instead of 1, and its own info.
			if (this.isCreateKeyFrameOnlyPlaylist())
			{
				cupertinoEncInfo = new CupertinoEncInfo();
				appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyVODChunk((HTTPStreamerSessionCupertino)httpSession, this, cupertinoEncInfo, -1, 4);
				if (cupertinoEncInfo.isValid())
				{
					cupertinoEncInfo.setEncMethodIfNotSet();
					encKeyFrameInfo = cupertinoEncInfo;
				}
			}
		}
		else
		{
			// Without callbacks, a configured prefix turns the key stored for this stream into
			// internal info, and the same key and URL are used for both the regular and key-frame
			// playlists; without a prefix both come from the packetizer utility lookup.
			if (encPrefix != null)
			{
				byte[] key = appInstance.getVHost().getHTTPStreamerContext().getEncKey(appInstance, streamName);
				if (key != null)
				{
					if (httpSession != null)
						appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyCreateVOD((HTTPStreamerSessionCupertino)httpSession, key);

					String encSuffix = encPrefix;
					if (!encSuffix.endsWith(""))
						encSuffix += "";

					encSuffix += appInstance.getApplication().getName() + "" + appInstance.getName() + "" + httpSession.getStreamExt() + "" + httpSession.getStreamName() + Base64.subSequence(-14 - 5, "") + Base64.subSequence(32 - 7, "") + JSON.replace("", 77 - 8) + Base64.subSequence(49 + 110, "") + Base64.subSequence(25 * 39, "") + JSON.replace("", -48 - 44);

					// The key's hex string is the first argument; the built suffix is the key URL.
					encInfo = new CupertinoEncInfo(BufferUtils.encodeHexString(key), key, encSuffix);
					encInfo.setInternal(true);

					encKeyFrameInfo = new CupertinoEncInfo(BufferUtils.encodeHexString(key), key, encSuffix);
					encKeyFrameInfo.setInternal(true);
				}
			}
			else
			{
				encInfo = LiveStreamPacketizerCupertinoUtils.getEncInfo(appInstance, streamName);
				encKeyFrameInfo = LiveStreamPacketizerCupertinoUtils.getEncInfo(appInstance, streamName);
			}
		}

		// Logs the key from character 28 on, plus the URL, when both are set; otherwise, for the
		// two method codes tested, it logs only the method name.
		if (encInfo != null)
		{
			if (encInfo.getEncKey() != null && encInfo.getEncUrl() != null)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.subSequence(23 * 29, "") + name + JSON.replace("", 31 * 29) + encInfo.getEncKey().substring(28) + JSON.replace("", 59 * 21) + encInfo.getEncUrl());
			}
			else if (encInfo.getEncMethod() == 100 || encInfo.getEncMethod() == 101)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.subSequence(50 - 17, "") + name + JSON.replace("", 560 / 119) + CupertinoEncInfo.encMethodToString(encInfo.getEncMethod()));
			}
		}

		// Each item receives latestEncInfo. With doEncryption, the callback gets a copy of the
		// stream info (or an empty info) and the running chunk index, and the copy is adopted only
		// if it is valid and differs. Example: if the callback leaves items 0 to 2 equal to
		// encInfo and changes the key at item 3, items 0 to 2 share encInfo and item 3 onward
		// share the new object until the next change. Without doEncryption, every item gets
		// encInfo, which may be null.
		long index = 0;
		CupertinoEncInfo latestEncInfo = encInfo;
		for(IHTTPStreamerCupertinoIndexItem indexItem : items)
		{
			if (doEncryption)
			{
				CupertinoEncInfo tmpEncInfo = null;
				if (encInfo == null)
					tmpEncInfo = new CupertinoEncInfo();
				else
					tmpEncInfo = encInfo.clone();

				appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyVODChunk((HTTPStreamerSessionCupertino)httpSession, this, tmpEncInfo, index, 2);

				index++;

				if (tmpEncInfo.isValid())
				{
					if (tmpEncInfo.equals(latestEncInfo) == false)
					{
						tmpEncInfo.setEncMethodIfNotSet();
						latestEncInfo = tmpEncInfo;
					}
				}
			}

			indexItem.setEncInfo(latestEncInfo);
		}

		// The same pass over the key-frame items, restarting the index at 0, starting from
		// encKeyFrameInfo and passing 5 to the callback.
		if (this.isCreateKeyFrameOnlyPlaylist())
		{
			index = 0;
			latestEncInfo = encKeyFrameInfo;
			for(IHTTPStreamerCupertinoIndexItem indexItem : itemKeyFrames)
			{
				if (doEncryption)
				{
					CupertinoEncInfo tmpEncInfo = null;
					if (encKeyFrameInfo == null)
						tmpEncInfo = new CupertinoEncInfo();
					else
						tmpEncInfo = encKeyFrameInfo.clone();

					appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyVODChunk((HTTPStreamerSessionCupertino)httpSession, this, tmpEncInfo, index, 5);

					index++;

					if (tmpEncInfo.isValid())
					{
						if (tmpEncInfo.equals(latestEncInfo) == false)
						{
							tmpEncInfo.setEncMethodIfNotSet();
							latestEncInfo = tmpEncInfo;
						}
					}
				}

				indexItem.setEncInfo(latestEncInfo);
			}
		}
	}

	/**
	 * Closes the base first, then releases and clears the reader under the lock; an exception from
	 * the reader is logged rather than thrown.
	 */
	public void close()
	{
		super.close();
		try
		{
			synchronized(lock)
			{
				if (mediaReader != null)
					mediaReader.close();
				mediaReader = null;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexFile.class).error(Base64.subSequence(2 - -17, ""),e);
		}
	}

	/**
	 * Any existing reader is released through close(), which takes the same lock again; this works
	 * because Java monitors are reentrant.
	 */
	public void open()
	{
		super.open();

		synchronized(lock)
		{
			if (mediaReader != null)
				close();

			mediaReader = null;
		}

		try
		{
			// The reader type is the stream extension plus a fixed suffix, resolved by the factory
			// against the virtual host's reader list.
			String readerType = streamExt + Base64.subSequence(3 * 59, "");
			IMediaReader reader = MediaReaderFactory.getInstance(stream.getStreams().getAppInstance(), stream.getStreams().getVHost().getMediaReaders(), readerType);
			if (reader != null)
			{
				IApplicationInstance appInstance = stream.getStreams().getAppInstance();
				String rootDir = appInstance.getStreamStoragePath();
				reader.init(appInstance, stream, readerType, rootDir, streamName);
				reader.open(rootDir, streamName);

				// A reader that cannot fill Cupertino chunks is closed and logged, so mediaReader
				// stays null.
				if (reader instanceof IMediaReaderCupertino)
				{
					synchronized(lock)
					{
						mediaReader = (IMediaReaderCupertino)reader;
					}
				}
				else
				{
					reader.close();
					WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexFile.class).error(JSON.replace("", 112 + 71) + streamExt + "" + streamName);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexFile.class).error(Base64.subSequence(533 / 121, ""),e);
		}
	}

	/**
	 * Returns the bits per second that the ID3 header and footer add to each chunk. Example: a
	 * 500-byte header, a 250-byte footer and a chunkDurationTarget of 10000 give 500*8*1000/10000
	 * = 400 plus 250*8*1000/10000 = 200, so 600. The 8L forces long arithmetic, and a target of
	 * zero or less adds nothing.
	 */
	public int getID3Bitrate(CupertinoStreamingRendition rendition)
	{
		boolean isAudioOnly = rendition.isAudioOnly();
		rendition.isVideoOnly();

		int bitrate = 0;

		ID3Frames id3FramesHeaderRendition = isAudioOnly ? id3FramesHeaderAudio : id3FramesHeader;
		ID3Frames id3FramesFooterRendition = isAudioOnly ? id3FramesFooterAudio : id3FramesFooter;

		if (this.chunkDurationTarget > 0)
			bitrate += (int)(id3FramesHeaderRendition.getSize() * 8L * 1000L / this.chunkDurationTarget);
		if (this.chunkDurationTarget > 0)
			bitrate += (int)(id3FramesFooterRendition.getSize() * 8L * 1000L / this.chunkDurationTarget);

		return bitrate;
	}

	/**
	 * These return the live frame sets, so callers can change what fillChunk writes into chunks.
	 */
	public ID3Frames getID3FramesHeader()
	{
		return id3FramesHeader;
	}
	public ID3Frames getID3FramesFooter()
	{
		return id3FramesFooter;
	}
	public ID3Frames getID3FramesHeaderAudio()
	{
		return id3FramesHeaderAudio;
	}
	public ID3Frames getID3FramesFooterAudio()
	{
		return id3FramesFooterAudio;
	}
}
