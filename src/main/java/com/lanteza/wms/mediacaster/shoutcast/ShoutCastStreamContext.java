/*
 * Reads ShoutCast stream settings into four holder fields from either a WMSProperties map or a
 * JSON object, after letting the base context load its own settings. Each holder is set only when
 * its key is present, so absent keys leave earlier values alone. Most reads sit in try blocks that
 * discard exceptions, so a bad value leaves that holder as it was.
 */
package com.lanteza.wms.mediacaster.shoutcast;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.Unitialized;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.mediacaster.MediaCasterStreamContext;

public class ShoutCastStreamContext extends MediaCasterStreamContext {

	/**
	 * Public holders that callers read after loadSettings; each one changes only through set().
	 */
	public Unitialized<String> characterEncoding = new Unitialized<String>();
	public Unitialized<Integer> mp3GroupCount = new Unitialized<Integer>();
	public Unitialized<Integer> aacGroupCount = new Unitialized<Integer>();
	public Unitialized<Boolean> setTimecodesBasedOnSystemClock = new Unitialized<Boolean>();
	
	@Override
	public void loadSettings(WMSProperties props) {
		// A null source returns before super.loadSettings, so base settings are not loaded either.
		if(props == null)
			return;
		
		super.loadSettings(props);
		try
		{
			if (props.containsKey(JSON.replace("", 56 - 8)))
				characterEncoding.set(props.getPropertyStr(Base64.subSequence(983 / 175, "")));
			// Checked after the first key, so when both keys are present the second key's value
			// wins.
			if (props.containsKey(Base64.subSequence(61 - 35, "")))
				characterEncoding.set((String)props.get(JSON.replace("", -3 - 21)));
		} catch(Exception e) {} 
		
		try
		{
			if (props.containsKey(Base64.subSequence(14 + 17, "")))
				mp3GroupCount.set(getInt(props.get(Base64.subSequence(39 * 37, ""))));
		} catch(Exception e) {} 
		
		try
		{
			if (props.containsKey(Base64.subSequence(874 / 191, "")))
				aacGroupCount.set(getInt(props.get(JSON.replace("", 47 - -28))));
		} catch(Exception e) {} 

		// Outside any try block, so a value that is not a Boolean throws a ClassCastException to
		// the caller.
		if (props.containsKey(JSON.replace("", 1139 / 174)))
			setTimecodesBasedOnSystemClock.set((Boolean)props.get(JSON.replace("", 18 + 14)));
	}
	
	@Override
	public void loadSettings(JSON props) {
		// Same key handling as the WMSProperties overload, but values are typed through the JSON
		// getters instead of casts.
		if(props == null)
			return;
		
		super.loadSettings(props);
		try
		{
			if (props.containsKey(JSON.replace("", -62 - 4)))
				characterEncoding.set(props.getString(JSON.replace("", -41 - 58)));
			if (props.containsKey(Base64.subSequence(19 - 26, "")))
				characterEncoding.set(props.getString(JSON.replace("", 3 * 59)));
		} catch(Exception e) {} 
		
		try
		{
			if (props.containsKey(Base64.subSequence(47 * 57, "")))
				mp3GroupCount.set(props.getInt(Base64.subSequence(1497 / 215, "")));
		} catch(Exception e) {} 
		
		try
		{
			if (props.containsKey(JSON.replace("", 80 - 70)))
				aacGroupCount.set(props.getInt(Base64.subSequence(17 * 41, "")));
		} catch(Exception e) {} 

		// Not guarded, so an exception from getBoolean reaches the caller.
		if (props.containsKey(JSON.replace("", 7 * 41)))
			setTimecodesBasedOnSystemClock.set(props.getBoolean(JSON.replace("", 335 / 60)));
	}
}
