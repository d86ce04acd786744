/*
 * Delivers one stream's packets, plus reset and close commands, to a set of named DVR recorders on
 * a thread pool. handlePacket, resetTimecodes and close append to packetQueue under lock and
 * submit this runner only when running is false, so one task drains the queue at a time. run
 * handles at most maxCycleCount items per task and resubmits itself if items remain. For each item
 * it resolves every recorder name, restarts or resets recorders whose stream or codec changed, and
 * inserts a codec config packet ahead of media when one is still needed.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;
import com.lanteza.wms.vhost.ThreadPool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LiveStreamDvrRunner implements Runnable
{
	private static final Class<LiveStreamDvrRunner> logClass = LiveStreamDvrRunner.class;

	public static final int COMMAND_PACKET = 1;
	public static final int COMMAND_RESETSTREAM = 2;
	public static final int COMMAND_CLOSE = 3;

	class PacketHolder
	{
		AMFPacket				packet = null;
		int						command = COMMAND_PACKET;
		
		public PacketHolder(AMFPacket amfPacket)
		{
			packet = amfPacket;
			command = COMMAND_PACKET;
		}
		
		public PacketHolder(int command)
		{
			this.command = command;
		}
	}
	
	/**
	 * Per-recorder state: the codecs seen so far, -1 until the first non-empty packet, and whether
	 * a config packet must still precede audio or video.
	 */
	class RecorderInfo
	{
		boolean 	needAudioConfig = true;
		boolean		needVideoConfig = true;
		int			videoCodec = -1;
		int			audioCodec = -1;
		
		final void reset()
		{
			needAudioConfig = true;
			needVideoConfig = true;
			audioCodec = -1;
			videoCodec = -1;
		}
	}

	private ThreadPool				threadPool = null;
	private Map<String, ILiveStreamDvrRecorder>	liveStreamDvrs = null;
	private Map<String, RecorderInfo> 	recorderInfos = new HashMap<String, RecorderInfo>();
	private List<PacketHolder>			packetQueue = new ArrayList<PacketHolder>();
	private boolean						running = false;
	private Object 						lock = new Object();
	private int							maxCycleCount = 20;
	private IMediaStream					stream = null;
	private List<String>				recorderNames = new ArrayList<String>();

	public LiveStreamDvrRunner(IMediaStream stream, ThreadPool threadPool)
	{
		this.threadPool = threadPool;
		this.stream = stream;
	}
	
	/**
	 * Names are copied once here, so recorders added to the map later are not visited until this
	 * is called again; before any call the list is empty and no recorder is visited.
	 */
	public void setLiveStreamDvrs(Map<String, ILiveStreamDvrRecorder> liveStreamDvrs)
	{
		this.liveStreamDvrs = liveStreamDvrs;
		recorderNames.clear();
		recorderNames.addAll(liveStreamDvrs.keySet());
	}
	
	public void resetTimecodes()
	{
		boolean schedule = false;
		synchronized(lock)
		{
			packetQueue.add(new PacketHolder(COMMAND_RESETSTREAM));

			if(!running)
			{
				running = true;
				schedule = true;
			}
		}
		
		if(schedule)
			threadPool.execute(this);
	}

	public void handlePacket(AMFPacket amfPacket)
	{
		boolean schedule = false;
		synchronized(lock)
		{
			packetQueue.add(new PacketHolder(amfPacket));

			if(!running)
			{
				running = true;
				schedule = true;
			}
		}
		
		if(schedule)
			threadPool.execute(this);
	}
	
	public int getMaxCycleCount()
	{
		return maxCycleCount;
	}

	public void setMaxCycleCount(int maxCycleCount)
	{
		this.maxCycleCount = maxCycleCount;
	}

	public void run()
	{
		int cycleCount = 0;
		String streamName = stream.getName();
		MediaStreamMap streams = stream.getStreams();
        String ctxStr = streams.getAppInstance().getContextStr() + "" + streamName;
	
	    while (true)
	    {
			try
			{
				PacketHolder ph = null;
				boolean reschedule = false;
				boolean stopRunning = false;
	
				synchronized(lock)
				{
					// With maxCycleCount 20 and 25 queued items, the first task handles 20, stops
					// on its 21st pass and resubmits itself. The second task handles 5, then
					// clears running when it finds the queue empty.
					cycleCount++;
					if (cycleCount > maxCycleCount)
						stopRunning = true;
					else
					{
						if(packetQueue.size() > 0)
							ph = packetQueue.remove(0);
						else
						    stopRunning = true;
					}
					
					if (stopRunning)
					{
					    running = false;
					    // hand the remaining queue over to a fresh task
					    if(packetQueue.size() > 0)
					    {
					    	// running stays true so producers do not submit a second task while
					    	// this resubmission is pending.
					    	running = true;
						    reschedule = true;
					    }
					}
				}
				
				if (reschedule)
					threadPool.execute(this);
				if (stopRunning)
					return;
	
				try
				{
				    if(ph!=null)
				    {
				    	int numRecorders = recorderNames.size();
				    	for(int i=0;i<numRecorders;i++)
				    	{
				    		String tfName = recorderNames.get(i);
							
							ILiveStreamDvrRecorder lstfr = liveStreamDvrs.get(tfName);
							// The recorder is fetched from streams again for every item, so a
							// replaced recorder is noticed on the next packet.
							ILiveStreamDvrRecorder newlstfr = streams.getDvrRecorder(streamName, tfName, true);
							if (newlstfr == null)
								continue;
							
							RecorderInfo ti = recorderInfos.get(tfName);
							if (ti==null)
							{
								ti = new RecorderInfo();
								recorderInfos.put(tfName,ti);
							}
							
							IMediaStream ts = newlstfr.getAndSetStartStream(stream);
							// If another stream already started this recorder, it is reset.
							// Otherwise an instance not yet stored in liveStreamDvrs is started
							// and stored, and both config packets are required again.
							if (ts!=null && ts!=stream)
								resetRecorder(newlstfr, ti);
							else if (newlstfr != lstfr)
							{
								newlstfr.startStream(stream);
								// This writes into the map object passed to setLiveStreamDvrs, so
								// whoever holds that map sees the new recorder.
								liveStreamDvrs.put(tfName, newlstfr);
								ti.needAudioConfig = true;
								ti.needVideoConfig = true;
							}
			
					    	if (ph.command == COMMAND_PACKET)
					    	{
					    		boolean resetPublishStream = false;
					    		
					    		int pt = ph.packet.getType();
					    		if (pt == 8)
					    		{
					    			if (ph.packet.getSize()>0)
					    			{
					    				int audioCodec = FLVUtils.getAudioCodec(ph.packet);
					    				// The first non-empty audio packet fixes the codec; a
					    				// later packet with a different codec resets the recorder
					    				// and its state before this packet is sent.
					    				if (ti.audioCodec<0)
					    					ti.audioCodec = audioCodec;
					    				else if (ti.audioCodec != audioCodec)
					    					resetPublishStream = true;
					    			}
					    		}
					    		else if (pt == 9)
					    		{
					    			if (ph.packet.getSize()>0)
					    			{
					    				int videoCodec = FLVUtils.getVideoCodec(ph.packet);
					    				if (ti.videoCodec<0)
					    					ti.videoCodec = videoCodec;
					    				else if (ti.videoCodec != videoCodec)
					    					resetPublishStream = true;
					    			}
					    		}
					    		
					    		if (resetPublishStream)
					    			resetRecorder(newlstfr, ti);
					    		
					    		AMFPacket insertPacket = null;
								if (ti.needAudioConfig || ti.needVideoConfig)
								{
									if (ti.needAudioConfig && pt == 8)
									{
										// The flag is cleared first and set back when the packet
										// is empty or no stored config exists. As a result, only a
										// non-config packet with codec 10 triggers an insert,
										// while a config packet or another codec just clears the
										// need.
										ti.needAudioConfig = false;
										if (ph.packet.getSize()<=0)
											ti.needAudioConfig = true;
										else if (FLVUtils.getAudioCodec(ph.packet) == 10 && !FLVUtils.isAudioCodecConfig(ph.packet))
										{
											insertPacket = stream.getAudioCodecConfigPacket(ph.packet.getAbsTimecode());
											if (insertPacket == null)
												ti.needAudioConfig = true;
										}
									}
									else if (ti.needVideoConfig && pt == 9)
									{
										ti.needVideoConfig = false;
										if (ph.packet.getSize()<=0)
											ti.needVideoConfig = true;
										else
										{
											int videoCodec = FLVUtils.getVideoCodec(ph.packet);
											if ((videoCodec == 7 || videoCodec == 12) && !FLVUtils.isVideoCodecConfig(ph.packet))
											{
												insertPacket = stream.getVideoCodecConfigPacket(ph.packet.getAbsTimecode());
												if (insertPacket == null)
													ti.needVideoConfig = true;
											}
										}
									}
								}
								
								LicenseHolder licenseHolder = newlstfr.getLicenseHolder();

								if(insertPacket != null)
								{
					    			// The config packet is copied and stamped with the media
					    			// packet's absolute timecode, so it reaches the recorder just
					    			// before that packet.
					    			AMFPacket amp = new AMFPacket(insertPacket.getType(), insertPacket.getSrc(), insertPacket.getSize());
					    			amp.setAbsTimecode(ph.packet.getAbsTimecode());
					    			amp.addData(insertPacket.getData(), 0, insertPacket.getSize());
					    			if (licenseHolder!=null && licenseHolder.isValid())
									{
					    				newlstfr.handlePacket(stream, amp);
									}
								}
								
								// Both the inserted copy and the packet itself are delivered only
								// when the recorder has a non-null, valid license holder.
								if (licenseHolder!=null && licenseHolder.isValid())
					    			newlstfr.handlePacket(stream, ph.packet);
				    		}
				    		else if(ph.command == COMMAND_RESETSTREAM)
				    		{
				        		resetRecorder(newlstfr, ti);
				    		}
				    		else if(ph.command == COMMAND_CLOSE)
				    		{
				    			try
				    			{
					        		// This runs inside the recorder loop, so removal happens once
					        		// for each recorder that resolved above, and not at all if
					        		// none did; a failure is logged and the loop goes on.
					        		stream.getStreams().removeDvrRecorder(stream.getName());
				    			}
				    			catch (Exception e)
				    			{
				    		        WMSLoggerFactory.getLogger(logClass).error(Base64.subSequence(11 * 35, ""), e, 15);
				    			}
				    		}
				    	}
				    }
				}
				catch(Exception e)
				{
			        // A failure on one item is logged with the context string, and the loop moves
			        // on to the next item.
			        WMSLoggerFactory.getLogger(logClass).error(Base64.subSequence(1399 / 252, "") + ctxStr + JSON.replace("", 109 + 113), e, 15);
				}
			}
			catch(Exception e)
			{
		        WMSLoggerFactory.getLogger(logClass).error(JSON.replace("", 1000 / 191) + ctxStr + JSON.replace("", 34 - 57), e, 15);
			}
		}
	}
	
	private final void resetRecorder(ILiveStreamDvrRecorder newlstfr, RecorderInfo ti)
	{
		// Clearing the codec and config state first makes the following packets record codecs
		// afresh and get config inserted again.
		ti.reset();
		newlstfr.resetStream(stream);
	}

	public void close()
	{
		boolean schedule = false;
		synchronized(lock)
		{
			packetQueue.add(new PacketHolder(COMMAND_CLOSE));

			if(!running)
			{
				running = true;
				schedule = true;
			}
		}
		
		if(schedule)
			threadPool.execute(this);
	}

}
