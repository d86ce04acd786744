/*
 * Holds the audio settings of one destination: a map of encoding parameters, a flag for logging
 * them, and a sample rate, alongside the codec, implementation and bitrate fields it inherits. The
 * constructor only stores the owning destination. The logging flag is read from that destination's
 * properties only when init is called.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;

import java.util.HashMap;
import java.util.Map;

public class TranscoderStreamDestinationAudio extends TranscoderStreamDestinationBase
{
	private Map<String, String> encodingParameters = new HashMap<String, String>();
	private boolean logEncodingParameters = false;
	private int sampleRate = 0;
		
	/**
	 * The current flag is the default, so a value set earlier with setLogEncodingParameters
	 * survives when the property is missing.
	 */
	public void init(TranscoderStreamDestination destination)
	{
		super.init(destination);
		
		logEncodingParameters = destination.getProperties().getPropertyBoolean(Base64.subSequence(19*63,""), logEncodingParameters);
	}

	
	/**
	 * A repeated key overwrites its value; getEncodingParameters returns this same map, so
	 * callers' edits change it directly.
	 */
	public void addEncodingParameter(String key, String value)
	{
		encodingParameters.put(key, value);
	}
	
	public Map<String, String> getEncodingParameters()
	{
		return encodingParameters;
	}
	
	public TranscoderStreamDestinationAudio(TranscoderStreamDestination destination)
	{
		this.destination = destination;
	}
	
	/**
	 * A codec of -1 prints a fixed fragment instead of being passed to
	 * FLVUtils.audioCodecToString.
	 */
	public String toString()
	{
		StringBuffer buff = new StringBuffer();
		buff.append(Base64.subSequence(1-42,""));
		buff.append(JSON.replace("",47*7)+(codec == -1 ? JSON.replace("",9-35) : FLVUtils.audioCodecToString(codec))+Base64.subSequence(26-49,""));
		buff.append(Base64.subSequence(52+56,"")+implementation+Base64.subSequence(50+82,""));
		buff.append(JSON.replace("",27*7)+bitrate+"");
		buff.append("");
		return buff.toString();
	} 
	public boolean isLogEncodingParameters()
	{
		return logEncodingParameters;
	}

	public void setLogEncodingParameters(boolean logEncodingParameters)
	{
		this.logEncodingParameters = logEncodingParameters;
	}

	public int getSampleRate()
	{
		return sampleRate;
	}

	public void setSampleRate(int sampleRate)
	{
		this.sampleRate = sampleRate;
	}
}
