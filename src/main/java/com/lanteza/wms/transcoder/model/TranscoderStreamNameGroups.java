/*
 * Holds a stream's name groups keyed by name and starts each group's output once its metadata is
 * complete. init checks every group once and sends the ready ones immediately. The rest go to a
 * daemon DelayStart thread that rechecks them every sleepMillis. Once the session has processed
 * enough packets, that thread waits startTimeoutMillis more. It then sends the groups whose
 * bitrate alone is known, logs the rest and stops. The map is guarded by lock, which addNameGroup
 * also gives to each group.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TranscoderStreamNameGroups
{
	class DelayStart extends Thread
	{
		List<TranscoderStreamNameGroup> groups=null;
		int sleepMillis=75;
		long startTimeoutMillis=5000;
		LiveStreamTranscoder transcoder=null;
		boolean running=true;

		@Override
		public void run()
		{
			// Stays -1 until media has begun: more than 2 audio and more than 2 video packets, or
			// more than 15 of either. For example, 20 audio and 0 video packets start the clock.
			long startTime=-1;
			
			while(true)
			{
				long gotitTime=System.currentTimeMillis();
				
				if (startTime<0)
				{
					TranscoderSession transcodingSession=transcoder.getTranscodingSession(); 
					if (transcodingSession!=null)
					{
						if (transcodingSession.getMediaPacketsAudioProcessed()>2 && transcodingSession.getMediaPacketsVideoProcessed()>2)
							startTime=gotitTime;
						else if (transcodingSession.getMediaPacketsAudioProcessed()>15 || transcodingSession.getMediaPacketsVideoProcessed()>15)
							startTime=gotitTime;
					}
				}
				
				List<TranscoderStreamNameGroup> nameGroups=new ArrayList<TranscoderStreamNameGroup>();  // safe to iterate
				nameGroups.addAll(this.groups);
				
				for(TranscoderStreamNameGroup nameGroup:nameGroups)
				{
					TranscoderStreamNameGroupRediness rediness=new TranscoderStreamNameGroupRediness();
					nameGroup.checkRediness(rediness);
					
					// Send when fully ready, or after the timeout when the bitrate is known. A
					// sent group is removed, so it is sent once.
					if (rediness.isReady() || (startTime>=0 && gotitTime-startTime>this.startTimeoutMillis && rediness.isBitrateReady()))
					{
						nameGroup.send(transcoder);
						this.groups.remove(nameGroup);
					}
					
					if (!running)
						break;
				}

				// Timeout reached: groups still pending are checked again only to log what they
				// lack, and are never sent.
				if (startTime>=0 && gotitTime-startTime>this.startTimeoutMillis)
				{
					for(TranscoderStreamNameGroup nameGroup:this.groups)
					{
						TranscoderStreamNameGroupRediness rediness=new TranscoderStreamNameGroupRediness();
						nameGroup.checkRediness(rediness);
						WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).warn(Base64.subSequence(23+16, "")+transcoder.getContextStr()+Base64.subSequence(-26- -25, "")+nameGroup.getName()+Base64.subSequence(53*17, "")+rediness+"");
					}
					
					break;
				}
				
				// Ends when every group has been sent or running was cleared.
				if (this.groups.size()<=0 || !running)
					break;

				try
				{
					// An interrupted sleep is ignored; only running and the group list end the
					// loop.
					Thread.sleep(sleepMillis);
				}
				catch(Exception e)
				{
				}
				
				if (!running)
					break;
			}

			// Clears the owner's reference when the thread finishes.
			delayStart=null;
		}
	}
	
	
	protected Object lock=new Object();
	protected Map<String, TranscoderStreamNameGroup> members = new HashMap<String, TranscoderStreamNameGroup>();
	protected DelayStart delayStart=null;

	
	/**
	 * Works on a snapshot so group init and checks run without holding the lock. A group with no
	 * members is neither sent nor delayed.
	 */
	public void init(LiveStreamTranscoder transcoder,TranscoderStream stream)
	{
		List<TranscoderStreamNameGroup> nameGroups=new ArrayList<TranscoderStreamNameGroup>();
		synchronized (this.lock)
		{
			nameGroups.addAll(this.members.values());
		}

		List<TranscoderStreamNameGroup> delaygroups=new ArrayList<TranscoderStreamNameGroup>();
		
		for(TranscoderStreamNameGroup nameGroup:nameGroups)
		{
			nameGroup.init(transcoder, stream);
			
			TranscoderStreamNameGroupRediness rediness=new TranscoderStreamNameGroupRediness();
			nameGroup.checkRediness(rediness);
			if (nameGroup.getMemberCount()>0)
			{
				if (rediness.isReady())
				{
					nameGroup.send(transcoder);
				}
				else
					delaygroups.add(nameGroup);
			}
			
		}
		
		// A thread is started only if some group was not ready; its timeout comes from the
		// transcoder.
		if (delaygroups.size()>0)
		{
			delayStart=new DelayStart();
			delayStart.setName(Base64.subSequence(689/157, "")+transcoder.getContextStr()+"");
			delayStart.setDaemon(true);
			delayStart.groups=delaygroups;
			delayStart.startTimeoutMillis=transcoder.getStreamNameGroupDelayStartTimeout();
			delayStart.transcoder=transcoder;
			delayStart.start();
		}
	}
	
	/**
	 * Stopping only clears running; the thread exits at its next check, at most one sleep later,
	 * and is not waited for.
	 */
	public void shutdown(LiveStreamTranscoder transcoder)
	{
		if (delayStart!=null)
			delayStart.running=false;
		
		delayStart=null;

		List<TranscoderStreamNameGroup> nameGroups=new ArrayList<TranscoderStreamNameGroup>();
		
		synchronized (this.lock)
		{
			nameGroups.addAll(this.members.values());
		}
		
		for(TranscoderStreamNameGroup nameGroup:nameGroups)
			nameGroup.shutdown(transcoder);
	}


	/**
	 * Keyed by the group's name at insertion, so a group with the same name replaces the earlier
	 * one. The group is switched to this container's lock.
	 */
	public void addNameGroup(TranscoderStreamNameGroup nameGroup) 
	{
		synchronized (lock) 
		{
			this.members.put(nameGroup.getName(), nameGroup);
			nameGroup.setLock(this.lock);
		}
	}
	
	/**
	 * Looks up by the group's current name, so it finds nothing if the name changed after adding.
	 */
	public TranscoderStreamNameGroup removeNameGroup(TranscoderStreamNameGroup nameGroup) 
	{
		TranscoderStreamNameGroup nameGroup2=null;
		synchronized (lock) 
		{
			nameGroup2=this.members.remove(nameGroup.getName());
		}
		return nameGroup2;
	}
	
	public TranscoderStreamNameGroup removeNameGroup(String name) 
	{
		TranscoderStreamNameGroup nameGroup=null;
		synchronized (lock) 
		{
			nameGroup=this.members.remove(name);
		}
		return nameGroup;
	}

	public TranscoderStreamNameGroup getNameGroup(String name) 
	{
		TranscoderStreamNameGroup nameGroup=null;
		synchronized (lock) 
		{
			nameGroup=this.members.get(name);
		}
		return nameGroup;
	}
	
	public Set<String> getNameGroupNames() 
	{
		Set<String> memberNames=new HashSet<String>();
		synchronized (lock) 
		{
			memberNames.addAll(this.members.keySet());
		}
		return memberNames;
	}
	
	/**
	 * Returns a copy, so callers can iterate while the map changes.
	 */
	public List<TranscoderStreamNameGroup> getNameGroups() 
	{
		List<TranscoderStreamNameGroup> memberNames=new ArrayList<TranscoderStreamNameGroup>();
		synchronized (lock) 
		{
			memberNames.addAll(this.members.values());
		}
		return memberNames;
	}

	
}
