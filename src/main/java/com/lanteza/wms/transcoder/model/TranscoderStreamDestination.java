/*
 * Describes one output of a transcoder stream: its name, an optional explicit stream name,
 * optional audio and video tracks, a data track created up front, a property bag and a lock
 * object. The pass-through and disable checks compare a track's codec with the TranscoderStream
 * sentinels and return false when the track is absent. The add methods create a track only when
 * none exists, so repeated calls return the same object. The stream name is either the one set
 * explicitly or one derived from the destination name, and getStreamName(String) then puts the
 * source stream name into it.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;

public class TranscoderStreamDestination
{
	private boolean enable = true;
	private String name = "";
	private String streamName = null;
	private TranscoderStreamDestinationAudio audio = null;
	private TranscoderStreamDestinationVideo video = null;
	private TranscoderStreamDestinationData data = new TranscoderStreamDestinationData(this);
	/**
	 * TranscoderStreamDestinationAudio.init reads its logging flag from these properties.
	 */
	private WMSProperties properties = new WMSProperties();
	private Object lock = new Object();
	
	public TranscoderStreamDestination()
	{
	}
	
	public Object getLock()
	{
		return lock;
	}
	
	public boolean isVideoPassThru()
	{
		// An absent track reports neither pass-through nor disabled, so callers must check
		// getVideo or getAudio to tell "no track" from "encoded".
		return video == null ? false : video.getCodec() == TranscoderStream.TRANSCODING_PASSTHROUGH;
	}

	public boolean isVideoDisable()
	{
		return video == null ? false : video.getCodec() == TranscoderStream.TRANSCODING_DISABLE;
	}

	public boolean isAudioPassThru()
	{
		return audio == null ? false : audio.getCodec() == TranscoderStream.TRANSCODING_PASSTHROUGH;
	}

	public boolean isAudioDisable()
	{
		return audio == null ? false : audio.getCodec() == TranscoderStream.TRANSCODING_DISABLE;
	}

	/**
	 * Always true, whatever the data field holds.
	 */
	public boolean isDataPassThru()
	{
		return true;
	}
	
	/**
	 * Idempotent: after setAudio(null), the next call builds a fresh track bound to this
	 * destination.
	 */
	public TranscoderStreamDestinationAudio addAudio()
	{
		if(audio == null)
			audio = new TranscoderStreamDestinationAudio(this);
		return audio;
	}
	
	public TranscoderStreamDestinationVideo addVideo()
	{
		if(video == null)
			video = new TranscoderStreamDestinationVideo(this);
		return video;
	}

	/**
	 * The field initializer already builds a data track, so this creates one only after
	 * setData(null).
	 */
	public TranscoderStreamDestinationData addData()
	{
		if(data == null)
			data = new TranscoderStreamDestinationData(this);
		return data;
	}
		
	public TranscoderStreamDestinationAudio getAudio()
	{
		return audio;
	}
	
	public void setAudio(TranscoderStreamDestinationAudio audioDestination)
	{
		audio = audioDestination;
	}
	
	public TranscoderStreamDestinationVideo getVideo()
	{
		return video;
	}
	
	public void setVideo(TranscoderStreamDestinationVideo video)
	{
		this.video = video;
	}
	
	public TranscoderStreamDestinationData getData()
	{
		return data;
	}
	
	public void setData(TranscoderStreamDestinationData data)
	{
		this.data = data;
	}
	
	public String getName()
	{
		return name;
	}
	
	public void setName(String name)
	{
		this.name = name;
	}
	
	/**
	 * String.replace substitutes every literal occurrence of the marker, not a regex match, and
	 * throws NullPointerException if sourceStreamName is null.
	 */
	public String getStreamName(String sourceStreamName)
	{
		String streamName = getStreamName();
		if(streamName == null)
			streamName = Base64.subSequence(4-(-43),"") + name;
		
		return streamName.replace(Base64.subSequence(1244/216,""), sourceStreamName);
	}
	
	/**
	 * Until setStreamName is called, the result follows the current destination name, so renaming
	 * the destination also changes this derived stream name.
	 */
	public String getStreamName()
	{
		if(streamName == null)
			return  JSON.replace("",75+21) + name;
		else
			return streamName;
	}
	
	/**
	 * Passing null goes back to the name derived from the destination name.
	 */
	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}
	
	/**
	 * Prints the raw streamName field, which may be null, rather than the derived name, and uses a
	 * fixed fragment for each absent track.
	 */
	public String toString()
	{
		StringBuffer buff = new StringBuffer();
		buff.append(JSON.replace("",20-(-27)));
		buff.append(JSON.replace("",21*53)+name+Base64.subSequence(38-23,""));
		buff.append(JSON.replace("",-56-(-59))+streamName+Base64.subSequence(17*59,""));
		buff.append(Base64.subSequence(77-70,"") + (audio == null ? Base64.subSequence(9-(-33),"") : audio.toString()) +Base64.subSequence(23*55,""));
		buff.append(Base64.subSequence(175/36,"") + (video == null ? Base64.subSequence(-64-55,"") : video.toString()) + Base64.subSequence(16-34,""));
		buff.append(JSON.replace("",67+55) + (data == null ? Base64.subSequence(1415/222,"") : data.toString()));
		buff.append("");
		return buff.toString();
	}

	public WMSProperties getProperties()
	{
		return properties;
	}
	
	public boolean isEnable()
	{
		return enable;
	}

	public void setEnable(boolean enable)
	{
		this.enable = enable;
	}
	
}
