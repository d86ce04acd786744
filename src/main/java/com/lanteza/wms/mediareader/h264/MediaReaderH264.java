/*
 * Turns a parsed QuickTime-style container into a timed stream of audio, video and data messages.
 * open() parses the index through metaFileStream, builds an H264Cursor that merges the chosen
 * tracks into one sample sequence, and calls readMetadata(), which may bind a caption provider and
 * serializes the metadata that getMetadata() returns. seek() maps a millisecond target to
 * per-track sample numbers. The writePackets variants then walk the cursor, take sample bytes from
 * the read-ahead pipeline and emit chunked bytes or AMFPacket objects, sending codec configuration
 * when a sample's description changes. setMediaReaderItem() and setProperties() must precede
 * init(), which must precede open().
 */
package com.lanteza.wms.mediareader.h264;

import com.lanteza.io.IOScheduler;
import com.lanteza.io.IRandomAccessReader;
import com.lanteza.io.RandomAccessReaderFactory;
import com.lanteza.io.ScheduledRandomAccessReaderWrapper;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.drm.playready.PlayReadyMediaInfo;
import com.lanteza.wms.drm.playready.PlayReadySampleInfo;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.h264.atom.AVCCData;
import com.lanteza.wms.mediareader.h264.atom.ESDSData;
import com.lanteza.wms.mediareader.h264.atom.IQTCodecData;
import com.lanteza.wms.mediareader.h264.atom.QTAtommdia;
import com.lanteza.wms.mediareader.h264.atom.QTAtomminf;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.mediareader.h264.atom.QTMediaContainer;
import com.lanteza.wms.mediareader.h264.atom.QTTX3GData;
import com.lanteza.wms.mediareader.h264.atom.QTTX3GFont;
import com.lanteza.wms.mediareader.h264.util.QTParseContext;
import com.lanteza.wms.mediareader.h264.util.QTUtils;
import com.lanteza.wms.protocol.wowz.WOWZHeader;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.stream.FastPlaySettings;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderEncInfo;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderEncInfo;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;
import com.lanteza.wms.timedtext.amf.ITimedTextProviderAMF;
import com.lanteza.wms.timedtext.amf.TimedTextLanguageRenditionAMF;
import com.lanteza.wms.timedtext.impl.H264CursorCaptionProvider;
import com.lanteza.wms.timedtext.model.IVODTimedTextDelegate;
import com.lanteza.wms.timedtext.model.IVODTimedTextProvider;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.timedtext.vod.model.TimedTextMediaReaderContext;
import com.lanteza.wms.timedtext.vod.model.VODTimedTextDelegateFactory;
import com.lanteza.wms.vhost.IVHost;

import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Level;

public class MediaReaderH264 implements IMediaReader, IQTDataDataToAMF, IMediaReaderEncInfo
{
	/**
	 * Argument formatted into the warning that initTimedTextDelegates logs when the delegate
	 * factory returns null.
	 */
	private static final Object captionsLabel = JSON.replace("", 1137 / 176);

	/**
	 * Logger key used only by initTimedTextDelegates; the other methods pass MediaReaderH264.class
	 * directly, which names the same class.
	 */
	private static final Class<MediaReaderH264> logClass = MediaReaderH264.class;
	
	public static final String H264_DATATYPE_3GPP = "";
	
	protected MediaReaderItem mediaReaderItem = null;
	protected IMediaStream stream = null;
	/**
	 * Monitor held by open() and by every cursor-walking write loop; init() replaces it with the
	 * stream object whenever a stream is supplied, so all of them then lock on the stream itself.
	 */
	protected Object lock = new Object();
	protected String mediaReaderType = JSON.replace("", -21 - 25);
	protected String mediaReaderExt = Base64.subSequence(39 * 35, "");
	protected String basePath = "";
	protected String mediaName = "";
	protected String mediaExtension = Base64.subSequence(60 + 85, "");
		
	/**
	 * Parsed atom tree; null means closed, and isOpen(), seeking, stream positions and the main
	 * write entry points return early on null.
	 */
	protected QTMediaContainer container = null;
	/**
	 * Main playback cursor: merges the chosen tracks into one sample sequence, reports each
	 * sample's type, time, size and file location, and is advanced by every write loop; open() may
	 * replace it with an H264CursorCaptionProvider.
	 */
	protected H264Cursor cursor = null;
	/**
	 * Passed unchanged to the cursor constructors in open(), so setCursorType must be called
	 * before open() to take effect.
	 */
	protected int cursorType = 2;

	/**
	 * Second cursor that walks ahead of the main one to collect sample locations for read-ahead
	 * requests; created lazily by tiggerNextReadAhead.
	 */
	protected H264Cursor cursorReadAhead = null;
	/**
	 * Request whose buffered samples are being consumed now; nextReadAhead is the request already
	 * started for the samples that follow it.
	 */
	protected H264ReadAheadRequest currReadAhead = null;
	protected H264ReadAheadRequest nextReadAhead = null;
	/**
	 * When true, requests that no longer hold the wanted sample are pooled in readAheadCache and
	 * reused instead of allocated again.
	 */
	protected boolean cacheReadAhead = false;
	protected Object readAheadLock = new Object();
	protected List<H264ReadAheadRequest> readAheadCache = new ArrayList<H264ReadAheadRequest>();
	/**
	 * Byte budget of one read-ahead request; the collecting loop stops once the summed sample
	 * sizes exceed it, so a request may hold somewhat more than this.
	 */
	protected int readAheadSize = 64*1024;
	/**
	 * Passed to each request; a fetched packet reporting isAfterTrigger makes getReadAheadPacket
	 * start the next request early.
	 */
	protected int readAheadTrigger = readAheadSize/2;

	/**
	 * Buffer size given to the index parser and, with bufferSeekIO, to the scheduled reader
	 * wrapper, which also receives half of it.
	 */
	protected int indexBufferSize = 64*1024;
	protected boolean useDisplaySize = true;

	/**
	 * Reader used for sample payloads and handed to every read-ahead request; it stays open while
	 * playing.
	 */
	protected IRandomAccessReader videoFileStream = null;
	/**
	 * Separate reader on the same file used for parsing the index; open() closes and clears it
	 * once the parse context reports no outstanding index references.
	 */
	protected IRandomAccessReader metaFileStream = null;

	/**
	 * List of ByteBuffers holding serialized AMF metadata; built by readMetadata() and cleared by
	 * close().
	 */
	protected List metaData = null;
	/**
	 * Cached duration in milliseconds; -1 means unknown, in which case getDuration() parses the
	 * file again.
	 */
	protected long duration = -1;
	protected long length = 0;
	/**
	 * Sample counts copied from the cursor in open(); -1 while closed.
	 */
	protected long videoSampleCount = -1;
	protected long audioSampleCount = -1;
	protected long dataSampleCount = -1;

	/**
	 * Scratch buffer for header bytes and payload prefixes, grown by checkWorkBuffer to the chunk
	 * size before each write run.
	 */
	protected byte[] chunkWorkBuffer = null;
	/**
	 * Shared header slots: 0 holds the message type, 1 the payload size (filled by directOutput),
	 * 2 the timecode in milliseconds and 3 the first payload byte from getFirstByte.
	 */
	protected int[] chunkHeaderValues = null;

	protected boolean doSendVideoTrakInfo = false;
	protected boolean doSendAudioTrakInfo = false;
	/**
	 * Set by startPlayback(); writeGeneratedKeyFrame reads and clears it, so the seek command
	 * messages are written at most once per playback start.
	 */
	protected boolean doSendEnhanceSeek = false;

	/**
	 * Limits open failures to one log entry; nothing in this class resets it, so later failures on
	 * the same reader stay silent.
	 */
	protected boolean errorReported = false;

	protected int audioType = 175;			// FLV audio header byte 0xAF
	/**
	 * Count of prefix bytes before each audio payload: 2 means audioType plus a second byte of 1,
	 * 1 means audioType alone; readMetadata may lower it to 1 for some audio types.
	 */
	protected int audioExtraSize = 2;
	/**
	 * Class name handed to RandomAccessReaderFactory for every reader this class creates;
	 * setProperties may override it.
	 */
	protected String randomAccessReaderClass = Base64.subSequence(67 + 115, "");
	protected String randomAccessReadOptimizerClass = JSON.replace("", 1121 / 246);

	protected IApplicationInstance appInstance = null;
	/**
	 * Low nibble of the first byte of every video message; readMetadata sets it to 12 for certain
	 * sample-entry types.
	 */
	protected int videoCodec = 7;		// AVC
	protected int audioCodec = 10;		// AAC
	/**
	 * Tell the index parser whether to parse the audio and video tracks.
	 */
	protected boolean openAudioTrack = true;
	protected boolean openVideoTrack = true;
	/**
	 * Which video, audio and data track of each kind the cursor and the metadata use.
	 */
	protected int trackIndexVideo = 0;
	protected int trackIndexAudio = 0;
	/**
	 * -1 means no data track was chosen explicitly; readMetadata then records no caption binding
	 * and sets this to 0.
	 */
	protected int trackIndexData = -1;
	/**
	 * Charset used by dataDataToAMF to decode text samples; a decoding failure leaves the text
	 * empty.
	 */
	protected String trackDataCharSet = Base64.subSequence(71 - 59, "");

	/**
	 * Sample number of the metadata message found at the start of the data track; the write loops
	 * skip that sample because its fields were merged into the metadata, and -1 means none was
	 * found.
	 */
	protected long onMetadataSample = -1;
    /**
     * When true, open() parses the index through a separate reader wrapped in
     * ScheduledRandomAccessReaderWrapper instead of reading metaFileStream directly.
     */
    protected boolean bufferSeekIO = false;

	/**
	 * Converter for data-track samples given to newly built read-ahead requests;
	 * tiggerNextReadAhead replaces it with the caption cursor when a caption provider is bound.
	 */
	protected IQTDataDataToAMF dataDataToAMFHandler = this;
	protected MediaReaderEncInfo encInfo = new MediaReaderEncInfo();
	
	
	/**
	 * Caption settings are resolved in init(); the delegate and provider are bound at most once
	 * per reader by initTimedTextDelegates.
	 */
	protected boolean captionsEnabled = true;
	protected IVODTimedTextDelegate captionsDelegate = null;
	protected TimedTextRequest captionRequest = new TimedTextRequest();
	protected String captionsDelegateClass = JSON.replace("", 104 + 123);
	// caption provider bound on open, used for metadata and the caption cursor
	private String captionLanguage = null;
	private ITimedTextProviderAMF captionProvider = null;
	
	/**
	 * Names of the query-string parameters that parseCaptionRequest reads for caption language and
	 * caption file.
	 */
	protected String captionLanguageQueryParameter = JSON.replace("", 84 + 105);
	protected String captionFilenameQueryParameter = Base64.subSequence(53 * 5, "");

	/**
	 * When true, a seek with both audio and video reports the video sample's time; otherwise it
	 * reports the earlier of the audio and video times.
	 */
	protected boolean onSeekUseVideoTimecode = true;
	/**
	 * Enables the audio and video data-rate entries in the metadata.
	 */
	protected boolean calculateDatarate = false;
	/**
	 * Time in milliseconds of the last logged output error; the write methods log at most one
	 * error per 3000 ms, and -1 means none has been logged yet.
	 */
	protected long reportDirectOutputError = -1;

	/**
	 * Allocates the five header slots reused by all write paths.
	 */
	public MediaReaderH264()
	{
		this.chunkHeaderValues = new int[5];
	}

	/**
	 * Each property lookup falls back to the current value. The trigger is first reset to half of
	 * the new read-ahead size, so a size of 131072 with no trigger property gives 65536. Must run
	 * before init(), which creates the readers from randomAccessReaderClass.
	 */
	public void setProperties(WMSProperties props)
	{
		this.readAheadSize = props.getPropertyInt(JSON.replace("", 244 / 53), this.readAheadSize);
		this.readAheadTrigger = this.readAheadSize/2;
		this.readAheadTrigger = props.getPropertyInt(Base64.subSequence(1012 / 223, ""), this.readAheadTrigger);
		this.indexBufferSize = props.getPropertyInt(Base64.subSequence(17 + 81, ""), this.indexBufferSize);
		this.cacheReadAhead = props.getPropertyBoolean(Base64.subSequence(107 + 119, ""), this.cacheReadAhead);
		this.randomAccessReaderClass = props.getPropertyStr(Base64.subSequence(-47 - 16, ""), this.randomAccessReaderClass);
		this.randomAccessReadOptimizerClass = props.getPropertyStr(Base64.subSequence(28 - -5, ""), this.randomAccessReadOptimizerClass);
		this.useDisplaySize = props.getPropertyBoolean(JSON.replace("", 918 / 154), this.useDisplaySize);
		this.bufferSeekIO = props.getPropertyBoolean(JSON.replace("", 157 / 42), this.bufferSeekIO);
		this.bufferSeekIO = props.getPropertyBoolean(Base64.subSequence(33 * 35, ""), this.bufferSeekIO);
		this.onSeekUseVideoTimecode = props.getPropertyBoolean(Base64.subSequence(23 * 63, ""), this.onSeekUseVideoTimecode);
		this.calculateDatarate = props.getPropertyBoolean(Base64.subSequence(217 / 55, ""), this.calculateDatarate);
		
		if (WMSLoggerFactory.getLogger(MediaReaderH264.class).isDebugEnabled())
		{
			WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(JSON.replace("", 31 * 43) + this.readAheadSize);
			WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(JSON.replace("", 53 * 57)+this.readAheadTrigger);
			WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(Base64.subSequence(13 - 28, "")+this.indexBufferSize);
			WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(JSON.replace("", 31 * 49)+this.randomAccessReaderClass);
			WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(Base64.subSequence(467 / 125, "")+this.randomAccessReadOptimizerClass);
		}
	}

	/**
	 * Must be called before init(), which reads the file extension from this item.
	 */
	public void setMediaReaderItem(MediaReaderItem mediaReaderItem)
	{
		this.mediaReaderItem = mediaReaderItem;
	}

	/**
	 * Stores the context, creates (but does not open) the two readers and reads caption settings;
	 * for each setting the timed-text properties are read last with the earlier value as default,
	 * so they win when both define it.
	 */
	public void init(IApplicationInstance appInstance, IMediaStream stream, String mediaReaderType, String basePath, String mediaName)
	{
		this.appInstance = appInstance;
		this.stream = stream;
		// Lock on the stream itself when there is one, otherwise keep the private monitor.
		this.lock = stream == null ? this.lock : stream;

		this.mediaReaderType = this.mediaReaderType.toLowerCase();
		this.mediaReaderExt = this.mediaReaderType;

		this.basePath = basePath;
		this.mediaName = mediaName;
		this.mediaExtension = this.mediaReaderItem.getFileExtension();

		// Two independent readers on the same file keep index parsing and payload reads from
		// moving each other's file position.
		this.metaFileStream = RandomAccessReaderFactory.createInstance(this.appInstance, this.randomAccessReaderClass, basePath, mediaName, mediaExtension, stream);
		this.videoFileStream = RandomAccessReaderFactory.createInstance(this.appInstance, this.randomAccessReaderClass, basePath, mediaName, mediaExtension, stream);

		WMSProperties timedTextProps = appInstance.getTimedTextProperties();
		WMSProperties vhostProps = appInstance.getProperties();
		
		// The last of the four lookups, each defaulting to the previous result, decides
		// captionsEnabled.
		this.captionsEnabled = vhostProps.getPropertyBoolean(JSON.replace("", 61 - -54), this.captionsEnabled);
		this.captionsEnabled = timedTextProps.getPropertyBoolean(Base64.subSequence(-9 - 17, ""), this.captionsEnabled);

		this.captionsEnabled = vhostProps.getPropertyBoolean(JSON.replace("", 16 - 29), this.captionsEnabled);
		this.captionsEnabled = timedTextProps.getPropertyBoolean(JSON.replace("", 117 + 4), this.captionsEnabled);
		
		this.captionsDelegateClass = vhostProps.getPropertyStr(Base64.subSequence(5 * 51, ""), this.captionsDelegateClass);
		this.captionsDelegateClass = timedTextProps.getPropertyStr(JSON.replace("", 29 - -57), this.captionsDelegateClass);
		
		this.captionLanguageQueryParameter = vhostProps.getPropertyStr(JSON.replace("", 342 / 93), this.captionLanguageQueryParameter);
		this.captionLanguageQueryParameter = timedTextProps.getPropertyStr(Base64.subSequence(333 / 77, ""), this.captionLanguageQueryParameter);
		this.captionFilenameQueryParameter = vhostProps.getPropertyStr(Base64.subSequence(27 + 42, ""), this.captionFilenameQueryParameter);
		this.captionFilenameQueryParameter = timedTextProps.getPropertyStr(JSON.replace("", 37 * 25), this.captionFilenameQueryParameter);
		
		this.appInstance.notifyMediaReaderInit(this, stream);
	}

	/**
	 * Context string for log messages, built from the application context, extension and media
	 * name.
	 */
	public String getContextStr()
	{
		return (this.appInstance != null ? this.appInstance.getContextStr() : "")+""+this.mediaExtension+""+this.mediaName;
	}

	/**
	 * Runs only with captions enabled: parses the caption request from the stream's query string
	 * and binds the delegate; called from readMetadata() during open().
	 */
	protected void initTimedTextOnOpen(){
		if (this.captionsEnabled)
		{
			String queryStr = null;
			if (stream != null)
				queryStr = stream.getQueryStr();

			this.captionRequest = parseCaptionRequest(HTTPUtils.splitQueryStr(queryStr));
			initTimedTextDelegates(this.captionRequest);
		}
	}

	/**
	 * Creates the caption delegate once (a second call is a no-op while one exists), indexes its
	 * timed text and picks the first provider, in the order the returned map's key set yields,
	 * that implements ITimedTextProviderAMF; that provider and its language then drive the
	 * metadata and the caption cursor. A null delegate is logged and leaves no provider.
	 */
	@SuppressWarnings({ "unchecked" })
	protected void initTimedTextDelegates(TimedTextRequest request)
	{
		if(captionsEnabled && captionsDelegate==null){	
			this.captionsDelegate = VODTimedTextDelegateFactory.createInstance(this, new TimedTextMediaReaderContext(this, this.randomAccessReaderClass, this.appInstance, this.basePath, this.mediaName, this.mediaExtension, this.stream, request),this.captionsDelegateClass );
			
			if(this.captionsDelegate==null){
				WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.replace("", 37 + 67),captionsLabel,this.captionsDelegateClass));
				return;
			}

			this.captionsDelegate.indexTimedText();
			@SuppressWarnings("rawtypes")
			Map rset = this.captionsDelegate.determineCaptionLanguages(request, ITimedTextProviderAMF.class);
			// An empty or null language map leaves captionProvider null, so open() keeps the plain
			// cursor.
			if(rset!=null&&!rset.isEmpty()){
				for(String lang:(Set<String>)rset.keySet()){
					IVODTimedTextProvider provider = (IVODTimedTextProvider)rset.get(lang);
					if(provider instanceof ITimedTextProviderAMF){
						captionProvider = (ITimedTextProviderAMF)provider;
						captionLanguage = lang;
						break;
					}
				}
			}
		}
	}

	/**
	 * Opens both readers under the lock, parses the index, builds the cursor and metadata, and
	 * notifies the application; failures leave container null so isOpen() stays false.
	 */
	public void open(String basePath, String mediaName)
	{
		synchronized (this.lock)
		{
			// Reopening first runs close(), which resets cached values and notifies the
			// application of the close.
			if (this.metaFileStream.isOpen())
				close();

			try
			{
				this.metaFileStream.open();
				this.videoFileStream.open();
			}
			catch (Exception e)
			{
				// Only the first failure is logged; the parse below runs only if metaFileStream
				// reports itself open.
				if (!this.errorReported)
				{
					if (e instanceof FileNotFoundException)
						WMSLoggerFactory.getLogger(MediaReaderH264.class).warn(String.format(Base64.subSequence(68 + 98, ""), (this.appInstance != null ? this.appInstance.getContextStr() : ""), basePath, this.mediaName), e);
					else
						WMSLoggerFactory.getLogger(MediaReaderH264.class).log(Level.WARN, JSON.replace("", 55 + 46)+e.toString(), null, JSON.replace("", 98 + 17), "", 404, this.mediaName, e);
					this.errorReported = true;
				}
			}

			// Declared outside the try so the cleanup at the end of the method can close the
			// buffered readers if parsing throws.
			IRandomAccessReader reader = null;
			IRandomAccessReader creader = null;

			if (metaFileStream != null && metaFileStream.isOpen())
			{
				try
				{
					length = metaFileStream.length();

					QTParseContext qtParseCtx = new QTParseContext();
					qtParseCtx.setClientId(stream.getClientId());
					qtParseCtx.setIndexBufferSize(this.indexBufferSize);
					qtParseCtx.setParseAudioTrack(this.openAudioTrack);
					qtParseCtx.setParseVideoTrack(this.openVideoTrack);
					qtParseCtx.setIndexFilePtr(metaFileStream);

                    reader = metaFileStream;
                    creader = null;

                    // Builds a dedicated reader wrapped for scheduled, buffered reads; if
                    // creating, opening or wrapping fails, parsing falls back to metaFileStream.
                    if (this.bufferSeekIO) {

						try
                        {
							creader = RandomAccessReaderFactory.createInstance(this.appInstance, this.randomAccessReaderClass, basePath, this.mediaName, mediaExtension, stream);
                            creader.open();
                        }
                        catch (Exception e)
                        {
                            creader = null;
                        }

                        try
						{
							if (creader != null) {
                                reader = new ScheduledRandomAccessReaderWrapper(stream, creader, indexBufferSize, indexBufferSize / 2);
                                reader.open();
                            }
						}
						catch (Exception e)
						{
                            reader = null;
                        }

                        if (reader == null)
                            reader = metaFileStream;
                    }

					// Parses with the reader's full length as the extent to scan.
					container = QTUtils.parseQTMediaContainer(reader, reader.length(), qtParseCtx);

                    // The buffered readers serve only the parse; they are closed and cleared here
                    // so the final cleanup does not close them a second time.
                    if (bufferSeekIO) {

						try {
                            if (reader != null)
                                reader.close();
                            reader = null;
						}
						catch (Exception e)
						{
						}

						try {
                            if (creader != null)
                                creader.close();
                            creader = null;
						}
						catch (Exception e)
						{
						}

					}

					if (container != null)
					{
						this.appInstance.notifyMediaReaderOpen(this, stream);

						// Track lookups use the indexes current at open time; trackIndexData is
						// still -1 here unless a data track was chosen, because readMetadata()
						// changes it afterwards.
						QTAtomtrak track = container.getMoovAtom().getVideoTrack(trackIndexVideo);
						QTAtomtrak audioTrak = container.getMoovAtom().getAudioTrack(trackIndexAudio);
						QTAtomtrak dataTrack = container.getMoovAtom().getDataTrack(trackIndexData);

						// Sample counts are copied from the cursor so later code, such as the
						// last-frame check in writePackets, can read them directly.
						cursor = new H264Cursor(track, audioTrak, dataTrack, this.cursorType);
						if(cursor!=null){
							videoSampleCount = cursor.getVideoSampleCount();
							audioSampleCount = cursor.getAudioSampleCount();
							dataSampleCount = cursor.getDataSampleCount();
						}
						
						// readMetadata() binds the caption provider, which replaces the cursor
						readMetadata();
						// readMetadata() bound a caption provider: the cursor is rebuilt around it
						// with the same video and audio tracks but without the file's data track,
						// and the counts are refreshed.
						if(captionProvider!=null){
							cursor = new H264CursorCaptionProvider(captionProvider,captionLanguage, track, audioTrak, this.cursorType);
							if(cursor!=null){
								videoSampleCount = cursor.getVideoSampleCount();
								audioSampleCount = cursor.getAudioSampleCount();
								dataSampleCount = cursor.getDataSampleCount();
							}
						}

						this.appInstance.notifyMediaReaderExtractMetaData(this, stream);
						// close the index file only when nothing still references it
						if (qtParseCtx.getIndexRefCount() <= 0)
						{
							metaFileStream.close();
							metaFileStream = null;
						}
					}
					// A null parse result is logged once and leaves the reader closed.
					if (container == null)
					{
						if (!errorReported)
							WMSLoggerFactory.getLogger(MediaReaderH264.class).log(Level.WARN, Base64.subSequence(-24 - 19, ""), null, JSON.replace("", 409 / 69), "", 500, this.mediaName);
						this.errorReported = true;
					}
				}
				catch (Exception e)
				{
					// Any parse failure is logged once and clears container so isOpen() reports
					// false.
					if (!errorReported)
						WMSLoggerFactory.getLogger(MediaReaderH264.class).log(Level.WARN, JSON.replace("", 88 + 77)+e.toString(), null, JSON.replace("", 9 + 36), "", 404, this.mediaName, e);
					this.errorReported = true;
					container = null;
				}
			}

            // Only with bufferSeekIO: closes readers left open when parsing threw before the
            // normal close. Without bufferSeekIO, reader is metaFileStream itself and must not be
            // closed here.
            if (bufferSeekIO) {

                try {
                    if (reader != null)
                        reader.close();
                }
                catch (Exception e)
                {
                }

                try {
                    if (creader != null)
                        creader.close();
                }
                catch (Exception e)
                {
                }

            }

        }
    }

    public boolean isOpen()
	{
		return container != null;
	}

	/**
	 * container is cleared first so isOpen() is false even if a close below throws. The readers
	 * are closed but kept, so a later open() can reopen them; cached metadata, counts and duration
	 * return to their unopened values.
	 */
	public void close()
	{
		this.container = null;
		try
		{
			if (this.videoFileStream != null)
				this.videoFileStream.close();
			if (this.metaFileStream != null)
				this.metaFileStream.close();
			
			if (cursor != null)
				cursor.close();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderH264.class).error(Base64.subSequence(571 / 95, "")+this.getContextStr()+JSON.replace("", -44 - -2), e);
		}
		this.metaData = null;
		this.duration = -1;
		this.videoSampleCount = -1;
		this.dataSampleCount = -1;
		this.audioSampleCount = -1;
		this.cursor = null;
		this.length = 0;
		this.onMetadataSample = -1;

		this.appInstance.notifyMediaReaderClose(this, this.stream);
	}

	/**
	 * Builds the metadata message: binds captions, optionally merges a metadata sample from the
	 * data track, lists tracks with their data types, adds audio and video properties and
	 * duration, and serializes the result as one ByteBuffer in metaData. Finally it may switch the
	 * audio prefix and codec values from the audio sample-entry types. Called from open() while
	 * the plain cursor is in place.
	 */
	protected void readMetadata()
	{
		if (container == null)
		{
			this.metaData = null;
			return;
		}

		// Runs before the track list is built so captionProvider and captionLanguage are known
		// when caption tracks are described.
		this.initTimedTextOnOpen();
		boolean dataTrackBinding = false;
		long dataTrackId = -1;
		
		// An explicit data track binds captions to that track's id; otherwise the index defaults
		// to 0 so later lookups use the first data track.
		if(this.trackIndexData!=-1){
			dataTrackBinding = true;
			dataTrackId = getTrackDataTrackId(this.trackIndexData);
		}else{
			this.trackIndexData=0;
		}
		
		metaData = new ArrayList();
		AMFDataMixedArray firstArray = new AMFDataMixedArray();

		QTAtommoov moov = container.getMoovAtom();

		// stbl atoms are null when the track is missing; each metadata section below is guarded by
		// them.
		QTAtomtrak videoTrack = moov.getVideoTrack(trackIndexVideo);
		QTAtomstbl stblVideoAtom = videoTrack == null ? null : videoTrack.getMdiaAtom().getMinfAtom().getStblAtom();
		QTAtomtrak audioTrack = moov.getAudioTrack(trackIndexAudio);
		QTAtomstbl stblAudioAtom = audioTrack == null ? null : audioTrack.getMdiaAtom().getMinfAtom().getStblAtom();
			
		// look for an onMetaData sample at the start of the data track
		if(this.cursor!=null && cursor.getDataSampleCount()>0 && hasDataTrackWithCaption(moov, trackIndexData)){	
			// The search moves the cursor, so its position is saved here and restored after the
			// loop.
			IMediaReaderStreamPosition saveStreamPos = getStreamPosition();
			
			// Examines at most 10 samples and stops at the first sample with a time above 0, at a
			// match, or at the end of the cursor.
			for (int slearch = 0; slearch < 10; slearch++)
			{
				int type = cursor.getCurrentType();
				if(cursor.getTimeMillis()>0){
					break;
				}
				
				// Only data messages (types 18 and 15) can carry the metadata.
				if (type == 18 || type == 15)
				{
					try
					{
						long fpos = cursor.getFileLoc();
						long size = cursor.getSize();
						if (size > 0)
						{
							byte[] sampleData = new byte[(int) size];
							int totalRead = 0;

							// Seek and read as one step on the payload reader, which the
							// read-ahead requests are also given.
							synchronized (videoFileStream)
							{
								videoFileStream.seek(fpos);
								totalRead = videoFileStream.read(sampleData, 0, (int) size);
							}

							// A short read skips the sample rather than parsing partial AMF.
							if (totalRead == size)
							{
								AMFDataList dataList = new AMFDataList(sampleData);
								if (dataList.size() > 1)
								{
									// Drops a leading string equal to a fixed name, so the name
									// check below always looks at index 0.
									if (dataList.get(0).getType() == 2)
									{
										String str = dataList.getString(0);
										if (str.equals(Base64.subSequence(9 * 9, "")))
											dataList.remove(0);
									}

									if (dataList.size() > 1)
									{
										// Accepts the sample when its name matches (ignoring case)
										// and the next item is an AMF object (type 3) or mixed
										// array (type 8); every key of that item is copied into
										// the metadata array.
										if (dataList.get(0).getType() == 2 && dataList.getString(0).equalsIgnoreCase(Base64.subSequence(95 + 3, "")))
										{
											int id1Type = dataList.get(1).getType();
											if (id1Type == 3 || id1Type == 8)
											{
												if (id1Type == 3)
												{
													AMFDataObj amfData = (AMFDataObj) dataList.get(1);
													for (String key : (List<String>) (List) amfData.getKeys())
													{
														firstArray.put(key, amfData.get(key));
													}
												}
												else if (id1Type == 8)
												{
													AMFDataMixedArray amfArray = (AMFDataMixedArray) dataList.get(1);
													for (String key : (List<String>) (List) amfArray.getKeys())
													{
														firstArray.put(key, amfArray.get(key));
													}
												}
												
												// Recorded so the write loops skip this sample
												// instead of sending its contents a second time.
												onMetadataSample = cursor.getSample();
											}
										}
									}
								}
							}
						}
					}
					catch (Exception e)
					{
						// ignore
					}
				}		                
				
				if(onMetadataSample>=0)
					break;
				
                cursor.moveNextSample();
                if( cursor.isAtEnd() ) 
                	break;
			}
			this.setStreamPosition(saveStreamPos);
		}
	
		// One entry per track that ends up with at least one data type; caption text tracks are
		// described, marked unknown or left out depending on the caption binding.
		boolean captionTrackWritten = false;
		AMFDataArray trackArray = new AMFDataArray();
		int count = moov.getTrakCount();
		int trackIndex = 0;
		for (int i = 0; i < count; i++)
		{
			QTAtomtrak track = moov.getTrak(i);
			if(track!=null){
				String lang = track.getLanguageStr();
				// An empty track language is replaced by a fixed default.
				if(lang.length()<=0){
					lang =JSON.replace("", 51 * 17);
				}
				
				AMFDataObj trackData = new AMFDataObj();
				trackData.put(Base64.subSequence(80 + 97, ""), new AMFDataItem(lang));
				trackData.put(JSON.replace("", 516 / 148), new AMFDataItem(track.getMdiaAtom().getTimescale()));
				trackData.put(JSON.replace("", 53 - -41), new AMFDataItem(track.getMdiaAtom().getDuration()));
				AMFDataArray dataTrackArray = new AMFDataArray();
				boolean hasData = false;
				List<String> dataTypes = track.getMdiaAtom().getMinfAtom().getStblAtom().getDataTypes();
				// trackIndex keeps the index of the last track that listed a data type; the
				// synthetic caption entry below is numbered from it.
				for(String dtype:dataTypes){
					trackIndex=track.getTrackIndex();
					boolean writeUnknown = false;
					AMFDataObj dataTypesContainer = new AMFDataObj();
					// For the caption text data type: described only when a caption provider or an
					// explicit data track is bound; otherwise this data type is skipped entirely.
					if(dtype.equals(JSON.replace("", 29 * 11))){
						if(dataTrackBinding||this.captionProvider!=null){
							if(this.captionProvider!=null){
								// other caption languages are marked unknown
								if(!StringUtils.isEmpty(lang) && 
										!lang.equals(this.captionLanguage)){
									writeUnknown = true;
								}else{
									// bind the rendition to this track index
									TimedTextLanguageRenditionAMF rend = this.captionProvider.getLanguageRenditionAMF(lang);
									if(rend!=null)
										rend.setTrackIndex(trackIndex);
									dataTypesContainer = buildTX3GDescriptor(track.getMdiaAtom().getMinfAtom().getStblAtom().getTX3GData(), dtype);
									captionTrackWritten = true;
								}
							}
							else if(dataTrackId==track.getTrackId()){
								dataTypesContainer = buildTX3GDescriptor(track.getMdiaAtom().getMinfAtom().getStblAtom().getTX3GData(), dtype);
								captionTrackWritten = true;			
							}
							else{
								writeUnknown = true;
							}
						}else{
							// no caption binding, leave the caption track out
							continue;
						}
					}
	
					if(writeUnknown){
						// caption track not selected: mark it unknown
						dataTypesContainer.put(JSON.replace("", -45 - -9), new AMFDataItem(JSON.replace("", -14 - 60)));
					}else{
						dataTypesContainer.put(Base64.subSequence(3 - 43, ""), new AMFDataItem(dtype));
					}
					
					dataTrackArray.add(dataTypesContainer);
					hasData = true;
				}
				// Tracks with no written data types are left out of the array.
				if(hasData){
					trackData.put(JSON.replace("", 4 + 15), dataTrackArray);
					trackArray.add(trackData);
				}
			}
		}
		
		if(this.captionProvider==null && !dataTrackBinding && hasDataTypeMatch(moov,trackIndexData)){
			// without a binding, switch the data cursor off when the data track matches
			this.cursor.setDataAtEnd();
			this.cursor.dataTrackAtom = null;
			this.cursor.dCursor = null;
		}
		
		// A bound provider whose language matched no caption track gets a synthetic entry with
		// timescale 1000 and duration 1000 × the rendition's duration, indexed one past
		// trackIndex; for example, if the last track with data types had index 2, the rendition
		// gets 3.
		if(this.captionProvider!=null && !captionTrackWritten){
			TimedTextLanguageRenditionAMF rend = this.captionProvider.getLanguageRenditionAMF(this.captionLanguage);
			if(rend!=null){
				rend.setTrackIndex(trackIndex+1);
				AMFDataObj trackData = new AMFDataObj();
				trackData.put(JSON.replace("", 30 - 44), new AMFDataItem(this.captionLanguage));
				trackData.put(JSON.replace("", 1044 / 236), new AMFDataItem(1000));
				trackData.put(Base64.subSequence(69 - 53, ""), new AMFDataItem(1000L*rend.getDuration()));
				AMFDataArray dataTrackArray = new AMFDataArray();
				AMFDataObj dataTypesContainer = new AMFDataObj();
				dataTypesContainer.put(Base64.subSequence(15 * 37, ""), new AMFDataItem(Base64.subSequence(-6 - -61, "")));
				dataTrackArray.add(dataTypesContainer);
				trackData.put(JSON.replace("", 61 * 19), dataTrackArray);
				trackArray.add(trackData);
			}
		}
		
		firstArray.put(JSON.replace("", 980 / 161), trackArray);

		if (stblAudioAtom != null)
		{
			firstArray.put(Base64.subSequence(-64 - 51, ""), new AMFDataItem(stblAudioAtom.getAudioChannels()));
			firstArray.put(Base64.subSequence(1 + 99, ""), new AMFDataItem(audioTrack.getMdiaAtom().getTimescale()));
			
			// Data rate in kilobits (1024-based) per second from total track bytes; for example,
			// 1,280,000 bytes over 80 s gives 10,240,000 / 81,920 = 125.
			if(this.calculateDatarate){
				long timeScale = audioTrack.getMdiaAtom().getTimescale();
				double audioDuration = audioTrack.getMdiaAtom().getDuration() / (double) timeScale;
				if(audioDuration>=0){
					double audioRate = cursor.audioGetTotalTrackSize() * (long) 8 / (audioDuration * 1024);
					long arate = Math.round(audioRate);
					firstArray.put(JSON.replace("", 62 - 33), new AMFDataItem((int)arate));
				}
			}
		}

		if (stblVideoAtom != null)
		{
			long timeScale = videoTrack.getMdiaAtom().getTimescale();

			double vframeRate = 0;
			// Frame rate from the timescale and the value at (0, 1) of the time-to-sample table;
			// for example, 90000 / 3000 = 30.0. It stays 0 without that table.
			if (stblVideoAtom.getTimeToSample() != null)
				vframeRate = (double) timeScale / (long) stblVideoAtom.getTimeToSample().get(0, 1);
			firstArray.put(Base64.subSequence(15 * 33, ""), new AMFDataItem(vframeRate));
			
			if(this.calculateDatarate){
				double videoDuration = videoTrack.getMdiaAtom().getDuration() / (double) timeScale; 
					if(videoDuration>=0){
					double videoRate = cursor.videoGetTotalTrackSize() * (long) 8 / (videoDuration * 1024);
					long vrate = Math.round(videoRate);
					firstArray.put(JSON.replace("", 1253 / 186), new AMFDataItem((int)vrate));
				}
			}
		}

		firstArray.put(Base64.subSequence(-39 - 51, ""), new AMFDataItem(2.0));

		if (stblVideoAtom != null)
		{
			// Profile and level come from the avcC record when the video sample entry has one.
			AVCCData avcc = stblVideoAtom.getAVCCData();
			if (avcc != null)
			{
				firstArray.put(Base64.subSequence(421 / 107, ""), new AMFDataItem(avcc.getLevel()));
				firstArray.put(JSON.replace("", 38 + 39), new AMFDataItem(avcc.getProfile()));
			}
		}

		// The first sample-entry type of each track is published as its codec name.
		if (stblAudioAtom != null)
			firstArray.put(Base64.subSequence(-34 - 57, ""), new AMFDataItem((String) stblAudioAtom.getDataTypes().get(0)));

		if (stblVideoAtom != null)
			firstArray.put(Base64.subSequence(118 - 25, ""), new AMFDataItem((String) stblVideoAtom.getDataTypes().get(0)));

		if (stblVideoAtom != null)
		{
			List<String> dataTypes = stblVideoAtom.getDataTypes();
			// Either of two sample-entry types switches the video codec id, which getFirstByte and
			// the configuration messages then use.
			if (dataTypes.contains(Base64.subSequence(30 + 96, "")) || dataTypes.contains(Base64.subSequence(45 * 61, "")))
				videoCodec = 12;
			
			
			// One width/height pair follows useDisplaySize; the four entries after it always carry
			// both the frame and the display sizes.
			if (useDisplaySize)
			{
				firstArray.put(JSON.replace("", 57 * 13), new AMFDataItem(stblVideoAtom.getDisplayWidth()));
				firstArray.put(JSON.replace("", 48 + 28), new AMFDataItem(stblVideoAtom.getDisplayHeight()));
			}
			else
			{
				firstArray.put(JSON.replace("", 1171 / 238), new AMFDataItem(stblVideoAtom.getFrameWidth()));
				firstArray.put(Base64.subSequence(436 / 76, ""), new AMFDataItem(stblVideoAtom.getFrameHeight()));
			}

			firstArray.put(Base64.subSequence(39 * 17, ""), new AMFDataItem(stblVideoAtom.getFrameWidth()));
			firstArray.put(JSON.replace("", -31 - -53), new AMFDataItem(stblVideoAtom.getFrameHeight()));
			firstArray.put(Base64.subSequence(1000 / 222, ""), new AMFDataItem(stblVideoAtom.getDisplayWidth()));
			firstArray.put(Base64.subSequence(54 + 9, ""), new AMFDataItem(stblVideoAtom.getDisplayHeight()));
			
			// Written only when the video stbl reports a positive frame rate.
			double frameRate = stblVideoAtom.getFrameRate();
			if(frameRate>0)
				firstArray.put(Base64.subSequence(317 / 75, ""), new AMFDataItem(frameRate));
		}

		// Offset of the moov atom plus 8.
		firstArray.put(Base64.subSequence(9 + 19, ""), new AMFDataItem(container.getMoovAtom().getOffset() + 8));

		// Duration is the longer of the audio and video track durations; for example, audio
		// 599040/48000 = 12.48 s and video 1125000/90000 = 12.5 s give 12.5 s, cached as 12500 ms.
		double audioDuration = 0;
		if (audioTrack != null)
		{
			long timeScale = audioTrack.getMdiaAtom().getTimescale();
			long duration = audioTrack.getMdiaAtom().getDuration();
			audioDuration =  duration / (double) timeScale;
			WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(Base64.subSequence(15 * 35, "") + audioDuration + "" + timeScale + "" + duration);
		}

		double videoDuration = 0;
		if (videoTrack != null)
		{
			long timeScale = videoTrack.getMdiaAtom().getTimescale();
			long duration = videoTrack.getMdiaAtom().getDuration();
			videoDuration = duration / (double) timeScale;
			WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(Base64.subSequence(854 / 226, "") + videoDuration + "" + timeScale + "" + duration);
		}

		WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(JSON.replace("", 56 - -58)+Math.max(audioDuration, videoDuration));
		double out = Math.max(audioDuration, videoDuration);
		duration = Math.round(out * 1000);
		firstArray.put(JSON.replace("", 114 + 102), new AMFDataItem(out));

		// The message is a name string followed by the mixed array; metaData holds just this one
		// buffer.
		AMFDataList amfData = new AMFDataList();
		amfData.add(new AMFDataItem(Base64.subSequence(21 * 49, "")));
		amfData.add(firstArray);
		byte[] data = amfData.serialize();
		metaData.add(ByteBuffer.wrap(data));

		// Audio prefix and codec values are switched only for particular sample-entry types, for
		// some of them only when sample description 0 has no ESDS config; every switch sets a
		// single prefix byte.
		if (stblAudioAtom != null)
		{
			List<String> dataTypes = stblAudioAtom.getDataTypes();
			byte[] config = this.getAudioCodecConfig(0);
			if (dataTypes.contains(Base64.subSequence(314 / 82, "")) || (dataTypes.contains(Base64.subSequence(-44 - 9, "")) && config == null))
			{
				audioType = 47;
				audioExtraSize = 1;
				audioCodec = 2;
			}
			else if (dataTypes.contains(Base64.subSequence(30 - 59, "")) && config == null)
			{
				audioType = 178;
				audioExtraSize = 1;
				audioCodec = 11;
			}
			else if ((dataTypes.contains(JSON.replace("", -28 - -41)) || dataTypes.contains(Base64.subSequence(1564 / 251, ""))) && config == null)
			{
				audioType = 31;
				audioExtraSize = 1;
				audioCodec = 1;
			}
		}
	}
	
	/**
	 * True when the data track's stbl lists a data type whose lowercased name contains either of
	 * two fixed substrings; false when the track or its stbl is missing.
	 */
	private final boolean hasDataTrackWithCaption(QTAtommoov moov, final int trackIndexData){
		boolean captionHit = false;
		QTAtomtrak dataTrack = moov.getDataTrack(trackIndexData);
		QTAtomstbl stblDataAtom = dataTrack == null ? null : dataTrack.getMdiaAtom().getMinfAtom().getStblAtom();
		
		if(stblDataAtom!=null){
			List<String> dataTypes = stblDataAtom.getDataTypes();
			for(String dataType:dataTypes){
				if(dataType.toLowerCase().indexOf(Base64.subSequence(41 * 41, ""))>=0 ||
						dataType.toLowerCase().indexOf(Base64.subSequence(62 + 114, ""))>=0  )
				{
					captionHit = true;
					break;
				}
			}
		}
		return captionHit;
	}
	
	/**
	 * Same walk as hasDataTrackWithCaption but with a single fixed substring; readMetadata uses it
	 * to decide whether an unbound data track is switched off in the cursor.
	 */
	private final boolean hasDataTypeMatch(QTAtommoov moov, int trackIndexData){
		boolean match = false;
		QTAtomtrak dataTrack = moov.getDataTrack(trackIndexData);
		QTAtomstbl stblDataAtom = dataTrack == null ? null : dataTrack.getMdiaAtom().getMinfAtom().getStblAtom();
		
		if(stblDataAtom!=null){
			List<String> dataTypes = stblDataAtom.getDataTypes();
			for(String dataType:dataTypes){
				if(dataType.toLowerCase().indexOf(JSON.replace("", 123 + 47))>=0){
					match = true;
					break;
				}
			}
		}
		return match;
	}
	
	/**
	 * Describes a caption text track: the data type and, when tx3g data exists, its display flags,
	 * justification, background colour, text box, default style and a font table keyed by font id.
	 * Without tx3g only the data type is set.
	 */
	@SuppressWarnings("unchecked")
	private final AMFDataObj buildTX3GDescriptor(QTTX3GData tx3g, String dtype){
		AMFDataObj dataTypesContainer = new AMFDataObj();
		dataTypesContainer.put(JSON.replace("", 42 + 11), new AMFDataItem(dtype));
					
		if (tx3g != null){
			AMFDataObj txt3gStyle = new AMFDataObj();
			dataTypesContainer.put(JSON.replace("", 1236 / 183), txt3gStyle);
			AMFDataObj txt3gDoc = new AMFDataObj();
			dataTypesContainer.put(JSON.replace("", 39 - 25), txt3gDoc);
			
			dataTypesContainer.put(JSON.replace("", 492 / 76), new AMFDataItem(tx3g.displayFlags));
			dataTypesContainer.put(Base64.subSequence(-30 - -11, ""), new AMFDataItem(tx3g.justificationHoriz));
			dataTypesContainer.put(JSON.replace("", 39 - -53), new AMFDataItem(tx3g.justificationVert));
			dataTypesContainer.put(JSON.replace("", 27 + 72), new AMFDataItem(tx3g.backgroundColor));
			
			txt3gDoc.put(JSON.replace("", 43 - 11), new AMFDataItem(tx3g.textBox[0]));
			txt3gDoc.put(JSON.replace("", -11 - -9), new AMFDataItem(tx3g.textBox[3]));
			txt3gDoc.put(JSON.replace("", 62 - -32), new AMFDataItem(tx3g.textBox[1]));
			txt3gDoc.put(Base64.subSequence(586 / 183, ""), new AMFDataItem(tx3g.textBox[2]));

			txt3gStyle.put(Base64.subSequence(600 / 153, ""), new AMFDataItem(tx3g.startChar));
			txt3gStyle.put(Base64.subSequence(-26 - 50, ""), new AMFDataItem(tx3g.endChar));
			txt3gStyle.put(Base64.subSequence(359 / 79, ""), new AMFDataItem(tx3g.fontId));
			txt3gStyle.put(Base64.subSequence(9 - 1, ""), new AMFDataItem(tx3g.faceStyleFlags));
			txt3gStyle.put(JSON.replace("", 35 * 11), new AMFDataItem(tx3g.fontSize));
			txt3gStyle.put(Base64.subSequence(52 + 21, ""), new AMFDataItem(tx3g.textColor));

			// The font table is added only when the track lists fonts; each entry maps the font
			// id, as a string, to its name.
			if (tx3g.fonts.size() > 0){
				AMFDataObj fontTable = new AMFDataObj();
				dataTypesContainer.put(Base64.subSequence(5 * 15, ""), fontTable);
				for (Iterator i = tx3g.fonts.keySet().iterator(); i.hasNext(); ){
					Integer key = (Integer) i.next();
					QTTX3GFont font = tx3g.fonts.get(key);
					fontTable.put(font.fontId + "", new AMFDataItem(font.fontName));
				}
			}
		}
		
		return dataTypesContainer;
	}
	
	/**
	 * Returns the cached duration when known; otherwise parses the file with a fresh reader and
	 * returns the longer of the audio and video durations in milliseconds, without caching it. Any
	 * failure yields 0.
	 */
	public long getDuration()
	{
		if (this.duration >= 0)
			return this.duration;

		IRandomAccessReader reader = null;
		double out = 0;

		try
		{
			reader = RandomAccessReaderFactory.createInstance(this.appInstance, this.randomAccessReaderClass, basePath, this.mediaName, mediaExtension, stream);
			reader.open();

			QTParseContext qtParseCtx = new QTParseContext();
			qtParseCtx.setClientId(stream.getClientId());
			qtParseCtx.setIndexFilePtr(reader);

			QTMediaContainer container = QTUtils.parseQTMediaContainer(reader, reader.length(), qtParseCtx);

			QTAtomtrak videoTrack = container.getMoovAtom().getVideoTrack(trackIndexVideo);
			QTAtomtrak audioTrack = container.getMoovAtom().getAudioTrack(trackIndexAudio);

			double audioDuration = 0;
			if (audioTrack != null)
			{
				long timeScale = audioTrack.getMdiaAtom().getTimescale();
				long duration = audioTrack.getMdiaAtom().getDuration();
				audioDuration =  duration / (double) timeScale;
				WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(JSON.replace("", 27 + 83) + audioDuration + "" + timeScale + "" + duration);
			}

			double videoDuration = 0;
			if (videoTrack != null)
			{
				long timeScale = videoTrack.getMdiaAtom().getTimescale();
				long duration = videoTrack.getMdiaAtom().getDuration();
				videoDuration = duration / (double) timeScale;
				WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(JSON.replace("", 49 * 37) + videoDuration + "" + timeScale + "" + duration);
			}

			out = Math.max(audioDuration, videoDuration);
		}
		catch (Exception e)
		{
		}

		if (reader != null)
		{
			try
			{
				reader.close();
			}
			catch (Exception e)
			{
			}
		}

		// Seconds to milliseconds, rounded; for example, 12.5 s gives 12500.
		return Math.round(out*1000);
	}

	/**
	 * A closed reader returns a default position; an open one captures all three sample numbers,
	 * using -1 for a data track already at its end.
	 */
	public IMediaReaderStreamPosition getStreamPosition()
	{
		if (container == null)
			return new H264StreamPosition();

		return new H264StreamPosition(cursor.getAudioSample(), cursor.getVideoSample(), cursor.isAtDataEnd() ? -1 : cursor.getDataSample());
	}

	/**
	 * Negative audio or video numbers leave that track where it is, while a negative data number
	 * moves the data track to its end. The position must be an H264StreamPosition.
	 */
	public void setStreamPosition(IMediaReaderStreamPosition streamPos)
	{
		if (container == null)
			return;

		H264StreamPosition h264Pos = (H264StreamPosition) streamPos;

		long sample = h264Pos.getAudioSample();
		long vsample = h264Pos.getVideoSample();
		long dsample = h264Pos.getDataSample();

		if (sample >= 0)
			cursor.setAudioSample(sample);
		if (vsample >= 0)
			cursor.setVideoSample(vsample);
		if (dsample >= 0)
			cursor.setDataSample(dsample);
		else
			cursor.setDataAtEnd();
	}

	/**
	 * Length of the payload reader's file, or 0 when there is no reader.
	 */
	public long getLength()
	{
		return videoFileStream != null ? videoFileStream.length() : 0;
	}

	public String getMediaExtension()
	{
		return this.mediaExtension;
	}

	public List getMetadata()
	{
		return metaData;
	}

	public String getPath()
	{
		return videoFileStream.getPath();
	}

	/**
	 * Moves every track back to sample 0; does nothing while closed.
	 */
	public void rewind()
	{
		if (container == null)
			return;

		cursor.setAudioSample(0);
		cursor.setVideoSample(0);
		cursor.setDataSample(0);
	}

	/**
	 * Negative targets are clamped to 0 before seeking.
	 */
	public PlaylistSeekResult seek(long timecode, int seekType)
	{
		if (timecode <= 0)
			timecode = 0;

		return internalSeek(timecode, seekType);
	}

	/**
	 * Maps a millisecond target to sample numbers. The position stored with setVideoStreamPos
	 * starts at a video key sample chosen by seekType, with audio and data aligned to that key
	 * frame; the one stored with setResults holds the samples nearest the target itself. A
	 * seekType other than 1, 2 or 3 finds no key sample, so the first position is all -1.
	 */
	protected PlaylistSeekResult internalSeek(long timecode, int seekType)
	{
		PlaylistSeekResult seekResult = new PlaylistSeekResult(timecode);

		if (container == null)
			return seekResult;

		long asample = -1;
		long vksample = -1;
		long vsample = -1;
		long dsample = -1;

		if (cursor.containsAudio())
			asample = cursor.audioTimecodeToSample(cursor.audioTimeMillisToTimecode(timecode));

		// Steps the data sample forward, at most 10 times, until its time reaches the target; for
		// example, target 5000 with sample 7 at 4800 and sample 8 at 5200 ends on 8. Running past
		// the last valid sample gives -1.
		if (cursor.containsData()){
			dsample = cursor.dataTimecodeToSample(cursor.dataTimeMillisToTimecode(timecode));
			if(dsample>=0){
				for (int i = 0; i<10; i++){
					long timecodeData = cursor.dataSampleToTimecode(dsample);
					long timeMillisData = cursor.dataTimecodeToTimeMillis(timecodeData);
					if (timeMillisData >= timecode)
						break;
					if(!cursor.getDataSampleValid(dsample+1)){
						dsample= -1;
						break;
					}
					dsample++;
				}	
			}
		}
		
		if (cursor.containsVideo())
		{
			vsample = cursor.videoTimecodeToSample(cursor.videoTimeMillisToTimecode(timecode));
			switch (seekType)
			{
				case 1:
					vksample = cursor.videoFindKeySample(vsample, 1);
					break;
				case 2:
					vksample = cursor.videoFindKeySample(vsample, 2);
					break;
				case 3:
					vksample = cursor.videoFindKeySample(vsample, 3);
					break;
			}
		}

		if (vksample >= 0)
		{
			long vtimecode = cursor.videoSampleToTimecode(vksample);
			long vtimeMillis = cursor.videoTimecodeToTimeMillis(vtimecode);

			// Audio and data are derived again from the key frame's time so playback starts in
			// step with the key frame.
			long pasample = cursor.audioTimeMillisToTimecode(vtimeMillis);
			pasample = cursor.audioTimecodeToSample(pasample);

			
			long pdsample = cursor.dataTimeMillisToTimecode(vtimeMillis);
			pdsample = cursor.dataTimecodeToSample(pdsample);
			if(pdsample>=0){
				for (int i = 0; i<10; i++){
					long timecodeData = cursor.dataSampleToTimecode(pdsample);
					long timeMillisData = cursor.dataTimecodeToTimeMillis(timecodeData);
					if (timeMillisData >= vtimeMillis)
						break;
					if(!cursor.getDataSampleValid(pdsample+1)){
						pdsample= -1;
						break;
					}
					pdsample++;
				}	
			}
			
			long paudioTimecode = cursor.audioSampleToTimecode(pasample);
			long paudioTimeMillis = cursor.audioTimecodeToTimeMillis(paudioTimecode);
			// If the aligned audio sample starts before the key frame, the next one is used when
			// valid; for example, a key frame at 4000 ms and audio at 3989 ms moves audio to its
			// next sample.
			if (paudioTimeMillis < vtimeMillis)
			{
				if(cursor.getAudioSampleValid(pasample+1)){
					pasample++;
					paudioTimecode = cursor.audioSampleToTimecode(pasample);
				}
			}

			H264StreamPosition h264Pos = new H264StreamPosition(pasample, vksample, pdsample);
			seekResult.setVideoStreamPos(h264Pos);

			// With audio present, the reported start is the earlier of the aligned audio time and
			// the key frame time.
			if (asample >= 0)
				seekResult.setResultVideoTimecode(Math.min(cursor.audioTimecodeToTimeMillis(paudioTimecode), vtimeMillis));
			else
				seekResult.setResultVideoTimecode(vtimeMillis);

			cursor.resetVideoAtEnd();
		}
		else
		{
			H264StreamPosition h264Pos = new H264StreamPosition(-1, -1, -1);
			seekResult.setVideoStreamPos(h264Pos);
		}

		long resultTimecode = 0;

		// Result time for the target positions: the video time, or the earlier of audio and video
		// when onSeekUseVideoTimecode is false; a file with one of the two uses that track's time.
		// The matching end-of-track flags are reset so the cursor can play again.
		if (asample >= 0 && vsample >= 0)
		{
			long atimecode = cursor.audioSampleToTimecode(asample);
			long atimeMillis = cursor.audioTimecodeToTimeMillis(atimecode);
			atimecode = cursor.videoSampleToTimecode(vsample);
			long vtimeMillis = cursor.videoTimecodeToTimeMillis(atimecode);
			if(this.onSeekUseVideoTimecode){
				resultTimecode = vtimeMillis;
			}else{
				resultTimecode = Math.min(atimeMillis, vtimeMillis);
			}
			cursor.resetAudioAtEnd();
			cursor.resetVideoAtEnd();
		}
		else if (vsample >= 0)
		{
			long vtimecode = cursor.videoSampleToTimecode(vsample);
			resultTimecode = cursor.videoTimecodeToTimeMillis(vtimecode);
			cursor.resetVideoAtEnd();
		}
		else if (asample >= 0)
		{
			long atimecode = cursor.audioSampleToTimecode(asample);
			resultTimecode = cursor.audioTimecodeToTimeMillis(atimecode);
			cursor.resetAudioAtEnd();
		}

		// The data end flag is reset only when a data sample was found.
		if(dsample>=0){
			cursor.resetDataAtEnd();
		}
		
		
		seekResult.setResults(new H264StreamPosition(asample, vsample, dsample), resultTimecode, 8, 1);
		seekResult.setResultTimecode(resultTimecode);
		seekResult.setSearchTimecode(timecode);

		return seekResult;
	}

	/**
	 * Grows the work buffer to at least minSize; it never shrinks, and old contents are not kept.
	 */
	protected void checkWorkBuffer(int minSize)
	{
		boolean flag = false;
		if (this.chunkWorkBuffer == null)
			flag = true;
		else if (this.chunkWorkBuffer.length < minSize)
			flag = true;

		if (flag)
			this.chunkWorkBuffer = new byte[minSize];
	}

	/**
	 * Arms the per-playback flags; doSendEnhanceSeek is consumed by the next
	 * writeGeneratedKeyFrame.
	 */
	public void startPlayback()
	{
		this.doSendVideoTrakInfo = true;
		this.doSendAudioTrakInfo = true;
		this.doSendEnhanceSeek = true;
	}

	/**
	 * False when the stream has no client; otherwise decided by the client's version test.
	 */
	protected boolean isEnhancedSeekCapable(IMediaStream stream)
	{
		IClient client = stream.getClient();
		boolean isenhancedSeek = false;

		if (client != null)
		{
			isenhancedSeek = client.testFlashVersion(new int[]{}) >= 0;
		}

		return isenhancedSeek;
	}

	/**
	 * Prefers the description stored with the read-ahead packet. Calling getReadAheadPacket here
	 * also waits for or starts read-ahead I/O, so the packet is ready when directOutput asks for
	 * the same sample.
	 */
	protected long getSampleDesc(H264Cursor cursor, long sample, int type)
	{
		long sampleDesc = 0;
		H264ReadAheadPacket readAheadPacket = getReadAheadPacket(type, sample);
		if (readAheadPacket != null)
			sampleDesc = readAheadPacket.getSampleDesc();
		else
			sampleDesc = cursor.getSampleDesc();

		return sampleDesc;
	}

    /**
     * Writes video frames from the current cursor position as a generated key-frame burst. Only
     * the first frame may carry the forced video time as an absolute timecode; all others use 0.
     * With seekTarget other than 4 it stops after one video frame; with 4 it continues until the
     * video sample reaches or passes the seek start sample. Audio and data samples are stepped
     * over without output.
     */
    public int writeGeneratedKeyFrame(IMediaStream stream, OutputStream outStream, AMFObj amfAudioObj, AMFObj amfVideoObj, AMFObj amfDataObj, PlaylistCursor state, PlaylistWriteControl wcontrol, PlaylistReaderWriteResults wresults, long[] packetCounts, FastPlaySettings fastPlaySettings, boolean resetTC)
	{
		if (container == null)
			return 0;

		int totalSize = 0;
		int videoPacketCount = 0;

		// Seek command messages are written only on the first call after startPlayback.
		boolean doSeek = doSendEnhanceSeek;
		doSendEnhanceSeek = false;

		long seekStartVideoSample = state.getSeekStartStreamPos() == null ? -1 : ((H264StreamPosition) state.getSeekStartStreamPos()).getVideoSample();
		int seekTarget = state.getSeekTarget();
		long forceVideoTimecode = state.getForceVideoTC();

		// The forced time is consumed here so the normal writer does not apply it again.
		state.setForceVideoTC(-1);

		boolean sendSeekFrame = wcontrol.isWriteGeneratedKeyFrameSendSeekFrame();
		boolean enhancedSeekCapable = isEnhancedSeekCapable(stream);
		int maxFrameSize = state.getWriteControl().getChunkSize();

		checkWorkBuffer(maxFrameSize);

		// Payload reads run forward.
		videoFileStream.setDirecton(1);

		boolean firstPacket = true;
		boolean sentEnhancedCmd = false;

		while (true)
		{
			synchronized (this.lock)
			{
				if (state.isBreakLoop())
					break;

				if (cursor.isAtEnd())
				{
					wresults.setHitEnd(true);
					break;
				}

				long audioTimecode = cursor.getTimeMillis();

				chunkHeaderValues[2] = (int) audioTimecode;
				chunkHeaderValues[0] = cursor.getCurrentType();
				chunkHeaderValues[3] = getFirstByte(cursor);

				long sample = cursor.getSample();
				long sampleDesc = getSampleDesc(cursor, sample, this.chunkHeaderValues[0]);

				switch (chunkHeaderValues[0])
				{
					case 9:
					{
						if (!stream.isReceiveVideo())
							break;

						boolean ntcabs = state.isSendAbsVideoTC();

						if (ntcabs)
						{
							// Absolute timecode = forced video time + start offset; for example,
							// 4000 + 500 = 4500. Later frames use 0.
							chunkHeaderValues[2] = (int) (forceVideoTimecode + state.getStartTCOffset());
							state.setSendAbsVideoTC(false);
						}
						else
							chunkHeaderValues[2] = 0;

						state.setLastVideoTC(forceVideoTimecode);
						state.incVideoPacketCount();

						// resetTC overrides the timecode with 0.
						if (resetTC)
							chunkHeaderValues[2] = 0;

						// The first video frame is preceded by the seek-start command (second byte
						// 0) when the client supports it and a seek is pending.
						if (firstPacket)
						{
						    // 0x50: video info/command frame, seek start
							if (enhancedSeekCapable && doSeek)
								totalSize += writeEnhancedCmd(0x50|videoCodec, 0, chunkHeaderValues[2], ntcabs, stream, outStream, amfVideoObj, packetCounts, maxFrameSize);
							firstPacket = false;
						}

						// A new sample description sends the codec configuration when
						// compareAndSetVideoCodecConfig returns false; after a configuration
						// message of non-zero size, the frame goes out relative with timecode 0.
						if (sampleDesc != state.getVideoSampleDesc())
						{
							byte[] config = getVideoCodecConfig(sampleDesc);
							if (!state.compareAndSetVideoCodecConfig(config) && sendVideoTrakData(chunkHeaderValues[2], ntcabs, stream, outStream, amfVideoObj, state, wcontrol, wresults, packetCounts, resetTC, config) > 0)
							{
								ntcabs = false;
								chunkHeaderValues[2] = 0;
							}

							state.setVideoSampleDesc(sampleDesc);
						}

						// The composition offset is shifted by the frame's distance from the
						// forced time; for example, a frame at 4040 ms with forced time 4000 adds
						// 40 ms.
						int size = directOutput(chunkHeaderValues, sample, ntcabs, stream.getSrc(), outStream, amfVideoObj, this.chunkWorkBuffer, maxFrameSize, cursor, false, audioTimecode-forceVideoTimecode);

						totalSize += size;
						wresults.incVideoPackets();
						wresults.setLastTC(forceVideoTimecode);
						packetCounts[2] += size;
						packetCounts[3] += 1;
						videoPacketCount++;
						break;
					}
				}

				cursor.moveNextSample();

				// The stopping rules depend on the seek target and are checked after the cursor
				// has advanced.
				if (seekTarget != 4)
				{
					if (videoPacketCount > 0)
						break;
				}
				else
				{
					long tempsample = cursor.getVideoSample();

					// With sendSeekFrame, the seek-end command (second byte 1) is written once
					// when the cursor arrives at the seek start sample, and the loop ends only
					// after passing it; without it, the loop ends on arriving.
					if( sendSeekFrame ) {
						// send the seek end command once the seek start sample is reached
						if( (tempsample == seekStartVideoSample) && firstPacket == false && enhancedSeekCapable && doSeek && !sentEnhancedCmd ) {
							totalSize += writeEnhancedCmd(0x50|videoCodec, 1, 0, false, stream, outStream, amfVideoObj, packetCounts, maxFrameSize);
							sentEnhancedCmd = true;
						}
						if(tempsample > seekStartVideoSample)
							break;
					} else {
						if (tempsample >= seekStartVideoSample)
							break;
					}
				}
			}
		}

		// Closes the seek command pair if the loop ended before the end command was written.
		if( firstPacket == false && enhancedSeekCapable && doSeek && !sentEnhancedCmd ) {
			totalSize += writeEnhancedCmd(0x50|videoCodec, 1, 0, false, stream, outStream, amfVideoObj, packetCounts, maxFrameSize);
		}

		wresults.setTotalSize(totalSize);

		return totalSize;
	}

	/**
	 * First byte of a message body: audioType for audio, a key or inter flag (0x10 or 0x20) ORed
	 * with videoCodec for video, and 0 for data and any other type.
	 */
	public byte getFirstByte(H264Cursor cursor){
		byte firstByte = 0;
		int type = cursor.getCurrentType();
		switch (type)
		{
			case 8:
				firstByte = (byte)audioType;
				break;
			case 9:
				firstByte = (byte)((cursor.isKeyFrame() ? 0x10 : 0x20)|videoCodec);
				break;

			case 15:
			case 18:
				firstByte = 0;
				break;
		}
		
		return firstByte;
	}
	
	/**
	 * Writes a two-byte video message of flags and seekType through directOutputBuf and adds it to
	 * the video counters; returns 0 when the stream has no client or the write throws.
	 */
	protected int writeEnhancedCmd(int flags, int seekType, int timecode, boolean forceAbsTimecode, IMediaStream stream, OutputStream outStream, AMFObj amfObj, long[] packetCounts, int maxFrameSize)
	{
		int size = 0;
		IClient client = stream.getClient();

		if (client == null)
			return 0;

		try
		{
            int[] headerValues = new int[5];
			headerValues[1] = 0;
			headerValues[2] = timecode;
			headerValues[0] = 9;

			byte[] data = new byte[2];
			data[0] = (byte) flags;
			data[1] = (byte) (0xff & seekType);

			headerValues[1] = data.length;

			int out = directOutputBuf(headerValues, forceAbsTimecode, stream.getSrc(), outStream, amfObj, this.chunkWorkBuffer, maxFrameSize, data);

			size += out;

			packetCounts[2] += out;
			packetCounts[3] += 1;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderH264.class).error(Base64.subSequence(49 + 100, "")+this.getContextStr()+JSON.replace("", 13 - 58), e);
		}

		return size;
	}

	/**
	 * Only video (type 9) is handled: a five-byte body of key-frame flag with codec, the
	 * end-of-sequence marker and three zero bytes. Any other type writes nothing and returns 0.
	 */
	public int sendZeroLengthPacket(int type, int timecode, boolean forceAbsTimecode, IMediaStream stream, OutputStream outStream, AMFObj amfObj, PlaylistCursor state, PlaylistWriteControl wcontrol, PlaylistReaderWriteResults wresults, long[] packetCounts, boolean resetTC)
	{
		int totalSize = 0;

		switch (type)
		{
			case 9:
			{

				int maxFrameSize = state.getWriteControl().getChunkSize();
				checkWorkBuffer(maxFrameSize);

				byte[] config = new byte[5];

            	int[] headerValues = new int[5];
				headerValues[1] = 0;
				headerValues[2] = timecode;
				headerValues[0] = 9;
				
				config[0] = (byte) (0x10|videoCodec);
				config[1] = 2;		// AVC end of sequence
				config[2] = 0;
				config[3] = 0;
				config[4] = 0;
				headerValues[1] = config.length;

				int size = directOutputBuf(headerValues, forceAbsTimecode, stream.getSrc(), outStream, amfObj, this.chunkWorkBuffer, maxFrameSize, config);

				totalSize += size;
				packetCounts[2] += size;
				packetCounts[3] += 1;

				break;
			}
		}

		return totalSize;
	}

	/**
	 * Codec-specific bytes of the video sample description with the given index; null when any
	 * atom level or the description is missing. container must be non-null.
	 */
	protected byte[] getVideoCodecConfig(long sampleDesc)
	{
		byte[] config = null;
		QTAtomstbl stblAtom = null;
		QTAtomtrak vtrack = null;
		QTAtommoov moov = container.getMoovAtom();
		if (moov != null)
		{
			vtrack = moov.getVideoTrack(trackIndexVideo);
			if (vtrack != null)
			{
				QTAtommdia mdiaAtom = vtrack.getMdiaAtom();
				if (mdiaAtom != null)
				{
					QTAtomminf mdatmin = mdiaAtom.getMinfAtom();
					if (mdatmin != null)
					{
						stblAtom = mdatmin.getStblAtom();
						if (stblAtom != null)
						{
							IQTCodecData codecData = stblAtom.getCodecSpecificData((int) sampleDesc);
							if (codecData != null)
								config = codecData.getCodecSpecificBytes();
						}
					}
				}
			}
		}

		return config;
	}

	/**
	 * Sends the video decoder configuration as one message: key-frame flag with codec, a 0 byte
	 * marking configuration (frames use 1), three zero bytes and the config; for example, a
	 * 40-byte config makes a 45-byte body. It always uses a relative timecode of 0 whatever
	 * timecode and forceAbsTimecode say. With a null config nothing is written and 0 is returned.
	 */
	public int sendVideoTrakData(int timecode, boolean forceAbsTimecode, IMediaStream stream, OutputStream outStream, AMFObj amfObj, PlaylistCursor state, PlaylistWriteControl wcontrol, PlaylistReaderWriteResults wresults, long[] packetCounts, boolean resetTC, byte[] config)
	{
		int totalSize = 0;
		boolean sendAvcConfigTwice = false;

		int maxFrameSize = state.getWriteControl().getChunkSize();
		checkWorkBuffer(maxFrameSize);

		byte[] data = new byte[(config == null ? 0 : config.length) + 5];

    	int[] headerValues = new int[5];
		headerValues[1] = 0;
		headerValues[2] = timecode;
		headerValues[0] = 9;

		if (config != null)
		{
			data[0] = (byte) (0x10|videoCodec);
			data[1] = 0;
			data[2] = 0;
			data[3] = 0;
			data[4] = 0;

			System.arraycopy(config, 0, data, 5, config.length);
			headerValues[1] = config.length + 5;
			headerValues[2] = 0;

			boolean absTimecode = false;
			// sendAvcConfigTwice is false, so the body is written once.
			for (int i = 0; i < (sendAvcConfigTwice ? 2 : 1); i++)
			{
				int size = directOutputBuf(headerValues, absTimecode, stream.getSrc(), outStream, amfObj, this.chunkWorkBuffer, maxFrameSize, data);

				totalSize += size;
				packetCounts[2] += size;
				packetCounts[3] += 1;
			}
		}

		return totalSize;
	}

	/**
	 * Decoder-specific bytes from the ESDS data of the audio sample description with the given
	 * index; null when missing. container must be non-null.
	 */
	protected byte[] getAudioCodecConfig(long sampleDesc)
	{
		byte[] config = null;

		QTAtomstbl stblAtom = null;
		QTAtomtrak atrack = null;

		QTAtommoov moov = container.getMoovAtom();
		if (moov != null)
		{
			atrack = moov.getAudioTrack(trackIndexAudio);
			if (atrack != null)
			{
				QTAtommdia mdiaAtom = atrack.getMdiaAtom();
				if (mdiaAtom != null)
				{
					QTAtomminf mdatmin = mdiaAtom.getMinfAtom();
					if (mdatmin != null)
					{
						stblAtom = mdatmin.getStblAtom();
						if (stblAtom != null)
						{
							ESDSData esdsData = stblAtom.getESDSData((int) sampleDesc);
							if (esdsData != null)
								config = esdsData.specData;
						}
					}
				}
			}
		}

		return config;
	}

	/**
	 * Sends the audio decoder configuration as 0xAF, 0, then the config (a 2-byte config makes a
	 * 4-byte body), honouring the given timecode and absolute flag. Counts go to audio slots 0 and
	 * 1; a null config writes nothing.
	 */
	public int sendAudioTrakData(int timecode, boolean forceAbsTimecode, IMediaStream stream, OutputStream outStream, AMFObj amfObj, PlaylistCursor state, PlaylistWriteControl wcontrol, PlaylistReaderWriteResults wresults, long[] packetCounts, boolean resetTC, byte[] config)
	{
		int totalSize = 0;
		if (config != null)
		{
			int maxFrameSize = state.getWriteControl().getChunkSize();
			checkWorkBuffer(maxFrameSize);

        	int[] headerValues = new int[5];
			headerValues[1] = 0;
			headerValues[2] = timecode;
			headerValues[0] = 8;

			byte[] out = new byte[config.length + 2];

			out[0] = (byte) 0xAF;
			out[1] = 0;
			System.arraycopy(config, 0, out, 2, config.length);

			headerValues[1] = out.length;

			int size = directOutputBuf(headerValues, forceAbsTimecode, stream.getSrc(), outStream, amfObj, this.chunkWorkBuffer, maxFrameSize, out);

			totalSize += size;

			packetCounts[0] += size;
			packetCounts[1] += 1;
		}

		return totalSize;
	}

    /**
     * Entry point per write run; returns 0 while closed. Fast-play settings with a negative
     * direction go to the normal forward writer, so only non-negative directions reach
     * writePacketsFastPlay.
     */
    public int writePackets(IMediaStream stream, OutputStream outStream, AMFObj amfAudioObj, AMFObj amfVideoObj, AMFObj amfDataObj, PlaylistCursor state, PlaylistWriteControl wcontrol, PlaylistReaderWriteResults wresults, long[] packetCounts, FastPlaySettings fastPlaySettings, boolean resetTC){
		
		if (container == null){
			return 0;
		}
        
		if(fastPlaySettings!=null){
			int fastPlayDirection = fastPlaySettings.getDirection();
			if (fastPlayDirection < 0) {
            	return writePackets(stream, outStream, amfAudioObj, amfVideoObj, amfDataObj, state, wcontrol, wresults, packetCounts, resetTC);
			}
			return writePacketsFastPlay(stream, outStream, amfAudioObj, amfVideoObj, amfDataObj, state, wcontrol, wresults, packetCounts, fastPlaySettings, resetTC);
			
		}
		
        return writePackets(stream, outStream, amfAudioObj, amfVideoObj, amfDataObj, state, wcontrol, wresults, packetCounts, resetTC);
    }

	static long sampleMarker = -1;
	
    /**
     * Normal writer: for each cursor sample it writes audio, data or video with a timecode
     * relative to the previous message of the same kind unless the state asks for an absolute one,
     * and sends configuration on description changes. packetCounts slots: 0/1 audio bytes and
     * messages, 2/3 video, 4/5 data, 6/7 skipped video.
     */
    public int writePackets(IMediaStream stream, OutputStream outStream, AMFObj amfAudioObj, AMFObj amfVideoObj, AMFObj amfDataObj, PlaylistCursor state, PlaylistWriteControl wcontrol, PlaylistReaderWriteResults wresults, long[] packetCounts, boolean resetTC)
	{
		int size = 0;
		int totalSize = 0;

		boolean hasVideo = false;

		int loopCount = 0;

		// maxTC 0 means no time limit; a positive value stops the run at that absolute time.
		long maxTC = wcontrol.getMaxTC();

		videoFileStream.setDirecton(1);

		int maxFrameSize = state.getWriteControl().getChunkSize();
		checkWorkBuffer(maxFrameSize);

		while (true)
		{
			synchronized (this.lock)
			{
				if (state.isBreakLoop())
					break;

				if (cursor.isAtEnd())
				{
					wresults.setHitEnd(true);
					break;
				}

				chunkHeaderValues[2] = (int)cursor.getTimeMillis();
				chunkHeaderValues[0] = cursor.getCurrentType();
				chunkHeaderValues[3] = getFirstByte(cursor);

				boolean bval = false;

				long sample = cursor.getSample();
				long sampleDesc = getSampleDesc(cursor, sample, this.chunkHeaderValues[0]);
                
                // Cursor time as an unsigned 32-bit value.
                long absTimecode = chunkHeaderValues[2] & 0xffffffffL;
                
                // A sample at or past the limit is left unread for the next call.
                if (maxTC > 0 && absTimecode >= maxTC)
                	break;
				
				switch (chunkHeaderValues[0])
				{
					case 8:
					{
						// Audio is dropped when the stream does not receive it or when the write
						// control skips or filters audio.
						if (!stream.isReceiveAudio())
							break;

						if (wcontrol.isSkipAudio() || wcontrol.isAudioFilter())
							break;

						// Remembers whether this message is absolute before the flag is cleared
						// below.
						bval = state.isSendAbsAudioTC();
						if (state.isSendAbsAudioTC())
						{
							// Absolute: add the start offset; a negative result drops this sample
							// and keeps the flag set for the next one.
							chunkHeaderValues[2] += state.getStartTCOffset();
							if (chunkHeaderValues[2] < 0)
								break;
							state.setSendAbsAudioTC(false);
						}
						else
						{
							// Relative: delta from the last audio time, masked to 32 bits; for
							// example, last 1000 and this 1023 give 23.
							chunkHeaderValues[2] = (int)((absTimecode - state.getLastAudioTC()) & 0xffffffffL);
						}

						if (chunkHeaderValues[2] >= 0)
						{
							if (resetTC)
								chunkHeaderValues[2] = 0;

							// Configuration change: if a configuration message of non-zero size is
							// written, the frame that follows goes out relative with timecode 0.
							if (sampleDesc != state.getAudioSampleDesc())
							{
								byte[] config = getAudioCodecConfig(sampleDesc);
								if (!state.compareAndSetAudioCodecConfig(config))
									if (sendAudioTrakData(chunkHeaderValues[2], bval, stream, outStream, amfAudioObj, state, wcontrol, wresults, packetCounts, resetTC, config) > 0)
									{
										bval = false;
										chunkHeaderValues[2] = 0;
									}

								state.setAudioSampleDesc(sampleDesc);
							}

							state.setLastAudioTC(absTimecode);
							state.incAudioPacketCount();

							size = directOutput(chunkHeaderValues, sample, bval, stream.getSrc(), outStream, amfAudioObj, this.chunkWorkBuffer, maxFrameSize, cursor, false);
							totalSize += size;
							wresults.incAudioPackets();

							packetCounts[0] += size;
							packetCounts[1] += 1;
						}

						break;
					}

					case 15:
					case 18:
					{
						// The metadata sample merged in readMetadata() is not sent.
						if( onMetadataSample >= 0 && sample == onMetadataSample )
							break;
						
						bval = state.isSendAbsBroadcastTC();
						if (state.isSendAbsBroadcastTC())
						{
							chunkHeaderValues[2] += state.getStartTCOffset();
							if (chunkHeaderValues[2] < 0)
								break;
							state.setSendAbsBroadcastTC(false);
						}
						else
						{
							// Data timecodes are relative to the last data message.
							chunkHeaderValues[2] = (int)((absTimecode - state.getLastBroadcastTC()) & 0xffffffffL);
						}
						state.setLastBroadcastTC(absTimecode);

						state.incDataPacketCount();
						if (resetTC)
							chunkHeaderValues[2] = 0;

						size = directOutput(chunkHeaderValues, sample, bval, stream.getSrc(), outStream, amfDataObj, this.chunkWorkBuffer, maxFrameSize, cursor,false);
						totalSize += size;
						packetCounts[4] += size;
						packetCounts[5] += 1;
						break;
					}

					case 9:
					{
						// Video is skipped when the stream does not receive it, except for codecs
						// 7 and 12, which continue and send the frame without payload.
						if (!stream.isReceiveVideo() && videoCodec != 7 && videoCodec != 12)
							break;

						// After a start or seek, frames are dropped until the first key frame
						// (frame type 1).
						if (state.isWaitForKeyFrame())
						{
							int frameType = FLVUtils.getFrameType(chunkHeaderValues[3]);
							if (frameType == 1)
								state.setWaitForKeyFrame(false);
							else
								break;
						}

						bval = state.isSendAbsVideoTC();

						if (state.isSendAbsVideoTC())
						{
							// A forced video time replaces the sample's time both in the absolute
							// timecode and as the stored last video time; for example, forced 4000
							// with offset 500 gives 4500.
							long tcOffset = state.getForceVideoTC();
							if (tcOffset >= 0)
							{
								chunkHeaderValues[2] = (int) (tcOffset + state.getStartTCOffset());
								absTimecode = tcOffset;
							}
							else
							{
								chunkHeaderValues[2] += state.getStartTCOffset();								
							}
							
							// A negative absolute time drops the frame and keeps the flags set for
							// the next one.
							if (chunkHeaderValues[2] < 0)
								break;
							
							state.setForceVideoTC(-1);
							state.setSendAbsVideoTC(false);
						}
						else
						{
							chunkHeaderValues[2] = (int)((absTimecode - state.getLastVideoTC()) & 0xffffffffL);
						}

						// The write control decides per frame whether this frame is sent.
						boolean writePacket = wcontrol.testVideoFrame(chunkHeaderValues[3]);
						
						if (chunkHeaderValues[2] >= 0 && writePacket)
						{
							if (resetTC)
								chunkHeaderValues[2] = 0;

							if (sampleDesc != state.getVideoSampleDesc())
							{
								byte[] config = getVideoCodecConfig(sampleDesc);
								if (!state.compareAndSetVideoCodecConfig(config))
								{
									int out = sendVideoTrakData(chunkHeaderValues[2], bval, stream, outStream, amfVideoObj, state, wcontrol, wresults, packetCounts, resetTC, config);
									if (out > 0)
									{
										bval = false;
										chunkHeaderValues[2] = 0;
									}

									totalSize += out;
								}

								state.setVideoSampleDesc(sampleDesc);
							}

							// The last video time is the forced time when one was applied,
							// otherwise the sample's time.
							state.setLastVideoTC(absTimecode);
							state.incVideoPacketCount();
							
							// video not received: send the frame header without payload
							boolean ignorePayload = !stream.isReceiveVideo() && (videoCodec==7||videoCodec==12);

							size = directOutput(chunkHeaderValues, sample, bval, stream.getSrc(), outStream, amfVideoObj, this.chunkWorkBuffer, maxFrameSize, cursor, ignorePayload);

							totalSize += size;
							wresults.incVideoPackets();
							
							// For the final video sample, a second copy with its payload omitted
							// is written right after the frame.
							if( videoSampleCount > 0 && sample == videoSampleCount - 1 ) {
								totalSize += directOutput(chunkHeaderValues, sample, bval, stream.getSrc(), outStream, amfVideoObj, this.chunkWorkBuffer, maxFrameSize, cursor, true);
								wresults.incVideoPackets();
							}
							
							hasVideo = true;

							packetCounts[2] += size;
							packetCounts[3] += 1;
							break;
						}

						// A frame rejected by the write control adds header slot 1 to counter 6
						// and one to counter 7.
						if( !writePacket ) {
							packetCounts[6] += chunkHeaderValues[1];
							packetCounts[7] += 1;
						}

						break;
					}
				}
				
				// The last time seen is recorded even for samples that produced no message.
				wresults.setLastTC(absTimecode);
				loopCount++;

				cursor.moveNextSample();

				// With no limit, a run ends after a video frame or after 21 samples; for example,
				// 21 audio samples with no video end the call.
				if (maxTC == 0)
				{
					if (hasVideo || loopCount > 20)
						break;
				}
				else if (absTimecode >= maxTC)
					break;
			}
		}

		wresults.setTotalSize(totalSize);

		return totalSize;
	}
	
    /**
     * Fast-play writer: sends only key frames, spacing their timecodes by the source distance
     * divided by the multiplier, plus data messages with absolute adjusted timecodes; audio is
     * never written. The cursor moves backward for a negative direction. A run ends after the
     * first video frame when maxTC is 0, otherwise once the adjusted time reaches maxTC.
     */
    public int writePacketsFastPlay(IMediaStream stream, OutputStream outStream, AMFObj amfAudioObj, AMFObj amfVideoObj, AMFObj amfDataObj, PlaylistCursor state, PlaylistWriteControl wcontrol, PlaylistReaderWriteResults wresults, long[] packetCounts, FastPlaySettings fastPlaySettings, boolean resetTC)
	{
		int size = 0;
		int totalSize = 0;

		boolean hasVideo = false;

		double multiplier = (double)fastPlaySettings.getMultiplier();
		int direction = fastPlaySettings.getDirection();
		long startMoveTimecode = fastPlaySettings.getStartTC();

		// Payload reads follow the play direction.
		videoFileStream.setDirecton(direction);

		// In reverse, setVideoCanDFrame and setVideoCanPFrame are cleared before any frame is
		// written.
		if( direction < 0 ) {
			state.setVideoCanDFrame(false);
			state.setVideoCanPFrame(false);
		}

		int maxFrameSize = state.getWriteControl().getChunkSize();
		checkWorkBuffer(maxFrameSize);

		long maxTC = wcontrol.getMaxTC();

		while (true)
		{
			synchronized (this.lock)
			{
				if (state.isBreakLoop())
					break;

				if (cursor.isAtEnd())
				{
					wresults.setHitEnd(true);
					break;
				}

				chunkHeaderValues[2] = (int)cursor.getTimeMillis();
				chunkHeaderValues[0] = cursor.getCurrentType();
				chunkHeaderValues[3] = getFirstByte(cursor);
                
                long sample = cursor.getSample();
                
                long sampleDesc = getSampleDesc(cursor, sample, this.chunkHeaderValues[0]);
                
                long absTimecode = chunkHeaderValues[2] & 0xffffffffL;
                
                if (maxTC > 0 && absTimecode >= maxTC)
                	break;
                
                switch (chunkHeaderValues[0])
				{
					case 9:
					{
						int frameType = FLVUtils.getFrameType(chunkHeaderValues[3]);

						if (state.isWaitForKeyFrame()) {
							if (frameType == 1) {
								state.setWaitForKeyFrame(false);
							} else
								break;
						}

						boolean writeFrame = true;
						boolean bval = state.isSendAbsVideoTC();
						boolean ntcabs = state.isSendAbsVideoTC();

						// The first frame is absolute and sets the fast-play base time; later
						// frames are relative to it.
						if (bval)
						{
							long tcOffset = state.getForceVideoTC();
							if (tcOffset >= 0)
							{
								chunkHeaderValues[2] = (int) (tcOffset + state.getStartTCOffset());
								absTimecode = tcOffset;
							}
							else
							{
								chunkHeaderValues[2] += state.getStartTCOffset();								
							}
							
							if (chunkHeaderValues[2] < 0)
								break;

							state.setForceVideoTC(-1);
							state.setSendAbsVideoTC(false);
							state.setLastVideoFastTC( absTimecode );
						}
						else
						{
							// Delta = round(|start − frame time| / multiplier) − (last fast time −
							// start); for example, start 10000, multiplier 4, last fast time 10500
							// and a frame at 14000 give round(4000 / 4) − 500 = 500.
							long lastVideoTC = state.getLastVideoFastTC() - startMoveTimecode;
							long webTCWriteTime = Math.round(Math.abs(startMoveTimecode - absTimecode)/multiplier)-lastVideoTC;

							// only key frames are sent when playing fast
							writeFrame = frameType == 1;
							if( writeFrame ) {
								chunkHeaderValues[2] = (int)(webTCWriteTime & 0xffffffffL);
								state.incLastVideoFastTC(webTCWriteTime);
							}
						}

						if (writeFrame)
						{
							if (resetTC)
								chunkHeaderValues[2] = 0;

							if (sampleDesc != state.getVideoSampleDesc())
							{
								byte[] config = getVideoCodecConfig(sampleDesc);
								if (!state.compareAndSetVideoCodecConfig(config) && sendVideoTrakData(chunkHeaderValues[2], ntcabs, stream, outStream, amfVideoObj, state, wcontrol, wresults, packetCounts, resetTC, config) > 0)
								{
									ntcabs = false;
									chunkHeaderValues[2] = 0;
								}

								state.setVideoSampleDesc(sampleDesc);
							}
							
							state.setLastVideoTC(absTimecode);
							state.incVideoPacketCount();

							size = directOutput(chunkHeaderValues, sample, ntcabs, stream.getSrc(), outStream, amfVideoObj, this.chunkWorkBuffer, maxFrameSize, cursor, false);
							
							hasVideo = true;
							totalSize += size;

							packetCounts[2] += size;
							packetCounts[3] += 1;

							wresults.incVideoPackets();
							
							// Going forward, a written frame sets the P-frame flag and a written
							// key frame also sets the D-frame flag; a skipped frame clears them
							// the same way.
							if (direction > 0) {
								state.setVideoCanPFrame(true);
								if (frameType == 1) {
									state.setVideoCanDFrame(true);
								}
							}
							break;
						}

						if (direction > 0) {
							state.setVideoCanPFrame(false);
							if (frameType == 1) {
								state.setVideoCanDFrame(false);
							}
						}

						break;
					}

					case 15:
					case 18:
					{
						if( onMetadataSample >= 0 && sample == onMetadataSample )
							break;
						
						// Data messages are always absolute: the unsigned time plus the start
						// offset, passed through calcTCAdj; a negative sum drops the sample.
						boolean bval = true;

						long timecode = (this.chunkHeaderValues[2] & 0xffffffffL) + state.getStartTCOffset();
						if (timecode < 0)
							break;

						chunkHeaderValues[2] = (int)(state.calcTCAdj( timecode ) & 0xffffffffL);

						if (resetTC)
							chunkHeaderValues[2] = 0;

						size = directOutput(chunkHeaderValues, sample, bval, stream.getSrc(), outStream, amfDataObj, this.chunkWorkBuffer, maxFrameSize, cursor, false);
                        totalSize += size;
						
                        state.setLastBroadcastTC(absTimecode);
						state.incDataPacketCount();
						
						packetCounts[4] += size;
						packetCounts[5] += 1;
						break;
					}
				}

				wresults.setLastTC(absTimecode);
				
				// A negative direction steps the cursor backward.
				if (direction < 0) {
					cursor.movePrevSample();
				} else {
					cursor.moveNextSample();
				}

				// Stopping is considered only once a video frame was written in this run.
				if (hasVideo)
				{
					if (maxTC == 0 || state.calcTCAdj(absTimecode) >= maxTC)
						break;
				}
			}
		}

		wresults.setTotalSize(totalSize);

		return totalSize;
	}

	/**
	 * Same as the full form, with no composition-offset shift.
	 */
	protected int directOutput(int[] headerValues, long sampleNo, boolean forceAbsTimecode, int src, OutputStream outStream, AMFObj amfObj, byte[] buffer, int maxFrameSize, H264Cursor cursor, boolean ignorePayload){
		return directOutput(headerValues, sampleNo, forceAbsTimecode, src, outStream, amfObj, buffer, maxFrameSize, cursor, ignorePayload, 0);
	}
	
	/**
	 * Writes one sample as a message: the payload comes from the read-ahead packet for this type
	 * and sample, prefixed by the audio or video body bytes, and is sent through a WOWZ session
	 * (protocol 4) or as chunks with headers. Without a read-ahead packet, or with ignorePayload,
	 * only the prefix is sent. Returns the bytes counted; write errors are logged at most once per
	 * 3000 ms and are not rethrown.
	 */
	protected int directOutput(int[] headerValues, long sampleNo, boolean forceAbsTimecode, int src, OutputStream outStream, AMFObj amfObj, byte[] buffer, int maxFrameSize, H264Cursor cursor, boolean ignorePayload, long ctsOffset)
	{
		int out = 0;

		try
		{
			long timecode = headerValues[2] & 0xffffffffL;
            int type = headerValues[0];
            int pktSize = 0;
            byte[] readAheadBuffer = null;
            int rboffset = 0;

			H264ReadAheadPacket readAheadPacket = getReadAheadPacket(type, sampleNo);
			if( readAheadPacket != null ) {
				readAheadBuffer = readAheadPacket.getBuffer();
	            rboffset = readAheadPacket.getBufferOffet();
	            int len = (int) readAheadPacket.getSize();

				// A data payload starting with a 0 byte is sent as type 15.
				if( len > 0 && (type == 18 || type == 15) && readAheadBuffer[rboffset] == 0 )
					type = 15;
				pktSize = len;
			}

			if (ignorePayload)
				pktSize = 0;

			// The payload size is stored in header slot 1, where callers such as the skipped-frame
			// counter read it.
			headerValues[1] = pktSize;
			int firstOffset = 0;

			// Prefix length: audioExtraSize for audio, 5 for video (first byte, 1, and a 24-bit
			// composition offset), none for data.
			if(type==8){
				firstOffset = audioExtraSize;
			} else if (type==9){
				firstOffset = 5;
			}

			// The message size includes the prefix; for example, a 1000-byte video payload makes
			// 1005.
			int size = pktSize + firstOffset;

			int protocol = IFasterByteArrayOutputStream.getProtocol(outStream);

			int cid = amfObj.getId();
			boolean isNew = amfObj.isNew();
			// Absolute header when this channel object is new or the caller forces it; isNew is
			// cleared so later messages on it are relative.
			boolean sendTC = isNew | forceAbsTimecode;
			boolean timecode40Byte = false;
			amfObj.setNew(false);

            // Protocol 4: one session header carries cid, timecode, size, type and src, then the
            // body follows in pieces of at most maxFrameSize with no per-piece headers.
            if (protocol == 4)
            {
                WOWZSession wowzSession = IFasterByteArrayOutputStream.getWOWZSession(outStream);
                WOWZHeader wowzHeader = new WOWZHeader();
                wowzHeader.cid = cid;
                wowzHeader.timecode = timecode;
                wowzHeader.isTimecodeAbs = sendTC;
                wowzHeader.size = size;
                wowzHeader.type = type;
                wowzHeader.src = src;
                wowzHeader.updateFlags();

                amfObj.setSize(size);
                amfObj.setType(type);
                amfObj.setTimecode(timecode);
                amfObj.setLastSentAbsTimecode(isNew);
                amfObj.setSrc(src);

                out += wowzSession.sendStart(outStream);
                out += wowzSession.writeHeader(outStream, wowzHeader);

                if (size > 0)
                {
                    int out2 = 0;

                    int offset = rboffset;
                    byte[] myBuffer = readAheadBuffer;

                    boolean firstpacket = true;

                    do
                    {
                        int outsize = maxFrameSize;

                        // Pieces of at most maxFrameSize; for example, 1005 bytes with 128 gives
                        // seven pieces of 128 and one of 109.
                        if (outsize > (size - out2))
                            outsize = size - out2;

                        try
                        {
							// Only the first piece carries the prefix, and its payload share is
							// reduced by the prefix length.
							if( firstOffset > 0 && firstpacket ) {
								buffer[0] = getFirstByte(cursor);
								buffer[1] = 1;
								if( firstOffset >= 5 && cursor.getCurrentType() == 9 ) {
									// Composition offset = cursor CTTS + ctsOffset, written
									// big-endian in three bytes; for example, 40 ms gives 0x00
									// 0x00 0x28.
									int tstamp = (int)(cursor.getCTTSMillis() + ctsOffset);
									buffer[2] = (byte)((tstamp>>16)&0xff);
									buffer[3] = (byte)((tstamp>>8)&0xff);
									buffer[4] = (byte)(tstamp&0xff);
								}
								outStream.write(buffer, 0, firstOffset);
							}

	                        if (myBuffer != null) {
	                            int len = firstpacket ? outsize - firstOffset : outsize;
								outStream.write(myBuffer, offset, len);
								offset += len;
	                        }

	                        firstpacket = false;
                        }
                        catch (Exception e)
                        {
                        	// A failed piece is still counted, so the loop reaches size and ends.
                        	long currTime = System.currentTimeMillis();
                        	if( reportDirectOutputError < 0 ||
                        			currTime-reportDirectOutputError >= 3000 ) {
                        		WMSLoggerFactory.getLogger(MediaReaderH264.class).error(JSON.replace("", 20 + 75)+this.getContextStr()+JSON.replace("", 14 + 38), e);
	                        	reportDirectOutputError = currTime;
                    		}
                        }

                        out += outsize;
                        out2 += outsize;
                    }
                    while (out2 != size);
                }

                out += wowzSession.sendStop(outStream);
            }
            else
            {
                // Chunk form: an 8-byte header (channel id, 3-byte timecode, 3-byte size, type),
                // plus a 4-byte little-endian src when absolute or when src differs from the last
                // one sent on this channel.
                int cnt = 0;

                buffer[0] = (byte) (0xff & cid);

                // Timecodes of 16,777,215 and up are escaped as 0xFFFFFF and followed by a 4-byte
                // extended timecode; for example, 20,000,000 takes the escape.
                if (timecode >= 16777215L)
                {
                    buffer[1] = (byte) 0xff;
                    buffer[2] = (byte) 0xff;
                    buffer[3] = (byte) 0xff;
                    timecode40Byte = true;
                }
                else
                {
                    buffer[1] = (byte) (0xff & (timecode >> 16));
                    buffer[2] = (byte) (0xff & (timecode >> 8));
                    buffer[3] = (byte) (0xff & timecode);
                }

                buffer[4] = (byte) (0xff & (size >> 16)); 
                buffer[5] = (byte) (0xff & (size >> 8)); 
                buffer[6] = (byte) (0xff & size); 

                buffer[7] = (byte) type;
                cnt += 8;

                // set last-saved info
                amfObj.setSize(size);
                amfObj.setType(type);
                amfObj.setTimecode(timecode);

                if (sendTC || amfObj.getSrc() != src)
                {
                    buffer[8] = (byte) (0xff & (src)); 
                    buffer[9] = (byte) (0xff & (src >> 8)); 
                    buffer[10] = (byte) (0xff & (src >> 16)); 
                    buffer[11] = (byte) (0xff & (src >> 24)); 
                    cnt += 4;
                    amfObj.setSrc(src);
                }

                // Channel ids of 64 and up use a 2- or 3-byte id: a first byte with the
                // header-form bits, then the low byte of cid − 64 and, above 255, its high byte.
                // For example, cid 70 with the 8-byte header writes 0x40, 0x06 followed by header
                // bytes 1 to 7.
                if (cid >= 64)
                {
                    int cidx = cid - 64;
                    int len2 = cidx > 0xff ? 3 : 2;

                    byte[] buff2 = new byte[len2];

                    if (cnt < 12)
                        buff2[0] = (byte) (0x40 + (len2 - 2));

                    buff2[1] = (byte) (0xff & cidx);

                    if (len2 == 3)
                        buff2[2] = (byte) (0xff & (cidx>>8));

                    outStream.write(buff2, 0, len2);
                    outStream.write(buffer, 1, cnt-1);

                    out += cnt + 1;
                }
                else
                {
                    // A one-byte id keeps the id in the low bits; 0x40 marks the 8-byte header,
                    // and its absence the 12-byte header with src.
                    if (cnt < 12)
                        buffer[0] |= 0x40;
                    outStream.write(buffer, 0, cnt);
                    out += cnt;
                }

                // The extended timecode follows the header directly.
                if (timecode40Byte)
                {
                    buffer[0] = (byte) (0xff & (timecode >> 24));
                    buffer[1] = (byte) (0xff & (timecode >> 16));
                    buffer[2] = (byte) (0xff & (timecode >> 8));
                    buffer[3] = (byte) (0xff & timecode);
                    outStream.write(buffer, 0, 4);
                    out += 4;
                }

				boolean firstpacket = true;

				if (size > 0)
				{
					int out2 = 0;

                    int offset = rboffset;
                    byte[] myBuffer2 = readAheadBuffer;

					// Pieces after the first are preceded by a continuation header (form bits 0xC0
					// with the same channel id) and repeat the extended timecode when one was
					// used.
					do
					{
						if (out2 > 0)
						{
							if (cid >= 64)
							{
								int cidx = cid - 64;
								int len2 = cidx > 0xff ? 3 : 2;

								buffer[0] = (byte) (0xC0 + (len2 - 2));
								buffer[1] = (byte) (0xff & cidx);

								if (len2 == 3)
								{
									buffer[2] = (byte) (0xff & (cidx>>8));
								}

								outStream.write(buffer, 0, len2);

								out += len2;
							}
							else
							{
								buffer[0] = (byte) (0xff & cid | 0xc0);
								outStream.write(buffer, 0, 1);
								out++;
							}

							if (timecode40Byte)
							{
								buffer[0] = (byte) (0xff & (timecode >> 24));
								buffer[1] = (byte) (0xff & (timecode >> 16));
								buffer[2] = (byte) (0xff & (timecode >> 8));
								buffer[3] = (byte) (0xff & timecode);

								outStream.write(buffer, 0, 4);
								out += 4;
							}
						}

						// Same piece sizing as in the session branch.
						int outsize = maxFrameSize;

						if (outsize > (size - out2))
							outsize = size - out2;

						try
						{
							if( firstOffset > 0 && firstpacket ) {
								buffer[0] = getFirstByte(cursor);
								buffer[1] = 1;
								if( firstOffset >= 5 && cursor.getCurrentType() == 9 ) {
									int tstamp = (int)(cursor.getCTTSMillis() + ctsOffset);
									buffer[2] = (byte)((tstamp>>16)&0xff);
									buffer[3] = (byte)((tstamp>>8)&0xff);
									buffer[4] = (byte)(tstamp&0xff);
								}
								outStream.write(buffer, 0, firstOffset);
							}

	                        if (myBuffer2 != null) {
	                            int len = firstpacket ? outsize - firstOffset : outsize;
	                            outStream.write(myBuffer2, offset, len);
								offset += len;
	                        }

	                        firstpacket = false;
						}
						catch (Exception e)
						{
							long currTime = System.currentTimeMillis();
							if( reportDirectOutputError < 0 ||
				    			currTime-reportDirectOutputError >= 3000 ) {
	                    		WMSLoggerFactory.getLogger(MediaReaderH264.class).error(JSON.replace("", 571 / 146)+this.getContextStr()+Base64.subSequence(36 + 12, ""), e);
	                        	reportDirectOutputError = currTime;
	                		}
                    	}

						out += outsize;
						out2 += outsize;
					}
					while (out2 != size);
				}
            }
		}
		catch (Exception e)
		{
        	// Errors outside the piece loop, such as while writing headers, are logged under the
        	// same throttle, and the bytes counted so far are returned.
        	long currTime = System.currentTimeMillis();
        	if( reportDirectOutputError < 0 ||
    			currTime-reportDirectOutputError >= 3000 ) {
        		WMSLoggerFactory.getLogger(MediaReaderH264.class).error(JSON.replace("", 527 / 98)+this.getContextStr()+Base64.subSequence(11 * 25, ""), e);
            	reportDirectOutputError = currTime;
    		}
		}

		return out;
	}

	/**
	 * Same framing as directOutput for a body built by the caller: the size comes from header slot
	 * 1, no prefix is added, and pieces are copied from payload at the running offset.
	 */
	protected int directOutputBuf(int[] headerValues, boolean forceAbsTimecode, int src, OutputStream outStream, AMFObj amfObj, byte[] buffer, int maxFrameSize, byte[] payload)
	{
		int out = 0;

		try
		{
			long timecode = headerValues[2] & 0xffffffffL;
			int pktSize = headerValues[1];
			int type = headerValues[0];

			int protocol = IFasterByteArrayOutputStream.getProtocol(outStream);

			int cid = amfObj.getId();
			boolean isNew = amfObj.isNew();
			boolean abs = isNew | forceAbsTimecode;
			boolean timecode40Byte = false;
			amfObj.setNew(false);

            if (protocol == 4)
            {
                WOWZSession wowzSession = IFasterByteArrayOutputStream.getWOWZSession(outStream);
                WOWZHeader wowzHeader = new WOWZHeader();
                wowzHeader.cid = cid;
                wowzHeader.timecode = timecode;
                wowzHeader.isTimecodeAbs = abs;
                wowzHeader.size = pktSize;
                wowzHeader.type = type;
                wowzHeader.src = src;
                wowzHeader.updateFlags();

                amfObj.setSize(pktSize);
                amfObj.setType(type);
                amfObj.setTimecode(timecode);
                amfObj.setLastSentAbsTimecode(isNew);
                amfObj.setSrc(src);

                out += wowzSession.sendStart(outStream);
                out += wowzSession.writeHeader(outStream, wowzHeader);

                if (pktSize > 0)
                {
                	outStream.write(payload, 0, pktSize);
                	out += pktSize;
                }

                out += wowzSession.sendStop(outStream);

            }
            else
            {
                int cnt = 0;

                buffer[0] = (byte) (0xff & cid);

                if (timecode >= 16777215L)
                {
                    buffer[1] = (byte) 0xff;
                    buffer[2] = (byte) 0xff;
                    buffer[3] = (byte) 0xff;
                    timecode40Byte = true;
                }
                else
                {
                    buffer[1] = (byte) (0xff & (timecode >> 16));
                    buffer[2] = (byte) (0xff & (timecode >> 8));
                    buffer[3] = (byte) (0xff & timecode);
                }

                buffer[4] = (byte) (0xff & (pktSize >> 16)); 
                buffer[5] = (byte) (0xff & (pktSize >> 8)); 
                buffer[6] = (byte) (0xff & pktSize); 

                buffer[7] = (byte) type;
                cnt += 8;

                // set last-saved info
                amfObj.setSize(pktSize);
                amfObj.setType(type);
                amfObj.setTimecode(timecode);

                if (abs || amfObj.getSrc() != src)
                {
                    buffer[8] = (byte) (0xff & (src)); 
                    buffer[9] = (byte) (0xff & (src >> 8)); 
                    buffer[10] = (byte) (0xff & (src >> 16)); 
                    buffer[11] = (byte) (0xff & (src >> 24)); 
                    cnt += 4;
                    amfObj.setSrc(src);
                }

                if (cid >= 64)
                {
                    int cidx = cid - 64;
                    int len2 = cidx > 0xff ? 3 : 2;

                    byte[] buff2 = new byte[len2];

                    if (cnt < 12)
                        buff2[0] = (byte) (0x40 + (len2 - 2));

                    buff2[1] = (byte) (0xff & cidx);

                    if (len2 == 3)
                        buff2[2] = (byte) (0xff & (cidx>>8));

                    outStream.write(buff2, 0, len2);
                    outStream.write(buffer, 1, cnt-1);

                    out += cnt + 1;
                }
                else
                {
                    if (cnt < 12)
                        buffer[0] |= 0x40;
                    outStream.write(buffer, 0, cnt);
                    out += cnt;
                }

                if (timecode40Byte)
                {
                    buffer[0] = (byte) (0xff & (timecode >> 24));
                    buffer[1] = (byte) (0xff & (timecode >> 16));
                    buffer[2] = (byte) (0xff & (timecode >> 8));
                    buffer[3] = (byte) (0xff & timecode);
                    outStream.write(buffer, 0, 4);
                    out += 4;
                }

				if (pktSize > 0)
				{
					int out2 = 0;

					do
					{
						if (out2 > 0)
						{
							if (cid >= 64)
							{
								int cidx = cid - 64;
								int len2 = cidx > 0xff ? 3 : 2;

								buffer[0] = (byte) (0xC0 + (len2 - 2));
								buffer[1] = (byte) (0xff & cidx);

								if (len2 == 3)
								{
									buffer[2] = (byte) (0xff & (cidx>>8));
								}

								outStream.write(buffer, 0, len2);

								out += len2;
							}
							else
							{
								buffer[0] = (byte) (0xff & cid | 0xc0);
								outStream.write(buffer, 0, 1);
								out++;
							}

							if (timecode40Byte)
							{
								buffer[0] = (byte) (0xff & (timecode >> 24));
								buffer[1] = (byte) (0xff & (timecode >> 16));
								buffer[2] = (byte) (0xff & (timecode >> 8));
								buffer[3] = (byte) (0xff & timecode);

								outStream.write(buffer, 0, 4);
								out += 4;
							}
						}

						int outsize = maxFrameSize;
						if (outsize > (pktSize - out2))
							outsize = pktSize - out2;

						try
						{
							// Copies the piece from payload, starting at the offset already sent.
							outStream.write(payload, out2, outsize);
						}
						catch (Exception e)
						{
                        	long currTime = System.currentTimeMillis();
                        	if( reportDirectOutputError < 0 ||
	                    			currTime-reportDirectOutputError >= 3000 ) {
	                    		WMSLoggerFactory.getLogger(MediaReaderH264.class).error(Base64.subSequence(-19 - -15, "")+this.getContextStr()+JSON.replace("", 14 - -1), e);
	                        	reportDirectOutputError = currTime;
                    		}
                    	}

						out += outsize;
						out2 += outsize;
					}
					while (out2 != pktSize);
				}
            }
		}
		catch (Exception e)
		{
        	long currTime = System.currentTimeMillis();
        	if( reportDirectOutputError < 0 ||
    			currTime-reportDirectOutputError >= 3000 ) {
        		WMSLoggerFactory.getLogger(MediaReaderH264.class).error(JSON.replace("", 1083 / 162)+this.getContextStr()+Base64.subSequence(-11 - -36, ""), e);
            	reportDirectOutputError = currTime;
    		}
		}

		return out;
	}

	/**
	 * Debug aid: walks a fresh cursor (type 1) over all samples, logs each sample whose size is 0
	 * or less or at least size, and then logs the count. Needs an open container.
	 */
	public void debugPackets(int size)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(MediaReaderH264.class);
		QTAtomtrak track = container.getMoovAtom().getVideoTrack(trackIndexVideo);
		QTAtomtrak audioTrak = container.getMoovAtom().getAudioTrack(trackIndexAudio);
		QTAtomtrak dataTrack = container.getMoovAtom().getDataTrack(trackIndexData);
		H264Cursor cursor = new H264Cursor(track, audioTrak, dataTrack, 1);

		int count = 0;

		while (true)
		{
			int psize = (int) cursor.getSize();
			cursor.getTimeMillis();
			if (psize <= 0 || psize >= size)
				logger.info(JSON.replace("", 71 + 82)+psize+""+size);
			cursor.moveNextSample();
			if (cursor.isAtEnd())
			{
				logger.info(Base64.subSequence(414 / 130, "")+count);
				return;
			}
			count++;
		}
	}

	/**
	 * Builds the next read-ahead request: positions cursorReadAhead at the end of the given
	 * request (or at the main cursor when null), collects sample locations until the byte budget
	 * is exceeded, records where it stopped and submits the request to the vhost's I/O scheduler
	 * when one is reachable. Returns null when the read-ahead cursor is already at its end.
	 */
	protected H264ReadAheadRequest tiggerNextReadAhead(H264ReadAheadRequest readAhead)
	{
		H264ReadAheadRequest request = null;

		QTAtomtrak track = container.getMoovAtom().getVideoTrack(trackIndexVideo);
		QTAtomtrak audioTrak = container.getMoovAtom().getAudioTrack(trackIndexAudio);
		QTAtomtrak dataTrack = container.getMoovAtom().getDataTrack(trackIndexData);

		// Created once; with a caption provider it is the caption cursor and also becomes the data
		// converter for newly built requests.
		if (cursorReadAhead == null) {
			if(captionProvider==null){
				cursorReadAhead = new H264Cursor(track, audioTrak, dataTrack);
			}else{
				cursorReadAhead = new H264CursorCaptionProvider(captionProvider,captionLanguage, track, audioTrak);
				dataDataToAMFHandler=(IQTDataDataToAMF) cursorReadAhead;
			}
		}

		if (readAhead != null)
			cursorReadAhead.setCurrentPosition(readAhead.getCursorPosition());
		else
			cursorReadAhead.setCurrentPosition(cursor.getCurrentPosition());

		if (cursorReadAhead.isAtEnd())
			return request;

		// Pooled requests are cleared and reused; they keep the data track and converter given
		// when they were first built.
		if (readAheadCache.size() > 0)
		{
			request = readAheadCache.remove(0);
			request.clear();
		}
		else
		{
			request = new H264ReadAheadRequest();
			request.setDataTrack(dataTrack);
			request.setDataDataToAMFHandler(dataDataToAMFHandler);
		}
		request.setFileStream(videoFileStream);

		long sizeTotal = 0;
		request.setReadAheadTrigger(readAheadTrigger);

		// Takes at least one sample, then continues while the total stays within readAheadSize;
		// for example, with 65536 and 30000-byte samples it takes three (30000, 60000, 90000).
		do
		{
			long size = cursorReadAhead.getSize();
			int type = cursorReadAhead.getCurrentType();
			long sample = cursorReadAhead.getSample();

			long sampleDesc = cursorReadAhead.getSampleDesc();

			request.addPacket(type, sample, cursorReadAhead.getFileLoc(), size, sampleDesc);
			sizeTotal += size;

			cursorReadAhead.moveNextSample();
		}
		while (sizeTotal <= readAheadSize && !cursorReadAhead.isAtEnd());

		if (request != null)
		{
            // The stop position lets the following request continue exactly where this one ended.
            request.setCursorPosition(cursorReadAhead.getCurrentPosition());
			if (stream != null)
			{
				MediaStreamMap streams = stream.getStreams();
				if (streams != null)
				{
					IVHost vhost = streams.getVHost();
					if (vhost != null)
					{
						IOScheduler ioScheduler = vhost.getIOScheduler();
						if (ioScheduler != null)
							ioScheduler.executeRaw(request);
					}
				}
			}
		}

		return request;
	}

	/**
	 * Finds the buffered packet for a sample type and number, waiting for each request's I/O to
	 * complete: first in the current request, then in the prefetched next one, then in a request
	 * newly started from the main cursor. Requests that miss are dropped, or pooled when
	 * cacheReadAhead is on. When the found packet is past its trigger and no next request exists,
	 * one is started from the end of the current request. Returns null if no request holds the
	 * sample.
	 */
	protected H264ReadAheadPacket getReadAheadPacket(int t, long sample)
	{
		H264ReadAheadPacket readAheadPacket = null;
		synchronized (readAheadLock)
		{
			if (currReadAhead != null)
			{
				currReadAhead.waitForComplete();
	            readAheadPacket = currReadAhead.getReadAheadPacket(t, sample);
	            if (readAheadPacket == null) {
	                // missed on the current request, move forward
	                if (cacheReadAhead)
	                    readAheadCache.add(currReadAhead);
	                currReadAhead = null;
	            }
			}

			if (readAheadPacket == null)
			{
				currReadAhead = nextReadAhead;
				nextReadAhead = null;
				if (currReadAhead != null)
				{
					currReadAhead.waitForComplete();
		            readAheadPacket = currReadAhead.getReadAheadPacket(t, sample);
		            if( readAheadPacket == null ) {
		            	// missed on the next request, move forward
			            if (cacheReadAhead)
		                    readAheadCache.add(currReadAhead);
		                currReadAhead = null;
		            }
				}
			}

			if (readAheadPacket == null)
			{
				currReadAhead = tiggerNextReadAhead(null);
	            if( currReadAhead != null ) {
					currReadAhead.waitForComplete();
	                readAheadPacket = currReadAhead.getReadAheadPacket(t, sample);
	                if( readAheadPacket == null) {
	                    if (cacheReadAhead)
	                        readAheadCache.add(currReadAhead);
	                    currReadAhead = null;
					}
				}
			}

			if (readAheadPacket != null && nextReadAhead == null)
			{
				if (readAheadPacket.isAfterTrigger)
				{
					nextReadAhead = tiggerNextReadAhead(currReadAhead);
				}
			}
		}

		return readAheadPacket;
	}

	/**
	 * Packet-list writer: instead of writing bytes it appends AMFPacket objects carrying absolute
	 * timecodes, with configuration packets on description changes; audio configuration is built
	 * only for audioCodec 10. With maxTC 0 a run ends after a video packet or after more than 20
	 * added packets; otherwise it ends at maxTC.
	 */
	public int writePackets(List<AMFPacket> packetList, PlaylistCursor state, PlaylistWriteControl wcontrol, PlaylistReaderWriteResults wresults, long[] packetCounts, FastPlaySettings fastPlaySettings)
	{
		int size = 0;
		int totalSize = 0;

		boolean hasVideo = false;

		videoFileStream.setDirecton(1);

		long maxTC = wcontrol.getMaxTC();

		while (true)
		{
			AMFPacket packet = null;

			synchronized (this.lock)
			{
				// Also stops when no cursor exists, since this path does not check container.
				if (state.isBreakLoop() || cursor == null)
					break;
				
				if (cursor.isAtEnd())
				{
					wresults.setHitEnd(true);
					break;
				}

				chunkHeaderValues[2] = (int)cursor.getTimeMillis();

				chunkHeaderValues[0] = cursor.getCurrentType();
				chunkHeaderValues[3] = getFirstByte(cursor);

				long sample = cursor.getSample();
				long sampleDesc = getSampleDesc(cursor, sample, this.chunkHeaderValues[0]);

				long absTimecode = chunkHeaderValues[2] & 0xffffffffL;
                
                if (maxTC > 0 && absTimecode >= maxTC)
                	break;
				
				switch (chunkHeaderValues[0])
				{
					case 8:
					{
						if (!stream.isReceiveAudio() || wcontrol.isSkipAudio() || wcontrol.isAudioFilter())
							break;

						state.setLastAudioTC(absTimecode);
						state.incAudioPacketCount();

						if (audioCodec == 10 && sampleDesc != state.getAudioSampleDesc())
						{
							byte[] config = getAudioCodecConfig(sampleDesc);
							if (!state.compareAndSetAudioCodecConfig(config))
							{
								packet = buildAudioPacket(chunkHeaderValues[2], config);
								if (packet != null) {
									packet.setAbsTimecode(absTimecode);
									packetList.add(packet);
									size++;
									totalSize += packet.getSize();
									packetCounts[0] += packet.getSize();
									packetCounts[1] += 1;

									// The description is recorded only when a packet was built, so
									// a missing config is looked up again on the next audio
									// sample.
									state.setAudioSampleDesc(sampleDesc);
								}
							}
						}
						
						packet = getFramePacket(chunkHeaderValues, sample);
						if (packet != null) {
							packet.setAbsTimecode(absTimecode);
							packetList.add(packet);
							size++;
							totalSize += packet.getSize();
							wresults.incAudioPackets();
							hasVideo = false;
							packetCounts[0] += packet.getSize();
							packetCounts[1] += 1;
						}
						
						break;
					}

					case 15:
					case 18:
					{
						if( onMetadataSample >= 0 && sample == onMetadataSample )
							break;

						state.incDataPacketCount();
						packet = getFramePacket(chunkHeaderValues, sample);
						if (packet != null) {
							packet.setAbsTimecode(absTimecode);
							packetList.add(packet);
							size++;
							totalSize += packet.getSize();
							wresults.incDataPackets();
							hasVideo = false;
							packetCounts[4] += packet.getSize();
							packetCounts[5] += 1;
						}
						
						break;
					}

					case 9:
					{
						if (!stream.isReceiveVideo())
							break;

						if (state.isWaitForKeyFrame())
						{
							int mask = FLVUtils.getFrameType(chunkHeaderValues[3]);
							if (mask == 1)
								state.setWaitForKeyFrame(false);
							else
								break;
						}

						// Frames rejected by the write control only update skipped counters 6 and
						// 7.
						if (wcontrol.testVideoFrame(chunkHeaderValues[3]))
						{
							if (sampleDesc != state.getVideoSampleDesc())
							{
								byte[] config = getVideoCodecConfig(sampleDesc);
								if (!state.compareAndSetVideoCodecConfig(config))
								{
									packet = buildVideoPacket(chunkHeaderValues[2], config);
									if (packet != null)
									{
										packet.setAbsTimecode(absTimecode);
										packetList.add(packet);
										size++;
										totalSize += packet.getSize();
										wresults.incVideoPackets();
										packetCounts[2] += packet.getSize();
										packetCounts[3] += 1;

										state.setVideoSampleDesc(sampleDesc);
									}
								}
							}

							state.setLastVideoTC(absTimecode);
							state.incVideoPacketCount();

							packet = getFramePacket(chunkHeaderValues, sample);
							if (packet != null)
							{
								packet.setAbsTimecode(absTimecode);
								packetList.add(packet);
								size++;
								totalSize += packet.getSize();
								wresults.incVideoPackets();
								packetCounts[2] += packet.getSize();
								packetCounts[3] += 1;
								hasVideo = true;
							}
						}
                        else
                        {
							packetCounts[6] += chunkHeaderValues[1];
							packetCounts[7] += 1;
                        }

						break;
					}
				}

				wresults.setLastTC(absTimecode);
				
				cursor.moveNextSample();

                if (maxTC == 0)
                {
                    if (hasVideo || size > 20)
                        break;
                }
                else if (absTimecode >= maxTC)
                    break;
			}
		}

		wresults.setTotalSize(totalSize);

		return totalSize;
	}
	
	/**
	 * Video configuration packet: a 5-byte prefix (key-frame flag with codec, 0, three zero bytes)
	 * followed by config; null when there is no config.
	 */
	private final AMFPacket buildVideoPacket(int timecode, byte[] config)
	{
		AMFPacket out = null;
		if (config != null)
		{
			out = new AMFPacket(9, 0, config.length + 5);
			byte[] buff = out.getData();

			buff[0] = (byte) (0x10|videoCodec);
			buff[1] = 0;
			buff[2] = 0;
			buff[3] = 0;
			buff[4] = 0;

			out.addDataEx(config, 0, 5, config.length);
		}
		
		return out;
	}
	
	/**
	 * Audio configuration packet: 0xAF, 0, then config; null when there is no config.
	 */
	private final AMFPacket buildAudioPacket(int timecode, byte[] config)
	{
		AMFPacket out = null;
		if (config != null)
		{
			out = new AMFPacket(8, 0, config.length + 2);
			byte[] buff = out.getData();

			buff[0] = (byte) 0xAF;
			buff[1] = 0;

			out.addDataEx(config, 0, 2, config.length);
		}
		
		return out;
	}

	/**
	 * Builds a frame packet from the read-ahead packet for this sample: a 5-byte prefix for video
	 * (first byte, 1, 24-bit CTTS), audioExtraSize bytes for audio and none for data, then the
	 * payload. Returns null when there is no packet or its size is 0; errors are logged. CTTS is
	 * read from the main cursor, so it must be called while the cursor is on this sample.
	 */
	protected AMFPacket getFramePacket(int[] headerValues, long sampleNo)
	{
		AMFPacket out = null;

		try
		{
			int type = headerValues[0];
			int pktSize = 0;

			H264ReadAheadPacket readAheadPacket = getReadAheadPacket(type, sampleNo);
			if (readAheadPacket != null) {
	            pktSize = (int) readAheadPacket.getSize();
			}

			if (pktSize > 0)
			{
				int firstOffset = 5;

				if(type==8) {
					firstOffset = audioExtraSize;
				} else if( type == 18 || type == 15 ) {
					firstOffset = 0;
				}

				int size = pktSize + firstOffset;

				out = new AMFPacket(headerValues[0], 0, size);
				byte[] buff = out.getData();

				buff[0] = (byte) chunkHeaderValues[3];
				if( firstOffset > 1 )
					buff[1] = 1;

				if (firstOffset == 5) {
					int ctms = cursor.getCTTSMillis();
					buff[2] = (byte)((ctms>>16)&0xff);
					buff[3] = (byte)((ctms>>8)&0xff);
					buff[4] = (byte)(ctms&0xff);
				}

                byte[] readAheadBuffer = null;
                int rboffset = 0;

                if (readAheadPacket != null)
                {
                    readAheadBuffer = readAheadPacket.getBuffer();
                    rboffset = readAheadPacket.boffset;
                }

                out.addDataEx(readAheadBuffer, rboffset, firstOffset, pktSize);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderH264.class).error(Base64.subSequence(29 * 49, "")+this.getContextStr()+JSON.replace("", 53 - -2), e);
		}

		return out;
	}

	public int getTrackIndexVideo()
	{
		return trackIndexVideo;
	}

	public void setTrackIndexVideo(int trackIndexVideo)
	{
		this.trackIndexVideo = trackIndexVideo;
	}

	public int getTrackIndexAudio()
	{
		return trackIndexAudio;
	}

	public void setTrackIndexAudio(int trackIndexAudio)
	{
		this.trackIndexAudio = trackIndexAudio;
	}

	public int getTrackIndexData()
	{
		return trackIndexData;
	}

	public void setTrackIndexData(int trackIndexData)
	{
		this.trackIndexData = trackIndexData;
	}

	/**
	 * Track counts are 0 while closed.
	 */
	public int getTrackCountVideo()
	{
		int count = 0;
		if (container != null)
			count = container.getMoovAtom().getVideoTrackCount();
		return count;
	}

	public int getTrackCountAudio()
	{
		int count = 0;
		if (container != null)
		{
			count = container.getMoovAtom().getAudioTrackCount();
		}
		return count;
	}

	public int getTrackCountData()
	{
		int count = 0;
		if (container != null)
		{
			count = container.getMoovAtom().getDataTrackCount();
		}
		return count;
	}

	public String getTrackLanguageAudio(int trackIndex)
	{
		String out = "";
		if (container != null)
			out = container.getMoovAtom().getAudioTrackLanguage(trackIndex);
		return out;
	}

	public String getTrackLanguageData(int trackIndex)
	{
		String out = "";
		if (container != null)
			out = container.getMoovAtom().getDataTrackLanguage(trackIndex);
		return out;
	}
	
	/**
	 * Track id from the tkhd atom of the data track at that index; -1 when closed or when the
	 * track is missing. The audio and video id, width and height getters follow the same pattern.
	 */
	public long getTrackDataTrackId(int trackIndex)
	{
		long out = -1;
		if (container != null){
			QTAtomtrak track = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_DATA, trackIndex);
			if(track!=null){
				out = track.getTkhdAtom().getTrackId();
			}
		}
		return out;
	}
	
	
	public long getTrackAudioTrackId(int trackIndex)
	{
		long out = -1;
		if (container != null){
			QTAtomtrak track = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_AUDIO, trackIndex);
			if(track!=null){
				out = track.getTkhdAtom().getTrackId();
			}
		}
		return out;
	}
	
	/**
	 * Atom lookups return null while closed or when no such track exists.
	 */
	public QTAtomtrak getTrackDataAtom(int trackIndex)
	{
		QTAtomtrak track = null;
		if (container != null)
			track = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_DATA, trackIndex);
		return track;
	}
	
	public QTAtomtrak getTrackAudioAtom(int trackIndex)
	{
		QTAtomtrak track = null;
		if (container != null)
			track = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_AUDIO, trackIndex);
		return track;
	}
	
	public QTAtomtrak getTrackVideoAtom(int trackIndex)
	{
		QTAtomtrak track = null;
		if (container != null)
			track = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_VIDEO, trackIndex);
		return track;
	}

	public long getTrackVideoTrackId(int trackIndex)
	{
		long out = -1;
		if (container != null){
			QTAtomtrak track = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_VIDEO, trackIndex);
			if(track!=null){
				out = track.getTkhdAtom().getTrackId();
			}
		}
		return out;
	}
	
	public long getTrackVideoWidth(int trackIndex)
	{
		long out = -1;
		if (container != null){
			QTAtomtrak track = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_VIDEO, trackIndex);
			if(track!=null){
				out = track.getTkhdAtom().getTrackWidth();
			}
		}
		return out;
	}
	
	public long getTrackVideoHeight(int trackIndex)
	{
		long out = -1;
		if (container != null){
			QTAtomtrak track = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_VIDEO, trackIndex);
			if(track!=null){
				out = track.getTkhdAtom().getTrackHeight();
			}
		}
		return out;
	}

	public String getTrackDataCharSet()
	{
		return trackDataCharSet;
	}

	public void setTrackDataCharSet(String trackDataCharSet)
	{
		this.trackDataCharSet = trackDataCharSet;
	}

	/**
	 * Converts a data-track sample to an AMF message, only for stbl data track type 2: a name
	 * string followed by an object with fixed fields, the track index, the language and, when the
	 * 2-byte length read from the sample is positive and fits, the text decoded with
	 * trackDataCharSet. Other tracks give null.
	 */
	@Override
	public byte[] dataDataToAMF(long timeMillis, QTAtomtrak atomTrak, byte[] sample, int offset, int size)
	{
		byte[] amfData = null;

		AMFDataList amfList = null;
		AMFDataObj amfObj;
		
		QTAtomstbl stblAtom = atomTrak == null ? null : atomTrak.getMdiaAtom().getMinfAtom().getStblAtom();

		if (stblAtom != null)
		{
			int dataTrackType = stblAtom.getDataTrackType();
			if (dataTrackType == 2)
			{
				amfList = new AMFDataList();
				amfObj = new AMFDataObj();
				amfList.add(new AMFDataItem(Base64.subSequence(67 - 2, "")));
				amfList.add(amfObj);

				String language = atomTrak.getLanguageStr();

				amfObj.put(Base64.subSequence(516 / 144, ""), new AMFDataItem(""));
				amfObj.put(JSON.replace("", 25 * 63), new AMFDataItem(atomTrak.getTrackIndex()));
				amfObj.put(Base64.subSequence(121 + 73, ""), new AMFDataItem(language));

				if(size>=2){
					int offset2 = 0;
					int dataOnlyLen = BufferUtils.byteArrayToInt(sample, offset, 2);
					offset2 += 2;
					// Decodes from after the length field to the end of the sample (size − 2
					// bytes); for example, size 12 with length 10 decodes the 10 remaining bytes.
					// A charset failure leaves the text empty.
					if(dataOnlyLen>0 && dataOnlyLen<=size-offset2) {
						String dataStr = "";
						try{
							dataStr = new String(sample, offset+offset2, size-offset2, trackDataCharSet);
						} catch (Exception e) {
						}
						amfObj.put(Base64.subSequence(8 - 50, ""), new AMFDataItem(dataStr));
					}
				}
			}
		}

		if (amfList != null)
			amfData = amfList.serialize(0);

		return amfData;
	}
	
	/**
	 * Read by open() when it builds the main cursor.
	 */
	public int getCursorType()
	{
		return cursorType;
	}

	public void setCursorType(int cursorType)
	{
		this.cursorType = cursorType;
	}

	/**
	 * Looks up sample info through metaFileStream, which open() sets to null when the index needs
	 * no more references. container must be non-null.
	 */
	public PlayReadySampleInfo getPlayReadyAudioTrackInfo(int trackIndex)
	{
		PlayReadySampleInfo sampleInfo = null;
		
		QTAtommoov moov = container.getMoovAtom();
		if (moov != null)
		{
			QTAtomtrak track = moov.getAudioTrack(trackIndex);
			if (track != null)
				sampleInfo = track.getPlayReadySampleInfo(metaFileStream, 0);
		}
		
		return sampleInfo;
	}

	public PlayReadySampleInfo getPlayReadyVideoTrackInfo(int trackIndex)
	{
		PlayReadySampleInfo sampleInfo = null;
		
		QTAtommoov moov = container.getMoovAtom();
		if (moov != null)
		{
			QTAtomtrak track = moov.getVideoTrack(trackIndex);
			if (track != null)
				sampleInfo = track.getPlayReadySampleInfo(metaFileStream, 0);
		}
		
		return sampleInfo;
	}

	/**
	 * container must be non-null.
	 */
	public PlayReadyMediaInfo getPlayReadyInfo()
	{
		PlayReadyMediaInfo params = null;

		if (container.getMoovAtom() != null)
			params = container.getMoovAtom().getPlayReadyInfo();
		
		return params;
	}

	/**
	 * Builds the caption request from query parameters: the language value is lowercased and
	 * parsed into ids (a parse failure leaves the language fields unset), and the filename value
	 * is copied as is. Missing parameters leave the defaults.
	 */
	private final TimedTextRequest parseCaptionRequest(Map<String, String> reqParams) {
		TimedTextRequest captionRequest = new TimedTextRequest();
		
		String queryStr = (String) reqParams.get(captionLanguageQueryParameter);
		if (StringUtils.isNotEmpty(queryStr)) {
			queryStr = queryStr.toLowerCase();
			try{
				List languageIDs = TimedTextRequest.parseTimedTextLanguageIDs(queryStr);
				captionRequest.setLanguageURLRequestName(captionLanguageQueryParameter);
				captionRequest.setLanguageRequestStr(queryStr);
				captionRequest.setLanguageIDs(languageIDs);
			}catch(Exception err){
			}
		}

		
		queryStr = (String) reqParams.get(captionFilenameQueryParameter);
		if (StringUtils.isNotEmpty(queryStr)) {
			captionRequest.setFilenameQueryParam(captionFilenameQueryParameter);
			captionRequest.setFilename(queryStr);
		}
		return captionRequest;
	}
	
	
	@Override
	public MediaReaderEncInfo getEncInfo() {
		return this.encInfo;
	}

	/**
	 * Codec ids may be changed by readMetadata() during open().
	 */
	@Override
	public int getVideoCodec() {
		return videoCodec;
	}

	@Override
	public int getAudioCodec() {
		return audioCodec;
	}
}
