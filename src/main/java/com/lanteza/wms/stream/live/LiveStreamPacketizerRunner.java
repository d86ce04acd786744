/*
 * Delivers one stream's packets and reset commands to a set of named live stream packetizers on a
 * thread pool, with the same queueing and per-item handling as the DVR runner. Producers append to
 * packetQueue under lock and submit the runner only when scheduled is false. run drains at most
 * maxCycleCount items per task and resubmits itself if items remain. It has no close command and
 * no license check, and it acts on items only while this runner's stream is the one looked up
 * under its name.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.vhost.ThreadPool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LiveStreamPacketizerRunner implements Runnable
{
	public static final int COMMAND_PACKET = 1;
	public static final int COMMAND_RESETSTREAM = 2;
	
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
	 * Per-packetizer state: the codecs seen so far, -1 until known, and whether a config packet
	 * must still precede audio or video.
	 */
	class TranscoderInfo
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

	private ThreadPool						threadPool = null;
	private Map<String, ILiveStreamPacketizer>	liveStreamPacketizers = null;
	private Map<String, TranscoderInfo> 	transcoderInfos = new HashMap<String, TranscoderInfo>();
	private List<PacketHolder>				packetQueue = new ArrayList<PacketHolder>();
	private boolean							scheduled = false;
	private Object 							lock = new Object();
	private int								maxCycleCount = 20;
	private IMediaStream					stream = null;
	private List<String>					packetizerNames = new ArrayList<String>();

	public LiveStreamPacketizerRunner(IMediaStream stream, ThreadPool threadPool)
	{
		this.threadPool = threadPool;
		this.stream = stream;
	}
	
	/**
	 * Names are copied here, so packetizers added to the map afterwards are not visited until the
	 * next call.
	 */
	public void setLiveStreamPacketizers(Map<String, ILiveStreamPacketizer> liveStreamPacketizers)
	{
		this.liveStreamPacketizers = liveStreamPacketizers;
		packetizerNames.clear();
		packetizerNames.addAll(liveStreamPacketizers.keySet());
	}
	
	public void resetTimecodes()
	{
		boolean schedule = false;
		synchronized(lock)
		{
			packetQueue.add(new PacketHolder(COMMAND_RESETSTREAM));

			if(!scheduled)
			{
				scheduled = true;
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

			if(!scheduled)
			{
				scheduled = true;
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
	
        // This lookup happens once per task. If it yields a stream other than this runner's, every
        // item dequeued in this task is discarded without reaching any packetizer.
        IMediaStream currentStream = streams.getStream(streamName);
        
	    while (true)
	    {
			try
			{
				PacketHolder ph = null;
				boolean reschedule = false;
				boolean stopRunning = false;
	
				synchronized(lock)
				{
					// Each dequeue counts toward maxCycleCount, including items later discarded by
					// the stream check.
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
					    scheduled = false;
					    // hand the remaining queue over to a fresh task
					    if(packetQueue.size() > 0)
					    {
						    // scheduled stays true across the resubmission, so producers do not
						    // start a parallel task.
						    scheduled = true;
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
					if(stream==currentStream && ph!=null)
				    {
				    	int numPacketizers = packetizerNames.size();
				    	for(int i=0;i<numPacketizers;i++)
				    	{
				    		String pName = packetizerNames.get(i);
				    		
							ILiveStreamPacketizer lstt = liveStreamPacketizers.get(pName);
							ILiveStreamPacketizer newlstt = streams.getLiveStreamPacketizer(streamName, pName, true);
							if (newlstt == null)
								continue;
							
							TranscoderInfo ti = transcoderInfos.get(pName);
							if (ti==null)
							{
								ti = new TranscoderInfo();
								transcoderInfos.put(pName,ti);
							}
							
							IMediaStream ts = newlstt.getAndSetStartStream(stream);
							// A packetizer last started by another stream is reset. An instance
							// not yet stored in liveStreamPacketizers is started, written into the
							// caller's map and made to need config again.
							if (ts!=null && ts!=stream)
								resetPacketizer(newlstt, ti);
							else if (newlstt != lstt)
							{
								newlstt.startStream(stream);
								liveStreamPacketizers.put(pName, newlstt);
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
					    		
					    		// A codec that differs from the first one seen for this packetizer
					    		// resets it before the current packet is sent.
					    		if (resetPublishStream)
					    			resetPacketizer(newlstt, ti);
					    		
					    		AMFPacket insertPacket = null;
								if (ti.needAudioConfig || ti.needVideoConfig)
								{
									if (ti.needAudioConfig && pt == 8)
									{
										// The need is cleared unless the packet is empty or a
										// needed config packet is missing. Only non-config packets
										// with audio codec 10, or video codec 7 or 12, get a
										// config packet inserted.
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

								if(insertPacket != null)
								{
					    			// The copy carries the media packet's absolute timecode and is
					    			// handed over just before that packet.
					    			AMFPacket amp = new AMFPacket(insertPacket.getType(), insertPacket.getSrc(), insertPacket.getSize());
					    			amp.setAbsTimecode(ph.packet.getAbsTimecode());
					    			amp.addData(insertPacket.getData(), 0, insertPacket.getSize());
					    			newlstt.handlePacket(stream, amp);
								}
								
								newlstt.handlePacket(stream, ph.packet);
				    		}
				    		else if(ph.command == COMMAND_RESETSTREAM)
				    		{
				        		// A reset command clears the codec and config state of every
				        		// resolved packetizer and resets each one.
				        		resetPacketizer(newlstt, ti);
				    		}
				    	}
				    }
				}
				catch(Exception e)
				{
			        // Logging here keeps one bad item from ending the task; the loop goes on to
			        // the next item.
			        WMSLoggerFactory.getLogger(LiveStreamPacketizerRunner.class).error(Base64.subSequence(21 * 61, "") + ctxStr + JSON.replace("", 121 + 112), e);
				}
			}
			catch(Exception e)
			{
		        WMSLoggerFactory.getLogger(LiveStreamPacketizerRunner.class).error(JSON.replace("", 43 * 11) + ctxStr + JSON.replace("", -7 - 1), e);
			}
		}
	}
	
	private final void resetPacketizer(ILiveStreamPacketizer newlstt, TranscoderInfo ti)
	{
		// Resetting the state first makes the next packets record codecs again and need config
		// again.
		ti.reset();
		newlstt.resetStream(stream);
	}
}
