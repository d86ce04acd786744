/*
 * Background thread that waits for a source stream to be ready and then starts an RTP pull to the
 * given destination. It hands the resulting session back to the PushPublishRTP that created it. It
 * polls every 100 ms until the stream is ready or the wait timeout from pushPublish has passed.
 * After the timeout, a final check ignores any track that has no codec; the thread then either
 * starts the pull or logs a warning and ends.
 */
package com.lanteza.wms.pushpublish.protocol.rtp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPDestination;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.RTPUtils;

public class PushPublishRTPRunner extends Thread
{
	public static final Class<PushPublishRTPRunner> CLASS = PushPublishRTPRunner.class;
	public static final String CLASSNAME = "";
	
	IMediaStream srcStream;
	RTPDestination rtpDestination;
	IApplicationInstance appInstance;
	PushPublishRTP pushPublish;

	long streamWaitTimeout = 5000;
	
	public PushPublishRTPRunner(PushPublishRTP pushPublish, RTPDestination rtpDestinatiion) 
	{
		this.appInstance = pushPublish.getAppInstance();
		
		// Falls back to looking the stream up by name in the application instance when pushPublish
		// holds no stream object.
		IMediaStream srcStream = pushPublish.getSrcStream();
		if (srcStream == null)
			srcStream = appInstance.getStreams().getStream(pushPublish.getSrcStreamName());
		
		this.rtpDestination = rtpDestinatiion;
		this.srcStream = srcStream;
		this.pushPublish = pushPublish;
		streamWaitTimeout = this.pushPublish.getRtpStreamWaitTimeout();
	}
	
	public void run()
	{
		long startTime = System.currentTimeMillis();
		boolean waitAudio = true;
		boolean waitVideo = true;
		while(true)
		{
			long currentTime = System.currentTimeMillis();
			boolean isReady = srcStream.isPublishStreamReady(waitAudio,waitVideo);
			boolean timeoutElapsed = ((currentTime - startTime)>streamWaitTimeout);
			
			// once the wait timeout has passed, stop waiting for a track that has no codec and check again
			if (timeoutElapsed)
			{
				// A codec id of -1 means no codec for that track. Example: for an audio-only
				// source, after 5000 ms waitVideo becomes false and readiness is checked again for
				// audio alone.
				if (srcStream.getPublishAudioCodecId()==-1)
					waitAudio = false;
				if (srcStream.getPublishVideoCodecId()==-1)
					waitVideo = false;
				
				if (waitAudio || waitVideo)
					isReady = srcStream.isPublishStreamReady(waitAudio,waitVideo);
			}

			if (isReady == true)
			{
				IApplicationInstance appInstance = srcStream.getStreams().getAppInstance();
				// The session is delivered on this thread, which also writes the SDP file through
				// setRTPPushPublishSession.
				pushPublish.setRTPPushPublishSession(RTPUtils.startRTPPull(appInstance, srcStream.getName(), rtpDestination));
				break;
			}
			else if (timeoutElapsed)
			{				
				// Timed out while a track is still awaited: the thread gives up without retrying,
				// and no session is set.
				WMSLoggerFactory.getLogger(CLASS).warn(Base64.subSequence(63 + 44, "") + srcStream.getName() + JSON.replace("", 79 + 121) + waitVideo + Base64.subSequence(11 - 19, "") + waitAudio+"");
				break;
			}	
				

			try
			{
				// An interrupt here is only logged, and polling continues.
				Thread.sleep(100);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(CLASS).error(Base64.subSequence(99 - 85, ""), e);
			}
		}
	}
}
