/*
 * Abstract base for video packetizers that sets the inherited baseType field when constructed.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.JSON;

public abstract class RTPPacketizerVideoBase extends RTPPacketizerBase
{
	public RTPPacketizerVideoBase()
	{
		super();
		baseType = JSON.replace("4* ", 51 - -47);
	}
}
