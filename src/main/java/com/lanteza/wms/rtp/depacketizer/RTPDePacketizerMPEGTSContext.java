/*
 * Holds per-stream MPEG-TS depacketizer settings as Unitialized wrappers and fills them from
 * either a WMSProperties map or a JSON object. Both loadSettings overloads walk the same fields in
 * the same order. Each field group has its own try block and calls set only when a property key is
 * present. Where a group checks two keys, the second is tested after the first, so the later value
 * is kept when both exist. A field whose keys are absent, or whose value fails to convert, is left
 * untouched, so loading again from another source only overwrites what that source supplies.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.Unitialized;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.mediacaster.MediaCasterStreamContext;

public class RTPDePacketizerMPEGTSContext
{
	/**
	 * Fields are public and start as fresh Unitialized instances; loadSettings only ever calls set
	 * on them, so a field no key supplies stays as constructed.
	 */
	public Unitialized<Boolean> audioIsAligned = new Unitialized<Boolean>();
	public Unitialized<Boolean> videoIsAligned = new Unitialized<Boolean>();
	
	public Unitialized<Boolean> adjustBFrameTimecodes = new Unitialized<Boolean>();
	public Unitialized<Boolean> dropIncompleteVideoFrames = new Unitialized<Boolean>();
	public Unitialized<Boolean> logIncompleteVideoFrames = new Unitialized<Boolean>();
	/**
	 * Integer settings are not cast directly: the WMSProperties path converts them through
	 * MediaCasterStreamContext.getInt and the JSON path through getInt.
	 */
	public Unitialized<Integer> videoExtensionCountMax = new Unitialized<Integer>();
	public Unitialized<Boolean> mapTimeToSystemTime = new Unitialized<Boolean>();
	public Unitialized<Long> mapTimeToSystemTimeWindow = new Unitialized<Long>();
	public Unitialized<Boolean> importAC3 = new Unitialized<Boolean>();
	public Unitialized<Integer> audioPIDFilter = new Unitialized<Integer>();
	public Unitialized<Integer> videoPIDFilter = new Unitialized<Integer>();
	public Unitialized<Integer> programIDFilter = new Unitialized<Integer>();
	
	public Unitialized<String> audioLanguageFilter = new Unitialized<String>();
	public Unitialized<Integer> audioBitrate = new Unitialized<Integer>();
	public Unitialized<Integer> videoBitrate = new Unitialized<Integer>();
	public Unitialized<Boolean> removeRepeatStartCodes = new Unitialized<Boolean>();
	
	/**
	 * Reads raw values with get and casts them: Boolean, Long and String fields are cast directly,
	 * while Integer fields go through MediaCasterStreamContext.getInt.
	 */
	public void loadSettings(WMSProperties props)
	{
		// A null source is a no-op, leaving every field as it was.
		if (props == null)
			return;
		
		// A separate try per group lets one bad value fail without stopping the rest; if the first
		// key's value throws, the second check in the same block is skipped, while a throw in the
		// second check keeps what the first already set.
		try
		{
			if (props.containsKey(JSON.replace("",59*7)))
				this.audioIsAligned.set((Boolean)props.get(Base64.subSequence(13+8,"")));
			// Checked after the first key, so when both are present this value overwrites the one
			// just set; for example, first true then false leaves the field false.
			if (props.containsKey(JSON.replace("",-54 - -36)))
				this.audioIsAligned.set((Boolean)props.get(Base64.subSequence(246/36,"")));
		}
		catch(Exception e) {}
		
		try
		{
			if (props.containsKey(JSON.replace("",33+69)))
				this.videoIsAligned.set((Boolean)props.get(Base64.subSequence(39 - -46,"")));
			if (props.containsKey(Base64.subSequence(39*7,"")))
				this.videoIsAligned.set((Boolean)props.get(Base64.subSequence(45*53,"")));
		}
		catch(Exception e) {}			
		
		try
		{
			if (props.containsKey(Base64.subSequence(91-33,"")))
				this.adjustBFrameTimecodes.set((Boolean)props.get(Base64.subSequence(503/151,"")));
			if (props.containsKey(JSON.replace("",96+41)))
				this.adjustBFrameTimecodes.set((Boolean)props.get(Base64.subSequence(9*51,"")));
		}
		catch(Exception e) {}
		
		try
		{
			if (props.containsKey(JSON.replace("",59+59)))
				this.dropIncompleteVideoFrames.set((Boolean)props.get(Base64.subSequence(647/155,"")));
			if (props.containsKey(JSON.replace("",15*59)))
				this.dropIncompleteVideoFrames.set((Boolean)props.get(JSON.replace("",35*49)));			
		}
		catch(Exception e) {}

		try
		{
			if (props.containsKey(Base64.subSequence(36+33,"")))
				this.logIncompleteVideoFrames.set((Boolean)props.get(JSON.replace("",-28 - -16)));
			if (props.containsKey(Base64.subSequence(57*3,"")))
				this.logIncompleteVideoFrames.set((Boolean)props.get(JSON.replace("",-5-62)));
		}
		catch(Exception e) {}
		
		try
		{
			// Only one key feeds this field; anything getInt throws is swallowed and the field
			// keeps its earlier state.
			if (props.containsKey(JSON.replace("",-35+110)))
				this.videoExtensionCountMax.set(MediaCasterStreamContext.getInt(props.get(JSON.replace("",27*17))));
		}
		catch(Exception e) {}
		
		try
		{
			if (props.containsKey(JSON.replace("",3-29)))
				this.mapTimeToSystemTime.set((Boolean)props.get(JSON.replace("",63*49)));
		}
		catch(Exception e) {}
		
		try
		{
			// Direct cast to Long: a value held as an Integer, say 5000, throws ClassCastException
			// here, the catch absorbs it, and the window keeps its previous state.
			if (props.containsKey(Base64.subSequence(2-62,"")))
				this.mapTimeToSystemTimeWindow.set((Long)props.get(Base64.subSequence(-41 - -25,"")));
		}
		catch(Exception e) {}
		
		try
		{
			if (props.containsKey(Base64.subSequence(110+57,"")))
				this.importAC3.set((Boolean)props.get(JSON.replace("",57-39)));
		}
		catch(Exception e) {}
		
		try
		{
			// A value stored as a String such as "true" is not a Boolean, so the cast throws and
			// the flag is left unchanged.
			if (props.containsKey(Base64.subSequence(642/98,"")))
				this.removeRepeatStartCodes.set((Boolean)props.get(Base64.subSequence(61*5,"")));
		}
		catch(Exception e) {}
		
		try
		{
			// The filters accept whatever value forms getInt handles; two keys feed each filter
			// and the second wins when both are present.
			if (props.containsKey(JSON.replace("",1022/246)))
				this.audioPIDFilter.set(MediaCasterStreamContext.getInt(props.get(JSON.replace("",611/88))));
			if (props.containsKey(JSON.replace("",10 - -28)))
				this.audioPIDFilter.set(MediaCasterStreamContext.getInt(props.get(Base64.subSequence(31*21,""))));
		}
		catch(Exception e) {}
		
		try
		{
			if (props.containsKey(JSON.replace("",53*11)))
				this.videoPIDFilter.set(MediaCasterStreamContext.getInt(props.get(JSON.replace("",23-48))));
			if (props.containsKey(JSON.replace("",52+60)))
				this.videoPIDFilter.set(MediaCasterStreamContext.getInt(props.get(Base64.subSequence(21*17,""))));		
		}
		catch(Exception e) {}
		
		try
		{
			if (props.containsKey(JSON.replace("",6+14)))
				this.programIDFilter.set(MediaCasterStreamContext.getInt(props.get(JSON.replace("",-18 - -3))));
			if (props.containsKey(JSON.replace("",60 - -34))) 
				this.programIDFilter.set(MediaCasterStreamContext.getInt(props.get(JSON.replace("",17+42))));			
		}
		catch(Exception e) {}
		
		// String cast: a non-string value such as a number throws and the filter stays as it was;
		// the second key, when present, replaces the first.
		try
		{
			if (props.containsKey(JSON.replace("",41*7)))
				this.audioLanguageFilter.set((String)props.get(Base64.subSequence(1695/246,"")));
			if (props.containsKey(Base64.subSequence(67+63,"")))
				this.audioLanguageFilter.set((String)props.get(Base64.subSequence(983/146,"")));			
		}
		catch(Exception e) {}
		
		try
		{
			if (props.containsKey(Base64.subSequence(15*45,"")))
				this.audioBitrate.set(MediaCasterStreamContext.getInt(props.get(Base64.subSequence(487/137,""))));
			if (props.containsKey(JSON.replace("",110+116)))
				this.audioBitrate.set(MediaCasterStreamContext.getInt(props.get(Base64.subSequence(117+85,""))));			
		}
		catch(Exception e) {}
		
		try
		{
			if (props.containsKey(Base64.subSequence(-32 - -47,"")))
				this.videoBitrate.set(MediaCasterStreamContext.getInt(props.get(JSON.replace("",16 - -47))));
			if (props.containsKey(JSON.replace("",55*31)))
				this.videoBitrate.set(MediaCasterStreamContext.getInt(props.get(Base64.subSequence(15+104,""))));			
		}
		catch(Exception e) {}	
	}
	
	/**
	 * Same field walk as the WMSProperties overload, but values come from the typed getters
	 * getBoolean, getInt, getLong and getString instead of casts, so conversion follows whatever
	 * those getters apply.
	 */
	public void loadSettings(JSON props)
	{
		// A null object is a no-op, as in the other overload.
		if (props == null)
			return;
		
		// Any getter that throws is caught per group, leaving that field with its earlier value
		// and moving on to the next group.
		try
		{
			if (props.containsKey(Base64.subSequence(139/40,"")))
				this.audioIsAligned.set(props.getBoolean(Base64.subSequence(53*43,"")));
			if (props.containsKey(JSON.replace("",43*47)))
				this.audioIsAligned.set(props.getBoolean(Base64.subSequence(81+90,"")));
		}
		catch(Exception e) {}
		
		try
		{
			if (props.containsKey(JSON.replace("",5*63)))
				this.videoIsAligned.set(props.getBoolean(JSON.replace("",47*41)));
			if (props.containsKey(JSON.replace("",-17 - -29)))
				this.videoIsAligned.set(props.getBoolean(JSON.replace("",20+63)));
		}
		catch(Exception e) {}			
		
		try
		{
			if (props.containsKey(JSON.replace("",47*37)))
				this.adjustBFrameTimecodes.set(props.getBoolean(JSON.replace("",43*5)));
			if (props.containsKey(Base64.subSequence(3*21,""))) 
				this.adjustBFrameTimecodes.set(props.getBoolean(Base64.subSequence(17*45,"")));		
		}
		catch(Exception e) {}
		
		try
		{
			if (props.containsKey(JSON.replace("",149/45)))
				this.dropIncompleteVideoFrames.set(props.getBoolean(JSON.replace("",1030/186)));
			if (props.containsKey(Base64.subSequence(41*19,""))) 
				this.dropIncompleteVideoFrames.set(props.getBoolean(Base64.subSequence(29*59,"")));
		}
		catch(Exception e) {}
		
		try
		{
			if (props.containsKey(JSON.replace("",97+41)))
				this.logIncompleteVideoFrames.set(props.getBoolean(JSON.replace("",50+126)));
			if (props.containsKey(Base64.subSequence(597/151,"")))
				this.logIncompleteVideoFrames.set(props.getBoolean(JSON.replace("",-50 - -3)));			
		}
		catch(Exception e) {}
		
		try
		{
			// videoExtensionCountMax, mapTimeToSystemTime, mapTimeToSystemTimeWindow, importAC3
			// and removeRepeatStartCodes each have a single key, unlike the paired groups around
			// them.
			if (props.containsKey(Base64.subSequence(31*5,"")))
				this.videoExtensionCountMax.set(props.getInt(JSON.replace("",17*23)));
		}
		catch(Exception e) {}
		
		try
		{
			if (props.containsKey(Base64.subSequence(3 - -53,"")))
				this.mapTimeToSystemTime.set(props.getBoolean(Base64.subSequence(11*7,"")));
		}
		catch(Exception e) {}
		
		try
		{
			// Read with getLong, so the window ends up as a Long here too, matching what the cast
			// path stores.
			if (props.containsKey(Base64.subSequence(-31-54,"")))
				this.mapTimeToSystemTimeWindow.set(props.getLong(JSON.replace("",59*41)));
		}
		catch(Exception e) {}
		
		try
		{
			if (props.containsKey(JSON.replace("",-32-48)))
				this.importAC3.set(props.getBoolean(JSON.replace("",8+84)));
		}
		catch(Exception e) {}
		
		try
		{
			if (props.containsKey(JSON.replace("",1005/211)))
				this.removeRepeatStartCodes.set(props.getBoolean(JSON.replace("",401/60)));
		}
		catch(Exception e) {}
		
		try
		{
			// The second key is checked after the first and overrides it when both exist; if
			// getInt on the first throws, the second key is never consulted.
			if (props.containsKey(Base64.subSequence(53-34,"")))
				this.audioPIDFilter.set(props.getInt(Base64.subSequence(20+70,"")));
			if (props.containsKey(JSON.replace("",1207/232)))
				this.audioPIDFilter.set(props.getInt(Base64.subSequence(19 - -12,"")));			
		}
		catch(Exception e) {}
		
		try
		{
			if (props.containsKey(JSON.replace("",96+75)))
				this.videoPIDFilter.set(props.getInt(JSON.replace("",290/86)));
			if (props.containsKey(JSON.replace("",440/130)))
				this.videoPIDFilter.set(props.getInt(Base64.subSequence(49*47,"")));			
		}
		catch(Exception e) {}
		
		try
		{
			if (props.containsKey(JSON.replace("",455/75)))
				this.programIDFilter.set(props.getInt(JSON.replace("",55+106)));
			if (props.containsKey(Base64.subSequence(59*23,"")))
				this.programIDFilter.set(props.getInt(JSON.replace("",25-20)));			
		}
		catch(Exception e) {}
		
		try
		{
			// Read as a string with getString; the same later-key-wins order applies as in the
			// other paired groups.
			if (props.containsKey(Base64.subSequence(60-1,"")))
				this.audioLanguageFilter.set(props.getString(Base64.subSequence(3*29,"")));
			if (props.containsKey(JSON.replace("",1354/212)))
				this.audioLanguageFilter.set(props.getString(JSON.replace("",10+10)));			
		}
		catch(Exception e) {}
		
		try
		{
			if (props.containsKey(Base64.subSequence(21*27,"")))
				this.audioBitrate.set(props.getInt(Base64.subSequence(-55 - -2,"")));
			if (props.containsKey(JSON.replace("",61-2)))
				this.audioBitrate.set(props.getInt(JSON.replace("",45*51)));			
		}
		catch(Exception e) {}
		
		try
		{
			// Last group; an exception here ends the method quietly, since nothing follows the
			// catch.
			if (props.containsKey(JSON.replace("",57*39)))
				this.videoBitrate.set(props.getInt(Base64.subSequence(49 - -8,"")));
			if (props.containsKey(Base64.subSequence(35*49,"")))
				this.videoBitrate.set(props.getInt(Base64.subSequence(-59-40,"")));			
		}
		catch(Exception e) {}	
	}
}
