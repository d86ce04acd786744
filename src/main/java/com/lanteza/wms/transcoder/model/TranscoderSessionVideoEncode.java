/*
 * Holds the settings of one named output encoding (frame size, frame rate, skip count,
 * key-frames-only flag, codec info and a setup flag) and notifies encoder listeners before and
 * after each frame is encoded. The settings are read and written under `lock`, which setLock can
 * replace with an outside monitor so that several objects share one. The listener set has its own
 * monitor, and notification runs on a copy so callbacks are made without holding it.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class TranscoderSessionVideoEncode
{
	/**
	 * Set only in the constructor, so getName reads it without locking.
	 */
	private String name = null;
	private int encoderWidth = 0;
	private int encoderHeight = 0;
	private double encoderFrameRate = 0;
	/**
	 * Not final because setLock may swap it.
	 */
	private Object lock = new Object();
	private int skipFrameCount = 0;
	private boolean keyFramesOnly = false;

	private int framesSkipped = 0;
	private MediaCodecInfoVideo codecInfo = null;
	private boolean setup = false;

	private Set<ITranscoderVideoEncoderNotify> frameListeners = new HashSet<ITranscoderVideoEncoderNotify>();

	/**
	 * Listener registration uses the set's own monitor, not `lock`, so it does not contend with
	 * settings access.
	 */
	public void addFrameListener(ITranscoderVideoEncoderNotify listener) {synchronized(frameListeners) {frameListeners.add(listener);};}
	public boolean removeFrameListener(ITranscoderVideoEncoderNotify listener) {synchronized(frameListeners) {return frameListeners.remove(listener);}}
	/**
	 * Returns a copy, or null when no listener is registered; callers must check for null.
	 */
	private final List<ITranscoderVideoEncoderNotify> snapshotFrameListeners()
	{
		List<ITranscoderVideoEncoderNotify> ret = null;
		synchronized(frameListeners)
		{
			if (frameListeners.size() > 0)
			{
				ret = new ArrayList<ITranscoderVideoEncoderNotify>();
				ret.addAll(frameListeners);
			}
			
			return ret;
		}
	}
	
	/**
	 * Each listener's exception is caught and logged so one failing listener does not stop the
	 * others or the encode.
	 */
	public void notifyOnBeforeEncodeFrame(TranscoderStreamDestinationVideo videoDest, long frameNumber)
	{
		List<ITranscoderVideoEncoderNotify> l = snapshotFrameListeners();
		if (l != null)
		{
			for (ITranscoderVideoEncoderNotify listener : l)
			{
				try
				{
					listener.onBeforeEncodeFrame(this, videoDest, frameNumber);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSessionVideoEncode.class).error(Base64.subSequence(-6 - -10,""), e);
				}
			}
		}
	}
	
	/**
	 * Same isolation as notifyOnBeforeEncodeFrame, for the after-encode callback.
	 */
	public void notifyOnAfterEncodeFrame(TranscoderStreamDestinationVideo videoDest, long frameNumber)
	{
		List<ITranscoderVideoEncoderNotify> l = snapshotFrameListeners();
		if (l != null)
		{
			for (ITranscoderVideoEncoderNotify listener : l)
			{
				try
				{
					listener.onAfterEncodeFrame(this, videoDest, frameNumber);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSessionVideoEncode.class).error(Base64.subSequence(1024/180,""), e);
				}
			}
		}
	}

	public TranscoderSessionVideoEncode(String name)
	{
		this.name = name;
	}
	
	/**
	 * Call before the object is shared between threads. Each accessor synchronizes on whatever
	 * object the field holds when it runs, so a thread already inside a block keeps the old
	 * monitor.
	 */
	public void setLock(Object lock)
	{
		this.lock = lock;
	}
	
	public Object getLock()
	{
		return lock;
	}
	
	public String getName()
	{
		return name;
	}

	public int getEncoderWidth()
	{
		synchronized(lock)
		{
			return encoderWidth;
		}
	}

	public void setEncoderWidth(int encodeWidth)
	{
		synchronized(lock)
		{
			this.encoderWidth = encodeWidth;
		}
	}

	public int getEncoderHeight()
	{
		synchronized(lock)
		{
			return encoderHeight;
		}
	}

	public void setEncoderHeight(int encoderHeight)
	{
		synchronized(lock)
		{
			this.encoderHeight = encoderHeight;
		}
	}

	public double getEncoderFrameRate()
	{
		synchronized(lock)
		{
			return encoderFrameRate;
		}
	}

	public void setEncoderFrameRate(double encoderFrameRate)
	{
		synchronized(lock)
		{
			this.encoderFrameRate = encoderFrameRate;
		}
	}

	public int getSkipFrameCount()
	{
		synchronized(lock)
		{
			return skipFrameCount;
		}
	}

	public void setSkipFrameCount(int skipFrameCount)
	{
		synchronized(lock)
		{
			this.skipFrameCount = skipFrameCount;
		}
	}

	public boolean isKeyFramesOnly()
	{
		synchronized(lock)
		{
			return keyFramesOnly;
		}
	}

	public void setKeyFramesOnly(boolean keyFramesOnly)
	{
		synchronized(lock)
		{
			this.keyFramesOnly = keyFramesOnly;
		}
	}

	public int getFramesSkipped()
	{
		synchronized(lock)
		{
			return framesSkipped;
		}
	}

	public void setFramesSkipped(int framesSkipped)
	{
		synchronized(lock)
		{
			this.framesSkipped = framesSkipped;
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

	public boolean isSetup()
	{
		synchronized(lock)
		{
			return setup;
		}
	}

	public void setSetup(boolean setup)
	{
		synchronized(lock)
		{
			this.setup = setup;
		}
	}
}
