/*
 * Polls a live stream packetizer on a background daemon thread and turns each newly finished chunk
 * into an output item, which is queued and sent over HTTP to the builder's ingress host and port.
 * The constructor starts the poller. About every 300 ms the poller looks up the source stream and
 * its named packetizer, tracks the last chunk id sent under stateLock, and passes new items to
 * addOutput. OutputRunner tasks on the virtual host's handler thread pool drain the queue, with
 * one runner taking items at a time, guarded by outputLock. disconnect ends both loops by clearing
 * running, and it empties the queue.
 */
package com.lanteza.wms.pushpublish.model;

import com.lanteza.io.HTTPByteReader;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.ArrayList;
import java.util.List;

public class PushPublishHTTPPusher
{
	public static final Class<PushPublishHTTPPusher> CLASS = PushPublishHTTPPusher.class;
	public static final String CLASSNAME = "";
	
	public class HTTPPoller extends Thread
	{
		/**
		 * -1 marks the first pass, which only records the time, so real polling starts one
		 * interval after the thread starts.
		 */
		protected long lastUpdateTime = -1;
		protected boolean didIt = false;
		protected int pollInterval = 300;
		private int sleepMillis = 100;
		
		/**
		 * Counts polls that found no packetizer. After ten, one warning is logged and -1 turns
		 * further warnings off. The count is not reset when a packetizer is found.
		 */
		protected int sendPacketizerWarning = 0;

		@Override
		public void run()
		{
			running = true;
			
			while(true)
			{
				long ct = System.currentTimeMillis();
				// The loop wakes every 100 ms but does work only once more than pollInterval ms
				// have passed since the last recorded time.
				if (lastUpdateTime < 0 || (ct-lastUpdateTime) > pollInterval)
				{
					boolean bUpdate = lastUpdateTime >= 0;
					lastUpdateTime = ct;
					
					if (bUpdate)
					{
						IMediaStream stream = outputBuilder.getAppInstance().getStreams().getStream(outputBuilder.getSrcStreamName());
						if (stream != null)
						{
							ILiveStreamPacketizer livePacketizer = stream.getLiveStreamPacketizer(outputBuilder.getLiveStreamPacketizerName());
							if (livePacketizer == null)
							{
								if (sendPacketizerWarning >= 0)
								{
									sendPacketizerWarning++;
									if (sendPacketizerWarning >= 10)
									{
										WMSLoggerFactory.getLogger(CLASS).warn(Base64.subSequence(135,	
												"")+getContextStr()+Base64.subSequence(18,	
												"")+outputBuilder.getLiveStreamPacketizerName());
		
										sendPacketizerWarning = -1;
									}
								}
							}
							else
							{
								synchronized(stateLock)
								{
									// A packetizer instance different from the last one restarts
									// chunk tracking from -1 before anything is sent from it.
									if (lastPacketizer == null || livePacketizer != lastPacketizer)
									{
										resetNewPacketizer(outputBuilder, livePacketizer);							
									}
									lastPacketizer = livePacketizer;
									
									// This lock is taken inside stateLock, so the lock order is
									// stateLock and then the builder's packetizer lock. Reading
									// the last chunk id and creating the item both happen while
									// the packetizer is locked.
									synchronized(outputBuilder.getPacketizerLock(livePacketizer)) 
									{
										int lastChunkId = outputBuilder.getLastChunkId(livePacketizer);
										
										if (lastChunkId >= 0 && (lastChunkId != lastSentChunkId))
										{
											// The chunk ids went backwards, so tracking is reset
											// and the next item is built from -1.
											if (lastChunkId < lastSentChunkId)
											{
												WMSLoggerFactory.getLogger(CLASS).info(JSON.replace("",	
														3)+getContextStr()+JSON.replace("",	
																5)+lastChunkId+""+lastSentChunkId+Base64.subSequence(32,	
																				""));
		
												resetNewPacketizer(outputBuilder, livePacketizer);							
											}

											if (computeChunkDuration)
											{
												int cd = outputBuilder.getChunkDurationTarget(livePacketizer);
												if (cd < 500)
													cd = 500;
												if (cd > 60000)
													cd = 60000;
												
												// The chunk duration is clamped to 500..60000 ms,
												// and 18,000,000 divided by it gives the send
												// timeout. A duration of 2000 ms gives 9000, 500
												// gives 36000 and 60000 gives 300. This is computed
												// only once per pusher.
												outputTimeout = 18000000/cd;
												
												if (outputBuilder.isDebugLog())
													WMSLoggerFactory.getLogger(CLASS).info(JSON.replace("",	
															-34)+getContextStr()+Base64.subSequence(6,	
																	"")+cd+Base64.subSequence(144,	
																			"")+outputTimeout);
												
												computeChunkDuration = false;
											}
																					
											// The previously sent id is passed to the builder.
											// lastSentChunkId moves forward only when an item was
											// made, so a null result is tried again on the next
											// poll.
											PushPublishHTTPOutputItem pi = outputBuilder.createOutputItem(livePacketizer, lastSentChunkId);
											if (pi != null)
											{
												lastSentChunkId = lastChunkId;
												addOutput(pi);
											}
										}
									}
								}
							}
						}
					}
				}
				
				if (!running)
					break;
				
				try
				{
					Thread.sleep(sleepMillis);
				}
				catch (Exception e)
				{
				}
				
				if (!running)
					break;
			}
		}
	}

	/**
	 * Drains the queue on a pool thread and sends each item through one HTTPByteReader opened for
	 * this runner.
	 */
	class OutputRunner implements Runnable
	{
		@Override
		public void run()
		{
			int sent = 0;
			try
			{
				HTTPByteReader byteReader = new HTTPByteReader(outputBuilder.getIngressDomain(), outputBuilder.getIngressPort());
				byteReader.setMaxRetries(retryCount);

				while(true)
				{
					boolean bStart = false;
					PushPublishHTTPOutputItem pi = null;
	
					synchronized(outputLock)
					{
						if (!running)
							break;
						
						if (outputQueue.size() > 0)
						{
							// After 20 sends with work still queued, this runner starts a
							// replacement and exits, leaving outputRunnerActive true so addOutput
							// does not start another one. An empty queue clears the flag, so the
							// next addOutput starts a fresh runner.
							if (sent < 20)
								pi = outputQueue.remove(0);
							else
								bStart = true;
						}
						else
							outputRunnerActive = false;
					}
					
					if (bStart)
						startOutputRunner();
					
					if (pi == null)
						break;
					
					sent++;
					// The item is sent outside outputLock so the poller can keep queuing while the
					// HTTP request is in progress.
					outputBuilder.sendOutput(pi, byteReader, outputTimeout);
				}
				
				if (byteReader != null)
					byteReader.close();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(CLASS).error(Base64.subSequence(44,	
						"")+getContextStr()+JSON.replace("", -69), e);
				// Clearing the flag lets the next addOutput start a new runner. Items still in the
				// queue wait until then.
				outputRunnerActive = false;
			}
		}			
	}

	
	
	HTTPPoller poller = null;
	IPushPublishHTTPOutputBuilder outputBuilder = null;
	IApplicationInstance appInstance = null;
	private boolean running = false;
	private Object stateLock = new Object();
	/**
	 * -1 means nothing has been sent yet from the current packetizer.
	 */
	private int lastSentChunkId = -1;
	private int retryCount = 3;
	private ILiveStreamPacketizer lastPacketizer = null;
	private boolean computeChunkDuration = true;
	/**
	 * This value is used until the first chunk duration is known, and is then replaced by the
	 * computed timeout.
	 */
	private int outputTimeout = 2000;

	private boolean outputRunnerActive = false;
	private Object outputLock = new Object();
	private List<PushPublishHTTPOutputItem> outputQueue = new ArrayList<PushPublishHTTPOutputItem>();

	public PushPublishHTTPPusher(IPushPublishHTTPOutputBuilder b, String contextStr)
	{
		this.outputBuilder = b;
		appInstance = outputBuilder.getAppInstance();
		
		poller = new HTTPPoller();
		poller.setDaemon(true);
		poller.setName(contextStr);
		poller.start();
	}
	
	public String getContextStr()
	{
		return appInstance.getContextStr()+""+outputBuilder.getSrcStreamName()+""+outputBuilder.getDstStreamName()+"";
	}

	public void disconnect()
	{
		running = false;
		clearOutput();
	}
	
	public ILiveStreamPacketizer getLastPacketizer()
	{
		return lastPacketizer;
	}

	public int getRetryCount()
	{
		return retryCount;
	}

	public void setRetryCount(int retryCount)
	{
		this.retryCount = retryCount;
	}
	
	public void resetNewPacketizer(IPushPublishHTTPOutputBuilder outputBuilder, ILiveStreamPacketizer livePacketizer)
	{
		// Takes stateLock, which the poller already holds when it calls this method (Java locks
		// are reentrant), so resets from outside are serialised with polling.
		synchronized(stateLock)
		{
			lastSentChunkId = -1;
			outputBuilder.resetNewPacketizer(livePacketizer);
		}
	}

	public void startOutputRunner()
	{
		outputBuilder.getAppInstance().getVHost().getHandlerThreadPool().execute(new OutputRunner());		
	}

	public void clearOutput()
	{
		synchronized(outputLock)
		{
			outputQueue.clear();
		}
	}

	public void addOutput(PushPublishHTTPOutputItem pi)
	{
		boolean bStart = false;

		synchronized(outputLock)
		{
			outputQueue.add(pi);

			// Only the call that sets the flag starts a runner, so a single runner takes items
			// from the queue.
			if (!outputRunnerActive)
			{
				outputRunnerActive = true;
				bStart = true;
			}
		}
		
		if (bStart)
			startOutputRunner();
	}


}
