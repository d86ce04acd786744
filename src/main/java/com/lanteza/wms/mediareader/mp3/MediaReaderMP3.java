/*
 * Reads MP3 files for streaming. open probes the first frame to derive frequency, frame count,
 * duration and channel layout, collects ID3 tags and stream info into serialized AMF metadata, and
 * computes a one-byte FLV audio header. seek maps a timecode to a byte offset by proportion and
 * refines it with MP3Utils.decodeFirstChunkMP3 on a block read there. writePackets pulls frames
 * from a javazoom Bitstream and either writes them as chunked messages to an output stream or
 * wraps them as AMFPacket objects. setProperties and setMediaReaderItem must run before init, and
 * init before open; shared state is guarded by lock, which becomes the stream object when one
 * exists.
 */
package com.lanteza.wms.mediareader.mp3;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.io.RandomAccessReaderFactory;
import com.lanteza.io.ScheduledRandomAccessReaderWrapper;
import com.lanteza.util.Base64;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.mp3.model.idtags.ID3V2FrameAttachedPicture;
import com.lanteza.wms.protocol.wowz.WOWZHeader;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.stream.FastPlaySettings;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;

import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Header;

import org.farng.mp3.AbstractMP3FragmentBody;
import org.farng.mp3.MP3File;
import org.farng.mp3.id3.AbstractID3v1;
import org.farng.mp3.id3.AbstractID3v2Frame;

public class MediaReaderMP3 implements IMediaReader
{
	/**
	 * Number of bytes seek reads at the estimated offset to search for a frame; near the end of
	 * the file the read shrinks to what is left.
	 */
	public static final int SYNCBLOCKSIZE = 10240;
	
    /**
     * Underlying reader created by the factory in init. fileReader wraps it with scheduled
     * read-ahead and is what the Bitstream reads from, while length, existence and path are asked
     * of this one.
     */
    protected IRandomAccessReader fileStream = null;
    protected ScheduledRandomAccessReaderWrapper fileReader = null;
    protected Bitstream bitstream = null;
    protected boolean errorReported = false;
    
    protected IMediaStream stream = null;
    /**
     * Monitor shared by open, close, rewind and the write loops. init swaps it for the stream
     * object when one is given, so code that synchronizes on the stream also excludes this reader.
     */
    protected Object lock = new Object();
    protected String mediaReaderType = Base64.subSequence(47 * 25, "");
    protected String mediaReaderExt = Base64.subSequence(1168 / 254, "");
    
    /**
     * Scratch buffers reused for every frame: syncHeader receives the four header bytes of the
     * current frame, packetHeader holds the single audio header byte sent before them, and
     * workBuffer is sized for the longest, 12-byte, message header built in writePackets.
     */
    protected byte[] syncHeader = new byte[4];
    protected byte[] packetHeader = new byte[1];
    protected byte[] workBuffer = new byte[12];
    protected MediaReaderItem mediaReaderItem = null;
    protected MediaReaderMP3NodeData nodeData = null;
    
    /**
     * Stream properties derived in readMetadata from the first frame. close resets them, and a
     * duration of -1 tells getDuration that no open has computed it.
     */
    protected int frequency = 0;
    protected int bitrate = 0;
    protected int samplesPerFrame = 0;
    /**
     * streamSize is the file length minus headerOffset and tailOffset, so headerOffset +
     * streamSize is the end of the audio data that seek uses as its upper bound.
     */
    protected long streamSize = 0;
    protected long headerOffset = 0;
    protected long tailOffset = 0;
    protected long maxFrames = 0;
    protected long duration = -1;
    protected long length = 0;
    protected int channels = 0;
    protected int layers = 3;
    protected List metaData = null;
    protected boolean justID3Tags = false;
    protected boolean readID3Tags = true;
    protected boolean readAttachedPictures = true;
    
    protected String basePath = "";
    protected String mediaName = "";
    protected String mediaExtension = JSON.replace("", 43 - 33);
    /**
     * Sample index of the next frame to send. writePackets turns it into a timecode and advances
     * it by samplesPerFrame per frame; setStreamPosition repositions it.
     */
    protected long currentSample = 0;
    
    protected boolean bitrateErrorSent = false;

	/**
	 * Read-ahead window of the fileReader wrapper and the level that triggers the next read. Both
	 * are handed to the wrapper in init, so changing them later does not affect an existing
	 * reader.
	 */
	protected int readAheadSize = 16*1024;
	protected int readAheadTrigger = readAheadSize/2;
    protected String randomAccessReaderClass = Base64.subSequence(38 + 101, "");
    protected IApplicationInstance appInstance = null;
    
	/**
	 * When enabled for constant-bitrate files, readMetadata and getDuration recount frames by
	 * averaging the byte distance between the first calculateMoreAccurateFrameWindow+1 frames
	 * instead of keeping the header estimate.
	 */
	protected boolean calculateMoreAccurateFrameSize = false;
	protected int calculateMoreAccurateFrameWindow = 100;
	
	protected boolean isVBR = false;
	
	protected long saveLastAudioPos = 0;
	protected int saveLastAudioSize = 0;

	protected Header h = null;
	/**
	 * Pictures from ID3v2 picture frames, keyed by picture type, so a later frame with the same
	 * type replaces an earlier one.
	 */
	protected Map<Integer, ID3V2FrameAttachedPicture> attachedPictures = new HashMap<>();
    
    public MediaReaderMP3()
    {
    	// This default equals what readMetadata computes for stereo audio at 32 kHz or more
    	// outside the config-decode path: 0x22 plus 1, OR 0x0C, gives 0x2F.
    	packetHeader[0] = 0x2F; // flv audio packet header
    }

	/**
	 * Reads options from the property set, keeping current values as defaults. It must run before
	 * init, because init builds the readers from randomAccessReaderClass, readAheadSize and
	 * readAheadTrigger.
	 */
	public void setProperties(WMSProperties properties)
	{
		this.justID3Tags = properties.getPropertyBoolean(Base64.subSequence(48 - 44, ""),false);
		this.readID3Tags = properties.getPropertyBoolean(Base64.subSequence(59 - 37, ""),readID3Tags);
		this.readAttachedPictures = properties.getPropertyBoolean(JSON.replace("", 61 * 53),readAttachedPictures);
		this.readAheadSize = properties.getPropertyInt(JSON.replace("", 1281 / 184),readAheadSize);
		// The trigger default is recomputed from the possibly new size before its own property is
		// read, so setting only the size to 65536 yields a trigger of 32768.
		this.readAheadTrigger = readAheadSize/2;
		this.readAheadTrigger = properties.getPropertyInt(Base64.subSequence(1 + 30, ""),readAheadTrigger);	
		this.randomAccessReaderClass = properties.getPropertyStr(JSON.replace("", 1310 / 251),this.randomAccessReaderClass);
		this.calculateMoreAccurateFrameSize = properties.getPropertyBoolean(JSON.replace("", -17 - 58),this.calculateMoreAccurateFrameSize);
		this.calculateMoreAccurateFrameWindow = properties.getPropertyInt(JSON.replace("", 416 / 74),this.calculateMoreAccurateFrameWindow);

		// The debug lines are built only when debug logging is on, which avoids the string
		// concatenation otherwise.
		if(WMSLoggerFactory.getLogger(MediaReaderMP3.class).isDebugEnabled())
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.subSequence(40 - -28, "")+this.readAheadSize);
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(JSON.replace("", 10 + 105)+this.readAheadTrigger);	
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(JSON.replace("", 366 / 78)+this.justID3Tags);
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.subSequence(104 + 119, "")+this.readID3Tags);	
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.subSequence(25 + 109, "")+this.readAttachedPictures);	
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(JSON.replace("", 39 + 92)+this.randomAccessReaderClass);	
		}		
	}
    
	/**
	 * Must be called before init, which reads the file extension from this item without a null
	 * check.
	 */
	public void setMediaReaderItem(MediaReaderItem mediaReaderItem)
	{
		this.mediaReaderItem = mediaReaderItem;
	}
	
    /**
     * Stores the context and builds the reader pair for the file given by basePath, mediaName and
     * the item's extension; nothing is opened until open.
     */
    public void init(IApplicationInstance appInstance, IMediaStream stream, String mediaType, String basePath, String mediaName)
    {
    	this.appInstance = appInstance;
    	this.stream = stream;
    	// With a stream present, the stream itself becomes the lock object; otherwise the object
    	// created with the reader stays.
    	lock = stream == null ? lock : stream;
    	mediaReaderType = mediaReaderType.toLowerCase();
    	// mediaReaderExt is set equal to the lowercased type, replacing its initial value.
    	mediaReaderExt = mediaReaderType;
    	this.basePath = basePath;
    	this.mediaName = mediaName;
    	
		mediaExtension = mediaReaderItem.getFileExtension();
		
  	    fileStream = RandomAccessReaderFactory.createInstance(this.appInstance,randomAccessReaderClass,this.basePath,this.mediaName,mediaExtension,this.stream);
  	    fileReader = new ScheduledRandomAccessReaderWrapper(this.stream,fileStream,readAheadSize,readAheadTrigger);
  	    
		appInstance.notifyMediaReaderInit(this, stream);
    }
    
	/**
	 * Opens both readers and a fresh Bitstream, then derives metadata. Any failure, including the
	 * exception readMetadata throws when no positive duration was found, is logged once and
	 * swallowed, so callers see failure only through isOpen, getDuration or getMetadata.
	 */
	public void open(String uri, String playParams)
	{
		synchronized(lock)
		{
			// A reader still open from an earlier call is closed first, which also resets the
			// derived fields.
			if (fileStream.isOpen())
				close();
			
			try
			{
				fileStream.open();
				fileReader.open();
				// The Bitstream reads through the read-ahead wrapper, not the raw reader.
				bitstream = new Bitstream(fileReader);
				// Cleared on each open so the first failure with the newly opened file is logged.
				errorReported = false;
		    	appInstance.notifyMediaReaderOpen(this, stream);
				// readMetadata runs between the open notification and the extract-metadata
				// notification, so listeners of the latter see the derived duration and metadata
				// list.
				readMetadata();
				appInstance.notifyMediaReaderExtractMetaData(this, stream);				
			}
			catch (Exception e)
			{
				if (!errorReported)
					WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.subSequence(48 - 13, ""),e);
				errorReported = true;
			}
		}
	}
	
	/**
	 * Releases the Bitstream, the read-ahead wrapper and the underlying reader in that order, each
	 * in its own try so one failure does not leave the others open, then clears the derived stream
	 * properties. The close notification is sent outside the lock.
	 */
	public void close()
	{
		try
		{
			synchronized(lock)
			{
				if (bitstream != null)
					bitstream.close();
				bitstream = null;
				
				try
				{
					if (fileReader != null)
					{
						WMSLoggerFactory.getLogger(null).debug(Base64.subSequence(-33 - -62, ""));
						fileReader.close();
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.subSequence(52 + 37, ""),e);						
				}
				
				try
				{
					if (fileStream != null)
					{
						WMSLoggerFactory.getLogger(null).debug(JSON.replace("", 33 * 53));
						fileStream.close();
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.replace("", -6 - -12),e);						
				}
				
				// Resetting duration to -1 makes a later getDuration probe the file again instead
				// of returning the old value.
				frequency = 0;
				samplesPerFrame = 0;
				streamSize = 0;
				maxFrames = 0;
				headerOffset = 0;
				tailOffset = 0;
				duration = -1;
				length = 0;
				bitrate = 0;
			}
	    	appInstance.notifyMediaReaderClose(this, stream);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.subSequence(4 + 53, ""),e);
		}
	}
    
	public boolean isOpen()
	{
		if (fileStream != null)
			return fileStream.isOpen();
		return false;
	}

	/**
	 * Called from open on a freshly created Bitstream. Reads one frame for the format values,
	 * optionally refines the frame count, appends a stream-info entry to metaData, computes
	 * packetHeader and rewinds so playback starts at the first frame. Each stage catches its own
	 * errors; the final check throws when duration is still not positive.
	 */
	protected void readMetadata() throws Exception
	{
        try
        {
			length = fileStream.length();

			Header header = bitstream.readFrame();  // Read the first header
			if (header != null)
			{
				frequency = header.frequency();
				bitrate = header.bitrate();
				samplesPerFrame = header.samples_per_frame();
				headerOffset = bitstream.header_pos(); // id3v2 offset
				tailOffset = bitstream.tail_size(); // id3v1 offset
				streamSize = length-headerOffset-tailOffset; // size of the audio part of the file
				isVBR = header.vbr();
				// The frame count starts as an estimate from the first header and the audio byte
				// count; for VBR files it stays that way, because the averaging pass below is
				// skipped.
				maxFrames = header.max_number_of_frames((int)streamSize);

				// Example: 1152 samples per frame, 10000 frames and 44100 Hz give
				// round(1000*1152*10000/44100) = 261224 ms. A zero frequency yields duration 0,
				// which later makes open fail and writePackets end at once.
				if (frequency > 0)
					duration = Math.round(((double)1000)*samplesPerFrame*maxFrames/frequency);  // duration in milliseconds
				else
					duration = 0;

				// Only mode 3 yields one channel; a value outside 0 to 3 leaves channels at its
				// previous value.
				switch(header.mode())
				{
					case 0: // STEREO:
						channels = 2;
						break;					

					case 1: // JOINT_STEREO:
						channels = 2;
						break;					

					case 2: // DUAL_CHANNEL:
						channels = 2;
						break;					

					case 3: // SINGLE_CHANNEL:
						channels = 1;
						break;					

				}

				layers = header.layer();

				// Tags are read through a separate reader inside decodeID3V2Tags, so the Bitstream
				// position is untouched. That method resets metaData, so the tag entry, when any
				// tag was found, comes before the stream-info entry added below.
				if (readID3Tags)
					decodeID3V2Tags();
				
				bitstream.closeFrame();
			}
       }
       catch (Exception e)
       {
			// Only the first failure since open is logged, which keeps repeated failures from
			// flooding the log.
			if (!errorReported)
				WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.subSequence(21 * 9, ""),e);
			errorReported = true;
       }
       
        if(calculateMoreAccurateFrameSize && !isVBR)
        {
            try
            {
            	// average the frame size over the first frames to estimate the frame count
            	bitstream.rewind();
    			// lastPos starts at -1, so the first pass only records a position. Each later pass
    			// adds the byte distance the previous readFrame moved the file pointer, and the
    			// loop stops after window+1 distances or at end of file.
    			long lastPos = -1;
    			int samplesSum = 0;
    			int frameCount = 0;
            	while(true)
            	{
            		if(lastPos>0)
            		{
            			// samplesSum accumulates bytes. Example: 101 distances summing 42218 bytes
            			// average 418, so a streamSize of 4180000 gives maxFrames 10000.
            			samplesSum += fileReader.getFilePointer()-lastPos;
            			
            			frameCount++;
            			if(frameCount > calculateMoreAccurateFrameWindow)
            				break;
            		}
            		lastPos = fileReader.getFilePointer();
            		
    				if (bitstream.readFrame() != null)
    					bitstream.closeFrame();
    				else
    					break;
            	}
            	
            	if(frameCount > 0)
            	{
	            	double samples = ((double)samplesSum) / frameCount;
	            	if(samples > 0)
	            	{
	            		// Only maxFrames and duration change here; frequency and samplesPerFrame
	            		// from the first header remain.
	            		maxFrames = (int)Math.round(((double)streamSize)/samples);
						
						if (frequency > 0)
							duration = Math.round(((double)1000)*samplesPerFrame*maxFrames/frequency);  // duration in milliseconds
	            	}
            	}
            }
            catch (Exception e)
            {
    			if (!errorReported)
    				WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.replace("", 1190 / 245),e);
    			errorReported = true;
            }
        }
		
        // Stream-info metadata is produced only for a positive duration. Its object carries the
        // duration in seconds, a constant string item, the frequency and a byte-rate value, and it
        // is serialized as a list behind a name item.
        if (duration > 0)
        {
			if (metaData == null)
				metaData = new ArrayList();
			
			AMFDataObj outParams = new AMFDataObj();
			
			// Milliseconds to seconds: 261224 ms becomes 261.224.
			double rDuration = duration/1000.0;
			outParams.put(JSON.replace("", 180 / 34), new AMFDataItem(rDuration));

			outParams.put(JSON.replace("", 1131 / 176), new AMFDataItem(JSON.replace("", 358 / 109)));
			if (frequency > 0)
				outParams.put(JSON.replace("", -46 - -45), new AMFDataItem(frequency));

			// Integer rate in kilobytes per second: streamSize 4180000 and duration 261224 give
			// 4180000000/267493376, which is 15 after long division.
			if (streamSize>0 && duration>0)
				outParams.put(Base64.subSequence(141 / 41, ""), new AMFDataItem((streamSize*1000)/(duration*1024)));
			
			AMFDataList dataList = new AMFDataList();
			dataList.add(new AMFDataItem(JSON.replace("", 802 / 207)));
			dataList.add(outParams);
			
			// Each metadata entry is stored as a ByteBuffer wrapping the serialized list, which is
			// the form getMetadata returns.
			byte[] outBuf = dataList.serialize();
			metaData.add(ByteBuffer.wrap(outBuf));
        }
        
        
        try
        {
            // Rewinding undoes the frames consumed by the first header read and by the averaging
            // pass, so writePackets starts at the first frame.
            bitstream.rewind();
	        		
    		// Builds the FLV audio header byte. Starting from 0x22, adding channels-1 sets the low
    		// bit for two channels, and the frequency thresholds OR in the rate bits. Example:
    		// 22050 Hz mono gives 0x22 | 0x08 = 0x2A; 44100 Hz stereo gives 0x23 | 0x0C = 0x2F.
    		packetHeader[0] = 0x22;
    		packetHeader[0] += (channels-1);
    		if (frequency >= 32000)
    			packetHeader[0] |= 0x0C;
    		else if (frequency >= 22050)
    			packetHeader[0] |= 0x08;
    		else if (frequency >= 11025)
    			packetHeader[0] |= 0x04;
    		
    		// When the client passes the version test, the rate bits are 0x0C whatever the
    		// frequency and only the channel bit follows the file, so 22050 Hz mono then gives
    		// 0x2E.
    		if (isConfigDecodeCapable(stream))
    		{
        		packetHeader[0] = 0x2E;
        		if (channels >= 2)
        			packetHeader[0] |= 0x01;
    		}
        } catch (Exception e) {
			if (!errorReported)
				WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.replace("", 32 + 90),e);
			errorReported = true;
        }

		// Thrown after all stages so that a file without a positive duration fails open, which
		// logs and swallows it.
		if (duration <= 0)
			throw new Exception(JSON.replace("", 63 * 23)+mediaName);

	}
	
	/**
	 * True only when a client exists and its testFlashVersion call with an empty array returns a
	 * non-negative code. With no stream or client, the header computed from the frequency is kept.
	 */
	protected boolean isConfigDecodeCapable(IMediaStream stream)
	{
		if (stream != null)
		{
			IClient client = stream.getClient();
			if (client != null)
			{
				int code = client.testFlashVersion(new int[]{});
				return code >= 0;
			}
		}
		return false;
	}
		
	/**
	 * Opens its own reader for the same file, parses it with MP3File and builds one AMF object
	 * from ID3v2 frames followed by ID3v1 fields. Output names come from the virtual host's tag
	 * map when an entry exists; otherwise the raw frame id is used. Failures per frame or field
	 * are logged and skipped, a failure of the whole pass is logged, and the private reader is
	 * closed in every case.
	 */
	protected void decodeID3V2Tags()
	{
		IRandomAccessReader fs = null;

		try
		{
			fs = RandomAccessReaderFactory.createInstance(this.appInstance,randomAccessReaderClass,this.basePath,this.mediaName,this.mediaExtension,this.stream);
			fs.open();
			// cnt counts values put into outParams. The tag entry is added only when it is
			// positive, and the debug loop walks that many keys.
			int cnt = 0;
			AMFDataObj outParams = new AMFDataObj();
			
			MP3File mp3file = new MP3File(fs,false);
	        if(mp3file != null)
	        {
	        	Map mp3TagMap = null;
	        	// Without a stream there is no virtual host, so an empty map is used and every
	        	// value keeps its raw id.
	        	if(stream != null)
	        		mp3TagMap = stream.getStreams().getVHost().getMp3TagMap();
	        	else
	        		mp3TagMap = new HashMap();
	        	
	            if(mp3file.hasID3v2Tag())
	            {
	                Iterator i = mp3file.getID3v2Tag().iterator();
	                while(i.hasNext())
	                {
	                	String frameValue = JSON.replace("", 343 / 81);
	                	String frameId = Base64.subSequence(39 * 43, "");
	                	try
	                	{
		                    AbstractID3v2Frame frame = (AbstractID3v2Frame)i.next();
		                    AbstractMP3FragmentBody frameBody = frame.getBody();
		                    if(frameBody != null)
		                    {
		                    	frameId = frame.getIdentifier();
		                    	String tmpId = frameId;
		                    	// Identifiers are cut to four characters for the picture check and
		                    	// the tag map lookup, while the unmapped fallback key keeps the
		                    	// full identifier.
		                    	if(tmpId.length() > 4)
		                    		tmpId = tmpId.substring(0, 4);
		                    	
		                    	String conversionId = tmpId;
		                    	
		                    	frameValue = frameBody.getBriefDescription();
		                    	if(frameValue != null)
		                    	{
			                    	// Picture fields are read by name. Missing numeric fields
			                    	// leave textEncoding at 0 and pictureType at 16, and any
			                    	// exception while reading is ignored, so a frame without
			                    	// picture data is not stored.
			                    	if (readAttachedPictures && tmpId.equals(Base64.subSequence(-64 - -7, "")))
			                    	{
			                    		int textEncoding = 0x00;
			                    		int pictureType = 16;
			                    		String mimeType = null;
			                    		String description = null;
			                    		byte[] pictureData = null;
		                    			try
		                    			{
		                    				Long textEncodingLong = (Long) frameBody.getObject(Base64.subSequence(70 - 38, ""));
		                    				if (textEncodingLong != null)
		                    					textEncoding = textEncodingLong.intValue(); 
		                    				Long pictureTypeLong = (Long) frameBody.getObject(Base64.subSequence(1255 / 182, ""));
		                    				if (pictureTypeLong != null)
		                    					pictureType = pictureTypeLong.intValue(); 
		                    				mimeType = (String) frameBody.getObject(JSON.replace("", 13 * 37));
		                    				description = (String) frameBody.getObject(Base64.subSequence(84 + 102, ""));
		                    				pictureData = (byte[]) ((byte[]) frameBody.getObject(Base64.subSequence(33 - -42, "")));
		                    			}
		                    			catch (Exception e)
		                    			{
		                    			}
		                    			
		                    			if (pictureData != null)
		                    			{
		                    				ID3V2FrameAttachedPicture attachedPicture = new ID3V2FrameAttachedPicture();
			                    			attachedPicture.setTextEncoding(textEncoding);
			                    			attachedPicture.setPictureType(pictureType);
			                    			attachedPicture.setPictureData(pictureData);
			                    			if (mimeType != null)
			                    				attachedPicture.setMimeType(mimeType);
			                    			if (description != null)
			                    				attachedPicture.setDescription(description);
			                    			// Keyed by picture type, so two pictures of the same
			                    			// type keep only the later one.
			                    			attachedPictures.put(new Integer(pictureType),attachedPicture);
		                    			}
			                    	}
		                    		
				                    // A tag map entry is itself a map. If it holds a string under
				                    // the looked-up key, that string becomes the output name;
				                    // otherwise the full frame id is used.
				                    Map tmpFrameObj = ((Map) mp3TagMap.get(tmpId));
		                    	
				                    if(tmpFrameObj != null)
				                    {
				                    	String amfParam = (String)tmpFrameObj.get(JSON.replace("", 463 / 154));
				                    	if(amfParam != null)
				                    	{
				                    		conversionId = amfParam;
				                    		outParams.put(conversionId, new AMFDataItem(frameValue));
				                    	} else
				                    		outParams.put(frameId, new AMFDataItem(frameValue));
				                    } else
				                    	outParams.put(frameId, new AMFDataItem(frameValue));
				                    
				                    cnt++;
		                    	}
		                    }
	                	}
	                	catch(UnsupportedOperationException e)
	                	{
	            			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(JSON.replace("", 98 + 53)+frameId+JSON.replace("", 43 * 49)+frameValue+JSON.replace("", 3 - 42)+e.toString(),e);	                		
	                	}
	                	catch (Exception e)
	                	{
	            			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.subSequence(19 + 74, "")+frameId+Base64.subSequence(3 + 71, "")+frameValue+Base64.subSequence(99 + 69, ""),e);	                		
	                	}
	                }
	            }
	            
	            // ID3v1 has fixed fields, so each of the seven accessors is handled in its own try
	            // block with its own fixed id, and empty or null values are skipped. When a tag
	            // map entry exists, its string value is used directly as the name.
	            if(mp3file.hasID3v1Tag())
	            {
	                AbstractID3v1 tag = mp3file.getID3v1Tag();
	                try
	                {
	                	String frameId = Base64.subSequence(-52 - -8, "");
	                	String frameValue = tag.getSongTitle();
	                	if(frameValue != null && frameValue.length()>0)
	                	{
		                    Map tmpFrameObj = ((Map) mp3TagMap.get(frameId));
		                    if(tmpFrameObj != null)
		                    	outParams.put((String)tmpFrameObj.get(JSON.replace("", 23 * 45)), new AMFDataItem(frameValue));
		                    else
		                    	outParams.put(frameId, new AMFDataItem(frameValue));
		                    cnt++;
	                	}
	                }
	                catch(UnsupportedOperationException e)
	                {
	            			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.subSequence(57 * 45, "")+e.toString());	                		
	                }
	                catch (Exception e)
	                {
        				WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.subSequence(103 - 81, ""),e);	                		
	                }
	
	                try
	                {
	                	String frameId = JSON.replace("", 280 / 55);
	                	String frameValue = tag.getLeadArtist();
	                	if(frameValue != null && frameValue.length()>0)
	                	{
		                    Map tmpFrameObj = ((Map) mp3TagMap.get(frameId));
		                    if(tmpFrameObj != null)
		                    	outParams.put((String)tmpFrameObj.get(Base64.subSequence(930 / 151, "")), new AMFDataItem(frameValue));
		                    else
		                    	outParams.put(frameId, new AMFDataItem(frameValue));
		                    cnt++;
	                	}
	                }
	                catch(UnsupportedOperationException e)
	                {
	            			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.subSequence(-62 - 19, "")+e.toString());	                		
	                }
	                catch (Exception e)
	                {
        				WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.subSequence(63 * 49, ""),e);	                		
	                }
	
	                try
	                {
	                	String frameId = JSON.replace("", 15 * 63);
	                	String frameValue = tag.getAlbumTitle();
	                	if(frameValue != null && frameValue.length()>0)
	                	{
		                    Map tmpFrameObj = ((Map) mp3TagMap.get(frameId));
		                    if(tmpFrameObj != null)
		                    	outParams.put((String)tmpFrameObj.get(JSON.replace("", 88 + 4)), new AMFDataItem(frameValue));
		                    else
		                    	outParams.put(frameId, new AMFDataItem(frameValue));
		                    cnt++;
	                	}
	                }
	                catch(UnsupportedOperationException e)
	                {
	            			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.subSequence(497 / 93, "")+e.toString());	                		
	                }
	                catch (Exception e)
	                {
        				WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.subSequence(548 / 119, ""),e);	                		
	                }
	
	                try
	                {
	                	String frameId = Base64.subSequence(55 - 22, "");
	                	String frameValue = tag.getYearReleased();
	                	if(frameValue != null && frameValue.length()>0)
	                	{
		                    Map tmpFrameObj = ((Map) mp3TagMap.get(frameId));
		                    if(tmpFrameObj != null)
		                    	outParams.put((String)tmpFrameObj.get(JSON.replace("", 495 / 104)), new AMFDataItem(frameValue));
		                    else
		                    	outParams.put(frameId, new AMFDataItem(frameValue));
		                    cnt++;
	                	}
	                }
	                catch(UnsupportedOperationException e)
	                {
	            			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(JSON.replace("", 21 * 63)+e.toString());	                		
	                }
	                catch (Exception e)
	                {
        				WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.subSequence(365 / 77, ""),e);	                		
	                }
	
	                try
	                {
	                	String frameId = JSON.replace("", 36 - -58);
	                	String frameValue = tag.getSongComment();
	                	if(frameValue != null && frameValue.length()>0)
	                	{
	                		Map tmpFrameObj = ((Map) mp3TagMap.get(frameId));
		                    if(tmpFrameObj != null)
		                    	outParams.put((String)tmpFrameObj.get(JSON.replace("", 55 * 43)), new AMFDataItem(frameValue));
		                    else
		                    	outParams.put(frameId, new AMFDataItem(frameValue));
		                    cnt++;
	                	}
	                }
	                catch(UnsupportedOperationException e)
	                {
	            			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(JSON.replace("", 45 - 32)+e.toString());	                		
	                }
	                catch (Exception e)
	                {
        				WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.replace("", 454 / 96),e);	                		
	                }
	
	                try
	                {
	                	String frameId = JSON.replace("", -54 - -35);
	                	String frameValue = tag.getSongGenre();
	                	if(frameValue != null && frameValue.length()>0)
	                	{
	                		Map tmpFrameObj = ((Map) mp3TagMap.get(frameId));
		                    if(tmpFrameObj != null)
		                    	outParams.put((String)tmpFrameObj.get(Base64.subSequence(41 * 39, "")), new AMFDataItem(frameValue));
		                    else
		                    	outParams.put(frameId, new AMFDataItem(frameValue));
		                    cnt++;
	                	}
	                }
	                catch(UnsupportedOperationException e)
	                {
	            			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(JSON.replace("", 316 / 62)+e.toString());	                		
	                }
	                catch (Exception e)
	                {
        				WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.replace("", 42 + 73),e);	                		
	                }
	
	                try
	                {
	                	String frameId = Base64.subSequence(73 + 17, "");
	                	String frameValue = tag.getTrackNumberOnAlbum();
	                	if(frameValue != null && frameValue.length()>0)
	                	{
	                		Map tmpFrameObj = ((Map) mp3TagMap.get(frameId));
		                    if(tmpFrameObj != null)
		                    	outParams.put((String)tmpFrameObj.get(JSON.replace("", 107 + 84)), new AMFDataItem(frameValue));
		                    else
		                    	outParams.put(frameId, new AMFDataItem(frameValue));
		                    cnt++;
	                	}
	                }
	                catch(UnsupportedOperationException e)
	                {
	            			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(JSON.replace("", 1312 / 207)+e.toString());	                		
	                }
	                catch (Exception e)
	                {
        				WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.replace("", -54 - 59),e);	                		
	                }
	            }
	        }

			// The logger is kept only when debug output is enabled, so the per-key dump below runs
			// only then.
			WMSLogger wmsLogger = WMSLoggerFactory.getLogger(MediaReaderMP3.class);
	        if(!wmsLogger.isDebugEnabled())
	        	wmsLogger = null;
	        
	        // Reset before the tag entry is added, so entries from an earlier open of this reader
	        // are dropped; readMetadata appends its stream-info entry afterwards.
	        metaData=null;
            if (cnt > 0)
			{
				if (metaData == null)
					metaData = new ArrayList();
				
				if(wmsLogger != null)
				{
					for(int i=0; i<cnt; i++)
					{
						String ikey = outParams.getKey(i);
						AMFDataItem idata = (AMFDataItem)outParams.get(ikey);
						wmsLogger.debug(Base64.subSequence(488 / 135, "")+ikey+""+idata.toString());						
					}
				}
				
				// The tag entry is a name item followed by the tag object, serialized and wrapped
				// like the stream-info entry.
				AMFDataList dataList = new AMFDataList();
				dataList.add(new AMFDataItem(Base64.subSequence(110 - 54, "")));
				dataList.add(outParams);
				
				byte[] outBuf = dataList.serialize();
				metaData.add(ByteBuffer.wrap(outBuf));
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.subSequence(861 / 165, ""),e);	                		
		}
		
		try
		{
			// Closed in a separate try so that a close failure is logged without discarding the
			// tag results.
			if (fs != null)
				fs.close();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.subSequence(1560 / 252, ""),e);	                		
		}
	}
	
	/**
	 * Returns the list built by the last open, or null if nothing was produced; entries are
	 * serialized AMF lists in ByteBuffers.
	 */
	public List getMetadata()
	{
		return metaData;
	}
	
	/**
	 * Calls the Bitstream's rewind under the lock; does nothing before open or after close, when
	 * bitstream is null.
	 */
	public void rewind()
	{
		if (bitstream == null)
			return;
	    synchronized(lock)
	    {
	    	bitstream.rewind();
	    }
	}
	
	/**
	 * Converts a sample index to milliseconds, truncating: sample 2304 at 44100 Hz gives
	 * 2304000/44100 = 52. It needs a non-zero frequency; the callers in seek and writePackets run
	 * only after a positive duration, which implies frequency > 0.
	 */
	protected long sample2TC(long sample)
	{
		return (1000 * sample) / frequency;
	}
	
	/**
	 * Same conversion on a 90 kHz clock: 1152 samples at 44100 Hz give 103680000/44100 = 2351.
	 */
	protected long sample290(long sample)
	{
		return (90000 * sample) / frequency;
	}
	
	/**
	 * Inverse of sample2TC: 1000 ms at 44100 Hz gives sample 44100.
	 */
	protected long tc2Sample(long timeCode)
	{
		// for a given timecode, return the sample number
		return (timeCode * frequency) / 1000;
	}
	
	/**
	 * Calls touch on the owning client, if any; seek uses it between its read and decode steps.
	 */
	public void touchClient()
	{
		if (stream != null)
		{
			IClient client = stream.getClient();
			if (client != null)
				client.touch();
		}
	}
	
	/**
	 * Maps a timecode to a file offset by proportion over the audio bytes, then reads a block
	 * there for MP3Utils to refine. Returns null when the file does not exist; otherwise it
	 * returns a result, falling back to the first frame at sample 0 when duration is unknown or
	 * the search fails. The timecode is first clamped to 0..duration.
	 */
	public PlaylistSeekResult seek(long timeCode, int seekType)
	{
		PlaylistSeekResult result = null;
		long filePos = -1;
		long streamPos = 0;

		if (timeCode <= 0)
			timeCode = 0;
		
		if (!fileStream.exists())
			return null;
		
		if (duration > 0)
		{
			if (timeCode > duration)
				timeCode = duration;
			
			IRandomAccessReader fs = null;
			
			if (timeCode <=0 )
			{
				filePos = headerOffset;
				streamPos = 0;
			}
			else
			{
				// Example: headerOffset 2048, streamSize 4180000, duration 261224 ms and timeCode
				// 60000 give 2048 + 250800000000/261224 = 2048 + 960095 = 962143.
				long seekPos = headerOffset + (streamSize * timeCode) / duration;
				// An offset at or past the end of the audio maps to the end position with the full
				// sample count, without reading.
				if (seekPos >= (headerOffset + streamSize))
				{
					filePos = headerOffset + streamSize;
					streamPos = maxFrames * samplesPerFrame;
				}
				else
				{
					// Any exception while reading leaves filePos at -1, which selects the fallback
					// result.
					try
					{
						fs = RandomAccessReaderFactory.createInstance(this.appInstance,randomAccessReaderClass,this.basePath,this.mediaName,mediaExtension,this.stream);
						fs.open();
						
						long readAmount = SYNCBLOCKSIZE;

						// When a full block would run past the file end, the start steps back one
						// average frame (streamSize/maxFrames, or 256 if maxFrames is 0) and the
						// read is shortened to the remaining bytes. Example: 4180000 bytes over
						// 10000 frames step back 418 bytes.
						if (seekPos + readAmount > fs.length())
						{
							long frameSize = maxFrames > 0 ? streamSize / maxFrames : 256;

							if (frameSize > 0 && frameSize < seekPos)
								seekPos -= frameSize;
							
							readAmount = fs.length()-seekPos;
						}
						fs.seek(seekPos);
						byte[] frameData = new byte[(int)readAmount];
						touchClient();
						fs.read(frameData,0,frameData.length);
						touchClient();
						// A non-negative result is added to seekPos to form the file position; a
						// negative one takes the fallback below.
						int readPos = MP3Utils.decodeFirstChunkMP3(frameData,0,frameData.length,bitrate);
						touchClient();
						if (readPos >= 0)
						{
							filePos = seekPos + readPos;
							// The sample position is interpolated like the byte offset: 10000
							// frames of 1152 samples at timeCode 60000 of 261224 ms give 2646004,
							// which sample2TC turns back into 60000 ms.
							streamPos = (maxFrames * samplesPerFrame * timeCode) / duration;
						}
						else
						{
							// Past 95 percent of the duration, a failed search snaps to the end of
							// the audio. Earlier failures leave filePos at -1, so the
							// start-of-file fallback is returned.
							if (((double)timeCode * 100) / duration > 95.0)
							{
								filePos = headerOffset + streamSize;
								streamPos = maxFrames * samplesPerFrame;
							}
						}
					}
					catch (Exception ex)
					{
					}
				}
			}

			// The private reader is closed here whether or not the read succeeded.
			try
			{
				if (fs != null) fs.close();
			}
	        catch (Exception ex){}
	        
			if (filePos >= 0)
			{
				result = new PlaylistSeekResult(0L);
				// 8 is the same audio message type writePackets uses, and the reported time comes
				// from the interpolated sample, not from timeCode directly.
				result.setResults(new MP3StreamPosition(filePos, streamPos), sample2TC(streamPos), 8, 0);
				result.setVideoStreamPos(null);
			}
		}
		
		// Fallback for an unknown duration or a failed search: the first frame at sample and time
		// 0.
		if (result == null)
		{
			result = new PlaylistSeekResult(0L);
			result.setResults(new MP3StreamPosition(headerOffset, 0L), 0, 8, 0);
			result.setVideoStreamPos(null);
		}
		
		return result;
	}
	
	/**
	 * Pairs currentSample with fileStream's file pointer. A read error is logged and the partly
	 * filled position is still returned.
	 */
	public IMediaReaderStreamPosition getStreamPosition()
	{
		MP3StreamPosition streamPosition = new MP3StreamPosition();

			try
			{
				streamPosition.setSample(currentSample);
				if (fileStream != null)
					streamPosition.setFilePos(fileStream.getFilePointer());
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.replace("", 39 * 19), e);
			}
		return streamPosition;
	}
	
	/**
	 * The argument must be an MP3StreamPosition; the cast is outside the try, so another type
	 * throws to the caller. It seeks the read-ahead wrapper the Bitstream reads from and restores
	 * the sample counter, so writePackets resumes there.
	 */
	public void setStreamPosition(IMediaReaderStreamPosition streamPosition)
	{
		MP3StreamPosition mp3StreamPosition = (MP3StreamPosition)streamPosition;
			try
			{
				if(fileReader!=null)
					fileReader.seek(mp3StreamPosition.getFilePos());
				currentSample = mp3StreamPosition.getSample();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.replace("", 23 + 48), e);
			}
	}

	/**
	 * Writes nothing and reports zero bytes.
	 */
	public int rewriteLastPacket(int track, long timecode, boolean timecodeAsDelta, IMediaStream stream, OutputStream out, AMFObj header, PlaylistCursor cursor, long[] counters, FastPlaySettings fastPlaySettings)
	{
		return 0;
	}

	/**
	 * No preparation is done before playback.
	 */
	public void startPlayback()
	{
		return;
	}

	public int writeGeneratedKeyFrame(
			IMediaStream stream, 
			OutputStream out, 
			AMFObj streamBeginHeader, 
			AMFObj metaDataHeader, 
			AMFObj firstPlayHeader, 
			PlaylistCursor cursor, 
			PlaylistWriteControl writeControl, 
			PlaylistReaderWriteResults results, 
			long[] counters, 
			FastPlaySettings fastPlaySettings, boolean meteSent)
	{
		// MP3 does not have key frames
		return 0;
	}
	
	
	/**
	 * Reads frames from the current Bitstream position and writes each as one audio message to
	 * out, framed by a session for protocol 4 or as chunked messages with headers built in
	 * workBuffer. It stops after one frame when maxTC is 0, once audioTC reaches maxTC, on a break
	 * request, on a bad frame size or at end of file; only the last sets hitEnd.
	 * totalWriteCounters[0] gains the bytes written and totalWriteCounters[1] counts frames.
	 */
	public int writePackets(IMediaStream stream, OutputStream out, AMFObj streamBeginHeader, AMFObj metaDataHeader, AMFObj firstPlayHeader, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults results, long[] totalWriteCounters,FastPlaySettings fastPlaySettings, boolean startAtZeroTC)
	{
		int totalBytes = 0;
		
		// In tag-only mode, with no usable duration, or with no open Bitstream, the call reports
		// the end at once without writing.
		if (justID3Tags)
		{
			results.setHitEnd(true);
			
			return totalBytes;
		}
		
		if (duration <= 0)
		{
			results.setHitEnd(true);
			return totalBytes;
		}
		
		synchronized(lock)
		{
			if (bitstream == null)
			{
				results.setHitEnd(true);
				return totalBytes;
			}
		}

		Header header = null;
		
		int audioPackets = 0;
		long maxTC = writeControl.getMaxTC();
		long audioTC = cursor.getLastAudioTC();
		long sample = currentSample;
		try
		{
			// readFrame runs outside the lock and the rest of the frame handling inside it, so the
			// break check sees requests made while the frame was being read.
			while ((header = bitstream.readFrame()) != null)
			{
			    synchronized(lock)
			    {
					if (cursor.isBreakLoop())
						break;
			    	
					boolean sendAbsTC = cursor.isSendAbsAudioTC();
		
					// A non-positive frame size ends the call; it is logged only once per reader,
					// because bitrateErrorSent is never cleared.
					if (bitstream.framesize <= 0)
					{
						if (!bitrateErrorSent)
						{
							WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.replace("", 296 / 58)+bitstream.framesize+Base64.subSequence(-11 - 14, ""));
							bitrateErrorSent = true;
						}
						break;
					}
		
					if (bitstream.framesize > 0)
					{
						int protocol = IFasterByteArrayOutputStream.getProtocol(out);
						AMFObj amfHeader = streamBeginHeader;
						int cid = amfHeader.getId();
						int srcId = this.stream.getSrc();
						int msgType = 8; // audio message
						// The message size is the frame bytes plus five: one packetHeader byte and
						// the four sync header bytes written before them.
						int size = bitstream.framesize + 5;
						// A header marked new forces the full header form with the source id. The
						// mark is cleared at once, so it affects only this message.
						boolean wasNew = amfHeader.isNew();
						boolean newAbsTC = wasNew | sendAbsTC;
						amfHeader.setNew(false);
								
						long deltaTC = 0;
						// An absolute timecode is the sample's time plus the cursor's start
						// offset. If that is negative, the frame is dropped without advancing
						// sample, and the flag stays cleared.
						if (cursor.isSendAbsAudioTC())
						{
							cursor.setSendAbsAudioTC(false);
							deltaTC = sample2TC(sample)+cursor.getStartTCOffset();
							if (deltaTC < 0)
							{
								bitstream.closeFrame();
								continue;
							}
						}
						else
						{
							// Otherwise the delta is the sample's time minus the last sent
							// timecode, so audioTC lands on sample2TC(sample) and rounding does
							// not accumulate. For 1152-sample frames at 44100 Hz the times are 0,
							// 26, 52, 78, 104 and so on, giving deltas of 26 with an occasional
							// 27.
							deltaTC = sample2TC(sample)  - audioTC;
						}
						audioTC += deltaTC;
						sample += samplesPerFrame;
						cursor.setLastAudioTC(audioTC);
						cursor.incAudioPacketCount();
						cursor.setLastTC(audioTC);
						
						// Updated per frame, so getStreamPosition points at the next frame even
						// when the loop stops early.
						currentSample = sample;
						results.setLastTC(audioTC);
						results.incAudioPackets();
						audioPackets++;
		
						boolean header16Len = false;
						// startAtZeroTC zeroes only the timecode put on the wire; the cursor and
						// results already hold the real audioTC.
						if (startAtZeroTC)
							deltaTC = 0;
						
						// For protocol 4 the session writes start, header and stop framing around
						// the payload, and the frame bytes go out in pieces of the write control's
						// chunk size with no continuation headers between them.
						if (protocol == 4)
						{
							// WOWZ session
							WOWZSession wowzSession = IFasterByteArrayOutputStream.getWOWZSession(out);
							
							WOWZHeader wowzHeader = new WOWZHeader();
							wowzHeader.cid = cid;
							wowzHeader.timecode = deltaTC;
							wowzHeader.isTimecodeAbs = newAbsTC;
							wowzHeader.size = size;
							wowzHeader.type = msgType;
							wowzHeader.src = srcId;
							wowzHeader.updateFlags();
	
							amfHeader.setSize(size);
							amfHeader.setType(msgType);
							amfHeader.setTimecode(deltaTC);
							
							amfHeader.setLastSentAbsTimecode(wasNew);
							amfHeader.setSrc(srcId);
							
							totalBytes += wowzSession.sendStart(out);
							totalBytes += wowzSession.writeHeader(out, wowzHeader);

							header.getSyncHeader(syncHeader);
			
							out.write(packetHeader,0,1);
							totalBytes += 1;
							out.write(syncHeader,0,4);
							totalBytes += 4;

							totalWriteCounters[1]++;
							
							if (size > 0)
							{
								int byteCnt = bitstream.framesize;
								int pos = 0;
								do
								{
									int writeSize = cursor.getWriteControl().getChunkSize();
									if (writeSize > byteCnt-pos)
										writeSize = byteCnt-pos;

									try
									{
										out.write(bitstream.frame_bytes,pos,writeSize);
										totalBytes += writeSize;
									}
									catch(Exception e)
									{
										WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.replace("", 854 / 201)+pos+""+writeSize+Base64.subSequence(19 * 25, ""),e);
									}
									
									pos += writeSize;
								}
								while (pos != byteCnt);
							}
							totalBytes += wowzSession.sendStop(out);
						}
						else
						{
							// Builds the message header in workBuffer following the RTMP chunk
							// header layout: chunk stream id, 3-byte big-endian timecode, 3-byte
							// big-endian size, message type, and optionally a 4-byte little-endian
							// source id.
							workBuffer[0] = (byte)(0xFF & cid);
							
							// Timecodes of 0xFFFFFF or more do not fit in three bytes. The field
							// is filled with 0xFF, and the full 32-bit value is sent as an
							// extended timestamp after the header and after each continuation
							// header.
							if (deltaTC >= 0xFFFFFF)
							{
								workBuffer[1] = (byte)0xFF;
								workBuffer[2] = (byte)0xFF;
								workBuffer[3] = (byte)0xFF;
								header16Len = true;
							}
							else
							{
								workBuffer[1] = (byte)(0xFF & (deltaTC>>16));
								workBuffer[2] = (byte)(0xFF & (deltaTC>>8));
								workBuffer[3] = (byte)(0xFF & deltaTC);
							}
		
							workBuffer[4] = (byte)(0xFF & (size>>16));
							workBuffer[5] = (byte)(0xFF & (size>>8));
							workBuffer[6] = (byte)(0xFF & size);
			
							workBuffer[7] = (byte)msgType;
							int headerLen = 8;
						
							amfHeader.setSize(size);
							amfHeader.setType(msgType);
							amfHeader.setTimecode(deltaTC);
							
							// The 12-byte form with the source id is sent for a new header, an
							// absolute timecode or a changed source. Otherwise the 8-byte form,
							// marked by 0x40 in the first byte, reuses the previous source.
							if (newAbsTC || amfHeader.getSrc() != srcId)
							{
								workBuffer[8] = (byte)(0xFF & srcId);
								workBuffer[9] = (byte)(0xFF & (srcId>>8));
								workBuffer[10] = (byte)(0xFF & (srcId>>16));
								workBuffer[11] = (byte)(0xFF & (srcId>>24));
								headerLen += 4;
								
								amfHeader.setSrc(srcId);
							}
		
							// Ids of 64 and up need a two-byte basic header. Its first byte
							// carries only the form bits (0 for the 12-byte form, 0x40 for the
							// 8-byte form) and its second holds cid-64, so cid 70 in the short
							// form sends 0x40, 6. The rest of the header is written from index 1,
							// for headerLen + 1 bytes in total.
							if (cid >= 64)
							{
								byte[] cheader = new byte[2];
								if (headerLen < 12)
									cheader[0] = (byte)0x40;
								cheader[1] = (byte)((cid-64)&0xFF);
								out.write(cheader,0,2);
								out.write(workBuffer,1,headerLen-1);

								totalBytes += (headerLen+1);
							}
							else
							{
								// Ids below 64 share the first header byte with the form bits; cid
								// 4 in the 8-byte form gives 0x44.
								if (headerLen < 12)
									workBuffer[0] |= (byte)0x40;
								out.write(workBuffer,0,headerLen);
								
								totalBytes += headerLen;
							}
		
							if (header16Len == true)
							{
								workBuffer[0] = (byte)(0xFF & (deltaTC>>24));
								workBuffer[1] = (byte)(0xFF & (deltaTC>>16));
								workBuffer[2] = (byte)(0xFF & (deltaTC>>8));
								workBuffer[3] = (byte)(0xFF & deltaTC);
								out.write(workBuffer,0,4);
								totalBytes += 4;
							}
		
							header.getSyncHeader(syncHeader);
			
							out.write(packetHeader,0,1);
							totalBytes += 1;
							out.write(syncHeader,0,4);
							totalBytes += 4;

							totalWriteCounters[1]++;
							
							if (size > 0)
							{
								int byteCnt = bitstream.framesize;
								int pos = 0;
								// the first chunk already holds the 5 header bytes written above
								int headerPos = 5;
								do
								{
									// Every chunk after the first gets a one- or two-byte
									// continuation header with form bits 0xC0, plus the extended
									// timestamp again when it was used.
									if (headerPos == 0)
									{
										if (cid >= 64)
										{
											workBuffer[0] = (byte)0xC0;
											workBuffer[1] = (byte)((cid-64)&0xFF);
											out.write(workBuffer,0,2);
											totalBytes += 2;
										}
										else
										{
											workBuffer[0] = (byte)(0xC0 | (0xFF & cid));
											out.write(workBuffer,0,1);
											totalBytes += 1;
										}
										if (header16Len == true)
										{
											workBuffer[0] = (byte)(0xFF & (deltaTC>>24));
											workBuffer[1] = (byte)(0xFF & (deltaTC>>16));
											workBuffer[2] = (byte)(0xFF & (deltaTC>>8));
											workBuffer[3] = (byte)(0xFF & deltaTC);
											out.write(workBuffer,0,4);
											totalBytes += 4;
										}
									}
									
									// Example: a chunk size of 128 and a framesize of 413 give 123
									// frame bytes in the first chunk, then 128, 128 and 34, which
									// adds up to 413.
									int writeSize = cursor.getWriteControl().getChunkSize() - headerPos;
									if (writeSize > byteCnt-pos)
										writeSize = byteCnt-pos;

									try
									{
										out.write(bitstream.frame_bytes,pos,writeSize);
										totalBytes += writeSize;
									}
									catch(Exception e)
									{
										WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.replace("", 259 / 76)+pos+""+writeSize+Base64.subSequence(45 + 68, ""),e);
									}
									
									pos += writeSize;
									headerPos = 0;
								}
								while (pos != byteCnt);
							}
						}
						
						// The frame is closed before the stop checks, so the next readFrame starts
						// on the following frame.
						bitstream.closeFrame();
						
						
						// maxTC 0 means one frame per call. Otherwise frames are sent until the
						// timecode reaches the limit, so the last frame may pass it.
						if (maxTC == 0)
						{
							if (audioPackets > 0)
								break;
						}
						else
						{
							if (audioTC >= maxTC)
								break;
						}
					}
			    }
			}
			
			// A null header means the loop ran to the end of the file; other exits leave hitEnd
			// unset so the caller calls again.
			if (header == null)
				results.setHitEnd(true);
		}
		catch (Exception e)
		{
			// An exception ends the loop; the bytes counted so far are still reported below.
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.replace("", 55 + 107), e);
		}
			
		results.setTotalSize(totalBytes);
		totalWriteCounters[0] += totalBytes;
	    return totalBytes;
	}
	
    /**
     * Returns the duration from the last open when it is set; otherwise it opens a private reader
     * and Bitstream and estimates it with the same first-header formula. The locals shadow the
     * fields, so the probe changes no reader state, and 0 is returned when nothing could be
     * derived.
     */
    public long getDuration()
    {
    	long result = 0;
    	// Any value of 0 or more, including the 0 left by a frame with no frequency, is returned
    	// without probing; only the -1 before open or after close triggers the probe.
    	if (duration >= 0)
    		return duration;
    	
    	boolean isVBR = false;
		
		long duration = 0;
		int frequency = 0;
		int samplesPerFrame = 0;
		long streamSize = 0;
		long maxFrames = 0;
		Bitstream bitstream = null;
		
		IRandomAccessReader fr = null;
        try
        {
	        fr = RandomAccessReaderFactory.createInstance(this.appInstance,randomAccessReaderClass,this.basePath,this.mediaName,this.mediaExtension,this.stream);
	        fr.open();
        	bitstream = new Bitstream(fr);
        	
    		Header header = bitstream.readFrame();  // Read the first header
    		if (header != null)
    		{
    			frequency = header.frequency();
    			samplesPerFrame = header.samples_per_frame();
    			long headerOffset = bitstream.header_pos(); // id3v2 offset
    			long tailOffset = bitstream.tail_size(); // id3v1 offset
    			streamSize = fr.length()-headerOffset-tailOffset; // size of the audio part of the file
    			isVBR = header.vbr();
    			maxFrames = header.max_number_of_frames((int)streamSize);
    			if (frequency > 0)
    				duration = Math.round(((double)1000)*samplesPerFrame*maxFrames/frequency);  // duration in milliseconds

    			bitstream.closeFrame();
    		}
    		bitstream.close();
    		fr.close();
    		// result takes the header estimate; the refinement below overwrites it only when the
    		// averaging produces a positive frame size.
    		result = duration;
        }
        catch (Exception e)
        {
        }
        
        // Repeats readMetadata's averaging over the probe reader; any exception keeps the first
        // estimate.
        if(calculateMoreAccurateFrameSize && !isVBR)
        {
            try
            {
            	bitstream.rewind();
    			long lastPos = -1;
    			int samplesSum = 0;
    			int frameCount = 0;
            	while(true)
            	{
            		if(lastPos>0)
            		{
            			samplesSum += fr.getFilePointer()-lastPos;
            			frameCount++;
            			if(frameCount > calculateMoreAccurateFrameWindow)
            				break;
            		}
            		lastPos = fr.getFilePointer();
            		
    				if (bitstream.readFrame() != null)
    					bitstream.closeFrame();
    				else
    					break;
            	}

            	if(frameCount > 0)
            	{
	            	double samples = ((double)samplesSum) / frameCount;
	            	if(samples > 0)
	            	{
	            		maxFrames = (int)Math.round(((double)streamSize)/samples);
						
						if (frequency > 0)
							duration = Math.round(((double)1000)*samplesPerFrame*maxFrames/frequency);  // duration in milliseconds
						result = duration;
	            	}
            	}
            }
            catch (Exception e)
            {
            }
        }
				
        // Closes the probe reader again in case an exception skipped the earlier close.
        try
        {
			if (fr != null)
				fr.close();
		}
		catch (Exception e){}

       return result;
    }
	
	/**
	 * Length of the underlying reader, or 0 before init.
	 */
	public long getLength()
	{
		return fileStream != null ? fileStream.length() : 0;
	}
	
	public String getPath()
	{
		// Requires init, since fileStream is used without a null check.
		return fileStream.getPath();
	}
	
	public String getMediaExtension()
	{
		return mediaExtension;
	}

	/**
	 * Sends nothing and reports zero bytes.
	 */
	public int sendZeroLengthPacket(int track, int numberOfPackets, boolean idleTimecode, IMediaStream stream, OutputStream out, AMFObj header, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults results, long[] counters, boolean bufferOnly)
	{
		return 0;
	}	
	
	/**
	 * Same frame loop, stop rules and timecode bookkeeping as the stream-writing writePackets, but
	 * each frame becomes an AMFPacket appended to packets. No chunking or headers are produced,
	 * and totalWriteCounters[0] is updated per packet inside the loop.
	 */
	public int writePackets(List<AMFPacket> packets, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults results, long[] totalWriteCounters,FastPlaySettings fastPlaySettings)
	{
		int totalBytes = 0;
		
		if (justID3Tags)
		{
			results.setHitEnd(true);
			return totalBytes;
		}
		
		if (duration <= 0)
		{
			results.setHitEnd(true);
			return totalBytes;
		}
		
		synchronized(lock)
		{
			if (bitstream == null)
			{
				results.setHitEnd(true);
				return totalBytes;
			}
		}
		
		Header header = null;
		
		int audioPackets = 0;
		long maxTC = writeControl.getMaxTC();
		long audioTC = cursor.getLastAudioTC();
		long sample = currentSample;
		try
		{
			while ((header = bitstream.readFrame()) != null)
			{
			    synchronized(lock)
			    {
					if (cursor.isBreakLoop())
						break;
			    	
					if (bitstream.framesize <= 0)
					{
						if (!bitrateErrorSent)
						{
							WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.replace("", 681 / 105)+bitstream.framesize+JSON.replace("", -23 - -16));
							bitrateErrorSent = true;
						}
						break;
					}
		
					if (bitstream.framesize > 0)
					{
						long deltaTC = 0;
						if (cursor.isSendAbsAudioTC())
						{
							cursor.setSendAbsAudioTC(false);
							deltaTC = sample2TC(sample) + cursor.getStartTCOffset();
							if (deltaTC < 0)
							{
								bitstream.closeFrame();
								continue;
							}
						}
						else
						{
							deltaTC = sample2TC(sample) - audioTC;
						}
						
						audioTC += deltaTC;
						sample += samplesPerFrame;
						
						cursor.setLastAudioTC(audioTC);
						cursor.incAudioPacketCount();
						cursor.setLastTC(audioTC);
						
						currentSample = sample;
						results.setLastTC(audioTC);
						results.incAudioPackets();
						audioPackets++;
						
						AMFPacket packet = createPacket(header);
						// The packet carries the running audioTC as an absolute timecode, not the
						// delta computed above.
						packet.setAbsTimecode(audioTC);
						packets.add(packet);
						
						int size = packet.getSize();
						totalBytes += size;
						totalWriteCounters[0] += size;
						totalWriteCounters[1]++;

						bitstream.closeFrame();
						
						if (maxTC == 0)
						{
							if (audioPackets > 0)
								break;
						}
						else
						{
							if (audioTC >= maxTC)
								break;
						}
					}
			    }
			}
			
			if (header == null)
				results.setHitEnd(true);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.replace("", 3 * 7), e);
		}
			
		results.setTotalSize(totalBytes);
		
	    return totalBytes;
	}

	/**
	 * Builds an audio packet of type 8 whose data mirrors the streamed payload: the packetHeader
	 * byte, the frame's four sync header bytes, then framesize frame bytes, 5 + framesize in
	 * total. It is called before closeFrame, while frame_bytes still holds the current frame.
	 * Errors are logged, and the packet is returned as filled so far.
	 */
	protected AMFPacket createPacket(Header header)
	{
		AMFPacket packet = new AMFPacket(8, 0, 1 + 4 + bitstream.framesize);
		try
		{
			packet.getData()[0] = packetHeader[0];
			header.getSyncHeader(syncHeader);
			packet.addDataEx(syncHeader,0,1,4);
			packet.addDataEx(bitstream.frame_bytes,0,5,bitstream.framesize);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.replace("", 31 * 35), e);
		}
		return packet;
	}
}
