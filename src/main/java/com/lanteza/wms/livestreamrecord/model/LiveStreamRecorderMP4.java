/*
 * Records a live stream's buffered AMF packets into a QuickTime-style movie file, using
 * QTWriterUtils for file-level structure and one QTWriterContextTrack each for audio, video and
 * data. startRecording chooses the output path, openFile opens the output plus a temporary side
 * file, and a LiveStreamRecorderWorker is started whose work calls consume new packets under
 * writeLock. work fixes a start packet, filters and retimes each packet, appends it to its track,
 * and calls rollSegment when a size or duration limit, an external splitNow request or repeated
 * timecode regressions call for a new file. closeFiles must run after the last write, because it
 * flushes the temporary data and writes the moov atom before closing; resetState then clears
 * per-segment codec and timing state so the next file starts clean.
 */
package com.lanteza.wms.livestreamrecord.model;

import com.lanteza.io.WowzaRandomAccessFile;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.MediaUtils;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.mediawriter.MediaWriterStatus;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterCodecConfigAAC;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterCodecConfigH264;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterCodecConfigMP3;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterCodecConfigSpeex;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterTrackCodecConfigData;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContext;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContextTrack;
import com.lanteza.wms.mediawriter.h264.util.QTWriterUtils;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.crontab.CrontabEvent;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.List;
import java.util.Map;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

import org.joda.time.DateTime;
import org.joda.time.MutableDateTime;

public class LiveStreamRecorderMP4 extends LiveStreamRecorderBase
{
	/**
	 * Class key passed to WMSLoggerFactory for every log line and debug call here.
	 */
	private static final Class<LiveStreamRecorderMP4> ownClass = LiveStreamRecorderMP4.class;
	
	/**
	 * Main output file; together with tmpRaf it defines isOpen, and both are nulled by closeFiles.
	 */
	private RandomAccessFile outRaf = null;
	/**
	 * Temporary companion file handed to the writer context as its tmp output; QTWriterUtils.flush
	 * merges it into outRaf at close and it is then deleted.
	 */
	private RandomAccessFile tmpRaf = null;
	private File tmpFile = null;
	/**
	 * Absolute timecode subtracted from every packet to get its track time; -1 means no start
	 * packet has been chosen yet, which makes work search for one.
	 */
	private long startTimecode = -1;
	/**
	 * While true, video packets are dropped until the first video keyframe, so each file begins
	 * with a decodable frame.
	 */
	private boolean awaitingFirstVideoKeyFrame = true;
	/**
	 * Sequence number of the last packet consumed, used to skip already handled packets in the
	 * next work call; -1 means start from the oldest buffered packet.
	 */
	private long lastSeq = -1;
	/**
	 * Counts used only while searching for a start packet; they accumulate across work calls until
	 * a start is found or resetState runs.
	 */
	private int videoPacketCount = 0;
	private int packetCount = 0;
	private QTWriterContext writerContext = null;
	private QTWriterContextTrack audioTrack = null;
	private QTWriterContextTrack videoTrack = null;
	private QTWriterContextTrack dataTrack = null;
	/**
	 * Each flag is cleared after the matching codec config is pulled for the current file, and
	 * resetState sets them again for every new segment.
	 */
	private boolean needAudioConfig = true;
	private boolean needVideoConfig = true;
	private boolean needDataConfig = true;
	/**
	 * One-shot flags letting the first audio or video sample of a file be moved to track time 0.
	 */
	private boolean needAudioStartAdjust = true;
	private boolean needVideoStartAdjust = true;
	/**
	 * Set until the data track's on-time coordinate packet has been written for the current file.
	 */
	private boolean needOnTimeCoordInfo = true;
	/**
	 * Becomes true on the first video packet and is not cleared by resetState; once set, audio
	 * packets no longer trigger segment rolls, which then wait for a video keyframe.
	 */
	private boolean sawVideo = false;
	/**
	 * True means the unsupported-codec warning has not been logged yet; it is cleared after one
	 * warning and set again by resetState, so the warning repeats once per segment.
	 */
	private boolean warnedAudioCodec = true;
	private boolean warnedVideoCodec = true;
	/**
	 * Bytes of FLV tag header skipped before the payload is written: 5 for H.264/H.265 video and 2
	 * for AAC; other audio codecs keep the current value, 1 by default.
	 */
	private int videoHeaderLength = 1;
	private int audioHeaderLength = 1;
	/**
	 * Duration already present in a file loaded for appending; added to cue point timecodes so
	 * they continue after the existing content.
	 */
	private long appendDurationMillis = 0;
	/**
	 * Ensures the write-complete and segment-end notifications fire only once per opened file.
	 */
	private boolean segmentOpen = true;
	private boolean recordOnMetaData = false;
	/**
	 * Type of the packet chosen as start; when it is audio, the first audio sample is placed at
	 * track time 0.
	 */
	private int firstPacketType;
	/**
	 * Last written timecode per kind; a later packet with a smaller absolute timecode counts as a
	 * discontinuity, and -1 disables the check.
	 */
	private long lastAudioTimecode = -1;
	private long lastVideoTimecode = -1;
	private long lastDataTimecode = -1;
	/**
	 * Consecutive regressions per kind; a written packet of that kind resets its count to 0, and a
	 * count above 10 in work forces a segment roll.
	 */
	private int audioDiscontinuityCount = 0;
	private int videoDiscontinuityCount = 0;
	private boolean warnedAudioDiscontinuity = true;
	private boolean warnedVideoDiscontinuity = true;
	/**
	 * Scratch buffer and parsed header for the MP3 sample clock, allocated on the first MP3 packet
	 * that uses calculated timecodes.
	 */
	private byte[] mp3HeaderBytes = null;
	private MP3HeaderData mp3Header = null;
	private AACFrame aacFrame = null;
	/**
	 * Sample-rate based clocks (rate in Hz, position in samples); -1 means unsynced, and a change
	 * of rate resyncs the clock from the packet timecode.
	 */
	private int aacSampleRate = -1;
	private long aacSampleTimecode = -1;
	private int mp3SampleRate = -1;
	private long mp3SampleTimecode = -1;
	private boolean debugAac = false;
	private boolean debugMp3 = false;
	/**
	 * Result of the most recent addPacket; a failure stops the worker.
	 */
	private MediaWriterStatus lastStatus = null;

	/**
	 * Both files must be open; openFile leaves this false when it throws before creating either
	 * file.
	 */
	private final boolean isOpen()
	{
		return outRaf != null && tmpRaf != null;
	}

	/**
	 * Finishes and closes the current file, removes its temp file and signals segment end; all
	 * fields are nulled even if a close fails, so isOpen is false afterwards.
	 */
	private final void closeFiles()
	{
		synchronized(writeLock)
		{
			if (writerContext != null && outRaf != null && tmpRaf != null)
			{
				// The flush must precede writeMOOVAtom so the sample data from the temp file is in
				// place before the index is written; without writerContext no moov is written.
				QTWriterUtils.flush(outRaf, tmpRaf, writerContext);
				QTWriterUtils.writeMOOVAtom(outRaf, writerContext);
			}

			if (outRaf != null)
			{
				try
				{
					outRaf.close();
				}
				catch (Exception e)
				{
					setRecorderState(-1, e.getLocalizedMessage());
					WMSLoggerFactory.getLogger(ownClass).error(contextStr + Base64.subSequence(-56 - 37, ""), e);
				}
			}
			// Cleared regardless of the close outcome so no further writes reach a half-closed
			// file.
			outRaf = null;

			if (tmpRaf != null)
			{
				try
				{
					tmpRaf.close();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ownClass).warn(contextStr + JSON.replace("", 6 - 43), e);
				}
			}
			tmpRaf = null;

			// The temp file only holds intermediate data, so it is removed once its content is
			// flushed.
			if (tmpFile != null && tmpFile.exists())
			{
				try
				{
					tmpFile.delete();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ownClass).warn(contextStr + JSON.replace("", 61 * 51), e);
				}
			}
			tmpFile = null;

			// segmentOpen is set again by openFile, so calling closeFiles twice in a row does not
			// repeat the notifications.
			if (stream != null && segmentOpen)
			{
				stream.getStreams().getAppInstance().notifyMediaWriterOnWriteComplete(stream, new File(getFilePath()));
				notifySegmentEnd(this);
				segmentOpen = false;
			}
		}
	}

	/**
	 * Sets up a fresh writer context, the output file and its temp file, then either loads an
	 * existing file for appending or writes a new header; exceptions set the recorder state to -1
	 * and are logged, not rethrown.
	 */
	private final void openFile(File file, boolean append)
	{
		try
		{
			if (append)
			{
				// Appending is only possible when the file already exists; otherwise the file is
				// written as new.
				append = file.exists();
			}

			segmentOpen = true;

			writerContext = new QTWriterContext();
			writerContext.setOutPath(file.getAbsolutePath());
			// Temp file path is the output path plus a suffix; a stale one left from an earlier
			// run is deleted first.
			tmpFile = new File(file.getAbsolutePath() + Base64.subSequence(-42 - 26, ""));
			if (tmpFile.exists())
			{
				try { tmpFile.delete(); } catch (Exception e) {}
			}
			outRaf = new WowzaRandomAccessFile(file, Base64.subSequence(289 / 80, ""));
			tmpRaf = new WowzaRandomAccessFile(tmpFile, JSON.replace("", 17 * 19));
			writerContext.setTmpOut(tmpRaf);

			notifySegmentStart(this);

			if (outRaf != null && tmpRaf != null)
			{
				if (append)
				{
					// If the existing file cannot be loaded for append it is truncated to zero
					// length and rewritten as a new file.
					if (!QTWriterUtils.loadForAppend(outRaf, tmpRaf, writerContext))
					{
						try { outRaf.setLength(0); } catch (Exception e) {}
					}
					else
					{
						// Keeps the loaded duration so cue point timecodes written later continue
						// from it.
						appendDurationMillis = writerContext.getAppendDurationMillis();
					}
				}

				// Decided by the context rather than the append argument, so a failed load still
				// gets a new header.
				if (!writerContext.isAppend())
					QTWriterUtils.writeNewFileHeader(outRaf, writerContext);

				// Positions both files at their ends so every following addPacket appends after
				// the header or the loaded content.
				outRaf.seek(outRaf.length());
				tmpRaf.seek(tmpRaf.length());
			}

			currentOutputFile = file.getAbsolutePath();
		}
		catch (Exception e)
		{
			setRecorderState(-1, e.getLocalizedMessage());
			WMSLoggerFactory.getLogger(ownClass).error(contextStr + Base64.subSequence(43 * 59, "") + file + Base64.subSequence(77 + 102, ""), e);
		}
	}

	/**
	 * On (re)publish the recording restarts on baseFilePath in append mode, so an existing file
	 * keeps its earlier content.
	 */
	@Override
	public void onPublish()
	{
		debug(ownClass, JSON.replace("", 391 / 108));
		synchronized(writeLock)
		{
			resetState();
			openFile(new File(baseFilePath), true);
		}
	}

	/**
	 * closeFiles runs before resetState because closing needs writerContext to write the moov
	 * atom; reversing them would drop the file index.
	 */
	@Override
	public void onUnPublish()
	{
		debug(ownClass, Base64.subSequence(47 * 21, ""));
		synchronized(writeLock)
		{
			closeFiles();
			resetState();
		}
	}

	/**
	 * Asks the worker to quit under writeLock; with waitForExit it polls every millisecond until
	 * the worker stops running, then sets state 0.
	 */
	private final void stopWorker(boolean waitForExit)
	{
		synchronized(writeLock)
		{
			if (worker != null)
				worker.quit();
		}

		// The wait happens outside writeLock, which work also synchronizes on.
		if (worker != null && waitForExit)
		{
			while (worker.running())
			{
				try { Thread.sleep(1); } catch (Exception e) { setRecorderState(-1, e.getLocalizedMessage());
					WMSLoggerFactory.getLogger(ownClass).error(contextStr + Base64.subSequence(-6 - -34, ""), e); }
			}
		}

		setRecorderState(0);
	}

	/**
	 * Used when a segment schedule is empty or invalid: records the error in the recorder state
	 * and stores path, versioning, append and split settings, but does not open a file or start a
	 * worker.
	 */
	private final void startFallback(String filePath, boolean append, int splitUpdate, String err)
	{
		setRecorderState(-1, err);
		if (filePath == null)
			setFilePath(stream.getStreamFileForWrite(stream.getName(), JSON.replace("", -19 - -40), stream.getQueryStr()).getAbsolutePath());
		else
			setFilePath(filePath);

		// Both fields get only the file name, without its directory.
		currentOutputFile = new File(getFilePath()).getName();
		baseFilePath = currentOutputFile;
		setVersionFile(true);
		setAppendFile(append);
		// splitUpdate 1 turns splitting on timecode discontinuity on, 2 turns it off, and any
		// other value leaves the setting unchanged.
		if (splitUpdate == 1)
			setSplitOnTcDiscontinuity(true);
		else if (splitUpdate == 2)
			setSplitOnTcDiscontinuity(false);
	}
	
	/**
	 * Delegates with splitUpdate 0, which keeps the current split-on-discontinuity setting.
	 */
	@Override
	public void startRecording(@SuppressWarnings("rawtypes") IMediaStream stream, boolean append)
	{
		startRecording(stream, null, append, null);
	}

	@Override
	public void startRecording(@SuppressWarnings("rawtypes") IMediaStream stream, String filePath, boolean append)
	{
		startRecording(stream, filePath, append, null);
	}

	/**
	 * Split types used by work: 2 splits by file size, 3 by duration and 1 by schedule; each
	 * forces versioned names and enables split on discontinuity.
	 */
	@Override
	public void startRecordingSegmentBySize(@SuppressWarnings("rawtypes") IMediaStream stream, String filePath, Map<String, Object> extendParams, long segmentSize)
	{
		splitType = 2;
		setSegmentSize(segmentSize);
		setVersionFile(true);
		startRecording(stream, filePath, false, extendParams, 1);
	}

	@Override
	public void startRecordingSegmentByDuration(@SuppressWarnings("rawtypes") IMediaStream stream, String filePath, Map<String, Object> extendParams, long segmentDuration)
	{
		splitType = 3;
		setSegmentDuration(segmentDuration);
		setVersionFile(true);
		startRecording(stream, filePath, false, extendParams, 1);
	}

	@Override
	public void startRecordingSegmentBySchedule(@SuppressWarnings("rawtypes") IMediaStream stream, String filePath, Map<String, Object> extendParams, String segmentSchedule)
	{
		splitType = 1;
		setVersionFile(true);
		// An empty schedule falls back to startFallback and returns without recording.
		if (StringUtils.isEmpty(segmentSchedule))
		{
			WMSLoggerFactory.getLogger(ownClass).warn(contextStr + JSON.replace("", 25 + 86) + segmentSchedule + JSON.replace("", 426 / 141));
			startFallback(filePath, false, 1, contextStr + Base64.subSequence(-7 - 28, "") + segmentSchedule + Base64.subSequence(92 + 11, ""));
			return;
		}

		CrontabEvent crontabEvent = createSegmentSchedule(segmentSchedule, this, isDebug());
		// A non-negative error field means the schedule could not be parsed.
		if (crontabEvent.getErrorField() > -1)
		{
			WMSLoggerFactory.getLogger(ownClass).warn(contextStr + Base64.subSequence(1372 / 213, "") + crontabEvent.getError());
			startFallback(filePath, false, 1, contextStr + JSON.replace("", 68 + 25) + crontabEvent.getError());
			return;
		}
		
		// The last run is marked before the schedule starts.
		crontabEvent.setLastRun();
		crontabEvent.start();

		startRecording(stream, filePath, false, extendParams, 1);
	}

	@Override
	public void startRecording(@SuppressWarnings("rawtypes") IMediaStream stream, String filePath, boolean append, Map<String, Object> extendParams)
	{
		startRecording(stream, filePath, append, extendParams, 0);
	}

	/**
	 * Stops any running worker without waiting, finishes the current file, resolves the new path
	 * and starts a new worker once both files are open; exceptions set the state to -1.
	 */
	@Override
	public void startRecording(@SuppressWarnings("rawtypes") IMediaStream stream, String filePath, boolean append, Map<String, Object> extendParams, int splitUpdate)
	{
		try
		{
			// closeFiles below writes out the previous file, so a restart never leaves an
			// unfinished movie behind.
			stopWorker(false);
			worker = null;
			
			closeFiles();

			this.stream = stream;
			setAppendFile(append);
			if (filePath == null)
				setFilePath(stream.getStreamFileForWrite(stream.getName(), JSON.replace("", 117 + 116), stream.getQueryStr()).getAbsolutePath());
			else
				setFilePath(filePath);
			
			debug(ownClass, JSON.replace("", 24 - -6) + getFilePath());
			setBaseFilePath(getFilePath());
			recordStartTime = DateTime.now();
			segmentNumber = 0;
			// The stream listener is added only when no streamRecorder is set.
			if (streamRecorder == null)
			{
				streamNotifier = new LiveStreamRecordActionNotifier(this);
				this.stream.addClientListener(streamNotifier);
			}
			
			startTimecode = -1;
			awaitingFirstVideoKeyFrame = true;
			lastSeq = -1;
			videoPacketCount = 0;
			packetCount = 0;
			
			if (splitUpdate == 1)
				setSplitOnTcDiscontinuity(true);
			else if (splitUpdate == 2)
				setSplitOnTcDiscontinuity(false);
			
			// Appending happens only for an existing file with no splitting (splitType 0).
			boolean appendRecording = false;
			
			File file = new File(getFilePath());
			if (isAppendFile())
			{
				if (file.exists() && splitType == 0)
					appendRecording = true;
			}

			// Without appending: with versioning off the old file is deleted; with versioning on,
			// a versioned name is chosen when splitting or when the file exists. Example:
			// splitType 0, versioning on and no existing file keeps the original path.
			if (!appendRecording)
			{
				if (!isVersionFile())
				{
					try { file.delete(); } catch (Exception ex) {}
				}
				else if ((isVersionFile() && splitType != 0) || (splitType == 0 && file.exists()))
				{
					// The streamRecorder's delegate names the file unless simple naming is
					// requested or no streamRecorder exists.
					if (streamRecorder != null && !useSimpleFileVersionNaming)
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
				}
			}

			openFile(file, appendRecording);
			
			this.file = file;
			
			// If openFile failed, no worker starts and the error state it set remains.
			if (isOpen())
			{
				worker = new LiveStreamRecorderWorker(this);
				worker.setDaemon(true);
				worker.start();
			}
		}
		catch (Exception e)
		{
			setRecorderState(-1, e.getLocalizedMessage());
			WMSLoggerFactory.getLogger(ownClass).error(contextStr + JSON.replace("", 8 - -63), e);
		}
	}

	/**
	 * Stops the schedule and waits for the worker to exit; the files themselves are closed by
	 * workStop, not here.
	 */
	@Override
	public void stopRecording()
	{
		try
		{
			debug(ownClass, Base64.subSequence(62 - 36, "") + getFilePath());

			if (getSegmentSchedule() != null)
				getSegmentSchedule().stop();
				
			// Waiting makes sure no work call is still writing when this returns.
			stopWorker(true);
			worker = null;
		}
		catch (Exception e)
		{
			setRecorderState(-1, e.getLocalizedMessage());
			WMSLoggerFactory.getLogger(ownClass).error(contextStr + Base64.subSequence(-45 - 19, ""), e);
		}
	}

	/**
	 * Clears per-segment state under writeLock; sawVideo, splitNow, segmentNumber, file paths and
	 * header lengths are left as they are.
	 */
	private final void resetState()
	{
		synchronized(writeLock)
		{
			startTimecode = -1;
			awaitingFirstVideoKeyFrame = true;
			lastSeq = -1;
			videoPacketCount = 0;
			packetCount = 0;
			needAudioConfig = true;
			needVideoConfig = true;
			needDataConfig = true;
			needAudioStartAdjust = true;
			needVideoStartAdjust = true;
			needOnTimeCoordInfo = true;
			writerContext = null;
			audioTrack = null;
			videoTrack = null;
			dataTrack = null;
			warnedAudioCodec = true;
			warnedVideoCodec = true;
			appendDurationMillis = 0;
			audioDiscontinuityCount = 0;
			videoDiscontinuityCount = 0;
			warnedAudioDiscontinuity = true;
			warnedVideoDiscontinuity = true;
			lastAudioTimecode = -1;
			lastVideoTimecode = -1;
			lastDataTimecode = -1;
			currentDuration = 0;
			currentSize = 0;
			mp3HeaderBytes = null;
			mp3Header = null;
			aacFrame = null;
			aacSampleRate = -1;
			aacSampleTimecode = -1;
			mp3SampleRate = -1;
			mp3SampleTimecode = -1;
			lastStatus = null;
		}
	}

	/**
	 * Finishes the file and detaches the stream listener.
	 */
	@Override
	public void workStop()
	{
		synchronized(writeLock)
		{
			closeFiles();
			if (streamNotifier != null)
			{
				stream.removeClientListener(streamNotifier);
				streamNotifier = null;
			}
		}
	}
	
	/**
	 * Source of the packets that work consumes; the list is expected to be ordered by sequence
	 * number.
	 */
	protected List<AMFPacket> getPlayPackets()
	{
		return stream.getPlayPackets();
	}

	/**
	 * Consumes the packets buffered since the previous call: picks a start packet once, then
	 * filters, retimes and writes each packet to its track, checking split conditions and timecode
	 * regressions along the way.
	 */
	@Override
	public void work()
	{
		synchronized (writeLock)
		{
			AMFPacket amfPacket;
			
			try
			{
				// State 1 is set on every call, so an earlier error state is overwritten if work
				// runs again.
				setRecorderState(1);
				if (stream != null && isOpen())
				{
					List<AMFPacket> playPackets = getPlayPackets();
					if (playPackets != null)
					{
						int pc = playPackets.size();
						if (pc != 0)
						{
							int startOffset = 0;
							boolean writePacket = true;

							amfPacket = (AMFPacket) playPackets.get(0);

							// Offset of the first unseen packet, from sequence numbers. Example:
							// lastSeq 105 and first buffered seq 100 give startOffset 6, so seqs
							// 100 to 105 are skipped.
							long minPacketSeq = amfPacket.getSeq();
							startOffset = lastSeq == -1 ? 0 : (int) (lastSeq - minPacketSeq + 1);

							// A negative offset means the buffer has moved past lastSeq, so every
							// buffered packet is new.
							if (startOffset < 0)
								startOffset = 0;

							// An offset at or past the end means no new packets arrived since the
							// last call.
							if (startOffset < pc)
							{
								// The start packet is searched from the newest packet backwards,
								// so recording begins near live time rather than at the oldest
								// buffered packet.
								if (startTimecode == -1)
								{
									// Without start-on-keyframe the newest audio or video packet
									// is the start; with it, the newest video keyframe. If more
									// than 20 audio or video packets were counted with no video
									// among them, an audio packet is taken so audio-only streams
									// still start.
									for (int curPacketInd = pc - 1; curPacketInd >= 0; curPacketInd--)
									{
										amfPacket = (AMFPacket) playPackets.get(curPacketInd);
										int type = amfPacket.getType();
										if (type == 0x09 || type == 0x08)
										{
											packetCount++;
											// packetCount keeps growing across calls, so an
											// audio-only stream starts once the running count
											// passes 20.
											if (!isStartOnKeyFrame())
											{
												startOffset = curPacketInd;
												startTimecode = amfPacket.getAbsTimecode();
												firstPacketType = amfPacket.getType();
												break;
											}
											else if (type == 0x09)
											{
												videoPacketCount++;
												if (FLVUtils.isVideoKeyFrame(amfPacket))
												{
													startOffset = curPacketInd;
													startTimecode = amfPacket.getAbsTimecode();
													firstPacketType = amfPacket.getType();
													break;
												}
											}
											else if (videoPacketCount == 0 && packetCount > 20)
											{
												startOffset = curPacketInd;
												startTimecode = amfPacket.getAbsTimecode();
												firstPacketType = amfPacket.getType();
												break;
											}
										}
									}
								}

								// If no start was found, nothing is written and lastSeq stays -1,
								// so the next call scans the whole buffer again.
								if (startTimecode >= 0)
								{
									for (int i = startOffset; i < pc; i++)
									{
										amfPacket = (AMFPacket) playPackets.get(i);
										int type = amfPacket.getType();
										long seq = amfPacket.getSeq();
										byte[] amfPacketData = amfPacket.getData();
										int amfPacketLength = amfPacket.getSize();

										// lastSeq is updated before any filtering, so skipped or
										// rejected packets are not revisited in the next call.
										lastSeq = seq;
										writePacket = true;

										if (type == 0x09)
											sawVideo = true;

										// Type 0x12 and 0x0F data messages are only recorded when
										// data recording is enabled.
										if ((type == 0x12 || type == 0x0F) && !isRecordData())
											continue;

										if (amfPacketLength <= 0)
											continue;

										int firstByte = amfPacket.getFirstByte();

										// Video is held back until the first keyframe; audio and
										// data pass meanwhile.
										if (awaitingFirstVideoKeyFrame && type == 0x09)
										{
											writePacket = false;
											if (FLVUtils.isVideoKeyFrame(amfPacket))
											{
												writePacket = true;
												awaitingFirstVideoKeyFrame = false;
											}
										}

										if (type == 0x09 && amfPacketLength >= 2)
										{
											int secondByte = amfPacket.getSecondByte();
											
											if (amfPacketLength == 2 && (firstByte & 0x50) == 0x50 && (secondByte == 0 || secondByte == 1))	// if last or dummy frame, ignore
												writePacket = false;

											FLVUtils.getVideoCodec(firstByte);

											// Codec config packets are not stored as samples; the
											// track configs are taken from the stream instead.
											if (FLVUtils.isVideoCodecConfig(firstByte, secondByte))
												writePacket = false;
										}

										if (type == 0x08 && amfPacketLength >= 2)
										{
											int secondByte = amfPacket.getSecondByte();

											// For AAC (codec 10) only packets whose second byte is
											// 1 carry audio frames; the rest, such as the sequence
											// header, are not stored.
											if (FLVUtils.getAudioCodec(firstByte) == 10 && secondByte != 1)
												writePacket = false;
										}
										
										// A packet older than the last written one of its kind
										// ends this call; it was already marked consumed via
										// lastSeq, so it is dropped.
										if (type == 0x08)
										{
											if (lastAudioTimecode >= 0 && amfPacket.getAbsTimecode() < lastAudioTimecode)
											{
												if (warnedAudioDiscontinuity)
												{
													WMSLoggerFactory.getLogger(ownClass).warn(contextStr + Base64.subSequence(-4 - -9, "") + amfPacket.getAbsTimecode() + "" + lastAudioTimecode);
													warnedAudioDiscontinuity = false;
												}
												audioDiscontinuityCount++;
												// The break leaves the remaining packets for the
												// next call, starting after this one.
												break;
											}
										}
										else if (type == 0x09)
										{
											if (lastVideoTimecode >= 0 && amfPacket.getAbsTimecode() < lastVideoTimecode)
											{
												if (warnedVideoDiscontinuity)
												{
													WMSLoggerFactory.getLogger(ownClass).warn(contextStr + JSON.replace("", 287 / 95) + amfPacket.getAbsTimecode() + "" + lastVideoTimecode);
													warnedVideoDiscontinuity = false;
												}
												videoDiscontinuityCount++;
												break;
											}
										}
										else if (type == 0x12 || type == 0x0F)
										{
											// Data regressions stop the call without being counted
											// toward the forced roll.
											if (lastDataTimecode >= 0 && amfPacket.getAbsTimecode() < lastDataTimecode)
												break;
										}
										
										if (writePacket)
										{
											// Packets from before the start timecode give negative
											// track times and are skipped.
											long trackTimecode = (amfPacket.getAbsTimecode() - startTimecode);
											
											if (trackTimecode >= 0)
											{
												currentDuration = trackTimecode;
												// Size estimate as the current file length plus this
												// packet.
												currentSize = file.length() + amfPacket.getSize();
												
												// splitNow only requests a split; the roll happens
												// on the next video keyframe, or on an audio packet
												// while no video has been seen.
												if (!splitNow)
												{
													switch (splitType)
													{
														// Example: segment size 10000000 and file length
														// 9999900 with a 200 byte packet give 10000100, so a
														// split is requested.
														case 2:
															if (file.length()+amfPacket.getSize() > getSegmentSize())
																splitNow = true;
															break;
														// Example: segment duration 60000 and track time
														// 60010 request a split.
														case 3:
															if (trackTimecode >= getSegmentDuration())
																splitNow = true;
															break;
													}
												}
												
												if (type == 0x08)
												{
													long absTimecode = amfPacket.getAbsTimecode();
													
													lastAudioTimecode = absTimecode;
													audioDiscontinuityCount = 0;
													
													int audioCodec = FLVUtils.getAudioCodec(firstByte);
													
													// only AAC (10), MP3 (2) and Speex (11) audio is written
													if (audioCodec != 10 && audioCodec != 2 && audioCodec != 11)
													{
														// Unsupported audio is skipped, with one warning per
														// segment.
														if (warnedAudioCodec)
														{
															String codecStr = MediaUtils.audioCodecTypeToString(audioCodec);
															WMSLoggerFactory.getLogger(ownClass).warn(contextStr + (JSON.replace("", 45 - -50)) + codecStr);
															warnedAudioCodec = false;
														}
														continue;
													}
													
													// Audio-only streams roll here; the track's last
													// sample time is set first so the closed file ends
													// at this packet's time.
													if (splitNow && !sawVideo)
													{
														debug(ownClass, JSON.replace("", -31 - -1) + trackTimecode + Base64.subSequence(715 / 217, "") + file.getName() + Base64.subSequence(313 / 97, "") + file.length() + Base64.subSequence(42 + 72, "") + amfPacketLength);
														audioTrack.setLastSTTSAdded(audioTrack.millisToTimecode(trackTimecode));
														rollSegment(amfPacket, true);
													}
													
													// The codec config is read once per file, from the
													// stream for AAC and from the packet itself for MP3
													// and Speex.
													if (needAudioConfig)
													{
														if (audioCodec == 10)
														{
															audioHeaderLength = 2;

															if (audioTrack == null)
																audioTrack = writerContext.getAudioTrack();

															QTWriterCodecConfigAAC.extractAACCodecInfoFromStream(stream, audioTrack, absTimecode);
														}
														else if (audioCodec == 2)
														{
															if (audioTrack == null)
																audioTrack = writerContext.getAudioTrack();

															QTWriterCodecConfigMP3.extractMP3CodecInfoFromPacket(amfPacketData, audioTrack);
														}
														else if (audioCodec == 11)
														{
															if (audioTrack == null)
																audioTrack = writerContext.getAudioTrack();

															QTWriterCodecConfigSpeex.extractSpeexCodecInfoFromPacket(amfPacketData, audioTrack);
														}

														needAudioConfig = false;
													}

													// When the recording started on an audio packet, the
													// first audio sample of the file is placed at 0.
													if (needAudioStartAdjust)
													{
														if (firstPacketType == 0x08)
															trackTimecode = 0;
														needAudioStartAdjust = false;
													}

													// With calculated timecodes a sample clock follows
													// the audio; track time changes only when the clock
													// and the packet timecode differ by more than 1 ms.
													if (isUseCalculatedAudioTimecodes())
													{

														// The MP3 frame header is read from the 4 bytes
														// after the 1-byte FLV audio header, so at least 5
														// bytes are required.
														if (amfPacketLength >= 5 && audioCodec == 2)
														{
															if (mp3HeaderBytes == null)
															{
																mp3HeaderBytes = new byte[4];
																mp3Header = new MP3HeaderData();
															}
															System.arraycopy(amfPacket.getData(), 1, mp3HeaderBytes, 0, 4);

															int header = MP3BufferedDecoder.syncHeader((byte) 0, mp3HeaderBytes, mp3Header);
															if (header != 0)
															{
																MP3BufferedDecoder.decodeHeader(header, 0, mp3Header);

																int packetSampleCount = MP3BufferedDecoder.samples_per_frame(mp3Header);
																int packetSampleRate = MP3BufferedDecoder.frequency(mp3Header);

																// A first packet or a new sample rate resyncs the
																// clock. Example: 44100 Hz at timecode 10000 gives
																// round(10000 * 44100 / 1000) = 441000 samples.
																if (mp3SampleRate == -1 || mp3SampleRate != packetSampleRate)
																{
																	mp3SampleRate = packetSampleRate;
																	mp3SampleTimecode = Math.round(absTimecode * mp3SampleRate / 1000.0);
																}
																else
																{
																	// Example: 441000 plus 1152 samples is 442152, which
																	// is round(442152 * 1000 / 44100) = 10026 ms.
																	long nextSampleTimecode = mp3SampleTimecode + packetSampleCount;
																	long slaveTimecode = (Math.round((nextSampleTimecode * 1000.0) / mp3SampleRate));
																	int slaveDiff = (int) Math.abs(slaveTimecode - absTimecode);

																	if (debugMp3)
																	{
																		System.out.println(JSON.replace("", 1448 / 243) + slaveDiff + JSON.replace("", -11 - -54) + slaveTimecode + "" + absTimecode + "" + mp3SampleRate);
																	}

																	// Within 1 ms the clock just advances and track time
																	// stays as computed from the packet.
																	if (slaveDiff <= 1)
																	{
																		mp3SampleTimecode = nextSampleTimecode;
																	}
																	else
																	{
																		// Otherwise the clock resyncs and track time shifts
																		// by the gap. Example: expected 10026 and actual
																		// 10040 add 14 ms.
																		mp3SampleTimecode = Math.round(absTimecode * mp3SampleRate / 1000.0);
																		long oldTrackTimecode = trackTimecode;
																		trackTimecode = trackTimecode + (absTimecode - slaveTimecode);

																		if (debugMp3)
																		{
																			System.out.println(JSON.replace("", -58 - -25) + oldTrackTimecode + Base64.subSequence(11 * 61, "") + trackTimecode);
																			System.out.println(Base64.subSequence(605 / 90, "") + mp3SampleTimecode);
																		}
																	}
																}

															}
														}
														else if (audioCodec == 10 && audioTrack.getCodecConfigCount() > 0)
														{
															// The sample rate and per-frame sample count come
															// from the newest AAC codec config on the track.
															aacFrame = ((QTWriterCodecConfigAAC) audioTrack.getCodecConfigs().get(audioTrack.getCodecConfigCount() - 1)).getAACCodecConfigInfo();
															if (aacFrame != null)
															{

																// Same clock as for MP3. Example: 48000 Hz with 1024
																// samples per frame moves the clock from 480000 to
																// 481024, i.e. round(10021.33) = 10021 ms.
																if (aacSampleRate == -1 || aacSampleRate != aacFrame.getSampleRate())
																{
																	aacSampleRate = aacFrame.getSampleRate();
																	aacSampleTimecode = Math.round(absTimecode * aacSampleRate / 1000.0);
																}
																else
																{
																	long nextSampleTimecode = aacSampleTimecode + aacFrame.getSampleCount();
																	long slaveTimecode = (Math.round((nextSampleTimecode * 1000.0) / aacSampleRate));
																	int slaveDiff = (int) Math.abs(slaveTimecode - absTimecode);

																	if (debugAac)
																		System.out.println(Base64.subSequence(521 / 102, "") + slaveDiff + Base64.subSequence(35 - 6, "") + slaveTimecode + "" + absTimecode + "" + aacSampleRate);

																	if (slaveDiff <= 1)
																	{
																		aacSampleTimecode = nextSampleTimecode;
																	}
																	else
																	{
																		aacSampleTimecode = Math.round(absTimecode * aacSampleRate / 1000.0);

																		long oldTrackTimecode = trackTimecode;
																		trackTimecode = trackTimecode + (absTimecode - slaveTimecode);

																		if (debugAac)
																		{
																			System.out.println(JSON.replace("", 37 * 19) + oldTrackTimecode + JSON.replace("", 5 * 33) + trackTimecode);
																			System.out.println(JSON.replace("", -17 - -63) + aacSampleTimecode);
																		}
																	}
																}
															}
														}
													}
													// The payload after the FLV header bytes is written
													// at the track time converted to the track's
													// timescale.
													lastStatus = audioTrack.addPacket(outRaf, amfPacketData, audioHeaderLength, amfPacketLength - audioHeaderLength, false, audioTrack.millisToTimecode(trackTimecode));
												}
												else if (type == 0x12 || type == 0x0F)
												{
													lastDataTimecode = amfPacket.getAbsTimecode();
													
													// The data track gets its config once per file, with
													// a 1000 timescale so milliseconds are used
													// directly; if no data track is available the setup
													// is retried on the next data packet.
													if (needDataConfig)
													{
														if (dataTrack == null)
															dataTrack = writerContext.getDataTrack();

														if (dataTrack != null)
														{
															QTWriterTrackCodecConfigData udtsCodecConfig = new QTWriterTrackCodecConfigData();
															udtsCodecConfig.addDataType(JSON.replace("", 121 + 16));
															udtsCodecConfig.addDataType(JSON.replace("", -65 - -26));
															dataTrack.addCodecConfig(udtsCodecConfig, true);
															dataTrack.setSampleType(3);
															dataTrack.setTimescale(1000L);
															needDataConfig = false;
														}
													}

													// One coordinate packet at time 0 is written per
													// file; if writing it fails, the rest of this call
													// is skipped.
													if (needOnTimeCoordInfo)
													{
														byte[] octiPacket = dataTrack.getOnTimeCoordInfoPacket(0.0);
														if (octiPacket != null)
														{
															lastStatus = dataTrack.addPacket(outRaf, octiPacket, 0, octiPacket.length, false, dataTrack.millisToTimecode(0L));
															if (!lastStatus.isSuccess())
															{
																break;
															}
														}
														needOnTimeCoordInfo = false;
													}

													// Cue point timecodes are rewritten to file time
													// plus any appended duration; when no new packet is
													// returned the original is written.
													AMFPacket tmpPacket = FLVUtils.updateOnCuePointTimecode(amfPacket, (trackTimecode + appendDurationMillis));
													if (tmpPacket != null)
													{
														amfPacket = tmpPacket;
														amfPacketData = amfPacket.getData();
														amfPacketLength = amfPacket.getSize();
													}

													// Data packets are written whole, with no header
													// bytes removed.
													lastStatus = dataTrack.addPacket(outRaf, amfPacketData, 0, amfPacketLength, false, dataTrack.millisToTimecode(trackTimecode));

												}
												else if (type == 0x09)
												{
													lastVideoTimecode = amfPacket.getAbsTimecode();
													videoDiscontinuityCount = 0;
													
													int videoCodec = FLVUtils.getVideoCodec(firstByte);

													// only H.264 (7) and H.265 (12) video is written
													if (videoCodec != 7 && videoCodec != 12)
													{
														if (warnedVideoCodec)
														{
															String codecStr = MediaUtils.videoCodecTypeToString(videoCodec);
															WMSLoggerFactory.getLogger(ownClass).warn(contextStr + Base64.subSequence(45 * 61, "") + codecStr);
															warnedVideoCodec = false;
														}
														continue;
													}
													
													// A keyframe is needed both to honor a pending split
													// and to mark a sync sample in the track.
													boolean isVideoKeyFrame = FLVUtils.isVideoKeyFrame(amfPacket);
													
													// The video track's last sample time is set to this
													// keyframe, and the audio track is aligned to the
													// next buffered audio packet, so both tracks of the
													// closed file end at the split point.
													if (isVideoKeyFrame && splitNow)
													{
														debug(ownClass, JSON.replace("", 95 + 98) + trackTimecode + JSON.replace("", 6 + 116) + file.getName() + JSON.replace("", 828 / 143) + file.length() + Base64.subSequence(21 * 53, "") + amfPacketLength);
														videoTrack.setLastSTTSAdded(videoTrack.millisToTimecode(trackTimecode));
														alignTrackTimecode(audioTrack, i, playPackets);
														rollSegment(amfPacket, true);
													}

													// Video config is taken from the stream at this
													// packet's timecode, once per file, for H.264 (7) or
													// H.265 (12).
													if (needVideoConfig)
													{
														if (videoCodec == 7)
														{
															// 5 bytes cover the FLV video tag's frame/codec
															// byte, packet type byte and 3-byte composition
															// time.
															videoHeaderLength = 5;

															if (videoTrack == null)
																videoTrack = writerContext.getVideoTrack();

															QTWriterCodecConfigH264.extractH264CodecInfoFromStream(stream, videoTrack, amfPacket.getAbsTimecode());
														}
														else if (videoCodec == 12)
														{
															videoHeaderLength = 5;

															if (videoTrack == null)
																videoTrack = writerContext.getVideoTrack();

															QTWriterCodecConfigH264.extractH265CodecInfoFromStream(stream, videoTrack, amfPacket.getAbsTimecode());
														}
														needVideoConfig = false;
													}

													// Optional setting that moves the first video frame
													// of each file to time 0.
													if (needVideoStartAdjust)
													{
														if (isMoveFirstVideoFrameToZero())
															trackTimecode = 0;
														needVideoStartAdjust = false;
													}

													long videoTimecodeOffset = 0;

													// The composition time offset is converted as a
													// difference of two converted times, so its rounding
													// matches the sample times around it.
													if ((videoCodec == 7 || videoCodec == 12) && amfPacketLength > 5)
													{
														long videoTimecodeOffsetMillis = FLVUtils.getVideoTimecodeOffset(amfPacketData);
														if (videoTimecodeOffsetMillis != 0)
														{
															// Example: offset 40 ms at track time 1000 gives
															// millisToTimecode(1040) minus
															// millisToTimecode(1000).
															videoTimecodeOffset = videoTrack.millisToTimecode(trackTimecode + videoTimecodeOffsetMillis) - videoTrack.millisToTimecode(trackTimecode);
														}
													}
													lastStatus = videoTrack.addPacket(outRaf, amfPacketData, videoHeaderLength, amfPacketLength - videoHeaderLength, isVideoKeyFrame, videoTrack.millisToTimecode(trackTimecode), videoTimecodeOffset);
												}

												// Any failed write sets state -1 and stops the
												// worker; the loop still ends its current call.
												if (!lastStatus.isSuccess())
												{
													setRecorderState(-1, lastStatus.getException().toString());
													WMSLoggerFactory.getLogger(ownClass).error(contextStr + JSON.replace("", 50 - -19) + getStreamName() + JSON.replace("", 53 - -12) + getCurrentFile(), lastStatus.getException());
													worker.quit();
												}
											}
										}
									}
								}
								
								// More than 10 consecutive regressions of audio or video are
								// treated as a timestamp reset: the regression tracking is cleared
								// and the segment is rolled.
								if (audioDiscontinuityCount > 10 || videoDiscontinuityCount > 10)
								{
									WMSLoggerFactory.getLogger(ownClass).warn(contextStr + Base64.subSequence(-4 - -59, "") + audioDiscontinuityCount + "" + videoDiscontinuityCount + Base64.subSequence(11 - -20, ""));
									
									audioDiscontinuityCount = 0;
									videoDiscontinuityCount = 0;
									
									audioDiscontinuityCount = 0;
									videoDiscontinuityCount = 0;
									warnedAudioDiscontinuity = true;
									warnedVideoDiscontinuity = true;
									lastAudioTimecode = -1;
									lastVideoTimecode = -1;
									lastDataTimecode = -1;
									
									WMSLoggerFactory.getLogger(ownClass).info(JSON.replace("", 99 + 64) + contextStr + JSON.replace("", 285 / 81));
									// A new file name is used only when split-on-discontinuity is
									// on; otherwise the same file is reopened in append mode. The
									// new start timecode is taken from the last packet read.
									rollSegment(amfPacket, isSplitOnTcDiscontinuity());
								}
								
							}
						}
					}
				}
			}
			catch (Exception e)
			{
				// Any exception during a call sets state -1 and stops the worker.
				setRecorderState(-1, e.toString());
				WMSLoggerFactory.getLogger(ownClass).error(contextStr + (JSON.replace("", 89 - 46)) + getStreamName() + Base64.subSequence(1236 / 181, "") + getCurrentFile(), e);
				worker.quit();
			}
		}
	}

	public boolean isRecordOnMetaData()
	{
		return recordOnMetaData;
	}

	public void setRecordOnMetaData(boolean recordOnMetaData)
	{
		this.recordOnMetaData = recordOnMetaData;
	}
	
	/**
	 * Finishes the current file and opens the next, keeping packet position so the packet that
	 * caused the roll is written into the new file.
	 */
	private final void rollSegment(AMFPacket packet, boolean useNewName)
	{
		// lastSeq survives resetState so already written packets are not written again into the
		// new file.
		long storeLastSeq = this.lastSeq;
		closeFiles();
		resetState();
		// Rolls happen on a keyframe or for audio-only streams, so the new file does not wait for
		// another keyframe.
		awaitingFirstVideoKeyFrame = false;
		this.lastSeq = storeLastSeq;

		// With a new name, segmentNumber is incremented before the delegate builds the name, and
		// an existing file under that name is deleted.
		if (useNewName)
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
			debug(ownClass, JSON.replace("", -35 - 30) + MutableDateTime.now().toString(CrontabEvent.DT_FORMAT) + JSON.replace("", 436 / 83) + getFilePath());

			if (file.exists())
			{
				try { file.delete(); } catch (Exception e) { setRecorderState(-1, e.getLocalizedMessage());
					WMSLoggerFactory.getLogger(ownClass).warn(contextStr + (JSON.replace("", 51 * 21)) + e); }
			}
		}

		// Without a new name the same file is reopened for appending and openFile loads its
		// existing content.
		openFile(file, !useNewName);
		// Track times in the new file are measured from the packet that triggered the roll.
		this.startTimecode = packet.getAbsTimecode();
		splitNow = false;
	}

	/**
	 * Sets the track's last sample time from the first packet of the track's type found from
	 * curPacketInd onwards; data tracks are left unchanged, as is the track when no such packet is
	 * buffered.
	 */
	private final void alignTrackTimecode(QTWriterContextTrack track, int curPacketInd, List<AMFPacket> playPackets)
	{
		if (track != null)
		{
			// track type 1 is audio, 0 is video, 2 is data
			int packetType = -1;
			if (track.getTrackType() == 1)
				packetType = 0x08;
			if (track.getTrackType() == 0)
				packetType = 0x09;
			if (track.getTrackType() == 2)
				return;

			int pc = playPackets.size();

			for (int i = curPacketInd; i < pc; i++)
			{
				AMFPacket packet = playPackets.get(i);
				if (packetType == packet.getType())
				{
					// The time is relative to the current startTimecode, before rollSegment
					// replaces it.
					track.setLastSTTSAdded(track.millisToTimecode(packet.getAbsTimecode() - startTimecode));
					break;
				}
			}
		}
	}
}
