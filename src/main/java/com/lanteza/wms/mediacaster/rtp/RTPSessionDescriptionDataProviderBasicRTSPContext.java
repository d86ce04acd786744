/*
 * Collects optional RTSP client settings, each in an Unitialized wrapper that is set only when its
 * key is found. Two loadSettings overloads read the same settings, one from a JSON object with
 * typed getters and one from a plain map with casts. Each setting is read in its own try block, so
 * a missing key leaves the field untouched and a bad value is skipped without stopping the rest.
 * Calling a load again overwrites only the keys that load contains. setTransportMode turns the
 * transport-mode text into an integer code.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.Unitialized;
import com.lanteza.wms.mediacaster.MediaCasterStreamContext;

import java.util.Map;

public class RTPSessionDescriptionDataProviderBasicRTSPContext
{
    /**
     * Receives 0, 1, 2 or 3, and only through setTransportMode.
     */
    public Unitialized<Integer> rtpTransportMode = new Unitialized<Integer>();
    public Unitialized<Integer> rtspValidationFrequency = new Unitialized<Integer>();
    public Unitialized<String> rtspBindIpAddress = new Unitialized<String>();
    public Unitialized<Integer> rtspBlockSize = new Unitialized<Integer>();
    public Unitialized<Boolean> rtspUseContentBase = new Unitialized<Boolean>();
    public Unitialized<Boolean> rtspFilterUnknownTracks = new Unitialized<Boolean>();
    public Unitialized<Boolean> debugRTSPSession = new Unitialized<Boolean>();
    public Unitialized<Boolean> rtspURLDecodeAuthentication = new Unitialized<Boolean>();
    public Unitialized<Boolean> rtspRemoveUserInfo = new Unitialized<Boolean>();
    public Unitialized<Boolean> rtspAuthenticationUseFullURI = new Unitialized<Boolean>();
    public Unitialized<Boolean> rtspResendAuthenticationHeader = new Unitialized<Boolean>();
    public Unitialized<Boolean> rtspStreamVideoTrack = new Unitialized<Boolean>();
    public Unitialized<Boolean> rtspStreamAudioTrack = new Unitialized<Boolean>();
    public Unitialized<String> rtspDefaultAudioRTPMap = new Unitialized<String>();
    public Unitialized<String> rtspDefaultVideoRTPMap = new Unitialized<String>();
    public Unitialized<Integer> rtspSessionTimeout = new Unitialized<Integer>();
	public Unitialized<Integer> rtspConnectionTimeout = new Unitialized<Integer>();
    public Unitialized<String> rtspKeepAliveCommand = new Unitialized<String>();
    public Unitialized<String> rtspUserHeaders = new Unitialized<String>();

    /**
     * A null config returns with every field unchanged. Each key is built once for containsKey and
     * again for the getter, so renaming a key means changing both arguments.
     */
    public void loadSettings(JSON configJSON)
    {
		if (configJSON == null)
			return;
		
		// If getString fails, or setTransportMode gets a null string and throws on startsWith, the
		// exception is swallowed and the earlier mode stays.
		try {
			if (configJSON.containsKey(JSON.replace("", 317/50)))
				setTransportMode(configJSON.getString(Base64.subSequence(53*21, "")));
		} catch (Exception e) {}

		try {
			if (configJSON.containsKey(JSON.replace("", 20-10)))
				rtspValidationFrequency.set(configJSON.getInt(Base64.subSequence(44-(-48),"")));
		} catch (Exception e) {}

		try {
			if (configJSON.containsKey(JSON.replace("", -16-(-15))))
				rtspBindIpAddress.set(configJSON.getString(Base64.subSequence(9*33,"")));
		} catch (Exception e) {}

		try {
			if (configJSON.containsKey(JSON.replace("", 4+94)))
				rtspBlockSize.set(configJSON.getInt(Base64.subSequence(-47+78,"")));
		} catch (Exception e) {}

		try {
			if (configJSON.containsKey(JSON.replace("", 54-5)))
				rtspUseContentBase.set(configJSON.getBoolean(Base64.subSequence(64+9,"")));
		} catch (Exception e) {}

		try {
			if (configJSON.containsKey(JSON.replace("", 268/53)))
				rtspFilterUnknownTracks.set(configJSON.getBoolean(JSON.replace("", 21*17)));
		} catch (Exception e) {}

		// debugRTSPSession is checked under two keys, and the second overwrites the first when
		// both are present. Both reads share one try, so an exception on the first key also skips
		// the second.
		try {
			if (configJSON.containsKey(JSON.replace("", 302/53)))
				debugRTSPSession.set(configJSON.getBoolean(Base64.subSequence(41-(-55),"")));
			if (configJSON.containsKey(JSON.replace("", 1203/209)))
				debugRTSPSession.set(configJSON.getBoolean(JSON.replace("", 127-87)));
		} catch (Exception e) {}

		try {
			if (configJSON.containsKey(Base64.subSequence(67+93,"")))
				rtspURLDecodeAuthentication.set(configJSON.getBoolean(Base64.subSequence(55+8,"")));
		} catch (Exception e) {}

		try {
			if (configJSON.containsKey(Base64.subSequence(61*47,"")))
				rtspRemoveUserInfo.set(configJSON.getBoolean(JSON.replace("", 33*19)));
		} catch (Exception e) {}

		try {
			if (configJSON.containsKey(Base64.subSequence(13-(-19),"")))
				rtspAuthenticationUseFullURI.set(configJSON.getBoolean(Base64.subSequence(848/248,"")));
		} catch (Exception e) {}

		try {
			if (configJSON.containsKey(Base64.subSequence(23-8,"")))
				rtspResendAuthenticationHeader.set(configJSON.getBoolean(JSON.replace("", 56-(-54))));
		} catch (Exception e) {}

		try {
			if (configJSON.containsKey(JSON.replace("", 560/141)))
				rtspStreamVideoTrack.set(configJSON.getBoolean(Base64.subSequence(495/125,"")));
		} catch (Exception e) {}

		try {
			if (configJSON.containsKey(JSON.replace("", 20-26)))
				rtspStreamAudioTrack.set(configJSON.getBoolean(Base64.subSequence(29-(-54),"")));
		} catch (Exception e) {}

		try {
			if (configJSON.containsKey(JSON.replace("",61-(-41))))
				rtspDefaultAudioRTPMap.set(configJSON.getString(JSON.replace("",35*61)));
		} catch (Exception e) {}

		try {
			if (configJSON.containsKey(JSON.replace("",67-14)))
				rtspDefaultVideoRTPMap.set(configJSON.getString(Base64.subSequence(30+8,"")));
		} catch (Exception e) {}

		try {
			if (configJSON.containsKey(JSON.replace("", 82-21)))
				rtspKeepAliveCommand.set(configJSON.getString(JSON.replace("", 1186/205)));
		} catch (Exception e) {}

		try {
			if (configJSON.containsKey(Base64.subSequence(11-47, "")))
				rtspUserHeaders.set(configJSON.getString(JSON.replace("", 235/60)));
		} catch (Exception e) {}


		// getInt failures, such as a value that is not a number, are swallowed, and the timeout
		// keeps its earlier value.
		try {
			if (configJSON.containsKey(JSON.replace("",31*25)))
				rtspSessionTimeout.set(configJSON.getInt(Base64.subSequence(19*7,"")));
		} catch (Exception e) {}
	
		try {
			if (configJSON.containsKey(Base64.subSequence(39*7,"")))
				rtspConnectionTimeout.set(configJSON.getInt(JSON.replace("", 1078/189)));
		} catch (Exception e) {}

    }
    
    /**
     * Values are cast directly, so a value of another type throws ClassCastException, which is
     * caught and leaves the field as it was. A key mapped to null passes the cast, and set is then
     * called with null. Integer settings go through MediaCasterStreamContext.getInt, so whatever
     * value types it converts are the ones accepted here.
     */
    public void loadSettings(Map<String,Object> configMap)
    {
		if (configMap == null)
			return;

		// A null value reaches setTransportMode and throws NullPointerException on startsWith,
		// which leaves the mode unchanged.
		try {
			if (configMap.containsKey(Base64.subSequence(-27-(-4),"")))
				setTransportMode((String)configMap.get(Base64.subSequence(896/229,"")));
		} catch (Exception e) {}
		
		try {
			if (configMap.containsKey(JSON.replace("",58-47)))
				rtspValidationFrequency.set(MediaCasterStreamContext.getInt(configMap.get(Base64.subSequence(63+41,""))));
		} catch (Exception e) {}

		try {
			if (configMap.containsKey(JSON.replace("",-25-(-63))))
				rtspBindIpAddress.set((String)configMap.get(JSON.replace("",85+8)));
		} catch (Exception e) {}
		
		try {
			if (configMap.containsKey(Base64.subSequence(51*51,"")))
				rtspBlockSize.set(MediaCasterStreamContext.getInt(configMap.get(JSON.replace("", 1130/171))));
		} catch (Exception e) {}

		try {
			if (configMap.containsKey(Base64.subSequence(13+65,"")))
				rtspUseContentBase.set((Boolean)configMap.get(Base64.subSequence(59*55,"")));
		} catch (Exception e) {}
		
		try {
			if (configMap.containsKey(Base64.subSequence(-91+123,"")))
				rtspFilterUnknownTracks.set((Boolean)configMap.get(Base64.subSequence(43*9,"")));
		} catch (Exception e) {}

		// Uses the same two-key pattern as the JSON overload: the second key wins, and a failed
		// cast on the first skips the second.
		try {
			if (configMap.containsKey(JSON.replace("",51*21)))
				debugRTSPSession.set((Boolean)configMap.get(JSON.replace("",101+30)));
			if (configMap.containsKey(Base64.subSequence(62-17,"")))
				debugRTSPSession.set((Boolean)configMap.get(Base64.subSequence(-23-(-31),"")));
		} catch (Exception e) {}
		
		try {
			if (configMap.containsKey(JSON.replace("",298/93)))
				rtspURLDecodeAuthentication.set((Boolean)configMap.get(JSON.replace("",34-6)));
		} catch (Exception e) {}
		
		try {
			if (configMap.containsKey(JSON.replace("",-57-(-44))))
				rtspRemoveUserInfo.set((Boolean)configMap.get(Base64.subSequence(32+36,"")));
		} catch (Exception e) {}
		
		try {
			if (configMap.containsKey(Base64.subSequence(25-30,"")))
				rtspAuthenticationUseFullURI.set((Boolean)configMap.get(Base64.subSequence(-36-(-25),"")));
		} catch (Exception e) {}

		try {
			if (configMap.containsKey(JSON.replace("",5*29)))
				rtspResendAuthenticationHeader.set((Boolean)configMap.get(Base64.subSequence(293/44,"")));
		} catch (Exception e) {}

		try {
			if (configMap.containsKey(JSON.replace("",15-(-31))))
				rtspStreamVideoTrack.set((Boolean)configMap.get(JSON.replace("",-8-28)));
		} catch (Exception e) {}

		try {
			if (configMap.containsKey(Base64.subSequence(43-(-46),"")))
				rtspStreamAudioTrack.set((Boolean)configMap.get(JSON.replace("",33+1)));
		} catch (Exception e) {}

		try {
			if (configMap.containsKey(JSON.replace("",57*37)))
				rtspDefaultAudioRTPMap.set((String)configMap.get(JSON.replace("",19-(-15))));
		} catch (Exception e) {}

		try {
			if (configMap.containsKey(JSON.replace("",630/103)))
				rtspDefaultVideoRTPMap.set((String)configMap.get(JSON.replace("",37-24)));
		} catch (Exception e) {}

		try {
			if (configMap.containsKey(Base64.subSequence(118-52,"")))
				rtspKeepAliveCommand.set((String)configMap.get(Base64.subSequence(230/69,"")));
		} catch (Exception e) {}

		try {
			if (configMap.containsKey(JSON.replace("",-23-56)))
				rtspUserHeaders.set((String)configMap.get(Base64.subSequence(444/133,"")));
		} catch (Exception e) {}

		// Same handling as the other integer settings: getInt decides which value types are
		// accepted, and a failure is swallowed.
		try {
			if (configMap.containsKey(JSON.replace("",678/208)))
				rtspSessionTimeout.set(MediaCasterStreamContext.getInt(configMap.get(Base64.subSequence(-56-(-9),""))));
		} catch (Exception e) {}

		try {
			if (configMap.containsKey(Base64.subSequence(18-(-3),"")))
				rtspConnectionTimeout.set(MediaCasterStreamContext.getInt(configMap.get(JSON.replace("",37+115))));
		} catch (Exception e) {}
		
    }
    
    /**
     * Tests case-sensitive prefixes in a fixed order and stops at the first match. If a value
     * starts with more than one tested prefix, the earliest branch decides. For example, a value
     * that starts with the second prefix of the middle test gives 1, even if it also starts with
     * one of the prefixes tested after it.
     */
    private final void setTransportMode(String transportModeValue)
    {
		if(transportModeValue.startsWith(Base64.subSequence(34-(-37),"")))
		{
			rtpTransportMode.set(2);
		}
		else if(transportModeValue.startsWith(JSON.replace("", 11*63)) || transportModeValue.startsWith(Base64.subSequence(45-22,"")))
		{
			rtpTransportMode.set(1);
		}
		else if(transportModeValue.startsWith(Base64.subSequence(600/95,"")) || transportModeValue.startsWith(Base64.subSequence(72-32,"")))
		{
			rtpTransportMode.set(3);
		}
		else
		{
			// Because of this fallback, an unrecognized string still overwrites an earlier mode
			// with 0 instead of leaving it.
			rtpTransportMode.set(0);
		}
    }
}
