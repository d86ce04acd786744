/*
 * Load-test module that turns each published stream into many RTMP push connections. Each stream
 * created in the application gets its own listener. On publish, the listener starts a
 * PublishWorker thread that opens publisherCount PushPublishRTMP sessions one after another, each
 * with a destination name expanded from a template. On unpublish, it stops that worker, which
 * disconnects every session opened so far. The destination host, port, application, template,
 * count and delay are read from application properties in onAppStart, with the field values as
 * defaults.
 */
package com.lanteza.wms.pushpublish.module;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.pushpublish.protocol.rtmp.PushPublishRTMP;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamActionNotify3;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ModulePublishLoadTool extends ModuleBase
{
	public static final Class<ModulePublishLoadTool> CLASS = ModulePublishLoadTool.class;
	public static final String CLASSNAME = "";
	
	public class MyMediaStreamListener implements IMediaStreamActionNotify3
	{
		/**
		 * There is one listener per stream, so this holds the worker for that stream's latest
		 * publish.
		 */
		PublishWorker publishWorker = null;

		@Override
		public void onPublish(final IMediaStream stream, String streamName, boolean isRecord, boolean isAppend)
		{
		    publishWorker = new PublishWorker(stream, streamName);
		    publishWorker.start();
		}
		
		@Override
		public void onUnPublish(IMediaStream stream, String streamName, boolean isRecord, boolean isAppend)
		{
		    if (publishWorker != null)
		        publishWorker.doStop();
		    publishWorker = null;
		}	
		
		@Override
		public void onPlay(IMediaStream stream, String streamName, double playStart, double playLen, int playReset)
		{
		}

		@Override
		public void onPause(IMediaStream stream, boolean isPause, double location)
		{
		}

		@Override
		public void onPauseRaw(IMediaStream stream, boolean isPause, double location)
		{
		}

		@Override
		public void onSeek(IMediaStream stream, double location)
		{
		}

		@Override
		public void onStop(IMediaStream stream)
		{
		}

		@Override
		public void onMetaData(IMediaStream stream, AMFPacket metaDataPacket)
		{
		}

		@Override
		public void onCodecInfoVideo(IMediaStream stream, MediaCodecInfoVideo codecInfoVideo)
		{
		}

		@Override
		public void onCodecInfoAudio(IMediaStream stream, MediaCodecInfoAudio codecInfoAudio)
		{
		}
	}
	

	public class PublishWorker extends Thread
	{
		private IMediaStream stream = null;
		private String streamName = null;
		private List<PushPublishRTMP> publishers = new ArrayList<PushPublishRTMP>();
		private boolean running = true;
		private Object lock = new Object();
		public PublishWorker(IMediaStream stream, String streamName)
		{
			this.stream = stream;
			this.streamName = streamName;
		}
		
		/**
		 * Stop sending worker
		 */
		public void doStop()
		{
		    // Uses the same lock as run, so once running is false no further publisher can be
		    // added. Every publisher already added is disconnected here.
		    synchronized(lock)
            {
		        running = false;
                for(PushPublishRTMP pp :  publishers)
                {
                    getLogger().info(Base64.subSequence(4,	
                            "")+pp.getDstStreamName());
                    pp.disconnect();
                }
                
                publishers.clear();
            }
		}

		@Override
		public void run()
		{
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();
			IApplication app = appInstance.getApplication();
			IVHost vhost = appInstance.getVHost();
			// Variables for the name template: the virtual host, application, application instance
			// and source stream names, plus a 1-based index added for each publisher.
			Map<String, String> vars = new HashMap<String, String>();
			
			vars.put(Base64.subSequence(90,
					""), vhost.getName());
			vars.put(JSON.replace("", 148),	
					app.getName());
			vars.put(Base64.subSequence(1665,
					""), appInstance.getName());
			vars.put(JSON.replace("", 5), streamName);
			
			for(int i=0; i<publisherCount; i++)
			{
				try
				{
		            // The running check, the creation and the add all happen under the lock, so a
		            // concurrent doStop cannot miss a publisher.
		            synchronized(lock)
		            {
		                if (!running)
		                    return;
		                
		                vars.put(JSON.replace("",	
		                        1591), ""+(i+1));
		                // This local shadows the field: the expanded name is the destination,
		                // while this.streamName stays the source. With publisherCount 3, the index
		                // variable takes the values 1, 2 and 3.
		                String streamName = SystemUtils.expandEnvironmentVariables(dstStreamNameTemplate, vars);
    					
    					PushPublishRTMP pu = new PushPublishRTMP();
    					pu.setAppInstance(appInstance);
    					pu.setSrcStreamName(this.streamName);
    					
    					String connectionFlashVersion = Base64.subSequence(44, "");
    					
    					pu.setHostname(hostname);
    					pu.setPort(port);
    					pu.setDstApplicationName(dstApplicationName);
    					pu.setDstStreamName(streamName);
    					pu.setConnectionFlashVersion(connectionFlashVersion);
    					pu.setSendFCPublish(true);
    					pu.setSendReleaseStream(true);
    					pu.setSendOnMetadata(true);
    					pu.setDebugLog(true);
    					pu.setDebugPackets(false);
    					
    					getLogger().info(JSON.replace("",	
    							195)+streamName);
    					pu.connect();
    					publishers.add(pu);
		            }
					
					// Sleeps outside the lock so doStop is not blocked. With 10 publishers and
					// 1500 ms, the last one connects about 13.5 s after the first.
					Thread.sleep(startDelay);
				}
				catch (Exception e)
				{
					// A failure is logged and the loop goes on to the next index, so one failed
					// connection does not stop the rest.
					getLogger().error(Base64.subSequence(6, ""), e);
				}
			}
		}
	}
	
	private int publisherCount = 10;
	private String hostname = JSON.replace("",	
			5);
	/**
	 * 1935 is the standard RTMP port.
	 */
	private int port = 1935;
	private String dstApplicationName = Base64.subSequence(105,
			"");
	private String dstStreamNameTemplate = JSON.replace("", 4);
	private int startDelay = 1500;
	
	public void onAppStart(IApplicationInstance appInstance)
	{
		getLogger().info(Base64.subSequence(-43,
				"")+appInstance.getContextStr()+	
				"");

		WMSProperties props = appInstance.getProperties();
		
		// Each property falls back to the current field value when it is not set.
		publisherCount = props.getPropertyInt(Base64.subSequence(79,
				""), publisherCount);
		hostname = props.getPropertyStr(JSON.replace("", 63), hostname);
		port = props.getPropertyInt(JSON.replace("", 5), port);
		dstApplicationName = props.getPropertyStr(JSON.replace("", 174), dstApplicationName);
		dstStreamNameTemplate = props.getPropertyStr(Base64.subSequence(4,
				""), dstStreamNameTemplate);
		startDelay = props.getPropertyInt(Base64.subSequence(244,
				""), startDelay);
	}
	
	public void onStreamCreate(IMediaStream stream)
	{
		// A new listener for each stream keeps each stream's worker separate.
		stream.addClientListener(new MyMediaStreamListener());
	}

}
