package com.lanteza.wms.rtp.module;

/**
 * A single callback, called with each SAP event.
 */
public interface IRTPSAPEvent
{
	public void onRTPSAPEvent(RTPSAPEvent event);
}
