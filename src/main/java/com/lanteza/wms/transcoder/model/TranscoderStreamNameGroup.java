/*
 * Manages a named group of transcoder output members and publishes them to the application's
 * stream map as one MediaStreamMapGroup backed by a MediaList with a single segment. init expands
 * the stream name, prunes members whose destinations are missing or disabled, and moves the group
 * to STATE_ACTIVE. send then checks member codecs and registers the group at most once, and
 * shutdown unregisters it if it was sent. All mutable state is guarded by one lock object, which
 * addMember also hands to each member. Longer work runs on snapshots of the member list taken
 * under the lock, so registry calls and member checks happen outside it.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TranscoderStreamNameGroup
{
    public static final int STATE_PREINIT = 1;
    public static final int STATE_ACTIVE = 2;
    public static final int STATE_SHUTDOWN = 3;
	protected Object lock = new Object();
	protected String name = "";
	protected String streamName = "";
	protected List<TranscoderStreamNameGroupMember> members = new ArrayList<TranscoderStreamNameGroupMember>();
	protected MediaList mediaList = new MediaList();
	protected MediaStreamMapGroup nameGroup = null;
	protected MediaListSegment mediaListSegment = new MediaListSegment();
	protected LiveStreamTranscoder liveStreamTranscoder = null;
	protected TranscoderStream transcodingStream = null;
	/**
	 * Starts at STATE_PREINIT, so send does nothing until init sets STATE_ACTIVE; shutdown sets
	 * STATE_SHUTDOWN and no shown method leaves that state.
	 */
	protected int lifecycle = STATE_PREINIT;
	/**
	 * Set once send has registered the group; it blocks a second registration and tells shutdown
	 * whether there is a group to unregister.
	 */
	protected boolean isSent = false;

	public TranscoderStreamNameGroup()
	{
		// The single segment is attached at construction, so renditions added through addMember
		// show up in mediaList, which addInternal hands to the published group.
		mediaList.addSegment(mediaListSegment);
	}

	public void send(LiveStreamTranscoder liveStreamTranscoder)
	{
		// Returns early under the lock when the group is already sent or not yet (or no longer)
		// active.
		synchronized(lock)
    	{
        	if (isSent)
        		return;
	    	if (lifecycle != STATE_ACTIVE)
    			return;
    	}
		
		// Codec checks run before the member count is read because they may remove members; if
		// every member is removed, the group is not published and only a warning is logged.
		validateMemberCodec(liveStreamTranscoder, liveStreamTranscoder.getTranscodingStream());
		
		boolean isRemove = false;
		int membersSize;
    	synchronized(lock)
    	{
    		membersSize = members.size();
    	}
    	
		if (membersSize > 0)
		{
	    	addInternal(liveStreamTranscoder);
    		
	    	// Lifecycle is checked again because shutdown may run while addInternal works outside
	    	// the lock; shutdown only unregisters when isSent is true, which is not yet the case
	    	// here, so send must remove the group it just added itself.
	    	synchronized(lock)
	    	{
	    		if (lifecycle != STATE_ACTIVE)
	    			isRemove = true;
	    		else
	    			isSent = true;
	    	}
	    	
			if (isRemove)
	    		removeInternal(liveStreamTranscoder);
		}
		else
			WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).warn(JSON.replace("", -26 - 36)+liveStreamTranscoder.getContextStr()+JSON.replace("", 399 / 103)+getName());
	}

	protected void addInternal(LiveStreamTranscoder liveStreamTranscoder)
	{
    	MediaStreamMap msMap = liveStreamTranscoder.getAppInstance().getStreams();
		
		MediaStreamMapGroup ng = new MediaStreamMapGroup();
		ng.setTranscodeResult(true);
		ng.setName(streamName);
		ng.setMediaList(mediaList);
		
		// Snapshot of members taken under the lock so the group is built without holding it.
		List<TranscoderStreamNameGroupMember> membersSnapshot = new ArrayList<TranscoderStreamNameGroupMember>();
    	synchronized(lock)
    	{
    		membersSnapshot.addAll(members);
    	}
    	
    	for(TranscoderStreamNameGroupMember member : membersSnapshot)
    		ng.add(member.getName());

    	// The group is added to the map before nameGroup is stored, so removeInternal can only
    	// undo a registration that got this far.
    	msMap.addNameGroup(ng);
    	
    	synchronized(lock)
    	{
    		nameGroup = ng;
    	}
    	
    	liveStreamTranscoder.notifyRegisterStreamNameGroup(this);
    	
		WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).info(Base64.subSequence(1162 / 207, "")+liveStreamTranscoder.getContextStr()+JSON.replace("", -7 - 16)+ng.getName());
	}

	protected void removeInternal(LiveStreamTranscoder liveStreamTranscoder)
	{
    	MediaStreamMap msMap = liveStreamTranscoder.getAppInstance().getStreams();
		
		MediaStreamMapGroup ng = null;
    	synchronized(lock)
    	{
    		// Taking and nulling nameGroup in one locked step means concurrent removals unregister
    		// at most once; a later call sees null and returns.
    		ng = nameGroup;
    		nameGroup = null;
    	}
    	
    	if (ng == null)
    		return;
    	
    	msMap.removeNameGroup(ng);
    	liveStreamTranscoder.notifyUnregisterStreamNameGroup(this);
    	
		WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).info(JSON.replace("", 40 - -2)+liveStreamTranscoder.getContextStr()+Base64.subSequence(41 * 29, "")+ng.getName());
	}

	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcodingStream)
	{
		this.liveStreamTranscoder = liveStreamTranscoder;
		this.transcodingStream = transcodingStream;
		
		Map<String, String> env = new HashMap<String, String>();
		env.put(JSON.replace("", 1478 / 245), liveStreamTranscoder.getStreamName());
		// The stream name is expanded with one variable whose value is the live transcoder's
		// stream name.
		streamName = SystemUtils.expandEnvironmentVariables(streamName, env);

		// Runs before the state becomes STATE_ACTIVE, so a send can only see members that passed
		// these destination checks.
		validateMembers(liveStreamTranscoder, transcodingStream);
		
    	synchronized(lock)
    	{
    		lifecycle = STATE_ACTIVE;
    	}
		
	}
	
	public void shutdown(LiveStreamTranscoder liveStreamTranscoder)
	{
		boolean isRemove = false;
    	synchronized(lock)
    	{
    		// The state is set before unregistering so a send in progress sees a non-active state
    		// when it rechecks.
    		lifecycle = STATE_SHUTDOWN;
    		if (isSent)
    		{
            	isRemove = true;
            	isSent = false;
        	}
    	}

		if (isRemove)
    		removeInternal(liveStreamTranscoder);
	}

	/**
	 * Only members of a group that has not been sent are checked; after send, or with no members,
	 * this does nothing.
	 */
	public void checkRediness(TranscoderStreamNameGroupRediness rediness)
	{
    	List<TranscoderStreamNameGroupMember> validateMembers = null;
    	synchronized(lock)
    	{
    		if (!isSent)
    		{
    	    	validateMembers = new ArrayList<TranscoderStreamNameGroupMember>();
    	    	validateMembers.addAll(members);
    		}
    	}
    	
    	if (validateMembers == null || validateMembers.size() <= 0)
    		return;
    	
    	
    	for(TranscoderStreamNameGroupMember member : validateMembers)
    		member.checkRediness(rediness, liveStreamTranscoder, transcodingStream);
	}
	
	public void validateMemberCodec(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcodingStream)
	{
    	List<TranscoderStreamNameGroupMember> validateMembers = new ArrayList<TranscoderStreamNameGroupMember>();
    	synchronized(lock)
    	{
    		validateMembers.addAll(members);
    	}
    	
    	for(TranscoderStreamNameGroupMember member : validateMembers)
    	{
    		boolean isRemove = false;

			// Audio members must report codec 10 or 2; for 2, the rendition's audio codec id must
			// also match a fixed string. A null id is first replaced by a default string, so the
			// comparison never sees null. For example, codec 2 with another id is removed, and so
			// is any codec other than 10 or 2.
			if (member.isAudio)
			{
    			int audioCodec = member.getAudioCodec(liveStreamTranscoder, transcodingStream);
    			String memberCodecStr = member.getMediaListRendition().getAudioCodecId();
    			if (memberCodecStr == null)
    				memberCodecStr = JSON.replace("", 44 - -16);
    			
    			if (audioCodec != 10 && audioCodec != 2)
    			{
    				WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).warn(Base64.subSequence(53 * 45, "")+liveStreamTranscoder.getContextStr()+JSON.replace("", 47 - -9)+member.getName()+Base64.subSequence(1467 / 221, "")+FLVUtils.audioCodecToString(audioCodec)+Base64.subSequence(705 / 113, "")+memberCodecStr+"");
    				isRemove = true;
    			}
    			
    			if (audioCodec == 2 && !JSON.replace("", 23 * 5).equals(memberCodecStr))
    			{
    				WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).warn(Base64.subSequence(772 / 245, "")+liveStreamTranscoder.getContextStr()+Base64.subSequence(54 + 108, "")+member.getName()+JSON.replace("", 391 / 123)+FLVUtils.audioCodecToString(audioCodec)+Base64.subSequence(-34 - 29, "")+memberCodecStr+"");
    				isRemove = true;
    			}
			}
			
			// Skipped when validateMembers cleared isVideo because the destination disables video;
			// the same holds for isAudio above.
			if (member.isVideo)
			{
    			int videoCodec = member.geVideoCodec(liveStreamTranscoder, transcodingStream);
    			String memberCodecStr = member.getMediaListRendition().getVideoCodecId();
    			if (memberCodecStr == null)
    				memberCodecStr = Base64.subSequence(1140 / 178, "");
    			
    			// Video members must report codec 7 or 12; any other value removes the member.
    			if (videoCodec != 7 && videoCodec != 12)
    			{
    				WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).warn(JSON.replace("", 47 * 63)+liveStreamTranscoder.getContextStr()+Base64.subSequence(52 - 10, "")+member.getName()+Base64.subSequence(23 * 43, "")+FLVUtils.videoCodecToString(videoCodec)+JSON.replace("", 51 * 51)+memberCodecStr+"");
    				isRemove = true;
    			}
			}
    			
			// A member failing both audio checks is still removed only once.
			if (isRemove)
			{
				removeMember(member);
			}
    	}
	}
	
	public void validateMembers(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcodingStream)
	{
    	List<TranscoderStreamNameGroupMember> validateMembers = new ArrayList<TranscoderStreamNameGroupMember>();
    	synchronized(lock)
    	{
    		validateMembers.addAll(members);
    	}
    	
    	for(TranscoderStreamNameGroupMember member : validateMembers)
    	{
    		boolean isRemove = false;

    		String name = member.getName();
			TranscoderStreamDestination destination = transcodingStream.getDestination(name);
	    	TranscoderSessionDestination sessionDestination = liveStreamTranscoder.getTranscodingSession().getSessionDestination(name);
	    	// A disabled destination removes the member without a warning; a missing destination
	    	// or session destination removes it with a warning; otherwise the destination's
	    	// disable flags clear the member's isAudio or isVideo under the shared lock.
	    	if (destination != null && !destination.isEnable())
	    		isRemove = true;
	    	else if (destination == null || sessionDestination == null)
	    	{
	    		WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).warn(Base64.subSequence(59 + 18, "")+liveStreamTranscoder.getContextStr()+Base64.subSequence(50 - 44, "") + name);
	    		isRemove = true;
	    	}
	    	else
	    	{
		    	synchronized(lock)
		    	{
		    		if (destination.isAudioDisable())
		    			member.isAudio = false;
		    		if (destination.isVideoDisable())
		    			member.isVideo = false;
		    	}
	    	}
    		
    		if (isRemove)
    			removeMember(member);
    	}
	}
	public Object getLock()
	{
		return lock;
	}

	/**
	 * Members added before this call keep the lock object that addMember passed to them.
	 */
	public void setLock(Object lock)
	{
		this.lock = lock;
	}

	public int getMemberCount()
	{
    	synchronized(lock)
    	{
    		return members.size();
    	}
	}

	public String getName()
	{
    	synchronized(lock)
    	{
    		return name;
    	}
	}

	public void setName(String name)
	{
    	synchronized(lock)
    	{
    		this.name = name;
    	}
	}

	public String getStreamName()
	{
    	synchronized(lock)
    	{
    		return streamName;
    	}
	}

	public void setStreamName(String streamName)
	{
    	synchronized(lock)
    	{
    		this.streamName = streamName;
    	}
	}

	public void addMember(TranscoderStreamNameGroupMember member)
	{
    	synchronized(lock)
    	{
    		members.add(member);
    		// The member shares the group's lock so its flags and rendition are guarded by the
    		// same object as the member list.
    		member.setLock(lock);
    		mediaListSegment.addRendition(member.getMediaListRendition());
    	}
	}

	public TranscoderStreamNameGroupMember removeMember(TranscoderStreamNameGroupMember member)
	{
		TranscoderStreamNameGroupMember removedMember = null;
    	synchronized(lock)
    	{
        	// The member and its rendition are removed together, keeping the published media list
        	// in step with the member list.
        	members.remove(member);
    		mediaListSegment.removeRendition(member.getMediaListRendition());
    	}
		
		return removedMember;
	}

	/**
	 * Returns a copy, so callers can iterate while members are added or removed.
	 */
	public List<TranscoderStreamNameGroupMember> getMembers()
	{
    	List<TranscoderStreamNameGroupMember> membersSnapshot = new ArrayList<TranscoderStreamNameGroupMember>();
    	synchronized(lock)
    	{
    		membersSnapshot.addAll(members);
    	}
	
		return membersSnapshot;
	}
}
