/*
 * Collects gaps found while checking name-group members; each flag starts false and is set by
 * members' checkRediness. isReady needs all four clear, while isBitrateReady needs only the
 * bitrate flag, which is all the delayed starter requires after its timeout.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class TranscoderStreamNameGroupRediness
{
	protected boolean bitrateMissing=false;
	protected boolean videoCodecIdMissing=false;
	protected boolean audioCodecIdMissing=false;
	protected boolean sizeMissing=false;

	
	@Override
	public String toString() 
	{
		// Fixed labels each followed by a flag value; used in the timeout warning.
		return Base64.subSequence(44-19, "")+bitrateMissing+JSON.replace("", -41- -44)+videoCodecIdMissing+JSON.replace("", -49- -4)+audioCodecIdMissing+Base64.subSequence(1020/175, "")+sizeMissing;
	}
	
	final boolean isReady() 
	{
		return (!bitrateMissing && !videoCodecIdMissing && !audioCodecIdMissing && !sizeMissing);
	}

	final boolean isBitrateReady() 
	{
		return !bitrateMissing;
	}
	
	
}
