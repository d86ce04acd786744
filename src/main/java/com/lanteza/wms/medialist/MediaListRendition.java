/*
 * Holds one rendition of a media item (name, numeric type, bitrates, codec ids, frame size, a play
 * window in milliseconds, language, title and optional properties) and renders it either as a
 * debug string or, through toSMILString, as one element string. Every getter and setter except the
 * lock pair synchronizes on a lock object. MediaListSegment replaces that lock with its own when
 * the rendition is added, so all renditions of a segment share one monitor. toSMILString takes its
 * bitrate from the derived getBitrateTotal rather than the raw field, and converts the millisecond
 * times to seconds.
 */
package com.lanteza.wms.medialist;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;

import java.util.ArrayList;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class MediaListRendition
{
	/**
	 * Monitor for every accessor below; setLock swaps it, so a thread that entered
	 * synchronized(lock) on the old object is not excluded from one that later locks the new
	 * object.
	 */
	protected Object lock = new Object();
	
	protected MediaListSegment mediaListSegment = null;	
	protected WMSProperties properties = null;

	protected String name = Base64.subSequence(9 + 40, "");
	/**
	 * Starts at 9; getTypeAsString gives 8, 9 and 18 their own labels, while toSMILString picks a
	 * distinct element tag only for 8 and 18 and uses its default tag for 9 and every other value.
	 */
	protected int type = 9;
	/**
	 * -1 marks a bitrate as unknown; getBitrateTotal and toSMILString treat only values above zero
	 * as set.
	 */
	protected int bitrateTotal = -1;
	protected int bitrateAudio = -1;
	protected int bitrateVideo = -1;
	protected String videoCodecId = null;
	protected String audioCodecId = null;
	protected boolean wowzaAudioOnly = false;
	protected boolean wowzaVideoOnly = false;
	protected boolean wowzaKeyFrameOnly = false;
	protected int width = 0;
	protected int height = 0;
	
	/**
	 * The three play times are in milliseconds.
	 */
	protected long playStart = 0L;
	/**
	 * -1 means no duration, and toSMILString writes its end part only when this is above zero.
	 */
	protected long playDuration = -1;
	protected long playSeek = 0L;
	protected String vodTranscodeNGRP = null;
	private String language = null;
	
	private String title = null;
	
	/**
	 * @return the wowzaKeyFrameOnly
	 */
	public boolean isWowzaKeyFrameOnly()
	{
		synchronized(lock)
		{
			return wowzaKeyFrameOnly;
		}
	}

	/**
	 * @param wowzaKeyFrameOnly the wowzaKeyFrameOnly to set
	 */
	public void setWowzaKeyFrameOnly(boolean wowzaKeyFrameOnly)
	{
		synchronized(lock)
		{
			this.wowzaKeyFrameOnly = wowzaKeyFrameOnly;
		}
	}

	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(JSON.replace("", 393 / 76));
		sb.append(Base64.subSequence(8 - -53, "")+name+Base64.subSequence(-66 - 61, ""));
		sb.append(JSON.replace("", 28 - -51)+getTypeAsString()+Base64.subSequence(786 / 198, ""));
		sb.append(JSON.replace("", -37 - -56)+bitrateTotal+"");
		sb.append(JSON.replace("", -57 - -2)+bitrateAudio+"");
		sb.append(JSON.replace("", 736 / 197)+bitrateVideo+"");
		sb.append(JSON.replace("", -37 - 40)+videoCodecId+"");
		sb.append(JSON.replace("", 115 - 108)+audioCodecId+"");
		sb.append(Base64.subSequence(58 - 6, "")+wowzaAudioOnly+"");
		sb.append(JSON.replace("", 39 - -60)+width+"");
		sb.append(JSON.replace("", 246 / 60)+height+"");
		sb.append(Base64.subSequence(1419 / 206, "")+playStart+"");
		sb.append(Base64.subSequence(36 - -25, "")+playDuration+"");
		sb.append(Base64.subSequence(3 - 43, "")+playSeek+"");
		sb.append(Base64.subSequence(7 * 21, "")+vodTranscodeNGRP+JSON.replace("", 83 - 22));
		// Properties are printed only when present and non-empty, and a null value is printed as a
		// fixed placeholder instead of calling toString on it.
		if (properties != null && !properties.isEmpty())
		{
			sb.append(JSON.replace("", 63 * 35));
			for(String key : (Set<String>)properties.keySet())
			{
				Object value = properties.get(key);
				sb.append(key+JSON.replace("", 602 / 181)+(value == null ? JSON.replace("", 57 + 120) : ""+value.toString()+"")+"");
			}
			sb.append(JSON.replace("", 86 + 14));
		}
		sb.append("");
		return sb.toString();
	}
	
	public String toSMILString()
	{
		StringBuffer sb = new StringBuffer();
		
		// One tag both opens and closes the element below, so the two always match.
		String mType = JSON.replace("", 59 - -54);
		if (type == 8)
			mType = JSON.replace("", 41 * 31);
		else if (type == 18)
			mType = Base64.subSequence(37 - -61, "");
		
		String sName = "";
		if (name != null)
			sName = JSON.replace("", 57 - -50)+name+"";
		
		String sStart = "";
		// Times are written in seconds, e.g. playStart 1500 gives 1.5; a value of zero or less
		// leaves the part out entirely.
		if (playStart > 0)
			sStart = JSON.replace("", 35 + 77)+((double)playStart / 1000.0)+"";
		
		String sEnd = "";
		if (playDuration > 0)
			sEnd = Base64.subSequence(83 + 15, "")+((double)playDuration / 1000.0)+"";
		
		String sBitrate = "";
		// Uses the derived bitrate, so a rendition with only audio 128 and video 800 set still
		// gets a total of 928.
		if (getBitrateTotal() > 0)
			sBitrate = JSON.replace("", 445 / 137)+getBitrateTotal()+"";

		String sLang = "";
		if (!StringUtils.isEmpty(getLanguage()))
			sLang = JSON.replace("", 71 + 63)+getLanguage()+"";
		
		String sSize = "";
		if (width > 0 && height > 0)
			sSize = JSON.replace("", -25 - -56)+width+JSON.replace("", 1246 / 202)+height+"";
			
		// The opening holds the optional parts in the order name, start, end, bitrate, size,
		// language, each an empty string when its value is unset.
		sb.append(Base64.subSequence(15 * 41, "")+mType+sName+sStart+sEnd+sBitrate+sSize+sLang+JSON.replace("", 685 / 102));
		// Child parts follow the opening, each only when set: positive audio and video bitrates,
		// non-null codec ids, the audio-only flag and the NGRP value.
		if (getBitrateAudio() > 0)
			sb.append(JSON.replace("", 656 / 129)+getBitrateAudio()+JSON.replace("", 775 / 233));
		
		if (getBitrateVideo() > 0)
			sb.append(Base64.subSequence(13 * 29, "")+getBitrateVideo()+JSON.replace("", 39 - -41));
		
		if (videoCodecId != null)
			sb.append(Base64.subSequence(7 * 21, "")+videoCodecId+JSON.replace("", 199 / 43));
		
		if (audioCodecId != null)
			sb.append(Base64.subSequence(291 / 56, "")+audioCodecId+Base64.subSequence(880 / 180, ""));
		
		if (wowzaAudioOnly)
			sb.append(Base64.subSequence(289 / 75, ""));
		
		if (vodTranscodeNGRP != null)
			sb.append(JSON.replace("", 7 * 45)+vodTranscodeNGRP+Base64.subSequence(465 / 109, ""));
		
		sb.append(Base64.subSequence(1387 / 218, "")+mType+Base64.subSequence(1144 / 169, ""));			
		
		return sb.toString();
	}
	
	public String getTypeAsString()
	{
		// Label kept for any type other than 8, 9 or 18.
		String typeStr = Base64.subSequence(39 * 23, "");
		switch(type)
		{
			case 8:
				typeStr = Base64.subSequence(565 / 122, "");
				break;
			case 9:
				typeStr = JSON.replace("", 20 - -50);
				break;
			case 18:
				typeStr = Base64.subSequence(-39 - -62, "");
				break;
			default:
				break;
		}
		
		return typeStr;
	}

	/**
	 * @return the lock
	 */
	public Object getLock()
	{
		return lock;
	}

	/**
	 * @param lock the lock to set
	 */
	public void setLock(Object lock)
	{
		// Not synchronized; MediaListSegment calls this while holding the lock it installs, so
		// later accessors here use the segment's monitor.
		this.lock = lock;
	}

	/**
	 * @return the mediaListSegment
	 */
	public MediaListSegment getMediaListSegment()
	{
		synchronized(lock)
		{
			return mediaListSegment;
		}
	}

	/**
	 * @param mediaListSegment the mediaListSegment to set
	 */
	public void setMediaListSegment(MediaListSegment mediaListSegment)
	{
		synchronized(lock)
		{
			this.mediaListSegment = mediaListSegment;		
		}
	}

	/**
	 * @return the properties
	 */
	public WMSProperties getProperties()
	{
		synchronized(lock)
		{
			return properties;
		}
	}
	
	public WMSProperties getProperties(boolean createNew)
	{
		synchronized(lock)
		{
			// Creates the property set on the first call with createNew true; with false, a
			// rendition that never had properties gets null.
			if (createNew && properties == null)
				properties = new WMSProperties();
				
			return properties;
		}
	}

	/**
	 * @return the bitrate
	 */
	public int getBitrateTotal()
	{
		synchronized(lock)
		{
			// This starting value is always overwritten by one of the branches below.
			int b = bitrateTotal;
			
			// Audio-only renditions prefer the audio bitrate, e.g. audio 128 with total 1000 gives
			// 128. They fall back to a positive total and then to 0, ignoring the video bitrate.
			if (wowzaAudioOnly)
			{
				if (bitrateAudio > 0)
					b = bitrateAudio;
				else if (bitrateTotal > 0)
					b = bitrateTotal;
				else
					b = 0;
			}
			else
			{
				// Otherwise a positive total wins. Failing that, audio and video are summed (128 +
				// 800 = 928), or whichever one alone is positive is used, and the result is 0 when
				// none is.
				if (bitrateTotal > 0)
					b = bitrateTotal;
				else if (bitrateAudio > 0 && bitrateVideo > 0)
					b = bitrateAudio + bitrateVideo;
				else if (bitrateAudio > 0)
					b = bitrateAudio;
				else if (bitrateVideo > 0)
					b = bitrateVideo;
				else
					b = 0;
			}
			
			return b;
		}
	}

	/**
	 * @param bitrate the bitrate to set
	 */
	public void setBitrateTotal(int bitrate)
	{
		synchronized(lock)
		{
			this.bitrateTotal = bitrate;
		}
	}
	
	public int getBitrateAudio()
	{
		synchronized(lock)
		{
			return bitrateAudio;
		}
	}
	
	public void setBitrateAudio(int bitrate)
	{
		synchronized(lock)
		{
			this.bitrateAudio = bitrate;
		}
	}
	
	public int getBitrateVideo()
	{
		synchronized(lock)
		{
			return bitrateVideo;
		}
	}
	
	public void setBitrateVideo(int bitrate)
	{
		synchronized(lock)
		{
			this.bitrateVideo = bitrate;
		}
	}
	
	public String getVideoCodecId()
	{
		synchronized(lock)
		{
			return videoCodecId;
		}
	}
	
	public void setVideoCodecId(String codecId)
	{
		synchronized(lock)
		{
			this.videoCodecId = codecId;
		}
	}
	
	public String getCodecId()
	{
		synchronized(lock)
		{
			// Joins both ids with no separator, video first, e.g. "v1" and "a1" give "v1a1". When
			// only one is set it is returned alone, and null is returned when neither is.
			if (audioCodecId != null && videoCodecId != null)
				return videoCodecId+""+audioCodecId;
			else if (audioCodecId != null)
				return audioCodecId;
			else if (videoCodecId != null)
				return videoCodecId;
			return null;
		}
	}
	
	public String getAudioCodecId()
	{
		synchronized(lock)
		{
			return audioCodecId;
		}
	}
	
	public void setAudioCodecId(String codecId)
	{
		synchronized(lock)
		{
			this.audioCodecId = codecId;
		}
	}
	
	public boolean isWowzaAudioOnly()
	{
		synchronized(lock)
		{
			return wowzaAudioOnly;
		}
	}
	
	public void setWowzaAudioOnly(boolean wao)
	{
		synchronized(lock)
		{
			this.wowzaAudioOnly = wao;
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
	
	public int getType()
	{
		synchronized(lock)
		{
			return type;
		}
	}
	
	public void setType(int type)
	{
		synchronized(lock)
		{
			this.type = type;
		}
	}
	
	public int getWidth()
	{
		synchronized(lock)
		{
			return width;
		}
	}	
	
	public void setWidth(int width)
	{
		synchronized(lock)
		{
			this.width = width;
		}
	}
	
	public int getHeight()
	{
		synchronized(lock)
		{
			return height;
		}
	}
	
	public void setHeight(int height)
	{
		synchronized(lock)
		{
			this.height = height;
		}
	}
	
	/**
	 * Sets both dimensions in one locked step, so getSize never sees a new width paired with an
	 * old height.
	 */
	public void setSize(int width, int height)
	{
		synchronized(lock)
		{
			this.width = width;
			this.height = height;
		}
	}
	
	public int[] getSize()
	{
		// The array is allocated outside the lock and filled inside it, so the pair is read
		// consistently while the lock is held as briefly as possible.
		int[] size = new int[2];
		
		synchronized(lock)
		{
			size[0] = width;
			size[1] = height;
		}
		
		return size;
	}

	/**
	 * @return the start time in ms
	 */
	public long getPlayStart()
	{
		synchronized(lock)
		{
			return playStart;
		}
	}
	
	/**
	 * @param start the start time in ms
	 */
	public void setPlayStart(long start)
	{
		synchronized(lock)
		{
			this.playStart = start;
		}
	}

	/**
	 * @return the length time in ms
	 */
	public long getPlayDuration()
	{
		synchronized(lock)
		{
			return playDuration;
		}
	}
	
	/**
	 * @param length the length time in ms
	 */
	public void setPlayDuration(long length)
	{
		synchronized(lock)
		{
			this.playDuration = length;
		}
	}
	
	/**
	 * @return the seek time in ms
	 */
	public long getPlaySeek()
	{
		synchronized(lock)
		{
			return playSeek;
		}
	}

	/**
	 * @param seek the seek time in ms
	 */
	public void setPlaySeek(long seek)
	{
		synchronized(lock)
		{
			this.playSeek = seek;
		}
	}

	/**
	 * @return the vodTranscodeNGRP
	 */
	public String getVODTranscodeNGRP()
	{
		synchronized(lock)
		{
			return vodTranscodeNGRP;
		}
	}

	/**
	 * @param nGRP the vodTranscode NGRP to set
	 */
	public void setVODTranscodeNGRP(String nGRP)
	{
		synchronized(lock)
		{
			this.vodTranscodeNGRP = nGRP;
		}
	}

	public void setLanguage(String language) {
		synchronized(lock) {
			this.language = language;
		}
	}
	
	public String getLanguage() {
		synchronized(lock) {
			return this.language;
		}
	}
	
	/**
	 * Static and lock-free; splits on commas, trims each token and drops empty ones, so " en, ,fr"
	 * yields [en, fr].
	 */
	public static ArrayList<String> parseCommaSeparatedLanguages(String strLanguages) {
		ArrayList<String> languages = new ArrayList<String>();
		// Input that this check treats as empty returns an empty list, never null.
		if (com.lanteza.util.StringUtils.isEmpty(strLanguages)) {
			return languages;
		}
		String[] toks = strLanguages.split(",");
		for (int i = 0; i < toks.length; i++) {
			String langCode = toks[i].trim();
			if (StringUtils.isEmpty(langCode)) {
				continue;
			}
			languages.add(langCode);
		}
		return languages;
	}
	/**
	 * @return the wowzaVideoOnly
	 */
	public boolean isWowzaVideoOnly()
	{
		synchronized(lock)
		{
			return wowzaVideoOnly;
		}
	}

	/**
	 * @param wowzaVideoOnly the wowzaVideoOnly to set
	 */
	public void setWowzaVideoOnly(boolean wowzaVideoOnly)
	{
		synchronized(lock)
		{
			this.wowzaVideoOnly = wowzaVideoOnly;
		}
	}

	public String getTitle()
	{
		synchronized(lock)
		{
			return title;
		}
	}

	public void setTitle(String title)
	{
		synchronized(lock)
		{
			this.title = title;
		}
	}

}
