/*
 * Records a live stream into FLV files. A worker thread calls work repeatedly; each call takes the
 * stream's play packets under writeLock, skips those already handled by sequence number, chooses a
 * start packet, filters and retimes audio, video and data packets, and writes them as FLV chunks.
 * startRecording resolves the output path and version naming, opens the file, writes the header
 * and starts the worker; stopRecording and workStop end it. A segment is split by size, by
 * duration, by a pending split request or by a timestamp discontinuity; each split finalizes the
 * closed file with its duration and header flags before the next one opens. Publish and unpublish
 * events reopen and close the current file.
 */
package com.lanteza.wms.livestreamrecord.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediawriter.MediaWriterStatus;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.crontab.CrontabEvent;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.MutableDateTime;

public class LiveStreamRecorderFLV extends LiveStreamRecorderBase
{
	private static final Class<LiveStreamRecorderFLV> logClass = LiveStreamRecorderFLV.class;

	private FileOutputStream outputStream = null;
	/**
	 * Added to each packet's offset from segmentStartTimecode to form the written timecode; when
	 * appending it holds the file's last timecode, so new tags continue after it.
	 */
	private long timecodeOffset = 0;
	/**
	 * Absolute timecode of the packet the current segment starts at; -1 means work has not chosen
	 * a start yet and will scan for one.
	 */
	private long segmentStartTimecode = -1;
	/**
	 * While true, video packets are dropped until a key frame arrives.
	 */
	private boolean awaitingKeyFrame = true;
	/**
	 * Sequence number of the last packet work looked at; the next call starts at the packet after
	 * it.
	 */
	private long lastSeq = -1;
	/**
	 * Last timecode written to the file, or -1 when nothing has been written; closeFile turns it
	 * into the stored duration.
	 */
	private long currentTimecode = -1;
	/**
	 * Counts from the backward start scan; they build up across work calls until resetState or
	 * startRecording clears them.
	 */
	private int videoFrameCount = 0;
	private int packetCount = 0;
	/**
	 * True until the segment's first audio or video packet is handled; closeFile reads the cleared
	 * flags to set the header's audio and video bits.
	 */
	private boolean audioConfigPending = true;
	private boolean videoConfigPending = true;
	/**
	 * Set once any video packet is seen and not cleared by resetState or startRecording; while
	 * false, audio packets may trigger a segment split.
	 */
	private boolean sawVideo = false;
	/**
	 * Makes the write-complete and segment-end notifications fire once per opened file.
	 */
	private boolean writeCompletePending = true;
	/**
	 * Metadata from startRecording, reused for the header of every later segment.
	 */
	private Map<String, Object> metaData = null;
	/**
	 * Timecodes of the last written audio, video and data packets; an older packet of the same
	 * kind is dropped, and -1 turns the check off.
	 */
	private long lastAudioTimecode = -1;
	private long lastVideoTimecode = -1;
	private long lastCuePointTimecode = -1;
	/**
	 * Drops since the last good write of that kind; more than 10 forces a split.
	 */
	private int droppedAudioCount = 0;
	private int droppedVideoCount = 0;
	/**
	 * True means the next out-of-order packet of that kind is logged; cleared after one warning so
	 * repeats stay quiet.
	 */
	private boolean audioDropWarned = true;
	private boolean videoDropWarned = true;
	/**
	 * Header flags read from an existing file when appending, OR'ed into the flags closeFile
	 * writes.
	 */
	private byte headerFlags = 0;
	/**
	 * Result of the most recent writeChunk, checked after each packet.
	 */
	private MediaWriterStatus writeStatus = null;
	
	/**
	 * Closes the stream under writeLock and, only if the close succeeded, patches the file with
	 * the duration in seconds from currentTimecode (12500 ms gives 12.5) and the header flags;
	 * both are skipped when nothing was written. Callers that reset state must call this first,
	 * because it reads currentTimecode and the config flags.
	 */
	private final void closeFile()
	{
		boolean success = false;
		synchronized (writeLock)
		{
			if (outputStream != null)
			{
				try
				{
					outputStream.close();
					success = true;
				}
				catch (Exception e)
				{
					setRecorderState(-1, e.getLocalizedMessage());
					WMSLoggerFactory.getLogger(logClass).error(contextStr + JSON.replace("", -58 - 1), e);
				}
			}
			outputStream = null;
		}
		
		if (success)
		{
			File file = new File(getFilePath());			
			if (currentTimecode != -1)
			{
				double duration = currentTimecode / 1000.0;
				if (file.exists())
				{
					FLVUtils.writeDuration(file, duration);
					byte headerFlags = 0;
					// FLV header flags: 4 = has audio, 1 = has video
					if (!audioConfigPending)
						headerFlags |= 4;
					if (!videoConfigPending)
						headerFlags |= 1;
					// Merges the appended file's flags with this session's, e.g. a stored 1 plus
					// audio config written here gives 5.
					FLVUtils.writeHeaderFlags(file, (byte)(this.headerFlags | headerFlags));
				}
			}
			
			// openFile sets writeCompletePending again, so listeners hear once per file.
			if (stream != null && writeCompletePending)
			{
				stream.getStreams().getAppInstance().notifyMediaWriterOnWriteComplete(stream, file);
				this.notifySegmentEnd(this);
				writeCompletePending = false;
			}
		}
	}

	/**
	 * Opens the file, in append mode when fileAppend is set, after reading its last timecode into
	 * timecodeOffset so appended tags continue from there. On failure the state becomes -1 and
	 * outputStream is not assigned by this call.
	 */
	private final void openFile(File file, boolean fileAppend)
	{
		try
		{
			if (fileAppend)
			{
	            timecodeOffset = FLVUtils.getLastTC(file);
			}
    		outputStream = new FileOutputStream(file, fileAppend);
			currentOutputFile = file.getAbsolutePath();
			this.notifySegmentStart(this);
			writeCompletePending = true;
    	}
		catch (Exception e)
		{
			setRecorderState(-1, e.getLocalizedMessage());
			WMSLoggerFactory.getLogger(logClass).error(contextStr + Base64.subSequence(-57 - 23, "") + file + Base64.subSequence(9 - 33, ""), e);
		}		
	}
	
	/**
	 * Asks the worker to quit under writeLock; when block is set, polls every millisecond until it
	 * stops running. It ends with recorder state 0 even after a sleep failure has set -1.
	 */
	private final void stopWorker(boolean block)
	{
		synchronized (writeLock)
		{
			if (worker != null)
				worker.quit();
		}			
		if (worker != null && block)
		{
			while (worker.running())
			{
				try
				{
					Thread.sleep(1);
				}
				catch (Exception e)
				{
					setRecorderState(-1, e.getLocalizedMessage());
					WMSLoggerFactory.getLogger(logClass).error(contextStr + Base64.subSequence(9 * 15, ""), e);
				}
			}
		}
		setRecorderState(0);
	}
	
	/**
	 * Used on the schedule error paths: records errorMsg as the failure state and sets path,
	 * versioning, append and split options without opening a file or starting the worker. A null
	 * filePath takes the stream's default write file; timecodeMode 1 turns on splitting at
	 * discontinuities, 2 turns it off, and any other value leaves the setting unchanged.
	 */
	private final void setupRecording(String filePath, boolean fileAppend, int timecodeMode, String errorMsg)
	{
		setRecorderState(-1, errorMsg);
		
		if (filePath == null)
			setFilePath(stream.getStreamFileForWrite(stream.getName(), Base64.subSequence(-48 - -20, ""), stream.getQueryStr()).getAbsolutePath());
		else
			setFilePath(filePath);
			
		File outputFile = new File(getFilePath());
		// currentOutputFile holds only the file name here, while openFile stores an absolute path.
		currentOutputFile = outputFile.getName();
		baseFilePath = currentOutputFile;

		setVersionFile(true);
		setAppendFile(fileAppend);
		
		if (timecodeMode == 1)
			this.setSplitOnTcDiscontinuity(true);
		else if (timecodeMode == 2)
			this.setSplitOnTcDiscontinuity(false);
	}
	    	
	public LiveStreamRecorderFLV()
	{
		super();
	}
	
	/**
	 * Writes to the stream's default file with no metadata and keeps the current discontinuity
	 * setting.
	 */
	@Override
	public void startRecording(IMediaStream stream, boolean fileAppend)
	{
		startRecording(stream, null, fileAppend, null);
	}
	
	@Override
	public void startRecording(IMediaStream stream, String filePath, boolean fileAppend)
	{
		startRecording(stream, filePath, fileAppend, null);
	}
	
	/**
	 * Split type 2 makes work switch files before a write would push the file past segmentSize;
	 * mode 1 starts a new file at timestamp discontinuities.
	 */
	@Override
	public void startRecordingSegmentBySize(IMediaStream stream, String filePath, Map<String, Object> recordMetaData, long segmentSize)
	{
		this.setSegmentSize(segmentSize);
		this.splitType = 2;
		this.setVersionFile(true);
		startRecording(stream, filePath, false, recordMetaData, 1);
	}
	
	/**
	 * Split type 3 switches files once a packet lies segmentDuration or more past the segment
	 * start.
	 */
	@Override
	public void startRecordingSegmentByDuration(IMediaStream stream, String filePath, Map<String, Object> recordMetaData, long segmentDuration)
	{
		this.setSegmentDuration(segmentDuration);
		this.splitType = 3;
		this.setVersionFile(true);
		startRecording(stream, filePath, false, recordMetaData, 1);
	}
	
	/**
	 * Split type 1 adds no size or duration check, so work switches only when splitNow is set. An
	 * empty schedule, or one the cron parser rejects, records an error and returns without
	 * recording.
	 */
	@Override
	public void startRecordingSegmentBySchedule(IMediaStream stream, String filePath, Map<String, Object> metaData, String segmentSchedule)
	{
		this.splitType = 1;
		this.setVersionFile(true);
				
		if (StringUtils.isEmpty(segmentSchedule))
		{
			WMSLoggerFactory.getLogger(logClass).warn(contextStr + JSON.replace("", 735 / 242) + segmentSchedule + JSON.replace("", 226 / 42));
			setupRecording(filePath, false, 1, contextStr + "" + JSON.replace("", 47 * 7) + segmentSchedule + Base64.subSequence(833 / 239, ""));
			return;
		}
		
		CrontabEvent cronEvent = createSegmentSchedule(segmentSchedule, this, this.isDebug());
	    // A field index of 0 or more marks the schedule field that failed to parse.
	    if (cronEvent.getErrorField() > -1)
	    {
	    	WMSLoggerFactory.getLogger(logClass).warn(contextStr + Base64.subSequence(19 * 63, "") + cronEvent.getError());
	    	setupRecording(filePath, false, 1, contextStr + "" + JSON.replace("", 75 - 42) + cronEvent.getError());
			return;
	    }
		
	    cronEvent.setLastRun();
	    cronEvent.start();
		startRecording(stream, filePath, false, metaData, 1);
	}
	
	@Override
	public void startRecording(IMediaStream stream, String filePath, boolean fileAppend, Map<String, Object> recordMetaData)
	{
		startRecording(stream, filePath, fileAppend, recordMetaData, 0);
	}
		
	/**
	 * Restarts recording on stream: stops any worker, closes the current file, resets per-session
	 * counters, resolves the output file and may version it, writes a header unless appending, and
	 * starts a daemon worker only when the file opened.
	 */
	@Override
	public void startRecording(IMediaStream stream, String filePath, boolean fileAppend, Map<String, Object> metaData, int timecodeMode)
	{
		try
		{
			// Non-blocking stop: the quit request is sent and the reference dropped without
			// waiting for the thread to end.
			stopWorker(false);
			worker = null;
			
			closeFile();
			
			this.stream = stream;
			setAppendFile(fileAppend);
			
			if (filePath == null)
    			setFilePath(stream.getStreamFileForWrite(stream.getName(), JSON.replace("", 739 / 155), stream.getQueryStr()).getAbsolutePath());
			else
				setFilePath(filePath);
			
			baseFilePath = getFilePath();
			
			recordStartTime = DateTime.now();
			segmentNumber = 0;
			
        	// A client listener is registered only when no streamRecorder owns this recorder;
        	// workStop removes it.
        	if (this.streamRecorder == null)
    		{
            	streamNotifier = new LiveStreamRecordActionNotifier(this);
            	this.stream.addClientListener(streamNotifier);
    		}

        	segmentStartTimecode = -1;
        	awaitingKeyFrame = true;
        	lastSeq = -1;
        	currentTimecode = -1;
        	timecodeOffset = 0;
        	videoFrameCount = 0;
        	packetCount = 0;

        	if (timecodeMode == 1)
				this.setSplitOnTcDiscontinuity(true);
			else if (timecodeMode == 2)
				this.setSplitOnTcDiscontinuity(false);
        	
			File outputFile = null;
			boolean hasMetaData = false;
            outputFile = new File(getFilePath());
			// Appends only for unsegmented recording to a file that exists: the last timecode and
			// header flags are read so tags continue and closeFile keeps the flags, and
			// hasMetaData skips writing a new header.
			if (isAppendFile() && outputFile.exists() && splitType == 0)
			{
	            timecodeOffset = FLVUtils.getLastTC(outputFile);
	            headerFlags = FLVUtils.getHeaderFlags(outputFile);
				hasMetaData = true;
			}
    		
			if (!hasMetaData)
			{
				
				// Without versioning the old file is deleted; with it, a segmented recording
				// always takes a versioned name and an unsegmented one does so only when the file
				// already exists.
				if (!isVersionFile())
    				try{outputFile.delete();}catch(Exception e){}
    			else if ((isVersionFile() && splitType != 0) || (splitType == 0 && outputFile.exists()))
    			{
    				// The owning streamRecorder's version delegate is used unless simple naming is
    				// asked for or there is no owner; otherwise a default delegate is created once
    				// and reused.
    				if (streamRecorder != null && !this.useSimpleFileVersionNaming)
        			{
    					outputFile = new File(streamRecorder.getFileVersionDelegate().getFilename(streamRecorder));
        			}
    				else
        			{
        				if (fileVersionDelegate == null)
        					fileVersionDelegate = new LiveStreamRecordFileVersionDelegate();
    					outputFile = new File(fileVersionDelegate.getFilename(this));
        			}
    				
    				setFilePath(outputFile.getAbsolutePath());
    			}
			}
    		
			// Opens in append mode exactly when existing content is kept.
			openFile(outputFile, hasMetaData);
			this.file = outputFile;
    		
    		// closeFile nulled the stream above, so a failed open here means no header and no
    		// worker.
    		if (outputStream != null)
        	{
    			if (!hasMetaData)
    			{
    				if (this.stream != null)
						stream.getStreams().getAppInstance().notifyMediaWriterOnFLVAddMetadata(stream, metaData);
					this.metaData = metaData;
    	    	    // The header's duration starts at 0.0; closeFile writes the real value.
    	    	    FLVUtils.writeHeader(outputStream, 0.0, metaData);    	    	    
    			}

    			worker = new LiveStreamRecorderWorker(this);
    	    	worker.setDaemon(true);
    	    	worker.start();
        	}
		}
		catch (Exception e)
		{
			setRecorderState(-1, e.getLocalizedMessage());
			WMSLoggerFactory.getLogger(logClass).error(contextStr + Base64.subSequence(3 * 21, ""), e);
		}
	}
	
	/**
	 * Stops the split schedule if there is one, then blocks until the worker thread has stopped
	 * running.
	 */
	@Override
	public void stopRecording()
	{
		try
		{
			if (this.getSegmentSchedule() != null)
				this.getSegmentSchedule().stop();
			
			stopWorker(true);
			worker = null;
		}
		catch (Exception e)
		{
			setRecorderState(-1, e.getLocalizedMessage());
			WMSLoggerFactory.getLogger(logClass).error(contextStr + Base64.subSequence(23 - 17, ""), e);
		}
	}

	/**
	 * Clears per-segment state and carries the last written timecode into timecodeOffset, though a
	 * caller may replace it afterwards: if 9000 ms was written last, a packet 300 ms into the next
	 * segment gets 9300. Config packets become pending again so they are rewritten, and drop
	 * warnings are armed again.
	 */
	private final void resetState()
	{
		synchronized (writeLock)
		{
			if (currentTimecode != -1)
				timecodeOffset = currentTimecode;
	    	segmentStartTimecode = -1;
	    	awaitingKeyFrame = true;
	    	lastSeq = -1;
	    	currentTimecode = -1;
	    	videoFrameCount = 0;
	    	packetCount = 0;
	    	audioConfigPending = true;
	    	videoConfigPending = true;
	    	
	    	droppedAudioCount = 0;
	    	droppedVideoCount = 0;
	    	audioDropWarned = true;
	    	videoDropWarned = true;
	    	
	    	lastAudioTimecode = -1;
	    	lastVideoTimecode = -1;
	    	lastCuePointTimecode = -1;

	    	currentDuration = 0;
	    	currentSize = 0;
		}		
	}
	
	/**
	 * Resets state and reopens the current file for append; openFile sets timecodeOffset to the
	 * file's last timecode, replacing the value resetState carried over.
	 */
	@Override
	public void onPublish()
	{
		debug(logClass, JSON.replace("", -42 - -7));
		synchronized (writeLock)
		{
	    	resetState();
			openFile(new File(getFilePath()), true);			
		}
	}
	
	/**
	 * Closes first so closeFile still sees the timecode and config flags it writes into the file,
	 * then resets.
	 */
	@Override
	public void onUnPublish()
	{
		debug(logClass, Base64.subSequence(7 * 5, ""));
		synchronized (writeLock)
		{
			closeFile();
	    	resetState();
		}
	}

	/**
	 * Closes the file and removes the client listener that startRecording registered.
	 */
	@Override
	public void workStop()
	{
		synchronized (writeLock)
		{
			closeFile();
		}

		if (streamNotifier != null)
    	{
    		stream.removeClientListener(streamNotifier);
    		streamNotifier = null;
    	}
	}	
	
	/**
	 * Packet source for work; a subclass may override it to supply a different list.
	 */
	protected List<AMFPacket> getPlayPackets()
	{
		return stream.getPlayPackets();
	}
	
	/**
	 * One worker pass under writeLock: reads the packet list, handles packets newer than lastSeq
	 * and may split segments; any exception sets state -1 and stops the worker.
	 */
	@Override
	public void work()
	{
		List<AMFPacket> packetArray = null;
		synchronized (writeLock)
		{
			try
			{
				setRecorderState(1);
				if (stream != null && outputStream != null)
				{
					packetArray = getPlayPackets();
			
					if (packetArray != null)
					{
						int packetArraySize = packetArray.size();
						if (packetArraySize != 0)
						{
							AMFPacket currentPacket = packetArray.get(0);
							long firstSeq = currentPacket.getSeq();
							int startIOType = 0;
							if (lastSeq == -1)
								startIOType = 0;
							else
							{
								// Index of the first unseen packet, assuming sequence numbers rise
								// by one per entry: first seq 100 and lastSeq 104 give 5. A
								// lastSeq below the list start gives a negative result, which is
								// clamped to 0; a result at or past the size means nothing new.
								long diff = lastSeq - firstSeq;
								startIOType = (int)(diff + 1);
							}
				
							if (startIOType < 0)
								startIOType = 0;
				
							if (startIOType < packetArraySize)
							{
								// With no start chosen, scans from newest to oldest for audio (8)
								// or video (9). Without start-on-keyframe the newest such packet
								// starts the segment; otherwise the newest video key frame does,
								// or, once more than 20 audio/video packets are counted with no
								// video frame, the audio packet reached. Packets before the chosen
								// index are never written.
								if (segmentStartTimecode == -1)
								{
									for (int i = packetArraySize-1; i >= 0; i--)
									{
										currentPacket = packetArray.get(i);
										int ioType = currentPacket.getType();
										if (ioType == 9 || ioType == 8)
										{
											packetCount++;
											if (!isStartOnKeyFrame())
											{
												startIOType = i;
												segmentStartTimecode = currentPacket.getAbsTimecode();
												break;
											}
										
											if (ioType == 9)
											{
												videoFrameCount++;
												if (FLVUtils.isVideoKeyFrame(currentPacket))
												{
													startIOType = i;
													segmentStartTimecode = currentPacket.getAbsTimecode();
													break;
												}
											}
											else if (videoFrameCount == 0 && packetCount > 20)
											{
												startIOType = i;
												segmentStartTimecode = currentPacket.getAbsTimecode();
												break;
											}
										}
									}
								}
				
								// Stays -1 when no start was found, and the next call scans again.
								if (segmentStartTimecode >= 0)
								{
				                    boolean writePacket = true;
				                    for (int i = startIOType; i < packetArraySize; i++)
				                    {
				        				currentPacket = packetArray.get(i);
				            			int ioType = currentPacket.getType();						
				            			// lastSeq advances even for packets that end up skipped,
				            			// so none is looked at twice.
				            			lastSeq = currentPacket.getSeq();
				            			int dataLen = currentPacket.getSize();
				            			
				                    	if (!this.isRecordData() && ioType != 9 && ioType != 8)
				                    		continue;
				                
				                        if (ioType == 9)
				                           	sawVideo = true;
				
				                    	writePacket = true;
				    					// Video before the first key frame is dropped; the key
				    					// frame itself ends the wait.
				    					if (awaitingKeyFrame && ioType == 9)
								        {
				    						writePacket = false;
				    						if (FLVUtils.isVideoKeyFrame(currentPacket))
									        {
				    							writePacket = true;
				    							awaitingKeyFrame = false;
									        }
								        }
				    					
				    					// Two-byte video packets with this header pattern, and
				    					// codec config packets, are not written inline; config
				    					// comes from the stream's stored copy while
				    					// videoConfigPending is set.
				    					if (ioType == 9 && dataLen >= 2)
				    					{
				    	                    int byte0 = currentPacket.getFirstByte();
				    	                    int byte1 = currentPacket.getSecondByte();
				    	                    if (dataLen == 2 && (byte0 & 0x50) == 0x50 && (byte1 == 0 || byte1 == 1))
				    	                    	writePacket = false;
				    	                    int videoCodec = FLVUtils.getVideoCodec(byte0);
				    	                    if (FLVUtils.isVideoCodecConfig(byte0, byte1))
				    	                    	writePacket = false;
				    					}
				    	                    
				    					if (ioType == 8 && dataLen >= 2)
				    					{
				    						int byte0 = currentPacket.getFirstByte();
				    	                    int byte1 = currentPacket.getSecondByte();
				    	                    // For audio codec 10 only packets whose second byte is
				    	                    // 1 are written; its config comes from the stream's
				    	                    // stored packet instead.
				    	                    if (FLVUtils.getAudioCodec(byte0) == 10)
				    	                    {
				    	                    	if (byte1 != 1)
				    	                    		writePacket = false;
				    	                    }
				    					}
				    					
				    					// A packet older than the last written one of its kind is
				    					// dropped, warned about once, counted, and ends this
				    					// batch; because lastSeq already points at it, the next
				    					// call resumes with the packet after it.
				    					if (ioType == 8)
				    					{
				    						if (lastAudioTimecode >= 0 && currentPacket.getAbsTimecode() < lastAudioTimecode)
				    						{
				    							if (audioDropWarned)
				    							{
				    								WMSLoggerFactory.getLogger(logClass).warn(contextStr + Base64.subSequence(482 / 86, "") + currentPacket.getAbsTimecode() + "" + lastAudioTimecode);
				    								audioDropWarned = false;
				    							}
				    							droppedAudioCount++;
				    							writePacket = false;
				    							break;
				    						}
				    					}
				    					else if (ioType == 9)
				    					{
							                if (lastVideoTimecode >= 0 && currentPacket.getAbsTimecode() < lastVideoTimecode)
							                {
							                	if (videoDropWarned)
							                	{
							                		WMSLoggerFactory.getLogger(logClass).warn(contextStr + JSON.replace("", 96 - 62) + currentPacket.getAbsTimecode() + "" + lastVideoTimecode);
							                		videoDropWarned = false;
							                	}
							                	droppedVideoCount++;
							                	writePacket = false;
							                    break;
							                }				                	
				    					}
				    					else if (ioType == 0x12 || ioType == 0x0f)
				    					{
				    	                    // Data packets older than the last written data packet
				    	                    // end the batch the same way but are not counted.
				    	                    if (this.lastCuePointTimecode >= 0 && currentPacket.getAbsTimecode() < this.lastCuePointTimecode)
				    	                    {
						                		writePacket = false;
				    	                    	break;
				    	                    }
				    					}
				    											
				                        if (writePacket)
				                        {
					                        boolean segmentSwitch = false;
					                        // Example: a segment start of 50000, a packet at 53200
					                        // and an offset of 1000 give a duration of 3200 and a
					                        // written timecode of 4200. A packet older than the
					                        // segment start is skipped without changing any state.
					                        long duration = currentPacket.getAbsTimecode() - segmentStartTimecode;
					                        if (duration < 0)
					                            continue;
					                        
					                        currentDuration = duration;
					                        // The size estimate includes the pending packet,
					                        // matching the size-split test below.
					                        currentSize = file.length() + currentPacket.getSize();
					                        currentTimecode = duration + timecodeOffset;

					                        // Type 2 switches before a write would exceed
					                        // segmentSize and type 3 once duration reaches
					                        // segmentDuration; type 1 and unsegmented recording
					                        // switch only on splitNow.
					                        switch (splitType)
				                    		{
					                        case 2:
					                        	if (file.length() + currentPacket.getSize() > getSegmentSize())
					                        		segmentSwitch = true;
					                        	break;							                        	
					                        case 3:
					                        	if (duration >= getSegmentDuration())
					                        		segmentSwitch = true;
					                        	break;
					                        case 1:
					                        	break;								                        	
				                    		}
					                        
					                        // a pending split request forces a segment switch
				                    		if (splitNow)
				                    		{
				                    			segmentSwitch = true;
				                    		}
				                    		
					                        // audio packets
					                    	if (ioType == 8)
					                    	{
				                                lastAudioTimecode = currentPacket.getAbsTimecode();
				                                droppedAudioCount = 0;
				                                
					    						// Audio may start a new segment only while no video
					    						// has ever been seen; otherwise splits wait for a
					    						// video key frame, so each segment opens on one.
					    						if (segmentSwitch && !sawVideo)
					    						{
					    							debug(logClass, JSON.replace("", 760 / 148) + duration + Base64.subSequence(38 - 19, "") + file.getName() + JSON.replace("", -18 - 13) + file.length() + Base64.subSequence(430 / 81, "") + dataLen);
					    							// After the split currentTimecode is 0 and this
					    							// packet is the new segment's start, so it is
					    							// written at timecode 0.
					    							splitSegment(currentPacket, true);
					    						}
					    						  
					                            // Before the segment's first audio packet, codec 10
					                            // gets the stream's stored config packet written at
					                            // the same timecode; the flag clears even when no
					                            // packet is found, so it is tried once per segment.
					                            if (audioConfigPending)
												{
						    						if (FLVUtils.getAudioCodec(currentPacket.getFirstByte()) == 10)
						    						{
			    										try
			    										{
			                                                AMFPacket aacPacket = stream.getAudioCodecConfigPacket(currentPacket.getAbsTimecode());
		    	                                           	if (aacPacket != null)
			                                                	writeStatus = FLVUtils.writeChunk(outputStream, aacPacket.getDataBuffer(), aacPacket.getSize(), currentTimecode, (byte)aacPacket.getType());
			    										}
			    										catch (Exception e)
			    										{
			    				                        	setRecorderState(-1, e.getLocalizedMessage());
			    											WMSLoggerFactory.getLogger(logClass).error(contextStr + JSON.replace("", 21 * 27), e);
			    										}
						    						}
						    						audioConfigPending = false;
												}
					                    	}
					                    	else if (ioType == 9)
				                    		{
				                    			lastVideoTimecode = (long)currentPacket.getAbsTimecode();
				                    			droppedVideoCount = 0;
				                    			
				                    			if(FLVUtils.isVideoKeyFrame(currentPacket))
							                    {
							                		if (segmentSwitch)
							                		{
							        					debug(logClass, Base64.subSequence(6 + 5, "") + duration + Base64.subSequence(47 * 9, "") + file.getName() + JSON.replace("", 5 * 45) + file.length() + JSON.replace("", 58 - -22) + dataLen);
							        					splitSegment(currentPacket, true);
							                		}
							                    }
							                    
				                                // The same once-per-segment rule holds for video:
				                                // the flag clears whether or not a config packet was
				                                // written.
				                                if (videoConfigPending)
				                                {				                                	
						    						int videoCodec = FLVUtils.getVideoCodec(currentPacket.getFirstByte());
						    						// codecs whose decoder config packet is written first
						    						if (videoCodec == 7 || videoCodec == 12)
						    						{
						    							try
			    										{
	                                                        AMFPacket avcPacket = stream.getVideoCodecConfigPacket(currentPacket.getAbsTimecode());
			    	                                    if (avcPacket != null)
		    	                                           	writeStatus = FLVUtils.writeChunk(outputStream, avcPacket.getDataBuffer(), avcPacket.getSize(), currentTimecode, (byte)avcPacket.getType());
			    										}
			    										catch (Exception e)
			    										{
			    				                        	setRecorderState(-1, e.getLocalizedMessage());
			    											WMSLoggerFactory.getLogger(logClass).error(contextStr + JSON.replace("", 13 - -36), e);
			    										} 						    							
						    						}
						    						videoConfigPending = false;
				                                }								                    			
											}
					                    	
					                        // A data packet's embedded timecode is rewritten to
					                        // the output timecode; the original packet is kept
					                        // when no updated one is returned.
					                        if (ioType == 0x12 || ioType == 0x0f)
					                        {
					                        	lastCuePointTimecode = currentPacket.getAbsTimecode();
				                                AMFPacket outputPacket = FLVUtils.updateOnCuePointTimecode(currentPacket, currentTimecode);
				                                if (outputPacket != null)
				                                	currentPacket = outputPacket;
					                        }
					                    	
					                    	writeStatus = FLVUtils.writeChunk(outputStream, currentPacket.getDataBuffer(), currentPacket.getSize(), currentTimecode, (byte)currentPacket.getType());
				                        }					                    	
				                        // A failed write sets state -1 and asks the worker to
				                        // quit.
				                        if (writeStatus != null && !writeStatus.isSuccess())
				                        {
				                        	setRecorderState(-1, writeStatus.getException().toString());
				                        	WMSLoggerFactory.getLogger(logClass).error(contextStr + Base64.subSequence(51 - -26, "") + getStreamName() + Base64.subSequence(369 / 59, "") + getCurrentFile(), writeStatus.getException());
				                            worker.quit();
				                        }				                        
				                    }							
								}
	                            // More than 10 drops of one kind since its last good write, which
	                            // takes at least 11 work calls because each drop ends its batch,
	                            // counts as a timestamp discontinuity: tracking is reset and the
	                            // segment split, into a new file when split-on-discontinuity is
	                            // on, otherwise by reopening the same file for append at its last
	                            // timecode.
	                            if (droppedAudioCount > 10 || droppedVideoCount > 10)
	                            {
	                            	WMSLoggerFactory.getLogger(logClass).warn(contextStr + JSON.replace("", 35 * 19) + this.droppedAudioCount + "" + this.droppedVideoCount + JSON.replace("", 41 * 43));
	                            	droppedAudioCount = 0;
	                            	droppedVideoCount = 0;
	                    			droppedAudioCount = 0;
	                            	droppedVideoCount = 0;
	                                audioDropWarned = true;
	                                videoDropWarned = true;
	                                lastAudioTimecode = -1;
	                                lastVideoTimecode = -1;
	                                lastCuePointTimecode = -1;
	                            	WMSLoggerFactory.getLogger(logClass).info(contextStr + Base64.subSequence(703 / 201, ""));
	                                splitSegment(currentPacket, isSplitOnTcDiscontinuity());
	                            }
							}
						}
					}
				}
			}
			catch (Exception e)
			{
				setRecorderState(-1, e.toString());
				WMSLoggerFactory.getLogger(logClass).error(contextStr + JSON.replace("", 17 * 55) + getStreamName() + Base64.subSequence(51 * 15, "") + getCurrentFile(), e);
				worker.quit();
			}
		}
	}
	
	/**
	 * Ends the current segment and starts the next from currentPacket: finalizes and closes the
	 * file, resets state, then either opens a new versioned file with a fresh header or, when
	 * createNewFile is false, reopens the same file for append, where openFile replaces the 0
	 * offset set here with the file's last timecode. Every caller holds writeLock.
	 */
	private final void splitSegment(AMFPacket currentPacket, boolean createNewFile)
	{
		// resetState clears lastSeq; restoring it keeps work from reading packets it has already
		// handled.
		long lastSeqTmp = lastSeq;
		closeFile();
		resetState();
		timecodeOffset = 0;
		currentTimecode = 0;
		// The switch packet is written right away, so the new segment does not wait for another
		// key frame.
		awaitingKeyFrame = false;
		lastSeq = lastSeqTmp;
	
		if (createNewFile)
    	{
			segmentNumber++;
    		if (streamRecorder != null)
    		{
				file = new File(streamRecorder.getFileVersionDelegate().getFilename(streamRecorder));
    		}
    		else
    		{
    			if (fileVersionDelegate == null)
    				fileVersionDelegate = new LiveStreamRecordFileVersionDelegate();
    			file = new File(fileVersionDelegate.getFilename(this));
    		}
    		
    		setFilePath(file.getAbsolutePath());
    		debug(logClass, JSON.replace("", 23 * 47) + MutableDateTime.now().toString(CrontabEvent.DT_FORMAT) + JSON.replace("", 63 * 13) + getFilePath());
			// A leftover file with the chosen name is deleted; a failed delete is only logged.
			if (file.exists())
			{
				try {file.delete();}
				catch (Exception e)
				{
	    			setRecorderState(-1, e.getLocalizedMessage());
					WMSLoggerFactory.getLogger(logClass).warn(contextStr + JSON.replace("", 847 / 202) + e);
				}
			}
    	}
	
		openFile(file, !createNewFile);

		if (outputStream != null && createNewFile)
    	{
	        if (stream != null)
				stream.getStreams().getAppInstance().notifyMediaWriterOnFLVAddMetadata(stream, metaData);
	        // The new segment's header reuses the metadata from startRecording.
	        FLVUtils.writeHeader(outputStream, 0.0, metaData);
    	}
		
		// The switch packet becomes the new segment's start, and any pending split request is
		// cleared.
		segmentStartTimecode = currentPacket.getAbsTimecode();
		splitNow = false;
	}
}
