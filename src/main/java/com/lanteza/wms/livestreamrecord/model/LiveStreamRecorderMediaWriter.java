/*
 * Records a live stream by reading the stream's buffered play packets and passing them to a media
 * writer that is picked by a type name. startRecording sets the output path, resets the timing
 * state, opens the writer and starts a daemon worker. Each call to work reads the packets that
 * arrived after the last sequence number written, rebases their timecodes and queues them in a
 * WriterContext, which flushes to the writer once per pass. Publish and unpublish events reset the
 * state so that a republished stream goes on along the same timeline in append mode. work, the
 * publish callbacks and the worker's quit share writeLock.
 */
package com.lanteza.wms.livestreamrecord.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriter;
import com.lanteza.wms.stream.MediaWriterFactory;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class LiveStreamRecorderMediaWriter extends LiveStreamRecorderBase
{
	private static final Class<LiveStreamRecorderMediaWriter> CLASS = LiveStreamRecorderMediaWriter.class;

	/**
	 * Null whenever the writer has been closed by resetWriter; work writes nothing while it is
	 * null.
	 */
	private IMediaWriter mediaWriter = null;
	private String mediaWriterType = null;

	public void setMediaWriterType(String typeName)
	{
		mediaWriterType = typeName;
	}
	
	/**
	 * Flushes in close mode first, so the writer gets a final write with inClose true before the
	 * reference is dropped.
	 */
	private final void resetWriter()
	{
		writerContext.flush(true);
		mediaWriter = null;
	}

	/**
	 * Append is set on the stream before the factory builds the writer for it from the vhost's
	 * registered writers, looked up by mediaWriterType.
	 */
	private final void openMediaWriter(boolean append)
	{
		stream.setAppend(append);
		mediaWriter = MediaWriterFactory.getInstance(stream.getStreams().getVHost().getMediaWriters(), mediaWriterType, stream);
		mediaWriter.setVersionFile(isVersionFile());
		mediaWriter.setWaitForVideoKeyFrame(waitForVideoKeyFrame);
	}

	/**
	 * Asks the worker to quit while holding writeLock, so a work pass that is running finishes
	 * first; when waitForQuit is true it then polls every millisecond until the worker stops
	 * running.
	 */
	private final void stopWorker(boolean waitForQuit)
	{
		synchronized(writeLock)
		{
			if (worker != null)
				worker.quit();
		}
		
		if (worker != null && waitForQuit)
		{
			while(worker.running())
			{
				try
				{
					Thread.sleep(1L);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(CLASS).error("" + contextStr + JSON.replace("", 120 - 42), e);
				}
			}	
		}
		
		// State 0 is set even when there was no worker to stop.
		setRecorderState(0);
	}
	
	@Override
	public void startRecording(IMediaStream stream, boolean append)
	{
		startRecording(stream, null, append, null);
	}

	@Override
	public void startRecording(IMediaStream stream, String path, boolean append)
	{
		startRecording(stream, path, append, null);
	}

	/**
	 * Segmented recording is not supported here: this and the other segmentation entry points only
	 * log a warning and start nothing.
	 */
	@Override
    public void startRecordingSegmentBySize(IMediaStream stream, String path, Map<String,Object> recordParams, long segmentSize)
    {
    	WMSLoggerFactory.getLogger(CLASS).warn("" + contextStr + Base64.subSequence(17 + 123, ""));
    }

	@Override
    public void startRecordingSegmentByDuration(IMediaStream stream, String path, Map<String,Object> recordParams, long segmentDuration)
    {
    	WMSLoggerFactory.getLogger(CLASS).warn("" + contextStr + Base64.subSequence(344 / 80, ""));
    }
		
	@Override
	public void startRecordingSegmentBySchedule(IMediaStream stream, String path, Map<String,Object> recordParams, String scheduleStr)
	{
    	WMSLoggerFactory.getLogger(CLASS).warn("" + contextStr + Base64.subSequence(41 * 63, ""));
	}
	
	@Override
	public void startRecording(IMediaStream stream, String path, boolean append, Map<String,Object> recordParams, int segmentationType)
	{
    	WMSLoggerFactory.getLogger(CLASS).warn("" + contextStr + JSON.replace("", -38 - -47));
	}
	
	/**
	 * Any earlier worker is told to quit without waiting and the writer is closed before the new
	 * stream, path and state are set, so two workers never write through the same writer field.
	 */
	@Override
	public void startRecording(IMediaStream stream, String path, boolean append, Map<String,Object> recordParams)
	{
		try
		{
			stopWorker(false);
			worker = null;
			resetWriter();
			
			this.stream = stream;
			setAppendFile(append);
			
			// With no path, the stream's own default output file is used.
			if (path == null)
				setFilePath(stream.getStreamFileForWrite().getAbsolutePath());
			else
				setFilePath(path);
			
			currentOutputFile = getFilePath();
			
			// The notifier that forwards publish and unpublish events is attached only when
			// streamRecorder is null.
			if (streamRecorder == null)
			{
				streamNotifier = new LiveStreamRecordActionNotifier(this);
				this.stream.addClientListener(streamNotifier);
			}
			
			// Unlike resetState, this also sets timecodeOffset to zero, so a new recording starts
			// its timeline at zero.
			startTimecode = -1;
			waitForVideoKeyFrame = true;
		    lastSeq = -1;
		    currentTimecode = -1;
		    timecodeOffset = 0;
		    keyFrameVideoCount = 0;
		    packetCount = 0;
		    audioConfigPending = true;
		    videoConfigPending = true;
		    needsHeader = true;
		    
		    openMediaWriter(isAppendFile());
		    
		    // Daemon, so a running recorder does not keep the JVM alive.
		    worker = new LiveStreamRecorderWorker(this);
		    worker.setDaemon(true);
		    worker.start();
		}
		catch(Exception e)
		{
			// A failure anywhere in setup leaves the recorder in state -1 with the exception
			// message.
			setRecorderState(-1, e.getLocalizedMessage());
			WMSLoggerFactory.getLogger(CLASS).error("" + contextStr + Base64.subSequence(33 * 59, ""), e);
		}
	}
	
	/**
	 * Waits for the worker to stop, so no work pass is still writing when this returns.
	 */
	@Override
	public void stopRecording()
	{
		try
		{
			if (getSegmentSchedule() != null)
				getSegmentSchedule().stop();

			stopWorker(true);
			worker = null;
		}
		catch(Exception e)
		{
			setRecorderState(-1, e.getLocalizedMessage());
			WMSLoggerFactory.getLogger(CLASS).error("" + contextStr + Base64.subSequence(35 - 16, ""), e);
		}
	}
	
	@Override
	public void splitRecordingNow()
	{
    	WMSLoggerFactory.getLogger(CLASS).warn("" + contextStr + Base64.subSequence(32 - 51, ""));
	}	

	/**
	 * Keeps the timeline going across a restart: the last written timecode becomes the offset. For
	 * example, if currentTimecode was 5000, then the next packet at relative time 0 is written at
	 * 5000.
	 */
	private final void resetState()
	{
		synchronized(writeLock)
		{
		    // Guarded by the -1 check, so when resetState runs twice (unpublish, then publish) the
		    // second call keeps the offset instead of losing it.
		    if (currentTimecode != -1)
		    	timecodeOffset = currentTimecode;

		    startTimecode = -1;
			waitForVideoKeyFrame = true;
		    lastSeq = -1;
		    currentTimecode = -1;
		    keyFrameVideoCount = 0;
		    packetCount = 0;
		    audioConfigPending = true;
		    videoConfigPending = true;
		    needsHeader = true;
		}
	}
	
	/**
	 * Resets first and then reopens in append mode, so a republished stream is added to the same
	 * file.
	 */
	@Override
	public void onPublish()
	{
		debug(CLASS, JSON.replace("", 107 - 7));
		synchronized(writeLock)
		{
			resetState();
			openMediaWriter(true);
		}
	}	

	@Override
	public void onUnPublish()
	{
		debug(CLASS, JSON.replace("", 107 + 43));
		synchronized(writeLock)
		{
			resetWriter();
			resetState();
		}
	}	

	/**
	 * Closes the writer and detaches the notifier; the stream reference itself stays set.
	 */
	@Override
	public void workStop()
	{
		synchronized(writeLock)
		{
			resetWriter();
		}
		
		if (streamNotifier != null)
		{
			stream.removeClientListener(streamNotifier);
			streamNotifier = null;
		}		
	}

	protected List<AMFPacket> getPlayPackets()
	{
		return stream.getPlayPackets();
	}
	
    /**
     * Batches the packets of one work pass. Each buffer list runs parallel to its timecode list,
     * so index i of one matches index i of the other.
     */
    class WriterContext
    {
    	List<ByteBuffer> audioBuffers = new ArrayList<ByteBuffer>();
    	List<ByteBuffer> videoBuffers = new ArrayList<ByteBuffer>();
    	List<ByteBuffer> dataBuffers = new ArrayList<ByteBuffer>();
    	
    	List<Long> audioTimecodes = new ArrayList<Long>();
    	List<Long> videoTimecodes = new ArrayList<Long>();
    	List<Long> dataTimecodes = new ArrayList<Long>();
    	
    	/**
    	 * Total queued across all three kinds; flush uses it to skip empty writes.
    	 */
    	int pendingCount;
 		LiveStreamRecorderMediaWriter owner = LiveStreamRecorderMediaWriter.this;
    	
    	public void addAudio(ByteBuffer buffer, long timecode)
    	{
    		audioBuffers.add(buffer);
    		audioTimecodes.add(new Long(timecode));
    		pendingCount++;
    	}
    	
    	public void addVideo(ByteBuffer buffer, long timecode)
    	{
    		videoBuffers.add(buffer);
    		videoTimecodes.add(new Long(timecode));
    		pendingCount++;
    	}

    	public void addData(ByteBuffer buffer, long timecode)
    	{
    		dataBuffers.add(buffer);
    		dataTimecodes.add(new Long(timecode));
    		pendingCount++;
    	}
    	
    	/**
    	 * Writes the whole batch in one call, with a header only on the first write after a reset.
    	 * The lists are cleared even when no writer is open, so any queued data is dropped then.
    	 */
    	final void flush(boolean inClose)
    	{
    		if (owner.mediaWriter != null)
    		{
    			// When closing, the writer is called even with nothing queued, so it still gets
    			// the close signal.
    			if (pendingCount > 0 || inClose)
    			{
    				owner.mediaWriter.writePackets(audioBuffers, videoBuffers, dataBuffers, audioTimecodes, videoTimecodes, dataTimecodes, null, owner.needsHeader, inClose);
    				owner.needsHeader = false;
    			}
    		}
    		
    		pendingCount = 0;
    		audioBuffers.clear();
    		videoBuffers.clear();
    		dataBuffers.clear();
    		
    		audioTimecodes.clear();
    		videoTimecodes.clear();
    		dataTimecodes.clear();
    	}
    }
    
	/**
	 * Added to every written timecode so a republish continues the earlier timeline.
	 */
	private long timecodeOffset = 0;
	
    private long startTimecode = -1;
    private boolean waitForVideoKeyFrame = true;
    private long lastSeq = -1;
    private long currentTimecode = -1;
    private int keyFrameVideoCount = 0;
    /**
     * Counts audio and video packets seen while looking for a start point, across work calls,
     * until a start is found.
     */
    private int packetCount = 0;
    private boolean audioConfigPending = true;
    private boolean videoConfigPending = true;
    
    /**
     * Read and cleared by WriterContext.flush.
     */
    boolean needsHeader = true;    
    
    private WriterContext writerContext = new WriterContext();
    
	/**
	 * Runs on each worker pass. It reads packets newer than lastSeq, picks a start point once,
	 * then queues codec config, media and data packets with rebased timecodes and flushes them in
	 * one write.
	 */
	@Override
	public void work()
	{
		synchronized(writeLock)
		{
			try
			{
				setRecorderState(1);
				
				if (stream == null || mediaWriter == null)
					return;
				
				List<AMFPacket> playPackets = getPlayPackets();
				if (playPackets == null)
					return;
				
				int packetCount = playPackets.size();
				if (packetCount == 0)
					return;
	
				AMFPacket tmpPacket = null;
				
				long firstSeq = playPackets.get(0).getSeq();
				long lastSeq = this.lastSeq;
				int start = 0;
				
				// Resumes right after the last packet written. For example, with firstSeq 100 and
				// lastSeq 104, start is 104-100+1 = 5; if the buffer has moved past lastSeq, the
				// negative result is clamped to 0.
				if (lastSeq == -1)
					start = 0;
				else
					start = (int)(lastSeq-firstSeq+1);
				
				if (start < 0)
					start = 0;
				
				if (start < packetCount)
				{
					int type = 0;
					
					// The start is searched from the newest packet backwards: the newest audio or
					// video packet when not starting on a key frame, otherwise the newest video
					// key frame, or an audio packet once more than 20 packets have been counted
					// with no video seen.
					if (startTimecode == -1)
					{
						for (int i=packetCount-1; i>=0; i--)
						{
							tmpPacket = playPackets.get(i);
							type = tmpPacket.getType();
							// 9: video, 8: audio
							if (type == 9 || type == 8)
							{
								this.packetCount++;
	
								if (!isStartOnKeyFrame())
								{
									start = i;
									startTimecode = tmpPacket.getAbsTimecode();
									break;
								}
								
								if (type == 9)
								{
									keyFrameVideoCount++;
									if (FLVUtils.isVideoKeyFrame(tmpPacket))
									{
										start = i;
										startTimecode = tmpPacket.getAbsTimecode();
										break;
									}
								}
								else if (keyFrameVideoCount == 0 && this.packetCount > 20)
								{
									// no video on recording so let it find a point to start on
									start = i;
									startTimecode = tmpPacket.getAbsTimecode();
									break;
								}
							}
						}
					}
					
					// If no start was found, lastSeq stays unchanged, so the next pass scans the
					// whole buffer again.
					if (startTimecode >= 0)
					{
						boolean skipRecordFirstBytes = false;
						
						for (int i=start; i<packetCount; i++)
						{
							tmpPacket = playPackets.get(i);
							
							type = tmpPacket.getType();
							// Updated before any skip, so filtered packets are not read again on
							// the next pass.
							this.lastSeq = tmpPacket.getSeq();
							int packetSize = tmpPacket.getSize();
							
							if (!isRecordData())
							{
								if (type != 9 && type != 8)
									continue;
							}
							
							skipRecordFirstBytes = false;
							if (type == 9 && packetSize >= 2)
							{
								int b0 = tmpPacket.getFirstByte();
								int b1 = tmpPacket.getSecondByte();
								
								// Two-byte video packets whose first byte has both 0x50 bits set
								// and whose second byte is 0 or 1 are left out of the recording.
								if (packetSize == 2 && (b0&0x50)==0x50 && (b1==0 || b1==1))
								{
									skipRecordFirstBytes = true;
								}
							}
							
							if (skipRecordFirstBytes)
								continue;
							
							// Packets older than the chosen start come out negative and are not
							// written.
							long timecode = tmpPacket.getAbsTimecode()-startTimecode;
	
							if (timecode >= 0)
							{
								currentTimecode = timecode + timecodeOffset;
								
								if (type == 8)
								{
									// Checked once per reset: for AAC, the codec config packet is
									// queued before the first audio packet; the flag is cleared
									// whatever the codec.
									if (audioConfigPending)
									{
										// 10: AAC
										if (FLVUtils.getAudioCodec(tmpPacket.getFirstByte()) == 10)
										{
											try
											{
												AMFPacket config = stream.getAudioCodecConfigPacket(tmpPacket.getAbsTimecode());
												if (config != null)
												{
													writerContext.addAudio(config.getDataBuffer(), currentTimecode);
												}
											}
											catch(Exception e)
											{
												setRecorderState(-1, e.getLocalizedMessage());
												WMSLoggerFactory.getLogger(CLASS).error("" + contextStr + JSON.replace("", -7 - -37), e);
											}
										}
										
										// Also cleared when the config lookup fails, so there is
										// no retry.
										audioConfigPending = false;
									}
								}
								else if (type == 9)
								{
									if (videoConfigPending)
									{
										int videoCodec = FLVUtils.getVideoCodec(tmpPacket.getFirstByte());
										// 7: AVC, 12: HEVC
										if (videoCodec == 7 || videoCodec == 12)
										{
											try
											{
												AMFPacket config = stream.getVideoCodecConfigPacket(tmpPacket.getAbsTimecode());
												if (config != null)
												{
													writerContext.addVideo(config.getDataBuffer(), currentTimecode);
												}
											}
											catch(Exception e)
											{
												setRecorderState(-1, e.getLocalizedMessage());
												WMSLoggerFactory.getLogger(CLASS).error("" + contextStr + Base64.subSequence(137 / 31, ""), e);
											}
										}
									
										videoConfigPending = false;
									}
								}
	
								// AMF0 (18) and AMF3 (15) data messages
								if (type == 18 || type == 15)
								{
									// The data packet gets the recorded timecode; if the update
									// returns null, the original packet is kept.
									AMFPacket tmpPacket2 = FLVUtils.updateOnCuePointTimecode(tmpPacket, currentTimecode);
									if (tmpPacket2 != null)
									{
										tmpPacket = tmpPacket2;
									}
								}
								
								switch (type)
								{
									case 9:
										writerContext.addVideo(tmpPacket.getDataBuffer(), currentTimecode);
										break;
									case 8:
										writerContext.addAudio(tmpPacket.getDataBuffer(), currentTimecode);
										break;
									default:
										writerContext.addData(tmpPacket.getDataBuffer(), currentTimecode);
										break;
								}
								
							} // if (timecode >= 0)
							
						} // for
					}
					
					// Also runs when no start was found; with nothing queued and inClose false,
					// the writer is not called.
					writerContext.flush(false);					
				}
			}
			catch (Exception e)
			{
				// Any failure sets state -1 and stops the worker, so recording ends rather than
				// retrying.
				setRecorderState(-1, e.toString());
				WMSLoggerFactory.getLogger(CLASS).error("" + contextStr + Base64.subSequence(23 + 63, "") + getStreamName() + Base64.subSequence(29 - 50, "") + getCurrentFile(), e);
				worker.quit();
			}
		}
	}

}
