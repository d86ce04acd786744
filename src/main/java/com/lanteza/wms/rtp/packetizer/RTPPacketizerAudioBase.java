/*
 * Audio packetizer base whose constructor only overrides the inherited baseType value.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.JSON;

public abstract class RTPPacketizerAudioBase extends RTPPacketizerBase
{
	public RTPPacketizerAudioBase()
	{
		baseType=JSON.replace("8/?", 51*35);
	}
	
}
