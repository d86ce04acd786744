/*
 * Data track of a destination that keeps only its owner reference and prints the same fixed
 * fragment for every instance.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;

public class TranscoderStreamDestinationData extends TranscoderStreamDestinationBase
{
	public TranscoderStreamDestinationData(TranscoderStreamDestination destination)
	{
		this.destination = destination;
	}

	public String toString()
	{
		StringBuffer buff = new StringBuffer();
		buff.append(Base64.subSequence(-54-(-34),""));
		return buff.toString();
	}
}
