/*
 * Rebuilds the stream's audio, video and data packets from fragments, queues each finished packet
 * per type and hands batches to a MediaStreamRecordWriter that runs on a single-thread executor.
 * Each addXxxData call fills a buffer; a full buffer goes to addXxxFrame, which queues it and
 * calls commitPackets. commitPackets moves packets that have waited long enough into a CommitData
 * batch in timestamp order, and writePackets passes that batch to the writer. The three queues are
 * guarded by packetLock and the codec ids by codecLock. Commits do nothing until startPublishing
 * has set publishing; publish drains every queue, waits for the writer and resets the state for
 * the next recording.
 */
package com.lanteza.wms.stream.record;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriter;
import com.lanteza.wms.stream.MediaWriterFactory;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class RecordReceiver
{

	/**
	 * Default time, in milliseconds, that a packet stays queued before commitPackets may write it;
	 * the chunk-time property can override it.
	 */
	static public final int RECORD_CHUNKTIME = 5000;
	/**
	 * Default cap on each of the three queues. A packet that arrives when its queue is full is
	 * dropped.
	 */
	static public final int MAX_WAITING_PACKETS = 100000;
	
	/**
	 * One complete packet. It owns its buffer because the receiver drops its own reference once
	 * the packet is queued.
	 */
	class RecordPacket
	{
		ByteBuffer buffer = null;
		int type = -1;
		long timestamp = -1;
		/**
		 * Gap since the previous packet of the same type, or the raw timecode for the first one;
		 * writePackets turns the first value into an offset from startTime.
		 */
		long outputTime = -1;
		/**
		 * Wall-clock time of queueing; commitPackets uses it to decide when the packet has waited
		 * long enough.
		 */
		long arrivalTime = -1;
		
		public RecordPacket(ByteBuffer buffer, long timestamp, long outputTime, int type)
		{
			this.buffer = buffer;
			this.timestamp = timestamp;
			this.outputTime = outputTime;
			this.type = type;
			arrivalTime = System.currentTimeMillis();
		}
		
		public RecordPacket(ByteBuffer buffer, long timestamp, long outputTime)
		{
			this(buffer, timestamp, outputTime, -1);
		}
	}	
	
	/**
	 * A batch pulled from the queues for one writePackets call, kept in the order the packets were
	 * removed.
	 */
	class CommitData
	{
		List<RecordPacket> audioPackets = null;
		List<RecordPacket> videoPackets = null;
		List<RecordPacket> dataPackets = null;		
		boolean inited = false;
		/**
		 * Timestamp of the first packet added to the batch. It fixes startTime on the first write.
		 */
		long firstTimestamp = -1;
		
		/**
		 * Lists are created only on the first add, so isInited reports whether the batch holds
		 * anything at all.
		 */
		public void init()
		{
			if (!inited)
			{
				audioPackets = new ArrayList<RecordPacket>();
				videoPackets = new ArrayList<RecordPacket>();
				dataPackets = new ArrayList<RecordPacket>();
				inited = true;
			}
		}
		
		public void addAudio(RecordPacket audioPacket)
		{
			init();
			audioPackets.add(audioPacket);
			if (firstTimestamp < 0)
				firstTimestamp = audioPacket.timestamp;
		}	
		
		public void addVideo(RecordPacket videoPacket)
		{
			init();
			videoPackets.add(videoPacket);
			if (firstTimestamp < 0)
				firstTimestamp = videoPacket.timestamp;
		}		

		public void addData(RecordPacket dataPacket)
		{
			init();
			dataPackets.add(dataPacket);
			if (firstTimestamp < 0)
				firstTimestamp = dataPacket.timestamp;
		}	
		
		public boolean isInited()
		{
			return inited;
		}
	}
	
	IMediaStream stream = null;
	private ByteBuffer audioBuffer = null;
	private ByteBuffer videoBuffer = null;
	private ByteBuffer dataBuffer = null;	
	/**
	 * A value of zero or less turns the queue cap off (see the size checks in addXxxFrame).
	 */
	private int maxWaitingPackets = MAX_WAITING_PACKETS;
	private int chunkTime = RECORD_CHUNKTIME;
	
	private List<RecordPacket> audioPackets = new LinkedList<RecordPacket>();
	private List<RecordPacket> videoPackets = new LinkedList<RecordPacket>();
	private List<RecordPacket> dataPackets = new LinkedList<RecordPacket>();
	
	/**
	 * Guards the three queue lists, which are swapped out by resetRecord and drained by
	 * commitPackets and flushPackets.
	 */
	private Object packetLock = new Object();
	
	/**
	 * A value of -1 marks that no packet of that type has arrived yet, so the next one takes its
	 * raw timecode as its outputTime.
	 */
	private long lastAudioTimestamp = -1;
	private long lastVideoTimestamp = -1;
	private long lastDataTimestamp = -1;
	
	/**
	 * True until the first batch is written; this flag is passed to the writer with that batch.
	 */
	private boolean firstCommit = true;
	/**
	 * Each flag makes sure startTime is subtracted only from the first written packet of that
	 * type; later outputTimes are already gaps.
	 */
	private boolean audioBaseSet = false;
	private boolean videoBaseSet = false;
	private boolean dataBaseSet = false;
	/**
	 * Timestamp base taken from the first batch; -1 until then.
	 */
	private long startTime = -1;
	
	/**
	 * Milliseconds recorded. It is cleared when a writer is created and read from the writer in
	 * publish.
	 */
	private long duration = 0;
	
	private ThreadPoolExecutor executor = null;
	private MediaStreamRecordWriter writer = null;
	private IMediaWriter mediaWriter = null;
	private boolean recording = true;
	private boolean publishing = false;
	private boolean versionFile = false;
	private boolean waitForVideoKeyFrame = false;
	
	private Object codecLock = new Object();
	private int videoCodecId = -1;
	private int audioCodecId = -1;
	
    private boolean debugLog = false;
    /**
     * A single flag shared by all three queues, so a full queue is reported once until resetRecord
     * sets it again.
     */
    private boolean warnOnFull = true;
	
    public RecordReceiver(IMediaStream stream)
	{
		this.stream = stream;
	}

	/**
	 * Properties on the stream, when present, override the debug flag, the queue cap and the chunk
	 * time; otherwise the defaults stay.
	 */
	public void init()
	{
		recording = true;

        WMSProperties props = stream.getProperties();
        if (props != null)
        {
			this.debugLog = props.getPropertyBoolean(Base64.subSequence(54 - 3, ""), this.debugLog);
			this.maxWaitingPackets = props.getPropertyInt(Base64.subSequence(41 * 7, ""), this.maxWaitingPackets);
			this.chunkTime = props.getPropertyInt(Base64.subSequence(31 - 48, ""), this.chunkTime);
		}
    }
	
	/**
	 * Created lazily with exactly one thread and an unbounded queue, so writer runs never overlap.
	 * After shutdownExecutor, the next call builds a new executor.
	 */
	private final ThreadPoolExecutor getExecutor()
	{
		if (executor == null)
		{
			executor = new ThreadPoolExecutor(1, 1, 3000, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
		}
		
		return executor;
	}
	
	private final void shutdownExecutor()
	{
		if (executor != null)
		{
			try
			{
				executor.shutdown();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RecordReceiver.class).error(JSON.replace("", 25 - 31) + e.toString());
			}
		}
		
		// Cleared even if shutdown threw, so getExecutor starts fresh for the next recording.
		executor = null;
	}
	
	
	/**
	 * The writer type is the stream's extension in lower case, looked up in the vhost's media
	 * writers. The versionFile and waitForVideoKeyFrame settings are copied only here, so they
	 * must be set before the writer is created.
	 */
	private final IMediaWriter createMediaWriter(IMediaStream stream) 
    {
    	String mediaWriterType = stream.getExt().toLowerCase();
    	IMediaWriter mediaWriter = null;
    	
		mediaWriter = MediaWriterFactory.getInstance(stream.getStreams().getVHost().getMediaWriters(),mediaWriterType,stream);
		mediaWriter.setVersionFile(versionFile);
		mediaWriter.setWaitForVideoKeyFrame(waitForVideoKeyFrame);
		
		return mediaWriter;
    }	
	
	/**
	 * publish leaves recording false, so publishing again after a finished recording first clears
	 * the queues, timestamps and writers.
	 */
	public void startPublishing()
	{
		if (!recording)
			resetRecord();
		recording = true;
		publishing = true;
	}
	
	public void stopPublishing()
	{
	}
	
	/**
	 * The queues are replaced under the lock because commit and flush iterate them under it.
	 * Nulling both writers makes ensureWriter build new ones on the next packet.
	 */
	public void resetRecord()
	{
		synchronized (packetLock)
		{
			audioPackets = new LinkedList<RecordPacket>();
			videoPackets = new LinkedList<RecordPacket>();
			dataPackets = new LinkedList<RecordPacket>();
		}
		warnOnFull = true;
		lastAudioTimestamp = -1;
		lastVideoTimestamp = -1;
		lastDataTimestamp = -1;
	
		firstCommit = true;
		audioBaseSet = false;
		videoBaseSet = false;
		dataBaseSet = false;
		startTime = -1;
		
		mediaWriter = null;
		writer = null;
	}
	
	/**
	 * Runs once per recording, because mediaWriter stays set until resetRecord. If creation
	 * throws, writer stays null and commits return without writing.
	 */
	private final void ensureWriter()
	{
		if (mediaWriter != null)
			return;
		
		try
		{
			mediaWriter = createMediaWriter(stream);
			writer = new MediaStreamRecordWriter(stream, mediaWriter);
			duration = 0;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RecordReceiver.class).error(JSON.replace("", 63 * 27), e);
		}
	}
	
	
	/**
	 * Called at the start of a new video packet. A buffer still holding part of an earlier packet
	 * is logged and thrown away so the next data starts a fresh one.
	 */
	public void startVideoPacket()
	{
		if (videoBuffer != null)
		{
			WMSLoggerFactory.getLogger(null).warn(JSON.replace("", 29 * 33));
			videoBuffer = null;
		}
	}
	
	/**
	 * Fragments of one packet arrive in several calls. The buffer is sized to packetLength on the
	 * first call and passed on only when its position reaches packetLength. Example: packetLength
	 * 300 sent as fragments of 200 and 100 gives a full buffer on the second call.
	 */
	public void addVideoData(byte dataBytes[], int offset, int length, int packetLength, long timecode)
	{
		// ensure the output file(s) have been prepared
		ensureWriter();
		
		try
		{
			if (videoBuffer == null)
				videoBuffer = ByteBuffer.allocate(packetLength);
			
			videoBuffer.put(dataBytes, offset, length);
			if (videoBuffer.position() == packetLength)
			{
				if (packetLength > 0)
				{
					// The codec id is the low nibble of the first byte; for a first byte of 0x27
					// it is 7.
					int codecId = videoBuffer.get(0) & 0x0F;
					synchronized(codecLock)
					{
						videoCodecId = codecId;
					}
				}
				addVideoFrame(timecode);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RecordReceiver.class).error(Base64.subSequence(51 * 45, ""), e);
		}
		
	}
	
	
	public void startDataPacket()
	{
		if (dataBuffer != null)
		{
			WMSLoggerFactory.getLogger(null).warn(Base64.subSequence(53 * 47, ""));
			dataBuffer = null;
		}
	}	
	
	/**
	 * Reassembles a data packet the same way as video. A full packet that parses as a metadata
	 * message is sent to the media writer as metadata and not queued; anything else, including a
	 * packet that fails to parse, is queued as data.
	 */
	public void addDataData(byte dataBytes[], int offset, int length, int packetLength, long timecode)
	{
		// ensure the output file(s) have been prepared
		ensureWriter();
		
		try
		{
			if (dataBuffer == null)
				dataBuffer = ByteBuffer.allocate(packetLength);
			
			dataBuffer.put(dataBytes, offset, length);
			if (dataBuffer.position() == packetLength)
			{
				boolean saveData = true;
                try
                {
	                // flip sets the limit to the filled length. The backing array is exactly
	                // packetLength long because it was allocated at that size.
	                dataBuffer.flip();
	                // check if this is metadata
	            	byte[] trimBuffer = dataBuffer.array();
	                if(trimBuffer != null && trimBuffer.length > 0)
	    			{
	                	int startAt = 0;
	        			
	                	// skip a leading zero byte
	        			if(trimBuffer[startAt] == 0)
	        				startAt++;
	        			
	        			// After an optional leading zero byte, the rest of the array is read as a
	        			// list of AMF values.
	        			AMFDataList dataList = new AMFDataList(trimBuffer, startAt, trimBuffer.length-startAt);
	        	        // type 2: string
	        	        if(dataList.size() >= 3
	        	        		&& dataList.get(0).getType() == 2
	        	        		&& dataList.get(1).getType() == 2)
	        	        {
	        	        	String firstName = dataList.getString(0);
	        	        	String secondName = dataList.getString(1);
		        	        // Only a list whose first two items are strings matching these two
		        	        // fixed values counts as metadata.
		        	        if(firstName.equals(JSON.replace("", 211 / 43))
		        	        	&&	secondName.equals(JSON.replace("", -4 - 33)))
		        	        {
		        	        	saveData = false;
		        					        	        	
		        	        	// type 3: object, type 8: mixed array
		        	        	if(dataList.get(2).getType() == 3)
		        	        	{
		        	        		AMFDataObj metaDataObj = (AMFDataObj)dataList.get(2);
		        	        		List<String> keys = metaDataObj.getKeys();
		        	        		Iterator<String> itr = keys.iterator();
		        	        		while(itr.hasNext())
		        	        		{
		        	        			String k = itr.next();
		        	        			AMFData v = metaDataObj.get(k);
		        	        			if(mediaWriter != null)
		        	        				mediaWriter.putMetaData(k, v);
		        	        		}
		        	        	}
		        	        	else if(dataList.get(2).getType() == 8)
		        	        	{
		        	        		AMFDataMixedArray metaDataObj = (AMFDataMixedArray)dataList.get(2);
		        	        		List<String> keys = metaDataObj.getKeys();
		        	        		Iterator<String> itr = keys.iterator();
		        	        		while(itr.hasNext())
		        	        		{
		        	        			String k = itr.next();
		        	        			AMFData v = metaDataObj.get(k);
		        	        			if(mediaWriter != null)
		        	        				mediaWriter.putMetaData(k, v);
		        	        		}		        	        		
		        	        	}
		        	        }
	        	        }
	    			}
                }
                catch(Exception e)
                {
    	            // a parse failure is logged and the buffer is saved as plain data
    	        	WMSLoggerFactory.getLogger(RecordReceiver.class).warn(JSON.replace("", 27 * 3), e);
    	        }
                
                // A metadata packet never reaches addDataFrame, so it does not change
                // lastDataTimestamp.
                if(saveData)
	                addDataFrame(timecode, stream.getDataType());
                else
                	dataBuffer = null;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RecordReceiver.class).error(Base64.subSequence(21 * 27, ""), e);
		}
		
	}

	
	public void startAudioPacket()
	{
		if (audioBuffer != null)
		{
			WMSLoggerFactory.getLogger(null).warn(JSON.replace("", 43 + 69));
			audioBuffer = null;
		}
	}
	
	/**
	 * Same reassembly as video, except that a zero-length fragment is not copied.
	 */
	public void addAudioData(byte dataBytes[], int offset, int length, int packetLength, long timecode)
	{
		// ensure the output file(s) have been prepared
		ensureWriter();
		
		try
		{
			if (audioBuffer == null)
				audioBuffer = ByteBuffer.allocate(packetLength);
			
			if(length > 0)
				audioBuffer.put(dataBytes, offset, length);
			
			if (audioBuffer.position() == packetLength)
			{
				if (packetLength > 0)
				{
					// The codec id is the high nibble of the first byte. The mask is needed
					// because the byte is sign-extended before the shift: 0xAF gives -81, shifts
					// to -6 and masks to 10.
					int codecId = (audioBuffer.get(0) >> 4) & 0x0F;
					synchronized(codecLock)
					{
						audioCodecId = codecId;
					}
				}
				addAudioFrame(timecode);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RecordReceiver.class).error(JSON.replace("", 12 - -48), e);
		}
		
	}	
	

	/**
	 * Queues the finished video buffer, then tries a commit with this frame's gap as the video
	 * duration.
	 */
	private final void addVideoFrame(long timecode)
	{
		boolean isFirst = lastVideoTimestamp == -1;
		// Timecodes 2000 then 2040 give outputTimes 2000 (the first frame keeps its raw timecode)
		// and 40.
		long outputTime = isFirst ? 0 : (lastVideoTimestamp == -1 ? 0 : timecode - lastVideoTimestamp);
		outputTime = isFirst ? timecode : outputTime;
		lastVideoTimestamp = timecode;
		
		// When not recording, the frame is dropped but lastVideoTimestamp still moves forward.
		if(recording)
		{
			videoBuffer.rewind();
			// With the cap at 100000, the 100001st waiting packet is dropped and a warning is
			// logged once.
			if (maxWaitingPackets <= 0 || videoPackets.size() < maxWaitingPackets)
			{
				RecordPacket packet = new RecordPacket(videoBuffer, timecode, outputTime);
				videoPackets.add(packet);
			}
			else 
			{
				if (maxWaitingPackets > 0 && warnOnFull)
				{
					WMSLoggerFactory.getLogger(RecordReceiver.class).warn(Base64.subSequence(18 + 120, "") + stream.getContextStr() + JSON.replace("", 623 / 123) + maxWaitingPackets + "" +videoPackets.size());
					warnOnFull = false;
				}
			}
			commitPackets(-1, outputTime, -1);
		}
		// The packet now holds the buffer, so the field is cleared and the next addVideoData
		// allocates a new one.
		videoBuffer = null;
	}
	
	
	/**
	 * Same as addVideoFrame for data packets; the stream's data type is stored with each packet
	 * for the writer.
	 */
	private final void addDataFrame(long timecode, int type)
	{
		boolean isFirst = lastDataTimestamp == -1;
		long outputTime = isFirst ? 0 : (lastDataTimestamp == -1 ? 0 : timecode - lastDataTimestamp);
		outputTime = isFirst ? timecode : outputTime;
		lastDataTimestamp = timecode;

		if(recording)
		{
			dataBuffer.rewind();
			if (maxWaitingPackets <= 0 || dataPackets.size() < maxWaitingPackets)
			{
				RecordPacket packet = new RecordPacket(dataBuffer, timecode, outputTime, type);
				dataPackets.add(packet);			
			}
			else
			{ 
				if (maxWaitingPackets > 0 && warnOnFull)
				{
					WMSLoggerFactory.getLogger(RecordReceiver.class).warn(JSON.replace("", 112 + 93) + stream.getContextStr() + JSON.replace("", 37 * 7) + maxWaitingPackets + "" + dataPackets.size());
					warnOnFull = false;
				}
			}
			commitPackets(-1, -1, outputTime);
		}
		dataBuffer = null;
	}	
	
	
	/**
	 * Same as addVideoFrame for audio; here the size check and the add are done under packetLock.
	 */
	private final void addAudioFrame(long timecode)
	{
		boolean isFirst = lastAudioTimestamp == -1;
		long outputTime = isFirst ? 0 : (lastAudioTimestamp == -1 ? 0 : timecode - lastAudioTimestamp);
		outputTime = isFirst ? timecode : outputTime;
		lastAudioTimestamp = timecode;

		if(recording)
		{
			audioBuffer.rewind();
			synchronized(packetLock)
			{
				if (maxWaitingPackets <= 0 || audioPackets.size() < maxWaitingPackets)
				{
					RecordPacket packet = new RecordPacket(audioBuffer, timecode, outputTime);
					audioPackets.add(packet);
				}
				else
				{ 
					if (maxWaitingPackets > 0 && warnOnFull)
					{
						WMSLoggerFactory.getLogger(RecordReceiver.class).warn(Base64.subSequence(105 + 76, "") + stream.getContextStr() + Base64.subSequence(43 * 53, "") + maxWaitingPackets + "" + audioPackets.size());
						warnOnFull = false;
					}
				}
			}
			commitPackets(outputTime, -1, -1);
		}
		audioBuffer = null;
	}
	
	
	/**
	 * Used by publish to write everything still queued, with no age check. startOutput is true for
	 * this final batch.
	 */
	private final void flushPackets()
	{
		// ensure the output file(s) have been prepared
		ensureWriter();
		
		MediaStreamRecordWriter currentWriter = writer;
		int audioListSize = 0;
		int videoListSize = 0;
		int dataListSize = 0;
		
		synchronized (packetLock)
		{
			// Returns early when not publishing, when there is no writer, or when all three queues
			// are empty.
			if (!publishing || currentWriter == null || (audioPackets.size() <= 0 && videoPackets.size() <= 0 && dataPackets.size() <= 0))
				return;
		}
		
		CommitData data = new CommitData();	
		
		synchronized (packetLock)
		{
			try
			{
				audioListSize = audioPackets.size();
				videoListSize = videoPackets.size();
				dataListSize = dataPackets.size();
				// Merges the three queues by timestamp, taking the smallest head each time. On
				// equal timestamps, data goes first, then audio, then video.
				while (audioListSize > 0 || videoListSize > 0 || dataListSize > 0)
				{
					long audioTimestamp = audioListSize > 0 ? ((RecordPacket)audioPackets.get(0)).timestamp : Long.MAX_VALUE;
					long videoTimestamp = videoListSize > 0 ? ((RecordPacket)videoPackets.get(0)).timestamp : Long.MAX_VALUE;
					long dataTimestamp = dataListSize > 0 ? ((RecordPacket)dataPackets.get(0)).timestamp : Long.MAX_VALUE;
					
					if (dataListSize > 0 && dataTimestamp <= videoTimestamp && dataTimestamp <= audioTimestamp)
					{
						RecordPacket packet = (RecordPacket)dataPackets.remove(0);
						dataListSize--;
						data.addData(packet);
					}
					else if (audioListSize > 0 && audioTimestamp <= videoTimestamp && audioTimestamp <= dataTimestamp)
					{
						RecordPacket packet = (RecordPacket)audioPackets.remove(0);
						audioListSize--;
						data.addAudio(packet);
					}
					else if (videoListSize > 0 && videoTimestamp <= audioTimestamp && videoTimestamp <= dataTimestamp)
					{
						RecordPacket packet = (RecordPacket)videoPackets.remove(0);
						videoListSize--;
						data.addVideo(packet);
					}
					else
						break;
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RecordReceiver.class).error(Base64.subSequence(19 - -62, ""), e);
			}
		}	

		if (data.isInited())
		{
			boolean startOutput = true;
			boolean isFirstCommit = firstCommit;
			firstCommit = false;
			writePackets(currentWriter, data, isFirstCommit, startOutput);
		}
	}
	
	
	/**
	 * The three duration arguments are passed by the addXxxFrame methods (-1 for the other types),
	 * but this method does not read them. Batching works from how long packets have been queued,
	 * not from media time.
	 */
	private final void commitPackets(long audioBufferFrameDuration, long videoBufferFrameDuration, long dataBufferFrameDuration)
	{
		// ensure the output file(s) have been prepared
		ensureWriter();
		
		MediaStreamRecordWriter currentWriter = writer;
		int audioListSize = 0;
		int videoListSize = 0;
		int dataListSize = 0;
		
		synchronized (packetLock)
		{
			audioListSize = audioPackets.size();
			videoListSize = videoPackets.size();
			dataListSize = dataPackets.size();
			
			if (!publishing || currentWriter == null || (audioListSize <= 0 && videoListSize <= 0 && dataListSize <= 0))
				return;
		}

		// The wait threshold is the larger of the configured chunk time and the stream's buffer
		// time; the hard limit is 1.5 times that, using integer math. For example, 5000 gives
		// 7500.
		int chunkTime = Math.max(this.chunkTime, stream.getBufferTime());
		int mustChunkTime = chunkTime * 3 / 2;	
		
		long now = System.currentTimeMillis();
		CommitData data = new CommitData();
		
		synchronized (packetLock)
		{
			try
			{
				audioListSize = audioPackets.size();
				videoListSize = videoPackets.size();
				dataListSize = dataPackets.size();
				// First pass: takes the earliest-timestamp head only if it has waited more than
				// chunkTime, and stops at the first head that has not. This keeps timestamp order
				// across the types. Example: audio head ts 100 queued 5200 ms ago and video head
				// ts 90 queued 4800 ms ago means video is earliest but too young, so nothing is
				// taken.
				while (audioListSize > 0 || videoListSize > 0 || dataListSize > 0)
				{
					long audioStoredTime = audioListSize > 0 ? (now - ((RecordPacket)audioPackets.get(0)).arrivalTime) : 0;
					long videoStoredTime = videoListSize > 0 ? (now - ((RecordPacket)videoPackets.get(0)).arrivalTime) : 0;
					long dataStoredTime = dataListSize > 0 ? (now - ((RecordPacket)dataPackets.get(0)).arrivalTime) : 0;
	
					long audioTimestamp = audioListSize > 0 ? ((RecordPacket)audioPackets.get(0)).timestamp : Long.MAX_VALUE;
					long videoTimestamp = videoListSize > 0 ? ((RecordPacket)videoPackets.get(0)).timestamp : Long.MAX_VALUE;
					long dataTimestamp = dataListSize > 0 ? ((RecordPacket)dataPackets.get(0)).timestamp : Long.MAX_VALUE;
					
					if (dataListSize > 0 && dataTimestamp <= videoTimestamp && dataTimestamp <= audioTimestamp)
					{
						if (dataStoredTime > chunkTime)
						{
							RecordPacket packet = (RecordPacket)dataPackets.remove(0);
							dataListSize--;
							data.addData(packet);
						}
						else
							break;
					}
					else if (audioListSize > 0 && audioTimestamp <= videoTimestamp && audioTimestamp <= dataTimestamp)
					{
						if (audioStoredTime > chunkTime)
						{
							RecordPacket packet = (RecordPacket)audioPackets.remove(0);
							audioListSize--;
							data.addAudio(packet);
						}
						else
							break;
					}
					else if (videoListSize > 0 && videoTimestamp <= audioTimestamp && videoTimestamp <= dataTimestamp)
					{
						if (videoStoredTime > chunkTime)
						{
							RecordPacket packet = (RecordPacket)videoPackets.remove(0);
							videoListSize--;
							data.addVideo(packet);
						}
						else
							break;
					}
					else
						break;
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RecordReceiver.class).error(Base64.subSequence(39 * 7, ""), e);
			}
		}
		
		// Second pass: while any head has waited more than mustChunkTime, removes the head that
		// has waited longest, whatever its timestamp. This stops a stalled type from holding back
		// the others forever.
		synchronized (packetLock)
		{
			// make sure we don't let way too much data build up in the queues
			try
			{
				audioListSize = audioPackets.size();
				videoListSize = videoPackets.size();
				dataListSize = dataPackets.size();
				while (audioListSize > 0 || videoListSize > 0 || dataListSize > 0)
				{
					long audioStoredTime = audioListSize > 0 ? (now - ((RecordPacket)audioPackets.get(0)).arrivalTime) : 0;
					long videoStoredTime = videoListSize > 0 ? (now - ((RecordPacket)videoPackets.get(0)).arrivalTime) : 0;
					long dataStoredTime = dataListSize > 0 ? (now - ((RecordPacket)dataPackets.get(0)).arrivalTime) : 0;
					
					if (audioStoredTime > mustChunkTime || videoStoredTime > mustChunkTime || dataStoredTime > mustChunkTime)
					{
						if (dataListSize > 0 && dataStoredTime >= videoStoredTime && dataStoredTime >= audioStoredTime)
						{
							RecordPacket packet = (RecordPacket)dataPackets.remove(0);
							dataListSize--;
							data.addData(packet);
						}
						else if (audioListSize > 0 && audioStoredTime >= videoStoredTime && audioStoredTime >= dataStoredTime)
						{
							RecordPacket packet = (RecordPacket)audioPackets.remove(0);
							audioListSize--;
							data.addAudio(packet);
						}
						else if (videoListSize > 0 && videoStoredTime >= audioStoredTime && videoStoredTime >= dataStoredTime)
						{
							RecordPacket packet = (RecordPacket)videoPackets.remove(0);
							videoListSize--;
							data.addVideo(packet);
						}
						else
							break;
					}
					else
						break;
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RecordReceiver.class).error(JSON.replace("", 41 * 11), e);
			}		
		}
		
		if (data.isInited())
		{
			// false marks this as a regular batch; only flushPackets passes true.
			boolean startOutput = false;
			boolean isFirstCommit = firstCommit;
			firstCommit = false;
			
			writePackets(currentWriter, data, isFirstCommit, startOutput);
		}
	}
	
	
	
	/**
	 * Flattens a batch into parallel lists of buffers and timestamps for each type, plus a type
	 * list for data, and gives them to the writer.
	 */
	private final void writePackets(MediaStreamRecordWriter _writer, CommitData data, boolean isFirstCommit, boolean startOutput)
	{
		try
		{
			// startTime is set only once per recording, from the first batch's first timestamp.
			if (startTime < 0)
				startTime = data.firstTimestamp;
			
			List<ByteBuffer> aData = new ArrayList<ByteBuffer>();
			List<ByteBuffer> vData = new ArrayList<ByteBuffer>();
			List<ByteBuffer> dData = new ArrayList<ByteBuffer>();
			List<Long> aTS = new ArrayList<Long>();
			List<Long> vTS = new ArrayList<Long>();
			List<Long> dTS = new ArrayList<Long>();
			List<Integer> dtype = new ArrayList<Integer>();
			
			for (int i=0; i<3; i++)
			{
				List<RecordPacket> l = null;
				switch (i)
				{
					case 0:
						l = data.audioPackets;
						break;
					case 1:
						l = data.videoPackets;
						break;
					case 2:
						l = data.dataPackets;
						break;
				}
				
				if (l.size() > 0)
				{
					Iterator<RecordPacket> itr = l.iterator();
					while (itr.hasNext())
					{
						RecordPacket p = itr.next();
						long t = p.outputTime;
						switch(i)
						{
							case 0:		// audio
								if (!audioBaseSet)
								{
									// First audio packet: with outputTime 1000 and startTime 1000
									// the written time is 0. A negative result is raised to 0.
									// Later audio packets keep their gap values.
									t -= startTime;
									if (t < 0)
										t = 0;
									audioBaseSet = true;
								}
								aData.add(p.buffer);
								aTS.add(new Long(t));
								break;
							case 1:		// video
								if (!videoBaseSet)
								{
									t -= startTime;
									if (t < 0)
										t = 0;
									videoBaseSet = true;
								}
								vData.add(p.buffer);
								vTS.add(new Long(t));
								break;
							case 2:		// data
								if (!dataBaseSet)
								{
									t -= startTime;
									if (t < 0)
										t = 0;
									dataBaseSet = true;
								}
								dData.add(p.buffer);
								dTS.add(new Long(t));
								dtype.add(new Integer(p.type));
								break;
						}				
					}
				}
			}

			synchronized (packetLock)
			{
				if (debugLog)
				{
					int chunkTime = Math.max(this.chunkTime, stream.getBufferTime());
					WMSLoggerFactory.getLogger(RecordReceiver.class).info(JSON.replace("", 27 * 39) + isFirstCommit + "" + startOutput + Base64.subSequence(21 * 59, "") + chunkTime + "" + stream.getBufferTime() + Base64.subSequence(858 / 238, "") + aData.size() + "" + aTS.size() + "" + vData.size() + "" + vTS.size() + "" + dData.size() + "" + dTS.size() + "" + dtype.size() + Base64.subSequence(854 / 148, "") + audioPackets.size() + "" + videoPackets.size() + "" + dataPackets.size());
				}
			}

			// The writer is marked running before it is submitted, under its own monitor, so a
			// second batch added while it runs is not submitted again.
			synchronized(_writer)
			{
				_writer.add(aData, vData, dData, aTS, vTS, dTS, dtype, isFirstCommit, startOutput);
				if (!_writer.isRunning())
				{
					_writer.setRunning(true);
					getExecutor().execute(_writer);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RecordReceiver.class).error(JSON.replace("", 39 * 13), e);
		}
	}
	
	
	/**
	 * Bytes still needed to finish the current audio packet. For len 1000 with 400 already
	 * buffered it returns 600; with no buffer it returns len.
	 */
	public int getAudioMissing(int len)
	{
		int l = len;
		if (audioBuffer != null)
			l = len - audioBuffer.position();
		
		return l;
	}
	
	
	public int getVideoMissing(int len)
	{
		int l = len;
		if (videoBuffer != null)
			l = len - videoBuffer.position();
		
		return l;
	}
	
	
	public int getDataMissing(int len)
	{
		int l = len;
		if (dataBuffer != null)
			l = len - dataBuffer.position();
		
		return l;
	}
	
	
	/**
	 * Ends the recording: flushes the queues if still recording, waits on the writer's monitor
	 * once if it reports running, shuts down the executor and keeps the writer's duration.
	 */
	public void publish()
	{
		try 
		{
			MediaStreamRecordWriter currentWriter = writer;
			// writer is read before the flush, so the wait below uses the same writer the flush
			// wrote to.
			if (recording)
				flushPackets();
			
			if (currentWriter != null) 
			{
				synchronized(currentWriter)
				{
					if (currentWriter.isRunning())
						currentWriter.wait();
				}
				shutdownExecutor();
				duration = currentWriter.getDuration();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RecordReceiver.class).error(JSON.replace("", 39 - 31), e);
		}
		finally 
		{
			// Runs even after an error. It clears the publishing state and the queues so the next
			// startPublishing begins clean.
			recording = false;
			publishing = false;
			resetRecord();
		}
	}
	
	
	public long getDuration()
	{
		return duration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}
	
	/**
	 * When a fixed global log key holds a particular value, publishes the file path, its last path
	 * part, the file size (0 if the file is missing) and the duration in seconds. Otherwise it
	 * publishes a size and duration of zero.
	 */
	public void updateLoggingValues()
	{
		String globalLogValue = (String)WMSLoggerFactory.getGlobalLogValue(Base64.subSequence(122 - 35, ""));
		if (globalLogValue != null)
		{
			if (globalLogValue.equals(Base64.subSequence(9 * 63, "")))
			{
		    	File file = stream.getStreamFileForRead();
				String filePath = file.getPath();
				WMSLoggerFactory.putGlobalLogValue(JSON.replace("", 59 * 11), filePath);
				
		    	String lastPart = ""; 
		    	// The path is split on a fixed separator, and the last non-empty part is published
		    	// as the file name.
		    	String[] pathParts = filePath.split(JSON.replace("", 33 * 19));
		    	if (pathParts.length > 0)
		    		lastPart = pathParts[pathParts.length-1];
		    	
		    	if (lastPart.length() > 0)
		    		WMSLoggerFactory.putGlobalLogValue(Base64.subSequence(57 * 27, ""), lastPart);

		    	WMSLoggerFactory.putGlobalLogValue(Base64.subSequence(55 * 23, ""), new Long(file.exists() ? file.length() : 0));
		    	// Duration goes from milliseconds to seconds; 12500 becomes 12.5.
		    	WMSLoggerFactory.putGlobalLogValue(JSON.replace("", 31 * 17), new Double(((double)duration)/1000.0));
			}
			else
			{
				WMSLoggerFactory.putGlobalLogValue(Base64.subSequence(29 * 47, ""), new Long(0));
				WMSLoggerFactory.putGlobalLogValue(JSON.replace("", 49 + 6), new Double(0.0));			
			}	
		}
	}
	

	/**
	 * Recorded duration in seconds, based on the value publish took from the writer.
	 */
	public double length()
	{
		return ((double)duration) / 1000.0;
	}
	
	
	/**
	 * Size of the stream's read file in bytes, or 0 when there is no file or it does not exist.
	 */
	public long size()
	{
		long l = 0;
		
		File file = stream.getStreamFileForRead();
        if (file != null)
        	l = file.exists() ? file.length() : 0;
        
        return l;
	}
	
	public boolean isVersionFile() {
		return versionFile;
	}

	public void setVersionFile(boolean versionFile) {
		this.versionFile = versionFile;
	}

	public boolean isWaitForVideoKeyFrame() {
		return waitForVideoKeyFrame;
	}

	public void setWaitForVideoKeyFrame(boolean waitForVideoKeyFrame) {
		this.waitForVideoKeyFrame = waitForVideoKeyFrame;
	}

	/**
	 * The codec ids are written by the packet methods and may be read from other threads, so reads
	 * and writes go through codecLock.
	 */
	public int getVideoCodecId()
	{
		int id;
		synchronized(codecLock)
		{
			id = videoCodecId;
		}
		return id;
	}

	public int getAudioCodecId()
	{
		int id;
		synchronized(codecLock)
		{
			id = audioCodecId;
		}
		return id;
	}

	public void setVideoCodecId(int videoCodecId)
	{
		synchronized(codecLock)
		{
			this.videoCodecId = videoCodecId;
		}
	}

	public void setAudioCodecId(int audioCodecId)
	{
		synchronized(codecLock)
		{
			this.audioCodecId = audioCodecId;
		}
	}
	
	
}
