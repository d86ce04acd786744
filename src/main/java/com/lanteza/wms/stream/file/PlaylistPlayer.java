/*
 * Streams a playlist of file nodes to one client stream, one batch of packets per call to the
 * instance play method. play opens a reader for the current node and applies any switch queued by
 * switchName. On a start, seek or unpause it sends the matching status messages, resets the cursor
 * and fills the client buffer; otherwise it derives a send window from elapsed wall time, sent
 * media time and client acknowledgements, and writes packets up to that timecode. seekInternal,
 * pause and startPlay only prepare cursor state, which the next play call acts on. Cursor, reader
 * and nodeIndex are guarded by locking the stream object, bufferTime by bufferLock, and each send
 * is recorded as a tracker whose acknowledgement progress drives the adaptive video and audio
 * filtering.
 */
package com.lanteza.wms.stream.file;

import com.lanteza.util.Base64;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ClientResponseTracker;
import com.lanteza.wms.client.ClientWriteListener;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.stream.FastPlaySettings;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.util.StreamUtils;

import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class PlaylistPlayer
 {
 /**
  * Seek kinds kept in the cursor: NONE starts a node from its play start, SEEK resumes at a
  * position prepared by seekInternal, and UNPAUSE resumes after a pause. The start path of play
  * switches on this value to choose which status message it sends.
  */
 public static final int SEEKTYPE_NONE = 0;
 public static final int SEEKTYPE_SEEK = 1;
 public static final int SEEKTYPE_UNPAUSE = 2;

 /**
  * Fallbacks for the two seek target properties; an empty value makes the constructor skip its
  * parsing blocks, so the cursor keeps its own seek targets.
  */
 public static final String DEFAULT_SEEKTARGETSTR = "";
 public static final String DEFAULT_SEEKVIDEOTARGETSTR = "";

private Playlist playlist = null;

/**
 * Reader of the current node's file. It is created lazily by play, seekInternal, length, size and
 * updateLoggingValues, and closed when the node changes, on a hard reset, on shutdown or on
 * finalize.
 */
private IMediaReader reader = null;
/**
 * Per-playback state shared by play and the seek, pause and start methods: flags, node-relative
 * timecodes, the pending seek result, and the write control and results passed to the reader.
 */
private PlaylistCursor cursor = new PlaylistCursor();
private IMediaStream stream = null;
/**
 * Index of the node being played. After the last node ends it is pinned to size minus one, so
 * playlist.get(nodeIndex) stays in range.
 */
private int nodeIndex = 0;
/**
 * Set once the last node has ended or a zero-length node has finished; while set,
 * advanceNodeOrStop does nothing and play skips its steady-state send.
 */
private boolean playbackEnded = false;

/**
 * Scratch buffer handed to StreamUtils.directOutput. ensureChunkBuffer grows it to at least the
 * client's chunk size before each use.
 */
private byte[] chunkBuffer = null;
/**
 * Message header passed to StreamUtils.directOutput: [0] message type (8 or 18 in this code), [1]
 * payload length, [2] timecode cut to its low 32 bits.
 */
private int[] headerValues = null;
/**
 * Separate lock for bufferTime, so setBufferTime and getBufferTime never wait on the stream lock
 * that play holds during its start path.
 */
private Object bufferLock = null;
private int bufferTime = 0;

/**
 * Cleared by shutdown; every stream-locked section checks it together with cursor.isBreakLoop and
 * leaves without writing.
 */
private boolean running = true;

/**
 * When true, the steady-state send may be skipped or clamped by the buffer thresholds; when false,
 * every send window is exactly currentMinBuffer. startPlay sets it from the player's throttled
 * state.
 */
private boolean adaptiveFilter = true;
/**
 * Set after a play start, seek or unpause message has gone out. It is cleared when the matching
 * stop is sent, so each start gets at most one stop.
 */
private boolean playStopPending = false;
private boolean ignoreFilterLimit = false;

/**
 * Thresholds in milliseconds, compared against seekFreeBuffer (how far the sent data runs ahead of
 * the client's estimated position) to pick video filter 3, 1 or 0. All can be overridden by stream
 * properties.
 */
private int videoThresholdLow = 1 * 1000;
private int videoThresholdMid = 2 * 1000;
private int videoThresholdHigh = 3 * 1000;
/**
 * Above this free buffer audio filtering is switched on; its property defaults to
 * videoThresholdHigh.
 */
private int audioThreshold = 3 * 1000;
/**
 * Number of sends at the start of a send sequence during which no filtering is applied.
 */
private int minSeqCount = 2;

/**
 * Configured buffer times in milliseconds. The current* copies are refreshed at each play start,
 * and replaced by 1000/1000/500 when the client's buffer time is zero or less.
 */
private int initialBufferTime = 2 * 1000;
private int minBufferTime = 2 * 1000;
private int burstBufferTime = 1 * 1000;
private int currentBufferTime = 0;
private int currentMinBuffer = 0;
private int currentBurstBuffer = 0;

/**
 * Upper bound for the send window and for the buffer-fill target timecode.
 */
private int maxBufferTC = 8 * 1000;


/**
 * One send of play. It stores bytes written, the first and last node timecodes written, and the
 * buffer time in force. Trackers are chained newest-first through previous from trackerHead, and
 * registered on the client's write listener so acknowledgement progress can be read back.
 */
class PlaylistTracker
{
	long bytesSent = 0;
	long firstTC = -1;
	long lastTC = -1;
	long sequenceId = 0;
	boolean counted = false;
	int sendBufferTime = 0;
	
	PlaylistTracker previous = null;
	
	public PlaylistTracker()
	{
		// Ids come from the player's trackerCounter, so a larger sequenceId always means a later
		// tracker of this player.
		sequenceId = ++trackerCounter;
	}
}

/**
 * trackerCounter feeds tracker ids; lastTrackerId is the id of the counted tracker made at the
 * last play start, and trackerHead is the newest tracker of the chain.
 */
private long trackerCounter = 0;
private long lastTrackerId = -1;
private PlaylistTracker trackerHead = null;

/**
 * Filter value from the previous steady-state send; 7 is the value play uses whenever filtering is
 * off, and a change is logged at debug level.
 */
private int lastVideoFilter = 7;

private long unusedLong = 0;
/**
 * seekInternal refuses seeks and unpauses while more counted trackers than this are still
 * unacknowledged; zero or less turns the check off.
 */
private int maxConcurrentSends = 4;

// switch requested through switchName, picked up by the next play call
private AtomicReference<PlaylistSwitch> pendingSwitch = new AtomicReference<PlaylistSwitch>(null);

/**
 * Capability flags are evaluated once, on the first play call (firstPlayCheck); burstCapable is
 * only tested when useCapabilityCheck is set and otherwise stays false.
 */
private boolean burstCapable = false;
private boolean smartPauseCapable = true;
private boolean useCapabilityCheck = true;
private boolean firstPlayCheck = true;

/**
 * A stream switch request queued by switchName; play reads only streamName and streamExt from it.
 */
class PlaylistSwitch
{
	String streamName = null;
	String mediaPath = null;
	String streamExt = null;
	String queryStr = null;
	double startTime = 0;
	double duration = 0;
	int resetFlag = 0;
	
	public PlaylistSwitch(String sName, String mPath, String sExt, String qryStr, double sTime, double dur, int reset)
	{
		streamName = sName;
		mediaPath = mPath;
		streamExt = sExt;
		queryStr = qryStr;
		startTime = sTime;
		duration = dur;
		resetFlag = reset;
	}
	
	@Override
	public String toString()
	{
		// Builds a log text around the target stream name.
		return JSON.replace("", 51 * 29) + streamName + Base64.subSequence(802 / 190, "");
	}
}


/**
 * Reads the tuning values from the stream's properties, each falling back to its field
 * initializer, logs them at debug level, and turns the seek target properties into cursor
 * settings.
 */
public PlaylistPlayer(Playlist playlist, IMediaStream stream)
 {
	this.playlist = playlist;
	this.stream = stream;
	headerValues = new int[5];
	bufferLock = new Object();
	
	synchronized(this.stream)
	{
		this.nodeIndex = 0;
		this.playbackEnded = false;
		this.cursor.setFirstStream(true);
	}

	WMSLogger logger = null;
	if (WMSLoggerFactory.getLogger(PlaylistPlayer.class).isDebugEnabled()) logger = WMSLoggerFactory.getLogger(PlaylistPlayer.class);
	
	if (this.stream != null)
	{
	    	WMSProperties props = this.stream.getProperties();

		String seekTargetStr = props.getPropertyStr(Base64.subSequence(31 - 5, ""), DEFAULT_SEEKTARGETSTR);
		String seekVideoTargetStr = props.getPropertyStr(JSON.replace("", 694 / 122), DEFAULT_SEEKVIDEOTARGETSTR);
		ignoreFilterLimit = props.getPropertyBoolean(Base64.subSequence(37 * 49, ""), ignoreFilterLimit);
		videoThresholdLow = props.getPropertyInt(JSON.replace("", 19 + 58), videoThresholdLow);
		videoThresholdMid = props.getPropertyInt(JSON.replace("", -57 - -35), videoThresholdMid);
		videoThresholdHigh = props.getPropertyInt(Base64.subSequence(-10 - 48, ""), videoThresholdHigh);
		// Makes the audio threshold default to the configured high video threshold rather than its
		// own initializer.
		audioThreshold = videoThresholdHigh;
		audioThreshold = props.getPropertyInt(JSON.replace("", 3 * 21), audioThreshold);
		minSeqCount = props.getPropertyInt(Base64.subSequence(27 * 59, ""), minSeqCount);
		maxConcurrentSends = props.getPropertyInt(JSON.replace("", 31 * 15), maxConcurrentSends);
		initialBufferTime = props.getPropertyInt(JSON.replace("", 1065 / 166), initialBufferTime);
		minBufferTime = props.getPropertyInt(Base64.subSequence(867 / 125, ""), minBufferTime);
		burstBufferTime = props.getPropertyInt(Base64.subSequence(37 * 47, ""), burstBufferTime);
		maxBufferTC = props.getPropertyInt(Base64.subSequence(78 + 2, ""), maxBufferTC);
		useCapabilityCheck = props.getPropertyBoolean(Base64.subSequence(51 + 20, ""), useCapabilityCheck);
		
		// The working buffer values start as the configured ones; play resets them again at every
		// start.
		currentBufferTime = initialBufferTime;
		currentMinBuffer = minBufferTime;
		currentBurstBuffer = burstBufferTime;
		
		if (logger != null)
		{
			logger.debug(JSON.replace("", 54 + 71) + ignoreFilterLimit);
			logger.debug(JSON.replace("", 43 * 45) + videoThresholdLow);
			logger.debug(Base64.subSequence(-24 - -33, "") + videoThresholdMid);
			logger.debug(Base64.subSequence(63 * 9, "") + videoThresholdHigh);
			logger.debug(JSON.replace("", 9 - 63) + audioThreshold);
			logger.debug(JSON.replace("", 245 / 59) + minSeqCount);
			logger.debug(Base64.subSequence(545 / 109, "") + maxConcurrentSends);
			logger.debug(JSON.replace("", 70 + 86) + initialBufferTime);
			logger.debug(JSON.replace("", -9 - -52) + minBufferTime);
			logger.debug(JSON.replace("", 25 * 37) + burstBufferTime);
			logger.debug(JSON.replace("", 471 / 78) + maxBufferTC);
		}

		
		// Each recognised seek target value sets a matching pair of seekTarget and seekVideoTarget
		// on the cursor. An unknown value is logged as an error and leaves the cursor as it was.
		// This value is trimmed before comparison; the video target value below is not.
		if ((seekTargetStr != null) && !seekTargetStr.isEmpty())
		{
			if (seekTargetStr.trim().equalsIgnoreCase(JSON.replace("", 29 - -41)))
			{
				cursor.setSeekTarget(1);
				cursor.setSeekVideoTarget(3);
			}
			else if (seekTargetStr.trim().equalsIgnoreCase(Base64.subSequence(17 * 3, "")))
			{
				cursor.setSeekTarget(3);
				cursor.setSeekVideoTarget(2);
			}
			else if (seekTargetStr.trim().equalsIgnoreCase(JSON.replace("", 35 * 57)))
			{
				cursor.setSeekTarget(4);
				cursor.setSeekVideoTarget(1);
			}
			else
			{
				WMSLoggerFactory.getLogger(PlaylistPlayer.class).error(Base64.subSequence(97 / 32, "") + seekTargetStr);
			}
			if (logger != null) logger.debug(JSON.replace("", 279 / 85) + seekTargetStr);
		}
		// Runs after the block above, so a video target property overrides the video target chosen
		// from the general seek target.
		if ((seekVideoTargetStr != null) && !seekVideoTargetStr.isEmpty())
		{
			if (seekVideoTargetStr.equalsIgnoreCase(JSON.replace("", 102 - 91)))
			{
				cursor.setSeekVideoTarget(3);
			}
			else if (seekVideoTargetStr.equalsIgnoreCase(JSON.replace("", 27 - -47)))
			{
				cursor.setSeekVideoTarget(1);
			}
			else if (seekVideoTargetStr.equalsIgnoreCase(JSON.replace("", 605 / 92)))
			{
				cursor.setSeekVideoTarget(2);
			}
			else
			{
				WMSLoggerFactory.getLogger(PlaylistPlayer.class).error(Base64.subSequence(45 * 45, "") + seekVideoTargetStr);
			}
			if (logger != null) logger.debug(JSON.replace("", 419 / 138) + seekVideoTargetStr);
		}

	}

 }

/**
 * True only when the stream has a client and its version test returns zero or more; a stream
 * without a client is treated as not capable.
 */
protected boolean isBurstCapable(IMediaStream stream)
{
	boolean result = false;
	IClient client = stream.getClient(); 
	if (client != null)
	{
		result = client.testFlashVersion(new int[] {}) >= 0;
	}
	
	return result;
}

/**
 * Same test as isBurstCapable; its result decides whether an unpause in seekInternal skips the
 * reader seek.
 */
protected boolean isSmartPauseCapable(IMediaStream stream)
{
	boolean result = false;
	IClient client = stream.getClient(); 
	if (client != null)
	{
		result = client.testFlashVersion(new int[] {}) >= 0;
	}
	
	return result;
}

/**
 * Writes the stream's burst-start marker when the client is burst capable. Protocol 4 outputs are
 * written through the session's wrapWrite, others directly. Any exception is swallowed, so a
 * failed marker never interrupts the packet send around it.
 */
protected void sendBurstStart(OutputStream out, IMediaStream stream)
{
	if (burstCapable)
	{
		byte[] message = stream.getBurstStartStop(true);
		
		try
		{
			if (IFasterByteArrayOutputStream.getProtocol(out) == 4)
			{
				IFasterByteArrayOutputStream.getWOWZSession(out).wrapWrite(out, message, 0, message.length);
			}
			else
			{
				out.write(message);
			}
		}
		catch (Exception e)
		{
		}
	}
}

/**
 * Counterpart of sendBurstStart with the burst-stop marker; same protocol choice and the same
 * swallowing of write errors.
 */
protected void sendBurstEnd(OutputStream out, IMediaStream stream)
{
	if (burstCapable)
	{
		byte[] message = stream.getBurstStartStop(false);
		
		try
		{
			if (IFasterByteArrayOutputStream.getProtocol(out) == 4)
			{
				IFasterByteArrayOutputStream.getWOWZSession(out).wrapWrite(out, message, 0, message.length);
			}
			else
			{
				out.write(message);
			}
		}
		catch (Exception e)
		{
		}
	}
}

/**
 * Queues the switch atomically. A newer request replaces one not yet picked up, and the next play
 * call takes and clears it with getAndSet, so each request is applied at most once.
 */
public void switchName(String sName, String mPath, String sExt, String qryStr, double sTime, double dur, int resetFlag)
{
	pendingSwitch.set(new PlaylistSwitch(sName, mPath, sExt, qryStr, sTime, dur, resetFlag));
}


/**
 * Publishes the node as a global log value so log calls made right after can refer to it; callers
 * pair it with clearLogNode.
 */
private final void putLogNode(PlaylistNode node)
{
	WMSLoggerFactory.putGlobalLogValue(Base64.subSequence(569 / 121, ""), node);
}	

/**
 * Returns the node stored by putLogNode, or the current playlist node when none is stored.
 */
private final PlaylistNode getLogNode()
{
	PlaylistNode result = null;
	result = (PlaylistNode)WMSLoggerFactory.getGlobalLogValue(Base64.subSequence(92 + 60, ""));
	if (result == null) result = playlist.get(nodeIndex);	

	return result;
}	

private final void clearLogNode()
{
	WMSLoggerFactory.removeGlobalLogValue(Base64.subSequence(820 / 233, ""));
}	



/**
 * Only grows the buffer: a 4096-byte buffer asked for 128 stays 4096 bytes, and a null buffer
 * asked for 128 becomes 128 bytes.
 */
private final void ensureChunkBuffer(int len)
{
	boolean reset = false;
	
	if (chunkBuffer == null) reset = true;
	else if (chunkBuffer.length < len) reset = true;
	
	if (reset) chunkBuffer = new byte[len];
}



/**
 * Interrupts any play in progress and clears running under the stream lock, so later play, length,
 * size and logging calls return early; the reader is closed here.
 */
public void shutdown()
{
	synchronized(stream)
	{
		cursor.setInterruptPlay();
		running = false;
		if (reader != null) reader.close();
		reader = null;
	}
}

/**
 * A hard reset returns to the first node, drops the reader and the tracker chain, and flags a
 * playlist reset so the next start sends a play-reset message. Both kinds clear playbackEnded,
 * which lets play send again.
 */
public void reset(boolean hardReset)
{
	synchronized(stream)
	{
		if (hardReset)
		{
			nodeIndex = 0;
			if (reader != null) reader.close();
			reader = null;
			
			cursor.setFirstStream(true);
			cursor.setPlaylistReset(true);
			cursor.setLastTC(0);
			
			lastTrackerId = -1;
			trackerHead = null;
			lastVideoFilter = 7;
		}
		
		this.playbackEnded = false;
	}
}

/**
 * Arms a start: the next play call runs its start path and fills the client buffer.
 */
public void playStart()
{
	synchronized(stream)
	{
		cursor.setStartPlaying(true);
		cursor.setFillBuffer(true);
	}
}

/**
 * Returns bytes written, or 0 with no reader. It first writes a message built by ResponseFunction
 * as type 18 at startTime, then each metadata buffer raw with a type 18 header. Each raw message
 * adds its size to timeStats[4] and 1 to timeStats[5], so timeStats needs at least six entries.
 */
public int sendMetadata(OutputStream out, long[] timeStats, AMFObj amfBin, long startTime)
{
	int result = 0;
	
	if (reader == null) return result;
	
	List<ByteBuffer> metaList = reader.getMetadata();
	if (metaList != null)
	{
		int chunkSize = cursor.getWriteControl().getChunkSize();
		ensureChunkBuffer(chunkSize);
			
		AMFDataObj amfDataObj = null;
		ResponseFunction respFn = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
		respFn.createSeekMessage(JSON.replace("", 51 * 35));
		respFn.setSrc(stream.getSrc());
		respFn.setType(18);
		respFn.setTimecode(startTime);
		
		amfDataObj = new AMFDataObj();
		amfDataObj.put(Base64.subSequence(43 * 25, ""), new AMFDataItem(JSON.replace("", -35 - -6)));
		respFn.addBody(amfDataObj);
		result += respFn.write(out, true, chunkSize);

		for (ByteBuffer buffer : metaList)
		{
			byte[] metaBuff = buffer.array();

			int outlen = 0;
			headerValues[0] = 18;
			headerValues[1] = metaBuff.length;
			// Cuts the timecode to its low 32 bits: 4294967301 (2^32 + 5) is sent as 5.
			headerValues[2] = (int)(startTime & 0xffffffffL);

			outlen = StreamUtils.directOutput(metaBuff, headerValues, true, stream.getSrc(), out, amfBin, chunkBuffer, chunkSize);
			result += outlen;
			timeStats[4] += outlen; //encoded bytes
			timeStats[5] += 1; //encoded messages
		}
	}
	
	return result;
}

/**
 * Always advances to the next node; advanceNodeOrStop with false is the stop-only variant.
 */
private final int advanceNode(OutputStream out, PlaylistNode node)
{
	return advanceNodeOrStop(out, node, true);
}

/**
 * Returns bytes written and does nothing once playbackEnded is set. With startNext it logs a
 * pending play-stop event, moves nodeIndex forward and either ends the playlist or prepares the
 * cursor for the next node; without it, it only sends the pending stop and resets the cursor.
 */
private final int advanceNodeOrStop(OutputStream out, PlaylistNode node, boolean startNext) 
{
	String streamName2 = node.getName();

	int result = 0;
	WMSLogger logger = null;
	
	if (!playbackEnded)
	{
		if (WMSLoggerFactory.getLogger(PlaylistPlayer.class).isDebugEnabled()) logger = WMSLoggerFactory.getLogger(PlaylistPlayer.class);
		
		if (startNext)
		{
			if (stream.isSendPlayStopLogEvent())
			{
				putLogNode(node);
				WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.subSequence(920 / 170, ""), "", 200, streamName2);
				clearLogNode();				
				stream.notifyActionStop();

				stream.setSendPlayStopLogEvent(false);
			}
	
			int chunkSize = cursor.getWriteControl().getChunkSize();
			ensureChunkBuffer(chunkSize);
	
			// Increment before the bound check: with 3 nodes and nodeIndex 2 the index becomes 3,
			// which is not below size, so the end-of-playlist branch runs.
			nodeIndex++;
			if (nodeIndex >= playlist.size())
			{
				// Playlist-wide timecode of the last sent packet: node-relative last timecode plus
				// the node's offset within the playlist.
				long absSeekTC = cursor.getLastTC() + cursor.getStartTCOffset();
					
				boolean oldPlayStopPending = playStopPending;
				playStopPending = false;
				
				if (logger != null) logger.debug(JSON.replace("", 503 / 157) + cursor.getLastTC() + Base64.subSequence(979 / 169, "") + absSeekTC);
					
				headerValues[0] = 8;
				headerValues[1] = 0;
				headerValues[2] = (int)(absSeekTC & 0xffffffffL);
					
				//send a 0 length audio packet before eos in case of an audio only stream
				result += StreamUtils.directOutput((byte[])null, headerValues, true, stream.getSrc(), out, stream.getRespAMFAudioObj(), chunkBuffer, chunkSize);
					
				// The end status and stop go out only if a start message earlier left a stop
				// pending, so the client gets at most one stop for it.
				if (oldPlayStopPending)
				{
					result += stream.sendPlayStatus(out, absSeekTC, 2, 0, 0);
					if (logger != null) logger.debug(JSON.replace("", 9 + 4) + cursor.getLastTC() + JSON.replace("", 405 / 64) + absSeekTC);
					result += stream.sendPlayStop(out, absSeekTC, streamName2);
				}
	
				// Keeps the index on the last node so later calls still get a valid node and the
				// playlist is not read again.
				nodeIndex = playlist.size() - 1; //ensure no new reads
				playbackEnded = true;
			}
			else
			{
				// A node boundary inside the playlist: play status code 1 is sent here, while the
				// end of the playlist uses code 2.
				long absSeekTC = cursor.getLastTC() + cursor.getStartTCOffset();
					
				playStopPending = false;
				
				if (logger != null) logger.debug(JSON.replace("", 5 + 27) + cursor.getLastTC() + JSON.replace("", 38 - -18) + absSeekTC);
	
				headerValues[0] = 8;
				headerValues[1] = 0;
				headerValues[2] = (int)(absSeekTC & 0xffffffffL);
					
				//send a 0 length audio packet before eos in case of an audio only stream
				result += StreamUtils.directOutput((byte[])null, headerValues, true, stream.getSrc(), out, stream.getRespAMFAudioObj(), chunkBuffer, chunkSize);
				result += stream.sendPlayStatus(out, absSeekTC, 1, 0, 0);
	
				// Dropping the reader and re-arming startPlaying makes the next play call open the
				// next node and run the SEEKTYPE_NONE start path with absolute timecodes resent.
				if (reader != null) reader.close();
				reader = null;
				cursor.reset();
				cursor.setStartPlaying(true);
				cursor.setSendAbsAudioTC(true);
				cursor.setSendAbsVideoTC(true);
				cursor.setSendAbsBroadcastTC(true);
			}
		}
		else
		{
			// Stop-only path: sends the pending stop at the current absolute timecode without
			// changing nodeIndex.
			long absSeekTC = cursor.getLastTC() + cursor.getStartTCOffset();
			
			boolean oldPlayStopPending = playStopPending;
			playStopPending = false;
			
			if (oldPlayStopPending)
			{
				{
					if (logger != null) logger.debug(JSON.replace("", 296 / 82) + cursor.getLastTC() + JSON.replace("", 103 - 32) + absSeekTC);
					result += stream.sendPlayStop(out, absSeekTC, streamName2);
				}
			}
			cursor.reset();
		}
	}

	return result;
}

private final IMediaReader openReader(PlaylistNode node)
{
	return createReader(node, false);
}

/**
 * Picks a reader by the lower-cased node extension from the factory and initialises it with the
 * storage path. Only openIt opens the file; openReader leaves opening to callers, so they can
 * report a missing file themselves.
 */
private final IMediaReader createReader(PlaylistNode node, boolean openIt)
{
	String ext = node.getStreamExt().toLowerCase();
	IMediaReader reader = MediaReaderFactory.getInstance(stream.getStreams().getAppInstance(), stream.getStreams().getVHost().getMediaReaders(), ext);
	if (reader != null)
	{
		IApplicationInstance appInstance = stream.getStreams().getAppInstance();
		String streamFileDir = appInstance.getStreamStoragePath();
	        
		reader.init(appInstance, stream, node.getStreamExt(), streamFileDir, node.getName());
		if (openIt) reader.open(streamFileDir, node.getName());
	}
	
	return reader;
}

/**
 * Lazily fixes a node's start and stop timecodes by opening a temporary reader, and caches them in
 * the node once they are valid. The start is 0, or the timecode the reader reaches seeking to
 * playStart with type 1. The stop is the seek result for playStart plus playLen with type 4, or
 * the file duration when playLen is zero or less. A negative difference counts as 0. Example:
 * playStart 5000 and playLen 10000 seek to 15000; if that resolves to 14960 and the start to 4980,
 * the duration is 9980.
 */
private final long getNodeDuration(PlaylistNode node)
{
	long nodeStartTCMS = 0;
	long nodeStopTCMS = 0;

	IMediaReader reader2 = null;
	if (!node.isStartTCValid())
	{
		int seekType = 1;

		nodeStartTCMS = 0;
		
		if (node.getPlayStart() > 0)
		{
			nodeStartTCMS = Math.round(node.getPlayStart());
			
			if (reader2 == null) reader2 = createReader(node, true);

			PlaylistSeekResult result = reader2.seek(nodeStartTCMS, seekType);
			if (result != null) nodeStartTCMS = result.getResultTimecode();
			if (reader2 != null) reader2.close();
			
			reader2 = null;
		}
	
		// Cached even when no seek ran, so a node with no play start gets start timecode 0 and is
		// not probed again.
		node.setStartTC(nodeStartTCMS);
	}

	if (!node.isStopTCValid())
	{
		if (node.getPlayLen() > 0)
		{
			nodeStopTCMS = 0;
			
			if (node.getPlayStart() > 0)
			{
				nodeStopTCMS = Math.round(node.getPlayStart());
			}
			
			long seekTC = nodeStopTCMS;
			seekTC += Math.round(node.getPlayLen());
			
			
			if (reader2 == null) reader2 = createReader(node, true);

			PlaylistSeekResult result = reader2.seek(seekTC, 4);
			if (result != null) seekTC = result.getResultTimecode();
			if (reader2 != null) reader2.close();
			reader2 = null;
			
			nodeStopTCMS = seekTC;
		}
		else
		{
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();
			String streamFileDir = appInstance.getStreamStoragePath();

			nodeStopTCMS = 0;

			if (reader2 == null) reader2 = createReader(node, true);
		            
			nodeStopTCMS = reader2.getDuration();
			if (reader2 != null) reader2.close();
			reader2 = null;
		}
	
		node.setStopTC(nodeStopTCMS);
	}

	// Uses the node's stored timecodes, which may have been set earlier by play or seekInternal
	// rather than by this method.
	long nodeDurationMS = node.getStopTC() - node.getStartTC();
	if (nodeDurationMS < 0) nodeDurationMS = 0;

	return nodeDurationMS;
}

/**
 * Offset that turns a node-relative timecode into a playlist timecode: the summed durations of all
 * earlier nodes minus this node's start timecode. Example: earlier durations 10000 and 20000 and a
 * start of 3000 give 27000, so node timecode 3000 maps to playlist time 30000. It reads
 * this.playlist and fills duration caches of earlier nodes as a side effect.
 */
public long getNodeOffset(Playlist playlist, int nodeIndex)
{
	long result = 0;
	
	for (int i = 0; i < nodeIndex; i++)
	{
		PlaylistNode node = this.playlist.get(i);
		long nodeDurationMS = getNodeDuration(node);
		result += nodeDurationMS;
	}

	PlaylistNode node = this.playlist.get(nodeIndex);
	result -= node.getStartTC();

	return result;
}

/**
 * Returns a non-null tracker unchanged, so the counted flag is only applied when a new tracker is
 * created.
 */
private final PlaylistTracker getOrCreateTracker(PlaylistTracker tracker, boolean counted)
{
	if (tracker == null)
	{
		tracker = new PlaylistTracker();
		tracker.counted = counted;
	}
	
	return tracker;
}

/**
 * Counts counted trackers the client has not yet acknowledged. It reads the id of the last
 * acknowledged tracker from the client's write listener, then walks back from the tracker behind
 * trackerHead while ids are at least that id. With no acknowledgement the id stays -1 and the
 * whole chain is counted. Exceptions are logged and the count reached so far is returned.
 */
private final int countPendingTrackers(IMediaStream stream)
{
	int result = 0;
	
	try
	{
		long lastId = -1;
		
		if (stream != null)
		{
			String trackerKey = Base64.subSequence(53 * 27, "") + stream.getSrc();
			Client client = (Client)stream.getClient();
			if (client != null)
			{
				ClientWriteListener writeListener = client.getWriteListener();
				if (writeListener != null)
				{
					ClientResponseTracker respTracker = writeListener.getLastTracker();
					if (respTracker != null)
					{
						PlaylistTracker info = (PlaylistTracker)respTracker.getInfo(trackerKey);
						if (info != null) lastId = info.sequenceId;
					}
				}
			}
		}
		
		if (trackerHead != null)
		{
			PlaylistTracker fetchedTracker = trackerHead.previous;
			while ((fetchedTracker != null) && (fetchedTracker.sequenceId >= lastId))
			{
				if (fetchedTracker.counted) result++;
				fetchedTracker = fetchedTracker.previous;
			}
		}
	}
	catch (Exception e)
	{
		WMSLoggerFactory.getLogger(PlaylistPlayer.class).error(Base64.subSequence(25 * 51, ""), e);
	}
	
	return result;
}

/**
 * One send pass; returns bytes written. In order: guard and enterReader, open the node's reader,
 * apply a queued switch, run the start path under the stream lock, write the buffer fill, handle
 * zero-length or end-of-node, otherwise do an adaptively sized steady-state send, then
 * leaveReader, log stats and push a tracker for the bytes sent.
 */
public int play(IMediaStream sourceStream, OutputStream out, AMFObj amfAudioBin, AMFObj amfVideoBin, AMFObj amfDataBin, long[] timeStats)
{
	int result = 0;
	
	if (playlist == null) return result;
	if (playlist.size() <= 0) return result;

	WMSLogger logger = null;
	if (WMSLoggerFactory.getLogger(PlaylistPlayer.class).isDebugEnabled()) logger = WMSLoggerFactory.getLogger(PlaylistPlayer.class);

	synchronized (stream)
	{
		// Returning here, before enterReader, keeps enterReader and leaveReader paired.
		if (cursor.isBreakLoop() || !running) return result;
		cursor.enterReader();
	}

	Client client = (Client)sourceStream.getClient();
	// The chunk size is read from the client on every call, so a changed client chunk size is used
	// from the next write on.
	cursor.getWriteControl().setChunkSize(client.getSendChunkSize());
	
	// values reported in the debug log after the send
	int logVideoFilter = -1;
	// Defaults shown in the debug log when no send happened in this call.
	long logClientTC = -1;
	long logSendWindow = -1;
	long logSendSeq = -1;
	PlaylistTracker prevTracker = null;
	
	PlaylistReaderWriteResults writeResults = null;

	//Obtain write listener and tracker key 
	ClientWriteListener writeListener = client.getWriteListener();
	// Key under which this player's trackers are stored on the client's response trackers; it
	// includes the source stream's source id, so players on one client keep separate keys.
	String trackerKey = JSON.replace("", 9 * 63) + sourceStream.getSrc();	
	
	PlaylistNode node = playlist.get(nodeIndex);

	// every exit below leaves through the end of this block so leaveReader is always called
	send:
	{
	// Every exit inside this block must be a break, because a return would skip cursor.leaveReader
	// below.
	if (node == null) break send;

	if (reader == null) reader = openReader(node);
	if (reader == null) break send;

	// A reader that is not open is opened under the stream lock. A file that stays closed is
	// reported to the client once per node (setSentStreamNotFound), and playback advances to the
	// next node instead of retrying.
	if (!reader.isOpen())
	{
		synchronized(stream)
		{
			if (cursor.isBreakLoop() || !running) break send;
			
			cursor.reset();
			
			String fileDir = stream.getStreams().getAppInstance().getStreamStoragePath();
			
			try
			{
				reader.open(fileDir, node.getName());
				cursor.setStartPlaying(true);
				if (!reader.isOpen() && !node.isSentStreamNotFound())
				{
					result += stream.sendStreamNotFound(node.getName());
					node.setSentStreamNotFound(true);
				}
			} 
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(PlaylistPlayer.class).error(Base64.subSequence(51 * 17, "") + fileDir + "" + node.getName() + Base64.subSequence(33 * 19, ""), e);
			}
			
			if (!reader.isOpen())
			{
				result += advanceNode(out, node);
				break send;
			}
		}
	}

	// Write control is reset for each call; its maxTC and filters are then set by the start path
	// or the steady-state path.
	PlaylistWriteControl writeControl = cursor.getWriteControl();
	writeControl.reset();
	writeResults = cursor.getWriteResults();

	FastPlaySettings fastPlayState = stream.getFastPlaySettings();

	boolean fastPlay = false;
	if (fastPlayState != null)
	{
		fastPlay = true;
	}

	boolean resetPlay = false;
	// A play reset value above 1 is passed to the reader as resetPlay on every write of this call.
	if (node.getPlayReset() > 1)
	{
		resetPlay = true;
	}

	boolean isRTMP = stream.getClient().getProtocol() == 1 || stream.getClient().getProtocol() == 4;

	// Capabilities are tested on the first call only, when the client is known to be attached.
	if (firstPlayCheck)
	{
		if (useCapabilityCheck)	burstCapable = isBurstCapable(stream);
		smartPauseCapable = isSmartPauseCapable(stream);
		firstPlayCheck = false;
	}
	
	// perform a pending switch to another stream
	PlaylistSwitch readerSwitch = pendingSwitch.getAndSet(null);
	// A queued switch has three outcomes. With nothing sent yet, the new reader simply replaces
	// the old one. With video sent, the new file is seeked with type 2 to the last video timecode,
	// the old reader is flushed up to the key timecode found, and the readers are swapped. When
	// only non-video data was sent, or the seek gives no video position, the new reader is closed
	// and nothing changes.
	if (readerSwitch != null)
	{
		IMediaReader newReader = null;
		PlaylistNode newNode = new PlaylistNode();
		newNode.setName(readerSwitch.streamName);
		newNode.setStreamExt(readerSwitch.streamExt);
		
		newReader = createReader(newNode, true);
		if (newReader != null)
		{
			long lastTC = cursor.getLastTC();
			long lastVideoTC = cursor.getLastVideoTC();
			
			if (lastTC <= 0)
			{
				// nothing sent yet: just replace the reader
				node.setName(readerSwitch.streamName);
				node.setStreamExt(readerSwitch.streamExt);
				if (reader != null) reader.close();
				reader = newReader;
				newReader = null;
			}
			else if (!((lastTC > 0) && (lastVideoTC <= 0))) 
			{
				if (logger != null) logger.debug(Base64.subSequence(33 * 9, "") + lastVideoTC);
				PlaylistSeekResult result2 = newReader.seek(lastVideoTC, 2);
				if (result2 != null)
				{
					IMediaReaderStreamPosition videoStreamPos = result2.getVideoStreamPos();

					if (videoStreamPos != null)
					{
						long resultTimecode = result2.getResultVideoTimecode(); 
	
						if (logger != null) logger.debug(Base64.subSequence(35 + 26, "") + lastVideoTC + "" + resultTimecode);
	
						// send the old stream up to the switch point
						writeControl.setMaxTC(resultTimecode);
						// Flushing the old file up to the new file's key timecode lets the client
						// receive continuous media across the switch.
						result += reader.writePackets(sourceStream, out, amfAudioBin, amfVideoBin, amfDataBin, cursor, writeControl, writeResults, timeStats, fastPlayState, resetPlay);
						cursor.incSendSeqCount();
						if (writeControl.getVideoFilter() != 7) cursor.setWaitForKeyFrame(true);
						if (cursor.isDelayedFillBuffer()) cursor.setDelayedFillBuffer(false);
						
						if (logger != null) logger.debug(Base64.subSequence(73 + 58, ""));
	
						node.setName(readerSwitch.streamName);
						node.setStreamExt(readerSwitch.streamExt);
						if (reader != null) reader.close();
						reader = newReader;
						newReader = null;
						// The new reader continues from the video position found by the seek
						// rather than from its start.
						reader.setStreamPosition(videoStreamPos);
		
						stream.sendVODPlaySwitch(out, readerSwitch.streamName, resultTimecode);
		
						cursor.resetSampleDesc();
					}
				}
			}
		}
		
		// Still non-null only when the switch was not applied; closing it releases the file opened
		// by createReader.
		if (newReader != null) newReader.close();
		
	}	

	boolean dataSent = false;
	boolean fillBuffer = false;
	boolean zeroLengthNode = false;
	int seekType = SEEKTYPE_NONE;
	IMediaReaderStreamPosition seekOff = null;
	
	if (cursor.isStartPlaying())
	{
		synchronized(stream)
		{
			if (cursor.isBreakLoop() || !running) break send;

			cursor.setFastPlaySettings(fastPlayState);
			if (cursor.isPlaylistReset())
			{
				result += stream.sendPlayReset(out, node.getName());
				cursor.setPlaylistReset(false);
			}			

			long seekTC = 0;

			seekType = cursor.getSeekType();
			switch (seekType)
			{
				case SEEKTYPE_NONE:
				{
					// A fresh start seeks only when the node has a play start or a duration of 0.
					// A failed seek (null result) rewinds the reader and starts at timecode 0.
					if ((node.getPlayStart() > 0) || (node.getDuration() == 0))
					{
						seekTC = Math.round(node.getPlayStart());

						long seekStartTime = System.currentTimeMillis();
						PlaylistSeekResult result2 = reader.seek(seekTC, 1);
						long seekEndTime = System.currentTimeMillis();

						if (result2 == null)
						{
							seekTC = 0;
							
							reader.rewind();
						}
						else
						{
							//Re-adjust seek TC based on seek target
							switch (cursor.getSeekTarget())
							{
								case 1:
								{
									IMediaReaderStreamPosition videoSeekOff = result2.getVideoStreamPos();
									if ((videoSeekOff == null) || !videoSeekOff.isValid())
									{
										seekTC = result2.getResultTimecode();
										reader.setStreamPosition(result2.getStreamPos());
									}
									else
									{
										seekTC = result2.getResultVideoTimecode();
										reader.setStreamPosition(result2.getVideoStreamPos());
									}
									
									// only generate a key frame when the node has no play length
									seekOff = null;
									if (node.getPlayLen() == 0)
									{
										seekOff = videoSeekOff;
									}
									break;
								}
								case 3:
								{
									seekTC = result2.getResultTimecode();
									seekOff = result2.getVideoStreamPos();
									reader.setStreamPosition(result2.getStreamPos());

									break;
								}
								case 4:
								{
									seekTC = result2.getResultTimecode();
									seekOff = result2.getVideoStreamPos();
									reader.setStreamPosition(result2.getStreamPos());

									break;
								}
								default:
									break;
							}
							
						}

						
						if (logger != null) logger.debug(Base64.subSequence(37 * 35, "") + (seekEndTime - seekStartTime) + Base64.subSequence(55 * 23, "") + seekTC);

						cursor.setSeekReqLocation(seekTC); 
						cursor.setSeekResLocation(seekTC);
					}

					// Keeps the absolute start timecode from going negative: with an offset of
					// -3000 (a node starting 3000 ms into its file), seekTC 2500 becomes 3000.
					if ((seekTC + cursor.getStartTCOffset()) < 0)
					{
						seekTC = -cursor.getStartTCOffset();
					}
					
					cursor.setFillBuffer(true);

					// The node's start timecode becomes the actual seek result, and an end
					// timecode of -1 means play to the end of the file.
					node.setStartTC(seekTC);
					cursor.setEndTC(-1);
					if (node.getPlayLen() > 0)
					{
						long stopTC = 0;
						if (node.getPlayStart() > 0)
						{
							stopTC = Math.round(node.getPlayStart());
						}
						
						stopTC += Math.round(node.getPlayLen());
						
						// Seek type 4 resolves the play length end; e.g. playStart 5000 plus
						// playLen 10000 gives a requested stop of 15000, replaced by the timecode
						// the reader reports.
						PlaylistSeekResult result2 = reader.seek(stopTC, 4);
						if (result2 != null) stopTC = result2.getResultTimecode();
						
						cursor.setEndTC(stopTC);
						node.setStopTC(stopTC);
					}
					else if (node.getPlayLen() == 0)
					{
						zeroLengthNode = true;
					}

					cursor.setSendAbsVideoTC(true);
					cursor.setSendAbsBroadcastTC(true);
					cursor.setSendAbsAudioTC(true);
					
					// Must run after node.setStartTC above, because getNodeOffset subtracts this
					// node's start timecode.
					cursor.setStartTCOffset(getNodeOffset(playlist, nodeIndex));
					
					if (fastPlayState != null)
					{
						fastPlayState.setStartTC(seekTC);
						fastPlayState.setStartTCOffset(cursor.getStartTCOffset());
					}
					// A stop still pending for the previous node is sent and logged before the new
					// node's start message.
					if (playStopPending)
					{
						PlaylistNode stopNode = cursor.getNode();
						if (stopNode != null)
						{
							result += stream.sendPlayStop(out, -1, stopNode.getName());

							putLogNode(stopNode);
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, sourceStream, JSON.replace("", 66 + 88), "", 200, stopNode.getName());
							clearLogNode();

							sourceStream.notifyActionStop();
						}
						playStopPending = false;
					}
					long sendStartTC = seekTC + cursor.getStartTCOffset();
					result += stream.sendPlayStart(out, node.getName(), !cursor.isFirstStream(), sendStartTC, cursor.getSeekTypes());
					// The next node change, end of playlist or zero-length finish sends the stop
					// matching this start.
					playStopPending = true;
					break;
				}
				case SEEKTYPE_SEEK:
				{
					// Uses the position stored by seekInternal; negative values become 0, then the
					// same non-negative absolute timecode rule as a fresh start applies.
					seekTC = cursor.getSeekResLocation();
					seekOff = cursor.getSeekVideoStreamPos();

					if (seekTC < 0) seekTC = 0;
					if ((seekTC + cursor.getStartTCOffset()) < 0)
					{
						seekTC = -cursor.getStartTCOffset();
					}

					long absSeekTC = seekTC + cursor.getStartTCOffset();
					
					if (fastPlayState != null)
					{
						fastPlayState.setStartTC(seekTC);
						fastPlayState.setStartTCOffset(cursor.getStartTCOffset());
					}
					
					result += stream.sendPlaySeek(out, cursor.getSeekReqLocation(), absSeekTC, node.getName(), cursor.getSeekTypes());	
					playStopPending = true;
					break;
				}
				case SEEKTYPE_UNPAUSE:
				{
					// Same clamping as SEEK; only the notification sent to the client differs.
					seekTC = cursor.getSeekResLocation();
					seekOff = cursor.getSeekVideoStreamPos();
					
					if (seekTC < 0) seekTC = 0;
					if ((seekTC + cursor.getStartTCOffset()) < 0)
					{
						seekTC = -cursor.getStartTCOffset();
					}
					
					long sendUnpauseTC = seekTC + cursor.getStartTCOffset();

					if (fastPlayState != null)
					{
						fastPlayState.setStartTC(seekTC);
						fastPlayState.setStartTCOffset(cursor.getStartTCOffset());
					}
					result += stream.sendUnpauseNotify(out, sendUnpauseTC, node.getName(), cursor.getSeekTypes());	
					playStopPending = true;
					break;
				}
				default:
					break;
			}

			List<Integer> seekTypes = cursor.getSeekTypes();
			// Play events are only notified and logged for fresh starts; a bare seek or unpause
			// keeps the current play event.
			if ((seekTypes.size() == 0) || (seekTypes.contains(Integer.valueOf(SEEKTYPE_NONE))))
			{
				sourceStream.notifyActionPlay(node.getName(), node.getPlayStart(), node.getPlayLen(), node.getPlayReset());
				sourceStream.setSendPlayStopLogEvent(true);
				WMSLoggerFactory.putGlobalLogValue(JSON.replace("", 431 / 72), Long.valueOf(seekTC));
				putLogNode(node);
				WMSLoggerFactory.getLogger(ModuleCore.class).info(null, sourceStream, Base64.subSequence(6 - -6, ""), "", 200, node.getName());
				clearLogNode();				
			}
			
			// On a lost connection the start flags stay set, and the start path runs again on a
			// later call.
			if (!client.isConnected()) break send;

			//Set up send states
			currentBufferTime = initialBufferTime;
			// A client buffer time of zero or less switches to the smaller fixed values below.
			currentMinBuffer = minBufferTime;
			currentBurstBuffer = burstBufferTime;
			
			if (getBufferTime() <= 0) 
			{
				currentBufferTime = 1000;
				currentMinBuffer = 1000;
				currentBurstBuffer = 500;
				
				WMSLoggerFactory.getLogger(ModuleCore.class).debug(JSON.replace("", 340 / 50));
			}

			// Every last-sent timecode restarts at seekTC, so send window and tracker measurements
			// start from the new position.
			cursor.setLastAudioWasZero(false);
			cursor.resetPacketCounts();
			cursor.setNode(node);
			cursor.setLastAudioTC(seekTC);
			cursor.setLastVideoTC(seekTC);
			cursor.setLastBroadcastTC(seekTC);
			cursor.setLastVideoFastTC(seekTC);
			cursor.setLastTC(seekTC);
			cursor.setStartTC(seekTC);
			cursor.setFirstStream(false);
			cursor.setSeekType(SEEKTYPE_NONE);
			cursor.clearSeekTypes();
			cursor.setDelayedFillBuffer(false);
			cursor.setWaitForKeyFrame(false);

			cursor.setForceVideoTC(-1);
			
			cursor.setLastSendBufferTime(0);
			cursor.setSendSeqCount(0);
			cursor.setAudioSampleDesc(-1);
			cursor.setVideoSampleDesc(-1);

			cursor.setLastAudioCodecConfig(null);
			cursor.setLastVideoCodecConfig(null);

			playbackEnded = false;

			//Get new tracker 
			prevTracker = getOrCreateTracker(prevTracker, true);
			// Marks the start of a new send sequence; the same counted tracker is reused at the
			// end of this call to record the fill.
			lastTrackerId = prevTracker.sequenceId;
			
			this.reader.startPlayback();

			// An empty audio message stamped with the absolute start timecode, clamped at 0, goes
			// out before any media, unless fast play is active or the client does not receive
			// audio.
			if (cursor.isSendAbsAudioTC())
			{
				if (!fastPlay && stream.isReceiveAudio())
				{
					int chunkSize = cursor.getWriteControl().getChunkSize();
					ensureChunkBuffer(chunkSize);
					
					headerValues[0] = 8;
					headerValues[1] = 0;
					headerValues[2] = (int)((seekTC) & 0xffffffffL);
					headerValues[2] += cursor.getStartTCOffset();
					if (headerValues[2] < 0) headerValues[2] = 0;
	
					result += StreamUtils.directOutput((byte[])null, headerValues, true, sourceStream.getSrc(), out, amfAudioBin, chunkBuffer, chunkSize);
					writeResults.incAudioPackets();
				}
				
				cursor.setLastAudioTC(seekTC);
				cursor.setSendAbsAudioTC(false);
			}			

			long msoffset = 0;
			// Metadata is stamped with the same absolute start timecode; fast play skips it.
			if (!fastPlay)
			{
				msoffset = seekTC + cursor.getStartTCOffset();
				if (msoffset < 0) msoffset = 0;

				result += sendMetadata(out, timeStats, amfDataBin, msoffset);
			}

			int bufferTime2 = 0;
			// The client's buffer time is capped by its maximum set buffer time when that is
			// positive: 5000 against a maximum of 3000 gives 3000.
			synchronized(this.bufferLock) 
			{
				bufferTime2 = getBufferTime();
				
				int clientBufferTime = client.getMaximumSetBufferTime();
				if ((clientBufferTime > 0) && (bufferTime2 > clientBufferTime)) bufferTime2 = clientBufferTime;

				cursor.setLastSendBufferTime(bufferTime2);
			}
			
			if (cursor.isFillBuffer())
			{
				// The fill is sent unfiltered: video filter 7 and no audio filtering.
				writeControl.setVideoFilter(7);
				writeControl.setAudioFilter(false);
				
				if (stream.isPlaying() && !zeroLengthNode)
				{
					// Fill target: seekTC plus the larger of client buffer and currentBufferTime,
					// cut to one below the end timecode and to maxBufferTC. Example: seekTC 0,
					// buffers 3000 and 2000 give 3000; with end timecode 2500 it becomes 2499.
					long maxTC2 = seekTC + Math.max(bufferTime2, currentBufferTime);

					if ((cursor.getEndTC() >= 0) && (maxTC2 > cursor.getEndTC())) 
					{
						maxTC2 = cursor.getEndTC();
						if (maxTC2 > 0) maxTC2 -= 1;									
					}
					if (maxTC2 > maxBufferTC) maxTC2 = maxBufferTC;

					//send buffer time of content
					writeControl.setMaxTC(maxTC2);
				}
				else
				{
					// Paused, or a zero-length node: nothing is filled and audio is skipped, so at
					// most a generated key frame is written.
					writeControl.setMaxTC(0);
					writeControl.setSkipAudio(true);
				}
				
				// A seek while playing delays the fill: nothing is written now, and the delayed
				// flag restarts the send sequence on the next steady-state send.
				if ((seekType == SEEKTYPE_SEEK) && stream.isPlaying()) 
				{
					writeControl.setMaxTC(0);
					writeControl.setSkipAudio(true);
					cursor.setDelayedFillBuffer(true);
					((Client)stream.getClient()).setImmediateIdle(true);
				}
				
				// A seek while paused asks the reader to send the generated key frame as a seek
				// frame.
				if ((seekType == SEEKTYPE_SEEK) && !stream.isPlaying()) writeControl.setWriteGeneratedKeyFrameSendSeekFrame(true);
			}
			
			fillBuffer = cursor.isFillBuffer();
		}
	}

	boolean burstStarted = false;
	if (fillBuffer)
	{
		// The real start timecode and wall time are the base that later send windows are measured
		// from.
		cursor.setRealStartTC(cursor.getStartTC());
		cursor.setRealStartTime(System.currentTimeMillis());

		logVideoFilter = writeControl.getVideoFilter();
		logClientTC = 0;
		logSendWindow = -1;
		logSendSeq = cursor.getSendSeqCount();

		long prevMaxTC = writeControl.getMaxTC();
		IMediaReaderStreamPosition snapOff = reader.getStreamPosition();
		boolean keyFrameSent = false;
		
		// With a valid key-frame position, a generated key frame is written there with maxTC 0,
		// then the reader position and fill target are restored so the normal fill starts from the
		// seek position.
		if ((seekOff != null) && seekOff.isValid())
		{
			if (!burstStarted)
			{
				sendBurstStart(out, sourceStream);
				burstStarted = true;
			}

			// write a generated key frame at the seek position, then restore the reader
			reader.setStreamPosition(seekOff);

			writeControl.setMaxTC(0);
			cursor.setForceVideoTC(cursor.getStartTC());
			cursor.setSeekStartStreamPos(snapOff);

			result += reader.writeGeneratedKeyFrame(sourceStream, out, amfAudioBin, amfVideoBin, amfDataBin, cursor, writeControl, writeResults, timeStats, fastPlayState, resetPlay);

			writeControl.setSkipAudio(false);
			cursor.setSeekStartStreamPos(null);
			reader.setStreamPosition(snapOff);
			writeControl.setMaxTC(prevMaxTC);
			// After a generated frame the client waits for a real key frame, except with seek
			// target 4.
			cursor.setWaitForKeyFrame(cursor.getSeekTarget() != 4);

			keyFrameSent = true;
		}

		// With a key frame sent and no fill target, only a zero-length node gets an extra empty
		// video packet; in every other case the fill packets are written.
		if (keyFrameSent && (prevMaxTC <= 0))
		{
			if (zeroLengthNode)
			{
				if (!burstStarted)
				{
					sendBurstStart(out, sourceStream);
					burstStarted = true;
				}
				result += reader.sendZeroLengthPacket(9, 0, false, sourceStream, out, amfVideoBin, cursor, writeControl, writeResults, timeStats, false);
			}
		}
		else
		{
			if (!burstStarted)
			{
				sendBurstStart(out, sourceStream);
				burstStarted = true;
			}

			result += reader.writePackets(sourceStream, out, amfAudioBin, amfVideoBin, amfDataBin, cursor, writeControl, writeResults, timeStats, fastPlayState, resetPlay);
			writeControl.setSkipAudio(false);
		}

		// A delayed fill does not count as a send in the sequence, so filtering stays off for the
		// first minSeqCount real sends.
		if (!cursor.isDelayedFillBuffer()) cursor.incSendSeqCount();
		dataSent = true;
	}
	
	if (cursor.isStartPlaying())
	{
		synchronized(stream)
		{
			if (cursor.isBreakLoop() || !running) break send;

			// only one audio packet was written during the fill: send zero length packets
			if (dataSent && (writeResults.getAudioPackets() == 1) && (!stream.isPlaying() || zeroLengthNode))
			{
				// Empty audio and video packets follow when the fill wrote a single audio packet
				// and the stream is paused or the node has zero length; control bytes are sent
				// only when paused.
				int chunkSize = cursor.getWriteControl().getChunkSize();
				ensureChunkBuffer(chunkSize);
				
				if (!fastPlay && stream.isReceiveAudio())
				{
					headerValues[0] = 8;
					headerValues[1] = 0;
					headerValues[2] = 0;

					result += StreamUtils.directOutput((byte[])null, headerValues, false, sourceStream.getSrc(), out, amfAudioBin, chunkBuffer, chunkSize);
				}
				
				if ((writeResults.getVideoPackets() > 0) && stream.isReceiveVideo())
				{
					result += reader.sendZeroLengthPacket(9, 0, false, sourceStream, out, amfVideoBin, cursor, writeControl, writeResults, timeStats, false);
				}

				if (!stream.isPlaying())
				{
					result += sourceStream.sendControlBytes(1, out);
				}
			}

			// The start is complete: the next call takes the steady-state path unless a new start
			// is armed.
			cursor.setFillBuffer(false);
			cursor.setStartPlaying(false);

			// A zero-length node ends playback here: the play-stop event is logged, the pending
			// stop is sent with status code 2, and the cursor is reset.
			if (zeroLengthNode)
			{
				boolean doPlayStop = playStopPending;
				playStopPending = false;
				
				long absSeekTC = cursor.getLastTC() + cursor.getStartTCOffset();

				if (sourceStream.isSendPlayStopLogEvent())
				{
					putLogNode(node);
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, sourceStream, JSON.replace("", 35 * 7), "", 200, node.getName());
					clearLogNode();				
					sourceStream.setSendPlayStopLogEvent(false);
					sourceStream.notifyActionStop();
				}

				if (doPlayStop)
				{
					result += stream.sendPlayStatus(out, absSeekTC, 2, 0, 0); 
					result += stream.sendPlayStop(out, absSeekTC, node.getName());
				}
				cursor.reset();
				playbackEnded = true;
			}
			else if (writeResults.isHitEnd())
			{
				// The fill reached the end of the node's data, so playback moves on to the next
				// node.
				result += advanceNode(out, node);
			}
		}
	}

	// A call that filled the buffer only closes its burst; the adaptive send runs on calls without
	// a fill while playback has not ended.
	if (dataSent)
	{
		if (burstStarted) sendBurstEnd(out, sourceStream);
	}
	else if (!playbackEnded)
	{
		long sendWindow;
		synchronized(stream)
		{
			if (cursor.isBreakLoop() || !running) break send;
			// Nothing is sent while paused.
			if (!stream.isPlaying()) break send;

			int bufferTime2 = 0;
			int lastSendBufferTime = 0;
			synchronized(this.bufferLock) 
			{
				bufferTime2 = getBufferTime();
				
				int clientBufferTime = client.getMaximumSetBufferTime();
				if ((clientBufferTime > 0) && (bufferTime2 > clientBufferTime)) bufferTime2 = clientBufferTime;

				lastSendBufferTime = cursor.getLastSendBufferTime();
				cursor.setLastSendBufferTime(bufferTime2);
			}
			
			long currTimecode = System.currentTimeMillis();

			// The send uses the larger of the configured buffer time and the client's buffer time.
			int currentSendBufferTime = Math.max(currentBufferTime, bufferTime2);
			
			// restart the send sequence when the client buffer grew
			if (cursor.isDelayedFillBuffer() || (bufferTime2 > lastSendBufferTime)) cursor.setSendSeqCount(0);
			
			// Send window = elapsed wall time - sent media time + buffer time. Example: started
			// 10000 ms ago, 9000 ms of media sent, buffer 3000 gives a window of 4000.
			long elapsedTime = currTimecode - cursor.getRealStartTime();
			long sentDuration = cursor.getLastTCAdj() - cursor.getStartTC();
			sendWindow = elapsedTime - sentDuration + currentSendBufferTime;
			
			long seekFreeBuffer = 0;
			int trackerSendBufferTime = 0;
			int videoFilter = 7;
			boolean audioFilter = false;
			boolean tooClose = false;

			// Client timecode estimate used only in the debug log.
			long clientTimecode = sendWindow - currentSendBufferTime;
			
			//Extract tracking info
			ClientResponseTracker lastTrackerRec = writeListener.getLastTracker();
			// With an acknowledged tracker of this player, the chain behind trackerHead is walked
			// back to it. The walk records the largest send buffer time, counts newer counted
			// trackers (sequence starts), and cuts the chain behind the acknowledged one.
			if (lastTrackerRec != null)
			{
				PlaylistTracker oldTracker = (PlaylistTracker)lastTrackerRec.getInfo(trackerKey);
				if (oldTracker != null)
				{
					trackerSendBufferTime = trackerHead.sendBufferTime;
					
					PlaylistTracker fetchedTracker = trackerHead.previous;
					PlaylistTracker curTracker = null;
					int lastTrackerAdded = 0;
					
					// The acknowledged tracker is older than the current sequence's start tracker;
					// that start tracker is then used as the reference when it is still in the
					// chain.
					boolean checkForPartial = oldTracker.sequenceId < lastTrackerId;
					while (fetchedTracker != null)
					{
						if (fetchedTracker.sendBufferTime > trackerSendBufferTime) trackerSendBufferTime = fetchedTracker.sendBufferTime;
						
						if (fetchedTracker.sequenceId < oldTracker.sequenceId)
						{
							fetchedTracker.previous = null; //drop trackers the client already acknowledged
							break;
						}

						if (checkForPartial && (fetchedTracker.sequenceId == lastTrackerId)) curTracker = fetchedTracker;
						
						if (fetchedTracker.counted) lastTrackerAdded++;
						fetchedTracker = fetchedTracker.previous;
					}
					
					if (curTracker != null) oldTracker = curTracker;

					if (oldTracker.sequenceId >= lastTrackerId)
					{
						long sentPos = lastTrackerRec.getSent();
						long totalLen = lastTrackerRec.getSize();

						//Compute client TC using start and stop TC
						long clientTC = oldTracker.firstTC + (oldTracker.lastTC - oldTracker.firstTC) * sentPos / totalLen;
						// The client position is interpolated within the acknowledged send:
						// firstTC 10000, lastTC 12000 and 500 of 1000 bytes sent give 11000. With
						// head lastTC 14000, send buffer 3000 and min buffer 2000, the free buffer
						// is 14000 - 11000 - 3000 - 2000 = -2000, so nothing is filtered.
						seekFreeBuffer = trackerHead.lastTC - clientTC - trackerSendBufferTime - currentMinBuffer;

						// Too close means two or more sequences started since the acknowledgement,
						// or free buffer above both the audio and the high video threshold; the
						// send is then skipped in adaptive mode.
						if ((lastTrackerAdded >= 2) || (seekFreeBuffer > Math.max(audioThreshold, videoThresholdHigh))) tooClose = true;
						
						// Filters start after the first send of a sequence. With default
						// thresholds a free buffer of 2500 selects video filter 1, and 3500
						// selects filter 0 plus audio filtering.
						if (cursor.getSendSeqCount() > 1)
						{
							if (seekFreeBuffer > audioThreshold) audioFilter = true;
							if (seekFreeBuffer > videoThresholdHigh) videoFilter = 0;
							else if (seekFreeBuffer > videoThresholdMid) videoFilter = 1;
							else if (seekFreeBuffer > videoThresholdLow) videoFilter = 3;
						}
					}
				}
			}

			if (lastVideoFilter != videoFilter)
			{
				WMSLoggerFactory.getLogger(PlaylistPlayer.class).debug(Base64.subSequence(65 - 29, "") + trackerKey + JSON.replace("", 1012 / 225) + lastVideoFilter + "" + videoFilter + JSON.replace("", 87 - 48) + seekFreeBuffer + JSON.replace("", 41 * 19) + trackerSendBufferTime);
			}

			// Fast play, the ignore-limit property, or fewer than minSeqCount sends in the
			// sequence turn all filtering off.
			if (fastPlay || (ignoreFilterLimit || (cursor.getSendSeqCount() < minSeqCount)))
			{
				//Skip adaptive filtering at start
				videoFilter = 7;
				audioFilter = false;
			}
			
			int videoFPS = stream.getReceiveVideoFPS();
			// A receive FPS of -2 lowers an unfiltered stream to filter 3; -3 lowers 7 or 3 to
			// filter 1 and makes the client wait for a key frame.
			if (videoFPS < -1)
			{
				if ((videoFPS == -2) && (videoFilter == 7))
				{
					videoFilter = 3;
				}
				else if ((videoFPS == -3) && ((videoFilter == 7) || (videoFilter == 3)))
				{
					videoFilter = 1;
					cursor.setWaitForKeyFrame(true);
				}
			}
			
			writeControl.setVideoFilter(videoFilter);
			writeControl.setAudioFilter(audioFilter);
			lastVideoFilter = videoFilter;

			logVideoFilter = writeControl.getVideoFilter();
			logClientTC = clientTimecode;
			logSendSeq = cursor.getSendSeqCount();
			logSendWindow = sendWindow;

			if (cursor.isBreakLoop() || !running) break send;

			if (adaptiveFilter)
			{
				// A window below minus the burst buffer means the client is well supplied, so
				// nothing is sent; small windows are raised to currentMinBuffer.
				if (sendWindow < -currentBurstBuffer) break send;
				if (sendWindow < currentMinBuffer) sendWindow = currentMinBuffer;
				// Moving the measuring base makes the send window evaluate to about 0 on the next
				// call, since elapsed time then equals sent time minus buffer time.
				if (tooClose)
				{
					// reset the measuring base instead of sending
					cursor.setRealStartTime(currTimecode - sentDuration + currentSendBufferTime);
					break send;
				}
				// The window never exceeds maxBufferTC; without the adaptive filter it is always
				// currentMinBuffer.
				if (sendWindow > maxBufferTC) sendWindow = maxBufferTC;
			}
			else
			{
				sendWindow = currentMinBuffer;
			}
		}

		// The send target is the adjusted last timecode plus the window. Going past the end
		// timecode cuts it to one below the end and marks the node as finished after this write.
		long maxTC2 = cursor.getLastTCAdj() + sendWindow;
		boolean hitEnd = false;
		if ((cursor.getEndTC() >= 0) && (maxTC2 > cursor.getEndTC()))
		{
			hitEnd = true;
			maxTC2 = cursor.getEndTC();
			if (maxTC2 > 0) maxTC2 -= 1;
		}
		writeControl.setMaxTC(maxTC2);

		if (!burstStarted) sendBurstStart(out, sourceStream);

		long written = reader.writePackets(sourceStream, out, amfAudioBin, amfVideoBin, amfDataBin, cursor, writeControl, writeResults, timeStats, fastPlayState, resetPlay);
		// The burst-stop marker is sent here even when no burst-start was sent in this call.
		sendBurstEnd(out, sourceStream);
		result = (int)(result + written);

		cursor.incSendSeqCount();
		// Any filtering in this send makes the client wait for a key frame before the next video.
		if (writeControl.getVideoFilter() != 7) cursor.setWaitForKeyFrame(true);
		if (cursor.isDelayedFillBuffer()) cursor.setDelayedFillBuffer(false);

		synchronized(stream)
		{
			if (!cursor.isBreakLoop() && running)
			{
				if (hitEnd) writeResults.setHitEnd(true);

				if (writeResults.isHitEnd())
				{
					// A node without a valid stop timecode takes the last written timecode as its
					// stop, so later offsets and seeks use its real length.
					if ((writeControl.getMaxTC() != 0) && !node.isStopTCValid()) node.setStopTC(cursor.getLastTC());
					result += advanceNode(out, node);
				}
			}
		}
	}
	}

	// Reached by every path out of the send block, keeping enterReader and leaveReader paired.
	synchronized(stream)
	{
		cursor.leaveReader();
	}

	if ((result > 0) && (logger != null))
	{
		String statsFilter = "" + JSON.replace("", 393 / 84) + logVideoFilter;
		String statsWindow = statsFilter + JSON.replace("", -65 - -62) + logSendWindow;
		String statsThresholds = statsWindow + JSON.replace("", 45 * 57) + logClientTC + "" + videoThresholdLow + "" + videoThresholdMid + "" + videoThresholdHigh + "" + audioThreshold + "";
		String statsSeq = statsThresholds + JSON.replace("", 115 - 41) + logSendSeq + "" + minSeqCount + "";

		logger.debug(Base64.subSequence(17 * 45, "") + result + JSON.replace("", 11 - -22) + cursor.getLastTC() + Base64.subSequence(66 - 57, "") + (cursor.getLastTC() + cursor.getStartTCOffset()));
		logger.debug(statsSeq);
	}
	
	// Only calls that wrote bytes add a tracker. The tracker from the start path is reused when
	// present, so only sequence starts are counted. It becomes the new head and is attached to the
	// client's pending response tracker under trackerKey.
	if (writeResults != null)
	{
		if (result > 0)
		{
			PlaylistTracker newTracker = getOrCreateTracker(prevTracker, false); 
			newTracker.bytesSent = result;
			newTracker.firstTC = writeResults.getFirstTC();
			newTracker.lastTC = writeResults.getLastTC();
			newTracker.sendBufferTime = cursor.getLastSendBufferTime();
			
			newTracker.previous = trackerHead;
			trackerHead = newTracker;
			
			writeListener.getPendingTracker().putInfo(trackerKey, newTracker);
		}
	}

	return result;
}

/**
 * Maps a playlist timecode to a node and a node-relative file position, seeks the reader there and
 * stores the result in the cursor. The next play call then sends the seek or unpause message and
 * refills the buffer. The request is dropped when the node is missing, the reader cannot be
 * created, or too many sends are unacknowledged.
 */
private final void seekInternal(long timecode, int seekType)	
{
	if (playlist == null) return;
	if (playlist.size() <= 0) return;

	PlaylistNode node = playlist.get(nodeIndex);
	if (node == null) return;

	synchronized (stream)
	{
		// refuse the request while too many sends are still unacknowledged
		if ((seekType == SEEKTYPE_SEEK) || (seekType == SEEKTYPE_UNPAUSE))
		{
			// With more than maxConcurrentSends unacknowledged sequence starts, the seek or
			// unpause is logged as a warning and ignored.
			if (maxConcurrentSends > 0)
			{
				int trCount = countPendingTrackers(stream);
				if (trCount > maxConcurrentSends)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).warn(Base64.subSequence(31 * 23, "") + trCount + "" + maxConcurrentSends + "", stream, JSON.replace("", 526 / 112), "", 500, node.getName());
					return;
				}
			}
		}

		//Map the playlist timecode to a node and a timecode within it
		long timecode2 = timecode;
		// Example: durations 10000, 20000 and 5000 with timecode 25000 select the second node at
		// node time 15000. Timecodes past the total fall on the last node, and a single-node
		// playlist skips the search.
		int start = 0;
		int end = playlist.size();
		if (end > 1)
		{
			long oldNodeStartTC = 0;
			int newNodeIndex = -1;
			
			for (int i = start; i < end; i++)
			{
				node = playlist.get(i);
		
				long nodeDurationMS = getNodeDuration(node);
				if ((timecode  <= (oldNodeStartTC + nodeDurationMS)) || (i == end - 1))
				{
					timecode2 -= oldNodeStartTC;
					newNodeIndex = i;
					break;
				}
				oldNodeStartTC += nodeDurationMS;
			}
		
			// A different node drops the current reader so it can be opened on the new file.
			if (nodeIndex != newNodeIndex)
			{
				if (reader != null) reader.close();
				reader = null;
				
				nodeIndex = newNodeIndex;
				node = playlist.get(nodeIndex);
			}
		}

		if (reader == null) reader = openReader(node);
		if (reader == null) return;			

		if (!reader.isOpen())
		{
			String streamFileDir = stream.getStreams().getAppInstance().getStreamStoragePath();
			try
			{
				reader.open(streamFileDir, node.getName());
				cursor.setStartPlaying(true);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(PlaylistPlayer.class).error(Base64.subSequence(-53 - -23, "") + streamFileDir + "" + node.getName() + Base64.subSequence(-9 - -37, ""), e);
			}
		}
	 
		if (reader.isOpen())
		{
			cursor.setSeeking(true);
			cursor.setInterruptPlay();
			
			// The node's start timecode must be known before converting to a file timecode.
			if (!node.isStartTCValid()) getNodeDuration(node);
			
			IMediaReaderStreamPosition seekOff = null;
			
			// Node-relative to file timecode: node time 15000 with a start timecode of 3000 seeks
			// to 18000.
			long seekTC = timecode2 + node.getStartTC();
			long seekResTC = seekTC;
			
			int seekVideoTarget = cursor.getSeekVideoTarget();
			// An unpause with seek target 1 always seeks with video target 1.
			if ((cursor.getSeekTarget() == 1) && (seekType == SEEKTYPE_UNPAUSE)) seekVideoTarget = 1;
			
			boolean doSeek = true;
			// A smart-pause capable client resumes without a reader seek, at the requested
			// timecode.
			if (seekType == SEEKTYPE_UNPAUSE && smartPauseCapable) doSeek = false;
			
			if (doSeek)
			{
				PlaylistSeekResult result2 = reader.seek(seekTC, seekVideoTarget);
				if (result2 == null)
				{
					seekResTC = 0;
					reader.rewind();
				}
				else
				{
					//Re-adjust seek TC based on seek target
					switch (cursor.getSeekTarget())
					{
						case 1:
						{
							boolean hasVideo = result2.getVideoStreamPos() != null ? result2.getVideoStreamPos().isValid() : false;

							seekOff = null;
							if (hasVideo) 
							{
								seekResTC = result2.getResultVideoTimecode();
								reader.setStreamPosition(result2.getVideoStreamPos());

								seekOff = result2.getVideoStreamPos();
							}
							else
							{
								seekResTC = result2.getResultTimecode();
								reader.setStreamPosition(result2.getStreamPos());
							}

							break;
						}
						case 3:
							{
								seekResTC = result2.getResultTimecode();
								seekOff = result2.getVideoStreamPos();
								reader.setStreamPosition(result2.getStreamPos());
								break;
							}
						case 4:
							{
								seekResTC = result2.getResultTimecode();
								seekOff = result2.getVideoStreamPos();
								reader.setStreamPosition(result2.getStreamPos());
								break;
							}
						default:
							break;
					}
				}				
			}

			// These values feed the SEEK and UNPAUSE branches of play's start path.
			cursor.setSeekType(seekType);
			cursor.addSeekType(seekType);
			cursor.setSeekReqLocation(seekTC); 
			cursor.setSeekResLocation(seekResTC);
			cursor.setSeekVideoStreamPos(seekOff);

			cursor.setSendAbsVideoTC(true);
			cursor.setSendAbsBroadcastTC(true);
			cursor.setSendAbsAudioTC(true);
			cursor.setStartPlaying(true);
			cursor.setFillBuffer(true);
			
			long nodeEndTC = -1;
			if (node.getPlayLen() > 0)
			{
				// The end timecode is resolved once per node with seek type 4 and cached in the
				// node; a later seek reuses it.
				if (node.getStopTC() == -1)
				{
					long stopTC = 0;
					if (node.getPlayStart() > 0)
					{
						stopTC = Math.round(node.getPlayStart());
					}
					
					stopTC += Math.round(node.getPlayLen());
					
					PlaylistSeekResult result2 = reader.seek(stopTC, 4);
					if (result2 != null) stopTC = result2.getResultTimecode();
					
					nodeEndTC = stopTC;
					node.setStopTC(nodeEndTC);
				}
				else nodeEndTC = node.getStopTC(); 
			}
			cursor.setEndTC(nodeEndTC);
			// Recomputed because the node, or its start timecode, may have changed above.
			cursor.setStartTCOffset(getNodeOffset(playlist, nodeIndex));

			cursor.setSeeking(false);
			
			WMSLoggerFactory.putGlobalLogValue(Base64.subSequence(388 / 129, ""), Long.valueOf(seekResTC));
		
			// An unpause re-arms the play-stop log event, because pausing does not send one.
			if (seekType == SEEKTYPE_UNPAUSE)
			{
				stream.setSendPlayStopLogEvent(true);
				putLogNode(node);
				WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, JSON.replace("", -7 - 46), "", 200, node.getName());
				clearLogNode();
			}
			else
			{
				putLogNode(node);
				WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, JSON.replace("", 33 * 21), "", 200, node.getName());
				clearLogNode();
			}
		}
	}
	
}


public void seek(long timecode)
{
	seekInternal(timecode, SEEKTYPE_SEEK);
}

public void pauseRaw(int position, long seekTime)
{
}

/**
 * A position of -1 toggles; 1 pauses; any other value resumes. Pausing marks the stream not
 * playing, notifies the client and logs; resuming marks it playing and runs an unpause seek to
 * seekTime.
 */
public void pause(int position, long seekTime)
{
	synchronized (stream)
	{
		boolean state = false;
		if (position == -1) state = stream.isPlaying();
		else state = position == 1;

		stream.setIsPlaying(!state);
		if (state)
		{
			PlaylistNode node = playlist.get(nodeIndex);

			stream.sendPauseNotify(seekTime, node == null ? stream.getName() : node.getName());
			
			if (node != null) putLogNode(node);
			WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, JSON.replace("", 557 / 183), "", 200, node == null ? stream.getName() : node.getName());
			if (node != null) clearLogNode();				
		}
		else seekInternal(seekTime, SEEKTYPE_UNPAUSE);
	}
}

/**
 * True when the playlist has at least one node.
 */
public boolean play()
{
	return playlist.size() > 0;
}

public void setBufferTime(int bufferTime)
{
	synchronized (this.bufferLock) 
	{
		this.bufferTime = bufferTime;
	}
}

public int getBufferTime()
{
	return getBufferTime(false);
}

/**
 * Returns the value under bufferLock; the flag does not change the result.
 */
public int getBufferTime(boolean ignoreCurrent)
{
	int result = 0;

	synchronized (this.bufferLock) 
	{
		result = bufferTime;
	}
	
	return result;
}

public void interruptPlay()
{
	synchronized(stream)
	{
		cursor.setInterruptPlay();
	}
}

/**
 * Arms a fresh start: play runs the SEEKTYPE_NONE start path on its next call. The adaptive filter
 * follows whether the player is throttled.
 */
public void startPlay()
{
	synchronized(stream)
	{
		cursor.setSeekType(SEEKTYPE_NONE);
		cursor.addSeekType(SEEKTYPE_NONE);
		cursor.setStartPlaying(true);
		cursor.setFillBuffer(true);
		
		//Initialize the adaptive filter only if we are throttled data rate
		adaptiveFilter = ((MediaStreamFilePlay)(Object)stream.getPlayer()).isThrottled();
	}
}

public void switchPlay()
{
}

/**
 * Duration of the current node's file in seconds, e.g. 90500 ms gives 90.5. Open failures are
 * ignored and give 0.
 */
public double length()
{
	double result = 0;
	
	PlaylistNode node = playlist.get(nodeIndex);
	if (node == null) return result;
	if (reader == null) reader = openReader(node);
	if (reader == null) return result;

	if (!reader.isOpen())
	{
		synchronized(this.stream)
		{
			if (cursor.isBreakLoop() || !running) return result;
			
			String streamFileDir = stream.getStreams().getAppInstance().getStreamStoragePath();
		
			try
			{
				reader.open(streamFileDir, node.getName());
			} 
			catch (Exception e)
			{
			}
		}
	}
	
	if (reader.isOpen())
	{
		String streamFileDir = stream.getStreams().getAppInstance().getStreamStoragePath();
        result = (double)reader.getDuration() / (double)1000.0;
	}

	return result;
}

/**
 * Length the reader reports for the current node's file, or 0 when it cannot be opened.
 */
public long size()
{
	long result = 0;
	
	PlaylistNode node = playlist.get(nodeIndex);
	if (node == null) return result;
	if (reader == null) reader = openReader(node);
	if (reader == null) return result;

	if (!reader.isOpen())
	{
		synchronized(this.stream)
		{
			if (cursor.isBreakLoop() || !running) return result;
			
			String streamFileDir = stream.getStreams().getAppInstance().getStreamStoragePath();
		
			try
			{
				reader.open(streamFileDir, node.getName());
			} 
			catch (Exception e)
			{
			}
		}
	}
	
	if (reader.isOpen())
	{
		String streamFileDir = stream.getStreams().getAppInstance().getStreamStoragePath();
        result = reader.getLength();
	}

	return result;
}




/**
 * Publishes reader and node details as global log values for the node from getLogNode, opening the
 * reader if needed. An open failure or a break-loop state publishes nothing.
 */
public void updateLoggingValues()
{
	PlaylistNode node = getLogNode();
	if (node == null) return;

	if (reader == null) reader = openReader(node);
	if (reader == null) return;

	if (!reader.isOpen())
	{
		synchronized(this.stream)
		{
			if (cursor.isBreakLoop() || !running) return;
			
			String streamFileDir = stream.getStreams().getAppInstance().getStreamStoragePath();
		
		    try
		    {
		        reader.open(streamFileDir, node.getName());
		    } 
		    catch (Exception e)
		    {
		    }
		}
    }

	if (reader.isOpen())
	{
        String streamFileDir = stream.getStreams().getAppInstance().getStreamStoragePath();

        WMSLoggerFactory.putGlobalLogValue(JSON.replace("", 1589 / 244), reader.getPath());
        WMSLoggerFactory.putGlobalLogValue(JSON.replace("", 942 / 148), reader.getMediaExtension());
        WMSLoggerFactory.putGlobalLogValue(JSON.replace("", 47 * 21), Long.valueOf(reader.getLength()));
        WMSLoggerFactory.putGlobalLogValue(JSON.replace("", 1395 / 223), Double.valueOf(reader.getDuration() / 1000.0));
        
        WMSLoggerFactory.putGlobalLogValue(JSON.replace("", 49 * 27), node.getName());
        
        // Uses a stored value when present and falls back to the node name otherwise.
        Object oObj = WMSLoggerFactory.getGlobalLogValue(JSON.replace("", 52 - 17));
        if (oObj != null)
        {
		WMSLoggerFactory.putGlobalLogValue(Base64.subSequence(126 - 52, ""), WMSLoggerFactory.getGlobalLogValue(""));
        	
        }
        else
        {
        	WMSLoggerFactory.putGlobalLogValue(Base64.subSequence(78 + 108, ""), node.getName());
        }
        
        // A timecode value already set, for example by a seek or start, is kept; otherwise the
        // cursor's last timecode is used.
        if (!WMSLoggerFactory.isGlobalLogValueSet(Base64.subSequence(569 / 100, ""))) WMSLoggerFactory.putGlobalLogValue(JSON.replace("", 57 * 9), Long.valueOf(cursor.getLastTC()));
        
        
        // The value is the client's URI followed by the node name, with the query string appended
        // below when it is non-empty.
        StringBuffer sbuff = new StringBuffer();
        
        sbuff.append(stream.getClient().getUri());
        sbuff.append("");
        sbuff.append(node.getName());
        WMSLoggerFactory.putGlobalLogValue(Base64.subSequence(46 - 47, ""), sbuff.toString());
        
        String queryStr = node.getQueryStr();
        // An empty query string removes both query values, so values from an earlier node do not
        // remain.
        if (queryStr.length() > 0)
        {
        	WMSLoggerFactory.putGlobalLogValue(JSON.replace("", 100 - 84), queryStr);
        	WMSLoggerFactory.putGlobalLogValue(JSON.replace("", 106 - 65), queryStr);
        	
        	sbuff.append("");
        	sbuff.append(queryStr);
        }
        else
        {
        	WMSLoggerFactory.removeGlobalLogValue(Base64.subSequence(1014 / 219, ""));
        	WMSLoggerFactory.removeGlobalLogValue(Base64.subSequence(296 / 65, ""));
        }
        	
     
        WMSLoggerFactory.putGlobalLogValue(Base64.subSequence(37 * 35, ""), sbuff.toString());
    }
}



/**
 * Current seek target of the cursor, as set from the stream properties.
 */
public int getSeekTarget()
{
	return cursor.getSeekTarget();
}


/**
 * Closes a reader still open when the player is collected; exceptions are ignored so
 * super.finalize always runs.
 */
@Override
protected void finalize() throws Throwable
{
	try
	{
		if (reader != null) reader.close();
		reader = null;
	}
	catch (Exception e)
	{
	}
	
	super.finalize();
}


}
