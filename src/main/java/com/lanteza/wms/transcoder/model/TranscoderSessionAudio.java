/*
 * Keeps one transcoding session's audio decode state behind a single lock: a bounded FIFO of
 * incoming packets, frame counters that pace decoding, per-frame counts of encoders still working,
 * and named encode sessions. Each sent frame bumps decoderSentFrames, and completions reported
 * through markEncoderFrameDone or markEncoderAllFramesDone advance decoderCurrentFrame.
 * getDecoderNextFrame and isDecoderWorkWaiting allow a new frame only while the gap between the
 * two stays below decoderTotalFrames. getLock exposes the same lock so callers can group several
 * calls as one step.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class TranscoderSessionAudio 
{
	public static final int AUDIO_SEND_ALL = 0;
	public static final int AUDIO_SEND_NONE = 255;

	/**
	 * Number of encoders that still have to finish one decoded frame; the frame counts as done
	 * when this reaches zero.
	 */
	class EncoderFrameHolder
	{
		long frameNumber = 0;
		int pendingCount = 0;
	}

	private Object lock = new Object();
	private int encoderCount = 0;
	private int passThroughCount = 0;
	private MediaCodecInfoAudio codecInfo = null;
	private int decoderChannels = 0;
	private int decoderSampleRate = 0;
    private List<TranscoderAMFPacketHolder> packets = new LinkedList<TranscoderAMFPacketHolder>();
	private long decoderCurrentFrame = 0;
	private long decoderSentFrames = 0;
	/**
	 * Size of the frames-in-flight window. It starts at 1, so by default a new frame is allowed
	 * only once sent and current counts are equal.
	 */
	private long decoderTotalFrames = 1;
	private int decoderCodec = -1;
	private int decoderFilter = 0;
	private TranscoderSession transcoderSession = null;
	/**
	 * Frame number to pending-encoder count; an entry leaves when its count runs out.
	 */
	private Map<Long, EncoderFrameHolder> encoderFrames = new HashMap<Long, EncoderFrameHolder>();
	/**
	 * Set while the queue is full, so the overflow warning is logged once per full spell rather
	 * than once per dropped packet.
	 */
	private boolean overflowWarned = false;
	private Map<String, TranscoderSessionAudioEncode> encodeSessions = new HashMap<String, TranscoderSessionAudioEncode>(); 
    
	
	public TranscoderSessionAudio(TranscoderSession transcoderSession)
	{
		this.transcoderSession = transcoderSession;
	}

	/**
	 * Builds the session outside the lock; an existing session with the same name is replaced.
	 */
	public TranscoderSessionAudioEncode addEncodeSession(String name)
	{
		TranscoderSessionAudioEncode audioEncodeSession = new TranscoderSessionAudioEncode(name);
		
		synchronized(lock)
		{
			encodeSessions.put(name, audioEncodeSession);
		}
		
		return audioEncodeSession;
	}
	
	public TranscoderSessionAudioEncode getEncode(String name)
	{
		TranscoderSessionAudioEncode audioEncodeSession = null;
		
		synchronized(lock)
		{
			audioEncodeSession = encodeSessions.get(name);
		}
		
		return audioEncodeSession;
	}
	
	/**
	 * Returns a new list, so the caller can iterate without holding the lock while sessions are
	 * added.
	 */
	public List<TranscoderSessionAudioEncode> getEncodes()
	{
		List<TranscoderSessionAudioEncode> encodes = new ArrayList<TranscoderSessionAudioEncode>();

		synchronized(lock)
		{
			encodes.addAll(encodeSessions.values());
		}
		
		return encodes;
	}

	/**
	 * The lock guarding every field here; since Java monitors are reentrant, a caller holding it
	 * can still call these methods.
	 */
	public Object getLock()
	{
		return lock;
	}
	
    /**
     * Takes the oldest packet, or null when the queue is empty.
     */
    public TranscoderAMFPacketHolder popPacket()
    {
    	synchronized(lock)
    	{
            if (packets.size() > 0)
                return packets.remove(0);
    	}
        return null;
    }
    
    /**
     * Drops the packet when the queue already holds getMaxPacketsWaiting entries. The first drop
     * logs a warning; the first packet accepted after that logs the current count and clears the
     * flag.
     */
    public void addPacket(TranscoderAMFPacketHolder amfPacket)
    {
    	synchronized(lock)
    	{
	        int packetCount = packets.size();
	
	        if (packetCount < this.transcoderSession.getMaxPacketsWaiting())
	        {
	        	if (overflowWarned)
	        		WMSLoggerFactory.getLogger(TranscoderSessionAudio.class).info(JSON.replace("", 11 * 7)+transcoderSession.getContextStr()+JSON.replace("", 19 + 54)+packetCount);
	        	overflowWarned = false; 		
	            packets.add(amfPacket);
	        }
	        else
	        {
	        	// Queue is full: the packet is dropped
	        	if (overflowWarned == false)
	        		WMSLoggerFactory.getLogger(TranscoderSessionAudio.class).warn(JSON.replace("", 264 / 88)+transcoderSession.getContextStr()+Base64.subSequence(43 * 55, "")+packetCount+JSON.replace("", 410 / 68)+this.transcoderSession.getMaxPacketsWaiting());
	        	overflowWarned = true; 		
	        }
    	}
    }
    /**
     * Returns the oldest packet without removing it, or null when empty.
     */
    public TranscoderAMFPacketHolder peekPacket()
    {
    	TranscoderAMFPacketHolder amfPacketHolder = null;
    	
    	synchronized(lock)
    	{
	    	if (packets.size() > 0)
	    	{
	    		amfPacketHolder = packets.get(0);
	    	}
    	}
    	
    	return amfPacketHolder;
    }

    public int getPacketCount()
    {
    	int packetCount = 0;
    	
    	synchronized(lock)
    	{
	    	packetCount = packets.size();
    	}
    	
    	return packetCount;
    }
    
    public long getDecoderTotalFrames()
    {
    	long audioFrameCount = 0;
    	
    	synchronized(lock)
    	{
    		audioFrameCount = decoderTotalFrames;
    	}
		
		return audioFrameCount;
    }

    /**
     * Returns the next frame number, or -1 while the window is full. With decoderTotalFrames 2,
     * sent 7 and current 5, the gap 2 is not below 2, so -1; once current reaches 6 it returns 7.
     * It does not increment decoderSentFrames itself.
     */
    public long getDecoderNextFrame()
    {
    	long audioFrameNum = -1;
    	
    	synchronized(lock)
    	{
	    	if ((this.decoderSentFrames - this.decoderCurrentFrame) < decoderTotalFrames)
	    		audioFrameNum = decoderSentFrames;
    	}
    	
    	return audioFrameNum;
    }

    /**
     * True only when packets are queued and the frame window has room, by the same test as
     * getDecoderNextFrame.
     */
    public boolean isDecoderWorkWaiting()
    {
    	boolean pendingWork = false;
    	
    	synchronized(lock)
    	{
    		pendingWork = (((packets.size() > 0) && (decoderSentFrames - decoderCurrentFrame) < decoderTotalFrames));
    	}
    	
    	return pendingWork;
    }

	public long getDecoderCurrentFrame()
	{
		long frameNum = 0;
		
		synchronized(lock)
		{
			frameNum = decoderCurrentFrame;
		}
		
		return frameNum;
	}

	public void setDecoderCurrentFrame(long decoderAudioCurrentFrame)
	{
		synchronized(lock)
		{
			this.decoderCurrentFrame = decoderAudioCurrentFrame;
		}
	}
	public long incDecoderCurrentFrame()
	{
		long frameNum = 0;
		
		synchronized(lock)
		{
			frameNum = ++decoderCurrentFrame;
		}
		
		return frameNum;
	}

	/**
	 * Advances decoderCurrentFrame by one without touching encoderFrames.
	 */
	public void markEncoderAllFramesDone()
	{
		synchronized(lock)
		{
			decoderCurrentFrame++;
		}
	}

	/**
	 * Unknown frame numbers are ignored. After addEncoderFrameCounter(7, 3), the third call for
	 * frame 7 drops its entry and advances decoderCurrentFrame by one; the counter moves by one
	 * whichever frame finishes, not to that frame's number.
	 */
	public void markEncoderFrameDone(long frameNumber)
	{
		Long frameKey = new Long(frameNumber);
		synchronized(lock)
		{
			EncoderFrameHolder eFrame = this.encoderFrames.get(frameKey);
			if (eFrame != null)
			{
				eFrame.pendingCount--;
				
				if (eFrame.pendingCount <= 0)
				{
					decoderCurrentFrame++;
					encoderFrames.remove(frameKey);
				}
			}
		}
	}
	
	public int getDecoderCodec()
	{
		int codec = -1;
		
		synchronized(lock)
		{
			codec = decoderCodec;
		}
		
		return codec;
	}

	public void setDecoderCodec(int decoderAudioCodec)
	{
		synchronized(lock)
		{
			this.decoderCodec = decoderAudioCodec;
		}
	}
	
	public MediaCodecInfoAudio getCodecInfo()
	{
		MediaCodecInfoAudio audioCodecInfo = null;
		
		synchronized(lock)
		{
			audioCodecInfo = codecInfo;
		}
		
		return audioCodecInfo;
	}

	public void setCodecInfo(MediaCodecInfoAudio audioCodecInfo)
	{
		synchronized(lock)
		{
			this.codecInfo = audioCodecInfo;
		}
	}

	public void setDecoderTotalFrames(long totalFrames)
	{
		synchronized(lock)
		{
			this.decoderTotalFrames = totalFrames;
		}
	}
	
	public void setEncoderCount(int encoderCount)
	{
		synchronized(lock)
		{
			this.encoderCount = encoderCount;
		}
	}	
	public int getEncoderCount()
	{
		int encoderCount = 0;
		
		synchronized(lock)
		{
			encoderCount = this.encoderCount;
		}
		
		return encoderCount;
	}	

	public void setDecoderAudioInfo(int decoderAudioChannels, int decoderAudioSampleRate)
	{
		synchronized(lock)
		{
			this.decoderChannels = decoderAudioChannels;
			this.decoderSampleRate = decoderAudioSampleRate;
		}
	}

	public int getDecoderChannels()
	{
		int channels = 0;
		
		synchronized(lock)
		{
			channels = decoderChannels;
		}
		
		return channels;
	}

	public int getDecoderSampleRate()
	{
		int sampleRate = 0;
		
		synchronized(lock)
		{
			sampleRate = decoderSampleRate;
		}
		
		return sampleRate;
	}

	/**
	 * Pre-increments, so it returns the new count; together with decoderCurrentFrame it sets the
	 * gap tested by getDecoderNextFrame.
	 */
	public long incDecoderSentFrames()
	{
		long sentAudioFrames = 0;
		
		synchronized(lock)
		{
			sentAudioFrames = ++decoderSentFrames;
		}
		
		return sentAudioFrames;
	}
	
	/**
	 * Done calls that arrive before this entry exists are ignored; a second call for the same
	 * number replaces the earlier count, and a count of zero still waits for one done call.
	 */
	public void addEncoderFrameCounter(long frameNumber, int pendingCount)
	{
		Long frameKey = new Long(frameNumber);

		synchronized(this.lock)
		{
			EncoderFrameHolder eFrame = new EncoderFrameHolder();
			eFrame.frameNumber = frameNumber;
			eFrame.pendingCount = pendingCount;
			encoderFrames.put(frameKey, eFrame);
		}
	}

	public int getPassThroughCount()
	{
		int count = 0;
		
		synchronized(lock)
		{
			count = passThroughCount;
		}
		
		return count;
	}

	public void setPassThroughCount(int passThroughCount)
	{
		synchronized(lock)
		{
			this.passThroughCount = passThroughCount;
		}
	}

	public int getDecoderFilter() 
	{
		int filter = 0;
		
		synchronized(lock)
		{
			filter = this.decoderFilter;
		}
		
		return filter;
	}

	public void setDecoderFilter(int decoderFilter)
	{
		synchronized(lock)
		{
			this.decoderFilter = decoderFilter;
		}
	}
}
