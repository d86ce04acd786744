/*
 * Models one transcoder stream: a single source, a set of named output destinations and a
 * name-groups helper, plus shared constant tables for codecs, fit modes, pixel formats and scaler
 * modes. Every read or write of the destinations map synchronizes on the map itself, and the name
 * and destination getters hand back copies filled while holding that lock, so callers iterate
 * outside it. The four counting methods walk the destinations and tally audio or video tracks by
 * pass-through or real encoding. Name groups are initialized by init only for transcoder type 1,
 * but shutdown always delegates to them.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TranscoderStream
{
	public static final String STREAMNAME_PLACEHOLDERNAME = "SourceStreamName";
	public static final String AUDIOBITRATE_PLACEHOLDERNAME = "SourceAudioBitrate";
	public static final String VIDEOBITRATE_PLACEHOLDERNAME = "SourceVideoBitrate";

	public static final String STREAMNAME_PLACEHOLDER = "${" + STREAMNAME_PLACEHOLDERNAME + "}";
	public static final String AUDIOBITRATE_PLACEHOLDER = "${" + AUDIOBITRATE_PLACEHOLDERNAME + "}";
	public static final String VIDEOBITRATE_PLACEHOLDER = "${" + VIDEOBITRATE_PLACEHOLDERNAME + "}";

	/**
	 * TranscoderStreamDestination compares a track's codec against these two values to decide
	 * whether that track is passed through or disabled.
	 */
	public static final int TRANSCODING_PASSTHROUGH = -1;
	public static final int TRANSCODING_DISABLE = -2;

	public static final int ENCODING_IMPLEMENTATION_DEFAULT = 0;
	public static final int DECODING_IMPLEMENTATION_DEFAULT = 0;
	
	public static final int ENCODING_VIDEO_IMPLEMENTATION_DEFAULT = 0;
	public static final int ENCODING_VIDEO_IMPLEMENTATION_H264_QUICKSYNC = 1;
	public static final int ENCODING_VIDEO_IMPLEMENTATION_H264_NVIDIACUDA = 2;
	public static final int ENCODING_VIDEO_IMPLEMENTATION_H264_OPENCL = 3;
	public static final int ENCODING_VIDEO_IMPLEMENTATION_H264_QUICKSYNC2 = 4;
	public static final int ENCODING_VIDEO_IMPLEMENTATION_H264_NVIDIACUDA2 = 5;
	public static final int ENCODING_VIDEO_IMPLEMENTATION_H264_NVENC = 6;
	public static final int ENCODING_VIDEO_IMPLEMENTATION_H264_X264 = 7;

	public static final int DECODING_VIDEO_IMPLEMENTATION_DEFAULT = 0;
	public static final int DECODING_VIDEO_IMPLEMENTATION_H264_QUICKSYNC = 1;
	
	public static final int ENCODING_AUDIO_IMPLEMENTATION_DEFAULT = 0;
	public static final int DECODING_AUDIO_IMPLEMENTATION_DEFAULT = 0;
	
	public static final int FRAMESIZE_FITMODE_LETTERBOX	= 1;
	public static final int FRAMESIZE_FITMODE_FITWIDTH	= 2;
	public static final int FRAMESIZE_FITMODE_FITHEIGHT	= 3;
	public static final int FRAMESIZE_FITMODE_CROP		= 4;
	public static final int FRAMESIZE_FITMODE_STRETCH	= 5;
	public static final int FRAMESIZE_FITMODE_MATCHSOURCE = 6;
	
	public static final int FOURCC_YV12 = 0x32315659;
	public static final int FOURCC_I420 = 0x30323449;
	public static final int FOURCC_NV12 = 0x3231564E;
	public static final int FOURCC_ARGB = 0x42475241;
	public static final int FOURCC_BGRA = 0x41524742;
	public static final int FOURCC_VUYA = 0x41595556;
	
	/**
	 * The values sit in separate bit ranges: base modes use 0 to 3, the interlaced and pinning
	 * flags sit from bit 8 to bit 15, the ITU input and output flags sit in the top byte, and the
	 * bicubic variants sit in bits 21 and 22. B_SPLINE is zero, so it is what those variant bits
	 * read when none of them is set.
	 */
	public static final long SCALER_MODE_NEIGHBOUR = 	0;
	public static final long SCALER_MODE_BILINEAR =		2;
	public static final long SCALER_MODE_POLYPHASE8 = 	3;
	public static final long SCALER_MODE_BEST =			1;

	public static final long SCALER_MODE_INTERLACED = 	0x00000100;
	public static final long SCALER_MODE_HOR_PIN_BEG = 	0x00001000;
	public static final long SCALER_MODE_HOR_PIN_END = 	0x00002000;
	public static final long SCALER_MODE_VERT_PIN_BEG = 0x00004000;
	public static final long SCALER_MODE_VERT_PIN_END = 0x00008000;

	public static final long SCALER_MODE_INP_ITU601	= 0x01000000;
	public static final long SCALER_MODE_INP_ITU709	= 0x02000000;
	public static final long SCALER_MODE_OUT_ITU601	= 0x10000000;	
	public static final long SCALER_MODE_OUT_ITU709	= 0x20000000;

	public static final long SCALER_MODE_BICUBIC		= 0x00100000;	
	public static final long SCALER_MODE_B_SPLINE		= 0x00000000;
	public static final long SCALER_MODE_NOTCH			= 0x00200000;
	public static final long SCALER_MODE_CATMULL_ROM	= 0x00400000;
	public static final long SCALER_MODE_MITCHELL		= 0x00600000;
	
	/**
	 * Created eagerly, so getSource never returns null.
	 */
	private TranscoderStreamSource source=new TranscoderStreamSource();

	/**
	 * Keyed by destination name and locked on itself in every method; HashMap order is
	 * unspecified, so getDestinations and toString list destinations in no fixed order.
	 */
	private Map<String, TranscoderStreamDestination> destinations = new HashMap<String, TranscoderStreamDestination>();
	
	private TranscoderStreamNameGroups nameGroups = new TranscoderStreamNameGroups();
	
	/**
	 * The type check means name groups stay uninitialized for any other transcoder type; the
	 * stream argument is only forwarded to them.
	 */
	public void init(LiveStreamTranscoder liveStreamTranscoder,TranscoderStream stream)
	{
		if(liveStreamTranscoder.getTranscoderType() == 1)
			nameGroups.init(liveStreamTranscoder,stream);
	}
	
	/**
	 * Reads the size without taking the map's lock, unlike the other accessors.
	 */
	public boolean isEmpty()
	{
		return destinations.size()>0?false:true; 
	}

	public void close(LiveStreamTranscoder lst)
	{
	}
	
	/**
	 * Delegates whatever the transcoder type, including types for which init skipped the name
	 * groups.
	 */
	public void shutdown(LiveStreamTranscoder liveStreamTranscoder)
	{
		nameGroups.shutdown(liveStreamTranscoder);
	}
	
	/**
	 * Destinations with no audio track are not counted in either audio tally.
	 */
	public int getCountOfPassThroughAudioEncodes()
	{
		int countOfAudioEncodes = 0;
		synchronized(destinations)
		{
			Collection<TranscoderStreamDestination> values = destinations.values();
			for(TranscoderStreamDestination destination : values)
			{
				TranscoderStreamDestinationAudio audio = destination.getAudio();
				if(audio != null && audio.isPassThrough())
					countOfAudioEncodes++;
			}
		}
		return countOfAudioEncodes;
	}
	
	/**
	 * Pass-through and disabled tracks are both excluded; for example, three destinations with
	 * audio set to pass-through, disabled and a real codec give a true count of 1 here and a
	 * pass-through count of 1 above.
	 */
	public int getCountOfTrueAudioEncodes()
	{
		int countOfAudioEncodes = 0;
		synchronized(destinations)
		{
			Collection<TranscoderStreamDestination> values = destinations.values();
			for(TranscoderStreamDestination destination : values)
			{
				TranscoderStreamDestinationAudio audio = destination.getAudio();
				if(audio != null && !audio.isPassThrough() && !audio.isDisable())
					countOfAudioEncodes++;
			}
		}
		return countOfAudioEncodes;
	}

	public int getCountOfPassThroughVideoEncodes()
	{
		int countOfVideoEncodes = 0;
		synchronized(destinations)
		{
			Collection<TranscoderStreamDestination> values = destinations.values();
			for(TranscoderStreamDestination destination : values)
			{
				TranscoderStreamDestinationVideo video = destination.getVideo();
				if(video != null && video.isPassThrough())
					countOfVideoEncodes++;
			}
		}
		return countOfVideoEncodes;
	}
	
	/**
	 * Mirrors the audio count: only a present video track that is neither pass-through nor
	 * disabled counts.
	 */
	public int getCountOfTrueVideoEncodes()
	{
		int countOfVideoEncodes = 0;
		synchronized(destinations)
		{
			Collection<TranscoderStreamDestination> values = destinations.values();
			for(TranscoderStreamDestination destination : values)
			{
				TranscoderStreamDestinationVideo video = destination.getVideo();
				if(video != null && !video.isPassThrough() && !video.isDisable())
					countOfVideoEncodes++;
			}
		}
		return countOfVideoEncodes;
	}

	public TranscoderStreamSource getSource()
	{
		return source;	
	}
		
	/**
	 * A second put with the same name replaces the earlier destination.
	 */
	public void putDestination(String name,TranscoderStreamDestination destination)
	{
		synchronized(destinations)
		{
			destinations.put(name,destination);
		}
	}
	
	/**
	 * Returns null when no destination has that name.
	 */
	public TranscoderStreamDestination getDestination(String name)
	{
		synchronized(destinations)
		{
			return destinations.get(name);
		}
	}

	/**
	 * Returns the removed destination, or null if the name was absent.
	 */
	public TranscoderStreamDestination removeDestination(String name)
	{
		synchronized(destinations)
		{
			return destinations.remove(name);
		}
	}
	
	/**
	 * Later changes to the returned set do not touch the map, and later map changes do not show up
	 * in it.
	 */
	public Set<String> getDestinationNames()
	{
		// return a copy of the names so its thread safe 
		Set<String> names = new HashSet<String>();
		synchronized(destinations)
		{
			names.addAll(destinations.keySet());
		}
		return names;
	}

	public List<TranscoderStreamDestination> getDestinations()
	{
		// return a copy of the list so its thread safe 
		List<TranscoderStreamDestination> destinations2 = new ArrayList<TranscoderStreamDestination>();
		synchronized(destinations)
		{
			destinations2.addAll(destinations.values());
		}
		return destinations2;
	}

	/**
	 * Works from the getDestinations copy, so each destination's toString runs without holding the
	 * map's lock.
	 */
	public String toString()
	{
		StringBuffer buff = new StringBuffer();
		buff.append(Base64.subSequence(63+61,""));
		buff.append(Base64.subSequence(211/40,"")+source.toString()+Base64.subSequence(189/33,"\'*\'"));
		buff.append(JSON.replace("",84+35));
		
		int x = 0;
		List<TranscoderStreamDestination> destinations = getDestinations();
        for(TranscoderStreamDestination destination : destinations)
        {
		    // x counts the destinations already appended, so the separator goes only between
		    // entries and never before the first one.
		    if(x>0)
		    	buff.append(JSON.replace("/$",25*27));
		    buff.append(destination.toString());
		    x++;
        }
        
        buff.append("}");
		return buff.toString();
	}  

	public TranscoderStreamNameGroups getNameGroups()
	{
		return nameGroups;
	}
}
