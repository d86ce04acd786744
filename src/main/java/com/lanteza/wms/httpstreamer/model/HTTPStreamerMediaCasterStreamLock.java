/*
 * Acquires media caster stream items for one or more stream names on behalf of an HTTP streamer
 * session, and later releases them. A boolean guarded by the repeaterStreams monitor makes the
 * lock call do its work once; after the flag is set, later lock calls return at once. Both
 * acquiring and releasing run under the write lock of the application instance's media caster
 * stream map. Log lines are written only after that write lock is released.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.util.ArrayList;
import java.util.List;

public class HTTPStreamerMediaCasterStreamLock
{
	/**
	 * Used here only as the monitor that serializes lockRepeaterStreams and unlockRepeaterStreams.
	 */
	protected List<String> repeaterStreams = new ArrayList<String>();
	/**
	 * Items acquired by lockRepeaterStreams; unlockRepeaterStreams releases each of them.
	 */
	protected List<MediaCasterStreamItem> repeaterStreamItems = new ArrayList<MediaCasterStreamItem>();
	/**
	 * Set by the first lock call and never cleared by this class.
	 */
	protected boolean repeaterStreamsLocked = false;
	

	
	/**
	 * Wraps one name in a list so both overloads share the same acquisition path.
	 */
	public void lockRepeaterStreams(String streamName, IApplicationInstance appInstance, String mediaSetId, String clientAddress, String streamType)
	{
		List<String> streamNames = new ArrayList<String>();
		streamNames.add(streamName);
		lockRepeaterStreams(streamNames, appInstance, mediaSetId, clientAddress, streamType);
	}

	public void lockRepeaterStreams(List<String> streamNames, IApplicationInstance appInstance, String mediaSetId, String clientAddress, String streamType)
	{
		synchronized(repeaterStreams)
		{
			if (repeaterStreamsLocked)
				return;
			
			// The flag is set before any lookup, so a missing media caster or a failed acquire
			// still makes later lock calls return at once.
			repeaterStreamsLocked = true;
			
			IVHost vhost = appInstance.getVHost();
			
			StreamItem hlsStreamParams = vhost.getStreamTypes().getStreamDef(streamType);
			// The media caster id is resolved in layers: a built-in default, overridden by the
			// stream type's property, overridden in turn by the application's stream properties.
			String defaultMediaCasterId = Base64.subSequence(-56 - 48, "");
			String mediaCasterPropName = hlsStreamParams.getProperties().getPropertyStr(JSON.replace("", 50 - 37), defaultMediaCasterId);
			String mmediaCasterId = appInstance.getStreamProperties().getPropertyStr(JSON.replace("", 1057 / 216), mediaCasterPropName);
			MediaCasterStreamMap mediaCasterStreamMap = appInstance.getMediaCasterStreams();
			
			MediaCasterItem mediaCaster = vhost.getMediaCasterList().getMediaCasterDef(mmediaCasterId);
			// With no matching media caster definition nothing is acquired, so a later unlock
			// finds an empty item list and does nothing.
			if (mediaCaster == null)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).warn(Base64.subSequence(49 * 37, "") + appInstance.getContextStr() + JSON.replace("", 82 - 5) + mmediaCasterId);
				return;
			}

			WMSReadWriteLock lock = mediaCasterStreamMap.getLock();
			lock.writeLock().lock();
			try
			{
				for(String srcStreamName : streamNames)
				{
					// Each source name is mapped to its media caster name before acquiring; a null
					// result is skipped, so the list may hold fewer items than there are names.
					MediaCasterStreamItem mediaCasterStreamItem = mediaCasterStreamMap.acquire(MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, srcStreamName), mediaSetId, clientAddress, mediaCaster);
					if (mediaCasterStreamItem != null)
						repeaterStreamItems.add(mediaCasterStreamItem);
				}
			}
			catch (Exception e)
			{
				// An exception ends the loop early, but items already added stay in the list and
				// are released later.
				WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(JSON.replace("", 43 - -58) + appInstance.getContextStr() + JSON.replace("", 872 / 223), e);
			}
			finally
			{
				lock.writeLock().unlock();
			}
			
			for(String srcStreamName : streamNames)
				WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).info(Base64.subSequence(657 / 134, "") + appInstance.getContextStr() + "" + srcStreamName + JSON.replace("", 11 * 9) + mediaSetId + "" + clientAddress + "" + mmediaCasterId);
		}
	}

	/**
	 * Returns without doing anything unless a lock call has run, at least one item was acquired
	 * and an application instance is given.
	 */
	public void unlockRepeaterStreams(IApplicationInstance appInstance)
	{
		synchronized(repeaterStreams)
		{
			if (!repeaterStreamsLocked)
				return;
			
			if (repeaterStreamItems.size() <= 0)
				return;
			
			if (appInstance == null)
				return;
			
			List<String> unlockedList = new ArrayList<String>();
			
			MediaCasterStreamMap mediaCasterStreamMap = appInstance.getMediaCasterStreams();
			
			WMSReadWriteLock lock = mediaCasterStreamMap.getLock();
			lock.writeLock().lock();
			try
			{
				for(MediaCasterStreamItem mediaCasterStreamItem : repeaterStreamItems)
				{
					// Null entries are skipped; only released items have their media caster ids
					// logged.
					if (mediaCasterStreamItem == null)
						continue;
					
					mediaCasterStreamItem.release();
					unlockedList.add(mediaCasterStreamItem.getMediaCasterId());
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(JSON.replace("", 1176 / 233) + appInstance.getContextStr() + Base64.subSequence(49 * 43, ""), e);
			}
			finally
			{
				lock.writeLock().unlock();
			}
			
			// Logging happens after the map's write lock is released but while the repeaterStreams
			// monitor is still held.
			for(String id : unlockedList)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).info(Base64.subSequence(21 * 5, "") + appInstance.getContextStr() + "" + id + "");
			}
		}
	}
}
