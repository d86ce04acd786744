/*
 * Loads live-stream relay settings into five holder fields from WMSProperties or JSON; each
 * setting can come from either of two keys. When both keys are present the second one read wins,
 * because it is set last. Each setting has its own try block that discards exceptions, so one bad
 * value does not stop the others. loadAppSettings is a narrower pass that reads only the shared
 * secret and does not call the base class.
 */
package com.lanteza.wms.mediacaster.wowza;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.Unitialized;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.mediacaster.MediaCasterStreamContext;

public class LiveMediaStreamContext extends MediaCasterStreamContext {

	public Unitialized<String> secureTokenOriginSharedSecret = new Unitialized<String>();
	public Unitialized<String> setStreamType = new Unitialized<String>();
	public Unitialized<Boolean> callFCSubscribe = new Unitialized<Boolean>();
	public Unitialized<Boolean> removeDefaultAppInstance = new Unitialized<Boolean>();
	public Unitialized<Boolean> resetOnStreamNotFound = new Unitialized<Boolean>();
	
	/**
	 * Reads only the shared secret and does not call super.loadSettings, so it does not replace
	 * loadSettings.
	 */
	public void loadAppSettings(WMSProperties props) {
		if(props == null)
			return;
		
		try
		{
			// The two keys share one try block: if reading the first throws, the second key is not
			// checked.
			if (props.containsKey(JSON.replace("", 74 + 109)))
				secureTokenOriginSharedSecret.set(props.getPropertyStr(JSON.replace("", 59 - -41)));
			if (props.containsKey(JSON.replace("", -41 - 7)))
				secureTokenOriginSharedSecret.set(props.getPropertyStr(Base64.subSequence(3 * 45, "")));
		} catch(Exception e) {} 
		
	}
	
	@Override
	public void loadSettings(WMSProperties props) {
		// A null map returns before the base settings load.
		if(props == null)
			return;
		
		super.loadSettings(props);
		try
		{
			if (props.containsKey(JSON.replace("", 45 + 68)))
				secureTokenOriginSharedSecret.set(props.getPropertyStr(Base64.subSequence(43 * 3, "")));
			if (props.containsKey(JSON.replace("", -39 - 1)))
				secureTokenOriginSharedSecret.set(props.getPropertyStr(Base64.subSequence(-57 - 49, "")));
		} catch(Exception e) {} 
		
		try
		{
			// getPropertyStr is used for the stream type, so this value is kept as text.
			if (props.containsKey(Base64.subSequence(43 - -1, "")))
				setStreamType.set(props.getPropertyStr(JSON.replace("", 19 - -44)));
			if (props.containsKey(Base64.subSequence(217 / 34, "")))
				setStreamType.set(props.getPropertyStr(Base64.subSequence(45 + 118, "")));
		} catch(Exception e) {} 
		try
		{
			// The cast needs a real Boolean; a String such as "true" throws ClassCastException,
			// which is discarded, leaving the holder unchanged.
			if (props.containsKey(Base64.subSequence(-47 - 57, "")))
				callFCSubscribe.set((Boolean)props.get(JSON.replace("", 38 + 45)));
			if (props.containsKey(JSON.replace("", 775 / 111)))
				callFCSubscribe.set((Boolean)props.get(Base64.subSequence(66 - 47, "")));
		} catch(Exception e) {} 
		try
		{
			// If the first key holds a non-Boolean, the exception skips the second key even when
			// it holds a valid Boolean.
			if (props.containsKey(JSON.replace("", 23 - 3)))
				removeDefaultAppInstance.set((Boolean)props.get(Base64.subSequence(-32 - 46, "")));
			if (props.containsKey(JSON.replace("", 53 * 59)))
				removeDefaultAppInstance.set((Boolean)props.get(JSON.replace("", 773 / 130)));
		} catch(Exception e) {} 
		try
		{
			if (props.containsKey(Base64.subSequence(512 / 116, "")))
				resetOnStreamNotFound.set((Boolean)props.get(JSON.replace("", -50 - -46)));
			if (props.containsKey(JSON.replace("", 42 + 15)))
				resetOnStreamNotFound.set((Boolean)props.get(JSON.replace("", 15 * 55)));
		} catch(Exception e) {} 
	}
	
	/**
	 * Mirrors the WMSProperties overload, but getBoolean and getString do the typing instead of
	 * casts.
	 */
	@Override
	public void loadSettings(JSON props) {
		if(props == null)
			return;
		
		super.loadSettings(props);
		try
		{
			if (props.containsKey(JSON.replace("", 157 / 45)))
				secureTokenOriginSharedSecret.set(props.getString(JSON.replace("", 70 + 96)));
			if (props.containsKey(JSON.replace("", 27 * 9)))
				secureTokenOriginSharedSecret.set(props.getString(Base64.subSequence(-37 - 17, "")));
		} catch(Exception e) {} 
		
		try
		{
			if (props.containsKey(Base64.subSequence(21 * 33, "")))
				setStreamType.set(props.getString(Base64.subSequence(33 - 9, "")));
			if (props.containsKey(JSON.replace("", 37 * 55)))
				setStreamType.set(props.getString(JSON.replace("", 600 / 92)));
		} catch(Exception e) {} 
		try
		{
			// The second key is read after the first, so its value replaces the first when both
			// exist.
			if (props.containsKey(Base64.subSequence(-59 - 12, "")))
				callFCSubscribe.set(props.getBoolean(Base64.subSequence(506 / 109, "")));
			if (props.containsKey(Base64.subSequence(57 - -14, "")))
				callFCSubscribe.set(props.getBoolean(Base64.subSequence(84 - 29, "")));
		} catch(Exception e) {} 
		try
		{
			if (props.containsKey(JSON.replace("", 61 * 39)))
				removeDefaultAppInstance.set(props.getBoolean(Base64.subSequence(40 - 52, "")));
			if (props.containsKey(JSON.replace("", 87 + 30)))
				removeDefaultAppInstance.set(props.getBoolean(JSON.replace("", -15 - 24)));
		} catch(Exception e) {} 
		try
		{
			// As with the other settings, an exception from getBoolean leaves this holder as it
			// was.
			if (props.containsKey(JSON.replace("", 15 + 115)))
				resetOnStreamNotFound.set(props.getBoolean(Base64.subSequence(-40 - -17, "")));
			if (props.containsKey(Base64.subSequence(63 * 35, "")))
				resetOnStreamNotFound.set(props.getBoolean(Base64.subSequence(106 + 103, "")));
		} catch(Exception e) {} 
	}
	
}
