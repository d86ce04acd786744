/*
 * Holds the audio parameters of a stream (sample frequency, channels, samples per frame, object
 * type and a purpose term id) on top of the base type, codec id and config bytes. It also converts
 * them to and from a fixed binary layout, a dotted codec string and a readable summary. serialize,
 * deserialize and getSerializeSize call the base class first, so the base fields come before the
 * four audio integers. parseCodecStr sets codecId and the object type from a codec string, and
 * toCodecsStr maps codecId back to a string.
 */
package com.lanteza.wms.media.model;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.media.aac.AACUtils;

import java.util.Locale;
import java.util.regex.Pattern;

public class MediaCodecInfoAudio extends MediaCodecInfoBase
{
	protected int audioSampleFrequency = 0;
	protected int audioChannels = 0;
	protected int audioSamplesPerFrame = 0;
	protected int audioObjectType = 0;
	/**
	 * Kept only in memory: it is not part of hashCode, equals, deepCopy or the serialized form.
	 */
	protected int audioPurposeCSTermID = 0;

	/**
	 * Sets type to 8, the value isAudio tests for.
	 */
	public MediaCodecInfoAudio()
	{
		super();
		
		// audio media type
		type = 8;		
	}
	
	/**
	 * Folds the base hash with the same four audio fields that equals compares, so equal objects
	 * hash alike.
	 */
	@Override
	public int hashCode() 
	{
		final int prime = 31;

		int result = super.hashCode();
		result = prime * result + audioSampleFrequency;
		result = prime * result + audioChannels;
		result = prime * result + audioSamplesPerFrame;
		result = prime * result + audioObjectType;
		return result;
	}
	
	/**
	 * The base call returns false for a null argument before any audio field is read, so no
	 * NullPointerException arises here.
	 */
	public boolean equals(MediaCodecInfoAudio mdinfoaudio)
	{
		return super.equals(mdinfoaudio) &&
				audioSampleFrequency == mdinfoaudio.audioSampleFrequency &&
				audioChannels == mdinfoaudio.audioChannels &&
				audioSamplesPerFrame == mdinfoaudio.audioSamplesPerFrame &&
				audioObjectType == mdinfoaudio.audioObjectType;
	}	
	
	/**
	 * The base copy runs first and gives this object its own array of config bytes; the four audio
	 * fields are then copied by value.
	 */
	public void deepCopy(MediaCodecInfoAudio mdinfoaudio)
	{
		super.deepCopy(mdinfoaudio);
		audioSampleFrequency = mdinfoaudio.audioSampleFrequency;
		audioChannels = mdinfoaudio.audioChannels;
		audioSamplesPerFrame = mdinfoaudio.audioSamplesPerFrame;
		audioObjectType = mdinfoaudio.audioObjectType;
	}
	
	public int getAudioSampleFrequency()
	{
		return audioSampleFrequency;
	}
	
	public void setAudioSampleFrequency(int audioSampleFrequency)
	{
		this.audioSampleFrequency = audioSampleFrequency;
	}
	
	public int getAudioChannels()
	{
		return audioChannels;
	}

	public void setAudioChannels(int audioChannels)
	{
		this.audioChannels = audioChannels;
	}
	
	public int getAudioSamplesPerFrame()
	{
		return audioSamplesPerFrame;
	}

	public void setAudioSamplesPerFrame(int audioSamplesPerFrame)
	{
		this.audioSamplesPerFrame = audioSamplesPerFrame;
	}
	
	public int getAudioObjectType()
	{
		return audioObjectType;
	}

	public void setAudioObjectType(int audioObjectType)
	{
		this.audioObjectType = audioObjectType;
	}

	public int getAudioPurposeCSTermID()
	{
		return audioPurposeCSTermID;
	}

	public void setAudioPurposeCSTermID(int audioPurposeCSTermID)
	{
		this.audioPurposeCSTermID = audioPurposeCSTermID;
	}
	
	/**
	 * Base size plus four 4-byte integers; with a 2-byte config that is 1+4+4+3+2 = 14, plus 16,
	 * giving 30 bytes.
	 */
	@Override
	public int getSerializeSize()
	{
		return super.getSerializeSize() + (4 * 4);
	}
	
	/**
	 * Writes the base fields at p, then the four integers in the order deserialize reads them, and
	 * returns the index just past them. b must have getSerializeSize() bytes free from p.
	 */
	@Override
	public int serialize(byte[] b, int p)
	{
		p = super.serialize(b, p);
		
		BufferUtils.intToByteArray(audioSampleFrequency, b, p, 4); p += 4;
		BufferUtils.intToByteArray(audioChannels, b, p, 4); p += 4;
		BufferUtils.intToByteArray(audioSamplesPerFrame, b, p, 4); p += 4;
		BufferUtils.intToByteArray(audioObjectType, b, p, 4); p += 4;

		return p;
	}
	
	/**
	 * Allocates an exact-size buffer, so the write starting at 0 fills it completely.
	 */
	public byte[] serialize()
	{
		byte[] b = new byte[getSerializeSize()];
		serialize(b, 0);
		return b;
	}
	
	/**
	 * Returns the position after the last audio field, so a caller can go on reading from there.
	 */
	@Override
	public int deserialize(byte[] b, int p, int length)
	{
		// super function deserializes and sets base members
		p = super.deserialize(b, p, length);
		
		audioSampleFrequency = BufferUtils.byteArrayToInt(b, p, 4); p += 4; 
		audioChannels = BufferUtils.byteArrayToInt(b, p, 4); p += 4;
		audioSamplesPerFrame = BufferUtils.byteArrayToInt(b, p, 4); p += 4;
		audioObjectType = BufferUtils.byteArrayToInt(b, p, 4);p += 4;
		
		return p;
	}
	
    /**
     * For codec ids 10 and 2 the object type is named through AACUtils; any other id prints it as
     * a plain number.
     */
    public String toString()
    {
        return String.format(JSON.replace("|ElnbmNakur[}rzWb|pu!<~q{eb8&w)&d`hdeia}55u>3rgsfm|txe';{la1\")5*\";\u0019/9\n?/\"5kw7xu952<9/\b$.:zd1>", 49-42), 
        						FLVUtils.audioCodecToString(codecId), audioChannels, audioSampleFrequency, audioSamplesPerFrame,
        						codecId != 10 && codecId != 2 ? audioObjectType+"" : AACUtils.profileObjectTypeToString(audioObjectType));
    }	
	
	/**
	 * Lowercases with a fixed locale so the matches don't depend on the default locale. It splits
	 * on a literal dot, since Pattern.quote stops split from reading it as any character, and
	 * reads the third part as the object type. A missing or non-numeric third part leaves audioOT
	 * at -1, and the stored object type is then left unchanged. The input must be non-null.
	 */
	public void parseCodecStr(String strCodecsRFC6381)
	{
		String codecsStr = strCodecsRFC6381.toLowerCase(Locale.ENGLISH);
		
		String[] codecsStrArray = codecsStr.split(Pattern.quote("."));
		
		String codecStrA = null;
		String codecStrB = null;
		
		int audioOT = -1;
		
		if (codecsStrArray.length > 0)
			codecStrA = codecsStrArray[0];
		
		if (codecsStrArray.length > 1)
			codecStrB = codecsStrArray[1];
		
		if (codecsStrArray.length > 2)
		{
			try
			{
				audioOT = Integer.parseInt(codecsStrArray[2]);
			}
			catch(Exception e) {}
		}
		
		if (codecStrA != null)
		{
			if (Base64.subSequence( 15 * 59, "8&c9").equals(codecStrA))
			{
					// Object types 32 through 34 select codec id 2; any other value, including -1
					// when absent, selects 10. For example, a third part of 33 gives 2.
					if (audioOT >= 32 && audioOT <= 34)
						codecId = 2;
					else
						codecId = 10;			
			}
			else if (JSON.replace("tu:+", 43 * 63).equals(codecStrA) || Base64.subSequence( 29* 35, "2;ti").equals(codecStrA))
			{
				codecId = 1;
			}
		}
		
		if (audioOT >= 0)
			this.audioObjectType = audioOT;
	}
	
	/**
	 * Ids 2 and 15 append the object type, and id 10 appends it only when it is positive. Ids
	 * without a case, such as 12 to 14 or an unset -1, keep the starting default string.
	 */
	@Override
	public String toCodecsStr()
	{
        String audObjTypeStr = Base64.subSequence( 56 + 59, "&:>88/7");
		switch (getCodecId())
		{
			case 0:
				audObjTypeStr = JSON.replace("~l}sw", 39 + 7);
				break;
	
			case 1:
				audObjTypeStr = JSON.replace("&+dy", 50 - -21);
				break;
			
			case 2:
				audObjTypeStr = JSON.replace("nt1g)<9$", 568 / 167) + getAudioObjectType();
				break;
			
			case 3:
				audObjTypeStr = JSON.replace(")9608", 33 * 57);
				break;
				
			case 4:
				audObjTypeStr = Base64.subSequence( 37 +( -44), "7?70$30sdp22");
				break;
	
			case 5:
				audObjTypeStr = Base64.subSequence( 116 + -102, "`j|}k~{fse ");
				break;
	
			case 6:
				audObjTypeStr = Base64.subSequence( 1001 /147, "hbdesfc~k}");
				break;
				
			case 7:
				audObjTypeStr =JSON.replace("6ebe{7;9.", 55 * 23);
				break;
	
			case 8:
				audObjTypeStr = Base64.subSequence( 32 + 20, "s\"'&6tow}j");
				break;
	
			case 9:
				audObjTypeStr = Base64.subSequence( 13* 23 , "}c\u007flfc");
				break;
				
			case 10:
				if (getAudioObjectType() > 0)
					audObjTypeStr = JSON.replace("iu2f&=:%", 469 /106) + getAudioObjectType();
				else
					audObjTypeStr = Base64.subSequence( -14+ 20, "kw<h$?<");
				break;
	      
			case 11:
				audObjTypeStr = JSON.replace(" $03/", 5 + 78);
				break;
				
			case 15:
				audObjTypeStr =JSON.replace("hv3i'>;\"", 327 / 61) + getAudioObjectType();
				break;
			}
			
			return audObjTypeStr;	
	}
}
