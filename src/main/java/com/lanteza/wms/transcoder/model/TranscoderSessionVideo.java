/*
 * Shared per-session video state for a transcoding pipeline. Incoming packets wait in a bounded
 * queue for the decoder, and decoded frames wait in a FIFO for the scaler. Each source frame gets
 * a counter of the encoders still working on it. Two sliding windows (sent minus completed,
 * compared with a total) let the decoder and encoder sides run only a limited number of frames
 * ahead. Every field except the listener set is guarded by the single `lock` monitor, which
 * getLock exposes so callers can hold it across several calls. Named encode sessions and per-size
 * frame holders are registered here for the later stages to look up.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.ICodecConfigInfoVideo;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TranscoderSessionVideo
{
	/**
	 * Values for decoderFilter; setDecoderFilter compares against them when deciding whether to
	 * re-arm waitForKeyFrame.
	 */
	public static final int VIDEO_SEND_ALL = 0;
	public static final int VIDEO_SEND_KEY = 1;
	public static final int VIDEO_SEND_NONE = 255;

	/**
	 * Counts how many encoders still have to finish one source frame; created by
	 * addEncoderFrameCounter and counted down by markEncoderFrameDone.
	 */
	class EncoderFrameHolder
	{
		long frameNumber = 0;
		int pendingCount = 0;
	}
	
	private Object lock = new Object();

	private int encoderCount = 0;
	private int passThroughCount = 0;

	private MediaCodecInfoVideo codecInfo = null;
	private ICodecConfigInfoVideo decoderConfigInfo = null;

	private List<TranscoderAMFPacketHolder> packetQueue = new LinkedList<TranscoderAMFPacketHolder>();
	private boolean packetInProcess = false;
	private long decoderCurrentFrame = 0;
	private long decoderSentFrames = 0;
	/**
	 * Decoder window size: with the default of 1, getDecoderNextFrame allows only one frame sent
	 * and not yet completed.
	 */
	private long decoderTotalFrames = 1;
	private int decoderCodec = -1;

	/**
	 * FIFO of decoded frames: addScalerDecodedFrame appends and popScalerDecodedFrame takes from
	 * the head.
	 */
	private List<TranscoderDecodedFrame> scalerDecodedFrames = new LinkedList<TranscoderDecodedFrame>();

	/**
	 * Keyed by source frame number; a second addEncoderFrameCounter for the same number replaces
	 * the earlier holder and its count.
	 */
	private Map<Long, EncoderFrameHolder> encoderFrameHolders = new HashMap<Long, EncoderFrameHolder>();
	private long encoderCurrentFrame = 0;
	private long encoderSentFrames = 0;
	private long encoderTotalFrames = 1;
	
	private int decoderWidth = 0;
	private int decoderHeight = 0;
	private double decoderFrameRate = 0;
	private int decoderFilter = 0; // 0 == get all frames, 1 == get key frames only, 255 == don't get frames
	private boolean waitForKeyFrame = true;
	private boolean lastDecodeKeyFrame = true;
	/**
	 * Set while packets are being dropped, so the overflow warning is logged once per run and an
	 * info line marks when the queue accepts again.
	 */
	private boolean packetOverflowLogged = false;
	
	private TranscoderSession session = null;
	
	private Map<TranscoderVideoFrameSize, TranscoderVideoFrameSizeHolder> encoderFrameSizes = new HashMap<TranscoderVideoFrameSize, TranscoderVideoFrameSizeHolder>();
	private Map<String, TranscoderSessionVideoEncode> encodeSessions = new HashMap<String, TranscoderSessionVideoEncode>();

	/**
	 * Guarded by its own monitor rather than `lock`, so listener registration never contends with
	 * frame bookkeeping.
	 */
	private Set<ITranscoderVideoDecoderNotify> frameListeners = new HashSet<ITranscoderVideoDecoderNotify>();

	public void addFrameListener(ITranscoderVideoDecoderNotify listener) {synchronized(frameListeners) {frameListeners.add(listener);};}
	public boolean removeFrameListener(ITranscoderVideoDecoderNotify listener) {synchronized(frameListeners) {return frameListeners.remove(listener);}}
	/**
	 * Copies the listeners under the set's monitor so callbacks run outside it, and a listener may
	 * add or remove listeners during notification; returns null rather than an empty list when
	 * none are registered, and callers check for that.
	 */
	private final List<ITranscoderVideoDecoderNotify> snapshotFrameListeners()
	{
		List<ITranscoderVideoDecoderNotify> ret = null;
		synchronized(frameListeners)
		{
			if (frameListeners.size() > 0)
			{
				ret = new ArrayList<ITranscoderVideoDecoderNotify>();
				ret.addAll(frameListeners);
			}
			
			return ret;
		}
	}
	
	/**
	 * Calls every listener in turn; an exception from one is caught and logged so the remaining
	 * listeners and the calling pipeline still run.
	 */
	public void notifyOnBeforeDecodeFrame(TranscoderStreamSourceVideo videoSource, long frameNumber)
	{
		List<ITranscoderVideoDecoderNotify> l = snapshotFrameListeners();
		if (l != null)
		{
			for (ITranscoderVideoDecoderNotify listener : l)
			{
				try
				{
					listener.onBeforeDecodeFrame(this, videoSource, frameNumber);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSessionVideo.class).error(JSON.replace("",-63-5), e);
				}
			}
		}
	}
	
	public void notifyOnAfterDecodeFrame(TranscoderStreamSourceVideo videoSource, long frameNumber)
	{
		List<ITranscoderVideoDecoderNotify> l = snapshotFrameListeners();
		if (l != null)
		{
			for (ITranscoderVideoDecoderNotify listener : l)
			{
				try
				{
					listener.onAfterDecodeFrame(this, videoSource, frameNumber);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSessionVideo.class).error(Base64.subSequence(644/137,""), e);
				}
			}
		}
	}
	
	public void notifyOnBeforeScaleFrame(TranscoderStreamSourceVideo videoSource, long frameNumber)
	{
		List<ITranscoderVideoDecoderNotify> l = snapshotFrameListeners();
		if (l != null)
		{
			for (ITranscoderVideoDecoderNotify listener : l)
			{
				try
				{
					listener.onBeforeScaleFrame(this, videoSource, frameNumber);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSessionVideo.class).error(Base64.subSequence(542/88,""), e);
				}
			}
		}
	}
	
	public void notifyOnAfterScaleFrame(TranscoderStreamSourceVideo videoSource, long frameNumber)
	{
		List<ITranscoderVideoDecoderNotify> l = snapshotFrameListeners();
		if (l != null)
		{
			for (ITranscoderVideoDecoderNotify listener : l)
			{
				try
				{
					listener.onAfterScaleFrame(this, videoSource, frameNumber);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSessionVideo.class).error(Base64.subSequence(1378/235,""), e);
				}
			}
		}
	}

	public TranscoderSessionVideo(TranscoderSession session)
	{
		this.session = session;
	}
	
	/**
	 * The session object is built outside the lock; putting under an existing name replaces the
	 * earlier session in the map.
	 */
	public TranscoderSessionVideoEncode addEncodeSession(String encodeName)
	{
		TranscoderSessionVideoEncode encodeSession = new TranscoderSessionVideoEncode(encodeName);
		synchronized(lock)
		{
			encodeSessions.put(encodeName, encodeSession);
		}
		return encodeSession;
	}
	
	public TranscoderSessionVideoEncode getEncode(String encodeName)
	{
		synchronized(lock)
		{
			return encodeSessions.get(encodeName);
		}
	}

	/**
	 * Returns a copy, so callers can iterate while other threads add sessions.
	 */
	public List<TranscoderSessionVideoEncode> getEncodes()
	{
		List<TranscoderSessionVideoEncode> ret = new ArrayList<TranscoderSessionVideoEncode>();
		synchronized(lock)
		{
			ret.addAll(encodeSessions.values());
		}
		return ret;
	}
	
	public Object getLock() 
	{
		return lock;
	}

	/**
	 * The count comes from the argument, not the encoderCount field. With 0 the holder still
	 * completes, on the first markEncoderFrameDone, since the count drops to -1 and passes the <=
	 * 0 test.
	 */
	public void addEncoderFrameCounter(long srcFrameNumber, int encoderCount) 
	{
		synchronized(lock)
		{
			EncoderFrameHolder efc = new EncoderFrameHolder();
			efc.frameNumber = srcFrameNumber;
			efc.pendingCount = encoderCount;
			encoderFrameHolders.put(new Long(srcFrameNumber), efc);
		}
	}

	/**
	 * Advances decoderCurrentFrame, not an encoder counter, which frees one slot in the window
	 * checked by getDecoderNextFrame and isDecoderWorkWaiting.
	 */
	public void markEncoderAllFramesDone()
	{
		synchronized(lock)
		{
			decoderCurrentFrame++;
		}
	}

	/**
	 * Unknown frame numbers are ignored. Example: a holder with pendingCount 2 goes to 1 on the
	 * first call; the second call reaches 0, advances encoderCurrentFrame by one and removes the
	 * holder, opening a slot in the encoder window.
	 */
	public void markEncoderFrameDone(long frameNumber)
	{
		Long lframeNumber = new Long(frameNumber);
		synchronized(lock)
		{
			EncoderFrameHolder efc = encoderFrameHolders.get(lframeNumber);
			if (efc != null)
			{
				efc.pendingCount--;
				if (efc.pendingCount <= 0)
				{
					encoderCurrentFrame++;
					encoderFrameHolders.remove(lframeNumber);
				}
			}
		}
	}

	/**
	 * Returns null when nothing is queued rather than blocking.
	 */
	public TranscoderDecodedFrame popScalerDecodedFrame()
	{
		TranscoderDecodedFrame ret = null;
		synchronized(lock)
		{
			if (scalerDecodedFrames.size() > 0)
				ret = scalerDecodedFrames.remove(0);
		}
		return ret;
	}

	public void addScalerDecodedFrame(TranscoderDecodedFrame scalerDecodedFrame)
	{
		synchronized(lock)
		{
			scalerDecodedFrames.add(scalerDecodedFrame);
		}
	}

	/**
	 * Returns a copy of the holders so the caller can iterate without holding the lock.
	 */
	public List<TranscoderVideoFrameSizeHolder> getEncoderFrameSizes()
	{
		List<TranscoderVideoFrameSizeHolder> ret = new ArrayList<TranscoderVideoFrameSizeHolder>();
		synchronized(lock)
		{
			ret.addAll(encoderFrameSizes.values());
		}
		return ret;
	}
	
	public TranscoderVideoFrameSizeHolder getEncoderFrameSize(TranscoderVideoFrameSize videoFrameSize)
	{
		synchronized(lock)
		{
			return encoderFrameSizes.get(videoFrameSize);
		}
	}
	
	/**
	 * Replaces any existing holder for an equal size with a fresh one, discarding whatever that
	 * holder had accumulated.
	 */
	public void addEncoderFrameSize(TranscoderVideoFrameSize videoFrameSize) 
	{
		synchronized(lock)
		{
			TranscoderVideoFrameSizeHolder efs = new TranscoderVideoFrameSizeHolder(videoFrameSize);
			encoderFrameSizes.put(videoFrameSize, efs);				
		}
	}
	
	/**
	 * Returns the index of the next frame to send to the decoder, or -1 when the window is full.
	 * Example: sent 7, current 5, total 2 gives 2 >= 2, so -1; once current reaches 6 it returns
	 * 7.
	 */
	public long getDecoderNextFrame()
	{
		synchronized(lock)
		{
			if ((decoderSentFrames - decoderCurrentFrame) >= decoderTotalFrames)
				return -1;
			return decoderSentFrames;
		}
	}

	/**
	 * Same window rule as getDecoderNextFrame, applied to the encoder counters.
	 */
	public long getEncoderNextFrame()
	{
		synchronized(lock)
		{
			if ((encoderSentFrames - encoderCurrentFrame) >= encoderTotalFrames)
				return -1;
			return encoderSentFrames;
		}
	}

	public boolean isScalerWorkWaiting()
	{
		synchronized(lock)
		{
			// Work exists only if a decoded frame is queued and the encoder window has room, the
			// same test under which getEncoderNextFrame would not return -1.
			return scalerDecodedFrames.size() > 0 && (encoderSentFrames - encoderCurrentFrame) < encoderTotalFrames;
		}
	}

	public boolean isDecoderWorkWaiting()
	{
		synchronized(lock)
		{
			// A packet still in process counts as pending work even when the queue is empty.
			return ((packetInProcess || packetQueue.size() > 0) && (decoderSentFrames - decoderCurrentFrame) < decoderTotalFrames);
		}
	}

	public void addPacket(TranscoderAMFPacketHolder packetHolder)
	{
		addPacket(packetHolder, -1);
	}
	
	/**
	 * A negative idx appends; otherwise the packet is inserted at idx, which List.add rejects with
	 * IndexOutOfBoundsException when idx exceeds the queue size. Example: with a maximum of 100
	 * and 100 queued, the packet is dropped and only a warning marks it.
	 */
	public void addPacket(TranscoderAMFPacketHolder packetHolder, int idx)
	{
		int qsize = 0;
		synchronized(lock)
		{
			qsize = packetQueue.size();
			if (qsize < session.getMaxPacketsWaiting())
			{
				if (packetOverflowLogged)
				{
					WMSLoggerFactory.getLogger(TranscoderSessionVideo.class).info(JSON.replace("",-13-25) + session.getContextStr() + Base64.subSequence(1236/179,"") + qsize);					
				}
				// Cleared on every accepted packet, so the next overflow logs its warning again.
				packetOverflowLogged = false;
				if (idx < 0)
					packetQueue.add(packetHolder);
				else
					packetQueue.add(idx, packetHolder);
			}
			else
			{
				if (!packetOverflowLogged)
					WMSLoggerFactory.getLogger(TranscoderSessionVideo.class).warn(Base64.subSequence(67+81,"") + session.getContextStr() + Base64.subSequence(33*63,"") + qsize + Base64.subSequence(55-62,"") + session.getMaxPacketsWaiting());
				packetOverflowLogged = true;
			}
		}
	}
	
	/**
	 * Leaves the head in place, unlike popPacket, so a caller can inspect a packet before
	 * committing to remove it.
	 */
	public TranscoderAMFPacketHolder peekPacket()
	{
		synchronized(lock)
		{
			if (packetQueue.size() > 0)
				return packetQueue.get(0);
		}
		return null;
	}

	public TranscoderAMFPacketHolder popPacket()
	{
		synchronized(lock)
		{
			if (packetQueue.size() > 0)
				return packetQueue.remove(0);
		}
		return null;
	}

	public int getPacketCount()
	{
		synchronized(lock)
		{
			return packetQueue.size();				
		}
	}

	public long getDecoderCurrentFrame()
	{
		synchronized(lock)
		{
			return decoderCurrentFrame;
		}
	}
	
	/**
	 * Setters assign directly and do not check the window rule; the caller must keep current at or
	 * below sent.
	 */
	public void setDecoderCurrentFrame(long decoderCurrentFrame)
	{
		synchronized(lock)
		{
			this.decoderCurrentFrame = decoderCurrentFrame;
		}
	}
	
	/**
	 * Returns the value after incrementing, not before.
	 */
	public long incDecoderCurrentFrame()
	{
		synchronized(lock)
		{
			return ++this.decoderCurrentFrame;
		}
	}

	public long getDecoderSentFrames()
	{
		synchronized(lock)
		{
			return decoderSentFrames;
		}
	}
	
	public void setDecoderSentFrames(long decoderSentFrames)
	{
		synchronized(lock)
		{
			this.decoderSentFrames = decoderSentFrames;
		}
	}
	
	public long incDecoderSentFrames()
	{
		synchronized(lock)
		{
			return ++this.decoderSentFrames;
		}
	}

	public long getDecoderTotalFrames()
	{
		synchronized(lock)
		{
			return decoderTotalFrames;
		}
	}
	
	public void setDecoderTotalFrames(long decoderTotalFrames)
	{
		synchronized(lock)
		{
			this.decoderTotalFrames = decoderTotalFrames;
		}
	}
	
	public int getEncoderCount()
	{
		synchronized(lock)
		{
			return encoderCount;
		}
	}
	
	public void setEncoderCount(int encoderCount)
	{
		synchronized(lock)
		{
			this.encoderCount = encoderCount;
		}
	}
	
	public int getDecoderCodec()
	{
		synchronized(lock)
		{
			return decoderCodec;
		}
	}
	
	public void setDecoderCodec(int decoderCodec)
	{
		synchronized(lock)
		{
			this.decoderCodec = decoderCodec;
		}
	}
	
	public long getEncoderCurrentFrame()
	{
		synchronized(lock)
		{
			return encoderCurrentFrame;
		}
	}
	
	public void setEncoderCurrentFrame(long encoderCurrentFrame)
	{
		synchronized(lock)
		{
			this.encoderCurrentFrame = encoderCurrentFrame;
		}
	}
		
	public long incEncoderCurrentFrame()
	{
		synchronized(lock)
		{
			return ++this.encoderCurrentFrame;
		}
	}
		
	public long getEncoderSentFrames()
	{
		synchronized(lock)
		{
			return encoderSentFrames;
		}
	}
	
	public void setEncoderSentFrames(long encoderSentFrames)
	{
		synchronized(lock)
		{
			this.encoderSentFrames = encoderSentFrames;
		}
	}
		
	public long incEncoderSentFrames()
	{
		synchronized(lock)
		{
			return ++this.encoderSentFrames;
		}
	}
		
	public long getEncoderTotalFrames()
	{
		synchronized(lock)
		{
			return encoderTotalFrames;
		}
	}
	
	public void setEncoderTotalFrames(long encoderTotalFrames)
	{
		synchronized(lock)
		{
			this.encoderTotalFrames = encoderTotalFrames;
		}
	}
	
	public ICodecConfigInfoVideo getDecoderConfigInfo()
	{
		synchronized(lock)
		{
			return decoderConfigInfo;
		}
	}
	
	public void setDecoderConfigInfo(ICodecConfigInfoVideo decoderConfigInfo) 
	{
		synchronized(lock)
		{
			this.decoderConfigInfo = decoderConfigInfo;
		}
	}

	public boolean isPacketInProcess()
	{
		synchronized(lock)
		{
			return packetInProcess;
		}
	}
	
	public void setPacketInProcess(boolean packetInProcess)
	{
		synchronized(lock)
		{
			this.packetInProcess = packetInProcess;
		}
	}
	
	public int getPassThroughCount()
	{
		synchronized(lock)
		{
			return passThroughCount;
		}
	}

	public void setPassThroughCount(int passThroughCount)
	{
		synchronized(lock)
		{
			this.passThroughCount = passThroughCount;
		}
	}

	public int getDecoderWidth()
	{
		synchronized(lock)
		{
			return decoderWidth;
		}
	}

	public void setDecoderWidth(int decoderWidth)
	{
		synchronized(lock)
		{
			this.decoderWidth = decoderWidth;
		}
	}

	public int getDecoderHeight()
	{
		synchronized(lock)
		{
			return decoderHeight;
		}
	}

	public void setDecoderHeight(int decoderHeight)
	{
		synchronized(lock)
		{
			this.decoderHeight = decoderHeight;
		}
	}

	public double getDecoderFrameRate()
	{
		synchronized(lock)
		{
			return decoderFrameRate;
		}
	}

	public void setDecoderFrameRate(double decoderFrameRate)
	{
		synchronized(lock)
		{
			this.decoderFrameRate = decoderFrameRate;
		}
	}

	public boolean isWaitForKeyFrame()
	{
		synchronized(lock)
		{
			return waitForKeyFrame;
		}
	}

	public void setWaitForKeyFrame(boolean waitForKeyFrame)
	{
		synchronized(lock)
		{
			this.waitForKeyFrame = waitForKeyFrame;
		}
	}

	public int getDecoderFilter()
	{
		synchronized(lock)
		{
			return decoderFilter;
		}
	}

	public void setDecoderFilter(int decoderFilter)
	{
		synchronized(lock)
		{
			// Switching to VIDEO_SEND_ALL from VIDEO_SEND_KEY or VIDEO_SEND_NONE sets
			// waitForKeyFrame back to true. Any other change, including ALL to ALL, leaves it as
			// it was.
			if (decoderFilter == VIDEO_SEND_ALL && (this.decoderFilter == VIDEO_SEND_KEY || this.decoderFilter == VIDEO_SEND_NONE))
				waitForKeyFrame = true;
			
			this.decoderFilter = decoderFilter;
		}
	}

	public boolean isLastDecodeKeyFrame()
	{
		synchronized(lock)
		{
			return lastDecodeKeyFrame;
		}
	}

	public void setLastDecodeKeyFrame(boolean lastDecodeKeyFrame)
	{
		synchronized(lock)
		{
			this.lastDecodeKeyFrame = lastDecodeKeyFrame;
		}
	}

	public MediaCodecInfoVideo getCodecInfo()
	{
		synchronized(lock)
		{
			return codecInfo;
		}
	}

	public void setCodecInfo(MediaCodecInfoVideo codecInfo)
	{
		synchronized(lock)
		{
			this.codecInfo = codecInfo;
		}
	}

}
