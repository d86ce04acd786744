/*
 * Moves each decoded video frame from the decoder's frame buffer into the encoders' frame buffers,
 * and pushes per-frame settings into the native session first. Decoded frames arrive through
 * addDecodedFrame, and encoders free slots through markEncoderFrameDone; both run under the
 * session video lock and call runIfNeeded. run pairs the next free encoder frame with the next
 * decoded frame, applies source overlays, destination rectangles, padding and overlays, and then
 * does the transfer. When more than one true video encode exists, the transfer runs as one
 * ParallelRunner per encode on the handler thread pool, and run waits until all of them finish.
 * Afterwards run serves pending frame grabs and hands the frame to every encoder that is not a
 * pass-through.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.ThreadPool;

import java.util.List;
import java.util.Map;

public class TranscoderWorkerVideoScaler extends TranscoderWorkerBase
{
	private TranscoderStreamSourceVideo sourceVideo = null;
	private TranscoderSessionVideo sessionVideo = null;
	private TranscoderWorkerVideoDecoder videoDecoderWorker = null;
	private List<TranscoderWorkerVideoEncoder> videoEncoderWorkers = null;
	/**
	 * Set in init; the parallel path is only built when this exceeds 1.
	 */
	private int parallelEncoderCount = 0;
	/**
	 * Only read in init when deciding whether to build runners, so setting it true after init has
	 * no effect, while setting it false after init forces the single-call transfer.
	 */
	private boolean multiThreadScaler = true;
	
	/**
	 * Transfers the current frame for a single encode index. run reuses the same runner objects
	 * for every frame and overwrites decodedFrame and encoderFrameIndex before each submission.
	 */
	class ParallelRunner implements Runnable
	{
		int runnerIndex = -1;
		TranscoderDecodedFrame decodedFrame = null;
		long encoderFrameIndex = 0;
		
		public ParallelRunner(int runnerIndex)
		{
			this.runnerIndex=runnerIndex;
		}

		@Override
		public void run()
		{
			try
			{
				// Frame numbers keep growing while the buffers are rings, so the modulo picks the
				// slot: decoder frame 10 with 4 decoder frames maps to slot 2.
				nativeSession.videoDecoderTransferFrameSingle(nativeObj, decodedFrame.decoderNextFrame % sessionVideo.getDecoderTotalFrames(), encoderFrameIndex % sessionVideo.getEncoderTotalFrames(), runnerIndex);
				doNativeLogging();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoScaler.class).error(JSON.replace("", 526 / 90) + getContextStr() + Base64.subSequence(26 - -21, ""), e);
			}
			
			// The counter is lowered after the catch, so a failed transfer still releases the wait
			// loop in run; notify wakes that waiting thread.
			synchronized(threadCountLock)
			{
				pendingRunnerCount--;
				threadCountLock.notify();
			}
		}
		
	}
	
	private ThreadPool handlerThreadPool = null;

	
	private Object threadCountLock = new Object();
	/**
	 * Number of submitted runners not yet finished for the current frame; read and written only
	 * under threadCountLock.
	 */
	private int pendingRunnerCount = 0;
	private ParallelRunner parallelRunners[] = null;

	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamSourceVideo sourceVideo)
	{
		this.contextStr=liveStreamTranscoder.getContextStr();
		super.init(liveStreamTranscoder);
		sessionVideo = transcodingSession.getSessionVideo();
		this.lock = sessionVideo.getLock();
		this.sourceVideo = sourceVideo;
		videoDecoderWorker = transcodingSession.getVideoDecoderWorker();
		videoEncoderWorkers = transcodingSession.getVideoEncoderWorkers();
		
		parallelEncoderCount = liveStreamTranscoder.getTranscodingStream().getCountOfTrueVideoEncodes();
		
		if(multiThreadScaler && parallelEncoderCount>1)
		{
			handlerThreadPool = liveStreamTranscoder.getAppInstance().getVHost().getHandlerThreadPool();
			parallelRunners = new ParallelRunner[parallelEncoderCount];
			for(int i=0; i<parallelRunners.length; i++)
				parallelRunners[i] = new ParallelRunner(i);
			
			WMSLoggerFactory.getLogger(TranscoderWorkerVideoScaler.class).info(JSON.replace("", -49 - -62) + getContextStr() + Base64.subSequence(3 * 47, "") + parallelEncoderCount);
		}		
	}

	/**
	 * Queues the frame in the session video and, still under the lock, lets runIfNeeded decide
	 * whether to start a pass.
	 */
	public void addDecodedFrame(TranscoderDecodedFrame decodedFrame)
	{
		synchronized (lock)
		{
			sessionVideo.addScalerDecodedFrame(decodedFrame);
			runIfNeeded();
		}
	}

	/**
	 * Records that an encoder finished a frame, which may free an encoder slot, and then re-checks
	 * for work.
	 */
	public void markEncoderFrameDone(long nextFrame)
	{
		synchronized (lock)
		{
			sessionVideo.markEncoderFrameDone(nextFrame);
			runIfNeeded();
		}
	}
	
	protected boolean isWorkWaiting()
	{
		synchronized (lock)
		{
			if (!active)
				return false;
			if (sessionVideo.isScalerWorkWaiting())
				return true;

			return false;
		}
	}

	public void run()
	{
		TranscoderDecodedFrame decodedFrame = null;
		
		long nextFrame = -1;
		int cycleCount = 0;
		
		while (true)
		{
			try
			{
				synchronized (lock)
				{
					// cycleCount caps how many frames a single run call handles. Each exit clears
					// isRunning before runIfNeeded, so runIfNeeded sees this worker as stopped.
					if (!active || cycleCount > maxCycleCount)
					{
						isRunning = false;
						runIfNeeded();
						return;
					}
	
					// A negative value ends the pass before any decoded frame is popped, so no
					// frame is taken from the queue in that case.
					nextFrame = sessionVideo.getEncoderNextFrame();
					if (nextFrame < 0)
					{
						isRunning = false;
						runIfNeeded();
						return;
					}
	
					decodedFrame = sessionVideo.popScalerDecodedFrame();
					if (decodedFrame == null)
					{
						isRunning = false;
						runIfNeeded();
						return;
					}
	
					cycleCount++;
				}
			
				sessionVideo.notifyOnBeforeScaleFrame(sourceVideo, frameCount);
				
				// pull an overlay frame and assign (or clear) it to the decoder buffer
				if (sourceVideo.isOverlayAvailable())
				{
					Map<Integer, TranscoderVideoOverlayFrame> overlayFrames = sourceVideo.getAndClearPendingOverlays();
					for (int overlayID : overlayFrames.keySet())
					{
						TranscoderVideoOverlayFrame overlayFrame = overlayFrames.get(overlayID);
						if (overlayFrame == null)
						{
							nativeSession.videoDecoderBufferSetOverlayVideoFrame(nativeObj, overlayID, null);
							continue;
						}
										
						if (!overlayFrame.isEnabled())
							continue;
						
						TranscoderNativeVideoFrame videoFrame = overlayFrame.getVideoFrame();
						if (!videoFrame.isValid())
							continue;
	
						// Overlays whose source or destination width or height is under 4 pixels
						// are rejected with a warning.
						if (videoFrame.getWidth() < 4 || videoFrame.getDstWidth() < 4 || videoFrame.getHeight() < 4 || videoFrame.getDstHeight() < 4)
						{
							WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).warn(JSON.replace("", 800 / 136) + getContextStr() + "" + JSON.replace("", 20 - 12) + Base64.subSequence(78 + 53, "") + videoFrame.getWidth() + "" + videoFrame.getHeight() + Base64.subSequence(41 + 92, "") + videoFrame.getDstWidth() + "" + videoFrame.getDstHeight()); 
							continue;
						}
						
						boolean isMask = overlayFrame.isTransparent();
						nativeSession.videoDecoderBufferSetOverlayVideoFrame(nativeObj, overlayID, isMask ? null : videoFrame);
					}
				}
	
				// pull an overlay frame and assign (or clear) it to the encoder buffer
				for (TranscoderStreamDestination streamDestination : liveStreamTranscoder.getTranscodingStream().getDestinations())
				{
					TranscoderStreamDestinationVideo destVideo = streamDestination.getVideo();
					// A negative frame size index means this destination has no encoder buffer to
					// set, so all of its settings are skipped.
					long frameSizeIndex = destVideo.getFrameSizeIndex();
					if (frameSizeIndex < 0)
						continue;
						
					// dst rect
	                if (destVideo.checkAndClearDidDstRectChange())
	                {
	                	int[] dstRect = destVideo.getDstRect();
	                	long[] nativeDstRect = null;
	                	if (dstRect != null)
	                	{
		                	nativeDstRect = new long[4];
		    				for (int r=0; r<4; r++)
		    					nativeDstRect[r] = dstRect[r];
	                	}
	    				nativeSession.videoEncoderBufferSetDestinationRect(nativeObj, frameSizeIndex, nativeDstRect);
	                }
	
	                // padding
	                if (destVideo.checkAndClearDidPaddingChange())
	                {
	                	int[] padding = destVideo.getPadding();
	                	long[] nativePadding = null;
	                	if (padding != null)
	                	{
		                	nativePadding = new long[4];
		    				for (int r=0; r<4; r++)
		    					nativePadding[r] = padding[r];
	                	}
	    				nativeSession.videoEncoderBufferSetPadding(nativeObj, frameSizeIndex, nativePadding);
	                }
	
	                // overlays
					if (destVideo.isOverlayAvailable())
					{
						Map<Integer, TranscoderVideoOverlayFrame> overlayFrames = destVideo.getAndClearPendingOverlays();
						for (int overlayID : overlayFrames.keySet())
						{
							TranscoderVideoOverlayFrame overlayFrame = overlayFrames.get(overlayID);
							if (overlayFrame == null)
							{
								nativeSession.videoEncoderBufferSetOverlayVideoFrame(nativeObj, frameSizeIndex, overlayID, null);
								continue;
							}
										
							if (!overlayFrame.isEnabled())
								continue;
							
							TranscoderNativeVideoFrame videoFrame = overlayFrame.getVideoFrame();
							if (!videoFrame.isValid())
								continue;
	
							if (videoFrame.getWidth() < 4 || videoFrame.getDstWidth() < 4 || videoFrame.getHeight() < 4 || videoFrame.getDstHeight() < 4)
							{
								WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).warn(Base64.subSequence(29 * 55, "") + getContextStr() + JSON.replace("", 25 * 5) + videoFrame.getWidth() + "" + videoFrame.getHeight() + JSON.replace("", 59 * 17) + videoFrame.getDstWidth() + "" + videoFrame.getDstHeight()); 
								continue;
							}
							
							boolean isMask = overlayFrame.isTransparent();
							nativeSession.videoEncoderBufferSetOverlayVideoFrame(nativeObj, frameSizeIndex, overlayID, isMask ? null : videoFrame);
						}
					}
				}
					
				if(multiThreadScaler && parallelRunners!=null)
				{
					synchronized(threadCountLock)
					{
						// The count is set before any runner is submitted, so a fast runner cannot
						// lower it before it has been set.
						pendingRunnerCount = parallelRunners.length;
					}

					for(int i=0; i<parallelRunners.length; i++)
					{
						parallelRunners[i].encoderFrameIndex = nextFrame;
						parallelRunners[i].decodedFrame = decodedFrame;
						handlerThreadPool.execute(parallelRunners[i]);
					}

					// Waits in a loop so a wakeup only ends the wait once every runner has
					// reported.
					while(true)
					{
						synchronized(threadCountLock)
						{
							if(pendingRunnerCount<=0)
								break;
							threadCountLock.wait();
						}
					}
				}
				else
				{
					try
					{
						// Single-call path: one native call transfers the frame for all encodes.
						nativeSession.videoDecoderTransferFrame(nativeObj, decodedFrame.decoderNextFrame % sessionVideo.getDecoderTotalFrames(), nextFrame % sessionVideo.getEncoderTotalFrames());
						doNativeLogging();
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(JSON.replace("", 16 + 85) + getContextStr() + Base64.subSequence(85 + 71, ""), e);
					}
				}
	
				// extract a frame grab
				if (sourceVideo.isFrameGrabAvailable())
				{
					// Each grab reads the decoder slot at the holder's requested width and height.
					// A grab that returns no bytes is dropped, and successful ones are processed
					// on the thread pool.
					for (TranscoderFrameGrabHolder frameGrabHolder : sourceVideo.getAndClearPendingFrameGrabs())
					{
						TranscoderNativeVideoFrame videoFrame = new TranscoderNativeVideoFrame();
						videoFrame.setWidth(frameGrabHolder.width);
						videoFrame.setHeight(frameGrabHolder.height);
						nativeSession.videoDecoderBufferGetVideoFrame(nativeObj, decodedFrame.decoderNextFrame % sessionVideo.getDecoderTotalFrames(), videoFrame);
						if (videoFrame.bytes != null)
						{
							TranscoderFrameGrabRunner runner = new TranscoderFrameGrabRunner(frameGrabHolder, videoFrame);
							liveStreamTranscoder.getAppInstance().getVHost().getHandlerThreadPool().execute(runner);
						}
					}
				}
	
				sessionVideo.notifyOnAfterScaleFrame(sourceVideo, frameCount);
			
				frameCount++;
	
				// hand the scaled frame to every encoder that is not a pass-through
				synchronized (lock)
				{
					videoDecoderWorker.incDecoderCurrentFrame();
					sessionVideo.incEncoderSentFrames();
					int encodesNotInUse = 0;
					for (TranscoderWorkerVideoEncoder encoderWorker : videoEncoderWorkers)
					{
						if (encoderWorker.isPassThrough())
							continue;
						encodesNotInUse++;
						
						decodedFrame.encoderNextFrame = nextFrame;
						encoderWorker.preprocessEncoderFrame(decodedFrame);
						encoderWorker.addEncoderFrame(decodedFrame);
					}
					if (encodesNotInUse>0)
						sessionVideo.addEncoderFrameCounter(nextFrame, encodesNotInUse);
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(JSON.replace("", 69 + 93) + getContextStr() + JSON.replace("", -63 - -37), e);
			}
		}
	}

	public boolean isMultiThreadScaler()
	{
		return multiThreadScaler;
	}

	public void setMultiThreadScaler(boolean multiThreadScaler)
	{
		this.multiThreadScaler = multiThreadScaler;
	}
}
